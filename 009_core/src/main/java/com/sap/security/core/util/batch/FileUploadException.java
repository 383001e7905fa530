/*
 * Checked exception carrying a description; its package-private constructor restricts creation to
 * this package.
 */
package com.sap.security.core.util.batch;

/**
 * Exception class
 */
public class FileUploadException extends Exception
{
    static final long serialVersionUID = -3839738575416986660L;

    FileUploadException(String desc)
    {
        super(desc);
    }
}// end FileUploadException
