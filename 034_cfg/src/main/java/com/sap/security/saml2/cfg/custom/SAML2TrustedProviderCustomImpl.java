/*
 * Holds the settings of a trusted SAML 2.0 partner that are built in code: a mandatory signing
 * certificate, an optional secondary certificate, one collection of endpoints, and choices for
 * message signing and algorithms. The Boolean setters turn yes, no or unset into a
 * SignatureOption. Each getter falls back to a constant from SAML2ConfigurationCustomConstants
 * when its field was never set. Every endpoint lookup scans the same endpoints collection, skips
 * null entries, and matches on service, binding, index or the default flag. Description,
 * certificate-name and encryption-flag getters return null or fixed constants, so those values
 * cannot be set here.
 */
package com.sap.security.saml2.cfg.custom;

import com.sap.security.saml2.cfg.enums.DigestAlgorithm;
import com.sap.security.saml2.cfg.enums.EncryptionAlgorithm;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2NameIdFormat;
import com.sap.security.saml2.cfg.enums.SAML2Service;
import com.sap.security.saml2.cfg.enums.SignatureOption;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedProvider;
import com.sap.security.saml2.cfg.util.CfgConstants;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract base for the role-specific partner types, such as the trusted service provider, which
 * add their own endpoints and options on top of these shared ones.
 */
public abstract class SAML2TrustedProviderCustomImpl extends SAML2ProviderCustomImpl implements SAML2TrustedProvider {
    
    /**
     * Returned whenever no endpoint collection is stored, or whenever a service is not supported.
     * It is one static instance, so every object hands out the same list.
     */
    protected static final List<SAML2Endpoint> EMPTY_LIST_SAML2_ENDPOINTS = new ArrayList<SAML2Endpoint>(0);
    
    private SAML2NameIdFormat defaultNameIdFormat;
    private X509Certificate secondarySigningCertificate;
    private SignatureOption signARSMessages;
    private SignatureOption requireSignedARSMessages;
    private SignatureOption signSLOMessages;
    private SignatureOption requireSignedSLOMessages;
    private EncryptionAlgorithm encryptionAlgorithm;
    private DigestAlgorithm signatureAlgorithm;
    
    /**
     * May be null when the constructor or setEndpoints receives null. Every reader checks for this
     * and substitutes EMPTY_LIST_SAML2_ENDPOINTS.
     */
    private Collection<SAML2Endpoint> endpoints;
    
    /**
     * Rejects a null signing certificate before storing anything. The endpoint collection is kept
     * as the same reference and may be null.
     */
    public SAML2TrustedProviderCustomImpl(String name, X509Certificate signingCert, Collection<SAML2Endpoint> endpoints) throws IllegalArgumentException {
        super(name);
        if (signingCert == null) {
            throw new IllegalArgumentException("Signing certificate is mandatory argument.");
        }
        setSigningCertificate(signingCert);
        setEndpoints(endpoints);
    }
    
    public void setEndpoints(Collection<SAML2Endpoint> endpoints) {
        this.endpoints = endpoints;
    }
    
    public void setSecondarySigningCertificate(X509Certificate secondarySigningCertificate) {
        this.secondarySigningCertificate = secondarySigningCertificate;
    }
    
    /**
     * true maps to ALWAYS and false to NEVER. Passing null stores the default constant, so null
     * resets the option rather than leaving it unset.
     */
    public void setSignArtifactResolutionMessages(Boolean signARSMessages) {
        if (signARSMessages != null) {
            if (signARSMessages) {
            	this.signARSMessages = SignatureOption.ALWAYS;
            } else {
            	this.signARSMessages = SignatureOption.NEVER;
            }
        } else {
        	this.signARSMessages = SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_ARS_MESSAGES;
        }
    }
    
    /**
     * Unlike the artifact-resolution setters, false maps to FRONT_CHANNEL_ONLY rather than NEVER.
     */
    public void setSignSingleLogoutMessages(Boolean signSLOMessages) {
        if (signSLOMessages != null) {
            if (signSLOMessages) {
                this.signSLOMessages = SignatureOption.ALWAYS;
            } else {
                this.signSLOMessages = SignatureOption.FRONT_CHANNEL_ONLY;
            }
        } else {
            this.signSLOMessages = SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_SLO_MESSAGES;
        }
    }
    
    /**
     * Uses the same mapping as the signing setter: true gives ALWAYS, false gives NEVER, and null
     * gives the artifact-resolution default.
     */
    public void setRequireSignedArtifactResolutionMessages(Boolean requireSignedARSMessages) {
        if (requireSignedARSMessages != null) {
            if (requireSignedARSMessages) {
            	this.requireSignedARSMessages = SignatureOption.ALWAYS;
            } else {
            	this.requireSignedARSMessages = SignatureOption.NEVER;
            }
        } else {
        	this.requireSignedARSMessages = SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_ARS_MESSAGES;
        }
    }
    
