package com.sap.security.core.imp;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.util.DataSourceFactory;

/**
 * Tenants of the user management (business process outsourcing): a tenant is a data source
 * adapter of its own. A principal belongs to the tenant of its home data source, which is the
 * part between the first two dots of its unique ID ("USER.&lt;adapter&gt;.&lt;id&gt;"); principals
 * of global data sources belong to no tenant.
 */
public class TenantFactory {

    private static TenantFactory instance;

    private TenantFactory() {
    }

    /**
     * Created lazily on first call; synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized TenantFactory getInstance() {
        if (instance == null) {
            instance = new TenantFactory();
        }
        return instance;
    }

    /** True when tenants are configured. */
    public boolean isBPOEnabled() throws UMException {
        return !DataSourceFactory.getInstance().getTenants().isEmpty();
    }

    /**
     * The tenant of the principal, null if it belongs to none.
     */
    public String getTenant(String principalId) throws UMException {
        String adapter = getAdapterId(principalId);
        if (adapter == null) {
            return null;
        }
        return DataSourceFactory.getInstance().getTenantIdForAdapter(adapter);
    }

    /** The adapter (home data source) of the principal if it is not a global one, else null. */
    private static String getAdapterId(String principalId) {
        if (principalId == null) {
            return null;
        }
        // Example: "USER.T1.abc" gives first 4 and second 7, so the adapter is "T1".
        int first = principalId.indexOf('.');
        int second = first < 0 ? -1 : principalId.indexOf('.', first + 1);
        // An ID with fewer than two dots names no adapter, so it belongs to no tenant.
        if (second < 0) {
            return null;
        }
        String dsId = principalId.substring(first + 1, second);
        try {
            if (PrincipalDatabagFactory.getInstance().isGlobalId(dsId)) {
                return null;
            }
        } catch (UMException e) {
            // The checked exception is wrapped so that getAdapterIdOfLoggedInUser, which declares
            // none, can use this method.
            throw new UMRuntimeException(e);
        }
        return dsId;
    }

    /**
     * The tenant adapter of the logged-in user, null if no user is logged in or the user
     * belongs to no tenant.
     */
    public static String getAdapterIdOfLoggedInUser() {
        IUser user = getLoggedInUser();
        if (user == null) {
            return null;
        }
        String adapter = getAdapterId(user.getUniqueID());
        // An adapter that is not global still counts as no tenant unless a tenant ID is mapped to
        // it.
        if (adapter == null || DataSourceFactory.getInstance().getTenantIdForAdapter(adapter) == null) {
            return null;
        }
        return adapter;
    }

    /**
     * True when the logged-in user belongs to the service provider, that is to no tenant.
     */
    public static boolean isLoggedInUserServiceProviderAdmin() {
        // False when nobody is logged in. A logged-in user is the service provider only when their
        // adapter maps to no tenant.
        return getLoggedInUser() != null && getAdapterIdOfLoggedInUser() == null;
    }

    private static IUser getLoggedInUser() {
        // With no authenticator there is no logged-in user.
        if (UMFactory.getAuthenticator() == null) {
            return null;
        }
        return UMFactory.getAuthenticator().getLoggedInUser();
    }

    /**
     * Splits a tenant aware ID: [0] the tenant (null if there is none), [1] the plain ID.
     * @see PortalTenantFactory#splitTenantId(String)
     */
    public static String[] splitClientId(String tenantAwareId) {
        return PortalTenantFactory.splitTenantId(tenantAwareId);
    }
}
