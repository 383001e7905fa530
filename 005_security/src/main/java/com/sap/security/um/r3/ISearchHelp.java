package com.sap.security.um.r3;

import com.sap.mw.jco.JCO;
import com.sap.security.usermanagement.UserSearchFilter;

import java.util.Map;

/**
 * An ABAP search help used through BAPI_HELPVALUES_GET: fills the selection from a filter and
 * reads the hit list back into user data maps (keys as in <code>R3User.update</code>).
 */
interface ISearchHelp {

    /** Name of the search help, or <code>null</code> for the default one of the parameter. */
    public String getName();

    /**
     * Adds selection rows for the filter's criteria. Criteria left null are not used, as
     * UserSearchFilter defines.
     */
    public void fillSelectionFromFilter(JCO.Table selection, UserSearchFilter filter);

    /** One map per row of <code>helpvalues</code>, cut by the field offsets <code>description</code> gives. */
    public Map[] getSearchResult(JCO.Table helpvalues, JCO.Table description);
}
