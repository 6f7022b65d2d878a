/*
 * Signs generated PDFs with PdfSigner.sign, using the key and chain from Pdfs.signer, and reads
 * each result back through Pdfs.verified. The tests check which pages show the signature, which
 * certification level the cosign flag gives, and how the signer reports unreadable input,
 * unwritable output and page selections that name no page. setUp stores the signer and the
 * signature coordinate once for the whole class.
 */
package ralremex.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.InvalidPdfException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import ralremex.Pdfs;
import ralremex.WebsignerResponse;

public class PdfSignerTest {

    private static KeystoreEntry signer;

    @BeforeClass
    public static void setUp() throws Exception {
        signer = Pdfs.signer();
        WebsignerResponse.setCoordinate("400,100,550,160");
    }

    /**
     * Signs a document with the given page count and a visible signature in the rectangle
     * 400,100,550,160, the same box as the coordinate set in setUp. The remaining optional
     * arguments are null.
     */
    private static byte[] sign(int pages, String pageSelection, boolean cosign) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfSigner.sign(new ByteArrayInputStream(Pdfs.pdf(pages)), out, signer.getPrivateKey(), signer.getCertificateChain(), null,
                true, new Rectangle(400, 100, 550, 160), null, null, null, pageSelection, null, cosign);
        return out.toByteArray();
    }

    @Test
    public void eachPageSelectionShowsTheSignatureOnItsPages() throws Exception {
        // On five pages, the empty string acts like "all", a name still works in upper case
        // ("LAST"), and the list "4,2" gives pages 2 and 4.
        Object[][] cases = {
            {"", Arrays.asList(1, 2, 3, 4, 5)},
            {"first", Arrays.asList(1)},
            {"LAST", Arrays.asList(5)},
            {"all", Arrays.asList(1, 2, 3, 4, 5)},
            {"even", Arrays.asList(2, 4)},
            {"odd", Arrays.asList(1, 3, 5)},
            {"4,2", Arrays.asList(2, 4)},
        };
        for (Object[] c : cases) {
            PdfReader reader = Pdfs.verified(sign(5, (String) c[0], true));
            assertEquals("pages of \"" + c[0] + "\"", c[1], Pdfs.pagesShowingSignature(reader));
        }
    }

    @Test
    public void cosignLeavesTheDocumentOpenToLaterSignatures() throws Exception {
        // cosign false certifies the document with no changes allowed. cosign true leaves it
        // uncertified, so more signatures can follow.
        assertEquals(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED, Pdfs.verified(sign(1, "first", false)).getCertificationLevel());
        assertEquals(PdfSignatureAppearance.NOT_CERTIFIED, Pdfs.verified(sign(1, "first", true)).getCertificationLevel());
    }

    @Test
    public void pageSelectionsThatNameNoPageOfTheDocument() throws Exception {
        // "even" on a one-page document returns before anything is written
        assertEquals(0, sign(1, "even", true).length);
        try {
            // A list that names page 9 of a three-page document throws IllegalArgumentException.
            // By contrast, "even" on one page silently gives empty output.
            sign(3, "2,9", true);
            fail("2,9 signed");
        } catch (IllegalArgumentException expected) {
            // page 9 is unknown
        }
    }

    @Test
    public void aPdfThatCannotBeReadOrWrittenFailsWithItsReason() throws Exception {
        try {
            // iText wraps the read failure in an ExceptionConverter, whose getException is the
            // InvalidPdfException.
            PdfSigner.sign(new ByteArrayInputStream("no PDF".getBytes()), new ByteArrayOutputStream(), signer.getPrivateKey(),
                    signer.getCertificateChain(), null, false, null, null, null, null, "", null, true);
            fail("signed a damaged PDF");
        } catch (ExceptionConverter expected) {
            assertTrue(expected.getException() instanceof InvalidPdfException);
        }
        // This stream fails on every byte, and the IOException's message "disk full" comes back
        // through the ExceptionConverter's getMessage.
        OutputStream full = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        try {
            PdfSigner.sign(new ByteArrayInputStream(Pdfs.pdf(1)), full, signer.getPrivateKey(), signer.getCertificateChain(), null,
                    false, null, null, null, null, "", null, true);
            fail("signed into a stream that could not be written");
        } catch (ExceptionConverter expected) {
            assertEquals("disk full", expected.getMessage());
        }
    }
}
