/*
 * Runs one data-source call (a principal search, a principal or attribute population, or a
 * credential check) through a Runnable and hands its outcome to threads blocked in get. Each
 * setter method builds an inner Runnable bound to this object. Whoever runs it calls the data
 * source, times the call, and stores either the result or the thrown exception through the
 * synchronized set or setException. get waits on this object's monitor until one of those sets
 * ready, then returns the value or rethrows the wrapped exception. When monitoring is on, the
 * elapsed milliseconds also go to the factory instance under the given data source number.
 */
package com.sap.security.core.persistence.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.tools.PerformanceTracer;

import java.lang.reflect.InvocationTargetException;

/**
 * Holds a single outcome slot that every Runnable created by the setter methods writes into, so a
 * second Runnable run on the same object replaces the value stored by the first.
 */
public class FutureResult {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/imp/FutureResult.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

    /**
     * Shared by all instances; each Runnable checks isActive before building the log arguments, so
     * inactive tracing costs only that check.
     */
    private static PerformanceTracer mPerfTracer = PerformanceTracer.getInstance();

    /**
     * The call's result: an IPersistenceCollection for a search, a Boolean for attribute
     * population and credential checks, and null after populating a principal.
     */
    protected Object value = null;

    /**
     * Set to true by both set and setException; get waits until it is true.
     */
    protected boolean ready = false;

    /**
     * Wraps whatever the data-source call threw; when non-null, get throws it instead of returning
     * value.
     */
    protected InvocationTargetException exception = null;

    /**
     * Receives the per-data-source timings when monitoring is enabled.
     */
    private PrincipalDatabagFactoryInstance mPrincipalDatabagFactory;

    public FutureResult(PrincipalDatabagFactoryInstance pdbFactory) {
        mPrincipalDatabagFactory = pdbFactory;
    }

    /**
     * Blocks the caller until a Runnable has finished; InterruptedException comes from wait if the
     * waiting thread is interrupted.
     */
    public synchronized Object get() throws InterruptedException, InvocationTargetException {
        // The loop rechecks ready after each wakeup, so a spurious wakeup sends the thread back to
        // wait.
        while (!ready)
            wait();
        // A stored exception takes precedence over value, so a result stored before a later
        // failure in the same run is not returned.
        if (exception != null)
            throw exception;
        return value;
    }

    /**
     * The returned Runnable must be run, on any thread, before get can return; until then get
     * keeps waiting.
     */
    public Runnable searchSetter(IDataSource datasource, ISearchCriteria criteria,
                                 boolean monitorPerformance, int dsNumber) {
        return new SearchRunnable(datasource, criteria, monitorPerformance, dsNumber);
    }

    /**
     * Population fills the given databag in place, so the result stored for get is null and the
     * caller reads the databag itself.
     */
    public Runnable populatePrincipalSetter(IDataSource datasource,
                                            IInternalPrincipalDatabag principal,
                                            AttributeList populateAttributes,
                                            boolean monitorPerformance, int dsNumber) {
        return new PopulatePrincipalRunnable(datasource, principal, populateAttributes,
                                             monitorPerformance, dsNumber);
    }

    /**
     * The Runnable stores the data source's boolean answer for the single namespace and attribute
     * as a Boolean.
     */
    public Runnable populateAttributeSetter(IDataSource datasource,
                                            IInternalPrincipalDatabag principal, String namespace,
                                            String attribute, boolean monitorPerformance,
                                            int dsNumber) {
        return new PopulateAttributeRunnable(datasource, principal, namespace, attribute,
                                             monitorPerformance, dsNumber);
    }

    /**
     * The Runnable stores the credential check's outcome as a Boolean, which callers of get cast
     * back.
     */
    public Runnable checkCredentialsSetter(IDataSource datasource, IPersistenceMap credentials,
                                           boolean monitorPerformance, int dsNumber) {
        return new CheckCredentialsRunnable(datasource, credentials, monitorPerformance, dsNumber);
    }

    /**
     * Stores value before ready under the same lock, so a waiter that wakes and sees ready also
     * sees the value.
     */
    private synchronized void set(Object result) {
        value = result;
        ready = true;
        // notifyAll rather than notify, because several threads may be blocked in get on the same
        // object.
        notifyAll();
    }

