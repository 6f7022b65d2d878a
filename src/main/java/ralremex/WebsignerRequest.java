/*
 * Mutable holder for one signing request. The constructor sets the four core strings and setters
 * fill the rest. WebsignerAppletPdf fills one from page parameters, and WebsignerPrivilegedAction
 * builds a second one in which tbs holds the converted payload instead of the original path, URL
 * or base64 text.
 */
package ralremex;

public class WebsignerRequest {
    
    /**
     * Input in the first request, converted payload in the second; may be null or
     * "errorreadingfile" after a failed read.
     */
    String tbs;
    String pdfOutputFile;
    String toBeDisplayed;
    String certificateType;
    String signType;
    String certificateClass;
    String pageNo;
    /**
     * Both booleans default to false when their setters are never called.
     */
    boolean cosign;
    boolean enableExpiryCheck;
    /**
     * Null unless open() received a non-blank filter.
     */
    String regexFilterIssuerName;
    
    
    public boolean isCosign() {
        return cosign;
    }

    public void setCosign(boolean cosign) {
        this.cosign = cosign;
    }


    public String getPageNo() {
        return pageNo;
    }

    public void setPageNo(String pageNo) {
        this.pageNo = pageNo;
    }

    

    public String getCertificateClass() {
        return certificateClass;
    }

    public void setCertificateClass(String certificateClass) {
        this.certificateClass = certificateClass;
    }
    public String getSignType() {
        return signType;
    }

    public void setSignType(String SignType) {
        this.signType = SignType;
    }


    public String getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(String certificateType) {
        this.certificateType = certificateType;
    }

    public String getToBeDisplayed() {
        return toBeDisplayed;
    }

    public void setToBeDisplayed(String toBeDisplayed) {
        this.toBeDisplayed = toBeDisplayed;
    }

    public String getPdfOutputFile() {
        return pdfOutputFile;
    }

    public void setPdfOutputFile(String pdfOutputFile) {
        this.pdfOutputFile = pdfOutputFile;
    }

    public WebsignerRequest(String tbs,String pdfOutputFile,String toBeDisplayed,String signtype) {
        this.tbs = tbs;
        this.pdfOutputFile = pdfOutputFile;
        this.toBeDisplayed = toBeDisplayed;
        this.signType = signtype;
    }

    public String getTbs() {
        return tbs;
    }

    public String getRegexFilterIssuerName() {
        return regexFilterIssuerName;
    }

    public boolean isEnableExpiryCheck() {
        return enableExpiryCheck;
    }

    public void setEnableExpiryCheck(boolean enableExpiryCheck) {
        this.enableExpiryCheck = enableExpiryCheck;
    }

    public void setRegexFilterIssuerName(String regexFilterIssuerName) {
        this.regexFilterIssuerName = regexFilterIssuerName;
    }

}
