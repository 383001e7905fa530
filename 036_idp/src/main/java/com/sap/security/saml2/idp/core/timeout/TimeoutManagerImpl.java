/*
 * Wraps the timeout service looked up in JNDI under "timeout" and keeps its own set of every
 * listener registered through it. Registration and removal go straight to the service, and the
 * local set records which listeners unregisterListeners must later remove in one call.
 */
package com.sap.security.saml2.idp.core.timeout;

import com.sap.engine.services.timeout.TimeoutManager;
import com.sap.security.saml2.idp.api.timeout.ITimeoutListener;
import com.sap.security.saml2.idp.api.timeout.ITimeoutManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * TimeoutManagerImpl is a SAP implementation of <code>ITimeoutManager</code>.
 */
public class TimeoutManagerImpl implements ITimeoutManager
{
  /**
   * A HashSet, so registering the same listener twice keeps one entry, and unregisterListeners
   * unregisters it once.
   */
  private Collection<ITimeoutListener> _listeners = null;

  private TimeoutManager _timeoutManager = null;

  public TimeoutManagerImpl() throws NamingException
  {
    _listeners = new HashSet<ITimeoutListener>();
    Properties props = new Properties();
    props.setProperty("domain", "true");
    Context ctx = new InitialContext(props);
    // A NamingException here escapes the constructor, so no instance exists without the service.
    _timeoutManager = (TimeoutManager) ctx.lookup("timeout");
  }

  public void registerTimeoutListener(ITimeoutListener listener, boolean waitForTimeoutEvent, long delayTime, long repeatTime, long occurrences, boolean systemThread)
  {
    _listeners.add(listener);
    _timeoutManager.registerTimeoutListener(listener, waitForTimeoutEvent, delayTime, repeatTime, occurrences, systemThread);
  }

  public void unregisterListeners()
  {
    for (ITimeoutListener listener : _listeners)
    {
      _timeoutManager.unregisterTimeoutListener(listener);
    }
    // Cleared only after the loop, so an exception thrown by the service partway through leaves
    // the set unchanged.
    _listeners.clear();
  }

  public void unregisterTimeoutListener(ITimeoutListener listener)
  {
    _timeoutManager.unregisterTimeoutListener(listener);
    _listeners.remove(listener);
  }

}
