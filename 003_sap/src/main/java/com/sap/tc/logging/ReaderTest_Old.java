/*
 * JUnit tests for reading log files back through a ReadableLog, in both directions, across three
 * files. setUp deletes any old files and writes NR_RECORDS FATAL messages to each file through a
 * Location with a private FileLog: two files use ListFormatter and one uses PerfFormatter. It then
 * opens a separate reader on each path. The perform* helpers share one reader per file, and every
 * read moves that reader's position, so each expected message depends on the reads before it.
 * tearDown closes the readers, then the writers, then deletes the files.
 */
package com.sap.tc.logging;

import com.sap.tc.logging.interfaces.ILoggingResultSet;
import com.sap.tc.logging.perf.PerfFormatter;
import com.sap.tc.logging.reader.ReadableLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Testing the reader functionality.
 */
public class ReaderTest_Old extends TestCase {

	TestLog logFile;
	static final String goodLocation = "com.sap.good";

	TestLog logFileBAD;
	static final String badLocation = "com.sap.bad";

	TestLog logFileSAT;

	/**
	 * Messages are numbered 0 to NR_RECORDS-1, so with 2000 the newest is message 1999.
	 */
	static final int NR_RECORDS = 2000;
    /**
     * Sets SYS_LOGGING to ALL and attaches a file at a fixed path, so the logging library's own
     * messages during the tests are kept there; the Class object is looked up once and cached in
     * readerTestOldClass.
     */
    public static Test suite() {
        FileLog log = new FileLog("C:/Temp/Logs/API.log");
    	Category.SYS_LOGGING.setEffectiveSeverity(Severity.ALL);
    	Category.SYS_LOGGING.addLog(log);
        return new TestSuite(readerTestOldClass == null
								? (readerTestOldClass = classForName("com.sap.tc.logging.ReaderTest_Old"))
								: readerTestOldClass);
    }
    public ReaderTest_Old(String name) {
        super(name);
    }

    public void setUp() {
    	try {
			logFile = new TestLog(new File("LoggingTest.log"), goodLocation, " test ");
			logFileBAD = new TestLog(new File("LoggingTestBAD.log"), badLocation, "test be bad ");
			// The SAT file logs through a child location of goodLocation and uses its own message
			// prefix.
			logFileSAT = new TestLog(new File("LoggingTestSAT.trc"), goodLocation+".SAT", "SATTest ");
							
			// Old files must go first, because buildTestLogFile skips writing when the file
			// already exists, and stale content would break every count.
			logFile.delete();
			logFileBAD.delete();
			logFileSAT.delete();

			// The formatter order matters to testObtainFormatAutomatically: the good and bad files
			// use list format, and the SAT file uses perf format.
			logFile.buildTestLogFile(new ListFormatter());
			logFileSAT.buildTestLogFile(new PerfFormatter());
			logFileBAD.buildTestLogFile(new ListFormatter());
			
	    	// Readers are opened only after all records are written, so each starts on a complete
	    	// file of NR_RECORDS messages.
	    	logFile.createReadableLog();
			logFileBAD.createReadableLog();
			logFileSAT.createReadableLog();

	    } catch (IOException ex) {
			fail("IOException when opening readable log: " + ex.getMessage());
	    }
    }

	public void tearDown(){
		// Readers and then writers are closed before deleting; a failed delete is only printed, so
		// it never fails the test.
		logFile.closeReadableLog();
		logFileBAD.closeReadableLog();
		logFileSAT.closeReadableLog();

		logFile.closeLog();
		logFileBAD.closeLog();
		logFileSAT.closeLog();

		if (!logFile.delete()) {
			System.err.println("Could not delete " + logFile + " in test " + this.getName());
		}
		if (!logFileBAD.delete()) {
			System.err.println("Could not delete " + logFileBAD + " in test " + this.getName());
		}
		if (!logFileSAT.delete()) {
			System.err.println("Could not delete " + logFileSAT + " in test " + this.getName());
		}
		logFileBAD =null;
		logFile =null;
		logFileSAT =null;
	}

