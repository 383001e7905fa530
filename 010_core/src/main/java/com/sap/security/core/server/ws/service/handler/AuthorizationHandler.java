/*
 * Authorizes incoming web-service calls at the protocol level. handleRequest reads the caller
 * principal from the thread's security session, then rejects non-secure calls when the
 * transport-guarantee feature demands SSL, unless the service property nosslcheck is true. If the
 * operation carries the authorization feature, it requires a security policy, reads the configured
 * role names through getRoles and passes them to checkSecurityRole. That method resolves each role
 * in the policy's configuration context and passes if the caller holds at least one. Denials
 * surface as exceptions, while successes and skipped checks are logged to a shared security
 * category.
 */
package com.sap.security.core.server.ws.service.handler;

import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0100_NO_ROLES_DEFINED;
import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0110_NO_SUCH_POLICY;
import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0120_NO_SECURITY_CONTEXT;
import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0130_NO_COMPONENT_SECURITY_CONTEXT;
import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0140_SECURITY_ROLE_NOT_FOUND;
import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0150_AUTHORIZATION_FAILED;
import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0160_AUTHORIZATION_FAILED_MESSAGE;
import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0200_SSL_REQUIRED_MESSAGE;
import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0210_SSL_REQUIRED;
import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0300_NO_SECURITY_POLICY;
import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0310_CALL_SUCCESS_MESSAGE;
import static com.sap.security.core.server.ws.service.handler.AuthorizationExceptionMessage.ID0320_NO_CHECK;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.frame.core.thread.ClientThreadContext;
import com.sap.engine.frame.core.thread.ThreadContext;
import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.SecurityContextObject;
import com.sap.engine.interfaces.security.SecurityRole;
import com.sap.engine.interfaces.security.SecuritySession;
import com.sap.engine.interfaces.webservices.runtime.Feature;
import com.sap.engine.interfaces.webservices.runtime.OperationNotFoundException;
import com.sap.engine.interfaces.webservices.runtime.PropertyDescriptor;
import com.sap.engine.interfaces.webservices.runtime.ProtocolContext;
import com.sap.engine.interfaces.webservices.runtime.ProtocolException;
import com.sap.engine.interfaces.webservices.runtime.Transport;
import com.sap.engine.interfaces.webservices.runtime.TransportBinding;
import com.sap.engine.interfaces.webservices.runtime.TransportBindingException;
import com.sap.engine.interfaces.webservices.runtime.soaphttp.HTTPTransport;
import com.sap.engine.services.webservices.additions.soaphttp.SOAPHTTPTransportBinding;
import com.sap.security.core.server.ws.service.ConfigurationException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletRequest;

public class AuthorizationHandler {

  /**
   * Cast to ServiceContext for the thread system and service properties, and its container context
   * to ServiceContainerContext for the security service lookup, so the context passed in must
   * support both.
   */
  private ApplicationServiceContext serviceContext = null;
  private static final String categoryName = "/System/Security/WS/SecurityProtocol";
  /**
   * Denials, successes and skipped checks are written to this category, while the location traces
   * method entry and exit.
   */
  private static final Category category = Category.getCategory(categoryName);
  private static final Location location = Location.getLocation(AuthorizationHandler.class);

  public AuthorizationHandler(ApplicationServiceContext c) {
    serviceContext = c;
  }

