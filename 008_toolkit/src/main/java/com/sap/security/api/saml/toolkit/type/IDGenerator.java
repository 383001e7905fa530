package com.sap.security.api.saml.toolkit.type;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitConfigException;
import com.sap.security.core.server.util0.HexConvert;

import iaik.security.md.SHA;

import java.util.Date;

/**
 * ID generator which fulfills XML schema requirements
 * (namely, an ID is not allowed to start with a numerical character).
 * So we make sure the first 2 ID characters are always "ID".
 * 
 * The hashed input consists of a timestamp (8 bytes),
 * a collision avoiding counter (4 bytes) and the seed value.
 */
public class IDGenerator
{
	/**
	 * Avoids repeat of ID within the same timestamp.
	 * The least significant byte runs through its values first,
	 * then increases the second byte and iterates again.
	 */
	private static int _collisionAvoidingCounter = 0;

	/**
	 * Generates an unique ID from the local time stamp
	 * and a collision avoidance counter
	 * and the specified seed value.
	 * The ID is then hashed using SHA 1.
	 * @throws SAMLToolkitConfigException 
	 */
	public static synchronized String generateID(String seedValue_proxy) throws SAMLToolkitConfigException
	{
		// Uses the platform default charset, so the same seed can hash differently on other hosts.
		byte[] seedValue = seedValue_proxy.getBytes();
		// For the seed, we use timestamp (8bytes),
		// a collision avoiding counter (4 bytes), and the seedValue.
		int ID_COMPONENTS_LENGTH = 8 + 4 + seedValue.length;
		byte[] ID_components = new byte[ID_COMPONENTS_LENGTH];
		// Seed value goes after timestamp and counter.
		System.arraycopy(seedValue, 0, ID_components, 12, seedValue.length);
		// Now adding the timestamp, 8 bytes.
		long systemTime = new Date().getTime();
		// Least significant byte first
		ID_components[0] = (byte) (systemTime & 0xFF);
		systemTime = (systemTime >>> 8);
		ID_components[1] = (byte) (systemTime & 0xFF);
		systemTime = (systemTime >>> 8);
		ID_components[2] = (byte) (systemTime & 0xFF);
		systemTime = (systemTime >>> 8);
		ID_components[3] = (byte) (systemTime & 0xFF);
		systemTime = (systemTime >>> 8);
		ID_components[4] = (byte) (systemTime & 0xFF);
		systemTime = (systemTime >>> 8);
		ID_components[5] = (byte) (systemTime & 0xFF);
		systemTime = (systemTime >>> 8);
		ID_components[6] = (byte) (systemTime & 0xFF);
		systemTime = (systemTime >>> 8);
		ID_components[7] = (byte) (systemTime & 0xFF);
		systemTime = (systemTime >>> 8);
		
		// Now the collision avoiding counter; 4 bytes.
		int collisionAvoidanceLong = _collisionAvoidingCounter;
		ID_components[8] = (byte) (collisionAvoidanceLong & 0xFF);
		collisionAvoidanceLong = (collisionAvoidanceLong >>> 8);
		ID_components[9] = (byte) (collisionAvoidanceLong & 0xFF);
		collisionAvoidanceLong = (collisionAvoidanceLong >>> 8);
		ID_components[10] = (byte) (collisionAvoidanceLong & 0xFF);
		collisionAvoidanceLong = (collisionAvoidanceLong >>> 8);
		ID_components[11] = (byte) (collisionAvoidanceLong & 0xFF);
		collisionAvoidanceLong = (collisionAvoidanceLong >>> 8);
		// Increment counter to avoid re-occuring values
		_collisionAvoidingCounter++;
		
		//Now for the IDComponents is ready for hashing:
		SHA sha = new SHA();
		sha.reset();
		byte[] digest = sha.digest(ID_components);
		// The "ID" prefix keeps the ID from starting with a digit, as XML schema IDs require; the
		// result is always 2 + 40 = 42 characters.
		return "ID" + HexConvert.encode(digest);
	}

}
