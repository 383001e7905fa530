package com.sap.security.core.util.batch;

import com.sap.security.api.UMException;

/**
 * This exception is thrown when a batch operation was not successful
 */
public class BatchException
	extends UMException
{
    static final long serialVersionUID = -8667451547946976984L;

	/**
	 * Carries only a message and no cause, so the underlying exception is lost when one is
	 * wrapped.
	 */
	public BatchException(String msg)
	{
        super(msg);
	}
}
