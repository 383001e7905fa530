package com.sap.security.core.umap.imp;

import com.sap.mw.jco.JCO;
import com.sap.security.api.AttributeList;
import com.sap.security.api.AuthenticationFailedException;
import com.sap.security.api.IGroup;
import com.sap.security.api.IGroupFactory;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IRole;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.umap.IUserMappingData;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.codesecurity.permission.ProtectedCallPermission;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.DSConfigurationModel;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.umap.imp.authndata.AbstractAuthnData;
import com.sap.security.core.umap.imp.authndata.AuthnDataFactory;
import com.sap.security.core.util.UMEPermission;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.Permission;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.xml.soap.SOAPMessage;

public class UserMappingDataImp implements IUserMappingData

{

  static Class userMappingDataImpClass;

  private static final Location _loc =
      Location.getLocation(userMappingDataImpClass == null
          ? (userMappingDataImpClass =
              loadClass("com.sap.security.core.umap.imp.UserMappingDataImp"))
          : userMappingDataImpClass);

  /**
   * Prefix that marks Base64 encoded (weakly encrypted) field blobs in the saved data.
   */
  private static final byte[] BASE64_ID = new byte[] {98, 97, 115, 101, 54, 52, 58};

  /**
   * Mode that is used for encryption, i.e. the data is turned from clear text into encrypted form.
   */
  private static final boolean MODE_WRAP = false;

  /**
   * Mode that is used for decryption, i.e. the data is turned from encrypted form into clear text.
   */
  private static final boolean MODE_UNWRAP = true;

  /**
   * String that is used instead of the real clear text Password for security reasons.
   */
  private static final String MAPPED_PASSWORD_UNCHANGED = "********";

  /**
   * Charset used to convert mapped passwords and user IDs to and from bytes.
   */
  private static final String MAPPED_PASSWORD_CHARSET = "UTF-8";



  /**
   * Possible content of the exception message when POLICY files are missing.
   */
  private static final String EXC_POLICY_FILES_MISSING = "Unsupported keysize or algorithm parameters";


  private ISystemLandscapeObject _system;
  private String _systemNameForAudit;
  private IPrincipal _principal;
  private Map _logonData;
  private IPrincipal _indirectMappingSource;
  private SecretKey _key;
  private Calendar _lastEncryptionDate = null;
  private boolean _isMasterSystem;
  private boolean _usesStrongEncryption = false;

  private HashSet _recursionBlocker;

  /**
   * reason code containing the category, why we cannot offer a logon data map. It could be 1: no
   * value found 2: invalid crypto setup 3: inconsistent data (e.g. multiple mapped IDs) and so
   * forth ...
   */
  private int _emptyReasonCode = 0;

  private String _emptyReasonText = null;


  /**
   * Not used.
   */
  private UserMappingDataImp() {
    // Empty constructor
  }



  /**
   * Fetches logon data for one user and one logon system.
   * 
   * <p>
   * If no logon data could be found, the object holds no logon data.
   * </p>
   * 
   * N.B.: Caller must know which key must be used to decrypt the information.
   * 
   * @param system the logon system for which logon data is to be fetched
   * @param principal the principal whose mapped data is to be fetched
   * @param key the key which must be used to decrypt the logon data
   * @throws NullPointerException if principal is null.
   * @see #getLogonDataForSystem()
   * @see #handleEncryptedFields(Map, boolean, String)
   */
  public UserMappingDataImp(ISystemLandscapeObject system, IPrincipal principal, SecretKey key) {
    final String method = "UserMappingDataImp(ISystemLandscapeObject, IPrincipal, SecretKey)";
    boolean isInfoLoggable = _loc.beInfo();

    /**
     * Sanity check.
     */
    if (principal == null)
      throw new NullPointerException("The principal argument is null.");

    /**
     * Pre-calculate audit string for later use. This prevents us from having to throw runtime
     * exceptions if the system object has been deleted in the meanwhile, for example.
     */
    _systemNameForAudit = UserMappingUtils.getLoggingStringForSystem(system);

    /**
     * Save parameters.
     */
    _system = system;
    _principal = principal;
    _key = key;

    /**
     * Initialize remaining instance members.
     */
    _indirectMappingSource = null;
    // The recursion blocker lives as long as this instance. Each group ID is visited at most once
    // across the whole inheritance search.
    _recursionBlocker = new HashSet();
    _isMasterSystem = UserMappingUtils.isMasterSystem(_system);

    if (isInfoLoggable) {
      _loc.infoT("UserMappingDataImp(ISystemLandscapeObject, IPrincipal, SecretKey)",
          "User mapping has been requested for principal {0} and system {1}. The system is {2}"
              + "the SAP reference system and it is configured to use logon method \"{3}\".",
          new Object[] {UserMappingUtils.getLoggingStringForPrincipal(principal),
              UserMappingUtils.getLoggingStringForSystem(system),
              _isMasterSystem ? "" : "not ", _system != null ? _system.getLogonMethod() : "n/a"});
    }

    /**
     * If no system: No use in trying to get data. If we have a system: try to get logon data.
     */
    if (_system != null) {
      // Any failure while reading leaves _logonData null. The constructor never throws for read
      // problems, and enrich later reports the stored reason.
      try {
        getLogonDataForSystem();
      } catch (Exception ex) {
        _logonData = null;
        _loc.traceThrowableT(Severity.ERROR,
            "UserMappingDataImp(ISystemLandscapeObject, IPrincipal, SecretKey)",
            "Reading user mapping data for principal {0} and system {1} failed.", new Object[] {
                UserMappingUtils.getLoggingStringForPrincipal(_principal),
                UserMappingUtils.getLoggingStringForSystem(_system)},
            ex);
      }
    }
  }



  /**
   * Copies the logon data of this mapping into the given map. If this instance could not provide a
   * valid result (e.g. if decryption of values failed) a
   * {@link com.sap.security.api.umap.NoLogonDataAvailableException} is thrown.
   *
   * @param logonData map that receives the logon data
   * @throws NoLogonDataAvailableException if there is no such mapping or if it cannot be decrypted
   */
  public void enrich(Map logonData) throws NoLogonDataAvailableException {
    final String method = "enrich(Map)";
    boolean isInfoLoggable = _loc.beInfo();

    /**
     * Check if there is valid logon data.
     */
    if (_logonData == null) {
      if (isInfoLoggable) {
        _loc.infoT(method,
            "No user mapping data available for principal {0} and system {1}. Reason: {2}",
            new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal),
                UserMappingUtils.getLoggingStringForSystem(_system), _emptyReasonText});
      }

