package com.sap.security.usermanagement;

/**
 * Search criteria for user accounts.
 */
public class UserAccountSearchFilter {

    /**
     * No criteria are defined in this class.
     */
    public UserAccountSearchFilter() {
    }
}
