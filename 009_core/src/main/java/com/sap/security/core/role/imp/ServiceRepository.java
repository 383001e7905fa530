package com.sap.security.core.role.imp;

import com.sap.security.api.IUser;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IGroupDefinition;
import com.sap.security.core.role.IScopeDefinition;
import com.sap.security.core.role.IService;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.IServiceRepository;
import com.sap.security.core.role.NoSuchActionException;
import com.sap.security.core.role.NoSuchServiceException;
import com.sap.security.core.util.IUMTrace;
import com.ixnolor.tpd.master.TradingPartnerInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base class for implementations of the IServiceRepository interface.
 * 
 */
public abstract class ServiceRepository implements IServiceRepository {
    /**
     * The three maps are built lazily on first use without synchronization, so concurrent first
     * calls can build them more than once.
     */
    private volatile Map scopeDefinitionMap;
    private volatile Map groupDefinitionMap;
    
    private Map companyIdGroupDefinitionMap;
    
    /**
     * Version identifier for this class
     */
    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/ServiceRepository.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    public static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    
    public ServiceRepository() {
        super();
    }

    /**
     * Returns the service actions defined by all services.
     * This is a convenience method, equivalent to concatenating
     * the service actions defined by all services, obtained using the method
     * IService#getServiceActions().
     * 
     * @return Iterator of service actions (objects of type IServiceAction).
     */
    public final Iterator getAllServiceActions() {
        return new ServiceActionIterator(getAllServices());
    }
    
    /**
     * Returns an iterator over all services defined by the service repository.
     */
    public abstract Iterator getAllServices();

    /**
     * Returns the service action defined by one of the services, as identified
     * by the given ID. If no action with the specified ID is found, an exception
     * is thrown.
     * 
     * @param unique The ID of the service action, as returned by
     *                 IServiceAction#getUniqueID().
     * 
     * @return The requested service action.
     * 
     * @throws NoSuchActionException If no action is found with the specified ID.
     */
    public abstract IServiceAction getServiceActionById(String unique)
        throws NoSuchActionException;
    
    /**
     * Returns an iterator over all group definitions defined by the service repository.
     * This is a convenience method, equivalent to concatenating the group definitions
     * defined by all services, obtained using the method
     * IService#getGroupDefinitions().

     * @return Iterator of group definitions (objects of type IGroupDefinition).
     */
    public final Iterator getAllGroupDefinitions() {
        return new GroupDefinitionIterator(getAllServices());
    }
    
    // -----------------------------------------------------------------------------
    
    /**
     * Returns the service of the given name defined in this repository.
     * If no service with the specified name is found, an exception
     * is thrown.
     * @param name the requested service name
     * @return the service
     * @throws NoSuchServiceException
     */
    public abstract IService getService(String name)
        throws NoSuchServiceException;
    
    public IGroupDefinition getGroupDefinitionByName(String name) {
        if (trace.bePath()) {
			trace.entering(
			    "getGroupDefinitionByName(String)", new Object[] { name });
		}
        
        // Built once from the services present at first call; services added later are not seen.
        // Keys are lower-cased, so lookups ignore case and a later group with the same name
        // overwrites an earlier one.
        if (null == this.groupDefinitionMap) {
            trace.debugT("getGroupDefinitionByName(String)", "Initialzing map");
            Map map = new HashMap();
            for (Iterator serviceIter = getAllServices(); serviceIter.hasNext();) {
                IService service = (IService) serviceIter.next();
                for (Iterator groupIter = service.getGroupDefinitions(); 
                		groupIter.hasNext(); ) {
                    IGroupDefinition group = (IGroupDefinition) groupIter.next();
                    map.put(group.getName().toLowerCase(), group);
                }
            }
            this.groupDefinitionMap = map;
        }
        return (IGroupDefinition) this.groupDefinitionMap.get(name.toLowerCase());
    }

    public IScopeDefinition getScopeDefinitionByName(String name) {
        if (trace.bePath()) {
			trace.entering(
			    "getScopeDefinitionByName(String)", new Object[] { name });
		}
        
        if (null == this.scopeDefinitionMap) {
            trace.debugT("getScopeDefinitionByName(String)", "Initialzing map");
            Map map = new HashMap();
            for (Iterator serviceIter = this.getAllServices(); serviceIter.hasNext();) {
                IService service = (IService) serviceIter.next();
                for (Iterator scopeIter = service.getScopeDefinitions();
                		scopeIter.hasNext(); ) {
                    IScopeDefinition scope = (IScopeDefinition) scopeIter.next();
                    map.put(scope.getName().toLowerCase(), scope);
                }
            }
            // Added after the service scopes, so AllScope replaces any service scope of the same
            // lower-cased name.
            map.put(
                AllScope.getInstance().getName().toLowerCase(), AllScope.getInstance());
            this.scopeDefinitionMap = map;
        }
        return (IScopeDefinition) this.scopeDefinitionMap.get(name.toLowerCase());
    }
    
    public final IGroupDefinition getDefinitionOfAssignedGroup(
        TradingPartnerInterface company,
    	boolean deriveFromExternal) {
        // company and deriveFromExternal have no effect on the result, since the cache holds one
        // entry for everyone.
        IGroupDefinition groupDefintion = null;
	    groupDefintion = getGroupDefinitionFromCache(company);
	    return groupDefintion;
	}
    
    public final IGroupDefinition getDefinitionOfExternalGroup(
        TradingPartnerInterface company) {
	    return null;
	}
    
