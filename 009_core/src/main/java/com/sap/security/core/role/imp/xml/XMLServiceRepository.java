/*
 * Loads role and permission XML files into static lookup maps of services, service actions, group
 * definitions and scope definitions, and answers lookups from those maps. The static initializer
 * seeds an up-to-date flag in a shared cache and then performs the first load. Each instance
 * lookup first calls checkUpdateXMLFiles, which reloads when the flag is missing from the cache. A
 * load builds fresh staging maps by running parseXMLFile over the names from getXMLFileNames, or
 * from a directory scan as a fallback, and then swaps them into the live maps. The deploy and
 * undeploy methods write or delete a file through the UM file IO and then reload.
 */
package com.sap.security.core.role.imp.xml;

import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IAction;
import com.sap.security.core.role.IGroupDefinition;
import com.sap.security.core.role.IScopeDefinition;
import com.sap.security.core.role.IService;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.NoSuchActionException;
import com.sap.security.core.role.NoSuchServiceException;
import com.sap.security.core.role.imp.AllScope;
import com.sap.security.core.role.imp.GroupDefinition;
import com.sap.security.core.role.imp.RoleTemplate;
import com.sap.security.core.role.imp.Service;
import com.sap.security.core.role.imp.ServiceAction;
import com.sap.security.core.role.imp.ServiceRepository;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/**
 * All state is static, so every instance shares the same maps, and a reload triggered through one
 * instance is seen by all of them.
 */
public class XMLServiceRepository extends ServiceRepository {
   public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/role/imp/xml/XMLServiceRepository.java#2 $ from $DateTime: 2004/03/22 15:49:10 $ ($Change: 15082 $)";
   private final static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
   private final static String DOM_SERVICE_ELEM = "BUSINESSSERVICE";   // root element name
   private final static String DOM_CLASS_ATTR = "CLASS";               // class name attribute
   private final static String UPTODATE_FLAG = "uptodate";             // cache key name for uptodate flag
   /**
    * Files stored under this prefix in the UM file IO are always loaded, whatever the
    * ume.roles.xml_files property says; the deployActionsFile methods write there.
    */
   private final static String ROLE_FILES_FOLDER = "permission_files/";
   /**
    * Separates the patterns in the ume.roles.xml_files property.
    */
   private final static String MULTIVALUE_SEPARATOR = ",";

   /**
    * Live maps read by the lookups. Services, group definitions and scope definitions are keyed by
    * lowercased name, and actions by unique ID. This class never puts into them directly;
    * loadXMLFiles replaces the references wholesale.
    */
   private static Map serviceMap = new HashMap();
   private static Map serviceActionMap = new HashMap();
   private static Map groupDefinitionMap = new HashMap();
   private static Map scopeDefinitionMap = new HashMap();
   /**
    * Staging maps filled by parseXMLFile during one load, so a half-finished load is not visible
    * through the live maps. They are only touched from the synchronized loadXMLFiles(boolean).
    */
   private static Map initServiceMap;
   private static Map initServiceActionMap;
   private static Map initGroupDefinitionMap;
   private static Map initScopeDefinitionMap;
   /**
    * Holds a single entry under UPTODATE_FLAG, and its absence triggers a reload. It is null when
    * cache creation failed, which turns off both the reload check and the flag update.
    */
   private static ICache refreshCache = null;

   static {
      try {
         // The cache is named after this class's fully qualified name; the Class object comes from
         // classForName and is kept in xmlServiceRepositoryClass.
         refreshCache = InternalUMFactory.getCache(
            0,
            1,
            -1,
            (XMLServiceRepository.xmlServiceRepositoryClass==null ? xmlServiceRepositoryClass = classForName("com.sap.security.core.role.imp.xml.XMLServiceRepository") : XMLServiceRepository.xmlServiceRepositoryClass).getName()
         );
         // Seeds the flag so that the first lookups after class initialization do not reload the
         // files loaded just below.
         refreshCache.put(UPTODATE_FLAG, new Boolean(true));
         trace.infoT( "static{}", "Initialization of refreshCache successful" );
      }
      catch (UMRuntimeException exc) {
         // Setting the cache to null makes checkUpdateXMLFiles and loadXMLFiles() skip all cache
         // use, so no reload is ever triggered from the cache.
         refreshCache = null;
         trace.errorT( "static{}", "Initialization of refreshCache failed. No notification for XML files refresh will be available!", exc );
      }
      // Runs whether or not the cache was created, and its result is ignored. If no file names are
      // found, the live maps keep their empty initial instances.
      loadXMLFiles(true);
   }

