// Stand-in for the application server engine: name and type of a configuration.
package com.sap.engine.frame.core.configuration;

public class ConfigMetaData {

  private final String name;

  private final int type;

  public ConfigMetaData(String name, int type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  /**
   * Configuration.CONFIG_TYPE_STANDARD or CONFIG_TYPE_PROPERTYSHEET.
   */
  public int getConfigurationType() {
    return type;
  }
}
