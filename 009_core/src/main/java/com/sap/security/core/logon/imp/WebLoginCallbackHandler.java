package com.sap.security.core.logon.imp;

import com.sap.engine.lib.security.PasswordChangeCallback;
import com.sap.security.api.UMFactory;
import com.sap.security.api.logon.WebCallback;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.imp.LogonUtils;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Callback handler for username/password authentication.
 */
public class WebLoginCallbackHandler implements CallbackHandler {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/logon/imp/WebLoginCallbackHandler.java#5 $ from $DateTime: 2013/01/15 14:31:21 $ ($Change: 26961 $)";
    private static Location trace = Location.getLocation("com.sap.engine.services.security.authentication.callbackhandler");

    private static final String BASIC_PREFIX = "Basic ";
    private static final String BASIC_SECURE_CONTENT = "<secure content>";
    private static final char BASIC_DELIMITER_SPACE = ' ';
    private static final char BASIC_DELIMITER_COLUMN = ':';

    /**
     * Read once at class initialization and shared by all instances. When true, checkCredentials
     * skips the salt check and getParamFromRequest uses plain getParameter.
     */
    private static boolean allowAutoLogon = UMFactory.getProperties().getBoolean("ume.logon.userpwd_automatic_logon", true);

    /**
     * Password value
     */
    private char[] pwd = null;

    /**
     * Password change new psassword value
     */
    private char[] newPassword = null;

    /**
     * Password change confirm new psassword value
     */
    private char[] confirmNewPassword = null;

    /**
     * User ID
     */
    private String userID = null;
    /**
     * The Servlet/if request
     */
    HttpServletRequest req;
    /**
     * The Servlet/if response
     */
    HttpServletResponse resp;

    /**
     * Query string of the request.
     */
    private String queryStr;

    /**
     * State variables for checking xsrf. Used by the PasswordChangeCallback to check for their status of the XSRF check. 
     * Note: SAP Note 1441999
     */
    private boolean xsrfCheckSuccess = true;
    private boolean passwordChangeCallbackHandled = false;

    public WebLoginCallbackHandler(HttpServletRequest req, HttpServletResponse resp) {
        this.req = req;
        this.resp = resp;
        // This must be set before the getParamFromRequest calls below, which use it to tell query
        // values from body values.
        queryStr = req.getQueryString();

        if (trace.beDebug()) {
            trace.debugT("Value of property  ume.logon.userpwd_automatic_logon  is: " + allowAutoLogon);
        }

        // read change password params
        String oldPassword = getParamFromRequest("oldPassword");
        // j_password serves as the new password in a change form and as the login password
        // otherwise.
        String newPasswordString = getParamFromRequest("j_password");
        String confirmNewPasswordString = getParamFromRequest("confirmNewPassword");

        //check if the expected parameter is non-empty
        //the other two being only read if non-empty
        if (oldPassword != null && !oldPassword.equals("") && newPasswordString != null && confirmNewPasswordString != null
                && !(UMFactory.getProperties().getBoolean("ume.logon.post_parameters_only", false) && !"POST".equals(req.getMethod()))) {
            // The old password becomes pwd here, so the j_password read further down is skipped
            // and j_password is treated only as the new password.
            pwd = oldPassword.toCharArray();
            newPassword = newPasswordString.toCharArray();
            confirmNewPassword = confirmNewPasswordString.toCharArray();
        }

        // reading uid/pwd from request
        // if ume.logon.post_parameters_only property is true, then read user and password from post parameters only
        if (UMFactory.getProperties().getBoolean("ume.logon.post_parameters_only", false) && !"POST".equals(req.getMethod())) {
            // trying to use ume.logon.post_parameters_only but the request is not POST, so do nothing for now.
            trace.infoT("WebLoginCallbackHandler", "ume.logon.post_parameters_only enabled, but not a POST request.");

        } else {

            // UAP specific defaults
            userID = getParamFromRequest("j_user");
            if (pwd == null && null != req.getParameter("j_password")) {
                pwd = req.getParameter("j_password").toCharArray();
            }

            // Defaults
            if (userID == null) {
                // Request attributes are used only when no j_user parameter was found, and the
                // password from them only when pwd is still unset.
                userID = (String) req.getAttribute("j_user");
                if (pwd == null && null != req.getAttribute("j_password")) {
                    pwd = ((String) req.getAttribute("j_password")).toCharArray();
                }
            }
        }

        // basic auth - overrides UAP specific and Defaults
        String[] uidpw = parseUidPwFromAuthHeader(req.getHeader("Authorization"));
        // A Basic header always replaces the user ID, but its password is used only when no
        // password was found in the request.
        if (uidpw != null) {
            userID = uidpw[0];
            if (pwd == null) {
                pwd = uidpw[1].toCharArray();
            }
        }

    }

