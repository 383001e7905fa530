/*
 * Spreads principal persistence over an ordered set of data sources and presents them to callers
 * as one store. The constructor reads configuration streams, creates and initializes each
 * configured data source class by reflection, and appends built-in sources depending on
 * properties. It then builds the metadata array and the commit-order array that stay aligned with
 * mDataSource. Read paths (getPrincipalDatabag, populatePrincipalDatabagAttribute,
 * checkCredentials and the searches) fan out to primary sources that feel responsible for a type
 * or attribute, running them in sequence, timed, or on a WorkQueue through FutureResult objects.
 * In most read paths a failing source is only traced unless it is the principal's home data
 * source, whose ID is the middle part of the unique ID. Writes are queued as actions on
 * DistributedTransaction objects, and each transaction receives its own copy of the commit-order
 * array.
 */
package com.sap.security.core.persistence.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.persistence.ISearchElement;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.admin.UserAdminHelper;
import com.sap.security.core.imp.GroupFactory;
import com.sap.security.core.imp.PrincipalFactory;
import com.sap.security.core.imp.RoleFactory;
import com.sap.security.core.locking.imp.LockManager;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.CompanyGroups;
import com.sap.security.core.persistence.datasource.imp.Configuration;
import com.sap.security.core.persistence.datasource.imp.DSConfigurationModel;
import com.sap.security.core.persistence.datasource.imp.DataBasePersistence;
import com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation;
import com.sap.security.core.persistence.datasource.imp.SuperGroups;
import com.sap.security.core.persistence.datasource.imp.SuperUser;
import com.sap.security.core.persistence.notification.IPersistenceNotificationListener;
import com.sap.security.core.persistence.notification.NotificationException;
import com.sap.security.core.persistence.notification.imp.PersistenceNotificationListener;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;
import com.sap.util.monitor.jarm.ConfMonitor;
import com.sap.util.monitor.jarm.TaskMonitor;

import java.io.InputStream;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceIterator;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.ISearchCriteria;
import java.util.Hashtable;
import java.util.Vector;

/**
 *	Main class which has to implement IPrincipalDatabagFactory (which is a singleton). If a method provided by this class is used the runtime
 *	mode has to be checked.
 */
public class PrincipalDatabagFactoryInstance implements IPrincipalDatabagFactory {

	/** The data sources added after the configuration was read, in the order added. */
	private final java.util.List mAddedDataSources = new java.util.ArrayList();


