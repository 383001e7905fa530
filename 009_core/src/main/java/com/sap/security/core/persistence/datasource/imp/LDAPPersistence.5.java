package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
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
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/**
 * LDAP-backed data source that fills principal databags one attribute at a time, retrying the LDAP
 * read on connection failures.
 */
public class LDAPPersistence extends DataSourceBaseImplementation
    implements IDataSource
{   // ----------  static variables  ----------
  /**
   * The static trace, name parser and audit writer are shared by all instances.
   * populatePrincipalDatabag uses them without a null check, so they must be set before it runs.
   */
  private static IUMTrace trace = null;

    /**
     * Base path per principal type, keyed by IDParts[0]; member names are made relative to it.
     */
    private Hashtable mm_principalPaths = null;

  private Hashtable mm_principalObjectclasses = null;
  /**
   * Per type; a type with an entry here needs a DN lookup from the id.
   */
  private Hashtable mm_principalUniqueAttributes = null;
  private String mm_serverType = null;

  // if any ldap error occurred, retries for mm_action_retrial times before give up
  private int mm_action_retrial;

  private static NameParser _centralNameParser = null;
  //used for record access to the LDAP server
  private static AccessAudit aa = null;


  private LDAPConnectionManager _manager = null;
  // principals which are not added as group members
  private Vector _blockedPrincipals = null;

  // used for delaying initialisation
  private boolean lazyInitialisation = false;

  // case sensitive
  private boolean caseSensitive = false;

  // switch for set the default member in group
  private boolean mm_defaultMemberEnabled = false;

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
}
