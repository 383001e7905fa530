package com.sap.security.core.server.csi.util;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URI reference used by the URL checker. Parsing follows java.net.URI; a string that cannot be
 * parsed is reported as MalformedURLException, so the checker's callers see one exception type.
 */
public final class URI {

    private final java.net.URI uri;

    private URI(java.net.URI uri) {
        this.uri = uri;
    }

    /**
     * Parses the given string.
     * @param str the URI string
     * @return the URI object
     * @throws MalformedURLException if str is null or violates the URI syntax
     */
    public static URI create(String str) throws MalformedURLException {
        if (str == null) {
            throw new MalformedURLException("The URI must not be null");
        }
        try {
            return new URI(new java.net.URI(str));
        } catch (URISyntaxException ex) {
            throw new MalformedURLException(ex.getMessage());
        }
    }

    /**
     * @return the scheme, or null for a relative reference
     */
    public String getScheme() {
        return uri.getScheme();
    }

    /**
     * Returns the host of the authority. An authority that is not a valid server name (for
     * example one with an underscore) still yields its host part, without user info and port.
     * @return the host, or null if the URI has no authority
     */
    public String getHost() {
        // java.net.URI gives no host for a registry-based authority such as one with an
        // underscore, so the authority is split here by hand.
        String host = uri.getHost();
        if (host != null) {
            return host;
        }
        String authority = uri.getAuthority();
        if (authority == null) {
            return null;
        }
        // Uses the last '@' so that user info containing '@' is dropped whole.
        int at = authority.lastIndexOf('@');
        if (at > -1) {
            authority = authority.substring(at + 1);
        }
        int colon = authority.lastIndexOf(':');
        // A colon before ']' belongs to an IPv6 literal: "[::1]" keeps its colons, while
        // "[::1]:8080" loses only the port.
        if ((colon > -1) && (authority.indexOf(']') < colon)) {
            authority = authority.substring(0, colon);
        }
        return authority;
    }

    /**
     * @return the decoded path, or null for an opaque URI such as "mailto:a"
     */
    public String getPath() {
        return uri.getPath();
    }

    /**
     * @return true if the URI has a scheme
     */
    public boolean isAbsolute() {
        return uri.isAbsolute();
    }

    /**
     * @return a URI whose path has its "." and ".." segments resolved
     */
    public URI normalize() {
        // Wraps the normalized java.net.URI in a new object and leaves this one as it is.
        return new URI(uri.normalize());
    }

    /**
     * @return the URL for this URI
     * @throws MalformedURLException if the URI is relative or no handler exists for its scheme
     */
    public URL toURL() throws MalformedURLException {
        try {
            return uri.toURL();
        } catch (IllegalArgumentException ex) {
            // java.net.URI.toURL throws IllegalArgumentException for a relative URI. It is mapped
            // here to keep one exception type.
            throw new MalformedURLException(ex.getMessage());
        }
    }

    public String toString() {
        return uri.toString();
    }
}
