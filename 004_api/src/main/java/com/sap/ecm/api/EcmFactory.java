/*
 * Opens OpenCMIS sessions to repositories on an ECM server, and creates or deletes those
 * repositories through direct HTTP calls to the same server. Each public entry point builds a
 * SessionLookup from whichever destination, tenant and user arguments it takes. The lookup
 * supplies the server URL. For a connect, that URL becomes binding session parameters; for a
 * create or delete, it becomes a '/repo/<name>' address. Connects merge the caller's properties
 * over the defaults, add identifying headers and ask the OpenCMIS session factory for exactly one
 * repository, retrying on connection errors. Create and delete send a single PUT or DELETE request
 * and turn the HTTP status, plus an 'Error code' prefix in the body, into specific exceptions.
 */
package com.sap.ecm.api;

import com.sap.ecm.api.auth.EcmAuthenticationProvider;
import com.sap.ecm.api.internal.SessionLookup;
import com.sap.ecm.api.internal.cert.ClientCertificate;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Every member is static and every field is a constant, so each call builds its own lookup,
 * parameter map and connection, and calls share no state.
 */
public class EcmFactory {
	
	private static final Logger log = Logger.getLogger(EcmFactory.class);

    /**
     * System property that getAppId reads for the application triple when no triple is passed in.
     */
    private static final String SYSTEM_PROPERTY_ECM_APP_UNIQUE_NAME = "ecm.application.triple";
    private static final String REPID_PREFIX_FOR_UNIQENAME = "@";

    /**
     * Keys of the JSON body sent on repository creation; JSON_REPO_ID is the only key read back,
     * from the response.
     */
    private static final String JSON_APPLICATION_ID = "appId";
    private static final String JSON_REPO_KEY = "key";
    private static final String JSON_REPO_DISPLAY_NAME = "displayName";
    private static final String JSON_REPO_DESCRIPTION = "description";
    private static final String JSON_REPO_VISIBILITY = "visibility";
    private static final String JSON_REPO_MULTITENANT_CAPABLE = "multiTenancy";
    private static final String JSON_REPO_VIRUS_SCANNING = "virusScanning";
    private static final String JSON_REPO_ID = "repositoryId";

    /**
     * Error bodies are matched by prefix. On a conflict, a body starting 'Error code 002' means
     * the repository exists and 'Error code 001' means a full quota; on forbidden, 'Error code
     * 003' means the repository still has content.
     */
    private static final String CODE_PREFIX = "Error code ";
    private static final String CODE_QUOTA_EXCEEDED = "001";
    private static final String CODE_ALREADY_EXISTS = "002";
    private static final String CODE_NOT_EMPTY = "003";

    /**
     * Used by encode and encodeList: a space inside a principal becomes '+&', a '+' becomes '++',
     * and a bare space separates list entries.
     */
    private static final char REPLACED_CHAR = ' ';
    private static final char REPLACEMENT_CHAR = '&';
    private static final char ESCAPE_CHAR = '+';

    /**
     * Timeouts in milliseconds for the create and delete HTTP calls: 30 s to connect and 60 s to
     * read.
     */
    private static final int REQUEST_CONNECT_TIMEOUT = 30000;
    private static final int REQUEST_READ_TIMEOUT = 60000;
    /**
     * Keys that callers may put in the OpenCMIS properties to tune connect retries;
     * connectInternal removes them before the map reaches OpenCMIS.
     */
    private static final String MAX_RETRIES = "maxRetries";
    private static final String SLEEP_DURATION = "sleepDuration";

