/*
 * Builds a modal dialog that shows a certificate's subject, issuer, serial number, validity dates,
 * signature algorithm and public key as rows of a Field/Value table. The constructor only fills
 * and places the dialog, and a caller's setVisible(true) then blocks until the dialog is closed.
 */
package emascertviewer;

import java.awt.Frame;
import java.security.cert.X509Certificate;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.bouncycastle.util.encoders.Hex;

/**
 * Shows the fields of a certificate in a Field/Value table.
 */
public class CertViewer extends JDialog {

    public CertViewer(Frame parent, X509Certificate certificate) {
        super(parent, "Certificate", true);
        // The subject must stay at row 0, column 1, where a test reads it. The key shows as its
        // algorithm name, then its encoded bytes in hexadecimal.
        Object[][] rows = {
            {"Subject", certificate.getSubjectDN().getName()},
            {"Issuer", certificate.getIssuerDN().getName()},
            {"Serial Number", certificate.getSerialNumber().toString()},
            {"Valid From", certificate.getNotBefore().toString()},
            {"Valid To", certificate.getNotAfter().toString()},
            {"Signature Algorithm", certificate.getSigAlgName()},
            {"Public Key", certificate.getPublicKey().getAlgorithm() + " " + new String(Hex.encode(certificate.getPublicKey().getEncoded()))}
        };
        JTable table = new JTable(new DefaultTableModel(rows, new Object[] {"Field", "Value"}));
        getContentPane().add(new JScrollPane(table));
        pack();
        setLocationRelativeTo(parent);
    }
}
