/*
 * Lists and reads the certificates of the current Windows user's store through SunMSCAPI, reusing
 * Util for the listing and for reading entries. init must come first, and its alias list maps
 * table rows to aliases by index.
 */
package ralremex.sign;

import java.awt.Component;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The Windows certificate store, the key store Windows-MY of SunMSCAPI.
 */
public class WindowsStore {

    private KeyStore keyStore;
    private final List<String> aliasesList = new ArrayList<String>();

    public String init(InputStream stream, char[] password) {
        try {
            keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
            // Failure prints a message and returns null rather than a failure text.
            keyStore.load(stream, password);
            return "success";
        } catch (Exception ex) {
            System.out.println("Windows Store init failed - " + ex.getLocalizedMessage());
            return null;
        }
    }

    public TableEntriesBean getTableEntries(boolean expiryCheck, String issuerRegex, String certificateType, String certClass) {
        // Before a successful init the store is null, and the listing catches that and returns
        // null.
        return Util.getTableEntries(keyStore, aliasesList, expiryCheck, issuerRegex, certificateType, certClass);
    }

    public List<String> getAliasesList() {
        return aliasesList;
    }

    public Certificate getCertificate(String alias) throws KeyStoreException {
        return keyStore.getCertificate(alias);
    }

    public KeystoreEntry getKeyStoreEntry(String alias, Component parent) {
        return Util.getKeyStoreEntry(keyStore, alias, null);
    }
}
