/*
 * Keeps the encrypted entry table in a store named ".secstore" and its cipher key in one named
 * ".key", both reached through UMFactory rather than a local file. Construction either loads the
 * table or, when renewing, writes a new key and leaves the inherited table empty. getEncrypter
 * reads the key once and caches the cipher that the base class uses for each entry. store and
 * commit write the whole table back, and the inherited finalize also dispatches to this commit.
 */
package com.sap.security.core.vault;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PortalSecureStorage extends SecureFileStorage {

    private Encrypter _en   = null;
    /**
     * Set once when the class loads; any value of the property, even an empty one, turns on the
     * diagnostic output below.
     */
    static boolean _isVerbose =
          (System.getProperty("ume.portal.secstore.debug") != null);

    public PortalSecureStorage() {
        this(false);
    }

    /**
     * With bDoRenew true, no entries are loaded and the new key replaces ".key"; entries written
     * earlier were encrypted under the previous key.
     */
    public PortalSecureStorage(boolean bDoRenew) {

        Throwable t = null;

        if (!bDoRenew) {
            load();
        } else {
            try {
                StringEncryptor se = new StringEncryptor(
                System.getProperties().getProperty("ume.secstore.algorithm",
                "3DES/CBC/PKCS5Padding"));
                SecretKey key =  se.getKey();
                // Only the key's encoded bytes are written; getEncrypter rebuilds the key from
                // them using the key type property.
                UMFactory.getUMFileIO().writeFile((".key"), new ByteArrayInputStream(key.getEncoded()));
            } catch (NoSuchAlgorithmException e2) {
                t = e2;
            } catch (NoSuchPaddingException e2) {
                t = e2;
            } catch (IOException e2) {
                t = e2;
            }

            // Diagnostic output is printed only when the debug property is set; a failed key
            // write always raises the exception.
            if (t != null) {
                if (_isVerbose) {
                    t.printStackTrace();
                    System.out.println("FATAL ERROR: Init of portal secstore failed.");
                    System.out.println("             Exiting with IllegalStateException!");
                }
                throw new IllegalStateException ("Init of portal secstore failed");
            }
        }

    }

    protected synchronized Encrypter getEncrypter() {

        // The cipher is built at most once per instance, so the key is not read again even if
        // ".key" is renewed later.
        if (_en != null)
            return _en;

        IUMParameters p = UMFactory.getProperties();
        InputStream is = p.getInputStream_noTrace((".key"));
        SecretKey key=null;

        try {

            Vector v = new Vector(50);
            try {
                int i = is.read();
                while (i != -1)  {
                    v.add(new Byte((byte)i));
                    i = is.read();
                }
            } finally {
                is.close();
            }

            // Copy the collected bytes into the raw key; an empty key file leaves a zero-length
            // array, which SecretKeySpec rejects with IllegalArgumentException.
            byte[] b = new byte[v.size()];

            for (int ii = 0; ii < v.size(); ii++) {
                b[ii] = ((Byte)(v.elementAt(ii))).byteValue();
            }

            // The key type and the cipher algorithm come from separate system properties, so both
            // must describe the same cipher as the key that the renewing constructor wrote.
            key = new SecretKeySpec(b, 0, b.length,
                                             System.getProperties().getProperty("ume.secstore.keytype", "3DES"));
      
        } catch (IOException ioe) {
                throw new IllegalStateException ("Could initialize secure portal storage");
        }

        try {
            _en = new StringEncryptor(
                System.getProperties().getProperty("ume.secstore.algorithm", "3DES/CBC/PKCS5Padding"), key);
        } catch (GeneralSecurityException ee) {
            ee.printStackTrace();
            throw new IllegalStateException ("Crypto not available");
        }

        return _en;

    }

    public synchronized void load() {


        try {
            InputStream is = UMFactory.getProperties().getInputStream(".secstore");
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            int d = is.read();
            while (d!=-1)  {
                 os.write(d);
                 d = is.read();
             }
             os.flush();
             try {
                 // Replaces the whole entry table; content that deserializes to something other
                 // than a Hashtable becomes an IOException and then the IllegalStateException
                 // below.
                 m_entries = (Hashtable) super.deserialize(os.toByteArray());
             } catch (ClassCastException cce) {             
                 cce.printStackTrace();
                 throw new IOException(cce.toString());
             }
        } catch (IOException ioe) {
             ioe.printStackTrace();
             throw new IllegalStateException ("Secure portal storage couldn't store");
        }
    }

	public Hashtable getTable() {
		
		// Returns the live table, not a copy, so changes made through it are persisted only when
		// commit runs.
		return super.m_entries;
		
	}

    public void store(String key, byte[] content) throws IOException {

        m_entries.put(key, content);

        commit();
    }

    public void delete(String key) throws IOException {

    }

    public synchronized void commit() throws IOException {

        // Writes the complete table each time, replacing ".secstore" rather than appending the
        // changed entry.
        byte[] serializedHashtable =  super.serialize(m_entries);
        UMFactory.getUMFileIO().writeFile((".secstore"), new ByteArrayInputStream(serializedHashtable));
        
    }

}
