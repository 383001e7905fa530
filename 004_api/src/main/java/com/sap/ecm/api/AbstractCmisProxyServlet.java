package com.sap.ecm.api;

import com.sap.ecm.api.auth.EcmAuthenticationProvider;
import com.sap.ecm.api.internal.SessionLookup;
import com.sap.ecm.api.internal.cert.ClientCertificate;
import com.sap.security.auth.login.LoginContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Servlet which transparently proxies HTTP requests to the SAP Document Service.
 * 
 * The repository is selected by {@link #getRepositoryUniqueName()} and {@link #getRepositoryKey()}; both are sent
 * to the document service in the request headers <i>X-EcmRepUniqueNameEnc</i> and <i>X-EcmRepKeyEnc</i>.
 */
@SuppressWarnings("PMD.AvoidCatchingGenericException")
public abstract class AbstractCmisProxyServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	/**
	 * Random per class load, so the cache key for requests without a repository name cannot equal
	 * the key of any real repository name.
	 */
	private static final String uuid = UUID.randomUUID().toString();
	private static final String NO_UNIQUE_REPO_NAME = "null_" + uuid;

	private static final Logger LOG = Logger.getLogger(AbstractCmisProxyServlet.class);

	private static final String HTTPHEADER_X_ECMREPUNIQUENAME = "X-EcmRepUniqueNameEnc";
	private static final String HTTPHEADER_X_ECMREPKEY = "X-EcmRepKeyEnc";
	private static final String HTTPHEADER_X_CMIS_BASE_URL = "X-CmisBaseUrl";
	private static final String HTTPHEADER_X_ECM_USER = "X-EcmUserEnc";
	/**
	 * Names are compared in lower case, see isHeaderAllowedToForward.
	 */
	private static final List<String> NO_FORWARD_HEADERS = new ArrayList<String>(Arrays.asList("host", "cookie", "authorization", "connection", "keep-alive"));
	private static final String SESSION_ECM_COOKIES = "com.sap.ecm.api.ecm.cookies";
	private static final int DEFAULT_CONNECT_TIMEOUT = 30000;
	/**
	 * 300000 ms is 5 minutes; the connect timeout above is 30 seconds.
	 */
	private static final int DEFAULT_READ_TIMEOUT = 300000;
	private static final int BUFFER_SIZE = 4 * 1024;

	private SSLSocketFactory sslSocketFactory;

	/**
	 * Cache of ECM base URLs, so that SessionLookup.getEcmServerUrl is not called on every request.
	 * 
	 * Key: repositoryUniqueName + server hostname. If no repository name is given, we use uuid as repository name. The server
	 * name is part of the key, because the mapping of URLs may vary depending on the server.
	 */
	private static Map<String, String> repoNameUrlMap = new HashMap<String, String>();

	/**
	 * @see HttpServlet#init(ServletConfig)
	 */
	@Override
	public void init(final ServletConfig config) throws ServletException {
		super.init(config);
		// create SSLSocketFactory for requests to the target URL
		sslSocketFactory = new ClientCertificate().getSSLSocketFactory();
		logInfoOrDebugWithStacktrace("Successfully initialised AbstractCmisProxyServlet");
	}
	
	/**
	 * @see HttpServlet#service(ServletRequest, ServletResponse)
	 */
	@Override
	protected void service(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		logInfoOrDebugWithStacktrace("service method called");
		String method = request.getMethod();
		LOG.debug("http method=" + method);
		
		if (!checkMethod(method)) {
			response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
			return;
		}
		
		String path = extractPath(request);
		LOG.debug("path=" + path);
		if (!checkPath(path)) {
			response.sendError(HttpURLConnection.HTTP_NOT_FOUND); // 404
			return;
		}
		
		// checkPath has already rejected the AtomPub and Web Services paths in read-only mode, so
		// only browser binding requests get here.
		if(readOnlyMode() && !method.equals("GET")) {
			LOG.info("enforcing read-only");
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED); // method not allowed
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json; charset=utf-8");
			PrintWriter pw = response.getWriter();
			pw.println("{\"exception\": \"notSupported\", \"message\": \"Only read operations are supported!\"}");
			return;
		}
		String url = null;
		try {
			// the ecm url to where we forward
			String ecmBaseUrl;

			// The name is checked before the key because the key rule depends on it; a
			// ServiceException from either ends in the generic catch below as a 500 proxy error.
			String repositoryUniqueName = getAndCheckRepoName();
			String repositoryKey = getAndCheckRepoKey(repositoryUniqueName);

			// Creates a session if none exists; it holds the back end cookies between requests.
			HttpSession session = request.getSession();
			
			String query = request.getQueryString();
			LOG.debug("query=" + query);
			
			String reqHost = request.getServerName();
			LOG.debug("reqHost=" + reqHost);
			ecmBaseUrl = findEcmUrl(repositoryUniqueName, repositoryKey, reqHost);
			LOG.debug("ecmBaseUrl=" + ecmBaseUrl);
			// E.g. base + "/json/r1" + "?a=1"; no "?" is added when there is no query.
			url = ecmBaseUrl + path + (query != null ? "?" + query : "");
			if (LOG.isInfoEnabled()) {
				LOG.info("Forwarding request to url=" + url);
			}
			String user = null;

			// WSDL GET requests skip authentication.
			boolean isWsdlRequest = isWebServicesWsdl(method, path);
			if (!isWsdlRequest && requireAuthentication()) {
				try {
					user = authenticate(request, response);
				} catch (LoginException le) {
					if (LOG.isInfoEnabled()) {
						LOG.info("Login error. URL: " + url, le);
					}
					// Nothing is written to the response here; it is left as authenticate left it.
					return;
				} catch (Exception e) {
					if (LOG.isInfoEnabled()) {
						LOG.info("Authentication error. URL: " + url, e);
					}

					sendCMISProxyError(request, response, "CMIS Proxy login error.");
					return;
				}
			}
			
			// Kept so the host can be compared after connect; HttpURLConnection follows redirects,
			// so getURL() may then report a different host.
			URL oldURL = new URL(url);
			HttpURLConnection conn = getConnection(request.getMethod(), oldURL);
			setRequestHeader(request, conn);
			addNameAndKeyHeader(conn, repositoryUniqueName, repositoryKey);
			conn.setRequestProperty(HTTPHEADER_X_CMIS_BASE_URL, EcmAuthenticationProvider.encodeUTF8(getProxyBaseUrl(request)));

			// authenticate may still return null; then no user header is sent.
			if (user != null && !user.isEmpty()) {
				conn.setRequestProperty(HTTPHEADER_X_ECM_USER, EcmAuthenticationProvider.encodeUTF8(user));
			}
			// Cookies and all request headers must be set before forwardRequestStream, because
			// getOutputStream starts the request and later setRequestProperty calls would throw.
			setCookies(session, conn);
			forwardRequestStream(request, conn);
			LOG.debug("forwarding now...");

			conn.connect();

			int responseCode = conn.getResponseCode();
			LOG.debug("got responseCode=" + responseCode + " from ecm, will forward it back");
			// Status is set before any header or body, while the response is not yet committed.
			response.setStatus(responseCode);

			// Check for a redirect to a different host and keep this host for any 
			// further requests
			URL newUrl = conn.getURL();
			LOG.debug("newUrl=" + newUrl);
			if(repositoryUniqueName != null // if null, this is a request to the service URLs
					&& responseCode == 200 // only on OK
					&& !oldURL.getHost().equals(newUrl.getHost()) // only if host has changed
					) {
				URL ecmBaseUrlAsURL = new URL(ecmBaseUrl);
				URL newEcmBaseUrl = new URL(ecmBaseUrlAsURL.getProtocol(), newUrl.getHost(), ecmBaseUrlAsURL.getPort(), ecmBaseUrlAsURL.getFile());
				setBaseUrlToCache(repositoryUniqueName, reqHost, newEcmBaseUrl.toExternalForm());
				if(LOG.isInfoEnabled()) {
					LOG.info("followed redirect, oldEcmBaseUrl=" + ecmBaseUrl + ", new=" + newEcmBaseUrl.toExternalForm());
				}
			}

			// Content-Length is skipped because the body is re-streamed; Transfer-Encoding,
			// Connection and Via belong to the back end connection.
			List<String> cookies = copyResponseHeaderAndGetCookies(response, conn);
			storeCookiesInSession(session, cookies);

			LOG.debug("backwarding now...");
			// The body goes last, after status, headers and cookies.
			forwardResponseStream(response, conn);

		} catch (SocketTimeoutException ste) {
			LOG.error("Timeout while reading or writing bytes (check stacktrace to see whether it was read or write; ecm server url is " + url + ")", ste);

			sendCMISProxyError(request, response, "CMIS Proxy timeout during read or write.");
		} catch (Exception e) {
			LOG.error("Communication error during reading or writing bytes (check stacktrace to see whether it was read or write; ecm server url is " + url + ")", e);

			sendCMISProxyError(request, response, "CMIS Proxy communication error during read or write.");
		}
	}

	/**
	 * If a repository unique name is given, set X_ECMREPUNIQUENAME and X_ECMREPKEY request headers.
	 * 
	 * @param conn
	 * @param repositoryUniqueName
	 * @param repositoryKey
	 */
	private void addNameAndKeyHeader(final HttpURLConnection conn, final String repositoryUniqueName,
			final String repositoryKey) {
		if (repositoryUniqueName != null) {
			conn.setRequestProperty(HTTPHEADER_X_ECMREPUNIQUENAME,
					EcmAuthenticationProvider.encodeUTF8(repositoryUniqueName));
			conn.setRequestProperty(HTTPHEADER_X_ECMREPKEY, EcmAuthenticationProvider.encodeUTF8(repositoryKey));
		}
	}

	/**
	 * try to use error stream if that is set, the input stream otherwise.
	 * 
	 * @param response
	 * @param conn
	 * @throws IOException
	 */
	private void forwardResponseStream(final HttpServletResponse response, final HttpURLConnection conn)
			throws IOException {
		// With a known length of 0 no stream is opened and no body is written.
		if (conn.getContentLength() != 0) { // conn.getContentLength() returns -1 in case of unknown (Chunked transfer-encoding)
			// getInputStream throws for error status codes, so the error stream is tried first;
			// this way error bodies from the document service reach the client too.
			InputStream stream = conn.getErrorStream();
			if (stream == null) {

				stream = conn.getInputStream();
			}
			if (stream != null) {
				OutputStream out = response.getOutputStream();
				copyStream(stream, out, false);
				stream.close();
				out.flush();
			}
		}
	}

	/**
	 * Store the cookies of the back end response in the session. If the response contains no cookie, the stored
	 * cookies are kept.
	 * 
	 * @param session
	 * @param cookies
	 */
	private void storeCookiesInSession(final HttpSession session, final List<String> cookies) {
		// An empty list keeps the earlier cookies of the session.
		if (!cookies.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			for (String cookie : cookies) {
				if (sb.length() > 0) {
					sb.append("; ");
				}

				// Only keep name=value, drop the cookie attributes
				int x = cookie.indexOf(';');
				if (x >= 0) {
					sb.append(cookie.substring(0, x).trim());
				} else {
					sb.append(cookie.trim());
				}
			}
			session.setAttribute(SESSION_ECM_COOKIES, sb.toString());
		}
	}

	/**
	 * Copy header and return cookies. Cookies need to be handled specially.
	 * 
	 * @param response
	 * @param targetConnection
	 * @return
	 */
	private List<String> copyResponseHeaderAndGetCookies(final HttpServletResponse response,
			final HttpURLConnection targetConnection) {
		List<String> cookies = new ArrayList<String>();
		for (Map.Entry<String, List<String>> header : targetConnection.getHeaderFields().entrySet()) {
			// HttpURLConnection#getHeaderFields() returns null for the HTTP-status line
			if (header.getKey() == null) {
				continue;
			}

			// Skip connection related headers
			String lowerHeaderName = header.getKey().toLowerCase(Locale.ENGLISH);
			if (lowerHeaderName.equals("transfer-encoding") || lowerHeaderName.equals("connection")
					|| lowerHeaderName.equals("content-length") || lowerHeaderName.equals("via")) {
				continue;
			}

			for (String value : header.getValue()) {
				if (lowerHeaderName.equals("set-cookie")) {
					// Just add the cookie to a list and process it later on
					cookies.add(value);
				} else {
					// addHeader keeps every value of a header with several values.
					response.addHeader(header.getKey(), value);
				}
			}
		}
		return cookies;
	}

	private void forwardRequestStream(final HttpServletRequest sourceRequest, final HttpURLConnection targetConnection)
			throws IOException {
		// try to get the stream only for POST and PUT
		if (mayHaveContent(sourceRequest)) {
			targetConnection.setDoOutput(true);
			// Chunked streaming with 0xFFFF (65535) byte chunks sends the body without first
			// buffering all of it; it has to be set before getOutputStream is called.
			targetConnection.setChunkedStreamingMode(0xFFFF);

			OutputStream out = targetConnection.getOutputStream();

			// For form-urlencoded bodies the container may already have read the body while
			// parsing parameters, so an empty stream here is logged as an error.
			copyStream(sourceRequest.getInputStream(), out, isFormUrlencodedContent(sourceRequest));
			out.flush();
		} else {
			targetConnection.setDoOutput(false);
		}
	}

	/**
	 * Set cookies for connection to back end.
	 * 
	 * @param session
	 * @param targetConnection
	 */
	private void setCookies(final HttpSession session, final HttpURLConnection targetConnection) {
		String cookieStr = (String) session.getAttribute(SESSION_ECM_COOKIES);
		if (cookieStr != null && !cookieStr.isEmpty()) {
			// The client's own Cookie header is never forwarded (see NO_FORWARD_HEADERS), so the
			// back end only gets the cookies it set earlier.
			targetConnection.setRequestProperty("Cookie", cookieStr);
		}
	}

	/**
	 * @param repositoryUniqueName
	 * @return
	 */
	private String getAndCheckRepoKey(final String repositoryUniqueName) {
		String repositoryKey = getRepositoryKey();
		if (!checkNameOrKey(repositoryKey)) {
			throw new ServiceException("Invalid repository key!");
		}
		// A key without a name is allowed; a name without a key is not.
		if (repositoryUniqueName != null && repositoryKey == null) {
			throw new ServiceException("Repository key not set!");
		}
		return repositoryKey;
	}

	/**
	 * @return
	 */
	private String getAndCheckRepoName() {
		String repositoryUniqueName = getRepositoryUniqueName();
		if (!checkNameOrKey(repositoryUniqueName)) {
			throw new ServiceException("Invalid repository unique name!");
		}
		return repositoryUniqueName;
	}

	private void setRequestHeader(final HttpServletRequest sourceRequest, final HttpURLConnection targetConnection) {
		// Forward request headers of sourceRequest to targetConnection.
		Enumeration<String> headerNames = sourceRequest.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			LOG.debug("checking headerName=" + headerName);

			if (isHeaderAllowedToForward(headerName)) {
				LOG.debug("forwarding header as it is allowed");
				// forward header if allowed
				Enumeration<String> values = sourceRequest.getHeaders(headerName);
				while (values.hasMoreElements()) {
					// addRequestProperty keeps every value instead of replacing earlier ones.
					targetConnection.addRequestProperty(headerName, values.nextElement());
				}
			} else {
				LOG.debug("won't forward this header, not allowed");
			}
		}
	}

	/**
	 * Create a connection and set default properties on it.
	 * 
	 * @param method
	 * @param url
	 * @return
	 * @throws IOException
	 * @throws ProtocolException
	 */
	private HttpURLConnection getConnection(final String method, final URL url) throws IOException, ProtocolException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod(method);
		conn.setDoInput(true);
		conn.setAllowUserInteraction(false);
		conn.setUseCaches(false);
		conn.setConnectTimeout(getConnectTimeout());
		conn.setReadTimeout(getReadTimeout());

		// Without a factory from init the default SSL socket factory of the JVM is used.
		if (conn instanceof HttpsURLConnection && sslSocketFactory != null) {
			((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
		}

		return conn;
	}

	/**
	 * @param repositoryUniqueName
	 * @param reqHost
	 * @return
	 */
	private String getBaseUrlFromCache(final String repositoryUniqueName, final String reqHost) {
		// see comments on repoNameUrlMap for explanation on the cache
		String key = generateCacheKey(repositoryUniqueName, reqHost);
		String cachedEntry;
		synchronized (repoNameUrlMap) {
			cachedEntry = repoNameUrlMap.get(key);
			if (LOG.isDebugEnabled()) {
				LOG.debug("cache lookup with key=" + key + " and result=" + cachedEntry);
			}
		}
		return cachedEntry;
	}

	/**
	 * @param repositoryUniqueName
	 * @param reqHost
	 * @param ecmBaseUrl
	 */
	private void setBaseUrlToCache(final String repositoryUniqueName, final String reqHost, final String ecmBaseUrl) {
		// see comments on repoNameUrlMap for explanation on the cache

		String key = generateCacheKey(repositoryUniqueName, reqHost);
		synchronized (repoNameUrlMap) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("cache insert with key=" + key + " and ecmBaseUrl=" + ecmBaseUrl);
			}
			repoNameUrlMap.put(key, ecmBaseUrl);
		}
	}

	/**
	 * see comments on repoNameUrlMap for explanation on the cache allow to request service urls without specifying
	 * repository name and
	 * key. Will be resolved by previous calls that store themselves with the uuid in the map.
	 * 
	 * @param repositoryUniqueName
	 * @param reqHost
	 * @return
	 */
	private String generateCacheKey(String repositoryUniqueName, final String reqHost) {
		if (repositoryUniqueName == null) {
			repositoryUniqueName = NO_UNIQUE_REPO_NAME;
		}
		// E.g. "r1,myhost"; without a name the key is "null_<uuid>,myhost".
		return repositoryUniqueName + "," + reqHost;
	}

	/**
	 * Return true if allowed.
	 * 
	 * @param headerName
	 * @return
	 */
	private boolean isHeaderAllowedToForward(final String headerName) {
		if (headerName == null || headerName.length() == 0) {
			return false;
		}

		String lowerHeaderName = headerName.toLowerCase(Locale.ENGLISH);

		// In case the requestor wants to increase the permissions, allow this
		if ("X-EcmAddPrincipals".toLowerCase(Locale.ENGLISH).equals(lowerHeaderName)) {
			return true;
		}

		// Dropping all other "x-" headers means a client cannot supply its own X-EcmUserEnc or
		// repository headers; the proxy sets those itself after this loop.
		if (lowerHeaderName.startsWith("x-") || lowerHeaderName.startsWith("sap-")) {
			// do not forward other application defined or platform headers
			return false;
		} else if (NO_FORWARD_HEADERS.contains(lowerHeaderName)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Destination name used to determine connectivity.
	 * 
	 * @return name of destination or null if default destination should be used.
	 */
	protected String getDestinationName() {
		return null;
	}

	/**
	 * Name of the ecm repository.
	 * 
	 * @return name or null to use default (i.e. do not specify an explicit repository).
	 */
	protected abstract String getRepositoryUniqueName();

	/**
	 * Repository key.
	 * 
	 * @return key or null to use default (i.e. do not specify a key).
	 */
	protected abstract String getRepositoryKey();

	/**
	 * Whether to support the Web Services binding.
	 * <p>
	 * Default is <b>true</b>
	 * 
	 * @return
	 */
	protected boolean supportWebServicesBinding() {
		return true;
	}

	protected boolean supportAtomPubBinding() {
		return true;
	}

	protected boolean supportBrowserBinding() {
		return true;
	}

	/**
	 * Whether to support CMIS 1.0 at all.
	 * 
	 * @return
	 */
	protected boolean supportCMIS_1_0() {
		return true;
	}

	/**
	 * Whether to support CMIS 1.1 at all.
	 * 
	 * @return
	 */
	protected boolean supportCMIS_1_1() {
		return true;
	}

	/**
	 * Should this servlet require authentication. If true, the authenticated user is sent along with the request
	 * forwarded to the configured ECM URL.
	 * 
	 * @return A flag showing if we should try to enforce user authentication on this request.
	 */
	protected boolean requireAuthentication() {
		return true;
	}

	/**
	 * Authenticate the user.
	 * 
	 * @param request
	 */
	@SuppressWarnings("unused")
	protected String authenticate(final HttpServletRequest request, final HttpServletResponse response)
			throws LoginException {
		// identify user
		String user = request.getRemoteUser();
		if (user == null) {
			// After a BASIC login the remote user is read again; it may still be null.
			LoginContext loginContext = LoginContextFactory.createLoginContext("BASIC");
			loginContext.login();
			user = request.getRemoteUser();
		}

		return user;
	}

	/**
	 * Whether this servlet supports only read operations.
	 * 
	 * @return
	 */
	protected boolean readOnlyMode() {
		return false;
	}

	/**
	 * Connect timeout in ms.
	 * 
	 * @return
	 */
	protected int getConnectTimeout() {
		return DEFAULT_CONNECT_TIMEOUT;
	}

	/**
	 * Read timeout in ms.
	 * 
	 * @return
	 */
	protected int getReadTimeout() {
		return DEFAULT_READ_TIMEOUT;
	}

	/**
	 * @param in
	 * @param out
	 * @param failOnEmptyInputStream
	 * @throws IOException
	 */
	private void copyStream(final InputStream in, final OutputStream out, final boolean failOnEmptyInputStream)
			throws IOException {
		boolean streamIsEmpty = true;
		byte[] buffer = new byte[BUFFER_SIZE];
		int b = 0;
		// A read of 0 bytes does not count as content; the loop ends only at -1.
		while ((b = in.read(buffer)) > -1) {
			out.write(buffer, 0, b);

			if (streamIsEmpty && b > 0) {
				streamIsEmpty = false;
			}
		}

		if (failOnEmptyInputStream && streamIsEmpty) {
			LOG.error("The body of the request was empty, although this is not allowed in this case. Maybe you consumed the body by accident? In any case, this request will fail on the document service ...");
		}
	}

	/**
	 * @param request
	 * @return
	 */
	private boolean mayHaveContent(final HttpServletRequest request) {
		// Only POST and PUT bodies are forwarded; a DELETE body is dropped.
		if ((request.getMethod().equals("POST") || request.getMethod().equals("PUT"))) {
			return true;
		}
		return false;
	}

	/**
	 * Extract request URI less context path and servlet mapping.
	 * 
	 * @param request
	 * @return URI relative to ECM services URI
	 */
	private String extractPath(final HttpServletRequest request) {
		int prefixLength = request.getContextPath().length() + request.getServletPath().length();

		// Context "/app", servlet path "/cmis" and URI "/app/cmis/json/r1" give "/json/r1"; the
		// query string is not part of the URI.
		return request.getRequestURI().substring(prefixLength);
	}

	private String getProxyBaseUrl(final HttpServletRequest request) {
		StringBuilder sb = new StringBuilder();
		sb.append(request.getScheme());
		sb.append("://");
		sb.append(request.getServerName());
		sb.append(':');
		sb.append(request.getServerPort());
		sb.append(request.getContextPath());
		sb.append(request.getServletPath());
		return sb.toString();
	}

	private boolean isAtomBinding(final String path) {
		// Matches "/atom" exactly or "/atom/..." so a path like "/atomx" is rejected.
		return path != null && ((supportCMIS_1_0() && (path.equals("/atom") || path.startsWith("/atom/")))
				|| (supportCMIS_1_1() && (path.equals("/1.1/atom") || path.startsWith("/1.1/atom/"))));
	}

	private boolean isBrowserBinding(final String path) {
		return path != null && ((supportCMIS_1_0() && (path.equals("/json") || path.startsWith("/json/")))
				|| (supportCMIS_1_1() && (path.equals("/1.1/json") || path.startsWith("/1.1/json/"))));
	}

	private boolean isWebServicesBinding(final String path) {
		return path != null
				&& ((supportCMIS_1_0() && path.startsWith("/services/")) || (supportCMIS_1_1() && path.startsWith("/1.1/services/")));
	}

	private boolean isWebServicesWsdl(final String method, final String path) {
		return ("GET".equals(method) && isWebServicesBinding(path)
				&& (path.endsWith("?wsdl") || path.endsWith("?core") || path.endsWith("?msg")));
	}

	private boolean checkPath(final String path) {
		// In read-only mode only the browser binding is reachable.
		return ((supportAtomPubBinding() && !readOnlyMode() && isAtomBinding(path))
				|| (supportBrowserBinding() && isBrowserBinding(path))
				|| (supportWebServicesBinding() && !readOnlyMode() && isWebServicesBinding(path)));
	}

	private boolean checkMethod(final String method) {
		// Compared case-sensitively; any other method, e.g. HEAD or OPTIONS, gets 400.
		if(!method.equals("GET") && !method.equals("POST") && !method.equals("PUT") && !method.equals("DELETE")) {
			return false;
		}		
		return true;
	}
	
	/**
	 * Send a CMIS compatible error.
	 * 
	 * @param request
	 * @param response
	 * @param message
	 * @throws IOException
	 */
	private void sendCMISProxyError(final HttpServletRequest request, final HttpServletResponse response,
			final String message) throws IOException {
		// Always 500; only the body format depends on the binding of the path.
		response.setStatus(HttpURLConnection.HTTP_INTERNAL_ERROR);
		response.setCharacterEncoding("UTF-8");

		PrintWriter pw = response.getWriter();
		String path = extractPath(request);
		if (isAtomBinding(path)) {
			response.setContentType("text/html; charset=utf-8");
			pw.print("<html><head><title>CMIS Proxy Error</title></head><body>");
			pw.print("<h1>HTTP Status 500 - <!--exception-->runtime<!--/exception--></h1>");
			pw.print(new StringBuilder("<p><!--message-->").append(message).append("<!--/message--></p>").toString());
			pw.println("</body></html>");
		} else if (isBrowserBinding(path)) {
			response.setContentType("application/json; charset=utf-8");
			pw.println(new StringBuilder("{\"exception\": \"runtime\", \"message\": \"").append(message).append("\"}")
					.toString());
		} else if (isWebServicesBinding(path)) {
			// The WSDL documents are not CMIS faults but must report the CMIS-proxy error
			if (request.getMethod().equals("GET")) {
				response.setContentType("text/plain; charset=utf-8");
				pw.println(message);
			} else {
				response.setContentType("text/xml; charset=utf-8");
				pw.println("<?xml version='1.0' encoding='UTF-8'?>");
				pw.println("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">");
				pw.println("<S:Body>");
				pw.println("<S:Fault>");
				pw.println("<faultcode>S:Server</faultcode>");
				pw.println(new StringBuilder("<faultstring>").append(message).append("</faultstring>").toString());
				pw.println("<detail>");
				pw.println("<cmisFault xmlns=\"http://docs.oasis-open.org/ns/cmis/messaging/200908/\">");
				pw.println("<type>runtime</type>");
				pw.println("<code>0</code>");
				pw.println(new StringBuilder("<message>").append(message).append("</message>").toString());
				pw.println("</cmisFault>");
				pw.println("</detail>");
				pw.println("</S:Fault>");
				pw.println("</S:Body>");
				pw.println("</S:Envelope>");
			}
		} else {
			response.setContentType("text/plain; charset=utf-8");
			pw.println(message);
		}

		pw.flush();
	}

	
	/**
	 * Repo name or key is safe if it is null (optional) or if it
	 * - has a length between 1 and 1024
	 * - contains no line breaks
	 * 
	 * @param s name or key
	 * @return true if safe, false otherwise
	 */
	private boolean checkNameOrKey(final String s) {
		if(s == null) {
			return true;
		} else if(s.length() < 1 || s.length() > 1024) {
			return false;
		} else if(s.indexOf('\n') > -1 || s.indexOf('\r') > -1) {
			return false;
		} else {
			return true;
		}
	}
	
	private String findEcmUrl(String repositoryUniqueName, String repositoryKey, String reqHost) throws ProtocolException, IOException {
		String ecmBaseUrl;
		
		ecmBaseUrl = getBaseUrlFromCache(repositoryUniqueName, reqHost);
		if (ecmBaseUrl != null) {
			LOG.debug("cache hit");
			return ecmBaseUrl;
		}

		LOG.debug("cache miss, asking SessionLookup");
		SessionLookup sessionLookup = new SessionLookup(getDestinationName(), null, null);
		ecmBaseUrl = sessionLookup.getEcmServerUrl().trim();
		if (ecmBaseUrl.endsWith("/")) {
			ecmBaseUrl = ecmBaseUrl.substring(0, ecmBaseUrl.length() - 2);
		}

		// Cut off the last path segment, e.g. ".../services/json" becomes ".../services"
		int x = ecmBaseUrl.lastIndexOf('/');
		// If the URL holds no '/', x is -1 and substring throws; service reports that as a
		// communication error.
		ecmBaseUrl = ecmBaseUrl.substring(0, x);

		// Without a repository name no probe request is made and the result is cached at once.
		if (repositoryUniqueName == null) {
			setBaseUrlToCache(repositoryUniqueName, reqHost, ecmBaseUrl);
			return ecmBaseUrl;
		} 
			
		// Check for a redirect on first connect
		URL url = new URL(ecmBaseUrl + "/json");
		LOG.debug("check for redirect on url=" + url.toExternalForm());
		HttpURLConnection conn = getConnection("GET", url);
		addNameAndKeyHeader(conn, repositoryUniqueName, repositoryKey);
		conn.connect();
		int responseCode = conn.getResponseCode();

		// Check for a redirect to a different host and keep this host for any
		// further requests
		URL newUrl = conn.getURL();
		LOG.debug("newUrl=" + newUrl + " from responseCode=" + responseCode);
		if (responseCode == 200 // only on OK
				&& !url.getHost().equals(newUrl.getHost()) // only if host has
															// changed
		) {
			// rewrite base URL (compare with code for existing connections)
			URL ecmBaseUrlAsURL = new URL(ecmBaseUrl);
			URL newEcmBaseUrl = new URL(ecmBaseUrlAsURL.getProtocol(), newUrl.getHost(), ecmBaseUrlAsURL.getPort(),
					ecmBaseUrlAsURL.getFile());
			if (LOG.isInfoEnabled()) {
				LOG.info("followed redirect, oldEcmBaseUrl=" + ecmBaseUrl + ", new=" + newEcmBaseUrl.toExternalForm());
			}

			ecmBaseUrl = newEcmBaseUrl.toExternalForm();
		}

		// Only a 200 is cached; for other codes the base URL is returned uncached, so the next
		// request probes again.
		if (responseCode == 200) {
			setBaseUrlToCache(repositoryUniqueName, reqHost, ecmBaseUrl);
		} else if (responseCode == 404) {
			LOG.warn("repository with unique name " + repositoryUniqueName + " not found");
		} else {
			LOG.error("requesting repository with unique name " + repositoryUniqueName + " returned: " + responseCode);
		}
		return ecmBaseUrl;
	}
	
	private static final boolean isFormUrlencodedContent(final HttpServletRequest request) {
		String contentType = request.getContentType();
		if (contentType != null && contentType.toLowerCase(Locale.ENGLISH).startsWith("application/x-www-form-urlencoded")) {
			return true;
		}

		return false;
	}

	/**
	 * Helper method to log attached exception if debug is on, and just the message if info is on.
	 * 
	 * @param message
	 */
	private static void logInfoOrDebugWithStacktrace(final String message) {
		if (LOG.isDebugEnabled()) {
			// The new Exception() only carries the caller's stack trace into the debug log.
			LOG.debug(message, new Exception());
		} else if (LOG.isInfoEnabled()) {
			LOG.info(message);
		}
	}
}
