package com.sap.security.core.role.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IService;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;

/**
 * Iterator over service actions.
 * 
 */
public class ServiceActionIterator implements Iterator {
    /**
     * Version identifier for this class
     */
    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/ServiceActionIterator.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
        
    private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    
    private Iterator serviceIter;	// Iterator over services
    private Iterator actionIter;	// Iterator over service actions
    private IServiceAction action;	// Current service action
    
    /**
     * Flattens the actions of all services into one sequence, reading one element ahead so hasNext
     * needs no extra work.
     */
    public ServiceActionIterator(Iterator serviceIter) {
        this.serviceIter = serviceIter;
        if (this.serviceIter.hasNext()) {
        	// Select first service (returned by resource),
        	// get actions
        	actionIter =
            	((IService) this.serviceIter.next()).getServiceActions();
        	// Find first action in this service, if any
        	iterate();
        } else {
        	// With no services, actionIter stays null; iterate must not be called in that state,
        	// and hasNext already returns false.
        	action = null;
        }
    }
    
    /**
     * Returns <code>true</code> if the iterator has more elements,
     * i.e. if there are more service actions.
     * 
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
    	// Relies on no service returning a null action, since null is the end marker.
    	return action != null;
    }
    
    /**
     * Returns the next element in the iteration, i.e. the next service action
     * (object of type IServiceAction) from this iteration.
     * 
     * @see java.util.Iterator#next()
     */
    public Object next() {
    	// Past the end, next returns null instead of throwing NoSuchElementException, because
    	// iterate keeps returning with action null.
    	Object result = action;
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
    // i.e. find next service action, if any.
    private void iterate() {
    	// Skip services which do not declare actions
    	while (! actionIter.hasNext()) {
    		if (! serviceIter.hasNext()) {
    			// End of iteration
    			action = null;
    			return;
    		}
    		// Loops so that services with no actions are skipped, including several in a row.
    		actionIter = ((IService) serviceIter.next()).getServiceActions();
    	}
    	// There is another service action
    	action = (IServiceAction) actionIter.next();
    } 
}
