/*
 * Exercises a log reader's forward and backward record reads against a log file that this class
 * writes itself. The long constructor deletes any old file at the given path, attaches one shared
 * FileLog to a Location and a Category, writes sizeRecords numbered messages (" Test 0" up to "
 * Test n-1"), and only then opens an IReadLog on that file. The performTest methods walk the
 * reader's cursor from one end with readNext and readPrevious, checking result counts and, through
 * testStrings, that the text matches the expected index. testException appends exception records
 * and reads them back from the end. close() releases the loggers, closes reader and writer, and
 * removes the file.
 */
package com.sap.tc.logging;

import com.sap.tc.logging.exceptions.DataException;
import com.sap.tc.logging.interfaces.ILoggingResultSet;
import com.sap.tc.logging.interfaces.IReadLog;
import com.sap.tc.logging.reader.ReadableLog;

import java.io.File;
import java.io.IOException;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * Class contains tests for the methods readXXX of IReadLog.
 *
 * <UL>
 * <LI> the constructor builds a FileLog via buildTestLogFile, writes the
 * test records and opens the file after via ReadableLog.createFileReadLog
 * <LI> testException writes exception records via writeException into the
 * same FileLog
 * </UL>
 * For each test a new instance of this class is needed.
 * To remove the test log file in the file system, the close() must be called.
 */
public class ReadTestLib extends TestCase {

  /**
   * Location used both to write the numbered test messages and as the location argument of the
   * category and throwable calls in writeException.
   */
  private Location  testLoc = null;
  private Category  testCat = null;
  /**
   * Number of numbered messages written at construction; every expected index in the performTest
   * methods is computed from it, so n stands for this value below.
   */
  private int       sizeRecords = 0;
  /**
   * Prefix of every written message; record k carries the text prefix + k, e.g. " Test 7", and
   * appended records in the second test carry prefix + "x" + i.
   */
  private String    messageStart = " Test ";
  private File      testFile     = null;
  /**
   * Single reader whose cursor persists between calls, so within one test method each read depends
   * on where the previous read left it.
   */
  private IReadLog  readLog      = null;
  /**
   * Created lazily by openLog and shared by the Location and the Category, so both write into the
   * same physical file.
   */
  private FileLog   writeLog     = null;
  private Formatter testFormatter = null;

/**
 * ReadTestLib
 *
 * @param name
 *          name of the test case to be executed by JUnit
 *           
 */
  public ReadTestLib(String name) {
    // Leaves every field null, so the read tests and close() have no file or reader to work with
    // when only this constructor is used.
    super(name);
  }

  /**
   * Constructor use this constructor!
   *
   * @param name
   *           name of the test
   * @param absoluteFileName
   *           absolute file name
   * @param locName
   *           name of location object
   * @param formatter
   *           formatter for to be written records
   * @param messageRecords
   *           number of messages to be written
   */

  public ReadTestLib(String name, String absoluteFileName, String locName, 
                      Formatter formatter, int messageRecords) 
                      throws java.io.IOException {
    super(name);
    // The steps below run in a fixed order: the file must be gone before buildTestLogFile checks
    // for it, and the reader is opened only after the records are on disk.
    this.testFile = new File(absoluteFileName);
    this.testLoc  = Location.getLocation(locName);
    this.testCat  = Category.getCategory(Category.SYS_LOGGING, locName);
    this.testFormatter = formatter;
    this.sizeRecords  = messageRecords;
    testLoc.release();
    testCat.release();
    // Removes a file left from an earlier run; otherwise buildTestLogFile sees it existing and
    // writes no records, and every expected index would be wrong.
    this.delete();
    buildTestLogFile(testFormatter);
    // Opening the reader here makes it available to all test methods, which start by moving it to
    // BOF or EOF.
    createReadLog();
  }

