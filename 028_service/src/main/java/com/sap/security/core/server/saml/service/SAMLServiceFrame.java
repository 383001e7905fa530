/*
 * Runs the SAML service's lifecycle in the engine and answers artifact requests sent by other
 * cluster nodes. start() binds the configuration under saml/Configuration and only logs
 * configuration errors without stopping. It then registers this object as the cluster message
 * listener, builds an in-memory assertion store that shares the message and pool contexts, and
 * publishes a SAMLServiceImpl plus a shell command when a shell is available. stop() undoes these
 * steps, with null checks so it also works after a start that failed midway. receiveWait() passes
 * synchronous requests to the assertion store, while asynchronous messages are dropped.
 */
package com.sap.security.core.server.saml.service;

import com.sap.engine.frame.ApplicationFrameAdaptor;
import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.ServiceRuntimeException;
import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.cluster.message.MessageListener;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.pool.PoolContext;
import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.ShellInterface;
import com.sap.security.api.saml.service.LoggingCategories;
import com.sap.security.api.saml.service.exception.SAMLServiceException;
import com.sap.security.api.saml.service.exception.SAMLServiceMessage;
import com.sap.security.core.server.saml.service.configuration.SAMLConfiguration;
import com.sap.security.core.server.saml.service.store.AssertionStore;
import com.sap.security.core.server.saml.service.store.AssertionStoreMem;
import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;

/**
 * Acts both as the service's lifecycle adaptor and as the listener that start() registers with the
 * cluster message context.
 */
public class SAMLServiceFrame extends ApplicationFrameAdaptor implements MessageListener {

    private static final Location                             LOCATION                        = Location
                                                                                                      .getLocation(SAMLServiceFrame.class);

    private static final String                               SAML_SERVICE_ROOT_PATH          = "saml";

    /**
     * The only messageType that receiveWait accepts; any other value ends in an exception.
     */
    public static final int                                   MESSAGE_TYPE_RETRIEVE_ARTIFACT  = 1;

    private SAMLConfiguration                                 _baseConfiguration;

    /**
     * Created in start(); receiveWait casts it to AssertionStoreMem, so it must stay that concrete
     * type.
     */
    private AssertionStore                                    _assertionStore;

    private MessageContext                                    _messageContext;

    /**
     * receiveWait gives every incoming body array back to this pool, so it has to be set before
     * messages arrive.
     */
    private PoolContext                                       _poolContext;

    private ShellInterface                                    _shell;

    /**
     * Handle returned by registerCommands; it only has a value when _shell was found, and stop()
     * passes it back to unregister the same commands.
     */
    private int                                               _commandID;

