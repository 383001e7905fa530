/*
 * Runs and tracks a consistency check and repair of user-management data in a working directory.
 * All state is static and is read or written under the singleton's monitor: one background check
 * thread and one IO helper that owns the check log, repair log and undo file. A caller first sets
 * a working directory; startChecking then creates a fresh timestamped subfolder, rebinds the IO
 * helper to it, and starts a minimum-priority worker that runs a fixed plugin list over every id
 * the helper reads. Repairs go to the same helper, and the start methods return a status code
 * instead of throwing when a check or repair is already running. Log and undo files are read back
 * line by line from the last bound directory.
 */
package com.sap.security.core.tools;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.tools.imp.ConsistencyCheckIOHelper;
import com.sap.security.core.tools.imp.ConsistencyCheckPluginsManager;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ConsistencyCheckHelper {
	/** Version string. */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/tools/ConsistencyCheckHelper.java#4 $ from $DateTime: 2012/07/18 07:47:18 $ ($Change: 26716 $)";
    public static final String VERSION = "$DateTime: 2012/07/18 07:47:18 $";

	// trace
	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
	// static members
	public	static final String SOLUTION_PRINCIPALS_TO_DELETE        = "principalsToDelete";
	public	static final String SOLUTION_ATTRIBUTES_TO_DELETE        = "attributesToDelete";
	public	static final String SOLUTION_VALUES_TO_DELETE            = "valuesToDelete";
	public	static final String ERROR_TYPE_NOT_ACCESSIBLE            = "not_accessible";
	public	static final String ERROR_TYPE_BROKEN_REFERENCE          = "broken_reference";
	public	static final String ERROR_TYPE_INVALID_PID                = "invalid_pid";
	public	static final String ERROR_TYPE_USER_WITHOUT_ACCOUNT      = "user_without_account";
	public	static final String ERROR_TYPE_ACCOUNT_WITHOUT_USER      = "account_without_user";
    public	static final String ERROR_TYPE_PRINCIPAL_FROM_DIFFERENT_CONFIGURATION = "principal_from_different_configuration";	
    
    public	static final String ERROR_DETAILS                         = "error_details";
	public	static final String PID                             	  = "pid";
	public	static final String MEMBER                                = "member";
	public  static final String UNDO_DATA                             = "undo_data";

	public	static final String UME_STRINGS_ATTRGUIDS				  = "UME_STRINGS_attrguids";
	public  static final String UME_BLOBS_ATTRGUIDS					  = "UME_BLOBS_attrguids";

	// currently running check's thread
	private static Thread mCurrentCheckThread;
	/**
	 * Kept so interruptChecking can set its flag; only interruptChecking clears it, while the
	 * worker clears just mCurrentCheckThread.
	 */
	private static DBCheckRunnable mCheckRunnable;
	// set to the lastest check logfile name
	private static String mCurrentCheckLogFileName = "check.log";
	// set to the lastest repair logfile name
	private static String mCurrentRepairLogFileName = "repair.log";
	// set to the lastest undo logfile name	
	private static String mUndoFile = "undo.data";
	/**
	 * Created lazily by getInstance; its monitor guards the static state below.
	 */
	private static ConsistencyCheckHelper mInstance;
	/**
	 * Replaced each time a directory is bound and null until then; inconsistenciesFound,
	 * startRepairing and getIdsToRepair dereference it unchecked, so a directory must be bound
	 * first.
	 */
	private static ConsistencyCheckIOHelper mIoHelper;
	/**
	 * Absolute path the IO helper is bound to; after startChecking it is the timestamped
	 * subfolder, not the caller's directory. When null, the log paths built from it begin with the
	 * text "null".
	 */
	private static String mLastDirectory;
	/**
	 * Parent directory chosen by the caller; it stays as set while mLastDirectory moves to each
	 * check's subfolder.
	 */
	private static String mSetWorkingDirectory;
	/** Default encoding for this package when no encoding has been specified */
	public static final String DEFAULT_ENCODING = "UTF-8";

	// result
	public	static final int OK = 0;
	/**
	 * Status codes returned by the set and start methods in place of exceptions.
	 */
	public  static final int CHECK_CURRENTLY_RUNNING = 1;
	public  static final int NO_WORKING_DIRECTORY_SPECIFIED = 2;
	public  static final int WORKING_DIRECTORY_INVALID = 3;
	public  static final int REPAIR_CURRENTLY_RUNNING = 4;


	/**
	 * Reached only through getInstance.
	 */
	private ConsistencyCheckHelper() {
	}


	/**
	 * Locks the class, not the instance, so two first calls cannot create two instances.
	 */
	public static synchronized ConsistencyCheckHelper getInstance() {
		if (mInstance == null) {
			mInstance  = new ConsistencyCheckHelper();
		}
		return mInstance;
	}

	/**
	 * The directory is recorded even when the internal call refuses because work is running, so
	 * isWorkingDirectorySet turns true and the next startChecking uses it as parent.
	 */
	public synchronized int setWorkingDirectory(String directory) throws Exception {
		mSetWorkingDirectory = directory;
		return setWorkingDirectoryInternal(directory);
	}


	private synchronized int setWorkingDirectoryInternal(String directory) throws Exception {
		// Refusing here keeps a running check or repair from having the shared IO helper replaced
		// under it.
		if (this.isCheckStarted() == true) {
			return CHECK_CURRENTLY_RUNNING;
		}
		if (this.isRepairStarted() == true) {
			return REPAIR_CURRENTLY_RUNNING;
		}
		if (directory != null) {
			File setDirectory = new File(directory);
			// A missing path is created with all parents; an existing path is accepted as it is.
			if (!setDirectory.exists()) {
				// try to create directory
				if (setDirectory.mkdirs() == false) {
					return WORKING_DIRECTORY_INVALID;
				}
			}
			mLastDirectory = setDirectory.getAbsolutePath();
			// Every successful bind makes a new helper with the same three file names, now
			// resolved in the new directory.
			mIoHelper = new ConsistencyCheckIOHelper(mLastDirectory, mCurrentCheckLogFileName, mCurrentRepairLogFileName, mUndoFile);

			return OK;
		}
		else {
			// A null directory clears the path but keeps the previous helper, and the call returns
			// WORKING_DIRECTORY_INVALID.
			mLastDirectory = null;
		}

		return WORKING_DIRECTORY_INVALID;
	}


	/**
	 * True once a directory was passed in, even if binding it failed.
	 */
	public synchronized boolean isWorkingDirectorySet() throws Exception {
		return (mSetWorkingDirectory != null);
	}


	public synchronized String getWorkingDirectory() throws Exception {
		return mSetWorkingDirectory;
	}


	/**
	 * True from startChecking until the worker's finally block or interruptChecking clears the
	 * thread.
	 */
	public synchronized boolean isCheckStarted() throws Exception {
		return (mCurrentCheckThread != null);
	}


	public synchronized boolean isRepairLogAvailable() throws Exception {
		return this.isLogAvailable(mCurrentRepairLogFileName);
	}


	public synchronized boolean isUndoFileAvailable() throws Exception {
		return this.isLogAvailable(mUndoFile);
	}


	public synchronized Vector getUndoFileData() throws Exception {
		return this.getLogResultRows(mUndoFile);
	}


	public synchronized boolean isCheckLogAvailable() throws Exception {
		return this.isLogAvailable(mCurrentCheckLogFileName);
	}


	/**
	 * Tests only for existence; callers are all synchronized, so the directory cannot change
	 * during the test.
	 */
	private boolean isLogAvailable(String fName) {
		StringBuffer fileName = new StringBuffer().append(mLastDirectory).append(File.separator).append(fName);
		File f = new File(fileName.toString());
		return f.exists();
	}


	public synchronized String getCheckLogResults() throws Exception {
		return this.getLogResults(mCurrentCheckLogFileName);
	}


	public synchronized String getRepairLogResults() throws Exception {
		return this.getLogResults(mCurrentRepairLogFileName);
	}


	/**
	 * True only when the helper returns a non-null, non-empty id collection.
	 */
	public synchronized boolean inconsistenciesFound() throws Exception {
		boolean result = false;
		Collection inconsistencies = mIoHelper.getAllPids();
		if (inconsistencies == null) {
			return result;
		}
		return !(inconsistencies.isEmpty());
	}


	/**
	 * A missing file gives an empty vector. RandomAccessFile.readLine turns each byte into one
	 * char, so a multi-byte UTF-8 character comes back as several chars.
	 */
	private Vector getLogResultRows(String fName) throws Exception {
		Vector result = new Vector();
		StringBuffer fileName = new StringBuffer().append(mLastDirectory).append(File.separator).append(fName);
		File f = new File(fileName.toString());
		if (f.exists() == false) {
			return result;
		}

		RandomAccessFile raf = null;
		String nextLine = null;
		try {
			raf = new RandomAccessFile(fileName.toString(), "r");
			nextLine = raf.readLine();
			while (nextLine != null) {
				result.add(nextLine);
				nextLine = raf.readLine();
			}
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
					// ignore
					if (mTrace.beInfo()) {
						mTrace.infoT("getLogResultRows", e);
					}
				}
			}
		}

		return result;
	}

	
	/**
	 * A missing file gives the text "<path> is not available." instead of an exception. Each line
	 * gets "\n", so "a\r\nb" comes back as "a\nb\n".
	 */
	private String getLogResults(String fName) throws Exception {
		StringBuffer fileName = new StringBuffer().append(mLastDirectory).append(File.separator).append(fName);

		File f = new File(fileName.toString());
		if (f.exists() == false) {
			return new StringBuffer(fileName.toString()).append(" is not available.").toString();
		}

		RandomAccessFile raf = null;
		String nextLine = null;
		StringBuffer result = new StringBuffer();
		try {
			raf = new RandomAccessFile(fileName.toString(), "r");
			nextLine = raf.readLine();
			while (nextLine != null) {
				result.append(nextLine);
				result.append("\n");
				nextLine = raf.readLine();
			}
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (Exception e) {
					// ignore
					if (mTrace.beInfo()) {
						mTrace.infoT("getLogResults", e);
					}
				}
			}
		}

		return result.toString();
	}


	/**
	 * The order matters: both guards, new subfolder, rebind, error folder, and only then the
	 * worker, which captures the helper when it is constructed.
	 */
	public synchronized int startChecking() throws Exception {
		if (this.isCheckStarted() == true) {
			return CHECK_CURRENTLY_RUNNING;
		}
		if (this.isRepairStarted() == true) {
			return REPAIR_CURRENTLY_RUNNING;
		}

		String workingDirectory = new StringBuffer().append(mSetWorkingDirectory).append(File.separator).append("SAP_UME_CC_").append(Util.getTimeStampYYYYMMDDHHMMSSMMM()).toString();
		File workingFolder = new File(workingDirectory);
		int counter = 0;
		// mkdirs fails when the folder already exists, as when the stamp repeats within one
		// millisecond, so a new stamp is taken; the call gives up after ten failed mkdirs calls.
		while (workingFolder.mkdirs() == false) {
			workingDirectory = new StringBuffer().append(mSetWorkingDirectory).append(File.separator).append("SAP_UME_CC_").append(Util.getTimeStampYYYYMMDDHHMMSSMMM()).toString();
			workingFolder = new File(workingDirectory);
			counter++;

			if (counter == 10) {
				return WORKING_DIRECTORY_INVALID;
			}
		}

		// Rebinding points mLastDirectory and mIoHelper at the subfolder, so this check's logs and
		// undo data land there.
		if (this.setWorkingDirectoryInternal(workingFolder.getAbsolutePath()) != OK) {
			return WORKING_DIRECTORY_INVALID;
		}
		
		// create error folder
		File errorDirectory = new File(workingDirectory, "error");
		// The mkdirs result is ignored; a missing error folder does not stop the check.
		errorDirectory.mkdirs();		
				

		mCheckRunnable = new DBCheckRunnable();
		mCurrentCheckThread = new Thread(mCheckRunnable);
		// Minimum priority lets a long check yield to other work in the server.
		mCurrentCheckThread.setPriority(Thread.MIN_PRIORITY);
		mCurrentCheckThread.start();

		return OK;
	}


	/**
	 * False while no directory was ever bound.
	 */
	public synchronized boolean isRepairStarted() throws Exception {
		if (mIoHelper != null) {
			return mIoHelper.repairProcessRunning();
		}
		return false;
	}


	/**
	 * Only sets the worker's flag; it stops within about a second while reading, or before the
	 * next id while checking. The fields are cleared at once, so a new check may start while the
	 * old worker is still ending. Needs a check started through startChecking, since
	 * mCheckRunnable is dereferenced unchecked.
	 */
	public synchronized void interruptChecking() throws Exception {
		mCheckRunnable.interruptCheck();
		mCurrentCheckThread = null;
		mCheckRunnable = null;
	}
	
	
	public synchronized void interruptRepairing() throws Exception {
		if (mIoHelper != null) {
			mIoHelper.interrupt();
		}
	}


	/**
	 * Sends notifications by default.
	 */
	public synchronized int startRepairing(String[] filesToRepair) throws Exception {
		return this.startRepairing(filesToRepair, true);
	}


	public synchronized int startRepairing(String[] filesToRepair, boolean sendNotifications) throws Exception {
		if (this.isCheckStarted() == true) {
			return CHECK_CURRENTLY_RUNNING;
		}
		if (this.isRepairStarted() == true) {
			return REPAIR_CURRENTLY_RUNNING;
		}

		// Uses the helper bound last, which after a check is that check's subfolder, so the repair
		// works on that check's results.
		mIoHelper.startRepairProcess(filesToRepair, sendNotifications);

		return OK;
	}


	/**
	 * Null while a check or repair runs.
	 */
	public synchronized Map getIdsToRepair() throws Exception {
		Map result = null;
		if (!(this.isCheckStarted() == true || this.isRepairStarted() == true)) {
			result = mIoHelper.getIdsToRepair();
		}

		return result;
	}

	/**
	 * Inner class, so ConsistencyCheckHelper.this is the singleton whose monitor guards the static
	 * fields.
	 */
	class DBCheckRunnable implements Runnable {

		private boolean mInterrupted = false;
		/**
		 * Set only when an exception escapes the inner finally, such as one thrown by
		 * checkFinished or by writeLog in the inner catch.
		 */
		private Exception mError = null;
		// IO helper of the check this runnable belongs to; it hides the static one, so a late
		// worker never interrupts, logs to or finishes a newer check
		private final ConsistencyCheckIOHelper mIoHelper = ConsistencyCheckHelper.mIoHelper;

		public DBCheckRunnable() {
		}


		public Exception getError() {
			return mError;
		}


		public void interruptCheck() {
			mInterrupted = true;
		}


		/**
		 * Two phases: the helper reads all data in its own process while this thread polls it,
		 * then each id found is passed to every plugin.
		 */
		public void run() {
			ConsistencyCheckPluginsManager pluginManager = null;
			try {
			    try {
				    // Created first so every later writeLog call has a file to write to.
				    mIoHelper.createCheckLog();

					// initialize plugins here
					Collection plugins = new Vector();
					// Plugins are named by fully qualified class name and passed in this order;
					// adding a check means adding its name here.
					plugins.add("com.sap.security.core.tools.imp.ConsistencyCheckPluginTrailingSpaces");
					plugins.add("com.sap.security.core.tools.imp.ConsistencyCheckPluginUniqueIDWellformed");
					plugins.add("com.sap.security.core.tools.imp.ConsistencyCheckPluginAccessibility");
					plugins.add("com.sap.security.core.tools.imp.ConsistencyCheckPluginConfigurationChanged");					
					plugins.add("com.sap.security.core.tools.imp.ConsistencyCheckPluginIUser");
					plugins.add("com.sap.security.core.tools.imp.ConsistencyCheckPluginIUserAccount");
					plugins.add("com.sap.security.core.tools.imp.ConsistencyCheckPluginIRole");
					plugins.add("com.sap.security.core.tools.imp.ConsistencyCheckPluginIGroup");
					plugins.add("com.sap.security.core.tools.imp.ConsistencyCheckPluginMovedAttributes");					

					pluginManager = new ConsistencyCheckPluginsManager(plugins, mIoHelper);

					mIoHelper.writeLog("INFO", "********************************************************************************", null);
					mIoHelper.writeLog("INFO", "***** READ STARTED", null);
					mIoHelper.writeLog("INFO", "***** " + Calendar.getInstance().getTime().toString(), null);
					mIoHelper.writeLog("INFO", "********************************************************************************", null);


					mIoHelper.startReadAndCheckProcess(pluginManager);

					// Polls once a second, so an interrupt is seen after at most about one second.
					while (mIoHelper.readAndCheckProcessRunning() == true) {
						Thread.sleep(1000L);
						// check if we need to interrupt here
						if (mInterrupted == true) {
							// interrupt read and check process
							mIoHelper.interrupt();

							// write log file
							mIoHelper.writeInterruptCheckMessage();
							// exit is in finally clause
							return;
						}
					}

					Collection ids = mIoHelper.getAllPids();
					int size = ids.size();

					mIoHelper.writeLog("INFO", "Found " + size + " corrupted UME object(s)", null);
					mIoHelper.writeLog("INFO", "********************************************************************************", null);
					mIoHelper.writeLog("INFO", "***** CHECK STARTED", null);
					mIoHelper.writeLog("INFO", "***** " + Calendar.getInstance().getTime().toString(), null);
					mIoHelper.writeLog("INFO", "********************************************************************************", null);

					// now check for the rest using all plugins
					int entry = 0;
					int percent = 0;
					int prevPercent = 0;
					float onePercentStep = 0;
					boolean logPercent = true;
					// only log % progress message if there are at least 100 000 principals
					if (size < 100000) {
						logPercent = false;
					}
					else {
						onePercentStep = size/100F;
					}
					String id = null;
					Iterator iter = ids.iterator();
					while (iter.hasNext()) {
						if (mInterrupted == true) {
							// write log file
							mIoHelper.writeInterruptCheckMessage();
							return;
						}
						entry++;
						id = (String) iter.next();

						pluginManager.checkPrincipal(id);

						if (logPercent == true) {
							// With 200000 ids the step is 2000: entry 3000 gives round(1.5) - 1 =
							// 1, so "Progress: 1%" is logged. The last entry gives 99, and 0% is
							// never logged because prevPercent starts at 0.
							percent = Math.round(entry/onePercentStep)-1;
							if (prevPercent < percent) {
								prevPercent = percent;
								mIoHelper.writeLog("INFO", "Progress: "+prevPercent+"%", null);
							}
						}
						// avoid wandering strings here
						id = null;
					}
					
					mIoHelper.writeLog("INFO", "********************************************************************************", null);
					mIoHelper.writeLog("INFO", "***** SUMMARY", null);
					mIoHelper.writeLog("INFO", "********************************************************************************", null);
					mIoHelper.writeLog("INFO", "" + size + " object(s) processed.", null);
					mIoHelper.writeLog("INFO", "Found " + mIoHelper.getPrincipalsToDeleteCounter() + " object(s) to be deleted.", null);
					mIoHelper.writeLog("INFO", "Found " + mIoHelper.getAttributesToDeleteCounter() + " attribute(s) to be deleted.", null);
					mIoHelper.writeLog("INFO", "Found " + mIoHelper.getValuesToDeleteCounter() + " value(s) to be deleted.", null);
					mIoHelper.writeLog("INFO", "********************************************************************************", null);
					mIoHelper.writeLog("INFO", "***** DB CHECK FINISHED", null);
					mIoHelper.writeLog("INFO", "***** " + Calendar.getInstance().getTime().toString(), null);
					mIoHelper.writeLog("INFO", "********************************************************************************", null);
			    } catch (Exception e) {
				    mIoHelper.writeLog("ERROR", "Error during check.", e);
                } finally {
					// no matter what happens, we need to indicate the check has finished
					// so subsequent checks / repairs can be started
					mIoHelper.checkFinished();
					// Clears the field only if it still holds this thread, so a newer check
					// started after interruptChecking keeps its own thread.
					synchronized (ConsistencyCheckHelper.this) {
						if (mCurrentCheckThread == Thread.currentThread()) {
							mCurrentCheckThread = null;
						}
					}
				}
		    } catch (Exception exe) {
		        mIoHelper.writeLog("ERROR", "Error during check.", exe);
		        mError = exe;
		    }
		}
	}


	/**
	 * Renders printStackTrace output with the platform's default charset; if that fails, the
	 * exception's message is returned, which may be null.
	 */
	public synchronized String getStackTrace(Exception ex) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(baos, false);
			ex.printStackTrace(pw);
			pw.flush();
			String result = baos.toString();

			return result;
		} catch (Exception e) {
			if (mTrace.beInfo()) {
				mTrace.infoT("getStackTrace", "Error while getting stack trace information from exception object.", e);
			}
		}

		return ex.getMessage();
	}


	/**
	 * Depth first: children go before their directory, because File.delete removes only empty
	 * directories. Failed deletes are ignored, and a null listing, as on an I/O error, is skipped.
	 */
	public static void deleteFilesRecursively(File startFile) throws Exception {
		if (startFile.exists() == true) {
			if (startFile.isDirectory() == true) {
				File[] members = startFile.listFiles();
				if (members != null) {
					for (int i=0; i < members.length; i++) {
						ConsistencyCheckHelper.deleteFilesRecursively(members[i]);
					}
				}
			}
			// this will also delete empty directories after recursively emptying
			startFile.delete();
		}
	}
}
