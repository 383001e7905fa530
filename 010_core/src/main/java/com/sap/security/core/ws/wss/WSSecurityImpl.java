/*
 * Applies or verifies a WS security policy on a SOAP DOM document, with optional attachments. Both
 * paths wrap the document in a WSSecurityDocument, in apply or verify mode, and run the policy
 * against it. Before and after the policy work, they trace the serialized envelope and each
 * attachment when path-level tracing is enabled. On apply, the policy first fills the security
 * document, then its header objects are marshalled into the single SOAP Header, and then each
 * processor runs over the result. Errors raised while tracing are only recorded, so tracing never
 * changes the outcome. The context's message ID ties together every trace entry and the policy
 * call.
 */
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

public class WSSecurityImpl implements WSSecurity {
    private static int id = 0;
    /**
     * Set only by the one-argument constructor. With the no-argument constructor,
     * getPolicyInfoManager returns null.
     */
    private PolicyInfoManagerInterface policyInfoManager;

    /**
     * Static fields initialize in textual order. wsSecurityImplClass has no initializer, so it is
     * still null here, and the ternary loads and caches the class.
     */
    static final Location LOCATION = Location.getLocation((WSSecurityImpl.wsSecurityImplClass == null ? (WSSecurityImpl.wsSecurityImplClass = classForName("com.sap.security.core.ws.wss.WSSecurityImpl")) : WSSecurityImpl.wsSecurityImplClass));
    final Category CATEGORY = Category.SYS_SECURITY;
    static Class wsSecurityImplClass;
    /**
     * Cached lazily. Only its class loader is used, to resolve mapped header classes during
     * marshalling.
     */
    static Class wsSecurityDocumentClass;

    public WSSecurityImpl() {
	super();
    }

    public WSSecurityImpl(PolicyInfoManagerInterface policyInfoManager) {
	super();
	this.policyInfoManager = policyInfoManager;
    }

