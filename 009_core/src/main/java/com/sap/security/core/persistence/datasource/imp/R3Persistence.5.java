package com.sap.security.core.persistence.datasource.imp;

import com.sap.mw.jco.JCO;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.tc.logging.Category;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/** 
 * Datasource that stores attributes of USER and UACC principals in an ABAP
 * system.
 *<p>
 * Every attribute written by this datasource is single-valued in ABAP. 
 * Adding a value fails if the attribute already has one, either pending in 
 * the same request or in persistent storage; removing a value fails unless 
 * it equals the current one.
 *</p>
*/
public class R3Persistence extends DataSourceBaseImplementation implements IDataSource {

  private             static final Category CATEGORY 
                      = Category.SYS_SECURITY;
  // If an ADMIN lock is to be set/reset, this shall be its LOCKREASON value
  private             static final String LOCKED_ADMIN 
                      = Integer.toString(2);

  /**
   * Collects the values of those attributes of the given principal that 
   * this datasource is responsible for, to be written when the principal 
   * is created.
   * 
   * @param  principal      The principal  whose attribute's values are to be persisted
   * @param  type           The principal's type
  */
  private Map getCreateValues(IInternalPrincipalDatabag principal, String type) 
               throws Exception {
    final String         METHOD      = "getCreateValues()";
    Map                  createValues = new HashMap();
    
    try {
      LogUtil.logEntering(TRC, METHOD, new Object[] {principal, type});
      
      // Review all namespaces...
      for (Enumeration ens = principal.getNameSpaces(); ens.hasMoreElements();) {
        String ns = (String)ens.nextElement();
        // Having all attributes on namespace "ns"...
        for (Enumeration eattrs=principal.getAttributesOnNamespace(ns); 
           eattrs.hasMoreElements();) {
          String attr = (String)eattrs.nextElement();
          // For which this datasource is responsible...
          if (false == feelsResponsible(type, ns, attr)) { continue; }
          // By transferring its (one-elemented) values into the map...
          Vector values = principal.getAttributeValues(ns, attr);
          // A null vector and an empty vector are both written as null, so the attribute is
          // created without a value.
          if (null == values) {
            // .. empty for null
            createValues.put(attr, null);
          } else switch(values.size()) {
            case 0 : 
              // .. null for an empty vector
              createValues.put(attr, null);
            break;
            
            case 1 : 
              // .. else, adding the single value WITHOUT vector ENVELOPE
              createValues.put(attr, values.firstElement());
            break;
              
            default :
              // .. rejecting multiple values
              throw new PersistenceException("Unexpected value count: "+ values.size()+ ". "
                + ns + "|->" +attr + " of " +type+ " principals must be SINGLE-VALUED"
                + " if any datasource of class " + R3Persistence.class.getName()+
                " is responsible for writing it.");
          }
        }
      }
    } catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e); throw e;
    } finally {
      // The values are passed through sensitiveMap2s for logging, and only when path tracing is
      // enabled.
      LogUtil.logExiting(TRC, METHOD, 
        (false == TRC.bePath())? null : sensitiveMap2s(createValues));
    }
    return createValues;
  }
  
  /**
   * Collects the values to be written when attributes of the given principal
   * are changed, for those attributes that this datasource is responsible for.
   * Values to be added or removed are checked against pending values and 
   * against the values in persistent storage.
   * 
   * @param  principal      The principal  whose attribute's values are to be persisted
   * @param  type           The principal's type
   * @param  client         Connected client for ABAP-R3, used to read the 
   *                        values already in persistent storage
  */
  private Map getUpdateValues(IInternalPrincipalDatabagMaint principal, String type, JCO.Client client) 
               throws Exception {
    final String         METHOD      = "getUpdateValues()";
    Map                  updateValues = new HashMap();
    try {
      LogUtil.logEntering(TRC, METHOD, new Object[] {principal, type, client});
      
      // Old password is treated specially...
      
      // Attributes whose values are set...
      Map readValues = new HashMap();
      for (Enumeration ens = principal.getNameSpaces(2); 
                                                     ens.hasMoreElements();) {
        String ns = (String)ens.nextElement();
        
        for (Enumeration eattrs=principal.getAttributesOnNamespace(ns, 
          2); eattrs.hasMoreElements();) {
          String attr = (String)eattrs.nextElement();
          
          if (false == feelsResponsible(type, ns, attr)) { continue; }
          
          Vector values = principal.getAttributeValues(ns, attr, 2);
          // Both a null vector and an empty vector store an explicit null, so the attribute is
          // written as cleared and not left unchanged.
          switch(null==values?0:values.size()) {
            case 0 : 
              updateValues.put(attr, (String)null);
            break;
            
            case 1 : 
              updateValues.put(attr, values.firstElement());
            break;
              
            default :
              // Rejecting multiple values
              throw new PersistenceException("Unexpected value count: "+ values.size()+ ". "
                + ns + "|->" +attr + " of " +type+ " principals must be SINGLE-VALUED"
                + " if any datasource of class " + R3Persistence.class.getName()+ 
                  " is responsible for writing it.");
          }
        }
      }
      
      // Checking consistency of old password after adding to updateValues !
      if (updateValues.containsKey("j_password")) {
        Vector values = principal.getAttributeValues("com.sap.security.core.usermanagement", 
          "oldpassword", 2);
        // A null vector for oldpassword is skipped silently, but an empty one is logged as a
        // warning. In both cases, j_password goes on without oldpassword, and the UACC write then
        // takes the BAPI path.
        if (null != values) {
          switch(values.size()) {
            case 0 : 
              TRC.warningT(METHOD, 
                "Values of attribute com.sap.security.core.usermanagement|->oldpassword are NULL");
            break;
            
            case 1 : 
              updateValues.put("oldpassword", values.firstElement());
            break;
              
            default :
              // Rejecting multiple values
              throw new PersistenceException("Unexpected value count: "+ values.size()+ ". "
                + "com.sap.security.core.usermanagement" + "|->" + "oldpassword" + " of " +type+ " principals must be SINGLE-VALUED");
          }
        }
      }
    
      // Attributes whose values are cleared...
      for (Enumeration ens = principal.getNameSpaces(3); 
                                                     ens.hasMoreElements();) {
        String ns = (String)ens.nextElement();
        
        for (Enumeration eattrs=principal.getAttributesOnNamespace(ns, 
          3); eattrs.hasMoreElements();) {
          String attr = (String)eattrs.nextElement();

          if (false == feelsResponsible(type, ns, attr)) { continue; }

          // A cleared attribute maps to null, which lets a later add in this same request replace
          // it without reading storage.
          updateValues.put(attr, (String)null);
        }
      }
      
      // Addition of attributes...
      for (Enumeration ens = principal.getNameSpaces(0); 
                                                     ens.hasMoreElements();) {
        String ns = (String)ens.nextElement();
        
        for (Enumeration eattrs=principal.getAttributesOnNamespace(ns, 
          0); eattrs.hasMoreElements();) {
          String attr = (String)eattrs.nextElement();

          if (false == feelsResponsible(type, ns, attr)) { continue; }
          
          Vector values = principal.getAttributeValues(ns, attr, 0);
          if (null == values) {
            TRC.warningT(METHOD, "Ignoring write request for "
              + ns + "|->" + attr + ". Reason: Values to be ADDED are NULL. "
                + "Principal:" + principal);
            continue;
          }

          switch(values.size()) {
            case 0 : 
              // An empty add request is skipped with no warning, unlike a null vector.
              continue;
              
            case 1 : 
              // One new value. The attribute is single-valued in ABAP, so the
              // value may only be added where no other value is pending or stored.
              Object o = values.firstElement();
              if (null != o){
                // The set and clear passes run before this one, so a pending entry here comes from
                // them. An add only succeeds if that entry is null, that is, if the value is
                // cleared in the same request.
                if (updateValues.containsKey(attr)) {
                  Object oUpd = updateValues.get(attr);

                  // If old value is null, replace it ! 

                  if (null == oUpd) {
                    updateValues.put(attr,o);
                  } else {
                    throw new PersistenceException("Cannot ADD value \""+o+"\" to "+
                      ns+"|->"+attr+" of "+type+" principal. "+ 
                      "Reason: attribute is single-valued "+
                      "in ABAP, and storage of value \"" + oUpd + "\" is already pending");
                  }
                } else {    
                  // If attribute is not yet set, go and read it first.
                  doReadPersistent(readValues, attr, client);
                  Object oRead = readValues.get(attr);
                  if (null == oRead) {
                    updateValues.put(attr, o);
                  } else {
                    throw new PersistenceException("Cannot ADD value \""+o+"\" to "+
                      ns+"|->"+attr+" of "+type+" principal. "+ "Reason: attribute "+ 
                      "is single-valued in ABAP, and already has a value \"" + oRead + "\" in persistent storage");
                  }
                }
              } else {
                TRC.warningT(METHOD, "Ignoring write request for "
                  + ns + "|->" + attr + ". Reason: Single value "+ 
                    "to be ADDED is NULL. " + "Principal: " + principal);
                continue;
              }
              
            break;
              
            default :
              // Rejecting multiple values
              throw new PersistenceException("Unexpected value count: "+ values.size()+ ". "
                + ns + "|->" +attr + " of " +type+ " principals must be SINGLE-VALUED"
                + " if any datasource of class " + R3Persistence.class.getName()+ 
                  " is responsible for writing it.");
          }
        }
      }
      
      // Removal of attribute values...
      for (Enumeration ens = principal.getNameSpaces(1); 
                                                     ens.hasMoreElements();) {
        String ns = (String)ens.nextElement();
        
        for (Enumeration eattrs=principal.getAttributesOnNamespace(ns, 
          1); eattrs.hasMoreElements();) {
          String attr = (String)eattrs.nextElement();

          if (false == feelsResponsible(type, ns, attr)) { continue; }

          Vector values = principal.getAttributeValues(ns, attr, 1);
          if (null == values) {
            TRC.warningT(METHOD, "Ignoring write request for "
              + ns + "|->" + attr + ". Reason: Values to be REMOVED are NULL. "
                + "Principal: " + principal);
            continue;
          }

          switch(values.size()) {
            case 0 : 
              continue;

            case 1 : 
              // One value to be removed. It must equal the pending value or,
              // if none is pending, the value in persistent storage.
              Object o = values.firstElement();
              if (null != o){
                // Removing a value pending in this request cancels the pending write entirely.
                // Nothing about this attribute is sent to ABAP, not even a clear.
                if (updateValues.containsKey(attr)) {
                  Object oUpd = updateValues.get(attr);

                  // Remove old value from update list iff equal !
                  if (o.equals(oUpd)) {
                    updateValues.remove(attr);
                  } else {
                    throw new PersistenceException("Cannot REMOVE value \""+o+"\" from "+
                      ns+"|->"+attr+" of "+type+" principal. "+ "Reason: no such value ("+
                      "storage of value \"" + oUpd + "\" is already pending)");
                  }
                } else {                    
                  // If attribute is not yet set, go and read it first.
                  doReadPersistent(readValues, attr, client);
                  Object oRead = readValues.get(attr);
                  // Compare read value to requested removal value
                  if (o.equals(oRead)) {
                    // Removing the stored value is written as a clear. For example, with storage
                    // holding "X", removing "X" stores null for the attribute, while removing "Y"
                    // throws.
                    updateValues.put(attr, (String)null);
                  } else {
                    throw new PersistenceException("Cannot REMOVE value \""+o+"\" from "+
                      ns+"|->"+attr+" of "+type+" principal. "+ "Reason: no such value ("+
                      "value in persistent storage is \"" + oRead + "\")");
                  }
                }
              } else {
                TRC.warningT(METHOD, "Ignoring write request for "
                  + ns + "|->" + attr + ". Reason: Single value "+ 
                  "to be REMOVED is NULL. " + "Principal: " + principal);
                continue;
              }
            break;
              
            default :
              // Rejecting multiple values
              throw new PersistenceException("Unexpected value count: "+ values.size()+ ". "
                + ns + "|->" +attr + " of " +type+ " principals must be SINGLE-VALUED"
                + " if any datasource of class " + R3Persistence.class.getName()+ 
                  " is responsible for writing it.");
          }
        }
      }
    } catch (Exception e) {
      LogUtil.exitMethodWithException(TRC, METHOD, e); throw e;
    } finally {
      LogUtil.logExiting(TRC, METHOD, 
        (false == TRC.bePath())? null : sensitiveMap2s(updateValues));
    }
    return updateValues;
  }

  /**
   * Writes the collected values of a USER or UACC principal to the ABAP 
   * system, commits the BAPI transaction if one was started, and rolls it 
   * back on failure.
   * 
   * @param  client         ABAP client, connected
   * @param  uniqueName     The principal's unique name
   * @param  type           The principal's type ("USER" or "UACC")
   * @param  updateMode     Passed on to {@link #doBapiUserCreateChange doBapiUserCreateChange()} 
   *                        for USER principals
   * @param  values         Map of attribute values collected in 
   *                        {@link #getCreateValues getCreateValues()} or 
   *                        {@link #getUpdateValues getUpdateValues()}
  */
  private void doDispatchWrite(JCO.Client client, String uniqueName, String type, 
                               boolean updateMode, Map values) throws Exception {
    final String         METHOD       = "doDispatchWrite()";
    boolean              isTransaction = false;
    try {
      LogUtil.logEntering(TRC, METHOD, 
        new Object[] {
          client, uniqueName, type, new Boolean(updateMode), 
          (false == TRC.bePath())? null 
                                 : sensitiveMap2s(values)
        });
        
      // For USER principals, a BAPI call is made only when at least one of the listed attributes
      // is present. A map with none of them writes nothing and commits nothing.
      if ("USER".equals(type)) {
        // A BAPI operation is only needed if a user attribute is written.
        if (values.containsKey("salutation") 
          || values.containsKey("title")

          || values.containsKey("firstname") 
          || values.containsKey("lastname") 
          || values.containsKey("email")
          
          || values.containsKey("telephone") 
          || values.containsKey("fax")
          || values.containsKey("locale") 
          || values.containsKey("timezone")

          || values.containsKey("department") 
          || values.containsKey("jobtitle")
          || values.containsKey("company") 
          || values.containsKey("companyid")
          || values.containsKey("referenceuser") ) {
          isTransaction = true;  // Mark this as transacted operation.
          doBapiUserCreateChange(client, uniqueName, updateMode, values);
        }  
      } else if ("UACC".equals(type)) {
        
        // Drop the passwordchangerequired flag where it matches what the
        // password change implies anyway.
        if (values.containsKey("passwordchangerequired")) {
          // Anything but the exact string "true" counts as false, so a missing or null value means
          // the password change is not required.
          boolean pwdChangeReqd = "true".equals(values.get("passwordchangerequired"));
          
          boolean pwdInValues = values.containsKey("j_password");
          boolean oldPwdInValues = values.containsKey("oldpassword");
          
          // The flag is dropped when it matches what the password path already implies. A new
          // password without an old one is an administrative reset and leaves a change required. A
          // new password with the old one is a self-service change and leaves none required. If
          // the flag contradicts the path it is kept, which forces the BAPI call below.
          if (pwdInValues && !oldPwdInValues && pwdChangeReqd 
            || pwdInValues && oldPwdInValues && !pwdChangeReqd) {
            values.remove("passwordchangerequired");
          }
        }
        
        if (values.containsKey("j_password") 
          && values.containsKey("oldpassword")) {
          // With both the new and the old password present, the password goes through the
          // change-password RFC and not through the user BAPI. This call happens before
          // isTransaction can be set, so a failure here causes no rollback.
          doSusrUserChangePasswordRfc(client, uniqueName, values);
        }
        
        // A new password without the old one is written through the BAPI, so the old-password case
        // is excluded here to keep the password from being written twice.
        if (values.containsKey("validfrom") 
          || values.containsKey("validto")
          || values.containsKey("passwordchangerequired")
          || (values.containsKey("j_password") &&
             false == values.containsKey("oldpassword"))) {
          // The flag has to be set before the call: if the BAPI throws after changing data, the
          // catch block then still rolls back.
          isTransaction = true;  // Mark this as transacted operation BEFORE
                                 // the operation is called.
          doBapiUserCreateChange(client, uniqueName, true, values);
        }
        if (values.containsKey("islocked")) {
          String locked = (String)values.get("islocked");
          if ("true".equals(locked)) {
            // Only administrator locks can be set in the ABAP system.
            String lockReason = (String)values.get("lockreason");
            // A null lockreason counts as an administrator lock. Only the value of LOCKED_ADMIN,
            // ignoring surrounding whitespace, is accepted as well. Any other reason leaves the
            // lock unset and is only logged, with no exception.
            if (null != lockReason && false == LOCKED_ADMIN.equals(lockReason.trim())) {
              CATEGORY.infoT(TRC, METHOD, 
                "The lock type {0} should be set for the backend user {1}. "+
                "This request is ignored because only administrator locks can be "+
                "set for users in the ABAP backend system.", 
                new Object[] {lockReason, uniqueName});
            } else {
              // Perform requested lock on ABAP instance, setting transaction flag BEFORE.
              isTransaction = true; 
              doBapiUserLock(client, uniqueName);
            }
          } else {
            // Reset lock of ABAP instance, setting transaction flag BEFORE.
            isTransaction = true;
            // Any islocked value other than "true", null included, unlocks the user.
            doBapiUserUnlock(client, uniqueName);
          }
        }
      } else {
        // Only USER and UACC principals are handled. Since isTransaction is still false, this
        // exception causes no rollback.
        throw new PersistenceException("This datasource cannot store attributes of " 
          + type+ " principals");
      }
        
      // Commit transaction.
      if (false != isTransaction) {
        // Commit happens only once, after every BAPI call has succeeded. Calls that never set the
        // flag, such as the password RFC, are not committed here.
        doBapiTransactionCommit(client);
      }
    } catch (Exception e) {
      // Roll back the BAPI changes made so far.
      if (false != isTransaction) {
        // Rollback runs only if a BAPI call was at least started, so a failure before any
        // transacted call sends no rollback to the client.
        doBapiTransactionRollback(client);
      }
      
      LogUtil.exitMethodWithException(TRC, METHOD, e); throw e;
    } finally {
      LogUtil.logExiting(TRC, METHOD);
    }
  }
}
