/*
 * Tests LinuxStore against the token through its public calls. init is checked with a wrong PIN,
 * the right PIN and a PKCS#11 library path that cannot be loaded. The certificate table is checked
 * under each expiry, issuer and class filter, and the key entry is checked by signing a PDF with
 * PDFSignatureGenerator. Each test that logs in calls init first, and logout runs after every test
 * so that the next one starts logged out.
 */
package ralremex.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;

import java.security.AuthProvider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.table.TableModel;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Test;

import ralremex.Pdfs;
import ralremex.WebsignerResponse;

/** The SoftHSM2 token of scripts/make-token.sh, read as Websigner reads it on Linux. */
public class LinuxStoreTest {

    private static final char[] PIN = "123456".toCharArray();
    private LinuxStore store = new LinuxStore();

    @After
    public void logout() throws Exception {
        // getInitProvider is null when init failed or was never called. Otherwise the provider is
        // cast to AuthProvider so that its logout can end the session opened by init.
        if (store.getInitProvider() != null) {
            ((AuthProvider) store.getInitProvider()).logout();
        }
    }

    /**
     * Collects column 0, the issued-to name, of every row and sorts the names, so the assertions
     * do not depend on the order in which the token lists its certificates.
     */
    private List<String> issuedTo(boolean expiryCheck, String issuerRegex, String certClass) {
        TableModel model = store.getTableEntries(expiryCheck, issuerRegex, certClass).getTableModel();
        List<String> names = new ArrayList<String>();
        for (int row = 0; row < model.getRowCount(); row++) {
            names.add((String) model.getValueAt(row, 0));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void initAnswersForThePinAndTheLibrary() throws Exception {
        // A wrong PIN gives a message containing "load failed", not the bare "fail" that an
        // unloadable library gives.
        assertTrue(store.init("654321".toCharArray()).contains("load failed"));
        assertEquals("success", store.init(PIN));
        // The library path is read from the pkcs11.library system property. A fresh LinuxStore is
        // pointed at a missing file, and the finally block restores the path so that later tests
        // load the real library.
        String library = System.getProperty("pkcs11.library");
        System.setProperty("pkcs11.library", "/nonexistent/libtoken.so");
        try {
            assertEquals("fail", new LinuxStore().init(PIN));
        } finally {
            System.setProperty("pkcs11.library", library);
        }
    }

    @Test
    public void theListKeepsTheCertificatesThatPassEachFilter() throws Exception {
        assertEquals("success", store.init(PIN));
        // The expiry check drops only Old Signer. "CN=Test" as the issuer pattern keeps only Test
        // Signer. Class "1|2|3" drops Unclassed Signer, and class "3" keeps just Encipher Only and
        // Old Signer.
        assertEquals(Arrays.asList("Encipher Only", "Old Signer", "Test Signer", "Unclassed Signer"), issuedTo(false, null, null));
        assertEquals(Arrays.asList("Encipher Only", "Test Signer", "Unclassed Signer"), issuedTo(true, null, null));
        assertEquals(Arrays.asList("Test Signer"), issuedTo(false, "CN=Test", null));
        assertEquals(Arrays.asList("Encipher Only", "Old Signer", "Test Signer"), issuedTo(false, null, "1|2|3"));
        assertEquals(Arrays.asList("Encipher Only", "Old Signer"), issuedTo(false, null, "3"));

        // This loop reads the unsorted table, so row i must belong to alias i of getAliasesList:
        // the table and the alias list have to stay in the same order.
        TableModel model = store.getTableEntries(false, null, null).getTableModel();
        for (int row = 0; row < model.getRowCount(); row++) {
            String subject = store.getKeyStoreEntry(null, store.getAliasesList().get(row), null).getCertificate().getSubjectDN().getName();
            assertTrue(subject, subject.startsWith("CN=" + model.getValueAt(row, 0) + ","));
        }
    }

    @Test
    public void theGeneratorSignsWithTheTokensKey() throws Exception {
        assertEquals("success", store.init(PIN));
        KeystoreEntry entry = store.getKeyStoreEntry(null, "signer", null);
        // The token's provider is registered for the length of the test and removed by name in the
        // finally block, so it does not stay registered for other tests.
        Security.addProvider(entry.getProvider());
        try {
            WebsignerResponse.setCoordinate("400,100,550,160");
            // The input is a two-page PDF as a hex string and the result comes back in Base64.
            // With "all", both pages show the signature, and the signing certificate must equal
            // the token's certificate.
            String signed = new PDFSignatureGenerator("signer", new String(Hex.encode(Pdfs.pdf(2))), entry, "sign", "all", false).generator();
            PdfReader reader = Pdfs.verified(Base64.decodeBase64(signed));
            String name = reader.getAcroFields().getSignatureNames().get(0);
            assertEquals(entry.getCertificate(), reader.getAcroFields().verifySignature(name).getSigningCertificate());
            assertEquals(Arrays.asList(1, 2), Pdfs.pagesShowingSignature(reader));

            // Bytes that are not a PDF make the generator return a string starting with "Error"
            // instead of throwing.
            String answer = new PDFSignatureGenerator("signer", new String(Hex.encode("no PDF".getBytes())), entry, "sign", "all", false).generator();
            assertTrue(answer, answer.startsWith("Error"));
        } finally {
            Security.removeProvider(entry.getProvider().getName());
        }
    }
}
