package com.sap.security.core.server.securestorage;

import java.io.Serializable;

/**
 * An object as the secure storage keeps it: the serialized object, encrypted under the secret
 * key named by keyAlias (DESede, CBC with the initialization vector iv), or only Base64-encoded
 * when no key was available (keyAlias null: not secure).
 */
public class SecureStorageObject implements Serializable
{
    /**
     * Stored objects are serialized instances of this class. Changing this value makes those
     * already stored unreadable.
     */
    private static final long serialVersionUID = 6209741380224517735L;

    /**
     * Taken from the service constant, not passed in, so each object records the model version it
     * was written with.
     */
    private final int     modelVersion;

    private final String  keyAlias;

    private final String  transformation;

    private final byte[]  iv;

    private final byte[]  data;

    public SecureStorageObject( String keyAlias, String transformation, byte[] iv, byte[] data )
    {
        this.modelVersion   = SecureStorageServiceFrame.SECURE_STORAGE_OBJECT_MODEL_VERSION;
        this.keyAlias       = keyAlias;
        this.transformation = transformation;
        this.iv             = iv;
        this.data           = data;
    }

    public int getModelVersion()
    {
        return modelVersion;
    }

    /**
     * Alias of the secret key in the keystore view of the secure storage; null if not encrypted.
     */
    public String getKeyAlias()
    {
        return keyAlias;
    }

    public String getTransformation()
    {
        return transformation;
    }

    public byte[] getIV()
    {
        return iv;
    }

    public byte[] getData()
    {
        return data;
    }

    /**
     * Decided by the alias alone. For objects that are only encoded, transformation and iv are
     * null as well.
     */
    public boolean isSecure()
    {
        return keyAlias != null;
    }
}
