package com.sap.security.roles;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.util.LogUtil;
import com.sap.security.util.SAPBasis;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class implements an interface for managing roles as well as an
 * interface for retrieving role assignments for users.
 */

public class RoleService implements IRoleService {

    private static final String METHOD_GET_ASSIGNED_ROLE_NAMES = "getAssignedRoleNames(Principal)";
    private static final String METHOD_GET_ROLES_PRINCIPAL     = "getRoles(Principal,Locale,boolean)"; 
    private static final String METHOD_SET_RELEVANT            = "setRelevant(String[],boolean)";
    private static final String METHOD_GET_ROLES_LOCALE        = "getRoles(Locale,boolean)"; 

    /**
     * Static fields are initialised in source order, so roleServiceClass (declared at the bottom)
     * is still null here and the class is always looked up through classForName.
     */
    private static final Location LOCATION = Location.getLocation(
        (RoleService.roleServiceClass == null?
             (RoleService.roleServiceClass = classForName("com.sap.security.roles.RoleService")):
              RoleService.roleServiceClass));

    private SAPBasis    m_sapBasis;
    private boolean     m_replaceDerived = true;
    private boolean     m_debug;

    private Category m_category = Category.getCategory("/Security/SAPRoles");
    private LogUtil  m_logUtil  = new LogUtil(LOCATION, m_category);


    static {

        if ( LOCATION.beDebug()) {

            LOCATION.debugT("<clinit>","$Id: //shared_tc/com.sap.security.core.server/701_SP_COR/src/_compat/java/_core/com/sap/security/roles/RoleService.java#1 $ from $DateTime: 2007/10/02 13:27:09 $ ($Change: 23062 $)");

        }
    }


    /***************************************************************************************************************************************
     * PUBLIC METHODS
     ***************************************************************************************************************************************/
    /**
     * This constructor takes a SAPBasis as a parameter.
     * @param sapBasis A SAP basis to retrieve roles from.
     */
    public RoleService(SAPBasis sapBasis)  {

        m_sapBasis = sapBasis;

    }

