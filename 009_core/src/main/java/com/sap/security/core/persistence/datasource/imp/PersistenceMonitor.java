/*
 * Gives the whole process one shared monitoring object; the private constructor makes getInstance
 * the only way to reach it.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.persistence.datasource.IPersistenceMonitoring;

/**
 * The persistence monitoring of this process (one instance).
 */
public class PersistenceMonitor implements IPersistenceMonitoring {

  private static final PersistenceMonitor INSTANCE = new PersistenceMonitor();

  private PersistenceMonitor() {
  }

  public static IPersistenceMonitoring getInstance() {
    return INSTANCE;
  }
}
