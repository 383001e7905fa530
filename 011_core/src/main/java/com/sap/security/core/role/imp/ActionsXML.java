package com.sap.security.core.role.imp;

import com.sap.security.api.UMException;
import com.sap.security.core.role.PermissionData;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXParseException;

/**
 *  This class is the interface to the actions.xml file. The content of the file will be loaded via the loadXML() method.
 *  With the access methods all the information can be queried.
 */
public class ActionsXML {
	//current version id
	public static final String VERSIONSTRING= "$Id: //engine/j2ee.ume/NW730CORE_07_REL/src/com.sap.security.core.sda/_tc~sec~ume~core/java/com/sap/security/core/role/imp/ActionsXML.java#1 $ from $DateTime: 2012/01/11 08:02:30 $ ($Change: 182938 $)";

	//Location to print trace messages from this class
	private static Location myLoc= Location.getLocation(ActionsXML.class);

	//the name of the dom document elements
	private static final String DOM_SERVICE_ELEM = "BUSINESSSERVICE";
	private static final String DOM_ACTION_ELEM = "ACTION";
	private static final String DOM_PERMISSION_ELEM = "PERMISSION";
	private static final String DOM_DESCRIPTION_ELEM = "DESCRIPTION";
	//the name of the dom document attributes
	private static final String DOM_NAME_ATTR = "NAME";
	private static final String DOM_VALUE_ATTR = "VALUE";
	private static final String DOM_CLASS_ATTR = "CLASS";
	private static final String DOM_LOCALE_ATTR = "LOCALE";

	private Map actionsMap= null; 			//stores all actions defined in the actions.xml file

	private Map permissionsMap= null;	//permissions defined in the actions.xml file

	private int nrOfPermission= 0;		//id for permission

	/**
	 * Default Constructor.
	 */
	public ActionsXML() {}


	/**
	 * Initializes the class with the XML file from the InputStream.
	 *
	 * @param actionsFile An InputStream that contains the content of the actions.xml file
	 */
	public void loadXML(InputStream actionsFile) throws UMException {
		// The name passed to the trace calls differs from the method name; it stays as it is so
		// existing log entries keep matching.
		final String methodName= "init(InputStream)";

		//check if the actions.xml file exists, if not, we don't need to continue
		if (actionsFile == null) {
			myLoc.infoT(methodName, "No actions.xml file available!");
			return;
		}
		try {
			Document domDocument;

			// ---- Parse the file 'actions.xml' ----//
			// Initialize a valid parser for reading the file
			DocumentBuilder builder;
			// Variable to store the root element of the XML document
			Element	rootElement;

			// DocumentBuilderFactory.newInstance looks up its implementation through the thread's
			// context class loader. The loader of this class is set for the lookup only, so the
			// parser comes from where ActionsXML itself was loaded.
			ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
			ClassLoader myLoader = ActionsXML.class.getClassLoader();
			// A null class loader means the bootstrap loader. Passing null as the context loader
			// would change how the lookup works, so the system loader is used in its place.
			if(myLoader == null)
			  myLoader = ClassLoader.getSystemClassLoader();
			DocumentBuilderFactory fact;
			try
			{
			  Thread.currentThread().setContextClassLoader(myLoader);
			  fact = DocumentBuilderFactory.newInstance();
			}
			finally
			{
			  // The caller's context class loader is restored in finally, so the thread is left
			  // unchanged even when the factory lookup throws.
			  Thread.currentThread().setContextClassLoader(currentLoader);
			}

			//this flag tells the parser to not include comments in the parsed document
			fact.setIgnoringComments(true);
			//this flag tells the parser to not create an TextNode for each space, tab and enter in the document
			//the root element with all sub elements don't have a text content, they just have tow ot more child
			//elements
			fact.setIgnoringElementContentWhitespace(true);
			//external entities are not resolved while reading the actions.xml file
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Together with the line above, this keeps the parser from fetching external entities
			// while the file is read. Both features must be set before newDocumentBuilder is
			// called, or they have no effect on the builder.
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			//get the parser for reading the actions.xml file
			builder = fact.newDocumentBuilder();

			//parse the InputStream into a DOM document
			domDocument = builder.parse(actionsFile);

			//store the document element
			rootElement = domDocument.getDocumentElement();
			// Only a file whose root element is BUSINESSSERVICE is accepted. The name check is
			// exact and case-sensitive.
			if ((null == rootElement) || !DOM_SERVICE_ELEM.equals(rootElement.getNodeName())) {
				throw new UMException( "The file 'actions.xml' is not a proper access control file!" );
			}
			// getElementsByTagName searches all descendants, not just direct children, so ACTION
			// elements nested at any depth are read as well.
			NodeList nodeList = rootElement.getElementsByTagName(DOM_ACTION_ELEM);
			//initialize variables
			actionsMap= new HashMap(nodeList.getLength());
			permissionsMap= new HashMap();

			//read in every action
			for (int k = 0; k < nodeList.getLength(); k++) {
				Node actionNode= nodeList.item(k);
				if (actionNode instanceof Element)
					handleActions((Element)actionNode);
			}
		}
		catch (SAXParseException ex) {
			// The parse position from the exception is logged before it is wrapped. UMException
			// callers only see the wrapped cause.
			myLoc.errorT(methodName, "SAX parse error in file 'actions.xml' at line " + ex.getLineNumber() + ", col " + ex.getColumnNumber() + "!"+ex.toString());
			throw new UMException(ex);
		}
		catch (Exception ex) {
			myLoc.errorT(methodName, "Scanning file 'actions.xml' failed!"+ex.toString());
			throw new UMException(ex);
		}
	} // end method loadXML



