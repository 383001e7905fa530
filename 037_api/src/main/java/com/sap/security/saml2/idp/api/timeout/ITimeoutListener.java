package com.sap.security.saml2.idp.api.timeout;

import com.sap.engine.services.timeout.TimeoutListener;


/**
 * Called by the ITimeoutManager: check() decides whether timeout() runs.
 */
public interface ITimeoutListener extends TimeoutListener {

	public boolean check();

	public void timeout();

}
