/*
 * Frames a content component with an etched border whose title slot holds a button. TitleBorder
 * reserves the button's height at the top and draws the frame through the button's middle.
 * TitledLayout places the button over that line and the content inside the insets. Both inner
 * classes read the outer button and content fields, so their sizes track the button's current
 * preferred size at each layout and paint.
 */
package com.talnoro.utils.genericGUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.AbstractBorder;
import javax.swing.border.EtchedBorder;

/**
 * A panel framed by an etched border whose title is a button, typically a check box that switches
 * the content on and off.
 */
public class ButtonTitledPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final int GAP = 5;

    private final AbstractButton button;
    private final JComponent content;

    public ButtonTitledPanel(AbstractButton button) {
        this(button, new JPanel());
    }

    public ButtonTitledPanel(AbstractButton button, JComponent content) {
        this.button = button;
        this.content = content;
        setLayout(new TitledLayout());
        setBorder(new TitleBorder());
        add(button);
        add(content);
    }

    public JComponent getContentPane() {
        return content;
    }

    /**
     * Enables or disables the content and everything in it; the title button stays usable.
     */
    public static void setEnabled(ButtonTitledPanel panel, boolean enabled) {
        // Static, with the panel passed in, so it leaves Component.setEnabled alone. The panel
        // itself and its button keep their enabled state.
        setEnabledDeep(panel.content, enabled);
    }

    /**
     * Recurses through every nested container, so components inside sub-panels are switched too.
     */
    private static void setEnabledDeep(Component c, boolean enabled) {
        c.setEnabled(enabled);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                setEnabledDeep(child, enabled);
            }
        }
    }

    /** The etched frame starts half-way down the button, with a gap where the button sits. */
    private class TitleBorder extends AbstractBorder {
        private static final long serialVersionUID = 1L;
        private final EtchedBorder etched = new EtchedBorder();

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // The top inset is the button's height, but at least GAP, so the content starts below
            // the button. The other sides get GAP pixels each.
            insets.set(Math.max(button.getPreferredSize().height, GAP), GAP, GAP, GAP);
            return insets;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // The frame's top line runs through the button's vertical middle; with a 20-pixel
            // button it is drawn from y + 10.
            int top = button.getPreferredSize().height / 2;
            Graphics2D g2 = (Graphics2D) g.create();
            Area clip = new Area(new Rectangle(x, y, width, height));
            // Cutting the button's bounds out of the clip breaks the line where the button sits.
            // Drawing on the copied Graphics keeps this clip out of the caller's context.
            clip.subtract(new Area(button.getBounds()));
            g2.clip(clip);
            etched.paintBorder(c, g2, x, y + top, width, height - top);
            g2.dispose();
        }
    }

    /** Puts the button at the top left, over the border, and the content inside the border. */
    private class TitledLayout implements LayoutManager {

        @Override
        public void layoutContainer(Container parent) {
            Insets in = parent.getInsets();
            Dimension b = button.getPreferredSize();
            // The button sits two gaps (10 pixels) in from the left and at y 0, over the border's
            // top line.
            button.setBounds(2 * GAP, 0, b.width, b.height);
            content.setBounds(in.left, in.top, parent.getWidth() - in.left - in.right, parent.getHeight() - in.top - in.bottom);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return size(parent, content.getPreferredSize());
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return size(parent, content.getMinimumSize());
        }

        private Dimension size(Container parent, Dimension inner) {
            Insets in = parent.getInsets();
            // The width also fits the button plus two gaps on each side, so the title button is
            // not cut off when the content is narrow.
            int width = Math.max(inner.width + in.left + in.right, button.getPreferredSize().width + 4 * GAP);
            return new Dimension(width, inner.height + in.top + in.bottom);
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }
    }
}
