package com.sap.security.core.server.vsi.api.exception;

import com.sap.localization.LocalizableTextFormatter;
import com.sap.security.core.server.vsi.api.Infection;

import java.util.Collection;

/**
 * Virus infection in the scanned object.
 */
public class VirusInfectionException extends VSIServiceException
	implements ExternalizableException
{

    private static final long serialVersionUID = -2177501201549429849L;

    private Collection m_Infections;
    /**
     * This field hides the superclass field of the same name, so the overrides below read this
     * copy, and the superclass getters would see only their own default of 127.
     */
    private int m_rc = 127;
    
	/**
	 * Constructor for <code>VirusInfectionException</code>.
	 * @param infections	Infections found during scan.
	 * @param cause			Throwable object.
	 */
	public VirusInfectionException(Collection infections, Throwable cause)
	{
		// This constructor leaves m_rc at 127, so codes come only from the message arguments.
		super(cause);
		this.m_Infections = infections;
	}
    
    /**
     * Constructor for <code>VirusInfectionException</code>.
     * @param infections    Infections found during scan.
     * @param idmsg         The IDMessage.
     * @param lastErrorRC   The last returned rc.
     * @param cause         Throwable object.
     */
    public VirusInfectionException(Collection infections, VSIServiceMessage idmsg, int lastErrorRC, Throwable cause)
    {
        super(idmsg, cause);
        this.m_Infections = infections;
        this.m_rc = lastErrorRC;
    }

	/**
	 * Get the infections found during virus scan.
	 * @return	Infections found during scan.
	 */
	public Infection[] getInfections()
	{
		if(m_Infections!=null)
		{
			// Throws ArrayStoreException if the collection holds anything other than Infection
			// objects.
			return (Infection[])m_Infections.toArray(new Infection[0]);
		}
		// Null becomes an empty array, so callers never receive null from this getter.
		return new Infection[0];
	}

	/**
	 * Get the infections found during virus scan single object by single object.
	 * @return	Infections found during scan.
	 */
	public Collection getInfectionCollection()
	{
		// Returns the stored collection itself, which may be null.
		return m_Infections;
	}
	
    public int getLastErrorRC() {
        if (m_rc != 127)
            return m_rc;
        
        // Same rule as the superclass: two arguments and a numeric key of at least 500 mean the
        // arguments are (code, key).
        if (((LocalizableTextFormatter) ((VSIServiceException)this).getIDMessage()).getArguments().length == 2
                && Integer.parseInt(((VSIServiceException)this).getIDMessage().getBaseMsg().getKey()) >= 500)
        {
            return ((Integer) ((LocalizableTextFormatter) ((VSIServiceException)this).getIDMessage()).getArguments()[0]).intValue();
        }

        return 127;
    }
    
    public String getLastErrorKey() {
        // An explicit code comes with no key, so the generic key is returned.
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
