package com.sap.security.core.server.jaas.spnego.cfg;

import java.util.ArrayList;
import java.util.List;

/**
 * A Kerberos realm of the SPNEGO configuration: whether SPNEGO logon is enabled for it, its
 * description, the user mapping of its principals and the keys that decrypt its tickets.
 */
public class SPNEGORealm {

    private String name;
    /**
     * The description starts as "" rather than null; the name and the user mapping start as null.
     */
    private String description = "";
    private boolean enabled;
    private SPNEGOUserMapping userMapping;
    private List keys = new ArrayList();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public SPNEGOUserMapping getUserMapping() {
        return userMapping;
    }

    public void setUserMapping(SPNEGOUserMapping userMapping) {
        this.userMapping = userMapping;
    }

    /**
     * Adds a key; a key of the same encryption type is replaced.
     */
    public void addKey(SPNEGOKey key) {
        // Removing first keeps one key per encryption type. The new key goes to the end of the
        // list.
        removeKey(key.getCode());
        keys.add(key);
    }

    /**
     * Only the first key of the type is removed.
     */
    public void removeKey(int etype) {
        for (int i = 0; i < keys.size(); i++) {
            if (((SPNEGOKey) keys.get(i)).getCode() == etype) {
                keys.remove(i);
                return;
            }
        }
    }

    /**
     * Returns the keys of the realm (the live list).
     */
    public List getKeys() {
        return keys;
    }

    /**
     * Returns the key of the given encryption type, or <code>null</code>.
     */
    public SPNEGOKey getKey(int etype) {
        for (int i = 0; i < keys.size(); i++) {
            SPNEGOKey key = (SPNEGOKey) keys.get(i);
            if (key.getCode() == etype) {
                return key;
            }
        }
        return null;
    }

    /**
     * Returns the bytes of the key of the given encryption type, or <code>null</code> if the realm
     * has no such key.
     */
    public byte[] getKeyBytes(int etype) {
        SPNEGOKey key = getKey(etype);
        // For a value that is not hexadecimal, this throws the IllegalArgumentException of
        // SPNEGOKey.getKeyBytes().
        return key == null ? null : key.getKeyBytes();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SPNEGORealm [name = ").append(name);
        sb.append(", description = ").append(description);
        sb.append(", enabled = ").append(enabled);
        // A missing user mapping shows as "null".
        sb.append(", ").append(userMapping);
        for (int i = 0; i < keys.size(); i++) {
            sb.append(", ").append(keys.get(i));
        }
        sb.append("]\n");
        return sb.toString();
    }
}
