/*
 * Command-line tool that loads, cleans or sets up a user-management configuration through a
 * UMConfigModel built from the file given with -f. main parses the arguments into static fields,
 * normalises user and group names for ABAP persistency modes, and dispatches one action: init or
 * setup fills the user store and data sources, clean clears stored data, query maps the current
 * data source configuration to an exit code, and migrate switches an ABAP/DB configuration to the
 * pure ABAP one. All state lives in static fields that parseArgs writes and the action methods
 * read, so parseArgs must run first. The finally block in main always shuts the model down,
 * committing only when an updating action finished without an exception, and then exits with the
 * computed code unless -noexit was given.
 */
package com.sap.security.tools;

import com.sap.tc.logging.ConsoleLog;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Log;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.TraceFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Command-line tool for JCo- and JCo/DB-loading, cleaning, and setup of the UME configuration.
 * Use:
 * <br>
 * java com.sap.security.tools.UMConfiguratorLoad -h
 * <br>
 * for a brief description.
 *
 */
public class UMConfiguratorLoad

{



   // ---------- constants -----------------------------------------------------------------------
   
   /** version string */
   public final static String VERSIONSTRING = "$Id: //shared_tc/com.sap.security.core.server/701_SP_COR/src/_compat/java/_core/com/sap/security/tools/UMConfiguratorLoad.java#1 $"
							    + " from $DateTime: 2007/10/02 13:27:09 $ ($Change: 23062 $)";


   // ---------- trace initialization ------------------------------------------------------------
   private static final Location LOCATION = Location.getLocation(UMConfiguratorLoad.class);


   // ------ publicly available error codes that indicate the reason for a non-0 exit status -----
   /** everything returned OK */
   public final static int RC_OK                       =   0;

   /** a wrong command-line argument was detected */
   public final static int RC_INVALID_ARGS             =   1;

   /** a file error occured; maybe the configuration file was not found */
   public final static int RC_FILE_ERROR               =   2;

   /** an operation was called that was not allowed */
   public final static int RC_OPERATION_NOT_ALLOWED    =   3;

   /** this code is an internal error code that is returned for severe, unexpected errors
       (i.e. bugs) and cannot be used directly as a customer */
   public final static int RC_UNKNOWN_ERROR            =  99;

   /** this code is returned if the "query" operation detects a configuration file
       "dataSourceConfiguration_database_only.xml" */
   public final static int RC_CONFIG_DB                = 100;

   /** this code is returned if the "query" operation detects a configuration file
       "dataSourceConfiguration_r3.xml" */
   public final static int RC_CONFIG_ABAP_DB_RO        = 101;

   /** this code is returned if the "query" operation detects a configuration file
       "dataSourceConfiguration_r3_rw.xml" */
   public final static int RC_CONFIG_ABAP_DB_RW        = 102;

   /** this code is returned if the "query" operation detects a configuration file
       "dataSourceConfiguration_r3_roles_db.xml" */
   public final static int RC_CONFIG_ABAP_OLD          = 103;

   /** this code is returned if the "query" operation detects a configuration file
       "dataSourceConfiguration_abap.xml" */
   public final static int RC_CONFIG_ABAP_NEW          = 104;

   /** this code is returned if the "query" operation detects a configuration file
       with an unknown configuration */
   public final static int RC_CONFIG_OTHER             = 199;


   // ------ private constants: action types -------------------------------------------------------
   private final static String ACTION_HELP      = "help";
   /**
    * Selected with -a; init is also the default when -a is absent, and help is set by -h.
    */
   private final static String ACTION_INIT      = "init";
   private final static String ACTION_CLEAN     = "clean";
   private final static String ACTION_SETUP     = "setup";
   /**
    * migrate only accepts a current configuration of CONFIG_ABAP_DB_RO or CONFIG_ABAP_DB_RW and
    * rewrites it to CONFIG_ABAP_NEW.
    */
   private final static String ACTION_MIGRATE   = "migrate";
   private final static String ACTION_QUERY     = "query";

   // ------ private constants: persistency modes --------------------------------------------------
   private final static String MODE_DB          = "db";
   /**
    * Persistency modes given with -p; abap_db and abap also make main upper-case user names, and
    * abap upper-cases group names too.
    */
   private final static String MODE_ABAP_DB     = "abap_db";
   private final static String MODE_ABAP        = "abap";

