package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.server.csi.util.StringUtils;
import com.sap.security.core.util.IUMTrace;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses a data source configuration (XML) into a list of data source
 * configuration models and serializes it back to XML.
 */
public class Configuration implements Serializable {

	/**
	 * Keep this value unchanged while the serialized form must stay compatible; only the model
	 * vector is serialized, the stream and properties are transient.
	 */
	static final long serialVersionUID = -7460418167206757921L;

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/Configuration.java#3 $ from $DateTime: 2011/04/27 13:29:19 $ ($Change: 25943 $)";

	/**************************************************************************
	 * 
	 * constants
	 * 
	 *************************************************************************/
	// NAMES
	public static final String DATASOURCES = "dataSources";
	public static final String DATASOURCE = "dataSource";
	public static final String DATASOURCE_ID = "id";
	public static final String DATASOURCE_POLICY_ENFORCED = "policyEnforced";
	public static final String DATASOURCE_CLASSNAME = "className";
	public static final String DATASOURCE_ISREADONLY = "isReadonly";
	public static final String DATASOURCE_ISPRIMARY = "isPrimary";
	public static final String DATASOURCE_ISGLOBAL = "isGlobal";
	public static final String DATASOURCE_DISPLAYNAME = "displayName";
	public static final String ATTRIBUTEMAPPING = "attributeMapping";
	public static final String RESPONSIBLEFOR = "responsibleFor";
	public static final String NOT_RESPONSIBLEFOR = "notResponsibleFor";
	public static final String PRIVATESECTION = "privateSection";
	public static final String PRINCIPALS = "principals";
	public static final String PRINCIPAL = "principal";
	public static final String PRINCIPAL_TYPE = "type";
	public static final String PRINCIPAL_PRIORITY = "priority";
	public static final String NAMESPACES = "nameSpaces";
	public static final String NAMESPACE = "nameSpace";
	public static final String NAMESPACE_NAME = "name";
	public static final String ATTRIBUTES = "attributes";
	public static final String ATTRIBUTE = "attribute";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String POPULATE_INITIALLY = "populateInitially";
	public static final String ATTRIBUTE_TYPE = "type";
	public static final String ATTRIBUTE_READONLY = "readonly";
	public static final String ATTRIBUTE_CACHING_TIME = "cacheTime";
	public static final String ATTRIBUTE_STRING_TYPE = "string";
	public static final String ATTRIBUTE_BLOB_TYPE = "blob";
	public static final String PHYSICAL_ATTRIBUTE = "physicalAttribute";
	public static final String PHYSICAL_ATTRIBUTE_NAME = "name";
	public static final String VALUE = "value";
	public static final String VALUES = "values";
	public static final String HOME_FOR = "homeFor";
	public static final String NOT_HOME_FOR = "notHomeFor";
	// VALUES
	public static final String USER_TYPE = "user";
	public static final String GROUP_TYPE = "group";
	public static final String ROLE_TYPE = "role";
	public static final String TEAM_TYPE = "team";
	public static final String ACCOUNT_TYPE = "account";
	public static final String COMPANY_TYPE = "company";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String PRINCIPAL_TYPE_WILDCARD = "*";
	public static final String DEFAULT_ENCODING = "ISO-8859-1";

	/**************************************************************************
	 * 
	 * class members
	 * 
	 *************************************************************************/
	// datasource configurations
	Vector mDataSourceConfigurationModels;
	// XML document
	transient InputStream mConfigFile;
	private transient Properties mProperties;
	// tracing
	private static transient IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

	/**
	 * Within the parse process this class is used to resolve the DTD. The
	 * entity is read through the UME properties instead of letting the parser
	 * open the system identifier itself.
	 */

	private class SecutityDTDResolver implements EntityResolver {
		/**
		 * Holds only the stream opened by the most recent resolveEntity call, so closeStream
		 * closes that one and no earlier ones.
		 */
		private InputStream mIs;

		public SecutityDTDResolver() {
		}

		/**
		 * Resolves an external entity through the UME properties.
		 * 
		 * @param publicId
		 *            The public identifier of the external entity being
		 *            referenced, or null if none was supplied.
		 * @param systemId
		 *            The system identifier of the external entity being
		 *            referenced.
		 * @return An InputSource object describing the new input source, or
		 *         null to request that the parser open a regular URI
		 *         connection to the system identifier.
		 * @exception org.xml.sax.SAXException
		 *                Any SAX exception, possibly wrapping another
		 *                exception.
		 * @exception java.io.IOException
		 *                A Java-specific IO exception, possibly the result of
		 *                creating a new InputStream or Reader for the
		 *                InputSource.
		 * @see org.xml.sax.InputSource
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			// A null stream makes this method return null, which lets the parser open the system
			// identifier itself.
			mIs = UMFactory.getProperties().getInputStream(systemId);
			if (mIs == null) {
				return null;
			} else {
				InputSource source = new InputSource(mIs);
				source.setSystemId(systemId);
				return source;
			}

		}

		public void closeStream() throws IOException {
			if (mIs != null) {
				mIs.close();
			}
		}
	}

	/**
	 * Returns the full XML serialization, so tracing or logging an instance can produce a large
	 * string.
	 */
	public String toString() {
		return toXML();
	}

	public Configuration() {
	}

	/**
	 * Create an instance of a security configuration for a data source. This
	 * object contains a list of data source configuration objects ( @see
	 * DSConfigurationModel ).
	 * 
	 * @param configurationFile
	 *            the configuration file
	 * @exception PersistenceException
	 *                if any error occurs
	 */
	public Configuration(InputStream configurationFile) throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("constructor", new Object[] { configurationFile });
		mConfigFile = configurationFile;
		if (configurationFile == null) {
			String errorMessage = "Config file is null!";
			throw new PersistenceException(errorMessage);
		}
		mDataSourceConfigurationModels = new Vector();
		refresh();
		if (mTrace.bePath())
			mTrace.exiting("constructor");
	}

