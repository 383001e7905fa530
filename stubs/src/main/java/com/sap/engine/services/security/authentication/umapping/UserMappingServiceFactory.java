// Stand-in for the application server engine's user mapping: hands out the mapping service.
package com.sap.engine.services.security.authentication.umapping;

public class UserMappingServiceFactory {

  private static final UserMappingServiceFactory INSTANCE = new UserMappingServiceFactory();

  private final UserMappingService service = new UserMappingService();

  public static UserMappingServiceFactory getInstance() {
    return INSTANCE;
  }

  public UserMappingService getUserMappingService() {
    return service;
  }
}
