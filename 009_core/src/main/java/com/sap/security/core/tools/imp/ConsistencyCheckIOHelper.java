package com.sap.security.core.tools.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IPersistenceIterator;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.tools.ConsistencyCheckHelper;
import com.sap.security.core.tools.IConsistencyCheckResponse;
import com.sap.security.core.util.IUMTrace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * File side of the consistency check, bound to one working directory: the check log, the error
 * files (one properties file per found inconsistency in the folder "error"), the repair log and
 * the undo file. Runs the read phase (all principal IDs of all known types, each checked without
 * writing error files) and the repair of chosen error files in background threads.
 */
public class ConsistencyCheckIOHelper {

	public static final String VERSIONSTRING = "$Id: ConsistencyCheckIOHelper.java $";

	private static IUMTrace mTrace = InternalUMFactory.getTrace(ConsistencyCheckIOHelper.class.getName());

	/** Database tables holding string values of principals. */
	public static final String[] STRING_TABLES = new String[] {"UME_STRINGS"};
	/** Database tables holding binary values of principals. */
	public static final String[] BINARY_TABLES = new String[] {"UME_BLOBS"};

	/**
	 * The types enumerated when a data source answers for all types ("*").
	 */
	private static final String[] LISTED_TYPES = new String[] {IPrincipalDatabag.USER_TYPE, IPrincipalDatabag.ACCOUNT_TYPE, IPrincipalDatabag.GROUP_TYPE, IPrincipalDatabag.ROLE_TYPE};

	private static final String ERROR_FOLDER = "error";
	private static final String ERROR_FILE_SUFFIX = ".properties";

	private File mDirectory;
	private File mCheckLog;
	private File mRepairLog;
	private File mUndoFile;
	// log lines go to the check log, or to the repair log while a repair runs
	private File mCurrentLog;

	/**
	 * Insertion-ordered, so IDs come back in the order found, each once.
	 */
	private Collection mPids = new LinkedHashSet();
	private int mPrincipalsToDelete;
	private int mAttributesToDelete;
	private int mValuesToDelete;
	private int mErrorFileCounter;

	/**
	 * Volatile because callers set these and background threads read them without the lock.
	 */
	private volatile boolean mInterrupted;
	private volatile Thread mReadThread;
	private volatile Thread mRepairThread;

	public ConsistencyCheckIOHelper(String directory, String checkLogFileName, String repairLogFileName, String undoFileName) {
		mDirectory = new File(directory);
		mCheckLog = new File(mDirectory, checkLogFileName);
		mRepairLog = new File(mDirectory, repairLogFileName);
		mUndoFile = new File(mDirectory, undoFileName);
		// Log lines go to the check log until a repair starts.
		mCurrentLog = mCheckLog;
	}

	/**
	 * Starts an empty check log; later log lines are appended to it.
	 */
	public synchronized void createCheckLog() throws Exception {
		mDirectory.mkdirs();
		// Truncates any existing check log.
		new FileOutputStream(mCheckLog).close();
		mCurrentLog = mCheckLog;
	}

