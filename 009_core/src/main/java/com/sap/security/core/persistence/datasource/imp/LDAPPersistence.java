package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.api.AttributeList;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.DuplicateKeyException;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.ldap.ext.PagedResultsControl;
import com.sap.security.core.persistence.datasource.imp.ldap.ext.PagedResultsResponseControl;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.PartialResultException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.TimeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * Data source backed by an LDAP directory. Settings come from keys under "ume.ldap."; keys ending
 * in a dot are prefixes completed by a suffix.
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {
	private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/datasource/imp/LDAPPersistence.java#15 $ from $DateTime: 2006/01/31 16:41:17 $ ($Change: 20722 $)";

	/** The trace object */
	private static IUMTrace trace = null;

	/** The logging object */
	private static final Location myLoc = Location.getLocation(LDAPPersistence.class);

	/**
	 * Marker text for an absent mapping. It begins and ends with WILDCARD, so it must be
	 * recognised before any wildcard handling of the same string.
	 */
	private static final String NO_MAPPING = "*null*";
	/**
	 * In an LDAP search filter an asterisk matches any substring, so a literal asterisk in a
	 * search value has to be escaped rather than passed through as this character.
	 */
	private static final char WILDCARD = '*';
	/**
	 * In LDAP filters a backslash starts an escape sequence, so a literal backslash in a value has
	 * to be escaped as well.
	 */
	private static final char ESCAPE_CHARACTER = '\\';

	private static final String PRINCIPAL_SEPARATOR = ".";

	// Hashtable with mapping browsename --> path
	private Hashtable mm_principalPaths = null;

	// Hashtable with mapping browsename --> object class
	private Hashtable mm_principalObjectclasses = null;

	// Hashtable with mapping browsename --> auxiliary object class
	private Hashtable mm_principalAuxiliaryObjectclasses = null;

	// Hashtable with mapping browsename --> naming attribute
	private Hashtable mm_principalNamingAttributes = null;

	// Hashtable with mapping browsename --> auxiliary naming attribute
	private Hashtable mm_principalAuxiliaryNamingAttributes = null;

	// hashtable with mapping browsename --> relativ namespace
	private Hashtable mm_principalCreationPaths = null;

	// Hashtable with mapping browsename --> unique attribute
	private Hashtable mm_principalUniqueAttributes = null;

	// configuration of the flat / hierachical group approach
	private int mm_flatUserGroupHierachy;

	// indicates if groups with dynamic membership are supported
	private boolean mm_dynamicGroups = false;

	private boolean mm_userAsUseraccount = false;

	// attribute used for dynamic group membership
	private String mm_dynamicMemberAttribute = null;

	// server type
	private String mm_serverType = null;

	// Socket Factory
	private String mm_socketFactory = null;

	// use SSL
	private boolean mm_sslEnabled = false;

	// SSL Socket Factory
	private String mm_sslSocketFactory = null;

	// handling if the first action fails
	private int mm_action_retrial;

	// might fail over to another server on a connection error
	private boolean mm_fail_over = false;

	// size and time limit of a search
	private int mm_size_limit;
	private int mm_time_limit;

	// server type aliases and the object class attribute name
	private final String SIEMENS_ALIAS = "SIEMENS";
	private final String MSADS_ALIAS = "MSADS";
	/**
	 * LDAP attribute names compare without regard to case, so the lower-case spelling names the
	 * same attribute as "objectClass".
	 */
	private final String OBJECTCLASS_ALIAS = "objectclass";

	// Mode of the hierachical / flat group approach
	private static final String FLAT_GROUP_HIERACHY = "ume.ldap.access.flat_group_hierachy";

	// indicate if groups with dynamic membership will be supported
	private static final String DYNAMIC_GROUPS = "ume.ldap.access.dynamic_groups";

	// attribute name used for groups with dynamic membership
	private static final String DYNAMIC_GROUP_ATTRIBUTE = "ume.ldap.access.dynamic_group_attribute";

	// server type
	private static final String SERVER_TYPE = "ume.ldap.access.server_type";

	// mapping for object classes
	private static final String OBJECTCLASS = "ume.ldap.access.objectclass.";

	// auxiliary object class
	private static final String AUX_OBJECTCLASS = "ume.ldap.access.auxiliary_objectclass.";

	// mapping for naming attribute
	private static final String NAMINGATTRIBUTE = "ume.ldap.access.naming_attribute.";

	// mapping for auxiliary naming attribute
	private static final String AUXILIARY_NAMINGATTRIBUTE = "ume.ldap.access.auxiliary_naming_attribute.";


	//  mapping for creation path
	private static final String CREATIONPATH = "ume.ldap.access.creation_path.";

	//  update control flag
	private static final String UPDATE_CONTROL_FLAG = "ume.ldap.access.update_control_flag";

	/**
	 * controlling attribute by changing or setting password:<br>
	 * userAccountControl <=> control_attribute<br>
	 * 512 <=> control_value
	 */
	private static final String MSADS_CONTROL_ATTRIBUTE = "ume.ldap.access.msads.control_attribute";
	private static final String MSADS_CONTROL_VALUE = "ume.ldap.access.msads.control_value";

	// Size and Time limit
	private static final String SIZE_LIMIT = "ume.ldap.access.size_limit";
	private static final String TIME_LIMIT = "ume.ldap.access.time_limit";

	// variables indicating behaviour
	protected static final String USER_AS_USERACCOUNT = "ume.ldap.access.user_as_account";

	// base paths in the dir. tree
	protected static final String PATH = "ume.ldap.access.base_path.";

	// necessary to access the DIR server
	protected static final String SERVERUSER = "ume.ldap.access.user";
	protected static final String SERVERNAME = "ume.ldap.access.server_name";
	protected static final String SERVERPORT = "ume.ldap.access.server_port";
	protected static final String SSL = "ume.ldap.access.ssl";
	protected static final String SSLSOCKETFACTORY = "ume.ldap.access.ssl_socket_factory";
	protected static final String SERVERUSERPWD = "ume.ldap.access.password";
	protected static final String SOCKETFACTORY = "ume.ldap.access.context_factory";
	protected static final String AUTHENTICATION = "ume.ldap.access.authentication";

	/*
	 * Connection pool handling
	 */
	protected static final String CONPOOLMINSIZE = "ume.ldap.connection_pool.min_size";
	protected static final String CONPOOLMAXSIZE = "ume.ldap.connection_pool.max_size";
	protected static final String CONPOOLMAXIDLECONS = "ume.ldap.connection_pool.max_idle_connections";
	protected static final String CONPOOLMAXIDLETIME = "ume.ldap.connection_pool.idle_time";
	protected static final String CONPOOLMAXWAITTIME = "ume.ldap.connection_pool.max_wait_time";
	protected static final String CONPOOLMONLVL = "ume.ldap.connection_pool.monitor_level";
	protected static final String CONPOOLRETRIAL = "ume.ldap.connection_pool.retrial";
	protected static final String CONPOOLRETRIALINT = "ume.ldap.connection_pool.retrial_interval";
	protected static final String CONPOOLRELCHECK = "ume.ldap.connection_pool.release_check_interval";
	protected static final String ACTION_RETRIAL = "ume.ldap.access.action_retrial";
	protected static final String CONPOOLTIMEOUT = "ume.ldap.connection_pool.connection_timeout";
	protected static final String CONPOOLCONNECTTIMEOUT = "ume.ldap.connection_pool.connect_timeout";

	// negative user filter
	protected static final String NEGATIVE_USR_FILTER = "ume.ldap.negative_user_filter";

	protected static final String CASE_SENSITIVE_ACCESS = "ume.ldap.access.case_sensitive";

	/**
	 * Unlike every other key here it starts with "$". The trailing dot means it is a prefix to
	 * which a suffix is appended.
	 */
	protected static final String ADDITIONAL_PASSWORD_PROPERTY = "$ume.ldap.access.additional_password.";

	private static final String RECORD_LDAP_ACCESS = "ume.ldap.record_access";

	private static final String CACHE_SIZE = "ume.ldap.cache_size";
	private static final String CACHE_LIFE_TIME = "ume.ldap.cache_lifetime";

	private static final String ENABLE_DUMMY_MEMBER = "ume.ldap.default_group_member.enabled";
	private static final String DUMMY_MEMBER = "ume.ldap.default_group_member";
	/**
	 * A single relative name, not a full distinguished name, so it does not point below any base
	 * path.
	 */
	private static final String default_member = "cn=DUMMY_MEMBER_FOR_UME";

	/**
	 * Default pair for MSADS_CONTROL_ATTRIBUTE and MSADS_CONTROL_VALUE, matching the pairing in
	 * the comment above those keys. The value is kept as text.
	 */
	private static final String DEFAULT_CONTROL_VALUE = "512";
	private static final String DEFAULT_CONTROL_ATTRIBUTE = "userAccountControl";

	private static final String GROUPTYPE_ATTRIBUTE = "ume.ldap.access.msads.grouptype.attribute";
	private static final String GROUPTYPE_VALUE_ATTRIBUTE = "ume.ldap.access.msads.grouptype.value";
	/**
	 * Default pair for GROUPTYPE_ATTRIBUTE and GROUPTYPE_VALUE_ATTRIBUTE; the value is text, not a
	 * number.
	 */
	private static final String DEFAULT_GROUP_TYPE_ATTR = "grouptype";
	private static final String DEFAULT_GROUP_TYPE_VALUE = "4";

	private static final String UNIQUE_USER_ATTRIBUTE = "ume.ldap.unique_user_attribute";
	private static final String UNIQUE_UACC_ATTRIBUTE = "ume.ldap.unique_uacc_attribute";
	private static final String UNIQUE_GRUP_ATTRIBUTE = "ume.ldap.unique_grup_attribute";

	private static final String BLOCKED_GROUPS = "ume.ldap.blocked_groups";
	private static final String BLOCKED_ACCOUNTS = "ume.ldap.blocked_accounts";
	private static final String BLOCKED_USERS = "ume.ldap.blocked_users";

	/**
	 * multidomain
	 */
	private static final String MULTIDOMAIN = "ume.ldap.access.multidomain.enabled";
	private static final String DOMAINMAPPING = "ume.ldap.access.domain_mapping";
	private static final String DOMAIN_LOGONID = "domain_j_user";

	/**
	 * group check
	 */
	private static final String GROUP_CHECK = "ume.ldap.access.group_existence_check";

	/**
	 * extended search
	 */
	private static final String EXTENDED_SEARCH_SIZE = "ume.ldap.access.extended_search_size";

	private static final String PAGEDRESULT_OID = "1.2.840.113556.1.4.319";

	private static final String CONTROL_URL="ume.ldap.access.control_url";

	protected static final String USE_URLENCODE="ume.ldap.access.use_urlencoder";

	private static final String UME_DN_LOG_ATTRIBUTE = "ldap_dn";

	private static final String USE_USER_CONTEXT="ume.ldap.access.pwd.via.usercontext";

	private static final String ONLY_SET_PWD = "ume.ldap.access.set_pwd";

	/**
	 * Static, so one parser is shared by every instance, and assigning it affects all of them.
	 */
	private static NameParser _centralNameParser = null;

	/**
	 * Static and shared by all instances, like the parser above.
	 */
	private static AccessAudit aa = null;

	/**
	 * These two caches belong to each instance and stay null until assigned.
	 */
	private ICache search_cache = null;

	private ICache exist_cache = null;

	private LDAPConnectionManager _manager = null;

	/**
	 * Vector synchronises each single call, but not a sequence of calls.
	 */
	private Vector _blockedPrincipals = null;

	private boolean lazyInitialisation = false;

	private boolean caseSensitive = false;

	/**
	 * Null until assigned, and a Hashtable rejects null keys and values.
	 */
	private Hashtable mm_mappedDomains = null;

	private boolean mm_multiDomainEnabled = false;

	private Hashtable mm_principalNamespaces = null;

	private boolean mm_groupCheck = true;

	private boolean mm_extendedSearchEnabled = false;

	private boolean mm_defaultMemberEnabled = false;

	private Hashtable mm_userFilter = null;

	/**
	 * Static, so it holds once for the class, while caches, connection manager and mappings are
	 * held per instance.
	 */
	private static boolean _initialized = false;

	/**
	 * Capacity 1 is only the starting size; the list grows as further instances are added.
	 */
	private static ArrayList mm_instances =  new ArrayList(1);

	// cached class object, resolved lazily through class$
	static Class class$com$sap$security$core$persistence$datasource$imp$LDAPPersistence;
  
  /**
   * Reads the configuration and opens the connection manager. A missing object class, naming
   * attribute or base path for any type, or a connection failure without SSL, aborts with
   * PersistenceException.
   */
  public void init(DSConfigurationModel dsConf) throws PersistenceException{
    final String mn = "init";
    trace = InternalUMFactory.getTrace("$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/datasource/imp/LDAPPersistence.java#15 $ from $DateTime: 2006/01/31 16:41:17 $ ($Change: 20722 $)");
    if (trace.bePath())
      trace.entering(mn, new Object[] { dsConf });
    //initialize base class
    super.init(dsConf);    
    
    IUMParameters props = UMFactory.getProperties();
    
    // aa is static and only assigned when the property is true. A later init with the property off
    // leaves an existing instance in place.
    if (props.getBoolean("ume.ldap.record_access", false))
      aa = new AccessAudit();
    if (trace.beInfo())
      trace.infoT(mn, "ldap record access = "+props.getBoolean("ume.ldap.record_access", false));
      
    search_cache = getUMCache("search_cache");
    exist_cache = getUMCache("exist_cache");
    
    // read the properties from the configuration
    String _hierachyType = getConfigurationStringValue(dsConf, "ume.ldap.access.flat_group_hierachy", "true");
    // "false" maps to 1 and "mixed" to 2. "true" and any other value map to 0.
    if (_hierachyType.equalsIgnoreCase("false"))
      mm_flatUserGroupHierachy = 1;
    else if (_hierachyType.equalsIgnoreCase("mixed"))
      mm_flatUserGroupHierachy = 2;
    else
      mm_flatUserGroupHierachy = 0;
      
    if (trace.beInfo())
      trace.infoT(mn, "use flat user group hierachy = "+mm_flatUserGroupHierachy);
    mm_dynamicGroups = getConfigurationBooleanValue(dsConf, "ume.ldap.access.dynamic_groups", false);
    if (trace.beInfo())
      trace.infoT(mn, "use dynamic groups = "+mm_dynamicGroups);
    mm_userAsUseraccount = getConfigurationBooleanValue(dsConf, "ume.ldap.access.user_as_account", true);
    if (trace.beInfo())
      trace.infoT(mn, "use user object as accounts = "+mm_userAsUseraccount);
    if (mm_dynamicGroups) {
        // Read only when dynamic groups are on. Otherwise mm_dynamicMemberAttribute stays null.
        mm_dynamicMemberAttribute =  getConfigurationStringValue(dsConf, "ume.ldap.access.dynamic_group_attribute", "memberURL");
    }    
    caseSensitive = getConfigurationBooleanValue(dsConf, "ume.ldap.access.case_sensitive",false);
    if (trace.beInfo())
      trace.infoT(mn, "datasource is case sensitive " + caseSensitive);
    mm_serverType =  getConfigurationStringValue(dsConf, "ume.ldap.access.server_type", null);
    if (trace.beInfo())
      trace.infoT(mn, "server type = "+mm_serverType);
    mm_action_retrial = getConfigurationIntValue(dsConf, "ume.ldap.access.action_retrial",2);
    if (trace.beInfo())
      trace.infoT(mn, "action retrial = "+mm_action_retrial);

    // Keys are the type codes GRUP, USER and UACC. A type is present only if its property is
    // non-empty, with values split on ','.
    mm_principalUniqueAttributes = new Hashtable();
    String uniqueAttributes =  getConfigurationStringValue(dsConf, "ume.ldap.unique_grup_attribute",null);
    if (uniqueAttributes != null && uniqueAttributes.length() > 0) {
      mm_principalUniqueAttributes.put("GRUP",JNDIUtils.getArrayListFromString(uniqueAttributes,","));
      if (trace.beInfo())
        trace.infoT(mn, "unique group attributes = "+uniqueAttributes);
    }
    uniqueAttributes =  getConfigurationStringValue(dsConf, "ume.ldap.unique_user_attribute",null);
    if (uniqueAttributes != null && uniqueAttributes.length() > 0) {
      mm_principalUniqueAttributes.put("USER",JNDIUtils.getArrayListFromString(uniqueAttributes,","));
      if (trace.beInfo())
        trace.infoT(mn, "unique user attributes = "+uniqueAttributes);
    }
    uniqueAttributes =  getConfigurationStringValue(dsConf, "ume.ldap.unique_uacc_attribute", null);
    if (uniqueAttributes != null && uniqueAttributes.length() > 0) {
      mm_principalUniqueAttributes.put("UACC",JNDIUtils.getArrayListFromString(uniqueAttributes,","));
      if (trace.beInfo())
        trace.infoT(mn, "unique account attributes = "+uniqueAttributes);
    }    
    mm_size_limit = getConfigurationIntValue(dsConf, "ume.ldap.access.size_limit", 0);
    if (trace.beInfo())
      trace.infoT(mn, "search size limit = "+mm_size_limit);
    mm_time_limit = getConfigurationIntValue(dsConf, "ume.ldap.access.time_limit", 0);
    if (trace.beInfo())
      trace.infoT(mn, "time limit = "+mm_time_limit);
    mm_groupCheck = getConfigurationBooleanValue(dsConf, "ume.ldap.access.group_existence_check", true);
    if (!mm_groupCheck) {
      if (trace.beInfo())
        trace.infoT(mn, "existence check for groups is disabled");
    }    

    // Types are processed in the order of the values of getResponsibleFor().
    Vector prinTypes = new Vector(dsConf.getResponsibleFor().values());
    mm_principalPaths = new Hashtable();
    mm_principalObjectclasses = new Hashtable();
    mm_principalAuxiliaryObjectclasses = new Hashtable();
    mm_principalNamingAttributes = new Hashtable();
    mm_principalAuxiliaryNamingAttributes = new Hashtable();
    mm_principalCreationPaths = new Hashtable();

    //go through all resposnsible types      
    for (int i=0; i<prinTypes.size(); i++) {
      DSPrincipalModel ptype = (DSPrincipalModel) prinTypes.elementAt(i);
      String type = ptype.getType();
      if (mm_principalNamespaces == null) mm_principalNamespaces = new Hashtable();

      // get the namespaces for the types
      Vector namespaces = dsConf.getResponsibleNameSpaces(type);
      Vector nameSpacesNames = new Vector();
      for (int j=0; j<namespaces.size(); j++) {
        nameSpacesNames.add(((DSNameSpaceModel)namespaces.elementAt(j)).getName());
        // The list is stored inside the loop, so a type with no namespaces gets no entry in
        // mm_principalNamespaces.
        mm_principalNamespaces.put(type, nameSpacesNames);
      }
     
      //read objectclasses for this type
      Vector _objc = null;
      // Property keys use the lowercased type name, and the values are lowercased before splitting
      // on ','.
      String objectclass = getConfigurationStringValue(dsConf, "ume.ldap.access.objectclass."+type.toLowerCase(), null);
      if (objectclass != null)
        _objc = JNDIUtils.getVectorFromString(objectclass.toLowerCase(),",");
        
      //read auxiliary objectclasses for this type        
      Vector _aobjc = null;
      String auxObjectclass = getConfigurationStringValue(dsConf, "ume.ldap.access.auxiliary_objectclass."+type.toLowerCase(), null);
      if (auxObjectclass != null)
        _aobjc = JNDIUtils.getVectorFromString(auxObjectclass.toLowerCase(),",");
        
      //read naming attributes for this type
      Vector nAttr = null;
      String nAttribute = getConfigurationStringValue(dsConf, "ume.ldap.access.naming_attribute."+type.toLowerCase(), null);
      if (nAttribute != null)
        nAttr = JNDIUtils.getVectorFromString(nAttribute.toLowerCase(),",");

      //read auxiliary naming attributes for this type
      Vector _anAttr = null;
      String auxNAttribute = getConfigurationStringValue(dsConf, "ume.ldap.access.auxiliary_naming_attribute."+type.toLowerCase(), null);
      if (auxNAttribute != null)
        _anAttr = JNDIUtils.getVectorFromString(auxNAttribute.toLowerCase(),",");

      //read paths for this type
      String path =  getConfigurationStringValue(dsConf, "ume.ldap.access.base_path."+type.toLowerCase(),"");
      String creationPath =  getConfigurationStringValue(dsConf, "ume.ldap.access.creation_path."+type.toLowerCase(), "");

      // When user objects serve as accounts, UACC takes the USER base and creation paths.
      if (type.equalsIgnoreCase("UACC") && mm_userAsUseraccount) {
        path =  getConfigurationStringValue(dsConf, "ume.ldap.access.base_path."+"USER".toLowerCase(),"");
        creationPath =  getConfigurationStringValue(dsConf, "ume.ldap.access.creation_path."+"USER".toLowerCase(), "");
      }
    
      // Fallback for accounts: the object class is read again under the UACC key, but the naming
      // attribute and base path come from the USER keys. These values are split without
      // lowercasing, and a missing USER base path leaves path null, so the check below fails.
      if (type.equalsIgnoreCase("UACC") && (objectclass == null || nAttribute == null || path == null)) {
        objectclass = getConfigurationStringValue(dsConf, "ume.ldap.access.objectclass."+type.toLowerCase(), null);
        if (objectclass != null)
          _objc = JNDIUtils.getVectorFromString(objectclass,",");
        nAttribute = getConfigurationStringValue(dsConf, "ume.ldap.access.naming_attribute."+"USER".toLowerCase(), null);
        if (nAttribute != null)
          nAttr = JNDIUtils.getVectorFromString(nAttribute,",");
        path =  getConfigurationStringValue(dsConf, "ume.ldap.access.base_path."+"USER".toLowerCase(),null);
      }

      // All three settings are required for every type.
      if (objectclass == null || nAttribute == null || path == null) {
          trace.errorT(mn, "Objectclass or path or namin gattribute can not be read from configuration or properties file for type "+type);
          trace.logFatalT("DataSource {0}:Insufficient configuration: objectclass {1} or path {2} or namingattribute {3} can not be read from configuration for type {4}", new Object[] { getId(), objectclass, path, nAttribute, type });
          throw new PersistenceException("objectclass or path or namingattribute can not be read");
      }

      // Paths are passed through trimDN before storing, so lookups get the trimmed form.
      path = JNDIUtils.trimDN(path);
      creationPath =  JNDIUtils.trimDN(creationPath);
      mm_principalCreationPaths.put(type, creationPath);
      mm_principalPaths.put(type, path);
      mm_principalObjectclasses.put(type, _objc);              

      mm_principalNamingAttributes.put(type,nAttr);
      // Auxiliary naming attributes and object classes are stored only when configured, so lookups
      // in these tables can return null for a type.
      if (_anAttr != null)
        mm_principalAuxiliaryNamingAttributes.put(type, _anAttr);
      if (_aobjc != null)
        mm_principalAuxiliaryObjectclasses.put(type, _aobjc);
    }        

    //read negative user filter configuration
    String userFilterData = getConfigurationStringValue(dsConf, "ume.ldap.negative_user_filter", "");
    // Format is entries separated by ';', each "attribute!=(v1,v2)". Both '!' and '=' act as
    // delimiters, and the first and last characters of the value part are dropped. Example:
    // "ou!=(temp,ext);title!=(x)" gives ou -> [temp, ext] and title -> [x].
    if (!userFilterData.equals("")) {
      if (trace.beInfo())
        trace.infoT(mn, "Users belonging to following criterias are not recognized: "+userFilterData);
      StringTokenizer tokenizer = new StringTokenizer(userFilterData,";",false);
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();        
        StringTokenizer attributeTokenizer = new StringTokenizer(token,"!=",false);
        if (attributeTokenizer.hasMoreTokens()) {
          String attributename = attributeTokenizer.nextToken();          
          // An entry with no value part makes this nextToken throw NoSuchElementException, which
          // ends init.
          String values = attributeTokenizer.nextToken();
          Vector filtervalues = new Vector();
          StringTokenizer valuesTokenizer = new StringTokenizer(values.substring(1,values.length()-1),",",false);
          while (valuesTokenizer.hasMoreTokens()) {
            filtervalues.add(valuesTokenizer.nextToken());
          }
          if (attributename != null && attributename.length() > 0 && filtervalues.size() > 0) {
            if (mm_userFilter == null) mm_userFilter = new Hashtable();
            // A repeated attribute name replaces the earlier values. mm_userFilter stays null when
            // no entry qualifies.
            mm_userFilter.put(attributename,filtervalues);
          }
        }
      }
    }    
        
    mm_defaultMemberEnabled = getConfigurationBooleanValue(dsConf, "ume.ldap.default_group_member.enabled", false);
    mm_sslEnabled = getConfigurationBooleanValue(dsConf, "ume.ldap.access.ssl", false);
    mm_socketFactory =  getConfigurationStringValue(dsConf, "ume.ldap.access.context_factory", "com.sun.jndi.ldap.LdapCtxFactory");
    String auth =  getConfigurationStringValue(dsConf, "ume.ldap.access.authentication", "simple");

    mm_sslSocketFactory =  getConfigurationStringValue(dsConf, "ume.ldap.access.ssl_socket_factory", "com.sap.security.ssl.SSLSocketFactory");

    //time to initalize the manager
    if (trace.beDebug())
      trace.debugT(mn, "Starting the initialization of the LDAP connection manager");
    try {
      _manager = new LDAPConnectionManager();
      _manager.initialize(dsConf);
      if (trace.beInfo()) {
    	trace.infoT(mn, "Connection manager sucessfully initialized");
      }
      // Static, so it is shared by all instances, and the last successful init sets it.
      _centralNameParser = _manager.getParser();
      lazyInitialisation = false;
    } catch (PersistenceException e) {
      if (!mm_sslEnabled) {
        trace.logFatalT("DataSource {0}:Initialisation of connection manager failed because: {1}",new Object[] { getId(), e.getMessage()});
        lazyInitialisation = false;
        myLoc.traceThrowableT(Severity.ERROR, "Initialisation of connection manager failed", e);
        throw new PersistenceException(e);
      } else {//if ssl is used, use lazy initialisation 
        trace.errorT(mn, "Initialisation of connection manager failed, due to SSL configuration lazy initialisation is enabled",e);
        trace.logErrorT("DataSource {0}: Initialisation of connection manager failed, due to SSL configuration lazy initialisation",new Object[] { getId()});
        lazyInitialisation = true;
      }
    }

    if (trace.beDebug()) {
      trace.debugT(mn, "LDAP connection manager successfully initialized");
    }

    // mm_mappedDomains is replaced only when the mapping parses to a non-null table. Otherwise it
    // keeps its earlier value.
    mm_multiDomainEnabled = getConfigurationBooleanValue(dsConf, "ume.ldap.access.multidomain.enabled", false);
    if (mm_multiDomainEnabled) {
      String mapped_domains = dsConf.getPrivateAttribute("ume.ldap.access.domain_mapping");
      Hashtable _mappedDomains = JNDIUtils.getDomainMapping(mapped_domains);
      if (_mappedDomains != null)
        mm_mappedDomains = _mappedDomains;
      if (trace.beInfo())
        trace.infoT(mn, getId()+": multim domain enabled "+mapped_domains);
    } else {
      if (trace.beInfo())
        trace.infoT(mn, getId()+": no multi domain configured");
    }    
    // The flags are set before checkExtendedSearch and the blocked-principal searches, which run
    // on this instance while init is still in progress.
    isInitialized = true;
    _initialized = true;
    checkExtendedSearch();

    //keep note of blocked principals
     String blockedPrincipals = getConfigurationStringValue(dsConf, "ume.ldap.blocked_users", null);
     Vector blocked = JNDIUtils.getVectorFromString(blockedPrincipals,",");
     for (int i=0; i<blocked.size(); i++) {
        SearchCriteria sc = new SearchCriteria(false,"USER");
        sc.addEqualsElement("com.sap.security.core.usermanagement","uniquename",blocked.elementAt(i), true);
        try {
            Vector blockedIDs = searchPrincipalDatabags(sc);
            for (int j=0; j<blockedIDs.size(); j++) {
                // Here the vector is created only on a match. The group and account loops create
                // it even when nothing is found.
                if (_blockedPrincipals == null) _blockedPrincipals = new Vector();
                _blockedPrincipals.add(blockedIDs.elementAt(j));
            }
        } catch (Exception e) {
            trace.errorT(mn, "Exception when searching for blocked users",e);
            trace.logErrorT("DataSource {0}: Exception when searching for blocked users: {1}",new Object[]{getId(), e.getMessage()});
        }
     }
         
     blockedPrincipals = getConfigurationStringValue(dsConf, "ume.ldap.blocked_groups", null);
     blocked = JNDIUtils.getVectorFromString(blockedPrincipals,",");
     for (int i=0; i<blocked.size(); i++) {
        SearchCriteria sc = new SearchCriteria(false,"GRUP");
        sc.addEqualsElement("com.sap.security.core.usermanagement","uniquename",blocked.elementAt(i), true);
        try {
            Vector blockedIDs = searchPrincipalDatabags(sc);
            if (_blockedPrincipals == null) _blockedPrincipals = new Vector();
            for (int j=0; j<blockedIDs.size(); j++) {
                _blockedPrincipals.add(blockedIDs.elementAt(j));
            }
        } catch (Exception e) {
            trace.errorT(mn, "Exception when searching for blocked groups",e);
            trace.logErrorT("DataSource {0}: Exception when searching for blocked groups: {1}",new Object[]{getId(), e.getMessage()});
        }
     }
         
     blockedPrincipals = getConfigurationStringValue(dsConf, "ume.ldap.blocked_accounts", null);
     blocked = JNDIUtils.getVectorFromString(blockedPrincipals,",");
     for (int i=0; i<blocked.size(); i++) {
        SearchCriteria sc = new SearchCriteria(false,"UACC");
        sc.addEqualsElement("com.sap.security.core.usermanagement","j_user",blocked.elementAt(i), true);
        try {
            Vector blockedIDs = searchPrincipalDatabags(sc);
            if (_blockedPrincipals == null) _blockedPrincipals = new Vector();
            for (int j=0; j<blockedIDs.size(); j++) {
                _blockedPrincipals.add(blockedIDs.elementAt(j));
            }
        } catch (Exception e) {
            trace.errorT(mn, "Exception when searching for blocked accounts",e);
            trace.logErrorT("DataSource {0}: Exception when searching for blocked accounts: {1}",new Object[]{getId(), e.getMessage()});
        }
     }
    
    // Guarantees a non-null, possibly empty, list after init.
    if (_blockedPrincipals == null) _blockedPrincipals = new Vector();

    // The summary repeats the settings in one trace line. Blocked IDs are written
    // comma-terminated.
    if (trace.beInfo()) {                  
        StringBuffer sb = new StringBuffer();
        sb.append("|| ldap record access = "+props.getBoolean("ume.ldap.record_access", false));
        sb.append("|| use flat user group hierachy = "+mm_flatUserGroupHierachy);
        sb.append("|| use user object as accounts = "+mm_userAsUseraccount);
        sb.append("|| server type = "+mm_serverType);
        sb.append("|| action retrial = "+mm_action_retrial);
        sb.append("|| search size limit = "+mm_size_limit);
        sb.append("|| search time limit = "+mm_time_limit);
    
        sb.append("|| ssl enabled "+mm_sslEnabled);
        sb.append("|| context factory ="+mm_socketFactory);
        sb.append("|| authentication method ="+auth);
        sb.append("|| ssl socket factory ="+mm_sslSocketFactory);

        sb.append("|| dummy member enabled = "+mm_defaultMemberEnabled);

        sb.append("|| blocked principals =");
        if (_blockedPrincipals != null) {
            for (int i=0; i<_blockedPrincipals.size(); i++)
                sb.append(_blockedPrincipals.elementAt(i)+",");
        }
        
        if (mm_multiDomainEnabled) {
            sb.append("|| mutli domain enabled = "+mm_multiDomainEnabled+":");
            if (mm_mappedDomains != null) {
                Iterator keys = mm_mappedDomains.keySet().iterator();
                //iterate over all domains
                while (keys.hasNext()) {
                    String domainAlias = (String)keys.next();
                    String mappedPath = (String)mm_mappedDomains.get(domainAlias);
                    sb.append("[" + domainAlias +"-->"+ mappedPath+"]");
                }
            }
        }
        if (trace.beInfo())
            trace.infoT(mn, sb.toString());
    }
    if (trace.bePath())
      trace.exiting(mn);
  }

    /**
     * Privileged action that opens a fresh LDAP context with the given environment.
     */
    protected class doGetLDAPContext implements PrivilegedExceptionAction {
        private Hashtable _newEnv;
        /**
         * The environment table is kept as given, not copied.
         */
        doGetLDAPContext(Hashtable env) {
            _newEnv = env;
        }
        
        public Object run() throws Exception {
            // get a fresh context using the provided new environment
            return new InitialLdapContext(_newEnv, null);
        }
    }


    /**
     * Check,if the Control paged Results is supported by the DirectoryServer
     * This is done by reading the supportedcontrol attribute of the control url.
     * @return true, if the paged Results control is supported by the directory server
     */
    private boolean controlAllowed() {

        String mn = "controlAllowed";
        InitialDirContext ctx = null;
        LdapContext ldapctx = null;
        PagedResultsControl con = null;
        String _path;
        Hashtable env;
        boolean found = false;

        try {
                // Only the control's ID is compared against the supportedcontrol values; the page
                // size of 10 plays no part in the check.
                con = new PagedResultsControl(10);
                //get dir context from the pool, use the USER connection
                //dont care about this resolve timeout = 0
                ctx = this._manager.getConnection(mn, "USER",0);
                env = (Hashtable) ctx.getEnvironment().clone();

                env.keys();
                _path = this.getConfigurationStringValue(mConfigurationModel, "ume.ldap.access.control_url","");
                if ((_path == null) || (_path.length() == 0)) {
                    StringBuffer path = new StringBuffer();
                    path.append("ldap://"); //$NON-NLS-1$
                    path.append(this.getConfigurationStringValue(mConfigurationModel, "ume.ldap.access.server_name",""));//$NON-NLS-1$
                    path.append(":");///$NON-NLS-1$    
                    path.append(this.getConfigurationStringValue(mConfigurationModel, "ume.ldap.access.server_port",""));
                    _path = path.toString();
                }
                if (trace.beWarning()) {
                    trace.warningT(mn,
                                   new StringBuffer().append("Control url = ").append(_path).toString()); //$NON-NLS-1$
                }
                // The separate context is opened inside doPrivileged, so it runs with this class's
                // own permissions rather than the caller's. It is built from a clone of the pooled
                // context's environment, so the pooled context is left as it was. This context is
                // closed in the finally block, never returned to the pool.
                ldapctx = (InitialLdapContext)AccessController.doPrivileged(new doGetLDAPContext(env));
                Attributes attrs = ldapctx.getAttributes(_path.toString(),new String[] {"supportedcontrol"});//$NON-NLS-1$
                Attribute controls = attrs.get("supportedcontrol");//$NON-NLS-1$
                NamingEnumeration vals = controls.getAll();

                while (vals.hasMore()) {
                    Object s = vals.next();
                    // The match needs a value equal to the control ID string exactly.
                    if (s.equals(con.getID())) {
                        found = true;
                        break;
                    }
                }

        }
        catch (Exception e) {
            trace.errorT(mn, "Trying to get the supported controls failed no paged search can be performed, because {0}",new Object[]{e});
        }
        finally {
            // The pooled connection is returned under the same "USER" key it was taken with; a
            // failure here is only logged.
            if (ctx != null) {
                try {
                    this._manager.releaseConnection("USER",ctx);
                }
                catch (Exception e) {
                    trace.warningT(mn, "Problem when releasing used dir context and returning it to pool: {0}", new Object[] {e} );
                }
            }
            if (ldapctx != null) {
                try {
                    ldapctx.close();
                }
                catch (Exception e) {
                    if (trace.beInfo())
                    {
                        trace.infoT(mn, new StringBuffer().append("Problem when closing used ldap context (can be ignored) ").append(e.getMessage()).toString());
                    }
                }
            }
        }

        // The result is false both when the server lacks the control and when the check itself
        // failed.
        if (!found) {
            trace.errorT(mn, "Control Paged Search is not supported by defined LDAP server, only normal search is possible");
        }
        return found;
    }

    /**
     * Returns a string representation of the data source.
     * @return A string representation of the data source including everything that is interesting,
     *         even configuration parameters.
     */
    public String toString() {

        trace.entering("toString"); //$NON-NLS-1$
        StringBuffer sb = new StringBuffer();
        // A PersistenceException from any of these getters skips the rest of this block, but the
        // remaining parts of the string are still built.
        try {
            sb.append("LDAP datasource with id = ").append(getId()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("\t server type = ").append(mm_serverType).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("\t readonly = ").append(isReadonly()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("\t primary = ").append(isPrimary()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
            sb.append("\t flat hierachy = ").append(mm_flatUserGroupHierachy).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }catch (PersistenceException ex) {
            if (trace.beInfo()) {
                StringBuffer mes = new StringBuffer();
                mes.append("Persistence exception when trying to get some configuration parameters LDAP datasource "); //$NON-NLS-1$
                mes.append(" [Exception: ").append(((UMException)ex).getMessage()).append("]"); //$NON-NLS-1$ //$NON-NLS-2$
                trace.infoT("toString",mes.toString()); //$NON-NLS-1$

            }
        }
        // Hashtable key order is not defined, so the order of principal types in the output can
        // vary; commas go only between entries.
        Enumeration _principalTypes = mm_principalNamingAttributes.keys();
        sb.append("\t responsible for = "); //$NON-NLS-1$
        while (_principalTypes.hasMoreElements()) {
            sb.append((String)_principalTypes.nextElement());
            if (_principalTypes.hasMoreElements()) {
                sb.append(","); //$NON-NLS-1$
            }
        }
        sb.append("\n");
        
        _principalTypes = mm_principalPaths.keys();
        while (_principalTypes.hasMoreElements()) {
            String _type = (String)_principalTypes.nextElement();
            sb.append("\t url for ").append(_type).append(":").append(_manager.getActiveURL(_type)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        sb.append("\n");
        
        if (mm_multiDomainEnabled) {
            sb.append("\t mutli domain enabled = ").append(mm_multiDomainEnabled).append(":"); //$NON-NLS-1$ //$NON-NLS-2$
            // The mapped domains are listed only when multi-domain is enabled and the map exists.
            if (mm_mappedDomains != null) {
                for (Iterator keys = this.mm_mappedDomains.keySet().iterator(); keys.hasNext();) {
                    String domainAlias = (String)keys.next();
                    String mappedPath = (String)this.mm_mappedDomains.get(domainAlias);
                    sb.append("[").append(domainAlias).append("-->").append(mappedPath).append("]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        }
        return (sb.toString());
    }

    /**
     *
     * returns a user managment engine cache to use with this datasource
     * configuration paraneters for this cache:
     * ume.ldap.cache_size       = maximium number of items in the list
     * ume.ldap.cache_lifetime   = totel lifetime of items in the list
     * @return: a user managment cache
     * @throws PersistenceException
     */
    private ICache getUMCache(String owner) throws PersistenceException {

        IUMParameters props = UMFactory.getProperties();
        // Defaults are 100 items and a lifetime of 300 when the parameters are not set.
        int cachesize = props.getNumber("ume.ldap.cache_size", 100);
        int cachelifetime = props.getNumber("ume.ldap.cache_lifetime", 300);
        ICache cache = null;
        if (trace.beInfo()) {
            trace.infoT("getUMCache",new StringBuffer().append("asking for a new cache :").append(owner).append( "- with size ").append(cachesize).append( " and lifetime ").append(cachelifetime).toString());
        }
        // A real cache is built only when both size and lifetime are positive. Zero or a negative
        // value in either gives the non-caching kind. The cache name joins class name, owner and
        // id. For example, owner "user" and id "ds1" give "<class name>_user_ds1", so each owner
        // and data source gets its own cache.
        if ( (cachesize > 0) && (cachelifetime > 0)) {

            cache = InternalUMFactory.getCache(
                4,
                cachesize,
                cachelifetime,
                new StringBuffer().append(this.getClass().getName()).append("_").append(owner).append("_").append(this.getId()).toString(),
                false);
        } else {
            if (trace.beInfo()) {
                trace.infoT("getUMCache","asking for no caching cache");
            }
            // no caching cache
            cache = InternalUMFactory.getCache(
                3,
                cachesize,
                cachelifetime,
                new StringBuffer().append(this.getClass().getName()).append("_").append(owner).append("_").append(this.getId()).toString(),
                false);
        }
        return cache;

    }

    /**
     * As LDAP is not transactional this call simply populates the principals
     * databag for further usage and returns the loaded databags
     *
     * @param principals
     *            Array of UME principals that need to be populated from the
     *            persistent layer.
     * @return Array of populated principals.
     * @throws PersistenceException
     * @see com.sap.security.core.persistence.datasource.IDataSource#initPrincipalDatabags(com.sap.security.core.persistence.IInternalPrincipalDatabag[])
     */
    public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals)
        throws PersistenceException {

        String mn = "initPrincipalDatabags";

        if (trace.bePath()) {
            trace.entering(mn, new Object[]{principals});
        }

        reinitialize();

        for (int count = 0; count < principals.length; count++) {

            try {
                // Databags that belong to another data source are left untouched and are returned
                // as they were passed in.
                if (isHomeForPrincipalDatabag(principals[count])) {
                    this.populatePrincipalDatabag(principals[count], null);
                }
            } catch (PersistenceException e) {
                StringBuffer sb = new StringBuffer();
                sb.append("Exception when populating ").append(principals[count]);//$NON-NLS-1$
                trace.errorT(mn, sb.toString(), e);
                principals[count] = null;
                // and proceed with the next one ...
            }

        }

        if (trace.bePath()) {
            trace.exiting(mn);
        }

        return principals;
    }

    /**
     * Populates the properties of the principal databags with the list of
     * stored configuration values on LDAP server.<br/>
     * <Br/>
     * As LDAP is not transactional this call simply populates the principals
     * databag for further usage.
     *
     * @param populateAttributes
     *            The principal attributes that sould be read from the persistence.
     * @throws PersistenceException
     * @see com.sap.security.core.persistence.datasource.IDataSource#populatePrincipalDatabags(com.sap.security.core.persistence.IInternalPrincipalDatabag[],
     *      com.sap.security.api.AttributeList)
     */
    public void populatePrincipalDatabags(IInternalPrincipalDatabag[] principals, AttributeList populateAttributes)
        throws PersistenceException {

        if (trace.bePath()) {
            trace.entering("populatePrincipalDatabags", new Object[] {principals, populateAttributes}); //$NON-NLS-1$
        }

        this.reinitialize();

        // Unlike initPrincipalDatabags, this loop has no home check and no per-item catch. The
        // first PersistenceException stops the loop and propagates, leaving later databags
        // unpopulated.
        for (int count = 0; count < principals.length; count++) {
            this.populatePrincipalDatabag(principals[count], populateAttributes);
        }

        if (trace.bePath()) {
            trace.exiting("populatePrincipalDatabags"); //$NON-NLS-1$
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.sap.security.core.persistence.datasource.IDataSource#beginTransaction()
     */
    public IDataSourceTransaction beginTransaction() throws PersistenceException {

        if (trace.bePath()) {
            trace.entering("beginTransaction"); //$NON-NLS-1$
        }

        // A transaction can only be started once the data source is initialized; otherwise a
        // PersistenceException is thrown. Each call returns a new transaction object.
        if (!isInitialized) {
            trace.errorT("beginTransaction", "data source is not initialized");
            trace.logErrorT("Data source {0} not initialized", new Object[] { getId() });
            throw new PersistenceException("Data source " + getId() + " not initialized");
        }

        if (trace.bePath()) {
            trace.exiting("beginTransaction"); //$NON-NLS-1$
        }

        return new LDAPDataSourceTransaction(this);

    }

    /**
     * Fills the databag with the requested attributes and the attributes configured to be
     * populated initially, reading from LDAP with one getAttributes call. It returns without
     * change when the principal is not handled by this data source. It throws PersistenceException
     * for a null unique id, an unparsable internal id, a missing entry, other directory errors, or
     * when all retries fail.
     */
    public void populatePrincipalDatabag(IInternalPrincipalDatabag principal, AttributeList populateAttributes) throws PersistenceException {
        boolean popBridgeDN = false;
        boolean popDN = false;

        String mn = "populatePrincipalDatabag";

        if (trace.bePath()) {
            trace.entering("populatePrincipalDatabag", new Object[]{principal, populateAttributes});
        }

        // A non-primary data source returns without touching the databag.
        if (!isPrimary()) {
            StringBuffer message = new StringBuffer();
            message.append("Data source ");
            message.append(getId());
            message.append(" is not primary, it is used as secondary/replication datasource");
            trace.infoT(mn, message.toString());
            return;
        }

        // A databag without a unique id is rejected. Every other early return in this method is
        // silent.
        String uniqueID = principal.getUniqueID();
        //Parameter check: unique id is not null
        if (uniqueID == null) {
            trace.warningT(mn, "Principal databag not bound to a data source, unique id is null");
            throw new PersistenceException("Unique is null");
        }

        // IDParts[0] is the principal type used as the key into the configuration tables,
        // IDParts[1] is the data source id and IDParts[2] is the internal id.
        String[] IDParts = principal.getIDParts();

        String orgID = IDParts[2];

        //check the principal id on the data source
        if (!IDParts[1].equals(getId())) {
            if (trace.beInfo()) {
                trace.infoT(mn, new StringBuffer().append("Principal ").append(principal.getUniqueID()).append(" not on this datasource").toString());
            }
            return;
        }

        //check the case sensitive
        if (!caseSensitive && !IDParts[2].equals(IDParts[2].toLowerCase())) {
            // When not case sensitive, only all-lowercase internal ids are handled here. Others
            // are skipped with a warning and no exception.
            StringBuffer sb = new StringBuffer("Principal ");
            sb.append(IDParts[2]).append(" is not completely in lower cases and is not created by this datasource");
            trace.warningT(mn, sb.toString());
            return;
        }

        // Runs before the configuration tables are read below.
        reinitialize();

        // first get dn from {uniqueAttribute=uniqueID,-path}
        ArrayList uniqueAttributes = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);
        // For types that use a unique attribute, orgID is replaced by the result of getDNfromID.
        // Otherwise the internal id is used as is. Later orgID is parsed as a DN.
        if (uniqueAttributes != null) {
            orgID = getDNfromID(uniqueAttributes, IDParts[2], IDParts[0]);
        }

        Vector objectclasses = (Vector) mm_principalObjectclasses.get(IDParts[0]);

        // check attribute
        String attributeName = null;
        String nameSpace = null;
        String physAttribute = null;

        // objectclass prefix for attribute
        String objectclass = "";

        // With more than one objectclass for the type, attribute mappings are keyed as
        // "<objectclass>:<attribute>". getRealPhysicalAttribute is then applied to the result.
        if (objectclasses != null && objectclasses.size() > 1) {
            objectclass = new StringBuffer().append(getObjectclass(IDParts[0], orgID)).append(":").toString();
        }

        // only use if searchFilter contains only uniqueID or user
        if (populateAttributes != null && populateAttributes.getSize() == 1) {
            // With exactly one requested attribute, uniquename or j_user can be answered from
            // orgID without any LDAP access. This runs before the feelsResponsible(principal)
            // check below and returns early.
            attributeName = populateAttributes.getAttributeNameOfAttributeAt(0);
            nameSpace = populateAttributes.getNameSpaceOfAttributeAt(0);
            if (feelsResponsible(IDParts[0], nameSpace, attributeName)) {
                if (IDParts[1].equals(getId())) {
                    // uniqueName will use to get dn
                    if ((attributeName.equals("uniquename") || attributeName.equals("j_user")) && nameSpace.equals("com.sap.security.core.usermanagement")) {
                        physAttribute = getPhysicalAttribute(IDParts[0], nameSpace, new StringBuffer().append(objectclass).append(attributeName).toString());
                        // the physAttribute may be toLowerCase
                        physAttribute = getRealPhysicalAttribute(physAttribute);
                        // The value is taken from the DN text only when the mapped attribute is
                        // the naming attribute and the principal type uses a unique attribute. In
                        // that case orgID holds the DN and its first RDN value is the requested
                        // value.
                        if (checkAttributeAsNamingAttribute(physAttribute, IDParts[0]) && mm_principalUniqueAttributes.get(IDParts[0]) != null) {
                            // remove the dn from orgID
                            int sindex = orgID.indexOf('=');
                            int eindex = orgID.indexOf('=', sindex + 1);
                            // Worked example: orgID "cn=jdoe,ou=people,o=corp" gives sindex 2 and
                            // eindex 10, so subid is "=jdoe,ou". The next step cuts from index 1
                            // up to the last comma, giving "jdoe". The cut uses lastIndexOf, so an
                            // escaped comma inside the value survives: "cn=doe\, john,ou=x" yields
                            // "doe\, john" before unescaping. An orgID with fewer than two '='
                            // makes eindex -1, and substring throws.
                            String subid = orgID.substring(sindex, eindex);

                            // remove the ","
                            subid = subid.substring(1, subid.lastIndexOf(','));

                            // check for MSADS
                            subid = JNDIUtils.specialHandlingBackMSADS(subid);
                            // unescape comma after handling with backslash. \, should not be affected.
                            subid = JNDIUtils.unescapeDistinguishedName(subid);

                            // add the mapped value
                            principal.addAttributeValue(nameSpace, attributeName, subid);
                            return;
                        }
                    }
                }
            }
        }

        // This general responsibility check comes after the single-attribute shortcut, which can
        // return before it.
        if (!feelsResponsible(principal)) {
            StringBuffer message = new StringBuffer();
            message.append("Data source ");
            message.append(getId());
            message.append(" is not responsible for this principal data bag ");
            message.append(uniqueID);
            if (trace.beInfo()) {
                trace.infoT(mn, message.toString());
            }
            return;
        }

        if (trace.beInfo()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Populate principal databag ").append(uniqueID);
            sb.append(" of type ").append(IDParts[0]);
            sb.append(" with internal unique id ").append(IDParts[2]);
            trace.infoT(mn, sb.toString());
        }

        //first collect associated namespaces and list of attributes, which have to be retrieved from directory
        //(using the fact that multiple attributes can be requested at a time)
        Hashtable _logAttr = new Hashtable(); //Hashtable<Namespace,Set<LogAttributeName>>
        // _logAttr maps each namespace to the set of logical names to fill. _physAttr lists each
        // physical name once, so all attributes are fetched with a single getAttributes call.
        Vector _physAttr = new Vector(); //Vector<PhysAttributeName>
        boolean populateParents = false; //POPULATE DIRECT PARENTS IF SPECIFIED
        boolean populateChilds = false; //POPULATE DIRECT CHILDS IF SPECIFIED

        int size = 0;
        if (populateAttributes != null) {
            size = populateAttributes.getSize();
        }

        for (int i = 0; i < size; i++) {
            String namespace = populateAttributes.getNameSpaceOfAttributeAt(i);
            String attributeName1 = populateAttributes.getAttributeNameOfAttributeAt(i);
            if (feelsResponsible(IDParts[0], namespace, attributeName1)) {
                // j_password is skipped in both collection loops, so it is never requested from
                // the directory.
                if (attributeName1.equals("j_password")) {
                    //the password is never read from the directory
                } else {
                    if (attributeName1.equals("dn") && namespace.equals("com.sap.security.core.bridge")) {
                        popBridgeDN = true;
                    }
                    if (attributeName1.equals("ldap_dn") && namespace.equals("com.sap.security.core.usermanagement")) {
                        popDN = true;
                    }

                    physAttribute = getPhysicalAttribute(IDParts[0], namespace, new StringBuffer().append(objectclass).append(attributeName1).toString());

                    if (objectclass.length() > 0) {
                        physAttribute = getRealPhysicalAttribute(physAttribute);
                    }

                    // "*null*" marks a logical attribute with no physical mapping. Such attributes
                    // are never sent to LDAP. They are either relation pseudo attributes, handled
                    // after the read, or the UACC userid, built locally.
                    if (!physAttribute.equals("*null*")) {
                        if (_logAttr.get(namespace) == null) {
                            HashSet attrSet = new HashSet();
                            attrSet.add(attributeName1);
                            _logAttr.put(namespace, attrSet);
                        } else {
                            HashSet attrSet = (HashSet) _logAttr.get(namespace);
                            if (!attrSet.contains(attributeName1)) {
                                attrSet.add(attributeName1);
                                _logAttr.put(namespace, attrSet);
                            }
                        }
                        if (!_physAttr.contains(physAttribute)) {
                            _physAttr.add(physAttribute);
                        }
                    } else {
                        if (namespace.equals("com.sap.security.core.usermanagement.relation") && attributeName1.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                            populateChilds = true; //PSEUDO ATTRIBUTE, POPULATE DIRECT CHILDS
                        }
                        if (namespace.equals("com.sap.security.core.usermanagement.relation") && attributeName1.equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE")) {
                            populateParents = true; //PSEUDO ATTRIBUTE, POPULATE DIRECT PARENTS
                        }
                        // special handling for userid mapping. Will not make ldap access here.
                        if (IDParts[0].equals("UACC") && namespace.equals("com.sap.security.core.usermanagement") && attributeName1.equals("userid")) {
                            //populate the userid with the uniqueid for identifier mapping
                            Vector values = new Vector();
                            // The userid of a UACC principal is built locally as "USER.<data
                            // source id>.<internal id>", for example "USER.ds.cn=a" for id "ds"
                            // and internal id "Cn=A" when not case sensitive. It is merged with
                            // any values already present.
                            StringBuffer sb = new StringBuffer();
                            sb.append("USER").append(".");
                            sb.append(getId()).append(".");
                            if (caseSensitive) {
                                sb.append(IDParts[2]);
                            } else {
                                sb.append(IDParts[2].toLowerCase());
                            }
                            values.add(sb.toString());

                            // get the union of both vectors
                            principal.setAttributeValues(namespace, attributeName1, buildUnion(new Vector[]{values, principal.getAttributeValues(namespace, attributeName1)}));
                        }
                    }
                }
            }
        }

        // pre-configured populate initially data
        Hashtable popInitially = mConfigurationModel.getPopulateInitially(IDParts[0]);
        // Attributes configured to be populated initially for this type go through the same
        // collection rules as the requested ones. This loop body repeats the one above and must be
        // kept in step with it.
        if (popInitially != null) {
            Iterator initNamespaces = popInitially.keySet().iterator();
            while (initNamespaces.hasNext()) {
                String _namespace = (String) initNamespaces.next();

                Vector attributeNames = (Vector) popInitially.get(_namespace);

                // Each configured namespace is expected to map to a non-null Vector of attribute
                // names.
                for (int i = 0; i < attributeNames.size(); i++) {
                    String _attributeName = (String) attributeNames.elementAt(i);

                    if (feelsResponsible(IDParts[0], _namespace, _attributeName)) {
                        if (_attributeName.equals("j_password")) {
                            //the password is never read from the directory
                        } else {
                            if (_attributeName.equals("dn") && _namespace.equals("com.sap.security.core.bridge")) {
                                popBridgeDN = true;
                            }
                            if (_attributeName.equals("ldap_dn") && _namespace.equals("com.sap.security.core.usermanagement")) {
                                popDN = true;
                            }

                            physAttribute = getPhysicalAttribute(IDParts[0], _namespace, new StringBuffer().append(objectclass).append(_attributeName).toString());
                            if (objectclass.length() > 0) {
                                physAttribute = getRealPhysicalAttribute(physAttribute);
                            }

                            //Do the substitution only if this is a real physical attribute
                            if (!physAttribute.equals("*null*")) {
                                if (_logAttr.get(_namespace) == null) {
                                    HashSet attrSet = new HashSet();
                                    attrSet.add(_attributeName);
                                    _logAttr.put(_namespace, attrSet);
                                } else {
                                    HashSet attrSet = (HashSet) _logAttr.get(_namespace);
                                    if (!attrSet.contains(_attributeName)) {
                                        attrSet.add(_attributeName);
                                        _logAttr.put(_namespace, attrSet);
                                    }
                                }
                                if (!_physAttr.contains(physAttribute)) {
                                    _physAttr.add(physAttribute);
                                }
                            } else {
                                if (_namespace.equals("com.sap.security.core.usermanagement.relation") && _attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                                    populateChilds = true; //PSEUDO ATTRIBUTE, POPULATE DIRECT CHILDS
                                }
                                if (_namespace.equals("com.sap.security.core.usermanagement.relation") && _attributeName.equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE")) {
                                    populateParents = true; //PSEUDO ATTRIBUTE, POPULATE DIRECT PARENTS
                                }
                                // applying the userid requirements
                                if (IDParts[0].equals("UACC") && _namespace.equals("com.sap.security.core.usermanagement") && _attributeName.equals("userid")) {
                                    //populate the userid with the uniqueid for identifier mapping
                                    Vector values = new Vector();
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("USER").append(".");
                                    sb.append(getId()).append(".");
                                    if (caseSensitive) {
                                        sb.append(IDParts[2]);
                                    } else {
                                        sb.append(IDParts[2].toLowerCase());
                                    }
                                    values.add(sb.toString());

                                    // get the union of both vectors
                                    principal.setAttributeValues(_namespace, _attributeName, buildUnion(new Vector[]{values, principal.getAttributeValues(_namespace, _attributeName)}));
                                }
                            }
                        }
                    }
                }
            }
        }

        if (trace.beInfo()) {
            StringBuffer sb = new StringBuffer();
            sb.append("Trying to populate attribute for principal ").append(principal.getUniqueID()).append("->");
            for (int i = 0; i < _physAttr.size(); i++) {
                sb.append(_physAttr.get(i)).append("-");
            }
            trace.infoT(mn, sb.toString());
        }

        String[] returningAttributes = new String[_physAttr.size()];
        for (int i = 0; i < _physAttr.size(); i++) {
            returningAttributes[i] = (String) _physAttr.elementAt(i);
        }

        // LDAP is contacted only when at least one physical attribute was collected. Parents and
        // children are populated only inside this branch, so requesting only the relation pseudo
        // attributes reads nothing.
        if (returningAttributes.length > 0 && orgID != null) {
            //Avoid the access to LDAP, if no attrbutes for the DS specified at all

            String base = null;
            //Strip off the base path (relative name)
            //Parameter check: internal id is not empty

            if (orgID == null || orgID.length() == 0) {
                trace.errorT(mn, new StringBuffer().append("Invalid internal id, id should not be null for ").append(principal.getUniqueID()).toString());
                throw new PersistenceException("Internal id is null");
            }

            try {
                //Parse the path
                String _path = (String) mm_principalPaths.get(IDParts[0]);

                Name pathName = _centralNameParser.parse(_path);

                //Parse the ID and the path to get the relative path
                if (trace.beInfo()) {
                    trace.infoT(mn, new StringBuffer().append("Trying to parse id ").append(orgID).toString());
                }
                Name principalName = _centralNameParser.parse(orgID);
                // base is the principal's DN relative to the configured path of its type. It is
                // the name passed to getAttributes and is also used to rebuild the DN below.
                base = JNDIUtils.getRelativeBase(principalName, pathName);
            } catch (NamingException ne) {
                trace.warningT(mn, new StringBuffer().append("Naming exception when parsing the unique id of the principal ").append(orgID).append(" not on this datasource").toString(), ne);
                throw new PersistenceException(new StringBuffer().append("Internal ID ").append(orgID).append(" is not valid").toString());
            }
            //Loop to retry the LDAP access actionretrial times
            int count = 0;
            boolean success = false;
            // Makes at most mm_action_retrial attempts. If that value is zero or negative, no
            // attempt is made, nothing is populated and no exception is thrown. Connection-level
            // failures are retried and are wrapped in PersistenceException only on the last
            // attempt.
            while (!success && count < mm_action_retrial) {
                count++;
                boolean destroyConnection = false;

                // Properties are read again on each attempt, so a change to ume.ldap.record_access
                // takes effect on the next try.
                IUMParameters props = UMFactory.getProperties();

                //Retrieve attributes from LDAP
                try {
                    if (trace.beDebug()) {
                        trace.debugT(mn, new StringBuffer().append("LDAP access getAttributes for principal ").append(uniqueID).append(" with ").append(JNDIUtils.traceOutPut(base, returningAttributes)).toString());
                    }
                    InitialDirContext ctx = _manager.getConnection(mn, IDParts[0], count);

                    Attributes principalAttributes = null;
                    // The connection is always handed back in the finally block. For the four
                    // connection-level exceptions, destroyConnection is set before rethrowing, so
                    // the pooled context is released with destroyConnection true instead of false.
                    // The outer catch blocks then decide whether to retry.
                    try {
                        long time1 = 0;
                        if ((props).getBoolean("ume.ldap.record_access", false)) {
                            StringBuffer sb = new StringBuffer();
                            time1 = System.currentTimeMillis();
                            sb.append(mn).append(": ldap access at ").append(time1);
                            sb.append("\n\twith getAttributes(): base :").append(base);
                            sb.append("\n\treturnigAttributes: ");
                            for (int i = 0; i < returningAttributes.length; i++) {
                                sb.append(returningAttributes[i]).append('*');
                            }
                            aa.print(sb.toString());
                        }

                        principalAttributes = ctx.getAttributes(base, returningAttributes);

                        if ((props).getBoolean("ume.ldap.record_access", false)) {
                            time1 = System.currentTimeMillis() - time1;
                            aa.print(new StringBuffer().append(mn).append(":\nreturning from ldap with getAttributes after ").append(time1).append(" ms").toString());
                        }
                    } catch (NoInitialContextException nice) {
                        destroyConnection = true;

                        throw nice;
                    } catch (ServiceUnavailableException e) {
                        destroyConnection = true;

                        throw e;
                    } catch (InterruptedNamingException e) {
                        destroyConnection = true;

                        throw e;
                    } catch (CommunicationException ce) {
                        destroyConnection = true;

                        throw ce;
                    } finally {
                        _manager.releaseConnection(IDParts[0], ctx, destroyConnection);
                    }

                    // The DN is rebuilt as base + "," + the type's path rather than read from the
                    // server. For example, base "cn=jdoe" and path "ou=people,o=corp" give
                    // "cn=jdoe,ou=people,o=corp". It is lowercased unless the data source is case
                    // sensitive.
                    if (popBridgeDN || popDN) {
                        //dn attribute was requested, get it and put it into the databag
                        Vector dns = new Vector();

                        // it is not necessary to unescape it

                        if (caseSensitive) {
                            dns.add(new StringBuffer().append(base).append(",").append((String) mm_principalPaths.get(IDParts[0])).toString());
                        } else {
                            dns.add(new StringBuffer().append(base).append(",").append((String) mm_principalPaths.get(IDParts[0])).toString().toLowerCase());
                        }

                        // If both DN attributes were requested, only the bridge "dn" attribute is
                        // set.
                        if (popBridgeDN) {
                            principal.setAttributeValues("com.sap.security.core.bridge", "dn", dns);
                        } else {
                            //namespace=com.sap.security.core.usermanagement, attribute=ldap_dn
                            principal.setAttributeValues("com.sap.security.core.usermanagement", "ldap_dn", dns);
                        }
                    }

                    if (trace.beInfo()) {
                        trace.infoT(mn, new StringBuffer().append("ldap access succesfully, setting existence check to true for principal ").append(principal.getUniqueID()).toString());
                    }

                    //The principal is marked as existing only if it is on this DS
                    //and the access to the LDAP server did not throw an exception
                    if (IDParts[1].equals(getId())) {
                        principal.setExists(true);
                    }

                    //Fill the databag with the values read from the directory
                    Enumeration namespaces = _logAttr.keys();
                    // The physical name is derived again with the same objectclass prefix rule
                    // used when collecting it. Both derivations must stay identical, or
                    // principalAttributes.get finds nothing.
                    while (namespaces.hasMoreElements()) {
                        String namespace = (String) namespaces.nextElement();
                        Iterator logAttributes = ((HashSet) _logAttr.get(namespace)).iterator();
                        while (logAttributes.hasNext()) {
                            String logattrname = (String) logAttributes.next();
                            //populate the attributes
                            physAttribute = getPhysicalAttribute(IDParts[0], namespace, new StringBuffer().append(objectclass).append(logattrname).toString());
                            if (objectclass.length() > 0) {
                                physAttribute = getRealPhysicalAttribute(physAttribute);
                            }
                            Attribute oneAttribute = principalAttributes.get(physAttribute);
                            if (oneAttribute != null) {
                                //Remove the quotes from all values
                                NamingEnumeration allValues = oneAttribute.getAll();
                                // Values are gathered here and merged with the values already in
                                // the databag after the try. Values read before a
                                // PartialResultException are still stored.
                                Vector allVals = new Vector();

                                try {
                                    if (namespace.equals("com.sap.security.core.usermanagement")) {
                                        while (allValues.hasMore()) {
                                            Object _val = allValues.nextElement();
                                            if (_val instanceof String) {
                                                String value = (String) _val;
                                                value = JNDIUtils.removeQuotes(value);
                                                //check the userid mapping, possibly returns DN
                                                if ("userid".equalsIgnoreCase(logattrname)) {
                                                    //only user id will request this
                                                    value = JNDIUtils.specialHandlingMSADS(value);
                                                    //If it is DN, get the value from ldap
                                                    value = convertDNintoUMEID(value, null);
                                                } else {
                                                    //check time attribute
                                                    if (logattrname.equals("PRINCIPAL_CREATION_DATE") || logattrname.equals("PRINCIPAL_MODIFY_DATE")) {
                                                        // Creation and modification dates are stored as
                                                        // milliseconds, converted from the directory's UTC
                                                        // form.
                                                        value = JNDIUtils.convertUTCToMillis(value);
                                                    } else {
                                                        value = JNDIUtils.unescapeAttributeValue(value);
                                                        // unescaping for naming attribute
                                                        if (checkAttributeAsNamingAttribute(physAttribute, IDParts[0])) {
                                                            value = JNDIUtils.unescapeComma(value);
                                                        }
                                                    }
                                                }
                                                if (value != null) {
                                                    allVals.add(value);
                                                }
                                            } else {
                                                //the instance of the object is not String
                                                allVals.add(_val);
                                            }
                                        }
                                    } else if (namespace.equalsIgnoreCase("com.sap.security.core.usermanagement.relation")) {
                                        //only for member and parent attribute, if requesting other attributes from GROUP, values should be treated as normal ones.
                                        if (logattrname.equalsIgnoreCase("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") || logattrname.equalsIgnoreCase("PRINCIPAL_RELATION_PARENT_ATTRIBUTE")) {
                                            //transfer member and parent to id format.
                                            //if MSADS returns no member values, look for a ranged member attribute
                                            if (!allValues.hasMore() && mm_serverType.equalsIgnoreCase("MSADS") && physAttribute.equalsIgnoreCase("member")) {
                                                if (trace.beInfo()) {
                                                    trace.infoT(mn, "member attribute is not available for MSADS, trying to read the ranged instance");
                                                }
                                                //try to find the attribute member;range=x-y
                                                NamingEnumeration allAttr = principalAttributes.getAll();
                                                while (allAttr.hasMore()) {
                                                    Attribute attr = (Attribute) allAttr.next();
                                                    String attrID = attr.getID();
                                                    if (!attrID.equalsIgnoreCase(physAttribute) && attrID.toLowerCase().indexOf(physAttribute.toLowerCase()) != -1) {
                                                        allValues = attr.getAll();
                                                        break;
                                                    }
                                                }
                                            }

                                            while (allValues.hasMore()) {
                                                String _member = (String) allValues.nextElement();
                                                // The dummy member is compared as the raw string
                                                // from the server, before DN parsing. It is dropped
                                                // only for server type SIEMENS or when the default
                                                // member option is enabled. Otherwise it is
                                                // converted like any other member.
                                                String dummy = props.get("ume.ldap.default_group_member", "cn=DUMMY_MEMBER_FOR_UME");
                                                //remove the dummy member if the default member option is specified
                                                if ((mm_serverType.equalsIgnoreCase("SIEMENS") || mm_defaultMemberEnabled) && _member.equals(dummy)) {
                                                    if (trace.beInfo()) {
                                                        trace.infoT(mn, "ignoring the default dummy member for UME");
                                                    }
                                                    //ignore this value
                                                } else {
                                                    try {
                                                        // Parsing and printing the DN puts it in the
                                                        // parser's form before the MSADS handling and the
                                                        // conversion to an ID. A member that fails to parse
                                                        // is skipped and the others are kept. Members that
                                                        // convert to null or appear in _blockedPrincipals
                                                        // are left out.
                                                        Name memberName = _centralNameParser.parse(_member);
                                                        _member = memberName.toString();

                                                        // first check MSADS
                                                        _member = JNDIUtils.specialHandlingMSADS(_member);
                                                        //If it is DN, get the value from ldap
                                                        _member = convertDNintoUMEID(_member, null);

                                                        // to the vector
                                                        if (_member != null && !_blockedPrincipals.contains(_member)) {
                                                            allVals.add(_member);
                                                        }
                                                    } catch (NamingException e) {
                                                        //ignore the member
                                                        trace.warningT(mn, new StringBuffer().append("invalid ldap member ").append(_member).toString(), e);
                                                    }
                                                }
                                            }
                                        } else {
                                            while (allValues.hasMore()) {
                                                Object _val = allValues.nextElement();
                                                if (_val instanceof String) {
                                                    String value = (String) _val;
                                                    value = JNDIUtils.removeQuotes(value);
                                                    value = JNDIUtils.unescapeAttributeValue(value);
                                                    // unescaping for naming attribute
                                                    if (checkAttributeAsNamingAttribute(physAttribute, IDParts[0])) {
                                                        value = JNDIUtils.unescapeComma(value);
                                                    }
                                                    allVals.add(value);
                                                } else {
                                                    //the instance of the object is not String
                                                    allVals.add(_val);
                                                }
                                            }
                                        }
                                    } else {
                                        while (allValues.hasMore()) {
                                            Object _val = allValues.nextElement();
                                            if (_val instanceof String) {
                                                String value = (String) _val;
                                                value = JNDIUtils.removeQuotes(value);
                                                value = JNDIUtils.unescapeAttributeValue(value);
                                                // unescaping for naming attribute
                                                if (checkAttributeAsNamingAttribute(physAttribute, IDParts[0])) {
                                                    value = JNDIUtils.unescapeComma(value);
                                                }
                                                allVals.add(value);
                                            } else {
                                                //the instance of the object is not String
                                                allVals.add(_val);
                                            }
                                        }
                                    }
                                } catch (PartialResultException e) {
                                    if (trace.beInfo()) {
                                        StringBuffer sb = new StringBuffer();
                                        sb.append("partial result exception when getting attributes for ");
                                        sb.append(principal.getUniqueID()).append("; [EXCEPTION: ");
                                        sb.append(e.getMessage()).append("]");

                                        trace.infoT(mn, sb.toString());
                                    }
                                }
                                // add union
                                principal.setAttributeValues(namespace, logattrname, buildUnion(new Vector[]{allVals, principal.getAttributeValues(namespace, logattrname)}));

                            } else {
                                //No such attribute received from the LDAP server, no more processing possible
                                //Still set attribute value so the attribute counts as populated
                                if (trace.beWarning()) {
                                    trace.warningT(mn, new StringBuffer().append("Mapped attribute can not be read from LDAP server: ").append(physAttribute).toString());
                                }
                                principal.setAttributeValues(namespace, logattrname, buildUnion(new Vector[]{new Vector(), principal.getAttributeValues(namespace, logattrname)}));
                            }

                            if (trace.beInfo()) {
                                trace.infoT(mn, new StringBuffer().append("populated attribute ").append(logattrname).append(" on namespace ").append(namespace).append(" for principal ").append(principal.getUniqueID()).toString());
                            }
                        }
                    }

                    if (trace.beInfo()) {
                        trace.infoT(mn, new StringBuffer().append("prinicipal successfully populated\n").append(principal.toString()).toString());
                    }
                    // success is set only after every requested attribute has been written to the
                    // databag.
                    success = true;
                } catch (PartialResultException e) {
                    // A PartialResultException leaves success false, so the loop tries again. If
                    // the last attempt also fails this way, the loop ends without an exception,
                    // and the method still goes on to populate parents and children.
                    if (trace.beInfo()) {
                        trace.infoT("populateAttributesForPrincipal", new StringBuffer().append(" partial result exception because of some unrecognized referrals; ").append(e.getMessage()).toString());
                    }
                } catch (NoInitialContextException nice) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, new StringBuffer().append("no initial context when populating principal ").append(principal.getUniqueID()).toString(), nice);
                    }

                    destroyConnection = true;
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(nice);
                    }
                } catch (ServiceUnavailableException e) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
                    }

                    destroyConnection = true;
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (InterruptedNamingException e) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
                    }

                    destroyConnection = true;
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (CommunicationException ce) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, new StringBuffer().append("communication exception when populating principal ").append(principal.getUniqueID()).toString(), ce);
                    }

                    destroyConnection = true;
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NameNotFoundException e) {
                    // A missing entry is not retried. The principal is marked as not existing
                    // before the exception is thrown.
                    trace.warningT(mn, new StringBuffer().append("principal with id ").append(principal.getUniqueID()).append(" not found on datasource ").append(getId()).toString(), e);
                    principal.setExists(false);
                    throw new PersistenceException(e);
                } catch (NamingException e) {
                    // All other naming errors and unexpected exceptions end the loop at once, with
                    // no retry. A member value that is not a String fails its cast and ends up
                    // here.
                    trace.errorT("populateAttributesForPrincipal", new StringBuffer().append("error when populating a principal databag ").append(principal.getUniqueID()).toString(), e);
                    trace.logErrorT("DataSource {0}: Problems when reading principal {1} from LDAP: {2} ", new Object[]{getId(), principal, e.getMessage()});
                    throw new PersistenceException(e);
                } catch (Exception e) {
                    trace.errorT("populateAttributesForPrincipal", new StringBuffer().append("some error occured when populating a principal ").append(principal.getUniqueID()).toString(), e);
                    trace.logErrorT("DataSource {0}: Exception when populating principal {1}: {2} ", new Object[]{getId(), principal, e.getMessage()});
                    throw new PersistenceException(e);
                }
            }
            // Relation pseudo attributes are resolved after the directory read, outside the retry
            // loop.
            if (populateParents) {
                //populate the direct parents according to the relation handling
                if (trace.beInfo()) {
                    trace.infoT(mn, new StringBuffer().append("Populating the direct parents of the principal ").append(principal.getUniqueID()).toString());
                }
                populateDirectParents(principal);
            }
            if (populateChilds) {
                //populate the direct children according to the relation handling
                if (trace.beInfo()) {
                    trace.infoT(mn, new StringBuffer().append("Populating the direct childs of the principal ").append(principal.getUniqueID()).toString());
                }
                populateDirectChilds(principal);
            }

            if (trace.beInfo()) {
                trace.infoT(mn, new StringBuffer().append("Principal populated ").append(principal.toString()).toString());
            }
        } else {
            if (trace.beInfo()) {
                trace.infoT(mn, "No returning attributes specified, no ldap access");
            }
        }
    }

  // ---------- methode for persistence interface ----------
  /**
  * populate one attribute of one principal
  * according to namespace / attribute map
  * the read values are merged with the values already in the databag
  * if data source not responsible for the principal, it returns false
  * @return boolean true if populated by this data source, false data source
  * not responsible
  * @param principal the internal principal databag
  * @param nameSpace the nameSpace from core API
  * @param attribute the attribute name from core API
  */
  public boolean populatePrincipalDatabag( IInternalPrincipalDatabag principal,
                                           String nameSpace,
                                           String attribute )
                   throws PersistenceException
  {
    String mn = "populatePrincipalDatabag";
    boolean popBridgeDN = false;
    boolean popDN = false;
    if (trace.bePath())
    {
      Object[] par = {principal, nameSpace, attribute};
      trace.entering(mn, par);
    }

    if (principal == null)
    {
      trace.errorT(mn, "can not populate attributes, when principal is null.");
      trace.logErrorT("DatasSource {0}: Can not populate attributes, when principal is null.",new Object[]{getId()});
      throw new PersistenceException("principal is null");
    }
    String uniqueID = principal.getUniqueID();
    if (uniqueID == null)
    {
      trace.errorT(mn, "principal databag not bound, unique id is null");
      trace.logErrorT("DataSource {0} unique id is null",new Object[]{getId()});
      throw new PersistenceException("unique id is null");
    }

    // A non-primary source reports that it is not responsible instead of failing.
    if (!isPrimary())
    {
      trace.warningT(mn, "data source is not primary when populating data dor principal "
          + principal.getUniqueID());
      return false;
    }
    if (!feelsResponsible(principal, nameSpace, attribute))
    {
      if (trace.beInfo())
      {
        StringBuffer tmpBuffer = new StringBuffer();
        tmpBuffer.append("Data source ").append(getId()).append(" is not responsible for principal ");
        tmpBuffer.append(principal.getUniqueID()).append(" for namespace ").append(nameSpace);
        tmpBuffer.append(" and attribute ").append(attribute);
        trace.infoT(mn, tmpBuffer.toString());
      }

      return false;
    }

    // IDParts[0] is the key into the path, objectclass and unique attribute maps, IDParts[1] must
    // equal this data source's id, and IDParts[2] is the id used to locate the entry.
    String[] IDParts = principal.getIDParts();
    // validate the principal is created by this data source
    if (!IDParts[1].equals(getId()))
    {
      if (trace.beInfo())
      {
        StringBuffer tmpBuffer = new StringBuffer();
        tmpBuffer.append("Principal ").append(principal.getUniqueID()).append(" not on this datasource ");
        tmpBuffer.append(getId());
        trace.infoT(mn, tmpBuffer.toString());
      }
      return false;
    }
    // if the data source is not case sensitive, only lower case principal IDs are handled
    if (!caseSensitive && !IDParts[2].equals(IDParts[2].toLowerCase()))
    {
      StringBuffer tmpBuffer = new StringBuffer();
      tmpBuffer.append("Principal ").append(IDParts[2]).append(" not in lower cases and not created by data source");
      tmpBuffer.append(getId());
      trace.warningT(mn, tmpBuffer.toString());
      return false;
    }
    // A data source still in lazy initialisation is treated as not initialized and ends in the
    // exception below.
    if (isInitialized && !lazyInitialisation)
    {
      String orgID = IDParts[2];

      // With unique attributes configured, the entry DN is looked up from the id. Otherwise the id
      // part itself is parsed as the DN, relative to the type's base path.
      ArrayList uniAttr = (ArrayList)mm_principalUniqueAttributes.get(IDParts[0]);
      if (uniAttr != null)
      {
        orgID = getDNfromID(uniAttr,IDParts[2],IDParts[0]);
      }

      Vector objectclasses = (Vector)mm_principalObjectclasses.get(IDParts[0]);
      String objectclass = "";
      if (objectclasses != null)
      {
       // The objectclass prefix is added only when a type has more than one objectclass, so the
       // mapping key becomes "<objectclass>:<attribute>" instead of just the attribute.
       if (objectclasses.size() > 1) {
       objectclass = getObjectclass(IDParts[0], orgID) + ":";
       }
      }

      // This fast path returns true without any LDAP access. It builds "USER.<data source
      // id>.<id>"; for example, id "jdoe" on data source "LDAP1" gives "USER.LDAP1.jdoe". When the
      // source is not case sensitive, the check above has already made sure the id is lower case.
      if (IDParts[0].equals("UACC") && nameSpace.equals("com.sap.security.core.usermanagement")
          && attribute.equals("userid")
          && getPhysicalAttribute(IDParts[0], nameSpace,objectclass + attribute).equals("*null*")
          && mm_principalUniqueAttributes.get(IDParts[0]) == null)
      {
        // no attribute mapping for the user id, just map back to the unique id
        StringBuffer tmpBuffer = new StringBuffer();
        tmpBuffer.append("USER").append(".");
        // append data source ID to the normalized userid
        tmpBuffer.append(getId()).append(".");
        if(this.caseSensitive)
        {
          tmpBuffer.append(IDParts[2]);
        }else
        {
          tmpBuffer.append(IDParts[2].toLowerCase());
        }
        principal.addAttributeValue(nameSpace, attribute,
                                    tmpBuffer.toString());
        return true;
      } else
      {
        if (nameSpace.equals("com.sap.security.core.bridge") && attribute.equals("dn"))
        {
          popBridgeDN = true;
        }
        if (nameSpace.equals("com.sap.security.core.usermanagement") && attribute.equals("ldap_dn"))
        {
          popDN = true;
        }
        // we find attribute mapping, then retrieve attribute values from LDAP
        // server
        String physName = getPhysicalAttribute(IDParts[0], nameSpace,objectclass + attribute);
        physName = getRealPhysicalAttribute(physName);

        // "*null*" marks a missing attribute mapping. A DN request still goes to LDAP, since the
        // DN is built from the entry name and not from an attribute. A null orgID always skips the
        // LDAP read.
        if ((physName.equals("*null*") && !popDN && !popBridgeDN) || orgID == null)
        {
          if (nameSpace.equals("com.sap.security.core.usermanagement") && attribute.equals("userid"))
          {
            // map back to user id
            StringBuffer tmpBuffer = new StringBuffer();
            tmpBuffer.append("USER");
            tmpBuffer.append(".");
            // append data source ID to the normalized userid
	          tmpBuffer.append(getId()).append(".");
            if(this.caseSensitive)
            {
              tmpBuffer.append(IDParts[2]);
            }else
            {
              tmpBuffer.append(IDParts[2].toLowerCase());
            }
            principal.addAttributeValue(nameSpace, attribute,
                                        tmpBuffer.toString());
          }

          // relation attributes without mapping: populate direct children / parents
          if (nameSpace.equals("com.sap.security.core.usermanagement.relation")
              && attribute.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE"))
          {
            if (trace.beInfo())
              trace.infoT(mn, "populating direct childs for principal "
                  + principal.getUniqueID());
            populateDirectChilds(principal);
          }
          if (nameSpace.equals("com.sap.security.core.usermanagement.relation")
              && attribute.equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE"))
          {
            if (trace.beInfo())
              trace.infoT(mn, "populating direct parents for principal "
                  + principal.getUniqueID());
            populateDirectParents(principal);
          }
        } else
        {
          String[] returningAttributes = new String[]
                                        { physName };
          boolean success = false;
          int count = 0;
          // Each pass gets a fresh connection and passes the pass number to the manager. If
          // mm_action_retrial is zero or less, the loop never runs and the method still returns
          // true.
          while ((!success) && (count < mm_action_retrial))
          {
            count++;
            IUMParameters props = UMFactory.getProperties();
            String name = null;
            Name _base = null;
            boolean destroyConnection = false;
            try
            {
              // A DN that cannot be parsed fails at once instead of being retried.
              Name _principalID = _centralNameParser.parse(orgID);
              _base = _centralNameParser.parse((String)mm_principalPaths
                  .get(IDParts[0]));
              name = JNDIUtils.getRelativeBase(_principalID, _base);
            } catch (NamingException e)
            {
              StringBuffer sb = new StringBuffer();
              sb.append("Naming excepton when parsing id ").append(orgID);
              sb.append(" Exception: ").append(e.getMessage());
              trace.warningT(mn, sb.toString());
              throw new PersistenceException("Internal ID " + orgID + " is not valid");
            }
            try
            {
              if (trace.beDebug())
                trace.debugT("populateAttributesForPrincipal",
                    "ldap access for prinicpal with "
                        + JNDIUtils.traceOutPut(name, returningAttributes));
              InitialDirContext ctx = _manager.getConnection(
                  "populatePrincipalDatabag", IDParts[0], count);
              Attributes principalAttributes = null;
              // Connection-level errors set destroyConnection and are rethrown for the outer retry
              // handling. The finally block always returns the context to the manager, whether or
              // not the read succeeds.
              try
              {
                // record access to LDAP server
                long time1 = 0;
                // time1 first holds the start time, then the elapsed milliseconds.
                if(props.getBoolean("ume.ldap.record_access",false))
                {
                    time1 = System.currentTimeMillis();
                    StringBuffer sb = new StringBuffer(new StringBuffer().append("populatePrincipalDatabag: ldap access at: ").append(time1).toString());
                    sb.append(new StringBuffer().append("\n\twith getAttributes(): base: ").append(name).toString());
                    sb.append("\n\treturning attributes: ");
                    for(int i=0; i < returningAttributes.length; i++)
                    {
                      sb.append(returningAttributes[i]).append(",");
                    }
                    aa.print(sb.toString());
                }
                principalAttributes = ctx.getAttributes(name, returningAttributes);

                if(props.getBoolean("ume.ldap.record_access",false))
                {
                    time1 = System.currentTimeMillis() - time1;
                    aa.print(new StringBuffer().append("populatePrincipalDatabag(): returning from ldap with getAttributes() after :").append(time1).append(" ms").toString());
                }
              }
              catch (javax.naming.ServiceUnavailableException e)
              {
                destroyConnection = true;
                throw e;
              }catch (InterruptedNamingException e)
              {
                // Interrupted Naming Event (Close failed)
                destroyConnection = true;
                throw e;
              }
              catch (CommunicationException ce)
              {
                // Communication is broken for the InitialDirContext - Destroy
                // connection
                destroyConnection = true;
                throw ce;
              }
              catch (NoInitialContextException ce)
              {
                // No InitialContext for the principal, destroy connection
                destroyConnection = true;
                throw ce;
              } finally
              {
                // Will be handled according to the destroyConnection flag
                _manager.releaseConnection(IDParts[0], ctx, destroyConnection);
              }
              if (trace.beInfo())
                trace
                    .infoT(mn,
                        "ldap access succesfully, setting existence check to true for principal "
                            + principal.getUniqueID());
              if (IDParts[1].equals(getId()))
              {
                principal.setExists(true);
              }
              // The DN is the relative name joined to the type's base, for example "cn=jdoe" and
              // "ou=people,dc=example,dc=com" give "cn=jdoe,ou=people,dc=example,dc=com". It
              // replaces the DN value instead of being merged.
              if (popBridgeDN || popDN)
              {
                Vector dns = new Vector();
                // the DN is lower cased unless the data source is case sensitive
                if(caseSensitive)
                {
                   dns.add(new StringBuffer().append(name).append(",").append(_base.toString()).toString());
                }else
                {
                   dns.add(new StringBuffer().append(name).append(",").append(_base.toString()).toString().toLowerCase());
                }
                if (popBridgeDN)
                {
                  principal.setAttributeValues("com.sap.security.core.bridge",
                      "dn", dns);
                } else
                {
                  principal.setAttributeValues(
                      "com.sap.security.core.usermanagement", "ldap_dn", dns);
                }
              }

              // When the server returns no such attribute, the existing databag values are kept
              // unchanged.
              Attribute _attribute = principalAttributes.get(physName);

              if (_attribute != null)
              {
                NamingEnumeration _attrVals = _attribute.getAll();
                // An MSADS server can return a large member list as ranged attributes such as
                // "member;range=0-1499", with plain "member" left empty. Only the first attribute
                // whose ID contains the physical name is read, and the rest of the range is not
                // fetched.
                if (!_attrVals.hasMore() && mm_serverType.equalsIgnoreCase("MSADS")
                  && physName.equalsIgnoreCase("member"))
                {
                  // it is MSADS server, and the member attribute is needed,
                  // but there is no member attribute there in the LDAP server.
                  // Then try to get the member attributes which are multi-valued for this single attribute
                  if (trace.beInfo())
                    trace.infoT("populatePrincipalDatabag","member attribute is not available for MSADS, trying to read the ranged instance");
                  NamingEnumeration allAttr = principalAttributes.getAll();
                  while (allAttr.hasMore())
                  {
                    Attribute attr = (Attribute)allAttr.next();
                    String attrID = attr.getID();
                    if (!attrID.equalsIgnoreCase(physName) && attrID.toLowerCase().indexOf(physName.toLowerCase())!=-1)
                    {
                      // Found a ranged Attribute which has a multi-valued such as member;range=x-y
                      _attrVals = attr.getAll();
                      break;
                    }
                  }
                }
                Vector _allVals = new Vector();
                try
                {
                  while (_attrVals.hasMore())
                  {
                    // The parent attribute matches in any namespace, because its test stands
                    // outside the namespace check; the member attribute matches only in the
                    // relation namespace.
                    if ((nameSpace
                        .equals("com.sap.security.core.usermanagement.relation") && attribute
                        .equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE"))
                        || (attribute
                            .equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE")))
                    {
                      String member = (String)_attrVals.next();
                      // The placeholder group member is skipped only for SIEMENS servers or when
                      // default members are enabled. It is compared ignoring case, and its value
                      // comes from a property with a fixed default.
                      String dummy = props.get("ume.ldap.default_group_member", "cn=DUMMY_MEMBER_FOR_UME");
                      if((mm_serverType.equalsIgnoreCase("SIEMENS") ||
                        mm_defaultMemberEnabled) &&
                        member.equalsIgnoreCase(dummy))
                      {
                        if(trace.beInfo())
                          trace.infoT(mn,"ignoring the UME dummy member for UME");
                      }
                      else
                      {
                        try
                        {
                          //let the new Name handles the special name syntax
                          Name _member = _centralNameParser.parse(member);
                          member = _member.toString();
                          member = JNDIUtils.specialHandlingMSADS(member);
                          //TODO: for groups and roles, maybe case is important
                          member = convertDNintoUMEID(member,null);
                          if (member != null)
                          {
                            // blocked principals are not added
                            if (!_blockedPrincipals.contains(member))
                            {
                              _allVals.add(member);
                            }
                          }
                        } catch (NamingException e)
                        {
                          // invalid members will be ignored and not added
                          trace
                              .warningT(
                                  "populatePrincipalDatabag",
                                  "not a valid ldap member (ignoring): "
                                      + member, e);
                        }
                      }
                    } else if (nameSpace
                        .equals("com.sap.security.core.usermanagement")
                        && (attribute.equals("PRINCIPAL_CREATION_DATE") || attribute
                            .equals("PRINCIPAL_MODIFY_DATE")))
                    {
                      String value = (String)_attrVals.next();
                      // Creation and modify dates are stored as millisecond strings; a value that
                      // does not convert is dropped.
                      value = JNDIUtils.convertUTCToMillis(value);
                      if (value != null)
                      {
                        _allVals.add(value);
                      }
                    } else
                    {
                      // Values that are not strings, such as binary data, are stored unchanged.
                      Object _val = _attrVals.nextElement();
                      if (_val instanceof String)
                      {
                        String value = (String)_val;
                        // handle the a format of DN
                        if ("userid".equalsIgnoreCase(attribute))
                        {
                          // as a uid-LDAP, true condition contains the format of Name like
                          // cn=abc,dc=def,dc=ghk
                          value = convertDNintoUMEID(value,null);
                        } else
                        {
                          value = JNDIUtils.removeQuotes(value);
                          // Replace all escaped special characters in attribute values
                          // into their original representation.
                          value = JNDIUtils.unescapeAttributeValue(value);
                          // unescape the '\,' of naming attributes
                          if (checkAttributeAsNamingAttribute(physName, IDParts[0]))
                          {
                            value = JNDIUtils.unescapeComma(value);
                          }
                        }
                        if (value != null)
                        {
                          _allVals.add(value);
                        }
                      } else
                      {
                        _allVals.add(_val);
                      }
                    }
                  }
                } catch(PartialResultException e)
                {
                   StringBuffer sb = new StringBuffer();
                   sb.append("Partial result exception when processing attribute values ");
                   sb.append("Exception: ").append(e.getMessage());
                   trace.infoT("populatePrincipalDatabag",sb.toString());
                }
                // New values are merged with those already in the databag, so repeated populates
                // only add values and never drop stale ones.
                principal.setAttributeValues(nameSpace, attribute, buildUnion(
                    new Vector[]
                    { _allVals,
                      principal.getAttributeValues(nameSpace, attribute) }));
              } else
              {
                if (trace.beWarning())
                  trace.warningT(mn,
                      "Mapped attribute can not be read from LDAP server: "
                          + physName);
                // set empty attributes values to the principal
                principal.setAttributeValues(nameSpace, attribute, buildUnion(
                    new Vector[]
                    { new Vector(),
                      principal.getAttributeValues(nameSpace, attribute) }));
              }
              if (trace.beInfo())
              {
                StringBuffer sb = new StringBuffer();
                sb.append("Populated for principal ");
                sb.append(principal.getUniqueID()).append(
                    " attribute ");
                sb.append(attribute).append(" on namespace ");
                sb.append(nameSpace);
                trace.infoT(mn, sb.toString());
              }

              success = true;
              if (trace.beInfo())
              {
                trace.infoT(mn, "Principal successfull populated\n"
                    + principal.toString());
              }
            } catch (NameNotFoundException e)
            {
              trace
                  .warningT(
                      mn,
                      "name not found exception when trying to populate one attribute for principal "
                          + principal.getUniqueID(), e);
              trace
                  .logWarningT(
                      "Could not find principal {0} when populating attribute",
                      new Object[]
                      { principal.getUniqueID() });
              principal.setExists(false);
              throw new PersistenceException(e);
            } catch(PartialResultException e)
            {
              if(trace.beInfo())
              {
                StringBuffer sb = new StringBuffer();
                sb.append("Partial result exception because of some unrecognized referrals");
                sb.append("Exception: ").append(e.getMessage());
                trace.infoT("populatePrincipalDatabag",sb.toString());
              }
              //Ignore the exception
            } catch(SizeLimitExceededException e)
            {
               StringBuffer sb = new StringBuffer();
               sb.append("Size limit exceeded exception when populating one attribute");
               sb.append("Exception: ").append(e.getMessage());
               trace.warningT("populatePrincipalDatabag",sb.toString());
               //ignored
            } catch(TimeLimitExceededException e)
            {
               StringBuffer sb = new StringBuffer();
               sb.append("Time limit exceeded exception when populating one attribute");
               sb.append("Exception: ").append(e.getMessage());
               trace.warningT("populatePrincipalDatabag",sb.toString());
            }catch (javax.naming.ServiceUnavailableException e)
            {
              //Service unavailable
              if (trace.beInfo())
              {
                trace.infoT("populatePrincipalDatabag",
                          "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
              }
              // Connection-level failures are retried; only the last pass turns them into a
              // PersistenceException.
              destroyConnection=true;
              if (count == mm_action_retrial)
                throw new PersistenceException(e);
            } catch (InterruptedNamingException e)
            {
              // Interrupted Naming Event (Close failed)
              if (trace.beInfo())
              {
                trace.infoT("populatePrincipalDatabag",
                             "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
              }
              destroyConnection=true;
              if (count == mm_action_retrial)
                throw new PersistenceException(e);
            } catch (CommunicationException ce)
            {
              destroyConnection=true;
              if (trace.beInfo())
                trace.infoT("populatePrincipalDatabag",
                             "Communication exception, destroying corrupt context", ce);
              if (count == mm_action_retrial)
                throw new PersistenceException(ce);
            } catch (NoInitialContextException ce)
            {
              // NoInitialContextException when context is semantically
              // corrupt
              destroyConnection=true;
              if (trace.beInfo())
                trace.infoT("populatePrincipalDatabag",
                             "No initial context exception, destroying corrupt context", ce);
              if (count == mm_action_retrial)
                throw new PersistenceException(ce);
            } catch (NamingException e)
            {
              StringBuffer sb = new StringBuffer("Naming Excepiton when populating principal ");
              sb.append(principal.getUniqueID()).append(": ");
              sb.append(e.getMessage());
              trace.errorT("populateAttributesForPrincipal", sb.toString());

              trace
                  .logErrorT(
                      "DataSource {0}: Naming Excepiton when populating principal {1}: Exception {2}",
                      new Object[]
                      { getId(), principal, e });
              throw new PersistenceException(e);
            } catch (Exception e)
            {
              StringBuffer sb = new StringBuffer("Excepiton error when populating principal ");
              sb.append(principal.getUniqueID()).append(": ");
              sb.append(e.getMessage());
              trace.errorT("populateAttributesForPrincipal", sb.toString());

              trace
                  .logErrorT(
                      "DataSource {0}: Excepiton when populating principal {1}: Exception {2}",
                      new Object[]
                      { getId(), principal, e });
              throw new PersistenceException(e);
            }
          }

        }
      }

    } else
    {// not initialized
      StringBuffer tmpBuffer = new StringBuffer();
      tmpBuffer.append("Data source is not initialized:").append(getId());
      trace.errorT(mn, tmpBuffer.toString());
      trace.logErrorT(tmpBuffer.toString(), null);
      throw new PersistenceException(tmpBuffer.toString());
    }

    // ----------  return success at last  ----------
    if (trace.beInfo())
    {
      trace.infoT(mn, "principal populated " + principal.toString());
    }
    return true;
  }

    /**
     * Creates a user together with its user account, as queued by one transaction: the user
     * entry is written first, then the account (which, with accounts stored on the user entry,
     * updates that entry). Both follow the rules of {@link #createPrincipalDatabag}.
     */
    public void createUserAndAccount(IInternalPrincipalDatabag user, IInternalPrincipalDatabag account) throws PersistenceException {
        final String mn = "createUserAndAccount";
        if (trace.bePath()) trace.entering(mn, new Object[] { user, account });
        createPrincipalDatabag(user);
        createPrincipalDatabag(account);
        if (trace.bePath()) trace.exiting(mn);
    }

    /**
     * Writes the principal as one new LDAP entry. It returns without error when the source is
     * readonly, not responsible, or another source owns the ID. It throws PersistenceException for
     * a null unique ID or a failed write, and DuplicateKeyException when the entry exists.
     */
    public void createPrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
    	final String mn = "createPrincipalDatabag";
    	if ( trace.bePath() ) trace.entering(mn, new Object[] { principal });
        // reinitialize if the configuration has changed
        reinitialize();
        // check if datasource is readonly, then simply return, nothing to do
        if (isReadonly()) {
            if (trace.beInfo())
                trace.infoT(mn, "datasource " + getId() + " is readonly.");
            return;
        }
        // check if it's the responsability of this data source
        // to create this principalDatabag:
        if (!feelsResponsible(principal)) {
            if (trace.beInfo()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Data source ").append(getId()).append(" not responsible for ");
                sb.append(principal.getUniqueID());
                trace.infoT(mn, sb.toString());
            }
            return;
        }
        // if principal ID = null -> exception
        String uniqueID = principal.getUniqueID();
        if (uniqueID == null) {
            trace.errorT(mn, "principal is not bound to a data source.");
            trace.logErrorT("DataSource {0}: Unique id is null of principal {1}",new Object[]{getId(), principal});
            throw new PersistenceException("unique id is null");
        }
        String[] IDParts = principal.getIDParts();
        // check if principal fits datasource
        if (!IDParts[1].equals(getId())) {
            if (trace.beInfo()) {
                StringBuffer sb = new StringBuffer();
                sb.append(principal.getUniqueID()).append(" not on data source ").append(getId());
                trace.infoT(mn, sb.toString());
            }
            return;
        }
        // useraccounts are stored on the user entry, so only the user account
        // handling is done here
        if (IDParts[0].equals("UACC") && mm_userAsUseraccount) {
            if (trace.beInfo()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Data source ").append(getId()).append(" doesn't support creation of useraccounts ");
                sb.append("useraccounts are automatically created when a user is created, the user is only updated");
                trace.infoT(mn, sb.toString());
            }
            createUserAccount(principal);
            return;
        }
        Vector objectclasses = (Vector)mm_principalObjectclasses.get(IDParts[0]);
        String mapobjectclass = "";
        // The first objectclass becomes a prefix only when more than one is configured. Attribute
        // mappings are then looked up as, for example, person:cn instead of cn.
        if (objectclasses != null && objectclasses.size()>1) {
        	mapobjectclass = objectclasses.firstElement() + ":";
        }
        // build attributes vector
        // first, iterate over all namespaces and attributes for this principal
        // to create a principal databag
        Enumeration namespaces = principal.getNameSpaces();
        Attributes ldapAttributes = new BasicAttributes();
        while (namespaces.hasMoreElements()) {
            String _namespace = (String) namespaces.nextElement();
            Enumeration attributes = principal.getAttributesOnNamespace(_namespace);
            while (attributes.hasMoreElements()) {
                String _attributeName = (String) attributes.nextElement();
                if (feelsResponsible(IDParts[0], _namespace, _attributeName)) {
                    String physicalAN = getPhysicalAttribute(IDParts[0],
                    	    _namespace, mapobjectclass+_attributeName);
                    physicalAN = getRealPhysicalAttribute(physicalAN);
                    // *null* marks a logical attribute with no physical counterpart, and such an
                    // attribute is not written.
                    if (!physicalAN.equals("*null*")) {
                        Attribute ldapAttribute = new BasicAttribute(physicalAN);
                        boolean valueAdded = false;
                        Vector attributeValues = principal.getAttributeValues(
                                _namespace, _attributeName);
                        // && binds tighter than ||, so each attribute name is tested only together
                        // with its own principal type. These values are unique IDs of other
                        // principals and are turned into DNs, not stored as they are.
                        if (_attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")
                                && IDParts[0].equals("GRUP")
                                || _attributeName.equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE")
                                && IDParts[0].equals("USER")
                                || _attributeName.equals("userid")
                                && IDParts[0].equals("UACC")) {
                            for (int i = 0; i < attributeValues.size(); i++) {
                                String _uniID = (String) attributeValues
                                        .elementAt(i);
                                String[] _IDParts = splitPrincipalDatabagID(_uniID);
                                String uniIDPart = _IDParts[2];
                                uniIDPart = JNDIUtils
										.specialHandlingBackMSADS(uniIDPart);
                                ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes
                                        .get(_IDParts[0]);
                                if (uniAttr != null)
                                    uniIDPart = getDNfromID(uniAttr, uniIDPart,
                                            _IDParts[0]);
                                try {
                                    if (uniIDPart != null) {
                                        // Parsing only checks DN syntax. A value that fails to
                                        // parse is logged and dropped, and the create goes on with
                                        // the remaining values.
                                        _centralNameParser.parse(uniIDPart);
                                        ldapAttribute.add(uniIDPart);
                                        valueAdded = true;
                                        // here, automatic update of member:
                                        if (_attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                                            // principal is a parent
                                            String parentAttribute = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation","PRINCIPAL_RELATION_PARENT_ATTRIBUTE");
                                            if (!parentAttribute.equals("*null*"))
                                                updateContext(IDParts[0], uniIDPart, parentAttribute, IDParts[2], 1);
                                        } else {
                                            // principal is a member
                                            String memberAttribute = getPhysicalAttribute(IDParts[0], "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
                                            if (!memberAttribute.equals("*null*"))
                                                updateContext(IDParts[0], uniIDPart, memberAttribute, IDParts[2], 1);
                                        }
                                    }
                                } catch (NamingException e) {
                                    if (trace.beInfo()) {
                                        StringBuffer sb = new StringBuffer();
                                        sb.append("Can not add ").append(_uniID).append(" to ").append(principal.getUniqueID());
                                        sb.append(" [Exception: ").append(e.getMessage()).append("]");
                                        trace.infoT(mn, sb.toString());
                                    }
                                }
                            }
                        } else if (_attributeName.equals("j_password") && mm_serverType.equalsIgnoreCase("MSADS")) {
                            Vector passwords = principal
                                    .getAttributeValues(_namespace,
                                            _attributeName);
                            if (passwords != null && passwords.size() > 0) {
                                String password = (String) passwords
                                        .firstElement();
                                StringBuffer sb = new StringBuffer();
                                sb.append("\"").append(password).append("\"");
                                password = sb.toString();
                                try {
                                    byte[] _bytes = password.getBytes("UTF-16LE");
                                    Attribute attr = new BasicAttribute(physicalAN);
                                    attr.add(_bytes);
                                    ldapAttributes.put(attr);
                                    valueAdded = true;
                                } catch (Exception e) {
                                    trace.errorT(mn,"can't create unicode password for MSADS", e);
                                    trace.logErrorT("DataSource {0}: Can't create unicode password for MSADS",new Object[]{getId()});
                                    throw new PersistenceException("can't create user account");
                                }
                            }
                        } else if (_attributeName.equals("PRINCIPAL_CREATION_DATE") || physicalAN.equals("PRINCIPAL_MODIFY_DATE")) {
                            trace.warningT(mn, "Creation date or modification date can not be set, attributes are managed by directory server");
                        } else {
                            for (int i=0;i<attributeValues.size();i++) {
                                Object _val = attributeValues.elementAt(i);
                                if (_val instanceof String) {
                                    String _value = (String) _val;
                                    // empty strings are skipped
                                    if (_value.length() > 0) {
                                        _value = JNDIUtils.escapeAttributeValue(_value);
                                        // Naming attributes also end up in the DN, so commas get
                                        // an extra escape on top of the attribute-value escaping.
                                        if (checkAttributeAsNamingAttribute(physicalAN,IDParts[0]))
                                            _value = JNDIUtils.escapeComma(_value);
                                        ldapAttribute.add(_value);
                                        valueAdded = true;
                                    }
                                }
                                else{
                                    // it's a binary attribute
                                    ldapAttribute.add(_val);
                                    valueAdded = true;
                                }
                            }
                        }
                        // Only attributes that received at least one value are added, so no empty
                        // attribute is sent with the create.
                        if (valueAdded)
                            ldapAttributes.put(ldapAttribute);
                    }
                }
            }
        }
        // The name and value of the control attribute both come from properties, with defaults,
        // and are only added to MSADS user accounts.
        if (mm_serverType.equalsIgnoreCase("MSADS") && IDParts[0].equals("UACC")) {
            // MSADS user accounts get the account control attribute
            IUMParameters props = UMFactory.getProperties();
            String controlAttribute = props.get("ume.ldap.access.msads.control_attribute", "userAccountControl");
            Attribute uaControl = new BasicAttribute(controlAttribute);
            String controlValue = props.get("ume.ldap.access.msads.control_value", "512");
            uaControl.add(controlValue);
            ldapAttributes.put(uaControl);
        }
        // for mappings:
            Vector vals = principal.getAttributeValues("com.sap.security.core.usermanagement","uniquename");
        // for updating path, when there is a mapping to the naming attribute
            String _updatedpath = null;
        // handling of naming attribute
        Vector namAttr= (Vector)mm_principalNamingAttributes.get(IDParts[0]);
        String nAttr = (String)namAttr.firstElement();
        // The mapping loop did not fill the naming attribute, so it is taken from the logical
        // attribute mapped to it, falling back to the first uniquename value. In that case
        // uniquename must hold at least one value. Commas are escaped because the value also
        // becomes the RDN, for example nAttr=Smith\, John in spirit.
        if (ldapAttributes.get(nAttr) ==  null)
        {
            Attribute namingAttribute = new BasicAttribute(nAttr);
            String logAttribute = getLogicalAttribute(IDParts[0],"com.sap.security.core.usermanagement",mapobjectclass+nAttr);
            Vector namVals = principal.getAttributeValues("com.sap.security.core.usermanagement",logAttribute);
            String _val = (String)vals.firstElement();
            if ((namVals!=null)&&(namVals.size()>0))
                _val=(String)namVals.firstElement();
            _val = JNDIUtils.escapeComma(_val);
            namingAttribute.add(JNDIUtils.escapeAttributeValue(_val));
            ldapAttributes.put(namingAttribute);
            // finally update the path name to be able to create the object
            _val = JNDIUtils.escapeBackSlash(_val);
            _val = JNDIUtils.escapeDistinguishedName(_val);
            _val=JNDIUtils.specialHandlingMSADS(_val);
            _updatedpath = nAttr+"="+_val;

        }
        else
        {
            // if naming attribute mapped to logical one, then don't change the path -> case sensitive change
            // but same objects
            // the name can be case sensitive different (you can't create the same object twice)
            // but you can create then objects at the same place with different writing (CN =ABC and cn=abc)
            // so to force case sensitive creation, you would need to get the exact name for the naming attribute
            // and build the creation path with this exact name
            try {
                String _nameatt = nAttr;
                String value = (String)ldapAttributes.get(_nameatt).getAll().next();
                value = JNDIUtils.unescapeAttributeValue(value);
                if (checkAttributeAsNamingAttribute(_nameatt,IDParts[0]))
                    value = JNDIUtils.unescapeComma(value);
                value = JNDIUtils.escapeBackSlash(value);
                value = JNDIUtils.escapeDistinguishedName(value);
                value=JNDIUtils.specialHandlingMSADS(value);
                _updatedpath = nAttr+"="+value;
            } catch (Exception e) {
                if (trace.beInfo()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Problems when trying to get case sensitive creation path for ");
                    sb.append(principal.getUniqueID()).append("; using the default one from the unique id");
                    sb.append(" Exception: ").append(e.getMessage());
                    trace.infoT(mn, sb.toString());
                }
            }
        }
        // Each auxiliary naming attribute not already set gets the same source value as the
        // primary naming attribute. That value is escaped as an attribute value but not
        // comma-escaped.
        Vector axNamAttr= (Vector)mm_principalAuxiliaryNamingAttributes.get(IDParts[0]);
        if (axNamAttr!=null)
        {
            for (int i=0;i<axNamAttr.size();i++)
            {
                String anAttr = (String)axNamAttr.get(i);
                if (ldapAttributes.get(anAttr) ==  null)
                {
                    Attribute anamingAttribute = new BasicAttribute(anAttr);
                    String logAttribute = getLogicalAttribute(IDParts[0],"com.sap.security.core.usermanagement",mapobjectclass+nAttr);
                    Vector namVals = principal.getAttributeValues("com.sap.security.core.usermanagement",logAttribute);
                    String _aval = (String)vals.firstElement();
                    if ((namVals!=null)&&(namVals.size()>0))
                        _aval=(String)namVals.firstElement();
                    _aval = JNDIUtils.escapeAttributeValue(_aval);
                    anamingAttribute.add(_aval);
                    ldapAttributes.put(anamingAttribute);
                }
            }
        }
        // now if user, add the attribute description with the result NO_USER_ACCOUNT
        if (IDParts[0].equals("USER")&& mm_userAsUseraccount){
            // check if description already given
            NamingEnumeration allAttributes = ldapAttributes.getAll();
            String physDescription = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement","description");
            Attribute desc = null;
            try {
            while (allAttributes.hasMore()){
                Attribute oneAttr = (Attribute)allAttributes.next();
                if ( oneAttr.getID().equals("description"))
                    desc = oneAttr;
            }
            if (desc==null){
                desc = new BasicAttribute(physDescription);
                desc.add("NO_USER_ACCOUNT");
                ldapAttributes.put(desc);
            }
            else{
                ldapAttributes.remove(physDescription);
                desc.add("NO_USER_ACCOUNT");
                ldapAttributes.put(desc);
            }
            } catch (NamingException e) {
                if (trace.beInfo()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Problem when updating object with flag NO_USER_ACCOUNT Exception: ").append(e.getMessage());
                    trace.infoT(mn, sb.toString());
                }
            }
        }
        // add objectclass
        String objectclass = (String)((Vector)mm_principalObjectclasses.get(IDParts[0])).firstElement();
        Attribute objectclassAttribute = new BasicAttribute("objectclass");
        objectclassAttribute.add(objectclass);
        Object _auxobjectclasses = mm_principalAuxiliaryObjectclasses.get(IDParts[0]);
        if (_auxobjectclasses!=null) {
            Vector auxobjectclasses = (Vector)_auxobjectclasses;
            for (int i=0;i<auxobjectclasses.size();i++)
                objectclassAttribute.add((String)auxobjectclasses.get(i));
        }
        ldapAttributes.put(objectclassAttribute);
        IUMParameters props = UMFactory.getProperties();
        // for SIEMENS servers or when enabled, groups without a member get a default dummy member
        if ((mm_serverType.equalsIgnoreCase("SIEMENS")|| mm_defaultMemberEnabled) && IDParts[0].equals("GRUP")){
            if (trace.beInfo())
                trace.infoT(mn,"checking for UME if one member is set, if not set the default dummy member");
            String logMemberAttr = getPhysicalAttribute("GRUP","com.sap.security.core.usermanagement.relation",mapobjectclass+"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
            if (logMemberAttr!=null &&!logMemberAttr.equals("*null*")){
                Attribute mem = ldapAttributes.get(logMemberAttr);
                if (mem==null){
                    String dummy = props.get("ume.ldap.default_group_member","cn=DUMMY_MEMBER_FOR_UME");
                    if (trace.beInfo())
                        trace.infoT(mn,new StringBuffer().append("no member attribute set for UME, setting the default ").append(dummy).toString());
                    Attribute memAttr = new BasicAttribute(logMemberAttr);
                    memAttr.add(dummy);
                    ldapAttributes.put(memAttr);
                }
            }
        }
        // MSADS group objects get the grouptype attribute
        if (mm_serverType.equalsIgnoreCase("MSADS") && IDParts[0].equals("GRUP")){
            String groupTypeAttribute = getConfigurationStringValue(mConfigurationModel, "ume.ldap.access.msads.grouptype.attribute", "grouptype");
            // An empty or none attribute name turns the grouptype attribute off. The value is read
            // from configuration with a default.
            if (!groupTypeAttribute.equals("")&&!groupTypeAttribute.equals("none")){
                String groupTypeValue = getConfigurationStringValue(mConfigurationModel, "ume.ldap.access.msads.grouptype.value", "4");
                Attribute groupType = new BasicAttribute(groupTypeAttribute);
                groupType.add(groupTypeValue);
                ldapAttributes.put(groupType);
                if (trace.beInfo())
                    trace.infoT(mn,"Group created with grouptype attribute "+groupTypeAttribute+" and value "+groupTypeValue);
            }
        }
        // finally do the insert
        boolean success = false;
        int count = 0;
        // Tries at most mm_action_retrial times, so a value of 0 or less writes nothing.
        // Connection-type failures mark the context for destruction and retry, and throw only on
        // the last attempt. A PartialResultException is just logged and retried, and if every
        // attempt ends that way the loop ends without an exception and without an entry.
        while (!success && count < mm_action_retrial) {
            count++;
            String distinName = IDParts[2];
            // When unique attributes are configured for the type, the DN is built from the
            // principal. Otherwise IDParts[2] is used directly.
            if (mm_principalUniqueAttributes.get(IDParts[0])!=null)
                distinName= createDistinguishedName(principal);
            // just get the relative base of principal ID and path name
            // which results in new path name
            // this is necessary because we need to create the base under
            // intended base
            String name=null;
            try {
                Name _base = _centralNameParser.parse((String)mm_principalPaths.get(IDParts[0]));
                Name _principalID = _centralNameParser.parse(distinName);
                // The entry name is made relative to the configured path of this principal type
                // before createSubcontext.
                name = JNDIUtils.getRelativeBase(_principalID,_base);
                if (_updatedpath!=null) {
                    // update the name, because of a naming attribute, mapping with different name space
                    Name newName = _centralNameParser.parse(name);
                    // replace the last name part with the updated path
                    newName = newName.getPrefix(newName.size() - 1);
                    newName.add(newName.size(), _updatedpath);
                    name = newName.toString();
                }
            } catch (NamingException e1) {
                StringBuffer sb = new StringBuffer();
                sb.append("Naming exception when parsing id ").append(distinName);
                sb.append(";object can not be created ").append(uniqueID);
                trace.warningT(mn, sb.toString(), e1);
                throw new PersistenceException("Can not create object because :" + e1.getMessage());
            }
            // The attempt number is passed along with the request for the connection.
            InitialDirContext ctx=_manager.getConnection("createPrincipalDatabag",IDParts[0],count);
            boolean destroyContext = false;
            try {
                if ( trace.beDebug() )
                	trace.debugT(mn,"ldap access when creating principal "+principal.getUniqueID() + " at base " + name);
                long time1 = 0;
                // recording access
                if (props.getBoolean("ume.ldap.record_access", false)) {
                    StringBuffer sb = new StringBuffer();
                    time1 = System.currentTimeMillis();
                    sb.append("createPrincipalDatabag(): ldap access at "+time1);
                    // add some information about what's being done
                    sb.append("\n\twith createSubcontext: base: "+name+" - ");
                    sb.append("and some attributes");
                    aa.print(sb.toString());
                }
                // actual ldap access
                ctx.createSubcontext(name,ldapAttributes);
                // recording access
                if (props.getBoolean("ume.ldap.record_access", false)) {
                    time1 = System.currentTimeMillis() - time1;
                    aa.print("createPrincipalDatabag: returning from ldap with createSubcontext() after "+time1+" ms");
                }
                if (trace.beInfo())
                    trace.infoT(mn, "principal " + uniqueID + " successfully created.");
                // mark the principal as existing
                if (trace.beInfo())
                    trace.infoT(mn,"ldap access succesfully, setting existence check to true for principal "+principal.getUniqueID());
                if (IDParts[1].equals(getId()))
                    principal.setExists(true);
                // update existence cache, reset search cache
                exist_cache.put(principal.getUniqueID().toLowerCase()+".exists", "true");
                search_cache.invalidate();
                success = true;
            } catch (NameAlreadyBoundException e) {
                trace.warningT(mn,"Principal " + uniqueID + " already exists.",e);
                throw new DuplicateKeyException(e);

            } catch (PartialResultException e) {
                if (trace.beInfo()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Partial result exception because of some unrecognized referrals ");
                    sb.append("Exception: ").append(e.getMessage());
                    trace.infoT(mn, sb.toString());
                }
            } catch (ServiceUnavailableException e) {
                if (trace.beInfo()) {
                    trace.infoT(mn, "Service Unavailable Exception, closing used context, " +
                                        "check availability of LDAP server", e);
                }
                destroyContext = true;
                if (count == mm_action_retrial)
                    throw new PersistenceException(e);
            } catch (InterruptedNamingException e) {
                if (trace.beInfo()) {
                    trace.infoT(mn, "Interrupted Naming Exception, closing used context, " +
                                        "check availability of LDAP server", e);
                }
                destroyContext = true;
                if (count == mm_action_retrial)
                    throw new PersistenceException(e);
            } catch (CommunicationException ce) {
                if ( trace.beInfo() )
                    trace.infoT(mn,"CommunicationException: destroying context", ce);
                destroyContext = true;
                if (count == mm_action_retrial)
                    throw new PersistenceException(ce);
            } catch (NoInitialContextException ce) {
                if ( trace.beInfo() )
                    trace.infoT(mn,"NoInitialContextException: destroying context", ce);
                destroyContext = true;
                if (count == mm_action_retrial)
                    throw new PersistenceException(ce);
            } catch (NamingException e) {
                trace.errorT(mn,"Naming exception when trying to create principal " + uniqueID, e);
                trace.logErrorT("DataSource {0}: Naming exception when trying to create principal {1}",new Object[]{getId(), principal});
                throw new PersistenceException(e);
            } catch (Exception e) {
                trace.errorT(mn,"Exception when trying to create principal " + uniqueID, e);
                trace.logErrorT("DataSource {0}: Exception when trying to create principal {1}",new Object[]{getId(), principal});
                throw new PersistenceException(e);
            } finally {
                // The context is always handed back, and destroyContext is true only after
                // connection-type failures, so the manager discards that context.
                _manager.releaseConnection(IDParts[0],ctx,destroyContext);
            }    // end finally
        } // end while
    }

    /**
     * Writes the user account attributes of the given principal to the
     * existing LDAP entry of the user, provided the principal is stored on
     * this datasource. Naming attributes, unmapped attributes and the
     * creation and modification dates are skipped.
     * <p>
     *
     * On success the principal is marked as existing, the existence cache is
     * updated and the search cache is invalidated. Connection problems are
     * retried up to the configured number of retrials.
     *
     * @param principal
     *            the principal to be stored in the back-end-datastore
     * @throws PersistenceException
     *             if the account can not be created; DuplicateKeyException
     *             if the entry or attribute already exists
     */
    private void createUserAccount(IInternalPrincipalDatabag principal) throws PersistenceException {

        final String mn = "createUserAccount";
        if (trace.bePath()) {
            trace.entering(mn, new Object[]{principal.toString()});
        }

        String[] IDParts = principal.getIDParts();
        // IDParts[0] is the principal type key, IDParts[1] the datasource id and IDParts[2] the id
        // used as DN. Principals of another datasource are ignored without error.
        if (!IDParts[1].equals(this.getId())) {
            if (trace.beInfo()) {
                trace.infoT(mn, "user account and user are not stored on this datasource " + getId());
            }
            return;
        }

        Attributes updateAttributes = new BasicAttributes();
        Attributes replaceAttributes = null;
        Attributes removeAttributes = new BasicAttributes();

        Vector userObjectclasses = (Vector) (mm_principalObjectclasses.get("USER"));
        String userobjectclass = "";
        // With more than one objectclass configured, attribute mappings are keyed as
        // "objectclass:attribute". The objectclass of the existing entry must therefore be read
        // first. With a single objectclass the prefix stays empty.
        if (userObjectclasses.size() > 1) { // multiple objectclasses configured
            String userdn = IDParts[2];
            // Without unique attributes for the type, IDParts[2] is taken as the DN itself.
            if (mm_principalUniqueAttributes.get("USER") != null) {
                userdn = getDNfromID((ArrayList) (mm_principalUniqueAttributes.get("USER")), IDParts[2],
                    "USER");
            }
            userobjectclass = getObjectclass("USER", userdn) + ":";
        }

        String userDescription = getPhysicalAttribute("USER", "com.sap.security.core.usermanagement",
                userobjectclass + "description");
        userDescription = getRealPhysicalAttribute(userDescription);

        /*
         * A user without account is marked by the value NO_USER_ACCOUNT in its
         * description attribute. For servers other than MSADS this marker is
         * removed from the description after the account attributes are written.
         */
        if (!mm_serverType.equalsIgnoreCase("MSADS")) {
            Attribute description = new BasicAttribute(userDescription);
            description.add("NO_USER_ACCOUNT");
            removeAttributes.put(description);
        }

        // get object class
        Vector accountObjectclasses = (Vector) (mm_principalObjectclasses.get("UACC"));
        String accountobjectclass = "";
        if (accountObjectclasses.size() > 1) { // multiple objectclasses
                                               // configured
            String accountdn = IDParts[2];
            if (mm_principalUniqueAttributes.get("UACC") != null)
                accountdn = getDNfromID((ArrayList) (mm_principalUniqueAttributes.get("UACC")),
                    IDParts[2], "UACC");
            accountobjectclass = getObjectclass("UACC", accountdn) + ":";
        }

        Enumeration namespaces = principal.getNameSpaces();
        while (namespaces.hasMoreElements()) {
            String namespace = (String) namespaces.nextElement();
            Enumeration attributes = principal.getAttributesOnNamespace(namespace);
            while (attributes.hasMoreElements()) {
                String attribute = (String) attributes.nextElement();
                // Only attributes this datasource is responsible for are written. All others are
                // skipped without notice.
                if (feelsResponsible(IDParts[0], namespace, attribute)) {

                    String physAttribute = getPhysicalAttribute(IDParts[0], namespace, accountobjectclass + attribute);
                    physAttribute = getRealPhysicalAttribute(physAttribute);

                    // unmapped attributes are ignored
                    if (physAttribute.equals("*null*")) {
                        continue;
                    }

                    // if a key or a path/naming attributes is to be changed,
                    // ignore this.
                    if (checkAttributeAsNamingAttribute(physAttribute, IDParts[0])
                        || checkAttributeAsAuxNamingAttribute(physAttribute, IDParts[0])) {
                        continue;
                    }

                    // consider MS password extra
                    if (attribute.equals("j_password") && mm_serverType.equalsIgnoreCase("MSADS")) {
                        // Only the first password value is sent. The value is wrapped in double
                        // quotes and encoded as UTF-16LE bytes, so "ab" is sent as the 8 bytes of
                        // "\"ab\"". With no value nothing is written, and the continue keeps the
                        // password out of the generic attribute handling in every case.
                        Vector passwords = principal.getAttributeValues(namespace, attribute);
                        if (passwords != null && passwords.size() > 0) {
                            String password = (String) passwords.firstElement();

                            StringBuffer sb = new StringBuffer();
                            sb.append("\"").append(password).append("\"");
                            password = sb.toString();
                            try {
                                byte[] _bytes = password.getBytes("UTF-16LE");
                                Attribute attr = new BasicAttribute(physAttribute);
                                attr.add(_bytes);

                                updateAttributes.put(attr);
                            } catch (Exception e) {
                                trace.errorT(mn, "can't create unicode password for MSADS", e);
                                trace.logErrorT("DataSource {0}: Can't create unicode password for MSADS",
                                    new Object[]{getId()});
                                throw new PersistenceException("can't create user account");
                            }
                        }
                        continue;
                    }

                    // These dates are maintained by the directory server and are never written
                    // from the principal.
                    if (attribute.equals("PRINCIPAL_CREATION_DATE") || attribute.equals("PRINCIPAL_MODIFY_DATE")) {
                        trace
                            .warningT(mn,
                                "Can not set creation date or modification date, it will be set by backend system.");
                        continue;
                    }

                    Vector attributeValues = principal.getAttributeValues(namespace, attribute);

                    Attribute attr = new BasicAttribute(physAttribute);
                    for (int i = 0; i < attributeValues.size(); i++)
                        attr.add(attributeValues.get(i));
                    updateAttributes.put(attr);
                }
            }
        }

        // set the account control attribute for MSADS or when configured
        if (mm_serverType.equalsIgnoreCase("MSADS")
            || getConfigurationBooleanValue(mConfigurationModel, "ume.ldap.access.update_control_flag",
                false)) {
            IUMParameters props = UMFactory.getProperties();
            String controlAttribute = props.get("ume.ldap.access.msads.control_attribute",
                "userAccountControl");

            if (controlAttribute != null && controlAttribute.length() > 0) {
                Attribute uaControl = new BasicAttribute(controlAttribute);
                String controlValue = props.get("ume.ldap.access.msads.control_value", "512");
                uaControl.add(controlValue);
                replaceAttributes = new BasicAttributes();
                replaceAttributes.put(uaControl);
            }
        }

        IUMParameters props = UMFactory.getProperties();
        boolean success = false;
        int count = 0;

        // Only connection failures (service unavailable, interrupted, communication, no initial
        // context) are retried, each time with a fresh connection. On the last attempt they are
        // rethrown as PersistenceException. All other errors end the loop at once. With
        // mm_action_retrial at zero or less the body never runs and nothing is written.
        while (!success && count < mm_action_retrial) {
            count++; // the number of retrials
            String name = null;
            String distinName = IDParts[2];
            try {
                // If unique attributes are configured for the type, IDParts[2] is not used as the
                // DN directly; it is rebuilt from the principal.
                if (mm_principalUniqueAttributes.get(IDParts[0]) != null) {
                    distinName = createDistinguishedName(principal);
                }
                Name _id = _centralNameParser.parse(distinName);
                Name _path = _centralNameParser.parse((String) mm_principalPaths.get(IDParts[0]));
                // All context operations below use this name, which is relative to the configured
                // path of the principal type, not the full DN.
                name = JNDIUtils.getRelativeBase(_id, _path);
            } catch (PersistenceException e) {
                StringBuffer sb = new StringBuffer();
                sb.append("Persistence Exception when creating distinguished name: ").append(e.getMessage());
                throw e;
            } catch (NamingException e) {
                StringBuffer sb = new StringBuffer();
                sb.append("Naming exception when parsing id ").append(distinName).append("; not on this datasource");
                trace.warningT(mn, sb.toString(), e);
                throw new PersistenceException("Could not create user account " + e.getMessage());
            }
            // The attempt number is passed on so the manager can react to repeated attempts. The
            // connection is always handed back in the finally block.
            InitialDirContext ctx = _manager.getConnection(mn, IDParts[0], count);
            boolean destroyContext = false;
            try {

                if (trace.beDebug()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("ldap access to modify some attributes for ").append(principal);
                    sb.append(" at base ").append(name);
                    trace.debugT(mn, sb.toString());
                }
                long time1 = System.currentTimeMillis();
                if (props.getBoolean("ume.ldap.record_access", false)) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("createUserAccount(): ldap access at :").append(time1);
                    sb.append("\n\twith modifyAttributes(): base : ").append(name);
                    sb.append("\n\tadding some new attributes");
                    aa.print(sb.toString());
                }

                // ADD_ATTRIBUTE fails with AttributeInUseException when a value is already
                // present, and that surfaces as DuplicateKeyException below. MSADS uses
                // REPLACE_ATTRIBUTE instead, which overwrites existing values.
                if (mm_serverType.equalsIgnoreCase("MSADS")) {
                    ctx.modifyAttributes(name, DirContext.REPLACE_ATTRIBUTE, updateAttributes);
                } else {
                    ctx.modifyAttributes(name, DirContext.ADD_ATTRIBUTE, updateAttributes);
                }

                if (props.getBoolean("ume.ldap.record_access", false)) {
                    time1 = System.currentTimeMillis() - time1;
                    aa.print("createUserAccount(): returning from ldap with modifyAttributes() after " + time1 + " ms");
                }
                if (trace.beInfo())
                    trace
                        .infoT(mn,
                            "ldap access succesfully, setting existence check to true for principal "
                                + principal.getUniqueID());
                if (IDParts[1].equals(this.getId()))
                    principal.setExists(true);

                // complete creation, remove description attribute in case of
                // MSADS
                if (mm_serverType.equalsIgnoreCase("MSADS")) {

                    String[] attrs = {getPhysicalAttribute(IDParts[0], "com.sap.security.core.usermanagement",
                            "description")};

                    if (trace.beDebug()) {
                        trace.debugT(mn, "ldap access reading description of user when creating the account");
                    }
                    Attributes attributes;
                    long time = 0;
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis();
                        StringBuffer sb = new StringBuffer();
                        sb.append("createUserAccount(): ldap access at ").append(time);
                        sb.append("\n\twith getAttributes: base: ").append(name);
                        sb.append("\n\twith attributes description");
                        aa.print(sb.toString());
                    }

                    // On MSADS the marker is stripped by reading the description back and
                    // rewriting it without NO_USER_ACCOUNT. If no other value remains, the whole
                    // attribute is removed; otherwise it is replaced by the remaining values.
                    // Example: {"NO_USER_ACCOUNT", "Sales"} becomes a replace with {"Sales"}, and
                    // {"NO_USER_ACCOUNT"} alone becomes a removal of the attribute.
                    attributes = ctx.getAttributes(name, attrs);

                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis() - time;
                        aa.print("createUserAccout(): returning from ldap with getAttributes() after " + time + " ms");
                    }
                    Attribute attribute = attributes.get(attrs[0]);
                    NamingEnumeration values = attribute.getAll();
                    Attribute _upDate = new BasicAttribute(attrs[0]);
                    boolean newValue = false;
                    while (values.hasMore()) {
                        String val = (String) values.next();
                        if (val.equals("NO_USER_ACCOUNT")) {
                        } else {
                            newValue = true;
                            _upDate.add(val);
                        }
                    }
                    if (!newValue) {
                        // This replaces removeAttributes rather than adding to it. On MSADS it was
                        // still empty, because the marker value is only queued for other servers.
                        removeAttributes = new BasicAttributes();
                        BasicAttribute descr = new BasicAttribute(attribute.getID());

                        removeAttributes.put(descr);
                    } else {
                        if (replaceAttributes == null) {
                            replaceAttributes = new BasicAttributes();
                        }
                        removeAttributes = null;
                        replaceAttributes.put(_upDate);
                    }
                } // mstype==MSADS
                else {
                    time1 = System.currentTimeMillis();
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("createUserAccount(): ldap access at ").append(time1);
                        sb.append("\n\tin case of an MSADS with modifyAttributes(): base :").append(name);
                        sb.append("\n\tremove some attributes");
                        aa.print(sb.toString());
                    }

                    // For non-MSADS servers this removes only the NO_USER_ACCOUNT value queued
                    // above, leaving other description values in place. It runs after the account
                    // attributes were added, so a failed add leaves the marker set.
                    ctx.modifyAttributes(name, DirContext.REMOVE_ATTRIBUTE, removeAttributes);
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time1 = System.currentTimeMillis() - time1;
                        aa.print("createUserAccount(): returning from ldap with modifyAttributes() after " + time1
                            + " ms");
                    }
                }
                // On MSADS the removal runs before the replace. replaceAttributes may hold both
                // the account control attribute and the cleaned description, and each set needs
                // only one directory access.
                if (mm_serverType.equalsIgnoreCase("MSADS")) {
                    // apply removeAttribute and replaceAttributes with only one
                    // access each

                    time1 = 0;
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time1 = System.currentTimeMillis();
                        StringBuffer sb = new StringBuffer();
                        sb.append("createUserAccount(): ldap access at ").append(time1);
                        sb.append("\n\tin case of an MSADS with modifyAttributes(): base: ").append(name);
                        sb.append("\n\treplacing some attributes");
                        aa.print(sb.toString());
                    }

                    if (removeAttributes != null) {
                        ctx.modifyAttributes(name, DirContext.REMOVE_ATTRIBUTE, removeAttributes);
                    }
                    if (replaceAttributes != null) {
                        ctx.modifyAttributes(name, DirContext.REPLACE_ATTRIBUTE, replaceAttributes);
                    }
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time1 = System.currentTimeMillis() - time1;
                        aa.print("createUserAccount: returning form ldap after " + time1 + " ms");
                    }

                }

                if (trace.beInfo())
                    trace.infoT(mn, "user account " + principal.getUniqueID() + " successfully created on " + getId());
                // add the existence information to cache
                exist_cache.put(principal.getUniqueID().toLowerCase() + ".exists", "true");

                // Cached search results may no longer match the changed entry, so the whole search
                // cache is dropped.
                search_cache.invalidate();

                success = true;
            } catch (ServiceUnavailableException e) {
                if (trace.beInfo())
                    trace
                        .infoT(
                            mn,
                            "Service Unavailable Exception, closing used context, check availability of LDAP server",
                            e);
                // Marks the context as broken so it is destroyed on release instead of being
                // reused by the next attempt.
                destroyContext = true;
                if (count == mm_action_retrial) {
                    throw new PersistenceException(e);
                }
            } catch (InterruptedNamingException e) {
                if (trace.beInfo())
                    trace
                        .infoT(
                            mn,
                            "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                            e);
                destroyContext = true;

                if (count == mm_action_retrial) {
                    throw new PersistenceException(e);
                }
            } catch (CommunicationException ce) {
                destroyContext = true;
                if (trace.beInfo())
                    trace.infoT(mn, "Communication exception, destroying corrupt context", ce);
                if (count == mm_action_retrial) {
                    throw new PersistenceException(ce);
                }
            } catch (NoInitialContextException ce) {
                destroyContext = true;
                if (trace.beInfo())
                    trace.infoT(mn, "No initial context exception, destroying corrupt context", ce);
                if (count == mm_action_retrial) {
                    throw new PersistenceException(ce);
                }
            } catch (AttributeInUseException e) {
                StringBuffer sb = new StringBuffer("user/account object can not be updated ");
                sb.append(principal.getUniqueID()).append(" Exception: ").append(e.getMessage());
                trace.warningT(mn, sb.toString());
                trace.logWarningT("DataSource {0}: " + sb.toString(), new Object[]{getId()});
                throw new DuplicateKeyException(e);
            } catch (NameAlreadyBoundException e) {

                trace.warningT(mn, "principal " + principal.getUniqueID() + " exists." + e.getMessage());
                trace.logWarningT("DataSource {0}: princial already {1} exists; Exception: {2}", new Object[]{getId(),
                    principal.getUniqueID(), e});
                throw new DuplicateKeyException(e);
            } catch (NamingException ne) {
                trace.warningT(mn, "Naming exception [" + ne.getMessage() + "] when creating user account");
                trace.logWarningT("DataSource {0}: Naming exception when creating user account", new Object[]{getId()});
                throw new PersistenceException(ne);
            } catch (Exception e) {
                trace.warningT(mn, "Exception [" + e.getMessage() + " ] when creating user account");
                trace.logWarningT("DataSource {0}: Exception when creating user account", new Object[]{getId()});
                throw new PersistenceException(e);
            } finally {
                _manager.releaseConnection(IDParts[0], ctx, destroyContext);
            }
        } // while
    } // createUserAccount

    /**
     * Returns false when no naming attributes are configured for the type or the list is empty.
     */
    private boolean checkAttributeAsNamingAttribute(String physAttribute, String type) {
        boolean isNaming = false;
        Vector namingAttributes = (Vector) (mm_principalNamingAttributes.get(type));
        if (namingAttributes != null && namingAttributes.size() > 0)
            isNaming = namingAttributes.contains(physAttribute);
        return isNaming;
    }

    /**
     * Same rule as the naming check, applied to the auxiliary naming attributes of the type.
     */
    private boolean checkAttributeAsAuxNamingAttribute(String physAttribute, String type) {
        boolean isNaming = false;
        Vector namingAttributes = (Vector) (mm_principalAuxiliaryNamingAttributes.get(type));
        if (namingAttributes != null && namingAttributes.size() > 0)
            isNaming = namingAttributes.contains(physAttribute);
        return isNaming;
    }
  
  /**
   * Allows web application user to change the password of the current user (from the principal list).
   * @param newPassword
   * @param oldPassword
   * @throws PersistenceException
   */  
  private void changePassword(String passwordAttribute, String newPassword, String oldPassword, String type, String orgid)
    throws PersistenceException {
    IUMParameters props = UMFactory.getProperties();
    String mn="changePassword";

    if(trace.beInfo())
      trace.infoT(mn, new StringBuffer().append("Changing password for ").append(orgid).toString());    

    ModificationItem[] mods = new ModificationItem[2];
    Attribute mod0 = null, mod1 = null;
    // MSADS takes the password as the value wrapped in double quotes and encoded UTF-16LE, as
    // bytes. Other servers get the plain strings.
    if (mm_serverType.equalsIgnoreCase("MSADS")) {
        try {
    	    	String quotNewPassword = new StringBuffer().append("\"").append(newPassword).append("\"").toString();
            byte[] _newBytes = quotNewPassword.getBytes("UTF-16LE");          	
            mod1 = new BasicAttribute(passwordAttribute, _newBytes);
        	String quotOldPassword = new StringBuffer().append("\"").append(oldPassword).append("\"").toString();
            byte[] _oldBytes = quotOldPassword.getBytes("UTF-16LE");          	
        	mod0 = new BasicAttribute(passwordAttribute, _oldBytes);
      } catch (Exception ex) {
        trace.logErrorT("DataSource {0}: Error when getting unicode password for MSADS", new Object[] { getId() });
        trace.errorT(mn, "error when getting unicode password for MSADS", ex);
	    	return;
      }
    } else {
    	mod0 = new BasicAttribute(passwordAttribute, oldPassword);
    	mod1 = new BasicAttribute(passwordAttribute, newPassword);
    }
    
    // Remove and add travel in one modifyAttributes call, so the server checks the old value and
    // sets the new one in a single operation. Neither takes effect alone.
    mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod0);
    mods[1] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod1);

    boolean useUserContext = getConfigurationBooleanValue(mConfigurationModel,"ume.ldap.access.pwd.via.usercontext", false);
    if(trace.beWarning()) {
      if(useUserContext)
        trace.warningT(mn, "Changing the password with a user specific ldap context");
      else 
        trace.warningT(mn, "Changing the password with an admin context");
    }
    boolean success = false;
    int count = 0;

    // Tries at most mm_action_retrial times; with zero or less the loop never runs and nothing is
    // changed.
    while (!success && (count < mm_action_retrial)) {
      count++;
      InitialDirContext ctx = _manager.getConnection(mn,type,count);
      boolean destroyContext = false;
      DirContext userContext = null;
      try {
          Object originalUser = null;
          Object originalPassword = null;

          // In this mode the modification is bound as the user with the old password, so the
          // directory applies the user's own rights. A failed bind that is not a connection error
          // falls into the generic catch and aborts without retrying.
          if(useUserContext) {
            // The environment is cloned so that the pooled admin context keeps its own principal
            // and credentials.
            java.util.Hashtable env = (java.util.Hashtable)ctx.getEnvironment().clone();
            if(trace.beInfo()) trace.infoT(mn,"Getting and manipulation existing ldap environment");
            env.remove(Context.SECURITY_PRINCIPAL);
            env.remove(Context.SECURITY_CREDENTIALS);
            if(trace.beInfo()) trace.infoT(mn,"Removing old ldap connection data");
            env.put(Context.SECURITY_PRINCIPAL, orgid);
            env.put(Context.SECURITY_CREDENTIALS,oldPassword);
            if(trace.beInfo()) trace.infoT(mn,"Adding new credentials for user specific context");
            userContext = new InitialDirContext(env);
            if(trace.beInfo()) trace.infoT(mn,"User specific context opened successfully");
          }

          String name = null;
          try {
              // The id is turned into a name relative to the path configured for this principal
              // type, because modifyAttributes resolves it against the context.
              String principalPath = (String) mm_principalPaths.get(type);
              Name _principalPath = _centralNameParser.parse(principalPath);
              Name _principalID = _centralNameParser.parse(orgid);
              name = JNDIUtils.getRelativeBase(_principalID, _principalPath);
          } catch (NamingException ex) {
              StringBuffer sb = new StringBuffer();
              sb.append("Naming exception when parsing id ").append(orgid);
              sb.append(" Exception: ");
              sb.append(ex.getMessage());
              trace.warningT(mn, sb.toString());
              // Leaves the retry loop without throwing, because parsing would fail the same way on
              // every attempt. The finally block still releases the context.
              break;
          }
          long time1 = 0;
          // The timing is recorded only when ume.ldap.record_access is set. Otherwise time1 stays
          // 0 and nothing is printed.
          if(props.getBoolean("ume.ldap.record_access",false)) {
            time1 = System.currentTimeMillis();
            StringBuffer sb = new StringBuffer();
            sb.append("changePassword: ldap access at ").append(time1);
            sb.append("\n\twith modifyAttributes: base : ").append(name);
            sb.append("\n\tand some modification items");
            aa.print(sb.toString());
          }

          if(useUserContext) {
            if (trace.beInfo())
              trace.infoT(mn, "Now changing the password with user context");
            userContext.modifyAttributes(name, mods);
          } else {
            if (trace.beInfo())
              trace.infoT(mn, "Now changing the password with admin context");
            ctx.modifyAttributes(name, mods);
          }

          if(props.getBoolean("ume.ldap.record_access",false)) {
            time1 = System.currentTimeMillis() - time1;
            aa.print(new StringBuffer().append("changePassword : returning from ldap after ").append(time1).append(" ms").toString());
          }
          success = true;
          if (trace.beInfo())
            trace.infoT(mn, "Password successfully changed");
      } catch (ServiceUnavailableException ex) {
        if (trace.beInfo())
          trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server",ex);
        // A connection-level failure marks the context for destruction so the pool does not hand
        // it out again. It is rethrown only on the last attempt; with 3 retrials, attempts 1 and 2
        // just loop again.
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(InterruptedNamingException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(CommunicationException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "CommunicationException:destroying the context",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(NoInitialContextException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "NoInitialContextException:destroying the context",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch (Exception ex) {
          trace.errorT(mn, "Can not change password", ex);
          trace.logErrorT("DataSource {0}: Can not change password", new Object[] { getId() });
          throw new PersistenceException(ex);
      } finally {
          // The user context is opened per attempt and must be closed before the next one. A
          // failure while closing is only traced.
          if(userContext != null) {
            try {
              trace.errorT(mn,"Closing user specific context");
              userContext.close();
            } catch (Exception ex) {
              trace.warningT(mn,new StringBuffer().append("Exception when closing user context, can be ignored ").append(ex.getMessage()).toString());
            }
          }
          _manager.releaseConnection(type,ctx,destroyContext);
        }
      }
  }

  /**
   * Allows web application user to set a password of the current user(from the principal list).
   * @param newPassword
   * @throws PersistenceException
   */  
  private void setPassword(String passwordAttribute, String newPassword, String type, String orgid)
    throws PersistenceException {
    String mn="setPassword";

    IUMParameters props = UMFactory.getProperties();

    ModificationItem[] mods = new ModificationItem[1];
    
    Attribute mod0 = null;
    // Same MSADS quoting and UTF-16LE encoding as in changePassword.
    if (mm_serverType.equalsIgnoreCase("MSADS")) {
        try {
        	if (trace.beInfo()) trace.infoT(mn, "Converting password to unicode password for MSADS");
        	String quotPassword = new StringBuffer().append("\"").append(newPassword).append("\"").toString();
        	byte[] _bytes = quotPassword.getBytes("UTF-16LE");          	
        	mod0 = new BasicAttribute(passwordAttribute, _bytes);
      } catch (Exception ex) {
    	  	trace.errorT(mn, "error when getting unicode password for MSADS", ex);
    	  	trace.logErrorT("DataSource {0}: Error when getting unicode password for MSADS", new Object[] { getId() });
        	return;
      }
    } else {
    	mod0 = new BasicAttribute(passwordAttribute, newPassword);
    }

    boolean success = false;
    int count = 0;

    
    while (!success && (count < mm_action_retrial)) {
      count++;
      InitialDirContext ctx = _manager.getConnection(mn,type,count);      
      boolean destroyContext = false;
      try {

        ModificationItem[] _mods = new ModificationItem[1];
        ModificationItem mod = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod0);
        _mods[0] = mod;

        String name = null;
        try {
          String principalPath = (String)mm_principalPaths.get(type);
          Name _principalPath = _centralNameParser.parse(principalPath);
          Name _principalID = _centralNameParser.parse(orgid);
          name = JNDIUtils.getRelativeBase(_principalID, _principalPath);
        } catch(NamingException ex) {
          StringBuffer sb = new StringBuffer();
          sb.append("Naming exception when parsing id ").append(orgid);
          sb.append(" Exception: ");
          sb.append(ex.getMessage());
          trace.warningT(mn, sb.toString());
          // Ends without an exception; repeating the attempt would not make the id parsable.
          break;
        }

        long time1 = 0;

        if(props.getBoolean("ume.ldap.record_access",false)) {
          time1 = System.currentTimeMillis();
          StringBuffer sb = new StringBuffer();
          sb.append("setPassword: ldap access at ").append(time1);
          sb.append("\n\twith modifyAttributes: base : ").append(name);
          sb.append("\n\tand some modification items");
          aa.print(sb.toString());
        }

        ctx.modifyAttributes(name, _mods);

        if(props.getBoolean("ume.ldap.record_access",false)) {
          time1 = System.currentTimeMillis() - time1;
          aa.print(new StringBuffer().append("setPassword : returning from ldap after ").append(time1).append(" ms").toString());
        }
        success = true;
      } catch (ServiceUnavailableException ex) {
        if (trace.beInfo())
          trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server",ex);
        // Discards the broken connection and retries. Only the final attempt turns the error into
        // a PersistenceException.
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(InterruptedNamingException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(CommunicationException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "CommunicationException:destroying the context",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(NoInitialContextException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "NoInitialContextException:destroying the context",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch (Exception ex) {
          trace.errorT(mn, "Can not change password without the old one, because of security reasons", ex);
          trace.logErrorT("DataSource {0}: Can not change password without the old one, because of security reasons", new Object[] { getId() });          
          throw new PersistenceException(ex);
      } finally {
          _manager.releaseConnection(type,ctx,destroyContext);
      }
    }
  }

	/**
	 * Writes the pending attribute changes of a principal to its LDAP entry. Connection failures
	 * are retried, and the search cache is cleared on success.
	 */
	public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principal)
		throws PersistenceException {

		final String mn = "updatePrincipalDatabag";

		boolean destroyContext = false;

		// Configuration is refreshed before any check that reads it.
		reinitialize();

		// check if datasource is readonly
		if (isReadonly()) {
			if (trace.beInfo()) {
				StringBuffer sb = new StringBuffer();
				sb.append("Data source ")
					.append(getId())
					.append(" is readonly");
				trace.infoT(mn, sb.toString());
			}
			return;
		}
			
		String uniqueID = principal.getUniqueID();

		if (uniqueID == null) {
			trace.errorT(mn, "principal is not bound to a datasource.");
	       	trace.logErrorT("DataSource {0}: unique id is null of principal {1}",
		    				new Object [] {
								 getId(),
							 	 principal
			                });
			throw new PersistenceException("unique is is null");
		} 

		String[] IDParts = principal.getIDParts();

		// A data source that is not responsible for the principal returns without error.
		if (!feelsResponsible(principal)) {
			if (trace.beInfo()) {
				trace.infoT(mn, new StringBuffer()
									.append("datasource is not responsible for this principal ")
									.append(uniqueID)
									.toString());
			}
			return;
		}

		// IDParts[0] is the principal type, IDParts[1] the data source id and IDParts[2] the id
		// within it. Principals of another data source are skipped without error.
		if (!IDParts[1].equals(getId())) {
			if (trace.beInfo()) {
				trace.infoT(mn, new StringBuffer()
									.append("principal ")
									.append(uniqueID)
									.append(" is not on this datasource, can not be updated by datasource ")
									.append(getId())
									.toString());
			}
			return;
		}

		String orgid = IDParts[2];

		// get the DN of attribute based ID
		ArrayList uniqueAttributes = (ArrayList)mm_principalUniqueAttributes.get(IDParts[0]);

		// Principal types with unique attributes carry an attribute-based id. It has to be
		// resolved to a DN first, and a null result ends the update silently.
		if (uniqueAttributes != null) {
			orgid = getDNfromID(uniqueAttributes,IDParts[2],IDParts[0]);
		}

		if (orgid == null) {
			return;
		}

		String objectclass = "";
		Vector objectclasses = (Vector)mm_principalObjectclasses.get(IDParts[0]);
		// The objectclass prefix, joined with ":", is used only when the principal type has more
		// than one objectclass. Logical attribute names are then mapped per objectclass.
		if (objectclasses != null && objectclasses.size() > 1) {
			objectclass = new StringBuffer().append(getObjectclass(IDParts[0],orgid)).append(":").toString();
		}

		boolean updateUserAccount = false;
		ModificationItem[] mods = null;
		IUMParameters props = UMFactory.getProperties();

		// The password is written in its own calls, before the attribute changes and outside the
		// retry loop. With an old password it is changed, unless ume.ldap.access.set_pwd forces a
		// direct set. Without one it is set directly.
		if (IDParts[0].equals("UACC")) {
			if (orgid != null) {
				boolean passwordchanged = false;
				String newPassword = null;
				String oldPassword = null;

				
				// Only the first value of each password attribute is used.
				Vector newPwds = principal.getAttributeValues("com.sap.security.core.usermanagement","j_password", IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);
				Vector oldPwds = principal.getAttributeValues("com.sap.security.core.usermanagement","oldpassword", IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);
				
				if (newPwds != null) {
					newPassword = (String) newPwds.firstElement();
				}

				if (oldPwds != null) {
					oldPassword = (String) oldPwds.firstElement();
				}

				if (newPassword != null) {
					String passwordAttribute = this.getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement",new StringBuffer().append(objectclass).append("j_password").toString());
					passwordAttribute = getRealPhysicalAttribute(passwordAttribute);
					if (feelsResponsible(IDParts[0],"com.sap.security.core.usermanagement","j_password")) {
						// "*null*" marks a logical attribute with no physical mapping, so nothing
						// is written.
						if (!passwordAttribute.equals("*null*")) {
							if (oldPassword != null) {
								if (getConfigurationBooleanValue(mConfigurationModel, "ume.ldap.access.set_pwd", false) == true) { // special option for direct write of PWD
									setPassword(passwordAttribute,newPassword,IDParts[0],orgid);
								} else {
									changePassword(passwordAttribute,newPassword,oldPassword,IDParts[0],orgid);
								}
							} else {
								setPassword(passwordAttribute,newPassword,IDParts[0],orgid);
							}
						}
					}
				}
			}
		}

		// The codes map onto the modify operations below: 2 replaces, 3 removes a whole attribute,
		// 0 adds values, 1 removes values. The sets are built once, outside the loop, so every
		// retry sends the same changes.
		Attributes setAttributes = getUpDateAttributes(principal,IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA,orgid,false);
		Attributes delAttributes = getUpDateAttributes(principal,IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA,orgid,false);
		Attributes addAttributes = getUpDateAttributes(principal,IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA,orgid,false);
		Attributes remAttributes = getUpDateAttributes(principal,IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA,orgid,false);

		boolean success = false;

		int count = 0;
		// Only connection-level failures retry: service unavailable, interrupted, communication
		// and no initial context. On the last attempt they are wrapped in PersistenceException.
		// With mm_action_retrial 3 there are at most three attempts. With 0 or less the loop never
		// runs, nothing is written and nothing is thrown.
		while (!success && count < mm_action_retrial) {
			count++;

			InitialDirContext ctx = _manager.getConnection(mn,IDParts[0], count);
			// Reset on every attempt, so a connection that works is released normally and not
			// destroyed because an earlier attempt failed.
			destroyContext = false;

			Vector allModifications = new Vector();

			try {
				boolean deleteSiemensDummyMember = false;
				boolean addSiemensDummyMember    = false;

				// The default member comes from ume.ldap.default_group_member and falls back to
				// cn=DUMMY_MEMBER_FOR_UME.
				String defaultMember = props.get("ume.ldap.default_group_member","cn=DUMMY_MEMBER_FOR_UME");

				if (setAttributes != null) {
					NamingEnumeration allAttributes = setAttributes.getAll();

					while (allAttributes.hasMore()) {
						ModificationItem oneItem = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, (Attribute)allAttributes.next());
						allModifications.add(oneItem);
					}
				}

				if (delAttributes != null) {
					NamingEnumeration allAttributes = delAttributes.getAll();

					while(allAttributes.hasMore()) {
						Attribute one = (Attribute)allAttributes.next();
						boolean alreadyAdded = false;

						// if a member needs to be deleted we have to know this. (SIEMENS DirX has no empty group, so the member attribute is replaced by the dummy member)
						if (((mm_serverType.equalsIgnoreCase("SIEMENS") == true) || (mm_defaultMemberEnabled == true)) && 
							(IDParts[0].equals("GRUP") == true)) {
							String physMember = null;
							physMember = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation",new StringBuffer().append(objectclass).append("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE").toString());
							physMember = getRealPhysicalAttribute(physMember);
							if (physMember.equals("*null*") != true) { // Check if member attribute could be found in schema
								if (physMember.equalsIgnoreCase(one.getID()) == true) {
									BasicAttribute test = new BasicAttribute(physMember);
									test.add(defaultMember);
									ModificationItem oneItem = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, test);
									allModifications.add(oneItem);
									alreadyAdded = true;
								}
							}
						}

						if (alreadyAdded == false) {
							ModificationItem oneItem = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, one);
							allModifications.add(oneItem);
						}
					}
				}

				if (addAttributes != null) {
					NamingEnumeration allAttributes = addAttributes.getAll();

					while(allAttributes.hasMore()) {
						Attribute one = (Attribute)allAttributes.next();

						// If a member is added, the dummy member is no longer needed and gets deleted afterwards.
						if (((mm_serverType.equalsIgnoreCase("SIEMENS") == true) || (mm_defaultMemberEnabled == true)) && 
							(IDParts[0].equals("GRUP") == true)) {
							String physMember = null;
							physMember = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation",new StringBuffer().append(objectclass).append("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE").toString());
							physMember = getRealPhysicalAttribute(physMember);
							if (physMember.equals("*null*") != true) { // Check if member attribute could be found in schema
								if (one.getID().equalsIgnoreCase(physMember) == true) {
									deleteSiemensDummyMember = true;
								}
							}
						}

						ModificationItem oneItem = new ModificationItem(DirContext.ADD_ATTRIBUTE, one);
						allModifications.add(oneItem);
					}
				}

				if (remAttributes != null) {
					NamingEnumeration allAttributes = remAttributes.getAll();

					while(allAttributes.hasMore()) {
						Attribute one = (Attribute)allAttributes.next(); 

						// If a member is removed, the dummy member is added first so the group never becomes empty,
						// and deleted again after the modification.
						if (((mm_serverType.equalsIgnoreCase("SIEMENS") == true) || (mm_defaultMemberEnabled == true)) && 
							(IDParts[0].equals("GRUP") == true)) {
							String physMember = null;
							physMember = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation",new StringBuffer().append(objectclass).append("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE").toString());
							physMember = getRealPhysicalAttribute(physMember);
							if (physMember.equals("*null*") != true) { // Check if member attribute could be found in schema
								if (one.getID().equals(physMember) == true) {
									addSiemensDummyMember    = true;
									deleteSiemensDummyMember = true;
								}
							}
						}

						ModificationItem oneItem = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, one);
						allModifications.add(oneItem);
					}
				}
	
				if (updateUserAccount) {
					for (int i = 0; i < mods.length; i++) {
						allModifications.add(mods[i]);
					}
				}

				// Order is replace, whole-attribute removal, value addition, value removal. All of
				// it is sent as one modifyAttributes call, so the items apply in this sequence.
				ModificationItem[] newMods = new ModificationItem[allModifications.size()];
				for (int i = 0; i < allModifications.size(); i++) {
					newMods[i] = (ModificationItem)allModifications.elementAt(i);
				}

				if (orgid != null) {
					// The entry name is made relative to the configured path of the principal
					// type, because the connection's context is assumed to be based there.
					Name _path        = _centralNameParser.parse((String)mm_principalPaths.get(IDParts[0]));
					Name _principalID = _centralNameParser.parse(orgid);
					String name = JNDIUtils.getRelativeBase(_principalID, _path);

					if (addSiemensDummyMember == true) {
						Attributes additionalAttributes = new BasicAttributes();
						String physMember = null;
						physMember = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation",new StringBuffer().append(objectclass).append("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE").toString());
						physMember = getRealPhysicalAttribute(physMember);
						Attribute member = new BasicAttribute(physMember);
						member.add(defaultMember);
						additionalAttributes.put(member);

						// A failure to add the default member only logs a warning, and the main
						// modify still runs.
						try {
							if (trace.beDebug() == true) {
				        		trace.debugT(mn, new StringBuffer()
													 .append("adding the default member to group ")
													 .append(principal.getUniqueID())
													 .toString());
							}

							long time = 0;

							// With ume.ldap.record_access set, each server call is logged with its
							// start time and duration in milliseconds.
							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis();
								StringBuffer sb = new StringBuffer();
								sb.append(mn).append(": ldap access at ").append(time);
								sb.append("\n\twith modifyAttributes: base: ").append(name);
								sb.append("\n\tadding the default member to a group ").append(defaultMember);
								aa.print(sb.toString());
							}

							ctx.modifyAttributes(name, DirContext.ADD_ATTRIBUTE, additionalAttributes);

							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis()-time;
								aa.print ( new StringBuffer().append(mn).append(": returning from ldap with modifyAttributes after ").append(time).append(" ms").toString() );
							}

						} catch (NamingException e) {
							trace.warningT(mn, new StringBuffer()
												   .append("Naming exception when adding the default member; Exception: ")
												   .append(e.getMessage())
												   .toString());
						}
					}

					// With no modifications the modify call is skipped and the existence flag is
					// left unchanged. The attempt still counts as a success.
					if (newMods.length > 0) {
						if (trace.beDebug() == true) {
			        		trace.debugT(mn, new StringBuffer()
												 .append("modifying the principal ")
												 .append(principal.getUniqueID())
												 .toString());
						}

						long time = 0;
						
						if (props.getBoolean("ume.ldap.record_access", false)) {
							time = System.currentTimeMillis();
							StringBuffer sb = new StringBuffer();
							sb.append(mn).append(": ldap access at :").append(time);
							sb.append("\n\twith modifiyAttributes: base : ").append(name);
							sb.append("\n\tadding specified attributes");
							aa.print(sb.toString());
						}

						// A value that already exists is reported as a duplicate and is not
						// retried.
						try {
							ctx.modifyAttributes(name, newMods);
						} catch (AttributeInUseException e) {
							if (trace.beInfo() == true) {
								StringBuffer sb = new StringBuffer();
								sb.append("Attribute or value already exists when updating ")
									.append(principal.getUniqueID());
								sb.append(" Exception: ").append(e.getMessage());
			
								trace.infoT(mn, sb.toString());
							}
							throw new DuplicateKeyException(e);
						}

						if (props.getBoolean("ume.ldap.record_access", false)) 
						{
							time = System.currentTimeMillis()-time;
							aa.print ( new StringBuffer().append(mn).append(" returning from ldap with modifyAttributes after ").append(time).append(" ms").toString() );
						}

						if (trace.beInfo()) {
							trace.infoT(mn, new StringBuffer()
												.append("ldap access succesfully, setting existence check to true for principal ")
												.append(principal.getUniqueID())
												.toString());
						}

						if (IDParts[1].equals(getId())) {
							principal.setExists(true);
						}
					}

					if (deleteSiemensDummyMember == true) {
						Attributes additionalAttributes = new BasicAttributes();
						String physMember = null;
						physMember = getPhysicalAttribute(IDParts[0],"com.sap.security.core.usermanagement.relation",new StringBuffer().append(objectclass).append("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE").toString());
						physMember = getRealPhysicalAttribute(physMember);
						Attribute member = new BasicAttribute(physMember);
						member.add(defaultMember);
						additionalAttributes.put(member);

						// A failure to remove the default member is logged at info level only, and
						// the update still counts as successful.
						try {
							if (trace.beDebug() == true) {
				        		trace.debugT(mn, new StringBuffer()
													 .append("deleting the default member from the group ")
													 .append(principal.getUniqueID())
													 .toString());
							}

							long time = 0;
							
							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis();
								StringBuffer sb = new StringBuffer();
								sb.append(mn).append(": ldap access at ").append(time);
								sb.append("\n\twith modifyAttributes: base: ").append(name);
								sb.append("\n\ttrying to delete the default member for a group on SIEMENS DirX");
								aa.print(sb.toString());
							}

							ctx.modifyAttributes(name, DirContext.REMOVE_ATTRIBUTE, additionalAttributes);
								
							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis()-time;
								aa.print ( new StringBuffer().append(mn).append(": returning from ldap with modifyAttributes after ").append(time).append(" ms ").toString() );
							}

						} catch (NamingException e) {
							if (trace.beInfo() == true) {
								StringBuffer sb = new StringBuffer();
								sb.append("Naming exception if deleting the default member; Exception :")
									.append(e.getMessage());
								trace.infoT(mn, sb.toString());
							}
						}
					}

					success = true;
					// Cached search results may hold the old attribute values, so the cache is
					// cleared after each successful attempt.
					search_cache.invalidate();
				} else {
					trace.infoT(mn, new StringBuffer()
										  .append("can not parse null name for principal ")
										  .append(principal)
										  .toString());
				}

			} catch (ServiceUnavailableException e) {
				if (trace.beInfo()) {
					trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;

				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}

			} catch (InterruptedNamingException e) {
				if (trace.beInfo()) {
					trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;

				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}

			} catch (CommunicationException ce) {
				if (trace.beInfo()) {
					trace.infoT(mn, "CommunicationException: destroying context", ce);
				}
				destroyContext = true;

				if (count == mm_action_retrial) {
					throw new PersistenceException(ce);
				}
			} catch (NoInitialContextException ce) {
				if (trace.beInfo()) {
					trace.infoT(mn, "NoInitialContextException: destroying context", ce);
				}
				destroyContext = true;

				if (count == mm_action_retrial) {
					throw new PersistenceException(ce);
				}
			} catch (NamingException ne) {
				StringBuffer sb = new StringBuffer();
				sb.append("Naming exception when updating a principal ").append(principal.getUniqueID());
				sb.append("; Exception: ")
					.append(ne.getMessage());

				trace.errorT(mn, sb.toString());
				trace.logErrorT(new StringBuffer().append("DataSource {0}: ").append(sb.toString())
										.toString(),
										new Object [] {
											 getId()
									   });
				throw new PersistenceException(ne);
			} catch (Exception e) {
				StringBuffer sb = new StringBuffer();
				sb.append("Exception when updating a principal ").append(principal.getUniqueID());
				sb.append("; Exception: ")
					.append(e.getMessage());

				trace.errorT(mn, sb.toString());
				trace.logErrorT(new StringBuffer().append("DataSource {0}: ").append(sb.toString())
										.toString(),
										new Object [] {
											 getId()
									   });
				throw new PersistenceException(e);

			} finally {
				// Runs on every exit from the attempt. A connection marked broken is destroyed
				// rather than returned to the pool.
				_manager.releaseConnection(IDParts[0], ctx, destroyContext);
			}
			
			// Runs only after a successful write, and never for the MSADS server type. The same
			// four change sets are requested again with the last argument true; the copies sent to
			// the server were built with false before the loop.
			if (success && !mm_serverType.equalsIgnoreCase("MSADS")) {
				getUpDateAttributes(principal,IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA,orgid,true);
				getUpDateAttributes(principal,IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA,orgid,true);
				getUpDateAttributes(principal,IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA,orgid,true);
				getUpDateAttributes(principal,IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA,orgid,true);
			}
		}
	}

	private Attributes getUpDateAttributes(IInternalPrincipalDatabagMaint principal,  int mode, String dn, boolean updateDoubleLink) throws PersistenceException{
		String mn = "getUpDateAttributes";
		Attributes updateAttributes = new BasicAttributes();
		String[] ids = principal.getIDParts();
		String objectclass = "";
		Vector objectclasses = (Vector) mm_principalObjectclasses.get(ids[0]);

		if(objectclasses != null && objectclasses.size()>1){
			// With more than one objectclass for the principal type, the logical name is looked up
			// as "objectclass:attribute", so the same logical attribute can map differently per
			// objectclass.
			objectclass = getObjectclass(ids[0], dn)+":";
		}

		for(Enumeration upNS = principal.getNameSpaces(mode); upNS.hasMoreElements();){
			String ns = (String) upNS.nextElement();
			for(Enumeration upAN = principal.getAttributesOnNamespace(ns, mode); upAN.hasMoreElements();){
				String an = (String) upAN.nextElement();
				// Passwords are never written through this path, and attributes this datasource is
				// not responsible for are dropped before any mapping lookup.
				if (an.equals("j_password") || an.equals("oldpassword") || ! feelsResponsible(ids[0], ns, an)) continue;
				String physName = getPhysicalAttribute(ids[0], ns, objectclass+an);
				physName = getRealPhysicalAttribute(physName);
				// "*null*" marks an attribute with no physical mapping; such attributes are left
				// out of the update entirely.
				if(!physName.equals("*null*")){
					// reset the search cache if relations are updated
					if (an.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") ||
							an.equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE")){
						// The first relation update only obtains the cache; later relation updates
						// drop every cached search result, since member and parent lists change.
						if (search_cache == null)
							search_cache = getUMCache("search_cache");
						else
							// invalidate the whole cache
							search_cache.invalidate();
					}


					// In mode 3 the attribute is put with no values, so only its name is sent for
					// the entry.
					if(mode == IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA){
						Attribute atr = new BasicAttribute(physName);
						updateAttributes.put(atr);
					}else{
						Vector upAV = principal.getAttributeValues(ns, an, mode);
						if(upAV != null && upAV.size()>0){
							Attribute atr = new BasicAttribute(physName);
							boolean valueAdded = false;
							for(int i=0; i< upAV.size(); i++){
								if(upAV.elementAt(i) == null) continue;
								if(ns.equals("com.sap.security.core.usermanagement") && (an.equals("PRINCIPAL_CREATION_DATE") || an.equals("PRINCIPAL_MODIFY_DATE"))){
									trace.warningT(mn, "Can not set creation date or last modify date as those attributes are managed by the server");
									continue;
								}else if(ns.equals("com.sap.security.core.usermanagement.relation") && (an.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") || an.equals("PRINCIPAL_RELATION_PARENT_ATTRIBUTE"))){
									String attrValue = (String) upAV.elementAt(i);
									String[] IDParts = splitPrincipalDatabagID(attrValue);
									String uniIDPart = IDParts[2];
									uniIDPart = JNDIUtils.specialHandlingBackMSADS(uniIDPart);
									ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);
									if(uniAttr != null){
										// Relation values carry a unique ID, not a DN; for types
										// with unique attributes it is resolved to a DN here, and
										// a failed resolution yields null.
										uniIDPart = getDNfromID(uniAttr, uniIDPart, IDParts[0]);
									}
									try{
										if(uniIDPart == null){
											trace.errorT(mn, "Can not update principal {0} on namespace {1} and attribute {2}", new Object[]{principal.getUniqueID(), ns, an});
											trace.logErrorT("Can not update principal {0} on namespace {1} and attribute {2}", new Object[]{principal.getUniqueID(), ns, an});
											throw new PersistenceException("Can not update object");
										}
										// Parsing checks DN syntax before the value is used; a
										// NamingException here or from the opposite-side update
										// becomes a PersistenceException.
										_centralNameParser.parse(uniIDPart);
										atr.add(JNDIUtils.unescapeSlash(uniIDPart));
										valueAdded = true;

										// Writes the reverse link on the referenced object: a
										// member value adds this dn to its parent attribute, a
										// parent value adds it to its member attribute.
										if(updateDoubleLink){
											// update the opposite side of the relation as well
											if(an.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")){
												String parentAttribute = getPhysicalAttribute(IDParts[0], "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE");
												if(! parentAttribute.equals("*null*")){
													updateContext(IDParts[0], uniIDPart, parentAttribute, dn, mode);
												}
											}else{
												String memberAttribute = getPhysicalAttribute(IDParts[0], "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
												if(! memberAttribute.equals("*null*")){
													updateContext(IDParts[0], uniIDPart, memberAttribute, dn, mode);
												}
											}
										}
									}catch(NamingException e){
										StringBuffer sb = new StringBuffer();
										sb.append("member ").append(attrValue).append(" can not be added to ");
										sb.append(principal.getUniqueID()).append("; Exception: ").append(e.getMessage());
										trace.warningT("getUpdateAttributes", sb.toString());
										throw new PersistenceException("member "+attrValue+" can not be added to LDAP server");
									}
								}else{
									Object val = upAV.elementAt(i);
									if(val instanceof String){
										String _val = JNDIUtils.escapeAttributeValue((String) val);
										// Values of naming attributes also get commas escaped,
										// since they may become part of a DN.
										if(checkAttributeAsNamingAttribute(physName, ids[0])){
											_val = JNDIUtils.escapeComma(_val);
										}
										// An empty escaped string is not added, yet valueAdded is
										// still set, so the attribute can be put with no values.
										if(_val.length()>0){
											atr.add(_val);
										}
										valueAdded = true;
									}else{
										atr.add(val);
										valueAdded = true;
										if(ns.equals("com.sap.security.core.usermanagement") && (an.equals("javax.servlet.request.X509Certificate") || an.equals("javax.servlet.request.X509Certificate"))){
											if(trace.beInfo()) trace.infoT("getUpdateAttributes", "only the first certificate is recognized for saving on datasource " + getId());
											// Only the first certificate value is kept; later ones
											// are skipped.
											break;
										}
									}
								}
							}
							// The attribute is added only if at least one value survived the null
							// and server-managed filters.
							if(valueAdded){
								updateAttributes.put(atr);
							}
						}
					}
				}
			}
		}
		return updateAttributes;

	}

	private void updateContext(String type, String dntoupdate, String attributename, String attributevalue, int mode) throws PersistenceException{
		String mn = "updateContext";
		if(trace.beDebug()) trace.entering(mn, new Object[] {type, dntoupdate, attributename, attributevalue, new Integer(mode)});

		// map the databag mode to the directory modification operation
		switch (mode) {
		case 0:
			mode = DirContext.ADD_ATTRIBUTE;
			break;
		case 1:
			mode = DirContext.REMOVE_ATTRIBUTE;
			break;
		case 2:
			mode = DirContext.ADD_ATTRIBUTE;
			break;
		case 3:
			mode = DirContext.REMOVE_ATTRIBUTE;
			break;
		default:
			mode = DirContext.ADD_ATTRIBUTE;
		}


		dntoupdate = JNDIUtils.specialHandlingMSADS(dntoupdate);
		attributevalue = JNDIUtils.specialHandlingBackMSADS(attributevalue);
		Attributes attrs = new BasicAttributes();
		Attribute update = new BasicAttribute(attributename);
		update.add(attributevalue);
		attrs.put(update);
		IUMParameters props = UMFactory.getProperties();

		// start update on ldap server
		boolean success = false;
		int count = 0;
		// With mm_action_retrial at zero or below no attempt is made. If every attempt fails the
		// method returns without throwing, so the opposite side of a relation can stay unchanged
		// unnoticed.
		while(!success && count < mm_action_retrial){
			count ++;
			InitialDirContext ctx = null;
			boolean destroyContext = false;
			try{
				ctx = _manager.getConnection("updateContext", type, 0);
				String principalPath = (String) mm_principalPaths.get(type);
				Name _principalPath = _centralNameParser.parse(principalPath);
				Name _principalID = _centralNameParser.parse(dntoupdate);
				// The modification uses the DN relative to the base path configured for the
				// principal type.
				String name = JNDIUtils.getRelativeBase(_principalID, _principalPath);
				if(trace.beDebug()) trace.debugT(mn, "modifying the principal " + dntoupdate);
				long time = 0l;
				if(props.getBoolean("ume.ldap.record_access", false)){
					time = System.currentTimeMillis();
					StringBuffer sb = new StringBuffer();
					sb.append(mn).append(": ldap access at :").append(time);
					sb.append("\n\twith modifiyAttributes: base : ").append(name);
					sb.append("\n\tadding relation attributes attributes");					
					aa.print(sb.toString());
				}
			
				ctx.modifyAttributes(name,mode,attrs);

				if(props.getBoolean("ume.ldap.record_access", false)){
					time = System.currentTimeMillis() - time;
					aa.print(mn + ": returning from ldap with modifyAttributes after " + time + " ms");
				}
				
				if(trace.beInfo()) {
					StringBuffer sb = new StringBuffer();
					sb.append("Successfully modified the object ").append(dntoupdate).append(" with ");
					sb.append(attributename).append("=").append(attributevalue); 
					trace.infoT(mn, sb.toString());
				}
				success = true;
			} catch (ServiceUnavailableException e) {
				if(trace.beInfo()) trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
				destroyContext = true;
				//delete connection, check availability
			} catch (InterruptedNamingException e){
				if(trace.beInfo()) trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
				destroyContext = true;
			} catch (CommunicationException e){
				// Connection-level failures discard the pooled context so the next attempt gets a
				// fresh one.
				destroyContext = true;
				if(trace.beInfo()) {
					StringBuffer sb = new StringBuffer();
					sb.append("Communication exception when adding a new relation to ").append(dntoupdate);
					sb.append(" with ").append(attributename).append("=").append(attributevalue);
					sb.append("; Exception: ").append(e.getMessage());
					trace.infoT(mn, sb.toString());
				}
			} catch (NamingException e) {
				// Other naming errors keep the connection and are retried just like connection
				// errors.
				if(trace.beInfo()) {
					StringBuffer sb = new StringBuffer();
					sb.append("Naming exception when updating ").append(dntoupdate).append(" with ");
					sb.append(attributename).append("=").append(attributevalue);
					sb.append("; Exception: ").append(e.getMessage());
					trace.infoT(mn, sb.toString());
				}
			} finally {
				if(ctx != null)
					_manager.releaseConnection(type, ctx, destroyContext);
			}
		}
		if(trace.beDebug()) trace.exiting(mn);
	}

	public void deletePrincipalDatabag(IInternalPrincipalDatabag principal) throws PersistenceException {
		String mn = "deletePrincipalDatabag";
		boolean destroyContext = false;
		if(trace.bePath()) trace.entering("deletePrincipalDatabag",  new Object[] {principal.getUniqueID()});
		// Configuration is refreshed before the paths, unique attributes and retry count are read.
		reinitialize();

		String uniqueID = principal.getUniqueID();
		if (uniqueID == null) {
			trace.errorT("deletePrincipalDatabag", "principal not bound to a datasource");
			trace.logErrorT("DataSource {0}: principal not bound to a datasource, unique id is null", new Object[] {getId()});
			throw new PersistenceException("unique id is null");
		}
		if (isReadonly()) {
			if(trace.beInfo()) {
				StringBuffer sb = new StringBuffer();
				sb.append("Data source ").append(getId()).append(" is readonly"); 
				sb.append("can not delete ").append(uniqueID);
				trace.infoT("deletePrincipalDatabag", sb.toString()); 
			}
			// A read-only datasource ignores deletions silently instead of failing.
			return;
		}
		String IDParts[] = principal.getIDParts();

		// user accounts stored within the user object are removed together with the user
		if(IDParts[0].equals("UACC") && mm_userAsUseraccount){
			if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "can not delete user account, because user and user account are one object in the ldap server; account will be deleted when user is deleted"); 
			return;
		}

		String orgid = IDParts[2];
		ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);
		if(uniAttr != null){
			orgid = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
		}
		// An ID that cannot be resolved to a DN is treated as nothing to delete.
		if(orgid == null){
			if(trace.beWarning()) trace.warningT("deletePrincipalDatabag", "Can not delete user with dn = null for "+uniqueID);
			return;
		}

		IUMParameters props = UMFactory.getProperties();
		if (feelsResponsible(principal)) {
			String name = null;
			try {
				Name _base = _centralNameParser.parse((String) mm_principalPaths.get(IDParts[0]));
				
				Name _principalID = _centralNameParser.parse(orgid);
				name = JNDIUtils.getRelativeBase(_principalID, _base);
			} catch (NamingException ne) {
				// A DN that does not parse is taken as not belonging to this datasource, so the
				// delete is skipped.
				trace.warningT("deletePrincipalDatabag", "Naming exeption when parsing id "+orgid+"; not on this datasource", ne); 
				
				return;
			}

			boolean success = false;
			int count = 0;

			while(!success && count < mm_action_retrial){
				count ++;
				// The attempt number is passed to the connection manager.
				InitialDirContext ctx = _manager.getConnection("deletePrincipalDatabag",IDParts[0],count);
				destroyContext = false;
				try {
					if(trace.beDebug()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Trying to delete principal ").append(uniqueID);
						trace.debugT("deletePrincipalDatabag", sb.toString());
					}
					long time = 0l;
					if(props.getBoolean("ume.ldap.record_access", false)){
						time = System.currentTimeMillis();
						StringBuffer sb = new StringBuffer();
						sb.append("deletePrincipalDatabag: ldap access at ").append(time);
						sb.append("\n\twith destroySubcontext: base: ");
						sb.append(name);
						
						aa.print(sb.toString());
					}
					ctx.destroySubcontext(name);
					if(props.getBoolean("ume.ldap.record_access", false)){
						time = System.currentTimeMillis() - time;
						aa.print("deletePrincipalDatabag: returning from ldap with destroySubcontext after " + time + " ms");
					}
					// Both caches must already exist here; clearing them stops stale existence and
					// search results for the removed entry.
					exist_cache.invalidate();
					search_cache.invalidate();
					if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "principal "+uniqueID+" successfully deleted");
					success = true;
				}catch (NameNotFoundException e){
					// A missing entry is not counted as success, so it is retried until the
					// attempts run out and then the method returns without an exception.
					trace.warningT("deletePrincipalDatabag", "could find principal "+principal.getUniqueID()+" on directory server", e); 
					
				}catch (ServiceUnavailableException e) {
					if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "Service Unavailable Exception, closing used context, check availability of LDAP server", e); 
					
					// Connection-level errors are retried; only the last attempt turns them into a
					// PersistenceException.
					destroyContext = true;
					//delete connection, check availability
					if(count == mm_action_retrial)
						throw new PersistenceException(e);
				}catch (InterruptedNamingException e) {
					if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "Interrupted Namings Exception, closing used context, check availability of LDAP server", e); 
					destroyContext = true;
					if(count == mm_action_retrial)
						throw new PersistenceException(e);
				}catch (CommunicationException ce) {
					if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "CommunicationException: destroying context", ce); 
					
					destroyContext = true;
					if(count == mm_action_retrial)
						throw new PersistenceException(ce);
				}catch (NoInitialContextException ce) {
					if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "NoInitialContextException: destroying context", ce); 
					destroyContext = true;
					if(count == mm_action_retrial)
						throw new PersistenceException(ce);
				} catch (NamingException e) {
					// Any other naming error ends the loop at once with no retry.
					StringBuffer sb = new StringBuffer("Naming exception when deleting principal ");
					sb.append(uniqueID).append(" Excepiton :").append(e.getMessage());
					
					trace.errorT("deletePrincipalDatabag", sb.toString());
					trace.logErrorT("DataSource {0}: Naming exception when deleting principal {1} ", new Object[] {getId(), principal});
					throw new PersistenceException(e);
				} catch (Exception e) {
					StringBuffer sb = new StringBuffer("Exception when deleting principal ");
					sb.append(uniqueID).append(" Excepiton :").append(e.getMessage());
					trace.logErrorT("DataSource {0}: Exception when deleting principal {1} ", new Object[] {getId(), principal});
					trace.errorT("deletePrincipalDatabag", sb.toString());
					throw new PersistenceException(e);
				} finally{
					// Every attempt hands its context back, destroying it after a connection-level
					// error.
					_manager.releaseConnection(IDParts[0], ctx, destroyContext);
				}
			}
		} else {
			if(trace.beInfo()) trace.infoT("deletePrincipalDatabag", "ldap datasource "+getId()+" is not responsible for principal "+uniqueID); 
		}
	}

	/**
	 * Cache value for parent searches that pairs the found IDs with the search status of the
	 * criteria at the time they were stored.
	 */
	protected class SearchCacheEntry {
		private Vector _ids = null;
		private int _flag;

		protected SearchCacheEntry(Vector results, int flag) {
			_ids = results;
			_flag = flag;
		}

		protected int getFlag() {
			return _flag;
		}

		protected Vector getResultsIDs() {
			return _ids;
		}
	}

	/**
	 * Reads the parent IDs stored in the principal's own membership attribute and caches them
	 * under member + "_parents". Returns null when the ID is not lower case in case-insensitive
	 * mode, or when its DN cannot be found or parsed. Otherwise returns a Vector, which is empty
	 * if every attempt failed with a non-connection error.
	 */
	private Vector readParentsOfPrincipal(String[] IDParts, String member, String type, String gObclass)
			throws PersistenceException {
		String mn = "readParentsOfPrincipal";
			Vector parentsOfPrincipal = null;
			IUMParameters props = UMFactory.getProperties();

			String name = null;

			String orgid = IDParts[2];
			// In case-insensitive mode IDs are kept in lower case, so an ID with upper case
			// letters cannot match and the search is skipped.
			if (!caseSensitive && !IDParts[2].equals(IDParts[2].toLowerCase())) {
				if (trace.beInfo()) {
					trace.infoT(mn, "id " + IDParts[2] + " is not converted to lower case, we are ignoring this search");
				}
				return null;
			}

			ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);

			if (uniAttr != null) {
				orgid = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
			}
			if (orgid == null) {
				if (trace.beWarning()) {
					trace.warningT(mn, "can not read membership from distinguished name = null");
				}
				return null;
			}

			String objectclass = "";
			Vector _objectclasses = (Vector) mm_principalObjectclasses.get(IDParts[0]);
			// The objectclass prefix is added only when the type has more than one objectclass,
			// and never for "GRUP". The type must have an objectclass entry, or size() throws.
			if (_objectclasses.size() > 1 && !IDParts[0].equals("GRUP")) {
				objectclass = getObjectclass(IDParts[0], IDParts[2]) + ":";
			}

			StringBuffer mappedLogicalAttribute = new StringBuffer();
			if (gObclass != null) {
				mappedLogicalAttribute.append(gObclass).append(":");
			}
			// Builds the logical key, e.g. gObclass "g" and objectclass "o" give
			// "g:o:PRINCIPAL_RELATION_PARENT_ATTRIBUTE".
			mappedLogicalAttribute.append(objectclass).append("PRINCIPAL_RELATION_PARENT_ATTRIBUTE");

			if (trace.beInfo()) {
				StringBuffer sb = new StringBuffer();
				sb.append("trying to read the membership attribute from the principal;");
				sb.append("memberShip attribute : ");
				sb.append(
					getPhysicalAttribute(
						IDParts[0],
						"com.sap.security.core.usermanagement.relation",
						mappedLogicalAttribute.toString()));
				sb.append(";principal is ").append(orgid);
				trace.infoT(mn, sb.toString());
			}

			if (orgid != null) {
				try {
					Name _base = _centralNameParser.parse((String) mm_principalPaths.get(IDParts[0]));
					Name _principalID = _centralNameParser.parse(orgid);
					// The attribute read uses a name relative to the configured path of the type.
					// A parse failure leaves name null, and the method then returns null.
					name = JNDIUtils.getRelativeBase(_principalID, _base);
				} catch (NamingException e) {
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb.append("naming exception when trying to parse id ").append(orgid);
						sb.append(" Exception ").append(e.getMessage());
						trace.warningT(mn, sb.toString());
					}
				}
			}

			if (name != null) {

				String cacheKey = member + "_parents";

				parentsOfPrincipal = (Vector) search_cache.get(cacheKey);

				if (parentsOfPrincipal != null) {
					if (trace.beInfo()) {
						trace.infoT(mn, "parents for " + member + " found in cache");
					}
					return parentsOfPrincipal;
				}

				parentsOfPrincipal = new Vector();

				if (trace.beInfo()) {
					trace.infoT(mn, "parents not found in cache for " + member);
				}

				boolean success = false;
				int count = 0;

				// Each attempt passes its number to getConnection. Connection failures are retried
				// and become a PersistenceException only on the last attempt. Other naming errors
				// are logged and retried without caching.
				while (!success && count < mm_action_retrial) {
					count++;
					InitialDirContext ctx = null;
					boolean destroyContext = false;
					try {
						String physAttr =
							getPhysicalAttribute(
								IDParts[0],
								"com.sap.security.core.usermanagement.relation",
								mappedLogicalAttribute.toString());

						// we may have to remove a prefix from the physAttr
						physAttr = getRealPhysicalAttribute(physAttr);
						String attr[] = new String[] { physAttr };

						if (trace.beDebug()) {
							StringBuffer sb = new StringBuffer();
							sb.append("looking for attribute ").append(attr[0]);
							sb.append(" for principal ").append(orgid);
							trace.debugT(mn, sb.toString());
						}

						ctx = _manager.getConnection(mn, IDParts[0], count);
						Attributes parentAttributes = null;
						try {
							long time = 0;
							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis();
								StringBuffer sb = new StringBuffer();
								sb.append("searchPrincipalDatabag(): ldap access at ").append(time);
								sb.append("\n\twith getAttributes at base ").append(name);
								sb.append("\n\twith attribute ").append(attr[0]);
								aa.print(sb.toString());
							}
							parentAttributes = ctx.getAttributes(name, attr);
							if (props.getBoolean("ume.ldap.record_access", false)) {
								time = System.currentTimeMillis() - time;
								aa.print(mn + ": returning from ldap after " + time + " ms");
							}
						} catch (ServiceUnavailableException e) {
							// something is wrong
							destroyContext = true;
							// release this context, it is not reusable
							throw e;
						} catch (InterruptedNamingException e) {
							// something is wrong
							destroyContext = true;
							// release this context, it is not reusable
							throw e;
						} catch (CommunicationException ce) {
							destroyContext = true;
							throw ce;
						} catch (NoInitialContextException ce) {
							destroyContext = true;
							throw ce;
						} finally {
							if (ctx != null) {
								_manager.releaseConnection(IDParts[0], ctx, destroyContext);
							}
						}

						NamingEnumeration _attrs = parentAttributes.getAll();
						try {
							// Only the first returned attribute is read, since only one attribute
							// was requested.
							if (_attrs.hasMore()) {
								Attribute oneAttribute = (Attribute) _attrs.next();
								NamingEnumeration allmembers = oneAttribute.getAll();
								while (allmembers.hasMore()) {
									String mem = (String) allmembers.next();
									mem = JNDIUtils.specialHandlingMSADS(mem);
									mem = convertDNintoUMEID(mem, type);
									// Values that convertDNintoUMEID cannot map are skipped.
									if (mem != null) {
										parentsOfPrincipal.add(mem);
										if (trace.beDebug()) {
											trace.debugT(
												mn,
												"adding parent " + mem + " for " + member);
										}
									}
								}
							}
						} catch (PartialResultException e) {
							// search was followed by continuation reference
							if (trace.beInfo()) {
								StringBuffer sb = new StringBuffer();
								sb.append("Partial result exception while processing attribute values ");
								sb.append(" Exception ").append(e.getMessage());
								trace.infoT(mn, sb.toString());
							}
						}

						// A clone is cached so that changes to the returned Vector do not alter
						// the cache entry.
						search_cache.put(cacheKey, parentsOfPrincipal.clone());

						success = true;
						return parentsOfPrincipal;

					} catch (ServiceUnavailableException e) {
						if (trace.beInfo()) {
							trace.infoT(
								mn,
								"Service Unavailable Exception, closing used context, check availability of LDAP server",
								e);
						}

						destroyContext = true;

						if (count == mm_action_retrial) {
							// something is wrong
							throw new PersistenceException(e);
						}
					} catch (InterruptedNamingException e) {
						// something is wrong
						if (trace.beInfo()) {
							trace.infoT(
								mn,
								"Interrupted Naming Exception, closing used context, check availability of LDAP server",
								e);
						}
						destroyContext = true;
						if (count == mm_action_retrial) {
							// something is wrong
							throw new PersistenceException(e);
						}
					} catch (CommunicationException ce) {
						if (trace.beInfo()) {
							trace.infoT(
								mn,
								"CommunicationException: destroying context " + ce.getMessage());
						}
						destroyContext = true;
						if (count == mm_action_retrial) {
							// something is wrong
							throw new PersistenceException(ce);
						}
					} catch (NoInitialContextException ce) {
						if (trace.beInfo()) {
							trace.warningT(
								mn,
								"NoInitialContextException: destroying context " + ce.getMessage());
						}
						destroyContext = true;
						if (count == mm_action_retrial) {
							// something is wrong
							throw new PersistenceException(ce);
						}
					} catch (NamingException ne) {
						trace.warningT(mn, "Naming exception when searching for parents ", ne);
					} catch (Exception e) {
						trace.warningT(mn, "Exception when searching for parents ", e);
					}
				}
				return parentsOfPrincipal;
			}
			return parentsOfPrincipal;
		}

	/**
	 * Finds principals of the given type whose member attribute holds this member's DN, using a
	 * subtree search. Results are cached by filter. Returns null when the DN cannot be found.
	 */
	private Vector searchParentsOfPrincipal(
		String member,
		String type,
		int operator,
		int criteriaLimit,
		SearchCriteria criteria)
			throws PersistenceException {
		String mn = "searchParentsOfPrincipal";

		Vector foundIDs = new Vector();
		StringBuffer _filter = new StringBuffer();

		String[] IDParts = splitPrincipalDatabagID(member);
		String orgid = IDParts[2];
		ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);
		if (uniAttr != null) {
			orgid = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
		}
		if (orgid == null) {
			if (trace.beInfo()) {
				trace.infoT(mn, "can not search parents of distinguished name = null");
			}
			return null;
		}

		String physAttribute =
			getPhysicalAttribute(type, "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");

		// The DN is converted and escaped in this order before it goes into the filter. Reordering
		// changes which characters end up escaped.
		orgid = JNDIUtils.specialHandlingBackMSADS(orgid);
		orgid = JNDIUtils.escapeBothBackSlash(orgid);
		orgid = JNDIUtils.escForSearchFilter(orgid);
		orgid = JNDIUtils.unescapeSlash(orgid);

		// Operator 0 escapes wildcards so the DN matches exactly. Operator 1 keeps them. Any other
		// operator is only logged and behaves like 1.
		if (operator == ISearchAttribute.EQUALS_OPERATOR) {
			orgid = escapeWildCards(orgid);
		} else if (operator != ISearchAttribute.LIKE_OPERATOR) {
			if (trace.beInfo()) {
				trace.infoT(mn, "unsupported search operator " + operator);
			}
		}

		_filter.append("(").append(physAttribute).append("=");

		_filter.append(orgid).append(")");

		// assume there is only one objectclass for each type
		Vector objectclasses = (Vector) mm_principalObjectclasses.get(type);
		// Only the first objectclass of the type is used. An empty list throws here.
		String objectclass = (String) objectclasses.firstElement();
		String tmp = _filter.toString();
		_filter = new StringBuffer();
		// E.g. attribute "member", objectclass "groupOfNames" and DN "cn=a,o=b" give
		// "(&(objectclass=groupOfNames)(member=cn=a,o=b))".
		_filter.append("(&(objectclass=").append(objectclass).append(")").append(tmp).append(")");

		boolean success = false;
		int count = 0;

		IUMParameters props = UMFactory.getProperties();

		while (!success && count < mm_action_retrial) {
			InitialDirContext ctx = null;
			count++;
			Vector _retAttribs = new Vector();
			_retAttribs.add("objectclass");
			ArrayList uniqueAttributes = (ArrayList) mm_principalUniqueAttributes.get(type);
			if (uniqueAttributes != null)
				_retAttribs.add(uniqueAttributes.get(0));

			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setDerefLinkFlag(false);
			sc.setReturningAttributes((String[]) _retAttribs.toArray(new String[0]));

			// An empty base searches from the root of the connection's context.
			String base = "";

			// The criteria limit applies only when it is positive and below the configured size
			// limit. Otherwise the configured limit is used.
			if (criteriaLimit > 0 && criteriaLimit < mm_size_limit)
				sc.setCountLimit(criteriaLimit);
			else {
				sc.setCountLimit(mm_size_limit);
			}

			sc.setTimeLimit(mm_time_limit);

			// The key depends only on the filter, so searches with different limits share one
			// cache entry.
			String cachekey = new StringBuffer().append("parents_of_").append(_filter.toString()).toString();

			SearchCacheEntry entry = (SearchCacheEntry) search_cache.get(cachekey);
			boolean destroyContext = false;

			if (entry == null) {
				if (trace.beInfo()) {
					trace.infoT(
						mn,
						"Nothing found in cache, search filter is "
							+ _filter.toString()
							+ " base is "
							+ base);
				}
				try {
					ctx = _manager.getConnection("doSearch", type, count);
					long time = 0;
					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis();
						StringBuffer sb = new StringBuffer();
						sb.append(mn + ": ldap access at ").append(time);
						sb.append("\n\twith search  base:").append(base);
						sb.append("\n\tsearchfilter:").append(_filter.toString());
						aa.print(sb.toString());
					}

					NamingEnumeration sResults = ctx.search(base, _filter.toString(), sc);

					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis() - time;
						aa.print(mn + ": returning from ldap after:" + time + " ms");
					}

					while ((sResults != null) && (sResults.hasMore())) {
						SearchResult sr = (SearchResult) sResults.next();
						// The search result names are relative to the base. Each name is joined
						// with the configured path below.
						sr.setRelative(true);
						String completeName = null;
						String srName = sr.getName(); // with the MS ADS we may have to add the path
						srName = JNDIUtils.removeQuotes(srName);

						srName = JNDIUtils.specialHandlingBackMSADS(srName);
						srName = JNDIUtils.specialHandlingMSADS(srName);

						String path = (String) mm_principalPaths.get(type);
						// E.g. name "cn=x" and path "ou=g,o=c" give "cn=x,ou=g,o=c". If either
						// part is empty, the other part is used alone.
						if (path.length() > 0 && srName.length() > 0) {
							completeName = srName + "," + path;
						} else if (path.length() == 0) {
							completeName = srName;
						} else if (srName.length() == 0) {
							completeName = path;
						}

						if (completeName != null) {
							// now read the unique ID
							ArrayList _uniAttr = (ArrayList) mm_principalUniqueAttributes.get(type);
							// When a unique attribute is configured, the ID is its first value,
							// lower-cased in case-insensitive mode. Entries without a value are
							// skipped.
							if (_uniAttr != null) {
								String uniAttrName = (String) _uniAttr.get(0);
								Attribute uniAttribute = sr.getAttributes().get(uniAttrName);
								if (uniAttribute != null) {
									NamingEnumeration vals = uniAttribute.getAll();
									if (vals.hasMore()) {
										completeName = (String) vals.next();
										if (!caseSensitive) {
											completeName = completeName.toLowerCase();
										}
									} else {
										completeName = null;
									}
								} else {
									completeName = null;
								}
							}
							if (completeName != null) {
								foundIDs.add(getUMID(type, completeName));
							}
						}
					}
					success = true;
				} catch (SizeLimitExceededException se) {
					// IDs found before the limit was hit are kept and cached along with the error
					// status.
					criteria.errorOccurred(4);
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Size limit reached when searching with searchfilter ");
						sb.append(_filter.toString()).append("; Exception: ").append(se.getMessage());
						trace.warningT(mn, sb.toString());
					}

				} catch (TimeLimitExceededException te) {
					criteria.errorOccurred(8);
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Time limit reached when searching with searchfilter ");
						sb.append(_filter.toString()).append("; Exception: ").append(te.getMessage());
						trace.warningT(mn, sb.toString());
					}
				} catch (PartialResultException pe) {
					if (trace.beInfo()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Partial result exception when searching with searchfilter ");
						sb.append(_filter.toString()).append(" Exception ").append(pe.getMessage());
						trace.infoT(mn, sb.toString());
					}

				} catch (ServiceUnavailableException e) {
					if (trace.beInfo()) {
						trace.infoT(
							mn,
							"Service Unavailable Exception, closing used context, check availability of LDAP server",
							e);
					}
					destroyContext = true;

					if (count == mm_action_retrial) {
						// something is wrong
						throw new PersistenceException(e);
					}
				} catch (InterruptedNamingException e) {
					// something is wrong
					if (trace.beInfo()) {
						trace.infoT(
							mn,
							"Interrupted Naming Exception, closing used context, check availability of LDAP server",
							e);
					}
					destroyContext = true;
					if (count == mm_action_retrial) {
						// something is wrong
						throw new PersistenceException(e);
					}
				} catch (CommunicationException ce) {
					destroyContext = true;
					if (trace.beInfo()) {
						trace.infoT(mn, "Communication exception, destroying corrupt context");
					}
					if (count == mm_action_retrial) {
						throw new PersistenceException(ce);
					}
				} catch (NoInitialContextException ce) {
					destroyContext = true;
					if (trace.beInfo()) {
						trace.infoT(mn, "No initial context exception, destroying corrupt context");
					}
					if (count == mm_action_retrial) {
						throw new PersistenceException(ce);
					}
				} catch (NamingException e) {
					// something is wrong
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb
							.append("Naming Exception when searching for parents for a principal with searchfilter ");
						sb.append(_filter.toString());
						trace.warningT(mn, sb.toString(), e);
					}

				} catch (Exception e) {
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Exception when searching for parents for a principal with searchfilter ");
						sb.append(_filter.toString());
						trace.warningT(mn, sb.toString(), e);
					}

				} finally {
					if (ctx != null) {
						_manager.releaseConnection(type, ctx, destroyContext);
					}
				}

				// Whatever was collected on this attempt is cached with the current status of the
				// criteria and returned.
				search_cache.put(cachekey, new SearchCacheEntry(foundIDs, criteria.getSearchStatus()));
				return foundIDs;

			} else {
				if (trace.beInfo()) {
					trace.infoT(mn, "parents found in cache for " + member);
				}

				// A clone is returned so callers cannot change the cached list.
				return (Vector) entry.getResultsIDs().clone();
			}
		}
		return foundIDs;
	}

    /**
     * Turns the criteria into one LDAP filter and merges in results that need no filter (group
     * membership, derived parents, user accounts, bridge DNs). Returns null when no criterion
     * applied to this data source. Otherwise it returns the merged IDs with blocked principals
     * removed, and those IDs are also cached.
     */
    public Vector searchPrincipalDatabags(SearchCriteria criteria) throws PersistenceException {
        String mn = "searchPrincipalDatabag";
        boolean destroyContext = false;

        if (trace.bePath()) {
            trace.entering(mn, new Object[]{criteria});
        }

        Vector bArrays = new Vector();
        // Starts at -1 so the first certificate gets placeholder {0}, which indexes bArrays
        // element 0.
        int bCount = -1;
        boolean pagedSearch = false;

        Vector foundIDs = new Vector();
        Vector foundParentIDs = new Vector();
        boolean parentsFound = false;
        boolean pleaseSearch = false;

        Vector groupMemberShip = new Vector();
        boolean groupMemberShipSearch = false;
        Vector accountForUserID = new Vector();
        boolean accountForUserIDSearch = false;
        Vector dnBridgeSearchIDs = new Vector();
        boolean dnBridgeSearch = false;
        int elementCount = 0;
        String myDomain = null;

        // Entered whenever lazyInitialisation is set, whatever isInitialized says. Group searches
        // then return an empty Vector, not null. Other types retry the connection manager and
        // throw if that fails.
        if (!isInitialized || lazyInitialisation) {
            trace.errorT(mn, "data source is not initialized");
            if (!lazyInitialisation) {
                trace.logErrorT("DataSource {0}: Data source is not initialized", new Object[]{getId()});
                throw new PersistenceException("data source " + getId() + " not initialized");
            }
            if (criteria.getPrincipalType().equals("GRUP")) {
                if (trace.beWarning())
                    trace.warningT(mn, "Lazy initialisation failed: returning empty search result for group search");
                return new Vector();
            }
            if (!reinitializeConnectionManager()) {
                trace.logErrorT("DataSource {0}: Data source is not initialized", new Object[]{getId()});
                throw new PersistenceException("data source " + getId() + " not initialized");
            }
            if (trace.beWarning())
                trace.warningT(mn, "connection manager initialized");
        }
        String type = criteria.getPrincipalType();
        // A paged search is only done if the data source also has mm_extendedSearchEnabled (see
        // the branch before performExtendedSearch).
        pagedSearch = criteria.extendedSearch();
        if (trace.beWarning()) {
            trace.warningT(mn, "Paged search is enabled with criteria {0}, extended search possible {1}", new Object[]{criteria, new Boolean(mm_extendedSearchEnabled)});
        }

        Vector objectclasses = (Vector) mm_principalObjectclasses.get(type);
        // With several objectclasses for the type, one combined filter is not built. Each
        // criterion is searched on its own and the results are merged. This path returns early, so
        // its results are never cached.
        if (objectclasses != null && objectclasses.size() > 1) {
            if (trace.beInfo())
                trace.infoT(mn, "multiple objectclasses defined: switch to search with different objectclasses");
            Vector mfoundIDS = null;
            SearchCriteria crit;
            for (int i = 0; i < criteria.getElementSize(); i++) {
                crit = new SearchCriteria(criteria.isOrMode(), criteria.getPrincipalType());
                ISearchAttribute sa = criteria.getAttribute(i);
                // The principal type criterion is skipped here, since
                // searchWithMultipleObjectClasses is only called per remaining criterion.
                if (!sa.getAttributeNameSpace().equals("com.sap.security.core.usermanagement") || !sa.getAttributeName().equals("PRINCIPAL_TYPE_ATTRIBUTE")) {
                    // Operator codes: 0 equals, 2 greater than, 3 less than. Every other code, 1
                    // included, becomes a like element.
                    switch (sa.getOperator()) {
                        case ISearchAttribute.EQUALS_OPERATOR:
                            crit.addEqualsElement(sa.getAttributeNameSpace(), sa.getAttributeName(), sa.getAttributeValue(), sa.isCaseSensitive());
                            break;
                        case ISearchAttribute.GREATER_THAN_OPERATOR:
                            crit.addGreaterThanElement(sa.getAttributeNameSpace(), sa.getAttributeName(), sa.getAttributeValue(), sa.isCaseSensitive());
                            break;
                        case ISearchAttribute.LESS_THAN_OPERATOR:
                            crit.addLessThanElement(sa.getAttributeNameSpace(), sa.getAttributeName(), sa.getAttributeValue(), sa.isCaseSensitive());
                            break;
                        default:
                            crit.addLikeElement(sa.getAttributeNameSpace(), sa.getAttributeName(), sa.getAttributeValue(), sa.isCaseSensitive());
                            break;
                    }
                    Vector tempElements = searchWithMultipleObjectClasses(crit);

                    if (tempElements != null) {
                        // The last argument is false while the first vector is only the empty
                        // start, and true once it holds an earlier result. The merges near the end
                        // pass pleaseSearch the same way.
                        if (mfoundIDS == null)
                            mfoundIDS = mixupResults(new Vector(), tempElements, criteria.isOrMode(), false);
                        else
                            mfoundIDS = mixupResults(mfoundIDS, tempElements, criteria.isOrMode(), true);
                    }
                }
            }
            mfoundIDS = removeBlockedPrincipals(mfoundIDS);

            return mfoundIDS;
        }

        int criteriaCount = criteria.getElementSize();
        StringBuffer _filter = new StringBuffer();
        for (int i = 0; i < criteriaCount; i++) {
            ISearchAttribute sElement = criteria.getAttribute(i);
            String namespace = sElement.getAttributeNameSpace();
            String attributeName = sElement.getAttributeName();
            int op = sElement.getOperator();
            Object value = sElement.getAttributeValue();
            boolean membership = false;


            // Member-of search for groups. The member ID splits into type [0], data source ID [1]
            // and unique name [2]. Only members stored in this data source are handled.
            if (attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && namespace.equals("com.sap.security.core.usermanagement.relation") && type.equals("GRUP") && feelsResponsible(type, namespace, attributeName)) {
                String member = (String) sElement.getAttributeValue();
                String[] IDParts = splitPrincipalDatabagID(member);
                if (IDParts[1].equals(getId())) {
                    String dn = IDParts[2];
                    if (mm_principalUniqueAttributes.get(IDParts[0]) != null && ((ArrayList) mm_principalUniqueAttributes.get(IDParts[0])).size() > 0)
                        dn = getDNfromID((ArrayList) mm_principalUniqueAttributes.get(IDParts[0]), IDParts[2], IDParts[0]);
                    if (dn != null) {
                        String objectclass = "";
                        Vector _objectclasses = (Vector) mm_principalObjectclasses.get(IDParts[0]);
                        // The parent attribute is looked up per objectclass
                        // ("oc:PRINCIPAL_RELATION_PARENT_ATTRIBUTE") only for non-group members
                        // whose type has several objectclasses.
                        if (_objectclasses.size() > 1 && !IDParts[0].equals("GRUP"))
                            objectclass = getObjectclass(IDParts[0], dn) + ":";
                        StringBuffer attributeToCheck = new StringBuffer();
                        attributeToCheck.append(objectclass);
                        attributeToCheck.append("PRINCIPAL_RELATION_PARENT_ATTRIBUTE");
                        // If the member's own type maps a parent attribute, the parents are read
                        // from the member entry. Otherwise, if the group type maps it, groups are
                        // searched for the member. Either way membership is set, so the criterion
                        // is not also added to the filter below.
                        if (!getPhysicalAttribute(IDParts[0], namespace, attributeToCheck.toString()).equals("*null*")) {
                            membership = true;
                            Vector parentsOfPrincipal = readParentsOfPrincipal(IDParts, member, type, null);
                            if (parentsOfPrincipal != null) {
                                groupMemberShip = mixupResults(groupMemberShip, parentsOfPrincipal, criteria.isOrMode(), groupMemberShipSearch);
                                groupMemberShipSearch = true;
                            }
                        } else if (!getPhysicalAttribute(type, namespace, attributeToCheck.toString()).equals("*null*")) {
                            membership = true;
                            Vector parentsOfPrincipal = searchParentsOfPrincipal(member, type, op, criteria.getSearchSizeLimit(), criteria);
                            if (parentsOfPrincipal != null) {
                                groupMemberShip = mixupResults(groupMemberShip, parentsOfPrincipal, criteria.isOrMode(), groupMemberShipSearch);
                                groupMemberShipSearch = true;
                            }
                        }
                    } else if (trace.beInfo()) {
                        trace.infoT(mn, "Calculated distinguished name is null for {0}; ignored", new Object[]{member});
                    }
                }
            }

            // The else further down pairs with the inner instanceof test, not with this if.
            if (!membership && feelsResponsible(type, namespace, attributeName))
                if (!(value instanceof String)) {
                    // The only non-string value handled is a certificate on a user account. Its
                    // encoded bytes go into bArrays, and the filter gets a JNDI argument
                    // placeholder, e.g. "(attr={0})" for the first and "(attr={1})" for the
                    // second. If encoding fails, the criterion is dropped and only traced.
                    if (type.equals("UACC") && namespace.equals("com.sap.security.core.usermanagement") && attributeName.equals("javax.servlet.request.X509Certificate")) {
                        String physAttribute = getPhysicalAttribute(type, namespace, attributeName);
                        if (!physAttribute.equals("*null*")) {
                            X509Certificate cert = (X509Certificate) value;
                            byte _value[] = null;
                            try {
                                _value = cert.getEncoded();
                                bArrays.add(_value);
                                bCount++;
                                _filter.append("(").append(physAttribute).append("=");
                                _filter.append("{").append(bCount).append("})");
                                elementCount++;
                                pleaseSearch = true;
                            } catch (CertificateEncodingException e) {
                                trace.errorT(mn, "Error getting byte[] from certificate, could not search for the useraccount", e);
                            }
                        }
                    }
                } else {
                    String physAttribute = getPhysicalAttribute(type, namespace, attributeName);
                    // "*null*" means the attribute has no physical mapping. Such criteria skip the
                    // filter and go to the special cases after this switch.
                    if (!physAttribute.equals("*null*"))
                        switch (op) {
                            case ISearchAttribute.EQUALS_OPERATOR:
                                // IDs from another data source are dropped. So are IDs whose
                                // unique part has upper case when the source is not case
                                // sensitive.
                                if (attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") || attributeName.equals("userid")) {
                                    String[] iDParts = splitPrincipalDatabagID((String) value);
                                    if (iDParts[1].equals(getId()) && (caseSensitive || iDParts[2].equals(iDParts[2].toLowerCase()))) {
                                        String IDParts[] = splitPrincipalDatabagID((String) value);
                                        String _dnID = IDParts[2];
                                        ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0]);
                                        if (uniAttr != null)
                                            _dnID = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
                                        if (_dnID != null) {
                                            if (attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                                                _dnID = JNDIUtils.specialHandlingBackMSADS(_dnID);
                                                _dnID = JNDIUtils.escapeBothBackSlash(_dnID);
                                            }
                                            _dnID = JNDIUtils.escForSearchFilter(_dnID);
                                            _dnID = JNDIUtils.unescapeSlash(_dnID);
                                            // Only equality branches call escapeWildCards. Case 1
                                            // leaves it out, and that is all that separates a like
                                            // search from an equality search here.
                                            _dnID = escapeWildCards(_dnID);
                                            _filter.append("(").append(physAttribute).append("=");
                                            _filter.append(_dnID).append(")");
                                            elementCount++;
                                            pleaseSearch = true;
                                        }
                                    }
                                } else if (mm_multiDomainEnabled && attributeName.equals("j_user") && ((String) value).indexOf("\\") != -1) {
                                    String domain = ((String) value).substring(0, ((String) value).indexOf("\\"));
                                    String _logonid = ((String) value).substring(((String) value).indexOf("\\") + 1, ((String) value).length());
                                    if (isDomainAllowed(domain)) {
                                        _logonid = JNDIUtils.escapeAttributeValue(_logonid);
                                        _logonid = JNDIUtils.escForSearchFilter(_logonid);
                                        _logonid = escapeWildCards(_logonid);
                                        String changedPhysicalAttribute = getPhysicalAttribute("UACC", "com.sap.security.core.usermanagement", "domain_j_user");
                                        _filter.append("(").append(changedPhysicalAttribute).append("=");
                                        _filter.append(_logonid).append(")");
                                        if (myDomain == null)
                                            myDomain = domain;
                                        elementCount++;
                                        pleaseSearch = true;
                                    }
                                } else
                                if ((attributeName.equals("PRINCIPAL_CREATION_DATE") || attributeName.equals("PRINCIPAL_MODIFY_DATE")) && namespace.equals("com.sap.security.core.usermanagement")) {
                                    // Dates arrive as milliseconds and are converted for the
                                    // server type without escaping. A null conversion drops the
                                    // criterion.
                                    value = JNDIUtils.convertMillisToUTC((String) value, mm_serverType);
                                    if (value != null) {
                                        _filter.append("(").append(physAttribute).append("=");
                                        _filter.append((String) value).append(")");
                                        elementCount++;
                                        pleaseSearch = true;
                                    }
                                } else {
                                    value = JNDIUtils.escapeAttributeValue((String) value);
                                    value = JNDIUtils.escForSearchFilter((String) value);
                                    value = escapeWildCards((String) value);
                                    _filter.append("(").append(physAttribute).append("=");
                                    _filter.append((String) value).append(")");
                                    elementCount++;
                                    pleaseSearch = true;
                                }
                                break;

                            // Like search: escaped, but wildcards in the caller's value pass
                            // through.
                            case ISearchAttribute.LIKE_OPERATOR:
                                _filter.append("(").append(physAttribute).append("=");
                                value = JNDIUtils.escapeAttributeValue((String) value);
                                value = JNDIUtils.escForSearchFilter((String) value);
                                _filter.append((String) value).append(")");
                                elementCount++;
                                pleaseSearch = true;
                                break;

                            // LDAP filters have no strict greater-than, so this matches values
                            // equal to the bound as well.
                            case ISearchAttribute.GREATER_THAN_OPERATOR:
                                if ((attributeName.equals("PRINCIPAL_CREATION_DATE") || attributeName.equals("PRINCIPAL_MODIFY_DATE")) && namespace.equals("com.sap.security.core.usermanagement"))
                                    value = JNDIUtils.convertMillisToUTC((String) value, mm_serverType);
                                else {
                                    value = JNDIUtils.escapeAttributeValue((String) value);
                                    value = JNDIUtils.escForSearchFilter((String) value);
                                }
                                if (value != null) {
                                    _filter.append("(").append(physAttribute).append(">=");
                                    _filter.append((String) value).append(")");
                                    elementCount++;
                                    pleaseSearch = true;
                                }
                                break;

                            // Likewise, less than is sent as <=, which includes the bound.
                            case ISearchAttribute.LESS_THAN_OPERATOR:
                                if ((attributeName.equals("PRINCIPAL_CREATION_DATE") || attributeName.equals("PRINCIPAL_MODIFY_DATE")) && namespace.equals("com.sap.security.core.usermanagement"))
                                    value = JNDIUtils.convertMillisToUTC((String) value, mm_serverType);
                                else {
                                    value = JNDIUtils.escapeAttributeValue((String) value);
                                    value = JNDIUtils.escForSearchFilter((String) value);
                                }
                                if (value != null) {
                                    _filter.append("(").append(physAttribute).append("<=");
                                    _filter.append((String) value).append(")");
                                    elementCount++;
                                    pleaseSearch = true;
                                }
                                break;

                            default:
                                if (trace.beWarning())
                                    trace.warningT(mn, (new StringBuffer()).append("Ignoring unsupported search operator ").append(op).toString());
                                break;
                        }
                    else
                    if (type.equals("UACC") && attributeName.equals("userid") && mm_userAsUseraccount) {
                        String user = (String) sElement.getAttributeValue();
                        String[] IDParts = splitPrincipalDatabagID(user);
                        String uniqueName = IDParts[2];
                        if (IDParts[1].equals(getId()) && (caseSensitive || IDParts[2].equals(IDParts[2].toLowerCase()))) {
                            accountForUserIDSearch = true;
                            StringBuffer sb = new StringBuffer();
                            sb.append("UACC").append(".");
                            sb.append(IDParts[1]).append(".");
                            if (caseSensitive)
                                sb.append(IDParts[2]);
                            else
                                sb.append(IDParts[2].toLowerCase());
                            accountForUserID.add(sb.toString());
                        } else if (trace.beInfo()) {
                            trace.infoT(mn, (new StringBuffer()).append("User account ").append(IDParts[2]).append(" is not on data souce ").append(getId()).toString());
                        }
                    } else if (attributeName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && type.equals("GRUP") && mm_flatUserGroupHierachy != 0 && op == ISearchAttribute.EQUALS_OPERATOR && (caseSensitive || splitPrincipalDatabagID((String) value)[2].equals(splitPrincipalDatabagID((String) value)[2].toLowerCase()))) {
                        String _value = (String) value;
                        String _internalDN = splitPrincipalDatabagID(_value)[2];
                        String _datasourceID = splitPrincipalDatabagID(_value)[1];
                        String _type = splitPrincipalDatabagID(_value)[0];
                        ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(_type);
                        if (uniAttr != null)
                            _internalDN = getDNfromID(uniAttr, _internalDN, _type);
                        String _path = (String) mm_principalPaths.get(type);
                        if (_internalDN != null && !_path.equalsIgnoreCase(_internalDN) && _path.length() < _internalDN.length()) {
                            Name newDN = null;
                            String DNtoCheck = null;
                            try {
                                if (getId().equals(_datasourceID)) {
                                    newDN = _centralNameParser.parse(_internalDN);
                                    // Drops the member's own RDN, e.g. "cn=u1,ou=g1,o=x" becomes
                                    // "ou=g1,o=x".
                                    newDN = newDN.getPrefix(newDN.size() - 1);
                                    DNtoCheck = newDN.toString();
                                    if (DNtoCheck != null && _path.length() <= DNtoCheck.length()) {
                                        // Walks up one RDN at a time until a local group is found
                                        // or the DN is empty. At most one parent is added.
                                        for (; !checkGroupLocal(DNtoCheck) && DNtoCheck.length() > 0; DNtoCheck = newDN.toString()) {
                                            newDN = _centralNameParser.parse(DNtoCheck);
                                            newDN = newDN.getPrefix(newDN.size() - 1);
                                        }

                                        if (checkGroupLocal(DNtoCheck) && DNtoCheck.length() > 0) {
                                            ArrayList _uniAttr = (ArrayList) mm_principalUniqueAttributes.get("GRUP");
                                            if (_uniAttr != null)
                                                DNtoCheck = getIDFromDN(DNtoCheck, "GRUP");
                                            if (DNtoCheck != null) {
                                                foundParentIDs.add(getUMID(type, DNtoCheck));
                                                parentsFound = true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                if (trace.beWarning())
                                    trace.warningT(mn, (new StringBuffer()).append("Exception when trying to parse dn ").append(DNtoCheck).toString(), e);
                            }
                        }
                    } else if (attributeName.equals("dn") && namespace.equals("com.sap.security.core.bridge") && op == ISearchAttribute.EQUALS_OPERATOR && type.equals("GRUP")) {
                        String _value = (String) value;
                        if (checkGroupLocal(_value)) {
                            String newid = convertDNintoUMEID(_value, type);
                            if (newid != null) {
                                dnBridgeSearchIDs.add(newid);
                                dnBridgeSearch = true;
                            } else {
                                trace.logWarningT("Could not create id from dn {0}, please check trace file", new Object[]{_value});
                                trace.warningT(mn, (new StringBuffer()).append("Could not create id from dn ").append(_value).append(" for type ").append(type).toString());
                            }
                        }
                    }
                }
        }

        StringBuffer _completeFilter = new StringBuffer();
        if (_filter.length() > 0) {
            // One element is used as is. Several are wrapped by mode, e.g. "(&(a=1)(b=2))" or
            // "(|(a=1)(b=2))".
            if (elementCount > 1)
                if (criteria.isOrMode())
                    _completeFilter.append("(|").append(_filter.toString()).append(")");
                else
                    _completeFilter.append("(&").append(_filter.toString()).append(")");
            else
                _completeFilter.append(_filter.toString());
        }


        StringBuffer searchFilter = new StringBuffer();
        // Opens an outer AND with the first objectclass only. It is closed after the criteria,
        // e.g. "(&(objectclass=oc)(cn=a))".
        if (objectclasses != null && objectclasses != null)
            searchFilter.append("(&(objectclass=").append((String) objectclasses.firstElement()).append(")");
        // Excludes users that match any configured pair. {x=[1,2]} gives "(!(|(x=1)(x=2)))", which
        // is ANDed with the criteria filter. Configured values are appended unescaped.
        if (type.equals("USER") || type.equals("UACC"))
            if (mm_userFilter != null) {
                StringBuffer userfilter = new StringBuffer("(!(|");
                for (Enumeration filterKeys = mm_userFilter.keys(); filterKeys.hasMoreElements(); ) {
                    String key = (String) filterKeys.nextElement();
                    Vector values = (Vector) mm_userFilter.get(key);
                    for (int a = 0; a < values.size(); a++)
                        userfilter.append("(").append(key).append("=").append(values.elementAt(a)).append(")");

                }

                userfilter.append("))");
                String _searchFilter = _completeFilter.toString();
                _completeFilter = new StringBuffer();
                _completeFilter.append("(&").append(_searchFilter).append(userfilter).append(")");
            }

        searchFilter.append(_completeFilter.toString());
        searchFilter.append(")");
        String base = "";
        InitialDirContext ctx = null;
        SearchControls sc = null;
        String physDescription = getPhysicalAttribute(type, "com.sap.security.core.usermanagement", "description");

        UMFactory.getProperties();
        // LDAP is only queried if at least one criterion reached the filter. Otherwise foundIDs
        // stays an empty Vector for the merges below.
        if (pleaseSearch) {
            Vector retAttr = (Vector) mm_principalNamingAttributes.get(type);
            Vector _myRetAttributes = new Vector();
            if (retAttr != null && retAttr.size() > 0) {
                for (int i = 0; i < retAttr.size(); i++)
                    _myRetAttributes.add((String) retAttr.elementAt(i));

            }
            if (type.equals("UACC") && physDescription != null && !physDescription.equals("*null*"))
                _myRetAttributes.add(physDescription);
            // Only the first unique attribute is requested.
            if (mm_principalUniqueAttributes.get(type) != null)
                _myRetAttributes.add(((ArrayList) mm_principalUniqueAttributes.get(type)).get(0));
            String[] returningAttributes = new String[0];
            if (_myRetAttributes.size() > 0)
                returningAttributes = (String[]) _myRetAttributes.toArray(new String[0]);
            if (pagedSearch && mm_extendedSearchEnabled) {
                foundIDs = performExtendedSearch(type, criteria, returningAttributes, searchFilter.toString(), base, myDomain, bCount, bArrays, physDescription);
            } else {
                foundIDs = performSimpleSearch(type, criteria, returningAttributes, searchFilter.toString(), base, myDomain, bCount, bArrays, physDescription);
            }
        }

        // Each lookup kind is merged into the LDAP result in this fixed order, using the
        // criteria's AND/OR mode.
        if (groupMemberShipSearch)
            foundIDs = mixupResults(foundIDs, groupMemberShip, criteria.isOrMode(), pleaseSearch);
        if (parentsFound)
            foundIDs = mixupResults(foundIDs, foundParentIDs, criteria.isOrMode(), pleaseSearch);
        if (accountForUserIDSearch)
            foundIDs = mixupResults(foundIDs, accountForUserID, criteria.isOrMode(), pleaseSearch);
        if (dnBridgeSearch)
            foundIDs = mixupResults(foundIDs, dnBridgeSearchIDs, criteria.isOrMode(), pleaseSearch);
        if (trace.beInfo()) {
            StringBuffer sb = new StringBuffer("found principals: ");
            if (foundIDs != null && foundIDs.size() > 0) {
                for (int i = 0; i < foundIDs.size(); i++) {
                    sb.append((String) foundIDs.elementAt(i));
                    sb.append(",");
                }

            } else {
                sb.append("no results found");
            }
            trace.infoT(mn, sb.toString());
        }
        // Blocked principals are removed after tracing, so the trace also lists IDs that are
        // filtered out here.
        foundIDs = removeBlockedPrincipals(foundIDs);
        // null tells the caller this source handled none of the criteria. An empty Vector means it
        // searched and found nothing, and only that result is cached.
        if (!pleaseSearch && !parentsFound && !groupMemberShipSearch && !accountForUserIDSearch && !dnBridgeSearch)
            return null;
        putResultsIntoCache(foundIDs);
        return foundIDs;
    }

  private void putResultsIntoCache(Vector ids) {
    trace.entering("putResultsIntoVector");

      // Only small result sets (fewer than 10 IDs) are recorded as existing; a null vector is
      // ignored.
      if ((ids != null) &&(ids.size() < 10))
      {
        for (int i = 0; i < ids.size(); i++)
        {
          String key = "";
          key = (String)ids.elementAt(i) + ".exists";
          // Keys are lowercased so they match the lookup in principalDatabagExists.
          exist_cache.invalidate(key.toLowerCase());
          exist_cache.put(key.toLowerCase(), "true");
        }
      }

  }

  /**
  * if "or" is set, then just join the results to one big vector
  * otherwise make intersection of both
  */
  private Vector mixupResults(Vector result1, Vector result2, boolean or, boolean result1Found)
  {
    trace.entering("mixupResults");
    // Appends into result1 itself and keeps duplicates.
    if (or)
    {
      for (int i = 0; i < result2.size(); i++)
      {
        result1.add(result2.elementAt(i));
      }
      return result1;
    }
    else
    {
      Vector mixedIDs = new Vector();
      // Without a first result the intersection is just result2, returned as the same object, not
      // a copy.
      if (result1Found)
      {
        // Keeps the order of result1, including any duplicates that also occur in result2.
        for (int i = 0; i < result1.size(); i++)
        {
            if (result2.contains((result1.elementAt(i))))
            {
              mixedIDs.add(result1.elementAt(i));
            }
        }
      }
      else
      {
        mixedIDs = result2;
      }
      result1 = mixedIDs;
      return result1;
    }
  }


  public boolean principalDatabagExists(IPrincipalDatabag principal) throws PersistenceException
  {
    final String mn = "principalDatabagExists";
    if (trace.bePath())
      trace.entering("principalDatabagExists", new Object[] {principal});
    boolean principalExists = false;

    // The early returns before the lookup leave the existence cache unchanged; only the result at
    // the end is cached.
    if ((!isPrimary()))
    {
      trace.warningT(mn, "data source " + getId() + "is not primary, can not check existence");
      return false;
    }
    String uniqueID = principal.getUniqueID();
    if (uniqueID == null)
    {
      trace.errorT(mn, "principal is not bound to a datasource, unique is is null.");
      throw new PersistenceException("unique id is null");
    }
    String[] IDParts = principal.getIDParts();
    // in case this datasource is not case sensitive it should not try to read a different case ...
    if (!caseSensitive)
      if (!IDParts[2].equals(IDParts[2].toLowerCase()))
      {
        if (trace.beWarning())
          trace.warningT(mn, "principal id " + IDParts[2] + " is not completely in lower cases and is not created by this datasource");
        return false;
      }


    reinitialize();
    if (_blockedPrincipals.contains(uniqueID))
    {
      if (trace.beWarning())
        trace.warningT(mn, "principal is member of blocked principals and does not exist");
      return false;
    }
    if (this.isHomeForPrincipalDatabag((IInternalPrincipalDatabag)principal) &&
      (IDParts[1].equals(getId())))
    //if the dataSource is responsible for this type of user, find it
    {
      if (trace.beInfo())
        trace.infoT(mn, "data source is responsible for this type of principal and tries to find it"
          );
      //does this object exist in cache?
      String key = uniqueID + ".exists";
      String _checkExistence = (String)exist_cache.get(key.toLowerCase());
      if (trace.beInfo())
        trace.infoT(mn, "trying to read the entry from cache with key :" + key + " with value " + _checkExistence);
      if (_checkExistence != null)
      {
        if (trace.beInfo())
          trace.infoT(mn, "cache entry found for key " + key);
        // Only "true" and "false" are honoured; any other cached value falls through to a
        // directory read.
        if (_checkExistence.equals("true"))
        {
          return true;
        }
        else if (_checkExistence.equals("false"))
        {
          return false;
        }
      }
      if (trace.beInfo())
        trace.infoT(mn, "no cache entry found for key " + key);

      String orgid = IDParts[2];
      ArrayList uniAttr = (ArrayList)mm_principalUniqueAttributes.get(IDParts[0]);
      // When unique attributes are configured for the type, the DN is derived from the ID; a null
      // DN means the entry cannot be located.
      if (uniAttr != null)
        orgid = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
      if (orgid == null)
      {
        trace.infoT(mn, "Can not check existence of distinguished name = null of " + principal);
        return false;
      }
      String[] retAttr = null;
      String physicalDescription = null;
      if ((IDParts[0].equals("UACC")) && (this.mm_userAsUseraccount))
      {
          physicalDescription = getPhysicalAttribute("USER", "com.sap.security.core.usermanagement", "description");
      }
      // The description attribute is only fetched when it is mapped; "*null*" marks a missing
      // mapping and keeps the read to objectclass alone.
      if ((physicalDescription != null) && (!physicalDescription.equals("*null*")))
      {
        retAttr = new String[] {"objectclass", physicalDescription};
      }
      else
      {
        retAttr = new String[] {"objectclass"};
      }

      String name = null;
      try
      {
        Name _principalID = _centralNameParser.parse(orgid);
        Name _base = _centralNameParser.parse((String)mm_principalPaths.get(IDParts[0]));
        // Reads are made relative to the configured path of the principal type, not with the full
        // DN.
        name = JNDIUtils.getRelativeBase(_principalID, _base);
      }
      catch(NamingException e)
      {
        trace.warningT(mn, "Naming exception when trying to parse id " + orgid, e);
        return false;
      }
      boolean success        = false;
      int count      = 0;
      IUMParameters props = UMFactory.getProperties();
      // If mm_action_retrial is zero or negative the directory is never asked, and false is cached
      // below.
      while (!success && (count < this.mm_action_retrial))
      {
        count++;
        InitialDirContext ctx = _manager.getConnection(mn, IDParts[0], count);
        boolean  destroyContext = false;
        try
        {
          if (trace.beDebug())
            trace.debugT(mn, "trying to read the attribute objectclass in order to check the existence"
                         );
          long time = 0;
          if (props.getBoolean("ume.ldap.record_access", false))
          {
            time = System.currentTimeMillis();
            StringBuffer sb = new StringBuffer();
            sb.append(mn + "(): ldap access at " + time);
            sb.append("\n\twith getAttributes() at base " + name);
            sb.append("\n\treading some additional attributes");
            aa.print(sb.toString());
          }
					Attributes _allAttrs = ctx.getAttributes(name, retAttr);
          if (props.getBoolean("ume.ldap.record_access", false))
          {
            time = System.currentTimeMillis() - time;
            aa.print(mn + "(): returning from ldap after " + time + " ms");
          }
          if (trace.beInfo())
            trace.infoT(mn, "ldap access succesfully, setting existence check to true for principal " + principal.getUniqueID());
          // The databag is flagged as existing as soon as the entry can be read, before its object
          // classes or description are checked.
          if (IDParts[1].equals(getId()))
          	 ((IInternalPrincipalDatabag)principal).setExists(true);
          Attribute obclass = _allAttrs.get("objectclass");
					NamingEnumeration _results = obclass.getAll();
					while (_results.hasMoreElements())
					{
						String oneOC = (String)_results.nextElement();
						Vector objectclasses = (Vector)mm_principalObjectclasses.get(IDParts[0]);
						// Any objectclass value matching any configured class for the type counts,
						// ignoring case; the loop stops at the first match.
						for (int i = 0; i < objectclasses.size() && !principalExists; i++)
						{
							String objectClasstoCheck = (String)objectclasses.elementAt(i);
							if (objectClasstoCheck.equalsIgnoreCase(oneOC))
							{
								principalExists = true;
							}
						}
					}
          // a user without user account is marked by NO_USER_ACCOUNT in the description
          if ((IDParts[0].equals("UACC")) && (this.mm_userAsUseraccount))
          {
            String physDescription = getPhysicalAttribute("USER", "com.sap.security.core.usermanagement", "description");
            Attribute desc = _allAttrs.get(physDescription);
            if (desc != null)
            {
              NamingEnumeration _descResults = desc.getAll();
              while (_descResults.hasMore())
              {
                String oneDescription = (String)_descResults.next();
                if (oneDescription.equals("NO_USER_ACCOUNT"))
                  principalExists = false;
              }
            }
          }
          success = true;
        }
        catch(PartialResultException e)
        {
          if (trace.beInfo())
            trace.infoT(mn, "partial result exception because of some unrecognized referrals, Exception: " + e.getMessage());
        }
        catch (ServiceUnavailableException e)
        {
          if (trace.beInfo())
            trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);

            destroyContext = true;
            // Connection-level failures are retried on a fresh connection; only the last attempt
            // turns the failure into a PersistenceException.
            if (count == this.mm_action_retrial)
                throw new PersistenceException(e);
        }
        catch(InterruptedNamingException e)
        {
            if (trace.beInfo())
                trace.infoT(mn,
                            "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
            destroyContext = true;
            if (count == this.mm_action_retrial)
                throw new PersistenceException(e);
        }
        catch(CommunicationException ce)
        {
          destroyContext = true;
          if (trace.beInfo())
            trace.infoT(mn, "Communication exception , destroying corrupt context", ce);

            if (count == this.mm_action_retrial)
                throw new PersistenceException(ce);
        }
        catch (NoInitialContextException ce)
        {
          destroyContext = true;
          if (trace.beInfo())
            trace.infoT(mn, "No initial context exception , destroying corrupt context", ce);

            if (count == this.mm_action_retrial)
                throw new PersistenceException(ce);
        }
        catch (NameNotFoundException e)
        {
          StringBuffer sb = new StringBuffer();
          sb.append("Could not find principal " + uniqueID + " [Exception: ");
          sb.append(e.getMessage() + "]");
          trace.warningT(mn, sb.toString());
          principalExists = false;
        }
        catch (NamingException e)
        {
          trace.errorT(mn, "Naming excepiton when checking existence for a principal", e);
          trace.logErrorT("DataSource {0}: Problem when checking existence for principal",
                          new Object [] {getId()});
          success = true;
          throw new PersistenceException("Naming exception when checking existence of principal");
        }
        catch(Exception e)
        {
          trace.errorT(mn, "some error occured when checking existence of principal " + uniqueID, e);
          trace.logErrorT("DataSource {0}: Problem when checking existence for principal",
                          new Object [] {getId()});
          throw new PersistenceException(e);
        }
        finally
        {
          // Runs on every attempt, including thrown ones, so each connection taken from the
          // manager is handed back, discarded when destroyContext is set.
          _manager.releaseConnection(IDParts[0], ctx, destroyContext);
        }
      }
    }
    else
    {
      if (trace.beInfo())
        trace.infoT(mn, "dataSource " + this.getId() + " is not responsible for the principal " + uniqueID);
      principalExists = false;
    }
    // The key is lowercased to match the lookup above and putResultsIntoCache; principals this
    // source is not responsible for are cached as false too.
    String key = principal.getUniqueID() + ".exists";
    exist_cache.put(key.toLowerCase(), principalExists + "");
    return principalExists;
  }

  /**
  * Builds the distinguished name of the given principal from its naming attribute,
  * the creation path and the path configured for its principal type.
  */
  private String createDistinguishedName(IPrincipalDatabag principal)
    throws PersistenceException {
    final String mn = "createDistinguishedName";
    if (trace.bePath())
      trace.entering("createDistinguishedName", new Object[] {principal});
    String id = null;
    // get principal type
    String _type = (String)principal.getAttributeValues("com.sap.security.core.usermanagement",
      "PRINCIPAL_TYPE_ATTRIBUTE").firstElement();
    if (_type.equals("UACC"))
    {
      // in case of userAsUseraccount, the unique id will be manipulated a bit and returned
      if (mm_userAsUseraccount)
      {
        String userID = (String)principal.getAttributeValues("com.sap.security.core.usermanagement", "userid").
          firstElement();
        try
        {
          id = getDNfromID((ArrayList)mm_principalUniqueAttributes.get("USER"), splitPrincipalDatabagID(userID)[2], "USER");
        }
        catch(PersistenceException ex)
        {
          StringBuffer sb = new StringBuffer();
          sb.append("Exception when splitting the id " + userID);
          sb.append(" Exception " + ((UMException)ex).getMessage());
          trace.warningT(mn, sb.toString());
        }
				if (caseSensitive)
				{
					if (trace.bePath())
						trace.exiting(mn, id);
					return id;
				}
				else
				{
					// Lowercasing here matches the lower case check in principalDatabagExists.
					String lowerId = (id == null) ? null : id.toLowerCase();
					if (trace.bePath())
						trace.exiting(mn, lowerId);
					return lowerId;
				}

      }
      else
      {
        Vector namAttr = (Vector)mm_principalNamingAttributes.get(_type);
        Vector objectclasses = (Vector)mm_principalObjectclasses.get(_type);
        String naming = (String)namAttr.firstElement();
        String logAttr = null;
        // With several object classes the naming attribute is mapped under the key "<first
        // objectclass>:<naming attribute>".
        if (objectclasses.size() > 1)
        {
          String obj = (String)objectclasses.firstElement();
          logAttr = getLogicalAttribute(_type, "com.sap.security.core.usermanagement", obj + ":" + naming);
          logAttr = getRealPhysicalAttribute(logAttr);
        }
        else
        {
          logAttr = getLogicalAttribute(_type, "com.sap.security.core.usermanagement", naming);
        }
        String namValue = (String)principal.getAttributeValues("com.sap.security.core.usermanagement", logAttr).firstElement();
        StringBuffer sb = new StringBuffer();
        // for LDAP the quote sign "\" has to be quoted with another  backslash
        namValue = JNDIUtils.escapeBackSlash(namValue);
				namValue = JNDIUtils.escapeDistinguishedName(namValue);
        sb.append(naming).append("=").append(JNDIUtils.specialHandlingMSADS(namValue));
        // Null or empty paths are skipped. For example, naming attribute uid, value Ann, creation
        // path ou=people and path o=corp give "uid=ann,ou=people,o=corp" when not case sensitive.
        if ((mm_principalCreationPaths.get(_type) != null) &&
          (((String)mm_principalCreationPaths.get(_type)).length() > 0))
          sb.append(",").append((String)mm_principalCreationPaths.get(_type));
        if ((mm_principalPaths.get(_type) != null) &&
          (((String)mm_principalPaths.get(_type)).length() > 0))
          sb.append(",").append((String)mm_principalPaths.get(_type));
				if (caseSensitive)
				{
					if (trace.bePath())
						trace.exiting(mn, sb.toString());
					return sb.toString();
				}
				else
				{
					if (trace.bePath())
						trace.exiting(mn, sb.toString().toLowerCase());
					return sb.toString().toLowerCase();
				}
      }
    }



    // ids of other principal types
    StringBuffer sb = new StringBuffer();
    Vector namAttr = (Vector)mm_principalNamingAttributes.get(_type);
    String fna = (String)namAttr.firstElement();
    Vector objectclasses = (Vector)mm_principalObjectclasses.get(_type);
    String logAttr = null;
    if (objectclasses.size() > 1)
    {
      String obj = (String)objectclasses.firstElement();
      logAttr = getLogicalAttribute(_type, "com.sap.security.core.usermanagement", obj + ":" + fna);
      logAttr = getRealPhysicalAttribute(logAttr);
    }
    else
    {
      logAttr = getLogicalAttribute(_type, "com.sap.security.core.usermanagement", fna);
    }
    Vector umids = principal.getAttributeValues("com.sap.security.core.usermanagement", logAttr);
    // Falls back to uniquename when the mapped naming attribute has no value; if both are empty,
    // firstElement throws NoSuchElementException.
    if ((umids == null) || (umids.size() == 0))
      umids = principal.getAttributeValues("com.sap.security.core.usermanagement", "uniquename");
    sb.append(fna).append("=");
    // for LDAP the quote sign "\" has to be quoted with another  backslash
    String escapedIDPart = JNDIUtils.escapeBackSlash((String)umids.firstElement());
    escapedIDPart = JNDIUtils.escapeDistinguishedName(escapedIDPart);
    escapedIDPart = JNDIUtils.specialHandlingMSADS(escapedIDPart);
    sb.append(escapedIDPart);
    if ((mm_principalCreationPaths.get(_type) != null) &&
      (((String)mm_principalCreationPaths.get(_type)).length() > 0))
      sb.append(",").append((String)mm_principalCreationPaths.get(_type));
    if ((mm_principalPaths.get(_type) != null) &&
      (((String)mm_principalPaths.get(_type)).length() > 0))
      sb.append(",").append((String)mm_principalPaths.get(_type));
		if (caseSensitive)
		{
			if (trace.bePath())
				trace.exiting(mn, sb.toString());
			return sb.toString();
		}
		else
		{
			if (trace.bePath())
				trace.exiting(mn, sb.toString().toLowerCase());
			return sb.toString().toLowerCase();
		}
  }

    
    /**
     * Builds the private ID part for a principal in one of three ways. It uses the third part of
     * the user ID when user accounts map to users. It uses the configured unique attribute's value
     * when one exists. Otherwise it builds a DN of the form naming=value[,creationPath][,path].
     * The result is lowercased unless caseSensitive is set.
     */
    public String getPrivateIDPart(IPrincipalDatabag princ) throws PersistenceException {

		String logAttr = null;
        String namValue = null;
        String naming = null;
        String obj = null;
        String id = null;

        // determine the type to check if it is a useraccount
        Vector types =	princ.getAttributeValues("com.sap.security.core.usermanagement",
									            "PRINCIPAL_TYPE_ATTRIBUTE");
		// Only the first PRINCIPAL_TYPE_ATTRIBUTE value is used, and it is the key into every
		// per-type table below.
		String _type = (String)types.firstElement();
		
		// A null list means no unique attribute is configured for this type, so the ID is built as
		// a DN instead.
		ArrayList physUniqueAttrList = (ArrayList) mm_principalUniqueAttributes.get(_type);
		
		if (physUniqueAttrList == null)  {
		    if (_type.equals("UACC")) {
				
				if (mm_userAsUseraccount == true) {
					Vector vals = princ.getAttributeValues("com.sap.security.core.usermanagement", "userid");
					String userID = (String)vals.firstElement();
					try {
						// Element 2 of the split user ID becomes the private part; the account ID
						// is derived from the user ID rather than from account attributes.
						String[] partsID = splitPrincipalDatabagID(userID);
						id = partsID[2];
					} catch (PersistenceException ex) {
						StringBuffer sb = new StringBuffer();
						sb.append("Exception when splitting the id ").append(userID);
						sb.append(" Exception ").append(((UMException)ex).getMessage());
						trace.warningT("getPrivateID",sb.toString());
					}
					if (caseSensitive == true) {
						return id;
					} else {
						return id.toLowerCase();
					}
				} else {
					Vector namAttr = (Vector)mm_principalNamingAttributes.get(_type);
					Vector objectclasses = (Vector)mm_principalObjectclasses.get(_type);

					naming = (String) namAttr.firstElement();

					try {
						// With more than one objectclass, the naming attribute is looked up as
						// "firstObjectclass:naming" and then resolved to its physical name.
						if (objectclasses.size() > 1) {
							obj = (String) objectclasses.firstElement();
							logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",obj+":"+naming);					
							logAttr = getRealPhysicalAttribute(logAttr);
						} else {
							logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",naming);
						}
					} catch(PersistenceException pe)	{
						trace.warningT("getPrivateIDPart", 	"error getting logical attribute for " + naming, pe);
					}
					namValue = (String)princ.getAttributeValues("com.sap.security.core.usermanagement",logAttr).firstElement();

					StringBuffer sb = new StringBuffer();

					// The escaping steps run in a fixed order: backslashes first, then DN
					// escaping, then the MSADS handling. Reordering them changes the resulting
					// string.
					namValue = JNDIUtils.escapeBackSlash(namValue);
					namValue = JNDIUtils.escapeDistinguishedName(namValue);
					sb.append(naming).append("=").append(JNDIUtils.specialHandlingMSADS(namValue));
							
					// The creation path comes before the principal path, and empty entries are
					// skipped so no stray comma appears. For example, cn, "Smith", "ou=staff" and
					// "o=org" give "cn=smith,ou=staff,o=org" when not case sensitive.
					if ((mm_principalCreationPaths.get(_type) != null) &&
						(((String)mm_principalCreationPaths.get(_type)).length() > 0)) {
						sb.append(",").append((String)mm_principalCreationPaths.get(_type));
					}
					if ((mm_principalPaths.get(_type) != null) &&
						(((String)mm_principalPaths.get(_type)).length() > 0)) {
						sb.append(",").append((String)mm_principalPaths.get(_type)); 		
					}
					
					if (caseSensitive == true) {
						return sb.toString();
					} else {
						return sb.toString().toLowerCase();
					}	
				}	
		    } else { 
		        // Principal is not a useraccount
		        StringBuffer sb = new StringBuffer();
		        Vector namAttr = (Vector)mm_principalNamingAttributes.get(_type);
		        String fna = (String) namAttr.firstElement();
		        Vector objectclasses = (Vector)mm_principalObjectclasses.get(_type);
		        
				if (objectclasses.size() > 1) {
					obj = (String) objectclasses.firstElement();
					logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",obj+":"+fna);									
					logAttr = getRealPhysicalAttribute(logAttr);
				} else {
					logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",fna);
				}
		        
		        Vector umids = princ.getAttributeValues("com.sap.security.core.usermanagement",logAttr);
		        
		        // If the naming attribute has no value, uniquename supplies the RDN value.
		        if((umids == null) || (umids.size() == 0)) {
		            umids = princ.getAttributeValues("com.sap.security.core.usermanagement","uniquename");
		        }
		        
		        sb.append(fna).append("=");
				
				String escapedIDPart = JNDIUtils.escapeBackSlash((String)umids.firstElement());
				escapedIDPart = JNDIUtils.escapeDistinguishedName(escapedIDPart);
				escapedIDPart = JNDIUtils.specialHandlingMSADS(escapedIDPart);
				sb.append(escapedIDPart);
		        
		        if ((mm_principalCreationPaths.get(_type) != null) &&
		            (((String)mm_principalCreationPaths.get(_type)).length() > 0)) {
		            sb.append(",").append((String)mm_principalCreationPaths.get(_type));
		        }
		        if ((mm_principalPaths.get(_type) != null) &&
		            (((String)mm_principalPaths.get(_type)).length() > 0)) {
		            sb.append(",").append((String)mm_principalPaths.get(_type)); 		
		        }
		        
		        if (caseSensitive == true) {
		            return sb.toString();
		        } else {
		            return sb.toString().toLowerCase();
		        }	
		    }	
		} else { //unique Attribute is configured
			
			// For user accounts mapped to users, the user ID path takes precedence even when a
			// unique attribute is configured.
			if ((_type.equals("UACC") == true) && (mm_userAsUseraccount == true)) {
				Vector vals = princ.getAttributeValues("com.sap.security.core.usermanagement", "userid");
				String userID = (String)vals.firstElement();
				try {
					String[] partsID = splitPrincipalDatabagID(userID);
					id = partsID[2];
				} catch (PersistenceException ex) {
					StringBuffer sb = new StringBuffer();
					sb.append("Exception when splitting the id ").append(userID);
					sb.append(" Exception ").append(((UMException)ex).getMessage());
					trace.warningT("getPrivateID",sb.toString());
				}
				if (caseSensitive == true) {
					return id;
				} else {
					return id.toLowerCase();
				}	
			} else {
				
				// Only the first configured unique attribute is used.
				String physUniqueAttr = (String) physUniqueAttrList.get(0);//the unique attribute is composed out of 1 attribute
		
				Vector objectclasses = (Vector)mm_principalObjectclasses.get(_type);
			
				if (objectclasses.size() > 1) {
					obj = (String) objectclasses.firstElement();
					logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",obj+":"+physUniqueAttr);					
					logAttr = getRealPhysicalAttribute(logAttr);
				} else {
					logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",physUniqueAttr);
				}
			
				// Creation fails if the unique attribute has no logical mapping or no value in the
				// databag.
				if (logAttr == null) {
					throw new PersistenceException("Unique attribute is configured but during creation no unique attribute is mapped");
				}
			
				Vector vec = princ.getAttributeValues("com.sap.security.core.usermanagement",logAttr);
				if ((vec == null) || (vec.size() == 0)) {
					throw new PersistenceException("Unique attribute is configured but during creation no unique attribute is provided");
				} else {
					if (caseSensitive == true) {
						return (String) vec.firstElement();
					} else {
						return ((String) vec.firstElement()).toLowerCase();
					}	
				}
			}	
		}			
	}


    /**
     * Checks if the user represented by the input parameter credentials belongs
     * to data source. For the check, the word stored in the fields "j_password" is used
     * to check the login id stored in the field "j_user" or  the user is identified by the
     * unique id (in the internal format databagID:dsID:dn) stored in the field "uniqueIDOfPrincipal".
     * If both are specified and the unique id can be parsed, the unique id will be preferred.
     * If a certificate is given, the certificate check is used instead.
     *
     * @param credentials a hashtable containing login id and user password
     *
     * @return true if the check was successful (the user is found and credentials are ok),
     * 	       false otherwise.
     *
     * @throws PersistenceException in the case of an internal error in the LDAP data source.
     */

    public boolean checkCredentials(Hashtable credentials) throws PersistenceException {

        String mn = "checkCredentials";
        boolean destroyContext = false;
        if (trace.bePath()) {
            trace.entering("checkCredentials");
        }

        // Runs first so the configuration maps read below are current.
        this.reinitialize();

        // A null list lets every data source answer. Otherwise this source answers only if its id
        // is listed, so an empty array always yields false.
        String[] dsToSearch = (String[]) credentials.get("dataSourceIDs");

        if (dsToSearch != null) {
            boolean found = false;
            int s = dsToSearch.length;
            for (int k = 0; k < s && !found; k++) {
                if (this.getId().equals(dsToSearch[k])) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        
        String userLogin = (String) credentials.get("j_user");
        String userPassword = (String) credentials.get("j_password");
        String dn = (String) credentials.get("uniqueIDOfPrincipal");
        
        Object cert = credentials.get("javax.servlet.request.X509Certificate");
        
        
        // If a UACC unique attribute is configured, the unique id is resolved
        // to a distinguished name through it
        ArrayList accountUniAttr = this.mm_principalUniqueAttributes.get("UACC") != null ? (ArrayList) this.mm_principalUniqueAttributes.get("UACC") : null;
         
        
        
        
        // Only the third token of the unique id goes into the lookup, and its result replaces dn.
        if (dn != null && accountUniAttr != null) {
        	String[] tokens = splitPrincipalDatabagID(dn);
        	dn = getDNfromID(accountUniAttr, tokens[2], "UACC");
        }
        

        boolean u_pwdLogon = userLogin != null ? true : false;
        boolean certLogon = cert != null ? true : false;


        // If password logon is impossible (attributes not handled here, or no j_user) and
        // certificate logon is impossible too, the check goes on only when the private attribute
        // check_credentials is true. A failure reading that attribute counts as false.
        if (!this.feelsResponsible("com.sap.security.core.usermanagement", "j_user") || !this.feelsResponsible("com.sap.security.core.usermanagement", "j_password") || !u_pwdLogon) {
            if (!this.feelsResponsible("com.sap.security.core.usermanagement", "javax.servlet.request.X509Certificate") || !certLogon) {
                try {
                    if (!this.mConfigurationModel.getPrivateAttributeBooleanValue("check_credentials"))
                        {
                            if (trace.bePath()) {
                                trace.exiting("checkCredentials", new Boolean(false));
                            }
                            return false;
                        }
                } catch (PersistenceException pex) {
                    trace.warningT("checkCredentials", "Excepiton when checking check credentials with certificate attribute " + ((UMException) pex).getMessage());
                    if (trace.bePath()) {
                        trace.exiting("checkCredentials", new Boolean(false));
                    }
                    return false;
                }
            }
        }

        // A certificate takes precedence over login and password. It is checked before the super
        // user rule and the empty-value rules below.
        if (cert != null) {
            if (trace.beInfo()) {
                trace.infoT("checkCredentials", "user authentication with certification on datasource " + this.getId());
            }
            return this.checkCertificateCredentials(credentials);
        }

        // The login SAP* is never authenticated by this data source, whatever the password.
        if ("SAP*".equalsIgnoreCase(userLogin)) {
            if (trace.beInfo()) {
                trace.infoT("checkCredentials", "can check credentials of super user");
            }
            return false;
        }


        if (userLogin == null || userLogin.length() == 0) {
            if (trace.beWarning()) {
                trace.warningT("checkCredentials", "insufficient credential: login id is null");
            }
            return false;
        }

        // An empty password must be refused here. LDAP servers commonly treat a simple bind with
        // an empty password as an unauthenticated bind that succeeds, which would let the bind
        // below pass.
        if (userPassword == null || userPassword.length() == 0) {
            if (trace.beWarning()) {
                trace.warningT("checkCredentials", "insufficient credentials: password is null");
            }
            return false;
        }


        StringBuffer filter = new StringBuffer();

        // Both escapings are applied before the login is placed into the search filter, so its
        // special characters are taken as data.
        userLogin = JNDIUtils.escapeDistinguishedName(userLogin);
        userLogin = JNDIUtils.escForSearchFilter(userLogin);

        // Comma-separated "objectclass:attribute" pairs. When the attribute is absent, the pairs
        // come from the UACC object classes and their mapped j_user attribute.
        String objectClassesAndAttributeNames = this.mConfigurationModel.getPrivateAttribute("check_credentials.login_attributes");
        Vector classesAndAttributes = new Vector();

        if (objectClassesAndAttributeNames == null) {
            //fill classesAndAttribute with values form mapping
            Vector objectClasses = (Vector) this.mm_principalObjectclasses.get("UACC");
            for (int i = 0; i < objectClasses.size(); i++) {
                String objectclass = (String) objectClasses.elementAt(i);
                String logonid = this.getPhysicalAttribute("UACC", "com.sap.security.core.usermanagement", objectclass + ":" + "j_user");
                logonid = this.getRealPhysicalAttribute(logonid);
                classesAndAttributes.add(objectclass + ":" + logonid);
            }
        } else {
            StringTokenizer strt = new StringTokenizer(objectClassesAndAttributeNames, ",", false);
            while (strt.hasMoreTokens()) {
                classesAndAttributes.add(strt.nextToken().trim());
            }
        }


        Vector oClasses = new Vector();
        Vector aNames = new Vector();
        String clAndAttr = null;
        int indexOfColon = -1;

        // Entries without a colon are skipped. The rest split at the first colon, so "person:uid"
        // gives class person and attribute uid.
        for (int i = 0; i < classesAndAttributes.size(); i++) {
            clAndAttr = (String) classesAndAttributes.elementAt(i);
            indexOfColon = clAndAttr.indexOf(":");
            if (indexOfColon == -1) {
                continue;
            }
            oClasses.add(clAndAttr.substring(0, indexOfColon));
            aNames.add(clAndAttr.substring(indexOfColon + 1));
        }

        String myDomain = null;
        String myLogonID = null;

        // With two pairs the result is "(|(&(objectclass=A)(a=v))(&(objectclass=B)(b=v)))". The
        // ")" appended after the branches closes "(|" here, or "(&" in the single-class branch.
        if (oClasses.size() > 1) {
            filter.append("(|");
            for (int i = 0; i < oClasses.size(); i++) {
                myLogonID = userLogin;
                String logName = (String) aNames.elementAt(i);
                // The part before the first backslash becomes the domain, and the rest becomes the
                // id that is searched for.
                if (this.mm_multiDomainEnabled && userLogin.indexOf("\\") != -1) {
                    myDomain = userLogin.substring(0, userLogin.indexOf("\\"));
                    myLogonID = userLogin.substring(userLogin.indexOf("\\") + 1, userLogin.length());
                    logName = "domain_j_user";
                }
                logName = (String) oClasses.elementAt(i) + ":" + logName;
                String physAttr = this.getPhysicalAttribute("UACC", "com.sap.security.core.usermanagement", logName);
                physAttr = this.getRealPhysicalAttribute(physAttr);
                String objectclass = (String) oClasses.elementAt(i);
                filter.append("(&(objectclass=" + objectclass + ")");
                filter.append("(" + physAttr + "=" + myLogonID + "))");
            }
        } else {   //only one object class is chosen as filter for logon id search
            myLogonID = userLogin;
            String logName = "j_user";
            if (this.mm_multiDomainEnabled && userLogin.indexOf("\\") != -1) {
                logName = "domain_j_user";
                myDomain = userLogin.substring(0, userLogin.indexOf("\\"));
                myLogonID = userLogin.substring(userLogin.indexOf("\\") + 1, userLogin.length());
            }
            String physAttr = this.getPhysicalAttribute("UACC", "com.sap.security.core.usermanagement", logName);
            filter.append("(&(objectclass=" + oClasses.firstElement() + ")");
            filter.append("(");
            filter.append(physAttr);
            filter.append("=" + myLogonID + ")");
        }

        filter.append(")");


        String[] dnParts = null;
        Name _tmpID = null;
        String name = null;

        // The unique id has the form databagID:dsID:dn. It is used directly, skipping the search,
        // only when the databag is UACC and the dsID is this source. Any parse failure falls
        // through to the search.
        if (dn != null) {
            try {
                dnParts = splitPrincipalDatabagID(dn);
                if (dnParts[0].equalsIgnoreCase("UACC") && dnParts[1].equalsIgnoreCase(this.getId())) {
                    _tmpID = LDAPPersistence._centralNameParser.parse(dnParts[2]);
                    name = _tmpID.toString();
                }
            } catch (Exception e) {
                if (trace.beWarning()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Exception when parsing dn ").append(dn).append("; Excepiton: ");
                    sb.append(e.getMessage());
                    trace.warningT(mn, sb.toString());
                }
                //fall trough, try luck with searching
            }
        }

        // Property object
        IUMParameters props = UMFactory.getProperties();


        if (name == null) {
            //we have to search for the distinguished name of the login id
            Vector namAttr = (Vector) this.mm_principalNamingAttributes.get("UACC");


            String[] returningAttributes = null;

            int offset = 0;
            // With two naming attributes, the array has three slots and the description sits at
            // index 0.
            if (this.mm_userAsUseraccount) {
                String physDescription = this.getPhysicalAttribute("USER", "com.sap.security.core.usermanagement", "description");
                returningAttributes = new String[namAttr.size() + 1];
                returningAttributes[0] = physDescription;
                offset++;
            } else {
                returningAttributes = new String[namAttr.size()];
            }
            for (int i = 0; i < namAttr.size(); i++) {
                returningAttributes[i + offset] = (String) namAttr.elementAt(i);
            }

            //search all possibilities for logon id
            boolean success = false;
            int count = 0;

            // The connection is requested for the current attempt number, and count is raised
            // right after, so an attempt that throws still counts toward the limit.
            while (!success && count < this.mm_action_retrial) {
                InitialDirContext accountCtx = this._manager.getConnection("checkCredentials", "UACC", count);
                // count this attempt so that retrials end
                count++;
                // Reset on each attempt so that only a connection whose attempt failed is
                // discarded.
                destroyContext = false;

                SearchControls sc = new SearchControls();
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                sc.setDerefLinkFlag(false);
                sc.setReturningAttributes(returningAttributes);
                sc.setTimeLimit(this.mm_time_limit);

                NamingEnumeration searchResults = null;

                try {
                    //check if the search was tested recent

                    SearchCacheEntry _tmpEntry = (SearchCacheEntry) this.search_cache.get("search." + filter.toString());
                    SearchResult sr = null;
                    // Results are cached under "search." plus the filter. Only non-empty results
                    // are stored, so a login that matched nothing is searched again on every call.
                    if (_tmpEntry == null) //if not found do the search
                    {
                        if (trace.beDebug()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("ldap access: search with base: and searchfilter: "+ filter.toString());
                            trace.debugT(mn, sb.toString());
                        }

                        long time = 0;


                        // Audit perfomance if specified by configuration parameter
                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            time = System.currentTimeMillis();
                            StringBuffer sb = new StringBuffer();
                            sb.append("checkCredentials(): ldap access at ").append(time);
                            sb.append("\n\twith search(): base: ");
                            sb.append("\n\tsearch filter ").append(filter.toString());

                            aa.print(sb.toString());
                        }
                        //search in ldap
                        searchResults = accountCtx.search("",
                                filter.toString(),
                                sc);

                        // Trace duration of exec search(...) call if specified by configuration parameter
                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            time = System.currentTimeMillis() - time;
                            aa.print("checkCredentials: returning from ldap with search after " + time + " ms");
                        }

                        Vector _sResults = null;
                        // All results are drained into the cache entry. A PartialResultException
                        // during the drain keeps what was read so far.
                        if (searchResults.hasMore()) {
                            _sResults = new Vector();
                            sr = (SearchResult) searchResults.next();
                            _sResults.add(sr);
                            try {
                                while (searchResults.hasMore()) {
                                    _sResults.add((SearchResult) searchResults.next());
                                }
                            } catch (PartialResultException ex) {
                                if (trace.beInfo()) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("Partial result exception when searching with searchfilter ");
                                    sb.append(filter.toString()).append("; Exception: ").append(ex.getMessage());
                                    trace.infoT(mn, sb.toString());
                                }
                            }

                            //put result in the cache
                            this.search_cache.put("search." + filter.toString(), new SearchCacheEntry(_sResults, 0));

                        }
                    } else {
                        Vector _tmpResults = _tmpEntry.getResultsIDs();
                        if (_tmpResults.size() > 0) {
                            sr = (SearchResult) _tmpResults.firstElement();
                        }
                    }

                    // When several entries match, only the first is used.
                    if (sr != null) {
                        //form full name with the given path in mapping

                        String srName = sr.getName();
                        srName = JNDIUtils.removeQuotes(srName);
                        srName = JNDIUtils.specialHandlingBackMSADS(srName);
                        srName = JNDIUtils.specialHandlingMSADS(srName);

                        String path = (String) this.mm_principalPaths.get("UACC");
                        // Result names are relative to the searched context, so the UACC path is
                        // appended. "cn=jdoe" with path "ou=people,o=corp" gives
                        // "cn=jdoe,ou=people,o=corp". If either part is empty, the result name is
                        // used as is.
                        if (path.length() > 0 && srName.length() > 0) {
                            name = srName + "," + path;
                        } else {
                            name = srName;
                        }

                        // myDomain is null when the login carried no domain.
                        if (!this.checkDomainOfDN(name, myDomain)) {
                            // the found name does not belong to the domain
                            // specified with the logonID (by the principal)
                            name = null;
                        }
                    }

                    //everything is ok, save ...
                    success = true;

                } catch (ServiceUnavailableException e) {
                    // Connection-type failures mark the context for destruction and move on to the
                    // next attempt. Only the last allowed attempt rethrows.
                    if (trace.beInfo()) {
                        trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
                    }
                    destroyContext = true;
                    if (count == this.mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (InterruptedNamingException e) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
                    }
                    destroyContext = true;
                    if (count == this.mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (CommunicationException ce) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "CommunicationException: destroying context", ce);
                    }
                    destroyContext = true;
                    if (count == this.mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NoInitialContextException ce) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "NoInitialContextException: destroying context", ce);
                    }
                    destroyContext = true;
                    if (count == this.mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (PartialResultException ne) {
                    if (trace.beInfo()) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Partial result exception when searching with searchfilter ");
                        sb.append(filter.toString()).append("; Exception: ").append(ne.getMessage());
                        trace.infoT(mn, sb.toString());
                    }
                } catch (NamingException ne) {
                    // Any other naming or general failure ends the check at once, without further
                    // attempts.
                    if (trace.beWarning()) {
                        trace.warningT(mn, "NamingException: no user account found", ne);
                    }
                    throw new PersistenceException(ne);
                } catch (Exception e) {
                    if (trace.beWarning()) {
                        trace.warningT(mn, "some error occurred when checking some credentials", e);
                    }
                    throw new PersistenceException(e);
                } finally {
                    if (searchResults != null) {
                        try {
                            searchResults.close();
                        } catch (NamingException ne) {
                            if (trace.beInfo()) {
                                trace.infoT(mn, "Exception when closing search result " + ne.getMessage());
                            }
                        }
                    }
                    // Always returns the connection, discarding it only when this attempt hit a
                    // connection-type failure.
                    this._manager.releaseConnection("UACC", accountCtx, destroyContext);
                }
            } // end while
        }
        // end if (name == null)


        if (name != null) {
            //check the credantials by opening a new ctx with the given logon id and the user password
            String providerURL = this._manager.getActiveURL("UACC");

            // A separate context is built with the user's own name and password. Opening it
            // successfully is the password check, and the pooled connections are left untouched.
            Hashtable env = new Hashtable();

            env.put(Context.INITIAL_CONTEXT_FACTORY, this.mm_socketFactory);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");

            //the principal is unescaped for MS AD only
            if (mm_serverType.equalsIgnoreCase("MSADS")) {
                String positivePrinciple = JNDIUtils.unescapeSlash(name);
                env.put(Context.SECURITY_PRINCIPAL, positivePrinciple);
            } else {
                env.put(Context.SECURITY_PRINCIPAL, name);
            }

            env.put(Context.SECURITY_CREDENTIALS, userPassword);
            env.put(Context.PROVIDER_URL, providerURL);
            // Both settings are required together: the protocol asks for SSL, and the socket
            // factory supplies the SSL sockets.
            if (mm_sslEnabled) {
                env.put(Context.SECURITY_PROTOCOL, "ssl");
                env.put("java.naming.ldap.factory.socket", mm_sslSocketFactory);
                if (trace.beInfo()) {
                    trace.infoT(mn, "using a ssl connection");
                }

            }


            //remember the context class loader to restore it afterwards
            ClassLoader cl = Thread.currentThread().getContextClassLoader();

            boolean authenticationDone = false;
            boolean authenticated = false;

            // At most two binds. Only a CommunicationException leads to a second try. An
            // authentication or other naming failure ends with false, and so do two communication
            // failures.
            for (int i = 0; i < 2 && !authenticationDone; i++) {
                InitialDirContext ctx = null;
                long time = 0;

                try {
                    // Switched so that JNDI loads the configured factory through this class's
                    // loader. It is restored in the finally block whatever the outcome.
                    Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis();
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("-> trying to bind to ldap in order to check the password of ").append(env.get(Context.SECURITY_PRINCIPAL));
                        aa.print(buffer.toString());
                    }

                    try {

                        final Hashtable env_final = env;
                        // The context is created with this class's permissions rather than those
                        // of callers further up the stack.
                        ctx = (InitialDirContext) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                            public Object run() throws NamingException {
                                return new InitialDirContext(env_final);
                            }
                        });
                    } catch (PrivilegedActionException e) {

                        // unpack exception
                        Exception ex = e.getException();

                        // Throw CommunicationException if root cause is CommunicationException
                        if (ex instanceof CommunicationException) {
                            // PrivilegedActionException wraps only checked exceptions, and run
                            // throws only NamingException. Unwrapping lets the catch blocks below
                            // see the real type.
                            throw (CommunicationException) ex;
                        }

                        // Throw AuthenticationException if root cause is AuthenticationException
                        else if (ex instanceof AuthenticationException) {
                            throw (AuthenticationException) ex;
                        }
                        // Ex isn't exception other than CommunicationException or AuthenticationException
                        else {
                            trace.errorT(mn, "exception when checking credentials ", e);
                            trace.logErrorT("DataSource {0}: Problem when checking credentials for logonid {1}", new Object[]{this.getId(), userLogin});
                            throw (NamingException) ex;
                        }
                    }
                    //close the context
                    ctx.close();

                    // Reaching this point means the server accepted the bind with the given
                    // password.
                    authenticationDone = true;
                    authenticated = true;

                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis() - time;
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("-> bind to ldap successfull for ").append(env.get(Context.SECURITY_PRINCIPAL));
                        buffer.append(" after ").append(time).append(" ms");
                        aa.print(buffer.toString());
                    }

                } catch (CommunicationException ce) {
                    if (trace.beInfo()) {
                        trace.infoT(mn, "CommunicationException: can not open context to check credentials: " + ce.getMessage());
                    }
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis() - time;
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("-> bind to ldap NOT successfull for ").append(env.get(Context.SECURITY_PRINCIPAL));
                        buffer.append(" after ").append(time).append(" ms");
                        aa.print(buffer.toString());
                    }
                } catch (AuthenticationException ae) {
                    // A wrong login or password ends the loop without a retry.
                    trace.warningT(mn, "AuthenticationException using wrong logonid or user passsword", ae);
                    trace.logWarningT("Authentication failed on LDAP server: back end message {0}", new Object[]{ae.getMessage()});
                    authenticationDone = true;
                    authenticated = false;

                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis() - time;
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("-> bind to ldap NOT successfull for ").append(env.get(Context.SECURITY_PRINCIPAL));
                        buffer.append(" after ").append(time).append(" ms");
                        aa.print(buffer.toString());
                    }
                } catch (NamingException e) {
                    trace.warningT(mn, "NamingException when checking credentials [" + e.getMessage() + "]", e);
                    authenticationDone = true;
                    authenticated = false;
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis() - time;
                        StringBuffer buffer = new StringBuffer();
                        buffer.append("-> bind to ldap NOT successfull for ").append(env.get(Context.SECURITY_PRINCIPAL));
                        buffer.append(" after ").append(time).append(" ms");
                        aa.print(buffer.toString());
                    }
                } finally {
                    Thread.currentThread().setContextClassLoader(cl);
                    if (ctx != null) {
                        try {
                            ctx.close();
                        } catch (NamingException ne) {
                            if (trace.beInfo()) {
                                StringBuffer sb = new StringBuffer();
                                sb.append("Naming Exception when closing used context to check credentials ");
                                sb.append("Exception ").append(ne.getMessage());
                                trace.infoT(mn, sb.toString());
                            }
                        }
                    }
                }
            }

            if (trace.beDebug()) {
                trace.debugT(mn, "check credentials of " + userLogin + " successful = " + authenticated);
            }
            // True only when a bind succeeded. A bind that was never tried or that failed returns
            // false.
            return authenticated;
        } else {
            //name == null, i.e. no user account found
            if (trace.beDebug()) {
                trace.debugT(mn, "ckeck credentials of " + userLogin + " not successful");
            }
            return false;
        }
    }


    /**
     * This function checks if a given certificate is stored at exactly one
     * user account entry.
     * <p>
     *
     * @param cred
     *            Javax.servlet.request.X509Certificate.
     * @return a Boolean. True, if credentials valid.
     *
     * @throws PersistenceException
     *             exception of data source.
     */
    protected boolean checkCertificateCredentials(final Hashtable cred)
            throws PersistenceException
    {
        // Method name
        final String mn = "checkCertificateCredentials";
        // properties
        Object obj = cred
                .get("javax.servlet.request.X509Certificate");
        // A value of another type throws ClassCastException here, outside the try. A missing
        // certificate fails in getEncoded below and returns false.
        final X509Certificate cert = (X509Certificate) obj;
        byte[] certKey = null;
        try
        {
            // The DER bytes are passed as filter argument {0}, so the directory compares them as a
            // binary value.
            certKey = cert.getEncoded();
        } catch (final Exception e)
        {
            trace
                    .errorT(
                            mn,
                            "Encoding exception while trying to verify the certificate",
                            e);
            trace
                    .logErrorT(
                            "DataSource {0}:Encoding exception while trying to verify the certificate",
                            new Object[] { getId() });
            return false;
        }
        // search base
        final String base = "";
        StringBuffer _ocfilter;
        // set up the search controls
        final SearchControls sc = new SearchControls();
        // Only the number of matches is used, so the entries carry just objectclass.
        sc.setReturningAttributes(new String[]
        { "objectclass" });
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setDerefLinkFlag(false);
        sc.setTimeLimit(mm_time_limit);
        // build the filter in which the certificate will be set
        _ocfilter = new StringBuffer();
        StringBuffer mapfilter = new StringBuffer();
        _ocfilter.append("(|");
        // The format is "class:attribute" pairs separated by commas. For "a:x,b:y" the filter
        // becomes "(|(&(objectclass=a)(x={0}))(&(objectclass=b)(y={0})))".
        final String objectClassesAndAttributeNames = mConfigurationModel
                .getPrivateAttribute("check_credentials.certificate_attribute");
        final Vector classesAndAttributes = new Vector();
        if (objectClassesAndAttributeNames != null)
        {
            final StringTokenizer strt = new StringTokenizer(
                    objectClassesAndAttributeNames, ",", false);
            while (strt.hasMoreTokens())
            {
                classesAndAttributes.add(strt.nextToken().trim());

            }

        }
        else
        {
            // Without that setting, the "UACC" object classes must be configured and hold at least
            // one class, or firstElement throws.
            final Vector objectClasses = (Vector) mm_principalObjectclasses
                    .get("UACC");

            // With several classes, each one maps its own certificate attribute through a
            // class-prefixed name. With one class, the plain name is mapped instead.
            if (objectClasses.size() > 1)
            {
                for (int i = 0; i < objectClasses.size(); i++)
                {
                    final String objectclass = (String) objectClasses
                            .elementAt(i);
                    String certalias = getPhysicalAttribute("UACC",
                            "com.sap.security.core.usermanagement", objectclass
                                    + ":"
                                    + "javax.servlet.request.X509Certificate");
                    certalias = getRealPhysicalAttribute(certalias);
                    classesAndAttributes.add(objectclass + ":" + certalias);

                }

            }
            else
            {
                final String certalias = getPhysicalAttribute("UACC",
                        "com.sap.security.core.usermanagement",
                        "javax.servlet.request.X509Certificate");

                classesAndAttributes.add(objectClasses.firstElement() + ":"
                        + certalias);

            }

        }

        final Vector oClasses = new Vector();
        final Vector aNames = new Vector();

        String clAndAttr = null;
        int indexOfColon = -1;
        String objc;
        for (int i = 0; i < classesAndAttributes.size(); i++)
        {
            clAndAttr = (String) classesAndAttributes.elementAt(i);
            indexOfColon = clAndAttr.indexOf(":");
            // Tokens without a colon are dropped and add no term to the filter.
            if (indexOfColon != -1)
            {
                oClasses.add(clAndAttr.substring(0, indexOfColon));
                aNames.add(clAndAttr.substring(indexOfColon + 1));
            }

        }
        String mapobjc = null;
        for (int i = 0; i < oClasses.size(); i++)
        {
            objc = (String) oClasses.elementAt(i);
            _ocfilter.append("(&(objectclass=").append(objc).append(")");
            mapobjc = "";

            _ocfilter.append("(").append(aNames.elementAt(i)).append(
                    "={0}))");

        }

        _ocfilter.append(")");
        // Get the actual parameters
        final IUMParameters props = UMFactory.getProperties();
        boolean success = false;
        boolean check = false;
        InitialDirContext ctx = null;
        int count = 0;
        boolean destroyContext = false;
        // The attempt counter starts at 1 and is passed on to getConnection.
        while (!success && (count < mm_action_retrial))
        {
            count++;
            // Reset on every attempt, so a connection from a later successful attempt goes back to
            // the pool instead of being destroyed.
            destroyContext = false;

            ctx = _manager.getConnection(mn, "UACC", count);
            NamingEnumeration results = null;
            try
            {
                long time = 0;
                try
                {
                    if (trace.beDebug())
                    {
                        final StringBuffer sb = new StringBuffer();
                        sb.append("ldap access: search with base: " + base
                                + " and searchfilter: " + _ocfilter.toString());
                        trace.debugT(mn, sb.toString());
                    }
                    // check ume parameter of ldap access recording
                    if (props.getBoolean("ume.ldap.record_access", false))
                    {
                        // get system time in ms and print preliminary message
                        // for searching
                        time = System.currentTimeMillis();
                        final StringBuffer sb = new StringBuffer();
                        sb.append("checkCertificateCredentials(): ldap access at "
                                + time);
                        sb.append("\n\twith search(): base: " + base);
                        sb.append("\n\tsearch filter " + _ocfilter.toString());
                        aa.print(sb.toString());
                    }
                    // try the search
                    results = ctx.search(base, _ocfilter.toString(),
                            new Object[]
                            { certKey }, sc);
                    // check ume parameter of ldap access recording
                    if (props.getBoolean("ume.ldap.record_access", false))
                    {
                        // get system time in ms and print success message for
                        // searching
                        time = System.currentTimeMillis() - time;
                        aa
                                .print("checkCertificateCredentials: " + "returning from ldap with "
                                        + "search after " + time + " ms");
                    }

                    // The result counts only when exactly one entry matches. A second match turns
                    // check back to false, and further matches are never read.
                    if (results.hasMore())
                    {
                        results.next();
                        check = true;
                        if (results.hasMore())
                        {
                            /*
                             * to make sure only one object is returned
                             */

                            check = false;
                        }
                    }
                    // This ends the loop, whatever the search found.
                    success = true;
                }
                catch (final ServiceUnavailableException e1)
                {
                    if (trace.beInfo())

                    {
                        trace
                                .infoT(
                                        mn,
                                        "Service Unavailable Exception, closing used context, "
                                                + "check availability of LDAP server",
                                        e1);
                    }

                    destroyContext = true;
                    if (count == mm_action_retrial)
                    {
                        return false;
                    }
                    // The finally block still runs, so this connection is released before the next
                    // attempt.
                    continue;
                } catch (final InterruptedNamingException e1)
                {
                    if (trace.beInfo())
                    {
                        trace
                                .infoT(
                                        mn,
                                        "Interrupted Naming Exception, closing used context, "
                                                + "check availability of LDAP server",
                                        e1);
                    }
                    destroyContext = true;
                    if (count == mm_action_retrial)
                    {
                        return false;
                    }
                    continue;
                } catch (final CommunicationException ce)
                {
                    if (trace.beInfo())
                    {
                        trace
                                .infoT(
                                        mn,
                                        "communication exception when trying to check the certificate : "
                                                + ce.getMessage()
                                                + " destroying the context");
                    }
                    // No continue is needed here. The loop condition is checked again after the
                    // finally block.
                    destroyContext = true;
                    if (count == mm_action_retrial)
                    {
                        return false;
                    }
                }

                catch (final NoInitialContextException e1)
                {
                    if (trace.beInfo())
                    {
                        trace
                                .infoT(
                                        mn,
                                        "no initial context exception when trying to check the certificate : "
                                                + e1.getMessage()
                                                + " destroying the context");
                    }
                    destroyContext = true;
                    if (count == mm_action_retrial)
                    {
                        return false;
                    }

                }

                catch (final NamingException ne)
                {
                    if (trace.beWarning())
                    {
                        trace
                                .warningT(mn,
                                        "Naming exception when trying to check the certificate : ",
                                        ne);

                    }
                    return false;
                } catch (final Exception e1)
                {
                    trace.errorT(mn,
                            "Exception when trying to check the certificate : ",
                            e1);
                    trace
                            .logErrorT(
                                    "DataSource {0}: Problems when checking certificate, no successfull authentication",
                                    new Object[]
                                    { getId() });
                    return false;

                }
            } finally
            {
                // Always close the enumeration.
                if (results != null)
                {
                    try
                    {
                        // The enumeration is closed before the context is handed back, because it
                        // reads through that context.
                        results.close();
                    }
                    // it does not matter if the result cannot be closed
                    catch (final NamingException ne)
                    {
                        if (trace.beInfo())
                            trace
                                    .infoT(
                                            mn,
                                            "Exception when closing search results "
                                                    + ne.getMessage());
                    }
                }
                // This also runs on the return paths in the catch blocks, so each attempt releases
                // its connection exactly once.
                _manager.releaseConnection("UACC", ctx, destroyContext);
            }
        }

        // This is false when no attempt succeeded or when the match count was not exactly one.
        return check;
    }

    /**
     * Returns the namespaces in which the given principal has attributes.
     */
    public Vector getAttributeNamespaces(IPrincipalDatabag principal)
            throws PersistenceException {
        String mn = "getAttributeNamespaces";
        InitialDirContext ctx;
        boolean destroyContext;
        int count;
        if (trace.bePath())
            trace.entering(mn, new Object[] {principal});

        // we gather all namespaces we have attributes in defined for the given principal
        Vector namespaces = null;
        // we have to check whether the responsible datasource can read this entry or not
        String uniqueID = principal.getUniqueID();

        // Checked before responsibility, so an unbound databag fails with an exception instead of
        // returning null.
        if (uniqueID == null) {
            trace.errorT(mn, "principal databag is not yet bound to a data source");
            trace.logErrorT("DataSource {0}: unique id is null for {1}",
                                new Object [] {getId(), principal});
            throw new PersistenceException("principal databag is not yet bound");
        }

        // null means "not handled by this data source", which differs from a result that contains
        // only the user management namespace.
        if (!(feelsResponsible(principal))) {
            if (trace.beInfo())
                trace.infoT(mn, "this datasource is not responsible for this principal");
            return null;
        }

        if (!(principalDatabagExists(principal))) {
            if (trace.beWarning())
                trace.warningT(mn,
                                            "principal " + principal.getUniqueID() + "does not exist on this datasource");
            return null;
        }

        // reload all internal data to get the current configuration
        this.reinitialize();

        // if all seems ok: proceed
        Name _name;
        Name _path;
        // get the correct distinguished name of this principal
        if (this.feelsResponsible((IInternalPrincipalDatabag) principal) == true) {

            // the user management namespace is always part of the result
            namespaces = new Vector();
            // Always the first element of a non-null result.
            namespaces.add("com.sap.security.core.usermanagement");

            String[] IDParts = principal.getIDParts();
            String orgid = IDParts[2];
            ArrayList uniAttr = null;

            //check if uniqueattribute, otherwise use the complete dn
            if ((uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0])) != null) {
                orgid = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
            }

            // A DN that cannot be resolved ends the call with null rather than an exception.
            if (orgid == null) {
                trace.infoT(mn,
                                        "can not read attribute namespaces if distinguished name = null of principal " +
                                        principal);

                return null;
            }

            // generate the corresponding name object, which stores the name of the reference entry
            String name = null;

            try {
                // The entry is read by its name relative to the type's configured path. A parse
                // failure returns null.
                _name = _centralNameParser.parse(orgid);
                _path = _centralNameParser.parse((String) mm_principalPaths.get(IDParts[0]));
                name = JNDIUtils.getRelativeBase(_name, _path);
            } catch (NamingException e) {
                if (trace.beWarning())
                    trace.warningT(mn, "naming exception when trying to parse id " + orgid, e);

                return null;
            }

            // now get the attributes of this dn
            IUMParameters props = UMFactory.getProperties();
            boolean actionDone = false;
            count = 0;

            // Retry loop: each pass takes a fresh connection and passes the attempt number, which
            // is 1-based because count is incremented first. The loop stops once actionDone is set
            // after all attributes were processed, or after mm_action_retrial passes. With
            // mm_action_retrial of zero or less it never runs, and only the user management
            // namespace is returned.
            while ((actionDone == false) && (count < mm_action_retrial)) {
                count++;
                ctx = _manager.getConnection(mn, IDParts[0], count);
                destroyContext = false;

                try {
                    if (trace.beDebug())
                        trace.debugT(mn, "ldap access for " + principal.getUniqueID());

                    long timeDiff = 0;

                    // timeDiff first holds the start time and is then replaced by the elapsed
                    // time. For example, start 1000 and end 1042 print "after 42 ms". The property
                    // is read again after the call.
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        timeDiff = System.currentTimeMillis();

                        StringBuffer sb = new StringBuffer();

                        sb.append("getAttributeNames: ldap access at ")
                            .append(timeDiff);
                        sb.append("\n\twith" + "getAttributes").append(" : " + "base ").append(name);
                        sb.append(
                            "\n\t" + "returning all attributes");
                        aa.print(sb.toString());
                    }

                    Attributes _attrs = ctx.getAttributes(name);

                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        timeDiff = System.currentTimeMillis() -
                            timeDiff;
                        aa.print(
                            "getAttributeNames: returning from ldap with getAttributes() after " +
                            timeDiff + " ms");
                    }

                    // prepare the objectclass for later use
                    // get the objectclass attribute of this entry
                    Attribute objc;
                    String objectclass = "";

                    // The object class prefix is needed only when the type maps to more than one
                    // object class. For example, if the entry carries "inetorgperson" among its
                    // configured classes, attribute "mail" is looked up as "inetorgperson:mail".
                    // With a single configured class the prefix stays empty. The entry's values
                    // are lowercased before contains, so configured class names only match if they
                    // are lower case.
                    if (((Vector) mm_principalObjectclasses.get(IDParts[0])).size() > 1) {
                        objc = _attrs.get("objectclass");

                        if (objc != null) {
                            find_objectclass: {
                                Vector _objclasses = (Vector) mm_principalObjectclasses.get(IDParts[0]);
                                NamingEnumeration values = objc.getAll();
                                String value;

                                while (values.hasMore()) {
                                    value = ((String) values.next()).toLowerCase();

                                    if (_objclasses.contains(value)) {
                                        if (trace.beInfo())
                                            trace.infoT(mn, "objectclass " + value + " found for principal " +
                                                                    principal.getUniqueID());

                                        objectclass = value.toLowerCase() + ":";

                                        // Leaves the search at the first configured object class
                                        // found; later values are ignored.
                                        break find_objectclass;
                                    }
                                }
                            }
                        }
                    }

                    Attribute attr;

                    Vector definedNamespaces = (Vector) mm_principalNamespaces.get(IDParts[0]);
                    NamingEnumeration _allAttrs = _attrs.getAll();

                    while (_allAttrs.hasMore()) {
                        attr = (Attribute) _allAttrs.next();
                        String physName = attr.getID().toLowerCase();

                        for (int i = 0; i < definedNamespaces.size(); i++) {
                            String _namespace = (String) definedNamespaces.elementAt(i);
                            // The prefixed physical name is mapped to a logical name and then
                            // passed through getRealPhysicalAttribute. A null result means the
                            // attribute is not mapped in this namespace, and it is skipped.
                            String logname = this.getLogicalAttribute(IDParts[0], _namespace,
                                                                              objectclass + physName);
                            logname = this.getRealPhysicalAttribute(logname);

                            // namespaces is not reset between attempts, so the contains check
                            // keeps a repeated attempt from adding a namespace twice.
                            if ((logname != null) && (namespaces.contains(_namespace) == false)) {
                                if (this.feelsResponsible(IDParts[0], _namespace, logname)) {
                                    // add this namespace
                                    namespaces.add(_namespace);
                                }
                            }
                        }
                    }

                    actionDone = true;
                } catch (PartialResultException e) {
                    // A partial result neither discards the context nor sets actionDone, so the
                    // whole read is repeated until the retries run out. After that, whatever was
                    // gathered is returned without an exception.
                    if (trace.beInfo()) {
                        trace.infoT(mn,
                                            "Partial result exception because of some unrecognized referrals, Exception: " +
                                            e.getMessage());
                    }
                } catch (ServiceUnavailableException e) {
                    if (trace.beInfo())
                        trace.infoT(mn,
                                                "Service Unavailable Exception, closing used context, check availability of LDAP server",
                                                e);

                    destroyContext = true;

                    // Connection-level failures are rethrown only on the last attempt. Earlier
                    // ones discard the context and try again with a new one.
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (InterruptedNamingException e) {
                    if (trace.beInfo())
                        trace.infoT(mn,
                                                "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                                                e);

                    destroyContext = true;

                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                }

                // close context if an error occured from reading
                catch (CommunicationException ce) {
                    destroyContext = true;

                    if (trace.beInfo())
                        trace.infoT(mn, "communication exception, destroying corrupt context",
                                                ce);

                    if (count == mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NoInitialContextException ce) {
                    destroyContext = true;

                    if (trace.beInfo())
                        trace.infoT(mn,
                                                "no initial context exception, destroying corrupt context",
                                                ce);

                    if (count == mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NamingException e) {
                    // Other naming errors and exceptions are only logged. The read is retried on
                    // the same terms, and after the last attempt the namespaces collected so far
                    // are returned.
                    trace.errorT(mn, "Naming exception when searching for namespaces", e);
                    trace.logErrorT(
                                        "DataSource {0}: Naming exception when searching for namespaces for principal {1}",
                                        new Object[] {getId(), principal.getUniqueID()});
                } catch (Exception e) {
                    trace.errorT(mn, "An error has occured when reading namespaces", e);
                    trace.logErrorT(
                                        "DataSource {0}: Exception when searching for namespaces for principal {1}",
                                        new Object[] {getId(), principal.getUniqueID()});
                }

                finally {
                    // Runs on every exit, including the rethrows, so the connection always goes
                    // back to the manager. destroyContext tells the manager to discard it instead
                    // of reusing it.
                    _manager.releaseConnection(IDParts[0], ctx, destroyContext);
                }
            }
        }

        return namespaces;
    }

    /**
     * Returns all the attribute names given principal has a value on or in some direct relation to.
     * See method {@link #getAttributeNamespaces(IPrincipalDatabag)} for further information about
     * namespaces in general.
     *
     * @exception PersistenceException in case there is a problem finding the principal or something
     *  similar.
     *
     * @param principal the databag to find the attributes for. It must be filled with a unique id.
     * @param nameSpace a namespace identifier to explain from which part the attributes should be
     *  listed.
     * @return a vector of attribute names, of type String. Namely the ume logical name as used by
     *  the principaldatabag; <code>null</code> if the namespace is not defined for the principal type.
     */
    public Vector getAttributeNames(
            IPrincipalDatabag principal,
            String nameSpace)
            throws PersistenceException {

        String mn = "getAttributeNames";
        InitialDirContext ctx;
        boolean destroyContext;
        int count;

        if (trace.bePath())
            trace.entering(mn, new Object[] {principal, nameSpace});

        //we have to check whether the responsible datasource can read this entry or not
        if (!(feelsResponsible(principal))) {
            if (trace.beInfo())
                trace.infoT(mn, "this datasource is not responsible for this principal");

            return null;
        }

        if (!(principalDatabagExists(principal))) {
            trace.warningT(mn,
                                        "principal " + principal.getUniqueID() + "does not exist on this datasource");

            return null;
        }

        // if all seems ok: proceed
        Name _name;
        Name _path;
        Vector attributeNames = new Vector();

        //reinitialize all data to get the current configuration
        this.reinitialize();

        String uniqueID = principal.getUniqueID();
        String[] IDParts = principal.getIDParts();
        String orgid = IDParts[2];
        String objectclass;

        //get the dn of the uniqueattribute
        ArrayList uniAttr = null;

        if ((uniAttr = (ArrayList) mm_principalUniqueAttributes.get(IDParts[0])) != null) {
            orgid = getDNfromID(uniAttr, IDParts[2], IDParts[0]);
        }

        if (orgid == null) {
            if (trace.beInfo()) {
                trace.infoT(mn, "can not read attribute names if distinguished name = null of " + principal);
            }

            return null;
        }

        // Unlike getAttributeNamespaces, the null id is checked only after the DN lookup.
        if (uniqueID == null) {
            trace.errorT(mn, "principal databag is not bound to a data source, unique id is null");
            trace.logErrorT(
                                "DataSource {0}: unique id is null for principal {1}",
                                new Object[] {getId(), principal.getUniqueID()});

            throw new PersistenceException("unique id is null");
        }

        // check whether this namespace is defined for this principal type or not
        Vector definedNamespaces = (Vector) mm_principalNamespaces.get(IDParts[0]);

        // Returns null when the namespace is not defined for the type. Returns an empty vector
        // when it is defined but this data source is not responsible for the databag.
        if ((definedNamespaces != null) && (definedNamespaces.contains(nameSpace) == true)) {
            // check whether this data source is responsible for reading these attributes of this
            // principal
            if (feelsResponsible((IInternalPrincipalDatabag) principal) == true) {
                // generate the corresponding name object, which stores the name of the reference entry
                String name = null;

                try {
                    _name = _centralNameParser.parse(orgid);
                    _path = _centralNameParser.parse((String) mm_principalPaths.get(IDParts[0]));
                    name = JNDIUtils.getRelativeBase(_name, _path);
                } catch (NamingException e) {
                    if (trace.beWarning()) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Naming exception when trying to parse id ").append(orgid).append(
                                                "; Exception: ");
                        sb.append(e.getMessage());
                        trace.warningT(mn, sb.toString());
                    }

                    return null;
                }

                // now get the attributes of this dn
                IUMParameters props = UMFactory.getProperties();

                boolean actionDone = false;
                count = 0;

                // Same retry scheme as getAttributeNamespaces, with different handling for
                // unexpected errors.
                while ((actionDone == false) && (count < mm_action_retrial)) {
                    count++;
                    ctx = _manager.getConnection(mn, IDParts[0], count);
                    destroyContext = false;

                    try {
                        if (trace.beDebug())
                            trace.debugT(mn,
                                                     "reading all attributes of " + principal.getUniqueID());

                        long timeDiff = 0;

                        if (props.getBoolean("ume.ldap.record_access",
                                                             false)) {
                            timeDiff = System.currentTimeMillis();

                            StringBuffer sb = new StringBuffer();

                            sb.append("getAttributeNames: ldap access at ")
                                .append(timeDiff);
                            sb.append("\n\twith" + " getAttributes: " + "base ").append(name);
                            sb.append(
                                "\n\t" + "returning all attributes");
                            aa.print(sb.toString());
                        }

                        Attributes _allAttrs = ctx.getAttributes(name);

                        if (props.getBoolean("ume.ldap.record_access",
                                                             false)) {
                            timeDiff = System.currentTimeMillis() -
                                timeDiff;
                            aa.print(
                                "getAttributeNames: returning from ldap with getAttributes() after " +
                                timeDiff + " ms");
                        }

                        NamingEnumeration _attrs = _allAttrs.getAll();

                        while (_attrs.hasMore()) {

                            String logname = null;

                            String physName = ((Attribute) _attrs.next()).getID().toLowerCase();

                            // get the objectclass of this entry
                            Attribute objc;

                            objectclass = "";

                            // The object class is resolved again for each attribute. The result is
                            // the same every time, since it depends only on the entry's
                            // objectclass values.
                            if (((Vector) mm_principalObjectclasses.get(IDParts[0])).size() > 1) {
                                objc = _allAttrs.get("objectclass");

                                if (objc != null) {
                                    find_objectclass: {
                                        Vector _objclasses = (Vector) mm_principalObjectclasses.get(IDParts[
                                                    0]);
                                        NamingEnumeration values = objc.getAll();
                                        String value;

                                        while (values.hasMore()) {
                                            value = ((String) values.next()).toLowerCase();

                                            if (_objclasses.contains(value)) {
                                                if (trace.beInfo())
                                                    trace.infoT(
                                                                     mn,
                                                                         "objectclass " +
                                                                         value +
                                                                         " found for principal " +
                                                                         principal.getUniqueID());

                                                objectclass = value.toLowerCase() + ":";

                                                break find_objectclass;
                                            }
                                        }
                                    }
                                }
                            }

                            // check whether the attribute is defined for this namespace
                            // and if yes store it
                            logname = this.getLogicalAttribute(IDParts[0], nameSpace,
                                                                       objectclass + physName);
                            logname = this.getRealPhysicalAttribute(logname);

                            // Only attributes that this data source answers for in the requested
                            // namespace are returned, as logical names.
                            if (feelsResponsible(principal, nameSpace, logname) == true) {
                                // store this attribute
                                attributeNames.add(logname);
                            }
                        }

                        actionDone = true;
                    } catch (PartialResultException e) {
                        if (trace.beInfo()) {
                            trace.infoT(mn,
                                                    "partial result exception when reading attribute names," +
                                                    "Exception: " + e.getMessage());
                        }
                    } catch (ServiceUnavailableException e) {
                        if (trace.beInfo())
                            trace.infoT(mn,
                                                    "Service Unavailable Exception, closing used context, check availability of LDAP server",
                                                    e);

                        destroyContext = true;

                        if (count == mm_action_retrial) {
                            throw new PersistenceException(e);
                        }
                    } catch (InterruptedNamingException e) {
                        if (trace.beInfo())
                            trace.infoT(mn,
                                                    "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                                                    e);

                        destroyContext = true;

                        if (count == mm_action_retrial) {
                            throw new PersistenceException(e);
                        }
                    }

                    // close context if an error occured.
                    catch (CommunicationException ce) {
                        destroyContext = true;

                        if (trace.beInfo())
                            trace.infoT(mn, "communication exception, destroying corrupt context",
                                                    ce);

                        if (count == mm_action_retrial) {
                            throw new PersistenceException(ce);
                        }
                    } catch (NoInitialContextException ce) {
                        destroyContext = true;

                        if (trace.beInfo())
                            trace.infoT(mn,
                                                    "no initial context exception, destroying corrupt context",
                                                    ce);

                        if (count == mm_action_retrial) {
                            throw new PersistenceException(ce);
                        }
                    } catch (NamingException e) {
                        trace.errorT(
                                                 mn,
                                                 "Naming excepiton when searching for attribute names for a specific namespace",
                                                 e);
                        trace.logErrorT(
                                                "DataSource {0}: Naming excepiton when searching for attribute names for a specific namespace",
                                                new Object[] {getId()});

                        throw new PersistenceException(
                                                 "naming exception when search for some attribute names for a namespace");
                    } catch (Exception e) {
                        trace.errorT(
                                                 mn,
                                                 "Error occured when searching for attribute names for a specific namespace",
                                                 e);
                        trace.logErrorT(
                                                "DataSource {0}: Error occured when searching for attribute names for a specific namespace",
                                                new Object[] {getId()});

                        throw new PersistenceException(
                                                 "naming exception when search for some attribute names dor a namespace");
                    }

                    finally {
                        _manager.releaseConnection(IDParts[0], ctx, destroyContext);
                    }
                }
            }
        }

        // Namespace not defined for this principal type
        else {
            if (trace.beInfo())
                trace.infoT(mn,
                                        "Namespace " + nameSpace + " not defined for this principal type " +
                                        IDParts[0]);

            return null;
        }

        return attributeNames;
    }

    /**
     * If the given dn is already known to be the correct LDAP DN for this datasource
     * given dn is converted and the corresponding UME id is returned. <br>
     * Unless the datasource is case sensitive, the DN is converted to lower case first.
     * @param dn The distinguished name to convert, should not be null.
     * @param type The principal type to check for, or <code>null</code> to check all types.
     * @return <code>null</code> in the case this dn cannot be converted or a ume id if
     *  it can be converted and this datasource know to be responsible for it.
     */
    private String convertDNintoUMEID(String dn, String type) throws PersistenceException {
        // The DN is lowercased unless the data source is case sensitive. The path suffix tests
        // below lowercase both sides either way, so only the DN handed to checkObjectLocalExt
        // keeps its case.
        if (caseSensitive == false) {
            dn = dn.toLowerCase();
            if (trace.beInfo()) {
                trace.infoT("convertDNintoUMEID" , "converting " + dn +" tolowerCase and into ume id");
            }
        } else {
            if (trace.beInfo()) {
                trace.infoT("convertDNintoUMEID" , "converting " + dn + " into ume id");
            }
        }
        // A type missing either a path or naming attributes is never matched.
        String userAccountPath = (String) mm_principalPaths.get("UACC");
        Vector accountNamingAttributes = (Vector) mm_principalNamingAttributes.
            get("UACC");

        String groupPath = (String) mm_principalPaths.get("GRUP");
        Vector groupNamingAttributes = (Vector) mm_principalNamingAttributes.
            get("GRUP");

        String userPath = (String) mm_principalPaths.get("USER");
        Vector userNamingAttributes = (Vector) mm_principalNamingAttributes.
            get("USER");

        // first check the user
        if (((type == null) || type.equals("USER")) &&
            (userNamingAttributes != null) && (userPath != null) && dn.toLowerCase().endsWith(
                                                                          userPath.toLowerCase())) {
            StringBuffer sb = new StringBuffer();

            sb.append("USER").append(".");
            sb.append(getId());

            String id = null;

            if ((id = checkObjectLocalExt(dn, "USER")) != null) {
                sb.append(".").append(id);
                // Records that the entry exists, under a lowercased key, so later existence checks
                // can be answered from exist_cache.
                exist_cache.put((sb.toString() + ".exists").toLowerCase(), "true");
                return sb.toString();
            }
        }

        // possible group dn found, test whether this could be a group
        if (((type == null) || ("GRUP".equals(type))) && (groupNamingAttributes != null) &&
                (groupPath != null) && dn.toLowerCase().endsWith(groupPath.toLowerCase())) {
            StringBuffer sb = new StringBuffer();

            sb.append("GRUP").append(".");
            sb.append(getId());

            String id = null;

            // When only a group is asked for and mm_groupCheck is false, the first operand
            // short-circuits and the lookup is made inside instead. If that lookup fails, null is
            // returned at once. When the second operand ran, id is already set. With type null and
            // a failed lookup, the branch is skipped and UACC is tried.
            if ((("GRUP".equals(type)) && (mm_groupCheck == false)) ||
                    ((id = checkObjectLocalExt(dn, "GRUP")) != null)) {
                if (id == null) {
                    id = checkObjectLocalExt(dn, "GRUP");
                }

                if (id != null) {
                    sb.append(".").append(id);
                    exist_cache.put((sb.toString() + ".exists").toLowerCase(), "true");
                    return sb.toString();
                }
                return null;
            }
        }

        // last check for user accounts
        if (((type == null) || type.equals("UACC")) && (mm_userAsUseraccount == false) &&
                (userAccountPath != null) && (accountNamingAttributes != null)) {
            // Any error in this branch is traced and ignored, and null is returned.
            try {
                if (dn.toLowerCase().endsWith(userAccountPath.toLowerCase())) {
                    StringBuffer sb = new StringBuffer();

                    sb.append("UACC").append(".");
                    sb.append(getId());

                    String id = null;

                    if ((id = checkObjectLocalExt(dn, "UACC")) != null) {
                        sb.append(".").append(id);
                        exist_cache.put((sb.toString() + ".exists").toLowerCase(), "true");
                        return sb.toString();
                    }
                }
            } catch (Exception e) {
                trace.errorT("convertDNintoUMEID", "can not convert " + dn +
                                        " into a UME id (ignoring); " + e.getMessage());
            }
        }

        return null;
    } //  contains name, values of user filters

  // converts a distinguished name into the unique id of the object (or the dn itself
  // if no unique attributes are defined) and checks its existence
  private String checkObjectLocalExt(String distinguishedName, String type) throws PersistenceException {
    String mn = "checkObjectLocalExt";

    if (trace.beInfo()) {
      trace.infoT(mn, "Trying to convert dn " + distinguishedName + " into the id and check existence");
    }

    String id = null;
    int count = 0;
    boolean success = false;

    // get unique attribute for this type
    ArrayList uniqueAttribute = (ArrayList) mm_principalUniqueAttributes.get(type);

    LinkedList retAttrList = new LinkedList(); //  Specifies the identifiers of the attributes
    // to be returned with each
    // entry

    // we will need the object class
    retAttrList.add("objectclass");

    // determine here which attributes need to be returned
    if (uniqueAttribute != null) {
      for (int i = 0; i < uniqueAttribute.size(); i++) {
        retAttrList.add(uniqueAttribute.get(i));
      }
    }

    StringBuffer cacheKey = new StringBuffer();
    // When users are treated as user accounts, a USER lookup uses the UACC key, so both types
    // share one cache entry. The key is lowercased before use, so DNs differing only in case hit
    // the same entry. Example: USER with DN "cn=A,o=B" gives "checkobjectlocalext_uacc_cn=a,o=b".
    if (mm_userAsUseraccount && type.equals("USER")) {
      cacheKey.append("checkObjectLocalExt").append("_").append("UACC").append("_").append(distinguishedName);
    } else {
      cacheKey.append("checkObjectLocalExt").append("_").append(type).append("_").append(distinguishedName);
    }

    // The cache is consulted only when unique attributes are configured. Without them, existence
    // is checked against the directory on every call.
    if (uniqueAttribute != null && uniqueAttribute.size() > 0) {

      id = (String) search_cache.get(cacheKey.toString().toLowerCase());

      if (id == null) {

        //  we have to find out value!

        // in case of user, we need also all filter criteria, if any is
        // defined
        Enumeration en = null;
        Vector filterAttributes = null;

        // Filter attributes are requested too, so a single getAttributes call can both resolve the
        // id and apply the user filter.
        if (mm_userFilter != null) {

          en = mm_userFilter.keys();
          filterAttributes = new Vector();

          while (en.hasMoreElements()) {
            Object att = en.nextElement();
            filterAttributes.add(att);
            retAttrList.add(att);
          }
        }

        String[] ret = (String[]) retAttrList.toArray(new String[0]);

        String _name = null;
        Name name;
        // The DN is made relative to the configured base path of this type, since the context is
        // queried with that relative name. If parsing fails, the method returns null and nothing
        // is cached.
        try {
          name = _centralNameParser.parse(distinguishedName);
          Name base = _centralNameParser.parse((String) mm_principalPaths.get(type));
          _name = JNDIUtils.getRelativeBase(name, base);
        } catch (NamingException e) {
          // ignore this entry
          if (trace.beWarning()) {

            StringBuffer sb = new StringBuffer();
            sb.append("Exception while parsing ").append(distinguishedName);
            sb.append(" (ignoring this entry");
            sb.append(" Exception: ").append(e.getMessage());

            trace.warningT(mn, sb.toString());
          }
          return null;
        }

        IUMParameters props = UMFactory.getProperties();

        // This runs at most mm_action_retrial attempts. If that value is zero or less, the
        // directory is never queried and id stays null.
        while (!success && count < mm_action_retrial) {

          count++;

          InitialDirContext ctx = _manager.getConnection(mn, type, count);

          boolean invalid = false;

          try {

            if (trace.beInfo()) {
              StringBuffer sb = new StringBuffer();
              sb.append("returning attributes : ");
              for (int i = 0; i < ret.length; i++) {
                sb.append(ret[i]).append(" -- ");
              }

              trace.infoT(mn,
                  "accessing directory server with getAttributes :" + sb.toString());
            }

            // While recording is on, t first holds the start time and then the elapsed
            // milliseconds.
            long t = 0;
            if (props.getBoolean("ume.ldap.record_access", false)) {
              t = System.currentTimeMillis();

              StringBuffer sb = new StringBuffer();
              sb.append(mn + ": ldap access with getAttributes at ").append(t);
              sb.append("\n\twith search at base ").append(_name);
              sb.append("\n\twith returningAttributes ");
              for (int i = 0; i < ret.length; i++) {
                sb.append(ret[i]).append(" -- ");
              }

              aa.print(sb.toString());
            }

            Attributes attributes = ctx.getAttributes(_name, ret);
            if (props.getBoolean("ume.ldap.record_access", false)) {
              t = System.currentTimeMillis() - t;

              aa.print(mn + ": returning from ldap after " + t + " ms");
            }

            // check the object classes

            // the result is only valid, if one of the object classes is
            // defined for this type
            // !!!ATTENTION !!! attributes can be null if the returning
            // attributes do not
            // match any of the attributes in the directory server
            if (attributes != null) {

              Attribute att = attributes.get("objectclass");

              NamingEnumeration ociterator = att.getAll();
              Vector objectclasses = (Vector) mm_principalObjectclasses.get(type);

              boolean containsOne = false;

              // Each value is lowercased before the lookup, so the configured object classes for
              // the type must be held in lowercase to match.
              while (ociterator.hasMore()) {
                String o = (String) ociterator.next();
                if (objectclasses.contains(o.toLowerCase())) {
                  containsOne = true;
                  break;
                }
              }

              if (containsOne) {

                // check, whether we need to filter user entities according
                // to
                // object class and attributes

                if (mm_userFilter != null && type.equals("USER")) {

                  // The user filter excludes entries: if any filter attribute holds one of the
                  // listed values, the entry is rejected. Values are compared case-sensitively.
                  // The early return skips caching, and the finally block still releases the
                  // connection.
                  for (int i = 0; i < filterAttributes.size(); i++) {
                    String name_att = (String) filterAttributes.elementAt(i);
                    att = attributes.get(name_att);

                    if (att != null) {
                      NamingEnumeration values = att.getAll();
                      Vector filterValues = (Vector) mm_userFilter.get(name_att);

                      while (values != null && values.hasMore()) {
                        String name_value = (String) values.next();
                        if (filterValues.contains(name_value)) {

                          if (trace.beDebug()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("Object is not valid because of defined user filter ");
                            sb.append(distinguishedName);

                            trace.debugT(mn, sb.toString());
                          }

                          // object not corresponding to defined attribute filter
                          // -> ignore
                          return null;
                        }
                      }

                    }
                  }
                }

                // The first configured unique attribute that has a value supplies the id, and only
                // its first value is used.
                if (uniqueAttribute != null && uniqueAttribute.size() > 0) {
                  for (int i = 0; i < uniqueAttribute.size(); i++) {
                    att = attributes.get((String) uniqueAttribute.get(i));
                    if (att != null) {
                      NamingEnumeration en2 = att.getAll();
                      if (en2.hasMore()) {
                        id = (String) en2.next();
                        break;
                      }
                    }
                  }
                } else {

                  if (trace.beInfo()) {
                    trace.infoT(mn,
                        "found id for distinguished name " + distinguishedName + " in cache");
                  }

                  id = distinguishedName;
                }
              }
            }

            // put in cache anyway, also if no valid object was found
            search_cache.put(cacheKey.toString().toLowerCase(), id);

            success = true;

          } catch (ServiceUnavailableException sue) {
            if (trace.beInfo()) {
              trace
                  .infoT(
                      mn,
                      "Service Unavailable Exception, closing used context, check availability of LDAP server",
                      sue);
            }

            // Marking the context invalid makes the manager discard it rather than reuse it. The
            // next attempt asks for a fresh connection, and only the last attempt rethrows.
            invalid = true;

            if (count == mm_action_retrial) {
              throw new PersistenceException(sue);
            }

          } catch (InterruptedNamingException ine) {
            if (trace.beInfo()) {
              trace
                  .infoT(
                      mn,
                      "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                      ine);
            }

            invalid = true;

            if (count == mm_action_retrial) {
              throw new PersistenceException(ine);
            }

          } catch (CommunicationException ce) {
            if (trace.beInfo()) {
              trace.infoT(mn, "Communication exception: destroying used context ", ce);

            }

            invalid = true;

            if (count == mm_action_retrial) {
              throw new PersistenceException(ce);
            }

          } catch (NoInitialContextException ne) {
            if (trace.beInfo()) {
              trace.infoT(mn, "no initial context exception: destroying used context ", ne);
            }

            invalid = true;

            if (count == mm_action_retrial) {
              throw new PersistenceException(ne);
            }

          } catch (NamingException ne) {
            // ignore the entry and try again
            trace.warningT(mn,
                "Naming exception when trying to get uinque id for dn " + distinguishedName
                    + " (ignoring entry) " + ne.getMessage());

            trace.logWarningT(
                "DataSource {0}: Naming exception when trying to get uinqueid for dn {1} (ignoring entry)",
                new Object[] { getId(), distinguishedName });

            id = null;

          } catch (Exception e) {
            trace.errorT(mn,
                "Exception when trying to get unique id for dn " + distinguishedName, e);
            trace.logErrorT(
                "DataSource {0}: Exception when trying to get unique id for dn "
                    + distinguishedName, new Object[] { getId() });

            throw new PersistenceException(e);

          } finally {
            // This runs on every exit from the attempt, including the filter's early return and
            // any rethrow, so each connection taken from the manager is handed back.
            _manager.releaseConnection(type, ctx, invalid);
          }
        }

        // Storing the reverse id-to-DN mapping here lets a later conversion from this id back to
        // the DN skip the directory. It uses the same USER-to-UACC key rule as above.
        if (id != null && uniqueAttribute != null && uniqueAttribute.size() > 0) {
          // put it into the cache as an INTERNAL caching
          StringBuffer idcacheKey = new StringBuffer();

          if (type.equals("USER") && mm_userAsUseraccount) {
            idcacheKey.append("getDNfromID").append("_").append("UACC").append("_").append(id);
          } else {
            idcacheKey.append("getDNfromID").append("_").append(type).append("_").append(id);
          }

          search_cache.put(idcacheKey.toString().toLowerCase(), distinguishedName);
        }

      }

    } else {
      if (trace.beInfo()) {
        trace.infoT(mn, "no unique attributes defined using distinguished name "
            + distinguishedName);
      }

      // check the existence of the entry for its type directly
      if (type.equals("USER") && checkUserLocal(distinguishedName)) {
        id = distinguishedName;

      } else if (type.equals("GRUP") && checkGroupLocal(distinguishedName)) {
        id = distinguishedName;

      } else if (type.equals("UACC") && checkAccountLocal(distinguishedName)) {
        id = distinguishedName;

      } else {
        id = null;
      }

      search_cache.put(cacheKey.toString().toLowerCase(), id);

    }

    if (trace.beInfo()) {
      trace.infoT(mn, "converting dn " + distinguishedName + " into id " + id);
    }

    if (id == null) {
      trace.warningT(mn, "No id available, will ignore distinguished name "
          + distinguishedName);
      return null;
    }

    // The cached id keeps its directory case. Only the returned value is lowercased when the data
    // source is case-insensitive.
    if (caseSensitive) {
      return id;
    } else {
      return id.toLowerCase();
    }
  }

    /**
     * Adds the principal's direct parent groups to its PRINCIPAL_RELATION_PARENT_ATTRIBUTE values.
     * When mm_flatUserGroupHierachy is 0, it searches for groups whose member attribute names the
     * principal. Otherwise the parent is the nearest ancestor in the principal's own DN that is a
     * group. If no DN can be found for the principal, the method returns and the principal is left
     * unchanged.
     */
    private void populateDirectParents(IInternalPrincipalDatabag principal) throws PersistenceException {
        String mn = "populateDirectParents";
        String[] IDParts = principal.getIDParts();
        String orgid = IDParts[2];
        // When unique attributes are configured for this principal type, IDParts[2] is not a DN
        // and must be mapped to one first. Otherwise it is used as the DN directly.
        ArrayList uniAttributes = (ArrayList)mm_principalUniqueAttributes.get(IDParts[0]);
        if (uniAttributes != null) {
            orgid = getDNfromID(uniAttributes, IDParts[2], IDParts[0]);
        }
        if (orgid == null) {
            if (trace.beInfo()) {
                trace.infoT("populateDirectParents", new StringBuffer().append("can not populate direct parents if distinguished name = null for ").append(principal.getUniqueID()).toString());
            }
            return;
        }

        Vector foundParents = new Vector();
        // Search for the groups whose member attribute lists the principal

        if (mm_flatUserGroupHierachy == 0) {
            IUMParameters props = UMFactory.getProperties();
            String principalID = null;
            try {
                // Parsing and printing the DN puts it in the parser's normal form, so it can match
                // the stored member attribute values.
                Name _principalID = _centralNameParser.parse(orgid);
                principalID = _principalID.toString();
            } catch (NamingException e) {
                if (trace.beWarning()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Naming exception when parsing id ").append(orgid);
                    sb.append("; Exception: ").append(e.getMessage());
                    trace.warningT("populateDirectParents", sb.toString());
                }
                return;
            }
            // get me the attribute name
            String attributeName = getPhysicalAttribute("GRUP", "com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE");
            // finally, construct the search filter
            StringBuffer filterBuffer = new StringBuffer();
            filterBuffer.append("(&(objectclass=");
            Vector objectclasses = (Vector)mm_principalObjectclasses.get("GRUP");
            filterBuffer.append((String)objectclasses.firstElement());
            filterBuffer.append(")(");
            filterBuffer.append(attributeName).append("=");
            principalID = JNDIUtils.specialHandlingBackMSADS(principalID);
            filterBuffer.append(principalID).append("))");
            if (trace.beInfo()) {
                trace.infoT("populateDirectParents", new StringBuffer().append("seachfilter is ").append(filterBuffer.toString()).toString());
            }
            // Spot it! the basedn will be EMPTY. only if you set this to something
            // different, you need to take that into account.
            String base = "";
            SearchControls sc = new SearchControls();
            Vector namingAttributes = (Vector)mm_principalNamingAttributes.get("GRUP");
            sc.setReturningAttributes(new String[] { (String)namingAttributes.firstElement()});
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setDerefLinkFlag(false);
            // Running into the count or time limit while reading results raises a NamingException
            // that is not caught inside. The whole call then fails with PersistenceException
            // rather than returning a partial list.
            sc.setCountLimit(mm_size_limit);
            sc.setTimeLimit(mm_time_limit);
            boolean success = false;
            int count = 0;
            // Only connection-level failures are retried, each time with a fresh attempt number
            // passed to the connection manager. If mm_action_retrial is 0 or less, no search runs
            // and no parents are added.
            while (!success && (count < mm_action_retrial)) {
                count++;
                // This is set to true before the inner catches rethrow, so the finally block below
                // hands a broken connection back for destruction instead of reuse.
                boolean destroyContext = false; // defaults to false
                NamingEnumeration results = null;
                try {
                    InitialDirContext ctx = _manager.getConnection("populateDirectParents", "GRUP", count);
                    try {
                        long time = 0;
                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            time = System.currentTimeMillis();
                            StringBuffer sb = new StringBuffer();
                            sb.append("populateDirectParents: ldap access at ").append(time);
                            sb.append("\n\twith search(): base: ").append(base);
                            sb.append("\n\tsearchfilter :").append(filterBuffer.toString());
                            aa.print(sb.toString());
                        }
                        results = ctx.search(base, filterBuffer.toString(), sc);
                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            time = System.currentTimeMillis() - time;
                            aa.print(new StringBuffer().append("populateDirectParents: returning from ldap with search after ").append(time).append(" ms").toString());
                        }
                    } // catch all those exceptions we do generate a new connection on
                    catch (ServiceUnavailableException e) {
                        destroyContext = true;
                        throw e;
                    } catch (InterruptedNamingException e) {
                        destroyContext = true;
                        throw e;
                    } catch (CommunicationException ce) {
                        destroyContext = true;
                        throw ce;
                    } catch (NoInitialContextException ce) {
                        destroyContext = true;
                        throw ce;
                    } finally {
                        // release the connection to the pool
                        _manager.releaseConnection("GRUP", ctx, destroyContext);
                    }
                    // here we have the results. See, whether we've found the principal
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", new StringBuffer().append("ldap access successfully, setting existence check to true for principal ").append(principal.getUniqueID()).toString());
                    }
                    // Existence is only confirmed for principals that belong to this data source,
                    // and only after the search returned without throwing.
                    if (IDParts[1].equals(getId())) {
                        principal.setExists(true);
                    }
                    try {
                        while (results.hasMore()) {
                            SearchResult sr = (SearchResult)results.next();
                            String resultName = sr.getName();
                            StringBuffer sb = new StringBuffer(resultName);
                            sb.append(",").append(mm_principalPaths.get("GRUP"));
                            resultName = sb.toString();
                            try {
                                // Each name is parsed into the same normal form as the principal's
                                // DN. It is mapped back to a unique id when unique attributes are
                                // in use. A null id drops that entry.
                                resultName = (_centralNameParser.parse(resultName)).toString();
                                if (uniAttributes != null) {
                                    resultName = getIDFromDN(resultName, "GRUP");
                                }
                                if (resultName != null) {
                                    foundParents.add(getUMID("GRUP", resultName));
                                }

                            } catch (NamingException ne) {
                                if (trace.beWarning()) {
                                    StringBuffer _sb = new StringBuffer();
                                    _sb.append("Naming exception when parsing id ").append(orgid);
                                    _sb.append("; Exception: ").append(ne.getMessage());
                                    trace.warningT("populateDirectParents", _sb.toString());
                                }
                            }
                        }
                    } catch (PartialResultException e) {
                        if (trace.beInfo()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("Partial result exception when searching with searchfilter ").append(filterBuffer.toString());
                            sb.append(", Exception: ").append(e.getMessage());
                            trace.warningT("populateDirectParents", sb.toString());
                        }
                    }
                    // We have the parent group(s) of the principal. Let's clean up...
                    foundParents = removeBlockedPrincipals(foundParents);
                    // Found parents are merged with the values already present, so parents set
                    // earlier are kept, not replaced.
                    principal.setAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", (buildUnion(new Vector[] { foundParents, principal.getAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE") })));
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", new StringBuffer().append("direct parents populated for ").append(principalID).append(" : ").append(principal.toString()).toString());
                    }
                    success = true;
                } // catch exceptions
                catch (ServiceUnavailableException e) {
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
                    }
                    destroyContext = true;
                    // The last failed attempt turns the connection error into
                    // PersistenceException. Earlier ones fall through to the next loop pass.
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (InterruptedNamingException e) {
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
                    }
                    destroyContext = true;
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(e);
                    }
                } catch (CommunicationException ce) {
                    destroyContext = true;
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", "communication exception, destroying corrupt context", ce);
                    }
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NoInitialContextException ce) {
                    destroyContext = true;
                    if (trace.beInfo()) {
                        trace.infoT("populateDirectParents", "no initial context exception, destroying corrupt context", ce);
                    }
                    if (count == mm_action_retrial) {
                        throw new PersistenceException(ce);
                    }
                } catch (NamingException ne) {
                    trace.errorT("populateDirectParents", new StringBuffer().append("Naming exception when searching for direct parents for principal ").append(principal.getUniqueID()).toString(), ne);
                    trace.logErrorT("DataSource {0}: Naming Exception when trying to get the direct parents of {1}", new Object[] { getId(),
                                                                                                                                   principal });
                    throw new PersistenceException(ne);
                } catch (Exception e) {
                    trace.errorT("populateDirectParents", new StringBuffer().append("Exception when searching for direct parents for principal ").append(principal.getUniqueID()).toString(), e);
                    trace.logErrorT("DataSource {0}: Exception when trying to get the direct parents of {1}", new Object[] { getId(),
                                                                                                                             principal });
                    throw new PersistenceException(e);
                } finally {
                    // close the enumeration
                    if (results != null) {
                        try {
                            results.close();

                        } catch (NamingException ne) {
                            if (trace.beInfo()) {
                                trace.infoT("populateDirectParents", new StringBuffer().append("Exception when trying to close search result ").append(ne.getMessage()).toString());
                            }
                        }
                    }
                }
            }
        }
        // Otherwise the groups form the DN tree: the parent is the nearest ancestor entry that is a group
        else {
            Name _principalID = null;
            String id = null;
            // Unlike the flat branch, this one never falls back to IDParts[2] as the DN. Without
            // unique attributes it warns and returns.
            if (uniAttributes != null) {
                id = getDNfromID(uniAttributes, IDParts[2], IDParts[0]);
            }
            if (id != null) {
                try {
                    _principalID = _centralNameParser.parse(id);
                } catch (NamingException ne) {
                    if (trace.beWarning()) {
                        StringBuffer sb = new StringBuffer();
                        sb.append("Naming Exception when parsing dn ").append(id).append(", Exception; ").append(ne.getMessage());
                        trace.warningT("populateDirectParents", sb.toString());
                    }
                    return;
                }
            } else {
                if (trace.beWarning()) {
                    trace.warningT("populateDirectParents", new StringBuffer().append("can not process dn = null for ").append(IDParts[2]).toString());
                }
                return;
            }
            Vector groupNamingAttributes = (Vector)mm_principalNamingAttributes.get("GRUP");

            // get rid of the last item (as thats the leaf)
            int size = _principalID.size();
            boolean parentfound = false;
            String foundParent = null;
            // Each step drops one more component, nearest ancestor first. For a DN of size 4, the
            // prefixes checked have 3, 2, 1 and finally 0 components.
            for (int i = 1; (i <= size) && !parentfound; i++) {
                String checkName = _principalID.getPrefix(size - i).toString();
                if (checkGroupLocal(checkName)) {
                    parentfound = true;
                    if (uniAttributes != null) {
                        // If the group DN has no unique id, the search goes on to the next
                        // ancestor up.
                        checkName = getIDFromDN(checkName, "GRUP");
                        if (checkName == null) {
                            parentfound = false;
                        }
                    }
                    foundParent = checkName;
                }
            }
            // Only the nearest group is checked against the blocked list. A blocked parent gives
            // no parent at all; higher ancestors are not tried.
            if (_blockedPrincipals.contains(foundParent)) {
                foundParent = null;
            }

            if (foundParent != null) {
                // This branch adds a single value to the existing ones, while the flat branch
                // merges a whole list.
                foundParent = getUMID("GRUP", foundParent);
                principal.addAttributeValue("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", foundParent);
            } else {
                // With no parent found, the existing values are written back through the same
                // union with an empty set.
                principal.setAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_PARENT_ATTRIBUTE", (buildUnion(new Vector[] { new Vector(), principal.getAttributeValues("com.sap.security.core.usermanagement.relation",
                                                                                                                                                                                            "PRINCIPAL_RELATION_PARENT_ATTRIBUTE") })));
            }
            if (trace.beInfo()) {
                trace.infoT("populateDirectParents", new StringBuffer().append("direct parents populated for principal ").append(principal.getUniqueID()).append(" ; ").append(principal.toString()).toString());
            }
        }

    }

    // Tells whether the account exists in the local LDAP account path, using the
    // existence cache and retrying the lookup on connection failures.
    private boolean checkAccountLocal(String userID) {
        try {
            String mn = "checkAccountLocal";
            if (trace.bePath()) {
                trace.entering(mn);
            }
            boolean userExists = false;

            // Try to fetch the result from the cache
            String key = "ACCOUNT" + userID + "*localExists";
            // Cached values are the strings "true" or "false"; any other entry falls through to a
            // fresh LDAP lookup.
            Object cacheEntry = exist_cache.get(key);
            if (cacheEntry != null) {
                if (trace.beInfo()) {
                    trace.infoT(mn, "user existence entry for " + userID + " found in cache");
                }
                // Entry found in cache, check the value
                if (((String) cacheEntry).equalsIgnoreCase("true")) {
                    return true;
                } else if (((String) cacheEntry).equalsIgnoreCase("false")) {
                    return false;
                }
            }

            String base = null;
            try {
                Name _name = _centralNameParser.parse(userID);
                Name _id = _centralNameParser.parse((String) mm_principalPaths.get("UACC"));
                // The lookup base is the user ID made relative to the configured "UACC" account
                // path.
                base = JNDIUtils.getRelativeBase(_name, _id);
            } catch (NamingException e) {
                if (trace.beWarning()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Naming exception when parsing id ").append(userID).append("; Exception: ")
                            .append(e.getMessage());
                    trace.warningT(mn, sb.toString());
                }
                // A user ID that cannot be parsed counts as absent and is not cached, so it is
                // parsed again on every call.
                return false;
            }

            boolean success = false;
            IUMParameters props = UMFactory.getProperties();
            // Each pass that ends without a definite answer tries again, up to mm_action_retrial
            // attempts. If that value is zero or less, no lookup runs and false is cached.
            for (int count = 0; !success && count < mm_action_retrial; count++) {
                InitialDirContext ctx = null;
                boolean destroyContext = false;
                try {
                    // The attempt number starts at 1, so the second pass sends 2.
                    ctx = _manager.getConnection(mn, "UACC", count + 1);
                    try {
                        String[] returningAttributes = {"objectclass"};
                        Attributes attr = null;

                        long time = 0;
                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            time = System.currentTimeMillis();
                            StringBuffer sb = new StringBuffer();
                            sb.append("checkAccountLocal: ldap access at ").append(time);
                            sb.append("\n\twith getAttributes(): base: ").append(base);
                            sb.append("\n\tra : objectclass");
                            aa.print(sb.toString());
                        }
                        attr = ctx.getAttributes(base, returningAttributes);

                        if (props.getBoolean("ume.ldap.record_access", false)) {
                            // time holds the start timestamp until here, then the elapsed
                            // milliseconds. For example, a start of 1000 and an end of 1045 prints
                            // 45 ms.
                            time = System.currentTimeMillis() - time;
                            aa.print("checkAccountLocal: returning from ldap with getAttributes() after " + time + " ms");
                        }

                        // If the entry has no objectclass attribute, the resulting exception is
                        // caught by the generic handler below, and the lookup is retried on the
                        // same context.
                        Attribute objClass = attr.get("objectclass");
                        NamingEnumeration allValues = objClass.getAll();
                        Vector objectclasses = (Vector) mm_principalObjectclasses.get("UACC");
                        while (allValues.hasMore()) {
                            String oneObjectClass = (String) allValues.next();
                            // Values are lower-cased before the lookup, so the "UACC" objectclass
                            // list must hold lower-case names or no account will match.
                            if (objectclasses.contains(oneObjectClass.toLowerCase())) {
                                userExists = true;

                                // A match is cached before returning, and the finally block still
                                // releases the connection.
                                exist_cache.put(key, "true");
                                if (trace.beInfo()) {
                                    trace.infoT(mn, "account " + userID + " exists");
                                }
                                return true;

                            }
                        }

                        // if objectclass is not found it seems not to be the UME account
                        success = true;

                    } catch (ServiceUnavailableException servExcep) {
                        // Connection-level failures leave success false, which triggers another
                        // attempt, and mark the context for destruction instead of reuse.
                        destroyContext = true;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "Service Unavailable Exception, closing "
                                    + "used context, check availability of LDAP server", servExcep);
                        }
                    } catch (InterruptedNamingException nameInterExcep) {
                        destroyContext = true; //an interrupted naming exception indicates that the server is presumably not available
                        if (trace.beWarning()) {
                            trace.warningT(mn,
                                "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                                nameInterExcep);
                        }
                    } catch (CommunicationException commExcep) {
                        destroyContext = true;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "Communication exception when checking account " + userID
                                    + "; destroying used context", commExcep);
                        }
                    } catch (NoInitialContextException noContextExcep) {
                        destroyContext = true;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "No initial context exception when checking "
                                    + "account " + userID + "; destroying used context", noContextExcep);
                        }
                    } catch (NameNotFoundException nameExcep) {
                        // A missing entry is a definite "no": it is cached as false and not
                        // retried.
                        success = true;
                        destroyContext = false;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "Name not found exception when checking for a account " + userID, nameExcep);
                        }
                    } catch (NamingException nameExcep) {
                        destroyContext = false;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "Naming exception when checking for a account " + userID, nameExcep);
                        }
                    } catch (Exception exception) {
                        destroyContext = false;
                        if (trace.beWarning()) {
                            trace.warningT(mn, "An exception occurred when checking for a account " + userID, exception);
                        }
                    } finally {
                        try {
                            // Every context obtained is handed back here, on success or failure
                            // alike.
                            _manager.releaseConnection("UACC", ctx, destroyContext);
                        } catch (PersistenceException pe) {
                            trace.warningT(mn, "Persistence exception when trying to release connection", pe);
                        }
                    }
                } catch (PersistenceException pe) {
                    trace.warningT(mn, "time out exception when requesting a new connection ", pe);
                    // If no connection can be obtained, the method gives up at once and nothing is
                    // cached.
                    return false;
                }
            }

            // Put the result in the cache.
            // We do not put the value if there was a timeout.
            exist_cache.put(key, "" + userExists);

            if (trace.beInfo()) {
                trace.infoT(mn, "Account " + userID + " exists : " + userExists);
            }
            return userExists;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }    

	/**
	 * Tells whether userID names an entry below the configured USER path whose objectclass is one
	 * of the configured user classes and which no user filter value excludes. Answers are cached
	 * under "USER" + userID + "*localExists" as "true" or "false".
	 */
	private boolean checkUserLocal(String userID)
	{

		final String METHOD_NAME = "checkUserLocal";
		trace.entering(METHOD_NAME);
		
		//if the exists result is already cached, this one can be used
		String key = new StringBuffer().append("USER").append(userID).append("*localExists").toString();
		Object value = exist_cache.get(key);
		if(value != null)
		{
			if(trace.beInfo())
			{
				trace.infoT(METHOD_NAME, new StringBuffer()
										.append("user existence entry for ")
										.append(userID).append(" found in cache").toString());
			}
			// A cached value other than "true" or "false" is ignored, and the directory is asked
			// again.
			if(((String)value).equalsIgnoreCase("true")) return true;
			if(((String)value).equalsIgnoreCase("false")) return false;
		}
		boolean success = false;
		boolean release = false;

		boolean exists = false;
		InitialDirContext ctx = null;
		
		String base = null;
		try
		{
			Name _name = _centralNameParser.parse(userID);
			Name _id = _centralNameParser.parse((String)mm_principalPaths.get("USER"));
			base = JNDIUtils.getRelativeBase(_name, _id);
		}
		catch(NamingException ne)
		{
			if(trace.beWarning())
			{
				StringBuffer sb = new StringBuffer();
				sb.append("Naming exception when parsing id ")
				  .append(userID)
				  .append("; Exception: ")
				  .append(ne.getMessage());
				trace.warningT(METHOD_NAME, sb.toString());
			}
			// An id that cannot be parsed yields false and is not cached.
			return false;
		}
		IUMParameters props = UMFactory.getProperties();

		int count = 0;
		// If mm_action_retrial is zero or less, no attempt is made and false is cached below.
		while(!success && (count < mm_action_retrial))
		{
			count ++;
		
			// Reset on every attempt so that the finally block never releases the previous
			// attempt's context or reuses its release flag.
			ctx = null;
			release = false;

			try
			{				
				ctx = _manager.getConnection(METHOD_NAME,
							 		 "USER", count);
			} 
			catch (PersistenceException e1)
			{
				trace.warningT(METHOD_NAME, "time out exception when requesting a new connection ", e1);
				// Returns without caching; no context was obtained, so there is nothing to
				// release.
				return false;
			}

			try
			{
				String[] returningAttributes = new String[1];
				returningAttributes[0] =  "objectclass";

				Vector filterAttributes = null;
				if (mm_userFilter != null) {
				    Enumeration filterKeys = mm_userFilter.keys();
				    filterAttributes = new Vector();				    
				    while (filterKeys.hasMoreElements()) {
					filterAttributes.add(filterKeys.nextElement());
				    }
				    // Requests objectclass together with the filter attributes, then drops it from
				    // filterAttributes so only filter keys are tested below. For example, filter
				    // keys {ou} give returned {ou, objectclass} and tested {ou}.
				    filterAttributes.add("objectclass");
				    returningAttributes = (String[]) filterAttributes.toArray(new String[0]);
				    filterAttributes.remove("objectclass");
				}
				
				long time = 0;
				if (props.getBoolean("ume.ldap.record_access", false))
				{
					time = System.currentTimeMillis();
					StringBuffer sb = new StringBuffer();
					sb.append("checkUserLocal: ldap access at ").append(time);
					sb.append("\n\twith getAttributes(): base: ").append(base);
					sb.append("\n\tra : objectclass");
					aa.print(sb.toString());

				}

				Attributes attr = ctx.getAttributes(base, returningAttributes);
				
				if (props.getBoolean("ume.ldap.record_access", false))
				{
					time = System.currentTimeMillis() - time;
					aa.print((new StringBuffer()).append("checkUserLocal: returning from ldap with getAttributes() after ").append(time).append(" ms").toString());
				}
				
				Attribute objClass = attr.get("objectclass");
				NamingEnumeration allValues = objClass.getAll();
				Vector objectclasses = (Vector) mm_principalObjectclasses.get("USER");
				while(allValues.hasMore())
				{
					String str = (String) allValues.next();
					// Values are lowercased first, so the configured user object classes must be
					// held in lower case. Filter values below are matched case-sensitively.
					if(objectclasses.contains(str.toLowerCase()))
					{
						// if user filter exists, then check also the returned attribute values
						if (mm_userFilter != null) {
						    for (int i=0; i < filterAttributes.size(); i++) {
							String attrName = (String)filterAttributes.elementAt(i);
							Attribute testAttr = attr.get(attrName);
							if(testAttr != null) {
								NamingEnumeration testAll = testAttr.getAll();

								Vector testValues = (Vector) mm_userFilter.get(attrName);
								boolean valueFound = false;
								while(testAll.hasMore()) {
									String testStr = (String) testAll.next();
									if(testValues.contains(testStr)) {
										valueFound = true;
										break;
									}
								}

								// a value listed in the user filter excludes the entry
								if (valueFound) {
									if(trace.beDebug()) {
										StringBuffer sb = new StringBuffer();
										sb.append("Object is not valid because of defined user filter ").append(userID);
										trace.debugT(METHOD_NAME, sb.toString());
									} 
									// An excluded entry is cached as not existing, and the
									// connection is still released in finally.
									exist_cache.put(key, "false");
									exists = false;
									return exists;
								}

							}
						    }
						}
						
						exist_cache.put(key, "true");

						if(trace.beInfo())
						{
							trace.infoT(METHOD_NAME, new StringBuffer()
											.append("user ").append(userID)				
											.append(" exists").toString());
						}
						return true;
					}
				}
			
				// no user object class found: the entry is not a local user
				success = true;
			}
			catch (ServiceUnavailableException e1)
			{
				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, "Service Unavailable Exception, closing used context, check availability of LDAP server",
						 e1);
				}
				// release = true makes the manager discard this context; the loop then retries
				// with a new connection.
				release = true;
			}
			catch(InterruptedNamingException e1)
			{
				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, "Interrupted Naming Exception, closing used context, check availability of LDAP server",
						 e1);
				}
				release = true;
			}
			catch(CommunicationException e1)
			{
				//default reaction for comm. exception is to close the actual used context					
				release = true;

				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, new StringBuffer().append("Communication exception when checking user ")
											.append(userID)
											.append("; destroying used context").toString(),
										e1);
				}
			}
			catch(NoInitialContextException e1)
			{
				//default reaction is to close and invalidate the actually used context											
				release = true;

				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, new StringBuffer().append("No initial context exception when checking user ")
											.append(userID)
											.append("; destroying used context").toString(),
										e1);
				}					
			}
			catch(NameNotFoundException e1)
			{
				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, new StringBuffer().append("Name not found exception when checking for a user ")
														   .append(userID).toString(),
											e1);
				}
				// A missing entry is a definite answer, so no retry follows.
				success = true;
			}				
			catch (NamingException e)
			{
				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, new StringBuffer().append("Naming exception when checking for a user ")
																   .append(userID).toString(),
											e);
				}
			}
			catch (Exception e)
			{
				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, new StringBuffer().append("An exception occurred when checking for a user ")
																   .append(userID).toString(),
											e);
				}
			}
			finally
			{
					// Runs on every exit after a connection was obtained, including the returns
					// inside the try.
					try
					{
						_manager.releaseConnection("USER",
										  	   ctx,
										 	   release);
					}
					catch (PersistenceException e1)
					{
						trace.warningT(METHOD_NAME, "Persistence exception when trying to release connection", e1);
					}												
			}
		}  		
		// Reached after a definite "no" or after all attempts failed, and both cache false.
		exist_cache.put(key, new StringBuffer().append("").append(exists).toString());

		if(trace.beInfo())
		{
			trace.infoT(METHOD_NAME, new StringBuffer().append("user ").append(userID).append(" exists : ").append(exists).toString());
		}

		return exists;
	}

    /**
     * Checks whether the group exists in this LDAP data source.
     * 
     * @param groupid
     *            an id representing the group
     * @return true if the group exists in the system, false otherwise
     */
    private boolean checkGroupLocal(final String groupid) {
        final String mn = "checkGroupLocal"; //$NON-NLS-1$
        trace.entering(mn);
        // look up in cache
        String key = "GROUP" + groupid + "*localExists"; //$NON-NLS-1$ //$NON-NLS-2$
        // The cache holds the strings "true" or "false"; any other value falls through to a fresh
        // LDAP lookup.
        Object cacheEntry = exist_cache.get(key);
        if (cacheEntry != null) {
            if (trace.beInfo()) {
                trace.infoT(mn,
                        "group existence entry for " + groupid + " found in cache");
            }
            if (((String) cacheEntry).equalsIgnoreCase("true")) //$NON-NLS-1$
                return true;
            if (((String) cacheEntry).equalsIgnoreCase("false")) //$NON-NLS-1$
                return false;
        }
        // declare a variable that will be returned
        boolean groupExists = false;
        // compute the base of the group relative to the group path
        String base = null;
        try {
            Name _name = _centralNameParser.parse(groupid);
            Name _id = _centralNameParser.parse((String) mm_principalPaths
                    .get("GRUP")); //$NON-NLS-1$
            // Parsing both names lets the lookup base be expressed relative to the configured
            // group path, which the context is assumed to be rooted at.
            base = JNDIUtils.getRelativeBase(_name, _id);
        } catch (NamingException ex) {
            if (trace.beWarning()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Naming exception when parsing id ").append(groupid) //$NON-NLS-1$
                        .append("; Exception: ") //$NON-NLS-1$
                        .append(ex.getMessage());
                trace.warningT(mn, sb.toString());
            }
            // An unparsable id is reported as absent and is not cached, so each call parses it
            // again.
            return false;
        }
        InitialDirContext ctx;
        // do the lookup of the group
        /**
         * tells the manager whether the context is to be destroyed
         */
        boolean obsolete;
        final IUMParameters props = UMFactory.getProperties();
        boolean success = false;
        // Only a definitive answer sets success and ends the loop. With a retrial count of zero no
        // lookup runs at all and "false" is cached below.
        for (int actidx = 0; !success && actidx < mm_action_retrial; actidx++) {
            ctx = null;
            obsolete = false;
            try {
                // The attempt number is passed along. If the request fails, ctx stays null, the
                // lookup below falls into the generic catch and the next attempt runs.
                ctx = _manager.getConnection(mn, "GRUP", //$NON-NLS-1$
                        actidx + 1);
            } catch (PersistenceException ex) {
                trace.warningT(mn,
                        "connection time out exception when requesting a new connection " //$NON-NLS-1$
                        + ex.getMessage());
            }
            try {
                String[] returningAttributes = new String[] { "objectclass" }; //$NON-NLS-1$
                long time = 0;
                // The property is read again after the call, so elapsed time is only meaningful
                // when it stays set for both reads.
                if (props.getBoolean("ume.ldap.record_access", false)) { //$NON-NLS-1$
                    time = System.currentTimeMillis();
                    StringBuffer sb = new StringBuffer();
                    sb.append(mn).append(": ldap access at ").append(time); //$NON-NLS-1$
                    sb.append("\n\twith getAttributes(): base: ").append(base); //$NON-NLS-1$
                    sb.append("\n\tra : objectclass"); //$NON-NLS-1$
                    aa.print(sb.toString());
                }
                Attributes attr = ctx.getAttributes(base, returningAttributes);
                if (props.getBoolean("ume.ldap.record_access", false)) { //$NON-NLS-1$
                    time = (System.currentTimeMillis() - time);
                    StringBuffer sb = new StringBuffer();
                    sb.append(mn)
                            .append(": returning from ldap with getAttributes() after ") //$NON-NLS-1$
                            .append(time).append(" ms"); //$NON-NLS-1$
                    aa.print(sb.toString());
                }
                String oneObjectClass;
                Attribute objClass = attr.get("objectclass"); //$NON-NLS-1$
                NamingEnumeration ne = objClass.getAll();
                // The configured group object classes are compared against lowercased values, so
                // they must be stored in lower case.
                Vector objectclasses = (Vector) mm_principalObjectclasses.get("GRUP"); //$NON-NLS-1$

                // go through all values in the attribute objectclass, check the
                // content if it is a group
                // objectclass
                while (ne.hasMore() && !groupExists) {
                    oneObjectClass = (String) ne.next();
                    if (objectclasses.contains(oneObjectClass.toLowerCase())) {
                        groupExists = true;
                    }
                }
                if (groupExists) {
                    // put it in cache as found
                    exist_cache.put(key, "true"); //$NON-NLS-1$
                    if (trace.beInfo()) {
                        trace.infoT(mn, "group with id " + groupid + " exists");
                    }
                    // Returning here still runs the finally block, so the connection is released.
                    return true;
                }
                // The entry exists but carries no group object class; this is a definitive "not a
                // group" and is cached as false.
                success = true;
            } catch (final javax.naming.ServiceUnavailableException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "Service Unavailable Exception, closing used context, check availability of LDAP server",
                            e);
                }
                // Marking the context obsolete makes the manager discard it. Success stays false,
                // so another attempt follows.
                obsolete = true;
            } catch (final javax.naming.InterruptedNamingException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "Interrupted Naming Exception, closing used context, check availability of LDAP server",
                            e);
                }
                obsolete = true;
            } catch (final javax.naming.CommunicationException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "Communication exception when checking group " + groupid,
                            e);
                }
                obsolete = true;
            } catch (final javax.naming.NoInitialContextException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "No initial context exception when checking group " +
                            groupid, e);
                }
                obsolete = true;
            } catch (final javax.naming.NameNotFoundException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "Name not found exception when checking for a group " +
                            groupid, e);
                }
                // A missing entry is a definitive answer: no retry, and false is cached.
                success = true;
            } catch (final javax.naming.NamingException e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "Naming exception when checking for a group " + groupid,
                            e);
                }
            } catch (final Exception e) {
                if (trace.beWarning()) {
                    trace.warningT(mn,
                            "An Exception occured when checking for a group " +
                            groupid, e);
                }
            } finally {
                try {
                    // Runs on every path, including the early return and a null ctx, so each
                    // attempt gives back what it took.
                    _manager.releaseConnection("GRUP", ctx, obsolete); //$NON-NLS-1$
                } catch (PersistenceException ex) {
                    if (trace.beWarning()) {
                        trace.warningT(mn,
                                "Persistence exception when trying to release connection; Exception " //$NON-NLS-1$
                                + ex.getMessage());
                    }
                }
            }
        }

        // This is also reached when every attempt failed, so "false" is cached then as well and
        // answers later calls until the entry leaves the cache.
        exist_cache.put(key, "" + groupExists); //$NON-NLS-1$
        if (trace.beInfo()) {
            trace.infoT(mn,
                    "group " + groupid + " exists " + groupExists);
        }
        return groupExists;
    }

    /**
     * Builds the UM id of a principal in this data source.
     * 
     * @param uniquetag
     *            the principal type prefix
     * @param id
     *            the principal id
     * @return the UM id
     */
    private String getUMID(String uniquetag, String id)
        throws PersistenceException {
        // For tag "user", data source id "ds" and id "AbC", this gives "USER.ds.abc" unless
        // caseSensitive is set, in which case it gives "USER.ds.AbC".
        StringBuffer sb = new StringBuffer();
        sb.append(uniquetag.toUpperCase()).append("."); //$NON-NLS-1$
        sb.append(getId()).append("."); //$NON-NLS-1$
        if (caseSensitive) {
            sb.append(id);
        } else {
            sb.append(id.toLowerCase());
        }

        return sb.toString();
    }



	/**
	 * populates the direct childs to an item
	 *
	 * @param item item to populate the direct children for
	 * @throws PersistenceException throws an exception when someting goes wrong
	 */

	private void populateDirectChilds(IInternalPrincipalDatabag item) throws PersistenceException {
		String mn = "populateDirectChilds";
		// Nothing is read when the hierarchy setting is 0, so the item keeps whatever member
		// values it already had.
		if (mm_flatUserGroupHierachy == 0) {
			return;
		}
		String[] IDParts = item.getIDParts();

		String orgid = IDParts[2];
		// IDParts holds the type, the data source id and the type-specific id. With unique
		// attributes configured, that id must be mapped back to a DN, and the mapping may yield
		// null.
		ArrayList uniAttrs = (ArrayList)mm_principalUniqueAttributes.get(IDParts[0]);
		if (uniAttrs != null) {
			orgid = getDNfromID(uniAttrs, IDParts[2], IDParts[0]);
		}
		if (orgid == null) {
			if (trace.beWarning()) {
				trace.warningT("populateDirectChilds", "can not populate direct children for dn = null;" + item.getUniqueID());
			}
			return;
		}
		String base = "";
		Vector foundChilds = new Vector();

		// Only groups can have direct children; any other type returns without a search.
		if (IDParts[0].equals("GRUP")) {
			// make the internal ID relative to the group path
			try {
				String path = (String)mm_principalPaths.get("GRUP");
				Name _principalID = _centralNameParser.parse(orgid);
				Name _path = _centralNameParser.parse(path);
				base = JNDIUtils.getRelativeBase(_principalID, _path);
			} catch (Exception e) {
				if (trace.beWarning()) {
					StringBuffer sb = new StringBuffer();
					sb.append("Exception when parsing ").append(orgid).append("; Exception: ").append(e.getMessage());
					trace.warningT("populateDirectChilds", sb.toString());
				}
				throw new PersistenceException("Internal ID " + orgid + " is not valid");
			}

		} else {
			return;
		}
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		sc.setDerefLinkFlag(false);
		sc.setCountLimit(mm_time_limit);
		sc.setTimeLimit(mm_time_limit);

		Vector namingAttributes = (Vector)mm_principalNamingAttributes.get("USER");

		// attributes to return
		sc.setReturningAttributes(new String[] { "objectclass" });

		// filter
		StringBuffer filterBuffer = new StringBuffer();
		// Builds one OR filter over all user and group objectclasses. For user class inetorgperson
		// and group class groupofnames the result is
		// "(|(objectclass=inetorgperson)(objectclass=groupofnames))".
		filterBuffer.append("(|");
		// populate the search filter with the user and group objectclasses
		int i = 0;
		Vector userObjectclasses = (Vector)mm_principalObjectclasses.get("USER");
		for (i = 0; i < userObjectclasses.size(); i++) {
			filterBuffer.append("(objectclass=");
			filterBuffer.append((String)userObjectclasses.elementAt(i));
			filterBuffer.append(")");
		}
		Vector groupObjectClasses = (Vector)mm_principalObjectclasses.get("GRUP");
		for (i = 0; i < groupObjectClasses.size(); i++) {
			filterBuffer.append("(objectclass=");
			filterBuffer.append((String)groupObjectClasses.elementAt(i));
			filterBuffer.append(")");
		}
		filterBuffer.append(")");

		if (trace.beInfo()) {
			trace.infoT("populateDirectChilds", "calculated searchfilter is :" + filterBuffer.toString());
		}
		IUMParameters props = UMFactory.getProperties();
		// do the retrial
		boolean success = false;
		int count = 0;
		// Runs at most mm_action_retrial attempts. With a value of 0 or less no search is made and
		// the method returns without setting members or existence.
		while (!success && count < mm_action_retrial) {
			count++;
			boolean destroyContext = false;
			NamingEnumeration results = null;

			try {
				InitialDirContext ctx = _manager.getConnection("populateDirectChilds", "GRUP", count);
				try {
					long time = 0;
					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis();

						StringBuffer sb = new StringBuffer();
						sb.append("populateDirectChilds: ldap access at ").append(time).append("\n\twith search(): base : ").append(base).append("\n\tsearch filter :").append(filterBuffer.toString());
						aa.print(sb.toString());
					}

					results = ctx.search(base, filterBuffer.toString(), sc);
					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis() - time;
						aa.print("populateDirectChilds(): returning from ldap with search after " + time + " ms");
					}
					if (trace.beInfo()) {
						trace.infoT("populateDirectChilds", "ldap access succesfully, setting existence check to true for principal " + item.getUniqueID());
					}

				} catch (ServiceUnavailableException e) {
					destroyContext = true;
					throw e;
				} catch (InterruptedNamingException e) {
					destroyContext = true;
					throw e;
				} catch (CommunicationException ce) {
					destroyContext = true;
					throw ce;
				} catch (NoInitialContextException ce) {
					destroyContext = true;
					throw ce;
				} finally {
					_manager.releaseConnection("GRUP", ctx, destroyContext);
				}
				// add the information that item exists
				if (IDParts[1].equals(getId())) {
					item.setExists(true);
				}
				// read out the direct childs
				try {
					while (results.hasMore()) {
						SearchResult sResult = (SearchResult)results.next();
						// need to check if object to be a group or a user

						// read out objectclasses
						Enumeration objClValues = sResult.getAttributes().get("objectclass").getAll();
						boolean userFound = false;
						boolean groupFound = false;

						// Stops at the first objectclass that matches. User classes are tested
						// first, so an entry carrying both a user and a group class counts as a
						// user. Values are lowercased before the lookup, so the configured vectors
						// must hold lowercase names.
						while (objClValues.hasMoreElements() && !userFound && !groupFound) {
							String objectclassValue = (String)objClValues.nextElement();
							// check if user or group objectclass
							Vector _userObjectclasses = (Vector)mm_principalObjectclasses.get("USER");
							Vector _groupObjectclasses = (Vector)mm_principalObjectclasses.get("GRUP");
							if (_userObjectclasses.contains(objectclassValue.toLowerCase())) {
								userFound = true;
							} else {
								if (_groupObjectclasses.contains(objectclassValue.toLowerCase())) {
									groupFound = true;
								}
							}
						}
						if (groupFound) {
							// group detected
							// calculate the name relativ to the search base !
							// read out the name and concatenate group base and relative path
							// calculate name
							String _srName = sResult.getName();
							_srName = JNDIUtils.removeQuotes(_srName);
							_srName = JNDIUtils.specialHandlingBackMSADS(_srName);
							_srName = JNDIUtils.specialHandlingMSADS(_srName);

							// Builds the full DN from the relative name, the search base and the
							// group path. For "cn=g1", base "ou=sub" and path
							// "ou=groups,dc=example" this gives
							// "cn=g1,ou=sub,ou=groups,dc=example". Empty parts are skipped so no
							// stray commas appear.
							StringBuffer sb = new StringBuffer(_srName);
							if (base.length() > 0) {
								sb.append(",").append(base);
							}
							if (((String)mm_principalPaths.get("GRUP")).length() > 0) {
								sb.append(",").append((String)mm_principalPaths.get("GRUP"));
							}

							// The ID has the form GRUP.<data source id>.<rest>. Without unique
							// attributes the rest is the DN, lowercased unless caseSensitive is
							// set. Otherwise the rest comes from getIDFromDN, and a null result
							// drops the child.
							StringBuffer _id = new StringBuffer();
							_id.append("GRUP")
									.append(".")
									.append(getId());
							_id.append(".");

							ArrayList uniAttr = (ArrayList)mm_principalUniqueAttributes.get("GRUP");
							if (uniAttr == null) {
								if (caseSensitive) {
									_id.append(sb.toString());
								} else {
									_id.append(sb.toString().toLowerCase());
								}
							} else {
								String _myID = getIDFromDN(sb.toString(), "GRUP");
								if (_myID == null) {
									_id = null;
								} else {
									_id.append(_myID);
								}
							}
							if (_id != null) {
								foundChilds.add(_id.toString());
							}
						} else if (userFound) {
							// user detected
							// calculate the name relative to the search base !
							// read out the name and concatenate user base and relative path
							String _srName = sResult.getName();
							_srName = JNDIUtils.removeQuotes(_srName);
							_srName = JNDIUtils.specialHandlingBackMSADS(_srName);
							_srName = JNDIUtils.specialHandlingMSADS(_srName);
							// Same ID construction as for groups, but with the USER path and USER
							// unique attributes.
							StringBuffer sb = new StringBuffer(_srName);
							if (base.length() > 0) {
								sb.append(",").append(base);
							}
							if (((String)mm_principalPaths.get("USER")).length() > 0) {
								sb.append(",").append((String)mm_principalPaths.get("USER"));
							}

							StringBuffer _id = new StringBuffer();
							_id.append("USER")
									.append(".")
									.append(getId());

							_id.append(".");

							ArrayList _uniAttrs = (ArrayList)mm_principalUniqueAttributes.get("USER");
							if (_uniAttrs == null) {
								if (caseSensitive) {
									_id.append(sb.toString());
								} else {
									_id.append(sb.toString().toLowerCase());
								}
							} else {
								String _myID = getIDFromDN(sb.toString(), "USER");
								if (_myID == null) {
									_id = null;
								} else {
									_id.append(_myID);
								}
							}
							if (_id != null) {
								foundChilds.add(_id.toString());
							}
						}
					}
				} catch (SizeLimitExceededException e) {
					trace.infoT(mn, "Size limit reached (defined on LDAP server) while reading childs", e);
				}
				// remove blocked principals from found childs
				foundChilds = removeBlockedPrincipals(foundChilds);
				if (trace.beInfo()) {
					StringBuffer sb = new StringBuffer();
					if (foundChilds != null) {
						for (int j = 0; j < foundChilds.size(); j++) {
							sb.append(foundChilds.elementAt(j)).append("--");
						}
						if (trace.beInfo()) {
							trace.infoT("populateDirectChilds", "found childs for principal " + item.getUniqueID() + " : " + sb.toString());
						}
					}
				}
				// Found children are merged with the existing member values rather than replacing
				// them.
				item.setAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", buildUnion(new Vector[] { foundChilds, item.getAttributeValues("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") }));
				success = true;
			} catch (ServiceUnavailableException e) {
				if (trace.beInfo()) {
					trace.infoT("populateDirectChilds", "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;
				// Transient errors are retried, and only the last attempt turns them into a
				// PersistenceException.
				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}
			} catch (InterruptedNamingException e) {
				if (trace.beInfo()) {
					trace.infoT("populateDirectChilds", "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;
				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}
			} catch (CommunicationException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace.infoT("populateDirectChilds", "communication exception, destroying corrupt context", ce);
				}
				if (count == mm_action_retrial) {
					throw new PersistenceException(ce);
				}
			} catch (NoInitialContextException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace.infoT("populateDirectChilds", "no initial context exception, destroying corrupt context", ce);
				}
				if (count == mm_action_retrial) { // throw exception if last attempt
					throw new PersistenceException(ce);
				}
			} catch (NamingException ne) { // do not retry
				trace.errorT(mn, "Naming exception when search for direct childs of principal " + item.getUniqueID(), ne);
				trace.logErrorT("DataSource {0}: Naming exception when search for direct childs of principal {1}", new Object[] { getId(), item.getUniqueID() });
				throw new PersistenceException(ne);

			} catch (Exception e) {
				trace.errorT(mn, "Exception when search for direct childs of principal " + item.getUniqueID(), e);
				trace.logErrorT("DataSource {0}: Naming exception when search for direct childs of principal {1}", new Object[] { getId(), item.getUniqueID() });
				throw new PersistenceException(e);
			} finally {
				// Results are closed after every attempt. A failure while closing is only traced,
				// so it cannot hide the outcome of the attempt.
				if (results != null) {
					try {
						results.close();
					} catch (NamingException ne) {
						if (trace.beInfo()) {
							trace.infoT("populateDirectChilds", "exception when closing search result " + ne.getMessage());
						}
					}
				}
			}
		}
	}

	// local helper method

	/**
	 * method escapes wild card characters
	 *
	 * @param value value to escape
	 * @return value with every '*' preceded by a backslash
	 */

	private String escapeWildCards(String value) {
		// A backslash is inserted before each '*'. The index is then advanced past the star, which
		// has shifted one place right, so it is not escaped twice. For example, "a*b" becomes
		// "a\*b". No other character is escaped.
		StringBuffer sb = new StringBuffer(value);
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '*') {
				sb.insert(i, '\\');
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * returns the first found objectclass of the principal
	 * that is configured for the principal type
	 */

	private String getObjectclass(String type, String principalID) {

		// Returns the first lowercased objectclass of the entry that is configured for the type.
		// Returns null when the entry has no objectclass attribute, when nothing matches, or when
		// every attempt fails.
		String mn = "getObjectclass";
		if (trace.bePath()) {
			trace.entering(mn, new Object[] { type, principalID });
		}

		// do the retrial
		boolean success = false;
		int count = 0;
		while (!success && count < mm_action_retrial) {
			count++;
			InitialDirContext ctx = null;
			boolean destroyContext = false;

			try {
				ctx = _manager.getConnection(mn, type, count);

				// create the base

				Name _name = _centralNameParser.parse(principalID);

				// get base
				String path = (String)mm_principalPaths.get(type);
				Name _path = _centralNameParser.parse(path);
				String base = JNDIUtils.getRelativeBase(_name, _path);

				// attributes to return
				String[] returningAttributes = { "objectclass" };

				// get attributes
				Attributes attributes = ctx.getAttributes(base, returningAttributes);
				Attribute objc = attributes.get("objectclass");
				if (objc == null) {
					success = true;
					// An entry without objectclass values is a final answer, so no further attempt
					// is made.
					return null;
				}
				// read out configured objectclasses for principal type
				Vector _objclasses = (Vector)mm_principalObjectclasses.get(type);
				// searching for the first hit !
				NamingEnumeration values = objc.getAll();
				while (values.hasMore()) {
					String value = ((String)values.next()).toLowerCase();
					if (_objclasses.contains(value)) {
						if (trace.beInfo()) {
							trace.infoT(mn, "objectclass " + value + " found for principal " + principalID);
						}
						// Returning here still runs the finally, so the connection is released.
						return value;
					}
				}
				success = true;

			} catch (ServiceUnavailableException ex) {
				if (trace.beInfo()) {
					trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", ex);
				}
				destroyContext = true;
			} catch (InterruptedNamingException ex) {
				if (trace.beInfo()) {
					trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", ex);
				}
				destroyContext = true;
			} catch (CommunicationException ex) {
				if (trace.beInfo()) {
					trace.infoT(mn, "exception getting objectclass of principalID " + principalID, ex);
				}
				destroyContext = true;
			} catch (NoInitialContextException ex) {
				if (trace.beInfo()) {
					trace.infoT(mn, "exception getting objectclass of principalID " + principalID, ex);
				}
				destroyContext = true;
			} catch (Exception e) {
				if (trace.beWarning()) {
					trace.warningT(mn, "exception getting objectclass of principalID " + principalID, e);
				}
			} finally {
				try {
					_manager.releaseConnection(type, ctx, destroyContext);
				} catch (PersistenceException e) {
					if (trace.beWarning()) {
						trace.warningT(mn, "persistence exception when trying to release connection", e);
					}
				}
			}
		}
		return null;
	}

  
  
  /**
  *  Strips a leading objectclass prefix ("objectclass:attribute") from a physical attribute name.
  *  @param name the physical attribute, possibly prefixed with an objectclass
  *  @return the physical Attribute
  */
  private String getRealPhysicalAttribute(String name){
      trace.entering("getRealPhysicalAttribute", new Object[]{name});
      // "*null*" marks an attribute with no physical mapping and is returned unchanged so callers
      // can test for it.
      if(name.equals("*null*")){
        
          return name;
      }
    
      // Exactly two tokens means "objectclass:attribute", e.g. "person:cn" gives "cn". One token
      // or more than two leaves the name unchanged. Empty tokens are skipped by StringTokenizer,
      // so ":cn" counts as one token and stays ":cn".
      StringTokenizer tokenizer = new StringTokenizer(name, ":");
      String temp = name;
      if(tokenizer.countTokens() == 2){
          tokenizer.nextToken();
          return tokenizer.nextToken();   
      }
    
      return temp;
  }
  
  /**
  * Searches principals of the criteria's type over all objectclasses configured for that type.
  * @param criteria the search criteria
  * @return the found ids, or null if no search could be done
  */
  private Vector searchWithMultipleObjectClasses(SearchCriteria criteria) throws PersistenceException {
      String mn = "searchWithMultipleObjectClasses";
      if (trace.bePath()) {
          trace.entering("searchWithMultipleObjectClasses", new Object[]{criteria});
      }

      // Runs before the configuration tables below are read in this call.
      reinitialize();
            
      Vector bArrays = null;
      // Starts at -1 so the first certificate gets placeholder {0}; each placeholder number is the
      // position of its bytes in bArrays, and both travel together to the search methods.
      int bCount = -1;

      // whether to do a naming and directory persistence search or not (or only an extended search)
      boolean pleaseSearch = false;
      Vector foundIDs = new Vector();
      Vector foundParentIDs = null;      
      Vector accountUserIDs = null;
      Vector groupMemberIDs = null;
      Vector dnBridgeSearchIDs = null;
      String myDomain = null;
      // paged search
      boolean pagedSearch = false;
      
      String oc, aName, namespace, physAttribute;
      Object aValue;
      
      int j,i;
      
      // the principal type to search for
      String type = criteria.getPrincipalType();
      
      // check if extended search should be done
      pagedSearch = criteria.extendedSearch();
      
      if (trace.beWarning()) {
          trace.warningT(mn,"Paged search is enabled with criteria {0}, extended search is possible {1}",
            new Object[]{criteria, new Boolean(mm_extendedSearchEnabled)});
      }
      
      // get the object classes
      Vector objectclasses = (Vector)mm_principalObjectclasses.get(type);
      // get all the search attributes
      int ccount = criteria.getElementSize();

      StringBuffer _filter = new StringBuffer();
      // for each search attribute:
      // each objectclass is put as an or condition
      for (i=0;i<ccount;i++) {
          ISearchAttribute sElement = criteria.getAttribute(i);
          
          namespace = sElement.getAttributeNameSpace();
          aName = sElement.getAttributeName();

          aValue = sElement.getAttributeValue();
          
          // let´s respect the operator
          int op = sElement.getOperator();
          
          // if the attribute is not responsible just ignore it
          if (feelsResponsible(type,namespace,aName)) {
              
            // the conditions for this attribute, one per objectclass, combined with or
            StringBuffer _filterToAdd = new StringBuffer();
            for (j = 0; j < objectclasses.size(); j++) {
                oc = (String) objectclasses.elementAt(j);
                // the search attribute is mapped to a physical attribute for each object class
                
                if (trace.beInfo()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("now processing ").append(namespace).append("/").append(aName).append(" for objectclass ");
                    sb.append(oc);
                  trace.infoT(mn,sb.toString());
                }
                
                
                // The mapping key is "objectclass:attribute", so the same logical attribute may
                // map to different physical attributes per objectclass.
                physAttribute = getPhysicalAttribute(type,namespace,new StringBuffer().append(oc).append(":").append(aName).toString());
                
                physAttribute = getRealPhysicalAttribute(physAttribute);
                
                boolean alreadyProcessed = false;
                
                // search for groups having a specific member
                if (aName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && namespace.equals("com.sap.security.core.usermanagement.relation") && type.equals("GRUP")) {
                    if (trace.beInfo()) {
                      trace.infoT(mn,new StringBuffer().append("search for a group with a specific member :").append(aValue).toString());
                    }
                    // Index 0 is used as the principal type, index 1 is compared with this
                    // datasource's id and index 2 is the unique part of the id.
                    String [] member = splitPrincipalDatabagID((String)aValue);
                    //if this is a member from this datasource
                        if(member[1].equals(getId())){
                            //get the parent member ships
                              if (groupMemberIDs == null) {
                                  // Created as soon as the member is on this datasource, even if
                                  // no parent is found later. A non-null list keeps the result
                                  // from becoming null and is mixed into it.
                                  groupMemberIDs = new Vector();
                              }
                              
                            Vector _testobjectclasses = (Vector)mm_principalObjectclasses.get(member[0]);
                            
                            //means it is null then assume it is not existing on this datasource
                            if(_testobjectclasses != null){
                                
                                //lets check if we have multi object classes and not using a group then
                                //take the correct one
                                
                                String testobjc = "";
                                //if we have something then add the real one
                                if(_testobjectclasses.size() > 1 && !member[0].equalsIgnoreCase("GRUP") ){
                                    
                                    // A member type with several objectclasses, other than a
                                    // group, needs its own objectclass in the key. This gives
                                    // "groupOC:memberOC:PRINCIPAL_RELATION_PARENT_ATTRIBUTE"
                                    // instead of "groupOC:PRINCIPAL_RELATION_PARENT_ATTRIBUTE".
                                    testobjc = new StringBuffer().append(getObjectclass(member[0],member[2])).append(":").toString();
                                    
                                }
                                StringBuffer parentmemberattribute = new StringBuffer();
                                parentmemberattribute.append(oc).append(":").append(testobjc);
                                    
                                parentmemberattribute.append("PRINCIPAL_RELATION_PARENT_ATTRIBUTE");
                                
                                //if the member type has a parent membership attribute, read the parents of the member
                                if(!getPhysicalAttribute(member[0],"com.sap.security.core.usermanagement.relation",parentmemberattribute.toString()).equals("*null*") && member[1].equals(getId())){
                                    // Marks the member criterion as handled by reading the
                                    // member's parents, so it does not also become a filter term
                                    // below.
                                    alreadyProcessed = true;
                                    Vector _found = readParentsOfPrincipal(member,(String)aValue,type,oc);
                                    // add the ids to the search result for the group
                                    if (_found != null) {
                                        if (groupMemberIDs == null) {
                                            groupMemberIDs = (Vector)_found.clone();
                                        } else {
                                            groupMemberIDs.addAll(_found);
                                        }
                                    }
                                }
                            } else {
                                // A member type with no configured objectclasses cannot exist
                                // here, so the criterion yields neither a term nor a lookup.
                                alreadyProcessed = true;
                            }
                        } else {
                            //it is not on this datasource
                            alreadyProcessed = true;
                            if (trace.beInfo()) {
                                trace.infoT(mn,new StringBuffer().append("id ").append(member[2]).append(" is not on this datasource ").append(getId()).toString());
                              }                            
                        }
                } 
                // Criteria handled by the member lookup above skip filter building for this
                // objectclass.
                if (alreadyProcessed == false) {
                    if (aValue instanceof java.lang.String) {
                        String value = (String) aValue;
                        if (physAttribute.equals("*null*") == false) {
                              switch(op){
                                //equals comparison
                                case ISearchAttribute.EQUALS_OPERATOR:{
                                 // Member ids are resolved to the member's DN or unique attribute
                                 // value before going into the filter, because the raw id is not
                                 // what the directory stores.
                                 if (aName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                                     // search for specific members: put the member's dn or unique id directly into the filter,
                                     // if the member is on this datasource and the case is right
                                     String [] iDParts = splitPrincipalDatabagID(value);
                                     if(iDParts[1].equals(getId())){
                                         // Without case sensitivity only lower-case ids can match,
                                         // so a mixed-case id produces no term and so matches
                                         // nothing here.
                                         if(caseSensitive || (iDParts[2].equals(iDParts[2].toLowerCase()))){ 
                                           String[] IDParts = splitPrincipalDatabagID(value);
                                           String testValue = IDParts[2];
                                           //is some id magic for it? 
                                           ArrayList uniAttr = (ArrayList)mm_principalUniqueAttributes.get(IDParts[0]);
                                           //ahh yes
                                           if(uniAttr != null ){
                                               //get the related dn
                                               testValue = getDNfromID(uniAttr,testValue,IDParts[0]);
                                           }
                                            // Null when no entry carries the unique id; the
                                            // criterion then adds no term.
                                            if(testValue != null){
                                              //so proceed
                                                testValue = JNDIUtils.escForSearchFilter(testValue);
                                                testValue = JNDIUtils.unescapeSlash(testValue);
                                                testValue = escapeWildCards(testValue);
                                                _filterToAdd.append("(").append(physAttribute).append("=");
                                                _filterToAdd.append(testValue).append(")");
                                               
                                            }
                                         }
                                     }
                                 } else if (mm_multiDomainEnabled && aName.equals("j_user") && value.indexOf("\\")!=-1) {
                                     // multi domain is enabled and it is a j_user search
                                     String domain = value.substring(0,value.indexOf("\\"));
                                     String _logonid = value.substring(value.indexOf("\\")+1,value.length());
                                     if (isDomainAllowed(domain)) {
                                         _logonid = JNDIUtils.escapeAttributeValue(_logonid);
                                         _logonid = JNDIUtils.escForSearchFilter(_logonid);
                                         _logonid = escapeWildCards(_logonid);
                                         String changedPhysicalAttribute = getPhysicalAttribute("UACC","com.sap.security.core.usermanagement","domain_j_user");
                                         changedPhysicalAttribute = getRealPhysicalAttribute(changedPhysicalAttribute);
                                         _filter.append("(").append(changedPhysicalAttribute).append("=");
                                         _filter.append(_logonid).append(")");
                                         // Only the first allowed domain is kept and passed on to
                                         // the search.
                                         if (myDomain == null) {
                                             myDomain = domain;
                                         }
                                         pleaseSearch = true;
                                     }
                                 } else if ((!aName.equals("PRINCIPAL_CREATION_DATE") && !aName.equals("PRINCIPAL_MODIFY_DATE")) || !namespace.equals("com.sap.security.core.usermanagement")) {
                                     value = JNDIUtils.escapeAttributeValue(value);
                                     value = JNDIUtils.escForSearchFilter(value);
                                           value = escapeWildCards(value);
                                           _filterToAdd.append("(").append(physAttribute).append("=");
                                           _filterToAdd.append(value).append(")");
                                 } else {
                                     // if it is the creation date or modify date add a specific format for the date
                                     value = JNDIUtils.convertMillisToUTC(value,mm_serverType);
                                     _filterToAdd.append("(").append(physAttribute).append("=");
                                     _filterToAdd.append(value).append(")");
                                 }                 
                                 break;
                                }
                                //contains comparison
                                case ISearchAttribute.LIKE_OPERATOR:{
                                    // Unlike the equals case, escapeWildCards is not applied to
                                    // the value here.
                                    _filterToAdd.append("(").append(physAttribute).append("=");
                                value = JNDIUtils.escapeAttributeValue(value);
                                value = JNDIUtils.escForSearchFilter(value);
                                    _filterToAdd.append(value).append(")");
                                 break;
                                }
                                //greater or equal operator
                                case ISearchAttribute.GREATER_THAN_OPERATOR:{
                                if ((!aName.equals("PRINCIPAL_CREATION_DATE") && !aName.equals("PRINCIPAL_MODIFY_DATE")) || !namespace.equals("com.sap.security.core.usermanagement")) {
                                    value = JNDIUtils.escapeAttributeValue(value);
                                    value = JNDIUtils.escForSearchFilter(value);
                                    } else {
                                          value = JNDIUtils.convertMillisToUTC(value,mm_serverType);
                                    }
                                    _filterToAdd.append("(").append(physAttribute).append(">=");
                                    _filterToAdd.append(value).append(")");
                                 break;
                                }
                                //less or equal operator
                                case ISearchAttribute.LESS_THAN_OPERATOR:{
                                 if ((!aName.equals("PRINCIPAL_CREATION_DATE") && !aName.equals("PRINCIPAL_MODIFY_DATE")) || !namespace.equals("com.sap.security.core.usermanagement")) {
                                        value = JNDIUtils.escapeAttributeValue(value);
                                        value = JNDIUtils.escForSearchFilter(value);
                                        } else {
                                            value = JNDIUtils.convertMillisToUTC(value,mm_serverType);
                                        }
                                        _filterToAdd.append("(").append(physAttribute).append("<=");
                                        _filterToAdd.append(value).append(")");                 
                                 break;
                               } 
                               // other operators are not supported
                               default:{
                                   // An unsupported operator adds no term for this objectclass;
                                   // the rest of the criteria still apply.
                                   if (trace.beWarning()) {
                                     trace.warningT(mn,new StringBuffer().append("unsupported search operator (ignoring) ").append(op).toString());
                                   }                            
                               }
                               }
                        }
                        else {                            
                            // user accounts managed as users: the account id is derived from the user id
                            if (type.equals("UACC") && aName.equals("userid") && mm_userAsUseraccount == true) {
                                // Reached when the attribute has no physical mapping for this
                                // objectclass. In that case the criterion can only be answered by
                                // the lookups below, never by a filter term.
                                if (accountUserIDs == null) {
                                    accountUserIDs = new Vector();
                                }
                                String user = (String)sElement.getAttributeValue();
                                String[] IDParts = splitPrincipalDatabagID(user);
                                String uniqueName = IDParts[2];
                                //if the user is on this datasource and case sensitive is on or the user id is in lower case
                                if((IDParts[1].equals(getId()))
                                    &&(caseSensitive || (uniqueName.equals(uniqueName.toLowerCase())))
                                  ){
                                    // The account id is built from the user id, e.g. user part
                                    // "jdoe" on this datasource gives "UACC.<datasource id>.jdoe",
                                    // lower-cased unless case sensitive.
                                    StringBuffer sb = new StringBuffer();
                                      sb.append("UACC").append(".");
                                      sb.append(IDParts[1]).append(".");
                                      if(caseSensitive){
                                        sb.append(IDParts[2]);
                                      } else {
                                          sb.append(IDParts[2].toLowerCase());
                                      }
                                      if (accountUserIDs == null) {
                                          accountUserIDs = new Vector();
                                      }
                                      // The same user is seen once per objectclass, so duplicates
                                      // are skipped.
                                      if (accountUserIDs.contains(sb.toString()) == false) {
                                          accountUserIDs.add(sb.toString());
                                      } else if (trace.beInfo()) {
                                          trace.infoT(mn,"account already found");
                                      }
                                } else if (trace.beInfo()) {
                                    trace.infoT(mn,new StringBuffer().append("this user account is not on datasouce ").append(getId()).append(" or the id is not lower case ").append(uniqueName).toString());                        
                                }
                                // for nested groups in ldap get the indirect members, if hierarchies are enabled
                            } else if (aName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && type.equals("GRUP") && mm_flatUserGroupHierachy != 0 && op==ISearchAttribute.EQUALS_OPERATOR && (caseSensitive || (splitPrincipalDatabagID(value)[2].equals(splitPrincipalDatabagID(value)[2].toLowerCase())))) {
                                
                                // check which parents the given id has to know which groups are searched
                                    if (foundParentIDs == null) {
                                        // Only equals searches on group members with a usable case
                                        // reach here. The parent group is found by walking up the
                                        // member's DN instead of by a filter.
                                        foundParentIDs = new Vector();
                                    }
                                    String _internalDN = splitPrincipalDatabagID(value)[2];
                                    String _datasourceID = splitPrincipalDatabagID(value)[1];
                                    String _type = splitPrincipalDatabagID(value)[0]; 
                                    String _path = (String)mm_principalPaths.get(type);
                                    ArrayList uniAttr = (ArrayList)mm_principalUniqueAttributes.get(_type); 
                                    if (uniAttr != null ) {
                                         _internalDN = getDNfromID(uniAttr, _internalDN, _type);
                                    }
                                    // if the internal dn is only the path or is shorter than the path, no search has to be done,
                                    // as nothing will be found.
                                    if (_internalDN != null && !_path.equalsIgnoreCase(_internalDN) && _path.length() < _internalDN.length()) {
                                        Name newDN = null;

                                      // cut off one part of the DN to have the parent group id
                                        String DNtoCheck = null;
                                        try {
                                            if (getId().equals(_datasourceID)) {
                                                newDN = _centralNameParser.parse(_internalDN);
                                                // Drops one component of the parsed name to get the
                                                // enclosing entry. The loop below repeats this until
                                                // a local group is found or the name is empty, so it
                                                // always ends.
                                                newDN = newDN.getPrefix(newDN.size() - 1);
                                                DNtoCheck = newDN.toString();
                                                if (DNtoCheck != null) {
                                                    // now follow up the dn until a local group is reached
                                                    while (!checkGroupLocal(DNtoCheck) && DNtoCheck.length()>0) {
                                                        newDN = _centralNameParser.parse(DNtoCheck);
                                                        newDN = newDN.getPrefix(newDN.size() - 1);
                                                        DNtoCheck = newDN.toString();
                                                    }                                       
                                          // if it is a group then add it, if not - no group can be found for search
                                                    if (checkGroupLocal(DNtoCheck) && DNtoCheck.length() > 0) {
                                                          ArrayList _groupUniAttr = (ArrayList)mm_principalUniqueAttributes.get("GRUP");
                                                          if (_groupUniAttr != null ) {
                                                              // With unique attributes configured for groups, the
                                                              // DN is turned back into that id; null means none
                                                              // was found and nothing is added.
                                                              DNtoCheck = getIDFromDN(DNtoCheck,"GRUP");
                                                          }
                                                          if (DNtoCheck != null) {
                                                              foundParentIDs.add(getUMID(type,DNtoCheck));
                                                          }
                                                    }
                                                }
                                            }
                                        } catch(Exception ne) {
                                            if (trace.beWarning()) {
                                                trace.warningT(mn,"Exception when trying to parse dn "+DNtoCheck+": "+ne.getMessage());
                                            }
                                        }
                                    }
                            } else if (aName.equals("dn") && namespace.equals("com.sap.security.core.bridge") && type.equals("GRUP")) {
                                if (dnBridgeSearchIDs == null) {
                                    dnBridgeSearchIDs = new Vector();
                                }
                                //check if it is local or not
                                if(checkGroupLocal(value)){
                                    
                                    dnBridgeSearchIDs.add(getUMID(type,value));
                                }
                            }
                        }
                    } else if (type.equals("UACC") && ((namespace.equals("com.sap.security.core.usermanagement") && (aName.equals("javax.servlet.request.X509Certificate"))) && (physAttribute.equals("*null*") == false))) {
                        // search by the encoded certificate, passed as a filter argument
                        X509Certificate cert = (X509Certificate) aValue;
                        try {
                              byte[] _value = cert.getEncoded();
                              if (bArrays == null) {
                                  bArrays = new Vector();
                              }
                              bArrays.add(_value);
                              bCount++;
                        _filter.append("(").append(physAttribute).append("=");
                            // The certificate goes in as a numbered filter argument instead of
                            // text, e.g. "(attr={0})" for the first certificate and "(attr={1})"
                            // for the second. It goes straight into _filter, outside the
                            // objectclass alternatives.
                            _filter.append("{").append(bCount).append("})");
                            pleaseSearch = true;
                        } catch (CertificateEncodingException certex) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("error getting byte[] from certificate");
                            sb.append(", could not search for the useraccount. Exception: ").append(certex.getMessage());
                            trace.errorT(mn,sb.toString());
                            trace.logErrorT("DataSource {0}: error getting byte[] from certificate, could not search for the useraccount",new Object[]{this.getId()});
                        }
                    }
                }
                }
                // add the or condition over the objectclasses if a filter was created
                if (_filterToAdd.length() > 0) {
                    // Joins the terms built for this attribute over all objectclasses, e.g.
                    // "(|(cn=a)(commonName=a))". If no objectclass produced a term, the attribute
                    // adds nothing to the filter.
                    _filter.append("(|").append(_filterToAdd.toString()).append(")");
                }
              }          
          }
      
      // finally generate the search with the stuff contained in the filter
      // the filter sFilter consists of the objectclass that we want to search, and the filter as created above
      StringBuffer sFilter = new StringBuffer();
      if (_filter.length() > 0) {    
          // exclude the entries matching the configured user filter
          if ((type.equals("USER") || type.equals("UACC")) && (mm_userFilter != null)) {
              // Excludes every configured value, e.g. key "a" with values "x" and "y" gives
              // "(!(|(a=x)(a=y)))". This is combined as "(&filter(!(|...)))" with the terms built
              // above.
              StringBuffer userfilter = new StringBuffer("(!(|");              
              Enumeration filterKeys = mm_userFilter.keys();
              while (filterKeys.hasMoreElements()) {
                  String key = (String) filterKeys.nextElement();
                  Vector values = (Vector) mm_userFilter.get(key);
                  for (int a = 0; a < values.size(); a++) {
                      userfilter.append("(").append(key).append("=");
                      userfilter.append(values.elementAt(a)).append(")");
                  }
              }
              userfilter.append("))");              
              String cFilter = _filter.toString();
              _filter = new StringBuffer();
              _filter.append("(&").append(cFilter).append(userfilter.toString()).append(")");              
          }
          StringBuffer ocFilter = new StringBuffer();
          ocFilter.append("(|");
          for (i = 0; i < objectclasses.size(); i++) {
              ocFilter.append("(objectclass=");
              ocFilter.append(objectclasses.elementAt(i)).append(")");
          }
          ocFilter.append(")");        
          // Final form is "(&(|(objectclass=oc1)(objectclass=oc2))(&terms))", or "(|terms)" in OR
          // mode, so only entries of a configured objectclass can match.
          sFilter.append("(&").append(ocFilter);
          if (criteria.isOrMode() == true) {
                sFilter.append("(|").append(_filter).append(")");
          } else {
              sFilter.append("(&").append(_filter).append(")");
          }
          sFilter.append(")");
          
      }

      // Not empty exactly when _filter had terms, since sFilter is only built from _filter.
      if (sFilter.length() > 0) {
          pleaseSearch = true; 
          // start the filter on the specified base
          String base = "";
          if (trace.beInfo()) {
              StringBuffer sb = new StringBuffer();
              sb.append("Searching on ").append(getId()).append(" with ").append(sFilter.toString());
              sb.append(" for type ").append(type);
              trace.infoT(mn,sb.toString());
          }          

          Vector retAttr = new Vector();
          String physAttr = null;
          // Accounts managed as users need the user description attribute of every objectclass
          // returned; objectclasses without that mapping are skipped.
          if (type.equals("UACC") && mm_userAsUseraccount == true) {
              // if it is a useraccount search and uacc is managed as user, all description attributes must be received
              for (int b = 0; b < objectclasses.size(); b++) {
                  physAttr = getPhysicalAttribute("USER","com.sap.security.core.usermanagement",new StringBuffer().append(objectclasses.elementAt(b)).append(":").append("description").toString());            
                physAttr = getRealPhysicalAttribute(physAttr);              
                  if (physAttr.equals("*null*") == false) {
                      retAttr.add(physAttr);
                  }            
              }
          }

          // The unique attributes are returned too, so the search can build ids from them instead
          // of from the DN.
          ArrayList uniAttr = (ArrayList)mm_principalUniqueAttributes.get(type);
          if (uniAttr != null)  {
              int size = uniAttr.size();
              for (int b = 0; b < size; b++) {
                  retAttr.add(uniAttr.get(b));
              }            
          }
          // Objectclass is always requested, together with the attributes above.
          retAttr.add("objectclass");
          String[] returningAttributes = new String[retAttr.size()];
          for (int b = 0; b < retAttr.size(); b++) {            
              returningAttributes[b] = (String)retAttr.elementAt(b);
          }
          // The paged path is taken only if the criteria ask for it and the datasource allows
          // extended search; otherwise all results are read.
          if (pagedSearch && mm_extendedSearchEnabled) {          
              // now perform an extended search to get only a given number of search results
              foundIDs = performExtendedMultiSearch(type,criteria,returningAttributes,sFilter.toString(),base,myDomain,bCount,bArrays,objectclasses,uniAttr);
          } else {
              // or do a simple search for all search results. both methods return the found ids for those objects that match the filter.
              foundIDs = performSimpleMultiSearch(type,criteria,returningAttributes,sFilter.toString(),base,myDomain,bCount,bArrays,objectclasses,uniAttr);          
          }
      } else if(trace.beInfo()){
          trace.infoT(mn,"no search done on ldap server, as no criteria is matching");
      }
      // now add the group member ids if any        
      if (groupMemberIDs != null) {
          //mix with the search result
          foundIDs = mixupResults(foundIDs,groupMemberIDs,true,pleaseSearch);
      }
      // now add the parent ids if any
      if (foundParentIDs != null) {
          //mix with search results
        foundIDs = mixupResults(foundIDs,foundParentIDs,true,pleaseSearch);
      }
      // and add the useraccounts found from above
      if (accountUserIDs  != null) {
          //mix with search results
          foundIDs = mixupResults(foundIDs,accountUserIDs,true,pleaseSearch);          
      }
      // and add the bridge search if it did something
      if (dnBridgeSearchIDs != null) {
          foundIDs = mixupResults(foundIDs, dnBridgeSearchIDs, true, pleaseSearch);
      }
      
      // without a directory search and without any of the lookups above there is no result
      if(pleaseSearch || (groupMemberIDs != null) || (foundParentIDs != null) || (accountUserIDs != null) || (dnBridgeSearchIDs != null)){
      }
      else {
          // Null, not an empty vector, tells the caller that no search could be done at all. A
          // search that ran but found nothing still returns an empty vector.
          foundIDs = null;
      }
      
      // trace the results
      if ((foundIDs != null) && trace.beInfo()) {
          StringBuffer sb = new StringBuffer();
          for (i=0; i<foundIDs.size(); i++) {
              sb.append(new StringBuffer().append(foundIDs.elementAt(i)).append(" -- ").toString());
          }
          trace.infoT(mn,new StringBuffer().append("search results for ").append(criteria.toString()).append(" results : ").append(sb.toString()).toString());
      } 
      // cache all search results to minimize future digs to databases
      if (foundIDs != null) {
          // Only real results are cached; the null "no search" answer is not.
          putResultsIntoCache(foundIDs);
      }
      return foundIDs;
  }

    /**
     * Runs an LDAP search (cached when no filter arguments are given), retrying on
     * connection problems, and maps the matching entries to user management IDs.
     */
    private Vector performSimpleMultiSearch(String type,
     SearchCriteria criteria,  String[] returningAttributes,
     String sFilter, String base, String domain, int searchType, Vector notF,
     Vector isObjectClasses, ArrayList uniqueAttrs) throws PersistenceException {
      String mn = "performSimpleMultiSearch";
      Vector foundIDs = new Vector();
      SearchControls sc = new SearchControls();
      sc.setReturningAttributes(returningAttributes);
      // Scope 2 is SearchControls.SUBTREE_SCOPE, so the base entry and everything below it are
      // searched.
      sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
      sc.setDerefLinkFlag(false);
      int criteriaSize = criteria.getSearchSizeLimit();
      // The caller's limit is used only when it is positive and tighter than the configured one.
      // For example, 50 against a configured 1000 gives 50, while 0 or 5000 gives 1000.
      if ((criteriaSize > 0) && (criteriaSize < mm_size_limit))
        sc.setCountLimit(criteriaSize);
      else {
        sc.setCountLimit(mm_size_limit);
      }
      sc.setTimeLimit(mm_time_limit);

      IUMParameters props = UMFactory.getProperties();
      boolean success = false;
      // Each pass takes a fresh connection, and the attempt number is passed to the manager. If
      // mm_action_retrial is 0 or less, nothing is searched and an empty vector is returned.
      for (int i = 0; ((!success) && (i < mm_action_retrial)); i++) {
        InitialDirContext ctx = this._manager.getConnection("performSimpleMultiSearch",  type, i + 1);
           // When set, the finally block has the manager discard the context instead of returning
           // it to the pool.
           boolean destroyContext = false;
        try {
        try {
          StringBuffer cacheKeyBuffer = new StringBuffer();
          // The key holds the type, the filter text and the domain, for example
          // "search*UACC*(uid=a)*dom". Filter arguments from notF are not part of it.
          cacheKeyBuffer.append("search*").append(type).append("*");
          // sFilter must not be null, because it is used in the key even when filter arguments are
          // given.
          cacheKeyBuffer.append(sFilter.toString());
          if (domain != null) {
            cacheKeyBuffer.append("*").append(domain);
          }
          String cachekey = cacheKeyBuffer.toString();
          if (trace.beInfo()) {
            trace.infoT("performSimpleMultiSearch", new StringBuffer().append("entry for search with key ").append(cachekey).append(" searched in cache").toString());
          }
          SearchCacheEntry entry = null;
          // Only searches without filter arguments read the cache, but every completed search
          // writes to it.
          if (searchType < 0) {
            entry = (SearchCacheEntry)this.search_cache.get(cachekey);
          }
          if (entry == null)
          {
            if (trace.beInfo()) {
              trace.infoT("performSimpleMultiSearch", new StringBuffer().append("search filter is ").append(sFilter.toString()).append(" base is ").append(base).toString());
            }

            long time = 0L;

            // time first holds the start time and is then overwritten with the elapsed
            // milliseconds.
            if (props.getBoolean("ume.ldap.record_access", false)) {
              time = System.currentTimeMillis();
              StringBuffer sb = new StringBuffer();
              sb.append("performSimpleMultiSearch: ldap access at ").append(time);
              sb.append("\n\twith search: " + "base" + ":").append(base);
              sb.append("\n\tsearchfilter;").append(sFilter);
              aa.print(sb.toString());
            }

            NamingEnumeration sResults = null;
            try {
              if (searchType < 0) {
                sResults = ctx.search(base, sFilter, sc);
              }
              else {
                // With filter arguments, JNDI replaces {0}, {1}, and so on in sFilter with these
                // values, in this order.
                Object[] searchArgs = new Object[notF.size()];
                for (int j = 0; j < notF.size(); j++) {
                  searchArgs[j] = notF.elementAt(j);
                }
                sResults = ctx.search(base, sFilter, searchArgs, sc);
              }

              if (props.getBoolean("ume.ldap.record_access", false)) {
                time = System.currentTimeMillis() - time;

               aa.print(new StringBuffer().append("performSimpleMultiSearch: returning from ldap after search ").append(time).append(" ms").toString());
              }
            }
            catch (SizeLimitExceededException se) {
              criteria.errorOccurred(4);
              if (trace.beWarning()) {
                trace.warningT(mn, "Size limit reached when searching with {0}: {1}", new Object[] { sFilter, se.getMessage() });
              }
            }
            catch (TimeLimitExceededException te) {
              criteria.errorOccurred(8);
              if (trace.beWarning()) {
                trace.warningT(mn, "Time limit reached when searching with {0}: {1}", new Object[] { sFilter, te.getMessage() });
              }
            }
            catch (PartialResultException pe) {
              criteria.errorOccurred(4);
              if (trace.beInfo()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Partial result exception when searching with filter ");
                sb.append(sFilter);
                sb.append(" Exception: ").append(pe.getMessage());
                trace.infoT(mn, sb.toString());
              }
            }
            try {
              SearchResult sr;

              String completeName;
              String path;
              String _objectclass;

              while (((sResults != null) && (sResults.hasMore())))
              {
                sr = (SearchResult)sResults.next();
                // Names are taken relative to the search base, so the principal path for the type
                // is appended below to rebuild the full name.
                sr.setRelative(true);
                completeName = null;
                String srName = sr.getName();

                srName = JNDIUtils.removeQuotes(srName);

                srName = JNDIUtils.specialHandlingBackMSADS(srName);
                srName = JNDIUtils.specialHandlingMSADS(srName);

                path = (String)this.mm_principalPaths.get(type);
                // "cn=a" and "ou=users,o=x" give "cn=a,ou=users,o=x". An empty name means the
                // match was the base entry itself.
                if ((path.length() > 0) && (srName.length() > 0))
                  completeName = new StringBuffer().append(srName).append(",").append(path).toString();
                else if (path.length() == 0) {
                  completeName = srName;
                }
                else if (srName.length() == 0)
                {
                  completeName = path;
                }

                _objectclass = null;
                Attribute objectclass = sr.getAttributes().get("objectclass");
                if (objectclass != null) {
                  NamingEnumeration allObjectclasses = objectclass.getAll();
                  while (allObjectclasses.hasMore()) {
                    String oc = (String)allObjectclasses.next();
                    // The first object class found in isObjectClasses wins. Entries in
                    // isObjectClasses are compared in lower case.
                    if (isObjectClasses.contains(oc.toLowerCase())) {
                      _objectclass = oc;
                      break;
                    }
                  }
                }
                // An account whose description has the value NO_USER_ACCOUNT is left out of the
                // result.
                if ((type.equals("UACC")) && (this.mm_userAsUseraccount)) {
                  String physDescription = getPhysicalAttribute("USER", "com.sap.security.core.usermanagement", new StringBuffer().append(_objectclass).append(":").append("description").toString());

                  physDescription = getRealPhysicalAttribute(physDescription);
                  Attribute description = sr.getAttributes().get(physDescription);
                  if (description != null) {
                    NamingEnumeration allDescriptions = description.getAll();
                    while (allDescriptions.hasMore()) {
                      String desc = (String)allDescriptions.next();
                      if (desc.equals("NO_USER_ACCOUNT")) {
                        completeName = null;
                      }
                    }
                  }

                }

                if ((type.equals("UACC")) && (this.mm_multiDomainEnabled))
                {
                  // With several domains mapped, an account is kept only if its name belongs to
                  // the requested domain.
                  if ((this.mm_mappedDomains != null) && 
                    (!checkDomainOfDN(completeName, domain)))
                  {
                    completeName = null;
                  }

                }

// Entries whose object classes match none of isObjectClasses are dropped.
if (_objectclass == null) {
  completeName = null;
}

                if ((completeName != null) && (uniqueAttrs != null))
                {
                  // uniqueAttrs runs parallel to isObjectClasses: the attribute at the index of
                  // the matched class supplies the ID. An entry without a value for that attribute
                  // is dropped.
                  String uniqueAttrName = (String)uniqueAttrs.get(isObjectClasses.indexOf(_objectclass.toLowerCase()));

                  Attribute uniqueAttribute = sr.getAttributes().get(uniqueAttrName);
                  if (uniqueAttribute != null) {
                    NamingEnumeration vals = uniqueAttribute.getAll();
                    if (vals.hasMore()) {
                      completeName = (String)vals.next();
                      // The value is lowercased unless the data source is case sensitive, so
                      // matching IDs compare equal.
                      if (!this.caseSensitive)
                        completeName = completeName.toLowerCase();
                    }
                    else {
                      completeName = null;
                    }

                  }
                  else
                  {
                    completeName = null;
                  }

                }

                if (completeName != null) {
                  String umid = getUMID(type, completeName);
                  foundIDs.add(umid);
                }
              }
            }
            catch (SizeLimitExceededException se)
            {
              criteria.errorOccurred(4);
              if (trace.beWarning()) {
                trace.warningT(mn, "Size limit reached when searching with {0}: {1}", new Object[] { sFilter, se.getMessage() });
              }
            }
            catch (TimeLimitExceededException te) {
              criteria.errorOccurred(8);
              if (trace.beWarning()) {
                trace.warningT(mn, "Time limit reached when searching with {0}: {1}", new Object[] { sFilter, te.getMessage() });
              }
            }
            catch (PartialResultException pe) {
              if (trace.beInfo()) {
                StringBuffer sb = new StringBuffer();
                sb.append("Partial result excepiton when searching with filter ");
                sb.append(sFilter);
                sb.append(" Exception: ").append(pe.getMessage());
                trace.infoT(mn, sb.toString());
              }
            }
            finally {
              if (sResults != null)
                try {
                  sResults.close();
                } catch (NamingException ne) {
                  if (trace.beInfo())
                    trace.infoT(mn, new StringBuffer().append("Exception when closing search result: ").append(ne.getMessage()).toString());
                }
            }
            // The status stored with the IDs is replayed on a cache hit, so callers see the same
            // limit flags as on the first search.
            this.search_cache.put(cachekey, new SearchCacheEntry(foundIDs, criteria.getSearchStatus()));
          }
          else
          {
            // The cached vector itself is returned, not a copy of it.
            foundIDs = entry.getResultsIDs();
            criteria.errorOccurred(entry.getFlag());
          }
        }
        catch (ServiceUnavailableException e)
        {
          if (trace.beInfo()) {
            trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
          }
          destroyContext = true;
          if (i == this.mm_action_retrial - 1)
            throw new PersistenceException(e);
          // The continue still runs the finally block, so the context is released before the next
          // attempt.
          continue;
        }
        catch (InterruptedNamingException e) {
          if (trace.beInfo()) {
            trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
          }
          destroyContext = true;
          if (i == this.mm_action_retrial - 1)
            throw new PersistenceException(e);
          continue;
        }
        catch (CommunicationException ce) {
          destroyContext = true;
          if (trace.beInfo()) {
            trace.infoT(mn, "Communication exception, destroying corrupt context", ce);
          }
          if (i == this.mm_action_retrial - 1)
            throw new PersistenceException(ce);
          continue;
        }
        catch (NoInitialContextException ce)
        {
          destroyContext = true;
          if (trace.beInfo()) {
            trace.infoT(mn, "No initial context exception, destroying corrupt context", ce);
          }
          if (i == this.mm_action_retrial - 1)
            throw new PersistenceException(ce);
          continue;
        }
        catch (NamingException e)
        {
          trace.errorT(mn, "Naming exception when searching for a principal ", e);
          trace.logErrorT("DataSource {0}: Naming exception when searching with filter {1}", new Object[] { getId(), sFilter });

          throw new PersistenceException(e);
        }
        catch (Exception e) {
          trace.errorT(mn, "Exception occured when searching for a principal ", e);
          trace.logErrorT("DataSource {0}: Exception when searching with filter {1}", new Object[] { getId(), sFilter });

          throw new PersistenceException(e);
        }
        // Reached only when no exception escaped. It ends the retry loop.
        success = true;
        } finally {
          this._manager.releaseConnection(type, ctx, destroyContext);
        }
      }
      return (foundIDs);
    }

	private Vector performExtendedMultiSearch(String type, SearchCriteria criteria, String[] returningAttributes, String sFilter, String base, String myDomain, int bCount, Vector bArrays, Vector objectclasses, ArrayList uniAttr) throws PersistenceException {
		final String mn = "performExtendedMultiSearch";

		// put search results in here
		Vector foundIDs = new Vector();

		// prepare search controls
		SearchControls sc = new SearchControls();

		// have the attributes for the objects returned as well
		sc.setReturningAttributes(returningAttributes);

		// search the whole subtree below the search base
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

		// do not dereference links during the search
		sc.setDerefLinkFlag(false);

		// set the size limit for the search to the minimum out of the available ones
		int criteriaSize = criteria.getSearchSizeLimit();
		// The criteria limit applies only when it is positive and below the configured one. For
		// example, criteria 50 with a configured 1000 gives 50, while criteria 0 or 5000 gives
		// 1000.
		if (criteriaSize > 0 && criteriaSize < mm_size_limit) {
			sc.setCountLimit(criteriaSize);
		} else {
			sc.setCountLimit(mm_size_limit);
		}

		sc.setTimeLimit(mm_time_limit);

		boolean success = false;
		int count = 0;

		IUMParameters props = UMFactory.getProperties();
		// retry up to the configured number of attempts
		while (!success && count < mm_action_retrial) {
			count++;
			InitialDirContext ctx = _manager.getConnection(mn, type, count);

			LdapContext ldapctx = null;

			boolean destroyContext = false;
			try {
				/*
				 * Getting the environment setting of the given LDAP context
				 */
				Hashtable env = ctx.getEnvironment();
				// The environment is copied into a new table so that setting the version and
				// building a second context leave the pooled connection's environment untouched.
				// Every value must be a String; any other type fails the cast and ends in a
				// PersistenceException through the generic catch.
				Hashtable newEnv = new Hashtable();
				Enumeration _keys = env.keys();
				while (_keys.hasMoreElements()) {
					String key = (String) _keys.nextElement();
					String val = (String) env.get(key);
					newEnv.put(key, val);
				}

				/* changing the LDAP access version to 3 */
				newEnv.put("java.naming.version", "3");

				// try to use an extended search instead
				int pageSize = getConfigurationIntValue(super.mConfigurationModel, "ume.ldap.access.extended_search_size", 1000);
				if (trace.beInfo())
					trace.infoT(mn, new StringBuffer().append("Defined page size for extended search is ").append(pageSize).toString());
				PagedResultsControl ctr = new PagedResultsControl(pageSize);

				// A separate LdapContext is needed because request and response controls exist
				// only on LdapContext. It is closed in the finally block, while ctx goes back to
				// the manager.
				ldapctx = (LdapContext) AccessController.doPrivileged(new doGetLDAPContext(newEnv));

				boolean finished = false;
				// Paging loop: each pass runs the search once, and it repeats while the server
				// hands back a cookie for the next page.
				while (!finished) {

					// start the search
					long time = 0;

					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis();
						StringBuffer sb = new StringBuffer();
						sb.append("performExtendedMultiSearch: ldap access at ").append(time);
						sb.append("\n\twith search  base:").append(base);
						sb.append("\n\tsearchfilter:").append(sFilter);
						aa.print(sb.toString());
					}
					NamingEnumeration sResults = null;
					// A non-negative bCount means the filter holds argument placeholders, filled
					// in order from bArrays; otherwise the filter is used as a plain string.
					if (bCount >= 0) {
						Object[] bObjects = new Object[bArrays.size()];
						for (int i = 0; i < bArrays.size(); i++) {
							bObjects[i] = bArrays.elementAt(i);
						}
						sResults = ldapctx.search(base, sFilter, bObjects, sc);
					} else {
						sResults = ldapctx.search(base, sFilter, sc);
					}

					if (props.getBoolean("ume.ldap.record_access", false)) {
						time = System.currentTimeMillis() - time;
						aa.print(new StringBuffer().append("performExtendedMultiSearch: returning from ldap after:").append(time).append(" ms").toString());
					}

					try {
						// process results
						while (sResults != null && sResults.hasMore()) {

							SearchResult sr = (SearchResult) sResults.next();
							sr.setRelative(true);
							String completeName = null;
							String srName = sr.getName();

							// use the search result name as it contains escaped entities too
							srName = JNDIUtils.removeQuotes(srName);
							srName = JNDIUtils.specialHandlingBackMSADS(srName);
							srName = JNDIUtils.specialHandlingMSADS(srName);

							// The full name joins the relative result name and the type's path.
							// For example, "cn=a" and "ou=users,o=x" give "cn=a,ou=users,o=x". An
							// empty path yields the result name alone, and an empty result name
							// yields the path, which is the base entry itself.
							String path = (String) mm_principalPaths.get(type);
							if (path.length() > 0 && srName.length() > 0) {
								completeName = new StringBuffer().append(srName).append(",").append(path).toString();
							} else if (path.length() == 0) {
								completeName = srName;
							} else if (srName.length() == 0) {
								completeName = path;
							}

							String _objectclass = null;
							Attribute objectclass = sr.getAttributes().get("objectclass");
							if (objectclass != null) {
								NamingEnumeration allObjectclasses = objectclass.getAll();
								boolean found = false;
								while (allObjectclasses.hasMore() && !found) {
									String oneObjectclass = (String) allObjectclasses.next();
									// objectclasses holds lower-case names. The first value of the
									// entry that matches is kept in its original case, and an
									// entry with no match is dropped below.
									if (objectclasses.contains(oneObjectclass.toLowerCase())) {
										_objectclass = oneObjectclass;
										found = true;
									}
								}
							}

							// handle user==useraccounts
							if (type.equals("UACC") && mm_userAsUseraccount) {
								// The description attribute is resolved through the USER mapping
								// for the found object class. Any value equal to NO_USER_ACCOUNT
								// drops the entry.
								String physDescription = getPhysicalAttribute("USER", "com.sap.security.core.usermanagement", new StringBuffer().append(_objectclass).append(":").append("description").toString());
								physDescription = getRealPhysicalAttribute(physDescription);
								Attribute description = sr.getAttributes().get(physDescription);
								if (description != null) {
									NamingEnumeration allDescriptions = description.getAll();
									while (allDescriptions.hasMore()) {
										if (((String) allDescriptions.next()).equals("NO_USER_ACCOUNT")) {
											completeName = null;
										}
									}
								}
							}

							if (type.equals("UACC") && mm_multiDomainEnabled && mm_mappedDomains != null) {
								if (!checkDomainOfDN(completeName, myDomain)) {
									completeName = null;
								}
							}

							// remove principals whose object class is not supported
							if (_objectclass == null)
								completeName = null;

							// uniAttr runs parallel to objectclasses, so the object class's index
							// selects the name of the unique attribute. Only its first value
							// becomes the name. A missing or empty attribute drops the entry, and
							// the value is lower-cased unless caseSensitive is set.
							if (completeName != null && uniAttr != null) {
								// we have to take the unique attribute from the search result
								String uniAttrName = (String) uniAttr.get(objectclasses.indexOf(_objectclass.toLowerCase()));
								Attribute uniAttribute = sr.getAttributes().get(uniAttrName);
								if (uniAttribute != null) {
									NamingEnumeration vals = uniAttribute.getAll();
									if (vals.hasMore()) {
										completeName = (String) vals.next();
										if (!caseSensitive) {
											completeName = completeName.toLowerCase();
										}
									} else {
										completeName = null;
									}
								} else {
									completeName = null;
								}
							}

							// now we have to construct the id out of the whole data
							if (completeName != null) {
								foundIDs.add(getUMID(type, completeName));
							}
						} // END while
					} catch (SizeLimitExceededException se) {
						criteria.errorOccurred(4);
						if (trace.beWarning()) {
							trace.warningT(mn, "Size limit reached when searching with {0}: {1}", new Object[] { sFilter, se.getMessage() });
						}
					} catch (TimeLimitExceededException te) {
						criteria.errorOccurred(8);
						if (trace.beWarning()) {
							trace.warningT(mn, "time limit reached when searching with {0}: {1}", new Object[] { sFilter, te.getMessage() });
						}
					} catch (PartialResultException pe) {
						if (trace.beInfo()) {
							StringBuffer sb = new StringBuffer();
							sb.append("Partial result excepiton when searching with filter ");
							sb.append(sFilter);
							sb.append(" Exception: ").append(pe.getMessage());
							trace.infoT(mn, sb.toString());
						}
					}

					// now check for controls we have got back

					Control[] cs = ldapctx.getResponseControls();
					if (cs != null && cs.length > 0) {
						if (trace.beInfo()) {
							trace.infoT(mn, new StringBuffer().append("Search result controls found ").append(cs.length).toString());
						}

						byte[] b = null;
						for (int i = 0; i < cs.length; i++) {
							// Only the control with the same ID that PagedResultsResponseControl
							// is built with below is read; the first match wins.
							if (cs[i].getID().equals("1.2.840.113556.1.4.319")) {
								b = cs[i].getEncodedValue();
								break;
							}
						}

						if (b != null) {
							// the server returned a paged results response control
							PagedResultsResponseControl respCon = new PagedResultsResponseControl("1.2.840.113556.1.4.319", true, b);
							b = respCon.getCookie();
							// A cookie in the response means more pages remain. It is sent back
							// with the same page size as the request control for the next search
							// on this context.
							if (b != null) {
								// set this cookie again and do another search
								PagedResultsControl _cont = new PagedResultsControl(pageSize, b, true);
								ldapctx.setRequestControls(new Control[] { _cont });
								finished = false;
							} else {
								// we are done
								finished = true;
							}
						}
					} else {
						finished = true;
					}
				}
			} catch (ServiceUnavailableException e) {
				// destroy the context so that it is rebuilt for the next attempt
				if (trace.beInfo()) {
					trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;
				if (count == mm_action_retrial)
					throw new PersistenceException(e);

			} catch (InterruptedNamingException e) {
				if (trace.beInfo()) {
					trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
				}
				destroyContext = true;
				if (count == mm_action_retrial)
					throw new PersistenceException(e);

			} catch (CommunicationException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace.infoT(mn, "Communication exception, destroying corrupt context", ce);
				}
				if (count == mm_action_retrial)
					throw new PersistenceException(ce);

			} catch (NoInitialContextException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace.infoT(mn, "no initial context exception, destroying corrupt context", ce);
				}
				if (count == mm_action_retrial)
					throw new PersistenceException(ce);

			} catch (NamingException e) {
				trace.errorT(mn, "Naming exception when searching for a principal ", e);
				trace.logErrorT("DataSource {0}: Naming exception when searching with filter {1}", new Object[] { getId(), sFilter });
				throw new PersistenceException(e);
			} catch (Exception e) {
				trace.errorT(mn, "Exception occured when searching for a principal ", e);
				trace.logErrorT("DataSource {0}: Exception when searching with filter {1}", new Object[] { getId(), sFilter });
				throw new PersistenceException(e);
			} finally {

				// The connection goes back to the manager on every path. It is destroyed only if
				// one of the retryable exceptions was caught.
				if (ctx != null) {
					_manager.releaseConnection(type, ctx, destroyContext);
				}
				if (ldapctx != null) {
					// problems when closing the context are only traced
					try {
						ldapctx.close();
					} catch (Exception e) {
						if (trace.beInfo()) {
							trace.infoT(mn, new StringBuffer().append("Problems when closing ldap context ").append(e.getMessage()).toString());
						}
					}
				}
			}
		}

		return foundIDs;
	}

	/**
	 * Returns the LDAP ID for the given principal type and DN. If no ID can be found for the DN, <code>null</code> is returned.
	 * 
	 * In the case of users, the DN may either belong to an accounts or to a person object depending on the configuration of the account as object.
	 * 
	 * @param distinguishedName
	 *            The distinguished name of the principal. When the property useraccount is true, it may be that this points to a useraccount too
	 * @param type
	 *            The principal type
	 */
	private String getIDFromDN(String distinguishedName, String type) throws PersistenceException {

		final String mn = "getIDFromDN";

		if (trace.beInfo()) {
			trace.infoT(mn, new StringBuffer().append("trying to convert dn ").append(distinguishedName).append(" into the id").toString());
		}

		String id = null;
		int count = 0;
		boolean success = false;

		ArrayList uniqueAttribute = ((ArrayList) mm_principalUniqueAttributes.get(type));
		String[] returningAttributes = new String[uniqueAttribute != null ? uniqueAttribute.size() : 0];
		for (int i = 0; i < returningAttributes.length; i++) {
			returningAttributes[i] = (String) uniqueAttribute.get(i);
		}

		// Without configured unique attributes, no lookup is made, id stays null, and null is
		// returned with a warning.
		if (uniqueAttribute != null && uniqueAttribute.size() > 0) {
			// have a look if this is in the cache
			StringBuffer cacheKey = new StringBuffer();
			// With users stored as accounts, USER lookups share cache keys with UACC. Keys are
			// lower-cased, so DNs that differ only in case hit the same entry.
			if (type.equals("USER") && mm_userAsUseraccount) {
				cacheKey.append("getIDFromDN").append("_").append("UACC").append("_").append(distinguishedName);
			} else {
				cacheKey.append("getIDFromDN").append("_").append(type).append("_").append(distinguishedName);
			}
			String dn = (String) search_cache.get(cacheKey.toString().toLowerCase());

			// A null from the cache is treated as a miss, so a stored null also leads to a
			// directory access.
			if (dn == null) {
				// try to parse the DN as given
				String _name = null;
				// A DN that cannot be parsed is only traced, and the lookup goes ahead with _name
				// left null.
				try {
					Name name = _centralNameParser.parse(distinguishedName);
					Name base = _centralNameParser.parse((String) mm_principalPaths.get(type));
					_name = JNDIUtils.getRelativeBase(name, base);
				} catch (NamingException e) {
					if (trace.beWarning()) {
						StringBuffer sb = new StringBuffer();
						sb.append("Exception while parsing ").append(distinguishedName);
						sb.append(" Exception: ").append(e.getMessage());
						trace.warningT(mn, sb.toString());
					}
				}

				IUMParameters props = UMFactory.getProperties();
				// Same retry rule as the search: success ends the loop after the first attempt
				// that completes, and retryable failures rethrow only on the last attempt.
				while (!success && count < mm_action_retrial) {
					count++;
					InitialDirContext ctx = _manager.getConnection(mn, type, count);
					boolean destroyContext = false;
					try {
						if (trace.beInfo()) {
							StringBuffer sb = new StringBuffer();
							sb.append("returning attributes : ");
							for (int j = 0; j < returningAttributes.length; j++) {
								sb.append(returningAttributes[j]).append(" -- ");
							}
							trace.infoT(mn, new StringBuffer().append("accessing directory server with getAttributes :").append(sb.toString()).toString());
						}
						long time = 0;
						if (props.getBoolean("ume.ldap.record_access", false)) {
							time = System.currentTimeMillis();
							StringBuffer sb = new StringBuffer();
							sb.append("getIDFromDN: ldap access with getAttributes at ").append(time);
							sb.append("\n\twith search at base ").append(_name);
							sb.append("\n\twith returningAttributes ").append(returningAttributes.toString());
							aa.print(sb.toString());
						}
						Attributes uniqueAttrs = ctx.getAttributes(_name, returningAttributes);
						if (props.getBoolean("ume.ldap.record_access", false)) {
							time = System.currentTimeMillis() - time;
							aa.print(new StringBuffer().append("getIDFromDN: returning from ldap after ").append(time).append(" ms").toString());
						}
						if (uniqueAttrs != null) {
							NamingEnumeration allAttr = uniqueAttrs.getAll();
							// Only the first value of the first returned attribute becomes the ID,
							// whichever unique attribute it belongs to.
							if (allAttr.hasMore()) {
								Attribute ua = (Attribute) allAttr.next();
								NamingEnumeration allValues = ua.getAll();
								if (allValues.hasMore()) {
									id = (String) allValues.next();
								}
							}
						}

						// The result is cached even when no value was found.
						search_cache.put(cacheKey.toString().toLowerCase(), id);

						success = true;
					} catch (ServiceUnavailableException e) {
						// destroy the context so that it is rebuilt for the next attempt
						if (trace.beInfo()) {
							trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
							throw new PersistenceException(e);

					} catch (InterruptedNamingException e) {
						if (trace.beInfo()) {
							trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
							throw new PersistenceException(e);

					} catch (CommunicationException e) {
						if (trace.beInfo()) {
							trace.infoT(mn, "Communication exception: destroying used context ", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
							throw new PersistenceException(e);
					} catch (NoInitialContextException e) {
						if (trace.beInfo()) {
							trace.infoT(mn, "no initial context exception: destroying used context ", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
							throw new PersistenceException(e);

					} catch (NamingException e) {
						trace.errorT(mn, new StringBuffer().append("Naming exception when trying to get uinque id for dn ").append(distinguishedName).toString(), e);
						trace.logErrorT(new StringBuffer().append("DataSource {0}: Naming exception when trying to get uinqueid for dn ").append(distinguishedName).toString(), new Object[] { getId() });
						throw new PersistenceException(e);
					} catch (Exception e) {
						trace.errorT(mn, new StringBuffer().append("Exception when trying to get unique id for dn ").append(distinguishedName).toString(), e);
						trace.logErrorT(new StringBuffer().append("DataSource {0}: Exception when trying to get unique id for dn ").append(distinguishedName).toString(), new Object[] { getId() });
						throw new PersistenceException(e);
					} finally {
						_manager.releaseConnection(type, ctx, destroyContext);
					}
				}

			} else {
				if (trace.beInfo()) {
					trace.infoT(mn, new StringBuffer().append("found id for distinguished name ").append(distinguishedName).append(" in cache").toString());
				}
				id = dn;
			}
		}

		if (trace.beInfo()) {
			trace.infoT(mn, new StringBuffer().append("converting dn ").append(distinguishedName).append(" into id ").append(id).toString());
		}
		if (id == null) {
			trace.warningT(mn, new StringBuffer().append("No id available, will ignore distinguished name ").append(distinguishedName).toString());
			return null;
		} else {
			// Applies to cached and freshly read IDs alike, matching how the search results are
			// lower-cased.
			if (!caseSensitive)
				id = id.toLowerCase();
			return id;
		}
	}

	/**
	 * Searches the distinguished name of the object whose attribute holds the given value.
	 * Results are cached.
	 * @param attributeNames the attribute names, one per objectclass of the type
	 * @param attributeValue the value to search for
	 * @param type the type of the principal
	 * @return String the DN if found, otherwise null
	 * @exception              PersistenceException if the LDAP server cannot be reached or an unexpected error occurs
	 */
	private String getDNfromID(ArrayList attributeNames, String attributeValue, String type) throws PersistenceException {

		String dn = null;
		String mn = "getDNfromID";

		if (trace.bePath()) {
			trace.entering(
				mn,
				new Object[] {attributeValue, type });
		}
		
		StringBuffer cacheKey = new StringBuffer();
		// A USER lookup uses the UACC key when users are stored as user accounts, so both types
		// share one cache entry per value.
		if (type.equals("USER") && mm_userAsUseraccount)
		{
			cacheKey.append(mn).append("_").append("UACC").append("_").append(attributeValue);
		}
		else
		{
			cacheKey.append(mn).append("_").append(type).append("_").append(attributeValue);
		}
		
		// The key is lower-cased on both get and put, so cache hits ignore case even when
		// caseSensitive is set. A null from the cache counts as a miss, so a search that found
		// nothing runs again next time.
		String _dn = (String) search_cache.get(cacheKey.toString().toLowerCase());
		
		if (_dn == null)
		{
			try
			{
				
				SearchControls sc = new SearchControls();
				sc.setReturningAttributes(new String[] { "objectclass" });
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
				sc.setDerefLinkFlag(false);
				sc.setTimeLimit(mm_time_limit);
				
				Vector objectclasses = (Vector) mm_principalObjectclasses.get(type);
				// Filter terms pair objectclasses and attribute names by index, and any surplus in
				// the longer list is ignored. For example, objectclasses [a,b], names [x,y] and
				// value v give (|(&(objectclass=a)(x=v))(&(objectclass=b)(y=v))).
				int size = attributeNames.size();
				if (size > objectclasses.size())
				{
					size = objectclasses.size();
				}
				StringBuffer filter = new StringBuffer();
				filter.append("(|");

				for (int i=0; i<size; i++)
				{
					filter.append("(&(objectclass=").append(objectclasses.elementAt(i)).append(")");
					filter.append("(").append(attributeNames.get(i)).append("=");
					// Only the searched value is escaped. Objectclasses and attribute names go
					// into the filter as configured.
					filter.append(JNDIUtils.escapeAttributeValue(attributeValue)).append(")");
					filter.append(")");
				}
				filter.append(")");
				
				
				IUMParameters props = UMFactory.getProperties();
			

				boolean success = false;
				int count = 0;

				
				// Runs at most mm_action_retrial attempts. If that is zero or less, no search runs
				// and null is returned without caching.
				while (!success && count < mm_action_retrial)
				{
					count++;
					InitialDirContext ctx = _manager.getConnection("getDNFromID", type, count);
					boolean destroyContext = false;
					
					try
					{
						if (trace.beInfo()) {
							trace.infoT(
								mn,
								"searching for dn with searchfilter " + filter.toString());
						}
						
						long time=0 ;
						if(props.getBoolean("ume.ldap.record_access", false))
						{
							time = System.currentTimeMillis();
							
							StringBuffer sb = new StringBuffer();
							
							sb.append("getDNFromID: ldap access at ").append(time);
							sb.append("\n\twith search at base ");
							sb.append("\n\twith filter ").append(filter.toString());
							
							aa.print(sb.toString());
							
							
						}
						
						// The base is the connection's root, so the returned name is relative and
						// gets the type's path appended below. Only the first match is used.
						NamingEnumeration results = ctx.search("", filter.toString(), sc);
						if(props.getBoolean("ume.ldap.record_access", false))
						{
							aa.print("getDNFromID: returning from ldap with search after " + (System.currentTimeMillis()-time) +" ms");
						}
						
						if (results.hasMore())
						{
							
							SearchResult sr = (SearchResult) results.next();
							String path = (String) mm_principalPaths.get(type);
							
							StringBuffer name = new StringBuffer(JNDIUtils.removeQuotes(sr.getName()));
							if(path != null && path.length()>0)
							{
								if(name.length() > 0)
								{
									name.append(",").append(path);
								}
								else
								{
								    name.append(path);
								}
							}
		  
					
							// Unless caseSensitive is set, DNs are lower-cased, so callers compare
							// them in lower case.
							if (caseSensitive)
							{
							    dn = name.toString(); 
							} else
							{
							    dn = name.toString().toLowerCase();
							}

						}
						
						success = true;
						search_cache.put(cacheKey.toString().toLowerCase(), dn);
						
					} catch (ServiceUnavailableException e) {
						if (trace.beInfo())
						{
						    trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
						{
							throw new PersistenceException(e);
						} 
						
					} catch (InterruptedNamingException e) {
						if (trace.beInfo())
						{
						    trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
						{
							throw new PersistenceException(e);
						}
						
					} catch (CommunicationException e) {
						if (trace.beInfo())
						{
						    trace.infoT(mn, "communication exception: destroying used context", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
						{
							throw new PersistenceException(e);
						}
						
					} catch (NoInitialContextException e) {
						if (trace.beInfo())
						{
						    trace.infoT(mn, "no initial context exception: destroying used context", e);
						}
						destroyContext = true;
						if (count == mm_action_retrial)
						{
							throw new PersistenceException(e);
						}	
						
					} catch (NameNotFoundException e) {
						trace.errorT(
							mn,
							"Name not found exception when trying to get the distinguished name for a " + type + " with value " + attributeValue,
							e);
						trace.logErrorT("DataSource {0}: Object not found when trying to get the distinguished name for a {1} with value {2}",
					                    new Object[]{getId(), type, attributeValue});
						success = true;
					} catch (PartialResultException e) {
						trace.infoT(mn, "Partial result exception when trying to get the distinguished name for a " + type + " with value " + attributeValue, e);
						success = true;
					} catch (NamingException e) {
						trace.errorT(mn, "naming exception when trying to get the distinguished name for a " + type + " with value " + attributeValue, e);
						trace.logErrorT("DataSource {0}: Object not found when trying to get the distinguished name for a {1} with value {2}",
					                    new Object[]{getId(), type, attributeValue});
						success = true;
					} catch (Exception e) {
						trace.errorT(mn, "some exception occured while searching for a distinguished name", e);	
						trace.logErrorT("DataSource {0}: Object not found when trying to get the distinguished name for a {1} with value {2}",
					                    new Object[]{getId(), type, attributeValue});
						throw new PersistenceException(e);	
					}

					finally
					{
						//Release the connection, destroying it if it became unusable
						_manager.releaseConnection(type, ctx, destroyContext);
					}
				}
			} catch (LDAPDataSourceConnectionPool.ConnectionTimeoutException e){
				if (trace.beWarning())
				{
				    trace.warningT(mn, "time out exception while trying to get a new connection", e);
				}
			} 
		}
		else
		{
			if (trace.beInfo())
			{
			    trace.infoT(mn, "Distinguished name found in cache or key " + cacheKey.toString());
			}
			dn = _dn;
		}	
		
		return dn;
	} 


	
	
	
	/**
	 * Get a configuration String from the data source model or the system environment
	 * 
	 * @param model           Configuration model
	 * @param name            Name of configuration parameter
	 * @param defaultvalue    Default value
	 * @return String value of configuration parameter
	 */
	private String getConfigurationStringValue(DSConfigurationModel model, String name, String defaultvalue) {
		String value = model.getPrivateAttribute(name); //datasource
		
		IUMParameters props = UMFactory.getProperties();

		// The model's private attribute takes precedence. The global properties are read only when
		// it is null.
		if (value == null) {
		    if (defaultvalue==null){
			value = props.get(name); 
		    } else {
			 value = props.get(name,defaultvalue);
		    }
		}
		return value;
	}

	
	
	
	/**
	 * Get a configuration boolean value from the datasource or the system environment
	 * @param model Configuration model
	 * @param defaultvalue Default value
	 * @param name Name of configuration parameter
	 * @return boolean value
	 */
	private boolean getConfigurationBooleanValue(DSConfigurationModel model, String name, boolean defaultvalue) {
		boolean value  = defaultvalue;
		//checking first against model , then against others

		try {
			
			// The global property is consulted only when the model lookup throws. Otherwise the
			// model's value wins, even over defaultvalue.
			value = model.getPrivateAttributeBooleanValue(name);
			
		} catch (PersistenceException e){
			if (trace.beInfo())
			{
				StringBuffer sb = new StringBuffer();
				sb.append("Persistence exception when tyring to get private boolean attribute ");
				sb.append(name).append(" Exception: ").append(((UMException) e).getMessage());
				trace.infoT("getConfigurationBooleanValue", sb.toString());
			}
			
			IUMParameters props = UMFactory.getProperties();

			value = props.getBoolean(name, defaultvalue); //datasource property file
			
		}
		return value;
	}

	/**
	 * Get a configuration int value from the datasource or the system environment
	 * @param model Configuration model
	 * @param defaultvalue Default value
	 * @param name Name of configuration parameter
	 * @return int value
	 */
	private int getConfigurationIntValue(DSConfigurationModel model, String name, int defaultvalue) {
		int value  = defaultvalue;
		IUMParameters props = UMFactory.getProperties();

		//checking first against model , then against others

		try {
			
			value = model.getPrivateAttributeIntValue(name);

			// A model value of -1 means not set, so a deliberately configured -1 cannot override
			// the global property.
			if (value == -1)//not set or not valid Value 
			{
				value = props.getNumber(name, defaultvalue); //datasource property file
			}
		} catch (PersistenceException e){
			
			if (trace.beInfo())
			{

				StringBuffer sb = new StringBuffer();
				sb.append("Persistence exception when tyring to get private int attribute ");
				sb.append(name).append(" Exception: ").append(((UMException) e).getMessage());
				trace.infoT("getConfigurationIntValue", sb.toString());
			}

			value = props.getNumber(name, defaultvalue); //datasource property file
			
		}

		return value;
	}

	private Vector removeBlockedPrincipals(Vector result) {
		if (_blockedPrincipals == null || _blockedPrincipals.size() == 0 )
		{
			return result;
		} else {
		  if (result == null)
		  {
		   	return result;
		  }
		  // Removes entries in place, so the caller's Vector is changed. After a removal the index
		  // steps back so the element shifted into slot i is still checked. For example, [A,B,C]
		  // with A and B blocked yields [C].
		  for (int i=0; i<result.size(); i++)
		  {
		  	if (_blockedPrincipals.contains(result.elementAt(i)))
		  	{
				if (trace.beInfo())
				{
					trace.infoT("removeBlockedPrincipals", "removing principal " + result.elementAt(i) + " from search result");		
				}
		  		result.remove(i);
		  		i--;
		  	}
		  }
		  return result;
		}
	}
	
    
    /**
     * Tries to reinitialize the LDAPConnectionManager if a reinitialization is pending,
     * and then reads the blocked users, groups and accounts.
     * 
     * @return true if no reinitialization was pending or it succeeded
     */
    private synchronized boolean reinitializeConnectionManager()
    {
        // Synchronized so that only one thread rebuilds the manager. When nothing is pending it
        // reports success without touching the current manager.
        if (!this.lazyInitialisation) return true;
        String mn= "reinitializeConnectionManager";
        
        boolean initialzed = false;
        try
        {
        	_manager = new LDAPConnectionManager();
        	_manager.initialize(mConfigurationModel);
        	if (trace.beInfo())
			{
				trace.infoT(mn, "Connection manager sucessfully initialized");
			}
            _centralNameParser = _manager.getParser();
        	initialzed = true;
        	
            if (trace.beWarning())
            {
                    trace.warningT(mn, "Reinitialisation successfull (keystore available)");
            }
            
        }
        catch (PersistenceException e)
        {	
        	// Without SSL a failure clears the pending flag, so no later call retries and false is
        	// returned. Under SSL the flag stays set, so the next call tries again.
        	if (!this.mm_sslEnabled)
        	{
        		trace.errorT(mn, "Initialisation of connection manager failed {0}", e);
        		initialzed = false;
        		this.lazyInitialisation = false; //no supervision
        	}
        	else
        	{
                trace.errorT(mn, "Initialisation of connection manager failed again under SSL: {0}", new Object[]{((UMException) e).getLocalizedMessage()});
                trace.logErrorT("Initialisation of LDAP connection manager failed again under SSL . This can due to a wrong configuration ",	null);
                this.lazyInitialisation = true; //supervision
        	}        	
        }
        if(initialzed)
        {
         	// The pending flag is cleared only after a successful initialisation, so a failed
         	// attempt leaves the SSL retry path open.
         	checkExtendedSearch();
        	this.lazyInitialisation = false;
			if (trace.beDebug())
			{	
				trace.debugT(mn, "LDAP connection manager successfully initialized");        		        		
			}
			
        	// Each configured name is resolved separately. A failed lookup is logged and skipped,
        	// and the remaining names are still processed.
        	String blockedPrincipals = getConfigurationStringValue(mConfigurationModel, "ume.ldap.blocked_users", null);
           	Vector blocked = JNDIUtils.getVectorFromString(blockedPrincipals, ",");
           	for (int i=0; i<blocked.size(); i++)
           	{
           		SearchCriteria sc = new SearchCriteria(false, "USER");
           		sc.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", blocked.elementAt(i),true);
           		try {
           			Vector blockedIDs = searchPrincipalDatabags(sc);
           		
           			for (int j=0; j<blockedIDs.size(); j++) {	
           				if (_blockedPrincipals == null)
           				{
           					_blockedPrincipals = new Vector();
           				}
           				_blockedPrincipals.add(blockedIDs.elementAt(j));
           			}
           		} catch (Exception e) {
           			trace.errorT(mn, "Exception when searching for blocked users", e);
           			trace.logErrorT("Exception when searching for blocked users", null);
           		}
           	}
           	
           	
           	blockedPrincipals = getConfigurationStringValue(mConfigurationModel, "ume.ldap.blocked_groups", null);
           	blocked = JNDIUtils.getVectorFromString(blockedPrincipals, ",");
           	for (int i=0; i<blocked.size(); i++)
           	{
           		SearchCriteria sc = new SearchCriteria(false, "GRUP");
           		sc.addEqualsElement("com.sap.security.core.usermanagement", "uniquename", blocked.elementAt(i),true);
           		try {
           			Vector blockedIDs = searchPrincipalDatabags(sc);
           			if (_blockedPrincipals == null)
           			{
           				_blockedPrincipals = new Vector();
           			}
           			for (int j=0; j<blockedIDs.size(); j++) {
           				_blockedPrincipals.add(blockedIDs.elementAt(j));
           			}
           		} catch (Exception e) {
           			trace.errorT(mn, "Exception when searching for blocked groups", e);
           			trace.logErrorT("Exception when searching for blocked groups", null);
           		}
           	}

            
           	blockedPrincipals = getConfigurationStringValue(mConfigurationModel, "ume.ldap.blocked_accounts", null);
           	blocked = JNDIUtils.getVectorFromString(blockedPrincipals, ",");
           	for (int i=0; i<blocked.size(); i++)
           	{
           		SearchCriteria sc = new SearchCriteria(false, "UACC");
           		// Accounts are matched on j_user, while users and groups are matched on
           		// uniquename.
           		sc.addEqualsElement("com.sap.security.core.usermanagement", "j_user", blocked.elementAt(i),true);
           		try {
           			Vector blockedIDs = searchPrincipalDatabags(sc);
           			if (_blockedPrincipals == null)
           			{
           				_blockedPrincipals = new Vector();
           			}
           			for (int j=0; j<blockedIDs.size(); j++) {
           				_blockedPrincipals.add(blockedIDs.elementAt(j));
           			}
           		} catch (Exception e) {
           			trace.errorT(mn, "Exception when searching for blocked accounts", e);
           			trace.logErrorT("Exception when searching for blocked accounts", null);
           		}
           	}
           	
        }
        
        return initialzed ;
        
    }
	/**
	 * Returns true if domain is allowed to access the data source
	 * @param domain Name of the domain which should be checked
	 * @return boolean
	 */
	private boolean isDomainAllowed(String domain) {
		try
		{
			if(mm_mappedDomains == null)
			{
				// With no alias mapping, only the datasource's own id is accepted, ignoring case.
				return ( this.getId().equalsIgnoreCase(domain));
			}
			else
			{
				// The lookup key is lower-cased, so alias keys must be stored in lower case for a
				// match.
				return (mm_mappedDomains.containsKey(domain.toLowerCase()));
			}
		}
		catch (PersistenceException e) {
			trace.warningT(
				"isDomainAllowed",
				"Exception when checking for allowed domains " + ((UMException) e).getMessage());
			trace.logWarningT(
				"Domains can not be checked as getting datasource id causes an exception, please check log file",
				null);
			// If the id cannot be read, every domain is rejected.
			return false;
		}
		
	}


	/**
	 * Checks that the domain alias whose path is the longest match for the dn
	 * is the given domain alias.
	 * Example: with the mappings <br>
	 * ou=Sales,o=Example <-> Sales <br>
	 * ou=North,ou=Sales,o=Example <-> North <br>
	 * the dn uid=user01,ou=Sales,o=Example passes the check for alias Sales,
	 * while the dn uid=user01,ou=North,ou=Sales,o=Example fails it, as its longest matching alias is North.
	 *
	 * @param dn the dn of the principal (eg uid=sales01,ou=corporate,o=acme,c=us)
	 * @param domainAlias the alias of the domain to check against (if null, true is returned)
	 * @return true if the longest matching domain alias for the given dn is the domainAlias to check against
	 */
	private boolean checkDomainOfDN(String dn, String domainAlias) {
		String domainPath = null;
		if (domainAlias == null) return true; // no domain to check against
		if (dn == null) return false;
		
		
		for (Iterator keys = mm_mappedDomains.keySet().iterator(); keys.hasNext();) {
			String dAlias = (String) keys.next();
			String path = ((String) mm_mappedDomains.get(dAlias)).toLowerCase();
			// This is a plain suffix test on lower-cased strings, and the longest matching path
			// wins.
			if (dn.toLowerCase().endsWith(path)) {
					
				if (domainPath == null) {
					domainPath = path;
				} else {
					if (path.length() > domainPath.length()) {
						domainPath = path;
					}
					// else: domainPath is already the longer match; keep it
				}
			}
		}
		// Paths are compared, not aliases, so two aliases sharing one path both pass. If no path
		// matched, domainPath is null and the check fails.
		if (((String) mm_mappedDomains.get(domainAlias.toLowerCase())).equalsIgnoreCase(domainPath)) {
			return true;
		} else {
			return false;
		} 

		
	}

    private static final String PR = "performExtendedSearch";
    /**
     * Principal type key for user accounts; only this type gets the NO_USER_ACCOUNT and domain
     * checks in performExtendedSearch.
     */
    private static final String UASKEY = "UACC";

    /***
     * Perform extended search, using paged results control.
     *
     * @param type UMFactory specific type of principal
     * @param criteria the search criteria for performing the extended search
     * @param returningAttributes attributes for optimized search
     * @param searchFilter search filter for searching
     * @param base the base dn
     * @param myDomain the domain alias a found user account has to belong to
     * @param bCount Number of base parameters
     * @param bArrays the value for base parameters (used in parameterized search)
     * @param physDescription name of the attribute holding the description of a user account
     * @return Vector with the unique IDs of found principals
     * @throws PersistenceException
     */
    private Vector performExtendedSearch(String type, SearchCriteria criteria,
            String[] returningAttributes, String searchFilter, String base, String myDomain, int bCount,
            Vector bArrays, String physDescription) throws PersistenceException {

        final String mn = PR;
        Vector foundIDs = new Vector();
        IUMParameters props = UMFactory.getProperties();
        boolean success = false;
        int count = 0;
        // Each attempt takes a fresh connection. Only connection-level failures lead to another
        // attempt; any other NamingException or Exception ends the search at once. If
        // mm_action_retrial is zero or less, no search runs and an empty Vector is returned.
        while (!success && count < mm_action_retrial) {
            // prepare search
            count++;
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setDerefLinkFlag(false);
            sc.setReturningAttributes(returningAttributes);
            int criteriaLimit = criteria.getSearchSizeLimit();
            // The criteria limit is used only when it is positive and tighter than the configured
            // one. With mm_size_limit 200, a criteria limit of 50 gives 50, and 0 or 500 gives
            // 200.
            if (criteriaLimit > 0 && criteriaLimit < mm_size_limit) {
                sc.setCountLimit(criteriaLimit);
            } else {
                sc.setCountLimit(mm_size_limit);
            }
            sc.setTimeLimit(mm_time_limit);

            // create connection context
            InitialDirContext ctx = _manager.getConnection(mn, type, count);
            // we now have a connection.
            // now create a special context which enables the use of paged results control
            LdapContext ldapctx = null;
            // Set only by the connection-failure handlers, so the connection manager discards that
            // connection instead of reusing it.
            boolean destroyContext = false;
            try {
                // get connections environment and copy properties
                Hashtable env = ctx.getEnvironment();
                // A separate table, so that setting the protocol version leaves the pooled
                // connection's environment as it is.
                Hashtable newEnv = new Hashtable();
                Enumeration _keys = env.keys();
                while (_keys.hasMoreElements()) {
                    // Every key and value must be a String. Any other type throws
                    // ClassCastException, which the generic handler turns into a
                    // PersistenceException without a retry.
                    String key = (String) _keys.nextElement();
                    String val = (String) env.get(key);
                    newEnv.put(key, val);
                }
                // change ldap protocol version, required for paged results control
                newEnv.put("java.naming.version", "3");
                // now perform search as long as there is some result
                int pageSize = getConfigurationIntValue(mConfigurationModel,
                        "ume.ldap.access.extended_search_size", 1000);
                if (trace.beInfo()) {
                    trace.infoT(mn, "Defined page size for extended search is " + pageSize);
                }
                PagedResultsControl cont = new PagedResultsControl(pageSize);
                // Exceptions thrown inside run() arrive wrapped in a PrivilegedActionException, so
                // they reach the generic Exception handler, not the retrying naming handlers.
                ldapctx = (LdapContext) AccessController.doPrivileged(new doGetLDAPContext(newEnv));

                // The first request carries only the page size; later requests add the cookie from
                // the previous response.
                ldapctx.setRequestControls(new Control[]{cont});
                boolean finished = false;
                // Each pass repeats the same search for the next page, until the server stops
                // sending a cookie or sends no response controls.
                while (!finished) {
                    // record search access
                    long time = 0;
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        time = System.currentTimeMillis();
                        StringBuilder sb = new StringBuilder();
                        sb.append(mn + ": ldap access at ").append(time);
                        sb.append("\n\twith search  base:").append(base);
                        sb.append("\n\tsearchfilter:").append(searchFilter.toString());
                        aa.print(sb.toString());
                    }
                    NamingEnumeration sResults = null;
                    // Only the sign of bCount is used. When it is zero or more, bArrays must be
                    // non-null, and its elements fill the {0}, {1}, ... placeholders of the
                    // filter.
                    if (bCount >= 0) {
                        // we have a parameterized search
                        Object[] bObjects = new Object[bArrays.size()];
                        for (int i = 0; i < bArrays.size(); i++) {
                            bObjects[i] = bArrays.elementAt(i);
                        }
                        sResults = ldapctx.search(base, searchFilter.toString(), bObjects, sc);
                    } else {
                        sResults = ldapctx.search(base, searchFilter.toString(), sc);
                    }
                    if (props.getBoolean("ume.ldap.record_access", false)) {
                        // time held the start timestamp and now holds the elapsed milliseconds.
                        time = System.currentTimeMillis() - time;
                        aa.print(mn + ": returnig from ldap after:" + time + " ms");
                    }
                    try {
                        while (sResults != null && sResults.hasMore()) {
                            SearchResult sr = (SearchResult) sResults.next();
                            sr.setRelative(true);
                            String completeName = null;
                            String srName = sr.getName();
                            srName = JNDIUtils.removeQuotes(srName);
                            /* Perform special handling, if ldap server is a MS AD LDS*/
                            srName = JNDIUtils.specialHandlingBackMSADS(srName);
                            srName = JNDIUtils.specialHandlingMSADS(srName);
                            String path = (String) mm_principalPaths.get(type);
                            // Example: srName "cn=a" with path "ou=x,o=y" gives "cn=a,ou=x,o=y".
                            // The type must have an entry in mm_principalPaths, or path.length()
                            // throws.
                            if ((path.length() > 0) && (srName.length() > 0)) {
                                completeName = srName + "," + path;
                            } else if (path.length() == 0) {
                                completeName = srName;
                            } else if (srName.length() == 0) {
                                completeName = path;
                            }

                            // only add user accounts
                            // Uses the readable description of the useraccount, to check if a real useraccount exists
                            if (type.equals(UASKEY) && mm_userAsUseraccount) {
                                // get description, i.e. physical user of useraccount
                                Attribute description = sr.getAttributes().get(physDescription);
                                if (description != null) {
                                    NamingEnumeration allDescriptions = description.getAll();
                                    while (allDescriptions.hasMore()) {
                                        // A single value equal to NO_USER_ACCOUNT is enough to
                                        // drop the entry.
                                        if (((String) allDescriptions.next()).equals("NO_USER_ACCOUNT")) {
                                            completeName = null;
                                        }
                                    }
                                }
                            }

                            // check if user is in domain
                            if (type.equals(UASKEY)
                                    && this.mm_multiDomainEnabled
                                    && mm_mappedDomains != null) {

                                // Entries that do not belong to myDomain are dropped.
                                if (!checkDomainOfDN(completeName, myDomain)) {
                                    completeName = null;
                                }
                            }

                            // check if user contains unique and retrieve attribute value
                            // for unique attribute
                            if (completeName != null) {
                                // When a unique attribute is configured for the type, the ID is
                                // built from its first value instead of the DN. Entries that lack
                                // the attribute or its value are dropped, so it has to be among
                                // returningAttributes.
                                ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes.get(type);
                                if (uniAttr != null) {
                                    // only take first value!
                                    String uniAttrName = (String) uniAttr.get(0);
                                    Attribute uniAttribute = sr.getAttributes().get(uniAttrName);
                                    if (uniAttribute != null) {
                                        NamingEnumeration vals = uniAttribute.getAll();
                                        if (vals.hasMore()) {
                                            completeName = (String) vals.next();
                                            if (!caseSensitive) {
                                                // Lowercased so that IDs compare case-insensitively
                                                // when the data source is not case-sensitive.
                                                completeName = completeName.toLowerCase();
                                            }
                                        } else {
                                            completeName = null;
                                        }
                                    } else {
                                        completeName = null;
                                    }
                                }
                            }

                            if (completeName != null) {
                                foundIDs.add(getUMID(type, completeName));
                            }
                        }
                    } catch (SizeLimitExceededException se) {
                        criteria.errorOccurred(4);
                        if (trace.beWarning()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Size limit reached when searching in persistence ").append(getId());
                            sb.append(" with search filter ").append(searchFilter.toString());
                            sb.append(" Exception: ").append(se.getMessage());
                            trace.warningT(mn, sb.toString());
                        }
                    } catch (TimeLimitExceededException te) {
                        criteria.errorOccurred(8);
                        if (trace.beWarning()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Time limit reached when searching in persistence ").append(getId());
                            sb.append(" with search filter ").append(searchFilter.toString());
                            sb.append(" Exception: ").append(te.getMessage());
                            trace.warningT(mn, sb.toString());
                        }
                    } catch (PartialResultException pe) {
                        if (trace.beInfo()) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Partial Result Exception when searching in persistence ").append(getId());
                            sb.append(" with search filter ").append(searchFilter.toString());
                            sb.append(" Exception: ").append(pe.getMessage());
                            trace.infoT(mn, sb.toString());
                        }
                    }
                    // read returning controls and set in order to get next part of results
                    Control[] cs = ldapctx.getResponseControls();
                    if (cs != null && cs.length > 0) {
                        if (trace.beInfo()) {
                            trace.infoT(mn, "Search result controls found " + cs.length);
                        }
                        byte[] b = null;
                        // check for next page:
                        for (int i = 0; i < cs.length; i++) {
                            // Only the control with this ID carries the paging cookie; it is the
                            // same ID passed to PagedResultsResponseControl below.
                            if (cs[i].getID().equals("1.2.840.113556.1.4.319")) {
                                b = cs[i].getEncodedValue();
                                break;
                            }
                        }
                        if (b != null) {
                            PagedResultsResponseControl respCont = new PagedResultsResponseControl("1.2.840.113556.1.4.319", true, b);
                            // reset cookie to return cookie
                            b = respCont.getCookie();

                            // A null cookie means the server has no more pages.
                            if (b != null) {
                                // The cookie is sent back as received, with the same page size, to
                                // get the next page.
                                PagedResultsControl _cont = new PagedResultsControl(pageSize, b, true);
                                ldapctx.setRequestControls(new Control[]{_cont});
                                finished = false;
                            } else {
                                finished = true;
                            }
                        }
                    } else {
                        // there were no response controls, we are finished
                        finished = true;
                    }
                }   // finished
                // Set only after every page has been read, so a failure on any page leaves this
                // attempt unsuccessful.
                success = true;
            } catch (ServiceUnavailableException e) {
                if (trace.beInfo()) {
                    trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server", e);
                }
                destroyContext = true;
                // Earlier attempts fall through to finally and loop; only the last one gives up
                // with the cause wrapped.
                if (count == mm_action_retrial) {
                    throw new PersistenceException(e);
                }
            } catch (InterruptedNamingException e) {
                if (trace.beInfo()) {
                    trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server", e);
                }
                destroyContext = true;
                if (count == mm_action_retrial) {
                    throw new PersistenceException(e);
                }
            } catch (CommunicationException ce) {
                destroyContext = true;
                if (trace.beInfo()) {
                    // this is an indicator that we should try once more to create a new connection
                    trace.infoT(mn, "Communication exception, destroying corrupt context", ce);
                }
                if (count == mm_action_retrial) {
                    throw new PersistenceException(ce);
                }
            } catch (NoInitialContextException ce) {
                destroyContext = true;
                if (trace.beInfo()) {
                    // this is an indicator that we should try once more to create a new connection
                    trace.infoT(mn, "No initial context exception, destroying corrupt context", ce);
                }
                if (count == mm_action_retrial) {
                    throw new PersistenceException(ce);
                }
            } catch (NamingException e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Naming exception when searching for a principal with filter ");
                sb.append(searchFilter.toString());
                trace.errorT(mn, sb.toString(), e);
                trace.logErrorT("DataSource {0}: Problem when searching for principals with searchfilter {1}",
                        new Object[]{getId(), searchFilter.toString()});
                throw new PersistenceException(e);
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Exception when searching for a principal with filter ");
                sb.append(searchFilter.toString());
                trace.errorT(mn, sb.toString(), e);
                trace.logErrorT("DataSource {0}: Problem when searching for principals with searchfilter {1}",
                        new Object[]{getId(), searchFilter.toString()});
                throw new PersistenceException(e);
            } finally {
                // Runs on every attempt. The pooled connection goes back to the manager, destroyed
                // after a connection failure, and the paging context opened here is closed
                // separately.
                if (ctx != null) {
                    _manager.releaseConnection(type, ctx, destroyContext);
                }
                if (ldapctx != null) {
                    try {
                        ldapctx.close();
                    } catch (Exception e) {
                        // A failure to close does not hide the result or the exception of the
                        // search.
                        trace.warningT(mn, "Problem when closing ldap context (ignored): " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
        // May hold fewer IDs than exist when a size limit, time limit or partial result was hit.
        return foundIDs;
    }

	private Vector performSimpleSearch(String type,
			SearchCriteria criteria, String[] returningAttributes,
			String searchFilter, String base, String myDomain, int bCount,
			Vector bArrays, String physDescription)
			throws PersistenceException {
		String mn = "performSimpleSearch";
		Vector foundIDs = new Vector();
		IUMParameters props = UMFactory.getProperties();
		boolean success = false;
		int count = 0;
		// Runs at most mm_action_retrial attempts, each on a fresh connection. If
		// mm_action_retrial is zero or negative, no attempt is made and an empty Vector is
		// returned.
		while (!success && (count < mm_action_retrial)) {
			count += 1;
			InitialDirContext ctx = _manager.getConnection(
					"performSimpleSearch", type, count);
			boolean destroyContext = false;
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc.setDerefLinkFlag(false);
			sc.setReturningAttributes(returningAttributes);
			int criteriaLimit = criteria.getSearchSizeLimit();
			// The caller's limit applies only when it is positive and tighter than the configured
			// one. For example, criteria 50 with config 1000 gives 50, while criteria 0 or 2000
			// gives 1000.
			if ((criteriaLimit > 0) && (criteriaLimit < mm_size_limit)) {
				sc.setCountLimit(criteriaLimit);
			} else {
				sc.setCountLimit(mm_size_limit);
			}
			sc.setTimeLimit(mm_time_limit);
			try {
				// With type USER, filter (cn=a) and no domain, the key is "search*USER*(cn=a)". A
				// domain adds "*" and the domain.
				StringBuffer cachekeyBuffer = new StringBuffer();
				cachekeyBuffer.append("search*").append(type).append("*");
				cachekeyBuffer.append(searchFilter.toString());
				if (myDomain != null) {
					cachekeyBuffer.append("*").append(myDomain);
				}
				String cachekey = cachekeyBuffer.toString();
				SearchCacheEntry entry = null;
				// searches with bound arguments are not looked up in the cache
				if (bCount < 0) {
					entry = (SearchCacheEntry) search_cache.get(cachekey);
				}
				if (trace.beInfo()) {
					trace
							.infoT(
									mn,
									new StringBuffer().append(
											"entry for search with searchfilter ")
											.append(searchFilter.toString())
											.append(" searched in cache")
											.toString());
				}
				if (entry != null) {
					if (trace.beInfo()) {
						trace.infoT(mn, "search result found in cache");
					}
					// A hit returns the very Vector stored in the cache, so a caller that modifies
					// the returned IDs changes the cached entry too.
					foundIDs = entry.getResultsIDs();
					criteria.errorOccurred(entry.getFlag());
				} else {
					if (trace.beInfo()) {
						trace.infoT(mn,
								new StringBuffer().append(
										"Nothing found in cache for ").append(
										cachekey).toString());
						trace.infoT(mn, new StringBuffer().append(
								"Search filter is ").append(
								searchFilter.toString()).append(" base is ")
								.append(base).toString());
					}
					long time = 0;
					if (props.getBoolean("ume.ldap.record_access",
							false)) {
						time = System.currentTimeMillis();
						StringBuffer sb = new StringBuffer();
						sb.append("performSimpleSearch: ldap access at ")
								.append(time);
						sb.append("\n\twith search  base:").append(base);
						sb.append("\n\tsearchfilter:").append(
								searchFilter.toString());
						aa.print(sb.toString());
					}
					NamingEnumeration sResults = null;
					try {
						if (bCount >= 0) {
							// Bound values are passed in Vector order, so element i fills filter
							// placeholder {i}.
							Object[] bObjects = new Object[bArrays.size()];
							for (int i = 0; i < bArrays.size(); i++) {
								bObjects[i] = bArrays.elementAt(i);
							}
							sResults = ctx.search(base, searchFilter.toString(),
									bObjects, sc);
						} else {
							sResults = ctx.search(base, searchFilter
									.toString(), sc);
						}
					} catch (javax.naming.SizeLimitExceededException se) {
						criteria.errorOccurred(4);
						if (trace.beWarning()) {
							StringBuffer sb = new StringBuffer();
							sb.append(
									"Size limit reached when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									se.getMessage());
							trace.warningT(mn, sb.toString());
						}
					} catch (javax.naming.TimeLimitExceededException te) {
						criteria.errorOccurred(8);
						if (trace.beWarning()) {
							StringBuffer sb = new StringBuffer();
							sb
									.append(
											"Time limit reached when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									te.getMessage());
							trace.warningT(mn, sb.toString());
						}
					} catch (javax.naming.PartialResultException pe) {
						criteria.errorOccurred(4);
						if (trace.beInfo()) {
							StringBuffer sb = new StringBuffer();
							sb
									.append(
											"Partial Result Exception when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									pe.getMessage());
							trace.infoT(mn, sb.toString());
						}
					}
					if (props.getBoolean("ume.ldap.record_access",
							false)) {
						time = System.currentTimeMillis() - time;
						aa
								.print(new StringBuffer().append(
										"performSimpleSearch returnig from ldap after:")
										.append(time).append(" ms").toString());
					}
					try {
						while (sResults != null && sResults.hasMore()) {
							SearchResult sr = (SearchResult) sResults.next();
							// Names are made relative to the search base, and the configured path
							// for the type is appended. For example, "cn=a" with path "ou=u,o=x"
							// gives "cn=a,ou=u,o=x". An empty srName means the entry is the path
							// itself. The type must have a path entry, or the resulting exception
							// surfaces as PersistenceException.
							sr.setRelative(true);
							String completeName = null;
							String srName = sr.getName();
							srName = JNDIUtils
									.removeQuotes(srName);
							srName = JNDIUtils
									.specialHandlingBackMSADS(srName);
							srName = JNDIUtils
									.specialHandlingMSADS(srName);
							String path = (String) mm_principalPaths
									.get(type);
							if (path.length() > 0 && srName.length() > 0) {
								completeName = new StringBuffer()
										.append(srName).append(",").append(
												path).toString();
							} else if (path.length() == 0) {
								completeName = srName;
							} else if (srName.length() == 0) {
								completeName = path;
							}
							// For UACC, an entry is dropped when any value of the description
							// attribute equals NO_USER_ACCOUNT.
							if (type.equals("UACC")
									&& mm_userAsUseraccount) {
								Attribute description = sr.getAttributes().get(
										physDescription);
								if (description != null) {
									NamingEnumeration allDescriptions = description
											.getAll();
									while (allDescriptions.hasMore()) {
										if (((String) allDescriptions.next())
												.equals("NO_USER_ACCOUNT")) {
											completeName = null;
										}
									}
								}
							}
							// With multiple domains mapped, UACC entries whose DN falls outside
							// myDomain are dropped.
							if (type.equals("UACC")
									&& mm_multiDomainEnabled
									&& mm_mappedDomains != null
									&& !checkDomainOfDN(
											completeName, myDomain)) {
								completeName = null;
							}
							if (completeName != null) {
								// When a unique attribute is configured for the type, the ID is
								// the first value of the first listed attribute instead of the DN.
								// That attribute must be among returningAttributes, or every entry
								// is dropped. The value is lowercased unless caseSensitive is set.
								ArrayList uniAttr = (ArrayList) mm_principalUniqueAttributes
										.get(type);
								if (uniAttr != null) {
									String uniAttrName = (String) uniAttr
											.get(0);
									Attribute uniAttribute = sr.getAttributes()
											.get(uniAttrName);
									if (uniAttribute != null) {
										NamingEnumeration vals = uniAttribute
												.getAll();
										if (vals.hasMore()) {
											completeName = (String) vals.next();
											if (!caseSensitive) {
												completeName = completeName
														.toLowerCase();
											}
										} else {
											completeName = null;
										}
									} else {
										completeName = null;
									}
								}
								if (completeName != null) {
									foundIDs.add(getUMID(type,
											completeName));
								}
							}
						}
					} catch (javax.naming.SizeLimitExceededException se) {
						criteria.errorOccurred(4);
						if (trace.beWarning()) {
							StringBuffer sb = new StringBuffer();
							sb.append(
									"Size limit reached when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									se.getMessage());
							trace.warningT(mn, sb.toString());
						}
					} catch (javax.naming.TimeLimitExceededException te) {
						criteria.errorOccurred(8);
						if (trace.beWarning()) {
							StringBuffer sb = new StringBuffer();
							sb
									.append(
											"Time limit reached when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									te.getMessage());
							trace.warningT(mn, sb.toString());
						}
					} catch (javax.naming.PartialResultException pe) {
						if (trace.beInfo()) {
							StringBuffer sb = new StringBuffer();
							sb
									.append(
											"Partial Result Exception when searching in persistence ")
									.append(getId());
							sb.append(" with search filter ").append(
									searchFilter.toString());
							sb.append(" Exception: ").append(
									pe.getMessage());
							trace.infoT(mn, sb.toString());
						}
					} finally {
						// Closing in finally releases the server-side result set even when
						// iteration throws.
						if (sResults != null) {
							try {
								sResults.close();
							} catch (NamingException ne) {
								if (trace.beInfo()) {
									trace
											.infoT(
													mn,
													new StringBuffer()
															.append(
																	"Problem when closing search results ")
															.append(
																	ne
																			.getMessage())
															.toString());
								}
							}
						}
					}
					// Every completed search is cached, including empty or truncated results,
					// together with the criteria status. A later hit then reports the same status
					// through errorOccurred.
					search_cache.put(cachekey, new SearchCacheEntry(foundIDs,
							criteria.getSearchStatus()));
				}
				// Set only after the result has been cached, so a retry never follows a completed
				// search.
				success = true;
			} catch (ServiceUnavailableException e) {
				if (trace.beInfo()) {
					trace
							.infoT(
									mn,
									"Service Unavailable Exception, closing used context, check availability of LDAP server",
									e);
				}
				// Connection-level failures mark the context for destruction so it is not handed
				// out again, then retry. Only the final attempt rethrows as PersistenceException.
				destroyContext = true;
				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}
			} catch (InterruptedNamingException e) {
				if (trace.beInfo()) {
					trace
							.infoT(
									mn,
									"Interrupted Naming Exception, closing used context, check availability of LDAP server",
									e);
				}
				destroyContext = true;
				if (count == mm_action_retrial) {
					throw new PersistenceException(e);
				}
			} catch (CommunicationException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace
							.infoT(
									mn,
									"Communication exception, destroying corrupt context", ce);
				}
				if (count == mm_action_retrial) {
					throw new PersistenceException(ce);
				}
			} catch (NoInitialContextException ce) {
				destroyContext = true;
				if (trace.beInfo()) {
					trace
							.infoT(
									mn,
									"No initial context exception, destroying corrupt context",
									ce);
				}
				if (count == mm_action_retrial) {
					throw new PersistenceException(ce);
				}
			} catch (NamingException e) {
				StringBuffer sb = new StringBuffer();
				sb
						.append(
								"Naming exception when searching for a principal with filter ")
						.append(searchFilter.toString());
				trace.errorT(mn, sb.toString(), e);
				trace
						.logErrorT(
								"DataSource {0}: Problem when searching for principals with searchfilter {1}",
								new Object[] { getId(), searchFilter.toString() });
				throw new PersistenceException(e);
			} catch (Exception e) {
				StringBuffer sb = new StringBuffer();
				sb
						.append(
								"Exception when searching for a principal with filter ")
						.append(searchFilter.toString());
				trace.errorT(mn, sb.toString(), e);
				trace
						.logErrorT(
								"DataSource {0}: Problem when searching for principals with searchfilter {1}",
								new Object[] { getId(), searchFilter.toString() });
				throw new PersistenceException(e);
			} finally {
				if (ctx != null) {
					_manager.releaseConnection(type, ctx, destroyContext);
				}
			}
		}
		return foundIDs;
	}

	private void reinitialize() throws PersistenceException {
		String mn = "reinitialize";
		// Without lazy initialisation, an uninitialised source fails at once. With it, the
		// connection manager is rebuilt on every call, whatever isInitialized says.
		if (!isInitialized || lazyInitialisation) {
			trace.errorT(mn, "data source is not initialized");
			if (!lazyInitialisation) {
				trace.errorT(mn, "data source is not initialized");
				trace
						.logErrorT(
								"DataSource {0}: Data source not initialized ",
								new Object[] { getId() });
				throw new PersistenceException(new StringBuffer().append(
						"data source ").append(getId()).append(
						" not initialized").toString());
			} else {
				if (!reinitializeConnectionManager()) {
					trace.errorT(mn, "data source is not initialized");
					trace
							.logErrorT(
									"DataSource {0}: Data source not initialized ",
									new Object[] { getId() });
					throw new PersistenceException(new StringBuffer().append(
							"data source ").append(getId()).append(
							" not initialized").toString());
				}
				trace.warningT(mn, "Connection manager initialized");
			}
		}
	}

	/**
	 * Extended search is enabled only if the configured size is above 0 and controlAllowed()
	 * agrees. Any exception leaves the flag false. Nothing shown resets it.
	 */
	private void checkExtendedSearch() {
		String mn = "checkExtendedSearch";
		try {
			trace
					.warningT(mn,
							"Implementation for paged control is available (own implementation)");
			if ((getConfigurationIntValue(mConfigurationModel,
					"ume.ldap.access.extended_search_size", 0) > 0)
					&& controlAllowed()) {
				trace
						.warningT(mn,
								"Extended search size is bigger than 0, extended search is possible");
				mm_extendedSearchEnabled = true;
			} else {
				trace
						.errorT(mn,
								"Extended search size is not set or set to 0, NO extended search is possible");
			}
		} catch (Exception e) {
			trace
					.warningT(mn,
							"No extended search is possible as implementation of paged control is not available");
		}
	}

	/**
	 * Each instance registers its own LDAPATSInterface in a static list. Nothing shown removes
	 * entries, so the list grows with every construction.
	 */
	public LDAPPersistence() {
		LDAPATSInterface in = new LDAPATSInterface();
		mm_instances.add(in);
	}

	/**
	 * Returns a snapshot array, so later registrations do not change it.
	 */
	public static LDAPATSInterface[] getATSInstances() {
		return (LDAPATSInterface[])mm_instances.toArray(new LDAPATSInterface[0]);
	}

	public class LDAPATSInterface {
		public boolean isLDAPReadonly() throws PersistenceException {
			return isReadonly();
		}
		
		/**
		 * Builds a placeholder unique ID with the USER prefix and this source's id, so that only
		 * the prefix and id decide whether this source holds users.
		 */
		public boolean isHomeForUser() throws PersistenceException {
			String uniqueID = new StringBuffer().append("USER.").append(getId()).append(".cn=dummy,o=sap.corp").toString();
			PrincipalDatabag p = new PrincipalDatabag(uniqueID);
			return isHomeForPrincipalDatabag(p);
		}
		
		/**
		 * Same check for groups, using the GRUP prefix.
		 */
		public boolean isHomeForGroup() throws PersistenceException {
			String uniqueID = new StringBuffer().append("GRUP.").append(getId()).append(".cn=dummy,o=sap.corp").toString();
			PrincipalDatabag p = new PrincipalDatabag(uniqueID);
			return isHomeForPrincipalDatabag(p);
		}
		
		public Vector getAvailableAttributeNames(String id, String namespace)
				throws PersistenceException {
			return getAttributeNames(new PrincipalDatabag(id), namespace);
		}
		
		public Vector getAvailableNameSpaces(String id)
				throws PersistenceException {
			return getAttributeNamespaces(new PrincipalDatabag(id));
		}
	}

    /**
     * Throws the given throwable as it is (also a checked one the method does not declare), so the
     * caller's "throw rethrow$(t)" passes the original exception on unchanged.
     */
    private static RuntimeException rethrow$(Throwable thrown) {
        LDAPPersistence.<RuntimeException>throwAsUnchecked(thrown);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwAsUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
