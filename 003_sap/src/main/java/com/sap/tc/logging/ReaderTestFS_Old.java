package com.sap.tc.logging;

import com.sap.tc.logging.interfaces.ILoggingResultSet;
import com.sap.tc.logging.reader.ReadableLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;
import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Reader tests on list and perf format log files.
 */
public class ReaderTestFS_Old extends TestCase {

	static final String goodLocation = "com.sap.good";

	TestLog logFile;

	static final String badLocation = "com.sap.bad";

	TestLog logFileBAD;

	TestLog logFileSAT;

	/**
	 * The test files hold messages prefix+0 through prefix+1999. The hardcoded strings such as
	 * "1999" and "1996" in the perform* methods depend on this count.
	 */
	static final int NR_RECORDS = 2000;

	/**
	 * Concatenated directly with "Logs/...", so the cfg.path value must end with a path separator.
	 * If the property is unset, string concatenation turns null into the text "null".
	 */
	static String outFileDir = System.getProperty("cfg.path");

	/**
	 * One log file, its location and its message prefix, together with the writer (logLog) and
	 * reader (readableLog) opened on it.
	 */
	private class TestLog {

		Location testLoc;

		File fileFile;

		String messageStart;

		Log logLog;

		public ReadableLog readableLog;

		TestLog(File tempFile, String locationName, String messageStart) {
			fileFile = tempFile;
			testLoc = Location.getLocation(locationName);
			this.messageStart = messageStart;
		}