	/**
	 * Appends "time type message" and the exception's stack trace, if any, to the current log.
	 * Failures to write are only traced.
	 */
	public synchronized void writeLog(String type, String message, Exception exception) {
		Writer w = null;
		try {
			// The log is reopened in append mode for every line, so no writer stays open between
			// calls.
			w = new OutputStreamWriter(new FileOutputStream(mCurrentLog, true), ConsistencyCheckHelper.DEFAULT_ENCODING);
			w.write(Calendar.getInstance().getTime().toString() + " " + type + " " + message + "\n");
			if (exception != null) {
				w.write(getStackTrace(exception));
				w.write("\n");
			}
		} catch (Exception e) {
			mTrace.errorT("writeLog", "Cannot write to " + mCurrentLog, e);
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (Exception e) {
					mTrace.infoT("writeLog", e);
				}
			}
		}
	}

	public String getStackTrace(Exception ex) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Autoflush is off, so the flush below must come before the bytes are read. toString uses
		// the platform charset.
		PrintWriter pw = new PrintWriter(baos, false);
		ex.printStackTrace(pw);
		pw.flush();
		return baos.toString();
	}

	public void writeInterruptCheckMessage() {
		writeLog("INFO", "********************************************************************************", null);
		writeLog("INFO", "***** CHECK INTERRUPTED", null);
		writeLog("INFO", "***** " + Calendar.getInstance().getTime().toString(), null);
		writeLog("INFO", "********************************************************************************", null);
	}

	/**
	 * Read phase: every principal ID of every known principal type is checked by the plugins
	 * without writing error files; the corrupted ones are collected for getAllPids.
	 */
	public synchronized void startReadAndCheckProcess(final ConsistencyCheckPluginsManager pluginManager) {
		// Clears the stop flag and the previous results before a new read.
		mInterrupted = false;
		mPids.clear();
		mReadThread = new Thread(new Runnable() {
			public void run() {
				try {
					IPrincipalDatabagFactory factory = PrincipalDatabagFactory.getInstance();
					Collection known = factory.getKnownPrincipalTypes();
					Collection types = new LinkedHashSet();
					// "*" stands for a data source responsible for all types: those listed are
					// the ones data sources can enumerate
					if (known.contains("*")) {
						// Listed types come first, then the known ones. The set drops duplicates.
						types.addAll(Arrays.asList(LISTED_TYPES));
					}
					types.addAll(known);
					types.remove("*");
					// The stop flag is checked between types and between IDs, so the principal in
					// hand is still checked.
					for (Iterator iter = types.iterator(); iter.hasNext() && !mInterrupted;) {
						IPersistenceIterator ids = factory.getAllPrincipalDatabagIDs((String) iter.next());
						while (ids.hasNext() && !mInterrupted) {
							String id = (String) ids.next();
							if (pluginManager.isPricipalCorrupted(id) == ConsistencyCheckPluginsManager.PRINCIPAL_CORRUPTED) {
								// mPids is guarded by the helper's lock because getAllPids reads
								// it from other threads.
								synchronized (ConsistencyCheckIOHelper.this) {
									mPids.add(id);
								}
							}
						}
					}
				} catch (Exception e) {
					writeLog("ERROR", "Error while reading principals.", e);
				} finally {
					// Cleared even after an error, so readAndCheckProcessRunning turns false.
					mReadThread = null;
				}
			}
		});
		mReadThread.start();
	}

	public boolean readAndCheckProcessRunning() {
		return mReadThread != null;
	}

	/**
	 * Asks a running read or repair to stop after the principal or file in hand.
	 */
	public void interrupt() {
		mInterrupted = true;
	}

	/**
	 * Marks the read as finished for callers. The thread itself is not stopped.
	 */
	public synchronized void checkFinished() {
		mReadThread = null;
	}

	/**
	 * IDs of the principals found corrupted by the read phase.
	 */
	public synchronized Collection getAllPids() {
		// A copy, so callers can iterate while the read thread keeps adding.
		return new Vector(mPids);
	}

	public synchronized int getPrincipalsToDeleteCounter() {
		return mPrincipalsToDelete;
	}

	public synchronized int getAttributesToDeleteCounter() {
		return mAttributesToDelete;
	}

	public synchronized int getValuesToDeleteCounter() {
		return mValuesToDelete;
	}

	/**
	 * Writes one error file "name_N.properties" into the error folder and counts its solution.
	 */
	public synchronized void createErrorFile(String name, Properties properties) throws Exception {
		File folder = new File(mDirectory, ERROR_FOLDER);
		folder.mkdirs();
		// The counter runs for the helper's whole life, so repeated names get new files, for
		// example "user_1.properties" and "user_2.properties".
		File f = new File(folder, name + "_" + (++mErrorFileCounter) + ERROR_FILE_SUFFIX);
		FileOutputStream out = new FileOutputStream(f);
		try {
			properties.store(out, null);
		} finally {
			out.close();
		}
		String solution = properties.getProperty(IConsistencyCheckResponse.KEY_SOLUTION);
		// A missing or unknown solution still writes the file but raises no counter.
		if (IConsistencyCheckResponse.SOLUTION_DELETE_PRINCIPAL.equals(solution)) {
			mPrincipalsToDelete++;
		} else if (IConsistencyCheckResponse.SOLUTION_DELETE_ATTRIBUTE.equals(solution)) {
			mAttributesToDelete++;
		} else if (IConsistencyCheckResponse.SOLUTION_DELETE_VALUES.equals(solution)) {
			mValuesToDelete++;
		}
	}

	public Collection getAffectedGuidsStrings(Collection pids) {
		return getAffectedGuids(STRING_TABLES, pids);
	}

	public Collection getAffectedGuidsBlobs(Collection pids) {
		return getAffectedGuids(BINARY_TABLES, pids);
	}

	/**
	 * Row GUIDs (ATTRGUID) of the principals' rows in the database tables; empty when user
	 * management keeps no principals in the database.
	 */
	private Collection getAffectedGuids(String[] tables, Collection pids) {
		Collection result = new PersistenceCollection();
		IConnectionPool cpool = null;
		Connection con = null;
		try {
			cpool = InternalUMFactory.getJdbcConnectionPool();
			con = cpool.getConnection("ConsistencyCheckTool");
			for (int i = 0; i < tables.length; i++) {
				// The table name comes from the fixed arrays, and the PID is bound as a parameter.
				// One statement serves all PIDs of a table.
				PreparedStatement stmt = con.prepareStatement("SELECT ATTRGUID FROM " + tables[i] + " WHERE PID=?");
				try {
					for (Iterator iter = pids.iterator(); iter.hasNext();) {
						stmt.setString(1, (String) iter.next());
						ResultSet rs = stmt.executeQuery();
						while (rs.next()) {
							result.add(rs.getString(1));
						}
						rs.close();
					}
				} finally {
					stmt.close();
				}
			}
		} catch (Exception e) {
			// On any failure the GUIDs collected so far, possibly none, are returned.
			if (mTrace.beInfo()) {
				mTrace.infoT("getAffectedGuids", "No database rows read for " + pids, e);
			}
		} finally {
			if (con != null) {
				try {
					cpool.releaseConnection(con);
				} catch (Exception e) {
					mTrace.infoT("getAffectedGuids", e);
				}
			}
		}
		return result;
	}

	/**
	 * Error files in the error folder, by file name, with their contents.
	 */
	public synchronized Map getIdsToRepair() throws Exception {
		Map result = new PersistenceMap();
		// listFiles gives null when the error folder does not exist.
		File[] files = new File(mDirectory, ERROR_FOLDER).listFiles();
		if (files == null) {
			return result;
		}
		// Sorted by path for a stable order. The sort compares text, so "x_10" comes before "x_2".
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			// Other files in the folder are ignored.
			if (files[i].getName().endsWith(ERROR_FILE_SUFFIX)) {
				result.put(files[i].getName(), readErrorFile(files[i]));
			}
		}
		return result;
	}

	private Properties readErrorFile(File f) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	public boolean repairProcessRunning() {
		return mRepairThread != null;
	}

	/**
	 * Applies the solutions of the named error files (file names as in getIdsToRepair) in a
	 * background thread, logging to the repair log and writing the removed data to the undo file.
	 */
	public synchronized void startRepairProcess(final String[] filesToRepair, final boolean sendNotifications) throws Exception {
		mInterrupted = false;
		// Truncates the repair log. From here on, log lines of all callers go to it until the
		// repair ends.
		new FileOutputStream(mRepairLog).close();
		mCurrentLog = mRepairLog;
		mRepairThread = new Thread(new Runnable() {
			public void run() {
				try {
					writeLog("INFO", "***** REPAIR STARTED " + Calendar.getInstance().getTime().toString(), null);
					// The stop flag is checked between files, so the file in hand is finished.
					for (int i = 0; i < filesToRepair.length && !mInterrupted; i++) {
						File f = new File(new File(mDirectory, ERROR_FOLDER), filesToRepair[i]);
						try {
							repair(readErrorFile(f));
							// The error file is removed only after its repair succeeded. A failed
							// file stays for another try.
							f.delete();
							writeLog("INFO", "Repaired \"" + filesToRepair[i] + "\".", null);
						} catch (Exception e) {
							// One failing file does not stop the others.
							writeLog("ERROR", "Error while repairing \"" + filesToRepair[i] + "\".", e);
						}
					}
					if (mInterrupted) {
						writeLog("INFO", "***** REPAIR INTERRUPTED", null);
					}
					writeLog("INFO", "***** REPAIR FINISHED " + Calendar.getInstance().getTime().toString(), null);
				} finally {
					synchronized (ConsistencyCheckIOHelper.this) {
						// Switches back to the check log even if the repair thread fails.
						mCurrentLog = mCheckLog;
						mRepairThread = null;
					}
				}
			}
		});
		mRepairThread.start();
	}

	/**
	 * Deletes the principal, the attribute or the value named by one error file; the undo file
	 * gets the error file's contents and the values that were removed.
	 */
	private void repair(Properties p) throws Exception {
		String solution = p.getProperty(IConsistencyCheckResponse.KEY_SOLUTION);
		String pid = p.getProperty(ConsistencyCheckResponse.SOLUTION_DATA_PIDS);
		String namespace = p.getProperty(ConsistencyCheckResponse.SOLUTION_DATA_NAMESPACE);
		String attribute = p.getProperty(ConsistencyCheckResponse.SOLUTION_DATA_ATTRIBUTE);
		String value = p.getProperty(ConsistencyCheckResponse.SOLUTION_DATA_VALUES);
		IPrincipalDatabagFactory factory = PrincipalDatabagFactory.getInstance();
		IPrincipalDatabag bag = factory.getPrincipalDatabag(pid, null, true);
		Properties undo = new Properties();
		// The undo entry starts with every property of the error file. For value deletion, that
		// already includes the removed value.
		undo.putAll(p);
		IDistributedTransaction tx = factory.createDistributedTransaction();
		if (IConsistencyCheckResponse.SOLUTION_DELETE_PRINCIPAL.equals(solution)) {
			factory.deletePrincipalDatabag(bag, tx);
		} else if (IConsistencyCheckResponse.SOLUTION_DELETE_ATTRIBUTE.equals(solution)) {
			// Old values are recorded before they are deleted. String.valueOf writes "null" when
			// there are none.
			undo.put(ConsistencyCheckHelper.UNDO_DATA, String.valueOf(bag.getAttributeValues(namespace, attribute)));
			((IPrincipalDatabagMaint) bag).deleteAttributeMaintValues(namespace, attribute);
			factory.updatePrincipalDatabag((IPrincipalDatabagMaint) bag, tx);
		} else if (IConsistencyCheckResponse.SOLUTION_DELETE_VALUES.equals(solution)) {
			((IPrincipalDatabagMaint) bag).removeAttributeMaintValue(namespace, attribute, value);
			factory.updatePrincipalDatabag((IPrincipalDatabagMaint) bag, tx);
		} else {
			throw new IllegalArgumentException("Unknown solution \"" + solution + "\"");
		}
		// The undo line is written only after the commit, so a failed repair leaves no undo line.
		tx.commit();
		writeUndo(undo);
	}

	/**
	 * Appends one line per repaired error file: its properties in key=value form, ";" separated.
	 */
	private synchronized void writeUndo(Properties undo) throws Exception {
		StringBuffer line = new StringBuffer();
		// Keys come in the Properties hash order, not in file order. Example line: "a=1;b=2".
		for (Iterator iter = undo.keySet().iterator(); iter.hasNext();) {
			Object key = iter.next();
			if (line.length() > 0) {
				line.append(";");
			}
			line.append(key).append("=").append(undo.get(key));
		}
		// Append mode, so the undo file collects every repair and is never truncated here.
		Writer w = new OutputStreamWriter(new FileOutputStream(mUndoFile, true), ConsistencyCheckHelper.DEFAULT_ENCODING);
		try {
			w.write(line.toString());
			w.write("\n");
		} finally {
			w.close();
		}
	}
}
