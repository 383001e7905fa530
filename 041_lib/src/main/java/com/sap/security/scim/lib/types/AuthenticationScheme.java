/*
 * A JAXB type with field access and no accessors: each of the four fields binds straight to an
 * element in propOrder order, and a field left null is omitted on output.
 */
package com.sap.security.scim.lib.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One authentication scheme a SCIM service provider supports (ServiceProviderConfig).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthenticationScheme", propOrder = { "name", "description", "specUrl", "documentationUrl" })
public class AuthenticationScheme {

    protected String name;
    protected String description;
    protected String specUrl;
    protected String documentationUrl;
}