    /**
     * Here too, false means FRONT_CHANNEL_ONLY rather than NEVER, matching
     * setSignSingleLogoutMessages.
     */
    public void setRequireSignedSingleLogoutMessages(Boolean requireSignedSLOMessages) {
        if (requireSignedSLOMessages != null) {
            if (requireSignedSLOMessages) {
                this.requireSignedSLOMessages = SignatureOption.ALWAYS;
            } else {
                this.requireSignedSLOMessages = SignatureOption.FRONT_CHANNEL_ONLY;
            }
        } else {
            this.requireSignedSLOMessages = SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_SLO_MESSAGES;
        }
    }
    
    public void setEncryptionAlgorithm(EncryptionAlgorithm encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }
    
    public void setDigestAlgorithm(DigestAlgorithm signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }
    
    @Override
    public Collection<SAML2Endpoint> getARSEndpoints() {
        return getEndpoints(SAML2Service.ARTIFACT_RESOLUTION_SERVICE);
    }

    /**
     * Returns the stored collection itself, not a filtered copy. It can therefore contain null
     * entries, and any change a caller makes to it is seen by later lookups.
     */
    @Override
    public Collection<SAML2Endpoint> getAllEndpoints() {
        if (endpoints != null) {
            return endpoints;
        } else {
            return EMPTY_LIST_SAML2_ENDPOINTS;
        }
    }

