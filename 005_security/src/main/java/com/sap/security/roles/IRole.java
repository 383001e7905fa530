/*
 * Read-only view of a role: name, description, relevance and child roles.
 */
package com.sap.security.roles;

public interface IRole {
	public String getName();
	public String getDescription();
	public boolean isRelevant();
	public IRole[] getChildren();
}
