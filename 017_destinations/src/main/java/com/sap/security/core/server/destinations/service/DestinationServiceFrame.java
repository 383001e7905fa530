/*
 * Runs the destination service's lifecycle. start creates a local and a remote service
 * implementation and registers the same provider factory types on each. It then publishes them to
 * the container object registry, the management interface and JNDI, and finally installs a
 * DestinationServiceLocator implementation over the pair. The local.access.default property
 * decides which implementation the registry exposes as the interface. Any failure in start calls
 * stop to undo what was published and then throws ServiceException; stop unbinds both JNDI names,
 * clears the locator and unregisters the management interface.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationFrameAdaptor;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.ServiceRuntimeException;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.DestinationServiceLocator;
import com.sap.security.core.server.destinations.api.DestinationServiceLocatorI;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * The Destination Service implements the Destination Provider Registry in the backend.
 * The start method starts this service and registers a local and a remote variant
 * of the service on the Initial Context. JNDI entries: tc~sec~destinations~service~local and
 * tc~sec~destinations~service~remote.
 */

public class DestinationServiceFrame extends ApplicationFrameAdaptor
{
  private static final Location LOCATION = Location.getLocation(DestinationServiceFrame.class);
  private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "destinations");

  public DestinationServiceFrame ()
  {
  }

  public void start() throws ServiceException
  {
    final String METHOD = "start()";
    // Only the exact string "true" enables local access; a missing property or any other value
    // counts as false.
    final boolean localAccess = "true".equals (getServiceContext().getServiceState().getProperty("local.access.default"));
    try
    {
      LOCATION.entering (METHOD);
      LocalDestinationServiceImpl localDstService = new LocalDestinationServiceImpl (new InitialContext(), getServiceContext());
      // The HTTP factory class serves two types by name, "HTTP" and "WebService", and each service
      // gets its own factory instances.
      localDstService.registerDestinationProvider (new HTTPDestinationProviderFactory("HTTP"));
      localDstService.registerDestinationProvider (new HTTPDestinationProviderFactory("WebService"));
      localDstService.registerDestinationProvider (new RFCDestinationProviderFactory());

      // registering remote service:
      Context ctx = new InitialContext();
      RemoteDestinationServiceImpl remoteDstService = new RemoteDestinationServiceImpl (ctx, getServiceContext());
      remoteDstService.registerDestinationProvider (new HTTPDestinationProviderFactory("HTTP"));
      remoteDstService.registerDestinationProvider (new HTTPDestinationProviderFactory("WebService"));
      remoteDstService.registerDestinationProvider (new RFCDestinationProviderFactory());

      // Without local access, the remote implementation is the registered interface and provider.
      // With local access, the local one takes that role and the remote one has authorization
      // checks switched on. In both branches the local implementation is the management interface,
      // and both JNDI names are bound.
      if (! localAccess)
      {
        getServiceContext().getContainerContext().getObjectRegistry().registerInterface (remoteDstService);
        getServiceContext().getContainerContext().getObjectRegistry().registerInterfaceProvider ("tc~sec~destinations~interface", remoteDstService);
        getServiceContext().getServiceState().registerManagementInterface(localDstService);
        // A JNDI bind fails when the name is already bound, which sends start into the catch
        // below.
        ctx.bind("tc~sec~destinations~service~local", localDstService);
        ctx.bind("tc~sec~destinations~service~remote", remoteDstService);
      }
      else
      {
        // authorization check is enabled on the remote service
        boolean enableAuth = true;
        getServiceContext().getContainerContext().getObjectRegistry().registerInterface(localDstService);
        getServiceContext().getContainerContext().getObjectRegistry().registerInterfaceProvider("tc~sec~destinations~interface", localDstService);
        getServiceContext().getServiceState().registerManagementInterface(localDstService);
        remoteDstService.setEnableAuthorizationCheck(enableAuth);
        ctx.bind("tc~sec~destinations~service~remote", remoteDstService);
        ctx.bind("tc~sec~destinations~service~local", localDstService);
      }
      // DestinationServiceLocator hands out these services: the local one for privileged callers,
      // the remote one (authorization checked when enabled) for the others.
      DestinationServiceLocator.setDestinationServiceLocatorImpl(new DestinationServiceLocatorI() {
        public DestinationService getPrivilegedInstance() {
          return localDstService;
        }

        public DestinationService getInstance() {
          return remoteDstService;
        }
      });
    }
    catch (Throwable e)
    {
      LOCATION.catching (CATEGORY, e);
      try
      {
        stop();
      }
      catch (Exception f)
      {
        LOCATION.exiting (f);
      }
      throw new ServiceException (e);
    }
    finally
    {
      // Runs on success and failure alike, closing the trace entry made at the start of the
      // method.
      LOCATION.exiting();
    }
  }

  public void stop() throws ServiceRuntimeException
  {
    final boolean localAccess = "true".equals (getServiceContext().getServiceState().getProperty("local.access.default"));
    try
    {
      Context ctx = new InitialContext();
      // Both unbinds share one try, so if the first fails the second is skipped; the locator and
      // the management interface are still cleared below.
      ctx.unbind ("tc~sec~destinations~service~local");
      ctx.unbind ("tc~sec~destinations~service~remote");
    } catch (Exception ex)
    {
      LOCATION.catching (CATEGORY, ex);
    }
    // After this the locator holds no implementation until start runs again.
    DestinationServiceLocator.setDestinationServiceLocatorImpl(null);
    getServiceContext().getServiceState().unregisterManagementInterface();
  }

}
