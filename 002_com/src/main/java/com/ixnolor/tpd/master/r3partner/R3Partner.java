package com.ixnolor.tpd.master.r3partner;

import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.master.AddressInterface;
import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.master.TradingPartnerInterface;
import com.ixnolor.tpd.util.TpdException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Class for non-managed <code>TradingPartner</code>'s.
 */
public class R3Partner implements TradingPartnerInterface {
    private static final IUMTrace trace;

    /* Versionstag */
    public static final String VERSIONSTRING = "$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/r3partner/R3Partner.java#3 $ from $DateTime: 2003/02/17 16:17:04 $ ($Change: 113534 $)";

   static{ 
	trace = InternalUMFactory.getTrace("$Id: //ixnolor/UserManagement/30_SP_COR/src/_bd_tpd/java/com/ixnolor/tpd/master/r3partner/R3Partner.java#3 $ from $DateTime: 2003/02/17 16:17:04 $ ($Change: 113534 $)");
	}

     /** Constants used in role ids to indicate partner type in backend.
      */
  protected static final String VENDOR = "BBP000";
  protected static final String BIDDER = "BBP001";
  protected static final String BUYER = "BBP004";

   /** Define a list of role ids that should be considered by getRoleIDs for
    *  the partner.
    */
  private static Set definedRoles = new HashSet();

  static {
      // Only these three role ids are ever stored; addRoleID drops anything else.
      definedRoles.add(VENDOR);
      definedRoles.add(BIDDER);
      definedRoles.add(BUYER);
  }

  // Prefix for configuration parameters of this class
  public static final String TPD_PREFIX = "TPD_";
  
  public static final IUMParameters mySAPProperties = UMFactory.getProperties();
  
  // After how many seconds should a Partner's data be expired and loaded from the EBP backend system
  public static final long PARTNER_EXPIRATION_INTERVAL = (mySAPProperties.getNumber(TPD_PREFIX + "PARTNER_EXPIRATION_INTERVAL",3600))*1000;

  /**
   * lastUpdateTime starts at 0, so a new partner counts as expired and loads on first access,
   * unless expiry is off.
   */
  private BupaID _id = null;
  private String _name = null;

  // Set of role ids - we cache these in the object
  private Set roleIDs = new HashSet();

  // We cache an address for the partner here
  private AddressInterface address;

  // Hold expiry information for a Partner loaded from EBP
  private long lastUpdateTime = 0;


  // Constructors --------------------------------------------------------------------------------

  /**
   * Creates a <tt>R3Partner</tt> from the given id and name.
   */
  public R3Partner(BupaID id, String name) {
    this._id = id;
    this._name = name;
  }

  protected synchronized void setDisplayName(String name) {
      this._name = name;
  }

  protected synchronized void addRoleID(String roleID) {
      // Add the role id only if it is a role id that should be defined by
      // this class.
      if (definedRoles.contains(roleID)) {
          // Other roles are dropped without notice, so getRoleIDs returns at most these three ids.
          roleIDs.add(roleID);
      }
  }


  protected synchronized void addRoleIDsFrom(R3Partner partner) {
      // This reads the other partner's set without holding that partner's lock; only this object's
      // lock is held.
      roleIDs.addAll(partner.roleIDs);
  }


  protected synchronized void removeRoleID(String roleID) {
      roleIDs.remove(roleID);
  }


  protected synchronized void clearRoleIDs() {
      roleIDs.clear();
  }


  protected synchronized void loadPartnerInfo()
      throws TpdException
  {
      trace.entering("loadPartnerInfo: " + getPartnerID());

      // Vendor, buyer and bidder lookups; their result handlers fill in this partner
      JCOFunctionInvoker invoker = JCOFunctionInvoker.getInstance();

      Set functions = new HashSet();
      JCOAdapter.JCOFunction function;
      JCOAdapter.JCOFunctionHandler handler;

      function = JCOFunctionFactory.createGetVendorFunction(this);
      handler = JCOFunctionFactory.createGetVendorHandler(this);
      function.addResultHandler(handler);
      functions.add(function);

      function = JCOFunctionFactory.createGetBuyerFunction(this);
      handler = JCOFunctionFactory.createGetBuyerHandler(this);
      function.addResultHandler(handler);
      functions.add(function);

      function = JCOFunctionFactory.createGetBidderFunction(this);
      handler = JCOFunctionFactory.createGetBidderHandler(this);
      function.addResultHandler(handler);
      functions.add(function);

      // The role set, name and address are cleared before the invocation so handlers fill them
      // fresh. Afterwards a null _name means no handler found the partner.
      clearRoleIDs();
	  _name = null;
      address = null;

      // Invoke all the functions that have been created - the function
      // handlers will take care of updating this partner.
      invoker.invoke(functions);

      // The expiry is reset even if the partner turns out to be missing, so the next access within
      // the interval does not retry the load.
      resetExpiration();

	  // The EBP part of the partner might have been deleted
	  if (_name == null) {
		trace.debugT("loadPartnerInfo", "Partner " + getPartnerID() + " not found in EBP");
		throw new PartnerNotFoundException(getPartnerID(), "Partner " + getPartnerID() + " not found in EBP");
	  }
  }

  // implementation of the TradingPartnerInterface -----------------------------------------------

