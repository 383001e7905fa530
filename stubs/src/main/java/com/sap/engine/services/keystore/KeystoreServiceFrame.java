// Stand-in for the application server engine's keystore service: keystore views kept as PKCS12
// files in a folder (service property "folder", default target/server/keystore). The files are
// protected by a password generated on first start and kept beside them, readable by the owner
// only. The service registers its KeystoreManager and provides the interface "keystore_api".
package com.sap.engine.services.keystore;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;

import java.io.File;

public class KeystoreServiceFrame implements ApplicationServiceFrame {

  private ApplicationServiceContext context;

  public void start(ApplicationServiceContext serviceContext) throws ServiceException {
    context = serviceContext;
    try {
      File folder = new File(serviceContext.getServiceState().getProperty("folder", "target/server/keystore"));
      KeystoreManagerImpl manager = new KeystoreManagerImpl(serviceContext, folder);
      serviceContext.getContainerContext().getObjectRegistry().registerInterface(manager);
      serviceContext.getContainerContext().getObjectRegistry().registerInterfaceProvider("keystore_api", manager);
    } catch (Exception e) {
      throw new ServiceException("keystore service cannot start: " + e.getMessage(), e);
    }
  }

  public void stop() {
    context.getContainerContext().getObjectRegistry().unregisterInterfaceProvider("keystore_api");
    context.getContainerContext().getObjectRegistry().unregisterInterface();
  }
}