    /**
     * This method retrieves all roles assigned to the user that is identified by the specified Principal.
     * The role names are returned in alphabetical order.
     * The resulting roles do not contain localized texts.
     * @param principal The Principal of the user whose role assignments should be retrieved.
     * @return All roles assigned to the specified user.
     */
    public String[] getAssignedRoleNames(Principal principal) {

        if ( LOCATION.bePath()) {

            LOCATION.entering(METHOD_GET_ASSIGNED_ROLE_NAMES, new Object[] {principal});

        }
        JCO.Function    function           = null;
        JCO.Table       tabRoles           = null;
        JCO.Table       tabReturn          = null;
        String[]        roles              = null;


        try {

            // Each character is upper-cased on its own, so the result keeps the input's length.
            // String.toUpperCase can change the length, for example turning one character into
            // two. principal must not be null here: getName() is called before anything else and
            // the resulting NullPointerException is not caught.
            String name = charWiseToUpperCase(principal.getName());

            IRepository repository = m_sapBasis.getRepository();
            function = repository.getFunctionTemplate("PRGN_J2EE_USER_GET_ROLENAMES").getFunction();

            JCO.ParameterList    imports           = function.getImportParameterList();
            imports.setValue(name, "IF_UNAME");
            if (m_replaceDerived) {

                // Flags are sent as "X" only when set. When not set, the parameter keeps its
                // default.
                imports.setValue("X", "IF_REPLACE_DERIVED");   

            }

            JCO.Client client = m_sapBasis.getClient();
            // The client is released whether or not execute throws, so the pool is never left
            // holding it. The function call is logged on both paths.
            try {

                client.execute(function);

            } finally {

                if (client != null) {

                    m_sapBasis.releaseClient(client);

                }
                m_logUtil.logFunction(function, METHOD_GET_ASSIGNED_ROLE_NAMES);

            }
            // Results are read from the function object after the client has been released.
            JCO.ParameterList tables = function.getTableParameterList();

            tabReturn = tables.getTable("ET_RETURN");              
            // Return messages are only logged and never raise an exception. A call that reports an
            // error in ET_RETURN still returns whatever roles came back.
            for (int i = 0; i < tabReturn.getNumRows(); i++) {

                tabReturn.setRow(i);
                String msgType = tabReturn.getString("TYPE");
                int severity = 0;

                // map the message type to a logging severity
                if ("W".equals(msgType)) {

                    severity = Severity.WARNING;

                } else if ("I".equals(msgType) || "S".equals(msgType)) {

                    severity = Severity.INFO;

                } else {

                    severity = Severity.ERROR;

                }
                if (LOCATION.beLogged(severity)) {

                    LOCATION.logT(severity,
                                  m_category,
                                  METHOD_GET_ASSIGNED_ROLE_NAMES,
                                  tabReturn.getString("MESSAGE"));

                }
            }
            tabRoles = tables.getTable("ET_AGR");
            int nRoles = tabRoles.getNumRows();
            // An empty ET_AGR table gives an empty array, not null.
            roles = new String[nRoles];
            for (int i=0; i<nRoles; i++) {

                tabRoles.setRow(i);
                roles[i] = tabRoles.getString("AGR_NAME");

            }
        } 
        catch (JCO.Exception e) { 

            // logException hands the same exception back, so it is rethrown unchanged after
            // logging.
            throw (JCO.Exception)m_logUtil.logException(e, METHOD_GET_ASSIGNED_ROLE_NAMES);        

        }
        if ( LOCATION.bePath()) {

            LOCATION.exiting(METHOD_GET_ASSIGNED_ROLE_NAMES);

        }
        // Roles are sorted by natural String order. roles cannot be null here, because every
        // failure in the try block leaves the method by throwing.
        Arrays.sort(roles);

        return roles;

    }
    /**
     * This method retrieves all roles available in the system.
     * The roles are returned in alphabetical order.
     * @param locale The Locale to be used for the retrieval of localized role texts. If this value is null, no localized texts will be retrieved.
     * @param onlyRelevant If true, only those roles that are relevant for J2EE will be retrieved. In this case "Role.isRelevant()" == true will hold.
     * @return All roles available in the system
     */
    public IRole[] getRoles(Locale locale, boolean onlyRelevant) {

        if ( LOCATION.bePath()) {

            LOCATION.entering(METHOD_GET_ROLES_LOCALE, new Object[] {locale, onlyRelevant ? Boolean.TRUE : Boolean.FALSE});

        }
        JCO.Function    function           = null;
        JCO.Table       tabRoles           = null;
        JCO.Table       tabCollRoles       = null;
        JCO.Table       tabReturn          = null;
        Map             mpRoles            = null;


        try {

            // The language code is sent upper-cased, for example "de" becomes "DE". When locale is
            // null, IF_LAISO is not set and no localized texts are requested.
            String language = (locale != null)? locale.getLanguage().toUpperCase():
                null;
            IRepository repository = m_sapBasis.getRepository();
            function = repository.getFunctionTemplate("PRGN_J2EE_GET_ROLES").getFunction();
            JCO.ParameterList imports = function.getImportParameterList();
            if (language != null) {

                imports.setValue( language.toUpperCase(), "IF_LAISO");   

            }
            if (onlyRelevant) {

                imports.setValue("X", "IF_J2EE_ONLY");   

            }
            if (m_replaceDerived) {

                imports.setValue("X", "IF_REPLACE_DERIVED");   

            }
            JCO.Client client = m_sapBasis.getClient();
            try {

                client.execute(function);

            } finally {

                if (client != null) {

                    m_sapBasis.releaseClient(client);

                }
                m_logUtil.logFunction(function, METHOD_GET_ROLES_LOCALE);

            }
            JCO.ParameterList tables = function.getTableParameterList();

            tabReturn = tables.getTable("ET_RETURN");              
            for (int i = 0; i < tabReturn.getNumRows(); i++) {

                tabReturn.setRow(i);
                String msgType = tabReturn.getString("TYPE");
                int severity = 0;

                // map the message type to a logging severity
                if ("W".equals(msgType)) {

                    severity = Severity.WARNING;

                } else if ("I".equals(msgType) || "S".equals(msgType)) {

                    severity = Severity.INFO;

                } else {

                    severity = Severity.ERROR;

                }
                if (LOCATION.beLogged(severity)) {

                    LOCATION.logT(severity,
                                  m_category,
                                  METHOD_GET_ROLES_LOCALE,
                                  tabReturn.getString("MESSAGE"));

                }
            }

            tabRoles = tables.getTable("ET_AGR");
            tabCollRoles = tables.getTable("ET_COLL_AGR");

            int nRoles = tabRoles.getNumRows();
            // Roles are keyed by name. If a name appears twice, the later row replaces the earlier
            // one.
            mpRoles = new HashMap(nRoles);
            for (int i=0; i<nRoles; i++) {

                tabRoles.setRow(i);
                Role role = new Role(tabRoles.getString("AGR_NAME"));
                role.setDescription(tabRoles.getString("TEXT")); 
                role.setRelevant("X".equals(tabRoles.getString("FLAG_J2EE")));
                mpRoles.put(role.getName(), role);

            }
            // fill in the collective roles
            int nCollRoles = tabCollRoles.getNumRows();
            for (int i=0; i<nCollRoles; i++) {

                tabCollRoles.setRow(i);
                String strCollRole = tabCollRoles.getString("COLL_AGR");
                String strChildRole = tabCollRoles.getString("CHILD_AGR");
                Role collRole = (Role)mpRoles.get(strCollRole);
                Role childRole = (Role)mpRoles.get(strChildRole);

                // A collective row whose parent or child is missing is skipped with only a
                // warning. The rest of the result is still built.
                if ((collRole != null) && (childRole != null)) {

                    collRole.addChild(childRole);

                } else {

                    // The message is built only when warnings are enabled. Both missing parts can
                    // end up in one message.
                    if (LOCATION.beWarning()) {

                        StringBuffer sb = new StringBuffer(); 
                        if (collRole == null) {

                            sb.append("No definition for collective role ");
                            sb.append(strCollRole).append(" was returned.\n");

                        }
                        if (childRole == null) {

                            sb.append("No definition for child role ");
                            sb.append(strChildRole).append(" (contained in ");
                            sb.append(strCollRole).append(") was returned.\n");

                        }
                        LOCATION.warningT(m_category, METHOD_GET_ROLES_LOCALE, sb.toString());

                    }
                }
            }
        } 
        catch (JCO.Exception e) { 

            throw (JCO.Exception)m_logUtil.logException(e, METHOD_GET_ROLES_LOCALE);        

        }
        if ( LOCATION.bePath()) {

            LOCATION.exiting(METHOD_GET_ROLES_LOCALE);

        }
        // The result is ordered by Role.COMPARATOR rather than by map order, which is unordered
        // for a HashMap.
        IRole[] roles = (IRole[])mpRoles.values().toArray(new IRole[mpRoles.size()]);
        Arrays.sort(roles, Role.COMPARATOR);

        return roles;

    }
    /**
     * This method retrieves all roles of the specified user.
     * The role names are returned in alphabetical order.
     * @param principal The Principal of the user whose roles should be retrieved.
     * @param locale The Locale to be used for the retrieval of localized role texts. If this value is null, no localized texts will be retrieved.
     * @param onlyRelevant If true, only those roles that are relevant for J2EE will be retrieved. In this case "Role.isRelevant()" will return true.
     * @return All roles assigned to the specified user.
     */
    public IRole[] getRoles(Principal principal, Locale locale, boolean onlyRelevant) {

        if ( LOCATION.bePath()) {

            LOCATION.entering(METHOD_GET_ROLES_PRINCIPAL, new Object[] {principal, locale, onlyRelevant ? Boolean.TRUE : Boolean.FALSE});

        }
        // A null principal means no user filter. The call falls through to the all-roles query,
        // and the exit trace is written here because this method logs nothing further.
        if (principal == null){

            if ( LOCATION.bePath()) {

                LOCATION.exiting(METHOD_GET_ROLES_PRINCIPAL);

            }
            return getRoles(locale, onlyRelevant);

        }
        JCO.Function    function           = null;
        JCO.Table       tabRoles           = null;
        JCO.Table       tabCollRoles       = null;
        JCO.Table       tabReturn          = null;
        Map             mpRoles            = null;


        try {

            String language = (locale != null)? locale.getLanguage().toUpperCase():
                null;

            IRepository repository = m_sapBasis.getRepository();
            function = repository.getFunctionTemplate("PRGN_J2EE_USER_GET_ROLES").getFunction();

            JCO.ParameterList imports = function.getImportParameterList();
            // Plain String.toUpperCase is used here. For names with characters that expand when
            // upper-cased, the value sent can differ from the one getAssignedRoleNames sends.
            imports.setValue(principal.getName().toUpperCase(), "IF_UNAME");
            if (language != null) {

                imports.setValue(language.toUpperCase(), "IF_LAISO");   

            }
            if (onlyRelevant) {

                imports.setValue("X", "IF_J2EE_ONLY");   

            }
            if (m_replaceDerived) {

                imports.setValue("X", "IF_REPLACE_DERIVED");   

            }
            JCO.Client client = m_sapBasis.getClient();
            try {

                client.execute(function);

            } finally {

                if (client != null) {

                    m_sapBasis.releaseClient(client);

                }
                m_logUtil.logFunction(function, METHOD_GET_ROLES_PRINCIPAL);

            }

            JCO.ParameterList tables = function.getTableParameterList();

            tabReturn = tables.getTable("ET_RETURN");              
            for (int i = 0; i < tabReturn.getNumRows(); i++) {

                tabReturn.setRow(i);
                String msgType = tabReturn.getString("TYPE");
                int severity = 0;
                // map the message type to a logging severity
                if ("W".equals(msgType)) {

                    severity = Severity.WARNING;

                } else if ("I".equals(msgType) || "S".equals(msgType)) {

                    severity = Severity.INFO;

                } else {

                    severity = Severity.ERROR;

                }
                if (LOCATION.beLogged(severity)) {

                    LOCATION.logT(severity,
                                  m_category,
                                  METHOD_GET_ROLES_PRINCIPAL,
                                  tabReturn.getString("MESSAGE"));

                }
            }

            tabRoles = tables.getTable("ET_AGR");
            tabCollRoles = tables.getTable("ET_COLL_AGR");

            int nRoles = tabRoles.getNumRows();
            mpRoles = new HashMap(nRoles);
            Map mpRolesViaColl = new HashMap();
            for (int i=0; i<nRoles; i++) {

                tabRoles.setRow(i);
                Role role = new Role(tabRoles.getString("AGR_NAME"));
                role.setDescription(tabRoles.getString("TEXT")); 
                role.setRelevant("X".equals(tabRoles.getString("FLAG_J2EE")));
                // Rows flagged FLAG_VIA_COLL are kept out of mpRoles. They can only show up as
                // children of a collective role and never as top-level entries in the returned
                // array.
                if ("X".equals(tabRoles.getString("FLAG_VIA_COLL"))){

                    mpRolesViaColl.put(role.getName(), role);

                } else {

                    mpRoles.put(role.getName(), role);

                }
            }
            // fill in the collective roles
            int nCollRoles = tabCollRoles.getNumRows();
            for (int i=0; i<nCollRoles; i++) {

                tabCollRoles.setRow(i);
                String strCollRole = tabCollRoles.getString("COLL_AGR");
                String strChildRole = tabCollRoles.getString("CHILD_AGR");
                Role collRole = (Role)mpRoles.get(strCollRole);
                // Children are looked up only among via-collective rows, while the parent is
                // looked up only among directly assigned rows. A child row without that flag is
                // treated as missing.
                Role childRole = (Role)mpRolesViaColl.get(strChildRole);

                if ((collRole != null) && (childRole != null)) {

                    collRole.addChild(childRole);

                } else {

                    if (LOCATION.beWarning()) {

                        StringBuffer sb = new StringBuffer();
                        if (collRole == null) {

                            sb.append("No definition for collective role ");
                            sb.append(strCollRole).append(" was returned.\n");

                        }
                        if (childRole == null) {

                            sb.append("No definition for child role ");
                            sb.append(strChildRole).append(" (contained in ");
                            sb.append(strCollRole).append(") was returned.\n");

                        }
                        LOCATION.warningT(m_category, METHOD_GET_ROLES_PRINCIPAL, sb.toString());

                    }
                }
            }
        } 
        catch (JCO.Exception e) { 

            throw (JCO.Exception)m_logUtil.logException(e, METHOD_GET_ROLES_PRINCIPAL);        

        }
        if ( LOCATION.bePath()) {

            LOCATION.exiting(METHOD_GET_ROLES_PRINCIPAL);

        }

        IRole[] roles = (IRole[])mpRoles.values().toArray(new IRole[mpRoles.size()]);
        Arrays.sort(roles, Role.COMPARATOR);

        return roles;

    }
    /**
     * This method marks the Roles with the specified names as relevant or irrelevant for J2EE.
     * After successful calls to this method, Role.isRelevant() for those Roles will return the specified boolean value.
     * @param roleNames The names of the Roles that should be modified.
     * @param relevant The value the Role.isRelevant() method should return for the roles that will be modified by this method.
     */
    public void setRelevant(String[] roleNames, boolean relevant) {

        if ( LOCATION.bePath()) {

            LOCATION.entering(METHOD_SET_RELEVANT, new Object[] {roleNames, relevant ? Boolean.TRUE : Boolean.FALSE});

        }

        JCO.Function    function           = null;
        JCO.Table       tabRoles           = null;
        JCO.Table       tabReturn          = null;


        try {

            IRepository repository = m_sapBasis.getRepository();
            function = repository.getFunctionTemplate("PRGN_J2EE_SET_ROLE_FLAG").getFunction();

            // init the roles table
            JCO.ParameterList tables = function.getTableParameterList();
            tabRoles = tables.getTable("IT_AGR");

            // A null flag is sent when relevant is false, which clears FLAG_J2EE for those roles.
            String flag = (relevant)? "X": null;
            // roleNames must not be null. Null entries are skipped, and names are upper-cased
            // before sending. An all-null or empty array still executes the function with an empty
            // table.
            for (int i=0; i<roleNames.length; i++) {

                if (roleNames[i] != null) {

                    tabRoles.appendRow();
                    tabRoles.setValue(roleNames[i].toUpperCase(), "AGR_NAME");
                    tabRoles.setValue(flag, "FLAG_J2EE");

                }
            }
            JCO.Client client = m_sapBasis.getClient();

            try {

                client.execute(function);

            } finally {

                if (client != null) {

                    m_sapBasis.releaseClient(client);

                }
                m_logUtil.logFunction(function, METHOD_SET_RELEVANT);

            }
            // ET_RETURN comes from the same table list that carried IT_AGR in.
            tabReturn = tables.getTable("ET_RETURN");

            for (int i = 0; i < tabReturn.getNumRows(); i++) {

                tabReturn.setRow(i);
                String msgType = tabReturn.getString("TYPE");
                int severity = 0;
                // map the message type to a logging severity
                if ("W".equals(msgType)) {

                    severity = Severity.WARNING;

                } else if ("I".equals(msgType) || "S".equals(msgType)) {

                    severity = Severity.INFO;

                } else {

                    severity = Severity.ERROR;

                }
                if (LOCATION.beLogged(severity)) {

                    LOCATION.logT(severity,
                                  m_category,
                                  METHOD_SET_RELEVANT,
                                  tabReturn.getString("MESSAGE"));

                }
            }

        } 
        catch (JCO.Exception e) { 

            throw (JCO.Exception)m_logUtil.logException(e, METHOD_SET_RELEVANT);        

        }
        if ( LOCATION.bePath()) {

            LOCATION.exiting(METHOD_SET_RELEVANT);

        }
    }
    /*************************************************************************************************************************************
     * CONFIGURATION METHODS
     *************************************************************************************************************************************/
    /**
     * This method switches on/off the debugging capability of this role service.
     */
    void setDebug(boolean debug) {

        // m_debug only affects toString output.
        m_debug = debug;

    }


