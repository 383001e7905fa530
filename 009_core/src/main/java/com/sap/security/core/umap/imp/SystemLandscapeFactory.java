package com.sap.security.core.umap.imp;

import com.sap.security.api.umap.system.ISystemLandscape;
import com.sap.security.api.umap.system.ISystemLandscapeFactory;
import com.sap.security.api.umap.system.ISystemLandscapeWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The system landscapes known to user mapping, registered by type. Landscapes that also
 * implement {@link ISystemLandscapeWrapper} are handed out as wrappers, in the order they were
 * registered; the first one is the default landscape.
 */
public class SystemLandscapeFactory implements ISystemLandscapeFactory {

    private final Map _landscapes = new HashMap();
    private final ArrayList _wrappers = new ArrayList();

    public synchronized void registerLandscape(String type, ISystemLandscape landscape) {
        // Registering a type again replaces the landscape and drops the old one from the wrappers.
        // The new one goes to the end, so it is not the default unless it is alone.
        Object old = _landscapes.put(type, landscape);
        if (old != null) {
            _wrappers.remove(old);
        }
        if (landscape instanceof ISystemLandscapeWrapper) {
            _wrappers.add(landscape);
        }
    }

    /** The landscape of the type, null if none is registered. */
    public synchronized ISystemLandscape getLandscape(String type) {
        return (ISystemLandscape) _landscapes.get(type);
    }

    public synchronized ArrayList getSystemLandscapeWrappers() {
        // A copy, so callers cannot change the registered order.
        return new ArrayList(_wrappers);
    }
}
