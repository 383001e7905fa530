package com.sap.security.core.role.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IService;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.PermissionData;
import com.sap.security.core.util.IUMTrace;

import java.util.Iterator;
import java.util.Locale;

/**
 * Base class for implementations of the IServiceAction interface.
 * 
 */
public abstract class ServiceAction implements IServiceAction {
    /**
     * Version identifier for this class
     */
    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/ServiceAction.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";
        
    private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    
    /**
     * Fixed at construction; getDefaultUniqueID and getService depend on it being non-null.
     */
    private final Service service;

    public ServiceAction(Service service) {
        this.service = service;
    }

    /**
     * Returns the name of this service action.
     * 
     * @return The action name.
     */
    public abstract String getName();
    
    /**
     * Returns the service this action belongs to.
     * 
     * @return The service this action belongs to.
     */
    public final IService getService() {
        return service;
    }

    /**
     * Returns the name of the access scope by which the action is constrained.
     * A scope name may correspond to a group definition intrinsic to this service
     * or to a group definition belonging to another service.
     * 
     * @return The scope name (identifying a group definition).
     */
    public abstract String getAccessScope();
    
    /**
     * Returns a description of this service action.
     * 
     * @param locale The locale for which to return multi-language texts.
     *
     * @return The service action description, localized for the given locale.
     */
    public abstract String getDescription(Locale locale);
    
    /**
     * Returns a string that uniquely identifies this service action.
     * The default implementation returns the fully qualified service action
     * name, consisting of the name of the service the action belongs to,
     * followed by a period ('.') and the action name.
     * 
     * @return The unique ID for this service action.
     */
    public String getUniqueID() {
        // Subclasses may override to return another ID; toString and print still use the default
        // form.
        return getDefaultUniqueID();
    }
    
    /**
     * Returns the permissions denoted by this service action.
     */
    public abstract Iterator getPermissions();
    
    /*
     * Additional methods (for debugging only).
     */
    
    public String toString() {
        // Example: service "sap.com_crm" with action "read" gives "sap.com_crm.read", shown as
        // "crm.read"; the 8 equals the prefix length.
        String actionName = getDefaultUniqueID();
        
        // Remove prefix "sap.com_"
        if (actionName.startsWith("sap.com_")) {
        	actionName = actionName.substring(8);
        }
        return actionName;
    }
    
    /**
     * Returns the default unique ID, independent of any specific
     * implementation of #getUniqueID() that may be provided by
     * subclasses.
     * 
     * @see com.sap.security.core.role.IServiceAction#getUniqueID()
     */
    protected final String getDefaultUniqueID() {
        // Format is service name, a period, then action name, e.g. "svc" and "edit" give
        // "svc.edit".
        return service.getName() + "." + this.getName();
    }
    
    // method for debugging only
    public void print(Locale locale) {
        System.out.println("ServiceAction: "
             + getName()
             + "; ID: "
             + getUniqueID()
             + "; SCOPE: "
             + getAccessScope()
             + "; Description: "
             + getDescription(locale));
        
        for (Iterator permissions = this.getPermissions(); permissions.hasNext();) {
            PermissionData perm = (PermissionData) permissions.next();
            System.out.println("  Permission: " + perm.toString());
        }
    }

    // -----------------------------------------------------------------------------------------
    // The parsed description of an action (actions.xml) is read-only: the persistent action with
    // vendor, application, title, run-as identity and permissions is role.imp.Action, created by
    // the ActionFactory when the file is deployed. The modifiers therefore refuse to work.
    // -----------------------------------------------------------------------------------------

    private static UnsupportedOperationException readOnly() {
        return new UnsupportedOperationException("A service action read from an actions.xml file is read-only; change the Action of the ActionFactory instead");
    }

    /** @return null: a parsed action has no vendor of its own */
    public String getVendorName() {
        return null;
    }

    /** @return null: a parsed action has no application of its own */
    public String getApplicationName() {
        return null;
    }

    /** @return null: a parsed action has no module */
    public String getModuleName() {
        return null;
    }

    /** @return TYPE_UME_ACTION */
    public char getType() {
        return TYPE_UME_ACTION;
    }

    /** @return the name of the service */
    public String getTitle() {
        return getService() == null ? null : getService().getName();
    }

    /** @return null: a UME action is not linked */
    public String getLinkedUMEAction() {
        return null;
    }

    public String getRunAsIdentity() {
        return null;
    }

    public String getRunAsIdentity(boolean fallbackOnDefaultService) {
        return null;
    }

    public void resetPermissions() {
        throw readOnly();
    }

    public void addPermission(PermissionData perm) {
        throw readOnly();
    }

    public void addPermissions(java.security.PermissionCollection pCollection) {
        throw readOnly();
    }

    public void setRunAsIdentity(String id) {
        throw readOnly();
    }

    public void setRunAsAccountGenerationPolicy(byte policy) {
        throw readOnly();
    }

    public void setTitle(String sNewTitle) {
        throw readOnly();
    }

    public void setDescription(Locale sDescrLocale, String sNewDescription) {
        throw readOnly();
    }

    public void commit() throws com.sap.security.api.UMException {
        throw readOnly();
    }

    public void save() throws com.sap.security.api.UMException {
        throw readOnly();
    }

    /** Nothing to roll back. */
    public void rollback() {
    }
}
