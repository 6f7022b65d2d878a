/*
 * Shows a modal Swing dialog that lists the certificates of the platform's key store, signs one or
 * more PDF payloads with the one the user picks, and writes the outcome into the shared response
 * object. The constructor reads the request, builds the widgets and then branches on the os.name
 * property: on Windows it loads the store at once, while on Mac and other systems mac() or linux()
 * first asks for a token password and calls itself again after a wrong or empty entry. The sign
 * handler maps the selected table row to an alias by index, fetches that key store entry, reads
 * certificate details, registers the providers, signs each "##"-separated piece and, when there is
 * exactly one result, decodes it and writes it to a file. The final status starts at "start" and
 * is changed here only to "canceled" or "failed". Hiding the dialog releases the blocking modal
 * setVisible(true) call, so the caller can then read the response.
 */
package ralremex.sign;

import emascertviewer.CertViewer;

import ralremex.WebsignerRequest;
import ralremex.WebsignerResponse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.security.AuthProvider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import sun.security.pkcs11.wrapper.PKCS11;

public class Websigner extends javax.swing.JDialog {

    /**
     * Payload to sign, split on "##" into one piece per PDF. It is copied from request.getTbs(),
     * set to null in the browse mode, and replaced by the hex of a browsed file.
     */
    private String toBeSignedData;
    /**
     * Signing result: the single signed piece when exactly one input was signed, otherwise the
     * whole "##"-joined text.
     */
    private String pkcs7Base64Encoded;
    private WebsignerRequest websignerRequest;
    private WebsignerResponse websignerResponse; 
    private P12Store p12Store;
    private WindowsStore windowsStore;
    private MACStore macStore;
    /**
     * Kept in a field so that the anonymous window listener in viewCertificateActionPerformed can
     * reach the viewer it belongs to.
     */
    CertViewer certViewer = null;
    String pdfOutputFile;
    String signedPdfFileName;
    String tinNumber = null;
    String panNumberDSC = null;
    String applicationNumber = null;
    String osName = null;
    private LinuxStore linuxStore;
    /**
     * Reset to null by mac() and linux(); the sign handler declares its own local of the same
     * name, so that method does not read this field.
     */
    KeystoreEntry keystoreEntry = null;
    PKCS11 pkcs11session = null;
    long sessionvalue;
    /**
     * Set to true when the password prompt ends by cancel, a refused retry or an empty password.
     * After linux() returns, the constructor shows the dialog only while this is false.
     */
    boolean statuscheck = false;
    String pageNo;
    /**
     * Copied from request.isCosign() and passed to every PDFSignatureGenerator.
     */
    boolean coSign;
    /**
     * Copy of pkcs7Base64Encoded that is stored as the response signature and checked for
     * emptiness.
     */
    String ssPdf;

