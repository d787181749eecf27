/*
 * Renders a table cell from the row's key identity object rather than from the cell value.
 * getTableCellRendererComponent first fetches that object from the model, then the superclass call
 * invokes setValue, which masks the password.
 */
package com.talnoro.ssl;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class KeyCellRenderer extends DefaultTableCellRenderer {
	
	private KeyStoreTableModel m_tableModel;
	private KeyIdObject m_keyIdObject;
	
	public KeyCellRenderer(KeyStoreTableModel tableModel) {
		m_tableModel = tableModel;
	}
	
	@Override
	protected void setValue(Object value) {
		// With no object, the text is left as it was last set.
		if (m_keyIdObject != null) {
			if (m_keyIdObject.entryType().equals("Trusted Certificate")) {
				setText("N/A");
			} else if (m_keyIdObject.entryType().equals("Key")) {				
				// Each password character becomes one asterisk, so "abc" shows as "***"; an empty
				// password shows blank.
				if (m_keyIdObject.getPassword().length() > 0) {
					int length = m_keyIdObject.getPassword().length();
					StringBuffer strBuf = new StringBuffer();
					for (int i = 0; i < length; i++) {
						strBuf.append("*");
					}
					setText(strBuf.toString());
				} else {
					setText("");
				}
			}
		}
	}
	
	public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
			
		// Must be stored before the super call, because that call invokes setValue, which reads
		// this field.
		this.m_keyIdObject = m_tableModel.getIdentityObjectAt(row);
		return super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);			

	}
}
