package com.sap.security.core.role.imp;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.UMException;
import com.sap.security.core.role.ActionException;
import com.sap.security.core.role.IAction;
import com.sap.security.core.role.IRoleTemplate;
import com.sap.security.core.role.IService;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.NoSuchActionException;
import com.sap.security.core.role.PermissionData;

/**
 * A persistent action: a principal of type "ACTN" (see {@link ActionFactory}) whose attributes in
 * the user management namespace hold name, type, vendor, application, module, title, the
 * descriptions per locale, the run-as settings and the permissions. Changes are kept in the
 * mutable principal until {@link #save()}/{@link #commit()}.
 */
public class Action implements IServiceAction {

    /**
     * Every attribute of an action lives in this one namespace.
     */
    static final String NS = IPrincipal.DEFAULT_NAMESPACE;
    static final String ATTR_NAME = "name";
    static final String ATTR_TYPE = "actiontype";
    static final String ATTR_VENDOR = "vendor";
    static final String ATTR_APPLICATION = "application";
    static final String ATTR_MODULE = "module";
    static final String ATTR_TITLE = "apptitle";
    static final String ATTR_LINKED = "linkedumeaction";
    static final String ATTR_RUNAS = "runasidentity";
    static final String ATTR_RUNAS_POLICY = "runaspolicy";
    static final String ATTR_DESCRIPTION_PREFIX = "description_";
    /** One value per permission: class, name and value separated by {@link #PERM_SEP}. */
    static final String ATTR_PERMISSIONS = "permissions";
    /**
     * A tab separates the parts, so a class, name or value containing a tab would split
     * differently when read back.
     */
    static final String PERM_SEP = "\t";

    private final IPrincipalMaint principal;

    Action(IPrincipalMaint principal) {
        this.principal = principal;
    }

    /** @return the principal holding this action */
    IPrincipalMaint getPrincipal() {
        return principal;
    }

    private String get(String attr) {
        String[] v = principal.getAttribute(NS, attr);
        // Only the first value is used; an absent or empty attribute reads as null.
        return (v == null || v.length == 0) ? null : v[0];
    }

    private void set(String attr, String value) {
        // Null clears the attribute with an empty array rather than storing a null value.
        principal.setAttribute(NS, attr, value == null ? new String[0] : new String[] { value });
    }

    public String getName() {
        return get(ATTR_NAME);
    }

    public String toString() {
        return getName();
    }

    /**
     * @return the description in the locale, else in its language, else in English, else null
     */
    public String getDescription(Locale locale) {
        if (locale != null) {
            String d = get(ATTR_DESCRIPTION_PREFIX + locale.toString());
            if (d == null) d = get(ATTR_DESCRIPTION_PREFIX + locale.getLanguage());
            if (d != null) return d;
        }
        return get(ATTR_DESCRIPTION_PREFIX + "en");
    }

    public String getUniqueID() {
        return principal.getUniqueID();
    }

    /** @return the service the action was deployed in: its vendor, application and module */
    public IService getService() {
        return new DeployedService(getVendorName(), getApplicationName(), getModuleName(), getTitle());
    }

    /** Actions are the same when their unique IDs are. */
    public boolean equals(Object o) {
        // String.valueOf keeps a null ID from throwing; hashCode uses the same form, so the two
        // stay consistent.
        return o instanceof Action && String.valueOf(getUniqueID()).equals(String.valueOf(((Action) o).getUniqueID()));
    }

    public int hashCode() {
        return String.valueOf(getUniqueID()).hashCode();
    }

    /**
     * The service of a deployed actions file, known by the context ID its actions were stored
     * under ("vendor/application[/module]", see {@link ActionFactory#splitContextID}); its name is
     * the service name of the file (kept as the actions' title), else the application.
     */
    static class DeployedService implements IService {
        private final String vendor, application, module, title;

        DeployedService(String vendor, String application, String module, String title) {
            this.vendor = vendor;
            this.application = application;
            this.module = module;
            this.title = title;
        }

        private String contextID() {
            // A null vendor gives the single-name form, so splitContextID of this ID returns the
            // same vendor, application and module.
            return vendor == null ? application : vendor + "/" + application + (module == null ? "" : "/" + module);
        }

        public String getName() {
            return title != null ? title : application;
        }

        public String getDescription(Locale locale) {
            return getName();
        }

        public IAction getServiceAction(String name) throws NoSuchActionException {
            try {
                return new ActionFactory().getAction(contextID(), TYPE_UME_ACTION, name);
            } catch (ActionException e) {
                // An ActionException is rethrown as the declared NoSuchActionException, keeping it
                // as the cause.
                NoSuchActionException nsae = new NoSuchActionException(name);
                nsae.initCause(e);
                throw nsae;
            }
        }

        public Iterator<IAction> getServiceActions() {
            List<IAction> actions = new ArrayList<IAction>();
            try {
                ActionFactory factory = new ActionFactory();
                // A null module matches any module here, so actions of all modules of the
                // application are listed. A search error leaves the list empty.
                String[] ids = factory.searchActions(vendor, application, module, TYPE_UME_ACTION, null);
                for (int i = 0; i < ids.length; i++) {
                    actions.add(factory.getAction(ids[i]));
                }
            } catch (ActionException e) {
                // no actions readable: none listed
            } catch (NoSuchActionException e) {
                // removed meanwhile: not listed
            }
            return actions.iterator();
        }

