package com.sap.security.core.role.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IService;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.NoSuchActionException;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;
import java.util.Locale;

/**
 * Base class for implementations of the IService interface.
 * 
 */
public abstract class Service implements IService {
    /**
     * Version identifier for this class
     */
    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/Service.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";
        
    private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    
    public Service() {
        super();
    }

    /**
     * Returns the name of this service.
     * 
     * @return The service name.
     */
    public abstract String getName();

    /**
     * Returns a description of this service.
     * 
     * @param locale The locale for which to return multi-language texts.
     *
     * @return The service description, localized for the given locale.
     */
    public abstract String getDescription(Locale locale);

    /**
     * Returns the service actions defined by this service.
     * 
     * @return Iterator of service actions (objects of type IServiceAction).
     */
    public abstract Iterator getServiceActions();
    
    /**
     * Returns the predefined role templates defined by this service.
     * 
     * @return Iterator of role templates (objects of type IRoleTemplate)
     */
    public abstract Iterator getRoleTemplates();
    
    /**
     * Returns the group definitions defined by this service.
     * 
     * @return Iterator of group definitions (objects of type IGroupDefinition).
     */
    public abstract Iterator getGroupDefinitions();
    
    /**
     * Returns the scope definitions defined by this service.
     * 
     * @return Iterator of scope definitions (objects of type IScopeDefinition).
     */
    public abstract Iterator getScopeDefinitions();
    
    /**
     * Returns the service action defined by this service with the given name.
     * If the service does not define such an action, an exception is thrown.
     * 
     * @param action The name of the action to look for.
     * 
     * @return The requested service action.
     * 
     * @throws NoSuchActionException If the action is not found with this
     *             service.
     */
    public IServiceAction getServiceAction(String action) 
        throws NoSuchActionException {
        
        // Linear search by exact, case-sensitive name over the actions; the first match wins if
        // names repeat.
        for (Iterator iter = getServiceActions(); iter.hasNext(); ) {
            IServiceAction serviceAction = (IServiceAction) iter.next();
            // A null action name throws NullPointerException here rather than
            // NoSuchActionException.
            if (action.equals(serviceAction.getName())) {
                return serviceAction;
            }
        }
        throw new NoSuchActionException(this, action);
    }
    
	/**
	 * Returns the name of this service.
	 * 
	 * @return The service name.
	 */
	public String toString() {   	    	
	   	    	
		return getName();
	}
	
	/*
	 * Additional methods used (for debugging only)
	 */
	
	// method for debugging only
	public void print(Locale locale) {
	    System.out.println(
	        "Service: " + getName() + "; Description: " + getDescription(locale));
	    
	    // The casts assume every returned element extends this package's base classes; other
	    // IServiceAction implementations would cause ClassCastException.
	    for (Iterator iter = getServiceActions(); iter.hasNext(); ) {
	        ((ServiceAction) iter.next()).print(locale);
	    }
	    for (Iterator iter = getRoleTemplates(); iter.hasNext(); ) {
	    	((RoleTemplate) iter.next()).print(locale);
		}
	    for (Iterator iter = getGroupDefinitions(); iter.hasNext(); ) {
	    	((GroupDefinition) iter.next()).print(locale);
		}
	    for (Iterator iter = getScopeDefinitions(); iter.hasNext(); ) {
	    	((ScopeDefinition) iter.next()).print();
		}
    }
}
