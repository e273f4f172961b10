/*
 * Carries a numeric error code and an optional wrapped throwable, keeping the wrapped one in its
 * own field rather than as the standard cause. getMessage, toString and the PrintWriter stack
 * trace fold the code and the wrapped throwable's text into their output. wrapAndThrow, and fail
 * which delegates to it, turn any exception into one of these whose message is that exception's
 * class name. A private check treats twelve of the numbered codes as known.
 */
package com.quarenia.asf.websigner64.xmlcipher;

import java.io.PrintWriter;

import selnezo.libs.com.quarenia.tbsutil.stream.PrintStream;

public final class XmlCipherException extends Exception
{

	private static final long serialVersionUID = 1L;
	/**
	 * Set once by the constructor and returned by getErrorCode and getCode; any int is accepted,
	 * not just the values of the constants below.
	 */
	private int errorCode;
    /**
     * May be null; getMessage, printStackTrace(PrintWriter) and printDetail each branch on that
     * null check to decide whether to add the wrapped throwable's details.
     */
    private Throwable nestedThrowable;
    /**
     * Each constant holds the number in its name; they are static but not final, so reassigning
     * one would change what isKnownCode matches.
     */
    private static int ERROR_CODE_0 = 0;
    private static int ERROR_CODE_10 = 10;
    private static int ERROR_CODE_11 = 11;
    private static int ERROR_CODE_12 = 12;
    private static int ERROR_CODE_13 = 13;
    private static int ERROR_CODE_14 = 14;
    private static int ERROR_CODE_20 = 20;
    private static int ERROR_CODE_21 = 21;
    private static int ERROR_CODE_22 = 22;
    private static int ERROR_CODE_23 = 23;
    private static int ERROR_CODE_24 = 24;
    private static int ERROR_CODE_25 = 25;
    private static int ERROR_CODE_26 = 26;
    private static int ERROR_CODE_27 = 27;
    private static int ERROR_CODE_28 = 28;
    private static int ERROR_CODE_29 = 29;
    private static int ERROR_CODE_30 = 30;
    private static int ERROR_CODE_31 = 31;
    private static int ERROR_CODE_32 = 32;
    private static int ERROR_CODE_33 = 33;
    private static int ERROR_CODE_34 = 34;
    private static int ERROR_CODE_35 = 35;
    private static int ERROR_CODE_36 = 36;
    private static int ERROR_CODE_37 = 37;
    private static int ERROR_CODE_38 = 38;
    private static int ERROR_CODE_39 = 39;
    private static int ERROR_CODE_40 = 40;
    private static int ERROR_CODE_41 = 41;
    private static int ERROR_CODE_42 = 42;
    private static int ERROR_CODE_43 = 43;
    private static int ERROR_CODE_44 = 44;
    private static int ERROR_CODE_45 = 45;
    private static int ERROR_CODE_46 = 46;
    private static int ERROR_CODE_47 = 47;
    private static int ERROR_CODE_48 = 48;
    private static int ERROR_CODE_49 = 49;
    private static int ERROR_CODE_50 = 50;
    private static int ERROR_CODE_51 = 51;
    private static int ERROR_CODE_52 = 52;
    private static int ERROR_CODE_53 = 53;
    private static int ERROR_CODE_54 = 54;
    private static int ERROR_CODE_55 = 55;
    private static int ERROR_CODE_56 = 56;
    private static int ERROR_CODE_57 = 57;
    private static int ERROR_CODE_58 = 58;
    private static int ERROR_CODE_59 = 59;
    private static int ERROR_CODE_60 = 60;
    private static int ERROR_CODE_61 = 61;
    private static int ERROR_CODE_62 = 62;
    private static int ERROR_CODE_63 = 63;
    private static int ERROR_CODE_64 = 64;
    private static int ERROR_CODE_65 = 65;
    /**
     * Holds 65 like ERROR_CODE_65, so the two compare equal.
     */
    private static int ERROR_CODE_65_ALT = 65;
    private static int ERROR_CODE_66 = 66;
    private static int ERROR_CODE_67 = 67;
    private static int ERROR_CODE_68 = 68;
    private static int ERROR_CODE_69 = 69;
    private static int ERROR_CODE_70 = 70;
    private static int ERROR_CODE_71 = 71;
    private static int ERROR_CODE_72 = 72;
    private static int ERROR_CODE_73 = 73;
    private static int ERROR_CODE_74 = 74;
    private static int ERROR_CODE_75 = 75;
    private static int ERROR_CODE_76 = 76;
    private static int ERROR_CODE_77 = 77;
    private static int ERROR_CODE_78 = 78;
    private static int ERROR_CODE_79 = 79;
    private static int ERROR_CODE_80 = 80;
    private static int ERROR_CODE_81 = 81;
    private static int ERROR_CODE_82 = 82;
    private static int ERROR_CODE_83 = 83;
    private static int ERROR_CODE_84 = 84;
    private static int ERROR_CODE_85 = 85;
    private static int ERROR_CODE_86 = 86;
    private static int ERROR_CODE_87 = 87;
    private static int ERROR_CODE_88 = 88;
    private static int ERROR_CODE_89 = 89;
    private static int ERROR_CODE_90 = 90;
    private static int ERROR_CODE_91 = 91;
    private static int ERROR_CODE_92 = 92;
    private static int ERROR_CODE_93 = 93;
    private static int ERROR_CODE_94 = 94;
    private static int ERROR_CODE_95 = 95;
    private static int ERROR_CODE_96 = 96;
    private static int ERROR_CODE_97 = 97;
    private static int ERROR_CODE_98 = 98;
    private static int ERROR_CODE_99 = 99;
    private static int ERROR_CODE_100 = 100;
    private static int ERROR_CODE_101 = 101;
    private static int ERROR_CODE_102 = 102;
    private static int ERROR_CODE_103 = 103;
    private static int ERROR_CODE_104 = 104;
    private static int ERROR_CODE_105 = 105;
    private static int ERROR_CODE_106 = 106;
    private static int ERROR_CODE_107 = 107;
    private static int ERROR_CODE_108 = 108;
    private static int ERROR_CODE_109 = 109;
    private static int ERROR_CODE_110 = 110;
    private static int ERROR_CODE_111 = 111;
    private static int ERROR_CODE_112 = 112;
    private static int ERROR_CODE_113 = 113;
    private static int ERROR_CODE_114 = 114;
    private static int ERROR_CODE_115 = 115;
    private static int ERROR_CODE_116 = 116;
    private static int ERROR_CODE_117 = 117;