	/**
	 * Returns all action names defined in the actions.xml.
	 *
	 * @return All actions defined in the actions.xml file.
	 */
	public String[] getActionNames() {
		if (actionsMap != null && actionsMap.size() > 0) {
			String[] actionKeys= new String[actionsMap.size()];
			// The order follows the HashMap, so it is not the order of the file and can change
			// between runs. toXML inherits this order.
			actionKeys= (String[])actionsMap.keySet().toArray(actionKeys);
			return actionKeys;
		}
		else
			return new String[0];
	}

	/**
	 * Returns the description of the action.
	 *
	 * @param actionName The action for which the description should be returned
	 *
	 * @return The description of the action.
	 */
	public String getActionDescription(String actionName) {
		if (actionsMap != null)
			return (String)actionsMap.get(actionName);
		else
			return null;
	}

	/**
	 * Returns all permission ids defined for the specified action.
	 *
	 * @param actionName The action for which the PermissionIDs should be returned
	 *
	 * @return The PermissionIDs defined for the action.
	 */
	public String[] getPermissionsOfAction(String actionName) {
		// An action can own permissions only after the first permission has been stored, so an
		// empty map means no action has any.
		if (permissionsMap != null && permissionsMap.size() > 0) {
			String[] permissionKeys= new String[permissionsMap.size()];
			permissionKeys= (String[])permissionsMap.keySet().toArray(permissionKeys);
			//we get all Keys of all permission, so now find the permission that
			//belong to the actionName (the IDs have the form actionName_number)
			List actionPerm= new ArrayList();
			for (int i= 0; i < permissionKeys.length; i++) {
				// IDs have the form actionName_counter, so the text before the last underscore is
				// the action name. Underscores inside action names therefore still match:
				// "Supplier_Direct_User_27" belongs to "Supplier_Direct_User".
				int separator= permissionKeys[i].lastIndexOf('_');
				if (separator >= 0 && permissionKeys[i].substring(0, separator).equals(actionName))
					actionPerm.add(permissionKeys[i]);
			}
			//convert the list back into an array
			permissionKeys= new String[actionPerm.size()];
			permissionKeys= (String[])actionPerm.toArray(permissionKeys);
			return permissionKeys;
		}
		else
			return new String[0];
	}