    public WSSecurityDocument applyPolicy(Document soapDocument, AttachmentList attachments, WSPolicy policy,
	    WSSecurityContext sctx) throws ProcessException {

	String method = "applyPolicy";

	WSSecurityDocument wsDocument;
	try {
	    // The flag true builds the document in apply mode. A missing security header becomes a
	    // ProcessException carrying ID0800.
	    wsDocument = new WSSecurityDocument(soapDocument, attachments, sctx, true);
	} catch (NoSecurityHeaderException ex) {
	    IDMessage message = ProcessMessage.ID0800_SECURITY_HEADER_ERROR.create(ex.getMessage());
	    throw new ProcessException(message, ex);
	}

	// Serializing the whole envelope is costly, so it runs only when path-level tracing is on.
	if (CATEGORY.bePath()) {
	    try {
		ByteArrayOutputStream soapBOS = new ByteArrayOutputStream();
		WSMappingUtil.write(soapDocument, soapBOS);

		// The same serialized bytes are logged twice: once as text and once Base64-encoded.
		WSSecurityMessage.ID0100_APPLY
			.create(sctx.getMessageID(), new String(soapBOS.toByteArray()))
			.log(Severity.PATH, CATEGORY, LOCATION, method);
		WSSecurityMessage.ID0110_APPLY_BASE64.create(sctx.getMessageID(),
			Base64.encode(soapBOS.toByteArray(), 0)).log(
			Severity.PATH, CATEGORY, LOCATION, method);

		// Each attachment is logged with its content ID, content type and Base64 payload.
		if (attachments != null && !attachments.getContentIdSet().isEmpty()) {
		    Set cidSet = attachments.getContentIdSet();
		    Iterator cidIterator = cidSet.iterator();
		    while (cidIterator.hasNext()) {
			String cid = (String) cidIterator.next();
			AttachmentData attachmentData = attachments.getAttachmentData(cid);
			WSSecurityMessage.ID0210_APPLY_ATTACHMENT_DATA.create(sctx.getMessageID(), cid,
				attachmentData.getContentType(),
				Base64.encode(attachmentData.getPayload(), 0)).log(
				Severity.PATH, CATEGORY, LOCATION, method);
		    }
		}
	    } catch (Throwable ex) {
		LOCATION.catching(CATEGORY, ex);
	    }
	}

	// The policy fills the security document before any header is written into the DOM. A
	// ProcessException from it propagates unchanged.
	policy.apply(wsDocument, sctx.getMessageID());

	try {

	    // Chooses the binding mapping by the WSSE namespace URI of the context's constants.
	    WSMappingUtil util = SecurityPolicyConstants.getMappingUtilByNamespace(sctx.getConstants().WSSE_URI);

	    // Searches the whole document for Header elements in the SOAP 1.1 envelope namespace.
	    NodeList headerNL = soapDocument.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", "Header");
	    // When more than one Header is present, the method fails at once, skipping header
	    // marshalling and every processor.
	    if (headerNL.getLength() > 1) {
		System.err.println("More than one header element found");
		throw new IllegalStateException("More than one header element found");
	    }

	    Element headerElement = null;

	    // With no Header, a new one is placed before the Body when the envelope has exactly one
	    // Body, and appended at the end otherwise. For example, an envelope with only a Body ends
	    // up as Header followed by Body.
	    if (headerNL.getLength() == 0) {
		headerElement = soapDocument.createElementNS("http://schemas.xmlsoap.org/soap/envelope/", "soap:Header");
		NodeList bodyNL = soapDocument.getDocumentElement().getElementsByTagNameNS(
			"http://schemas.xmlsoap.org/soap/envelope/", "Body");

		if (bodyNL.getLength() == 1) {
		    soapDocument.getDocumentElement().insertBefore(headerElement, bodyNL.item(0));
		} else {
		    soapDocument.getDocumentElement().appendChild(headerElement);
		}
	    } else {
		headerElement = (Element) headerNL.item(0);
	    }

	    // Each header object is marshalled as a child of the Header element, in iterator order.
	    Iterator headerIterator = wsDocument.getHeaders();

	    while (headerIterator.hasNext()) {
		util.marshall(headerIterator.next(), headerElement, (wsSecurityDocumentClass == null ? (wsSecurityDocumentClass = classForName("com.sap.security.core.ws.wss.WSSecurityDocument")) : wsSecurityDocumentClass).getClassLoader());
	    }

	} catch (Exception ex) {
	    throw new ProcessException(ProcessMessage.ID0010_ERROR_DURING_XML_UNMARSHALL.create(ex.getMessage()),
		    ex);
	}

	// Processors run only after all header elements exist in the DOM, one after another in
	// iterator order.
	Iterator processorIterator = wsDocument.getProcessors();
	while (processorIterator.hasNext()) {
	    WSProcessor processor = (WSProcessor) processorIterator.next();
	    processor.apply(wsDocument);
	}

	// This trace shows the document after the policy and all processors have run.
	if (CATEGORY.bePath()) {
	    try {
		ByteArrayOutputStream soapBOS = new ByteArrayOutputStream();
		WSMappingUtil.write(soapDocument, soapBOS);

		WSSecurityMessage.ID0150_APPLY_POST.create(sctx.getMessageID(),
			new String(soapBOS.toByteArray())).log(
			Severity.PATH, CATEGORY, LOCATION, method);
		WSSecurityMessage.ID0160_APPLY_BASE64_POST
			.create(sctx.getMessageID(), Base64.encode(soapBOS.toByteArray(), 0))
			.log(Severity.PATH, CATEGORY, LOCATION, method);

		if (attachments != null && !attachments.getContentIdSet().isEmpty()) {
		    Set cidSet = attachments.getContentIdSet();
		    Iterator cidIterator = cidSet.iterator();
		    while (cidIterator.hasNext()) {
			String cid = (String) cidIterator.next();
			AttachmentData attachmentData = attachments.getAttachmentData(cid);
			WSSecurityMessage.ID0260_APPLY_ATTACHMENT_DATA_POST.create(sctx.getMessageID(), cid,
				attachmentData.getContentType(),
				Base64.encode(attachmentData.getPayload(), 0)).log(
				Severity.PATH, CATEGORY, LOCATION, method);
		    }
		}
	    } catch (Throwable ex) {
		LOCATION.catching(CATEGORY, ex);
	    }
	}

	// The returned security document still wraps the same, now modified, soapDocument.
	return wsDocument;
    }

