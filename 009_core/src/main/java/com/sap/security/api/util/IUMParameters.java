/*
 * Declares name-based read access to configuration values: string, boolean, number and file
 * lookups with a caller-given default, plus password, whole Properties and input stream lookups,
 * with getInputStream_noTrace as a second stream variant.
 */
package com.sap.security.api.util;

import java.io.InputStream;
import java.util.Properties;

public interface IUMParameters {

  public String get(String property);
  public String get(String property, String dflt);
  public boolean getBoolean(String property, boolean dflt);
  public String getFile(String property, String dflt);
  public InputStream getInputStream_noTrace(String name);
  public int getNumber(String property, int dflt);
  public String getPassword(String property);
  public Properties getProperties();
  public InputStream getInputStream(String name);
}
