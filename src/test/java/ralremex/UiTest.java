package ralremex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import ralremex.sign.PasswordDialog;
import ralremex.sign.Websigner;

/**
 * A test of what the page and the user do: the test calls the applet as the page does, while a
 * second thread, the user, answers the dialogs that open.
 */
public abstract class UiTest {

    protected static final String PIN = "123456";

    protected interface Steps {
        void run() throws Exception;
    }

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    protected final WebsignerAppletPdf applet = new WebsignerAppletPdf();
    private Thread user;
    private volatile Throwable failure;

    protected void user(Steps steps) {
        user = new Thread(() -> {
            try {
                steps.run();
            } catch (Throwable t) {
                failure = t;
                SwingUtilities.invokeLater(UiTest::disposeWindows);
            }
        });
        user.start();
    }

    /** Waits for the user to finish, and fails as the user failed. */
    protected void userDone() throws Throwable {
        user.join(30000);
        if (failure != null) {
            throw failure;
        }
    }

    protected File pdfFile(int pages) throws Exception {
        return Files.write(File.createTempFile("doc", ".pdf", folder.getRoot()).toPath(), Pdfs.pdf(pages)).toFile();
    }

    /** The page's call, with the signature visible on the first page; the output file is out.pdf. */
    protected File open(String tbs, String action, boolean expiryCheck, String issuerRegex, String certificateType, String certClass) {
        File out = new File(folder.getRoot(), "out.pdf");
        applet.open(tbs, action, out.getPath(), "sign", "400,100,550,160", "first", expiryCheck, issuerRegex, certificateType, certClass, true);
        return out;
    }

    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(UiTest::disposeWindows);
    }

    private static void disposeWindows() {
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
    }

    /** Waits for a showing component of the type, inside an owner of the given type, with the text if one is given. */
    protected static <T extends Component> T find(Class<?> owner, Class<T> type, String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                T found = window.isShowing() ? search(window, owner.isInstance(window) ? null : owner, type, text) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text + " in a " + owner.getSimpleName());
    }

    private static <T extends Component> T search(Component c, Class<?> owner, Class<T> type, String text) {
        if (owner == null && type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = search(child, owner == null || owner.isInstance(child) ? null : owner, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button, and returns once the click is handled or has opened a modal dialog. */
    protected static void click(Class<?> owner, String button) throws Exception {
        AbstractButton found = find(owner, AbstractButton.class, button);
        SwingUtilities.invokeLater(found::doClick);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Answers the message box that shows with the button, and returns its message. */
    protected static String answer(String button) throws Exception {
        JOptionPane pane = find(JOptionPane.class, JOptionPane.class, null);
        String message = String.valueOf(pane.getMessage());
        click(JOptionPane.class, button);
        return message;
    }

    protected static void pin(String pin, String button) throws Exception {
        JPasswordField field = find(PasswordDialog.class, JPasswordField.class, null);
        SwingUtilities.invokeAndWait(() -> field.setText(pin));
        click(PasswordDialog.class, button);
    }

    /** The rows of the certificate list, each its "Issued To". */
    protected static List<String> certificates() throws Exception {
        TableModel model = find(Websigner.class, JTable.class, null).getModel();
        List<String> rows = new ArrayList<String>();
        for (int row = 0; row < model.getRowCount(); row++) {
            rows.add((String) model.getValueAt(row, 0));
        }
        return rows;
    }

    protected static void select(String issuedTo) throws Exception {
        JTable table = find(Websigner.class, JTable.class, null);
        int row = certificates().indexOf(issuedTo);
        SwingUtilities.invokeAndWait(() -> table.setRowSelectionInterval(row, row));
    }

    /** The user signs with the certificate issued to "Test Signer". */
    protected static void signWithTestSigner() throws Exception {
        select("Test Signer");
        click(Websigner.class, "Sign");
    }
}
