package com.sap.security.core.ws.wss;

import com.sap.security.core.policy.PolicyInfoManagerInterface;
import com.sap.security.core.policy.WSPolicy;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.ProcessMessage;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.policy.exceptions.VerifyMessage;
import com.sap.security.core.securitypolicy.assertions.SecurityPolicyConstants;
import com.sap.security.core.server.util0.Base64;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.ws.mapping.WSMappingUtil;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is the runtime class to be instantiated to
 * apply and/or verify a WS-Security Policy.
 *
 */
public class WSSecurityImpl implements WSSecurity {

  private static int id = 0;

  private PolicyInfoManagerInterface policyInfoManager;

  final static Location LOCATION = Location.getLocation(WSSecurityImpl.class);
  final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/SecurityProtocol");

  public WSSecurityImpl(){}

  public WSSecurityImpl(PolicyInfoManagerInterface policyInfoManager){
    this.policyInfoManager = policyInfoManager;
  }

  /**
   * This method causes the Security Policy to apply on the SOAP request
   * or response prior to being sent over the wire.
   * 'apply' is the method used to apply WS-Security to an outgoing message.
   * <p>
   *
   * @param soapDocument      The SOAP message that needs to undergo apply operation before being sent.
   * @param attachments       A collection of MIME parts that contains WS-Security elements and Non-SOAP elements.
   * @param policy            Security Policy which governs processing for this message.
   * @param sctx              WSSecurityContext
   * @return                  WSSecurityDocument
   * @exception ProcessException
   */
  public WSSecurityDocument applyPolicy (Document soapDocument,
      AttachmentList attachments,
      WSPolicy policy,
      WSSecurityContext sctx
    ) throws ProcessException {
    // Keeps the security document and the method name for the log calls below.
    WSSecurityDocument wssDoc = null;
    String method = "applyPolicy";
    try {
      // The final argument is true on the outgoing path; verifyPolicy passes false for incoming
      // messages.
      wssDoc = new WSSecurityDocument(soapDocument, attachments, sctx, true);
    } catch (NoSecurityHeaderException nshe) {
      // A missing or unusable security header is reported as a ProcessException, which keeps the
      // method's single checked exception type.
      IDMessage msg = ProcessMessage.ID0800_SECURITY_HEADER_ERROR.create(nshe.getMessage());
      throw new ProcessException(msg, nshe);
    }

    // Trace output is built only when PATH logging is enabled, so serialising the whole message
    // costs nothing otherwise.
    if(CATEGORY.bePath()){
      try{
        // print the SOAP document content
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The same serialised bytes feed both the plain and the Base64 log entries, so the two
        // always describe one snapshot.
        WSMappingUtil.write(soapDocument, bos);
        WSSecurityMessage.ID0100_APPLY.create(sctx.getMessageID(), new String(bos.toByteArray())).log(Severity.PATH, CATEGORY, LOCATION, method);
        WSSecurityMessage.ID0110_APPLY_BASE64.create(sctx.getMessageID(), Base64.encode(bos.toByteArray(), 0)).log(Severity.PATH, CATEGORY, LOCATION, method);

        // A null attachment list, as passed by the three-argument overload, or an empty one skips
        // attachment logging.
        if(attachments!=null && !attachments.getContentIdSet().isEmpty()){
          Set cidSet = attachments.getContentIdSet();
          Iterator cidIterator = cidSet.iterator();
          while(cidIterator.hasNext()){
            String cid = (String)cidIterator.next();
            AttachmentData ad = attachments.getAttachmentData(cid);
            WSSecurityMessage.ID0210_APPLY_ATTACHMENT_DATA.create(sctx.getMessageID(), cid, ad.getContentType(), Base64.encode(ad.getPayload(), 0)).log(Severity.PATH, CATEGORY, LOCATION, method);
          }
        }
      } catch (Throwable t) {
        //ignore
        LOCATION.catching(CATEGORY, t);
      }
    }


    // now apply the policy to the soap document
    policy.apply(wssDoc, sctx.getMessageID());
    // Policy processing builds its headers in wssDoc, and they reach the DOM only through the
    // marshalling below.
    try {
      WSMappingUtil mappingUtil = SecurityPolicyConstants.getMappingUtilByNamespace(sctx.getConstants().WSSE_URI);
      // now copy the headers back onto the actual document
      // look for the 'soap:header' element in the soap document
      NodeList headerNL = soapDocument.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Header");
      // With more than one Header element the headers are not copied, the processors are not run,
      // and a ProcessException is thrown.
      if(headerNL.getLength() > 1) {
        // more than one header section, give up
        throw new IllegalStateException("More than one header element found");
      }
      Element headerElement = null;
      // SOAP requires the Header to come before the Body. The new element is put in front of the
      // Body when exactly one is found, and appended to the envelope otherwise.
      if(headerNL.getLength() == 0) {
        // no header element exists so create one
        headerElement = soapDocument.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soap:Header");
        // in the soap document this should be after the envelope and before the body
        NodeList bodyNL = soapDocument.getDocumentElement().getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Body");
        if(bodyNL.getLength() == 1) {
          // the body element was found, so insert the header before it
          soapDocument.getDocumentElement().insertBefore(headerElement, bodyNL.item(0));
        } else {
          // Unable to find the body element (!?) so append
          soapDocument.getDocumentElement().appendChild(headerElement);
        }
      } else {
        // a soap header exists
        headerElement = (Element)headerNL.item(0);
      }
      // Each header is marshalled into the single Header element, in the order the iterator yields
      // them.
      Iterator headers = wssDoc.getHeaders();
      while(headers.hasNext()) {
        // The class loader of WSSecurityDocument is passed so the mapping can resolve the header
        // classes.
        mappingUtil.marshall(headers.next(), headerElement, WSSecurityDocument.class.getClassLoader());
      }
    } catch(Exception e) {
      // Any failure in mapping or DOM handling becomes a ProcessException that carries the cause.
      throw new ProcessException(ProcessMessage.ID0010_ERROR_DURING_XML_UNMARSHALL.create(e.getMessage()), e);
    }

    // now run this after the mappings are done
    Iterator iterator = wssDoc.getProcessors();
    while(iterator.hasNext()){
      WSProcessor proc = (WSProcessor)iterator.next();
      proc.apply(wssDoc);
    }

    // The post-processing trace shows the message as it will be sent, for comparison with the
    // entries logged before.
    if(CATEGORY.bePath()){
      try{
        // print the SOAP document content
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        WSMappingUtil.write(soapDocument, bos);
        WSSecurityMessage.ID0150_APPLY_POST.create(sctx.getMessageID(), new String(bos.toByteArray())).log(Severity.PATH, CATEGORY, LOCATION, method);
        WSSecurityMessage.ID0160_APPLY_BASE64_POST.create(sctx.getMessageID(), Base64.encode(bos.toByteArray(), 0)).log(Severity.PATH, CATEGORY, LOCATION, method);

        if(attachments!=null && !attachments.getContentIdSet().isEmpty()){
          Set cidSet = attachments.getContentIdSet();
          Iterator cidIterator = cidSet.iterator();
          while(cidIterator.hasNext()){
            String cid = (String)cidIterator.next();
            AttachmentData ad = attachments.getAttachmentData(cid);
            WSSecurityMessage.ID0260_APPLY_ATTACHMENT_DATA_POST.create(sctx.getMessageID(), cid, ad.getContentType(), Base64.encode(ad.getPayload(), 0)).log(Severity.PATH, CATEGORY, LOCATION, method);
          }
        }
      } catch (Throwable t) {
        //ignore
        LOCATION.catching(CATEGORY, t);
      }
    }

    return wssDoc;
  }

