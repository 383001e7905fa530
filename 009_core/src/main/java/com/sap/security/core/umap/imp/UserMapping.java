package com.sap.security.core.umap.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.umap.IUserMappingConverter;
import com.sap.security.api.umap.IUserMappingData;
import com.sap.security.api.umap.MultipleHitException;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.api.umap.UserMappingNotAvailableException;
import com.sap.security.api.umap.system.ExceptionInImplementationException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import com.sap.security.api.umap.system.ISystemLandscapeWrapper;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.SecurityAudit;
import com.sap.security.core.util.imp.SSOUtils;
import com.sap.security.core.util.imp.Util;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.security.AccessControlException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
   Component allowing access to functionality for user mapping, i.e. retrieval of logon data being
   required for authentication at backend systems for local users.   
 */
public class UserMapping implements IUserMapping {
    /**
     * Crypto modes stored as "ume.usermapping.unsecure": 10 is "true", 20 is "convert", and 30 is
     * "false". Every mode except 10 requires the main key.
     */
    public static final int CRYPTO_MODE_WEAK = 10;
    public static final int CRYPTO_MODE_CONVERT = 20;
    public static final int CRYPTO_MODE_STRONG = 30;

	/**
	   Value indicating new user mapping data should still be encrypted in the old fashioned 
	   weak mode.
	   This value is used as value of UME property ume.usermapping.unsecure, which unfortunately is a 
	   technically mislabeled property. Its value does not say anything about whether to save user mapping data
       in an unsecure way, but rather whether to still use weak encryption.
	 */
	public static final String PARAM_WEAK_CRYPTO_TRUE = "true";
	
	/**
	   Value indicating the user mapping configuration should be changed from weak encryption to strong 
	   encryption.
	 */
	public static final String PARAM_WEAK_CRYPTO_CONVERT = "convert";
	
	/**
	   Value indicating new user mapping data shall be encrypted with strong encryption.
	   This value is used as value of UME property ume.usermapping.unsecure, which unfortunately is a
         * technically mislabeled property. Its value does not say anything about whether to save user mapping data
         * in an unsecure way, but rather whether to still use weak encryption.
	 */
	public static final String PARAM_WEAK_CRYPTO_FALSE = "false";
	
    /**
     * Prefix marking user mapping data blobs that are encrypted in weak mode.
     */
    public static final String UMAP_WEAK_PREFIX = "WeakCrypto:";

    /**
     * Attribute value marking user mapping data that is stored with weak encryption.
     */
    public static final String UMAP_WEAK_ATTR_VALUE = "1";
    
    /**
     * Code indicating there is no persistent storage for user mapping data.
     */
    private static final int STORAGE_METHOD_NONE = 0;
    
    /**
     * Code indicating user mapping data is stored in the proprietary, encrypted representation at the local user.
     */
    private static final int STORAGE_METHOD_INTERNAL = 1;
    
    /**
     * Code indicating user mapping data for the reference system is stored as plain text user attribute.
     */
    private static final int STORAGE_METHOD_ATTRIBUTE = 2;

    /**
     * Code indicating user mapping data is stored as plain text in the user attribute configured for an X.509
     * system.
     */
    private static final int STORAGE_METHOD_X509_ATTRIBUTE = 3;
    
    
    private static final Location _loc = Location.getLocation(UserMapping.class);
    private static boolean _isInitialized = false;
    private static SecretKey _key = null;
    private static IUserMappingConverter[] _allKnownConverters = new IUserMappingConverter[] { 
        new WeakToStrongConverter() 
    };

    /**
     * Checks whether user mapping configuration and availability of crypto software allow usage of user mapping
     * data for the specified system that is registered in the default landscape of the calling component.
     * 
     * @param systemAlias
     *            Alias of backend system
     * 
     * @return Whether mapping data for that system can be processed.
     * 
     * @throws NullPointerException
     *             The system argument is null.
     */
    public boolean checkCryptoConfiguration(String systemAlias) {
    	String method = "checkCryptoConfiguration(String)";
    	
        if (_loc.beDebug()) {
        	_loc.debugT(method, "Checking whether user mapping configuration and availability of crypto software" + 
        			" allow usage of user mapping data for system with alias {0}.", new Object[] {systemAlias});
        }
        
        if (systemAlias == null) {
        	throw new NullPointerException("The system alias argument is null.");
        }
        
        ISystemLandscapeObject systemObject = null;
        try {
            // Landscape lookup failures are turned into a false result instead of an exception.
            systemObject = UserMappingUtils.getSystemFromDefaultLandscape(systemAlias);
        }
        catch (UMException umEx) {
        	_loc.traceThrowableT(Severity.ERROR, method, "Cannot check crypto configuration for system with alias " +
        			"\"{0}\" because the system cannot be retrieved from the default system landscape.", 
        			new Object[] {systemAlias}, umEx);
        	
        	return false;
        }
        
    	// A null result from the landscape lookup reaches the overload, which throws
    	// NullPointerException for it.
    	return checkCryptoConfiguration(systemObject);
    }

    
    /**
     * Checks whether user mapping configuration and availability of crypto software allow usage of user mapping
     * data for a specified system.
     * 
     * @param systemObject
     *            ISystemLandscapeObject object representing the backend system.
     * 
     * @return Whether user mapping data for that system can be processed.
     * 
     * @throws NullPointerException
     *             The system argument is null.
     */
    public boolean checkCryptoConfiguration(ISystemLandscapeObject systemObject) {
    	String method = "checkCryptoConfiguration(String)";
    	
        if (_loc.beDebug()) {
        	_loc.debugT(method, "Checking whether user mapping configuration and availability of crypto software" + 
        			" allow usage of user mapping data for system {0}.", 
        			new Object[] { UserMappingUtils.getLoggingStringForSystem(systemObject) });
        }
        
        if (systemObject == null) {
        	throw new NullPointerException("The system argument is null.");
        }

        // This check runs before the crypto mode is read. Plain text attribute mapping therefore
        // reports true even when the mode setting is missing or invalid, or the key is absent.
        if (UserMappingUtils.usesPlainAttributeMapping(systemObject)) {
            if (_loc.beDebug()) {
                _loc.debugT(method, "User mapping data for the SAP reference system is stored as plain text attribute " + 
                        "and does not require cryptography. Using it should succeed no matter whether user mapping is " + 
                        "correctly configured regarding usage of cryptography.");
            }
            return true;
        }

        int cryptoMode = -1;
        
        try {
        	cryptoMode = getCryptoMode();
        	
        	// Any mode other than weak encryption requires the main key.
        	
        	if ((cryptoMode != CRYPTO_MODE_WEAK) && (UserMapping.getKey() == null)) {
        		InternalUMFactory.CATEGORY.errorT(_loc, method, "User mapping is configured to use strong encryption, " + 
        				"but there is no main encryption key available.\nMost of user mapping functionality will not work" +
        				".\nThis issue is most likely caused by the necessary SAP Java Crypto Toolkit and/or JCE Policy " +
        				"Files for unlimited strength encryption having not been installed correctly. Please refer to SAP " + 
        				"note 796540 for details.");
        		return false;  
        	}
        	
        	if (_loc.beDebug()) {
	        	_loc.debugT(method, "Configuration for cryptographic functions of User mapping is valid.\n" +
	        			getCryptoStatusDescription(cryptoMode));
	        }
        	
        	return true;
        }
        catch (InvalidCryptoModeException icmEx) {
        	_loc.traceThrowableT(Severity.ERROR, method, "User mapping found an invalid setting for its encryption mode " +
        			"in UME configuration. Cryptographic functions of User mapping will not work until the encryption " + 
        			"mode setting has been fixed.", icmEx);
            
            return false;
        }
    }

    /**
     * Initializes user mapping with respect to interplay of main cryptographic key and potentially strong encryption
     * mode. For user mapping to work smoothly, it should be initialized by invoking this method exactly once before
     * any of the public methods of this component is called.
     * As a safeguard it checks whether it has already been initialized and complains by throwing an exception
     * 
     * @param key
     *            Main crypto key used for all user mapping purposes
     */
    public static synchronized void initialize(SecretKey key) {
    	String method = "initialize(SecretKey)";
    	
    	// Only one initialization is accepted. The flag is set only after getCryptoMode has
    	// succeeded, so if the mode setting was invalid, the call leaves the flag false and a
    	// later call may retry.
    	if (_isInitialized) {
    		String msg = "Rejected attempt to initialize user mapping because it has already been initialized.";
    		UMRuntimeException ex = new UMRuntimeException(msg);
    		_loc.traceThrowableT(Severity.ERROR, method, msg, ex);
    		throw ex;
    	}

    	int cryptoMode = -1;
    	
    	try {
    		cryptoMode = getCryptoMode();  // throws InvalidCryptoModeException
    		// The key is stored only after the crypto mode has been read successfully. If
    		// getCryptoMode throws, _key keeps its earlier value.
    		_key = key;   // can be null!
    		
    		if ((cryptoMode != CRYPTO_MODE_WEAK) && (key == null)) {
    			InternalUMFactory.CATEGORY.errorT(_loc, method,
    					"User mapping is configured to use strong encryption, " + 
    					"but there is no main encryption key available.\n" +
    					"User mapping cannnot be initialized, so most of its functionality " + 
    					"will not be available.\nThis issue is most likely caused by the necessary " +
    					"SAP Java Crypto Toolkit and/or JCE Policy Files for unlimited strength encryption " + 
    					"having not been installed correctly. Please refer to SAP note 796540 for details.");
    			// Marking user mapping initialized even without a key makes getKey return null
    			// instead of throwing. checkCryptoConfiguration can then report false in a regular
    			// way instead of failing with UserMappingNotAvailableException.
    			_isInitialized = true;
    			return;  
    		}
    		
    		// At this point we are sure of the call not having failed and the key being
    		// available if required!
    		
    		_isInitialized = true;
    		
    		// The flag has to be set before this point, because getCryptoStatusDescription calls
    		// getKey, which throws while user mapping is uninitialized.
    		if (_loc.beInfo()) {
    			_loc.infoT(method, "User mapping successfully initialized.\n" + getCryptoStatusDescription(cryptoMode));
    		}
        }
    	catch (InvalidCryptoModeException umEx) {
    		// The flag and _key stay untouched here, so getKey keeps throwing until a later
    		// initialize call succeeds.
    		_loc.traceThrowableT(Severity.ERROR, method, "User mapping cannot be initialized because " + 
    				"the encryption mode setting is invalid.", umEx);
    	}
    }		


