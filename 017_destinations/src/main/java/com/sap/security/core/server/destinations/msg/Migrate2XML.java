/*
 * Builds one XML message catalogue from every file ending in "Message.properties" found below a
 * start directory, and writes it to messages2.xml at a fixed path under that directory. The
 * constructor opens the shared PrintStream, writes the header and the opening root element, runs
 * the recursive walk, and then closes the root and the stream, so generateXML must only run while
 * pw is open. Each properties file adds a messages element. Each of its keys that starts with "ID"
 * adds a message element whose jtype reflects how many "{" placeholders its text holds.
 */
package com.sap.security.core.server.destinations.msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;

public class Migrate2XML
{
  PrintStream pw;

  protected Migrate2XML (String dirName) throws FileNotFoundException
  {
    File f = new File(dirName, "_service/com/sap/security/core/server/destinations/msg/messages2.xml");
    System.out.println(f.getAbsolutePath());
    pw = new PrintStream(new FileOutputStream(f));
    pw.println("<?xml version='1.0' encoding='UTF-8'?>");
    pw.println("<message-list>");

    File dir = new File (dirName);
    generateXML (dir);

    pw.println("</message-list>");
    pw.close();
  }

 private void generateXML(File dir)
  {
    // A path that is not a directory is reported and skipped; if it is the start directory, the
    // output still gets an empty message-list.
    if (!dir.isDirectory())
    {
      System.err.println("No such directory:" + dir.getAbsolutePath());
      return;
    }

    String[] dirContent = dir.list();
    for (int i = 0; i < dirContent.length; i++)
    {
      File f = new File(dir, dirContent[i]);
      if (f.isDirectory())
      {
        generateXML (f);
      }
      else
      {
        if (dirContent[i].endsWith("Message.properties"))
        {
          // Strips the suffix and adds "Message" back, so "FooMessage.properties" gives class name
          // "FooMessage" and file name "FooMessage.xml".
          String className = dirContent[i].substring(0, dirContent[i].length() - "Message.properties".length()) + "Message";
          String filename = className + ".xml";
          System.out.println("Generating:" + filename);
          try
          {
	      Properties p = new Properties ();
	      p.load(new FileInputStream (f));

              File outFile = new File (dir, filename);
	      pw.println("<messages package='"+p.getProperty("package")+"' file='"+className+"'>\n");

              Iterator keyIterator = p.keySet().iterator();
              while (keyIterator.hasNext())
              {
                String key = (String) keyIterator.next();
                if (key.startsWith("ID"))
                {
		    int bracketCounter = 0;
		    int index = -1;
		    // Counts every "{" in the value, so "Error was {0} at {1}" gives 2 and jtype "Msg2".
		    while (p.getProperty(key).indexOf("{", index + 1) != -1)
		    {
			index = p.getProperty(key).indexOf("{", index + 1);
			bracketCounter++;
		    }
		    // For key "ID0001_OBTAIN_TICKET" the ID is "0001" and the name is "OBTAIN_TICKET"; a
		    // key with no underscore throws, which ends this file's processing through the catch
		    // below.
		    String ID = key.substring(2, key.indexOf("_"));
		    pw.println ("\t<message id='"+ID+"' name='" + key.substring(7) + "' subcategory='destinations' type='log' severity='Severity.WARNING' jtype='Msg" + bracketCounter +"'>");


		    pw.println ("\t\t<text>"+p.getProperty(key)+"</text>");

		    pw.println("\t\t<info></info>");
		    pw.println("\t\t<note></note>");
		    pw.println("\t</message>");
                }
              }
	      pw.println("</messages>");
          }
          catch (Exception ex)
          {
            // A failure in one properties file is only reported, and the walk continues with the
            // next entry.
            System.err.println("Error during generation of " + filename + ":" + ex.getMessage());
          }
        }
      }
    }
  }

  public static void main(String[] args) throws Exception
  {
    String startDir = ".";
    // Each argument is a separate start directory with its own output file; with no arguments the
    // current directory is used.
    if (args.length != 0)
    {
      for (int i = 0 ; i < args.length; i++)
      {
        new Migrate2XML (args[i]);
      }
    }
    else
    {
      new Migrate2XML (startDir);
    }
  }
}
