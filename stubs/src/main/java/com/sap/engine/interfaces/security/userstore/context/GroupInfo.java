// Stand-in for the application server engine's security service: a group of a user store.
package com.sap.engine.interfaces.security.userstore.context;

public interface GroupInfo {
}