   /**
    * The name is lowercased to match the keys stored by parseXMLFile, so lookups ignore case; a
    * null name fails on toLowerCase. A missing service raises an exception, unlike the group and
    * scope lookups, which return null.
    */
   public IService getService(String serviceName) throws NoSuchServiceException {
      checkUpdateXMLFiles();
      Service service = (Service)serviceMap.get(serviceName.toLowerCase());
      if (null == service)
         throw new NoSuchServiceException(serviceName);

      return service;
   }

   /**
    * The iterator runs over the current map instance. A later reload assigns a new map, so an
    * iterator already handed out keeps walking the old definitions.
    */
   public Iterator getAllServices() {
      checkUpdateXMLFiles();
      return serviceMap.values().iterator();
   }

   /**
    * Action IDs are matched exactly, without lowercasing, unlike service, group and scope names.
    */
   public IServiceAction getServiceActionById(String uniqueId) throws NoSuchActionException {
      checkUpdateXMLFiles();
      IServiceAction action = (IServiceAction)serviceActionMap.get(uniqueId);
      if (null == action)
         throw new NoSuchActionException(uniqueId);

      return action;
   }

   /**
    * Return a group definition based on name
    * @param name the simple name of the group definition (case-insensitive), not qualified by the service name
    * @return IGroupDefinition or null if there is none with this name
    */
   public IGroupDefinition getGroupDefinitionByName(String name) {
      checkUpdateXMLFiles();
      return (IGroupDefinition)groupDefinitionMap.get(name.toLowerCase());
   }

   /**
    * After any load that swapped the maps, the predefined AllScope is present under its lowercased
    * name, even when no file defines scopes.
    */
   public IScopeDefinition getScopeDefinitionByName(String name) {
      checkUpdateXMLFiles();
      return (IScopeDefinition)scopeDefinitionMap.get(name.toLowerCase());
   }

   /**
    * Checks element for a class attribute specification and tries to initialize
    * an instance using this class name. If no class attribute is set
    * a XMLService is returned.
    */
   private static Service getServiceInstance(Element rootElement, ClassLoader descriptionResourceClassLoader)
      throws ServiceInstantiationException {
      // DOM returns an empty string for an absent attribute, which selects the XMLService branch.
      String className = rootElement.getAttribute(DOM_CLASS_ATTR);
      if (null != className && !"".equals(className)) {
         // The named class is loaded through Class.forName and needs a public no-argument
         // constructor. Any failure, including a class that is not a Service (ClassCastException),
         // is wrapped in ServiceInstantiationException.
         try {
            // extract class object
            Class clazz = Class.forName(className);
            // initalize new instance
            return (Service)clazz.newInstance();
         }
         catch (Exception ex) {
         trace.fatalT( "getServiceInstance(Element)", ex );
            throw new ServiceInstantiationException(className, ex);
         }
      }
      else {
         // The class loader passed from loadXMLFiles is always null, because that method never
         // assigns it.
         return new XMLService(rootElement, descriptionResourceClassLoader);
      }
   }

   /**
    * Returns null for a null name or for a path that is not a directory; loadXMLFiles then treats
    * the load as finding no files. The names returned are not filtered, and parseXMLFile skips
    * those without an .xml extension.
    */
   private static String[] scanDirectory(String directoryName) {
      final String methodName = "scanDirectory(String)";
      trace.entering( methodName, new Object [] { directoryName } );

      // Ensure a non null directory name
      if (directoryName == null) {
         trace.warningT( methodName, "Directory name is null!" );
         return null;
      }

      // File exists and is a directory?
      File directory = new File(directoryName);
      if (!directory.isDirectory()) {
         trace.infoT( methodName, "Roles directory " + directoryName + " doesn't exist!" );
         return null;
      }

      // Return an array of the files available in the directory
      return directory.list();
   }

