/*
 * Holds identity store entries for a Swing table, one row per identity object, with four columns:
 * alias, entry type, the object itself and its password. addIdentityStore walks a store's objects
 * and feeds each one to addIdentityObject, which builds the row, skips duplicates and fires an
 * insert event. getIdentityObjectAt reads column 2 back as a KeyIdObject, and isCellEditable
 * relies on it to decide which cells may change.
 */
package com.talnoro.ssl.gui;

import com.talnoro.identity.IdentityObject;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.KeyIdObject;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

/**
 * @see javax.swing.table.TableModel
 */
public class KeyStoreTableModel extends AbstractTableModel {

  private static final String COLUMN_0 = GHMessages.KeyStoreTableModel_alias;
  private static final String COLUMN_1 = GHMessages.KeyStoreTableModel_entryType;
  private static final String COLUMN_2 = GHMessages.KeyStoreTableModel_details;
  private static final String COLUMN_3 = GHMessages.KeyStoreTableModel_password;

  private static final int COLUMN_COUNT = 4;

  /**
   * Each inner list holds the four values in column order, so a column index is also the position
   * in the row list.
   */
  private ArrayList<ArrayList> m_tableData = new ArrayList<ArrayList>();

  public KeyStoreTableModel() {

  }

  @Override
  public int getColumnCount() {
    return COLUMN_COUNT;
  }

  @Override
  public int getRowCount() {
    return m_tableData.size();
  }

  @Override
  public Object getValueAt(final int rowIndex, final int columnIndex) {
    Object entry = null;

    try {
      final ArrayList tableEntry = m_tableData.get(rowIndex);
      entry = tableEntry.get(columnIndex);
    }
    catch (final ClassCastException cce) {
      // A ClassCastException while reading a row yields a null cell.
      entry = null;
    }

    return entry;
  }

  @Override
  public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex) {
    final ArrayList tableEntry = m_tableData.get(rowIndex);
    // Removing and then inserting at the same index replaces the one cell while the other columns
    // keep their positions.
    tableEntry.remove(columnIndex);
    tableEntry.add(columnIndex, aValue);
  }

  @Override
  public String getColumnName(final int column) {
    // Columns outside 0 to 3 get an empty name.
    String returnVal = new String();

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
    // Fires a full data-changed event, since every row is gone.
    fireTableDataChanged();
  }

  public void addIdentityStore(final IdentityStoreResource store) {
    final Iterator it = store.getIdentityObjects();

    while (it.hasNext()) {
      final IdentityObject idObject = (IdentityObject) it.next();
      addIdentityObject(idObject);
    }
  }

  public void addIdentityObject(final IdentityObject idObject) {
    final ArrayList tableEntry = new ArrayList();
    tableEntry.add(idObject.getAlias());
    tableEntry.add(idObject.entryType());
    tableEntry.add(idObject);
    tableEntry.add(idObject.getPassword());

    // contains compares rows element by element with equals. Adding the same object again, with an
    // unchanged alias and password, therefore adds no second row.
    if (!m_tableData.contains(tableEntry)) {
      m_tableData.add(tableEntry);
      // The new row is always appended, so its index is the last one.
      final int insertedRow = m_tableData.size() - 1;
      fireTableRowsInserted(insertedRow, insertedRow);
    }
  }

  public KeyIdObject getIdentityObjectAt(final int rowIndex) {
    // Column 2 stores the identity object itself, which is cast here to KeyIdObject.
    return (KeyIdObject) getValueAt(rowIndex, 2);
  }

  public void removeIdentityObject(final int row) {
    m_tableData.remove(row);
  }

  /**
   * Returns the model's own list, so changes made through it reach the table without any event.
   */
  public ArrayList<ArrayList> getTableData() {
    return m_tableData;
  }

  @Override
  public boolean isCellEditable(final int rowIndex, final int columnIndex) {
    KeyIdObject object = null;
    // Only the alias and password columns need the row's object.
    if (columnIndex == 0 || columnIndex == 3) {
      object = getIdentityObjectAt(rowIndex);
    }

    if (columnIndex == 0) {
      // The alias may be edited only once the entry's password is correct. The password may be
      // edited only for entries whose type is "Key".
      if (object.isPasswordCorrect()) {
        return true;
      }
      return false;
    } else if (columnIndex == 3) {
      if (!object.entryType().equals("Key")) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }
}
