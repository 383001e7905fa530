/*
 * Package-private class with only an empty constructor; it holds no state.
 */
package com.sap.security.core.persistence.datasource.imp;

class RemoteRolesDataSourceClosure {

    RemoteRolesDataSourceClosure() {
    }
}
