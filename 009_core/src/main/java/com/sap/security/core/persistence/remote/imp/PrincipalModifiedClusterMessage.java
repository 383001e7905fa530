/*
 * Wraps a collection of principal IDs in a serializable message and renders it for logging,
 * printing "<null>" as the body when no collection was given.
 */
package com.sap.security.core.persistence.remote.imp;

import com.sap.security.core.persistence.IPersistenceCollection;

import java.io.Serializable;

/**
 * Cluster message carrying the IDs of modified principals.
 *
 */
public class PrincipalModifiedClusterMessage implements Serializable {

    static final long serialVersionUID = -7704409401971923160L;

    private IPersistenceCollection mIDs;

    public PrincipalModifiedClusterMessage(IPersistenceCollection uniqueIDs) {
    	mIDs = uniqueIDs;
    }

    public IPersistenceCollection getIDs() {
    	return mIDs;
    }
    
    public String toString()
    {
    	// The null check keeps toString from failing when the message was built with a null
    	// collection.
    	if (mIDs!=null)
    	{
    	  return "PrincipalModifiedClusterMessage. Body: "+mIDs.toString();
    	}
    	else
    	{
    		return "PrincipalModifiedClusterMessage. Body: <null>";
    	}
    }
}
