/*
 * Swing table model holding one row of four cells per identity object: alias, entry type, the
 * object itself and its password. Rows are added from a store's iterator or one object at a time,
 * and listeners are told of each insert. The renderer and the editability checks read the object
 * back from the third cell.
 */
package com.talnoro.ssl;

import com.talnoro.identity.IdentityObject;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.security.nls.GHMessages;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

public class KeyStoreTableModel extends AbstractTableModel {
	
	private static final String COLUMN_0 = GHMessages.KeyStoreTableModel_alias;
	private static final String COLUMN_1 = GHMessages.KeyStoreTableModel_entryType;
	private static final String COLUMN_2 = GHMessages.KeyStoreTableModel_details;
	private static final String COLUMN_3 = GHMessages.KeyStoreTableModel_password;
	/**
	 * Must match the number of cells addIdentityObject puts in each row.
	 */
	private static final int COLUMN_COUNT = 4;
	
	private ArrayList<ArrayList> m_tableData;

	public KeyStoreTableModel() {		
		m_tableData = new ArrayList<ArrayList>();
	}
	
	public int getColumnCount() {
		return COLUMN_COUNT;
	}

	public int getRowCount() {
		return m_tableData.size();
	}
	
	/**
	 * A ClassCastException yields null; an out-of-range row or column still throws
	 * IndexOutOfBoundsException.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		Object returnVal = null;
		try {
			ArrayList tableEntry = m_tableData.get(rowIndex);
			returnVal = tableEntry.get(columnIndex);	
		} catch (ClassCastException e) {
			return null;
		}
		return returnVal;
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Replaces a cell by removing it and reinserting at the same index, so the row keeps its
		// four positions; no change event is fired.
		ArrayList tableEntry = m_tableData.get(rowIndex);
		tableEntry.remove(columnIndex);
		tableEntry.add(columnIndex, aValue);
	}

	/**
	 * Any column outside 0 to 3 gets an empty name.
	 */
	public String getColumnName(int column) {
		String returnVal = "";
		if (column == 0) {
			returnVal = COLUMN_0;
		}
		if (column == 1) {
			returnVal = COLUMN_1;
		}
		if (column == 2) {
			returnVal = COLUMN_2;
		}
		if (column == 3) {
			returnVal = COLUMN_3;
		}
		return returnVal;
	}
	
	public void clearTable() {
		m_tableData.clear();
		fireTableDataChanged();
	}
	
	public void addIdentityStore(IdentityStoreResource store) {
		Iterator it = store.getIdentityObjects();
		while (it.hasNext()) {
			IdentityObject idObject = (IdentityObject)it.next();
			addIdentityObject(idObject);
		}
	}
	
	public void addIdentityObject(IdentityObject idObject) {
		ArrayList tableEntry = new ArrayList();
		tableEntry.add(idObject.getAlias()); // Column 1

		tableEntry.add(idObject.entryType()); // Column 2
		
		tableEntry.add(idObject); // Column 3
		tableEntry.add(idObject.getPassword()); // Column 4
		
		// contains compares rows with list equality, element by element, so a row equal to an
		// existing one is skipped and no event fires.
		if (!m_tableData.contains(tableEntry)) {
			m_tableData.add(tableEntry);
			fireTableRowsInserted(m_tableData.size() - 1, m_tableData.size() - 1);
		}	
	}
	
	public KeyIdObject getIdentityObjectAt(int rowIndex) {
		// Cell 2 holds the identity object; the cast assumes it is a KeyIdObject.
		return (KeyIdObject)getValueAt(rowIndex, 2);
	}
	
	public void removeIdentityObject(int row) {
		m_tableData.remove(row);
	}
	
	public ArrayList<ArrayList> getTableData() {
		return m_tableData;
	}
	
	/**
	 * The alias is editable only when the object's password is correct, and the password only for
	 * "Key" entries; no other column is editable.
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		KeyIdObject object = null;
		if (columnIndex==0 || columnIndex==3) {
			object = getIdentityObjectAt(rowIndex);
		}
		
		if (columnIndex==0) {
			if (object.isPasswordCorrect()) {
				return true;	
			} else {
				return false;
			}
		} 
		
		if (columnIndex==3) {
			if (!object.entryType().equals("Key")) {
				return false;
			} else {
				return true;
			}
		}
		
		return false;
	}
}
