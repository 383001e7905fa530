package com.sap.security.core.ws.wss;

import com.sap.security.core.securitypolicy.assertions.SecurityPolicyConstants;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.ws.mapping.WSMappingUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents a WS-Security Document. Acts as a container for properties that shall be available within
 * one SOAP message.
 * 
 */
public class WSSecurityDocument {
	

	Document soapDocument;

	List headerElementList = new ArrayList();
	List processorList = new ArrayList();

	AttachmentList attachments = null;

	WSSecurityContext sctx = null;

	/**
	 * Filled by the constructor on first use and reused afterwards.
	 */
	static Class securityHeaderClass;
	
	/**
	 * Parses the first wsse:Security element into a SecurityHeader and adds it to the header list.
	 * With apply true, that element is also removed from the DOM. A missing envelope, header or
	 * Security element leaves the list empty instead of throwing. sctx must not be null when a
	 * Security element is found.
	 */
	public WSSecurityDocument(Document soapDocument,AttachmentList attachments,WSSecurityContext sctx, boolean apply) throws NoSecurityHeaderException {
		this.soapDocument = soapDocument;
		this.attachments = attachments;
		this.sctx = sctx;

		Element securityHeaderElement = getSecurityHeaderElement(apply);

		if (securityHeaderElement != null) {

			SecurityPolicyConstants constants = SecurityPolicyConstants
					.getConstantsByNamespace(securityHeaderElement
							.getNamespaceURI());
			// Overwrites the caller's context constants so that later processing uses the
			// namespace version of this message.
			sctx.setConstants(constants);

			WSMappingUtil mu = null;
			try {
				mu = SecurityPolicyConstants
						.getMappingUtilByNamespace(securityHeaderElement
								.getNamespaceURI());

				// Unmarshals with SecurityHeader's own class loader.
				Object obj = mu
						.unmarshall(
								securityHeaderElement,
								(securityHeaderClass == null ? (securityHeaderClass = WSSecurityDocument
										.classForName("com.sap.security.core.ws.wss.SecurityHeader")) : securityHeaderClass).getClassLoader());

				// A result of any other type fails the cast, and that failure is reported below as
				// a parsing error.
				SecurityHeader securityHeader = (SecurityHeader) obj;
				this.addSecurityHeader(securityHeader);


			} catch (Exception e) {
				// Any failure becomes error 0500, carrying the exception class, its message and
				// the Security element.
				IDMessage message = NoSecurityHeaderExceptionMessage.ID0500_PARSING_ERROR
						.create(e.getClass().getName(), e.getMessage(),
								securityHeaderElement);
				throw new NoSecurityHeaderException(message, e);
			}
		}

	}
	
	/**
	 * Add any header to the Header List of this WSSecurity Document Header will
	 * be copied temporaily to a separeted List from that one of the original
	 * Document SOAP Header
	 * 
	 * @param soapHeader
	 */
	public void addHeader(WSSSOAPHeader soapHeader) {
		this.headerElementList.add(soapHeader);
	}

	/**
	 * Add any type of SecurityHeader to the Header List of this WSSecurity
	 * Document
	 * 
	 * @param securityHeader
	 */
	public void addSecurityHeader(SecurityHeader securityHeader) {
		this.headerElementList.add(securityHeader);
	}

	/**
	 * Gives back the Security Header with the given role within the
	 * WS-Security-Header.
	 * 
	 * If no Securityheader with the given role is present throw a NoSecurityHeaderException
	 * 
	 * @param role
	 * @return the Security Header with the given role
	 */
	public SecurityHeader getSecurityHeaderByRole(String role) throws NoSecurityHeaderException {
		
		// Returns the first SecurityHeader whose role equals role exactly, skipping other header
		// types. role must not be null.
		Iterator iterator = headerElementList.iterator();
		while (iterator.hasNext()) {
			Object soapHeader = iterator.next();

			// look for SecurityHeaders 
			if (soapHeader instanceof SecurityHeader) {
				SecurityHeader securityHeader = (SecurityHeader) soapHeader;
				if (role.equals(securityHeader.getRole())){
					return securityHeader;
				}
			}
		}
		// No match throws instead of returning null; hasSecurityHeader can test first.
		IDMessage message = NoSecurityHeaderExceptionMessage.ID0100_NO_SECURITY_HEADER
		.create(role);
		throw new NoSecurityHeaderException(message,null);
	}

