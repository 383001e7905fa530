package com.sap.security.core.persistence.datasource.imp;

public class LDAPConnectionManager {
}
