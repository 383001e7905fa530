/*
 * Bundles the parts of one encrypted-data entry: key info, cipher data, encryption method and the
 * id, type, encoding and MimeType strings. Each field is set and read independently through plain
 * accessors, with no cross-field checks or defaults, so callers must fill every part they later
 * read.
 */
package com.sap.security.core.ws.xenc;

import com.sap.security.core.ws.dsig.KeyInfoElement;
import com.sap.security.core.ws.mapping.ExtendableElement;

public class EncryptedDataElement extends ExtendableElement {

    private KeyInfoElement keyInfo;
    private String id;
    private String type;
    /**
     * The four string attributes are typed as fully qualified java.lang.String in their accessors,
     * which is the same type as the plain String fields.
     */
    private String encoding;
    private String MimeType;
    /**
     * Cipher data and encryption method are held by reference, so later changes to those objects
     * show through this one.
     */
    private CipherDataElement cipherData;
    private EncryptionMethodElement encryptionMethod;

    public java.lang.String getEncoding() {return encoding;}
    public java.lang.String getId() {return id;}
    public java.lang.String getMimeType() {return MimeType;}
    public java.lang.String getType() {return type;}

    public void setEncoding(java.lang.String encoding) {this.encoding = encoding;}
    public void setId(java.lang.String id) {this.id = id;}
    public void setMimeType(java.lang.String MimeType) {this.MimeType = MimeType;}
    public void setType(java.lang.String type) {this.type = type;}

    public KeyInfoElement getKeyInfo() {return keyInfo;}
    public void setKeyInfo(KeyInfoElement keyInfo) {this.keyInfo = keyInfo;}
    public CipherDataElement getCipherData() {return cipherData;}
    public void setCipherData(CipherDataElement cipherData) {this.cipherData = cipherData;}
    public EncryptionMethodElement getEncryptionMethod() {return encryptionMethod;}
    public void setEncryptionMethod(EncryptionMethodElement encryptionMethod) {this.encryptionMethod = encryptionMethod;}

}
