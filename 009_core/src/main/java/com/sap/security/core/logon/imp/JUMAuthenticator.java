package com.sap.security.core.logon.imp;

public abstract class JUMAuthenticator implements com.sap.security.api.logon.ILogonAuthentication, com.sap.security.api.IConfigurable {
}
