/*
 * Encrypts a user mapping blob in two layers. A random DESede key is made per object; encrypt
 * wraps that key with the master key, then DER-encodes the last encryption date, flags,
 * plausibility value and credentials and encrypts them with the random key. Both ciphertexts
 * become a two-OCTET_STRING SEQUENCE whose DER bytes are stored in _encryptedData. decrypt
 * reverses the path: decode splits the outer sequence, the master key recovers the random key, and
 * the inner sequence restores the fields before the plausibility value is checked. The cipher and
 * key type come from system properties, so encrypt and decrypt must run with the same settings.
 */
package com.sap.security.core.umap.imp;

import com.sap.security.api.UMException;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.vault.SecretKeyGenerator;
import com.sap.security.core.vault.StringEncryptor;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTCTime;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption object for user mapping blobs. The credentials are encrypted with
 * a random key which itself is encrypted with the master key. */
public class EncryptedFieldBlob extends AbstractEncryptedFieldBlob
	implements ASN1Type {

	private final static Location _loc =
		Location.getLocation(EncryptedFieldBlob.class);

  /**
   * Used to generate the random key, and as the default key type when decrypt rebuilds the key
   * from bytes.
   */
  private static final String DEFAULT_ENCRYPTION_ALGO = "DESede";

	/**
	 * Cipher transformation handed to StringEncryptor whenever the system property
	 * ume.umap.encryption.algo is unset.
	 */
	private static final String DEFAULT_KEY_GEN_ALGO =
			"DESede/CBC/PKCS5Padding";
	/**
	 * Null when encryption is not allowed; decrypt replaces it with the key recovered from
	 * _encrRndKey.
	 */
	protected SecretKey _rndKey;
	/**
	 * Raw bytes of the random key encrypted with the master key; first component of the outer
	 * sequence.
	 */
	protected byte []   _encrRndKey;
	/**
	 * DER bytes of the inner attribute sequence encrypted with the random key; second component of
	 * the outer sequence.
	 */
	protected byte []   _certifiedAttrs;
	

	public EncryptedFieldBlob ( byte [] blobData, String plausiValue,
			boolean encryptionAllowed ) {
		super( blobData, plausiValue, encryptionAllowed );
		
		String method = "EncryptedFieldBlob(byte[], String, boolean)";
		
		// No random key is generated here, so encrypt needs a key set by other means; decrypt
		// recovers its own.
		if( !encryptionAllowed ) {
			
			_rndKey = null;
		}
		else {

			try {
				_rndKey = SecretKeyGenerator.createRandom( DEFAULT_ENCRYPTION_ALGO );
			}
			catch ( NoSuchAlgorithmException e ) {

				final String ISSUE = "Could not generate cryptographic key to "
					+ "encrypt a single user mapping information because none "
					+ "of the installed crypto providers support the encryption "
					+ "algorithm \"{0}\". Most likely the SAP Java "
					+ "Cryptographic Library is not correctly installed.";
				
				_loc.traceThrowableT( Severity.ERROR, method, ISSUE,
						new Object[]{DEFAULT_ENCRYPTION_ALGO}, e );
				
				// A missing algorithm surfaces as an unchecked exception, so constructor callers
				// need not declare it.
				throw ( new UMRuntimeException( "Encryption algorithm not "
						+ "available." ) );
			}
		}
		
		// Both stay null until encrypt or decode fills them; toASN1Object throws until then.
		_encrRndKey    = null;
		_certifiedAttrs = null;
	}

	
	/**
	 * Builds an ASN.1 sequence of the encrypted random key and the encrypted
	 * attributes. */
	public ASN1Object toASN1Object () {

		if( _encrRndKey == null || _certifiedAttrs == null ) {
			
			throw ( new IllegalStateException( "Object not properly created." ) );
		}
		else {

			SEQUENCE      seq			= new SEQUENCE();

			OCTET_STRING  rndKey	= new OCTET_STRING ( _encrRndKey );
			OCTET_STRING  encVal	= new OCTET_STRING ( _certifiedAttrs );

			seq.addComponent( rndKey );
			seq.addComponent( encVal );

			return ( seq );
		}
	}

	
	byte [] encrypt( SecretKey masterKey ) throws GeneralSecurityException {

		// The property is read on each call; decrypt reads the same property, so both must agree
		// for a blob to round-trip.
		String algo = System.getProperties().getProperty ("ume.umap.encryption.algo", DEFAULT_KEY_GEN_ALGO);
		
		StringEncryptor se = new StringEncryptor( algo, masterKey );

		// The random key is wrapped first, before se is switched to the random key for the
		// attributes.
		_encrRndKey = se.encryptRaw( _rndKey.getEncoded() );

		se = new StringEncryptor( algo, _rndKey );

		// Component order time, flags, plausibility, credentials must match indexes 0 to 3 read
		// back in decrypt.
		UTCTime         time    = new UTCTime          ( utcStringFromCalendar( _lastEncryptionDate) );
		INTEGER			    flags   = new INTEGER          ( _flags );
		OCTET_STRING    encV    = new OCTET_STRING     ( _credentialsValue );
		PrintableString pstr    = new PrintableString  ( _plausibilityValue );
		SEQUENCE        unencrCertAttrs   = new SEQUENCE();
		
		unencrCertAttrs.addComponent( time  );
		unencrCertAttrs.addComponent( flags );
		unencrCertAttrs.addComponent( pstr  );
		unencrCertAttrs.addComponent( encV  );

		_certifiedAttrs = se.encryptRaw ( DerCoder.encode( unencrCertAttrs) );
 
		// Succeeds now because both encrypted arrays were just set.
		_encryptedData = DerCoder.encode( this.toASN1Object() );
		
		return ( _encryptedData );
	}

	
	/**
	 * @param masterKey the master key used to decrypt the random key
	 */
	void decrypt ( SecretKey masterKey ) throws
			GeneralSecurityException, UMException {

		String method = "decrypt(SecretKey)";
			
		ASN1Object 						asn1Data;
		SEQUENCE							seq;

		try {
			
			// Outer layer must be a SEQUENCE of two OCTET_STRINGs, otherwise decode fails with a
			// ClassCastException.
			asn1Data = DerCoder.decode( _encryptedData );

			this.decode( asn1Data );
	

			StringEncryptor se = new StringEncryptor(System.getProperties()
					.getProperty( "ume.umap.encryption.algo",
							DEFAULT_KEY_GEN_ALGO), masterKey);

			// Key type comes from ume.umap.encryption.keytype, default DESede, and must name the
			// algorithm of the key used in encrypt.
			_rndKey = new SecretKeySpec( se.decryptRaw( _encrRndKey ), System.getProperties().getProperty ("ume.umap.encryption.keytype",
			        DEFAULT_ENCRYPTION_ALGO) );

			se = new StringEncryptor(System.getProperties()
					.getProperty( "ume.umap.encryption.algo",
							DEFAULT_KEY_GEN_ALGO), _rndKey);

			seq = ( SEQUENCE ) DerCoder.decode( se.decryptRaw( _certifiedAttrs ) );
		}
		catch ( CodingException e ) {

			final String ISSUE = "Could not decrypt user mapping data because "
				+ "of a problem with ASN.1 decoding.";
			
			_loc.traceThrowableT( Severity.ERROR, method, ISSUE, e );
			
			throw ( new UMException( e ) );
		}
		
		UTCTime            time   = ( UTCTime )         seq.getComponentAt( 0 );
		INTEGER            flags  = ( INTEGER )         seq.getComponentAt( 1 );
		String             plausiVal    = ( String ) ( ( PrintableString ) seq.getComponentAt( 2 ) ).getValue();
		OCTET_STRING       os     = ( OCTET_STRING )    seq.getComponentAt( 3 );

		_credentialsValue = ( byte [] ) os.getValue();
		_flags            = ( ( BigInteger ) flags.getValue() ).intValue();
		_lastEncryptionDate          = utcStringToCalendar( ( String ) time.getValue() );
		
		// Runs after the fields are restored, so a failing check leaves them already overwritten.
		checkPlausibilityValue( plausiVal );
	}

	
	/**
	 * Creates the object from a ASN1Object. */
	public void decode ( ASN1Object asn1 ) {

		SEQUENCE seq = ( SEQUENCE ) asn1;

		OCTET_STRING      rndKey = null;
		OCTET_STRING  			cAttrs = null; 

				
		rndKey = ( OCTET_STRING ) seq.getComponentAt( 0 );
		cAttrs = ( OCTET_STRING ) seq.getComponentAt( 1 );
		
		_encrRndKey     = ( byte [] ) rndKey.getValue();
		_certifiedAttrs = ( byte [] ) cAttrs.getValue();
	}

	/**
	 * Formats a date as UTC time string, like 970630170612Z. */
	private static String utcStringFromCalendar ( Calendar cal ) {

		// Example: 30 June 1997 17:06:12 gives fields 97, 6, 30, 17, 6, 12 and the string
		// "970630170612Z"; month adds one because Calendar.MONTH is zero-based.
		int year   = cal.get( Calendar.YEAR );
		int month  = cal.get( Calendar.MONTH ) + 1;
		int day    = cal.get( Calendar.DAY_OF_MONTH );
		int hour   = cal.get( Calendar.HOUR_OF_DAY );
		int minute = cal.get( Calendar.MINUTE );
		int second = cal.get( Calendar.SECOND );

		year %= 100;

		// Minimum and maximum of two integer digits pad 7 to "07" and keep every field exactly two
		// characters wide.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumIntegerDigits( 2 );
		nf.setMinimumIntegerDigits( 2 );

		StringBuffer s = new StringBuffer( "" );

		s.append( nf.format( year   ) );
		s.append( nf.format( month  ) );
		s.append( nf.format( day    ) );
		s.append( nf.format( hour   ) );
		s.append( nf.format( minute ) );
		s.append( nf.format( second ) );
		s.append( "Z" );

		return ( s.toString() );
	}

	/**
	 * Parse a UTC string. */
	private static Calendar utcStringToCalendar ( String utcString ) {

		// The two-digit year is always placed in 2000 to 2099, so "25" becomes 2025.
		int year   = 2000 + Integer.parseInt( utcString.substring( 0, 2 ) );
		// Subtracting one returns the month to Calendar's zero-based numbering, so "06" becomes 5
		// for June.
		int month  = -1 + Integer.parseInt( utcString.substring( 2, 4 ) );
		int day    = Integer.parseInt( utcString.substring( 4, 6 ) );
		int hour   = Integer.parseInt( utcString.substring( 6, 8 ) );
		int minute = Integer.parseInt( utcString.substring( 8, 10 ) );
		int second = Integer.parseInt( utcString.substring( 10, 12 ) );

		// A zero-offset zone makes the parsed fields count as UTC, matching the trailing "Z"
		// written by utcStringFromCalendar.
		Calendar cal = Calendar.getInstance( new SimpleTimeZone( 0, "GMT" ) );
		cal.set( Calendar.YEAR, year );
		cal.set( Calendar.MONTH, month );
		cal.set( Calendar.DAY_OF_MONTH, day );
		cal.set( Calendar.HOUR_OF_DAY, hour );
		cal.set( Calendar.MINUTE, minute );
		cal.set( Calendar.SECOND, second );

		return ( cal );
	}
}