    /**
     * There is no request or response here, so a WebCallback receives null for both.
     */
    public WebLoginCallbackHandler(String userID, char[] pwd) {
        this.pwd = pwd;
        this.userID = userID;
    }

    /**
     * Acquire the source data and call for field initialization
     * 
     * @param callbacks The password, request, response, username
     * @throws IOException
     */
    public void handle(Callback[] callbacks) throws IOException {
        final String METHOD_NAME = "handle(Callback[])";

        if (trace.bePath()) {
            trace.entering(METHOD_NAME);
        }

        if (trace.beDebug()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Callback handler login parameters status before processing the callback(s): ");
            buf.append("userID -> " + (userID == null || userID.length() == 0 ? "null, " : "not null, "));
            buf.append("pwd -> " + (pwd == null || pwd.length == 0 ? "null, " : "not null, "));
            buf.append("newPassword -> " + (newPassword == null || newPassword.length == 0 ? "null, " : "not null, "));
            buf.append("confirmNewPassword -> " + (confirmNewPassword == null || confirmNewPassword.length == 0 ? "null." : "not null."));
            trace.debugT(METHOD_NAME, buf.toString());
        }

        // Callbacks are filled in array order, and this order decides which PasswordChangeCallback
        // gets the new password and which gets the confirmation.
        for (int i = 0; i < callbacks.length; i++) {
            handle(callbacks[i]);
        }

    }

    /**
     * Handles one Callback at a time and fills it with the required parameters.
     * 
     * @param callback Acquired source data
     */
    protected void handle(Callback callback) {
        final String METHOD_NAME = "handle(Callback)";

        if (trace.bePath()) {
            trace.entering(METHOD_NAME, new String[] { callback.getClass().getName() });
        }

        // PasswordChangeCallback is tested before PasswordCallback because it is also a
        // PasswordCallback (see the cast below); in the other order, the password-change branch
        // would never be reached.
        if (callback instanceof PasswordChangeCallback) {
            if (checkCredentials()) {

                PasswordChangeCallback pwdChangeCallback = (PasswordChangeCallback) callback;

                // Per handler instance, the first PasswordChangeCallback receives the new password
                // and every later one receives the confirmation, so callers must pass them in that
                // order.
                if (!passwordChangeCallbackHandled) {
                    // this is the new password as entered in the form
                    if (trace.beDebug()) {
                        trace.debugT(METHOD_NAME, "Setting new password in the PasswordChangeCallback.");
                    }
                    ((PasswordCallback) pwdChangeCallback).setPassword(newPassword);

                    // from now on, the confirmed password has to be set
                    passwordChangeCallbackHandled = true;
                } else {
                    // this is the confirmed new password
                    if (trace.beDebug()) {
                        trace.debugT(METHOD_NAME, "Setting confirm new password in the PasswordChangeCallback.");
                    }
                    ((PasswordCallback) pwdChangeCallback).setPassword(confirmNewPassword);
                }
            } else {
                // When the check fails, the callback is left untouched rather than rejected.
                if (trace.beDebug()) {
                    trace.debugT(METHOD_NAME, "XSRF check failed, PasswordChangeCallback is not updated.");
                }
            }
        } else if (callback instanceof PasswordCallback) {
            // set the required data in the Password and Name Callbacks
            if (checkCredentials()) {

                PasswordCallback pwdcb = (PasswordCallback) callback;

                if (trace.beDebug()) {
                    trace.debugT(METHOD_NAME, "Setting password in the PasswordCallback.");
                }
                pwdcb.setPassword(pwd);
            } else {
                if (trace.beDebug()) {
                    trace.debugT(METHOD_NAME, "XSRF check failed, PasswordCallback is not updated.");
                }
            }
        } else if (callback instanceof NameCallback) {
            if (checkCredentials()) {

                NameCallback ncb = (NameCallback) callback;

                if (trace.beDebug()) {
                    trace.debugT(METHOD_NAME, "Setting username in the NameCallback.");
                }
                ncb.setName(userID);
            } else {
                if (trace.beDebug()) {
                    trace.debugT(METHOD_NAME, "XSRF check failed, NameCallback is not updated.");
                }
            }
        } else if (callback instanceof WebCallback) {

            if (checkCredentials()) {
                WebCallback wcb = (WebCallback) callback;
                if (trace.beDebug()) {
                    trace.debugT(METHOD_NAME, "Setting request, response, username and password in the WebCallback.");
                }
                wcb.setRequest(req);
                wcb.setResponse(resp);
                wcb.setPassword(pwd);
                wcb.setUser(userID);
            } else {
                if (trace.beDebug()) {
                    trace.debugT(METHOD_NAME, "XSRF check failed, WebCallback is not updated.");
                }
            }
        } else {
            // Unknown callback types are only traced. No UnsupportedCallbackException is thrown,
            // so the login module sees an unfilled callback.
            trace.warningT(METHOD_NAME, "Callback " + callback + " not handled.");
        }

    }

