package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceIterator;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.DataSourceMetaData;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceIterator;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.persistence.notification.IPersistenceNotification;
import com.sap.security.core.persistence.notification.IPersistenceNotificationListener;
import com.sap.security.core.persistence.notification.NotificationException;
import com.sap.security.core.tools.PerformanceTracer;
import com.sap.security.core.util.IUMTrace;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Superclass of all data source implementations providing defaults 
 * that support only read access to the attributes used by the usermanagement engine
 * <em>com.sap.security.core.usermanagement</em>
 *
 */
public abstract class DataSourceBaseImplementation implements IDataSource {

public final static String VERSIONSTRING = 
	"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/DataSourceBaseImplementation.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

private static PerformanceTracer mPerfTracer = PerformanceTracer.getInstance();

public final static String PRINCIPAL_ID_SEPARATOR = ".";
public final static String CHECK_CREDENTIALS = "check_credentials";
public final static String CHECK_CREDENTIALS_UID_ATTRIBUTES = CHECK_CREDENTIALS + ".login_attributes";
public final static String CHECK_CREDENTIALS_CERT_ATTRIBUTE = CHECK_CREDENTIALS + ".certificate_attribute";

/**
 * This points to the data source configuration
 */
public DSConfigurationModel mConfigurationModel;

private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

/**
 * reference to listener for notifications
 */
protected IPersistenceNotificationListener mPersistenceNotificationListener;

/**
 * flag if datasource was initialized correctly
 */
protected boolean isInitialized;

private boolean mActive;

private boolean mLogonActive;

public DataSourceBaseImplementation() {

	if(mTrace.bePath())
		mTrace.entering("constructor");

	isInitialized = false;
	
	mActive = true;
	
	mLogonActive = true;

	if(mTrace.bePath())
		mTrace.exiting("constructor");
}

/**
 * 
 * @param configurationModel 
 * @throws PersistenceException
 */
public void init(DSConfigurationModel configurationModel)
	throws PersistenceException {

	if(mTrace.bePath())
		mTrace.entering("init", new Object[] { configurationModel });

	//get the configuration model
	mConfigurationModel = configurationModel;

	//reference the notification listener
	mPersistenceNotificationListener = mConfigurationModel.getNotificationListener();

	if(mTrace.bePath()) 
		mTrace.exiting("init");
}

/**
 * Called a runtime environment shutdown to release all resources and cleanup other data
 * this datasource might provide
 * @throws PersistenceException if shutdown failes
 */
public void shutdown() throws PersistenceException{
	//default implementation does nothing
}

protected void notifyPrincipalDatabagFactory( IPersistenceNotification pN )
								throws NotificationException {
	if(mTrace.bePath())
		mTrace.entering("notify", new Object[] { pN });

	if (mPersistenceNotificationListener!=null) {
		pN.setCaller(mConfigurationModel.getDataSourceID());
		mPersistenceNotificationListener.notify(pN);
	}

	if(mTrace.bePath())
		mTrace.exiting("notify");
}

/**
 * @throws PersistenceException 
 * @see com.sap.security.core.persistence.datasource.IDataSource#getPhysicalAttribute(java.lang.String, java.lang.String, java.lang.String)
 */
public String getPhysicalAttribute(String principalType, String namespace,
		String logicalAttribute) throws PersistenceException {

	if (mConfigurationModel==null) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}

	return mConfigurationModel.getPhysicalAttribute(principalType, namespace, logicalAttribute);
}

/**
 * @throws PersistenceException 
 * @see com.sap.security.core.persistence.datasource.IDataSource#getLogicalAttribute(java.lang.String, java.lang.String, java.lang.String)
 */
public String getLogicalAttribute(String principalType, String namespace,
		String physicalAttribute) throws PersistenceException {

	if (mConfigurationModel==null) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}

	return mConfigurationModel.getLogicalAttribute(principalType, namespace, physicalAttribute);
}

/**
 * @see com.sap.security.core.persistence.datasource.IDataSource#getId()
 */
public String getId() throws PersistenceException {
	if (mConfigurationModel==null) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}
	return mConfigurationModel.getDataSourceID();
}

/**
 * 
 * @see com.sap.security.core.persistence.datasource.IDataSource#isHomeForPrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabag)
 */