    /**
     * Starts the service: binds the configuration, registers for cluster messages,
     * creates the assertion store and publishes the service interface.
     * 
     * @throws ServiceException if the start fails
     */
    public void start () throws ServiceException {
        String METHOD = "start()";
        try {
            LOCATION.entering(METHOD);
            SAMLServiceMessage.ID0200_SERVICE_STARTING.create().log(Severity.DEBUG, LoggingCategories.SAML, LOCATION,
                    METHOD);
            ApplicationServiceContext context = this.getServiceContext();
            // create configuration handler
            ConfigurationHandler configurationHandler = context.getCoreContext().getConfigurationHandlerFactory()
                    .getConfigurationHandler();

            // create configuration object and bind it without checking
            _baseConfiguration = new SAMLConfiguration();
            // Binding skips validation here so that the explicit check() below can decide what
            // happens on bad settings.
            _baseConfiguration.bindNoCheck(configurationHandler, "saml/Configuration", true);

            SAMLConfiguration.SAMLMessageList configMessages = _baseConfiguration.check();
            // A configuration error is logged as FATAL under the name of the configuration logging
            // category, but start() carries on with the bound configuration.
            if (configMessages.hasError()) {
                // do not abort the service start, only log the configuration error
                SAMLServiceMessage.ID0206_CONFIG_ERROR.create(
                        ((LogController) LoggingCategories.SAML_CONFIGURATION).getName()).log(Severity.FATAL,
                        LoggingCategories.SAML, LOCATION, METHOD);
            }

            // get cluster ID for identification of this cluster node
            int clusterID = context.getClusterContext().getClusterMonitor().getCurrentParticipant()
                    .getClusterId();
            // This cluster ID is later handed to the assertion store as the identity of the local
            // node.
            LOCATION.debugT(METHOD, "My cluster ID is {0}", new Object[] { new Integer(clusterID) });

            // get access to cluster message context to communicate across cluster nodes
            // register as listener
            _messageContext = context.getClusterContext().getMessageContext();
            // From here on, other nodes can call receiveWait, which relies on _assertionStore and
            // _poolContext; both are assigned just below.
            _messageContext.registerListener(this);

            // store access to pool context; needed for the byte arrays of the message communication
            _poolContext = context.getCoreContext().getPoolContext();

            // create AssertionStore
            _assertionStore = new AssertionStoreMem(_messageContext, _poolContext, clusterID);

            // publish service interface
            SAMLServiceImpl serviceImpl = new SAMLServiceImpl(_baseConfiguration, context, _assertionStore,
                    configurationHandler, SAML_SERVICE_ROOT_PATH);
            ((ServiceContainerContext) this.getServiceContext().getContainerContext()).getObjectRegistry()
                    .registerInterface(serviceImpl);
            // the shell command configuring the SSO demo application
            _shell = (ShellInterface) ((ServiceContainerContext) this.getServiceContext().getContainerContext())
                    .getObjectRegistry().getProvidedInterface("shell");
            // The shell interface may be missing from the registry; in that case no command is
            // registered, and stop() checks the same field.
            if (_shell != null)
                _commandID = _shell.registerCommands(new Command[] {new SSODemoConfigurationCommand(serviceImpl)});

            // start completed
            SAMLServiceMessage.ID0201_SERVICE_STARTED.create().log(Severity.INFO, LoggingCategories.SAML, LOCATION,
                    METHOD);
        } catch (Exception t) {
            // Any failure during start is wrapped, logged as FATAL, and followed by stop() so that
            // parts already bound or registered are released.
            SAMLServiceException wrapperException = null;
            wrapperException = new SAMLServiceException(SAMLServiceMessage.ID0204_START_EXCEPTION.create(), t);
            ((IDException) wrapperException).logIDException(Severity.FATAL, LoggingCategories.SAML, LOCATION, METHOD);
            // A failure inside stop() is only audited as a warning, so the exception thrown to the
            // caller is still the original start failure.
            try {
                stop();
            } catch (Exception f) {
                LogUtil.exceptionAudit(Severity.WARNING, LOCATION, METHOD,
                        "Exception during stop() of SAMLService at startup abortion", f);
            }
            // The container receives a ServiceException that wraps the logged
            // SAMLServiceException.
            ServiceException exc = new ServiceException(wrapperException);
            LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
            throw exc;
        } finally {
            LOCATION.exiting();
        }
    }

    /**
     * Stops listening to configuration changes, stops the assertion store cleanup daemon,
     * unregisters the message listener and the service interface.
     * 
     * @throws ServiceRuntimeException if the stop fails
     */
    public void stop () throws ServiceRuntimeException {
        String METHOD = "stop()";
        try {
            LOCATION.entering(METHOD);
            SAMLServiceMessage.ID0202_SERVICE_STOPPING.create().log(Severity.DEBUG, LoggingCategories.SAML, LOCATION,
                    METHOD);

            // stop configuration listeners
            if (_baseConfiguration != null)
                _baseConfiguration.unbind();

            // stop assertion store cleanup daemon
            if (_assertionStore != null)
                _assertionStore.stopCleanupDaemon();

            // Each field is checked for null because stop() is also called from start()'s catch
            // block before every field has been assigned.
            if (_messageContext != null)
                _messageContext.unregisterListener();

            // _commandID is only meaningful when a shell was found, so the same null check guards
            // its use.
            if (_shell != null)
                _shell.unregisterCommands(_commandID);

            // release service interface
            ((ServiceContainerContext) this.getServiceContext().getContainerContext()).getObjectRegistry()
                    .unregisterInterface();

            // stop completed
            SAMLServiceMessage.ID0203_SERVICE_STOPPED.create().log(Severity.INFO, LoggingCategories.SAML, LOCATION,
                    METHOD);
        } catch (Exception t) {
            // Stop failures are logged as warnings and rethrown unchecked; when stop() runs from
            // start(), start() catches this and audits it.
            SAMLServiceException wrapperException = null;
            wrapperException = new SAMLServiceException(SAMLServiceMessage.ID0205_STOP_EXCEPTION.create(), t);
            ((IDException) wrapperException).logIDException(Severity.WARNING, LoggingCategories.SAML, LOCATION, METHOD);
            ServiceRuntimeException exc = new ServiceRuntimeException(wrapperException);
            LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
            throw exc;
        } finally {
            LOCATION.exiting();
        }
    }