		/**
		 * Deletes a directory recursively.
		 */
		public boolean deleteDir(File dir) {
			// Children are removed first because a directory can only be deleted once it is empty.
			// The first failure stops the walk and leaves the remaining entries in place.
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					if (!deleteDir(new File(dir, children[i]))) {
						return false;
					}
				}
			}
			return dir.delete();
		}

		/**
		 * delete the log file, it's directory and all files in it.
		 */
		public boolean delete() {
			// Removes the whole parent directory, including any other files that share it.
			File dirFile = new File(fileFile.getParent());
			return deleteDir(dirFile);
		}

		public String getMessageStart() {
			return messageStart;
		}

		public long length() {
			return fileFile.length();
		}

		/**
		 * build a test log file in the specified fileLocation. Fills the
		 * specified log file with NR_RECORDS (as defined above) records.
		 * If specified file exists already, it is used as is.
		 *
		 * @param   formatter  - specifies the format of log file
		 */
		public void buildTestLogFile(Formatter formatter) {
			//create log
			openLog(formatter);
			// Must happen before writeRecords, which logs through testLoc rather than writing to
			// logLog directly.
			testLoc.setEffectiveSeverity(0);
			testLoc.addPrivateLog(logLog);
			//fill log
			if (!fileFile.exists()) { // no file - create it
				writeRecords(messageStart, NR_RECORDS);
			} else {
				System.err.println("Test file "+fileFile+" exists already in test case <"+getName()+">");
			}
		}

		/**
		 * open a log with a given formatter
		 * @param formatter
		 */
		private void openLog(Formatter formatter) {
			try {
				// createReadableLog builds its FileLog with the same path and arguments, so the
				// two must stay in step.
				logLog = new FileLog(fileFile.getCanonicalPath(), 20000, 20);
				logLog.setFormatter(formatter);
			} catch (IOException e) {
				// Ends the whole JVM, not just the current test.
				System.exit(222);
			}
		}

		/**
		 * insert a number of records into the current log
		 * @param prefix - what to prefix the record with
		 * @param nrRecords
		 */
		private void writeRecords(String prefix, int nrRecords) {
			for (int i = 0; i < nrRecords; i++) {
				testLoc.logT(600, prefix + i);
			}
		}

		/**
		 * write 1 record into the current log
		 */
		private void writeRecords(String prefix) {
			testLoc.logT(600, prefix);
		}

		public ReadableLog createReadableLog() throws IOException {
			// A separate FileLog instance is opened for reading. It is not the writer held in
			// logLog.
			readableLog = (ReadableLog) ReadableLog.createReadableLog(new FileLog(fileFile.getCanonicalPath(), 20000, 20));
			return readableLog;
		}

		public void closeReadableLog() {
			// Nulling the field makes a second call skip close(). testJustClose closes the readers
			// and tearDown then closes them again.
			if (readableLog != null) {
				readableLog.close();
				readableLog = null;
			}
			testLoc.release();
		}

		public void closeLog() {
			if (logLog != null) {
				logLog.close();
				logLog = null;
			}
		}

		public String toString() {
			return fileFile.getName() + " loc=" + testLoc.getName();
		}
	}

	public ReaderTestFS_Old(String name) {
		super(name);
	}

	static Class testClass;
	/**
	 * The Class object is looked up once and cached in testClass.
	 */
	public static Test suite() {

		return new TestSuite(testClass == null ? (testClass = classForName("com.sap.tc.logging.ReaderTestFS_Old"))
				: testClass);
	}

	/**
	 * create the test objects.
	 */
	public void setUp() {
		// Only readers are opened here. Each file is expected to exist already and to hold
		// NR_RECORDS records with its prefix.
		try {
			logFile = new TestLog(new File(outFileDir + "Logs/Log/LoggingTest.log"), goodLocation, " test ");
			logFileBAD = new TestLog(new File(outFileDir + "Logs/Bad/LoggingTestBAD.log"), badLocation, "test be bad ");
			logFileSAT = new TestLog(
				new File(outFileDir + "Logs/SAT/LoggingTestSAT.trc"),
				goodLocation + ".SAT",
				"SATTest ");
			logFile.createReadableLog();
			logFileBAD.createReadableLog();
			logFileSAT.createReadableLog();
		} catch (IOException e) {
			fail("IOException when opening readable log: " + e.getMessage());
		}
	}

	/**
	 * clean up the test objects.
	 */
	public void tearDown() {
		// Readers are closed before the writer logs. After that the fields are cleared.
		logFile.closeReadableLog();
		logFileBAD.closeReadableLog();
		logFileSAT.closeReadableLog();
		logFile.closeLog();
		logFileBAD.closeLog();
		logFileSAT.closeLog();
		logFileBAD = null;
		logFile = null;
		logFileSAT = null;
	}

	/**
	 * Just close the logs and readers without reading.
	 */
	public void testJustClose() {
		logFileBAD.closeLog();
		logFile.closeLog();
		logFile.closeReadableLog();
		logFileBAD.closeReadableLog();
	}

	/**
	 * Step through the test log, making sure that the content is right.
	 */
	public void testForwardToEnd() {
		performTestForwardToEnd(logFile);
		performTestForwardToEnd(logFileBAD);
	}

	/**
	 * Step through the test log forwards and backwards, making sure that the content is right.
	 */
	public void testLatestThenPrevious() {
		performTestLatestThenPrevious(logFile);
		performTestLatestThenPrevious(logFileBAD);
	}

	/**
	 * Step through the test log forwards and backwards, making sure that the content is right.
	 */
	public void testLatestThenPreviousGoodFile() {
		performTestLatestThenPreviousNew(logFile);
	}


	/**
	 * Step through the test log forwards and backwards, making sure that the content is right.
	 */
	public void testLatestThenPreviousBadFile() {
		performTestLatestThenPreviousNew(logFileBAD);
	}


	/**
	 * Step through the test log forwards and backwards, making sure that the content is right.
	 */
	public void testOldestThenNext() {
		performTestOldestThenNext(logFile);
		performTestOldestThenNext(logFileBAD);
	}

	/**
	 * Step through the test log forwards and backwards, making sure that the
	 * content is right.
	 */
	public void testForwardAndBack() {
		performTestForwardAndBack(logFile);
		performTestForwardAndBack(logFileBAD);
	}

	/**
	 * read the list and perf log testfiles and check whether they return the right type
	 */
	public void testObtainFormatAutomatically() {
		// List order matters: the first two entries are list-format .log files and the third is
		// the perf-format .trc file.
		List testLogs = new ArrayList(3);
		testLogs.add(logFile);
		testLogs.add(logFileBAD);
		testLogs.add(logFileSAT);
		ReadableLog rLog = null;
		int num= 0;

		for(Iterator it = testLogs.iterator(); it.hasNext(); ) {
			rLog = ((TestLog) it.next()).readableLog;
			String header = rLog.getHeader();
			// An empty header counts as a failure.
			if (header.length() > 0) {
				FormatterType ft = rLog.getFormatter().getFormatterType();
				num++;
				if (num <= 2) // first 2 are list format
					assertEquals("The format type is not correct", FormatterType.LISTFORMAT, ft);
				else
					assertEquals("The format type is not correct", FormatterType.PERFFORMAT, ft);
			} else {
				fail("Could not get header!");
			}
		}
	}


	/**
	 * Step through the test log forwards and backwards, making sure that the content is right.
	 */
	public void performTestLatestThenPreviousNew(TestLog logFile) {
		// readPrev returns records newest first and readNext returns them oldest first. Each read
		// moves the cursor to the last record it returned.
		try {

			// Test readLatestRecord
			ILoggingResultSet readResult = logFile.readableLog.readLatestMsgRecords(4);
	
			assertNull("Errors during read! File=" + logFile,readResult.getException());
	
			assertEquals(readResult.getSize(), 4);
			assertEquals((logFile.getMessageStart()) + "1999",
				((LogRecord) (readResult.getResults().get(0))).getMsgClear());
			assertEquals((logFile.getMessageStart()) + "1996",
				((LogRecord) (readResult.getResults().get(3))).getMsgClear());

			// The cursor sits at 1996 after readLatest(4), so this read returns 1995 down to 1992.
			readResult = logFile.readableLog.readPrevMsgRecords(4);

			assertNull("Errors during read! File=" + logFile,readResult.getException());

			assertEquals(readResult.getSize(), 4);
			assertEquals((logFile.getMessageStart()) + "1995",
				((LogRecord) (readResult.getResults().get(0))).getMsgClear());
			assertEquals((logFile.getMessageStart()) + "1992",
				((LogRecord) (readResult.getResults().get(3))).getMsgClear());

			// After stopping at 1992, reading forward starts at 1993.
			readResult = logFile.readableLog.readNextMsgRecords(3);

			assertNull("Errors during read! File=" + logFile,readResult.getException());

			assertEquals(readResult.getSize(), 3);
			assertEquals((logFile.getMessageStart()) + "1993",
				((LogRecord) (readResult.getResults().get(0))).getMsgClear());
			assertEquals((logFile.getMessageStart()) + "1995",
				((LogRecord) (readResult.getResults().get(2))).getMsgClear());

			// Test readNextRecord
			readResult = logFile.readableLog.readNextMsgRecords(4);

			assertNull("Errors during read! File=" + logFile,readResult.getException());

			assertEquals(readResult.getSize(), 4);
			assertEquals((logFile.getMessageStart()) + "1996",
				((LogRecord) (readResult.getResults().get(0))).getMsgClear());
			assertEquals((logFile.getMessageStart()) + "1999",
				((LogRecord) (readResult.getResults().get(3))).getMsgClear());
			// The cursor is at 1999, so this read returns 1998, 1997 and 1996.
			readResult = logFile.readableLog.readPrevMsgRecords(3);

			assertNull("Errors during read! File=" + logFile,readResult.getException());

			assertEquals(readResult.getSize(), 3);
			assertEquals((logFile.getMessageStart()) + "1998",
				((LogRecord) (readResult.getResults().get(0))).getMsgClear());
			assertEquals((logFile.getMessageStart()) + "1996",
				((LogRecord) (readResult.getResults().get(2))).getMsgClear());


			// now test intermixed (e.g. read X records back and forward going
			// beyond start/beginning and ensure that we get expected results
			readResult = logFile.readableLog.readPrevMsgRecords(4);

			assertNull("Errors during read! File=" + logFile,readResult.getException());

			assertEquals(readResult.getSize(), 4);
			assertEquals((logFile.getMessageStart()) + "1995",
				((LogRecord) (readResult.getResults().get(0))).getMsgClear());
			assertEquals((logFile.getMessageStart()) + "1992",
				((LogRecord) (readResult.getResults().get(3))).getMsgClear());

			// Asks for 10 records from 1992 but only 1993..1999 remain. The result is a short
			// batch of 7, not an error.
			readResult = logFile.readableLog.readNextMsgRecords(10);

			assertNull("Errors during read! File=" + logFile,readResult.getException());

			assertEquals(readResult.getSize(),
				7); // only 7 left with last readNextMsgRecord
			// At the end, a read returns an empty result with no exception.
			readResult = logFile.readableLog.readNextMsgRecords(1);

			assertNull("Errors during read! File=" + logFile,readResult.getException());

			assertEquals(readResult.getSize(), 0); // ran into end of file - 0 record returned

		} catch (Exception e) {
			fail("Exception");
		}
	}

	/**
	 * Step through the test log forwards and backwards, making sure that the
	 * content is right.
	 */
	public void performTestLatestThenPrevious(TestLog logFile) {
		try {

			// Test readLatestRecord
			ILoggingResultSet readResult = logFile.readableLog.readLatestMsgRecords(1);
			
			assertNull("Errors during read! File=" + logFile, readResult.getException());
			
			assertEquals(readResult.getSize(), 1);
			assertEquals((logFile.getMessageStart()) + "1999",
				((LogRecord) readResult.getResults().get(0)).getMsgClear());

			// From 1999, readPrev gives 1998 and readNext then returns to 1999, one record at a
			// time.
			readResult = logFile.readableLog.readPrevMsgRecords(1);

			assertNull("Errors during read! File=" + logFile, readResult.getException());

			assertEquals(readResult.getSize(), 1);
			assertEquals((logFile.getMessageStart()) + "1998",
				((LogRecord) readResult.getResults().get(0)).getMsgClear());

			readResult = logFile.readableLog.readNextMsgRecords(1);

			assertNull("Errors during read! File=" + logFile, readResult.getException());

			assertEquals(readResult.getSize(), 1);
			assertEquals((logFile.getMessageStart()) + "1999", ((LogRecord) readResult.getResults().get(0)).getMsgClear());

			// Test readNextRecord
			readResult = logFile.readableLog.readNextMsgRecords(1);

			assertNull("Errors during read! File=" + logFile, readResult.getException());

			assertEquals(readResult.getSize(), 0);

			// Test beyond eof
			readResult = logFile.readableLog.readNextMsgRecords(1);

			assertNull("Errors during read! File=" + logFile, readResult.getException());

			assertEquals(readResult.getSize(), 0);
			readResult = logFile.readableLog.readNextMsgRecords(1);

			assertNull("Errors during read! File=" + logFile, readResult.getException());

			assertEquals(readResult.getSize(), 0);
			readResult = logFile.readableLog.readNextMsgRecords(1);

			assertNull("Errors during read! File=" + logFile, readResult.getException());

			assertEquals(readResult.getSize(), 0);

		} catch (IllegalArgumentException e) {
			fail("IllegalArgumentException");
		} catch (IOException e) {
			fail("IOException");
		} catch (Exception e) {
			fail("Exception");
		}
	}

	/**
	 * Step through the test log forwards and backwards, making sure that the
	 * content is right.
	 */
	public void performTestOldestThenNext(TestLog logFile) {
		try {
			// Test readOldestRecord
			ILoggingResultSet readResult = logFile.readableLog.readOldestMsgRecords(1);

			assertNull("Errors during read! File=" + logFile, readResult.getException());
			
			assertEquals("readOldestMsgRecords fails!", 1, readResult.getSize());
			assertEquals(
				("oldest message in " + logFile.readableLog.getFileBeingCurrentlyRead() + " wrong!"),
				(logFile.getMessageStart()) + "0",
				((LogRecord) readResult.getResults().get(0)).getMsgClear());

			readResult = logFile.readableLog.readNextMsgRecords(1);

			assertNull("Errors during read! File=" + logFile, readResult.getException());

			assertEquals("2nd oldest message count bad", readResult.getSize(), 1);
			// Concatenation runs left to right, so this evaluates to prefix+"1" rather than adding
			// numbers.
			assertEquals("2nd oldest message wrong",
				(logFile.getMessageStart()) + 1 + "",
				((LogRecord) readResult.getResults().get(0)).getMsgClear());
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			fail("IllegalArgumentException");
		} catch (IOException e) {
			fail("IOException");
			e.printStackTrace();
		} catch (Exception e) {
			fail("Exception");
		}
	}

	/**
	 * Step through the test log, making sure that the content is right.
	 */
	public void performTestForwardToEnd(TestLog logFile) {
		try {
			// The newest record is prefix+(NR_RECORDS-1), i.e. prefix+"1999".
			ILoggingResultSet readResult = logFile.readableLog.readLatestMsgRecords(1);
			assertNull("Errors during read! File=" + logFile, readResult.getException());
			assertEquals("ReadLatest must find 1 record", 1, readResult.getSize());
			assertEquals(
				(logFile.getMessageStart()) + (NR_RECORDS - 1),
				((LogRecord) readResult.getResults().get(0)).getMsgClear());

			// For i = 1..1999 the expected message is prefix+(1999-i), ending at prefix+"0" when i
			// = 1999.
			for (int i = 1; i < NR_RECORDS; i++) {
				readResult = logFile.readableLog.readPrevMsgRecords(1);

				assertNull("Errors during read! File=" + logFile, readResult.getException());
				assertEquals(
					("after reading " + i + " records in file " + logFile.readableLog.getFileBeingCurrentlyRead() + " readPrev returns wrong number of records: "),
					1,
					readResult.getSize());
				assertEquals(
					"Message not expected!",
					(logFile.getMessageStart()) + (NR_RECORDS - i - 1),
					((LogRecord) readResult.getResults().get(0)).getMsgClear());
			}

			// keep reading after OLDEST is reached
			for (int i = 0; i < 20; i++) {
				readResult = logFile.readableLog.readPrevMsgRecords(1);
				assertNull("Errors during read! File=" + logFile, readResult.getException());
				
				assertEquals(
					i + " readPrev after the oldest record returns wrong number of records: ",
					0,
					readResult.getSize());
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			fail("IllegalArgumentException");
		} catch (IOException e) {
			fail("IOException");
			e.printStackTrace();
		} catch (Exception e) {
			fail("Exception");
		}
	}


	/**
	 * Step through the test log forwards and backwards, making sure that the
	 * content is right.
	 */
	public void performTestForwardAndBack(TestLog logFile) {
		try {
			ILoggingResultSet readResult = logFile.readableLog.readLatestMsgRecords(1);
			assertNull("Errors during read! File=" + logFile, readResult.getException());
			assertEquals("ReadLatest must find 1 record", 1, readResult.getSize());
			assertEquals(
				(logFile.getMessageStart()) + (NR_RECORDS - 1),
				((LogRecord) readResult.getResults().get(0)).getMsgClear());

			// read backwards from end to half way
			for (int i = 1; i < 1000; i++) {
				// read backward
				readResult = logFile.readableLog.readPrevMsgRecords(1);
				assertNull("Errors during read! File=" + logFile, readResult.getException());
				assertEquals("readPrev returns wrong number of records: ", 1, readResult.getSize());
				assertEquals(
					"Message not expected!",
					(logFile.getMessageStart()) + (NR_RECORDS - i - 1),
					((LogRecord) readResult.getResults().get(0)).getMsgClear());
			}

			// read forwards from half way back to end
			for (int i = 999; i >= 1; i--) {
				// read forward
				readResult = logFile.readableLog.readNextMsgRecords(1);
				assertNull("Errors during read! File=" + logFile, readResult.getException());
				assertEquals(readResult.getSize(), 1);
				assertEquals(
					(logFile.getMessageStart()) + (NR_RECORDS - i),
					((LogRecord) readResult.getResults().get(0)).getMsgClear());
			}

			// keep reading after END has been reached
			readResult = logFile.readableLog.readNextMsgRecords(1);
			assertNull("Errors during read! File=" + logFile, readResult.getException());
			assertEquals(readResult.getSize(), 0);
			readResult = logFile.readableLog.readNextMsgRecords(1);
			assertNull("Errors during read! File=" + logFile, readResult.getException());
			assertEquals(readResult.getSize(), 0);

			// read backwards from end - go back one from end
			readResult = logFile.readableLog.readPrevMsgRecords(1);
			assertNull("Errors during read! File=" + logFile, readResult.getException());
			assertEquals(readResult.getSize(), 1);
			assertEquals(
				(logFile.getMessageStart()) + (NR_RECORDS - 1),
				((LogRecord) readResult.getResults().get(0)).getMsgClear());

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			fail("IllegalArgumentException");
		} catch (IOException e) {
			fail("IOException");
			e.printStackTrace();
		} catch (Exception e) {
			fail("Exception");
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error so that suite() can use this in an
	 * expression.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