   // ------ private constants: data source configurations -----------------------------------------
   private final static String CONFIG_DB        = "dataSourceConfiguration_database_only.xml";
   /**
    * These names are compared with the model's current data source configuration to derive the
    * RC_CONFIG_* codes returned by the query action.
    */
   private final static String CONFIG_ABAP_DB_RO= "dataSourceConfiguration_r3.xml";
   private final static String CONFIG_ABAP_DB_RW= "dataSourceConfiguration_r3_rw.xml";
   private final static String CONFIG_ABAP_OLD  = "dataSourceConfiguration_r3_roles_db.xml";
   private final static String CONFIG_ABAP_NEW  = "dataSourceConfiguration_abap.xml";



   // ------ private variables: command-line parameters --------------------------------------------
   private static       String _action          = ACTION_INIT;
   /**
    * Required for every action except help; main throws IllegalArgumentException when it is still
    * null.
    */
   private static       String _configFile      = null;
   private static       String _persistencyMode = null;
   /**
    * Set by -clean_without_acl and handed to clearUMETables during the clean action.
    */
   private static boolean _cleanWithoutAcl    = false;
   /**
    * When true, main returns normally instead of calling System.exit, so the tool can be called
    * from another Java program.
    */
   private static boolean _noExit             = false;
   /**
    * Only used by the query action, which deletes this file and rewrites it for ABAP-based
    * configurations.
    */
   private static       String _jcoPropertiesFile = null;

   // ------ private variables: setup parameters ---------------------------------------------------
   private static       String _adminUsr        = null;
   /**
    * Filled from -u KEY=VALUE arguments; doSetup checks which are required and getXMLDocument
    * substitutes some of them into XML templates.
    */
   private static       String _adminPwd        = null;
   private static       String _admin2Usr       = null;
   private static       String _admin2Pwd       = null;
   private static       String _guestUsr        = null;
   private static       String _guestPwd        = null;

   private static       String _adminGrp        = null;
   private static       String _guestGrp        = null;
   private static       String _allGrp          = null;

   /** object model */
   private static UMConfigModel _model;

   /**
    * Collects every -c KEY=VALUE pair unchecked; passed to getABAPDataSource for the "master" ABAP
    * data source in abap_db and abap modes.
    */
   private static Properties _connectProps      = new Properties();


   // ---------- log setup: console gets info and above, trace file gets everything ---------------
   static
   {
      // Trace severity is opened to ALL on the package controller, so filtering happens per log:
      // the console shows INFO and above, while the trace file receives every record.
      Location toolsPackage = Location.getLocation("com.sap.security.tools");
      ((LogController) toolsPackage).setEffectiveSeverity(Severity.ALL);

      Log log = new ConsoleLog(new TraceFormatter("%24d %s: %m"));
      log.setEffectiveSeverity(Severity.INFO);
      ((LogController) toolsPackage).addLog(log);

      // The trace file name is relative, so it is created in the process's working directory.
      log = new FileLog("dev_umconfigurator.trc", new TraceFormatter("%24d %-13l %s: %m"));
      log.setEffectiveSeverity(Severity.ALL);
      ((LogController) toolsPackage).addLog(log);
   }


   

   /**
    * Calls the execute method. Will finally kill the JVM, using System.exit(),
    * unless -noexit is given.
    *
    * @param args  command-line arguments
    */

