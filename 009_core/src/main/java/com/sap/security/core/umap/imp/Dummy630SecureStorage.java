package com.sap.security.core.umap.imp;

import com.sap.security.api.vault.InvalidFormatException;
import com.sap.security.api.vault.SecureStorage;

import java.io.IOException;
import java.io.Serializable;
import java.security.AccessControlException;

/*
   class Dummy630SecureStorage

   Dummy implementation of the SecureStorage class that only serves
   the user mapping key; all other operations are unsupported.

*/

class Dummy630SecureStorage
extends SecureStorage
{
  /**
   * The 24-byte array is returned as is by readEntry, with no copy, so every caller shares it and
   * any change a caller makes shows in later reads.
   */
  byte[] _byte_key = new byte[] {
	0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	0x00, 0x00
	};

/*
   Not supported.

   @exception IOException always
*/
  public void addEntry(String key, Serializable value, Class[] accessor)
    throws IOException
  {
    // Throws before looking at any argument.
    throw new IOException("Unsupported operation: Dummy630SecureStorage.addEntry");
  }


/*
   Reads a specific entry from the secure storage.
   Only the user mapping key is available.

   @param key key of the entry to be read
   @return the user mapping key
   @exception IOException the key is not the user mapping key
*/
  public Serializable readEntry(String key)
    throws AccessControlException, IOException, InvalidFormatException
  {
    // Calling equals on the literal means a null key takes the else branch and gets an
    // IOException, not a NullPointerException.
    if("com.sap.security.core.umap.key".equals(key)) {
      return _byte_key;
    } else {
      // Any other key, null included, is named in the message.
      throw new IOException( "Unsupported operation: Dummy630SecureStorage.readEntry with key "+key );
    }
  }


/*
   Not supported.

   @exception IOException always
*/
  public void changeEntry(String key, Serializable value)
    throws AccessControlException, IllegalArgumentException, IOException
  {
    throw new IOException("Unsupported operation: Dummy630SecureStorage.changeEntry");
  }


/*
   Not supported.

   @exception IOException always
*/
  public void deleteEntry(String key)
    throws AccessControlException, IOException
  {
    throw new IOException("Unsupported operation: Dummy630SecureStorage.deleteEntry");
  }

}
