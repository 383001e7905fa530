/*
 * Gives SchemaSubAttribute's fields a separate XML type name, SchemaAttribute, without adding any
 * members.
 */
package com.sap.security.scim.lib.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SchemaAttribute")
public class SchemaAttribute extends SchemaSubAttribute {

}
