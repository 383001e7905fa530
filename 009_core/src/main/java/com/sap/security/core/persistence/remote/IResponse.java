/*
 * Serializable reply that echoes the request type; getResult may throw rather than return a value.
 */
package com.sap.security.core.persistence.remote;

import java.io.Serializable;
import java.net.InetAddress;

public interface IResponse extends Serializable {
    int getRequestType();

    Object getResult() throws Exception;

    java.net.InetAddress getRespondingHost();

}
