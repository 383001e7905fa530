package com.sap.security.scim.lib;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Set;

/**
 * Base for the requests on the Users endpoint. A POST that creates a user is answered with 201,
 * every other method with 200.
 */
public abstract class SCIMUserRequestor extends SCIMRequestor
{
    public SCIMUserRequestor(String httpMethod, String baseUrl, String proxyHost, int proxyPort)
    {
        super(httpMethod, baseUrl, proxyHost, proxyPort);
    }

    @Override
    protected String getSCIMEndpoint()
    {
        return SCIMConstants.SCIM_ENDPOINT_USERS;
    }

    @Override
    protected Set<Integer> getAcceptedResponseCodes()
    {
        // The method is compared exactly against the POST constant. Any other code, such as 200
        // for a POST or 204 for a DELETE, is not accepted.
        if (SCIMConstants.HTTP_REQUEST_METHOD_POST.equals(getHttpMethod()))
        {
            return Collections.singleton(HttpURLConnection.HTTP_CREATED);
        }
        return Collections.singleton(HttpURLConnection.HTTP_OK);
    }
}
