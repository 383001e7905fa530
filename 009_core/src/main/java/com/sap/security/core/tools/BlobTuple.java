/*
 * Serializable holder for one binary attribute value, keyed by table, pk, pid, namespace and
 * attribute name.
 */
package com.sap.security.core.tools;

import java.io.Serializable;

public class BlobTuple implements Serializable {
	static final long serialVersionUID = 4754723817380917154L;

	private String mTable;
	private String mPk;
	private String mPid;
	private String mNamespace;
	private String mAttribute;
	private byte[] mValue;


	public BlobTuple(String table, String pk, String pid, String namespace, String attribute, byte[] value) {
		mTable = table;
		mPk = pk;
		mPid = pid;
		mNamespace = namespace;
		mAttribute = attribute;
		// The array reference itself is kept, so later writes to the caller's array show through
		// here.
		mValue = value;
	}
}
