/*
 * Encrypts and decrypts DOM elements with XML Encryption using a content key wrapped by a
 * recipient key. encrypt generates a fresh symmetric key for the requested data algorithm and
 * encrypts the element with it. It then wraps that key with the recipient key into an EncryptedKey
 * placed under a KeyInfo of the encrypted result. decrypt reverses this: it reads the data
 * algorithm from the first EncryptionMethod, unwraps the first EncryptedKey found with the
 * recipient key, and replaces the EncryptedData in the DOM with its plaintext. Failures from the
 * encryption library are rethrown as SAML2Exception.
 */
package com.sap.security.saml2.lib.xmlsecurity;

import com.sap.engine.lib.xml.signature.elements.KeyInfo;
import com.sap.engine.lib.xml.signature.encryption.EncryptedKey;
import com.sap.engine.lib.xml.signature.encryption.EncryptedKeyGenerator;
import com.sap.engine.lib.xml.signature.encryption.XMLDecryptor;
import com.sap.engine.lib.xml.signature.encryption.XMLEncryptor;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.tc.logging.Location;

import java.security.Key;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLEncryptionDOM implements XMLEncryption {
	
	private static final Location LOCATION = Location.getLocation(XMLEncryptionDOM.class);

	/**
	 * The null and key checks run before the try, so their messages reach the caller unwrapped.
	 * Anything thrown inside the try, including an unsupported data algorithm from
	 * generateSymmetricKey, is rewrapped as a failure to encrypt the element.
	 */
	public Node encrypt(Element element, Key recipientPublicKey, String xmlencAlgorithmURI) throws SAML2Exception {
		
		final String SIGNATURE = "encrypt(Element, Key, String)"; 
		
		if (element == null) {
			throw new SAML2Exception("The element parameter to encrypt is null");
		}
		
		// The element is serialized for the trace only when path tracing is enabled.
		if (LOCATION.bePath()) {
			String elementAsString = SAML2Utils.transformDOMForTrace(element);
			LOCATION.entering(SIGNATURE, new Object[]{elementAsString,recipientPublicKey,xmlencAlgorithmURI});
		}
		
		
		if (recipientPublicKey == null) {
			throw new SAML2Exception("Invalid recipientPublicKey: "+recipientPublicKey);
		}
		
		//check recipient public key algorithm		
		//only RSA, DESede and AES keys are supported
		
		String keyAlgorithm = recipientPublicKey.getAlgorithm();
		// The recipient key decides how the content key is wrapped. An RSA key gives key
		// transport, while a DESede or AES key is itself a symmetric key-encryption key. Any other
		// algorithm is rejected before a content key is generated.
		if (! ("RSA".equals(keyAlgorithm) || "DESede".equals(keyAlgorithm) || "AES".equals(keyAlgorithm) )) {
			throw new SAML2Exception("Unsupported \"recipientPublicKey\" algorithm: "+keyAlgorithm);
		}
		
		try {
			//generate symmetric key
			SecretKey symmetricKey = generateSymmetricKey(xmlencAlgorithmURI);			
						
			//encrypt the element using the symmetric key
			XMLEncryptor encryptor = new XMLEncryptor();
			encryptor.setEncryptionKey(symmetricKey);
			// The returned node becomes the parent of the KeyInfo built below, and it is also the
			// node this method returns.
			Node result = encryptor.encrypt(element, xmlencAlgorithmURI, false);
			
			//encrypt the symmetric key with publicKey of receiver
			EncryptedKeyGenerator encryptedKeyGenerator = new EncryptedKeyGenerator();			
			encryptedKeyGenerator.setShowKeyInfo(false);//no public key details in the xml
			KeyInfo encryptedDataKeyInfo = new KeyInfo(result);//this will be the parent of the generated EncryptedKey
			encryptedKeyGenerator.init(encryptedDataKeyInfo.getDomRepresentation());
			
			//choose the algorithm to encrypt the symmetric encryption key depending on the recipient key algorithm
			String keyTransportAlgorithmURI = "http://www.w3.org/2001/04/xmlenc#rsa-1_5";
			// Example: an AES recipient key selects kw-aes128, so the generated content key is
			// wrapped under the recipient AES key.
			if ("RSA".equals(keyAlgorithm)) {
				keyTransportAlgorithmURI = "http://www.w3.org/2001/04/xmlenc#rsa-1_5"; 
			} else if ("DESede".equals(keyAlgorithm)) {
				keyTransportAlgorithmURI = "http://www.w3.org/2001/04/xmlenc#kw-tripledes";
			} else if ("AES".equals(keyAlgorithm)) {
				keyTransportAlgorithmURI = "http://www.w3.org/2001/04/xmlenc#kw-aes128";
			}
			
			// Called for its effect only: the generator was initialized with the KeyInfo DOM, so
			// the EncryptedKey ends up inside the encrypted result and the return value is not
			// needed.
			encryptedKeyGenerator.getEncryptedKey(keyTransportAlgorithmURI, 
					recipientPublicKey,    //the public key of the receiver 
					symmetricKey);//the symmetric key generated above
			
			if (LOCATION.bePath()) {
				String resultAsString = SAML2Utils.transformDOMForTrace(result);
				LOCATION.exiting(SIGNATURE, resultAsString);
			}
			
			return result;
		} catch (Exception e) {
			// The message embeds the element through its toString, not the serialized XML that
			// decrypt uses.
			throw new SAML2Exception("Failed to encrypt the element: "+element,e);
		}		
	}

	/**
	 * Expects encryptedElement to be a wrapper whose first child is the EncryptedData and which
	 * contains an EncryptedKey somewhere below it. On success the wrapper's first child is the
	 * decrypted content.
	 */
	public Node decrypt(Element encryptedElement, Key recepientPrivateKey) throws SAML2Exception {
		if (encryptedElement == null) {
			throw new SAML2Exception("The element parameter to decrypt is null");
		}
		
		if (LOCATION.beDebug()) {
			String elementAsString = SAML2Utils.transformDOMForTrace(encryptedElement);
			LOCATION.debugT("XML to be decrypted:\n{0}",new Object[]{elementAsString});
		}
		
		// The EncryptedData must be the wrapper's very first child node, with no text or comment
		// before it, because that node is cast to Element.
		Element encryptedData = (Element) encryptedElement.getFirstChild();
		if (encryptedData == null) {
			throw new SAML2Exception("There isn't EncryptedData");
		}
				
		try {
			//resolve secret key algorithm
			String secretAlgorithm = resolveEncryptionMethod(encryptedData);
									
			//find the EncryptedKey
			Element encryptedKeyDOM = findEncryptedKeyElement(encryptedElement);
			EncryptedKey encryptedKey = new EncryptedKey(encryptedKeyDOM,false);
			
			//decrypt the symmetric encryption key with recepient privateKey
			EncryptedKeyGenerator encryptedKeyGenerator = new EncryptedKeyGenerator();
			Key symmetricKey = encryptedKeyGenerator.extractKey(encryptedKey, recepientPrivateKey, secretAlgorithm);
			
			//decrypt data with symmetric decryption key
			XMLDecryptor decryptor = new XMLDecryptor();
			decryptor.setEncryptionKey(symmetricKey);
			// The EncryptedData node is replaced in place by the original content. That is why the
			// result is read back from the wrapper's first child instead of being taken from the
			// decryptor.
			decryptor.restoreOriginalContent(encryptedData);
			
			//get the swapped children of the EncryptedData
			Node decryptedNode = encryptedElement.getFirstChild();			
			if (LOCATION.beInfo()) {
				String resultAsString = SAML2Utils.transformDOMForTrace(decryptedNode);
				LOCATION.infoT("Decrypted XML:\n{0}",new Object[]{resultAsString});
			}
			
			return decryptedNode;
			
		} catch (Exception e) {
			// Unlike encrypt, the failure message serializes the whole wrapper.
			String elementAsString = SAML2Utils.transformDOMForTrace(encryptedElement);
			throw new SAML2Exception("Failed to decrypt the element: "+elementAsString,e);
		}
		
	}
	
	
	
	/**
	 * Returns the first EncryptedKey in the XML Encryption namespace, in document order, anywhere
	 * under the element. Zero matches is an error; extra matches are ignored.
	 */
	private Element findEncryptedKeyElement(Element encryptedElement) throws SAML2Exception {
		NodeList nodeList = encryptedElement.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", 
				"EncryptedKey");
		if (nodeList == null || nodeList.getLength() <1) {
			throw new SAML2Exception("There isn't EncryptedKey element. Encrypted element: "+encryptedElement);
		}
		
		return (Element)nodeList.item(0);
	}
	
	/**
	 * Returns the Algorithm attribute of the first EncryptionMethod below the element. Returns
	 * null when there is no such element or it lacks that attribute.
	 */
	private String resolveEncryptionMethod(Element element) {
		NodeList nodeList = element.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", 
				"EncryptionMethod");
		if (nodeList == null || nodeList.getLength() <1) {
			return null;
		}
		
		Node encMethod = nodeList.item(0);
		NamedNodeMap nodeMap = encMethod.getAttributes();
		Node node = nodeMap.getNamedItem("Algorithm");
		if (node instanceof Attr) {
			String encryptionMethod = ((Attr)node).getValue();
			return encryptionMethod;
		} else {
			return null;
		}
	}

	/**
	 * Maps the data-encryption URI to a JCE generator and key size. For example, aes192-cbc gives
	 * an AES generator initialized to 192 bits. tripledes-cbc sets no size, so the provider's
	 * DESede default applies. An unknown or null URI throws before any generator is created.
	 */
	private SecretKey generateSymmetricKey(String xmlencAlgorithmURI) throws SAML2Exception {
		//resolve key generation algorithm and length
		String generatorAlgorithm;
		// An Integer rather than an int, so that null can mean leaving the generator at its
		// default size.
		Integer keyLength = null;
		if ("http://www.w3.org/2001/04/xmlenc#aes128-cbc".equals(xmlencAlgorithmURI)) {
			generatorAlgorithm = "AES";
			keyLength = 128;
		} else if ("http://www.w3.org/2001/04/xmlenc#aes192-cbc".equals(xmlencAlgorithmURI) ) {
			generatorAlgorithm = "AES";
			keyLength = 192;
		} else if ("http://www.w3.org/2001/04/xmlenc#aes256-cbc".equals(xmlencAlgorithmURI) ) {
			generatorAlgorithm = "AES";
			keyLength = 256;
		} else if ("http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(xmlencAlgorithmURI) ) {
			generatorAlgorithm = "DESede";
		} else {
			throw new SAML2Exception("Not supported XML encryption algorithm: "+xmlencAlgorithmURI);
		}		
		
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance(generatorAlgorithm);
			if (keyLength != null) {
				keyGen.init(keyLength);
			}
			SecretKey symmetricKey = keyGen.generateKey(); 
			return symmetricKey;
		} catch (Exception e) {
			throw new SAML2Exception("Failed to generate symmetric key for the given XML encryption algorithm: "+xmlencAlgorithmURI,e);
		}
		
	}

}
