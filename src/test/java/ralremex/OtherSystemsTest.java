/*
 * Runs the signing page on the Windows and Mac branches by setting os.name after the applet is
 * constructed. After each test it restores os.name and removes the added Windows provider. Each
 * test first starts a user thread that answers the dialogs, then makes the page's blocking open
 * call, then waits for the user to finish.
 */
package ralremex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emascertviewer.CertViewer;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import mscapi.SunMSCAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ralremex.sign.Websigner;

/**
 * The Windows branch, with the Windows store's stand-in serving the file of scripts/make-token.sh,
 * and the Mac branch with the SoftHSM2 token. os.name is set once AWT has started (the applet is made).
 */
public class OtherSystemsTest extends UiTest {

    /**
     * The real value, read once when the class loads, which restore puts back.
     */
    private static final String OS_NAME = System.getProperty("os.name");

    @Before
    public void registerTheWindowsStore() {
        // A SunMSCAPI provider is added before each test so that the Windows branch finds its
        // store.
        Security.addProvider(new SunMSCAPI());
    }

    @After
    public void restore() {
        System.setProperty("os.name", OS_NAME);
        Security.removeProvider("SunMSCAPI");
    }

    private List<String> listed(boolean expiryCheck, String issuerRegex, String certificateType, String certClass) throws Throwable {
        List<String> rows = new ArrayList<String>();
        // The user records the listed names, then cancels and confirms, so open returns without
        // signing.
        user(() -> {
            rows.addAll(certificates());
            click(Websigner.class, "Cancel");
            answer("Yes");
        });
        open(pdfFile(1).getPath(), "1", expiryCheck, issuerRegex, certificateType, certClass);
        userDone();
        // Sorted so that the assertions do not depend on the store's alias order.
        Collections.sort(rows);
        return rows;
    }

    @Test(timeout = 120000)
    public void windowsListsTheStoresCertificatesThatPassEachFilter() throws Throwable {
        System.setProperty("os.name", "Windows 10");
        // With no filter four certificates show. expiryCheck drops Old Signer, the issuer pattern
        // keeps only Test Signer, DSC drops Encipher Only, and the class pattern drops Unclassed
        // Signer.
        assertEquals(Arrays.asList("Encipher Only", "Old Signer", "Test Signer", "Unclassed Signer"), listed(false, "", "", ""));
        assertEquals(Arrays.asList("Encipher Only", "Test Signer", "Unclassed Signer"), listed(true, "", "", ""));
        assertEquals(Arrays.asList("Test Signer"), listed(false, "CN=Test", "", ""));
        assertEquals(Arrays.asList("Old Signer", "Test Signer", "Unclassed Signer"), listed(false, "", "DSC", ""));
        assertEquals(Arrays.asList("Encipher Only", "Old Signer", "Test Signer"), listed(false, "", "", "1|2|3"));
    }

    @Test(timeout = 60000)
    public void windowsShowsTheSelectedCertificateAndSigns() throws Throwable {
        System.setProperty("os.name", "Windows 10");
        user(() -> {
            click(Websigner.class, "View Certificate");
            assertEquals("Please select the certificate", answer("OK"));
            select("Test Signer");
            click(Websigner.class, "View Certificate");
            JTable fields = find(CertViewer.class, JTable.class, null);
            assertEquals(Pdfs.signer().getCertificate().getSubjectDN().getName(), fields.getModel().getValueAt(0, 1));
            // The viewer is modal, so it is hidden on the event thread before Sign is clicked.
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(fields).setVisible(false));
            click(Websigner.class, "Sign");
        });
        // These filters still keep Test Signer, the certificate selected above.
        File out = open(pdfFile(1).getPath(), "1", true, "", "DSC", "1|2|3");
        userDone();
        Pdfs.verified(Files.readAllBytes(out.toPath()));
    }

    @Test(timeout = 60000)
    public void macSignsWithTheTokenAfterThePinPrompt() throws Throwable {
        System.setProperty("os.name", "Mac OS X");
        user(() -> {
            // Unlike Windows, the Mac branch opens the token and asks for its PIN first.
            pin(PIN, "OK");
            assertTrue(certificates().contains("Test Signer"));
            signWithTestSigner();
        });
        File out = open(pdfFile(1).getPath(), "1", false, "", "DSC", "1|2|3");
        userDone();
        Pdfs.verified(Files.readAllBytes(out.toPath()));
    }
}
