package com.sap.security.core.umap.imp;

import com.sap.security.api.UMException;

import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.SimpleTimeZone;

import javax.crypto.SecretKey;

/**
 * This class holds sensitive data to be stored within the UME User Mapping domain. <BR><BR>
 *
 * <dl>
 * <dt>This field/blob may currently have two different "renderings":</dt><BR>
 * <dd>When written to DB, an encrypted byte array is provided - READ <attribute>.toByteArray() </dd>
 * <dd>When read from DB, the class is initialized from an encrypted byte[].  - READ <attribute>.getCredentialsValue() </dd>
 * </dl>
 *
 * The conversion occurs in decrypt()/encrypt().
 *
 * The flags can be checked via getFlag(...) <BR>
 *
 * Example<BR>
 * <prestyle><code>
 *
 * FooBlob foo = new FooBlob(DB.read(), plausiValue, MODE_DECRYPT);
 * foo.decrypt( masterKey );
 * if ( foo.getFlag( REFERENCE_SYSTEM_FLAG ) )
 * // foo......do something special
 * ...
 * </code></prestyle>
 *
 * Example<BR>
 * <prestyle><code>
 *
 * FooBlob foo = new FooBlob(private value, plausiValue, MODE_ENCRYPT);
 * foo.encrypt( masterKey );
 * foo....
 * DB.write( foo.toByteArray() );
 *
 * </code></prestyle>
 */
abstract class AbstractEncryptedFieldBlob {

  /**
   * The mode is a plain boolean, so any true value selects encryption mode.
   */
  public static final boolean MODE_ENCRYPT = true;
  public static final boolean MODE_DECRYPT = false;  

  /**
   * Flags within the bitset. Must be unique.<BR><BR>
   */
  protected static final byte REFERENCE_SYSTEM_FLAG = 0;


  /* Decrypted credentials */
  protected byte[] _credentialsValue;

  
  /* Encrypted credentials */
  protected byte[] _encryptedData;  
  
  
  /* last update time for this blob */
  protected Calendar _lastEncryptionDate;

  /* Bitset */
  protected int _flags;
  
  /**
   * Plausibility check value for this credential. This string is used to check the
   * plausibility of the key which was used to encrypt the credentials.
   */  
  protected String _plausibilityValue;

  /**
   * Implementation of the constructor. This will create the Blob from a given
   * byte[], either the encrypted data (as read from the DB) or the plain text
   * credentials (to be encrypted before writing them to the DB).
   *
   * @param  mode One of MODE_ENCRYPT or MODE_DECRYPT.
   *              MODE_DECRYPT: the given byte array holds the encrypted data;
   *              decrypt() must be called to obtain the credentials.
   *
   *              MODE_ENCRYPT: the given byte array holds the plain text
   *              credentials; encrypt() must be called before saving them
   *              to the DB. The last encryption date is set to now (GMT).
   * @param plainTextCred The plain text credential or the encrypted data, depending on mode.
   * @param plausiValue A plausibility check value; " " is used if null or empty.
   */
  AbstractEncryptedFieldBlob(byte[] plainTextCred, String plausiValue, boolean mode) {
    // In decrypt mode the credentials and the date stay null until decrypt() runs.
    if (mode == MODE_DECRYPT) { 

      _encryptedData=plainTextCred;
      _credentialsValue=null;
      _lastEncryptionDate = null;

    } else { 

      // otherwise encryption mode
      _encryptedData = null;
      _credentialsValue = plainTextCred;
      // The timestamp is taken when the blob is constructed, not when encrypt() is called.
      _lastEncryptionDate = Calendar.getInstance(new SimpleTimeZone(0,"GMT"));
    }
    
    // Flags start cleared in both modes; decrypt() overwrites them from the stored data.
    _flags = 0;
    // " " marks "no plausibility value". checkPlausibilityValue() skips the comparison for it, so
    // " " itself can never be enforced.
    _plausibilityValue = ((plausiValue == null) || (plausiValue.length() == 0)) ? " " : plausiValue;
  }


  /**
   * Abstract method to be overwritten by the actual implementation.
   *
   * @return the byte[] which represents the encrypted values.
   */
  abstract byte[] encrypt( SecretKey secretKey ) throws GeneralSecurityException;

  /**
   * Abstract method to be overwritten by the actual implementation.
   *
   * called to transform the blob into a decrypted representation.
   * decrypt() may check integrity and may throw exception in case of inconsistencies.
   */
  abstract void decrypt( SecretKey secretKey ) throws GeneralSecurityException, UMException;

  /**
   * Returns the raw decrypted credentials.
   */
  byte[] getCredentialsValue() {
    return _credentialsValue;
  }

  
  /**
   * Query if given option bit is set.
   *
   * @param option bit index of the option, e.g. REFERENCE_SYSTEM_FLAG
   * @return true if bit is set, false if bit is not set
   */  
  boolean getFlag(byte option)
  {
    // Java masks int shift counts to five bits, so valid indices are 0 to 31 and 32 would address
    // bit 0 again. Index 3, for example, tests mask 8.
    return (_flags & (1 << option)) != 0;
  }

  /**
   * Set option bit.
   *
   * @param option bit index of the option, e.g. REFERENCE_SYSTEM_FLAG
   * @param mode true to set the option bit, false else
   */
  void setFlag(byte option, boolean mode)
  {
    if (mode)
      _flags = _flags | (1 << option);
    else
      _flags = _flags & (~(1 << option));
  }

    /**
     * Returns the last encryption date.
     * @return A date representing the last encryption date.
     */
  Calendar getLastEncryptionDate() {
     return _lastEncryptionDate;
  }
    
  /**
   * Performs a plausibility check, by comparing the plausibility value
   * with the one given by the caller. If both are different an exception
   * will be thrown. The check is skipped if no plausibility value was set.
   */
  protected void checkPlausibilityValue(String plausiVal) throws GeneralSecurityException {
    // When a value is set, plausiVal must be non-null or equals() throws NullPointerException.
    if(false == _plausibilityValue.equals(" ")) {
      if(!plausiVal.equals(_plausibilityValue)) {
        throw new GeneralSecurityException("Plausibility check failed");
      }
    }
  } 
}
