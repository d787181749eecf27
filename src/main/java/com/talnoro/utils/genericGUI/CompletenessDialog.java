/*
 * Registering a contribution adds it to the full list and, when asked, to the focus-on-open list,
 * and attaches one shared listener that recomputes OK on every change. setVisible(true) refreshes
 * OK, packs the dialog and centres it on the owner. OK runs complete(), while Cancel, Escape and
 * the close box all end in dispose(). Callers read wasCancelled() after the modal setVisible
 * returns.
 */
package com.talnoro.utils.genericGUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * A modal dialog with a banner, a content component and OK/Cancel. OK is enabled only while every
 * registered contribution can complete; pressing it asks each for a veto, shows the first one and
 * focuses that contribution. Closing the dialog disposes the contributions.
 */
public class CompletenessDialog extends JDialog {
    private static final long serialVersionUID = 1L;

    private final List<CompletenessContribution> contributions = new ArrayList<>();
    private final List<CompletenessContribution> focusOnOpen = new ArrayList<>();
    /**
     * One listener instance is shared, so removeCompleteableListener in dispose detaches the same
     * object from each contribution.
     */
    private final CompletenessContributionListener listener = source -> updateOkButton();
    private final JButton okButton;
    private Component content;
    private Component banner;
    private boolean cancelled = true;

    public CompletenessDialog(Window owner, String title) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        okButton = new JButton(new AbstractAction(UIManager.getString("OptionPane.okButtonText")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                complete();
            }
        });
        AbstractAction cancel = new AbstractAction(UIManager.getString("OptionPane.cancelButtonText")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(new JButton(cancel));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter acts on the OK button. complete() repeats the canComplete check, so a stale
        // enabled state cannot finish the dialog early.
        getRootPane().setDefaultButton(okButton);
        // Escape is bound while anything in the window has focus. It runs the Cancel action, which
        // disposes without clearing cancelled.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        getRootPane().getActionMap().put("cancel", cancel);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                for (CompletenessContribution c : focusOnOpen) {
                    c.focusContribution();
                }
            }
        });
    }

    /**
     * @param focus whether the contribution takes the focus when the dialog opens
     */
    public void registerCompleteableComponent(CompletenessContribution contribution, boolean focus) {
        contributions.add(contribution);
        if (focus) {
            focusOnOpen.add(contribution);
        }
        contribution.addCompleteableListener(listener);
        // Refreshes OK at once, so a contribution registered after the dialog is shown still
        // controls the button.
        updateOkButton();
    }

    public void setContentComponent(Component component) {
        // Removes the old component so it does not remain a child of the content pane. No repack
        // happens until setVisible(true).
        if (content != null) {
            getContentPane().remove(content);
        }
        content = component;
        getContentPane().add(component, BorderLayout.CENTER);
    }

    public void setBannerBuilder(BannerPanel.BannerBuilder builder) {
        if (banner != null) {
            getContentPane().remove(banner);
        }
        banner = builder.build();
        getContentPane().add(banner, BorderLayout.NORTH);
    }

    /**
     * @return false only when the dialog was closed with OK.
     */
    public boolean wasCancelled() {
        return cancelled;
    }

    @Override
    public void setVisible(boolean visible) {
        // Updating OK before pack makes the first shown state match the contributions. pack then
        // sizes the dialog to the banner, content and buttons.
        if (visible) {
            updateOkButton();
            pack();
            setLocationRelativeTo(getOwner());
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        // Each contribution loses the listener before its own dispose, and both lists are cleared,
        // so a second dispose call touches no contribution again.
        for (CompletenessContribution c : contributions) {
            c.removeCompleteableListener(listener);
            c.dispose();
        }
        contributions.clear();
        focusOnOpen.clear();
        super.dispose();
    }

    private void complete() {
        for (CompletenessContribution c : contributions) {
            if (!c.canComplete()) {
                return;
            }
        }
        // Vetoes are asked for only once every contribution can complete, in registration order.
        // The first non-null veto is shown as a warning with the dialog's title, focuses its
        // contribution and keeps the dialog open.
        for (CompletenessContribution c : contributions) {
            String veto = c.vetoComplete();
            if (veto != null) {
                GeneralGUIUtils.showWarningWithTitle(veto, getTitle(), this);
                c.focusContribution();
                return;
            }
        }
        cancelled = false;
        dispose();
    }

    private void updateOkButton() {
        boolean ok = true;
        for (CompletenessContribution c : contributions) {
            // No short-circuit, so canComplete is called on every contribution; with none
            // registered, OK is enabled.
            ok &= c.canComplete();
        }
        okButton.setEnabled(ok);
    }
}
