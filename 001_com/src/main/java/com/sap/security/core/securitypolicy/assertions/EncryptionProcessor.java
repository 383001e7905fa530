/*
 * Encrypts the references in ssfRefXMLList for the recipients in ssfSigRcpList and places the
 * produced key elements in the WS-Security header. apply lets SsfDataXML write its output into a
 * temporary element appended to the header. It then replaces each ds:KeyName whose text equals a
 * recipient certificate's subject DN with a wsse:SecurityTokenReference built from the subject key
 * identifier, and strips a lone KeyInfo from each EncryptedData in the document. Last, it moves
 * the temporary element's children, in their original order, ahead of the first existing
 * Signature, EncryptedData or EncryptedKey child, or to the start of the header if there is none.
 * Both lists must be set through their setters before apply.
 */
package com.sap.security.core.securitypolicy.assertions;

import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.ProcessMessage;
import com.sap.security.core.server.ssf.SsfDataXML;
import com.sap.security.core.server.ssf.SsfRefXMLList;
import com.sap.security.core.server.ssf.SsfSigRcpInfo;
import com.sap.security.core.server.ssf.SsfSigRcpList;
import com.sap.security.core.ws.mapping.WSMappingUtil;
import com.sap.security.core.ws.wss.WSProcessor;
import com.sap.security.core.ws.wss.WSSecurityDocument;
import com.sap.security.core.ws.wss.tokens.securitytoken.KeyIdentifierElement;
import com.sap.security.core.ws.wss.tokens.securitytoken.SecurityTokenReference;

import iaik.x509.X509Certificate;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Encrypts the referenced parts of a SOAP message for the configured recipients.
 *
 */
public class EncryptionProcessor implements WSProcessor {

    /**
     * The default is the XML Encryption Triple DES CBC URI. It is passed unchanged to encrypt and
     * reported in the failure message.
     */
    private String encryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
    /**
     * Passed to encrypt; the certificates in this list are also matched against KeyName text after
     * encryption.
     */
    private SsfSigRcpList ssfSigRcpList = null;
    private SsfRefXMLList ssfRefXMLList = null;

    /**
     * Encrypts the referenced elements and places the EncryptedKey elements in the security header.
     */
    public void apply(WSSecurityDocument wsdoc) throws ProcessException {
        try {
            SecurityPolicyConstants constants = wsdoc.getSecurityContext().getConstants();
            Document soapDocument = wsdoc.getSoapDocument();
            Element securityHeaderElement = wsdoc.getSecurityHeaderElement();

            // encrypt to an empty dummy element first, which is
            // deleted after the encryption operation
            Element dummyKeyElement = soapDocument.createElement("dummyKeyElement");
            // It is appended last, so the position scan below sees it as the final child. Being
            // neither a Signature nor an encryption element, it counts as a plain element there.
            securityHeaderElement.appendChild(dummyKeyElement);

            SsfDataXML ssfDataXML = new SsfDataXML(soapDocument.getDocumentElement());
            // encrypt writes its key elements into dummyKeyElement. The later EncryptedData
            // cleanup, however, searches the whole document, not just this element.
            boolean result =
                ssfDataXML.encrypt(dummyKeyElement, ssfRefXMLList, ssfSigRcpList, null, encryptionAlgorithm);

            // Thrown inside the try block, so the catch below wraps it as ID0700 with this
            // exception as its cause.
            if (result == false) {

                throw new ProcessException(
                        ProcessMessage.ID0710_CONFIDENTIALITY_CREATE_ERROR.create(encryptionAlgorithm,
                                                                                  ssfSigRcpList,
                                                                                  ssfRefXMLList),
                        null);
            }

            {
                // replace keyname references
                // specify the used key for this element by using
                // securitytokenreference->keyidentifier with
                // referenced x509 certificate
                NodeList keyNameNL =
                    dummyKeyElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                           "KeyName");
                // getElementsByTagNameNS returns a live list. Walking it backwards keeps the
                // indices of unvisited KeyName elements valid while matched ones are removed.
                for (int i = keyNameNL.getLength() - 1; i >= 0; i--) {
                    Element keyNameElement = (Element)keyNameNL.item(i);
                    String keyName = null;
                    NodeList keyNameChildrenNodeList = keyNameElement.getChildNodes();
                    // Only Text children count. When there are several, the last one wins rather
                    // than their concatenation.
                    for (int j = 0; j < keyNameChildrenNodeList.getLength(); j++) {
                        Node childNode = keyNameChildrenNodeList.item(j);
                        if (childNode instanceof Text) {
                            keyName = childNode.getNodeValue();
                        }
                    }
                    // A KeyName with no Text child is left unchanged.
                    if (keyName != null) {
                        for (int j = 0; j < ssfSigRcpList.size(); j++) {
                            SsfSigRcpInfo rcpInfo = ssfSigRcpList.get(j);
                            // Matching is exact string equality with the certificate's subject DN
                            // name; a KeyName that matches no recipient stays in place.
                            if (rcpInfo.cert.getSubjectDN().getName().equals(keyName)) {
                                // reference the X509 certificate through its subject key identifier
                                KeyIdentifierElement keyIdentifier = new KeyIdentifierElement((X509Certificate)rcpInfo.cert,
                                                                                              constants.WSSE_BASE64_BINARY_URI,
                                                                                              constants.WSSE_SUBJECT_KEY_IDENTIFIER_URI);
                                SecurityTokenReference securityTokenReference =
                                    new SecurityTokenReference();
                                securityTokenReference.setKeyIdentifier(keyIdentifier);
                                // obtain the mapping util itself
                                WSMappingUtil util =
                                    SecurityPolicyConstants.getMappingUtilByNamespace(constants.WSSE_URI);
                                // marshall the securitytokenreference token
                                // into the parent of the KeyName element
                                util.marshall(securityTokenReference,
                                              keyNameElement.getParentNode(),
                                              EncryptionProcessor.class.getClassLoader());
                                // Marshalling happens before the removal, while keyNameElement is
                                // still attached, so both calls reach the same parent.
                                keyNameElement.getParentNode().removeChild(keyNameElement);
                            }
                        }
                    }
                }
                // remove a remaining single KeyInfo of an EncryptedData element
                NodeList encryptedDataNL =
                    soapDocument.getDocumentElement().getElementsByTagNameNS(SecurityPolicyConstants.XENC_URI,
                                                                             "EncryptedData");
                // The list covers every EncryptedData in the document, including those outside the
                // header. Only an element with exactly one ds:KeyInfo descendant loses it;
                // elements with zero or several keep theirs.
                for (int i = 0; i < encryptedDataNL.getLength(); i++) {
                    Element encryptedDataElement = (Element)encryptedDataNL.item(i);
                    NodeList keyInfoNL =
                        encryptedDataElement.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                                    "KeyInfo");
                    if (keyInfoNL.getLength() == 1) {
                        encryptedDataElement.removeChild(keyInfoNL.item(0));
                    }
                }

            }

