/*
 * Turns a hex-encoded PDF into a signed PDF in Base64, using the key and chain of a KeystoreEntry
 * and passing pageNo and coSign through to PdfSigner.sign. The visible box comes from the
 * coordinate held by WebsignerResponse, so that coordinate must be set before generator runs.
 * Exceptions come back as text, not thrown.
 */
package ralremex.sign;

import com.itextpdf.text.Rectangle;

import ralremex.WebsignerResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.util.encoders.Hex;

public class PDFSignatureGenerator {

    private final String alias;
    private final String hexPdf;
    private final KeystoreEntry keystoreEntry;
    private final String signType;
    private final String pageNo;
    private final boolean coSign;

    public PDFSignatureGenerator(String alias, String hexPdf, KeystoreEntry keystoreEntry, String signType, String pageNo, boolean coSign) {
        this.alias = alias;
        this.hexPdf = hexPdf;
        this.keystoreEntry = keystoreEntry;
        this.signType = signType;
        this.pageNo = pageNo;
        this.coSign = coSign;
    }

    /**
     * Signs the PDF, visibly when a coordinate "x1,y1,x2,y2" is set, and returns the signed PDF in
     * Base64, or a text that starts with "Error".
     */
    public String generator() {
        try {
            String coordinate = WebsignerResponse.getCoordinate();
            // A null or blank coordinate means an invisible signature and no rectangle.
            boolean isVisible = coordinate != null && coordinate.trim().length() > 0;
            Rectangle signRectangle = null;
            if (isVisible) {
                // "400,100,550,160" gives a box from (400, 100) at lower left to (550, 160) at
                // upper right. Fewer than four parts, or a part that is not a number, ends in the
                // Error text.
                String[] coords = coordinate.split(",");
                signRectangle = new Rectangle(Float.valueOf(coords[0]), Float.valueOf(coords[1]), Float.valueOf(coords[2]), Float.valueOf(coords[3]));
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Hex.decode throws on odd-length or non-hex input, and the catch below turns that
            // into the Error text.
            PdfSigner.sign(new ByteArrayInputStream(Hex.decode(hexPdf)), os, keystoreEntry.getPrivateKey(), keystoreEntry.getCertificateChain(),
                    null, isVisible, signRectangle, null, null, null, pageNo, null, coSign);
            return Base64.encodeBase64String(os.toByteArray());
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Error - " + ex.getLocalizedMessage();
        }
    }
}