    /**
     * Builds and, on most paths, shows the dialog. Because it is modal, setVisible(true) blocks,
     * so the constructor (or the mac() call inside it) returns only after the dialog is hidden by
     * signing or cancelling, or at once when a store fails to load.
     */
    public Websigner(WebsignerRequest request, WebsignerResponse response) {
        
        this.websignerRequest = request;
        this.websignerResponse = response; 
        toBeSignedData = request.getTbs(); 
        pdfOutputFile = request.getPdfOutputFile();
        signedPdfFileName = request.getToBeDisplayed();
        pageNo=request.getPageNo();
        // Modality has to be set before any setVisible(true) below, or the caller would not wait
        // for the user.
        setModal(true);
        osName = System.getProperty("os.name");
        // The Windows look and feel is installed before initComponents so the new components pick
        // it up; a failure is logged and the default look stays.
        if (osName.startsWith("Windows")) {
            try {
                javax.swing.UIManager.setLookAndFeel(new com.sun.java.swing.plaf.windows.WindowsLookAndFeel());
            } catch (javax.swing.UnsupportedLookAndFeelException ex) {
                Logger.getLogger(Websigner.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // Has to run before any widget field is used below; until then they are all null.
        initComponents();
        
        // A missing resource leaves url null, so the dialog simply keeps its default icon.
        java.net.URL url = Util.class.getClassLoader().getResource("images/e_icon.png");
        if (url !=  null) {
            this.setIconImage(Toolkit.getDefaultToolkit().getImage(url));
        }
        jButtonBrowse.setVisible(false);
        jTextFieldPath.setVisible(false);
        // Set before any platform branch so that the cancel and failure paths can overwrite it;
        // success never changes it.
        websignerResponse.setFinalStatus("start");
        this.coSign = request.isCosign();
                
        String stat ="success";
       
        if (stat.equalsIgnoreCase("success")) {

            // Closing through the title bar does nothing by default; the listener routes it to
            // close(), which asks for confirmation first.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

            this.addWindowListener(new java.awt.event.WindowAdapter() {

                @Override
                public void windowClosing(java.awt.event.WindowEvent windowEvent) {
                    close();
                }
            });
             
            request.getToBeDisplayed();
            jTextAreaTBS.setText("To sign the PDF file");
            jTextAreaTBS.setEditable(false);

            // Replaces the GroupLayout set in initComponents with a 1x1 grid so the single logo
            // label fills the panel; a missing image leaves the panel empty.
            GridLayout imagesLayout = new GridLayout(1, 1);
            jPanelLogo.setLayout(imagesLayout);
            jPanelLogo.setBackground(Color.WHITE);

            Icon leftLogo = Util.getImageIcon("images/emsigner_logo.png", "logo");
            if (leftLogo != null) {
                JLabel logoLabel = new JLabel();
                logoLabel.setIcon(leftLogo);
                jPanelLogo.add(logoLabel);
            }

            // When pdfOutputFile equals "5" (any case), the preset payload is dropped and the
            // browse controls are shown. With toBeSignedData null, the sign handler refuses until
            // a PDF has been browsed.
            if (pdfOutputFile.equalsIgnoreCase("5")) {
                jTextAreaTBS.setText("");
                jLabelTBS.setText("Please browse PDF file:");
                jButtonBrowse.setVisible(true);
                toBeSignedData = null;
                jTextFieldPath.setVisible(true);
            }

            if (osName.startsWith("Windows")) {
                windowsStore = new WindowsStore();
                String initStatus = windowsStore.init(null,null);
                // Returns before setVisible, so the dialog never appears and the constructor
                // returns with the status still "start".
                if (initStatus == null) {
                    jTableWindows.setModel(Util.getMessageDefaultTableModel("Failed to fetch digital certificates from the store.", ""));
                    return;
                }
                
                String type = websignerRequest.getCertificateType();
                System.out.println("Certificate type - "+type);
                
                // Rows are filtered by the expiry flag, issuer regex, certificate type and class.
                // The sign and view handlers index windowsStore.getAliasesList() by the selected
                // row, so the table rows must follow the order of that list.
                TableEntriesBean tableEntries = windowsStore.getTableEntries(websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(),
                                                                                            websignerRequest.getCertificateType(), websignerRequest.getCertificateClass());
                if (tableEntries != null) {
                    jTableWindows.setModel(tableEntries.getTableModel());
                } else {
                     jTableWindows.setModel(Util.getMessageDefaultTableModel("Error", "Failed to fetch digital certificates from the store."));
                }
                // Centers the dialog using the size that pack() set; for example, a 1920x1080
                // screen and a 600x400 dialog give the location (660, 340).
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                setLocation((screenSize.width / 2) - (getWidth() / 2), (screenSize.height / 2) - (getHeight() / 2));
                setVisible(true);
            } else if (osName.startsWith("Mac")) {
                System.out.println("Entering to mac");
                // mac() shows the dialog itself, so no setVisible call follows here.
                mac();
            } else {
                System.out.println("entering to linux");
                linux();
                // linux() does not show the dialog. statuscheck holds the value set by the
                // innermost nested linux() call: an empty password first sets it to true, but a
                // following successful retry sets it back to false.
                if (!statuscheck) {
                    setVisible(true);
                }
            }
        } else {
            System.out.println("License error - " + stat);
        }
    }
    
    /**
     * Asks for a token password and, on OK with a non-empty password, loads the Mac store, fills
     * the table and shows the dialog, blocking until it is hidden. An init result of "" or "fail"
     * shows an error and returns without showing anything. A result containing "load failed", or
     * an empty password, runs mac() again as a nested call with a fresh store and prompt. Cancel
     * only sets statuscheck.
     */
    public void mac()
    {
        char[] pass;
        keystoreEntry=null;
        macStore = new MACStore();
        // The prompt is parented to this dialog, which is not visible yet at this point.
        PasswordDialog pwd = new PasswordDialog(this,"Enter password if token is inserted");              
        pwd.setVisible(true);
        pass = pwd.getPassword();
        
        if(pwd.getSelectedOption().equalsIgnoreCase("OK") && pass!=null && pass.length!=0)
        {
            statuscheck=false;
            String initStatus = macStore.init(pass);
            // Both "" and "fail" count as a token that could not be loaded. The method returns
            // without showing the dialog, and the status stays "start".
            if (initStatus.equals("") || initStatus.equals("fail")) {
                System.out.println("Windows Store init failed");
                JOptionPane.showMessageDialog(this, "Unable to load the token.", "Token Error", JOptionPane.ERROR_MESSAGE);

                return;
            }
            // A status containing "load failed" is taken as a wrong password; the nested mac()
            // call creates a new MACStore and a new prompt, and this call then returns.
            if (initStatus.contains("load failed")) {
                JOptionPane.showMessageDialog(this, "Wrong password. Please enter correct password.", "Password Error", JOptionPane.ERROR_MESSAGE);
                System.out.println("again calling mac");
                mac();
                return;
            }
            System.out.println("reaching tableEntries");
            // Unlike the Windows path, no certificate type or class is passed; the third filter is
            // null.
            TableEntriesBean tableEntries = macStore.getTableEntries(websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), null);
            if (tableEntries != null) {
                jTableWindows.setModel(tableEntries.getTableModel());
            } else {
                jTableWindows.setModel(Util.getMessageDefaultTableModel("Error", "Could't get the certificate from windows store"));
            }
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation((screenSize.width / 2) - (getWidth() / 2), (screenSize.height / 2) - (getHeight() / 2));
            // Blocks here until the sign or cancel handler hides the dialog.
            setVisible(true);
            
            
        }
        else if(pwd.getSelectedOption().equalsIgnoreCase("CANCEL"))
        {
            pwd.setVisible(false);
            statuscheck=true;
        }
        else if(pwd.getSelectedOption().equalsIgnoreCase("OK") && pass.length == 0)
        {
            pwd.setVisible(false); 
            statuscheck=true;
            JOptionPane.showMessageDialog(this, "Password cannot be empty, Kindly enter token password."); 
            System.out.println("again calling mac");
            mac();
        }
    }
    
    /**
     * Linux counterpart of mac(). It differs in three ways: it resets the status to "start" on
     * every call, it asks Yes/No before retrying a wrong password, and it leaves setVisible to the
     * constructor. The cancel and empty-password paths set "canceled"; on an empty password the
     * nested retry then resets it to "start".
     */
    public void linux()
    {
        String initStatus;
        char[] pass;
        
        // Each nested retry passes through here again, so a status of "canceled" set by an earlier
        // empty-password attempt goes back to "start".
        websignerResponse.setFinalStatus("start");
        keystoreEntry = null;
        linuxStore = new LinuxStore();        
        PasswordDialog pwd = new PasswordDialog(this, "Enter password if token is inserted");
        pwd.setVisible(true);
        pass = pwd.getPassword();

        if (pwd.getSelectedOption().equalsIgnoreCase("OK") && pass != null && pass.length != 0) {
            statuscheck = false;

            initStatus = linuxStore.init(pass);
            if (initStatus.contains("load failed")) {
                // Yes retries through a nested call and No sets statuscheck to true. Closing this
                // confirmation without answering returns with statuscheck still false, so the
                // constructor then shows the dialog with an empty table.
                int result = JOptionPane.showConfirmDialog(this, "Wrong password. Please enter correct password.", "Password Error", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                
                if (result == JOptionPane.YES_OPTION) {
                    System.out.println("again calling linux");
                    linux();
                } else if (result == JOptionPane.NO_OPTION) {
                    pwd.setVisible(false);
                    pwd.dispose();
                    statuscheck = true;
                }
                return;
            }
            if (initStatus == null) {
                System.out.println("Windows Store init failed");
                jTableWindows.setModel(Util.getMessageDefaultTableModel("Windows Store init failed", ""));
                return;
            }
            System.out.println("reaching tableEntries");
            // As on Mac, no type or class filter is applied; the row order must again match
            // linuxStore.getAliasesList().
            TableEntriesBean tableEntries = linuxStore.getTableEntries(websignerRequest.isEnableExpiryCheck(), websignerRequest.getRegexFilterIssuerName(), null);
            if (tableEntries != null) {
                jTableWindows.setModel(tableEntries.getTableModel());
            } else {
                jTableWindows.setModel(Util.getMessageDefaultTableModel("Error", "Could't get the certificate from windows store"));
            }
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Only positions the dialog; the constructor calls setVisible(true) afterwards when
            // statuscheck is false.
            setLocation((screenSize.width / 2) - (getWidth() / 2), (screenSize.height / 2) - (getHeight() / 2));
        } else if (pwd.getSelectedOption().equalsIgnoreCase("CANCEL")) {
            // Marks the response as cancelled and sets statuscheck, so the constructor never shows
            // the dialog.
            websignerResponse.setFinalStatus("canceled");
            pwd.setVisible(false);
            statuscheck = true;
            JOptionPane.showMessageDialog(this, "Password prompt canceled.");
        } else if (pwd.getSelectedOption().equalsIgnoreCase("OK") && pass.length == 0) {
            websignerResponse.setFinalStatus("canceled");
            pwd.setVisible(false);
            statuscheck = true;
            JOptionPane.showMessageDialog(this, "Password cannot be empty.");
            System.out.println("again calling linux");
            linux();
        }
    }

    
    /**
     * Replaces the request that the sign handler reads for the sign type, page number and filters.
     * The payload, output name, page and cosign values that the constructor already copied keep
     * their old values.
     */
    public void setWebsignerRequest(WebsignerRequest webSignerRequest) {
        this.websignerRequest = webSignerRequest;
    }

        
    /**
     * Replaces the response that the handlers fill in; the constructor has already written "start"
     * to the original one.
     */
    public void setWebsignerResponse(WebsignerResponse websignerResponse) {
        this.websignerResponse = websignerResponse;
    }
    
    
    /**
     * This method is called from within the constructor to initialize the
     * form.
     */
    private void initComponents() {

        // All widgets are created first, and the layout below then places them in a fixed
        // arrangement.
        jScrollPaneTBS = new JScrollPane();
        jTextAreaTBS = new JTextArea();
        jTabbedPane = new JTabbedPane();
        jLayeredPaneWindows = new JLayeredPane();
        jScrollPaneWindows = new JScrollPane();
        jTableWindows = new JTable();
        jLabelTBS = new JLabel();
        viewCertificate = new JButton();
        jButtonSign = new JButton();
        jButtonCancel = new JButton();
        jPanelLogo = new JPanel();
        jButtonBrowse = new JButton();
        jTextFieldPath = new JTextField();
        jLabelPoweredBy = new JLabel();

        setResizable(false);

        jTextAreaTBS.setColumns(20);
        jTextAreaTBS.setRows(2);
        jScrollPaneTBS.setViewportView(jTextAreaTBS);

        jTabbedPane.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        // The listener forwards to jTabbedPaneStateChanged, whose body is empty.
        jTabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent evt) {
                jTabbedPaneStateChanged(evt);
            }
        });

        jTableWindows.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jTableWindows.setFocusable(false);
        jTableWindows.setRowHeight(20);
        // Single selection makes getSelectedRow the only row the handlers need to read; it returns
        // -1 when nothing is selected.
        jTableWindows.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTableWindows.getTableHeader().setReorderingAllowed(false);
        jTableWindows.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableWindowsMouseClicked(evt);
            }
            @Override
            public void mousePressed(MouseEvent evt) {
                jTableWindowsMousePressed(evt);
            }
            @Override
            public void mouseReleased(MouseEvent evt) {
                jTableWindowsMouseReleased(evt);
            }
        });
        jScrollPaneWindows.setViewportView(jTableWindows);

        jTableWindows.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        jLayeredPaneWindows.add(jScrollPaneWindows);
        // A JLayeredPane has no layout manager by default, so the scroll pane needs explicit
        // bounds to appear, here 540 by 90 pixels.
        jScrollPaneWindows.setBounds(0, 0, 540, 90);

        // With only this tab, it is the selected one, so the jLayeredPaneWindows.isVisible()
        // checks in the handlers pass once the dialog is shown.
        jTabbedPane.addTab("Certificate Store", jLayeredPaneWindows);

        jLabelTBS.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jLabelTBS.setText(" Content to Sign:");

        viewCertificate.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        viewCertificate.setText("View Certificate");
        viewCertificate.setToolTipText("View Certificate Details");
        viewCertificate.setCursor(new Cursor(Cursor.HAND_CURSOR));
        viewCertificate.setFocusable(false);
        viewCertificate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                viewCertificateActionPerformed(evt);
            }
        });

        jButtonSign.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jButtonSign.setText("Sign");
        jButtonSign.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jButtonSign.setFocusable(false);
        jButtonSign.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonSignActionPerformed(evt);
            }
        });

        jButtonCancel.setFont(new Font("Calibri", Font.PLAIN, 12)); // NOI18N
        jButtonCancel.setText("Cancel");
        jButtonCancel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jButtonCancel.setFocusable(false);
        jButtonCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        jPanelLogo.setBackground(Color.WHITE);

        // This layout is later replaced by the GridLayout the constructor installs on the same
        // panel.
        GroupLayout jPanelLogoLayout = new GroupLayout(jPanelLogo);
        jPanelLogo.setLayout(jPanelLogoLayout);
        jPanelLogoLayout.setHorizontalGroup(jPanelLogoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 567, Short.MAX_VALUE)
        );
        jPanelLogoLayout.setVerticalGroup(jPanelLogoLayout.createParallelGroup(GroupLayout.LEADING)
            .add(0, 58, Short.MAX_VALUE)
        );

        jButtonBrowse.setText("Browse PDF");
        jButtonBrowse.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jButtonBrowse.setFocusable(false);
        jButtonBrowse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonBrowseActionPerformed(evt);
            }
        });

        jTextFieldPath.setEditable(false);
        jTextFieldPath.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jTextFieldPathActionPerformed(evt);
            }
        });

        jLabelPoweredBy.setText("Powered By Contoso Corp");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the logo spans the full width; the label, path field and browse button
        // share one row; the Sign and Cancel buttons are pushed right of View Certificate by a
        // stretchable gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanelLogo, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.TRAILING)
                    .add(GroupLayout.LEADING, jScrollPaneTBS)
                    .add(GroupLayout.LEADING, jTabbedPane)
                    .add(GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(jLabelTBS, GroupLayout.PREFERRED_SIZE, 139, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jTextFieldPath)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonBrowse, GroupLayout.PREFERRED_SIZE, 93, GroupLayout.PREFERRED_SIZE))
                    .add(GroupLayout.LEADING, layout.createSequentialGroup()
                        .add(0, 0, Short.MAX_VALUE)
                        .add(jLabelPoweredBy)
                        .add(45, 45, 45))
                    .add(layout.createSequentialGroup()
                        .add(viewCertificate)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonSign, GroupLayout.PREFERRED_SIZE, 89, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.UNRELATED)
                        .add(jButtonCancel, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE)
                        .add(24, 24, 24)))
                .addContainerGap())
        );
        // Vertically the order is logo, browse row, a 48-pixel text area, a 121-pixel tab area,
        // the button row and the footer label.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(jPanelLogo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelTBS)
                    .add(jButtonBrowse)
                    .add(jTextFieldPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(jScrollPaneTBS, GroupLayout.PREFERRED_SIZE, 48, GroupLayout.PREFERRED_SIZE)
                .add(18, 18, 18)
                .add(jTabbedPane, GroupLayout.PREFERRED_SIZE, 121, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonSign, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonCancel)
                    .add(viewCertificate))
                .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(jLabelPoweredBy, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE))
        );

        // Gives the browse button and the prompt label the same height so that the row stays
        // aligned when the button is shown.
        layout.linkSize(new Component[] {jButtonBrowse, jLabelTBS}, GroupLayout.VERTICAL);

        // pack() sets the dialog size that the constructor's centering code reads through getWidth
        // and getHeight.
        pack();
    }

    /**
     * Resolves the selected row to a key store entry for the current platform and checks the entry
     * and the payload. It then extracts certificate details, signs each "##" piece and fills the
     * response. On success, or on a result starting with "Error", it hides the dialog. An empty
     * result or any exception shows an error, sets "failed" and leaves the dialog open so the user
     * can try again.
     */
    private void jButtonSignActionPerformed(ActionEvent evt) {

        int selectedRow;
        String selectedAlias, alias = null;
        // This local shadows the field of the same name; it stays null when the pane is not
        // visible, and the null check below then reports it.
        KeystoreEntry keystoreEntry = null;

        if (jLayeredPaneWindows.isVisible()) {
            if (osName.startsWith("Windows")) {
                System.out.println("Windows Tab Selected");
                selectedRow = jTableWindows.getSelectedRow();
                // Rejects -1 (no selection) and rows beyond the alias list. For example, when the
                // store returned no aliases but the table shows one message row, row 0 is not
                // below size 0 and is refused.
                if (selectedRow >= windowsStore.getAliasesList().size() || selectedRow < 0) {
                    System.out.println("Please select a valid certificate");
                    JOptionPane.showMessageDialog(this, "Please select the certificate");
                    return;
                }
                selectedAlias = windowsStore.getAliasesList().get(selectedRow);
                System.out.println("Alias:: " + selectedAlias);

                alias = selectedAlias;

                // The Windows store takes (alias, owner); the Mac and Linux stores below take an
                // extra leading argument, passed as null.
                keystoreEntry = windowsStore.getKeyStoreEntry(alias, this);
            } else if (osName.startsWith("Mac")) {
                System.out.println("Linux Tab Selected");
                selectedRow = jTableWindows.getSelectedRow();
                if (selectedRow >= macStore.getAliasesList().size() || selectedRow < 0) {
                    System.out.println("Please select a valid certificate");
                    JOptionPane.showMessageDialog(this, "Please select the certificate");
                    return;
                }
                selectedAlias = macStore.getAliasesList().get(selectedRow);
                System.out.println("Alias:: " + selectedAlias);

                alias = selectedAlias;

                keystoreEntry = macStore.getKeyStoreEntry(null,alias, this);
                
            } else {
                System.out.println("Linux Tab Selected");
                selectedRow = jTableWindows.getSelectedRow();
                if (selectedRow >= linuxStore.getAliasesList().size() || selectedRow < 0) {
                    System.out.println("Please select a valid certificate");
                    JOptionPane.showMessageDialog(this, "Please select the certificate");
                    return;
                }
                selectedAlias = linuxStore.getAliasesList().get(selectedRow);
                System.out.println("Alias:: " + selectedAlias);

                alias = selectedAlias;

                keystoreEntry = linuxStore.getKeyStoreEntry(null,alias, this);
                
            }
        }

        if (keystoreEntry == null) {
            JOptionPane.showMessageDialog(this, "Failed to fetch digital certificates from the store.");
            return;
        }

        // An entry that exists but is not ready gets the same message as a missing one.
        if (!keystoreEntry.isReady()) {
            JOptionPane.showMessageDialog(this, "Failed to fetch digital certificates from the store.");
            return;
        }

        // The payload is null in browse mode until a file is chosen; the marker text
        // "errorreadingfile" is refused as well.
        if (toBeSignedData == null || toBeSignedData.equalsIgnoreCase("errorreadingfile")) {
            JOptionPane.showMessageDialog(this, "Please select valid PDF file.");
            return;
        }

        String commonName = null, serialNumber = null, subjectDN = null, expiryDate = null, issuedDate = null, issuerCommonName = null, country = null, email = null, certificateClass = null;
        // Dates are formatted as a two-digit day, an abbreviated month name and a four-digit year,
        // all separated by hyphens.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy"); 
        
        if (keystoreEntry != null && keystoreEntry.getCertificate() != null) {  

                try {
                    X509Certificate cert = keystoreEntry.getCertificate();
                    cert.getSubjectX500Principal();
                    X509Name subjectName = new X509Name(cert.getSubjectDN().getName());
                    // The first CN value of the subject is used, or the placeholder text when the
                    // subject has no CN.
                    commonName = (subjectName.getValues(X509Name.CN).size() > 0) ? subjectName.getValues(X509Name.CN).get(0).toString() : "Could not be retrieved";

                     serialNumber = cert.getSerialNumber().toString();
               
                    issuedDate        = sdf.format(cert.getNotBefore());
                    expiryDate =sdf.format(cert.getNotAfter()); 

                    System.out.println(issuedDate+"subjectName"+expiryDate);
                    X509Name issuerX509Name = new X509Name(cert.getIssuerDN().getName());
                    // Defaults to "" rather than null, so the issuer-name class checks below can
                    // call contains without a null check.
                    issuerCommonName = (issuerX509Name.getValues(X509Name.CN).size() > 0) ? issuerX509Name.getValues(X509Name.CN).get(0).toString(): "";
                    country = (subjectName.getValues(X509Name.C).size() > 0) ? subjectName.getValues(X509Name.C).get(0).toString(): null;
                    email = (subjectName.getValues(X509Name.E).size() > 0) ? subjectName.getValues(X509Name.E).get(0).toString(): null;

                    // getExtensionValue returns the extension wrapped in a DER OCTET STRING, which
                    // is why the bytes are parsed twice below: first the octet string, then the
                    // policy sequence inside it.
                    byte[] extvalue = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
                    subjectDN = cert.getSubjectDN().toString();
                    if (extvalue != null) {
                        // the certificate class is the last digit of the first policy identifier
                        try {

                            DEROctetString oct = (DEROctetString) (new ASN1InputStream(new ByteArrayInputStream(extvalue)).readObject());
                            ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(new ByteArrayInputStream(oct.getOctets())).readObject();
                            int pos = 0;

                            if (seq.size() < (pos + 1)) {
                                System.out.println("NULL AGAIN");
                            }

                            // Only the first PolicyInformation in the sequence is looked at.
                            PolicyInformation pol = new PolicyInformation((ASN1Sequence) seq.getObjectAt(pos));
                            String id = pol.getPolicyIdentifier().getId();
                            System.out.println("id::" + id);
                            // Takes the last character of the dotted policy identifier: one ending
                            // in 2 gives class "2". Any last digit other than 1, 2 or 3 leaves
                            // certificateClass null.
                            String lastDigit = id.substring(id.length() - 1, id.length());
                            if (lastDigit.equals("1")) {
                                certificateClass = "1";
                            }
                            if (lastDigit.equals("2")) {
                                certificateClass = "2";
                            }
                            if (lastDigit.equals("3")) {
                                certificateClass = "3";
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // no policy extension: take the class from the issuer name
                        if( issuerCommonName.contains("Class 1") || issuerCommonName.contains("Class I")) {
                            certificateClass = "1";
                        } else if( issuerCommonName.contains("Class 2") || issuerCommonName.contains("Class II")) {
                            certificateClass = "2";
                        } else if( issuerCommonName.contains("Class 3") || issuerCommonName.contains("Class III")) {
                            certificateClass = "3";
                        } else {
                            certificateClass = "3";
                        }
                    }

                    System.out.println("certificateClass::" + certificateClass);

                    String panHash = "";
                    // Security.addProvider does nothing and returns -1 when a provider of that
                    // name is already installed, so repeated signing does not stack BouncyCastle
                    // copies.
                    Security.addProvider(new BouncyCastleProvider());
                    try {
                        // Registers the token's provider for the generator; a failure is only
                        // printed, and signing still goes ahead.
                        Security.addProvider(keystoreEntry.getProvider());
                    } catch (Exception ex) {
                        System.out.println(ex.getLocalizedMessage());
                    }
                    System.out.println("Sign  type ::" + websignerRequest.getSignType());
                    
                    // Each "##"-separated piece is signed separately with the same alias, entry,
                    // sign type, page number and cosign flag.
                    String[] pdf = toBeSignedData.split("##");
                    String toBeSignedpdf = null;
                    String signed = null;
                    System.out.println("No of pdf:"+pdf.length);
                        StringBuilder bld = new StringBuilder();
                    for (int i = 0; i < pdf.length; i++) {
                        
                         toBeSignedpdf = pdf[i];

                        PDFSignatureGenerator pdfSignatureGenerator = new PDFSignatureGenerator(alias, toBeSignedpdf,
                                keystoreEntry, websignerRequest.getSignType(), websignerRequest.getPageNo(), coSign);  
                        signed = pdfSignatureGenerator.generator();
                        // Each result is followed by "##\n", so the joined text can be split again
                        // below.
                        bld.append(signed+"##\n");
         
                    }
                    String totalsigned = bld.toString();
                    // With one input, "S##\n" splits into ["S", "\n"], length 2, so only "S" is
                    // kept. With two, "S1##\nS2##\n" splits into three parts, and the whole joined
                    // text is kept as is.
                    String[] signedpdf = totalsigned.split("##");
                    System.out.println("pkcs7Base64Encoded length "+totalsigned.length());
                    System.out.println("No of signed pdf"+signedpdf.length);
                        if(signedpdf.length == 2)
                            pkcs7Base64Encoded= signedpdf[0];
                        else
                                 pkcs7Base64Encoded = totalsigned;
                    
                    ssPdf = pkcs7Base64Encoded;
                    try {
                        // Removes the token provider by name once all pieces are signed; any error
                        // is printed and ignored.
                        Security.removeProvider(keystoreEntry.getProvider().getName());
                    } catch (Exception ex) {
                        System.out.println(ex.getLocalizedMessage());
                    }

                    Writer output = null;
                    FileOutputStream fos = null;
                   // The file is written only for a single result that does not start with
                   // "Error". The Base64 text is decoded and written to the name taken from
                   // request.getToBeDisplayed(), and write errors are only printed.
                   if(signedpdf.length == 2){
                    try {
                         if (!pkcs7Base64Encoded.startsWith("Error")) {
                            byte[] signedPDF = Base64.decodeBase64(pkcs7Base64Encoded);

                            fos = new FileOutputStream(new File(signedPdfFileName));
                            fos.write(signedPDF);

                            fos.close();
                        }
                    } catch (Exception ex) {
                        System.out.println("Error - " + ex.getLocalizedMessage());
                    }
                   }
                    // The certificate details are stored before the emptiness check, so a failed
                    // attempt still leaves them in the response.
                    websignerResponse.setCertificateClass(certificateClass);
                    websignerResponse.setCommonName(commonName);
                    websignerResponse.setCountry(country);
                    websignerResponse.setEmail(email);
                    websignerResponse.setExpiryDate(expiryDate);
                    websignerResponse.setIssuedDate(issuedDate);
                    websignerResponse.setIssuerCommonName(issuerCommonName);
                    websignerResponse.setSerialNumber(serialNumber);
                    websignerResponse.setSignature(ssPdf);
                    
                    websignerResponse.setSubjectDN(subjectDN);
                    
                    // A null or blank signature marks the attempt "failed" but keeps the dialog
                    // open for a retry.
                    if (ssPdf == null || ssPdf.trim().length() == 0) {
                        System.out.println(ssPdf);
                        JOptionPane.showMessageDialog(this, "Digital signing operation failed");
                        websignerResponse.setFinalStatus("failed");
                        return;
                    }

                    if (websignerResponse != null) {

                        if (ssPdf != null) {
                            websignerResponse.setSignature(ssPdf);
                        }

                        try {
                            System.out.println("Trying to terminate " + keystoreEntry.getProvider());

                            // Logging out the AuthProvider ends the token session. If the provider
                            // is not an AuthProvider, the cast fails and the outer catch only
                            // prints the error.
                            AuthProvider ap = (AuthProvider) keystoreEntry.getProvider();
                            try {
                                ap.logout();
                                Security.removeProvider(keystoreEntry.getProvider().getName());
                                System.out.println("Terminated the provider");
                            } catch (Exception ex) {
                                System.out.println(ex.getLocalizedMessage());
                            }
                        } catch (Exception ex) {
                            System.out.println("Error - " + ex.getLocalizedMessage());
                        }

                        if (websignerResponse.getApplet() != null && !pkcs7Base64Encoded.startsWith("Error")) {
                        } 

                        // A result that starts with "Error" sets "failed", but the dialog is still
                        // hidden as on success.
                        if (pkcs7Base64Encoded.startsWith("Error")) {
                            websignerResponse.setFinalStatus("failed");
                        }

                        // Hiding the modal dialog releases the blocked setVisible(true) call in
                        // the constructor or in mac(). The dialog is not disposed here.
                        setVisible(false);
                        return;
                    } else {
                        System.out.println("WebsignerRespnose is null");
                        JOptionPane.showMessageDialog(this, "WebsignerRespnose is null");
                        return;
                    }

                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, "Digital signing operation failed");
                    websignerResponse.setFinalStatus("failed");
                    return;
                }
            
        }
             
                  
    }//GEN-LAST:event_jButtonSignActionPerformed

    /**
     * After Yes, the dialog closes only when the response has an applet. It then logs out the
     * Linux store's provider, hides and disposes the dialog, and sets "canceled". When getApplet()
     * is null, answering Yes leaves the dialog open.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButtonCancelActionPerformed

        int result = JOptionPane.showConfirmDialog(this, "Do you want to exit from Web Signer?", "Cancel", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (result == JOptionPane.YES_OPTION) {
            if (websignerResponse == null) {
                System.out.println("WebsignerRespnose is null");
                return;
            }
            if(websignerResponse.getApplet() != null)
            {
                 try {
                        // If linuxStore was never created, as on the Windows and Mac paths, the
                        // exception is caught by the outer handler and the dialog is still hidden
                        // and disposed afterwards.
                        System.out.println("Trying to terminate " + linuxStore.getInitProvider());

                        AuthProvider ap = (AuthProvider) linuxStore.getInitProvider();
                        try {
                            ap.logout();
                            Security.removeProvider(linuxStore.getInitProvider().getName());
                            System.out.println("Terminated the provider");
                        } catch (Exception ex) {
                            System.out.println(ex.getLocalizedMessage());
                        }
                    } catch (Exception ex) {
                        System.out.println("Error - " + ex.getLocalizedMessage());
                    }
                setVisible(false);
                dispose(); 
                // The status is written after dispose; the response object itself is still
                // available to the caller.
                websignerResponse.setFinalStatus("canceled");
            }
       }
    }//GEN-LAST:event_jButtonCancelActionPerformed
   
    /**
     * Accepts directories and names ending in .p12 or .pfx written either in all lower case or all
     * upper case; mixed case such as ".Pfx" is rejected.
     */
    private static class P12Filter extends javax.swing.filechooser.FileFilter {

        public boolean accept(File f) {
            return f.getName().endsWith(".p12") || f.getName().endsWith(".P12")
                    || f.getName().endsWith(".pfx") || f.getName().endsWith(".PFX")
                    || f.isDirectory();
        }

        public String getDescription() {
            return "P12/PFX Files";
        }
    }
    private void jTabbedPaneStateChanged(ChangeEvent evt) {//GEN-FIRST:event_jTabbedPaneStateChanged
        
    }//GEN-LAST:event_jTabbedPaneStateChanged

    /**
     * Opens a certificate viewer for the selected row, resolved through windowsStore's alias list.
     * An invalid row shows a message before the try block; exceptions inside it are only logged.
     */
    private void viewCertificateActionPerformed(ActionEvent evt) {
        String selectedAlias, alias = null;
        if (jLayeredPaneWindows.isVisible()) {
            System.out.println("Windows Tab Selected VVVV");
            int selectedRow = jTableWindows.getSelectedRow();
            if (selectedRow >= windowsStore.getAliasesList().size() || selectedRow < 0) {
                System.out.println("Please select a certificate");
                JOptionPane.showMessageDialog(this, "Please select the certificate");
                return;
            }
            selectedAlias = windowsStore.getAliasesList().get(selectedRow);
            System.out.println("Alias:: " + selectedAlias);

            alias = selectedAlias;
            Certificate certificate = null;

            try {
                System.out.println("certificate getting");
                certificate = windowsStore.getCertificate(alias);
                if (certificate != null) {

                    X509Certificate x509certificate = (X509Certificate) certificate;
                    System.out.println("certificate" + x509certificate.getIssuerDN());

                    // The viewer is created without an owner; its window listener hides it when it
                    // is closed, and the field keeps the last one opened.
                    certViewer = new CertViewer(null, x509certificate);
                    certViewer.addWindowListener(new WindowAdapter() {
                        @Override
                        public void windowClosing(WindowEvent e) {
                            certViewer.setVisible(false);
                        }
                    });
                    certViewer.setVisible(true);
                }
            } catch (Exception ex) {
                Logger.getLogger(Websigner.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    private void jTableWindowsMouseClicked(MouseEvent evt) {//GEN-FIRST:event_jTableWindowsMouseClicked
    }//GEN-LAST:event_jTableWindowsMouseClicked

    private void jTableWindowsMouseReleased(MouseEvent evt) {//GEN-FIRST:event_jTableWindowsMouseReleased
    }//GEN-LAST:event_jTableWindowsMouseReleased

    private void jTableWindowsMousePressed(MouseEvent evt) {//GEN-FIRST:event_jTableWindowsMousePressed
    }//GEN-LAST:event_jTableWindowsMousePressed

    /**
     * Lets the user pick a single PDF and stores its hex encoding as the new payload. That text
     * contains no "##", so it is signed as one piece, and the signed result is written to a file.
     */
    private void jButtonBrowseActionPerformed(ActionEvent evt) {
        try {
            javax.swing.JFileChooser jfc = new javax.swing.JFileChooser();
            jfc.setDialogTitle("Please select the PDF file to be signed");
            jfc.setFileView(new FileView() {
            });
            jfc.setDialogType(javax.swing.JFileChooser.OPEN_DIALOG);
            jfc.setMultiSelectionEnabled(false);
            jfc.setFileFilter(new FileNameExtensionFilter("PDF File", "pdf"));
            jfc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);

            int status = jfc.showOpenDialog(this);

            if (status == javax.swing.JFileChooser.APPROVE_OPTION) {
                String Path = jfc.getSelectedFile().getAbsolutePath();

                // This check is case-sensitive, while the chooser's extension filter is not, so a
                // chosen "X.PDF" passes the filter and then gets the error message.
                if (Path.endsWith(".pdf")) {

                    jTextAreaTBS.setText(Path);

                    FileInputStream fis = new FileInputStream(new File(Path));
                    // Reads the file into a buffer sized by available().
                    byte[] stream = new byte[fis.available()];
                    fis.read(stream);
                    fis.close();

                    // Hex doubles the length: a 1,000-byte file becomes 2,000 characters. It
                    // replaces any earlier payload, including a null one set for the browse mode.
                    this.toBeSignedData = new String(Hex.encode(stream));
                    jTextFieldPath.setText(Path);
                } else {
                    JOptionPane.showMessageDialog(this, "Please select valid PDF file", "Contoso", JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error in opening PDF file", "Contoso", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void jTextFieldPathActionPerformed(ActionEvent evt) {
    }

    /**
     * Reached through the window-closing listener. It has the same confirmation and teardown as
     * the Cancel button, including the applet condition, so the dialog stays open when getApplet()
     * is null.
     */
    public void close() {

        int result = JOptionPane.showConfirmDialog(this, "Do you want to exit from Web Signer?", "Cancel", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (result == JOptionPane.YES_OPTION) {
            if (websignerResponse == null) {
                System.out.println("WebsignerRespnose is null");
                return;
            }
            if(websignerResponse.getApplet() != null)
            {
                 try {
                        // As in the Cancel handler, a linuxStore that was never set only triggers
                        // the outer catch, and closing still goes ahead.
                        System.out.println("Trying to terminate " + linuxStore.getInitProvider());

                        AuthProvider ap = (AuthProvider) linuxStore.getInitProvider();
                        try {
                            ap.logout();
                            Security.removeProvider(linuxStore.getInitProvider().getName());
                            System.out.println("Terminated the provider");
                        } catch (Exception ex) {
                            System.out.println(ex.getLocalizedMessage());
                        }
                    } catch (Exception ex) {
                        System.out.println("Error - " + ex.getLocalizedMessage());
                    }
                setVisible(false);
                dispose(); 
                websignerResponse.setFinalStatus("canceled");
            }
       }
    }

    public static void main(String args[]) {
     
    }
    // Variables declaration - do not modify                     
    private javax.swing.JButton jButtonBrowse;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonSign;
    private javax.swing.JLabel jLabelPoweredBy;
    private javax.swing.JLabel jLabelTBS;
    /**
     * Its visibility gates the sign and view handlers; it is visible while its tab is selected and
     * the dialog is showing.
     */
    private javax.swing.JLayeredPane jLayeredPaneWindows;
    private javax.swing.JPanel jPanelLogo;
    private javax.swing.JScrollPane jScrollPaneWindows;
    private javax.swing.JScrollPane jScrollPaneTBS;
    private javax.swing.JTabbedPane jTabbedPane;
    /**
     * Its model is replaced either by the store's table entries or by a one-row message model when
     * loading fails.
     */
    private javax.swing.JTable jTableWindows;
    private javax.swing.JTextArea jTextAreaTBS;
    private javax.swing.JTextField jTextFieldPath;
    private javax.swing.JButton viewCertificate;
    // End of variables declaration                   

    public static String pkcs7Base64EncodedPdf;
  
}
