package com.sap.security.core.acl.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.api.acl.IAclEntry;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.acl.imp.wcm.AclPersistenceException;
import com.sap.security.core.acl.imp.wcm.IAclManager;
import com.sap.security.core.util.IUMTrace;

/**
 * UME implementation of the {@link IAclEntry} interface.
 */
public class AclEntry implements IAclEntry{

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/acl/imp/AclEntry.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	/** Trace */
	public static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    
    
    /** wcm cm3.AclEntry object */
    private com.sap.security.core.acl.imp.wcm.IAclEntry wcmAclEntry;
	/** wcm cm3.AclManager object */
	private IAclManager wcmAclManager;
	
    
    
    
    /** Constructor <br>
     * <b>Warning:</b> Wcm objects cannot be serialized anymore - and hence UME objects cannot be serialized either.<br>
     * @throws  UMException  
     */		
	protected AclEntry(com.sap.security.core.acl.imp.wcm.IAclEntry wcmAclEntry, IAclManager wcmAclManager) throws UMException {
		if ((wcmAclEntry == null) || (wcmAclManager == null)) {
            throw new UMException("wcmAclEntry or wcmAclManager is null!");
        }
        this.wcmAclManager = wcmAclManager;
        this.wcmAclEntry = wcmAclEntry;
	} 
	
	
    
    
	/** Gets the UM objects associated with the ACL entry
     * @return IPrincipal   User or Group         
     */
	public IPrincipal getPrincipal() {
        // Failures are traced and hidden: the result is null when the principal cannot be loaded,
        // so callers must check for null.
        String methodName = "getPrincipal()";
		
        IPrincipal principal = null;

			try {
			principal = wcmAclEntry.getPrincipal();
		} catch (RuntimeException ume) {
            trace.errorT(methodName, ume);
		}
		return principal;
	}
	
	
    
    
    /** Gets the permission associated with the ACL entry
     * @return String   Permission
     */
    public String getPermission() {
        // Returns null when the permission cannot be read.
        String permString = null;
		
		try {
            permString = wcmAclEntry.getPermission().getName();
        }
		catch (AclPersistenceException ape) {
            trace.errorT("getPermission()", ape);
		}
		return permString;
	}
	

    
    
    
    /** Determines if the ACL is allowed or denied for this permission
     * @param  permission   Permission
     * @return <tt>true</tt> if the permission is allowed, otherwise <tt>false</tt>
     */
    public boolean isAllowed(String permission) {
        // Any read error is reported as false, the same as a denied permission.
        boolean isAllowed = false;
	
		try {
            isAllowed = wcmAclEntry.checkPermission(wcmAclManager.getPermission(permission));
        }
		catch (AclPersistenceException ape) {
            trace.errorT("isAllowed(String)", ape);
		}
        
			return isAllowed;
	}
	
	
    /** Determines if the ACL entry is inherited
     * @return <tt>true</tt> if the ACL entry is inherited, otherwise <tt>false</tt>
     */
    public boolean isInherited() {
        // A read error makes the entry look not inherited.
        boolean isInherited = false;
        
		try {
            isInherited = wcmAclEntry.isPropagated(); 
        }
        catch (AclPersistenceException ape) {
            trace.errorT("isInherited()", ape);
        }
        
	    return isInherited;
	}
	
	
    
    
    /** Gets the wcm implementation, changing this objects will affect the wcm Acl Entry
     * @return  Object      wcm.AclEntry object
     */
    public com.sap.security.core.acl.imp.wcm.IAclEntry getWcmAclEntry() {
		// Returns the wrapped entry itself; Acl.removeAclEntry needs it to find the entry in the
		// underlying ACL.
		return wcmAclEntry;
	}

}
