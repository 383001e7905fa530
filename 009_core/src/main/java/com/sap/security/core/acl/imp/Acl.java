package com.sap.security.core.acl.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalSet;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.acl.IAcl;
import com.sap.security.api.acl.IAclEntry;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclException;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclEntryListIterator;
import com.sap.security.core.acl.imp.wcm.IAclManager;
import com.sap.security.core.acl.imp.wcm.IAclPermission;
import com.sap.security.core.acl.imp.wcm.IPrincipalListIterator;
import com.sap.security.core.acl.imp.wcm.jdbc.JDBCAcl;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.SecurityAudit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UME implementation of the {@link IAcl} interface.
 */
public class Acl implements IAcl {

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/Acl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	/** Trace */
	public static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    
    
    /** wcm cm3.Acl object */
    private com.sap.security.core.acl.imp.wcm.IAcl wcmAcl;

    /** wcm cm3.AclManager object */
    private IAclManager wcmAclManager;
    
    
    
    
    /** 
     * Constructor. Constructs the UME Acl object.<br>
     * <b>Warning:</b> Wcm objects cannot be serialized anymore - and hence UME objects cannot be serialized either.<br>
     * @param	wcmAcl		wcm Acl object implementation (id and permissions) 
     * @throws	UMException	
     */
	protected Acl(com.sap.security.core.acl.imp.wcm.IAcl wcmAcl, IAclManager wcmAclManager) throws UMException {
       
        // Both wrapped objects are required; every method delegates to them, so a null here is
        // rejected at construction instead of later.
        if ((wcmAcl == null) || (wcmAclManager == null))
            throw new UMException("wcmAcl or wcmAclManager is null!");
        
        this.wcmAcl = wcmAcl;
        this.wcmAclManager = wcmAclManager;
     }

    
    
    
    /** 
     * Adds an owner to the Acl. Only Users and groups can be registered as owners.<br>
     * The calling principal must be owner of the Acl.<br>
     * Please ensure that the Acl is consistent to the principal.
     * @param   caller      Calling principal who will issue the method
     * @param   principal   User or Group 
     * @return  <tt>true</tt> if the owner could be added successfully, otherwise <tt>false</tt>
     * @throws  UMException
     * @see     com.sap.security.api.acl.IAcl#addOwner(com.sap.security.api.IPrincipal, com.sap.security.api.IPrincipal)
     */
    public boolean addOwner(IPrincipal caller, IPrincipal principal) throws UMException {
        String methodName = "addOwner(IPrincipal, IPrincipal)";
        
        try {
            boolean success = wcmAcl.addOwner(caller,principal);

            // The owner entry is only created after the underlying ACL accepted the owner; if
            // addOwner fails, no entry and no audit record are written.
            if (success) {
                /*
                 * Returns null if an ACL-entry with same principal,permission,isInherited already exists
                 * in this case there is no new ACL-Entry created. But this is not an error.
                 */
                IAclEntry newAclEntry = createAclEntry(caller,principal,"owner",false);
                // A null entry means an identical owner entry already existed; this is logged as
                // info only, and addOwner still returns true.
                if (newAclEntry == null) {
                    if (trace.beInfo())
                        trace.infoT(methodName, principal.getUniqueID() + " is already owner of ACL: " + getObjectId());
                }
                else {
                    // Audit log entry
                    if (SecurityAudit.isLogged("ACL.MODIFY")) {
                        Map auditValues = new HashMap();
                        auditValues.put("added owner", principal.getUniqueID());
                        SecurityAudit.log("ACL.MODIFY", getObjectId(), auditValues);
                    }
                }
            }
            return success;
        }
        catch (AclException ape) {
            trace.errorT(methodName, ape);
            throw new UMException(ape.toString());
        }
    }

    
    
    
    /** Removes an owner from the Acl.<br>
     * The calling principal must be owner of the Acl.<br>
     * Please ensure that the Acl is consistent to the principal.
     * @param	caller		Calling principal who will issue the method
     * @param	principal	User or Group 
     * @return	<tt>true</tt> if the owner could be removed successfully, otherwise <tt>false</tt>
     * @throws	UMException
     */
	public boolean removeOwner(IPrincipal caller,IPrincipal principal) throws UMException {
		String methodName = "removeOwner(IPrincipal, IPrincipal)";

		try {
			boolean success = wcmAcl.removeOwner(caller,principal); 

			// Only the first "owner" entry that is removed counts; the method returns true right
			// after it, so any further owner entries for the same principal stay.
			if (success) {
				
                /*
                 * Finds the ACL-Entry for the given principal and permission and removes it.
				 */
			    IAclEntry aclEntry;
				List entries = getAclEntries(principal);
				for (int i=0; i<entries.size(); i++) {
					aclEntry = (IAclEntry)entries.get(i);
					if (aclEntry.getPermission().equals("owner")) {
						if (removeAclEntry(caller, aclEntry)) {
						    // Audit log entry
	                        if (SecurityAudit.isLogged("ACL.MODIFY")) {
	                            Map auditValues = new HashMap();
	                            auditValues.put("removed owner", principal.getUniqueID());
	                            SecurityAudit.log("ACL.MODIFY", getObjectId(), auditValues);
	                        }
						    return true;
						}
						else
							trace.errorT(methodName,"Couldn't remove the owner permission - ACL: "+getObjectId()+", owner: "+principal.getUniqueID());
					}
				}
				// Reached when the principal had no owner entry or every removal failed; the owner
				// was already removed from the underlying ACL even so.
				return false;
			} else
				return false;
		}
		catch (AclException ape) {
		    trace.errorT(methodName, ape);
	        throw new UMException(ape.toString());
		}
	}

	
	
	
	
