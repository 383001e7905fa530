/*
 * Bundles a table name, key, principal ID, namespace, attribute and value as one serializable
 * record.
 */
package com.sap.security.core.tools;

import java.io.Serializable;

public class StringTuple implements Serializable {
    
    /**
     * The explicit version ID keeps serialized instances readable while these fields stay
     * unchanged.
     */
    static final long serialVersionUID = -451827965458018162L;
    private String mPk;
    private String mPid;
    private String mNamespace;
    private String mAttribute;
    private String mValue;
    private String mTable;
    
    public StringTuple(String table, String pk, String pid, String namespace, String attribute, String value) {
        mTable = table;
        mPk = pk;
        mPid = pid;
        mNamespace = namespace;
        mAttribute = attribute;
        mValue = value;        
    }
}
