/*
 * BannerBuilder collects the title, text and icon path, and build() hands them to the constructor,
 * which lays the panel out once. The panel keeps no reference to these values, so changing the
 * builder afterwards needs a new build() call.
 */
package com.talnoro.utils.genericGUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A dialog header: a bold title, a wrapped text and an icon on the right.
 */
public class BannerPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so code outside this package gets a banner only through BannerBuilder.
     */
    BannerPanel(String title, String text, String iconPath) {
        super(new BorderLayout(10, 5));
        setBackground(Color.WHITE);
        // A 1-pixel grey line runs along the bottom edge, outside an 8-pixel padding on every
        // side.
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
                BorderFactory.createEmptyBorder(8, 8, 8, 8)));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        add(titleLabel, BorderLayout.NORTH);
        JTextArea textArea = new JTextArea(text);
        textArea.setEditable(false);
        textArea.setFocusable(false);
        // Not opaque, so the panel's white background shows through behind the text.
        textArea.setOpaque(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // The text uses the title label's font family and size, but in plain weight.
        textArea.setFont(titleLabel.getFont().deriveFont(Font.PLAIN));
        // A wrapping text area reports the height of its wrapped lines only once it has a width.
        textArea.setColumns(30);
        textArea.setSize(textArea.getPreferredSize());
        add(textArea, BorderLayout.CENTER);
        // The path is looked up through this class's class loader. A null path or a missing
        // resource leaves the panel without an icon rather than failing.
        URL icon = iconPath == null ? null : BannerPanel.class.getClassLoader().getResource(iconPath);
        if (icon != null) {
            add(new JLabel(new ImageIcon(icon)), BorderLayout.EAST);
        }
    }

    public static class BannerBuilder {
        private String title;
        private String text;
        private String iconPath;

        public BannerBuilder title(String title) {
            this.title = title;
            return this;
        }

        public BannerBuilder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * @param iconPath a classpath resource, e.g. "com/talnoro/ghTester/images/unlocked2.gif"
         */
        public BannerBuilder iconPath(String iconPath) {
            this.iconPath = iconPath;
            return this;
        }

        public BannerPanel build() {
            return new BannerPanel(title, text, iconPath);
        }
    }
}
