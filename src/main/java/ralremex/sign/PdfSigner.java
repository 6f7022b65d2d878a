/*
 * Signs a PDF read from is and writes the signed revision to os using an iText 5 PdfStamper in
 * append mode. sign opens the reader, creates the signature stamper, sets the key, certificate
 * chain and sign date on the appearance and, when isVisible, places the appearance on pages chosen
 * by pagelevelselection. setVisibleSignature puts the signature field on the first chosen page and
 * draws the same appearance on the others. The certification level is set last, from cosign, just
 * before close writes the output.
 */
package ralremex.sign;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.error_messages.MessageLocalization;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;

import ralremex.WebsignerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.commons.codec.binary.Base64;

public class PdfSigner  {

  

    public static void sign(InputStream is, OutputStream os, PrivateKey key, Certificate[] certificates, String ownerPassword, boolean isVisible, Rectangle signRectangle, int[] signatureOnPage, String reason, String location, String pagelevelselection, WebsignerResponse response, boolean cosign) {

        PdfReader reader = null;

        // A blank or whitespace-only password counts as none; otherwise the trimmed password is
        // passed as bytes in the platform default charset.
        if (ownerPassword != null && ownerPassword.trim().length() != 0) {
            try {
                reader = new PdfReader(is, ownerPassword.trim().getBytes());
            } catch (IOException ex) {
                // IOException is wrapped in iText's unchecked ExceptionConverter, so sign declares
                // no checked exceptions.
                throw new ExceptionConverter(ex);
            }
        } else {
            try {
                reader = new PdfReader(is);
            } catch (IOException ex) {
                throw new ExceptionConverter(ex);
            }
        }

    	
        PdfStamper stp = null;

        try {
            // '\0' keeps the source PDF version, a null temp file keeps the revision in memory,
            // and append mode true leaves earlier revisions and any existing signatures intact.
            stp = PdfStamper.createSignature(reader, os, '\0', null, true);
        } catch (IOException ex) {
            throw new ExceptionConverter(ex);
        } catch (DocumentException ex) {
            throw new ExceptionConverter(ex);
        }

        int m = 1;

        int pages = reader.getNumberOfPages();

        // Create new Image object
          Image img = null;
        
   try {

       // The image is looked up on the classpath; any failure here is only printed, and img stays
       // null.
       URL imageURL = PdfSigner.class.getClassLoader().getResource("images/emsigner1.png");
     img = Image.getInstance(imageURL);
  
   }catch(Exception e){
       System.out.println("Error : "+e.getLocalizedMessage());
   }
      
   BaseFont bf = null;
      
   try {
   // Helvetica with WinAnsi encoding; a failure is only printed and bf stays null.
   bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, BaseFont.EMBEDDED);
   }catch(Exception e){
       System.out.println("Error : "+e.getLocalizedMessage());
   }

       img.setAbsolutePosition(350, 0);

       img.setTransparency(new int[]{0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF});
        PdfSignatureAppearance sap = stp.getSignatureAppearance();
        // No CRLs are passed; WINCER_SIGNED selects iText's Windows-certificate style signature
        // filter.
        sap.setCrypto(key, certificates, null,
                PdfSignatureAppearance.WINCER_SIGNED);
        // The sign date is the current time in the default time zone.
        sap.setSignDate(Calendar.getInstance());

        // 20 random bytes Base64-encode to a 28-character field name, so a new signature field is
        // unlikely to reuse a name already in the document.
        Random random = new Random();
        byte[] signnamebytes = new byte[20];
        random.nextBytes(signnamebytes);
       
        String pageNumber = "";
        List<Integer> pagesToBeSignedList = new ArrayList<Integer>();
        int totalPages = reader.getNumberOfPages();
        int pageToBeSigned = 0;
        int i = 0;
        
        System.out.println("tot:"+totalPages);

        // Collects every page from 1 to totalPages, and contains keeps duplicates out; a 3-page
        // document gives [1, 2, 3].
        for (int j = 1; j <= totalPages; j++) {

            pageToBeSigned = j;

            if (pageToBeSigned > 0) {

                if (!pagesToBeSignedList.contains(pageToBeSigned)) {
                    System.out.println("pagetbs"+pageToBeSigned);

                    pagesToBeSignedList.add(pageToBeSigned);

                }
            }
        }

