package com.sap.security.scim.lib.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB binds the protected fields directly, so the getters and setters play no
 * part in reading or writing XML and may change without affecting the wire format.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Schema", propOrder = { "name", "description", "schema", "queryEndpoint", "attributes" })
public class Schema extends Resource {

    protected String name;
    protected String description;
    protected String schema;
    protected String queryEndpoint;
    // Null means the attributes wrapper is left out on output; an empty wrapper is only produced
    // once something calls getAttributes and then getAttribute.
    protected Attributes attributes;

    /**
     * Gets the value of the name property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the schema property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSchema() {
        return schema;
    }

    /**
     * Sets the value of the schema property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setSchema(String value) {
        this.schema = value;
    }

    /**
     * Gets the value of the queryEndpoint property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getQueryEndpoint() {
        return queryEndpoint;
    }

    /**
     * Sets the value of the queryEndpoint property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setQueryEndpoint(String value) {
        this.queryEndpoint = value;
    }

    /**
     * Gets the value of the attributes property.
     * 
     * @return possible object is {@link Attributes }
     * 
     */
    public Attributes getAttributes() {
        return attributes;
    }

    /**
     * Sets the value of the attributes property.
     * 
     * @param value
     *            allowed object is {@link Attributes }
     * 
     */
    public void setAttributes(Attributes value) {
        this.attributes = value;
    }

    // Anonymous nested type for the attributes wrapper, which holds a repeated attribute element
    // of SchemaSubAttribute entries.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "attribute" })
    public static class Attributes {

        protected List<SchemaSubAttribute> attribute;

        /**
         * Gets the value of the attribute property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a
         * snapshot. Therefore any modification you make to the returned list
         * will be present inside the JAXB object. This is why there is not a
         * <CODE>set</CODE> method for the attribute property.
         * 
         * 
         */
        public List<SchemaSubAttribute> getAttribute() {
            // The list is created on first access, so callers never see null and an element that
            // was never set reads as an empty list; a caller that only reads still allocates one,
            // and it may then be written out as an empty element.
            if (attribute == null) {
                attribute = new ArrayList<SchemaSubAttribute>();
            }
            return this.attribute;
        }

    }

}
