package com.sap.security.core.persistence.datasource.imp;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Data source that reads and maintains user data in an R/3 system
 * through BAPI calls.
 */
public class R3Persistence extends DataSourceBaseImplementation implements IDataSource {

  /**
   * Map of SAP timezones (key=SAP) to Java timezones (value=Java).
   */
  private static final Map HASH_SAP_TZ = new HashMap();

  private IRepository _repository;

  /**
   * Buffer for BAPI_USER_GET_DETAIL results, keyed by unique name.
   */
  private WeakLRUHashMap _bapiUserGetDetailCache = new WeakLRUHashMap(BUFFER_SIZE, BUFFER_TIME_SECS);

  /**
   * Buffer for BAPI_USER_EXISTENCE_CHECK results, keyed by unique name.
   */
  private WeakLRUHashMap _bapiUserExistenceCheckCache = new WeakLRUHashMap(BUFFER_SIZE, BUFFER_TIME_SECS);


  /**
   * Reads the user details via BAPI_USER_GET_DETAIL (buffered) and fills
   * the attributes of the principal for the given type.
   * @param client The client proxy used for BAPI execution.
   * @param uniqueName The unique name to read data for 
   * @param type The principal type (UACC or USER); defines 
   *             which attributes are filled. 
   * @param principal The principal databag that receives the attribute values.
   */
  private void doBapiUserGetDetail(ClientProxy client, 
                                   String uniqueName,
                                   String type,
                                   IInternalPrincipalDatabag principal) 
    throws Exception {

    final String METHOD = "doBapiUserGetDetail()";
    
    try {
      LogUtil.logEntering(TRC, 
                          METHOD, 
                          new Object [] {client, uniqueName, type, principal});
      
      final String rfcFunc = "BAPI_USER_GET_DETAIL";

      // A hit returns the JCO.Function from an earlier call, with its export and table lists still
      // filled; nothing below writes to it, so a cached entry serves every later read of this user
      // until it is evicted or cleared.
      JCO.Function getdetail = (JCO.Function)_bapiUserGetDetailCache.get(uniqueName);
      
      if (getdetail == null) {
        getdetail = _repository.getFunctionTemplate(rfcFunc).getFunction();
        //call bapi
        ((JCO.Record)getdetail.getImportParameterList()).setValue(uniqueName, "USERNAME");
        
        // only the RETURN table is needed
        JCO.ParameterList tables = getdetail.getTableParameterList();
        // Every table parameter is switched off before RETURN is switched back on, so only RETURN
        // is filled by the call. Any table read from this function later, here or through the
        // buffer, must be added to the active set too.
        int fieldCnt = ((JCO.MetaData)tables).getFieldCount();
        for (int i = 0; i < fieldCnt; i++) {
          tables.setActive(false, i);
        }
        // RETURN must stay active, because it is read below and handed to handleBapiRet2Table for
        // every call, buffered or not.
        tables.setActive(true, "RETURN");        
        
        client.execute(getdetail);
        
        // log function call
        Util.logFunction(METHOD, getdetail);
        
        // Only a function that executed without throwing is cached. One whose RETURN table holds
        // an error is still stored here, so the same error is raised again on later calls until
        // the entry is cleared.
        _bapiUserGetDetailCache.put(uniqueName, getdetail);
      }
      else {
        TRC.pathT(METHOD, "Using buffered data");
      }
      
      JCO.ParameterList exports = getdetail.getExportParameterList();
      JCO.Structure expAddress = ((JCO.Record)exports).getStructure("ADDRESS");
      JCO.Structure expCompany = ((JCO.Record)exports).getStructure("COMPANY");
      JCO.Structure expLogonData = ((JCO.Record)exports).getStructure("LOGONDATA");
      JCO.Structure expRefUser = ((JCO.Record)exports).getStructure("REF_USER");
      
      // This is read again instead of reusing the local from the cache-miss branch, because a
      // buffered function skips that branch.
      JCO.ParameterList tables = getdetail.getTableParameterList();
      JCO.Table tabReturn = ((JCO.Record)tables).getTable("RETURN");
      
      // handle error codes from bapi function call
      handleBapiRet2Table(METHOD, 
                          "BAPI_USER_GET_DETAIL", 
                          tabReturn);
      
      // Only USER and UACC are handled; any other type, null included, ends in the
      // PersistenceException below. Each attribute is written only when feelsResponsible accepts
      // it for this type.
      if ("USER".equals(type)) {
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "company")) {
          // Both company and companyid are read from the same COMPANY field, so they always hold
          // the same value.
          String company = ((JCO.Record)expCompany).getString("COMPANY");
          if ("".equals(company) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "company", 
                                        company);
          else 
            Util.populateEmptyIfNeeded(principal,
                                              "company");
        }
          
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "companyid")) {
          String companyId = ((JCO.Record)expCompany).getString("COMPANY");
          if ("".equals(companyId) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "companyid", 
                                        companyId);
          else 
            Util.populateEmptyIfNeeded(principal,
                                              "companyid");
        }
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "title")) {
          String title = ((JCO.Record)expAddress).getString("TITLE_ACA1");
          if ("".equals(title) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "title", 
                                        title);
          else 
            Util.populateEmptyIfNeeded(principal, "title"); 
        }            
            
        if (this.feelsResponsible(type,
                                  "com.sap.security.core.usermanagement", 
                                  "salutation")) {
          String salutation = ((JCO.Record)expAddress).getString("TITLE_P");
          if ("".equals(salutation) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "salutation", 
                                        salutation);
          else 
            Util.populateEmptyIfNeeded(principal, "salutation");
        }            
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "firstname")) {
          String firstName = ((JCO.Record)expAddress).getString("FIRSTNAME");
          if ("".equals(firstName) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "firstname", 
                                        firstName);
          else 
            Util.populateEmptyIfNeeded(principal, "firstname");
        }
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "lastname")) {
          String lastName = ((JCO.Record)expAddress).getString("LASTNAME");
          if ("".equals(lastName) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "lastname", 
                                        lastName);
          else 
            Util.populateEmptyIfNeeded(principal, "lastname");
        }            
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "department")) {
          String department = ((JCO.Record)expAddress).getString("DEPARTMENT");
          if ("".equals(department) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "department", 
                                        department);
          else 
            Util.populateEmptyIfNeeded(principal, "department");
        }            
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "jobtitle")) {
          String jobTitle = ((JCO.Record)expAddress).getString("FUNCTION");
          if ("".equals(jobTitle) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "jobtitle", 
                                        jobTitle);
          else 
            Util.populateEmptyIfNeeded(principal, "jobtitle");
        }            
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "telephone")) {
          String number = ((JCO.Record)expAddress).getString("TEL1_NUMBR");
          String extension = ((JCO.Record)expAddress).getString("TEL1_EXT");                        
          // The value is written when either part is non-empty, and the dash is always put in. For
          // example, number "1234" with extension "56" gives "1234-56", and number "1234" with no
          // extension gives "1234-".
          if ((number.equals("")==false) || (extension.equals("")==false)) {
            StringBuffer telephone = new StringBuffer(number.length()+
                                                      1+ 
                                                      extension.length());
            telephone.append(number).append('-').append(extension);
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                          "telephone", 
                                          telephone.toString());                  
          }
          else
            Util.populateEmptyIfNeeded(principal, "telephone");
        }
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "fax")) {
          String number =((JCO.Record)expAddress).getString("FAX_NUMBER");
          String extension = ((JCO.Record)expAddress).getString("FAX_EXTENS");
          // Same rule as telephone: the number "5678" with extension "9" gives "5678-9", and an
          // empty extension still leaves a trailing dash.
          if ((number.equals("")==false) || (extension.equals("")==false)) {
            StringBuffer fax = new StringBuffer(number.length()+
                                                1+ 
                                                extension.length());
            fax.append(number).append('-').append(extension);
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "fax", 
                                        fax.toString());
          }
          else
            Util.populateEmptyIfNeeded(principal, "fax");
        }
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "email")) {
          String email =((JCO.Record)expAddress).getString("E_MAIL");
          if ("".equals(email) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "email", 
                                        email);
          else
            Util.populateEmptyIfNeeded(principal, "email");
        }
          
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "locale")) {
          String language =((JCO.Record)expAddress).getString("LANGUP_ISO");
          String country =((JCO.Record)expAddress).getString("NAMCOUNTRY");
          // The language is made lowercase and the country uppercase, with '_' in front of the
          // country only. For example, "EN" and "us" give "en_US", a country on its own "US" gives
          // "_US", and a language on its own gives "en".
          StringBuffer locale = new StringBuffer(5);
          if ("".equals(language) == false) 
            locale.append(language.toLowerCase());
          if ("".equals(country) == false) 
            locale.append('_').append(country.toUpperCase());
          if (locale.length() > 0)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "locale", 
                                        locale.toString());
          else
            Util.populateEmptyIfNeeded(principal, "locale");
        }
          
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "timezone")) {
          String sapTimeZone = ((JCO.Record)expLogonData).getString("TZONE");
          // An empty TZONE counts as no value, but a non-empty zone with no entry in HASH_SAP_TZ
          // fails the whole read instead of leaving the attribute empty.
          if ("".equals(sapTimeZone) == false) {
            String javaTimeZone = (String)HASH_SAP_TZ.get(sapTimeZone);
            if (null == javaTimeZone)
              throw new PersistenceException("No Java timezone mapped to SAP timezone \""+sapTimeZone+"\"");
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "timezone", 
                                        javaTimeZone);
          }
          else
            Util.populateEmptyIfNeeded(principal, "timezone");
        }
          
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "referenceuser")) {
          String referenceUser = ((JCO.Record)expRefUser).getString("REF_USER");
          if ("".equals(referenceUser) == false)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "referenceuser", 
                                        referenceUser);
          else
            Util.populateEmptyIfNeeded(principal, "referenceuser");
        }
        
      } // eof if (type = "USER")
      else if ("UACC".equals(type)) {
        // date values are stored as milliseconds
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "validfrom")) {
          // A null date means no value was returned. Otherwise the Date is stored as epoch
          // milliseconds written as a decimal string.
          Date validFrom = ((JCO.Record)expLogonData).getDate("GLTGV");
          if (null != validFrom)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "validfrom", 
                                        Long.toString(validFrom.getTime()));
          else
            Util.populateEmptyIfNeeded(principal, "validfrom");
        }
            
        if (this.feelsResponsible(type, 
                                  "com.sap.security.core.usermanagement", 
                                  "validto")) {
          Date validTo = ((JCO.Record)expLogonData).getDate("GLTGB");
          if (null != validTo)
            principal.addAttributeValue("com.sap.security.core.usermanagement", 
                                        "validto", 
                                        Long.toString(validTo.getTime()));
          else
            Util.populateEmptyIfNeeded(principal, "validto");
        }
      } // eof if (type = "UACC")
      else {
        throw new PersistenceException("Unsupported principal type: "+type);
      }
    }
    catch (Exception e) {
      // The exception is logged and rethrown unchanged, so callers get the original type and
      // message. The finally block still logs the exit.
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, 
                         METHOD, 
                         new Object [] {principal});
    }
  }  


  /**
   * Locks the user via BAPI_USER_LOCK.
   */
  private void doBapiUserLock(JCO.Client client, String uniqueName) throws Exception {

    final String METHOD = "doBapiUserLock()";
    
    try {
      LogUtil.logEntering(TRC, 
                          METHOD, 
                          new Object [] {client, uniqueName});
      
      // Clear every buffered result for this user before the lock, so later reads go back to R/3
      // instead of returning data cached before the change.
      WeakLRUHashMap.clearAllInstances(uniqueName);      
      
      final String rfcFunc = "BAPI_USER_LOCK";

      JCO.Function lockuser = _repository.getFunctionTemplate(rfcFunc).getFunction();

      ((JCO.Record)lockuser.getImportParameterList()).setValue(uniqueName, "USERNAME");
      
      client.execute(lockuser);
      
      JCO.Table tabReturn = ((JCO.Record)lockuser.getTableParameterList()).getTable("RETURN");
      
      // handle error codes from bapi function call
      handleBapiRet2Table(METHOD, 
                          "BAPI_USER_LOCK", 
                          tabReturn);
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  }  


  /**
   * Unlocks the user via BAPI_USER_UNLOCK.
   */
  private void doBapiUserUnlock(JCO.Client client, String uniqueName) throws Exception {

    final String METHOD = "doBapiUserUnlock()";
    
    try {
      LogUtil.logEntering(TRC, 
                          METHOD, 
                          new Object [] {client, uniqueName});
      
      // Clear every buffered result for this user before the unlock, so later reads go back to R/3
      // instead of returning data cached before the change.
      WeakLRUHashMap.clearAllInstances(uniqueName);            
      
      final String rfcFunc = "BAPI_USER_UNLOCK";

      JCO.Function unlockuser = _repository.getFunctionTemplate(rfcFunc).getFunction();

      ((JCO.Record)unlockuser.getImportParameterList()).setValue(uniqueName, "USERNAME");
      
      client.execute(unlockuser);
      
      // log function call
      Util.logFunction(METHOD, unlockuser);
      
      JCO.Table tabReturn = ((JCO.Record)unlockuser.getTableParameterList()).getTable("RETURN");
      
      // handle error codes from bapi function call
      handleBapiRet2Table(METHOD, 
                          "BAPI_USER_UNLOCK", 
                          tabReturn);
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  }
  

  /**
   * Deletes the user via BAPI_USER_DELETE.
   */
  private void doBapiUserDelete(JCO.Client client, String uniqueName) throws Exception {

    final String METHOD = "doBapiUserDelete()";
    
    try {
      LogUtil.logEntering(TRC, 
                          METHOD, 
                          new Object [] {client, uniqueName});
      
      // Clear every buffered result for this user before deleting, so a later existence check or
      // detail read calls R/3 again instead of answering from the buffers.
      WeakLRUHashMap.clearAllInstances(uniqueName);            
      
      final String rfcFunc = "BAPI_USER_DELETE";

      JCO.Function delete = _repository.getFunctionTemplate(rfcFunc).getFunction();

      ((JCO.Record)delete.getImportParameterList()).setValue(uniqueName, "USERNAME");
      
      client.execute(delete);
      
      JCO.Table tabReturn = ((JCO.Record)delete.getTableParameterList()).getTable("RETURN");
      
      // handle error codes from bapi function call
      handleBapiRet2Table(METHOD, 
                          "BAPI_USER_DELETE", 
                          tabReturn);
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  }  


  /**
   * Checks via BAPI_USER_EXISTENCE_CHECK (buffered) whether the user exists.
   * @param client    The client proxy used for BAPI execution.
   * @param uniqueName The unique name to check for.
   */
  private boolean doBapiUserExistenceCheck(ClientProxy client, 
                                           String uniqueName) throws Exception {

    final String METHOD = "doBapiUserExistenceCheck()";
    
    Boolean exists = null, existsObject = null;
    try {
      LogUtil.logEntering(TRC, 
                          METHOD, 
                          new Object [] {client, uniqueName});

      final String rfcFunc = "BAPI_USER_EXISTENCE_CHECK";

      // The Boolean result is buffered, so both false and true answers are served from the cache
      // until it evicts them or clearAllInstances clears them.
      existsObject = (Boolean)_bapiUserExistenceCheckCache.get(uniqueName);
      
      if (existsObject == null) {
        JCO.Function existencecheck = _repository.getFunctionTemplate(rfcFunc).getFunction();
        
        // call bapi
        ((JCO.Record)existencecheck.getImportParameterList()).setValue(uniqueName, 
                                                                   "USERNAME");
        client.execute(existencecheck);
        JCO.Structure structReturn = ((JCO.Record)existencecheck.getExportParameterList()).getStructure("RETURN");
        // message 01/088 reports an existing user
        existsObject =new Boolean("01".equals(((JCO.Record)structReturn).getString("ID")) 
                       && "088".equals(((JCO.Record)structReturn).getString("NUMBER")));
     
        _bapiUserExistenceCheckCache.put(uniqueName, existsObject);
      }
      else {
        TRC.pathT(METHOD, "Using buffered data");
      }
      // The primitive is autoboxed into exists only to be unboxed again on return; existsObject is
      // what the exit trace records.
      exists = existsObject.booleanValue();
      
      return exists.booleanValue();
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, 
                         METHOD, 
                         existsObject);
    }
  }  


  /**
   * Commits the transaction via BAPI_TRANSACTION_COMMIT.
   */
  private void doBapiTransactionCommit(JCO.Client client) throws Exception {

    final String METHOD = "doBapiTransactionCommit()";
    
    try {
      LogUtil.logEntering(TRC, METHOD, new Object [] {client});
      
      final String rfcFunc = "BAPI_TRANSACTION_COMMIT";

      JCO.Function commit = _repository.getFunctionTemplate(rfcFunc).getFunction();
      
      // call BAPI_TRANSACTION_COMMIT
      ((JCO.Record)commit.getImportParameterList()).setValue("X", "WAIT");
      client.execute(commit);
      
      // log function call
      Util.logFunction(METHOD, commit);
      
      JCO.ParameterList exports = commit.getExportParameterList();
      // handle any errors returned
      handleBapiRet2Struct(METHOD, 
                           "BAPI_TRANSACTION_COMMIT", 
                           ((JCO.Record)exports).getStructure("RETURN"));
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  }  


  /**
   * Rolls back the transaction via BAPI_TRANSACTION_ROLLBACK.
   */
  private void doBapiTransactionRollback(JCO.Client client) throws Exception {

    final String METHOD = "doBapiTransactionRollback()";
    
    try {
      LogUtil.logEntering(TRC, METHOD, new Object [] {client});
      
      final String rfcFunc = "BAPI_TRANSACTION_ROLLBACK";

      // With a null client there is nothing to roll back, and the method returns after only the
      // trace entries.
      if (client != null) {
        try {
          JCO.Function rollback = _repository.getFunctionTemplate(rfcFunc).getFunction();
          
          // call BAPI_TRANSACTION_ROLLBACK
          // !!! ingnore any errors while rolling back !!!
          client.execute(rollback);
          
          // log function call
          Util.logFunction(METHOD, rollback);          
          
          JCO.ParameterList exports = rollback.getExportParameterList();
          // handle any errors
          handleBapiRet2Struct(METHOD, 
                               "BAPI_TRANSACTION_ROLLBACK", 
                               ((JCO.Record)exports).getStructure("RETURN"));
        }
        catch (Exception e) {
          TRC.errorT(METHOD,
                      "Caught Exception: "+LogUtil.getStackTrace(e));
        }
      }
    }
    catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e);
      // rethrow for handling
      throw e;
    }
    finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  }


  /**
   * Proxy for the JCO.Client.
   * Gets a client on the first execution of a BAPI and releases it
   * when the proxy is released.
   */
  private class ClientProxy {
    private JCO.Client __client;
    
    void execute(JCO.Function function) throws Exception {
      // Calls that all come from the cache never fetch a client. release then passes null to
      // releaseClient.
      if (null == __client)
        __client = getClient();
      __client.execute(function);
    }
    
    void release() {
      // The field is not reset, so a proxy should not be used again after release.
      releaseClient(this.__client);
    }
  }
}
