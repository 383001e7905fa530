package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import com.sap.security.core.util.imp.PasswordHash;
import com.sap.security.core.util.imp.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * DataSource implementation using text files to store principal databags. The
 * location of the 'database' can be specified through the private attribute
 * or the property ume.textfile.root_path
 */
public class TextFilePersistence extends DataSourceBaseImplementation implements
        IDataSource {

    /**
     * Version of the class
     */
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/TextFilePersistence.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    public static final String DEFAULT_TEXTFILE_CACHING_TIME = "ume.cache.datasource.textfile.default_caching_time";

    public static final String INITIAL_TEXTFILE_CACHE_SIZE = "ume.cache.datasource.textfile.initial_cache_size";

    public static final String ROOT_PATH = "ume.textfile.root_path";

    /**
     * Suffix for the data file in the persistence
     */
    private final static String DATAFILE_EXTENSION = ".dat";

    /**
     * Separator between the parts of a line header: <br>
     * name-space ~ attribute name ~ data type <br>
     */
    private final static String PERSISTENCE_INLINE_SEPARATOR = "~";

    /**
     * Separator for multiple values of one line <br>
     * data ~ data ~ data <br>
     */
    private final static String PERSISTENCE_MULITVALUE_SEPARATOR = "~";

    /**
     * Separator for the parts of the object name
     */
    private final static String OBJECTNAME_SEPARATOR = "_";

    /**
     * Datatypes to be stored in the persistence file
     */
    private final static String PERSISTENCE_DATA_TYPE_STRING = "STRING";

    private final static String PERSISTENCE_DATA_TYPE_BLOB = "BLOB";

    private Hashtable lockedObjects;

    private String datasourceRootPath;

    private ICache mCache;

    private boolean humanReadableStorage;

    private static IUMTrace mTrace;

    public TextFilePersistence() {
        // create own trace object
        TextFilePersistence.mTrace = InternalUMFactory
                .getTrace(VERSIONSTRING);
        if (mTrace.bePath()) {
            mTrace.entering("constructor");
        }

        if (mTrace.bePath()) {
            mTrace.exiting("constructor");
        }
    }

    /**
     * Checks a logon with user id and password or with a client certificate
     * against the accounts stored in this data source.
     */
    public boolean
            checkCredentials(final IPersistenceMap credentials)
                    throws PersistenceException {
        if (mTrace.bePath()) {
            // the credentials contain the password and are not traced
            mTrace.entering("checkCredentials");
        }
        // check if data source is initialized
        String errorMessage;
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        // Find out if this DS should be searched
        final String[] dsToSearch = (String[]) credentials
                .get("dataSourceIDs");
        // A null list means every data source is searched; with a list, this one must be in it.
        if (null != dsToSearch) {
            boolean found = false;
            final int dsCount = dsToSearch.length;

            for (int k = 0; (k < dsCount) && !found; k++) {
                if (this.getId().equals(dsToSearch[k])) {
                    found = true;
                }
            }

            // if DS is not in the list of data sources to search => return
            if (!found) {
                return false;
            }
        }

        final X509Certificate cert = (X509Certificate) credentials
                .get("javax.servlet.request.X509Certificate");
        // Both credentials can be present; the user and password path then takes precedence.
        final boolean certLogon = (cert != null);
        final String login = (String) credentials.get("j_user");
        final String password = (String) credentials
                .get("j_password");

        final boolean u_pwdLogon = (login != null);

        // firstly: check if the DS is responsible for the requested
        // attribute name spaces/names
        // to save search processing

        // check if certhash is accessible for current context (resource
        // adapter)
        if (!(this.feelsResponsible("com.sap.security.core.usermanagement",
                "certificatehash")
                && this
                        .feelsResponsible(
                                "com.sap.security.core.usermanagement",
                                "javax.servlet.request.X509Certificate"))
                && certLogon) {
            if (mTrace.bePath()) {
                mTrace.exiting("checkCredentials", new Boolean(
                        false));
            }
            return false;
        }

        // check if username is accessible for current context (resource
        // adapter)
        if (!(this.feelsResponsible("com.sap.security.core.usermanagement",
                "j_user")
                && this.feelsResponsible(
                        "com.sap.security.core.usermanagement",
                        "j_password"))
                && u_pwdLogon) {
            if (mTrace.bePath()) {
                mTrace.exiting("checkCredentials", new Boolean(
                        false));
            }
            return false;
        }

        // A logon ID without a password is rejected before any file is read.
        if (u_pwdLogon && (password == null)) {
            if (mTrace.bePath()) {
                mTrace.exiting("checkCredentials", new Boolean(
                        false));
            }
            return false;
        }

        if (!u_pwdLogon && !certLogon) {
        	// nothing to do here for TextFileDS
        	if (mTrace.bePath()) {
        		mTrace.exiting("checkCredentials", new Boolean(
                        false));
        	}
        	return false;
        }

        // searches through all objects in the persistence
        ISearchCriteria mySearchCriteria = null;

		if (u_pwdLogon) {
			// A password logon searches accounts by j_user with case-insensitive equals; a
			// certificate logon is used only when no j_user is given.
			mySearchCriteria = new SearchCriteria(false, "UACC");
			mySearchCriteria.addEqualsElement("com.sap.security.core.usermanagement",
									   "j_user", 
									   login, 
									   false);
		}

		if (certLogon && !u_pwdLogon) {
			mySearchCriteria = new SearchCriteria(false, "UACC");
			try {
				mySearchCriteria.addEqualsElement(
								   "com.sap.security.core.usermanagement", 
								   "certificatehash", 
								   Base64.encode(Util.createMD5HashValue(cert
										.getEncoded())), 
								   true);
			} catch (CertificateEncodingException cee) {
				throw new PersistenceException(cee);
			}
		}

		// found the File Directory for the principal type we want to check for
		File searchDir = new File(this.datasourceRootPath + File.separator
				+ "UACC");

		IPersistenceCollection results = new PersistenceCollection();
		boolean result = false;
		
		// do the search
		doSearch(searchDir, mySearchCriteria, results); 
		
		if (results != null && results.size() > 0) {
			// now get the account id from the first account found
    		String accoutId = (String) results.iterator().next();

    		if (u_pwdLogon) {
				// and get from the account info all j_password attribute values
				IInternalPrincipalDatabag db = new PrincipalDatabag (accoutId);
				this.populatePrincipalDatabag(db, "com.sap.security.core.usermanagement", "j_password");

				// only the first j_password value is checked
				IPersistenceCollection passwordHashs = db.getValues("com.sap.security.core.usermanagement", "j_password");
    			
				// Only the first stored j_password value is checked; an account without a stored
				// hash fails the logon.
				if (passwordHashs != null && passwordHashs.size() > 0){
	    			String passwordHash = (String) passwordHashs.iterator().next();
	    			if (passwordHash != null){
	    				// checking the hash that fit's my entered password
	    				result = new PasswordHash(login, password).checkHash(passwordHash);
	    			}
    			}
    		}

    		if (certLogon && !u_pwdLogon) {
				// a certificate logon needs no password check
				result = true;
			}
        }
		    	
        if (mTrace.bePath()) {
            mTrace.exiting("checkCredentials", new Boolean(result));
        }

        return result;
    }

    /**
     * Initialize the data source <br>
     * Check and create the root path entries <br>
     * Create the cache *
     *
     * @param dsConf
     *            configuration <br>
     * @throws PersistenceException
     *             <br>
     */
    public void init(final DSConfigurationModel dsConf)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("init", new Object[] { dsConf });
        }

        super.init(dsConf);

        // create trace object
        TextFilePersistence.mTrace = InternalUMFactory
                .getTrace(VERSIONSTRING);

        // get root path from config object
        String rootPath = dsConf.getPrivateAttributeFileValue("ume.textfile.root_path");
        if (rootPath == null) {
        	// not configured for the data source - use the global property, default is the current directory
        	rootPath = UMFactory.getProperties().getFile("ume.textfile.root_path", ".");
        }
            
        // human readable storage is default is true!
        try {
        	// The storage mode must match the mode the files were written in, because keys and
        	// values are only decoded in the configured mode.
        	this.humanReadableStorage = dsConf.getPrivateAttributeBooleanValue("humanReadableStorage");
        } catch (PersistenceException pex) {
        	if (mTrace.beInfo()) {
    			mTrace.infoT("init", "Private property humanReadableStorage not found, using default: true!", pex);
        	}
        	
        	this.humanReadableStorage = true;
        }
        
        if (mTrace.beInfo()) {
			mTrace.infoT("init", "RootPath for TextFilePersistence is: "
					+ rootPath);
		}

        // check root path
        File rootPathFile = new File(rootPath);
        boolean fileOk = rootPathFile.exists() && rootPathFile.isDirectory();
        
        // The lookup of a property name that is never set returns the given default, so this only
        // re-resolves rootPath through getFile.
        if (!fileOk) {
        	// root path is not there - fall back to the default location
        	
        	rootPath = UMFactory.getProperties().getFile(
        								"this-file-doesnt-exist-use-default", 
        								rootPath);
		
            if (mTrace.beInfo()) {
    			mTrace.infoT("init", "RootPath for TextFilePersistence is: "
    					+ rootPath);
    		}
        	
        	rootPathFile = new File(rootPath);
        	fileOk = rootPathFile.exists() && rootPathFile.isDirectory();
        }

        if (fileOk) {
            try {
                // The canonical path is stored because getUniqueIdFromObjectFile cuts the type out
                // of the file paths by the length of this prefix.
                this.datasourceRootPath = rootPathFile.getCanonicalPath();
            } catch (final IOException ioex) {
                throw new PersistenceException(ioex);
            }

            // check for the path that are required
            File principalDir;

            // A directory is created for every principal type the data source is home for, maps
            // attributes for or is responsible for; the result of mkdirs is not checked.
            Enumeration enHome = dsConf.getHomeFor().elements();
            while (enHome.hasMoreElements()) {
                principalDir = new File(this.datasourceRootPath
                        + File.separator
                        + ((DSPrincipalModel) enHome.nextElement())
                                .getType());

                if (!principalDir.exists()) {
                    principalDir.mkdirs();
                }
            }

            Enumeration enAttributeMapping = dsConf.getAttributeMapping().elements();
            while (enAttributeMapping.hasMoreElements()) {
                principalDir = new File(this.datasourceRootPath
                        + File.separator
                        + ((DSPrincipalModel) enAttributeMapping.nextElement())
                                .getType());

                if (!principalDir.exists()) {
                    principalDir.mkdirs();
                }
            }

            Enumeration enResponsible = dsConf.getResponsibleFor().elements();
            while (enResponsible.hasMoreElements()) {
                principalDir = new File(this.datasourceRootPath
                        + File.separator
                        + ((DSPrincipalModel) enResponsible.nextElement())
                                .getType());

                if (!principalDir.exists()) {
                    principalDir.mkdirs();
                }
            }

            this.lockedObjects = new Hashtable();

            // get number of cache slots
            final IUMParameters props = UMFactory
                    .getProperties();
            // -1 means not set for this source; the global property is used then, with -1 and 500
            // as defaults.
            int maxLifeTime = dsConf.getPrivateAttributeIntValue(DEFAULT_TEXTFILE_CACHING_TIME);
            if (maxLifeTime == -1) {
            	maxLifeTime = props.getNumber(DEFAULT_TEXTFILE_CACHING_TIME, -1);
            }

            int initialSize = dsConf.getPrivateAttributeIntValue(INITIAL_TEXTFILE_CACHE_SIZE);
            if (initialSize == -1) {
            	initialSize = props.getNumber(INITIAL_TEXTFILE_CACHE_SIZE, 500);
            }

            this.mCache = InternalUMFactory.getCache(4,
                    initialSize, maxLifeTime, this.getClass().getName()
                            + "_mCache", false);

            // Set only after the cache and the lock table exist; every public method checks this
            // flag first.
            this.isInitialized = true;
        } else {
            final String errorMessage = "Given rootPath is not existing or is not a directory!";
            throw new PersistenceException(errorMessage);
        }

        if (mTrace.bePath()) {
            mTrace.exiting("init");
        }
    }

    /**
     * Initialize multiple PrincipalDatabags with a collection of
     * InternalPrincipalDatabags <br>
     * Data source has to determine which PrincipalDatabags that it is home for
     * <br>
     *
     * @param principals
     *            InternalPrincipalDatabags to initialize <br>
     * @return the initialized PrincipalDatabags <br>
     * @throws PersistenceException
     *             for all error exceptions <br>
     */
    public IInternalPrincipalDatabag[] initPrincipalDatabags(
            final IInternalPrincipalDatabag[] principals)
            throws PersistenceException {

        if (mTrace.bePath()) {
            mTrace.entering("initPrincipalDatabags",
                    new Object[] { principals });
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        final int size = principals.length;
        for (int i = 0; i < size; i++) {
            // test input
            if ((principals[i] == null)
                    || !this.isHomeForPrincipalDatabag(principals[i])) {
                continue;
            }

            this.populatePrincipalDatabag(principals[i], null);
        }

        if (mTrace.bePath()) {
            mTrace.exiting("initPrincipalDatabags", principals);
        }

        return principals;
    }

    /**
     * Populates the attributes for all principals in the input. Only
     * principals, which return <code>true</code> for
     * <code>isHomeForPrincipalDatabag</code>, are populated.
     *
     * <code>populateAttributes</code> is not evaluated; all stored
     * attributes are populated.
     *
     * @param principals -
     *            contains all principals to be populated.
     * @param populateAttributes -
     *            not evaluated by this data source.
     * @throws PersistenceException -
     *             always for errors that should not occur. For example when
     *             the data file cannot be read.
     */
    public void populatePrincipalDatabags(
            final IInternalPrincipalDatabag[] principals,
            final AttributeList populateAttributes)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace
                    .entering("populatePrincipalDatabags", new Object[] {
                            principals, populateAttributes });
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        final int size = principals.length;
        for (int i = 0; i < size; i++) {
            // test input
            if ((principals[i] == null)
                    || !this.isHomeForPrincipalDatabag(principals[i])) {
                continue;
            }

            this.populatePrincipalDatabag(principals[i], null);
        }

        if (mTrace.bePath()) {
            mTrace.exiting("populatePrincipalDatabags", principals);
        }
    }

    /**
     * Same as populatePrincipalDatabags, but for only one principal. All
     * stored attributes are populated; populateAttributes is not evaluated.
     *
     * @param principal
     * @param populateAttributes -
     *            not evaluated by this data source.
     * @throws PersistenceException -
     *             same as for populatePrincipalDatabags().
     */
    public void populatePrincipalDatabag(
            IInternalPrincipalDatabag principal,
            final AttributeList populateAttributes)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("populatePrincipalDatabag", new Object[] {
                    principal, populateAttributes });
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        // Principals outside this source's responsibility are left untouched, without empty
        // values.
        if (!this.feelsResponsible(principal)) {
            if (mTrace.bePath()) {
                mTrace.exiting("populatePrincipalDatabag", principal);
            }

            // don't set NullValues for attributes
            return;
        }

        final String dataFileName = this
                .calculateObjectFileName(principal.getUniqueID());

        // A cached Properties is used even if the file has been deleted since then; the existence
        // check below only runs on a cache miss.
        Properties object = (Properties) this.mCache.get(dataFileName);
        if (object == null) {
            if (!this.principalDatabagExists(principal)) {
                // Setting the parameter to null changes only the local reference, not the caller's
                // databag; the method just returns without adding values.
                if (this.isHomeForPrincipalDatabag(principal)) {
                    principal = null;
                }

                // don't set NullValues for attributes
                return;
            }

            object = new Properties();
            try {
                final FileInputStream fis = new FileInputStream(dataFileName);
                object.load(fis);
                fis.close();

                this.mCache.put(dataFileName, object);
            } catch (final FileNotFoundException fnfex) {
                errorMessage = "Objectfile " + dataFileName
                        + " not found: " + fnfex.getMessage();
                if (mTrace.beInfo()) {
                    mTrace.infoT("populatePrincipalDatabag",
                            errorMessage, fnfex);
                }
                // Do nothing because there are no values
                return;
            } catch (final IOException ioex) {
                throw new PersistenceException(ioex);
            }
        }

        // handle objects
        for (final Enumeration en = object.keys(); en.hasMoreElements();) {
            final String key = (String) en.nextElement();
            final String value = (String) object.get(key);

            this.addValuesToPrincipalDatabag(key, value, principal);
        }

        if (mTrace.bePath()) {
            mTrace.exiting("populatePrincipalDatabag", principal);
        }
    }

    /**
     * try to populate the requested attribute from the persistence
     *
     * @param principal
     *            which principal should be populated <br>
     * @param nameSpace
     *            wich name space is requested <br>
     * @param attribute
     *            which attribute is requested <br>
     * @return true => principal was populated with the stored values, or with
     *         an empty collection if no value is stored <br>
     *         false => populate was not possible - possible cases are: <br>
     *         Not responsible for attribute name space/name <br>
     *         Data file of the principal not found <br>
     * @throws PersistenceException
     *             when the DS is not initialized or the data file cannot be
     *             read <br>
     */
    public boolean populatePrincipalDatabag(
            final IInternalPrincipalDatabag principal,
            final String nameSpace, String attribute)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("populatePrincipalDatabag", new Object[] {
                    principal, nameSpace, attribute });
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        // test if the DS is responsible for the requested attribute
        if (!this.feelsResponsible(principal, nameSpace, attribute)) {
            if (mTrace.bePath()) {
                mTrace.exiting("populatePrincipalDatabag",
                        new Boolean(false));
            }

            return false;
        }

        final String id = principal.getUniqueID();
        final String[] idParts = principal.getIDParts();
        final String type = idParts[0];

        final String dataFileName = this.calculateObjectFileName(id);

        Properties object = (Properties) this.mCache.get(dataFileName);
        if (object == null) {
            object = new Properties();
            try {
                final FileInputStream fis = new FileInputStream(dataFileName);
                object.load(fis);
                fis.close();

                this.mCache.put(dataFileName, object);
            } catch (final FileNotFoundException fnfex) {
                errorMessage = "Objectfile " + dataFileName
                        + " not found: " + fnfex.getMessage();
                if (mTrace.beInfo()) {
                    mTrace.infoT("populatePrincipalDatabag",
                            errorMessage, fnfex);
                }
                return false;
            } catch (final IOException ioex) {
                throw new PersistenceException(ioex);
            }
        }

        // Stored keys use the physical attribute name; the requested name is mapped before the
        // keys are built.
        attribute = this.getPhysicalAttribute(type, nameSpace, attribute);

        // search for STRING and BLOB values
        final String baseSearchKey = Util
                .encode(nameSpace, this.humanReadableStorage)
                + PERSISTENCE_INLINE_SEPARATOR
                + Util.encode(attribute, this.humanReadableStorage)
                + PERSISTENCE_INLINE_SEPARATOR;
        final String searchedKey_STRING = baseSearchKey
                + Util.encode(PERSISTENCE_DATA_TYPE_STRING,
                        this.humanReadableStorage);
        final String searchedKey_BLOB = baseSearchKey
                + Util.encode(PERSISTENCE_DATA_TYPE_BLOB,
                        this.humanReadableStorage);

        // if value is set for string or blob add it to the databag
        final String value_STRING = (String) object.get(searchedKey_STRING);
        final String value_BLOB = (String) object.get(searchedKey_BLOB);

        boolean stringSet = false;
        boolean blobSet = false;

        // A value that is an empty string counts as unset, like a missing one.
        if ((value_STRING != null) && !value_STRING.equalsIgnoreCase("")) {
            this.addValuesToPrincipalDatabag(searchedKey_STRING,
                    value_STRING, principal);
            stringSet = true;
        }

        if ((value_BLOB != null) && !value_BLOB.equalsIgnoreCase("")) {
            this.addValuesToPrincipalDatabag(searchedKey_BLOB,
                    value_BLOB, principal);
            blobSet = true;
        }

        if (!stringSet && !blobSet) {
            // This is stored under the physical name while found values go through
            // addValuesToPrincipalDatabag, which maps back to the logical name; they differ when
            // the two names differ.
            principal.setAttributeValues(nameSpace, attribute,
                    new PersistenceCollection());
        }

        if (mTrace.bePath()) {
            mTrace.exiting("populatePrincipalDatabag",
                    new Boolean(true));
        }
        return true;
    }

    /*
     * Add Values to the PrincipalDatabag decode the line header and add the
     * values to the principal
     */
    private void
            addValuesToPrincipalDatabag(
                    final String header,
                    final String values,
                    final IInternalPrincipalDatabag principal)
                    throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("addValuesToPrincipalDatabag",
                    new Object[] { header, values, principal });
        }

        principal.getUniqueID();
        final String[] idparts = principal.getIDParts();
        final String principalType = idparts[0];

        final String[] decodedHeader = this.readPersistenceLineHeader(header);
        // decoded included namespace + attribute name + type
        final String[] encodedValues = this.splitValueString(values);

        final String type = decodedHeader[2];

        final int length = encodedValues.length; // number of values

        final IPersistenceCollection data = new PersistenceCollection();

        // Each value is decoded by the line's type; an unknown type stops the whole populate with
        // an exception instead of skipping the line.
        for (int i = 0; i < length; i++) { // prepare the values
            if (type.equalsIgnoreCase(PERSISTENCE_DATA_TYPE_STRING)) {
                data.add((Object) Util.decode(encodedValues[i],
                        this.humanReadableStorage)); // strings
            } else if (type.equalsIgnoreCase(PERSISTENCE_DATA_TYPE_BLOB)) {
                data.add((Object) Util.decodeToByteArray(encodedValues[i])); // byte[]
            } else {
                final String errorMessage = "Unsupported object type " + type;
                throw new PersistenceException(errorMessage);
            }

        }

        // Keys hold the physical attribute name; the databag is filled under the logical name from
        // the configuration mapping.
        decodedHeader[1] = this.getLogicalAttribute(principalType,
                decodedHeader[0], decodedHeader[1]);

        final IPersistenceCollection alreadySetValues = principal
                .getValues(decodedHeader[0], decodedHeader[1]);

        // update values to databag
        principal.setAttributeValues(decodedHeader[0], decodedHeader[1],
                this.buildUnion(new IPersistenceCollection[] { data,
                        alreadySetValues }));

        if (mTrace.bePath()) {
            mTrace.exiting("addValuesToPrincipalDatabag");
        }
    }

    /**
     * Begins a new transaction.
     * @return the instance of the transaction
     * @exception PersistenceException if there was a problem starting the transaction
     */
    public IDataSourceTransaction beginTransaction() throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("beginTransaction");
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        final TextFileDataSourceTransaction newTFTransaction = new TextFileDataSourceTransaction(
                this);

        if (mTrace.bePath()) {
            mTrace.exiting("beginTransaction", newTFTransaction);
        }
        return newTFTransaction;
    }

    /**
     * Checks the existence of a principal databag object for a given unique ID
     *
     * @param principal
     *            the principal databag <br>
     * @return <code>true</code> if the database contains the referenced
     *         principal databag, <code>false</code> otherwise <br>
     * @throws PersistenceException
     *             <br>
     */
    public boolean principalDatabagExists(final IPrincipalDatabag principal)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("principalDatabagExists", new Object[] { principal });
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        final String principalID = principal.getUniqueID();

        // only check for object existence if it is the responsible DS
        if (this.isHomeForPrincipalDatabag((IInternalPrincipalDatabag) principal)) {
            final String dataFileName = this
                    .calculateObjectFileName(principalID);
            final File objectFile = new File(dataFileName);

            final boolean exists = objectFile.exists();

            if (mTrace.bePath()) {
            	mTrace.exiting("principalDatabagExists", new Boolean(
                        exists));
            }

            return exists;
        }

        if (mTrace.bePath()) {
            mTrace.exiting("principalDatabagExists", new Boolean(
                    false));
        }

        return false;
    }

    protected String
            getPrivateIDPart(final IPrincipalDatabag principal)
                    throws PersistenceException {

        if (mTrace.bePath()) {
            mTrace.entering("getPrivateIDPart", new Object[] { principal });
        }

        // generate a new unique object name
		final String guid = Util.createGUID();

		if (mTrace.bePath()) {
			mTrace.exiting("getPrivateIDPart", guid);
		}

		return guid;
    }

    /**
     * search for all principals stored in this DS which match the criteria
     *
     * @return IPersistenceCollection: unique ids of the matching principals,
     *         or <code>null</code> if the DS is not responsible for any
     *         search element <br>
     */
    public IPersistenceCollection searchPrincipalDatabags(
            final ISearchCriteria criteria) throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace
                    .entering("searchPrincipalDatabags", new Object[] { criteria });
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        final int size = criteria.getElementSize();
        File searchDir = new File(this.datasourceRootPath);
        final String type = criteria.getPrincipalType();
        final boolean found = (type != null);

        // With no principal type the path ends in "null" and usually does not exist, so the search
        // returns an empty result.
        searchDir = new File(this.datasourceRootPath + File.separator + type);

        final SearchCriteria dsCriteria = new SearchCriteria(criteria.isOrMode(), criteria.getPrincipalType());

        // loop over all search attributes
        for (int i = 0; i < size; i++) {
            final ISearchAttribute se = criteria.getAttribute(i);

            //getting actual attribute from the searched
            final String nameSpace = se.getAttributeNameSpace();
            String attribute = se.getAttributeName();

            // exclude the internal fake attributes from search
            if (nameSpace
                    .equals("com.sap.security.core.usermanagement")
                    && (attribute
                            .equals("PRINCIPAL_TYPE_ATTRIBUTE") || attribute
                            .equals("oldpassword"))) {
                continue;
            }

            boolean checkResult;

            if (found) {
                checkResult = this.feelsResponsible(type, nameSpace,
                        attribute);
            } else {
                checkResult = this.feelsResponsible(nameSpace, attribute);
            }

            if (checkResult) {
                final int op = se.getOperator();
                final Object value = se.getAttributeValue();
                final boolean cs = se.isCaseSensitive();

                if (found) {
                    attribute = this.getPhysicalAttribute(type, nameSpace,
                            attribute);
                }

                // certificate values are not searched in the text files
                if (!(value instanceof X509Certificate)) {
                    switch (op) {
                    // Operators 0 to 3 are equals, like, greater than and less than, the same
                    // codes that objectMatchesSearchElement switches on.
                    case ISearchAttribute.EQUALS_OPERATOR:
                        dsCriteria.addEqualsElement(nameSpace, attribute, value, cs);
                        break;
                    case ISearchAttribute.LIKE_OPERATOR:
                        dsCriteria.addLikeElement(nameSpace, attribute, value, cs);
                        break;
                    case ISearchAttribute.GREATER_THAN_OPERATOR:
                        dsCriteria.addGreaterThanElement(nameSpace, attribute, value, cs);
                        break;
                    case ISearchAttribute.LESS_THAN_OPERATOR:
                        dsCriteria.addLessThanElement(nameSpace, attribute, value, cs);
                        break;
                    default:
                        throw new PersistenceException("Unknown operator");
                    }
                }
            }
        }

        // The copy made for this data source seems to carry one element of its own from the start,
        // so a size of 1 means none of the caller's elements were added; null then tells the
        // caller that this data source is not responsible, unlike an empty result.
        if (dsCriteria.getElementSize() == 1) {
            if (mTrace.beInfo()) {
                mTrace.infoT("searchPrincipalDatabags",
                        "Not responsible for any search element.");
            }
            if (mTrace.bePath()) {
                mTrace.exiting("searchPrincipalDatabags", null);
            }
            return null;
        }

        if (!searchDir.exists()) {
            return new PersistenceCollection();
        }

        if (!searchDir.isDirectory()) {
            errorMessage = "Search directory " + searchDir
                    + " has to be a directory!";
            throw new PersistenceException(errorMessage);
        }

        final IPersistenceCollection searchResults = new PersistenceCollection();

        this.doSearch(searchDir, dsCriteria, searchResults);

        if (mTrace.bePath()) {
            mTrace.exiting("searchPrincipalDatabags", searchResults);
        }

        return searchResults;
    }

    /**
     * work recursive through the directory
     *
     * @param searchDir
     * @param criteria
     * @param searchResults
     * @throws PersistenceException
     */
    private void doSearch(final File searchDir,
            final ISearchCriteria criteria,
            final IPersistenceCollection searchResults)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("doSearch", new Object[] { searchDir, criteria,
                    searchResults });
        }

        final File[] filesInDir = searchDir.listFiles();

        // listFiles() returns null when searchDir is not a readable directory, so this loop relies
        // on the caller passing an existing directory; searchPrincipalDatabags checks that first,
        // checkCredentials does not.
        for (int i = 0; i < filesInDir.length; i++) {
            if (filesInDir[i].isDirectory()) {
                this.doSearch(filesInDir[i], criteria, searchResults);
            } else {
                // Only leaf files are matched; every file found in the tree is treated as a data
                // file and must end with ".dat", otherwise getUniqueIdFromObjectFile throws and
                // the whole search fails.
                if (this.objectMatchesSearch(filesInDir[i].getPath(), criteria)) {
                    searchResults.add(this
                            .getUniqueIdFromObjectFile(filesInDir[i].getPath()));
                }
            }
        }

        if (mTrace.bePath()) {
            mTrace.exiting("doSearch", searchResults);
        }
    }

    /**
     * checks the objects against the given criteria
     *
     * @param objectFileName
     * @param criteria
     * @return
     * @throws PersistenceException
     */
    private boolean objectMatchesSearch(final String objectFileName,
            final ISearchCriteria criteria) throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("objectMatchesSearch", new Object[] {
                    objectFileName, criteria });
        }

        final String id = this.getUniqueIdFromObjectFile(objectFileName);
        final String[] idParts = this.splitPrincipalDatabagID(id);
        final String type = idParts[0];

        String errorMessage;
        final boolean orMode = criteria.isOrMode();

        // read the file
        Properties object = (Properties) this.mCache.get(objectFileName);
        // File contents are cached by path, so the same key is shared with calculateObjectFileName
        // only if both produce the same string for a file.
        if (object == null) {
            object = new Properties();
            try {
                final FileInputStream fis = new FileInputStream(objectFileName);
                object.load(fis);
                fis.close();

                this.mCache.put(objectFileName, object);
            } catch (final FileNotFoundException fnfex) {
                errorMessage = "Objectfile " + objectFileName
                        + " not found: " + fnfex.getMessage();
                if (mTrace.beInfo()) {
                    mTrace.infoT("objectMatchesSearch", errorMessage,
                            fnfex);
                }
                return false;
            } catch (final IOException ioex) {
                throw new PersistenceException(ioex);
            }
        }

        // search
        final int size = criteria.getElementSize();

        ISearchAttribute se;
        if (orMode) {
            // 1 true ==> end == true
            // until then every false means test next

            boolean found = false;
            for (int counter = 0; !found && (counter < size); counter++) {
                se = criteria.getAttribute(counter);

                // skip not allowed value
                if (se.getAttributeNameSpace().equals("com.sap.security.core.usermanagement") &&
                		(se.getAttributeName().equals("PRINCIPAL_TYPE_ATTRIBUTE") || se.getAttributeName().equals("oldpassword"))) {
                	continue;
                }

                // A null search value means "attribute has no value": it matches when the
                // attribute has no non-empty string ("*") and no empty blob value.
                if (se.getAttributeValue() != null) {
                    // not null searches must only match for match for values
                    // which are not null for all object
                    // values
                    found = this.objectMatchesSearchElement(type, object, se);
                } else {
                    // else search for null values - empty vectors are
                    // written into the persistence for these values
                    // construct two new elements for search_criteria - the
                    // matching element and the element which searches
                    // if the value is only set to null
                    final SearchCriteria searchC = new SearchCriteria(criteria.getPrincipalType());

                    // Two helper elements: "*" finds any string value, and the empty byte array
                    // finds the blob that is written for a null value.
                    searchC.addLikeElement(
                            se.getAttributeNameSpace(), se
                                    .getAttributeName(), "*", se.isCaseSensitive());
                    searchC.addEqualsElement(
                            se.getAttributeNameSpace(), se
                                    .getAttributeName(), new byte[0],
                                    se.isCaseSensitive());

                    // negate the result
                    // or - and - because this one must not fit to be true.
                    found = !(this.objectMatchesSearchElement(type, object,
                            searchC.getAttribute(0))) && !(this
                            .objectMatchesSearchElement(type, object, searchC
                                    .getAttribute(1)));
                }
            }

            if (mTrace.bePath()) {
                mTrace.exiting("objectMatchesSearch", new Boolean(
                        found));
            }

            return found;
        }

        // in AND mode
        // all must be valid
        // ==>
        // 1 false == > end then false
        // continue is true
        boolean allMatched = true;
        for (int counter = 0; allMatched && (counter < size); counter++) {
            se = criteria.getAttribute(counter);

            // skip not allowed value
            if (se.getAttributeNameSpace().equals("com.sap.security.core.usermanagement") &&
            		(se.getAttributeName().equals("PRINCIPAL_TYPE_ATTRIBUTE") ||
            		 se.getAttributeName().equals("oldpassword")	
            )) {
                // one and only true statement here...
                if (criteria.getElementSize() == 1)
                    return false;
            } else {
            	if (se.getAttributeValue() != null) {
            		// not null searches must only match for match for values
            		// which are not null for all object
            		// values
            		allMatched = allMatched
            		&& this.objectMatchesSearchElement(type, object, se);
            	} else {
            		// else search for null values - empty vectors are
            		// written into the
            		// persistence for these values
            		// construct two new elements for search_criteria - the
            		// matching element and the element which searches
            		// if the value is only set to null
            		final SearchCriteria searchC = new SearchCriteria(criteria.getPrincipalType());

            		searchC.addLikeElement(
            				se.getAttributeNameSpace(), se
            				.getAttributeName(), "*", se
            				.isCaseSensitive());
            		searchC.addEqualsElement(
            				se.getAttributeNameSpace(), se
            				.getAttributeName(), new byte[0], se
            				.isCaseSensitive());

            		// neither of the two elements may match
            		allMatched = allMatched
            		&& !(this.objectMatchesSearchElement(type,
            				object, searchC.getAttribute(0))) && !(this
            						.objectMatchesSearchElement(type, object,
            								searchC.getAttribute(1)));
            	}

            }

        } //end for

        if (mTrace.bePath()) {
            mTrace.exiting("objectMatchesSearch",
                    new Boolean(allMatched));
        }

        return allMatched;
    }

    /**
     * checks the object against the given search element
     *
     * @param type
     * @param p
     * @param se
     * @return
     * @throws PersistenceException
     */
    private boolean objectMatchesSearchElement(final String type,
            final Properties p, final ISearchAttribute se) throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("objectMatchesSearchElement", new Object[] {
                    type, p, se });
        }

        String errorMessage;
        // get the critria
        final Object o = se.getAttributeValue();
        final boolean caseSensitive = se.isCaseSensitive();

        // The header is built from the type of the search value, so a String value only looks at
        // the STRING line and a byte[] only at the BLOB line.
        final String header = this.createPersistenceLineHeader(
                se.getAttributeNameSpace(), this.getPhysicalAttribute(type,
                        se.getAttributeNameSpace(), se.getAttributeName()), o);
        final String values = (String) p.get(header);

        // no values => no match found
        if (values != null) {
            final String[] splitValues = this.splitValueString(values);

            // searching in all values
            boolean found = false;
            String value;
            byte[] blob;

            for (int counter = 0, size = splitValues.length; !found
                    && (counter < size); counter++) {
                // if it's a string
                if (o instanceof String) {
                    value = Util.decode(splitValues[counter],
                            this.humanReadableStorage);

                    switch (se.getOperator()) {
                    case ISearchAttribute.EQUALS_OPERATOR:
                        if (caseSensitive) {
                            found = value.equals((String) o);
                        } else {
                            found = value.equalsIgnoreCase((String) o);
                        }
                        break;

                    case ISearchAttribute.LIKE_OPERATOR:
                        // A lone "*" matches any stored value, but only when the attribute has a
                        // line at all.
                        if (o.equals("*")) {
                            // match all works here :-)
                            found = true;
                            break;
                        }

                        StringTokenizer strt;
                        if (caseSensitive) {
                            // Like-patterns split at "*". Text before the first "*" must be a
                            // prefix, text after the last "*" must be a suffix, and inner parts
                            // must appear in order. Example: "ab*cd" matches "abXcd" but not
                            // "cdab".
                            strt = new StringTokenizer((String) o,
                                    "*", false);
                        } else {
                            // In case-insensitive mode both the pattern and the value are
                            // upper-cased before any comparison.
                            strt = new StringTokenizer(((String) o)
                                    .toUpperCase(), "*", false);
                        }

                        boolean startsWith = !(((String) o)
                                .startsWith("*"));
                        boolean endsWith = !(((String) o)
                                .endsWith("*"));
                        int lastIndex = -1;
                        found = true;
                        boolean isFirstElement = true;
                        while (strt.hasMoreTokens() && found) {
                            String currentToken = strt.nextToken();
                            int currentIndex = -1;
                            if (caseSensitive) {
                                currentIndex = value.indexOf(currentToken);
                            } else {
                                currentIndex = value.toUpperCase()
                                        .indexOf(currentToken);
                            }

                            // a pattern with no "*" must be the whole value
                            if (isFirstElement && startsWith) {
                                if (caseSensitive) {
                                    found = !strt.hasMoreTokens() && endsWith ? value.equals(currentToken)
                                            : value.startsWith(currentToken);
                                } else {
                                    found = !strt.hasMoreTokens() && endsWith ? value.toUpperCase().equals(currentToken)
                                            : value.toUpperCase().startsWith(currentToken);
                                }
                            } else if (!strt.hasMoreTokens() && endsWith) {
                                if (caseSensitive) {
                                    found = value.endsWith(currentToken);
                                } else {
                                    found = value.toUpperCase()
                                            .endsWith(currentToken);
                                }
                            } else {
                                // Order is checked only by the first position of each part, so a
                                // repeated part such as "a*a" can fail even when the value holds
                                // the part twice.
                                found = currentIndex > lastIndex;
                            }

                            lastIndex = currentIndex;
                            isFirstElement = false;
                        }

                        break;
                    case ISearchAttribute.GREATER_THAN_OPERATOR:
                        if (caseSensitive) {
                            // Greater and less compare lexicographically as strings, so "10" is
                            // less than "9".
                            found = value.compareTo((String) o) > 0;
                        } else {
                            found = value.toLowerCase().compareTo(
                                    ((String) o).toLowerCase()) > 0;
                        }
                        break;
                    case ISearchAttribute.LESS_THAN_OPERATOR:
                        if (caseSensitive) {
                            found = value.compareTo((String) o) < 0;
                        } else {
                            found = value
                                    .toLowerCase()
                                    .compareTo(((String) o).toLowerCase()) < 0;
                        }
                        break;

                    default:
                        errorMessage = "Unsupported search element operator found!";
                        throw new PersistenceException(errorMessage);
                    } // end case
                } // end if string
                else if (o instanceof byte[]) {
                    blob = Util.decodeToByteArray(splitValues[counter]);

                    switch (se.getOperator()) {
                    case ISearchAttribute.EQUALS_OPERATOR:
                        // Blobs only support equals; the other operators throw, whatever the data.
                        found = Arrays.equals(blob, (byte[]) o);
                        break;
                    case ISearchAttribute.LIKE_OPERATOR:
                        errorMessage = "Unsupported search element operator found: like cannot be used for blobs!";
                        throw new PersistenceException(errorMessage);
                    case ISearchAttribute.GREATER_THAN_OPERATOR:
                        errorMessage = "Unsupported search element operator found: greater than cannot be used for blobs!";
                        throw new PersistenceException(errorMessage);
                    case ISearchAttribute.LESS_THAN_OPERATOR:
                        errorMessage = "Unsupported search element operator found: less than cannot be used for blobs!";
                        throw new PersistenceException(errorMessage);
                    default:
                        errorMessage = "Unsupported search element operator found!";
                        throw new PersistenceException(errorMessage);
                    }
                } else { // no String or BLOB
                    errorMessage = "Unsupported object type: "
                            + o.getClass();
                    throw new PersistenceException(errorMessage);
                }
            }

            if (mTrace.bePath()) {
                mTrace.exiting("objectMatchesSearchElement",
                        new Boolean(found));
            }

            return found;
        }

        if (mTrace.bePath()) {
            mTrace
                    .exiting("objectMatchesSearchElement", new Boolean(
                            false));
        }

        return false;
    }

    /**
     * builds the unique id of a principal from the path of its data file
     *
     * @param objectFileName
     * @return
     * @throws PersistenceException
     */
    private String
            getUniqueIdFromObjectFile(final String objectFileName)
                    throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("getUniqueIdFromObjectFile",
                    new Object[] { objectFileName });
        }

        String errorMessage;
        if (objectFileName != null) {
            if (objectFileName
                    .endsWith(TextFilePersistence.DATAFILE_EXTENSION)) {

                final String shortObjectFileName = objectFileName
                        .substring(objectFileName
                                .lastIndexOf(File.separator) + 1);
                final int sepIndex = shortObjectFileName
                        .indexOf(TextFilePersistence.OBJECTNAME_SEPARATOR);
                // The object ID part ends at the first "_", so an encoded object ID must never
                // contain "_"; a data source ID may contain it because everything after the first
                // "_" up to ".dat" is taken. Example: "abc_DS_1.dat" gives object "abc" and data
                // source "DS_1".
                String objectID = shortObjectFileName.substring(0, sepIndex);
                final String dataSourceID = shortObjectFileName.substring(
                        sepIndex + 1, shortObjectFileName.length()
                                - TextFilePersistence.DATAFILE_EXTENSION.length());
                // The principal type is the path between the root path and the file name, which
                // assumes datasourceRootPath is the canonical prefix of objectFileName as set in
                // init; a file in a nested subdirectory yields a type containing a separator.
                final String principalType = objectFileName
                        .substring(this.datasourceRootPath.length() + 1,
                                objectFileName.lastIndexOf(File.separator));

                objectID = Util.decode(objectID, false);

                // The unique ID is rebuilt as type.dataSourceID.objectID, the reverse of
                // calculateObjectFileName; e.g. root/UACC/abc_DS.dat becomes "UACC.DS." followed
                // by the decoded object ID.
                final String id = principalType + "." + dataSourceID + "."
                        + objectID;

                if (mTrace.bePath()) {
                    mTrace.exiting("getUniqueIdFromObjectFile", id);
                }

                return id;
            }

            errorMessage = "Unknown ojectfile extension of objectfile "
                    + objectFileName;
            throw new PersistenceException(errorMessage);
        }

        errorMessage = "Cannot create unique id because object file name is null!";
        throw new PersistenceException(errorMessage);
    }

    /**
     * Deletes the given <code>IPrincipalDatabag</code> from the data
     * source.
     *
     * @exception com.sap.security.core.persistence.datasource.PersistenceException
     *                for all error exceptions.
     */
    public void deletePrincipalDatabag(final IPrincipalDatabag principal)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("deletePrincipalDatabag", new Object[] { principal });
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        // check if DS is readonly
        if (this.isReadonly()) {
            if (mTrace.beInfo()) {
                mTrace
                        .infoT(
                                "deletePrincipalDatabag",
                                "This datasource is readonly... do not try to delete principal databag.");
            }

            if (mTrace.bePath()) {
                mTrace.exiting("deletePrincipalDatabag");
            }

            return;
        }

        final String principalID = principal.getUniqueID();

        // only delete if DS is responsible
        if (this.feelsResponsible(principal)) {
            final String dataFileName = this
                    .calculateObjectFileName(principalID);

            // The file is deleted and the cache entry invalidated under the lock, so no write on
            // the same file can run in between.
            this.lockObject(dataFileName);

            final File objectFile = new File(dataFileName);
            if (objectFile.exists()) {
                objectFile.delete();
                // The cache entry is invalidated only when a file was deleted; when there was no
                // file, any cached entry for it is kept.
                this.mCache.invalidate(dataFileName);
            } else {
                if (mTrace.beInfo()) {
                    final StringBuffer sb = new StringBuffer();
                    sb.append("file ").append(dataFileName).append(
                            " doesn't exist.");
                    mTrace.infoT("deletePrincipalDatabag",sb.toString());
                }
            }

            this.unlockObject(dataFileName);
        }

        if (mTrace.bePath()) {
            mTrace.exiting("deletePrincipalDatabag");
        }
    }

    /**
     * creates the file name for the persistence <br>
     * from the principal type, object id and data source id
     *
     * @param principalID
     * @return <br>
     * @throws PersistenceException <br>
     */
    private String calculateObjectFileName(final String principalID)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace
                    .entering("calculateObjectFileName", new Object[] { principalID });
        }

        final String[] idParts = this.splitPrincipalDatabagID(principalID);

        final String principalType = idParts[0];
        // object ids are always stored encoded, independent of humanReadableStorage
        final String objectID = Util.encode(idParts[2], false);

        // Layout is root/type/objectID_dataSourceID.dat; getUniqueIdFromObjectFile parses exactly
        // this form, so both must change together.
        final String dataFileName = this.datasourceRootPath + File.separator
                + principalType + File.separator + objectID
                + TextFilePersistence.OBJECTNAME_SEPARATOR + idParts[1]
                + TextFilePersistence.DATAFILE_EXTENSION;

        if (mTrace.bePath()) {
            mTrace.exiting("calculateObjectFileName", dataFileName);
        }

        return dataFileName;
    }

    /**
     * Creates a new PrincipalDatabag object in the datasource.
     *
     * @exception PersistenceException
     *                for all error exceptions.
     */
    public void createPrincipalDatabag(final IInternalPrincipalDatabag principal)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("createPrincipalDatabag", new Object[] { principal });
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        // check if DS is readonly
        if (this.isReadonly()) {
            if (mTrace.beInfo()) {
                mTrace
                        .infoT(
                                "createPrincipalDatabag",
                                "This datasource is readonly... do not try to create principal databag.");
            }

            if (mTrace.bePath()) {
                mTrace.exiting("createPrincipalDatabag");
            }

            return;
        }

        final String principalID = principal.getUniqueID();

        if (principalID == null) {
            errorMessage = "A principal databag has to be bound before it can be created!";
            throw new PersistenceException(errorMessage);
        }

        if (this.feelsResponsible(principal)) {
            final String dataFileName = this
                    .calculateObjectFileName(principalID);

            final File objectFile = new File(dataFileName);
            final File parentDirectory = objectFile.getParentFile();

            if (!parentDirectory.exists()) {
                if (!parentDirectory.mkdirs()) {
                    errorMessage = "Cannot create directory: "
                            + parentDirectory;
                    throw new PersistenceException(errorMessage);
                }
            }

            if (objectFile.exists()) {
                errorMessage = "Principal databag " + principalID
                        + " is already exists!";
                throw new PersistenceException(errorMessage);
            }
            try {
                // createNewFile returns false if the file appeared after the exists check above;
                // this is reported as an error.
                if (!objectFile.createNewFile()) {
                    errorMessage = "Objectfile " + dataFileName
                            + " cannot be created!";
                    throw new PersistenceException(errorMessage);
                }
            } catch (final IOException ioex) {
                throw new PersistenceException(ioex);
            }

            // save new values to file
            this.setValuesInPersistenceFile(principal, dataFileName);
            // the password was stored hashed - drop it from the databag
            principal.deleteAttributeValues("com.sap.security.core.usermanagement", "j_password");
        }

        if (mTrace.bePath()) {
            mTrace.exiting("createPrincipalDatabag");
        }
    }

    /**
     * lock a object via filename - internal method
     *
     * @param objectFileName
     * @throws PersistenceException
     */
    private synchronized void
            lockObject(final String objectFileName)
                    throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("lockObject", new Object[] { objectFileName });
        }

        boolean lockFound = false;
        // Waits on this object's monitor, which wait() releases, so unlockObject can run and
        // notifyAll wakes the waiters; the loop re-checks the key because another waiter may take
        // the lock first. A wait that times out after 600000 ms (ten minutes) just loops and
        // checks again.
        for (lockFound = this.lockedObjects.containsKey(objectFileName); lockFound; lockFound = this.lockedObjects
                .containsKey(objectFileName)) {
            try {
                if (mTrace.beInfo()) {
                    mTrace.infoT("lockObject", "Waiting for lock for "
                            + objectFileName);
                }
                this.wait(600000);
            } catch (final InterruptedException irex) {
                throw new PersistenceException(irex);
            }

        }

        this.lockedObjects.put(objectFileName, "LOCKED");
        if (mTrace.beInfo()) {
            mTrace.infoT("lockObject", "Got lock for " + objectFileName);
        }

        if (mTrace.bePath()) {
            mTrace.exiting("lockObject");
        }
    }

    /**
     * unlock a object via filename - internal method
     *
     * @param objectFileName
     * @throws PersistenceException
     */
    private synchronized void unlockObject(final String objectFileName)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("unlockObject", new Object[] { objectFileName });
        }

        // check if the object is really locked
        if (this.lockedObjects.containsKey(objectFileName)) {
            this.lockedObjects.remove(objectFileName);

            if (mTrace.beInfo()) {
                mTrace.infoT("unlockObject", "Released lock for "
                        + objectFileName);
            }

            this.notifyAll();

            if (mTrace.bePath()) {
                mTrace.exiting("unlockObject");
            }

            return;
        }
        // Unlocking a name that was not locked leaves an "ERROR" entry in lockedObjects, so any
        // later lockObject on the same file name waits until that entry is removed.
        this.lockedObjects.put(objectFileName, "ERROR");

        final String errorMessage = "Object " + objectFileName
                + " not found in locked objects!";
        throw new PersistenceException(errorMessage);
    }

    /**
     * writes all values of the given principal, for which the DS is
     * responsible, to the data file - internal method
     *
     * @param principal
     * @param dataFileName
     * @throws PersistenceException
     */
    private void
            setValuesInPersistenceFile(final IInternalPrincipalDatabag principal,
                    final String dataFileName) throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("setValuesInPersistenceFile", new Object[] {
                    principal, dataFileName });
        }

        String errorMessage;
        // test if principal is null
        if (principal == null) {
            errorMessage = "Cannot store null principal to data file "
                    + dataFileName;
            throw new PersistenceException(errorMessage);
        }

		principal.getUniqueID();
		final String[] idParts = principal.getIDParts();
		final String type = idParts[0];

        String nameSpace;
        String attributeName;

        final Vector headers = new Vector();
        final Vector values = new Vector();
        Object o;
        Vector attributes;
        Vector respNameSpaces = this.mConfigurationModel
                .getResponsibleNameSpaces(type);

        // when the DS is not responsible for any name space, the namespaces are
        // read from the principal itself to get all values.
        if (respNameSpaces == null) {
            respNameSpaces = new Vector();

            for (final Iterator en = principal.getAllNameSpaces().iterator(); en
                    .hasNext();) {
                respNameSpaces.add(en.next());
            }
        }

        // get all attributes
        int vectorSize = 0;
        StringBuffer valueLine;

        for (int j = 0; j < respNameSpaces.size(); j++) {
            nameSpace = (String) respNameSpaces.elementAt(j);

            attributes = new Vector();

            for (final Iterator attrsEn = principal.getAllAttributes(nameSpace)
                    .iterator(); attrsEn.hasNext();) {
                attributes.add(attrsEn.next());
            }

            for (int l = 0; l < attributes.size(); l++) {
                attributeName = (String) attributes.elementAt(l);

                // exclude internal fake attributes from storing
                if (nameSpace.equals("com.sap.security.core.usermanagement")
                         &&
                        (attributeName.equals("PRINCIPAL_TYPE_ATTRIBUTE")
                                || attributeName.equals("oldpassword"))) {
                    continue;
                }

                // do only save attributes which are handled in the DS
                if (this.feelsResponsible(type, nameSpace, attributeName)) {
                    final IPersistenceCollection v = principal.getValues(nameSpace,
                            attributeName);

                    if (v != null) {
                        vectorSize = v.size();
                        o = null;

                        if (vectorSize > 0) {
                            // Only the first value sets the STRING or BLOB type in the header;
                            // later values of another type still go through
                            // createPersistenceLineValues and are encoded by their own type.
                            o = v.iterator().next(); // the first value determines the type
                        }

                        if (o != null) {
                            attributeName = this.getPhysicalAttribute(type,
                                    nameSpace, attributeName);
                            headers.add(this.createPersistenceLineHeader(
                                    nameSpace, attributeName, o));
                            valueLine = new StringBuffer();
                            for (final Iterator it = v.iterator(); it.hasNext();) {
                            	final Object obj = it.next();
                            	
                            	// Hash passwords that aren't hashed yet.
                            	if (attributeName.equals("j_password") && 
                            		nameSpace.equals("com.sap.security.core.usermanagement")) {
                            		
                            		// Values that already start with a hash prefix are written
                            		// unchanged, so a stored hash read back and written again is
                            		// not hashed a second time; only a plain String is hashed.
                            		if (obj instanceof String &&
                            			!((String)obj).startsWith("{SHA}") && 
				                		!((String)obj).startsWith("{SSHA}") && 
				                		!((String)obj).startsWith("{SAPSHA}") &&
				                		!((String)obj).startsWith("{SHA-512}")) 
                            		{
	                            		// get the j_user
	                            		IPersistenceCollection logonIDs = principal.getValues("com.sap.security.core.usermanagement",
	                                            "j_user");

			                            String logonID;
			                            if ((logonIDs != null) &&
			                            	(logonIDs.size() > 0)) {
			                                logonID = (String) logonIDs.iterator().next();
			                            }
			                            else {
				                    		throw new PersistenceException ("Cannot set password for principal " + principal.getUniqueID() + " without logon id!");
	                            		}
	                            		
	                            		// hash password
	                            		PasswordHash ph = new PasswordHash(logonID, (String)obj);
	                            		valueLine.append(this.createPersistenceLineValues(ph.getHash()));
	                            	}
	                            	else {
										valueLine.append(this.createPersistenceLineValues(obj));
									}
	                            }
	                            else {
									valueLine.append(this.createPersistenceLineValues(obj));
								}
                                valueLine
                                        .append(TextFilePersistence.PERSISTENCE_INLINE_SEPARATOR);
                            }

                            // cut off last "~" for string to be read properly
                            values.add(valueLine.substring(0, (valueLine.length()
                                    - TextFilePersistence.PERSISTENCE_INLINE_SEPARATOR
                                            .length())));
                        }
                    }
                }
            }
        }

        // Attributes named one by one in the configuration are written in this second pass. If an
        // attribute is also covered by a responsible name space from the first pass, its header
        // and value are added twice; Properties keeps the later one.
        final Hashtable respNameSpaceAttributes = this.mConfigurationModel
        		.getResponsibleNameSpaceAttributes(type);

        if (respNameSpaceAttributes != null) {
        	final Enumeration en = respNameSpaceAttributes.keys();

        	while (en.hasMoreElements()) {
                nameSpace = (String) en.nextElement();
                attributes = (Vector) respNameSpaceAttributes
                        .get(nameSpace);

                if (attributes != null) {
                    final int newVectorSize = attributes.size();
                    for (int j = 0; j < newVectorSize; j++) {
                        attributeName = (String) attributes.elementAt(j);

                        // exclude internal fake attributes from storing
                        if (nameSpace.equals("com.sap.security.core.usermanagement") &&
                        	(attributeName.equals("PRINCIPAL_TYPE_ATTRIBUTE") || attributeName.equals("oldpassword"))) {
                        	continue;
                        }

                        if (this.feelsResponsible(type, nameSpace, attributeName)) {
                            final IPersistenceCollection v = principal.getValues(nameSpace,
                                    attributeName);

                            if (v != null) {
                                vectorSize = v.size();
                                o = null;

                                if (vectorSize > 0) {
                                    o = v.iterator().next(); // the first value determines the type
                                }

                                if (o != null) {
                                    attributeName = this.getPhysicalAttribute(type,
                                            nameSpace, attributeName);

                                    headers.add(this.createPersistenceLineHeader(
                                            nameSpace, attributeName, o));
                                    valueLine = new StringBuffer();
                                    for (final Iterator it = v.iterator(); it.hasNext();) {
                                    	final Object obj = it.next();
                                    	
                                    	// Hash passwords that aren't hashed yet.
                                    	if (attributeName.equals("j_password") && 
                                    		nameSpace.equals("com.sap.security.core.usermanagement")) {
                                    		
                                    		if (obj instanceof String &&
                                    			!((String)obj).startsWith("{SHA}") && 
							                	!((String)obj).startsWith("{SSHA}") && 
							                	!((String)obj).startsWith("{SAPSHA}") &&
							                	!((String)obj).startsWith("{SHA-512}")) 
                                    		{
	                                    		// get the j_user
	                                    		IPersistenceCollection logonIDs = principal.getValues("com.sap.security.core.usermanagement",
	                                                    "j_user");
	
					                            String logonID;
					                            if ((logonIDs != null) &&
					                            	(logonIDs.size() > 0)) {
					                                logonID = (String) logonIDs.iterator().next();
					                            }
					                            else {
						                    		throw new PersistenceException ("Cannot set password for principal " + principal.getUniqueID() + " without logon id!");
			                            		}
						                            		
					                            // hash password
	                                    		PasswordHash ph = new PasswordHash(logonID, (String)obj);
	                                    		valueLine.append(this.createPersistenceLineValues(ph.getHash()));
	                                    	}
	                                    	else {
												valueLine.append(this.createPersistenceLineValues(obj));
											}
	                                    }
										else {
											valueLine.append(this.createPersistenceLineValues(obj));
										}

                                        valueLine
                                                .append(TextFilePersistence.PERSISTENCE_INLINE_SEPARATOR);
                                    }

                                    // cut off last "~" for string to be read properly
                                    values.add(valueLine.substring(0, (valueLine.length()
                                            - TextFilePersistence.PERSISTENCE_INLINE_SEPARATOR
                                                    .length())));
                                }
                            }
                        }
                    }
                }
            }
        }

        final int size = headers.size();

        // The lock is taken only around building and writing the file; the headers and values were
        // collected from the databag before, without the lock.
        this.lockObject(dataFileName); // set lock

        final Properties object = new Properties();
        for (int i = 0; i < size; i++) {
            object.setProperty((String) headers.elementAt(i),
                    (String) values.elementAt(i));
        }

        try {
            final File df = new File(dataFileName);
            if (!df.exists()) {
                // FileOutputStream truncates and rewrites the whole file, so every stored
                // attribute this data source is responsible for must be in headers and values, or
                // it is lost.
                df.createNewFile();
            }

            final FileOutputStream fos = new FileOutputStream(dataFileName);
            object.store(fos, dataFileName + " data file");
            // The cache gets the same Properties that was written, so later reads through mCache
            // see the new state without rereading the file.
            this.mCache.put(dataFileName, object);

            fos.close();
        } catch (final FileNotFoundException fnfex) {
            errorMessage = "Objectfile " + dataFileName + " not found: "
                    + fnfex.getMessage();
            if (mTrace.beInfo()) {
                mTrace.infoT("setValuesInPersistenceFile",
                        errorMessage, fnfex);
            }

            this.unlockObject(dataFileName); // release lock

            return;
        } catch (final IOException ioex) {
            this.unlockObject(dataFileName); // release lock

            throw new PersistenceException(ioex);
        }

        this.unlockObject(dataFileName); // release lock

        if (mTrace.bePath()) {
            mTrace.exiting("setValuesInPersistenceFile");
        }
    }

    /**
     * removes certain values from the value string <br>
     *
     * @param valueString
     * @param valuesToRemove
     * @return String which values divided by PERSISTENCE_INLINE_SEPARATOR <br>
     */
    protected String removeValuesFromValueString(
            final String valueString, final String[] valuesToRemove) {
        if (mTrace.bePath()) {
            mTrace.entering("removeValuesFromValueString", new Object[] {
                    valueString, valuesToRemove });
        }

        // Values are compared in their stored, encoded form, so valuesToRemove must already be
        // encoded the same way.
        final Hashtable ht = new Hashtable();
        for (int i = 0; i < valuesToRemove.length; i++) {
            ht.put(valuesToRemove[i], "");
        }

        final StringTokenizer strt = new StringTokenizer(valueString,
                PERSISTENCE_INLINE_SEPARATOR, false);
        String element;

        final StringBuffer result = new StringBuffer();
        while (strt.hasMoreTokens()) {
            element = strt.nextToken();
            if (!ht.containsKey(element)) {
                result.append(element);
                result.append(TextFilePersistence.PERSISTENCE_INLINE_SEPARATOR);
            }
        }

        // nothing left when all values were removed
        final String res = (result.length() == 0) ? "" : result.substring(0, result.length()
                - TextFilePersistence.PERSISTENCE_INLINE_SEPARATOR.length());
        if (mTrace.bePath()) {
            mTrace.exiting("removeValuesFromValueString", res);
        }

        return res;
    }

    /**
     * split the value string
     *
     * @param valueString
     * @return
     */
    private String[] splitValueString(final String valueString) {
        if (mTrace.bePath()) {
            mTrace.entering("splitValueString", new Object[] { valueString });
        }

        // StringTokenizer drops empty tokens, so "a~~b" yields two values and an empty string
        // yields none; empty stored values do not survive a round trip.
        final StringTokenizer strt = new StringTokenizer(valueString,
                PERSISTENCE_MULITVALUE_SEPARATOR, false);

        int counter = 0;
        final String[] result = new String[strt.countTokens()];
        while (strt.hasMoreTokens()) {
            result[counter] = strt.nextToken();
            counter++;
        }

        if (mTrace.bePath()) {
            mTrace.exiting("splitValueString", result);
        }

        return result;
    }

    /**
     * delete values from persistence
     *
     * @param nameSpace
     * @param attributeName
     * @param objectFileName
     * @throws PersistenceException
     */
    protected void
            deleteValuesInPersistenceFile(final String nameSpace,
                    String attributeName, final String objectFileName)
                    throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("deleteValuesInPersistenceFile", new Object[] {
                    nameSpace, attributeName, objectFileName });
        }

        String errorMessage;
        // get Type
        final String id = this.getUniqueIdFromObjectFile(objectFileName);
        final String[] idParts = this.splitPrincipalDatabagID(id);
        final String type = idParts[0];

        attributeName = this.getPhysicalAttribute(type, nameSpace,
                attributeName);

        final String stringHeader = this.createPersistenceLineHeader(nameSpace,
                attributeName, new String());
        final String blobHeader = this.createPersistenceLineHeader(nameSpace,
                attributeName, new byte[0]);

        // The lock covers the read, modify and write together, so a concurrent
        // setValuesInPersistenceFile on the same file cannot slip in between.
        this.lockObject(objectFileName); // set lock 

        Properties object = (Properties) this.mCache.get(objectFileName);
        if (object == null) {
            object = new Properties();
            try {
                final FileInputStream fis = new FileInputStream(objectFileName);
                object.load(fis);
                fis.close();
            } catch (final FileNotFoundException fnfex) {
                errorMessage = "Objectfile " + objectFileName + " not found: "
                        + fnfex.getMessage();
                if (mTrace.beInfo()) {
                    mTrace.infoT("deleteValuesInPersistenceFile",
                            errorMessage,
                            fnfex);
                }

                this.unlockObject(objectFileName); // release lock

                // really do nothing else
                return;
            } catch (final IOException ioex) {
                this.unlockObject(objectFileName); // release lock

                throw new PersistenceException(ioex);
            }
        }

        // Both headers are removed because the caller does not say whether the attribute was
        // stored as a string or a blob.
        object.remove(stringHeader);
        object.remove(blobHeader);
        // The cache is updated before the write; if the write then fails, the cache holds the
        // removal although the file still has the values.
        this.mCache.put(objectFileName, object);

        try {
            final FileOutputStream fos = new FileOutputStream(objectFileName);
            object.store(fos, objectFileName + " data file");

            fos.close();
        } catch (final FileNotFoundException fnfex) {
            errorMessage = "Objectfile " + objectFileName + " not found: "
                    + fnfex.getMessage();
            if (mTrace.beInfo()) {
                mTrace.infoT("deleteValuesInPersistenceFile",
                        errorMessage,
                        fnfex);
            }

            this.unlockObject(objectFileName); // release lock

            return;
        } catch (final IOException ioex) {
            this.unlockObject(objectFileName); // release lock

            throw new PersistenceException(ioex);
        }

        this.unlockObject(objectFileName); // release lock

        if (mTrace.bePath()) {
            mTrace.exiting("deleteValuesInPersistenceFile");
        }
    }

    /**
     * decode the incoming line header values <br>
     * are nameSpace + attributename + type
     *
     * @param persistenceLineHeader
     * @return String [] 0 = nameSpace <br>
     *         1 = attributeName <br>
     *         2 = dataType <br>
     */
    private String[] readPersistenceLineHeader(
            final String persistenceLineHeader) {
        if (mTrace.bePath()) {
            mTrace.entering("readPersistenceLineHeader",
                    new Object[] { persistenceLineHeader });
        }

        final StringTokenizer strt = new StringTokenizer(
                persistenceLineHeader,
                TextFilePersistence.PERSISTENCE_INLINE_SEPARATOR, false);
        // The header is expected to split into exactly three parts, namespace, attribute and type;
        // addValuesToPrincipalDatabag reads index 2 without a check.
        final String[] headerParts = new String[strt.countTokens()];
        int counter = 0;

        while (strt.hasMoreTokens()) {
            headerParts[counter] = Util.decode(strt.nextToken(),
                    this.humanReadableStorage);
            counter++;
        }

        if (mTrace.bePath()) {
            mTrace.exiting("readPersistenceLineHeader", headerParts);
        }

        return headerParts;
    }

    /**
     * Write the line header - namepsace + attribute name + data type <br>
     *
     * @param nameSpace
     * @param attributeName
     * @param o
     * @return String the header line <br>
     * @throws PersistenceException
     */
    private String
            createPersistenceLineHeader(final String nameSpace,
                    final String attributeName, final Object o)
                    throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("createPersistenceLineHeader", new Object[] {
                    nameSpace, attributeName, o });
        }

        String errorMessage;
        final StringBuffer header = new StringBuffer();

        // In human-readable mode the text is not escaped, so a "~" inside it would be read back as
        // a separator by the tokenizers; such input is rejected instead.
        if (this.humanReadableStorage && (nameSpace.indexOf("~") != -1)) {
        	throw new PersistenceException("\"~\" is not allowed in namespace" + 
        				" when <humanReadableStorage> parameter is true" +
        				" (default: not set means" +
        				"true)!");
        }

        header.append(Util.encode(nameSpace, this.humanReadableStorage));
        header.append(TextFilePersistence.PERSISTENCE_INLINE_SEPARATOR);

        if (this.humanReadableStorage && (attributeName.indexOf("~") != -1)) {
        	throw new PersistenceException("\"~\" is not allowed" +
        				" in attribute name when <humanReadableStorage> parameter is true" +
        				" (default: not set means" +
        				"true)!");
        }

        header.append(Util.encode(attributeName, this.humanReadableStorage));
        header.append(TextFilePersistence.PERSISTENCE_INLINE_SEPARATOR);

        // The value type decides the header suffix, so one attribute can have a STRING line and a
        // BLOB line; callers that look up or delete an attribute build both headers.
        if (o instanceof String) {
        	// a password is written as its hash, which holds no "~"
        	if (this.humanReadableStorage && (((String)o).indexOf("~") != -1) && !attributeName.equals("j_password")) {
            	throw new PersistenceException("\"~\" is not allowed" +
            				" in string when <humanReadableStorage> parameter is true" +
            				" (default: not set means" +
            				"true)!");
            }

            header.append(Util.encode(
                    TextFilePersistence.PERSISTENCE_DATA_TYPE_STRING,
                    this.humanReadableStorage));
        } else if (o instanceof byte[]) {
            header.append(Util.encode(
                    TextFilePersistence.PERSISTENCE_DATA_TYPE_BLOB,
                    this.humanReadableStorage));
        } else {
            errorMessage = "Object type " + o.getClass()
                    + " not supported!";
            throw new PersistenceException(errorMessage);
        }

        if (mTrace.bePath()) {
            mTrace.exiting("createPersistenceLineHeader",
                    header.toString());
        }

        return header.toString();
    }

    /**
     * create the encoded value string <br>
     *
     * @param o
     * @return the encoded value <br>
     * @throws PersistenceException
     */
    private String createPersistenceLineValues(final Object o)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("createPersistenceLineValues",
                    new Object[] { o });
        }

        String errorMessage;
        final StringBuffer persistenceLine = new StringBuffer();

        // null values are not checked here, because the caller
        // setValuesInPersistenceFile only passes values of non-empty collections

        if (o instanceof String) {
        	if (this.humanReadableStorage && (((String)o).indexOf("~") != -1)) {
            	throw new PersistenceException("\"~\" is not allowed" + " in strings" + 
            			" when <humanReadableStorage> parameter is true" +
        				" (default: not set means" +
        				"true)!");
            }

            persistenceLine.append(Util.encode((String) o,
                    this.humanReadableStorage));
        } // append blob - byte[] array
        else if (o instanceof byte[]) {
            persistenceLine.append(Util.encode((byte[]) o));
        } else {
            errorMessage = "Object type " + o.getClass()
                    + " not supported!";
            throw new PersistenceException(errorMessage);
        }

        if (mTrace.bePath()) {
            mTrace.exiting("createPersistenceLineValues",
                    persistenceLine.toString());
        }

        return persistenceLine.toString();
    }

    /**
     * Updates a principal databag object
     *
     * @param principalMaint
     * @exception PersistenceException
     *                for all error exceptions.
     */
    public void
            updatePrincipalDatabag(final IInternalPrincipalDatabagMaint principalMaint)
                    throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("updatePrincipalDatabag", new Object[] { principalMaint });
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        // check if DS is readonly
        if (this.isReadonly()) {
            if (mTrace.beInfo()) {
                mTrace
                        .infoT(
                                "updatePrincipalDatabag",
                                "This datasource is readonly... do not try to update principal databag.");
            }

            if (mTrace.bePath()) {
                mTrace.exiting("updatePrincipalDatabag");
            }

            return;
        }

        final String id = principalMaint.getUniqueID();
        final String[] idParts = principalMaint.getIDParts();
        final String type = idParts[0];

        // load the stored values into a new databag
        final PrincipalDatabag p = new PrincipalDatabag(id);

        // The stored state is loaded first, so attributes that the maint object does not mention
        // keep their values when the file is rewritten.
        this.populatePrincipalDatabag(p, null);

        String nameSpace;
        String attributeName;
        Iterator innerEn;

        IPersistenceCollection addValues = null;
        IPersistenceCollection removeValues = null;

        // first: replace all attributes
        for (final Iterator replaceNameSpaces = principalMaint.getAllNameSpaces(
                IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA)
                .iterator(); replaceNameSpaces.hasNext();) {
            nameSpace = (String) replaceNameSpaces.next();

            // go through all attributes and check if they are set to replace
            // and they are responsible - if so copy the values
            innerEn = principalMaint
                    .getAllAttributes(nameSpace,
                            IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA)
                    .iterator();
            while (innerEn.hasNext()) {
                attributeName = (String) innerEn.next();

                // exclude internal fake attributes from storing
                if ((nameSpace
                        .equals("com.sap.security.core.usermanagement") && (attributeName
                        .equals("PRINCIPAL_TYPE_ATTRIBUTE") || attributeName
                        .equals("oldpassword")))) {
                    continue;
                }

                // check if the DS is responsible for the namespace/attribute
                if (this.feelsResponsible(type, nameSpace, attributeName)) {
                    p.setAttributeValues(nameSpace, attributeName,
                            principalMaint.getValues(nameSpace, attributeName,
                                    IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA));
                }
            }
        }

        // second: delete all attributes
        for (final Iterator deleteNameSpaces = principalMaint
                .getAllNameSpaces(
                        IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA)
                .iterator(); deleteNameSpaces.hasNext();) {
            nameSpace = (String) deleteNameSpaces.next();

            // go through all attributes marked for deletion and delete the
            // values of those the DS is responsible for
            innerEn = principalMaint
                    .getAllAttributes(nameSpace,
                            IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA)
                    .iterator();

            while (innerEn.hasNext()) {
                attributeName = (String) innerEn.next();

                // exclude internal fake attributes from storing
                if (nameSpace.equals("com.sap.security.core.usermanagement") && 
                		(attributeName.equals("PRINCIPAL_TYPE_ATTRIBUTE") ||
                		 attributeName.equals("oldpassword"))) {
                	continue;
                }

                // check if the DS is responsible for the namespace/attribute
                if (this.feelsResponsible(type, nameSpace, attributeName)) {
                    p.deleteAttributeValues(nameSpace, attributeName);
                }
            }
        }

        // third: add all attributes
        for (final Iterator addNameSpaces = principalMaint
                .getAllNameSpaces(
                        IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA)
                .iterator(); addNameSpaces.hasNext();) {
            nameSpace = (String) addNameSpaces.next();

            // go through all attributes and check if they are set to add and
            // responsible, if so copy the values
            innerEn = principalMaint
                    .getAllAttributes(nameSpace,
                            IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA)
                    .iterator();
            while (innerEn.hasNext()) {
                attributeName = (String) innerEn.next();

                // exclude internal fake attributes from storing
                if (nameSpace.equals("com.sap.security.core.usermanagement") &&
                		(attributeName.equals("PRINCIPAL_TYPE_ATTRIBUTE") ||
                		 attributeName.equals("oldpassword"))
                ) {
                	continue;
                }

                // check if the DS is responsible for the namespace/attribute
                if (this.feelsResponsible(type, nameSpace, attributeName)) {
                    // fetch values from the new maint object
                    addValues = principalMaint.getValues(nameSpace,
                            attributeName,
                            IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA);

                    if (addValues != null) {
                        for (final Iterator iter = addValues.iterator(); iter
                                .hasNext();) {
                            p.addAttributeValue(nameSpace, attributeName, iter
                                    .next());
                        }
                    }
                }
            }
        }

        // fourth: remove all attributes
        for (final Iterator removeNameSpaces = principalMaint
                .getAllNameSpaces(
                        IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA)
                .iterator(); removeNameSpaces.hasNext();) {
            nameSpace = (String) removeNameSpaces.next();

            // go through all attributes and check if they are set to remove and
            // responsible, if so remove the values
            innerEn = principalMaint
                    .getAllAttributes(nameSpace,
                            IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA)
                    .iterator();
            while (innerEn.hasNext()) {
                attributeName = (String) innerEn.next();

                // exclude internal fake attributes from storing
                if (nameSpace.equals("com.sap.security.core.usermanagement") && 
                		(attributeName.equals("PRINCIPAL_TYPE_ATTRIBUTE") ||
                		 attributeName.equals("oldpassword"))) {
                	continue;
                }

                // check if the DS is responsible for the namespace/attribute
                if (this.feelsResponsible(type, nameSpace, attributeName)) {
                    // fetch values from the new maint object
                    removeValues = principalMaint.getValues(nameSpace,
                            attributeName,
                            IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA);

                    if (removeValues != null) {
                        for (final Iterator iter = removeValues.iterator(); iter
                                .hasNext();) {
                            p.removeAttributeValue(nameSpace, attributeName,
                                    iter.next());
                        }
                    }
                }
            }
        }

        // save new values to file
        final String dataFileName = this
                .calculateObjectFileName(p.getUniqueID());
        
        this.setValuesInPersistenceFile(p, dataFileName);
        // the password was stored hashed - drop it from the maint object
        principalMaint.deleteAttributeMaintValues("com.sap.security.core.usermanagement", "j_password");

        if (mTrace.bePath()) {
            mTrace.exiting("updatePrincipalDatabag");
        }
    }

    /**
     * Returns the names of name spaces stored in the data file of the given
     * principal, if this data source feels responsible for it.
     *
     * @return IPersistenceCollection: java.lang.String -
     *         attributeNamespaces all name spaces <br>
     * @throws PersistenceException
     *             For all error cases.
     */
    public IPersistenceCollection getAllNamespaces(final IPrincipalDatabag principal)
            throws PersistenceException {

        if (mTrace.bePath()) {
            mTrace
                    .entering("getAttributeNamespaces", new Object[] {
                            principal });
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        // only if the DS is responsible for the PD
        if (!this.feelsResponsible(principal)) {
            if (mTrace.bePath()) {
                mTrace.exiting("getAttributeNamespaces",
                        new PersistenceCollection());
            }

            return new PersistenceCollection();
        }

        final String dataFileName = this
                .calculateObjectFileName(principal.getUniqueID());

        Properties object = (Properties) this.mCache.get(dataFileName);
        if (object == null) {
            if (!this.principalDatabagExists(principal)) {
                if (mTrace.bePath()) {
                    mTrace.exiting("getAttributeNamespaces",
                            new Vector());
                }

                return new PersistenceCollection();
            }

            object = new Properties();
            try {
                final FileInputStream fis = new FileInputStream(dataFileName);
                object.load(fis);
                fis.close();

                this.mCache.put(dataFileName, object);
            } catch (final FileNotFoundException fnfex) {
                errorMessage = "Objectfile " + dataFileName
                        + " not found: " + fnfex.getMessage();
                if (mTrace.beInfo()) {
                    mTrace.infoT("getAttributeNamespaces",
                            errorMessage, fnfex);
                }

                return new PersistenceCollection();
            } catch (final IOException ioex) {
                throw new PersistenceException(ioex);
            }
        }

        // here the result:
        final IPersistenceCollection result = new PersistenceCollection();

        String nameSpace;
        String encodedHeader;
        String[] parts;

        for (final Enumeration en = object.keys(); en.hasMoreElements();) {
            encodedHeader = (String) en.nextElement();
            parts = this.getLineHeaderParts(encodedHeader);

            nameSpace = parts[0];

            // Each name space is listed once, even though the file has one line per attribute and
            // type.
            if (!result.contains(nameSpace)) {
                result.add(nameSpace);
            }
        }

        if (mTrace.bePath()) {
            mTrace.exiting("getAttributeNamespaces", result);
        }

        return result;
    }

    /**
     * split and decode a line header
     *
     * @param elementString
     * @return
     */
    private String[] getLineHeaderParts(final String elementString) {
        if (mTrace.bePath()) {
            mTrace.entering("getLineHeaderParts", new Object[] { elementString });
        }

        final StringTokenizer strt = new StringTokenizer(elementString,
                PERSISTENCE_INLINE_SEPARATOR, false);
        int size = strt.countTokens();

        final String[] parts = new String[size];
        for (int i = 0; i < size; i++) {
            parts[i] = Util.decode(strt.nextToken(),
                    this.humanReadableStorage);
        }

        if (mTrace.bePath()) {
            mTrace.exiting("getLineHeaderParts", parts);
        }

        return parts;
    }

    /**
     * Returns the names of all attributes stored in the data file of the given
     * principal in a given name space (all name spaces if it is
     * <code>null</code>), if this data source feels responsible for it.
     *
     * @param principal
     * @param nameSpace
     *            to get the attribute names from.
     * @return IPersistenceCollection: String - attributeNames
     *         <br>
     * @throws PersistenceException
     *             For all error cases. For example, when the data file
     *             cannot be read.
     */
    public IPersistenceCollection getAllAttributes(
            final IPrincipalDatabag principal, final String nameSpace)
            throws PersistenceException {
        if (mTrace.bePath()) {
            mTrace.entering("getAttributeNames", new Object[] { principal,
                    nameSpace });
        }

        String errorMessage;
        // test if data source is initialized
        if (!this.isInitialized) {
            errorMessage = "Data source is not initialized!";
            throw new PersistenceException(errorMessage);
        }

        if (!this.feelsResponsible(principal)) {
            if (mTrace.bePath()) {
                mTrace.exiting("getAttributeNames", new Vector());
            }

            return new PersistenceCollection();
        }

        final String dataFileName = this
                .calculateObjectFileName(principal.getUniqueID());

        Properties object = (Properties) this.mCache.get(dataFileName);
        if (object == null) {
            if (!this.principalDatabagExists(principal)) {
                if (mTrace.bePath()) {
                    mTrace.exiting("getAttributeNames", new Vector());
                }

                return new PersistenceCollection();
            }

            object = new Properties();
            try {
                final FileInputStream fis = new FileInputStream(dataFileName);
                object.load(fis);
                fis.close();

                this.mCache.put(dataFileName, object);
            } catch (final FileNotFoundException fnfex) {
                errorMessage = "Objectfile " + dataFileName
                        + " not found: " + fnfex.getMessage();
                if (mTrace.beInfo()) {
                    mTrace.infoT("getAttributeNames", errorMessage,
                            fnfex);
                }

                return new PersistenceCollection();
            } catch (final IOException ioex) {
                throw new PersistenceException(ioex);
            }
        }

        // here the result:
        final IPersistenceCollection result = new PersistenceCollection();

        String nameSpc;
        String attributeName;
        String encodedHeader;
        String[] parts;

        for (final Enumeration en = object.keys(); en.hasMoreElements();) {
            encodedHeader = (String) en.nextElement();
            parts = this.getLineHeaderParts(encodedHeader);

            nameSpc = parts[0];
            attributeName = parts[1];

            if ((((nameSpace == null) || nameSpace.equals(nameSpc)) && !result
                    .contains(attributeName))) {
                result.add(attributeName);
            }
        }

        if (mTrace.bePath()) {
            mTrace.exiting("getAttributeNames", result);
        }

        return result;
    }
}
