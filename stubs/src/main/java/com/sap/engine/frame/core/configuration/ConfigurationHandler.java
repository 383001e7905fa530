// Stand-in for the application server engine: one user's access to the configuration manager.
// Configurations opened for write lock their root for this handler; changes become visible to
// others and persistent on commit(), and are dropped on rollback().
package com.sap.engine.frame.core.configuration;

public interface ConfigurationHandler {

  /**
   * @param path   root name followed by sub-configuration names, separated by '/'
   * @param access Configuration.READ_ACCESS (0) or Configuration.WRITE_ACCESS (1)
   */
  public Configuration openConfiguration(String path, int access) throws ConfigurationException;

  /**
   * As openConfiguration(path, access); the flag asks for a consistent read, which every read
   * here is.
   */
  public Configuration openConfiguration(String path, int access, boolean consistentRead)
      throws ConfigurationException;

  public String[] getAllRootNames() throws ConfigurationException;

  /**
   * Creates a root configuration and opens it for write.
   */
  public Configuration createRootConfiguration(String name) throws ConfigurationException;

  public void commit() throws ConfigurationException;

  public void rollback() throws ConfigurationException;

  /**
   * Closes the configuration as opened (the open root of the given one); when no configuration
   * of the root stays open for write, its uncommitted changes are dropped and its lock released.
   */
  public void closeConfiguration(Configuration configuration) throws ConfigurationException;

  public void closeAllConfigurations() throws ConfigurationException;

  /**
   * The listener is told of each commit that changes the configuration at path or below it.
   */
  public void addConfigurationChangedListener(ConfigurationChangedListener listener, String path);

  public void addConfigurationChangedListener(ConfigurationChangedListener listener, String path,
      int mask) throws ConfigurationException;

  public void removeConfigurationChangedListener(ConfigurationChangedListener listener,
      String path);
}
