/*
 * Holds a named role with a description, a relevance flag and child roles. Children are kept
 * sorted by name using the shared collator-based comparator. Equality and hashing use only the
 * name.
 */
package com.sap.security.roles;

import java.io.Serializable;
import java.security.Principal;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

public class Role implements IRole, Principal, Serializable {
	private String m_name;
	private String m_description;
	private boolean m_relevant;
	private IRole[] m_children;
	
	/**
	 * Rejecting null lets equals, hashCode and the comparator rely on a non-null name.
	 */
	public Role(final String name) {
		if (name == null) {
			throw new NullPointerException("The role name must not be null");
		}
		m_name = name;
	}
	
	public String getName() {
		return m_name;
	}
	
	public String getDescription() {
		return m_description;
	}
	
	public void setDescription(final String description) {
		m_description = description;		
	}
	
	public boolean isRelevant() {
		return m_relevant;
	}
	
	public void setRelevant(final boolean relevant) {
		m_relevant = relevant;
	}
	
	/**
	 * Returns the internal array itself rather than a copy, or a new empty array when no child was
	 * ever added.
	 */
	public IRole[] getChildren() {
		return m_children == null ? new IRole[0] : m_children;
	}
	
	public void addChild(final IRole child) {
		if (m_children == null) {
			m_children = new IRole[] { child };
		} else {
			// The binary search needs the array to be sorted by COMPARATOR, and this method keeps
			// it sorted. A child whose name compares equal to an existing child is silently not
			// added.
			int idxNewChild = Arrays.binarySearch(m_children, child, COMPARATOR);
			if (idxNewChild < 0) {
				// Turns the negative result (-insertionPoint - 1) back into the insertion point.
				// For example, -3 becomes 2, so children 0 and 1 are copied ahead of the new one.
				idxNewChild = (idxNewChild + 1) * -1;
				final IRole[] roles = new IRole[m_children.length + 1];
				System.arraycopy(m_children, 0, roles, 0, idxNewChild);
				roles[idxNewChild] = child;
				final int cntRemaining = m_children.length - idxNewChild;
				if (cntRemaining > 0) {
					System.arraycopy(m_children, idxNewChild, roles, idxNewChild + 1, cntRemaining);	
				}
				m_children = roles;
			}
		}
	}
	
	public String toString() {
		final StringBuffer sbInfo = new StringBuffer();
		sbInfo.append(getClass().getName()).append(':');
		sbInfo.append("\n   Name: ").append(m_name);
		sbInfo.append("\n   Description: ").append(m_description);
		sbInfo.append("\n   Relevant for J2EE: ").append(m_relevant);
		final int cntChildren = m_children != null ? m_children.length : 0;
		sbInfo.append("\n   Child Roles: ").append(cntChildren);
		sbInfo.append("\n");
		return sbInfo.toString();
	}
	
	/**
	 * Only Role instances can be equal, and only by name. Other IRole implementations never
	 * compare equal.
	 */
	public boolean equals(final Object object) {
		return object instanceof Role ? m_name.equals(((Role)object).getName()) : false;
	}
	
	public int hashCode() {
		return m_name.hashCode();
	}
	
	/**
	 * Collator.getInstance() uses the default locale, so child order follows that locale's rules.
	 */
	public static final Comparator COMPARATOR = new Comparator() {
		public int compare(final Object role1, final Object role2) {
			return Collator.getInstance().compare(((IRole)role1).getName(), ((IRole)role2).getName());
		}
	};	
	 
}
