package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.tc.logging.Location;

/**
 * Implements SAML 2.0 artifact value. Based on SAML 2.0 Bindings specification, 
 * 3.6.3 Artifact Format.<br>
 * Example SAML 2.0 Message Handle (array of 20 bytes):<br>
 * <code>byte[] messageHandle = new byte[] { 0x00, (byte)0xAF, 0x1E, 0x3D, 0x17, 0x3F, 0x1B, 0x7F, 0x19, 0x3C, 0x08, 0x26, 0x1C, 0x15, 0x1A, 0x3B, 0x34, 0x08, 0x14, 0x1C }</code>
 */
public class SAML2ArtifactImpl implements SAML2Artifact
{
	private static final byte ARTIFACT_TYPE_CODE_BYTE_1 = (byte)0x00;
	private static final byte ARTIFACT_TYPE_CODE_BYTE_2 = (byte)0x04;

	// Location of the current class.
	private static final Location LOCATION = Location.getLocation(SAML2ArtifactImpl.class);

	// Base64 encoded SAML 2.0 artifact value.
	private String artifactValue;
	
	// Number in hexadecimal notation specifying the type of this Artifact. 
	// Assigned value of 0x0004 is SAML 2.0.
	private byte[] type;
	
	// Number in hexadecimal notation specifying the value that an endpoint 
	// responsible for processing the indicated artifact value can use to 
	// identify the endpoint to the source site. The value is scoped to the SAML
	// responder issuing the artifact.
	private byte[] endpointIndex;
	
	// Specifies source site by referencing to its unique identifier. 
	// SAML 2.0 requires to use SHA-1 algorithm to calculate the hash. 
	private byte[] sourceId;
	
	// Number in hexadecimal notation specifying the unique identifier portion 
	// of the Artifact. 
	private byte[] messageHandle;

	/**
	 * Constructor. Builds local instance representing SAML 2.0 artifact passed 
	 * as parameter. Artifact value must comply with requirements of "3.6.3
	 * Artifact Format" of SAML 2.0 Bindings specification.
	 * 
	 * @param base64EncodedArtifact - SAML 2.0 artifact value as Base64 encoded string.
	 * @throws <code>SAML2Exception</code> if invalid input value is received.
	 */
	public SAML2ArtifactImpl(String base64EncodedArtifact) throws SAML2Exception
		{
		final String SIGNATURE = "SAML2ArtifactImpl(String)";
		
		LOCATION.entering(SIGNATURE, new Object[]{base64EncodedArtifact});
		
		this.artifactValue = base64EncodedArtifact;
		byte[] tempArr = SAML2Utils.decodeBase64(this.artifactValue);
		// A SAML 2.0 artifact is exactly 44 bytes: 2 type, 2 endpoint index, 20 source ID, 20
		// message handle. A null result from decoding falls into the same rejection as a wrong
		// length.
		if (tempArr != null && tempArr.length == 44)
		{
			// Type code
			this.type = extractBytes(tempArr, 0, 2);
			
			// Must be SAML2.0 indicated by 0x0004
			if (this.type[0] != ARTIFACT_TYPE_CODE_BYTE_1 || 
				this.type[1] != ARTIFACT_TYPE_CODE_BYTE_2)
				throw new SAML2Exception("Unsupported artifact type. " +
					"Should be 0x0004. Artifact type: " +
					String.format("0x%02X%02X", this.type[0], this.type[1]));
			
			// Endpoint index
			this.endpointIndex = extractBytes(tempArr, 2, 2);
			
			// SourceID as SHA-1 hash of the issuing Identity Provider's name
			this.sourceId = extractBytes(tempArr, 4, 20);
			
			// Message Handle
			this.messageHandle = extractBytes(tempArr, 24, 20);
		}
		else
		{
			// The message echoes the raw input, which therefore appears in exception text.
			throw new SAML2Exception(
				"Unsupported artifact. Should be Base64 encoded 44 byte " +
					"sequence. Artifact: " + base64EncodedArtifact);
		}
		
		LOCATION.exiting(SIGNATURE);
	}
	
