/*
 * Drives each of the page's five actions on the Linux branch, along with the PIN prompt, the
 * cancel paths and the trial check. Each test starts the user thread first, because applet.open
 * blocks until its dialogs close. It then waits for the user before checking the signed PDF, the
 * applet's getters, or that no output was written.
 */
package ralremex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.itextpdf.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import ralremex.sign.Websigner;

/** The page's jobs on Linux, with the SoftHSM2 token of scripts/make-token.sh. */
public class WebsignerAppletPdfTest extends UiTest {

    /**
     * The usual user: enter the right PIN, then select Test Signer and sign.
     */
    private void userSignsWithThePin() {
        user(() -> {
            pin(PIN, "OK");
            signWithTestSigner();
        });
    }

    @Test(timeout = 60000)
    public void action1SignsALocalFileAndTellsTheCertificate() throws Throwable {
        File in = pdfFile(2);
        File out = new File(folder.getRoot(), "signed.pdf");
        userSignsWithThePin();
        // Action 1 reads a local path, and page "all" puts the signature on every page, which is
        // checked below as pages 1 and 2.
        applet.open(in.getPath(), "1", out.getPath(), "sign", "400,100,550,160", "all", false, "", "DSC", "1|2|3", false);
        userDone();

        byte[] signed = Files.readAllBytes(out.toPath());
        PdfReader reader = Pdfs.verified(signed);
        assertEquals(Arrays.asList(1, 2), Pdfs.pagesShowingSignature(reader));
        // The generated signature is the Base64 of the same bytes that were written to the output
        // file.
        assertArrayEquals(signed, Base64.decodeBase64(applet.getGeneratedSignature()));
        X509Certificate cert = Pdfs.signer().getCertificate();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        // After a successful sign the final status reads "start".
        assertEquals("start", applet.getfinalStatus());
        assertEquals("Test Signer", applet.getCommonName());
        assertEquals(cert.getSerialNumber().toString(), applet.getSerialNumber());
        // The getters echo the signer's certificate, with dates in the same dd-MMM-yyyy form as
        // the table and class 2 taken from that certificate.
        assertEquals(cert.getSubjectDN().toString(), applet.getSubjectDN());
        assertEquals(sdf.format(cert.getNotBefore()), applet.getIssuedDate());
        assertEquals(sdf.format(cert.getNotAfter()), applet.getExpiryDate());
        assertEquals("Test Signer", applet.getIssuerCommonName());
        assertEquals("IN", applet.getCountry());
        assertEquals("signer@example.com", applet.getEmail());
        assertEquals("2", applet.getCertificateClass());
    }

    @Test(timeout = 60000)
    public void action2SignsAPdfServedOverHttp() throws Throwable {
        byte[] pdf = Pdfs.pdf(1);
        // Port 0 takes any free port, and the served URL is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        server.start();
        try {
            userSignsWithThePin();
            // Action 2 downloads the PDF from that URL before signing.
            File out = open("http://127.0.0.1:" + server.getAddress().getPort() + "/doc.pdf", "2", false, "", "DSC", "1|2|3");
            userDone();
            Pdfs.verified(Files.readAllBytes(out.toPath()));
        } finally {
            // Stopped in finally so that a failed test leaves no server bound.
            server.stop(0);
        }
    }

    @Test(timeout = 60000)
    public void action3SignsEachBase64PdfAndWritesNoFile() throws Throwable {
        userSignsWithThePin();
        // Action 3 takes Base64 PDFs joined by "##" and returns the signed ones joined the same
        // way and in the same order, which the page counts below confirm.
        File out = open(WebsignerAppletPdf.getbytes(pdfFile(1).getPath()) + "##" + WebsignerAppletPdf.getbytes(pdfFile(2).getPath()),
                "3", false, "", "DSC", "1|2|3");
        userDone();
        String[] signed = applet.getGeneratedSignature().split("##");
        assertEquals(1, Pdfs.verified(Base64.decodeBase64(signed[0])).getNumberOfPages());
        assertEquals(2, Pdfs.verified(Base64.decodeBase64(signed[1])).getNumberOfPages());
        // Action 3 only returns the signatures and writes no output file.
        assertFalse(out.exists());
    }

