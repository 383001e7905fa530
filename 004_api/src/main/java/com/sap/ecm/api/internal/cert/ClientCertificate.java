package com.sap.ecm.api.internal.cert;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import com.sap.ecm.api.ServiceException;

/**
 * The client certificate with which this application authenticates at the document service over
 * HTTPS. It is read from the keystore named by the system property ecm.client.keystore (password
 * ecm.client.keystore.password, type ecm.client.keystore.type, default PKCS12).
 */
public class ClientCertificate {

	public static final String KEYSTORE = "ecm.client.keystore";
	public static final String KEYSTORE_PASSWORD = "ecm.client.keystore.password";
	public static final String KEYSTORE_TYPE = "ecm.client.keystore.type";

	/**
	 * @return a socket factory presenting the client certificate, or null if none is configured
	 *         (the JVM's default factory is used then)
	 */
	public SSLSocketFactory getSSLSocketFactory() {
		// An unset or empty property means no client certificate. Callers then use the JVM's
		// default socket factory.
		String file = System.getProperty(KEYSTORE);
		if (file == null || file.length() == 0) {
			return null;
		}
		// An unset password becomes an empty char array. The same array opens the keystore and
		// unlocks its keys.
		char[] password = System.getProperty(KEYSTORE_PASSWORD, "").toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance(System.getProperty(KEYSTORE_TYPE, "PKCS12"));
			InputStream in = new FileInputStream(file);
			try {
				ks.load(in, password);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext context = SSLContext.getInstance("TLS");
			// Only key managers are given. Null trust managers and a null random source leave
			// server checks and randomness to the JVM defaults.
			context.init(kmf.getKeyManagers(), null, null);
			return context.getSocketFactory();
		} catch (Exception e) {
			// Any failure, such as a missing file, a wrong password or an unknown keystore type,
			// becomes a ServiceException naming the file.
			throw new ServiceException("Cannot read the client certificate from " + file, e);
		}
	}
}
