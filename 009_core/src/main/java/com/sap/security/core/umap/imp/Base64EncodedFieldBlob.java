package com.sap.security.core.umap.imp;

import com.sap.security.core.util.Base64;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

import javax.crypto.SecretKey;

/**
 * Field blob which stores the credentials Base64 encoded, without encryption. <BR><BR>
 * <dl>
 * <dt>Format:</dt>
 * <dd>
 *   ENCRYPTED_DATA := BASE64Encode ( Last Encrypted Time + Flags + Length of Checkfield + Checkfield + Length of CredentialsValue + CredentialsValue)<BR>
 *   <pre>
 *        * last encrypted time := long (8 bytes), milliseconds, GMT
 *        * flags               := int (4 bytes) bit set
 *        * checkfield          := 1 length byte + plausibility value (UTF-8)
 *        * credentials value   := 1 length byte + byte[] </pre>
 * </dd> 
 * </dl>
 */
public class Base64EncodedFieldBlob extends AbstractEncryptedFieldBlob {
  private static final Location	LOCATION = Location.getLocation(Base64EncodedFieldBlob.class);

  

  /**
   * Character Encoding to use for conversion to/from byte[] to String
   */
  public static final String CHARACTER_ENCODING = "UTF-8";

  /**
   * These sizes must match DataOutputStream.writeLong (8 bytes) and writeInt (4 bytes). encrypt()
   * and decrypt() both slice the buffer with them.
   */
  public static final byte BS_LEN_DATE = 8;
  public static final byte BS_LEN_FLAGS = 4;
  /**
   * The length field is one signed byte, which caps both variable fields at 127 bytes.
   */
  public static final byte BS_LEN_FIELD_LEN = 1;
  

  public Base64EncodedFieldBlob(byte[] plainTextCred, String plausiValue, boolean mode) {
    super(plainTextCred,plausiValue,mode);
  }

   /**
    * Return the byte array representation for the BLob. This byte[] can be used
    * to store the Blob in the DB.
    *
    * @return the Base64 encoded data as set by encrypt() or given to the constructor
   */
  byte[] toByteArray(){
    // Null for a blob built in encrypt mode until encrypt() runs.
    return _encryptedData;
  };


   /**
    * Return the byte array representation for the BLob. This byte[] can be used
    * to store the Blob in the DB.
    * The credentials are serialized and Base64 encoded; the masterKey is not used.
    * The <code>_encryptedData</code> attribute is set.
    *
    * @return A byte array containing the Base64 encoded data. The
    *         same as <code>toByteArray()</code>
    * @exception GeneralSecurityException
    */
  byte[] encrypt( SecretKey masterKey ) throws GeneralSecurityException {
	  String method = "encrypt(SecretKey)";
	  
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    try {
      // Serialize umap data into a byte-array. Since the data's
      // size is well defined, we can allocate a array with defined
      // size.
      
      // Serialize the last encryption date into an array, to be able
      // to find the needed byte array length.
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      // _lastEncryptionDate is set only in encrypt mode, so a blob built in decrypt mode must be
      // decrypted before it can be encoded. Only epoch milliseconds are stored; decrypt() restores
      // the time zone as GMT.
      dos.writeLong(_lastEncryptionDate.getTime().getTime());
      byte lastEncryptionDateBytes[] = baos.toByteArray();
      
      // Serialize the flags into a byte array, to be able
      // to find the needed byte array length.
    	baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      dos.writeInt(_flags);
      byte flagsBytes[] = baos.toByteArray();

      // Get the byte representation of the plausibility value.
      byte[] plausibilityValueBytes = _plausibilityValue.getBytes( CHARACTER_ENCODING );

      // Check if the length of the plausibility value is not longer that
      // what we're able to store in one byte.
      if(plausibilityValueBytes.length > 127) {
        throw new GeneralSecurityException("Plausibility value is too long. Maximum length is 127 characters.");
      }

      // Check if the length of the credentials value is not longer that
      // what we're able to store in one byte.
      if(_credentialsValue.length > 127) {
        throw new GeneralSecurityException("Credentials value is too long. Maximum length is 127 characters.");
      }
        
      byte plausibilityValueLength = (byte) plausibilityValueBytes.length;
      
      byte credentialsValueLength = (byte) _credentialsValue.length;

      // Allocate the needed byte buffer.
      byte umapData[] = new byte[BS_LEN_DATE + BS_LEN_FLAGS +
                                 BS_LEN_FIELD_LEN + 
                                 plausibilityValueLength + BS_LEN_FIELD_LEN +
                                 credentialsValueLength];
      int arrayPosition = 0;
      
      // copy lastEncryptionDate to umapData byte array
      System.arraycopy(lastEncryptionDateBytes, 0, umapData, arrayPosition, BS_LEN_DATE);
	    arrayPosition += BS_LEN_DATE;
      
      // copy flags to umapData byte array
    	System.arraycopy(flagsBytes, 0, umapData, arrayPosition, BS_LEN_FLAGS);
      arrayPosition += BS_LEN_FLAGS;
      
      // copy length and plausibility value to umapData byte array
      umapData[arrayPosition++] = plausibilityValueLength;
      System.arraycopy(plausibilityValueBytes, 0, umapData, arrayPosition, plausibilityValueLength);
      arrayPosition += plausibilityValueLength;
      
      // copy credentials to umapData byte array
      // 1 byte is reserved for the length of the credentials value
      umapData[arrayPosition++] = credentialsValueLength;
      System.arraycopy(_credentialsValue, 0, umapData, arrayPosition, credentialsValueLength);

      // No key is applied and masterKey is unused; the stored form is only Base64 text as UTF-8
      // bytes.
      _encryptedData = Base64.encode(umapData).getBytes(CHARACTER_ENCODING); 
    } catch ( IOException e ) {
	    LOCATION.traceThrowableT(Severity.ERROR, method, "An error occured while serializing user mapping data.", e );
    	// Only the message text of the IOException is carried over; it is not chained as a cause.
    	throw new GeneralSecurityException("Could not serialize user mapping data." + e);
    } 
    return _encryptedData;
  }
  
