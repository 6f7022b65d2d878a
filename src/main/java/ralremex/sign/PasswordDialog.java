/*
 * Asks for the token password in an application-modal dialog. Showing it blocks the caller until
 * OK or Cancel hides it, and the caller then reads getSelectedOption and getPassword.
 */
package ralremex.sign;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PasswordDialog extends JDialog {

    private final JPasswordField passwordField = new JPasswordField(20);
    /**
     * Stays CANCEL unless OK is pressed, so closing the window from its frame also counts as
     * cancel.
     */
    private String selectedOption = "CANCEL";

    public PasswordDialog(Window parent, String message) {
        super(parent, "Token Password", ModalityType.APPLICATION_MODAL);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                selectedOption = "OK";
                // Hiding the dialog instead of disposing it keeps the field readable after the
                // dialog returns.
                setVisible(false);
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(new JLabel(message), BorderLayout.NORTH);
        getContentPane().add(passwordField, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in the password field presses OK.
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(parent);
    }

    public char[] getPassword() {
        return passwordField.getPassword();
    }

    public String getSelectedOption() {
        return selectedOption;
    }
}
