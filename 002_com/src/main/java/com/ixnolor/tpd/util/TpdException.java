package com.ixnolor.tpd.util;

/**
 * Error of a trading partner directory: a partner that cannot be found or read, or a failing
 * backend call. May carry the exception that caused it.
 */
public class TpdException extends Exception {

    public TpdException() {
        super();
    }

    public TpdException(String msg) {
        super(msg);
    }

    /**
     * The nested exception becomes the standard cause, so it shows up in printed stack traces.
     */
    public TpdException(String msg, Throwable nested) {
        super(msg, nested);
    }

    public TpdException(Throwable nested) {
        super(nested);
    }
}
