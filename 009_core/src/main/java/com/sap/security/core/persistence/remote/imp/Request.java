/*
 * Carries a request type and a parameter array for a remote call, checks at construction that each
 * non-null parameter is serializable, and stamps version 3; the requesting host is left null by
 * this constructor.
 */
package com.sap.security.core.persistence.remote.imp;

import com.sap.security.core.persistence.remote.IRequest;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Remote request; new requests are created with request version 3.
 *
 */
public class Request implements IRequest {

    static final long serialVersionUID = -813181915469501506L;

    private Object[] mParameters;
    private int mRequestType;
    private long mRequestVersion;
    private InetAddress mRequestingHost;

    public long getRequestVersion() {
       return mRequestVersion;
    }

    public Request(int requestType,
        Object[] parameters) {

        // A null array is accepted as is, and null entries are skipped, so only a non-null object
        // that lacks Serializable raises IllegalArgumentException.
        if (parameters != null) {
            for (int i = 0; i < parameters.length; ++i) {
                if ((parameters[i] != null) && !(parameters[i] instanceof Serializable)) {
                    throw new IllegalArgumentException("Parameter object "+parameters[i].getClass().getName()+" doesn't implement java.io.Serializable");
                }
            }

        }

        mRequestVersion = 3;
        mRequestType = requestType;
        mRequestingHost = null;
        // The array is kept by reference, so later changes by the caller show through
        // getParameters.
        mParameters = parameters;
    }

    public Object[] getParameters() {
        return mParameters;
    }

    public int getRequestType() {
        return mRequestType;
    }

    public InetAddress getRequestingHost() {
        return mRequestingHost;
    }

}
