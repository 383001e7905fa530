package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.naming.NameParser;

/**
 * LDAP data source that reads its per-type mapping (object classes, naming attributes, base and
 * creation paths), filters and blocked principals from the configuration in init.
 */
public class LDAPPersistence extends DataSourceBaseImplementation
                              implements IDataSource
{
  private static IUMTrace trace = null;
  private Hashtable mm_principalPaths = null;
  private Hashtable mm_principalObjectclasses = null;
  private Hashtable mm_principalAuxiliaryObjectclasses = null;
  private Hashtable mm_principalNamingAttributes = null;
  private Hashtable mm_principalAuxiliaryNamingAttributes = null;
  private Hashtable mm_principalCreationPaths = null;
  private Hashtable mm_principalUniqueAttributes = null;
  private int mm_flatUserGroupHierachy;
  private boolean mm_dynamicGroups = false;
  private boolean mm_userAsUseraccount = false;
  private String mm_dynamicMemberAttribute = null;
  private String mm_serverType = null;
  private String mm_socketFactory = null;
  private boolean mm_sslEnabled = false;
  private String mm_sslSocketFactory = null;
  private int mm_action_retrial;
  private int mm_size_limit;
  private int mm_time_limit;
  private static NameParser _centralNameParser = null;
  private static AccessAudit aa = null;
  private ICache search_cache = null;
  private ICache exist_cache = null;
  private LDAPConnectionManager _manager = null;
  private Vector _blockedPrincipals = null;
  private boolean lazyInitialisation = false;
  private boolean caseSensitive = false;
  private Hashtable mm_mappedDomains = null;
  private boolean mm_multiDomainEnabled = false;
  private Hashtable mm_principalNamespaces = null;
  private boolean mm_groupCheck = true;
  private boolean mm_defaultMemberEnabled = false;
  private Hashtable mm_userFilter = null;
  private static boolean _initialized = false;
  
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
        myLoc.traceThrowableT(500, "Initialisation of connection manager failed", e);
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
  
}
