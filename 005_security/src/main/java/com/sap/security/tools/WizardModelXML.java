package com.sap.security.tools;

import com.sap.tc.logging.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * The WizardModelXML class provides functions to generate xml configuration files.
 */

public class WizardModelXML {

	/* Tracing */
	private static final Location LOCATION = Location.getLocation(WizardModelXML.class);


	private static final String MSG_ENTERING = "Entering method";
	private static final String MSG_EXITING = "Exiting method";


	public static final int RC_OK = 0;
	public static final int RC_INVALID_ARGS = 1;
	public static final int RC_FILE_ERROR = 2;
	public static final int RC_UNKNOWN_ERROR = 99;


	private Properties _defaultProps = new Properties();
	private Properties _umProps = new Properties();
	private Properties _connectProps = new Properties();

	private String _persistency = null;
	private boolean _loadBalancing = false;

	private DocumentBuilderFactory factory = null;
	private DocumentBuilder documentBuilder = null;

	/**
	 * Constructor of the WizardModelXML class.
	 *
	 * @param args the arguments used for the configuration of the xml files
	 */

	public WizardModelXML (String[] args) {

		final String method = "WizardModelXML(String[] args)";
		LOCATION.pathT(method, MSG_ENTERING);

		// Each switch that takes a value reads it with args[++i] and so skips it in the loop. A
		// value switch given as the last argument throws ArrayIndexOutOfBoundsException, not
		// IllegalArgumentException.
		for (int i = 0; i < args.length; i++) {
			if ("-u".equals(args[i])) {
				String umProp = args[++i];
				// Only the first '=' splits the argument, so the value may itself contain '='. For
				// example, "admin_pwd=a=b" gives key ADMIN_PWD and value "a=b".
				int idxEquals = umProp.indexOf('=');
				if (-1 == idxEquals) {
					LOCATION.errorT("Invalid UM property: " + umProp
							+ " Required: KEY=VALUE");
					throw new IllegalArgumentException("Invalid UM property: "
							+ umProp + " Required: KEY=VALUE");
				}

				// Keys are upper-cased, so later lookups such as "ADMIN_USR" match whatever case
				// the caller typed. A repeated key overwrites the earlier value.
				String umPropKey = umProp.substring(0, idxEquals).toUpperCase();
				String umPropVal = "";
				// This rejects an empty UM value. For "ADMIN_PWD=", idxEquals is 9 and the length
				// is 10, so 9 >= 9 and it throws.
				if (idxEquals >= umProp.length() - 1) {
					LOCATION.errorT("Invalid UM property: "
							+ umProp +
							". Value must not be empty");
					throw new IllegalArgumentException("Invalid UM property: "
							+ umProp +
							". Value must not be empty");
				} else {
					umPropVal = umProp.substring(idxEquals + 1);
				}

				_umProps.setProperty(umPropKey, umPropVal);

				// Password values are masked in the trace. Any other UM value is logged in clear.
				if(umPropKey.equals("ADMIN_PWD") || umPropKey.equalsIgnoreCase("GUEST_PWD")) {
					LOCATION.infoT (method, "Added UM property: " + umPropKey + "=********");
				} else {
					LOCATION.infoT (method, "Added UM property: " + umPropKey + "=" + umPropVal);
				}
			}
			else if ("-c".equals(args[i])) {
				String connectProp = args[++i];
				int idxEquals = connectProp.indexOf('=');
				if (-1 == idxEquals) {
					LOCATION.errorT("Invalid connect property: " + connectProp
							+ " Required: KEY=VALUE");
					throw new IllegalArgumentException(
							"Invalid connect property: " + connectProp
							+ " Required: KEY=VALUE");

				}
				String connectPropKey = connectProp.substring(0, idxEquals).toUpperCase();
				String connectPropVal = "";
				// Unlike UM properties, an empty connect value is accepted and stored as "". For
				// "CLIENT=", the key CLIENT exists and passes the presence check below.
				if (idxEquals < connectProp.length() - 1) {
					connectPropVal = connectProp.substring(idxEquals + 1);
				}

				_connectProps.setProperty(connectPropKey, connectPropVal);

				// Only COM_PWD is masked in the trace.
				if (connectPropKey.equals("COM_PWD")) {
					LOCATION.infoT (method, "Added connect property: " + connectPropKey + "=********");
				} else {
					LOCATION.infoT (method, "Added connect property: " + connectPropKey + "=" + connectPropVal);
				}
			} else if ("-p".equals(args[i])) {

				// Only db, abap and abap_db are accepted, in any case. The value is kept as typed,
				// so every later comparison must also ignore case.
				_persistency = args[++i];
				if (_persistency.equalsIgnoreCase("db")) {
					LOCATION.infoT("Configuring UME for DB persistency");
				} else if (_persistency.equalsIgnoreCase("abap")) {
					LOCATION.infoT("Configuring UME for ABAP persistency");
				} else if (_persistency.equalsIgnoreCase("abap_db")) {
					LOCATION.infoT("Configuring UME for mixed ABAP/DB persistency");
				}
				else
				{
					LOCATION.errorT("Persistency option " + _persistency + " is not supported");
					throw new IllegalArgumentException("Persistency option " + _persistency + " is not supported");
				}
			}
			/* Value is skipped, not used */
			else if ("-a".equals(args[i])) {
				i++;
			}
			else if ("-h".equals(args[i])) {

			}
			else if ("-f".equals(args[i])) {
				i++;
			} else {
				LOCATION.errorT("WizardModelXML(String[] args)", "Unexpected argument: " + args[i]);
				throw new IllegalArgumentException("Unexpected argument: " + args[i]);
			}
		}

		// All properties must be provided (both admin user and admin role must be set correctly) via the switch -u
		if (!_umProps.containsKey("ADMIN_USR")) {
			LOCATION.errorT("WizardModelXML(String[] args)", "Missing UM property: KEY=ADMIN_USR");
			throw new IllegalArgumentException("Missing UM property: KEY=ADMIN_USR");
		}
		if (!_umProps.containsKey("GUEST_USR")) {
			LOCATION.errorT("WizardModelXML(String[] args)", "Missing UM property: KEY=GUEST_USR");
			throw new IllegalArgumentException("Missing UM property: KEY=GUEST_USR");
		}
		if (!_umProps.containsKey("ADMIN_PWD")) {
			LOCATION.errorT("WizardModelXML(String[] args)", "Missing UM property: KEY=ADMIN_PWD");
			throw new IllegalArgumentException("Missing UM property: KEY=ADMIN_PWD");
		}
		if (!_umProps.containsKey("GUEST_PWD")) {
			LOCATION.errorT("WizardModelXML(String[] args)", "Missing UM property: KEY=GUEST_PWD");
			throw new IllegalArgumentException("Missing UM property: KEY=GUEST_PWD");
		}
		if (!_umProps.containsKey("ADMIN_GRP")) {
			LOCATION.errorT("WizardModelXML(String[] args)", "Missing UM property: KEY=ADMIN_GRP");
			throw new IllegalArgumentException("Missing UM property: KEY=ADMIN_GRP");
		}
		if (!_umProps.containsKey("GUEST_GRP")) {
			LOCATION.errorT("WizardModelXML(String[] args)", "Missing UM property: KEY=GUEST_GRP");
			throw new IllegalArgumentException("Missing UM property: KEY=GUEST_GRP");
		}
		if (!_umProps.containsKey("ALL_GRP")) {
			LOCATION.errorT("WizardModelXML(String[] args)", "Missing UM property: KEY=ALL_GRP");
			throw new IllegalArgumentException("Missing UM property: KEY=ALL_GRP");
		}

		// All connect properties must be provided via the switch -c if ABAP support is enabled via the switch -p
		if (_persistency.equalsIgnoreCase("abap") || _persistency.equalsIgnoreCase("abap_db")) {

			// Load balancing connection or application server connection?
			if (_connectProps.containsKey("ASHOST") && _connectProps.containsKey("SYSNR")) {

				_loadBalancing = false;
			} else if (_connectProps.containsKey("MSHOST")
					&& _connectProps.containsKey("MSSERV")
					&& _connectProps.containsKey("GROUP")
					&& _connectProps.containsKey("R3NAME")) {
				_loadBalancing = true;
			} else {
				// Incomplete connection parameter set --> Exception
				throw new IllegalArgumentException("Missing connect property");
			}

			// These checks only apply to ABAP persistency. In db mode, connect properties are
			// stored but never validated or used.
			if (!_connectProps.containsKey("CLIENT")) {
				LOCATION.errorT("WizardModelXML(String[] args)", "Missing connect property: KEY=CLIENT");
				throw new IllegalArgumentException("Missing connect property: KEY=CLIENT");
			}
			if (!_connectProps.containsKey("COM_USR")) {
				LOCATION.errorT("WizardModelXML(String[] args)", "Missing connect property: KEY=COM_USR");
				throw new IllegalArgumentException("Missing connect property: KEY=COM_USR");
			}
			if (!_connectProps.containsKey("COM_PWD")) {
				LOCATION.errorT("WizardModelXML(String[] args)", "Missing connect property: KEY=COM_PWD");
				throw new IllegalArgumentException("Missing connect property: KEY=COM_PWD");
			}
		}

		// If the builder cannot be created, documentBuilder stays null and the generate methods
		// fail when they use it.
		factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		try {
			documentBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// This must run after parsing because the default store copies both passwords from
		// _umProps. It uses fixed names for users and groups.
		setDefaultProps();

		LOCATION.pathT("WizardModelXML(String[] args)", MSG_EXITING);
	}

	/**
	 * Serializes the given node, not its owner document, as standalone, indented UTF-8 XML with a
	 * declaration. On any transformer failure the error is only printed, and whatever bytes were
	 * written so far are returned, possibly none.
	 */
	private byte[] convertToByteArray (Node root) {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		StreamResult streamResult = new StreamResult(outputStream);
		Source source = new DOMSource(root);
		Transformer tr = null;
		try {
			tr = TransformerFactory.newInstance().newTransformer();
			tr.setOutputProperty(OutputKeys.METHOD, "xml");
			tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			tr.setOutputProperty(OutputKeys.STANDALONE, "yes");
			tr.setOutputProperty(OutputKeys.INDENT, "yes");
			tr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tr.transform(source, streamResult);
			outputStream.close();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return outputStream.toByteArray();
	}

	/**
	 * Generates the content of the userstore.xml file and return a array of byte
	 * containing it. The contents of this file coresponds to the configuration of
	 * the User Admin Server.
	 *
	 * @return a array of byte containing the content of the xml file
	 * @throws IOException
	 *         	if a file access error occurs
	 */

	public byte[] generateUserstoreXML() throws IOException {

		final String method = "generateUserstoreXML()";
		LOCATION.pathT(method, MSG_ENTERING);

		// The template document parsed by each UserStoreConfig is separate, so its subtree is
		// deep-copied into doc with importNode before it is appended.
		Document doc = documentBuilder.newDocument();
		Element root = doc.createElement("user-store-configuration");
		UserStoreConfig storeDBMS;
		Node nodeDBMS;
		UserStoreConfig storeUME;
		Node nodeUME;

		// The DBMS store is written inactive, with fixed default account and group names. Only the
		// passwords come from the arguments.
		storeDBMS = new UserStoreConfig("userstore.xml");
		storeDBMS.addActivityStatus(false);
		storeDBMS.addDisplayName("DBMS User Store");
		storeDBMS.addDescription("User Store that uses dbms");
		storeDBMS.addUserClassName("com.sap.engine.services.userstore.UserContextImpl");
		storeDBMS.addGroupClassName("com.sap.engine.services.userstore.GroupContextImpl");
		storeDBMS.addAnonymous(_defaultProps.getProperty("GUEST_USR"));
		storeDBMS.addGenericConfig("RETRIEVE_PASSWORDS", "false");
		storeDBMS.addGenericConfig("LOCK_AFTER_INVALID_ATTEMPTS", "5");
		// Groups are added before users, so they take indices 1 and 2 and the users take 3 and 4.
		// The counter is shared, see addUser.
		storeDBMS.addGroup(_defaultProps.getProperty("ADMIN_GRP"),new String[0],false);
		storeDBMS.addGroup(_defaultProps.getProperty("GUEST_GRP"),new String[0],false);

		storeDBMS.addUser(_defaultProps.getProperty("ADMIN_USR"), _defaultProps.getProperty("ADMIN_PWD"), new String[]{_defaultProps.getProperty("ADMIN_GRP")},false, false);
		// The guest account is created locked. The administrator account is not.
		storeDBMS.addUser(_defaultProps.getProperty("GUEST_USR"), _defaultProps.getProperty("GUEST_PWD"), new String[]{_defaultProps.getProperty("GUEST_GRP")},true, false);
		nodeDBMS = doc.importNode(storeDBMS.getNodes(), true);
		root.appendChild(nodeDBMS);

		// The UME store is the active one. Its anonymous user is the GUEST_USR supplied with -u,
		// not the default name.
		storeUME = new UserStoreConfig("userstore.xml");
		storeUME.addActivityStatus(true);
		storeUME.addDisplayName("UME User Store");
		storeUME.addDescription("User Store that uses UME");
		storeUME.addUserClassName("com.sap.security.core.server.userstore.UserContextUME");
		storeUME.addGroupClassName("com.sap.security.core.server.userstore.GroupContextUME");
		storeUME.addAnonymous(_umProps.getProperty("GUEST_USR"));
		nodeUME = doc.importNode(storeUME.getNodes(), true);
		root.appendChild(nodeUME);

		LOCATION.pathT(method, MSG_EXITING);

		return convertToByteArray(root);
	}

	/**
	 * Generates the UME properties for the configured persistency, including
	 * the connection parameters for ABAP persistency.
	 *
	 * @return the UME properties
	 */

	public Properties generateUMEProps() {

		final String method = "getUMEProps()";
		LOCATION.pathT(method, MSG_ENTERING);

		// Properties rejects null values. Every getProperty used below is backed by a key the
		// constructor required, so none returns null.
		Properties umeProps = new Properties();
		umeProps.setProperty("ume.authenticationFactory", "com.sap.security.core.logon.imp.SAPJ2EEAuthenticator");
		umeProps.setProperty("ume.logonAuthenticationFactory", "com.sap.security.core.logon.imp.SAPJ2EEAuthenticator");
		umeProps.setProperty("ume.login.context", "ticket");
		umeProps.setProperty("ume.login.context.default", "ticket");
		umeProps.setProperty("login.ticket_keyalias", "SAPLogonTicketKeypair");
		umeProps.setProperty("login.ticket_keystore", "TicketKeystore");
		umeProps.setProperty("login.ticket_lifetime", "8");
		umeProps.setProperty("ume.login.guest_user.uniqueids", _umProps.getProperty("GUEST_USR"));

		// For db, no connection properties are written.
		if (_persistency.equalsIgnoreCase("db")) {

			umeProps.setProperty("ume.persistence.data_source_configuration", "dataSourceConfiguration_database_only.xml");

		} else if (_persistency.equalsIgnoreCase("abap") || _persistency.equalsIgnoreCase("abap_db")) {

			// Abap(Roles only at the moment) or mixed?
			if (_persistency.equalsIgnoreCase("abap")) {
				umeProps.setProperty("ume.persistence.data_source_configuration", "dataSourceConfiguration_r3_roles_db.xml");
			}
			else if (_persistency.equalsIgnoreCase("abap_db")) {
				umeProps.setProperty("ume.persistence.data_source_configuration", "dataSourceConfiguration_r3_rw.xml");
			}

			// Common connection parameters
			umeProps.setProperty("ume.r3.connection.master.client", _connectProps.getProperty("CLIENT"));
			umeProps.setProperty("ume.r3.connection.master.user", _connectProps.getProperty("COM_USR"));
			umeProps.setProperty("ume.r3.connection.master.passwd", _connectProps.getProperty("COM_PWD"));

			// Using load balancing or having a single backend?
			if (_loadBalancing) {

				umeProps.setProperty("ume.r3.connection.master.msghost", _connectProps.getProperty("MSHOST"));
				umeProps.setProperty("ume.r3.connection.master.msserv", _connectProps.getProperty("MSSERV"));
				umeProps.setProperty("ume.r3.connection.master.group", _connectProps.getProperty("GROUP"));
				umeProps.setProperty("ume.r3.connection.master.r3name", _connectProps.getProperty("R3NAME"));

			} else {

				umeProps.setProperty("ume.r3.connection.master.ashost", _connectProps.getProperty("ASHOST"));
				umeProps.setProperty("ume.r3.connection.master.sysnr", _connectProps.getProperty("SYSNR"));

			}
		}

		LOCATION.pathT(method, MSG_EXITING);

		return umeProps;
	}

	public String getPropertyUM(String key) {
		return _umProps.getProperty(key);
	}

	public String getPropertyConnect(String key) {
		return _connectProps.getProperty(key);
	}

	public String getPersistency() {
		return _persistency;
	}

	public boolean getLoadBalacing() {
		return _loadBalancing;
	}

	/**
	 * Generates the content of the policy.xml file and return a array of byte
	 * containing it.
	 * This file contains several configurations used in the UME.
	 *
	 * @return a array of byte containing the content of the xml file
	 * @throws IOException
	 *          if an file access error occurs
	 */

	public byte[] generatePolicyXML() throws IOException {

		final String method = "generatePolicyXML()";
		LOCATION.pathT(method, MSG_ENTERING);

		// The shared factory and builder are rebuilt here. The inner classes also overwrite these
		// fields each time they are constructed.
		factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(false);
		try {
			documentBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		Document doc = documentBuilder.newDocument();
		Element root = doc.createElement("policy-configuration");
		Policy policyDBMS;
		Node nodeDBMS;
		Policy policyUME;
		Node nodeUME;

		policyDBMS = new Policy("policy.xml");
		policyDBMS.addUserStoreName("DBMS User Store");
		policyDBMS.addConfigurationTicket(false);
		// The DBMS policy uses the default group names, and the UME policy below uses the -u group
		// names. Each policy must match its own user store.
		policyDBMS.addConfigurationJ2EE(_defaultProps.getProperty("ADMIN_GRP"), _defaultProps.getProperty("GUEST_GRP"), _defaultProps.getProperty("ALL_GRP"));
		policyDBMS.addConfigurationNaming(_defaultProps.getProperty("ADMIN_GRP"), _defaultProps.getProperty("ALL_GRP"));
		policyDBMS.addConfigurationTelnet(_defaultProps.getProperty("ADMIN_GRP"));
		nodeDBMS = doc.importNode(policyDBMS.getNodes(), true);
		root.appendChild(nodeDBMS);

		policyUME = new Policy("policy.xml");
		policyUME.addUserStoreName("UME User Store");
		policyUME.addConfigurationTicket(true);
		policyUME.addConfigurationJ2EE(_umProps.getProperty("ADMIN_GRP"), _umProps.getProperty("GUEST_GRP"), _umProps.getProperty("ALL_GRP"));
		policyUME.addConfigurationNaming(_umProps.getProperty("ADMIN_GRP"), _umProps.getProperty("ALL_GRP"));
		policyUME.addConfigurationTelnet(_umProps.getProperty("ADMIN_GRP"));
		nodeUME = doc.importNode(policyUME.getNodes(), true);
		root.appendChild(nodeUME);

		LOCATION.pathT(method, MSG_EXITING);

		return convertToByteArray(root);
	}

	/**
	 * ADMIN_PWD and GUEST_PWD are copied from the -u values, so this must run after they are
	 * parsed and validated.
	 */
	private void setDefaultProps() {

		final String method = "setDefaultProps()";
		LOCATION.pathT(method, MSG_ENTERING);

		_defaultProps.setProperty("ADMIN_USR", "Administrator");
		_defaultProps.setProperty("GUEST_USR", "Guest");
		_defaultProps.setProperty("ADMIN_PWD", _umProps.getProperty("ADMIN_PWD"));
		_defaultProps.setProperty("GUEST_PWD", _umProps.getProperty("GUEST_PWD"));
		_defaultProps.setProperty("ADMIN_GRP", "administrators");
		_defaultProps.setProperty("GUEST_GRP", "guests");
		_defaultProps.setProperty("ALL_GRP", "all");

		LOCATION.pathT(method, MSG_EXITING);
	}

	/**
	 * The UserStoreConfig class provides functions to configure the content
	 * of the userstore.xml file. It contains several basic configurations and can be
	 * used via appending new user and group accounts in the file.
	 */

	private class UserStoreConfig {

		private Document doc = null;
		private Element root = null;
		/**
		 * Starts at 1 and is shared by users and groups, so each startup-configuration element has
		 * a unique "userN." attribute prefix regardless of kind.
		 */
		private int usrGrpCount = 1;

		/**
		 * Constructor of the UserStoreConfig class. Parses the template and
		 * locates its user-store element.
		 *
		 * @param template the relative path and the name of the userstore.xml
		 *        template
		 */

		UserStoreConfig(String template) {

			// This reassigns the outer class's factory and documentBuilder fields, not local ones.
			factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);
			try {

				documentBuilder = factory.newDocumentBuilder();
				// The template is loaded as a class-path resource next to WizardModelXML. If it is
				// missing or unparsable, the error is only printed and root stays null, so every
				// later add call fails.
				doc  = documentBuilder.parse(WizardModelXML.class.getResourceAsStream(template));

				// The template must contain a top-level user-store element. Otherwise the sibling
				// walk reaches null and throws.
				Node dummy = doc.getFirstChild();
				while (dummy.getNodeType() != Node.ELEMENT_NODE
						|| !dummy.getNodeName().equalsIgnoreCase("user-store")) {
					dummy = dummy.getNextSibling();
				}

				root = (Element)dummy;
			}
			catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			catch (SAXException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Configures the activity status of the UME. Using a boolean variable
		 * to en- or disable the UME||DBMS  configuration.
		 *
		 * @param active a boolean flag
		 */

		private void addActivityStatus(boolean active) {
			if (active) {
				root.setAttribute("active", "yes");
			} else {
				root.setAttribute("active", "no");
			}
		}

		/**
		 * Sets the display name of the User Admin.
		 *
		 * @param displayName the name of the current displayed UME||DBMS configuration
		 */

		private void addDisplayName(String displayName) {

			Element dummyNode = doc.createElement("display-name");
			Text text = doc.createTextNode(displayName);
			dummyNode.appendChild(text);

			// The root must already contain a login-module child. Each header element is inserted
			// just before it, so the elements end up in call order ahead of it: display-name,
			// description, user-class-name, group-class-name, anonymous-user.
			Node dummy = root.getFirstChild();
			while (dummy.getNodeType() != Node.ELEMENT_NODE
					|| !dummy.getNodeName().equalsIgnoreCase("login-module")) {
				dummy = dummy.getNextSibling();
			}

			root.insertBefore(dummyNode, dummy);
		}

		/**
		 * Sets the description of the User Admin.
		 *
		 * @param description of the configuration
		 */

		private void addDescription(String description) {

			Element dummyNode = doc.createElement("description");
			Text text = doc.createTextNode(description);
			dummyNode.appendChild(text);

			Node dummy = root.getFirstChild();
			while (dummy.getNodeType() != Node.ELEMENT_NODE
					|| !dummy.getNodeName().equalsIgnoreCase("login-module")) {
				dummy = dummy.getNextSibling();
			}

			root.insertBefore(dummyNode, dummy);
		}

		/**
		 * Sets a user class name.
		 *
		 * @param userClassName the name of the user class
		 */

		private void addUserClassName(String userClassName) {

			Element dummyNode = doc.createElement("user-class-name");
			Text text = doc.createTextNode(userClassName);
			dummyNode.appendChild(text);

			Node dummy = root.getFirstChild();
			while (dummy.getNodeType() != Node.ELEMENT_NODE
					|| !dummy.getNodeName().equalsIgnoreCase("login-module")) {
				dummy = dummy.getNextSibling();
			}

			root.insertBefore(dummyNode, dummy);
		}

		/**
		 * Sets a group class name.
		 *
		 * @param groupClassName the name of the group class
		 */

		private void addGroupClassName(String groupClassName) {

			Element dummyNode = doc.createElement("group-class-name");
			Text text = doc.createTextNode(groupClassName);
			dummyNode.appendChild(text);

			Node dummy = root.getFirstChild();
			while (dummy.getNodeType() != Node.ELEMENT_NODE
					|| !dummy.getNodeName().equalsIgnoreCase("login-module")) {
				dummy = dummy.getNextSibling();
			}

			root.insertBefore(dummyNode, dummy);
		}

		/**
		 * Sets the name of the anonymous account.
		 *
		 * @param uid the anonymous users name
		 */

		private void addAnonymous(String uid) {

			Element anonymous = doc.createElement("anonymous-user");
			Text name = doc.createTextNode(uid);
			anonymous.appendChild(name);

			Node dummy = root.getFirstChild();
			while (dummy.getNodeType() != Node.ELEMENT_NODE
					|| !dummy.getNodeName().equalsIgnoreCase("login-module")) {
				dummy = dummy.getNextSibling();
			}

			root.insertBefore(anonymous, dummy);
		}

		/**
		 * Configures additional informations needed for the User Admin. (e.g. RETRIEVE_PASSWORDS, LOCK_AFTER_INVALID_ATTEMPTS)
		 *
		 * @param attribute the name of the configuration attribute
		 * @param value the value of the configuration attribute
		 */

		private void addGenericConfig(String attribute, String value) {

			// Each call appends a new configuration element after the existing children. For
			// example, two calls give two elements, each with one attribute.
			Element user = doc.createElement("configuration");
			user.setAttribute(attribute, value);
			root.appendChild(user);
		}

		/**
		 * Appends a user account with all required information.
		 *
		 * @param uid the name of the user account
		 * @param pwd the password for the user account
		 * @param parents an array of groups containing all groups where the
		 *        account should be added
		 * @param isLocked a boolean flag identifying the account as locked
		 *        (true=the account is currrently locked, false=the account is not locked)
		 * @param noCreate a boolean flag defining the state of the configuration
		 *        (true=only for configuration, false=only for creation)
		 */
		private void addUser(String uid, String pwd, String[] parents, boolean isLocked, boolean noCreate) {

			// Attributes are named by position, for example user3.name, user3.password and
			// user3.parentGroups for the third entry.
			Element user = doc.createElement("startup-configuration");
			user.setAttribute("user" + usrGrpCount + ".name", uid);
			user.setAttribute("user" + usrGrpCount + ".isUser", "true");
			user.setAttribute("user" + usrGrpCount + ".password", pwd);

			StringBuffer parentString = new StringBuffer();

			// Joins the parent group names with commas. For example, {"a","b"} gives "a,b", and an
			// empty array gives "".
			for(int i = 0; i < parents.length; i++) {
				parentString.append(parents[i]);
				if (i < parents.length - 1) {
					parentString.append(",");
				}
			}

			user.setAttribute("user" + usrGrpCount + ".parentGroups", parentString.toString());
			// Users get an isLocked attribute. Groups never do.
			user.setAttribute("user" + usrGrpCount + ".isLocked", new Boolean(isLocked).toString());
			user.setAttribute("user" + usrGrpCount + ".noCreate", new Boolean(noCreate).toString());
			root.appendChild(user);

			usrGrpCount++;
		}

		/**
		 * Appends a groups account with all required information.
		 *
		 * @param gid the name of the group account
		 * @param parents an array of groups containing all groups where the account
		 *        should be added
		 * @param noCreate a boolean flag defining the state of the configuration
		 *        (true=only for configuration, false=only for creation)
		 */

		private void addGroup(String gid, String[] parents, boolean noCreate) {

			// Groups use the same "userN." prefix as users, with isUser set to false and an empty
			// password.
			Element group = doc.createElement("startup-configuration");
			group.setAttribute("user" + usrGrpCount + ".name", gid);
			group.setAttribute("user" + usrGrpCount + ".isUser", "false");
			group.setAttribute("user" + usrGrpCount + ".password", "");

			String parentString = "";

			for (int i = 0; i < parents.length; i++) {
				parentString = parentString.concat(parents[i]);

				if (i < parents.length - 1) {
					parentString = parentString.concat(",");
				}
			}

			group.setAttribute("user" + usrGrpCount + ".parentGroups", parentString);
			group.setAttribute("user" + usrGrpCount + ".noCreate", new Boolean(noCreate).toString());
			root.appendChild(group);

			usrGrpCount++;
		}

		/**
		 *	Returns the parsed Document Object Model.
		 *
		 * @return a node including the complete DOM
		 */

		private Node getNodes() {
			// Returns the user-store element, which still belongs to the template document.
			// Callers must import it before appending it elsewhere.
			return root;
		}
	}

	/**
	 * The Policy class provides functions to configure the content of the policy.xml
	 * file. It contains several basic configurations and can be used via appending new
	 * ticket configuration in the file.
	 */

	private class Policy {

		private Document doc = null;
		private Element root = null;

		/**
		 * Constructor of the Policy class. Parses the template and locates its
		 * policy element.
		 *
		 * @param template the relative path and the name of the policy.xml template.
		 */

		Policy(String template) {

			factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setValidating(false);

			try {

				documentBuilder = factory.newDocumentBuilder();
				// The same class-path loading and failure behaviour as UserStoreConfig applies. A
				// missing or unparsable template leaves root null.
				doc = documentBuilder.parse(WizardModelXML.class.getResourceAsStream(template));

				// The template must contain a top-level policy element, or the walk reaches null
				// and throws.
				Node dummy = doc.getFirstChild();
				while (dummy.getNodeType() != Node.ELEMENT_NODE
						|| !dummy.getNodeName().equalsIgnoreCase("policy")) {
					dummy = dummy.getNextSibling();
				}

				root = (Element) dummy;
			}
			catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			catch (SAXException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sets the userstore name of the User Admin.
		 *
		 * @param userStoreName the name of the current displayed UME||DBMS configuration.
		 */

		private void addUserStoreName(String userStoreName) {

			root.setAttribute("userstore", userStoreName);
		}

		/**
		 * Appends the JAAS basic ticket configuration.
		 *
		 * @param activeUME a Boolean flag. Marks the ticket login modules as UME-active (true) or not (false)
		 */

		private void addConfigurationTicket(boolean activeUME) {

			// Builds a ticket configuration with three login modules in this order: evaluate
			// ticket (sufficient), basic password (requisite), create ticket (optional). The order
			// and flags decide how the modules are evaluated.
			Element config = doc.createElement("configuration");
			config.setAttribute("name", "ticket");

			Element authentication = doc.createElement("authentication");
			Element entry = doc.createElement("entry");
			Element classNameEl = doc.createElement("classname");
			Text classNameTxt = doc.createTextNode("com.sap.security.core.server.jaas.EvaluateTicketLoginModule");
			classNameEl.appendChild(classNameTxt);
			entry.appendChild(classNameEl);

			Element flagEl = doc.createElement("flag");
			Text flagTxt = doc.createTextNode("sufficient");
			flagEl.appendChild(flagTxt);
			entry.appendChild(flagEl);

			Element optionEl = doc.createElement("option");

			// Without activeUME, the option element is still written, only without attributes.
			if (activeUME) {
				optionEl.setAttribute("ume.configuration.active", "true");
			}
			entry.appendChild(optionEl);
			authentication.appendChild(entry);

			entry = doc.createElement("entry");
			classNameEl = doc.createElement("classname");
			classNameTxt = doc.createTextNode("com.sap.engine.services.security.server.jaas.BasicPasswordLoginModule");
			classNameEl.appendChild(classNameTxt);
			entry.appendChild(classNameEl);

			flagEl = doc.createElement("flag");
			flagTxt  = doc.createTextNode("requisite");
			flagEl.appendChild(flagTxt);
			entry.appendChild(flagEl);

			optionEl = doc.createElement("option");
			entry.appendChild(optionEl);
			authentication.appendChild(entry);

			entry = doc.createElement("entry");
			classNameEl = doc.createElement("classname");
			classNameTxt  = doc.createTextNode("com.sap.security.core.server.jaas.CreateTicketLoginModule");
			classNameEl.appendChild(classNameTxt);
			entry.appendChild(classNameEl);

			flagEl = doc.createElement("flag");
			flagTxt = doc.createTextNode("optional");
			flagEl.appendChild(flagTxt);
			entry.appendChild(flagEl);

			optionEl = doc.createElement("option");

			if (activeUME) {
				optionEl.setAttribute("ume.configuration.active", "true");
			}
			entry.appendChild(optionEl);
			authentication.appendChild(entry);
			config.appendChild(authentication);
			root.appendChild(config);
		}

		/**
		 * Appends the JAAS J2EE-Engine configuration.
		 *
		 * @param adminGrpName the name of the group containing the admin accounts
		 * @param guestGrpName the name of the group containing the guest accounts
		 * @param allGrpName the name of the group containing all accounts
		 */

		private void addConfigurationJ2EE(String adminGrpName, String guestGrpName, String allGrpName) {

			// The security role names are fixed. Only the group bound to each role comes from the
			// arguments. SAP_JAVA_SUPPORT gets no group.
			Element config = doc.createElement("configuration");
			config.setAttribute("name", "SAP-J2EE-Engine");

			Element authentication = doc.createElement("authentication");
			Element entry = doc.createElement("entry");
			Element classNameEl = doc.createElement("classname");
			Text classNameTxt = doc.createTextNode("com.sap.engine.services.security.server.jaas.BasicPasswordLoginModule");
			classNameEl.appendChild(classNameTxt);
			entry.appendChild(classNameEl);

			Element flagEl = doc.createElement("flag");
			Text flagTxt = doc.createTextNode("sufficient");
			flagEl.appendChild(flagTxt);
			entry.appendChild(flagEl);

			Element optionEl = doc.createElement("option");
			entry.appendChild(optionEl);
			authentication.appendChild(entry);
			config.appendChild(authentication);

			Element authorization = doc.createElement("authorization");

			Element adminRole = doc.createElement("security-role");
			adminRole.setAttribute("name", "administrators");
			Element adminGrpEl = doc.createElement("group");
			Text adminGrpTxt = doc.createTextNode(adminGrpName);
			adminGrpEl.appendChild(adminGrpTxt);
			adminRole.appendChild(adminGrpEl);
			authorization.appendChild(adminRole);

			Element roleSupport = doc.createElement("security-role");
			roleSupport.setAttribute("name", "SAP_JAVA_SUPPORT");
			authorization.appendChild(roleSupport);

			Element guestRole = doc.createElement("security-role");
			guestRole.setAttribute("name", "guests");
			Element guestGrpEl = doc.createElement("group");
			Text guestGrpTxt = doc.createTextNode(guestGrpName);
			guestGrpEl.appendChild(guestGrpTxt);
			guestRole.appendChild(guestGrpEl);
			authorization.appendChild(guestRole);

			Element allRole = doc.createElement("security-role");
			allRole.setAttribute("name", "all");
			Element allGrpEl = doc.createElement("group");
			Text allGrpTxt = doc.createTextNode(allGrpName);
			allGrpEl.appendChild(allGrpTxt);
			allRole.appendChild(allGrpEl);
			authorization.appendChild(allRole);
			config.appendChild(authorization);
			root.appendChild(config);
		}

		/**
		 * Appends the JAAS Naming configuration.
		 *
		 * @param adminGrpName the name of the group containing the admin accounts
		 * @param allGrpName the name of the group containing all accounts
		 */

		private void addConfigurationNaming(String adminGrpName, String allGrpName) {

			Element config = doc.createElement("configuration");
			config.setAttribute("name", "service.naming");

			Element authentication = doc.createElement("authentication");
			// Naming and telnet do not define their own login modules. They reference the
			// SAP-J2EE-Engine configuration by name, so that configuration must be added as well.
			Element template = doc.createElement("template");
			Text name = doc.createTextNode("SAP-J2EE-Engine");
			template.appendChild(name);
			authentication.appendChild(template);
			config.appendChild(authentication);

			Element authorization = doc.createElement("authorization");
			Element adminRole = doc.createElement("security-role");
			adminRole.setAttribute("name", "jndi_all_operations");
			Element adminGrpEl = doc.createElement("group");
			Text adminGrpTxt = doc.createTextNode(adminGrpName);
			adminGrpEl.appendChild(adminGrpTxt);
			adminRole.appendChild(adminGrpEl);
			authorization.appendChild(adminRole);

			Element allRole = doc.createElement("security-role");
			allRole.setAttribute("name", "jndi_get_initial_context");
			Element allGrpEl = doc.createElement("group");
			Text allGrpTxt = doc.createTextNode(allGrpName);
			allGrpEl.appendChild(allGrpTxt);
			allRole.appendChild(allGrpEl);
			authorization.appendChild(allRole);
			config.appendChild(authorization);
			root.appendChild(config);
		}

		/**
		 * Appends the JAAS Telnet configuration.
		 *
		 * @param adminGrpName the name of the group containing the admin accounts
		 */

		private void addConfigurationTelnet(String adminGrpName) {

			Element config = doc.createElement("configuration");
			config.setAttribute("name", "service.telnet");

			Element authentication = doc.createElement("authentication");
			Element template = doc.createElement("template");
			Text name = doc.createTextNode("SAP-J2EE-Engine");
			template.appendChild(name);
			authentication.appendChild(template);
			config.appendChild(authentication);

			Element authorization = doc.createElement("authorization");
			Element adminRole = doc.createElement("security-role");
			adminRole.setAttribute("name", "telnet_login");
			Element adminGrpEl = doc.createElement("group");
			Text adminGrpTxt = doc.createTextNode(adminGrpName);
			adminGrpEl.appendChild(adminGrpTxt);
			adminRole.appendChild(adminGrpEl);
			authorization.appendChild(adminRole);
			config.appendChild(authorization);
			root.appendChild(config);
		}

		/**
		 * Returns the parsed Document Object Model
		 *
		 * @return a node including the complete DOM
		 */

		private Node getNodes() {
			return root;
		}
	}

}