	/**
	 * Returns the permission implementing class defined in the actions.xml file for the specified permission.
	 *
	 * @param permissionID
	 *
	 * @return The permission implementing class for the specified permission.
	 */
	public String getClassOfPermission(String permissionID) {
		// permissionsMap is only created by loadXML or addPermission, and this line uses it
		// directly. This also applies to the two getters below.
		PermissionData perm= (PermissionData)permissionsMap.get(permissionID);
		if (perm != null)
			return perm.getClazz();
		else {
			// The logged method name differs from the real one. It stays as it is so existing log
			// entries keep matching. This also applies to the two getters below.
			myLoc.infoT("getPermissionClassByPermission(String)", "Couldn't get permission for ID: " + permissionID);
			return null;
		}
	}

	/**
	 * Returns the name of the specified permission.
	 *
	 * @param permissionID
	 *
	 * @return The name of the specified permission.
	 */
	public String getNameOfPermission(String permissionID) {
		PermissionData perm= (PermissionData)permissionsMap.get(permissionID);
		if (perm != null)
			return perm.getName();
		else {
			myLoc.infoT("getPermissionNameByPermission(String)", "Couldn't get permission for ID: " + permissionID);
			return null;
		}
	}

	/**
	 * Returns the value of the specified permission.
	 *
	 * @param permissionID
	 *
	 * @return The value of the specified permission.
	 */
	public String getValueOfPermission(String permissionID) {
		PermissionData perm= (PermissionData)permissionsMap.get(permissionID);
		if (perm != null)
			return perm.getValue();
		else {
			myLoc.infoT("getPermissionValueByPermission(String)", "Couldn't get permission for ID: " + permissionID);
			return null;
		}
	}

	/**
	 * Adds an new action into the XML file. The description can be set with the setActionDescription() method,
	 * and permissionIDs can be added via the addPermission() method. This methods must be called before the
	 * file is saved!
	 *
	 * @param actionName  New action name
	 *
	 * @return Returns true if the method has created the new action, false if the action already exists in the service.
	 */
	public boolean addAction(String actionName) {
		//check if the for the service defined actions tag already exists, otherwise create it now
		if (actionsMap == null)
			actionsMap= new HashMap();

		//check if the action already exists in this service
		if (actionsMap.containsKey(actionName))
			return false;
		else {
			//create the action version of the service
			actionsMap.put(actionName, null);
			return true;
		}
	}

	/**
	 * Sets the description text for the specified action.
	 *
	 * @param actionName 			 Action for with the description should be set
	 * @param actionDescription The new description text
	 */
	public void setActionDescription(String actionName, String actionDescription) {
		//check if the action already exists in this service
		if (actionsMap != null && actionsMap.containsKey(actionName))
			actionsMap.put(actionName, actionDescription);
	}

	/**
	 * Adds a new permission for the specified action.
	 *
	 * @param actionName  Action for with the new permission should be defined
	 * @param permissionClass  Java class implementing the permission, e.g. com.sap.security.core.role.SAPWorkspacePermission
	 *
	 * @return The permissionID of the new permission or null, if the action doesn't exists
	 */
	public String addPermission(String actionName, String permissionClass) {
		if (actionsMap != null && actionsMap.containsKey(actionName)) {
			// A new permission has only a class. Name and value are filled in later through
			// setPermissionName and setPermissionValue.
			PermissionData permission= new PermissionData(permissionClass, null, null);
			// The counter is shared by all actions, so IDs are unique within this instance but not
			// numbered per action. For example, A_0, A_1, then B_2.
			String permissionID= generatePermissionID(actionName);
			if (permissionsMap == null)
				permissionsMap= new HashMap();
			//store the permission into the permissionsMap under the generated ID
			permissionsMap.put(permissionID, permission);
			return permissionID;
		} else
			return null;
	}

