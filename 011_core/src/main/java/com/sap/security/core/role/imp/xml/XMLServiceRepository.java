package com.sap.security.core.role.imp.xml;

import com.sap.security.core.role.NoSuchActionException;

import com.sap.security.core.role.IScopeDefinition;

import com.sap.security.core.role.IServiceAction;

import com.sap.engine.lib.security.Base64;
import com.sap.security.api.AttributeList;
import com.sap.security.api.DuplicateKeyException;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.IRole;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.IRoleSearchFilter;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.PrincipalSearchFilter;
import com.sap.security.core.imp.RoleSearchFilter;
import com.sap.security.core.persistence.datasource.imp.RemoteRolesDataSource;
import com.sap.security.core.role.ActionException;
import com.sap.security.core.role.IAction;
import com.sap.security.core.role.IActionFactory;
import com.sap.security.core.role.IRoleTemplate;
import com.sap.security.core.role.IService;
import com.sap.security.core.role.IServiceRepository;
import com.sap.security.core.role.PermissionData;
import com.sap.security.core.role.imp.Action;
import com.sap.security.core.role.imp.ActionFactory;
import com.sap.security.core.role.imp.PermissionRoles;
import com.sap.security.core.role.imp.Service;
import com.sap.security.core.util.imp.Util;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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

public class XMLServiceRepository implements IServiceRepository {

	private static final Location myLoc = Location
			.getLocation(XMLServiceRepository.class);

	private static final Category myCat = Category.getCategory(
			Category.SYS_SECURITY, "Usermanagement");

	private static final String DEFAULT_VENDOR = "sap.com";

	private static final String UME_SERVICE_NAME = "com.sap.security.core.ume.service";

	private static final String VERSION_TYPE = "OOOO";

	private static final String ACTIONS_NAMESPACE = "com.sap.security.core.actions";

	private static final String COMP_NAME_ATTR = "componentname";

	private static final String HASH_VALUE_ATTR = "hashvalue";

	private static final String DOM_SERVICE_ELEM = "BUSINESSSERVICE";

	private static final String DOM_CLASS_ATTR = "CLASS";

	/**
	 * Attribute name for assigning the deployment state (true/false) to roles
	 */
	public static final String ATTR_DEPLOYED = "deployed";

	private static final String ROLE_PREFIX = "SAP_";
          
    enum DEFAULT_ROLES {
        Administrator,
        Everyone,
        Guest
    }

	/**
	 * folder of the service description XML files.
	 */
	protected static final String ROLE_FILES_FOLDER = "permission_files/"; 
	
	private static final String MULTIVALUE_SEPARATOR = ",";

	private static final Iterator EMPTY_ITERATOR = new ArrayList().iterator();

	public XMLServiceRepository() {
	}

	/**
	 * This method is not implemented anymore and always throws a UMException.
	 */
	public IService getService(String serviceName) throws UMException {
		throw new UMException("This method is not implemented anymore!");
	}

	public Iterator getAllServices() {
		return XMLServiceRepository.EMPTY_ITERATOR;
	}

	public final Iterator getAllServiceActions() {
		return XMLServiceRepository.EMPTY_ITERATOR;
	}

	/**
	 * Actions are no longer kept by service: the ID is looked up in the ActionFactory, where the
	 * deployed actions are stored.
	 */
	public IServiceAction getServiceActionById(String uniqueId) throws NoSuchActionException {
		IAction action;
		try {
			action = InternalUMFactory.getActionFactory().getAction(uniqueId);
		} catch (ActionException e) {
			NoSuchActionException nsae = new NoSuchActionException(uniqueId);
			nsae.initCause(e);
			throw nsae;
		}
		if (!(action instanceof IServiceAction)) {
			throw new NoSuchActionException(uniqueId);
		}
		return (IServiceAction) action;
	}

	/** @return null: there are no services, hence no scope definitions, in this repository */
	public IScopeDefinition getScopeDefinitionByName(String name) {
		return null;
	}

	/** @return whether the scope implies the company's group, which is none here */
	public boolean belongsToScope(com.ixnolor.tpd.master.TradingPartnerInterface company, IScopeDefinition scope) {
		return scope != null && scope.impliesGroup(null);
	}

	private static Service getServiceInstance(String xmlFileName,
			Element rootElement, ClassLoader descriptionResourceClassLoader)
			throws ServiceInstantiationException {
		String className = rootElement.getAttribute(DOM_CLASS_ATTR);
		if ((null != className) && (!"".equals(className))) {
			try {
				// The CLASS attribute chooses a Service implementation by name, which needs a
				// public no-argument constructor. Without the attribute, the XML-backed service is
				// used.
				Class clazz = Class.forName(className);
				return (Service) clazz.newInstance();
			} catch (Exception ex) {
				myLoc
						.traceThrowableT(Severity.ERROR, "getServiceInstance(Element)", ex);
				throw new ServiceInstantiationException(className, ex);
			}
		}
		// an implementation of the Service interface
		return new XMLService(xmlFileName, rootElement,
				descriptionResourceClassLoader);
	}