        public Iterator<IRoleTemplate> getRoleTemplates() {
            return new ArrayList<IRoleTemplate>().iterator();
        }

        public boolean equals(Object o) {
            return o instanceof DeployedService && contextID().equals(((DeployedService) o).contextID());
        }

        public int hashCode() {
            return String.valueOf(contextID()).hashCode();
        }

        public String toString() {
            return getName();
        }
    }

    public String getVendorName() {
        return get(ATTR_VENDOR);
    }

    public String getApplicationName() {
        return get(ATTR_APPLICATION);
    }

    public String getModuleName() {
        return get(ATTR_MODULE);
    }

    public char getType() {
        String t = get(ATTR_TYPE);
        // A missing type counts as a UME action; only the first character is stored.
        return (t == null || t.length() == 0) ? TYPE_UME_ACTION : t.charAt(0);
    }

    public String getTitle() {
        return get(ATTR_TITLE);
    }

    public String getLinkedUMEAction() {
        return get(ATTR_LINKED);
    }

    public void resetPermissions() {
        principal.setAttribute(NS, ATTR_PERMISSIONS, new String[0]);
    }

    public void addPermission(PermissionData perm) {
        if (perm == null) return;
        // Null name and value are stored as empty parts, so "C", null, "read" becomes "C\t\tread".
        String value = perm.getClazz() + PERM_SEP + nn(perm.getName()) + PERM_SEP + nn(perm.getValue());
        String[] old = principal.getAttribute(NS, ATTR_PERMISSIONS);
        if (old != null) {
            for (int i = 0; i < old.length; i++) {
                // An identical stored string makes the add a no-op, so adding a permission twice
                // keeps one value.
                if (value.equals(old[i])) return;
            }
        }
        principal.addAttributeValue(NS, ATTR_PERMISSIONS, value);
    }

    private static String nn(String s) {
        return s == null ? "" : s;
    }

    /** Adds each permission of the collection with its class, name and actions. */
    public void addPermissions(PermissionCollection pCollection) {
        if (pCollection == null) return;
        for (Enumeration e = pCollection.elements(); e.hasMoreElements();) {
            Permission p = (Permission) e.nextElement();
            addPermission(new PermissionData(p.getClass().getName(), p.getName(), p.getActions()));
        }
    }

    /** @return the permissions as {@link PermissionData} */
    public Iterator getPermissions() {
        List list = new ArrayList();
        String[] v = principal.getAttribute(NS, ATTR_PERMISSIONS);
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                // The -1 limit keeps trailing empty parts, so "C\t\t" still yields three.
                String[] parts = v[i].split(PERM_SEP, -1);
                // A value with an empty class is skipped.
                if (parts.length < 1 || parts[0].length() == 0) continue;
                // Empty parts come back as null, so an empty-string name does not survive a round
                // trip.
                String name = parts.length > 1 && parts[1].length() > 0 ? parts[1] : null;
                String value = parts.length > 2 && parts[2].length() > 0 ? parts[2] : null;
                list.add(new PermissionData(parts[0], name, value));
            }
        }
        return list.iterator();
    }

    public String getRunAsIdentity() {
        return get(ATTR_RUNAS);
    }

    /** @return the run-as identity; there is no default service to fall back on */
    public String getRunAsIdentity(boolean fallbackOnDefaultService) {
        // The flag has no effect.
        return getRunAsIdentity();
    }

    public void setRunAsIdentity(String id) {
        set(ATTR_RUNAS, id);
    }

    /** @param policy one of RUN_AS_CREATE_ACCOUNT, RUN_AS_GET_FROM_MAPPINGS, RUN_AS_CREATION_FORBIDDEN */
    public void setRunAsAccountGenerationPolicy(byte policy) {
        set(ATTR_RUNAS_POLICY, String.valueOf(policy));
    }

    public void setTitle(String sNewTitle) {
        set(ATTR_TITLE, sNewTitle);
    }

    public void setDescription(Locale sDescrLocale, String sNewDescription) {
        set(ATTR_DESCRIPTION_PREFIX + (sDescrLocale == null ? "en" : sDescrLocale.toString()), sNewDescription);
    }

    public void commit() throws UMException {
        principal.commit();
    }

    public void save() throws UMException {
        principal.save();
    }

    public void rollback() {
        principal.rollback();
    }

    /** @return the principal's attributes, for the debug trace */
    public String logPrincipal() {
        StringBuffer sb = new StringBuffer("Action ").append(getUniqueID()).append(" {");
        String[] names = principal.getAttributeNames(NS);
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                String[] v = principal.getAttribute(NS, names[i]);
                sb.append(' ').append(names[i]).append('=');
                if (v != null) {
                    for (int j = 0; j < v.length; j++) {
                        // Values of one attribute are joined with '|'.
                        if (j > 0) sb.append('|');
                        sb.append(v[j]);
                    }
                }
            }
        }
        return sb.append(" }").toString();
    }
}
