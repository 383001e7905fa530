/*
 * Applies WS-Security policies to SOAP messages in a web service runtime. Requests are decrypted
 * when needed, verified against the operation's request policy and stripped of their Security
 * header. Responses are rebuilt as a full envelope, processed with the operation's response
 * policy, and given the resulting Security header. Both directions first read the operation's wss
 * feature to see whether a policy applies, then fetch the concrete policy under a path made from
 * application, service, configuration and operation names. The WSSecurity service and the context
 * object are set in the constructor and reused by every call; the static document builder and
 * decryption policy are loaded on first use and shared by all instances.
 */
package com.sap.security.core.server.ws.service.handler;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.container.ServiceContainerContext;
import com.sap.engine.interfaces.webservices.runtime.Config;
import com.sap.engine.interfaces.webservices.runtime.OperationDefinition;
import com.sap.engine.interfaces.webservices.runtime.OperationNotFoundException;
import com.sap.engine.interfaces.webservices.runtime.PropertyDescriptor;
import com.sap.engine.interfaces.webservices.runtime.ProtocolContext;
import com.sap.engine.interfaces.webservices.runtime.ProtocolException;
import com.sap.engine.interfaces.webservices.runtime.RawMessage;
import com.sap.engine.interfaces.webservices.runtime.RuntimeContext;
import com.sap.engine.interfaces.webservices.runtime.TransportBindingException;
import com.sap.engine.lib.jaxp.DocumentBuilderFactoryImpl;
import com.sap.engine.services.webservices.additions.soaphttp.InternalSOAPMessage;
import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.policy.WSPolicy;
import com.sap.security.core.securitypolicy.assertions.SecurityPolicyConstants;
import com.sap.security.core.ws.mapping.WSMappingUtil;
import com.sap.security.core.ws.wss.WSSecurity;
import com.sap.security.core.ws.wss.WSSecurityContext;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.TransformerFactoryConfigurationError;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessageSecurityHandler {
    ApplicationServiceContext serviceContext;
    /**
     * Looked up once in the constructor from the object registry by service name; every policy
     * lookup, verification and application goes through it.
     */
    WSSecurity wssImpl = null;
    /**
     * One context reused for every message. handleRequest resets its authentication flag on each
     * call, but handleResponse does not, so a response sees the flag left by the most recent
     * handleRequest.
     */
    WSSecurityContext wssCtx;
    /**
     * Created by the first request that reaches the SOAP branch of handleRequest, then reused by
     * all instances.
     */
    static DocumentBuilder documentBuilder = null;
    /**
     * Unmarshalled from the classpath resource /policies/inbound/Decrypt_all.xml the first time an
     * encrypted request arrives, then reused for all later ones.
     */
    static WSPolicy decryptionPolicy = null;
    /**
     * Authentication starts disabled and is switched on per request only by handleRequest.
     */
    public MessageSecurityHandler(ApplicationServiceContext serviceContext) {
        this.serviceContext = serviceContext;
        wssImpl = (WSSecurity)((ServiceContainerContext)serviceContext.getContainerContext()).getObjectRegistry().getServiceInterface("tc~sec~wssec~service");
        wssCtx = new WSSecurityContext();
        wssCtx.setAuthenticationEnabled(false);
    }

    /**
     * Faults pass through unchanged; no security processing is done for them.
     */
    public void handleFault(ProtocolContext context) throws ProtocolException{
    }
    /**
     * Returns the RequestPolicy property of the operation's wss feature, or "None" when the
     * feature, its configuration or the property is missing. A null operation raises
     * OperationNotFoundException, which handleRequest catches and treats as an encrypted message.
     */
    private String getRequestPolicy(RuntimeContext runtimeContext) throws TransportBindingException, OperationNotFoundException{
        String inboundPolicyTemplate = "None", outboundPolicyTemplate = "None";
        OperationDefinition operation = runtimeContext.getOperation();
            if (operation == null) {
             throw (new OperationNotFoundException("Operation not found. Document may have been encrypted."));
            }
            if (operation.getFeature("http://www.sap.com/webas/630/soap/features/wss") != null) {
              Config featureConfig = operation.getFeature("http://www.sap.com/webas/630/soap/features/wss").getConfiguration();
              if (featureConfig != null) {
                PropertyDescriptor requestPropertyDescriptor = featureConfig.getProperty("RequestPolicy");
                if (requestPropertyDescriptor != null) {
                  return requestPropertyDescriptor.getValue();
                }
              }
            }
        return inboundPolicyTemplate;
    }
    /**
     * Mirrors getRequestPolicy but reads the ResponsePolicy property, defaulting to "None" as
     * well.
     */
    private String getResponsePolicy(RuntimeContext runtimeContext) throws TransportBindingException, OperationNotFoundException{
        String inboundPolicyTemplate = "None", outboundPolicyTemplate = "None";
        OperationDefinition operation = runtimeContext.getOperation();
            if (operation == null) {
             throw (new OperationNotFoundException("Operation not found. Document may have been encrypted."));
            }
            if (operation.getFeature("http://www.sap.com/webas/630/soap/features/wss") != null) {
              Config featureConfig = operation.getFeature("http://www.sap.com/webas/630/soap/features/wss").getConfiguration();
              if (featureConfig != null) {
                PropertyDescriptor responsePropertyDescriptor = featureConfig.getProperty("ResponsePolicy");
                if (responsePropertyDescriptor != null) {
                  return responsePropertyDescriptor.getValue();
                }
              }
            }
        return outboundPolicyTemplate;
    }




    /**
     * Runs in this order: policy check, authentication setup, decryption of an encrypted body,
     * lookup and verification of the operation's request policy, then removal of the Security
     * header from the message.
     */
    public void handleRequest(ProtocolContext context) throws FileNotFoundException, Exception{
      boolean encrypted = false;
      try{
        // "None" means the operation has no request policy, so the message passes untouched and
        // the authentication flag is not even reset.
        if ("None".equals(getRequestPolicy(context.getRuntimeContext())))
          return;
      }catch (OperationNotFoundException nex){
        // operation cannot be resolved, so the request is treated as encrypted
        encrypted = true;
      }
      // Reset for every request; it is enabled only when the global authentication feature sets
      // AuthenticationMechanism to "Document".
      wssCtx.setAuthenticationEnabled(false);
      if (context.getGlobalFeature("http://www.sap.com/webas/630/soap/features/authentication") != null) {
        PropertyDescriptor authenticationPropertyDescriptor = context.getGlobalFeature("http://www.sap.com/webas/630/soap/features/authentication").getConfiguration().getProperty("AuthenticationMechanism");
        if (authenticationPropertyDescriptor != null && "Document".equals(authenticationPropertyDescriptor.getValue())) {
          wssCtx.setAuthenticationEnabled(true);
        }
      }
        // Only InternalSOAPMessage is handled; any other raw message type ends in the exception at
        // the bottom of the method.
        RawMessage rawMessage = context.getRuntimeContext().getRuntimeTransportBinding().getRawMessage();
        if (rawMessage instanceof InternalSOAPMessage) {

          InternalSOAPMessage message = (InternalSOAPMessage) rawMessage;
          try {
            if (documentBuilder == null) documentBuilder = (new DocumentBuilderFactoryImpl()).newDocumentBuilder();

            Element incomingSoapElement = message.getSoapEnvelope();
            Document incomingDocument = incomingSoapElement.getOwnerDocument();
            // Verification runs on this imported copy, so the incoming message's DOM changes only
            // where the code below writes decrypted body content back or removes the header.
            Document soapDocument = documentBuilder.newDocument();
            soapDocument.appendChild(soapDocument.importNode(incomingSoapElement, true));
            // Any xenc EncryptedData element anywhere in the envelope, header or body, marks the
            // request as encrypted, even when the operation was resolved.
            NodeList nl = soapDocument.getElementsByTagNameNS(SecurityPolicyConstants.XENC_URI, "EncryptedData");
            if (nl.getLength() > 0){
              encrypted = true;
            }
            if (encrypted){
              //decrypt doc
              if (decryptionPolicy == null){
                  WSMappingUtil mapper = WSMappingUtil.get(WSMappingUtil.POLICY_MAPPING);
                  InputStream is = getClass().getResourceAsStream("/policies/inbound/Decrypt_all.xml");
                  decryptionPolicy = (WSPolicy)mapper.unmarshall(is, WSPolicy.class.getClassLoader());
              }
              // After this call the copy's Body is read as decrypted content and written back into
              // the incoming message below.
              wssImpl.verifyPolicy(soapDocument, decryptionPolicy, wssCtx);
              // copy decrypted body contents back into the incoming message
              NodeList bodyNL = soapDocument.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
              NodeList incomingBodyNL = incomingSoapElement.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
              // Write-back needs exactly one Body in both documents; otherwise the incoming body
              // keeps its received content.
              if (bodyNL.getLength() == 1 && incomingBodyNL.getLength() == 1){
                Element incomingBodyElement = (Element)incomingBodyNL.item(0);
                Element decryptedBodyElement = (Element)bodyNL.item(0);
                // The incoming body is emptied first, and each decrypted child is imported into
                // the incoming document, because DOM refuses to append a node that belongs to
                // another Document.
                while (incomingBodyElement.getFirstChild() != null)
                    incomingBodyElement.removeChild(incomingBodyElement.getFirstChild());
                NodeList childNodeList = decryptedBodyElement.getChildNodes();
                for(int nodeCounter=0; nodeCounter<childNodeList.getLength();nodeCounter++){
                    incomingBodyElement.appendChild(incomingDocument.importNode(childNodeList.item(nodeCounter), true));
                }
              }
            }
                String operationName = null;
                // The operation must resolve at this point; if it is still null after any
                // decryption, the request fails.
                if (context.getRuntimeContext().getOperation() != null) {
                  operationName = context.getRuntimeContext().getOperation().getOperationName();
                }
                else{
                    throw (new OperationNotFoundException("Operation not found. Document may have been encrypted."));
                }

                // For example, application "app", service "Svc", configuration "Cfg" and operation
                // "op" give the path "app/Svc*Cfg/op".
                String policyPath = new StringBuffer().append(context.getRuntimeContext().getTargetApplicationName()).append("/").append(context.getRuntimeContext().getWebServiceName())
                        .append("*").append(context.getRuntimeContext().getConfigurationName()).append("/").append(operationName).toString();
                PolicyInfoManagerInterface policyInfoManager = wssImpl.getPolicyInfoManager();
                WSPolicy p = null;
                // The policy manager is reached through the shared service, so the lookup and the
                // closing are serialized on that object.
                synchronized (policyInfoManager){
                  // closeAllConfigurations runs in the finally block, so it happens even when the
                  // lookup throws.
                  try{
                            p = policyInfoManager.getServiceRequestPolicy(policyPath);
                  }finally{
                    policyInfoManager.closeAllConfigurations();
                  }
                }

              Element securityHeaderElement = getSecurityHeaderElement(soapDocument, false);

              // This verifies the copy against the operation-specific policy, using the
              // authentication setting chosen above.
              wssImpl.verifyPolicy(soapDocument, p, wssCtx);
            //remove security header
              List messageHeaderList = message.getHeaders();
              securityHeaderElement = null;
              for (int headerCounter = 0; headerCounter < messageHeaderList.size(); headerCounter++) {
                Element element = (Element) messageHeaderList.get(headerCounter);

                String localName = element.getLocalName();
                String namespace = element.getNamespaceURI();
                if ("Security".equals(localName) && SecurityPolicyConstants.isValidWSSENamespace(namespace)) {
                  securityHeaderElement = element;
                }
              }
              // When no Security header was found, null is passed, and the list changes only if it
              // holds a null entry.
              messageHeaderList.remove(securityHeaderElement);
              securityHeaderElement = null;


          }catch(Exception ex){
            throw ex;
          }

        } else {
        throw (new Exception("WS Security can only be applied on a SOAP document."));
      }
    }
  public void handleResponse(ProtocolContext context) throws TransformerFactoryConfigurationError, Exception{
    // As on the request side, "None" skips all processing; an unresolved operation still throws
    // from getResponsePolicy.
    if ("None".equals(getResponsePolicy(context.getRuntimeContext())))
          return;
    if (context.getRuntimeContext().getOperation() != null){
      String operationName = context.getRuntimeContext().getOperation().getOperationName();
      // Uses the same path format as handleRequest, so both directions look up policies under the
      // same key.
      String policyPath = new StringBuffer().append(context.getRuntimeContext().getTargetApplicationName()).append("/").append(context.getRuntimeContext().getWebServiceName()).
                            append("*").append(context.getRuntimeContext().getConfigurationName()).append("/").append(operationName).toString();
      
      PolicyInfoManagerInterface policyInfoManager = wssImpl.getPolicyInfoManager();
      WSPolicy p = null;
      synchronized (policyInfoManager){
        try{
          p = policyInfoManager.getServiceResponsePolicy(policyPath);
        }finally{
          policyInfoManager.closeAllConfigurations();
        }
      }


      // Rebuilds the full envelope from the message's headers and body, so the policy is applied
      // to a whole SOAP document.
      Document doc = getSOAPDocument(context);
      NodeList bodyNL = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
      // With exactly one Body, the body gets an Id attribute with value "body" in every listed WSU
      // namespace; with two namespaces, for example, it gets wsu0:Id and wsu1:Id.
      if (bodyNL.getLength() == 1){
        Element bodyElement = (Element)bodyNL.item(0);
        int nsCounter = 0;
        Iterator nsIterator = SecurityPolicyConstants.getWSUNamespaces().iterator();
        while (nsIterator.hasNext()){
            String namespace = (String) nsIterator.next();
            Attr idAttribute = doc.createAttributeNS(namespace,"wsu"+nsCounter+":Id");
            idAttribute.setNodeValue("body");
            bodyElement.setAttributeNodeNS(idAttribute);
            nsCounter++;
        }
      }
      // The policy is applied only when a policy was found and a document was built; its Security
      // header then goes to the message through updateSOAPHeaders.
      if (p != null && doc != null){
          wssImpl.applyPolicy(doc, p, wssCtx);
          updateSOAPHeaders(context, doc);
      }

    }else{
        throw (new OperationNotFoundException("Operation not found. Document may have been encrypted."));
    }
}
    /**
     * Builds an Envelope in the body's owner document, appends every message header as a direct
     * child and then the body, and installs it as the document element. Returns null for non-SOAP
     * messages.
     */
    private Document getSOAPDocument(ProtocolContext context) throws TransportBindingException{
        RawMessage rawMessage = context.getRuntimeContext().getRuntimeTransportBinding().getRawMessage();
        if (rawMessage instanceof InternalSOAPMessage) {
          //get soap body of message
          InternalSOAPMessage message = (InternalSOAPMessage) rawMessage;
          Element body = message.getSoapBody();
          ArrayList headerList = message.getHeaders();

          //create new envelope
          Document soapDocument = body.getOwnerDocument();
          Element envelopeElement = soapDocument.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "SOAP-ENV:Envelope");

          for (Iterator headerIterator = headerList.iterator(); headerIterator.hasNext(); ) {
            Element headerElement = (Element) headerIterator.next();
            // A header from the same document is moved by appendChild; one from another document
            // is copied in with importNode.
            if (headerElement.getOwnerDocument() == envelopeElement.getOwnerDocument())
              envelopeElement.appendChild(headerElement);
            else{
              envelopeElement.appendChild(soapDocument.importNode(headerElement, true));
            }
          }
          // Appending moves the body out of its current parent into the new envelope.
          envelopeElement.appendChild(body);
          // Any existing document element is replaced, so the document keeps a single root.
          if ( soapDocument.getDocumentElement() == null ) {
            soapDocument.appendChild(envelopeElement);
          } else {
            soapDocument.replaceChild(envelopeElement, soapDocument.getDocumentElement());
          }


          return soapDocument;
        }
        else{
            return null;
        }
    }
    /**
     * Takes the Security header out of the processed document and passes it to the message as a
     * one-element header array; if none is found, the message headers are left alone.
     */
    private void updateSOAPHeaders(ProtocolContext context, Document doc) throws TransportBindingException{
        RawMessage rawMessage = context.getRuntimeContext().getRuntimeTransportBinding().getRawMessage();
        if (rawMessage instanceof InternalSOAPMessage) {
          InternalSOAPMessage message = (InternalSOAPMessage) rawMessage;
          Element securityHeaderElement = getSecurityHeaderElement(doc, true);

          if (securityHeaderElement != null)
            message.setHeaders(new Element[]{securityHeaderElement});
        }
    }
    /**
     * Finds the first Envelope, the first Header inside it, and then the first Security element
     * under that Header. Returns null when any of these is missing, and optionally detaches the
     * Security element from the Header.
     */
    private Element getSecurityHeaderElement(Document doc, boolean removeSecurityHeader){
        NodeList nl = doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
        if (nl.getLength() == 0)
          return null;
        Element element = (Element)nl.item(0);
        nl = element.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Header");
        if (nl.getLength() == 0)
          return null;
        Element headerElement = (Element)nl.item(0);

        String wsseNamespace = null;
        Iterator wsseNamespaceInterator = SecurityPolicyConstants.getWSSENamespaces().iterator();
        nl = null;
        // WSSE namespaces are tried in iteration order, and the first one with any Security
        // element wins; later namespaces are skipped once nl is set.
        while (wsseNamespaceInterator.hasNext()){
            wsseNamespace = (String) wsseNamespaceInterator.next();
            if (nl == null){
                NodeList TEMPnl = headerElement.getElementsByTagNameNS(wsseNamespace, "Security");
                if (!(TEMPnl.getLength() == 0)) {
                  nl = TEMPnl;
                }
            }
        }
        if (nl == null)
          return null;
        Element securityHeaderElement = (Element)nl.item(0);
        if (removeSecurityHeader){
            // DOM removeChild requires the element to be a direct child of the Header, while
            // getElementsByTagNameNS also matches deeper descendants.
            headerElement.removeChild(securityHeaderElement);
        }

      return securityHeaderElement;
    }

}