  /**
   * decrypt data (= Base64-Decode)
   * decrypt() may check integrity and may throw exception in case of inconsistencies.
   * @param masterKey The master key (not used)
   * @exception GeneralSecurityException
   */
  void decrypt( SecretKey masterKey ) throws GeneralSecurityException {
    String method = "decrypt(SecretKey)";
	  
    int ix = 0;
    try {
      // Base64-decode the stored data and deserialize it.
      byte[] umapData=Base64.decode(new String(_encryptedData, CHARACTER_ENCODING));

      byte[] lastEncryptionDateBytes = new byte[BS_LEN_DATE];
      System.arraycopy(umapData, ix, lastEncryptionDateBytes, 0, BS_LEN_DATE);
      ix += BS_LEN_DATE;

      byte[] flagsBytes = new byte[BS_LEN_FLAGS];
      System.arraycopy(umapData, ix, flagsBytes, 0, BS_LEN_FLAGS);
      ix += BS_LEN_FLAGS;
            
      // Length bytes are read as signed. A negative length or truncated data raises a runtime
      // exception, which the IOException handler does not catch.
      byte plausibilityValueLength = umapData[ix++];
      byte[] plausibilityValueBytes = new byte[plausibilityValueLength];
      System.arraycopy(umapData, ix, plausibilityValueBytes, 0, plausibilityValueLength);
      ix += plausibilityValueLength;
      
      byte credentialsValueLength = umapData[ix++];
      _credentialsValue = new byte[credentialsValueLength];
      System.arraycopy(umapData, ix, _credentialsValue, 0, credentialsValueLength);
      
      ByteArrayInputStream bais = new ByteArrayInputStream(lastEncryptionDateBytes);
      DataInputStream dis = new DataInputStream(bais);
      // Restored in GMT, matching the zone used when the blob was built for encryption.
      _lastEncryptionDate = Calendar.getInstance(new SimpleTimeZone(0,"GMT"));
      _lastEncryptionDate.setTime(new Date(dis.readLong()));
      
      bais = new ByteArrayInputStream(flagsBytes);
      dis = new DataInputStream(bais);      
      _flags = dis.readInt();
    
      String plausiValueRead = new String(plausibilityValueBytes, CHARACTER_ENCODING);
      // Credentials, date and flags are already replaced when this check throws. The comparison
      // runs against the value given to the constructor and is skipped if that value was null or
      // empty.
      checkPlausibilityValue(plausiValueRead);
    } catch ( IOException e ) {
    	LOCATION.traceThrowableT(Severity.ERROR, method, "An error occured while deserializing user mapping data.", e );
    	throw new GeneralSecurityException("Could not deserialize usermapping data." + e);
    }
  }
}
