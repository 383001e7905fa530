package com.sap.security.core.persistence;

import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.transaction.TransactionTicket;

import java.io.Serializable;

/**
 * 
 * The IDistributedTransaction interface allows to execute a series of call on the persistence framework
 * as one unit of work.<p>
 * Note: the operation will only succeed if all changes can be applied to datasources, otherwise a
 * PersistenceException will be thrown and the data remains untouched. 
 */
public interface IDistributedTransaction extends Serializable {
	
	/**
   * After making all the change necessary, committing the Transaction will make
   * those change persistent 
   * @throws PersistenceException, if the transaction cannot be commit, for any reason. (database/connection problems etc.) e.g. this can also happen when trying to create two databags with the same ID.
   */
  void commit()
   throws PersistenceException;
  
  
	/**
	 * On any exception during the transaction method calls, a rollback of all changes made in the transaction must be executed
	 * @throws PersistenceException, if transaction cannot be rollback
	 */
	void rollback()
	 throws PersistenceException;
	
	
	/**
	 * commitCalled is used to verify if the commit method has been called on the transaction
	 * @return boolean true if the commit method has been called (and the transaction has been committed) false otherwise.
	 */
	boolean commitCalled();
	
	
	/**
	 * verify if the transaction has been committed
	 * @return boolean true if the transaction has been committed (without Exceptions thrown.), false otherwise.
	 */
	boolean isCommited();
	
	
	
	/**
	 * get the unique identifier for this transaction, the root transaction gets a new transactionID, all
	 * child DistributedTransaction will get the transcationID of the first (root) transaction.
	 * @return String transactionID if set on the DistributedTransaction otherwise an empty string
	 */
	String getTransactionID();
	
	
	/**
	 * get the Ticket describing the resources in the transaction.
	 * @return TransactionTicket the object describe the resources in a transaction
	 */
	com.sap.transaction.TransactionTicket getTransactionTicket();
	
	/**
	 * Allows to map resource key to a DTOResource
	 * @param sDSName String The name of the datasource.
	 * @param oResourceID Object the key of the resource (can be a single object or a composite key)
	 * @param oDTOResource Object the Resource which implements the three stage commit participant.
	 */
	void registerResource(String sDSName, Object oResourceID, Object oDTOResource);
	
	/**
	 * @param sDSName String the datasource name
	 * @return Object the DTOResource which will get the commit/rollback invokation.
	 */
	Object getResource(String sDSName);
}
