/*
 * Writes numbered records to three log files, then reopens each file with a readable log and
 * checks that cursor reads return the expected records in the expected order. setUp deletes any
 * old files and fills each one through its Location and a FileLog with a list or perf formatter.
 * Only after that does it open a reader, so the reader sees all records. Each message is a
 * per-file prefix plus its index, so a test can compute the exact text it expects. tearDown closes
 * readers before writers and then deletes the files.
 */
package com.sap.tc.logging;

import com.sap.tc.logging.exceptions.DataException;
import com.sap.tc.logging.interfaces.IBaseLog;
import com.sap.tc.logging.interfaces.ILoggingResultSet;
import com.sap.tc.logging.interfaces.IReadLog;
import com.sap.tc.logging.perf.PerfFormatter;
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

public class ReaderTest_New extends TestCase {

	/**
	 * Location for the list-formatted file; its records carry the prefix " test " followed by
	 * their index.
	 */
	static final String goodLocation = "com.sap.good";
	TestLog logFile;

	/**
	 * Location for the second list-formatted file, whose prefix is "test be bad ".
	 */
	static final String badLocation = "com.sap.bad";
	TestLog logFileBAD;

	/**
	 * Perf-formatted file; among the tests it is only read by the format-detection test.
	 */
	TestLog logFileSAT;

	/**
	 * Number of records buildTestLogFile writes to each file, so the newest record is prefix +
	 * 1999 and the oldest is prefix + 0.
	 */
	static final int NR_RECORDS = 2000;
	/**
	 * Concatenated directly with "Logs/...", so the cfg.path value must end with a path separator;
	 * if the property is unset, every path starts with "null".
	 */
	static String outFileDir = System.getProperty("cfg.path");

	/**
	 * Filled lazily by suite() the first time it is needed, then reused.
	 */
	static Class testClass;

	public static Test suite() {
		return new TestSuite(testClass == null ? testClass = loadClass("com.sap.tc.logging.ReaderTest_New") : testClass);
	}

	public ReaderTest_New(String aName) {
		super(aName);
	}

	/**
	 * Deleting first matters because buildTestLogFile skips writing when the file already exists,
	 * which would leave stale or missing records. Readers are created after writing so they open a
	 * file that already holds all NR_RECORDS records.
	 */
	public void setUp() {
		try {
			logFile = new TestLog(new File(outFileDir + "Logs/Log/LoggingTest.log"), goodLocation, " test ");
			logFileBAD = new TestLog(new File(outFileDir + "Logs/Bad/LoggingTestBAD.log"), badLocation, "test be bad ");
			logFileSAT = new TestLog(new File(outFileDir + "Logs/SAT/LoggingTestSAT.trc"), goodLocation + ".SAT",
					"SATTest ");

			this.logFile.delete();
			this.logFileBAD.delete();
			this.logFileSAT.delete();
			// The formatter chosen here is what testObtainFormatAutomatically later expects the
			// reader to detect from the file header.
			this.logFile.buildTestLogFile(new ListFormatter());
			this.logFileSAT.buildTestLogFile(new PerfFormatter());
			this.logFileBAD.buildTestLogFile(new ListFormatter());

			this.logFile.createReadLog();
			this.logFileBAD.createReadLog();
			this.logFileSAT.createReadLog();
		} catch (IOException ex) {
			Assert.fail("IOException when opening readable log: " + ex.getMessage());
		}
	}

	/**
	 * Readers close first; closeReadLog also releases the Location. Delete failures are only
	 * printed, so one leftover file does not fail the test.
	 */
	public void tearDown() {
		this.logFile.closeReadLog();
		this.logFileBAD.closeReadLog();
		this.logFileSAT.closeReadLog();

		this.logFile.closeLog();
		this.logFileBAD.closeLog();
		this.logFileSAT.closeLog();

		if (logFile.delete() != true) {
			System.err.println("Could not delete " + logFile + " in test " + getName());
		}

		if (logFileBAD.delete() != true) {
			System.err.println("Could not delete " + logFileBAD + " in test " + getName());
		}

		if (logFileSAT.delete() != true) {
			System.err.println("Could not delete " + logFileSAT + " in test " + getName());
		}

		logFileBAD = null;
		logFile = null;
		logFileSAT = null;
	}

	/**
	 * Closes writers and readers explicitly and asserts that both files can then be deleted. The
	 * later tearDown calls find null fields and skip closing, and TestLog.delete returns true for
	 * a file that is already gone.
	 */
	public void testJustClose() {
		logFileBAD.closeLog();
		logFile.closeLog();
		logFile.closeReadLog();
		logFileBAD.closeReadLog();

		Assert.assertTrue(logFileBAD.delete());
		Assert.assertTrue(logFile.delete());
	}

