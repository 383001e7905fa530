package com.sap.security.saml2.lib.protocols;

import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;

/**
 * Base class for all SAML2 Protocol Token objects
 * 
 */
public abstract class SAML2ProtocolTokenBase implements SAML2ProtocolToken {

    /**
     * States whether this assertion is received adapted to some binding or signed within the token.
     * The default value is "false"
     */
    private boolean isSignedOnBindingLevel;
    /**
     * holds ID of the parent SAML2 token, if any. it will be used to link attached Assertions back
     * to their parents.
     */
    private String parentSAML2TokenId;

    /**
     * holds the result of parent SAML2 token signature verification
     */
    private boolean parentSAML2TokenSignatureVerified;

    /**
     * Mode of this SAML token.
     */
    private int mode;

    /**
     * States whether signature shall be created on this SAML token or not.
     */
    private boolean signingScheduled;

    /**
     * @return <code>true</code> if this assertion is received over some binding mechanism (such as
     *         SOAP) and therefore does not conatin internal signature, but the overall binding is
     *         signed. This is applicable to the SAML tokens received via any binding, such as HTTP
     *         POST or REDIRECT or SOAP. This method returns <code>false</code> if the token is
     *         signed within itself.
     */
    public boolean isSignedOnBindingLevel() {
        // Defaults to false until setSignedOnBindingLevel is called.
        return isSignedOnBindingLevel;
    }

    /**
     * Method to set the flag about binding signature. If the token is signed explicitly you should
     * not set this flag
     * 
     * @param isSigned the value to set
     */
    public void setSignedOnBindingLevel(boolean isSigned) {
        // This only records the caller's claim; nothing here checks a binding signature.
        this.isSignedOnBindingLevel = isSigned;
    }

    /**
     * The method returns the ID of the SAML2 token which is the parent of this token. e.g. If the
     * AssertionJxbImpl is received within the response, the response will be the parent token in
     * this case.
     * 
     * @return parentSAML2TokenId parent token ID
     */
    public String getParentSAML2TokenId() {
        return parentSAML2TokenId;
    }

    /**
     * Returns <code>true</code> if this is SAML assertion is connected to another token and this
     * other token is signed and the signature is verified as valid. I.e. if
     * this is attachted assertion to some SAML2 response ({@link SAML2Response}:
     * <ul>
     * SAML2Response holds all tokens received in one given SOAP/HTTP request; if one of these token
     * is signed, the signature of each attached token is verified. The results are kept in this
     * flag. </ul>
     * If this assertion does not have any parent token, this flag is always set to
     * <code>false</code>
     * 
     * @return <code>true</code> if this is SAML assertion is connected to another verified token
     *         and <code>false</code> otherwise
     */
    public boolean isParentSAML2TokenSignatureVerified() {
        // Stays false unless setParentSAML2TokenSignatureVerified(true) is called, which includes
        // tokens without a parent.
        return parentSAML2TokenSignatureVerified;
    }

    /**
     * Utility method to set the signature verification result for this assertion
     * 
     * @param isVerified the result of the signing operation
     */
    public void setParentSAML2TokenSignatureVerified(boolean isVerified) {
        this.parentSAML2TokenSignatureVerified = isVerified;
    }

    /**
     * @see com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken#setParentTokenId(java.lang.String)
     */
    public void setParentTokenId(String id) {
        // Stored as given; null means there is no parent.
        parentSAML2TokenId = id;
    }

    protected void setSigningScheduled(boolean signingScheduled) {
        this.signingScheduled = signingScheduled;
    }

    protected boolean isSigningScheduled() {
        return signingScheduled;
    }

    /**
     * Mode values used by subclasses: 2 outgoing, 4 incoming, 8 generated, 16 parsed. Both
     * generate() and parse() move the mode only forward.
     */
    protected void setMode(int mode) {
        this.mode = mode;
    }

    protected int getMode() {
        return mode;
    }
}
