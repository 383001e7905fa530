/*
 * Starts and stops the secure storage service inside the engine's service framework and exposes
 * its administration commands to the shell. On start it builds one runtime implementation from the
 * service context, registers it as the service interface and management interface, and registers
 * itself as a container event listener. Under an internal cluster lock it then checks the root
 * configuration and its services and webapps subconfigurations, and warns if the crypto library is
 * missing. When the container reports a shell interface, it registers six commands that share the
 * same runtime implementation, and unregisters them when an interface goes away.
 */
package com.sap.security.core.server.securestorage;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.ServiceRuntimeException;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.frame.core.locking.LockException;
import com.sap.engine.frame.core.locking.LockingContext;
import com.sap.engine.frame.core.locking.ServerInternalLocking;
import com.sap.engine.frame.core.locking.TechnicalLockException;
import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.ShellInterface;
import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.security.core.server.securestorage.command.AddStringEntryCommand;
import com.sap.security.core.server.securestorage.command.GenerateSecretKeyCommand;
import com.sap.security.core.server.securestorage.command.GetClientCommand;
import com.sap.security.core.server.securestorage.command.GetKeysCommand;
import com.sap.security.core.server.securestorage.command.GetObjectCommand;
import com.sap.security.core.server.securestorage.command.ReEncryptCommand;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageAdministratorContextInterface;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Properties;

/**
 * Acts both as the service frame with its lifecycle calls and as the container listener; of the
 * listener callbacks, only interfaceAvailable and interfaceNotAvailable do any work.
 */
