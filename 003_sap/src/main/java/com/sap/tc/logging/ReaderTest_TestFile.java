/*
 * JUnit tests that open a prepared file named testLog.log through IReadLog and walk it one step at
 * a time: forward from start to end, and backward from end to start. Both walks must take exactly
 * 23 non-empty reads.
 */
package com.sap.tc.logging;

import com.sap.tc.logging.interfaces.ILoggingResultSet;
import com.sap.tc.logging.interfaces.IReadLog;
import com.sap.tc.logging.reader.ReadableLog;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class ReaderTest_TestFile extends TestCase {

	private IReadLog readLog;
	
	/**
	 * The property is joined directly to the file name, so it must end with a path separator.
	 */
	static String outFileDir = System.getProperty("cfg.path");
	
	public ReaderTest_TestFile(String  test) {
		super(test);
	}

	public static Test suite() {
		return new TestSuite(readerTestFileClass == null
								? (readerTestFileClass = classForName("com.sap.tc.logging.ReaderTest_TestFile"))
								: readerTestFileClass);
	}

	protected void setUp() throws Exception {
		readLog = ReadableLog.createFileReadLog(outFileDir + "testLog.log");
	}

	protected void tearDown() throws Exception {
		readLog.close();
	}

	public void testReadFromBofToEof(){
		ILoggingResultSet crtResSet = null;
		int counter = 0;
		try {
			readLog.open();
			readLog.moveToBOF();
			// The counter counts readNext calls, not records, and each call must return at least
			// one record.
			while (!readLog.isEOF()) {
				crtResSet = readLog.readNext();
				assertTrue(crtResSet.getSize() > 0);
				counter++;
			}
		} catch (Exception e) {
			fail(e.getMessage());
		}

		assertTrue("Wrong counter value (" + counter + "/23)", counter == 23);		
	}

	public void testReadFromEofToBof(){
		ILoggingResultSet crtResSet = null;
		int counter = 0;
		try {
			readLog.open();
			readLog.moveToEOF();
			// The backward walk must take the same 23 steps as the forward one.
			while (!readLog.isBOF()) {
				crtResSet = readLog.readPrevious();
				assertTrue(crtResSet.getSize() > 0);
				counter++;	
			}
		} catch (Exception e) {
			fail(e.getMessage());
		}

		assertTrue("Wrong counter value (" + counter + "/23)", counter == 23);
	}
	static Class readerTestFileClass;
	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError, so suite() needs no checked
	 * exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch( ClassNotFoundException e ) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
