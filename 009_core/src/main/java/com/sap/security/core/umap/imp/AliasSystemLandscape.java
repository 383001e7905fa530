package com.sap.security.core.umap.imp;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import com.sap.security.api.umap.system.ISystemLandscape;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import com.sap.security.api.umap.system.ISystemLandscapeWrapper;

/**
 * A system landscape whose systems are named by their callers: each alias asked for (such as
 * "TYPE/NAME" of a destination of the destination service) is a system with user and password
 * logon (logon method UIDPW), known by the alias; user mapping data of a system is stored under
 * the landscape's name and the alias. Registered at the user management's start as the landscape
 * "DestinationService" and, being the first, the default landscape.
 */
public class AliasSystemLandscape implements ISystemLandscape, ISystemLandscapeWrapper {

    private final String mName;
    /**
     * A TreeMap, so getAllAliases lists aliases sorted.
     */
    private final Map mSystems = new TreeMap();

    public AliasSystemLandscape(String name) {
        mName = name;
    }

    /** @return the system of the alias, null for a null or empty alias */
    public synchronized ISystemLandscapeObject getSystemByAlias(String alias) {
        // A null or empty alias gets no system and is not recorded.
        if (alias == null || alias.length() == 0) {
            return null;
        }
        ISystemLandscapeObject system = (ISystemLandscapeObject) mSystems.get(alias);
        // Any other alias gets a system on first request and the same object later on. The map
        // only grows.
        if (system == null) {
            system = new AliasSystem(alias);
            mSystems.put(alias, system);
        }
        return system;
    }

    /** @return the aliases asked for so far */
    public synchronized Enumeration getAllAliases() {
        // A copy, so later aliases do not disturb the enumeration.
        return Collections.enumeration(new java.util.ArrayList(mSystems.keySet()));
    }

    private class AliasSystem implements ISystemLandscapeObject {
        private final String mAlias;

        AliasSystem(String alias) {
            mAlias = alias;
        }

        public String getAlias() {
            return mAlias;
        }

        public String getUniqueKey() {
            // The key is the bare alias, so landscapes can share keys. getStorageKeyPrefix tells
            // them apart.
            return mAlias;
        }

        /** @return the alias for "alias", else null: the system has no further attributes */
        public String getAttribute(String name) {
            return "alias".equals(name) ? mAlias : null;
        }

        public Enumeration getAttributeNames() {
            return Collections.enumeration(Collections.singletonList("alias"));
        }

        public String getLogonMethod() {
            return "UIDPW";
        }

        public String getStorageKeyPrefix() {
            // Mapping data of the system is stored under the landscape name together with the
            // alias.
            return mName;
        }

        public String toString() {
            return mName + ":" + mAlias;
        }
    }
}
