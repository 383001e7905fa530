/*
 * Declares cluster-wide logical locking for the IdP. Locks are taken and released singly or in
 * array form, each within a lifetime byte; all locks of a lifetime can be released at once, a
 * lifetime can be asserted and its owner read. Lock calls take a timeout, unlock calls can run
 * asynchronously, and every operation reports failure as IdPLockingException.
 */
package com.sap.security.saml2.idp.api.locking;


/**
 * Cluster-wide logical locks of the IdP.
 */
public interface ILocking {

	public void assertLifetime(byte lifetime) throws IdPLockingException;

	public String getCurrentOwner(byte lifetime) throws IdPLockingException;

	public long getUniqueIncreasingNumber() throws IdPLockingException;

	public void lock(byte lifetime, String name, String argument, char mode, int timeout) throws IdPLockingException;

	public void lock(byte lifetime, String[] name, String[] argument, char[] mode, int timeout) throws IdPLockingException;

	public void unlock(byte lifetime, String name, String argument, char mode, boolean asynchronous) throws IdPLockingException;

	public void unlock(byte lifetime, String[] name, String[] argument, char[] mode, boolean asynchronous) throws IdPLockingException;

	public void unlockAll(byte lifetime, boolean asynchronous) throws IdPLockingException;

}
