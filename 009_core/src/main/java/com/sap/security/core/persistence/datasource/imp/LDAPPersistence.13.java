package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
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
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

/** <p>
* This class implements persistence for an LDAP directory.
*
* The data source holds its configuration per principal type (paths, object classes,
* naming attributes, creation paths and unique attributes).
* </p>
*/
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {
  private static IUMTrace trace = null;

	//in which path this type of principal has been possitioned inside the directory
  private Hashtable mm_principalPaths = null;
  //how is this type of principal categorized into the LDAP directory
  private Hashtable mm_principalObjectclasses = null;
  //which is the attribute central to the search within the LDAP directory for this type of principal
  private Hashtable mm_principalNamingAttributes = null;
  /**
   * Per principal type; inserted between the naming component and the principal path when building
   * a DN.
   */
  private Hashtable mm_principalCreationPaths = null;

  /**
   * Per principal type; when present, a principal's DN is derived from its ID through getDNfromID.
   */
  private Hashtable mm_principalUniqueAttributes = null;

  /**
   * When set, user accounts live on the user entries, and a description of NO_USER_ACCOUNT marks a
   * user without one.
   */
  private boolean mm_userAsUseraccount = false;
  /**
   * Number of attempts for a directory access, counted from 1.
   */
  private int mm_action_retrial;

  private static NameParser _centralNameParser = null;

  private static AccessAudit aa = null;

  /**
   * Keys are "<uniqueID>.exists" in lower case; values are "true" or "false".
   */
  private ICache exist_cache = null;
	//holds the connections to the underlying LDAP directory
  private LDAPConnectionManager _manager = null;
  /**
   * Unique IDs listed here are always reported as not existing.
   */
  private Vector _blockedPrincipals = null;

  /**
   * When false, built DNs are lowercased and IDs containing upper case are treated as foreign.
   */
  private boolean caseSensitive = false;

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

}