    /**
     * Checks current credenials for possible changes and checks for xsrf issues.
     * Note: SAP Note 1441999
     * 
     * @return <code>true</code> if the xsrc check was successful and <coded>false</code> otherwise.
     */
    private boolean checkCredentials() {
        final String METHOD_NAME = "checkCredentials";

        if (trace.bePath()) {
            trace.entering(METHOD_NAME);
        }

        // this property has a default value of "true"
        if (allowAutoLogon) {
            if (trace.bePath()) {
                trace.exiting(METHOD_NAME, "true");
            }
            // With automatic logon allowed, every callback is filled without any salt check.
            return true;
        }

        // if already failed, return false
        if (!xsrfCheckSuccess) {
            // A failed check is final for this handler, because the credentials were already
            // cleared.
            if (trace.bePath()) {
                trace.exiting(METHOD_NAME, "false");
            }
            return false;
        }

        // only check if the salt is wrong, if there are credentials
        if (userID != null) {
            // compareSalt caches its result in a request attribute, so several callbacks or
            // handlers in one request compute the salt only once.
            if (!compareSalt()) {
                if (trace.beWarning()) {
                    trace.warningT("Unable to log on user {0} due to wrong salt value. See SAP Note 1441999 for more information", new Object[] { userID });
                }
                // The credentials are cleared, and xsrfCheckSuccess stays false, so no later
                // callback on this handler can receive them.
                userID = null;
                pwd = null;
                confirmNewPassword = null;
                xsrfCheckSuccess = false;
                if (trace.bePath()) {
                    trace.exiting(METHOD_NAME, "false");
                }
                return false;
            }
        } else {
            // Without a user ID there is nothing to log on, so the check passes.
            if (trace.beDebug()) {
                trace.debugT("No username supplied, no need to evaluate xsrf.", new Object[] { userID });
            }
        }
        if (trace.bePath()) {
            trace.exiting(METHOD_NAME, "true");
        }
        return true;
    }

    /**
     * Checks the xsrf token for validity.
     * Note: SAP Note 1441999.
     * 
     * @return <code>true</code> if the XSRF check is successful and false otherwise.
     * This method sets an attribute "com.sap.engine.security.authentication.salt_check" to true if the XSRF check was successful
     * and the value of the attribute is <code>false</code> otherwise.
     */
    private boolean compareSalt() {
        final String METHOD_NAME = "compareSalt";

        if (trace.bePath()) {
            trace.entering(METHOD_NAME);
        }

        // has the check already been done for this request
        Object o = req.getAttribute("com.sap.engine.security.authentication.salt_check");

        // The result of an earlier check in the same request is reused, even if another handler
        // instance computed it.
        if (o instanceof Boolean) {
            Boolean b = (Boolean) o;
            if (trace.beDebug()) {
                trace.debugT(METHOD_NAME, "Found salt_check request attribute with value: " + b);
            }
            if (trace.bePath()) {
                trace.exiting(METHOD_NAME, b.toString());
            }
            return b;
        }
        byte[] digested = null;
        try {
            // The expected salt is derived from the cookie. Any failure here is cached as false,
            // so the whole request fails the check.
            String digestedStr = LogonUtils.generateXSRFSalt(LogonUtils.getEnhancedURLDecryptedFromCookie(req));
            digested = digestedStr.getBytes();
        } catch (Exception e) {
            trace.traceThrowableT(Severity.ERROR, METHOD_NAME, "Error generating xsrf salt for comparison based on the OUC cookie.", e);
            req.setAttribute("com.sap.engine.security.authentication.salt_check", Boolean.FALSE);
            if (trace.bePath()) {
                trace.exiting(METHOD_NAME, "false");
            }
            return false;
        }
        String salt = null;
        // A request attribute takes precedence over a request parameter of the same name.
        if (req.getAttribute("j_salt") != null) {
            salt = (String) req.getAttribute("j_salt");
            trace.debugT(METHOD_NAME, "XSRF param found in request attribute.");
        } else if (req.getParameter("j_salt") != null) {
            salt = req.getParameter("j_salt");
            trace.debugT(METHOD_NAME, "XSRF param found in request parameter.");
        }

        // Only whether a token arrived is traced, never its value or the generated one.
        if (trace.beDebug()) {
            // token values are not written to the trace
            trace.debugT(METHOD_NAME, "Received xsrf token with value: " + (salt == null ? "null" : "<secure content>"));
            trace.debugT(METHOD_NAME, "The generated xsrf salt  value: <secure content>");
        }
        // A missing salt always fails. Both sides are compared as bytes in the platform default
        // charset.
        if (salt != null && Arrays.equals(digested, salt.getBytes())) {
            if (trace.beInfo()) {
                trace.infoT(METHOD_NAME, "XSRF salt verified successfully.");
            }
            req.setAttribute("com.sap.engine.security.authentication.salt_check", Boolean.TRUE);
            if (trace.bePath()) {
                trace.exiting(METHOD_NAME, "true");
            }
            return true;
        } else {
            if (trace.beDebug()) {
                if (salt != null) {
                    trace.debugT(METHOD_NAME, "Wrong xsrf salt value - salt calculated and salt received are different. "
                            + (userID == null ? "" : "User: " + userID) + ". See note 1441999.");
                } else {
                    trace.debugT(METHOD_NAME, "No xsrf salt received. " + (userID == null ? "" : "User: " + userID) + ". See note 1441999.");
                }
            }
            if (trace.beWarning()) {
                trace.warningT(METHOD_NAME, "XSRF salt verification failed.");
            }
            req.setAttribute("com.sap.engine.security.authentication.salt_check", Boolean.FALSE);
            if (trace.bePath()) {
                trace.exiting(METHOD_NAME, "false");
            }
            return false;
        }
    }

