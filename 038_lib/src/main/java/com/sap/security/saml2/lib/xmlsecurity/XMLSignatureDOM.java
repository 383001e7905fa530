/*
 * Creates and checks enveloped XML signatures over DOM elements. Every public sign overload
 * rejects a null output, wraps the Writer or OutputStream in a StreamResult and delegates to the
 * private sign, using the attribute name "ID" when none is given. The private sign fills the first
 * existing Signature element under the parent with a signature over the element referenced by
 * refId, then writes the whole parent to the output. verify first runs CertificateVerifier on the
 * certificate, then requires exactly one direct Signature child. It checks that signature with the
 * certificate's public key and accepts it only if one of its references points to the parent's own
 * ID. The two static helpers translate between digest and signature algorithm URIs.
 */
package com.sap.security.saml2.lib.xmlsecurity;

import com.sap.engine.lib.xml.signature.elements.Reference;
import com.sap.engine.lib.xml.signature.generator.SignatureGenerator;
import com.sap.engine.lib.xml.signature.transform.Transformation;
import com.sap.engine.lib.xml.signature.transform.TransformationFactory;
import com.sap.engine.lib.xml.signature.verifier.SignatureVerifier;
import com.sap.engine.lib.xml.signature.verifier.XMLVerifier;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.tc.logging.Location;

import java.io.OutputStream;
import java.io.Writer;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;

