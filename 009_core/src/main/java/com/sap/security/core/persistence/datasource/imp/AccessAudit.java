package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.tools.PerformanceTracer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
* This class is responsible for writing the audit file used to trace
* inbound interface access. A single PrintStream to the audit file is
* shared by all instances and kept open for writing.
*/

public class AccessAudit{

  private static final String fileName = "sapum.access";
  private static final String ending = ".audit";

  private static PrintStream output = null;

  private static PerformanceTracer perfMon = null;

  /**
   * Every construction replaces the shared static stream and tracer, renaming any existing audit
   * file first, so a second instance starts a new file and leaves the earlier stream open.
   */
  AccessAudit(){
    perfMon =  PerformanceTracer.getInstance();

    // Rename an existing 'sapum.access.audit' file and open a new one,
    // falling back to System.out in case of any error
    try{
      File f = new File("sapum.access.audit");
      // The old file gets a timestamp in its name, so each start keeps its predecessor; renameTo
      // failure is ignored and the append below then continues the old file.
      if (f.exists())
        f.renameTo(new File("sapum.access."+System.currentTimeMillis()+".audit"));
      output = new PrintStream(new FileOutputStream("sapum.access.audit",true));
    } catch (Exception e){
      // Any failure, including a failed rename or open, routes output to System.out so print never
      // sees a null stream.
      output = System.out;
      output.println("Exception opening additonal sapum.access.audit file " + e.getMessage());
    }
  }

  /**
  * The print method writes the supplied string to either
  * the sapum.access.audit file or System.out if problems were detected
  * opening the file. If the performance tracer is active, the string
  * is logged there as well.
  */
  protected synchronized void print(String s){
    if(perfMon.isActive())
      perfMon.log(s, null);
    // Each entry is preceded by a blank line and the current date, so entries are separated in the
    // file.
    output.println("\n" + new Date() + "\n" + s);
  }

}
