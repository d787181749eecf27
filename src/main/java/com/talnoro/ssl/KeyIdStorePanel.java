/*
 * Provides a Swing editor for a keystore-backed identity store: a location field with Select and
 * New buttons, a read-only password field, and a table of key and trusted-certificate entries with
 * Import, Export and Delete actions. Construction lays out the widgets and fills the table model
 * from the given store. Select and New replace the store by prompting for a file and a password;
 * X_processKeyStoreFile then opens it and X_processKeyIdStore lists its objects. Import tries the
 * file as PKCS12, then JKS, then a PEM or PKCS#8 RSA key, then X.509 certificates, writing each
 * entry into the current KeyStore and the table. Alias and password edits in the table act on the
 * selected KeyIdObject, and each change fires a content event that also makes the location field
 * re-check validity; applyChanges finally copies the table's objects back into the store.
 */
package com.talnoro.ssl;

import com.talnoro.identity.IdentityObject;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.identity.PasswordException;
import com.talnoro.identity.gui.IdentityStoreResourcePanel;
import com.talnoro.identity.gui.IdentityStoreResourcePanelEvent;
import com.talnoro.identity.gui.IdentityStoreResourcePanelListener;
import com.talnoro.lang.Visitor;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.swing.filechooser.GHFileChooser;
import com.talnoro.utils.StreamUtils;
import com.talnoro.utils.genericGUI.BannerPanel;
import com.talnoro.utils.genericGUI.CompletenessContribution;
import com.talnoro.utils.genericGUI.CompletenessContributionListener;
import com.talnoro.utils.genericGUI.CompletenessDialog;
import com.talnoro.utils.genericGUI.CompletenessListenerSupport;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;
import com.google.common.base.Function;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PasswordFinder;

/**
 * Every visible widget is laid out on the separate panel returned by getPanel, not on this JPanel
 * itself. The store being edited is held in m_keyIdStore and mirrored row by row in the table
 * model.
 */
