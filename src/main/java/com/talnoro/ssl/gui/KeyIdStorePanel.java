/*
 * Swing panel for editing a Java key store: the user picks an existing keystore file or creates
 * one, enters its password, sees its entries in a table, and can import keys and certificates,
 * export a key entry's certificate, rename aliases, set per-entry passwords and delete entries.
 * Choosing or creating a store builds a KeyIdStore from the path field text and the password
 * field, and X_processKeyIdStore loads its identity objects into the KeyStoreTableModel. Edits and
 * imports change both the table model and the store's underlying KeyStore, and each one calls
 * fireContentsChanged, which notifies the registered IdentityStoreResourcePanelListeners, among
 * them the path field, which redraws its border. applyChanges copies the table's entry objects
 * back into the store and returns it. Imports try a file as PKCS12, then JKS, then an RSA private
 * key, then X.509 certificates, and stop at the first reader that claims the file.
 */
package com.talnoro.ssl.gui;

import com.talnoro.identity.IdentityObject;
import com.talnoro.identity.IdentityStoreResource;
import com.talnoro.identity.PasswordException;
import com.talnoro.identity.gui.IdentityStoreResourcePanel;
import com.talnoro.identity.gui.IdentityStoreResourcePanelEvent;
import com.talnoro.identity.gui.IdentityStoreResourcePanelListener;
import com.talnoro.lang.Visitor;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.KeyIdObject;
import com.talnoro.ssl.KeyIdStore;
import com.talnoro.swing.filechooser.GHFileChooser;
import com.talnoro.utils.FileUtilities;
import com.talnoro.utils.genericGUI.BannerPanel;
import com.talnoro.utils.genericGUI.CompletenessContribution;
import com.talnoro.utils.genericGUI.CompletenessContributionListener;
import com.talnoro.utils.genericGUI.CompletenessDialog;
import com.talnoro.utils.genericGUI.CompletenessListenerSupport;
import com.talnoro.utils.genericGUI.GeneralGUIUtils;
import com.google.common.base.Function;
import com.google.common.base.Supplier;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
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
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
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
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class KeyIdStorePanel extends JPanel implements IdentityStoreResourcePanel {

    private static final long serialVersionUID = 1L;
    /**
     * Localised labels and tool tips for the buttons and file choosers, read from the message
     * bundle once when the class loads.
     */
    private static final String IMPORT_CERTIFICATE = GHMessages.KeyIdStorePanel_importKeyCertificates; 
    private static final String IMPORT_CERTIFICATE_TOOL_TIP = GHMessages.KeyIdStorePanel_importDerEncodedTrustedCertificates;  
    private static final String EXPORT_CERT_LABEL = GHMessages.KeyIdStorePanel_exportCertificate;  
    private static final String EXPORT_CERT_TOOL_TIP = GHMessages.KeyIdStorePanel_exportTheSignedCertificateFromKeyEntry;  
    private static final String DELETE_LABEL = GHMessages.KeyIdStorePanel_delete;  
    private static final String DELETE_TOOL_TIP = GHMessages.KeyIdStorePanel_deleteTheSelectedEntries;  
    private static final String SELECT_KEYSTORE_FILE = GHMessages.KeyIdStorePanel_select;  
    private static final String NEW_KEYSTORE_FILE = GHMessages.KeyIdStorePanel_createNew;  
    /**
     * Set to true by the New button and to false by Select before a file is chosen;
     * X_processKeyStoreFile passes it to the KeyIdStore constructor along with the path and the
     * password.
     */
    public boolean m_createNew = false;
    /**
     * Password and confirmation fields of the new-keystore dialog; they are reused for every
     * prompt and cleared at the start of X_validateNewPassword, and NewListener reads the accepted
     * password from the first one after the dialog closes.
     */
    private final JPasswordField m_jpwConfirm1 = new JPasswordField();
    private final JPasswordField m_jpwConfirm2 = new JPasswordField();
    /**
     * Single field of the select-keystore dialog; it keeps the accepted password after the dialog
     * closes, so SelectListener can copy it into the main password field.
     */
    private final JPasswordField m_jpwSelectKeystore = new JPasswordField();
    private JPanel m_mainPanel;
    private JPanel m_tablePanel;
    /**
     * Table of entries over the shared table model; code below addresses its columns by index: 0
     * has the alias editor, 2 is widened to 400 pixels, and 3 has the password editor and
     * KeyCellRenderer.
     */
    private JTable m_idObjectTable;
    private JButton m_importCertBtn;
    private JButton m_exportCertBtn;
    private JButton m_deleteBtn;
    private JButton m_selectBtn;
    private JButton m_newBtn;
    /**
     * Path field; it registers itself as a panel listener when first created, so each contents
     * change revalidates its border.
     */
    private KeyStoreField m_keyStoreField;
    private JPasswordField m_passwordField;
    private KeyStoreTableModel m_tableModel;
    /**
     * Store being edited; it is read through getKeyIdStore, which creates an empty KeyIdStore when
     * this is null, but the import and delete write checks and the alias rename read the field
     * directly.
     */
    private KeyIdStore m_keyIdStore;
    /**
     * Panel listeners in registration order; addIdentityStorePanelListener keeps duplicates out.
     */
    private final List<IdentityStoreResourcePanelListener> m_listeners = new ArrayList<IdentityStoreResourcePanelListener>();
    private final String  m_projectRootPath;
    private final String m_url;
    /**
     * Last directories used for keystores and for certificate import or export; they are static,
     * so every panel in the JVM shares them. Null means the choosers start at the project root.
     */
    private static String m_currentKeyStoreDirectory;
    private static String m_currentCertificateDirectory;
    /**
     * Entry of the last selected row, set only by the selection listener and read by the password
     * editor, the alias editor and the Enter handler on the alias field; it is not cleared when
     * the selection becomes empty.
     */
    private KeyIdObject m_editingKeyIdObject;
	/**
	 * Maps the text in the path field to the location given to KeyIdStore when the file is opened.
	 */
	private final Function<String, String> m_tagResolver;
	/**
	 * Turns a visitor of display text into a visitor of file URIs; Select and New use it to write
	 * a chosen file's URI into the path field in whatever form it produces.
	 */
	private final Function<Visitor<String>, Visitor<URI>> m_projectRelativizer;
    
    static {
    	// Registers Bouncy Castle once when the class loads, so the lookup of provider "BC" in
    	// X_processAsCertificates can find it.
    	Security.addProvider(new BouncyCastleProvider());
    }
    
    /**
     * A null store is replaced by an empty KeyIdStore through getKeyIdStore before the panel is
     * built. The panel is built before the project root is assigned, so setUpPanel must not reach
     * getProjectRootPath. The given password is shown only when the store has a loaded KeyStore;
     * otherwise the field is blanked.
     */
    public KeyIdStorePanel(KeyIdStore store, String url, String projectRoot, String password,
    		Function<String, String> tagResolver,
    		Function<Visitor<String>, Visitor<URI>> projectRelativizer) {
        m_url = url;
        m_keyIdStore = store;
        m_tagResolver = tagResolver;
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
     * Builds the error text for a file that is not a keystore: a null exception message, or the
     * exact text "Invalid keystore format", is replaced by the localised invalid-format message,
     * and the path and that text are passed as arguments 0 and 1 of the file-does-not-appear
     * message.
     */
    public static String getInvalidKeyStoreMessage(String exceptionText, String path) {
    	if (exceptionText == null || "Invalid keystore format".equals(exceptionText)) {
    		exceptionText = GHMessages.KeyIdStorePanel_invalidKeystoreFormat; 
    	}
    	return MessageFormat.format( GHMessages.KeyIdStorePanel_fileDoesNotAppear, path, exceptionText); 
    }

    // -------------------------------
    // IdentityStoreResourcePanel 
    // -------------------------------
    protected final void fireEvent(IdentityStoreResourcePanelEvent event) {
        // A null event is dropped; otherwise the listeners are called one by one by index, in
        // registration order, on the calling thread.
        if (event != null) {
            for (int i = 0; i < m_listeners.size(); i++) {
                m_listeners.get(i).onIdentityStorePanelEvent(event);
            }
        }
    }

    protected final void fireContentsChanged() {
        // Every listener gets a CONTENTS_CHANGED event, including the KeyStoreField, which
        // revalidates its border.
        this.fireEvent(new IdentityStoreResourcePanelEvent(this, IdentityStoreResourcePanelEvent.CONTENTS_CHANGED));
    }
    
    /**
     * Rebuilds the store's data from the table: element 2 of each row list from getTableData is
     * cast to KeyIdObject, and the array keeps the table's row order, so an empty table sets an
     * empty array. The same store object that getKeyIdStore holds is updated and returned.
     */
    @Override
    public IdentityStoreResource applyChanges() {

        ArrayList<ArrayList> tableData = getTableModel().getTableData();
        KeyIdObject[] idObjects = new KeyIdObject[tableData.size()];
        KeyIdObject object = null;

        for (int i = 0; i < tableData.size(); i++) {
            object = (KeyIdObject) tableData.get(i).get(2);
            idObjects[i] = object;

        }

        this.getKeyIdStore().setData(idObjects);

        return this.getKeyIdStore();

    }

    // -------------------------------
    // Accessors - get and set
    // -------------------------------
  
    public KeyIdStore getKeyIdStore() {
        // Lazily creates an empty store, so this never returns null; KeyStoreField validation
        // calls it, so a null set through setKeyIdStore is replaced at the next validation.
        if (this.m_keyIdStore == null) {
            this.m_keyIdStore = new KeyIdStore();
        }
        return m_keyIdStore;
    }

    /**
     * Accepts null; Select and New clear the store this way just before blanking the path field,
     * whose validation then creates a fresh store.
     */
    public void setKeyIdStore(KeyIdStore keyIdStore) {
        this.m_keyIdStore = keyIdStore;
    }

    /**
     * Starts disabled in X_buildPanel and is enabled once a display name is shown or a store's
     * entries are loaded.
     */
    public JButton getImportCertBtn() {
        if (this.m_importCertBtn == null) {
            this.m_importCertBtn = new JButton(IMPORT_CERTIFICATE);
            this.m_importCertBtn.setToolTipText(IMPORT_CERTIFICATE_TOOL_TIP);
            this.m_importCertBtn.addActionListener(new ImportCertListener());

        }

        return this.m_importCertBtn;
    }
    
    /**
     * Created disabled; the table selection listener enables it while any row is selected.
     */
    public JButton getDeleteBtn() {
        if (this.m_deleteBtn == null) {
            this.m_deleteBtn = new JButton(DELETE_LABEL);
            this.m_deleteBtn.setToolTipText(DELETE_TOOL_TIP);
            this.m_deleteBtn.addActionListener(new DeleteListener());
            this.m_deleteBtn.setEnabled(false);
        }

        return this.m_deleteBtn;

    }

    /**
     * Created disabled; the selection listener enables it only while the selected entry's type is
     * "Key".
     */
    public JButton getExportCertBtn() {
        if (this.m_exportCertBtn == null) {
            this.m_exportCertBtn = new JButton(EXPORT_CERT_LABEL);
            this.m_exportCertBtn.setToolTipText(EXPORT_CERT_TOOL_TIP);
            this.m_exportCertBtn.setEnabled(false);
            this.m_exportCertBtn.addActionListener(new ExportCertListener());
        }
        
        return this.m_exportCertBtn;

    }
    
    /**
     * The single table model shared by the JTable, the KeyCellRenderer and every import, delete
     * and edit path.
     */
    public KeyStoreTableModel getTableModel() {
        if (this.m_tableModel == null) {
            this.m_tableModel = new KeyStoreTableModel();
        }

        return this.m_tableModel;
    }

    /**
     * Opens SelectListener, which loads an existing keystore file.
     */
    public JButton getSelectBtn() {
        if (this.m_selectBtn == null) {
            this.m_selectBtn = new JButton(GHMessages.KeyIdStorePanel_selectBtn); 
            this.m_selectBtn.setToolTipText(GHMessages.KeyIdStorePanel_selectAnExistingKeystore);  
            this.m_selectBtn.addActionListener(new SelectListener());
        }

        return this.m_selectBtn;
    }

    /**
     * Opens NewListener, which creates a new keystore file.
     */
    public JButton getNewBtn() {
        if (this.m_newBtn == null) {
            this.m_newBtn = new JButton(GHMessages.KeyIdStorePanel_new); 
            this.m_newBtn.setToolTipText(GHMessages.KeyIdStorePanel_createANewKeystore);  
            this.m_newBtn.addActionListener(new NewListener());

        }

        return this.m_newBtn;

    }
      
    public JPanel getTablePanel() {
        if (this.m_tablePanel == null) {
            this.m_tablePanel = new JPanel(new BorderLayout());

        }

        return this.m_tablePanel;
    }

    /**
     * Fallback start directory for file choosers when no directory has been remembered.
     */
    public String getProjectRootPath() {
        return m_projectRootPath;
    }
    
    /**
     * The url given to the constructor; when non-null, X_buildPanel puts it in the path field.
     */
    public String getDisplayName() {
        return m_url;
    }

    // -------------------------------
    // Private/utility methods
    // -------------------------------
    private void X_processKeyIdStore(KeyIdStore store) {

        KeyIdObject keyIdObject = null;
        // Each entry gets a usable password before it is shown: if its own is wrong, the store
        // password is tried, and if that is wrong too the password becomes an empty string.
        // Entries are appended to the table model, which is not cleared here; Select and New clear
        // it before this runs.
        Iterator<IdentityObject> it = store.getIdentityObjects();

        while (it.hasNext()) {
            keyIdObject = (KeyIdObject) it.next();
            if (!keyIdObject.isPasswordCorrect()) {
                keyIdObject.setPassword(store.getPassword());
                if (!keyIdObject.isPasswordCorrect()) {
                    keyIdObject.setPassword("");
                }
            }
            this.getTableModel().addIdentityObject(keyIdObject);
        }
        // Import becomes available once a store is loaded, and the final event lets the path field
        // redraw its border for the new store.
        this.getImportCertBtn().setEnabled(true);    
        this.fireContentsChanged();
    }

    /**
     * Chooser with no extension filter; returns null when the dialog is not approved.
     */
    private File X_showAllFileChooserDialog(String title, String directory) {
    	return X_showFileChooserDialog(title, directory, null, null);
    }

    
    /**
     * Chooser limited to the jks extension, used by Select and New.
     */
    private File X_showJKSFileChooserDialog(String title, String directory) {
        return X_showFileChooserDialog(title, directory, "jks", GHMessages.KeyIdStorePanel_javaKeyStores); 
    }
    
    private File X_showFileChooserDialog(String title, String directory, String fileType, String description) {
        File selectedFile = null;
        File currentDirectory = null;
        
        // A null remembered directory falls back to the project root path.
        if (directory != null) {
            currentDirectory = new File(directory); 
        }
        else {
            currentDirectory = new File(this.getProjectRootPath());
        }

        GHFileChooser fileChooser;
        // With no file type the accept-all filter is both allowed and selected, so every file is
        // listed.
        if (fileType != null) {
        	fileChooser = new GHFileChooser(currentDirectory, fileType, description);
        }
        else {
        	fileChooser = new GHFileChooser(currentDirectory);
        	fileChooser.setAcceptAllFileFilterUsed(true);
        	fileChooser.setFileFilter(fileChooser.getAcceptAllFileFilter());
        }
        
        int val = fileChooser.showDialog(getPanel(),title);
        // Any result other than approval, such as cancel, leaves the result null.
        if (val == GHFileChooser.APPROVE_OPTION) {
            selectedFile = fileChooser.getSelectedFile();
        }

        return selectedFile;
    }


    /**
     * Finds an alias the store does not use yet, in lower case, by changing strBuf in place. When
     * the alias exists, a trailing digit is dropped, the counter is appended and the check repeats
     * with counter plus one; the inner call's return value is not needed because strBuf already
     * holds its result. Example: with "server" and "server1" taken, "Server" becomes "Server1",
     * then the 1 is dropped and 2 appended, and "server2" is returned.
     */
    private String X_generateUniqueAlias(StringBuffer strBuf, int counter) {

        if (this.getKeyIdStore().aliasExists(strBuf.toString().toLowerCase())) {

            try {
                // Only the last character is tested: parsing succeeds only for a single digit, and
                // that digit is removed before the new counter is appended.
                Integer.parseInt(strBuf.substring(strBuf.length() - 1, strBuf.length()));
                strBuf.deleteCharAt(strBuf.length() - 1);
            }
            catch (NumberFormatException e) {
            }
            strBuf.append(counter);
            counter++;
            X_generateUniqueAlias(strBuf, counter);
        }

        return strBuf.toString().toLowerCase();

    }

    /**
     * Opens the store named in the path field, resolved through m_tagResolver, with the main
     * password field's text and the current m_createNew flag, makes it the panel's store, loads
     * its identity objects and fills the table. If construction or initialisation throws
     * PasswordException, a warning shows the exception message and the password text is selected;
     * a store that was already constructed stays set as the panel's store.
     */
    private void X_processKeyStoreFile() {

        KeyIdStore store = null;

        try {
            store = new KeyIdStore(m_tagResolver.apply(getKeyStoreField().getText()), new String(this.m_passwordField.getPassword()),
                                        m_createNew, null);
            setKeyIdStore(store);
            this.getPanel().requestFocusInWindow();
            store.initialiseIdentityObjects();
            this.X_processKeyIdStore(store);
        }
        catch (PasswordException e) {
            GeneralGUIUtils.showWarningWithTitle( e.getMessage(),  GHMessages.KeyIdStorePanel_warning,  this.getPanel()); 
            this.m_passwordField.selectAll();
        }
    }
  
    /*
     * internal validation, not to be confused with
     * IdentityStoreResourcePanelListener
     */
    private boolean X_isValidKeystore() {

        // Valid means the store holds a KeyStore object; calling getKeyIdStore here creates an
        // empty store if none is set.
        if (getKeyIdStore().getKeyStore() != null) {
            return true;
        }
        else {
            return false;
        }
    }

    // -------------------------------
    // Interface Implementations
    // -------------------------------

    @Override
	public void addIdentityStorePanelListener(IdentityStoreResourcePanelListener listener) {
        // A listener already present, by equals, is not added again, so it is not notified twice
        // per event.
        if (!m_listeners.contains(listener)) {
            this.m_listeners.add(listener);
        }
    }

    @Override
	public void removeIdentityStorePanelListener(IdentityStoreResourcePanelListener listener) {
        // Removing a listener that was never added does nothing.
        this.m_listeners.remove(listener);

    }

    @Override
	public JPanel getPanel() {
        // The main panel holds all visible content; X_buildPanel lays it out, and dialogs and
        // messages are parented on it.
        if (this.m_mainPanel == null) {
            this.m_mainPanel = new JPanel();

        }
        return this.m_mainPanel;
    }

    @Override
	public JTextField getKeyStoreField() {
        // The field is created and registered as a panel listener at the same moment, so it
        // receives events from its first use.
        if (this.m_keyStoreField == null) {
            this.m_keyStoreField = new KeyStoreField();
            this.addIdentityStorePanelListener(m_keyStoreField);
        }
        return this.m_keyStoreField;

    }

    @Override
	public JPasswordField getPasswordField() {
        // Not editable by the user; its text is set only from code: the constructor and the Select
        // and New password dialogs.
        if (this.m_passwordField == null) {
            this.m_passwordField = new JPasswordField();
            this.m_passwordField.setToolTipText(GHMessages.KeyIdStorePanel_passwordOfKeystore);  
            this.m_passwordField.setEditable(false);
        }
        return this.m_passwordField;
    }

    // --------------------------------
    // sub Class Enhancements
    // --------------------------------
    @SuppressWarnings("serial")
	@Override
	public void setUpPanel(IdentityStoreResource store) {
        // The layout is built first because the column setup below needs the JTable. The alias and
        // password editors get black line borders, and the password column also gets a
        // KeyCellRenderer bound to the table model. Listeners are attached before the store's
        // entries go into the table model, and the store then becomes the panel's store; the cast
        // throws ClassCastException for any store that is not a KeyIdStore.
        this.X_buildPanel();
        this.m_idObjectTable.getColumnModel().getColumn(2).setPreferredWidth(400);
        JPasswordField jpfPassword = new JPasswordField();
        jpfPassword.setBorder(new LineBorder(Color.BLACK));
        JTextField jtfAlias = new JTextField();
        jtfAlias.setBorder(new LineBorder(Color.BLACK));
        TableCellEditor passwordCellEditor = new DefaultCellEditor(jpfPassword);
        m_idObjectTable.getColumnModel().getColumn(3).setCellEditor(passwordCellEditor);
        TableCellEditor aliasCellEditor = new DefaultCellEditor(jtfAlias);
        m_idObjectTable.getColumnModel().getColumn(0).setCellEditor(aliasCellEditor);
        m_idObjectTable.getColumnModel().getColumn(3).setCellRenderer(new KeyCellRenderer(this.getTableModel()));

        X_setupListeners(jtfAlias, passwordCellEditor, aliasCellEditor);
        getTableModel().addIdentityStore( store);
        setKeyIdStore( (KeyIdStore) store);
    }

    private void X_buildPanel() {
        // The table must exist before setUpPanel configures its columns.
        m_idObjectTable = new JTable(getTableModel());
        JScrollPane tableView = new JScrollPane(m_idObjectTable);
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        // The buttons sit right-aligned under the table.
        btnPanel.add(getImportCertBtn());
        btnPanel.add(getExportCertBtn());
        btnPanel.add(getDeleteBtn());

        getTablePanel().add(tableView, BorderLayout.CENTER);
        getTablePanel().add(btnPanel, BorderLayout.SOUTH);

        // Columns: label, 5-pixel gap, stretching field, gap, Select, gap, New. Rows: keystore
        // row, 2-pixel gap, password row, 5-pixel gap, table filling the rest. A constraint such
        // as "2,2,6,2" spans columns 2 to 6 of row 2.
        double[][] mp = new double[][] { { TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED },
                { TableLayout.PREFERRED, 2, TableLayout.PREFERRED, 5, TableLayout.FILL } };

        this.getPanel().setLayout(new TableLayout(mp));

        // Import and export start disabled, and the path field is display-only; its text changes
        // only through Select, New and the display name.
        this.getImportCertBtn().setEnabled(false);
        this.getExportCertBtn().setEnabled(false);
        this.getKeyStoreField().setEditable(false);
        JLabel keyStoreLabel = new JLabel(GHMessages.KeyIdStorePanel_keyStore);  
        JLabel passwordLabel = new JLabel(GHMessages.KeyIdStorePanel_password);  
        getPanel().setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getPanel().add(keyStoreLabel, "0,0"); //$NON-NLS-1$
        getPanel().add(getKeyStoreField(), "2,0"); //$NON-NLS-1$
        getPanel().add(getSelectBtn(), "4,0"); //$NON-NLS-1$
        getPanel().add(getNewBtn(), "6,0"); //$NON-NLS-1$

        getPanel().add(passwordLabel, "0,2"); //$NON-NLS-1$
        getPanel().add(getPasswordField(), "2,2,6,2"); //$NON-NLS-1$

        getPanel().add(getTablePanel(), "0,4,6,4"); //$NON-NLS-1$

        // Setting the display name also runs border validation through the overridden setText, and
        // import is enabled whether or not the store turns out to be valid.
        if (this.getDisplayName() != null) {
            getKeyStoreField().setText(this.getDisplayName());
            this.getImportCertBtn().setEnabled(true);
        }
    }

    /**
     * Wires table selection, clipboard copy, the password editor, and the alias field and editor;
     * all of them use m_editingKeyIdObject, which only the selection listener sets.
     */
    @SuppressWarnings("serial")
	private void X_setupListeners(final JTextField jtfAlias, TableCellEditor passwordCellEditor, TableCellEditor aliasCellEditor) {
        m_idObjectTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                        @Override
						public void valueChanged(ListSelectionEvent e) {

                            // getSelectedRow gives the first selected row, or -1 when none is
                            // selected; the entry there becomes the editing target, export is
                            // allowed only for type "Key", and delete is allowed for any selected
                            // row.
                            if (m_idObjectTable.getSelectedRow() >= 0) {
                                m_editingKeyIdObject = getTableModel().getIdentityObjectAt(m_idObjectTable.getSelectedRow());
                                if (m_editingKeyIdObject.entryType().equals("Key")) {  
                                    getExportCertBtn().setEnabled(true);
                                }else{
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

        // Replaces the table's copy action: the values of columns 0, 1 and 2 of the first selected
        // row go to the system clipboard as one tab-separated line, each converted with toString.
        m_idObjectTable.getActionMap().put("copy", new AbstractAction() { //$NON-NLS-1$
                        @Override
						public void actionPerformed(ActionEvent e) {
                            StringBuilder value = new StringBuilder();
                            value.append(m_idObjectTable.getModel().getValueAt(m_idObjectTable.getSelectedRow(), 0).toString());
                            value.append("\t"); //$NON-NLS-1$
                            value.append(m_idObjectTable.getModel().getValueAt(m_idObjectTable.getSelectedRow(), 1).toString());
                            value.append("\t"); //$NON-NLS-1$
                            value.append(m_idObjectTable.getModel().getValueAt(m_idObjectTable.getSelectedRow(), 2).toString());
                            StringSelection stringSelection = new StringSelection(value.toString());
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stringSelection, stringSelection);
                        }
                    });

        // When a password edit is committed, the text becomes the selected entry's password and
        // the whole table is refreshed; listeners are notified even when no entry is selected.
        passwordCellEditor.addCellEditorListener(new CellEditorListener() {

                        @Override
						public void editingStopped(ChangeEvent e) {
                            DefaultCellEditor source = (DefaultCellEditor) e.getSource();
                            String cellValue = (String) source.getCellEditorValue();
                            if (m_editingKeyIdObject != null) {

                                m_editingKeyIdObject.setPassword(cellValue);
                                getTableModel().fireTableDataChanged();

                            }

                            fireContentsChanged();

                        }

                        @Override
						public void editingCanceled(ChangeEvent e) {

                        }
                    });

        // On Enter in the alias editor, a new alias that another entry already uses brings a
        // warning, and the editor text is put back to the entry's current alias.
        jtfAlias.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                if (!m_editingKeyIdObject.getAlias().equals(jtfAlias.getText()) && m_editingKeyIdObject.getKeyIdStore().aliasExists(jtfAlias.getText())) {
                    GeneralGUIUtils.showWarningWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_keyEntryWithAliasExists, jtfAlias.getText()), 
                    		GHMessages.KeyIdStorePanel_warning, getPanel());
                    jtfAlias.setText(m_editingKeyIdObject.getAlias());
                }

            }
        });

        
        aliasCellEditor.addCellEditorListener(new CellEditorListener() {

            @Override
			public void editingStopped(ChangeEvent e) {
                DefaultCellEditor source = (DefaultCellEditor) e.getSource();
                String cellValue = (String) source.getCellEditorValue();
                // Only a real change is handled; an unchanged alias or the absence of a selected
                // entry leaves the store alone.
                if (m_editingKeyIdObject != null && !m_editingKeyIdObject.getAlias().equals(cellValue)) {
                    // An alias already used is refused as on Enter, also when the edit is committed
                    // otherwise, and the row shows its alias again; the other entry stays.
                    if (m_editingKeyIdObject.getKeyIdStore().aliasExists(cellValue)) {
                        GeneralGUIUtils.showWarningWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_keyEntryWithAliasExists, cellValue),
                                GHMessages.KeyIdStorePanel_warning, getPanel());
                        // The current alias is written back into the model cell of the selected
                        // row and the table is refreshed, so the refused text does not stay
                        // visible.
                        getTableModel().setValueAt(m_editingKeyIdObject.getAlias(), m_idObjectTable.getSelectedRow(), 0);
                        getTableModel().fireTableDataChanged();
                        return;
                    }
                    // remove the old key from the map, because we're
                    // about to change its value
                    m_keyIdStore.getAliasToIdObject().remove(m_editingKeyIdObject.getAlias());
                    m_editingKeyIdObject.setAlias(cellValue);
                    // having changed the alias in the Key ID object,
                    // re-insert it into the map using the new alias
                    m_keyIdStore.getAliasToIdObject().put(m_editingKeyIdObject.getAlias(), m_editingKeyIdObject);
                    // The table and the listeners are refreshed only after the map holds the entry
                    // under its new alias.
                    getTableModel().fireTableDataChanged();
                    fireContentsChanged();
                }
            }

            @Override
			public void editingCanceled(ChangeEvent e) {
                // Cancelled alias edits are discarded.
                return;
            }
        });

        

    }

    /**
     * Shows the create-password dialog until it is cancelled or both fields match and hold at
     * least 6 characters, and returns true only in the second case, leaving the accepted password
     * in m_jpwConfirm1. Each bad attempt shows a warning and calls this method again, so each
     * retry starts with both fields cleared. Example: "abc" twice gives the too-short warning,
     * "secret1" and "secret2" give the mismatch warning, then "secret1" twice returns true.
     */
    @SuppressWarnings("serial")
	public boolean X_validateNewPassword() {
        m_jpwConfirm1.setText("");
        m_jpwConfirm2.setText("");
        boolean returnVal = false;
        CompletenessDialog d = new CompletenessDialog(GeneralGUIUtils.getWindowForParent(this.getPanel()), GHMessages.KeyIdStorePanel_enterPassword); 
        
        X_populateNewKeyStoreDialog(d);
        
        d.setVisible( true);
        
        // Cancelling at any level returns false from that call and so from every outer call.
        if (!d.wasCancelled()) {
            // check password and length
            if (!Arrays.equals(m_jpwConfirm1.getPassword(), m_jpwConfirm2.getPassword())) {
                GeneralGUIUtils.showWarningWithTitle( GHMessages.KeyIdStorePanel_passwordDoNotMatch,  GHMessages.KeyIdStorePanel_warning,  getPanel()); 
                returnVal = X_validateNewPassword();
            }
            else {
                // After the equality check both lengths are equal, so either test alone decides
                // the outcome.
                if (m_jpwConfirm1.getPassword().length < 6 || m_jpwConfirm2.getPassword().length < 6) {
                    GeneralGUIUtils.showWarningWithTitle( GHMessages.KeyIdStorePanel_keystorePasswordsLessThan6Chars,  GHMessages.KeyIdStorePanel_warning,  getPanel());  
                    returnVal = X_validateNewPassword();
                }
                else {
                    returnVal = true;
                }
            }
        } 
        
        // otherwise return false - cancel pressed

        return returnVal;

    }
   
    /**
     * Two-field contribution bound to the shared confirm fields, so their values can still be read
     * after the dialog closes.
     */
    private void X_populateNewKeyStoreDialog( CompletenessDialog dialog)
    {
        BannerPanel.BannerBuilder b = new BannerPanel.BannerBuilder();
        b.title( GHMessages.KeyIdStorePanel_keystorePassword);  
        b.text( GHMessages.KeyIdStorePanel_provideAndConfirmPasswordFromKeystore);  
        b.iconPath( "com/talnoro/ghTester/images/unlocked2.gif"); 
        
        PasswordContribution contribution = new PasswordContribution( m_jpwConfirm1, m_jpwConfirm2);
        dialog.registerCompleteableComponent( contribution, true);
        dialog.setContentComponent( contribution);
        dialog.setBannerBuilder( b);
    }
    

    /**
     * Asks for the selected keystore's password and checks it by constructing a KeyIdStore at the
     * location with create-new false and then discarding it. A PasswordException shows its message
     * and prompts again by calling this method again; cancel returns false. The entered password
     * stays in m_jpwSelectKeystore for SelectListener.
     */
    @SuppressWarnings("serial")
	public boolean X_validateKeyStorePassword(String location) {
        m_jpwSelectKeystore.setText("");
        boolean returnVal = false;
        CompletenessDialog d = new CompletenessDialog(GeneralGUIUtils.getWindowForParent(this.getPanel()), GHMessages.KeyIdStorePanel_enterPassword); 
        X_populateSelectKeyStoreDialog( d);
        d.setVisible( true); 
        if (!d.wasCancelled()) {
            try {
                new KeyIdStore( location, (new String( m_jpwSelectKeystore.getPassword())), false, null);
                returnVal = true;
            }
            catch (PasswordException e) {
                GeneralGUIUtils.showWarningWithTitle(e.getMessage(),  GHMessages.KeyIdStorePanel_warning,  this.getPanel());
                returnVal = X_validateKeyStorePassword(location);
            }

        }
        // otherwise return false - cancel pressed
        return returnVal;
    }
 
    /**
     * One-field contribution on m_jpwSelectKeystore; passing null as the second field picks the
     * single-row layout.
     */
    private void X_populateSelectKeyStoreDialog( CompletenessDialog dialog) {
        BannerPanel.BannerBuilder b = new BannerPanel.BannerBuilder();
        b.title( GHMessages.KeyIdStorePanel_keystorePassword);  
        b.text(  GHMessages.KeyIdStorePanel_enterPasswordFromSelectedKeystore);  
        b.iconPath( "com/talnoro/ghTester/images/unlocked2.gif"); 
        PasswordContribution contribution = new PasswordContribution(m_jpwSelectKeystore, null);
        dialog.registerCompleteableComponent( contribution, true);
        dialog.setBannerBuilder( b);
        dialog.setContentComponent(contribution); 
    }

    /**
     * Password form for CompletenessDialog: one field, or two when a confirmation field is given.
     * Every edit to either field notifies the registered completeness listeners, and canComplete
     * is true only while each field that is present is non-empty. dispose detaches the document
     * listener and all completeness listeners.
     */
    static class PasswordContribution extends JPanel implements CompletenessContribution
    {
        private static final long serialVersionUID = 1L;
        final CompletenessListenerSupport m_support = new CompletenessListenerSupport();
        /**
         * One listener instance serves both fields and all three kinds of document change, so
         * dispose can remove it by reference.
         */
        private final DocumentListener m_listener = new DocumentListener()
        {
            @Override
			public void changedUpdate(DocumentEvent e)
            {
                m_support.notifyListeners( PasswordContribution.this);
            }

            @Override
			public void insertUpdate(DocumentEvent e)
            {
                m_support.notifyListeners( PasswordContribution.this);
            }

            @Override
			public void removeUpdate(DocumentEvent e)
            {
                m_support.notifyListeners(  PasswordContribution.this);
            }
        };
        private final JPasswordField m_p1, m_p2;
        
        public PasswordContribution( JPasswordField p1, JPasswordField p2)
        {
        	// p1 is required; a null p2 picks the single-field layout and skips the second
        	// listener.
        	if (p1 == null) {
        		throw new IllegalArgumentException( GHMessages.KeyIdStorePanel_cannotHaveANullp1Argu); 
        	}
            m_p1 = p1; 
            m_p2 = p2;
            if (m_p2 != null) {
                X_layoutComponents();
            }
            else {
                X_layoutComponentsSingle();
            }
            X_setListeners();
        }

        private void X_layoutComponents()
        {
            // Two rows with a 5-pixel gap, password above confirmation, labels on the left and
            // fields stretching to fill the width.
            double[][] size = new double[][]{
                    {TableLayout.PREFERRED, 5, TableLayout.FILL},
                    {TableLayout.PREFERRED, 5, TableLayout.PREFERRED }};
            setLayout( new TableLayout( size));
            setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5));
            add( new JLabel( GHMessages.KeyIdStorePanel_passwordLabel), "0,0"); 
            add( new JLabel( GHMessages.KeyIdStorePanel_confirmPassword), "0,2"); 
            add( m_p1, "2,0"); 
            add( m_p2, "2,2"); 
        }

        private void X_layoutComponentsSingle()
        {
            double[][] size = new double[][]{
                    {TableLayout.PREFERRED, 5, TableLayout.FILL},
                    {TableLayout.PREFERRED }};
            setLayout( new TableLayout( size));
            setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5));
            add( new JLabel( GHMessages.KeyIdStorePanel_passwordLabel), "0,0"); 
            add( m_p1, "2,0"); 
        }

        private void X_setListeners()
        {
            m_p1.getDocument().addDocumentListener( m_listener);
            if( m_p2 != null)
            {
                m_p2.getDocument().addDocumentListener( m_listener);
            }
        }

		/**
		 * Returns null on every call.
		 */
		public String vetoComplete()
        {
            return null;
        }

		public void addCompleteableListener(CompletenessContributionListener l)
        {
            m_support.addCompleteAbleListener( l);
        }

		public void removeCompleteableListener(CompletenessContributionListener l)
        {
            m_support.removeComplateableListener(l);
        }

		/**
		 * Empty input in any present field keeps the form incomplete; matching and minimum length
		 * are checked by X_validateNewPassword after the dialog closes, not here.
		 */
		public boolean canComplete()
        {
            if( m_p1.getPassword() == null || m_p1.getPassword().length == 0)
            {
                return false;
            }

            if( m_p2 != null && (m_p2.getPassword() == null || m_p2.getPassword().length == 0))
            {
                return false;
            }

            return true;
        }

		public void dispose()
        {
            // Removes the same shared listener from each field that was given, then drops every
            // completeness listener.
            m_p1.getDocument().removeDocumentListener( m_listener);
            if( m_p2 != null)
            {
                m_p2.getDocument().removeDocumentListener( m_listener);
            }

            m_support.removeAllListeners();
        }

		public void focusContribution()
        {
            m_p1.requestFocusInWindow();
        }
    }
    
    /**
     * Path field that marks an unusable store: each setText and each panel event re-runs
     * validation, which draws a red line around the original border and shows an error tool tip
     * when the panel's store has no KeyStore, and restores the original border and tool tip
     * otherwise.
     */
    private class KeyStoreField extends JTextField implements IdentityStoreResourcePanelListener {
        private static final long serialVersionUID = 1L;
        private final String DEFAULT_TOOLTIP = GHMessages.KeyIdStorePanel_locationOfThisKeystore;  
        private final String ERROR_TOOLTIP = GHMessages.KeyIdStorePanel_keyStoreReferencedIsInvalid;  
        private final Border m_defaultBorder;

        
        public KeyStoreField() {

            setToolTipText(DEFAULT_TOOLTIP);
            // Captured once, so validation can either restore this border or wrap it inside the
            // red line.
            m_defaultBorder = getBorder();

        }

        // validate the keystore is valid and displays
        // a red border to indicate it isn't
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
        
        /**
         * Validation follows every text change, including the blanking done by Select and New,
         * which through getKeyIdStore also creates a fresh store after setKeyIdStore(null).
         */
        @Override
		public void setText(String text) {
            super.setText(text);
            validateIdentityStore();
            this.repaint();
        }
        
        @Override
		public void onIdentityStorePanelEvent(IdentityStoreResourcePanelEvent event) {
            validateIdentityStore();
            this.repaint();
        }

    }
    
    /**
     * Imports a chosen file into the current store by trying each reader in turn. A reader returns
     * false only when the file is not in its format, and returns true once it has handled the
     * file, even after a cancel or after an error it reported itself. If all four return false, an
     * unable-to-import error names the file; an exception escaping the chain shows its message.
     */
    private class ImportCertListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            
            // Check if KeyStore can be written to 
            // or is this a file based read only keystore
            try {
                // Writability is checked on the path given by the store's name before any dialog
                // opens; on failure the read-only message is shown and the import stops.
                FileUtilities.assertCanOpenOutputStream(new File(m_keyIdStore.getName()));
            } catch (IOException e1) {
                showKeyStoreIsReadOnlyDialog();
                return;
            }
            
            try {
                File f = X_showAllFileChooserDialog(IMPORT_CERTIFICATE, m_currentCertificateDirectory);
                if (f != null) {
                    // The file's directory is remembered for the next import or export.
                    m_currentCertificateDirectory = f.getParent();
                    String name = f.getAbsolutePath();
                    // Try PKCS12 keystore
                    if (!X_processAsKeyStore(name, "PKCS12", GHMessages.KeyIdStorePanel_personalInfoExchange)) { 
                        // Try JKS keystore
                        if (!X_processAsKeyStore(name, "JKS", GHMessages.KeyIdStorePanel_javaKeyStore)) { 
                            if (!X_processAsKey(name, "RSA")) { 
                                if (!X_processAsCertificates(name, "X.509")) {   
                                  
                                    GeneralGUIUtils.showErrorWithTitle(MessageFormat.format(
                                            GHMessages.KeyIdStorePanel_unableToImport,
                                            name),
                                            GHMessages.KeyIdStorePanel_importFailed,
                                            getPanel());
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                GeneralGUIUtils.showErrorWithTitle(ex.getMessage(),
                        GHMessages.KeyIdStorePanel_importFailed, getPanel());
            }

        }
    }

    /**
     * Loads an existing keystore: choose a jks file, refuse a missing file or one that
     * KeyIdStore.isKeyStore rejects, confirm discarding the current store when the path field is
     * not empty, clear the panel, check the password, then show the path and load the entries.
     */
    private class SelectListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Reset first, so the store built later by X_processKeyStoreFile gets create-new
            // false.
            m_createNew = false;
            File file = X_showJKSFileChooserDialog(SELECT_KEYSTORE_FILE, m_currentKeyStoreDirectory);
            if (file != null) {
                m_currentKeyStoreDirectory = file.getParent();
                if (!file.exists()) {
                    GeneralGUIUtils.showWarningWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_fileNotExist, file
                            .getAbsolutePath()),  GHMessages.KeyIdStorePanel_warning,  getPanel());
                    return;
                }
                
                boolean isKeyStore = false;
                String exceptionText = null;
                try {
                	// An IOException counts as not a keystore, and its message is used in the
                	// error text.
                	isKeyStore  = KeyIdStore.isKeyStore( file);
                }
                catch (IOException ioe) {
                	exceptionText = ioe.getMessage();
                }
                
                if ( !isKeyStore ) {
                	String message = getInvalidKeyStoreMessage(exceptionText, file.getAbsolutePath());
                	GeneralGUIUtils.showError( message, getPanel());
                	return;
                }

                
                // An empty path field means nothing is loaded, so no confirmation is asked.
                if (getKeyStoreField().getText().length() > 0) {
                    int option = GeneralGUIUtils.showConfirmYesNo(GHMessages.KeyIdStorePanel_existingDataWillBeLost,
                    		GHMessages.KeyIdStorePanel_confirm,  getPanel());
                    if (option != GeneralGUIUtils.YES_OPTION) {
                        return;
                    }
                }

                // Clearing happens before the password prompt, so cancelling that prompt leaves
                // the panel empty rather than restoring the previous store.
                setKeyIdStore(null);
                getKeyStoreField().setText("");  
                getPasswordField().setText("");
                getTableModel().clearTable();
                if (X_validateKeyStorePassword(file.getAbsolutePath())) {
                    // The relativizer's visitor receives the file URI and hands display text to
                    // this visitor, which sets the path field; X_processKeyStoreFile later
                    // resolves that text through m_tagResolver.
                    m_projectRelativizer.apply(new Visitor<String>() {
                        @Override
						public void visit(String text) {
                            getKeyStoreField().setText(text);
                        }
                    }).visit(file.toURI());
                    // The password already checked by the dialog becomes the main field's text,
                    // which X_processKeyStoreFile reads.
                    m_passwordField.setText( new String( m_jpwSelectKeystore.getPassword()));
                    X_processKeyStoreFile();
                }
            }

        }
    }

    /**
     * Creates a keystore: choose a file name that must not exist yet, confirm discarding any
     * loaded store, clear the panel, ask for a new password of at least 6 characters, create the
     * empty file, then open it through X_processKeyStoreFile with m_createNew true.
     */
    private class NewListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Set before the chooser opens, so the store built later gets create-new true.
            m_createNew = true;
            File file = X_showJKSFileChooserDialog(NEW_KEYSTORE_FILE, m_currentKeyStoreDirectory);
            if (file != null) {
                m_currentKeyStoreDirectory = file.getParent();
                // An existing file is refused with a warning and nothing else changes.
                if (file.exists()) {
                    GeneralGUIUtils.showWarningWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_fileAlreadyExists,
                    		file.getAbsolutePath()),  GHMessages.KeyIdStorePanel_warning,  getPanel());
                    return;
                }

                if (getKeyStoreField().getText().length() > 0) {
                    int option = GeneralGUIUtils.showConfirmYesNo(GHMessages.KeyIdStorePanel_existingDataWillBeLost,
                    		GHMessages.KeyIdStorePanel_confirm,  getPanel());
                    if (option != GeneralGUIUtils.YES_OPTION) {
                        return;
                    }
                }

                setKeyIdStore(null);
                getKeyStoreField().setText("");  
                getPasswordField().setText("");
                getTableModel().clearTable();
                if (X_validateNewPassword()) {

                    try {
                        // An IOException here shows an error and stops before the path field is
                        // set, leaving the panel cleared.
                        file.createNewFile();
                    }
                    catch (IOException ioe) {
                    	GeneralGUIUtils.showErrorWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_unableToCreateFile,
                    			ioe),   GHMessages.KeyIdStorePanel_error,  getPanel());
                    	return;

                    }
                    
                    m_projectRelativizer.apply(new Visitor<String>() {
                        @Override
						public void visit(String text) {
                            getKeyStoreField().setText(text);
                        }
                    }).visit(file.toURI());
                    // The confirmed password from the first field becomes the store password read
                    // by X_processKeyStoreFile.
                    String pass = new String(m_jpwConfirm1.getPassword());
                    m_passwordField.setText(pass);
                    X_processKeyStoreFile();
                }
            }
        }
    }

    /**
     * Saves the certificate of the selected key entry to a file. The button is enabled only while
     * a Key entry is selected, and the row is read from the current selection. A chosen name
     * without a .cer ending gets one appended, so "client" becomes "client.cer"; the result of the
     * entry's exportCertificate picks the success or failure message.
     */
    private class ExportCertListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {

            File selectedFile = null;
            int row = m_idObjectTable.getSelectedRow();
            KeyIdObject object = getTableModel().getIdentityObjectAt(row);

            File currentDirectory = null;
            if (m_currentCertificateDirectory != null) {
                currentDirectory = new File(m_currentCertificateDirectory);
            }
            else {
                currentDirectory = new File(getProjectRootPath());
            }
            
            GHFileChooser chooser = new GHFileChooser(currentDirectory);
            // The .cer filter is added as an extra choice; directories pass it so the user can
            // still browse.
            chooser.addChoosableFileFilter(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    String filename = file.getName();
                    return file.isDirectory() || filename.endsWith(".cer"); 
                }

                @Override
                public String getDescription() {
                    return GHMessages.KeyIdStorePanel_derEncodingBinaryX; 
                }

                
            });

            int val = chooser.showSaveDialog(getPanel());
            if (val == GHFileChooser.APPROVE_OPTION) {
                selectedFile = chooser.getSelectedFile();
                // The directory is remembered before the extension is added, and it is shared with
                // certificate import.
                m_currentCertificateDirectory = selectedFile.getParent();
                if (!selectedFile.getAbsolutePath().endsWith( ".cer")) { 
                    selectedFile = new File( selectedFile.getAbsolutePath() + ".cer"); 
                }
                boolean exportSuccess = object.exportCertificate(selectedFile );
                if (exportSuccess) {
                	GeneralGUIUtils.showInfoWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_exportSuccessfulToPath, 
                			                                   selectedFile.getAbsolutePath() ), GHMessages.KeyIdStorePanel_success,  getPanel());
                } else {
                	GeneralGUIUtils.showErrorWithTitle(GHMessages.KeyIdStorePanel_exportFailed,   GHMessages.KeyIdStorePanel_failed,  getPanel());
                }
            }

        }
    }

    /**
     * Deletes every selected row after a writability check and a confirmation, then notifies
     * listeners once for the whole batch.
     */
    private class DeleteListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            
            // Check if KeyStore can be written to 
            // or is this a file based read only keystore
            try {
                FileUtilities.assertCanOpenOutputStream(new File(m_keyIdStore.getName()));
            } catch (IOException e1) {
                showKeyStoreIsReadOnlyDialog();
                return;
            }

            int option = GeneralGUIUtils.showConfirmYesNo(GHMessages.KeyIdStorePanel_selectedKeyEntrysWillBePermanentlyDeleted,
            		GHMessages.KeyIdStorePanel_confirm2,  getPanel());
            if (option == GeneralGUIUtils.YES_OPTION) {
                // getSelectedRows lists the indexes in ascending order; after each removal the
                // later indexes are lowered by one because the rows below have moved up. Example:
                // selecting rows 1 and 3 removes row 1, turns 3 into 2, then removes row 2, which
                // is the old row 3.
                int[] rows = m_idObjectTable.getSelectedRows();
                for (int i = 0; i < rows.length; i++) {
                    if (rows[i] != -1) {
                        m_tableModel.removeIdentityObject(rows[i]);
                        m_tableModel.fireTableRowsDeleted(rows[i], rows[i]);
                    }
                    // Decrement the index of all selections due to the one being deleted
                    for (int j = i + 1; j < rows.length; j++) {
                        rows[j]--;
                    }
                }
                fireContentsChanged();
            }
        }
    }

    /**
     * Tries to read the file as a keystore of the given type and copy its entries into the current
     * store. The file is first loaded with an empty password; a failure whose message mentions a
     * password or integrity leads to a password prompt, and any other failure returns false so the
     * next format is tried. True means the file was handled: imported, cancelled, or a password
     * error already shown. Certificate entries become Trusted Certificate entries and key entries
     * become Key entries, each under an alias made unique first.
     */
    private boolean X_processAsKeyStore(String name, String type, String typeDesc) {
        try {
            KeyStore keyStore = KeyStore.getInstance(type);
            // handle password protected and unprotected files
            char[] keyStorePassword = null;
            File source = new File(name);
            try (FileInputStream fis = new FileInputStream(source)) {
                keyStore.load(fis, "".toCharArray()); //$NON-NLS-1$
            }
            catch (Exception ex) {
              if (!ex.getMessage().toLowerCase().contains("password") && !ex.getMessage().toLowerCase().contains("password") && !ex.getMessage().toLowerCase().contains("integrity")) { //$NON-NLS-1$ //$NON-NLS-2$
                  return false;
              }
              PasswordDialog d = new PasswordDialog(getPanel(), MessageFormat.format(GHMessages.KeyIdStorePanel_thisFileAppearsToBeAType, name, typeDesc));
              d.setVisible(true);
              // Cancelling claims the file without importing anything, so no other format is
              // tried.
              if (d.wasCancelled()) {
                  return true;
              } else {
                  keyStorePassword = d.getPassord().getPassword();
                  // The file is read into memory again, because the first stream was closed by its
                  // try block.
                  try (InputStream is = fullStream(name)) {
                      keyStore.load(is, keyStorePassword);
                  } catch (java.lang.Exception e) {
                      GeneralGUIUtils.showErrorWithTitle(GHMessages.KeyIdStorePanel_keystoreCouldNotBeOpenedUsingTheProvidedPassword,
                              GHMessages.KeyIdStorePanel_invalidPassword, getPanel());
                      return true;
                  }
              }
            
            }
         
        // Both counts go into the summary message; a certificate entry is counted even when its
        // certificate is null.
        Enumeration<String> aliases = keyStore.aliases();
        int importKeyCount = 0;
        int importCertCount = 0;
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Import a certificate from a certificate entry
            if (keyStore.isCertificateEntry(alias)) {
                Certificate cert = keyStore.getCertificate(alias);
                if (cert != null) {
                    // The unique alias is chosen against the target store, so an alias already
                    // used there gets a numeric suffix instead of being replaced.
                    alias = X_generateUniqueAlias( new StringBuffer(alias), 1);
                    this.getKeyIdStore().setCertificateEntry(alias, cert);
                    // Only entries of type "Key" enable export in the selection listener, so these
                    // entries cannot be exported from the panel.
                    KeyIdObject object = new KeyIdObject(alias, getKeyIdStore(), "Trusted Certificate"); 
                    getKeyIdStore().addIdentityObject(object);
                    getTableModel().addIdentityObject(object);
                }
                importCertCount++;
                continue;
            }
            // Import a certificate from a key entry
            if (keyStore.isKeyEntry(alias)) {
                // Key recovery tries an empty password, then the keystore password, then asks the
                // user.
                char[] pwd = new char[0];
                Key pkey = null;
                // check first with an empty password
                try {
                    pkey = keyStore.getKey(alias, pwd);
                } catch (Exception ex) {
                }
                // Only UnrecoverableKeyException leads to the prompt; any other exception from
                // this attempt reaches the outer catch, which returns false so the next format is
                // tried, keeping any entries already added.
                try {
                    // if the empty password did not work, try the
                    // password provided for the keystore
                    if (pkey == null) {
                        pwd = keyStorePassword;
                        pkey = keyStore.getKey(alias, pwd);
                    }
                } catch (UnrecoverableKeyException ex) {
                    // try a different password
                    PasswordDialog d = new PasswordDialog(getPanel(), MessageFormat.format(GHMessages.KeyIdStorePanel_providePasswordForTheKey, alias));
                    // Cancelling the key password prompt ends the whole alias loop; entries
                    // imported so far stay, and the summary is still shown.
                    d.setVisible(true);
                    if (d.wasCancelled()) {
                        break;
                    } else {
                        pwd = d.getPassord().getPassword();
                        try {
                            pkey = keyStore.getKey(alias, pwd);
                        } catch (Exception ex2) {
                            GeneralGUIUtils.showErrorWithTitle(
                                    MessageFormat.format(GHMessages.KeyIdStorePanel_theKeyWithAliasCoudNotBeExtracted, alias), GHMessages.KeyIdStorePanel_invalidPassword,
                                    getPanel());
                            // A wrong key password skips only this alias.
                            continue;
                        }
                    }
                }
                Certificate[] chain = keyStore.getCertificateChain(alias);
                alias = X_generateUniqueAlias( new StringBuffer(alias), 1);
                KeyIdStore physicalIdentityStore = this.getKeyIdStore();
                String targetPassword = physicalIdentityStore.getPassword();
                KeyStore targetKeyStore = physicalIdentityStore.getKeyStore();
                // The key is stored under the target store's own password rather than its source
                // password, and the KeyIdObject is given that same password so it checks as
                // correct.
                targetKeyStore.setKeyEntry(alias, pkey, targetPassword.toCharArray(), chain);
                KeyIdObject object = new KeyIdObject(alias, getKeyIdStore(), "Key"); 
                object.setPassword(targetPassword);
                getKeyIdStore().addIdentityObject(object);
                getTableModel().addIdentityObject(object);
                importKeyCount++;
            }
        }
        // Listeners are notified once per file, after all aliases are processed.
        fireContentsChanged();
        GeneralGUIUtils.showInfoWithTitle(
                MessageFormat.format(GHMessages.KeyIdStorePanel_importedCertificatesAndKeys, importCertCount, importKeyCount, name),
                GHMessages.KeyIdStorePanel_importCompleted, getPanel());
        } catch (Exception e) {
          

            // Any other failure, such as an unknown keystore type or a file of another format,
            // returns false.
            return false;
        }
        return true;
    }

    /**
     * Reads the whole file into memory and returns a ByteArrayInputStream over it; the size comes
     * from available() on the file stream, and closing the DataInputStream also closes the file
     * stream, so the returned stream holds no file handle.
     */
    private static InputStream fullStream(String name) throws IOException {
        FileInputStream fis = new FileInputStream(name);
        try (DataInputStream dis = new DataInputStream(fis)) {
            byte[] bytes = new byte[dis.available()];
            dis.readFully(bytes);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            return bais;
        }
    }

    /**
     * Reads every X.509 certificate in the file through Bouncy Castle and adds each as a Trusted
     * Certificate entry. The alias is the subject name in RFC 1779 form, or the file name up to
     * its first dot when that is empty, then made unique and lower-cased. Returns true only when
     * at least one certificate was imported; an empty result or any exception returns false, so
     * the caller reports the file as unimportable.
     */
    private boolean X_processAsCertificates(String name, String type) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance(type, "BC"); //$NON-NLS-1$
            InputStream is = fullStream(name);
            Collection<? extends Certificate> certs = cf.generateCertificates(is);
            is.close();
            Iterator<? extends Certificate> i = certs.iterator();
            int importCount = 0;
            String importedAliases = ""; //$NON-NLS-1$
            while (i.hasNext()) {
                X509Certificate cert = (X509Certificate) i.next();
                X500Principal x500princ = cert.getSubjectX500Principal();
                // Example: a subject of CN=Test, O=Example gives the alias "cn=test, o=example"
                // after lower-casing.
                String alias = x500princ.getName("RFC1779"); //$NON-NLS-1$
                if (alias == null || alias.length() == 0) {
                    alias = X_getDefaultAlias(name);
                }
                alias = X_generateUniqueAlias( new StringBuffer(alias), 1);
                this.getKeyIdStore().setCertificateEntry(alias, cert);
                KeyIdObject object = new KeyIdObject(alias, getKeyIdStore(), "Trusted Certificate"); 
                getKeyIdStore().addIdentityObject(object);
                getTableModel().addIdentityObject(object);
                importCount++;
                if (importedAliases.length() != 0) {
                    importedAliases = ", ";  
                }
                importedAliases += alias;
            }
            if (importCount > 0) {
                fireContentsChanged();
                GeneralGUIUtils.showInfoWithTitle(
                		MessageFormat.format(GHMessages.KeyIdStorePanel_importedCertificatesFrom,  importCount, name),
                		GHMessages.KeyIdStorePanel_importCompleted,  getPanel());
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Cuts the file name at its first dot: "server.key.pem" gives "server", and a name with no dot
     * is returned whole.
     */
    private String X_getDefaultAlias(String name) {
        File source = new File(name);
        int extStart = source.getName().indexOf('.');
        return (extStart == -1) ? source.getName() : source.getName().substring(0, extStart);
    }

    /**
     * Treats the file as a private key of the given algorithm, then asks for a certificate file to
     * pair with it. Returns false only when no key could be loaded, so the caller goes on to
     * certificates; after that it returns true in every case, including a cancelled certificate
     * chooser and reported errors. The key is stored under the store password with the
     * certificates as its chain, under a unique lower-cased alias taken from the key file name.
     */
    private boolean X_processAsKey(String name, final String type) {
        // The password is asked for only when loadKey meets an encrypted PEM key pair; the dialog
        // text names the file and the algorithm.
        Supplier<char[]> passwordFetcher = new Supplier<char[]>() {
			
			@Override
			public char[] get() {
		        PasswordDialog d = new PasswordDialog(getPanel(), MessageFormat.format(GHMessages.KeyIdStorePanel_thisFileAppearsToBeAType, name, type));
		        d.setVisible(true);
		        if (d.wasCancelled()) {
		            return null;
		        } else {
		            return d.getPassord().getPassword();
		        }
			}
		};
		PrivateKey pkey = loadKey( name, type, passwordFetcher);

        if (pkey == null) {
            return false;
        }
        // The certificate chooser starts in the shared certificate directory but does not update
        // it.
        File f = X_showAllFileChooserDialog(GHMessages.KeyIdStorePanel_locateCorrespondingCertificate, m_currentCertificateDirectory);
        if (f == null) {
            return true;
        }
        // Null means the file could not be parsed; an empty array is handled below as having no
        // corresponding certificate.
        Certificate[] certs = loadCertificates(f);
        if (certs == null) {
            GeneralGUIUtils
                    .showErrorWithTitle(
                    		MessageFormat.format(GHMessages.KeyIdStorePanel_unableToImportKeyAsPathNotContainValidCertificates, f.getAbsolutePath()),
                    		GHMessages.KeyIdStorePanel_importFailed,
                            getPanel());
            return true;
        }
        try {
            // Example: the key file "server.key" gives the alias "server", or "server1" when that
            // alias is taken.
            String alias = X_getDefaultAlias(name).toLowerCase();
            alias = X_generateUniqueAlias(new StringBuffer(alias), 1);
            if (certs.length > 0) {
                KeyIdStore physicalIdentityStore = this.getKeyIdStore();
                String targetPassword = physicalIdentityStore.getPassword();
                this.getKeyIdStore().getKeyStore().setKeyEntry(alias, pkey, targetPassword.toCharArray(), certs);
                KeyIdObject object = new KeyIdObject(alias, getKeyIdStore(), "Key"); 
                object.setPassword(targetPassword);
                getKeyIdStore().addIdentityObject(object);
                getTableModel().addIdentityObject(object);
                fireContentsChanged();
                GeneralGUIUtils.showInfoWithTitle(
                                MessageFormat.format(GHMessages.KeyIdStorePanel_importedKeyAndCorrespondingCertificateWithAliasFromName, alias, name),
                                GHMessages.KeyIdStorePanel_importCompleted,  getPanel());
                return true;
            } else {
                GeneralGUIUtils.showErrorWithTitle(MessageFormat.format(GHMessages.KeyIdStorePanel_unableToImportAliasFromNameAsNoCorrespondingCertificate, alias, name),
                        GHMessages.KeyIdStorePanel_importFailed, getPanel());
                return true;
            }
        } catch (Exception e) {
            // The key was found, so its failure is shown here instead of trying the file as
            // certificates.
            GeneralGUIUtils.showErrorWithTitle(e.getMessage(), GHMessages.KeyIdStorePanel_importFailed, getPanel());
        }
        return true;
    }
    
    /**
     * Shows the read-only message followed by a line that names the store, in a non-editable text
     * area with the panel's background.
     */
    private void showKeyStoreIsReadOnlyDialog() {
        JTextArea area = new JTextArea( GHMessages.KeyIdStorePanel_targetIsReadOnly + '\n' + MessageFormat.format(GHMessages.KeyIdStorePanel_makeThisWritable, m_keyIdStore.getName())); 
        area.setEditable(false);
        area.setBackground(this.getBackground());
        GeneralGUIUtils.showOkDialog(this.getParent(), area);
    }
    
    /**
     * Returns a private key from the file, or null. The first PEM object decides: an encrypted key
     * pair is decrypted with the supplier's password, a PEM key pair is converted, and a KeyPair
     * is used as it is, while any other PEM object gives null. A file with no PEM object is read
     * whole as a PKCS#8 encoded key for the KeyFactory of the given algorithm. Every exception,
     * including a wrong password or a bad encoding, gives null.
     */
    static PrivateKey loadKey( String name, String type, Supplier<char[]> passwordSupplier)
    {
        try( PEMParser parser = new PEMParser( new FileReader( new File( name))))
        {
            Object o = parser.readObject();
            if( o != null)
            {
                if( o instanceof PEMEncryptedKeyPair)
                {
                    o = ((PEMEncryptedKeyPair) o).decryptKeyPair( new JcePEMDecryptorProviderBuilder().build(passwordSupplier.get()));
                }
                
                if( o instanceof PEMKeyPair)
                {
                    return new JcaPEMKeyConverter().getKeyPair( (PEMKeyPair) o).getPrivate();
                }
                else if( o instanceof KeyPair)
                {
                    return ((KeyPair) o).getPrivate();
                }
                else
                {
                    return null;
                }
            }
            else
            {
                // not PEM encoded, try a binary PKCS8 key
                try(InputStream in = fullStream( name))
                {
                    byte[] bytes = new byte[in.available()];
                    in.read(bytes, 0, in.available());
                    KeyFactory factory = KeyFactory.getInstance(type);
                    return factory.generatePrivate(new PKCS8EncodedKeySpec(bytes));
                }
            }
        }
        catch( Exception e)
        {
            return null;
        }
    }
    
    /**
     * Parses all X.509 certificates in the file. When the count is not one, the array is returned
     * as it is, possibly empty; for exactly one, the file is parsed again with generateCertificate
     * and that single result is returned. Any exception gives null.
     */
    static Certificate[] loadCertificates( File f)
    {
        try(InputStream is = fullStream(f.getAbsolutePath()))
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> c = cf.generateCertificates(is);
            if (c.size() != 1) {
                return c.toArray(new Certificate[0]);
            } else {
                try( InputStream is2 = fullStream( f.getAbsolutePath()))
                {
                    return new Certificate[]{cf.generateCertificate(is2)};
                }
            }
        }
        catch( Exception e)
        {
            return null;
        }
    }

    /**
     * CompletenessDialog with a single password field and a banner showing the given text; callers
     * check wasCancelled and then read the entry through getPassord after the dialog closes.
     */
    @SuppressWarnings("serial")
	private static class PasswordDialog extends CompletenessDialog
    {
        private static final long serialVersionUID = 1L;
        /**
         * Kept on the dialog, so the typed password can still be read after the dialog closes.
         */
        JPasswordField m_jpw = new JPasswordField();

        public JPasswordField getPassord()
        {
            return m_jpw;
        }

        public PasswordDialog( Component parent, String bannerText)
        {
            super(GeneralGUIUtils.getWindowForParent( parent), 
                    GHMessages.KeyIdStorePanel_enterPassword);

            PasswordContribution contribution = new PasswordContribution( m_jpw, null);
            registerCompleteableComponent( contribution, true);
            setContentComponent( contribution);

            BannerPanel.BannerBuilder b = new BannerPanel.BannerBuilder();
            b.title( GHMessages.KeyIdStorePanel_passwordTitle);  
            b.text(bannerText);
            b.iconPath( "com/talnoro/ghTester/images/unlocked2.gif"); 
            setBannerBuilder( b); 
        }
    }
}
