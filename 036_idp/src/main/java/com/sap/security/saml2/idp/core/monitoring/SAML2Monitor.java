/*
 * Publishes SAML2 identity provider statistics over JMX. It reads cumulative counts and times from
 * the shared Monitors registry and active session counts from AbstractIdPSession. Monitors are
 * looked up by the SSO and SLO endpoint class names, by a fixed artifact resolution name, and by
 * each of these with " ERROR" appended for failed calls. Every call-count and average getter is
 * interval based: it keeps the cumulative values it saw last in instance fields and returns only
 * the change since its own previous call, so each read starts the next interval.
 * registerResourceMBean must run before a JMX client can reach the getters, and
 * unRegisterResourceMBean removes them again.
 */
package com.sap.security.saml2.idp.core.monitoring;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.commons.monitoring.Monitor;
import com.sap.security.saml2.commons.monitoring.Monitors;
import com.sap.security.saml2.idp.api.session.IdPSessionMgmtException;
import com.sap.security.saml2.idp.core.endpoints.SLOEndPoint;
import com.sap.security.saml2.idp.core.endpoints.SSOEndPoint;
import com.sap.security.saml2.idp.core.session.AbstractIdPSession;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;

/**
 * MBean for the SAML2Monitor
 * 
 */

public class SAML2Monitor implements SAML2MonitorMBean {

    private static Location LOCATION = Location.getLocation( SAML2Monitor.class );

    /*
     * -------------------------------------
     * SAML2 SSO Monitor related attributes
     * -------------------------------------
     */

    // Stores the number of SSO requests calls last computed
    long previousSSOCountR = 0;

    // Stores the total of SSO requests call time in millisecond computed last time
    double previousSSOTotal = 0;

    /**
     * Last returned SSO average; it is recomputed and overwritten on every call, never reused as
     * input.
     */
    long previousSSOAverage = 0;
    
    /**
     * Averages over SSO calls completed since the previous call, successful and failed together;
     * synchronized so reading the baselines and storing the new ones cannot interleave with
     * another reader.
     */
    public synchronized long getSSOResponseTimeAverage() {
        Monitor mon = Monitors.getInstance().getMonitors().get( SSOEndPoint.class.getName() );
        Monitor errorMon = Monitors.getInstance().getMonitors().get(
            ( SSOEndPoint.class.getName() ).concat( " ERROR" ) );

        // Checking to avoid NPE when we have exceptional case where there is no success monitor but
        // only
        // error monitor to avoid unnecessary ClassCastExceptions when above used calls possibly
        // null are made
        double successTotal = 0;
        long successCount = 0;
        // A missing monitor contributes a count and total of zero, so either monitor may be absent
        // without failing the computation.
        if( mon != null ) {
            successTotal = mon.getTotal();
            successCount = mon.getCount();
        }

        double errorTotal = 0;
        long errorCount = 0;
        if( errorMon != null ) {
            errorCount = errorMon.getCount();
            errorTotal = errorMon.getTotal();
        }

        long currentCount = successCount + errorCount;
        // Calls since the previous read, measured against the baseline stored at the end of the
        // last call.
        long count = currentCount - previousSSOCountR;

        double total = successTotal + errorTotal;

        // No new calls yields 0 instead of a division by zero.
        if( count == 0 ) {
            previousSSOAverage = 0;
        }
        else {
            // The cast applies to the time difference, so this is long division and truncates:
            // with baselines of 10 calls and 500.0, and now 12 successes totalling 560.0 plus 1
            // error totalling 40.0, count is 3 and the result is 100 / 3 = 33.
            previousSSOAverage = (long)( total - previousSSOTotal ) / count;
        }

        // Both baselines advance even when count is 0, so the next call measures from this point.
        previousSSOTotal = total;

        previousSSOCountR = currentCount;
        return previousSSOAverage;
    }

    /*
     * -------------------------------------
     * SAML2 SSO Monitor related attributes ends here
     * -------------------------------------
     */

    /*
     * -------------------------------------
     * SAML2 SLO Monitor related attributes
     * -------------------------------------
     */

    long previousSLOCountR = 0;

    double previousSLOTotal = 0;

    long previousSLOAverage = 0;

