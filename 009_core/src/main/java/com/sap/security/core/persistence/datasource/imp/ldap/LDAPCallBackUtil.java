/*
 * Holds the paged-results control that carries LDAP paging state from one page request to the
 * next.
 */
package com.sap.security.core.persistence.datasource.imp.ldap;

import com.sap.security.core.persistence.datasource.imp.ldap.ext.PagedResultsControl;

public class LDAPCallBackUtil {

    private PagedResultsControl _control = null;

    public void setControl(PagedResultsControl control) {
        _control = control;
    }

    public PagedResultsControl getControl() {
        return _control;
    }
}