  public synchronized String[] getRoleIDs() throws TpdException {
      if (isExpired())
          loadPartnerInfo();

      return (String[]) roleIDs.toArray(new String[0]);
  }


  public String[] getGroupNames() {
    throw new UnsupportedOperationException();
  }


  public synchronized String getId() {
    return _id.toString();
  }


  public synchronized String getName() {
    return getDisplayName();
  }


  /*
   * returns the users of this partner. This is intended to be used to create contact information
   * for each user.
   */
  public synchronized IUser[] getUsers(int parameter) throws TpdException{

      // Returns null rather than an empty array when no user has this partner's id as company.
      try {
	  // Get the user factory
	  IUserFactory uf = UMFactory.getUserFactory();

	  // Get the user search filter
	  IUserSearchFilter usf = uf.getUserSearchFilter();

	  // Set the partner as company
	  usf.setCompany(getPartnerID().toString(), 0, false);

	  ISearchResult foundUsers =uf.searchUsers(usf);

	  int totalFound = foundUsers.size();
	  if(totalFound <= 0)
	      return null;

	  else {
	      IUser[] users = new IUser[totalFound];
	      int i = 0;
	      // The result is cast to Iterator, so the search result object must also implement
	      // Iterator or a ClassCastException follows.
	      while(((Iterator) foundUsers).hasNext())
		  users[i++] = uf.getUser((String)((Iterator) foundUsers).next());

	      return users;
	  }

      } catch (UMException ex) {
	  throw new TpdException("Error searching for Company Users!", ex);
      }
  }

  public synchronized AddressInterface getAddress() {
     try {
        // A load failure is only traced, so the last address is returned, which may be null after
        // a failed reload.
        if (isExpired())
           loadPartnerInfo();
     } catch (TpdException ex) {
        trace.debugT("getAdress", ex);
     }

      return address;
  }


  protected synchronized void setAddress(R3Address address) {
      this.address = address;
  }


  public String getCreateTimestamp() {
    throw new UnsupportedOperationException("Method getCreateTimestamp() not implemented.");
  }


  public String getCurrency() {
    throw new UnsupportedOperationException("Method getCurrency() not implemented.");
  }


  public synchronized String getDescription() {
    return _name;
  }


  public boolean getDisabled() {
    throw new UnsupportedOperationException("Method getDisabled() not implemented.");
  }


  public synchronized String getDisplayName() {
     try {
        // Load errors are swallowed here, so a partner missing from the backend shows a null name
        // instead of an exception.
        if (isExpired())
           loadPartnerInfo();
     } catch (TpdException ex) {
        trace.debugT("getDisplayName", ex);
     }

      return this._name;
  }


  public String getEmail() {
    throw new UnsupportedOperationException("Method getEmail() not implemented.");
  }


  public String getFax() {
    throw new UnsupportedOperationException("Method getFax() not implemented.");
  }


  public String getLanguage() {
     return "en";
  }


  public String getLogoURL() {
    throw new UnsupportedOperationException("Method getLogoURL() not implemented.");
  }


  public String getModifyTimestamp() {
    throw new UnsupportedOperationException("Method getModifyTimestamp() not implemented.");
  }


  public synchronized String getMpid() {
    return this._id.toString();
  }


  public synchronized PartnerID getPartnerID() {
    return _id;
  }


  public synchronized PartnerID getLocalPartnerID() {
    return getPartnerID();
  }


  public synchronized String getOrgId() {
    return this._name;
  }


  public String getTandC() {
    throw new UnsupportedOperationException("Method getTandC() not implemented.");
  }


  public String getTelephone() {
    throw new UnsupportedOperationException("Method getTelephone() not implemented.");
  }


  public String getTimezone() {
   return "PST";
  }


  public String getTPOrderBy() {
    throw new UnsupportedOperationException("Method getTPOrderBy() not implemented.");
  }


  public synchronized String getTPShortName() {
    return this._name;
  }


  public String getType() {
    throw new UnsupportedOperationException("Method getType() not implemented.");
  }


  public String getVisibility() {
    throw new UnsupportedOperationException("Method getVisibility() not implemented.");
  }


  public String getWebsite() {
    throw new UnsupportedOperationException("Method getWebsite() not implemented.");
  }


  public String getDUNS() {
    throw new UnsupportedOperationException("Method getDUNS() not implemented.");
  }


  // --------------------------------------------------------------------------------------------

  public synchronized boolean isSameTradingPartner(TradingPartnerInterface tpi) {
    if (tpi == null)
      return false;

    if (!(tpi instanceof R3Partner))
      return false;

    R3Partner rtpi = (R3Partner) tpi;
    // Compares id values, so two partners with equal but distinct BupaID objects are the same.
    if (rtpi._id == this._id || (this._id != null && this._id.equals(rtpi._id)))
      return true;
    else
      return false;
  }

  protected synchronized boolean isExpired() {
     // in case we don't want to time out the Trading Partner
     if(PARTNER_EXPIRATION_INTERVAL <=0)
        return false;

     // otherwise
     long currentTime = System.currentTimeMillis();
     // Strictly greater, so data exactly one interval old still counts as fresh.
     if((currentTime - lastUpdateTime) > PARTNER_EXPIRATION_INTERVAL)
        return true;

     return false;
  }

  protected synchronized void resetExpiration() {
     lastUpdateTime = System.currentTimeMillis();
  }
}
