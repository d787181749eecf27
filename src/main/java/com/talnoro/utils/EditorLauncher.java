package com.talnoro.utils;

/**
 * Opens the host's editor for a new resource.
 */
public interface EditorLauncher {

    /**
     * @return the id of the resource created, or null when none was.
     */
    String launchEditor(String resourceType);
}
