package com.sap.localization;

import com.sap.exception.BaseException;

/**
 * Signals that an exception of some sort has occured during the localization.
 */
public class LocalizationException extends BaseException {

    private static final long serialVersionUID =-2456541955842185607L;

    public LocalizationException() {
        super();
    }

    /**
     * Wraps the runtime failure that formatLocal caught when the pattern key is null.
     */
    public LocalizationException(Throwable nestedException) {
        super(nestedException);
    }
}