    /**
     * The message goes to Throwable while nestedThrowable is kept only in the field, so the
     * inherited getCause() returns null unless initCause is called separately.
     */
    public XmlCipherException(int errorCode, String message, Throwable nestedThrowable)
    {
        super(message);
        this.errorCode = errorCode;
        this.nestedThrowable = nestedThrowable;
    }

    public final int getErrorCode()
    {
        return errorCode;
    }

    /**
     * Returns true for exactly twelve codes: 53, 70, 71, 72, 78, 79, 80, 81, 82, 83, 84 and 94;
     * any other value, such as 65, gives false.
     */
    private boolean isKnownCode()
    {
        if(errorCode == ERROR_CODE_81 || errorCode == ERROR_CODE_70 || errorCode == ERROR_CODE_79 || errorCode == ERROR_CODE_82 || errorCode == ERROR_CODE_84 || errorCode == ERROR_CODE_78 || errorCode == ERROR_CODE_80 || errorCode == ERROR_CODE_53 || errorCode == ERROR_CODE_83 || errorCode == ERROR_CODE_72 || errorCode == ERROR_CODE_71 || errorCode == ERROR_CODE_94)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final Throwable getNestedThrowable()
    {
        return nestedThrowable;
    }

    /**
     * Aliases that return the same values as getErrorCode and getNestedThrowable.
     */
    public final int getCode() { return getErrorCode(); }
    public final Throwable getWrappedCause() { return getNestedThrowable(); }
    /**
     * Never returns normally; it throws whatever wrapAndThrow throws.
     */
    public static void fail(Exception nestedThrowable, int errorCode) throws XmlCipherException { wrapAndThrow(nestedThrowable, errorCode); }

    @Override
    public final String toString()
    {
        StringBuffer sb = new StringBuffer("ERROR: ");
        sb.append((new Integer(errorCode)).toString());
        // Uses the overridden getMessage, so with a nested throwable the code appears twice: code
        // 42 with message "java.io.IOException" gives "ERROR: 42 - ERROR: 42java.io.IOException;
        // nested exception is: " plus the nested toString.
        if(getMessage() != null)
        {
            sb.append(" - ");
            sb.append(getMessage());
        }
        return sb.toString();
    }

    @Override
    public final String getMessage()
    {
        // Without a nested throwable the constructor message is returned as is, possibly null,
        // which toString then leaves out.
        if(nestedThrowable == null)
        {
            return super.getMessage();
        } else
        {
            StringBuilder sb;
			(sb = new StringBuilder("ERROR: ")).append(errorCode);
            sb.append(super.getMessage());
            // The nested part starts on a new tab-indented line and uses the nested throwable's
            // toString, not its stack trace.
            sb.append("; nested exception is: \n\t");
            sb.append(nestedThrowable.toString());
            return sb.toString();
        }
    }

    /**
     * Holding the lock on ps keeps this line and the nested trace together for other code
     * synchronizing on the same stream; with no nested throwable it falls back to the inherited
     * trace.
     */
    private void printDetail(PrintStream ps)
    {
        if(nestedThrowable == null)
        {
            super.printStackTrace(ps);
        } else
        {
            synchronized(ps)
            {
                ps.println(this);
                nestedThrowable.printStackTrace(ps);
            }
        }
    }

    @Override
    public final void printStackTrace()
    {
        // System.err is a java.io.PrintStream, so this resolves to the inherited Throwable
        // overload, not the PrintWriter override below; that output shows nestedThrowable only
        // through toString, not its stack trace.
        printStackTrace(System.err);
    }

    @Override
    public final void printStackTrace(PrintWriter pw)
    {
        // With a nested throwable, prints this exception's toString line and then the nested
        // throwable's own stack trace instead of this one's frames, locking pw so the two parts
        // stay adjacent.
        if(nestedThrowable == null)
        {
            super.printStackTrace(pw);
        } else
        {
            synchronized(pw)
            {
                pw.println(this);
                nestedThrowable.printStackTrace(pw);
            }
        }
    }

    /**
     * The message is the nested exception's class name, e.g. java.io.FileNotFoundException; a null
     * nestedThrowable makes getClass() throw NullPointerException instead.
     */
    public static void wrapAndThrow(Exception nestedThrowable, int errorCode)
        throws XmlCipherException
    {
        throw new XmlCipherException(errorCode, nestedThrowable.getClass().getName(), nestedThrowable);
    }
}
