/*
 * An abstract role template bound to the Service that owns it. Subclasses supply the name, the
 * localized description, the access scope and an iterator of service actions. toString joins the
 * service name and the template name with a dot, so service "x" and template "admin" give
 * "x.admin". print writes the template line to standard output, then each action on its own
 * indented line.
 */
package com.sap.security.core.role.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IRoleTemplate;
import com.sap.security.core.role.IService;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;
import java.util.Locale;

public abstract class RoleTemplate implements IRoleTemplate {

    public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/RoleTemplate.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

    private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    private Service service;

    public RoleTemplate(Service service) {
        this.service = service;
    }

    public abstract Iterator getServiceActions();

    public abstract String getName();

    public abstract String getDescription(Locale locale);

    public final IService getService() {
        return service;
    }

    public abstract String getAccessScope();

    public String toString() {
        return getService().getName() + "." + getName();
    }

    public void print(Locale locale) {
        System.out.println("RoleTemplate: " + getName() + "; SCOPE: " + getAccessScope() + "; Description: "
                + getDescription(locale));

        // Each print call asks the subclass for a fresh iterator over the service actions.
        Iterator iter = getServiceActions();
        while (iter.hasNext()) {
            System.out.println("  " + iter.next());
        }
    }

}