public boolean isHomeForPrincipalDatabag(IInternalPrincipalDatabag principal) 
	throws PersistenceException {

	if (mConfigurationModel==null) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}

	if(principal == null)
		return false;

	//First check the home for attributes
	String principalUID = principal.getUniqueID();

	String principalType = null;
	String principalID = null;

	//the principal id is already present in internal principals
	//so get it out of there
	if (principalUID!=null) {
		// Assumes a non-null unique ID yields at least two parts; index 1 is the data source ID,
		// so an ID bound elsewhere makes this source not home.
		String[] idRepresentation = principal.getIDParts();
		principalType = idRepresentation[0];
		principalID = idRepresentation[1];
	}
	else {
		//the principal isn't encoded in the internal principal
		//so get the principal type from the attribute
		IPersistenceCollection coll = principal.getValues("com.sap.security.core.usermanagement","PRINCIPAL_TYPE_ATTRIBUTE");

		if (coll==null) {
			String errorMessage = "Missing attribute PRINCIPAL_TYPE_ATTRIBUTE on namespace com.sap.security.core.usermanagement in order to check home";
			throw new PersistenceException(errorMessage);
		}
		// Only the first value is used; an empty collection makes next() throw
		// NoSuchElementException rather than the PersistenceException below.
		principalType = (String) coll.iterator().next();

		if (principalType == null) {
			String errorMessage = "Missing attribute PRINCIPAL_TYPE_ATTRIBUTE on namespace com.sap.security.core.usermanagement in order to check home";
			throw new PersistenceException(errorMessage);
		}
	}
	boolean isHome = false;

	//check if the principal is assigned by uid
	if ( principalID!=null) {
		isHome = principalID.equals(mConfigurationModel.getDataSourceID());
		return isHome;
	}

	//the principal wasn't assigned by uid so check the attributes
	//return true if at least one attribute sais we are home for

	//traverse namespaces
	Iterator it = principal.getAllNameSpaces().iterator();
	String currentNS;
	String currentAttributeName;
	IPersistenceCollection currentValues;

	// Phase one stops at the first value that the configuration declares home for; with no
	// namespaces or values the principal is never home.
	while(it.hasNext() && !isHome) {
		currentNS = (String) it.next();

		//traverse attributes
		Iterator iter = principal.getAllAttributes(currentNS).iterator();

		while(iter.hasNext() && !isHome){
			currentAttributeName = (String) iter.next();

			//traverse values (there should be only one, just make sure)
			currentValues = principal.getValues(currentNS, currentAttributeName);
			// Assumes getValues returns non-null for every attribute listed by getAllAttributes.
			Iterator valueIter = currentValues.iterator();

			while (valueIter.hasNext() && !isHome){
				isHome = isHome || mConfigurationModel.isHomeFor(principalType, currentNS, currentAttributeName, valueIter.next());
			}
		}
	}
	
	//Now check the NOT home for attributes

	//a principal is NOT home if ANY of it's attribute values is 
	//configured to be NOT home
	it = principal.getAllNameSpaces().iterator();

	//traverse namespaces
	while(it.hasNext() && isHome) {
		currentNS = (String) it.next();

		//traverse attributes
		Iterator iter = principal.getAllAttributes(currentNS).iterator();

		while (iter.hasNext() && isHome) {
			currentAttributeName = (String) iter.next();

			//traverse values
			currentValues = principal.getValues(currentNS, currentAttributeName);
			Iterator valueIter = currentValues.iterator();

			while (valueIter.hasNext() && isHome) {
				isHome = isHome && !mConfigurationModel.isNotHomeFor(principalType, currentNS, currentAttributeName, valueIter.next());
			}
		}
	}

	return isHome;
}

/**
 * 
 * @throws PersistenceException 
 * @see com.sap.security.core.persistence.datasource.IDataSource#bindNewPrincipalDatabag(com.sap.security.core.persistence.IInternalPrincipalDatabag)
 */
public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal)
	throws PersistenceException {

	// Relies on subclasses setting isInitialized; init here does not set it, so a subclass that
	// forgets will always fail this check.
	if (!isInitialized) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}

	if (mConfigurationModel.getIsReadonly())
		return false;

	if (principal==null) {
		String errorMessage = "Given principal is null!";
		throw new PersistenceException(errorMessage);
	}

	// the principal does not look responsible if it is not in list of DSs to create
	// otherwise continue with responsibility check based on home attributes.
	String[] dataSourcesToCreate = principal.getDataSourcesToCreate();
	boolean hasDSToBind = false;
	// A null list of data sources to create means every data source may bind; a non-null list
	// restricts binding to the IDs in it, and an empty list allows none.
	if (dataSourcesToCreate != null){  
		int count = dataSourcesToCreate.length;
		for ( int i = 0; i < count && !hasDSToBind ; i ++ ){
			// getId() throws when no configuration model is set, so this loop fails rather than
			// skipping when init was never called.
			if (this.getId().equals(dataSourcesToCreate[i]))
				hasDSToBind = true;
		}
	} else {
		hasDSToBind = true;
	}
	
	if (!hasDSToBind){
		return false;
	}

	// collect the principal types of this principal (has to be always one only)
	IPersistenceCollection coll = principal.getValues("com.sap.security.core.usermanagement","PRINCIPAL_TYPE_ATTRIBUTE");

	String principalType;
	
	if (coll==null) {
		String errorMessage = "Missing attribute PRINCIPAL_TYPE_ATTRIBUTE on namespace com.sap.security.core.usermanagement in principal bind";
		throw new PersistenceException(errorMessage);
	}
	principalType = (String) coll.iterator().next();

	if (principalType == null) {
		String errorMessage = "Missing attribute PRINCIPAL_TYPE_ATTRIBUTE on namespace com.sap.security.core.usermanagement in principal bind";
		throw new PersistenceException(errorMessage);
	}

	//wether we are responsible is determined during 
	//check for home 
	boolean responsible = isHomeForPrincipalDatabag(principal);

	if (responsible) {
		//the principal was already bound 
		String principalUID = principal.getUniqueID();
		if (principalUID!=null) {
			String errorMessage = "Principal databag " + principalUID + " already bound!";
			throw new PersistenceException(errorMessage);
		}

		// Among responsible data sources, only the one whose configured priority for this type
		// equals the principal's priority binds it; others return false without assigning an ID.
		int thisPriority = mConfigurationModel.getPriority(principalType);
		if (thisPriority != principal.getPriority()){
			return false;
		}

		String dsID = mConfigurationModel.getDataSourceID();
		
		String privatePart = getPrivateIDPart(principal);

		// The capacity is only a sizing hint; the buffer grows if the type is longer than
		// expected.
		StringBuffer theID = new StringBuffer(6 + dsID.length() + privatePart.length());
		// The ID has the form type.dsID.privatePart, e.g. "USER" + "." + "ds1" + "." + "abc" gives
		// "USER.ds1.abc", which staticSplitPrincipalDatabagID splits back into its three parts.
		theID.append(principalType);
		theID.append(PRINCIPAL_ID_SEPARATOR);
		theID.append(dsID);
		theID.append(PRINCIPAL_ID_SEPARATOR);
		theID.append(privatePart);
		
		principalUID = theID.toString();

		// The ID is set before the deletable check so that check can parse it; if the check
		// throws, the principal keeps this ID.
		principal.setUniqueID(principalUID);
		
		//check if added attributes are modifiable
		boolean deletable = isPrincipalDatabagDeletable(principalUID);
		if (!deletable){
			String errorMessage = "Cannot create principal \""+principalUID+
								  "\" because some mandatory attributes are "+
								  "read-only.";

            throw new PersistenceException(errorMessage);
        }

	}

	return responsible;
}

