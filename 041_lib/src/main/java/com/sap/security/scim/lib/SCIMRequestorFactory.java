/*
 * Hands out SCIMReadUserRequestor instances through one shared factory object; each method builds
 * a new requestor, with a null user id meaning list mode, and the proxy variants pass host and
 * port through.
 */
package com.sap.security.scim.lib;

public class SCIMRequestorFactory
{
    /**
     * Created eagerly at class load; the private constructor makes getInstance the only way to
     * obtain it.
     */
    private static final SCIMRequestorFactory INSTANCE = new SCIMRequestorFactory();

    private SCIMRequestorFactory()
    {
    }

    public static SCIMRequestorFactory getInstance()
    {
        return INSTANCE;
    }

    public SCIMReadUserRequestor createRequestorToReadUsers(final String baseUrl)
    {
        SCIMReadUserRequestor userRequestor = new SCIMReadUserRequestor(baseUrl);
        return userRequestor;
    }

    /**
     * A null or empty userId gives the same list behaviour as createRequestorToReadUsers.
     */
    public SCIMReadUserRequestor createRequestorToReadUser(final String baseUrl, final String userId)
    {
        SCIMReadUserRequestor userRequestor = new SCIMReadUserRequestor(baseUrl, userId);
        return userRequestor;
    }

    public SCIMReadUserRequestor createRequestorToReadUsers(final String baseUrl, String proxyHost, int proxyPort)
    {
        SCIMReadUserRequestor userRequestor = new SCIMReadUserRequestor(baseUrl, proxyHost, proxyPort);
        return userRequestor;
    }

    public SCIMReadUserRequestor createRequestorToReadUser(final String baseUrl, final String userId,
            String proxyHost, int proxyPort)
    {
        SCIMReadUserRequestor userRequestor = new SCIMReadUserRequestor(baseUrl, userId, proxyHost, proxyPort);
        return userRequestor;
    }
}