  /**
   * Method which can be used by test cases for subclasses.
   * 1. Move to End of File,
   * 2. Read previous 4 records
   * 3. Read previous 4 records
   * 4. Read next 3 records
   * 5. Read next 4 records
   * 6. Read prev  3 records
   * 7. Read prev  4 records
   * 8. Read next  10 records
   * 9. Read next message (EOF-Test)
   *
   */

  public void performTestLatestThenPrevious_01() {
    try {
      // From EOF, each readPrevious returns records newest first, and the cursor then rests on the
      // last record returned. With n = 10, the first read yields 9, 8, 7, 6 and the second 5, 4,
      // 3, 2, so at least eight records are needed.
      readLog.moveToEOF();
      ILoggingResultSet result;
      LogRecord logRec;
      result = readLog.readPrevious(4);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 4);
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 1), logRec.getMsgClear()));

      logRec = (LogRecord) (result.getResults().get(3));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 4), logRec.getMsgClear()));
      result = null;
      result = readLog.readPrevious(4);

      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 4);
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 5), logRec.getMsgClear()));

      logRec = (LogRecord) (result.getResults().get(3));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 8), logRec.getMsgClear()));
      result = null;

      // Forward reading starts after the record the cursor rests on (n-8), so this yields n-7,
      // n-6, n-5 in ascending order.
      result = readLog.readNext(3);

      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 3);
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 7), logRec.getMsgClear()));
      logRec = (LogRecord) (result.getResults().get(2));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 5), logRec.getMsgClear()));
      result = null;
      // Continues forward from n-5 and reaches the newest record: n-4 up to n-1.
      result = readLog.readNext(4);

      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 4);
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 4), logRec.getMsgClear()));
      logRec = (LogRecord) (result.getResults().get(3));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 1), logRec.getMsgClear()));
      result = null;
      // Turning back from n-1 skips it and returns n-2, n-3, n-4, newest first.
      result = readLog.readPrevious(3);

      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 3);
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 2), logRec.getMsgClear()));

      logRec = (LogRecord) (result.getResults().get(2));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 4), logRec.getMsgClear()));
      result = null;
      // Leaves the cursor on n-8 again, the same point reached after the second read above.
      result = readLog.readPrevious(4);

      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 4);
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 5), logRec.getMsgClear()));

      logRec = (LogRecord) (result.getResults().get(3));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 8), logRec.getMsgClear()));

      result = null;
      // Only records n-7 through n-1 remain ahead of the cursor, so the request for ten is cut
      // short at the end of the file.
      result = readLog.readNext(10);

      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 7); // EOF = returns 7 (not 10)
      result = null;
      // With the cursor at the end, a further forward read must return an empty result set rather
      // than an exception.
      result = readLog.readNext(1);

      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 0);
    }
    catch (DataException e) {
      // Any other exception also ends the test as a failure, but without the stack trace or
      // message.
      Assert.fail("DataException");
    }
    catch (Exception e) {
      Assert.fail("Exception");
    }

  }

/**
 * Method which can be used by test cases for subclasses.
 *
 * 1. Move to End of File,
 * 2. Read previous record
 * 3. Read previous 1 record
 * 4. Read next 1 record (EOF test!)
 * 5. Read next 1 record
 * 6. Read next 1 record
 * 7. Read next 1 record
 * 8. Read next 1 record
 * 9. Write again log records
 * 10. readNext(1) must find next available message
 *
 */

