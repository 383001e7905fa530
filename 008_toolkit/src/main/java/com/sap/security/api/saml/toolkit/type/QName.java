package com.sap.security.api.saml.toolkit.type;

/**
 * <p>A qualified Name is comprised of three parts, the local name, the
 * namespace prefix and the namespace URI.</p>
 */
public class QName 
{
	private String _namespaceURI;
	private String _namespacePrefix;
	private String _localName;

	/**
	 * @param localName The non-qualified local name of the QName. null is stored as zero length.
	 * @param namespaceURI The namespace URI. May be null or zero length.
	 * @param namespacePrefix The namespace prefix. May be null or zero length 
	 * (the QName will then be serialized without the prefix).
	 */
	public QName(String localName, String namespaceURI, String namespacePrefix)
	{
		_localName = localName;
		// avoid null values for later comparison
		if (_localName == null)
			_localName = "";
		_namespaceURI = namespaceURI;
		if (_namespaceURI == null)
			_namespaceURI = "";
		_namespacePrefix = namespacePrefix;
		if (_namespacePrefix == null)
			_namespacePrefix = "";
	}

	/**
	 * For comparability with other QNames.
	 */
	public boolean equals(Object obj)
	{
		// Only namespace URI and local name are compared; two QNames that differ just in prefix
		// are equal.
		if (obj == null || ! (obj instanceof QName))
			return false;
		QName objQName = (QName) obj;
		if (_namespaceURI.equals(objQName.getNamespaceURI()) && _localName.equals(objQName.getLocalName()))
			return true;
		return false;
	}
	
	public int hashCode()
	{
		// Uses the same two fields as equals, so equal QNames hash the same; the constructor has
		// already turned nulls into empty strings.
		return _namespaceURI.hashCode() ^ _localName.hashCode();
	}

	/**
	 * @return The local name of the QName.
	 */
    public String getLocalName()
    {
        return _localName;
    }
    
	/**
	 * @return The namespace prefix of the QName.
	 */
    public String getNamespacePrefix()
    {
        return _namespacePrefix;
    }
    
	/**
	 * @return The namespace URI of the QName.
	 */
    public String getNamespaceURI()
    {
        return _namespaceURI;
    }
    
	/**
	 * @return The prefix and local name as serialized in an element's content.
	 */
    public String getQName()
    {
    	// if there is no prefix, we cannot pass the qualified name
    	if (_namespacePrefix.length() == 0) 
        	return _localName;
        // With an empty prefix only the local name is returned, so the namespace URI is lost in
        // the serialized form.
        return _namespacePrefix + ":" + _localName;
    }

	/**
	 * @return The prefix and local name as serialized in an element's content.
	 */
   public String toString()
   {
       return getQName();
   }
   
}
