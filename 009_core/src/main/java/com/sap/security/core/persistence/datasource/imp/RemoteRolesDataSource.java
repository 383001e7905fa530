/*
 * Serves read-only ROLE principals that live on one remote producer, reached through the
 * IRemoteProducerAccess registered at InternalUMFactory. Consumer role IDs of the form
 * "ROLE.PRODUCER_<producerID>.<shortid>" become producer IDs "ROLE.PCD_ROLE_PERSISTENCE.<shortid>"
 * and are sent as numbered requests. Returned databags get their consumer unique ID back and their
 * unique names prefixed with "gp:/<alias>/", then are merged into the caller's databags. Search
 * results are mapped the opposite way. The constructor registers a listener that follows alias
 * renames and shutdown removes it; init must run before initPrincipalDatabags. Creation,
 * modification, deletion and credential checks are refused or answered with false.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.Role;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.remote.IRequest;
import com.sap.security.core.persistence.remote.IResponse;
import com.sap.security.core.persistence.remote.fpn.IRemoteProducerAccess;
import com.sap.security.core.persistence.remote.fpn.IRemoteProducerAccessListener;
import com.sap.security.core.persistence.remote.imp.Request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RemoteRolesDataSource extends DataSourceBaseImplementation {

  /**
   * Assigned by the static block at the end of the class to this class's name, and passed as the
   * implementation class into the configuration that init builds.
   */
  private static String IMPLEMENTATION_CLASS;

  public static String ID_PREFIX = "PRODUCER_";
  public static String PCD_ROLE_PERSISTENCE = "PCD_ROLE_PERSISTENCE";
  public static String ROLE_ID_PREFIX = "ROLE." + RemoteRolesDataSource.ID_PREFIX;
  /**
   * Prefix of every role ID on the producer side; translateConsumerIDToProducerID builds IDs with
   * it, and searchPrincipalDatabags strips it again.
   */
  public static String PCD_ROLE_PREFIX = "ROLE." + RemoteRolesDataSource.PCD_ROLE_PERSISTENCE + ".";

  /**
   * Attributes that are computed here on every populate and are never requested from the producer;
   * populatePrincipalDatabag(p, ns, at) uses this list to skip the remote call for them.
   */
  private static AttributeList LOCAL_ATTRIBUTES;
  static {
    LOCAL_ATTRIBUTES = new AttributeList(false);
    LOCAL_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "isremotepcdrole");
    LOCAL_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "producer");
    LOCAL_ATTRIBUTES.addAttribute("com.sap.security.core.usermanagement", "shortid");
  }

  /**
   * Together with the producer alias, this forms mUniqueNamePrefix, which is put in front of every
   * unique name returned by the producer.
   */
  public static String RR_UNIQUE_NAME_PREFIX = "gp:/";
  public static String PCD_UNIQUE_NAME_PREFIX = "pcd:";

  private String mProducerID; // like "LAND-ID"
  /**
   * For producer "LAND-ID" this is "ROLE.PRODUCER_LAND-ID.", the front part of every consumer role
   * ID produced by a search.
   */
  private String mUniqueIDPrefix;
  /**
   * For alias "LAND:500" this is "gp:/LAND:500/", and replaceUniqueName prepends it to the
   * producer's unique names.
   */
  private String mUniqueNamePrefix;
  private String mID; // like "PRODUCER_LAND-ID"
  private String mDisplayName; // like "LAND:500"

  private EventListener mListener;

  /**
   * Of the three producer events, this listener acts only on alias renames, and only for this
   * source's own producer ID. Added and removed producers are ignored.
   */
  private class EventListener implements IRemoteProducerAccessListener {
    public void producerAdded(String xri_id) throws Exception {
    }

    public void producerAliasRenamed(String xri_id, String oldAlias, String newAlias) throws Exception {
      if (mProducerID.equals(xri_id)) {
        // Only the display name and the configuration model follow the rename; the unique name
        // prefix built in the constructor is left as it is.
        mDisplayName = newAlias;
        mConfigurationModel.setDisplayName(newAlias);
      }
    }

    public void producerRemoved(String xri_id) throws Exception {
    }
  }

  /**
   * Constructor of this Data Source(Factory).
   *
   * @param producerID
   *          String The unique ID of the FPN-Producer.
   * @throws PersistenceException
   *           if no remote producer access is registered.
   */
  public RemoteRolesDataSource(String producerID) throws PersistenceException {
    // The order matters: mID must be built before mUniqueIDPrefix, which embeds it. With producer
    // "LAND-ID", mID becomes "PRODUCER_LAND-ID" and mUniqueIDPrefix becomes
    // "ROLE.PRODUCER_LAND-ID.".
    mProducerID = producerID;
    mID = new StringBuffer().append(ID_PREFIX).append(mProducerID).toString();
    mUniqueIDPrefix = new StringBuffer().append("ROLE.").append(mID).append(".").toString();
    // Asks the producer access for the alias of this one producer, using a one-element array and
    // taking the first answer. This throws PersistenceException when no remote access is
    // registered.
    mDisplayName = getRemoteAccess().getProducerAliases(new String[] {
      mProducerID
      })[0];
    mUniqueNamePrefix = new StringBuffer().append(RR_UNIQUE_NAME_PREFIX).append(mDisplayName).append("/").toString();
    mListener = new EventListener();
    // Registration happens last, so the listener only sees a fully built object; shutdown must be
    // called to deregister it.
    getRemoteAccess().registerListener(mListener);
  }

  public void shutdown() throws PersistenceException {
    getRemoteAccess().deregisterListener(mListener);
  }

  /**
   * The access object is looked up again on every call instead of being cached, so each remote
   * operation fails with a PersistenceException while no implementation is registered.
   */
  private IRemoteProducerAccess getRemoteAccess() throws PersistenceException {
    IRemoteProducerAccess result = InternalUMFactory.getRemoteProducerAccess();
    if (result == null) {
      throw new PersistenceException("IRemoteProducerAccess implementation not registered at InternalUMFactory.");
    }
    return result;
  }

  /**
   * Initializes this Data Source with a configuration built for the remote producer.
   *
   * @param dsConf
   *          DSConfiguration The passed configuration; it is not used.
   */
  public void init(DSConfigurationModel dsConf) throws PersistenceException {
    // The passed configuration is ignored. A new one is built from mID and the producer alias, so
    // the configured display name always starts as the alias read in the constructor.
    DSConfigurationModel newConfig = new DSConfigurationModel(mID, IMPLEMENTATION_CLASS, true, true,
      mDisplayName, true, false);

    DSPrincipalModel pm1 = new DSPrincipalModel("ROLE");
    // pm1 declares responsibility for ROLE principals. pm2 names the $usermapping$ namespace and
    // the listed attributes of two other namespaces, and is registered as what this source is not
    // responsible for.
    DSPrincipalModel pm2 = new DSPrincipalModel("ROLE");

    DSNameSpaceModel m1 = new DSNameSpaceModel("$usermapping$");
    DSNameSpaceModel m2 = new DSNameSpaceModel("com.sap.security.core.usermanagement");
    DSAttributeModel amr1 = new DSAttributeModel("PRINCIPAL_MODIFY_DATE", DSAttributeModel.TYPE_STRING, true);
    DSAttributeModel amr2 = new DSAttributeModel("lastChangeOfUserAssignmentTimestamp", DSAttributeModel.TYPE_STRING, true);
    m2.setAttribute(amr1);
    m2.setAttribute(amr2);
    DSNameSpaceModel m3 = new DSNameSpaceModel("com.sap.security.core.usermanagement.relation");
    DSAttributeModel amr3 = new DSAttributeModel("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", DSAttributeModel.TYPE_STRING, true);
    m3.setAttribute(amr3);

    pm2.setNameSpace(m1);
    pm2.setNameSpace(m2);
    pm2.setNameSpace(m3);
    newConfig.setResponsibleFor(pm1);
    newConfig.setNotResponsibleFor(pm2);

    super.init(newConfig);

    // The flag is set only after super.init returns without an exception; initPrincipalDatabags
    // refuses to work until then.
    isInitialized = true;
  }

  /**
   * Refusing to produce a private ID part makes every attempt to create a role through this source
   * fail.
   */
  protected String getPrivateIDPart(IPrincipalDatabag p) throws PersistenceException {
    throw new PersistenceException("Creation of roles is not supported by RemoteRolesDataSource implementations (" + mID + ")");
  }

  /**
   * Each non-null databag belonging to this source is populated with a null attribute list. That
   * path sends no request, adds the three local attributes and just marks the databag as existing.
   * The same array is returned.
   */
  public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] allPrincipals) throws PersistenceException {
    if (!isInitialized) {
      String errorMessage = "Data source is not initialized!";
      throw new PersistenceException(errorMessage);
    }
    int size = allPrincipals.length;
    for (int i = 0; i < size; i++) {
      if ((allPrincipals[i] != null) && isHomeForPrincipalDatabag(allPrincipals[i])) {
        populatePrincipalDatabag(allPrincipals[i], null);
      }
    }
    return allPrincipals;
  }

  /**
   * Batch form of populatePrincipalDatabag(p, attributes). It filters the attribute list and
   * collects the IDs of home databags in array order. It may resolve a user for a producer-side
   * permission check, and sends at most one request of type 1006 for all IDs. The producer's
   * answers are then merged back by position.
   */
  public void populatePrincipalDatabags(IInternalPrincipalDatabag[] allPrincipals, AttributeList attributes) throws PersistenceException {
    try {
      boolean checkPermissionsOnProducer = false;
      String userid = null;

      AttributeList al2 = null;
      if (attributes != null) {
        int max = attributes.getSize();
        for (int i = 0; i < max; i++) {
          String attr = attributes.getAttributeNameOfAttributeAt(i);
          String ns = attributes.getNameSpaceOfAttributeAt(i);

          // An entry in the aclprincipal namespace asks for a permission check, and its attribute
          // name carries the user ID. If there are several such entries, the last one wins.
          if ("com.sap.security.pcd.aclprincipal".equals(ns)) {
            checkPermissionsOnProducer = true;
            userid = attr;
          }

          if (("isremotepcdrole".equals(attr) && "com.sap.security.core.usermanagement".equals(ns))
            || ("producer".equals(attr) && "com.sap.security.core.usermanagement".equals(ns))
            || ("shortid".equals(attr) && "com.sap.security.core.usermanagement".equals(ns))
            || ("com.sap.security.pcd.aclprincipal".equals(ns))) {
            //skip this attributes
          } else {
            if (al2 == null) {
              al2 = new AttributeList(false);
            }
            al2.addAttribute(ns, attr, attributes.getAttributeTypeOfAttributeAt(i));
          }
        }
        // If every entry was filtered out, the list becomes null rather than empty. For example,
        // [(aclprincipal, "u1"), (usermanagement, "shortid")] gives a permission check for "u1"
        // and a null list.
        attributes = al2;
      }

      int max = allPrincipals.length;
      // ids is filled in the same order as the home databags appear in allPrincipals. The response
      // loop below depends on that order to find each databag again.
      List ids = new ArrayList(max);
      for (int i = 0; i < max; i++) {
        if ((allPrincipals[i] != null) && isHomeForPrincipalDatabag(allPrincipals[i])) {
          // populate new default attributes of pcd roles
          ids.add(allPrincipals[i].getUniqueID());
          // The third ID part is the short ID; it is stored as a local attribute and is also the
          // part sent to the producer.
          String shortid = allPrincipals[i].getIDParts()[2];
          allPrincipals[i].addAttributeValue("com.sap.security.core.usermanagement", "isremotepcdrole", "true");
          allPrincipals[i].addAttributeValue("com.sap.security.core.usermanagement", "producer", mProducerID);
          allPrincipals[i].addAttributeValue("com.sap.security.core.usermanagement", "shortid", shortid);
        }
      }

      //now try to determine user account from user id to be used for producer permission checks
      String userID = null;
      String r3username = null;
      if (checkPermissionsOnProducer) {
        if (attributes == null) {
          attributes = new AttributeList(false);
        }
        // The unique name is always requested during a permission check, so the producer has at
        // least one attribute to return for each role the user may see.
        if (!attributes.containsAttribute("com.sap.security.core.usermanagement", "uniquename")) {
          attributes.addAttribute("com.sap.security.core.usermanagement", "uniquename", 1);
        }
        IUser user = UMFactory.getUserFactory().getUser(userid);
        IUserAccount[] accounts = user.getUserAccounts();
        // Only the first user account's logon ID is used. A user without accounts causes the whole
        // batch to be rejected before any request is sent.
        if ((accounts != null) && (accounts.length > 0)) userID = accounts[0].getLogonUid();
        if (userID == null) {
          throw new PersistenceException(
            "User \"" + userid + "\" has no valid account. Access to remote role \"" + ids + "\" therefore rejected by consumer.");
        } else {
          r3username = UMFactory.getUserMapping().getR3UserName(user, null, false);
          // The mapped user name is sent only when it differs from the logon ID, which selects the
          // four-argument form of the request.
          if (userID.equals(r3username)) r3username = null;
        }
      }

      // The request has four arguments when a distinct mapped name exists, three with only a logon
      // ID, and two when there is no permission check but attributes are wanted. With neither, no
      // request is built and the else branch below marks the home databags as existing.
      if (!ids.isEmpty()) {
        IRequest request = null;
        {
          if (userID != null) {
            if (r3username != null) {
              request = new Request(1006, new Object[] {
                translateConsumerIDToProducerID(ids), attributes, userID, r3username
                });
            } else {
              request = new Request(1006, new Object[] {
                translateConsumerIDToProducerID(ids), attributes, userID
                });
            }
          } else if ((attributes != null) && (attributes.getSize() > 0)) {
            request = new Request(1006, new Object[] {
              translateConsumerIDToProducerID(ids), attributes
              });
          }
        }
        if (request != null) {
          IResponse response = getRemoteAccess().send(mProducerID, request);
          // The result is taken to be an array of databags aligned index by index with ids.
          IPrincipalDatabag[] databags = (IPrincipalDatabag[])response.getResult();
          if (databags != null) {
            int idx = 0;
            String pcdRoleID;
            for (int i = 0; i < databags.length; i++) {
              if ((databags[i] != null) || (userID != null)) {
                // Without a permission check, a null entry in the response is skipped, so its
                // consumer databag keeps whatever exists flag it had before.
                pcdRoleID = (String)ids.get(i);
                if (databags[i] != null) {
                  ((IInternalPrincipalDatabag)databags[i]).setUniqueID(pcdRoleID);
                  replaceUniqueName((IInternalPrincipalDatabag)databags[i]);
                  // idx only moves forward and is never reset, which works because both ids and
                  // the response follow allPrincipals order. For example, with [null, A, B(not
                  // home), C], ids is [A, C]: the first answer stops idx at 1, and the second
                  // scans from 1 to 3.
                  while ((allPrincipals[idx] == null) || !(allPrincipals[idx].getUniqueID().equals(pcdRoleID))) {
                    idx++;
                  }
                  allPrincipals[idx].mergePrincipalDatabag((IInternalPrincipalDatabag)databags[i]);
                  allPrincipals[idx].setExists(true);
                } else {
                  while ((allPrincipals[idx] == null) || !(allPrincipals[idx].getUniqueID().equals(pcdRoleID))) {
                    idx++;
                  }
                  allPrincipals[idx].setExists(false);
                  throw new PersistenceException(
                    "User \"" + userid + "\" has no permission to access remote role \"" + pcdRoleID + "\" on producer \"" + mProducerID + "\".");
                }
              }
            }
          }
        } else {
          // Without a request nothing is fetched, so every home databag is simply marked as
          // existing.
          for (int i = 0; i < max; i++) {
            if ((allPrincipals[i] != null) && isHomeForPrincipalDatabag(allPrincipals[i])) {
              allPrincipals[i].setExists(true);
            }
          }
        }
      }
    }

    catch (Exception e) {
      // PersistenceExceptions and runtime exceptions pass through unchanged; any other checked
      // exception is wrapped in a PersistenceException.
      if (e instanceof PersistenceException) {
        throw (PersistenceException)e;
      } else if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      } else {
        throw new PersistenceException(e);
      }
    }
  }

  /**
   * Populates one attribute and returns true whenever this source is home and responsible for it,
   * even if the producer returns nothing. Any failure, including a PersistenceException, is
   * wrapped in a new PersistenceException.
   */
  public boolean populatePrincipalDatabag(IInternalPrincipalDatabag p, String ns, String at) throws PersistenceException {
    if (isHomeForPrincipalDatabag(p)) {
      // remotepcdname is filled by replaceUniqueName while the producer's unique name is
      // processed, so a request for it is turned into a request for uniquename.
      if (("remotepcdname".equals(at)) && ("com.sap.security.core.usermanagement".equals(ns))) {
        at = "uniquename";
      }
      if (feelsResponsible(p, ns, at)) {
        try {
          String shortid = p.getIDParts()[2];
          p.addAttributeValue("com.sap.security.core.usermanagement", "isremotepcdrole", "true");
          p.addAttributeValue("com.sap.security.core.usermanagement", "producer", mProducerID);
          p.addAttributeValue("com.sap.security.core.usermanagement", "shortid", shortid);
          // For the three local attributes, the values set just above are the whole answer and no
          // request of type 1005 is sent.
          if (!LOCAL_ATTRIBUTES.containsAttribute(ns, at)) {
            String id = p.getUniqueID();
            IRequest request = new Request(1005, new Object[] {
              translateConsumerIDToProducerID(id), ns, at
              });
            IResponse response = getRemoteAccess().send(mProducerID, request);
            IInternalPrincipalDatabag dp = (IInternalPrincipalDatabag)response.getResult();
            if (dp != null) {
              dp.setUniqueID(id);
              replaceUniqueName(dp);
              p.mergePrincipalDatabag(dp);
            }
          }
          return true;
        } catch (Exception e) {
          throw new PersistenceException(e);
        }
      }
    }
    return false;
  }

  /**
   * Keeps list order, so index i of the returned array matches index i of ids; a null entry stays
   * null.
   */
  private String[] translateConsumerIDToProducerID(List ids) throws PersistenceException {
    String[] producerIDs = new String[ids.size()];
    for (int i = 0; i < ids.size(); i++) {
      producerIDs[i] = translateConsumerIDToProducerID((String)ids.get(i));
    }
    return producerIDs;
  }

  /**
   * The third ID part is placed after PCD_ROLE_PREFIX. If that part is "myrole", the result is
   * "ROLE.PCD_ROLE_PERSISTENCE.myrole". A null ID gives null.
   */
  private String translateConsumerIDToProducerID(String id) throws PersistenceException {
    if (id != null) {
      String[] idParts = staticSplitPrincipalDatabagID(id);
      return new StringBuffer().append(PCD_ROLE_PREFIX).append(idParts[2]).toString();
    }
    return null;
  }

  /**
   * The Method checks if the given <code>IPrincipalDatabag</code> exists in the persistence. This is done by setting the
   * corresponding Exists-Flag to true for every databag this Data Source is responsible for.
   *
   * @param principalDatabag
   *          IPrincipalDatabag The databag that exists.
   * @return boolean True if this Data Source is responseable for the databag, false otherways.
   */
  public boolean principalDatabagExists(IPrincipalDatabag principalDatabag) throws PersistenceException {
    // No request is sent to the producer; any databag this source is home for is reported as
    // existing.
    if (principalDatabag instanceof IInternalPrincipalDatabag) {
      IInternalPrincipalDatabag dp = (IInternalPrincipalDatabag)principalDatabag;
      if (isHomeForPrincipalDatabag(dp)) {
        dp.setExists(true);
        return true;
      }
    }
    return false;
  }

  /**
   * The flow matches the batch method, but it sends a request of type 1004 for one ID. The local
   * attributes are added before filtering, so they are set even if the request later fails.
   */
  public void populatePrincipalDatabag(IInternalPrincipalDatabag p, AttributeList attributes) throws PersistenceException {
    if (isHomeForPrincipalDatabag(p)) {
      String shortid = p.getIDParts()[2];
      p.addAttributeValue("com.sap.security.core.usermanagement", "isremotepcdrole", "true");
      p.addAttributeValue("com.sap.security.core.usermanagement", "producer", mProducerID);
      p.addAttributeValue("com.sap.security.core.usermanagement", "shortid", shortid);

      boolean checkPermissionsOnProducer = false;
      String userid = null;

      AttributeList al2 = null;
      if (attributes != null) {
        int max = attributes.getSize();
        for (int i = 0; i < max; i++) {
          String attr = attributes.getAttributeNameOfAttributeAt(i);
          String ns = attributes.getNameSpaceOfAttributeAt(i);

          if ("com.sap.security.pcd.aclprincipal".equals(ns)) {
            checkPermissionsOnProducer = true;
            userid = attr;
          }
          if (("isremotepcdrole".equals(attr) && "com.sap.security.core.usermanagement".equals(ns))
            || ("producer".equals(attr) && "com.sap.security.core.usermanagement".equals(ns))
            || ("shortid".equals(attr) && "com.sap.security.core.usermanagement".equals(ns))
            || ("com.sap.security.pcd.aclprincipal".equals(ns))) {
            //skip this attributes
          } else {
            if (al2 == null) {
              al2 = new AttributeList(false);
            }
            al2.addAttribute(ns, attr, attributes.getAttributeTypeOfAttributeAt(i));
          }
        }
        attributes = al2;
      }

      try {
        String id = p.getUniqueID();
        String userID = null;
        String r3username = null;
        if (checkPermissionsOnProducer) {
          if (attributes == null) {
            attributes = new AttributeList(false);
          }
          if (!attributes.containsAttribute("com.sap.security.core.usermanagement", "uniquename")) {
            attributes.addAttribute("com.sap.security.core.usermanagement", "uniquename", 1);
          }
          IUser user = UMFactory.getUserFactory().getUser(userid);
          IUserAccount[] accounts = user.getUserAccounts();
          if ((accounts != null) && (accounts.length > 0)) userID = accounts[0].getLogonUid();
          if (userID == null) {
            throw new PersistenceException(
              "User \"" + userid + "\" has no valid account. Access to remote role \"" + id + "\" therefore rejected by consumer.");
          } else {
            r3username = UMFactory.getUserMapping().getR3UserName(user, null, false);
            if (userID.equals(r3username)) {
              r3username = null;
            }
          }
        }
        IRequest request = null;
        {
          if (userID != null) {
            if (r3username != null) {
              request = new Request(1004, new Object[] {
                translateConsumerIDToProducerID(id), attributes, userID, r3username
                });
            } else {
              request = new Request(1004, new Object[] {
                translateConsumerIDToProducerID(id), attributes, userID
                });
            }
          } else if ((attributes != null) && (attributes.getSize() > 0)) {
            request = new Request(1004, new Object[] {
              translateConsumerIDToProducerID(id), attributes
              });
          }
        }
        if (request != null) {
          IResponse response = getRemoteAccess().send(mProducerID, request);
          IInternalPrincipalDatabag dp = (IInternalPrincipalDatabag)response.getResult();
          // A null result marks the databag as missing and throws, whether or not a permission
          // check was requested.
          if (dp != null) {
            dp.setUniqueID(id);
            replaceUniqueName(dp);
            p.mergePrincipalDatabag(dp);
            p.setExists(true);
          } else {
            p.setExists(false);
            throw new PersistenceException(
              "User \"" + userid + "\" has no permission to access remote role \"" + p.getUniqueID() + "\" on producer \"" + mProducerID + "\".");
          }
        } else {
          p.setExists(true); // no attributes to fetch
        }
      } catch (Exception e) {
        if (e instanceof PersistenceException) {
          throw (PersistenceException)e;
        } else if (e instanceof RuntimeException) {
          throw (RuntimeException)e;
        } else {
          throw new PersistenceException(e);
        }
      }
    }
  }

  /**
   * Example: with alias "LAND:500", the producer name "roles/admin" becomes
   * "gp:/LAND:500/roles/admin". A missing or empty collection leaves the databag unchanged.
   */
  private void replaceUniqueName(IInternalPrincipalDatabag dp) throws PersistenceException {
    IPersistenceCollection c = dp.getValues("com.sap.security.core.usermanagement", "uniquename");
    if ((c != null) && (!c.isEmpty())) {
      IPersistenceCollection nc = new PersistenceCollection(c.size());
      Iterator iter = c.iterator();
      while (iter.hasNext()) {
        String un = (String)iter.next();
        // The buffer is sized in advance to the exact length of prefix plus name.
        StringBuffer sb = new StringBuffer(mUniqueNamePrefix.length() + un.length());
        sb.append(mUniqueNamePrefix);
        sb.append(un);
        nc.add(sb.toString());

      }
      dp.setAttributeValues("com.sap.security.core.usermanagement", "uniquename", nc);
      // keep the original unique names as remote PCD names
      dp.setAttributeValues("com.sap.security.core.usermanagement", "remotepcdname", c);
    }
  }

  /**
   * Creates the individual Transaction objects for the Data Source. A new instance is generated for each call.
   *
   * @param dTrans
   *          IDistributedTransaction The Distributed Transaction; it is not used.
   * @return IDataSourceTransaction The generated IDST.
   */
  public IDataSourceTransaction beginTransaction(IDistributedTransaction dTrans) throws PersistenceException {
    // Every call returns a new transaction object; the distributed transaction is not passed on to
    // it.
    return new RemoteRolesDataSourceTransaction();
  }

  /**
   * Checks if the <code>IPersistenceMap</code> containing the credentials is valid.
   *
   * @param credentials
   *          IPersistenceMap The credentials to check.
   * @return boolean Always FALSE, credentials are not checked by this Data Source.
   */
  public boolean checkCredentials(IPersistenceMap credentials) throws PersistenceException {
    return false;
  }

  /**
   * Returns all Opened Columns within a Namespace. This is a helper method.
   *
   * @param principalDatabag
   *          IPrincipalDatabag The Databag to filter.
   * @param namespace
   *          String The Namespace to filter.
   * @return IPersistenceCollection The list of AttributeContainers.
   * @exception PersistenceException
   *              The operation was not successful.
   */
  public IPersistenceCollection getAllAttributes(IPrincipalDatabag principalDatabag, String namespace) throws PersistenceException {
    // Sends a request of type 1002. The result is an Object array, and only its second element,
    // the attribute collection, is returned. It returns null for non-internal databags or databags
    // this source is not home for.
    if (principalDatabag instanceof IInternalPrincipalDatabag) {
      try {
        IInternalPrincipalDatabag dp = (IInternalPrincipalDatabag)principalDatabag;
        if (isHomeForPrincipalDatabag(dp)) {
          IRequest request = new Request(1002, new Object[] {
            translateConsumerIDToProducerID(dp.getUniqueID()), namespace
            });
          IResponse response = getRemoteAccess().send(mProducerID, request);
          Object[] result = (Object[])response.getResult();
          return (IPersistenceCollection)result[1];
        }
      }

      catch (Exception e) {
        if (e instanceof PersistenceException) {
          throw (PersistenceException)e;
        } else if (e instanceof RuntimeException) {
          throw (RuntimeException)e;
        } else {
          throw new PersistenceException(e);
        }
      }
    }
    return null;
  }

  /**
   * Returns all Opened Namespaces containing an involved DSPrincipalModel.
   *
   * @param principalDatabag
   *          IPrincipalDatabag The Databag to filter.
   * @return IPersistenceCollection The list of Namespaces.
   * @exception PersistenceException
   *              The operation was not successful.
   */
  public IPersistenceCollection getAllNamespaces(IPrincipalDatabag principalDatabag) throws PersistenceException {
    if (principalDatabag instanceof IInternalPrincipalDatabag) {
      try {
        IInternalPrincipalDatabag dp = (IInternalPrincipalDatabag)principalDatabag;
        if (isHomeForPrincipalDatabag(dp)) {
          // Same pattern as getAllAttributes with request type 1003, which carries only the
          // translated ID; the collection again comes from the second element.
          IRequest request = new Request(1003, new Object[] {
            translateConsumerIDToProducerID(dp.getUniqueID())
            });
          IResponse response = getRemoteAccess().send(mProducerID, request);
          Object[] result = (Object[])response.getResult();
          return (IPersistenceCollection)result[1];
        }
      }

      catch (Exception e) {
        if (e instanceof PersistenceException) {
          throw (PersistenceException)e;
        } else if (e instanceof RuntimeException) {
          throw (RuntimeException)e;
        } else {
          throw new PersistenceException(e);
        }
      }
    }
    return null;
  }

  /**
   * This and the next two checks always answer false, so callers treat every remote role and
   * attribute as read-only and not deletable.
   */
  public boolean isAttributeModifiable(String typeOrUniqueID, String nameSpace, String attributeName) throws PersistenceException {
    return false;
  }

  public boolean isPrincipalDatabagModifiable(String uniqueID) throws PersistenceException {
    return false;
  }

  public boolean isPrincipalDatabagDeletable(String uniqueID) throws PersistenceException {
    return false;
  }

  /**
   * Copies the criteria while dropping the principal type, oldpassword and shortid entries of the
   * usermanagement namespace. It also drops attributes this source is not responsible for, entries
   * with a null value and operators outside the four handled. If the copy ends up with exactly one
   * element, it returns null, and searchPrincipalDatabags takes that as the signal to decide by
   * the short ID alone.
   */
  private ISearchCriteria getNewSearchCriteriaWithoutPCDShortID(ISearchCriteria criteria) throws PersistenceException {
    String type = criteria.getPrincipalType();
    SearchCriteria dsCriteria = new SearchCriteria(criteria.isOrMode(), type);
    int maxSearchCriteriaElement = criteria.getElementSize();
    for (int index = 0; index < maxSearchCriteriaElement; index++) {
      ISearchAttribute se = criteria.getAttribute(index);
      String ns = se.getAttributeNameSpace();
      String at = se.getAttributeName();

      if ((ns.equals("com.sap.security.core.usermanagement"))
        && ((at.equals("PRINCIPAL_TYPE_ATTRIBUTE")) || (at.equals("oldpassword")) || (at.equals("shortid")))) {
        continue;
      }
      boolean checkResult = feelsResponsible(type, ns, at);
      if (checkResult) {
        int op = se.getOperator();
        Object value = se.getAttributeValue();
        if (value != null) {
          boolean cs = se.isCaseSensitive();

          switch (op) {
          case ISearchAttribute.EQUALS_OPERATOR:
            dsCriteria.addEqualsElement(ns, at, value, cs);
            break;
          case ISearchAttribute.LIKE_OPERATOR:
            dsCriteria.addLikeElement(ns, at, value, cs);
            break;
          case ISearchAttribute.GREATER_THAN_OPERATOR:
            dsCriteria.addGreaterThanElement(ns, at, value, cs);
            break;
          case ISearchAttribute.LESS_THAN_OPERATOR:
            dsCriteria.addLessThanElement(ns, at, value, cs);
            break;
          } // switch
        }
      } // if checkResult
    }
    if (dsCriteria.getElementSize() == 1) {
      return null;
    } else {
      return dsCriteria;
    }
  }

  /**
   * Handles only ROLE searches that name data sources to search. Every other search returns null.
   */
  public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria) throws PersistenceException {
    try {
      String type = criteria.getPrincipalType();
      if (("ROLE".equals(type)) && (criteria.getDataSourcesToSearch() != null)) {
        Object pcdShortID = null;
        // The loop stops at the first shortid criterion; its value, of any operator, names the
        // single role this search can match.
        for (int i = 0, limit = criteria.getElementSize(); (i < limit) && (pcdShortID == null); i++) {
          ISearchAttribute attr = criteria.getAttribute(i);
          if (("com.sap.security.core.usermanagement".equals(attr.getAttributeNameSpace()))
            && ("shortid".equals(attr.getAttributeName()))) {
            pcdShortID = attr.getAttributeValue();
          }
        }

        String remotePCDID = null;
        if (pcdShortID != null) {
          remotePCDID = new StringBuffer().append(PCD_ROLE_PREFIX).append(pcdShortID).toString();
        }
        IPersistenceCollection result = null;
        ISearchCriteria newCriteria = null;

        if (remotePCDID != null) {
          newCriteria = getNewSearchCriteriaWithoutPCDShortID(criteria);
          // When nothing else constrains the search, a direct read of type 1004 with the default
          // role attributes replaces a full search. A non-null databag means the role exists.
          if (newCriteria == null) {
            IRequest request = new Request(1004, new Object[] {
              remotePCDID, Role.PCD_ROLE_DEFAULT_ATTRIBUTES
              });
            IResponse response = getRemoteAccess().send(mProducerID, request);
            IPrincipalDatabag p = (IPrincipalDatabag)response.getResult();
            result = new PersistenceCollection();
            if (p != null) {
              result.add(remotePCDID);
            }
          }
        }
        if (result == null) {
          // The producer is told to search only its own role persistence. The finally block
          // restores the caller's original data source list, even when the send fails.
          String[] originalDataSourcesSet = criteria.getDataSourcesToSearch();
          try {
            if (newCriteria != null) {
              newCriteria.setDataSourcesToSearch(new String[] {
                PCD_ROLE_PERSISTENCE
                });
            } else {
              criteria.setDataSourcesToSearch(new String[] {
                PCD_ROLE_PERSISTENCE
                });
            }

            IRequest request = new Request(1008, new Object[] {
              newCriteria == null ? criteria : newCriteria
              });
            IResponse response = getRemoteAccess().send(mProducerID, request);
            result = (IPersistenceCollection)response.getResult();
          } finally {
            criteria.setDataSourcesToSearch(originalDataSourcesSet);
          }
        }

        // With a short ID, the result is cut down to that one producer ID, or to an empty
        // collection if the producer did not return it.
        if (remotePCDID != null) {
          if (result.contains(remotePCDID)) {
            result = new PersistenceCollection();
            result.add(remotePCDID);
          } else {
            result = new PersistenceCollection();
          }
        }
        IPersistenceCollection realResult = new PersistenceCollection(result.size());
        Iterator iter = result.iterator();
        while (iter.hasNext()) {
          String uid = (String)iter.next();
          // IDs containing the producer prefix are rewritten by cutting that prefix's length from
          // the front and prepending mUniqueIDPrefix. For example, "ROLE.PCD_ROLE_PERSISTENCE.x"
          // becomes "ROLE.PRODUCER_LAND-ID.x". Other IDs are dropped.
          int min = uid.indexOf(PCD_ROLE_PREFIX);
          if (min > -1) {
            realResult.add(new StringBuffer().append(mUniqueIDPrefix).append(uid.substring(PCD_ROLE_PREFIX.length())).toString());
          }
        }
        if (newCriteria != null) {
          // The search status of the reduced copy is reported on the caller's criteria, so errors
          // from the remote search are not lost.
          criteria.errorOccurred(newCriteria.getSearchStatus());
        }
        return realResult;
      }
    } catch (Exception e) {
      if (e instanceof PersistenceException) {
        throw (PersistenceException)e;
      } else if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      } else {
        throw new PersistenceException(e);
      }
    }

    return null; // only role searches with data sources to search are handled
  }

  public IPersistenceCollection[] getDirectParents(String[] principalids, String[] principalTypes)
    throws PersistenceException {
    // Parent relations are not provided; callers always get null.
    return null;
  }

  /**
   * Holds the Class object for this class, loaded at most once by the static block below.
   */
  static Class class$com$sap$security$core$persistence$datasource$imp$RemoteRolesDataSource;

  static {
    Class implementationClass;
    if (class$com$sap$security$core$persistence$datasource$imp$RemoteRolesDataSource == null) {
      implementationClass = class$com$sap$security$core$persistence$datasource$imp$RemoteRolesDataSource = loadClass(
        "com.sap.security.core.persistence.datasource.imp.RemoteRolesDataSource");
    } else {
      implementationClass = class$com$sap$security$core$persistence$datasource$imp$RemoteRolesDataSource;
    }

    // This block runs after the field initializers above it, and it sets IMPLEMENTATION_CLASS
    // before any constructor or init can read it.
    IMPLEMENTATION_CLASS = implementationClass.getName();
  }

  /**
   * A missing class becomes a NoClassDefFoundError, an Error rather than a checked exception, so
   * it can be raised from the static initializer.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