public void performTestLatestThenPrevious_02() {
    try {
      // Reads one record at a time and then checks that records appended after the reader was
      // opened are picked up. Needs n of at least 2.
      readLog.moveToEOF();
      ILoggingResultSet result;
      LogRecord logRec;
      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 1);
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 1), logRec.getMsgClear()));
      result = null;
      result = readLog.readPrevious(1);

      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 1);
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 2), logRec.getMsgClear()));
      result = null;

      // After reading n-1 and then n-2 backward, one step forward returns n-1 again, because the
      // cursor rested on n-2.
      result = readLog.readNext(1);

      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 1);
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 1), logRec.getMsgClear()));
      result = null;
      // Repeated reads at the end of the file must keep returning empty sets without an error, so
      // the reader stays usable for the appends below.
      result = readLog.readNext(1);

      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 0);

      result = null;
      result = readLog.readNext(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 0);
      result = null;

      result = readLog.readNext(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 0);
      result = null;

      result = readLog.readNext(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 0);
      result = null;

      int i = 0;
      // Each pass appends one message through the shared FileLog and then expects the very next
      // forward read to return exactly that message, e.g. " Test x0" on the first pass.
      for (i = 0; i < 3; i++) {
        writeRecords(this.getMessageStart() + "x" + i);
        result = readLog.readNext(1);
        Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                          result.getException());
        Assert.assertEquals("Record appended to log was not read!", 1, result.getSize());
        logRec = (LogRecord) (result.getResults().get(0));
        Assert.assertTrue(testStrings(this.getMessageStart() + "x" + i, logRec.getMsgClear()));
      }

    }
    catch (DataException e) {
      Assert.fail("DataException " + e.getMessage());
    }
  }


