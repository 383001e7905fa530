/*
 * Runs a stand-alone virus scan test harness over the VSI service, either from the command line or
 * through a Swing window. main hands any arguments to wrapVsiScan, which strips dashes from the
 * first argument to pick a command, starts the service through startVSA from a properties file or
 * a -V adapter path, and then calls execVsiScan directly or through execVsiThreadedScan, whose
 * VsiTestThread workers repeat that same call. The window built by initComponents holds a
 * VsiTestPanel whose handlers read the form and call the same static scan methods, while its info
 * tab lists provider, engine, driver and parameter data. The running service is held by
 * VSIServiceFactory and fetched through getService wherever it is needed, so it must be started
 * before any scan, report or panel refresh can do real work. createRessourceBundle separately
 * checks message constants against a properties bundle.
 */
package com.sap.security.core.server.vsi.service.test;

import com.sap.security.core.server.vsi.api.Adapter;
import com.sap.security.core.server.vsi.api.ContentInfo;
import com.sap.security.core.server.vsi.api.Driver;
import com.sap.security.core.server.vsi.api.Engine;
import com.sap.security.core.server.vsi.api.Group;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.Parameter;
import com.sap.security.core.server.vsi.api.Profile;
import com.sap.security.core.server.vsi.api.Provider;
import com.sap.security.core.server.vsi.api.Server;
import com.sap.security.core.server.vsi.api.VSIConstants;
import com.sap.security.core.server.vsi.api.VSIFilterInputStream;
import com.sap.security.core.server.vsi.api.VSIService;
import com.sap.security.core.server.vsi.api.Virus;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.core.server.vsi.api.exception.VirusScanException;
import com.sap.security.core.server.vsi.gui.VSIRuntimePanel;
import com.sap.security.core.server.vsi.service.VSIServiceFrame;
import com.sap.security.core.server.vsi.service.configuration.VSIRuntimeConfig;
import com.sap.security.nw.vsi.osgi.core.VSIServiceFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.Format;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableModel;

/**
 * An instance only carries the two panels of one window; the command and scan methods are static,
 * and VsiTestThread needs an enclosing instance, which is why execVsiThreadedScan creates one of
 * its own.
 */
public class VsiTest 
{

  /**
   * Test form; its constructor builds both the test controls and the info panel, and
   * initComponents shows it as the Test tab.
   */
  private VsiTestPanel _vsiTestPanel = null;
  /**
   * Info panel obtained from _vsiTestPanel and shown by initComponents as a tab of its own.
   */
  private JPanel       _vsiResultPanel = null;

  /**
   * With any argument, or a null array, everything goes to wrapVsiScan; only a call with an empty
   * array opens the window straight from here, using the default properties file.
   */
  public static void main(String[] args) 
  {
    try
    {
      Properties prop  = new Properties();
      Object     loadedFile  = null;
      String     configFile  = null;
      boolean    isfile      = true;
      // A null or non-empty array returns right after wrapVsiScan succeeds, so the closing "leave"
      // line is printed only for the empty case; an exception from wrapVsiScan lands in the catch
      // below.
      if( args == null || args.length != 0)
      {
        wrapVsiScan(args);
        return;
      }
      System.out.println("...  enter VsiTest framework  ... ");
      
      // args is empty on this path, so neither lookup can match and configFile always ends up as
      // "vsi.properties" with isfile false.
      configFile = getCommandParam(args,"-c");
      if( configFile == null)
      {
        configFile = getCommandParam(args,"-cfg");
      }
      if( configFile == null)
      {
        configFile = "vsi.properties";
        isfile     = false;
      }


      loadedFile = null;
      try
      {
        // The name is opened relative to the working directory; a missing file throws
        // FileNotFoundException and lands in the catch below.
        FileInputStream is = new FileInputStream(configFile);
        // For a file that exists but is empty, prop stays an empty Properties rather than null, so
        // startVSI then gets an object with no entries.
        if( is.available() > 0)
        {
          prop.load(is);
          is.close();
        }
      }
      catch(Exception ex)
      {
        // prop becomes null, so startVSI receives no properties; since isfile is false on this
        // path, configFile is cleared too and setPropertiesFile later records null.
        prop = null;
        if( isfile == false)
        {
          configFile = null;
        }
      }

      // VsiTestPanel is an inner class, so it is created through this instance; its constructor
      // builds the widgets but does not touch the service, which is why it may run before
      // startVSI.
      VsiTest wrapVSI   =  new VsiTest();
      wrapVSI._vsiTestPanel  = wrapVSI.new VsiTestPanel();
      wrapVSI._vsiResultPanel= wrapVSI._vsiTestPanel.getInfoPanel();

      /*
       * start service
       */
      VSIServiceFactory.startVSI(prop);
      /*
       * Initialize interface
       */
      wrapVSI.initComponents();
      // Runs only after startVSI and initComponents have both succeeded, since an exception from
      // either skips it. The name recorded is configFile as the load step left it:
      // "vsi.properties" if the file could be opened, otherwise null.
      VSIServiceFactory.setPropertiesFile(configFile);
    }
    catch(Throwable e)
    {
      // With no arguments a failure prints its message, when it has a non-empty one, followed by
      // the help text; for failures from wrapVsiScan only the message is printed, or the fixed "No
      // configuration available" line when the exception carries none.
      if( args != null && args.length == 0)
      {
        if( e == null || e.getMessage() == null || e.getMessage().length() <= 0)
        {
          System.out.print(printHelp());
          return;
        }
        else
        {
          System.out.println("Exception: " + e.getMessage());
          System.out.print(printHelp());
        }
      }
      else if( e.getMessage() == null)
      {
        System.out.println("Exception: No configuration available");
      }
      else
      {
        System.out.println(e.getMessage()); 
      }
    }
    if( args != null && args.length == 0)
    { 
       System.out.println("...  leave VsiTest framework ... ");
    }
  }

  // ---------------------------------------------------------- 
  static String getCommandParam(String[] param, String cmdParam)
  {
    // Returns the argument right after the first exact, case-sensitive match of cmdParam that has
    // a follower, or null. Example: {"scan","-c","a.properties","x.bin"} with "-c" gives
    // "a.properties"; {"scan","x.bin","-c"} gives null because the flag is last. The follower is
    // taken as is, so {"-c","-V"} yields "-V". Callers treat null as "flag not given", which is
    // why a flag such as -buffer only counts when something follows it.
    for(int i=0;i<param.length;i++)
    {
      if(param[i].equals(cmdParam))
      {
        if( param.length > (i+1))
        {
          if( i+1<param.length)
          {
            return param[i+1];
          }
          return new String("");
        }
      }
    }
    return null;
  }
  // ---------------------------------------------------------- 
  static Parameter[] getParameterFromCommand(String[] param)
  {
    // Builds one CHAR Parameter per argument that contains '=' after its first character, counting
    // first so the array has exactly that size. The name is upper-cased and the value is
    // everything after the first '=': "cust_clean=1" gives CUST_CLEAN with "1", "a=b=c" gives A
    // with "b=c", while "=x" and "-V" are skipped. Every argument is examined, so a target file
    // name containing '=' also becomes a parameter.
    int no;
    int i;
    int index = 0;
    for(i=0,no=0;i<param.length;i++)
    {
      if( param[i].indexOf('=') > 0)
      {
        no++;
      }
    }

    Parameter[] parameter = new Parameter[no];
    for(i=0,no=0;i<param.length;i++)
    {
      if( param[i].indexOf('=') > 0)
      {
        parameter[no++] = new Parameter(param[i].substring(0,param[i].indexOf('=')).toUpperCase(),
                                        "CHAR", 
                                        param[i].substring(param[i].indexOf('=')+1, param[i].length()));
      }
    }
    return parameter;
  }

