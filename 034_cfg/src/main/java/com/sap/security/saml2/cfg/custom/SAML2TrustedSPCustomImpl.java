/*
 * Describes a trusted service provider configured in code. It adds assertion consumer endpoints
 * and the signing and encryption choices for authentication requests, responses and assertions to
 * the shared trusted-provider settings. Two convenience constructors turn plain URLs into endpoint
 * objects and pass them on to the collection-based constructor. The new setters and getters follow
 * the superclass scheme: a Boolean goes in, a SignatureOption is stored, and a constant is used
 * when unset. ACS lookups reuse the superclass filter, while the name-ID-format, modifiable-view
 * and attribute getters return null.
 */
package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.enums.EncryptionOption;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatEmail;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatKerberosTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatTransientTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatUnspecified;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatWindows;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatX509TrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SAML2TrustedSPCustomImpl  extends SAML2TrustedProviderCustomImpl implements SAML2TrustedSP {
    
    private EncryptionOption authnResponseElementsToEncrypt;
    private SignatureOption signAuthnResponses;
    private SignatureOption signAssertions;
    private SignatureOption requireSignedAuthnRequests;

    /**
     * Passes a null logout URL, so only the assertion consumer endpoint is created and no
     * single-logout endpoints exist.
     */
    public SAML2TrustedSPCustomImpl(String name, X509Certificate signingCert, String acsLocationUrl) throws IllegalArgumentException  {
        this(name, signingCert, acsLocationUrl, null);
    }

    public SAML2TrustedSPCustomImpl(String name, X509Certificate signingCert, String acsLocationUrl, String sloLocationUrl) throws IllegalArgumentException  {
        this(name, signingCert, convertToFrontChannelEndpoints(acsLocationUrl, sloLocationUrl));
    }
    
    /**
     * A null or empty URL is simply skipped, so the result can be an empty list but never null.
     * With both URLs set there are three endpoints: a default POST ACS endpoint, a default
     * Redirect SLO endpoint and a non-default POST SLO endpoint.
     */
    private static Collection<SAML2Endpoint> convertToFrontChannelEndpoints(String acsLocationUrl, String sloLocationUrl) {
        Collection<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
        if (acsLocationUrl != null && acsLocationUrl.length() > 0) {
            SAML2EndpointCustomImpl defaultACSEndpoint = new SAML2EndpointCustomImpl(SAML2Service.ASSERTION_CONSUMER_SERVICE, SAML2Binding.HTTP_POST_BINDING, acsLocationUrl);
            defaultACSEndpoint.setDefault(Boolean.TRUE);
            result.add(defaultACSEndpoint);
        }
        if (sloLocationUrl != null && sloLocationUrl.length() > 0) {
        	SAML2EndpointCustomImpl defaltSLOEndpoint = new SAML2EndpointCustomImpl(SAML2Service.SINGLE_LOGOUT_SERVICE, SAML2Binding.HTTP_REDIRECT_BINDING, sloLocationUrl);
            defaltSLOEndpoint.setDefault(Boolean.TRUE);
            result.add(defaltSLOEndpoint);
            // The POST endpoint is not marked default, so getDefaultSingleLogoutEndpoint returns
            // the Redirect one. getSingleLogoutEndpoints(HTTP_POST_BINDING) still finds this one.
            result.add(new SAML2EndpointCustomImpl(SAML2Service.SINGLE_LOGOUT_SERVICE, SAML2Binding.HTTP_POST_BINDING, sloLocationUrl));
        }
        return result;
    }
    
    public SAML2TrustedSPCustomImpl(String name, X509Certificate signingCert, Collection<SAML2Endpoint> endpoints)  {
        super(name, signingCert, endpoints);
    }
    
    public void setAuthnResponseElementsToEncrypt(EncryptionOption authnResponseElementsToEncrypt) {
        this.authnResponseElementsToEncrypt = authnResponseElementsToEncrypt;
    }

    /**
     * false maps to FRONT_CHANNEL_ONLY and null stores the assertion default.
     */
    public void setSignAssertions(Boolean signAssertions) {
        if (signAssertions != null) {
            if (signAssertions) {
                this.signAssertions = SignatureOption.ALWAYS;
            } else {
                this.signAssertions = SignatureOption.FRONT_CHANNEL_ONLY;
            }
        } else {
            this.signAssertions = SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_ASSERTIONS;
        }
    }

    /**
     * true maps to ALWAYS, false to NEVER, and null to the authentication-request default.
     */
    public void setRequreSignedAuthnRequests(Boolean requireSignedAuthnRequests) {
        if (requireSignedAuthnRequests != null) {
            if (requireSignedAuthnRequests) {
                this.requireSignedAuthnRequests = SignatureOption.ALWAYS;
        	} else {
                this.requireSignedAuthnRequests = SignatureOption.NEVER;
            }
       	} else {
       		this.requireSignedAuthnRequests = SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_REQUESTS;
       	}
    }

    /**
     * Unlike assertions, false here maps to NEVER.
     */
    public void setSignAuthnResponses(Boolean signAuthnResponses) {
        if (signAuthnResponses != null) {
            if (signAuthnResponses) {
                this.signAuthnResponses = SignatureOption.ALWAYS;
            } else {
                this.signAuthnResponses = SignatureOption.NEVER;
            }
        } else {
            this.signAuthnResponses = SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_RESPONSES;
        }
    }
    
    /**
     * Only widens access to public. The value is still stored in the superclass field.
     */
    @Override
    public void setDefaultNameIdFormat(SAML2NameIdFormat defaultNameIdFormat) {
        super.setDefaultNameIdFormat(defaultNameIdFormat);
    }
    
    @Override
    public Collection<SAML2Endpoint> getACSEndpoints() {
        return getEndpoints(SAML2Service.ASSERTION_CONSUMER_SERVICE);
    }

    /**
     * The filtered ACS list never holds nulls, so no null check is needed. The first endpoint
     * whose index equals the argument wins, and null means no match.
     */
    @Override
    public SAML2Endpoint getAssertionConsumerEndpoint(int index) {
        Iterator<SAML2Endpoint> i = getACSEndpoints().iterator();
        while (i.hasNext()) {
            SAML2Endpoint endpoint = i.next();
            if (index == endpoint.getIndex()) {
                return endpoint;
            }
        }
        return null;
    }

    @Override
    public List<SAML2Endpoint> getAssertionConsumerEndpoints(SAML2Binding binding) {
        return getEndpoints(SAML2Service.ASSERTION_CONSUMER_SERVICE, binding);
    }

    /**
     * Falls back to the response-encryption constant when the option was never set or was set to
     * null.
     */
    @Override
    public EncryptionOption getAuthnResponseElementsToEncrypt() {
        if (authnResponseElementsToEncrypt != null) {
            return authnResponseElementsToEncrypt;
        }
        return SAML2ConfigurationCustomConstants.DEFAULT_AUTHN_RESPONSE_ENCRYPT_ELEMENTS;
    }
    
    /**
     * For a provider built from URLs, this is the POST ACS endpoint marked default in
     * convertToFrontChannelEndpoints. Returns null when no ACS endpoint is flagged default.
     */
    @Override
    public SAML2Endpoint getDefaultAssertionConsumerEndpoint() {
        Iterator<SAML2Endpoint> i = getACSEndpoints().iterator();
        while (i.hasNext()) {
            SAML2Endpoint endpoint = i.next();
            if (endpoint.isDefault()) {
                return endpoint;
            }
        }
        return null;
    }
    
    /**
     * Returns no modifiable view, so callers receiving this type cannot edit it through the
     * interface.
     */
    @Override
    public SAML2ModifiableTrustedSP getModifiableTrustedSP() throws SAML2ConfigurationException {
        return null;
    }

    /**
     * All name-ID-format getters return null, so only getDefaultNameIdFormat carries a format
     * choice.
     */
    @Override
    public SAML2NameIdFormatEmail getNameIdFormatEmail() {
        return null;
    }

    @Override
    public SAML2NameIdFormatKerberosTrustedSP getNameIdFormatKerberos() {
        return null;
    }

    @Override
    public SAML2NameIdFormatPersistentTrustedSP getNameIdFormatPersistent() {
        return null;
    }

    @Override
    public SAML2NameIdFormatTransientTrustedSP getNameIdFormatTransient() {
        return null;
    }

    @Override
    public SAML2NameIdFormatUnspecified getNameIdFormatUnspecified() {
        return null;
    }

    @Override
    public SAML2NameIdFormatWindows getNameIdFormatWindows() {
        return null;
    }

    @Override
    public SAML2NameIdFormatX509TrustedSP getNameIdFormatX509() {
        return null;
    }

    @Override
    public String getSPProvidedIDUMEAttributeName() {
        return null;
    }

    @Override
    public String getSPProvidedIDUMEAttributeNamespace() {
        return null;
    }

    /**
     * The field stays null only until setRequreSignedAuthnRequests is first called, because that
     * setter stores the default for null itself.
     */
    @Override
    public SignatureOption isToRequireSignedAuthnRequests() {
        if (this.requireSignedAuthnRequests != null) {
            return this.requireSignedAuthnRequests;
        }
        return SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_REQUESTS;
    }

    @Override
    public SignatureOption isToSignAssertions() {
        if (this.signAssertions != null) {
            return this.signAssertions;
        }
        return SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_ASSERTIONS;
    }

    @Override
    public SignatureOption isToSignAuthnResponses() {
        if (this.signAuthnResponses != null) {
            return this.signAuthnResponses;
        }
        return SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_AUTHN_RESPONSES;
    }
}
