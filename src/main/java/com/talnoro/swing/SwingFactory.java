/*
 * Static helpers that build Swing borders; so far only a plain titled border.
 */
package com.talnoro.swing;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public final class SwingFactory {

    private SwingFactory() {
    }

    public static Border createTitledBorder(String title) {
        return BorderFactory.createTitledBorder(title);
    }
}
