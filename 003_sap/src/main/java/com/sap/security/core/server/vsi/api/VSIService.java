/*
 * Declares the virus scan service's API. Callers list the names of its providers, groups and
 * profiles, and fetch any one of these by position, by name or with no argument. An Instance can
 * be obtained through a profile, a group or a provider, and releaseInstance takes an instance
 * back.
 */
package com.sap.security.core.server.vsi.api;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;

import java.io.InputStream;

public interface VSIService {
	public static final String	JNDI_NAME = "tc~sec~vsi~service";
	public static final String	JVSI_NAME = "tc~sec~vsi~interface";

	String[] getProviders();
	String[] getGroups();
	String[] getProfiles();

	/**
	 * Each lookup comes in three forms: by position, by name, or with no argument. Each form can
	 * throw VSIServiceException.
	 */
	Group getGroup(int index) throws VSIServiceException;
	Group getGroup(String groupName) throws VSIServiceException;
	Group getGroup() throws VSIServiceException;

	Provider getProvider(int index) throws VSIServiceException;
	Provider getProvider(String providerName) throws VSIServiceException;
	Provider getProvider() throws VSIServiceException;

	Profile getProfile(int index) throws VSIServiceException;
	Profile getProfile(String profileName) throws VSIServiceException;
	Profile getProfile() throws VSIServiceException;

    // profile based access
    Instance getInstance() throws VSIServiceException;
    Instance getInstance(String profileName) throws VSIServiceException;
    Instance getInstance(int profileIndex) throws VSIServiceException;

    // group based access
    Instance getInstanceByGroup() throws VSIServiceException;
    Instance getInstanceByGroup(String groupName) throws VSIServiceException;
    Instance getInstanceByGroup(int groupIndex) throws VSIServiceException;

    // provider based access
    Instance getInstanceByProvider() throws VSIServiceException;
    Instance getInstanceByProvider(String providerName) throws VSIServiceException;
    Instance getInstanceByProvider(int providerIndex) throws VSIServiceException;

    /**
     * Takes back an instance obtained from one of the getInstance methods and declares no
     * exception.
     */
    void releaseInstance(Instance instance);

    /**
     * Wraps a stream so that an instance can scan it (Instance.scanStream) while the caller
     * still reads it.
     */
    VSIFilterInputStream createVSIStream(InputStream stream) throws VSIServiceException;

}