    public final boolean belongsToScope(TradingPartnerInterface company, IScopeDefinition scope) {
        if (trace.bePath()) {
            trace.entering(
                "belongsToScope(TradingPartnerInterface,IScopeDefinition)",
                new Object[] { company, scope });
        }
        
        IGroupDefinition group = getDefinitionOfAssignedGroup(company, true);
        // group can be null when no "default" definition exists; impliesGroup must then handle
        // null.
        boolean result = scope.impliesGroup(group);
        
        if (trace.bePath()) {
            trace.exiting(
                "belongsToScope(TradingPartnerInterface,IScopeDefinition)",
                result?  Boolean.TRUE : Boolean.FALSE);
        }
        return result;
    }

    public final boolean hasAccess(TradingPartnerInterface company, IServiceAction action) {
        String methodName = "hasAccess(TradingPartnerInterface,IServiceAction)";
        if (trace.bePath()) {
            trace.entering(
                "hasAccess(TradingPartnerInterface,IServiceAction)",
                new Object[] { company, action });
        }
        
        boolean result =
            hasAccess(getDefinitionOfAssignedGroup(company, true), action);
        
        if (trace.bePath()) {
            trace.exiting(
                "hasAccess(TradingPartnerInterface,IServiceAction)",
                result?  Boolean.TRUE : Boolean.FALSE);
        }
        return result;
    }

    public void assignGroupToCompany(
        IUser actor,
        IGroupDefinition group,
        TradingPartnerInterface company) {
    }
    
    /*
     * Additional methods.
     */
    protected final IGroupDefinition getGroupDefinitionFromCache(TradingPartnerInterface company) {
    	if (null == this.companyIdGroupDefinitionMap) {
    	    this.companyIdGroupDefinitionMap = new HashMap();
    	}
        // all companies share the same cache entry
        String companyPrincipalId = "CPY_INDIVIDUAL_USERS";
    	// containsKey rather than a null check from get, so a cached null is not refetched on each
    	// call.
    	if (this.companyIdGroupDefinitionMap.containsKey(companyPrincipalId)) {
    	    return (IGroupDefinition) this.companyIdGroupDefinitionMap.get(companyPrincipalId);
    	}

    	IGroupDefinition groupDefinition = fetchGroupDefinition(company);
    	this.companyIdGroupDefinitionMap.put(companyPrincipalId, groupDefinition);
        return groupDefinition;
    }
    
    private final boolean hasAccess(IGroupDefinition group, IServiceAction action) {
        String methodName = "hasAccess(IGroupDefinition,IServiceAction)";
        
        String accessScope = action.getAccessScope();
        IScopeDefinition scope = getScopeDefinitionByName(accessScope);
        if (null == scope) {
            trace.warningT(
                "hasAccess(IGroupDefinition,IServiceAction)",
                "Unknown scope " + accessScope + " defined by service action " + action);
            // deny access if action declares an unknown scope
            return false;
        }
        
        return scope.impliesGroup(group);
    }
    
    private IGroupDefinition fetchGroupDefinition(TradingPartnerInterface company) {
        String methodName = "fetchGroupDefinition(TradingPartnerInterface)";

        if (trace.bePath()) {
            trace.entering(methodName, new Object[] { company });
        }

        // Every company resolves to the group named "default", looked up without regard to case.
        String groupName = "default";
        
        IGroupDefinition groupDefinition = getGroupDefinitionByName(groupName);
        if (null == groupDefinition) {
            trace.warningT(
                "fetchGroupDefinition(TradingPartnerInterface)",
                "Group definition not found (most likely old group data in database)!",
                new Object[] { groupName });
        }
        
        if (trace.bePath()) {
            trace.exiting(
                    "fetchGroupDefinition(TradingPartnerInterface)",
                    groupDefinition);
        }
        
        return groupDefinition;
    }

    /**
     * Same look-ahead scheme as ServiceActionIterator, flattening group definitions across
     * services; next returns null past the end.
     */
    private static class GroupDefinitionIterator implements Iterator {
        private Iterator serviceIter;	// Iterator over services
	    private Iterator groupDefinitionIter;	// Iterator over group definitions
	    private IGroupDefinition groupDefinition;	// Current group definition
	    
	    public GroupDefinitionIterator(Iterator serviceIter) {
	        this.serviceIter = serviceIter;
	        if (this.serviceIter.hasNext()) {
	        	// Select first service (returned by resource),
	        	// get group definitions
	        	groupDefinitionIter =
	            	((IService) this.serviceIter.next()).getGroupDefinitions();
	        	// Find first group definition in this service, if any
	        	iterate();
	        } else {
	        	groupDefinition = null;
	        }
	    }
	    
        /**
         * Returns <code>true</code> if the iterator has more elements,
         * i.e. if there are more group definitions.
         * 
         * @see java.util.Iterator#hasNext()
         */
        public boolean hasNext() {
        	return groupDefinition != null;
        }
        
        /**
         * Returns the next element in the iteration, i.e. the next group
         * definition (object of type IGroupDefinition) from this iteration.
         * 
         * @see java.util.Iterator#next()
         */
        public Object next() {
        	Object result = groupDefinition;
        	iterate();
        	return result;
        }
        
        /**
         * Removal not supported by this iterator.
         * 
         * @see java.util.Iterator#remove()
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }
        
        // Iterate to next element in this iteration,
        // i.e. find next group definition, if any.
        private void iterate() {
        	// Skip services which do not declare group definitions
        	while (! groupDefinitionIter.hasNext()) {
        		if (! serviceIter.hasNext()) {
        			// End of iteration
        			groupDefinition = null;
        			return;
        		}
        		groupDefinitionIter =
                	((IService) serviceIter.next()).getGroupDefinitions();        		
        	}
        	// There is another group definition
        	groupDefinition = (IGroupDefinition) groupDefinitionIter.next();
        } 
	}
}
