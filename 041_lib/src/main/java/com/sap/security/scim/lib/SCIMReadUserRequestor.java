/*
 * Issues SCIM GET requests for users, either one user by id or a list narrowed by an optional
 * filter and attribute selection. The id, if set, decides both the URL path and how parseResponse
 * reads the body: a single User object, or a list response unpacked through
 * JSonUtils.parseSCIMResponse. setFilter and addAttribute take effect only if called before
 * doRequest, since getQueryString reads them when the URL is built.
 */
package com.sap.security.scim.lib;

import com.sap.security.scim.lib.exceptions.SCIMException;
import com.sap.security.scim.lib.types.Resource;
import com.sap.security.scim.lib.types.Response;
import com.sap.security.scim.lib.types.User;
import com.sap.tc.logging.Location;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SCIMReadUserRequestor extends SCIMUserRequestor
{
    private static final Location LOCATION = Location.getLocation(SCIMReadUserRequestor.class);

    /**
     * A null or empty id means list mode: no id in the path and a list-shaped response.
     */
    private String userId;
    private String filter;
    /**
     * Joined with commas into one attributes parameter in the order added; duplicates are kept.
     */
    private List<String> attributes = new ArrayList<String>();

    public SCIMReadUserRequestor(String baseUrl)
    {
        this(baseUrl, null);
    }

    public SCIMReadUserRequestor(String baseUrl, String proxyHost, int proxyPort)
    {
        this(baseUrl, null, proxyHost, proxyPort);
    }

    public SCIMReadUserRequestor(String baseUrl, final String userId, String proxyHost, int proxyPort)
    {
        super(SCIMConstants.HTTP_REQUEST_METHOD_GET, baseUrl, proxyHost, proxyPort);
        this.userId = userId;
    }

    public SCIMReadUserRequestor(String baseUrl, final String userId)
    {
        // A proxy port of -1 with a null host makes SCIMRequestor connect directly.
        this(baseUrl, userId, null, -1);
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
    }

    public void addAttribute(String attribute)
    {
        this.attributes.add(attribute);
    }

    @Override
    protected String getSCIMEndpoint()
    {
        // Appends the id as a path segment only when it is non-empty, e.g. id 42 turns the parent
        // endpoint E into E/42.
        final StringBuilder builder = new StringBuilder(super.getSCIMEndpoint());
        if (userId != null && userId.length() > 0)
        {
            builder.append("/").append(userId);
        }
        return builder.toString();
    }

    @Override
    protected List<User> parseResponse(String responseBody) throws SCIMException
    {
        final List<User> result = new ArrayList<User>();

        if (userId != null && userId.length() > 0)
        {
            result.add(JSonUtils.parseJSon(responseBody, User.class));
        }
        else
        {
            // Resources takes precedence over resource; a body with neither leaves the result
            // empty.
            Response response = JSonUtils.parseSCIMResponse(responseBody, User.class);
            if (response.getResources() != null)
            {
                List<Resource> resources = response.getResources();

                for (Resource resource : resources)
                {
                    // Items built by parseSCIMResponse are Users, so what reaches the else branch
                    // is a JSON null item, which parses to null; it is logged and skipped rather
                    // than failing the call.
                    if (resource instanceof User)
                    {
                        result.add((User) resource);
                    }
                    else
                    {
                        if (LOCATION.beWarning())
                        {
                            LOCATION.warningT("Received resource that is not User: " + resource);
                        }
                    }
                }
            }
            else if (response.getResource() != null)
            {

                if (response.getResource() instanceof User)
                {
                    result.add((User) response.getResource());
                }
                else
                {
                    if (LOCATION.beWarning())
                    {
                        LOCATION.warningT("Received resource that is not User: " + response.getResource());
                    }
                }

            }
        }

        return result;
    }

    @Override
    protected String getHttpBody()
    {
        // A GET carries no body; returning null makes doRequest skip writing to the output stream.
        return null;
    }

    @Override
    protected String getQueryString()
    {
        // Stays empty when neither filter nor attributes is set, so the URL gets no query part.
        String returnValue = "";

        if (filter != null && filter.length() > 0)
        {
            try
            {
                // URLEncoder does form encoding: a filter userName eq "a" becomes
                // userName+eq+%22a%22.
                returnValue = "?filter=" + URLEncoder.encode(filter, SCIMConstants.CHARSET_UTF8);
            }
            catch (UnsupportedEncodingException e)
            {
                // should never happen
                throw new IllegalStateException("Encoding UTF-8 is not supported", e);
            }
        }

        // Attributes userName and emails join to userName,emails, which encodes to
        // userName%2Cemails.
        StringBuilder attributeValue = new StringBuilder();
        if (attributes.size() > 0)
        {
            for (int i = 0; i < attributes.size(); i++)
            {
                if (i > 0)
                {
                    attributeValue.append(",");
                }

                attributeValue.append(attributes.get(i));
            }

            try
            {
                // Uses & only when a filter was already added, giving ?filter=...&attributes=...;
                // otherwise the query starts with ?.
                if (returnValue.length() > 0)
                {
                    returnValue +=
                            "&attributes="
                                    + URLEncoder.encode(attributeValue.toString(), SCIMConstants.CHARSET_UTF8);
                }
                else
                {
                    returnValue =
                            "?attributes="
                                    + URLEncoder.encode(attributeValue.toString(), SCIMConstants.CHARSET_UTF8);
                }
            }
            catch (UnsupportedEncodingException e)
            {
                // should never happen
                throw new IllegalStateException("Encoding UTF-8 is not supported", e);
            }
        }

        return returnValue;
    }

}