protected abstract String getPrivateIDPart(IPrincipalDatabag principal) throws PersistenceException;

/**
 * 
 * @param pd the principal databag whos responsibility is asked
 * @param namespace looked at namespace
 * @param attribute looked at attribute
 * @return <code>false</code> if this IDataSource is not responsible for the supplied
 * attribute, <code>true</code> if is responsible and responsibility for the
 * attribute have not been given up.
 * @throws PersistenceException 
 */
protected boolean feelsResponsible(IPrincipalDatabag pd, String namespace, String attribute) 
	throws PersistenceException {

	if (mConfigurationModel==null) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}

	//what to return when passed arguments don't make sense ?
	//when passed databag is null ?
	if (pd==null ||
		namespace==null ||
		attribute==null) {
			return false;
	}

	//check on unique attribute 
    //the first 4 chars of principal id are the type
	String type = pd.getIDParts()[0];

	//delegate to the check on type, namespace and attribute
	return feelsResponsible(type, namespace, attribute);
}

/**
 * Returns true if this IDataSource is responsible for the given 
 * type, namespace, attribute tuple.
 * @param type Type of the principal being checked for responsibility.
 * @param namespace The namespace of the attribute the responsibility 
 * is being asked.
 * @param attribute The name of the asked attribute.
 * @return <code>false</code> if this IDataSource is not responsible for the supplied
 * type, namespace, attribute tuple., <code>true</code> if is responsible and responsibility for the
 * tuple have not been given up.
 * @throws PersistenceException 
 */
public boolean feelsResponsible(String type, String namespace, String attribute)
	throws PersistenceException {

	if (mConfigurationModel==null) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}

	//what to return when passed arguments don't make sense ?
	if (type==null ||
		namespace==null ||
		attribute==null) {
			return false;
	}

	//check if attribute is one of the attributes that are only responsibility
	//relevant when write operations are performed. e.g. the password attribute
	//(only store database needs to take care of this) or the principal type attribute

	if (namespace.equals("com.sap.security.core.usermanagement")) {
		if (attribute.equals("PRINCIPAL_TYPE_ATTRIBUTE") ||
				attribute.equals("oldpassword")) {
			return false;
		}
	}

	//take type only into account when length in chars >4, otherwise it was
	//prefixed already 
	String smallType = type;
	// Types longer than four characters are cut to their first four, e.g. "USERX" becomes "USER",
	// since configuration is keyed by four-character types.
	if (smallType.length()>4) {
		smallType = smallType.substring(0,4);
	}
	
	return mConfigurationModel.feelsResponsible(smallType,namespace,attribute);
}

/**
 * @throws PersistenceException 
 * @see com.sap.security.core.persistence.datasource.IDataSource#isPrincipalDatabagDeletable(java.lang.String)
 */
public boolean isPrincipalDatabagDeletable(String uniqueID)
                throws PersistenceException {

	String[] idparts = this.splitPrincipalDatabagID(uniqueID);

	boolean deletable = false;

    // Only a writable primary data source that owns the ID (its data source part matches this ID)
    // may delete; all others get false.
    if(idparts[1].equals(this.getId())&&
    		isPrimary()&&
    		!isReadonly()) {
    	// Accounts are checked through j_user and users, groups and roles through uniquename; any
    	// other type is deletable once the ownership checks pass.
    	if ("UACC".equals(idparts[0])) {
			deletable = mConfigurationModel.isAttributeModifiable(
					idparts[0],
					"com.sap.security.core.usermanagement",
					"j_user");
    	} else if ("USER".equals(idparts[0]) 
				|| "GRUP".equals(idparts[0]) 
				|| "ROLE".equals(idparts[0])) {
			    deletable =  mConfigurationModel.isAttributeModifiable(
					idparts[0],
					"com.sap.security.core.usermanagement",
					"uniquename");
		} else {
			deletable = true;
		}
	}
	return deletable;
}

/*
    This method only checks if the principal attributes are
    modifiable.
*/
public boolean isPrincipalDatabagModifiable(String uniqueID)
    throws PersistenceException {

    String[] idparts = this.splitPrincipalDatabagID(uniqueID);

    // Unlike deletion, this does not require the ID's data source part to match this source; only
    // the type and read-only flag count.
    return !isReadonly()&&this.feelsResponsible(idparts[0]);
}

/**
 * @throws PersistenceException 
 * @see com.sap.security.core.persistence.datasource.IDataSource#isAttributeModifiable(java.lang.String, java.lang.String, java.lang.String)
 */
public boolean isAttributeModifiable(String uniqueID, String namespace,
		String attribute) throws PersistenceException {

	//take type only into account when length in chars >4, otherwise it was
	//prefixed already 
	String smallUniqueID = uniqueID;
	// A uniqueID shorter than four characters is passed through whole; a null uniqueID throws
	// NullPointerException here.
	if (smallUniqueID.length()>4) {
		smallUniqueID = smallUniqueID.substring(0,4);
	}

	return mConfigurationModel.isAttributeModifiable(smallUniqueID,namespace,attribute);
}

/**
 * @throws PersistenceException 
 * @see com.sap.security.core.persistence.datasource.IDataSource#getAttributeCacheTime(java.lang.String, java.lang.String, java.lang.String)
 */
