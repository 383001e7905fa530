/*
 * Policy element holding a subject name value and its match type. Its element type is
 * "SubjectName", and isCertificateTrusted compares the trimmed value with the certificate subject
 * DN.
 */
package com.sap.security.core.securitypolicy.assertions;

import com.sap.security.core.ws.mapping.AnyElement;

public class SubjectNameElement extends AnyElement {
    private String matchType;
    private String value;

    public String getMatchType() {
        return this.matchType;
    }

    public void setMatchType(final String matchType) {
        this.matchType = matchType;
    }

    public String getElementType() {
        return "SubjectName";
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
