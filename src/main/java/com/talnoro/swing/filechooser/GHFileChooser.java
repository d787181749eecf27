package com.talnoro.swing.filechooser;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class GHFileChooser extends JFileChooser {
    private static final long serialVersionUID = 1L;

    public GHFileChooser(File dir) {
        super(dir);
    }

    /**
     * Adds and selects a filter for files ending in "." + extension, e.g. "jks".
     */
    public GHFileChooser(File dir, String extension, String description) {
        this(dir);
        setFileFilter(new FileNameExtensionFilter(description, extension));
    }
}
