/*
 * Checks that a principal's unique ID can be split by the data source base implementation. If
 * splitting throws, the exception message becomes the response text, the exception is attached as
 * detail, deletion of the principal is proposed and later plugins are skipped.
 */
package com.sap.security.core.tools.imp;

import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.datasource.imp.DataSourceBaseImplementation;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.tools.IConsistencyCheckPlugin;
import com.sap.security.core.tools.IConsistencyCheckRequest;
import com.sap.security.core.tools.IConsistencyCheckResponse;

public class ConsistencyCheckPluginUniqueIDWellformed
	extends ConsistencyCheckBasePlugin implements IConsistencyCheckPlugin {

	public static final String ERROR_TYPE = "invalid_pid";

	public IConsistencyCheckResponse handleCheckRequest(IConsistencyCheckRequest request) {
		String uniqueID = request.getPrincipalID();
		try {
			// throws if the unique ID is not well-formed
			DataSourceBaseImplementation.staticSplitPrincipalDatabagID(uniqueID);
			// Null signals a well-formed ID.
			return null;
		} catch (Exception e) {
			// Any exception type counts as malformed; the message is null if the exception carries
			// none.
			IConsistencyCheckResponse resp = request.createResponse(e.getMessage(), getClass().getName());
            resp.setErrorType(ERROR_TYPE);
            resp.setDetail("ERROR_DETAILS", e);
            IPersistenceCollection c = new PersistenceCollection();
            c.add(uniqueID);
            resp.setSolutionDeletePrincipals(c);
            resp.abortFurtherChecks();
            return resp;
		}
	}

}
