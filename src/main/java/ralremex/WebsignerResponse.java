/*
 * Result holder created per open() call and passed through WebsignerPrivilegedAction to the
 * Websigner, while the applet's getters read from it. Each certificate field starts null until
 * set, and the applet's getters turn null into a default. The coordinate is static, so all
 * instances share one value, which each open() overwrites.
 */
package ralremex;

public class WebsignerResponse {

    /**
     * Back-reference to the applet that created this response, so code holding only the response
     * can reach it.
     */
    WebsignerAppletPdf applet;
    String signature;
    /**
     * Null until set; the applet's getPanNumber then returns a fixed message instead.
     */
    String panNumber;
    String commonName=null;
    String serialNumber =null;
    String subjectDN=null;
    String expiryDate=null;
    String issuedDate=null;
    String issuerCommonName=null;
    String country=null;
    String email=null;
    String certificateClass=null;
    /**
     * Null until set, and the applet's getfinalStatus passes that null straight to its caller.
     */
    String finalStatus;
    public String getFinalStatus() {
        return finalStatus;
    }
    public void setFinalStatus(String finalStatus) {
        this.finalStatus = finalStatus;
    }

    public void setPanNumber(String panNumber) {
        this.panNumber = panNumber;
    }

    public String getPanNumber() {
        return panNumber;
    }
    
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public WebsignerResponse(WebsignerAppletPdf applet) {
        this.applet = applet;
    }

    public WebsignerAppletPdf getApplet() {
        return applet;
    }
    
     /**
      * Static and set before the request is built, so it reaches the signer outside
      * WebsignerRequest; a later open() replaces it for everyone.
      */
     static String coordinate;
     
     /**
      * Prints the value on every set.
      */
     public static void setCoordinate(String val){
        System.out.println("value of coordinates from setter is:"+val);
	coordinate = val;
     }
     
     /**
      * Prints the value on every read, including null before any open() call.
      */
     public static String getCoordinate(){
        System.out.println("value of coordinates from getter is:"+coordinate);
	return coordinate;
     }
     public void setCommonName(String commonName) {
            this.commonName = commonName;
    }

    public String getCommonName() {
            return commonName;
    }
    
    public void setSerialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
            return serialNumber;
    }
    public void setSubjectDN(String subjectDN) {
            this.subjectDN = subjectDN;
    }

    public String getSubjectDN() {
            return subjectDN;
    }
    public void setExpiryDate(String expiryDate) {
            this.expiryDate = expiryDate;
    }

    public String getExpiryDate() {
            return expiryDate;
    }
    public void setIssuedDate(String issuedDate) {
            this.issuedDate = issuedDate;
    }

    public String getIssuedDate() {
            return issuedDate;
    }	
    public void setIssuerCommonName(String issuerCommonName) {
            this.issuerCommonName = issuerCommonName;
    }

    public String getIssuerCommonName() {
            return issuerCommonName;
    }
    public void setCountry(String country) {
            this.country = country;
    }

    public String getCountry() {
            return country;
    }
    public void setEmail(String email) {
            this.email = email;
    }

    public String getEmail() {
            return email;
    }
    public void setCertificateClass(String certificateClass) {
            this.certificateClass = certificateClass;
    }

    /**
     * Holds the class from the signing result, separate from the requested class list carried by
     * WebsignerRequest.
     */
    public String getCertificateClass() {
            return certificateClass;
    }
    
}
