package com.talnoro.utils.genericGUI;

import java.awt.Component;

import javax.swing.text.Document;

/**
 * A text field supplied by the host, which may offer more than a plain text field (e.g. tags).
 */
public interface GHTextComponent {

    String getText();

    void setText(String text);

    Component asComponent();

    Document getDocument();
}