   public static void main(String[] args)
   {

      // METHOD names the method in the entering, exiting and trace calls.
      final String METHOD = "main()";
      
      // Stays RC_OK unless an action returns a code or a catch block or the shutdown overrides it;
      // for query it carries the configuration code, so a non-zero exit there is not an error.
      int           retCode = RC_OK;
		// Set only after an updating action returns normally, so any exception leaves it false and
		// the finally block shuts down the model without committing.
		boolean doCommit = false;

		try {
         LOCATION.entering(METHOD);

			LOCATION.debugT(METHOD, "Version: {0}", new Object[]{ VERSIONSTRING });

         // Parsing happens before the configuration file is checked, so -h works without -f.
         parseArgs(args);

			LOCATION.infoT(METHOD, "UME configurator ({0}) called for action \"{1}\"", new Object[]{ UMConfiguratorLoad.class.getName(), _action });
        
			
		
			if (ACTION_HELP.equals(_action))
			{
				showUsage();							
			}
			else
			{				
				if (_configFile == null)
				{
					throw new IllegalArgumentException("Configuration file not specified");			
				}
					
				// The model is assigned before dispatch; the finally block relies on a non-null
				// _model to decide whether shutdown is needed.
				_model = new UMConfigModel(_configFile);
	
				// Upper-casing happens before any action runs, so both the user store calls and
				// the XML template substitution see the converted names; null values pass through
				// unchanged.
				if ((MODE_ABAP.equals(_persistencyMode)) || (MODE_ABAP_DB.equals(_persistencyMode)))
				{
					_adminUsr = convertToUpperCaseIfNeeded(_adminUsr);
					_admin2Usr = convertToUpperCaseIfNeeded(_admin2Usr);
					_guestUsr = convertToUpperCaseIfNeeded(_guestUsr);
				}
   
				// Group names are converted only in abap mode, unlike user names, which abap_db
				// converts too.
				if (MODE_ABAP.equals(_persistencyMode))
				{
					_adminGrp = convertToUpperCaseIfNeeded(_adminGrp);
					_guestGrp = convertToUpperCaseIfNeeded(_guestGrp);
				}
            
				if (ACTION_INIT.equals(_action))
				{
					// init and setup share doSetup; the flag picks between pushing XML templates
					// (init) and setting role references, default groups and the JMS user (setup).
					retCode = doSetup(true); 				  
               doCommit = true;
				}
				else
				if (ACTION_CLEAN.equals(_action))
				{
					retCode = doClean(); 				  
               doCommit = true;
				}
				else if (ACTION_SETUP.equals(_action))
				{
					retCode = doSetup(false);
               doCommit = true;
				}
				else if (ACTION_QUERY.equals(_action))
				{
					// query reads the configuration only and never sets doCommit, so shutdown runs
					// with false.
					String file = _model.getDataSourceConfiguration();
					LOCATION.infoT(METHOD, "Found current configuration file \"{0}\"",  new Object[] { file });
               // Example: a current file "dataSourceConfiguration_r3_rw.xml" gives 102; any name
               // outside the five constants gives 199.
               if (CONFIG_DB.equals(file))         retCode = RC_CONFIG_DB;
               else if (CONFIG_ABAP_DB_RO.equals(file)) retCode = RC_CONFIG_ABAP_DB_RO;
               else if (CONFIG_ABAP_DB_RW.equals(file)) retCode = RC_CONFIG_ABAP_DB_RW;
               else if (CONFIG_ABAP_OLD.equals(file))   retCode = RC_CONFIG_ABAP_OLD;
               else if (CONFIG_ABAP_NEW.equals(file))   retCode = RC_CONFIG_ABAP_NEW;
               else retCode = RC_CONFIG_OTHER;

               LOCATION.infoT(METHOD, "Query function returns data source configuration code: " + retCode);
									
					if (_jcoPropertiesFile != null)
					{
  				     // The old properties file is removed first, so after a DB-only or unknown
  				     // configuration no JCo file remains at that path.
  				     new File(_jcoPropertiesFile).delete();
  						
					    if (   (retCode == RC_CONFIG_ABAP_DB_RW) 
					        || (retCode == RC_CONFIG_ABAP_NEW )
							   || (retCode == RC_CONFIG_ABAP_OLD )
					        || (retCode == RC_CONFIG_ABAP_DB_RO ))
					    {							 
  				          // getABAPConnectProperties fills header, which is then written as the
  				          // comment line of the stored properties file.
  				          StringBuffer header = new StringBuffer();
     					     Properties p = _model.getABAPConnectProperties(header);
     					     p.store(new FileOutputStream(_jcoPropertiesFile), header.toString());
					          LOCATION.infoT(METHOD, "Created file with JCo properties at path \"{0}\"", new Object[]{  _jcoPropertiesFile });
   					   }
					}
				   
				}				
				else if (ACTION_MIGRATE.equals(_action))
				{
				    String oldFile = _model.getDataSourceConfiguration();
					 LOCATION.infoT(METHOD, "Found current configuration file \"{0}\"",  new Object[] { oldFile });
				    // migrate checks the current configuration: CONFIG_ABAP_NEW is left as is with
				    // no commit, the two r3 variants are switched, and any other value is refused.
				    if (CONFIG_ABAP_NEW.equals(oldFile)) 
				    {
				        LOCATION.infoT(METHOD, "Data source configuration is already \"" + CONFIG_ABAP_NEW 
				                       + "\", therefore no migration required");
				    }
				    else 
					 if (   (CONFIG_ABAP_DB_RO.equals(oldFile))
					     || (CONFIG_ABAP_DB_RW.equals(oldFile)))
				    {
				        _model.setDataSourceConfiguration(CONFIG_ABAP_NEW);
						  doCommit = true;
						  LOCATION.infoT(METHOD, "Data source configuration changed");
			 		 }	 
					 else
				    {
						 // Mapped by the first catch block to RC_OPERATION_NOT_ALLOWED.
						 throw new UnsupportedOperationException("Migration only supported if current data source configuration is \"" +
					 	    CONFIG_ABAP_DB_RO + "\" or \"" + CONFIG_ABAP_DB_RW + "\", but currently it is \"" +
					 	    oldFile + "\"");
					 }
			    }
				else
				{
					// An unknown -a value is reported as an argument error, RC_INVALID_ARGS.
					throw new IllegalArgumentException("Action " + _action + " is not supported");
				}
			 
				LOCATION.infoT(METHOD, "Operation executed successfully");
	      }
      }
      catch (UnsupportedOperationException e)
      {
			// The catch order sets the exit code by exception type; a Throwable not matched
			// earlier, including runtime errors from parsing or the model, yields
			// RC_UNKNOWN_ERROR.
			LOCATION.traceThrowableT(Severity.ERROR, METHOD, e);      
         retCode = RC_OPERATION_NOT_ALLOWED;
      }
		catch (IllegalArgumentException e)
  		{
			LOCATION.traceThrowableT(Severity.ERROR, METHOD, e);
         retCode = RC_INVALID_ARGS;
		}
      catch (IOException e)
      {
         LOCATION.traceThrowableT(Severity.ERROR, METHOD, e);
         retCode = RC_FILE_ERROR;
      }
		catch (Throwable e)
		{
			LOCATION.traceThrowableT(Severity.ERROR, METHOD, e);		      
         retCode = RC_UNKNOWN_ERROR;
		}
		finally
		{		
         // _model stays null when the action was help or parsing or the -f check failed, so no
         // shutdown is attempted then.
         if (_model != null)
         {
              try
              {
		           // Commits the model changes when doCommit is true; a failure here replaces even
		           // a successful return code with RC_UNKNOWN_ERROR.
		           _model.shutdown(doCommit);
              }
              catch (Exception e1)
              {
                   LOCATION.traceThrowableT(Severity.ERROR, METHOD, "Exception from configuration manager during update",e1);                   
                   retCode = RC_UNKNOWN_ERROR;
              }
	    	}
         
	      LOCATION.infoT(METHOD, "Leaving with return code " + retCode);

		   LOCATION.exiting(METHOD, new Integer(retCode));
     		// The exit runs inside finally, so it happens on every path, including after errors,
     		// unless -noexit was given.
     		if (!_noExit)
    			System.exit(retCode);
		}

   }   // <end method>


