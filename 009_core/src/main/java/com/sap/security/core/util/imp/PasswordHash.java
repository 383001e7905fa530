/*
 * Creates and verifies stored password hashes for the user, password and optional extra text held
 * by the instance. getHash emits the {SHA-512} form: SHA-512 over the UTF-8 password followed by a
 * random 6-byte salt, with the salt appended and the whole Base64-encoded. checkHash selects a
 * scheme by the stored value's prefix, rebuilds the hash from _password using the stored salt, and
 * compares the strings exactly.
 */
package com.sap.security.core.util.imp;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.IUMTrace;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 *  class for creating and/or checking salted password hashes
 **/
public class PasswordHash {

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/imp/PasswordHash.java#3 $ from $DateTime: 2013/08/16 13:22:06 $ ($Change: 27200 $)";
  public static final IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

  /**
   * _extra enters only the {SAPSHA} scheme and may be null.
   */
  private String _user = null;
  private String _password = null;
  private String _extra = null;

  // Salted SHA digest algorithm
  public final static String ALGID_SAPSHA = "{SAPSHA}";

  public final static String ALGID_SHA = "{SHA}";
  public final static String ALGID_SSHA = "{SSHA}";
  // Salted SHA512 digest algorithm
  public final static String ALGID_SHA512 = "{SHA-512}";
  /**
   * The bare name that MessageDigest.getInstance expects, without the braces of the stored prefix.
   */
  public final static String ALGID_SHA512_NO_BRACES = "SHA-512";

  public PasswordHash(String user, String password) {
    _user = user;
    _password = password;
    _extra = null;
  }

  public PasswordHash(String user, String password, String extra) {
    _user = user;
    _password = password;
    _extra = extra;
  }

  /**
   *  used for changing a password.
   *
   *  it generates a salted SHA-512 on base of a random 6 byte salt, appends the
   *  salt, converts the result to base64 and prefixes it with the algorithm name
   *  between curly braces.
   **/
  public String getHash() {
    IUMParameters props = UMFactory.getProperties();
    // When the migration property is on, a password that already begins with '{' is taken to be a
    // finished hash and returned unchanged.
    if (props != null && props.getBoolean("ume.admin.password.migration", false)) {
      //Admin is setting the clear, migrated hash. --> Keep it unchanged!
      if ((_password != null) && (_password.startsWith("{"))) {
        return _password;
      }
    }

    //create random salt
    byte[] salt= new byte[6];
    // 64 digest bytes plus 6 salt bytes make 70 bytes, which Base64 encodes to 96 characters after
    // the prefix.
    Random random = new Random();
    random.nextBytes(salt);

    String hash = createHashSHA512(salt);
    if (hash == null) {
      return null;
    } else {
      return ALGID_SHA512+hash;
    }
  }

  /**
   * Null or empty input returns false. Every salted branch compares Base64 text, so the stored
   * value must match the recomputed encoding character for character.
   */
  public boolean checkHash(String Hash) {
    if (Hash==null || Hash.length()==0) {
      return false;
    }

    if (Hash.startsWith(ALGID_SAPSHA)) {
       // The first 28 characters are the Base64 form of a 20-byte SHA-1 digest, and the rest is
       // the salt, used as text. Fewer than 28 characters make substring throw
       // StringIndexOutOfBoundsException.
       String myhash=Hash.substring(ALGID_SAPSHA.length(), ALGID_SAPSHA.length()+28);
       String salt=Hash.substring(ALGID_SAPSHA.length()+28);
       return myhash.equals(createHashOld(salt));
    } else if (Hash.startsWith(ALGID_SSHA)) {
       String myhash=Hash.substring(ALGID_SSHA.length(), Hash.length());
       byte[] decodedhash = null;
       try {
        decodedhash=Base64.decode(myhash);
       } catch (Exception e) {
         if (mTrace.beInfo()) mTrace.infoT("checkHash", e);
         return false;
       }
       // The decoded bytes are a 20-byte digest followed by the salt, so the salt is whatever
       // remains; for example, 24 decoded bytes give a 4-byte salt.
       byte[] salt= new byte[decodedhash.length-20];
       
       System.arraycopy(decodedhash, 20, salt, 0,salt.length);

       return myhash.equals(createHash01(salt));
    } else if (Hash.startsWith(ALGID_SHA)) {
       String myhash=Hash.substring(ALGID_SHA.length(), Hash.length());
       byte[] decodedhash = null;
       try {
        decodedhash=Base64.decode(myhash);
       } catch (Exception e) {
         if (mTrace.beInfo()) mTrace.infoT("checkHash", e);
         return false;
       }
       byte[] salt= new byte[decodedhash.length-20];
       
       System.arraycopy(decodedhash, 20, salt, 0,salt.length);

       return myhash.equals(createHash01(salt));
    } else if (Hash.startsWith(ALGID_SHA512)) {
       String myhash=Hash.substring(ALGID_SHA512.length(), Hash.length());
       byte[] decodedhash = null;
       try {
        decodedhash=Base64.decode(myhash);
       } catch (Throwable e) {
         if (mTrace.beInfo()) mTrace.infoT("checkHash 512", e);
         return false;
       }
       // Same layout with a 64-byte SHA-512 digest; a value made by getHash yields its 6-byte salt
       // here.
       byte[] salt= new byte[decodedhash.length-64];
       
       System.arraycopy(decodedhash, 64, salt, 0,salt.length);

       return myhash.equals(createHashSHA512(salt));
    } else {
      // A value with no known prefix is compared with the password as plain text.
      if(Hash.equals(_password)) return true;
      return false;
    }

  }

