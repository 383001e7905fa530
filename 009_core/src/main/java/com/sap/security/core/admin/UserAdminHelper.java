package com.sap.security.core.admin;

import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.role.permissions.ActionPermission;

/**
 * Helpers of the user administration: its actions and the company concept.
 */
public class UserAdminHelper {

    /** Name of the action permissions of the user administration. */
    public static final String ADMIN_PERMISSION_NAME = "com.sap.security.core.admin";

    private UserAdminHelper() {
    }

    /**
     * True if the user may perform the administration action (e.g. "BATCH_ADMIN",
     * "MANAGE_ALL_COMPANIES"): its roles grant the action permission
     * "com.sap.security.core.admin" with that action.
     */
    public static boolean hasAccess(IUser user, String action) {
        // A missing user means no access rather than an exception.
        if (user == null) {
            return false;
        }
        return user.hasPermission(new ActionPermission(ADMIN_PERMISSION_NAME, action));
    }

    /**
     * True if the company concept is on: the trading partner directory is given companies
     * (property "ume.tpd.companies", "0" or empty for none).
     */
    public static boolean isCompanyConceptEnabled() throws PersistenceException {
        // Without the properties there is no answer, so this throws instead of reporting the
        // concept as off.
        if (UMFactory.getProperties() == null) {
            throw new PersistenceException("User management properties are not available");
        }
        String companies = UMFactory.getProperties().get("ume.tpd.companies", "0");
        // get may still return null despite the default. The value is trimmed before the test: " 0
        // " and "" mean off, and any other value, e.g. "5", means on.
        companies = companies == null ? "" : companies.trim();
        return companies.length() > 0 && !"0".equals(companies);
    }
}
