package com.sap.security.core.server.destinations.lib;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMFactory;
import com.sap.security.api.umap.IUserMappingData;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.api.umap.system.ExceptionInImplementationException;
import com.sap.security.api.umap.system.ISystemLandscape;
import com.sap.security.api.umap.system.ISystemLandscapeObject;

import java.util.HashMap;
import java.util.Properties;

public class UserMappingRetrieverImpl implements UserMappingRetriever {
	/**
	 * Package-private, so the Class.newInstance call in RFCDestinationCore works only from this
	 * package.
	 */
	UserMappingRetrieverImpl() {		
	}
		
    /**
     * Adds mapping user and password to jco properties retrieved
     * from user mapping services. 
     * throws an IllegalStateEception if no target creation system class and/or
     *  system name are not set. NO system to be considered to be set if
     *  one of theses values are null.
     *  <p>
     * Throws an IllegalStateException if the system landscape of the
     * destination service is not available.
     */
    public void addUserMappingData(Properties jcoProperties,String targetSystemCreationClassName,String targetSystemName) throws IllegalStateException,ExceptionInImplementationException,NoLogonDataAvailableException {
    	IUserMappingData mappingData = getUserMappingData(targetSystemCreationClassName, targetSystemName);
        HashMap<String,String> mappedData = new HashMap<String,String>();
        // Keys are preset to empty strings so that unfilled fields give blank values, which
        // getJCoProperties then removes.
        mappedData.put("user", "");
        mappedData.put("mappedpassword", "");
        mappingData.enrich(mappedData);
        
        jcoProperties.setProperty("jco.client.user", mappedData.get("user"));
        jcoProperties.setProperty("jco.client.passwd", mappedData.get("mappedpassword"));       
    }

    protected IUserMappingData getUserMappingData(String targetSystemCreationClassName,String targetSystemName) throws IllegalStateException,ExceptionInImplementationException {
    	String aliasName = null;;
    	// The landscape is checked before the target system, so a missing landscape is reported
    	// first.
    	ISystemLandscape landscape = UMFactory.getSystemLandscapeFactory().getLandscape("DestinationService");
		if (landscape == null) {
    		throw new IllegalStateException("System landscape DestinationService of UME not available");
    	}
    	
        if ((targetSystemCreationClassName == null) || (targetSystemName == null)) {
        	// no target system configured
        } else {
        	// The alias has the form class/name, e.g. "A" and "B" give "A/B".
        	aliasName =  targetSystemCreationClassName + "/" + targetSystemName;
        }	
        if (aliasName == null) {
        	throw new IllegalStateException("System information of the target system has not been maintained. Please configure the target system in the destination for user mapping authentication");
        }

        // No null check: an unknown alias is passed on as null to the user-mapping lookup.
        ISystemLandscapeObject landscapeObject = landscape.getSystemByAlias(aliasName);
        IPrincipal currentUser = UMFactory.getAuthenticator().getLoggedInUser();
        IUserMappingData mappingData = UMFactory.getUserMapping().getUserMappingData(landscapeObject, currentUser);
        return mappingData;
    }	
}
