package com.sap.security.core.securitypolicy.assertions;

import com.sap.engine.lib.xml.dom.DOM;
import com.sap.security.core.ws.mapping.ExtendableElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Represents the body of a message that should be processed in a certain way
 * indicated by the complex type that extends this element.
 */
public class MessagePartsElement extends ExtendableElement {

	/**
	 * This default is stored and returned as written, with no check on its value.
	 */
	private String dialect = "http://www.w3.orig/TR/1999/REC-xpath-19991116";

	private String signer;

	private String uri;

	private List namespaceList = new ArrayList();

	private List algorithmList = new ArrayList();

	/**
	 * Returns the dialect of this element.
	 * 
	 * @return String
	 */
	public String getDialect() {
		return dialect;
	}

	/**
	 * Sets the dialect of this element.
	 * 
	 * @param dialect
	 *            String
	 */
	public void setDialect(String dialect) {
		this.dialect = dialect;
	}

	/**
	 * Returns the signer of this element.
	 * 
	 * @return String
	 */
	public String getSigner() {
		return signer;
	}

	/**
	 * Sets the signer of this element.
	 * 
	 * @param signer
	 *            String
	 */
	public void setSigner(String signer) {
		this.signer = signer;
	}

	/**
	 * Returns the URI of this element.
	 * 
	 * @return String
	 */
	public String getURI() {
		return uri;
	}

	/**
	 * Sets the URI of this element.
	 * 
	 * @param uri
	 *            String
	 */
	public void setURI(String uri) {
		this.uri = uri;
	}

	/**
	 * Adds the specified algorithm element to this element.
	 * 
	 * @param algorithmElement
	 *            AlgorithmElement
	 */
	public void addAlgorithm(AlgorithmElement algorithmElement) {
		algorithmList.add(algorithmElement);
	}

	/**
	 * Returns the list of algorithms that are child elements of this element.
	 * 
	 * @return Iterator
	 */
	public Iterator getAlgorithms() {
		return algorithmList.iterator();
	}

	/**
	 * Returns the list of algorithms that match the given type.
	 * 
	 * @param algorithmType
	 *            String
	 * @return List
	 */
	public List getAlgorithmsByType(String algorithmType) {
		// Returns a new list, so a caller that changes it leaves this element unchanged. A null
		// algorithmType throws a NullPointerException.
		List selectedAlgorithmsList = new ArrayList();
		Iterator algorithmIterator = algorithmList.iterator();

		while (algorithmIterator.hasNext()) {
			AlgorithmElement algorithm = (AlgorithmElement) algorithmIterator
					.next();

			if (algorithmType.equals(algorithm.getType())) {
				selectedAlgorithmsList.add(algorithm);
			}
		}

		return selectedAlgorithmsList;
	}

	/**
	 * Adds the specified namespace.
	 * 
	 * @param namespace
	 *            String
	 */
	public void addNamespace(String namespace) {
		namespaceList.add(namespace);
	}

	/**
	 * Returns the namespace declarations of this element.
	 * 
	 * @return Iterator
	 */
	public Iterator getNamespaces() {
		return namespaceList.iterator();
	}

	/**
	 * Replaces every occurrence of a mapped prefix "abc" (followed by ":") in
	 * the given path with its namespace URI enclosed in braces.
	 * 
	 * @param namespaceMappingHashtable
	 *            Hashtable
	 * @param path
	 *            String
	 * @return String
	 */
	private String replaceLocalNames(Hashtable namespaceMappingHashtable,
			String path) {
		Enumeration keyEnumeration = namespaceMappingHashtable.keys();

		while (keyEnumeration.hasMoreElements()) {
			String localName = (String) keyEnumeration.nextElement();
			int i;
			int from = 0;
			while ((i = path.indexOf(localName + ":", from)) != -1) {
				// The result keeps the ":" after the brace. For example, "wsu:Id" with wsu mapped
				// to U becomes "{U}:Id". Because the search resumes after each inserted URI, the
				// inner loop always ends.
				String replacement = "{"
						+ namespaceMappingHashtable.get(localName) + "}";
				path = path.substring(0, i) + replacement
						+ path.substring(i + localName.length());
				from = i + replacement.length();
			}
		}

		return path;
	}

	/**
	 * Returns whether the given element matches the URI that should be signed.
	 * 
	 * @param signedElement
	 *            Element
	 * @return boolean
	 */
	public boolean equalsURI(Element signedElement) {
		// Namespace entries have the form "prefix=uri". Entries without "=" are skipped, and a
		// later entry for the same prefix replaces an earlier one.
		Hashtable definedNamespaceHashtable = new Hashtable();
		Iterator nsIterator = this.getNamespaces();

		while (nsIterator.hasNext()) {
			String nsDeclaration = (String) nsIterator.next();
			if (nsDeclaration.indexOf("=") != -1) {
				int index = nsDeclaration.indexOf("=");
				String localname = nsDeclaration.substring(0, index).trim();
				String nsURI = nsDeclaration.substring(index + 1).trim();

				definedNamespaceHashtable.put(localname, nsURI);
			}
		}

		// A null URI makes indexOf throw a NullPointerException. Both paths must be normalised the
		// same way for equals to compare namespace URIs rather than prefixes.
		String policyPath = this.replaceLocalNames(definedNamespaceHashtable,
				this.getURI());

		Hashtable namespaceMappingHashtable = DOM
				.getNamespaceMappingsInScope(signedElement);

		String documentPath = this.replaceLocalNames(namespaceMappingHashtable,
				DOM.toXPath(signedElement));

		return policyPath.equals(documentPath);
	}
}
