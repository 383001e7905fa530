/*
 * Principal for a virtual user. It copies the identity of an existing SAML2Principal and adds
 * groups, roles, plain attributes and binary attributes. equals and the cached hash code both
 * cover the parent's state plus these four collections, so the two stay consistent. The hash is
 * computed once in the constructor and again after deserialization, and deserializing also passes
 * the name and the restored collections to VirtualUserDataSource.getUser.
 */
package com.sap.security.saml2.sp;

import com.sap.engine.interfaces.security.auth.vuser.BinaryAttribute;
import com.sap.engine.interfaces.security.auth.vuser.ProfileAttribute;
import com.sap.engine.interfaces.security.auth.vuser.VirtualUserPrincipal;
import com.sap.engine.services.security.authentication.vuser.VirtualUserDataSource;
import com.sap.security.api.UMException;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

public class SAML2VirtualUserPrincipal extends SAML2Principal implements
		VirtualUserPrincipal {

	
	private static final long serialVersionUID = -8364526204247558879L;
	
	private final static Location LOCATION = Location.getLocation(SAML2VirtualUserPrincipal.class);
	
	/**
	 * Holds the cached result of computeHashCode; it is -1 only until the constructor or
	 * readObject fills it in.
	 */
	private int hashCode = -1;

	private Collection<String> roles;
	private Collection<String> groups;
	private Collection<ProfileAttribute> plainAttributes;
	private Collection<BinaryAttribute> binaryAttributes;

	/**
	 * @param anotherPrincipal A SAML2Principal to create the subject of the new object from.
	 * @param groups
	 * @param roles
	 * @param plainAttributes
	 * @param binaryAttributes
	 */
	public SAML2VirtualUserPrincipal(SAML2Principal anotherPrincipal, Collection<String> groups,
			Collection<String> roles, Collection<ProfileAttribute> plainAttributes,
			Collection<BinaryAttribute> binaryAttributes) {
		
		super(anotherPrincipal);
		
		// The collections are kept by reference and the hash is not recomputed, so callers should
		// not change them after construction.
		this.roles = roles;
		this.groups = groups;
		this.plainAttributes = plainAttributes;
		this.binaryAttributes = binaryAttributes;
		
		computeHashCode();
	}

	/**
	 * @see com.sap.engine.interfaces.security.auth.vuser.VirtualUserPrincipal#getPlainAttributes()
	 */
	public Collection<ProfileAttribute> getPlainAttributes() {
		return plainAttributes;
	}

	/**
	 * @see com.sap.engine.interfaces.security.auth.vuser.VirtualUserPrincipal#getBinaryAttributes()
	 */
	public Collection<BinaryAttribute> getBinaryAttributes() {
		return binaryAttributes;
	}

	/**
	 * @see com.sap.engine.interfaces.security.auth.vuser.VirtualUserPrincipal#getGroups()
	 */
	public Collection<String> getGroups() {
		return groups;
	}

	/**
	 * @see com.sap.engine.interfaces.security.auth.vuser.VirtualUserPrincipal#getRoles()
	 */
	public Collection<String> getRoles() {
		return roles;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The parent check comes first, so principals with different identities are unequal
		// whatever their collections hold. A null collection equals only another null.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof SAML2VirtualUserPrincipal))
			return false;
		
		final SAML2VirtualUserPrincipal other = (SAML2VirtualUserPrincipal) obj;
		
		if (this.binaryAttributes == null) {
			if (other.binaryAttributes != null)
				return false;
		} else if (!this.binaryAttributes.equals(other.binaryAttributes))
			return false;

		if (this.groups == null) {
			if (other.groups != null)
				return false;
		} else if (!this.groups.equals(other.groups))
			return false;

		if (this.plainAttributes == null) {
			if (other.plainAttributes != null)
				return false;
		} else if (!this.plainAttributes.equals(other.plainAttributes))
			return false;

		if (this.roles == null) {
			if (other.roles != null)
				return false;
		} else if (!this.roles.equals(other.roles))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("SAML2VirtualUserPrincipal: [\n");
		sb.append("  ").append(super.toString());
		sb.append("  [Groups=").append(groups).append("],\n");
		sb.append("  [Roles=").append(roles).append("],\n");
		sb.append("  [PlainAttributes=").append(plainAttributes).append("],\n");
		sb.append("  [BinaryAttributes=").append(binaryAttributes).append("],\n");
		
		sb.append("\n]");
		return sb.toString();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException, UMException {
		in.defaultReadObject();
		// Recomputed from the fields just restored, so the hash matches the deserialized
		// collections and parent state.
		computeHashCode();
		
		// Hands the restored name and collections to the virtual user data source; a UMException
		// from it propagates out of readObject and aborts deserialization.
		VirtualUserDataSource.getInstance().getUser(getName(), groups,
								roles, plainAttributes, binaryAttributes);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException{
		out.defaultWriteObject();	
		
		if(LOCATION.beDebug())
			LOCATION.debugT("SAML2VirtualUserPrincipal serialized successfully.");
	}
	
	private void computeHashCode(){
		// Prime fold over the parent hash and the four collections, with null counting as 0. For a
		// parent hash of 1 and all collections null, the result is 1 × 47^4 = 4879681.
		final int prime = 47;
		int result = super.hashCode();
		result = prime * result
				+ ((groups == null) ? 0 : groups.hashCode());
		result = prime * result + ((roles == null) ? 0 : roles.hashCode());
		result = prime
				* result
				+ ((plainAttributes == null) ? 0 : plainAttributes.hashCode());
		result = prime
				* result
				+ ((binaryAttributes == null) ? 0 : binaryAttributes.hashCode());
		hashCode = result;
	}

}
