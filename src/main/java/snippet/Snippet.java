/*
 * Loads the PKCS#11 library at dllPath through the JDK's internal wrapper and, for each slot
 * holding a token, prints the token info, opens a read-write serial session, logs in as user and
 * closes the session in finally. importImage returns "success" once any slot gets through login,
 * otherwise "failure"; exceptions are printed and swallowed. main passes its first argument as the
 * library path.
 */
package snippet;

import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Snippet {

    public String importImage(String imageData, String dllPath) {

        String status = "failure";

        try {

            // These are JVM-wide system properties, so they stay set for the rest of the process.
            System.setProperty("com.sun.security.auth.module.KeyStoreLoginModule", "required");
            System.setProperty("keyStoreURL", "NONE");
            System.setProperty("keyStoreType", "PKCS11");
            System.setProperty("protected", "true");

            System.out.println("dllFile " + dllPath);

            // The fourth argument false means the wrapper calls C_Initialize itself; no init
            // arguments are passed.
            PKCS11 p11 = PKCS11.getInstance(dllPath, "C_GetFunctionList", null, false);

            // true lists only slots with a token present.
            long[] slots = p11.C_GetSlotList(true);

            System.out.println("slots " + Arrays.toString(slots));

            for (int j = 0; j < slots.length; j++) {

                CK_TOKEN_INFO tokenInfo = p11.C_GetTokenInfo(slots[j]);
                System.out.println("Token found at position " + j + " label " + new String(tokenInfo.label).toUpperCase().trim() + " model " + new String(tokenInfo.model).toUpperCase().trim() + " manufacturerID " + new String(tokenInfo.manufacturerID).toUpperCase().trim() + " utcTime " + new String(tokenInfo.utcTime).toUpperCase().trim() + " serial " + new String(tokenInfo.serialNumber).toUpperCase().trim());
                long session = p11.C_OpenSession(slots[j], PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);

                System.out.println("Session ID : " + session);

                try {

                CK_SESSION_INFO sessionInfo = p11.C_GetSessionInfo(session);
                System.out.println("Slot No : " + sessionInfo.slotID);

                // The PIN is null, so no PIN is sent from this code.
                p11.C_Login(session, PKCS11Constants.CKU_USER, null);
                System.out.println("logged in");

                    System.out.println("image added");

                    status = "success";
                } finally {

                    // Runs even if login throws; that exception then reaches the outer catch and
                    // ends the loop over the remaining slots.
                    p11.C_CloseSession(session);
                    System.out.println("closing session");

                }
            }
        } catch (Exception ex) {
// status is left as it was, so a success from an earlier slot is still returned.
System.out.println(ex.getMessage());

        }
        
        return status;
    }
    public static void main(String[] args) {

     Snippet snippet = new Snippet();
     // args[0] is required; running with no arguments throws ArrayIndexOutOfBoundsException.
     snippet.importImage("jhdsafh", args[0]);
    
    }

}
