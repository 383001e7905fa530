/*
 * Serializable request sent to a remote handler. It carries a numeric type code that selects the
 * operation, the parameters for it, the requesting host, and a version that lets sender and
 * handler check whether they are compatible.
 */
package com.sap.security.core.persistence.remote;

import java.io.Serializable;
import java.net.InetAddress;

public interface IRequest extends Serializable {
    /**
     * Current request format version, the value a handler can compare with getRequestVersion.
     */
    long VERSION = 3;
    /**
     * Type codes are offsets from the ping code and fall into groups: 1001 to 1015 for principal
     * and attribute queries, 2000 to 2002 for transactions, binding and commands, and 3000 to 3005
     * for data source metadata and properties.
     */
    int REQUEST_TYPE_PING = 1000;
    int REQUEST_TYPE_CHECK_CREDENTIALS = REQUEST_TYPE_PING + 1;
    int REQUEST_TYPE_GET_ATTRIBUTE_NAMES = REQUEST_TYPE_PING + 2;
    int REQUEST_TYPE_GET_ATTRIBUTE_NAMESPACES = REQUEST_TYPE_PING + 3;
    /**
     * For example, populating one databag is 1000 + 4 = 1004.
     */
    int REQUEST_TYPE_POPULATE_PRINCIPAL_DATABAG = REQUEST_TYPE_PING + 4;
    int REQUEST_TYPE_POPULATE_PRINCIPAL_DATABAG_SINGLE_ATTRIBUTE = REQUEST_TYPE_PING + 5;
    int REQUEST_TYPE_POPULATE_PRINCIPAL_DATABAGS = REQUEST_TYPE_PING + 6;
    int REQUEST_TYPE_PRINCIPAL_DATABAG_EXISTS = REQUEST_TYPE_PING + 7;
    int REQUEST_TYPE_SEARCH_PRINCIPAL_DATABAGS = REQUEST_TYPE_PING + 8;
    int REQUEST_TYPE_GET_DIRECT_PARENTS = REQUEST_TYPE_PING + 9;
    int REQUEST_TYPE_IS_ATTRIBUTE_MODIFIABLE = REQUEST_TYPE_PING + 10;
    int REQUEST_TYPE_IS_PRINCIPAL_MOFIFIABLE = REQUEST_TYPE_PING + 11;
    int REQUEST_TYPE_IS_PRINCIPAL_DELETEABLE = REQUEST_TYPE_PING + 12;
    int REQUEST_TYPE_GET__DATASOURCES_FOR_PRINCIPAL_CREATION = REQUEST_TYPE_PING + 13;
    int REQUEST_TYPE_GET__DATASOURCES_FOR_PRINCIPAL_SEARCH = REQUEST_TYPE_PING + 14;
    int REQUEST_TYPE_GET_MANDATORY_ATTRIBUTES = REQUEST_TYPE_PING + 15;
    int REQUEST_TYPE_EXECUTE_DISTRIBUTED_TRANSACTION = REQUEST_TYPE_PING + 1000;
    int REQUEST_TYPE_BIND = REQUEST_TYPE_PING + 1001;
    int REQUEST_TYPE_SEND_COMMAND = REQUEST_TYPE_PING + 1002;
    int REQUEST_TYPE_GET_DATASOURCE_META_DATA = REQUEST_TYPE_PING + 2000;
    int REQUEST_TYPE_GET_DATASOURCE_PROPERTY = REQUEST_TYPE_PING + 2001;
    int REQUEST_TYPE_SET_DATASOURCE_PROPERTY = REQUEST_TYPE_PING + 2002;
    int REQUEST_TYPE_GET_DATASOURCE_SPECIFIC_LOGON_ID = REQUEST_TYPE_PING + 2003;
    int REQUEST_TYPE_GET_DATASOURCE_DISPLAY_NAME = REQUEST_TYPE_PING + 2004;
    int REQUEST_TYPE_IS_RESPONSIBLE_FOR = REQUEST_TYPE_PING + 2005;

    /**
     * Returns the version of this request, used to check if the versions of a
     * sender (client) and a handler (server) are compatible.
     *
     * @return The version of this request.
     */
    long getRequestVersion();

    /**
     * Arguments of the request, to be read together with its request type.
     */
    Object[] getParameters();

    int getRequestType();

    /**
     * Host that sent the request, so the handler can tell where it came from.
     */
    java.net.InetAddress getRequestingHost();

}