/**
 * Method which can be used by test cases for subclasses.
 *
 * 1. Move to BOF,
 * 2. Read old(est) message of length 1 from file
 * 3. Read old(est) message of length 1 from file
 *
 */
  public void performTestOldestThenNext() {
    try {
      // From the beginning, the first two forward reads must return " Test 0" and then " Test 1",
      // so at least two records are required.
      readLog.moveToBOF();
      ILoggingResultSet result;
      LogRecord logRec;
      result = readLog.readNext(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("readOldestMsgRecords fails!", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue("oldest message in "                  + readLog.getSource() + " wrong!", 
                        testStrings(this.getMessageStart() + 0, logRec.getMsgClear()));
      result = null;
      result = readLog.readNext(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("2nd oldest message count bad", result.getSize(), 1);
      logRec  = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue("2nd oldest message in "                 + readLog.getSource()  + " wrong!", 
                        testStrings(this.getMessageStart() + 1, logRec.getMsgClear()));
    }
    catch (DataException e) {
      e.printStackTrace();
      Assert.fail("DataException");
    }
  }
/**
 * Method which can be used by test cases for subclasses.
 *
 * 1. Move to EOF
 * 2. Backward to the beginning of the LogFile
 * 3. Further reads before the oldest record must find nothing
 *
 * <br> Die Methode fuehrt die Tests mir allein 1 Satz / log function call.
 */
  public void performTestForwardToEnd() {
    try {
      // Reads every record backward one by one, then checks that stepping past the oldest record
      // keeps returning nothing.
      readLog.moveToEOF();
      ILoggingResultSet result;
      LogRecord logRec;
      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("ReadLatest must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 1), logRec.getMsgClear()));
      result = null;
      int i  = 1;
      // At step i the expected record is n-i-1. With n = 10 the loop reads 8 down to 0, so
      // together with the first read all ten records are visited exactly once.
      for (i = 1; i < sizeRecords; i++) {
        result = readLog.readPrevious(1);
        Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                          result.getException());
        Assert.assertEquals("after reading " + i + " records in file " + readLog.getSource() +
                            " readPrev returns wrong number of records: ", 1, result.getSize());
        logRec = (LogRecord) (result.getResults().get(0));
        Assert.assertTrue("Message not expected (" + i + ") !", 
                          testStrings(this.getMessageStart() + (sizeRecords - i - 1), logRec.getMsgClear()));
      }
      result = null;
      // Twenty further reads before the oldest record must each give an empty set without an
      // exception, so the cursor cannot move below the beginning of the file.
      for (i = 0; i < 20; i++) {
        result = readLog.readPrevious(1);
        Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                          result.getException());
        Assert.assertEquals(i + " readPrev after the oldest record " +
                            "returns wrong number of records: ", 0, result.getSize());
      }
      result = null;
    }
    catch (DataException e) {
      e.printStackTrace();
      Assert.fail("DataException");
    }
  }
/**
 * Method which can be used by test cases for subclasses.
 *
 * 1. Move to EOF
 * 2. Backward to middle of LogFile
 * 3. forward to end of LogFile
 *
 * <br>
 */
  public void performTestForwardAndBack() {
    try {
      // Walks backward to about the middle of the file, then forward to the end, then checks the
      // reader's behaviour once it is past the last record.
      readLog.moveToEOF();
      ILoggingResultSet result;
      LogRecord logRec;
      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("ReadLatest must find 1 record", 1, result.getSize());
      logRec    = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 1), logRec.getMsgClear()));
      result = null;
      int i  = 1;
      // Reads n-2 down to n - n/2. With n = 10, i runs from 1 to 4 and the records read are 8, 7,
      // 6 and 5.
      for (i = 1; i < sizeRecords / 2; i++) {
        result = readLog.readPrevious(1);
        Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                          result.getException());
        Assert.assertEquals("readPrev returns wrong number of records: ", 1, 
                            result.getSize());
        logRec = (LogRecord) (result.getResults().get(0));
        Assert.assertTrue("Message not expected!", 
                          testStrings(this.getMessageStart() + (sizeRecords - i - 1), logRec.getMsgClear()));
      }
      result     = null;
      logRec     = null;

      // Counts i back down so that the expected index n-i rises. With n = 10 the cursor rests on
      // 5, and the reads return 6, 7, 8 and 9.
      for (i = sizeRecords / 2 - 1; i >= 1; i--) {
        result = readLog.readNext(1);
        Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                          result.getException());
        Assert.assertEquals(result.getSize(), 1);
        logRec = (LogRecord) (result.getResults().get(0));
        Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - i), logRec.getMsgClear()));
      }
      result     = null;
      logRec     = null;
      // Two empty forward reads at the end of the file; neither may report an exception.
      result     = readLog.readNext(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 0);
      result        = null;
      logRec        = null;

      result = readLog.readNext(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 0);
      result = null;
      logRec = null;
      // After the empty reads the cursor is past the end, so one step back is expected to return
      // the newest record n-1. In the first test, where no empty read came first, a step back from
      // n-1 returned n-2.
      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals(result.getSize(), 1);
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertTrue(testStrings(this.getMessageStart() + (sizeRecords - 1), logRec.getMsgClear()));
    }
    catch (DataException e) {
      e.printStackTrace();
      Assert.fail("DataException");
    }
  }


  /**
   * ReadLog is created by createFileReadLog in the constructor.
   *
   */
  public void testObtainFormatAutomatically() {
    // An empty header makes the test fail before any formatter comparison. Otherwise the formatter
    // type the reader detected from the file must equal the type of the formatter used to write
    // it.
    if (readLog.getHeader().length() > 0) {
      FormatterType local = readLog.getFormatter().getFormatterType();
      if (local.equals(testFormatter.getFormatterType())) {
        Assert.assertEquals("The format type is not correct", local, testFormatter.
                    getFormatterType());
      }
      else {
        Assert.fail("The format type is not correct: " + local);
      }
    }
    else {
      Assert.fail("Could not get header!");
    }
  }