    @Test(timeout = 60000)
    public void action4SignsAHexPdf() throws Throwable {
        userSignsWithThePin();
        // Action 4 takes the whole PDF as a hex string.
        File out = open(new String(Hex.encode(Pdfs.pdf(1))), "4", false, "", "DSC", "1|2|3");
        userDone();
        Pdfs.verified(Files.readAllBytes(out.toPath()));
    }

    @Test(timeout = 60000)
    public void action5SignsThePdfBrowsedInTheDialog() throws Throwable {
        File in = pdfFile(1);
        user(() -> {
            pin(PIN, "OK");
            // Action 5 leaves the first argument empty and has the user browse for the file.
            click(Websigner.class, "Browse PDF");
            JFileChooser chooser = find(JFileChooser.class, JFileChooser.class, null);
            SwingUtilities.invokeAndWait(() -> {
                chooser.setSelectedFile(in);
                chooser.approveSelection();
            });
            JTextField path = find(Websigner.class, JTextField.class, null);
            // The chosen path reaches the text field asynchronously, so the user waits for it
            // before signing.
            while (!in.getPath().equals(path.getText())) {
                Thread.sleep(50);
            }
            signWithTestSigner();
        });
        File out = open("", "5", false, "", "DSC", "1|2|3");
        userDone();
        Pdfs.verified(Files.readAllBytes(out.toPath()));
    }

    @Test(timeout = 90000)
    public void thePinPromptAsksAgainAfterAWrongOrEmptyPin() throws Throwable {
        user(() -> {
            // A wrong PIN brings a message answered Yes and an empty one a message answered OK.
            // Each time the prompt comes back, until the right PIN is entered.
            pin("654321", "OK");
            assertEquals("Wrong password. Please enter correct password.", answer("Yes"));
            pin("", "OK");
            assertEquals("Password cannot be empty.", answer("OK"));
            pin(PIN, "OK");
            signWithTestSigner();
        });
        File out = open(pdfFile(1).getPath(), "1", false, "", "DSC", "1|2|3");
        userDone();
        Pdfs.verified(Files.readAllBytes(out.toPath()));
    }

    @Test(timeout = 60000)
    public void cancelInThePinPromptCancels() throws Throwable {
        user(() -> {
            // Cancel in the PIN prompt ends the run with status "canceled" and no output file.
            pin("", "Cancel");
            assertEquals("Password prompt canceled.", answer("OK"));
        });
        File out = open(pdfFile(1).getPath(), "1", false, "", "DSC", "1|2|3");
        userDone();
        assertEquals("canceled", applet.getfinalStatus());
        assertFalse(out.exists());
    }

    @Test(timeout = 60000)
    public void signAsksForACertificateAndCancelEnds() throws Throwable {
        user(() -> {
            pin(PIN, "OK");
            // Sign without a selected row only warns. Cancel then asks whether to exit, and Yes
            // ends the run with status "canceled".
            click(Websigner.class, "Sign");
            assertEquals("Please select the certificate", answer("OK"));
            click(Websigner.class, "Cancel");
            assertEquals("Do you want to exit from Web Signer?", answer("Yes"));
        });
        File out = open(pdfFile(1).getPath(), "1", false, "", "DSC", "1|2|3");
        userDone();
        assertEquals("canceled", applet.getfinalStatus());
        assertFalse(out.exists());
    }

    @Test(timeout = 60000)
    public void theTrialHasEndedAndTheFilesAreRead() throws Throwable {
        // SimpleDateCheck returns false, and trialTest blocks on the "Trial version expired"
        // message until the user answers it.
        assertFalse(applet.SimpleDateCheck());
        user(() -> assertEquals("Trial version expired", answer("OK")));
        applet.trialTest();
        userDone();

        File in = pdfFile(1);
        byte[] bytes = Files.readAllBytes(in.toPath());
        // getbytes returns the file in Base64 and getFilecontent returns the same bytes as a
        // String. For a missing file both return null.
        assertArrayEquals(bytes, Base64.decodeBase64(WebsignerAppletPdf.getbytes(in.getPath())));
        assertEquals(new String(bytes), applet.getFilecontent(in.getPath()));
        assertNull(WebsignerAppletPdf.getbytes(in.getPath() + ".missing"));
        assertNull(applet.getFilecontent(in.getPath() + ".missing"));
    }
}