	/**
	 * Identification string handed to the trace factory when the class is loaded; mTrace is
	 * created from it.
	 */
	public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/imp/PrincipalDatabagFactoryInstance.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)"; 
	/**
	 * Property key read once in the constructor, default false; activatePerformanceMonitor and
	 * deactivatePerformanceMonitor change the resulting flag later, and the flag selects the timed
	 * branches of the fan-out methods.
	 */
	public final static String MONITOR_PERFORMANCE = "ume.persistence.performance_monitor.activated";
	/**
	 * Property key for how many unique IDs getPrincipalDatabags hands to each data source per
	 * call, default 25; with 60 IDs the pages hold 25, 25 and 10 entries.
	 */
	public final static String BATCH_METHOD_PAGE_SIZE = "ume.persistence.batch.page_size";
	/**
	 * Property key, default false, that decides whether the constructor creates mWorkQueue and
	 * whether the fan-out methods submit one task per data source instead of calling sources in
	 * turn.
	 */
	public final static String MULTITHREADING_ENABLED = "ume.persistence.multithreading_enabled";
	/**
	 * Property key for the size passed to the WorkQueue constructor, default 100; it is read both
	 * in the constructor and again in activateMultithreadingMode.
	 */
	public final static String WORKQUEUE_SIZE = "ume.persistence.workqueue_size";
	/**
	 * Configured sources in configuration order, then the built-in ones, then later additions. An
	 * index here matches the same index in mDataSourceMetaData and is the dsNumber passed to the
	 * add...Time methods.
	 */
	private IDataSource mDataSource[];
	/**
	 * The same sources reordered by getDataSourcesInCommitOrder so that database sources come
	 * last. It is recomputed after every change to mDataSource and copied into each new
	 * distributed transaction.
	 */
	private IDataSource mDataSourceInCommitOrder[];
	/**
	 * One shared listener that is set on every configuration model before its data source is
	 * initialized, so data sources can report back to this factory.
	 */
	private IPersistenceNotificationListener mPersistenceNotificationListener;
	/**
	 * External listeners added through registerPersistenceNotificationListener; notify forwards
	 * cleanup notifications to them in registration order.
	 */
	private java.util.Vector mNotificationListeners;
	/**
	 * Metadata built by getMetaData for the entry of mDataSource at the same index; the timing
	 * methods also accumulate their figures in these objects.
	 */
	private IDataSourceMetaData mDataSourceMetaData[];
	/**
	 * One parsed Configuration per stream given to the constructor, in stream order; addDataSource
	 * does not add to it.
	 */
	private Configuration mConfiguration[];
	private Hashtable openTransactions;
	private static IPrincipalDatabagFactory _instance=null;
	private static IUMTrace mTrace = InternalUMFactory.getTrace (VERSIONSTRING);
	/**
	 * setRuntimeMode traces 0 as read/write and 1 as readonly. While the mode is 1, the modifiable
	 * and deletable checks return false.
	 */
	private int mRuntimeMode;
	/**
	 * Selects the timed branches that record per-source durations through the add...Time methods.
	 */
	private boolean mMonitorPerformance;
	/**
	 * Number of unique IDs per page in getPrincipalDatabags; a value of 0 or below would never
	 * advance the page loop past a non-empty list.
	 */
	private int mBatchMethodPageSize;
	/**
	 * When true, fan-out work is handed to mWorkQueue; it must only be true while mWorkQueue is
	 * non-null.
	 */
	private boolean mMultithreadingEnabled;
	/**
	 * Created only when multithreading is on, and dropped again by deactivateMultithreadingMode.
	 */
	private WorkQueue mWorkQueue;
	/**
	 * Computed once at the end of the constructor. When false, no cache times are looked up or set
	 * on populated databags.
	 */
	private boolean mUseAttributeTimeLimits;

	/**
	 *	Returns references to currently loaded configuration files.
	 */
	public com.sap.security.core.persistence.datasource.imp.Configuration[] getCurrentConfiguration() throws PersistenceException {
		// Returns the field itself, so a caller that writes into the array changes what later
		// calls return.
		return mConfiguration;
	}

	/**
	 *	Returns references to configuration models of currently active datasources.
	 */
	public DSConfigurationModel[] getRuntimeConfiguration() throws PersistenceException {
		// Every data source must extend DataSourceBaseImplementation; for any other class the cast
		// below throws ClassCastException.
		int size = mDataSource.length;
		DSConfigurationModel [] result = new DSConfigurationModel [size];
		for (int i=0; i<size; i++){
			// Reads the configuration model field directly, so the result is aligned with
			// mDataSource by index.
			result[i]=((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel;
		}
		return result;
	}

	/**
	 * Returns the live metadata array, indexed like mDataSource; checkCredentials and
	 * getDataSourcesInCommitOrder read it through this method.
	 */
	public IDataSourceMetaData[] getDataSourceMetaData() throws PersistenceException {
		return mDataSourceMetaData;
	}

	/**
	 *	Returns those data sources that are responsible for (at least one attribute of) the principal template and flag them as "not responsible" for the
	 *		principal's id, because it doesn't exist.
	 */
	public IDataSourceMetaData[] getDataSourcesForPrincipalCreation(com.sap.security.core.persistence.IPrincipalDatabag principalTemplate) throws PersistenceException {
		// A maintenance databag without a unique ID takes over the template's attributes through
		// assimilatePrincipalDatabag, so each data source can try to bind it as a new principal.
		PrincipalDatabagMaint p = new PrincipalDatabagMaint(null);
		p.assimilatePrincipalDatabag((IInternalPrincipalDatabag) principalTemplate);
		int length = mDataSource.length;
		java.util.Vector result = new java.util.Vector();
		for (int i=0; i<length; i++) {
			// A source that binds the databag counts as responsible. Resetting the unique ID to
			// null afterwards lets the next source attempt the bind on the same databag, so one
			// template can yield several sources.
			if (((DataSourceBaseImplementation) mDataSource[i]).bindNewPrincipalDatabag(p)) {
				p.setUniqueID(null);
				result.add(mDataSourceMetaData[i]);
			}
		}
		// The metadata is returned in mDataSource order; an empty array means no source accepted
		// the template.
		return (IDataSourceMetaData[]) result.toArray(new IDataSourceMetaData[result.size()]);
	}
	
	/**
	 *	Returns those data sources that are responsible for (at least one attribute of) a set of serch attributes.
	 */
	public IDataSourceMetaData[] getDataSourcesForPrincipalSearch(SearchCriteria criteria) throws PersistenceException {
		// For each data source, the inner loop stops at the first search element its configuration
		// feels responsible for, so every source appears at most once, in mDataSource order.
		int length = mDataSource.length;
		java.util.Vector result = new java.util.Vector();
		String type = criteria.getPrincipalType();
		int size = criteria.getElementSize();
		for (int i=0; i<length; i++) {
			boolean responsibleForAtLeastOneAttribute = false;
			for (int j=0; j<size && !responsibleForAtLeastOneAttribute; j++) {
				ISearchElement dummy = criteria.getElement(j);
				// Responsibility is judged per principal type, namespace and attribute name of
				// each element; the element's value and operator play no part here.
				if (((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.feelsResponsible(type, dummy.getAttributeNameSpace(), dummy.getAttributeName())) {
					responsibleForAtLeastOneAttribute = true;
					result.add(mDataSourceMetaData[i]);
				}
			}
		}
		return (IDataSourceMetaData[]) result.toArray(new IDataSourceMetaData[result.size()]);
	}
	
	/**
	 *	Returns the number of data sources.
	 */
	public int getNumberOfDataSources(){
		return mDataSource.length;
	}
	
	/**
	 *	Returns the id of the data source identified by its position in the data source array.
	 */
	public String getDataSourceIDAt(int index) throws PersistenceException {
		 // Valid indexes run from 0 to getNumberOfDataSources() minus one; any other value throws
		 // instead of returning null.
		 if (index>=0 && index<mDataSource.length) {
			return mDataSource[index].getId();
		}else {
			throw new PersistenceException("Invalid index " + index);
		}
	}

	/**
	 * Builds all data source state from the given streams. The steps run in a fixed order: parse
	 * each stream, merge their data source configurations, reject duplicate IDs, then instantiate
	 * and initialize each class. Built-in sources are appended next, then metadata and commit
	 * order are built. Finally the licensing object is created if possible and the remaining
	 * properties are read. A failure in any step before the licensing step aborts construction
	 * with a PersistenceException.
	 */
	public PrincipalDatabagFactoryInstance(InputStream dataSourcesConfigurationFile[]) throws PersistenceException {
		if (mTrace.beInfo()) {
			mTrace.infoT ("constructor", "Init with data source definition: " + dataSourcesConfigurationFile);
		}
		mPersistenceNotificationListener=new PersistenceNotificationListener();
		mNotificationListeners = new java.util.Vector();
		// One Configuration per stream, at the same index as the stream.
		mConfiguration = new Configuration[dataSourcesConfigurationFile.length];
		for (int i=0; i<dataSourcesConfigurationFile.length; i++) {
			mConfiguration[i] = new Configuration(dataSourcesConfigurationFile[i]);
		}
		java.util.Vector dsConfs = null;
		for (int i=0; i<dataSourcesConfigurationFile.length; i++) {
			// buildUnion appends each configuration not already contained (by equals) to the
			// running result. The first pass starts from null, so the merged list keeps stream
			// order and then file order.
			dsConfs = buildUnion(new Vector[] {dsConfs, mConfiguration[i].getDataSourceConfigurations()});
		}
		//check for duplicate data source names or ids
		int size = dsConfs.size();
		Vector names = new Vector();
		// names records each ID as it is seen; the second configuration carrying an ID already
		// recorded aborts construction, before any data source class is loaded.
		for (int i=0; i<size; i++) {
			String dsID = ((DSConfigurationModel) dsConfs.elementAt(i)).getDataSourceID();
			if (names.contains(dsID)) {
				String errorMessage = "Found more than one data source with id \"" + dsID + "\"";
				throw new PersistenceException(errorMessage);
			}
			names.add(dsID);
		}
		java.util.Vector persistencies = new java.util.Vector();
		if (dsConfs != null) {
			DSConfigurationModel currentConfig=null;
			String className=null;
			Class currentClass=null;
			for (int i=0; i<dsConfs.size(); i++) {
				currentConfig=(DSConfigurationModel)dsConfs.elementAt(i);
				className=currentConfig.getClassName();
				try {
					if (mTrace.beInfo()) {
						mTrace.infoT("constructor", "Trying to instantiate data source class " + className);
					}
					// Each class is loaded by name and created through its public no-argument
					// constructor. The instance is appended before init, so index i in
					// persistencies matches index i in dsConfs, which the elementAt(i) calls below
					// rely on.
					currentClass=Class.forName(className);
					persistencies.add((IDataSource)currentClass.newInstance());
					if (mTrace.beInfo()) {
						mTrace.infoT("constructor", "Trying to initialize data source class " + className);
					}
					try {
						// The listener is placed on the model before init, so the data source can
						// receive it during initialization.
						currentConfig.setNotificationListener(mPersistenceNotificationListener);
						((IDataSource)persistencies.elementAt(i)).init(currentConfig);
					} catch(PersistenceException pex) {
						// An init failure is logged as fatal and rethrown, so one adapter that
						// cannot start stops the whole factory from being built.
						mTrace.logFatalT("Initialization of UME persistence adapter \"{0}\" failed.", new Object[] { ((IDataSource)persistencies.elementAt(i)).getId()});
						mTrace.fatalT ("constructor", "Initialization of data source class " + ((IDataSource)persistencies.elementAt(i)).getId() + " failed: " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
						throw pex;
					}
				} catch (ClassNotFoundException cnfex) {
					// Reflection failures are wrapped so that the constructor only has to declare
					// PersistenceException.
					throw new PersistenceException (cnfex);
				} catch (IllegalAccessException iaex) {
					throw new PersistenceException (iaex);
				} catch (InstantiationException inex) {
					throw new PersistenceException (inex);
				}
			}
		}
		// The super user source is created only when this property is true (default false). It is
		// appended after every configured source and also sets the static flag that
		// isSuperUserActive reads.
		boolean superAdminEnabled = com.sap.security.api.UMFactory.getProperties().getBoolean("ume.superadmin.activated", false);
		if (superAdminEnabled){
			com.sap.security.core.persistence.datasource.imp.SuperUser.SUPERUSER_IS_ACTIVE = true;
			// The warning goes both to standard output and to the trace, so it is visible even
			// without trace configuration.
			System.out.println("WARNING: SAP* is active on this system. For security reasons, disable after initial set up");
			mTrace.warningT("init", "SAP* is active on this system. For security reasons, disable after initial set up");
			SuperUser superUserDataSource = new SuperUser();
			superUserDataSource.init(null);
			persistencies.add(superUserDataSource);
		}
		// Unlike the super user, this built-in source is on by default and is only left out when
		// the property is explicitly false.
		boolean superGroupsEnabled = com.sap.security.api.UMFactory.getProperties().getBoolean("ume.supergroups.activated", true);
		if (superGroupsEnabled){
			SuperGroups superGroupDataSource = new SuperGroups();
			superGroupDataSource.init(null);
			persistencies.add(superGroupDataSource);
		}
		// Company groups need both the company concept and their own property, which defaults to
		// false.
		if (UserAdminHelper.isCompanyConceptEnabled() && com.sap.security.api.UMFactory.getProperties().getBoolean(CompanyGroups.COMPANY_GROUPS_ENABLED, false)) {
			CompanyGroups companyGroupsDataSource = new CompanyGroups();
			companyGroupsDataSource.init(null);
			persistencies.add(companyGroupsDataSource);
		}
		
		// From here on, positions are fixed, and mDataSourceMetaData is filled at the same
		// indexes.
		mDataSource=new IDataSource[persistencies.size()];
		for(int i=0; i<persistencies.size(); i++) {
			mDataSource[i]=(IDataSource)persistencies.elementAt(i);
		}
		mDataSourceMetaData = new IDataSourceMetaData[persistencies.size()];
		for (int i=0; i<persistencies.size(); i++) {
			// getMetaData throws for a source without a configuration model, which would abort
			// construction here.
			mDataSourceMetaData[i] = getMetaData((IDataSource)persistencies.elementAt(i));
		}

		// This must run after mDataSourceMetaData is filled, because getDataSourcesInCommitOrder
		// reads class names from the metadata.
		mDataSourceInCommitOrder = getDataSourcesInCommitOrder();
		// licensing object: created in the first database data source that was empty on startup
		boolean created = false;
		// Only the first DataBasePersistence source that was empty at startup and accepts the bind
		// gets the object; setting created ends the loop.
		for (int i=0; i<mDataSource.length && !created; i++) {
			if (mDataSource[i] instanceof DataBasePersistence && ((DataBasePersistence)mDataSource[i]).wasEmptyOnStartup()) {
				try {
					// A databag without a unique ID is given three attribute values, then bound,
					// created and committed in one transaction of that source.
					PrincipalDatabag p = new PrincipalDatabag(null);
					java.util.Vector ptype = new java.util.Vector();
					ptype.add("OOOO");
					p.setAttributeValues("com.sap.security.core.usermanagement", "PRINCIPAL_TYPE_ATTRIBUTE", ptype);
					java.util.Vector timest = new java.util.Vector();
					timest.add(Util.getTimeStamp());
					p.setAttributeValues("com.sap.security.core.usermanagement", "PRINCIPAL_CREATION_DATE", timest);
					java.util.Vector string = new java.util.Vector();
					string.add("PKL");
					p.setAttributeValues("com.sap.security.core.usermanagement", "LKP", string);
					IDataSourceTransaction dstrans = mDataSource[i].beginTransaction();
					// If the source declines the bind, nothing is created and the loop moves on to
					// the next empty database source.
					if (dstrans.bindNewPrincipalDatabag(p)) {
						dstrans.createPrincipalDatabag(p);
						dstrans.commit();
						created = true;
					}
				} catch (PersistenceException pex) {
					if (mTrace.beInfo()) {
						mTrace.infoT("constructor", "Cannot create licensing object because of PersistenceException.", pex);
					}
				}
			}
		}
		// Created empty here; no method of this class adds entries to it.
		openTransactions = new Hashtable();
		mMonitorPerformance = UMFactory.getProperties().getBoolean(MONITOR_PERFORMANCE, false);
		// Example: with the property unset, pages of 25 unique IDs are processed per data source
		// call.
		mBatchMethodPageSize = UMFactory.getProperties().getNumber(BATCH_METHOD_PAGE_SIZE,25);
		mMultithreadingEnabled = UMFactory.getProperties().getBoolean(MULTITHREADING_ENABLED, false);
		if (mMultithreadingEnabled) {
			// The queue exists only when multithreading is enabled, matching the rule that the
			// flag is never true without a queue.
			mWorkQueue = new WorkQueue(UMFactory.getProperties().getNumber(WORKQUEUE_SIZE, 100));
		} else {
			mWorkQueue = null;
		}
		// Starts in mode 0, which setRuntimeMode traces as read/write.
		mRuntimeMode=0;
		// This needs mDataSource to be complete, because it scans the configurations of the
		// primary sources.
		mUseAttributeTimeLimits = timeLimitedAttributesPresent();
		if (mTrace.bePath()) {
			mTrace.exiting("constructor");
		}
	}

	/**
	 *	Resets collected performance measure data
	 */
	public synchronized void resetPerformanceMonitor() {
		// Clears the figures of every source; clearData comes from the metadata implementation
		// class, so every metadata object must be a DataSourceMetaData or the cast fails.
		int size = mDataSourceMetaData.length;
		for (int i=0; i<size; i++) {
			DataSourceMetaData dummy = (DataSourceMetaData) mDataSourceMetaData[i];
			dummy.clearData();
		}
	}

	/**
	 *	Add current measure data
	 */
	public synchronized void addSearchTime (long searchTime, int dsNumber) {
		((DataSourceMetaData) mDataSourceMetaData[dsNumber]).addSearchTime(searchTime);
	}

	/**
	 *	Add current measure data
	 */
	public synchronized void addPopulateAttributeTime (long populateAttributeTime, int dsNumber) {
		((DataSourceMetaData) mDataSourceMetaData[dsNumber]).addPopulateAttributeTime(populateAttributeTime);
	}

	/**
	 *	Add current measure data
	 */
	public synchronized void addPopulatePrincipalTime (long populatePrincipalTime, int dsNumber) {
		// Delegates with a count of 1, so each call records one populated principal.
		addPopulatePrincipalTime(populatePrincipalTime, 1, dsNumber);
	}

	/**
	 *	Add current measure data
	 */
	private synchronized void addPopulatePrincipalTime (long populatePrincipalTime, int numberOfPopulatedPrincipals, int dsNumber) {
		((DataSourceMetaData) mDataSourceMetaData[dsNumber]).addPopulatePrincipalTime(populatePrincipalTime, numberOfPopulatedPrincipals);
	}

	/**
	 * A listener equal to one already registered is not added again, so it will not be notified
	 * twice per cleanup.
	 */
	public void registerPersistenceNotificationListener (IPersistenceNotificationListener persistenceNotificationListener) {
		if (!mNotificationListeners.contains (persistenceNotificationListener)) {
			mNotificationListeners.add(persistenceNotificationListener);
		}
	}

	/**
	 * Removes only the first equal entry, which is the only one, given how registration works.
	 */
	public void unregisterPersistenceNotificationListener (IPersistenceNotificationListener persistenceNotificationListener) {
		mNotificationListeners.remove(persistenceNotificationListener);
	}

	/**
	 *	Add current measure data
	 */
	public synchronized void addCreateTime (long createTime, int dsNumber) {
		((DataSourceMetaData) mDataSourceMetaData[dsNumber]).addCreateTime(createTime);
	}

	/**
	 *	Add current measure data
	 */
	public synchronized void addDeleteTime (long deleteTime, int dsNumber) {
		((DataSourceMetaData) mDataSourceMetaData[dsNumber]).addDeleteTime(deleteTime);
	}

	/**
	 *	Add current measure data
	 */
	public synchronized void addUpdateTime (long updateTime, int dsNumber) {
		((DataSourceMetaData) mDataSourceMetaData[dsNumber]).addUpdateTime(updateTime);
	}

	/**
	 *	Add current measure data
	 */
	public synchronized void addCommitTime (long commitTime, int dsNumber) {
		((DataSourceMetaData) mDataSourceMetaData[dsNumber]).addCommitTime(commitTime);
	}

	/**
	 *	Add current measure data
	 */
	public synchronized void addCheckCredentialsTime (long checkCredentialsTime, int dsNumber) {
		((DataSourceMetaData) mDataSourceMetaData[dsNumber]).addCheckCredentialsTime(checkCredentialsTime);
	}

	/**
	 * Handles only CleanupNotification; any other type is traced and rejected with
	 * NotificationException. For a cleanup, every data source except the caller deletes the
	 * databag in its own transaction, and then the registered listeners are informed. The method
	 * is synchronized, so cleanups are handled one at a time.
	 */
	public synchronized void notify (com.sap.security.core.persistence.notification.IPersistenceNotification persistenceNotification) throws com.sap.security.core.persistence.notification.NotificationException {
		if (persistenceNotification == null) {
			throw new NotificationException ("IPersistenceNotification object for notification is null.");
		}
		String methodName="notify";
		if (persistenceNotification instanceof com.sap.security.core.persistence.notification.imp.CleanupNotification) {
			String uniqueID = ((com.sap.security.core.persistence.notification.imp.CleanupNotification) persistenceNotification).getUniqueID();
			String callerID = persistenceNotification.getCaller();
			// Only the unique ID is set on this databag; each data source deletes by that ID.
			PrincipalDatabag pdb = new PrincipalDatabag(uniqueID);
			int size = mDataSource.length;
			IDataSourceTransaction dummyTransaction=null;
			for (int i=0; i<size; i++) {
				try {
				 	// The source that sent the notification is left out. Every other source
				 	// deletes in a separate transaction, so an exception from one is traced and
				 	// the remaining sources still run.
				 	if (!mDataSource[i].getId().equals(callerID)) {
						dummyTransaction = mDataSource[i].beginTransaction();
						dummyTransaction.deletePrincipalDatabag(pdb);
						dummyTransaction.commit();
					}
				} catch (PersistenceException pex) {
					if (mTrace.beInfo()) {
						mTrace.infoT(methodName, "Cleanup of \"" + uniqueID + "\" requested by \"" + callerID + "\" reported errors: " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
					}
				}
			}
			// One try block wraps the whole loop, so the first listener that throws ends
			// notification of the listeners after it; the exception is only traced.
			int dsize = mNotificationListeners.size();
			try {
				for (int i=0; i<dsize; i++) {
					((IPersistenceNotificationListener) mNotificationListeners.elementAt(i)).notify (persistenceNotification);
				}
			} catch (NotificationException nex) {
				if (mTrace.beInfo()) {
					mTrace.infoT(methodName, "Notification of a listener failed.", nex);
				}
			}
		} else {
			String errorMessge = "Unknown IPersistenceNotification received: " + persistenceNotification.getClass();
			if (mTrace.beInfo()) {
				mTrace.infoT(methodName, errorMessge);
			}
			throw new NotificationException (errorMessge);
		}
	}

	/**
	 *	Starts the cleanup process for the given unique id synchrously.
	 */
	public void cleanupPrincipalDatabag (String uniqueID) throws PersistenceException {
		// A null ID is rejected before any search, because the prefix checks below call startsWith
		// on it.
		if (uniqueID == null) {
			throw new PersistenceException ("uniqueID must not be null.");
		}
		String methodName="cleanupPrincipalDatabag";
		java.util.Vector accounts = null;
		//check, whether principal may have more than one user account
		if (uniqueID.startsWith("USER")) {
			SearchCriteria sc = new SearchCriteria("UACC");
			sc.addEqualsElement("com.sap.security.core.usermanagement", "userid", uniqueID, true);
			accounts = searchPrincipalDatabags(sc);
		} else {
			accounts = new java.util.Vector();
		}
		java.util.Vector principalSets = new java.util.Vector();
		int size;
		try {
			// For each known principal set type, a search on the relation member attribute finds
			// the sets that list this ID as a member; the union keeps each parent only once.
			String[] principalSetTypes = ((PrincipalFactory) UMFactory.getPrincipalFactory()).getKnownPrincipalSetTypes();
			//b: determine direct parents of principal and unassign these principals among them
			size = principalSetTypes.length;
			SearchCriteria searchFilter;
			for (int i=0; i<size; i++) {
				searchFilter = new SearchCriteria (principalSetTypes[i]);
				searchFilter.addEqualsElement("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", uniqueID, true);
				principalSets = buildUnion(new Vector[] {principalSets, searchPrincipalDatabags(searchFilter)});
			}
		} catch (UMException umex) {
			if ( mTrace.beInfo()) {
				mTrace.infoT(methodName, "Error during determination of direct parents of \"" + uniqueID + "\": " + umex.getMessage(), umex);
			}
		}
		java.util.Vector principalsToDelete = new java.util.Vector();
		java.util.Vector principalsToUpdate = new java.util.Vector();
		size = accounts.size();
		for (int i=0; i<size; i++) {
			// Accounts are queued before the principal itself, so in each data source they are
			// deleted first.
			principalsToDelete.add(new com.sap.security.core.persistence.imp.PrincipalDatabag((String) accounts.elementAt(i)));
		}
		principalsToDelete.add(new PrincipalDatabag(uniqueID));
		PrincipalDatabagMaint pdbMaint;
		size = principalSets.size();
		for (int i=0; i<size; i++) {
			// Each parent gets a maintenance databag that removes only this ID from its member
			// attribute, leaving the other members in place.
			pdbMaint = new PrincipalDatabagMaint((String) principalSets.elementAt(i));
			pdbMaint.removeAttributeMaintValue("com.sap.security.core.usermanagement.relation", "PRINCIPAL_RELATION_MEMBER_ATTRIBUTE", uniqueID);
			principalsToUpdate.add (pdbMaint);
		}
		//c: start persistency transaction
		IDataSourceTransaction dummyTransaction;
		size = mDataSource.length;
		// Every writable source receives every update and every delete, each in its own committed
		// transaction. A PersistenceException from any single step is traced and the loop
		// continues with the next step.
		for (int i=0; i<size; i++) {
			if (!mDataSource[i].isReadonly()) {
				int listSize = principalsToUpdate.size();
				String currentID;
				for (int j=0; j<listSize; j++) {
					currentID = ((IPrincipalDatabagMaint) principalsToUpdate.elementAt(j)).getUniqueID();
					try {
						dummyTransaction = mDataSource[i].beginTransaction();
						dummyTransaction.updatePrincipalDatabag((PrincipalDatabagMaint) principalsToUpdate.elementAt(j));
						dummyTransaction.commit();
						// After a successful commit, the factory matching the parent's prefix is
						// told of the unassignment and drops the parent from its cache. Argument
						// order differs: RoleFactory gets role then member, GroupFactory gets
						// member then group.
						try {
							if (currentID.startsWith("ROLE")) {
								if (uniqueID.startsWith("GRUP")) {
									RoleFactory.unassignGroupPerformed(currentID, uniqueID);
								} else if (uniqueID.startsWith("USER")) {
									RoleFactory.unassignUserPerformed(currentID, uniqueID);
								}
								RoleFactory.invalidateRoleInCache(currentID);
							} else if (currentID.startsWith("GRUP")) {
								if (uniqueID.startsWith("GRUP")) {
									GroupFactory.unassignGroupPerformed(uniqueID, currentID);
								} else if (uniqueID.startsWith("USER")) {
									GroupFactory.unassignUserPerformed(uniqueID, currentID);
								}
								GroupFactory.invalidateGroupInCache(currentID);
							} else {
								PrincipalFactory.unassignPrincipalPerformed(currentID, uniqueID);
								PrincipalFactory.invalidatePrincipalInCache(currentID);
							}
						} catch (UMException umex) {
							if ( mTrace.beInfo()) {
								mTrace.infoT(methodName, "Notification to listener for unassignment \"" + currentID + "\"-->\"" + uniqueID + "\" reported errors: " + umex.getMessage(), umex);
							}
						}
					} catch (PersistenceException pex) {
						if (mTrace.beInfo()) {
							mTrace.infoT(methodName, "Cleanup of assignment \"" + currentID + "\"-->\"" + uniqueID + "\" reported errors: " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
						}
					}
				}
				listSize = principalsToDelete.size();
				for (int j=0; j<listSize; j++) {
					currentID = ((PrincipalDatabag) principalsToDelete.elementAt(j)).getUniqueID();
					try {
						dummyTransaction = mDataSource[i].beginTransaction();
						dummyTransaction.deletePrincipalDatabag((PrincipalDatabag) principalsToDelete.elementAt(j));
						dummyTransaction.commit();
						try {
							// Dispatch uses the prefix of the deleted ID, UACC, USER, GRUP or
							// ROLE, and any other prefix goes to PrincipalFactory; each branch
							// reports the removal and then invalidates the cache entry.
							if (currentID.startsWith("UACC")) {
								com.sap.security.core.imp.UserAccountFactory.removeUserAccountPerformed(currentID);
								com.sap.security.core.imp.UserAccountFactory.invalidateUserAccountInCache(currentID);
							} else if (currentID.startsWith("USER")) {
								com.sap.security.core.imp.UserFactory.removeUserPerformed(currentID);
								com.sap.security.core.imp.UserFactory.invalidateUserInCache(currentID);
							} else if (currentID.startsWith("GRUP")) {
								com.sap.security.core.imp.GroupFactory.removeGroupPerformed(currentID);
								com.sap.security.core.imp.GroupFactory.invalidateGroupInCache(currentID);
							} else if (currentID.startsWith("ROLE")) {
								com.sap.security.core.imp.RoleFactory.removeRolePerformed(currentID);
								com.sap.security.core.imp.RoleFactory.invalidateRoleInCache(currentID);
							} else {
								com.sap.security.core.imp.PrincipalFactory.removePrincipalPerformed(currentID);
								com.sap.security.core.imp.PrincipalFactory.invalidatePrincipalInCache(currentID);
							}
							// remove ACL entries of the deleted principal from the ACL store
							String currentAclStore[] = UMFactory.getAllAclManagers();
							if (currentAclStore.length>0) {
								UMFactory.getAclManager(currentAclStore[0]).deletePrincipal(currentID);
							}
						} catch (UMException umex) {
							if ( mTrace.beInfo()) {
								mTrace.infoT(methodName, "Notification to listener for unassignment \"" + currentID + "\"-->\"" + uniqueID + "\" reported errors: " + umex.getMessage(), umex);
							}
						}
					} catch (PersistenceException pex) {
						if (mTrace.beInfo()) {
							mTrace.infoT(methodName, "Cleanup of \"" + currentID + "\" reported errors: " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
						}
					}
				}
			}
		}
	}

	/**
	 *	Checks given credentials with the primary data sources that are used for checking credentials
	 *
	 *	@param	credentials Credentials which have to be encoded in a Hashtable according to the definition in the interface <code>IPrincipalDatabagFactory</code>
	 *
	 *	@return True, if at least one data source accepted these credentials, false otherwise
	 */
	public boolean checkCredentials (IPersistenceMap credentials) throws PersistenceException {
		com.sap.util.monitor.jarm.IMonitor monitor = null;
		String monitorString = "UME:PrincipalDatabagFactory:checkCredentials";
		try{	
			// A request monitor is opened only at this component level. Otherwise monitor stays
			// null, which also decides which branch below runs.
			if (ConfMonitor.getComponentLevel() == 2) {
				monitor = com.sap.util.monitor.jarm.TaskMonitor.getRequestMonitor(null, "UME:PrincipalDatabagFactory:checkCredentials");
				monitor.startComponent(2,"UME:PrincipalDatabagFactory:checkCredentials");
			}
			int length = mDataSource.length;
			boolean successful=false;
			// An optional array of data source IDs under the key dataSourceIDs limits the sources
			// asked; null means every eligible source. Null entries in the array are ignored.
			String[] dsToCheck = (String[]) credentials.get("dataSourceIDs");
			long startTimeStamp;
			long endTimeStamp;
			// With no data sources at all, nothing is asked and false is returned.
			if (length>0) {
				// Keeps the first exception seen; it is thrown only if no source accepted the
				// credentials.
				Throwable persEx = null;
				// Eligible sources are primary and marked in their metadata as used for checking
				// credentials. Each eligible source gets a FutureResult whose task is queued on
				// mWorkQueue, and all tasks are queued before any result is awaited.
				if (mMultithreadingEnabled) {
					Boolean[] checkResults = new Boolean[length];
					FutureResult[] results = new FutureResult[length];
					Runnable[] commands = new Runnable[length];
					IDataSourceMetaData dsMetadata[] = getDataSourceMetaData();
					for (int i=0 ; i<length; i++) {
						if (mDataSource[i].isPrimary() && dsMetadata[i].isUsedForCheckingCredentials()) {
							if (dsToCheck != null) {
								for (int j=0 ; j<dsToCheck.length; j++) {
									if (dsToCheck[j] != null && dsToCheck[j].equals(mDataSource[i].getId())) {
										results[i] = new FutureResult (this);
										commands[i] = results[i].checkCredentialsSetter(mDataSource[i], credentials, mMonitorPerformance, i);
										mWorkQueue.execute(commands[i]);
									}
								}
							} else {
								results[i] = new FutureResult (this);
								commands[i] = results[i].checkCredentialsSetter(mDataSource[i], credentials, mMonitorPerformance, i);
								mWorkQueue.execute(commands[i]);
							}
						}
					}
					// Results are awaited in index order, and the method returns true at the first
					// acceptance without waiting for later tasks; the finally block still closes
					// the monitor.
					for (int i=0 ; i<length; i++) {
						if (results[i] != null) {
							try {
								checkResults[i] = (Boolean) results[i].get();
								if (checkResults[i].booleanValue()) {
									return true;
								}
							} catch (java.lang.InterruptedException irex) {
								checkResults[i] = false;
								if (mTrace.beInfo()) {
									String id = "NOT AVAILABLE";
									try {id = mDataSource[i].getId();} catch (PersistenceException persex) {}
									mTrace.infoT("checkCredentials", "checking credentials on datasource \"" + id + "\" was interrupted.", irex);
								}
							} catch (java.lang.reflect.InvocationTargetException itex) {
								checkResults[i] = false;
								if (mTrace.beError()) {
									Throwable pex = itex.getTargetException();
									if (persEx == null) {
										persEx = pex;
									}
									mTrace.errorT("checkCredentials", mDataSource[i].getId() + " " + pex.getMessage(), pex);
								}
							}
						} else {
							checkResults[i] = false;
						}
					}
					for (int i=0 ; i<length; i++) {
						successful = checkResults[i] || successful;
					}
				} else if (!mMonitorPerformance && monitor == null) {
					PersistenceException pex;
					IDataSourceMetaData dsMetadata[] = getDataSourceMetaData();
					for (int i=0 ; i<length && !successful; i++) {
						if (mDataSource[i].isPrimary() && dsMetadata[i].isUsedForCheckingCredentials()) {
							if (dsToCheck != null) {
								for (int j=0 ; j<dsToCheck.length; j++) {
									if (dsToCheck[j] != null && dsToCheck[j].equals(mDataSource[i].getId())) {
										try {
											// ORing with the earlier value keeps a success once
											// any source has given one.
											successful = mDataSource[i].checkCredentials(credentials)||successful;
										} catch (PersistenceException pexx) {
											pex=pexx;
											if (persEx == null) {
												persEx = pex;
											}
											if (mTrace.beError()) {
												mTrace.errorT("checkCredentials", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
											}
										}
									}
								}
							} else {
								try {
									successful = mDataSource[i].checkCredentials(credentials)||successful;
								} catch (PersistenceException pexx) {
									// Only the first exception is kept for rethrowing; later ones
									// are only traced.
									pex=pexx;
									if (persEx == null) {
										persEx = pex;
									}
									if (mTrace.beError()) {
										mTrace.errorT("checkCredentials", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
									}
								}
							}
						}
					}
				} else {
					// Works like the plain branch, but each call is timed, the duration is added
					// under the source index, and the figure is also reported to the request
					// monitor when one is active.
					PersistenceException pex;
					IDataSourceMetaData dsMetadata[] = getDataSourceMetaData();
					for (int i=0 ; i<length && !successful; i++) {
						if (mDataSource[i].isPrimary() && dsMetadata[i].isUsedForCheckingCredentials()) {
							if (dsToCheck != null) {
								for (int j=0 ; j<dsToCheck.length; j++) {
									if (dsToCheck[j] != null && dsToCheck[j].equals(mDataSource[i].getId())) {
										try {
											startTimeStamp = System.currentTimeMillis();
											successful = mDataSource[i].checkCredentials(credentials)||successful;
											endTimeStamp = System.currentTimeMillis();
											addCheckCredentialsTime(endTimeStamp-startTimeStamp, i);
											if (monitor != null) {
												StringBuffer buf = new StringBuffer("DataSource").append(i).append(" checkCredentialsTime: ").append(endTimeStamp-startTimeStamp);
												monitor.compAction(2, "UME:PrincipalDatabagFactory:checkCredentials", buf.toString());
											}
										} catch (PersistenceException pexx) {
											pex=pexx;
											if (persEx == null) {
												persEx = pex;
											}
											if (mTrace.beError()) {
												mTrace.errorT("checkCredentials", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
											}
										}
									}
								}
							} else {
								try {
									startTimeStamp = System.currentTimeMillis();
									successful = mDataSource[i].checkCredentials(credentials)||successful;
									endTimeStamp = System.currentTimeMillis();
									addCheckCredentialsTime(endTimeStamp-startTimeStamp, i);
									if (monitor != null) {
										StringBuffer buf = new StringBuffer("DataSource").append(i).append(" checkCredentialsTime: ").append(endTimeStamp-startTimeStamp);
										monitor.compAction(2, "UME:PrincipalDatabagFactory:checkCredentials", buf.toString());
									}
								} catch (PersistenceException pexx) {
									pex=pexx;
									if (persEx == null) {
										persEx = pex;
									}
									if (mTrace.beError()) {
										mTrace.errorT("checkCredentials", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
									}
								}
							}
						}
					}
				}
				// Example with two sources: the first throws and the second rejects, so successful
				// is false and the first exception is thrown. If the second accepts instead, true
				// is returned and the exception is dropped.
				if (!successful && persEx != null) {
					throw (PersistenceException) persEx;
				}
			}
			return successful;
		}
		finally{
			// Monitoring is closed even when an exception leaves the method.
			if (monitor != null) {
				monitor.endComponent(monitorString);
				monitor.endRequest(monitorString);
			}
		}
	}

	/**
	 * Adds the data sources defined in the given configuration to this PrincipalDatabagFactoryInstance.
	 * Data sources whose initialization fails are added nevertheless; the failure is traced.
	 */
	public void addDataSource(java.io.InputStream configuration) throws com.sap.security.core.persistence.datasource.PersistenceException {
		// A null stream is rejected before any parsing.
		if(configuration == null)
			throw new PersistenceException("No configuration given. The stream is null!");
		Configuration conf = new Configuration(configuration);
		// Unlike the constructor, no check for duplicate IDs happens here; a repeated ID replaces
		// the existing source in addDataSource(IDataSource).
		java.util.Vector dsConfs = conf.getDataSourceConfigurations();
		com.sap.security.core.persistence.datasource.imp.DSConfigurationModel currentConfig=null;
		String className = null;
		Class currentClass = null;
		java.util.Vector persistencies = new java.util.Vector();
		int size = dsConfs.size();
		// Unlike the constructor, an init failure is only traced, and the uninitialized instance
		// is still merged below.
		for (int i=0; i<size; i++) {
			currentConfig =(com.sap.security.core.persistence.datasource.imp.DSConfigurationModel)dsConfs.elementAt(i);
			className=currentConfig.getClassName();
			try {
				if (mTrace.beInfo()) {
				mTrace.infoT("constructor", "Trying to instantiate data source class " + className);
				}
				currentClass=Class.forName(className);
				// The instance is appended before init, so index i in persistencies matches index
				// i in dsConfs.
				persistencies.add((com.sap.security.core.persistence.datasource.IDataSource)currentClass.newInstance());
				if (mTrace.beInfo()) {
					mTrace.infoT("constructor", "Trying to initialize data source class " + className);
				}
				try {
					currentConfig.setNotificationListener(mPersistenceNotificationListener);
					((com.sap.security.core.persistence.datasource.IDataSource)persistencies.elementAt(i)).init(currentConfig);
				} catch(com.sap.security.core.persistence.datasource.PersistenceException pex) {
					if (mTrace.beError()) {
						mTrace.errorT ("constructor", "Initialization of data source class " + ((com.sap.security.core.persistence.datasource.IDataSource)persistencies.elementAt(i)).getId() + " failed: " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
					}
				}
			} catch (ClassNotFoundException cnfex) {
				throw new com.sap.security.core.persistence.datasource.PersistenceException (cnfex);
			} catch (IllegalAccessException iaex) {
				throw new com.sap.security.core.persistence.datasource.PersistenceException (iaex);
			} catch (InstantiationException inex) {
				throw new com.sap.security.core.persistence.datasource.PersistenceException (inex);
			}
		}
		// Each instance goes through addDataSource(IDataSource), which replaces a source with the
		// same ID or appends a new one and records it as added.
		for (int i=0; i<persistencies.size(); i++) {
			addDataSource((IDataSource)persistencies.elementAt(i));
		}
		if (mTrace.bePath()) {
			mTrace.exiting("addDataSource");
		}
	}
	
	/**
	 * Initializes the given data source with the single data source configuration contained
	 * in the given stream and adds it to this PrincipalDatabagFactoryInstance.
	 * The class of the given datasource has to match the class name of the configuration,
	 * unless it is an <code>OutOfOrderSubstituteDataSource</code>.
	 */
	public void addDataSource(IDataSource newDataSource, java.io.InputStream configuration) throws com.sap.security.core.persistence.datasource.PersistenceException {
		if (mTrace.bePath()) {
			mTrace.entering("addDataSource", new Object[]{newDataSource, configuration});
		}
		if(configuration == null)
			throw new PersistenceException("No configuration given. The stream is null!");
		if(newDataSource == null)
			throw new PersistenceException("No datasource class given!");
		Configuration conf = new Configuration(configuration);
		java.util.Vector dsConf = conf.getDataSourceConfigurations();
		int size = dsConf.size();
		// The stream must describe exactly one data source; zero or several configurations are
		// rejected before init.
		if(size < 1)
			throw new PersistenceException("The given configuration contains no datasource configuration!");
		if(size > 1)
			throw new PersistenceException("The given configuration contains more than one datasource configuration!");
		// The configured class name must equal the instance's class name, except for
		// OutOfOrderSubstituteDataSource instances, which are accepted for any configuration.
		if(!((newDataSource instanceof com.sap.security.core.persistence.datasource.imp.OutOfOrderSubstituteDataSource) || newDataSource.getClass().getName().equals(((DSConfigurationModel) dsConf.elementAt(0)).getClassName())))
			throw new PersistenceException("The given datasource doesn't match the given datasource configuration (wrong class name)!");
		((DSConfigurationModel) dsConf.elementAt(0)).setNotificationListener(mPersistenceNotificationListener);
		// The listener is set on the model first, so the data source sees it during init; an init
		// failure propagates and nothing is added.
		newDataSource.init((DSConfigurationModel) dsConf.elementAt(0));
		
		//and now really add the data source
		addDataSource(newDataSource);
		if (mTrace.bePath()) {
			mTrace.exiting("addDataSource");
		}
	}
	
	/**
	 * Derives a metadata object from a source's configuration model. A primary source counts as
	 * used for checking credentials if it feels responsible for UACC j_user together with
	 * j_password, or for the X509 certificate attribute, or if its private attribute
	 * check_credentials is true. Sources that are not primary are never marked as used for
	 * checking credentials.
	 */
	private IDataSourceMetaData getMetaData(IDataSource dataSource) throws PersistenceException {
		String methodName = "getMetaData";
		boolean isUsedForCheckingCredentials = false;
		com.sap.security.core.persistence.datasource.imp.DSConfigurationModel dsConf=null;
		try {
			// A source that does not extend DataSourceBaseImplementation is rejected here with the
			// ClassCastException wrapped.
			dsConf=((DataSourceBaseImplementation) dataSource).mConfigurationModel;
		} catch (ClassCastException ccex) {
			throw new PersistenceException(ccex);
		}
		if (dsConf==null) {
			String errorMessage = "DSConfigurationModel of datasource \"" + dataSource.getId() + "\" is null!";
			throw new PersistenceException(errorMessage);
		}
		if (dataSource.isPrimary()) {
			if ((dsConf.feelsResponsible("UACC", "com.sap.security.core.usermanagement", "j_user") &&
				dsConf.feelsResponsible("UACC", "com.sap.security.core.usermanagement", "j_password"))
			  ||
			    dsConf.feelsResponsible("UACC", "com.sap.security.core.usermanagement", "javax.servlet.request.X509Certificate")
			  ) {
				isUsedForCheckingCredentials = true;
			} else {
				try {
					// A failure reading the private attribute is only traced and leaves the flag
					// false.
					if (dsConf.getPrivateAttributeBooleanValue("check_credentials")) {
						isUsedForCheckingCredentials = true;
					}
				} catch (PersistenceException pex) {
					if (mTrace.beInfo()) {
						mTrace.infoT(methodName, pex);
					}
				}
			}
		}
		// The readonly, primary, global and policy flags are taken from the configuration model,
		// not from the data source object.
		return new DataSourceMetaData (dataSource, dsConf.getDisplayName(), isUsedForCheckingCredentials, dsConf.getClassName(), dsConf.getIsReadonly(), dsConf.getIsPrimary(), dsConf.getIsGlobal(), dsConf.getIsPolicyEnforced());
	}

	/**
	 * Merges one initialized data source into the arrays, either replacing the entry with the same
	 * ID or appending at the end. The new arrays are filled completely before being assigned to
	 * the fields, and commit order is recomputed right after.
	 */
	public void addDataSource(IDataSource newDataSource) throws com.sap.security.core.persistence.datasource.PersistenceException {
		if (newDataSource == null) {
			throw new PersistenceException("No datasource class given!");
		}
		int size = mDataSource.length;
		int index = -1;
		// Finds the first existing source whose ID equals the new source's ID; index stays -1 when
		// there is none.
		for (int i=0; i<size && index==-1; i++) {
			if (mDataSource[i].getId().equals(newDataSource.getId())) {
				index = i;
			}
		}
		// Example: with three sources and a new ID, the arrays grow to length four and the new
		// source sits at index 3, which is its dsNumber for timing.
		if (index == -1) {
			IDataSource dummy[] = new IDataSource[size+1];
			IDataSourceMetaData dummy2[] = new IDataSourceMetaData[size+1];
			for (int i=0; i<size; i++) {
				dummy[i] = mDataSource[i];
				dummy2[i] = mDataSourceMetaData[i];
			}
			dummy[size] = newDataSource;
			dummy2[size] = getMetaData(newDataSource);
			mDataSource = dummy;
			mDataSourceMetaData = dummy2;
			mDataSourceInCommitOrder = getDataSourcesInCommitOrder();
		} else {
			IDataSource dummy[] = new IDataSource[size];
			IDataSourceMetaData dummy2[] = new IDataSourceMetaData[size];
			for (int i=0; i<size; i++) {
				if (i != index) {
					dummy[i] = mDataSource[i];
					dummy2[i] = mDataSourceMetaData[i];
				} else {
					// An OutOfOrderSubstituteDataSource placed at an existing position is
					// initialized with the configuration model of the source it replaces.
					if (newDataSource instanceof com.sap.security.core.persistence.datasource.imp.OutOfOrderSubstituteDataSource) {
						newDataSource.init(((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel);
					}
					dummy[i] = newDataSource;
					// Metadata is rebuilt for the replacing source, so flags such as primary or
					// readonly come from its own configuration model.
					dummy2[i] = getMetaData(newDataSource);
				}
			}
			mDataSource = dummy;
			mDataSourceMetaData = dummy2;
			mDataSourceInCommitOrder = getDataSourcesInCommitOrder();
		}
		// Recorded in both the append case and the replace case; getAddedDataSources and
		// removeDataSource use this list.
		mAddedDataSources.add(newDataSource);
	}
	
	/**
	 * Returns the metadata whose data source ID equals the middle part of the unique ID. The ID is
	 * split only once, by the first data source, and that split is reused for every comparison.
	 * With no matching source, or no sources at all, the method throws.
	 */
	public IDataSourceMetaData getHomeDataSource(String uniqueID) throws PersistenceException {
		if (uniqueID == null) {
			throw new PersistenceException ("Cannot check existence if unique id is null.");
		}
		int length = mDataSourceMetaData.length;
		String idParts[] = null;
		int homeDatasourceNum=-1;
		for (int j=0; j<length && homeDatasourceNum==-1; j++) {
			if (idParts == null) {
				idParts = ((DataSourceBaseImplementation) mDataSource[j]).splitPrincipalDatabagID(uniqueID);
			}
			if (mDataSourceMetaData[j].getDataSourceID().equals(idParts[1])) {
				return mDataSourceMetaData[j];
			}
		}
		throw new PersistenceException ("Home data source for \"" + uniqueID + "\" not found.");
	}

	/**
	 * Asks only the home data source, under a core read lock, and stores the answer on the databag
	 * through setExists. A PersistenceException from the lookup is traced and false is returned,
	 * so a failure gives the same result as a missing principal.
	 */
	public boolean principalDatabagExists (IPrincipalDatabag principal) throws PersistenceException {
		String uniqueID = principal.getUniqueID();
		if (uniqueID == null) {
			throw new PersistenceException ("Cannot check existence if unique id is null.");
		}
		int length = mDataSource.length;
		boolean exists = false;
		// idParts[1] is the home data source ID; an ID whose home part matches no source throws
		// before any lock is taken.
		String idParts[] = principal.getIDParts();
		int homeDatasourceNum=-1;
		for (int j=0; j<length && homeDatasourceNum==-1; j++) {
			if (mDataSource[j].getId().equals(idParts[1])) {
				homeDatasourceNum = j;
			}
		}
		if (homeDatasourceNum == -1) {
			throw new PersistenceException ("Home data source for principal \"" + principal.getUniqueID() + "\" not found.");
		}
		try {
			String lockOwnerID = null;
			try {
				// If getReadLock throws, lockOwnerID stays null and releaseReadLock is called with
				// null.
				lockOwnerID = LockManager.getInstance(LockManager.LOCKING_AREA_CORE).getReadLock(principal.getUniqueID());
				// The databag must be a PrincipalDatabag for this cast to succeed.
				exists = mDataSource[homeDatasourceNum].principalDatabagExists((PrincipalDatabag) principal);
				if (exists) {
					((com.sap.security.core.persistence.IInternalPrincipalDatabag)principal).setExists(true);
				} else {
					((com.sap.security.core.persistence.IInternalPrincipalDatabag)principal).setExists(false);
				}
			} finally {
				LockManager.getInstance(LockManager.LOCKING_AREA_CORE).releaseReadLock(lockOwnerID, principal.getUniqueID());
			}
		} catch (PersistenceException pex) {
			if (mTrace.beError()) {
				mTrace.errorT("principalDatabagExists", mDataSource[homeDatasourceNum].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
			}
		}
		return exists;
	}

	/**
	 *	Populates a new principal databag for uniqueID from the responsible primary data sources and returns it.
	 *	Returns null if existence is checked and the principal doesn't exist.
	 */
	public IPrincipalDatabag getPrincipalDatabag (String uniqueID, com.sap.security.api.AttributeList populateAttributes, boolean checkExistence) throws PersistenceException {
		com.sap.util.monitor.jarm.IMonitor monitor = null;
		String monitorString = "UME:PrincipalDatabagFactory:getPrincipalDatabag";
		String lockOwnerID = null;
		try {
			if (com.sap.util.monitor.jarm.ConfMonitor.getComponentLevel() == 2) {
				monitor = com.sap.util.monitor.jarm.TaskMonitor.getRequestMonitor(null, monitorString);
				monitor.startComponent(2, monitorString);
			}
			if (monitor != null) {
				monitor.compAction(2, monitorString, "trying to getReadLock");
			}
			// The read lock is taken before any source is asked and is released in finally, even
			// on exceptions; lockOwnerID stays null if acquiring the lock throws.
			lockOwnerID = LockManager.getInstance(LockManager.LOCKING_AREA_CORE).getReadLock(uniqueID);
			if (monitor != null) {
				monitor.compAction(2, monitorString, "getReadLock");
			}
			int length = mDataSource.length;
			PrincipalDatabag p = new PrincipalDatabag(uniqueID);
			long startTimeStamp;
			long endTimeStamp;
			// idParts[0] is the principal type used to pick responsible sources, and idParts[1] is
			// the home data source ID compared with each source's ID below.
			String idParts[] = p.getIDParts();
			if (mMultithreadingEnabled) {
				FutureResult[] results = new FutureResult[length];
				Runnable[] commands = new Runnable[length];
				for (int i=0 ; i<length; i++) {
					// Only primary sources that feel responsible for the principal's type take
					// part, and all of them fill the same databag p.
					if (   mDataSource[i].isPrimary()
						&& ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.feelsResponsible(idParts[0])
					) {
						results[i] = new FutureResult (this);
						commands[i] = results[i].populatePrincipalSetter(mDataSource[i], p, populateAttributes, mMonitorPerformance, i);
						mWorkQueue.execute(commands[i]);
					}
				}
				// Results are awaited in index order. An exception from the home source is
				// rethrown at once, without waiting for later tasks, while exceptions from other
				// sources are only traced.
				for (int i=0 ; i<length; i++) {
						if (results[i]!=null)  {
							try {
								results[i].get();
							} catch (java.lang.InterruptedException irex) {
								if (mTrace.beInfo()) {
									String id = "NOT AVAILABLE";
									try {id = mDataSource[i].getId();} catch (PersistenceException persex) {}
									mTrace.infoT("getPrincipalDatabag", "populate principal on datasource \"" + id + "\" was interrupted.", irex);
								}
							} catch (java.lang.reflect.InvocationTargetException itex) {
								if (idParts[1].equals(mDataSource[i].getId())){
									Throwable pex = itex.getTargetException();
									throw (PersistenceException) pex;
								} else {
									if (mTrace.beError()) {
										Throwable pex = itex.getTargetException();
										mTrace.errorT("getPrincipalDatabag", mDataSource[i].getId() + " " + pex.getMessage(), pex);
									}
								}
							}
						}
				}
			} else if (!mMonitorPerformance && monitor==null) {
				// Same selection as the parallel branch, with each source called in turn; again
				// only a failure of the home source aborts.
				for (int i=0 ; i<length; i++) {
					if (   mDataSource[i].isPrimary()
						&& ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.feelsResponsible(idParts[0])
					) {
						try {
							mDataSource[i].populatePrincipalDatabag(p, populateAttributes);
						} catch (PersistenceException pex) {
							if (idParts[1].equals(mDataSource[i].getId())){
								throw pex;
							} else {
								if (mTrace.beError()) {
									mTrace.errorT("getPrincipalDatabag", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
								}
							}
						}
					}
				}
			} else {
				// Timed variant: each call's duration is recorded through addPopulatePrincipalTime
				// for that source index and also reported to the request monitor if one is active.
				for (int i=0 ; i<length; i++) {
					if (   mDataSource[i].isPrimary()
						&& ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.feelsResponsible(idParts[0])
					) {
						try {
							startTimeStamp = System.currentTimeMillis();
							mDataSource[i].populatePrincipalDatabag(p, populateAttributes);
							endTimeStamp = System.currentTimeMillis();
							addPopulatePrincipalTime(endTimeStamp-startTimeStamp, i);
							if (monitor != null) {
								StringBuffer buf = new StringBuffer("DataSource").append(i).append(" PopulatePrincipalTime: ").append(endTimeStamp-startTimeStamp);
								monitor.compAction(2, monitorString, buf.toString());
							}
						} catch (PersistenceException pex) {
							if (idParts[1].equals(mDataSource[i].getId())){
								throw pex;
							} else {
								if (mTrace.beError()) {
									mTrace.errorT("getPrincipalDatabag", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
								}
							}
						}
					}
				}
			}
			// If a source already checked existence while populating, that answer is used;
			// otherwise the home source is asked. A missing principal gives null. If no source has
			// the home ID, nothing is checked and p is returned.
			if (checkExistence) {
				if (p.isExistenceChecked()) {
					if (!p.exists()) {
						return null;
					}
				} else {
					boolean finished = false;
					for (int i=0 ; i<length && !finished; i++) {
						if (idParts[1].equals(mDataSource[i].getId())) {
							if (mDataSource[i].principalDatabagExists(p)) {
								p.setExists(true);
							} else {
								return null;
							}
							finished = true;
						}
					}
				}
			}
			// Cache times are set only after population and the existence check, and only when
			// time limits are in use.
			setInitialAttributeTimeLimits(p);
			return p;
		} finally {
			LockManager.getInstance(LockManager.LOCKING_AREA_CORE).releaseReadLock(lockOwnerID, uniqueID);
			if (monitor != null) {
				monitor.endComponent(monitorString);
				monitor.endRequest(monitorString);
			}
		}
	}

	/**
	 * Returns true, if the responsible data source can modify the attribute, depends
	 * on getRuntimeMode() and the underlying datasource
	 */
	public boolean isPrincipalDatabagAttributeModifiable (com.sap.security.core.persistence.IPrincipalDatabag principal, String nameSpace, String attributeName) throws PersistenceException {
		// In readonly mode nothing is modifiable, regardless of the data sources.
		if (getRuntimeMode()==1) {
			return false;
		}
		// The home source, if it feels responsible, decides alone through an immediate return.
		// Otherwise the result is true when any other writable primary source both feels
		// responsible and allows modification. Example: the home source is not responsible and
		// source B is writable, responsible and modifiable, so the result is true.
		boolean isModifiable = false;
		// isModifiable always returns false for attributes from non primary datasources
		int length = mDataSource.length;
		String idParts[] = principal.getIDParts();
		for (int i=0 ; i<length; i++) {
			if (mDataSource[i].isPrimary()) {
				com.sap.security.core.persistence.datasource.imp.DSConfigurationModel dsConf=null;
				try {
					dsConf=((com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel;
				} catch (ClassCastException ccex) {
					throw new PersistenceException(ccex);
				}
				if (dsConf==null) {
					String errorMessage = "DSConfigurationModel of datasource \"" + mDataSource[i].getId() + "\" is null!";
					throw new PersistenceException(errorMessage);
				}
				if (mDataSource[i].getId().equals(idParts[1])) {
					if (dsConf.feelsResponsible(idParts[0], nameSpace, attributeName)) {
						// Returning here ignores any true collected from sources before the home
						// source.
						return dsConf.isAttributeModifiable(idParts[0], nameSpace, attributeName);
					}
				} else {
					if (!mDataSource[i].isReadonly()) {
					isModifiable = 
						isModifiable
						||
						(dsConf.feelsResponsible(idParts[0], nameSpace, attributeName)
						  	&&
						  dsConf.isAttributeModifiable(idParts[0], nameSpace, attributeName)
						);
					}
				}
			}
		}
		return isModifiable;
	}

	/**
	 * Returns cache time for an attribute
	 */
	public int getPrincipalDatabagAttributeCacheTime (com.sap.security.core.persistence.IPrincipalDatabag principal, String nameSpace, String attributeName) throws PersistenceException {
		// -1 stands for no cache time. A responsible home source returns its own value directly;
		// otherwise the smallest value other than -1 among the other responsible primary sources
		// is used. Example: values -1, 300 and 60 give 60, and all -1 gives -1.
		int cacheTime=-1;
		int length = mDataSource.length;
		String idParts[] = principal.getIDParts();
		for (int i=0 ; i<length; i++) {
			if (mDataSource[i].isPrimary()) {
				com.sap.security.core.persistence.datasource.imp.DSConfigurationModel dsConf=null;
				try {
					dsConf=((com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel;
				} catch (ClassCastException ccex) {
					throw new PersistenceException(ccex);
				}
				if (dsConf==null) {
					String errorMessage = "DSConfigurationModel of datasource \"" + mDataSource[i].getId() + "\" is null!";
					throw new PersistenceException(errorMessage);
				}
				if (mDataSource[i].getId().equals(idParts[1])) {
					if (dsConf.feelsResponsible(idParts[0], nameSpace, attributeName)) {
						return dsConf.getAttributeCacheTime(idParts[0], nameSpace, attributeName);
					}
				} else {
					if (dsConf.feelsResponsible(idParts[0], nameSpace, attributeName)	) {
						int currentValue = dsConf.getAttributeCacheTime(idParts[0], nameSpace, attributeName);
						// A -1 from one source is skipped, so it never overrides a real limit from
						// another source.
						if (currentValue!=-1) {
							if (cacheTime==-1) {
								cacheTime=currentValue;
							} else {
								if (currentValue<cacheTime) {
									cacheTime=currentValue;
								}
							}
						}
					}
				}
			}
		}
		return cacheTime;
	}

	/**
	 * True as soon as one primary source's configuration reports time-limited attributes; the loop
	 * stops there. A source without a configuration model throws.
	 */
	public boolean timeLimitedAttributesPresent() throws PersistenceException {
		boolean timeLimitedAttributesPresent = false;
		int length = mDataSource.length;
		for (int i=0 ; i<length && !timeLimitedAttributesPresent; i++) {
			if (mDataSource[i].isPrimary()) {
				com.sap.security.core.persistence.datasource.imp.DSConfigurationModel dsConf=null;
				try {
					dsConf=((com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel;
				} catch (ClassCastException ccex) {
					throw new PersistenceException(ccex);
				}
				if (dsConf==null) {
					String errorMessage = "DSConfigurationModel of datasource \"" + mDataSource[i].getId() + "\" is null!";
					throw new PersistenceException(errorMessage);
				}
				timeLimitedAttributesPresent = dsConf.timeLimitedAttributesPresent() || timeLimitedAttributesPresent;
			}
		}
		return timeLimitedAttributesPresent;
	}

	/**
	 * In readonly mode nothing is deletable. Otherwise each writable primary source overwrites
	 * isDeletable with whether its ID equals the home part, and the loop stops once it is true. So
	 * the answer is true exactly when the home source is primary and writable.
	 */
	public boolean isPrincipalDatabagDeletable (String uniqueID) throws PersistenceException {
		if (getRuntimeMode()==1) {
			return false;
		}
		boolean isDeletable = false;
		int length = mDataSource.length;
		String idParts[] = null;
		for (int i=0 ; i<length && !isDeletable; i++) {
			if (idParts == null) {
				// The ID is split once, by the first data source, and that split is reused for
				// every source.
				idParts = ((DataSourceBaseImplementation) mDataSource[i]).splitPrincipalDatabagID(uniqueID);
			}
			if (mDataSource[i].isPrimary() && !mDataSource[i].isReadonly()) {
				isDeletable = mDataSource[i].getId().equals(idParts[1]);
			}
		}
		return isDeletable;
	}

	/**
	 * In readonly mode the answer is false. The two super user IDs are never modifiable. Otherwise
	 * the answer is true if any writable primary source feels responsible for the principal's
	 * type, not only the home source.
	 */
	public boolean isPrincipalDatabagModifiable (String uniqueID) throws PersistenceException {
		if (getRuntimeMode()==1) {
			return false;
		}
		boolean isModifiable = false;
		//superadmin can't modified in UME
		if (uniqueID.equals("UACC.SUPERUSER_DATASOURCE.SAPASTERISK") ||
		    uniqueID.equals("USER.SUPERUSER_DATASOURCE.SAPASTERISK")) {
			return false;
		} else {
			int length = mDataSource.length;
			String[] idParts;
			for (int i=0 ; i<length && !isModifiable; i++) {
				if (mDataSource[i].isPrimary() && !mDataSource[i].isReadonly()) {
					com.sap.security.core.persistence.datasource.imp.DSConfigurationModel dsConf=null;
					try {
						dsConf=((com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel;
					} catch (ClassCastException ccex) {
						throw new PersistenceException(ccex);
					}
					if (dsConf==null) {
						String errorMessage = "DSConfigurationModel of datasource \"" + mDataSource[i].getId() + "\" is null!";
						throw new PersistenceException(errorMessage);
					}
					// Each source splits the ID with its own splitPrincipalDatabagID, and only the
					// type part is used.
					idParts=((DataSourceBaseImplementation) mDataSource[i]).splitPrincipalDatabagID(uniqueID);
					isModifiable = dsConf.feelsResponsible(idParts[0]);
				}
			}
			return isModifiable;
		}
	}

	public boolean isPerformanceMonitorActivated() throws PersistenceException {
		// Reports the flag that selects the timed branches; it does not say whether figures have
		// been collected.
		return mMonitorPerformance;
	}

	public void activatePerformanceMonitor() throws PersistenceException {
		// From now on the fan-out methods take their timed branches and record durations in the
		// metadata objects.
		mMonitorPerformance=true;
	}

	public void deactivatePerformanceMonitor() throws PersistenceException {
		mMonitorPerformance=false;
	}

	public void activateMultithreadingMode() throws PersistenceException {
		// The queue is created before the flag is raised, and deactivateMultithreadingMode lowers
		// the flag before dropping the queue, so within one thread a true flag always comes with a
		// queue. Each call creates a new queue.
		mWorkQueue = new WorkQueue(UMFactory.getProperties().getNumber(WORKQUEUE_SIZE, 100));
		mMultithreadingEnabled=true;
	}

	public void deactivateMultithreadingMode() throws PersistenceException {
		mMultithreadingEnabled=false;
		mWorkQueue=null;
	}

	public boolean isMultithreadingActivated() throws PersistenceException {
		return mMultithreadingEnabled;
	}

	/**
	 * Fills one attribute of an existing databag from every primary source responsible for it,
	 * under a read lock. It fails if no source reports having filled the attribute. It then makes
	 * sure the principal exists on its home source, and finally sets the attribute's caching time
	 * when time limits are in use.
	 */
	public void populatePrincipalDatabagAttribute (com.sap.security.core.persistence.IPrincipalDatabag principal, String nameSpace, String attribute) throws PersistenceException {
		String lockOwnerID = null;
		com.sap.util.monitor.jarm.IMonitor monitor = null;
		String monitorString = "UME:PrincipalDatabagFactory:populatePrincipalDatabagAttribute";
		try {
			if (com.sap.util.monitor.jarm.ConfMonitor.getComponentLevel() == 2) {
				monitor = com.sap.util.monitor.jarm.TaskMonitor.getRequestMonitor(null, "UME:PrincipalDatabagFactory:populatePrincipalDatabagAttribute");
				monitor.startComponent(2, "UME:PrincipalDatabagFactory:populatePrincipalDatabagAttribute");
			}
			if (monitor != null) {
				monitor.compAction(2, monitorString, "trying to getReadLock");
			}
			// The lock is keyed by the databag's unique ID and released in finally.
			lockOwnerID = LockManager.getInstance(LockManager.LOCKING_AREA_CORE).getReadLock(principal.getUniqueID());
			if (monitor != null) {
				monitor.compAction(2, monitorString, "getReadLock");
			}
			int length = mDataSource.length;
			boolean responsibleDataSourceFound = false;
			String idParts[] = principal.getIDParts();
			long startTimeStamp;
			long endTimeStamp;
			if (mMultithreadingEnabled) {
				Boolean[] checkResults = new Boolean[length];
				FutureResult[] results = new FutureResult[length];
				Runnable[] commands = new Runnable[length];
				for (int i=0 ; i<length; i++) {
					if (   mDataSource[i].isPrimary()
						&& ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.feelsResponsible(idParts[0], nameSpace, attribute)
					) {
						results[i] = new FutureResult (this);
						// false and the source index are passed to the task; its Boolean result
						// says whether that source filled the attribute.
						commands[i] = results[i].populateAttributeSetter(mDataSource[i], (IInternalPrincipalDatabag) principal, nameSpace, attribute, false, i);
						mWorkQueue.execute(commands[i]);
					}
				}
				for (int i=0 ; i<length; i++) {
					if (results[i]!=null) {
						try {
							checkResults[i] = (Boolean) results[i].get();
						} catch (java.lang.InterruptedException irex) {
							checkResults[i]=false;
							if (mTrace.beInfo()) {
								String id = "NOT AVAILABLE";
								try {id = mDataSource[i].getId();} catch (PersistenceException persex) {}
								mTrace.infoT("populatePrincipalDatabagAttribute", "populate attribute on datasource \"" + id + "\" was interrupted.", irex);
							}
						} catch (java.lang.reflect.InvocationTargetException itex) {
							checkResults[i]=false;
							// An exception from the home source ends the method at once; one from
							// any other source only leaves that source's result at false.
							if (idParts[1].equals(mDataSource[i].getId())) {
								Throwable pex = itex.getTargetException();
								throw (PersistenceException) pex;
							} else {
								if (mTrace.beError()) {
									Throwable pex = itex.getTargetException();
									mTrace.errorT("populatePrincipalDatabagAttribute", mDataSource[i].getId() + " " + pex.getMessage(), pex);
								}
							}
						}
					} else {
						checkResults[i]=false;
					}
				}
				// The attribute counts as found if any task returned true; interrupted and failed
				// tasks count as false.
				for (int i=0 ; i<length; i++) {
					responsibleDataSourceFound = checkResults[i]||responsibleDataSourceFound;
				}
			} else if (!mMonitorPerformance && monitor==null) {
				for (int i=0 ; i<length; i++) {
					if (   mDataSource[i].isPrimary()
						&& ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.feelsResponsible(idParts[0], nameSpace, attribute)
					) {
						try {
							// populatePrincipalDatabag returns whether the source filled the
							// attribute, and ORing with the earlier value keeps a true from any
							// earlier source.
							responsibleDataSourceFound = 
								mDataSource[i].populatePrincipalDatabag((IInternalPrincipalDatabag) principal, nameSpace, attribute)
								||
								responsibleDataSourceFound;
						} catch (PersistenceException pex) {
							if (idParts[1].equals(mDataSource[i].getId())) {
								throw pex;
							} else {
								if (mTrace.beError()) {
									mTrace.errorT("populatePrincipalDatabagAttribute", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
								}
							}
						}
					}
				}
			} else {
				for (int i=0 ; i<length; i++) {
					if (   mDataSource[i].isPrimary()
						&& ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.feelsResponsible(idParts[0], nameSpace, attribute)
					) {
						try {
							startTimeStamp = System.currentTimeMillis();
							responsibleDataSourceFound = 
								mDataSource[i].populatePrincipalDatabag((IInternalPrincipalDatabag) principal, nameSpace, attribute)
								||
								responsibleDataSourceFound;
							endTimeStamp = System.currentTimeMillis();
							addPopulateAttributeTime(endTimeStamp-startTimeStamp, i);
							if (monitor != null) {
								StringBuffer buf = new StringBuffer("DataSource").append(i).append(" PopulateAttributeTime: ").append(endTimeStamp-startTimeStamp);
								monitor.compAction(2, monitorString, buf.toString());
							}
						} catch (PersistenceException pex) {
							if (idParts[1].equals(mDataSource[i].getId())) {
								throw pex;
							} else {
								if (mTrace.beError()) {
									mTrace.errorT("populatePrincipalDatabagAttribute", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
								}
							}
						}
					}
				}
			}
			// Throws when no responsible source filled the attribute, including the case where
			// sources other than the home one all failed and were only traced.
			if (responsibleDataSourceFound) {
			} else {
				String errorMessage = "No responsible data source found for attribute \"" + attribute + "\" on namespace \"" + nameSpace + "\"";
				throw new PersistenceException (errorMessage);
			}
			// Existence is checked again unless it is already known to be true. The home source
			// decides, and here a missing principal is an error rather than a null result.
			if (!principal.isExistenceChecked() || !principal.exists()) {
				boolean finished = false;
				for (int i=0; i<length && !finished; i++) {
					if (idParts[1].equals(mDataSource[i].getId())) {
						if (mDataSource[i].principalDatabagExists(principal)) {
							((com.sap.security.core.persistence.IInternalPrincipalDatabag) principal).setExists(true);
						} else {
							throw new PersistenceException ("Principal \"" + principal.getUniqueID() + "\" doesn't exist on persistent storage");
						}
						finished=true;
					}
				}
			}
			if (mUseAttributeTimeLimits) {
				// The combined time from getPrincipalDatabagAttributeCacheTime is set only when it
				// is not -1.
				int cachingTime = getPrincipalDatabagAttributeCacheTime(principal, nameSpace, attribute);
				if (cachingTime!=-1) {
					((com.sap.security.core.persistence.IInternalPrincipalDatabag) principal).setCachingTime(nameSpace, attribute, cachingTime);
				}
			}
		} finally {
			LockManager.getInstance(LockManager.LOCKING_AREA_CORE).releaseReadLock(lockOwnerID, principal.getUniqueID());
			if (monitor != null) {
				monitor.endComponent("UME:PrincipalDatabagFactory:populatePrincipalDatabagAttribute");
				monitor.endRequest("UME:PrincipalDatabagFactory:populatePrincipalDatabagAttribute");
			}
		}
	}
	
	/**
	 * Populates new principal databags for a given list of uids from the primary data sources,
	 * page by page, and returns them. Entries of principals that don't exist are null if
	 * existence is checked.
	 */
	public IPrincipalDatabag[] getPrincipalDatabags(String uniqueIDs[], AttributeList populateAttributes, boolean checkExistence) throws PersistenceException {
		com.sap.util.monitor.jarm.IMonitor monitor = null;
		String monitorString = "UME:PrincipalDatabagFactory:getPrincipalDatabags";
		String lockOwnerID = null;
		try {
			if (ConfMonitor.getComponentLevel() == 2) {
				monitor = TaskMonitor.getRequestMonitor(null, "UME:PrincipalDatabagFactory:getPrincipalDatabags");
				monitor.startComponent(2, "UME:PrincipalDatabagFactory:getPrincipalDatabags");
			}
			if (monitor != null) {
				monitor.compAction(2, monitorString, "trying to getReadLock");
			}
			// Read locks for all IDs are taken together here and released together in finally.
			lockOwnerID = LockManager.getInstance(LockManager.LOCKING_AREA_CORE).getReadLocks(uniqueIDs);
			if (monitor != null) {
				monitor.compAction(2, monitorString, "getReadLock");
			}
			int size = uniqueIDs.length;
			int length = mDataSource.length;
			IInternalPrincipalDatabag result[] = new IInternalPrincipalDatabag[size];
			int pageSize = mBatchMethodPageSize;
			int currentPage = 0;
			int alreadyProcessed;
			// Example with 60 IDs and page size 25: pages start at offsets 0, 25 and 50, and the
			// last page array holds 10 entries.
			while ((currentPage*pageSize)<size) {
				alreadyProcessed = currentPage*pageSize;
				IInternalPrincipalDatabag pageResult[] = null;
				if (size<((currentPage+1)*pageSize)){
					pageResult = new IInternalPrincipalDatabag[size-alreadyProcessed];
				} else {
					pageResult = new IInternalPrincipalDatabag[pageSize];
				}
				for (int i=0; i<pageResult.length; i++) {
					// A fresh databag is created for each ID of the page; the page array is filled
					// by the data sources in place.
					pageResult[i] = new PrincipalDatabag(uniqueIDs[alreadyProcessed+i]);
				}
				String[] idParts;
				Vector homeDataSources = null;
				homeDataSources = new java.util.Vector();
				// Collects the distinct home source IDs of the page. An error from any of those
				// sources aborts the whole call, while errors from other primary sources are only
				// traced.
				for (int k=0; k<pageResult.length; k++) {
					idParts = pageResult[k].getIDParts();
					if (!homeDataSources.contains(idParts[1])) {
						homeDataSources.add(idParts[1]);
					}
				}
				// Every primary source receives the whole page in one call; no responsibility
				// filter is applied at this level.
				for (int i=0 ; i<length; i++) {
					if (mDataSource[i].isPrimary()) {
						if (!mMonitorPerformance && monitor==null) {
							try {
								mDataSource[i].populatePrincipalDatabags(pageResult, populateAttributes);
							} catch (PersistenceException pex) {
								if (homeDataSources.contains(mDataSource[i].getId())) {
									throw pex;
								} else {
									if (mTrace.beError()) {
										mTrace.errorT("getPrincipalDatabags", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
									}
								}
							}
						} else {
							try {
								long startTimeStamp = System.currentTimeMillis();
								mDataSource[i].populatePrincipalDatabags(pageResult, populateAttributes);
								long endTimeStamp = System.currentTimeMillis();
								// Time is recorded once for the whole page, with the page length
								// as the number of populated principals.
								addPopulatePrincipalTime(endTimeStamp-startTimeStamp, pageResult.length, i);
								if (monitor != null) {
									StringBuffer buf = new StringBuffer("DataSource").append(i).append(" PopulatePrincipalTime: ").append(endTimeStamp-startTimeStamp);
									monitor.compAction(2, monitorString, buf.toString());
								}
							} catch (PersistenceException pex) {
								if (homeDataSources.contains(mDataSource[i].getId())) {
									throw pex;
								} else {
									if (mTrace.beError()) {
										mTrace.errorT("getPrincipalDatabags", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
									}
								}
							}
						}
					}
				}
				// Missing principals become null entries at their own position, so the result
				// stays aligned with uniqueIDs. Without checkExistence, every entry stays
				// non-null.
				for (int i=0; i<pageResult.length; i++) {
					if (checkExistence) {
						if (pageResult[i].isExistenceChecked()) {
							if (!pageResult[i].exists()) {
								pageResult[i] = null;
							}
						} else {
							idParts = pageResult[i].getIDParts();
							boolean finished = false;
							for (int u=0 ; u<length && !finished; u++) {
								if (idParts[1].equals(mDataSource[u].getId())) {
									// The existence question goes to the home source of each entry
									// separately; if no source has the home ID, the entry is left
									// unchanged.
									if (!mDataSource[u].principalDatabagExists(pageResult[i])) {
										pageResult[i] = null;
									} else {
										pageResult[i].setExists(true);
									}
									finished = true;
								}
							}
						}
					}
				}
				for (int i=0; i<pageResult.length; i++) {
					result[alreadyProcessed+i]=pageResult[i];
				}
				currentPage++;
			}
			return result;
		} finally {
			LockManager.getInstance(LockManager.LOCKING_AREA_CORE).releaseReadLocks(lockOwnerID, uniqueIDs);
			if (monitor != null) {
				monitor.endComponent(monitorString);
				monitor.endRequest(monitorString);
			}
		}
	}

	/**
	 * For each populated attribute of the databag, sets the cache time returned by
	 * getPrincipalDatabagAttributeCacheTime unless it is -1. An error for one attribute is traced
	 * and the other attributes are still processed. Does nothing unless time limits are in use.
	 */
	private void setInitialAttributeTimeLimits(IInternalPrincipalDatabag principal) {
		if (mUseAttributeTimeLimits) {
			String uniqueID = principal.getUniqueID();
			AttributeList attrList = principal.getPopulatedAttributes();
			if (attrList != null) {
				String namespace;
				String attribute;
				int size = attrList.getSize();
				for (int i=0; i<size; i++) {
					namespace = attrList.getNameSpaceOfAttributeAt(i);
					attribute = attrList.getAttributeNameOfAttributeAt(i);
					try {
						int cachingTime = getPrincipalDatabagAttributeCacheTime(principal, namespace, attribute);
						if (cachingTime != -1) {
							principal.setCachingTime(namespace, attribute, cachingTime);
						}
					} catch (PersistenceException pex) {
						if (mTrace.beInfo()) {
							mTrace.infoT("setInitialAttributeTimeLimits", "Error during reading cache time of principal \"" + uniqueID + "\" namespace \"" + namespace + "\" attribute \"" + attribute + "\"");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Intersects the vectors in order and skips null entries. Elements of the first non-null
	 * vector are kept in its order when every later vector contains them, and the loop stops early
	 * once the intersection is empty. If all inputs are null, the result is null; with a single
	 * non-null input, that vector itself is returned. Example: [a,b,c] and [c,a] give [a,c].
	 */
	private Vector buildIntersection(Vector sets[]) {
		Vector objectsInAllResults = null;
		int length = sets.length;
		Vector currentRes;
		Object id;
		Vector intersection;
		for (int i=0; i<length && (objectsInAllResults == null || objectsInAllResults.size() != 0); i++) {
			if (sets[i] != null) {
				currentRes = sets[i];
			} else {
				currentRes = null;
			}
			if (currentRes != null) {
				if (objectsInAllResults != null) {
					intersection = new java.util.Vector();
					for (int j=0; j<objectsInAllResults.size(); j++) {
						id = objectsInAllResults.elementAt(j);
						if (currentRes.contains(id)) {
							intersection.add(id);
						}
					}
					objectsInAllResults = intersection;
				} else {
					objectsInAllResults = currentRes;
				}
			}
		}
		return objectsInAllResults;
	}

	/**
	 * The elements of the collection as a vector, null for null.
	 */
	private static Vector toVector(java.util.Collection c) {
		return c == null ? null : new Vector(c);
	}

	/**
	 * The data sources added after the configuration was read (see addDataSource).
	 */
	public IPersistenceCollection getAddedDataSources() {
		return new PersistenceCollection(mAddedDataSources);
	}

	private Vector buildUnion(Vector sets[]) {
		// A limit of 0 switches the limit off.
		return buildUnion (sets, 0);
	}

	/**
	 * Appends the elements of the vectors in order, skipping those already contained. When
	 * sizeLimit is positive, it stops once that many distinct elements have been collected. Null
	 * vectors are skipped, and if all are null the result is null rather than empty. Example:
	 * [a,b] and [b,c] with limit 2 give [a,b].
	 */
	private Vector buildUnion(Vector sets[], int sizeLimit) {
		boolean checkSizeLimit = (sizeLimit>0);
		boolean sizeLimitReached = false;
		Vector objectsInAllResults = null;
		int length = sets.length;
		Vector currentRes;
		Object id;
		int counter = 0;
		for (int i=0; i<length&&!sizeLimitReached; i++) {
			if (sets[i] != null) {
				currentRes = sets[i];
				if (currentRes != null) {
					if (objectsInAllResults == null) {
						objectsInAllResults = new java.util.Vector();
					}
					for (int j=0; j<currentRes.size()&&!sizeLimitReached; j++) {
						id = currentRes.elementAt(j);
						if (!objectsInAllResults.contains(id)) {
							objectsInAllResults.add(id);
							if (checkSizeLimit) {
								// The counter grows only for newly added elements, so duplicates
								// do not use up the limit.
								sizeLimitReached=(++counter==sizeLimit);
							}
						}
					}
				}
			}
		}
		return objectsInAllResults;
	}

	/**
	 * Splits the criteria in two. Elements with a null value go into nullSearch, which uses the
	 * opposite and/or mode; all other elements go into notNullSearch with their own operator. The
	 * principal type attribute is left out of both. Principals found by nullSearch are then
	 * removed from a base result. In and mode, the result holds principals that match every
	 * element with a value and have none of the null-valued attributes set. In or mode, it holds
	 * those lacking at least one of them plus those matching the other elements.
	 */
	public Vector searchPrincipalDatabags (SearchCriteria criteria) throws PersistenceException {
		SearchCriteria notNullSearch = new SearchCriteria (criteria.isOrMode(), criteria.getPrincipalType(), criteria.getDataSourcesToSearch());
		// Taking the opposite mode here is what lets a removal of the nullSearch hits express both
		// the and case and the or case.
		SearchCriteria nullSearch = new SearchCriteria (!criteria.isOrMode(), criteria.getPrincipalType(), criteria.getDataSourcesToSearch());
		int size=criteria.getElementSize();
		ISearchAttribute dummy;
		Object value;
		String nameSpace;
		String attribute;
		for (int i=0; i<size; i++) {
			dummy = criteria.getAttribute(i);
			value = dummy.getAttributeValue();
			nameSpace = dummy.getAttributeNameSpace();
			attribute = dummy.getAttributeName();
			// The principal type attribute is skipped, since both new criteria already carry the
			// type from the constructor.
			if (   !nameSpace.equals("com.sap.security.core.usermanagement")
					||
				!attribute.equals("PRINCIPAL_TYPE_ATTRIBUTE")) {
				if (value == null) {
					// A null value becomes a like element with the pattern *, so nullSearch finds
					// principals that do have the attribute set.
					nullSearch.addLikeElement(nameSpace, attribute, "*", false);
				} else {
					int op = dummy.getOperator();
					boolean cs = dummy.isCaseSensitive();
					switch (op) {
						case ISearchAttribute.EQUALS_OPERATOR :
								notNullSearch.addEqualsElement(nameSpace, attribute, value, cs);
								break;
						case ISearchAttribute.LIKE_OPERATOR :
								notNullSearch.addLikeElement(nameSpace, attribute, value, cs);
								break;
						case ISearchAttribute.GREATER_THAN_OPERATOR :
								notNullSearch.addGreaterThanElement(nameSpace, attribute, value, cs);
								break;
						case ISearchAttribute.LESS_THAN_OPERATOR :
								notNullSearch.addLessThanElement(nameSpace, attribute, value, cs);
								break;
						default:
							// An operator outside the four known ones aborts the whole search.
							throw new com.sap.security.core.persistence.datasource.PersistenceException ("Unknown search operator");
					}
				}
			}
		}
		java.util.Vector result = new Vector();
		// The checks compare counts with one, so more than one element means that null-valued
		// attributes were requested.
		if (nullSearch.getElementSize()>1) {
			// Size limits cannot be combined with the removal step, so such a request throws
			// before any search runs.
			if (criteria.getSearchSizeLimit()>0) {
				throw new PersistenceException ("Search size limits are not supported, if the searched value is null.");
			}
			// And mode: the base set is the notNullSearch result when there are other elements,
			// otherwise every principal of the type.
			if (!criteria.isOrMode()) {
				Vector tempResult1 = null;
				if (notNullSearch.getElementSize()>1) {
					tempResult1 = searchPrincipalDatabagsInternal(notNullSearch);
					criteria.errorOccurred(notNullSearch.getSearchStatus());
				} else {
					// The base set of every principal comes from a like search with * on j_user
					// for UACC, and on uniquename for all other types.
					SearchCriteria searchForAll = new SearchCriteria(true, criteria.getPrincipalType(), criteria.getDataSourcesToSearch());
					if (criteria.getPrincipalType().equals("UACC")) {
						searchForAll.addLikeElement("com.sap.security.core.usermanagement", "j_user", "*", false);
					} else {
						searchForAll.addLikeElement("com.sap.security.core.usermanagement", "uniquename", "*", false);
					}
					tempResult1=searchPrincipalDatabagsInternal(searchForAll);
					// Status from each partial search is merged into the caller's criteria through
					// errorOccurred.
					if (searchForAll.isErrorOccurred()) {
						criteria.errorOccurred(1);
					}
					criteria.errorOccurred(searchForAll.getSearchStatus());
				}
				// An empty base set makes the removal step unnecessary, so nullSearch is not run.
				if (tempResult1 == null || tempResult1.isEmpty()) {
					result = new Vector();
				} else {
					Vector tempResult2 = searchPrincipalDatabagsInternal(nullSearch);
					if (nullSearch.isErrorOccurred()) {
						criteria.errorOccurred(2);
					}
					criteria.errorOccurred(nullSearch.getSearchStatus());
					if (tempResult2 == null || tempResult2.isEmpty()) {
						result=tempResult1;
					} else {
						Object o;
						int tempResult2Size = tempResult2.size();
						// Example: a base of [u1,u2,u3] with nullSearch hits [u2] gives [u1,u3].
						for (int i=0; i<tempResult2Size; i++) {
							o = tempResult2.elementAt(i);
							if (tempResult1.contains(o)) {
								tempResult1.remove(o);
							}
						}
						result = tempResult1;
					}
				}
			} else {
				// Or mode: every principal of the type minus those having all the null-valued
				// attributes set (nullSearch is in and mode here), united with the notNullSearch
				// hits.
				Vector tempResult2;
				Object o;
				Vector tempResult1;
				SearchCriteria searchForAll = new SearchCriteria(true, criteria.getPrincipalType(), criteria.getDataSourcesToSearch());
				if (criteria.getPrincipalType().equals("UACC")) {
					searchForAll.addLikeElement("com.sap.security.core.usermanagement", "j_user", "*", false);
				} else {
					searchForAll.addLikeElement("com.sap.security.core.usermanagement", "uniquename", "*", false);
				}
				tempResult1=searchPrincipalDatabagsInternal(searchForAll);
				if (searchForAll.isErrorOccurred()) {
					criteria.errorOccurred(1);
				}
				criteria.errorOccurred(searchForAll.getSearchStatus());
				tempResult2 = searchPrincipalDatabagsInternal(nullSearch);
				if (nullSearch.isErrorOccurred()) {
					criteria.errorOccurred(2);
				}
				criteria.errorOccurred(nullSearch.getSearchStatus());
				// If no principal has all those attributes set, every principal of the type
				// qualifies and notNullSearch is not run.
				if (tempResult2 == null || tempResult2.isEmpty()) {
					result = tempResult1;
				} else {
					if (tempResult1 != null && !tempResult1.isEmpty()) {
						int tempResult2Size = tempResult2.size();
						for (int i=0; i<tempResult2Size; i++) {
							o = tempResult2.elementAt(i);
							if (tempResult1.contains(o)) {
								tempResult1.remove(o);
							}
						}
					}
					Vector tempResult3 = searchPrincipalDatabagsInternal(notNullSearch);
					if (notNullSearch.isErrorOccurred()) {
						criteria.errorOccurred(1);
					}
					criteria.errorOccurred(notNullSearch.getSearchStatus());
					// The union keeps the remaining principals first, then adds the notNullSearch
					// hits not already present.
					result = buildUnion(new Vector[] {tempResult1, tempResult3});
				}
			}
		} else {
			// Without null-valued elements, the criteria go unchanged to the internal search.
			result = searchPrincipalDatabagsInternal(criteria);
		}
		// A null result from the internal search is turned into an empty vector, so callers of
		// this method never receive null.
		if (result == null) {
			result = new Vector();
		}
		return result;
	}

	/**
	 *	Sets runtime mode. Possible modes are read/write and readonly mode. During readonly mode, UME is under administrative maintenance.
	 */
	public void setRuntimeMode(int mode) throws PersistenceException {
		// Only an actual change of mode is traced. Values other than 0 and 1 are accepted and
		// traced as unknown.
		boolean changed = (mRuntimeMode!=mode);
		mRuntimeMode=mode;
		if (mTrace.beWarning()&&changed){
			String md="unknown";
			if (mRuntimeMode==0){
				md="read/write";
			}else if (mRuntimeMode==1){
				md="readonly";
			}

			mTrace.warningT("setRuntimeMode","Persistence manager switched to " +md+" mode.");
		}

	}

	/**
	 *	Returns runtime mode.
	 */
	public int getRuntimeMode() throws PersistenceException {
		return mRuntimeMode;
	}

	/**
	 * Runs one search over the primary sources and returns the union of their result vectors, or
	 * null when nothing was collected. For and-mode criteria with more than two elements, each
	 * source searches only the elements it is responsible for. The remaining elements are searched
	 * recursively across all sources, and the two results are intersected. Otherwise each eligible
	 * source gets the full criteria, called in turn, timed, or in parallel, with an optional size
	 * limit. Errors of single sources are recorded on the criteria's status instead of being
	 * thrown.
	 */
	private Vector searchPrincipalDatabagsInternal(SearchCriteria criteria) throws PersistenceException {
		com.sap.util.monitor.jarm.IMonitor monitor = null;
		String monitorString = "UME:PrincipalDatabagFactory:searchPrincipalDatabagsInternal";
		try{
			if (com.sap.util.monitor.jarm.ConfMonitor.getComponentLevel() == 2) {
				monitor = com.sap.util.monitor.jarm.TaskMonitor.getRequestMonitor(null, "UME:PrincipalDatabagFactory:searchPrincipalDatabagsInternal");
				monitor.startComponent(2, "UME:PrincipalDatabagFactory:searchPrincipalDatabagsInternal");
			}
			int length = mDataSource.length;
			Vector objectsInAllResults = null;
			Vector resultsOfAllOtherDS;
			Vector []searchResults = new Vector[length];
			long startTimeStamp;
			long endTimeStamp;
			StringBuffer buf;
				if( (!criteria.isOrMode()) && (criteria.getElementSize()>2)){
					//no dedicated union/intersection handling if at most two search parameters given
					Vector resultsOfCurrentDS;
					DSConfigurationModel dsConf;
					String type;
					String dataSourcesToSearch[];
					SearchCriteria scCurrent;
					SearchCriteria scAllDS;
					String namespace;
					String attribute;
					ISearchAttribute element;
					int operatore;
					boolean caseSensitive;
					// For each primary source, the criteria are split into scCurrent, holding the
					// elements this source's configuration feels responsible for, and scAllDS,
					// holding the rest; both keep the principal type and the list of sources to
					// search.
					for (int i=0; i<length; i++) {
						resultsOfCurrentDS=null;
						if (mDataSource[i].isPrimary()) {
							dsConf=null;
							try {
								dsConf = ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel;
							} catch (ClassCastException ccex) {
								throw new PersistenceException(ccex);
							}
							if (dsConf == null) {
								String errorMessage = "DSConfigurationModel of datasource \"" + mDataSource[i].getId() + "\" is null!";
								throw new PersistenceException(errorMessage);
							}
							type=criteria.getPrincipalType();
							dataSourcesToSearch = criteria.getDataSourcesToSearch();
							scCurrent=new SearchCriteria(type, dataSourcesToSearch);
							scAllDS=new SearchCriteria(type, dataSourcesToSearch);
							namespace=null;
							attribute=null;
							element=null;
							operatore=0;
							caseSensitive=false;
							for (int j=0; j<criteria.getElementSize(); j++) {
								element = criteria.getAttribute(j);
								namespace = element.getAttributeNameSpace();
								attribute = element.getAttributeName();
								if (   !namespace.equals("com.sap.security.core.usermanagement")
										||
									!attribute.equals("PRINCIPAL_TYPE_ATTRIBUTE")) {
									operatore=element.getOperator();
									caseSensitive=element.isCaseSensitive();
									// The same element goes to exactly one of the two criteria,
									// with its operator, value and case flag unchanged.
									if (dsConf.feelsResponsible(type, namespace, attribute)) {
										switch (operatore) {
											case ISearchAttribute.EQUALS_OPERATOR :
												scCurrent.addEqualsElement(namespace, attribute, element.getAttributeValue(), caseSensitive);
												break;
											case ISearchAttribute.LIKE_OPERATOR :
												scCurrent.addLikeElement(namespace, attribute, element.getAttributeValue(), caseSensitive);
												break;
											case ISearchAttribute.GREATER_THAN_OPERATOR :
												scCurrent.addGreaterThanElement(namespace, attribute, element.getAttributeValue(), caseSensitive);
												break;
											case ISearchAttribute.LESS_THAN_OPERATOR :
												scCurrent.addLessThanElement(namespace, attribute, element.getAttributeValue(), caseSensitive);
												break;
											default:
												String errorMessage = "Unknown search operator!";
												throw new PersistenceException (errorMessage);
										}
									} else {
										switch (operatore) {
											case ISearchAttribute.EQUALS_OPERATOR :
												scAllDS.addEqualsElement(namespace, attribute, element.getAttributeValue(), caseSensitive);
												break;
											case ISearchAttribute.LIKE_OPERATOR :
												scAllDS.addLikeElement(namespace, attribute, element.getAttributeValue(), caseSensitive);
												break;
											case ISearchAttribute.GREATER_THAN_OPERATOR :
												scAllDS.addGreaterThanElement(namespace, attribute, element.getAttributeValue(), caseSensitive);
												break;
											case ISearchAttribute.LESS_THAN_OPERATOR :
												scAllDS.addLessThanElement(namespace, attribute, element.getAttributeValue(), caseSensitive);
												break;
											default:
												String errorMessage = "Unknown search operator!";
												throw new PersistenceException (errorMessage);
										}
									}
								}
							}
							// A null list of sources to search makes every source eligible;
							// otherwise the source's ID must appear in the list.
							dataSourcesToSearch = scCurrent.getDataSourcesToSearch();
							boolean found = false;
							if (dataSourcesToSearch != null) {
								int s = dataSourcesToSearch.length;
								for (int k=0 ; k<s && !found; k++) {
									if (mDataSource[i].getId().equals(dataSourcesToSearch[k])) {
										found=true;
									}
								}
							} else {
								found = true;
							}
							// A source is searched only if it received at least one element of its
							// own, is eligible, and feels responsible for the principal type.
							// Otherwise its slot stays null and adds nothing to the union.
							if (   scCurrent.getElementSize()>1
								&& found
								&& ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.feelsResponsible(scCurrent.getPrincipalType())
							) {
								if (!mMonitorPerformance && monitor==null) {
									try {
										resultsOfCurrentDS=toVector(mDataSource[i].searchPrincipalDatabags(scCurrent));
										// The source's own status from scCurrent is merged into
										// the caller's criteria; a thrown exception is recorded as
										// status 2 instead.
										criteria.errorOccurred(scCurrent.getSearchStatus());
									} catch (PersistenceException pex) {
										criteria.errorOccurred(2);//fatal reportSearchStatus
										if (mTrace.beError()) {
											mTrace.errorT("searchPrincipalDatabagsInternal", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
										}
									}
								} else {
									try {
										startTimeStamp = System.currentTimeMillis();
										resultsOfCurrentDS=toVector(mDataSource[i].searchPrincipalDatabags(scCurrent));
										criteria.errorOccurred(scCurrent.getSearchStatus());
										endTimeStamp = System.currentTimeMillis();
										addSearchTime(endTimeStamp-startTimeStamp, i);
										if (monitor != null) {
											buf = new StringBuffer("DataSource").append(i).append(" SearchTime: ").append(endTimeStamp-startTimeStamp);
											monitor.compAction(2, "UME:PrincipalDatabagFactory:searchPrincipalDatabagsInternal", buf.toString());
										}
									} catch (PersistenceException pex) {
										criteria.errorOccurred(2);//fatal reportSearchStatus
										if (mTrace.beError()) {
											mTrace.errorT("searchPrincipalDatabagsInternal", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
										}
									}
								}
								// Elements this source cannot evaluate are searched across all
								// sources by a recursive call on scAllDS, which splits again if
								// scAllDS has more than two elements. Example: source A finds
								// [u1,u2] for its own elements and the others find [u2,u3], so
								// slot i holds [u2].
								if (scAllDS.getElementSize()>1) {
									resultsOfAllOtherDS=searchPrincipalDatabagsInternal(scAllDS);
									criteria.errorOccurred(scAllDS.getSearchStatus());
									// If the current source threw or returned no list, it counts
									// as having no hits, so the intersection for this source is
									// empty.
									searchResults[i]=buildIntersection(new Vector[] {resultsOfCurrentDS == null ? new Vector() : resultsOfCurrentDS, resultsOfAllOtherDS});
								} else {
									// When every element belongs to this source, its own hits are
									// used as they are.
									searchResults[i]=resultsOfCurrentDS;
								}
							} else {
								searchResults[i]=null;
							}
						}
					}
					// The per-source results are united without any size limit in this branch.
					objectsInAllResults = buildUnion(searchResults);
				} else {
					if (mMultithreadingEnabled) {
						boolean sizeLimitReached = false;
						int searchSizeLimit=criteria.getSearchSizeLimit();
						boolean checkSearchSizeLimit = (searchSizeLimit>0);
						int resultsSoFar=0;
						FutureResult[] results = new FutureResult[length];
						Runnable[] commands = new Runnable[length];
						for (int i=0; i<length; i++) {
							if (mDataSource[i].isPrimary()) {
								String[] dataSourcesToSearch = criteria.getDataSourcesToSearch();
								boolean found = false;
								if (dataSourcesToSearch != null) {
									int s = dataSourcesToSearch.length;
									for (int k=0 ; k<s && !found; k++) {
										if (mDataSource[i].getId().equals(dataSourcesToSearch[k])) {
											found=true;
										}
									}
								} else {
									found = true;
								}
								if (   found
									&& ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.feelsResponsible(criteria.getPrincipalType())
								) {
									results[i] = new FutureResult (this);
									// One task per eligible source is queued before any result is
									// read, so the sources search in parallel.
									commands[i] = results[i].searchSetter(mDataSource[i], criteria, mMonitorPerformance, i);
									mWorkQueue.execute(commands[i]);
								}
							}
						}
						// Results are read in index order. After each non-null one, the union so
						// far is measured, and the loop stops once it reaches the limit, leaving
						// later tasks unread.
						for (int i=0; i<length && !sizeLimitReached; i++) {
							if (results[i]!=null) {
								try {
									searchResults[i] = (Vector) results[i].get();
									if (checkSearchSizeLimit && searchResults[i]!=null) {
										Vector temp = buildUnion(searchResults);
										if (temp != null) {
											resultsSoFar = temp.size();
											sizeLimitReached=(resultsSoFar>=searchSizeLimit);
											// Status 4 is recorded when the union exceeds the
											// limit, or equals it while later sources remain.
											// Example: with limit 10 and three sources, 10 hits
											// after index 0 set it, while exactly 10 after the
											// last index do not.
											if (sizeLimitReached&&(resultsSoFar>searchSizeLimit || (i<length-1&&resultsSoFar==searchSizeLimit))) {
												criteria.errorOccurred(4);
											}
										}
									}
								} catch (java.lang.InterruptedException irex) {
									// An interrupted wait or a failed task is recorded as status 2
									// for the whole search, and the loop goes on to the next
									// source.
									criteria.errorOccurred(2);
									if (mTrace.beInfo()) {
										String id = "NOT AVAILABLE";
										try {id = mDataSource[i].getId();} catch (PersistenceException p) {}
										mTrace.infoT("searchPrincipalDatabagsInternal", "search on datasource \"" + id + "\" was interrupted.", irex);
									}
								} catch (java.lang.reflect.InvocationTargetException itex) {
									criteria.errorOccurred(2);
									if (mTrace.beError()) {
										Throwable pex = itex.getTargetException();
										mTrace.errorT("searchPrincipalDatabagsInternal", mDataSource[i].getId() + " " + pex.getMessage(), pex);
									}
								}
							}
						} 
					} else if (!mMonitorPerformance && monitor==null) {
						boolean sizeLimitReached = false;
						int searchSizeLimit=criteria.getSearchSizeLimit();
						boolean checkSearchSizeLimit = (searchSizeLimit>0);
						int resultsSoFar=0;
						for (int i=0; i<length&&!sizeLimitReached; i++) {
							String[] dataSourcesToSearch = criteria.getDataSourcesToSearch();
							boolean found = false;
							if (dataSourcesToSearch != null) {
								int s = dataSourcesToSearch.length;
								for (int k=0 ; k<s && !found; k++) {
									if (mDataSource[i].getId().equals(dataSourcesToSearch[k])) {
										found=true;
									}
								}
							} else {
								found = true;
							}
							// Eligibility is the same as in the parallel branch, but here the
							// primary check comes last, after the list of sources to search has
							// already been scanned.
							if (   mDataSource[i].isPrimary()
								&& found
								&& ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.feelsResponsible(criteria.getPrincipalType())
							) {
								try {
									// toVector turns the collection returned by the source into a
									// Vector, or null when the source returned null.
									searchResults[i]=toVector(mDataSource[i].searchPrincipalDatabags(criteria));
								} catch (PersistenceException pex) {
									criteria.errorOccurred(2);//fatal search error
									if (mTrace.beError()) {
										mTrace.errorT("searchPrincipalDatabagsInternal", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
									}
								}
							}
							// The limit is checked after each source, on the union of all results
							// so far, so duplicates across sources do not count twice.
							if (checkSearchSizeLimit && searchResults[i]!=null) {
								Vector temp = buildUnion(searchResults);
								if (temp!=null) {
									resultsSoFar = temp.size();
									sizeLimitReached=(resultsSoFar>=searchSizeLimit);
									if (sizeLimitReached&&(resultsSoFar>searchSizeLimit || (i<length-1&&resultsSoFar==searchSizeLimit))) {
										criteria.errorOccurred(4);
									}
								}
							}
						}
					} else {
						boolean sizeLimitReached = false;
						int searchSizeLimit=criteria.getSearchSizeLimit();
						boolean checkSearchSizeLimit = (searchSizeLimit>0);
						int resultsSoFar=0;
						for (int i=0; i<length&&!sizeLimitReached; i++) {
							String[] dataSourcesToSearch = criteria.getDataSourcesToSearch();
							boolean found = false;
							if (dataSourcesToSearch != null) {
								int s = dataSourcesToSearch.length;
								for (int k=0 ; k<s && !found; k++) {
									if (mDataSource[i].getId().equals(dataSourcesToSearch[k])) {
										found=true;
									}
								}
							} else {
								found = true;
							}
							if (   mDataSource[i].isPrimary()
								&& found
								&& ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.feelsResponsible(criteria.getPrincipalType())
							) {
								try {
									startTimeStamp = System.currentTimeMillis();
									// Same flow as the plain branch, with the duration added under
									// the source index and reported to the request monitor when
									// one is active.
									searchResults[i]=toVector(mDataSource[i].searchPrincipalDatabags(criteria));
									endTimeStamp = System.currentTimeMillis();
									addSearchTime(endTimeStamp-startTimeStamp, i);
									if (monitor != null) {
										buf = new StringBuffer("DataSource").append(i).append(" SearchTime: ").append(endTimeStamp-startTimeStamp);
										monitor.compAction(2, "UME:PrincipalDatabagFactory:searchPrincipalDatabagsInternal", buf.toString());
									}
								} catch (PersistenceException pex) {
									criteria.errorOccurred(2);//fatal reportSearchStatus
									if (mTrace.beError()) {
										mTrace.errorT("searchPrincipalDatabagsInternal", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
									}
								}
							}
							if (checkSearchSizeLimit && searchResults[i]!=null) {
								Vector temp = buildUnion(searchResults);
								if (temp!=null) {
									resultsSoFar = temp.size();
									sizeLimitReached=(resultsSoFar>=searchSizeLimit);
									if (sizeLimitReached&&(resultsSoFar>searchSizeLimit || (i<length-1&&resultsSoFar==searchSizeLimit))) {
										criteria.errorOccurred(4);
									}
								}
							}
						}
					}
					// The final union is cut to the size limit; a limit of 0 or below means no
					// cut.
					objectsInAllResults=buildUnion(searchResults, criteria.getSearchSizeLimit());
				}
				return objectsInAllResults;
		}
		finally{
			if (monitor != null) {
				monitor.endComponent(monitorString);
				monitor.endRequest(monitorString);
			}
		}
	}

	/**
	 * Runs the full search and returns only its first pageSize entries; with fewer results, all of
	 * them are returned. A negative pageSize makes the Vector constructor throw
	 * IllegalArgumentException.
	 */
	public Vector searchPrincipalDatabags (SearchCriteria criteria, int pageSize) throws PersistenceException {
		Vector pit = searchPrincipalDatabags(criteria);
		if (pit.size()<pageSize) {
			pageSize=pit.size();
		}
		Vector page = new java.util.Vector(pageSize);
		for (int i=0; i<pageSize; i++) {
			page.add(pit.elementAt(i));
		}
		return page;
	}

	public IDistributedTransaction createDistributedTransaction () {
		// A new transaction has no ticket of its own; the overload taking another transaction
		// passes that one's ticket instead.
		DistributedTransaction dtrans = new DistributedTransaction (mMonitorPerformance, null, this);
		IDataSource dsCopy[] = new IDataSource[mDataSourceInCommitOrder.length];
		// Each transaction gets its own copy of the commit-order array, so a later addDataSource
		// or removeDataSource does not change the sources of a transaction already created.
		System.arraycopy(mDataSourceInCommitOrder, 0, dsCopy, 0, dsCopy.length);
		dtrans.storeDataSources(dsCopy);
		return dtrans;
	}

	/**
	 *	Creates a new principal databag from the given template and registers its creation in the given distributed transaction.
	 */
	public IPrincipalDatabagMaint createPrincipalDatabag (IDistributedTransaction distributedTransaction, IPrincipalDatabag principalTemplate) {
		// The new databag has no unique ID yet; it takes over the template's attributes and is
		// registered as an add action, and no data source is called here.
		PrincipalDatabagMaint p = new PrincipalDatabagMaint(null);
		p.assimilatePrincipalDatabag((IInternalPrincipalDatabag) principalTemplate);
		((DistributedTransaction) distributedTransaction).createAddAction(p);
		return p;
	}

	/**
	 * Builds a maintenance databag with the same unique ID and takes over the principal's state
	 * through assimilatePrincipalDatabag; the argument must be a PrincipalDatabag or the cast
	 * fails.
	 */
	public IPrincipalDatabagMaint getModifyPrincipalDatabag (IPrincipalDatabag principal) {
		PrincipalDatabagMaint pm = new PrincipalDatabagMaint(principal.getUniqueID());
		pm.assimilatePrincipalDatabag((PrincipalDatabag)principal);
		return pm;
	}

	/**
	 *	Upate a PDB in the persistence.
	 */
	public void updatePrincipalDatabag (IPrincipalDatabagMaint principalMaint, IDistributedTransaction distributedTransaction) {
		((DistributedTransaction) distributedTransaction).createUpdateAction((PrincipalDatabagMaint) principalMaint);
	}

	/**
	 * Only registers a delete action on the transaction; no data source is called here. Both
	 * arguments must be the implementation classes or the casts fail.
	 */
	public void deletePrincipalDatabag (IPrincipalDatabag principal, IDistributedTransaction distributedTransaction) {
		((DistributedTransaction) distributedTransaction).createDeleteAction((PrincipalDatabag) principal);
	}

	/**
	 * Combines getAttributeNamespaces with getAttributeNames for each namespace into one
	 * AttributeList, giving every entry the type value 0.
	 */
	public com.sap.security.api.AttributeList getAllAttributes (IPrincipalDatabag principal) throws PersistenceException {
		java.util.Vector namespaces = toVector(getAttributeNamespaces(principal));
		com.sap.security.api.AttributeList attrList = new com.sap.security.api.AttributeList();
		int size = namespaces.size();
		String namespace;
		String attribute;
		java.util.Vector attributes;
		int size2;
		for (int i=0; i<size; i++) {
			namespace = (String) namespaces.elementAt(i);
			attributes = toVector(getAttributeNames(principal, namespace));
			size2 = attributes.size();
			for (int j=0; j<size2; j++) {
				attrList.addAttribute(namespace, (String) attributes.elementAt(j), 0);
			}
		}
		return attrList;
	}
	
	/**
	 *	Returns all attribute namespaces of the IPrincipalDatabag, collected from the primary data sources.
	 */
	public IPersistenceCollection getAttributeNamespaces (IPrincipalDatabag principal) throws PersistenceException {
		// Failing sources are traced and skipped. Null and duplicate namespaces are dropped, and
		// each name keeps the position where it was first reported.
		int length = mDataSource.length;
		java.util.Vector result = new java.util.Vector ();
		java.util.Vector dummy;
		int size;
		String namespace;
		for (int i=0; i<length; i++) {
			if (mDataSource[i].isPrimary()) {
				dummy = null;
				try {
					dummy = toVector(mDataSource[i].getAllNamespaces(principal));
				} catch (PersistenceException pex) {
					if ( mTrace.beError()) {
						mTrace.errorT("getAttributeNamespaces", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
					}
				}
				if (dummy != null) {
					size = dummy.size();
					for (int j=0; j<size; j++) {
						namespace = (String) dummy.elementAt(j);
						if (namespace!=null&&!result.contains(namespace)) {
							result.add(namespace);
						}
					}
				}
			}
		}
		return new PersistenceCollection(result);
	}

	/**
	 *	Returns all attribute names of the IPrincipalDatabag.
	 */
	public IPersistenceCollection getAttributeNames (IPrincipalDatabag principal, String nameSpace) throws PersistenceException {
		// Asks every primary source for its attributes in the namespace. Failing sources are
		// traced and skipped, and duplicates are dropped in first-seen order.
		int length = mDataSource.length;
		java.util.Vector result = new java.util.Vector ();
		java.util.Vector dummy;
		int size;
		String attribute;
		for (int i=0; i<length; i++) {
			if (mDataSource[i].isPrimary()) {
				dummy = null;
				try {
					dummy = toVector(mDataSource[i].getAllAttributes(principal, nameSpace));
				} catch (PersistenceException pex) {
					if ( mTrace.beError()) {
						mTrace.errorT("getAttributeNames", mDataSource[i].getId() + " " + ((com.sap.security.api.UMException) pex).getMessage(), pex);
					}
				}
				if (dummy != null) {
					size = dummy.size();
					for (int j=0; j<size; j++) {
						attribute = (String) dummy.elementAt(j);
						if (!result.contains(attribute)) {
							result.add(attribute);
						}
					}
				}
			}
		}
		return new PersistenceCollection(result);
	}

	/**
	 *	Returns all possible principal types.
	 */
	public IPersistenceCollection getKnownPrincipalTypes() throws PersistenceException {
		// Unites the responsible types of all sources, primary or not. The result is null only
		// when there are no sources or every source returns a null vector.
		int length = mDataSource.length;
		Vector[] results = new Vector[length];
		for (int i=0; i<length; i++) {
			results[i] = ((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.getResponsiblePrincipalTypes();
		}
		Vector union = buildUnion(results);
		return union == null ? null : new PersistenceCollection(union);
	}

	/**
	 * @return the IDs of the configured database data sources (class DataBasePersistence), in
	 *         configuration order
	 */
	public IPersistenceCollection getDatabaseDataSources() throws PersistenceException {
		IDataSourceMetaData dsMD[] = getDataSourceMetaData();
		IPersistenceCollection result = new PersistenceCollection();
		for (int j = 0; j < dsMD.length; j++) {
			// Matching uses the exact class name from the metadata, so subclasses of
			// DataBasePersistence are not listed.
			if ("com.sap.security.core.persistence.datasource.imp.DataBasePersistence".equals(dsMD[j].getClassName())) {
				result.add(mDataSource[j].getId());
			}
		}
		return result;
	}

	/**
	 * Database sources keep their relative order at the end, while every other source is inserted
	 * at the front, which reverses their relative order. Example: A(db), B, C(db), D give D, B, A,
	 * C.
	 */
	private IDataSource[] getDataSourcesInCommitOrder() throws PersistenceException {
		IDataSourceMetaData dsMD[] = getDataSourceMetaData();
		Vector result = new Vector();
		for (int j=0; j<dsMD.length; j++) {
			if (dsMD[j].getClassName().equals("com.sap.security.core.persistence.datasource.imp.DataBasePersistence")) {
				result.add(mDataSource[j]);
			} else {
				result.insertElementAt(mDataSource[j], 0);
			}
		}
		// The array has exactly one slot per metadata entry, so the result is as long as
		// mDataSourceMetaData.
		return (IDataSource[]) result.toArray(new IDataSource[dsMD.length]);
	}

	// ------------------------------------------------------------------------------------------
	// Repositories, tenants, activation and the other members of IPrincipalDatabagFactory
	// ------------------------------------------------------------------------------------------

	/** The data source of the ID, null if there is none. */
	private IDataSource findDataSource(String dsName) throws PersistenceException {
		// Linear scan in mDataSource order; a null name matches nothing, since equals(null) is
		// false.
		for (int i = 0; i < mDataSource.length; i++) {
			if (mDataSource[i].getId().equals(dsName)) {
				return mDataSource[i];
			}
		}
		return null;
	}

	/**
	 * Same lookup as findDataSource, but an unknown or null name throws instead of returning null.
	 */
	private IDataSource getDataSource(String dsName) throws PersistenceException {
		IDataSource ds = findDataSource(dsName);
		if (ds == null) {
			throw new PersistenceException("Unknown data source \"" + dsName + "\"");
		}
		return ds;
	}

	/** The data source part of a unique ID ("TYPE.DATASOURCE.ID"), null if there is none. */
	private static String getDataSourcePart(String uniqueID) {
		// Example: USER.DS1.abc gives DS1, while USER.DS1 and USER give null, because the second
		// dot is missing.
		if (uniqueID == null) {
			return null;
		}
		int first = uniqueID.indexOf('.');
		int second = first < 0 ? -1 : uniqueID.indexOf('.', first + 1);
		return second < 0 ? null : uniqueID.substring(first + 1, second);
	}

	/**
	 * Sends the command to the named data source, or to every data source for a null name; the
	 * answers are keyed by data source ID.
	 */
	public IPersistenceMap sendCommandToDataSources(String dataSourceID, String command, IPersistenceCollection params) throws PersistenceException {
		// Passes null as the second argument of sendCommand. Null answers are left out, so the map
		// holds only sources that answered.
		IPersistenceMap result = new PersistenceMap();
		for (int i = 0; i < mDataSource.length; i++) {
			String id = mDataSource[i].getId();
			if (dataSourceID == null || dataSourceID.equals(id)) {
				Object answer = mDataSource[i].sendCommand(command, null, params);
				if (answer != null) {
					result.put(id, answer);
				}
			}
		}
		return result;
	}

	public IPersistenceCollection getRegisteredNotificationListeners() {
		// Wraps the live listener vector in a PersistenceCollection.
		return new PersistenceCollection(mNotificationListeners);
	}

	/**
	 * A transaction that takes part in the transaction level of the other one.
	 */
	public IDistributedTransaction createDistributedTransaction(IDistributedTransaction otherTransaction) throws PersistenceException {
		// Any other implementation, or null, falls back to an independent transaction without a
		// shared ticket.
		if (!(otherTransaction instanceof DistributedTransaction)) {
			return createDistributedTransaction();
		}
		DistributedTransaction dtrans = new DistributedTransaction(mMonitorPerformance,
				((DistributedTransaction) otherTransaction).getTransactionTicket(), this);
		IDataSource dsCopy[] = new IDataSource[mDataSourceInCommitOrder.length];
		System.arraycopy(mDataSourceInCommitOrder, 0, dsCopy, 0, dsCopy.length);
		dtrans.storeDataSources(dsCopy);
		return dtrans;
	}

	/**
	 * Checks the credentials on the home data source of the principal, or, without a principal,
	 * on all data sources used for checking credentials.
	 * @return 1 if they were accepted, 0 if not, UNSUPPORTED_OPERATION if no data source could
	 *         check them
	 */
	public int checkCredentials(IPrincipalDatabag principal, IPersistenceMap credentials) throws PersistenceException {
		// Asks the principal's home source first, through checkCredentialsEx. Its answer is
		// returned unless it is UNSUPPORTED_OPERATION. When there is no principal, no unique ID,
		// no home source, or an unsupported answer, the general check runs and its result is
		// mapped to 1 or 0.
		if (principal != null && principal.getUniqueID() != null) {
			IDataSource ds = findDataSource(getDataSourcePart(principal.getUniqueID()));
			if (ds != null) {
				int result = ds.checkCredentialsEx(credentials);
				if (result != IDataSource.UNSUPPORTED_OPERATION) {
					return result;
				}
			}
		}
		return checkCredentials(credentials) ? 1 : 0;
	}

	public IDataSourceMetaData getDataSourceMetaDataOfPrincipalsHomeDataSource(IPrincipalDatabag principal) throws PersistenceException {
		// Throws, like getHomeDataSource, when no source has the home ID.
		return getHomeDataSource(principal.getUniqueID());
	}

	/**
	 * Cleans up the data left under the unique ID; part of a larger transaction, the data sources
	 * and principals given are those of that transaction.
	 */
	public void cleanupPrincipalDatabag(String uniqueID, IPersistenceCollection dataSources,
			IPersistenceCollection principals, IDistributedTransaction transaction) throws PersistenceException {
		// the rows left under the unique ID in the given (database) data sources, deleted in the transaction
		if (dataSources == null) {
			return;
		}
		// Each entry is taken as a data source ID. Unknown and readonly sources are skipped, and
		// the others delete the databag inside a transaction built on the given one.
		for (java.util.Iterator it = dataSources.iterator(); it.hasNext();) {
			IDataSource ds = findDataSource((String) it.next());
			if (ds != null && !ds.isReadonly()) {
				ds.beginTransaction(transaction).deletePrincipalDatabag(new PrincipalDatabag(uniqueID));
			}
		}
	}

	/** The metadata of the data sources that feel responsible for principals of the ID's type. */
	public IDataSourceMetaData[] getResponsibleDataSources(String uniqueID) throws PersistenceException {
		// The type is the text before the first dot: ROLE.DS1.x gives ROLE, an ID without a dot is
		// used whole, and null stays null.
		String type = uniqueID == null || uniqueID.indexOf('.') < 0 ? uniqueID : uniqueID.substring(0, uniqueID.indexOf('.'));
		Vector result = new Vector();
		for (int i = 0; i < mDataSource.length; i++) {
			// Unlike most lookups here, primary and non-primary sources are both considered.
			if (((DataSourceBaseImplementation) mDataSource[i]).mConfigurationModel.getResponsiblePrincipalTypes().contains(type)) {
				result.add(mDataSourceMetaData[i]);
			}
		}
		return (IDataSourceMetaData[]) result.toArray(new IDataSourceMetaData[result.size()]);
	}

	/** Removes the data source (it is shut down). */
	public synchronized void removeDataSource(String dsName) throws PersistenceException {
		// An unknown name throws before anything changes. The arrays are rebuilt without the
		// source and commit order is recomputed, and only then is the source shut down.
		IDataSource ds = getDataSource(dsName);
		Vector sources = new Vector();
		Vector metaData = new Vector();
		for (int i = 0; i < mDataSource.length; i++) {
			// Compares by identity, so exactly the instance returned by getDataSource is removed.
			if (mDataSource[i] != ds) {
				sources.add(mDataSource[i]);
				metaData.add(mDataSourceMetaData[i]);
			}
		}
		mDataSource = (IDataSource[]) sources.toArray(new IDataSource[sources.size()]);
		mDataSourceMetaData = (IDataSourceMetaData[]) metaData.toArray(new IDataSourceMetaData[metaData.size()]);
		mDataSourceInCommitOrder = getDataSourcesInCommitOrder();
		mAddedDataSources.remove(ds);
		ds.shutdown();
	}

	/**
	 * The direct parents of each principal, of the given types, collected from all data sources.
	 */
	public IPersistenceCollection[] getDirectParents(String[] uniqueIDs, String[] parentTypes) throws PersistenceException {
		// The result is aligned with uniqueIDs: each source's answer at position j is added to
		// entry j, and positions beyond either length are ignored.
		IPersistenceCollection[] result = new IPersistenceCollection[uniqueIDs.length];
		for (int j = 0; j < uniqueIDs.length; j++) {
			result[j] = new PersistenceCollection();
		}
		for (int i = 0; i < mDataSource.length; i++) {
			// Every source is asked, primary or not; a source returning null adds nothing.
			IPersistenceCollection[] parents = mDataSource[i].getDirectParents(uniqueIDs, parentTypes);
			for (int j = 0; parents != null && j < uniqueIDs.length && j < parents.length; j++) {
				if (parents[j] != null) {
					result[j].addAll(parents[j]);
				}
			}
		}
		return result;
	}

	/**
	 * The direct parents of the principal from all data sources. Every caller passes the parent
	 * principal types (PrincipalMetaDataManager.getDirectParentTypes) as the second argument, so
	 * they are handed on to the data sources as types (null: all types).
	 */
	public IPersistenceCollection getDirectParents(String uniqueID, String[] dsNames) throws PersistenceException {
		IPersistenceCollection result = new PersistenceCollection();
		for (int i = 0; i < mDataSource.length; i++) {
			// Sources returning null are skipped, and answers from all sources are added one after
			// another.
			IPersistenceCollection parents = mDataSource[i].getDirectParents(uniqueID, dsNames);
			if (parents != null) {
				result.addAll(parents);
			}
		}
		return result;
	}

	/** Unique IDs name the same principal when they are equal ignoring case. */
	public boolean idEqualsId(String id1, String id2) {
		// Example: USER.DS1.ABC and user.ds1.abc are equal, two nulls are equal, and null against
		// any string is not.
		return id1 == null ? id2 == null : id1.equalsIgnoreCase(id2);
	}

	/**
	 * Lets the first data source that takes the new databag give it its unique ID.
	 * @return true if a data source bound it
	 */
	public boolean bindNewPrincipalDatabag(IPrincipalDatabag principal) throws PersistenceException {
		// Sources are tried in commit order, so sources that are not databases get the first
		// chance to bind; the first one that binds ends the search.
		for (int i = 0; i < mDataSourceInCommitOrder.length; i++) {
			if (((DataSourceBaseImplementation) mDataSourceInCommitOrder[i]).bindNewPrincipalDatabag((IInternalPrincipalDatabag) principal)) {
				return true;
			}
		}
		return false;
	}

	/** True when a data source of a remote user management is configured. */
	public boolean isUMEClientActive() {
		// Checked by class, so a subclass of UMEClientDataSource also counts.
		for (int i = 0; i < mDataSource.length; i++) {
			if (mDataSource[i] instanceof com.sap.security.core.persistence.datasource.imp.UMEClientDataSource) {
				return true;
			}
		}
		return false;
	}

	public boolean isSuperUserActive() {
		// The static flag is set by the constructor when the super user source is enabled.
		return SuperUser.SUPERUSER_IS_ACTIVE;
	}

	/**
	 * The repositories are the primary data sources; global ones hold the principals of all
	 * tenants, the others those of one tenant.
	 */
	public String[] getAllRepositoryIds() {
		return getRepositoryIds(false);
	}

	public String[] getGlobalRepositoryIds() {
		return getRepositoryIds(true);
	}

	/**
	 * Sources whose isPrimary throws are traced at debug level and left out.
	 */
	private String[] getRepositoryIds(boolean globalOnly) {
		Vector result = new Vector();
		for (int i = 0; i < mDataSource.length; i++) {
			try {
				if (mDataSource[i].isPrimary() && (!globalOnly || mDataSourceMetaData[i].isGlobal())) {
					result.add(mDataSource[i].getId());
				}
			} catch (PersistenceException e) {
				if (mTrace.beDebug()) {
					mTrace.debugT("getRepositoryIds", e);
				}
			}
		}
		return (String[]) result.toArray(new String[result.size()]);
	}

	public boolean isValidRepositoryId(String repositoryID) {
		// Valid repository IDs are exactly the IDs of the primary sources.
		return java.util.Arrays.asList(getAllRepositoryIds()).contains(repositoryID);
	}

	/** True unless the ID names a repository of a single tenant. */
	public boolean isGlobalId(String id) {
		// Example: null, an ID of no repository, or a global repository's ID give true; only the
		// ID of a non-global repository gives false.
		return id == null || !isValidRepositoryId(id) || java.util.Arrays.asList(getGlobalRepositoryIds()).contains(id);
	}

	public boolean isNotGlobalRepositoryAvailable() {
		// True when at least one primary source is not global, found by comparing the two counts.
		return getAllRepositoryIds().length > getGlobalRepositoryIds().length;
	}

	public boolean isActive(String dsName) throws PersistenceException {
		// This and the following five methods delegate to the named source, and throw
		// PersistenceException for an unknown name through getDataSource.
		return getDataSource(dsName).isActive();
	}

	public void activate(String dsName) throws PersistenceException {
		getDataSource(dsName).activate();
	}

	public void deactivate(String dsName) throws PersistenceException {
		getDataSource(dsName).deactivate();
	}

	public boolean isLogonActive(String dsName) throws PersistenceException {
		return getDataSource(dsName).isLogonActive();
	}

	public void activateLogon(String dsName) throws PersistenceException {
		getDataSource(dsName).activateLogon();
	}

	public void deactivateLogon(String dsName) throws PersistenceException {
		getDataSource(dsName).deactivateLogon();
	}

	/**
	 * Denies access to a principal of another tenant's repository. The allowed repositories are
	 * the given ones, or, for null, the one of the logged-in user; principals of global
	 * repositories are open to all, and so is everything when only global repositories exist or
	 * the logged-in user belongs to none.
	 * @throws CrossTenantAccessDeniedException if the principal belongs to another tenant
	 */
	public void checkAccessByTenant(String uniqueId, String[] tenantIds) throws PersistenceException {
		// Returns at once when there is no ID or when every repository is global.
		if (uniqueId == null || !isNotGlobalRepositoryAvailable()) {
			return;
		}
		String ds = getDataSourcePart(uniqueId);
		// A principal in a global repository, or with no data source part, is open to every
		// tenant.
		if (isGlobalId(ds)) {
			return;
		}
		String[] allowed = tenantIds;
		if (allowed == null) {
			// Without explicit tenants, the logged-in user's adapter is the only allowed one; a
			// user without an adapter is not restricted.
			String adapter = com.sap.security.core.imp.TenantFactory.getAdapterIdOfLoggedInUser();
			if (adapter == null) {
				return;
			}
			allowed = new String[] {adapter};
		}
		for (int i = 0; i < allowed.length; i++) {
			// Example: a principal USER.T1.x with allowed T2 throws
			// CrossTenantAccessDeniedException, while allowed T1 returns normally.
			if (ds.equals(allowed[i])) {
				return;
			}
		}
		throw new com.sap.security.core.persistence.datasource.CrossTenantAccessDeniedException(
				"Access to principal \"" + uniqueId + "\" of another tenant is denied.");
	}

	public void checkAccessByTenant(IPrincipalDatabag principal, IPrincipalDatabag[] tenantPrincipals) throws PersistenceException {
		// A null tenantPrincipals array leaves allowed as null, so the logged-in user's adapter
		// decides.
		String[] allowed = null;
		if (tenantPrincipals != null) {
			allowed = new String[tenantPrincipals.length];
			for (int i = 0; i < tenantPrincipals.length; i++) {
				// Each tenant principal contributes the data source part of its unique ID, which
				// is null when the ID has no second dot.
				allowed[i] = getDataSourcePart(tenantPrincipals[i].getUniqueID());
			}
		}
		checkAccessByTenant(principal.getUniqueID(), allowed);
	}

	/** The unique ID of the databag, bound first if it has none yet. */
	public String getUniqueIDOfPrincipal(IPrincipalDatabag principal) throws PersistenceException {
		// Binding goes through bindNewPrincipalDatabag, so if no source binds, null is returned.
		if (principal.getUniqueID() == null) {
			bindNewPrincipalDatabag(principal);
		}
		return principal.getUniqueID();
	}

	/**
	 * Replaces, directly in the named data source, the values oDeleteValues of the attribute by
	 * oAddValues. The PCD name, user and operation name are only informational here.
	 */
	public void modifyPrincipalDatabagData(String sUniqueID, String sNamespace, String sAttributeName, String sDataSourceName,
			Object oAddValues, String sPCDName, String sUserID, String sOperation, Object oDeleteValues) throws PersistenceException {
		// The type is the text before the first dot, or null without a dot. The same ID, namespace
		// and attribute are passed as both the old and the new key, with the delete values before
		// the add values.
		String type = sUniqueID == null || sUniqueID.indexOf('.') < 0 ? null : sUniqueID.substring(0, sUniqueID.indexOf('.'));
		getDataSource(sDataSourceName).modifyPrincipalDatabagData(type, sUniqueID, sNamespace, sAttributeName, oDeleteValues,
				sUniqueID, sNamespace, sAttributeName, oAddValues);
	}

	/** The search through the interface: the union of the data sources' results. */
	public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria) throws PersistenceException {
		// The argument must be a SearchCriteria or the cast fails; the result is the union from
		// searchPrincipalDatabags(SearchCriteria).
		Vector result = searchPrincipalDatabags((SearchCriteria) criteria);
		return result == null ? null : new PersistenceCollection(result);
	}

	public IPersistenceCollection searchPrincipalDatabags(ISearchCriteria criteria, int sizeLimit) throws PersistenceException {
		// Same as above, but cut to the first sizeLimit entries by the paging overload.
		Vector result = searchPrincipalDatabags((SearchCriteria) criteria, sizeLimit);
		return result == null ? null : new PersistenceCollection(result);
	}

	/** The unique IDs of all principals of the type, data source by data source. */
	public IPersistenceIterator getAllPrincipalDatabagIDs(String principalType) {
		// Passes the array that is current now; later add or remove calls assign a new array to
		// the field, so the iterator keeps the current set.
		return new PrincipalDatabagIDIterator(principalType, mDataSource);
	}

	/** The attributes mandatory for the type in the named data source, or in all for null. */
	public AttributeList getMandatoryAttributes(String principalType, String dataSourceName) throws PersistenceException {
		// Lists of all matching sources are appended in source order; a null name means every
		// source, and an unknown name gives an empty list.
		AttributeList result = new AttributeList();
		for (int i = 0; i < mDataSource.length; i++) {
			if (dataSourceName == null || mDataSource[i].getId().equals(dataSourceName)) {
				AttributeList list = mDataSource[i].getMandatoryAttributes(principalType);
				for (int j = 0; list != null && j < list.getSize(); j++) {
					result.addAttribute(list.getNameSpaceOfAttributeAt(j), list.getAttributeNameOfAttributeAt(j),
							list.getAttributeTypeOfAttributeAt(j));
				}
			}
		}
		return result;
	}
}
