/*
 * Carries the error flag and message of an S/MIME operation result. isError and getError read the
 * same field, and the setters let either value change after construction.
 */
package com.quarenia.asf.websigner64.bl.util.sign.smime;

public class SMIMEResultInfo 
{
    private  boolean error;
    private  String message;

    public boolean isError()
    {
        return error;
    }

     public boolean getError()
    {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    
    public SMIMEResultInfo(boolean error, String message)
    {
        this.error   = error;
        this.message = message;

    }
    
}
