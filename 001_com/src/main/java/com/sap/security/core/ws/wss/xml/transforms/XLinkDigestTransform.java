/*
 * Implements an XML signature transform that adds attachment digests to a message. For each SAP
 * Payload element, it finds the attachment named by the element's XLink href in an AttachmentList,
 * which is passed as the only extra argument. It appends a SAP:Digest child holding the content
 * type and the Base64 SHA-1 of that payload. It then serializes the changed document to UTF-8
 * octets as its output. defineFrom accepts a definition only when its Algorithm attribute equals
 * URI.
 */
package com.sap.security.core.ws.wss.xml.transforms;

import com.sap.engine.lib.jaxp.TransformerFactoryImpl;
import com.sap.engine.lib.xml.signature.Data;
import com.sap.engine.lib.xml.signature.SignatureException;
import com.sap.engine.lib.xml.signature.elements.GenericElement;
import com.sap.engine.lib.xml.signature.transform.Transformation;
import com.sap.security.core.server.util0.Base64;
import com.sap.security.core.ws.wss.AttachmentData;
import com.sap.security.core.ws.wss.AttachmentList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.mail.MessagingException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XLinkDigestTransform 
	extends Transformation {
	
	public XLinkDigestTransform(Object[] additionalArgs) {
		super(additionalArgs);
		super.uri = URI;
	}
	
	public void transform(Data data) throws SignatureException {
		Node topNode = data.getNode();
		Element transformElement = null;
		// Exactly one extra argument is accepted, and it must be an AttachmentList. The input must
		// be a whole Document, not an element.
		if (additionalArgs.length != 1) {
			throw new SignatureException(this.getClass().getName()+": No additionalArguments found:"+super.additionalArgs);
		}
		if (!(additionalArgs[0] instanceof AttachmentList)) {
			throw new SignatureException(this.getClass().getName()+": Expected AttachmentList as argument. Found:"+super.additionalArgs[0]);
		}
		AttachmentList attachments = (AttachmentList)additionalArgs[0];
		if (topNode instanceof Document) {
			transformElement = ((Document)topNode).getDocumentElement();
		} else {
			throw new SignatureException(this.getClass().getName()+": Element expected");
		}
		try {
			transform(transformElement, attachments);
			// The octets handed on for signing are the document after the digests were appended.
			// The signature therefore covers the attachment digests, not the raw attachment bytes.
			data.setOctets(writeNode(transformElement));
		} catch (Exception ex) {
			// Any digest, lookup, DOM or serialization failure is rewrapped as a
			// SignatureException that carries the cause's class name and message.
			throw new SignatureException(this.getClass().getName() + "Error during transform:"+ex.getClass().getName()+" "+ex.getMessage());
		}
	}
	
	/**
	 * Changes the DOM in place, so running it twice on the same element appends a second Digest to
	 * each Payload.
	 */
	void transform(Element topElement, AttachmentList mimeAttachments) 
		throws NoSuchAlgorithmException, DOMException, IOException, MessagingException {
		Document doc = topElement.getOwnerDocument();
		// getElementsByTagNameNS searches all descendants, so Payload elements at any depth are
		// processed in document order.
		NodeList nl = topElement.getElementsByTagNameNS(SAPNS,"Payload");
		Element payloadNode; 
		for (int nodeNumber = 0; nodeNumber < nl.getLength(); nodeNumber++) {
			payloadNode = (Element)nl.item(nodeNumber);
			String href = payloadNode.getAttributeNS(XLINKNS,"href");
			AttachmentData attachmentData = mimeAttachments.getAttachmentData(href);
			// A single missing href stops the whole transform. Digest elements already appended to
			// earlier Payloads remain in the DOM.
			if (attachmentData == null) {
				throw new IOException("No attchment "+href+" to sign found"); 
			}
			byte[] payloadData = attachmentData.getPayload();
			// A new digest instance is created for each attachment, so no hashing state carries
			// over between payloads.
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(payloadData);
			byte[] digest = md.digest();
			Element digestElement =doc.createElementNS(SAPNS,"SAP:Digest");
			digestElement.setAttributeNS(SAPNS,"SAP:ContentType",attachmentData.getContentType());
			digestElement.appendChild(doc.createTextNode(Base64.encode(digest,0)));
			payloadNode.appendChild(digestElement);
		}
	}
	
	private byte[] writeNode (Node node) throws TransformerException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StreamResult streamResult = new StreamResult(bos);
		Source source = new DOMSource(node);
		
		// Output has no indentation and keeps the XML declaration, so the transformer adds no
		// extra whitespace to the signed bytes.
		TransformerFactory tf = new TransformerFactoryImpl();
		// Initialize the transformer
		Transformer tr = tf.newTransformer();
		
		// Output properties
		tr.setOutputProperty("method", "xml");
		tr.setOutputProperty("omit-xml-declaration", "no");
		tr.setOutputProperty("standalone", "yes");
		tr.setOutputProperty("encoding", "UTF-8");
		tr.setOutputProperty("indent", "no");
		tr.transform(source, streamResult);
		
		return bos.toByteArray();
	}
	
	public Transformation defineFrom(GenericElement genericElement, HashMap arguments)
	throws SignatureException {
		String genericElementURI =
			genericElement.getAttribute("Algorithm", null, null);
		// Compares against the uri the constructor set to URI. A missing or different Algorithm
		// attribute yields null.
		if (super.uri.equals(genericElementURI)) {
			return this;
		}
		return null;
	}

	static public String URI = "http://sap.com/exchange/2003/07/XLinkDigestTransform";
	static public String SAPNS =  "http://sap.com/xi/XI/Message/30";
	static public String XLINKNS = "http://www.w3.org/1999/xlink";
}
