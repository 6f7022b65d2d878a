// The web page's part, now that no browser's Java plug-in hosts the applet: creates the applet,
// calls init() and open(...) with the eleven arguments of the command line, prints every getter
// and exits. With -Dsignpage.os.name=... it takes the branch of that system, set once AWT runs.
import ralremex.WebsignerAppletPdf;

public class SignPage {

    public static void main(String[] args) {
        WebsignerAppletPdf applet = new WebsignerAppletPdf();
        applet.init();
        if (System.getProperty("signpage.os.name") != null) {
            System.setProperty("os.name", System.getProperty("signpage.os.name"));
        }
        applet.open(args[0], args[1], args[2], args[3], args[4], args[5], Boolean.parseBoolean(args[6]),
                args[7], args[8], args[9], Boolean.parseBoolean(args[10]));
        System.out.println("finalStatus: " + applet.getfinalStatus());
        System.out.println("generatedSignature: " + applet.getGeneratedSignature().length() + " characters of Base64");
        System.out.println("commonName: " + applet.getCommonName());
        System.out.println("serialNumber: " + applet.getSerialNumber());
        System.out.println("subjectDN: " + applet.getSubjectDN());
        System.out.println("issuedDate: " + applet.getIssuedDate());
        System.out.println("expiryDate: " + applet.getExpiryDate());
        System.out.println("issuerCommonName: " + applet.getIssuerCommonName());
        System.out.println("country: " + applet.getCountry());
        System.out.println("email: " + applet.getEmail());
        System.out.println("certificateClass: " + applet.getCertificateClass());
        System.out.println("panNumber: " + applet.getPanNumber());
        System.exit(0);
    }
}