      // The reason text and code come from whichever step last set them. The code may be 0 if no
      // step did.
      throw new NoLogonDataAvailableException(_emptyReasonText, _emptyReasonCode);
    }

    // Copy logon data into the given map.
    logonData.putAll(_logonData);

    if (isInfoLoggable) {
      // The log copy leaves out the password keys, so the log never shows the clear text that was
      // just copied into the map.
      Map logLogonData = getUncriticalLogonData(logonData);

      _loc.infoT(method,
          "Returning the following logon data for principal {0} and system {1}: {2} " +
              "(sensitive data has been omitted)", new Object[] {
              UserMappingUtils.getLoggingStringForPrincipal(_principal),
              UserMappingUtils.getLoggingStringForSystem(_system), logLogonData.toString()});
    }

    // Write security audit event.
    UserMappingUtils.writeSecurityAuditEvent("USERMAPPING.USE", this);
  }



  /**
   * Enriches any HTTPUrlConnection with the appropriate authorization / authentication data. This
   * method checks if there is valid data available and throws a NoLogonDataAvailableException if
   * data is not available.
   * 
   * The type of connection will determined by the type of destination
   *
   * @param connection an HTTPUrlConnection which will be enriched.
   * @throws NoLogonDataAvailableException if there is no such mapping or of it cannot be decrypted
   */
  public void enrich(HttpURLConnection connection) throws NoLogonDataAvailableException {
    // The connection, SOAP and JCO variants delegate to a blob chosen from this mapping. The
    // no-data check happens there, not in this class.
    AbstractAuthnData myAuthnData = AuthnDataFactory.getAuthnData(this);
    myAuthnData.enrich(connection);

  }



  /**
   * Enriches any SOAPMessage with the appropriate authorization / authentication data. This method
   * checks if there is valid data available and throws a NoLogonDataAvailableException if data is
   * not available.
   * 
   * The type of connection will determined by the type of destination
   *
   * @param message a SOAPMessage which will be enriched.
   * @throws NoLogonDataAvailableException if there is no such mapping or of it cannot be decrypted
   */
  public void enrich(SOAPMessage message) throws NoLogonDataAvailableException {
    AbstractAuthnData myAuthnData = AuthnDataFactory.getAuthnData(this);
    myAuthnData.enrich(message);

  }



  /**
   * Enriches JCO properties with the appropriate authorization / authentication data. This method
   * checks if there is valid data available and throws a NoLogonDataAvailableException if data is
   * not available.
   * 
   * The type of connection will determined by the type of destination. E.g., for basic
   * authentication the user and password data is transfered into the properties object.
   *
   * @param jcoProps the JCO properties which will be enriched
   * @throws NoLogonDataAvailableException if there is no such mapping or of it cannot be decrypted
   */
  public void enrich(Properties jcoProps) throws NoLogonDataAvailableException {
    AbstractAuthnData myAuthnData = AuthnDataFactory.getAuthnData(this);
    myAuthnData.enrich(jcoProps);
  }



  /**
   * Returns the UME principal of this object.
   * 
   *
   * @return the UME principal of this object.
   */
  public IPrincipal getPrincipal() {
    return _principal;
  }



  /**
   * @return the alias of the system or <code>null</code> if there is no system
   */
  public String getSystemId() {
    return _system != null ? _system.getAlias() : null;
  }



  /**
   * @return the system object
   */
  public ISystemLandscapeObject getSystem() {
    return _system;
  }



  /**
   * Clears the logon data for this object.
   * 
   * In fact storeLogonData is called with <code>null</code> as parameter.
   * 
   * @throws IOException
   * @see #storeLogonData(Map)
   */
  public void deleteLogonData() throws IOException {
    storeLogonData(null);
  }



  /**
   * Stores a replacement for logon data of type Java Map to UME backend.
   * 
   * <strong>If parameter logonData is null, saved logonData is removed.</strong>
   *
   * @param logonData Map with logon data information
   * @throws IOException if saving the data fails
   * @see #saveLogonData(Map)
   */
  public void storeLogonData(Map logonData) throws IOException {
    final String method = "storeLogonData(Map)";
    try {
      saveLogonData(logonData);
    } catch (UMException ex) {
      _loc.traceThrowableT(Severity.ERROR, method, ex);
      String msg = MessageFormat.format("{0}: {1}", new Object[] {
          ex.getClass().getName(), ex.getMessage()});
      throw new IOException(msg);
    }
  }



  /**
   * Stores a replacement for the logon data contained in this object to UME datastore for this
   * object's own system.
   * 
   * <strong>If parameter logonData is null, the previously saved logonData is removed</strong> for
   * this object's own system.
   * 
   * For the SAP reference system the given logon data may be verified by a test logon.
   *
   * @param logonData Map with logon data information
   * @throws UMException if anything goes wrong during encrpytion or persistence on the data store
   */
  public void saveLogonData(Map logonData) throws UMException {
    final String method = "saveLogonData(Map)";

    /**
     * Log invocation of this method.
     */
    if (_loc.beInfo()) {
      _loc.infoT(method,
          "Received request to save new user mapping data for principal {0} and backend system {1}.",
          new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal),
              UserMappingUtils.getLoggingStringForSystem(_system)});
    }

    /**
     * Invoke the generic save method for all logonData.
     */
    saveLogonDataInternal(logonData, true);
  }



  /**
   * Does the real work for saving the given user mapping data.
   * 
   *
   * @param logonData user mapping to save to the user attribute
   * @param allowCredentialVerification flag to indicate if credential verification could be
   *        performed or not
   * @throws UMException
   * @see #saveLogonData(Map)
   */
  private void saveLogonDataInternal(Map logonData, boolean allowCredentialVerification)
      throws UMException {
    final String method = "saveLogonDataInternal(Map, boolean)";

    /**
     * For reference system user mapping: Make sure the calling class is allowed to overwrite global
     * user mapping.
     */
    checkCodeAuthorizationOnSave();

    /**
     * If there is no system we cannot decide how to save it.
     */
    if (_system == null) {
      _loc.errorT(
          method,
          "Cannot save logon data for principal {0} because the calling component did not pass a system object to "
              + "save the user mapping for and there is no master system configured.",
          new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal)});
      throw new UMException("No system provided and no master system available.");
    }

    /**
     * Sanity check: Verify that the new user mapping, if not deleted, does contain the mapped
     * backend user ID.
     */
    if (logonData != null) {
      if (logonData.get("user") == null) {
        _loc.errorT(
            method,
            "Cannot save logon data for principal {0} because there is no mapped backend user ID in the logon data "
                + "map to save.",
            new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal)});
        throw new UMException("Mapped backend user ID not specified.");
      }
    }

    Map newLogonData = null;

    /**
     * Create a copy of the given mapping data which contains only entries with names and values
     * other than null.
     */
    if (logonData != null) {
      newLogonData = new HashMap(logonData.size());

      Iterator logonDataIterator = logonData.entrySet().iterator();

      while (logonDataIterator.hasNext()) {
        Map.Entry currentEntry = (Map.Entry) logonDataIterator.next();
        String currentKey = (String) currentEntry.getKey();
        Object currentValue = currentEntry.getValue();

        if (currentKey != null && currentValue != null) {
          newLogonData.put(currentKey, currentValue);
        }
      }

    }

    /**
     * For the SAP reference system the new credentials are verified by a test logon, unless the
     * editing user is an administrator with sufficient permissions. Afterwards the password is
     * removed from the mapping.
     */
    if (newLogonData != null && _isMasterSystem) {

      if (allowCredentialVerification) {

        /**
         * If the system property is set to enable password protection also for administrators, we
         * always verify the credentials.
         */
        if (UserMappingUtils.isPasswordProtectionForAdminsEnabled()) {
          verifyCredentials(newLogonData);
        } else {

          IUser editingUser = UMFactory.getAuthenticator().getLoggedInUser();

          /**
           * If the caller's identity is unknown, we must be safe and verify the password.
           */
          if (editingUser == null) {
            verifyCredentials(newLogonData);
          } else {

            /**
             * Prepare the necessary data to perform an authorization check.
             */
            String editingUserID = ((IPrincipal) editingUser).getUniqueID();
            String principalUniqueId = getPrincipal().getUniqueID();

            String principalType;
            try {
              principalType =
                  UserMappingUtils.getPrivatePrincipalTypeIdentifier(UMFactory
                      .getPrincipalFactory().getPrincipalType(principalUniqueId));
            } catch (UMException umex) {
              _loc.traceThrowableT(
                  Severity.ERROR,
                  method,
                  "An unexpected exception occurred while checking the principal type of principal {0}. (Backend system: {1})",
                  new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal),
                      UserMappingUtils.getLoggingStringForSystem(_system)},
                  umex);
              throw new UMException(umex, "An unexpected error occured.");
            }



            /**
             * Check whether the calling user is allowed to delete the principal, in which case the
             * credential verification is skipped.
             */
            UMEPermission adminPermission =
                new UMEPermission(principalType, "DELETE",
                    "com.sap.security.core.usermanagement.uniqueid", principalUniqueId, null, editingUserID);

            /**
             * If there is no appropriate administrator's permission, we cannot allow changes w/o
             * proper authentication.
             */
            if (!editingUser.hasPermission(adminPermission)) {
              verifyCredentials(newLogonData);
            }
          }
        }
      }

      // The reference system never keeps the password. handleEncryptedFields stores a signature of
      // the user ID in that slot instead.
      newLogonData.remove("mappedpassword");
    }



    /**
     * Declare general principal save variables
     */
    boolean storeInverseMapping = false;
    IPrincipalMaint principalMaint = null;

    /**
     * Get a mutable instance of the principal.
     */
    try {
      if (_principal instanceof IUser) {
        principalMaint = UMFactory.getUserFactory().getMutableUser(_principal.getUniqueID());
        storeInverseMapping = true;
      } else if (_principal instanceof IGroup) {
        principalMaint = UMFactory.getGroupFactory().getMutableGroup(_principal.getUniqueID());
        storeInverseMapping = false;
      } else if (_principal instanceof IRole) {
        principalMaint = UMFactory.getRoleFactory().getMutableRole(_principal.getUniqueID());
        storeInverseMapping = false;
      }
    } catch (UMException ume) {
      _loc.traceThrowableT(Severity.ERROR, method, "Cannot get mutable user from UME persistence layer.", ume);
      throw new UMException(ume, "Cannot get mutable user.");
    }

    /**
     * Plain attribute mapping deals only with users. That means, if no user, raise an error.
     */
    if (UserMappingUtils.usesPlainAttributeMapping(_system)) {

      /**
       * If the principal is no user, we cannot save the mapping.
       */
      if (!(_principal instanceof IUser)) {

        if (_loc.beError())
          _loc.errorT(
              method,
              "Cannot save user mapping data for principal {0} and system {1} because the system "
                  + "is the SAP reference system. User mapping for the SAP reference system is only possible for users, for not "
                  + "for other principal types.", new Object[] {
                  UserMappingUtils.getLoggingStringForPrincipal(_principal),
                  UserMappingUtils.getLoggingStringForSystem(_system)});
        throw new UMException("Saving for the reference system is only possible for users.");
      }

      /**
       * Check whether the attribute used to hold the mapped backend user ID for the reference
       * system is writable.
       */
      if (isReadOnly()) {
        InternalUMFactory.CATEGORY
            .errorT(
                _loc,
                method,
                "The user attribute holding the mapped backend user ID of user {0} for the SAP reference system "
                    + "is read-only (logical attribute \"{1}\", physical attribute \"{2}\").\n"
                    + "Cannot save the new backend user \"{3}\" as reference system user mapping.\n"
                    + "Please either maintain the backend user ID manually in your directory server or configure write access "
                    + "to the server.", new Object[] {
                    UserMappingUtils.getLoggingStringForPrincipal(_principal),
                    "REFERENCE_SYSTEM_USER", getPhysicalRefSysMappingAttribute(),
                    newLogonData != null ? (String) newLogonData.get("user") : null});
        throw new UMException("Reference system user mapping attribute is read-only.");
      }

      /**
       * Remove any fields that cannot be saved in plain text and prepare the user ID for saving.
       * There may be no logon data to save (deletion).
       */
      String mappedUserID = null;
      if (newLogonData != null) {
        Map fieldsThatCannotBeSaved = null;

        Iterator newLogonDataIterator = newLogonData.entrySet().iterator();

        while (newLogonDataIterator.hasNext()) {
          Map.Entry currentEntry = (Map.Entry) newLogonDataIterator.next();
          Object currentKey = currentEntry.getKey();
          Object currentValue = currentEntry.getValue();

          if ("user".equals(currentKey)) {
            mappedUserID = (String) currentValue;
            continue;
          }

          if (fieldsThatCannotBeSaved == null) {
            fieldsThatCannotBeSaved = new HashMap();
          }

          fieldsThatCannotBeSaved.put(currentKey, currentValue);
          newLogonDataIterator.remove();
        }

        if (fieldsThatCannotBeSaved != null) {
          InternalUMFactory.CATEGORY
              .warningT(
                  _loc,
                  method,
                  "The new user mapping for user {0} and the SAP reference system {1} can only be saved partly because "
                      + "the system is configured to save the mapping in a plain text attribute of the user.\n"
                      + "Only the mapped backend user ID \"{2}\" will be saved. The following additional user mapping "
                      + "fields will be ignored: {3}.\n"
                      + "Please remove the definition of additional user mapping fields from the system definition "
                      + "(attribute \"{4}\").", new Object[] {
                      UserMappingUtils.getLoggingStringForPrincipal(_principal),
                      UserMappingUtils.getLoggingStringForSystem(_system), mappedUserID,
                      fieldsThatCannotBeSaved, "usermappingfields"});
        }
      }

      /**
       * Set the attribute.
       */
      principalMaint.setAttribute("$usermapping$",
          "REFERENCE_SYSTEM_USER", new String[] {mappedUserID});
    }

    /**
     * Else: Use the "normal" binary encrypted mapping.
     */
    else {

      /**
       * Set the specific namespace and attribute name for user mapping.
       */
      final String mappingNamespace = "$usermapping$";
      final String inverseMappingNamespace = "$inverse_usermapping$";

      /**
       * Attribute name under which the mapping for this system is stored.
       */
      final String key = UserMappingUtils.getMappingAttributeName(_system);

      byte[] mappingValue = null;
      String[] weakFlag = null;
      String[] inverseMappingValue = null;

      if (newLogonData != null) {

        /**
         * Create a copy of the given mapping data
         */
        Map logonDataToSave = new HashMap(newLogonData.size());
        logonDataToSave.putAll(newLogonData);

        /**
         * Special handling for the "unchanged password" placeholder: keep the original value.
         */
        String newPassword = (String) newLogonData.get("mappedpassword");
        // The placeholder "********" stands for "keep the stored password". It is replaced by the
        // previously decrypted value only when one is loaded. Otherwise the placeholder itself
        // gets encrypted and saved.
        if (_logonData != null && MAPPED_PASSWORD_UNCHANGED.equals(newPassword)) {
          String previousPassword = (String) _logonData.get("mappedpassword");

          if (previousPassword != null) {
            logonDataToSave.put("mappedpassword", previousPassword);
            newLogonData.put("mappedpassword", previousPassword);
          }
        }

        /**
         * Encrypt and serialize the data.
         */
        Exception exception = null;
        String errorDesc = null;
        try {
          // Encryption is done on a copy, so newLogonData keeps the clear text. That clear-text
          // map is what becomes _logonData after a successful commit.
          logonDataToSave = handleEncryptedFields(logonDataToSave, MODE_WRAP, _principal.getUniqueID());
          mappingValue = serializeMap(logonDataToSave);
        } catch (UnsupportedEncodingException ex) {

          // should never happen with UTF-8 encoding
          exception = ex;
          errorDesc = "Unable to save logon data. UTF-8 encoding not supported.";
        } catch (GeneralSecurityException ex) {
          exception = ex;
          errorDesc = "A Security exception occurred while saving user mapping data.";
        } catch (UserMapping.InvalidCryptoModeException ex) {
          exception = ex;
          errorDesc =
              "Unable to save logon data. Encryption mode has not been initialized or contains an invalid value.";
        } catch (UMException ex) {
          exception = ex;
          errorDesc = "An error occurred while storing user mapping data.";
        } catch (IOException ex) {
          exception = ex;
          errorDesc = "An error occurred while serializing user mapping data.";
        }

        /**
         * React to exceptions which might have occured while encrypting and saving the data.
         */
        if (exception != null) {
          if (_loc.beError())
            _loc.traceThrowableT(Severity.ERROR, method,
                "An internal error occured while saving user mapping data for principal {0} and backend system {1}.",
                new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal),
                    UserMappingUtils.getLoggingStringForSystem(_system)},
                exception);

          throw new UMException(exception, errorDesc);
        }

        /**
         * Store flag for weak crypto
         */
        if (!_usesStrongEncryption) {
          weakFlag = new String[] {"1"};
        }

        /**
         * Store inverse mapping if user. If there is no logon data any longer, the inverse mapping
         * stays null and is thereby removed.
         */
        if (storeInverseMapping) {
          inverseMappingValue = new String[1];
          inverseMappingValue[0] = (String) newLogonData.get("user");
        }
      }

      /**
       * Store the mapping under the system specific attribute name.
       */
      principalMaint.setBinaryAttribute(mappingNamespace, key, mappingValue);

      _loc.debugT(method, "setBinaryAttribute() succeeded.");
      principalMaint.setAttribute(mappingNamespace, "WeakCrypto:"
          + key, weakFlag);

      if (storeInverseMapping) {
        principalMaint.setAttribute(inverseMappingNamespace, key, inverseMappingValue);

        _loc.debugT(method, "setAttribute() for inverse user mapping succeeded.");
      }
    }

    /**
     * Commiting changes should be quite the same, if data modeled as binary or attribute
     */
    try {
      // The audit event is chosen from the state before the save. No earlier data plus new data
      // gives CREATE. Earlier data gives MODIFY or DELETE. Deleting when nothing existed writes no
      // event.
      principalMaint.commit();

      /**
       * Create and write security audit event.
       */

      if (_logonData == null && newLogonData != null)
        UserMappingUtils.writeSecurityAuditEvent("USERMAPPING.CREATE", this);
      else if (_logonData != null) {
        String event =
            (newLogonData != null)
                ? "USERMAPPING.MODIFY"
                : "USERMAPPING.DELETE";

        UserMappingUtils.writeSecurityAuditEvent(event, this);
      }

      /**
       * Because the principal mapping data was updated, the principal is refreshed.
       */
      _principal.refresh();

      /**
       * Store new logon data in case anybody uses this mapping afterwards.
       */
      _logonData = newLogonData;

    } catch (UMException ume) {
      _loc.traceThrowableT(Severity.ERROR, method,
          "Committing changes to user mapping data for principal {0} and backend system {1} failed.", new Object[] {
              UserMappingUtils.getLoggingStringForPrincipal(_principal),
              UserMappingUtils.getLoggingStringForSystem(_system)},
          ume);
      throw new UMException(ume, "Committing principal attribute changes failed.");
    }
  }



  /**
   * Checks whether the attribute holding the mapped backend user ID for the SAP reference system is
   * read-only. Please note this information is only available if the user mapping is not indirect.
   * This can be checked by calling {@link #isMappingDirect()}.
   *
   * @return True, if the mapped users' ID of the refernce system is read-only.
   * @see com.sap.security.api.umap.IUserMappingData#isReadOnly()
   */
  public boolean isReadOnly() {
    String method = "isReadOnly()";
    boolean isReadOnly = false;

    /**
     * Only users and for those only for the reference system can be read-only.
     */
    if (UserMappingUtils.usesPlainAttributeMapping(_system)) {
      try {
        isReadOnly =
            !UMFactory.getPrincipalFactory().isPrincipalAttributeModifiable(_principal.getUniqueID(),
                "$usermapping$", "REFERENCE_SYSTEM_USER");
      } catch (UMException e) {

        // In case the principal has been deleted in the meanwhile, for
        // example.
        if (_loc.beInfo())
          _loc.traceThrowableT(Severity.INFO, method,
              "Could not determine whether the attribute holding the mapped backend user ID for the SAP reference system "
                  + "(logical attribute \"{0}\", physical attribute \"{1}\") is writable or read-only for user {2}. Pretending"
                  + " \"read-only\" to prevent errors while saving changed data.", new Object[] {
                  "REFERENCE_SYSTEM_USER",
                  getPhysicalRefSysMappingAttribute(), UserMappingUtils.getLoggingStringForPrincipal(_principal)},
              e);
      }
    }

    return isReadOnly;
  }



  /**
   * If mode is {@link #MODE_WRAP}, this method encrypts the mapped password entries of the map. If
   * mode is {@link #MODE_UNWRAP}, this method decrypts them back to clear text. For the SAP
   * reference system, an encrypted signature of the mapped user ID is added (wrap) or checked
   * (unwrap) instead.
   * 
   * @param sourceLogonData the Map which contains the logon data
   * @param mode which operation to perform, on of encrypt or decrypt
   * @param principalName value stored together with an encrypted password
   * @return the map with logon data
   * @throws InvalidCryptoModeException if the crypto mode which has been passed to this object is
   *         invalid and cannot be used for en- / decryption.
   * @throws UnsupportedEncodingException if a UTF-8 encoding is not supported on this system
   * @throws GeneralSecurityException if a security problem occurrs during the en- or decryption
   * @throws UMException if the crypto configuration is invalid or the data cannot be handled
   */
  protected Map handleEncryptedFields(Map sourceLogonData, boolean mode, String principalName)
      throws UnsupportedEncodingException, GeneralSecurityException, UserMapping.InvalidCryptoModeException,
      UMException {
    final String method = "handleEncryptedFields(int, String)";

    Map resultLogonData = new HashMap(sourceLogonData.size());

    // A null source gives an empty map with reason code 1 instead of an exception.
    if (sourceLogonData == null) {
      _emptyReasonCode = 1;
      _emptyReasonText = "No logon data found in principal attributes.";

      return resultLogonData;
    }

    /**
     * Check if the configuration for cryptographic functions of user mapping is valid. If not, the
     * en-/decryption is not allowed.
     */
    if (!UMFactory.getUserMapping().checkCryptoConfiguration(_system)) {

      _emptyReasonCode = 2;
      _emptyReasonText =
          MessageFormat
              .format(
                  "Cannot {0} user mapping data for principal {1} and backend system {2} because the configuration "
                      + "for cryptographic functions of user mapping is invalid. See UME configuration property \"{3}\" and "
                      + "SAP note 796540 for details.", new Object[] {
                      (!mode) ? "encrypt" : "decrypt",
                      UserMappingUtils.getLoggingStringForPrincipal(_principal),
                      UserMappingUtils.getLoggingStringForSystem(_system),
                      "ume.usermapping.unsecure"});
      InternalUMFactory.CATEGORY.errorT(_loc, method, _emptyReasonText);

      UMException ex = new UMException("Invalid user mapping encryption configuration");
      _loc.traceThrowableT(Severity.ERROR, method, ex);
      throw ex;
    }

    Iterator sourceLogonDataIterator = sourceLogonData.entrySet().iterator();

    while (sourceLogonDataIterator.hasNext()) {
      Map.Entry entry = (Map.Entry) sourceLogonDataIterator.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();

      // Any key that contains "mappedpassword", or a null key, is handled as a secret. For the
      // reference system such entries are dropped here, because the signature block below fills
      // that slot.
      if (key == null || key.indexOf("mappedpassword") != -1) {
        if (!_isMasterSystem) {

          Object sourceMappedPasswordObject = value;

          // A null password value is dropped from the result and is not copied as null.
          if (sourceMappedPasswordObject != null) {
            try {

              if (!mode) {

                /**
                 * The mapped password must not be saved in clear text.
                 */
                String clearTextMappedPassword = (String) sourceMappedPasswordObject;

                byte[] clearTextMappedPasswordBytes =
                    clearTextMappedPassword.getBytes(MAPPED_PASSWORD_CHARSET);

                /**
                 * Get the appropriate field blob object for the passed information: either
                 * EncryptedFieldBlob or Base64EncodedFieldBlob, depending on the current
                 * configuration.
                 */
                AbstractEncryptedFieldBlob mappedPasswordBlob =
                    getEncryptedFieldBlob(clearTextMappedPasswordBytes, principalName, true);
                byte[] encryptedMappedPasswordBlob = mappedPasswordBlob.encrypt(_key);

                /*
                 * Base64 encoded blobs are prefixed with an identifier so they can be recognized
                 * when reading.
                 */
                if (mappedPasswordBlob instanceof Base64EncodedFieldBlob) {
                  encryptedMappedPasswordBlob =
                      addPrefixToBytes(encryptedMappedPasswordBlob, BASE64_ID);
                }

                resultLogonData.put(key, encryptedMappedPasswordBlob);

              } else {
                /**
                 * Decrypt the stored password.
                 */
                byte[] encryptedMappedPasswordBlob = (byte[]) sourceMappedPasswordObject;

                /**
                 * Get the appropriate field blob object for the stored data: either
                 * EncryptedFieldBlob or Base64EncodedFieldBlob.
                 */
                AbstractEncryptedFieldBlob mappedPasswordBlob =
                    getEncryptedFieldBlob(encryptedMappedPasswordBlob, " ", false);
                mappedPasswordBlob.decrypt(_key);

                String clearTextMappedPassword =
                    new String(mappedPasswordBlob.getCredentialsValue(), MAPPED_PASSWORD_CHARSET);

                // After a successful decryption, the blob's encryption date is exposed through
                // getDateOfLastKeyChange. When there are several entries, the last one decrypted
                // wins.
                _lastEncryptionDate = mappedPasswordBlob.getLastEncryptionDate();

                resultLogonData.put(key, clearTextMappedPassword);

              }
            } catch (SecurityException exc) {

              /**
               * If this problem is caused by missing policy files, change the configuration status.
               */
              String excMsg = exc.getMessage();
              // Only a SecurityException whose message contains the policy-file text gets reason
              // code 4. Every other SecurityException is reported with code 0 and a generic text.
              // Both cases are rethrown as GeneralSecurityException.
              if (excMsg != null && -1 != excMsg.indexOf(EXC_POLICY_FILES_MISSING)) {
                _emptyReasonCode = 4;
                _emptyReasonText = "JCE Policy Files for unlimited strength encryption missing";

                InternalUMFactory.CATEGORY
                    .errorT(
                        _loc,
                        method,
                        "Cannot {0} user mapping data for principal {1} and backend system {2}.\n"
                            + "Connections to backend systems will most likely fail.\n"
                            + "The reason is that the \"JCE Policy Files for unlimited strength encryption\" have not been"
                            + " (correctly) installed in the Java environment that is used by this server. "
                            + "Please check the documentation on how to get and install those files correctly."
                            + " See also SAP note 796540.", new Object[] {
                            (!mode) ? "encrypt" : "decrypt",
                            UserMappingUtils.getLoggingStringForPrincipal(_principal),
                            UserMappingUtils.getLoggingStringForSystem(_system)});
                _loc.traceThrowableT(Severity.ERROR, method, exc);
                throw new GeneralSecurityException(
                    "A cryptographic operation on user mapping data failed.");
              }

              _emptyReasonCode = 0;
              _emptyReasonText = "unexpected security problem";
              _loc.traceThrowableT(
                  Severity.ERROR,
                  method,
                  "Cannot {0} user mapping data for principal {1} and backend system {2} because of an unexpected security problem.",
                  new Object[] {(!mode) ? "encrypt" : "decrypt",
                      UserMappingUtils.getLoggingStringForPrincipal(_principal),
                      UserMappingUtils.getLoggingStringForSystem(_system)},
                  exc);
              throw new GeneralSecurityException("A cryptographic operation on user mapping data failed.");
            } catch (BadPaddingException exc) {

              /**
               * Bad padding occurs if decryption fails. The most likely reason is that the master
               * key has been changed.
               */
              _emptyReasonCode = 5;
              _emptyReasonText = "User mapping key has been changed";

              _loc.traceThrowableT(
                  Severity.ERROR,
                  method,
                  "Decryption of user mapping data for principal {0} and backend system {1} failed, probably because the "
                      + "user mapping master key has been changed between saving the affected data and this decryption attempt.",
                  new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal),
                      UserMappingUtils.getLoggingStringForSystem(_system)},
                  exc);
              throw new GeneralSecurityException("A cryptographic operation on user mapping data failed.");

            }
          }
        }
      } else {
        resultLogonData.put(key, value);
      }

    }

    /**
     * For the SAP reference system, the mapped user ID is stored encrypted as a signature under the
     * password key to protect the mapping from unauthorized changes.
     */
    if (_isMasterSystem) {
      if (!mode) {
        // On wrapping, the "user" value is used to build the signature. saveLogonDataInternal
        // guarantees it is present for any save that is not a delete.
        String mappedUserID = (String) sourceLogonData.get("user");

        byte[] mappedUserIDBytes = mappedUserID.getBytes(MAPPED_PASSWORD_CHARSET);

        AbstractEncryptedFieldBlob signatureBlob =
            getEncryptedFieldBlob(mappedUserIDBytes, " ", true);
        // Flag 0 marks the signature as written while the system was the reference system. The
        // decryption branch rejects any signature that lacks this flag.
        signatureBlob.setFlag((byte) 0, true);

        byte[] signature = signatureBlob.encrypt(_key);

        /*
         * Base64 encoded blobs are prefixed with an identifier so they can be recognized when
         * reading.
         */
        if (signatureBlob instanceof Base64EncodedFieldBlob)
          signature = addPrefixToBytes(signature, BASE64_ID);

        /**
         * Put back into resulting map
         */
        resultLogonData.put("mappedpassword", signature);
      }
      /**
       * On decryption:
       * <ul>
       * <li>1) decrypt the signature</li>
       * <li>2) check that the signature flag is set, i.e. the mapping was saved while the system
       * was the reference system.</li>
       * <li>3) compare the mapped user ID with the user ID from the signature, if not equal throw
       * GeneralSecurityException.</li>
       * </ul>
       */
      else {
        // On reading, a missing signature denies access with reason code 11. Without this check, a
        // plain "user" entry could be planted without the key.
        byte[] signature = (byte[]) sourceLogonData.get("mappedpassword");

        if (signature == null) {
          InternalUMFactory.CATEGORY
              .errorT(
                  _loc,
                  method,
                  "The user mapping data for user {0} and the SAP reference system {1} is incomplete. The internal "
                      + "data element that is used to protect the entry from unauthorized changes is missing.\n"
                      + "Access to that mapping is rejected for security reasons.\n"
                      + "Check SAP note 1107795 for details on how to solve this issue.", new Object[] {
                      UserMappingUtils.getLoggingStringForPrincipal(_principal),
                      UserMappingUtils.getLoggingStringForSystem(_system)});

          _emptyReasonCode = 11;
          _emptyReasonText =
              "\"Digital signature\" of reference system user mapping missing (SAP note 1107795)";
          throw new GeneralSecurityException(
              "Access denied because the \"digital signature\" element of the user mapping is missing (SAP note 1107795).");
        }

        /**
         * 1) Decrypt blob
         */
        AbstractEncryptedFieldBlob signatureBlob = getEncryptedFieldBlob(signature, " ", false);
        signatureBlob.decrypt(_key);
        _lastEncryptionDate = signatureBlob.getLastEncryptionDate();

        /**
         * 2) Check if the mapping was created when the system was reference system
         */
        if (!signatureBlob.getFlag((byte) 0)) {
          _emptyReasonCode = 9;
          _emptyReasonText = "Mapping saved before system was set as reference system";
          InternalUMFactory.CATEGORY
              .errorT(
                  _loc,
                  method,
                  "The user mapping data for user {0} and the SAP reference system {1} has been saved when the system "
                      + "had not been set as SAP reference system.\n"
                      + "Access to that mapping is rejected for security reasons.\n"
                      + "Please delete the affected mapping and enter it again.", new Object[] {
                      UserMappingUtils.getLoggingStringForPrincipal(_principal),
                      UserMappingUtils.getLoggingStringForSystem(_system)});
          throw new GeneralSecurityException(
              "Access denied because system became reference system after saving user mapping data.");
        }

        /**
         * 3) Check if the mapping matches the signature.
         */
        String mappedUserIDFromMapping = (String) sourceLogonData.get("user");
        String mappedUserIDFromSignature =
            new String(signatureBlob.getCredentialsValue(), MAPPED_PASSWORD_CHARSET);

        // The stored user ID must equal the one sealed in the signature. Changing the "user" value
        // without re-encrypting with _key makes the whole mapping unusable.
        if (!mappedUserIDFromMapping.equals(mappedUserIDFromSignature)) {
          _emptyReasonCode = 9;
          _emptyReasonText = "Inconsistent reference system user mapping.";
          InternalUMFactory.CATEGORY.errorT(
              _loc,
              method,
              "Discovered an inconsistency in user mapping data for user {0} and the SAP reference system {1}.\n"
                  + "Access to that user mapping is rejected for security reasons.\n"
                  + "Please delete the affected mapping and enter it again.", new Object[] {
                  UserMappingUtils.getLoggingStringForPrincipal(_principal),
                  UserMappingUtils.getLoggingStringForSystem(_system)});
          _loc.errorT(method,
              "Plausibility check failed: The mapped backend user ID does not match the encrypted test value.");
          throw new GeneralSecurityException("Inconsistency in user mapping data");
        }
      }
    }

    return resultLogonData;
  }



  /**
   * @return the date of the last encryption
   */
  public Calendar getDateOfLastKeyChange() {
    return _lastEncryptionDate;
  }



  /**
   * Retrieves and decrypts the private logon information for a specific logon system.
   * 
   *
   * @throws IOException
   * @throws UnsupportedEncodingException
   * @throws InvalidCryptoModeException
   * @throws GeneralSecurityException
   * @throws UMException
   */
  private void getLogonDataForSystem() throws IOException, UnsupportedEncodingException,
      UserMapping.InvalidCryptoModeException, GeneralSecurityException, UMException {
    final String method = "getLogonDataForSystem()";

    /**
     * Retrieve the mapped user information in case we have a user and the system is configured to
     * use plain attribute mapping.
     */
    if (_principal instanceof IUser && UserMappingUtils.usesPlainAttributeMapping(_system)) {
      String[] mappedUsers =
          _principal.getAttribute("$usermapping$",
              "REFERENCE_SYSTEM_USER");

      // With zero values, or with more than one, _logonData stays null and enrich throws. Only
      // exactly one value yields a mapping.
      if (mappedUsers == null || mappedUsers.length == 0) {
        _emptyReasonCode = 1;
        _emptyReasonText =
            MessageFormat
                .format(
                    "Did not find backend user ID for the SAP reference system in logical attribute \"{0}\" "
                        + "(physical attribute \"{1}\") of user {2}.", new Object[] {
                        "REFERENCE_SYSTEM_USER",
                        getPhysicalRefSysMappingAttribute(),
                        UserMappingUtils.getLoggingStringForPrincipal(_principal)});
        _loc.infoT(method, _emptyReasonText);
      } else if (mappedUsers.length == 1) {
        String mappedUser = mappedUsers[0];

        /**
         * The mapped user is no "secret"...
         */
        Map readLogonData = new HashMap(1);
        readLogonData.put("user", mappedUser);
        _logonData = readLogonData;

        if (_loc.beInfo())
          _loc.infoT(
              method,
              "Found backend user ID \"{0}\" for the SAP reference system in logical attribute \"{1}\" "
                  + "(physical attribute \"{2}\") of user {3}.", new Object[] {mappedUser,
                  "REFERENCE_SYSTEM_USER", getPhysicalRefSysMappingAttribute(),
                  UserMappingUtils.getLoggingStringForPrincipal(_principal)});

        /**
         * A plain attribute value cannot be inherited, so it can never be an indirect mapping.
         */
        _indirectMappingSource = null;

      } else {

        // Reason code 3 marks multiple mapped IDs. It is stored only while warnings are loggable.
        if (_loc.beWarning()) {
          _emptyReasonCode = 3;
          _emptyReasonText =
              MessageFormat
                  .format(
                      "User {0} has multiple values for logical attribute {1} (physical attribute {2}) which contains the "
                          + "mapped user ID in the SAP reference system. Ignoring all values. Please make sure "
                          + "there is only one mapped backend user ID per user.", new Object[] {
                          UserMappingUtils.getLoggingStringForPrincipal(_principal),
                          "REFERENCE_SYSTEM_USER",
                          getPhysicalRefSysMappingAttribute()});
          InternalUMFactory.CATEGORY.warningT(_loc, method, _emptyReasonText);
        }
      }

      return;
    }

    /**
     * Retrieve the mapped user information in case the system is configured to take it from a user
     * attribute.
     */
    {
      String userAttributeContainingMapping =
          UserMappingUtils.getUserAttributeContainingX509Mapping(_system);

      if (_principal instanceof IUser && userAttributeContainingMapping != null) {

        String[] mappedUsers =
            _principal.getAttribute("com.sap.security.core.usermanagement",
                userAttributeContainingMapping);

        if (mappedUsers == null || mappedUsers.length == 0) {
          _emptyReasonCode = 1;
          _emptyReasonText =
              MessageFormat.format("Did not find backend user ID for the system \"{0}\" in logical attribute \"{1}\" "
                  + "of user {2}.", new Object[] {
                  UserMappingUtils.getLoggingStringForSystem(_system), userAttributeContainingMapping,
                  UserMappingUtils.getLoggingStringForPrincipal(_principal)});
          _loc.infoT(method, _emptyReasonText);
        } else if (mappedUsers.length == 1) {
          String mappedUser = mappedUsers[0];

          /**
           * The mapped user is no "secret"...
           */
          Map readLogonData = new HashMap(1);
          readLogonData.put("user", mappedUser);
          _logonData = readLogonData;

          if (_loc.beInfo())
            _loc.infoT(method, "Found backend user ID \"{0}\" for the system \"{1}\" "
                + "in logical attribute \"{2}\" of user {3}.", new Object[] {
                mappedUser, UserMappingUtils.getLoggingStringForSystem(_system),
                userAttributeContainingMapping,
                UserMappingUtils.getLoggingStringForPrincipal(_principal)});

          /**
           * A plain attribute value cannot be inherited, so it can never be an indirect mapping.
           */
          _indirectMappingSource = null;

        } else {

          if (_loc.beWarning()) {
            _emptyReasonCode = 3;
            _emptyReasonText =
                MessageFormat.format("User {0} has multiple values for logical attribute {1} which contains the mapped"
                    + " user ID in the system {2}. Ignoring all values. Please make sure there is only one "
                    + "mapped backend user ID per user.", new Object[] {
                    UserMappingUtils.getLoggingStringForPrincipal(_principal), userAttributeContainingMapping,
                    UserMappingUtils.getLoggingStringForSystem(_system)});
            InternalUMFactory.CATEGORY.warningT(_loc, method, _emptyReasonText);
          }
        }

        return;
      }
    }

    /**
     * Normal binary encrypted mapping:
     * <ol>
     * <li>Get the mapping data saved for the principal itself.</li>
     * <li>If there is none, search the parent groups and roles of the principal.</li>
     * <li>Deserialize and decrypt the data found.</li>
     * </ol>
     */

    final String key = UserMappingUtils.getMappingAttributeName(_system);

    byte[] logonDataBytes =
        _principal.getBinaryAttribute("$usermapping$", key);

    /**
     * If no mapping found for the principal itself, search its groups and roles.
     */
    if (logonDataBytes == null || logonDataBytes.length == 0)
      logonDataBytes = iterateThroughGroupsAndRoles();

    boolean logonDataFound = (logonDataBytes != null && logonDataBytes.length != 0);

    if (_loc.beInfo()) {
      if (logonDataFound) {
        if (_indirectMappingSource == null)
          _loc.infoT(method,
              "Found existing user mapping data for principal {0} and backend system {1}. "
                  + "It is a direct mapping, that means it has been saved for the principal itself "
                  + "and is not inherited from one of its parent principals.", new Object[] {
                  UserMappingUtils.getLoggingStringForPrincipal(_principal),
                  UserMappingUtils.getLoggingStringForSystem(_system)});
        else
          _loc.infoT(method,
              "Found existing user mapping data for principal {0} and backend system {1}. "
                  + "It is an indirect mapping, that means it is inherited from parent principal {2}.",
              new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal),
                  UserMappingUtils.getLoggingStringForSystem(_system),
                  UserMappingUtils.getLoggingStringForPrincipal(_indirectMappingSource)});
      } else
        _loc.infoT(method,
            "Did not find any existing logon data for principal {0} and backend system {1}, "
                + "neither for the principal itself nor for any of its parent principals.",
            new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal),
                UserMappingUtils.getLoggingStringForSystem(_system)});
    }

    if (logonDataFound) {
      // deserialize internally generated byte array
      Map readLogonData = deserializeMap(logonDataBytes);

      // decrypt the logon data, i.e. get at the password.
      // this handles weak crypt as well
      _logonData = handleEncryptedFields(readLogonData, MODE_UNWRAP, _principal.getUniqueID());

    } else {
      _emptyReasonCode = 1;
      _emptyReasonText = "No logon data found in principal attributes.";
    }
  }



  /**
   * Returns the name of the physical user attribute holding the mapped backend user ID for the SAP
   * reference system.
   * 
   * @return Attribute name or "(unknown)" in case the physical attribute name could not be read
   *         from the configuration.
   */
  private String getPhysicalRefSysMappingAttribute() {
    final String method = "getPhysicalRefSysMappingAttribute()";
    String physicalAttribute = null;

    try {
      DSConfigurationModel[] dsConfigModels =
          PrincipalDatabagFactory.getInstance().getRuntimeConfiguration();
      for (int i = 0; i < dsConfigModels.length; i++) {
        physicalAttribute =
            dsConfigModels[i].getPhysicalAttribute("USER", "$usermapping$",
                "REFERENCE_SYSTEM_USER");

        // The first data source whose physical name differs from the logical name wins. A name
        // equal to the logical one counts as unknown.
        if (physicalAttribute != null
            && !physicalAttribute.equals("REFERENCE_SYSTEM_USER"))
          break;
      }
    } catch (PersistenceException e) {
      if (_loc.beInfo())
        _loc.traceThrowableT(Severity.INFO, method,
            "Could not determine the physical attribute name for logical attribute \"{0}\". This is not critical because "
                + "that information is only used in log and trace messages.", new Object[] {"REFERENCE_SYSTEM_USER"}, e);
    }

    // The value "(unknown)" is used only in log text, so a missing configuration never stops a
    // save or a read.
    if (physicalAttribute == null || physicalAttribute.equals("REFERENCE_SYSTEM_USER")) {
      physicalAttribute = "(unknown)";
    }

    return physicalAttribute;
  }



  /**
   * Serializes Map to a byte array.
   * 
   * @param logonData is the logon Data to be stored
   * @return byte array representation of that Map
   * @throws IOException
   */
  private static byte[] serializeMap(Map logonData) throws IOException {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // The map is written as a single Java object. deserializeMap expects exactly that shape when
    // reading it back.
    ObjectOutputStream oos = new ObjectOutputStream(os);

    oos.writeObject(logonData);
    oos.flush();
    os.flush();

    byte[] mapBytes = os.toByteArray();

    /**
     * close out stream
     */
    oos.close();
    os.close();
    return mapBytes;
  }



  /**
   * Deserializes a Map from a byte array.
   * 
   * @param mapBytes byte array containing the serialized Map
   * @return the deserialized Map
   * @throws NullPointerException if the byte array is null
   * @throws IOException if an IOException occurrs at reading or deserializing the data
   */
  private Map deserializeMap(byte[] mapBytes) throws IOException {
    final String method = "deserializeMap(byte[])";
    if (mapBytes == null)
      throw new NullPointerException("Argument must not be null in deserializeMap");

    /**
     * Create in-memory instance of the Map
     */
    ByteArrayInputStream is = new ByteArrayInputStream(mapBytes);
    // The stream only resolves the classes accepted by isMappingDataClass, and it refuses every
    // proxy class. An unexpected type anywhere in the stored bytes therefore fails with
    // InvalidClassException, and no instance of it is created. Any type added to the saved map
    // must also be added to that list, or reading the data back will fail.
    ObjectInputStream ois = new ObjectInputStream(is) {
      protected Class resolveClass(ObjectStreamClass desc) throws IOException,
          ClassNotFoundException {
        if (!isMappingDataClass(desc.getName())) {
          throw new InvalidClassException(desc.getName(),
              "Unexpected class in user mapping data");
        }
        return super.resolveClass(desc);
      }

      protected Class resolveProxyClass(String[] interfaces) throws IOException,
          ClassNotFoundException {
        throw new InvalidClassException("Unexpected proxy class in user mapping data");
      }
    };

    Map logonData = null;

    try {
      logonData = (Map) ois.readObject();
    } catch (ClassNotFoundException e) {
      _loc.traceThrowableT(Severity.ERROR, method,
          "Could not deserialize user mapping data for principal {0} and system {1}.",
          new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal),
              UserMappingUtils.getLoggingStringForSystem(_system)},
          e);
      // The ClassNotFoundException is reported as an IOException, so callers only have to handle
      // the I/O path.
      throw new IOException(new StringBuffer().append("").append(e).toString());
    }

    /**
     * close out stream
     */
    ois.close();
    is.close();
    return logonData;
  }



  /**
   * Checks whether the given class name belongs to the types that make up serialized logon data.
   *
   * @param className name of the class as found in the serialized stream
   * @return true if the class may appear in serialized logon data
   */
  private static boolean isMappingDataClass(String className) {
    // This is the complete list of types that readObject may resolve: the two map classes, String,
    // and byte array ("[B", the JVM name for byte[]). Saved maps hold String keys with String or
    // byte[] values, so nothing else should appear in the stream.
    return "java.util.HashMap".equals(className) || "java.util.Hashtable".equals(className)
        || "java.lang.String".equals(className) || "[B".equals(className);
  }



  /**
   * Searches the parent groups and, for users, the roles of the principal for user mapping data.
   * 
   * The first mapping data found will be taken.
   * 
   * If no such data is found, this method returns <code>null</code>.
   * 
   * @return the first mapping data found in the groups or roles of the principal
   */
  private byte[] iterateThroughGroupsAndRoles() {
    final String method = "iterateThroughGroupsAndRoles()";

    byte[] result = null;

    /**
     * First search the parent groups.
     *
     * @see #recursiveUserMappingSearch(IPrincipal,String)
     */
    String attributeName = UserMappingUtils.getMappingAttributeName(_system);

    result = recursiveUserMappingSearch(_principal, attributeName);

    if (result != null)
      return result;

    /**
     * Else: Search in roles. Only users can have roles.
     */
    IRoleFactory roleFactory = UMFactory.getRoleFactory();

    if (_principal instanceof IUser) {
      IUser user = (IUser) _principal;
      // Roles are searched only after no parent group has data, and only for users. Roles that
      // cannot be loaded are skipped.
      Iterator roles = user.getRoles(false);
      IRole role = null;
      while (roles.hasNext()) {
        // uid is the uniqueID of a role
        String uid = (String) roles.next();

        /**
         * If we do not find that role continue to search through available roles.
         */
        try {
          // only the user mapping attribute of the role is requested
          AttributeList attrlist = new AttributeList(false);
          // Only the mapping attribute for this system is requested when each role is loaded.
          attrlist.addAttribute("$usermapping$", attributeName, 2);
          role = roleFactory.getRole(uid, attrlist);
        } catch (UMException uex) {
          if (_loc.beInfo())
            _loc.traceThrowableT(
                Severity.INFO,
                method,
                "While searching the roles of principal {0} for user mapping data for backend system {1}, "
                    + "role \"{2}\" could not be retrieved. Maybe it has been deleted in the meanwhile?", new Object[] {
                    UserMappingUtils.getLoggingStringForPrincipal(_principal),
                    UserMappingUtils.getLoggingStringForSystem(_system), uid},
                uex);
          continue;
        }

        result =
            ((IPrincipal) role).getBinaryAttribute("$usermapping$",
                attributeName);

        /**
         * Exit loop by returning result.
         */
        if (result != null) {
          // The first role with data becomes the indirect source, so isMappingDirect returns
          // false.
          _indirectMappingSource = role;

          return result;
        }
      }
    }

    return null;
  }



  /**
   * Searches the user mapping attribute identified by systemKey in the given principal (unless it
   * is the principal of this object) and recursively in all of its parent groups.
   * 
   * The first mapping data found will be taken.
   * 
   * @param principal the principal where we start the search
   * @param systemKey the attribute which we try and retrieve
   * @return the first mapping data found or null
   */
  private byte[] recursiveUserMappingSearch(IPrincipal principal, String systemKey) {

    final String method = "recursiveUserMappingSearch(IPrincipal, String)";
    byte[] result = null;

    // The starting principal's own attribute was already read by getLogonDataForSystem, so it is
    // skipped here and only its parents are searched.
    if (principal != _principal) {
      result =
          principal.getBinaryAttribute("$usermapping$", systemKey);
      if (result != null) {
        _indirectMappingSource = principal;

        return result;
      }
    }

    /**
     * Get the parent groups depending on the principal type (user, group or user account).
     */
    Iterator groups = null;
    IGroup principalAsGroup = null;

    if (principal instanceof IUser) {
      groups = ((IUser) principal).getParentGroups(false);
    } else if (principal instanceof IGroup) {
      principalAsGroup = (IGroup) principal;
      groups = principalAsGroup.getParentGroups(false);
    } else if (principal instanceof IUserAccount) {
      groups = ((IUserAccount) principal).getParentGroups(false);
    } else
      groups = null;
    /**
     * Stop the recursion at the super groups, because they can never contain user mapping data.
     */
    if (principalAsGroup != null
        && (principalAsGroup.equals("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE")
            || principalAsGroup.equals("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS") || principalAsGroup
            .equals("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users"))) {
      return null;
    }

    IGroupFactory groupFactory = UMFactory.getGroupFactory();
    IGroup nextGroup = null;
    // The loop stops at the first group in the hierarchy that yields data, searching depth first
    // in iterator order.
    while (groups != null && groups.hasNext() && result == null) {
      //uniqueIDs of groups
      String uid = (String) groups.next();

      /**
       * Prevent infinite recursion when there are multiple paths in the hierarchy.
       */
      if (preventRecursion(uid))
        continue;

      try {
        nextGroup = groupFactory.getGroup(uid);
      } catch (UMException uex) {
        if (_loc.beInfo())
          _loc.traceThrowableT(
              Severity.INFO,
              method,
              "While searching the groups of principal {0} for user mapping data for backend system {1}, "
                  + "group \"{2}\" could not be retrieved. Maybe it has been deleted in the meanwhile?", new Object[] {
                  UserMappingUtils.getLoggingStringForPrincipal(_principal),
                  UserMappingUtils.getLoggingStringForSystem(_system), uid},
              uex);
        continue;
      }
      result = recursiveUserMappingSearch(nextGroup, systemKey);
    }

    return result;
  }



  /**
   * Puts an id on the <code>_recursionBlocker</code> and returns <code>true</code> if that id
   * already occurred on the blocker or returns <code>false</code> if the given id is new.
   * 
   * @param principalid principal id to insert to recursion blocker
   * @return <code>true</code> if the given id already occurred on the <code>_recursionBlocker</code>
   *         or <code>false</code> if that id is new.
   */
  private boolean preventRecursion(String principalid) {
    if (_recursionBlocker.contains(principalid))
      return true;
    else
      _recursionBlocker.add(principalid);

    return false;
  }



  /**
   * Returns true if mapping has been saved for this principal itself, without inheritance of user
   * mapping data.
   * 
   *
   * @see #getSourceOfIndirectMapping()
   */
  public boolean isMappingDirect() {
    return _indirectMappingSource == null;
  }



  /**
   * Returns the principal from which the mapping was inherited. May return <code>null</code>.
   * 
   *
   * @see #isMappingDirect()
   */
  public IPrincipal getSourceOfIndirectMapping() {
    return _indirectMappingSource;
  }



  /**
   * Saves the existing logon data again, e.g. to convert it to another encryption level. If there
   * is no logon data, it has no effect.
   *
   * @throws UMException
   */
  public void renewSavedData() throws UMException {
    final String method = "renewSavedData()";
    // The data is saved again without credential verification. For the reference system, the code
    // permission check still applies.
    if (_logonData != null)
      saveLogonDataInternal(_logonData, false); // no credential verification performed.
    else if (_loc.beInfo())
      _loc.infoT(method,
          "Attempted to renew saved user mapping data for principal {0} and backend system {1} "
              + "(that means to read existing data and save it again; used for conversion issues between different encryption levels) "
              + "although there is no existing mapping data. Ignoring the request to renew the data.", new Object[] {
              UserMappingUtils.getLoggingStringForPrincipal(_principal),
              UserMappingUtils.getLoggingStringForSystem(_system)});
  }



  /**
   * @return the mapping data or <code>null</code> if there is none
   */
  public Map getRawMappingData() {
    return _logonData;
  }



  /**
   * 
   * @return a text for reason of invalid mapping data or null if there is no error. See
   *         {@link com.sap.security.api.umap.NoLogonDataAvailableException}.
   */
  public String getEmptyReasonText() {
    return _emptyReasonText;
  }



  /**
   * 
   *
   * @return an error code for the error or zero if no error has occurred
   */
  public int getEmptyReasonCode() {
    return _emptyReasonCode;
  }



  /**
   * Returns the "system name" of the system for which we received the mapping information. This
   * field is used in auditing.
   *
   * @return the name of the system to be audited.
   */
  String getSystemNameForAudit() {
    return _systemNameForAudit;
  }



  /**
   * Flag that indicates if strong encryption was used by the last en- or decryption.
   * 
   *
   * @return true if strong encryption was used
   */
  boolean usesStrongEncryption() {
    return _usesStrongEncryption;
  }



  /**
   * For the reference system: checks that the caller is permitted to save the user mapping.
   */
  private void checkCodeAuthorizationOnSave() {
    if (_isMasterSystem) {
      // No check is made when UMFactory supplies no SecurityManager.
      SecurityManager secm = UMFactory.getSecurityManager();
      if (secm != null) {
        Permission p =
            new ProtectedCallPermission(
                "com.sap.security.core.umap.imp.UserMappingDataImp", "saveLogonData");
        secm.checkPermission(p);
      }
    }
  }



  /**
   * Returns a fully initialized EncryptedFieldBlob or Base64EncodedFieldBlob instance depending on
   * the current system configuration or the stored data.
   * 
   * Warning: This method might set some internal Usermapping state variables, among them the
   * _usesStrongEncryption variable. Hence, caution is needed when using it!
   * 
   *
   * @param data the data which is to be encrypted or decrypted, depending from the mode parameter
   * @param plausiValue the value that is stored together with the password and which can be
   *        compared (optionally) with a given value; this is used to check if we decrypt with the
   *        appropriate key
   * @param mode the mode in which the object should be initialized; true for encryption, false for
   *        decryption
   * @return a persistence ready AbstractEncryptedFieldBlob instance
   * @throws InvalidCryptoModeException if the crypto mode which has been passed to this object is
   *         invalid and cannot be used for en- / decryption.
   * @throws UMException if weakly encrypted data must not be read or the key for strongly encrypted
   *         data is missing.
   */
  private AbstractEncryptedFieldBlob getEncryptedFieldBlob(byte[] data, String plausiValue,
      boolean mode) throws UserMapping.InvalidCryptoModeException, UMException {
    final String method = "getEncryptedFieldBlob(byte[], String, boolean)";

    /**
     * Use the data structure which represents the current configuration for encrypted fields.
     */
    if (mode) {
      // On encryption the blob type follows the current crypto mode: mode 10 gives a Base64 blob,
      // and every other mode gives an EncryptedFieldBlob. The choice also sets
      // _usesStrongEncryption, which saveLogonDataInternal reads afterwards to decide whether to
      // write the weak-crypto flag.
      int cryptoMode = UserMapping.getCryptoMode();

      if (cryptoMode == UserMapping.CRYPTO_MODE_WEAK) {
        _usesStrongEncryption = false;
        return new Base64EncodedFieldBlob(data, plausiValue, true);
      }

      _usesStrongEncryption = true;
      return new EncryptedFieldBlob(data, plausiValue, true);
    }

    /**
     * If the data is a base64 encoded Blob, one has to check if it is acceptable to load this
     * object instance.
     */
    if (data.length >= BASE64_ID.length && startsByteArrayWith(data, BASE64_ID)) {
      // When the crypto mode is 30, reading a weakly encoded entry is refused, and the reason is
      // kept so the caller can report it.
      if (UserMapping.getCryptoMode() == UserMapping.CRYPTO_MODE_STRONG) {
        _emptyReasonCode = 2;
        _emptyReasonText =
            MessageFormat.format("Strong cryptography for user mapping entries has been enabled, but there is a "
                + "weakly encrypted mapping for principal {0} and backend system {1}. For security reasons you should "
                + "replace that entry by a new (encrypted) one by entering the mapping data again.", new Object[] {
                UserMappingUtils.getLoggingStringForPrincipal(_principal),
                UserMappingUtils.getLoggingStringForSystem(_system)});

        InternalUMFactory.CATEGORY.warningT(_loc, method, _emptyReasonText);

        throw new UMException("Mapping is weakly encrypted, but configuration requires strong encryption");
      }

      /**
       * Remove the identifying prefix from the data.
       */
      byte[] tmp = new byte[data.length - BASE64_ID.length];
      System.arraycopy(data, BASE64_ID.length, tmp, 0, tmp.length);
      data = tmp;

      _usesStrongEncryption = false;
      return new Base64EncodedFieldBlob(data, plausiValue, false);
    }

    /**
     * Strongly encrypted data cannot be decrypted without a key.
     */
    if (_key == null) {
      _emptyReasonCode = 8;
      _emptyReasonText =
          MessageFormat.format("User mapping data for principal {0} and backend system {1} cannot be decrypted. It has "
              + "been saved with strong encryption, but the cryptographic key which is necessary to decrypt the data "
              + "is missing. Please check log and trace for hints why the key is missing.", new Object[] {
              UserMappingUtils.getLoggingStringForPrincipal(_principal),
              UserMappingUtils.getLoggingStringForSystem(_system)});
      InternalUMFactory.CATEGORY.warningT(_loc, method, _emptyReasonText);
      throw new UMException("Cannot decrypt strongly encrypted mapping because the crypto key is missing.");
    }

    _usesStrongEncryption = true;
    return new EncryptedFieldBlob(data, plausiValue, false);
  }



  /**
   * Checks if the data in the byte array source starts with the data of reference as member
   * entries. It does not start with the data in reference if it is all in all shorter.
   * 
   *
   * @param source the source byte array
   * @param reference the reference byte array
   * @return True, if the source starts with the reference array.
   */
  private boolean startsByteArrayWith(byte[] source, byte[] reference) {
    // A source shorter than the reference never matches. An empty reference matches any source.
    if (source.length < reference.length)
      return false;

    for (int i = 0; i < reference.length; ++i) {
      if (source[i] != reference[i])
        return false;
    }

    return true;
  }



  /**
   * Add the prefix at the beginning of the bytes array. If the array is null an exception will be
   * thrown.
   * 
   * @param bytes the byte array to which the prefix will be added
   * @param prefix the byte array which is added to the beginning of the byte array
   * @return The bytes with prefix.
   */
  private static byte[] addPrefixToBytes(byte[] bytes, byte[] prefix) {
    // The result length is the data length plus the prefix length. For example, 20 bytes of data
    // with the 7-byte prefix give 27 bytes, with the prefix in bytes 0 to 6.
    byte[] tmp = new byte[bytes.length + BASE64_ID.length];

    System.arraycopy(prefix, 0, tmp, 0, BASE64_ID.length);
    System.arraycopy(bytes, 0, tmp, BASE64_ID.length, bytes.length);

    return tmp;
  }



  /**
   * Checks whether the given user mapping data can be used for logon against the backend. The
   * authentication check is performed using a JCO logon to this object's system.
   * 
   *
   * @param logonData A map with mapped user and mapped password.
   * @throws AuthenticationFailedException
   */
  private void verifyCredentials(Map logonData) throws AuthenticationFailedException {
    final String method = "verifyCredentials(Map)";

    String mappedUser = (String) logonData.get("user");
    String mappedPassword = (String) logonData.get("mappedpassword");

    /**
     * If user or password are empty, we can skip the test and throw an authentication exception.
     */
    if (mappedUser == null || mappedPassword == null) {
      if (_loc.beInfo())
        _loc.infoT(method,
            "The newly entered mapped user ID and/or mapped password for principal {0} and backend system {1} is/are "
                + "empty. Verification of the credentials is not possible, so the credentials are considered incorrect.", new Object[] {
                UserMappingUtils.getLoggingStringForPrincipal(_principal),
                UserMappingUtils.getLoggingStringForSystem(_system)});
      throw new AuthenticationFailedException("Mapped user ID and/or password empty");
    }

    /**
     * Create JCO properties for a client connection.
     */
    Properties jcoProperties = new Properties();

    if (_loc.beInfo())
      _loc.infoT(method,
          "Collecting JCO system properties for verification of mapped backend credentials for principal {0} against backend "
              + "system {1}.", new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal),
              UserMappingUtils.getLoggingStringForSystem(_system)});

    /**
     * Add all the properties of this system to the list of JCO properties, but omit invalid values.
     */
    Enumeration attributeNamesEnum = _system.getAttributeNames();
    while (attributeNamesEnum.hasMoreElements()) {
      String key = (String) attributeNamesEnum.nextElement();
      String value = _system.getAttribute(key);

      if (key == null || value == null) {
        if (_loc.beDebug())
          _loc.debugT(method, "System {0} has an invalid attribute: \"{1}\" = \"{2}\"", new Object[] {
              UserMappingUtils.getLoggingStringForSystem(_system), key, value});
        continue;
      }

      jcoProperties.setProperty(key, value);
    }

    /**
     * All UME-specific properties must not be used for JCO connections in order to avoid errors.
     */
    jcoProperties.remove("logonmethod");
    jcoProperties.remove("usermappingtype");
    jcoProperties.remove("AuthenticationTicketType");
    jcoProperties.remove("usermappingfields");

    if (_loc.beInfo())
      _loc.infoT(
          method,
          "JCO system properties used for verification of mapped credentials for principal {0} and "
              + "backend system {1}: {2}",
          new Object[] {
              UserMappingUtils.getLoggingStringForPrincipal(_principal),
              UserMappingUtils.getLoggingStringForSystem(_system), jcoProperties});

    /**
     * Add the mapped user and password.
     */
    jcoProperties.setProperty("jco.client.user", mappedUser);
    jcoProperties.setProperty("jco.client.passwd", mappedPassword);

    JCO.Client jco = JCO.createClient(jcoProperties);

    try {

      /**
       * Verify the user mapping by performing a logon.
       */
      jco.connect();

      /**
       * If everything worked fine, we disconnect from the backend and proceed.
       */
      jco.disconnect();

      if (_loc.beInfo())
        _loc.infoT(method, "Successfully verified mapped credentials for principal {0} " + "and backend system {1} using a JCO "
            + "test connection.", new Object[] {UserMappingUtils.getLoggingStringForPrincipal(_principal),
            UserMappingUtils.getLoggingStringForSystem(_system)});

    } catch (JCO.Exception e) {
      /**
       * Anything other than a logon error gives no conclusion whether the mapped user / password
       * are correct.
       */
      if (e.getGroup() == JCO.Exception.JCO_ERROR_LOGON_FAILURE) {
        _loc.traceThrowableT(
            Severity.INFO,
            method,
            "Verification of mapped credentials for principal {0} and backend system {1} failed because "
                + "a test logon with the entered mapped user ID \"{2}\" and mapped password was rejected. "
                + "Please check the user ID and password for typing errors.", new Object[] {
                UserMappingUtils.getLoggingStringForPrincipal(_principal),
                UserMappingUtils.getLoggingStringForSystem(_system),
                jcoProperties.getProperty("jco.client.user")},
            e);
        throw new AuthenticationFailedException(e, "Invalid mapped user / password.");
      } else {
        // Remove password from properties so that it does not appear in the trace.
        jcoProperties.remove("jco.client.passwd");
        _loc.traceThrowableT(
            Severity.ERROR,
            method,
            "Verification of mapped credentials for principal {0} and backend system {1} failed, most likely because the "
                + "backend system could not be contacted. Please check the exception for additional information and "
                + "adjust the JCO connection properties of the system, if necessary.\n"
                + "JCO properties (password excluded): {2}", new Object[] {
                UserMappingUtils.getLoggingStringForPrincipal(_principal),
                UserMappingUtils.getLoggingStringForSystem(_system), jcoProperties},
            e);
        throw new AuthenticationFailedException(e, "Test connection failed.");
      }
    }
  }



  /**
   * Returns a new Map that contains all entries of the given logonData except those that contain
   * sensitive data, i.e. the user's password.
   * 
   *
   * @param logonData The original logon data.
   * @return The uncritical logon data, that is all logon data except passwords.
   */
  private static Map getUncriticalLogonData(Map logonData) {

    // A copy is made so that the caller's map keeps its passwords.
    Map logLogonData = new HashMap(logonData.size());

    logLogonData.putAll(logonData);

    logLogonData.remove("mappedpassword");
    logLogonData.remove("jco.client.passwd");
    logLogonData.remove("jco.client.passwd");

    return logLogonData;
  }


  /**
   * This resolves a class by name and turns a missing class into NoClassDefFoundError during
   * static initialisation.
   */
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
     }
    catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