	/*
	 * test forward search
	 */
	public void testForwardToEnd() {
		performTestForwardToEnd(logFile);
		performTestForwardToEnd(logFileBAD);
	}

	public void testLatestThenPrevious() {
		performTestLatestThenPrevious(logFile);
		performTestLatestThenPrevious(logFileBAD);
	}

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

	/*
	 * test forward and back
	 */
	public void testForwardAndBack() {
		performTestForwardAndBack(logFile);
		performTestForwardAndBack(logFileBAD);
	}

	public void testEceptionWriteAndRead() {
		performTestException(logFile);
	}

	/*
	 * test if the formater type is identified correctly
	 */
	public void testObtainFormatAutomatically() {
		// The order of the list matters: the first two files were written with ListFormatter and
		// the third with PerfFormatter. The counter advances only for files whose header is
		// non-empty.
		int counter = 0;
		List testFiles = new ArrayList(3);
		testFiles.add(logFile);
		testFiles.add(logFileBAD);
		testFiles.add(logFileSAT);

		IBaseLog l;
		FormatterType formatType;
		for (Iterator iterator = testFiles.iterator(); iterator.hasNext();) {
			TestLog testLog = (TestLog)iterator.next();
			l = testLog.readLog;
			if (l.getHeader().length() > 0) {
				formatType = l.getFormatter().getFormatterType();
				if (++counter <= 2) {
					Assert.assertEquals("The format type is not correct", FormatterType.LISTFORMAT, formatType);
				} else {
					Assert.assertEquals("The format type is not correct", FormatterType.PERFFORMAT, formatType);
				}
			} else {
				Assert.fail("Could not get header!");
			}
		}
	}

