/*
 * An abstract base that ties a group definition to the Service that owns it. Subclasses supply the
 * name and the localized description. toString returns the name alone. print writes the name and
 * the description for the given locale to standard output.
 */
package com.sap.security.core.role.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IGroupDefinition;
import com.sap.security.core.role.IService;
import com.sap.security.core.util.IUMTrace;

import java.util.Locale;

public abstract class GroupDefinition implements IGroupDefinition {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/GroupDefinition.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

    private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    private Service service;

    /**
     * The service is fixed at construction and getService exposes it as IService. The method is
     * final, so subclasses can't replace the owner.
     */
    public GroupDefinition(Service service) {
        this.service = service;
    }

    public abstract String getName();

    public abstract String getDescription(Locale locale);

    public final IService getService() {
        return service;
    }

    public String toString() {
        return getName();
    }

    public void print(Locale locale) {
        System.out.println("GroupDefinition: " + getName() + "; Description: " + getDescription(locale));
    }

}