   /**
    * Builds the set of file names to load from the ume.roles.xml_files patterns, which default to
    * "*role.xml", plus every file under ROLE_FILES_FOLDER. The set removes duplicates.
    */
   private static String[] getXMLFileNames() {
      final String methodName = "getXMLFileNames()";
      trace.entering( methodName );

      // Read role xml files from properties 
      String xmlFileList = UMFactory.getProperties().get("ume.roles.xml_files", "*role.xml");   
      // Only an empty or missing property value returns null, which makes loadXMLFiles fall back
      // to scanning the roles directory. If nothing matches, the result is an empty array rather
      // than null, so there is no fallback.
      if (xmlFileList != null && !"".equals(xmlFileList)) {
         StringTokenizer strt = new StringTokenizer(xmlFileList, MULTIVALUE_SEPARATOR);   // Multi value separator delimiter
         String[] allFileNames = null;
         try {
            // If the file list cannot be read, only the literal (non-wildcard) names from the
            // property survive.
            allFileNames = UMFactory.getUMFileIO().getFiles();
         } catch (IOException exc) {
            trace.warningT( methodName, "Couldn't get the configuration files!", exc );
         }

         if ( trace.beInfo() )
            trace.infoT(methodName, (allFileNames != null ? allFileNames.length : 0) + " configuration files found");

         Set xmlFiles = new HashSet();
         
         while (strt.hasMoreTokens()) {
            String fileName = strt.nextToken().trim();
            // A leading '*' makes the pattern a case-insensitive suffix match against every stored
            // file. For example, "*role.xml,my.xml" with stored files "a_Role.XML" and "b.xml"
            // yields a_Role.XML and my.xml. A literal name is added even if no such file exists,
            // and parseXMLFile then logs it as not found.
            if (fileName.startsWith("*")) { 
               if (allFileNames != null) {
                  // substring(1) strips only the first '*'.
                  fileName = fileName.substring(1).toLowerCase();   
                  for (int i=0; i < allFileNames.length; i++)
                     if (allFileNames[i].toLowerCase().endsWith(fileName)) 
                        xmlFiles.add(allFileNames[i]); 
               }
            } else  
               xmlFiles.add(fileName); 
         }
         
         if (allFileNames != null) {
            for (int i = 0; i < allFileNames.length; i++) {
               // The prefix constant is already lower case, so the match ignores the case of
               // stored names.
               if (allFileNames[i].toLowerCase().startsWith(ROLE_FILES_FOLDER)) {
                  trace.infoT( methodName, "found role XML file: " + allFileNames[i] );
                  xmlFiles.add(allFileNames[i]); 
               }
            }
         }
             
         int size = xmlFiles.size();
         trace.exiting( methodName, size + " role XML files found" );
         return (String[])xmlFiles.toArray(new String[size]);
      }
      else {
          trace.warningT( methodName, "No role xml files specified!" );
          return null;
      }
   }

