package com.sap.security.core.server.saml.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityRole;
import com.sap.engine.interfaces.security.SecurityRoleContext;
import com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration;
import com.sap.engine.interfaces.security.userstore.context.UserContext;
import com.sap.engine.interfaces.security.userstore.context.UserInfo;
import com.sap.engine.services.adminadapter.interfaces.ComponentAdministrator;
import com.sap.engine.services.adminadapter.interfaces.ComponentDescriptor;
import com.sap.engine.services.adminadapter.interfaces.RemoteAdminInterface;
import com.sap.security.api.saml.service.AssertionStoreData;
import com.sap.security.api.saml.service.LoggingCategories;
import com.sap.security.api.saml.service.SAMLService;
import com.sap.security.api.saml.service.exception.SAMLServiceCallerException;
import com.sap.security.api.saml.service.exception.SAMLServiceException;
import com.sap.security.api.saml.service.exception.SAMLServiceMessage;
import com.sap.security.api.saml.toolkit.SAMLFactory;
import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.assertion.AuthenticationStatement;
import com.sap.security.api.saml.toolkit.assertion.Conditions;
import com.sap.security.api.saml.toolkit.assertion.NameIdentifier;
import com.sap.security.api.saml.toolkit.assertion.Subject;
import com.sap.security.api.saml.toolkit.protocol.Request;
import com.sap.security.api.saml.toolkit.protocol.Response;
import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.api.saml.toolkit.type.AssertionArtifact;
import com.sap.security.api.saml.toolkit.type.AssertionArtifactType1;
import com.sap.security.api.saml.toolkit.type.AssertionArtifactType2;
import com.sap.security.api.saml.toolkit.type.IDGenerator;
import com.sap.security.api.saml.toolkit.type.QName;
import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.HTTPDestination;
import com.sap.security.core.server.saml.service.configuration.ConfigurationProxy;
import com.sap.security.core.server.saml.service.configuration.SAMLConfiguration;
import com.sap.security.core.server.saml.service.configuration.SAMLPartnerInbound;
import com.sap.security.core.server.saml.service.configuration.SAMLPartnerOutbound;
import com.sap.security.core.server.saml.service.configuration.SAMLPartnerURL;
import com.sap.security.core.server.saml.service.store.AssertionStore;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.login.AppConfigurationEntry;
import javax.xml.soap.Detail;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SAML 1.x service. As source site it stores assertions and issues artifacts
 * (createArtifactAssertion, artifactQuery). As destination site it resolves received artifacts
 * over SOAP (artifactReceiver, resolveArtifacts). It also keeps per-user values and sets up the
 * demo configuration.
 */
public class SAMLServiceImpl implements SAMLService {
    static Class                   samlServiceImplClass;
    static Class                   samlLoginModuleClass;
    /**
     * samlServiceImplClass is always null when this initializer runs, so the class is looked up by
     * name once and cached in the static field.
     */
    private static final Location  LOCATION                             = Location
                                                                                .getLocation(samlServiceImplClass == null
                                                                                                 ? (samlServiceImplClass = classForName("com.sap.security.core.server.saml.service.SAMLServiceImpl"))
                                                                                                 : samlServiceImplClass);
    /**
     * Name of HTTP URL request parameter for the baseTarget URL.
     */
    public static final String     URL_PARAMETER_NAME_TARGET            = "TARGET";
    private SAMLConfiguration      _base;
    private ApplicationServiceContext _context;
    private SAMLFactory            _samlFactory;
    private MessageFactory         _soapMessageFactory;
    private AssertionStore         _assertionStore;
    private String                 _hostName;
    private ConfigurationHandler   _configurationHandler;
    private DestinationService     _destinationService;
    private String                 _SAMLRootPath;
    /**
     * Fixed path segment below the SAML root path that holds all values of readUserValue() and
     * storeUserValue().
     */
    private String                 PERSISTENT_USER_DATA_PATH            = "PersistentUserData";

    // These constants are used for creating users/roles for the test application
    private final static String    POLICY_SOURCE_POSTFIX                = "*samlssodemo_source";
    private final static String    POLICY_DESTINTION_POSTFIX            = "*samlssodemo_dest";
    private final static String    ROLE_SOURCE_SAMLSSODEMO_RESPONDER    = "SAMLSSODEMO_RESPONDER";
    private final static String    ROLE_SOURCE_SAMLSSODEMO_SOURCE       = "SAMLSSODEMO_SOURCE";
    private final static String    ROLE_DEST_SAMLSSODEMO_DESTINATION    = "SAMLSSODEMO_DESTINATION";

    private final static String    HTTP_DESTINATION                     = "HTTP";

    private final static String    BASIC_LOGIN_MODULE_NAME              = "com.sap.engine.services.security.server.jaas.BasicPasswordLoginModule";
    private final static String    MAPPING_LOGIN_MODULE_NAME            = "com.sap.security.core.server.saml.app.ssotest.dest.SAMLMappingModule";

    /**
     * Instantiates a new SAML service implementation. It is initialized with
     * the given configuration base class.
     * 
     * @param base
     *            configuration of SAML service itself
     * @param context
     *            application service context of SAML service application
     *            component
     * @param assertionStore
     *            assertion store for outgoing assertions.
     * @throws SAMLServiceException
     *             if initialization of the service fails.
     */
    public SAMLServiceImpl(SAMLConfiguration base,
                           ApplicationServiceContext context,
                           AssertionStore assertionStore,
                           ConfigurationHandler configurationHander,
                           String rootPath) throws SAMLServiceException {
        final String METHOD = "SAMLServiceImpl()";
        try {
            LOCATION.entering(METHOD, new Object[] {base, rootPath});
            _base = base;
            _context = context;
            _assertionStore = assertionStore;
            _configurationHandler = configurationHander;
            _SAMLRootPath = rootPath;
            _samlFactory = SAMLFactory.getInstance();
            // The dummy artifact is created on a daemon thread so the constructor does not wait
            // for the random generator to be seeded, and the thread does not keep the JVM alive. A
            // failure is only logged, and the first real artifact then does the initialization.
            Runnable runnable = new Runnable() {
                public void run() {
                    final String METHOD = "runnable.run()";
                    try {
                        LOCATION.entering(METHOD);
                        // force initialization of a dummy artifact to trigger
                        // the seed generator
                        new AssertionArtifactType1();
                    } catch (Exception ex) {
                        LogUtil.exceptionAudit(Severity.WARNING,
                                               LOCATION,
                                               METHOD,
                                               "Initialization of the secure random generator failed",
                                               ex);
                    } finally {
                        LOCATION.exiting();
                    }
                }
            };
            Thread seedGeneratorThread = new Thread(runnable,
                                                    "SAMLServiceRandomSeedGenerator");
            seedGeneratorThread.setDaemon(true);
            seedGeneratorThread.start();
            // create the SOAP message factory with this class's loader as
            // context class loader
            ClassLoader oldContextClassLoader = Thread.currentThread()
                                                      .getContextClassLoader();
            try {
                Thread.currentThread()
                      .setContextClassLoader(getClass().getClassLoader());
                _soapMessageFactory = MessageFactory.newInstance();
            } finally {
                Thread.currentThread().setContextClassLoader(oldContextClassLoader);
            }
            // The host address of the current cluster node is the input for all assertion and
            // request IDs generated by this instance.
            _hostName = _context.getClusterContext()
                                .getClusterMonitor()
                                .getCurrentParticipant()
                                .getAddress()
                                .getHostAddress();
            _destinationService = (DestinationService)((ServiceContainerContext)_context.getContainerContext()).getObjectRegistry()
            .getServiceInterface("tc~sec~destinations~service");
            // The destinations service is required for every SOAP call. The constructor fails when
            // it is missing, instead of failing later on the first artifact resolution.
            if (_destinationService == null) {             
                throw new SAMLServiceException(SAMLServiceMessage.ID0063_DESTINATIONS_SERVICE_NOT_FOUND.create("tc~sec~destinations~service"), null);
            }
        } catch (Exception ex) {
            SAMLServiceException samlEx = new SAMLServiceException(ex);
            LogUtil.exitMethodWithException(LOCATION, METHOD, samlEx);
            throw samlEx;
        } finally {
            LOCATION.exiting();
        }
    }