/**
 * Test Methode um den readPrevious zu testen.
 *
 * Es werden in einer Datei, das Datum, Message, ArgObjects
 * von geschriebenen Exceptions in eine Datei geschrieben.
 *
 * Danach wird die Datei rueckwaerts gelesen und es muss die Anzahl 
 * der Arg Objekte korrekt gelesen werden.
 */
  public void testException() {
    try {

      // Appends the records of writeException after the n numbered messages, then reads twenty
      // records backward from the end.
      writeException();
      readLog.moveToEOF();
      ILoggingResultSet result;
      LogRecord logRec;
      // Each step reads one record and compares the size of its argument-object list against a
      // fixed expected count. The sequence depends on the exact calls and their order in
      // writeException, so adding, removing or reordering calls there shifts every expectation
      // below.
      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 2 arguments", 2, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 1 arguments", 1, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 2 arguments", 2, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 1 arguments", 1, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 2 arguments", 2, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 2 arguments", 2, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 2 arguments", 2, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 1 arguments", 1, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 2 arguments", 2, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 1 arguments", 1, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 1 arguments", 1, logRec.getArgObjs().
                          size());

      // Expected counts in this stretch alternate between zero and one argument objects,
      // continuing the fixed sequence further back in the file.
      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 0 arguments", 0, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 1 arguments", 1, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 0 arguments", 0, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 1 arguments", 1, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 1 arguments", 1, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 1 arguments", 1, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 0 arguments", 0, logRec.getArgObjs().
                          size());

      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 1 arguments", 1, logRec.getArgObjs().
                          size());

      // The twentieth record back is the last one checked. It must carry no argument objects.
      result = readLog.readPrevious(1);
      Assert.assertNull("Errors during read! File=" + readLog.getSource(), 
                        result.getException());
      Assert.assertEquals("Read must find 1 record", 1, result.getSize());
      logRec = (LogRecord) (result.getResults().get(0));
      Assert.assertEquals("Read must find 0 arguments", 0, logRec.getArgObjs().
                          size());

    }
    catch (DataException e) {
      e.printStackTrace();
      Assert.fail("DataException");
    }
  }
/**
 * Methode um die Ressourcen, welche im Test allocated wurden,
 * wieder freizugeben. 
 * <br>loc.release
 * <br>writeLog.close
 * <br>readLog.close
 * <br>delete (physical test file)
 */
  public void close() {
    // Each resource is released only if it is still set and the field is then cleared, so a second
    // call to close() does nothing more than attempt the delete again.
    try {
      if(testLoc != null) {
        testLoc.release();
      }
      testLoc = null;
      if(testCat != null) {
        testCat.release();
      }
      testCat = null;
      // The reader is closed before the writer, and both before the file is deleted.
      if(readLog != null) {
        readLog.close();
      }
      readLog = null;
      if(writeLog != null) {
        writeLog.close();
      }
      writeLog = null;
      // A failed delete is only reported on standard error and does not fail the test. Any
      // exception during release or close does fail it.
      if (!delete()) {
        System.err.println("Could not delete " + testFile + " in test ReadTestLib");
      }
      testFile = null;
    }
    catch(Exception ex) {
      Assert.fail("Exception : " + ex.getMessage());
    }
  }
