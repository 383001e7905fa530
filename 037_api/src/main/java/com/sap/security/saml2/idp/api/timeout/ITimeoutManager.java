/*
 * Declares how listeners are registered with a start delay, repeat interval and number of
 * occurrences, and unregistered one at a time or all together.
 */
package com.sap.security.saml2.idp.api.timeout;


/**
 * Runs timeout listeners of the IdP periodically.
 */
public interface ITimeoutManager {

	public void registerTimeoutListener(ITimeoutListener listener, boolean waitForTimeoutEvent, long delayTime, long repeatTime, long occurrences, boolean systemThread);

	public void unregisterListeners();

	public void unregisterTimeoutListener(ITimeoutListener listener);

}