	/*
	 * Tests that writing and reading do not interfere
	 */
	public void performTestLatestThenPreviousNew(TestLog log) {
		try {
			ILoggingResultSet r;

			log.readLog.moveToEOF();
			r = log.readLog.readPrevious(4);

			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 4);
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 1), ((LogRecord)r.getResults().get(0)).getMsgClear());
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 4), ((LogRecord)r.getResults().get(3)).getMsgClear());
			r = log.readLog.readPrevious(4);

			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 4);
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 5), ((LogRecord)r.getResults().get(0)).getMsgClear());
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 8), ((LogRecord)r.getResults().get(3)).getMsgClear());
			r = log.readLog.readNext(3);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 3);
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 7), ((LogRecord)r.getResults().get(0)).getMsgClear());
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 5), ((LogRecord)r.getResults().get(2)).getMsgClear());
			r = log.readLog.readNext(4);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 4);
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 4), ((LogRecord)r.getResults().get(0)).getMsgClear());
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 1), ((LogRecord)r.getResults().get(3)).getMsgClear());
			r = log.readLog.readPrevious(3);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 3);
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 2), ((LogRecord)r.getResults().get(0)).getMsgClear());
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 4), ((LogRecord)r.getResults().get(2)).getMsgClear());
			r = log.readLog.readPrevious(4);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 4);
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 5), ((LogRecord)r.getResults().get(0)).getMsgClear());
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 8), ((LogRecord)r.getResults().get(3)).getMsgClear());
			// skip to the end, record pointer will be after last record
			r = log.readLog.readNext(10); // since we went forward 7 records and
			// back 7 records, the last read
			// was the -7
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 7);

			// try to read one after last record
			r = log.readLog.readNext(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 0);

			// Each appended record must be returned by the very next readNext on the already-open
			// reader, so the reader has to pick up growth of the file after it was opened.
			for (int i = 0; i < 3; i++) {
				log.writeRecords(log.getMessageStart() + "x" + i);

				r = log.readLog.readNext(1);
				Assert.assertNull("Errors during read! File=" + log, r.getException());
				Assert.assertEquals("Record appended to log was not read!", 1, r.getSize());
				Assert.assertEquals(log.getMessageStart() + "x" + i, ((LogRecord)r.getResults().get(0)).getMsgClear());

			}
		} catch (DataException ex) {
			Assert.fail("DataException");
		} catch (Exception ex) {
			Assert.fail("Exception");
		}
	}

	/*
	 * Tests that writing and reading do not interfere
	 */
	public void performTestLatestThenPrevious(TestLog log) {
		try {
			ILoggingResultSet r;

			log.readLog.moveToEOF();
			r = log.readLog.readPrevious(1);

			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 1);
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 1), ((LogRecord)r.getResults().get(0)).getMsgClear());
			r = log.readLog.readPrevious(1);

			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 1);
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 2), ((LogRecord)r.getResults().get(0)).getMsgClear());
			r = log.readLog.readNext(1); // back to last record
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 1);
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 1), ((LogRecord)r.getResults().get(0)).getMsgClear());
			// skip to the end, record pointer will be after last record
			r = log.readLog.readNext(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 0);
			r = log.readLog.readNext(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 0);
			r = log.readLog.readNext(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 0);
			r = log.readLog.readNext(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 0);

			for (int i = 0; i < 3; i++) {
				log.writeRecords(log.getMessageStart() + "x" + i);

				r = log.readLog.readNext(1);
				Assert.assertNull("Errors during read! File=" + log, r.getException());
				Assert.assertEquals("Record appended to log was not read!", 1, r.getSize());
				Assert.assertEquals(log.getMessageStart() + "x" + i, ((LogRecord)r.getResults().get(0)).getMsgClear());

			}
		} catch (DataException ex) {
			Assert.fail("DataException " + ex.getMessage());
		}
	}

	/*
	 * Tests reading the oldest records from the start of the file
	 */
	public void performTestOldestThenNext(TestLog log) {
		try {
			ILoggingResultSet r;

			log.readLog.moveToBOF();
			r = log.readLog.readNext(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals("readOldestMsgRecords fails!", 1, r.getSize());
			Assert.assertEquals("oldest message in " + log.readLog.getSource() + " wrong!", log.getMessageStart() + 0,
					((LogRecord)r.getResults().get(0)).getMsgClear());

			r = log.readLog.readNext(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals("2nd oldest message count bad", r.getSize(), 1);
			Assert.assertEquals("2nd oldest message wrong", log.getMessageStart() + 1, ((LogRecord)r.getResults().get(0)).getMsgClear());
		} catch (DataException ex) {
			ex.printStackTrace();
			Assert.fail("DataException");
		}
	}

	/*
	 * test forward search
	 */
	public void performTestForwardToEnd(TestLog log) {
		try {
			ILoggingResultSet r;
			log.readLog.moveToEOF();
			r = log.readLog.readPrevious(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals("ReadLatest must find 1 record", 1, r.getSize());
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 1), ((LogRecord)r.getResults().get(0)).getMsgClear());

			for (int i = 1; i < NR_RECORDS; i++) {
				r = log.readLog.readPrevious(1);
				Assert.assertNull("Errors during read! File=" + log, r.getException());
				Assert.assertEquals("after reading " + i + " records in file " + log.readLog.getSource()
						+ " readPrev returns wrong number of records: ", 1, r.getSize());
				Assert.assertEquals("Message not expected!", log.getMessageStart() + (NR_RECORDS - i - 1), ((LogRecord)r.getResults()
						.get(0)).getMsgClear());
			}
			for (int i = 0; i < 20; i++) {
				r = log.readLog.readPrevious(1);
				Assert.assertNull("Errors during read! File=" + log, r.getException());
				Assert.assertEquals(i + " readPrev after the oldest record returns wrong number of records: ", 0, r.getSize());
			}

		} catch (DataException ex) {
			ex.printStackTrace();
			Assert.fail("DataException");
		}
	}

	/**
	 * Reads backward 1000 records, from 1999 down to 1000. Going forward, i=999 gives
	 * 2000-999=1001, because 1000 was the last record returned, and i=1 gives 1999. After two
	 * empty readNext calls past the end, readPrevious returns 1999 itself, so running off the end
	 * leaves the cursor after the last record.
	 */
	public void performTestForwardAndBack(TestLog log) {
		try {
			ILoggingResultSet r;
			log.readLog.moveToEOF();
			r = log.readLog.readPrevious(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals("ReadLatest must find 1 record", 1, r.getSize());
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 1), ((LogRecord)r.getResults().get(0)).getMsgClear());

			for (int i = 1; i < 1000; i++) {
				r = log.readLog.readPrevious(1);
				Assert.assertNull("Errors during read! File=" + log, r.getException());
				Assert.assertEquals("readPrev returns wrong number of records: ", 1, r.getSize());
				Assert.assertEquals("Message not expected!", log.getMessageStart() + (NR_RECORDS - i - 1), ((LogRecord)r.getResults()
						.get(0)).getMsgClear());
			}

			for (int i = 999; i >= 1; i--) {
				r = log.readLog.readNext(1);
				Assert.assertNull("Errors during read! File=" + log, r.getException());
				Assert.assertEquals(r.getSize(), 1);
				Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - i), ((LogRecord)r.getResults().get(0)).getMsgClear());
			}
			// skip to the end, record pointer will be after last record
			r = log.readLog.readNext(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 0);
			r = log.readLog.readNext(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 0);
			r = log.readLog.readPrevious(1);
			Assert.assertNull("Errors during read! File=" + log, r.getException());
			Assert.assertEquals(r.getSize(), 1);
			Assert.assertEquals(log.getMessageStart() + (NR_RECORDS - 1), ((LogRecord)r.getResults().get(0)).getMsgClear());

		} catch (DataException ex) {
			ex.printStackTrace();
			Assert.fail("DataException");
		}
	}

	/**
	 * writeException appends eight records after the numbered ones. Reading backward, the four
	 * newest are the calls that passed an argument array, and each must carry two argument
	 * objects. The four before them were written without arguments and must each carry one.
	 */
	public void performTestException(TestLog log) {
		try {
			log.writeException();

			ILoggingResultSet r;
			log.readLog.moveToEOF();
			r = log.readLog.readPrevious(1);
			Assert.assertNull("Errors during read! File=" + log.readLog.getSource(), r.getException());
			Assert.assertEquals("Read must find 1 record", 1, r.getSize());
			Assert.assertEquals("Read must find 2 arguments", 2, ((LogRecord)r.getResults().get(0)).getArgObjs().size());

			r = log.readLog.readPrevious(1);
			Assert.assertNull("Errors during read! File=" + log.readLog.getSource(), r.getException());
			Assert.assertEquals("Read must find 1 record", 1, r.getSize());
			Assert.assertEquals("Read must find 2 arguments", 2, ((LogRecord)r.getResults().get(0)).getArgObjs().size());

			r = log.readLog.readPrevious(1);
			Assert.assertNull("Errors during read! File=" + log.readLog.getSource(), r.getException());
			Assert.assertEquals("Read must find 1 record", 1, r.getSize());
			Assert.assertEquals("Read must find 2 arguments", 2, ((LogRecord)r.getResults().get(0)).getArgObjs().size());

			r = log.readLog.readPrevious(1);
			Assert.assertNull("Errors during read! File=" + log.readLog.getSource(), r.getException());
			Assert.assertEquals("Read must find 1 record", 1, r.getSize());
			Assert.assertEquals("Read must find 2 arguments", 2, ((LogRecord)r.getResults().get(0)).getArgObjs().size());

			r = log.readLog.readPrevious(1);
			Assert.assertNull("Errors during read! File=" + log.readLog.getSource(), r.getException());
			Assert.assertEquals("Read must find 1 record", 1, r.getSize());
			Assert.assertEquals("Read must find 1 arguments", 1, ((LogRecord)r.getResults().get(0)).getArgObjs().size());

			r = log.readLog.readPrevious(1);
			Assert.assertNull("Errors during read! File=" + log.readLog.getSource(), r.getException());
			Assert.assertEquals("Read must find 1 record", 1, r.getSize());
			Assert.assertEquals("Read must find 1 arguments", 1, ((LogRecord)r.getResults().get(0)).getArgObjs().size());

			r = log.readLog.readPrevious(1);
			Assert.assertNull("Errors during read! File=" + log.readLog.getSource(), r.getException());
			Assert.assertEquals("Read must find 1 record", 1, r.getSize());
			Assert.assertEquals("Read must find 1 arguments", 1, ((LogRecord)r.getResults().get(0)).getArgObjs().size());

			r = log.readLog.readPrevious(1);
			Assert.assertNull("Errors during read! File=" + log.readLog.getSource(), r.getException());
			Assert.assertEquals("Read must find 1 record", 1, r.getSize());
			Assert.assertEquals("Read must find 1 arguments", 1, ((LogRecord)r.getResults().get(0)).getArgObjs().size());

		} catch (DataException ex) {
			ex.printStackTrace();
			Assert.fail("DataException");
		}
	}

	/*
	 * Loads the named class, reporting a missing one as NoClassDefFoundError.
	 */
	static Class loadClass(String className) {
		try {
			Class cls = Class.forName(className);

			return cls;
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

	/**
	 * Bundles one test file with the Location that writes it, the FileLog attached to that
	 * Location, and the reader opened on the file. The fields are not synchronized and are used
	 * only from the test thread.
	 */
	private class TestLog {
		Location testLoc;
		Category testCat;

		File fileFile;
		String messageStart;

		Log logLog;
		/**
		 * Null until createReadLog succeeds and again after closeReadLog.
		 */
		public IReadLog readLog;

		/**
		 * Every instance logs through the same SYS_LOGGING category; only the Location, the file
		 * and the prefix differ.
		 */
		TestLog(File theFile, String locationName, String messageStart) {
			this.fileFile = theFile;
			this.testLoc = Location.getLocation(locationName);
			this.testCat = Category.SYS_LOGGING;
			this.messageStart = messageStart;
		}

		/**
		 * Returns true when the file does not exist, so deleting twice, as testJustClose followed
		 * by tearDown does, reports no failure.
		 */
		public boolean delete() {
			boolean deleted = true;
			if ((fileFile.exists()) == true) {
				deleted = fileFile.delete();
			}
			return deleted;
		}

		public String getMessageStart() {
			return messageStart;
		}

		public long length() {
			return fileFile.length();
		}

		/**
		 * The effective severity of 0 is set before writing, so that records logged at 600 pass
		 * the Location's threshold. Attaching the FileLog as a private log routes this Location's
		 * records into this file. If the file already exists, nothing is written and only a
		 * message is printed.
		 */
		public void buildTestLogFile(Formatter theFormatter) {
			openLog(theFormatter);
			testLoc.setEffectiveSeverity(0);
			testLoc.addPrivateLog(logLog);

			if ((fileFile.exists()) == false) {
				writeRecords(messageStart, NR_RECORDS);
			} else {
				System.err.println("Test file " + fileFile + " exists already in test case <" + getName() + ">");
			}
		}

		/**
		 * An IOException from resolving the canonical path ends the whole JVM with status 222
		 * rather than failing only the current test.
		 */
		private void openLog(Formatter theFormatter) {
			try {
				logLog = new FileLog(fileFile.getCanonicalPath());
				logLog.setFormatter(theFormatter);
			} catch (IOException ex) {
				System.exit(222);
			}
		}

		/**
		 * Writes messages id+0 through id+(records-1); for example, " test " with 2000 gives "
		 * test 0" through " test 1999".
		 */
		private void writeRecords(String id, int records) {
			for (int i = 0; i < records; i++) {
				this.testLoc.logT(600, id + i);
			}
		}

		/**
		 * Four records without message arguments, then four with the one-element argument array,
		 * each through a category log and a location trace call, with and without the "SRC"
		 * string.
		 */
		private void writeException() {
			String msg = "My Test Message!";

			testCat.logThrowableT(600, testLoc, msg, new Exception("TEST"));
			testCat.logThrowableT(600, testLoc, "SRC", msg, new Exception("TEST"));
			testLoc.traceThrowableT(600, msg, new Exception("TEST"));
			testLoc.traceThrowableT(600, "SRC", msg, new Exception("TEST"));

			msg = "My Test Message with arg {0}!";
			Object[] args = new Object[] { "Arg01" };
			testCat.logThrowableT(600, testLoc, msg, args, new Exception("TEST"));
			testCat.logThrowableT(600, testLoc, "SRC", msg, args, new Exception("TEST"));
			testLoc.traceThrowableT(600, msg, args, new Exception("TEST"));
			testLoc.traceThrowableT(600, "SRC", msg, args, new Exception("TEST"));
		}

		/**
		 * Writes one record with the exact message given; the append checks use this to read it
		 * back right away.
		 */
		private void writeRecords(String message) {
			testLoc.logT(600, message);
		}

		/**
		 * Any failure while creating or opening the reader fails the test with the exception's
		 * message instead of propagating.
		 */
		public void createReadLog() throws IOException {
			try {
				readLog = ReadableLog.createFileReadLog(fileFile.getCanonicalPath());
				readLog.open();
			} catch (Exception e) {
				Assert.fail(e.getMessage());
			}
		}

		/**
		 * The Location is released on every call, even when the reader was already closed and
		 * nulled by an earlier call.
		 */
		public void closeReadLog() {
			try {
				if (readLog != null) {
					readLog.close();
					readLog = null;
				}
				testLoc.release();
			} catch (Exception e) {
				Assert.fail("Exception");
			}
		}

		/**
		 * Setting the field to null makes a second call do nothing, which tearDown relies on after
		 * testJustClose.
		 */
		public void closeLog() {
			if (logLog != null) {
				logLog.close();
				logLog = null;
			}
		}

		/**
		 * Used in assertion and tearDown messages to show which file and Location were involved.
		 */
		public String toString() {
			return fileFile.getName() + " loc=" + testLoc.getName();
		}
	}
}
