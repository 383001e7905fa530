package com.sap.security.saml2.lib.common.reusables;

import com.sap.security.saml2.lib.common.SAML2Configuration;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Responsible for the provisioning of identity Transformer instances (DOM to
 * text serialization) used by the library. The maximum Transformer count in the
 * pool is taken from SAML2Configuration.
 */
public class SAML2TransformerPool extends SAML2ReusablePool<Transformer>
{
	private static final Location LOCATION = Location
			.getLocation(SAML2TransformerPool.class);
	private static final SAML2TransformerPool instance = new SAML2TransformerPool();
	private static TransformerFactory transformerFactory;
	
	private SAML2TransformerPool()
	{
		// The size is read once, at class initialization; later configuration changes do not
		// resize the pool.
		super(SAML2Configuration.getInstance().getTransformerPoolSize());
	}
	
	public static SAML2TransformerPool getInstance()
	{
		return instance;
	}
	
	/**
	 * Returns a Transformer from the pool. If pool is empty, constructs a new
	 * one and returns it.
	 * 
	 * @return Transformer instance.
	 * @throws TransformerConfigurationException
	 *             if a new Transformer cannot be created.
	 */
	public Transformer acquireTransformer() throws TransformerConfigurationException
	{
		Transformer result = acquireReusable();
		if (result == null)
		{
			// An empty pool creates a new identity transformer. Objects created this way are not
			// counted; maxSize only bounds the objects kept.
			result = getTransformerFactory().newTransformer();
		}
		return result;
	}
	
	/**
	 * Returns given Transformer back to pool if it can be reset successfully.
	 * 
	 * @return True if Transformer is added to the pool, false otherwise.
	 */
	public boolean releaseTransformer(Transformer transformer)
	{
		if (transformer != null)
		{
			try
			{
				// Reset clears the output properties and parameters left by the last user. A
				// transformer that cannot be reset is dropped.
				transformer.reset();
			}
			catch (Exception e)
			{
				if (LOCATION.beDebug())
				{
					LOCATION.traceThrowableT(Severity.DEBUG,
							"Could not reset Transformer. It will not be returned to the reusable pool.", e);
				}
				return false;
			}
			return releaseReusable(transformer);
		}
		return false;
	}
	
	private TransformerFactory getTransformerFactory()
	{
		if (transformerFactory == null)
		{
			// Locks the singleton instance, so all threads share one lock.
			synchronized (this)
			{
				if (transformerFactory == null)
				{
					transformerFactory = TransformerFactory.newInstance();
				}
			}
		}
		return transformerFactory;
	}
}