/**
 * physical delete of the logfile in the file system
 * @return true on success
 */
  private boolean delete() {
    // Returns true when there is no file to remove, so a missing file counts as success for the
    // constructor and for close().
    boolean ok = true;
    if ((testFile != null) && (testFile.exists())) {
      ok = testFile.delete();
    }
    return ok;
  }

  private boolean testStrings(String orgMsg, String readMsg) {
// the read message may carry extra characters, so only its tail is compared
    boolean ok = true;
    // When the read text is longer, only its tail is compared, allowing two characters of slack
    // before trimming. Example: original " Test 9" (7 chars) and read " Test 9\r\n" (9 chars) give
    // start = max(0, 9-7-2) = 0, and the trimmed strings "Test 9" match ignoring case.
    if (orgMsg.length() < readMsg.length()) {
      int start = Math.max(0, readMsg.length() - orgMsg.length() - 2);
      String newSubmsg = readMsg.substring(start);
      ok = orgMsg.trim().equalsIgnoreCase(newSubmsg.trim());
    }
    else {
      // If the read text is not longer, the whole strings must be equal, ignoring case.
      ok = orgMsg.equalsIgnoreCase(readMsg);
    }
    return ok;
  }
  
  private String getMessageStart() { return messageStart; }
  
  /**
   * Writes one message through the Location, which reaches the shared FileLog and so the file the
   * reader watches.
   */
  private void writeRecords(String msg) {
    testLoc.logT(600, msg);
  }

  private void writeException() {
    // Writes six records without message arguments and then six with a single argument. Each
    // record carries a freshly built Exception, and the calls differ in whether they take a source
    // name, a message id, or both.
    String msg = "My Test Message!";
    Throwable th = null;
    testCat.logThrowableT(600, testLoc, msg, new Exception("TEST"));
    testCat.logThrowableT(600, testLoc, "SRC", msg, new Exception("TEST"));
    testLoc.traceThrowableT(600, msg, new Exception("TEST"));
    testLoc.traceThrowableT(600, "SRC", msg, new Exception("TEST"));
    testCat.logThrowable(600, testLoc, "MSG_ID", msg, new Exception("TEST"));
    testCat.logThrowable(600, testLoc, "SRC", "MSG_ID", msg, new Exception("TEST"));

    // nun mit Argumenten
    msg = "My Test Message with arg {0}!";
    // The same one-element argument array is passed to every call below.
    Object[] args = { "Arg01" };
  	testCat.logThrowableT(600, testLoc, msg, args , new Exception("TEST"));
  	testCat.logThrowableT(600, testLoc, "SRC", msg, args, new Exception("TEST"));
	testLoc.traceThrowableT(600, msg, args, new Exception("TEST"));
	testLoc.traceThrowableT(600, "SRC", msg, args, new Exception("TEST"));
	testCat.logThrowable(600, testLoc, (Object) "MSG_ID", args, msg, new Exception("TEST"));
	testCat.logThrowable(600, testLoc, "SRC", "MSG_ID", args, msg, new Exception("TEST"));
  }
  
  /**
   * Writes messages start + 0 through start + (number-1) in order, which produces the ascending
   * indices the read tests rely on.
   */
  private void writeRecords(String start, int number) {
    int i = 0;
    for (i = 0; i < number; i++) {
      testLoc.logT(600, start + i);
    }
  }

/**
 * buildTestLogFile
 * @param formatter Formatter
 */
  public void buildTestLogFile(Formatter formatter) {
    // Raising the severity to ALL on both the Location and the Category keeps records from being
    // filtered before they reach the FileLog.
    testLoc.setEffectiveSeverity(Severity.ALL);
    testLoc.addLog(openLog(formatter));
    testCat.setEffectiveSeverity(Severity.ALL);
    // openLog returns the same cached FileLog, so the Category writes to the same file as the
    // Location.
    testCat.addLog(openLog(formatter));
    // Numbered records are written only when the file does not exist yet; the constructor's
    // earlier delete ensures this for a fresh instance.
    if (!testFile.exists()) {
      writeRecords( messageStart, sizeRecords);
    }
    else {
      System.err.println("Test file " + testFile + " exists already in test case <ReadTestLib>");
    }
  }

  private FileLog openLog(Formatter form) {
    try {
      // The formatter is applied only when the FileLog is first created, so later calls with a
      // different formatter do not change it.
      if (writeLog == null) {
        writeLog = new FileLog(testFile.getCanonicalPath());
        writeLog.setFormatter(form);
      }
      return writeLog;
    }
    catch (java.io.IOException ioex) {
      // A failure to resolve the canonical path ends the whole JVM, so the return below is never
      // reached.
      System.exit(222);
      return null;
    }
  }

  private void createReadLog() throws java.io.IOException {
    try {
      // Opens a reader on the canonical path, the same one the FileLog writes to; any failure is
      // turned into an assertion failure carrying the exception's message.
      this.readLog = ReadableLog.createFileReadLog(testFile.getCanonicalPath());
      this.readLog.open();
    }
    catch (Exception e) {
      Assert.fail(e.getMessage());
    }
  }

}
