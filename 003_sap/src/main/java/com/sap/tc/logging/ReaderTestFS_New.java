/*
 * Runs a file log reader against three log files found under the directory named by the cfg.path
 * system property. Each file is expected to hold NR_RECORDS records whose clear message is a
 * per-file prefix followed by an index from 0 to 1999. setUp wraps each file in a TestLog and
 * creates its reader. The test methods open those readers, move them with moveToEOF, moveToBOF,
 * readPrevious and readNext, and check result-set size, a null exception and message text.
 * tearDown closes the readers and writers and releases the locations. The checks fix the reader's
 * cursor rules: backward reads return the newest record first, and a read resumes next to the last
 * record returned.
 */
package com.sap.tc.logging;

import com.sap.tc.logging.exceptions.CloseException;
import com.sap.tc.logging.exceptions.DataException;
import com.sap.tc.logging.exceptions.FileDataException;
import com.sap.tc.logging.exceptions.OpenException;
import com.sap.tc.logging.interfaces.IBaseLog;
import com.sap.tc.logging.interfaces.ILoggingResultSet;
import com.sap.tc.logging.interfaces.IReadLog;
import com.sap.tc.logging.reader.ReadableLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

public class ReaderTestFS_New extends TestCase
{
    static final String goodLocation = "com.sap.good";
    TestLog logFile;
    static final String badLocation = "com.sap.bad";
    TestLog logFileBAD;
    TestLog logFileSAT;
    /**
     * Record count that every index assertion derives from, for example NR_RECORDS-1 = 1999 for
     * the newest record; it must match the count actually in the files.
     */
    static final int NR_RECORDS = 2000;
    /**
     * Concatenated directly with "Logs/...", so the property value must end with a path separator;
     * when the property is unset, Java string concatenation yields paths starting with "null".
     */
    static String outFileDir = System.getProperty("cfg.path");

    public static Test suite()
    {
        // Resolves the class once, caches it in testClass, and builds a suite of all its public
        // test methods.
        return new TestSuite((testClass == null) ? (testClass = classForName("com.sap.tc.logging.ReaderTestFS_New")) : testClass);
    }

    public ReaderTestFS_New(String name)
    {
        super(name);
    }

    /**
     * Runs before every test, so each test gets fresh TestLog objects and readers positioned
     * however createReadLog leaves them.
     */
    public void setUp()
    {
        try {
            logFile = new TestLog(new File(outFileDir + "Logs/Log/LoggingTest.log"),
            goodLocation, " test ");
            logFileBAD = new TestLog(new File(outFileDir + "Logs/Bad/LoggingTestBAD.log"),
            badLocation, "test be bad ");
            logFileSAT = new TestLog(new File(outFileDir + "Logs/SAT/LoggingTestSAT.trc"),
            "com.sap.good.SAT", "SATTest ");

            // Only creates the readers; the test methods call open themselves before moving or
            // reading.
            logFile.createReadLog();
            logFileBAD.createReadLog();
            logFileSAT.createReadLog();

        } catch (Exception e)
        {
            // Any failure here, for example a file that does not exist yet, fails the test before
            // its body runs.
            fail("Exception when opening readable log: " + e.getMessage());
        }
    }
    public void tearDown()
    {
        // Readers are closed before writers; closeLog is a no-op when buildTestLogFile never ran,
        // because logLog is then still null.
        try {
            logFile.closeReadLog();
            logFileBAD.closeReadLog();
            logFileSAT.closeReadLog();
            logFile.closeLog();
            logFileBAD.closeLog();
            logFileSAT.closeLog();
            // Drops the references so nothing from one test carries into the next setUp.
            logFileBAD = null;
            logFile = null;
            logFileSAT = null;
        } catch (Exception e)
        {
            fail("Exception when opening readable log: " + e.getMessage());
    }
    }