            // find the position for the new elements relative to existing
            // Signature and encryption elements
            Node refNode = null;
            // Scanning backwards, each Signature, EncryptedData or EncryptedKey child resets
            // selectedIndex, and any other element sets it only when it is unset. It ends at the
            // last plain element before the first such child, or at the last element overall when
            // no such child exists.
            NodeList childNodeList = securityHeaderElement.getChildNodes();
            int selectedIndex = -1;
            for (int i = childNodeList.getLength() - 1; i >= 0; i--) {
                if (Node.ELEMENT_NODE == childNodeList.item(i).getNodeType()) {
                    Element currentElement = (Element)childNodeList.item(i);
                    if (("Signature".equals(currentElement.getLocalName()) &&
                         "http://www.w3.org/2000/09/xmldsig#".equals(currentElement.getNamespaceURI())) ||
                        ("EncryptedData".equals(currentElement.getLocalName()) &&
                         constants.XENC_URI.equals(currentElement.getNamespaceURI())) ||
                        ("EncryptedKey".equals(currentElement.getLocalName()) &&
                         SecurityPolicyConstants.XENC_URI.equals(currentElement.getNamespaceURI()))) {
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
            // With no security element, the dummy is last and makes selectedIndex equal length-1,
            // so the new elements go to the start of the header. Examples: [A, Signature, dummy]
            // gives 2, -1, 0, so refNode is the Signature; [Signature, dummy] gives -1, so refNode
            // is child 0, the Signature; [A, dummy] gives 1, equal to length-1, so refNode is A.
            if (selectedIndex < childNodeList.getLength() - 1) {
                refNode = childNodeList.item(selectedIndex + 1);
            } else {
                refNode = securityHeaderElement.getFirstChild();
            }

            NodeList dummyKeyElementNl = dummyKeyElement.getChildNodes();
            // move new elements to their place in the security header
            while (dummyKeyElement.getChildNodes().getLength() > 0) {
                // Each pass moves the last remaining child in front of the node moved before it,
                // which keeps the original order. Example: children K1, K2 become K1, K2, refNode.
                Node copiedNode = dummyKeyElement.getLastChild();
                dummyKeyElement.removeChild(copiedNode);
                securityHeaderElement.insertBefore(copiedNode, refNode);
                refNode = copiedNode;
            }
            // delete now empty element
            securityHeaderElement.removeChild(dummyKeyElement);
        } catch (Throwable ex) {
            // Every Throwable ends up here with the original as cause, including the ID0710
            // exception and failures of the DOM or marshalling calls.
            throw new ProcessException(
                ProcessMessage.ID0700_CONFIDENTIALITY_PROCESS_ERROR.create(ex.getClass().getName(),
                                                                           ex.getMessage()),
                ex);
        }
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public SsfRefXMLList getSsfRefXMLList() {
        return ssfRefXMLList;
    }

    public void setSsfRefXMLList(SsfRefXMLList ssfRefXMLList) {
        this.ssfRefXMLList = ssfRefXMLList;
    }

    public SsfSigRcpList getSsfSigRcpList() {
        return ssfSigRcpList;
    }

    /**
     * apply passes this list to encrypt and calls size on it in the KeyName loop, so it must be
     * set before apply.
     */
    public void setSsfSigRcpList(SsfSigRcpList ssfSigRcpList) {
        this.ssfSigRcpList = ssfSigRcpList;
    }

}
