/*
 * Makes the PDFs the tests sign and checks what comes back. Plain documents with a given number of
 * pages go in, and the signed output is checked for valid signatures and for the pages that show
 * them. The expected certificate comes from the PKCS#12 file named by the mscapi.keystore
 * property.
 */
package ralremex;

import static org.junit.Assert.assertTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ralremex.sign.KeystoreEntry;

/** Test PDFs, and the checks of a signed one. */
public final class Pdfs {

    public static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (int i = 1; i <= pages; i++) {
            // Each pass starts a page and writes one paragraph, so pdf(2) has two pages, which the
            // tests that count pages rely on.
            document.newPage();
            document.add(new Paragraph("Page " + i));
        }
        document.close();
        return out.toByteArray();
    }

    /** Asserts that the PDF holds a signature and that every signature verifies. */
    public static PdfReader verified(byte[] pdf) throws Exception {
        // Registered so that iText can verify the signatures. Adding it again when it is already
        // present changes nothing.
        Security.addProvider(new BouncyCastleProvider());
        PdfReader reader = new PdfReader(pdf);
        AcroFields fields = reader.getAcroFields();
        // An unsigned PDF fails here instead of passing the loop below with nothing to check.
        assertTrue("no signature", fields.getSignatureNames().size() > 0);
        for (String name : fields.getSignatureNames()) {
            assertTrue(name + " does not verify", fields.verifySignature(name).verify());
        }
        return reader;
    }

    /** The pages that show the signature: its field, or its appearance drawn on the page. */
    public static List<Integer> pagesShowingSignature(PdfReader reader) {
        List<Integer> pages = new ArrayList<Integer>();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            PdfDictionary resources = reader.getPageN(i).getAsDict(PdfName.RESOURCES);
            // A page counts when it has any annotation or any XObject resource, so an unsigned
            // page with either would count too.
            if (reader.getPageN(i).getAsArray(PdfName.ANNOTS) != null || resources.getAsDict(PdfName.XOBJECT) != null) {
                pages.add(i);
            }
        }
        return pages;
    }

    /** The certificate "signer" of the tests' PKCS#12 file, that scripts/make-token.sh makes. */
    public static KeystoreEntry signer() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("mscapi.keystore"))) {
            // The same password opens the file and its key.
            store.load(in, "123456".toCharArray());
        }
        return new KeystoreEntry((java.security.PrivateKey) store.getKey("signer", "123456".toCharArray()),
                store.getCertificateChain("signer"), store.getProvider());
    }
}