	/**
	 * Sets the name of the specified permission.
	 *
	 * @param permissionID The ID of the permission where the name should be set
	 * @param name Name for the permission that should be set
	 */
	public void setPermissionName(String permissionID, String name) {
		//check if the permission already exists in this service
		if (permissionsMap != null && permissionsMap.containsKey(permissionID)) {
			// The entry is replaced by a new PermissionData rather than changed in place, and the
			// class and value are carried over. setPermissionValue does the same with class and
			// name.
			PermissionData perm= (PermissionData)permissionsMap.get(permissionID);
			//generate a new permission with the modified name
			permissionsMap.put(permissionID, new PermissionData(perm.getClazz(), name, perm.getValue()));
		}
	}

	/**
	 * Sets the value for the specified permission.
	 *
	 * @param permissionID The ID of the permission where the value should be set
	 * @param value The value for the permission that should be set
	 */
	public void setPermissionValue(String permissionID, String value) {
		//check if the permission already exists in this service
		if (permissionsMap != null && permissionsMap.containsKey(permissionID)) {
			PermissionData perm= (PermissionData)permissionsMap.get(permissionID);
			//generate a new permission with the modified value
			permissionsMap.put(permissionID, new PermissionData(perm.getClazz(), perm.getName(), value));
		}
	}


	/**
	 * Removes the specified permission.
	 *
	 * @param permissionID The ID of the permission that should be removed
	 */
	public void removePermission(String permissionID) {
		if (permissionsMap != null)
			permissionsMap.remove(permissionID);
	}

	/**
	 * Removes the action in the XML file. All permissions for this actions will also be removed.
	 *
	 * @param actionName
	 */
	public void removeAction(String actionName) {
		//search for the to be removed action
		if (actionsMap != null) {
			// The permissions are still found after the action is removed, because
			// getPermissionsOfAction only reads permissionsMap.
			actionsMap.remove(actionName);
			//remove all permissions for this action
			String[] permissionIDs= getPermissionsOfAction(actionName);
			// getPermissionsOfAction never returns null. An empty array simply skips the loop.
			if (permissionIDs != null) {
				for (int i= 0; i < permissionIDs.length; i++)
					permissionsMap.remove(permissionIDs[i]);
			}
		}
	}


	/**
	 * Returns the XML version of the class.
	 *
	 * @return XML version of the ActionsXML.
	 */
	public String toXML() {
		if (myLoc.bePath())
			myLoc.entering("toXML()");

		StringBuffer result= new StringBuffer();

		result.append("<BUSINESSSERVICE");
		//get all actions defined for this service
		String[] actionNames= getActionNames();
		// Without actions, the root element is written self-closing, for example "<BUSINESSSERVICE
		// />".
		if (actionNames.length > 0) {
			result.append(">\n");

			for (int i= 0; i < actionNames.length; i++) {
				result.append(actionToXML(actionNames[i]));
			}
			result.append("</BUSINESSSERVICE>\n");
		}
		else //no action defined so close the BUSINESSSERVICE tag
			result.append(" />\n");

		if (myLoc.bePath())
			myLoc.exiting("toXML()", new Object[] {result.toString()});
		return result.toString();
	}

