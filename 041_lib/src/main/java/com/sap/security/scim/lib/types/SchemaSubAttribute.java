/*
 * Binds its eight fields to elements through JAXB field access, in the order propOrder lists; it
 * has no accessors.
 */
package com.sap.security.scim.lib.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One attribute in a SCIM schema description.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SchemaSubAttribute", propOrder = { "name", "type", "multiValued", "description", "schema",
        "readOnly", "required", "caseExact" })
public class SchemaSubAttribute {

    protected String name;
    protected String type;
    // Boolean objects rather than boolean let an absent flag stay null instead of reading as
    // false.
    protected Boolean multiValued;
    protected String description;
    protected String schema;
    protected Boolean readOnly;
    protected Boolean required;
    protected Boolean caseExact;
}
