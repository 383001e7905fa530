/*
 * Finds attribute values of a principal that still sit in database tables although the principal's
 * home data source, which is not the database persistence class, is responsible for them. For each
 * namespace and attribute the home data source claims, each string table and then each binary
 * table listed by the IO helper is queried by principal, namespace and attribute together with
 * their hashes. Each query uses its own pooled connection and optional transaction level. Every
 * hit adds a child response proposing deletion of that attribute to one top-level response created
 * on the first hit. Errors on a single attribute are logged and the loop continues.
 */
package com.sap.security.core.tools.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.datasource.IConnectionPool;
import com.sap.security.core.persistence.datasource.IDataSourceMetaData;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;
import com.sap.security.core.util.imp.Util;
import com.sap.transaction.TransactionTicket;
import com.sap.transaction.TxManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;

public class ConsistencyCheckPluginMovedAttributes extends ConsistencyCheckBasePlugin{
	
	public static final String ERROR_TYPE = "Attributes_moved";
	/**
	 * The table name fills the {0} placeholder through MessageFormat; the six parameters are value
	 * and hash pairs for principal ID, namespace and attribute.
	 */
	private final static String mQueryStatement = "SELECT PID FROM {0} WHERE PID=? AND PIDH=? AND NAMESP=? AND NAMESPH=? AND ATTR=? AND ATTRH=?";

