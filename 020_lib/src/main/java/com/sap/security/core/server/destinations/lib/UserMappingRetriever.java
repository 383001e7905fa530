/*
 * Contract for writing mapped user credentials into JCo properties; RFCDestinationCore loads its
 * implementation by name.
 */
package com.sap.security.core.server.destinations.lib;

import java.util.Properties;

public interface UserMappingRetriever {
	public void addUserMappingData(Properties jcoProperties,String targetSystemCreationClassName,String targetSystemName) throws Exception;
}