public class KeyIdStorePanel extends JPanel implements IdentityStoreResourcePanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Labels and tool tips come from the message bundle. IMPORT_CERTIFICATE also serves as the
	 * import file chooser title, and SELECT_KEYSTORE_FILE and NEW_KEYSTORE_FILE are the titles of
	 * the two keystore choosers.
	 */
	private static final String IMPORT_CERTIFICATE = GHMessages.KeyIdStorePanel_importKeyCertificates;
	private static final String IMPORT_CERTIFICATE_TOOL_TIP = GHMessages.KeyIdStorePanel_importDerEncodedTrustedCertificates;
	private static final String EXPORT_CERT_LABEL = GHMessages.KeyIdStorePanel_exportCertificate;
	private static final String EXPORT_CERT_TOOL_TIP = GHMessages.KeyIdStorePanel_exportTheSignedCertificateFromKeyEntry;
	private static final String DELETE_LABEL = GHMessages.KeyIdStorePanel_delete;
	private static final String DELETE_TOOL_TIP = GHMessages.KeyIdStorePanel_deleteTheSelectedEntries;
	
	private static final String SELECT_KEYSTORE_FILE = GHMessages.KeyIdStorePanel_select;
	private static final String NEW_KEYSTORE_FILE = GHMessages.KeyIdStorePanel_createNew;

    /** set by Select and New; passed to the KeyIdStore when the keystore file is opened */
    public boolean m_createNew = false;
	
	/**
	 * Reused by every new-keystore password dialog. X_validateNewPassword clears both fields
	 * before showing the dialog, and NewListener afterwards reads the first one as the new
	 * keystore password.
	 */
	private final JPasswordField m_jpwConfirm1 = new JPasswordField();
	private final JPasswordField m_jpwConfirm2 = new JPasswordField();
	/**
	 * Reused by every select-keystore password dialog; SelectListener copies its text into the
	 * panel's password field once the password has been accepted.
	 */
	private final JPasswordField m_jpwSelectKeystore = new JPasswordField();
    
	private JPanel m_mainPanel;
	private JPanel m_tablePanel;
	private JTable m_idObjectTable;
	private JButton m_importCertBtn;
	private JButton m_exportCertBtn;
	private JButton m_deleteBtn;
	private JButton m_selectBtn;
	private JButton m_newBtn;
	
	private KeyStoreField m_keyStoreField;
	/**
	 * The user cannot edit it; its text is set only by the constructor and the Select and New
	 * flows, and X_processKeyStoreFile reads it to open the store.
	 */
	private JPasswordField m_passwordField;
	
	private KeyStoreTableModel m_tableModel;
	
	/**
	 * Select and New reset this to null; most code therefore reads it through getKeyIdStore, which
	 * puts a default store in its place.
	 */
	private KeyIdStore m_keyIdStore;
	
	/**
	 * Listeners are notified in the order they were added; addIdentityStorePanelListener keeps
	 * duplicates out.
	 */
	private final List<IdentityStoreResourcePanelListener> m_listeners = new ArrayList<IdentityStoreResourcePanelListener>();
	private  final String m_projectRootPath;
	private final String m_url;
	
	/**
	 * Static, so the last keystore folder and the last certificate folder are shared by every
	 * panel in the JVM. Null means the choosers start from the project root.
	 */
	private static String m_currentKeyStoreDirectory;
	private static String m_currentCertificateDirectory;
    
    /**
     * The row last selected in the table; the password and alias editors apply their edits to this
     * object. Clearing the selection does not reset it.
     */
    private KeyIdObject m_editingKeyIdObject;
	
	static {
		// Registers Bouncy Castle when the class loads. The "BC" lookups in
		// X_processAsCertificates and X_processAsKey depend on it.
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * The resolver and the relativizer are stored before setUpPanel runs, and a null store becomes
	 * a default one through getKeyIdStore. The given password is shown only when that store holds
	 * a loaded KeyStore; otherwise the password field is cleared.
	 */
	public KeyIdStorePanel(KeyIdStore store, String url,  String projectRoot, String password, final Function<String, String> tagResolver, final Function<Visitor<String>,Visitor<URI>> projectRelativizer) {
		m_url = url;
		m_keyIdStore = store;
		this.m_tagResolver = tagResolver;
		m_projectRelativizer = projectRelativizer;
        setUpPanel(getKeyIdStore());
        m_projectRootPath = projectRoot;
        if (X_isValidKeystore()) {
            getPasswordField().setText(password);
        }
        else {
            getPasswordField().setText("");
        }
	}
	
	/**
     * Fires an identity store panel event to all registered listeners.
     * 
     * @param event
     *            the event that is to be fired. If the event supplied is
     *            <code>null</code> then no events are fired.
     */
    protected final void fireEvent(IdentityStoreResourcePanelEvent event) {
        if (event != null) {
            // Listeners run synchronously, one after another, on the calling thread.
            for (int i = 0; i < m_listeners.size(); i++) {
                m_listeners.get(i).onIdentityStorePanelEvent(event);
            }
        }
    }
    
    /**
     * Simple wrapper around the fireEvent method which fires an event handled
     * as a content change event
     * 
     * @see #fireEvent(IdentityStoreResourcePanelEvent)
     */
    protected final void fireContentsChanged() {
        fireEvent(new IdentityStoreResourcePanelEvent(this, 2));
    }
    
	/**
	 * Column 2 of each table row holds the KeyIdObject itself, and the rows are copied in table
	 * order. The store is therefore given exactly the objects still listed, and an empty table
	 * gives setData an empty array.
	 */
	@Override
    public IdentityStoreResource applyChanges() {
    	ArrayList<ArrayList> tableData  = getTableModel().getTableData();
    	
    	// convert the list of identity objects in the table into an array 
    	KeyIdObject[] idObjects = new KeyIdObject[tableData.size()];
    	KeyIdObject obj = null;
    	for (int i = 0; i < tableData.size(); i++) {
    		obj = (KeyIdObject)tableData.get(i).get(2);
    		idObjects[i] = obj;
    	}
    	
        getKeyIdStore().setData(idObjects);
        return getKeyIdStore();
    }

	public KeyIdStore getKeyIdStore() {
	    
	    // Creates a default store on demand. This also happens when Select or New has reset the
	    // field to null and the location field is then revalidated.
	    if (m_keyIdStore == null) {
	        m_keyIdStore = new KeyIdStore();
	    }
		return m_keyIdStore;
	}
	
	public void setKeyIdStore(KeyIdStore keyIdStore) {
		m_keyIdStore = keyIdStore;
	}

	public JButton getImportCertBtn() {
		if (m_importCertBtn == null) {
			// Import is enabled here, but X_buildPanel disables it again until a keystore location
			// is known.
			m_importCertBtn = new JButton(IMPORT_CERTIFICATE);
			m_importCertBtn.setToolTipText(IMPORT_CERTIFICATE_TOOL_TIP);
			m_importCertBtn.addActionListener(new ImportCertListener());
		}
		return m_importCertBtn;
	}

	public JButton getDeleteBtn() {
		if (m_deleteBtn == null) {
			m_deleteBtn = new JButton(DELETE_LABEL);
			m_deleteBtn.setToolTipText(DELETE_TOOL_TIP);
			m_deleteBtn.addActionListener(new DeleteListener());
			// Starts disabled; the table selection listener enables it once a row is selected.
			m_deleteBtn.setEnabled(false);
		}
		return m_deleteBtn;
	}
	
	public JButton getExportCertBtn() {
		if (m_exportCertBtn == null) {
			m_exportCertBtn = new JButton(EXPORT_CERT_LABEL);
			m_exportCertBtn.setToolTipText(EXPORT_CERT_TOOL_TIP);
			// Starts disabled; the selection listener enables it only while the selected row is a
			// "Key" entry.
			m_exportCertBtn.setEnabled(false);
			m_exportCertBtn.addActionListener(new ExportCertListener());
		}
		return m_exportCertBtn;
	}
	
	public KeyStoreTableModel getTableModel() {
		if (m_tableModel == null) {
			m_tableModel = new KeyStoreTableModel();
		}
		return m_tableModel;
	}
	
	public JButton getSelectBtn() {
		if (m_selectBtn == null) {
			m_selectBtn = new JButton(GHMessages.KeyIdStorePanel_selectBtn);
			m_selectBtn.setToolTipText(GHMessages.KeyIdStorePanel_selectAnExistingKeystore);
			m_selectBtn.addActionListener(new SelectListener());
		}
		return m_selectBtn;
	}

	public JButton getNewBtn() {
		if (m_newBtn == null) {
			m_newBtn = new JButton(GHMessages.KeyIdStorePanel_new);
			m_newBtn.setToolTipText(GHMessages.KeyIdStorePanel_createANewKeystore);
			m_newBtn.addActionListener(new NewListener());
		}
		return m_newBtn;
	}
	
	public JPanel getTablePanel() {
		if (m_tablePanel == null) m_tablePanel = new JPanel(new BorderLayout());
		return m_tablePanel;
	}

	public String getProjectRootPath() {
		return m_projectRootPath;
	}
	
	public String getDisplayName() {
		return m_url;
	}
	
	/**
	 * Appends to the table rather than replacing it, so callers clear the table first. For each
	 * object whose own password fails, the store password is tried and then the empty string. If
	 * all of these fail, the object keeps the empty password.
	 */
	private void X_processKeyIdStore(KeyIdStore store) {    	
    	// populates the table with the id objects from the specified key id store
    	KeyIdObject keyIdObject = null;
    	for (Iterator<IdentityObject> it = store.getIdentityObjects(); it.hasNext();) {
    		keyIdObject = (KeyIdObject)it.next();
    		// fall back to the store password, then to an empty password
    		if (!keyIdObject.isPasswordCorrect()) {
    			keyIdObject.setPassword(store.getPassword());
    			if (!keyIdObject.isPasswordCorrect()) {
    				keyIdObject.setPassword("");
    			}
    		}
		  getTableModel().addIdentityObject(keyIdObject);
    	}
		
		// Import becomes available only once a store has been loaded.
		getImportCertBtn().setEnabled(true);
		
		this.fireContentsChanged();
	}
	
	private File X_showAllFileChooserDialog(String title, String directory) {
		return X_showFileChooserDialog(title, directory, null, null);
	}
	
	private File X_showJKSFileChooserDialog(String title, String directory) {
		return X_showFileChooserDialog(title, directory, "jks", GHMessages.KeyIdStorePanel_javaKeyStores);
	}

	/**
	 * A null directory starts the chooser in the project root. A null fileType shows every file
	 * through the accept-all filter; otherwise the chooser is limited to that extension. Returns
	 * null unless the dialog is approved.
	 */
	private File X_showFileChooserDialog(String title, String directory, String fileType, String description) {
    	// displays a new file chooser dialog and returns the selected File object
		File selectedFile = null;
		File currentDirectory = null;

		if (directory != null) {
			currentDirectory = new File(directory);
		} else {
			currentDirectory = new File(getProjectRootPath());
		}
		
    	// open a new file chooser window and return the selected file
		GHFileChooser fileChooser;
		if (fileType != null) {
			fileChooser = new GHFileChooser(currentDirectory, fileType, description);
		} else {
			fileChooser = new GHFileChooser(currentDirectory);
			fileChooser.setAcceptAllFileFilterUsed(true);
			fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
		}
		int result = fileChooser.showDialog(getPanel(), title);
    	if (result == GHFileChooser.APPROVE_OPTION) {
    		selectedFile = fileChooser.getSelectedFile();
    	}
    	return selectedFile;
	}
	
	/**
	 * Makes an alias that is unused in the current store, comparing in lower case. When the alias
	 * is taken, one trailing digit is dropped, the counter is appended and the check repeats with
	 * a higher counter. The recursion edits strBuf in place, so its return value is not needed.
	 * Example: with "mykey" and "mykey1" both taken, "mykey" becomes "mykey1" and then "mykey2". A
	 * taken "key12" becomes "key11", because only its last digit is replaced.
	 */
	private String X_generateUniqueAlias(StringBuffer strBuf, int counter) {
    	if (getKeyIdStore().aliasExists(strBuf.toString().toLowerCase())) {
            try {
            	Integer.parseInt(strBuf.substring(strBuf.length()-1, strBuf.length()));
            	strBuf.deleteCharAt(strBuf.length()-1);
            } catch (NumberFormatException e) {
                // do nothing
            }
            strBuf.append(counter);
            counter++;
            X_generateUniqueAlias(strBuf, counter);
    	}
        return strBuf.toString().toLowerCase();
    }
    
    /**
     * Maps the location field's text to the location handed to KeyIdStore.
     */
    private final Function<String, String> m_tagResolver;
    /**
     * Turns a chosen file's URI into the text shown in the location field; the String visitor
     * passed in receives that text.
     */
    private final Function<Visitor<String>,Visitor<URI>> m_projectRelativizer;
        
    /**
     * Builds the store from the resolved location text, the password field and m_createNew,
     * installs it, then loads its identity objects into the table. On a PasswordException a
     * warning is shown and the password text is selected. If the constructor was what threw,
     * m_keyIdStore keeps whatever the caller left in it.
     */
    private void X_processKeyStoreFile() {
        // attempts to open the key store file specified in the panel
        KeyIdStore store = null;
        try {
            store = new KeyIdStore(
                    m_tagResolver.apply(getKeyStoreField().getText()),
            		new String(m_passwordField.getPassword()), m_createNew, null);
            
            setKeyIdStore(store);
            getPanel().requestFocusInWindow();
            store.initialiseIdentityObjects();
        	X_processKeyIdStore(store);
        }
        catch (final PasswordException e) {
        	GeneralGUIUtils.showWarningWithTitle(e.getMessage(), GHMessages.KeyIdStorePanel_warning, getPanel());
        	m_passwordField.selectAll();
        }
        
    }
    
    /**
     * Valid means the current store holds a loaded KeyStore. Calling this can create a default
     * store through getKeyIdStore.
     */
    private boolean X_isValidKeystore() {
        if (getKeyIdStore().getKeyStore() != null) {
            return true;
        }
        else {
            return false;
        }
    }
    
	@Override
	public void addIdentityStorePanelListener(IdentityStoreResourcePanelListener listener) {
        if (!m_listeners.contains(listener))
            m_listeners.add(listener);
	}
	
	@Override
	public void removeIdentityStorePanelListener( IdentityStoreResourcePanelListener listener) {
        m_listeners.remove(listener);
	}

	@Override
	public JPanel getPanel() {
		// Created on first use. This is the container all widgets are added to, while this JPanel
		// itself stays empty.
		if (m_mainPanel == null) {
			m_mainPanel = new JPanel();
		}
		return m_mainPanel;
	}

	@Override
	public JTextField getKeyStoreField() {
		// The field registers itself as a panel listener, so every content change re-checks the
		// store and updates its border.
		if (m_keyStoreField == null) {
			m_keyStoreField = new KeyStoreField();
			addIdentityStorePanelListener(m_keyStoreField);
		}
		
		return m_keyStoreField;
	}
    
    /**
     * Shows the keystore location. Whenever the current store has no loaded KeyStore, it gets a
     * red outline and an error tool tip.
     */
    private class KeyStoreField extends JTextField implements IdentityStoreResourcePanelListener {
        
        private static final long serialVersionUID = 1L;
        final private String DEFAULT_TOOLTIP = GHMessages.KeyIdStorePanel_locationOfThisKeystore;
        final private String ERROR_TOOLTIP = GHMessages.KeyIdStorePanel_keyStoreReferencedIsInvalid;
        final private Border m_defaultBorder;
        
        public KeyStoreField() {
            setToolTipText(DEFAULT_TOOLTIP);
            // Captured before any red outline is added, so the valid state can restore the
            // original border.
            m_defaultBorder = getBorder();
        }
        
        
        public void validateIdentityStore() {                
            if (X_isValidKeystore()) {
                setBorder(m_defaultBorder);
                setToolTipText(DEFAULT_TOOLTIP);
            }
            else {
                setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.red), m_defaultBorder));
                setToolTipText(ERROR_TOOLTIP);
            }
            
        }
        
        @Override
		public void setText(String text) {
            // Each text change revalidates. After Select or New has cleared the store, this
            // recreates a default one.
            super.setText(text);
            validateIdentityStore();
            repaint();
        }

        @Override
        public void onIdentityStorePanelEvent(IdentityStoreResourcePanelEvent event) {
            validateIdentityStore();
            repaint();        
        }
    }
	
	@Override
	public JPasswordField getPasswordField() {
		if (m_passwordField == null) {
			m_passwordField = new JPasswordField();
			m_passwordField.setToolTipText(GHMessages.KeyIdStorePanel_passwordOfKeystore);
			// Not editable; its text is set only by the constructor and after the password
			// dialogs.
			m_passwordField.setEditable(false);
		}
		
		return m_passwordField;
	}

	/**
	 * Column roles: column 0 is the alias, edited through a plain text field; column 2 is widened
	 * to 400 pixels; column 3 is the password, with a password-field editor and a KeyCellRenderer.
	 * The store must be a KeyIdStore, because it is cast before being kept.
	 */
	@Override
	public void setUpPanel(IdentityStoreResource store) {

		// The table must exist before its columns can be configured, so the layout is built first.
		X_buildPanel();
		
		m_idObjectTable.getColumnModel().getColumn(2).setPreferredWidth(400);
		
		JPasswordField jpfPassword = new JPasswordField();
		jpfPassword.setBorder(new LineBorder(Color.BLACK));

		JTextField jtfAlias = new JTextField();
		jtfAlias.setBorder(new LineBorder(Color.BLACK));

		TableCellEditor passwordCellEditor = new DefaultCellEditor(jpfPassword);
		m_idObjectTable.getColumnModel().getColumn(3).setCellEditor(passwordCellEditor);
		TableCellEditor aliasCellEditor = new DefaultCellEditor(jtfAlias);
		m_idObjectTable.getColumnModel().getColumn(0).setCellEditor(aliasCellEditor);

		m_idObjectTable.getColumnModel().getColumn(3).setCellRenderer(new KeyCellRenderer(getTableModel()));
		
		// The alias text field is passed in as well, so that pressing Enter in it can be checked
		// separately from the editor's commit event.
		X_setupListeners(jtfAlias, passwordCellEditor, aliasCellEditor);
		
		getTableModel().addIdentityStore(store);
        setKeyIdStore((KeyIdStore)store);
	}

	private void X_buildPanel() {
		m_idObjectTable = new JTable(getTableModel());
		JScrollPane tableView = new JScrollPane(m_idObjectTable);
		
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		btnPanel.add(getImportCertBtn());
		btnPanel.add(getExportCertBtn());
		btnPanel.add(getDeleteBtn());
		
		getTablePanel().add(tableView, BorderLayout.CENTER);
		getTablePanel().add(btnPanel, BorderLayout.SOUTH);
		
		// Columns are: label, gap, a location field that stretches, gap, Select, gap, New. Rows
		// are: keystore line, 2-pixel gap, password line, 5-pixel gap, and the table filling the
		// rest.
		double[][] mp = 
		new double[][]{
				{TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED},
                
				/* Rows */
				{TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 5, TableLayout.FILL}
		};
		
		
        getPanel().setLayout(new TableLayout(mp));
        
        getImportCertBtn().setEnabled(false);
        getExportCertBtn().setEnabled(false);
		
	    getKeyStoreField().setEditable(false);
		
		JLabel keyStoreLabel = new JLabel(GHMessages.KeyIdStorePanel_keyStore);
		JLabel passwordLabel = new JLabel(GHMessages.KeyIdStorePanel_password);
		
		getPanel().setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		getPanel().add(keyStoreLabel, "0,0");
		getPanel().add(getKeyStoreField(), "2,0");
		getPanel().add(getSelectBtn(), "4,0");
		getPanel().add(getNewBtn(), "6,0");
		
		getPanel().add(passwordLabel, "0,2");
		// Spans columns 2 through 6, so the password field lines up under both the location field
		// and the two buttons.
		getPanel().add(getPasswordField(), "2,2,6,2");
		
		getPanel().add(getTablePanel(),"0,4,6,4");
		
		// The url passed to the constructor is shown as the location; when one is given, import is
		// enabled at once.
		if (getDisplayName() != null) {
			getKeyStoreField().setText(getDisplayName());
			getImportCertBtn().setEnabled(true);
		}
	}
	
	/**
	 * Wires up selection, password edits and alias edits. The alias field gets both an Enter
	 * handler and, through its editor, a commit handler, so a name clash is caught either way.
	 */
	private void X_setupListeners(final JTextField jtfAlias, TableCellEditor passwordCellEditor, TableCellEditor aliasCellEditor) {

		m_idObjectTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// getSelectedRow gives the first selected row. With several rows selected, that
				// first row becomes the edited object and decides whether export is offered.
				if ( m_idObjectTable.getSelectedRow() >=0 ) {
					m_editingKeyIdObject = getTableModel().getIdentityObjectAt(m_idObjectTable.getSelectedRow());
					// Only entries typed "Key" have a certificate to export.
					if (m_editingKeyIdObject.entryType().equals("Key")) {
						getExportCertBtn().setEnabled(true);
					}
					else {
						getExportCertBtn().setEnabled(false);
					}
					getDeleteBtn().setEnabled(true);
				}
				else {
					getDeleteBtn().setEnabled(false);
					getExportCertBtn().setEnabled(false);
				}
			}
		});
		
		// On commit, the typed password is set on the selected object and the table is redrawn so
		// the renderer reflects it. Listeners are told of a change even when no object is
		// selected.
		passwordCellEditor.addCellEditorListener(new CellEditorListener() {
			public void editingStopped(ChangeEvent e) {
				DefaultCellEditor source = (DefaultCellEditor)e.getSource();
				String cellValue = (String)source.getCellEditorValue();
								
				if (m_editingKeyIdObject != null) {
					m_editingKeyIdObject.setPassword(cellValue);
					getTableModel().fireTableDataChanged();
				}
                
                fireContentsChanged();
			}

			public void editingCanceled(ChangeEvent e) {}
		});
		
		// When Enter is pressed, a warning appears at once if the typed text is already another
		// entry's alias in the object's store, and the old alias is put back in the field.
		jtfAlias.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (!m_editingKeyIdObject.getAlias().equals(jtfAlias.getText()) && m_editingKeyIdObject.getKeyIdStore().aliasExists(jtfAlias.getText())) {
					GeneralGUIUtils.showWarningWithTitle(
							MessageFormat.format(GHMessages.KeyIdStorePanel_keyEntryWithAliasExists,
							jtfAlias.getText()), GHMessages.KeyIdStorePanel_warning, getPanel());
					jtfAlias.setText(m_editingKeyIdObject.getAlias());
				}
			}
		});
		
		aliasCellEditor.addCellEditorListener(new CellEditorListener() {
			public void editingStopped(ChangeEvent e) {
				DefaultCellEditor source = (DefaultCellEditor)e.getSource();
				String cellValue = (String)source.getCellEditorValue();
				
				if ( m_editingKeyIdObject != null && !m_editingKeyIdObject.getAlias().equals(cellValue)) {
					// An alias already used is refused as on Enter, also when the edit is committed
					// otherwise, and the row shows its alias again; the other entry stays.
					if (m_editingKeyIdObject.getKeyIdStore().aliasExists(cellValue)) {
						GeneralGUIUtils.showWarningWithTitle(
								MessageFormat.format(GHMessages.KeyIdStorePanel_keyEntryWithAliasExists,
								cellValue), GHMessages.KeyIdStorePanel_warning, getPanel());
						getTableModel().setValueAt(m_editingKeyIdObject.getAlias(), m_idObjectTable.getSelectedRow(), 0);
						getTableModel().fireTableDataChanged();
						return;
					}
					// The alias map is keyed by alias, so the old key is removed before renaming
					// and the object is put back under the new name. Reversing these steps would
					// leave the entry under its old key.
					m_keyIdStore.getAliasToIdObject().remove(m_editingKeyIdObject.getAlias());
					m_editingKeyIdObject.setAlias(cellValue);
					m_keyIdStore.getAliasToIdObject().put(m_editingKeyIdObject.getAlias(), m_editingKeyIdObject);
					getTableModel().fireTableDataChanged();
					fireContentsChanged();
				}
			}
			
			public void editingCanceled(ChangeEvent e) {}
		});
	}

	
	/**
	 * Shows the confirm dialog and reads both fields after setVisible returns. Returns true only
	 * when the two fields match and hold at least 6 characters. A mismatch or a short password
	 * shows a warning and reopens the dialog recursively, and a cancel at any point returns false.
	 * Example: "abc12" typed twice is 5 characters, so the user is asked again.
	 */
	public boolean X_validateNewPassword() {
	   	
		m_jpwConfirm1.setText("");
    	m_jpwConfirm2.setText("");
    	
    	boolean returnVal = false;
    	CompletenessDialog d = new CompletenessDialog(JOptionPane.getFrameForComponent(getPanel()), GHMessages.KeyIdStorePanel_enterPassword);
    	
    	X_populateNewKeyStoreDialog(d);
        
    	d.setVisible(true);
    	
    	if (!d.wasCancelled()) {
    		// The mismatch is checked first, so the length test only ever sees equal passwords.
    		if (!Arrays.equals(m_jpwConfirm1.getPassword(), m_jpwConfirm2.getPassword())) {
    			GeneralGUIUtils.showWarningWithTitle(GHMessages.KeyIdStorePanel_passwordDoNotMatch, GHMessages.KeyIdStorePanel_warning, getPanel());
    			returnVal = X_validateNewPassword();
    		} else if (m_jpwConfirm1.getPassword().length < 6 || m_jpwConfirm2.getPassword().length < 6) {
    			GeneralGUIUtils.showWarningWithTitle(GHMessages.KeyIdStorePanel_keystorePasswordsLessThan6Chars, GHMessages.KeyIdStorePanel_warning, getPanel());
    			returnVal = X_validateNewPassword();
    		} else {
    			returnVal = true;
    		}
    	}
    	return returnVal;
	}
	
	private void X_populateNewKeyStoreDialog(CompletenessDialog d) {
		BannerPanel.BannerBuilder b = new BannerPanel.BannerBuilder();
		b.title(GHMessages.KeyIdStorePanel_keystorePassword);
		b.text(GHMessages.KeyIdStorePanel_provideAndConfirmPasswordFromKeystore);
		b.iconPath("com/talnoro/ghTester/images/unlocked2.gif"); //$NON-NLS-1$
		
		// The contribution reports completeness only when both confirm fields are non-empty.
		PasswordContribution contribution = new PasswordContribution(m_jpwConfirm1, m_jpwConfirm2);
		d.registerCompleteableComponent(contribution, true);
		d.setContentComponent(contribution);
		d.setBannerBuilder(b);
	}
	
	/**
	 * Tests a password by opening the keystore at location without creating it; the opened store
	 * is then discarded. A rejected password shows the message and asks again, until a password is
	 * accepted or the dialog is cancelled, which returns false.
	 */
	public boolean X_validateKeyStorePassword(String location){
    	
		m_jpwSelectKeystore.setText("");
    	
    	boolean returnVal = false;
    	CompletenessDialog d = new CompletenessDialog(JOptionPane.getFrameForComponent(getPanel()), GHMessages.KeyIdStorePanel_enterPassword);
    	
    	X_populateSelectKeyStoreDialog(d);
    	
    	d.setVisible(true);
    	
    	if (!d.wasCancelled()) {
    		try {
        		new KeyIdStore(location, new String(m_jpwSelectKeystore.getPassword()), false, null);
        		returnVal = true;
        	}
        	catch (final PasswordException e) {
                GeneralGUIUtils.showWarningWithTitle(e.getMessage(), GHMessages.KeyIdStorePanel_warning, getPanel());
                // try again
                returnVal = X_validateKeyStorePassword(location);
	        }
    	}
    	return returnVal;
	}
	
	/**
	 * Single-field variant used by Select; the typed password is read back from
	 * m_jpwSelectKeystore.
	 */
	private void X_populateSelectKeyStoreDialog(CompletenessDialog d) {
		BannerPanel.BannerBuilder b = new BannerPanel.BannerBuilder();
		b.title(GHMessages.KeyIdStorePanel_keystorePassword);
		b.text(GHMessages.KeyIdStorePanel_enterPasswordFromSelectedKeystore);
		b.iconPath("com/talnoro/ghTester/images/unlocked2.gif"); //$NON-NLS-1$
		
		PasswordContribution contribution = new PasswordContribution(m_jpwSelectKeystore, null);
		d.registerCompleteableComponent(contribution, true);
		d.setBannerBuilder(b);
		d.setContentComponent(contribution);
	}

	/**
	 * Dialog body holding one or two password fields. It can complete only when every field
	 * present has text, and each edit of either field tells the completeness listeners to check
	 * again.
	 */
	static class PasswordContribution extends JPanel implements CompletenessContribution {

		private static final long serialVersionUID = 1L;

		final CompletenessListenerSupport m_support = new CompletenessListenerSupport();
		private final DocumentListener m_listener = new DocumentListener() {

			@Override
			public void changedUpdate(DocumentEvent e) {
				m_support.notifyListeners(PasswordContribution.this);
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				m_support.notifyListeners(PasswordContribution.this);
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				m_support.notifyListeners(PasswordContribution.this);
			}
		};

		private final JPasswordField m_p1;
		private final JPasswordField m_p2;

		/** Single constructor with 2 fields: p2 can be null, but a p1 must be specified */
		public PasswordContribution(JPasswordField p1, JPasswordField p2) {
			// p1 is always laid out and checked, so it is required.
			if (p1 == null) throw new IllegalArgumentException(GHMessages.KeyIdStorePanel_cannotHaveANullp1Argu);
			
			m_p1 = p1;
			m_p2 = p2;
			if (m_p2 != null) {
				X_layoutComponents();
			} else {
				X_layoutComponentsSingle();
			}
			X_setListeners();
		}


		private void X_layoutComponents() {
			double[][] size = new double[][] { 
					{ TableLayout.PREFERRED, 5, TableLayout.FILL },      //Cols
					{TableLayout.PREFERRED, 5, TableLayout.PREFERRED}    //Rows
			};
			this.setLayout(new TableLayout(size));
			this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
			this.add(new JLabel(GHMessages.KeyIdStorePanel_passwordLabel), "0,0"); //$NON-NLS-1$
			this.add(new JLabel(GHMessages.KeyIdStorePanel_confirmPassword), "0,2"); //$NON-NLS-1$
			this.add(m_p1, "2,0"); //$NON-NLS-1$
			this.add(m_p2, "2,2"); //$NON-NLS-1$
		}
		
private void X_layoutComponentsSingle() {
		
		double[][] size = new double[][] { 
				{ TableLayout.PREFERRED, 5, TableLayout.FILL },      //Cols
				{TableLayout.PREFERRED}    //Rows
		};
		this.setLayout(new TableLayout(size));
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.add(new JLabel(GHMessages.KeyIdStorePanel_passwordLabel), "0,0");
		this.add(m_p1, "2,0");
	}
	
		private void X_setListeners() {
			m_p1.getDocument().addDocumentListener(m_listener);
			if (m_p2 != null) {
				m_p2.getDocument().addDocumentListener(m_listener);
			}
		}
		
		@Override
		public String vetoComplete() {
			// Never vetoes; completeness rests on canComplete alone.
			return null;
		}

		@Override
		public void addCompleteableListener(
				CompletenessContributionListener l) {
			m_support.addCompleteAbleListener(l);
		}

		@Override
		public void removeCompleteableListener(
				CompletenessContributionListener l) {
			m_support.removeComplateableListener(l);
		}

		@Override
		public boolean canComplete() {
			if (m_p1.getPassword() == null || m_p1.getPassword().length == 0) return false;
			if (m_p2 != null && (m_p2.getPassword() == null || m_p2.getPassword().length == 0)) return false;
			return true;
		}

		@Override
		public void dispose() {
			// Detaches from the password fields, which are shared across dialogs, so they stop
			// notifying this contribution.
			m_p1.getDocument().removeDocumentListener(m_listener);
			if (m_p2 != null) m_p2.getDocument().removeDocumentListener(m_listener);
			m_support.removeAllListeners();
		}


		@Override
		public void focusContribution() {
			m_p1.requestFocusInWindow();
		}
	}

    /**
     * Tries the chosen file as each format in turn: PKCS12 keystore, JKS keystore, RSA private
     * key, then X.509 certificates. Each attempt returns true once it has handled the file,
     * including a cancel or an error it already reported, and false to pass the file on. The empty
     * branches simply stop the chain, and the generic failure is shown only when all four decline.
     */
    private class ImportCertListener implements ActionListener {
        
        public void actionPerformed(ActionEvent e) {
        	
            try {
            File f = X_showAllFileChooserDialog(IMPORT_CERTIFICATE, m_currentCertificateDirectory);
            if (f != null) {
                m_currentCertificateDirectory = f.getParent();
                
                String name = f.getAbsolutePath();
                
                if (X_processAsKeyStore(name, "PKCS12", GHMessages.KeyIdStorePanel_personalInfoExchange));
                else if (X_processAsKeyStore(name, "JKS", GHMessages.KeyIdStorePanel_javaKeyStore));
                else if (X_processAsKey(name, "RSA"));
                else if (X_processAsCertificates(name, "X.509")) ;
                else {
                    GeneralGUIUtils.showErrorWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_unableToImport, name), GHMessages.KeyIdStorePanel_importFailed, getPanel());
                }
            }
        }
        catch (Exception ex) {
            // Any exception escaping the attempts, for example from the file chooser, is reported
            // with its own message.
            GeneralGUIUtils.showErrorWithTitle(ex.getMessage(), GHMessages.KeyIdStorePanel_importFailed, getPanel());
        }
        }
    }
    
    /**
     * Select flow: pick an existing file, check that it parses as a keystore, confirm before
     * discarding the current one, reset the store, field, password and table, then ask for the
     * password and open the file.
     */
    private class SelectListener implements ActionListener {
    	
		public void actionPerformed(ActionEvent e) {
            // Cleared first, so that X_processKeyStoreFile opens the file rather than creating it.
            m_createNew = false;
			File file = X_showJKSFileChooserDialog(SELECT_KEYSTORE_FILE, m_currentKeyStoreDirectory);
			if (file != null) {
				m_currentKeyStoreDirectory = file.getParent();
				if (!file.exists()) {
					GeneralGUIUtils.showWarningWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_fileNotExist, file.getAbsolutePath()), GHMessages.KeyIdStorePanel_warning, getPanel());
					return;
				}
				
				boolean isKeyStore = false;
                String exceptionText = null;
				try {
					isKeyStore = KeyIdStore.isKeyStore(file);
				} catch (IOException ioe) {
                    exceptionText = ioe.getMessage();
				}
				
				if (!isKeyStore) {
					String message;
					// When KeyIdStore.isKeyStore returned false without an I/O error, the generic
					// invalid-format message is shown instead.
					if(exceptionText != null){
						message = MessageFormat.format(GHMessages.KeyIdStorePanel_fileDoesNotAppear, file.getAbsolutePath(), exceptionText);
					} else {
						message = GHMessages.KeyIdStorePanel_invalidKeystoreFormat;
					}
					
                    GeneralGUIUtils.showError(message, getPanel());
					return;
				}
                
                // The user is asked only when a location is already shown.
                if (getKeyStoreField().getText().length() > 0) {
                    int option = GeneralGUIUtils.showConfirmYesNo(GHMessages.KeyIdStorePanel_existingDataWillBeLost, GHMessages.KeyIdStorePanel_confirm, getPanel());
                    if ( option != GeneralGUIUtils.YES_OPTION) {
                        return;
                    }
                }
                
                // The reset happens before the password prompt, so cancelling that prompt leaves
                // the panel empty.
                setKeyIdStore(null);
                getKeyStoreField().setText("");
                getPasswordField().setText("");
                getTableModel().clearTable();


                if(X_validateKeyStorePassword(file.getAbsolutePath())){

                    // The relativizer produces the text shown for the file's URI;
                    // X_processKeyStoreFile later reads that text back through the tag resolver.
                    final Visitor<URI> visitor = m_projectRelativizer.apply(new Visitor<String>(){

                        @Override
                        public void visit(String text) {
                            getKeyStoreField().setText(text);
                        }});
                    visitor.visit(file.toURI());

                    // The accepted password is copied into the panel field, which is where
                    // X_processKeyStoreFile reads it.
                    m_passwordField.setText(new String(m_jpwSelectKeystore.getPassword()));
                	X_processKeyStoreFile();
                }
			}
    	}
	}
    
    private class NewListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
            // Set first, so that the store is created rather than opened.
            m_createNew = true;
			File file = X_showJKSFileChooserDialog(NEW_KEYSTORE_FILE, m_currentKeyStoreDirectory);
			if (file != null) {
				m_currentKeyStoreDirectory = file.getParent();
				
				// A new keystore must not overwrite an existing file.
				if (file.exists()) {
					GeneralGUIUtils.showWarningWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_fileAlreadyExists, file.getAbsolutePath()), GHMessages.KeyIdStorePanel_warning, getPanel());
					return;
				}
                
                if (getKeyStoreField().getText().length() > 0) {
                    int option = GeneralGUIUtils.showConfirmYesNo(GHMessages.KeyIdStorePanel_existingDataWillBeLost, GHMessages.KeyIdStorePanel_confirm, getPanel());
                    if ( option != GeneralGUIUtils.YES_OPTION) {
                        return;
                    }
                }
				
                setKeyIdStore(null);
                getKeyStoreField().setText("");
                getPasswordField().setText("");
                getTableModel().clearTable();
                
                if (X_validateNewPassword()) {
                    try {
                        // An empty file is created at the chosen path before the store is opened;
                        // only an IOException stops the flow here.
                        file.createNewFile();
                    } catch (IOException ioe) {
                        GeneralGUIUtils.showErrorWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_unableToCreateFile, ioe), GHMessages.KeyIdStorePanel_error, getPanel());
                        return;
                    }
                    final Visitor<URI> visitor = m_projectRelativizer.apply(new Visitor<String>(){
                        @Override
                        public void visit(String text) {
                            getKeyStoreField().setText(text);
                        }});
                    visitor.visit(file.toURI());

                    
                    // After X_validateNewPassword succeeds, both confirm fields hold the same
                    // text, so the first one is used.
                    String pass = new String(m_jpwConfirm1.getPassword());
                    m_passwordField.setText(pass);
                	X_processKeyStoreFile();

                }
			}
		}
	}
    
    /**
     * Exports the certificate of the first selected row to a .cer file chosen by the user. That
     * row is a "Key" entry, since only those enable the button.
     */
    private class ExportCertListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
		    boolean exportSuccess;
		    File selectedFile = null;
		    int row = m_idObjectTable.getSelectedRow();
		    KeyIdObject object = getTableModel().getIdentityObjectAt(row);
	        File currentDirectory = null;
	        if (m_currentCertificateDirectory != null) {
	            currentDirectory = new File(m_currentCertificateDirectory);
	    	} else {
				currentDirectory = new File(getProjectRootPath());
	    	}
	        GHFileChooser chooser = new GHFileChooser(currentDirectory);
	        chooser.addChoosableFileFilter(new FileFilter () {
                @Override
                public boolean accept(File file) {
                    String filename = file.getName();
                    // Directories are accepted so the user can navigate. File names are matched
                    // case-sensitively.
                    return file.isDirectory() || filename.endsWith(".cer"); // $NON-NLS-1$
                }

                @Override
                public String getDescription() {
                    return GHMessages.KeyIdStorePanel_derEncodingBinaryX;
                }
	        });
		    int result = chooser.showSaveDialog(getPanel());
		    if (result == GHFileChooser.APPROVE_OPTION) {
                selectedFile = chooser.getSelectedFile();
                m_currentCertificateDirectory = selectedFile.getParent();
                // Adds the extension when it is missing: "server" becomes "server.cer", and
                // "server.CER" becomes "server.CER.cer" because the check is case-sensitive.
                if (!selectedFile.getAbsolutePath().endsWith(".cer")) { // $NON-NLS-1$
                    selectedFile = new File(selectedFile.getAbsolutePath() + ".cer"); // $NON-NLS-1$
                }
    		    // exportCertificate reports success as a boolean, and the user sees the matching
    		    // message.
    		    exportSuccess = object.exportCertificate(selectedFile);
    		    if (exportSuccess) {
    		        GeneralGUIUtils.showInfoWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_exportSuccessfulToPath, selectedFile.getAbsolutePath()), GHMessages.KeyIdStorePanel_success, getPanel());
    		    }
    		    else {
    		        GeneralGUIUtils.showErrorWithTitle(GHMessages.KeyIdStorePanel_exportFailed, GHMessages.KeyIdStorePanel_failed, getPanel());
    		    }
		    }
		}
	}
    
    /**
     * Deletes all selected rows after confirmation. The rows are removed through the table model,
     * and applyChanges later hands the remaining objects to the store.
     */
    private class DeleteListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			int option = GeneralGUIUtils.showConfirmYesNo(GHMessages.KeyIdStorePanel_selectedKeyEntrysWillBePermanentlyDeleted, GHMessages.KeyIdStorePanel_confirm2, getPanel());
	        if ( option == GeneralGUIUtils.YES_OPTION) {
            	// getSelectedRows is ascending, and each removal shifts later rows up by one, so
            	// every later index is decremented. Example: selecting rows 1, 3 and 4 removes row
            	// 1, then row 2 (formerly 3), then row 2 again (formerly 4).
            	int[] rows = m_idObjectTable.getSelectedRows();
				
				for (int i = 0; i < rows.length; i++) {
				  if (rows[i] != -1) {
					  m_tableModel.removeIdentityObject(rows[i]);
					  m_tableModel.fireTableRowsDeleted(rows[i], rows[i]);
				  }
					for (int j = i + 1; j < rows.length; j++) {
						rows[j]--;
					}
				}
                fireContentsChanged();
			}
		}
	}
    
    /**
     * Reads the whole file into memory and returns it as an independent stream, so the file is
     * already closed when the caller reads. The buffer is sized by available(), which for a newly
     * opened file stream is the number of bytes left in the file.
     */
    private InputStream X_fullStream(String name) throws IOException {
        FileInputStream fis = new FileInputStream(name);
        try (DataInputStream dis = new DataInputStream(fis)) {
            byte[] bytes = new byte[dis.available()];
            dis.readFully(bytes);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            return bais;
        }
    }
        
    /**
     * Returns false when the file does not load as this keystore type, or when any exception
     * escapes the prompts; otherwise returns true, including when a password prompt is cancelled
     * or the password is rejected. On success, each trusted certificate and each recoverable key
     * entry is copied into the current store under a fresh alias and listed in the table.
     */
    private boolean X_processAsKeyStore(String name, String type, String typeDesc) {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(type);
            char[] keyStorePassword = null;
            File source = new File(name);
            try (FileInputStream fis = new FileInputStream(source)) {
                // try loading as an empty password key store;
                keyStore.load(fis, "".toCharArray());
            } catch (Exception ex) {
                // a message mentioning the password or "Unable to verify MAC" means the empty password was wrong
                if (ex.getMessage().indexOf("password") == -1 && ex.getMessage().indexOf("Unable to verify MAC") == -1) {
                    // If the exception has a null message, indexOf throws here, and the outer
                    // catch turns that into false.
                    return false;
                }
                else {
                    // The empty password was refused, so the user is asked for one. The file is
                    // read again from memory because the first stream is already closed.
                    PasswordDialog d = new PasswordDialog(MessageFormat.format(GHMessages.KeyIdStorePanel_thisFileAppearsToBeAType, name, typeDesc));
                    d.setVisible(true);
                    // A cancel counts as handled, so no other format is tried.
                    if (d.wasCancelled()) return true;
                    keyStorePassword = d.getPassord().getPassword();
                    
                    InputStream is = X_fullStream(name);
                    try {
                        keyStore.load(is, keyStorePassword);
                    } catch (Exception e) {
                        GeneralGUIUtils.showErrorWithTitle(GHMessages.KeyIdStorePanel_keystoreCouldNotBeOpenedUsingTheProvidedPassword, GHMessages.KeyIdStorePanel_invalidPassword, getPanel());
                        return true;
                    }
                    is.close();
                }
            }
            
            // import each trusted certificate and key entry of the keystore
            Enumeration<String> aliases = keyStore.aliases();
            // importCertCount counts every certificate entry, including one whose certificate is
            // null and is therefore skipped.
            int importKeyCount = 0;
            int importCertCount = 0;
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (keyStore.isCertificateEntry(alias)) {
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert != null) {
                        alias = X_generateUniqueAlias(new StringBuffer(alias), 1);
                        // Certificate entries keep their source alias, made unique and lowercased.
                        getKeyIdStore().setCertificateEntry(alias, cert);
                        KeyIdObject object = new KeyIdObject(alias, getKeyIdStore(), "Trusted Certificate");
                        getKeyIdStore().addIdentityObject(object);
                        getTableModel().addIdentityObject(object);
                    }
                    importCertCount++;
                    continue;
                }
                else if (keyStore.isKeyEntry(alias)) {
                    // A key is tried first with the empty password, then with the keystore
                    // password (null when the empty one opened the file), and finally with a
                    // password the user types.
                    char[] pwd = "".toCharArray();
                    Key pkey = null;
                    try {
                        pkey = keyStore.getKey(alias, pwd);
                    } catch (Exception e) {
                        // intentionally blank
                    }
                    try {
                        if (pkey == null) {
                            pwd = keyStorePassword;
                            pkey = keyStore.getKey(alias, pwd);
                        }
                    } catch (UnrecoverableKeyException e) {
                        PasswordDialog d = new PasswordDialog(MessageFormat.format(GHMessages.KeyIdStorePanel_providePasswordForTheKey, alias));
                        d.setVisible(true);
                        // Cancelling the key prompt stops the whole loop; entries already imported
                        // stay, and the summary is still shown.
                        if (d.wasCancelled()) break;
                        pwd = d.getPassord().getPassword();
                        try {
                            pkey = keyStore.getKey(alias, pwd);
                        } catch (Exception e1) {
                            GeneralGUIUtils.showErrorWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_theKeyWithAliasCoudNotBeExtracted,alias), GHMessages.KeyIdStorePanel_invalidPassword, getPanel());
                            // A wrong key password skips only this entry.
                            continue;
                        }
                    }
                    // The chain is read under the source alias before the alias is changed for the
                    // target store.
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    alias = X_generateUniqueAlias(new StringBuffer(alias), 1);
                    KeyIdStore physicalIdentityStore = getKeyIdStore();
                    // The key is protected again with the target store's password, and the table
                    // object is given that same password.
                    String targetPassword= physicalIdentityStore.getPassword();
                    KeyStore targetKeyStore = physicalIdentityStore.getKeyStore();
                    targetKeyStore.setKeyEntry(alias, pkey, targetPassword.toCharArray(), chain);
                    KeyIdObject object = new KeyIdObject(alias, getKeyIdStore(), "Key");
                    object.setPassword(targetPassword);
                    getKeyIdStore().addIdentityObject(object);
                    getTableModel().addIdentityObject(object);
                    importKeyCount++;
                }
            }
            // Listeners are told once for the whole import, and then the counts are reported.
            this.fireContentsChanged();
            GeneralGUIUtils.showInfoWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_importedCertificatesAndKeys, importCertCount, importKeyCount, name), GHMessages.KeyIdStorePanel_importCompleted, getPanel());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
        
    /**
     * Parses every certificate in the file with the Bouncy Castle factory and adds each one as a
     * trusted certificate entry. Returns false when none are found or parsing fails, so the caller
     * moves on or reports failure.
     */
    private boolean X_processAsCertificates(String name, String type) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance(type, "BC");
            InputStream is = X_fullStream(name);
            Collection<? extends Certificate> certs = cf.generateCertificates(is);
            is.close();
            
            Iterator<? extends Certificate> i = certs.iterator();
            int importCount = 0;
            String importedAliases = "";
            
            while (i.hasNext()) {
                X509Certificate cert = (X509Certificate) i.next();

                // the X500 Principal, associated with the certificate, is of type name =value
                // resolve the name into a string, saved as the alias name, if fails we are replacing
                // the alias with a default alias derived from the file name
                X500Principal x500princ = cert.getSubjectX500Principal();
                // The RFC 1779 form, such as "CN=Test, O=Org", is lowercased by
                // X_generateUniqueAlias to "cn=test, o=org".
                String alias = x500princ.getName(X500Principal.RFC1779);

                if (alias == null || alias.length() == 0) {
                    alias = X_getDefaultAlias(name);
                }
                
                alias = X_generateUniqueAlias(new StringBuffer(alias), 1);
                getKeyIdStore().setCertificateEntry(alias, cert);
                KeyIdObject object = new KeyIdObject(alias, getKeyIdStore(), "Trusted Certificate");
                getKeyIdStore().addIdentityObject(object);
                getTableModel().addIdentityObject(object);
                importCount++;
                if (importedAliases.length() != 0) {
                    importedAliases = ", ";
                }
                importedAliases += (alias);
            }
            
            if (importCount > 0) {
                this.fireContentsChanged();
                GeneralGUIUtils.showInfoWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_importedCertificatesFrom, importCount, name), GHMessages.KeyIdStorePanel_importCompleted, getPanel());
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps the file name up to its first dot: "server.key.pem" gives "server", a name without a
     * dot is kept whole, and ".pem" gives an empty string.
     */
    private String X_getDefaultAlias(String name) {
        File source = new File(name);
        int extStart = source.getName().indexOf('.');
        String defaultAlias = extStart == -1 ? source.getName() : source.getName().substring(0, extStart);
        return defaultAlias;
    }
    
    /**
     * Reads a private key from a PEM file, prompting for a password when it is encrypted, or
     * failing that from raw PKCS#8 bytes using a KeyFactory for type. Returns false only when both
     * attempts fail. Next the user picks the matching certificate file, and the key is stored with
     * it as a "Key" entry named after the key file. Every outcome from that point returns true,
     * with any error shown in a dialog.
     */
    private boolean X_processAsKey(final String name, final String type) {
        byte[] key = new byte[0];
        PrivateKey pkey = null;
        PEMReader pr = null;
        InputStream fl = null;
        try {
//          Read the key file and check if its encrypted - if so resolve the
        	// password of the key file and read it again into a readable format
            fl = X_fullStream(name);
            // The raw bytes are kept for the PKCS#8 fallback, because the PEM reader works from
            // the file itself.
            key = new byte[fl.available()];
            fl.read(key, 0, fl.available());
            pr = new PEMReader(new FileReader(name), new PasswordFinder() {
				@Override
				public char[] getPassword() {
					PasswordDialog d = new PasswordDialog(MessageFormat.format(GHMessages.KeyIdStorePanel_thisFileAppearsToBeAType, name, type));
					d.setVisible(true);
//					if we didn't supply a password in the dialog we want to 
					// bypass attempting to generate the key from the PEM reader
					if (d.wasCancelled()) {
						return null;
					}
					
					return d.getPassord().getPassword();
				}
			});
		Object o = pr.readObject();
            // An object that is not a key pair fails the cast, and a null result fails on
            // getPrivate; either way control moves to the PKCS#8 attempt.
            KeyPair kp = (KeyPair) o;
            pkey = kp.getPrivate();
        } catch (Exception e1) {
        	// reading as PEM has failed, so read the raw bytes as an unencrypted PKCS#8 key
            try {
                PKCS8EncodedKeySpec keysp = new PKCS8EncodedKeySpec(key);
                KeyFactory kf = KeyFactory.getInstance(type, "BC");          
                pkey = kf.generatePrivate(keysp);
            } catch (Exception e2) {
                return false;
            } finally {
				StreamUtils.closeQuietly(fl);
            }
        } finally {
		StreamUtils.closeQuietly(pr);
        }
        
        File f = X_showAllFileChooserDialog(GHMessages.KeyIdStorePanel_locateCorrespondingCertificate, m_currentCertificateDirectory);
        // Cancelling the certificate chooser drops the key but still counts as handled.
        if (f == null) return true;
        
        Certificate[] certs = null;
        try {
            pr = new PEMReader(new FileReader(f));
            Object o = pr.readObject();
            // A PEM certificate gives a one-element chain. Any other object, or a read failure,
            // falls back to the certificate factory.
            if (((X509Certificate)o).getVersion() > 0) {
                certs = new Certificate[1];
                certs[0] = (X509Certificate)o; 
            }
        } catch (Exception e1) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream is = X_fullStream(f.getAbsolutePath());
                Collection<? extends Certificate> c = cf.generateCertificates(is);
                certs = new Certificate[c.toArray().length];
                // With a single certificate, the file is parsed again as one certificate; with
                // several, all of them become the chain.
                if (c.size() == 1) {
                    is = X_fullStream(f.getAbsolutePath());
                    Certificate cert = cf.generateCertificate(is);
                    certs[0] = cert;
                }
                else {
                    certs = c.toArray(new Certificate[0]);
                }
                is.close();
            } catch (Exception e2) {
                GeneralGUIUtils.showErrorWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_unableToImportKeyAsPathNotContainValidCertificates, f.getAbsolutePath()), GHMessages.KeyIdStorePanel_importFailed, getPanel());
                return true;
            }
        } finally {
		StreamUtils.closeQuietly(pr);
        }
        
        try {
            // Unlike the other imports, this alias comes from the key file name; for example
            // "Server.key" gives "server".
            String alias = X_getDefaultAlias(name).toLowerCase();
            
            alias = X_generateUniqueAlias(new StringBuffer(alias), 1);
            // An empty chain is refused with an error, but the file still counts as handled.
            if (certs.length > 0) {
                KeyIdStore physicalIdentityStore = getKeyIdStore();
                String targetPassword= physicalIdentityStore.getPassword();
                // The key is protected with the store password, as it is for keystore imports.
                getKeyIdStore().getKeyStore().setKeyEntry(alias, pkey, targetPassword.toCharArray(), certs);
                KeyIdObject object = new KeyIdObject(alias, getKeyIdStore(), "Key");
                object.setPassword(targetPassword);
                getKeyIdStore().addIdentityObject(object);
                getTableModel().addIdentityObject(object);
                this.fireContentsChanged();
                GeneralGUIUtils.showInfoWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_importedKeyAndCorrespondingCertificateWithAliasFromName, alias, name), GHMessages.KeyIdStorePanel_importCompleted, getPanel());
                return true;
            }
            else {
                GeneralGUIUtils.showErrorWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_unableToImportAliasFromNameAsNoCorrespondingCertificate, alias, name), GHMessages.KeyIdStorePanel_importFailed, getPanel());
                return true;
            }
        } catch (Exception e1) {
            // The key was found, so its failure is shown here instead of trying the file as
            // certificates.
            GeneralGUIUtils.showErrorWithTitle(e1.getMessage(), GHMessages.KeyIdStorePanel_importFailed, getPanel());
            return true;
        }
    }
    
    /**
     * Prompt with one password field whose banner text is supplied by the caller. Callers check
     * wasCancelled and read getPassord after setVisible returns, and the dialog's owner is the
     * frame around the panel.
     */
    private class PasswordDialog extends CompletenessDialog {

		private static final long serialVersionUID = 1L;
		JPasswordField m_jpw = new JPasswordField(); 
    	
    	public JPasswordField getPassord() {
    		return m_jpw;
    	}
    	
    	public PasswordDialog(String bannerText) {
    		super(JOptionPane.getFrameForComponent(getPanel()), GHMessages.KeyIdStorePanel_enterPassword);
    		
    		PasswordContribution contribution = new PasswordContribution(m_jpw, null); 
    		registerCompleteableComponent(contribution, true);
    		setContentComponent(contribution);
    		
    		BannerPanel.BannerBuilder b = new BannerPanel.BannerBuilder();
    		b.title(GHMessages.KeyIdStorePanel_passwordTitle);
    		b.text(bannerText);
    		b.iconPath("com/talnoro/ghTester/images/unlocked2.gif"); //$NON-NLS-1$
    		setBannerBuilder(b);
    	}
    }
}