	// keeps the parser from resolving external entities
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		try {
			// A parser that rejects these features only logs the failure, and parsing continues
			// with its default settings.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException exc) {
			myLoc.traceThrowableT(Severity.INFO, "disableExternalEntities(DocumentBuilderFactory)",
					"Couldn't disable external entities!", exc);
		}
	}

	/*
	 * collects the files matching the ume.roles.xml_files property and all
	 * files of the permission_files directory.
	 * returns an array of all files with role definitions.
	 */
	private static String[] getXMLFileNames() {
		final String methodName = "getXMLFileNames()";
		myLoc.entering(methodName);
		// parse the xml.files property value
		String xmlFileList = UMFactory.getProperties().get("ume.roles.xml_files", "*role.xml");
		if (xmlFileList == null || "".equals(xmlFileList)) {
			myLoc.warningT(methodName, "No role xml files specified!");
			// Null means no files, and loadXMLFiles treats it the same as an empty array.
			return null;
		}
		StringTokenizer strt = new StringTokenizer(xmlFileList, MULTIVALUE_SEPARATOR);

		// cache all files from the permission_files directory
		String[] allFileNames = null;
		try {
			allFileNames = UMFactory.getUMFileIO().getFiles();
		} catch (IOException exc) {
			myLoc
					.traceThrowableT(Severity.WARNING,
							"Couldn't get the configuration files!", exc);
		}
		if (myLoc.beInfo()) {
			myLoc.infoT(methodName, ((allFileNames != null) ? allFileNames.length : 0)
							+ " configuration files found");
		}

		Set xmlFiles = new HashSet();
		while (strt.hasMoreTokens()) {
			String fileName = strt.nextToken().trim();
			// A leading "*" means a suffix match over the known files. Example: "*Role.XML"
			// matches "x/myrole.xml". Other tokens are added without checking that the file
			// exists.
			if (fileName.startsWith("*")) {
				if (allFileNames != null) {
					// search all filenames for matches
					fileName = fileName.substring(1).toLowerCase(Locale.ENGLISH);
					for (int i = 0; i < allFileNames.length; i++) {
						if (allFileNames[i].toLowerCase(Locale.ENGLISH).endsWith(fileName)) {
							xmlFiles.add(allFileNames[i]);
						}
					}
				}
			} else {
				// add the name without doing further checks
				xmlFiles.add(fileName);
			}
		}
		// add all files from the permissions_file directory
		if (allFileNames != null) {
	        // Files in the permission folder are always included, whatever the property says. The
	        // set removes names that appear twice.
	        for (int i = 0; i < allFileNames.length; i++) {
	            if (allFileNames[i].toLowerCase(Locale.ENGLISH).startsWith(ROLE_FILES_FOLDER)) {
	                myLoc.infoT(methodName, "found role XML file: " + allFileNames[i]); 
	                xmlFiles.add(allFileNames[i]);
	            }
	        }
		}
		int size = xmlFiles.size();
		myLoc.exiting(methodName, (size + " role XML files found"));
		return (String[]) xmlFiles.toArray(new String[size]);
	}

	private static void checkXMLFile(final String xmlFileName, InputStream xmlStream)
			throws UMException {
		final String methodName = "checkXMLFile(String,InputStream)";
		myLoc.entering(methodName);
		try {
            ClassLoader current = Thread.currentThread().getContextClassLoader();
            ClassLoader mine = XMLServiceRepository.class.getClassLoader();
            if(mine == null){
                mine = ClassLoader.getSystemClassLoader();
            }
            DocumentBuilderFactory factory;
            try {
                // The factory is looked up with this class's loader as the context loader, so the
                // parser implementation comes from this class's side. The caller's loader is
                // restored even if the lookup fails.
                Thread.currentThread().setContextClassLoader(mine);
                factory = DocumentBuilderFactory.newInstance();
            } finally {
                Thread.currentThread().setContextClassLoader(current);
            }
            disableExternalEntities(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document domDocument = builder.parse(xmlStream);
			Element rootElement = domDocument.getDocumentElement();
			if (null == rootElement
					|| !(DOM_SERVICE_ELEM.equals(rootElement.getNodeName()))) {
				throw new UMException("The file \"" + xmlFileName
						+ "\" is not a proper access control file!");
			}
			// create the service instance
			getServiceInstance(
                    ROLE_FILES_FOLDER + xmlFileName,
                    rootElement, null);
		} catch (SAXParseException ex) {
			String msg = "SAX parse error in file " + xmlFileName
					+ " at line " + ex.getLineNumber() + ", col "
					+ ex.getColumnNumber() + "!";
			myLoc.traceThrowableT(Severity.ERROR, methodName, msg, ex);
			throw new UMException(ex, msg);
		} catch (Exception ex) {
			String msg = "Scaning file \"" + xmlFileName + "\" failed!";
			myLoc.traceThrowableT(Severity.ERROR, methodName, msg, ex);
			throw new UMException(ex, msg);
		}
	}

	private static void parseAndDeployActionsFile(String componentName, InputStream xmlStream)
			throws UMException {
		final String methodName = "parseAndDeployActionsFile(String,InputStream)";
		myLoc.entering(methodName);
		try {
            ClassLoader current = Thread.currentThread().getContextClassLoader();
            ClassLoader mine = XMLServiceRepository.class.getClassLoader();
            if(mine == null){
                mine = ClassLoader.getSystemClassLoader();
            }
            DocumentBuilderFactory factory;
            try {
                Thread.currentThread().setContextClassLoader(mine);
                factory = DocumentBuilderFactory.newInstance();
            } finally {
                Thread.currentThread().setContextClassLoader(current);
            }
            disableExternalEntities(factory);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document domDocument = builder.parse(xmlStream);
            
			Element rootElement = domDocument.getDocumentElement();
			if (null == rootElement
					|| !(DOM_SERVICE_ELEM.equals(rootElement.getNodeName()))) {
				throw new UMException("The actions.xml file for component \"" + componentName
						+ "\" is not a proper access control file!");
			}
			// create the service instance
			IService service = (IService) getServiceInstance(
                    ROLE_FILES_FOLDER + componentName,
                    rootElement, null);
            String serviceName = service.getName();
            String appTitle = null;
            // A service name that differs from the component name becomes the title of every
            // Action in the file.
            if (!serviceName.equals(componentName)) {
                appTitle = serviceName;
            }
			
            // get all existing Actions for component.
            // these Actions should be deleted if they are not redeployed.
            String contextID = createContextIDFromComponentName(componentName);
            IActionFactory af = InternalUMFactory.getActionFactory();
            String[] contextParts = ActionFactory.splitContextID(contextID);
			Set toDeleteOldActnIDs = null;
			try {
                if (myLoc.beInfo()) {
                    myLoc.infoT(methodName, "Getting existing Actions for context " + contextID);
                }
                String[] oldActions = af.searchActions(contextParts[0],
						contextParts[1], contextParts[2],
						'N', null);
				// If this search fails, the set stays null and no old Actions are deleted for this
				// deployment.
				toDeleteOldActnIDs = new HashSet(oldActions.length);
				for (int i = 0; i < oldActions.length; i++) {
                    if (myLoc.beDebug()) {
                        myLoc.debugT(methodName, "Existing Action: " + oldActions[i]);
                    }
					toDeleteOldActnIDs.add(oldActions[i]);
				}
			} catch (ActionException exc) {
                if (myLoc.beWarning()) {
                    myLoc.traceThrowableT(Severity.WARNING, methodName, "Couldn't get existing Actions for context " + contextID, exc);
                }
			}
			
			// Read all Actions from the XML file. Update the Action, if it exists already.
            // Otherwise create them. the UniqueIDs need to be stored at the ServiceAction.
            // Redeployed Actions are taken out of the set of Actions to be deleted.
            Iterator actions = service.getServiceActions();
            while (actions.hasNext()) {
                XMLServiceAction xmlAction = (XMLServiceAction) actions.next();
                String actionName = xmlAction.getName();
                IAction action;
                try {
                    // newAction throws when the Action already exists, and that exception is taken
                    // as the update path. Only updated Actions are removed from the delete set;
                    // new ones were never in it.
                    action = af.newAction(contextID, 'N', actionName);
                    if (myLoc.beInfo()) {
                        myLoc.infoT(methodName, "Created new Action for " + componentName + " : " + actionName);
                    }
                } catch (ActionException exc) {
                    action = af.getAction(contextID, 'N', actionName);
                    if (myLoc.beInfo()) {
                        myLoc.infoT(methodName, "Updating Action for " + componentName + " : " + actionName);
                    }
                    // delete all permissions
                    action.resetPermissions();
                    if (toDeleteOldActnIDs != null) {
                        toDeleteOldActnIDs.remove(action.getUniqueID());
                    }
                }
                if (appTitle != null) {
                    action.setTitle(appTitle);
                }
                // add description for each supported language
                Iterator locals = xmlAction.getLocaleString().getLocales();
                while (locals.hasNext()) {
                    String localeID = (String) locals.next();
                    // Only locale IDs of at most two characters, such as "en" or "de", are used.
                    // Longer IDs such as "en_US" are skipped, because new Locale would read them
                    // as a language code.
                    if (localeID.length() <= 2) {
                        Locale locale = new Locale(localeID);
                        String desc = xmlAction.getLocaleString().get(locale);
                        action.setDescription(locale, desc);
                    }
                }
                // Add the read permissions to the Action.
                Iterator permsData = xmlAction.getPermissions();
                while (permsData.hasNext()) {
                    PermissionData permData = (PermissionData) permsData.next();
                    action.addPermission(permData);
                }
                if (myLoc.beDebug()) {
                    myLoc.debugT(methodName, "Action principal: " + ((Action) action).logPrincipal());
                }
                // save the Action
                action.save();
                action.commit();
                // Stores the unique ID (a new Action has it once committed) on the parsed action so
                // role templates built from the same service can refer to the saved Action.
                xmlAction.uniqueId = action.getUniqueID(); // set UniqueID at ServiceAction, to store the mapping
            } // end of action loop
            
            // create or update the UME roles of the role templates
            Map defaultRoles = createDefaultRoles(contextParts[0], contextParts[1], service);
            
            // delete all old Actions, which haven't been redeployed
            if (toDeleteOldActnIDs != null && toDeleteOldActnIDs.size() > 0) {             
                String[] deleteActnIDs = new String[toDeleteOldActnIDs.size()];
                deleteActnIDs = (String[]) toDeleteOldActnIDs.toArray(deleteActnIDs);
                try {
                    af.deleteActions(deleteActnIDs);
                    // This runs only when deleteActions succeeded. If the delete fails, role
                    // assignments of those Actions stay as they are.
                    removeActionAssignments(deleteActnIDs, defaultRoles);
                } catch (ActionException exc) {
                    myLoc.traceThrowableT(Severity.WARNING, methodName, "Couldn't delete old (not redeployed) Actions", exc);
                }
            }
		} catch (SAXParseException ex) {
			String msg = "SAX parse error in file " + componentName
					+ " at line " + ex.getLineNumber() + ", col "
					+ ex.getColumnNumber() + "!";
			myLoc.traceThrowableT(Severity.ERROR, methodName, ex);
			throw new UMException(ex, msg);
		} catch (Exception ex) {
			String msg = "Scaning file \"" + componentName + "\" failed!";
			myLoc.traceThrowableT(Severity.ERROR, methodName, msg, ex);
			throw new UMException(ex, msg);
		}
	}
    
                
    public static String createContextIDFromComponentName(String componentName) {
        if (componentName == null || componentName.length() == 0) {
            return null;
        }
        if (componentName.equals("defaultContext")) {
            // admin roles : for such template fixed context is defined
            return componentName;
        }
        // Example: "app/x" is kept unchanged, "sap.com_foo" becomes "sap.com/foo", and "foo"
        // becomes "sap.com/foo". Null or empty input gives null.
        int appNamePos = componentName.indexOf('/');
        if (appNamePos > -1) {
            // we have the new structure
            return componentName;
        } else {
            // we have an old component name structure, to be backward compatible
            // we have to produce the context name by the new rules
            if (componentName.startsWith(DEFAULT_VENDOR + "_")) {
                // sap.com application have such long prefix
                return DEFAULT_VENDOR + "/" + componentName.substring(DEFAULT_VENDOR.length() + 1);
            }	
            return DEFAULT_VENDOR + "/" + componentName;				
        } 
    }

	private static Map createDefaultRoles(String vendor, String application, IService service) {
		final String methodName = "createDefaultRoles()";
        myLoc.debugT(methodName, "Looking up for role templates of service " + service);
        IRoleFactory roleFactory = UMFactory.getRoleFactory();
        Iterator roleTempIter = service.getRoleTemplates();
        Map defaultRoles = new HashMap();
        while (roleTempIter.hasNext()) {
            IRoleTemplate roleTemplate = (IRoleTemplate) roleTempIter.next();
            IRole role = null;
            String roleName = roleTemplate.getName();
            try {
                // get role by unique name or create it
                role = roleFactory.getRoleByUniqueName(roleName);
                // to avoid inconsistent writes, get immediately the mutable object
                role = roleFactory.getMutableRole(role.getUniqueID());
                myLoc.infoT(methodName, "Updating role " + roleName);
            } catch (UMException exc) {
                myLoc.traceThrowableT(Severity.DEBUG, methodName, "Couldn't get role: " + roleName, exc);
                // Roles under the PCD prefix are never created here. The template is skipped,
                // including its Actions.
                if (roleName.toLowerCase(Locale.ENGLISH).startsWith(RemoteRolesDataSource.PCD_UNIQUE_NAME_PREFIX)) {
                    // role names from PCD start with a fix prefix 
                    myLoc.warningT(methodName, "The application/service '" + application
                            + "' definded the default role '" + roleName + "'. This PCD role "
                            + "doesn't exist on the system! And because "
                            + "of SAP role naming conventions it won't be created as UME role!");
                    // not a configuration error, we have to use such role to define permissions,
                    // but the PCD mapping is for deployment done by the responsible team 
                    continue;
                } else {
                    try {
                        myLoc.infoT(methodName, "Creating role " + roleName);
                        // roles of the default vendor have to follow the SAP role naming conventions
                        if (DEFAULT_VENDOR.equals(vendor)) {
                            // Under the default vendor, names without the prefix or not in upper
                            // case only log a warning, and the role is still created.
                            // Administrator, Everyone and Guest are exempt even from the warning.
                            if (!roleName.startsWith(ROLE_PREFIX) || !roleName.equals(roleName.toUpperCase(Locale.ENGLISH))) {
                                // checks the default roles
								boolean defaultRole = false;
                                for (DEFAULT_ROLES defRole : DEFAULT_ROLES.values()) {
									if (defRole.name().equals(roleName)) {
										defaultRole = true;
										break;
									}
								}
								if (!defaultRole) {
	                            	myLoc.warningT(methodName, "The application/service '" + application
                                        	+ "' deployed the UME role '" + roleName + "'. It doesn't comply " 
                                        	+ "with the SAP role naming conventions! "
                                        	+ "The role names have to start with '" + ROLE_PREFIX + "' and "
                                        	+ "have to be in uppper case!");
								}
                            }
                        }
                        role = roleFactory.newRole(roleName);
                        role.setDescription(roleTemplate.getDescription(Locale.getDefault()));
                        // add attribute for detecting the deployed roles
                        role.setAttribute("com.sap.security.core.usermanagement",
                                                    ATTR_DEPLOYED, new String[]{"true"});
                    } catch(UMException ex) {
                        // On failure the role stays null and the template's Actions are not
                        // assigned.
                        myLoc.warningT(methodName, "Role creation failed :" + roleName);
                        // the role have to be skipped
                    }
                }
            }
            
            // add all Actions of the role template to the UME role
            // the PermissionRoles will do certain checks and processing on the roles
            if (role != null) {
                myLoc.debugT(methodName, "Adding actions of role template " + roleName);
                Iterator actionIter = roleTemplate.getServiceActions();
                while (actionIter.hasNext()) {
                    PermissionRoles.addAction(role, (IAction) actionIter.next());
                }
                try {
                    role.save();
                    role.commit();
                    // Keyed by unique ID, the same key used when roles are looked up from search
                    // results.
                    defaultRoles.put(role.getUniqueID(), role);
                } catch (UMException exc) {
                    myLoc.traceThrowableT(Severity.ERROR, methodName, "Error at committing default role: " + roleName, exc);
                }
            }
        }
        return defaultRoles;
    }

	private static IPrincipal getVersionObject(String componentName) throws UMException {
		final String methodName = "getVersionObject(String)";
		// search version principal of component
		IPrincipalSearchFilter sf = new PrincipalSearchFilter(VERSION_TYPE);
		sf.setSearchAttribute(ACTIONS_NAMESPACE, COMP_NAME_ATTR, componentName,
						0, false);
		IPrincipalFactory pFactory = UMFactory.getPrincipalFactory();
		ISearchResult sr = pFactory.searchPrincipals(sf);
		// No principal at all is a normal first deployment. More than one is treated as an error,
		// because the hash check could not choose between them.
		if (sr.size() == 0) {
			if (myLoc.beInfo()) {
				myLoc.infoT(methodName, "No Version principal defined for componentName:  "
								+ componentName);
			}
			return null;
		} else if (sr.size() > 1) {
			String msg = "Version principal with the given componentName is not unique!";
			myLoc.warningT(methodName, msg);
			throw new DuplicateKeyException(msg);
		}
		String uniqueID = (String) sr.next();
		// Loads only the component name and hash attributes, as set up in the static block at the
		// end of the class.
		return pFactory.getPrincipal(uniqueID, versionAttrList);
	}
    
	public static void deployActionsFile(String componentName, InputStream xmlFileStream) {
		final String methodName = "deployActionsFile(String,InputStream)";
		if (componentName == null || xmlFileStream == null) {
			return;
		}
		try {
			myLoc.infoT(methodName, "Deploying Actions XML file for application " + componentName);
			// Appends ".xml" when it is missing; deployActionsXMLFile strips it again, so either
			// form of name reaches the same component.
			if (componentName.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
                // nothing to do
            } else {
                componentName += ".xml";
            }
			deployActionsXMLFile(componentName, xmlFileStream);
		} catch (UMException exc) {
			myLoc.traceThrowableT(Severity.ERROR, methodName, "Deployment of XML file wasn't successful!", exc);
		}
	}

	/**
	 * Synchronized together with undeployActionsFile, so hash checks, Action updates and version
	 * principal writes for different deployments never overlap.
	 */
	public static synchronized void deployActionsXMLFile(String componentName, InputStream xmlFileStream)
			throws UMException {
		final String methodName = "deployActionsXMLFile(String,InputStream)";
		if (componentName == null || xmlFileStream == null) {
			throw new UMException("componentName and xmlFileStream must not be null!");
		}
		
		if (componentName.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
            componentName = componentName.substring(0, componentName.length() - 4);
        }
		
		myLoc.infoT(methodName, "Deploying Actions XML file for component: "	+ componentName);
		// first check, if the XML file was changed for this component, if not do nothing
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		int element;
		try {
			// The stream is read into memory in full, because it is parsed twice and also hashed.
			// This method does not close it.
			while ((element = xmlFileStream.read()) != -1) {
				oStream.write(element);
			}
		} catch (IOException exc) {
			String msg = "Deployment of XML file wasn't successful; input stream was corrupt!";
			myLoc.traceThrowableT(Severity.ERROR, methodName, msg, exc);
			throw new UMException(exc, msg);
		}
		byte[] xmlFileArray = oStream.toByteArray();
		// create mesage hash value
		byte[] md5HashBytes = Util.createMD5HashValue(xmlFileArray);
		String md5Hash = null;
        String md5HashEnc = null;
        try {
        	// Decoding the raw MD5 bytes as UTF-8 does not give a reliable text form; it is kept
        	// only to compare against hash values stored in that form.
        	md5Hash = new String(md5HashBytes, "UTF-8");
			md5HashEnc = null;
        } catch (UnsupportedEncodingException uee) {
			myLoc.errorT(methodName, "UTF-8 is not supported!");
			throw new RuntimeException(uee);
	    }
		try {
			md5HashEnc = new String(Base64.encode(md5HashBytes), "UTF-8");
		} catch (Exception e) {
			myLoc.traceThrowableT(Severity.WARNING, methodName, "Couldn't encode hash value!", e);
		}
		if (myLoc.beDebug()) {
			myLoc.debugT(methodName, "MD5 hash value for xml file of component '" 
							+ componentName + "' is: " + md5HashEnc);
		}
		
		// now check the version object
		boolean saveVersionObj = true;
		IPrincipal versPrincipal = null;
		try {
			versPrincipal = getVersionObject(componentName);
			if (versPrincipal != null) {
				String[] hashValue = versPrincipal.getAttribute(ACTIONS_NAMESPACE, HASH_VALUE_ATTR);
				// Skips redeployment when the stored hash matches either the raw UTF-8 decoding of
				// the MD5 bytes or their Base64 form; the Base64 form is what gets written back
				// below. If Base64 encoding failed above, md5HashEnc is null and this comparison
				// throws once the raw match fails.
				if (hashValue != null && hashValue.length > 0 && (md5Hash.equals(hashValue[0]) || md5HashEnc.equals(hashValue[0]))) {
					// the Actions for the application were already deployed
                    if (myLoc.beInfo()) {
                        myLoc.infoT(methodName,
                                "Actions don't need to be updated for component: " + componentName);
                    }
					return;
				}
			}
		} catch (UMException exc) {
			myLoc.traceThrowableT(Severity.WARNING, methodName, "Exception occurred at getting version principal", exc);
			// A failed version lookup still deploys the Actions, but the hash is not stored, so
			// the next load deploys the file again.
			saveVersionObj = false;
		}

		myLoc.debugT(methodName, "Actions XML file was changed; Actions need to be updated for component: "
						+ componentName);
		// check the XML file
		checkXMLFile(componentName, new ByteArrayInputStream(xmlFileArray));
        // to assure the transaction behavior
		TransactionTicket ticket = null;
		// The previous hook-in flag is kept so the finally block can restore it; this deployment
		// itself always runs with hook-in set to true.
		boolean hookInFlag = InternalUMFactory.getHookInRunningTransaction();
		try {
			// getTxTicket runs while the hook-in flag still has the caller's value, so it joins an
			// already running transaction or opens a new one depending on that value.
			ticket = getTxTicket();
			InternalUMFactory.setHookInRunningTransaction(true);
			// delete or update the actions
			parseAndDeployActionsFile(componentName, new ByteArrayInputStream(xmlFileArray));
			myLoc.debugT(methodName, "Successfully deployed UME Actions of component: " + componentName);
            if (saveVersionObj) {
                try {
                    // create or update version object
                    IPrincipalFactory pFactory = UMFactory.getPrincipalFactory();
                    IPrincipalMaint mutVersPrincipal;
                    if (versPrincipal == null) {
                        if (myLoc.beDebug()) {
                            myLoc.debugT(methodName, "Creating new version principal for component: " + componentName);
                        }
                        // create new principal with the name of component
                        mutVersPrincipal = pFactory.newPrincipal(VERSION_TYPE);
                        mutVersPrincipal.setAttribute(ACTIONS_NAMESPACE,
                                COMP_NAME_ATTR,	new String[] { componentName } );
                    } else {
                        if (myLoc.beDebug()) {
                            myLoc.debugT(methodName, "Updating version principal for component: " + componentName);
                        }
                        mutVersPrincipal = pFactory.getMutablePrincipal(versPrincipal.getUniqueID());
                    }
					// set the hash value of the xml file
					mutVersPrincipal.setAttribute(ACTIONS_NAMESPACE,
									HASH_VALUE_ATTR, new String[] {md5HashEnc});
					
					mutVersPrincipal.save();
					mutVersPrincipal.commit();
				} catch (UMException exc) {
					myLoc.traceThrowableT(Severity.WARNING, methodName,
									"Couldn't modify/create version principal for component: " + componentName, exc);
				}
			}
		} catch (UMException exc) {
			// Only marks the transaction for rollback; closeTxTicket then leaves the level without
			// committing it.
			try {
				TxManager.setRollbackOnly();
			} catch (Exception txe) {
				if (myLoc.beInfo()) {
					myLoc.traceThrowableT(Severity.INFO, methodName,
									"Couldn't mark transaction for rollback!", exc);
				}
			}
			throw new UMException(exc, "Action deployment wasn't successful!");
		} finally {
			// restore state of hookInRunningTransaction
            InternalUMFactory.setHookInRunningTransaction(hookInFlag);
            // If committing the level fails, closeTxTicket throws a UMException from the finally
            // block, and it replaces any exception thrown earlier.
            closeTxTicket(ticket);
		}

        // A missing version principal means the component was never deployed with hash tracking,
        // so a leftover uploaded file with the same name is deleted. The one exception is the UME
        // service, whose older file name is UMErole.xml.
        if (versPrincipal == null) {
            try {
                String[] files = UMFactory.getUMFileIO().getFiles();
                String filename = ROLE_FILES_FOLDER + componentName + ".xml"; 
                // to adapt to the old roles structure
                if (UME_SERVICE_NAME.equals(componentName)) {
                    filename = "UMErole.xml";
                }
                for (int i = 0; i < files.length; i++) {
                    if (files[i].equalsIgnoreCase(filename)) {
                        if (myLoc.beInfo()) {
                            myLoc.infoT(methodName, "Deleting old Actions file: "
                                    + filename);
                        }
                        UMFactory.getUMFileIO().deleteFile(filename);
                        break;
                    }
                }
            } catch (IOException exc) {
                // so we remove only old uploaded files, here it shouldn't
				// be an error
                myLoc.traceThrowableT(Severity.INFO, methodName, 
                        "The old Actions XML couldn't be deleted for application " + componentName, exc);
            }
        }
	}
	
	/**
	 * Deletes all of the component's Actions, their role assignments, its version principal and
	 * its file. Each step that fails is only logged, and the steps after it still run.
	 */
	public static synchronized void undeployActionsFile(String componentName) {
		final String methodName = "undeployActionsFile(String)";
		if (componentName == null) {
			myLoc.warningT(methodName, "componentName must not be null!");
			return;
		}
		
		if (componentName.toLowerCase(Locale.ENGLISH).endsWith(".xml")) {
            componentName = componentName.substring(0, componentName.length() - 4);
        }
		
		myLoc.infoT(methodName, "Undeploying Actions XML file for application " + componentName);
		// delete all Actions of the application and remove them from
		// all roles
		// to assure the transaction behavior
		TransactionTicket ticket = null;
		boolean hookInFlag = InternalUMFactory.getHookInRunningTransaction();
		try {
			ticket = getTxTicket();
			InternalUMFactory.setHookInRunningTransaction(true);
			try {
                // compute the context name
                String contextID = createContextIDFromComponentName(componentName);
                IActionFactory af = InternalUMFactory.getActionFactory();
                String[] contextParts = ActionFactory.splitContextID(contextID);
				String[] actions = af.searchActions(contextParts[0], contextParts[1],
								contextParts[2], 'N', null);
				if (actions.length == 0) {
					if (myLoc.beInfo()) {
						myLoc.infoT(methodName, "No Action principals found to delete");
					}
				} else {
					// Roles are not passed in here, so each role found is loaded as a mutable
					// object.
					af.deleteActions(actions);
                    removeActionAssignments(actions);
				}
			} catch (ActionException aexc) {
				myLoc.traceThrowableT(Severity.WARNING, methodName, "Couldn't delete Action principals " +
								"belonging to the component " + componentName, aexc);
			}
			// remove version object
			try {
				IPrincipal versPrincipal = getVersionObject(componentName);
				if (versPrincipal != null) {
					IPrincipalFactory pFactory = UMFactory.getPrincipalFactory();
					pFactory.deletePrincipal(versPrincipal.getUniqueID());
					if (myLoc.beInfo()) {
						myLoc.infoT(methodName,
										"Version principal deleted for component " + componentName);
					}
				} else {
					if (myLoc.beInfo()) {
						myLoc.infoT(methodName, "No Version principal existed for component "
										+ componentName);
					}
				}
			} catch (UMException exc) {
				if (myLoc.beWarning()) {
                    myLoc.traceThrowableT(Severity.WARNING, methodName, "Exception occurred at deleting version principal", exc);
                }
			}
		} catch (UMException exc) {
			try {
				TxManager.setRollbackOnly();
			} catch (Exception txe) {
				if (myLoc.beInfo()) {
					myLoc.traceThrowableT(Severity.INFO, methodName, "Couldn't mark transaction for rollback!", exc);
				}
			}
			myLoc.traceThrowableT(Severity.ERROR, methodName, "Action undeployment wasn't successful!", exc);
		} finally {
			InternalUMFactory.setHookInRunningTransaction(hookInFlag);
			try {
				// Unlike deployment, a failure to commit here is logged and not rethrown.
				closeTxTicket(ticket);
			} catch (UMException exc) {
				myLoc.traceThrowableT(Severity.ERROR, methodName, "Action undeployment wasn't successful!", exc);
			}
		}
		// delete file with Action XML
		try {
			String[] files = UMFactory.getUMFileIO().getFiles();
            String filename = ROLE_FILES_FOLDER + componentName + ".xml"; 
			for (int i = 0; i < files.length; i++) {
				if (files[i].equalsIgnoreCase(filename)) {
					if (myLoc.beInfo()) {
						myLoc.infoT(methodName, "Deleting Actions file: " + filename);
					}
					UMFactory.getUMFileIO().deleteFile(filename);
					break;
				}
			}
		} catch (IOException exc) {
			// so we remove only old uploaded files, here it shouldn't be an
			// error
			myLoc.traceThrowableT(Severity.WARNING, methodName, "The Actions XML file couldn't be " +
							"deleted for component " + componentName, exc);
		}
	}

	/**
	 * Always returns true. A file that fails is logged and skipped, and the remaining files are
	 * still processed.
	 */
	public static boolean loadXMLFiles() {
		final String methodName = "loadXMLFiles()";
		if (myLoc.bePath()) {
			myLoc.entering(methodName);
		}
		// get list of all xml files from the permission_files directory
		String[] filenames = getXMLFileNames();
        if (filenames != null && filenames.length > 0) {
        	// parse and read each file to get the reference definition
        	for (int i = 0; i < filenames.length; i++) {
            	try {
	        		String filename = filenames[i];
	            	InputStream xmlStream = UMFactory.getUMFileIO().readFile(filename);
	            	// for compatibility reasons to the old roles structure 
	            	// we need to cut out the role file folder 
	            	if (filename.startsWith(ROLE_FILES_FOLDER)) {
	            		filename = filename.substring(ROLE_FILES_FOLDER.length());
	            	}
            	    // Whether the stream gets closed is left to the code it is passed to.
            	    deployActionsXMLFile(filename, xmlStream);
            	} catch (Exception ex) {
		            myLoc.traceThrowableT(Severity.ERROR, methodName, "Load of role xml files failed for: " 
		            				+ filenames[i], ex);
	            	SimpleLogger.log(Severity.ERROR, myCat, myLoc, "ASJ.umecore.000039",
	            			"The role XML file {0} is not valid!", new Object[] { filenames[i] });
	            	continue;
            	}
	        }
        }
		myLoc.exiting(methodName);
		return true;
	}

    /**
     * This method can be used to remove Action assignments from all Roles
     * containing them. Deployed Roles without Actions anymore will be deleted.
     * 
     * @param actionIDs IDs of the Actions to be removed from Roles
     */
    public static void removeActionAssignments(String[] actionIDs) {
        removeActionAssignments(actionIDs, null);
    }
    
    /**
     * This method can be used to remove Action assignments from all Roles
     * containing them. Deployed Roles without Actions anymore will be deleted. In
     * together to the actionIDs also a Map of cached Roles can be passed. The
     * roles in the cache will be used to avoid re-loading of roles, and also to
     * avoid possible inconsistent writes of Attributes.
     * 
     * @param actionIDs IDs of the Actions to be removed from Roles
     * @param roles Map of IRole objects, which will be used as source to
     *        get roles and not from the data source
     */
    private static void removeActionAssignments(String[] actionIDs, Map roles) {
        final String methodName = "removeActionAssignments(String[],Map)";

        // Null or empty input does nothing.
        if (actionIDs == null || actionIDs.length == 0) {
            myLoc.infoT(methodName, "No Action IDs were passed!");
            return;
        }

        int size = actionIDs.length;
        IRoleSearchFilter sf = new RoleSearchFilter();
        // Each action ID is added as its own search attribute. The search method setting decides
        // how these conditions are combined.
        sf.setSearchMethod(1);
        // search all Roles with a permission assigned
        for (int i = 0; i < size; i++) {
            if (actionIDs[i] != null) {
                sf.setSearchAttribute("com.sap.security.core.role", "actions",
                        actionIDs[i], 0, false);
            }
        }
        // Empty only when every entry in the array was null.
        if (sf.isEmpty()) {
            myLoc.infoT(methodName, "No roles found that have these Actions assigned!");
            return;
        }
        try {
            IRoleFactory rf = UMFactory.getRoleFactory();
            ISearchResult sr = rf.searchRoles(sf);
            // remove the action ID from all found roles
            Set actionSet = new HashSet(size);
            // create set of Action IDs for comparison
            for (int i = 0; i < size; i++) {
                actionSet.add(actionIDs[i]);
            }
            while (sr.hasNext()) {
                IRole role = null;
                String roleID = (String) sr.next();
                if (roles != null) {
                    // use the cached roles to avoid new read and inconsistent writes
                    role = (IRole) roles.get(roleID);
                }
                if (role == null) {
                    // get mutable role object
                    role = rf.getMutableRole(roleID);
                    myLoc.debugT(methodName, "Found role: " + roleID);
                } else {
                    myLoc.debugT(methodName, "Found role in cached role map: " + roleID);
                }
                
                // get all Actions of the role
                String actions[] = role.getAttribute("com.sap.security.core.role",
                        "actions");
                int nrOfActions = (actions != null) ? actions.length : 0;
                
                // comparing the sets
                Set roleActions = new HashSet(nrOfActions);
                for (int i = 0; i < nrOfActions; i++) {
                    roleActions.add(actions[i]);
                }
                // This is true when every Action of the role is being removed, and also when the
                // role has no Actions at all.
                if (actionSet.containsAll(roleActions)) {
                    // all Action's were removed from Role -> delete role
                    String[] deployed = role.getAttribute("com.sap.security.core.usermanagement",
                            ATTR_DEPLOYED);
                    // Only roles marked as deployed are deleted. Other roles keep existing and
                    // just lose their actions attribute.
                    if (deployed != null && deployed.length > 0 && deployed[0].equalsIgnoreCase("true")) {
                        // delete the role
                        rf.deleteRole(roleID);
                        myLoc.debugT(methodName, "Deleted empty deployed role: " + role.getUniqueName());
                    } else {
                        // only remove the last Action from the Role, because deleting the role
                        // is a dangerous operation if possibly other Action still exist
                        role.setAttribute("com.sap.security.core.role",
                                "actions", null); // null will remove all
                        role.save();
                        role.commit();
                        myLoc.debugT(methodName, "Removed all remaining Actions of role: "
                                + role.getUniqueName());
                    }
                } else {
                    // only some of the Actions have to be removed from Role
                    for (int i = 0; i < nrOfActions; i++) {
                        if (actionSet.contains(actions[i])) {
                            if (myLoc.beDebug()) {
                                // The exception is created only so that a stack trace appears in
                                // the debug trace.
                                myLoc.traceThrowableT(Severity.DEBUG, methodName, "Removing Action: "
                                        + actions[i] + " at role: " + roleID,
                                    new UMException("No real exception, just for debugging!"));
                            }
                            role.removeAttributeValue("com.sap.security.core.role",
                                    "actions", actions[i]);
                        }
                    }
                    role.save();
                    role.commit();
                }
            }
        } catch (UMException exc) {
            myLoc.traceThrowableT(Severity.ERROR, methodName, "Error occurred at removal of assigned Actions", exc);
        }
    }
    
	private static TransactionTicket getTxTicket() throws UMException {
		TransactionTicket ticket = null;
		try {
			// Without the transaction manager there is no ticket, and closeTxTicket does nothing.
			// With hook-in set, an already running transaction is joined; otherwise a new one is
			// always started.
			if (InternalUMFactory.useTxManager()) {
				if (InternalUMFactory.getHookInRunningTransaction()) {
					ticket = TxManager.required();
				} else {
					ticket = TxManager.requiresNew();
				}
			}
			return ticket;
		} catch (Exception e) {
			throw new UMException(e);
		}
	}

	private static void closeTxTicket(TransactionTicket ticket) throws UMException {
		if (ticket != null) {
			try {
				try {
					// A level marked for rollback is left without a commit, so leaveLevel ends it
					// without keeping its changes.
					if (TxManager.isTxMarkedRollback()) {
						// exit with rollback
					} else {
						TxManager.commitLevel(ticket);
					}
				} finally {
					TxManager.leaveLevel(ticket);
					ticket = null;
				}
			} catch (Exception e) {
				throw new UMException(e);
			}
		}
	}

	/**
	 * Fixed list of attributes loaded for version principals. Each attribute is read with one
	 * value.
	 */
	static private AttributeList versionAttrList = new AttributeList();

	static {
		versionAttrList.addAttribute(ACTIONS_NAMESPACE, COMP_NAME_ATTR, 1);
		versionAttrList.addAttribute(ACTIONS_NAMESPACE, HASH_VALUE_ATTR, 1);
	}
    
}
