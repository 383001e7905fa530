package com.sap.security.core.server.vsi.api.exception;

import com.sap.localization.LocalizableTextFormatter;
import com.sap.security.core.server.vsi.api.ScanError;

import java.util.Collection;

/**
 * Virus scan exception scan of the object returns error.
 */
public class VirusScanException extends VSIServiceException
	implements ExternalizableException
{

    private static final long serialVersionUID = 767595368807300482L;

    private Collection m_ScanErrors;
    
    /**
     * This field hides the superclass field, so the overrides below must read this copy.
     */
    private int m_rc = 127;
    
	/**
	 * Constructor for <code>VirusScanException</code>.
	 * 
	 * @param errors	Errors occured during scan.
	 * @param cause		Throwable object.
	 */
	public VirusScanException(Collection errors, Throwable cause)
	{
		// Leaves m_rc at 127, so the code is taken from the message arguments.
		super(cause);
		this.m_ScanErrors = errors;
	}
    
    /**
     * Constructor for <code>VirusScanException</code>.
     * @param errors        Errors occured during scan.
     * @param idmsg         The IDMessage.
     * @param lastErrorRC   The last returned rc.
     * @param cause         Throwable object.
     */
    public VirusScanException(Collection errors, VSIServiceMessage idmsg, int lastErrorRC, Throwable cause)
    {
        super(idmsg, cause);
        this.m_ScanErrors = errors;
        this.m_rc = lastErrorRC;
    }
    
	/**
	 * Get the errors occured during virus scan.
	 * @return	Errors occured during virus scan.
	 */
	public ScanError[] getScanErrors()
	{
		if(m_ScanErrors!=null)
		{
			// Throws ArrayStoreException if the collection holds anything other than ScanError
			// objects.
			return (ScanError[])m_ScanErrors.toArray(new ScanError[0]);
		}
		// Null becomes an empty array.
		return new ScanError[0];

	}

    /**
	 * Get the errors found during virus scan single object by single object.
	 * @return	Errors found during scan.
	 */
	public Collection getScanErrorCollection()
	{
		// Returns the stored collection itself, which may be null.
		return m_ScanErrors;
	}
    
    public int getLastErrorRC() {
        if (m_rc != 127)
            return m_rc;
        
        // Two arguments and a numeric key of at least 500 mean the arguments are (Integer code,
        // String key); a non-numeric key throws NumberFormatException.
        if (((LocalizableTextFormatter) ((VSIServiceException)this).getIDMessage()).getArguments().length == 2
                && Integer.parseInt(((VSIServiceException)this).getIDMessage().getBaseMsg().getKey()) >= 500)
        {
            return ((Integer) ((LocalizableTextFormatter) ((VSIServiceException)this).getIDMessage()).getArguments()[0]).intValue();
        }

        return 127;
    }
    
    public String getLastErrorKey() {
        // An explicit code carries no key, so the generic key is returned.
        if (m_rc != 127)
            return "VSI_E_UNKNOWN_ERROR";
        
        if (((LocalizableTextFormatter) ((VSIServiceException)this).getIDMessage()).getArguments().length == 2
                && Integer.parseInt(((VSIServiceException)this).getIDMessage().getBaseMsg().getKey()) >= 500)
        {
            return (String) ((LocalizableTextFormatter) ((VSIServiceException)this).getIDMessage()).getArguments()[1];
        }

        return "VSI_E_UNKNOWN_ERROR";
    }

}
