package com.sap.security.core.persistence.datasource.imp;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.tc.logging.Category;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class R3Persistence
extends DataSourceBaseImplementation
implements IDataSource {

    private static final Category CATEGORY              = Category.SYS_SECURITY;

    private IFunctionTemplate _bapiUserGetlist = null;

    private IRepository _repository;


    /**
     * Answers a search without a backend call. Only the "userid" attribute is supported; any other
     * attribute throws. The result holds at most one id, built from the requested one, and only
     * when it names a USER of this data source with a valid SAP user name length.
     */
    private Vector getComputableSearchResult (
        ISearchAttribute searchAttribute,
        String principalType)
    throws Exception {

        final String METHOD = "getComputableSearchResult()";
        LogUtil.logEntering (TRC, METHOD, new Object[] { searchAttribute, principalType });
        Vector result = new Vector (1);
        try {
            String searchName = searchAttribute.getAttributeName ();
            if (! "userid".equals (searchName)) {
                throw new Exception ("Search must access persistent storage: "
                    + searchAttribute);
            }
            String[] parts = splitPrincipalDatabagID (
                (String) searchAttribute.getAttributeValue ());
            String myId = getId ();
            if (  "USER".equalsIgnoreCase (parts[0])
               && myId.equalsIgnoreCase (parts[1])
               && Util.isSapUidLength (parts[2]) ) {
                // The user part is upper-cased to match how the backend stores user names.
                // Example: "USER.R3.jdoe" gives "UACC.R3.JDOE".
                String uniqueName = Util.charWiseUpperCase (parts[2]);
                StringBuffer id = new StringBuffer (
                    5 + myId.length () + 1
                    + uniqueName.length ());
                id.append ("UACC");
                id.append (".");
                id.append (myId);
                id.append (".");
                id.append (uniqueName);
                result.add (id.toString ());
            }
            return result;
        }
        catch (Exception error) {
            LogUtil.exitMethodWithException (TRC, METHOD, error);
            throw error;
        }
        finally {
            LogUtil.logExiting (TRC, METHOD, result);
        }
    }

    /**
     * Appends one SELECTION_EXP row for a single search attribute. It throws PersistenceException
     * for an unknown attribute name or operator, and only warns about case sensitivity or length
     * problems.
     */
    private void addTableLine (
        JCO.Table table,
        ISearchAttribute attr)
    throws Exception {

        final String METHOD = "addTableLine()";
        String name = attr.getAttributeName ();
        String sval = (String)attr.getAttributeValue ();
        // "islocked" ignores the attribute's value and operator and always selects users whose
        // logon UFLAG is not 0.
        if ("islocked".equals (name)) {
            table.appendRow ();
            table.setValue ("LOGONDATA", "PARAMETER"); table.setValue ("UFLAG", "FIELD");
            table.setValue ("NE", "OPTION"); table.setValue ("0", "LOW");
            return;
        }
        String parameter;
        String field;
        boolean backendIsCaseSensitive;
        int backendLength;
        String backendSearchValue;

        if ("j_user".equals (name) || "uniquename".equals (name)) {
            parameter = "USERNAME"; field = ""; backendIsCaseSensitive = false;
            backendLength = 12; backendSearchValue = Util.charWiseUpperCase (sval);
        }
        else if ("userid".equals (name)) {
            parameter = "USERNAME"; field = ""; backendIsCaseSensitive = false;
            backendLength = 12;
            backendSearchValue = Util.charWiseUpperCase (
                splitPrincipalDatabagID (sval)[2]);
        }
        else if ("firstname".equals (name)) {
            parameter = "ADDRESS"; field = "FIRSTNAME"; backendIsCaseSensitive = false;
            backendLength = 40; backendSearchValue = Util.charWiseUpperCase (sval);
        }
        else if ("lastname".equals (name)) {
            parameter = "ADDRESS"; field = "LASTNAME"; backendIsCaseSensitive = false;
            backendLength = 40;
            backendSearchValue = Util.charWiseUpperCase (sval);
        }
        else if ("department".equals (name)) {
            parameter = "ADDRESS"; field = "DEPARTMENT"; backendIsCaseSensitive = true;
            backendLength = 40;
            backendSearchValue = sval;
        }
        else if ("jobtitle".equals (name)) {
            parameter = "ADDRESS"; field = "FUNCTION"; backendIsCaseSensitive = true;
            backendLength = 40;
            backendSearchValue = sval;
        }
        else if ("email".equals (name)) {
            parameter = "ADDRESS"; field = "E_MAIL"; backendIsCaseSensitive = false;
            backendLength = 241; backendSearchValue = Util.charWiseUpperCase (sval);
            // The warning fires whenever '*' is not the final character, including when the value
            // has no '*' at all, since lastIndexOf then returns -1.
            if (backendSearchValue.lastIndexOf ('*') < backendSearchValue.length () - 1) {
                CATEGORY.warningT (TRC, METHOD, "Search for attribute eMail in ABAP" +
                    " backend with star (*) not as last character can give incomplete" +
                    " results because the searchable part of the eMail address is" +
                    " only the first 20 characters");
            }
        }
        else {
            throw new PersistenceException (
                "Search attribute \"" + name
                + "\" is not supported for users in the ABAP backend system");
        }

        boolean searchIsCaseSensitive = attr.isCaseSensitive ();
        // The backend's case handling always wins, and a mismatch only logs a warning.
        // Case-insensitive fields are upper-cased above so they can match the stored upper-case
        // values.
        if (searchIsCaseSensitive != backendIsCaseSensitive) {
            CATEGORY.warningT (TRC, METHOD, "Search for attribute \"{0}\" was requested"
                + " in mode {1} but this search type is not supported by the ABAP backend"
                + " system. Performing the search operation in mode {2}.",
                new Object[] {
                    name,
                    searchIsCaseSensitive ? "case-sensitive" : "not case-sensitive",
                    backendIsCaseSensitive ? "case-sensitive" : "not case-sensitive" });
        }

        int operator = attr.getOperator ();
        String operatorBackend;
        // Operator codes map to EQ, CP (pattern), GT and LT; any other code aborts the whole
        // search.
        switch (operator) {
            case 0:
                operatorBackend = "EQ"; break;
            case 1:
                operatorBackend = "CP"; break;
            case 2:
                operatorBackend = "GT"; break;
            case 3:
                operatorBackend = "LT"; break;
            default:
                throw new PersistenceException ("Search operator "
                    + operator + " not supported");
        }

        table.appendRow ();
        table.setValue (parameter, "PARAMETER"); table.setValue (field, "FIELD");
        table.setValue (operatorBackend, "OPTION");
        // An oversized value is still sent in full; this only warns that the backend will truncate
        // it.
        if (backendSearchValue.length () > backendLength) {
            CATEGORY.warningT (TRC, METHOD, "A search request for users in the ABAP"
                + " backend system with search attribute {0} and search value \"{1}\" was"
                + " issued. The length of the value exceeds the length of the searchable"
                + " field length in the backend ({2}) and will therefore be clipped.",
                new Object[] { name, backendSearchValue, new Integer (backendLength) } );
        }
        table.setValue (backendSearchValue, "LOW");
    }


    /**
     * Returns ids of the form "principalType.dataSourceId.USERNAME". It returns null when no
     * criteria are given, and an empty Vector when the help value search reports no hits.
     */
    private Vector getPersistentSearchResult (
        List /* of ISearchAttribute */ searchAttributes,
        String _principalType,
        int maxResults)
    throws Exception {

        final String METHOD = "getPersistentSearchResult()";
        LogUtil.logEntering (TRC, METHOD, new Object[] { searchAttributes, _principalType, new Integer (maxResults) });
        Vector result = null;
        try {
            if (_bapiUserGetlist != null) {
                TRC.pathT (METHOD, "Using BAPI_USER_GETLIST");
                JCO.Function getlist = _bapiUserGetlist.getFunction ();
                // Ask the backend for one row more than maxResults so the caller can tell that the
                // limit was exceeded; 0 is passed unchanged and means no limit.
                getlist.getImportParameterList ().setValue (maxResults == 0 ? 0 : maxResults + 1, "MAX_ROWS");
                JCO.Table selection = getlist.getTableParameterList ().getTable ("SELECTION_EXP");
                // Row 0 is the AND operator row; every criterion row appended afterwards becomes
                // one of its operands, so this row must be added before addTableLine runs.
                selection.appendRow ();
                selection.setValue ("AND", "LOGOP");
                Iterator iter = searchAttributes.iterator ();
                while (iter.hasNext ()) {
                    ISearchAttribute attr = (ISearchAttribute) iter.next ();
                    addTableLine (selection, attr);
                }
                // only the AND row, no search criteria were added
                if (selection.getNumRows () == 1) return result;
                selection.setRow(0);
                // ARITY on the AND row is the number of operand rows after it. Example: three
                // search attributes give four rows and an arity of 3.
                selection.setValue(selection.getNumRows() - 1, "ARITY");
                JCO.Client client = null;
                try {
                    // The client is released even if execute throws; getClient or execute failures
                    // are propagated.
                    client = getClient ();
                    client.execute (getlist);
                } finally {
                    releaseClient (client);
                }
                JCO.Table tabReturn = getlist.getTableParameterList ().getTable ("RETURN");
                // handleBapiRet2Table evaluates the RETURN messages before USERLIST is read.
                handleBapiRet2Table(METHOD, "BAPI_USER_GETLIST", tabReturn);


                JCO.Table userlist = getlist.getTableParameterList ().getTable ("USERLIST");
                result = new Vector (userlist.getNumRows ());
                String myId = getId ();
                // The capacity reserves room for the type prefix, the data source id, a dot and a
                // 12 character user name; the buffer grows if the prefix or name is longer.
                StringBuffer id = new StringBuffer (
                    5 + myId.length () + 1 + 12);
                id.append (_principalType);
                id.append (".");
                id.append (myId);
                id.append (".");
                int uniqueNameOffset = id.length ();
                for (int i = 0; i < userlist.getNumRows (); i++) {
                    userlist.setRow (i);
                    // The buffer keeps the prefix "type.id." and only the part from
                    // uniqueNameOffset onward is swapped for each user name. Passing the capacity
                    // as the end index is fine because StringBuffer.replace clips the end to the
                    // current length.
                    id.replace (uniqueNameOffset, id.capacity (), (String)userlist.getValue ("USERNAME"));
                    result.add (id.toString ());
                }
            }
            else {
                TRC.pathT (METHOD, "Using BAPI_HELPVALUES_GET");
                // The help value search is used only when BAPI_USER_GETLIST is unavailable. It
                // also requires SUSR_BAPI_F4_AUTHORITY on the backend, and a lookup failure is
                // treated the same as a missing module.
                IFunctionTemplate susrBapiF4Authority;
                try {
                    susrBapiF4Authority = _repository.getFunctionTemplate ("SUSR_BAPI_F4_AUTHORITY");
                }
                catch (JCO.Exception error) {
                    susrBapiF4Authority = null;
                }

                if (susrBapiF4Authority == null) {
                    throw new PersistenceException ("Search for users is only possible"
                        + " if SAP Note 486908 is applied to the backend system");
                }
                JCO.Function function = _repository.getFunctionTemplate ("BAPI_HELPVALUES_GET").getFunction ();
                JCO.ParameterList imp = function.getImportParameterList ();
                imp.setValue ("USER", "OBJNAME");
                imp.setValue ("GetDetail", "METHOD");
                imp.setValue ("UserName", "PARAMETER");
                imp.getStructure ("EXPLICIT_SHLP").setValue ("USER_ADDR", "SHLPNAME");
                imp.getStructure ("EXPLICIT_SHLP").setValue ("SH", "SHLPTYPE");
                JCO.Table table = function.getTableParameterList ().getTable ("SELECTION_FOR_HELPVALUES");
                Iterator iter = searchAttributes.iterator ();
                while (iter.hasNext ()) {
                    ISearchAttribute attr = (ISearchAttribute) iter.next ();
                    String name = attr.getAttributeName ();
                    String sval = (String)attr.getAttributeValue ();
                    table.appendRow ();
                    table.setValue ("I", "SIGN");
                    switch (attr.getOperator ()) {
                        case 0:
                            table.setValue ("EQ", "OPTION"); break;
                        case 1:
                            table.setValue ("CP", "OPTION"); break;
                        case 2:
                            table.setValue ("GT", "OPTION"); break;
                        case 3:
                            table.setValue ("LT", "OPTION"); break;
                        default:
                            throw new PersistenceException ("Unsupported operator "
                                + attr.getOperator ());
                    }
                    String select_fld;
                    String search_val;
                    if ("j_user".equals (name) || "uniquename".equals (name)) {
                        select_fld = "BNAME";
                        search_val = Util.charWiseUpperCase (sval);
                    }
                    else if ("userid".equals (name)) {
                        select_fld = "BNAME";
                        search_val = Util.charWiseUpperCase (
                            splitPrincipalDatabagID (sval)[2]);
                    }
                    else if ("firstname".equals (name)) {
                        select_fld = "MC_NAMEFIR";
                        search_val = Util.charWiseUpperCase (sval);
                    }
                    else if ("lastname".equals (name)) {
                        select_fld = "MC_NAMELAS";
                        search_val = Util.charWiseUpperCase (sval);
                    }
                    else if ("department".equals (name)) {
                        select_fld = "DEPARTMENT";
                        search_val = sval;
                    }
                    else {
                        throw new PersistenceException (
                            "Search attribute \"" + name
                            + "\" is not supported for users in the"
                            + " ABAP backend system");
                    }
                    table.setValue (select_fld, "SELECT_FLD");
                    table.setValue (search_val, "LOW");
                }
                // No rows means no criteria, so the method returns null without calling the
                // backend. The BAPI_USER_GETLIST branch likewise returns null when only the AND
                // row exists.
                if (table.getNumRows () == 0) return null;
                JCO.Client client = getClient ();
                try {
                    client.execute (function);
                } finally {
                    releaseClient (client);
                }
                JCO.Structure ret = function.getExportParameterList ().getStructure ("RETURN");
                String msgty = ret.getString ("TYPE");
                if ("E".equals (msgty) || "A".equals (msgty) || "W".equals (msgty)) {
                    // Error, abort and warning returns with code S&013 are read as "no matching
                    // users" and yield an empty result rather than an exception.
                    if ("S&013".equals (ret.getString ("CODE"))) {
                        result = new Vector (0);
                        return result;
                    }
                    throw new PersistenceException ("Exception from BAPI_HELPVALUES_GET"
                        + ": Code = " + ret.getString ("CODE")
                        + ", message = " + ret.getString ("MESSAGE"));
                }
                // locate the user name column inside the fixed-width help value rows
                JCO.Table desc = function.getTableParameterList ().getTable ("DESCRIPTION_FOR_HELPVALUES");
                // These defaults of offset 0 and length 12 are kept when the description table has
                // no BNAME entry.
                int offset = 0, length = 12;
                for (int i = 0; i < desc.getNumRows (); i++) {
                    desc.setRow (i);
                    if ("BNAME".equals (desc.getValue("FIELDNAME"))) {
                        offset = desc.getInt ("OFFSET");
                        length = desc.getInt ("LENG");
                        TRC.debugT (METHOD, "Located BNAME at offset " + offset
                            + " with length " + length);
                        break;
                    }
                }
                JCO.Table helpvalues = function.getTableParameterList ().getTable ("HELPVALUES");
                result = new Vector ();
                for (int i = 0; i < helpvalues.getNumRows (); i++) {
                    helpvalues.setRow (i);
                    // Each help value row is a fixed-width string, and the user name is cut out at
                    // the offset and length found in the description. The substring throws if a
                    // row is shorter than offset + length.
                    String userName = helpvalues.getString ("HELPVALUES")
                        .substring ( offset, offset + length ).trim ();
                    result.add (_principalType + "."
                        + getId () + "." + userName);
                }
            }
        }
        catch (Exception error) {
            LogUtil.exitMethodWithException (TRC, METHOD, error);
            throw error;
        }
        finally {
            LogUtil.logExiting (TRC, METHOD, result);
        }
        return result;
    }

}
