package com.sap.security.scim.lib.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A SCIM error: a readable description and the HTTP status code as text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Error", propOrder = { "description", "code" })
public class Error {

    protected String description;
    // The status code is kept as text, not as a number. Only the description has a getter.
    protected String code;

    public String getDescription() {
        return description;
    }
}
