/*
 * Signs the references collected through addReference with the given SSF profile and places the
 * signature in the WS-Security header of a SOAP document. apply first inserts a placeholder
 * element into the header just ahead of any existing Signature, EncryptedData or EncryptedKey
 * child. It then lets SsfDataXML sign into that placeholder using exclusive canonicalization.
 * Finally it appends a wsse:SecurityTokenReference naming the certificate given by
 * certificateReferenceID and certificateReferenceType, so both must be set before apply is called.
 */
package com.sap.security.core.securitypolicy.assertions;

import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.ProcessMessage;
import com.sap.security.core.server.ssf.SsfDataXML;
import com.sap.security.core.server.ssf.SsfPabBasicImpl;
import com.sap.security.core.server.ssf.SsfProfileBasicImpl;
import com.sap.security.core.server.ssf.SsfRefXMLInfo;
import com.sap.security.core.server.ssf.SsfRefXMLList;
import com.sap.security.core.ws.wss.WSProcessor;
import com.sap.security.core.ws.wss.WSSecurityDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Signs the referenced parts of a SOAP message and places the Signature element in the security header.
 */
public class DSIGProcessor implements WSProcessor {

    /**
     * Holds the parts to sign. addReference only appends to it and nothing here clears it, so each
     * apply signs every reference added so far.
     */
    SsfRefXMLList refList = new SsfRefXMLList();
    SsfProfileBasicImpl ssfProfile = null;
    SsfPabBasicImpl ssfPabProfile = null;
    /**
     * Only stored and returned by the accessors; apply never reads it.
     */
    private String role = "soap:finalActor";
    private String certificateReferenceID = null;
    private String certificateReferenceType = null;

    public DSIGProcessor(SsfProfileBasicImpl ssfProfile, SecurityPolicyConstants constants) {
        // references are resolved through the wsu:Id attribute
        refList.setIdAttribute("Id", constants.WSU_URI);
        this.ssfProfile = ssfProfile;
    }

    /**
     * The reference is resolved through the wsu:Id attribute configured in the constructor.
     */
    public void addReference(SsfRefXMLInfo reference) {
        refList.add(reference);
    }

    public void apply(WSSecurityDocument securityDocument) throws ProcessException {

        try {
            Document soapDocument = securityDocument.getSoapDocument();

            SecurityPolicyConstants constants = securityDocument.getSecurityContext().getConstants();

            Element securityHeaderElement = securityDocument.getSecurityHeaderElement();

            // prepare DSigData
            SsfDataXML ssfDataXML = new SsfDataXML(soapDocument.getDocumentElement());

            // prepare empty Signature element that is replaced by the signing operation
            Element signatureReplacementElement = soapDocument.createElement("signature");

            // The scan runs backwards. Each Signature, EncryptedData or EncryptedKey child resets
            // selectedIndex, and any other element sets it only when it is unset. It therefore
            // ends at the last plain element before the first such child. Example: children [A, B,
            // Signature, C] give 3, then -1, then 1, so the placeholder goes before index 2, the
            // Signature.
            NodeList childNodeList = securityHeaderElement.getChildNodes();
            int selectedIndex = -1;
            for (int i = childNodeList.getLength() - 1; i >= 0; i--) {
                if (Node.ELEMENT_NODE == childNodeList.item(i).getNodeType()) {
                    Element currentElement = (Element) childNodeList.item(i);
                    if (("Signature".equals(currentElement.getLocalName())
                            && "http://www.w3.org/2000/09/xmldsig#".equals(currentElement.getNamespaceURI()))
                            || ("EncryptedData".equals(currentElement.getLocalName())
                            && constants.XENC_URI.equals(currentElement.getNamespaceURI()))
                            || ("EncryptedKey".equals(currentElement.getLocalName())
                            && SecurityPolicyConstants.XENC_URI.equals(currentElement.getNamespaceURI()))) {
                        // Signature, EncryptedData or EncryptedKey element
                        selectedIndex = -1;
                    } else {
                        // any other element
                        if (selectedIndex == -1) {
                            selectedIndex = i;
                        }
                    }
                }
            }
            // A value of -1 means a security element has no plain element before it, so the
            // placeholder is inserted before child 0. A header with no security element ends at
            // length-1, and an empty header ends at -1 with length 0; both cases fall through to
            // appendChild.
            if (selectedIndex < childNodeList.getLength() - 1) {
                // insert behind the selected element
                securityHeaderElement.insertBefore(signatureReplacementElement,
                                                   childNodeList.item(selectedIndex + 1));
            } else {
                securityHeaderElement.appendChild(signatureReplacementElement);
            }

            // sign
            ssfDataXML.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
            // Signs every reference in refList with ssfProfile into the placeholder. The
            // placeholder is already in the header here, which the KeyInfo lookup below depends
            // on.
            boolean result = ssfDataXML.sign(signatureReplacementElement, refList, ssfProfile, 0, false, false);
            // Runs only on success. The first ds:KeyInfo in document order under the header is
            // taken; if there is none, the resulting NullPointerException is caught below and
            // reported as an apply error.
            if (result) {
                // additionally add the certificate reference
                Element keyInfo = (Element) securityHeaderElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                                                         "KeyInfo").item(0);
                Element secTokenRef =
                    soapDocument.createElementNS(constants.WSSE_URI, "wsse:SecurityTokenReference");
                keyInfo.appendChild(secTokenRef);
                Element x509TokenRef =
                    soapDocument.createElementNS(constants.WSSE_URI, "wsse:Reference");
                // With certificateReferenceID "cert1" the URI becomes "#cert1", a same-document
                // fragment reference.
                x509TokenRef.setAttribute("URI",
                                          new StringBuffer().append("#").append(getCertificateReferenceID()).toString());
                x509TokenRef.setAttribute("ValueType", certificateReferenceType);
                secTokenRef.appendChild(x509TokenRef);

            }

            // This exception is thrown inside the try block, so the catch below wraps it again.
            // Callers see ID0100 with this ID0110 exception as its cause.
            if (result == false) {
                throw new ProcessException(ProcessMessage.ID0110_XML_DSIG_ERROR.create(), null);
            }
        } catch (Throwable ex) {
            // Every Throwable, including DOM errors and the ID0110 exception, becomes a
            // ProcessException that carries the original class name and message and keeps the
            // original as cause.
            ProcessException pe =
                new ProcessException(ProcessMessage.ID0100_XML_DSIG_APPLY_ERROR.create(ex.getClass().getName(),
                                                                                       ex.getMessage()),
                                     ex);
            throw pe;
        }

    }

    /**
     * @return Returns the certificateReferenceID.
     */
    public String getCertificateReferenceID() {
        return certificateReferenceID;
    }

    /**
     * @param certificateReferenceID
     *            The certificateReferenceID to set.
     */
    public void setCertificateReferenceID(String certificateReferenceID) {
        this.certificateReferenceID = certificateReferenceID;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setCertificateReferenceType(String certificateReferenceType) {
        this.certificateReferenceType = certificateReferenceType;
    }

}