  // ---------------------------------------------------------- 
  private static void startVSA(String[] args)
    throws VSIServiceException
  {
    // Starts the service for the command-line paths, from a properties file when one can be read,
    // otherwise from the -V adapter path, otherwise with no configuration; getService is called
    // after the start in each branch. Trace output is set up first, and only when both -l and -f
    // carry a value.
    Properties prop  = null;
    Object     loadedFile  = null;
    String     configFile  = null;
    String     vsaLib      = null;
    String     traceLevel  = null;
    String     traceFile   = null;
    boolean    isfile      = true;
    prop               = new Properties();
    // Flags are matched exactly and case-sensitively: -c is tried before -cfg, and "-v" would not
    // be taken for -V.
    configFile = getCommandParam(args,"-c");
    vsaLib     = getCommandParam(args,"-V");
    traceLevel = getCommandParam(args,"-l");
    traceFile  = getCommandParam(args,"-f");
    if( traceLevel != null && traceFile != null)
    {
      VSIServiceFactory.setTrace(traceFile,traceLevel);
    }
    if( configFile == null)
    {
      configFile = getCommandParam(args,"-cfg");
    }
    if( configFile == null)
    {
      // Default name when neither flag is given; isfile false marks that the user did not choose
      // it, so a failed load clears it instead of recording it.
      configFile = "vsi.properties";
      isfile     = false;
    }
    // configFile is never null at this point, so this block always runs.
    if( configFile != null)
    {
      try
      {
        // Lookup order: a resource relative to this class's package, then a resource of the system
        // class loader, then a path in the file system; only the last step can throw
        // FileNotFoundException.
        InputStream is = VsiTest.class.getResourceAsStream(configFile);
        if( is == null)
        {
          is = ClassLoader.getSystemResourceAsStream(configFile);
        }
        if( is == null)
        {
          is = new FileInputStream(configFile);
        }
        // A stream with data starts the service from its properties and returns, skipping the -V
        // fallback below; an empty stream falls through to that fallback with configFile still
        // set.
        if( is.available() > 0)
        {
          prop.load(is);
          is.close();
          VSIServiceFactory.startVSI(prop);
          VSIServiceFactory.getService();
          VSIServiceFactory.setPropertiesFile(configFile);
          return;
        }
      }
      catch(FileNotFoundException ex)
      {
        // A missing default file clears configFile so setPropertiesFile gets null; a missing file
        // named by -c or -cfg keeps its name and is recorded anyway.
        if( isfile == false)
        {
          configFile = null;
        }
      }
      catch(IOException ex)
      {
        if( isfile == false)
        {
          configFile = null;
        }
      }
    }
    // Reached only when no properties could be loaded. With -V the adapter library path is used
    // together with every "name=value" argument as a parameter, e.g. "scan -V lib/vsa.so
    // cust_clean=1 x.bin" passes CUST_CLEAN; without -V the service is started with null.
    if( vsaLib != null && vsaLib.length() > 0)
    {
      VSIServiceFactory.startVSI(vsaLib, null, null, getParameterFromCommand(args));
    }
    else
    {
      VSIServiceFactory.startVSI(null);
    }

    VSIServiceFactory.getService();
    VSIServiceFactory.setPropertiesFile(configFile);
  }  
  // ---------------------------------------------------------- 
  public static synchronized ContentInfo[] wrapVsiScan(String[] args)
    throws VSIServiceException, 
           VirusScanException,
           VirusInfectionException, 
           IOException
  {
    // Dispatches one command-line call; being synchronized, concurrent callers run one after
    // another. Scan commands return their scan result, all other commands an empty array, and
    // exceptions from starting the service or scanning reach the caller.
    ContentInfo[] contentInfo = new ContentInfo[0];
    String cmd    = "";
    String file   = null;
    // The command is the first argument lower-cased and the target is always the last argument, so
    // with a single argument both are the same string: "scanbyte" alone makes file "scanbyte",
    // which does not start with EICAR and selects the Shakespeare bytes. A null array gives the
    // target "EICAR".
    cmd    = (args != null && args.length > 0 ? args[0].toLowerCase() : null);
    file   = (args != null && args.length > 0 ? args[args.length-1] : "EICAR");

    // Up to two leading dashes are removed, so "-scan", "--scan" and "scan" select the same
    // command, and "--Info" becomes "info".
    if( cmd != null && cmd.charAt(0) == '-')
    {
      cmd = cmd.substring(1);
      if( cmd.charAt(0) == '-')
      {
        cmd = cmd.substring(1);
      }
    }

    // cmd is null only for a null or empty array; from main only a null array gets here.
    if( cmd == null)
    {
      System.out.print(printUsage());
      return contentInfo;
    }
    else if( cmd.startsWith("scan"))
    {
      // Every command starting with "scan" takes this branch, which sets the log-level property
      // and starts the service before any scan: scan, scanbyte, scanthreads and any other word
      // with that prefix.
      System.setProperty("vsi.security.log.level","-1");
      startVSA(args);
      // Only the exact word "scan" scans the target file; every other scan word scans built-in
      // bytes.
      if( cmd.compareToIgnoreCase("scan") == 0)
      {
        // -buffer counts only when another argument follows it: "scan -buffer x.bin" loads x.bin
        // into memory, while "scan x.bin -buffer" misses the flag and also makes "-buffer" the
        // target name.
        if( getCommandParam(args,"-buffer") == null)
        {
          // Default profile (instType 0 with a null name), doProfileOnly set, and actType 0, which
          // hands only the file name to scanFileEx.
          contentInfo = execVsiScan(false,false,false,true,0,null,0, null, file);
        }
        else
        {
          FileInputStream fis    = null;
          byte[] content = null;
          try
          {
            fis    = new FileInputStream(file);
            File f = new File(file);
            // The file length is cast to int and the content is taken with a single read call into
            // an array of exactly that size.
            int  l = (int)f.length();
            content= new byte[l];
            fis.read(content);
            // Any exception in this block, including one thrown by this byte scan itself, leads to
            // a second scan of the same file by name in the catch below.
            contentInfo = execVsiScan(false,false,false,true,0,null,1, content, file);
          }
          catch(Exception e)
          {
            contentInfo = execVsiScan(false,false,false,true,0,null,0, null, file);
          }
          finally
          {
            if( fis != null)
            {
              try{fis.close();} catch(IOException ie){};
            }
          }
        }
      }
      else
      {
        byte[] content = null;
        // Here the target name only picks built-in test data: a name starting with EICAR, in any
        // case, selects Virus.EICAR and any other name Virus.SHAKESPEARE; no file is read.
        if( file.toUpperCase().startsWith("EICAR"))
        {
          content = Virus.EICAR;
        }
        else
        {
          content = Virus.SHAKESPEARE;
        }
        // scanbyte scans the chosen bytes once; every other scan word, such as scanthreads, runs
        // the threaded scan.
        if( cmd.startsWith("scanbyte"))
        {
          contentInfo = execVsiScan(false,false,false,true,0,null,1, content, file);
        }
        else
        {
          int maxloop=1;
          int maxthre=1;
          String cmdThreadNo = getCommandParam(args,"-T");
          String cmdLoop     = getCommandParam(args,"-r");
          // -T and -r default to 1 when absent or not a number. Example: "-T 4 -r 3" runs 4
          // threads of 3 scans each, 12 scans in all, with only thread 0's outcome reported.
          try{ maxthre = (cmdThreadNo != null ? Integer.parseInt(cmdThreadNo) : 1);}catch(Exception e){maxthre=1;}
          try{ maxloop = (cmdLoop     != null ? Integer.parseInt(cmdLoop)     : 1);}catch(Exception e){maxloop=1;}
          // durationAction 0 makes each thread stop after its loop count; the duration text is
          // read only for action 1, so null here has no effect.
          contentInfo = execVsiThreadedScan(false,false,false,true,0,null,1, content, file, 0, maxthre, maxloop,null);
        }
      }
      // Reached only when the scan call returned normally; a non-null result prints the "No threat
      // found" line and one block per ContentInfo entry, while an exception skips all of this and
      // goes to main's catch.
      if( contentInfo != null)
      {
        System.out.println("No threat found in " + file);
        for(int i=0;i<contentInfo.length;i++)
        {
          System.out.println("=================================");
          System.out.println("Object name: " + contentInfo[i].getObjectName());
          System.out.println("Object type: " + contentInfo[i].getContentType());
          System.out.println("Object ext.: " + contentInfo[i].getExtension());
        }
      }
    }
    else if( cmd.compareToIgnoreCase("help") == 0)
    {
      System.out.print(printHelp());
    }
    else if( cmd.compareToIgnoreCase("h") == 0)
    {
      System.out.print(printHelp());
    }
    else if( cmd.compareToIgnoreCase("info") == 0)
    {
      // info and version produce the same report: the service is started, described by
      // getVersionInfo, then stopped again.
      startVSA(args);
      System.out.print(getVersionInfo());
      VSIServiceFactory.stopVSI();
    }
    else if( cmd.compareToIgnoreCase("version") == 0)
    {
      startVSA(args);
      System.out.print(getVersionInfo());
      VSIServiceFactory.stopVSI();
    }
    else
    {
      // Any other word opens the window, with the service started from the same flags as the scan
      // commands; a failure anywhere here prints the help text instead of propagating.
      try
      {
        VsiTest wrapVSI   =  new VsiTest();
        wrapVSI._vsiTestPanel  = wrapVSI.new VsiTestPanel();
        wrapVSI._vsiResultPanel= wrapVSI._vsiTestPanel.getInfoPanel();
        // startVSA must come before initComponents, which reads the service's runtime interface
        // for the Configuration tab and fills the combos through resetPanel.
        startVSA(args);
        /*
         * Initialize interface
         */
        wrapVSI.initComponents();
      }
      catch(Throwable e)
      {
        System.out.print(printHelp());
      }
    }
    // An empty array, not null, for help, info and window commands; for scan commands the result
    // as the scan returned it, which may be null from the threaded scan.
    return contentInfo;
  }
  // ---------------------------------------------------------- 
  public static synchronized ContentInfo[] execVsiThreadedScan(
                          boolean  doClean,
                          boolean  doActiveContent,
                          boolean  doMimeCheck,
                          boolean  doProfileOnly,
                          int      instType,
                          String   instName,
                          int      actType,
                          byte[]   byteArray,
                          String   objectName,
                          int      durationAction,
                          int      threadCount,
                          int      loopCount,
                          String   duration)
  throws VSIServiceException,
         VirusScanException,
         VirusInfectionException,
         IOException 
  {
    // Runs threadCount VsiTestThread workers over the same scan and returns thread 0's last result
    // or rethrows thread 0's first error; outcomes of the other threads are discarded.
    // durationAction 0 lets each thread run loopCount scans, 1 lets them scan until the duration
    // in seconds has passed, and 2 returns at once. The synchronized modifier makes a second
    // caller wait until the first returns, and the local VsiTest exists only to create the
    // inner-class threads.
    VsiTest wrapVsi = new VsiTest();
    ContentInfo[] cInfo = new ContentInfo[0];
    VSIServiceException vse = null;
    VsiTestThread[] vtt = new VsiTestThread[threadCount];
    int secToFinish   = 300;
    int _secToFinish  = 300;
    // The duration text is read as seconds, defaulting to 300 when null or not a number; only
    // action 1 uses it, e.g. "60" sleeps 60000 ms.
    try{_secToFinish  = (duration != null ? Integer.parseInt(duration) : 300);}catch(Exception e){_secToFinish=300;}
    for(int i=0;i<threadCount;i++)
    {
      // Only action 0 sets autoend, so loopCount is ignored for actions 1 and 2, whose threads
      // loop until stopMe.
      vtt[i] =  wrapVsi.new VsiTestThread(
                             doClean,
                             doActiveContent,
                             doMimeCheck,
                             doProfileOnly,
                             instType,
                             instName,
                             actType,
                             byteArray,
                             objectName,
                             durationAction == 0, //autoend?
                             loopCount);
      vtt[i].setName("VSI Scan Thread "+i);
      vtt[i].start();
    }
    // Action 1 blocks the caller for the full duration while the started threads keep scanning; an
    // interrupt ends the wait early and is otherwise ignored.
    if( durationAction == 1)
    {
      try
      {
        Thread.sleep(1000*_secToFinish);
      }
      catch (InterruptedException ie) { }
    }
    else if( durationAction == 2)
    {
      // Action 2 runs thread 0's loop once more, on a thread of its own so that the caller (the
      // test window's event thread) is not held, while the started threads keep looping. Nothing
      // calls stopMe here: they scan until the program ends, which closing the window does. The
      // caller gets what thread 0 has so far.
      new Thread(vtt[0]).start();
      vse = vtt[0].getException();
      cInfo = vtt[0].getContent();
      if( vse != null)
      {
        throw vse;
      }
      return cInfo;
    }
    // Stop flags are set before the joins, so action 1 threads finish their current scan and end;
    // action 0 threads ignore the flag and end after their loop count, and join waits for both
    // kinds.
    for(int i=0;i<threadCount;i++)
    {
      vtt[i].stopMe();
    }
    try
    {
      for(int i=0;i<threadCount;i++)
      {
        vtt[i].join();
      }
    }
    catch (InterruptedException ie) { }

    // Read after join, which makes everything thread 0 wrote visible here. A stored exception is
    // rethrown with its original type, since the thread keeps scan and infection exceptions as
    // VSIServiceException, their common supertype.
    vse = vtt[0].getException();
    cInfo = vtt[0].getContent();
    if( vse != null)
    {
      throw vse;
    }
    return cInfo;
  }
  // ---------------------------------------------------------- 
  public static ContentInfo[] execVsiScan(
                          boolean  doClean,
                          boolean  doActiveContent,
                          boolean  doMimeCheck,
                          boolean  doProfileOnly,
                          int      instType,
                          String   instName,
                          int      actType,
                          byte[]   byteArray,
                          String   objectName)
  throws VSIServiceException,
         VirusScanException,
         VirusInfectionException,
         IOException {
    // Performs one scan on an instance chosen by instType and instName, applies the requested
    // options, scans according to actType and returns the instance's content info. instType 0, 1
    // and 2 pick a profile, group or provider, a null or empty name meaning the service default;
    // actType 0, 1 and 2 scan a file by name, a byte array or an HTTP stream. The method is not
    // synchronized, and each call takes its own instance and releases it in the finally block.
    Instance instance = null;
    VSIService vsi = VSIServiceFactory.getService();
    // No running service is reported as VSI_E_NULL_PARAM before any instance is requested.
    if( vsi == null)
    {
      throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_NULL_PARAM), null);
    }
    switch( instType )
    {
    // Example: instType 1 with "" takes getInstanceByGroup(), with a group name that group; the
    // window passes its combos' empty first entry to mean the default.
    case 1/*group*/:    if( instName == null || instName.length() == 0)
                        {
                          instance = vsi.getInstanceByGroup();
                        }
                        else
                        {
                          instance = vsi.getInstanceByGroup(instName);
                        }
                        break;
    case 2/*provider*/: if( instName == null || instName.length() == 0)
                        {
                          instance = vsi.getInstanceByProvider();
                        }
                        else
                        {
                          instance = vsi.getInstanceByProvider(instName);
                        }
                        break;
    case 0/*profile*/:  if( instName == null || instName.length() == 0)
                        {
                          instance = vsi.getInstance();
                        }
                        else
                        {
                          instance = vsi.getInstance(instName);
                        }
                        break;
    // Any instType other than 0 to 2 fails before an instance is taken, so nothing needs
    // releasing.
    default: throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_INVALID_PARAM), null);
    }
    // A null instance fails here, before the try, so releaseInstance is only ever called with an
    // instance.
    if( instance == null)
    {
      throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_NULL_PARAM), null);
    }
    try
    {
      // The window sets at most one of these four flags from its Action combo, "Check Only"
      // setting none, and the command line sets only doProfileOnly. Each option is applied as a
      // BOOL parameter with value "1".
      if( doProfileOnly)
      {
        instance.setDefaultConfig();
      }
      if( doClean)
      {
        instance.setParameter(new Parameter("CUST_CLEAN","BOOL","1"));
      }
      if( doActiveContent)
      {
        instance.setParameter(new Parameter("CUST_ACTIVE_CONTENT","BOOL","1"));
      }
      if( doMimeCheck)
      {
        instance.setParameter(new Parameter("CUST_CHECK_MIME_TYPE","BOOL","1"));
      }
      switch(actType)
      {
      // doClean is handed to every scan call as well as being set as CUST_CLEAN above.
      case 0/*VSI_DO_FILE*/  :            instance.scanFileEx(doClean, objectName);
                          break;
      case 1/*VSI_DO_BYTES*/ :            instance.scanBytesEx(doClean, objectName, byteArray, byteArray.length);
                          break;
      case 2/*VSI_DO_STREAM*/:
                          {
                            HttpURLConnection httpconnection = null;
                            JFileChooser fc      = null;
                            OutputStream os      = null;
                            VSIFilterInputStream vsiFilterStream = null;
                            int size             = 0;
                            URL url              = null;
                            try
                            {
                               // A malformed URL, or one whose connection is not an
                               // HttpURLConnection such as a file URL, fails here and is rewrapped
                               // as an IOException; openConnection does not connect, so an unknown
                               // host surfaces later, at getInputStream, as UnknownHostException.
                               url = new URL(objectName);
                               httpconnection = (HttpURLConnection)url.openConnection();
                            }
                            catch(Exception ex)
                            {
                               throw new IOException("Exception in " + ex); 
                            }
                            // A modal save dialog opens before any request is made; cancelling it
                            // throws an IOException, and the instance is still released by the
                            // finally block.
                            fc = new JFileChooser();
                            fc.setDialogTitle("Select a file where the stream should be stored.");
                            int returnVal = fc.showSaveDialog(null);
                            if (returnVal != JFileChooser.APPROVE_OPTION)
                            {
                              throw new IOException("Select a file where the HTTP stream should be stored."); 
                            }
                            if (returnVal == JFileChooser.APPROVE_OPTION)
                            {
                              // getContentLength is -1 when the server sends no length, and then
                              // the copy loop writes nothing. Example: a 68-byte reply gives size
                              // 68, one read fills at most 68 bytes of the 8 KB buffer, offset
                              // reaches 68 and the loop ends.
                              size  = httpconnection.getContentLength();
                              // scanStreamEx is called before the copy loop, and the copy reads
                              // from the same VSIFilterInputStream, not from the raw connection
                              // stream.
                              vsiFilterStream = vsi.createVSIStream(httpconnection.getInputStream());
                              instance.scanStreamEx(doClean, objectName, vsiFilterStream, size);
                              os   = new FileOutputStream(fc.getSelectedFile());
                              byte buffer[] = new byte[8*1024];
                              int offset = 0;
                              // Reads only when available() reports data and otherwise checks
                              // again, until offset reaches the announced size.
                              while(offset < size)
                              {
                                if( vsiFilterStream.available() > 0)
                                {
                                  int read = vsiFilterStream.read(buffer);
                                  offset += read;
                                  os.write(buffer, 0, read);
                                }
                              }
                              os.close();
                              vsiFilterStream.close();
                            }
                            httpconnection.disconnect();
                          }
                          break;
      default            :  throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_INVALID_PARAM), null);
      }
      // The return value is computed before the finally block releases the instance.
      return instance.getContentInfo();
    }
    finally
    {
      vsi.releaseInstance(instance);
    }
  }

  // ---------------------------------------------------------- 
  private JFrame initComponents() throws Exception 
  {
    // Builds the main window: a tabbed pane with Configuration, Info and Test tabs in that order,
    // whose indices 1 and 2 are what vsiTestTabPaneStateChanged switches on. The Configuration tab
    // casts the running service to VSIRuntimeConfig, so the service must already be started and
    // implement that type.
    JTabbedPane vsiTestTabPane = new JTabbedPane();
    System.out.println("VSI framework started ... ");

    vsiTestTabPane.addTab("Configuration", new VSIRuntimePanel(((VSIRuntimeConfig)VSIServiceFactory.getService()).getRuntimeInterface()));
    // Adding _vsiResultPanel as a tab moves it out of the test panel, where its constructor had
    // placed it at BorderLayout.CENTER, so the Test tab shows only the form at the top.
    vsiTestTabPane.addTab("Info",_vsiResultPanel);
    vsiTestTabPane.addTab("Test",_vsiTestPanel);
    vsiTestTabPane.setName("VsiTesTabPane");
    // Selecting Test before the listener is attached fires no change event to it, which is why
    // resetPanel is called explicitly below.
    vsiTestTabPane.setSelectedIndex(2);
    vsiTestTabPane.addChangeListener(
      new ChangeListener(){

        public void stateChanged(ChangeEvent e) {
          vsiTestTabPaneStateChanged(e);
        }
      }
     );
    _vsiTestPanel.resetPanel();

    //Icon
    ImageIcon icon = new ImageIcon(VsiTest.class.getResource("sap.png"));

    JFrame frame = new JFrame("Virus Scan Provider (stand-alone)");
    frame.setIconImage(icon.getImage() );
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.addWindowListener(new VsiFrameListener(this));
    frame.getContentPane().add(vsiTestTabPane);
    frame.setSize(800, 700);
    frame.setLocation(100, 100);
    frame.setVisible(true);
    return frame;
  }
  // ---------------------------------------------------------- 
  final void processWindowEvent(WindowEvent e) 
  {
    // Shuts the VSI service frame down and reports it on standard output; any exception is reduced
    // to a fixed line. Package-private and final, so other classes in the package can call it.
    try
    {
      VSIServiceFrame.shutdown();
      System.out.println("VSI framework stopped ... ");
    }
    catch(Exception ex)
    {
      System.out.println("Exception.....................");
    }
  }
  // ---------------------------------------------------------- 
  private void vsiTestTabPaneStateChanged(ChangeEvent e) { //GEN-FIRST:event_vsiTestTabPaneStateChanged

    // Indices follow the tab order of initComponents: 2 refills the Test tab's combos and 1
    // reloads the Info tab's provider list; 0, the Configuration tab, needs nothing here.
    int pane = ((JTabbedPane)(e.getSource())).getSelectedIndex();
    switch(pane)
    {
    case 2: _vsiTestPanel.resetPanel(); break;
    case 1: _vsiTestPanel.resetInfoPanel(); break;
    default:

    }

  } //GEN-LAST:event_vsiTestTabPaneStateChanged

  // ---------------------------------------------------------- 
  private static String printUsage()
  {
    // Short summary printed by wrapVsiScan when no command is given.
    return new String(
      " Usage:                                                           \n" +
      "   java -jar com.sap.security.nw.vsi [command] [options] [file] \n" +
      "\n" +
      " Commands:                                                        \n" +
      "   help        help about the program commands and options        \n" +
      "   info        return the AV version information                  \n" +
      "   scan        scan a single file with SAP internal API           \n" +
      "   scanbyte    scan either EICAR or SHAKESPEARE with SAP API      \n" +
      "   scanthreads parallel scan of byte arrays Multi-Threaded        \n" +
      "\n" +
      " Options:                                                         \n" +
      "   [-cfg config file] [-V VSA_LIB path] [-f trace file] [-buffer] \n" +
      "   [-l trace level (0|1|2|3)] [-T max. threads] [-r loop count]   \n"
    );
  }
  // ---------------------------------------------------------- 
  private static String printHelp()
  {
    // Longer text printed for help and h, after failures in main, and when the window cannot be
    // opened.
    return new String(
      " Usage:                                                           \n" +
      "   java -jar com.sap.security.nw.vsi [command] [options] [file] \n" +
      "\n" +
      " Commands:                                                        \n" +
      "   help        Show the program commands and options              \n" +
      "   info        Print out the configuration and the                \n" +
      "               AV version information                             \n" +
      "   scan        Scan a single file                                 \n" +
      "               with SAP VSI API                                   \n" +
      "   scanbyte    Scan a byte array, using interanl                  \n" +
      "               EICAR or SHAKESPEARE with SAP API                  \n" +
      "   scanthreads Scan of byte array in Multi-Threaded               \n" +
      "               environment                                        \n" +
      "\n" +
      " Options:                                                         \n" +
      "   -cfg        Configuration file containing the properties       \n" +
      "   -V          VSA_LIB path                                       \n" +
      "   -f          Trace file                                         \n" +
      "   -buffer     Options can be used for command scan. The local    \n" +
      "               file will be loaded into a byte array and scanned  \n" +
      "   -l          Trace level (0|1|2|3)]                             \n" +
      "   -T          Max. threads                                       \n" +
      "   -r          Loop count for command scanthreads                 \n"
    );
  }  // ---------------------------------------------------------- 
  /**
   * Builds the text printed by info and version: the default profile, group and provider, then one
   * section each for profiles, groups and providers, with dashed lines between entries and full
   * rule lines between sections. Lookup failures for the default provider, a profile instance or a
   * single provider are absorbed into the report instead of thrown; a missing service is reported
   * as an exception.
   */
  private static String getVersionInfo()
    throws VSIServiceException
  {
    VSIService  vsiService = VSIServiceFactory.getService();
    Instance    inst       = null;

    StringBuffer info = new StringBuffer();


    if( vsiService == null)
    {
      throw new VSIServiceException(new Exception("VSI service start failed"));
    }

    info.append("=========================================================================\n");
    info.append("Defaults:\n");
    info.append("Profile : ");
    info.append(vsiService.getProfile().getName());
    info.append("\nGroup   : ");
    info.append(vsiService.getGroup().getName());
    info.append("\nProvider: ");
    try
    {
    if(vsiService.getProvider() != null)
      info.append(vsiService.getProvider().getName());
    }catch(VSIServiceException vse){ info.append("<none>"); }
    info.append("\n=========================================================================\n");
    
    if( vsiService.getProfiles().length == 0)
    {
      info.append("No profiles available");
    }
    for(int i=0;i<vsiService.getProfiles().length;i++)
    {
      Profile     profile = vsiService.getProfile(i);
      Parameter   param   = null;
      info.append("Profile name: ");
      info.append(profile.getName());
      info.append("\nIs Active   : ");
      info.append(profile.isActive() ? "Yes" : "No");
      info.append("\nIs Available: ");
      
      try
      {
        // Availability is tested only for active profiles, by taking an instance; an error from
        // that attempt becomes part of the line as "No, error:" and its message.
        if( profile.isActive())
        {
          inst = vsiService.getInstance(i);
          info.append("Yes");
        }
        else
        {
          info.append("No");
        }
      }
      catch(VSIServiceException vse)
      {
        info.append("No, error: ");
        info.append(vse.getMessage());
      }
      finally
      {
        // inst is declared outside the loop, so it is reset to null after release; otherwise a
        // later inactive profile would release this instance again.
        if( inst != null)
        {
          vsiService.releaseInstance(inst);
          inst = null;
        }
      }
        
      // A profile with a reference profile shows only that reference; otherwise its link
      // condition, 0 meaning all steps, and its steps numbered from 1, each as its first and
      // second entries joined by " : ".
      if( profile.getReferenceProfile() == null)
      {
        info.append("\nCondition   : ");
        info.append(profile.getProfileLinkCondition() == 0 ? 
                    "All steps" : 
                    "At least one step");
        info.append("\n       Steps: \n");
        for(int j=0;j<profile.getProfileSteps().length;j++)
        {
          info.append("              ");
          info.append(j+1);
          info.append(". ");
          info.append(profile.getProfileSteps()[j][0]);
          info.append(" : ");
          info.append(profile.getProfileSteps()[j][1]);
          info.append("\n");
        }
      }
      else
      {
        info.append("\nReference   : ");
        info.append(profile.getReferenceProfile());
      }
      for(int j=0;j<profile.getParameters().length;j++)
      {
        param = profile.getParameters()[j];
        info.append("\n   Parameter: ");
        info.append(param.getParameterName());
        info.append("\n              ");
        info.append(param.getParameterValue());
      }
      // Separator only between entries, none after the last profile; the groups and providers
      // loops do the same.
      if( i < vsiService.getProfiles().length-1)
      {
        info.append("\n-------------------------------------------------------------------------\n");
      }
    }

    info.append("\n=========================================================================\n");
    
    if( vsiService.getGroups().length == 0)
    {
      info.append("No groups configured");
    }
    for(int i=0;i<vsiService.getGroups().length;i++)
    {
      Group       group   = vsiService.getGroup(i);
      Parameter   param   = null;
      info.append("Group name  : ");
      info.append(group.getName());
      // The "Providers:" header is repeated before each provider name of the group.
      for(int j=0;j<group.getProviders().length;j++)
      {
        info.append("\n   Providers: ");
        info.append("\n              ");
        info.append(group.getProviders()[j]);
      }
      for(int j=0;j<group.getParameters().length;j++)
      {
        param = group.getParameters()[j];
        info.append("\n   Parameter: ");
        info.append(param.getParameterName());
        info.append("\n              ");
        info.append(param.getParameterValue());
      }
      if( i < vsiService.getGroups().length-1)
      {
        info.append("\n-------------------------------------------------------------------------\n");
      }
    }

    info.append("\n=========================================================================\n");
    
    if( vsiService.getProviders().length == 0)
    {
      info.append("No provider available");
    }
    for(int i=0;i<vsiService.getProviders().length;i++)
    {
      Provider     provider   = null;
      // A provider whose lookup throws is skipped entirely, including its separator line.
      try
      {
        provider = vsiService.getProvider(i);
      }
      catch(VSIServiceException ex)
      {
        continue;
      }
      Parameter   param   = null;
      Driver      driver  = null;

      info.append("Provider    : ");
      info.append(provider.getName());
      info.append("\nType        : ");
      info.append(provider.isServer() ? "Server" : "Adapter");
      info.append("\nVSA Version : ");
      info.append(provider.getAdapter().getVsaMajorVersion());
      info.append(".");
      info.append(provider.getAdapter().getVsaMinorVersion());
      info.append("\nVendor Info : ");
      info.append(provider.getAdapter().getVendorInfoText());
      info.append("\nProduct Name: ");
      info.append(provider.getAdapter().getVsaVendorName());
      for(int j=0;j<provider.getParameters().length;j++)
      {
        param = provider.getParameters()[j];
        info.append("\n   Parameter: ");
        info.append(param.getParameterName());
        info.append("\n              ");
        info.append(param.getParameterValue());
      }

      info.append("\nEngine Version : ");
      info.append(provider.getEngine().getEngineMajorVersion());
      info.append(".");
      info.append(provider.getEngine().getEngineMinorVersion());
      info.append("\nEngine String  : ");
      info.append(provider.getEngine().getEngineVersion());
      info.append("\nEngine Known-V#: ");
      info.append(provider.getEngine().getKnownViruses());
      info.append("\nEngine Data    : ");
      info.append(provider.getEngine().getEngineDate());
      // The loop count comes from the engine's number of drivers while the entries come from the
      // provider's getDrivers array.
      for(int j=0;j<provider.getEngine().getNumberOfDrivers();j++)
      {
        driver = provider.getDrivers()[j];
        info.append("\nDrivers        : ");
        info.append(j+1);
        info.append(". ");
        info.append(driver.getDriverName());
        info.append(" , Date: ");
        info.append(driver.getDriverDate());
      }
      
      if( i < vsiService.getProviders().length-1)
      {
        info.append("\n-------------------------------------------------------------------------\n");
      }
    }
    info.append("\n=========================================================================\n");
    return info.toString();
  }

  // ---------------------------------------------------------- 
  private static byte[] fileRead(String name)
  {
    // Returns a buffer sized to the file's length and filled by a single read; when the file
    // cannot be read the error is printed and the buffer comes back as allocated, all zeros, or
    // empty for a file that does not exist.
    byte[] bb = new byte[(int)(new File(name).length())];
    try
    {
      FileInputStream fis = new FileInputStream(name);
      int size=fis.read(bb);
    }
    catch(Exception e)
    {
      System.out.println(e);
    }
    return bb;
  }
  // ---------------------------------------------------------- 
  private static void fileWrite(String name, byte[] bb)
  {
    // Writes the whole array to the named file, replacing any contents; any failure is ignored
    // without a message.
    try
    {
      FileOutputStream fos = new FileOutputStream(name);
      fos.write(bb);
      fos.close();
    }
    catch(Exception e)
    {
    }
  }
  /**
   * Checks every public BaseMsg field of objetToCheck's class against message rules and a
   * properties bundle, then writes a new bundle and throws if anything was found. Per field, in
   * order: the declared implementing class, quote pairs in the default text, unique key, numeric
   * key, key contained in the field name, placeholder count matching the Msg0 to Msg4 type, and
   * equality with the bundle entry. A run with no problem returns normally; every rule violation
   * throws.
   */
  public static void createRessourceBundle(final Object objetToCheck) throws Exception {
      /* ---- start of constants ---- */

      /**
       * system property to generate resource bundle
       */
      final String MESSAGE_ID_MODE = "";

      /**
       * sub-path inside resource bundle file
       */
      final String RESOURCE_PATH = "tc/sec/vsi/service_";

      /* ---- end of constants ---- */
      
      String canonicalClassname = VSIServiceMessage.class
          .getName();
      /**
       * always generate the file
       */
      String messageIdMode = "GENERATE";

      /*
       * Retrieve main properties
       */
      final String resourcePath = RESOURCE_PATH;

      boolean errorDetected = false;

      /*
       * retrieve propertyvalue
       */
      String propertyValue = messageIdMode;
      // With propertyValue fixed to GENERATE this check never throws, and mismatches further down
      // are printed instead of thrown; the IGNORE and null branches only apply to other values.
      if(propertyValue != null && !"".equals(propertyValue)
          && !"GENERATE".equals(propertyValue) && !"IGNORE".equals(propertyValue)) {
        /*
         * if value does not fit to one of the required values IGNORE or GENERATE throw exception
         */
        throw new Exception("System property \"" + MESSAGE_ID_MODE
            + "\" has value \"" + propertyValue + "\" which is not known. "
            + "Permitted are [<null>|IGNORE|GENERATE]");
      } else if("".equals(propertyValue)) {
        /*
         * <code>null</code> means exception handling behavior
         */
        propertyValue = null;
      }

      String bundleFilename = null;

      /*
       * retrieve default entries from source code file Example content (name of properties bundle
       * file would be test.properties):
       * ================================================================ #Properties
       * tc/test/base/test=Unspecific error in method "{0}" of class "{1}" tc/test/base/test1=Same
       * key {2} refers to another message by accident
       * ================================================================
       */

      bundleFilename = canonicalClassname.substring( //
          canonicalClassname.lastIndexOf(".") + 1);
      // The bundle name is the simple name of VSIServiceMessage plus ".properties", looked up as a
      // resource next to objetToCheck's class.
      String resourceBundleFilename = bundleFilename + ".properties";
      Properties resourceBundleFile;
      try {
        resourceBundleFile = new Properties();
        // A missing resource gives a null stream, which makes load throw; the catch turns that
        // into "no bundle" and sets errorDetected, so the field rules still run, the bundle
        // comparisons are skipped, and a file is generated at the end unless a rule throws first.
        resourceBundleFile.load(objetToCheck.getClass().getResourceAsStream(
            resourceBundleFilename));
      } catch (final Exception e) {
        /*
         * ignore the exception at first sight, but generate a bundle-file
         */
        resourceBundleFile = null;
        errorDetected = true;
        final String text = "Resource bundle \"" + resourceBundleFilename + "\" not found. ";
        if("IGNORE".equals(propertyValue)) {
          System.err
              .println("\n" + text + "Property \"" + MESSAGE_ID_MODE + "\" set to \""
                  + "IGNORE"
                  + "\". Will continue without further action.");
        } else if("GENERATE".equals(propertyValue)) {
          System.err.println("\n" + text + "Property \"" + MESSAGE_ID_MODE
              + "\" set to \""
              + "GENERATE"
              + "\". Will generate bundle if default texts are "
              + "free of inconsistencies.");
        } else {
          throw new Exception(text);
        }
      }

      // getFields returns public fields only, inherited ones included; fields of other types are
      // skipped by the BaseMsg test below.
      final Field[] problemFields = objetToCheck.getClass().getFields();
      // Sorted by key so the generated bundle lists entries in key order; the order is by string,
      // so "10" comes before "9".
      final Map<String, String> uniqueIdTest = new TreeMap<String, String>();
      // Collects the bundle keys matched by a field, for the leftover check after the loop.
      final Map<String, String> uniqueResourceFileTest = new HashMap<String, String>();
      for(int i = 0; i < problemFields.length; ++i) {
        final Field actualField = problemFields[i];
        final Class<?> actualFieldType = actualField.getType();

        /*
         * start complete checking procedure
         */

        final String messageName = actualField.getName();

        // isAssignableFrom accepts any subtype of BaseMsg here; the exact Msg0 to Msg4 check comes
        // later.
        if(VSIServiceMessage.BaseMsg.class.isAssignableFrom(actualField.getType())) {
          final String messageLine = "[Class \"" + objetToCheck.getClass().getName()
              + "\", message \"" + messageName + "\"]";

          /*
           * retrieve all properties out of message
           */
          final VSIServiceMessage.BaseMsg baseMsg = (VSIServiceMessage.BaseMsg)actualField
              .get(objetToCheck);

          final String id = baseMsg.getKey();
          final String defaultText = baseMsg.getDefaultText();
          final Class<?> implementingClass = baseMsg.getImplementingClass();

          /*
           * check if the declared implementing class is really the implementing class
           */
          if(implementingClass != objetToCheck.getClass()) {
            throw new Exception(messageLine + "Declared implementing class \"" + implementingClass
                + "\" not equal to declaring class \"" + objetToCheck.getClass() + "\"");
          }

          /*
           * check if id (key) does not contain single ticks and if the single ticks are quoted (is
           * required for {2}-entries)
           */
          {
            // The scan covers the default text, not the key: each quote must be doubled. Example:
            // in "it''s" the quote at 2 is followed by one at 3, j becomes 3 and then 4 after the
            // increment, and the next search finds none; "it's" throws at position 2.
            for(int j = 0; j < defaultText.length(); ++j) {
              final int indexOf = defaultText.indexOf('\'', j);
              if(indexOf == -1) {
                break; // break "for"-loop
              }
              if(indexOf < defaultText.length() - 1 && defaultText.charAt(indexOf + 1) == '\'') {
                // skip both ticks of the quoted pair
                j = indexOf + 1;
                continue;
              } else {
                throw new Exception(messageLine + "Key \"" + id + "\" contains a single tick (') "
                    + "at position " + indexOf + "which leads to faulty results in the "
                    + "MessageFormat class.");
              }
            }
          }

          /*
           * check if id is unique
           */
          if(uniqueIdTest.containsKey(id)) {
            throw new Exception(messageLine + "Key \"" + id + "\" occurs multiple times");
          } else {
            // The default text is kept with the key; it is what the generated bundle writes for
            // that key.
            uniqueIdTest.put(id, defaultText);
          }

          /*
           * check if key contains plain numbers
           */
          final int intValue;
          try {
            // A key such as "105" passes; "E105" or " 105" fail here.
            intValue = Integer.parseInt(id);
          } catch (final Exception ex) {
            throw new Exception(messageLine + "Key must be a numeric value");
          }

          /*
           * check if key is contained in message name
           */
          if(messageName.indexOf(id) == -1) {
            // Containment is a plain substring test: key "105" passes for a field named
            // MSG_105_START and also for MSG_1050.
            throw new Exception(messageLine + "Key \"" + id
                + "\" is not contained in the message name");
          }

          /*
           * check if number of variables is equal to Msg-class suffix
           */
          final int targetVariableCount;
          // Types are compared exactly, so a subclass of Msg2 falls through to the final branch;
          // the digit in the type name is the number of placeholders required.
          if(actualFieldType == VSIServiceMessage.Msg0.class) {
            targetVariableCount = 0;
          } else if(actualFieldType == VSIServiceMessage.Msg1.class) {
            targetVariableCount = 1;
          } else if(actualFieldType == VSIServiceMessage.Msg2.class) {
            targetVariableCount = 2;
          } else if(actualFieldType == VSIServiceMessage.Msg3.class) {
            targetVariableCount = 3;
          } else if(actualFieldType == VSIServiceMessage.Msg4.class) {
            targetVariableCount = 4;
          } else {
            targetVariableCount = -1;
            throw new Exception(messageLine + "Class type is \""
                + actualFieldType.getName() + "\", but only Msg0..Msg4 supported.");
          }

          final Format format;
          try {
            // The default text must parse as a MessageFormat pattern; an unbalanced brace fails
            // here.
            format = new MessageFormat(defaultText);
          } catch (final Exception ex) {
            throw new Exception(messageLine + "MessageFormat-Exception for \"" + defaultText
                + "\":\n" + ex.toString());
          }
          // Ten probe strings "<0>" to "<9>" are passed as arguments {0} to {9}; a placeholder
          // above {9} is neither filled nor counted.
          final int variableCheckTestLimit = 10;
          final Object[] variableContainer = new Object[variableCheckTestLimit];
          for(int j = 0; j < variableContainer.length; ++j) {
            variableContainer[j] = new String("<" + j + ">");
          }
          final String formatted;
          try {
            formatted = format.format(variableContainer);
          } catch (final Exception ex) {
            throw new Exception(messageLine + "format-Exception for \"" + defaultText + "\":\n"
                + ex.toString());
          }
          int variableCount = 0;
          // Each probe found in the output counts as one used placeholder, and every index below
          // the type's count must be present. Example for Msg2: "Error {0} in {1}" formats to
          // "Error <0> in <1>" and passes; "Error {0} in {2}" fails at {1}; "{0} {1} {2}" passes
          // this loop but fails the count check with 3.
          for(int j = 0; j < variableContainer.length; ++j) {
            final int index = formatted.indexOf((String)variableContainer[j]);
            if(index >= 0) {
              variableCount++;
            } else {
              if(j < targetVariableCount) {
                throw new Exception(messageLine + "Key should have " + targetVariableCount
                    + " variables, but in the message text \"" + defaultText + "\""
                    + " the variable {" + j + "} is missing.");
              }
            }
          }
          if(targetVariableCount != variableCount) {
            throw new Exception(messageLine + "Key should declare " + targetVariableCount
                + " variables, but in the message text \"" + defaultText + "\" a number of "
                + variableCount + " variables was found");
          }

          /*
           * check generation of resource bundle
           */
          if(resourceBundleFile != null) {
            // Bundle keys are the fixed prefix plus the message key, so key "105" is looked up as
            // "tc/sec/vsi/service_105", and its value must equal the default text exactly.
            final String value = resourceBundleFile.getProperty(resourcePath + id);
            uniqueResourceFileTest.put(resourcePath + id, null);
            if(value == null || !value.equals(defaultText)) {
              final String text;
              if(value == null) {
                text = messageLine + "Entry with key \"" + resourcePath + id
                    + "\" not found in property file \"" + resourceBundleFilename + "\".";
              } else {
                text = messageLine + "Entry with key \"" + resourcePath + id
                    + "\" in property file \"" + resourceBundleFilename + "\" has value \""
                    + value + "which is unequal to default value \"" + defaultText + "\".";
              }

              errorDetected = true;
              if(propertyValue != null) {
                System.err.println(text);
              } else {
                throw new Exception(text);
              }
            }
          }
        }
      }
      /*
       * check if there are "left over" messages in property file
       */
      if(resourceBundleFile != null) {
        // Any bundle key not matched by a checked field is a problem too, printed under GENERATE.
        final Enumeration<?> resourceElements = resourceBundleFile.propertyNames();
        while(resourceElements.hasMoreElements()) {
          final String resourceElement = (String)resourceElements.nextElement();
          if(!uniqueResourceFileTest.containsKey(resourceElement)) {
            /*
             * an unknown entry in resource file
             */
            errorDetected = true;
            final String text = "Resource file \"" + resourceBundleFilename + "\" contains key \""
                + resourceElement + "\" which is not covered by a constant in class \""
                + objetToCheck.getClass().getName() + "\"";
            if(propertyValue != null) {
              System.err.println(text);
            } else {
              throw new Exception(text);
            }
          }
        }
      }
      // Since propertyValue is GENERATE, any problem writes a fresh bundle into the working
      // directory, named after VSIServiceMessage's simple name, with one "prefix+key = default
      // text" line per checked field in key order, then always throws with a request to move the
      // file into place.
      if(errorDetected && "GENERATE".equals(propertyValue)) {
        final PrintWriter pw = new PrintWriter(new FileOutputStream(bundleFilename
            + ".properties"));
        pw.println("########################################################################");
        pw.println("#");
        pw.println("# Resource bundle for message class");
        pw.println("# \"" + bundleFilename + "\"");
        pw.println("#");
        pw.println("# Generated on " + new Date().toString() + " by \""
            + objetToCheck.getClass().getName() + ".createRessourceBundle()\"");
        pw.println("#");
        pw.println("########################################################################");
        pw.println();
        for(final Map.Entry<String, String> entry : uniqueIdTest.entrySet()) {
          final String id = entry.getKey();
          final String value = entry.getValue();
          pw.println(resourcePath + id + " = " + value);
        }
        pw.flush();
        pw.close();
        throw new Exception("Generated resource bundle \"" + bundleFilename + "\". Move it to the "
            + "proper location and restart the test.");
      }
    }

  // ---------------------------------------------------------- 
   class VsiTestPanel 
            extends JPanel {

    /**
     * VsiTestPanel holds the Test form at the top (jvsiTestPanel) and the provider info panel
     * (jvsiResultPanel); every control is a field created in initComponents, and the handlers
     * below react to its buttons and combos.
     */
    static final long serialVersionUID = 5895594137474551067L;

    /** Creates new form VsiTestPanel */
    public VsiTestPanel()
    {
      vsiProviderInfo = null;
      // Must run first: every combo, field and label configured below is created there.
      initComponents();
      vsiResultText.setForeground(new Color(255,0,0));
      // The item order is what vsiSubmitBtnActionPerformed reads: index 1 clean, 2 active content,
      // 3 MIME check, 4 profile settings, 0 none of them; the default is 4.
      vsiComboAction.addItem("Check Only");
      vsiComboAction.addItem("Check and Clean");
      vsiComboAction.addItem("Check for Active Content");
      vsiComboAction.addItem("Determine MIME Content");
      vsiComboAction.addItem("Use Profile's Settings");
      vsiComboAction.setSelectedIndex(4);

      // Index 0 selects the EICAR bytes and index 1 the Shakespeare bytes in the submit handler.
      vsiCombo1.addItem("EICAR Anti-Virus Test File");
      vsiCombo1.addItem("Shakespeare: Sonnet 18 (ASCII)");

      // Item indices become execVsiThreadedScan's durationAction: 0 fixed loop count, 1 timed, 2
      // without end.
      vsiDurationAction.addItem("Single Execution");
      vsiDurationAction.addItem("Looped Execution");
      vsiDurationAction.addItem("Endless Execution");
      // Threads 1 to 99 and loops 1 to 10; the submit handler adds 1 to the selected index, so
      // index 0 means one thread or one loop.
      for(int i=1;i<100;i++)
      {
        vsiThreadAction.addItem(new Integer(i).toString());
      }
      for(int i=1;i<11;i++)
      {
        vsiLoopAction.addItem(new Integer(i).toString());
      }

      // The seconds field and its label stay hidden until vsiDurationActionActionPerformed shows
      // them for the timed mode.
      vsiDurationText.setVisible(false);
      vsiLoopAction.setEnabled(true);
      jLabel7.setVisible(false);

      // Initial state matches the "Test data" and "Virus Scan Profile" radio buttons: only the
      // inputs those choices use are enabled, as their handlers would leave them.
      vsiRadioBtn1.setSelected(true);
      vsiFileChoseF.setEnabled(false);
      vsiFileChoser.setEnabled(false);
      vsiURLChoseF.setEnabled(false);
      // Preset text for the URL field, used only when the URL source is chosen.
      vsiURLChoseF.setText("http://eicar.org/download/eicar.com");
      vsiRadioS1.setSelected(true);
      jcheckFileAsBuffer.setEnabled(false);
      vsiComboS2.setEnabled(false);
      vsiComboS3.setEnabled(false);
      // Sets the preferred size to 150x21 instead of the 30x14 given in initComponents; the label
      // carries the "(Default profile)" text set by vsiComboS1ActionPerformed.
      jLabel3.setPreferredSize(new Dimension(150, 21));
    }
  /* ---------------------------------------------------------- 
   * returns the test panel
   */
    public JPanel getTestPanel()
    {
      return jvsiTestPanel;
    }
  /* ---------------------------------------------------------- 
   * returns the info panel
   */
    public JPanel getInfoPanel()
    {
      // main and wrapVsiScan take this panel and show it as the Info tab.
      return jvsiResultPanel;
    }
  /* ---------------------------------------------------------- 
   * reset the info tables
   */
    public void resetInfoTables()
    {
      ((DefaultTableModel)vsiDriverTable.getModel()).setRowCount(0);
      // Rows are cleared by setRowCount(0), which requires the model to be a DefaultTableModel;
      // removeAll only removes child components of the table, not rows.
      vsiDriverTable.removeAll();

      ((DefaultTableModel)vsiParamTable.getModel()).setRowCount(0);
      vsiParamTable.removeAll();

      vsiDriverLabel.setText("Loaded Drivers");
      vsiParamLabel.setText("Supported Parameters");

      // The fixed tables keep their rows and labels; only value column 1 is blanked, with 4, 4 and
      // 3 rows matching their models in initComponents.
      vsiEngineTable.setValueAt("", 0, 1);
      vsiEngineTable.setValueAt("", 1, 1);
      vsiEngineTable.setValueAt("", 2, 1);
      vsiEngineTable.setValueAt("", 3, 1);

      vsiServerTable.setValueAt("", 0, 1);
      vsiServerTable.setValueAt("", 1, 1);
      vsiServerTable.setValueAt("", 2, 1);
      vsiServerTable.setValueAt("", 3, 1);

      vsiAdapterTable.setValueAt("", 0, 1);
      vsiAdapterTable.setValueAt("", 1, 1);
      vsiAdapterTable.setValueAt("", 2, 1);
    }
  /* ---------------------------------------------------------- 
   * refill the info panel with the available providers
   */
    public void resetInfoPanel()
    {
      // Refills the Info tab's combo with Provider objects, not names, and keeps the provider
      // shown before selected if it is listed again. Returns without change when no service is
      // running.
      VSIService  vsiService = VSIServiceFactory.getService();
      if(vsiService == null)
        return;

      int     selectedIndex = 0;

      String[] providers = vsiService.getProviders();
      Provider vsiLastProvider = vsiProviderInfo;

      // Adding the first item to the emptied combo selects it and fires its action event, so
      // vsiInfoProviderActionPerformed loads that provider during this loop; providers whose
      // lookup throws are left out.
      vsiInfoProvider.removeAllItems();
      if(providers.length != 0)
      {
        for(int i=0;i<providers.length;i++)
        {
          try
          {
          vsiInfoProvider.addItem(vsiService.getProvider(providers[i]));
          }catch(VSIServiceException vse) { vse = null; }
        }
      }
      else
      {
        // With no providers the tables are blanked and a single empty item is added, which the
        // info handler ignores.
        resetInfoTables();
        vsiInfoProvider.addItem("");
        vsiLastProvider =null;
        vsiProviderInfo =null;
      }
      // setSelectedItem matches by equals; reselecting the remembered provider reloads it through
      // the handler when it differs from the one loaded while filling.
      if( vsiLastProvider != null)
      {
        vsiInfoProvider.setSelectedItem(vsiLastProvider);
      }
      //---------------------------------------
      vsiEngineTable.setColumnSelectionAllowed(true);
      vsiDriverTable.setRowSelectionAllowed(true);
      vsiEngineTable.setColumnSelectionInterval(0,0);

      vsiAdapterTable.setColumnSelectionAllowed(true);
      vsiAdapterTable.setColumnSelectionInterval(0,0);

      vsiServerTable.setColumnSelectionAllowed(true);
      vsiServerTable.setColumnSelectionInterval(0,0);

      vsiParamTable.setColumnSelectionAllowed(true);
      vsiParamTable.setColumnSelectionInterval(0,0);
      //---------------------------------
      vsiServerLabel.setVisible(false);
      // Runs last, so the server section is hidden on return whatever the handler showed for a
      // server provider above.
      vsiServerTable.setVisible(false);
      jScrollPane3.setVisible(false);
    }
  /* ---------------------------------------------------------- 
   * public reset panel method
   */
    public void resetPanel()
    {
      // Refills the Test tab's profile, group and provider combos and the info combo from the
      // service, each starting with an empty entry that selects the service default in
      // execVsiScan. Returns without change when no service is running.
      VSIService  vsiService = VSIServiceFactory.getService();
      if(vsiService == null)
          return;

      String  p,g,pr;

      int     selectedIndex = 0;

      vsiComboS1.removeAllItems();
      vsiComboS2.removeAllItems();
      vsiComboS3.removeAllItems();
      vsiInfoProvider.removeAllItems();

      // The empty entry is added first and so becomes the selection: the profile combo's handler
      // then shows "(Default profile)", and the info handler ignores the empty string.
      vsiComboS1.addItem("");
      vsiComboS2.addItem("");
      vsiComboS3.addItem("");
      vsiInfoProvider.addItem("");

      String[] groups    = vsiService.getGroups();
      String[] providers = vsiService.getProviders();
      String[] profiles  = vsiService.getProfiles();
      // Only active profiles are listed; a profile whose lookup throws is left out.
      for(int i=0;i<profiles.length;i++)
      {
        p=profiles[i];
        try
        {
          Profile _profile = vsiService.getProfile(p);
          if(_profile.isActive() == true)
            vsiComboS1.addItem(p);
        }
        catch(Exception ex) { }
      }
      // A provider is listed in the scanner combo when its lookup returns non-null, and by name in
      // the info combo whenever the lookup does not throw; the info combo thus holds strings after
      // this method and Provider objects after resetInfoPanel.
      for(int i=0;i<providers.length;i++)
      {
        pr=providers[i];
        try
        {
          Provider _profile = vsiService.getProvider(pr);
          if(_profile != null)
              vsiComboS3.addItem(pr);

          vsiInfoProvider.addItem(providers[i]);
        }
        catch(Exception ex) { }
      }
      // Groups are listed by name without any lookup.
      for(int i=0;i<groups.length;i++)
      {
        g=groups[i];
        vsiComboS2.addItem(g);
      }
    }
  /* ---------------------------------------------------------- 
   * private init of components
   */
    private void initComponents() 
    {
    // Creates every control and places it. The Test form uses GridBagLayout rows in this order: 2
    // test data, 3 sample combo, 4 local file and byte-array box, 5 path field and chooser, 6 and
    // 7 URL, 8 heading and separator, 10 to 15 scanner radios and combos, 19 action, 20 duration,
    // 21 threads and loops, 22 submit, 23 result text. The form goes to NORTH and the info panel
    // to CENTER of this panel.
    GridBagConstraints gridBagConstraints;

    vsiTestBtnGroup = new javax.swing.ButtonGroup();
    vsiScanBtnGroup = new javax.swing.ButtonGroup();
    jvsiTestPanel = new javax.swing.JPanel();
    vsiCombo1 = new javax.swing.JComboBox();
    jLabel1 = new javax.swing.JLabel();
    vsiRadioBtn3 = new javax.swing.JRadioButton();
    vsiRadioBtn2 = new javax.swing.JRadioButton();
    vsiRadioBtn1 = new javax.swing.JRadioButton();
    vsiFileChoser = new javax.swing.JButton();
    vsiURLChoseF = new javax.swing.JTextField();
    jLabel2 = new javax.swing.JLabel();
    vsiRadioS1 = new javax.swing.JRadioButton();
    vsiRadioS2 = new javax.swing.JRadioButton();
    vsiRadioS3 = new javax.swing.JRadioButton();
    vsiComboS1 = new javax.swing.JComboBox();
    vsiComboS2 = new javax.swing.JComboBox();
    vsiComboS3 = new javax.swing.JComboBox();
    jLabel3 = new javax.swing.JLabel();
    jLabel4 = new javax.swing.JLabel();
    vsiComboAction = new javax.swing.JComboBox();
    jSeparator1 = new javax.swing.JSeparator();
    vsiResultText = new javax.swing.JTextArea();
    vsiSubmitBtn = new javax.swing.JButton();
    vsiFileChoseF = new javax.swing.JTextField();
    jLabel5 = new javax.swing.JLabel();
    jLabel6 = new javax.swing.JLabel();
    vsiDurationAction = new javax.swing.JComboBox();
    vsiDurationText = new javax.swing.JTextField();
    vsiThreadAction = new javax.swing.JComboBox();
    vsiLoopAction = new javax.swing.JComboBox();
    jLabel7 = new javax.swing.JLabel();
    jLabel8 = new javax.swing.JLabel();
    jcheckFileAsBuffer = new javax.swing.JCheckBox();
    jvsiResultPanel = new javax.swing.JPanel();
    vsiInfoProviderL = new javax.swing.JLabel();
    vsiInfoProvider = new javax.swing.JComboBox();
    vsiEngineLabel = new javax.swing.JLabel();
    jScrollPane1 = new javax.swing.JScrollPane();
    vsiEngineTable = new javax.swing.JTable();
    vsiDriverLabel = new javax.swing.JLabel();
    jScrollPane2 = new javax.swing.JScrollPane();
    vsiDriverTable = new javax.swing.JTable();
    vsiServerLabel = new javax.swing.JLabel();
    jScrollPane3 = new javax.swing.JScrollPane();
    vsiServerTable = new javax.swing.JTable();
    vsiAdapterLabel = new javax.swing.JLabel();
    jScrollPane4 = new javax.swing.JScrollPane();
    vsiAdapterTable = new javax.swing.JTable();
    vsiParamLabel = new javax.swing.JLabel();
    jScrollPane5 = new javax.swing.JScrollPane();
    vsiParamTable = new javax.swing.JTable();

    setLayout(new java.awt.BorderLayout());

    jvsiTestPanel.setLayout(new java.awt.GridBagLayout());

    vsiCombo1.setMinimumSize(new java.awt.Dimension(210, 21));
    vsiCombo1.setPreferredSize(new java.awt.Dimension(210, 21));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    jvsiTestPanel.add(vsiCombo1, gridBagConstraints);

    jLabel1.setText("Object to Be Checked");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
    jvsiTestPanel.add(jLabel1, gridBagConstraints);
    jLabel1.getAccessibleContext().setAccessibleDescription("Object to Be Checked");

    // vsiTestBtnGroup makes the three object-source radio buttons mutually exclusive; the scanner
    // radios use vsiScanBtnGroup the same way.
    vsiTestBtnGroup.add(vsiRadioBtn3);
    vsiRadioBtn3.setText("URL, HTTP Stream (e.g. http://localhost:1080)");
    vsiRadioBtn3.setMaximumSize(new java.awt.Dimension(280, 23));
    vsiRadioBtn3.setMinimumSize(new java.awt.Dimension(280, 23));
    vsiRadioBtn3.setPreferredSize(new java.awt.Dimension(280, 23));
    vsiRadioBtn3.addActionListener(new VsiRadioBtn3Listener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    jvsiTestPanel.add(vsiRadioBtn3, gridBagConstraints);

    vsiTestBtnGroup.add(vsiRadioBtn2);
    vsiRadioBtn2.setText("Local File");
    vsiRadioBtn2.setMaximumSize(new java.awt.Dimension(280, 23));
    vsiRadioBtn2.setMinimumSize(new java.awt.Dimension(280, 23));
    vsiRadioBtn2.setPreferredSize(new java.awt.Dimension(280, 23));
    vsiRadioBtn2.addActionListener(new VsiRadioBtn2Listener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    jvsiTestPanel.add(vsiRadioBtn2, gridBagConstraints);

    vsiTestBtnGroup.add(vsiRadioBtn1);
    vsiRadioBtn1.setText("Test data");
    vsiRadioBtn1.setMaximumSize(new java.awt.Dimension(280, 23));
    vsiRadioBtn1.setMinimumSize(new java.awt.Dimension(280, 23));
    vsiRadioBtn1.setPreferredSize(new java.awt.Dimension(280, 23));
    vsiRadioBtn1.addActionListener(new VsiRadioBtn1Listener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    jvsiTestPanel.add(vsiRadioBtn1, gridBagConstraints);

    vsiFileChoser.setText("...");
    vsiFileChoser.setMaximumSize(new java.awt.Dimension(30, 25));
    vsiFileChoser.setMinimumSize(new java.awt.Dimension(30, 25));
    vsiFileChoser.setPreferredSize(new java.awt.Dimension(30, 25));
    vsiFileChoser.addActionListener(new VsiFileChoserListener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 20, 0);
    jvsiTestPanel.add(vsiFileChoser, gridBagConstraints);

    vsiURLChoseF.setMinimumSize(new java.awt.Dimension(350, 21));
    vsiURLChoseF.setPreferredSize(new java.awt.Dimension(350, 21));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 20, 0);
    jvsiTestPanel.add(vsiURLChoseF, gridBagConstraints);

    jLabel2.setText("Scanner Selection");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.gridwidth = 2;
    gridBagConstraints.gridheight = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
    jvsiTestPanel.add(jLabel2, gridBagConstraints);

    vsiScanBtnGroup.add(vsiRadioS1);
    vsiRadioS1.setText("Virus Scan Profile");
    vsiRadioS1.setMaximumSize(new java.awt.Dimension(280, 23));
    vsiRadioS1.setMinimumSize(new java.awt.Dimension(280, 23));
    vsiRadioS1.setPreferredSize(new java.awt.Dimension(280, 23));
    vsiRadioS1.addActionListener(new VsiRadioS1Listener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 10;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    jvsiTestPanel.add(vsiRadioS1, gridBagConstraints);

    vsiScanBtnGroup.add(vsiRadioS2);
    vsiRadioS2.setText("Scanner Group");
    vsiRadioS2.setMaximumSize(new java.awt.Dimension(280, 23));
    vsiRadioS2.setMinimumSize(new java.awt.Dimension(280, 23));
    vsiRadioS2.setPreferredSize(new java.awt.Dimension(280, 23));
    vsiRadioS2.addActionListener(new VsiRadioS2Listener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 12;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    jvsiTestPanel.add(vsiRadioS2, gridBagConstraints);

    vsiScanBtnGroup.add(vsiRadioS3);
    vsiRadioS3.setText("Virus Scan Provider");
    vsiRadioS3.setMaximumSize(new java.awt.Dimension(280, 23));
    vsiRadioS3.setMinimumSize(new java.awt.Dimension(280, 23));
    vsiRadioS3.setPreferredSize(new java.awt.Dimension(280, 23));
    vsiRadioS3.addActionListener(new VsiRadioS3Listener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 14;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    jvsiTestPanel.add(vsiRadioS3, gridBagConstraints);

    vsiComboS1.setMinimumSize(new java.awt.Dimension(210, 21));
    vsiComboS1.setOpaque(false);
    vsiComboS1.setPreferredSize(new java.awt.Dimension(210, 21));
    vsiComboS1.addActionListener(new VsiComboS1Listener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 11;
    jvsiTestPanel.add(vsiComboS1, gridBagConstraints);

    vsiComboS2.setMinimumSize(new java.awt.Dimension(210, 21));
    vsiComboS2.setPreferredSize(new java.awt.Dimension(210, 21));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 13;
    jvsiTestPanel.add(vsiComboS2, gridBagConstraints);

    vsiComboS3.setMinimumSize(new java.awt.Dimension(210, 21));
    vsiComboS3.setPreferredSize(new java.awt.Dimension(210, 21));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 15;
    jvsiTestPanel.add(vsiComboS3, gridBagConstraints);

    jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
    jLabel3.setLabelFor(vsiComboS1);
    jLabel3.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
    jLabel3.setMaximumSize(new java.awt.Dimension(30, 14));
    jLabel3.setMinimumSize(new java.awt.Dimension(30, 14));
    jLabel3.setPreferredSize(new java.awt.Dimension(30, 14));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 11;
    jvsiTestPanel.add(jLabel3, gridBagConstraints);

    jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    jLabel4.setLabelFor(vsiComboAction);
    jLabel4.setText("Action");
    jLabel4.setOpaque(true);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 19;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
    jvsiTestPanel.add(jLabel4, gridBagConstraints);

    vsiComboAction.setMinimumSize(new java.awt.Dimension(150, 21));
    vsiComboAction.setPreferredSize(new java.awt.Dimension(150, 21));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 19;
    gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
    jvsiTestPanel.add(vsiComboAction, gridBagConstraints);

    jSeparator1.setMinimumSize(new java.awt.Dimension(350, 5));
    jSeparator1.setPreferredSize(new java.awt.Dimension(350, 5));
    jSeparator1.setVerifyInputWhenFocusTarget(false);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 10, 0);
    jvsiTestPanel.add(jSeparator1, gridBagConstraints);

    // Read-only text area that shows the outcome of a test, red for errors and green after a
    // successful check.
    vsiResultText.setEditable(false);
    vsiResultText.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));
    vsiResultText.setLineWrap(true);
    vsiResultText.setWrapStyleWord(true);
    vsiResultText.setOpaque(false);
    vsiResultText.setPreferredSize(new java.awt.Dimension(350, 100));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 23;
    gridBagConstraints.gridwidth = 3;
    gridBagConstraints.insets = new java.awt.Insets(20,0, 20,0);
    jvsiTestPanel.add(vsiResultText, gridBagConstraints);

    vsiSubmitBtn.setText("Execute the Test");
    vsiSubmitBtn.addActionListener(new VsiSubmitBtnListener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 22;
    gridBagConstraints.insets = new java.awt.Insets(20, 0, 10, 0);
    jvsiTestPanel.add(vsiSubmitBtn, gridBagConstraints);

    vsiFileChoseF.setMinimumSize(new java.awt.Dimension(210, 21));
    vsiFileChoseF.setPreferredSize(new java.awt.Dimension(210, 21));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.insets = new java.awt.Insets(0, 0, 20, 0);
    jvsiTestPanel.add(vsiFileChoseF, gridBagConstraints);

    jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    jLabel5.setLabelFor(vsiComboAction);
    jLabel5.setText("Duration");
    jLabel5.setOpaque(true);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 20;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
    jvsiTestPanel.add(jLabel5, gridBagConstraints);

    jLabel6.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    jLabel6.setLabelFor(vsiComboAction);
    jLabel6.setText("Threads");
    jLabel6.setOpaque(true);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 21;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
    jvsiTestPanel.add(jLabel6, gridBagConstraints);

    vsiDurationAction.setMinimumSize(new java.awt.Dimension(130, 21));
    vsiDurationAction.setPreferredSize(new java.awt.Dimension(130, 21));
    vsiDurationAction.addActionListener(new VsiDurationActionListener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 20;
    gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
    jvsiTestPanel.add(vsiDurationAction, gridBagConstraints);

    vsiDurationText.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
    // "300" matches the default that execVsiThreadedScan uses when the text is not a number.
    vsiDurationText.setText("300");
    vsiDurationText.setPreferredSize(new java.awt.Dimension(50, 21));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 20;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
    jvsiTestPanel.add(vsiDurationText, gridBagConstraints);

    vsiThreadAction.setMinimumSize(new java.awt.Dimension(130, 21));
    vsiThreadAction.setPreferredSize(new java.awt.Dimension(50, 21));
    vsiThreadAction.addActionListener(new VsiThreadActionListener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 21;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(10, 75, 0, 0);
    jvsiTestPanel.add(vsiThreadAction, gridBagConstraints);

    vsiLoopAction.setMinimumSize(new java.awt.Dimension(130, 21));
    vsiLoopAction.setPreferredSize(new java.awt.Dimension(50, 21));
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 21;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
    gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
    jvsiTestPanel.add(vsiLoopAction, gridBagConstraints);

    jLabel7.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    jLabel7.setLabelFor(vsiComboAction);
    jLabel7.setText("seconds");
    jLabel7.setOpaque(true);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 20;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(20, 5, 0, 0);
    jvsiTestPanel.add(jLabel7, gridBagConstraints);

    jLabel8.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    jLabel8.setLabelFor(vsiLoopAction);
    jLabel8.setText("Loops/Thread");
    jLabel8.setOpaque(true);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 21;
    gridBagConstraints.insets = new java.awt.Insets(10, 80, 0, 0);
    jvsiTestPanel.add(jLabel8, gridBagConstraints);

    jcheckFileAsBuffer.setActionCommand("jcheckFileAsBuffer");
    jcheckFileAsBuffer.setAutoscrolls(true);
    jcheckFileAsBuffer.setText("Scan File as ByteArray");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 2;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.gridwidth = java.awt.GridBagConstraints.RELATIVE;
    jvsiTestPanel.add(jcheckFileAsBuffer, gridBagConstraints);
    jcheckFileAsBuffer.getAccessibleContext().setAccessibleName("jcheckFileAsBuffer");

    add(jvsiTestPanel, java.awt.BorderLayout.NORTH);

    jvsiResultPanel.setLayout(new java.awt.GridBagLayout());

    vsiInfoProviderL.setLabelFor(vsiInfoProvider);
    vsiInfoProviderL.setText("Virus Scan Provider");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    jvsiResultPanel.add(vsiInfoProviderL, gridBagConstraints);

    vsiInfoProvider.setMinimumSize(new java.awt.Dimension(210, 21));
    vsiInfoProvider.setPreferredSize(new java.awt.Dimension(210, 21));
    vsiInfoProvider.addActionListener(new VsiInfoProviderListener(this));

    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 4;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
    gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
    jvsiResultPanel.add(vsiInfoProvider, gridBagConstraints);

    vsiEngineLabel.setText("Engine Data");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 2;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
    jvsiResultPanel.add(vsiEngineLabel, gridBagConstraints);

    jScrollPane1.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    jScrollPane1.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    jScrollPane1.setPreferredSize(new java.awt.Dimension(500, 69));
    // The four fixed rows are addressed by index, always in column 1: row 0 version, 1 version
    // text, 2 date, 3 known viruses.
    vsiEngineTable.setModel(new VsiReadOnlyTableModel(this,
      new Object [][] {
        {"Version", null},
        {"Version Text", null},
        {"Date", null},
        {"Known Viruses", null}
      },
      new String [] {
        "", ""
      }
    ));
    vsiEngineTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
    vsiEngineTable.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    vsiEngineTable.setMinimumSize(new java.awt.Dimension(30, 30));
    vsiEngineTable.setPreferredSize(new java.awt.Dimension(500, 65));
    vsiEngineTable.setRowSelectionAllowed(false);
    vsiEngineTable.setSelectionBackground(new java.awt.Color(0, 255, 255));
    vsiEngineTable.getTableHeader().setReorderingAllowed(false);
    vsiEngineTable.setVerifyInputWhenFocusTarget(false);
    jScrollPane1.setViewportView(vsiEngineTable);

    vsiEngineTable.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    vsiEngineTable.getColumnModel().getColumn(0).setResizable(false);
    vsiEngineTable.getColumnModel().getColumn(0).setPreferredWidth(50);
    vsiEngineTable.getColumnModel().getColumn(1).setResizable(false);
    vsiEngineTable.getColumnModel().getColumn(1).setPreferredWidth(250);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
    jvsiResultPanel.add(jScrollPane1, gridBagConstraints);

    vsiDriverLabel.setText("Loaded Drivers");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
    jvsiResultPanel.add(vsiDriverLabel, gridBagConstraints);

    jScrollPane2.setAutoscrolls(true);
    jScrollPane2.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    jScrollPane2.setPreferredSize(new java.awt.Dimension(500, 100));
    // Starts with no rows; vsiInfoProviderActionPerformed sets the row count to the provider's
    // driver count.
    vsiDriverTable.setModel(new VsiReadOnlyTableModel(this,
      new Object [][] {

      },
      new String [] {
        "Version", "Driver Name", "Date", "Known Viruses"
      }
    ));
    vsiDriverTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
    vsiDriverTable.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    vsiDriverTable.setMinimumSize(new java.awt.Dimension(30, 30));
    vsiDriverTable.setPreferredSize(new java.awt.Dimension(500, 100));
    vsiDriverTable.setRowSelectionAllowed(false);
    vsiDriverTable.setSelectionBackground(new java.awt.Color(204, 204, 204));
    vsiDriverTable.getTableHeader().setReorderingAllowed(false);
    vsiDriverTable.setVerifyInputWhenFocusTarget(false);
    jScrollPane2.setViewportView(vsiDriverTable);

    vsiDriverTable.getColumnModel().getColumn(0).setPreferredWidth(50);
    vsiDriverTable.getColumnModel().getColumn(1).setPreferredWidth(250);
    vsiDriverTable.getColumnModel().getColumn(2).setPreferredWidth(150);
    vsiDriverTable.getColumnModel().getColumn(3).setPreferredWidth(50);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.gridwidth = 10;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
    jvsiResultPanel.add(jScrollPane2, gridBagConstraints);

    vsiServerLabel.setText("Virus Scan Server  ");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
    jvsiResultPanel.add(vsiServerLabel, gridBagConstraints);
    vsiServerLabel.getAccessibleContext().setAccessibleName("Server Data");

    jScrollPane3.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    jScrollPane3.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    jScrollPane3.setPreferredSize(new java.awt.Dimension(500, 69));
    // Server rows 0 to 3 receive version, version text, startup date and build info; the section
    // is shown only for server providers.
    vsiServerTable.setModel(new VsiReadOnlyTableModel(this,
      new Object [][] {
        {"Version", null},
        {"Version Text", null},
        {"Start Time", null},
        {"Build Data", null}
      },
      new String [] {
        "", ""
      }
    ));
    vsiServerTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
    vsiServerTable.setColumnSelectionAllowed(true);
    vsiServerTable.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    vsiServerTable.setMinimumSize(new java.awt.Dimension(30, 30));
    vsiServerTable.setPreferredSize(new java.awt.Dimension(500, 65));
    vsiServerTable.setRowSelectionAllowed(false);
    vsiServerTable.setSelectionBackground(new java.awt.Color(0, 255, 255));
    vsiServerTable.getTableHeader().setReorderingAllowed(false);
    vsiServerTable.setVerifyInputWhenFocusTarget(false);
    jScrollPane3.setViewportView(vsiServerTable);

    vsiServerTable.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    vsiServerTable.getColumnModel().getColumn(0).setResizable(false);
    vsiServerTable.getColumnModel().getColumn(0).setPreferredWidth(50);
    vsiServerTable.getColumnModel().getColumn(1).setResizable(false);
    vsiServerTable.getColumnModel().getColumn(1).setPreferredWidth(250);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 7;
    gridBagConstraints.gridwidth = 4;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
    jvsiResultPanel.add(jScrollPane3, gridBagConstraints);

    vsiAdapterLabel.setText("Adapter Data");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 8;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
    jvsiResultPanel.add(vsiAdapterLabel, gridBagConstraints);

    jScrollPane4.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    jScrollPane4.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    jScrollPane4.setPreferredSize(new java.awt.Dimension(500, 50));
    // Adapter rows 0 to 2 receive the vendor info text, the vendor name and the VSA version.
    vsiAdapterTable.setModel(new VsiReadOnlyTableModel(this,
      new Object [][] {
        {"Manufacturer", null},
        {"Product Name", null},
        {"Version", null}
      },
      new String [] {
        "", ""
      }
    ));
    vsiAdapterTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
    vsiAdapterTable.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    vsiAdapterTable.setMinimumSize(new java.awt.Dimension(30, 30));
    vsiAdapterTable.setPreferredSize(new java.awt.Dimension(500, 50));
    vsiAdapterTable.setRowSelectionAllowed(false);
    vsiAdapterTable.setSelectionBackground(new java.awt.Color(0, 255, 255));
    vsiAdapterTable.getTableHeader().setReorderingAllowed(false);
    vsiAdapterTable.setVerifyInputWhenFocusTarget(false);
    jScrollPane4.setViewportView(vsiAdapterTable);

    vsiAdapterTable.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    vsiAdapterTable.getColumnModel().getColumn(0).setResizable(false);
    vsiAdapterTable.getColumnModel().getColumn(0).setPreferredWidth(50);
    vsiAdapterTable.getColumnModel().getColumn(1).setResizable(false);
    vsiAdapterTable.getColumnModel().getColumn(1).setPreferredWidth(250);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 9;
    gridBagConstraints.gridwidth = 10;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
    jvsiResultPanel.add(jScrollPane4, gridBagConstraints);

    vsiParamLabel.setText("Supported Parameters");
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 10;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
    gridBagConstraints.insets = new java.awt.Insets(20, 0, 0, 0);
    jvsiResultPanel.add(vsiParamLabel, gridBagConstraints);

    jScrollPane5.setAutoscrolls(true);
    jScrollPane5.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    jScrollPane5.setPreferredSize(new java.awt.Dimension(500, 100));
    // Starts with no rows; filled per parameter with name, type, an "X" for names starting with
    // INIT, and value.
    vsiParamTable.setModel(new VsiReadOnlyTableModel(this,
      new Object [][] {

      },
      new String [] {
        "Parameters", "Type", "Initial", "Value"
      }
    ));
    vsiParamTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_ALL_COLUMNS);
    vsiParamTable.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
    vsiParamTable.setMinimumSize(new java.awt.Dimension(30, 30));
    vsiParamTable.setPreferredSize(new java.awt.Dimension(500, 150));
    vsiParamTable.setRowSelectionAllowed(false);
    vsiParamTable.setSelectionBackground(new java.awt.Color(0, 255, 255));
    vsiParamTable.getTableHeader().setReorderingAllowed(false);
    vsiParamTable.setVerifyInputWhenFocusTarget(false);
    jScrollPane5.setViewportView(vsiParamTable);

    // These widths are replaced by 150, 50, 50 and 250 whenever a provider is loaded.
    vsiParamTable.getColumnModel().getColumn(0).setPreferredWidth(50);
    vsiParamTable.getColumnModel().getColumn(1).setPreferredWidth(250);
    vsiParamTable.getColumnModel().getColumn(2).setPreferredWidth(150);
    vsiParamTable.getColumnModel().getColumn(3).setPreferredWidth(50);
    gridBagConstraints = new java.awt.GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 11;
    gridBagConstraints.gridwidth = 10;
    gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
    gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 0);
    jvsiResultPanel.add(jScrollPane5, gridBagConstraints);

    // This CENTER placement holds only until VsiTest's initComponents moves the panel into its own
    // tab.
    add(jvsiResultPanel, java.awt.BorderLayout.CENTER);

    }//GEN-END:initComponents

  final void vsiFileChoserActionPerformed(java.awt.event.ActionEvent evt)
          //GEN-FIRST:event_vsiFileChoserActionPerformed
  {
    // Lets the user pick a file and writes its absolute path into the path field read by the
    // submit handler; cancelling leaves the field unchanged.
    JFileChooser choser = new JFileChooser();
    choser.setDialogTitle("Select a Virus Scan Adapter");

    int returnVal = choser.showOpenDialog(this);
    if(returnVal == JFileChooser.APPROVE_OPTION)
    {
         File file = choser.getSelectedFile();
	 vsiFileChoseF.setText(file.getAbsolutePath());
      }
  }//GEN-LAST:event_vsiFileChoserActionPerformed

  final void vsiRadioBtn1ActionPerformed(java.awt.event.ActionEvent evt)
          //GEN-FIRST:event_vsiRadioBtn1ActionPerformed
  {
    // Test data source: only the sample combo stays enabled.
    vsiFileChoseF.setEnabled(false);
    vsiFileChoser.setEnabled(false);
    vsiURLChoseF.setEnabled(false);
    jcheckFileAsBuffer.setEnabled(false);
    vsiCombo1.setEnabled(true);
  }//GEN-LAST:event_vsiRadioBtn1ActionPerformed

  final void vsiRadioBtn2ActionPerformed(java.awt.event.ActionEvent evt)
          //GEN-FIRST:event_vsiRadioBtn2ActionPerformed
  {
    // Local file source: the path field, the chooser button and the byte-array box become enabled.
    vsiFileChoseF.setEnabled(true);
    vsiFileChoser.setEnabled(true);
    vsiURLChoseF.setEnabled(false);
    jcheckFileAsBuffer.setEnabled(true);
    vsiCombo1.setEnabled(false);
  }//GEN-LAST:event_vsiRadioBtn2ActionPerformed

  final void vsiRadioS3ActionPerformed(java.awt.event.ActionEvent evt)
          //GEN-FIRST:event_vsiRadioS3ActionPerformed
  {
    // Each scanner radio enables only its own combo; the submit handler reads the combo that
    // matches the selected radio.
    vsiComboS1.setEnabled(false);
    vsiComboS2.setEnabled(false);
    vsiComboS3.setEnabled(true);
  }//GEN-LAST:event_vsiRadioS3ActionPerformed

  final void vsiRadioS2ActionPerformed(java.awt.event.ActionEvent evt)
          //GEN-FIRST:event_vsiRadioS2ActionPerformed
  {
    vsiComboS1.setEnabled(false);
    vsiComboS2.setEnabled(true);
    vsiComboS3.setEnabled(false);
  }//GEN-LAST:event_vsiRadioS2ActionPerformed

  final void vsiRadioS1ActionPerformed(java.awt.event.ActionEvent evt)
          //GEN-FIRST:event_vsiRadioS1ActionPerformed
  {
    vsiComboS1.setEnabled(true);
    vsiComboS2.setEnabled(false);
    vsiComboS3.setEnabled(false);
  }//GEN-LAST:event_vsiRadioS1ActionPerformed

  final void vsiSubmitBtnActionPerformed(java.awt.event.ActionEvent evt)
          //GEN-FIRST:event_vsiSubmitBtnActionPerformed
  {
    // The Action index sets at most one flag: 1 clean, 2 active content, 3 MIME check, 4 profile
    // settings; 0 sets none.
    boolean  doClean        = vsiComboAction.getSelectedIndex() == 1;
    boolean  doActiveContent= vsiComboAction.getSelectedIndex() == 2;
    boolean  doMimeCheck    = vsiComboAction.getSelectedIndex() == 3;
    boolean  doProfileOnly  = vsiComboAction.getSelectedIndex() == 4;

    InputStream vsiStream   = null;

    int      instType       = 0;
    int      actType        = 0;
    String   instName       = "";
    String   objectName     = null;
    byte[]   byteArray      = null;




    // Test data is always a bytes scan (actType 1) of the built-in sample, named "EICAR" or
    // "Shakespeare".
    if( vsiRadioBtn1.isSelected())
    {
      actType = 1;
      if( vsiCombo1.getSelectedIndex() == 0)
      {
        byteArray = Virus.EICAR;
        objectName= "EICAR";
      }
      else
      {
        byteArray = Virus.SHAKESPEARE;
        objectName= "Shakespeare";
      }
    }
    else
    {
      File  file  = null;
      if( vsiRadioBtn2.isSelected())
      {
        actType =0;
        // An empty path field still yields an absolute path, that of the working directory.
        file    = new File(vsiFileChoseF.getText());
        objectName = file.getAbsolutePath();
      }
      else if( vsiRadioBtn3.isSelected())
      {
        // actType 2 takes the URL text as is; execVsiScan then opens the connection and asks where
        // to save the stream.
        actType =2;
        objectName  = vsiURLChoseF.getText();
      }
      // file is set only in the local-file case, so a ticked byte-array box has no effect for the
      // URL source. A successful read turns the test into a bytes scan (actType 1); a failed one
      // falls back to a scan by name.
      if( file != null && jcheckFileAsBuffer.isSelected())
      {
        FileInputStream fis = null;
        try
        {
          fis  = new FileInputStream(file);
          byteArray = new byte[(int)file.length()];
          fis.read(byteArray);
          actType   = 1;
        }
        catch(Exception e)
        {
          byteArray = null;
          actType   =0;
        }
        finally
        {
          if( fis != null)
          {
            try
            {
              fis.close();
            }catch(IOException ex){}
          }
        }
      }
    }
    // instType 0, 1, 2 for profile, group, provider; the empty combo entry passes "" and so
    // selects the default.
    if( vsiRadioS1.isSelected())
    {
      instType = 0;
      instName = (String)vsiComboS1.getSelectedItem();
    }
    else if( vsiRadioS2.isSelected())
    {
      instType = 1;
      instName = (String)vsiComboS2.getSelectedItem();
    }
    else if( vsiRadioS3.isSelected())
    {
      instType = 2;
      instName = (String)vsiComboS3.getSelectedItem();
    }

    ContentInfo[] cInfo = null;
    try
    {
      // Red is set first so that any failure below is shown in red; green follows only once the
      // scan returns.
      vsiResultText.setForeground(new Color(255,0,0));
      // Only Single Execution with one thread and one loop takes the direct path. Example: Single
      // Execution with 4 threads and 3 loops gives durationAction 0, threadCount 4 and loopCount
      // 3: twelve scans, then thread 0's result.
      if( vsiDurationAction.getSelectedIndex() == 0 &&
          vsiThreadAction.getSelectedIndex()   == 0 &&
          vsiLoopAction.getSelectedIndex()     == 0)
      {
        cInfo = VsiTest.execVsiScan(
                                    doClean,
                                    doActiveContent,
                                    doMimeCheck,
                                    doProfileOnly,
                                    instType,
                                    instName,
                                    actType,
                                    byteArray,
                                    objectName);
      }
      else
      {
        cInfo = VsiTest.execVsiThreadedScan(
                                    doClean,
                                    doActiveContent,
                                    doMimeCheck,
                                    doProfileOnly,
                                    instType,
                                    instName,
                                    actType,
                                    byteArray,
                                    objectName,
                                    vsiDurationAction.getSelectedIndex(),
                                    vsiThreadAction.getSelectedIndex()+1,
                                    vsiLoopAction.getSelectedIndex()+1,
                                    vsiDurationText.getText());
      }
      vsiResultText.setForeground(new Color(0,128,0));
      // Only the first ContentInfo entry is shown.
      if( cInfo != null && cInfo.length > 0)
      {
        vsiResultText.setText("Check performed successfully\n"
                + "-------------------------------------\n"
                + "Content-Type: "
                + cInfo[0].getContentType()
                + "\n"
                + "Extension      : "
                + cInfo[0].getExtension());
      }
      else
      {
        vsiResultText.setText("Check performed successfully");
      }
    }
    catch( UnknownHostException e)
    {
      // These catches must keep their order: UnknownHostException and FileNotFoundException are
      // IOExceptions, VirusScanException and VirusInfectionException are VSIServiceExceptions, and
      // Java rejects a subclass catch placed after its superclass.
      vsiResultText.setText("Unknown Host "+e.getLocalizedMessage() + " specified!"
                          + "\nCheck if you need a HTTP proxy and set -Dhttp.proxyHost=<myproxy> -Dhttp.proxy=<number>");
    }
    catch( FileNotFoundException e)
    {
      vsiResultText.setText("Object "+e.getLocalizedMessage() + " not found!");
    }
    catch( IOException e)
    {
      vsiResultText.setText(e.getLocalizedMessage());
    }
    catch( VirusScanException e)
    {
      vsiResultText.setText(e.getLocalizedMessage());
    }
    catch( VirusInfectionException e)
    {
      vsiResultText.setText(e.getLocalizedMessage());
    }
    catch( VSIServiceException e)
    {
      vsiResultText.setText(e.getLocalizedMessage());
    }
  }//GEN-LAST:event_vsiSubmitBtnActionPerformed

  final void vsiComboS1ActionPerformed(java.awt.event.ActionEvent evt) 
  { //GEN-FIRST:event_vsiComboS1ActionPerformed
    // Also fires while resetPanel empties and refills the combo, when the selection can be null;
    // the label reads "(Default profile)" only for the empty entry.
    if( vsiComboS1 == null || vsiComboS1.getSelectedItem() == null)
    {
      return;
    }
    if( vsiComboS1.getSelectedItem().equals(""))
    {
      jLabel3.setText("(Default profile)");
    }
    else
    {
      jLabel3.setText("");
    }

  } //GEN-LAST:event_vsiComboS1ActionPerformed

  final void vsiInfoProviderActionPerformed(java.awt.event.ActionEvent evt) 
  { //GEN-FIRST:event_vsiInfoProviderActionPerformed

    StringBuffer   engVerString     = null;
    int            index            = 0;
    Object         providerName     = null;
    boolean        loadProvider     = false;

    // Both guards return before anything is loaded; the empty string is what resetPanel and
    // resetInfoPanel add when nothing is to be listed.
    if( vsiInfoProvider == null || vsiInfoProvider.getSelectedItem() == null)
    {
      return;
    }
  /*
   * do nothing of an empty selection
   */
    if( vsiInfoProvider.getSelectedItem() == null ||
        vsiInfoProvider.getSelectedItem().toString().length() <= 0)
    {
      return;
    }

    providerName = vsiInfoProvider.getSelectedItem();

    // The selection is cast to Provider, as added by resetInfoPanel; reselecting the provider
    // already shown returns early so the tables are not rebuilt.
    if( vsiProviderInfo == null)
    {
      vsiProviderInfo = (Provider)providerName;
      loadProvider    = true;
    }
    else
    {
    /*
     * do nothing if Providers are euqal
     */
      if( providerName.equals(vsiProviderInfo) == true)
      {
        return;
      }
      vsiProviderInfo= (Provider)providerName;
      loadProvider   = true;
    }

    if( loadProvider == false)
    {
      return;
    }
    try
    {
      // Engine version is major "." minor, e.g. 5 and 2 give "5.2".
      engVerString = new StringBuffer("");
      Engine eng = vsiProviderInfo.getEngine();
      engVerString.append(new Integer(eng.getEngineMajorVersion()).toString());
      engVerString.append(".");
      engVerString.append(new Integer(eng.getEngineMinorVersion()).toString());
      vsiEngineTable.removeAll();
      vsiDriverTable.removeAll();
      
      vsiEngineTable.setValueAt(engVerString.toString(), 0,1);
      vsiEngineTable.setValueAt(eng.getEngineVersion(), 1,1);
      vsiEngineTable.setValueAt(eng.getEngineDate(), 2,1);
      // The known-virus cell is written only for counts above 0.
      if( eng.getKnownViruses() > 0)
      {
        vsiEngineTable.setValueAt(new Long(eng.getKnownViruses()).toString(), 3,1);
      }
      
      int   no = vsiProviderInfo.getDrivers().length;
      if( no != 0)
      {
        vsiDriverLabel.setVisible(true);
        vsiDriverTable.setVisible(true);
        jScrollPane2.setVisible(true);
        // Scroll height by driver count: 1 gives 35, 2 gives 50, 3 gives 66, 4 gives 88, five or
        // more 100; the table itself gets 16 pixels per row.
        if( no<5)
        {
          switch( no)
          {
          case  1:
                  jScrollPane2.setPreferredSize(new Dimension(500, 35));break;
          case  2:
                  jScrollPane2.setPreferredSize(new Dimension(500, 50));break;
          default:
                  jScrollPane2.setPreferredSize(new Dimension(500, 22*no));break;
          }
        }
        else
        {
          jScrollPane2.setPreferredSize(new Dimension(500, 100));
        }
        vsiDriverTable.setPreferredSize(new Dimension(500, 16*no));
        vsiDriverLabel.setText("Loaded Drivers ("+no+")");
        ((DefaultTableModel)vsiDriverTable.getModel()).setRowCount(no);
        for(int i=0;i<vsiProviderInfo.getDrivers().length;i++)
        {
          Driver drv  = vsiProviderInfo.getDrivers()[i];
          StringBuffer drvVerString = null;
          // A driver version is shown only when the minor number is above 0, so 3.0 shows blank
          // and 3.1 shows "3.1".
          if( drv.getDriverMajorVersion() >= 0 && drv.getDriverMinorVersion() > 0)
          {
            drvVerString = new StringBuffer("");
            drvVerString.append(new Integer(drv.getDriverMajorVersion()).toString());
            drvVerString.append(".");
            drvVerString.append(new Integer(drv.getDriverMinorVersion()).toString());
          }
          else
          {
            drvVerString = new StringBuffer("");
          }
          vsiDriverTable.setValueAt(drvVerString.toString(), i,0);
          vsiDriverTable.setValueAt(drv.getDriverName(), i,1);
          vsiDriverTable.setValueAt(drv.getDriverDate(), i,2);
          if( drv.getNumberOfKnwonViruses() > 0)
          {
            vsiDriverTable.setValueAt(new Long(drv.getNumberOfKnwonViruses()).toString(), i,3);
          }
        }
      }
      else
      {
        vsiDriverLabel.setVisible(false);
        vsiDriverTable.setVisible(false);
        jScrollPane2.setVisible(false);
      }
      //---------------------------------
      //---------------------------------
      if( vsiProviderInfo.isServer())
      {
        // Server data is read only for server providers; for all others the section is hidden.
        vsiServerLabel.setVisible(true);
        vsiServerTable.setVisible(true);
        vsiServerTable.setColumnSelectionAllowed(true);
        vsiServerTable.setColumnSelectionInterval(0,0);
        jScrollPane3.setVisible(true);
        Server serv = vsiProviderInfo.getServer();
        StringBuffer servVerString = new StringBuffer("");
        servVerString.append(new Integer(serv.getServerMajorVersion()).toString());
        servVerString.append(".");
        servVerString.append(new Integer(serv.getServerMinorVersion()).toString());
        vsiServerTable.removeAll();
        vsiServerTable.setValueAt(servVerString.toString(), 0,1);
        vsiServerTable.setValueAt(serv.getServerVersion(), 1,1);
        vsiServerTable.setValueAt(serv.getStartupDate(), 2,1);
        vsiServerTable.setValueAt(serv.getBuildInfo(), 3,1);
      }
      else
      {
        vsiServerLabel.setVisible(false);
        vsiServerTable.setVisible(false);
        jScrollPane3.setVisible(false);
      }
      //---------------------------------
      //---------------------------------
      Adapter adp   = vsiProviderInfo.getAdapter();
      // Adapter version is built as major "." minor, like the engine version.
      StringBuffer adpVerString = new StringBuffer("");
      adpVerString.append(new Integer(adp.getVsaMajorVersion()).toString());
      adpVerString.append(".");
      adpVerString.append(new Integer(adp.getVsaMinorVersion()).toString());
      vsiAdapterTable.removeAll();
      vsiAdapterTable.setValueAt(adp.getVendorInfoText(), 0,1);
      vsiAdapterTable.setValueAt(adp.getVsaVendorName(), 1,1);
      vsiAdapterTable.setValueAt(adpVerString.toString(), 2,1);
      //---------------------------------
      //---------------------------------
      vsiParamTable.getColumnModel().getColumn(0).setPreferredWidth(150);
      vsiParamTable.getColumnModel().getColumn(1).setPreferredWidth(50);
      vsiParamTable.getColumnModel().getColumn(2).setPreferredWidth(50);
      vsiParamTable.getColumnModel().getColumn(3).setPreferredWidth(250);

      // Parameter scroll height is 26 per row below five rows, e.g. 3 rows give 78, and 100 from
      // five rows on; names starting with INIT get an "X" in the Initial column.
      no = vsiProviderInfo.getParameters().length;
      if( no != 0)
      {
        vsiParamTable.setVisible(true);
        vsiParamTable.setVisible(true);
        jScrollPane5.setVisible(true);
        if( no<5)
        {
          jScrollPane5.setPreferredSize(new Dimension(500, 26*no));
        }
        else
        {
          jScrollPane5.setPreferredSize(new Dimension(500, 100));
        }
        vsiParamTable.setPreferredSize(new Dimension(500, 16*no));
        vsiParamLabel.setText("Supported Parameters ("+no+")");
        ((DefaultTableModel)vsiParamTable.getModel()).setRowCount(no);
        for(int i=0;i<vsiProviderInfo.getParameters().length;i++)
        {
          Parameter param  = vsiProviderInfo.getParameters()[i];
          vsiParamTable.setValueAt(param.getParameterName(), i,0);
          vsiParamTable.setValueAt(param.getParamterType(), i,1);
          if(param.getParameterName().startsWith("INIT"))
          {
            vsiParamTable.setValueAt("X", i,2);
          }
          else
          {
            vsiParamTable.setValueAt(" ", i,2);
          }
          vsiParamTable.setValueAt(param.getParameterValue(), i,3);
        }
      }
      else
      {
        vsiParamTable.setVisible(false);
        vsiParamTable.setVisible(false);
        jScrollPane5.setVisible(false);
      }
      //---------------------------------
      //---------------------------------
    }
    catch(VSIServiceException vse)
    {
      // A lookup failure stops filling where it happened and returns without a message.
      vsiEngineTable.removeAll();
      return;
    }
  } //GEN-LAST:event_vsiInfoProviderActionPerformed

  final void vsiDurationActionActionPerformed(java.awt.event.ActionEvent evt) 
  { //GEN-FIRST:event_vsiDurationActionActionPerformed
    // The seconds field is shown only for Looped Execution, the one mode whose duration
    // execVsiThreadedScan reads.
    if( vsiDurationAction.getSelectedIndex() == 1)
    {
      vsiDurationText.setVisible(true);
      jLabel7.setVisible(true);
    }
    else
    {
      vsiDurationText.setVisible(false);
      jLabel7.setVisible(false);
    }
  } //GEN-LAST:event_vsiDurationActionActionPerformed

  final void vsiThreadActionActionPerformed(java.awt.event.ActionEvent evt) 
  { //GEN-FIRST:event_vsiThreadActionActionPerformed
  } //GEN-LAST:event_vsiThreadActionActionPerformed

  final void vsiRadioBtn3ActionPerformed(java.awt.event.ActionEvent evt)
  {
    // URL source: only the URL field is enabled.
    vsiURLChoseF.setEnabled(true);
    vsiFileChoseF.setEnabled(false);
    vsiFileChoser.setEnabled(false);
    jcheckFileAsBuffer.setEnabled(false);
    vsiCombo1.setEnabled(false);
  }
  // Variables declaration//GEN-BEGIN:variables
  private javax.swing.JComboBox       vsiLoopAction;
  private javax.swing.JButton         vsiSubmitBtn;
  private javax.swing.JLabel          jLabel7;
  private javax.swing.JLabel          jLabel8;
  private javax.swing.JScrollPane     jScrollPane5;
  private javax.swing.JScrollPane     jScrollPane4;
  private javax.swing.JLabel          vsiAdapterLabel;
  private javax.swing.JTable          vsiAdapterTable;
  private javax.swing.JComboBox       vsiComboAction;
  private javax.swing.JCheckBox       jcheckFileAsBuffer;
  private javax.swing.JScrollPane     jScrollPane3;
  private javax.swing.JLabel          vsiServerLabel;
  private javax.swing.JTable          vsiServerTable;
  private javax.swing.JTextField      vsiFileChoseF;
  private javax.swing.JComboBox       vsiDurationAction;
  private javax.swing.JLabel          jLabel4;
  private javax.swing.JLabel          jLabel5;
  private javax.swing.JScrollPane     jScrollPane2;
  private javax.swing.JLabel          vsiInfoProviderL;
  private javax.swing.JComboBox       vsiThreadAction;
  private javax.swing.JButton         vsiFileChoser;
  private javax.swing.JPanel          jvsiTestPanel;
  private javax.swing.JComboBox       vsiCombo1;
  private javax.swing.JRadioButton    vsiRadioBtn3;
  private javax.swing.JTextField      vsiURLChoseF;
  private javax.swing.JRadioButton    vsiRadioBtn2;
  private javax.swing.JRadioButton    vsiRadioBtn1;
  private javax.swing.JLabel          jLabel6;
  private javax.swing.JTable          vsiDriverTable;
  private javax.swing.JLabel          vsiEngineLabel;
  private javax.swing.JLabel          vsiDriverLabel;
  private javax.swing.JComboBox       vsiInfoProvider;
  private javax.swing.JRadioButton    vsiRadioS2;
  private javax.swing.JRadioButton    vsiRadioS1;
  private javax.swing.JRadioButton    vsiRadioS3;
  private javax.swing.JSeparator      jSeparator1;
  private javax.swing.JLabel          jLabel1;
  private javax.swing.JLabel          jLabel2;
  private javax.swing.JLabel          jLabel3;
  private javax.swing.JTable          vsiParamTable;
  private javax.swing.ButtonGroup     vsiTestBtnGroup;
  private javax.swing.JScrollPane     jScrollPane1;
  private javax.swing.JLabel          vsiParamLabel;
  private javax.swing.ButtonGroup     vsiScanBtnGroup;
  private javax.swing.JTextField      vsiDurationText;
  private javax.swing.JTable          vsiEngineTable;
  private javax.swing.JComboBox       vsiComboS3;
  private javax.swing.JTextArea       vsiResultText;
  private javax.swing.JPanel          jvsiResultPanel;
  private javax.swing.JComboBox       vsiComboS2;
  private javax.swing.JComboBox       vsiComboS1;

  /**
   * Provider shown on the Info tab; compared with each new selection to skip reloading, and kept
   * across resetInfoPanel to restore the selection.
   */
  private Provider                    vsiProviderInfo;
  
  // End of variables declaration//GEN-END:variables

  }
  // =========================================================
  private class VsiTestThread
    extends Thread
  {
    /**
     * VsiTestThread repeats execVsiScan with the settings captured at construction, keeping the
     * last successful result in cInfo and the first failure in vse. execVsiThreadedScan reads
     * both, after join for actions 0 and 1.
     */
    boolean    doClean;
    boolean    doActiveContent;
    boolean    doMimeCheck;
    boolean    doProfileOnly;
    /**
     * Stop flag, checked only when autoend is false.
     */
    boolean    doRun;
    int        instType;
    String     instName;
    int        actType;
    byte[]     byteArray;
    String     objectName;
    int        loopAction;
    /**
     * True means run exactly loopAction scans and then end, whatever doRun holds.
     */
    boolean    autoend;
    ContentInfo[] cInfo;
    VSIServiceException vse;

    public VsiTestThread(boolean  doClean,
                         boolean  doActiveContent,
                         boolean  doMimeCheck,
                         boolean  doProfileOnly,
                         int      instType,
                         String   instName,
                         int      actType,
                         byte[]   byteArray,
                         String   objectName,
                         boolean  autoend,
                         int      loopAction)
    {
      doRun          = true;
      this.loopAction= 1;
      cInfo          = null;
      vse            = null;
      this.doClean        = doClean;
      this.doActiveContent=doActiveContent;
      this.doMimeCheck    =doMimeCheck;
      this.doProfileOnly  =doProfileOnly;
      this.instType    = instType;
      this.instName    = instName;
      this.actType     = actType;
      this.byteArray   = byteArray;
      this.objectName  = objectName;
      this.loopAction  = loopAction;
      this.autoend     = autoend;
    }
    public void run()
    {
      // No Runnable target is passed to the constructor, so Thread.run does nothing here.
      super.run();
      // Example: autoend with loopAction 3 runs i = 0, 1, 2; without autoend the loop runs until
      // stopMe clears doRun, which is checked between scans, so a scan in progress always
      // completes.
      for(int i=0;(autoend == false && doRun) ||
                  (autoend == true && i < loopAction);i++)
      {
        try
        {
          // Each successful scan overwrites cInfo; a failure leaves the previous result in place.
          cInfo = VsiTest.execVsiScan(doClean,
                                      doActiveContent,
                                      doMimeCheck,
                                      doProfileOnly,
                                      instType,
                                      instName,
                                      actType,
                                      byteArray,
                                      objectName);
        }
        catch(VirusScanException e)
        {
          // Only the first failure is kept and the loop carries on; I/O and other exceptions are
          // wrapped in VSIServiceException.
          if( vse == null)
          {
            vse = e;
          }
        }
        catch(VirusInfectionException e)
        {
          if( vse == null)
          {
            vse = e;
          }
        }
        catch(VSIServiceException e)
        {
          if( vse == null)
          {
            vse = e;
          }
        }
        catch(IOException e)
        {
          if( vse == null)
          {
            vse = new VSIServiceException(e);
          }
        }
        catch(Exception e)
        {
          if( vse == null)
          {
            vse = new VSIServiceException(e);
          }
        }
      }
    }
    public void stopMe()
    {
      // Has no effect on an autoend thread.
      doRun = false;
    }
    public synchronized void start()
    {
      // The constructor has already set doRun to true.
      super.start();
      doRun = true;
    }
    public VSIServiceException getException()
    {
      return vse;
    }
    public ContentInfo[] getContent()
    {
      return cInfo;
    }
  }
}