	/**
	 * Builds the DOM by writing this object out with toXML and parsing that text again. Any change
	 * to the XML format therefore has to stay parseable here.
	 */
	public Document getDocument() throws UMException
	{
	  final String methodName= "getDocument()";
	  String xmlFile=  toXML();
	  byte[] xmlFileBytes=  null;
	  try{
	     // The bytes are written in UTF-8 and carry no encoding declaration, which matches the
	     // parser's default for a declaration-less stream.
	     xmlFileBytes=  xmlFile.getBytes("UTF-8");
	  }
	  catch (UnsupportedEncodingException uee){
	     // A missing UTF-8 charset is only traced, and null is returned instead of an exception.
	     myLoc.traceThrowableT(Severity.ERROR,"getDocument", "UTF-8 is not supported", uee);
	     return null;
	  }
	  InputStream xmlStream =  new ByteArrayInputStream(xmlFileBytes);
	  Document domDocument;
	  try
	  {
		  // The class loader is swapped around the factory lookup for the same reason as in
		  // loadXML.
		  ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
		  ClassLoader myLoader = ActionsXML.class.getClassLoader();
		  if(myLoader == null)
			 myLoader = ClassLoader.getSystemClassLoader();
		  DocumentBuilderFactory fact;
		  try
		  {
			Thread.currentThread().setContextClassLoader(myLoader);
			fact = DocumentBuilderFactory.newInstance();
		  }
		  finally
		  {
			Thread.currentThread().setContextClassLoader(currentLoader);
		  }

		  //this flag tells the parser to not include comments in the parsed document
		  fact.setIgnoringComments(true);
		  //this flag tells the parser to not create an TextNode for each space, tab and enter in the document
		  //the root element with all sub elements don't have a text content, they just have tow ot more child
		  //elements
		  fact.setIgnoringElementContentWhitespace(true);
		  //get the parser for reading the generated XML stream
		  DocumentBuilder builder = fact.newDocumentBuilder();

		  //parse the XML stream into a DOM document
		  domDocument = builder.parse(xmlStream);

	   return domDocument;

	    }
      catch (SAXParseException ex) {
		  myLoc.warningT(methodName, "SAX parse error in XML stream at line " + ex.getLineNumber() + ", col " + ex.getColumnNumber() + "! "+ex.toString());
		  throw new UMException(ex);
	  }
      catch (Exception ex) {
		   myLoc.warningT(methodName, "Scaning XML stream failed! \n"+ex.toString());
	      throw new UMException(ex);
      }

	}

	//returns a sting with the "ACTION" xml tag for the specified action (actionName)

	/**
	 * Creates the XML tag for the action.
	 *
	 * @param actionName Action for which the XML should be generated
	 *
	 * @return Action as XML String
	 */
	private String actionToXML(String actionName) {
		if (myLoc.bePath())
			myLoc.entering("actionToXML()");

		//the result string
		StringBuffer result= new StringBuffer();
		//start the Action tag
		result.append("\t<ACTION NAME=\"");
		// Action names and all other attribute values are escaped, because they go inside double
		// quotes.
		result.append(escapeAttribute(actionName));
		result.append("\">\n");
		//get and add the description of the action
		String description= getActionDescription(actionName);
		// A null description writes no DESCRIPTION element. The locale is always written as "en".
		if (description != null) {
			//start the Description tag
			result.append("\t\t<DESCRIPTION LOCALE=\"en\" VALUE=\"");
			result.append(escapeAttribute(description));
			result.append("\" />\n");
		}
		//get all permission for the action
		String[] permissionKeys= getPermissionsOfAction(actionName);
		for (int i= 0; i < permissionKeys.length; i++) {
			result.append(permissionToXML(permissionKeys[i]));
		}
		//end the Action tag
		result.append("\t</ACTION>\n");
		if (myLoc.bePath())
			myLoc.exiting("actionToXML()");
		return result.toString();
	}


