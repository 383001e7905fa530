package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Hashtable;

import javax.naming.directory.InitialDirContext;

/**
 * Tracks whether the main LDAP server answers, by opening an InitialDirContext with the stored
 * environment and looking up the empty name. In thread mode, startCheck runs a background thread
 * that repeats this check every _checktime milliseconds and writes the result to the shared
 * _available flag. stopCheck suspends that thread, and isMasterAvailable only reads the flag.
 * Without a thread, isMasterAvailable runs the check itself, at most once per _checktime while the
 * server is marked unavailable.
 */
public class LDAPMasterCheck {

  private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/LDAPMasterCheck.java#3 $ from $DateTime: 2008/03/21 20:02:15 $ ($Change: 23411 $)";

  private static IUMTrace _trace = null;

  private boolean _available = false;
  private Hashtable _env = null;
  private long _checktime = 0;
  private long _lastCheck = 0;
  private boolean _useThread = false;

  private Thread check = null;

  public LDAPMasterCheck (Hashtable env, long time, boolean useThread) {
    _available = false;
    // Cloned so that later changes to the caller's table do not change the environment used for
    // checks.
    _env = (Hashtable)env.clone();
    _checktime = time;
    _useThread = useThread;
    _trace = InternalUMFactory.getTrace(VERSIONSTRING);
  }

  /**
   * Marks the server unavailable and resets the wait. In thread mode, one thread is reused: it is
   * resumed if still alive and started otherwise.
   */
  public void startCheck () {
    _lastCheck = System.currentTimeMillis();
    _available = false;
    if (_useThread) {
      if (check == null) {
        check = new Thread(new CheckServerThread(),"master_server_check");
      }
      if (check.isAlive()) {
        check.resume();
      } else {
        check.start();
      }
    }
  }

  /**
   * In thread mode this relies on startCheck having already created the thread.
   */
  public void stopCheck () {
    if (_useThread) {
      check.suspend();
    }
  }

  /**
   * Example: with _checktime 60000 and _lastCheck 1000, a retry happens only once the clock passes
   * 61000. After a lookup succeeds, the flag stays true with no further checks until startCheck
   * clears it.
   */
  public boolean isMasterAvailable () {
    if (_useThread) {
      return _available;
    } else {
      // without a thread the server is checked again once the check time has passed
      if (!_available && (_lastCheck + _checktime < System.currentTimeMillis())) {
        try {
          // The timestamp is set before the attempt, so a failed lookup also waits a full interval
          // before the next try.
          _lastCheck = System.currentTimeMillis();
          InitialDirContext ctx = new InitialDirContext(_env);
          if (ctx != null) {
            ctx.lookup("");
            ctx.close();
            _available = true;
            _trace.errorT("checkAvailability","Main server available again");
          }
        } catch (Exception e) {
          _trace.warningT("checkAvailability",e);
          _trace.warningT("checkAvailability",new StringBuffer().append("Exception ").append(e.getMessage()).append(" when checking availability of main server, not available").toString());
          _available = false;
        }
      }
      return _available;
    }
  }

  private class CheckServerThread implements Runnable {

    public CheckServerThread () {
    }

    public void run () {
      try {
        // Loops until interrupted, whether the interrupt is seen here or thrown from sleep into
        // the catch below.
        while (!Thread.interrupted()) {
          if (_trace.beDebug()) _trace.debugT("run","checking availability of main server");
          _available = checkAvailability();
          if (_trace.beDebug()) _trace.debugT("run",new StringBuffer().append("main ldap server available :").append(_available).toString());
          Thread.sleep(_checktime);
        }
      } catch (InterruptedException e) {
        if (_trace.beInfo()) {
          _trace.infoT("ClientServerThread.run",e);
          StringBuffer sb = new StringBuffer();
          sb.append("Interrupted exception while ClientServerThread checks availability of master server");
          sb.append(" [Exeption: ").append(e.getMessage()).append("]");
          _trace.infoT("ClientServerThread.run", sb.toString() );
        }
      }
    }

    private boolean checkAvailability () {
      boolean avail = false;
      try {
        InitialDirContext ctx = new InitialDirContext(_env);
        if (ctx != null) {
          ctx.lookup("");
          ctx.close();
          avail = true;
          if (_trace.beInfo()) _trace.infoT("checkAvailabilty","main server available");
        }
      } catch (Exception e) {
        _trace.infoT("checkAvailability",e);
        _trace.infoT("checkAvailability",new StringBuffer().append("exception ").append(e.getMessage()).append(" when checking availability of main server, main server not available").toString());
        avail = false;
      }
      return avail;
    }
  }
}