import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XMLSignatureDOM implements XMLSignature {
	
	/**
	 * Attribute name used when the caller gives none: when signing it resolves '#id' references,
	 * and when verifying it locates the parent's ID.
	 */
	private static final String DEFAULT_ID_ATTRIBUTE = "ID";
	private static final Location LOCATION = Location.getLocation(XMLSignatureDOM.class);
	
	/**
	 * Overloads without a trailing algorithm argument pass null, which the private sign turns into
	 * a SHA-1 digest.
	 */
	public String sign(Element parent, String refId, PrivateKey prKey, Certificate cert, Writer result ) throws SAML2Exception {
		
		if (result == null) {
			throw new SAML2Exception("Invalid result Writer: "+result);
		}
		
		StreamResult stream = new StreamResult(result);
		
		return sign(parent, DEFAULT_ID_ATTRIBUTE, refId, prKey, cert, stream, null);
		
	}

	public String sign(Element parent, String idAttributeName, String refId, PrivateKey prKey, Certificate cert, Writer result) throws SAML2Exception {
		
		if (result == null) {
			throw new SAML2Exception("Invalid result Writer: "+result);
		}
		
		StreamResult stream = new StreamResult(result);
		return sign(parent, idAttributeName,refId, prKey, cert, stream, null);
	}

	public String sign(Element parent, String refId, PrivateKey prKey, Certificate cert, OutputStream result) throws SAML2Exception {
		if (result == null) {
			throw new SAML2Exception("Invalid result OutputStream: "+result);
		}
		
		StreamResult stream = new StreamResult(result);
		return sign(parent, DEFAULT_ID_ATTRIBUTE,refId, prKey, cert, stream, null);
	}

	public String sign(Element parent, String idAttributeName, String refId, PrivateKey prKey, Certificate cert, OutputStream result) throws SAML2Exception {
		if (result == null) {
			throw new SAML2Exception("Invalid result OutputStream: "+result);
		}
		
		StreamResult stream = new StreamResult(result);
		return sign(parent,idAttributeName,refId, prKey, cert, stream, null);
	}

	/**
	 * The value passed as signatureAlgorithm arrives in the private sign as its digest algorithm
	 * URI. The signature method is then derived from it and the key type, so xmlenc#sha256 with an
	 * RSA key gives rsa-sha256.
	 */
	public String sign(Element parent, String refId, PrivateKey prKey, Certificate cert, Writer result, String signatureAlgorithm) throws SAML2Exception {
		if (result == null) {
			throw new SAML2Exception("Invalid result Writer: "+result);
		}		
		StreamResult stream = new StreamResult(result);		
		return sign(parent, DEFAULT_ID_ATTRIBUTE, refId, prKey, cert, stream, signatureAlgorithm);
	}

	public String sign(Element parent, String idAttributeName, String refId, PrivateKey prKey, Certificate cert, Writer result, String signatureAlgorithm) throws SAML2Exception {
		if (result == null) {
			throw new SAML2Exception("Invalid result Writer: "+result);
		}		
		StreamResult stream = new StreamResult(result);		
		return sign(parent, idAttributeName,refId, prKey, cert, stream, signatureAlgorithm);
	}

	public String sign(Element parent, String refId, PrivateKey prKey, Certificate cert, OutputStream result, String signatureAlgorithm) throws SAML2Exception {
		if (result == null) {
			throw new SAML2Exception("Invalid result OutputStream: "+result);
		}		
		StreamResult stream = new StreamResult(result);		
		return sign(parent, DEFAULT_ID_ATTRIBUTE,refId, prKey, cert, stream, signatureAlgorithm);
	}

	public String sign(Element parent, String idAttributeName, String refId, PrivateKey prKey, Certificate cert, OutputStream result, String signatureAlgorithm) throws SAML2Exception {
		if (result == null) {
			throw new SAML2Exception("Invalid result OutputStream: "+result);
		}		
		StreamResult stream = new StreamResult(result);		
		return sign(parent, idAttributeName,refId, prKey, cert, stream, signatureAlgorithm);
	}



	

	/**
	 * Uses the default "ID" attribute with no namespace.
	 */
	public boolean verify(Element parent, Certificate cert) throws SAML2Exception {
		return verify(parent, cert, null, null);
	}

	public boolean verify(Element parent, Certificate cert, String idAttributeLocalName, String idAttributeNS) throws SAML2Exception {

		if (cert == null) {
			throw new SAML2Exception("Certificate used to validate the signature cannot be null");
		}

		if (parent == null) {
			throw new SAML2Exception("Null element cannot be validated");
		}
		
		if (LOCATION.beDebug()) {
			LOCATION.debugT("Certificate used to validate the signature: "+cert);
		}
		
		// The certificate's validity period and revocation status are checked before any XML is
		// examined. A certificate rejected here throws even when the signature itself would
		// verify.
		CertificateVerifier.getInstance().verifyCertificate(cert);
		
		try {
			// Only direct children are scanned, so a Signature nested deeper, for example inside a
			// child element, does not count for this parent.
			NodeList nl = parent.getChildNodes();
			ArrayList<Element> signatures = new ArrayList<Element>();

			for (int i=0;i<nl.getLength();i++) {
				Node node = nl.item(i);
				if (node instanceof Element) {
					Element element = (Element) node;
					if ("http://www.w3.org/2000/09/xmldsig#".equals(element.getNamespaceURI()) && "Signature".equals(element.getLocalName())) {
						if (LOCATION.beDebug()) {
							LOCATION.debugT("Found signature {0}:{1}",new Object[]{signatures.size(),SAML2Utils.transformDOMForTrace(element)});
						}
						signatures.add(element);
					}
				}
			}

			// Zero signatures and several signatures are both rejected, so the signature that is
			// checked is the only one directly on the element.
			if (signatures.size() != 1) {
				if (LOCATION.beDebug()) {
					LOCATION.debugT("There is no unique signature in element:{0}",new Object[] {SAML2Utils.transformDOMForTrace(parent)});
				}
				throw new SAML2Exception("There is no unique signature in element:"+parent.getLocalName());
			}

			XMLVerifier verifier = new SignatureVerifier(signatures.get(0));
			verifier.setCertificate(cert);
			verifier.setPublicKey(cert.getPublicKey());

			// When no local name is given, any supplied namespace is dropped too, so the default
			// is "ID" with no namespace.
			if (idAttributeLocalName == null) {
				idAttributeLocalName = DEFAULT_ID_ATTRIBUTE;
				idAttributeNS = null;
			}			
			verifier.setIDAttribute(idAttributeLocalName, idAttributeNS);
			boolean result = verifier.verify();

			if (result) {
				//check reference, should be the same parent element
				Attr idAttribute = parent.getAttributeNodeNS(idAttributeNS, idAttributeLocalName);
				if (idAttribute == null) {
					if (LOCATION.beDebug()) {
						LOCATION.debugT("ID attribute cannot be null for element:{0}",new Object[]{SAML2Utils.transformDOMForTrace(parent)});
					}
					throw new SAML2Exception("ID attribute cannot be null for element:"+parent.getLocalName());
				}

				String id = idAttribute.getValue();
				if (LOCATION.beDebug()) {
					LOCATION.debugT("ID attribute of the verified element:{0}", new Object[]{id});
				}
				
				// Null entries in the array are traced and skipped. The first reference whose URI
				// matches returns true.
				Reference[] ref = verifier.getReferenceValidationResults();
				if (ref == null) {
					throw new SAML2Exception("No signed references found");
				}

				for (Reference reference : ref) {
					if (reference != null) {
						if (LOCATION.beDebug()) {
							LOCATION.debugT("Reference uri to check:{0}",new Object[]{reference.getURI()});
						}
						if (("#"+id).equals(reference.getURI())) {
							return result;//ok, the signature is valid and it's referencing the correct element
						}	
					} else {
						if (LOCATION.beDebug()) {
							LOCATION.debugT("Reference is null");
						}						
					}					
				}
				
				// Whether or not warnings are enabled, failing to find a matching reference ends
				// in false.
				if (LOCATION.beWarning()) {
					LOCATION.warningT("No reference found for element id:{0}",new Object[]{id});
					return false;//invalid - there is no expected reference
				}					
				
			}

			return false;
		} catch (SAML2Exception saml2Exception) {
			throw saml2Exception;
		} catch (Exception e) {
			throw new SAML2Exception("Verification failed.", e);
		}
	}

	/**
	 * Sign a document or element. The first Signature element in document order will be set with the correct signature value.
	 * @param parent the element to be signed
	 * @param idAttributeName the name of the ID attribute the reference points to
	 * @param refId the id to link the signature reference to the item to be signed
	 * @param prKey the private key for signing
	 * @param cert the certificate if it should be included in Signature
	 * @param result where to write the signed document
	 * @param digestAlgorithm the digest algorithm URI, SHA-1 if null
	 * @return the generated Signature element as XML, or null if none was generated
	 * @throws SAML2Exception
	 */
	private String sign(Element parent, String idAttributeName, String refId, PrivateKey prKey, Certificate cert, StreamResult result, String digestAlgorithm) throws SAML2Exception {
		// Declared outside the try so the generated Signature can be serialized after the signed
		// document has been written.
		Node signature = null;
		try {

			SignatureGenerator signer = new SignatureGenerator();
			signer.setGenerateNewLine(false);

			signer.setPrivateKey(prKey);
			// Without a certificate, KeyInfo is switched off, so the Signature carries no key
			// material.
			if (cert != null) {
				signer.setCertificate(cert);
			} else {
				signer.showKeyInfo = false;
			}

			if (digestAlgorithm == null) {
				digestAlgorithm = "http://www.w3.org/2000/09/xmldsig#sha1";
			}

			// The private key type and the digest together pick the signature method. For example,
			// an RSA key with the default SHA-1 digest yields rsa-sha1.
			String signatureAlgorithm = extractSignatureAlgorithm(prKey, digestAlgorithm);
			signer.setSignatureAlgorithmURI(signatureAlgorithm);	

			signer.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");

			// The reference applies the enveloped-signature transform and then exclusive
			// canonicalization, so the Signature element is left out of the digest of the element
			// that contains it.
			Transformation tr1 = TransformationFactory.newInstance().getInstance("http://www.w3.org/2000/09/xmldsig#enveloped-signature", new Object[0]);
			Transformation tr2 = TransformationFactory.newInstance().getInstance("http://www.w3.org/2001/10/xml-exc-c14n#", new Object[0]);

			signer.addReference("http://www.w3.org/2001/10/xml-exc-c14n#", "#"+refId, new Transformation[]{tr1,tr2}, digestAlgorithm);

			// The ID attribute is registered without a namespace, so "#"+refId is resolved against
			// an unqualified attribute with this name.
			signer.setIDAttribute(idAttributeName, null);

			//Search for Signature elements
			NodeList nl = parent.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
			if (nl == null || nl.getLength() < 1) {
				throw new SAML2Exception("There is no Signature element.");
			}

			//Put the signature in the first Signature element in document order
			signature = signer.generateHere((Element)nl.item(0));

			// The parent is written only after generateHere has filled in the signature, so the
			// output holds the signed form.
			SAML2Utils.transformDOMtoXML(parent, result, true,false); 

		} catch (Exception e) {
			// Every failure inside the try, including the missing-Signature case thrown above, is
			// rewrapped with this message.
			throw new SAML2Exception("Failed to sign parent element: "+parent, e);
		}

		if (signature != null) {
			String sigXML = SAML2Utils.transformDOMtoXML(signature);
			return sigXML;
		} 

		return null;
	}	

	/**
	 * Maps the key type and digest URI to a signature URI. The key type is compared
	 * case-insensitively, but the digest URI must match exactly. RSA accepts SHA-1, SHA-256 and
	 * SHA-512; DSA accepts only SHA-1 and SHA-256, so DSA with SHA-512 throws. Every branch that
	 * returns overwrites the initial rsa-sha1 value.
	 */
	public static String extractSignatureAlgorithm(PrivateKey prKey, String digestAlgorithm) throws SAML2Exception {
		String signatureAlgorithm = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		String algorithm = prKey.getAlgorithm();
		if (algorithm.equalsIgnoreCase("RSA")) {
			if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgorithm)) {
				signatureAlgorithm  = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			} else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(digestAlgorithm) ) {
				signatureAlgorithm  = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			} else if ("http://www.w3.org/2001/04/xmlenc#sha512".equals(digestAlgorithm) ) {
				signatureAlgorithm  = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
			} else {
				throw new SAML2Exception("Unsupported digest algorithm:"+digestAlgorithm+" for key type RSA.");
			}
		} else if (algorithm.equalsIgnoreCase("DSA")){
			if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(digestAlgorithm)) {
				signatureAlgorithm  = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
			} else if ("http://www.w3.org/2001/04/xmlenc#sha256".equals(digestAlgorithm) ) {
				signatureAlgorithm  = "http://www.w3.org/2009/xmldsig11#dsa-sha256";
			}  else {
				throw new SAML2Exception("Unsupported digest algorithm:"+digestAlgorithm+" for key type DSA.");
			}
		} else {
			throw new SAML2Exception("Unsuported private key algorithm: "+algorithm+". The supported are RSA and DSA.");
		}
		
		LOCATION.debugT("Signature algorithm deducted:{0}", new Object[]{signatureAlgorithm});
		return signatureAlgorithm;
	}

	/**
	 * Reverses extractSignatureAlgorithm for the five URIs it can produce. Both rsa-sha1 and
	 * dsa-sha1 map to the SHA-1 digest, so the key type cannot be recovered from the result.
	 */
	public static String extractDigestAlgorithm(String signatureAlgorithm) throws SAML2Exception {
		if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(signatureAlgorithm)) {
			return "http://www.w3.org/2000/09/xmldsig#sha1";
		} else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256".equals(signatureAlgorithm)) {
			return "http://www.w3.org/2001/04/xmlenc#sha256";
		} else if ("http://www.w3.org/2001/04/xmldsig-more#rsa-sha512".equals(signatureAlgorithm)) {
			return "http://www.w3.org/2001/04/xmlenc#sha512";
		} else if ("http://www.w3.org/2000/09/xmldsig#dsa-sha1".equals(signatureAlgorithm)) {			
			return "http://www.w3.org/2000/09/xmldsig#sha1";
		} else if ("http://www.w3.org/2009/xmldsig11#dsa-sha256".equals(signatureAlgorithm)) {			
			return "http://www.w3.org/2001/04/xmlenc#sha256";
		} else {
			throw new SAML2Exception("Unknown signature algorithm:"+signatureAlgorithm);
		}
	}

}
