package com.talnoro.utils.systemproperties;

import java.io.File;

/**
 * Where the library is installed: the folder named by the system property {@link #INSTALL_DIR},
 * else the working directory.
 */
public final class InstallLocation {

    public static final String INSTALL_DIR = "talnoro.install.dir";

    private InstallLocation() {
    }

    public static File getInstallDirectory() {
        return new File(System.getProperty(INSTALL_DIR, System.getProperty("user.dir")));
    }

    public static File getConfigDirectory() {
        return new File(getInstallDirectory(), "config");
    }
}