	/**
	 * Creates the Permission XML tag for the permission of an action.
	 *
	 * @param permissionID Permission to return
	 *
	 * @return Permission as XML String
	 */
	private String permissionToXML(String permissionID) {
		final String methodName= "permissionToXML()";

		if (myLoc.bePath())
			myLoc.entering("permissionToXML()");
		//get the permission for this id
		PermissionData perm= (PermissionData)permissionsMap.get(permissionID);
		// An ID with no stored permission adds nothing to the output instead of failing the whole
		// document.
		if (perm == null) {
			myLoc.infoT(methodName, "Couldn't get permission for ID: " + permissionID);
			return "";
		}
		//the result string
		StringBuffer result= new StringBuffer();
		result.append("\t\t<PERMISSION ");
		//append the permission implementing class
		result.append("CLASS=\"");
		result.append(escapeAttribute(perm.getClazz()));
		result.append("\" NAME=\"");
		result.append(escapeAttribute(perm.getName()));
		result.append("\" ");
		//append the permission value if it exists
		String value= perm.getValue();
		// A value that is missing or empty is left out. Since the DOM returns "" for a missing
		// attribute, a loaded VALUE="" and no VALUE at all write out the same.
		if ((value != null) && (!"".equals(value))) {
			result.append("VALUE=\"");
			result.append(escapeAttribute(value));
			result.append("\" ");
		}
		result.append("/>\n");
		if (myLoc.bePath())
			myLoc.exiting("permissionToXML()");
		return result.toString();
	}