	public IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request){
		String uniqueID = request.getPrincipalID();
		IConsistencyCheckResponse resp = null;
		try{
			IDataSourceMetaData homeDSMetadata = null;
			try{
				// A lookup failure is only logged at info level and leaves the metadata null,
				// which ends the check below.
				homeDSMetadata = PrincipalDatabagFactory.getInstance().getHomeDataSource(uniqueID);
			} catch (UMException umex){
				request.addLogMessage(ConsistencyCheckPluginsManager.LOG_SEVERITY_INFO, "Could not get home datasource for principal \""+uniqueID+"\".", umex);
			}
			// Null is returned when no home data source is known or when the home is the database
			// persistence itself, since then nothing can have moved out of the database.
			if (homeDSMetadata == null
				|| homeDSMetadata.getClassName().equals("com.sap.security.core.persistence.datasource.imp.DataBasePersistence"))
					return null;

			IPrincipal principal = request.getPrincipal();
			String[] namespaces = principal.getAttributeNamespaces();
			
			for(int i=0; i<namespaces.length;i++){
				String namespace = namespaces[i];
				String[] attributes = principal.getAttributeNames(namespace);
				for (int j=0; j<attributes.length; j++){
					String attribute = attributes[j];
					try {
						// Only attributes the home data source is responsible for are looked up in
						// the tables.
						if (homeDSMetadata.isResponsibleFor(uniqueID, namespace, attribute)){
							//the home datasource is responsible for the attribute but values were found in database
							for (int k=0; k<ConsistencyCheckIOHelper.STRING_TABLES.length; k++){
								String tableName = ConsistencyCheckIOHelper.STRING_TABLES[k];
								if (rowsFoundInDB(tableName, uniqueID, namespace, attribute)){
									// The first hit creates the top-level response, whose message
									// names the table of that first hit; each hit then adds its
									// own child response to it.
									if (resp == null)
										resp = request.createResponse("Attribute of home datasource found in database table \"" + tableName + "\": \"" +  uniqueID + "\".", getClass().getName());
										IConsistencyCheckResponse r = request.createResponse("Attribute of home datasource found in database table \"" + tableName + "\": \"" +  uniqueID + "\".", getClass().getName());
										r.setErrorType(ERROR_TYPE);
										r.setDetail("ERROR_DETAILS", "Attribute \"" + attribute + "\" on namespace \"" + namespace + "\" found in database table \"" + tableName + "\", but home datasource is responsible.");
										IPersistenceCollection c = new PersistenceCollection();
										c.add(uniqueID);
										r.setSolutionDeleteAttribute(c, namespace, attribute);
										resp.addResponse(r);
								}
							}
							// Binary tables are searched the same way, so one attribute can yield
							// one child response per table it appears in.
							for (int k=0; k<ConsistencyCheckIOHelper.BINARY_TABLES.length; k++){
								String tableName = ConsistencyCheckIOHelper.BINARY_TABLES[k];
								if (rowsFoundInDB(tableName, uniqueID, namespace, attribute)){
									if (resp == null)
										resp = request.createResponse("Attribute of home datasource found in database table \"" + tableName + "\": \"" +  uniqueID + "\".", getClass().getName());
									IConsistencyCheckResponse r = request.createResponse("Attribute of home datasource found in database table \"" + tableName + "\": \"" +  uniqueID + "\".", getClass().getName());
									r.setErrorType(ERROR_TYPE);
									r.setDetail("ERROR_DETAILS", "Attribute \"" + attribute + "\" on namespace \"" + namespace + "\" found in database table \"" + tableName + "\", but home datasource is responsible.");
									IPersistenceCollection c = new PersistenceCollection();
									c.add(uniqueID);
									r.setSolutionDeleteAttribute(c, namespace, attribute);
									resp.addResponse(r);
								}
							}
						}
					} catch (Exception e) {
						// An error on one attribute is logged and the remaining attributes are
						// still checked.
						request.addLogMessage(ConsistencyCheckPluginsManager.LOG_SEVERITY_ERROR, "Error while checking principal \"" + uniqueID + "\".", e);
					}
				}
			}
		}catch (Exception ex){
			request.addLogMessage(ConsistencyCheckPluginsManager.LOG_SEVERITY_ERROR, "Error while checking user \"" + uniqueID + "\".", ex);
		}
		// Null when no table hit was found.
		return resp;
	}

	/**
	 * returns true if rows found in table
	 */
	private boolean rowsFoundInDB(String table, String pid, String namespace, String attribute) throws Exception {
		// Only the first row is fetched, since one matching row is enough for a true result.
		boolean result = false;
		TransactionTicket t = null;
		Connection myCon = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		IConnectionPool cpool = InternalUMFactory.getJdbcConnectionPool();
		try {
			// The transaction level is opened before the connection and closed last in the finally
			// block, after the result set, statement and connection are released, also when the
			// query throws.
			t = getTxTicket();
			myCon = cpool.getConnection("ConsistencyCheckTool");
			stmt = myCon.prepareStatement(MessageFormat.format(mQueryStatement, new String[]{table} ));
			stmt.setString(1, pid);
			// Each key column is matched together with its Util.getHash value computed from the
			// same string.
			stmt.setLong(2, Util.getHash(pid));
			stmt.setString(3, namespace);
			stmt.setLong(4, Util.getHash(namespace));
			stmt.setString(5, attribute);
			stmt.setLong(6, Util.getHash(attribute));
			rs = stmt.executeQuery();
			result = rs.next();
		} finally {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
			if (myCon != null)
				cpool.releaseConnection(myCon);
			closeTxTicket(t);
		}
		return result;
	}
	
	/**
	 * Get TransactionTicket.
	 * @return the TransactionTicket that was generated for the new transaction,
	 * 		   or null if no transaction manager is used.
	 */
	protected TransactionTicket getTxTicket () throws Exception{
		// Without a transaction manager the ticket stays null and closeTxTicket does nothing.
		// Otherwise the ticket joins a running transaction or starts a new one, depending on the
		// factory setting.
		TransactionTicket ticket = null;
		if (InternalUMFactory.useTxManager()){
			if (InternalUMFactory.getHookInRunningTransaction()){
				ticket = TxManager.required();
			}
			else{
				ticket = TxManager.requiresNew();
			}
		}
		return ticket;
	}

	/**
	 * Closes a transaction.
	 * @param ticket the transaction ticket that was generated on call of getTxTicket().
	 */
	protected void closeTxTicket(TransactionTicket ticket) throws Exception {
		if (ticket != null){
			try{
				// The level is committed only when no rollback is marked, and the finally block
				// leaves it even when commitLevel throws.
				if (!TxManager.isTxMarkedRollback())
					TxManager.commitLevel(ticket);
			}finally{
				TxManager.leaveLevel(ticket);
			}
		}
	}

}
