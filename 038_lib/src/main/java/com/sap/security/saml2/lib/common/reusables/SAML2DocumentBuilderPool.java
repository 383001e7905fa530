package com.sap.security.saml2.lib.common.reusables;

import com.sap.security.saml2.lib.common.SAML2Configuration;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Responsible for the provisioning of DocumentBuilder instances which are
 * broadly used by the library. Provides a mechanism for pooling DocumentBuilder
 * instances. The maximum DocumentBuilder count in the pool is taken from
 * SAML2Configuration.
 */
public class SAML2DocumentBuilderPool extends SAML2ReusablePool<DocumentBuilder>
{
	private static final Location LOCATION = Location
			.getLocation(SAML2DocumentBuilderPool.class);
	/**
	 * Created eagerly during class initialization, so the pool size is read from
	 * SAML2Configuration once, when this class is first loaded.
	 */
	private static final SAML2DocumentBuilderPool instance = new SAML2DocumentBuilderPool();
	private static volatile DocumentBuilderFactory documentBuilderFactory;
	
	private SAML2DocumentBuilderPool()
	{
		super(SAML2Configuration.getInstance().getDocumentBuilderPoolSize());
	}
	
	public static SAML2DocumentBuilderPool getInstance()
	{
		return instance;
	}
	
	/**
	 * Returns DocumentBuilder from the pool. If pool is empty, constructs a new
	 * one and returns it.
	 * 
	 * @return DocumentBuilder instance.
	 * @throws ParserConfigurationException
	 *             if a new DocumentBuilder cannot be created.
	 */
	public DocumentBuilder acquireDocumentBuilder() throws ParserConfigurationException
	{
		// A null result means the pool had nothing to hand out, so a fresh builder is created; the
		// pool size therefore never limits how many builders are in use at once.
		DocumentBuilder result = acquireReusable();
		if (result == null)
		{
			result = getDocumentBuilderFactory().newDocumentBuilder();
		}
		return result;
	}
	
	/**
	 * Returns given DocumentBuilder back to pool if it can be reset
	 * successfully.
	 * 
	 * @param documentBuilder
	 *            DocumentBuilder to be returned back to pool.
	 * @return True if DocumentBuilder is added to the pool, false otherwise.
	 */
	public boolean releaseDocumentBuilder(DocumentBuilder documentBuilder)
	{
		if (documentBuilder != null)
		{
			try
			{
				// Reset clears state left by the previous parse so the next borrower gets a clean
				// builder; a builder that fails to reset is dropped instead of being pooled.
				documentBuilder.reset();
			}
			catch (Exception e)
			{
				if (LOCATION.beDebug())
				{
					LOCATION
							.traceThrowableT(
									Severity.DEBUG,
									"Could not reset DocumentBuilder. It will not be returned to the reusable pool.",
									e);
				}
				return false;
			}
			// The result of releaseReusable is passed through, so false can also mean the pool
			// refused the builder.
			boolean result = releaseReusable(documentBuilder);
			return result;
		}
		return false;
	}
	
	private DocumentBuilderFactory getDocumentBuilderFactory()
	{
		// Double-checked lazy creation; the first check skips the lock once the factory exists.
		// The field is volatile and assigned only once fully configured; the nested second check
		// under the lock keeps two threads from both building a factory.
		if (documentBuilderFactory == null)
		{
			synchronized (this)
			{
				if (documentBuilderFactory == null)
				{
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// Namespace awareness is set on the factory, so every builder it creates,
					// pooled or new, parses with namespaces.
					factory.setNamespaceAware(true);
					// Reject DTDs so that external entities cannot be resolved
					try
					{
						// If the parser does not support this feature, the failure is only traced
						// at debug level and the factory is still used with DOCTYPE declarations
						// allowed.
						factory.setFeature(
								"http://apache.org/xml/features/disallow-doctype-decl", true);
					}
					catch (ParserConfigurationException e)
					{
						if (LOCATION.beDebug())
						{
							LOCATION.traceThrowableT(Severity.DEBUG,
									"Could not disable DOCTYPE declarations for the DocumentBuilderFactory.",
									e);
						}
					}
					documentBuilderFactory = factory;
				}
			}
		}
		return documentBuilderFactory;
	}
}
