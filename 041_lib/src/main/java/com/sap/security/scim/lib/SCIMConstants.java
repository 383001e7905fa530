/*
 * Holds shared constants for building SCIM requests: endpoint path segments, HTTP methods, status
 * codes with their display text, filter operator tokens and query parameter names. Only
 * RESPONSE_CODE_MESSAGES needs setup, which the static block does once at class load.
 */
package com.sap.security.scim.lib;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SCIMConstants
{
    public static final String SCIM_USER_SCHEMA = "urn:scim:schemas:core:1.0";
    /**
     * Sent as Content-Type on every request by SCIMRequestor.doRequest.
     */
    public static final String JSON_CONTENT_TYPE = "application/json";
    /**
     * Charset name passed to URLEncoder when the read requestor encodes query values, and used for
     * the request and response bodies.
     */
    public static final String CHARSET_UTF8 = "UTF-8";

    // SCIM Endpoint values
    public static final String SCIM_ENDPOINT_USERS = "Users";
    /**
     * Endpoint values are path segments appended after the base URL, which SCIMRequestor always
     * ends with a slash.
     */
    public static final String SCIM_ENDPOINT_GROUPS = "Groups";
    public static final String SCIM_ENDPOINT_SERVICE_PROVIDER_CONFIGS = "ServiceProviderConfigs";
    public static final String SCIM_ENDPOINT_SCHEMAS = "Schemas";
    public static final String SCIM_ENDPOINT_BUILK = "Bulk";

    // Http Operation values
    public static final String HTTP_REQUEST_METHOD_GET = "GET";
    public static final String HTTP_REQUEST_METHOD_POST = "POST";
    public static final String HTTP_REQUEST_METHOD_PUT = "PUT";
    public static final String HTTP_REQUEST_METHOD_PATCH = "PATCH";
    public static final String HTTP_REQUEST_METHOD_DELETE = "DELETE";

    // SCIM Response Code
    public static final int RESPONSE_CODE_BAD_REQUEST = 400;
    public static final int RESPONSE_CODE_UNAUTHORIZED = 401;
    public static final int RESPONSE_CODE_FORBIDDEN = 403;
    public static final int RESPONSE_CODE_NOT_FOUND = 404;
    public static final int RESPONSE_CODE_CONFLICT = 409;
    public static final int RESPONSE_CODE_PRECONDITION_FAILED = 412;
    public static final int RESPONSE_CODE_REQUEST_ENTITY_TOO_LARGE = 413;
    public static final int RESPONSE_CODE_INTERNAL_SERVER_ERROR = 500;
    public static final int RESPONSE_CODE_NOT_IMPLEMENTED = 501;

    /**
     * Maps each status code above to its text, e.g. 404 to "404 NOT FOUND"; a code not listed,
     * such as 200, gives null from get.
     */
    public static final Map<Integer, String> RESPONSE_CODE_MESSAGES;
    static
    {
        Map<Integer, String> responseCodes = new HashMap<Integer, String>();

        responseCodes.put(RESPONSE_CODE_BAD_REQUEST, "400 BAD REQUEST");
        responseCodes.put(RESPONSE_CODE_UNAUTHORIZED, "401 UNAUTHORIZED");
        responseCodes.put(RESPONSE_CODE_FORBIDDEN, "403 FORBIDDEN");
        responseCodes.put(RESPONSE_CODE_NOT_FOUND, "404 NOT FOUND");
        responseCodes.put(RESPONSE_CODE_CONFLICT, "409 CONFLICT");
        responseCodes.put(RESPONSE_CODE_PRECONDITION_FAILED, "412 PRECONDITION FAILED");
        responseCodes.put(RESPONSE_CODE_REQUEST_ENTITY_TOO_LARGE, "413 REQUEST ENTITY TOO LARGE");
        responseCodes.put(RESPONSE_CODE_INTERNAL_SERVER_ERROR, "500 INTERNAL SERVER ERROR");
        responseCodes.put(RESPONSE_CODE_NOT_IMPLEMENTED, "501 NOT IMPLEMENTED");

        // The unmodifiable view makes put or remove throw UnsupportedOperationException, so no
        // caller can alter the shared map.
        RESPONSE_CODE_MESSAGES = Collections.unmodifiableMap(responseCodes);
    }

    // Filtering types
    public static final String SCIM_FILTERING_ATTRIBUTE_OPERATOR_EQUAL = "eq";
    /**
     * Attribute operators compare an attribute with a value in a SCIM filter; pr tests presence
     * and takes no value.
     */
    public static final String SCIM_FILTERING_ATTRIBUTE_OPERATOR_CONTAINS = "co";
    public static final String SCIM_FILTERING_ATTRIBUTE_OPERATOR_STARTS_WITH = "sw";
    public static final String SCIM_FILTERING_ATTRIBUTE_OPERATOR_PRESENT = "pr";
    public static final String SCIM_FILTERING_ATTRIBUTE_OPERATOR_GREATER_THAN = "gt";
    public static final String SCIM_FILTERING_ATTRIBUTE_OPERATOR_GREATER_THAN_OR_EQUAL = "ge";
    public static final String SCIM_FILTERING_ATTRIBUTE_OPERATOR_LESS_THAN = "lt";
    public static final String SCIM_FILTERING_ATTRIBUTE_OPERATOR_LESS_THAN_OR_EQUAL = "le";

    /**
     * Logical operators join two filter expressions.
     */
    public static final String SCIM_FILTERING_LOGICAL_OPERATOR_AND = "and";
    public static final String SCIM_FILTERING_LOGICAL_OPERATOR_OR = "or";

    // Query parameter keys
    public static final String SORT_BY_KEY = "sortBy";
    /**
     * SCIMReadUserRequestor writes the filter and attributes parameters as literals with the same
     * spellings.
     */
    public static final String SORT_ORDER_KEY = "sortOrder";
    public static final String FILTER_KEY = "filter";
    public static final String ATTRIBUTES_KEY = "attributes";

}
