package com.sap.security.core.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.EmptyIterator;
import com.sap.security.core.util.IUMTrace;

import java.security.AccessControlException;
import java.security.Permission;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class represents the system user in the user management.
 * It is a pseudo user with a single shared instance. Most methods are not supported and throw an
 * UnsupportedOperationException; permission checks are always denied.
 */

public class SystemUser implements IUser {

	static final long serialVersionUID = -5981851272438712626L;
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/SystemUser.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";
	private final static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

//	constructor is private so that only the shared instance exists
	private SystemUser (){
	}
	
	/**
	 * @see com.sap.security.api.IPrincipal#getUniqueID()
	 */
	public String getUniqueID () {
		// This fixed ID is the only identity the pseudo user has; the display name, uid, unique
		// name, long uid and name all return it.
		return "<systemuser>";
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String[] getAttribute(String namespace, String name){
		throw new UnsupportedOperationException ();
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public byte [] getBinaryAttribute(String namespace, String name) {
		throw new UnsupportedOperationException ();
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String [] getAttributeNamespaces (){
		throw new UnsupportedOperationException ();
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String [] getAttributeNames (String namespace){
		throw new UnsupportedOperationException ();
	}
	
	public String getDisplayName (){
	return getUniqueID ();
	}

	public String getUid (){
		return getUniqueID (); 
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getJobTitle (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getDepartment (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getTitle (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getSalutation (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getFirstName (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getLastName (){
		throw new UnsupportedOperationException ();
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public Iterator getParents(String[] principalTypeIdentifiers, boolean recursive) {
		throw new UnsupportedOperationException();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getStreet (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getCity (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getZip (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getState (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getCountry (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public Locale getLocale (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public IUserAccount [] getUserAccounts () throws UMException {
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public TimeZone getTimeZone () {
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getCurrency (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getTelephone (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getCellPhone (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getFax (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getEmail (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * Always returns false for the system user.
	 */
	public boolean isCompanyUser (){
		return false;
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public IUserFactory getUserFactory (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * Returns null in order to be in accordance with other regular user behaviour
	 * @see com.sap.security.api.IUser#getCompany()
	 */
	public String getCompany (){
		return null;
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public long getUserNumber (){
		throw new UnsupportedOperationException ();
	}

	/**
	 * Always returns false for the system user.
	 */
	public boolean isCompanyAdmin () {
		return false;
	}
	/**
	 * Always returns false for the system user.
	 */
	public boolean isMPAdmin (){
		return false;
	}
	/**
	 * Returns an empty iterator.
	 */
	public Iterator getRoles (){
		return EmptyIterator.getInstance();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getMobile (){
		// Delegates to getCellPhone, so it throws UnsupportedOperationException like that method.
		return getCellPhone ();
	}   /**
	     * This method is not allowed for the system user (UnsupportedOperationException)
	          */
	public String getStreetAddress (){
		// Delegates to getStreet, so it throws UnsupportedOperationException as well.
		return getStreet ();
	}
	/**
	 * Returns getDisplayName
	 */
	public String getLongUid (){
		return getDisplayName ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getCompanyName (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public String getPreferredLanguage (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public TimeZone getTimeZoneObject (){
		throw new UnsupportedOperationException ();
	}
	/**
	 * @see com.sap.security.api.IUser#getName()
	 * Returns getUniqueID
	 */
	public String getName (){
		return getUniqueID ();
	}

	/**
	 * @see java.lang.Object#toString()
	 * Returns getDisplayName
	 */
	public String toString (){
		return getDisplayName ();
	}

	/**
	 * This method is not allowed for the system user(UnsupportedOperationException)
	 */
	public Date created (){
		throw new UnsupportedOperationException ();
	}

	/**
	 * This method is not allowed for the system user(UnsupportedOperationException)
	 */
	public Date lastModified (){
		throw new UnsupportedOperationException ();
	}

	/**
	 * Does not store anything; always returns true.
	 */
	public boolean setTransientAttribute (String namespace, String name, Object value){
		// The value is discarded, so a later getTransientAttribute call still returns null.
		return true;
	}

	/**
	 * Always returns null.
	 */
	public Object getTransientAttribute (String namespace, String name){
		return null;
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */
	public IUserMaint prepare () throws UMException {
		throw new UnsupportedOperationException ();
	}
	

	/**
	 * Always returns null.
	 */
	public String getAttributeType (String namespace, String attributeName){
		return null;
	}

	/**
	 * The system user is not mutable.
	 */
	public boolean isMutable (){
		return false;
	}

	/**
	 * Always returns false.
	 */
	public boolean hasPermission (Permission permission){
		// Every permission is denied, whether asked as a boolean or as a check that throws.
		return false;
	}

	/**
	 * This method is not allowed for the system user (throws AccessControlException)
	 */	
	public void checkPermission (Permission permission) throws AccessControlException {
		throw new AccessControlException("Permission not allowed");
	}

	/**
	 * Always returns false.
	 */		
	public boolean hasPermission (String contextID, Permission permission){
		return false;
	}

	/**
	 * This method is not allowed for the system user (throws AccessControlException)
	 */		
	public void checkPermission (String contextID, Permission permission) throws AccessControlException {
		throw new AccessControlException("Permission not allowed");
	}

	/**
	 * Equal to any IUser with the same unique ID.
	 */		
	public boolean equals (Object another){
		// Any IUser whose unique ID equals the fixed ID counts as equal; anything else, including
		// null, does not.
		if(another instanceof IUser)
			return getUniqueID ().equals(((IUser)another).getUniqueID());
		return false;
	}

	/**
	 * Based on the unique ID.
	 */
	public int hashCode (){
		return getUniqueID ().hashCode();
	}

	/**
	 * @see com.sap.security.api.IPrincipal#implies(IPrincipal)
	 */		
	public boolean implies (IPrincipal principal){
		// The system user implies only principals equal to itself, by unique ID.
		return equals(principal);
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 * @see com.sap.security.api.IPrincipal#getDescription()
	 */		
	public String getDescription (){
		throw new UnsupportedOperationException("Method getDescription() not yet implemented.");
	}

	/**
   * This method is not allowed for the system user (UnsupportedOperationException)
	 * @see com.sap.security.api.IPrincipal#getRawUserMappingData(java.lang.String)
	 */
	public HashMap getRawUserMappingData(String application) {
    throw new UnsupportedOperationException("Method getRawUserMappingData() not yet implemented.");
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 * @see com.sap.security.api.IPrincipal#refresh()
	 */	
	public void refresh () throws UMException{
		throw new UnsupportedOperationException("Method refresh() not yet implemented.");
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 * @see com.sap.security.api.IUser#getRoles(boolean)
	 */
	public Iterator getRoles (boolean getAll){
		throw new UnsupportedOperationException("Method getRoles() not yet implemented.");
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 * @see com.sap.security.api.IUser#getParentGroups(boolean)
	 */
	public Iterator getParentGroups (boolean getAll){
		throw new UnsupportedOperationException("Method getGroups() not yet implemented.");
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 * @see com.sap.security.api.IUser#isMemberOfRole(java.lang.String, boolean)
	 */
	public boolean isMemberOfRole (String roleId, boolean isexplicitMemberOfRole){
		throw new UnsupportedOperationException("Method isMemberOfRole() not yet implemented.");
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 * @see com.sap.security.api.IUser#isMemberOfGroup(java.lang.String, boolean)
	 */
	public boolean isMemberOfGroup (String groupId, boolean isexplicitMemberOfGroup){
		throw new UnsupportedOperationException("Method isMemberOfGroup() not yet implemented.");
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 * @see com.sap.security.api.IPrincipal#getAccessibilityLevel()
	 */
	public int getAccessibilityLevel(){
		throw new UnsupportedOperationException("Method getAccessibilityLevel() not yet implemented.");
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 * @see com.sap.security.api.IPrincipal#isExistenceChecked()
	 */
	public boolean isExistenceChecked() {
		throw new UnsupportedOperationException("Method isExistenceChecked() not yet implemented.");
	}

	/**
	 * This method is not allowed for the system user (UnsupportedOperationException)
	 */	
	public Iterator getUserAccountUniqueIDs() throws UMException {
		throw new UnsupportedOperationException("Method getUserAccountUniqueIDs() not yet implemented.");
	}
	
	/**
	 * Access method to this pseudo user object
	 */
	public static IUser getInstance () {
		// Returns the one shared instance; the private constructor prevents a second one.
		return instance;
	}
	
	/**
	 * This is the real SystemUser instance.
	 */
	private final static SystemUser instance = new SystemUser ();

	/**
	 * @see com.sap.security.api.IUser#getUniqueName()
	 */
	public String getUniqueName() {
		return getUniqueID ();
	}
}