    /** Determines if the specified user or group is an owner of the Acl 
	 * @param	principal	User or Group
     * @return	<tt>true</tt> if specified user is an owner of the Acl, otherwise <tt>false</tt>
     * @throws	UMException
     */
	public boolean isOwner(IPrincipal principal) throws UMException {
		try {
			return wcmAcl.isOwner(principal);
		}
        catch (AclPersistenceException ape) {
            trace.errorT("isOwner(IPrincipal)", ape);
            throw new UMException(ape.toString());
        }
	}

	
	
	
	
	/** Gets all owners of the Acl.<br>
	 * @return	A list of owners of type IPrincipal           
	 * @throws	UMException
	 */
	public List getOwners() throws UMException {
		try {
			// Copies the owners into a new list so callers get a plain List instead of the
			// iterator type.
			IPrincipalListIterator it = wcmAcl.getOwners().iterator();
            List l = new ArrayList();
            while (it.hasNext())
                l.add(it.next());
            
			return l; 
		}
        catch (AclPersistenceException ape) {
            trace.errorT("getOwners()", ape);
            throw new UMException(ape.toString());
        }
	}

	
	
	
	/** 
	 * Creates a new acl entry, where one principal can be an IUser or an IGroup.
     * @param  caller           Calling principal who will issue the method
     * @param  principal        User or Group
     * @param  permission       Permission
     * @param  isInherited      Defines if the new ACL entry inherited  
     * @return IAclEntry        entry, or <tt>null</tt> if the entry could not be added
     * @throws UMException      
     */
    public IAclEntry createAclEntry(IPrincipal caller,IPrincipal principal,String permission, boolean isInherited) throws UMException {
        String methodName = "createAclEntry(IPrincipal, IPrincipal, String, boolean)";
        
        try {
         	int principalType;
			
            // Principal sets such as groups are stored with type 1, all other principals with type
            // 0.
            if (principal instanceof IPrincipalSet)
				principalType=1;
			else
				principalType=0;        
          
			com.sap.security.core.acl.imp.wcm.IAclEntry newEntry = wcmAclManager.createAclEntry(
										 principal,false,wcmAclManager.getPermission(permission),
										 principalType,isInherited);
			
			// Adds the new ACL entry to this ACL
			boolean success = wcmAcl.addEntry(caller,newEntry);

			// The cache entry is dropped whether or not addEntry succeeded, so the next read
			// always reloads the ACL.
			if (trace.beDebug()) trace.debugT(methodName,"Removing ACL from cache, ACL ID: "+wcmAcl.getID());
			// If ACL manager uses cache, we have to remove the ACL from cache since it has changed
			wcmAclManager.cacheRemoveAcl(wcmAcl.getID());
            
			if (success) {
			    // Audit log entry
	            if (SecurityAudit.isLogged("ACL.MODIFY")) {
	                Map auditValues = new HashMap();
	                auditValues.put("added ACE (principal)", principal.getUniqueID());
	                auditValues.put("added ACE (permission)", permission);
	                SecurityAudit.log("ACL.MODIFY", getObjectId(), auditValues);
	            }
				return new AclEntry(newEntry,wcmAclManager);
			}
			// Null means the entry was not added, for example because the same principal,
			// permission and inheritance flag already exist; addOwner depends on this.
			return null;
        }
        catch (AclException ape) {
            trace.errorT(methodName, ape);
            throw new UMException(ape.toString());
        }
    }

    
    
    
    /** Removes an Acl entry from the Acl.<br>
     * The calling principal must be owner of the Acl.<br>
     * @param	caller      Calling principal who will issue the method      
     * @param	aclEntry    Entry object to be removed 
     * @return  <tt>true</tt> if the acl entry could be removed successfully, otherwise <tt>false</tt>
     * @throws	UMException
     */
	public boolean removeAclEntry(IPrincipal caller,IAclEntry aclEntry) throws UMException {
		String methodName = "removeAclEntry(IPrincipal, IAclEntry)";         
        
        try {
			// The entry must be an AclEntry from this package; any other IAclEntry implementation
			// makes the cast fail with ClassCastException.
			boolean success = wcmAcl.removeEntry(caller,((AclEntry)aclEntry).getWcmAclEntry());
            
            
			if (trace.beDebug()) trace.debugT(methodName,"Removing ACL from cache, ACL ID: "+wcmAcl.getID());
			// If ACL manager uses cache, we have to remove the ACL from cache since it has changed
			wcmAclManager.cacheRemoveAcl(wcmAcl.getID());
            
            if (success) {
		    // Audit log entry
	        if (SecurityAudit.isLogged("ACL.MODIFY")) {
	            Map auditValues = new HashMap();
		        	auditValues.put("removed ACE (principal)", aclEntry.getPrincipal().getUniqueID());
		        	auditValues.put("removed ACE (permission)", aclEntry.getPermission());
		        	SecurityAudit.log("ACL.MODIFY", getObjectId(), auditValues);
	        }
            }
			return success;
        }
        catch (AclException ape) {
            trace.errorT(methodName, ape);
            throw new UMException(ape.toString());
        }        
	}

    
    
    
    /**
     * Resets the entire Access Control List.<br>
	 * The calling principal must be the owner of the Acl.<br>
     * The owners are not removed from ACL.<br>
	 * @param	caller		Calling principal who will issue the method 
	 * @throws	UMException
     */
    public void resetAcl(IPrincipal caller) throws UMException {
        String methodName = "resetAcl(IPrincipal)";
        
        try {
            IAclEntryListIterator it = wcmAcl.getEntries().iterator();
            com.sap.security.core.acl.imp.wcm.IAclEntry aclEntry;
            int numberRemoved=0;
            while (it.hasNext()) {
                aclEntry = it.next();
                // Owner entries are kept, so a reset never removes the owners of the ACL.
                if (!aclEntry.getPermission().getName().equals("owner")) {
                    wcmAcl.removeEntry(caller,aclEntry);
                    // Counts attempts: the result of removeEntry is ignored, so the audited number
                    // can exceed the entries actually removed.
                    numberRemoved++; 
                }                    
            }
            // Audit log entry
            if (SecurityAudit.isLogged("ACL.MODIFY")) {
                Map auditValues = new HashMap();
                auditValues.put("Reset ACL", numberRemoved + " ACE's removed");
                SecurityAudit.log("ACL.MODIFY", getObjectId(), auditValues);
            }
            // The cache is only cleared after all removals; if one removal throws, the cached ACL
            // is not cleared.
            if (trace.beDebug()) trace.debugT(methodName,"Removing ACL from cache, ACL ID: "+wcmAcl.getID());
            // If ACL manager uses cache, we have to remove the ACL from cache since it has changed
            wcmAclManager.cacheRemoveAcl(wcmAcl.getID());
        }
        catch (AclException ape) {
            trace.errorT(methodName, ape);
            throw new UMException(ape.toString());
        }        
    }
      

	
    
    
    
	
	/** Gets a list of the Acl entries which have been created by createAclEntry
	 * @return	A list of ACL entries of type IAclEntry           
     * @throws	UMException
     */
    public List getAclEntries() throws UMException {
        try {
			IAclEntryListIterator it = wcmAcl.getEntries().iterator();
			ArrayList al = new ArrayList();
            while (it.hasNext())
                al.add(new AclEntry(it.next(),wcmAclManager));
			return al;
        }
        catch (AclPersistenceException ape) {
            trace.errorT("getAclEntries()", ape);
            throw new UMException(ape.toString());
        }
    }

    
    
    
	
