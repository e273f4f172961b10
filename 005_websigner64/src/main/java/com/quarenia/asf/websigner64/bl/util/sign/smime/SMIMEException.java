package com.quarenia.asf.websigner64.bl.util.sign.smime;

/** Exception encapsulating any error happen during a S/MIME operation.
 *  Useful to add more contextual information to an exception.
 */
public class SMIMEException
        extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept apart from Throwable's cause chain. It is null when the message-only
     * constructor is used.
     */
    private Exception underlyingException;

    public SMIMEException(String message)
    {

        super(message);


    }

    public SMIMEException(String message, Exception ex)
    {

        super(message);

        this.underlyingException = ex;

    }

    public Exception
            getUnderlyingException() {

        return underlyingException;
    }

}
