/*
 * Models the WS-Security header for one SOAP role as an element object: a username token plus
 * lists of binary security tokens, signatures, encrypted keys, timestamps and extra elements.
 * Callers fill it through the add and set methods and read the lists back as iterators.
 * WSSecurityDocument unmarshals one from the wsse:Security element and later finds it by role.
 * Binary tokens are matched by fingerprint, and getBinarySecurityTokenID serves as the lookup that
 * addBinarySecurityToken uses to skip duplicates.
 */
package com.sap.security.core.ws.wss;

import com.sap.security.core.ws.dsig.SignatureElement;
import com.sap.security.core.ws.mapping.ExtendableReferenceableElement;
import com.sap.security.core.ws.wss.tokens.securitytoken.BinarySecurityToken;
import com.sap.security.core.ws.wss.tokens.securitytoken.UsernameToken;
import com.sap.security.core.ws.wss.tokens.timestamp.Timestamp;
import com.sap.security.core.ws.xenc.EncryptedKeyElement;

import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

public class SecurityHeader extends ExtendableReferenceableElement implements WSSSOAPHeader{

    /**
     * Shared by all instances and returned by getType to identify this header kind.
     */
    public static String TYPE = "Security"; //$NON-NLS-1$
    /**
     * Default role when none is set; WSSecurityDocument.getSecurityHeaderByRole matches roles
     * against this value with equals.
     */
    private String role = "soap:finalActor"; //$NON-NLS-1$

    private UsernameToken usernameToken;
    //multiple
    private java.util.List binarySecurityTokensList = new java.util.ArrayList();
    //multiple
    private java.util.List anyElementList = new java.util.ArrayList();
    private String mustUnderstand = "1"; //$NON-NLS-1$
    //multiple
    private java.util.List encryptedKeyElementList = new java.util.ArrayList(); 
    // multiple
    private java.util.List timestampList = new java.util.ArrayList();
    
    java.util.List signatureElementList  = new java.util.ArrayList();
    
    /**
     * Static, so the sequence continues across all SecurityHeader instances rather than restarting
     * for each header.
     */
    private static int guidID = 0;

    public SecurityHeader() {
            signatureElementList  =  new java.util.ArrayList();
    }

    public String getRole(){
        return this.role;
    }

    public UsernameToken getUsernameToken(){
        return this.usernameToken;
    }

    public void setRole(String role){
        this.role = role;
    }

    public void setUsernameToken(UsernameToken usernameToken){
        this.usernameToken = usernameToken;
    }

    public String getType(){
        return TYPE;
    }

    public Iterator getBinarySecurityTokens(){
        return binarySecurityTokensList.iterator();
    }
    
    /**
     * Linear search by id, where the first match wins and null means no match. The id must be
     * non-null because id.equals is called on it.
     */
    public BinarySecurityToken getBinarySecurityTokenbyID(String id){
    	Iterator it = binarySecurityTokensList.iterator();
    	while (it.hasNext()) {
			BinarySecurityToken token = (BinarySecurityToken) it.next();
			if (id.equals(token.getId())){
			   	return token;
				}
		}
		return null;
    }

	/**
	 * This method tries to add a BinarySecurityToken to this SecurityHeader. If
	 * the Token is already defined in this Security Header, nothing will be done.
	 * 
	 * Comparing the existence of the Token if will be done based on the
	 * fingerprint of the token
	 * 
	 * @param binarySecurityToken
	 *            the token to check and be added if not existing..
	 * @throws NoSuchAlgorithmException
	 */
    public void addBinarySecurityToken (BinarySecurityToken binarySecurityToken) throws NoSuchAlgorithmException{

    	// only add the BinarySecurityToken element if it is not already defined by this
        // SecurityHeader

        if (getBinarySecurityTokenID(binarySecurityToken) == null)
            binarySecurityTokensList.add(binarySecurityToken);
    }
    
    /**
     * Compares fingerprints rather than ids or object identity, so a token with equal content
     * stored under another id still counts as present. For example, if a stored token has id X1
     * and the same fingerprint as the argument, this returns X1 and addBinarySecurityToken adds
     * nothing. Fingerprint failures surface as NoSuchAlgorithmException.
     */
    public String getBinarySecurityTokenID(BinarySecurityToken binarySecurityToken) throws NoSuchAlgorithmException{
        Iterator it = binarySecurityTokensList.iterator();
        
        while (it.hasNext()) {
            BinarySecurityToken token=(BinarySecurityToken)it.next();
            if (token.getFingerprint().equals(binarySecurityToken.getFingerprint())
            ){
                return token.getId();
            }
        }
        return null;
    }

    public Iterator getSignatures(){
        return signatureElementList.iterator();
    }

    public void addSignature(SignatureElement signatureElement){
        signatureElementList.add(signatureElement);
    }

    /**
     * Each call returns the fixed prefix followed by the current counter, then advances the
     * counter, so successive calls end in 0, 1, 2. The counter moves even if the result is
     * discarded.
     */
    public String getGUID(){
        return "sap-"+(guidID++); //$NON-NLS-1$
    }

    public void addAnyElment(Object any){
        anyElementList.add(any);
    }

    public Iterator getAnyElements(){
        return null;
    }

    public String getMustUnderstand(){
        return this.mustUnderstand;
    }

    public void setMustUnderstand(String mustUnderstand){
        this.mustUnderstand = mustUnderstand;
    }
    
    public void addEncryptedKey(EncryptedKeyElement encryptedKey){
        encryptedKeyElementList.add(encryptedKey);
    }

    public Iterator getEncryptedKeys(){
        return encryptedKeyElementList.iterator();
    }
    
    public void addTimestamp(Timestamp timestamp){
        timestampList.add(timestamp);
    }

    public Iterator getTimestamps(){
        return timestampList.iterator();
    }




}
