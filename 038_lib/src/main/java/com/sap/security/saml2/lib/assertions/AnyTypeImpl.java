package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.AnyType;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements AnyType SAML 2.0 data type.
 */
public class AnyTypeImpl implements AnyType
{
	// Object containing xs:any value instance
	private Element domElement;
	
	private JAXBElement<?> jaxbElement;

	/**
	 * Constructor which accepts JAXBElement.
	 * 
	 * @param element JAXBElement
	 */
	public AnyTypeImpl(JAXBElement<?> element) {
		this.jaxbElement = element;
	}

	/**
	 * Constructor which accepts DOM Element.
	 * 
	 * @param element DOM Element
	 */
	public AnyTypeImpl(Element element) throws SAML2Exception {
		this.domElement = element;
	}

	/**
	 * Constructor which accepts XML in string representation.
	 * 
	 * @param xmlString Serialized XML object as String object.
	 */
	public AnyTypeImpl(String xmlString) throws SAML2Exception
	{
		Document doc = SAML2Utils.transformXMLtoDOM(xmlString);
		// Only the root element is kept, so any prolog content of the parsed string is dropped.
		this.domElement = doc.getDocumentElement();
	}

	/**
	 * Returns representation of XML instance. The content can be DOM of JAXB
	 * object, depends on how instance of this object has been created.
	 * 
	 * @return Object representing XML instance.
	 */
	public Object getContent()
	{
		// A DOM element takes priority, because the DOM and String constructors set only
		// domElement and the JAXB constructor sets only jaxbElement.
		if(this.domElement != null)
			return this.domElement;
		
		// Reached when the object was built from a JAXBElement, or when a DOM element was never
		// set; may return null if the constructor received null.
		return this.jaxbElement;
	}
}