    /**
     * Closes writers and readers early. tearDown then finds readLog null and skips the reader
     * close, but still calls release on each location a second time.
     */
    public void testJustClose()
    {
        try {
            logFileBAD.closeLog();
            logFile.closeLog();
            logFile.closeReadLog();
            logFileBAD.closeReadLog();
        } catch (Exception e)
        {
            fail("Exception when opening readable log: " + e.getMessage());
        }
    }
    public void testForwardToEnd()
    {
        performTestForwardToEnd(logFile);
        performTestForwardToEnd(logFileBAD);
    }
    /**
     * Same cursor walk on both files; each TestLog has its own reader, so the two runs do not
     * share a position.
     */
    public void testLatestThenPrevious()
    {
        performTestLatestThenPrevious(logFile);
        performTestLatestThenPrevious(logFileBAD);
    }
    public void testLatestThenPreviousGoodFile()
    {
        performTestLatestThenPreviousNew(logFile);
    }
    public void testLatestThenPreviousBadFile()
    {
        performTestLatestThenPreviousNew(logFileBAD);
    }

    public void testOldestThenNext()
    {
        performTestOldestThenNext(logFile);
        performTestOldestThenNext(logFileBAD);
    }
    public void testForwardAndBack()
    {
        performTestForwardAndBack(logFile);
        performTestForwardAndBack(logFileBAD);
    }

