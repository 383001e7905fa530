package com.sap.security.scim.lib.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Common part of every SCIM resource: its id at the service provider and the id the client gave
 * it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Resource", propOrder = { "id", "externalId" })
@XmlSeeAlso({ User.class, Schema.class, ServiceProviderConfig.class })
public abstract class Resource {

    // XmlSeeAlso makes JAXB aware of the subclasses whenever it binds this abstract type.
    protected String id;
    protected String externalId;

    public String getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }
}
