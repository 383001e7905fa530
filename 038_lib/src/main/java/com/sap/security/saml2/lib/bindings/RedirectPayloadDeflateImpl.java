package com.sap.security.saml2.lib.bindings;

import com.sap.engine.lib.xml.signature.crypto.CustomSignature;
import com.sap.engine.lib.xml.signature.crypto.Reusable;
import com.sap.security.saml2.lib.common.SAML2DataFactory;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2ProtocolFactory;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SignatureKeyInfo;
import com.sap.security.saml2.lib.interfaces.bindings.RedirectPayloadDeflate;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ProtocolToken;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2RequestBase;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;
import com.sap.security.saml2.lib.protocols.SAML2ProtocolTokenBase;
import com.sap.security.saml2.lib.xmlsecurity.CertificateVerifier;
import com.sap.security.saml2.lib.xmlsecurity.XMLSignatureDOM;
import com.sap.tc.logging.Location;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class RedirectPayloadDeflateImpl implements RedirectPayloadDeflate {
    private static final Location LOCATION = Location
            .getLocation(RedirectPayloadDeflateImpl.class);

    /**
     * Used both for string-to-byte conversion and for URL encoding and decoding.
     */
    private static final String ENCODING = "UTF-8";

    static String SAML_REQUEST_PARAMETER = "SAMLRequest";

    static String SAML_ARTIFACT_PARAMETER = "SAMLart";

    static String SAML_RESPONSE_PARAMETER = "SAMLResponse";

    private static String SAML_RELAY_STATE_PARAMETER = "RelayState";

    private static String SIG_ALG_PARAMETER = "SigAlg";

    private static String SIGNATURE_PARAMETER = "Signature";

    /**
     * Distinct flag values. MODE_CREATED allows sign(), and MODE_PARSED allows
     * validateSignature().
     */
    private static final int MODE_CREATED = 8;

    private static final int MODE_PARSED = 16;

    private int mode;

    private Object samlPayload; // SAML2ProtocolToken or SAML2Artifact

    private String relayState;

    private boolean isSigned = false;

    /**
     * For created instances this is built here and extended by sign(). For parsed instances it is
     * the received string.
     */
    private StringBuffer queryString = new StringBuffer(600);

    /**
     * Filled only when parsing. It holds the part of the received parameters that the sender
     * signed, without Signature.
     */
    private StringBuffer queryStringForSigVerifying = new StringBuffer(600);

    private String digestAlgorithm;

    private String signatureAlgorithm;

    private byte[] signature;

    /**
     * Constructor that creates a new RedirectPayloadDeflate object that will be
     * transmitted to the party (IDP or STS) identified by the URL in the alias
     * path. The value of the relayState parameter is not validated for
     * correctness or against too long encoded strings.
     * 
     * @param samlPayload
     *            The SAML2ProtocolToken object representing the SAML document
     *            that will be sent to the IDP or STS.
     * @param relayState
     *            Information related to the rest of the requested operation.
     *            Its length is not validated by the API.
     * 
     * @throws SAML2Exception
     *             if an error occurs in preparing the payload for transmission.
     */
    public RedirectPayloadDeflateImpl(SAML2ProtocolToken samlPayload,
            String relayState) throws SAML2Exception {

        // A payload is required, because create() reads it right away.
        if (samlPayload == null) {
            throw new SAML2Exception("SAML2ProtocolToken argument cannot be null");
        }

        this.samlPayload = samlPayload;
        this.relayState = relayState;
        create(samlPayload, relayState);
    }

    /**
     * Constructor that creates a new RedirectPayloadDeflate object that will be
     * transmitted to the party (IDP or STS) identified by the URL in the alias
     * path. The value of the relayState parameter is not validated for
     * correctness or against too long encoded strings.
     * 
     * @param samlPayload
     *            The SAML2Artifact object representing the SAML artifact that
     *            that will be sent to the IDP or STS.
     * @param relayState
     *            Information related to the rest of the requested operation.
     *            Its length is not validated by the API.
     * 
     * @throws SAML2Exception
     *             if an error occurs in preparing the payload for transmission.
     */
    public RedirectPayloadDeflateImpl(SAML2Artifact samlPayload, String relayState)
            throws SAML2Exception {

        // A payload is required, because create() reads its value right away.
        if (samlPayload == null) {
            throw new SAML2Exception("SAML2Artifact argument cannot be null");
        }

        this.samlPayload = samlPayload;
        create(samlPayload, relayState);
    }

    /**
     * Constructor that creates a RedirectPayloadDeflate object from the query
     * string that was sent from a remote party and was received in a GET
     * request.
     * 
     * @param queryString
     *            the query string that containins SAMLRequest or SAMLResponse or
     *            SAMLart parameters.
     * 
     * @throws SAML2Exception
     *             if an error occrs during the parsing of the given string
     */
    public RedirectPayloadDeflateImpl(String queryString) throws SAML2Exception {

        // Null and empty strings are rejected before parsing.
        if (queryString == null || queryString.length() < 1) {
            throw new SAML2Exception(
                    "Query string is empty - queryString: " + queryString);
        }

        parse(queryString);
    }

    /**
     * Prepares the query string using given SAML2ProtocolToken to create a new
     * RedirectPayloadDeflate
     * 
     * @param samlPayload
     * @param relayState
     * @throws SAML2Exception
     */
    private void create(SAML2ProtocolToken samlPayload, String relayState)
            throws SAML2Exception {
        try {
            String samlPayloadAsString = samlPayload.generate();

            // Prevent signed protocol messages
            if (samlPayload.isSigned()) {
                throw new SAML2Exception("The SAML protocol message "
                        + "for HTTP redirect binding with DEFLATE "
                        + "encoding must not be signed.");
            }

            if (LOCATION.beDebug()) {
                LOCATION.debugT("Redirect payload will be constructed from:\n SAML2 message: {0}"
                        + "\n Relay State: {1}",
                        new Object[] { samlPayloadAsString, relayState });
            }

            // Compress the payload with raw DEFLATE (no zlib header)
            byte[] payloadBytes = samlPayloadAsString.getBytes(ENCODING);
            // With nowrap set to true, the output is raw DEFLATE with no zlib header or checksum.
            // The Inflater in parse() is created with the same flag to read it.
            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            deflater.setInput(payloadBytes);
            deflater.finish();
            // The compressed bytes come from one deflate call into a buffer as long as the input.
            // Only the first count bytes are kept, e.g. 1800 input bytes deflating to 700 give a
            // 700-byte array.
            byte[] buffer = new byte[payloadBytes.length];
            int count = deflater.deflate(buffer); // number of compressed bytes
            byte[] compresedPayload = new byte[count];
            System.arraycopy(buffer, 0, compresedPayload, 0, count);

            // convert compressed payload to Base 64
            String base64compresedPayload = SAML2Utils.encodeBase64(compresedPayload);

            // remove white spaces and new line to the payload
            base64compresedPayload = base64compresedPayload.replaceAll("\\s", "");

            String preparedPayload = URLEncoder.encode(base64compresedPayload,
                    ENCODING);

            // Only request and response tokens add a payload parameter. Any other token type adds
            // none, so the query string may start with "&RelayState=" or stay empty.
            if (samlPayload instanceof SAML2RequestBase) {
                this.queryString.append(SAML_REQUEST_PARAMETER).append("=").append(
                        preparedPayload);
            } else if (samlPayload instanceof SAML2ResponseBase) {
                this.queryString.append(SAML_RESPONSE_PARAMETER).append("=").append(
                        preparedPayload);
            }

            // A null or empty relay state adds no RelayState parameter.
            if (relayState != null && relayState.length() > 0) {
                String preparedRelayState = URLEncoder.encode(relayState, ENCODING);
                this.queryString.append("&").append(SAML_RELAY_STATE_PARAMETER)
                        .append("=").append(preparedRelayState);
            }

        } catch (Exception e) {
            throw new SAML2Exception(
                    "Failed to prepare the query string for the Location URL", e);
        }

        // mode is set only after the query string was fully built. On failure the constructor
        // throws and no instance exists.
        mode = MODE_CREATED;
    }

    /**
     * Prepares the query string using given SAML2Artifact to create a new
     * RedirectPayloadDeflate
     * 
     * @param samlPayload
     *            The SAML2Artifact representing token
     * @param relayState
     * @throws SAML2Exception
     */
    private void create(SAML2Artifact samlPayload, String relayState)
            throws SAML2Exception {

        try {
            // An artifact is sent as is, without compression.
            String samlPayloadAsString = samlPayload.getValue();

            if (LOCATION.beDebug()) {
                LOCATION.debugT("Redirect payload will be constructed from:\n SAML2 artifact: {0}"
                        + "\n Relay State: {1}",
                        new Object[] { samlPayloadAsString, relayState });
            }

            // remove white spaces and new line to the payload
            samlPayloadAsString = samlPayloadAsString.replaceAll("\\s", "");

            String preparedPayload = URLEncoder.encode(samlPayloadAsString, ENCODING);

            this.queryString.append(SAML_ARTIFACT_PARAMETER).append("=").append(
                    preparedPayload);

            // A null or empty relay state adds no RelayState parameter.
            if (relayState != null && relayState.length() > 0) {
                String preparedRelayState = URLEncoder.encode(relayState, ENCODING);
                this.queryString.append("&").append(SAML_RELAY_STATE_PARAMETER)
                        .append("=").append(preparedRelayState);
            }

        } catch (Exception e) {
            throw new SAML2Exception(
                    "Failed to prepare the query string for the Location URL", e);
        }

        mode = MODE_CREATED;
    }

    /**
     * Parse the query string in order to restore the last build instance of
     * RedirectPayloadDeflate
     * 
     * @param queryString
     *            The received query string
     * @throws SAML2Exception
     *             if an error occurs during parsing
     */
    private void parse(String queryString) throws SAML2Exception {

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Redirect payload will be parsed from query string: {0}",
                    new Object[] { queryString });
        }

        // The received string is kept as given and returned by getQueryString().
        this.queryString.append(queryString);

        // Read the payload
        String samlValue = extractQueryParameterValue(queryString,
                SAML_REQUEST_PARAMETER);

        // SAMLRequest is looked up first. If it has a value, SAMLResponse is not read at all.
        if (samlValue != null && samlValue.length() > 0) {
            // The string to verify is rebuilt from the still URL-encoded values in the fixed order
            // payload, RelayState, SigAlg. This order matches what sign() covers, so it does not
            // matter where the parameters appear in the received query string.
            queryStringForSigVerifying.append(SAML_REQUEST_PARAMETER).append("=")
                    .append(samlValue);

        } else {
            samlValue = extractQueryParameterValue(queryString,
                    SAML_RESPONSE_PARAMETER);

            if (samlValue != null && samlValue.length() > 0) {
                queryStringForSigVerifying.append(SAML_RESPONSE_PARAMETER).append(
                        "=").append(samlValue);
            }
        }

        // The artifact is looked for only when neither SAMLRequest nor SAMLResponse has a value.
        if (samlValue != null && samlValue.length() > 0) {
            /*
             * Decode the payload. First the URL-decoding is performed, then the
             * Base64 decoding, then the payload is inflated.
             */
            String samlProtocolToken;
            try {
                String samlValueBase64encoded = URLDecoder.decode(samlValue, ENCODING);
                byte[] samlValueCompresed = SAML2Utils
                        .decodeBase64(samlValueBase64encoded);
                Inflater inflater = new Inflater(true);
                inflater.setInput(samlValueCompresed);
                ByteArrayOutputStream inflated = new ByteArrayOutputStream();
                byte[] buffer = new byte[4092];
                // Inflation runs until the stream end is reached. A call that yields nothing while
                // more input or a dictionary is needed ends the loop, so truncated data stops here
                // instead of looping forever. The text is then built from the bytes inflated so
                // far.
                while (!inflater.finished()) {
                    int count = inflater.inflate(buffer);
                    if (count == 0
                            && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    inflated.write(buffer, 0, count);
                }
                inflater.end();
                // The inflated bytes are read as UTF-8, the same charset used when deflating.
                samlProtocolToken = new String(inflated.toByteArray(), ENCODING);

            } catch (Exception e) {
                throw new SAML2Exception("Failed to decode SAML payload", e);
            }
            samlPayload = createSAML2ProtocolToken(samlProtocolToken);

        } else {
            // samlValue does not contain data
            // try to extract SAMLArt
            String samlArt = extractQueryParameterValue(queryString,
                    SAML_ARTIFACT_PARAMETER);
            if (samlArt != null && samlArt.length() > 0) {
                queryStringForSigVerifying.append(SAML_ARTIFACT_PARAMETER).append(
                        "=").append(samlArt);
            } else {
                throw new SAML2Exception(
                        "There isn't any SAML payload ("
                                + SAML_REQUEST_PARAMETER + " , "
                                + SAML_RESPONSE_PARAMETER + " or "
                                + SAML_ARTIFACT_PARAMETER + " parameter) "
                                + "in the query string: " + queryString);
            }
            String base64EncodedArtifact;
            try {
                // The artifact is only URL-decoded here. It is handed on as text, with no Base64
                // decoding or inflating.
                base64EncodedArtifact = URLDecoder.decode(samlArt, ENCODING);
            } catch (UnsupportedEncodingException e) {
                throw new SAML2Exception("Failed to decode SAML artifact: "
                        + samlArt, e);
            }
            samlPayload = SAML2DataFactory.getInstance().createSAML2Artifact(
                    base64EncodedArtifact);
        }
        // Read relayState
        String relayStateEncoded = extractQueryParameterValue(queryString,
                SAML_RELAY_STATE_PARAMETER);
        if (relayStateEncoded != null && relayStateEncoded.length() > 0) {
            queryStringForSigVerifying.append("&")
                    .append(SAML_RELAY_STATE_PARAMETER).append("=").append(
                            relayStateEncoded);
            try {
                relayState = URLDecoder.decode(relayStateEncoded, ENCODING);
            } catch (Exception e) {
                throw new SAML2Exception("Failed to decode the relay state value",
                        e);
            }
        }

        // Read sigAlgorithm
        String sigAlgEncoded = extractQueryParameterValue(queryString,
                SIG_ALG_PARAMETER);

        // Read signature
        String sigValue = extractQueryParameterValue(queryString,
                SIGNATURE_PARAMETER);
        if (sigValue != null && sigValue.length() > 0) {

            try {
                sigValue = URLDecoder.decode(sigValue, ENCODING);
                byte[] sigValueDecoded = SAML2Utils.decodeBase64(sigValue);
                // The decoded bytes are kept even if SigAlg is missing.
                signature = sigValueDecoded;
            } catch (Exception e) {
                throw new SAML2Exception("Failed to decode signature value", e);
            }

            // isSigned becomes true only when both Signature and SigAlg are present. A Signature
            // without SigAlg still fills the signature field but leaves the payload unsigned.
            if (sigAlgEncoded != null && sigAlgEncoded.length() > 0) {
                isSigned = true;
                queryStringForSigVerifying.append("&").append(SIG_ALG_PARAMETER)
                        .append("=").append(sigAlgEncoded);
                try {
                    // Verification uses the algorithm named in the received SigAlg, not one chosen
                    // locally.
                    signatureAlgorithm = URLDecoder.decode(sigAlgEncoded, ENCODING);
                    digestAlgorithm = XMLSignatureDOM
                            .extractDigestAlgorithm(signatureAlgorithm);
                } catch (Exception e) {
                    throw new SAML2Exception(
                            "Failed to decode the signature algorithm", e);
                }

            }
        }
        // Only protocol tokens carry the binding-level signed flag. Artifacts are not marked.
        if (samlPayload instanceof SAML2ProtocolTokenBase) {
            ((SAML2ProtocolTokenBase) samlPayload).setSignedOnBindingLevel(isSigned);
        }

        if (LOCATION.beDebug()) {
            if (isSigned) {
                LOCATION.debugT("Received redirect payload is signed.");
            } else {
                LOCATION.debugT("Received redirect payload is not signed!");
            }
        }

        mode = MODE_PARSED;
    }

    /**
     * Gets the query string that will be sent to the location URL as a GET
     * attribute. It does not contain the starting ?.
     * 
     * @return the query string.
     */
    public String getQueryString() {
        return queryString.toString();
    }

    /**
     * Gets the value of the relay state attribute associated with the SAML
     * message that is transmitter in the payload.
     * 
     * @return the relay state, or null if none is present.
     */
    public String getRelayState() {
        return relayState;
    }

    /**
     * Gets the SAML token that is contained in the payload.
     * 
     * @return the SAML token. This can be seen that it is of type
     *         SAML2ProtocolToken or SAML2Artifact depending on the context in
     *         which the current instance of RedirectPayloadDeflate interface is
     *         used.
     */
    public Object getSAMLPayload() {
        return samlPayload;
    }

    /**
     * Informs if the SAML token is digitally signed or not.
     * 
     * @return true if the SAML token is digitally signed and false otherwise.
     */
    public boolean isSigned() {
        return isSigned;
    }

    /**
     * Signs the protocol message on binding level with the selected algorithm.
     * 
     * @param key
     *            the signing key.
     * @throws SAML2Exception
     *             if something goes wrong.
     */
    public void sign(PrivateKey key) throws SAML2Exception {
        // Only a freshly created, not yet signed instance is signed. Parsed instances and a second
        // call return without change, so SigAlg and Signature are never appended twice.
        if (mode != MODE_CREATED || isSigned) {
            return;
        }

        if (key == null) {
            throw new SAML2Exception("Private key for signing cannot be null");
        }
        // With no digest set through setDigestAlgorithm, SHA-1 is used. Together with the key
        // type, it selects the SigAlg URI.
        if (digestAlgorithm == null) {
            digestAlgorithm = "http://www.w3.org/2000/09/xmldsig#sha1";
        }

        // Sign the SAML2ProtocolToken and then append the SigAlg parameter and
        // Signature Parameter to query string.
        String sigAlg = XMLSignatureDOM.extractSignatureAlgorithm(key,
                digestAlgorithm);
        try {
            String preparedSigAlg = URLEncoder.encode(sigAlg, ENCODING);
            queryString.append("&").append(SIG_ALG_PARAMETER).append("=").append(
                    preparedSigAlg);
        } catch (UnsupportedEncodingException e) {
            throw new SAML2Exception("Failed to encode the signature algorithm",
                    e);
        }
        // The signature covers the query string exactly as built so far: payload parameter,
        // optional RelayState and the SigAlg just appended, all still URL-encoded. SigAlg must be
        // appended before this call, and Signature only after it, or the receiver's rebuilt string
        // will not match.
        byte[] signatureValue = calculateSignature(queryString.toString(), key,
                sigAlg);
        String base64EncodedSignatureValue = SAML2Utils.encodeBase64(signatureValue);
        // remove white spaces and new line to the payload
        base64EncodedSignatureValue = base64EncodedSignatureValue.replaceAll("\\s",
                "");
        try {
            String preparedSignatureValue = URLEncoder.encode(
                    base64EncodedSignatureValue, ENCODING);
            queryString.append("&").append(SIGNATURE_PARAMETER).append("=").append(
                    preparedSignatureValue);

        } catch (UnsupportedEncodingException e) {
            throw new SAML2Exception("Failed to encode the signature value", e);
        }
        isSigned = true;

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Redirect payload was signed.");
        }

    }

    /**
     * Signs the payload on binding level; the certificate is ignored.
     * 
     * @param key
     *            is used for signing the payload
     * @param cert
     *            is not used in this method
     */
    public void sign(PrivateKey key, Certificate cert) throws SAML2Exception {
        // The certificate is not used. The result is the same as sign(key).
        sign(key);
    }

    public SAML2SignatureKeyInfo getSignatureKeyInfo() {

        // Always null for this binding.
        return null;
    }

    /**
     * Validates the digital signature that comes with the received SAML token.
     * 
     * @param senderCert
     *            the certificate that should be used to validate the signature.
     *            It must not be null.
     * 
     * @throws SAML2Exception
     *             when the signature is not valid.
     */
    public void validateSignature(Certificate senderCert) throws SAML2Exception {
        // Created instances return without checking anything. Only parsed instances are validated.
        if (mode != MODE_PARSED) {
            return;
        }

        if (!isSigned) {
            throw new SAML2Exception("This payload is not signed.");
        }
        if (senderCert == null) {
            throw new SAML2Exception(
                    "Certificate used to validate the signature cannot be null");
        }

        if (!verifySignature(queryStringForSigVerifying.toString(), senderCert,
                signatureAlgorithm, signature)) {
            if (LOCATION.beWarning()) {
                LOCATION.warningT("Redirect payload signature verification failed.");
            }
            throw new SAML2Exception("Signature not valid!");
        }

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Redirect payload signature verified successfuly.");
        }
    }

    /**
     * Calculates the signature on the current instance
     * 
     * @param dataForSign
     *            the string that will be signed.
     * @param key
     *            the key to be used for the signing.
     * @param signatureAlgorithmURI
     *            the URI of the signing signatureAlgorithmURI.
     * @return a byte array is signature was successfuly calculated.
     * @throws SAML2Exception
     *             when an error occurs.
     */
    private byte[] calculateSignature(String dataForSign, PrivateKey key,
            String signatureAlgorithmURI) throws SAML2Exception {
        Reusable reusable = null;
        try {
            reusable = Reusable.getInstance(signatureAlgorithmURI);
            // The instance returned for the URI is used as a CustomSignature. Any failure,
            // including a failed cast, is rethrown as SAML2Exception.
            CustomSignature sig = (CustomSignature) reusable;
            sig.initSign(key);
            sig.update(dataForSign.getBytes(ENCODING));
            byte[] signedValue = sig.sign();
            return signedValue;
        } catch (Exception e) {
            throw new SAML2Exception("Failed to calculate "
                    + signatureAlgorithmURI + " signature for: " + dataForSign, e);
        } finally {
            if (reusable != null) {
                // Released in finally, so the instance is returned on both success and failure.
                reusable.release();
            }
        }
    }

    /**
     * Validates the provided signature of the current instance.
     * 
     * @param dataForVerify
     *            the signed data
     * @param cert
     *            the signer certificate
     * @param sigAlg
     *            the signature algorithm URI
     * @param sigValue
     *            the signature bytes to be verified
     * @return true if the verification is successful or false if the signature
     *         is invalid.
     * @throws SAML2Exception
     *             if any other exception occurs during the signature validation.
     */
    private boolean verifySignature(String dataForVerify, Certificate cert,
            String sigAlg, byte[] sigValue) throws SAML2Exception {

        if (LOCATION.beDebug()) {
            LOCATION.debugT("Certificate used to validate the signature: " + cert);
        }
        CertificateVerifier verifier = CertificateVerifier.getInstance();
        // Validate the certificate.
        verifier.verifyCertificate(cert);

        Reusable reusable = null;
        try {
            reusable = Reusable.getInstance(sigAlg);
            CustomSignature sig = (CustomSignature) reusable;

            sig.initVerify(cert.getPublicKey());

            sig.update(dataForVerify.getBytes(ENCODING));

            // A mismatch returns false. Errors while verifying are thrown instead.
            return sig.verify(sigValue);
        } catch (Exception e) {
            throw new SAML2Exception("Unable to validate signature", e);
        } finally {
            if (reusable != null) {
                // Released in finally, on the same terms as in calculateSignature.
                reusable.release();
            }
        }
    }

    /**
     * Extracts the value of the query parameter with the provided name.
     * 
     * @param queryString
     *            the query string which parameter should be extracted
     * @param parameterName
     *            the name of the parameter.
     * @return the value of the parameter with the name @parameterName and if no
     *         parameter has been found null is returned.
     */
    private String extractQueryParameterValue(String queryString,
            String parameterName) {

        String label = parameterName + "=";
        String result;
        // The first occurrence of "name=" is used, and the value runs to the next '&' or to the
        // end. For example, "SAMLRequest=abc&RelayState=xyz" gives "xyz" for RelayState. The value
        // is returned still URL-encoded. "SigAlg=&x" gives an empty string, and callers treat that
        // the same as null.
        int index = queryString.indexOf(label);
        if (index < 0) {
            return null;
        }
        int beginIndex = index + label.length();
        // The label holds no '&', so searching from index finds the same separator as searching
        // from beginIndex.
        int endIndex = queryString.indexOf("&", index);
        if (endIndex < 0) {
            result = queryString.substring(beginIndex);
        } else {
            result = queryString.substring(beginIndex, endIndex);
        }
        if (LOCATION.beDebug()) {
            LOCATION.debugT(
                    "Extracted parameter with name: {0} is: {1}",
                    new Object[] { parameterName, result });
        }
        return result;
    }

    /**
     * Returns a SAML2ProtocolToken instance based on the resolved
     * SAMLProtocolTokenType of the SAML2ProtocolToken.
     * 
     * @see SAML2Utils#resolveSAMLProtocolTokenType
     * @see SAML2ProtocolToken#parse
     * @param saml
     *            A SAML2 protocol token
     * @return
     *         <p>
     *         The following SAML2ProtocolToken instances are returned based on
     *         the result of SAML2Utils#resolveSAMLProtocolTokenType and parsed
     *         with SAML2ProtocolToken#parse:
     *         <ul>
     *         <li>2 => authentication request
     *         <li>4 => logout request
     *         <li>8 => response
     *         <li>16 => logout response
     *         <li>32 => artifact resolve
     *         <li>64 => artifact response
     *         <li>128 => manage name ID request
     *         <li>256 => manage name ID response
     *         </ul>
     *         Any other type yields null.
     * @throws SAML2Exception
     *             if the SAMLProtocolTokenType is unknown or
     *             SAML2ProtocolToken could not be parsed
     */
    private SAML2ProtocolToken createSAML2ProtocolToken(String saml)
            throws SAML2Exception {
        // The token type is worked out from the XML text before a matching factory method is
        // chosen.
        int protocolType = SAML2Utils.resolveSAMLProtocolTokenType(saml);
        SAML2ProtocolToken token = null;

        switch (protocolType) {
        // Unknown content is rejected here instead of falling through to the default branch.
        case SAML2Utils.SAML_TYPE_UNKNOWN:
            throw new SAML2Exception("Received unknown SAML protocol type: "
                    + saml);
        case SAML2Utils.SAML_TYPE_AUTHN_REQUEST:
            token = SAML2ProtocolFactory.getInstance().createAuthnRequest(saml);
            break;
        case SAML2Utils.SAML_TYPE_LOGOUT_REQUEST:
            token = SAML2ProtocolFactory.getInstance().createLogoutRequest(saml);
            break;
        case SAML2Utils.SAML_TYPE_RESPONSE:
            token = SAML2ProtocolFactory.getInstance().createResponse(saml);
            break;
        case SAML2Utils.SAML_TYPE_LOGOUT_RESPONSE:
            token = SAML2ProtocolFactory.getInstance().createLogoutResponse(saml);
            break;
        case SAML2Utils.SAML_TYPE_ARTIFACT_RESOLVE:
            token = SAML2ProtocolFactory.getInstance().createArtifactResolve(
                    saml);
            break;
        case SAML2Utils.SAML_TYPE_ARTIFACT_RESPONSE:
            token = SAML2ProtocolFactory.getInstance().createArtifactResponse(
                    saml);
            break;
        case SAML2Utils.SAML_TYPE_MANAGE_NAME_ID_REQUEST:
            token = SAML2ProtocolFactory.getInstance().createManageNameIDRequest(
                    saml);
            break;
        case SAML2Utils.SAML_TYPE_MANAGE_NAME_ID_RESPONSE:
            token = SAML2ProtocolFactory.getInstance()
                    .createManageNameIDResponse(saml);
            break;
        default:
            break;
        }
        // Types not listed in the switch leave token null. It is returned without parsing, so the
        // payload can end up null.
        if (token != null) {
            token.parse();
        }
        return token;
    }

    /**
     * Sets the digest algorithm URI
     */
    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }
}
