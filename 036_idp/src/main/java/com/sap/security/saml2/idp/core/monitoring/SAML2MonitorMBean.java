/*
 * Standard MBean management interface of SAML2Monitor: because the names match apart from the
 * MBean suffix, JMX exposes each getter here as a read-only attribute backed by that class.
 */
package com.sap.security.saml2.idp.core.monitoring;

/**
 * MBean for the SAML2Monitor
 * 
 */

public interface SAML2MonitorMBean {

    public abstract long getSSOResponseTimeAverage();
    public abstract long getSLOResponseTimeAverage();
    public abstract int getSPSessions();

    public abstract int getIDPSessions();

    public abstract long getSuccessSSOCalls();

    public abstract long getFailedSSOCalls();
    public abstract long getSuccessSLOCalls();

    public abstract long getFailedSLOCalls();
    public abstract long getARSResponseTimeAverage();

    public abstract long getSuccessARSCalls();

    public abstract long getFailedARSCalls();

}
