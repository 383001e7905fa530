package com.sap.security.api.saml.toolkit.type;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitProcessException;

import iaik.security.random.SecRandom;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * SAML Artifact Type 2.
 * 
 * <div class="document">
 *  As defined in SAML Core specification 8.2
 * </div>
 * 
 * Can be generated with a random number for a responder URI, or
 * retrieved from the remaining bytes of a decoded Artifact.
 */
public class AssertionArtifactType2 extends AssertionArtifact
{
	/**
	 * 2 byte Type code.
	 * DO NOT CHANGE. THIS IS REQUIRED BY THE SAML SPEC.
	 */
	private static final byte[] TYPECODE_2 = { 0x00, 0x02 };
	/**
	 * URI of the Host where the AuthnResponse
	 * can be retrieved with this Artifact.
	 */
	private String _responderURI;
	/**
	 * 10 byte random number.
	 */
	private byte[] _randomNumber = new byte[10];
	/**
	 * 1 byte describing the length of the payload.
	 * 0 if no payload present.
	 */
	private byte _payloadLength;
	/**
	 * Optional payload of up to 9 bytes.
	 */
	private byte[] _payload = new byte[9];

	/**
	 * Constructor. Generates an Artifact from its components sequence.
	 * (randomNumber + payload length + payload + responder URI)
	 * <br> <b> USE ONLY FOR CALLBACK FROM URL WITH 
	 * RECEIVER TYPE ARTIFACT </b><br>
	 * Unpacks the artifact_block sequence into it's constituents.
	 */
	AssertionArtifactType2(byte[] artifact_block_proxy)
		throws SAMLToolkitProcessException
	{
		super(TYPECODE_2);
		// 20 bytes hold the random number (10), the payload length (1) and the payload (9);
		// whatever follows is the responder URI, which may be empty.
		if (artifact_block_proxy.length < 20)
		{
			throw new SAMLToolkitProcessException(
				SAMLToolkitMessage.ID0031_ARTIFACT2_LENGTH.create(new Integer(artifact_block_proxy.length)),
				null
			);
		}
		
		setRemainingArtifact(artifact_block_proxy);
		// RandomNumber into first 10 bytes.
		System.arraycopy(artifact_block_proxy, 0, _randomNumber, 0, 10);
		// Get the payload length from next byte.
		_payloadLength = artifact_block_proxy[10];
		// Copy payload
		System.arraycopy(artifact_block_proxy, 11, _payload, 0, 9);		
		// Keep responderURI
		byte[] responderURIBytes = new byte[artifact_block_proxy.length - 20];
		System.arraycopy(
			artifact_block_proxy,
			20,
			responderURIBytes,
			0,
			artifact_block_proxy.length - 20);
		try
		{
			_responderURI = new String(responderURIBytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			_responderURI = new String(responderURIBytes);
		}

	}

	/**
	 * Convenience Method. Stores up to 9 bytes of payload.
	 * @param payload_proxy The payload, of up to 9 bytes length.
	 * @throws SAMLToolkitProcessException if the payload is longer than 9 bytes
	 */
	public void storePayload(byte[] payload_proxy) throws SAMLToolkitProcessException
	{
		if (payload_proxy.length > 9)
		throw new SAMLToolkitProcessException(SAMLToolkitMessage.ID0030_ASSERTION_PAYLOAD_TOO_LONG.create(getClass().getName(),  new Integer(9), new Long(payload_proxy.length)),
				null);
		_payloadLength = (byte) payload_proxy.length;
		System.arraycopy(payload_proxy, 0, _payload, 0, _payloadLength);
		sendToBaseClass();	
	}

	/**
	 * Convenience Method. Retrieves the payload.
	 * @return payload The payload, of up to 9 bytes length
	 */
	public byte[] retrievePayload()
	{
		byte[] payload = new byte[_payloadLength];
		System.arraycopy(_payload, 0, payload, 0, _payloadLength);
		return payload;
	}

	/**
	 * Convenience Method for sending to base class AssertionArtifact.
	 */
	private void sendToBaseClass() {
		// _responderURI must not be null, or this throws a NullPointerException.
		byte[] responderURIBytes;
		try
		{
			responderURIBytes = _responderURI.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e1)
		{
			responderURIBytes = _responderURI.getBytes();
		}
		// The size is 20 + the URI byte count, so it matches what the parsing constructor reads
		// back.
		byte[] remainingArtifact =
			new byte[_randomNumber.length + 1 + _payload.length + responderURIBytes.length];
		System.arraycopy(_randomNumber, 0, remainingArtifact, 0, 10);
		remainingArtifact[10] = _payloadLength;
		System.arraycopy(_payload, 0, remainingArtifact, 11, 9);
		System.arraycopy(responderURIBytes, 0, remainingArtifact, 20, responderURIBytes.length);
		setRemainingArtifact(remainingArtifact);
	}
	
	/**
	 * Constructor. Generates an Artifact with a random number
	 * for the given responder URI.
	 * @param responderURI_proxy URI of the Server which the assertion 
	 * is to be retrieved from
	 */
	public AssertionArtifactType2(String responderURI_proxy)
	{
		// The caller's URI is stored as given; the payload length starts at 0.
		super(TYPECODE_2);
		_responderURI = responderURI_proxy;

		// Generate array _random_number
		SecureRandom random = SecRandom.getDefault();
		random.nextBytes(_randomNumber);

	    sendToBaseClass();
	}

	/**
	 * 
	 * @return The URI of the Server which the assertion 
	 * is to be retrieved from
	 */
	public String getResponderURI()
	{
		return _responderURI;
	}
}
