package com.sap.security.core.persistence.imp;

import com.sap.security.api.UMException;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IClientDependentPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.util.EmptyIterator;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds elements per client. While only one client has been used it keeps one collection plus that
 * client's name; from the second client on, it keeps a map from client to collection. At most one
 * of the two forms is set at a time.
 */
public class ClientDependentPersistenceCollection implements IClientDependentPersistenceCollection
{

    private IPersistenceMap mCollections;
    private IPersistenceCollection mSingleClientCollection;
    private String mSingleClient;
    
    /* (non-Javadoc)
     * @see com.sap.security.core.persistence.IClientDependentPersistenceCollection#size()
     */
    public synchronized int size() {
    	try {
        // Any failure to determine the current client is rethrown unchecked, since this method
        // declares no checked exception.
        return size(InternalUMFactory.getClient());
    	} catch (Exception e) {
    		throw new UMRuntimeException(e);
    	}
    }

    /* (non-Javadoc)
     * @see com.sap.security.core.persistence.IClientDependentPersistenceCollection#size(java.lang.String)
     */
    public synchronized int size(String client) {
        // The single-client form is tested first; in that form the map is always null, so a client
        // other than mSingleClient gets 0.
        if (mSingleClientCollection != null) {
            // client must not be null here, or a NullPointerException is thrown.
            if (client.equals(mSingleClient)) {
                return mSingleClientCollection.size();
            }
        }
        else {
            if (mCollections != null) {
                IPersistenceCollection clientCollection = (IPersistenceCollection)mCollections.get(client);
                if (clientCollection != null) {
                    return clientCollection.size();
                }
            }
        }
        return 0;
    }

    /* (non-Javadoc)
     * @see com.sap.security.core.persistence.IClientDependentPersistenceCollection#iterator(java.lang.String)
     */
    public synchronized Iterator iterator(String client) {
        Iterator iter = null;
        if (mSingleClientCollection != null) {
            if (client.equals(mSingleClient)) {
                iter = mSingleClientCollection.iterator();
            }
        }
        else {
            if (mCollections != null) {
                IPersistenceCollection clientCollection = (IPersistenceCollection)mCollections.get(client);
                if (clientCollection != null) {
                    iter = clientCollection.iterator();
                }
            }
        }
        if (iter == null) {
            // Unknown clients and an empty collection yield an empty iterator rather than null.
            iter = EmptyIterator.getInstance();
        }
        return iter;
    }

    /* (non-Javadoc)
     * @see com.sap.security.core.persistence.IClientDependentPersistenceCollection#iterator()
     */
    public synchronized Iterator iterator() {
    	try {
        return iterator(InternalUMFactory.getClient());
    	} catch (Exception e) {
    		throw new UMRuntimeException(e);
    	}
    }

    
    /* (non-Javadoc)
     * @see com.sap.security.core.persistence.IClientDependentPersistenceCollection#add(java.lang.String, java.lang.Object)
     */
    public synchronized boolean add(String client, Object element) {
        IPersistenceCollection clientCollection;
        // Special case: Both members are yet null --> first object added to collection.
        // no map (as required for multi client case) is created. Just a single client
        // collection is created, assumed to be the single client.
        if ((mSingleClientCollection == null) && (mCollections == null)) {
            // Collection empty --> new collection added for the client of this object
            mSingleClient = client;
            mSingleClientCollection = new PersistenceCollection();
            return mSingleClientCollection.add(element);
            
        }
        else {
            // Right now it is either a single client collection set up or a client map.
            // Note that pairs of states of both members such as both members set or neither
            // member not set just are not possible.
            if (mCollections == null) {
                // We have reached this point only because the collection left is known
                // to be the singleClientCollection - a valid PersistenceCollection for a certain client set up.
                if (client.equals(mSingleClient)) {
                    // A single client collection already exists for the required client
                    // The new object can be added to this collection
                    clientCollection = mSingleClientCollection;
                    return clientCollection.add(element);
                }
                else {
                    // Existing single client collection at hand. But added object does
                    // not belong to the client of the single client collection. That 
                    // owned by another client which therefore must be added
                    // to the map collections. Note that the map must be created.
                    mCollections = new PersistenceMap();
                    // Move from single-client to map form: the existing collection keeps its
                    // elements under its old client name, then both single-client fields are
                    // cleared so that only the map form remains set.
                    IPersistenceCollection otherCollection = new PersistenceCollection();
                    // Add existing collection of mSingleClient to map
                    mCollections.put(mSingleClient, mSingleClientCollection);
                    // Reset mSingleClient and mSingleClientCollection
                    mSingleClientCollection = null;
                    mSingleClient = null;
                    // Add the new client collection to the map and store the new added object
                    // in it.
                    mCollections.put(client, otherCollection);
                    return otherCollection.add(element);
                }// end else: else if (client.equals(mSingleClient))
            } // end if (mCollections == null)
            else {
                // Multi client map existing --> put or append is positioned on client
                clientCollection = (IPersistenceCollection)mCollections.get(client);
                if (clientCollection == null) {
                    // Client collection does not exist yet --> create one, must be added to map
                    clientCollection = new PersistenceCollection();
                    // The new collection is put into the map before the add, so it is registered
                    // even when add returns false.
                    mCollections.put(client, clientCollection);
                }
                // Add the new object to the collection of the client
                return clientCollection.add(element);
            } // end else: if (mCollections == null) 
        } // end else: if ((mSingleClientCollection == null) && (mCollections == null)) 
    }

