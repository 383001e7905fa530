package com.sap.security.core.securitypolicy.assertions.jaas;

import com.sap.engine.lib.security.http.HttpCallback;
import com.sap.engine.lib.security.http.HttpGetterCallback;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the certificate callback of a client certificate login module with the certificate chain
 * of the signer of a message, in place of the chain of an SSL client. Other values of the HTTP
 * request are not available and stay unset.
 */
public class ClientCertCallbackHandler implements CallbackHandler {

	private final X509Certificate[] certificateChain;

	public ClientCertCallbackHandler(X509Certificate[] certificateChain) {
		this.certificateChain = certificateChain;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof HttpGetterCallback) {
				HttpGetterCallback callback = (HttpGetterCallback) callbacks[i];
				// Only the CERTIFICATE type is answered. Other getter types are left without a
				// value and raise no error.
				if (callback.getType() == HttpCallback.CERTIFICATE) {
					callback.setValue(certificateChain);
				}
			} else {
				// Any other kind of callback fails the whole handle call. Values already set on
				// earlier callbacks stay set.
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
	}
}
