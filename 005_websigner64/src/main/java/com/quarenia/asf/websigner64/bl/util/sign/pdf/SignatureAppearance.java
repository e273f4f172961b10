/*
 * Holds the rectangle, page, signer name, font, background image and status-display setting for a
 * visible PDF signature, and builds them from the hosting web page. getSignatureAppearance first
 * hands back and clears any instance queued through setNextSA. Otherwise it reads the page's
 * objPdfSignatureAppearance JavaScript object through the applet context and converts each member,
 * using toInteger for numbers and an inline conversion for the font size. It then copies into a
 * fresh instance only the values that pass its checks. Any failure while reading ends in a logged
 * trace and a null result rather than an exception.
 */
package com.quarenia.asf.websigner64.bl.util.sign.pdf;

import com.quarenia.asf.websigner64.bl.util.UtilLogs;

import java.applet.Applet;

import netscape.javascript.JSObject;

import selnezo.libs.com.quarenia.tbsutil.logs.Log;

public class SignatureAppearance
{
    /**
     * Shared by all instances; getSignatureAppearance uses it to trace why it returned null, at
     * level 20 when there is no usable context and level 10 for any other failure.
     */
    private static Log     log                 = UtilLogs.getLog(SignatureAppearance.class);

    //rectangulo posición
    private Integer leftLowerCornerX;
    /**
     * Together with leftLowerCornerX these four form the signature rectangle;
     * getSignatureAppearance sets all four or leaves all four null.
     */
    private Integer leftLowerCornerY;
    private Integer rightUpperCornerX;
    private Integer rightUpperCornerY;

    /**
     * When read from the page without a value this becomes 1.
     */
    private Integer page;
    private String signerName; 
    private String fontName;
    private Float fontSize;
    private String imageBackground;
    /**
     * Kept as whatever text the page member converts to, not as a boolean.
     */
    private String displaySignatureStatus;

    public final static int DEFAULTSIZE = 12; 
    /**
     * The fourteen standard PDF base font names, from Courier through ZapfDingbats.
     */
    public final static String COURIER            = "Courier";
    public final static String COURIER_BOLD       = "Courier-Bold";
    public final static String COURIER_OBLIQUE    = "Courier-Oblique";
    public final static String COURIER_BOLDOBLIQUE= "Courier-BoldOblique";
    public final static String HELVETICA          = "Helvetica";
    public final static String HELVETICA_BOLD     = "Helvetica-Bold";
    public final static String HELVETICA_OBLIQUE  = "Helvetica-Oblique";
    public final static String HELVETICA_BOLDOBLIQUE = "Helvetica-BoldOblique";
    public final static String TIMES_ROMAN        = "Times-Roman";
    public final static String TIMES_BOLD         = "Times-Bold";
    public final static String TIMES_ITALIC       = "Times-Italic";
    public final static String TIMES_BOLDITALIC   = "Times-BoldItalic";
    public final static String SYMBOL             = "Symbol";
    public final static String ZAPFDINGBATS       = "ZapfDingbats"; 
    
    /**
     * Copies all ten values as given, with no checks, so nulls are accepted.
     */
    public SignatureAppearance(Integer leftLowerCornerX, Integer leftLowerCornerY, Integer rightUppperCornerX, 
            Integer rightUpperCornerY, Integer page, String signerName, String fontName,
            Float fontsize, String imageBackground,String displaySignatureStatus) {
        
        this.leftLowerCornerX = leftLowerCornerX;
        this.leftLowerCornerY = leftLowerCornerY;
        this.rightUpperCornerX = rightUppperCornerX;
        this.rightUpperCornerY = rightUpperCornerY;
        this.page = page;
        this.signerName = signerName;
        this.fontName = fontName;
        this.fontSize = fontsize;
        this.imageBackground = imageBackground;
        this.displaySignatureStatus = displaySignatureStatus;
    }
    
    /**
     * Leaves every field null; getSignatureAppearance starts from this and fills only the values
     * that pass its checks.
     */
    public SignatureAppearance(){}

    public Integer getLeftLowerCornerX() {
        return leftLowerCornerX;
    }

