/*
 * Represents an encrypted key together with its cipher data, encryption method, key info, the list
 * of data it protects and a type string. EncryptedKeyElementObjectHandler.unmarshal creates
 * instances through a mapping utility and then attaches the DOM element they were read from.
 */
package com.sap.security.core.ws.xenc;

import com.sap.security.core.ws.dsig.KeyInfoElement;
import com.sap.security.core.ws.mapping.ExtendableReferenceableElement;

import org.w3c.dom.Element;

public class EncryptedKeyElement extends ExtendableReferenceableElement {

    private CipherDataElement cipherData;
    private EncryptionMethodElement encryptionMethod;
    private KeyInfoElement keyInfo;
    /**
     * The reference list names the encrypted data items that this key belongs to, as
     * DataReferenceElement entries.
     */
    private ReferenceListElement referenceList;
    private String type;
    /**
     * Holds the source DOM node; it stays null unless something calls setXmlElement, as the
     * unmarshal handler does.
     */
    private Element xmlElement;

    public CipherDataElement getCipherData() {return cipherData;}
    public EncryptionMethodElement getEncryptionMethod() {return encryptionMethod;}
    public KeyInfoElement getKeyInfo() {return keyInfo;}
    public ReferenceListElement getReferenceList() {return referenceList;}
    public String getType() {return type;}
    public void setCipherData(CipherDataElement cipherData) {this.cipherData = cipherData;}
    public void setEncryptionMethod(EncryptionMethodElement encryptionMethod) { this.encryptionMethod = encryptionMethod;}
    public void setKeyInfo(KeyInfoElement keyInfo) {this.keyInfo = keyInfo;}
    public void setReferenceList(ReferenceListElement referenceList) {this.referenceList = referenceList;}
    public void setType(String type) {this.type = type;}

    public Element getXmlElement() {return xmlElement;}
    public void setXmlElement(Element xmlElement) {this.xmlElement = xmlElement;}

}
