// A stand-in for SunMSCAPI, the provider of the Windows certificate store, which only the JDKs for
// Windows hold. Its key store "Windows-MY" serves the entries of the PKCS#12 file named by the
// system property mscapi.keystore, opened with the password in mscapi.password; a key is read
// with that password too, as the store itself asks for none. Registered by mscapi.security.
package mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class SunMSCAPI extends Provider {

    public SunMSCAPI() {
        super("SunMSCAPI", "1.0", "Stand-in for the Windows certificate store");
        put("KeyStore.Windows-MY", WindowsMY.class.getName());
    }

    public static class WindowsMY extends KeyStoreSpi {

        /**
         * Both properties are read when the store is constructed or loaded, so a later change to
         * mscapi.password does not reach a store that already exists.
         */
        private final char[] password = System.getProperty("mscapi.password", "").toCharArray();
        private final KeyStoreSpi file;

        public WindowsMY() throws KeyStoreException, NoSuchAlgorithmException {
            file = (KeyStoreSpi) KeyStore.getInstance("PKCS12").getProvider().getService("KeyStore", "PKCS12").newInstance(null);
        }

        @Override
        public void engineLoad(InputStream stream, char[] storePassword) throws IOException, NoSuchAlgorithmException, CertificateException {
            try (InputStream in = new FileInputStream(System.getProperty("mscapi.keystore"))) {
                file.engineLoad(in, password);
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] keyPassword) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            return file.engineGetKey(alias, password);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return file.engineGetCertificateChain(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return file.engineGetCertificate(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return file.engineGetCreationDate(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] keyPassword, Certificate[] chain) throws KeyStoreException {
            file.engineSetKeyEntry(alias, key, password, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            file.engineSetKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            file.engineSetCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            file.engineDeleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return file.engineAliases();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return file.engineContainsAlias(alias);
        }

        @Override
        public int engineSize() {
            return file.engineSize();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return file.engineIsKeyEntry(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return file.engineIsCertificateEntry(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return file.engineGetCertificateAlias(cert);
        }

        @Override
        public void engineStore(OutputStream stream, char[] storePassword) throws IOException, NoSuchAlgorithmException, CertificateException {
            file.engineStore(stream, password);
        }
    }
}