	/**
	 * Just testing setup and teardown.
	 */
	public void testJustClose() {
		// Both close methods null their handle, so the second close in tearDown skips it; the SAT
		// file is left to tearDown alone.
		logFileBAD.closeLog();
		logFile.closeLog();
		logFile.closeReadableLog();
		logFileBAD.closeReadableLog();
		assertTrue(logFileBAD.delete());
		assertTrue(logFile.delete());
	}

	public void testFileSize() {
		// The length on disk must equal the length the reader reports for the same file.
		assertEquals("File length for " + logFile.toString() + " is bad", logFile.length(), logFile.readableLog.getFileLength());
		assertEquals("File length for  " + logFileBAD.toString() + " is bad", logFileBAD.length(), logFileBAD.readableLog.getFileLength());
	}

	public void testForwardToEnd() {
		performTestForwardToEnd(logFile);
		performTestForwardToEnd(logFileBAD);
	}

	/**
	 * Read latest record, then read i previous, and some next records. Should be arriving at
	 * latest record again.
	 */
	public void testLatestThenPrevious() {
		performTestLatestThenPrevious(logFile);
		performTestLatestThenPrevious(logFileBAD);
	}

	/**
	 * Read latest records, then read previous, and some next records. Should be arriving at
	 * latest record again.
	 */
	public void testLatestThenPreviousGoodFile() {
		performTestLatestThenPreviousNew(logFile);
	}

	public void testLatestThenPreviousBadFile() {
		performTestLatestThenPreviousNew(logFileBAD);
	}

	public void testOldestThenNext() {
		performTestOldestThenNext(logFile);
		performTestOldestThenNext(logFileBAD);
	}

	/**
	 * Reads a log and switches between reading previous and next. Verifies correctness. 
	 */
	public void testForwardAndBack() {
		performTestForwardAndBack(logFile);
		performTestForwardAndBack(logFileBAD);
	}
	
	/**
	 * Files are checked in list order, and i counts only files whose header is non-empty. The
	 * first two must be detected as LISTFORMAT and the third as PERFFORMAT. The reader's FileLog
	 * is built without a formatter in createReadableLog, so the type must come from the file
	 * itself.
	 */
	public void testObtainFormatAutomatically() {
		int i = 0;
		List logFiles = new ArrayList(3);
		logFiles.add(logFile);
		logFiles.add(logFileBAD);
		logFiles.add(logFileSAT);
		
		Iterator iterator = logFiles.iterator();
		
		Log log = null;
		while(iterator.hasNext()) {
			TestLog testLog =(TestLog)iterator.next();
			log = testLog.readableLog;
			
			if(log.getHeader().length()>0) {
				FormatterType ft = log.getFormatter().getFormatterType();
				if(++i<=2)
					assertEquals("The format type is not correct", FormatterType.LISTFORMAT, ft);
				else
					assertEquals("The format type is not correct", FormatterType.PERFFORMAT, ft);				
			}
			else
				fail("Could not get header!");
		}
	}