    /**
     * Passes the encoded main crypto key. User mapping then decodes it and remembers it.
     * 
     * @param keyEncoded
     *            Character array representing master crypto key in encoded form. After this method has
     *            finished, the content of this array will be replaced by spaces for safety reasons. Can be null,
     *            but if it is, all user mapping approaches involving cryptography are doomed to fail.
     */
    public static void initialize(char[] keyEncoded) {
    	SecretKey key = null;

		// An empty array is handled like null and produces a null key. A non-empty array is
		// overwritten with spaces after decoding, so the caller must not reuse its content.
		if (keyEncoded != null && keyEncoded.length > 0) {
			byte[] keyDecoded = Base64.decode(keyEncoded);

			// clear the encoded key in memory for safety reasons:
			java.util.Arrays.fill(keyEncoded, ' ');

			// convert the binary key data bytes to a secret key format (triple des by default):
			// Do not hard-code the algorithm here, but read it from the system properties:
			key = new SecretKeySpec(keyDecoded, System.getProperties()
					.getProperty("ume.umap.encryption.keytype", "DESede"));
		}

		// Delegates to the synchronized overload, which holds the once-only rule and the crypto
		// mode check.
		initialize(key);
	}
    
    /**
     * Gets the current main crypto key used for all user mapping purposes.
     * 
     * @throws UserMappingNotAvailableException
     *             User mapping has not been initialized yet by invoking initialize(), so we do not know
     *             something for sure about the availability of the cryptographic key.
     * 
     * @return main crypto key
     */
    private static SecretKey getKey() {
    	String method = "getKey()";
    	
    	// Any caller that reaches this before initialize gets UserMappingNotAvailableException.
    	// That includes isEncryptionKeyAvailable, getCryptoStatusDescription, getUserMappingData,
    	// and the non-weak branch of checkCryptoConfiguration.
    	if (_isInitialized) {
    		return _key;
    	}
    	else {
    		String msg = "A user mapping method is called which requires that user mapping has been initialized " +
    				"(i.e. told about a potentially existing cryptographic master key), but user mapping " + 
    				"initialization has not been performed yet.";
    		UserMappingNotAvailableException ex = new UserMappingNotAvailableException(msg); 
    		_loc.traceThrowableT(Severity.ERROR, method, msg, ex);
    		throw ex;
    	}
    }