	/**
	 * Constructor. Builds local instance of SAML 2.0 artifact using information
	 * passed as constructor parameters. Conforms to the requirements of "3.6.3
	 * Artifact Format" of SAML 2.0 Bindings specification.
	 * 
	 * @param endpointIndex - Number specifying the value that an endpoint 
	 *	responsible for processing the indicated artifact value can use to
	 *	identify the endpoint to the source site. Needs to be between 0 and 65535.
	 * @param issuerName - Name of the Issuer. For example "idp.example".
	 *	If <code>null</code> or empty string is provided exception
	 *	<code>SAML2Exception</code> will be thrown.
	 * @param messageHandle - Byte array of 20 bytes representing artifact message. 
	 * @throws <code>SAML2Exception</code> if constructor receives invalid input value.
	 */
	public SAML2ArtifactImpl(int endpointIndex, String issuerName, byte[] messageHandle) 
		throws SAML2Exception
	{
		final String SIGNATURE = "SAML2ArtifactImpl(int, String, byte[])";
		
		// The parameter array is built only when path tracing is active, though exiting is called
		// unconditionally.
		if (LOCATION.bePath())
			LOCATION.entering(SIGNATURE, new Object[]{endpointIndex, issuerName, messageHandle});
		
		// The range check keeps the two-byte conversion lossless.
		if (endpointIndex >= 0 && endpointIndex <= 65535)
		{
			if (issuerName != null && issuerName.length() >= 1)
			{
				if (messageHandle != null && messageHandle.length == 20)
				{
					// The type code is fixed at 0x0004, the only type the parsing constructor
					// accepts.
					this.type = new byte[] {ARTIFACT_TYPE_CODE_BYTE_1, ARTIFACT_TYPE_CODE_BYTE_2};
					
					this.endpointIndex = convertIntToTwoBytes(endpointIndex);
					
					// The source ID is derived from the issuer name, so it must produce the 20
					// bytes the artifact layout expects at offset 4.
					this.sourceId = SAML2Utils.calculateSha1Hash(issuerName);
					
					// The caller's array is stored as given, not copied, so later changes by the
					// caller change this artifact's handle but not the already encoded
					// artifactValue.
					this.messageHandle = messageHandle;
					
					// Encoding is computed once here; getValue and toString return this cached
					// string.
					this.artifactValue = 
						convertToEncodedArtifactValue(this.type, this.endpointIndex, this.sourceId, this.messageHandle);
				}
				else
					throw new SAML2Exception("Invalid message handle. Should be array of 20 bytes.");
			}
			else
				throw new SAML2Exception("Invalide issuer name: \"" + issuerName + "\"");
		}
		else
			throw new SAML2Exception("Invalid Endpoint Index argument value range. Should be between 0 and 65535");
		
		LOCATION.exiting(SIGNATURE);
	}
	
	/**
	 * Returns endpoint index taken from artifact.
	 * 
	 * @return Endpoint index part of the artifact.
	 */
	public int getEndpointIndex()
	{
		// Yields the unsigned 0..65535 value, matching the range accepted by the second
		// constructor.
		return convertTwoBytesToInt(this.endpointIndex);
	}
	
	/**
	 * Returns <code>Message Handle</code> unique identifier portion.
	 * 
	 * @return <code>Message Handle</code> unique identifier portion.
	 */
	public byte[] getMessageHandle()
	{
		return this.messageHandle;
	}
	
	/**
	 * Returns <code>Source ID</code> information reference indicating its
	 * source. 
	 * 
	 * @return <code>Source ID</code> information.
	 */
	public byte[] getSourceID()
	{
		return this.sourceId;
	}
	
	/**
	 * Returns <code>Artifact Type Code</code> number in hexadecimal notation 
	 * specifying the type of this Artifact. 
	 * 
	 * @return <code>Artifact</code> type code in hexadecimal notation.
	 */
	public byte[] getTypeCode()
	{
		return this.type;
	}
	
	/**
	 * Returns artifact value as Base64 encoded byte sequence.
	 *  
	 * @return Base64 encoded byte sequence representing artifact value.
	 */
	public String getValue()
	{
		return this.artifactValue;
	}

	/**
	 * Returns Base64 encoded string of the artifact value.
	 */
	public String toString()
	{
		return this.artifactValue;
	}

	private int convertTwoBytesToInt(byte[] input)
	{
		int result;
		
		// Big-endian unsigned read; masking with 0xff stops sign extension, so bytes 0x01,0xFF
		// give 256 + 255 = 511 and the result is always 0..65535.
		result = ((input[0] & 0xff) << 8) + (input[1] & 0xff);
		
		return result;
	}
	
	private byte[] convertIntToTwoBytes(int input) throws SAML2Exception
	{
		// Big-endian split of the low 16 bits, for example 511 becomes 0x01,0xFF. Callers must
		// keep input within 0..65535, otherwise higher bits are silently dropped.
		byte[] result = new byte[] {(byte)(input >>> 8), (byte)(input)};
		
		return result;
	}
	
	private String convertToEncodedArtifactValue(byte[] type, byte[] endpointIndex, 
		byte[] sourceId, byte[] messageHandle) throws SAML2Exception
	{
		// Offsets 0, 2, 4 and 24 must mirror the extractBytes offsets in the parsing constructor
		// so that an encoded value round-trips.
		byte[] artifactArray = new byte[44];
		
		System.arraycopy(type, 0, artifactArray, 0, 2);
		System.arraycopy(endpointIndex, 0, artifactArray, 2, 2);
		System.arraycopy(sourceId, 0, artifactArray, 4, 20);
		System.arraycopy(messageHandle, 0, artifactArray, 24, 20);
		
		String result = SAML2Utils.encodeBase64(artifactArray);
		
		return result;
	}
	
	private byte[] extractBytes(byte[] input, int startPos, int byteNum) 
		throws SAML2Exception
	{
		// Guards against reading past the end; with the 44-byte check in the caller, every fixed
		// offset used here fits exactly, since 24 + 20 = 44.
		if (input == null || startPos + byteNum > input.length)
			throw new SAML2Exception("Invalid arguments");
		
		byte[] result = new byte[byteNum];
		for (int i = 0; i < result.length; i++)
			result[i] = input[startPos + i];
		
		return result;
	}
}