    /**
     * See
     * SAMLService.artifactReceiver(Map,boolean). <br>
     * <br>
     * The following steps are performed:
     * <ol>
     * <li>Retrieve the artifact from the provided HTTP parameters and check
     * that exactly one parameter is present.
     * <li>Parse the artifact and extract type and the sourceID from it.
     * <li>Identify the inbound partner that corresponds to the sourceID.
     * <li>From the partner configuration, retrieve the name of the baseTarget
     * parameter. Retrieve the array of baseTarget URLs from the HTTP
     * parameters and check that exactly one baseTarget URL is provided.
     * <li>Relocate to the baseTarget URL, appending all HTTP parameters to the
     * end of the baseTarget URL.
     * </ol>
     * 
     * @param httpParameters
     *            the HTTP parameters from the request that contains an artifact
     *            as a parameter. A SAML artifact as well as a target URL are
     *            expected as parameters.
     * @throws SAMLServiceException
     *             if an error occurred during the execution of the method.
     * @throws SAMLServiceCallerException
     *             if the error is caused by the caller of the method. This may
     *             be due for example to missing parameters.
     */
    public String artifactReceiver(Map httpParameters, boolean isSecure) throws SAMLServiceCallerException,
                                                                        SAMLServiceException {
        final String METHOD = "artifactReceiver()";
        String result = null;
        try {
            LOCATION.entering(METHOD, new Object[] {new Boolean(isSecure)});
            checkSSL(isSecure, "Artifact Receiver", LOCATION, METHOD);
            // get the name of the parameter that contains the artifact
            String artifactParameterName = _base.getSettings()
                                                .getParameterNameArtifact();
            // get array of arguments for this parameter from HTTP header
            String[] artifactStrings = (String[])httpParameters.get(artifactParameterName);
            // check that exactly one value was provided
            if (artifactStrings == null || artifactStrings.length != 1) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0009_URL_PARAMETER_ERROR.create(artifactParameterName),
                                               null);
            }
            // get the only argument for the artifact parameter from request
            String artifactString = artifactStrings[0];
            // retrieve artifact object from its string representation
            AssertionArtifact artifact = AssertionArtifact.getInstance(artifactString);
            SAMLServiceImpl.checkArtifactType1(artifact);
            AssertionArtifactType1 artifact1 = (AssertionArtifactType1)artifact;
            // now identify the sender of the artifact
            String sourceIDHex = artifact1.getSourceIDHex();
            SAMLPartnerInbound partner = _base.findPartnerForSourceID(sourceIDHex);
            if (partner == null) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0019_SOURCEID_UNKNOWN.create(sourceIDHex),
                                               null);
            }
            // get the name of the parameter that contains the baseTarget URL
            String targetParameterName = partner.getParameterNameTarget();
            // get array of arguments for this parameter from HTTP header
            String[] targetValues = (String[])httpParameters.get(targetParameterName);
            // check that exactly one value was provided
            if (targetValues == null || targetValues.length != 1) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0009_URL_PARAMETER_ERROR.create(targetParameterName),
                                               null);
            }
            // get the only argument for the target parameter from request
            String targetURL = targetValues[0];
            // finally we have all informations at hand and can construct the
            // new full baseTarget URL
            StringBuffer output = new StringBuffer();
            output.append(targetURL);
            output.append("?");
            Iterator parameterIterator = httpParameters.entrySet().iterator();
            while (parameterIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)parameterIterator.next();
                String key = (String)entry.getKey();
                String[] values = (String[])entry.getValue();
                for (int i = 0; i < values.length; i++) {
                    output.append(key);
                    output.append("=");
                    output.append(URLEncoder.encode(values[i]));
                    output.append("&");
                }
            }
            // remove last "&"
            output.deleteCharAt(output.length() - 1);
            result = output.toString();
            return result;
        } catch (SAMLServiceCallerException ex) {
            LogUtil.exitMethodWithException(LOCATION, METHOD, ex);
            throw ex;
        } catch (SAMLServiceException ex) {
            LogUtil.exitMethodWithException(LOCATION, METHOD, ex);
            throw ex;
        } catch (Exception ex) {
            SAMLServiceException samlEx = new SAMLServiceException(ex);
            LogUtil.exitMethodWithException(LOCATION, METHOD, samlEx);
            throw samlEx;
        } finally {
            LOCATION.exiting(result);
        }
    }

    /**
     * Checks if the previously detected "secure" flag is to be regarded as a
     * permitted connection, depending on the "PermitInsecureConnections" setting.
     * If no, throws. If yes, logs.
     */
    private void checkSSL(boolean isSecure,
                          String where,
                          Location location,
                          String method) throws SAMLServiceCallerException {
        // Secure requests pass without any check. Insecure ones pass only when
        // PermitInsecureConnections is set, and then a warning naming "where" is logged for each
        // request.
        if (!isSecure) {
            boolean permit = _base.getSettings()
                                  .isPermitInsecureConnections();
            if (!permit) {
                // we refuse to retreive the request
                throw new SAMLServiceCallerException(SAMLServiceMessage.ID0008_SSL_REQUIRED.create(where),
                                                     null);
            }
            // we allow the request to be retreived
            SAMLServiceMessage.ID0014_SSL_RECOMMENDED.create(where,
                                                        "PermitInsecureConnections",
                                                        new Boolean(permit))
                    .log(Severity.WARNING,
                            LoggingCategories.SAML_PROCESSING,
                            location,
                            method);
        }
    }

    /**
     * See SAMLService.artifactQuery(String,boolean,String). <br>
     * <br>
     * The following steps are performed:
     * <ol>
     * <li>Resolve the artifactString using the AssertionStore. The artifact
     * itself is not interpreted nor parsed, the unique random bit string of the
     * AssertionArtifact is the key to look up the assertion data from the store
     * <li>Check that the request has come from the designated responder that
     * was used at creation time of the artifact.
     * <li>From the AssertionStoreData, construct an Assertion object.
     * </ol>
     * 
     * @param artifactString
     *            the string representation of the assertion artifact that the
     *            resulting assertion is wanted for.
     * @throws SAMLServiceException
     *             if an error occurred during the execution of the method.
     * @throws SAMLServiceCallerException
     *             if the error is caused by the caller of the method. This may
     *             be due for example to a SAML artifact that is unknown to the
     *             service.
     */
    public Assertion artifactQuery(String artifactString,
                                   boolean isSecure,
                                   String userName) throws SAMLServiceCallerException,
                                                   SAMLServiceException {
        final String METHOD = "artifactQuery()";
        Assertion result = null;
        try {
            LOCATION.entering(METHOD, new Object[] {artifactString, new Boolean(isSecure), userName});        
            checkSSL(isSecure, "Artifact Query Responder", LOCATION, METHOD);
            // resolve the artifact using the assertion store from runtime data
            AssertionStoreData ssoData = (AssertionStoreData)_assertionStore.retrieve(artifactString);

            if (ssoData == null) {
                String logID = SAMLServiceMessage.ID0053_UNKNOWN_ARTIFACT.create(artifactString)
                        .log(Severity.WARNING,
                                LoggingCategories.SAML_PROCESSING,
                                LOCATION,
                                METHOD);
                // obfuscate error to keep attacker in the dark
                throw new SAMLServiceCallerException(SAMLServiceMessage.ID0055_ARTIFACT_UNRESOLVABLE.create(artifactString,
                                                                                                   logID),
                                                     null);
            }
            SAMLPartnerOutbound partner = _base.findPartnerForKey(ssoData.getPartnerKey());
            if (partner == null) {                
                throw new SAMLServiceException(SAMLServiceMessage.ID0023_PARTNER_NOT_FOUND.create(ssoData.getPartnerKey()), null);
            }
            String responderUser = partner.getResponderUser();
            // An empty responder user in the partner configuration disables the caller check, so
            // any caller may resolve the artifact.
            if (responderUser.length() != 0 && !responderUser.equals(userName)) {
                String logID = SAMLServiceMessage.ID0054_WRONG_CALLER_ID.create(artifactString,
                                                                          responderUser,
                                                                          userName)
                        .log(Severity.WARNING,
                                LoggingCategories.SAML_PROCESSING,
                                LOCATION,
                                METHOD);
                // This throws the same ID0055 message as the unknown-artifact case above. A caller
                // cannot tell a wrong caller ID from an unknown artifact; only the log ID leads to
                // the detailed warning.
                throw new SAMLServiceCallerException(SAMLServiceMessage.ID0055_ARTIFACT_UNRESOLVABLE.create(artifactString,
                                                                                                   logID),
                                                     null);
            }
            // construct an assertion from the stored data
            String assertionID = IDGenerator.generateID(_hostName);
            Date issueInstant = ssoData.getIssueInstant();
            // The long literal keeps the multiplication in long arithmetic. Example: issue
            // 12:00:00, ValidityBeforeIssue 60 and ValidityAfterIssue 300 give NotBefore 11:59:00
            // and NotOnOrAfter 12:05:00.
            Date notBefore = new Date(issueInstant.getTime()
                    - 1000L
                    * partner.getValidityBeforeIssue());
            Date notOnOrAfter = new Date(issueInstant.getTime()
                    + 1000L
                    * partner.getValidityAfterIssue());
            Conditions conditions = _samlFactory.newConditions(notBefore,
                                                               notOnOrAfter);
            // SAML version 1.0
            Assertion result2 = _samlFactory.newAssertion(1,
                                                          0,
                                                          assertionID,
                                                          partner.getIssuerName(),
                                                          ssoData.getIssueInstant(),
                                                          conditions,
                                                          null,
                                                          null);
            NameIdentifier nameIdentifier = _samlFactory.newNameIdentifier(ssoData.getNameIdentifier(),
                                                                           null,
                                                                           null);
            Subject subject = _samlFactory.newSubject(nameIdentifier, null);
            AuthenticationStatement statement = _samlFactory.newAuthenticationStatement(subject,
                                                                                        new AnyURI(ssoData.getAuthenticationMethod()
                                                                                                          .toString()),
                                                                                        ssoData.getAuthenticationInstant(),
                                                                                        null);
            result2.addStatement(statement);
            result = result2;
            return result;
        } catch (SAMLServiceCallerException ex) {
            LogUtil.exitMethodWithException(LOCATION, METHOD, ex);
            throw ex;
        } catch (SAMLServiceException ex) {
            LogUtil.exitMethodWithException(LOCATION, METHOD, ex);
            throw ex;
        } catch (Exception ex) {
            SAMLServiceException samlEx = new SAMLServiceException(ex);
            LogUtil.exitMethodWithException(LOCATION, METHOD, samlEx);
            throw samlEx;
        } finally {
            LOCATION.exiting(result);
        }
    }

    /**
     * See SAMLService.getArtifactParameterName().
     */
    public String getArtifactParameterName() {
        return _base.getSettings().getParameterNameArtifact();
    }

    /**
     * See
     * SAMLService.resolveArtifacts(String[],boolean). <br>
     * <br>
     * The following steps are performed:
     * <ol>
     * <li>Determine the <code>SourceID</code> from the artifact array and make
     * sure all artifacts come from the same source.
     * <li>Determine the inbound partner from the <code>SourceID</code>. If no
     * partner is configured or the partner is not active, an exception is
     * thrown.
     * <li>Create a SAML request from the list of artifacts.
     * <li>Wrap the request in a SOAP message whose "SOAPAction" header is set
     * to "http://www.oasis-open.org/committees/security".
     * <li>Send the request over HTTP POST to the destination of the partner.
     * <li>Parse the returned SOAPMessage and extract SAML informations. The
     * different cases to handle here are SOAP errors or a correct SAML response
     * body.
     * <li>Put the results into the result variable and return.
     * </ol>
     * 
     * @param artifactStrings
     *            The array of AssertionArtifact strings to be processed.
     * @throws SAMLServiceCallerException
     *             If an exception occurs that is caused by the caller, for
     *             example from wrong SAML informations.
     * @throws SAMLServiceException
     *             If more fundamental errors occur, such as not being able to
     *             send or receive HTTP messages.
     */
    public ResolveArtifactsReturn resolveArtifacts(String[] artifactStrings,
                                                  boolean isSecure) throws SAMLServiceCallerException,
                                                                   SAMLServiceException {
        final String METHOD = "resolveArtifacts()";
        ResolveArtifactsReturn result = null;
        try {
            if (LOCATION.bePath()) {
                StringBuffer strings = new StringBuffer();
                strings.append("[");
                for (int i = 0; i < artifactStrings.length; i++) {
                    strings.append(artifactStrings[i]);
                    strings.append(", ");
                }
                strings.append("]");
                LOCATION.entering(METHOD, new Object[] {strings, new Boolean(isSecure)});
            }
            checkSSL(isSecure, "SAMLLoginModule", LOCATION, METHOD);
            // The request ID is kept so it can be compared with InResponseTo of the response. A
            // response to another request is rejected further down.
            String requestID = com.sap.security.api.saml.toolkit.type.IDGenerator.generateID(_hostName);
            LOCATION.debugT(METHOD,
                            "Generated request ID \"{0}\" for host name \"{1}\"",
                            new Object[] {requestID, _hostName});
            Date currentTime = new Date();
            // SAML version 1.0
            Request request = _samlFactory.newRequest(requestID,
                                                      1,
                                                      0,
                                                      currentTime,
                                                      null,
                                                      null);
            String sourceIDHexOfPartner = null;
            // construct the request from the array of artifacts and
            // identify the partner from their sourceID
            SAMLPartnerInbound partner = null;
            // All artifacts must carry the same sourceID, and the first one fixes it. The partner
            // lookup repeats for each artifact but always resolves the same sourceID, so partner
            // ends up as the partner of that sourceID.
            for (int index = 0; index < artifactStrings.length; index++) {
                String artifactString = artifactStrings[index];
                AssertionArtifact artifact = AssertionArtifact.getInstance(artifactString);
                SAMLServiceImpl.checkArtifactType1(artifact);
                AssertionArtifactType1 artifact1 = (AssertionArtifactType1)artifact;
                String sourceIDHex = artifact1.getSourceIDHex();
                if (sourceIDHexOfPartner != null) {
                    if (!sourceIDHexOfPartner.equals(sourceIDHex)) {
                        // all artifacts must come from the same partner
                        throw new SAMLServiceCallerException(SAMLServiceMessage.ID0043_SOURCEID_DIFFERING.create(artifactStrings,
                                                                                                           sourceIDHexOfPartner,
                                                                                                           sourceIDHex),
                                                             null);
                    }
                } else {
                    sourceIDHexOfPartner = sourceIDHex;
                }
                // Identify the destination
                partner = _base.findPartnerForSourceID(sourceIDHex);
                if (partner == null) {
                    throw new SAMLServiceException(SAMLServiceMessage.ID0019_SOURCEID_UNKNOWN.create(sourceIDHex),
                                                   null);
                }
                request.addAssertionArtifact(artifactString);
            }
            LOCATION.debugT(METHOD, "Identified partner {0}", new Object[] {partner});
            // The sourceID must be both known and active before anything is sent. An inactive
            // partner is rejected even though its configuration exists.
            if(partner.isActive() == false){
                throw new SAMLServiceException(SAMLServiceMessage.ID0059_PARTNER_NOT_ACTIVE.create(partner.getKey()), null);
            }
                
            request.validate();
    
            // Preparation done, send it over to the assertion provider
            // for doing so, create and fill SOAP message
            
            // use this class's loader as context class loader for the SOAP processing
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            
            SOAPMessage soapRequest = _soapMessageFactory.createMessage();
            SOAPBody soapRequestBody = soapRequest.getSOAPPart()
                                                  .getEnvelope()
                                                  .getBody();
            // The SAML request is the only child of the SOAP body. The SOAPAction header is set on
            // the message and copied to the HTTP request in soapCall().
            _samlFactory.marshal(request, (Node)soapRequestBody);                    
            soapRequest.getMimeHeaders().setHeader("SOAPAction", "http://www.oasis-open.org/committees/security");
            SOAPMessage soapResponse = soapCall(soapRequest,
                                                partner.getDestinationName());
            
            SOAPBody responseBody = soapResponse.getSOAPPart()
                                                .getEnvelope()
                                                .getBody();
            if (responseBody.hasFault()) {
                SOAPFault fault = responseBody.getFault();
                // A SOAP fault from the responder is turned into a service exception with code,
                // string, actor and detail. No SAML content is examined in that case.
                String faultCode = fault.getFaultCode();
                String faultString = fault.getFaultString();
                String faultActor = fault.getFaultActor();
                Detail faultDetail = fault.getDetail();
                throw new SAMLServiceException(SAMLServiceMessage.ID0028_SOAP_FAULT_RECEIVED.create(faultCode,
                                                                                              faultString,
                                                                                              faultActor,
                                                                                              faultDetail != null
                                                                                                      ? faultDetail.toString()
                                                                                                      : "<null>"),
                                               null);
            }
            Iterator bodyChildIterator = responseBody.getChildElements();
            SOAPElement samlResponseElement = null;
            // ##################################################################
            // #              E X T R A C T  S A M L  R E S P O N S E           #
            // ##################################################################
            while (bodyChildIterator.hasNext()) {
                Object bodyChildObject = bodyChildIterator.next();
                if (bodyChildObject instanceof SOAPElement) {
                    SOAPElement currentElement = (SOAPElement)bodyChildObject;
                    String namespaceURI = currentElement.getElementName()
                                                        .getURI();
                    String localName = currentElement.getElementName()
                                                     .getLocalName();
                    LOCATION.debugT(METHOD,
                                    "Response element: \"{0}:{1}\"",
                                    new Object[] {namespaceURI, localName});
                    // find the SAML response element we are looking for
                    if ("urn:oasis:names:tc:SAML:1.0:protocol".equals(namespaceURI)
                            && "Response".equals(localName)) {
                        if (samlResponseElement == null) {
                            samlResponseElement = currentElement;
                        } else {
                            // multiple Response elements found.
                            throw new SAMLServiceException(SAMLServiceMessage.ID0024_SOAP_NUMBER_BODY_ELEMENTS.create("Response"),
                                                           null);
                        }
                    } else if ("urn:oasis:names:tc:SAML:1.0:protocol".equals(namespaceURI)
                            && localName.startsWith("Status")) {
                        String statusElement = currentElement.toString();
                        throw new SAMLServiceException(SAMLServiceMessage.ID0036_STATUS_IN_BODY.create(statusElement),
                                                       null);
                    } else {
                        throw new SAMLServiceException(SAMLServiceMessage.ID0025_SOAP_WRONG_BODY_ELEMENT.create(namespaceURI,
                                                                                                          localName,
                                                                                                          "Response"),
                                                       null);
                    }
                }
            }
            if (samlResponseElement == null) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0052_SOAP_NO_BODY.create("Response"),
                                               null);
            }
            // The response element is parsed and validated as a whole before its version,
            // InResponseTo, status and assertions are checked one by one.
            Response response = _samlFactory.newResponse((Element)samlResponseElement);
            response.validate();
    
            // ##################################################################
            // #          V A L I D A T E  S A M L  R E S P O N S E             #
            // ##################################################################
    
            // SAML versions 1.0 and 1.1 are supported
            int responseMajorVersion = response.getMajorVersion();
            int responseMinorVersion = response.getMinorVersion();
            // The request is sent as version 1.0, but responses of version 1.0 and 1.1 are both
            // accepted. Any other major version, or a minor version above 1, is rejected.
            if ((responseMajorVersion != 1)
                    || (responseMinorVersion != 0
                    && responseMinorVersion != 1)) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0027_VERSION_MISMATCH.create(new StringBuffer().append("Response ")
                                                                                                .append(response.getResponseID()
                                                                                                                .toString())
                                                                                                .toString(),
                                                                                           new Integer(responseMajorVersion),
                                                                                           new Integer(responseMinorVersion)),
                                               null);
            }
    
            String inResponseTo = response.getInResponseTo().toString();
            if (!requestID.toString().equals(inResponseTo)) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0029_WRONG_RESPONSE_ID.create(requestID.toString(),
                                                                                             inResponseTo),
                                               null);
            }
    
            QName successCode = new QName("Success",
                                          "urn:oasis:names:tc:SAML:1.0:protocol",
                                          "samlp");        
            QName responseCode = response.getStatus().getStatusCode().getValue();
            // Only the top-level status code Success is accepted. Any other code, even with
            // assertions present, ends processing with the code and the status message.
            if (!successCode.equals(responseCode)) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0030_SAML_RESPONSE_STATUS.create(responseCode, response.getStatus()
                        .getStatusMessage()), null);
            }

                
            // now down to extracting the assertions. Lots to check here.
            LinkedList assertionList = new LinkedList();
            int numberOfAssertions = 0;
            int numberOfSSOAssertions = 0;
            
            Iterator assertionIterator = response.getAssertionIterator();
    
            while (assertionIterator.hasNext()) {        
                Assertion assertion = (Assertion)assertionIterator.next();
                // ##################################################################
                // #          V A L I D A T E  S A M L  A S S E R T I O N           #
                // ##################################################################
    
                // Check the version of the assertion ...
                int assertionMajorVersion = assertion.getMajorVersion();
                int assertionMinorVersion = assertion.getMinorVersion();
                if ((assertionMajorVersion != 1)
                        || (assertionMinorVersion != 0
                        && assertionMinorVersion != 1)) {
                    throw new SAMLServiceException(SAMLServiceMessage.ID0027_VERSION_MISMATCH.create(new StringBuffer().append("Assertion ")
                                                                                                    .append(assertion.getAssertionID()
                                                                                                                     .toString())
                                                                                                    .toString(),
                                                                                               new Integer(assertionMajorVersion),
                                                                                               new Integer(assertionMinorVersion)),
                                                   null);
                }
    
                // ... check validity of assertion. If not yet valid or expired,
                // reject with exception.
                Conditions conditions = assertion.getConditions();
                // Validity is checked only when an assertion has Conditions with both NotBefore
                // and NotOnOrAfter. An assertion without them is still returned, but it never
                // counts as an SSO assertion.
                if (conditions != null) {
                    Date notBefore = conditions.getNotBefore();
                    Date notOnOrAfter = conditions.getNotOnOrAfter();
                    if ((notBefore != null) && (notOnOrAfter != null)) {
                        Date currentDate = new Date();
                        // The valid window is [NotBefore, NotOnOrAfter). Example: NotBefore
                        // 12:00:00 and NotOnOrAfter 12:05:00 accept 12:00:00 up to 12:04:59.999;
                        // exactly 12:05:00 is outdated.
                        if (currentDate.before(notBefore)
                                || currentDate.equals(notOnOrAfter)
                                || currentDate.after(notOnOrAfter)) {
                            throw new SAMLServiceException(SAMLServiceMessage.ID0035_ASSERTION_OUTDATED.create(assertion.getAssertionID(),
                                                                                                          notBefore,
                                                                                                          notOnOrAfter,
                                                                                                          currentDate),
                                                           null);
                        }
                        // otherwise, the assertion looks OK for further
                        // processing.
                        Iterator statementIterator = assertion.getStatementIterator();
                        while (statementIterator.hasNext()) {
                            Object statementObject = statementIterator.next();
                            // The break counts each assertion at most once, however many
                            // authentication statements it holds.
                            if (statementObject instanceof AuthenticationStatement) {
                                numberOfSSOAssertions++;
                                break;
                            }
                        }
                    }
                }
                assertionList.add(assertion);
                numberOfAssertions++;
            }

            // check the number of assertions. Should be the same as the
            // number of artifacts sent originally.
            if (numberOfAssertions != artifactStrings.length) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0031_RESPONSE_NUMBER_ASSERTION.create(response.getResponseID()
                                                                                                       .toString(),
                                                                                                         new Integer(numberOfAssertions),
                                                                                                         new Integer(artifactStrings.length)),
                                               null);
            }
    
            // check whether at least one valid and complete assertion was found.
            if (numberOfSSOAssertions < 1) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0044_NUMBER_SSO_ASSERTIONS
                        .create(response.getResponseID().toString()),
                                               null);
            }
            
            // we are close to the end, prepare the return value.
            result = new ResolveArtifactsReturn();
            result.assertions = (Assertion[])assertionList.toArray(new Assertion[assertionList.size()]);
            result.partnerKey = partner.getKey();
            return result;
        
        } catch (SAMLServiceCallerException ex) {
            LogUtil.exitMethodWithException(LOCATION, METHOD, ex);
            throw ex;
        } catch (SAMLServiceException ex) {
            LogUtil.exitMethodWithException(LOCATION, METHOD, ex);
            throw ex;
        } catch (Exception ex) {
            SAMLServiceException samlEx = new SAMLServiceException(ex);
            LogUtil.exitMethodWithException(LOCATION, METHOD, samlEx);
            throw samlEx;
        } finally {
            LOCATION.exiting(result);
        }
       
    }

    /**
     * Performs the necessary steps to perform a SOAP call to a SAML responder
     * site. The following steps are performed:
     * <ol>
     * <li>
     * Prepare an HTTP connection with the correct SOAP headers, so that the
     * SOAP message can be sent to the target responder.
     * <li>
     * Read the HTTP response and build a SOAP message from it.
     * </ol>
     * 
     * @param soapMessage
     *            The SOAP document to send. This parameter must not be
     *            <code>null</code>
     * @param destinationName
     *            The symbolic name (key) of the destination to use for the
     *            call. This must be registered with and available through the
     *            destinations service, otherwise an exception will be thrown.
     * @throws SAMLServiceException
     */
    private SOAPMessage soapCall(SOAPMessage soapMessage,
                                 String destinationName) throws Exception {
        final String METHOD = "soapCall()";        
        SOAPMessage result = null;
        try {
            LOCATION.entering(METHOD, new Object[] {destinationName});
            // saveChanges() brings the MIME headers up to date with the message, including
            // Content-Type. This must happen before the headers are copied to the HTTP request
            // below, or stale or missing headers would be sent.
            if (soapMessage.saveRequired()) {
                soapMessage.saveChanges();
            }
            if (LOCATION.beDebug()) {
                LOCATION.debugT(METHOD,
                                "Incoming SOAPMessage:\n{0}\n",
                                new Object[] {LogUtil.dumpXML((Element)soapMessage.getSOAPPart()
                                                                                  .getEnvelope())});
            }
            HttpURLConnection httpURL = null;
            HTTPDestination destination;
            try {
                destination = (HTTPDestination)_destinationService.getDestination(HTTP_DESTINATION,
                        destinationName);
                if (destination == null) {
                    throw new Exception("DestinationService.getDestination() == NULL");
                }
                httpURL = destination.getURLConnection("POST");
                if (httpURL == null) {
                    throw new Exception("HTTPDestination.getURLConnection() == NULL");
                }
            } catch (Exception ex) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0064_DESTINATIONS_SERVICE_EXC.create(destinationName), ex);
            }
            httpURL.setDoOutput(true);
            httpURL.setDoInput(true);
            httpURL.setUseCaches(false);
            // setFollowRedirects is a static method of HttpURLConnection. It sets the default for
            // every connection created afterwards in this JVM, not only for httpURL.
            HttpURLConnection.setFollowRedirects(true);
            // copy the mime headers of the SOAP message to the HTTP request
            MimeHeaders mimeHeaders = soapMessage.getMimeHeaders();
            Iterator soapHeaderIterator = mimeHeaders.getAllHeaders();
            while (soapHeaderIterator.hasNext()) {
                MimeHeader header = (MimeHeader)soapHeaderIterator.next();
                String name = header.getName();
                String value = header.getValue();
                LOCATION.debugT(METHOD,
                                "Copying SOAPMessage header to request parameter: Name = \"{0}\", value = \"{1}\"",
                                new Object[] {name, value});
                httpURL.setRequestProperty(name, value);
            }
            // ask the server to close the connection after the response
            httpURL.setRequestProperty("Connection", "Close");
            // request an uncompressed response
            httpURL.setRequestProperty("Accept-Encoding", "identity;q=1, *;q=0");
            if (LOCATION.beDebug(LoggingCategories.TRACE_HEXDUMP)) {
                ByteArrayOutputStream requestBytesBuffer = new ByteArrayOutputStream();
                soapMessage.writeTo(requestBytesBuffer);
                LOCATION.debugT(LoggingCategories.TRACE_HEXDUMP,
                                METHOD,
                                "Sending:\n{0}\n",
                                new Object[] {LogUtil.hexDump(requestBytesBuffer.toByteArray())});
            }
            OutputStream httpOutputStream = null;
            httpOutputStream = httpURL.getOutputStream();

            
            // Writing the body through getOutputStream() already opens the connection. A later
            // connect() on an open connection is ignored, so connect errors can also surface here
            // and reach the outer catch unwrapped.
            soapMessage.writeTo(httpOutputStream);
            httpOutputStream.flush();
            httpOutputStream.close();
            LOCATION.debugT(METHOD,
                            "Now connecting to destination with key \"{0}\" and URL \"{1}\"",
                            new Object[] {destinationName, destination.getUrl()});
            try {
                httpURL.connect();
            } catch (IOException ex) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0026_HTTP_CONNECT_EXC.create(destinationName,
                                                                                                 destination.getUrl()),
                                               ex);
            }
            LOCATION.debugT(METHOD, "Back from connect");
            // Reading the status code waits for the response headers. Headers and body are
            // collected before the status is judged, so error messages can include them.
            int responseCode = httpURL.getResponseCode();
            LOCATION.debugT(METHOD,
                            "Received response code {0}",
                            new Object[] {new Integer(responseCode)});
            // well it seems that HTTP call worked. Do something with it.
            // extract headers first
            HashMap httpHeaders = new HashMap();
            // Header index 0 holds the status line without a key, so the
            // loop starts at index 1 and stops at the first missing key.
            // Headers that occur multiple times keep only their last value.
            int headerCount = 1;
            while (true) {
                String key = httpURL.getHeaderFieldKey(headerCount);
                String value = httpURL.getHeaderField(headerCount);
                if (key != null) {
                    LOCATION.debugT(METHOD,
                                    "Extracting HTTP header: Name = \"{0}\", value = \"{1}\"",
                                    new Object[] {key, value});
                    httpHeaders.put(key, value);
                    ++headerCount;
                } else {
                    break;
                }
            }
            // extract data into a byte array
            byte[] httpDataBytes = null;
            try {
                ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
                byte[] rawBuffer = new byte[1024];
                InputStream httpStream = httpURL.getInputStream();
                int num = 0;
                while ((num = httpStream.read(rawBuffer)) != -1) {
                    outputBuffer.write(rawBuffer,
                                       0,
                                       num);
                }
                httpDataBytes = outputBuffer.toByteArray();
                // An empty body is treated as a read failure. The later SOAP parsing therefore
                // always gets at least one byte.
                if (httpDataBytes.length == 0) {
                    throw new Exception("Zero bytes read");
                }
            } catch (Exception ex) {
                throw new SAMLServiceException(SAMLServiceMessage.ID0034_EXC_READ_HTTP.create(destinationName,
                                                                                         destination.getUrl(),
                                                                                         httpHeaders.toString()),
                                               ex);
            }
            if (LOCATION.beDebug(LoggingCategories.TRACE_HEXDUMP)) {
                LOCATION.debugT(LoggingCategories.TRACE_HEXDUMP,
                                METHOD,
                                "Received:\n{0}\n",
                                new Object[] {LogUtil.hexDump(httpDataBytes)});
            }
            // Only 200 and 500 are accepted, because SOAP 1.1 over HTTP carries a SOAP fault with
            // status 500. Any other status ends here, with the already read headers and body in
            // the message.
            if (responseCode != HttpURLConnection.HTTP_OK
                    && responseCode != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                String responseMessage = null;
                String headerText = httpHeaders.toString();
                String bodyText = new String(httpDataBytes);
                try {
                    responseMessage = httpURL.getResponseMessage();
                } catch (Exception ex) {
                }
                if (responseMessage == null) {
                    responseMessage = "No message";
                }
                throw new SAMLServiceException(SAMLServiceMessage.ID0032_HTTP_RESPONSE_STATUS.create(destinationName,
                                                                                               new StringBuffer().append(new Integer(responseCode))
                                                                                                                 .append(" [")
                                                                                                                 .append(responseMessage)
                                                                                                                 .append("]")
                                                                                                                 .toString(),
                                                                                               headerText,
                                                                                               bodyText),
                                               null);
            }
            // retrieve content type; a NullPointerException from
            // getContentType() counts as missing content type
            String contentType = null;
            try {
                contentType = httpURL.getContentType();
            } catch (NullPointerException e) {
                // ignore
            }

            LOCATION.debugT(METHOD,
                            "Content type is {0}",
                            new Object[] {contentType});
            // Content-Type is compared case-insensitively by prefix, so "text/xml; charset=utf-8"
            // passes. Anything else, including no header at all, is rejected together with the raw
            // body text.
            if (contentType != null
                    && contentType.toLowerCase().startsWith("text/xml")) {
                // OK, all is as expected
                MimeHeaders soapHeaders = new MimeHeaders();
                Iterator httpHeaderIterator = httpHeaders.keySet().iterator();
                while (httpHeaderIterator.hasNext()) {
                    String key = (String)httpHeaderIterator.next();
                    String value = (String)httpHeaders.get(key);
                    LOCATION.debugT(METHOD,
                                    "Adding header to SOAPMessage: Name = \"{0}\", value = \"{1}\"",
                                    new Object[] {key, value});
                    soapHeaders.addHeader(key,
                                          value);
                }
                try {

                    result = _soapMessageFactory.createMessage(soapHeaders,
                                                               new ByteArrayInputStream(httpDataBytes));
                    
                } catch (Exception ex3) {
                    String headerText = httpHeaders.toString();
                    String bodyText = new String(httpDataBytes);
                    throw new SAMLServiceException(SAMLServiceMessage.ID0041_SOAP_UNMARSHAL_FAILED.create(destinationName,
                                                                                                   headerText,
                                                                                                   bodyText),
                                                   ex3);
                }
                // The connection is only released here, on the success path. Every exception
                // thrown above leaves disconnect() uncalled.
                httpURL.disconnect();
            } else {
                // missing or unexpected content type
                String headerText = httpHeaders.toString();
                String bodyText = new String(httpDataBytes);
                throw new SAMLServiceException(SAMLServiceMessage.ID0033_HTTP_CONTENT_TYPE.create(destinationName,
                                                                                             contentType,
                                                                                             headerText,
                                                                                             bodyText),
                                               null);
            }
            if (LOCATION.beDebug()) {
                LOCATION.debugT(METHOD,
                                "Returning SOAPMessage:\n{0}\n",
                                new Object[] {LogUtil.dumpXML((Element)result.getSOAPPart()
                                                                             .getEnvelope())});
            }

        } catch (Exception ex) {
            LogUtil.exitMethodWithException(LOCATION, METHOD, ex);
            throw ex;
        } finally {
            LOCATION.exiting();
        }
        return result;
    }

    /**
     * See {@link SAMLService#readUserValue(String, String, String)}. <br>
     * <br>
     * The method first looks up the user-specific information in the
     * configuration framework where the information is being stored. If the
     * entry exists, it is read and returned. In case of any error conditions,
     * null is returned. <br>
     * <br>
     * 
     * @param class_ID
     *            Classifies the key in an application-specific way.
     * @param userID
     *            The user for which the value is being read. May be null, in
     *            which case the generic anonymous user ID is chosen.
     * @param key
     *            Key identifying the data that is looked up.
     */
    public String readUserValue(String class_ID,
                                String userID,
                                String key) {
        final String METHOD = "readUserValue()";
        String result = null;
        Configuration config = null;
        try {
            LOCATION.entering(METHOD, new Object[] {class_ID, userID, key});
            // A null or blank user ID is stored under "AnonymousUser", so all such callers share
            // one entry. Example: root "R", class "c" and user null give the path
            // "R/PersistentUserData/c/AnonymousUser".
            if ((userID == null) || "".equals(userID.trim())) {
                userID = "AnonymousUser";
            }
            String path = new StringBuffer().append(_SAMLRootPath)
                                            .append("/")
                                            .append(PERSISTENT_USER_DATA_PATH)
                                            .append("/")
                                            .append(class_ID)
                                            .append("/")
                                            .append(userID)
                                            .toString();
            // open for reading
            config = _configurationHandler.openConfiguration(path,
                                                             0);
            // A missing path or entry, a non-String entry or any other failure returns null. This
            // method never throws, so null does not tell "absent" apart from "unreadable".
            result = (String)config.getConfigEntry(key);

        } catch (NameNotFoundException ex) {
            // Quite obviously, we could not find the entry. Return null.
            result = null;
        } catch (Exception ex) {
            LogUtil.exceptionAudit(Severity.WARNING,
                             LOCATION,
                             METHOD,
                             "User value could not be read",
                             ex);
            result = null;
        } finally {
            try {
                if (config != null) {
                    _configurationHandler.closeConfiguration(config);
                }
            } catch (Exception ex) {
                LogUtil.exceptionAudit(Severity.WARNING,
                        LOCATION,
                        METHOD,
                        "An exception was thrown in the FINALLY clause of the method. The original return value of the method was not changed because this exception did not affect the task of the method itself, but only a cleanup task afterwards. However, any following exceptions might be related to this exception.",
                        ex);
            }
            LOCATION.exiting(result);
        }
        return result;
    }

    /**
     * See {@link SAMLService#storeUserValue(String,String,String,String)}.  <br>
     * <br>
     * The method first looks up the user-specific information by class_ID
     * and key, and removes the entry if it exists. Then it writes the entry
     * with the given name and value. In case of any error conditions, 
     * meaningful information is logged and the method returns. <br>
     * 
     * <br>
     * 
     * @param class_ID
     *            Classifies the key in an application-specific way.
     * @param userID
     *            The user for which the value is being written. May be null, in
     *            which case the generic anonymous user ID is chosen.
     * @param key
     *            Key identifying the data that is written.
     * @param value
     *            Value to be written to the configuration framework.
     */
    public void storeUserValue(String class_ID,
                               String userID,
                               String key,
                               String value) {
        final String METHOD = "storeUserValue()";
        Configuration config = null;
        try {
            LOCATION.entering(METHOD, new Object[] {class_ID, userID, key, value});
            if ((userID == null) || "".equals(userID.trim())) {
                userID = "AnonymousUser";
            }
            String path = new StringBuffer().append(_SAMLRootPath)
                                            .append("/")
                                            .append(PERSISTENT_USER_DATA_PATH)
                                            .append("/")
                                            .append(class_ID)
                                            .append("/")
                                            .append(userID)
                                            .toString();
            // create the path if it does not exist
            ConfigurationProxy.createPath(_configurationHandler,
                                          path);

            // open for writing
            config = _configurationHandler.openConfiguration(path,
                                                             1);
            // An existing entry is deleted first, so the add acts as a replace. Both changes
            // become durable only with the commit below.
            if (config.existsConfigEntry(key)) {
                config.deleteConfigEntry(key);
            }
            config.addConfigEntry(key, value);
            _configurationHandler.commit();
        } catch (Exception ex) {
            LogUtil.exceptionAudit(Severity.WARNING,
                             LOCATION,
                             METHOD,
                             "User value could not be written",
                             ex);
        } finally {
            try {
                if (config != null) {
                    _configurationHandler.closeConfiguration(config);
                }
            } catch (Exception ex) {
                LogUtil.exceptionAudit(Severity.WARNING,
                        LOCATION,
                        METHOD,
                        "An exception was thrown in the FINALLY clause of the method. The original return value of the method was not changed because this exception did not affect the task of the method itself, but only a cleanup task afterwards. However, any following exceptions might be related to this exception.",
                        ex);
            }
        }
    }
    
    /**
     * This method is used by the demo application ssotest. It allows creation
     * of the SAML SSO configuration for the demo application (both sides) and
     * an automatic assignment of the necessary application and user roles.
     */
    public void createSAMLSSOConfiguration(PrintWriter writer,
                                          boolean doSource,
                                          String sourceKey, 
                                          String sourceIssuer,
                                          String sourceID, 
                                          String sourceURLPattern,
                                          String sourceArtifactReceiver,
                                          String sourceSiteUser,
                                          String sourceSitePassword,
                                          String sourceResponderUser,
                                          String sourceResponderPassword,
                                          boolean doDest,
                                          String destKey,
                                          String destID,
                                          String destResponderDestinationName,
                                          String destResponderURL,
                                          String destResponderUser,
                                          String destResponderPassword,
                                          String destSiteUser,
                                          String destSitePassword,
                                          String destLoginModule,
                                          String destAcceptedAuth,
                                          boolean destSAMLwithBASIC,
                                          boolean destMappingWithBASIC,
                                          String destExt1,
                                          String destInt1,
                                          String destExt2,
                                          String destInt2,
                                          String destExt3,
                                          String destInt3) throws Exception {
        ApplicationServiceContext context = _context;
        SecurityContext securityContext = (SecurityContext)((ServiceContainerContext)context.getContainerContext()).getObjectRegistry().getProvidedInterface("security");

        // create users if they do not exist already, delete them if they already 
        // exist and recreate them.

        try{
            // Users of the configured sides are recreated. An existing user is deleted first, so
            // its previous password and other data are lost. A failure here aborts everything
            // before any role or partner configuration changes.
            if(doSource == true){
                createUser(writer, securityContext, sourceSiteUser, sourceSitePassword);
                createUser(writer, securityContext, sourceResponderUser, sourceResponderPassword);
            }
            if(doDest == true){
                createUser(writer, securityContext, destSiteUser, destSitePassword);
            }
        }catch(Exception e){
            String userExceptionStack = LogUtil.getStackTrace(e);
            throw new Exception(new StringBuffer().append("[UMERROR] An exception during a user management operation occurred. Possibly the user management is not writable or, when using an ABAP backend system, the permissions of the backend service user are not sufficient. Origial exception stack trace:\n").append(userExceptionStack).toString());
        }
    
        // now assign the users correctly to the roles in both partners
 
        String[] policies = securityContext.listPolicyConfigurations();
        
        for (int i=0; i<policies.length; ++i) {
            String policy = policies[i];
            // Applications are found by policy name suffix. Every matching policy is configured,
            // so several deployments of the demo application are all changed.
            if(policy.endsWith(POLICY_SOURCE_POSTFIX) && (doSource == true)){
                // found the application for the source partner
                xwrite(writer, new StringBuffer().append("<p>Found application <b>").append(policy).append("</b> for source site configuration</p>").toString());
                assignRole(writer, securityContext, policy, ROLE_SOURCE_SAMLSSODEMO_SOURCE, sourceSiteUser);
                assignRole(writer, securityContext, policy, ROLE_SOURCE_SAMLSSODEMO_RESPONDER, sourceResponderUser);
            }else if(policy.endsWith(POLICY_DESTINTION_POSTFIX) && (doDest == true)){
                // found the application for the destination partner
                xwrite(writer, new StringBuffer().append("<p>Found application <b>").append(policy).append("</b> for destination configuraration</p>").toString());
                assignRole(writer, securityContext, policy, ROLE_DEST_SAMLSSODEMO_DESTINATION, destSiteUser);
                // set the login modules of this application as directed by
                // UI parameters
                AppConfigurationEntry[] modules;
                // first, create a new Basic authentication module that is
                // necessary in all cases
                AppConfigurationEntry basicModule = new AppConfigurationEntry(BASIC_LOGIN_MODULE_NAME,
                                                                              AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
                                                                              new HashMap<String,String>());
                // Resulting stacks: "NONE" gives [BASIC]. "SAML" gives [SAML standalone] or [SAML
                // standalone, BASIC]. Any other value gives [SAML optional, mapping] or [SAML
                // optional, mapping, BASIC]. BASIC always comes last, as the fallback.
                if("NONE".equals(destLoginModule)){
                    // no other login module, simple basic login
                    modules = new AppConfigurationEntry[]{basicModule};
                } else if("SAML".equals(destLoginModule)){
                    // standalone SAML login module, optionally with BASIC
                    Map options = new HashMap<String, String>();
                    options.put("Mode", "Standalone");
                    if("All".equals(destAcceptedAuth)){
                        options.put("AcceptedAuthenticationMethods", "*");
                    }else if("Password".equals(destAcceptedAuth)){
                        options.put("AcceptedAuthenticationMethods", "urn:oasis:names:tc:SAML:1.0:am:password");
                    }else if("Client Certificate".equals(destAcceptedAuth)){
                        options.put("AcceptedAuthenticationMethods", "urn:ietf:rfc:2246");
                    }else{
                        // An unknown accepted-authentication choice aborts here. The users and
                        // roles from the steps above stay as already changed.
                        throw new SAMLServiceException(new Exception("Unknown authentication method "+destAcceptedAuth));
                    }
                    // The class object is cached in samlLoginModuleClass after the first lookup.
                    // Only its name goes into the entry, so the same value could be written as a
                    // string.
                    AppConfigurationEntry samlLoginModule = new AppConfigurationEntry((samlLoginModuleClass == null
                            ? (samlLoginModuleClass = classForName("com.sap.security.core.server.saml.jaas.SAMLLoginModule"))
                            : samlLoginModuleClass).getName(),
                                                                                      AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
                                                                                      options);
                    if(destSAMLwithBASIC == false){
                        modules = new AppConfigurationEntry[]{samlLoginModule};
                    }else{
                        modules = new AppConfigurationEntry[]{samlLoginModule, basicModule};
                    }
                }else{
                    // SAML login module for authentication statements with
                    // mapping module, optionally with BASIC
                    Map options = new HashMap<String,String>();
                    options.put("Mode", "AuthenticationStatement");
                    AppConfigurationEntry samlLoginModule = new AppConfigurationEntry((samlLoginModuleClass == null
                            ? (samlLoginModuleClass = classForName("com.sap.security.core.server.saml.jaas.SAMLLoginModule"))
                            : samlLoginModuleClass).getName(),
                                                                                      AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL,
                                                                                      options);
                    Map mappingOptions = new HashMap<String,String>();
                    StringBuffer mapString = new StringBuffer();
                    // The mapping option lists only complete pairs as "ext : int", separated by ",
                    // ". Example: pairs 1 and 2 set and pair 3 empty give "e1 : i1, e2 : i2".
                    if(destExt1.length() != 0 && destInt1.length() != 0){
                        mapString.append(new StringBuffer().append(destExt1).append(" : ").append(destInt1).toString());
                    }
                    if(destExt2.length() != 0 && destInt2.length() != 0){
                        mapString.append(new StringBuffer().append(", ").append(destExt2).append(" : ").append(destInt2).toString());
                    }
                    if(destExt3.length() != 0 && destInt3.length() != 0){
                        mapString.append(new StringBuffer().append(", ").append(destExt3).append(" : ").append(destInt3).toString());
                    }
                    mappingOptions.put("Mapping", mapString.toString());
                    AppConfigurationEntry mappingModule = new AppConfigurationEntry(MAPPING_LOGIN_MODULE_NAME,
                                                                                    AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT,
                                                                                    mappingOptions);
                    if(destMappingWithBASIC == false){
                        modules = new AppConfigurationEntry[]{samlLoginModule, mappingModule};
                    }else{
                        modules = new AppConfigurationEntry[]{samlLoginModule, mappingModule, basicModule};
                    }
                }
                // Every module must be present in the active user store configuration. The stack
                // is only set after all modules have passed, so a missing module leaves the
                // application's previous stack in place.
                for(int j = 0 ; j < modules.length ; j++){
                    AppConfigurationEntry module = modules[j];
                    checkModuleInActiveUserstore(securityContext, module);
                    xwrite(writer, new StringBuffer().append("<p>Set login module <b>").append(module.getLoginModuleName()).append("</b> as <b>").append(module.getControlFlag().toString()).append("</b> with options <b>").append(module.getOptions().toString()).append("</b></p>").toString());
                }            
                securityContext.getPolicyConfigurationContext(policy).getAuthenticationContext().setLoginModules(modules);                
            }  
        }
        
        // ok, user management and application configurations done.
        // now do the SAML SSO configuration
        String basePath = _base.getPath();
        writer.println(new StringBuffer().append("<p>Configuration base path: <b>").append(basePath).append("</b></p>").toString());
        // A new key configuration replaces an old key configuration with the
        // same key. Search for that now.
        String sourceKeyPath = null;
        // If several partners share the key, the path of the last one wins. Only that
        // configuration entry is deleted below.
        if (_base.getPartnersOutbound() != null && sourceKey != null) {
            for (int i=0; i<_base.getPartnersOutbound().length; ++i) {
                if (sourceKey.equals(_base.getPartnersOutbound()[i].getKey())) {
                    sourceKeyPath = _base.getPartnersOutbound()[i].getPath();
                }
            }
        }
        String destKeyPath = null;
        if (_base.getPartnersInbound() != null && destKey != null) {
            for (int i=0; i<_base.getPartnersInbound().length; ++i) {
                if (destKey.equals(_base.getPartnersInbound()[i].getKey())) {
                    destKeyPath = _base.getPartnersInbound()[i].getPath();
                }
            }
        }
        // These settings are read before unbind() and reset(), so they reflect the configuration
        // that was active when this method was called.
        boolean permitInsecure = _base.getSettings().isPermitInsecureConnections();
        String settingsPath = _base.getSettings().getPath();
        _base.unbind();
        synchronized (_base.getLock()) {
            Configuration writeConfig = null;
            try {
                _base.reset();
                writeConfig = ConfigurationProxy
                        .openWriteConfigurationRetrying(_configurationHandler,
                                                        basePath);
                // If a URL of the source or the destination configuration
                // does not use https, set the "PermitInsecureConnections"
                // configuration parameter to true. Display a warning message
                // and tell the caller to change this back for productive usage.
                boolean disableSSL;
                // PermitInsecureConnections is forced to true if any URL of a side being
                // configured does not start with "https", compared case-insensitively. URLs of a
                // side that is not configured are not checked.
                if ((doSource
                     && (!sourceURLPattern.toLowerCase()
                             .startsWith("https") || !sourceArtifactReceiver.toLowerCase()
                        .startsWith("https"))) || (doDest && !destResponderURL.toLowerCase()
                                                           .startsWith("https"))) {
                    disableSSL = true;

                } else {
                    disableSSL = false;
                }
                if (disableSSL) {                    
                    if (!permitInsecure){
                        writer.println(new StringBuffer().append("<p><font color=\"#FF0000\">WARNING: Indicator <b>PermitInsecureConnections</b> is currently set to <b>")
                                       .append(permitInsecure)
                                       .append("</b> but will now be changed to <b>")
                                       .append(true)
                                       .append("</b> because an URL was given that does not ")
                                       .append("use the HTTPS protocol.</p>")
                                       .append("<p>Change it back to the original setting for ")
                                       .append("productive usage.</font></p>")
                                       .toString());
                    }
                    // remove the stored entry directly in the write configuration
                    Configuration settingsConfig = writeConfig.getSubConfiguration(settingsPath.substring(basePath.length() + 1));
                    // The stored entry is removed and the in-memory value set to true. The bind
                    // below then writes the new value in place of the old one.
                    settingsConfig.deleteConfigEntry("PermitInsecureConnections");
                    _base.getSettings().setPermitInsecureConnections(true);
                    writer.println("<p>Setting <b>PermitInsecureConnections</b> to <b>true</b></p>");
                }
                if (doSource) {
                    // now do source configuration
                    if (sourceKeyPath != null) {
                        deleteConfigurationEntry(writeConfig,
                                                 sourceKeyPath.substring(basePath.length() + 1));
                        writer.println(new StringBuffer().append("<p>Deleted configuration entry <b>")
                                .append(sourceKeyPath)
                                .append("</b></p>")
                                .toString());
                    }                    
                    SAMLPartnerOutbound outbound = new SAMLPartnerOutbound();
                    outbound.setKey(sourceKey);
                    outbound.setArtifactReceiverURL(sourceArtifactReceiver);
                    outbound.setIssuerName(sourceIssuer);
                    outbound.setSourceID(sourceID);
                    outbound.setResponderUser(sourceResponderUser);
                    SAMLPartnerURL url = new SAMLPartnerURL();
                    url.setKey("First URL Pattern");
                    url.setURL(sourceURLPattern);
                    outbound.setURLs(new SAMLPartnerURL[]{url});
                    // The in-memory outbound partner list holds only the new partner after this
                    // call, and the same holds for the inbound list below.
                    _base.setPartnersOutbound(new SAMLPartnerOutbound[]{outbound});
                    writer.println(new StringBuffer().append("<p>Will create configuration entry for outbound partner<b>")
                                   .append(sourceKey)
                                   .append("</b></p>").toString());

                }
                if (doDest) {
                    // now do destination configuration
                    // delete old destination key configuration
                    if (destKeyPath != null) {
                        deleteConfigurationEntry(writeConfig, destKeyPath.substring(basePath.length()+1));
                        writer.println(new StringBuffer().append("<p>Deleted configuration entry <b>")
                                .append(destKeyPath)
                                .append("</b></p>")
                                .toString());
                    }
                    SAMLPartnerInbound inbound = new SAMLPartnerInbound();
                    inbound.setKey(destKey);
                    inbound.setSourceID(destID);
                    inbound.setDestinationName(destResponderDestinationName);
                    try {      
                        // look up the destination service again
                        DestinationService destinationService = (DestinationService)((ServiceContainerContext)_context.getContainerContext()).getObjectRegistry()
                        .getServiceInterface("tc~sec~destinations~service");
                        if (destinationService == null) {             
                            throw new Exception("Destination service with JNDI key \"tc~sec~destinations~service\" not available");
                        }
                        // delete old destination
                        try{
                            destinationService.removeDestination(HTTP_DESTINATION, destResponderDestinationName);
                        }catch(Exception ex)
                        {
                            // ignore, the destination may not exist
                        }
                        
                        HTTPDestination destination = (HTTPDestination)destinationService.createDestination(HTTP_DESTINATION);
                        if (destination == null) {
                            throw new Exception("Creation of HTTPDestination returned NULL");
                        }
                        ((Destination)destination).setName(destResponderDestinationName);
                        destination.setUrl(destResponderURL);
                        destination.setUsernamePassword(destResponderUser, destResponderPassword);                        
                        destinationService.storeDestination(HTTP_DESTINATION, destination);
                        // read back check
                        HTTPDestination readDestination = (HTTPDestination)destinationService.getDestination(HTTP_DESTINATION, destResponderDestinationName);
                        if(readDestination == null){
                            throw new Exception("Stored destination read back returned NULL");
                        }
                        HttpURLConnection connection = readDestination.getURLConnection();
                        if (connection == null) {
                            throw new Exception("Stored destination returns no HTTPUrlConnection");
                        }
                    } catch (Exception ex) {
                        writer.println(new StringBuffer().append("<p><font color=\"#FF0000\">ERROR: An exception occurred when trying to create a destination in the destination service: <p><pre>")
                                       .append(LogUtil.makeXMLcompatible(LogUtil.getStackTrace(ex)))
                                       .append("</pre></p>")
                                       .append("</font></p>").toString());
                    }
                    _base.setPartnersInbound(new SAMLPartnerInbound[]{inbound});
                    writer.println(new StringBuffer().append("<p>Will create configuration entry for inbound partner<b>")
                                   .append(destKey)
                                   .append("</b></p>").toString());
                }
                // actually write to the configuration store and commit
                try {
                    // The write configuration opened above is handed to bind(), so the partner
                    // changes and the deletions share one transaction. It is detached again even
                    // when bind() fails.
                    _base.setExternalWriteConfiguration(writeConfig);
                    _base.bind(_configurationHandler, basePath, false);
                    
                } finally {
                    _base.setExternalWriteConfiguration(null);                    
                }
                _configurationHandler.commit();
            } finally {
                if(writeConfig != null) {
                    _configurationHandler.closeConfiguration(writeConfig);
                }
            }
            // if we get here, the configuration was updated successfully 
            // so update the reference configuration
            _base.bind(_configurationHandler, basePath, true);
            
        }
    
    }
   
    private void deleteConfigurationEntry(Configuration baseConfig, 
            String keyPath) throws ConfigurationException {        
        
        final String METHOD = "deleteConfigurationEntry()";
        try {
            LOCATION.entering(METHOD, new Object[] {keyPath});                
            // The path is split at its last slash into parent and child. Example: "outbound/P1"
            // deletes sub-configuration "P1" of "outbound". A path without a slash makes
            // substring() throw, which is wrapped into a ConfigurationException.
            int slashIndex = keyPath.lastIndexOf("/"); 
            Configuration config = baseConfig.getSubConfiguration(keyPath.substring(0,slashIndex));
            config.deleteSubConfigurations(new String[] {keyPath.substring(slashIndex+1)});
        } catch (ConfigurationException e) {
            LogUtil.exitMethodWithException(LOCATION, METHOD, e);
            throw e;
        } catch (Exception e) {
            ConfigurationException exc = new ConfigurationException(e);
            LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
            throw exc;
        } finally {
            LOCATION.exiting();
        }
    }
    /**
     * see {@link SAMLService#createArtifactAssertion(String,AssertionStoreData)}.
     */
    public String createArtifactAssertion(String destinationURL,
                                        AssertionStoreData ssoData) throws SAMLServiceException {
        final String METHOD = "createArtifact()";
        String artifactString = null;
        String result = null;
        try {
            LOCATION.entering(METHOD, new Object[] {destinationURL, ssoData});
            // Only URLs matching an outbound partner get an artifact. For any other URL, nothing
            // is stored and the URL is returned unchanged.
            SAMLPartnerOutbound partner = _base.findPartnerForURL(destinationURL);
            if (partner != null) {                
                // store new assertion in store
                ssoData.setPartnerKey(partner.getKey());
                Date now = new Date();
                ssoData.setIssueInstant(now);            
                AssertionArtifactType1 artifact = new AssertionArtifactType1();
                String sourceID = partner.getSourceID();
                try {
                    if(sourceID == null || sourceID.length() == 0){
                        throw new Exception ("SourceID empty");
                    }
                    // The configured sourceID needs a four-character prefix that names its
                    // encoding, and the prefix is removed before it is set on the artifact.
                    // Example: "Hex:" followed by the digits sets the hex form, and "B64:"
                    // followed by the text sets the Base64 form.
                    if (sourceID.startsWith("Hex:")) {
                        artifact.setSourceIDHex(sourceID.substring(4));
                    } else if (sourceID.startsWith("B64:")) {
                        artifact.setSourceIDBase64(sourceID.substring(4));
                    } else {
                        throw new Exception("SourceID does not start with \"B64:\" or \"Hex:\"");
                    }
                } catch (Exception ex) {
                    throw new SAMLServiceException(SAMLServiceMessage.ID0016_SOURCEID_FORMAT.create(partner.getKey(),
                                                                                            sourceID),
                                                   null);
                }
                
                // The store returns the artifact string, which is the lookup key for
                // artifactQuery(). The stored entry is given the partner's ValidityAfterIssue.
                artifactString = _assertionStore.store(ssoData,
                                                       artifact,
                                                       partner.getKey(),
                                                       partner.getValidityAfterIssue());
                
                // Ok, assertion is in store now. Return resulting URL:
                // Depending on whether an artifact receiver URL is set
                // in the configuration, either artifact receiver URL + "?" +
                // SAML request parameters is returned, or the destination
                // URL with the SAML request parameters added to its query.
                StringBuffer samlQueryPartBuffer = new StringBuffer();
                samlQueryPartBuffer.append(partner.getParameterNameTarget());
                samlQueryPartBuffer.append("=");
                samlQueryPartBuffer.append(URLEncoder.encode(destinationURL));
                samlQueryPartBuffer.append("&");
                samlQueryPartBuffer.append(partner.getParameterNameArtifact());
                samlQueryPartBuffer.append("=");
                samlQueryPartBuffer.append(URLEncoder.encode(artifactString));                
                String samlQueryPart = samlQueryPartBuffer.toString();
                StringBuffer resultBuffer = new StringBuffer();
                // With an artifact receiver URL set, the result is "<receiver>?<target>=<encoded
                // destination>&<artifact>=<encoded artifact>". artifactReceiver() later turns this
                // back into a request to the destination.
                if (partner.getArtifactReceiverURL().trim().length() != 0) {
                    // single parts are encoded, the concatenation is not
                    resultBuffer.append(partner.getArtifactReceiverURL());
                    resultBuffer.append("?");
                    resultBuffer.append(samlQueryPart);
                } else {                    
                    // Add SAML request parameters to original web request
                    URL oldURL = new URL(destinationURL);
                    String queryPart = oldURL.getQuery();
                    if (queryPart != null && queryPart.trim().length() != 0) {
                        String newQueryPart = new StringBuffer().append(queryPart)
                                                                .append("&")
                                                                .append(samlQueryPart)
                                                                .toString();
                        resultBuffer.append(destinationURL);
                        // not great: indexOf might match a very similar
                        // query string from the URL sub path or a previous
                        // (non-overlapping) query parameter
                        int pos = destinationURL.indexOf(queryPart);
                        resultBuffer.replace(pos,
                                             pos + queryPart.length(),
                                             newQueryPart);
                    } else {
                        resultBuffer.append(destinationURL);
                        resultBuffer.append("?");
                        resultBuffer.append(samlQueryPart);
                    }                                                                        
                }                
                result = resultBuffer.toString();
            }
            else{                
                result = destinationURL;
            }
        } catch (SAMLServiceException ex) {
            LogUtil.exitMethodWithException(LOCATION, METHOD, ex);
            throw ex;
        } catch (Exception ex) {
            SAMLServiceException samlEx = new SAMLServiceException(ex);
            LogUtil.exitMethodWithException(LOCATION, METHOD, samlEx);
            throw samlEx;
        } finally {
            LOCATION.exiting(result);
        }       
        
        return result;
    }
    
    /**
     * See SAMLService.getRootURL(). <br>
     * <br>
     * This method uses an internal SystemThreadExecuter object to do the actual
     * computation of the dispatcher URL in a system thread and waits for its
     * result.
     */
    public String getRootURL() {
        final String METHOD = "getRootURL()";
        LOCATION.entering(METHOD);
        class SystemThreadExecuter implements Runnable {
            public boolean finished = false;
            public String  result;
            public void run() {
                try {
                    RemoteAdminInterface adminInterface = (RemoteAdminInterface)((ServiceContainerContext)_context.getContainerContext())
                            .getObjectRegistry()
                            .getServiceInterface("adminadapter");
                    ClusterElement[] allClusterElements = _context.getClusterContext()
                            .getClusterMonitor()
                            .getParticipants();
                    String prio1 = null;
                    String prio2 = null;
                    String prio3 = null;
                    String prio4 = null;
                    // Ports of all running dispatchers are ranked into four slots: HTTPS off
                    // localhost (only if the ssl service runs), HTTPS on localhost, HTTP off
                    // localhost, HTTP on localhost. Within one slot the last port seen wins,
                    // across all dispatchers. HTTPS ports on a dispatcher without a running ssl
                    // service are dropped, not moved down to an HTTP slot.
                    for (int i = 0; i < allClusterElements.length; i++) {
                        // type 1 and state 3: running dispatcher
                        if (allClusterElements[i].getType() == ClusterElement.DISPATCHER
                                && allClusterElements[i].getState() == ClusterElement.RUNNING) {
                            int dispatcherID = allClusterElements[i].getClusterId();
                            LOCATION.debugT(METHOD,
                                            "Identified node {0} as running dispatcher",
                                            new Object[] {new Integer(dispatcherID)});
                            // now we have a running dispatcher, look at
                            // allocated
                            // ports
                            String ports = adminInterface.getServiceAdministrator()
                                    .getServiceProperty(dispatcherID, "http", "Ports");
                            String[] httpPorts = parsePorts(ports,
                                    _context,
                                    dispatcherID);
                            // see if SSL service is running (status 5)
                            byte status = ((ComponentAdministrator)adminInterface.getServiceAdministrator()).getDescriptor(dispatcherID,
                                                                                                                          "ssl")
                                    .getStatus();
                            boolean sslActive = status == ComponentDescriptor.STATUS_RUNNING;
                            LOCATION.debugT(METHOD,
                                            "Status of service \"ssl\": {0}",
                                            new Object[] {new Boolean(sslActive)});
                            // now prioritize ports here
                            for (int j = 0; j < httpPorts.length; j++) {
                                String current = httpPorts[j].toLowerCase();
                                LOCATION.debugT(METHOD,
                                                "Parsed port {0}",
                                                new Object[] {current});
                                if (current.startsWith("https")) {
                                    if (sslActive) {
                                        // prefer remotely available addresses
                                        // over localhost
                                        if (current.indexOf("localhost") == -1) {
                                            prio1 = httpPorts[j];
                                        } else {
                                            prio2 = httpPorts[j];
                                        }
                                    }
                                } else {
                                    // prefer remotely available addresses over
                                    // localhost
                                    if (current.indexOf("localhost") == -1) {
                                        prio3 = httpPorts[j];
                                    } else {
                                        prio4 = httpPorts[j];
                                    }
                                }
                            }                            
                        }
                    }
                    // if no priority 3 port found, use priority 4 port
                    if (prio3 == null) {
                        prio3 = prio4;
                    }
                    // if no priority 2 port found, use priority 3 port
                    if (prio2 == null) {
                        prio2 = prio3;
                    }
                    // if no priority 1 port found, use priority 2 port
                    if (prio1 == null) {
                        prio1 = prio2;
                    }
                    if (prio1 == null) {
                        // no HTTP/HTTPS port available at all. Abort...
                        throw new Exception("Unable to find running dispatcher that exposes an HTTP/HTTPS port");
                    }
                    result = prio1;
                } catch (Exception ex) {
                    LogUtil.exceptionAudit(Severity.WARNING,
                                     LOCATION,
                                     METHOD,
                                     "Exception during determination of dispatcher URL. Using hard coded default.",
                                     ex);
                    // Any failure, including a missing adminadapter interface or an empty port
                    // list, yields this fixed default instead of an exception. getRootURL()
                    // therefore never returns null.
                    result = "http://localhost:50000";
                }
                finished = true;
                synchronized (this) {
                    notifyAll();
                }
            }
        }
        SystemThreadExecuter executer = new SystemThreadExecuter();
        // The monitor of the executer is held while the system thread is started, so run() cannot
        // enter its synchronized block and call notifyAll() until wait() has released the monitor.
        // The finished flag is set before that block, and the loop rechecks it, so a wakeup is
        // never lost and a spurious wakeup just waits again.
        synchronized (executer) {
            _context.getCoreContext()
                    .getThreadSystem()
                    .startThread(executer,
                                 true);
            try {
                while (!executer.finished) {
                    executer.wait();
                }
            } catch (InterruptedException ie) {
                LogUtil.exceptionAudit(Severity.WARNING,
                                 LOCATION,
                                 METHOD,
                                 "InterruptedException occurred unexpected",
                                 ie);
                // An interrupted wait also returns the default. The executer may still be running
                // and set its own result later, but nobody reads it.
                return "http://localhost:50000";
            }
        }
        LOCATION.exiting(executer.result);
        return executer.result;
    }

    /**
     * Parses a MAPI parameter string for a given dispatcher ID and returns an
     * array of strings containing the resulting protocol://hostname:port URLs
     * for each port at the dispatcher. If the dispatcher is not aware of a
     * local host name, machine address of the JVM is used. If no port number is
     * given, no port number is added to the URL. If protocol type is neither
     * HTTP nor SSL, the port is ignored.
     */
    private static String[] parsePorts(String ports,
                                       ApplicationServiceContext context,
                                       int dispatcherID) throws Exception {
        final String METHOD = "parsePorts()";
        // A port string consists of port configurations in braces, each
        // holding comma separated "key: value" pairs, for example:
        // "(Port: 35004, Type: http, Scheme: http)(BindAddress: myMachine, Port: 50020, Type: http, Scheme: servlet_jsp)"
        // Only the keys "BindAddress", "Port" and "Type" are evaluated, all
        // other keys are ignored. The values found are formatted into a
        // protocol://hostname:port string per port configuration.
        final String PORT_KEY = "Port";
        final String BIND_ADDRESS_KEY = "BindAddress";
        final String TYPE_KEY = "Type";
        final String TYPE_VALUE_HTTP = "http";
        final String TYPE_VALUE_SSL = "ssl";
        LOCATION.entering(METHOD, new Object[] {ports});
        ArrayList arrayList = new ArrayList();
        // Splitting into tokens according to "(" followed by ")".
        String openBraceToken;
        // Tokenizing on "(" and then on ")" yields one entry per braced group. Text after a ")"
        // inside the same "(" token becomes an entry of its own, and empty tokens are skipped.
        StringTokenizer openBraceTokenizer = new StringTokenizer(ports, "(");
        while (openBraceTokenizer.hasMoreTokens()){
            openBraceToken = openBraceTokenizer.nextToken().trim();
            if(openBraceToken.length() == 0){
                continue;
            }
            String portConfig;
            StringTokenizer closingBraceTokenizer = new StringTokenizer(openBraceToken, ")");
            while(closingBraceTokenizer.hasMoreTokens()){
                portConfig = closingBraceTokenizer.nextToken().trim();
                if(portConfig.length() == 0){
                    continue;
                }
                LOCATION.debugT(METHOD, "Extracted config entry \"{0}\"", new Object[]{portConfig});
                String pair;
                String port = null;
                String bindAddress = null;
                String type = null;
                StringTokenizer pairTokenizer = new StringTokenizer(portConfig, ",");
                while(pairTokenizer.hasMoreTokens()){
                    pair = pairTokenizer.nextToken().trim();
                    if(pair.length() == 0){
                        continue;
                    }
                    // A pair is split on every ":". The first token is the key and the last token
                    // is the value, so "Key: a: b" yields value "b". A pair without ":" leaves
                    // value null.
                    StringTokenizer keyValues = new StringTokenizer(pair, ":");
                    String key = null;
                    String value = null;
                    String s;
                    while(keyValues.hasMoreTokens()){
                        s = keyValues.nextToken().trim();
                        if(key == null){
                            key = s;
                        } else {
                            value = s;
                        }
                    }
                    // Keys are matched case-sensitively, and all other keys are ignored. If a key
                    // repeats within one entry, the last occurrence wins.
                    if(PORT_KEY.equals(key)){
                        port = value;
                    } else if(BIND_ADDRESS_KEY.equals(key)){
                        bindAddress = value;
                    } else if(TYPE_KEY.equals(key)){
                        type = value;
                    }
                }
                if(bindAddress == null){
                    // use VM address instead
                    InetAddress address = context.getClusterContext().getClusterMonitor().getParticipant(dispatcherID).getAddress();
                    bindAddress = address.getHostName();
                    LOCATION.debugT(METHOD, "BindAddress not specified. Using machine address {0}", new Object[]{bindAddress});
                }
                // A missing or blank Type counts as "http". The value is not lower-cased, so
                // "HTTP" or "SSL" fall through to the check below and the entry is dropped.
                if(type == null || type.trim().length() == 0){
                    // per definition
                    type = TYPE_VALUE_HTTP;
                }
                if(TYPE_VALUE_HTTP.equals(type) || TYPE_VALUE_SSL.equals(type)){
                    // Type "ssl" maps to the URL scheme "https", and type "http" maps to "http".
                    // Every other type produces no entry.
                    String protocol = TYPE_VALUE_SSL.equals(type) ? "https" : "http";
                    // A missing port yields a URL without ":port", so the protocol default port
                    // applies.
                    if(port == null || port.trim().length() == 0){
                        arrayList.add(new StringBuffer().append(protocol)
                                                        .append("://")
                                                        .append(bindAddress)
                                                        .toString());
                    } else {
                        arrayList.add(new StringBuffer().append(protocol)
                                           .append("://")
                                           .append(bindAddress)
                                           .append(":")
                                           .append(port)
                                           .toString());
                    }
                } 
            }
            
        }
        LOCATION.exiting();
        return (String[])arrayList.toArray(new String[0]);        
    }
    
    /**
     * Writes a line to the writer and then flushes it, so that the client
     * sees progress on the HTTP view.
     */
    private void xwrite(PrintWriter writer, String s) {
        // Flushing after each line lets the browser show progress while the long configuration run
        // continues.
        writer.println(s);
        writer.flush();
    }

    private void createUser(PrintWriter writer,
                            SecurityContext securityContext,
                            String user,
                            String password) throws Exception {

        UserContext userContext = securityContext.getUserStoreContext()
                                                 .getActiveUserStore()
                                                 .getUserContext();
        boolean exists = false;
        try {
            // Any exception from getUserInfo counts as "user does not exist". So a lookup failure
            // for another reason leads straight to createUser().
            userContext.getUserInfo(user);
            exists = true;
        } catch (Exception ex) {
            // ignore. User presumably does not exist.
        }
        if (exists) {
            // delete user to create a new one
            userContext.deleteUser(user);
            xwrite(writer, new StringBuffer().append("<p>Deleted user <b>")
                    .append(user)
                    .append("</b></p>")
                    .toString());
        }
        // create new user with provided password
        UserInfo userInfo;
        userInfo = userContext.createUser(user);
        // The password is copied char by char into the array that setPassword() takes.
        char[] pwd = new char[password.length()];
        for (int i = 0; i < password.length(); ++i)
            pwd[i] = password.charAt(i);
        userInfo.setPassword(pwd);
        // user property 11: password valid until
        userInfo.writeUserProperty(11,
                                   new Long(Long.MAX_VALUE));
        xwrite(writer, new StringBuffer().append("Created user <b>")
                .append(user)
                .append("</b> with password <b>")
                .append(password)
                .append("</b><p>")
                .toString());
    }

    private void assignRole(PrintWriter writer,
                            SecurityContext securityContext,
                            String applicationName,
                            String role,
                            String user) {
        SecurityRoleContext roleContext1 = securityContext.getPolicyConfigurationContext(applicationName)
                .getAuthorizationContext()
                .getSecurityRoleContext();
        // The role must already be defined by the application's policy. Adding a user twice is
        // left to SecurityRole.
        SecurityRole securityRole = roleContext1.getSecurityRole(role);
        securityRole.addUser(user);
        xwrite(writer, new StringBuffer().append("<p>Assigned role <b>")
                .append(role)
                .append("</b> to user <b>")
                .append(user)
                .append("</b> in application <b>")
                .append(applicationName)
                .append("</b></p>")
                .toString());
    }

    private void checkModuleInActiveUserstore(SecurityContext sc,
            AppConfigurationEntry module) throws Exception{

        LoginModuleConfiguration[] moduleConfigurations = sc.getUserStoreContext().getActiveUserStore().getConfiguration().getLoginModules();
        boolean found = false;
        for(int i = 0 ; i < moduleConfigurations.length ; i++){
            // Login module class names are compared exactly, including case.
            if(moduleConfigurations[i].getLoginModuleClassName().equals(module.getLoginModuleName())){
                found = true;
                break;
            }            
        }
        if(found == false){
            throw new SAMLServiceException( new Exception(new StringBuffer().append("The login module with class name \"")
                           .append(module.getLoginModuleName())
                           .append("\" is not present in the active userstore ")
                           .append("configuration and can therefore not be added ")
                           .append("to the login module stack of the ")
                           .append("SAML SSO Demo Application.").toString()));
        }
    }
    
    /**
     * Only type 1 artifacts carry the sourceID used for partner lookup. A type 2 artifact is
     * reported as a caller error with its responder URI, and any other type as an internal error.
     */
    private static void checkArtifactType1(AssertionArtifact artifact) throws SAMLServiceException{
        if(artifact instanceof AssertionArtifactType1){
            return;
        }if(artifact instanceof AssertionArtifactType2){
            AssertionArtifactType2 artifactType2 = (AssertionArtifactType2)artifact;
            
            throw new SAMLServiceCallerException(SAMLServiceMessage.ID0113_ASSERTIONTYPE2_UNSUPPORTED.create(artifact.toString(), artifactType2.getResponderURI()), 
                                           null);
        }else{
            throw new SAMLServiceException(new Exception("Internal error: Artifact type unrecognizeable"));
        }
    }
    
    /**
     * The checked ClassNotFoundException becomes an Error, so this can be used in field
     * initializers and expressions. A missing class surfaces as NoClassDefFoundError.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
