/*
 * Turns serializable objects into encrypted byte entries and back, leaving subclasses to supply
 * the encrypter and the raw storing, reading and deleting of bytes. Adding Java-serializes the
 * item, wraps it in a SecureStorageItem, DER-encodes its ASN.1 form and encrypts the result.
 * Reading undoes these steps in reverse and checks the item's format. The static serialize and
 * deserialize also handle whole tables for the file storage.
 */
package com.sap.security.core.vault;

import com.sap.security.api.vault.InvalidFormatException;
import com.sap.security.api.vault.SecureStorage;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.AccessControlException;
import java.security.GeneralSecurityException;

abstract class SecureStorageImpl extends SecureStorage {
	

	public void addEntry(String key, Serializable item, Class[] allowed) throws IOException, IllegalArgumentException {


		// TODO: security access: allowed

		if (null != read(key)) { 
			// Duplicate keys are rejected before anything is encrypted or written; replacing a
			// value goes through changeEntry.
			throw new IllegalArgumentException("Key is already in the store");
		}

		Encrypter encrypter = this.getEncrypter();
		
		SecureStorageItem sitem = new SecureStorageItem(serialize(item));
						
		byte[] b=null;

		try { 
			byte[] c = DerCoder.encode(sitem.toASN1Object());
			b = encrypter.encryptRaw(c);
		} catch (GeneralSecurityException gse) {
			// Crypto failures surface as the unchecked IllegalStateException rather than as
			// IOException.
			throw new IllegalStateException("Unable to encrypt."+gse.toString());
		}
		
		store(key, b);
		
	}

	public Serializable readEntry(String key) throws AccessControlException, IOException, InvalidFormatException {
		
		byte[] b= read(key);
		
		// A missing key yields null rather than an exception.
		if (b==null) return (null);
		
		try { 
			byte[] c = this.getEncrypter().decryptRaw(b);
			//TODO: check signature!
			ASN1Object ao = DerCoder.decode(c);
			SecureStorageItem sitem = new SecureStorageItem();
			sitem.decode(ao);
			sitem.validateFormat();
			byte[] bb = sitem.getContent();		
				
			return ((Serializable)deserialize(bb));
		}catch (CodingException e) { 
			e.printStackTrace();
			// DER decoding failures are reported as InvalidFormatException naming the key.
			throw new InvalidFormatException ("The entry for key "+key+" was syntactically not correct.");
		} catch (GeneralSecurityException gse) {
			throw new IllegalStateException("Unable to decrypt."+gse.toString());
		}

	}

	public void changeEntry(String key, Serializable toChange) throws AccessControlException, IllegalArgumentException, IOException {

		byte[] b= read(key);

		if (b==null) {
			throw new IllegalArgumentException ("No identifier "+key+" available in this store.");
		}

		// Runs as two separate steps with no rollback between them; whatever delete removed stays
		// removed if addEntry then throws.
		this.deleteEntry(key);
		this.addEntry(key, toChange, null);
		
	}

	public void deleteEntry(String key) throws AccessControlException, IOException {
		
		this.delete(key);
		
	}

    protected abstract Encrypter getEncrypter();
	public abstract void store(String key, byte[] content) throws IOException ;
	public abstract byte[] read(String key) throws IOException ;
	public abstract void delete(String key) throws IOException ;

	static byte[] serialize(Serializable ser) throws java.io.IOException {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(os);

		oos.writeObject(ser);

		oos.flush();
		// Closing flushes the object stream into the byte buffer, so toByteArray below returns the
		// complete serialized form.
		oos.close();

		return os.toByteArray();

	}

	/**
	 * Throws an IOException on read or class-resolution failure, so callers see an exception
	 * rather than null.
	 */
	static Object deserialize(byte[] bs) throws java.io.IOException {

		ByteArrayInputStream is = new ByteArrayInputStream(bs);
		ObjectInputStream ois = new ObjectInputStream(is);

		try {
			Object o = ois.readObject();
            ois.close();
			return (o);
		} catch (IOException e) { 
			e.printStackTrace(); 
			throw e;
		} catch (ClassNotFoundException ee) { 
			ee.printStackTrace(); 
			// A class that cannot be resolved is reported as IOException, keeping the method's
			// single checked exception type.
			throw new IOException("Unable to resolve stored class: "+ee.toString());
		}
	}

	
}