    /**
     * Same interval average as the SSO getter, over the SLOEndPoint monitors and with its own
     * three baseline fields.
     */
    public synchronized long getSLOResponseTimeAverage() {
        Monitor mon = Monitors.getInstance().getMonitors().get( SLOEndPoint.class.getName() );
        Monitor errorMon = Monitors.getInstance().getMonitors().get(
            ( SLOEndPoint.class.getName() ).concat( " ERROR" ) );

        //Checking to avoid NPE when we have exceptional case where there is no 
        //success monitor but only error monitor to avoid unnecessary 
        //ClassCastExceptions when above used calls possibly null are made
        double successTotal =0;
        long successCount = 0;
        if( mon != null ) {
            successCount = mon.getCount();
            successTotal = mon.getTotal();
        }

        double errorTotal =0;
        long errorCount = 0;
        if( errorMon != null ) {
            errorCount = errorMon.getCount();
            errorTotal = errorMon.getTotal();
        }

        long currentCount = successCount + errorCount;
        long count = currentCount - previousSLOCountR;

        double total = successTotal + errorTotal;

        if( count == 0 ) {
            previousSLOAverage = 0;
        }
        else {
            previousSLOAverage = (long)( total - previousSLOTotal ) / count;
        }

        previousSLOTotal = total;
        previousSLOCountR = currentCount;

        return previousSLOAverage;

    }

    /**
     * Kept apart from previousSSOCountR, so reading call counts does not shift the interval of the
     * SSO average, and the reverse.
     */
    long previousSuccessSSOCount = 0;

    /**
     * Returns successful SSO calls since the previous call of this method: with a stored 40 and a
     * monitor count of 45 it returns 5 and stores 45.
     */
    public synchronized long getSuccessSSOCalls() {
        Monitor mon = Monitors.getInstance().getMonitors().get( SSOEndPoint.class.getName() );
        if( mon != null ) {
            long currentCount = mon.getCount();
            long ret = currentCount - previousSuccessSSOCount;
            previousSuccessSSOCount = currentCount;
            return ret;
        }
        // Without a monitor the baseline is left unchanged and 0 is reported.
        return 0;
    }

    long previousFailedSSOCount = 0;

    /**
     * Same interval count as getSuccessSSOCalls, but over the error monitor and its own baseline.
     */
    public synchronized long getFailedSSOCalls() {
        Monitor mon = Monitors.getInstance().getMonitors().get(
            ( SSOEndPoint.class.getName() ).concat( " ERROR" ) );
        if( mon != null ) {
            long currentCount = mon.getCount();
            long ret = currentCount - previousFailedSSOCount;
            previousFailedSSOCount = currentCount;
            return ret;
        }
        return 0;

    }

    /*
     * -------------------------------------
     * SAML2 ARS Monitor related attributes
     * -------------------------------------
     */

    // Stores the number of ARS requests calls last computed
    long previousARSCountR = 0;

    // Stores the total of ARS requests call time in millisecond computed last time
    double previousARSTotal = 0;

    long previousARSAverage = 0;

    public synchronized long getARSResponseTimeAverage() {
        // Artifact resolution monitors are found by this fixed name rather than by an endpoint
        // class name; the computation otherwise matches the SSO average.
        Monitor mon = Monitors.getInstance().getMonitors().get( "ArtifactResolutionServiceMonitor" );
        Monitor errorMon = Monitors.getInstance().getMonitors().get(
            ( "ArtifactResolutionServiceMonitor" ).concat( " ERROR" ) );

        double successTotal = 0;
        long successCount = 0;
        if( mon != null ) {
            successCount = mon.getCount();
            successTotal = mon.getTotal();
        }

        double errorTotal = 0;
        long errorCount = 0;
        if( errorMon != null ) {
            errorCount = errorMon.getCount();
            errorTotal = errorMon.getTotal();
        }

        long currentCount = successCount + errorCount;
        long count = currentCount - previousARSCountR;

        double total = successTotal + errorTotal;

        if( count == 0 ) {
            previousARSAverage = 0;
        }
        else {
            previousARSAverage = (long)( total - previousARSTotal ) / count;
        }

        previousARSTotal = total;

        previousARSCountR = currentCount;
        return previousARSAverage;
    }

    long previousSuccessARSCount = 0;

    /**
     * Interval count of successful artifact resolution calls, with a baseline separate from the
     * artifact resolution average.
     */
    public synchronized long getSuccessARSCalls() {
        Monitor mon = Monitors.getInstance().getMonitors().get( "ArtifactResolutionServiceMonitor" );
        if( mon != null ) {
            long currentCount = mon.getCount();
            long ret = currentCount - previousSuccessARSCount;
            previousSuccessARSCount = currentCount;
            return ret;
        }
        return 0;
    }

    long previousFailedARSCount = 0;

    public synchronized long getFailedARSCalls() {
        Monitor mon = Monitors.getInstance().getMonitors().get(
            ( "ArtifactResolutionServiceMonitor" ).concat( " ERROR" ) );
        if( mon != null ) {
            long currentCount = mon.getCount();
            long ret = currentCount - previousFailedARSCount;
            previousFailedARSCount = currentCount;
            return ret;
        }
        return 0;

    }

