/*
 * Holds a Vector of search results handed in by the caller and returns that same Vector from
 * getPrincipalDatabagIDsForSearchElement. Entry and exit are traced only when path tracing is
 * enabled.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.IPersistenceSearchResult;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

public class TextFileSearchResult implements IPersistenceSearchResult {

    public static final String VERSIONSTRING="$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/TextFileSearchResult.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    private Vector m_results;
    private static IUMTrace mTrace = InternalUMFactory.getTrace(TextFileSearchResult.VERSIONSTRING);

    public TextFileSearchResult(Vector aResults) {

        if (mTrace.bePath()) {
            mTrace.entering("constructor", new Object[] {aResults});
        }

        // The caller's Vector is kept by reference, so changes the caller makes later show
        // through; null is stored and returned as is.
        m_results = aResults;

        if (mTrace.bePath()) {
            mTrace.exiting("constructor");
        }
    }

    public Vector getPrincipalDatabagIDsForSearchElement() {

        if (mTrace.bePath()) {
            mTrace.entering("getPrincipalDatabagIDsForSearchElement");
        }

        if (mTrace.bePath()) {
            mTrace.exiting("getPrincipalDatabagIDsForSearchElement", m_results);
        }

        return m_results;
    }
}