    public void setLeftLowerCornerX(Integer leftLowerCornerX) {
        this.leftLowerCornerX = leftLowerCornerX;
    }

    public Integer getLeftLowerCornerY() {
        return leftLowerCornerY;
    }

    public void setLeftLowerCornerY(Integer leftLowerCornerY) {
        this.leftLowerCornerY = leftLowerCornerY;
    }

    public Integer getRightUpperCornerX() {
        return rightUpperCornerX;
    }

    public void setRightUpperCornerX(Integer rightUpperCornerX) {
        this.rightUpperCornerX = rightUpperCornerX;
    }

    public Integer getRightUpperCornerY() {
        return rightUpperCornerY;
    }

    public void setRightUpperCornerY(Integer rightUpperCornerY) {
        this.rightUpperCornerY = rightUpperCornerY;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        this.signerName = signerName;
    }

    public Float getFontSize() {
        return fontSize;
    }

    public void setFontSize(Float fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getImageBackground() {
        return imageBackground;
    }

    public void setImageBackground(String imageBackground) {
        this.imageBackground = imageBackground;
    }

    public String getDisplaySignatureStatus() {
        return displaySignatureStatus;
    }

    public void setDisplaySignatureStatus(String displaySignatureStatus) {
        this.displaySignatureStatus = displaySignatureStatus;
    }

    /**
     * One-shot override shared by all callers: the next getSignatureAppearance call returns it and
     * resets it to null, so a second call reads the page again.
     */
    public static SignatureAppearance nextSA;
    
    public static void setNextSA(SignatureAppearance sa)  {
        nextSA = sa;
    }
    
    /**
     * The argument is typed Object but must be an Applet whose context can be cast to JSObject;
     * otherwise the result is null.
     */
    public static SignatureAppearance getSignatureAppearance(Object applet) 
    {
        // Clearing nextSA before returning makes a queued appearance apply to exactly one call.
        if(nextSA!=null) {
            SignatureAppearance retval=nextSA;
            nextSA=null;
            return retval;
        }
        
        try
        {
            SignatureAppearance sag = new SignatureAppearance();
            
            JSObject window = null;
            try
            {
                window = (JSObject)((Applet)applet).getAppletContext(); // sin plug-in (Java 11+): la ventana de la página es el contexto del applet, si el host lo da como JSObject
            }
            catch (ClassCastException ex)
            {
                log.writeTrace(20, "No se asocio SignatureAppearance a esta firma");
                // Reached when the argument is not an Applet or its context is not a JSObject, so
                // there is no page to read.
                return null; 
            }
            JSObject objSa = (JSObject)window.getMember("objPdfSignatureAppearance");
            // Each coordinate may arrive as String, Double, Float or Integer; for example "10.8"
            // becomes 10, and an empty string or any other type becomes null.
            Integer iLeftLowerCornerX = toInteger(objSa.getMember("iLeftLowerCornerX"));
            Integer iLeftLowerCornerY = toInteger(objSa.getMember("iLeftLowerCornerY"));
            Integer iRightCorner = toInteger(objSa.getMember("iRightUpperCornerX"));
            Integer iUpperCorner = toInteger(objSa.getMember("iRightUpperCornerY"));
            // If any of these three members is null, toString throws and the catch below turns the
            // whole call into null.
            String bDisplaySignatureStatus = objSa.getMember("bDisplaySignatureStatus").toString();
            Integer iPage = toInteger(objSa.getMember("iPage"));
            String sSignerName = objSa.getMember("sSignerName").toString();
            String sFontName = objSa.getMember("sFontName").toString();
            Float fFontSize=null;
            Object tmp;
            if((tmp=objSa.getMember("fFontSize"))!=null) {
                if(tmp instanceof String)
                {
                    if (!tmp.equals("")) {
                        // A non-numeric string such as "abc" throws NumberFormatException, which
                        // the outer catch turns into null; an empty string leaves the size null.
                        fFontSize = new Float((String) tmp);
                    }
                }
                else if(tmp instanceof Double) {
                    // A Double such as 11.5 is narrowed to the float 11.5, while types not listed
                    // here, such as Long, leave the size null.
                    fFontSize = new Float(((Double)tmp).doubleValue());
                }
                else if(tmp instanceof Float) {
                     fFontSize = (Float)tmp;
                }
                else if(tmp instanceof Integer) {
                    fFontSize = new Float(((Integer) tmp).floatValue());
                }
            }
            String sImageBackground=null;
            tmp=objSa.getMember("sImageBackGroud");
            // When the member is absent the background stays null; otherwise any object is turned
            // into text.
            if(tmp!=null) {
                sImageBackground = tmp.toString();
            }

            // The rectangle is applied only when all four coordinates are non-null, so one missing
            // corner leaves the whole rectangle unset.
            if ((iLeftLowerCornerX != null && !iLeftLowerCornerX.equals("")) &&
                    (iLeftLowerCornerY != null && !iLeftLowerCornerY.equals("")) &&
                    (iRightCorner != null && !iRightCorner.equals("")) &&
                    (iUpperCorner != null && !iUpperCorner.equals(""))) {
                sag.setLeftLowerCornerX(iLeftLowerCornerX);
                sag.setLeftLowerCornerY(iLeftLowerCornerY);
                sag.setRightUpperCornerX(iRightCorner);
                sag.setRightUpperCornerY(iUpperCorner);
            }
            if (iPage != null && !iPage.equals("")) sag.setPage(iPage);
            else sag.setPage(new Integer("1"));
            if (sSignerName != null && !sSignerName.equals("")) {
                sag.setSignerName(sSignerName);
            }
            if (sFontName != null && !sFontName.equals("")) {
                sag.setFontName(sFontName);
            }
            if (fFontSize != null && !fFontSize.equals("")) {
                sag.setFontSize(fFontSize);
            }
            // A value ending in "undefined", such as the text of an unset JavaScript variable, is
            // treated as absent.
            if (sImageBackground != null && !sImageBackground.equals("") && !sImageBackground.endsWith("undefined")) {
                sag.setImageBackground(sImageBackground);
            }
            if (bDisplaySignatureStatus != null && !bDisplaySignatureStatus.equals("") && !bDisplaySignatureStatus.endsWith("undefined")) {
                sag.setDisplaySignatureStatus(bDisplaySignatureStatus);
            }
            
            return sag;
        }
        catch(Throwable e) {
            log.writeTrace(10, "No se tiene en cuenta la apariencia");
            return null;
        }
    }
    
    @Override
    public String toString() {
        // Joins nine fields with dots and leaves out displaySignatureStatus; for example 10, 20,
        // 200, 80, page 1, no signer, "Helvetica" and 12.0f give
        // "10.20.200.80.1.null.Helvetica.12.0.null".
        String retval= leftLowerCornerX + "." + leftLowerCornerY + "." + rightUpperCornerX + "." + rightUpperCornerY + "." +
            page + "." + signerName + "." + fontName + "." + fontSize + "." + imageBackground;
        return retval;
    }

    /**
     * Numeric strings are parsed as Double and then truncated toward zero, so "-3.9" gives -3.
     * Null, an empty string or any other type gives null, and a non-numeric string throws
     * NumberFormatException.
     */
    private static Integer toInteger(Object o) {
        if(o!=null) {
            if(o instanceof String && !o.equals("")) {
                Double d = new Double((String)o);
                return new Integer(d.intValue());
            }
            else if(o instanceof Double) {
                return new Integer(((Double)o).intValue());
            }
            else if(o instanceof Float) {
                return new Integer(((Float)o).intValue());
            }
            else if(o instanceof Integer) {
                return (Integer)o;
            }
        }
        return null;
    }

    /**
     * Follows the same rules as toInteger but keeps the fraction, so "2.5" gives 2.5f and a Double
     * is narrowed to float.
     */
    private static Float toFloat(Object o) {
        if(o!=null) {
            if(o instanceof String && !o.equals("")) {
                Float f = new Float((String)o);
                return f;
            }
            else if(o instanceof Double) {
                return new Float(((Double)o).doubleValue());
            }
            else if(o instanceof Float) {
                return (Float)o;
            }
            else if(o instanceof Integer) {
                return new Float(((Integer)o).floatValue());
            }
        }
        return null;
    }
}