    /**
     * Linear scan that returns the first artifact-resolution endpoint whose index equals the
     * argument. For example, with [SLO index 1, ARS index 1] and index 1, the SLO entry is skipped
     * and the ARS entry is returned. Returns null when nothing matches or when no endpoints are
     * stored.
     */
    @Override
    public SAML2Endpoint getArtifactResolutionEndpoint(int index) {
        if (endpoints != null) {
            for (SAML2Endpoint endpoint : endpoints) {
                if (endpoint != null) {
                    if (SAML2Service.ARTIFACT_RESOLUTION_SERVICE == endpoint.getService()) {
                        if (index == endpoint.getIndex()) {
                            return endpoint;
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public SAML2NameIdFormat getDefaultNameIdFormat() {
        return this.defaultNameIdFormat;
    }

    /**
     * Picks the first single-logout endpoint flagged as default, in iteration order. Any later
     * default is ignored, and the result is null if none is flagged.
     */
    @Override
    public SAML2Endpoint getDefaultSingleLogoutEndpoint() {
        SAML2Endpoint result = null;
        if (endpoints != null) {
            for (SAML2Endpoint endpoint : endpoints) {
                if (endpoint != null) {
                    if (SAML2Service.SINGLE_LOGOUT_SERVICE == endpoint.getService()) {
                        if (endpoint.isDefault()) {
                            result = endpoint;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String getDescription() {
        return null;
    }

    /**
     * A null field means setEncryptionAlgorithm was never called or was given null.
     */
    @Override
    public EncryptionAlgorithm getEncryptionAlgorithm() {
        if (this.encryptionAlgorithm != null) {
            return this.encryptionAlgorithm;
        }
        return SAML2ConfigurationCustomConstants.DEFAULT_ENCRYPTION_ALGORITHM;
    }
    
    @Override
    public DigestAlgorithm getDigestAlgorithm() {
        if (this.signatureAlgorithm != null) {
            return this.signatureAlgorithm; 
        }
        return SAML2ConfigurationCustomConstants.DEFAULT_SIGNATURE_ALGORITHM;
    }

    @Override
    public String getEncryptionCertificateName() {
        return null;
    }

    @Override
    public Collection<SAML2Endpoint> getSLOEndpoints() {
        return getEndpoints(SAML2Service.SINGLE_LOGOUT_SERVICE);
    }

    @Override
    public Certificate getSecondaryCertificateForSignature() throws SAML2ConfigurationException {
        return this.secondarySigningCertificate;
    }

    @Override
    public String getSecondarySigningCertificateName() {
        return null;
    }

    @Override
    public String getSigningCertificateName() {
        return null;
    }

    @Override
    public List<SAML2Endpoint> getSingleLogoutEndpoints(SAML2Binding binding) {
        return getEndpoints(SAML2Service.SINGLE_LOGOUT_SERVICE, binding);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * No setter exists for the encryption flags. The same constant backs both the encrypt and the
     * require-encrypted variant of each subject.
     */
    @Override
    public boolean isToEncryptSingleLogoutSubject() {
    	return SAML2ConfigurationCustomConstants.DEFAULT_ENCRYPT_OR_REQUIRE_SLO_SUBJECT;
    }

    @Override
    public boolean isToEncryptManageNameIDNewID() {
        return SAML2ConfigurationCustomConstants.DEFAULT_ENCRYPT_OR_REQUIRE_MNI_NEW_ID;
    }

    @Override
    public boolean isToEncryptManageNameIDSubject() {
    	return SAML2ConfigurationCustomConstants.DEFAULT_ENCRYPT_OR_REQUIRE_MNI_SUBJECT;
    }

    @Override
    public boolean isToRequireEncryptedSingleLogoutSubject() {
    	return SAML2ConfigurationCustomConstants.DEFAULT_ENCRYPT_OR_REQUIRE_SLO_SUBJECT;
    }

    @Override
    public boolean isToRequireEncryptedManageNameIDNewID() {
        return SAML2ConfigurationCustomConstants.DEFAULT_ENCRYPT_OR_REQUIRE_MNI_NEW_ID;
    }

    @Override
    public boolean isToRequireEncryptedManageNameIDSubject() {
    	return SAML2ConfigurationCustomConstants.DEFAULT_ENCRYPT_OR_REQUIRE_MNI_SUBJECT;
    }

    /**
     * The field is null only if the setter was never called, because the setter itself stores the
     * default for null. This fallback therefore gives the same result either way.
     */
    @Override
    public SignatureOption isToRequireSignedArtifactResolutionMessages() {
        if (this.requireSignedARSMessages != null) {
            return this.requireSignedARSMessages;
        }
        return SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_ARS_MESSAGES;
    }

    @Override
    public SignatureOption isToRequireSignedSingleLogoutMessages() {
        if (this.requireSignedSLOMessages != null) {
            return this.requireSignedSLOMessages;
        }
        return SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_SLO_MESSAGES;
    }
    
    /**
     * The manage-name-ID options come from CfgConstants and cannot be changed here. The MNI
     * endpoint getters below are fixed in the same way.
     */
    @Override
    public SignatureOption isToRequireSignedManageNameIDMessages() {
        return CfgConstants.DEFAULT_SIGN_OR_REQUIRE_MNI_MESSAGES;
    }

    @Override
    public SignatureOption isToSignArtifactResolutionMessages() {
        if (this.signARSMessages != null) {
            return this.signARSMessages;
        }
        return SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_ARS_MESSAGES;
    }

    @Override
    public SignatureOption isToSignSingleLogoutMessages() {
        if (this.signSLOMessages != null) {
            return this.signSLOMessages;
        }
        return SAML2ConfigurationCustomConstants.DEFAULT_SIGN_OR_REQUIRE_SLO_MESSAGES;
    }
    
    @Override
    public SignatureOption isToSignManageNameIDMessages() {
        return CfgConstants.DEFAULT_SIGN_OR_REQUIRE_MNI_MESSAGES;
    }

    
    /**
     * Protected here. The service-provider subclass overrides it as public.
     */
    protected void setDefaultNameIdFormat(SAML2NameIdFormat defaultNameIdFormat) {
        this.defaultNameIdFormat = defaultNameIdFormat;
    }
    
    /**
     * Builds a new list on each call, holding the non-null endpoints of the given service in the
     * collection's iteration order. Enum constants are compared by identity.
     */
    protected Collection<SAML2Endpoint> getEndpoints(SAML2Service service) {
        if (endpoints != null) {
            List<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
            for (SAML2Endpoint endpoint : endpoints) {
                if (endpoint != null) {
                    if (service == endpoint.getService()) {
                        result.add(endpoint);
                    }
                }
            }
            return result;
        } else {
            return EMPTY_LIST_SAML2_ENDPOINTS;
        }
    }
    
    /**
     * Both service and binding must match. A null binding argument matches only endpoints whose
     * binding is also null.
     */
    protected List<SAML2Endpoint> getEndpoints(SAML2Service service, SAML2Binding binding) {
        if (endpoints != null) {
            List<SAML2Endpoint> result = new ArrayList<SAML2Endpoint>();
            for (SAML2Endpoint endpoint : endpoints) {
                if (endpoint != null) {
                    if (service == endpoint.getService()) {
                        if (endpoint.getBinding() == binding) {
                            result.add(endpoint);
                        }
                    }
                }
            }
            return result;
        } else {
            return EMPTY_LIST_SAML2_ENDPOINTS;
        }
    }

    /**
     * Manage-name-ID endpoints are never configured, so this, the binding-specific variant and the
     * default lookup return the empty list or null.
     */
    @Override
    public Collection<SAML2Endpoint> getMNIEndpoints() {
        return EMPTY_LIST_SAML2_ENDPOINTS;
    }

    @Override
    public List<SAML2Endpoint> getManageNameIDEndpoints(SAML2Binding binding) {
        return EMPTY_LIST_SAML2_ENDPOINTS;
    }

    @Override
    public SAML2Endpoint getDefaultManageNameIDEndpoint() {
        return null;
    }
}