    /**
     * This method switches on/off the replacement of derived roles with their
     * unique equivalents.
     */
    public void setReplaceDerivedRoles(boolean replace) {

        // The setting is read on each call, so it takes effect on the next query.
        m_replaceDerived = replace;

    }
    /**
     * This method allows you to set a different logging category.
     */
    public void setLogCategory(String logCategory) {

        // Only the LOCATION log calls in this class pick up the new category. m_logUtil keeps the
        // category it was built with.
        m_category = Category.getCategory(logCategory);

    }
    /***********************************************************************************************************************
     * HELPER METHODS
     **********************************************************************************************************************/
    /**
     * This returns a String representation of the role service.
     * @return A String representation of the role service.
     */
    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName()).append(':');
        sb.append("\n   SAP Basis: ").append(m_sapBasis);
        sb.append("\n   Replace Derived Roles: ").append(m_replaceDerived);
        sb.append("\n   Log Category: ").append(m_category.getName());
        sb.append("\n   Debugging Enabled: ").append(m_debug);

        return sb.toString();

    }


    /**
     * This method does a "to upper case" call for every character of the user name
     * in order to avoid any problems with locales/languages that have some
     * "special" characters that are not affected by plain upperCase() calls.
     */
    private static String charWiseToUpperCase(String in) {

        // Null is passed through unchanged.
        if (in == null) {

            return null;

        } else {

            StringBuffer buf = new StringBuffer(in.length());

            for(int i = 0; i < in.length(); i++) {

                buf.append(Character.toUpperCase(in.charAt(i)));

            }
            return buf.toString();

        }
    }


    /**
     * Resolves a class by name; used to initialize the logging location.
     */
    static Class classForName (String clazz) {

        try {

            return Class.forName(clazz);

        } catch (ClassNotFoundException e) {

            // A missing class is turned into an Error, so a failure during static initialisation
            // stops the class from loading.
            throw new NoClassDefFoundError(e.getMessage());

        }
    }


    static Class roleServiceClass;
}
