/*
 * Runs a recurring cleanup of expired IdP sessions as a timeout listener.
 * startSessionCleanupProcess creates the single instance once, keeps the service handles and
 * registration arguments in static fields, and registers it with the timeout manager using the
 * configured interval converted to milliseconds. Each timeout() call first re-registers the
 * listener if that interval changed. It then opens a transaction, takes a lock, and goes through
 * every configuration whose IdP is enabled, either logging out expired sessions grouped by subject
 * or terminating them directly. Any exception is logged as a warning and not rethrown.
 */
package com.sap.security.saml2.idp.core.session;

import com.sap.engine.services.applocking.LogicalLocking;
import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.exception.IdPFatalException;
import com.sap.security.saml2.idp.api.locking.ILocking;
import com.sap.security.saml2.idp.api.locking.IdPLockingException;
import com.sap.security.saml2.idp.api.persistence.IDatabaseAccess;
import com.sap.security.saml2.idp.api.persistence.IDatabaseContext;
import com.sap.security.saml2.idp.api.session.IIdPSession;
import com.sap.security.saml2.idp.api.session.ISessionManagement;
import com.sap.security.saml2.idp.api.slo.ISLOService;
import com.sap.security.saml2.idp.api.timeout.ITimeoutListener;
import com.sap.security.saml2.idp.api.timeout.ITimeoutManager;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SessionManagementCleanupProcess implements ITimeoutListener {
   private static final Location LOC = Location.getLocation(SessionManagementCleanupProcess.class);
   private static final String LOCK_NAME_EXPIRED_SESSION_CLEANUP = "SEC/SAML2/IDP/Session_Cleanup";
   private static final String LOCK_ARG_EXPIRED_SESSION_CLEANUP = "InProcess";
   /**
    * Stays null until the first start call; once it is set, later start calls do nothing.
    */
   private static SessionManagementCleanupProcess _instance = null;
   private static IIdPService _idpService = null;
   private static ITimeoutManager _timeoutManager = null;
   private static ILocking _locking = null;
   /**
    * Interval in milliseconds from the last registration, or -1 before start. For example, 30
    * minutes becomes 30 * 60 * 1000 = 1,800,000.
    */
   private static int _lastCleanTimeout = -1;
   /**
    * These three values are stored so that re-registering in timeout() passes the same arguments
    * as the first registration.
    */
   private static boolean _waitForTimeoutEvent = false;
   private static long _occurrences = 0L;
   private static boolean _systemThread = false;
   /**
    * Chosen at start: true ends expired sessions through the SLO service, and false terminates
    * them directly through session management.
    */
   private boolean _sendSLORequestsToSPs = false;

   private SessionManagementCleanupProcess() {
   }

   /**
    * Synchronized so that concurrent calls cannot create two instances. Once an instance exists,
    * the arguments of any later call are ignored.
    */
   public static synchronized void startSessionCleanupProcess(boolean waitForTimeoutEvent, IIdPService idpService, long occurrences, boolean systemThread, boolean sendSLORequestsToSPs) throws SAML2ConfigurationException {
      if (_instance == null) {
         _idpService = idpService;
         _locking = idpService.getLocking();
         _waitForTimeoutEvent = waitForTimeoutEvent;
         _occurrences = occurrences;
         _systemThread = systemThread;
         _instance = new SessionManagementCleanupProcess();
         _instance._sendSLORequestsToSPs = sendSLORequestsToSPs;
         _lastCleanTimeout = _idpService.getGlobalSettings().getExpiredIdPSessionsCleanTimeoutInMinutes() * 60 * 1000;
         _timeoutManager = _idpService.getTimeoutManager();
         _timeoutManager.registerTimeoutListener(_instance, _waitForTimeoutEvent, _lastCleanTimeout, _lastCleanTimeout, _occurrences, _systemThread);
      }

   }

   public boolean check() {
      return true;
   }

   public void timeout() {
      try {
         // Read again on every tick so that a changed setting takes effect without restarting. It
         // is compared with the interval from the last registration.
         int currentTimeout = _idpService.getGlobalSettings().getExpiredIdPSessionsCleanTimeoutInMinutes() * 60 * 1000;
         if (_lastCleanTimeout != currentTimeout) {
            if (LOC.beDebug()) {
               LOC.debugT("Found new session cleanup timeout. Old value was {0} new value is {1}.", new Object[]{_lastCleanTimeout, currentTimeout});
            }

            _lastCleanTimeout = currentTimeout;
            if (LOC.beDebug()) {
               LOC.debugT("Unregistering session cleanup timeout listener {0}.", new Object[]{_instance});
            }

            // Unregistering and then registering again with the stored flags applies the new
            // interval to later ticks.
            _timeoutManager.unregisterTimeoutListener(_instance);
            if (LOC.beDebug()) {
               LOC.debugT("Re-registering session cleanup timeout listener {0}.", new Object[]{_instance});
            }

            _timeoutManager.registerTimeoutListener(_instance, _waitForTimeoutEvent, _lastCleanTimeout, _lastCleanTimeout, _occurrences, _systemThread);
         }

         IDatabaseAccess dbAccess = _idpService.getDatabaseAccess();
         IDatabaseContext dbContext = null;
         ISessionManagement sessionManagement = _idpService.getSessionManagement();
         Collection<SAML2Config> configurations = SAML2CfgFactory.getSAML2GlobalConfig().getSAML2Configurations();

         try {
            dbContext = dbAccess.beginTransaction(false);

            // Only one cleanup process may run at a time
            try {
               // The lock lives as long as the transaction, so it is released when the transaction
               // commits or rolls back.
               _locking.lock(LogicalLocking.LIFETIME_TRANSACTION, "SEC/SAML2/IDP/Session_Cleanup", "InProcess", 'U', 1);
            } catch (IdPLockingException e) {
               LOC.traceThrowableT(Severity.DEBUG, "Did not get lock for clean-up of expired IdP sessions, probably because another clean-up process is already running. No need to continue here.", e);
               // Returning here still runs the finally block, which rolls back the transaction.
               return;
            }

            Iterator configIterator = configurations.iterator();

            // The inner do-while skips configurations whose IdP is disabled. Committing and
            // returning once the iterator is exhausted is the only normal way out of these loops.
            while(true) {
               while(true) {
                  SAML2Config cfg;
                  do {
                     if (!configIterator.hasNext()) {
                        dbAccess.commitTransaction(dbContext);
                        return;
                     }

                     cfg = (SAML2Config)configIterator.next();
                  } while(!cfg.getLocalProvidersConfiguration().isIdentityProviderEnabled());

                  if (LOC.beDebug()) {
                     LOC.debugT("Starting session cleanup for IdP {0}", new Object[]{cfg.getLocalProvidersConfiguration().getLocalIdP().getName()});
                  }

                  if (this._sendSLORequestsToSPs) {
                     Collection<IIdPSession> expiredSessions = sessionManagement.getExpiredSessions(cfg);
                     if (expiredSessions != null) {
                        // Sessions are grouped by subject so that one logout call covers all of
                        // that subject's expired sessions. For example, sessions A1 and A2 of
                        // subject a plus B1 of subject b lead to two calls.
                        Map<String, Collection<IIdPSession>> sessionsBySubject = new HashMap<>();
                        Iterator iterator = expiredSessions.iterator();

                        while(iterator.hasNext()) {
                           IIdPSession session = (IIdPSession)iterator.next();
                           String subjectID = session.getSubjectID();
                           Collection<IIdPSession> sessionsOfCurrentSubject = sessionsBySubject.get(subjectID);
                           if (sessionsOfCurrentSubject == null) {
                              sessionsOfCurrentSubject = new ArrayList<>(1);
                              sessionsBySubject.put(subjectID, sessionsOfCurrentSubject);
                           }

                           sessionsOfCurrentSubject.add(session);
                        }

                        ISLOService sloService = _idpService.getSLOService();
                        iterator = sessionsBySubject.values().iterator();

                        while(iterator.hasNext()) {
                           Collection<IIdPSession> sessions = (Collection)iterator.next();

                           try {
                              // A failure for one subject is caught so that the remaining subjects
                              // are still logged out. Session IDs are collected only when debug
                              // tracing is on.
                              sloService.handleLocalLogoutRequest(cfg, sessions, "urn:oasis:names:tc:SAML:2.0:logout:global-timeout", true);
                           } catch (IdPFatalException e) {
                              if (LOC.beDebug()) {
                                 Collection<String> sessionIDs = new ArrayList<>(sessions.size());
                                 Iterator sessionIterator = sessions.iterator();

                                 while(sessionIterator.hasNext()) {
                                    IIdPSession session = (IIdPSession)sessionIterator.next();
                                    sessionIDs.add(session.getID());
                                 }

                                 LOC.traceThrowableT(Severity.DEBUG, "Logout of the following expired local IdP sessions failed: {0}.", new Object[]{sessionIDs}, e);
                              }
                           }
                        }
                     }
                  } else {
                     sessionManagement.terminateExpiredSessions(cfg);
                  }

                  if (LOC.beDebug()) {
                     LOC.debugT("Finished session cleanup for IdP {0}", new Object[]{cfg.getLocalProvidersConfiguration().getLocalIdP().getName()});
                  }
               }
            }
         } finally {
            // Runs on every exit, including after the commit and after the early return when the
            // lock is not obtained.
            dbAccess.rollbackTransaction(dbContext);
         }
      } catch (Exception e) {
         // Catching every exception keeps a failed run from reaching the timeout manager. Message
         // 000062 and the stack trace are written only when warnings are enabled.
         if (SimpleLogger.isWritable(Severity.WARNING, LOC)) {
            SimpleLogger.log(Severity.WARNING, IdPResourceAccessor.CATEGORY, LOC, "ASJ.saml20_idp.000062", IdPResourceAccessor.getTraceMessage("ASJ.saml20_idp.000062"), new Object[0]);
            SimpleLogger.traceThrowable(Severity.WARNING, LOC, e, "ASJ.saml20_idp.000062", IdPResourceAccessor.getTraceMessage("ASJ.saml20_idp.000062"), new Object[0]);
         }
      }

   }
}
