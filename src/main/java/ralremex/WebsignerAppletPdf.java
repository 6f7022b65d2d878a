/*
 * Gives page scripts one signing entry point and a set of result getters. open() packs the call's
 * parameters into a WebsignerRequest, creates a WebsignerResponse bound to this applet, and runs
 * WebsignerPrivilegedAction through AccessController.doPrivileged. That action's file and network
 * access is therefore checked against this code's permissions rather than those of its callers.
 * The getters read the shared websignerResponse field, so they must be called after open(); most
 * map a null value to an empty string. Static helpers read files as text or base64, and a date
 * check reports trial status.
 */
package ralremex;

import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;

public class WebsignerAppletPdf extends JApplet {

    WebsignerRequest websignerRequest;
    /**
     * Both fields are replaced on each open() call; until the first call websignerResponse is
     * null, so any getter called earlier throws NullPointerException.
     */
    WebsignerResponse websignerResponse;
 	
    public void init() {
        super.init();
        System.out.println("Init of Applet");
    }   

    public void open(String tbs,String action,String outputFile,String signType,String coordinate,String pageNo,boolean paramEnableExpiryCheck,String paramRegexFilterIssuerName,String certificateType,String certClass,boolean cosign) {

    	// A new response per call means the getters stop seeing values from an earlier signing as
    	// soon as this line runs.
    	websignerResponse = new WebsignerResponse(this);    	
    	// The coordinate is static on WebsignerResponse, so every response shares it and the last
    	// open() call wins; main passes "500,100,600,180".
    	WebsignerResponse.setCoordinate(coordinate);
   
        // the action code travels in the pdfOutputFile slot, the output path in toBeDisplayed
        websignerRequest = new WebsignerRequest(tbs,action,outputFile,signType);
        websignerRequest.setSignType(signType);
        websignerRequest.setEnableExpiryCheck(paramEnableExpiryCheck);
        websignerRequest.setCertificateType(certificateType);
        websignerRequest.setCertificateClass(certClass);
        websignerRequest.setPageNo(pageNo);
        websignerRequest.setCosign(cosign);

        // Only a non-blank filter is stored; null, "" (as main passes) or whitespace leave the
        // request's filter null.
        if (paramRegexFilterIssuerName != null && paramRegexFilterIssuerName.trim().length() > 0) {
        	
        	websignerRequest.setRegexFilterIssuerName(paramRegexFilterIssuerName);
        	
        }
        
        WebsignerPrivilegedAction websignerPrivilegedAction = new WebsignerPrivilegedAction(websignerRequest,websignerResponse);
        // The action's return value is dropped; the only path back to this applet is the
        // websignerResponse handed to it.
        AccessController.doPrivileged(websignerPrivilegedAction);  
    }

    /**
     * Unlike the other getters, this one returns null when no status has been set, so callers must
     * handle null.
     */
    public String getfinalStatus() {
        if (websignerResponse.getFinalStatus() != null)
            return websignerResponse.getFinalStatus();
        else
        	return null;
    }

   /**
    * A missing PAN yields this fixed message instead of an empty string, so callers cannot test
    * for emptiness here.
    */
   public String getPanNumber() {
        if (websignerResponse.getPanNumber() != null)
            return websignerResponse.getPanNumber();
        else
        	return "Invalid PAN Number. Please check...";
    }

    public String getGeneratedSignature() {
        if (websignerResponse.getSignature() != null)
            return websignerResponse.getSignature();
        else
        	return "";
    }   

    public String getCommonName() {
    	if (websignerResponse.getCommonName() != null)
    		return websignerResponse.getCommonName();
    	else
    		return "";
    }
    
    public String getSerialNumber() {
    	if (websignerResponse.getSerialNumber() != null) {
    		System.out.println("SerialNumber>>>>>>>>>>>>>>>>>> "+websignerResponse.getSerialNumber());
    		return websignerResponse.getSerialNumber();
    	
    	} else
    		return "";
    }
    
    public String getSubjectDN() {
    	if (websignerResponse.getSubjectDN() != null) {
            System.out.println("SubjectDN "+websignerResponse.getSubjectDN());
    		return websignerResponse.getSubjectDN();
    	} else
    		return "";
    }
    
