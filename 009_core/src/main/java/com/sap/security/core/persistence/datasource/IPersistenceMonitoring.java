package com.sap.security.core.persistence.datasource;

/**
 * Access to the performance figures of the data sources.
 */
public interface IPersistenceMonitoring {
}