public int getAttributeCacheTime(String uniqueID, String namespace,
		String attribute) throws PersistenceException {

	//take type only into account when length in chars >4, otherwise it was
	//prefixed already 
	String smallUniqueID = uniqueID;
	// Same four-character truncation as isAttributeModifiable, e.g. "GRUP.ds.x" becomes "GRUP".
	if (smallUniqueID.length()>4) {
		smallUniqueID = smallUniqueID.substring(0,4);
	}

	return mConfigurationModel.getAttributeCacheTime(smallUniqueID, 
			namespace, attribute);
	
};

/**
 * @throws PersistenceException 
 * @see com.sap.security.core.persistence.datasource.IDataSource#timeLimitedAttributesPresent()
 */
public boolean timeLimitedAttributesPresent() 
	throws PersistenceException {
	return mConfigurationModel.timeLimitedAttributesPresent();
}

/**
 * @throws PersistenceException 
 */
public boolean feelsResponsible(String type)
	throws PersistenceException {

	//take type only into account when length in chars >4, otherwise it was
	//prefixed already 
	String smallType = type;
	if (smallType.length()>4) {
		smallType = smallType.substring(0,4);
	}

	return mConfigurationModel.feelsResponsible(smallType);
}

/**
 * 
 * @see com.sap.security.core.persistence.datasource.IDataSource#getResponsiblePrincipalTypes()
 */
public IPersistenceCollection getResponsiblePrincipalTypes() throws PersistenceException {

	return new PersistenceCollection(mConfigurationModel.getResponsiblePrincipalTypes());
}

public DSConfigurationModel getConfigurationModel(){
	
	return mConfigurationModel;
}

public IDataSourceMetaData getMetaData() throws PersistenceException {

	final String methodName = "getMetaData";

	if (mConfigurationModel==null) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}
	boolean canCheckCredentials = false;
	// Non-primary data sources never report that they can check credentials.
	if (isPrimary()) {
		// If the datasource has UACC.j_user and UACC.j_password or UACC.certificate
		// is responsible it is considered as UM user store.
		if ((mConfigurationModel.feelsResponsible("UACC",
												  "com.sap.security.core.usermanagement",
												  "j_user") &&
			 mConfigurationModel.feelsResponsible("UACC",
												  "com.sap.security.core.usermanagement",
												  "j_password")) ||
			mConfigurationModel.feelsResponsible("UACC",
											  	 "com.sap.security.core.usermanagement",
											  	 "javax.servlet.request.X509Certificate")){
			canCheckCredentials = true;
		} else {
			// A missing or unreadable check_credentials setting is only traced and leaves
			// canCheckCredentials false.
			try {
				if(mConfigurationModel.getPrivateAttributeBooleanValue(CHECK_CREDENTIALS)){
					canCheckCredentials = true;
				}
            } catch (PersistenceException pex){
				if (mTrace.beInfo()){
					mTrace.infoT(methodName, pex);
                }
            }
        }
    }

	return new DataSourceMetaData(this,
								  mConfigurationModel.getDisplayName(),
								  canCheckCredentials,
								  mConfigurationModel.getClassName(),
								  mConfigurationModel.getIsReadonly(),
								  mConfigurationModel.getIsPrimary(),
								  mConfigurationModel.getIsGlobal(),
								  mConfigurationModel.getIsPolicyEnforced());
}

protected boolean feelsResponsible(String namespace, String attribute) throws PersistenceException {

	if (mConfigurationModel==null) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}

	//what to return when passed arguments don't make sense ?
	if (namespace==null ||
		attribute==null) {
			return false;
	}

	//check if attribute is one of the attributes that are only responsibility
	//relevant when write operations are performed. e.g. the password attribute
	//(only store database needs to take care of this) or the principal type attribute

	if (namespace.equals("com.sap.security.core.usermanagement")) {
		if (attribute.equals("PRINCIPAL_TYPE_ATTRIBUTE")||
				attribute.equals("oldpassword")) {
			return false;
		}
	}

	return mConfigurationModel.feelsResponsible(namespace, attribute);
}


protected boolean feelsResponsible(IPrincipalDatabag pd) throws PersistenceException {

	if (mConfigurationModel==null) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}

	//what to return when passed arguments don't make sense ?
	//when passed databag is null ?
	if (pd==null) {
			return false;
	}

	//check on unique attribute
	String type = pd.getIDParts()[0];

	return mConfigurationModel.feelsResponsible(type);
}

/**
 * @see com.sap.security.core.persistence.datasource.IDataSource#isPrimary()
 */
public boolean isPrimary() throws PersistenceException {

	if (mConfigurationModel==null) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}

	return mConfigurationModel.getIsPrimary();
}

/**
 * @see com.sap.security.core.persistence.datasource.IDataSource#isReadonly()
 */
public boolean isReadonly() throws PersistenceException {

	if (mConfigurationModel==null) {
		String errorMessage = "Data source is not initialized!";
		throw new PersistenceException(errorMessage);
	}
	return mConfigurationModel.getIsReadonly();
}

/**
 * This is a helper method that splits the given principal databag id
 * in 3 parts and returns them in an array of length 3 
 * @return index 0 -> principal type, index 1->datasourceid, index 2-> private id
 */
