/*
 * Declares replication callbacks: created and updated users arrive as IUser arrays, deleted users
 * as strings with a results Hashtable, and role changes as strings.
 */
package com.sap.security.core.persistence.replication;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;

import java.util.Hashtable;

public interface IMessageHandler {

	public void onCreateMessage(IUser[] user) throws UMException;

	public void onUpdateMessage(IUser[] user) throws UMException;

	public void onDeleteMessage(String[] deletedUsers, Hashtable hashResults) throws UMException;

	public void onRoleChangeMessage(String[] messages) throws UMException;
	
}