    /**
     * Loads logon data for the specified principal from the provided system. Regarding the physical source of the
     * data this is analogous to (static) logon data with the exception that the information is looked up on a
     * per user base.
     * 
     * @param systemObject
     *            ISystemLandscapeObject object representing the backend system. If null, the master system is
     *            used if one is configured.
     * @param p
     *            Principal representing the user for whom to lookup the logon data.
     * 
     * @return IUserMappingData object
     * 
     * @throws NullPointerException
     *             The p argument is null.
     * @throws UserMappingNotAvailableException
     *             User mapping has not been initialized yet by invoking initialize(), so we do not know
     *             something for sure about the availability of the cryptographic key crucial for serving
     *             user mapping requests.
     */
    public IUserMappingData getUserMappingData(ISystemLandscapeObject systemObject, IPrincipal p) {
    	String method = "getUserMappingData(ISystemLandscapeObject, IPrincipal)";
    	
    	if (_loc.beInfo()) {
    		_loc.infoT(method, "Trying to get user mapping data for principal {0} and system {1}.", 
    				new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p), 
    				UserMappingUtils.getLoggingStringForSystem(systemObject) });
    	}
        
        traceCallerStack();
    	
        if (p == null) {
        	throw new NullPointerException("The principal argument is null.");
        }
        
        // If no specific system is specified but the reference system is configured,
        // use its system object instead:
        
        if ((systemObject == null) && UserMappingUtils.isMasterSystemConfigured()) {
            try {
            	systemObject = UserMappingUtils.getMasterSystem();
            }
            catch (UMException umEx) {
                _loc.traceThrowableT(Severity.INFO, method, "Could not get ABAP master system.", umEx);
                // Checked lookup failures are rethrown unchecked, because this interface method
                // declares no UMException.
                throw new UMRuntimeException(umEx, "Could not get ABAP master system.");
            }
        }
        
        // getKey throws UserMappingNotAvailableException if initialize has not run, so no mapping
        // data object is created before initialization.
        return new UserMappingDataImp(systemObject, p, getKey());
    }

    /**
     * Loads logon data for the specified principal from the provided system. Regarding the physical source of the
     * data this is analogous to (static) logon data with the exception that the information is looked up on a
     * per user base.
     * 
     * @param systemAlias
     *            Alias of backend system which should be looked up in the default system landscape of the calling
     *            component.  
     * @param p
     *            Principal representing the user for whom to lookup the logon data.
     * @param ignored
     *            This parameter has no relevance in our implementation and is thus ignored.
     * @return IUserMappingData object
     * 
     * @throws NullPointerException
     *             The p argument is null.
     */
    public IUserMappingData getUserMappingData(String systemAlias, IPrincipal p, Map ignored) {
    	String method = "getUserMappingData(String, IPrincipal, Map)";
    	
    	if (_loc.beInfo()) {
	    	_loc.infoT(method, "Trying to get user mapping data for principal {0} and system with alias " +
	    			"\"{1}\" in the default system landscape.", 
	    			new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p), systemAlias });
    	}
    	
        if (p == null) {
        	throw new NullPointerException("The principal argument is null.");
        }
        
    	ISystemLandscapeObject systemObject = null;
    	
    	// Convert the system alias to its system object.

    	if (systemAlias == null) {
    		// No system alias specified => use the master system, if configured:
    		if (UserMappingUtils.isMasterSystemConfigured()) {
    			try {
    				systemObject = UserMappingUtils.getMasterSystem();
    			} 
    			catch (UMException umEx) {
    				_loc.traceThrowableT(Severity.INFO, method, "Could not get ABAP master system.", umEx);
    				throw new UMRuntimeException(umEx, "Could not get ABAP master system.");
    			}
    		}
    	}
    	else {
    		try {
    			systemObject = UserMappingUtils.getSystemFromDefaultLandscape(systemAlias);
    		}
    		catch (UMException umEx) {
                _loc.traceThrowableT(Severity.ERROR, method, "Cannot provide user mapping data for system with " + 
                		"alias \"{0}\" because the system cannot be found in the default system landscape..", 
                		new Object[] { systemAlias }, umEx);
                throw new UMRuntimeException(umEx, "Could not retrieve system for specified alias.");
    		}
    	}

    	return getUserMappingData(systemObject, p);
    }

    /**
     * Loads logon data for the specified principal from the provided system. Regarding the physical source of the
     * data this is analogous to (static) logon data with the exception that the information is looked up on a
     * per user base.
     * 
     * @param systemAlias
     *            Alias of backend system which should be looked up in the default system landscape of the calling
     *            component.  
     * @param p
     *            Principal representing the user for whom to lookup the logon data.
     * @param ignored
     *            This parameter is ignored since it has no relevance in our implementation.
     * @param longNumberIgnored
     *            This parameter is ignored.
     * @return IUserMappingData object
     * 
     * @throws NullPointerException
     *             The p argument is null.
     */
	public IUserMappingData getUserMappingData(String systemAlias,
			IPrincipal p, Map ignored, long longNumberIgnored) {

		// Both extra parameters are dropped. This overload behaves exactly like the three-argument
		// one.
		return getUserMappingData(systemAlias, p, ignored);
	}

    /**
     * Looks up the mapped remote user name for the specified local principal for using the provided system.
     * 
     * @param p
     *            Principal representing the user for whom to lookup the mapped user.
     * @param systemAlias
     *            Name of system for which to get the mapped remote user name.
     * @param ignored
     *            This parameter is ignored.
     * @param bGenerateId
     *            This parameter is ignored.
     * 
     * @return Matching remote user name. Can be null if no such mapping exists.
     * 
     * @throws NullPointerException
     *             The p parameter is null.
     * @throws UMException
     *             An error occurred during mapping.
     */
    public String getR3UserName(IUser p, String systemAlias, Map ignored, boolean bGenerateId) 
    throws UMException {
    	return getR3UserName(p, systemAlias, bGenerateId);
    }
    
    /**
     * Looks up the mapped remote user name for the specified local principal for using the provided system.
     * 
     * @param p
     *            Principal representing the user for whom to lookup the mapped user.
     * @param systemAlias
     *            Name of system for which to get the mapped remote user name.
     * @param bGenerateId
     *            This parameter is ignored.
     * 
     * @return Matching remote user name. Can be null if no such mapping exists.
     * 
     * @throws NullPointerException
     *             The p parameter is null.
     * @throws UMException
     *             An error occurred during mapping.
     */
    public String getR3UserName(IUser p, String systemAlias, boolean bGenerateId) throws UMException {
    	String method =  "getR3UserName(IUser, String, boolean)";
    	
        if (_loc.beInfo()) {
        	_loc.infoT(method, "Trying to get R/3 user name for user {0} and system with alias " +
                "\"{1}\" in the default system landscape.\n", 
                new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p), systemAlias });
        }

        if (p == null) {
            throw new NullPointerException("The user argument is null.");
        }
        
        ISystemLandscapeObject systemObject = null;
        
        // A null alias becomes a null system object, which getMappedUserID resolves to the master
        // system or to implicit mapping only.
        if (systemAlias != null) {
            systemObject = UserMappingUtils.getSystemFromDefaultLandscape(systemAlias);
        }
        
        return getR3UserName(p, systemObject, bGenerateId);
    }

    /**
     * Looks up the mapped remote user name for the specified local principal for using the provided system.
     * 
     * @param p
     *            Principal representing the user for whom to lookup the mapped user.
     * @param systemObject
     *            System for which to get the mapped remote user name.
     * @param bGenerateTempUser
     *            This parameter is ignored.
     * 
     * @return Matching remote user name. Can be null if no such mapping exists.
     * 
     * @throws NullPointerException
     *             The p parameter is null.
     * @throws UMException
     *             An error occurred during mapping.
     */
    public String getR3UserName(IUser p, ISystemLandscapeObject systemObject, boolean bGenerateTempUser) 
    throws UMException {
    	String method =  "getR3UserName(IUser, ISystemLandscapeObject, boolean)";
    	
        if (_loc.beInfo()) {
        	_loc.infoT(method, "Trying to get R/3 user name for user {0} and system {1}.\n", 
        			new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p), 
        			UserMappingUtils.getLoggingStringForSystem(systemObject) });
        }
        
        traceCallerStack();
        
        if (p == null) {
        	String msg = "The local user object is null. Cannot determine the corresponding R/3 user.";
        	_loc.errorT(method, msg);
            throw new NullPointerException("The IUser argument is null.");
        }
         
        // Passing null as the remote ID selects the forward direction, which looks up the remote
        // user for p.
        String retValue = getMappedUserID(systemObject, p, null);
        
        if (retValue == null) {
        	// There was no user mapping to retrieve.
            if (_loc.beInfo()) {
            	_loc.infoT(method, "No user mapping found for local user {0} and system {1}.",
            			new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p),
            			UserMappingUtils.getLoggingStringForSystem(systemObject)});
            }
            
            return null;
        }

        if (_loc.beInfo()) {
	        _loc.infoT(method, "Found remote user \"{0}\" being mapped to local user {1} for system {2}.",
	        		new Object[] { retValue, UserMappingUtils.getLoggingStringForPrincipal(p),
	        		UserMappingUtils.getLoggingStringForSystem(systemObject) });
        }
        
        return retValue;
    }

    /**
     * Looks up the mapped local user for the specified remote user ID within the system with the given alias.
     * Only systems of the Enterprise Portal system landscape are supported.
     * 
     * @param systemAlias
     *            Alias of the backend system.
     * @param mappingInfo
     *            Remote user ID.
     * @param systemType
     *            System type.
     * 
     * @return Unique ID of the mapped local user. Can be null if no such mapping exists.
     * 
     * @throws NullPointerException
     *             The mappingInfo or systemAlias parameter is null.
     * @throws IllegalArgumentException
     *             The system type is not supported.
     * @throws UMException
     *             An error occurred during mapping.
     */
    public String getInverseMappingData(String systemAlias, String mappingInfo, byte systemType) 
    throws NoLogonDataAvailableException, UMException {
    	String method = "getInverseMappingData(String, String, byte)";
    	ISystemLandscapeObject system = null;

    	if (_loc.beInfo()) {
    		_loc.infoT(method, "Trying to get inverse user mapping data for backend user \"{0}\" " +
    				"and system \"{1}\" (type \"{2}\").", 
    				new Object[] { mappingInfo, systemAlias, Byte.toString(systemType) });
    	}	
    	
    	if (mappingInfo == null) {
    		throw new NullPointerException("The mapped user ID argument is null.");
    	}

    	if (systemAlias == null) {
    		throw new NullPointerException("The system alias argument is null." );
    	}

    	// Every other type value is rejected with IllegalArgumentException before any lookup takes
    	// place.
    	if (systemType == 1) {
    		// Enterprise Portal system: look up the system in the default system landscape.

    		ISystemLandscapeWrapper systemLandscape =  UserMappingUtils.getDefaultSystemLandscape();

    		if (systemLandscape != null) {
    			ExceptionInImplementationException exOnError = null;
    			try {  
    				system = systemLandscape.getSystemByAlias(systemAlias);  
    			}    
    			catch (ExceptionInImplementationException e) {
    				_loc.traceThrowableT(Severity.ERROR, method, e);
    				exOnError = e;
    			}

    			// The lookup can return null without throwing. In that case exOnError is still
    			// null and the UMException carries no cause.
    			if (system == null) {
    				_loc.errorT(method, "Could not retrieve system object for alias \"{0}\" from " +
    						"Enterprise Portal system landscape.", new Object[] { systemAlias });
    				throw new UMException(exOnError, "Could not retrieve system object.");
    			}
    		}
    		else {
    			_loc.errorT(method, "Cannot retrieve system for alias \"{0}\" from Enterprise Portal " +
    					"system landscape because the respective system landscape has not been registered " +
    					"at UME.", new Object[] { systemAlias });
    			throw new UMException("Enterprise Portal system landscape is not available.");
    		}
    	}
    	else { 
    		IllegalArgumentException typeEx = 
    			new IllegalArgumentException("Unsupported system type: " + systemType);
    		_loc.traceThrowableT(Severity.ERROR, method, typeEx);
    		throw typeEx;
    	}
    	
    	return getInverseMappingData(mappingInfo, system);
    }

    /**
     * Looks up the mapped local user for the specified remote user ID and system.
     * Implicit user mapping (retrieval of local user with unique name equal to provided remote user ID) is
     * supported for the UME master system. 
     * 
     * @param remoteUserID
     *            Remote user ID.
     * @param system
     *            Backend system. If null, the master system is used if one is configured.
     * 
     * @return Unique ID of the mapped local user. Can be null if no such mapping exists.
     * 
     * @throws NullPointerException
     *             The remoteUserID parameter is null.
     * @throws UMException
     *             An error occurred during mapping.
     */
     public String getInverseMappingData(String remoteUserID, ISystemLandscapeObject system) 
     throws NoLogonDataAvailableException, UMException {
     	String method = "getInverseMappingData(String, ISystemLandscapeObject)";
     	
     	if (_loc.beInfo()) {
     		_loc.infoT(method, "Trying to get inverse user mapping data for backend user \"{0}\" " +
     				"and system \"{1}\".", new Object[] { remoteUserID, 
     				UserMappingUtils.getLoggingStringForSystem(system) });
     	}
        
        traceCallerStack();
    	
        if (remoteUserID == null) {
        	throw new NullPointerException("The mapped user ID argument is null.");
        }
        
        // Without a system and without a configured master system, getMappedUserID can still find
        // a mapping through implicit mapping.
        if (system == null) {
            // Fall back to the master system if one is configured:

            if (UserMappingUtils.isMasterSystemConfigured()) {
                system = UserMappingUtils.getMasterSystem();
            }
            else {
            	_loc.infoT(method, "The backend system (-> parameter) as well as the UME master system (-> " +
            			"configuration property) are empty. Only implicit user mapping will be available, " +
            			"which means mapping of local and backend users which have the same unique name / " +
            			"logon ID.");
            }
        }

        // Passing a non-null remote ID with a null user selects the inverse direction in
        // getMappedUserID.
        String localUserCandidate = getMappedUserID(system, null, remoteUserID);
        
        if (localUserCandidate == null) {
            // There was no user mapping to retrieve.
            if (_loc.beInfo()) {
            	_loc.infoT(method, "No inverse user mapping found for backend user \"{0}\" " 
            			+ "and system {1}.", 
                new Object[] { remoteUserID, UserMappingUtils.getLoggingStringForSystem(system) });
            }
            
            return null;
        }

        if (_loc.beInfo()) {
        	_loc.infoT(method, "Found local user \"{0}\" being mapped to backend user \"{1}\" for " +
        			"system {2}.", 
        			new Object[] { localUserCandidate, remoteUserID, UserMappingUtils.getLoggingStringForSystem(system) });
        }
        
        return localUserCandidate;
    }
    
    /**
     * Looks up mapped local users for a list of remote user IDs and the provided system.
     * Implicit user mapping is supported for the UME master system: if the unique name of a local user equals
     * one of the remaining remote IDs (ignoring case), these two IDs are assumed to belong to the same user.
     * For systems with logon method UIDPW or X509CERT implicit user mapping is not performed.
     * 
     * If there are inconsistencies in user mapping, this method logs a warning.
     * 
     * @param remoteIDs
     *            List of remote user IDs for which to lookup mapped local users.
     * @param system
     *            System.
     * @return Map with an entry for each remote ID for which a mapped local user could be found. The
     *         key is the remote user ID and the value is the corresponding existing local user.
     * 
     * @throws UMException
     *             An error occurred during mapping.
     */
    public Map getInverseMappingData(String[] remoteIDs, ISystemLandscapeObject system) throws UMException {
    	String method = "getInverseMappingData(String[], ISystemLandscapeObject)";
    	
    	if (_loc.beInfo()) {
    		_loc.infoT(method, "Trying to determine local user IDs for the following remote IDs and system {0}:" +
    				" {1}", new Object[] { UserMappingUtils.getLoggingStringForSystem(system),
    				Util.getArrayContentsAsString(remoteIDs) });
    	}
    	
        traceCallerStack();
    	
        // An empty result map is returned for null or empty input. No configuration is read and no
        // search is run.
        if ((remoteIDs == null) || (remoteIDs.length == 0)) {
        	if (_loc.beInfo()) {
        		_loc.infoT(method, "No backend user IDs provided for inverse user mapping for system {0}. " +
        				"Returning empty result map.", new Object[] { UserMappingUtils.getLoggingStringForSystem(system) });
        	}
        	
            return new HashMap(0);
        }

        // Decide which system's storage is considered and whether implicit user mapping for the master
        // system is calculated.
        
        boolean calculateMasterSystemMapping;
        ISystemLandscapeObject effectiveSystem = null;
        
        // This system resolution follows the same rules as getMappedUserID, so single and bulk
        // inverse lookups pick the same storage. A null logon method is treated like
        // "SAPLOGONTICKET".
        if (system == null) {
            calculateMasterSystemMapping = true;
            
            // If support for a reference system is configured, this one is the effective 
            // system to lookup for inverse user mappings (+ implicit user mapping for that one):
            
            if (UserMappingUtils.isMasterSystemConfigured()) {
                effectiveSystem = UserMappingUtils.getMasterSystem();
            }
        }
        else {
        	String logonMethod = system.getLogonMethod();
        	if ((logonMethod == null) || "SAPLOGONTICKET".equals(logonMethod)) {
        		// Use the master system's storage if one is configured, and support implicit user mapping:
        		calculateMasterSystemMapping = true;

        		// A non-master ticket system is looked up through the master system's storage.
        		// Without a configured master system, effectiveSystem stays null and only implicit
        		// mapping can apply.
        		if (UserMappingUtils.isMasterSystemConfigured()) {
        			if (UserMappingUtils.isMasterSystem(system)) {
        				effectiveSystem = system;
        			}
        			else {
        				effectiveSystem = UserMappingUtils.getMasterSystem();
        			}
        		}
        	}
        	else if ("UIDPW".equals(logonMethod)) {
        		calculateMasterSystemMapping = false;
        		effectiveSystem  = system;
        	}
            else if ("X509CERT".equals(logonMethod)) {
                calculateMasterSystemMapping = false;
                effectiveSystem  = system;
            }
        	else {
        		// The provided system does not support any logon method for which user mapping data could be available.
        		if (_loc.beInfo()) {
        			_loc.infoT(method, "Cannot provide local user IDs for specified remote IDs and system {0} " +
        					"because this is only possible for logon methods \"{1}\" and \"{2}\", but the " + 
        					"system has logon method \"{3}\".", new Object[] { 
        					UserMappingUtils.getLoggingStringForSystem(system), 
        					"SAPLOGONTICKET", 
        					"UIDPW", logonMethod });
        		}
        		
        		// Unsupported logon methods give an empty map rather than an exception.
        		return new HashMap(0);
        	}
        }
        
        // The map remainingRemoteIDs contains only IDs which have not been mapped to their local user yet.
        // The key is the upper case variant of the remote ID to make the comparison case-insensitive, and
        // the value is the remote ID as it has been provided, which is returned to the caller:
        
        Map remainingRemoteIDsNormalized = new HashMap();
        
        // A null array element throws NullPointerException here. IDs that differ only in case
        // share one key, and the later one wins. For example, "abc" and "ABC" both map to "ABC",
        // and the value kept is "ABC".
        for (int i = 0; i < remoteIDs.length; i++) {
            String currentRemoteIDOriginal = remoteIDs[i];
            String currentRemoteIDNormalized = currentRemoteIDOriginal.toUpperCase();
            
            remainingRemoteIDsNormalized.put(currentRemoteIDNormalized, currentRemoteIDOriginal);
        }
        
        // Keys in the result are the remote IDs as the caller passed them. Values are IUser
        // objects, not unique ID strings.
        Map resultMap = new HashMap(remoteIDs.length);
        IUserFactory ufac = UMFactory.getUserFactory();
        
        if (effectiveSystem != null) {
        	if (_loc.beInfo()) {
	            _loc.infoT(method, "Retrieving maintained user mapping data for effective system " +
	            		"\"{0}\"from persistence.", 
	                new Object[] { effectiveSystem.getAlias() });
        	}
            
            // Determine the storage method for user mapping data of the effective system.
           
            String searchNamespace = null;
            String searchAttribute = null;
            String uniqueID = null;
            IUser localUser = null;
            
            // The storage method decides which namespace and attribute hold the inverse mapping.
            // STORAGE_METHOD_NONE leaves searchNamespace null, so the search is skipped.
            int storageMethod = getStorageMethodForSystem(effectiveSystem);

            switch (storageMethod) {
                case STORAGE_METHOD_NONE:
                    break;
                    
                case STORAGE_METHOD_INTERNAL:
                    if (_loc.beInfo()) {
                        _loc.infoT(method, "User mapping persistence type: internal/proprietary");
                    }
                    searchNamespace = "$inverse_usermapping$";
                    searchAttribute = UserMappingUtils.getMappingAttributeName(effectiveSystem);
                    break;
                    
                case STORAGE_METHOD_ATTRIBUTE:
                    _loc.infoT(method, "User mapping persistence type: user attribute (plain text)");
                    searchNamespace = "$usermapping$";
                    searchAttribute = "REFERENCE_SYSTEM_USER";
                    break;

                case STORAGE_METHOD_X509_ATTRIBUTE:
                    _loc.infoT(method, "User mapping persistence type: user attribute for X509 system (plain text)");
                    searchNamespace = "com.sap.security.core.usermanagement";
                    searchAttribute = UserMappingUtils.getUserAttributeContainingX509Mapping(effectiveSystem);
                    break;
                    
                default:
                	_loc.errorT(method, "Unknown storage method {0} detected when trying to determine inverse " +
                			"user mapping data for system {1}.", 
                			new Object[] {Integer.toString(storageMethod), 
                			UserMappingUtils.getLoggingStringForSystem(effectiveSystem)});
                	// Reached only if a new storage code is added without a matching case here.
                	throw new UMException("An internal error occurred");
            }
            
            if (searchNamespace != null) {
                // Search for local users having one of the remote IDs in their inverse mapping attribute.
            	
                IUserSearchFilter iusf = ufac.getUserSearchFilter();
                iusf.setSearchMethod(1);
                // The provided remote user IDs are trimmed for the search:
                for (int i = 0; i < remoteIDs.length; i++) {
                	iusf.setSearchAttribute(searchNamespace, searchAttribute, remoteIDs[i].trim(), ISearchAttribute.EQUALS_OPERATOR, 
                    false);
                }

                // The search hits are only candidates. Each one is confirmed below against the
                // user's forward mapping data.
                ISearchResult isr = ufac.searchUsers(iusf);

                while (isr.hasNext()) {
                    uniqueID = (String) isr.next();
                    localUser = null;
                    
                    try {
                        localUser = ufac.getUser(uniqueID);
                        
                        // Read the remote ID from the user's mapping data to verify the inverse mapping:
                        
                        Map logonData = new HashMap();
                        // The forward mapping is the authority. A user whose inverse attribute
                        // matches but whose forward data names another remote user is logged and
                        // not returned.
                        getUserMappingData(effectiveSystem, localUser).enrich(logonData);
                        String remoteIDFromMapping = (String) logonData.get("user");
                        if ((remoteIDFromMapping != null) && (remoteIDFromMapping.length() > 0)) {
                        	String normalizedMappedUser = remoteIDFromMapping.toUpperCase();
                        	Object originalMappedUser = remainingRemoteIDsNormalized.get(normalizedMappedUser);
                        	
                        	// The lookup is case-insensitive, because both sides are upper-cased.
                        	if (originalMappedUser != null) {
                        		// Match:
                        		resultMap.put(originalMappedUser, localUser);
                        		
                        		// Remove the key so that further local users mapped to the same remote ID
                        		// are not taken.
                        		
                        		remainingRemoteIDsNormalized.remove(normalizedMappedUser);
                        	}
                        	else {
                        		// Found an inverse user mapping which is inconsistent with the found mapped remote user:
                                String[] remoteIDsFromInverseMapping = 
                                localUser.getAttribute(searchNamespace, searchAttribute);
                                logInconsistentInverseMapping(effectiveSystem, localUser, remoteIDFromMapping, 
                                        remoteIDsFromInverseMapping);
                        	}
                        }
                        else {
                            InternalUMFactory.CATEGORY.warningT(_loc, method, 
                            		"Found an error in user mapping data of user {0} for system {1}: " +
                            		"The mapped backend user ID is missing in the logon data.\n" +
                            		"Cannot resolve all local user IDs for the following remote IDs: {2}\n" +
                            		"Please delete the affected user mapping and enter it again.", 
                            		new Object[] { UserMappingUtils.getLoggingStringForPrincipal(localUser),
                            		UserMappingUtils.getLoggingStringForSystem(effectiveSystem), 
                            		Arrays.asList(remoteIDs) });
                        }
                    }
                    catch (NoLogonDataAvailableException nldaex) {
                        // The logon data of the found user could not be read.

                    	if (_loc.beError()) {
                    		_loc.traceThrowableT(Severity.ERROR, method, "Could not extract the mapped backend " +
                    				"user for local user {0} in system {1} from user mapping logon data because " +
                    				"of an error while reading the logon data. Most likely the reason is some " +
                    				"problem related to encryption of user mapping data.\n" +
                    				"Please check the exception for details about the reason.", 
                    				new Object[] { UserMappingUtils.getLoggingStringForPrincipal(localUser), 
                    				UserMappingUtils.getLoggingStringForSystem(effectiveSystem)}, nldaex);
                    	}
                    }
                    catch (UMException ourEx) {
                        // The user data could not be accessed.
                        
                    	if (_loc.beError()) {
                    		_loc.traceThrowableT(Severity.ERROR, method, "Could not extract the mapped backend " +
                    				"user for local user {0} in system {1} from user mapping logon data because " +
                    				"of an unexpected error while accessing user data.\n" +
                    				"Please check the exception for details about the reason.", 
                    				new Object[] { UserMappingUtils.getLoggingStringForPrincipal(localUser), 
                    				UserMappingUtils.getLoggingStringForSystem(effectiveSystem)}, ourEx);
                    	}
                    }
                }
            }
        }
        else {
        	_loc.infoT(method, "No system object available. Skipping user mapping data retrieval from persistence.");
        }

        if (_loc.beInfo()) {
            StringBuffer logMsg = new StringBuffer();
            logMsg.append("Found the following inverse user mappings (remote ID to local unique ID): ");
            addInverseMappingsToStringBuffer(resultMap, logMsg);
            logMsg.append("\nThe following remote IDs could not be mapped to local users: ");
            // Shows the remote IDs in the caller's spelling, not the upper-cased keys.
            logMsg.append(remainingRemoteIDsNormalized.values().toString());
            _loc.infoT(method, logMsg.toString());
        }
                
        // Implicit mapping only considers remote IDs that are still unmapped after explicit
        // mapping, and only for master or ticket systems, or when no system was given.
        if ((remainingRemoteIDsNormalized.size() > 0) && calculateMasterSystemMapping) {
            // Implicit user mapping for the remaining remote IDs: local users whose unique names
            // equal one of these remote IDs.
            
            int r3UidMode = UserMappingUtils.getR3UidMode();
            
            switch (r3UidMode) {
                case 0:
                    if (_loc.beInfo()) {
                        _loc.infoT(method, "Implicit user mapping for equal local and remote user IDs " +
                        		"is deactivated (property \"{0}\" is set to 0). " +
                                "Cannot determine implicitly mapped user IDs.", new Object[] {"ume.r3.mastersystem.uid.mode"});
                    }
                    break;
                    
                case 1:
                    if (_loc.beInfo()) {
                        _loc.infoT(method, "Implicit user mapping for equal local and remote user IDs " +
                        		"is activated (property \"{0}\" is set to 1). " +
                                "Checking for the remaining remote IDs whether local users with equal unique names exist.", new Object[] {"ume.r3.mastersystem.uid.mode"});
                    }
                    
                    IUserSearchFilter iusf = ufac.getUserSearchFilter();
                    iusf.setSearchMethod(1);
                    
                    // The search uses the upper-cased keys. Matching unique names is therefore
                    // expected to ignore case, which the map lookup below relies on.
                    Iterator it = remainingRemoteIDsNormalized.keySet().iterator();
                    while (it.hasNext()) {
                        iusf.setSearchAttribute("com.sap.security.core.usermanagement", "uniquename", (String) it.next(), 
                        		0, false);
                    }
                    
                    ISearchResult isr = ufac.searchUsers(iusf);
                    
                	while (isr.hasNext()) {
	                    String uniqueID = (String) isr.next();
	                    AttributeList attrlist = new AttributeList(false);
	                    // Only the unique name is loaded, because it is all that the matching
	                    // below needs.
	                    attrlist.addAttribute("com.sap.security.core.usermanagement", "uniquename", 1);
	                    IUser umeUser = null;
	                    String mappedUserFromUniqueName = null;
	                   
	                    try {
	                        umeUser = ufac.getUser(uniqueID, attrlist);
	                        mappedUserFromUniqueName = umeUser.getUniqueName();
	                        
		                	// Upper-casing the unique name finds the caller's original spelling.
		                	// The entry is then removed so that each remote ID is mapped at most
		                	// once.
		                	String normalizedMappedUser = mappedUserFromUniqueName.toUpperCase();
		                	Object originalMappedUser = remainingRemoteIDsNormalized.get(normalizedMappedUser);
		                	resultMap.put(originalMappedUser, umeUser);
		                	remainingRemoteIDsNormalized.remove(normalizedMappedUser);
	                   }
	                    catch (UMException umEx) {
	                    	if (_loc.beError()) {
	                    		_loc.traceThrowableT(Severity.ERROR, method, "Found an implicit user mapping " +
	                    				"from local user \"{0}\" to the backend user in system {1} which has the " +
	                    				"same logon ID, but retrieving details for the local user failed unexpectedly " +
	                    				"for some reason.\nPlease check the exception for details about the reason.", 
	                    				new Object[] { uniqueID, UserMappingUtils.getLoggingStringForSystem(effectiveSystem) }, umEx);
	                    	}
	                    }
                    }
                    
                    break;

                default:
                    InternalUMFactory.CATEGORY.errorT(_loc, method, "UME property \"{0}\" is set to " +
                    		"\"{1}\" which is an invalid value.\n" +
                            "Cannot determine implicitly mapped local user IDs for remote ID from system {2}.\n" +
                            "You should set the property to a value that is currently supported, i.e. either 0 or 1.", 
                            new Object[] { "ume.r3.mastersystem.uid.mode", Integer.toString(r3UidMode),
                            UserMappingUtils.getLoggingStringForSystem(effectiveSystem) });
                    // After logging, an invalid mode value stops the whole lookup instead of
                    // returning partial results.
                    throw new IllegalStateException(MessageFormat.format("Invalid value \"{0}\" of property "
                        + "\"{1}\".", new Object[] { Integer.toString( r3UidMode ), "ume.r3.mastersystem.uid.mode"})); 
            }
            
            if (_loc.beInfo()) {
                StringBuffer logMsg = new StringBuffer();
                logMsg.append("Found the following inverse user mappings (remote ID to local unique ID, including implicit " + 
                            "mappings based on equal user IDs): ");
                addInverseMappingsToStringBuffer(resultMap, logMsg);
                logMsg.append("\nThe following remote IDs could not be mapped to local users: ");
                logMsg.append(remainingRemoteIDsNormalized.values().toString());
                _loc.infoT(method, logMsg.toString());
            }
        }
        
        return resultMap;
    }

    
    
    /**
     * Checks whether user mapping data exists for the provided backend system and local principal. Implicit user
	 * mapping is not considered.
	 * 
     * @param system
     *            System for which to check.
     * @param p
     *            Local user principal for whom to check.
     * 
     * @return Whether explicit user mapping data for that user and system exists.
     * 
     * @throws NullPointerException
     *             The system argument is null.
     * @throws NullPointerException
     *             The p argument is null.
     */
    public boolean existsMappingData(ISystemLandscapeObject system, IPrincipal p) {
        String method = "existsMappingData(ISystemLandscapeObject, IPrincipal)";

        if (system == null) {
        	throw new NullPointerException("The system argument is null.");
        }
        if (p == null) {
        	throw new NullPointerException("The principal argument is null.");
        }
        
        // Checks run in a fixed order: the reference system plain attribute, then the X.509
        // attribute, then the encrypted binary attribute. Any non-empty value counts as existing
        // data, and the content is not decrypted or validated.
        if (UserMappingUtils.usesPlainAttributeMapping(system)) {
            String[] attribute = p.getAttribute("$usermapping$",
            	"REFERENCE_SYSTEM_USER");
            if ((attribute != null) && (attribute.length > 0)) {
                if (_loc.beInfo()) {
                	_loc.infoT(method, "Found existing user mapping data for principal {0} and system {1}" +
                			" based on a plain text attribute.", 
                			new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p),
                			UserMappingUtils.getLoggingStringForSystem(system) });
                }
                
                return true;
            }
        }
        
        String x509UserAttribute = UserMappingUtils.getUserAttributeContainingX509Mapping(system);
        
        if (x509UserAttribute != null) {
        	String[] attribute = p.getAttribute("com.sap.security.core.usermanagement", x509UserAttribute);
        	
        	if ((attribute != null) && (attribute.length > 0)) {
        		if (_loc.beInfo()) {
        			_loc.infoT(method, "Found existing user mapping data for principal {0} and system {1}" +
        					" based on a plain text attribute for X.509 systems.", 
        					new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p), 
        					UserMappingUtils.getLoggingStringForSystem(system) });
        		}
        		
        		return true;
        	}
        }
        
        // Check for encrypted user mapping data:
        String attributeName = UserMappingUtils.getMappingAttributeName(system);
        
        // The encrypted attribute name is derived per system, so each system has its own binary
        // attribute.
        byte[] attribute = p.getBinaryAttribute("$usermapping$", attributeName);
        
        if ((attribute != null) && (attribute.length > 0)) {
            if (_loc.beInfo()) {
            	_loc.infoT(method, "Found existing user mapping data for principal {0} and system {1}" +
            			" based on an encrypted logon data.", 
            			new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p),
            			UserMappingUtils.getLoggingStringForSystem(system) });
            }
            
            return true;
        }

        if (_loc.beInfo()) {
        	_loc.infoT(method, "Did not find any existing user mapping data for principal {0} and system {1}.",
        			new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p), 
        			UserMappingUtils.getLoggingStringForSystem(system) });
        }
        
        return false;
    }
    
 
    /**
	   Gets the systems being registered in the default landscape of this component for which there is explicit
	   user mapping data and which are thus mapped for the provided principal.
	   
	   @param p user for which to check mapped systems 
	 */
    public Set getMappedSystemsForPrincipal(IPrincipal p) {
        String method = "getMappedSystemsForPrincipal(IPrincipal)";

        if (p == null) {
            throw new NullPointerException("The principal argument is null!");
        }

        ISystemLandscapeWrapper landScapeWrapper = UserMappingUtils.getDefaultSystemLandscape();

        if (landScapeWrapper == null) {
            // No mapped systems:
            _loc.infoT(method, "Cannot determine the systems for which principal {0} has user " +
            		"mapping data because there is no system landscape registered in UME.", 
                    new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p) });
            // A mutable empty set is returned when no landscape is registered or aliases cannot be
            // listed. These cases are not errors for the caller.
            return new HashSet(0);
        }

        Enumeration systemAliases = null;

        try {
        	systemAliases = landScapeWrapper.getAllAliases();
        }
        catch (ExceptionInImplementationException swEx) {
            _loc.traceThrowableT(Severity.ERROR, method, "Cannot determine the systems for which principal " +
            		"{0} has user mapping data because an error occurred while retrieving all known system " +
            		"aliases from the system landscape.", 
                    new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p) }, swEx);
            return new HashSet(0);
        }

        Set mappedSystems = new HashSet();
        String systemAlias;
        while (systemAliases.hasMoreElements()) {
            systemAlias = (String) systemAliases.nextElement();
            ISystemLandscapeObject system = null;
            
            try {
            	system = landScapeWrapper.getSystemByAlias(systemAlias);
            }
            catch (ExceptionInImplementationException innerEx) {
                // A failed lookup leaves system null. The alias is logged below and skipped, and
                // the remaining aliases are still checked.
                _loc.traceThrowableT(Severity.ERROR, method, "Error during system lookup.", innerEx);
            }
            
            if (system == null) {
                // Log the error and continue with the remaining systems:
                
                _loc.errorT(method, "Cannot check whether principal \"{0}\" has user mapping data for system " +
                		"with alias \"{1}\" (system landscape type \"{2}\") because the system landscape could " +
                		"not return the corresponding system object.", 
                    new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p), systemAlias, 
                    landScapeWrapper.getClass().getName() });
                
            }
            else {
                // Only explicit mapping data counts. Implicit mapping by equal names never adds a
                // system.
                if (this.existsMappingData(system, p)) {
                    mappedSystems.add(system.getAlias());
                }
            }
        }
        
        if (_loc.beInfo()) {
        	_loc.infoT(method, "Principal {0} has maintained user mapping data for the following systems: {1}", 
        			new Object[] { UserMappingUtils.getLoggingStringForPrincipal(p),
        			Util.getArrayContentsAsString(
              		mappedSystems.toArray(new String[mappedSystems.size()])) });
        }
        
        return mappedSystems;
    }
    
    /**
     * Gets information about the converters that are known by the user mapping component.
     */
	public IUserMappingConverter[] getAvailableConverters() {
		// Returns a copy, so callers cannot replace entries in the shared static converter array.
		IUserMappingConverter[] converters = new IUserMappingConverter[_allKnownConverters.length];
		System.arraycopy(_allKnownConverters, 0, converters, 0, _allKnownConverters.length);
		return converters;
	}
    
    /**
     * Determines the mapped user ID for the specified system. If remoteID is null, the remote user ID for the
     * local user p is determined; otherwise the unique ID of the local user mapped to remoteID is determined.
     * Implicit user mapping (equal local and remote names for users) is supported for the UME master system.
     * 
     * @param system
     *            System for which to get the mapped user ID. Can be null.
     * @param p
     *            Local user for whom to lookup the remote user ID; only used if remoteID is null.
     * @param remoteID
     *            Remote user ID for which to lookup the local user, or null.
     * 
     * @return Mapped user ID. Can be null if no such mapping exists.
     * 
     * @throws UMException
     *             An error occurred during mapping.
     */
    private String getMappedUserID(ISystemLandscapeObject system, IUser p, String remoteID) throws UMException {
    	String method = "getMappedUserID(ISystemLandscapeObject, IUser, String)";

        // remoteID decides the direction. When it is null, p must be non-null because its unique
        // name is read; otherwise p is not used.
        boolean calculateRemoteID = remoteID == null;
         
        String sourceID;       
        if (calculateRemoteID) {
        	sourceID = p.getUniqueName();
        } else {
        	sourceID = remoteID;
        }

        if (_loc.beInfo()) {
        	_loc.infoT(method, "Trying to determine {0} user ID for {1} ID \"{2}\" and system {3}.",
        			new Object[] { calculateRemoteID? "remote" : "local", 
        			calculateRemoteID? "local" : "remote", sourceID, 
        			UserMappingUtils.getLoggingStringForSystem(system) });
        }

        boolean calculateMasterSystemMapping;
        ISystemLandscapeObject effectiveSystem = null;

        if (system == null) {

            // Without a system object, the master system's storage and implicit user mapping are used:

            calculateMasterSystemMapping = true;
            
            if (UserMappingUtils.isMasterSystemConfigured()) {
                effectiveSystem = UserMappingUtils.getMasterSystem();
            }
      }
      else {
      	String logonMethod = system.getLogonMethod();
      	// A null logon method is treated like "SAPLOGONTICKET". This branch must stay in step with
      	// the bulk getInverseMappingData.
      	if ((logonMethod == null) || "SAPLOGONTICKET".equals(logonMethod)) {
      		// Use the master system's storage if one is configured, and support implicit user mapping:
      		
      		calculateMasterSystemMapping = true;
      		
      		if (UserMappingUtils.isMasterSystemConfigured()) {
          		if (UserMappingUtils.isMasterSystem(system)) {
          			effectiveSystem = system;
          		}
          		else {
          			effectiveSystem = UserMappingUtils.getMasterSystem();
          		}
      		}
      	}
      	else if ("UIDPW".equals(logonMethod)) {
      		calculateMasterSystemMapping = false;
      		effectiveSystem  = system;
      	}
        else if ("X509CERT".equals(logonMethod)) {
            calculateMasterSystemMapping = false;
            effectiveSystem  = system;
        }
      	else {
      		// The provided system does not support any logon method for which user mapping data could be available.
      		if (_loc.beInfo()) {
      			_loc.infoT(method, "Cannot provide {0} user ID for {1} ID \"{2}\" and system {3} " +
      					"because this is only possible for logon methods \"{4}\" and \"{5}\", but the " + 
      					"system has logon method \"{6}\".", 
      					new Object[] { calculateRemoteID? "remote" : "local", 
          				calculateRemoteID? "local" : "remote", sourceID, 
      					UserMappingUtils.getLoggingStringForSystem(system), 
      					"SAPLOGONTICKET", 
      					"UIDPW", logonMethod });
      		}

      		return null;
      	}
      }
      
      String resultID;
      
      if (effectiveSystem != null) {
      	if (_loc.beInfo()) {
      		_loc.infoT(method, "Retrieving maintained user mapping data for effective system " + 
      				"\"{0}\"from persistence.", 
      				new Object[] { effectiveSystem.getAlias() });
      	}
      	
      	// Both persistent lookups read the effective system, which for a non-master ticket system
      	// is the master system.
      	if (calculateRemoteID) {
      		resultID = getPersistentRemoteIDForLocalUser(effectiveSystem, p);
      	} else {
      		resultID = getPersistentLocalIDForRemoteID(effectiveSystem, remoteID);
      	}
      }
      else {
          _loc.infoT(method, "No system object available. Skipping user mapping data retrieval from persistence.");
          resultID = null;
      }
      
      // Implicit mapping is a fallback only. An explicit mapping, if found, always takes
      // precedence.
      if ((resultID == null) && calculateMasterSystemMapping) {
          // No explicit mapping found: check for implicit user mapping.
          
          int r3UidMode = UserMappingUtils.getR3UidMode();

          switch (r3UidMode) {
              case 0:
                  if (_loc.beInfo()) {
                      _loc.infoT(method, "Implicit user mapping for equal local and remote " +
                      		"user IDs is deactivated (property \"{0}\" is set to 0). " +
                              "Cannot determine mapped user ID.", new Object[] {"ume.r3.mastersystem.uid.mode"});
                  }
                  break;
                  
              case 1:
                  if (_loc.beInfo()) {
                      _loc.infoT(method, "Implicit user mapping for equal local and remote " +
                      		"user IDs is activated (property \"{0}\" is set to 1).", 
                              new Object[] {"ume.r3.mastersystem.uid.mode"});
                  }
                  
                  if (calculateRemoteID) {
                      // We use the local unique name for remote ID, according to the configuration.
                	  _loc.infoT(method, "Using the local unique name as remote logon ID.");
                      // In forward direction with implicit mapping, the remote ID is the local
                      // unique name itself. For example, local "JDOE" maps to remote "JDOE" before
                      // filtering.
                      resultID = sourceID;
                  }
                  else {
                      _loc.infoT(method, "Checking whether a local user with a unique name equal to " +
                      		"the remote logon ID exists.");
                      
                      // Load only the attributes relevant for implicit user mapping: 
                      AttributeList attrList = getAttributeListForImplicitUserMapping();
                     
                      try {
                          // A missing user surfaces as a UMException and leaves resultID null, so
                          // the method returns null.
                          IUser u = UMFactory.getUserFactory().getUserByUniqueName(sourceID, 
                        		  attrList);
                          
                    	  resultID = u.getUniqueID();
                          _loc.infoT(method, "Found local user with unique name = remote logon ID.");
                      }
                      catch (UMException umEx) {
                          // There is no local user equal to the remote ID, so resultID stays null.
                          
                    	  _loc.traceThrowableT(Severity.INFO, method, "There is no local user with unique name " +
                    			  "= remote logon ID.", umEx);
                      }                  
                  }
                  
                  break;

              default:
            	  InternalUMFactory.CATEGORY.errorT(_loc, method, "UME property \"{0}\" is set to " +
            			  "\"{1}\" which is an invalid value.\n" +
            			  "Cannot determine the {2} user ID for {3} ID {4} and backend system {5}.\n" +
            			  "Please set the property to a value that is currently supported, i.e. either 0 or 1.", 
            			  new Object[] { "ume.r3.mastersystem.uid.mode", Integer.toString(r3UidMode),
            			  calculateRemoteID? "remote" : "local", calculateRemoteID? "local" : "remote", 
            			  sourceID, UserMappingUtils.getLoggingStringForSystem(effectiveSystem) });
                  throw new IllegalStateException(MessageFormat.format("Invalid value \"{0}\" of property "
                          + "\"{1}\".", new Object[] { Integer.toString( r3UidMode ), "ume.r3.mastersystem.uid.mode"}));
          }
      }
      
      if (resultID != null) { 
          // Filter out remote user IDs which are not allowed:
          
          if (calculateRemoteID) {
        	_loc.infoT(method, "Checking the mapped user ID for invalid and forbidden values.");
        	// Only remote IDs are filtered, whether explicit or implicit. The filter may return
        	// null, and the method then returns null.
        	resultID = SSOUtils.filterUnallowedR3Users(resultID);
          }
          
          if (_loc.beInfo()) {
        	  _loc.infoT(method, "Returning \"{0}\" as mapped user ID.", new Object[] { resultID });
          }
          
          return resultID;
      }
      else {
          // We did not find any mapping data result:
          
          _loc.infoT(method, "Cannot provide any mapped user ID.");
          return null;
      }
  }

    /**
     * Adds the given inverse user mappings to the given string buffer in a specific layout.
     * @param inverseMappings
     *            Map which has remote IDs (Strings) as keys and the mapped local users (IUser) as values.
     * @param buffer
     *             String buffer to which to append the mapping data.
     */
    private static void addInverseMappingsToStringBuffer(Map inverseMappings, StringBuffer buffer) {
        // The keys are sorted so the log output has a stable order independent of the HashMap.
        // Entries are separated by a newline and, except after the last one, "; ".
        Set mappedSourceIDSet = inverseMappings.keySet();
        String[] mappedSourceIDs = (String[]) mappedSourceIDSet.toArray(new String[mappedSourceIDSet.size()]);
        java.util.Arrays.sort(mappedSourceIDs);

        buffer.append("\n");
        
        String currentMappedSourceID;
        IUser currentResultUser;
        for (int i = 0; i < mappedSourceIDs.length; i++) {
            currentMappedSourceID = mappedSourceIDs[i];
            currentResultUser = (IUser) inverseMappings.get(currentMappedSourceID);
            buffer.append(currentMappedSourceID).append(" -> ").append(currentResultUser.getUniqueID()).append("\n");

            if (i < mappedSourceIDs.length - 1) {
                buffer.append("; ");
            }
        }
    }


    /**
     * Creates an AttributeList object containing the attributes needed for implicit user mapping.
     * 
     * @return Configured AttributeList object.
     */
    private static AttributeList getAttributeListForImplicitUserMapping() {
        // This list is used for the inverse direction of implicit mapping, which reads only the
        // unique ID from the loaded user.
        AttributeList attrList = new AttributeList(false);
        attrList.addAttribute("com.sap.security.core.usermanagement", "userid", 1);

        // Include the attribute indicating whether the user is locked:
        attrList.addAttribute("com.sap.security.core.usermanagement", "islocked", 1);
        return attrList;
    }
	
    /**
     * Reads the remote ID from the decrypted mapping data under the key "user". The result is null
     * when no data exists for that user and system.
     */
    private String getPersistentRemoteIDForLocalUser(ISystemLandscapeObject system, IUser p) 
      throws NoLogonDataAvailableException 
          {
          String method = "getRemoteIDForLocalUser(ISystemLandscapeObject, IUser)";
          Map mappingData = null;
          
          try {
              mappingData = new HashMap(2);
              this.getUserMappingData(system, p).enrich(mappingData);
              return (String) mappingData.get("user");
          }
          catch (NoLogonDataAvailableException nldaex) {
              // Reason 1: no user mapping data available
              if (nldaex.getReason() == 1) {
                  _loc.infoT(method, "No user mapping data available.");
                  return null;
              }
              else {
                  // Any other reason, such as decryption trouble, is passed on to the caller.
                  throw nldaex;
              }
          } 
      }
    
    /**
     * Resolves a remote ID to exactly one local unique ID. The result is null for no hit, and more
     * than one hit throws MultipleHitException.
     */
    private String getPersistentLocalIDForRemoteID(ISystemLandscapeObject system, String remoteID) 
        throws UMException, MultipleHitException {
          
          String method = "getLocalIDForRemoteID(ISystemLandscapeObject, String)";

          // Determine the storage method for user mapping data of the system.
 
          String searchNamespace = null;
          String searchAttribute = null;
          String uniqueID = null;
          IUser localUser = null;
          
          int storageMethod = getStorageMethodForSystem(system);

          switch (storageMethod) {
              // Returning null here skips the search, so nothing is searched with a null
              // namespace.
              case STORAGE_METHOD_NONE:
                  // No storage for user mapping data, so there is nothing to search.
                  return null;
                      
              case STORAGE_METHOD_INTERNAL:
                  _loc.infoT(method, "User mapping persistence type: internal/proprietary");
                  searchNamespace = "$inverse_usermapping$";
                  searchAttribute = UserMappingUtils.getMappingAttributeName(system);
                  break;
                  
              case STORAGE_METHOD_ATTRIBUTE:
                  _loc.infoT(method, "User mapping persistence type: user attribute (plain text)");
                  searchNamespace = "$usermapping$";
                  searchAttribute = "REFERENCE_SYSTEM_USER";
                  break;

              case STORAGE_METHOD_X509_ATTRIBUTE:
                  _loc.infoT(method, "User mapping persistence type: user attribute for X509 system (plain text)");
                  searchNamespace = "com.sap.security.core.usermanagement";
                  searchAttribute = UserMappingUtils.getUserAttributeContainingX509Mapping(system);
                  break;
                  
              default:
            	  _loc.errorT(method, "Unknown storage method {0} detected when trying to determine inverse " +
            			  "user mapping data for backend user \"{1}\" and system {2}.", 
            			  new Object[] {Integer.toString(storageMethod), remoteID, 
            			  UserMappingUtils.getLoggingStringForSystem(system)});
            	  throw new UMException("An internal error occurred");
          }

          IUserFactory ufac = UMFactory.getUserFactory();
          IUserSearchFilter iusf = ufac.getUserSearchFilter();
          // Unlike the bulk lookup, the remote ID is searched as given and is not trimmed.
          iusf.setSearchAttribute(searchNamespace, searchAttribute, remoteID, 
        		  0, false);

          ISearchResult isr = ufac.searchUsers(iusf);
          
          if ((isr == null) || (isr.size() == 0)) {
              // Nothing to do if there is no hit:
              return null;
          }
          else if (isr.size() == 1) {
              uniqueID = (String) isr.next();
              localUser = ufac.getUser(uniqueID);
              
              // Check whether the remote user ID that has just been searched is also contained in the logon data.
              
              Map logonData = new HashMap();
              this.getUserMappingData(system, localUser).enrich(logonData);
              String remoteIDFromMapping = (String) logonData.get("user");
              // equalsIgnoreCase returns false for a null mapped ID, so missing forward data is
              // also logged as an inconsistency. The unique ID is still returned in that case.
              if (!remoteID.equalsIgnoreCase(remoteIDFromMapping)) {
                  // Found an inverse user mapping which is inconsistent with the found mapped remote user:
                  String[] remoteIDsFromInverseMapping = localUser.getAttribute(searchNamespace, searchAttribute);
                  logInconsistentInverseMapping(system, localUser, remoteIDFromMapping, remoteIDsFromInverseMapping);
              }
              return uniqueID;
          }
          else {
              // There was more than one hit for the remote user ID.
              String[] userNames = new String[isr.size()];
              int currentUserIdx = 0;
              while (isr.hasNext()) {
            	  userNames[currentUserIdx++] = (String) isr.next();
              }
              _loc.infoT(method, "The search for local users being mapped to \"{0}\" for system {1} " +
              		"returned more than one hit: {2}", 
                  new Object[] { remoteID, UserMappingUtils.getLoggingStringForSystem(system), 
                  Util.getArrayContentsAsString(userNames) });
              // The exception carries every hit, so the caller can show the conflicting local
              // users.
              throw new MultipleHitException("Too many hits found", userNames);
          }
      }

    /**
   	 * Gets the storage method for user mapping data of the system.
   	 * 
   	 * @param system
   	 *            Backend system. Can be null.
   	 * @return STORAGE_METHOD_ATTRIBUTE if the reference system mapping is stored as plain text attribute and
   	 * 		   no system is given or the system is the master system; STORAGE_METHOD_NONE if no system is
   	 * 		   given otherwise; STORAGE_METHOD_X509_ATTRIBUTE if the system has an X.509 mapping attribute;
   	 * 		   STORAGE_METHOD_INTERNAL in all other cases.
   	 */
   	private static int getStorageMethodForSystem(ISystemLandscapeObject system)  {
    	  // Order matters: a null system can only use the reference attribute, and an X.509
    	  // attribute takes precedence over reference attribute mapping.
    	  boolean refSysMappingViaAttribute = UserMappingUtils.usePlainAttrForReferenceSystemMapping();
    	  
        if (system == null) {
            // Without a system, only the plain text attribute of the reference system can be used.
            
            if (refSysMappingViaAttribute) {
                return STORAGE_METHOD_ATTRIBUTE;
            } 
            else {
                return STORAGE_METHOD_NONE;
            }
        }
        else if ((UserMappingUtils.getUserAttributeContainingX509Mapping(system)) != null) {
            return STORAGE_METHOD_X509_ATTRIBUTE;
        }
        else if (refSysMappingViaAttribute && UserMappingUtils.isMasterSystem(system)) {
            return STORAGE_METHOD_ATTRIBUTE;
        } 
        else {
            return STORAGE_METHOD_INTERNAL;
        }
    }
   	
	/**
	 * Only writes the warning. The caller decides whether the mapping is still used.
	 */
	private static void logInconsistentInverseMapping(ISystemLandscapeObject system, 
			IUser localUser, String remoteIDFromMapping, String[] remoteIDsFromInverseMapping) {
		
		String method = "logInconsistentInverseMapping(ISystemLandscapeObject, IUser, String, String)";
		
		InternalUMFactory.CATEGORY.warningT(_loc, method, "Found an inconsistency " +
				"in user mapping data: User {0} is mapped to remote user ID " +
				"\"{1}\" for system {2}, but the corresponding inverse user mapping entry " +
				"contains remote user ID \"{3}\".\nInbound and outbound calls for that user will " +
				"not behave consistently.\nPlease delete the affected user mapping in the Identity " +
				"Management application and enter the mapping again.", 
				new Object[] { UserMappingUtils.getLoggingStringForPrincipal(localUser), remoteIDFromMapping, 
				UserMappingUtils.getLoggingStringForSystem(system),
				Util.getArrayContentsAsString(remoteIDsFromInverseMapping) });
	}
   	   
	/**
	 * Sets the mode for cryptographic functions of user mapping in UME configuration.
	 * 
	 * @param newMode Number indicating one of the crypto modes supported by the user mapping code.
	 * 
	 * @throws UMRuntimeException The provided value is not one of the supported crypto modes, or the crypto
	 *                            mode could not be set.
	 */
	public static void setCryptoMode(int newMode) {
		// Changing the mode does not re-run initialize. Changing it to a non-weak mode without a
		// key makes later checks fail.
		String method = "setCryptoMode(int)";
		
		// Remember the previous mode for logging and auditing. 0 means not initialized, -1 invalid.
		
		int previousMode;
		
		try {
			// 0 and -1 are log and audit markers only. They cannot collide with the mode constants
			// 10, 20 and 30.
			previousMode = getCryptoMode();
		}
		catch (CryptoModeNotInitializedException cmniEx) {
			previousMode = 0;
			_loc.traceThrowableT(Severity.DEBUG, method, cmniEx);
		}
		catch (InvalidCryptoModeException icmEx) {
			previousMode = -1;
			_loc.traceThrowableT(Severity.DEBUG, method, icmEx);
		}

		
		final String modeString;
		
		// The new value is validated before anything is written, so an invalid mode is never
		// stored.
		switch (newMode) {
			case CRYPTO_MODE_WEAK:
				modeString = PARAM_WEAK_CRYPTO_TRUE;
				break;
				
			case CRYPTO_MODE_CONVERT:
				modeString = PARAM_WEAK_CRYPTO_CONVERT;
				break;
			
			case CRYPTO_MODE_STRONG:
				modeString = PARAM_WEAK_CRYPTO_FALSE;
				break;
				
			default:
				_loc.errorT(method, "Attempt to set user mapping encryption mode to invalid value {0}. Cannot " +
						"save that, so encryption mode stays set to value {1}.", 
						new Object[] { Integer.toString(newMode), Integer.toString(previousMode) });
				throw new UMRuntimeException("Invalid encryption mode argument");
		}
		
		Throwable exc = null;
		
		try {
			// The audit entry is written only after the property write succeeded.
			InternalUMFactory.getConfigAdmin().setString("ume.usermapping.unsecure", modeString);
            
			if (SecurityAudit.isLogged("USERMAPPING.CHANGE.CRYPTO.MODE")) {
				Map details;
				int[] modes = new int[2];
				modes[0] = previousMode;
				
				try {
					// The mode is read back after writing, so the audit shows the mode that is
					// actually in effect, not merely the requested one.
					modes[1] = getCryptoMode();
				}
				catch (CryptoModeNotInitializedException cmniEx) {
					modes[1] = 0;
					_loc.traceThrowableT(Severity.DEBUG, method, cmniEx);
				}
				catch (InvalidCryptoModeException icmEx) {
					modes[1] = -1;
					_loc.traceThrowableT(Severity.DEBUG, method, icmEx);
				}
				
				String[] modesStr = new String[modes.length];
				for (int i = 0; i < modes.length; i++) {
					switch (modes[i]) {
						case 0:
							modesStr[i] = "not initialized yet";
							break;
							
						case CRYPTO_MODE_WEAK:
							modesStr[i] = "weak encryption";
							break;
							
						case CRYPTO_MODE_CONVERT:
							modesStr[i] = "conversion from weak to strong encryption";
							break;
							
						case CRYPTO_MODE_STRONG:
							modesStr[i] = "strong encryption";
							break;

						default:
							modesStr[i] = "invalid value";
					}
				}
					
				details = new HashMap();
				details.put("previous encryption mode", modesStr[0]);
				details.put("new encryption mode", modesStr[1]);
				
				SecurityAudit.log("USERMAPPING.CHANGE.CRYPTO.MODE", 
						"user mapping encryption mode", details);
			}
		}
		catch (AccessControlException acEx) {
			exc = acEx;
		}
		catch (UMException umEx) {
			exc = umEx;
		}
		
		if (exc != null) {
			if (_loc.beError()) {
				_loc.traceThrowableT(Severity.ERROR, method, 
						"Could not save new user mapping encryption mode in " +
		    			"property \"{0}\".", new Object[] { "ume.usermapping.unsecure" }, exc);
			}
			// Security and configuration failures are both rethrown unchecked, with the original
			// as cause.
			throw new UMRuntimeException(exc, "Setting new encryption mode failed.");
		}
	}

	/**
	 * Gets the current mode for cryptographic functions of user mapping.
	 * 
	 * @return CRYPTO_MODE_WEAK: Usage of weak encryption 
	 *         CRYPTO_MODE_CONVERT: Conversion from weak encryption to strong encryption
	 *         CRYPTO_MODE_STRONG: Usage of strong encryption only
	 *         
	 * @throws CryptoModeNotInitializedException The mode has not been set.
	 * @throws InvalidCryptoModeException The current mode is invalid and cannot mapped to one of the mode values
	 *                                    documented for return value.
	 */
	public static int getCryptoMode() throws InvalidCryptoModeException {
		String method = "getCryptoMode(boolean)";
		
		String modeString = 
			InternalUMFactory.getConfiguration().getStringDynamic("ume.usermapping.unsecure");
		
		// A missing or empty value means the mode has never been set. This is reported with the
		// subclass so that callers can tell it apart from a bad value.
		if ((modeString == null) || (modeString.equals(""))) {
			if (_loc.beWarning()) {
				_loc.warningT(method, "Encryption mode for user mapping has not been initialized. " +
						"User mapping will not work until this value has been set. " + 
						"If you encounter this message during first startup of UME (after installation or " +
						"upgrade), you can simply ignore it.");
			}
			throw new CryptoModeNotInitializedException("Mode for user mapping encryption has not been initialized.");
		}
		
		int cryptoMode;
		String cryptoModeString;
		
		// The comparison ignores case. For example, "TRUE" selects weak mode and "False" selects
		// strong mode.
		if (modeString.equalsIgnoreCase(PARAM_WEAK_CRYPTO_TRUE)) {
			cryptoMode = CRYPTO_MODE_WEAK;
			cryptoModeString = "weak encryption";
		}
		else if (modeString.equalsIgnoreCase(PARAM_WEAK_CRYPTO_CONVERT)) {
			cryptoMode = CRYPTO_MODE_CONVERT;
			cryptoModeString = "conversion from weak to strong encryption";
		}
		else if (modeString.equalsIgnoreCase(PARAM_WEAK_CRYPTO_FALSE)) {
			cryptoMode = CRYPTO_MODE_STRONG;
			cryptoModeString = "strong encryption";
		}
		else {
			if (_loc.beError()) {
				InternalUMFactory.CATEGORY.errorT(_loc, method, "Property \"{0}\" (which configures the current " +
						"mode of user mapping encryption) contains the invalid value \"{1}\".\n" +
						"User mapping will not work in this state.\n" +
						"Please adjust the property to a supported value, i.e. " +
						"either \"{2} for weak encryption or \"{3}\" for strong encryption.", 
						new Object[] { "ume.usermapping.unsecure", modeString, PARAM_WEAK_CRYPTO_TRUE, PARAM_WEAK_CRYPTO_FALSE });
			}
			throw new InvalidCryptoModeException("Invalid encryption mode: " + modeString);
		}
		
		// Values are read dynamically on each call, so a changed property takes effect without a
		// restart.
		if (_loc.beInfo()) {
			_loc.infoT(method, "Property \"{0}\" is set to \"{1}\", so the current user mapping " +
					"encryption level is \"{2}\".", 
					new Object[] { "ume.usermapping.unsecure", modeString, cryptoModeString });
		}
		
		return cryptoMode;
	}
   	
  /**
   * Throws UserMappingNotAvailableException instead of returning false if initialize has not run
   * yet.
   */
  public static boolean isEncryptionKeyAvailable() {
     return getKey() != null;
   }
        	
  /**
   * Provides textual information about the status of UME encryption features.   
   * 
   * @param cryptoMode 
   * 			int constant representing the mode required to be supported by UME.
   * @return Single string informing in a readable way about the mode, the availability of the 
   * 		 cryptographic master key and the relevance of the key in this installation for the 
   * 		 selected mode.
   */  
  private static String getCryptoStatusDescription(int cryptoMode) {
	  
	  // Relies on initialize having run, because getKey throws otherwise.
	  String keyStr = (getKey() != null) ? "available" : "not available";
	  String cryptoModeStr;
	  
	  // Modes outside 10, 20 and 30 are only described, not rejected. The key note gets no
	  // "(required)" suffix in that case.
	  switch (cryptoMode) {
	  	case CRYPTO_MODE_WEAK :
	  		cryptoModeStr = "weak";
	  		keyStr += " (not required)";
	  		break;
	  		
	  	case CRYPTO_MODE_CONVERT :
	  		cryptoModeStr = "conversion from weak to strong encryption";
	  		keyStr += " (required)";
	  		break;
	  		
	  	case CRYPTO_MODE_STRONG :
	  		cryptoModeStr = "strong";
	  		keyStr += " (required)";
	  		break;
	  		
	  	default:
	  		cryptoModeStr = "unknown (" + cryptoMode + ")";
	  }
	  
	  return MessageFormat.format("Encryption mode: {0}. Cryptographic master key: {1}.", 
			  													 new Object[] {cryptoModeStr, keyStr});
  }
  
  /**
   * Traces an exception illustrating the stack of components involved in the user mapping call.
   * Tracing is only done if debug tracing is active.
   */
  private static void traceCallerStack() {
	  String method = "traceCallerStack()";
	  
	  // The exception is only created when debug tracing is on, so normal calls do not pay for
	  // building a stack trace.
	  if (_loc.beDebug()) {
		  Exception e = new UMException("This is not an error. The following stacktrace illustrates the " + 
				  "stack of components involved in a user mapping call:");
		  _loc.traceThrowableT(Severity.DEBUG, method, e);
	  }
  }
  
  /**
   * Thrown by getCryptoMode when "ume.usermapping.unsecure" holds a value other than the three
   * accepted strings.
   */
  public static class InvalidCryptoModeException extends UMException {
	private static final long serialVersionUID = -5405032664991800205L;

	public InvalidCryptoModeException(String message) {
		super(message);
	}
  }
  
  /**
   * Because this extends InvalidCryptoModeException, every catch of InvalidCryptoModeException
   * also catches the not-initialized case. Callers that treat the two cases differently must catch
   * this subclass first, and Java rejects the reverse order at compile time.
   */
  public static class CryptoModeNotInitializedException extends InvalidCryptoModeException {
	private static final long serialVersionUID = -4076841417530268412L;

	public CryptoModeNotInitializedException(String message) {
		super(message);
	}
  }
}