	/**
	 * Traced with 2000 records: latest(4) gives 1999..1996, with the newest at index 0. Then
	 * prev(4) gives 1995..1992, and next(3) gives 1993..1995, oldest first. next(4) gives
	 * 1996..1999, prev(3) gives 1998..1996, and prev(4) gives 1995..1992 again. Previous reads
	 * list newest first; next reads list oldest first.
	 */
	public void performTestLatestThenPreviousNew(TestLog log) {
		try {
			ILoggingResultSet result = log.readableLog.readLatestMsgRecords(4);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 4);
			assertEquals(log.getMessageStart() + (NR_RECORDS-1), ((LogRecord) result.getResults().get(0)).getMsgClear());
			assertEquals(log.getMessageStart() + (NR_RECORDS-4), ((LogRecord) result.getResults().get(3)).getMsgClear());
			result = log.readableLog.readPrevMsgRecords(4);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 4);
			assertEquals(log.getMessageStart() + (NR_RECORDS-5), ((LogRecord) result.getResults().get(0)).getMsgClear());
			assertEquals(log.getMessageStart() + (NR_RECORDS-8), ((LogRecord) result.getResults().get(3)).getMsgClear());
			result = log.readableLog.readNextMsgRecords(3);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 3);
			assertEquals(log.getMessageStart() + (NR_RECORDS-7), ((LogRecord) result.getResults().get(0)).getMsgClear());
			assertEquals(log.getMessageStart() + (NR_RECORDS-5), ((LogRecord) result.getResults().get(2)).getMsgClear());
			result = log.readableLog.readNextMsgRecords(4);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 4);
			assertEquals(log.getMessageStart() + (NR_RECORDS-4), ((LogRecord) result.getResults().get(0)).getMsgClear());
			assertEquals(log.getMessageStart() + (NR_RECORDS-1), ((LogRecord) result.getResults().get(3)).getMsgClear());
			result = log.readableLog.readPrevMsgRecords(3);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 3);
			assertEquals(log.getMessageStart() + (NR_RECORDS-2), ((LogRecord) result.getResults().get(0)).getMsgClear());
			assertEquals(log.getMessageStart() + (NR_RECORDS-4), ((LogRecord) result.getResults().get(2)).getMsgClear());
			result = log.readableLog.readPrevMsgRecords(4);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 4);
			assertEquals(log.getMessageStart() + (NR_RECORDS-5), ((LogRecord) result.getResults().get(0)).getMsgClear());
			assertEquals(log.getMessageStart() + (NR_RECORDS-8), ((LogRecord) result.getResults().get(3)).getMsgClear());
			// Only 1993..1999 remain after the cursor, so asking for 10 returns 7. The following
			// read at the end returns 0.
			result = log.readableLog.readNextMsgRecords(10);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 7);
			result = log.readableLog.readNextMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 0);
			// Each record appended through the writer log must be returned by the next forward
			// read on the already open reader.
			for (int i=0; i<3;i++) {
				log.writeRecords(log.getMessageStart() + "x" + i);
				result = log.readableLog.readNextMsgRecords(1);
				assertNull("Errors during read! File=" + log, result.getException());
				assertEquals("Record appended to log was not read!", 1, result.getSize());
				assertEquals(log.getMessageStart() + "x" + i, ((LogRecord) result.getResults().get(0)).getMsgClear());
			}
		} catch (Exception ex) {
			fail("Exception");
		}
	}

		/**
		 * Latest gives 1999, prev gives 1998, and next gives 1999 again. The four empty next reads
		 * at the end must not move the cursor, or the appended records below would be missed.
		 */
		public void performTestLatestThenPrevious(TestLog log) {
		try {
			ILoggingResultSet result = log.readableLog.readLatestMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 1);
			assertEquals(log.getMessageStart() + (NR_RECORDS-1), ((LogRecord) result.getResults().get(0)).getMsgClear());
			result = log.readableLog.readPrevMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 1);
			assertEquals(log.getMessageStart() + (NR_RECORDS-2), ((LogRecord) result.getResults().get(0)).getMsgClear());
			result = log.readableLog.readNextMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 1);
			assertEquals(log.getMessageStart() + (NR_RECORDS-1), ((LogRecord) result.getResults().get(0)).getMsgClear());
			result = log.readableLog.readNextMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 0);
			result = log.readableLog.readNextMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 0);
			result = log.readableLog.readNextMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 0);
			result = log.readableLog.readNextMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 0);
			for (int i=0; i<3;i++) {
				log.writeRecords(log.getMessageStart() + "x" + i);
				result = log.readableLog.readNextMsgRecords(1);
				assertNull("Errors during read! File=" + log, result.getException());
				assertEquals("Record appended to log was not read!", 1, result.getSize());
				assertEquals(log.getMessageStart() + "x" + i, ((LogRecord) result.getResults().get(0)).getMsgClear());
			}
		} catch (Exception ex) {
			fail("Exception");
		}
	}

	/**
	 * getMessageStart() + 0 is string concatenation, so the oldest record must have the prefix
	 * followed by "0", and the next one the prefix followed by "1".
	 */
	public void performTestOldestThenNext(TestLog log) {
		try {
			ILoggingResultSet result = log.readableLog.readOldestMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals("readOldestMsgRecords fails!", 1, result.getSize());
			assertEquals("oldest message in " + log.readableLog.getFileBeingCurrentlyRead() + " wrong!", log.getMessageStart() + 0, ((LogRecord) result.getResults().get(0)).getMsgClear());
			result = log.readableLog.readNextMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals("2nd oldest message count bad", result.getSize(), 1);
			assertEquals("2nd oldest message wrong", log.getMessageStart() + 1, ((LogRecord) result.getResults().get(0)).getMsgClear());
		} catch (Exception ex) {
			fail("Exception");
		}
	}

	/**
	 * Starts at the newest record and steps back one at a time: for i from 1 to 1999 the message
	 * is 2000-i-1, which gives 1998 down to 0. Then 20 more backward reads past the oldest record
	 * must each return 0 records with no exception.
	 */
	public void performTestForwardToEnd(TestLog log) {
		try {
			ILoggingResultSet result = log.readableLog.readLatestMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals("ReadLatest must find 1 record", 1,result.getSize());
			assertEquals(log.getMessageStart() + 1999, ((LogRecord) result.getResults().get(0)).getMsgClear());
			for (int i = 1; i < 2000; i++) {
				result = log.readableLog.readPrevMsgRecords(1);
				assertNull("Errors during read! File=" + log, result.getException());
				assertEquals("after reading " + i + " records in file " + log.readableLog.getFileBeingCurrentlyRead() + " readPrev returns wrong number of records: ", 1, result.getSize());
				assertEquals("Message not expected!", log.getMessageStart() + (2000-i-1), ((LogRecord) result.getResults().get(0)).getMsgClear());
			}
			for (int i = 0; i < 20; i++) {
				result = log.readableLog.readPrevMsgRecords(1);
				assertNull("Errors during read! File=" + log, result.getException());
				assertEquals( i + " readPrev after the oldest record returns wrong number of records: ", 0, result.getSize());
			}
		} catch (Exception ex) {
			fail("Exception");
		}
	}

	/**
	 * Steps back from 1999 to 1000 with 999 reads (for i=999 the expected value is
	 * 2000-999-1=1000). It then steps forward with i from 999 down to 1, expecting 2000-i, which
	 * gives 1001 up to 1999.
	 */
	public void performTestForwardAndBack(TestLog log) {
		try {
			ILoggingResultSet result = log.readableLog.readLatestMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals("ReadLatest must find 1 record", 1, result.getSize());
			assertEquals(log.getMessageStart() + 1999, ((LogRecord) result.getResults().get(0)).getMsgClear());
			for (int i = 1; i < 1000; i++) {
				result = log.readableLog.readPrevMsgRecords(1);
				assertNull("Errors during read! File=" + log, result.getException());
				assertEquals("readPrev returns wrong number of records: ", 1, result.getSize());
				assertEquals("Message not expected!", log.getMessageStart() + (2000-i-1), ((LogRecord) result.getResults().get(0)).getMsgClear());
			}
			for (int i = 999; i >=1 ; i--) {
				result = log.readableLog.readNextMsgRecords(1);
				assertNull("Errors during read! File=" + log, result.getException());
				assertEquals(result.getSize(), 1);
				assertEquals(log.getMessageStart() + (2000-i), ((LogRecord) result.getResults().get(0)).getMsgClear());
			}
			// Two empty reads at the end leave the cursor after 1999, so the next backward read
			// returns 1999 again.
			result = log.readableLog.readNextMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 0);
			result = log.readableLog.readNextMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 0);
			result = log.readableLog.readPrevMsgRecords(1);
			assertNull("Errors during read! File=" + log, result.getException());
			assertEquals(result.getSize(), 1);
			assertEquals(log.getMessageStart() + 1999, ((LogRecord) result.getResults().get(0)).getMsgClear());
		} catch (Exception ex) {
			fail("Exception");
		}
	}

	/**
	 * Inner class that bundles one test file: its Location, the writer Log, and the ReadableLog.
	 * It reads NR_RECORDS and the test name from the enclosing test.
	 */
	private class TestLog {
		Location testLoc;
		Log logLog;
		public ReadableLog readableLog;
		File fileFile;
 		String messageStart;

		TestLog(File fileFile, String location, String messageStart) {
			this.fileFile = fileFile;
			this.testLoc = Location.getLocation(location);
			this.messageStart = messageStart;
		}

		/**
		 * A missing file counts as deleted, so tearDown reports only files that exist but cannot
		 * be removed.
		 */
		public boolean delete() {
			if (this.fileFile.exists()) {
				return this.fileFile.delete();
			} else {
				return true;
			}
		}

		public String getMessageStart() {
			return this.messageStart;
		}

		public long length() {
			return this.fileFile.length();
		}

		/**
		 * The writer is opened and attached as a private log before any record is written, and
		 * severity ALL lets the FATAL records through. Records are written only if the file did
		 * not exist yet.
		 */
		public void buildTestLogFile(Formatter formatter) {
			openLog(formatter);
			testLoc.setEffectiveSeverity(Severity.ALL);
		    testLoc.addPrivateLog(logLog);
		    if (!this.fileFile.exists()) {
				writeRecords(this.messageStart, NR_RECORDS);
			} else {
				System.err.println("Test file " + this.fileFile + " exists already in test case <" + ReaderTest_Old.this.getName() + ">");
			}
		}

		private void openLog(Formatter formatter) {
			try {
				// On an IOException the whole JVM exits with code 222 rather than failing the
				// test.
				logLog = new FileLog(this.fileFile.getCanonicalPath());
				logLog.setFormatter(formatter);
			} catch (IOException ioe) {
				System.exit(222);
			}
		}

		/**
		 * Record i carries messageStart followed by i, for example " test 0" up to " test 1999"
		 * for the good file.
		 */
		private void writeRecords(String messageStart, int nrRecords) {
			for (int i=0; i< nrRecords;i++) {
				testLoc.logT(Severity.FATAL, messageStart + i);
			}
		}
		/**
		 * Writes one message; the read tests use it to append records after the reader is already
		 * open.
		 */
		private void writeRecords(String message) {
			testLoc.logT(Severity.FATAL, message);
		}

		public ReadableLog createReadableLog() throws IOException {
			// A second FileLog on the same canonical path is used only for reading. The result is
			// stored in readableLog, which every perform* helper reads through.
			this.readableLog = (ReadableLog) ReadableLog.createReadableLog(new FileLog(this.fileFile.getCanonicalPath()));
			return this.readableLog;
		}

		public void closeReadableLog() {
			if (this.readableLog != null) {
				this.readableLog.close();
				this.readableLog = null;
			}
			// The Location is released on every call, even when no reader was open.
			this.testLoc.release();
		}

		public void closeLog() {
			if (this.logLog != null) {
				logLog.close();
				logLog = null;
			}
		}

		/**
		 * Should be fast because no Location and no Log are created.
		 */
		public String toString() {
			// Uses only existing fields, so printing a TestLog in assert messages creates nothing.
			return this.fileFile.getName() + " loc=" + testLoc.getName();
		}
	}
	/**
	 * Cache for suite(); classForName turns a ClassNotFoundException into a NoClassDefFoundError.
	 */
	static Class readerTestOldClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
