package com.sap.security.core.imp;

public class UserAccountSearchFilter extends PrincipalSearchFilter implements com.sap.security.api.IUserAccountSearchFilter {
}
