package com.sap.security.saml2.idp.core.security;

import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Location;

/**
 * Static checks against the currently logged-in user. When there is no logged-in user, both checks
 * return false without asking for permissions.
 */
public class SAML2IdPSecurityManager {

    private static final Location LOC = Location.getLocation(SAML2IdPSecurityManager.class);

    
    /**
     * Return true if user has read access over IdP administration UI
     * 
     * 
     * @return true if user has read access over IdP administration UI
     */
    public static boolean hasReadPermission()  {

        // Stays false when getLoggedInUser returns null, because the && skips hasPermission.
        boolean result = false;

        // get logged in user
        IUser user = UMFactory.getAuthenticator().getLoggedInUser();

        // check permission
        result = (user != null) && user.hasPermission(
            SAML2IdPAdministrationPermission.SAML2_IDP_ADMINISTRATION_PERMISSION_READ
        );

        // The user may be null here, which is logged as "null".
        if (LOC.beDebug()) LOC.debugT("User ["+user+"] hasReadPermission over IdP Administration UI: "+result);
        
        return result;
        
    }

    /**
     * Return true if user has write access over IdP administration UI
     * 
     * 
     * @return true if user has write access over IdP administration UI
     */
    public static boolean hasWritePermission(){
 
        boolean result = false;

        // get logged in user
        IUser user = UMFactory.getAuthenticator().getLoggedInUser();

        // check permission
        result = (user != null) && user.hasPermission(
            SAML2IdPAdministrationPermission.SAML2_IDP_ADMINISTRATION_PERMISSION_WRITE
        );

        if (LOC.beDebug()) LOC.debugT("User ["+user+"] hasWritePermission over IdP Administration UI: "+result);
        
        return result;
    }


}
