package com.sap.security.core.acl.imp.wcm;

/**
 * This interface is to be implemented by the the object type in ACE model.
 * <p>It extends the typical idea of object type to a programmable artifact.
 * This is implementing by pure declaration for indication to run-time whether
 * the specified object is of a particular type or whether the specified set
 * of permissions relates to this object.</p>
 *
 * @see IObjectType#OBJECT_TYPE_NODE
 * @see IObjectType#OBJECT_TYPE_LEAF
 */
public interface IObjectType {

	/**
	 * <p>Object Type for nodes.</p>
	 *
	 */
	public static final String OBJECT_TYPE_NODE = "node";

	/**
	 * <p>Object Type for leaves.</p>
	 *
	 */
	public static final String OBJECT_TYPE_LEAF = "leaf";

	/**
	 * <p>Method for retrieving names of object types.</p>
	 *
	 */
	public String getName();

	/**
	 * Implementations must define equality for object types, and equal objects must report equal
	 * hash codes.
	 */
	public boolean equals(Object o);

	/**
	 * This must agree with equals(): equal object types need equal hash codes.
	 */
	public int hashCode();

}
