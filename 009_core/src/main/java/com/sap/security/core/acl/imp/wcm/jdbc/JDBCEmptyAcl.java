package com.sap.security.core.acl.imp.wcm.jdbc;

/**
 *	Empty variant of <CODE>JDBCAcl</CODE>.
 */
public class JDBCEmptyAcl extends JDBCAcl {

}
