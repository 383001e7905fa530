package com.sap.security.core.persistence.remote;

import java.io.ObjectInputFilter;

public interface ICommunicationInterface {
    /**
     * The classes a request or response read from a peer may hold: the user management's own
     * (requests, responses, principal databags, collections, search criteria, transactions and
     * exceptions), the JDK's values, collections and exceptions, and certificates (read back as
     * the X.509 certificates of the JDK's or the IAIK provider); any other class is refused before
     * an object of it is made.
     */
    ObjectInputFilter MESSAGE_FILTER = ObjectInputFilter.Config.createFilter(
        "com.sap.**;java.lang.*;java.util.*;java.math.*;java.io.*;java.net.Inet*;java.sql.*;"
        + "java.security.*;java.security.cert.*;sun.security.x509.X509CertImpl;iaik.x509.X509Certificate;"
        + "javax.naming.**;!*");

    /**
     * Sends a request and waits for its response, with the time limit given in timeOut.
     */
    IResponse send(IRequest request, long timeOut) throws CommunicationException;
    void shutdown() throws CommunicationException;
}
