package com.sap.security.core.imp;

public abstract class AbstractUserAccount extends AbstractPrincipal implements com.sap.security.api.IUserAccount {
}
