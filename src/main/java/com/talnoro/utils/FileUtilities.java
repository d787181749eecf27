package com.talnoro.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtilities {

    private FileUtilities() {
    }

    /**
     * Throws when the file cannot be written. An existing file is opened for appending, so its
     * content is kept; for a missing file the parent directory must be writable.
     */
    public static void assertCanOpenOutputStream(File file) throws IOException {
        if (file.exists()) {
            new FileOutputStream(file, true).close();
            return;
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null || !parent.isDirectory() || !parent.canWrite()) {
            throw new IOException("Cannot write " + file);
        }
    }
}