   private static void showUsage() throws IOException
   {
   	
		// The help text resource is looked up relative to this class's package.
		InputStream is = UMConfiguratorLoad.class.getResourceAsStream("UMConfiguratorLoad.help");
		
		StringBuffer out = new StringBuffer();
		int r;
	
		while ((r = is.read()) != -1)
		{
			// Each byte read becomes one char, so the text is treated as single-byte characters.
			out.append((char) r);
		}

		System.out.println(out.toString());
		
	}

   /**
    * Parses the command-line arguments.
    *
    * @param args               command-line arguments
    *
    *
    * @exception IllegalArgumentException    if one of the arguments was incorrect
    */
   private static void parseArgs(String[] args)
   throws  IllegalArgumentException
   {
      final String METHOD = "parseArgs()";
     
      LOCATION.entering(METHOD);
      
      String arg;


      // Arguments are processed left to right and later values overwrite earlier ones; for example
      // "-h -a clean" ends with action clean, and "-a clean -h" with help.
      for (int i = 0; i < args.length; ++i)
      {
         arg = args[i];

         if ("-a".equals(arg))
         {
            // Options that take a value consume the next argument by advancing i, so the loop
            // skips it.
            _action = args[++i];
         }
         else if ("-f".equals(arg))
         {
            _configFile = args[++i];
         }
         else if ("-p".equals(arg))
         {
            _persistencyMode = args[++i];
         }
         else if ("-h".equals(arg))
         {
            _action = ACTION_HELP;
         }
         else if ("-clean_without_acl".equals(arg))
         {
            _cleanWithoutAcl = true;
         }
         else if ("-u".equals(arg) || "-c".equals(arg))
         {
            String keyVal = args[++i];

            // The split uses the first '=', so values may contain '='; for example "ADMIN_PWD=a=b"
            // yields key ADMIN_PWD and value "a=b".
            int splitPos = keyVal.indexOf("=");
            if (splitPos == -1)
            {
               throw new IllegalArgumentException("Argument " + keyVal + " has no KEY=VALUE pattern");
            }

            String key = keyVal.substring(0, splitPos);
            String value = keyVal.substring(splitPos+1);

            // -u keys must be one of the known user or group names, while -c accepts any key.
            if ("-u".equals(arg))   // parse user data only if -u is used
            {
               if      ("ADMIN_USR".equals(key))  { _adminUsr = value; }
               else if ("ADMIN_PWD".equals(key))  { _adminPwd = value; }
               else if ("ADMIN2_USR".equals(key)) { _admin2Usr= value; }
               else if ("ADMIN2_PWD".equals(key)) { _admin2Pwd= value; }
               else if ("GUEST_USR".equals(key))   { _guestUsr = value; }
               else if ("GUEST_PWD".equals(key))   { _guestPwd = value; }
               else if ("ADMIN_GRP".equals(key))   { _adminGrp = value; }
               else if ("GUEST_GRP".equals(key))   { _guestGrp = value; }
               else if ("ALL_GRP".equals(key))     { _allGrp = value;; }
               else
               {
                  throw new IllegalArgumentException("Key " + key + " in parameter " + keyVal + " unknown");
               }
            }
            else
            {
               // Connection properties are stored as given; a repeated key keeps the last value.
               _connectProps.put(key, value);
            }
         }
			else if ("-noexit".equals(arg))
			{
				_noExit = true;
			}
			else if ("-jcoPropertiesFile".equals(arg))
			{
				_jcoPropertiesFile = args[++i];			   
			}
         else
         {
            // Any argument not matching an option, including stray values, is rejected and main
            // returns RC_INVALID_ARGS.
            throw new IllegalArgumentException("Command line parameter " + arg + " not supported");
         }
      }   // <end for all args>

      LOCATION.exiting(METHOD);

   } 



