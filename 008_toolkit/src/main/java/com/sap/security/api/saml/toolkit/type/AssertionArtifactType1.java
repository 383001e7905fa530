package com.sap.security.api.saml.toolkit.type;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitConfigException;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitProcessException;
import com.sap.security.core.server.util0.Base64;
import com.sap.security.core.server.util0.HexConvert;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Location;

import iaik.security.md.SHA;
import iaik.security.random.SecRandom;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.ParseException;

/**
 * SAML Artifact Type 1.
 * 
 * <div class="document">
 *  As defined in SAML Core specification 8.1
 * </div>
 * 
 * Can be generated with a random number, or retrieved from the
 * remaining bytes of a decoded Artifact.
 */
public class AssertionArtifactType1 extends AssertionArtifact
{
	private static final Location LOCATION = Location.getLocation(AssertionArtifactType1.class);

	/**
	 * Static type code for Artifact of type 1. 
	 */
	private static final byte[] TYPECODE_1 = { 0x00, 0x01 };
	/**
	 * 20 byte sequence identifying the issuing site.
	 */
	private byte[] _sourceID = new byte[20];
	/**
	 * 10 byte random number for identifying the Artifact at the SourceID.
	 */
	private byte[] _randomNumber = new byte[10];
	/**
	 * 1 byte for specifying the length of the payload.
	 */
	private byte _payloadLength;
	/**
	 * The payload.
	 */
	private byte[] _payload = new byte[9];