    /**
     * Reads a parameter from the request and returns it.
     * 
     * @param param The name of the parameter
     * @return The relevant value for the parameter String or null if there is no value
     */
    private String getParamFromRequest(String param) {
        final String METHOD_NAME = "getParamFromRequest";

        if (trace.bePath()) {
            trace.entering(METHOD_NAME, new String[] { param });
        }

        // With automatic logon, the first value is taken regardless of whether it came from the
        // query or the body.
        if (allowAutoLogon) {
            String value = req.getParameter(param);
            if (trace.beDebug()) {
                trace.debugT("Automatic logon property is true, just get parameter {0} with reqest.getParameter().", new String[] { param });
                if (value == null || value.length() == 0) {
                    trace.debugT(METHOD_NAME, "Parameter " + param + " is null.");
                } else {
                    trace.debugT(METHOD_NAME, "Parameter " + param + " is not null.");
                }
            }
            return value;
        }

        // Under the servlet rules, query-string values are listed before body values.
        String[] parVals = req.getParameterValues(param);
        if (parVals == null || parVals.length == 0) {
            if (trace.beDebug()) {
                trace.debugT("Parameter {0} was not found in request, return null.", new String[] { param });
            }
            return null;
        }

        // if there is a query string available, then try to determine whether the parameter comes from the POST body
        if (queryStr != null && queryStr.indexOf(param) != -1) {
            // parameter found in query string

            if (req.getMethod().equalsIgnoreCase("post") && req.getContentLength() > 0) {
                // post method and non empty body in the request -> then there is a change that this parameter is from the entity body
                for (int i = 0; i < parVals.length; i++) {

                    // check if the query string "param=value" pattern can b found
                    if (queryStr.indexOf(param + "=" + parVals[i]) == -1) {
                        // not a query string parameter, choose this one
                        if (trace.beDebug()) {
                            trace.debugT("Parameter {0} found in \"post\" body and will be used.", new String[] { param });

                            if (parVals[i] == null || parVals[i].length() == 0) {
                                trace.debugT(METHOD_NAME, "Parameter " + param + " is null.");
                            } else {
                                trace.debugT(METHOD_NAME, "Parameter " + param + " is not null.");
                            }
                        }

                        // A POST with a body may carry the same name in both the query and the
                        // body. Any value whose exact "param=value" text is absent from the query
                        // is taken as the body value. Example: query "j_user=a", body "j_user=b"
                        // gives values [a, b]; "j_user=b" is not in the query, so b is returned.
                        return parVals[i];
                    }
                }
            }
            // given parameter not found anywhere else, just return the first occurrence
            if (trace.beDebug()) {
                trace.debugT("Parameter {0} found in \"get\" query and will be used.", new String[] { param });

                if (parVals[0] == null || parVals[0].length() == 0) {
                    trace.debugT(METHOD_NAME, "Parameter " + param + " is null.");
                } else {
                    trace.debugT(METHOD_NAME, "Parameter " + param + " is not null.");
                }
            }

            // No body value could be told apart, so the first value is used, which comes from the
            // query string.
            return parVals[0];
        }

        // else: the parameter not found in query string, return first value
        if (trace.beDebug()) {
            trace.debugT("Parameter {0} was found in \"post\" body and will be used.", new String[] { param });

            if (parVals[0] == null || parVals[0].length() == 0) {
                trace.debugT(METHOD_NAME, "Parameter " + param + " is null.");
            } else {
                trace.debugT(METHOD_NAME, "Parameter " + param + " is not null.");
            }
        }

        // The name is not in the query string, so every value came from the body and the first one
        // is used.
        return parVals[0];

    }

