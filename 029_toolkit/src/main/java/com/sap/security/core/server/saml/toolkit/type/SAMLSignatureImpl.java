/*
 * Carries the key material for one XML signature and allows or refuses each accessor depending on
 * direction and verification state. An outgoing signature, the default, is a plain holder of
 * public key, private key and certificate. An incoming signature is created with setIncoming and
 * the received element. For it, callers may supply a public key or certificate before isValid, may
 * read them only after a completed verification, and may never touch the private key.
 */
package com.sap.security.core.server.saml.toolkit.type;

import com.sap.engine.lib.xml.signature.verifier.SignatureVerifier;
import com.sap.engine.lib.xml.signature.verifier.XMLVerifier;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitProcessException;
import com.sap.security.api.saml.toolkit.type.SAMLSignature;
import com.sap.security.core.server.util0.IDException;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Location;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import org.w3c.dom.Element;

public class SAMLSignatureImpl implements SAMLSignature {

	private static final Location LOCATION = Location.getLocation(SAMLSignatureImpl.class);
   /**
    * Set only through setIncoming and never cleared, so an instance cannot switch back to
    * outgoing.
    */
   private boolean _isIncominigSignature = false;
   private boolean _verificationDone = false;
   /**
    * Meaningful only once _verificationDone is true; it then caches the outcome of the single
    * completed verification.
    */
   private boolean _verificationResult;
   private PublicKey _publicKey;
   private PrivateKey _privateKey;
   private Certificate _certificate;
   private Element _signatureElement;

	/**
	 * For an incoming signature the key can be set only before verification, when it is handed to
	 * the verifier. Outgoing signatures accept it at any time.
	 */
	public void setPublicKey(PublicKey key) throws IllegalStateException{
   	if(_isIncominigSignature && _verificationDone) {
        	throw new IllegalStateException(((IDException)(new SAMLToolkitProcessException(SAMLToolkitMessage.ID0006_DSIG_WRONG_CALL_SEQUENCE.create(),null))).getLocalizedMessage());
      }
      _publicKey = key;
   }

   /**
    * For an incoming signature, reading before a completed verification throws. After a true
    * result this returns the key reported by the verifier; after a false result it returns the key
    * that was set.
    */
   public PublicKey getPublicKey() throws IllegalStateException{
   	if(_isIncominigSignature && !_verificationDone) {
        	throw new IllegalStateException(((IDException)(new SAMLToolkitProcessException(SAMLToolkitMessage.ID0006_DSIG_WRONG_CALL_SEQUENCE.create(),null))).getLocalizedMessage());
      }
      return _publicKey;
   }

	public void setPrivateKey(PrivateKey key) throws IllegalStateException{
   	if(_isIncominigSignature) {
  	    	throw new IllegalStateException(((IDException)(new SAMLToolkitProcessException(SAMLToolkitMessage.ID0007_DSIG_METHOD_NOT_AVAILABLE.create(),null))).getLocalizedMessage());
      }
      _privateKey = key;
   }

   public PrivateKey getPrivateKey() throws IllegalStateException{
   	if(_isIncominigSignature) {
      	throw new IllegalStateException(((IDException)(new SAMLToolkitProcessException(SAMLToolkitMessage.ID0007_DSIG_METHOD_NOT_AVAILABLE.create(),null))).getLocalizedMessage());
      }
      return _privateKey;
   }

   public void setCertificate(Certificate cert) throws IllegalStateException{
   	if(_isIncominigSignature && _verificationDone){
        	throw new IllegalStateException(((IDException)(new SAMLToolkitProcessException(SAMLToolkitMessage.ID0006_DSIG_WRONG_CALL_SEQUENCE.create(),null))).getLocalizedMessage());
      }
      _certificate = cert;
   }

   public Certificate getCertificate() throws IllegalStateException{
   	if(_isIncominigSignature && !_verificationDone){
       	throw new IllegalStateException(((IDException)(new SAMLToolkitProcessException(SAMLToolkitMessage.ID0006_DSIG_WRONG_CALL_SEQUENCE.create(),null))).getLocalizedMessage());
      }
      return _certificate;
	}

	public void setSignatureElement(Element xmlSig){
      _signatureElement = xmlSig;
   }

   public void setIncoming(){
   	_isIncominigSignature = true;
	}

   /**
    * Only allowed for incoming signatures. The first completed run verifies with whatever key or
    * certificate was supplied and caches the result, so later calls return it without verifying
    * again.
    */
   public boolean isValid() throws SAMLToolkitProcessException, IllegalStateException {
   	final String METHOD = "isValid";
    	LOCATION.entering(METHOD);
    	// check, if incoming signature
    	if(!_isIncominigSignature) {
       	// method is not allowed at outgoing XML signature
        	IllegalStateException exc = new IllegalStateException(((IDException)(new SAMLToolkitProcessException(SAMLToolkitMessage.ID0007_DSIG_METHOD_NOT_AVAILABLE.create(),null))).getLocalizedMessage());
        	LogUtil.exitMethodWithException(LOCATION,METHOD,exc);
         LOCATION.exiting();
			throw exc;
        }else{
        	// check, if already verified
         if(_verificationDone){
          	LOCATION.exiting(new Boolean(_verificationResult));
            return _verificationResult;
        	}
         // do real verification
         try{
         	XMLVerifier verifier = new SignatureVerifier(_signatureElement);
            if( _publicKey != null )
            	verifier.setPublicKey(_publicKey);

            if( _certificate != null )
					verifier.setCertificate(_certificate);

            // On a true result the key and certificate are replaced by those the verifier reports;
            // on false they keep the supplied values.
            _verificationResult = verifier.verify();
            // if signature is correct, try to get and save Key from XMLVerifier, too.
            if( _verificationResult == true ){
				_publicKey = verifier.getPublicKey();
				_certificate = verifier.getCertificate();
            }
            // set flag in order to skip repeated calls
            _verificationDone = true;
        }catch(Exception ex){
        	// Any exception from verification is wrapped with the signature element's name.
        	// _verificationDone stays false, so a later call tries again and the key and
        	// certificate setters stay open.
        	SAMLToolkitProcessException exc = new SAMLToolkitProcessException(SAMLToolkitMessage.ID0008_DSIG_VERIFICATION_EXCEPTION.create(_signatureElement.getNodeName()),ex);
        	LogUtil.exitMethodWithException(LOCATION,METHOD,exc);
         LOCATION.exiting();
			throw exc;
		}
	}
	return _verificationResult;
	}

}
