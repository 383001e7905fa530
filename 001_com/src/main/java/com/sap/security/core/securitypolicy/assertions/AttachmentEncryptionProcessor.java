package com.sap.security.core.securitypolicy.assertions;

import com.sap.engine.lib.jaxp.DocumentBuilderFactoryImpl;
import com.sap.engine.lib.xml.signature.SignatureException;
import com.sap.engine.lib.xml.signature.elements.GenericElement;
import com.sap.engine.lib.xml.signature.encryption.EncryptedKey;
import com.sap.engine.lib.xml.signature.encryption.EncryptedKeyGenerator;
import com.sap.engine.lib.xml.signature.encryption.XMLCryptor;
import com.sap.engine.lib.xml.signature.encryption.XMLEncryptor;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.ProcessMessage;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.ws.dsig.KeyInfoElement;
import com.sap.security.core.ws.dsig.RetrievalMethodElement;
import com.sap.security.core.ws.dsig.TransformElement;
import com.sap.security.core.ws.dsig.TransformsElement;
import com.sap.security.core.ws.mapping.WSMappingUtil;
import com.sap.security.core.ws.wss.AttachmentData;
import com.sap.security.core.ws.wss.WSProcessor;
import com.sap.security.core.ws.wss.WSSecurityDocument;
import com.sap.security.core.ws.wss.tokens.securitytoken.KeyIdentifierElement;
import com.sap.security.core.ws.wss.tokens.securitytoken.SecurityTokenReference;
import com.sap.security.core.ws.xenc.CipherDataElement;
import com.sap.security.core.ws.xenc.CipherReferenceElement;
import com.sap.security.core.ws.xenc.EncryptedDataElement;
import com.sap.security.core.ws.xenc.EncryptedKeyElement;
import com.sap.security.core.ws.xenc.EncryptionMethodElement;

import iaik.x509.X509Certificate;

import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Encrypts every listed attachment with one freshly generated symmetric key. That key is wrapped
 * for the certificate's public key in a single EncryptedKey, which every EncryptedData refers to.
 */
public class AttachmentEncryptionProcessor implements WSProcessor{
    /**
     * This default and any value set later must be one of the two URIs mapped in apply, or no key
     * generator can be chosen.
     */
    private String encryptionAlgorithm = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
    private X509Certificate certificate;
    private List attchmentIDList = new ArrayList();
    /**
     * This counter is shared by all instances. getID combines it with the current time, so IDs
     * stay distinct even within the same millisecond.
     */
    private static int ID = 0;


