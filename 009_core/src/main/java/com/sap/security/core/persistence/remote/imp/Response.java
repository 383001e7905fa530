/*
 * Holds the outcome of a remote request, tagged with its request type: either a serializable
 * result, which getResult returns, or an exception, which getResult rethrows.
 */
package com.sap.security.core.persistence.remote.imp;

import com.sap.security.core.persistence.remote.IResponse;

import java.io.Serializable;
import java.net.InetAddress;

public class Response implements IResponse {

    static final long serialVersionUID = 1072869785090765856L;
    private int mRequestType;
    private Exception mError;
    private Object mResult;
    private InetAddress mRespondingHost;

    public Response(int requestType,
        Object result) {

        if ((result != null) && !(result instanceof Serializable)) {
            throw new IllegalArgumentException("Parameter object "+result.getClass().getName()+" doesn't implement java.io.Serializable");
        }

        mRespondingHost = null;

        // An Exception result is stored as the error and leaves mResult null, so it never comes
        // back as a value.
        if (result instanceof Exception) {
            mError = (Exception)result;
        }
        else {
            mResult = result;
        }

        mRequestType = requestType;
    }

    public int getRequestType() {
        return mRequestType;
    }



    public Object getResult()
        throws Exception {
        // For example, new Response(t, new IOException()) makes this call throw that IOException
        // instead of returning.
        if (mError != null) {
            throw mError;
        }
        else {
            return mResult;
        }
    }

    public InetAddress getRespondingHost() {
        return mRespondingHost;
    }



}