public class
SecureStorageServiceFrame
 implements ApplicationServiceFrame, ContainerEventListener
{
    /**
     * Name of the root configuration that start checks; KEYSTORE_CLIENT_NAME below holds the same
     * string but is a separate constant.
     */
    public final static String            ROOT_CONFIGURATION_NAME           = "securestorage";

    public final static String            KEYSTORE_CLIENT_NAME              = "securestorage";

    /**
     * Passed to checkConfiguration in start, so this subconfiguration is checked under the root on
     * every service start.
     */
    public final static String            SERVICES_SUBCONFIGURATION_NAME    = "services";

    public final static String            WEBAPPS_SUBCONFIGURATION_NAME     = "webapps";

    /**
     * Codes that tell the two client kinds apart: web applications use 2 and services use 1.
     */
    public final static int               CLIENT_TYPE_WEB_APPLICATION       = 2;

    public final static int               CLIENT_TYPE_SERVICE               = 1;

    // algorithm used for encryption in securestorage
    public static final String            algorithm                    = "DESede";

    public static final int               SECURE_STORAGE_OBJECT_MODEL_VERSION = 1;

    public static final String            JNDI_NAME                    = "tc~sec~securestorage~service";

    /**
     * Created once in start and shared by the object registry, the management registration and
     * every shell command built in interfaceAvailable.
     */
    private SecureStorageRuntimeInterface  secureStorageRuntimeInterfaceImpl;

    private ShellInterface                shell;

    /**
     * Handle returned by shell.registerCommands, and the only way interfaceNotAvailable can
     * unregister that command set.
     */
    private int                           commandID;

    private Command[]                     commands;

    //-------------------------------------------------------------------------
    // Secure Storage AS Service specific variable
    //-------------------------------------------------------------------------

    /**
     *  Context of the service.
     */
    private ApplicationServiceContext     _applicationServiceContext;

    //-------------------------------------------------------------------------
    // Internal locking specific variables
    //-------------------------------------------------------------------------

    /**
     *  Name of the namespace for the internal locking.
     */
    private String        lockNameSpace     = "[securestorage~service]";

    /**
     *  Lock description for management.
     */
    private String        lockDescription   = "internal lock set by securestorage service";

    /**
     *  Lock argument for management and identification.
     */
    private String        lockingArgument   = "securestorage.start";

    /**
     *  Timeout for the locking.
     */
    private int           lockingTimeout   = 30 * 1000;  // timeout in ms

    //-------------------------------------------------------------------------
    // SAP location and category
    //-------------------------------------------------------------------------

    private final static Location LOCATION
          = Location.getLocation( SecureStorageServiceFrame.class );

    /**
     * Log category for the warning in start that is written when the crypto library is missing.
     */
    final Category CATEGORY
          = Category.getCategory( LoggingHelper.SYS_SECURITY, "SecureStorage" );

    //-------------------------------------------------------------------------
    // Implementation begin
    //-------------------------------------------------------------------------

	/**
	 * Starts the Service.
	 * Registers the runtime interface, the container event listener and the
	 * management interface, then checks the root and sub configurations of the
	 * Secure Storage under an internal lock.
	 *
	 * @param   serviceContext  Application service context instance.
     * @throws ServiceException
	 */
	public void start( ApplicationServiceContext serviceContext )
        throws ServiceException
	{
        // Passed to the location trace and to the warning log so that their entries name this
        // method.
        final String method = "start";

        try
        {
            LOCATION.entering( method );

            // Kept in a field because stop and the listener callbacks reach the service state
            // through it after start returns.
            _applicationServiceContext = serviceContext;

            // The runtime implementation must exist before the listener is registered, because
            // interfaceAvailable hands it to each shell command it builds.
            secureStorageRuntimeInterfaceImpl
                = new SecureStorageRuntimeInterfaceImpl( _applicationServiceContext );

            ( ( ServiceContainerContext )
                 _applicationServiceContext.getContainerContext()
                ).getObjectRegistry().registerInterface(
                                   secureStorageRuntimeInterfaceImpl
                                      );

            ( (ServiceContext)_applicationServiceContext ).getServiceState().
                registerContainerEventListener( this );

            ((ServiceContext)_applicationServiceContext).getServiceState().registerManagementInterface(
                secureStorageRuntimeInterfaceImpl );

            //------------------------------------------------------------------
            // create the internal locking
            //------------------------------------------------------------------

            LockingContext lockingContext
                = ( ( ServiceContext )serviceContext ).getCoreContext()
                    .getLockingContext();

            // The lock object is created outside the inner try so that its catch block can still
            // release the lock on failure.
            ServerInternalLocking serverInternalLocking =
                lockingContext.createServerInternalLocking( lockNameSpace,
                                                              lockDescription );

            // Lock failures are swallowed here, which skips the configuration checks while start
            // still returns normally. Any other failure is traced and does not fail the start.
            try
            {
                //--------------------------------------------------------------
                // acquire locks
                //--------------------------------------------------------------

                serverInternalLocking.lock( lockNameSpace,
                                            lockingArgument,
                                            'X',
                                            lockingTimeout );

                //--------------------------------------------------------------
                // get the configuration handler factory
                //--------------------------------------------------------------
                ( ( ServiceContext )_applicationServiceContext )
                        .getCoreContext().getConfigurationHandlerFactory()
                        .getConfigurationHandler();

                ( (ServiceContext)_applicationServiceContext ).getServiceState().getProperties();

                // The administrator context performs all of the configuration checks below.
                RemoteSecureStorageAdministratorContextInterface remoteSecureStorageAdministratorContext
                  = secureStorageRuntimeInterfaceImpl.getSecureStorageAdministratorContext();

                // The root configuration is checked before its subconfigurations, because those
                // are checked beneath it.
                remoteSecureStorageAdministratorContext.checkRootConfiguration( SecureStorageServiceFrame.ROOT_CONFIGURATION_NAME, true );

                remoteSecureStorageAdministratorContext.checkConfiguration(
                     SecureStorageServiceFrame.SERVICES_SUBCONFIGURATION_NAME, true );

                remoteSecureStorageAdministratorContext.checkConfiguration(
                     SecureStorageServiceFrame.WEBAPPS_SUBCONFIGURATION_NAME, true );

                // A missing crypto library only logs a warning, and startup continues.
                if( !remoteSecureStorageAdministratorContext.isCryptoLibDepolyed() )
                  {
                      SecureStorageImplMessage impl
                        = SecureStorageImplMessage.ID0321_ERROR_CREATE_SECRET_KEY;

                      impl.create( "cryptoLibCheck" ).log( Severity.WARNING,
                                                           CATEGORY,
                                                           LOCATION,
                                                           method );
                  }

                // Only the success path reaches this call. It passes the same namespace, argument
                // and mode that lock used, as the release must match the acquire.
                serverInternalLocking.unlock( lockNameSpace,
                                              lockingArgument, 'X' );

            }
            catch( LockException lex ) { /* can be ignored */ }
            catch( TechnicalLockException tlex ) { /* can be ignored */ }
            catch( Throwable t )
            {
                // Traced at debug level only, so a failed configuration check does not show up in
                // the normal log.
                LOCATION.traceThrowableT( Severity.DEBUG,
                                          "An exception occurred when "
                                          + "start the service. "
                                          + "The exception was: ", t );

                // This is the only release on the failure path; an unlock error is ignored so the
                // failure is not masked.
                try
                {
                    // release the acquired locks before leaving
                    serverInternalLocking.unlock( lockNameSpace,
                                                  lockingArgument,
                                                  'X' );
                }
                catch( TechnicalLockException tlex ) { /* can be ignored */ }
            }

        }
        catch(Throwable e)
        {
            // This catch handles failures from the registrations above, which happen before any
            // lock is taken.
            e.printStackTrace();
            try
            {
            	// Undoes the interface and listener registrations so that a failed start does not
            	// leave them behind.
            	stop();
            }
            catch(Exception x)
            {
            	// A failure during cleanup is only traced, so the ServiceException below still
            	// carries the original cause.
            	LOCATION.exiting( x );
            }
            // Wrapping the cause tells the framework that the service did not start.
            throw new ServiceException("Can not start secure storage service: " + e.getMessage(), e);
        }
        finally
        {
            // Runs on both normal and exceptional exit, pairing with the entering call at the top
            // of start.
            LOCATION.exiting();
        }
    }

    /**
     * Reverses the registrations made in start and drops the shell reference; any error is wrapped
     * in ServiceRuntimeException.
     */
    public void stop()
        throws ServiceRuntimeException
    {
        try
        {
	    ((ServiceContainerContext)_applicationServiceContext.getContainerContext()).getObjectRegistry().unregisterInterface();
	    ( (ServiceContext)_applicationServiceContext ).getServiceState().unregisterContainerEventListener();
	    // Clearing the shell reference makes a later interfaceNotAvailable skip its unregister
	    // call.
	    shell = null;
        }
        catch(Exception e)
        {
	    throw new ServiceRuntimeException("Can not cleanup when stopping secure storage service", e);
        }
    }

    /**
     * Accepts every property change without applying any of it.
     */
    public boolean changeProperties(Properties properties)
        throws IllegalArgumentException
    {
	return true;
    }

    /**
     * The container lifecycle callbacks from here on are empty, because the service reacts only to
     * interfaces becoming available or unavailable.
     */
    public void beginContainerStop() {}

    public void containerStarted() {}

    public void serviceStarted(String serviceName, Object serviceInterface) {}

    public void serviceNotStarted(String serviceName) {}

    public void beginServiceStop(String serviceName) {}

    public void serviceStopped(String serviceName) {}

    public void markForShutdown(long mark) {}

    /**
     * Only the interface named "shell" is handled; any other name is ignored.
     */
    public void interfaceAvailable(String interfaceName, Object interfaceImpl)
    {
	if(interfaceName.equals("shell")) {
	    shell = (ShellInterface)interfaceImpl;
	    // All six commands are built over the same runtime implementation, so each shell command
	    // acts on the service's live state.
	    commands = new Command[6];
	    commands[0] = new GetClientCommand(secureStorageRuntimeInterfaceImpl);
	    commands[1] = new GetKeysCommand(secureStorageRuntimeInterfaceImpl);
	    commands[2] = new GetObjectCommand(secureStorageRuntimeInterfaceImpl);
	    commands[3] = new GenerateSecretKeyCommand(secureStorageRuntimeInterfaceImpl);
	    commands[4] = new ReEncryptCommand(secureStorageRuntimeInterfaceImpl);
	    commands[5] = new AddStringEntryCommand(secureStorageRuntimeInterfaceImpl);
	    // The ID is stored so that interfaceNotAvailable can unregister exactly this set of
	    // commands.
	    commandID = shell.registerCommands(commands);
	}
    }

    /**
     * Unregisters the commands whatever interface name is given, as long as a shell is held.
     */
    public void interfaceNotAvailable(String interfaceName)
    {
	// The null check covers the case where no shell was ever registered, or where stop has already
	// cleared it.
	if(shell != null) shell.unregisterCommands(commandID);
	shell = null;
    }

    public void serviceInterfaceRegistered(String serviceName, Object serviceInterface) {}

    public void serviceInterfaceUnregistered(String serviceName) {}

    /**
     * Rejects every single-property change by returning false, and the method below does the same
     * for property sets.
     */
    public boolean setServiceProperty(String key, String value) {return false;}

    public boolean setServiceProperties(Properties serviceProperties) {return false;}
}
