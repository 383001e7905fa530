package com.sap.security.um.r3;

import com.sap.mw.jco.JCO;

/**
 * Base of the search helps: writes selection rows of BAPI_HELPVALUES_GET
 * (SELECTION_FOR_HELPVALUES: SELECT_FLD, SIGN, OPTION, LOW, HIGH).
 */
abstract class AbstractSearchHelp {

    /**
     * Appends the selection of one search help field: "include" rows, a pattern (option CP) when
     * the value holds the wildcard '*' or '+', else equality (option EQ).
     */
    protected void appendRowsFromFilterValue(JCO.Table selection, String value, String fieldname) {
        // Each call adds exactly one row. HIGH is never set because only single values and
        // patterns are written.
        selection.appendRow();
        selection.setValue(fieldname, "SELECT_FLD");
        selection.setValue("I", "SIGN");
        // A null value fails here. "Sm*" gives CP and "Smith" gives EQ.
        selection.setValue(value.indexOf('*') >= 0 || value.indexOf('+') >= 0 ? "CP" : "EQ", "OPTION");
        selection.setValue(value, "LOW");
    }
}
