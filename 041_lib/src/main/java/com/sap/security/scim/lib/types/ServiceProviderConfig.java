package com.sap.security.scim.lib.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Every capability field is a nullable object, so an element missing from the input stays null
 * here, which is not the same as being present with supported set to false.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServiceProviderConfig", propOrder = { "documentationUrl", "patch", "bulk", "filter",
        "changePassword", "sort", "etag", "authenticationSchemes", "xmlDataFormat", "any" })
public class ServiceProviderConfig extends Resource {

    // The fields must stay in step with propOrder above; renaming a field without updating that
    // list makes the JAXB context fail to build.
    protected String documentationUrl;
    protected Patch patch;
    protected Bulk bulk;
    protected Filter filter;
    protected ChangePassword changePassword;
    protected Sort sort;
    protected Etag etag;
    protected AuthenticationSchemes authenticationSchemes;
    protected XmlDataFormat xmlDataFormat;
    // Lax matching unmarshals a trailing element into a bound class when JAXB knows its name, and
    // otherwise leaves it as a DOM element; it holds only one such element, and it is always
    // written last, as propOrder requires.
    @XmlAnyElement(lax = true)
    protected Object any;

    /**
     * Gets the value of the documentationUrl property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDocumentationUrl() {
        return documentationUrl;
    }

    /**
     * Sets the value of the documentationUrl property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDocumentationUrl(String value) {
        this.documentationUrl = value;
    }

    /**
     * Gets the value of the patch property.
     * 
     * @return possible object is {@link Patch }
     * 
     */
    public Patch getPatch() {
        return patch;
    }

    /**
     * Sets the value of the patch property.
     * 
     * @param value
     *            allowed object is {@link Patch }
     * 
     */
    public void setPatch(Patch value) {
        this.patch = value;
    }

    /**
     * Gets the value of the bulk property.
     * 
     * @return possible object is {@link Bulk }
     * 
     */
    public Bulk getBulk() {
        return bulk;
    }

    /**
     * Sets the value of the bulk property.
     * 
     * @param value
     *            allowed object is {@link Bulk }
     * 
     */
    public void setBulk(Bulk value) {
        this.bulk = value;
    }

    /**
     * Gets the value of the filter property.
     * 
     * @return possible object is {@link Filter }
     * 
     */
    public Filter getFilter() {
        return filter;
    }

    /**
     * Sets the value of the filter property.
     * 
     * @param value
     *            allowed object is {@link Filter }
     * 
     */
    public void setFilter(Filter value) {
        this.filter = value;
    }

    /**
     * Gets the value of the changePassword property.
     * 
     * @return possible object is {@link ChangePassword }
     * 
     */
    public ChangePassword getChangePassword() {
        return changePassword;
    }

    /**
     * Sets the value of the changePassword property.
     * 
     * @param value
     *            allowed object is {@link ChangePassword }
     * 
     */
    public void setChangePassword(ChangePassword value) {
        this.changePassword = value;
    }

    /**
     * Gets the value of the sort property.
     * 
     * @return possible object is {@link Sort }
     * 
     */
    public Sort getSort() {
        return sort;
    }

    /**
     * Sets the value of the sort property.
     * 
     * @param value
     *            allowed object is {@link Sort }
     * 
     */
    public void setSort(Sort value) {
        this.sort = value;
    }

    /**
     * Gets the value of the etag property.
     * 
     * @return possible object is {@link Etag }
     * 
     */
    public Etag getEtag() {
        return etag;
    }

    /**
     * Sets the value of the etag property.
     * 
     * @param value
     *            allowed object is {@link Etag }
     * 
     */
    public void setEtag(Etag value) {
        this.etag = value;
    }

    /**
     * Gets the value of the authenticationSchemes property.
     * 
     * @return possible object is {@link AuthenticationSchemes }
     * 
     */
    public AuthenticationSchemes getAuthenticationSchemes() {
        return authenticationSchemes;
    }

    /**
     * Sets the value of the authenticationSchemes property.
     * 
     * @param value
     *            allowed object is {@link AuthenticationSchemes }
     * 
     */
    public void setAuthenticationSchemes(AuthenticationSchemes value) {
        this.authenticationSchemes = value;
    }

    /**
     * Gets the value of the xmlDataFormat property.
     * 
     * @return possible object is {@link XmlDataFormat }
     * 
     */
    public XmlDataFormat getXmlDataFormat() {
        return xmlDataFormat;
    }

    /**
     * Sets the value of the xmlDataFormat property.
     * 
     * @param value
     *            allowed object is {@link XmlDataFormat }
     * 
     */
    public void setXmlDataFormat(XmlDataFormat value) {
        this.xmlDataFormat = value;
    }

    /**
     * Gets the value of the any property.
     * 
     * @return possible object is {@link Object }
     * 
     */
    public Object getAny() {
        return any;
    }

    /**
     * Sets the value of the any property.
     * 
     * @param value
     *            allowed object is {@link Object }
     * 
     */
    public void setAny(Object value) {
        this.any = value;
    }

    // Wrapper for the repeated authenticationScheme element, kept as a nested type so that its
    // list order is preserved on output.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "authenticationScheme" })
    public static class AuthenticationSchemes {

        protected List<AuthenticationScheme> authenticationScheme;