    /**
     * Checks that each reader works out the file's formatter from the file itself; list order
     * matters because the counter i maps position to the expected type.
     */
    public void testObtainFormatAutomatically()
    {
        int i = 0;
        List readLogs = new ArrayList(3);
        readLogs.add(logFile); // list format
        readLogs.add(logFileBAD); // list format
        readLogs.add(logFileSAT); // perf format

        IBaseLog readLog = null;
        try {
            for (Iterator it = readLogs.iterator(); it.hasNext();)
            {
                readLog = ((TestLog)(it.next())).readLog;
                readLog.open();

                // A non-empty header is required before the formatter is queried; an empty header
                // fails the test, so i only counts files that passed this check.
                if (readLog.getHeader().length() > 0)
                {
                    FormatterType formatType =
                        readLog.getFormatter().getFormatterType();
                    // the first 2 files are list the third is performace
                    if (++i<=2)
                    {
                       assertEquals("The format type is not correct", FormatterType.LISTFORMAT, formatType);
                    } else {
                        assertEquals("The format type is not correct", FormatterType.PERFFORMAT, formatType);
                        }
                }
                else
                    fail("Could not get header!");

                readLog.close();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            fail("Exception");
        }
   }

    /**
     * Multi-record reads in both directions. The trace is 1999..1996 and 1995..1992 backward, then
     * 1993..1995 and 1996..1999 forward. After that come 1998..1996 and 1995..1992 backward, then
     * seven records forward and an empty read.
     */
    public void performTestLatestThenPreviousNew(TestLog theLog)
    {
        try {
            theLog.readLog.open();
            theLog.readLog.moveToEOF();
            // At EOF a backward read of 4 returns the newest first: results 0 to 3 are the prefix
            // plus 1999, 1998, 1997, 1996.
            ILoggingResultSet rs = theLog.readLog.readPrevious(4);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 4);
            // 1st entry
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1),
                ((LogRecord)rs.getResults().get(0)).getMsgClear());
            // last entry
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1-3),
                ((LogRecord)rs.getResults().get(3)).getMsgClear());

            // Second Read moving backward
            rs = theLog.readLog.readPrevious(4);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 4);
            // 1st entry
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1-4),
                ((LogRecord)rs.getResults().get(0)).getMsgClear());
            // last entry
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1-7),
                ((LogRecord)rs.getResults().get(3)).getMsgClear());
            // Third Read forward direction
            rs = theLog.readLog.readNext(3);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 3);
            // 1st entry
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1-6),
                ((LogRecord)rs.getResults().get(0)).getMsgClear());
            // last entry
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1-4),
                ((LogRecord)rs.getResults().get(2)).getMsgClear());

            //  moving forward direction from current position
            rs = theLog.readLog.readNext(4);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 4);
            // 1st entry
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1-3),
                ((LogRecord)rs.getResults().get(0)).getMsgClear());
            // last entry
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1),
                ((LogRecord)rs.getResults().get(3)).getMsgClear());
            //  moving backward direction from current position
            rs = theLog.readLog.readPrevious(3);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 3);
            // 1st entry
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1-1),
                ((LogRecord)rs.getResults().get(0)).getMsgClear());
            // last entry
             assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1-3),
                ((LogRecord)rs.getResults().get(2)).getMsgClear());

             // Second Read moving backward
            rs = theLog.readLog.readPrevious(4);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 4);
            // 1st entry
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1-4),
                ((LogRecord)rs.getResults().get(0)).getMsgClear());
            //last entry
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1-7),
                ((LogRecord)rs.getResults().get(3)).getMsgClear());
             // The last record returned was 1992, so asking for 10 forward yields only 1993..1999,
             // which is 7 records; a short read is not an error.
             rs = theLog.readLog.readNext(10);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 7);

            // Past the newest record, a forward read returns an empty set with no exception rather
            // than throwing.
            rs = theLog.readLog.readNext(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 0);
        } catch (Exception e)
        {
            fail("Exception");
        }
        }

    /**
     * Single-step version of the cursor checks, plus repeated reads past the end to show that they
     * stay empty and raise no error.
     */
    public void performTestLatestThenPrevious(TestLog theLog)
    {
        try {
            theLog.readLog.open();
            theLog.readLog.moveToEOF();
            ILoggingResultSet rs = theLog.readLog.readPrevious(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 1);
            // content
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1),
                ((LogRecord)rs.getResults().get(0)).getMsgClear());

            rs = theLog.readLog.readPrevious(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 1);
            // content
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1-1),
            ((LogRecord)rs.getResults().get(0)).getMsgClear());

            // After 1999 and then 1998 were read backward, a forward read returns 1999. The cursor
            // sits on the last record returned, and a read moves off it in either direction.
            rs = theLog.readLog.readNext(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 1);
            // content
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1),
            ((LogRecord)rs.getResults().get(0)).getMsgClear());

            // Nothing lies beyond 1999; this and the next three calls check that hitting the end
            // stays stable over repeated calls.
            rs = theLog.readLog.readNext(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 0);

            rs = theLog.readLog.readNext(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 0);

            rs = theLog.readLog.readNext(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 0);

            rs = theLog.readLog.readNext(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 0);

        } catch (DataException e)
        {
            e.printStackTrace();
            fail("IllegalArgumentException");
        } catch (OpenException e)
        {
            e.printStackTrace();
            fail("OpenException");
        }
        }

    /**
     * Positions at the start of the file and expects the prefix plus "0", then the prefix plus
     * "1", for example " test 0" and " test 1" for the good file.
     */
    public void performTestOldestThenNext(TestLog theLog)
    {
        try {
            theLog.readLog.moveToBOF();

            // oldest in file
            ILoggingResultSet rs = theLog.readLog.readNext(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals("readOldestMsgRecords fails!", 1, rs.getSize());
            //  content
            assertEquals("oldest message in " + theLog.readLog.getSource() +
                " wrong!",
                theLog.getMessageStart()+"0",
                ((LogRecord)rs.getResults().get(0)).getMsgClear());
            // second-oldest in file
            rs = theLog.readLog.readNext(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals("2nd oldest message count bad", rs.getSize(), 1);
            //  content
            assertEquals("2nd oldest message wrong",
                theLog.getMessageStart()+"1",
                ((LogRecord)rs.getResults().get(0)).getMsgClear());
        } catch (DataException e)
        {
            e.printStackTrace();
            fail("DataException");
        }
            }

    /**
     * Walks backward one record at a time from the newest record down to index 0, then keeps
     * reading past the oldest record.
     */
    public void performTestForwardToEnd(TestLog theLog)
    {
        try {
            theLog.readLog.open();

            theLog.readLog.moveToEOF();
            ILoggingResultSet rs = theLog.readLog.readPrevious(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals("ReadLatest must find 1 record", 1, rs.getSize());
            //  content
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1),
                        ((LogRecord)rs.getResults().get(0)).getMsgClear());

            // now advance through all records (latest already read, i.e. start with 1!)
            for (int i = 1; i < NR_RECORDS; i++)
            {
                // Expected index is NR_RECORDS - i - 1: i = 1 gives 1998 and i = 1999 gives 0, so
                // the loop covers every record once.
                rs = theLog.readLog.readPrevious(1);
                // get errors
                assertNull("Errors during read!" + " File=" + theLog,
                rs.getException());
                // get size
                assertEquals("after reading " + i + " records in file " +
                theLog.readLog.getSource() + " readPrev returns "
                + "wrong number of records: " , 1, rs.getSize());
                //  content
                assertEquals("Message not expected!", theLog.getMessageStart()+(NR_RECORDS - i - 1),
                ((LogRecord)rs.getResults().get(0)).getMsgClear());
            }

            // Twenty extra backward reads past the oldest record must each return an empty set,
            // never an exception or a wrapped-around record.
            for (int i = 0; i < 20; i++)
            {
                rs = theLog.readLog.readPrevious(1);
                // get errors
                assertNull("Errors during read!" + " File=" + theLog,
                rs.getException());
                // get size
                assertEquals(i + " readPrev after the oldest record" +
                    " returns wrong number of records: " , 0, rs.getSize());
                }
            } catch (DataException e)
        {
            e.printStackTrace();
            fail("DataException");
        } catch (OpenException e)
        {
            e.printStackTrace();
            fail("OpenException");
        }
        }
    public void performTestForwardAndBack(TestLog theLog)
    {
        // Half the records, 1000, bounds how far back the walk goes.
        final int MAX_MOVE = NR_RECORDS/2;
        try {
            theLog.readLog.open();

            theLog.readLog.moveToEOF();
            ILoggingResultSet rs = theLog.readLog.readPrevious(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals("ReadLatest must find 1 record", 1, rs.getSize());
            // content
            assertEquals(theLog.getMessageStart()+ (NR_RECORDS-1),
                        ((LogRecord)rs.getResults().get(0)).getMsgClear());
            // now advance through all records (latest already read, i.e. start with 1!)
            for (int i = 1; i <MAX_MOVE; i++)
            {
                // i = 1 gives 1998 and i = 999 gives 1000, so the cursor ends on record 1000.
                rs = theLog.readLog.readPrevious(1);
                // get errors
                assertNull("Errors during read!" + " File=" + theLog,
                rs.getException());
                 // get size
                assertEquals("readPrev returns wrong number of records: ",
                    1, rs.getSize());
                //  content
                assertEquals("Message not expected!",
                             theLog.getMessageStart()+(NR_RECORDS - i - 1),
                             ((LogRecord)rs.getResults().get(0)).getMsgClear());
            }

            // now read forward again towards the latest record
            for (int i = MAX_MOVE -1; i >= 1; i--)
            {
                // Expected index is NR_RECORDS - i: i = 999 gives 1001 and i = 1 gives 1999, the
                // exact mirror of the backward walk.
                rs = theLog.readLog.readNext(1);
                // get errors
                assertNull("Errors during read!" + " File=" + theLog,
                rs.getException());
                // get size
                assertEquals(rs.getSize(), 1);
                //  content
                assertEquals(theLog.getMessageStart()+
                    (NR_RECORDS - i),
                    ((LogRecord)rs.getResults().get(0)).getMsgClear());
            }
            // Both forward reads past 1999 must come back empty.
            rs = theLog.readLog.readNext(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 0);
            // second call
            rs = theLog.readLog.readNext(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 0);
            rs = theLog.readLog.readPrevious(1);
            // get errors
            assertNull("Errors during read!" + " File=" + theLog,
            rs.getException());
            // get size
            assertEquals(rs.getSize(), 1);
            //  content
            assertEquals(theLog.getMessageStart()+
                (NR_RECORDS -1),
                ((LogRecord)rs.getResults().get(0)).getMsgClear());
            } catch (DataException e)
        {
            e.printStackTrace();
            fail("DataException");
        } catch (OpenException e)
        {
            e.printStackTrace();
            fail("OpenException");
        }
    }

    /**
     * Lazily filled cache for suite().
     */
    static Class testClass;
                                          
    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so suite()
     * needs no throws clause.
     */
    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Ties one log file to its location, message prefix, optional writer and reader. The outer
     * class's setUp and tearDown drive its lifecycle.
     */
    private class TestLog
    {
        /**
         * Location that writeRecords logs through and that closeReadLog releases.
         */
        Location testLoc;
        File fileFile;
        /**
         * Prefix of every record's message; tests append an index to it to build the expected
         * text.
         */
        String messageStart;
        /**
         * Writer, set only by buildTestLogFile through openLog.
         */
        Log logLog;
        /**
         * Reader shared with the outer test methods; set by createReadLog and cleared by
         * closeReadLog.
         */
        public IReadLog readLog;

        TestLog(File file, String locStr, String msgStart)
        {
            fileFile = file;
            this.testLoc = Location.getLocation(locStr);
            this.messageStart = msgStart;
            }
        /**
         * Recursive delete: children first, then the entry itself. It stops at the first child
         * that cannot be removed and returns false, leaving the rest in place.
         */
        public boolean deleteDir(File dir)
        {
            if (dir.isDirectory())
            {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++)
                {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success)
                    {
                        return false;
                    }
                }
            }

            return dir.delete();
        }
        /**
         * Deletes the log file's whole parent directory, not just the file.
         */
        public boolean delete()
        {
            return (deleteDir(new File(fileFile.getParent())));
        }
        public String getMessageStart()
        {
            return messageStart;
        }
        public long length()
        {
            return fileFile.length();
        }
        /**
         * Writes the test data only when the file is absent. With the location's effective
         * severity lowered to 0, below the 600 used by writeRecords, records go through to the
         * attached file log.
         */
        public void buildTestLogFile(Formatter testForm)
        {
            this.openLog(testForm);
            this.testLoc.setEffectiveSeverity(0);
            testLoc.addPrivateLog(this.logLog);
            // An existing file is kept as is and only a warning naming the test case is printed,
            // so stale content would stay.
            if (!fileFile.exists())
            {
                this.writeRecords(this.messageStart, NR_RECORDS);
            }
            else
            {
                System.err.println("Test file " + fileFile
                        + " exists already in test case <"
                        + ReaderTestFS_New.this.getName() + ">");
            };
        }
        /**
         * On an IOException while resolving the canonical path, the JVM exits with status 222
         * instead of reporting a test failure.
         */
        private void openLog(Formatter testForm)
        {
            try {
                this.logLog = new FileLog(fileFile.getCanonicalPath(), 20000, 20);
                logLog.setFormatter(testForm);
            } catch (IOException e)
        {
                System.exit(222);
            }
        }
        /**
         * Writes number records whose messages are method followed by 0 to number-1, for example "
         * test 0" to " test 1999" for the good file.
         */
        private void writeRecords(String method, int number)
        {
            for (int i = 0; i < number; i++)
            {
                testLoc.logT(600, method + i);
            }
        }
        private void writeRecords(String method)
        {
            testLoc.logT(600, method);
        }
        /**
         * Uses the canonical path so that the reader and openLog refer to the same file name form.
         */
        public IReadLog createReadLog() throws IOException,
                FileDataException
        {
            this.readLog = ReadableLog.
                    createFileReadLog(fileFile.getCanonicalPath());
            return this.readLog;
        }
        /**
         * The location is released even when no reader was open, so a second call still reaches
         * release.
         */
        public void closeReadLog() throws CloseException
        {
            if (this.readLog != null)
            {
                this.readLog.close();
                this.readLog = null;
            };
            this.testLoc.release();
        }
        /**
         * Null guard makes repeated calls, as in testJustClose followed by tearDown, harmless.
         */
        public void closeLog()
        {
            if (this.logLog != null)
            {
                this.logLog.close();
                this.logLog = null;
            };
        }
        /**
         * Used in assertion messages to name the file and location, for example "LoggingTest.log
         * loc=com.sap.good".
         */
        public String toString()
        {
            return this.fileFile.getName()+" loc="+testLoc.getName();
        }
        }
}