public static String[] staticSplitPrincipalDatabagID(String principalID) throws PersistenceException {

	if (principalID==null) {
		String errorMessage = "The given ID is null!";
		throw new PersistenceException(errorMessage);
	}

	// Only the first two separators split; later dots stay in the private part, e.g.
	// "USER.ds1.a.b" gives "USER", "ds1", "a.b".
	int firstOccurrence = principalID.indexOf(DataSourceBaseImplementation.PRINCIPAL_ID_SEPARATOR);

	String[] pidParts = new String[3];
	boolean splitted = false;

	if (firstOccurrence!=-1) {
		pidParts[0] = principalID.substring(0,firstOccurrence);
		principalID = principalID.substring(firstOccurrence+1,principalID.length());
		firstOccurrence = principalID.indexOf(DataSourceBaseImplementation.PRINCIPAL_ID_SEPARATOR);
		
		if (firstOccurrence!=-1) {
			pidParts[1] = principalID.substring(0,firstOccurrence);
			pidParts[2] = principalID.substring(firstOccurrence+1,principalID.length());

			// The ID is valid only when the type part is exactly four characters; "GROUP.ds.x" is
			// rejected even though it has two separators.
			splitted = pidParts[0].length() == 4;
		}
	}
	if (!splitted) {
		// By now principalID may hold only the text after the first separator, so the message can
		// show a shortened ID.
		String errorMessage = "The given ID \"" + principalID + "\" "
							  + "is not valid!";
		throw new PersistenceException(errorMessage);
	}

	return pidParts;
}


/**
 * This is a helper method that splits the given principal databag id
 * in 3 parts and returns them in an array of length 3 
 * @return index 0 -> principal type, index 1->datasourceid, index 2-> private id
 */
public String[] splitPrincipalDatabagID(String principalID) throws PersistenceException {
	return staticSplitPrincipalDatabagID(principalID);	
}

/**
 * @see com.sap.security.core.persistence.datasource.IDataSource#initPrincipalDatabags(com.sap.security.core.persistence.IInternalPrincipalDatabag[])
 */
public abstract IInternalPrincipalDatabag[] 
		initPrincipalDatabags(IInternalPrincipalDatabag[] pdIDs) 
		throws PersistenceException;


/**
 * (old) Implementation to check user credentials in an other way than by reading (first deprecated than ?) attributes.
 * This method is called when the used login module is in old mode in order to be backward compatible.
 * 
 * @return <code>true</code> if the InternalPrincipalDatabag was authenticated successfully 
 * <code>false</code> if the read password does NOT match the given password
 * @see #checkCredentials(IPersistenceMap)
 */
public boolean checkCredentials(java.util.Hashtable credentials) throws com.sap.security.core.persistence.datasource.PersistenceException {
	// Subclasses that support credential checks must override this; the IPersistenceMap variant
	// forwards here.
	throw new PersistenceException("IDataSource.checkCredentials(IPersistenceMap) and IDataSource.checkCredentials(Hashtable) not implemented!");
}

/**
 * Implementation to check user credentials in an other way than by reading (first deprecated than ?) attributes
 * @return <code>0</code> if credentials could be checked and were correct, 
 * <code>1</code> if credentials could be checked and were NOT correct, 
 * <code>2</code> if this method is not implemented
 * <code>3</code> password reset.
 * <code>-1</code> if this method could not check the credentials.(partially) The old method should be called in this case
 * @see #checkCredentials(java.util.Hashtable)
 */
public int checkCredentialsEx(IPersistenceMap credentials) throws com.sap.security.core.persistence.datasource.PersistenceException {
	// -1 tells the caller to fall back to checkCredentials.
	return -1;
}

/**
 * (New) Implementation to check user credentials in an other way than by reading (first deprecated than ?) attributes.
 * This method is checked then the new user management login module (useridentitylogincontext) is used.
 * Default implementation for all current data source implementations. Uses (old) checkCredentials(Hashtable), by converting argument to Hashtable. 
 * @see #checkCredentialsEx(IPersistenceMap)
 */
public boolean checkCredentials(IPersistenceMap credentials) throws com.sap.security.core.persistence.datasource.PersistenceException {
	// Calls old check credentials method in case of new login modules
    java.util.Hashtable cred = new java.util.Hashtable();
    // Assumes the map can be copied into a Hashtable; a null key or value makes Hashtable.putAll
    // throw.
    cred.putAll( credentials );
	return checkCredentials( cred );
}

/**
 * Reads the all requested attributes of all requested principal id's from the 
 * store and returns them in the request as IInternalPrincipalDatabag's.
 * @param pds The principal databags that are already initialized
 * @param restrictions null or restrictions to principals AND/OR attributes
 * @throws PersistenceException if reading of any requested attribute of any 
 * requested principal id failed.
 */
public abstract void populatePrincipalDatabags(IInternalPrincipalDatabag[] pds, AttributeList restrictions) throws PersistenceException;

/**
 * Reads the specified attribute of the specified principal id from the 
 * store and returns them as an IInternalPrincipalDatabag's.
 * @param pd The principal databag for which the attribute is to read
 * @param namespace the namespace of the attribute,i.e. not the physical name of the attribute 
 * @param attribute the name of the attribute, i.e. not the physical name of the attribute 
 * @return <code>true</code> when the attribute was successfully read, <code>false</code> 
 * otherwise.
 * @throws PersistenceException if reading of any requested attribute of any requested 
 * principal id failed.
 */
public abstract boolean populatePrincipalDatabag(IInternalPrincipalDatabag pd, 
                                        String namespace, 
										String attribute) 
		throws PersistenceException;

/**
 * The distributed transaction is ignored; subclasses must override one of the two beginTransaction
 * methods, or both end in this exception.
 */
public IDataSourceTransaction beginTransaction(IDistributedTransaction dTrans) throws PersistenceException {
	// compatibility
	return this.beginTransaction();
}

public IDataSourceTransaction beginTransaction() throws PersistenceException {
	// at least one method needs to be implemented - either beginTransaction() or
	// beginTransaction(dTrans)
	throw new PersistenceException("at least one beginTransaction-method needs to be implemented.");
}


/**
 * Checks the existence of the exact given IInternalPrincipalDatabag.
 * @param pd The principal to be checked.
 * @return <code>true</code> if the exact given IInternalPrincipalDatabag was found
 * @throws PersistenceException if reading of any requested attribute of any 
 * requested principal id failed.
 */