    public String getExpiryDate() {
    	if (websignerResponse.getExpiryDate() != null) {
    		return websignerResponse.getExpiryDate();
    	} else
    		return "";
    }
        
    public String getIssuedDate() {
    	if (websignerResponse.getIssuedDate() != null) {
    		return websignerResponse.getIssuedDate();
    	} else
    		return "";
    }

    public String getIssuerCommonName() {
    	if (websignerResponse.getIssuerCommonName() != null) {
    		return websignerResponse.getIssuerCommonName();
    	} else
    		return "";
    }
   
    public String getCountry() {
    	if (websignerResponse.getCountry() != null) {
    		return websignerResponse.getCountry();
    	} else
    		return "";
    }
    
    public String getEmail() {
    	if (websignerResponse.getEmail() != null) {
    		return websignerResponse.getEmail();
    	} else
    		return "";
    }
    
    public String getCertificateClass() {
    	if (websignerResponse.getCertificateClass() != null) {
    		return websignerResponse.getCertificateClass();
    	} else
    		return "";
    }
    /**
     * Returns true only while the current time is before midnight, in the default time zone, at
     * the start of the hard-coded end day parsed as dd/MM/yyyy; a parse failure also gives false.
     */
    public boolean SimpleDateCheck(){

        boolean isvalid = false;
        try{
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        String end = "04/10/2023";
        System.out.println("Trial ends on : "+end);
        Date enddate = dateFormat.parse(end);
        if (date.before(enddate)){
             isvalid = true;
        }
        else
            isvalid = false;
        }
        catch(Exception ex){
            isvalid = false;
            System.out.println("Error in Date validation");
        }
        return isvalid;
    }
    
    /**
     * Reads the whole file into an array sized by available() and decodes it with the platform
     * default charset; any exception is printed and null returned.
     */
    public String getFilecontent(String filename) {
        String content = null;
        try{
            FileInputStream fis = new FileInputStream(new File(filename));
            byte [] data =new byte[fis.available()];
            fis.read(data);
            fis.close();
            content = new String(data);
            
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return content;
        
    }
	        
	/**
	 * Same read as getFilecontent but returns base64 text, printing the byte count and the full
	 * encoded string; on failure it logs under WebsignerPrivilegedAction's logger and returns
	 * null.
	 */
	public static String getbytes(String path){
    String toBeSignedFile=null;
	FileInputStream fis=null;
	try{
	fis=new FileInputStream(path);
	byte [] pdfbytes=new byte[fis.available()];
	fis.read(pdfbytes);
	fis.close();
	System.out.println("pdfbytes.length-->"+pdfbytes.length);
	toBeSignedFile =  Base64.encodeBase64String(pdfbytes);
	System.out.println("Encoded pdfbytes-->"+toBeSignedFile);
	
	}
	catch(Exception ex){
		Logger.getLogger(WebsignerPrivilegedAction.class.getName()).log(Level.SEVERE, null, ex);
	}
	
	return toBeSignedFile;

}
	/**
	 * The check runs on a separate instance, but the expiry dialog is parented on this applet's
	 * rootPane.
	 */
	public void trialTest(){
         WebsignerAppletPdf websignerApplet = new WebsignerAppletPdf();
         boolean check = websignerApplet.SimpleDateCheck();
         if(!check){
             System.out.println("Trial version expired");
             JOptionPane.showMessageDialog(rootPane, "Trial version expired"); 
        }
         else
             System.out.println ("Using Trial version");
     }
   
    /**
     * Local run: init, a base64 encoding whose result is dropped, then open() with action "1" on a
     * local PDF, sign type "sign", class list "1|2|3" and cosign on.
     */
    public static void main(String args[]) {
        WebsignerAppletPdf websignerApplet = new WebsignerAppletPdf();
        websignerApplet.init();
	 getbytes("C:\\Users\\userone\\Desktop\\unsign\\sample.pdf");
        websignerApplet.open("C:\\Users\\usertwo\\Documents\\UNSIGNED\\1.pdf","1","C:\\Users\\usertwo\\Documents\\SIGNED\\sample3.pdf","sign","500,100,600,180","first",false,"","DSC","1|2|3",true);
     }
}