        if (pagesToBeSignedList != null) {
            
            System.out.println("list::"+pagesToBeSignedList.size());

            // The caller's signatureOnPage is replaced by that full page list, so with an empty
            // selection the appearance goes on every page.
            signatureOnPage = new int[pagesToBeSignedList.size()];

            for (int pageToSign : pagesToBeSignedList) {

                signatureOnPage[i] = pageToSign;
                i = i + 1;

            }
        }
       
        if (isVisible) {
        	
        	// An empty selection uses the caller's signRectangle; any other selection takes its
        	// rectangle from WebsignerResponse.getCoordinate().
        	if (pagelevelselection.isEmpty()) {
               
                try { // this is the visible signature
                		
                	setVisibleSignature(stp, sap, signRectangle,signatureOnPage, Base64.encodeBase64String(signnamebytes));
                    
                    sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
                } catch (IllegalArgumentException ex) {
                    // An invalid page is only printed; the field set on the first page remains and
                    // signing continues.
                    ex.printStackTrace();
                }

            } else {
            	
            	
            	List <Integer> pagesList = new ArrayList<>();

                String cordinates = WebsignerResponse.getCoordinate();
                // Expects "x1,y1,x2,y2", e.g. "36,36,200,100" gives a rectangle from (36,36) to
                // (200,100); fewer than four parts throws ArrayIndexOutOfBoundsException.
                String[] coords = cordinates.split(",");
               
                float x1 = Float.valueOf(coords[0]);
                float y1 = Float.valueOf(coords[1]);
                float x2 = Float.valueOf(coords[2]);
                float y2 = Float.valueOf(coords[3]);
                List<Rectangle> signRect;
               
                
                int pages2[] = new int[totalPages];
                int page[] = new int[1];
                int mutipages[] = null;
                String pageLevel []= pagelevelselection.split(",");
                mutipages = new int [pageLevel.length];
                signRect = new ArrayList<Rectangle>();
            	 
            	 // Keywords match case-insensitively; anything else is read as a comma-separated
            	 // page list.
            	 if(pagelevelselection.equalsIgnoreCase("first")) {
 	           	    pages2[0] = 1;
 	           	    page[0] = pages2[0];
 		            setVisibleSignature(stp, sap, new Rectangle(x1,y1, x2, y2), page,Base64.encodeBase64String(signnamebytes));

 		            sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
 		            
 	            }
 	            else if(pagelevelselection.equalsIgnoreCase("last")) {

 	           	    pages2[0] = totalPages;
 	           	    page[0] = pages2[0];
 		            setVisibleSignature(stp, sap, new Rectangle(x1,y1, x2, y2), page, Base64.encodeBase64String(signnamebytes));

 		            sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

 	             }
 	            else if(pagelevelselection.equalsIgnoreCase("all")) {
 	           	 
 	           	 
 	           	// pages2 becomes 1..totalPages, e.g. [1, 2, 3, 4] for four pages.
 	           	for(int j = 0; j < totalPages; j++) {
	           	 
	           	   pages2[j] = j+1;
	           	 }
                setVisibleSignature(stp, sap, new Rectangle(x1,y1, x2, y2), pages2, Base64.encodeBase64String(signnamebytes));
                sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

 	             }
 	            else if(pagelevelselection.equalsIgnoreCase("even")) {
 	           	 
 	            		// Returns before stp.close(), so no signed revision is written to os.
 	            		if(totalPages<2) {
 	           			System.out.println("invalid page no");
 	           			return;
 	           		}
 	           	 
 	           	    
 	           	    // totalPages/2 slots hold exactly the even pages; 5 pages gives 2 slots,
 	           	    // filled with 2 and 4.
 	           	    int  evenpages[] = new int [totalPages/2] ;
 	           	    
 	           	    System.out.println("total pages: "+totalPages);
 	           	  
 	           		int k=0;
 	           	    for(int j = 1; j <= totalPages; j++) {
 	           	    
 	           		if(j%2==0) {
 	           		     
 	           			
 	           			evenpages[k] = j;
 	           			System.out.println("k:"+k);
 	           			k++;
 	           			System.out.println("page to sign: "+pages2[k]);
 	           		}
 	           		
 	           	}
 	                System.out.println("pages:"+pages2);
 	           	
 	                setVisibleSignature(stp, sap, new Rectangle(x1,y1, x2, y2), evenpages, Base64.encodeBase64String(signnamebytes));
 	    		    sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
 	             }
 	            else if(pagelevelselection.equalsIgnoreCase("odd")) {
 	           	 
 	           	 
 	           	 // Odd pages collected in order; 5 pages gives [1, 3, 5].
 	           	 for(int j = 1; j <= totalPages; j++) {
 	           			
 	           		if(j%2!=0) {
 	           			pagesList.add(j);
 	           			
 	           		}
 	           		
 	           	}
 	           	 
 	          
 	            int oddpages[] = new int[pagesList.size()];
 	           	 
 	           	 for (int j = 0; j< pagesList.size(); j++) {
 	           		 
 	           		 oddpages[j] = pagesList.get(j);
 	           	 }
 	           	 
 	           	 setVisibleSignature(stp, sap, new Rectangle(x1,y1, x2, y2), oddpages,Base64.encodeBase64String(signnamebytes));
 	           	 sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);

 	             }
 	            else {
 	           	 
 	           	// Each token becomes a page number, e.g. "2,4" gives [2, 4]; a non-numeric token
 	           	// throws NumberFormatException, which is not caught here.
 	           	for (int j =0; j<pageLevel.length; j++) {
 	           		
 	           		 System.out.println("page "+pageLevel[j]);

 	           		 // Tokens are trimmed, so "1, 2" reads as pages 1 and 2.
 	           		 mutipages[j] = Integer.valueOf(pageLevel[j].trim());
 	           		 signRect.add(new Rectangle(x1,y1, x2, y2));
     	           }
 	           	setVisibleSignature(stp, sap, new Rectangle(x1,y1, x2, y2), mutipages, Base64.encodeBase64String(signnamebytes));

 	            sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
 	           	
 	           	 
 	            }
            }
        }
        
        // Runs after every branch, so it replaces the NOT_CERTIFIED set above; without cosign the
        // signature certifies the document with no changes allowed, so later changes, including
        // further signatures, break that certification.
        if (cosign) {
        	sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
        } else {
            sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);
        }

        // Throwing here only wraps the checked iText and IO exceptions as ExceptionConverter.
        try {
			// Closing writes the signed revision to os. Failures are thrown to the caller.
			stp.close();
		} catch (DocumentException ex) {
			throw new ExceptionConverter(ex);
		} catch (IOException ex) {
			throw new ExceptionConverter(ex);
		}
    }
    
    // The signature field stands on the first listed page; each other listed page shows the same
    // appearance at the same rectangle.
    private static void setVisibleSignature(PdfStamper stp, PdfSignatureAppearance sap, Rectangle rect, int[] pages, String fieldName) {
        // The field named fieldName is created on pages[0]; an empty pages array throws
        // ArrayIndexOutOfBoundsException.
        sap.setVisibleSignature(rect, pages[0], fieldName);
        try {
            for (int j = 1; j < pages.length; j++) {
                // Only the entries after the first are checked here against the range 1..page
                // count.
                if (pages[j] < 1 || pages[j] > stp.getReader().getNumberOfPages()) {
                    throw new IllegalArgumentException(MessageLocalization.getComposedMessage("invalid.page.number.1", pages[j]));
                }
                // These copies are drawn content anchored at the rectangle's lower-left corner,
                // not further signature fields.
                stp.getOverContent(pages[j]).addTemplate(sap.getAppearance(), rect.getLeft(), rect.getBottom());
            }
        } catch (DocumentException ex) {
            throw new ExceptionConverter(ex);
        }
    }
}
