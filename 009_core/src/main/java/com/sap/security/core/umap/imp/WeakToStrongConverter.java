/*
 * Converts stored user mapping data from weak to strong encryption in the background and reports
 * progress through static fields shared by every caller and thread. startConversion checks for a
 * key, marks the run as started and launches a MainThread. That thread checks the crypto mode and
 * collects systems from every registered landscape. It then queries UME_STRINGS for principals
 * flagged as weakly encrypted per system, queues them, and starts worker threads that pull items
 * through the synchronized next(). When next() sees no item in process it signals the main thread,
 * which switches the crypto mode to strong and records the finish time.
 */
package com.sap.security.core.umap.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.umap.IUserMappingConverter;
import com.sap.security.api.umap.system.ExceptionInImplementationException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import com.sap.security.api.umap.system.ISystemLandscapeWrapper;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.ConnectionTimeoutException;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.util.imp.Util;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeakToStrongConverter implements IUserMappingConverter {
   static final Location _loc;

   /**
    * Progress code shared by all threads. The values written here are 0 (reset), 10 (start
    * requested), 20 (searching the database), 30 (workers running), 40 (finished) and 99
    * (aborted). startConversion and resetStatus treat 10, 20 and 30 as a run in progress.
    */
   static int _status = 0;

   /**
    * Start and finish times are milliseconds since the epoch, and 0 means not set.
    * getConversionStatus derives the elapsed time from them.
    */
   static long _startTime = 0L;

   static long _finishTime = 0L;

   /**
    * Counts every descriptor queued by the main thread, including those that later fail.
    */
   static int _entriesTotal = 0;

   /**
    * Filled completely by the main thread before any worker starts; workers then only take items
    * through next().
    */
   static ArrayList _openQueue = null;

   /**
    * The success and failure lists stay null until the main thread is about to start workers,
    * which is why getConversionStatus checks them for null.
    */
   static ArrayList _successList = null;

   static ArrayList _failedList = null;

   /**
    * Maps each worker Thread to the descriptor it currently holds; an empty map means no worker is
    * still converting an item.
    */
   static Map _inProcessList = null;

   /**
    * Makes the running check and start in startConversion atomic, and carries the wait/notify
    * handshake between next() and the main thread.
    */
   static Object _conversionRunningLock = new Object();

   // Guarded by _conversionRunningLock; set once no mapping is in process any more
   static boolean _workersFinished = false;

   public String getType() {
      return "WeakEncryptionToStrongEncryption";
   }

   /**
    * Returns true only when the mode is weak and a master key exists; an invalid mode setting is
    * logged and counts as not possible.
    */
   public boolean isConversionPossible() {
      String method = "isConversionPossible()";
      try {
         if (UserMapping.getCryptoMode() == UserMapping.CRYPTO_MODE_WEAK && UserMapping.isEncryptionKeyAvailable())
            return true;
      } catch (UserMapping.InvalidCryptoModeException e) {
         _loc.traceThrowableT(Severity.ERROR, method, "Conversion of user mapping data from weak to strong encryption is not possible because the current encryption mode setting is invalid.", e);
      }
      return false;
   }

   public void startConversion() throws UMException {
      // Default worker count used when the caller gives none.
      int numberOfThreads = 5;
      startConversion(numberOfThreads);
   }

   public void startConversion(int numberOfThreads) throws UMException {
      String method = "startConversion(int)";
      if (((LogController) _loc).beInfo())
         _loc.infoT(method, "Requested to start conversion of weakly encrypted user mapping data to strong encryption.");
      // Checked before any state is touched, so a missing key throws without changing the status
      // of a previous run.
      if (!UserMapping.isEncryptionKeyAvailable()) {
         _loc.errorT(method, "No user mapping master key available. Cannot convert \"weak encryption\" user mapping data to \"strong encryption\" without having a key to use for encryption.");
         throw new UMException("No user mapping master key available");
      }
      // Testing and setting the status under one lock ensures that, of two concurrent callers,
      // only one moves it to 10 and starts a MainThread.
      synchronized (_conversionRunningLock) {
         if (_status == 10 || _status == 20 || _status == 30) {
            _loc.warningT(method, "Received request to start conversion of user mapping data although a conversion is still running. Ignored the request.");
            return;
         }
         _status = 10;
      }
      // These resets run after the lock is released; the lists stay null here and are created by
      // the main thread once the queue is complete.
      _startTime = (new Date()).getTime();
      _finishTime = 0L;
      _entriesTotal = 0;
      _openQueue = new ArrayList();
      _inProcessList = null;
      _successList = null;
      _failedList = null;
      (new Thread(new MainThread(numberOfThreads))).start();
   }

   /**
    * Builds a snapshot on each call. The elapsed time is finish minus start once finished,
    * otherwise now minus start; for example, start 1000 and now 4500 give 3500 ms. Before any
    * start it is 0.
    */
   public Map getConversionStatus() {
      Map status = new HashMap(5);
      status.put("status", new Integer(_status));
      status.put("entries.total", new Integer(_entriesTotal));
      status.put("entries.succeeded", new Integer((_successList != null) ? _successList.size() : 0));
      status.put("entries.failed", new Integer((_failedList != null) ? _failedList.size() : 0));
      if (_startTime != 0L) {
         long conversionTime;
         if (_finishTime != 0L) {
            conversionTime = _finishTime - _startTime;
         } else {
            conversionTime = (new Date()).getTime() - _startTime;
         }
         status.put("time.passed", new Long(conversionTime));
      } else {
         status.put("time.passed", new Long(0L));
      }
      return status;
   }

   /**
    * Refuses while the status is 10, 20 or 30; from 0, 40 or 99 it clears all counters, lists and
    * times back to the idle state.
    */
   public void resetStatus() {
      String method = "resetStatus()";
      switch (_status) {
         case 10:
         case 20:
         case 30:
            _loc.warningT(method, "Received request to reset status of current user mapping data conversion although the conversion is still running. Ignored the request and did not change the status.");
            return;
      }
      _status = 0;
      _startTime = 0L;
      _finishTime = 0L;
      _entriesTotal = 0;
      _openQueue = null;
      _successList = null;
      _failedList = null;
      _inProcessList = null;
   }

   /**
    * Static synchronized, so all workers are serialized on the class monitor. Each call first
    * files the item this thread held into the success or failure list, then hands out the last
    * queued item. A worker's first call finds nothing in the map, so its flag is ignored.
    */
   static synchronized MappingDescriptor next(boolean prevElementSucceeded) {
      Thread thread = Thread.currentThread();
      Object previousMapping = _inProcessList.remove(thread);
      if (previousMapping != null)
         if (prevElementSucceeded) {
            _successList.add(previousMapping);
         } else {
            _failedList.add(previousMapping);
         }
      // Items are taken from the end of the list, so removal needs no shifting and the queue is
      // worked in reverse order.
      int nextIndex = _openQueue.size() - 1;
      MappingDescriptor nextMapping = null;
      if (nextIndex >= 0) {
         nextMapping = (MappingDescriptor) _openQueue.remove(nextIndex);
         _inProcessList.put(thread, nextMapping);
      }
      // Becomes true only once a worker finds the queue empty and no other worker holds an item.
      // Example: two workers and one item; W1 takes it, W2 gets null while the map still holds W1,
      // so there is no signal; when W1 returns and gets null, the map is empty and the signal
      // fires. With an empty queue, the first worker's call fires it.
      if (_inProcessList.size() == 0)
         synchronized (_conversionRunningLock) {
            // The flag is set as well as notified, so the main thread does not miss the signal if
            // it has not started waiting yet.
            _workersFinished = true;
            _conversionRunningLock.notify();
         }
      return nextMapping;
   }

   static  {
      _loc = Location.getLocation(WeakToStrongConverter.class);
   }

   /**
    * One unit of work: a system paired with a principal id read from the database.
    */
   private static class MappingDescriptor {
      private ISystemLandscapeObject _system;

      private String _principalId;

      MappingDescriptor(ISystemLandscapeObject system, String principalId) {
         this._system = system;
         this._principalId = principalId;
      }

      ISystemLandscapeObject getSystem() {
         return this._system;
      }

      String getPrincipalId() {
         return this._principalId;
      }
   }

   static class WorkerThread implements Runnable {
      private static final String method = "WorkerThread.run()";

      /**
       * Loops until next() returns null. The outcome of each item is kept in lastElementSucceeded
       * and reported on the following call to next(). The final call, which returns null,
       * therefore still records the last item.
       */
      public void run() {
         WeakToStrongConverter.MappingDescriptor mapping = null;
         boolean lastElementSucceeded = false;
         IPrincipalFactory principalFactory = UMFactory.getPrincipalFactory();
         IUserMapping userMapping = UMFactory.getUserMapping();
         while ((mapping = WeakToStrongConverter.next(lastElementSucceeded)) != null) {
            ISystemLandscapeObject system = mapping.getSystem();
            String principalId = mapping.getPrincipalId();
            if (((LogController) WeakToStrongConverter._loc).beInfo())
               WeakToStrongConverter._loc.infoT("WorkerThread.run()", "Thread {0}: Processing user mapping for system \"{1}\" and principal \"{2}\".", new Object[] {
                     Thread.currentThread().getName(),
                     UserMappingUtils.getLoggingStringForSystem(system),
                     principalId
                  });
            IPrincipal principal = null;
            try {
               // A UMException from any of these three steps marks only this item as failed, and
               // the loop goes on with the next one.
               principal = principalFactory.getPrincipal(principalId);
               UserMappingDataImp mappingData = (UserMappingDataImp) userMapping.getUserMappingData(system, principal);
               mappingData.renewSavedData();
               lastElementSucceeded = true;
            } catch (UMException e) {
               lastElementSucceeded = false;
               WeakToStrongConverter._loc.traceThrowableT(Severity.ERROR, "WorkerThread.run()", e);
               // principal can still be null here when getPrincipal itself threw.
               InternalUMFactory.CATEGORY.errorT(WeakToStrongConverter._loc, "WorkerThread.run()", "Converting user mapping data for principal {0} and system {1} from weak encryption to strong encryption failed.\nAfter the conversion process has finished, the affected user mapping will not be usable, however it will still be there and can be used again after correcting the conversion problem.\nPlease check the log for related errors and try to correct the reasons. If this is not possible, contact SAP support.", new Object[] {
                     UserMappingUtils.getLoggingStringForPrincipal(principal),
                     UserMappingUtils.getLoggingStringForSystem(system)
                  });
            }
         }
         if (((LogController) WeakToStrongConverter._loc).beInfo())
            WeakToStrongConverter._loc.infoT("WorkerThread.run()", "Thread {0}: Nothing more to do. Exiting.", new Object[] {
                  Thread.currentThread().getName()
               });
      }
   }

   private static class MainThread implements Runnable {
      private int _numberOfThreads;

      MainThread(int numberOfThreads) {
         this._numberOfThreads = numberOfThreads;
      }

      /**
       * Any mode other than weak, or an unreadable mode, sets status 99 and returns before the
       * mode or the queue is touched.
       */
      public void run() {
         String method = "run()";
         int cryptoMode;
         try {
            cryptoMode = UserMapping.getCryptoMode();
         } catch (UserMapping.InvalidCryptoModeException e) {
            WeakToStrongConverter._loc.traceThrowableT(Severity.ERROR, "run()", "Invalid user mapping encryption mode detected. Conversion of user mapping data aborted.", e);
            WeakToStrongConverter._status = 99;
            return;
         }
         switch (cryptoMode) {
            case UserMapping.CRYPTO_MODE_STRONG:
               WeakToStrongConverter._loc.warningT("run()", "Attempt to start conversion from \"weak encryption\" user mapping data to \"strong encryption\" although user mapping data is already strongly encrypted. No need to convert. Aborting.");
               WeakToStrongConverter._status = 99;
               return;
            case UserMapping.CRYPTO_MODE_CONVERT:
               WeakToStrongConverter._loc.warningT("run()", "Attempt to start conversion from \"weak encryption\" user mapping data to \"strong encryption\" although conversion is already in progress. Running conversion goes on, this new request for conversion is aborted.");
               WeakToStrongConverter._status = 99;
               return;
            case UserMapping.CRYPTO_MODE_WEAK:
               break;
            default:
               WeakToStrongConverter._loc.warningT("run()", "Invalid crypto mode \"{0}\" found. Cannot convert.", new Object[] {
                     Integer.toString(cryptoMode)
                  });
               WeakToStrongConverter._status = 99;
               return;
         }
         ArrayList landscapes = UMFactory.getSystemLandscapeWrappers();
         boolean conversionRequired = true;
         // With no landscapes there are no systems to search, so the run skips straight to
         // switching the mode to strong.
         if (landscapes.size() == 0) {
            InternalUMFactory.CATEGORY.infoT(WeakToStrongConverter._loc, "run()", "There is no system landscape registered for UME. Only switching user mapping encryption mode from \"weak\" to \"strong\". Assuming that there is no existing user mapping data which should be converted.");
            conversionRequired = false;
         } else {
            WeakToStrongConverter._loc.infoT("run()", "Found a registered system landscape. Will search for existing user mapping data for systems available in the landscape and convert weakly encrypted entries to strong encryption format.");
            conversionRequired = true;
         }
         if (conversionRequired) {
            WeakToStrongConverter._loc.infoT("run()", "Starting conversion process for existing mapping data.");
            // The mode is set to CONVERT before scanning, so a second MainThread started meanwhile
            // aborts at the CONVERT case. Each later abort path sets it back to WEAK.
            UserMapping.setCryptoMode(UserMapping.CRYPTO_MODE_CONVERT);
            List allSystems = new ArrayList();
            // Every registered landscape is searched. The systems of all landscapes are the ones
            // whose mapping data is queued.
            for (int landscapeIndex = 0; landscapeIndex < landscapes.size(); landscapeIndex++) {
               ISystemLandscapeWrapper currentLandscape = (ISystemLandscapeWrapper) landscapes.get(landscapeIndex);
               Enumeration currentSystemAliases = null;
               try {
                  // An error listing the aliases of any one landscape aborts the whole run, not
                  // just that landscape.
                  currentSystemAliases = currentLandscape.getAllAliases();
               } catch (ExceptionInImplementationException e) {
                  WeakToStrongConverter._loc.traceThrowableT(Severity.ERROR, "run()", "An error occurred while retrieving system aliases from system landscape \"{0}\".", new Object[] {
                        currentLandscape.getClass().getName()
                     }, e);
                  WeakToStrongConverter._status = 99;
                  UserMapping.setCryptoMode(UserMapping.CRYPTO_MODE_WEAK);
                  return;
               }
               List currentLandscapeSystems = new ArrayList();
               while (currentSystemAliases.hasMoreElements()) {
                  String currentSystemAlias = (String) currentSystemAliases.nextElement();
                  ISystemLandscapeObject currentSystem = null;
                  try {
                     // An error resolving one alias only skips that system; the exception is
                     // traced and the null check below handles it.
                     currentSystem = currentLandscape.getSystemByAlias(currentSystemAlias);
                  } catch (ExceptionInImplementationException e) {
                     WeakToStrongConverter._loc.traceThrowableT(Severity.ERROR, "run()", e);
                  }
                  if (currentSystem == null) {
                     InternalUMFactory.CATEGORY.warningT(WeakToStrongConverter._loc, "run()", "Could not resolve system object for alias \"{0}\" in system landscape \"{1}\". Cannot convert user mapping data for that system. Skipping it and going on with the next system.", new Object[] {
                           currentSystemAlias,
                           currentLandscape.getClass().getName()
                        });
                     WeakToStrongConverter._loc.infoT("run()", "getSystemByAlias() returned null.");
                     continue;
                  }
                  currentLandscapeSystems.add(currentSystem);
               }
               // The alias list is only built when info tracing is on. It is comma separated
               // without a trailing separator, for example "A, B, C".
               if (((LogController) WeakToStrongConverter._loc).beInfo()) {
                  StringBuffer aliasesList = new StringBuffer();
                  for (int i = 0; i < currentLandscapeSystems.size(); i++) {
                     ISystemLandscapeObject currentSystem = (ISystemLandscapeObject) currentLandscapeSystems.get(i);
                     aliasesList.append(currentSystem.getAlias());
                     if (i < currentLandscapeSystems.size() - 1)
                        aliasesList.append(", ");
                  }
                  WeakToStrongConverter._loc.infoT("run()", "Found the following system aliases in system landscape \"{0}\": {1}", new Object[] {
                        currentLandscape.getClass().getName(),
                        aliasesList.toString()
                     });
               }
               allSystems.addAll(currentLandscapeSystems);
            }
            // Without a pool or a connection, or on a timeout, the run aborts with status 99 and
            // mode WEAK.
            Connection conn = null;
            IConnectionPool pool = InternalUMFactory.getJdbcConnectionPool();
            try {
               if (pool != null)
                  conn = pool.getConnection("run()");
            } catch (ConnectionTimeoutException e) {
               WeakToStrongConverter._loc.traceThrowableT(Severity.ERROR, "run()", "JDBC connection timed out before searching for user mapping data to convert.", e);
            }
            if (conn == null) {
               WeakToStrongConverter._loc.errorT("run()", "Could not get a JDBC connection to query UME tables.");
               WeakToStrongConverter._status = 99;
               UserMapping.setCryptoMode(UserMapping.CRYPTO_MODE_WEAK);
               return;
            }
            // Rows are matched by hashes: the user mapping namespace, the value "1", and per
            // system the attribute name prefixed with "WeakCrypto:".
            String namespaceHash = Long.toString(Util.getHash("$usermapping$"));
            String valueHash = Long.toString(Util.getHash("1"));
            ISystemLandscapeObject currentSystem = null;
            ResultSet results = null;
            String principalId = null;
            // Status 20 marks the database search phase.
            WeakToStrongConverter._status = 20;
            try {
               try {
                  for (int i = 0; i < allSystems.size(); i++) {
                     currentSystem = (ISystemLandscapeObject) allSystems.get(i);
                     String attributeName = new StringBuffer().append("WeakCrypto:").append(UserMappingUtils.getMappingAttributeName(currentSystem)).toString();
                     String query = MessageFormat.format("SELECT PID FROM UME_STRINGS WHERE NAMESPH={0} AND ATTRH={1} AND VALH={2}", new Object[] {
                           namespaceHash,
                           Long.toString(Util.getHash(attributeName)),
                           valueHash
                        });
                     Statement statement = conn.createStatement();
                     results = statement.executeQuery(query);
                     // Each matching row queues one descriptor, so a principal with weak data for
                     // several systems is queued once per system.
                     while (results.next()) {
                        principalId = results.getString(1);
                        WeakToStrongConverter._openQueue.add(new WeakToStrongConverter.MappingDescriptor(currentSystem, principalId));
                        WeakToStrongConverter._entriesTotal++;
                     }
                  }
               } catch (SQLException e) {
                  WeakToStrongConverter._loc.traceThrowableT(Severity.ERROR, "run()", "A JDBC error occurred.", e);
                  WeakToStrongConverter._status = 99;
                  UserMapping.setCryptoMode(UserMapping.CRYPTO_MODE_WEAK);
                  return;
               }
            } finally {
               // results refers only to the result set of the last query executed, and the
               // connection is handed back to the pool on every path.
               if (results != null)
                  try {
                     results.close();
                  } catch (SQLException e) {
                     WeakToStrongConverter._loc.traceThrowableT(Severity.ERROR, "run()", "An SQL error occurred while closing JDBC connection.", e);
                  }
               if (conn != null)
                  pool.releaseConnection(conn);
            }
            // Created only now, after the queue is complete; success capacity equals the queue
            // size, since most items are expected to succeed.
            WeakToStrongConverter._inProcessList = new HashMap(this._numberOfThreads);
            WeakToStrongConverter._successList = new ArrayList(WeakToStrongConverter._openQueue.size());
            WeakToStrongConverter._failedList = new ArrayList(0);
            WeakToStrongConverter._status = 30;
            if (((LogController) WeakToStrongConverter._loc).beInfo())
               WeakToStrongConverter._loc.infoT("run()", "Conversion: Starting {0} worker threads. Queue of user mapping data to be converted contains {1} elements.", new Object[] {
                     Integer.toString(this._numberOfThreads),
                     Integer.toString(WeakToStrongConverter._openQueue.size())
                  });
            // The flag is cleared before any worker starts, so a signal from a fast worker cannot
            // be overwritten afterwards.
            synchronized (WeakToStrongConverter._conversionRunningLock) {
               WeakToStrongConverter._workersFinished = false;
            }
            Thread[] threads = new Thread[this._numberOfThreads];
            // Threads are named UserMappingConversion0, UserMappingConversion1, and so on, which
            // the worker log messages show.
            for (int i = 0; i < this._numberOfThreads; i++) {
               Runnable runnable = new WeakToStrongConverter.WorkerThread();
               threads[i] = new Thread(runnable, new StringBuffer().append("UserMappingConversion").append(i).toString());
               threads[i].start();
            }
            try {
               // The flag is checked in a loop, so the thread does not wait if the workers have
               // already finished, and it keeps waiting after a wakeup that was not a signal.
               synchronized (WeakToStrongConverter._conversionRunningLock) {
                  WeakToStrongConverter._loc.infoT("run()", "Conversion: Worker threads have been started. Waiting until they finish.");
                  // The workers may already have finished before this thread starts waiting
                  while (!WeakToStrongConverter._workersFinished)
                     WeakToStrongConverter._conversionRunningLock.wait();
               }
               WeakToStrongConverter._loc.infoT("run()", "Conversion: Worker threads have finished. Main thread will complete conversion now.");
            } catch (InterruptedException e) {
               WeakToStrongConverter._loc.traceThrowableT(Severity.ERROR, "run()", e);
               InternalUMFactory.CATEGORY.errorT(WeakToStrongConverter._loc, "run()", "Conversion of user mapping data from weak to strong encryption has been interrupted unexpectedly.\nPlease open a trouble ticket for SAP support.\nResults of conversion until it was interrupted:\nTotal number of items to be processed: {0}\nNumber of items actually processed   : {1}\nNumber of items not processed        : {2}\nNumber of items failed               : {3}\nTime used for conversion             : {4} ms", new Object[] {
                     Integer.toString(WeakToStrongConverter._entriesTotal),
                     Integer.toString(WeakToStrongConverter._entriesTotal - WeakToStrongConverter._openQueue.size()),
                     Integer.toString(WeakToStrongConverter._openQueue.size()),
                     Integer.toString(WeakToStrongConverter._failedList.size()),
                     Long.toString((new Date()).getTime() - WeakToStrongConverter._startTime)
                  });
               return;
            }
         }
         // Reached both when no conversion was required and after all workers finished. Failed
         // items do not prevent the switch to strong mode.
         UserMapping.setCryptoMode(UserMapping.CRYPTO_MODE_STRONG);
         WeakToStrongConverter._finishTime = (new Date()).getTime();
         WeakToStrongConverter._status = 40;
         if (conversionRequired) {
            String msg = "Conversion of user mapping data from weak encryption to strong encryption has finished.\nNumber of items processed: {0}\nNumber of items failed   : {1}\nTime used for conversion : {2} ms";
            // The processed count is _entriesTotal, so it includes the failed items, which are
            // reported separately.
            Object[] msgArgs = {
               Integer.toString(WeakToStrongConverter._entriesTotal),
               Integer.toString(WeakToStrongConverter._failedList.size()),
               Long.toString((new Date()).getTime() - WeakToStrongConverter._startTime)
            };
            // Any failed item raises the summary to an error entry with extra guidance; otherwise
            // it is logged as info.
            if (WeakToStrongConverter._failedList.size() > 0) {
               msg = new StringBuffer().append(msg).append("\nFor each user mapping that could not be converted, a separate log entry has been written.\nPlease check whether you can correct the errors using the information available in the log file or contact SAP support.").toString();
               InternalUMFactory.CATEGORY.errorT(WeakToStrongConverter._loc, "run()", msg, msgArgs);
            } else {
               InternalUMFactory.CATEGORY.infoT(WeakToStrongConverter._loc, "run()", msg, msgArgs);
            }
         } else {
            InternalUMFactory.CATEGORY.infoT(WeakToStrongConverter._loc, "run()", "Conversion mode for new user mapping data has been set to \"strong encryption\".\n(Conversion of potentially existing user mapping data was skipped.)");
         }
      }
   }
}
