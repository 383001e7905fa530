package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import com.sap.tc.logging.Location;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.NameParser;

/**
 * Data source backed by an LDAP directory. Settings come from keys under "ume.ldap."; keys ending
 * in a dot are prefixes completed by a suffix.
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {
	private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/datasource/imp/LDAPPersistence.java#15 $ from $DateTime: 2006/01/31 16:41:17 $ ($Change: 20722 $)";

	/** The trace object */
	private static IUMTrace trace = null;

	/** The logging object */
	private static final Location myLoc = Location.getLocation(LDAPPersistence.class$com$sap$security$core$persistence$datasource$imp$LDAPPersistence == null ? (LDAPPersistence.class$com$sap$security$core$persistence$datasource$imp$LDAPPersistence = class$("com.sap.security.core.persistence.datasource.imp.LDAPPersistence")) : LDAPPersistence.class$com$sap$security$core$persistence$datasource$imp$LDAPPersistence);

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

}
