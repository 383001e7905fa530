/*
 * Holds a security token description from a policy (type, issuer, claims, key reference,
 * certificate reference and trusted CA list) and uses it to judge and look up certificates.
 * getKeyAndCert returns key material only for tokens of type "wsse:X509v3". isCertificateTrusted
 * checks a certificate against the trusted CA list, then against the configured issuer and the
 * claimed subject name. resolveCertificate finds a trusted CA by a Base64 subject key identifier.
 * Each lookup passes the WSSecurityContext down to the certificate elements, so the CA
 * certificates are collected again on every call.
 */
package com.sap.security.core.securitypolicy.assertions;

import com.sap.engine.lib.security.Base64;
import com.sap.security.core.policy.exceptions.VerifyMessage;
import com.sap.security.core.securitypolicy.assertions.cert.CertException;
import com.sap.security.core.securitypolicy.assertions.cert.CertificateElement;
import com.sap.security.core.securitypolicy.assertions.cert.KeyAndCertException;
import com.sap.security.core.securitypolicy.assertions.cert.KeyElement;
import com.sap.security.core.securitypolicy.assertions.cert.WSSEKeystoreException;
import com.sap.security.core.securitypolicy.assertions.cert.WSSEKeystoreExceptionMessage;
import com.sap.security.core.server.ssf.SsfPabBasicImpl;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.security.core.ws.mapping.ExtendableElement;
import com.sap.security.core.ws.wss.WSSecurityContext;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import iaik.asn1.ObjectID;
import iaik.security.ssl.KeyAndCert;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class SecurityTokenElement extends ExtendableElement {
    private String preference;
    private String tokenType;
    private String tokenIssuer;
    private ClaimsElement claims;
    private KeyElement keyReference;
    private CertificateElement certificateElement;
    private TrustedCAListElement trustedCAList;
    /**
     * Logging location shared by all instances. It is looked up for the class IntegrityAssertion,
     * which is loaded by name on first use and cached in integrityAssertionClass.
     */
    static final Location LOCATION = Location.getLocation(SecurityTokenElement.integrityAssertionClass == null ? (SecurityTokenElement.integrityAssertionClass = classForName("com.sap.security.core.securitypolicy.assertions.IntegrityAssertion")) : SecurityTokenElement.integrityAssertionClass);
    /**
     * Security log category "WS/Policy", set in the constructor and used for the trust decision
     * messages in isCertificateTrusted.
     */
    final Category CATEGORY;
    static Class integrityAssertionClass;
    
    public String getPreference() {
        return this.preference;
    }
    
    public void setPreference(final String preference) {
        this.preference = preference;
    }

    /**
     * Getter for property claims.
     * @return Value of property claims.
     */
    public ClaimsElement getClaims() {
        return this.claims;
    }        

    /**
     * Getter for property tokenIssuer.
     * @return Value of property tokenIssuer.
     */
    public java.lang.String getTokenIssuer() {
        return this.tokenIssuer;
    }

    /**
     * Getter for property tokenType.
     * @return Value of property tokenType.
     */
    public java.lang.String getTokenType() {
        return this.tokenType;
    }

    /**
     * Setter for property claims.
     * @param claims New value of property claims.
     */
    public void addClaims(final ClaimsElement claims) {
        this.claims = claims;
    }

    /**
     * Setter for property tokenIssuer.
     * @param tokenIssuer New value of property tokenIssuer.
     */
    public void setTokenIssuer(final java.lang.String tokenIssuer) {
        this.tokenIssuer = tokenIssuer;
    }

    /**
     * Setter for property tokenType.
     * @param tokenType New value of property tokenType.
     */
    public void setTokenType(final java.lang.String tokenType) {
        this.tokenType = tokenType;
    }

    /**
     * Getter for property keyReference.
     * @return Value of property keyReference.
     */
    public KeyElement getKeyReference() {
        return this.keyReference;
    }

    /**
     * Setter for property keyReference.
     * @param keyElement New value of property keyReference.
     */
    public void setKeyReference(final KeyElement keyElement) {
        this.keyReference = keyElement;
    }

    /**
     * The token type must be exactly "wsse:X509v3" and a key reference must be set; otherwise a
     * CertificateException is thrown before the key reference is asked for the key and
     * certificate.
     */
    public KeyAndCert getKeyAndCert(final WSSecurityContext sctx) throws CertificateException, KeyAndCertException {
        if (!"wsse:X509v3".equals(this.getTokenType())) {
            throw new CertificateException("No X.509v3 certificate found in SecurityToken");
        }
        if (this.keyReference == null) {
            throw new CertificateException("No Key/Certificate set");
        }
        return this.keyReference.getKeyAndCert(sctx);
    }

    /**
     * Getter for property trustedCAList.
     * @return Value of property trustedCAList.
     */
    public TrustedCAListElement getTrustedCAList() {
        return this.trustedCAList;
    }

    /**
     * Setter for property trustedCAList.
     * @param crtList New value of property trustedCAList.
     */
    public void setTrustedCAList(final TrustedCAListElement crtList) {
        this.trustedCAList = crtList;
    }

    /**
     * Returns true only when every check passes, and logs an INFO message with the result under
     * the given pid. A missing CA list gives false without logging. A certificate not trusted by
     * the CA list gives false with ID0241. The remaining checks compare names as exact,
     * case-sensitive strings.
     */
    public boolean isCertificateTrusted(final WSSecurityContext sctx, final X509Certificate cert, final String pid) throws CertException {
        if (this.getTrustedCAList() == null) {
            return false;
        }
        // The CA certificates from every certificate element in the list become the address book
        // that decides basic trust.
        final SsfPabBasicImpl signaturePab = new SsfPabBasicImpl(this.getTrustedCAList().getCertificates(sctx));
        final boolean trusted = signaturePab.isTrusted(cert);
        if (!trusted) {
            VerifyMessage.ID0241_DSIG_CERT_NOT_TRUSTED_INFO.create(cert.getIssuerDN(), cert.getSubjectDN()).log(Severity.INFO, this.CATEGORY, SecurityTokenElement.LOCATION, pid);
            return false;
        }
        // The DN names are taken as strings, so a configured issuer or subject matches only if its
        // text equals this form once trimmed.
        final String certificaterIssuerDN = cert.getIssuerDN().getName();
        final String certificaterSubjectDN = cert.getSubjectDN().getName();
        String subjectName = null;
        final String issuerName = this.getTokenIssuer();
        // With no claims, subjectName stays null and only the issuer check applies.
        if (this.getClaims() != null) {
            subjectName = this.getClaims().getSubjectName().getValue();
        }
        // Only a configured issuer is compared, after trimming. For example, " CN=CA " becomes
        // "CN=CA" and passes only when the certificate issuer name is exactly "CN=CA".
        if (issuerName != null && !issuerName.trim().equals(certificaterIssuerDN)) {
            VerifyMessage.ID0242_DSIG_ISSUER_DOES_NOT_MATCH_INFO.create(cert.getIssuerDN(), cert.getSubjectDN(), issuerName).log(Severity.INFO, this.CATEGORY, SecurityTokenElement.LOCATION, pid);
            return false;
        }
        // A claimed subject name is accepted only together with a configured issuer, so this
        // combination fails with ID0243.
        if (subjectName != null && issuerName == null) {
            VerifyMessage.ID0243_DSIG_SUBJECT_AND_ISSUER_DO_NOT_MATCH_INFO.create(cert.getIssuerDN(), cert.getSubjectDN(), issuerName, subjectName).log(Severity.INFO, this.CATEGORY, SecurityTokenElement.LOCATION, pid);
            return false;
        }
        // issuerName cannot be null here when subjectName is set, because of the check above. Both
        // the subject and the issuer must match the certificate.
        if (subjectName != null && (!subjectName.trim().equals(certificaterSubjectDN) || !issuerName.trim().equals(certificaterIssuerDN))) {
            VerifyMessage.ID0243_DSIG_SUBJECT_AND_ISSUER_DO_NOT_MATCH_INFO.create(cert.getIssuerDN(), cert.getSubjectDN(), issuerName, subjectName).log(Severity.INFO, this.CATEGORY, SecurityTokenElement.LOCATION, pid);
            return false;
        }
        VerifyMessage.ID0244_DSIG_CERT_TRUSTED_INFO.create(cert.getIssuerDN(), cert.getSubjectDN()).log(Severity.INFO, this.CATEGORY, SecurityTokenElement.LOCATION, pid);
        return true;
    }

    /**
     * An unset certificate reference gives an empty array rather than null, so callers can loop
     * over the result directly.
     */
    public X509Certificate[] getCertificate(final WSSecurityContext sctx) throws CertException {
        if (this.getCertificateReference() == null) {
            return new X509Certificate[0];
        }
        return this.getCertificateReference().getCertificates(sctx);
    }

    /**
     * Getter for property certificateReference.
     * @return Value of property certificateReference.
     */
    public CertificateElement getCertificateReference() {
        return this.certificateElement;
    }

    /**
     * Setter for property certificateReference.
     * @param certificateElement New value of property certificateReference.
     */
    public void setCertificateReference(final CertificateElement certificateElement) {
        this.certificateElement = certificateElement;
    }

    /**
     * valueString is Base64-decoded into a subject key identifier. The first trusted CA whose
     * identifier has the same bytes is returned. The result is null when there is no CA list or no
     * CA matches.
     */
    public X509Certificate resolveCertificate(final WSSecurityContext sctx, final String valueType, final String valueString) throws Exception {
        if (this.getTrustedCAList() == null) {
            return null;
        }
        final X509Certificate[] trustedCAs = this.getTrustedCAList().getCertificates(sctx);
        final byte[] ski = Base64.decode(valueString.getBytes());
        for (int i = 0; i < trustedCAs.length; ++i) {
            if (this.equalSubjectKeyIdentifier(trustedCAs[i], ski)) {
                return trustedCAs[i];
            }
        }
        return null;
    }
    
    /**
     * Compares byte by byte after a length check. A certificate with no readable subject key
     * identifier counts as a non-match instead of raising an error, so resolveCertificate simply
     * moves on to the next CA. The cast requires the certificate to be an IAIK X509Certificate
     * instance.
     */
    private boolean equalSubjectKeyIdentifier(final X509Certificate certificate, final byte[] subjectKeyIdentifierValue) throws CertificateException {
        byte[] certificateSubjectKeyIdentifierValue;
        try {
            certificateSubjectKeyIdentifierValue = this.getSubjectKeyIdentifier((iaik.x509.X509Certificate)certificate);
        }
        catch (WSSEKeystoreException e) {
            return false;
        }
        if (certificateSubjectKeyIdentifierValue == null) {
            return false;
        }
        if (subjectKeyIdentifierValue.length != certificateSubjectKeyIdentifierValue.length) {
            return false;
        }
        for (int j = 0; j < subjectKeyIdentifierValue.length; ++j) {
            if (subjectKeyIdentifierValue[j] != certificateSubjectKeyIdentifierValue[j]) {
                return false;
            }
        }
        return true;
    }
    
    private byte[] getSubjectKeyIdentifier(final iaik.x509.X509Certificate cert) throws WSSEKeystoreException {
        V3Extension ext = null;
        try {
            ext = cert.getExtension(new ObjectID("2.5.29.14"));
        }
        catch (X509ExtensionInitException exc) {
            final IDMessage message = WSSEKeystoreExceptionMessage.ID0320_SKI_ERROR.create(cert.getSubjectDN(), exc.getMessage());
            throw new WSSEKeystoreException(message, exc);
        }
        if (ext == null) {
            final IDMessage message = WSSEKeystoreExceptionMessage.ID0310_NO_SKI.create(cert.getSubjectDN());
            throw new WSSEKeystoreException(message, null);
        }
        final SubjectKeyIdentifier subjectKeyIdentifierExtension = (SubjectKeyIdentifier)(Object)ext;
        final byte[] certificateSubjectKeyIdentifierValue = subjectKeyIdentifierExtension.get();
        return certificateSubjectKeyIdentifierValue;
    }
    
    /**
     * Turns a missing class into a NoClassDefFoundError, so a failed lookup surfaces as an error
     * during static initialisation.
     */
    static Class classForName(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    public SecurityTokenElement() {
        this.CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/Policy");
    }
}