   /**
    * Reads from the file system when a directory is given, and otherwise from the UM file IO. Any
    * new services and definitions are added to the staging maps. Duplicates raise UMException to
    * the caller, while other failures are only logged.
    */
   private static void parseXMLFile(String directory, String xmlFileName, ClassLoader descriptionResourceClassLoader) throws UMException {
      final String methodName = "parseXMLFile(String,String,ClassLoader)";
      final String xmlExtension = ".xml";

      // Check for '.xml' file name extension
      int index = xmlFileName.length() - xmlExtension.length();
      // index > 0 requires at least one character before ".xml", so a file named just ".xml" is
      // skipped, as is any name without that extension, silently.
      if (index > 0 && xmlFileName.substring(index).equalsIgnoreCase(xmlExtension)) {
         InputStream xmlStream = null;
         try {
            if (directory != null) {
               xmlStream = new FileInputStream(new File(directory, xmlFileName));
               if ( trace.beDebug() )
                  trace.debugT(methodName, "Found file: " + directory + '/' + xmlFileName);
            } else {
               xmlStream = UMFactory.getUMFileIO().readFile(xmlFileName);
               if (xmlStream == null)
                  throw new UMRuntimeException (xmlFileName + " not found!");
               else
                  if ( trace.beDebug() )
                     trace.debugT(methodName, "Got file " + xmlFileName + " from persistence folder");
            }

            // The thread's context class loader is switched to this class's loader only while
            // DocumentBuilderFactory.newInstance looks up a parser, so that the lookup sees the
            // parsers visible to this class. The finally block restores the caller's loader even
            // if the lookup throws.
            ClassLoader current = Thread.currentThread().getContextClassLoader();
            ClassLoader mine = (xmlServiceRepositoryClass==null ? xmlServiceRepositoryClass = classForName("com.sap.security.core.role.imp.xml.XMLServiceRepository") : xmlServiceRepositoryClass).getClassLoader();
            DocumentBuilderFactory factory;
            try {
               Thread.currentThread().setContextClassLoader(mine);
               factory = DocumentBuilderFactory.newInstance();
            } finally {
               Thread.currentThread().setContextClassLoader(current);
            }
            // do not resolve external entities
            try {
               // If the parser rejects either feature, only a warning is logged and parsing goes
               // on with the parser's defaults.
               factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
               factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
               trace.warningT( methodName, "Could not disable external entities!", pce );
            }
            DocumentBuilder builder = factory.newDocumentBuilder();

            // parse document
            Document domDocument = builder.parse(xmlStream);

            // determine document root (should be the service element)
            Element rootElement = domDocument.getDocumentElement();
            // The root name check is case-sensitive. Any other root skips the whole file with a
            // warning and leaves the staging maps unchanged.
            if (null != rootElement && DOM_SERVICE_ELEM.equals(rootElement.getNodeName())) {
               // The service is stored before its groups, scopes and actions are checked, so a
               // duplicate found below leaves the service and any earlier entries from this file
               // in the staging maps.
               IService service = getServiceInstance(rootElement, descriptionResourceClassLoader);

               // Test for existence
	           if (initServiceMap.containsKey(service.getName().toLowerCase()))
                  throw new UMException("Service \"" + service + "\" already exists!");
               // Put into map
               initServiceMap.put(service.getName().toLowerCase(), service);

			      // Put the group definitions into a separate sub-map (global)
			      Iterator groupDefinitionIter = service.getGroupDefinitions();
               while( groupDefinitionIter.hasNext() ) {
                  IGroupDefinition groupDef = (IGroupDefinition) groupDefinitionIter.next();
                  // Group names must be unique across all files in one load, ignoring case. A
                  // repeat aborts the rest of this file through UMException.
                  IGroupDefinition oldGroupDef = (IGroupDefinition)initGroupDefinitionMap.get(groupDef.getName().toLowerCase());

                  // Look for existing duplicate group definition name
                  if ( null != oldGroupDef )
                     throw new UMException("Group definition with name \"" + groupDef.getName() + "\" already exists!");
                  // Put into map
                  initGroupDefinitionMap.put(groupDef.getName().toLowerCase(), groupDef);
               }

               // Put the scope definitions into a separate sub-map (global)
               Iterator scopeDefinitionIter = service.getScopeDefinitions();
               while( scopeDefinitionIter.hasNext() ) {
                  IScopeDefinition scopeDef = (IScopeDefinition)scopeDefinitionIter.next();
                  // A file that defines a scope with the same name as AllScope collides with the
                  // entry preloaded by loadXMLFiles.
                  IScopeDefinition oldScopeDef = (IScopeDefinition)initScopeDefinitionMap.get(scopeDef.getName().toLowerCase());
                  if( null != oldScopeDef )
                     throw new UMException("Scope definition with name \"" + scopeDef.getName() + "\" already exists!");
                  initScopeDefinitionMap.put(scopeDef.getName().toLowerCase(), scopeDef);
               }

               // Put the actions into a separate sub-map (global)
               Iterator actionIter = service.getServiceActions();
               while( actionIter.hasNext() ) {
                  IAction action = (IAction)actionIter.next();
                  // Action IDs must be unique across all files in one load, compared exactly.
                  IAction oldAction = (IAction)initServiceActionMap.get(action.getUniqueID());
                  if( null != oldAction)
                     throw new UMException("Service action with id \"" + action.getUniqueID() + "\" already exists!");
                  initServiceActionMap.put(action.getUniqueID(), action);
               }
            }
            else {
               trace.warningT( methodName, "File \"" + xmlFileName + "\" is not a proper access control file!" );
            }

            xmlStream.close();
         } catch (UMException ex) {
            // propagated to the caller
            throw ex;
         } catch (SAXParseException ex) {
            // Parse errors and other exceptions are only logged, so loadXMLFiles still reports the
            // load as successful and the file simply adds nothing.
            trace.errorT( methodName, "SAX parse error in file " + xmlFileName + " at line " + ex.getLineNumber() + ", col " + ex.getColumnNumber() + "!", ex);
         } catch (Exception ex) {
            trace.errorT( methodName, "Scaning file \"" + xmlFileName + "\" failed!", ex);
         }
      }
   }

