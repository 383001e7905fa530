package com.sap.security.core.role.imp;

public class PermissionFactory implements com.sap.security.core.role.IPermissionFactory {
}
