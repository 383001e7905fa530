package com.sap.security.core.imp;

public class UserSearchFilter extends PrincipalSearchFilter implements com.sap.security.api.IUserSearchFilter {
}