    /* (non-Javadoc)
     * @see com.sap.security.core.persistence.IClientDependentPersistenceCollection#add(java.lang.Object)
     */
    public synchronized boolean add(Object element) {
    	try {
        // The client comes from the current context; any failure becomes a UMRuntimeException.
        return add(InternalUMFactory.getClient(), element);
    	} catch (Exception e) {
    		throw new UMRuntimeException(e);
    	}
    }

    /* (non-Javadoc)
     * @see com.sap.security.core.persistence.IClientDependentPersistenceCollection#remove(java.lang.String, java.lang.Object)
     */
    public synchronized boolean remove(String client, Object element) {
        IPersistenceCollection clientCollection;
        // Removing the last element never switches back to the single-client form or drops empty
        // collections, so the map form stays once created.
        if (mSingleClientCollection != null) {
            if (client.equals(mSingleClient)) {
                clientCollection = mSingleClientCollection;
                return clientCollection.remove(element);
            }
        }
        else {
            if (mCollections != null) {
                clientCollection = (IPersistenceCollection)mCollections.get(client);
                if (clientCollection != null) {
                    return clientCollection.remove(element);
                }
            }
        }
        // Unknown client or empty collection: nothing is removed.
        return false;
    }

    /* (non-Javadoc)
     * @see com.sap.security.core.persistence.IClientDependentPersistenceCollection#remove(java.lang.Object)
     */
    public synchronized boolean remove(Object element) {
    	try {
        // Only UMException is wrapped here; other runtime exceptions pass through unchanged.
        return remove(InternalUMFactory.getClient(), element);
    	} catch (UMException e) {
    		throw new UMRuntimeException(e);
    	}
    }

    /**
     * Not synchronized, unlike the other methods, so it reads the fields without taking the lock.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        // Both fields null means nothing was ever added.
        if (mSingleClientCollection == null) {
            if (mCollections == null) {
                result.append("Empty\n");
            }
            else {
                Set entries = mCollections.entrySet();
                Iterator iter = entries.iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    String client = (String)entry.getKey();
                    IPersistenceCollection clientCollection = (IPersistenceCollection)entry.getValue();
                    result.append("Client ");
                    result.append(client);
                    result.append(": ");
                    result.append(clientCollection.toString());
                    result.append("\n");
                }
            }
        }
        else {
            result.append("Client ");
            result.append(mSingleClient);
            result.append(": ");
            result.append(mSingleClientCollection.toString());
            result.append("\n");
        }
        return result.toString();
    }
}
