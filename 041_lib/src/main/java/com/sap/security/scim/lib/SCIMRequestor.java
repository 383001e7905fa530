/*
 * Base for one SCIM HTTP call: subclasses supply the endpoint path, query string, request body,
 * accepted status codes and body parser, and doRequest drives them in that order. The URL is the
 * slash-terminated base URL plus endpoint and query; the connection is opened directly or through
 * an HTTP proxy, given headers and default timeouts, and the optional body is sent as UTF-8. The
 * response is read up to a size cap, its status checked against the accepted set, and only then
 * parsed. Transport and read failures become SCIMException, and a rejected status becomes
 * SCIMErrorResponseException.
 */
package com.sap.security.scim.lib;

import com.sap.security.scim.lib.exceptions.SCIMErrorResponseException;
import com.sap.security.scim.lib.exceptions.SCIMException;
import com.sap.security.scim.lib.types.Resource;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SCIMRequestor
{
    /**
     * Upper bound on response bytes; the read loop stops with SCIMException once the running total
     * passes 1048576.
     */
    private static final int MAX_PAYLOAD = 1024 * 1024; // 1MB

    /**
     * Private because mapToString masks this header by name when logging.
     */
    private static final String HTTP_HEADER_AUTHORIZATION = "Authorization";
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTP_HEADER_ACCEPT = "Accept";

    private static final Logger LOG = LoggerFactory.getLogger(SCIMRequestor.class);

    private String httpMethod;
    private String baseUrl;
    private String proxyHost;
    /**
     * A value of -1 means no proxy port; doRequest uses a proxy only when the host is non-empty
     * and the port is not -1.
     */
    private int proxyPort;
    /**
     * Extra request headers from addHeader, keyed by name; a repeated name keeps only the last
     * value.
     */
    private Map<String, String> additionalHeaders = new HashMap<String, String>();

    public SCIMRequestor(String httpMethod, String baseUrl)
    {
        this(httpMethod, baseUrl, null, -1);
    }

    /**
     * baseUrl must be non-null, as endsWith is called on it. Base x becomes x/, so endpoint
     * segments join as x/Users rather than xUsers.
     */
    public SCIMRequestor(String httpMethod, String baseUrl, String proxyHost, int proxyPort)
    {
        this.httpMethod = httpMethod;
        // normalize URL with trailing slash
        if (!baseUrl.endsWith("/"))
        {
            baseUrl = baseUrl + "/";
        }
        this.baseUrl = baseUrl;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    protected String getHttpMethod()
    {
        return httpMethod;
    }

    protected abstract String getSCIMEndpoint();

    protected abstract String getQueryString();

    /**
     * Calls the endpoint and query hooks each time, so the result reflects subclass state at that
     * moment; base x/, endpoint Users and query ?filter=a give x/Users?filter=a.
     */
    public String getUrlLocation()
    {
        final StringBuilder builder = new StringBuilder(this.baseUrl);
        builder.append(getSCIMEndpoint());
        builder.append(getQueryString());
        return builder.toString();
    }

    protected abstract String getHttpBody();

    protected abstract Set<Integer> getAcceptedResponseCodes();

    /**
     * Called only for status codes in getAcceptedResponseCodes, with the body decoded as UTF-8.
     */
    protected abstract List<? extends Resource> parseResponse(String responseBody) throws SCIMException;

    /**
     * Opens the connection and delegates to the overload below. The URL must use http or https,
     * since the connection is cast to HttpURLConnection. A malformed URL or a failure to open is
     * wrapped in SCIMException with the URL in its message.
     */
    public List<? extends Resource> doRequest(final String authorizationHeaderValue)
            throws SCIMErrorResponseException, SCIMException
    {
        final URLConnection connection;
        final String locationUrl = getUrlLocation();
        try
        {
            final URL url = new URL(locationUrl);
            if (this.proxyHost != null && this.proxyHost.length() != 0 && this.proxyPort != -1)
            {
                connection = url.openConnection(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(this.proxyHost, this.proxyPort)));
            }
            else
            {
                connection = url.openConnection();
            }

        }
        catch (MalformedURLException e)
        {
            throw new SCIMException("Could not use location url: " + locationUrl, e);
        }
        catch (IOException e)
        {
            throw new SCIMException(
                    "Comunication error during the attempt to open connection to location url: " + locationUrl, e);
        }

        return doRequest((HttpURLConnection) connection, authorizationHeaderValue);
    }

    /**
     * Also usable with a connection the caller opened and set up; timeouts the caller already set
     * are kept.
     */
    public List<? extends Resource> doRequest(final HttpURLConnection connection,
            final String authorizationHeaderValue) throws SCIMErrorResponseException, SCIMException
    {

        try
        {
            connection.setAllowUserInteraction(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setDefaultUseCaches(false);

            connection.setRequestMethod(getHttpMethod());
            // Order matters: Content-Type first, then the extra headers, which can replace it,
            // then Authorization, which replaces any extra header of that name when a non-empty
            // value is passed.
            connection.setRequestProperty(HTTP_HEADER_CONTENT_TYPE, SCIMConstants.JSON_CONTENT_TYPE);

            for (final String headerName : additionalHeaders.keySet())
            {
                connection.setRequestProperty(headerName, additionalHeaders.get(headerName));
            }

            if (authorizationHeaderValue != null && authorizationHeaderValue.length() > 0)
            {
                connection.setRequestProperty(HTTP_HEADER_AUTHORIZATION, authorizationHeaderValue);
            }

            // A timeout below 1 means none was set (0 is unlimited), so the defaults of 5 s to
            // connect and 30 s to read apply.
            if (connection.getConnectTimeout() < 1)
            {
                connection.setConnectTimeout(5000);
            }

            if (connection.getReadTimeout() < 1)
            {
                connection.setReadTimeout(30000);
            }

            if (LOG.isDebugEnabled())
            {
                LOG.debug("Request URL (method {}): {}", connection.getRequestMethod(), connection.getURL());
                LOG.debug("Headers of the sent HTTP request:\n{}", mapToString(connection.getRequestProperties()));
            }

            // The body is written only when the subclass returns one; any failure while
            // configuring or sending is wrapped as "Failed to send SCIM request".
            String requestBody = getHttpBody();
            if (requestBody != null)
            {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Sending request body:\n{}", requestBody);
                }

                final BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(requestBody.getBytes("UTF-8"));
                out.flush();
                out.close();
            }
        }
        catch (Exception e)
        {
            throw new SCIMException("Failed to send SCIM request", e);
        }

        String responseBody;
        InputStream input = null;
        Integer responseCode;
        try
        {
            // Get Response
            input = connection.getInputStream();

            responseCode = connection.getResponseCode();
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Response code: {}", responseCode);
            }

            if (LOG.isDebugEnabled())
            {
                LOG.debug("Headers of the received HTTP response:\n{}", mapToString(connection.getHeaderFields()));
            }

            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n = 0;
            int overallLength = 0;
            final int maxContentLength = MAX_PAYLOAD;
            final byte[] buffer = new byte[1024];
            // The size check runs after each chunk of up to 1024 bytes, so at most about 1 MB plus
            // one chunk is buffered before the call fails, and finally still closes the stream.
            while ((n = input.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
                overallLength = overallLength + n;
                if (overallLength > maxContentLength)
                {
                    throw new SCIMException("The SCIM message lenght exceed the maximum allowed content length ("
                            + maxContentLength + ")");
                }
            }
            // An empty body only triggers a warning; parseResponse then receives an empty string.
            if (out.size() < 1)
            {
                LOG.warn("Received empty message");
            }
            responseBody = out.toString("UTF-8");

            if (LOG.isDebugEnabled())
            {
                LOG.debug("Received message: {}", responseBody);
            }
        }
        catch (IOException e)
        {
            final String errorDetails = readErrorDetails(connection);
            throw new SCIMException("Could not read the SCIM response. Error details: " + errorDetails, e);
        }
        finally
        {
            // Runs even when getInputStream threw and input is still null, which closeInputStream
            // ignores.
            closeInputStream(input);
        }

        // A status that reads without error but is not accepted, such as 204 when only 200 is
        // expected, ends in SCIMErrorResponseException with the code and details.
        if (!getAcceptedResponseCodes().contains(responseCode))
        {
            final String errorDescription = getSCIMErrorDetails(connection, responseCode, responseBody);
            throw new SCIMErrorResponseException(responseCode, errorDescription);
        }

        return parseResponse(responseBody);
    }

    public void addHeader(final String name, final String value)
    {
        this.additionalHeaders.put(name, value);
    }

    /**
     * Writes one line per header value, e.g. Accept with values a and b gives two lines starting
     * Accept:. A null key, which HttpURLConnection uses for the status line, is written without a
     * prefix.
     */
    private static String mapToString(Map<String, List<String>> headerFields)
    {
        final StringBuilder builder = new StringBuilder();

        final Iterator<Map.Entry<String, List<String>>> e = headerFields.entrySet().iterator();
        while (e.hasNext())
        {
            final Map.Entry<String, List<String>> entry = e.next();
            final List<String> values = entry.getValue();
            for (final String value : values)
            {
                if (entry.getKey() != null)
                {
                    builder.append(entry.getKey()).append(": ");
                }

                // keep credentials out of the log
                if (HTTP_HEADER_AUTHORIZATION.equalsIgnoreCase(entry.getKey()))
                {
                    builder.append("****").append("\n");
                }
                else
                {
                    builder.append(value).append("\n");
                }
            }
        }

        return builder.toString();
    }

    /**
     * If the reason phrase cannot be read, null is passed on and left out of the message.
     */
    private String getSCIMErrorDetails(final HttpURLConnection connection, final Integer responseCode,
            final String responseBody)
    {
        String responseMessage = null;
        try
        {
            responseMessage = connection.getResponseMessage();
        }
        catch (IOException e)
        {
            LOG.debug("Could not obtain HTTP response message to additionally describe the returned response code");
        }
        return getSCIMErrorDetails(responseMessage, responseCode, responseBody);
    }

    /**
     * responseBody must be non-null. Example: code 409, message Conflict and a body whose
     * description is Duplicate give "Unexpected result: 409 Conflict. Details: Duplicate"; an
     * unparsable body only drops the Details part.
     */
    private String getSCIMErrorDetails(String responseMessage, final Integer responseCode, final String responseBody)
    {
        StringBuilder builder = new StringBuilder("Unexpected result: ").append(responseCode);
        if (responseMessage != null)
        {
            builder.append(" ").append(responseMessage);
        }
        if (responseBody.length() > 0)
        {
            try
            {
                com.sap.security.scim.lib.types.Error scimError = JSonUtils.parseJSon(responseBody,
                        com.sap.security.scim.lib.types.Error.class);
                if (scimError != null)
                {
                    String scimErrorDescription = scimError.getDescription();
                    if (scimErrorDescription != null && scimErrorDescription.length() > 0)
                    {
                        builder.append(". Details: ").append(scimErrorDescription);
                    }
                }
            }
            catch (Exception ex)
            {
                LOG.debug("Unable to read json response", ex);
            }
        }

        return builder.toString();
    }

    /**
     * Builds text such as "response code: 404; response: " followed by the error body. If
     * getResponseCode fails the code stays -1, and a failed or missing error stream leaves the
     * body part empty.
     */
    private static String readErrorDetails(HttpURLConnection connection) throws SCIMException
    {
        int responseCode = -1;
        ByteArrayOutputStream resultSet = new ByteArrayOutputStream();
        InputStream errorStream = null;
        try
        {
            responseCode = connection.getResponseCode();
            errorStream = connection.getErrorStream();
            if (errorStream != null)
            {
                int ret = 0;
                byte buf[] = new byte[1024];
                while ((ret = errorStream.read(buf)) != -1)
                {
                    resultSet.write(buf, 0, ret);
                }
            }
        }
        catch (IOException ex)
        {
            if (LOG.isWarnEnabled())
            {
                LOG.warn("Could not read the http connection error stream", ex);
            }
        }
        finally
        {
            closeInputStream(errorStream);
        }

        StringBuilder result = new StringBuilder();
        result.append("response code: ").append(responseCode);
        result.append("; response: ");

        try
        {
            result.append(resultSet.toString("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            // should never happen
            throw new SCIMException("Encoding UTF-8 is not supported. Cannot decode the response", e);
        }

        return result.toString();
    }

    /**
     * Ignores null and only logs close failures, so calling it from finally never replaces the
     * exception already being thrown.
     */
    private static void closeInputStream(InputStream input)
    {
        try
        {
            if (input != null)
            {
                input.close();
            }
        }
        catch (Exception e)
        {
            if (LOG.isWarnEnabled())
            {
                LOG.warn("Could not close the response stream", e);
            }
        }
    }
}
