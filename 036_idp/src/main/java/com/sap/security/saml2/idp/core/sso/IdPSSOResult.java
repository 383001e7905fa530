package com.sap.security.saml2.idp.core.sso;

import java.io.Serializable;

/**
 * Result of an SSO request kept in the HTTP session until it is sent: either a form that posts
 * the response to the service provider or the location to redirect to.
 */
public class IdPSSOResult implements Serializable {

    /**
     * Kept fixed so that results already serialized in HTTP sessions can still be deserialized
     * after this class changes.
     */
    private static final long serialVersionUID = -6040232441695557862L;

    private String id;

    /**
     * Nothing here keeps this field and the redirect location exclusive; the caller decides which
     * one is sent.
     */
    private String autoSubmittedPostForm;

    private String redirectLocation;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAutoSubmittedPostForm() {
        return autoSubmittedPostForm;
    }

    public void setAutoSubmittedPostForm(String autoSubmittedPostForm) {
        this.autoSubmittedPostForm = autoSubmittedPostForm;
    }

    public String getRedirectLocation() {
        return redirectLocation;
    }

    public void setRedirectLocation(String redirectLocation) {
        this.redirectLocation = redirectLocation;
    }
}