   private static int doClean()
   throws  Exception
   {
      final String METHOD = "doClean()";
      // Always RC_OK; failures surface as exceptions that main maps to an exit code.
      int   result = RC_OK;

      LOCATION.entering(METHOD);
            
      // Users, groups and role assignments are cleared before tables, service configurations and
      // property sheets, in this fixed order; all changes are committed only by main's
      // shutdown(true).
      _model.clearUsersAndGroups(); 
		_model.clearRoleAssignments();      
      _model.clearUMETables(_cleanWithoutAcl);
      _model.clearServiceConfigs();
		_model.resetPropertySheets();
      
      LOCATION.exiting(METHOD, new Integer(result));

      return result;

   }

   private static int doSetup(boolean initMode)
   throws  Exception
   {
      final String METHOD = "doSetup()";
      int   result = RC_OK;

      LOCATION.entering(METHOD, new Object[] { new Boolean(initMode) });
		
		  
		/****************** USER STORE SETUP ******************/	

		 
		// check the user and group parameters
		if (_adminUsr == null)
			throw new IllegalArgumentException("ADMIN_USR not set");
			
  		// Required values are checked before any store change; ADMIN2_PWD is needed only when
  		// ADMIN2_USR is given, and GUEST_PWD and ALL_GRP are not checked here.
  		if (_adminPwd == null)
			throw new IllegalArgumentException("ADMIN_PWD not set");

      if ((_admin2Usr != null) && (_admin2Pwd == null))
         throw new IllegalArgumentException("ADMIN2_PWD not set");

  		if (_adminGrp == null)
			throw new IllegalArgumentException("ADMIN_GRP not set");

  		if (_guestUsr == null)
			throw new IllegalArgumentException("GUEST_USR not set");
			
     	if (_guestGrp == null)
     		throw new IllegalArgumentException("GUEST_GRP not set");

      // The admin group gets the role "Administrator"; the guest group gets no roles.
      _model.addGroupInSecStore(_adminGrp, new String[] { "Administrator" });

      _model.addGroupInSecStore(_guestGrp, new String[0]);

      
      // The boolean argument is true only for the guest user.
      _model.addUserInSecStore(_adminUsr, _adminPwd, new String[] { _adminGrp }, false, new String[0]);

      
        // guest user has special role!
      _model.addUserInSecStore(_guestUsr, _guestPwd,  new String[] { _guestGrp }, true, new String[0]);

      if (_admin2Usr != null)
      {
         _model.addUserInSecStore(_admin2Usr, _admin2Pwd, new String[] { _adminGrp }, false, new String[0]);
      }

     	// Example: with ADMIN2_USR=B set, B and its password become the store's admin credentials;
     	// without it, ADMIN_USR is used.
     	_model.setAdminUserInSecStore ((_admin2Usr == null) ? _adminUsr : _admin2Usr,
				                         (_admin2Usr == null) ? _adminPwd : _admin2Pwd);

     	_model.setGuestUser(_guestUsr);

			
   	
		/****************** DATA SOURCE SETUP ******************/	
			
		if (_persistencyMode == null)
			throw new IllegalArgumentException("Persistency option -p not specified");
		
		UMConfigModel.DataSource [] ds;

	   // The -p check comes after the user store calls, but an exception here still leaves
	   // doCommit false in main, so shutdown does not commit.
	   if (MODE_DB.equals(_persistencyMode))
		{
   		_model.setDataSourceConfiguration(CONFIG_DB);
			
			UMConfigModel.DBDataSource dbds = _model.getDBDataSource();
								 
			ds = new UMConfigModel.DataSource[] { dbds };
		}			

		else if (MODE_ABAP_DB.equals(_persistencyMode))
		{
    		// abap_db and abap build the same two data sources, the DB one and an ABAP one named
    		// "master" from the -c properties; they differ only in the configuration file set.
    		_model.setDataSourceConfiguration(CONFIG_ABAP_DB_RW);
			

			UMConfigModel.DBDataSource dbds = _model.getDBDataSource();

			UMConfigModel.ABAPDataSource abapds = _model.getABAPDataSource("master", _connectProps);

			ds = new UMConfigModel.DataSource[] { dbds, abapds };
		}
		else if (MODE_ABAP.equals(_persistencyMode))
		{
    		_model.setDataSourceConfiguration(CONFIG_ABAP_NEW);

			UMConfigModel.DBDataSource dbds = _model.getDBDataSource();

			UMConfigModel.ABAPDataSource abapds = _model.getABAPDataSource("master", _connectProps);
			
			ds = new UMConfigModel.DataSource[] { dbds, abapds };
		}			
		else
		{
			throw new IllegalArgumentException("Peristency mode " + _persistencyMode + " not supported");
		}

		// Data sources are set after the configuration file, once per run, for all three modes.
		_model.setDataSources(ds);

		_model.setOtherUMEProperties();

		// These steps run only for setup; the JMS user is always the first admin user, even when
		// ADMIN2_USR is given.
		if (!initMode)
		{
    	_model.setRoleReferences();

		   _model.setDefaultGroups(_adminGrp, _guestGrp, _allGrp);
					
      	// set jms user
      	_model.setJMSUser(_adminUsr);
		}

		// Only init fills the two bundled XML templates with the user and group values and hands
		// the results to the model.
		if (initMode)
		{
         // set XML files to policy configuration service
         byte [] policyXml = getXMLDocument (UMConfiguratorLoad.class.getResourceAsStream("policy_template.xml"));
         byte [] userstoreXml = getXMLDocument (UMConfiguratorLoad.class.getResourceAsStream("userstore_template.xml"));
         _model.setXMLFiles (policyXml, userstoreXml);
		}

      LOCATION.exiting(METHOD, new Object[] { new Integer(result) });

      return result;
   }