  /**
   * SHA-1 over the UTF-8 password followed by the salt, then the salt is appended and the result
   * Base64-encoded. A null password returns null, so the matching checkHash branch returns false.
   */
  private String createHash01(byte[] salt) {
    if (_password==null) {
      return null;
    }

    byte[] output = null;
    byte[] pass_n_salt = null;
    try {
      output = _password.getBytes("UTF8");
      pass_n_salt = new byte[output.length + salt.length];

      System.arraycopy(output, 0, pass_n_salt, 0, output.length);
      System.arraycopy(salt, 0, pass_n_salt, output.length,salt.length);
    } catch (UnsupportedEncodingException e) {
      if (mTrace.beInfo()) mTrace.infoT( "createHash01", "UTF8 encoding not supported.", e);
      return null;
    }
    pass_n_salt=sha(pass_n_salt);
    byte[] newpass = new byte[pass_n_salt.length+salt.length];

    System.arraycopy(pass_n_salt,0,newpass,0,pass_n_salt.length);
    System.arraycopy(salt,0,newpass,pass_n_salt.length,salt.length);

    return Base64.encode(newpass);
  }

  /**
   * creates the SHA-512 of the password followed by the salt and appends the salt
   **/
  private String createHashSHA512(byte[] salt) {
    if (_password==null) {
      return null;
    }

    byte[] output = null;
    byte[] pass_n_salt = null;
    try {
      output = _password.getBytes("UTF-8");
      pass_n_salt = new byte[output.length + salt.length];

      System.arraycopy(output, 0, pass_n_salt, 0, output.length);
      System.arraycopy(salt, 0, pass_n_salt, output.length,salt.length);
    } catch (UnsupportedEncodingException e) {
      if (mTrace.beInfo()) mTrace.infoT( "createHash01", "UTF-8 encoding not supported.", e);
      return null;
    }
    pass_n_salt=sha512(pass_n_salt);
    byte[] newpass = new byte[pass_n_salt.length+salt.length];

    System.arraycopy(pass_n_salt,0,newpass,0,pass_n_salt.length);
    System.arraycopy(salt,0,newpass,pass_n_salt.length,salt.length);

    return Base64.encode(newpass);
  }

  /**
   * Text-salt scheme: SHA-1 over the UTF-8 string of password, salt and extra, Base64-encoded
   * without the salt, which checkHash reads separately after the 28-character digest.
   */
  private String createHashOld(String salt) {
    byte output[]=null;
    try
    {
      String smessage=_password+salt;
      if(_extra != null) {
        smessage += _extra;
      }
      output = smessage.getBytes("UTF8");
    }
    catch (UnsupportedEncodingException e)
    {
      if (mTrace.beInfo()) mTrace.infoT("createHashOld", "UTF8 encoding not supported.", e);
      return null;
    }

    output = sha(output);
    return Base64.encode(output);
  }

  /**
   * Returns the 20-byte SHA-1 digest, or null when the algorithm is missing.
   */
  private byte[] sha(byte[] input) {
    byte output[]=null;
    try {
      MessageDigest md;

      md = MessageDigest.getInstance("SHA");

      md.update(input);

      output = md.digest();
    } catch (NoSuchAlgorithmException e) {
      if (mTrace.beInfo()) mTrace.infoT("sha", "Algorithm not found " + e.getMessage(), e);
      return null;
    }
    return output;
  }


  /**
   * Returns the 64-byte SHA-512 digest, or null when the algorithm is missing.
   */
  private byte[] sha512(byte[] input) {
    byte output[]=null;
    try {
      MessageDigest md;

      md = MessageDigest.getInstance(ALGID_SHA512_NO_BRACES);

      md.update(input);

      output = md.digest();
    } catch (NoSuchAlgorithmException e) {
      if (mTrace.beInfo()) mTrace.infoT("sha", "Algorithm not found " + e.getMessage(), e);
      return null;
    }
    return output;
  }


  /**
   * Hashes of the same password with different random salts must verify, while altered hashes,
   * other passwords, null and unprefixed strings must not.
   */
  public static void main(String[] args) {
    PasswordHash pwd1=new PasswordHash("user1","secret");
    PasswordHash pwd1b=new PasswordHash("user1","secret");
    PasswordHash pwd2=new PasswordHash("user1","secret2");
    PasswordHash pwd3=new PasswordHash("user2","secretx");

    String hash1 = pwd1.getHash();
    String hash1b = pwd1b.getHash();
    String hash2 = pwd2.getHash();
    String hash3 = pwd3.getHash();

    System.out.println(hash1);
    System.out.println(hash1b);
    System.out.println(hash2);
    System.out.println(hash3);

    // quick test the pwd object:

    System.out.println("Check1 (must be true) : " +pwd1.checkHash(hash1));
    System.out.println("Check2 (must be true) : " +pwd1.checkHash(hash1b));
    System.out.println("Check3 (must be false): " +pwd1.checkHash(hash1+"x"));
    System.out.println("Check4 (must be false): " +pwd1.checkHash(hash2));
    System.out.println("Check5 (must be false): " +pwd1.checkHash(hash3));

    System.out.println("Check6 (must be false): " +pwd1.checkHash(null));
    System.out.println("Check7 (must be false): " +pwd1.checkHash("02:efef"));
    System.out.println("Check8 (must be false): " +pwd1.checkHash("01A"));
  }
}