abstract public boolean principalDatabagExists(IPrincipalDatabag pd) throws PersistenceException;

/**
 * Returns a list of IPrincipalDatabag's that match exact the supplied attributes.
 * @param searchCriteria that contains the values the principals are tested on.
 */
public Vector searchPrincipalDatabags(SearchCriteria searchCriteria) throws PersistenceException {

	throw new PersistenceException("searchPrincipalDatabags() is not implemented in IDataSource \""+getId()+"\"");
}

public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria searchCriteria) throws PersistenceException {

	// The cast throws ClassCastException for any ISearchCriteria that is not a SearchCriteria.
	Vector pids = searchPrincipalDatabags((SearchCriteria)searchCriteria);
	
	if (pids!=null) {
		IPersistenceCollection pc = new PersistenceCollection();
		pc.addAll(pids);
		return pc;
	}	
	return null;			
}


/**
 * Reads the all requested attributes of the requested principal from the 
 * store and puts them into the given IInternalPrincipalDatabag.
 * @param pd The principal databag that is already initialized
 * @param restrictions null or restrictions to principals AND/OR attributes
 * @throws PersistenceException if reading of any requested attribute of any 
 * requested principal id failed.
 */
abstract public void populatePrincipalDatabag(IInternalPrincipalDatabag pd, 
                                AttributeList restrictions) 
                throws PersistenceException;

public Vector getAttributeNamespaces(IPrincipalDatabag pd)
		throws PersistenceException {

	throw new PersistenceException("IDataSource.getAllNamespaces(...) and IDataSource.getAttributeNamespaces(...) not implemented");

}

public IPersistenceCollection getAllNamespaces(IPrincipalDatabag pd)
             throws PersistenceException {

	Vector coll = getAttributeNamespaces(pd);
	
	if (coll!=null) {
			IPersistenceCollection pC = new PersistenceCollection();
			pC.addAll(coll);
			return pC;
	}
	return null;
}

public Vector getAttributeNames(IPrincipalDatabag pd, String namespace)
		throws PersistenceException {

	throw new PersistenceException("IDataSource.getAllAttributes(...) and IDataSource.getAttributeNames(...) not implemented!");
}	

public IPersistenceCollection getAllAttributes(IPrincipalDatabag pd, String namespace) throws PersistenceException {

	Vector coll = getAttributeNames(pd,namespace);
	
	if (coll!=null){
		IPersistenceCollection pC = new PersistenceCollection();
		pC.addAll(coll);
		return pC;
	}
	return null;
}


