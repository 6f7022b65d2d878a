/*
 * Opens a PKCS#11 token with a PIN and offers its certificates to the selection table. init must
 * succeed first, because getTableEntries returns null while no store is loaded. The alias list
 * that the listing fills maps each table row, by index, to the alias whose entry getKeyStoreEntry
 * then reads.
 */
package ralremex.sign;

import java.awt.Component;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * The certificates of a PKCS#11 token, read through SunPKCS11. The token's library is named by
 * the system property pkcs11.library.
 */
public class LinuxStore {

    private Provider initProvider;
    private KeyStore keyStore;
    private final List<String> aliasesList = new ArrayList<String>();

    public String init(char[] pin) {
        try {
            // Each init configures a fresh provider from the pkcs11.library property.
            initProvider = Security.getProvider("SunPKCS11").configure("--name=Websigner\nlibrary=" + System.getProperty("pkcs11.library"));
            keyStore = KeyStore.getInstance("PKCS11", initProvider);
        } catch (Exception ex) {
            System.out.println("Token init failed - " + ex.getLocalizedMessage());
            return "fail";
        }
        try {
            // The PKCS#11 store reads no stream and the PIN logs in. A wrong PIN fails here, which
            // nulls the store and returns a text starting with "load failed".
            keyStore.load(null, pin);
        } catch (Exception ex) {
            keyStore = null;
            return "load failed - " + ex.getLocalizedMessage();
        }
        return "success";
    }

    public TableEntriesBean getTableEntries(boolean expiryCheck, String issuerRegex, String certClass) {
        if (keyStore == null) {
            return null;
        }
        // No certificate type is passed, so Util's key-usage filter never applies to the token.
        return Util.getTableEntries(keyStore, aliasesList, expiryCheck, issuerRegex, null, certClass);
    }

    public List<String> getAliasesList() {
        return aliasesList;
    }

    public KeystoreEntry getKeyStoreEntry(char[] keyPassword, String alias, Component parent) {
        return Util.getKeyStoreEntry(keyStore, alias, keyPassword);
    }

    public Provider getInitProvider() {
        return initProvider;
    }
}