    public void apply(
        WSSecurityDocument securityDocument)
        throws ProcessException {

        // With nothing to encrypt, the document is left untouched and no key is generated.
        if(attchmentIDList.size() == 0)
        return;
        try{

            // get the constants from the document, the are located in the context
             SecurityPolicyConstants constants = securityDocument.getSecurityContext().getConstants();
             securityDocument.getSoapDocument();
            // get the security header element of the document
             Element securityHeaderElement = securityDocument.getSecurityHeaderElement();

            // Only the AES-128 and triple-DES URIs are mapped. Any other URI leaves keyAlg null,
            // getInstance fails, and the failure surfaces as the ProcessException below.
            String keyAlg = null;
            String symAlgURI = getEncryptionAlgorithm();
            // Map the algorithm URI from the xml encryption specification to the algorithm name for the java generator
            if ("http://www.w3.org/2001/04/xmlenc#aes128-cbc".equals(symAlgURI)){
                keyAlg = "AES";
            } else if ("http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(symAlgURI)){
                keyAlg = "DESede";
            }

            KeyGenerator keyGen = null;
            keyGen = KeyGenerator.getInstance(keyAlg);

            // Generate symmetric key to be the encryption key for the attachment
            Key symmetricKey = keyGen.generateKey();

            // Create encrypted key element - this element contains the symmetric key encrypted with the public key
            // of the certificate sent by the user of the API - "getCerificate".
            // The key can be decrypted only with the private key associated with it
            EncryptedKeyElement keyElement = createEncryptedKey(constants,symmetricKey, getCertificate());
            // generate ID for the encrypted key
            String keyID = getID("EK");
            // The ID must be set before encryptAttachment runs, because every RetrievalMethod is
            // built from it.
            keyElement.setId(keyID);

            // Add the encrypted key to the document security header before any other header element,
            // but after any other security element, such as signature, encrypted data or encrypted key
            Element securityHeader = securityDocument.getSecurityHeaderElement();
            WSMappingUtil mapping = SecurityPolicyConstants.getMappingUtilByNamespace(
                constants.WSSE_URI);
            NodeList childNodeList = securityHeader.getChildNodes();
            Node encryptedKeyTargetNode = null;
            // The indices count all child nodes, text nodes included. After the scan,
            // selectedIndex is the last non-security element before the first Signature,
            // EncryptedData or EncryptedKey, or -1 if none precedes it. With no such security
            // element, it is the last element. Example: for [Timestamp, Signature] it is 0, so the
            // key goes before Signature. For [Signature, Timestamp] it is -1, so the key goes
            // first.
            int selectedIndex = -1;
            // Find out what is the node in the childNodeList before which we should place the new keyElement element
              for (int i = childNodeList.getLength() - 1;i >= 0; i--)
              {
                  if (Node.ELEMENT_NODE == childNodeList.item(i).getNodeType())
                  {
                      Element currentElement = (Element) childNodeList.item(i);
                      if (!"Signature".equals(currentElement.getLocalName())||!"http://www.w3.org/2000/09/xmldsig#".equals(currentElement.getNamespaceURI()))  {
                          if (!("EncryptedData".equals(currentElement.getLocalName())) || !(SecurityPolicyConstants.XENC_URI.equals( (currentElement.getNamespaceURI() ) ))){
                              if (!("EncryptedKey".equals(currentElement.getLocalName())) || !(SecurityPolicyConstants.XENC_URI.equals( (currentElement.getNamespaceURI() ) ))){
                                  if (selectedIndex == -1){
                                      selectedIndex = i;
                                  }
                              }
                              else
                                  selectedIndex = -1;
                          }
                          else
                              selectedIndex = -1;
                      }
                      else
                          selectedIndex = -1;
                  }
            }
              // A selectedIndex of -1 targets item 0. An empty header gives a null first child,
              // and insertBefore with null appends.
              if (selectedIndex < (childNodeList.getLength() - 1))
                  encryptedKeyTargetNode = childNodeList.item(selectedIndex + 1);
              else
                  encryptedKeyTargetNode = securityHeaderElement.getFirstChild();

            // Marshal the keyElement into a placeholder element using the mapping utility,
            // then move the resulting nodes into the security header
            Element dummyKeyElement = securityHeader.getOwnerDocument().createElementNS(SecurityPolicyConstants.XENC_URI,"EncryptedKeyPlaceHolder");
            dummyKeyElement.getChildNodes();
            mapping.marshall(keyElement, dummyKeyElement, keyElement.getClass().getClassLoader());
            // Taking the last child and then inserting before the node just moved keeps the
            // marshalled order. Example: A,B are placed as A,B,target.
            while (dummyKeyElement.getChildNodes().getLength() > 0){
                Node copiedNode = dummyKeyElement.getLastChild();
                dummyKeyElement.removeChild(copiedNode);
                securityHeaderElement.insertBefore(copiedNode, encryptedKeyTargetNode);
                encryptedKeyTargetNode = copiedNode;
            }

            // get all the attachnment id-s required to be encrypted
            Iterator attachmentIdIterator = attchmentIDList.iterator();
            // Encrypt all attachements
            while(attachmentIdIterator.hasNext()){
                String attachmentID = (String) attachmentIdIterator.next();
                // Each list entry carries a leading character that is stripped for the lookup. An
                // empty entry throws, and the error is wrapped below.
                AttachmentData attachment =securityDocument.getAttachments().getAttachmentData(attachmentID.substring(1) );
                if(attachment==null){
                    IDMessage message=ProcessMessage.ID0600_CONFIDENTIALITY_APPLY_ERROR.create("No such attchment ",attachmentID);
                    // This exception is caught by the catch below and rewrapped as an ID0700
                    // error. Attachments earlier in the list, and the EncryptedKey, have already
                    // been written by then.
                    throw new ProcessException(message,null);
                }
                // The content ID must be set before encryptAttachment, which builds the
                // CipherReference URI from it.
                attachment.setContentID(attachmentID.substring(1));
                EncryptedDataElement ed = encryptAttachment(constants, attachment, symmetricKey, keyElement, symAlgURI);
                // add the encrypted data element to the security header
                mapping.marshall(ed,securityHeader, keyElement.getClass().getClassLoader());
            }
            } catch (Throwable t) {
              // Every failure, whether a bad algorithm, a null certificate or a missing
              // attachment, reaches the caller only as this ID0700 exception.
              throw new ProcessException(
                  ProcessMessage.ID0700_CONFIDENTIALITY_PROCESS_ERROR.create(
                      t.getClass().getName(),
                      t.getMessage()),
                  t);
          }

      }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }
    public void setEncryptionAlgorithm(String algorithm) {
        encryptionAlgorithm = algorithm;
    }

       public X509Certificate getCertificate() {
           return certificate;
    }
    public void setCertificate(X509Certificate certificate) {
       this.certificate = certificate;
    }

    /**
     * There is no duplicate check. An ID added twice is processed twice by apply.
     */
    public void addToEncryptionList(String attachmentId) {
        attchmentIDList.add( attachmentId);
    }

    public int getEncryptionListSize() {
        return attchmentIDList.size();
    }

    // generates id for the encrypted key
    private String getID(String preffix){
        AttachmentEncryptionProcessor.ID++;
        // Example: prefix "EK", time 1000 and counter 3 give "EK-1000-3".
        String idString = preffix +"-"+System.currentTimeMillis()+"-"+ AttachmentEncryptionProcessor.ID;
        return idString;
    }

    // this method encrypts an attachemnt with the symetric key;
    public EncryptedDataElement encryptAttachment(final SecurityPolicyConstants constants, AttachmentData data, Key symmetricKey, EncryptedKeyElement encryptedKeyElement, String symmetricKeyAlgorithm) throws SignatureException{
        // First encrypt the payload with the symmetric key
        XMLEncryptor enc = new XMLEncryptor();
        ((XMLCryptor)enc).setEncryptionKey(symmetricKey);
        // The plaintext payload is read here, before the payload is replaced at the end of this
        // method.
        byte[] encryptedData = enc.encryptRaw(data.getPayload(), symmetricKeyAlgorithm);

        // Create the elements in the DOM structure specified by the encryption specification
        CipherReferenceElement cr = new CipherReferenceElement();
        cr.setURI("#"+data.getContentID());
        TransformElement tr = new TransformElement();
        tr.setAlgorithm(constants.WSSE_SWA_ATTACHMENT_CONTENT_ONLY);
        TransformsElement trs = new TransformsElement();
        trs.addTransform(tr);
        cr.setTransforms(trs);
        CipherDataElement cd = new CipherDataElement();
        cd.setCipherReference(cr);
        EncryptionMethodElement em = new EncryptionMethodElement();
        em.setAlgorithm(symmetricKeyAlgorithm);
        RetrievalMethodElement rm = new RetrievalMethodElement();
        KeyInfoElement keyInfo = new KeyInfoElement();
        // This points at the EncryptedKey by ID, so the caller must have set that ID already.
        rm.setURI("#"+encryptedKeyElement.getId());
        rm.setType("http://www.w3.org/2001/04/xmlenc#EncryptedKey");
        keyInfo.setRetrievalMethod(rm);
        EncryptedDataElement ed = new EncryptedDataElement();
        // The original content type is recorded here, before the content type is overwritten with
        // application/octet-stream below.
        ed.setMimeType(data.getContentType());
        ed.setType(constants.WSSE_SWA_ATTACHMENT_CONTENT_ONLY);
        ed.setCipherData(cd);
        ed.setEncryptionMethod(em);
        ed.setKeyInfo(keyInfo);
        // change the mime type
        data.setContentType("application/octet-stream");
        // update payload
        data.setPayload(encryptedData);
        return ed;
    }


    // this method creates the encrypted key element
    public EncryptedKeyElement createEncryptedKey(
        final SecurityPolicyConstants constants,
        Key symmetricKey,
        X509Certificate certificate) throws FactoryConfigurationError,Exception {

// using a helper dom document to create the encrypted key, which will not be used in the final document;
// the returned element is created from the output of the mapping util
        Document doc = new DocumentBuilderFactoryImpl().newDocumentBuilder().newDocument();
        // generate the Key element
        EncryptedKeyGenerator ekg = new EncryptedKeyGenerator();
        ekg.init(doc.getDocumentElement());
        ekg.setType(null);
        EncryptedKey ek=
            ekg.getEncryptedKey(
                "http://www.w3.org/2001/04/xmlenc#rsa-1_5",
                certificate.getPublicKey(),
                symmetricKey);
// Create element using mapping util
        WSMappingUtil mapping = SecurityPolicyConstants.getMappingUtilByNamespace(
            constants.WSSE_URI);
        // The generated DOM is converted into the mapping element type so that apply can marshal
        // it into the header.
        EncryptedKeyElement ekElement = (EncryptedKeyElement) mapping.unmarshall(
            (Element) ((GenericElement)ek).getDomRepresentation(), EncryptedKeyElement.class
            .getClassLoader());

        KeyIdentifierElement kid = new KeyIdentifierElement(certificate,constants.WSSE_BASE64_BINARY_URI,constants.WSSE_SUBJECT_KEY_IDENTIFIER_URI);
        SecurityTokenReference str = new SecurityTokenReference();
        str.setKeyIdentifier(kid);
        KeyInfoElement ki = new KeyInfoElement();
        ki.setSecurityTokenReference(str);
        // KeyInfo is set after unmarshalling, so this certificate reference is the KeyInfo that
        // gets marshalled.
        ekElement.setKeyInfo(ki);
        return ekElement;
    }
}