    private synchronized void setException(Throwable e) {
        // Wrapping gives get one checked exception type for every failure, while the original
        // throwable stays reachable through getTargetException or getCause.
        exception = new InvocationTargetException(e);
        ready = true;
        notifyAll();
    }

    /**
     * Inner class, so run reaches the enclosing object's set, setException and factory; the
     * criteria object is queried again after the search for its status.
     */
    public class SearchRunnable implements Runnable {

        IDataSource mDatasource;

        ISearchCriteria mSearchCriteria;

        int mDsNumber;

        boolean mMonitorPerformance;

        public SearchRunnable(IDataSource datasource, ISearchCriteria criteria,
                              boolean monitorPerformance, int dsNumber) {
            mDatasource = datasource;
            mSearchCriteria = criteria;
            mMonitorPerformance = monitorPerformance;
            mDsNumber = dsNumber;
        }

        public void run() {
            // Stays null until getId succeeds, so a failure in getId itself is logged with a null
            // data source id.
            String datasourceID = null;
            try {
                datasourceID = mDatasource.getId();
                // Both branches time the call for tracing; the flag only decides whether the
                // duration is also added to the factory statistics.
                if (mMonitorPerformance) {
                    long startTimeStamp = System.currentTimeMillis();
                    // The timestamps bracket only the data-source call; for example, a start of
                    // 1000 and an end of 1042 give the 42 that is logged as (42ms).
                    IPersistenceCollection result = mDatasource.searchPrincipalDatabags(mSearchCriteria);
                    long endTimeStamp = System.currentTimeMillis();

                    set(result);
                    // set has already run, so threads in get can continue during tracing and
                    // timing. An exception thrown here still reaches the catch and records an
                    // exception, which later get calls then throw.
                    if (mPerfTracer.isActive())
                        mPerfTracer.log("({0}ms) searchPrincipalDatabags(SearchCriteria) called on IDataSource \"{1}\" with search criteria \"{2}\". Status after search is \"{3}\", result is \"{4}\".",
                                        new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                      datasourceID, mSearchCriteria,
                                                      new Integer(mSearchCriteria.getSearchStatus()),
                                                      result });
                    // dsNumber selects which data source's counters the factory updates.
                    mPrincipalDatabagFactory.addSearchTime(endTimeStamp - startTimeStamp, mDsNumber);
                }
                else {
                    long startTimeStamp = System.currentTimeMillis();
                    IPersistenceCollection result = mDatasource.searchPrincipalDatabags(mSearchCriteria);
                    long endTimeStamp = System.currentTimeMillis();
                    set(result);
                    if (mPerfTracer.isActive())
                        mPerfTracer.log("({0}ms) searchPrincipalDatabags(SearchCriteria) called on IDataSource \"{1}\" with search criteria \"{2}\". Status after search is \"{3}\", result is \"{4}\".",
                                        new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                      datasourceID, mSearchCriteria,
                                                      new Integer(mSearchCriteria.getSearchStatus()),
                                                      result });
                }

            }
            catch (Exception e) {
                // Tracing comes before setException here, so the failure is logged before waiters
                // are woken.
                if (mPerfTracer.isActive()) {
                    mPerfTracer.log("Exception occurred while calling searchPrincipalDatabags(SearchCriteria) on IDataSource \"{0}\" with search criteria \"{1}\".",
                                    new Object[] { datasourceID, mSearchCriteria }, e);
                }
                // The catch covers Exception only, so an Error thrown by the call never reaches
                // set or setException.
                setException(e);
            }
        }
    }

    /**
     * Unlike the search Runnable, this one calls set only after tracing and, when monitoring,
     * after the factory timing, so get returns only once that bookkeeping is done.
     */
    public class PopulatePrincipalRunnable implements Runnable {

        IDataSource mDatasource;

        IInternalPrincipalDatabag mPrincipal;

        AttributeList mPopulateAttributes;

        int mDsNumber;

        boolean mMonitorPerformance;

        public PopulatePrincipalRunnable(IDataSource datasource,
                                         IInternalPrincipalDatabag principal,
                                         AttributeList populateAttributes,
                                         boolean monitorPerformance, int dsNumber) {
            mDatasource = datasource;
            mPrincipal = principal;
            mPopulateAttributes = populateAttributes;
            mMonitorPerformance = monitorPerformance;
            mDsNumber = dsNumber;
        }

        public void run() {
            String datasourceID = null;
            try {
                datasourceID = mDatasource.getId();
                if (mMonitorPerformance) {
                    long startTimeStamp = System.currentTimeMillis();
                    mDatasource.populatePrincipalDatabag(mPrincipal, mPopulateAttributes);
                    long endTimeStamp = System.currentTimeMillis();
                    if (mPerfTracer.isActive())
                        mPerfTracer.log("({0}ms) populatePrincipalDatabag(IInternalPrincipalDatabag,AttributeList) called on IDataSource \"{1}\" for principal \"{2}\" with attribute list \"{3}\".",
                                        new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                      datasourceID, mPrincipal, mPopulateAttributes });
                    // Timing is recorded before set(null), so a failure in
                    // addPopulatePrincipalTime is reported to waiters as the call's exception.
                    mPrincipalDatabagFactory.addPopulatePrincipalTime(endTimeStamp - startTimeStamp,
                                                                      mDsNumber);
                    set(null);
                }
                else {
                    long startTimeStamp = System.currentTimeMillis();
                    mDatasource.populatePrincipalDatabag(mPrincipal, mPopulateAttributes);
                    long endTimeStamp = System.currentTimeMillis();
                    if (mPerfTracer.isActive())
                        mPerfTracer.log("({0}ms) populatePrincipalDatabag(IInternalPrincipalDatabag,AttributeList) called on IDataSource \"{1}\" for principal \"{2}\" with attribute list \"{3}\".",
                                        new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                      datasourceID, mPrincipal, mPopulateAttributes });
                    set(null);
                }
            }
            catch (Exception e) {
                if (mPerfTracer.isActive()) {
                    mPerfTracer.log("Exception occurred while calling populatePrincipalDatabag(IInternalPrincipalDatabag,AttributeList) on IDataSource \"{0}\" for principal \"{1}\" with attribute list \"{2}\".",
                                    new Object[] { datasourceID, mPrincipal, mPopulateAttributes },
                                    e);
                }
                setException(e);
            }
        }
    }

    /**
     * Runs the namespace-and-attribute overload of populatePrincipalDatabag, whose boolean result
     * is both stored for get and logged.
     */
    public class PopulateAttributeRunnable implements Runnable {

        IDataSource mDatasource;

        IInternalPrincipalDatabag mPrincipal;

        String mNamespace;

        String mAttribute;

        int mDsNumber;

        boolean mMonitorPerformance;

        public PopulateAttributeRunnable(IDataSource datasource,
                                         IInternalPrincipalDatabag principal, String namespace,
                                         String attribute, boolean monitorPerformance, int dsNumber) {
            mDatasource = datasource;
            mPrincipal = principal;
            mNamespace = namespace;
            mAttribute = attribute;
            mMonitorPerformance = monitorPerformance;
            mDsNumber = dsNumber;
        }

        public void run() {
            String datasourceID = null;
            try {
                datasourceID = mDatasource.getId();
                if (mMonitorPerformance) {
                    long startTimeStamp = System.currentTimeMillis();
                    boolean result = mDatasource.populatePrincipalDatabag(mPrincipal, mNamespace,
                                                                          mAttribute);
                    long endTimeStamp = System.currentTimeMillis();
                    set(new Boolean(result));
                    if (mPerfTracer.isActive())
                        mPerfTracer.log("({0}ms) populatePrincipalDatabag(IInternalPrincipalDatabag,String,String) called on IDataSource \"{1}\" for principal \"{2}\" with namespace \"{3}\" and attribute \"{4}\". Result is \"{5}\"",
                                        new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                      datasourceID, mPrincipal, mNamespace,
                                                      mAttribute, new Boolean(result) });
                    // Called after set, so a failure here arrives after waiters may already have
                    // taken the Boolean.
                    mPrincipalDatabagFactory.addPopulateAttributeTime(endTimeStamp - startTimeStamp,
                                                                      mDsNumber);
                }
                else {
                    long startTimeStamp = System.currentTimeMillis();
                    boolean result = mDatasource.populatePrincipalDatabag(mPrincipal, mNamespace,
                                                                          mAttribute);
                    long endTimeStamp = System.currentTimeMillis();
                    set(new Boolean(result));
                    if (mPerfTracer.isActive())
                        mPerfTracer.log("({0}ms) populatePrincipalDatabag(IInternalPrincipalDatabag,String,String) called on IDataSource \"{1}\" for principal \"{2}\" with namespace \"{3}\" and attribute \"{4}\". Result is \"{5}\"",
                                        new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                      datasourceID, mPrincipal, mNamespace,
                                                      mAttribute, new Boolean(result) });
                }
            }
            catch (Exception e) {
                if (mPerfTracer.isActive()) {
                    mPerfTracer.log("Exception occurred while calling populatePrincipalDatabag(IInternalPrincipalDatabag,String,String) on IDataSource \"{0}\" for principal \"{1}\" with namespace \"{2}\" and attribute \"{3}\".",
                                    new Object[] { datasourceID, mPrincipal, mNamespace, mAttribute },
                                    e);
                }
                setException(e);
            }
        }
    }

    /**
     * Checks a credentials map against the data source; the trace messages pull out the j_user and
     * X509 certificate entries rather than printing the whole map.
     */
    public class CheckCredentialsRunnable implements Runnable {

        IDataSource mDatasource;

        IPersistenceMap mCredentials;

        int mDsNumber;

        boolean mMonitorPerformance;

        public CheckCredentialsRunnable(IDataSource datasource, IPersistenceMap credentials,
                                        boolean monitorPerformance, int dsNumber) {
            mDatasource = datasource;
            mCredentials = credentials;
            mMonitorPerformance = monitorPerformance;
            mDsNumber = dsNumber;
        }

        public void run() {
            String datasourceID = null;
            try {
                datasourceID = mDatasource.getId();
                if (mMonitorPerformance) {
                    long startTimeStamp = System.currentTimeMillis();
                    boolean result = mDatasource.checkCredentials(mCredentials);
                    long endTimeStamp = System.currentTimeMillis();
                    set(new Boolean(result));
                    // Only the two named entries are logged, not the rest of the credentials map.
                    if (mPerfTracer.isActive())
                        mPerfTracer.log("({0}ms) checkCredentialsEx(Map) called on IDataSource \"{1}\" for j_user \"{2}\" given X509 certificate is \"{3}\". Result is \"{4}\"",
                                        new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                      datasourceID, mCredentials.get("j_user"),
                                                      mCredentials.get("javax.servlet.request.X509Certificate"),
                                                      new Boolean(result) });
                    // dsNumber picks the data source slot for the credential-check timing.
                    mPrincipalDatabagFactory.addCheckCredentialsTime(endTimeStamp - startTimeStamp,
                                                                     mDsNumber);
                }
                else {
                    long startTimeStamp = System.currentTimeMillis();
                    boolean result = mDatasource.checkCredentials(mCredentials);
                    long endTimeStamp = System.currentTimeMillis();
                    set(new Boolean(result));
                    if (mPerfTracer.isActive())
                        mPerfTracer.log("({0}ms) checkCredentialsEx(Map) called on IDataSource \"{1}\" for j_user \"{2}\" given X509 certificate is \"{3}\". Result is \"{4}\"",
                                        new Object[] { new Long(endTimeStamp - startTimeStamp),
                                                      datasourceID, mCredentials.get("j_user"),
                                                      mCredentials.get("javax.servlet.request.X509Certificate"),
                                                      new Boolean(result) });
                }
            }
            catch (Exception e) {
                // Here setException comes before tracing, so waiters may resume while the failure
                // is still being logged.
                setException(e);
                if (mPerfTracer.isActive()) {
                    mPerfTracer.log("Exception occurred while calling checkCredentialsEx(Map) on IDataSource \"{0}\" for j_user \"{1}\" given X509 certificate is \"{2}\".",
                                    new Object[] { datasourceID, mCredentials.get("j_user"),
                                                  mCredentials.get("javax.servlet.request.X509Certificate") },
                                    e);
                }
            }
        }
    }
}