  /**
   * Passes when the caller holds at least one listed role in the given policy's configuration. An
   * empty list never clears the failed flag and so always ends in SecurityException; for roles [a,
   * b] where only b matches, the call passes. callerPrincipal is used only in the denial log
   * entry.
   */
  protected void checkSecurityRole (Principal callerPrincipal,
                                    List roleNamesList,
                                    String policyName,
                                    String operation) throws SecurityException, AuthorizationException {
    String methodName="checkSecurityRole";
    location.entering(methodName);
    try{
      if (roleNamesList == null) throw new AuthorizationException (ID0100_NO_ROLES_DEFINED.create(operation, policyName), null);

      if (policyName==null) {
         throw new AuthorizationException (ID0110_NO_SUCH_POLICY.create(operation, policyName), null);
      }

    // Looks up the engine's security service in the object registry under the name security; a
    // null result aborts before any role lookup.
    SecurityContext securityContext = (SecurityContext)((ServiceContainerContext)serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("security");
    if (securityContext == null) throw new AuthorizationException(ID0120_NO_SECURITY_CONTEXT.create(operation, policyName), null);
    // Roles are resolved in the context returned for this policy name, not in the top-level
    // security context.
    SecurityContext childSecurityContext = securityContext.getPolicyConfigurationContext(policyName);
    if (childSecurityContext == null) throw new AuthorizationException(ID0130_NO_COMPONENT_SECURITY_CONTEXT.create(operation, policyName), null);

      //we assume that if none of the wanted roles is found, authorization failed
    boolean failed = true;
    Iterator itr = roleNamesList.iterator();
    // Every listed role is looked up even after a match, so an unknown role later in the list
    // still raises AuthorizationException.
    while (itr.hasNext()) {
        String roleName = (String)itr.next();
        SecurityRole securityRole = childSecurityContext.getAuthorizationContext().getSecurityRoleContext().getSecurityRole(roleName);
        if (securityRole == null) throw new AuthorizationException(ID0140_SECURITY_ROLE_NOT_FOUND.create(operation, policyName, roleName), null);
      if (securityRole.isCallerInRole()) failed = false;
    }
    // The detailed denial with principal and role names goes only to the log; the thrown text
    // carries just the returned log id.
    if (failed) {
      String id = ID0160_AUTHORIZATION_FAILED_MESSAGE.create(operation, policyName, callerPrincipal, roleNamesList).log (Severity.ERROR, category, location, methodName);
      throw new SecurityException(ID0150_AUTHORIZATION_FAILED.create(id).format());
    }
    }catch(SecurityException e){
          category.info(location,"Permission denied for access to "+operation);
          location.exiting(e);
          throw e;
    }finally{
          location.exiting();
    }


  }

  /**
   * Reads the principal from the security context object attached to the current client thread.
   * Any exception along the chain, such as a cast failure or a missing session, is swallowed and
   * yields null, so checkSecurityRole may receive a null principal.
   */
  private Principal getPrincipal(ProtocolContext context){
        String method = "getPrinipal";
        location.entering(method);
        Principal p = null;
        try{
            ThreadContext tc = ((ServiceContext)serviceContext).getCoreContext().getThreadSystem().getThreadContext();
            SecurityContextObject soc = (SecurityContextObject)((ClientThreadContext)tc).getContextObject("security");
            SecuritySession session = soc.getSession();
            p = session.getPrincipal();
            location.exiting(p);
            return p;
        }catch(Exception e){
            location.exiting(e);
            return p;
        }
  }

  /**
   * Collects role names from the internal descriptors of the security-roles property of the
   * authorization feature. A feature that has no security-roles property yields an empty list,
   * which checkSecurityRole then treats as a denial.
   */
  private List getRoles (Feature[] features, String operationName) throws ConfigurationException {
    String methodName = "getRoles";
    location.entering(methodName);
    ArrayList rolesList = new ArrayList();
    try {
      String FEATURE_NAME        = "http://sap.com/webservices/authorization";
      String SECURITY_ROLES_NAME = "security-roles";
      Feature feature = null;

      //find feature
      for (int i = 0; i<features.length; ++i) {
        if (FEATURE_NAME.equals(features[i].getFeatureName())) {
          feature = features[i];
        }
      }
      if (feature==null) {
        location.exiting();
        throw new Exception("Configuration exception: no features defined for " + FEATURE_NAME);
      }

      //get property security-roles
      PropertyDescriptor propertyDescriptor = feature.getConfiguration().getProperty(SECURITY_ROLES_NAME);
      if (propertyDescriptor == null) {
        location.exiting();
        return rolesList;
      }
      // Only descriptors whose key contains the substring role contribute: keys role1 and
      // roleAdmin both add their values, while a key named name is skipped. Hashtable key order is
      // unspecified, so the list order is not fixed.
      Hashtable descriptorTable = propertyDescriptor.getInternalDescriptors();
      if (descriptorTable != null) {
        for (Enumeration myEnum = descriptorTable.keys() ; myEnum.hasMoreElements() ;) {
          String key = (String) myEnum.nextElement();
          PropertyDescriptor pd = (PropertyDescriptor) descriptorTable.get(key);
          if ((pd!=null) && (key.indexOf("role")!=-1)) rolesList.add(pd.getValue());
        }
      }
    }
    catch (ConfigurationException ce) {
      location.info(category, ce);
      location.exiting();
      throw ce;
    }
    catch (Exception e) {
      location.info(category, e);
      location.exiting();
      throw new ConfigurationException (e);
    }
    finally {
      location.exiting();
      return rolesList;
    }
  }

  /**
   * Returns true whenever it does not throw; every rejection is signalled by an exception, so
   * callers must treat any exception as denial.
   */
  public boolean handleRequest (ProtocolContext context)
      throws ProtocolException,
      AuthorizationException,
      SecurityException,
      ConfigurationException,
      TransportBindingException,
      OperationNotFoundException {
    Principal callerPrincipal = getPrincipal(context);
    boolean secured           = false;
    String  operationName     = null;
    String  policyName        = null;
    String methodName = "handleRequest";
    location.entering(methodName);

    List roleNamesList = null;
    secured = isSecure(context);
      // if no feature configured allow any protocol. If only ssl is allowed - throw security exception
    if (isSecureCallRequired(context) && !secured) {
      String id = ID0200_SSL_REQUIRED_MESSAGE.create(operationName, policyName, callerPrincipal).log (Severity.WARNING, category, location, methodName);
      throw new SecurityException(ID0210_SSL_REQUIRED.create(id).format());
    }

    //handle security roles if the feature is configured
    String FEATURE_NAME        = "http://sap.com/webservices/authorization";
    Feature[] features = context.getRuntimeContext().getOperation().getFeatures();
    Feature feature = null;
    for (int i = 0; i<features.length; ++i) {
      if (FEATURE_NAME.equals(features[i].getFeatureName())) {
        feature = features[i];
      }
    }
    if (feature != null) {
      operationName = context.getRuntimeContext().getOperation().getOperationName();
      policyName = context.getRuntimeContext().getSecurityPolicy();
      // An operation with role requirements but no security policy is rejected outright rather
      // than allowed through.
      if (policyName==null) throw new SecurityException (ID0300_NO_SECURITY_POLICY.create(operationName).format());
      roleNamesList = getRoles( context.getRuntimeContext().getOperation().getFeatures(), operationName);
      // checkSecurityRole throws on denial, so the success message is logged only when the caller
      // holds a role.
      checkSecurityRole (callerPrincipal, roleNamesList, policyName, operationName);
      ID0310_CALL_SUCCESS_MESSAGE.create(operationName, policyName, callerPrincipal).log(Severity.INFO, category, location, methodName);
    }
    else {
      // The category is cast to LogController, and bePath decides whether operation and policy
      // names are fetched and the 0320 note is logged at PATH severity.
      if (((LogController)category).bePath()) {
        operationName = context.getRuntimeContext().getOperation().getOperationName();
        policyName = context.getRuntimeContext().getSecurityPolicy();
        ID0320_NO_CHECK.create(operationName, policyName).log (Severity.PATH, category, location, methodName);
      }
    }

    location.exiting();
  return true;
  }

  /**
   * Reports whether the servlet request behind the SOAP-HTTP binding and HTTP transport came over
   * a secure channel. Any other binding or transport type, or any failure in the chain, is logged
   * as a warning and counts as not secure.
   */
  protected boolean isSecure (ProtocolContext pContext) {
    String methodName="isSecure";
    location.entering(methodName);
    boolean secured=false;
    try{
      TransportBinding tb = pContext.getRuntimeContext().getRuntimeTransportBinding();
      SOAPHTTPTransportBinding soapHttpTransportBinding = (SOAPHTTPTransportBinding)tb;
      Transport transport = soapHttpTransportBinding.getTransport();
      HTTPTransport httpTransport = (HTTPTransport)transport;
      secured = ((ServletRequest)httpTransport.getRequest()).isSecure();
    }catch(Exception e){
      location.warning(category, e);
    }finally{
      location.exiting();
    }
    return secured;
  }

  /**
   * SSL is required only when the global transport-guarantee feature has a TLSType value equal to
   * ssl ignoring case, e.g. SSL or Ssl. A missing feature, property or value means it is not
   * required.
   */
  private boolean  isSecureCallRequired  (ProtocolContext context){
    String methodName="isSecureCallRequired";
    Properties props =((ServiceContext)serviceContext).getServiceState().getProperties();
    // Setting the service property nosslcheck to true disables the requirement; this early return
    // happens before location.entering, so it leaves no trace entry.
    if("true".equals(props.getProperty("nosslcheck", "false")))return false;
    location.entering(methodName);
    boolean required            = false;
    String  TRANSPORT_GUARANTEE
        = "http://www.sap.com/webas/630/soap/features/transportguarantee";

    Feature feature = context.getGlobalFeature(TRANSPORT_GUARANTEE);
    if(feature != null ) {
      PropertyDescriptor descriptor =
          feature.getConfiguration().getProperty("TLSType");
      if(descriptor != null && descriptor.getValue() != null
          && descriptor.getValue().toLowerCase().equals("ssl")){
              required = true;
              location.info(category, "SSL required:"+required);
              location.exiting();
              return required;
      }
    }
    location.info(category, "SSL required:"+required);
    location.exiting();
    return required;
  }
}
