package com.sap.security.scim.lib.types;

import com.sap.security.scim.lib.JSonFieldName;

import java.util.List;

/**
 * A SCIM response body: one resource, a list of resources ("Resources") or a list of errors
 * ("Errors").
 */
public class Response {

    /**
     * totalResults and errors have no accessors here. The annotations map resources and errors to
     * the JSON names "Resources" and "Errors".
     */
    protected Integer totalResults;
    protected Resource resource;
    @JSonFieldName("Resources")
    protected List<Resource> resources;
    @JSonFieldName("Errors")
    protected List<Error> errors;

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource value) {
        this.resource = value;
    }

    /**
     * Null when the body has no "Resources".
     */
    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> value) {
        this.resources = value;
    }
}
