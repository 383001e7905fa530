package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.util.IUMTrace;

/**
 * Implementation of the IDataSource interface, dummy implementation.<p> 
 * It ignores all input and only writes an informational message
 * to the trace.
 * 
 * @see IDataSource
 * @see DataSourceBaseImplementation 
 *
 */
public class IgnoreAllSubstituteDataSource extends DataSourceBaseImplementation implements IDataSource 
{
	/**
	 * Version identifier
	 */
	private static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/IgnoreAllSubstituteDataSource.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	
	/**
	 * Shared by all instances; only info level decides whether anything is written.
	 */
	private static IUMTrace _trace = InternalUMFactory.getTrace(VERSIONSTRING);
	
	/**
	 * Returns the constant private ID part "IgnoreAllSubstitute".
	 *
	 * @param principal  principal databag where the PrivateID is needed
	 * @throws PersistenceException
	 */
	protected String getPrivateIDPart(IPrincipalDatabag principal) throws PersistenceException {
		trace(	"getPrivateIDPart(IPrincipalDatabag)"	,
				new Object[]{principal});
		
		// Every principal of this datasource gets the same private ID part.
		return "IgnoreAllSubstitute";
	}
	
	/**
	 * Does not initialize anything.
	 * @param principals  Principal databags to be initialized
	 * @return  The passed principal databags, unchanged
	 */
	public IInternalPrincipalDatabag[] initPrincipalDatabags(IInternalPrincipalDatabag[] principals) throws PersistenceException {
		trace(	"initPrincipalDatabags(IInternalPrincipalDatabag[])"	,
				new Object[]{principals});
		
		// The same array is returned, not a copy.
		return principals;
	}
	
	/**
	 * Accepts any credentials.
	 *
	 * @param credentials  Credentials for one DataSource
	 * @return  Always true
	 */
	public boolean checkCredentials(IPersistenceMap credentials) throws PersistenceException {
		trace(	"checkCredentials(IPersistenceMap)"	,
				new Object[]{credentials});
		
		// Every credential check succeeds, including an empty or null map.
		return true;
	}
	
	/**
	 * Does nothing.
	 *
	 * @param principals The target <code>IInternalPrincipalDatabag</code>[] for storing namespaces and attributes.
	 * @param populateAttributes All namespace and attribute to load.
	 */
	public void populatePrincipalDatabags(	IInternalPrincipalDatabag[] principals		,
											AttributeList populateAttributes) throws PersistenceException {
		trace(	"populatePrincipalDatabags(IInternalPrincipalDatabag[],\tAttributeList)"	,
				new Object[]{principals, populateAttributes});
	}
	
	/**
	 * Does nothing.
	 * @param principal The target <code>IInternalPrincipalDatabag</code> for
	 *                  storing namespaces and attributes.
	 * @param nameSpace The namespace to be filled
	 * @param attribute The attribute to be filled
	 * @return Always true
	 */
	public boolean populatePrincipalDatabag(IInternalPrincipalDatabag principal,
			String nameSpace, String attribute) throws PersistenceException {
		trace(	"populatePrincipalDatabag(IInternalPrincipalDatabag, String, String)"	,
				new Object[]{principal, nameSpace, attribute});
		
		// Reports success although nothing was filled.
		return true;
	}
	
	/**
	 * Returns a datasource transaction that does nothing.
	 * @return An IDataSourceTransaction which will not do any implementation
	 * @throws PersistenceException
	 * @see	IDataSourceTransaction
	 */
	public IDataSourceTransaction beginTransaction() throws PersistenceException {
		trace("beginTransaction()"	, new Object[0]);
		
		// The transaction only keeps the datasource ID; all its operations do nothing.
		return new IgnoreAllSubstituteTransaction(getId());
	}
	
	/**
	 * Reports every passed IPrincipalDatabag as existing.
	 *
	 * @param principal  PrincipalDatabag that should be checked.
	 * @return Always true
	 * @throws PersistenceException
	 */
	public boolean principalDatabagExists(IPrincipalDatabag principal) throws PersistenceException {
		trace(	"principalDatabagExists(IPrincipalDatabag)"	,
				new Object[]{principal});
		
		// Every principal is reported as existing, so existence checks never fail for this
		// datasource.
		return true;
	}
	
	/**
	 * Does not search.
	 *
	 * @param criteria  Search criteria
	 * @return Always null
	 */
	public IPersistenceCollection searchPrincipalDatabags( ISearchCriteria criteria ) throws PersistenceException {
		trace(	"searchPrincipalDatabags(ISearchCriteria)"	,
				new Object[]{criteria});
		
		// Null, not an empty collection: callers must handle a null search result.
		return null;
	}
	
	/**
	 * Does nothing.
	 *
	 * @param principal The target <code>IInternalPrincipalDatabag</code> for
	 *                  storing namespaces and attributes.
	 * @param populateAttributes All <code>Namespace</code> and
	 *                           <code>Attribute</code> to load.
	 */
	public void populatePrincipalDatabag(	IInternalPrincipalDatabag 	principal		, 
											AttributeList 				populateAttributes) throws PersistenceException {
		trace(	"populatePrincipalDatabag(IInternalPrincipalDatabag, AttributeList)"	,
				new Object[]{principal, populateAttributes});
	}
	
	/**
	 * Returns an empty collection of namespaces.
	 *
	 * @param principal The <code>IPrincipalDatabag</code> owning the requested
	 *                  namespaces.
	 * @return An empty <code>IPersistenceCollection</code>
	 * @throws PersistenceException
	 * @see IPersistenceCollection
	 */
	public IPersistenceCollection getAllNamespaces(IPrincipalDatabag principal) throws PersistenceException {
		trace(	"getAllNamespaces(IPrincipalDatabag)"	,
				new Object[]{principal});
		
		// Unlike the search, these getters return an empty collection rather than null.
		return new PersistenceCollection();
	}
	
	/**
	 * Returns an empty collection of attributes.
	 *
	 * @param principal The <code>IPrincipalDatabag</code> owning the requested
	 *                  attributes.
	 * @param nameSpace  Namespace, the attributes belong to.
	 * @return An empty <code>IPersistenceCollection</code>
	 * @throws PersistenceException
	 * @see IPersistenceCollection
	 */
	public IPersistenceCollection getAllAttributes(IPrincipalDatabag principal, String nameSpace) throws PersistenceException {
		trace(	"getAllAttributes(IPrincipalDatabag, String)"	,
				new Object[]{principal,nameSpace});
		
		return new PersistenceCollection();
	}
	
	/**
	 * The arguments array is accepted but never written to the trace message.
	 */
	private void trace(String method, Object[] arguments) throws PersistenceException {
		StringBuffer msg = new StringBuffer();
		
		// Only create the trace message if traceInfo is on
		if(_trace.beInfo())	{
			msg.append("Datasource ");
			msg.append(getId());
			msg.append(" "); 
			msg.append("is a dummy implementation: It ignores all input and is not functional.");
			msg.append("\n");
			msg.append("Datasource implementation class: IgnoreAllSubstituteDataSource");
			msg.append("\n");
			msg.append("Method: "); 
			msg.append(method); 
			
			_trace.infoT(method, msg.toString());
		}
	}
}
