/*
 * Declares the client-side operations on a secure storage location. Serializable objects are
 * encrypted into SecureStorageObject instances and decrypted back, stored, updated, retrieved and
 * deleted by string id, listed by id, and checked for existence. Each operation reports failure
 * through its own exception type from the exception package.
 */
package com.sap.security.core.server.securestorage.remote;

import com.sap.security.core.server.securestorage.SecureStorageObject;
import com.sap.security.core.server.securestorage.exception.KeyGenerationException;
import com.sap.security.core.server.securestorage.exception.ObjectDecryptionException;
import com.sap.security.core.server.securestorage.exception.ObjectDeletionException;
import com.sap.security.core.server.securestorage.exception.ObjectEncryptionException;
import com.sap.security.core.server.securestorage.exception.ObjectModificationException;
import com.sap.security.core.server.securestorage.exception.ObjectRetrievalException;
import com.sap.security.core.server.securestorage.exception.ObjectStorageException;
import com.sap.security.core.server.securestorage.exception.SecureStorageException;
import com.sap.security.core.server.securestorage.exception.StorageLocationOpenException;

import java.io.Serializable;
import java.rmi.RemoteException;

public interface RemoteSecureStorageClientContextInterface
{
  /**
   * Also declares ObjectRetrievalException, alongside the encryption error.
   */
  public SecureStorageObject encrypt(Serializable obj) throws ObjectRetrievalException,
                                                             ObjectEncryptionException,
                                                             RemoteException;
  
  /**
   * base64Encoding, base64Decoding, generateNewKey, exist and isSecure are the only methods here
   * that do not declare RemoteException.
   */
  public byte[] base64Encoding(Serializable obj) throws ObjectEncryptionException;
  
  public Object decrypt(SecureStorageObject secureStorageObject) throws ObjectDecryptionException,
                                                                        RemoteException;
  
  /**
   * Both store variants take the object first and its id second; only the without-commit variant
   * is named for deferring the commit.
   */
  public void storeObject(Serializable obj,String id) throws ObjectStorageException,
                                                              RemoteException;
  
  public void storeObjectWithoutCommit(Serializable obj,String id) throws ObjectStorageException,
                                                                            RemoteException;
  
  /**
   * updateObject declares the general SecureStorageException, while the without-commit variant
   * declares only ObjectModificationException.
   */
  public void updateObject(Serializable obj,String id) throws SecureStorageException,
                                                                 RemoteException;
  
  public void updateObjectWithoutCommit(Serializable obj,String id) throws ObjectModificationException,
                                                                                 RemoteException;
  
  /**
   * Declares ObjectModificationException, the same type as the without-commit update.
   */
  public void commit() throws ObjectModificationException,
                              RemoteException;
  
  public void close() throws RemoteException;
  
  public byte[] base64Decoding(byte[] string) throws ObjectDecryptionException;
  
  public void generateNewKey() throws KeyGenerationException;
  
  public void deleteObject(String id) throws ObjectDeletionException,
                                             RemoteException;

  public Object retrieveObject(String id) throws ObjectRetrievalException,
                                                 RemoteException;

  public byte[] retrieveBytes(String id) throws ObjectRetrievalException,
                                                RemoteException;
  
  /**
   * Declares StorageLocationOpenException, and so does no other method here.
   */
  public String[] getObjectIDs() throws StorageLocationOpenException,
                                         ObjectRetrievalException,
                                         RemoteException;

  public boolean exist(String id) throws SecureStorageException;
  
  public boolean isSecure(String id) throws ObjectModificationException;
}
