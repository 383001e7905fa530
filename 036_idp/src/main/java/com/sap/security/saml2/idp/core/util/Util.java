/*
 * Static helpers for the IdP's persistence and signing code: string hashing, reading the local
 * IdP's ID bytes from configuration, counting successful JDBC batch entries, and a privileged read
 * of the IdP signing key. The methods share no state; LOC is used only to wrap hashing failures.
 */
package com.sap.security.saml2.idp.core.util;

import com.sap.engine.lib.logging.LoggingHelper;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.idp.api.persistence.IdPPersistenceException;
import com.sap.security.saml2.idp.core.persistence.IdPPersistenceExceptionImpl;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.security.AccessController;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Statement;

public class Util
{
  final private static Location       LOC                  = Location.getLocation(Util.class);
  /**
   * Category for logging.
   */
  public final static Category        _cat                 = Category.getCategory(LoggingHelper.SYS_SECURITY, "SAML2IDP");
  
  static
  {
    new Util();
  }


  private Util()
  {
  }

  /**
   * Digests the UTF-8 bytes of the string with the JCA algorithm "SHA" (SHA-1 in standard
   * providers, 20 bytes); any failure, including a NullPointerException for null input, is wrapped
   * in IdPPersistenceExceptionImpl.
   */
  public static byte[] getSHAHash(String stringToHash) throws IdPPersistenceException
  {
    try
    {
      MessageDigest md = MessageDigest.getInstance("SHA");
      md.update(stringToHash.getBytes("UTF-8"));
      return md.digest();
    }
    catch (Exception e)
    {
      throw new IdPPersistenceExceptionImpl(LOC, e);
    }
  }

  /**
   * Seeds the hash with the length, then for each char XORs the left shift by 5 with the unsigned
   * right shift by 27 and XORs in the char. For example, "a" turns 1 into 32, then 32 ^ 97 = 65,
   * and the empty string gives 0.
   */
  public static long getCRCHash(String stringToHash)
  {
    final int size = stringToHash.length();
    long hash = size;

    for (int i = 0; i < size; i++)
    {
      hash = ((hash << 5) ^ (hash >>> 27)) ^ stringToHash.charAt(i);
    }
    return hash;
  }

  public static byte[] getIdPIDForPersistence(SAML2Config config)
  {
    return config.getLocalProvidersConfiguration().getLocalIdP().getID();
  }

  /**
   * Counts every entry other than Statement.EXECUTE_FAILED, so row counts (even 0) and
   * SUCCESS_NO_INFO count as succeeded; for example, {1, 0, -2, -3} gives 3.
   */
  public static int evaluateSucceededSQLBatchResults(int[] resultArray)
  {
    int numberOfSucceededItems = 0;
    for (int result : resultArray)
    {
      if (result != Statement.EXECUTE_FAILED)
      {
        numberOfSucceededItems++;
      }
    }
    return numberOfSucceededItems;
  }
  
  /**
  * This method acquires the IdP's private key for signing operations.
  *
  * @return The IdP's private key for signing operation.
  * @throws SAML2ConfigurationException 
  */
 public static PrivateKey getPrivateKeyForSignature(final SAML2LocalIdP idpConfig) throws SAML2ConfigurationException
 {
   PrivateKey privateKey = null;   
   try
   {
     // Runs the key read with this class's own permissions rather than those of its callers.
     privateKey = AccessController.doPrivileged(new PrivilegedExceptionAction<PrivateKey>()
     {
       public PrivateKey run() throws SAML2ConfigurationException
       {         
         return idpConfig.getPrivateKeyForSignature();             
       }
     });
   }
   catch (PrivilegedActionException e)
   {     
     // Checked exceptions from run arrive wrapped; a SAML2ConfigurationException is rethrown as it
     // is, and anything else is wrapped in a new one.
     if (e.getException() instanceof SAML2ConfigurationException)
     {
       throw (SAML2ConfigurationException) e.getException(); 
     } 
     else
     {
       throw new SAML2ConfigurationException(e.getException());
     }      
   }   

   // Turns a missing key into an exception, so callers never receive null.
   if (privateKey == null)
   {
     throw new SAML2ConfigurationException("Identity Provider does not have private key for signature configured.");
   }
   
   return privateKey;
 }

}