	/**
	 * The properties supply the values for the ${...} placeholders that updateDocument replaces;
	 * without them the document is used as parsed.
	 */
	public Configuration(InputStream configurationFile, Properties properties) throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("constructor", new Object[] { configurationFile, properties });
		mConfigFile = configurationFile;
		if (configurationFile == null) {
			String errorMessage = "Config file is null!";
			throw new PersistenceException(errorMessage);
		}
		mProperties = properties;
		mDataSourceConfigurationModels = new Vector();
		refresh();
		if (mTrace.bePath())
			mTrace.exiting("constructor");
	}

	/**
	 * gets the data source configuration models
	 */
	public Vector getDataSourceConfigurations() {
		if (mTrace.bePath())
			mTrace.entering("getDataSourceConfigurations");
		if (mTrace.bePath())
			mTrace.exiting("getDataSourceConfigurations", new Object[] { mDataSourceConfigurationModels });
		// Returns the live vector rather than a copy, so changes by callers affect this
		// configuration.
		return mDataSourceConfigurationModels;
	}

	/**
	 * creates the xml tag within a data source configuration while the encoding
	 * of the strings are not done. This method is called during the
	 * serialisation process from the UserStore to XML.
	 */
	public String toXML() {
		if (mTrace.bePath())
			mTrace.entering("toXML");
		StringBuffer result = new StringBuffer();

		result.append("<");
		result.append(DATASOURCES);
		// An empty list is written as a self-closing dataSources tag rather than as an empty open
		// and close pair.
		if (!mDataSourceConfigurationModels.isEmpty()) {
			result.append(">\n");
			Iterator iter = mDataSourceConfigurationModels.iterator();
			while (iter.hasNext()) {
				result.append(((DSConfigurationModel) iter.next()).toXML(1));
			}
			result.append("</");
			result.append(DATASOURCES);
			result.append(">\n");
		} else {
			result.append(" />\n");
		}
		if (mTrace.bePath())
			mTrace.exiting("toXML", new Object[] { result.toString() });
		return result.toString();
	}

	/**
	 * creates a tree node for the data sources with one child node per data
	 * source configuration.
	 */
	public DefaultMutableTreeNode toTreeNode() {
		if (mTrace.bePath())
			mTrace.entering("toTreeNode");
		DefaultMutableTreeNode thisNode = new DefaultMutableTreeNode(DATASOURCES);
		if (!mDataSourceConfigurationModels.isEmpty()) {
			Iterator iter = mDataSourceConfigurationModels.iterator();
			while (iter.hasNext()) {
				thisNode.add(((DSConfigurationModel) iter.next()).toTreeNode());
			}
		}
		if (mTrace.bePath())
			mTrace.exiting("toTreeNode", new Object[] { thisNode });
		return thisNode;
	}

	/**************************************************************************
	 * 
	 * support functions for refresh
	 * 
	 *************************************************************************/

	/**
	 * Parses the configuration file and builds the data source configuration
	 * models.
	 */
	private void refresh() throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("refresh");
		// The factory is looked up with this class's loader set as the context class loader, so
		// the parser implementation comes from the loader that sees this class; the caller's
		// loader is restored in finally even if the lookup fails.
		ClassLoader current = Thread.currentThread().getContextClassLoader();
		ClassLoader mine = getClass().getClassLoader();
		// A null loader means the bootstrap loader, which cannot be set usefully as context, so
		// the system loader is used instead.
		if (mine == null) {
			mine = ClassLoader.getSystemClassLoader();
		}
		DocumentBuilderFactory factory;
		try {
			Thread.currentThread().setContextClassLoader(mine);
			factory = DocumentBuilderFactory.newInstance();
		} finally {
			Thread.currentThread().setContextClassLoader(current);
		}

		factory.setIgnoringComments(true);
		// Whitespace between elements is only dropped when the DTD declares the content model;
		// otherwise whitespace text nodes stay, and the element walkers below skip them.
		factory.setIgnoringElementContentWhitespace(true);
		DocumentBuilder parser = null;
		try {
			parser = factory.newDocumentBuilder();
		} catch (ParserConfigurationException pcex) {
			throw new PersistenceException(pcex);
		}
		SecutityDTDResolver ser = new SecutityDTDResolver();
		// The DTD is read through the UME properties first, so the parser does not have to reach
		// the system identifier on its own.
		parser.setEntityResolver(ser);
		Document document = null;
		try {
			// The second argument of DocumentBuilder.parse(InputStream, String) is the system
			// identifier used to resolve relative references.
			document = parser.parse(mConfigFile, DEFAULT_ENCODING);
			// Closes the DTD stream only after a successful parse; on a parse error the exception
			// leaves before this call.
			ser.closeStream();
		} catch (FileNotFoundException fnfex) {
			throw new PersistenceException(fnfex);
		} catch (IOException ioex) {
			throw new PersistenceException(ioex);
		} catch (SAXException saxex) {
			throw new PersistenceException(saxex);
		}
		// Placeholders are replaced before any model is built, so the models see the substituted
		// values.
		if (mProperties != null)
			updateDocument(document);
		// handling dataSources
		Element datasources = getElementChildByName(document, DATASOURCES);
		Element datasource = null;
		if (datasources == null) {
			// no dataSources, handle dataSource
			datasource = getElementChildByName(document, DATASOURCE);
			if (datasource == null) {
				String errorMessage = new StringBuffer().append("Config file ").append(mConfigFile).append(
						" doesn't contain datasource definitions!").toString();
				throw new PersistenceException(errorMessage);
			}
			handleDataSource(datasource);
		} else {
			handleDataSources(datasources);
		}
		if (mTrace.bePath())
			mTrace.exiting("refresh");
	}

	private void updateDocument(Document doc) throws PersistenceException {
		try {
			// "*" matches every element in document order; the inner loop looks at the child nodes
			// of each element, so text values and the attributes of child elements are checked.
			NodeList list = doc.getElementsByTagName("*");
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				NodeList childs = node.getChildNodes();
				for (int j = 0; j < childs.getLength(); j++) {
					Node child = childs.item(j);
					String value = child.getNodeValue();
					String newValue = null;
					// A node matches only when its whole value equals a placeholder; surrounding
					// whitespace stops the match, and the value then fails the "${" check below.
					if ("${ABAP_LDAP_ADMIN_USER}".equals(value))
						newValue = mProperties.getProperty("ABAP_LDAP_ADMIN_USER");
					else if ("${ABAP_LDAP_ADMIN_PASSWORD}".equals(value))
						newValue = mProperties.getProperty("ABAP_LDAP_ADMIN_PASSWORD");
					else if ("${ABAP_LDAP_BASE_DN}".equals(value))
						newValue = mProperties.getProperty("ABAP_LDAP_BASE_DN");
					else if ("${ABAP_LDAP_HOST}".equals(value))
						newValue = mProperties.getProperty("ABAP_LDAP_HOST");
					else if ("${ABAP_LDAP_LOGONUID}".equals(value))
						newValue = mProperties.getProperty("ABAP_LDAP_LOGONUID");
					else if ("${ABAP_LDAP_OBJECTCLASSES}".equals(value)) {
						// Only the first entry of the comma-separated list is used, e.g. "a,b,c"
						// gives "a".
						String _tmpValue = mProperties.getProperty("ABAP_LDAP_OBJECTCLASSES");
						if ((_tmpValue != null) && (_tmpValue.length() > 0)) {
							newValue = (String) JNDIUtils.getVectorFromString(_tmpValue, ",").firstElement();
						} else {
							newValue = _tmpValue;
						}
					} else if ("${ABAP_LDAP_AUX_OBJECTCLASSES}".equals(value)) {
						// Text placeholder: everything after the first comma, e.g. "a,b,c" gives
						// "b,c"; with no comma the whole property value is used.
						String _tmpValue = mProperties.getProperty("ABAP_LDAP_OBJECTCLASSES");
						if ((_tmpValue != null) && (_tmpValue.indexOf(',') != -1)) {
							newValue = _tmpValue.substring(_tmpValue.indexOf(',') + 1, _tmpValue.length());
						} else {
							newValue = _tmpValue;
						}

					} else if ("${ABAP_LDAP_PORT}".equals(value))
						newValue = mProperties.getProperty("ABAP_LDAP_PORT");
					else if ("${ABAP_LDAP_PRODUCT}".equals(value))
						newValue = mProperties.getProperty("ABAP_LDAP_PRODUCT");
					else if ("${ABAP_LDAP_SAP_USERNAME}".equals(value))
						newValue = mProperties.getProperty("ABAP_LDAP_SAP_USERNAME");

					else if (value != null && value.indexOf("${") != -1) {
						throw new PersistenceException(new StringBuffer().append("Replacement variable ").append(value)
								.append(" not supported").toString());
					}
					// A property that is not set leaves newValue null, and the node keeps its
					// placeholder text.
					if (newValue != null) {
						child.setNodeValue(newValue);
					}
					// Text nodes have no attribute map, so this part only runs for element
					// children.
					NamedNodeMap attributes = child.getAttributes();
					if (attributes != null) {
						for (int k = 0; k < attributes.getLength(); k++) {
							Attr oneAttribute = (Attr) attributes.item(k);
							value = oneAttribute.getValue();
							newValue = null;
							if ("${ABAP_LDAP_ADMIN_USER}".equals(value))
								newValue = mProperties.getProperty("ABAP_LDAP_ADMIN_USER");
							else if ("${ABAP_LDAP_ADMIN_PASSWORD}".equals(value))
								newValue = mProperties.getProperty("ABAP_LDAP_ADMIN_PASSWORD");
							else if ("${ABAP_LDAP_BASE_DN}".equals(value))
								newValue = mProperties.getProperty("ABAP_LDAP_BASE_DN");
							else if ("${ABAP_LDAP_HOST}".equals(value))
								newValue = mProperties.getProperty("ABAP_LDAP_HOST");
							else if ("${ABAP_LDAP_LOGONUID}".equals(value))
								newValue = mProperties.getProperty("ABAP_LDAP_LOGONUID");
							else if ("${ABAP_LDAP_OBJECTCLASSES}".equals(value)) {
								String _tmpValue = mProperties.getProperty("ABAP_LDAP_OBJECTCLASSES");
								if ((_tmpValue != null) && (_tmpValue.length() > 0)) {
									newValue = (String) JNDIUtils.getVectorFromString(_tmpValue, ",").firstElement();
								} else {
									newValue = _tmpValue;
								}
							} else if ("${ABAP_LDAP_AUX_OBJECTCLASSES}".equals(value)) {
								// Attribute placeholder: everything after the first comma, e.g.
								// "a,b,c" gives "b,c"; with no comma the result is the empty
								// string.
								String _tmpValue = mProperties.getProperty("ABAP_LDAP_OBJECTCLASSES");
								if (_tmpValue != null) {
									if (_tmpValue.indexOf(',') != -1)
										newValue = _tmpValue.substring(_tmpValue.indexOf(',') + 1);
									else
										newValue = "";
								} else {
									newValue = _tmpValue;
								}
							} else if ("${ABAP_LDAP_PORT}".equals(value))
								newValue = mProperties.getProperty("ABAP_LDAP_PORT");
							else if ("${ABAP_LDAP_PRODUCT}".equals(value))
								newValue = mProperties.getProperty("ABAP_LDAP_PRODUCT");
							else if ("${ABAP_LDAP_SAP_USERNAME}".equals(value))
								newValue = mProperties.getProperty("ABAP_LDAP_SAP_USERNAME");

							else if (value != null && value.indexOf("${") != -1) {
								throw new PersistenceException(new StringBuffer().append("Replacement variable ")
										.append(value).append(" not supported").toString());
							}
							if (newValue != null) {
								oneAttribute.setValue(newValue);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Every failure here, including the unsupported-placeholder exception, is wrapped in
			// one PersistenceException with this message.
			throw new PersistenceException(e, "Can not update template");
		}
	}

	/**
	 * Handles all dataSource elements in the dataSources element that come from
	 * the configuration file.
	 * 
	 * @param datasources
	 *            <code>Element</code> in the xml document
	 */
	private void handleDataSources(Element datasources) throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleDataSources", new Object[] { datasources });
		Element datasource = getFirstChildElement(datasources);
		while (datasource != null) {
			// Every element child must be a dataSource, case-insensitively; text and comment nodes
			// are skipped by the element walkers.
			if (!datasource.getNodeName().equalsIgnoreCase(DATASOURCE)) {
				String errorMessage = "Children of <" + DATASOURCES + "> have to be <" + DATASOURCE + ">";
				throw new PersistenceException(errorMessage);
			}
			handleDataSource(datasource);
			datasource = getNextSiblingElement(datasource);
		}
		if (mTrace.bePath())
			mTrace.exiting("handleDataSources");
	}

	/**
	 * Handles all dataSource element from the configuration file.
	 * 
	 * @param datasource
	 *            <code>Element</code> in the xml document
	 */
	private void handleDataSource(Element datasource) throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleDataSource", new Object[] { datasource });
		String id = datasource.getAttribute(DATASOURCE_ID);
		String className = datasource.getAttribute(DATASOURCE_CLASSNAME);
		// getAttribute returns "" for an attribute that is not present, so empty and missing are
		// treated the same.
		if ((id != null) && (id.equalsIgnoreCase(""))) {
			id = null;
		}
		if ((className != null) && (className.equalsIgnoreCase(""))) {
			className = null;
		}
		if ((id == null) || (className == null)) {
			String errorMessage = "Attributes " + DATASOURCE_ID + " and " + DATASOURCE_CLASSNAME + " of <"
					+ DATASOURCE + "> must not be undefined!";
			throw new PersistenceException(errorMessage);
		}
		// A dot in the id is refused.
		if (id.indexOf(".") != -1) {
			String errorMessage = "Attributes " + DATASOURCE_ID + " of <" + DATASOURCE + "> must not contain \".\"!";
			throw new PersistenceException(errorMessage);
		}
		String displayName = datasource.getAttribute(DATASOURCE_DISPLAYNAME);
		if ((displayName != null) && (displayName.equals(""))) {
			displayName = null;
		}
		// Boolean attributes count as true only for "true" in any case; any other value is false.
		// Missing isReadonly and policyEnforced default to false.
		String container = datasource.getAttribute(DATASOURCE_ISREADONLY);
		boolean isReadonly;
		if (container == null || "".equals(container)) {
			isReadonly = false;
		} else {
			if (container.equalsIgnoreCase(TRUE)) {
				isReadonly = true;
			} else {
				isReadonly = false;
			}
		}
		container = datasource.getAttribute(DATASOURCE_POLICY_ENFORCED);
		boolean isPolicyEnforced;
		if (container == null || "".equals(container)) {
			isPolicyEnforced = false;
		} else {
			if (container.equalsIgnoreCase(TRUE)) {
				isPolicyEnforced = true;
			} else {
				isPolicyEnforced = false;
			}
		}

		// Missing isPrimary and isGlobal default to true, unlike isReadonly and policyEnforced.
		container = datasource.getAttribute(DATASOURCE_ISPRIMARY);
		boolean isPrimary;
		if (container == null || "".equals(container)) {
			isPrimary = true;
		} else {
			if (container.equalsIgnoreCase(TRUE)) {
				isPrimary = true;
			} else {
				isPrimary = false;
			}
		}

		container = datasource.getAttribute(DATASOURCE_ISGLOBAL);
		boolean isGlobal;
		if (container == null || "".equals(container)) {
			isGlobal = true;
		} else {
			if (container.equalsIgnoreCase(TRUE)) {
				isGlobal = true;
			} else {
				isGlobal = false;
			}
		}

		// Only a primary data source may be read-only.
		if (!isPrimary && isReadonly) {
			String errorMessage = new StringBuffer().append("Secondary datasource ").append(id).append(
					" cannot be readonly (only primary datasources can be readonly)!").toString();
			throw new PersistenceException(errorMessage);
		}

		// create datasource
		DSConfigurationModel dsConf = new DSConfigurationModel(id, className, isReadonly, isPrimary, displayName,
				isGlobal, isPolicyEnforced);
		// handle HomeFor and NotHomeFor
		Element isHomeFor = getElementChildByName(datasource, HOME_FOR);
		if (isHomeFor != null) {
			handleHomeFor(isHomeFor, dsConf, false);
		}
		Element notIsHomeFor = getElementChildByName(datasource, NOT_HOME_FOR);
		if (notIsHomeFor != null) {
			handleHomeFor(notIsHomeFor, dsConf, true);
		}

		// handle ResponsibleFor and NotResponsibleFor
		Element isResponsibleFor = getElementChildByName(datasource, RESPONSIBLEFOR);
		if (isResponsibleFor != null) {
			handleResponsibleFor(isResponsibleFor, dsConf, false);
		}
		Element notIsResponsibleFor = getElementChildByName(datasource, NOT_RESPONSIBLEFOR);
		if (notIsResponsibleFor != null) {
			handleResponsibleFor(notIsResponsibleFor, dsConf, true);
		}

		// handle attribute mapping
		Element attributeMapping = getElementChildByName(datasource, ATTRIBUTEMAPPING);
		if (attributeMapping != null) {
			handleAttributeMapping(attributeMapping, dsConf);
		}

		// handle PrivateSection
		Element privateSection = getElementChildByName(datasource, PRIVATESECTION);
		if (privateSection != null) {
			handlePrivateSection(privateSection, dsConf);
		}

		// if datasource has policyEnforced set to true then it must be
		// responsible for islocked, lockreason, passwordchangerequired and
		// ispassworddisabled
		if (isPolicyEnforced) {
			if (!(dsConf.feelsResponsible("UACC", "com.sap.security.core.usermanagement", "islocked"))
					|| !(dsConf.feelsResponsible("UACC", "com.sap.security.core.usermanagement", "lockreason"))
					|| !(dsConf.feelsResponsible("UACC", "com.sap.security.core.usermanagement",
							"passwordchangerequired"))
					|| !(dsConf.feelsResponsible("UACC", "com.sap.security.core.usermanagement",
							"ispassworddisabled"))) {
				String errorMessage = "Data source has to be responsible for attributes \"islocked\",\"lockreason\",\"passwordchangerequired\" and \"ispassworddisabled\" if "
						+ DATASOURCE_POLICY_ENFORCED + " is set to true";
				throw new PersistenceException(errorMessage);
			}
		}
		// The model is added only after all checks pass, so a failing data source leaves no
		// partial entry.
		mDataSourceConfigurationModels.add(dsConf);
		if (mTrace.bePath())
			mTrace.exiting("handleDataSource", dsConf);
	}

	/**
	 * Handles PrivateSection elements
	 * 
	 * @param privateSection
	 *            <code>Element</code> in the xml document
	 * @param dsConf
	 *            <code>DSConfigurationModel</code> memory object of the
	 *            data source
	 */
	private void handlePrivateSection(Element privateSection, DSConfigurationModel dsConf) throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handlePrivateSection", new Object[] { privateSection, dsConf });
		// Each element child becomes a private property named by its tag; its text is trimmed, and
		// a missing text becomes "".
		Element privateAttribute = getFirstChildElement(privateSection);
		while (privateAttribute != null) {
			String name = privateAttribute.getNodeName();
			String value = trimWhiteSpace(getElementContent(privateAttribute));
			if (name != null) {
				if (value == null) {
					value = "";
				}
				DSPrivatePropertyModel prop = new DSPrivatePropertyModel(name, value);
				dsConf.setPrivateSectionElement(prop);
			}
			privateAttribute = getNextSiblingElement(privateAttribute);
		}
		if (mTrace.bePath())
			mTrace.exiting("handlePrivateSection", dsConf);
	}

	/**
	 * Handles all attribute mapping information from the configuration file.
	 * 
	 * @param attributeMapping
	 *            <code>Element</code> in the xml document
	 * @param dsConf
	 *            <code>DSConfigurationModel</code> memory object of the
	 *            data source
	 */
	private void handleAttributeMapping(Element attributeMapping, DSConfigurationModel dsConf)
			throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleAttributeMapping", new Object[] { attributeMapping, dsConf });
		// The principals wrapper is optional; without it the principal elements are read directly
		// under the parent. The same choice applies to nameSpaces, attributes and values below.
		Element principals = getElementChildByName(attributeMapping, PRINCIPALS);
		Element principal;
		if (principals != null) {
			principal = getFirstChildElement(principals);
		} else {
			principal = getFirstChildElement(attributeMapping);
		}
		while (principal != null) {
			if (!principal.getNodeName().equalsIgnoreCase(PRINCIPAL)) {
				String errorMessage = "Children of <" + PRINCIPALS + "> and <" + ATTRIBUTEMAPPING + "> have to be <"
						+ PRINCIPAL + ">";
				throw new PersistenceException(errorMessage);
			}
			handleAttributeMappingForPrincipalDatabag(principal, dsConf);
			principal = getNextSiblingElement(principal);
		}
		if (mTrace.bePath())
			mTrace.exiting("handleAttributeMapping", dsConf);
	}

	/**
	 * Handles all attribute mapping information of a particular databag from
	 * the configuration file.
	 * 
	 * @param principal
	 *            <code>Element</code> in the xml document
	 * @param dsConf
	 *            <code>DSConfigurationModel</code> memory object of the
	 *            data source
	 */
	private void handleAttributeMappingForPrincipalDatabag(Element principal, DSConfigurationModel dsConf)
			throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleAttributeMappingForPrincipalDatabag", new Object[] { principal, dsConf });
		String type = principal.getAttribute(PRINCIPAL_TYPE);
		if ((type != null) && (type.equalsIgnoreCase(""))) {
			type = null;
		}
		if (type == null) {
			String errorMessage = "<" + PRINCIPAL + "> must have a " + PRINCIPAL_TYPE + " attribute!";
			throw new PersistenceException(errorMessage);
		}
		// A dot in the type is refused.
		if (type.indexOf(".") != -1) {
			String errorMessage = "Attribute " + PRINCIPAL_TYPE + " of <" + PRINCIPAL + "> must not contain \".\"!";
			throw new PersistenceException(errorMessage);
		}
		// Known type names map to fixed four-character codes, e.g. "group" gives "GRUP". Any other
		// four-character value is passed on with its case unchanged, and "*" stays as the
		// wildcard.
		if (type.equalsIgnoreCase(USER_TYPE)) {
			type = "USER";
		} else if (type.equalsIgnoreCase(GROUP_TYPE)) {
			type = "GRUP";
		} else if (type.equalsIgnoreCase(ROLE_TYPE)) {
			type = "ROLE";
		} else if (type.equalsIgnoreCase(TEAM_TYPE)) {
			type = "TEAM";
		} else if (type.equalsIgnoreCase(ACCOUNT_TYPE)) {
			type = "UACC";
		} else if (type.equalsIgnoreCase(COMPANY_TYPE)) {
			type = "COMP";
		} else if (type.equalsIgnoreCase(PRINCIPAL_TYPE_WILDCARD)) {
			type = PRINCIPAL_TYPE_WILDCARD;
		} else if (type.length() != 4) {
			String errorMessage = "<" + PRINCIPAL
					+ "> contains unsupported value (not 4 characters) in type attribute: " + type;
			throw new PersistenceException(errorMessage);
		}
		Element namespaces = getElementChildByName(principal, NAMESPACES);
		Element namespace;
		if (namespaces != null) {
			namespace = getFirstChildElement(namespaces);
		} else {
			namespace = getFirstChildElement(principal);
		}
		DSPrincipalModel princ = new DSPrincipalModel(type);
		while (namespace != null) {
			if (!namespace.getNodeName().equalsIgnoreCase(NAMESPACE)) {
				String errorMessage = "Children of <" + PRINCIPAL + "> and <" + NAMESPACES + "> have to be <"
						+ NAMESPACE + ">";
				throw new PersistenceException(errorMessage);
			}
			handleAttributeMappingForNameSpace(type, namespace, princ);
			namespace = getNextSiblingElement(namespace);
		}
		dsConf.setAttributeMapping(princ);
		if (mTrace.bePath())
			mTrace.exiting("handleAttributeMappingForPrincipalDatabag", dsConf);
	}

	/**
	 * Handles all attribute mapping information of a particular namespace from
	 * the configuration file.
	 * 
	 * @param principalType
	 *            the principal type
	 * @param nameSpace
	 *            <code>Element</code> in the xml document
	 * @param princ
	 *            <code>DSPrincipalModel</code> memory object
	 */
	private void handleAttributeMappingForNameSpace(String principalType, Element nameSpace, DSPrincipalModel princ)
			throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleAttributeMappingForNameSpace", new Object[] { principalType, nameSpace, princ });
		String name = nameSpace.getAttribute(NAMESPACE_NAME);
		if ((name != null) && (name.equalsIgnoreCase(""))) {
			name = null;
		}
		if (name == null) {
			String errorMessage = "<" + NAMESPACE + "> must have a " + NAMESPACE_NAME + " attribute!";
			throw new PersistenceException(errorMessage);
		}
		Element attributes = getElementChildByName(nameSpace, ATTRIBUTES);
		Element attribute;
		if (attributes != null) {
			attribute = getFirstChildElement(attributes);
		} else {
			attribute = getFirstChildElement(nameSpace);
		}
		// A new namespace model is built for every nameSpace element, even when another element
		// has the same name.
		DSNameSpaceModel namesp = new DSNameSpaceModel(name);
		while (attribute != null) {
			if (!attribute.getNodeName().equalsIgnoreCase(ATTRIBUTE)) {
				String errorMessage = "Children of <" + NAMESPACE + "> and <" + ATTRIBUTES + "> have to be <"
						+ ATTRIBUTE + ">";
				throw new PersistenceException(errorMessage);
			}
			handleAttributeMappingForAttribute(principalType, name, attribute, namesp);
			attribute = getNextSiblingElement(attribute);
		}
		princ.setNameSpace(namesp);
		if (mTrace.bePath())
			mTrace.exiting("handleAttributeMappingForNameSpace", princ);
	}

	/**
	 * Handles all attribute mapping information of a particular attribute from
	 * the configuration file.
	 * 
	 * @param principalType
	 *            the principal type
	 * @param nameSpace
	 *            the namespace name
	 * @param attribute
	 *            <code>Element</code> in the xml document
	 * @param dsConf
	 *            <code>DSNameSpaceModel</code> memory object
	 */
	private void handleAttributeMappingForAttribute(String principalType, String nameSpace, Element attribute,
			DSNameSpaceModel dsConf) throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleAttributeMappingForAttribute", new Object[] { principalType, nameSpace, attribute,
					dsConf });
		String logicalAttributeName = attribute.getAttribute(ATTRIBUTE_NAME);
		if ((logicalAttributeName != null) && (logicalAttributeName.equalsIgnoreCase(""))) {
			logicalAttributeName = null;
		}
		if (logicalAttributeName == null) {
			String errorMessage = "<" + ATTRIBUTE + "> must have a " + ATTRIBUTE_NAME + " attribute!";
			throw new PersistenceException(errorMessage);
		}
		// An attribute with no physicalAttribute child is skipped without an error.
		Element physicalAttribute = getElementChildByName(attribute, PHYSICAL_ATTRIBUTE);
		if (physicalAttribute != null) {
			// attribute is normal
			String name = physicalAttribute.getAttribute(PHYSICAL_ATTRIBUTE_NAME);
			// An empty physical name is refused.
			if ((name != null) && (name.equalsIgnoreCase(""))) {
				String errorMessage = "<" + PHYSICAL_ATTRIBUTE + "> must have a " + PHYSICAL_ATTRIBUTE_NAME
						+ " attribute!";
				throw new PersistenceException(errorMessage);
			}

			// Mapped attributes always use the normal type (0) and are never read-only.
			DSAttributeModel attrib = new DSAttributeModel(logicalAttributeName, DSAttributeModel.TYPE_UNKNOWN, false);
			attrib.setPhysicalName(name);
			dsConf.setAttribute(attrib);
		}
		if (mTrace.bePath())
			mTrace.exiting("handleAttributeMappingForAttribute", dsConf);
	}

	/**
	 * Handles all informations within a ResponsibleFor element
	 * 
	 * @param responsibleFor
	 *            <code>Element</code> in the xml document
	 * @param dsConf
	 *            <code>DSConfigurationModel</code> memory object of the
	 *            data source
	 */
	private void handleResponsibleFor(Element responsibleFor, DSConfigurationModel dsConf, boolean invers)
			throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleResponsibleFor", new Object[] { responsibleFor, dsConf, new Boolean(invers) });
		// there are principals
		Element principals = getElementChildByName(responsibleFor, PRINCIPALS);
		Element principal;
		if (principals != null) {
			principal = getFirstChildElement(principals);
		} else {
			principal = getFirstChildElement(responsibleFor);
		}

		// The while loop already stops on a null principal, so this condition does not change the
		// result.
		if (invers || (principal != null)) {
			while (principal != null) {
				if (!principal.getNodeName().equalsIgnoreCase(PRINCIPAL)) {
					String errorMessage = "Children of <" + RESPONSIBLEFOR + "> and <" + PRINCIPALS + "> have to be <"
							+ PRINCIPAL + ">";
					throw new PersistenceException(errorMessage);
				}
				handleResponsibleForPrincipalDatabag(principal, dsConf, invers);
				principal = getNextSiblingElement(principal);
			}
		}
		if (mTrace.bePath())
			mTrace.exiting("handleResponsibleFor", dsConf);
	}

	/**
	 * Handles all informations within a data bag which are known to be
	 * responsible within this data source
	 * 
	 * @param principal
	 *            <code>Element</code> in the xml document
	 * @param dsConf
	 *            <code>DSConfigurationModel</code> memory object of the
	 *            data source
	 */
	private void handleResponsibleForPrincipalDatabag(Element principal, DSConfigurationModel dsConf, boolean invers)
			throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleResponsibleForPrincipalDatabag", new Object[] { principal, dsConf, new Boolean(
					invers) });
		String type = principal.getAttribute(PRINCIPAL_TYPE);
		if ((type != null) && (type.equalsIgnoreCase(""))) {
			type = null;
		}
		if (type == null) {
			String errorMessage = "<" + PRINCIPAL + "> must have a " + PRINCIPAL_TYPE + " attribute!";
			throw new PersistenceException(errorMessage);
		}
		// Same type mapping as in the attribute mapping, except that a dot in the type is not
		// refused here.
		if (type.equalsIgnoreCase(USER_TYPE)) {
			type = "USER";
		} else if (type.equalsIgnoreCase(GROUP_TYPE)) {
			type = "GRUP";
		} else if (type.equalsIgnoreCase(ROLE_TYPE)) {
			type = "ROLE";
		} else if (type.equalsIgnoreCase(TEAM_TYPE)) {
			type = "TEAM";
		} else if (type.equalsIgnoreCase(ACCOUNT_TYPE)) {
			type = "UACC";
		} else if (type.equalsIgnoreCase(COMPANY_TYPE)) {
			type = "COMP";
		} else if (type.equalsIgnoreCase(PRINCIPAL_TYPE_WILDCARD)) {
			type = PRINCIPAL_TYPE_WILDCARD;
		} else if (type.length() != 4) {
			String errorMessage = "<" + PRINCIPAL
					+ "> contains unsupported value (not 4 characters) in type attribute: " + type;
			throw new PersistenceException(errorMessage);
		}
		Element namespaces = getElementChildByName(principal, NAMESPACES);
		Element namespace;
		if (namespaces != null) {
			namespace = getFirstChildElement(namespaces);
		} else {
			namespace = getFirstChildElement(principal);
		}
		DSPrincipalModel princ = new DSPrincipalModel(type);
		while (namespace != null) {
			if (!namespace.getNodeName().equalsIgnoreCase(NAMESPACE)) {
				String errorMessage = "Children of <" + PRINCIPAL + "> and <" + NAMESPACES + "> have to be <"
						+ NAMESPACE + ">";
				throw new PersistenceException(errorMessage);
			}
			handleResponsibleForNameSpace(type, namespace, princ);
			namespace = getNextSiblingElement(namespace);
		}
		if (!invers) {
			dsConf.setResponsibleFor(princ);
		} else {
			dsConf.setNotResponsibleFor(princ);
		}
		if (mTrace.bePath())
			mTrace.exiting("handleResponsibleForPrincipalDatabag", dsConf);
	}

	/**
	 * Handles all informations within a namespace which are known to be
	 * responsible within this data source
	 * 
	 * @param principalType
	 *            the principal type
	 * @param nameSpace
	 *            <code>Element</code> in the xml document
	 * @param princ
	 *            <code>DSPrincipalModel</code> memory object
	 */
	private void handleResponsibleForNameSpace(String principalType, Element nameSpace, DSPrincipalModel princ)
			throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleResponsibleForNameSpace", new Object[] { principalType, nameSpace, princ });
		String name = nameSpace.getAttribute(NAMESPACE_NAME);
		if ((name != null) && (name.equalsIgnoreCase(""))) {
			name = null;
		}
		if (name == null) {
			String errorMessage = "<" + NAMESPACE + "> must have a " + NAMESPACE_NAME + " attribute!";
			throw new PersistenceException(errorMessage);
		}
		Element attributes = getElementChildByName(nameSpace, ATTRIBUTES);
		Element attribute;
		if (attributes != null) {
			attribute = getFirstChildElement(attributes);
		} else {
			attribute = getFirstChildElement(nameSpace);
		}
		DSNameSpaceModel namesp = new DSNameSpaceModel(name);
		while (attribute != null) {
			if (!attribute.getNodeName().equalsIgnoreCase(ATTRIBUTE)) {
				String errorMessage = "Children of <" + NAMESPACE + "> and <" + ATTRIBUTES + "> have to be <"
						+ ATTRIBUTE + ">";
				throw new PersistenceException(errorMessage);
			}
			handleResponsibleForAttribute(principalType, name, attribute, namesp);
			attribute = getNextSiblingElement(attribute);
		}
		princ.setNameSpace(namesp);
		if (mTrace.bePath())
			mTrace.exiting("handleResponsibleForNameSpace", princ);
	}

	/**
	 * Handles all informations within an attribute which are known to be
	 * responsible within this data source
	 * 
	 * @param principalType
	 *            the principal type
	 * @param nameSpace
	 *            the namespace name
	 * @param attribute
	 *            <code>Element</code> in the xml document
	 * @param namesp
	 *            <code>DSNameSpaceModel</code> memory object
	 */
	private void handleResponsibleForAttribute(String principalType, String nameSpace, Element attribute,
			DSNameSpaceModel namesp) throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleResponsibleForAttribute", new Object[] { principalType, nameSpace, attribute,
					namesp });
		String name = attribute.getAttribute(ATTRIBUTE_NAME);
		if ((name != null) && (name.equalsIgnoreCase(""))) {
			name = null;
		}
		if (name == null) {
			String errorMessage = "<" + ATTRIBUTE + "> must have a " + ATTRIBUTE_NAME + " attribute!";
			throw new PersistenceException(errorMessage);
		}
		// 0 = normal, 1 = string, 2 = blob
		int attrType = DSAttributeModel.TYPE_UNKNOWN;
		final String type = attribute.getAttribute(ATTRIBUTE_TYPE);
		if (type != null) {
			if (type.equalsIgnoreCase(ATTRIBUTE_STRING_TYPE)) {
				attrType = DSAttributeModel.TYPE_STRING;
			} else if (type.equalsIgnoreCase(ATTRIBUTE_BLOB_TYPE)) {
				attrType = DSAttributeModel.TYPE_BLOB;
			}
		}
		boolean readonlyFlag = false;
		final String readonly = attribute.getAttribute(ATTRIBUTE_READONLY);
		if (readonly != null) {
			readonlyFlag = readonly.equalsIgnoreCase(TRUE);
		}
		final String cachingTime = attribute.getAttribute(ATTRIBUTE_CACHING_TIME);
		int cacheTimeInSeconds = -1;
		// A missing cacheTime is "", which parseInt rejects, so both missing and malformed values
		// end up as -1.
		if (cachingTime != null) {
			try {
				cacheTimeInSeconds = Integer.parseInt(cachingTime);
			} catch (final NumberFormatException nfex) {
				if (mTrace.beDebug()) {
					mTrace.debugT("handleResponsibleForAttribute", nfex);
				}
				cacheTimeInSeconds = -1;
			}
		}
		final DSAttributeModel attrib = new DSAttributeModel(name, attrType, readonlyFlag, cacheTimeInSeconds);
		final String populateInitially = attribute.getAttribute(POPULATE_INITIALLY);
		// Only "true" in any case switches initial population on.
		if (populateInitially != null && populateInitially.equalsIgnoreCase(TRUE)) {
			attrib.setPopulateInitially(true);
		} else {
			attrib.setPopulateInitially(false);
		}
		namesp.setAttribute(attrib);
		if (mTrace.bePath())
			mTrace.exiting("handleResponsibleForAttribute", namesp);
	}

	/**
	 * Handles all informations within a HomeFor element
	 * 
	 * @param homeFor
	 *            <code>Element</code> in the xml document
	 * @param dsConf
	 *            <code>DSConfigurationModel</code> memory object of the
	 *            data source
	 */
	private void handleHomeFor(Element homeFor, DSConfigurationModel dsConf, boolean invers)
			throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleHomeFor", new Object[] { homeFor, dsConf, new Boolean(invers) });
		// there are principals
		Element principals = getElementChildByName(homeFor, PRINCIPALS);
		Element principal;
		if (principals != null) {
			principal = getFirstChildElement(principals);
		} else {
			principal = getFirstChildElement(homeFor);
		}

		if (principal != null) {
			while (principal != null) {
				if (!principal.getNodeName().equalsIgnoreCase(PRINCIPAL)) {
					String errorMessage = "Children of <" + HOME_FOR + "> and <" + PRINCIPALS + "> have to be <"
							+ PRINCIPAL + ">";
					throw new PersistenceException(errorMessage);
				}
				handleHomeForPrincipalDatabag(principal, dsConf, invers);
				principal = getNextSiblingElement(principal);
			}
		}
		if (mTrace.bePath())
			mTrace.exiting("handleHomeFor", dsConf);
	}

	/**
	 * Handles all informations within a data bag which are known to be home
	 * within this data source
	 * 
	 * @param principal
	 *            <code>Element</code> in the xml document
	 * @param dsConf
	 *            <code>DSConfigurationModel</code> memory object of the
	 *            data source
	 */
	private void handleHomeForPrincipalDatabag(Element principal, DSConfigurationModel dsConf, boolean invers)
			throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleHomeForPrincipalDatabag", new Object[] { principal, dsConf, new Boolean(invers) });
		String type = principal.getAttribute(PRINCIPAL_TYPE);
		if ((type != null) && (type.equalsIgnoreCase(""))) {
			type = null;
		}
		if (type == null) {
			String errorMessage = "<" + PRINCIPAL + "> must have a " + PRINCIPAL_TYPE + " attribute!";
			throw new PersistenceException(errorMessage);
		}
		if (type.equalsIgnoreCase(USER_TYPE)) {
			type = "USER";
		} else if (type.equalsIgnoreCase(GROUP_TYPE)) {
			type = "GRUP";
		} else if (type.equalsIgnoreCase(ROLE_TYPE)) {
			type = "ROLE";
		} else if (type.equalsIgnoreCase(TEAM_TYPE)) {
			type = "TEAM";
		} else if (type.equalsIgnoreCase(ACCOUNT_TYPE)) {
			type = "UACC";
		} else if (type.equalsIgnoreCase(COMPANY_TYPE)) {
			type = "COMP";
		} else if (type.equalsIgnoreCase(PRINCIPAL_TYPE_WILDCARD)) {
			type = PRINCIPAL_TYPE_WILDCARD;
		} else if (type.length() != 4) {
			String errorMessage = "<" + PRINCIPAL
					+ "> contains unsupported value (not 4 characters) in type attribute: " + type;
			throw new PersistenceException(errorMessage);
		}
		// The priority must be a whole number from 0 to 9; it defaults to 0 when missing or empty.
		String priority = principal.getAttribute(PRINCIPAL_PRIORITY);
		int prio = 0;
		if (priority != null && !priority.equals("")) {
			try {
				prio = Integer.parseInt(priority);
				// The range exception is thrown inside the try, but the catch handles only
				// NumberFormatException, so it passes straight out with the out-of-range number in
				// its message.
				if (prio < 0 || prio > 9) {
					String errorMessage = "<" + PRINCIPAL
							+ "> contains unsupported value ([0-9]) in priority attribute: " + prio;
					throw new PersistenceException(errorMessage);
				}
			} catch (NumberFormatException nfex) {
				String errorMessage = "<" + PRINCIPAL
						+ "> contains unsupported value ([0-9]) in priority attribute: " + priority;
				throw new PersistenceException(errorMessage);
			}
		}
		Element namespaces = getElementChildByName(principal, NAMESPACES);
		Element namespace;
		if (namespaces != null) {
			namespace = getFirstChildElement(namespaces);
		} else {
			namespace = getFirstChildElement(principal);
		}
		DSPrincipalModel princ = new DSPrincipalModel(type);
		princ.setPriority(prio);
		while (namespace != null) {
			if (!namespace.getNodeName().equalsIgnoreCase(NAMESPACE)) {
				String errorMessage = "Children of <" + PRINCIPAL + "> and <" + NAMESPACES + "> have to be <"
						+ NAMESPACE + ">";
				throw new PersistenceException(errorMessage);
			}
			handleHomeForNameSpace(type, namespace, princ);
			namespace = getNextSiblingElement(namespace);
		}
		if (!invers) {
			dsConf.setHomeFor(princ);
		} else {
			dsConf.setNotHomeFor(princ);
		}
		if (mTrace.bePath())
			mTrace.exiting("handleHomeForPrincipalDatabag", dsConf);
	}

	/**
	 * Handles all informations within a namespace which are known to be home
	 * within this data source
	 * 
	 * @param principalType
	 *            the principal type
	 * @param nameSpace
	 *            <code>Element</code> in the xml document
	 * @param princ
	 *            <code>DSPrincipalModel</code> memory object
	 */
	private void handleHomeForNameSpace(String principalType, Element nameSpace, DSPrincipalModel princ)
			throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleHomeForNameSpace", new Object[] { principalType, nameSpace, princ });
		String name = nameSpace.getAttribute(NAMESPACE_NAME);
		if ((name != null) && (name.equalsIgnoreCase(""))) {
			name = null;
		}
		if (name == null) {
			String errorMessage = "<" + NAMESPACE + "> must have a " + NAMESPACE_NAME + " attribute!";
			throw new PersistenceException(errorMessage);
		}
		Element attributes = getElementChildByName(nameSpace, ATTRIBUTES);
		Element attribute;
		if (attributes != null) {
			attribute = getFirstChildElement(attributes);
		} else {
			attribute = getFirstChildElement(nameSpace);
		}
		DSNameSpaceModel namesp = new DSNameSpaceModel(name);
		while (attribute != null) {
			if (!attribute.getNodeName().equalsIgnoreCase(ATTRIBUTE)) {
				String errorMessage = "Children of <" + NAMESPACE + "> and <" + ATTRIBUTES + "> have to be <"
						+ ATTRIBUTE + ">";
				throw new PersistenceException(errorMessage);
			}
			handleHomeForAttribute(principalType, name, attribute, namesp);
			attribute = getNextSiblingElement(attribute);
		}
		princ.setNameSpace(namesp);
		if (mTrace.bePath())
			mTrace.exiting("handleHomeForNameSpace", princ);
	}

	/**
	 * Handles all informations within an attribute which are known to home
	 * within this data source
	 * 
	 * @param principalType
	 *            the principal type
	 * @param nameSpace
	 *            the namespace name
	 * @param attribute
	 *            <code>Element</code> in the xml document
	 * @param namesp
	 *            <code>DSNameSpaceModel</code> memory object
	 */
	private void handleHomeForAttribute(String principalType, String nameSpace, Element attribute,
			DSNameSpaceModel namesp) throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleHomeForAttribute", new Object[] { principalType, nameSpace, attribute, namesp });
		String name = attribute.getAttribute(ATTRIBUTE_NAME);
		if ((name != null) && (name.equalsIgnoreCase(""))) {
			name = null;
		}
		if (name == null) {
			String errorMessage = "<" + ATTRIBUTE + "> must have a " + ATTRIBUTE_NAME + " attribute!";
			throw new PersistenceException(errorMessage);
		}
		Element values = getElementChildByName(attribute, VALUES);
		Element value;
		if (values != null) {
			value = getFirstChildElement(values);
		} else {
			value = getFirstChildElement(attribute);
		}
		// Home-for attributes always use the normal type and are not read-only; their values come
		// from value children.
		DSAttributeModel attrib = new DSAttributeModel(name, DSAttributeModel.TYPE_UNKNOWN, false);
		while (value != null) {
			if (!value.getNodeName().equalsIgnoreCase(VALUE)) {
				String errorMessage = "Children of <" + ATTRIBUTE + "> and <" + VALUES + "> have to be <" + VALUE
						+ ">";
				throw new PersistenceException(errorMessage);
			}
			handleHomeForValue(principalType, nameSpace, name, value, attrib);
			value = getNextSiblingElement(value);
		}
		namesp.setAttribute(attrib);
		if (mTrace.bePath())
			mTrace.exiting("handleHomeForAttribute", namesp);
	}

	/**
	 * Handles all informations within a value which are known to home within
	 * this data source
	 * 
	 * @param principalType
	 *            the principal type
	 * @param nameSpace
	 *            the namespace name
	 * @param attributeName
	 *            the attribute name
	 * @param value
	 *            <code>Element</code> in the xml document
	 * @param attrib
	 *            <code>DSAttributeModel</code> memory object
	 */
	private void handleHomeForValue(String principalType, String nameSpace, String attributeName, Element value,
			DSAttributeModel attrib) throws PersistenceException {
		if (mTrace.bePath())
			mTrace.entering("handleHomeForValue", new Object[] { principalType, nameSpace, attributeName, value, attrib });
		// Only the first child is read; a value element without a text or CDATA first child is
		// refused.
		String val = getElementContent(value);
		if (val == null) {
			String errorMessage = "Empty <" + VALUE + "> found in configuration";
			throw new PersistenceException(errorMessage);
		} else {
			attrib.setValue(val);
		}
		if (mTrace.bePath())
			mTrace.exiting("handleHomeForValue", attrib);
	}

	/**************************************************************************
	 * 
	 * support functions for toXML
	 * 
	 *************************************************************************/
	/**
	 * serialize a <code> XML document </code> into a string buffer with DOM
	 * 
	 * @return a String representation of the XML document
	 */
	protected String convertXMLToString(Element startNode) {
		StringBuffer strBuff = new StringBuffer();

		// The declared encoding is DEFAULT_ENCODING, so whoever writes this string must use that
		// encoding.
		strBuff.append("<?xml version=\"1.0\" encoding=\"");
		strBuff.append(DEFAULT_ENCODING);
		strBuff.append("\"?>\n");
		serializeNodes(startNode, strBuff, 0);
		return strBuff.toString();
	}

	/**
	 * Attribute values are escaped through StringUtils.escapeToHTML so that quotes and markup in
	 * them do not break the attribute.
	 */
	private String xmlEncode(String value) {
		return StringUtils.escapeToHTML(value);
	}

	/**
	 * Elements are written with one tab per depth level, and Text nodes, CDATA sections included,
	 * are wrapped in CDATA; other node types such as comments are not written.
	 */
	private void serializeNodes(Node domNode, StringBuffer strBuff, int depth) {
		if (domNode instanceof Element) {
			final String content = domNode.getNodeValue();
			final String tagName = domNode.getNodeName();
			for (int i = 0; i < depth; i++) {
				strBuff.append("\t");
			}
			strBuff.append("<");
			strBuff.append(tagName);
			final NamedNodeMap nodeAttributes = domNode.getAttributes();
			if (nodeAttributes != null) {
				for (int n = 0; n < nodeAttributes.getLength(); n++) {
					Node currentAttribute = nodeAttributes.item(n);
					String attributeName = currentAttribute.getNodeName();
					String attributeValue = currentAttribute.getNodeValue();
					strBuff.append(" ");
					strBuff.append(attributeName);
					strBuff.append("=\"");
					strBuff.append(xmlEncode(attributeValue));
					strBuff.append("\"");
				}
			}
			strBuff.append(">\n");
			if (content != null) {
				for (int i = 0; i < depth + 1; i++) {
					strBuff.append("\t");
				}
				strBuff.append("<![CDATA[");
				strBuff.append(content);
				strBuff.append("]]>");
			}
			final NodeList nodeList = domNode.getChildNodes();
			if (nodeList != null) {
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node currentNode = nodeList.item(i);
					serializeNodes(currentNode, strBuff, depth + 1);
				}
			}
			for (int i = 0; i < depth; i++) {
				strBuff.append("\t");
			}
			strBuff.append("</" + tagName + ">\n");
		} else if (domNode instanceof Text) {
			for (int i = 0; i < depth; i++) {
				strBuff.append("\t");
			}
			final String content = domNode.getNodeValue();
			strBuff.append("<![CDATA[");
			strBuff.append(content);
			strBuff.append("]]>\n");
		}
	}

	/**
	 * get the first child element of a node; non-element children before it
	 * are skipped.
	 * 
	 * @param node
	 *            origin node
	 * @return <code>null </code> or the first child element
	 */
	private Element getFirstChildElement(Node node) {
		// Returns the first child that is an element, skipping text or comment nodes before it; a
		// null node gives null.
		if (node != null) {
			node = node.getFirstChild();
			if (node == null) {
				return null;
			}
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) node;
			} else {
				return getNextSiblingElement(node);
			}
		} else {
			return null;
		}
	}

	/**
	 * get the next sibling element of the node
	 * 
	 * @param node
	 *            origin node
	 * @return <code>null </code> or the next sibling element
	 */
	private Element getNextSiblingElement(Node node) {
		if (node != null) {
			// Walks the siblings until it finds an element; at the end of the list node is null,
			// so the cast returns null.
			while ((node = node.getNextSibling()) != null) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					break;
				}
			}

			return (Element) node;
		} else {
			return null;
		}
	}

	/**
	 * this method scan for a child with the name <code>name</code>.
	 * 
	 * @param node
	 *            the parent node
	 * @param name
	 *            of interest
	 * @return node which match to the name or null
	 */
	private Element getElementChildByName(Node node, String name) {
		Element element = getFirstChildElement(node);
		String nodeName = null;
		// The match here is exact and case-sensitive, unlike the equalsIgnoreCase checks on child
		// names in the handle methods.
		while ((element != null) && (((nodeName = element.getNodeName()) == null) || !nodeName.equals(name))) {
			element = getNextSiblingElement(element);
		}
		return element;
	}

	/**
	 * this method scan for a child with the name <code>name</code> and
	 * return the text content
	 * 
	 * @param node
	 *            the root node
	 * @param name
	 *            of interest
	 * @return null or the child content
	 */
	protected String getElementChildContentByName(Node node, String name) {
		Element element = getElementChildByName(node, name);
		if (element != null) {
			Node child = element.getFirstChild();

			// Only the first child is read; when the content is split into several text or CDATA
			// nodes, only the first part is returned.
			if ((child != null) && ((child.getNodeType() == Node.TEXT_NODE) || (child.getNodeType() == Node.CDATA_SECTION_NODE))) {
				return ((Text) child).getData();
			}
		}
		return null;
	}

	/**
	 * return the text content of the element or null
	 * 
	 * @param element
	 *            the Element node
	 * @return null or the tag content
	 */
	private String getElementContent(Element element) {
		if (element != null) {
			Node child = element.getFirstChild();

			if ((child != null) && ((child.getNodeType() == Node.TEXT_NODE) || (child.getNodeType() == Node.CDATA_SECTION_NODE))) {
				return ((Text) child).getData();
			}
		}
		return null;
	}

	/**
	 * this method creates an open tag indented with tabs according to the
	 * <code>level</code> parameter
	 * 
	 * @param level
	 *            the number of leading tabs
	 * @param tagName
	 *            of the tag
	 * @return a String which contains the open xml tag with a "\n" at the end
	 */
	protected String createOpenXMLTag(int level, String tagName, String[] attributes, String[] values) {
		StringBuffer result = new StringBuffer();
		int size = 0;
		for (int i = 0; i < level; i++) {
			result.append("\t");
		}
		result.append("<");
		result.append(tagName);
		if (attributes != null) {
			size = attributes.length;
			for (int i = 0; i < size; i++) {
				result.append(" ");
				result.append(attributes[i]);
				result.append("=\"");
				// When values is non-null it must be at least as long as attributes; the values
				// are written without escaping. With null values every attribute is written as an
				// empty string.
				if (values != null) {
					result.append(values[i]);
				}
				result.append("\"");
			}
		}
		result.append(">\n");
		return result.toString();
	}

	/**
	 * this method creates tag content indented with tabs according to the
	 * <code>level</code> parameter and with a \n at the end
	 * 
	 * @param level
	 *            the number of leading tabs
	 * @param value
	 *            the value between the tag
	 * @param cdata
	 *            should a cdata section be used
	 * @return a String which contains the content with a "\n" at the end
	 */
	protected String createXMLTagContent(int level, String value, boolean cdata) {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < level; i++) {
			result.append("\t");
		}
		if (cdata) {
			result.append("<![CDATA[");
		}
		// The value is written unescaped, so without cdata any markup in it goes into the output
		// as it is.
		result.append(value);
		if (cdata) {
			result.append("]]>");
		}
		result.append("\n");
		return result.toString();
	}

	/**
	 * this method creates a close tag indented with tabs according to the
	 * <code>level</code> parameter
	 * 
	 * @param level
	 *            the number of leading tabs
	 * @param tagName
	 *            of the tag
	 * @return a String which contains the close xml tag with a "\n" at the end
	 */
	protected String createCloseXMLTag(int level, String tagName) {
		StringBuffer result = new StringBuffer();

		for (int i = 0; i < level; i++) {
			result.append("\t");
		}
		result.append("</");
		result.append(tagName);
		result.append(">\n");
		return result.toString();
	}

	/**
	 * Check whether a char is a white space char
	 * 
	 * @param ch
	 *            the data
	 * @return true if the char is " " , tabulator or line break
	 */
	protected boolean isWhiteSpaceChar(char ch) {
		if ((ch == ' ') || (ch == '\r') || (ch == '\n') || (ch == '\t')) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * trim " " , tabulator and line break
	 * 
	 * @param data
	 *            the data
	 * @return the trimmed string, or an empty string if data is null
	 */
	protected String trimWhiteSpace(String data) {
		int b, e;
		if (data == null) {
			return "";
		}
		// Example: "  ab \n" gives b=2, then e stops at 3, so the result is "ab".
		for (b = 0; b < data.length()
				&& isWhiteSpaceChar(data.charAt(b)); b++)
			;
		// The condition e > b makes all-whitespace input end as "": for "   ", b=3 and the result
		// is substring(3, 3).
		for (e = data.length() - 1; e > 0 && e > b
				&& isWhiteSpaceChar(data.charAt(e)); e--)
			;
		data = data.substring(b, e + 1);

		return data;
	}
}