    /*
     * -------------------------------------
     * SAML2 ARS Monitor related attributes ends here
     * -------------------------------------
     */

    long previousSuccessSLOCount = 0;

    /**
     * Interval count for SLO, with a baseline separate from the SLO average and from the
     * failed-call count.
     */
    public synchronized long getSuccessSLOCalls() {
        Monitor mon = Monitors.getInstance().getMonitors().get( SLOEndPoint.class.getName() );
        if( mon != null ) {
            long currentCount = mon.getCount();
            long ret = currentCount - previousSuccessSLOCount;
            previousSuccessSLOCount = currentCount;
            return ret;
        }
        return 0;
    }

    long previousFailedSLOCount = 0;

    public synchronized long getFailedSLOCalls() {
        Monitor mon = Monitors.getInstance().getMonitors().get(
            ( SLOEndPoint.class.getName() ).concat( " ERROR" ) );
        if( mon != null ) {
            long currentCount = mon.getCount();
            long ret = currentCount - previousFailedSLOCount;
            previousFailedSLOCount = currentCount;
            return ret;
        }
        return 0;

    }

    /**
     * Delegates to AbstractIdPSession; either failure is traced at INFO and reported as -1, so a
     * JMX client sees a negative value instead of an exception.
     */
    public int getSPSessions() {
        try {
            return AbstractIdPSession.getAllActiveSPSessions();
        }
        catch( IdPSessionMgmtException e ) {
            LOCATION.traceThrowableT( Severity.INFO, "Cannot get SP Sessions from the database", e );
            return -1;
        }
        catch( SAML2ConfigurationException e ) {
            LOCATION.traceThrowableT( Severity.INFO, "Cannot get idP default configuration", e );
            return -1;
        }

    }

    /**
     * Same failure handling as getSPSessions, delegating to getAllActiveDefaultIdPSessions.
     */
    public int getIDPSessions() {
        try {
            return AbstractIdPSession.getAllActiveDefaultIdPSessions();
        }
        catch( IdPSessionMgmtException e ) {
            LOCATION.traceThrowableT( Severity.INFO, "Cannot get IdP Sessions from the database", e );
            return -1;
        }
        catch( SAML2ConfigurationException e ) {
            LOCATION.traceThrowableT( Severity.INFO, "Cannot get IdP default configuration", e );
            return -1;
        }
    }

    /**
     * Registers this instance so its getters become JMX attributes under a fixed name; any failure
     * is traced at WARNING and not thrown.
     */
    public void registerResourceMBean() {

        try {
            InitialContext initialCtx = new InitialContext();
            // The MBeanServer is obtained through JNDI under the name jmx.
            MBeanServer mbs = (MBeanServer)initialCtx.lookup( "jmx" );
            
      // Must match the name built in unRegisterResourceMBean, or unregistering will miss this
      // bean.
      ObjectName name = new ObjectName("com.sap.default:name=SAML2MonitorMBean,"
          + "j2eeType=SAP_MonitoredResources,"
              + "SAP_J2EEClusterNode=\"\"");

            //UnRegistering if the MBean already exist
            try {
                // Removing an existing bean first lets repeated registration replace it, since
                // registerMBean rejects a name already in use; if nothing is registered the
                // exception is only traced and registration still proceeds.
                mbs.unregisterMBean( name );
            }
            catch( Exception e ) {
                LOCATION.traceThrowableT( Severity.WARNING, "Unable to unregister SAML2Monitor MBean", e );
            }
            // The server holds this object itself, so JMX reads share the baseline fields with any
            // direct callers and advance the same intervals.
            mbs.registerMBean( this, name );
        }
        catch( Exception ex ) {
            LOCATION.traceThrowableT( Severity.WARNING, "Unable to register SAML2Monitor MBean", ex );
        }

    }

    /**
     * Removes the bean registered under the same fixed name; failures, including a bean that was
     * never registered, are traced at WARNING and swallowed.
     */
    public void unRegisterResourceMBean() {
        try {
            InitialContext initialCtx = new InitialContext();
            MBeanServer mbs = (MBeanServer)initialCtx.lookup( "jmx" );
            
            ObjectName name = new ObjectName("com.sap.default:name=SAML2MonitorMBean,"
            + "j2eeType=SAP_MonitoredResources,"
               + "SAP_J2EEClusterNode=\"\"");
        
            mbs.unregisterMBean( name );
        }
        catch( Exception e ) {

            LOCATION.traceThrowableT( Severity.WARNING, "Unable to unregister SAML2Monitor MBean", e );

        }

    }
  
}
