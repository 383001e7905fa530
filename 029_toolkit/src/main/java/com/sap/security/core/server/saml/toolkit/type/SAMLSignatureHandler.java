/*
 * Binds a SAML XML signature during marshalling and unmarshalling. On output it reads the keys and
 * certificate from a SAMLSignature, builds an enveloped RSA-SHA1 signature over the element being
 * written, and returns the signature element. On input it only wraps the received signature
 * element in a SAMLSignatureImpl marked as incoming, so verification waits until the caller asks
 * whether it is valid.
 */
package com.sap.security.core.server.saml.toolkit.type;

import com.sap.engine.lib.xml.signature.SignatureException;
import com.sap.engine.lib.xml.signature.generator.SignatureGenerator;
import com.sap.engine.lib.xml.signature.generator.XMLSigner;
import com.sap.engine.lib.xml.signature.transform.Transformation;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitProcessException;
import com.sap.security.api.saml.toolkit.type.SAMLSignature;
import com.sap.security.core.server.xmlbind.ExternalObjectHandler;
import com.sap.tc.logging.Location;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SAMLSignatureHandler implements ExternalObjectHandler {

	private static final Location LOCATION = Location.getLocation(SAMLSignatureHandler.class);
	
	/**
	 * When primitivesExist is false, nothing is generated and null is returned. Otherwise the
	 * context node must be an Element named Assertion, Request or Response that carries a
	 * non-empty ID attribute.
	 */
	public Element marshal(Object obj, Node contextNode, boolean primitivesExist) throws SAMLToolkitProcessException, SignatureException{

		final String METHOD = "marshal";
		LOCATION.entering(METHOD,new Object[]{( obj != null ? obj.getClass().getName() : "null" ), ( contextNode != null ? contextNode.getNodeName() : "null" ), new Boolean(primitivesExist)});
		// SAMLSignature is only relevant at marshalling outgoing signature
		// that's the reason why the signature must be generated at that point
		if(primitivesExist){
				SAMLSignature sig;
				try{
					sig = (SAMLSignature)obj;
				}catch(ClassCastException ex){
					throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0009_DSIG_HANDLER_WRONG_OBJECT.create(this.getClass().getName(),SAMLSignature.class.getName(),obj.getClass().getName()),ex);
				}

				PublicKey pk = sig.getPublicKey();
				PrivateKey prk = sig.getPrivateKey();
				Certificate cert = sig.getCertificate();

            // create XMLSigner
           XMLSigner signer = new SignatureGenerator();

           	// set private key, if setting has been done
            if( prk != null )    signer.setPrivateKey(prk);

            // set public key as KeyInfo, if setting has been done
            if( pk != null ) signer.setPublicKey(pk);

            // set certificate as KeyInfo, if setting has been done
            if( cert != null ) signer.setCertificate(cert);

            // set signature and canonicalization algorithms
            signer.setSignatureAlgorithmURI("http://www.w3.org/2000/09/xmldsig#rsa-sha1");
            signer.setCanonicalizationAlgorithm("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");

            String nodeName = contextNode.getNodeName();
				String localName = contextNode.getLocalName();
				String idAttribute = null;
				// The ID attribute is chosen from the local name, so a prefixed element such as
				// saml:Assertion still maps to AssertionID.
				if("Assertion".equals(localName)) idAttribute = "AssertionID";
				else if("Request".equals(localName)) idAttribute = "RequestID";
				else if("Response".equals(localName)) idAttribute = "ResponseID";
				else {
					throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0010_DSIG_ELEMENT_NOT_SUPPORTED.create(nodeName),null);
				}

				String idValue = ((Element)contextNode).getAttribute(idAttribute);
				// DOM getAttribute returns an empty string for an absent attribute, so the length
				// test is what catches a missing ID.
				if(idValue == null || idValue.length() == 0){
					throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0011_DSIG_SIGNED_ELEMENT_NO_ID.create(contextNode.getNodeName(),idAttribute),null);
				}

				// With the empty reference URI the whole document is the input, and this filter
				// keeps only nodes that are, or lie inside, the element with this qualified name
				// and ID. For saml:Assertion with AssertionID abc it reads
				// ancestor-or-self::node()[name()="saml:Assertion"][attribute::AssertionID="abc"].
				// The qualified nodeName is used because name() compares prefixed names.
				String xpath = "ancestor-or-self::node()[name()=\"" + nodeName + "\"][attribute::" + idAttribute + "=\"" + idValue + "\"]";
				Transformation t1 = Transformation.getInstance("http://www.w3.org/TR/1999/REC-xpath-19991116",new Object[]{xpath, null});
				// The enveloped-signature transform then removes the signature element from the
				// digested content.
				Transformation t2 = Transformation.getInstance("http://www.w3.org/2000/09/xmldsig#enveloped-signature", null);
				signer.addReference("", new Transformation[]{t1, t2}, "http://www.w3.org/2000/09/xmldsig#sha1");
				Node xmlSig = signer.generate((Element)contextNode);
				if(xmlSig == null){
					throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0012_DSIG_NOT_GENERATED.create(contextNode.getNodeName()),null);
				}

 				LOCATION.exiting(xmlSig.getNodeName());

				return (Element)xmlSig;
		}
		return null;
	}

   /**
    * Does no verification here. Marking the result incoming blocks private-key access and makes
    * isValid usable on it.
    */
   public Object unmarshal(Element xmlSig, Object contextObject) throws Exception {
		SAMLSignatureImpl result = new SAMLSignatureImpl();
      result.setIncoming();
      result.setSignatureElement(xmlSig);
      return result;
   }
}
