/*
 * Carries what signing needs from one key store alias: the private key, its certificate chain and
 * the store's provider. Util.getKeyStoreEntry fills it and the PDF signer reads it.
 */
package ralremex.sign;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class KeystoreEntry {

    private final PrivateKey privateKey;
    private final Certificate[] certificateChain;
    private final Provider provider;

    public KeystoreEntry(PrivateKey privateKey, Certificate[] certificateChain, Provider provider) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
        this.provider = provider;
    }

    public boolean isReady() {
        // A null key, or a null or empty chain, leaves the entry not ready.
        return privateKey != null && getCertificate() != null;
    }

    public X509Certificate getCertificate() {
        if (certificateChain == null || certificateChain.length == 0) {
            return null;
        }
        // The first chain element is taken as the signer's own certificate, and the cast fails if
        // it is not X.509.
        return (X509Certificate) certificateChain[0];
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public Certificate[] getCertificateChain() {
        return certificateChain;
    }

    public Provider getProvider() {
        return provider;
    }
}
