/*
 * Holds the helpers that the store classes share: listing a key store as filtered table rows with
 * a matching alias list, reading one alias into a KeystoreEntry, and small Swing models and icons.
 * Both helpers that read a key store print any exception and return null instead of throwing.
 */
package ralremex.sign;

import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.table.DefaultTableModel;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;

public class Util {

    public static ImageIcon getImageIcon(String path, String description) {
        URL url = Util.class.getClassLoader().getResource(path);
        if (url == null) {
            return null;
        }
        return new ImageIcon(url, description);
    }

    public static DefaultTableModel getMessageDefaultTableModel(String header, String message) {
        return new DefaultTableModel(new Object[][] {{message}}, new Object[] {header});
    }

    /**
     * Lists the certificates of the key store that pass the filters, one row each; aliasesList
     * receives their aliases in the order of the rows. Returns null when the store can't be read.
     */
    public static TableEntriesBean getTableEntries(KeyStore keyStore, List<String> aliasesList, boolean expiryCheck, String issuerRegex, String certificateType, String certClass) {
        // The list is cleared first so that its indexes match only the rows of the new table.
        aliasesList.clear();
        TableEntriesBean tableEntries = new TableEntriesBean();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                if (cert == null) {
                    continue;
                }
                // With expiryCheck, certificates that are not yet valid or already expired are
                // dropped.
                if (expiryCheck) {
                    try {
                        cert.checkValidity();
                    } catch (CertificateException ex) {
                        continue;
                    }
                }
                // The issuer pattern only needs to occur somewhere in the issuer DN, so "CN=Test"
                // keeps an issuer named CN=Test Signer. A malformed pattern throws, and the whole
                // listing returns null.
                if (issuerRegex != null && issuerRegex.length() > 0 && !Pattern.compile(issuerRegex).matcher(cert.getIssuerDN().getName()).find()) {
                    continue;
                }
                boolean[] keyUsage = cert.getKeyUsage();
                // For "DSC", a certificate is dropped when its key usage allows neither digital
                // signature nor non-repudiation. A certificate with no key-usage extension is
                // kept.
                if ("DSC".equals(certificateType) && keyUsage != null && !keyUsage[0] && !keyUsage[1]) {
                    continue;
                }
                String issuerCommonName = getCommonName(cert.getIssuerDN().getName());
                String certificateClass = getCertificateClass(cert, issuerCommonName);
                // The class filter must match the whole class: "1|2|3" keeps class 2 and drops a
                // certificate whose class is null.
                if (certClass != null && certClass.length() > 0 && (certificateClass == null || !certificateClass.matches(certClass))) {
                    continue;
                }
                tableEntries.addEntry(getCommonName(cert.getSubjectDN().getName()), issuerCommonName, sdf.format(cert.getNotAfter()));
                aliasesList.add(alias);
            }
        } catch (Exception ex) {
            // The aliases added before a failure stay in the list, while the table is discarded.
            System.out.println("Error - " + ex.getLocalizedMessage());
            return null;
        }
        return tableEntries;
    }

    public static KeystoreEntry getKeyStoreEntry(KeyStore keyStore, String alias, char[] keyPassword) {
        try {
            // A wrong password or an unreadable store returns null. An alias without a key gives
            // an entry whose key is null, which isReady reports.
            return new KeystoreEntry((PrivateKey) keyStore.getKey(alias, keyPassword), keyStore.getCertificateChain(alias), keyStore.getProvider());
        } catch (Exception ex) {
            System.out.println("Error - " + ex.getLocalizedMessage());
            return null;
        }
    }

    private static String getCommonName(String name) {
        X509Name x509Name = new X509Name(name);
        // Takes the first CN of the DN string, or an empty string when the DN has none.
        return (x509Name.getValues(X509Name.CN).size() > 0) ? x509Name.getValues(X509Name.CN).get(0).toString() : "";
    }

    // The class as the Sign handler derives it: the last digit of the first policy identifier,
    // else "Class N" in the issuer's common name, else 3.
    private static String getCertificateClass(X509Certificate cert, String issuerCommonName) {
        byte[] extvalue = cert.getExtensionValue(X509Extensions.CertificatePolicies.getId());
        if (extvalue != null) {
            try {
                // The extension value is an OCTET STRING that wraps the DER of the policies
                // sequence, so decoding takes two passes.
                DEROctetString oct = (DEROctetString) new ASN1InputStream(extvalue).readObject();
                ASN1Sequence seq = (ASN1Sequence) new ASN1InputStream(oct.getOctets()).readObject();
                String id = new PolicyInformation((ASN1Sequence) seq.getObjectAt(0)).getPolicyIdentifier().getId();
                // An identifier ending in 2 gives "2" and one ending in 4 gives null. The issuer
                // name is then not consulted, because the mere presence of the extension decides
                // the branch.
                String lastDigit = id.substring(id.length() - 1);
                return "123".contains(lastDigit) ? lastDigit : null;
            } catch (IOException e) {
                return null;
            }
        }
        if (issuerCommonName.contains("Class 1") || issuerCommonName.contains("Class I")) {
            return "1";
        } else if (issuerCommonName.contains("Class 2") || issuerCommonName.contains("Class II")) {
            return "2";
        }
        return "3";
    }
}
