/*
 * Wraps an iterator of action ID strings and yields the matching IServiceAction objects from the
 * service repository. It resolves one element ahead: the constructor and every next call run
 * iterate, which buffers the next resolvable action. IDs the repository doesn't know are logged
 * and skipped. Once the source runs out, the buffer is null, so hasNext turns false.
 */
package com.sap.security.core.role.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.IServiceRepository;
import com.sap.security.core.role.NoSuchActionException;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;

public class RoleServiceActionIterator implements Iterator {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/RoleServiceActionIterator.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    public final static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    private IServiceRepository repository = InternalUMFactory.getServiceRepository();

    private Iterator serviceActionIdIter;

    private IServiceAction action;

    public RoleServiceActionIterator(Iterator serviceActionIdIter)
    {
        this.serviceActionIdIter = serviceActionIdIter;
        iterate();
    }

    public boolean hasNext() {
        return action != null;
    }

    /**
     * The buffered action is returned after the next one is fetched; calling this past the end
     * returns null instead of throwing.
     */
    public Object next() {
        Object result = action;
        iterate();
        return result;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * The loop keeps pulling IDs until one resolves, so several unknown IDs in a row are skipped
     * in one call.
     */
    private void iterate() {
        while (serviceActionIdIter.hasNext()) {
            try {
                String actionId = (String) serviceActionIdIter.next();
                action = repository.getServiceActionById(actionId);
                return;
            } catch (NoSuchActionException ex) {
                trace.warningT("iterate()", "Unknown action", ex);
            }
        }
        action = null;
    }

}