    public WSSecurityDocument applyPolicy(Document soapDocument, WSPolicy policy, WSSecurityContext sctx)
	    throws ProcessException {
	// A null attachment list skips attachment tracing.
	return applyPolicy(soapDocument, null, policy, sctx);
    }

    public void verifyPolicy(Document soapDocument, AttachmentList attachments, WSPolicy policy, WSSecurityContext sctx)
	    throws VerifyException {

	String method = "verifyPolicy";

	WSSecurityDocument wsDocument;
	try {
	    // The flag false builds the document in verify mode. A missing security header becomes a
	    // VerifyException carrying ID0800.
	    wsDocument = new WSSecurityDocument(soapDocument, attachments, sctx, false);
	} catch (NoSecurityHeaderException ex) {
	    IDMessage message = VerifyMessage.ID0800_SECURITY_HEADER_ERROR.create(ex.getMessage());
	    throw new VerifyException(message, ex);
	}

	if (CATEGORY.bePath()) {
	    try {
		ByteArrayOutputStream soapBOS = new ByteArrayOutputStream();
		WSMappingUtil.write(soapDocument, soapBOS);

		WSSecurityMessage.ID0500_VERIFY.create(sctx.getMessageID(), new String(soapBOS.toByteArray())).log(
			Severity.PATH, CATEGORY, LOCATION, method);
		WSSecurityMessage.ID0510_VERIFY_BASE64.create(sctx.getMessageID(),
			Base64.encode(soapBOS.toByteArray(), 0)).log(
			Severity.PATH, CATEGORY, LOCATION, method);

		if (attachments != null && !attachments.getContentIdSet().isEmpty()) {
		    Set cidSet = attachments.getContentIdSet();
		    Iterator cidIterator = cidSet.iterator();
		    while (cidIterator.hasNext()) {
			String cid = (String) cidIterator.next();
			AttachmentData attachmentData = attachments.getAttachmentData(cid);
			WSSecurityMessage.ID0610_VERIFY_ATTACHMENT_DATA.create(sctx.getMessageID(), cid,
				attachmentData.getContentType(),
				Base64.encode(attachmentData.getPayload(), 0)).log(
				Severity.PATH, CATEGORY, LOCATION, method);
		    }
		}
	    } catch (Throwable ex) {
		LOCATION.catching(CATEGORY, ex);
	    }
	}

	// A VerifyException from the policy propagates, so the post-verify trace below is skipped.
	policy.verify(wsDocument, sctx.getMessageID());

	// Traces the document after verification, together with each attachment.
	if (CATEGORY.bePath()) {
	    try {
		ByteArrayOutputStream soapBOS = new ByteArrayOutputStream();
		WSMappingUtil.write(soapDocument, soapBOS);

		WSSecurityMessage.ID0550_VERIFY_POST.create(sctx.getMessageID(), new String(soapBOS.toByteArray()))
			.log(Severity.PATH, CATEGORY, LOCATION, method);
		WSSecurityMessage.ID0560_VERIFY_BASE64_POST.create(sctx.getMessageID(),
			Base64.encode(soapBOS.toByteArray(), 0)).log(
			Severity.PATH, CATEGORY, LOCATION, method);

		if (attachments != null && !attachments.getContentIdSet().isEmpty()) {
		    Set cidSet = attachments.getContentIdSet();
		    Iterator cidIterator = cidSet.iterator();
		    while (cidIterator.hasNext()) {
			String cid = (String) cidIterator.next();
			AttachmentData attachmentData = attachments.getAttachmentData(cid);
			WSSecurityMessage.ID0660_VERIFY_ATTACHMENT_DATA_POST.create(sctx.getMessageID(), cid,
				attachmentData.getContentType(),
				Base64.encode(attachmentData.getPayload(), 0)).log(
				Severity.PATH, CATEGORY, LOCATION, method);
		    }
		}
	    } catch (Throwable ex) {
		LOCATION.catching(CATEGORY, ex);
	    }
	}
    }

    public void verifyPolicy(Document soapDocument, WSPolicy policy, WSSecurityContext sctx) throws VerifyException {
	// Passing null attachments skips attachment tracing.
	verifyPolicy(soapDocument, null, policy, sctx);
    }

    public PolicyInfoManagerInterface getPolicyInfoManager() {
	return policyInfoManager;
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so the lookup fits inside the static
     * initializer and the inline ternaries.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

}