   /**
    * Writes an English description file named descriptionResourceBaseName plus ".properties" into
    * the directory, with one key=value line for the service and for each XML-backed group
    * definition, role template and service action. A service that is not an XMLService produces an
    * empty file. If the file already exists, FileOutputStream truncates it.
    */
   protected static void createDescriptionFile(File directory, String descriptionResourceBaseName, IService service) throws Exception {
      Locale enlocale = new Locale("en","");
      File propFile = new File(directory,descriptionResourceBaseName+".properties");
      propFile.createNewFile();
      OutputStream stream = new FileOutputStream(propFile);
      PrintWriter writer = new PrintWriter(stream);
      if( service instanceof XMLService ) {
         XMLService xmlService = (XMLService)service;
         writer.println(xmlService.getResourceKey()+"="+xmlService.getDescription(enlocale));
         Iterator iter = service.getGroupDefinitions();
         while( iter.hasNext() ) {
            GroupDefinition group = (GroupDefinition)iter.next();
            if( group instanceof XMLGroupDefinition) {
               XMLGroupDefinition xmlGroup = (XMLGroupDefinition)group;
               writer.println(xmlGroup.getResourceKey()+"="+xmlGroup.getDescription(enlocale));
            }
         }
         iter = service.getRoleTemplates();
         while( iter.hasNext() ) {
            RoleTemplate role = (RoleTemplate)iter.next();
            if( role instanceof XMLRoleTemplate) {
               XMLRoleTemplate xmlRole = (XMLRoleTemplate)role;
               writer.println(xmlRole.getResourceKey()+"="+xmlRole.getDescription(enlocale));
            }
         }
         iter = service.getServiceActions();
         while( iter.hasNext() ) {
            ServiceAction action = (ServiceAction)iter.next();
            if( action instanceof XMLServiceAction) {
               XMLServiceAction xmlAction = (XMLServiceAction)action;
               writer.println(xmlAction.getResourceKey()+"="+xmlAction.getDescription(enlocale));
            }
         }
      }
      writer.flush();
      writer.close();
   }

   /**
    * Reloads only when a cache exists and its flag entry is gone, then puts the flag back whether
    * or not the reload succeeded. Concurrent callers may each start a reload; the synchronized
    * loadXMLFiles runs them one after another.
    */
   private void checkUpdateXMLFiles() {
      if (null != refreshCache && null == refreshCache.get(UPTODATE_FLAG)) {
         trace.infoT( "checkUpdateXMLFiles()", "Role XML files need to be reloaded!" );
         loadXMLFiles(false);
         refreshCache.put(UPTODATE_FLAG, new Boolean(true));
      }
   }

   /**
    * The file is stored under the given name exactly, so the reload only picks it up if a pattern
    * in ume.roles.xml_files matches it or the name starts with ROLE_FILES_FOLDER. A failed write
    * skips the reload, and the reload's result is ignored.
    */
   public void deployXMLFile(String name, InputStream xmlFileStream) {
      final String methodName = "deployXMLFile(String,InputStream)";

      try {
         trace.infoT(methodName, "Deploying role XML file " + name);
         
         UMFactory.getUMFileIO().writeFile(name, xmlFileStream);
         loadXMLFiles();
      } catch (IOException exc) {
         trace.errorT(methodName, "Deployment of XML file wasn't successful!", exc);
      }
   }

   /**
    * Because each load rebuilds the maps from scratch, the deleted file's services and definitions
    * disappear after the reload, provided at least one file name is still found.
    */
   public void undeployXMLFile(String name) {
      final String methodName = "undeployXMLFile(String)";

      try {
         trace.infoT(methodName, "Undeploying role XML file " + name);
         
         UMFactory.getUMFileIO().deleteFile(name);
         loadXMLFiles();
      } catch (IOException exc) {
         trace.errorT(methodName, "Undeployment of XML file wasn't successful!", exc);
      }
   }
   
   /**
    * componentName becomes the file name under ROLE_FILES_FOLDER. It must end in .xml, or
    * parseXMLFile will skip the file on the reload.
    */
   public static void deployActionsFile(String componentName, InputStream xmlFileStream) {
      final String methodName = "deployXMLFile(String,InputStream)";

      try {
         trace.infoT(methodName, "Deploying role XML file for application " + componentName);
         
         UMFactory.getUMFileIO().writeFile(ROLE_FILES_FOLDER + componentName, xmlFileStream);
         loadXMLFiles();
      } catch (IOException exc) {
         trace.errorT(methodName, "Deployment of XML file wasn't successful!", exc);
      }
   }