	/**
	 * Each connect variant builds a lookup from the arguments it has, derives the binding
	 * parameters from the lookup's server URL and names the repository '@' plus the unique name.
	 */
	public static Session connect(String uniqueName, String key) throws ServiceException, CmisObjectNotFoundException {
		SessionLookup sl = new SessionLookup(null, null, null);
        Map<String, String> sessionParams = buildSessionParams(sl);
        return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sl, null, null, sessionParams);
	}

	/**
	 * The user goes into the lookup and is also passed as the explicit user, so it ends up in the
	 * user header.
	 */
	public static Session connectForUser(String uniqueName, String key, String user) throws ServiceException, CmisObjectNotFoundException {
		SessionLookup sl = new SessionLookup(null, null, user);
        Map<String, String> sessionParams = buildSessionParams(sl);
        return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sl, user, null, sessionParams);
	}
	
	/**
	 * No user is passed here, so a user header is set only if the lookup itself yields one.
	 */
	public static Session connect(String uniqueName, String key, String destination) throws ServiceException, CmisObjectNotFoundException {
		SessionLookup sl = new SessionLookup(destination, null, null);
        Map<String, String> sessionParams = buildSessionParams(sl);
        return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sl, null, null, sessionParams);
	}

	public static Session connect(String uniqueName, String key, String destination, Map<String, String> openCmisProperties) throws ServiceException, CmisObjectNotFoundException {
		SessionLookup sl = new SessionLookup(destination, null, null);
        Map<String, String> sessionParams = buildSessionParams(sl);
        String user = null;
        if (openCmisProperties != null) {
			// Caller properties overwrite the defaults, so they can replace the binding type or
			// URL. They can also carry maxRetries and sleepDuration, which connectInternal takes
			// out again.
			sessionParams.putAll(openCmisProperties);
			// A user header the caller supplies is also passed as the explicit user. Because that
			// key is already in the map, connectInternalOnce leaves it as it is.
			user = openCmisProperties.get("X-EcmUserEnc");
		}
        return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sl, user, null, sessionParams);
	}

	/**
	 * The additional principals become one encoded header, but only when the list is non-empty and
	 * the properties do not already set that header.
	 */
	public static Session connect(String uniqueName, String key, String destination, Map<String, String> openCmisProperties, List<String> additionalPrincipals) throws ServiceException, CmisObjectNotFoundException {
		SessionLookup sl = new SessionLookup(destination, null, null);
        Map<String, String> sessionParams = buildSessionParams(sl);
        String user = null;
        if (openCmisProperties != null) {
			sessionParams.putAll(openCmisProperties);
			user = openCmisProperties.get("X-EcmUserEnc");
		}
        return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sl, user, additionalPrincipals, sessionParams);
	}

	public static Session connectForUser(String uniqueName, String key, String destination, String user) throws ServiceException, CmisObjectNotFoundException {
        SessionLookup sl = new SessionLookup(destination, null, user);
        Map<String, String> sessionParams = buildSessionParams(sl);
        return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sl, user, null, sessionParams);
	}

	public static Session connectForUser(String uniqueName, String key, String destination, String user, Map<String, String> openCmisProperties) throws ServiceException, CmisObjectNotFoundException {
        SessionLookup sl = new SessionLookup(destination, null, user);
        Map<String, String> sessionParams = buildSessionParams(sl);
		// The user argument stays the explicit user even if the properties carry a user header;
		// the header from the map still wins, because connectInternalOnce fills only missing keys.
		if (openCmisProperties != null) {
			sessionParams.putAll(openCmisProperties);
		}
        return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sl, user, null, sessionParams);
	}

	public static Session connectForUser(String uniqueName, String key, String destination, String user, Map<String, String> openCmisProperties, List<String> additionalPrincipals) throws ServiceException, CmisObjectNotFoundException {
        SessionLookup sl = new SessionLookup(destination, null, user);
        Map<String, String> sessionParams = buildSessionParams(sl);
		if (openCmisProperties != null) {
			sessionParams.putAll(openCmisProperties);
		}
        return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sl, user, additionalPrincipals, sessionParams);
	}

	/**
	 * The tenant id reaches the lookup and, in connectInternalOnce, the tenant header, unless the
	 * properties already set one.
	 */
	public static Session connectForTenant(String uniqueName, String key, String tenantId, String user) throws ServiceException, CmisObjectNotFoundException {
        SessionLookup sl = new SessionLookup(null, tenantId, user);
        Map<String, String> sessionParams = buildSessionParams(sl);
        return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sl, user, null, sessionParams);
	}

	public static Session connectForTenant(String uniqueName, String key, String tenantId, String user, Map<String, String> openCmisProperties) throws ServiceException, CmisObjectNotFoundException {
        SessionLookup sl = new SessionLookup(null, tenantId, user);
        Map<String, String> sessionParams = buildSessionParams(sl);
		if (openCmisProperties != null) {
			sessionParams.putAll(openCmisProperties);
		}
        return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sl, user, null, sessionParams);
	}

	public static Session connectForTenant(String uniqueName, String key, String tenantId, String user, Map<String, String> openCmisProperties, List<String> additionalPrincipals) throws ServiceException, CmisObjectNotFoundException {
        SessionLookup sl = new SessionLookup(null, tenantId, user);
        Map<String, String> sessionParams = buildSessionParams(sl);
		if (openCmisProperties != null) {
			sessionParams.putAll(openCmisProperties);
		}
        return connectInternal(REPID_PREFIX_FOR_UNIQENAME + uniqueName, uniqueName, key, sl, user, additionalPrincipals, sessionParams);
	}

	/**
	 *
	 * Tries to create a repository given the RepositoryOptions.
     *
     *
	 * @param options
	 * @throws ServiceException
	 * 			Unexpected error on service side
	 * @throws RepositoryAlreadyExistsException
	 * 			Will be thrown if the repository namespace already exists (i.e. a repository with the given uniqueName
	 * 			already exists)
	 */
	public static String createRepository(RepositoryOptions options)
			throws ServiceException, RepositoryAlreadyExistsException {
		// Delegates with a null destination, so the lookup is built without one.
		return createRepository(options, null);
	}

	/**
	 *
	 * Tries to create a repository given the RepositoryOptions.
	 *
	 *
	 * @param options
	 * @throws ServiceException
	 * 			Unexpected error on service side
	 * @throws RepositoryAlreadyExistsException
	 * 			Will be thrown if the repository namespace already exists (i.e. a repository with the given uniqueName
	 * 			already exists)
	 */
	public static String createRepository(RepositoryOptions options, String destination)
			throws ServiceException, RepositoryAlreadyExistsException {
        SessionLookup sl = new SessionLookup(destination, null, null);
		return createRepositoryInternal(options, sl);
	}

	private static String createRepositoryInternal(RepositoryOptions options, SessionLookup sl)
			throws ServiceException, RepositoryAlreadyExistsException, RepositoryQuotaExceededException {

		// A null options object fails with an invalid-argument error before any network access.
		if (options == null) {
			throw new CmisInvalidArgumentException("Cannot create repository without any options. Parameter options cannot be null");
		}
		
		// validate returns null when the options are valid, otherwise a message that is wrapped in
		// the exception.
		String error = options.validate();
		if (error != null) {
			throw new ServiceException("RepositoryOptions object not valid: " + error);
		}
		
		RepositoryOptions.Visibility visibility = options.getVisibility();
		if (visibility == RepositoryOptions.Visibility.PRIVATE) {
			throw new ServiceException("Cannot create a repository with visibility Visibility.PRIVATE. Not implemented yet...");
		}
		
		// Body which is put as json, contains the appId ("space;app;comp") and the visibility
		String jsonString = buildJsonRequest(options);

		String uniqueRepositoryName = options.getUniqueName();
		// The name becomes part of the URL path, so it is form-encoded with UTF-8; 'my repo'
		// becomes 'my+repo'.
		uniqueRepositoryName = urlEncode(uniqueRepositoryName);
		
		String repoCreationUrl = computeRepositoryUrl(sl, uniqueRepositoryName);

		HttpURLConnection connection = null;
		String createdRepositoryId;
		try {
		    URL url = new URL(repoCreationUrl);
		    connection = (HttpURLConnection) url.openConnection();           
		    // Output must be enabled before getOutputStream can be used to send the JSON body.
		    connection.setDoOutput(true);
		    connection.setDoInput(true);
		    connection.setRequestMethod("PUT");
		    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
		    connection.setConnectTimeout(REQUEST_CONNECT_TIMEOUT);
		    connection.setReadTimeout(REQUEST_READ_TIMEOUT);
		    
		    // The client certificate's socket factory is installed only on HTTPS connections and
		    // only when one is available; otherwise the JVM default factory stays in place.
		    if (connection instanceof HttpsURLConnection) {
		    	ClientCertificate clientCert = new ClientCertificate();
		    	SSLSocketFactory sf = clientCert.getSSLSocketFactory();
		    	
		    	if (sf != null) {
		    		((HttpsURLConnection) connection).setSSLSocketFactory(sf);
		    	}
		    }
		    
		    // Obtaining the output stream already connects and sends the headers, so every request
		    // property must be set above; the later connect call then has no further effect.
		    OutputStream out = connection.getOutputStream();
		    // Encoded as UTF-8 to match the charset declared in the Content-Type header.
		    byte[] jsonBytes = jsonString.getBytes("utf-8");
		    out.write(jsonBytes);
		    out.close();
		    
		    connection.connect();
		    
		    // Blocks until the response status arrives or the read timeout expires; a timeout
		    // surfaces as an IOException.
		    int httpStatusCode = connection.getResponseCode();
		    
		    // Only 201 Created counts as success. The error body comes from getErrorStream, which
		    // can be null, so each prefix check below first tests for null.
		    if (httpStatusCode != HttpURLConnection.HTTP_CREATED) {
		    	String errorResponse = convertToStringAndClose(connection.getErrorStream());
		    	
		    	// A conflict is told apart by its body: prefix 'Error code 002' means already
		    	// exists, '001' means quota exceeded, and anything else becomes a generic
		    	// ServiceException.
		    	if (httpStatusCode == HttpURLConnection.HTTP_CONFLICT) {

		    		if (errorResponse != null && errorResponse.startsWith(CODE_PREFIX + CODE_ALREADY_EXISTS)) {
		    			log.info("Could not create repository with uniqueName " + options.getUniqueName() + 
		    					"as it already exists. Document service responded with http " + httpStatusCode + " and error: " + errorResponse);
		    			
		    			throw new RepositoryAlreadyExistsException("Repository with uniqueName " + options.getUniqueName() + " already exists.");
		    		} 
		    		else if (errorResponse != null && errorResponse.startsWith(CODE_PREFIX + CODE_QUOTA_EXCEEDED)) {
		    			log.info("Could not create repository with uniqueName " + options.getUniqueName() +
		    					"as repository quota is exceeded. Document service responded with http " + httpStatusCode + " and error: " + errorResponse);
		    			
		    			throw new RepositoryQuotaExceededException("Repository quota exceeded.");
		    		}
		    		else {
		    			// Cannot handle this.
		    			log.error("Could not create repository with uniqueName " + options.getUniqueName() + 
		    					". Unparsed error. Document service responded with http " + httpStatusCode + " and error: " + errorResponse);
		    			
		    			throw new ServiceException("Could not create repository with uniqueName " + options.getUniqueName());    			
		    		}
		    	} else {
		    		// Any other non-201 status is reported with its status and body, both in the
		    		// log and in the exception message.
		    		log.error("Could not create repository, document service responded with http " + 
		    				httpStatusCode + " and error: " + errorResponse);

		    		throw new ServiceException("Could not create repository. Document Service responded with http " + 
		    				httpStatusCode + " and error: " + errorResponse + " (see the logs for details)");
		    	}
		    }
		    
		    // On success the body must be a JSON object. Its repositoryId value is returned; if
		    // that key is missing, the result is null rather than an error.
		    String result = convertToStringAndClose(connection.getInputStream());
		    // Any failure while parsing or casting, such as JSON whose top level is not an object,
		    // becomes a ServiceException carrying the raw body.
		    try {
		    	JSONObject jsonResult = parseJsonResponse(result);
		    	String repoId = (String) jsonResult.get(JSON_REPO_ID);

		    	log.info("Created new repository with name '" + uniqueRepositoryName +
		    			"' with isolation '" + visibility.name() + "' and id '" + repoId + "'.");
		    	
		    	createdRepositoryId = repoId;
		    } catch (Exception e) {
		    	log.error("Could not parse response to json: " + result, e);
		    	throw new ServiceException("Could not create repository. Got this response from document service: " + result, e);
		    }
		} catch (IOException e) {
			// Covers a malformed URL, refused connections, timeouts and stream errors, all of
			// which are IOExceptions.
			throw new ServiceException("Cannot process request to Document Service to create a new repository (see contained exception)", e);
		} finally {
			// Disconnecting in finally releases the connection on every path, including each
			// exception thrown above.
			if (connection != null) {
				connection.disconnect();
			}
		}

		return createdRepositoryId;
	}

	public static void deleteRepository(String uniqueName, String repositoryKey) throws ServiceException, CmisObjectNotFoundException, RepositoryNotEmptyException {
		deleteRepository(uniqueName, repositoryKey, null);
	}

	public static void deleteRepository(String uniqueName, String repositoryKey, String destination) throws ServiceException, CmisObjectNotFoundException, RepositoryNotEmptyException {
        SessionLookup sessionLookup = new SessionLookup(destination, null, null);
        // Builds the plain '/repo/<name>' address, so this is a normal, non-forced delete.
        String repositoryUrl = computeRepositoryUrl(sessionLookup, uniqueName);

        deleteRepositoryInternal(uniqueName, repositoryKey, destination, repositoryUrl, null);
	}
	
	private static String computeForceDeleteUrl(SessionLookup lookup, String uniqueRepositoryName) {
		String repositoryUrl = computeRepositoryUrl(lookup, uniqueRepositoryName);
		repositoryUrl += "/force";
		return repositoryUrl;
	}
	
	private static String computeFullForceDeleteUrl(SessionLookup lookup, String uniqueRepositoryName) {
		String repositoryUrl = computeRepositoryUrl(lookup, uniqueRepositoryName);
		repositoryUrl += "/force";
		repositoryUrl += "/full";
		return repositoryUrl;
	}
	
	public static void forceDeleteRepository(String uniqueName, String repositoryKey) throws ServiceException, CmisObjectNotFoundException {
        // The lookup is built with no destination, tenant or user.
        SessionLookup lookup = new SessionLookup();
        String repositoryUrl = computeForceDeleteUrl(lookup, uniqueName);
        deleteRepositoryInternal(uniqueName, repositoryKey, null, repositoryUrl, null);
	}
	
	public static void forceDeleteRepositoryForTenant(String uniqueName, String repositoryKey, String tenantId) throws ServiceException, CmisObjectNotFoundException {
		SessionLookup lookup = new SessionLookup(null, tenantId, null);
		String repositoryUrl = computeForceDeleteUrl(lookup, uniqueName);
		// The tenant id shapes the lookup and is also sent as the tenant header of the DELETE
		// request.
		deleteRepositoryInternal(uniqueName, repositoryKey, null, repositoryUrl, tenantId);
	}
	
	public static void forceDeleteRepositoryForAllTenants(String uniqueName, String repositoryKey) throws ServiceException, CmisObjectNotFoundException {
        SessionLookup lookup = new SessionLookup();
        String repositoryUrl = computeFullForceDeleteUrl(lookup, uniqueName);
        deleteRepositoryInternal(uniqueName, repositoryKey, null, repositoryUrl, null);
	}

	/**
	 * Rejects a null or empty name or key before any request is made. The key travels URL-encoded
	 * in the "X-EcmRepKeyEnc" header. The tenant header is sent only when tenantId is not null.
	 */
	private static void deleteRepositoryInternal(String uniqueName, String repositoryKey, String destination, String repositoryUrl, String tenantId) throws ServiceException, CmisObjectNotFoundException, RepositoryNotEmptyException {
		// Both checks treat null and empty strings the same way and throw before any connection is
		// opened.
		if (uniqueName == null || uniqueName.length() <= 0) {
			throw new CmisInvalidArgumentException("Repository UniqueName mising.");
		}
		
		if (repositoryKey == null || repositoryKey.length() <= 0) {
			throw new CmisInvalidArgumentException("Repository Key mising.");
		}
		
		HttpURLConnection connection = null;
		try {
		    URL url = new URL(repositoryUrl);
		    connection = (HttpURLConnection) url.openConnection();           
		    connection.setDoOutput(true);
		    connection.setDoInput(true);
		    connection.setRequestMethod("DELETE");
		    connection.setConnectTimeout(REQUEST_CONNECT_TIMEOUT);
		    connection.setReadTimeout(REQUEST_READ_TIMEOUT);
		    // The key is URL-encoded into the header, e.g. 'a b' is sent as 'a+b'.
		    connection.addRequestProperty("X-EcmRepKeyEnc", urlEncode(repositoryKey));
		    
			if (tenantId != null) {
				connection.addRequestProperty("SAP-Tenant-Id", tenantId);
			}
		    
		    if (connection instanceof HttpsURLConnection) {
		    	ClientCertificate clientCert = new ClientCertificate();
		    	SSLSocketFactory sf = clientCert.getSSLSocketFactory();
		    	
		    	if (sf != null) {
		    		((HttpsURLConnection) connection).setSSLSocketFactory(sf);
		    	}
		    }

		    // No body is written, so connect is called explicitly to open the connection before
		    // the status is read.
		    connection.connect();
		    
		    int httpStatusCode = connection.getResponseCode();
		    
		    // Only 200 OK counts as success; the error body may be null when the server sends
		    // none.
		    if (httpStatusCode != HttpURLConnection.HTTP_OK) {
		    	String errorResponse = convertToStringAndClose(connection.getErrorStream());
		    	
		    	// 404 becomes CmisObjectNotFoundException, the same type the connect methods use
		    	// for a missing repository.
		    	if (httpStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
		    		log.info("Could not delete repository with uniqueName " + uniqueName + 
		    				"as it does not exist. Document service responded with http " + httpStatusCode + " and error: " + errorResponse);
		    		
		    		throw new CmisObjectNotFoundException("Repository with uniqueName " + uniqueName + " does not exist.");
		    	} 
		    	else if (httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN) {
		    		if (errorResponse != null && errorResponse.startsWith(CODE_PREFIX + CODE_NOT_EMPTY)) {
		    			log.info("Could not delete repository with uniqueName " + uniqueName +
		    					"as it still contains content. Document service responded with http " + httpStatusCode + " and error: " + errorResponse);
		    			
		    			throw new RepositoryNotEmptyException("Repository with uniqueName " + uniqueName + " is not empty.");
		    		}
		    		else {
		    			log.error("Could not delete repository, document service responded with http " + httpStatusCode + " and error: " + errorResponse);
		    			
		    			throw new ServiceException("Could not delete. Document Service responded with http " + httpStatusCode +
		    					"(see the logs for details)");			
		    		}	
		    	}
		    	else {
		    		log.error("Could not delete repository, document service responded with http " + httpStatusCode + " and error: " + errorResponse);
		    		
		    		throw new ServiceException("Could not delete repository. Document Service responded with http " + httpStatusCode +
		    				"(see the logs for details)");		
		    	}
		    }
		    
		    // The success body is read only for the log line, which also closes the response
		    // stream.
		    String result = convertToStringAndClose(connection.getInputStream());
		    log.info("Deleted repository with name '" + uniqueName + " Response: " + result);	
		} catch (IOException e) {
			throw new ServiceException("Cannot process request to Document Service to delete a repository (see contained exception)", e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return;
	}

	/**
	 * Builds the creation body. The appId always comes from getAppId(null), the visibility is the
	 * enum name lowercased with the English locale so the default locale cannot change it, and the
	 * two flags are sent as the strings 'true' or 'false'.
	 */
	private static String buildJsonRequest(RepositoryOptions options) {
		JSONObject json = new JSONObject();
		json.put(JSON_APPLICATION_ID, getAppId(null));
		json.put(JSON_REPO_VISIBILITY, options.getVisibility().name().toLowerCase(Locale.ENGLISH));
		json.put(JSON_REPO_MULTITENANT_CAPABLE, Boolean.toString(options.isMultiTenantCapable()));
		json.put(JSON_REPO_VIRUS_SCANNING, Boolean.toString(options.isVirusScannerEnabled()));
		
		// Display name, description and key are optional and are left out of the JSON when null.
		if (options.getDisplayName() != null) {
			json.put(JSON_REPO_DISPLAY_NAME, options.getDisplayName());
		}
		
		if (options.getDescription() != null) {
			json.put(JSON_REPO_DESCRIPTION, options.getDescription());
		}
		
		if (options.getRepositoryKey() != null) {
			json.put(JSON_REPO_KEY, options.getRepositoryKey());
		}
		
		return json.toJSONString();
	}

	private static JSONObject parseJsonResponse(String response) throws ParseException {
		JSONParser parser = new JSONParser();
		// The cast throws ClassCastException when the top-level JSON value is not an object;
		// createRepositoryInternal turns that into a ServiceException.
		JSONObject json = (JSONObject) parser.parse(response);
		return json;
	}

	/**
	 * Keeps the scheme, host and first path segment of the server URL and appends '/repo/' plus
	 * the name. Any further path, such as a binding suffix, is dropped.
	 */
	private static String computeRepositoryUrl(SessionLookup lookup, String uniqueRepositoryName) {
		String ecmServerUrl = lookup.getEcmServerUrl();
		
		int i = ecmServerUrl.indexOf("/",  "https://".length());
		if (i == -1) {
			i = ecmServerUrl.length();
		}
		i = ecmServerUrl.indexOf("/", i + 1);
		if (i == -1) {
			i = ecmServerUrl.length();
		}
		
		return ecmServerUrl.substring(0, i) + "/repo/" + uniqueRepositoryName;
	}

	/**
	 * Wraps connectInternalOnce in a retry loop. Only CmisConnectionException causes another
	 * attempt; every other exception ends the call immediately.
	 */
	private static Session connectInternal(String repositoryId, String uniqueName, String repKey, SessionLookup sl, String user, List<String> additionalPrincipals, Map<String, String> sessionParams) {
        /* Working with a private copy of sessionParams to avoid leaking the side-effects of the removal of maxRetries and sleepDuration, 
         * which is done in getAndRemoveMaxRetries and getAndRemoveSleepDuration. */ 
		sessionParams = new HashMap<String, String>(sessionParams);
		int maxRetries = getAndRemoveMaxRetries(sessionParams); 
		long sleepDuration = getAndRemoveSleepDuration(sessionParams);
		// There are maxRetries + 1 attempts in total: with the default of 2 that is three
		// attempts, with a 1000 ms pause after each of the first two failures.
		for (int i = 0; i <= maxRetries; i++) {
	         /* Working with a private copy of sessionParams to avoid leaking the side-effects of calling connectInternalOnce,
	          * which is doing repeated manipulation (adding repKey, etc.) of sessionParams. */ 
	        Map<String, String> tmpSessionParams = new HashMap<String, String>(sessionParams);
			try {
				return connectInternalOnce(repositoryId, uniqueName, repKey, sl, user, additionalPrincipals, tmpSessionParams);
			} catch (CmisObjectNotFoundException e) {
				throw e;
			} catch (CmisConnectionException e) {
				// The failure on the last attempt is rethrown unchanged, so callers see the
				// original connection exception.
				if (i == maxRetries) {
					log.error("last retry failed: " + i, e);
					throw e;
				} else {
					log.error("intermediate try failed: " + i, e);
					// The pause happens only between attempts. An interrupt during it raises
					// CmisRuntimeException, which escapes the loop.
					sleep(sleepDuration);
				}
			} catch (RuntimeException e) {
				log.error(e);
				throw e;
			}
		}
		// maxRetries is never negative, so the loop always returns or throws. These lines only
		// give the method the exit that Java requires after the loop.
		CmisRuntimeException e = new CmisRuntimeException("should not happen");
		log.error(e.getMessage(), e);
		throw e;
	}
	
	private static void sleep(long time) {
		// A duration of zero skips sleeping altogether.
		if (time > 0) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				throw new CmisRuntimeException("interrupted", e);
			}
		}
	}

	/**
	 * Defaults to 1000 ms. The key is removed from the map whether or not its value is usable.
	 */
	private static long getAndRemoveSleepDuration(Map<String, String> sessionParams) {
		long sleepDuration = 1000;
		String sleepDurationString = sessionParams.remove(SLEEP_DURATION);
		if (sleepDurationString == null) {
			// use default value.
		} else {
			try {
				// A value that is not a decimal long throws NumberFormatException, is logged and
				// leaves the default; a negative value also keeps the default, e.g. '-5' gives
				// 1000.
				long tmpSleepDuration = new Long(sleepDurationString);
				if (tmpSleepDuration < 0) {
					log.warn("sleepDuration is negative: " + sleepDurationString);
				} else {
					sleepDuration = tmpSleepDuration;
				}
			} catch (RuntimeException e) {
				log.warn("sleepDuration is not an integer: " + sleepDurationString, e);
			}
		}
		return sleepDuration;
	}

	/**
	 * Defaults to 2. The key is always removed, so OpenCMIS never receives it.
	 */
	private static int getAndRemoveMaxRetries(Map<String, String> sessionParams) {
		int maxRetries = 2;
		String maxRetryString = sessionParams.remove(MAX_RETRIES);
		if (maxRetryString == null) {
			// use default value
		} else {
			try {
				// A non-integer such as 'abc' or a negative such as '-1' is logged and leaves the
				// default of 2; '0' gives a single attempt.
				int tmpMaxRetries = new Integer(maxRetryString);
				if (tmpMaxRetries < 0) {
					log.warn("maxRetries is negative: " + maxRetryString);
				} else {
					maxRetries = tmpMaxRetries;
				}
			} catch (RuntimeException e) {
				log.warn("maxRetries is not an integer: " + maxRetryString, e);
			}
		}
		return maxRetries;
	}

	/**
	 * Makes one connection attempt. Every header is added only when the map lacks it, so values
	 * from the caller's properties always take precedence over the ones derived here.
	 */
	private static Session connectInternalOnce(String repositoryId, String uniqueName, String repKey, SessionLookup sl, String user, List<String> additionalPrincipals, Map<String, String> sessionParams) {
        if (!sessionParams.containsKey(SessionParameter.REPOSITORY_ID)) {
        	sessionParams.put(SessionParameter.REPOSITORY_ID, repositoryId);
        }
        
        // The repository key header is set only when a key was given.
        if (repKey != null && !sessionParams.containsKey("X-EcmRepKeyEnc")) {
            sessionParams.put("X-EcmRepKeyEnc", repKey);
        }
        
        if (!sessionParams.containsKey("X-EcmRepUniqueNameEnc")) {
        	// An id like '@docs' yields the header value 'docs'; any other id falls back to the
        	// uniqueName argument.
        	if (repositoryId.startsWith(REPID_PREFIX_FOR_UNIQENAME)) {
        		sessionParams.put("X-EcmRepUniqueNameEnc",
        				repositoryId.substring(1, repositoryId.length())); 
        	} else {
        		sessionParams.put("X-EcmRepUniqueNameEnc", uniqueName);
        	}
        }

        // An explicit user is preferred; otherwise the lookup's user is used, and with neither, no
        // user header is sent.
        if (!sessionParams.containsKey("X-EcmUserEnc")) {
        	if (user != null) {
        		sessionParams.put("X-EcmUserEnc", user);
        	} else {
        		user = sl.getUser();
        		if (user != null) {
        			sessionParams.put("X-EcmUserEnc", user);
        		}
        	}
        }
        
        // The tenant header is set only when the lookup has a tenant id.
        if (sl.getTenantId() != null && !sessionParams.containsKey("SAP-Tenant-Id")) {
            sessionParams.put("SAP-Tenant-Id", sl.getTenantId());
        }
        
        // The principals are joined by encodeList into one string, e.g. ['a b', 'c'] becomes 'a+&b
        // c'.
        if (!sessionParams.containsKey("X-EcmAddPrincipals") && additionalPrincipals != null && !additionalPrincipals.isEmpty()) {
        	String encodeList = encodeList(additionalPrincipals);
            sessionParams.put("X-EcmAddPrincipals", encodeList);
        }

        SessionFactory sessionFactory = SessionLookup.getOpenCmisSessionFactory();
        // The OpenCMIS factory is asked for the repositories visible with these parameters; the
        // repository id parameter is expected to narrow the result to one.
        List<Repository> repositories = sessionFactory.getRepositories(sessionParams);

        int size = repositories.size();
        // Exactly one repository is required. Zero becomes not found, which connectInternal passes
        // through without retrying; more than one becomes a runtime error.
        if (size != 1) {
            String message = "Unexpected amount of repositories received. Should be 1 but got " + size;
            log.error(message);
            if (size == 0) {
                throw new CmisObjectNotFoundException(message);
            } else {
            	throw new CmisRuntimeException(message);
            }
        }
        
        final Repository repository = repositories.get(0);
        // The session is created from the single repository returned with these same parameters.
        return repository.createSession();
	}

	/**
	 * Builds the base OpenCMIS parameters that every connect starts from, before caller properties
	 * and headers are merged in.
	 */
	private static Map<String, String> buildSessionParams(SessionLookup sessionLookup) {
        Map<String, String> sessionParams = new HashMap<String, String>();
        // Enables cookie handling in the OpenCMIS binding.
        sessionParams.put("org.apache.chemistry.opencmis.binding.cookies", "true");

        // OpenCMIS instantiates this authentication provider class by name for the binding.
        sessionParams.put("org.apache.chemistry.opencmis.binding.auth.classname", EcmAuthenticationProvider.class.getName());

        // A server URL ending in '/json' or '/json/' selects the browser binding; any other URL is
        // treated as an AtomPub endpoint.
        if (sessionLookup.getEcmServerUrl().endsWith("/json") || sessionLookup.getEcmServerUrl().endsWith("/json/")) {
            sessionParams.put(SessionParameter.BINDING_TYPE, BindingType.BROWSER.value());
            sessionParams.put(SessionParameter.BROWSER_URL, sessionLookup.getEcmServerUrl());
        } else {
            sessionParams.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
            sessionParams.put(SessionParameter.ATOMPUB_URL, sessionLookup.getEcmServerUrl());
        }
        return sessionParams;
	}

	/**
	 * Resolves the application triple in order: argument, system property, space.properties, and
	 * finally a fixed local default. Each later source is used only when the earlier one is null
	 * or empty.
	 */
	private static String getAppId(String applianceTriple) {
		 String tripleInfo = applianceTriple;
	     if (tripleInfo == null || tripleInfo.length() == 0) {
	         tripleInfo = System.getProperty(SYSTEM_PROPERTY_ECM_APP_UNIQUE_NAME);
	     }
	     if (tripleInfo == null || tripleInfo.length() == 0) {
	    	 tripleInfo = getSystemTripleInformationInCloud();
	     }
	     if (tripleInfo == null || tripleInfo.length() == 0) {
	    	 // Last fallback, used when neither the property nor the file yields a value.
	    	 tripleInfo = "local_space;local_app;local_comp";
	     }

	     return tripleInfo;
	}
	
    /**
     * Reads space.properties from the process working directory and joins its jpSpace, jpApp and
     * component values with ';'.
     */
    private static String getSystemTripleInformationInCloud() {
        Properties properties = new Properties();
        String path = null;
        try {
            properties.load(new FileInputStream("space.properties"));
            path = properties.getProperty("jpSpace") + ";"
                    + properties.getProperty("jpApp")
                    + ";" + properties.getProperty("component");

        } catch (FileNotFoundException e) {
        	// A missing file is logged at info level only and returns null, which lets getAppId
        	// fall back to the local default.
        	log.info("Could not load triple info from space.properties (not found).", e);
        } catch (IOException e) {
        	log.error("Could not load triple info from space.properties", e);
        } 
        return path;
    }
    
    /**
     * Reads the whole stream as UTF-8 and always closes it. A null stream returns null.
     */
    private static String convertToStringAndClose(InputStream inputStream) throws IOException {
    	if (inputStream != null) {
    		StringBuilder writer = new StringBuilder();
    		// The stream is read in chunks of up to 1024 chars until read returns -1.
    		char[] buffer = new char[1024];
    		try {
    			// Bytes are decoded as UTF-8.
    			Reader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));

    			int n;
    			while ((n = reader.read(buffer)) != -1) {
    				writer.append(buffer, 0, n);
    			}
    		} finally {
    			// Closing the stream in finally also covers a read that fails part way through.
    			inputStream.close();
    		}
    		return writer.toString();
    	} else {
    		return null;
    	}
    }
    
    /**
     * Form-encodes with UTF-8: spaces become '+' and reserved characters become %XX escapes.
     */
    private static String urlEncode(String toEncode) {
		try {
			return URLEncoder.encode(toEncode, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch only satisfies the checked
			// exception.
			throw new ServiceException("UTF-8 is an unknown encoding...", e);
		}
	}
	
	/**
	 * Joins the escaped entries with single spaces. A null or empty list, or any null or empty
	 * entry, throws an invalid-argument error.
	 */
	private static String encodeList(List<String> propList) {
		if (propList == null || propList.size() == 0) {
			throw new CmisInvalidArgumentException();
		}
		
		StringBuffer buffer = new StringBuffer();
		for (String nextProp : propList) {
			String encode = encode(nextProp);

			// The separator is added only between entries, so the result has no leading or
			// trailing space.
			if (buffer.length() > 0) {
				buffer.append(REPLACED_CHAR);
			}
			
			buffer.append(encode);
		}
		
		return buffer.toString();
	}

	/**
	 * Escapes one entry so that it contains no bare space: '+' doubles and a space becomes '+&',
	 * e.g. 'a+b c' becomes 'a++b+&c'.
	 */
	private static String encode(String input) {
		if (input == null || input.length() == 0) {
			throw new CmisInvalidArgumentException();
		}
		
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < input.length(); i++) {
			char next = input.charAt(i);
			// The escape character is doubled first, so a literal '+&' in the input becomes '++&'
			// and cannot be mistaken for an escaped space.
			if (next == ESCAPE_CHAR) {
				result.append(ESCAPE_CHAR);
				result.append(ESCAPE_CHAR);
			} else if (next == REPLACED_CHAR) {
				result.append(ESCAPE_CHAR);
				result.append(REPLACEMENT_CHAR);
			} else {
				result.append(next);
			}
		}
		return result.toString();
	}
}