   private static byte [] getXMLDocument (InputStream template) throws Exception
   {
      final String METHOD = "getXMLDocument()";
      LOCATION.entering(METHOD);

      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Parsing is namespace aware and without DTD validation.
      factory.setNamespaceAware(true);
      factory.setValidating(false);

      DocumentBuilder documentBuilder = factory.newDocumentBuilder();
      Document doc = documentBuilder.parse(template);

      // "*" returns every element in document order, and each element's direct children are
      // scanned, so every text node is visited once through its parent.
      NodeList list = doc.getElementsByTagName("*");

      for (int i = 0; i < list.getLength(); i++)
      {
        Node node = list.item(i);
        NodeList childs = node.getChildNodes();

        for (int j = 0; j < childs.getLength(); j++)
        {
          Node child = childs.item(j);

          // Element children have a null node value and are skipped; only text-like nodes can
          // match.
          String value = child.getNodeValue();
          String newValue = null;

          // A placeholder must be the whole node value; a null field leaves it unreplaced, for
          // example "$ALL_GRP$" stays when ALL_GRP was not given.
          if ("$ADMIN_USR$".equals(value)) newValue = _adminUsr;
          else if ("$ADMIN_GRP$".equals(value)) newValue = _adminGrp;
          else if ("$GUEST_USR$".equals(value)) newValue = _guestUsr;
          else if ("$GUEST_GRP$".equals(value)) newValue = _guestGrp;
          else if ("$ALL_GRP$".equals(value)) newValue = _allGrp;
          else if ((value != null) && (value.indexOf('$') != -1)) throw new Exception("Replacement variable " + value + " not supported");

          if (newValue != null) 
          {
             LOCATION.infoT(METHOD, "Replacing XML template variable \"{0}\" with \"{1}\"",
                                    new Object[] {   value, newValue });
             // The DOM is changed in place; later serialisation writes the replaced values.
             child.setNodeValue(newValue);
          }
        }
      }

      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

      StreamResult streamResult = new StreamResult(outputStream);
      Source source = new DOMSource(doc);

      Transformer tr = null;
      // A transformer without a stylesheet copies the DOM unchanged into the stream.
      tr = TransformerFactory.newInstance().newTransformer();

      tr.setOutputProperty(OutputKeys.METHOD, "xml");  
      tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");    
      tr.setOutputProperty(OutputKeys.STANDALONE, "yes");
      tr.setOutputProperty(OutputKeys.INDENT, "yes");
      // The output bytes are UTF-8 with an XML declaration, indentation and standalone="yes".
      tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

      tr.transform(source, streamResult);

      // Closing a ByteArrayOutputStream does not discard its buffer, so toByteArray still returns
      // the full document.
      outputStream.close();

   	LOCATION.exiting(METHOD);

      return outputStream.toByteArray();
   }

	private static String convertToUpperCaseIfNeeded(String in)
	{
		final String METHOD = "convertToUpperCaseIfNeeded()";
		
		if (in == null)
			return null;
		
		// Upper-casing runs char by char with Character.toUpperCase, so the length stays the same;
		// for example "admin" becomes "ADMIN".
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < in.length(); ++i)
		{
			sb.append(Character.toUpperCase(in.charAt(i)));
		}

		String out = sb.toString();
		
		// A warning is logged only when the value actually changed; "ADMIN" passes unchanged with
		// no warning.
		if (!out.equals(in))
		{
			LOCATION.warningT(METHOD, "Command line value \"{0}\" converted to upper case value \"{1}\" because in the current persistency mode \"{2}\" this object is located in the ABAP backend system", 
		                      new Object[] { in, out, _persistencyMode });			
		}
		
		return out;
	}
	
} // <end class>