    /**
     * Returns an array with two values. First value is userID and second is password.
     * If Authorization header is missing, null is returned.
     * 
     * @param authorization is the Authorization header content
     * @return An array containing userID (as first value) and password (as second value).
     * Returns a null value if there is no Authorization header.
     */
    private String[] parseUidPwFromAuthHeader(String authorization) {
        final String METHOD_NAME = "parseUidPwFromAuthHeader";

        if (trace.bePath()) {
            // The trace gets the masked form, so the password never reaches the entry trace.
            trace.entering(METHOD_NAME, new String[] { getDecodedBasicHeaderWithHiddenPass(authorization) });
        }

        if (authorization == null) {
            if (trace.beDebug()) {
                trace.debugT(METHOD_NAME, "No \"Authorization\" header in request, return null.");
            }
            return null;
        }
        int startAuthSub = authorization.indexOf(BASIC_DELIMITER_SPACE);
        // A header with no space, or one that starts with a space, is not parsed.
        if (startAuthSub <= 0) {
            if (trace.beDebug()) {
                trace.debugT(METHOD_NAME, "Malformed \"Authorization\" header in request, return null.");
            }
            return null;
        }
        String method = authorization.substring(0, startAuthSub);

        // The scheme name is matched case-sensitively here, so "basic" yields null.
        if ("Basic".equals(method)) {
            if (trace.beDebug()) {
                trace.debugT(METHOD_NAME, "\"Authorization\" header with method \"Basic\" found in request.");
            }
            String[] credentials = new String[2];

            // The decoded text is "user:password" split at the first colon, so the password may
            // contain colons and the user may not. Example: "user1:pa:ss" gives ["user1",
            // "pa:ss"].
            String userpass = authorization.substring(authorization.indexOf(BASIC_DELIMITER_SPACE) + 1);
            userpass = new String(Base64.decode(userpass));
            credentials[0] = userpass.substring(0, userpass.indexOf(BASIC_DELIMITER_COLUMN));
            credentials[1] = userpass.substring(userpass.indexOf(BASIC_DELIMITER_COLUMN) + 1);

            if (trace.beDebug()) {
                trace.debugT(METHOD_NAME, "Successfully parsed credentials from \"Authorization\" header.");
            }

            return credentials;
        } else {
            return null;
        }
    }

    /**
     * Parses a value of an Authorization: Basic header and replaces a password from the complete String.
     * It should be called when logging the header output to prevent having the password in trace file.
     *
     * <P> The method does not throw any exception if the method was not Basic,
     * so it can be called with any value of the header.
     *
     * @param authzHeader
     * @return The Authorization header value if it is not Basic header or with a removed password otherwise
     */
    public static String getDecodedBasicHeaderWithHiddenPass(String authzHeader) {
        if (authzHeader == null) {
            return null;
        }

        // extract method
        String basic = authzHeader.substring(0, authzHeader.indexOf(BASIC_DELIMITER_SPACE) + 1);
        // The prefix keeps its trailing space. If the header has no space at all, the prefix is
        // empty and the header is returned unchanged.
        if (!BASIC_PREFIX.equalsIgnoreCase(basic)) {
            return authzHeader;
        }

        // for basic only
        try {
            String value = authzHeader.substring(authzHeader.indexOf(BASIC_DELIMITER_SPACE) + 1);
            value = new String(Base64.decode(value));

            // The user part keeps its trailing colon, so "user1:secret" becomes "Basic
            // user1:<secure content>". With no colon, the user part is empty.
            String user = value.substring(0, value.indexOf(BASIC_DELIMITER_COLUMN) + 1);

            return BASIC_PREFIX + user + BASIC_SECURE_CONTENT;
        } catch (Exception e) {
            // If decoding fails, the whole credential is masked.
            return BASIC_PREFIX + BASIC_SECURE_CONTENT;
        }
    }

}
