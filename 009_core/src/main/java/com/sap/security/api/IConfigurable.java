/*
 * Single-method contract that takes its settings from a Properties object and may fail with
 * UMException; the group, role and principal factories extend it.
 */
package com.sap.security.api;

import java.util.Properties;

public interface IConfigurable {

  public void initialize(Properties properties) throws UMException;
}