    /**
     * Asynchronous messages are not processed.
     */
    public void receive (int clusterId, int messageType, byte[] body, int offset, int length) {
        // ignore asynchronous messages
    }

    /**
     * Synchronous method used for retrieving an assertion for the given artifact request.
     */
    public MessageAnswer receiveWait (int clusterId, int messageType, byte[] body, int offset, int length)
            throws Exception {
        // The finally block returns body to the pool whether the request succeeds or fails, so
        // answerRequest must be done with the array before it returns.
        String METHOD = "receiveWait()";
        MessageAnswer result = null;
        try {
            LOCATION.entering(METHOD);
            LOCATION.debugT("Received request from node {0} with message type {1} with {2} bytes at position {3}",
                    new Object[] { new Integer(clusterId), new Integer(messageType), new Integer(length),
                            new Integer(offset) });
            if (LOCATION.beDebug(LoggingCategories.TRACE_HEXDUMP))
                LOCATION.debugT(LoggingCategories.TRACE_HEXDUMP, METHOD, "Received body:\n{0}\n",
                        new Object[] { LogUtil.hexDump(body) });

            // Dispatch is by messageType alone; the sender's clusterId is used only for logging
            // and error messages.
            switch (messageType) {
                case (MESSAGE_TYPE_RETRIEVE_ARTIFACT):
                    // The store reads the request from body, starting at offset for length bytes,
                    // and builds the MessageAnswer that goes back to the calling node.
                    result = ((AssertionStoreMem) _assertionStore).answerRequest(body, offset, length);
                    LOCATION.debugT(METHOD, "Sending answer with {0} bytes at offset {1}", new Object[] {
                            new Integer(result.getLength()), new Integer(result.getOffset()) });
                    if (LOCATION.beDebug(LoggingCategories.TRACE_HEXDUMP))
                        LOCATION.debugT(LoggingCategories.TRACE_HEXDUMP, METHOD, "Answering with body:\n{0}\n",
                                new Object[] { LogUtil.hexDump(result.getMessage()) });
                    break;
                // An unknown type raises an exception that carries both the type and the sender's
                // cluster ID; the catch below handles it like any other failure.
                default:
                    // should never happen.
                    throw new SAMLServiceException(SAMLServiceMessage.ID0061_UNKNOWN_MESSAGE_TYPE.create(new Integer(
                            messageType), new Integer(clusterId)), null);
            }
        } catch (Exception t) {
            // The wrapper is logged locally with the full cause under the processing category.
            SAMLServiceException wrapperException = new SAMLServiceException(t);
            ((IDException) wrapperException).logIDException(Severity.ERROR, LoggingCategories.SAML_PROCESSING,
                    LOCATION, METHOD);
            // The exception sent back holds only the nested non-localized message text, without
            // the original exception as its cause.
            Exception exc = new Exception(((IDException) wrapperException).getNestedNonLocalizedMessage());
            LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
            throw exc;
        } finally {
            // release the given byte array
            if (body != null)
                _poolContext.release(body);
            LOCATION.exiting(result);
        }
        return result;
    }
}