	/**
	 * Checks the WS-Security-Header for a Security header with the given role.
	 * 
	 * @param role
	 * @return true if a Security header with the given role is present
	 */
	public boolean hasSecurityHeader(String role) {
		Iterator iterator = headerElementList.iterator();
		while (iterator.hasNext()) {
			Object soapHeader = iterator.next();

			// look for SecurityHeaders 
			if (soapHeader instanceof SecurityHeader) {
				SecurityHeader securityHeader = (SecurityHeader) soapHeader;
				if (role.equals(securityHeader.getRole())){
					return true;
				}
			}
		}
		return false;	
	}

	public Iterator getHeaders() {

		return headerElementList.iterator();
	}

	// *************************************************************************
	// Security Processors Management

	public void addProcessor (WSProcessor processor){
		this.processorList.add(processor);
	}

	public Iterator getProcessors(){
		return this.processorList.iterator();
	}

	// *************************************************************************

	public Document getSoapDocument(){
		return this.soapDocument;
	}

	public Element getSecurityHeaderElement(){
		// The public form never removes the element from the document.
		return getSecurityHeaderElement(false);
	}
	
	private Element getSecurityHeaderElement(boolean removeSecurityHeader) {
		// Only SOAP 1.1 envelopes are recognised; any other envelope namespace yields null.
		String nsSOAPURL = "http://schemas.xmlsoap.org/soap/envelope/";
		String localEnvelope = "Envelope";
		String localHeader = "Header";
		String localSecurityHeader = "Security";

		NodeList nl = soapDocument.getElementsByTagNameNS(nsSOAPURL,
				localEnvelope);

		// No Envelope, or below no Header, yields null rather than an error.
		if (nl.getLength() == 0) {
			return null;
		}

		// get the Envelope element

		Element envelope = (Element) nl.item(0);

		// get the header element
		NodeList nlHeader = envelope.getElementsByTagNameNS(nsSOAPURL,
				localHeader);

		if (nlHeader.getLength() == 0) {
			return null;
		}

		// Only the first Header of the first Envelope is searched. getElementsByTagNameNS also
		// matches nested descendants.
		Element header = (Element) nlHeader.item(0);

		// Check all WSSE Namespace Versions
		Set ns = SecurityPolicyConstants.getWSSENamespaces();
		NodeList nlSecHeader = null;

		// Namespaces are tried in the set's iteration order. The first one with any Security
		// element wins, and the rest are not searched.
		Iterator it = ns.iterator();
		while (it.hasNext()) {
			String wsseNS = (String) it.next();
			if (nlSecHeader == null) {
				NodeList nlSth = header.getElementsByTagNameNS(
						wsseNS, localSecurityHeader);
				if (nlSth.getLength() != 0)
					nlSecHeader = nlSth;
			}
		}

		if (nlSecHeader == null)
			return null;

		// Get The first wsse:Security element from the header element
		

		Element wsseHeaderElement = (Element) nlSecHeader.item(0);

		// removeChild needs the element to be a direct child of Header; a nested match throws a
		// DOMException.
		if (removeSecurityHeader)
			header.removeChild(wsseHeaderElement);

		return wsseHeaderElement;
	}
	
	public AttachmentList getAttachments(){
		return this.attachments;		
	}

	public WSSecurityContext getSecurityContext(){
		return this.sctx;
	}
	
    /**
     * Turns a missing class into NoClassDefFoundError so the lookup can sit inside an expression
     * without a try block.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

}
