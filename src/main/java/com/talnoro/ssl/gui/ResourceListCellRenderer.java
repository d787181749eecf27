package com.talnoro.ssl.gui;

import com.talnoro.identity.AuthenticationManager;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows an identity store id as its registered rendering string; any other value as it is.
 */
public class ResourceListCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        String render = value instanceof String ? AuthenticationManager.getInstance().getRenderingString((String) value) : null;
        return super.getListCellRendererComponent(list, render != null ? render : value, index, isSelected, cellHasFocus);
    }
}
