/*
 * Records an encryption algorithm identifier as a plain mutable string, unchecked.
 */
package com.sap.security.core.ws.xenc;

import com.sap.security.core.ws.mapping.ExtendableReferenceableElement;

public class EncryptionMethodElement extends ExtendableReferenceableElement{

	private String algorithm;
	
	public String getAlgorithm(){  return algorithm;}
	
	public void setAlgorithm(String algorithm) { this.algorithm = algorithm;}
	
}