	/** Gets a list of Acl entries for a principal
	 * @param	principal	User or Group          
	 * @return	A list of ACL entries of type IAclEntry
     * @throws	UMException
     */
    public List getAclEntries(IPrincipal principal) throws UMException {
        try {
			IAclEntryListIterator it = wcmAcl.getEntries(principal).iterator();
			ArrayList al = new ArrayList();
            while (it.hasNext())
                al.add(new AclEntry(it.next(),wcmAclManager));
			return al;
        }
        catch (AclPersistenceException ape) {
            trace.errorT("getAclEntries(IPrincipal)", ape);
            throw new UMException(ape.toString());
        }
	}

	
	
	
    /** Determines if the given principal has the given ACL permission.
     * @param   principal        User or Group          
     * @param   permission       Permission
     * @return  <tt>true</tt> if the given principal has the given ACL permission, otherwise <tt>false</tt>
     * @throws  UMException
     */
    public boolean hasPermission(IPrincipal principal,String permission) throws UMException {
        String methodName = "hasPermission(IPrincipal, String)";
        
        try {
			boolean hasPermission;

            // A null principal is rejected with an exception, not answered with false, so callers
            // can tell bad input from a denial.
            if (principal == null) {
                String errMsg="Invalid parameter - principal is 'null'!";
                trace.warningT(methodName,errMsg);
                throw new UMException(errMsg);
            }
                
            IAclPermission acp = wcmAclManager.getPermission(permission);
            // An unknown permission name also throws instead of returning false.
            if (acp == null) {
                String errMsg="Invalid parameter - permission doesn't exist: "+permission;
                trace.warningT(methodName,errMsg);
                throw new UMException(errMsg);
            }
            
            // The registered service user has all ACL permissions
            if ((AclManager.getServiceUserID()!=null) && AclManager.getServiceUserID().equals(principal.getUniqueID())) {
                trace.infoT(methodName,"Principal is the registered service user -> has all ACL permissions");
                return true;
            }
            // Only the service user with unique name "pcd_service" gets all permissions here;
            // other service users go through the normal entry check.
            if (principal instanceof IUser)
                if (UMFactory.getServiceUserFactory().isServiceUser((IUser)principal)) {
                    // all rights to service user pcd_service
                    if ("pcd_service".equals( ((IUser)principal).getUniqueName()) ) {
                        trace.infoT(methodName,"pcd_service user has all ACL permissions");
                        return true;
                    }
                }
            hasPermission = wcmAcl.checkPermission(principal,acp);
            if (hasPermission) {
                if (trace.beDebug()) trace.debugT(methodName,"" + principal.getDisplayName() + " has permission " + permission);
            }
            else {
                // WCM rights are not given, check if manager rights are given via UME rights concept
                if ((principal instanceof IUser) && ((IUser)principal).hasPermission(new AclManagerPermission(permission))) {
                
                    if (trace.beDebug()) trace.debugT(methodName,"" + principal.getDisplayName() + " has AclManagerPermission " + permission);
                    return true;
                }
                else {
                    if (trace.beDebug()) trace.debugT(methodName,"" + principal.getDisplayName() + " doesn't have permission " + permission);
                    return false;
                }
            }

            return hasPermission;
        }
        catch (AclPersistenceException ape) {
            trace.errorT(methodName, ape);
            throw new UMException(ape.toString());
        }
    }
    
    
    /** Convenience method comprising hasPermission and auditing
     * @param   principal        User or Group          
     * @param   permission       Permission
     * @return  <tt>true</tt> if the given principal has the given ACL permission, otherwise <tt>false</tt>
     * @throws  UMException
     */
    public boolean isAllowed(IPrincipal principal,String permission) throws UMException {
        // The permission check is done first; the audit record, ACCESS.OK or ACCESS.ERROR, is
        // written only when that category is logged.
        boolean allowed = hasPermission(principal, permission);

        if (allowed) {
            if (SecurityAudit.isLogged("ACCESS.OK")) {
                Map auditValues = new HashMap();
                auditValues.put("Principal", principal.getUniqueID());
                auditValues.put("Permission", permission);
                SecurityAudit.log("ACCESS.OK", getObjectId(), auditValues);
            }
        } 
        else {
            if (SecurityAudit.isLogged("ACCESS.ERROR")) {
                Map auditValues = new HashMap();
                auditValues.put("Principal", principal.getUniqueID());
                auditValues.put("Permission", permission);
                SecurityAudit.log("ACCESS.ERROR", getObjectId(), auditValues);
            }
        }
        return allowed;
    }
    
    
    
    
	