   /**
    * Deletes the file under ROLE_FILES_FOLDER and reloads, so the component's definitions vanish
    * from the rebuilt maps.
    */
   public static void undeployActionsFile(String componentName) {
      final String methodName = "undeployXMLFile(String)";

      try {
         trace.infoT(methodName, "Undeploying role XML file for application " + componentName);
         
         UMFactory.getUMFileIO().deleteFile(ROLE_FILES_FOLDER + componentName);
         loadXMLFiles();
      } catch (IOException exc) {
         trace.errorT(methodName, "Undeployment of XML file wasn't successful!", exc);
      }
   }

   /**
    * Public reload entry point. Unlike the initial load, it marks the cache as up to date, but
    * only after a load in which no file raised UMException.
    */
   public static boolean loadXMLFiles() {
      boolean success = loadXMLFiles(false);

      // Notification only necessary if load call was successful
      if ( success && null != refreshCache) {
         // update the cache entry to signal the change of the xml file structure
         refreshCache.put(UPTODATE_FLAG, new Boolean(true));
         trace.infoT( "loadXMLFiles()", "Updated cache entry -> send notification" );
      }
      return success;
   }

   /**
    * Synchronized on the class, so only one load fills the shared staging maps at a time. The flag
    * only chooses between fatal and error trace messages.
    */
   private static synchronized boolean loadXMLFiles(boolean initialLoading)  {
      final String methodName = "loadXMLFiles(boolean)";
      if( trace.bePath() )
         trace.entering( methodName, new Object [] { new Boolean(initialLoading) } );
      
      // Fresh staging maps on every call mean that definitions from removed or failing files are
      // not carried over from the previous load.
      initServiceMap = new HashMap();
      initServiceActionMap = new HashMap();
      initGroupDefinitionMap = new HashMap();
      // provide an instance of the predefined AllScope
      initScopeDefinitionMap = new HashMap();
      initScopeDefinitionMap.put(AllScope.getInstance().getName().toLowerCase(), AllScope.getInstance());
      boolean status = true;

      // Defaults
      String rolesDir = null;
      String[] filenames = null;
      
      // The directory fallback runs only when getXMLFileNames returns null. In that case rolesDir
      // is non-null and parseXMLFile reads from disk; otherwise rolesDir stays null and files come
      // from the UM file IO.
      if (null == (filenames = getXMLFileNames())) {
         rolesDir = UMFactory.getProperties().getFile("ume.roles.directory", "roles");
         if (null == (filenames = scanDirectory(rolesDir))) {
            if (initialLoading)
               trace.fatalT( methodName, "No role XML files found -> No Java Permissions will be available!" );
            else
               trace.errorT( methodName, "No role XML files found -> Old action and role definitions will be kept!" );
         }
      }
      
      ClassLoader descriptionResourceClassLoader = null;
      // The maps are swapped whenever at least one name was found, even if some files failed. For
      // example, with three files where the second repeats an action ID, status becomes false, but
      // the live maps hold the first file, the second file's entries added before the duplicate,
      // and the third file.
      if (filenames != null && filenames.length > 0) {
         for (int i = 0; i < filenames.length; i++) {
            try {
               parseXMLFile(rolesDir, filenames[i], descriptionResourceClassLoader);
            }
            catch (UMException ex) {
               if (initialLoading)
                  trace.errorT(methodName, "Initialization failed for file : " + filenames[i], ex);
               else
                  trace.errorT(methodName, "Reload of role xml files failed for: " + filenames[i], ex);
               // Besides the trace, the invalid file name is written to the log.
               trace.logErrorT( "The role XML file {0} is not valid!", new Object[] { filenames[i] });
               status = false;
            }
         }    //end for(int i=0; i < filenames.length; i++)

         // With no file names at all, this swap is skipped and the previous live maps stay in
         // place.
         serviceMap = initServiceMap;
         serviceActionMap = initServiceActionMap;
         groupDefinitionMap = initGroupDefinitionMap;
         scopeDefinitionMap = initScopeDefinitionMap;
      }
      
      trace.exiting( methodName, new Boolean(status) );

      return status;
   }
   
   /**
    * Turns a missing class into NoClassDefFoundError, so callers such as the static initializer
    * need no checked-exception handling.
    */
   static Class classForName (String className) {
        try {
          return Class.forName (className);
        } catch (ClassNotFoundException ex) {
          throw new NoClassDefFoundError (ex.getMessage());
        }
      }
      /**
       * Filled on first use by the expression in the static initializer and parseXMLFile, and
       * reused afterwards.
       */
      static Class xmlServiceRepositoryClass;
      
}