public IPersistenceCollection[] getDirectParents(
	String[] pIDs,
	String[] parentTypes) throws PersistenceException {

    long startTimeStamp = System.currentTimeMillis();
	
	// With no parent types the result has one null slot per ID; pIDs must not be null.
	if (parentTypes==null || parentTypes.length == 0)
			return new IPersistenceCollection[pIDs.length];

	//this datasource is responsible for the opposite direction of a
	//relationship read request
	String currentType = null;

	int numTypes = parentTypes.length;

	ISearchCriteria searchCriteria = null;
	int idCount = pIDs.length;
	IPersistenceCollection[] result = new IPersistenceCollection[idCount];
	IPersistenceCollection tempResult;
	int i, j;
	// Null IDs leave their slot null, and so does an ID with no parents found, so callers must
	// handle null entries.
	for (j = 0; j < idCount; j++) {
		if (pIDs[j] == null) {
	    	continue;
    	}
	    
		//then collect all principals the current principal is member of
		for (i=0; i<numTypes;i++) {

			//check if we feel responsible
			currentType = parentTypes[i];

			// Only parent types whose member relation attribute this source owns are searched;
			// results from several types are merged into one collection per ID.
			if (feelsResponsible(currentType,
					"com.sap.security.core.usermanagement.relation",
	   								"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {

				//build up the search criteria
				searchCriteria = new SearchCriteria(false, currentType);

				searchCriteria.addEqualsElement(
						"com.sap.security.core.usermanagement.relation",
						"PRINCIPAL_RELATION_MEMBER_ATTRIBUTE",
						pIDs[j],
						true);

				tempResult = searchPrincipalDatabags(searchCriteria);

				if (tempResult != null && !tempResult.isEmpty()) {
					if (result[j] == null) {
						result[j] = new PersistenceCollection();
					}
					result[j].addAll(tempResult);
				}
			}
		}
	}

    long endTimeStamp = System.currentTimeMillis();
    if (mPerfTracer.isActive()) {
        mPerfTracer.log("({0}ms) getDirectParents(String[],String[]) called on DataSourceBaseImplementation \"{1}\" for principals \"{2}\" and types \"{3}\".",
            new Object[]{
                new Long(endTimeStamp - startTimeStamp),
                getId(),
                PerformanceTracer.getStringRepresentation(pIDs),
                PerformanceTracer.getStringRepresentation(parentTypes)                
            });
    }

	return result;
}

public IPersistenceCollection getDirectParents(
						String pID, 
						String[] parentTypes)
				throws PersistenceException {
	
	// Returns null, not an empty collection, when no parent types are given or no parents are
	// found.
	if (parentTypes==null || parentTypes.length == 0)
			return null;
	IPersistenceCollection[] result = getDirectParents(new String[] { pID }, parentTypes);
	return result != null && result.length > 0 ? result[0] : null;
}

protected IPersistenceCollection buildIntersection( IPersistenceCollection[] sets )
{
	IPersistenceCollection result = null ;

	if ( sets != null )
	{
		int size = sets.length ;
		boolean first = true ;

		for ( int i = 0 ; i < size ; i++ )
		{
			if ( sets[i] != null )
			{
				if ( first )
				{
					// The first non-null set itself becomes the result and is then narrowed with
					// retainAll, so that caller's collection is changed.
					result = sets[i] ;
					first = false ;
				}
				else
				{
					// do not retain if the result already became empty
					if ( result.isEmpty() )
					{
						return result ;
					}
					result.retainAll( sets[i] ) ;
				}
			}
		}
	}

	// Null when sets is null or holds only null entries; null entries are skipped rather than
	// treated as empty.
	return result ;
}

protected Vector buildIntersection(Vector[] sets)
{
    Vector objectsInAllResults = null;

    int length = sets.length;

    // Null entries are skipped; the loop stops once the running intersection is empty.
    for ( int i = 0 ;
          i < length
          && ( objectsInAllResults == null || objectsInAllResults.size() != 0 ) ;
          i++ )
    {
        Vector currentRes = null;
        if (sets[i] != null)
            currentRes = sets[i] ;

        if (currentRes != null) {
            if ( objectsInAllResults != null ) {
                Vector intersection = new Vector() ;
                for ( int j = 0 ; j < objectsInAllResults.size() ; j++ )
                {
                    Object id = objectsInAllResults.elementAt( j ) ;

                    // Vector.contains makes this quadratic in the set sizes.
                    if ( currentRes.contains( id ) )
                    {
                        intersection.add( id ) ;
                    }
                }
                objectsInAllResults = intersection;
            } else {
                // The first non-null vector is returned itself if it is the only one; later steps
                // build new vectors and leave the inputs unchanged.
                objectsInAllResults = currentRes;
            }
        }
    }
    return objectsInAllResults;
}

/**
 * Duplicates are dropped by contains checks, keeping first-seen order; null entries are skipped,
 * but a null array throws.
 */
protected IPersistenceCollection buildUnion(IPersistenceCollection[] sets)
{
    IPersistenceCollection objectsInAllResults = new PersistenceCollection();

    int length = sets.length;

    for ( int i = 0 ;
          i < length ;
          i++ )
    {
        IPersistenceCollection currentRes = null;
        if (sets[i] != null)
            currentRes = sets[i];

        if (currentRes != null) {
			Iterator iter = currentRes.iterator();
			
			while (iter.hasNext()) {
				Object id = iter.next();

				if (!objectsInAllResults.contains(id)) {
					objectsInAllResults.add(id);
				}
			}       
        }
    }

    return objectsInAllResults;
}

/**
 * Same union as above for Vectors; the result is always a new vector, empty when no set has
 * elements.
 */
protected Vector buildUnion(Vector[] sets)
{
    Vector objectsInAllResults = new Vector();

    int length = sets.length;

    for ( int i = 0 ;
          i < length ;
          i++ )
    {
        Vector currentRes = null;
        if (sets[i] != null)
            currentRes = sets[i] ;

        if (currentRes != null) {
           for ( int j = 0 ; j < currentRes.size() ; j++ )
            {
                Object id = currentRes.elementAt( j ) ;
                if (!objectsInAllResults.contains( id ) )
                {
                    objectsInAllResults.add( id ) ;
                }
            }
        }
    }

    return objectsInAllResults;
}


/**
 * Returns false when the corresponding data source is globally disabled.
 * Return value is ANDed with the result of IDataSource.isActive(String)
 * 
 * @throws PersistenceException
 * @return true by default
 */
public final boolean isActive() throws PersistenceException{
	// Set true by the constructor and changed only through the final activate and deactivate
	// methods.
	return mActive;
}

public String getDisplayName(Locale loc){
	return null;
}

/**
 * Returns true if the corresponding data source is enabled for the requested 
 * principal type, false otherwise.
 * Defaults to what isActive() returns.
 * Return value is ANDed with the result of IDataSource.isActive()
 * 
 * @return true by default
 */
public boolean isActive(String type) throws PersistenceException{
	return isActive();	
}

/**
 * Activates the data source. isActive() will return true. 
 * Cannot be overridden!
 */
public final void activate() throws PersistenceException{
	mActive = true;
}

/**
 * Deactivates the data source. isActive() will return false.
 * Cannot be overridden!
 */
public final void deactivate() throws PersistenceException{
	mActive = false;
}

/**
 * Returns false when the corresponding data source is not enabled for logon processing.
 * 
 * @throws PersistenceException
 * @return true by default
 */
public final boolean isLogonActive() throws PersistenceException{
	return mLogonActive;
}

/**
 * Activates logon processing for the current data source. isLogonActive() 
 * will return true. 
 * Cannot be overridden.
 */
public final void activateLogon() throws PersistenceException{
	mLogonActive = true;
}

/**
 * Deactivates logon processing for the current data source. isLogonActive()
 * will return false.
 * Cannot be overridden.
 */
public final void deactivateLogon() throws PersistenceException{
	mLogonActive = false;
}

/**
 * Overridden to return true only if obj is a IDataSource with the same ID:
 * uses the IDataSource.equals method, silently returns Object.equals(Object)
 * in case of error.
 */
public boolean equals(Object obj){
	// Two data sources with the same ID are equal; if either ID cannot be read, identity equality
	// is used instead.
	if (obj instanceof IDataSource){
		try{
			return getId().equals(((IDataSource)obj).getId());
		}catch(Exception e){
			if (mTrace.beInfo())
				mTrace.infoT("equals", e);
		}
	}
	return super.equals(obj);
}
	
/**
 * 
 * Overridden to return the hashcode of the IDataSource ID: uses the IDataSource.getId method, 
 * silently returns Object.hashCode() in case of error.
 */	
public int hashCode(){
	// Matches equals by hashing the ID; an uninitialized source falls back to the identity hash,
	// so the hash changes after init.
	try{
		return getId().hashCode();
	}catch(Exception e){
			if (mTrace.beInfo())
				mTrace.infoT("hashCode", e);
			
		return super.hashCode();
	}
}

public IPersistenceIterator getAllPrincipalDatabagIDs(String type) throws PersistenceException{
	
	ISearchCriteria searchCriteria = new SearchCriteria(false, type);

	// Each supported type lists all principals through a wildcard search on its key attribute, and
	// returns null when this source does not own that attribute.
	if ("USER".equals(type)){
		if (!feelsResponsible(type,"com.sap.security.core.usermanagement","uniquename")){
			return null;
		}	
		searchCriteria.addLikeElement("com.sap.security.core.usermanagement",
													"uniquename",
													"*",
													false);
	}else if ("UACC".equals(type)){
		if (!feelsResponsible(type,"com.sap.security.core.usermanagement","j_user")){
			return null;
		}	
		searchCriteria.addLikeElement("com.sap.security.core.usermanagement",
													"j_user",
													"*",
													false);
	}else if ("GRUP".equals(type)){
		if (!feelsResponsible(type,"com.sap.security.core.usermanagement","uniquename")){
			return null;
		}	
		searchCriteria.addLikeElement("com.sap.security.core.usermanagement",
													"uniquename",
													"*",
													false);
	}else if ("ROLE".equals(type)){
		if (!feelsResponsible(type,"com.sap.security.core.usermanagement","uniquename")){
			return null;
		}	
		searchCriteria.addLikeElement("com.sap.security.core.usermanagement",
													"uniquename",
													"*",
													false);
	}else 
		throw new PersistenceException("Unsupported principal type \""+type+"\"");
		
	IPersistenceCollection pc = searchPrincipalDatabags(searchCriteria);
	
	if (pc!=null)
		return new PersistenceIterator(pc.iterator());
	
	return null;
}

public void setProperty(String key, Object value)
		throws com.sap.security.core.persistence.datasource.PersistenceException {

	throw new UnsupportedOperationException("IDataSource.setProperty(String key, Object value) is not owerwritten by data source \""+getId()+"\"");
}


public AttributeList getMandatoryAttributes(
	String pType)
	throws com.sap.security.core.persistence.datasource.PersistenceException {

	// A source with no home rules reports no mandatory attributes; this throws if the
	// configuration model is not set.
	if (mConfigurationModel.getHomeFor().isEmpty()) {
		return null;
	}

	return mConfigurationModel.getMandatoryAttributes(pType);
}
	

public Object getProperty(String key)
		throws com.sap.security.core.persistence.datasource.PersistenceException {

	throw new UnsupportedOperationException("IDataSource.getProperty(String key) is not owerwritten by data source \""+getId()+"\"");

}

/**
 * Generic command mechanism to send an direct commands to a specified DataSource. The meaning of the 
 * key and the arguments is specific to each DataSource and a DataSource, which does not recognize the
 * command should simply ignore it.
 *
 * @param key The key of the command/property
 * @param arguments The arguments of the command
 */
public Object sendCommand(String datasourceID, String key, IPersistenceCollection arguments) throws PersistenceException{
	// simply ignore function
	return null;
}

/**
 * Modifies attributes of possibly a lot of principal databags of the persistence store
 * which are readable by this datasource and for which the specified old attribute
 * has the specified old value.
 * @param type The principal type of the specified old and new attribute which value should
 * be modified.
 * @param oldPID The principal id of the old attribute which value is to modify.
 * The ****-prefix can be used as wildcard.
 * @param oldAttributeNamespace The namespace of the old attribute which value is to modify.
 * @param oldAttributeName The name of the old attribute which value is to modify.
 * @param oldAttributeValue The new value of the given attribute type.
 * @param newPID The principal id of the new attribute which value is to modify.
 * The ****-prefix can be used as wildcard.
 * The asterisk itself (star) is not allowed.
 * @param newAttributeNamespace The namespace of the new attribute which value is to modify.
 * @param newAttributeName The name of the new attribute which value is to modify.
 * @param newAttributeValue The new value of the given attribute type.
 */
public void modifyPrincipalDatabagData(String type,
									   String oldPID, 
									   String oldAttributeNamespace,
									   String oldAttributeName,
									   Object oldAttributeValue,
									   String newPID, 
									   String newAttributeNamespace,
									   String newAttributeName,
									   Object newAttributeValue )
throws PersistenceException{
	
}

/**
 * @return the ticket needed to participate or close a distributed transaction or null,
 * if transaction handling is turned off
 * @throws PersistenceException
 */
protected TransactionTicket getTxTicket() throws PersistenceException{
	TransactionTicket tt = null;
	
	try{
		// When the transaction manager is off the ticket stays null and closeTxTicket does
		// nothing.
		if (InternalUMFactory.useTxManager()){
			// Hooking into a running transaction joins it; otherwise a new one is always started.
			if (InternalUMFactory.getHookInRunningTransaction())
				tt = TxManager.required();
			else
				tt = TxManager.requiresNew();
		}
		return tt;
	}catch(Exception e){
		throw new PersistenceException(e);
	}
}

/**
 * closes the specified transactionticket
 * @param tt the ticket
 * @throws PersistenceException
 */
protected void closeTxTicket(TransactionTicket tt) throws PersistenceException{
	if (tt != null){
		try{
			try{
				// A rollback-marked transaction is not committed, but its level is still left.
				if (!TxManager.isTxMarkedRollback())
					TxManager.commitLevel(tt);
			}finally{
				// Leaving the level in finally keeps transaction levels balanced even when commit
				// fails.
				TxManager.leaveLevel(tt);
			}
		}catch(Exception e){
			throw new PersistenceException(e);
		}
	}
}

    /**
     * Returns datasource id by default
     */
    public String toString(){
        try{
            // getId throws before init, so toString falls back to the default form.
            return getId();
        }catch(PersistenceException pex){
            if (mTrace.beDebug())
                mTrace.debugT("toString", pex);
        }
        return super.toString();
    }

}