  /**
   * No attachments. A null list is valid here because every attachment access above checks for
   * null.
   */
  public WSSecurityDocument applyPolicy (Document soapDocument,
      WSPolicy policy,
      WSSecurityContext sctx
    ) throws ProcessException {

    //no attachment
    return applyPolicy(soapDocument, null, policy, sctx);
  }

  /**
   * This method causes the Security Policy to verify the SOAP request
   * or response just prior to being unmarshalled.
   * 'verify' is the method used to verify incoming messages
   * <p>
   *
   * @param soapDocument      The incoming SOAP message to be verified before further processing.
   * @exception VerifyException
   */
  public void verifyPolicy (Document soapDocument,
      AttachmentList attachments,
      WSPolicy policy,
      WSSecurityContext sctx)
      throws VerifyException {
      String method = "verifyPolicy";
      WSSecurityDocument wssDoc = null;
      try {
        // False selects the incoming-message mode of the security document.
        wssDoc = new WSSecurityDocument(soapDocument, attachments, sctx, false);
      } catch (NoSecurityHeaderException nshe) {
        IDMessage msg = VerifyMessage.ID0800_SECURITY_HEADER_ERROR.create(nshe.getMessage());
        throw new VerifyException(msg, nshe);
      }

      // As in applyPolicy, the trace is guarded by PATH level, and its failures are swallowed.
      if(CATEGORY.bePath()){
        try{
          // print the SOAP document content
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          WSMappingUtil.write(soapDocument, bos);
          WSSecurityMessage.ID0500_VERIFY.create(sctx.getMessageID(), new String(bos.toByteArray())).log(Severity.PATH, CATEGORY, LOCATION, method);
          WSSecurityMessage.ID0510_VERIFY_BASE64.create(sctx.getMessageID(), Base64.encode(bos.toByteArray(), 0)).log(Severity.PATH, CATEGORY, LOCATION, method);

          if(attachments!=null && !attachments.getContentIdSet().isEmpty()){
            Set cidSet = attachments.getContentIdSet();
            Iterator cidIterator = cidSet.iterator();
            while(cidIterator.hasNext()){
              String cid = (String)cidIterator.next();
              AttachmentData ad = attachments.getAttachmentData(cid);
              WSSecurityMessage.ID0610_VERIFY_ATTACHMENT_DATA.create(sctx.getMessageID(), cid, ad.getContentType(), Base64.encode(ad.getPayload(), 0)).log(Severity.PATH, CATEGORY, LOCATION, method);
            }
          }
        } catch (Throwable t) {
          //ignore
          LOCATION.catching(CATEGORY, t);
        }
      }
        // Verification works on wssDoc only, and nothing is copied back into soapDocument here.
        policy.verify(wssDoc, sctx.getMessageID());
      // The second trace records the DOM after verification, so it can be compared with the
      // original message.
      if(CATEGORY.bePath()){
        try{
          // print the SOAP document content
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          WSMappingUtil.write(soapDocument, bos);
          WSSecurityMessage.ID0550_VERIFY_POST.create(sctx.getMessageID(), new String(bos.toByteArray())).log(Severity.PATH, CATEGORY, LOCATION, method);
          WSSecurityMessage.ID0560_VERIFY_BASE64_POST.create(sctx.getMessageID(), Base64.encode(bos.toByteArray(), 0)).log(Severity.PATH, CATEGORY, LOCATION, method);

          if(attachments!=null && !attachments.getContentIdSet().isEmpty()){
            Set cidSet = attachments.getContentIdSet();
            Iterator cidIterator = cidSet.iterator();
            while(cidIterator.hasNext()){
              String cid = (String)cidIterator.next();
              AttachmentData ad = attachments.getAttachmentData(cid);
              WSSecurityMessage.ID0660_VERIFY_ATTACHMENT_DATA_POST.create(sctx.getMessageID(), cid, ad.getContentType(), Base64.encode(ad.getPayload(), 0)).log(Severity.PATH, CATEGORY, LOCATION, method);
            }
          }
        } catch (Throwable t) {
          //ignore
          LOCATION.catching(CATEGORY, t);
        }
      }
  }

  /**
   * No attachments. The null list is skipped by the attachment logging.
   */
  public void verifyPolicy (Document soapDocument,
      WSPolicy policy,
      WSSecurityContext sctx)
      throws VerifyException {

    //no attachments
    verifyPolicy(soapDocument, null, policy, sctx);
  }

  public PolicyInfoManagerInterface getPolicyInfoManager(){
    return this.policyInfoManager;
  }

}