	/** Gets the id of the Acl            
	 * @return	ID
     */
	public String getObjectId() {
		// Assumes the wrapped ACL is a JDBCAcl; any other implementation causes a
		// ClassCastException.
		return ((JDBCAcl) wcmAcl).getID();
	}

    /** Change objectId of the Acl.<br>
     * The calling principal must be owner of the Acl.<br>
     * Attention: changes all Acl-Entries in the database with given objectId!!!!!!!!
     * @param  caller      Calling principal who will issue the method
     * @param  newObjectId ID
     * @return <tt>true</tt> if the objectId could be changed successfully, otherwise <tt>false</tt>
     * @throws UMException
     */
    public boolean changeObjectID(IPrincipal caller, String newObjectId) throws UMException {   
        try {
            // Attention: changes all Acl-Entries in the database with given objectId!!!!!!!!
            
            String oldObjectId = getObjectId();
            
            // Renames every stored entry with the old ID; the audit record is logged under the new
            // ID and keeps the old one as its value.
            boolean success = wcmAclManager.changeAclID(caller,wcmAcl,newObjectId);
            
            if (success) {
                // Audit log entry
                if (SecurityAudit.isLogged("ACL.MODIFY")) {
                    Map auditValues = new HashMap();
                    auditValues.put("changed objectID", oldObjectId);
                    SecurityAudit.log("ACL.MODIFY", newObjectId, auditValues);
                }
            }
            return success;
        }
        catch (AclException ape) {
            trace.errorT("Exception", ape);
            throw new UMException(ape.toString());
        }
     }
    
    
    
    
    /** This method is not implemented. 
     * @throws UMException Always throws UMException with "Method not yet implemented"
     */
    public IAcl prepare() throws UMException {
        throw new UMException("Method not yet implemented");
    }
 
    
    
    
	
    /** This method is not implemented. 
     * @throws UMException Always throws UMException with "Method not yet implemented"
     */
    public void commit() throws UMException {
        throw new UMException("Method not yet implemented");
    }
}