	//masks the characters that are not allowed inside a quoted XML attribute value
	private static String escapeAttribute(String value) {
		// Null passes through unchanged.
		if (value == null)
			return null;
		// The ampersand must be replaced first, or the entities added by the later replacements
		// would be escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c". Apostrophes and ">"
		// are left as they are, which is fine inside double-quoted attributes.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * Goes through all children specified for an action.
	 *
	 * @param action
	 */
	private void handleActions(Element action) throws UMException {
		final String methodName= "handleActions(Element)";

		//Get the NAME of the action
		String actionName= action.getAttribute(DOM_NAME_ATTR);
		String actionDescr= null;
		if (actionName == null)
			throw new UMException("No name for Action was defined!");

		//goes through all children of the Actions (perhaps one DESCRIPTION node and multiple PERMISSION nodes)
		for (Element actionChild= getFirstChildElement(action); actionChild != null; actionChild= getNextSiblingElement(actionChild)) {
			String actionChildName= actionChild.getNodeName();
			// DESCRIPTION is matched case-sensitively but PERMISSION case-insensitively, so
			// "permission" is accepted while "description" is warned about as unknown.
			if (DOM_DESCRIPTION_ELEM.equals(actionChildName)) {//the DESCRIPTION tag of the actions.xml file
				//it shouldn't happen that we have multiple DESCRIPTION nodes
				if (actionDescr != null)
					myLoc.infoT(methodName, "Multiple descriptions for Actions are no longer supported");
				// When there are several DESCRIPTION elements, the last one wins.
				actionDescr= actionChild.getAttribute(DOM_VALUE_ATTR);
			}
			else //the PERMISSION tag of actions.xml file
			if (DOM_PERMISSION_ELEM.equalsIgnoreCase(actionChildName))
				handlePermissions(actionName, actionChild);
			//it is an UNKNOWN or invalid XML tag (DESCRIPTION and PERMISSION are allowed)
			else
				myLoc.warningT(methodName, actionChildName + " node for Actions tag not allowed");
		}

		//put the action (name and description) into the actionsMap
		actionsMap.put(actionName, actionDescr);
	} // end method handleActions


	/**
	 * Goes through all permissions specified for an action
	 *
	 * @param actionName
	 * @param permission
	 */
	private void handlePermissions(String actionName, Element permission) {
		//get the permission implementing class
		String className= permission.getAttribute(DOM_CLASS_ATTR);
		//get the permission name
		String name= permission.getAttribute(DOM_NAME_ATTR);
		//get the permission value
		String value= permission.getAttribute(DOM_VALUE_ATTR);

		//class and name are mandatory for every permission
		if (!"".equals(className) && !"".equals(name)) {
			//create the PermissionData object
			PermissionData perm= new PermissionData(className, name, value);
			permissionsMap.put(generatePermissionID(actionName), perm);
		}
		else
			myLoc.warningT("handlePermissions(String, Element)", "Permission definition is not complete at Action: " + actionName);

	} // end method handlePermissions

	/**
	 * generates a id for a permission defined in the actions.xml file.
	 *
	 * @param actionName
	 *
	 * @return Generated PermissionID.
	 */
	private String generatePermissionID(String actionName) {
		// The post-increment means IDs start at 0 and are never reused within this instance, not
		// even after removePermission.
		return actionName + '_' + nrOfPermission++;
	}

	private Element getFirstChildElement(Node node)
	{
		if (node != null)
			if ((node= node.getFirstChild()) == null)
				return null;
			else if (node.getNodeType() == Node.ELEMENT_NODE)
				return (Element)node;
			else
				// look at the following siblings if the firstChild node is not of type Element
				return this.getNextSiblingElement(node);
		else
			return null;
	} // end method getFirstChildElement


	private Element getNextSiblingElement(Node node)
	{
		if (node != null)
		{
			while ((node=node.getNextSibling()) != null && node.getNodeType() != Node.ELEMENT_NODE);

			return (Element)node;
		}
		else
			return null;
	} // end method getNextSiblingElement


	private Element getElementChildByName(Node node, String name)
	{
		Element element= this.getFirstChildElement(node);
		String nodeName= null;

		// Node names are compared exactly, including case.
		while (element != null && ((nodeName= element.getNodeName()) == null || !nodeName.equals(name)))
			element= this.getNextSiblingElement(element);

		return element;
	} // end method getElementChildByName

	protected String getElementChildContentByName(Node node, String name)
	{
		Element element= this.getElementChildByName(node, name);

		if (element != null) {
			// Only a text or CDATA node that is the first child is returned. Mixed or split
			// content yields just that first node's data.
			Node child = element.getFirstChild();
			if (child != null && (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE))
				return ((Text)child).getData();
		}

		return null;
	} // end method getElementChildContentByName

	public static void main(String args[]) {
		ActionsXML mytestXML= new ActionsXML();
		try {
			// The test expects the file path as the first argument. The remove and re-add steps
			// below use names that must exist in that file to have any effect.
			mytestXML.loadXML(new FileInputStream(args[0]));
			String[] actionNames= mytestXML.getActionNames();
			for (int i= 0; i < actionNames.length; i++) {
				System.out.println("Action: " + actionNames[i] + " - " + mytestXML.getActionDescription(actionNames[i]));
				String[] perm= mytestXML.getPermissionsOfAction(actionNames[i]);
				for (int j= 0; j < perm.length; j++) {
					System.out.print("\t Permission: " + perm[j]);
					System.out.print(" - " + mytestXML.getClassOfPermission(perm[j]));
					System.out.print(" - " + mytestXML.getNameOfPermission(perm[j]));
					System.out.println(" - " + mytestXML.getValueOfPermission(perm[j]));
				}
			}

			//Test the functions to add new data to the XML
			//Add a new action
			String ownActionID= "MyOwnTestAction";
			mytestXML.addAction(ownActionID);
			//set the description for the action
			mytestXML.setActionDescription(ownActionID, "This is the description of my test action!");
			//add a new permission for the action
			String permID= mytestXML.addPermission(ownActionID, "com.sap.security.test.TestPermission");
			//set the name for the new permissions
			mytestXML.setPermissionName(permID, "PERMISSION_NAME");
			//set the value for the permission
			mytestXML.setPermissionValue(permID, "TEST_VALUE");

			//remove a action
			mytestXML.removeAction("Supplier_Administrator");
			//remove a permission
			mytestXML.removePermission("Supplier_Direct_User_27");
			//re-add the deleted action
			mytestXML.addAction("Supplier_Administrator");

			System.out.println("\n\n" + args[0]);
			System.out.println(mytestXML.toXML());
			Document doc= mytestXML.getDocument();
			Element rootElement= doc.getDocumentElement();
			System.out.println("\n Root element: " + rootElement.getNodeName());

		}
		catch (Exception exc) {
			System.out.println("Error at test of XML API");
			exc.printStackTrace();
		}
	}
}