	/**
	 * Constructor. Generates an Artifact from its components.
	 * (SourceID of issuing site,
	 * 10 Byte random number,
	 * 1 Byte length of 9 byte payload,
	 * 9 byte payload) <br> <b> USE ONLY FOR CALLBACK FROM URL WITH 
	 * RECEIVER TYPE ARTIFACT </b><br>
	 * Unpacks the artifact_block sequence into it's constituents to avoid
	 * the additional overhead for generating a String-representation of
	 * these values.
	 */
	AssertionArtifactType1(byte[] artifact_block_proxy)
		throws SAMLToolkitProcessException
	{
		// Layout of the 40 bytes: SourceID 0..19, random number 20..29, payload length at 30,
		// payload 31..39.
		super(TYPECODE_1);
		if (artifact_block_proxy.length != 40)
		{
			throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0027_ARTIFACT_LENGTH.create(new Integer(artifact_block_proxy.length)), null);
		}
		// The caller's array is kept by reference as the remaining artifact, while the fields get
		// copies.
		setRemainingArtifact(artifact_block_proxy);
		// Set SourceID
		System.arraycopy(artifact_block_proxy, 0, _sourceID, 0, 20);
		// Set Random Number
		System.arraycopy(artifact_block_proxy, 20, _randomNumber, 0, 10);
		// Set payload length
		_payloadLength = artifact_block_proxy[30];
		// The rest is payload:
		System.arraycopy(artifact_block_proxy, 31, _payload, 0, 9);
	}

	/**
	 * Constructor. Generates an Artifact with a random number.
	 * The SourceID has to be set separately.
	 */
	public AssertionArtifactType1()
		throws SAMLToolkitConfigException
	{
		// The SourceID stays all zero until setSourceIDHex or setSourceIDBase64 is called.
		super(TYPECODE_1);
		final String METHOD = "AssertionArtifactType1()";

		try
		{
			LOCATION.entering(METHOD);
			
		    // Generate array _random_number
		    SecureRandom random = SecRandom.getDefault();
		    random.nextBytes(_randomNumber);
		    
		    // Every change to a component has to be followed by sendToBaseClass, or toString
		    // returns stale bytes.
		    sendToBaseClass();
		}
		catch (Exception e)
		{
			// A failure in random generation is reported as a configuration problem.
			SAMLToolkitConfigException exc = new SAMLToolkitConfigException(e);
			LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
			throw exc;
		}
		finally
		{
			LOCATION.exiting();
		}
	}

	/**
	 * Sets the sourceID string from a Hex-encoded byte sequence.
	 * @throws SAMLToolkitProcessException if sourceID is not Hex-encoded or is 
	 * illegal length 
	 */
	public void setSourceIDHex(String sourceIDHex_proxy) throws SAMLToolkitProcessException
	{
		try
		{
			byte[] sourceIdBytes = HexConvert.decode(sourceIDHex_proxy);
			setSourceID(sourceIdBytes);
		}
		catch (ParseException e)
		{
			throw new SAMLToolkitProcessException(e);
		}
	}

	/**
	 * Sets the sourceID string from a Base64-encoded byte sequence.
	 * @throws SAMLToolkitProcessException if sourceID is not Base64-encoded or is 
	 * illegal length 
	 */
	public void setSourceIDBase64(String sourceIDBase64_proxy) throws SAMLToolkitProcessException
	{
		try
		{
			byte[] sourceIdBytes = Base64.decode(sourceIDBase64_proxy);
			setSourceID(sourceIdBytes);
		}
		catch (ParseException e)
		{
			throw new SAMLToolkitProcessException(e);
		}
	}

		
	/**
	 * Only exactly 20 bytes are accepted, the length of a SHA-1 digest as returned by
	 * proposeSourceIDHex.
	 */
	private void setSourceID(byte[] sourceIdBytes_proxy)
		throws SAMLToolkitProcessException
	{
		if (sourceIdBytes_proxy.length != 20)
			throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0024_ARTIFACT1_SOURCEID.create(new Integer(sourceIdBytes_proxy.length)), null);
		System.arraycopy(sourceIdBytes_proxy, 0, _sourceID, 0, 20);
		sendToBaseClass();
	}
	
	/**
	 * Retrieves SourceID in Hex-encoded form
	 */
	public String getSourceIDHex()
	{
		return HexConvert.encode(_sourceID);
	}
	
	/**
	 * Sends to base class.
	 */
	private void sendToBaseClass()
	{
		// This always gives 20 + 10 + 1 + 9 = 40 bytes, matching the length the parsing
		// constructor requires.
		byte[] remainingArtifact =
			new byte[_sourceID.length + _randomNumber.length + 1 + _payload.length];
		// Copy source ID to the first 20 bytes
		System.arraycopy(_sourceID, 0, remainingArtifact, 0, _sourceID.length);
		// Copy _random_number to the next 10 bytes
		System.arraycopy(_randomNumber, 0, remainingArtifact, 20, 10);
		// Copy payload length into next byte
		remainingArtifact[30] = _payloadLength;
		// Copy payload into remaining bytes
		System.arraycopy(_payload, 0, remainingArtifact, 31, 9);
		setRemainingArtifact(remainingArtifact);
	}
	
	/**
	 * Creates a SHA-1 hash from this string and return it as a hex-encoded string.
	 * Use to generate a valid SourceID.
	 */
	public static String proposeSourceIDHex(String site_proxy) throws SAMLToolkitConfigException
	{
		byte[] serverBytes;
		try
		{
			// The same site string yields the same SourceID on every host only when the UTF-8
			// branch is taken; the fallback uses the platform charset.
			serverBytes = site_proxy.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			serverBytes = site_proxy.getBytes();
		}
		SHA sha = new SHA();
		sha.reset();
		// SHA-1 gives 20 bytes, which is 40 hex characters and a valid length for setSourceIDHex.
		byte[] digest = sha.digest(serverBytes);
		return HexConvert.encode(digest);
	}

	/**
	 * Stores up to 9 bytes of payload.
	 * @param payload_proxy The payload, of up to 9 bytes length.
	 */
	public void storePayload(byte[] payload_proxy) throws SAMLToolkitProcessException
	{
		// A payload of 0 to 9 bytes is accepted; bytes left over from a longer earlier payload
		// stay in _payload but are hidden by the new length.
		if (payload_proxy.length > 9)
		throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0030_ASSERTION_PAYLOAD_TOO_LONG.create(getClass().getName(), new Integer(9), new Long(payload_proxy.length)), 
				null);
		_payloadLength = (byte) payload_proxy.length;
		System.arraycopy(payload_proxy, 0, _payload, 0, _payloadLength);
		sendToBaseClass();
	}

	/**
	 * Retrieves the payload.
	 */
	public byte[] retrievePayload()
	{
		// A length byte read from a parsed artifact is not checked; a value above 9 or a negative
		// one makes this allocation or the copy throw.
		byte[] payload = new byte[_payloadLength];
		System.arraycopy(_payload, 0, payload, 0, _payloadLength);
		return payload;
	}

}