        /**
         * Gets the value of the authenticationScheme property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a
         * snapshot. Therefore any modification you make to the returned list
         * will be present inside the JAXB object. This is why there is not a
         * <CODE>set</CODE> method for the authenticationScheme property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getAuthenticationScheme().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link AuthenticationScheme }
         * 
         * 
         */
        public List<AuthenticationScheme> getAuthenticationScheme() {
            // Created on first access like the schema attribute list, so reading alone can leave
            // an empty authenticationSchemes wrapper that is then marshalled.
            if (authenticationScheme == null) {
                authenticationScheme = new ArrayList<AuthenticationScheme>();
            }
            return this.authenticationScheme;
        }

    }

    // All three members are boxed, so an absent element reads as null; unboxing a result without
    // first checking it throws a NullPointerException.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "supported", "maxOperations", "maxPayloadSize" })
    public static class Bulk {

        protected Boolean supported;
        protected Integer maxOperations;
        protected Integer maxPayloadSize;

        /**
         * Gets the value of the supported property.
         * 
         * @return possible object is {@link Boolean }
         * 
         */
        public Boolean isSupported() {
            return supported;
        }

        /**
         * Sets the value of the supported property.
         * 
         * @param value
         *            allowed object is {@link Boolean }
         * 
         */
        public void setSupported(Boolean value) {
            this.supported = value;
        }

        /**
         * Gets the value of the maxOperations property.
         * 
         * @return possible object is {@link Integer }
         * 
         */
        public Integer getMaxOperations() {
            return maxOperations;
        }

        /**
         * Sets the value of the maxOperations property.
         * 
         * @param value
         *            allowed object is {@link Integer }
         * 
         */
        public void setMaxOperations(Integer value) {
            this.maxOperations = value;
        }

        /**
         * Gets the value of the maxPayloadSize property.
         * 
         * @return possible object is {@link Integer }
         * 
         */
        public Integer getMaxPayloadSize() {
            return maxPayloadSize;
        }

        /**
         * Sets the value of the maxPayloadSize property.
         * 
         * @param value
         *            allowed object is {@link Integer }
         * 
         */
        public void setMaxPayloadSize(Integer value) {
            this.maxPayloadSize = value;
        }

    }

    // Only a supported flag, which stays null when the element is absent.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "supported" })
    public static class ChangePassword {

        protected Boolean supported;

        /**
         * Gets the value of the supported property.
         * 
         * @return possible object is {@link Boolean }
         * 
         */
        public Boolean isSupported() {
            return supported;
        }

        /**
         * Sets the value of the supported property.
         * 
         * @param value
         *            allowed object is {@link Boolean }
         * 
         */
        public void setSupported(Boolean value) {
            this.supported = value;
        }

    }

    // Only a supported flag, which stays null when the element is absent.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "supported" })
    public static class Etag {

        protected Boolean supported;

        /**
         * Gets the value of the supported property.
         * 
         * @return possible object is {@link Boolean }
         * 
         */
        public Boolean isSupported() {
            return supported;
        }

        /**
         * Sets the value of the supported property.
         * 
         * @param value
         *            allowed object is {@link Boolean }
         * 
         */
        public void setSupported(Boolean value) {
            this.supported = value;
        }

    }

    // maxResults is boxed, and it is null when the element is missing; no range is enforced on it
    // here.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "supported", "maxResults" })
    public static class Filter {

        protected Boolean supported;
        protected Integer maxResults;

        /**
         * Gets the value of the supported property.
         * 
         * @return possible object is {@link Boolean }
         * 
         */
        public Boolean isSupported() {
            return supported;
        }

        /**
         * Sets the value of the supported property.
         * 
         * @param value
         *            allowed object is {@link Boolean }
         * 
         */
        public void setSupported(Boolean value) {
            this.supported = value;
        }

        /**
         * Gets the value of the maxResults property.
         * 
         * @return possible object is {@link Integer }
         * 
         */
        public Integer getMaxResults() {
            return maxResults;
        }

        /**
         * Sets the value of the maxResults property.
         * 
         * @param value
         *            allowed object is {@link Integer }
         * 
         */
        public void setMaxResults(Integer value) {
            this.maxResults = value;
        }

    }

    // Only a supported flag, which stays null when the element is absent.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "supported" })
    public static class Patch {

        protected Boolean supported;

        /**
         * Gets the value of the supported property.
         * 
         * @return possible object is {@link Boolean }
         * 
         */
        public Boolean isSupported() {
            return supported;
        }

        /**
         * Sets the value of the supported property.
         * 
         * @param value
         *            allowed object is {@link Boolean }
         * 
         */
        public void setSupported(Boolean value) {
            this.supported = value;
        }

    }

    // Only a supported flag, which stays null when the element is absent.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "supported" })
    public static class Sort {

        protected Boolean supported;

        /**
         * Gets the value of the supported property.
         * 
         * @return possible object is {@link Boolean }
         * 
         */
        public Boolean isSupported() {
            return supported;
        }

        /**
         * Sets the value of the supported property.
         * 
         * @param value
         *            allowed object is {@link Boolean }
         * 
         */
        public void setSupported(Boolean value) {
            this.supported = value;
        }

    }

    // Only a supported flag, which stays null when the element is absent.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "supported" })
    public static class XmlDataFormat {

        protected Boolean supported;

        /**
         * Gets the value of the supported property.
         * 
         * @return possible object is {@link Boolean }
         * 
         */
        public Boolean isSupported() {
            return supported;
        }

        /**
         * Sets the value of the supported property.
         * 
         * @param value
         *            allowed object is {@link Boolean }
         * 
         */
        public void setSupported(Boolean value) {
            this.supported = value;
        }

    }

}
