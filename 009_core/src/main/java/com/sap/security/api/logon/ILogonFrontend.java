package com.sap.security.api.logon;

/**
 * The front end (page or component) that collects a user's logon data.
 */
public interface ILogonFrontend {
}
