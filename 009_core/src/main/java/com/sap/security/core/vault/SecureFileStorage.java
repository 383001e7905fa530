/*
 * Stores the encrypted entry table as one serialized Hashtable in a local file and keeps the
 * cipher key in a second file named by the system property com.sap.security.api.vault.pwd_file.
 * The file constructor first obtains the encrypter, which creates the key file when it is missing,
 * then loads the table if the data file exists. Each store or delete rewrites the whole file
 * through commit. main runs a console loop over string entries.
 */
package com.sap.security.core.vault;

import com.sap.security.api.vault.SecureStorage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SecureFileStorage extends SecureStorageImpl { 

    private static boolean DEBUG = true;

    public static String KEY = "file_storage";
    /**
     * Entries map key to encrypted bytes; load may replace this table.
     */
    protected Hashtable m_entries = new Hashtable(20);

    private FileOutputStream m_store = null;
    private File m_file = null;
	private int counter = 0;
	/**
	 * Caches the cipher returned by getEncrypter; the file constructor sets it, while the
	 * no-argument constructor leaves it null until getEncrypter is called.
	 */
	private Encrypter encrypter=null;

    /**
     * Leaves m_file null, so commit here has no file to write; PortalSecureStorage uses this
     * constructor and overrides both load and commit.
     */
    public SecureFileStorage()  {
    	
    	super();
    	
    }

    public SecureFileStorage(File file) throws IOException {

    	m_file = file;
		// Runs before load, so a missing key file is created even when the data file does not
		// exist yet; getEncrypter can be overridden, so a subclass's version runs here.
		encrypter= this.getEncrypter();

        if (m_file.exists()) {
             try {
                 load();
             } catch (IOException e) {
                 m_file = null; // finalize's commit must not overwrite the file that could not be read
                 throw e;
             }
        }
    }    


	/**
	 * Any exception, including the NullPointerException that commit throws when m_file is null, is
	 * swallowed here.
	 */
	public void finalize() {

		try { 
			this.commit(); 
		} catch (Exception e) {} 
	}

    public void store(String key, byte[] content) throws IOException {

		counter++;
        m_entries.put(key, content);
        commit();
    }

	
    public byte[] read(String key) {

		// Returns the encrypted bytes as stored, or null when the key is absent; a null key makes
		// Hashtable throw NullPointerException.
		return (byte[])m_entries.get(key);

    }


	/*
     * Delete an entry and commit the store.
     * @throws IOException If the store cannot be written.
     */
    public synchronized void delete(String key) throws IOException {

        m_entries.remove(key);
		counter++;		
        m_entries.remove(key);
        commit();

    }

    public synchronized void commit() throws IOException {

    	byte[] serializedHashtable =  this.serialize(m_entries);
        // FileOutputStream truncates the file, so the serialized table fully replaces its earlier
        // contents.
        m_store = new FileOutputStream(m_file);
        m_store.write(serializedHashtable);
        m_store.flush();
        m_store.close();

    }

    public synchronized void rollback() {

    }

    public synchronized void load() throws IOException {

    	// Reads the whole file into memory one byte at a time before deserializing; the input
    	// stream is closed even if a read fails.
    	FileInputStream is = new FileInputStream(m_file);
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        try {
            int d = is.read();

            while (d!=-1)  {
                 os.write(d);
                 d = is.read();
             }
        } finally {
            is.close();
        }

        os.flush();

        try {
        	m_entries = (Hashtable)super.deserialize(os.toByteArray());
        } catch (ClassCastException e) {
			e.printStackTrace();
			throw new IOException(e.toString());
        }
    }


	protected synchronized Encrypter getEncrypter() 	{

		StringEncryptor se = null;
		if (encrypter != null) return encrypter;

        // If this property is unset, new File(null) below throws NullPointerException, which none
        // of the catch clauses handle.
        String pwd_file = System.getProperty("com.sap.security.api.vault.pwd_file");
        
        try {

            // the key file is named by a system property
            File key_store = new File(pwd_file);
            
		    if (key_store.exists()) {
                // read key from key_store first and create the proper encrypter
                FileInputStream fis = new FileInputStream(pwd_file);
                
                SecretKey key=null;
                try {

                    Vector v = new Vector(50);
                    try {
                        int i = fis.read();
                        while (i != -1)  {
                            v.add(new Byte((byte)i));
                            i = fis.read();
                        }
                    } finally {
                        fis.close();
                    }

                    byte[] b = new byte[v.size()];

                    for (int ii = 0; ii < v.size(); ii++) 
                        b[ii] = ((Byte)(v.elementAt(ii))).byteValue();

                    // The raw bytes become the key under the type named by ume.secstore.keytype;
                    // they are the same bytes that the else branch writes with getEncoded.
                    key = new SecretKeySpec(b, 0, b.length,
                                                     System.getProperties().getProperty("ume.secstore.keytype", "3DES"));
      
                } catch (IOException ioe) {
                    throw new IllegalStateException ("Could initialize secure storage");
                }

                se = new StringEncryptor(
                    System.getProperties().getProperty("ume.secstore.algorithm", "3DES/CBC/PKCS5Padding"), key);
                encrypter = se;
            }                
            else {
                // create key and write to key_store
                se = new StringEncryptor(System.getProperties().getProperty("ume.secstore.algorithm", "3DES/CBC/PKCS5Padding"));
                
                // The key comes from the new StringEncryptor and its encoded bytes are saved, so a
                // later run reads the same key back in the branch above.
                SecretKey key =  se.getKey();
                FileOutputStream fos = new FileOutputStream(pwd_file);
                fos.write(key.getEncoded());
                fos.flush();
                fos.close();
                
                encrypter = se;
            }
        } catch (ClassCastException cce) {
            throw new IllegalStateException ("The key for SecureFileStorage could not be read (1)."+cce.toString());
        } catch (IOException ioe) {
            throw new IllegalStateException ("The key for SecureFileStorage could not be read (2)."+ioe.toString());
        } catch (NoSuchAlgorithmException ne) {
        	throw new IllegalStateException ("The key for SecureFileStorage could not be read (3)."+ne.toString());
        } catch (NoSuchPaddingException ee) {
           	throw new IllegalStateException ("The key for SecureFileStorage could not be read (4)."+ee.toString());    
        }              				
	       
        return encrypter;
    }

	public static void main(String[] args) throws Exception {

		if (DEBUG) {
			SecureStorageImpl si = new SecureFileStorage(new File(args[0]));
			// Registers this file storage under the name DEFAULT; the commands below act on the
			// instance returned by SecureStorage.getInstance().
			SecureStorage.registerStorage("DEFAULT", si);
			SecureStorage stor = SecureStorage.getInstance();

			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			String line = reader.readLine();
			StringTokenizer st = new StringTokenizer(line, " ");

			while(!line.equalsIgnoreCase("quit")) {
				if (line.startsWith("add")) {
					// Skips the command word; for the input "add user=secret", the next token
					// "user=secret" splits on '=' into key "user" and value "secret".
					st.nextToken();
					if (st.hasMoreTokens()) {
						StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=");
						String key, value;
						key = st2.nextToken();
						value = st2.nextToken();
						try {
							stor.addEntry(key, value, null);
							System.out.println("Entry added.");
						}
						catch (Exception e) {
							System.out.println("Exception " + e + " occured");
						}
					}
				}
				else if (line.startsWith("read")) {
					st.nextToken();
					if (st.hasMoreTokens()) {
						String key = st.nextToken();
						if (null == stor.readEntry(key))
							System.out.println("key not in store.");
							else {
								try {
									String value = (String) stor.readEntry(key);
									System.out.println("read value " + value);
								}
								catch (Exception e) {
									System.out.println("Exception " + e + " occured");
								}
							}

					}
				}
				else if (line.startsWith("delete")) {
					st.nextToken();
					if (st.hasMoreTokens()) {
						String key = st.nextToken();
						try { stor.deleteEntry(key); }
						catch (Exception e) {
							System.out.println("Exception " + e + " occured");
						}
						System.out.println("deleted value " + key);
					}
				}

				// Reads the next command; the loop ends only when a line equals quit, ignoring
				// case.
				line = reader.readLine();
				st = new StringTokenizer(line, " ");
			}
		}
	}

}
