package com.sap.security.api.saml.toolkit.type;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitProcessException;
import com.sap.security.core.server.util0.Base64;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Location;

/**
 * Abstract base class for SAML Artifact.
 * 
 * This class can be used to construct Artifacts of type 1 or 2.
 * 
 * It provides the means to retrieve an instance of a concrete
 * subclass from an Artifact string and to
 * generate Artifact strings from an Artifact object created by a
 * constructor.
 * 
 * {@link AssertionArtifactType1}
 * {@link AssertionArtifactType2}
 */
public abstract class AssertionArtifact
{
	private static final Location LOCATION = Location.getLocation(AssertionArtifact.class);

	private byte[] _typeCode;
	private byte[] _remainingArtifact;

	/**
	 * Internal constructor. Should only be called by the constructors in
	 * subclasses. Should not be called by any package.
	 */
	protected AssertionArtifact(byte[] typeCode)
	{
		_typeCode = typeCode;
	}

	/**
	 * Should only be called from subclasses.
	 * Should not be accessed from any package.
	 */
	protected void setRemainingArtifact(byte[] remainingArtifact)
	{
		_remainingArtifact = remainingArtifact;
	}

	/**
	 * Generates an instance of class AssertionArtifact
	 * from a Base64-encoded byte sequence.
	 * The following values for type code are possible:
	 * <ul><li>TYPECODE 1: Instantiate an {@link AssertionArtifactType1}
	 * </li><li>TYPECODE 2: Instantiate an {@link AssertionArtifactType2}
	 * </li></ul>
	 * 
	 * 
	 * @param artifactBase64_proxy The Base64 encoded Artifact.
	 * @return An instance of AssertionArtifactType1 or AssertionArtifactType2.
	 * @throws SAMLToolkitProcessException
	 */
	public static AssertionArtifact getInstance(String artifactBase64_proxy)
			throws SAMLToolkitProcessException
	{
		final String METHOD = "getInstance()";
		AssertionArtifact artifact = null;
		try
		{
			LOCATION.entering(METHOD, new Object[] {artifactBase64_proxy} );
			
			byte[] artifact_block = Base64.decode(artifactBase64_proxy);
			// Two bytes are needed for the type code; a shorter block cannot be dispatched and is
			// reported with the original Base64 input.
			if (artifact_block.length < 2)
				throw new SAMLToolkitProcessException(
						SAMLToolkitMessage.ID0026_BYTESEQUENCE_TOO_SHORT.create(
								artifactBase64_proxy), null);
			// Calculate type code from the 2 starting bytes
			int typecode = 256 * artifact_block[0] + artifact_block[1];
			// Both known type codes strip the two leading bytes; the subclass constructor then
			// checks the remaining length (40 for type 1, at least 20 for type 2).
			byte[] remaining = null;
			switch (typecode)
			{
				// Bytes are signed, so only 0x00 0x01 and 0x00 0x02 give 1 and 2; for example 0x00
				// 0x01 yields 256*0+1 = 1.
				case 0x0001 :
					// 1st case: typecode is 0x0001 -> construct artifact type 1
					remaining = new byte[artifact_block.length - 2];
					System.arraycopy(
						artifact_block,
						2,
						remaining,
						0,
						remaining.length);
					artifact = new AssertionArtifactType1(remaining);
					break;
				case 0x0002 :
					// 2nd case: typecode is 0x0002 -> construct artifact type 2
					remaining = new byte[artifact_block.length - 2];
					System.arraycopy(
						artifact_block,
						2,
						remaining,
						0,
						remaining.length);
					artifact = new AssertionArtifactType2(remaining);
					break;
				// Any other pair of leading bytes, including ones whose sign makes the sum
				// negative, ends up here.
				default :
					// 3rd case: error -> don't know type code
					throw new SAMLToolkitProcessException(
							SAMLToolkitMessage.ID0025_UNKONWN_TYPECODE.create(
								artifactBase64_proxy,
								new Byte(artifact_block[0]),
								new Byte(artifact_block[1])), null);
			}
		}
		catch (SAMLToolkitProcessException e)
		{
			// Toolkit exceptions are logged and rethrown as they are, so their message ID is kept.
			LogUtil.exitMethodWithException(LOCATION, METHOD, e);
			throw e;
		}
		catch (Exception e)
		{
			// Anything else, such as a decoding failure, is wrapped so callers only see
			// SAMLToolkitProcessException.
			SAMLToolkitProcessException exc = new SAMLToolkitProcessException(e);
			LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
			throw exc;
		}
		finally
		{
			// Runs on every path; on failure artifact is still null, so the exit log shows null.
			LOCATION.exiting(artifact);
		}
		
		return artifact;

	}

	/**
	 * This method is called automatically when the artifact string
	 * is desired.
	 */
	public String toString()
	{
		// The artifact string is the type code followed by the remaining bytes, so a type 1
		// artifact has 2 + 40 = 42 bytes before Base64 encoding.
		byte[] artifactBytes = new byte[_typeCode.length + _remainingArtifact.length];
		System.arraycopy(_typeCode, 0, artifactBytes, 0, _typeCode.length);
		System.arraycopy(
			_remainingArtifact,
			0,
			artifactBytes,
			_typeCode.length,
			_remainingArtifact.length);
		// Both arrays must have been set; a subclass that never calls setRemainingArtifact makes
		// this throw a NullPointerException.
		String artifactString = Base64.encode(artifactBytes, 0);
		return artifactString;
	}

	/**
	 * Tries to store a payload of up to 9 bytes
	 * in the artifact for later retrieval.
	 * Convenience method, as not all Artifact types support payloads.
	 */
	public abstract void storePayload(byte[] payload)
		throws SAMLToolkitProcessException;

	/**
	 * Retrieves a byte sequence from the payload, if the artifact
	 * was instantiated from a string or a payload was previously
	 * stored.
	 * Convenience method, as not all Artifact types support payloads.
	 * 
	 * @return The payload bytes.
	 */
	public abstract byte[] retrievePayload();
}
