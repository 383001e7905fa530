package com.sap.security.saml2.sp.endpoints;

import java.io.Serializable;
import java.util.Map;

/**
 * What the SLO endpoint needs to answer a LogoutRequest of an identity provider after the local
 * identity provider has logged out the proxied sessions: the request, its issuer and binding,
 * the relay state and the login sessions (cluster-wide client IDs by session index). Kept as an
 * attribute of the login session meanwhile.
 */
public class InitialLogoutRequestData implements Serializable {

    /**
     * The fixed serialVersionUID lets instances kept in the login session be read back while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -2150957317463618190L;

    /**
     * Every field stays null until it is set; none is required.
     */
    private String requestId;
    private String issuer;
    /**
     * Keyed by session index, with the cluster-wide client ID as value. The map is kept as given,
     * and the whole object serializes only if the map does.
     */
    private Map<String, String> clusterWideClientIDs;
    private String binding;
    private String relayState;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public Map<String, String> getClusterWideClientIDs() {
        return clusterWideClientIDs;
    }

    public void setClusterWideClientIDs(Map<String, String> clusterWideClientIDs) {
        this.clusterWideClientIDs = clusterWideClientIDs;
    }

    public String getBinding() {
        return binding;
    }

    public void setBinding(String binding) {
        this.binding = binding;
    }

    public String getRelayState() {
        return relayState;
    }

    public void setRelayState(String relayState) {
        this.relayState = relayState;
    }

    public String toString() {
        return "InitialLogoutRequestData [requestId=" + requestId + ", issuer=" + issuer + ", binding=" + binding
            + ", relayState=" + relayState + ", clientIDs=" + clusterWideClientIDs + "]";
    }
}
