/*
 * Edits RACF settings through four text fields: username, password, group name and application
 * name. setValue copies an RACFSettings into the fields, and getValue builds a new one from them.
 * Any edit of any field fires the CHANGED property change.
 */
package com.talnoro.identity.gui;

import com.talnoro.identity.RACFSettings;
import com.talnoro.security.nls.GHMessages;

import info.clearthought.layout.TableLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class RACFPanel extends JPanel {
    /**
     * Has the same value as UserPanel.CHANGED, so a listener cannot tell the two panels apart by
     * property name alone.
     */
    public static final String CHANGED = "userpanelchanged";

	private JTextField        username;
	private JPasswordField    password;
	private JTextField        groupName;
	private JTextField        applName;

	public RACFPanel() {
		X_build();
		X_addListeners();
	}

	public void setValue(RACFSettings value) {
		// setText fires the document listeners, so loading settings also fires CHANGED, once for
		// the removal of the old text and once for the insertion of the new.
		username.setText(value.getUsername());
		password.setText(value.getPassword());
		groupName.setText(value.getGroupName());
		applName.setText(value.getApplName());
	}

	public RACFSettings getValue() {
		RACFSettings newValue = new RACFSettings();
		newValue.setUsername(username.getText());
		newValue.setPassword(new String(password.getPassword()));
		newValue.setGroupName(groupName.getText());
		newValue.setApplName(applName.getText());
		return(newValue);
	}

	private void X_build() {
		// One label column, a 5-pixel gap and a filling field column; four preferred rows with
		// 5-pixel gaps between them, so the fields land on rows 0, 2, 4 and 6.
		setLayout(new TableLayout(new double[][] { { TableLayout.PREFERRED, 5, TableLayout.FILL }, { TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED } }));

		username = new JTextField();
		password = new JPasswordField();
		groupName = new JTextField();
		applName = new JTextField();

		//RACF username+password
		add(new JLabel(GHMessages.RACFPanel_username), "0,0");
		add(username, "2,0");

		add(new JLabel(GHMessages.RACFPanel_password), "0,2");
		add(password, "2,2");

		add(new JLabel(GHMessages.RACFPanel_groupName), "0,4");
		add(groupName, "2,4");

		add(new JLabel(GHMessages.RACFPanel_applName), "0,6");
		add(applName, "2,6");
	}

	private void X_addListeners() {
		DocumentListener dl = new DocumentListener() {
			public void removeUpdate(DocumentEvent e) {
				// Old false and new true differ, so each document event on any of the four fields
				// reaches the listeners.
				firePropertyChange(CHANGED, false, true);
			}

			public void insertUpdate(DocumentEvent e) {
				firePropertyChange(CHANGED, false, true);
			}

			public void changedUpdate(DocumentEvent e) {
				firePropertyChange(CHANGED, false, true);
			}
		};
		username.getDocument().addDocumentListener(dl);
		password.getDocument().addDocumentListener(dl);
		groupName.getDocument().addDocumentListener(dl);
		applName.getDocument().addDocumentListener(dl);
	}
}
