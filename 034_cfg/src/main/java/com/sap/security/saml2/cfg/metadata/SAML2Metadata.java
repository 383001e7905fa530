package com.sap.security.saml2.cfg.metadata;

import com.sap.security.saml2.cfg.exceptions.SAML2MetadataParseException;
import com.sap.security.saml2.lib.assertions.SAML2SignatureKeyInfoImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SignatureKeyInfo;
import com.sap.security.saml2.lib.jaxb.metadata.EntitiesDescriptorType;
import com.sap.security.saml2.lib.jaxb.metadata.EntityDescriptorType;
import com.sap.security.saml2.lib.jaxb.xmldsig.KeyInfoType;
import com.sap.security.saml2.lib.jaxb.xmldsig.SignatureType;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignature;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignatureManager;

import java.security.cert.Certificate;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Class used as a container for retrieved metadata. In case of successful retrieval the class allows to conduct checks for trusted provider, certificates etc.
 * 
 */
public class SAML2Metadata {
   
    private static final Logger logger = LoggerFactory.getLogger(SAML2Metadata.class);
    
    private String metadataId;
    private String rootEntityId;
    private boolean isSigned;
    private SAML2SignatureKeyInfo signatureKeyInfo;
    /** DOM representation of the metadata, lazily created and used for signature verification */
    private Element domForSecOperations;
    private String metadataXML;
    
    private List<SAML2MetadataTrustedProvider> metadataTrustedProviders;

    
    /**
     * Constructor - relies on the fact that Metadata provided is parsable by currently supported implementations
     * 
     * @param metadataXML
     *            Metadata that needs to be parsed. Metadata must be valid - parsing exceptions are used to invalidate the metadata.
     * @throws SAML2MetadataParseException
     */
    public SAML2Metadata(String metadataXML) throws SAML2MetadataParseException {
        this.metadataXML = metadataXML;
        
        //Parse metadata
        JAXBElement<?> metadataJAXB = SAML2MetadataParser.parseSAML2MetadataToJAXBElement(metadataXML);
        Object metadataInternalValue = metadataJAXB.getValue();
        
        //Retrieve basic data
        SignatureType signature = null;
        // Only an EntityDescriptor root yields a rootEntityId. An EntitiesDescriptor root leaves
        // it null, and any other root type leaves the id, the signature data and isSigned unset.
        if (metadataInternalValue instanceof EntityDescriptorType) {
            EntityDescriptorType castedMetadata = (EntityDescriptorType) metadataInternalValue;
            signature = castedMetadata.getSignature();            
            this.metadataId = castedMetadata.getID();
            this.rootEntityId = castedMetadata.getEntityID();
        } else if (metadataInternalValue instanceof EntitiesDescriptorType) {
            EntitiesDescriptorType castedMetadata = (EntitiesDescriptorType) metadataInternalValue;
            signature = castedMetadata.getSignature();
            this.metadataId = castedMetadata.getID();
        }
        
        //Retrieve signature data
        if (signature != null) {
            this.isSigned = true;
            KeyInfoType signatureKeyInfoJAXB = signature.getKeyInfo();
            // A signature without KeyInfo still counts as signed, but getSignatureKeyInfo then
            // returns null.
            if (signatureKeyInfoJAXB != null) {
                this.signatureKeyInfo = new SAML2SignatureKeyInfoImpl(signatureKeyInfoJAXB);
            }
        }
        
        //Retrieve trusted providers
        this.metadataTrustedProviders = SAML2MetadataParser.extractSAML2MetadataTrustedProviders(metadataJAXB);
        
    }

    
    /**
     * @return true for signed metadata, false otherwise
     */
    public boolean isSigned() {
        return isSigned;
    }
    
    /**
     * @return Signature KeyInfo in case when metadata is signed and contains KeyInfo, null otherwise
     */
    public SAML2SignatureKeyInfo getSignatureKeyInfo() {
        return signatureKeyInfo;
    }
    
    /**
     * Retrieves the entity ID from the root entity descriptor of the metadata. Returns null when the root element is an entities descriptor.
     * 
     * @return root entity ID
     */
    public String getRootEntityId() {
        return rootEntityId; 
    }
    
    
    /**
     * Retrieve all trusted providers, e.g. in case of signing certificates.
     * 
     * @return Trusted providers.
     */
    public List<SAML2MetadataTrustedProvider> getMetadataTrustedProviders() {
        return metadataTrustedProviders;
    }
    
    /**
     * Validates signature. Throws an exception if the metadata is not signed or the signature is not valid.
     * 
     * @param signerCert
     *              Certificate, which should be used for validation of signature.
     *              
     * @throws SAML2Exception
     */
    public void validateSignature(Certificate signerCert) throws SAML2Exception {
        // Unsigned metadata is refused outright, so a caller cannot mistake "nothing to verify"
        // for a successful check.
        if (!isSigned) {
            throw new SAML2Exception("The metadata is not signed.");
        }
        
        Element metadataElem;
        // DOM conversion is deferred until the first verification. Any failure, runtime exceptions
        // included, is wrapped so callers see only SAML2Exception.
        try {
            metadataElem = this.getDomForSecOperations();
        } catch (Exception e) {
            throw new SAML2Exception("Failed to check signature.", e);
        }
        XMLSignature xmlSignature = XMLSignatureManager.getXMLSignatureInstance();
        
        //Looking for id attribute in root element
        String idLocalName = null;
        String idNamespaceURI = null;
        // The root's ID attribute name and namespace are found by a case-insensitive match and
        // passed on. The first match wins. If none is found, both values stay null for verify.
        NamedNodeMap attributes = metadataElem.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr currentAttr = (Attr) attributes.item(i);
                if ("id".equalsIgnoreCase(currentAttr.getLocalName())) {
                    idLocalName = currentAttr.getLocalName();
                    idNamespaceURI = currentAttr.getNamespaceURI();
                    break;
                }
            }
        }        
        
        //Verification of signature
        if(xmlSignature.verify(metadataElem, signerCert, idLocalName, idNamespaceURI)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Signature for Metadata with Id: " + this.metadataId + " verified successfuly.");
            }
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("Signature verification for Metadata with Id: " + this.metadataId + " failed.");
            }
            throw new SAML2Exception("Signature not valid!");
        }
    }
    
    /**
     * The parsed DOM is cached, so repeated validations parse metadataXML only once. This method
     * is not synchronized.
     */
    private Element getDomForSecOperations() throws SAML2Exception {
        if (domForSecOperations != null) {
            return domForSecOperations;
        } else {
            Document internalDoc = SAML2Utils.transformXMLtoDOM(metadataXML);            
            domForSecOperations = internalDoc.getDocumentElement();
            return domForSecOperations;
        }

    }
}
