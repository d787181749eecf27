package com.talnoro.utils.genericGUI;

import com.talnoro.lang.Visitor;
import com.talnoro.utils.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Message boxes and small helpers over {@link JOptionPane}.
 */
public final class GeneralGUIUtils {

    public static final int YES_OPTION = JOptionPane.YES_OPTION;

    private GeneralGUIUtils() {
    }

    public static void showErrorWithTitle(String msg, String title, Component parent) {
        JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    public static void showWarningWithTitle(String msg, String title, Component parent) {
        JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.WARNING_MESSAGE);
    }

    public static void showInfoWithTitle(String msg, String title, Component parent) {
        JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showError(String msg, Component parent) {
        showErrorWithTitle(msg, UIManager.getString("OptionPane.messageDialogTitle"), parent);
    }

    /**
     * @return {@link #YES_OPTION} when the user chose Yes
     */
    public static int showConfirmYesNo(String msg, String title, Component parent) {
        return JOptionPane.showConfirmDialog(parent, msg, title, JOptionPane.YES_NO_OPTION);
    }

    /**
     * @return the component itself when it is a window, else its window ancestor (null if none)
     */
    public static Window getWindowForParent(Component parent) {
        if (parent == null || parent instanceof Window) {
            return (Window) parent;
        }
        return SwingUtilities.getWindowAncestor(parent);
    }

    public static void showOkDialog(Component parent, Component content) {
        JOptionPane.showMessageDialog(parent, content, UIManager.getString("OptionPane.messageDialogTitle"), JOptionPane.PLAIN_MESSAGE);
    }

    public static void setErrorBorder(JComponent c) {
        c.setBorder(BorderFactory.createLineBorder(Color.RED));
    }

    /**
     * An empty border the size of the error border, so the content does not move.
     */
    public static void setNonErrorBorder(JComponent c) {
        c.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    }

    /**
     * Opens a file chooser at startPath (a directory, or a file to preselect; null or blank for the
     * default) and passes the URI of the file chosen to onChosen. Nothing happens on cancel.
     */
    public static void browse(Component parent, String startPath, Visitor<URI> onChosen) {
        JFileChooser chooser = new JFileChooser();
        if (!StringUtils.isBlankOrNull(startPath)) {
            File start = new File(startPath);
            if (start.isDirectory()) {
                chooser.setCurrentDirectory(start);
            } else {
                chooser.setSelectedFile(start);
            }
        }
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            onChosen.visit(chooser.getSelectedFile().toURI());
        }
    }
}
