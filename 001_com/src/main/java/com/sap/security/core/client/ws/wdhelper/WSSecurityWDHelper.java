/*
 * Looks up a destination service and a keystore manager through JNDI when constructed, then uses
 * them for three jobs: reading the URL of a named HTTP destination, building a
 * DeployableAuthenticationContext, and pointing an HTTP transport at a new endpoint. Only the
 * constructor throws. The other methods log failures to the security category and then return null
 * or leave the transport unchanged. Each method logs its entry and exit on the class's location.
 */
package com.sap.security.core.client.ws.wdhelper;

import com.sap.engine.interfaces.keystore.KeystoreManager;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.ClientProtocolException;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.soapbinding.HTTPTransportInterface;
import com.sap.security.core.client.ws.DeployableAuthenticationContext;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.util0.IDMessage;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Properties;

import javax.naming.InitialContext;

public class WSSecurityWDHelper {

	private static final Location LOCATION = Location.getLocation((WSSecurityWDHelper.wdHelperClass == null ? (WSSecurityWDHelper.wdHelperClass = classForName("com.sap.security.core.client.ws.wdhelper.WSSecurityWDHelper")) : WSSecurityWDHelper.wdHelperClass));
	private static final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/SecurityProtocol");

	private DestinationService dstService = null;
	private KeystoreManager keystoreManager = null;
	static Class wdHelperClass;

	public WSSecurityWDHelper() throws ClientProtocolException {
		String method = "WSSecurityWDHelper";
		LOCATION.entering("WSSecurityWDHelper");
		// The context class loader is switched to this class's loader for the lookups and restored
		// in finally, so the calling thread gets its own loader back whether or not the lookups
		// succeed.
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try {
			Properties prop = new Properties();
			prop.put("java.naming.factory.initial", "com.sap.engine.services.jndi.InitialContextFactoryImpl");
			InitialContext ctx = new InitialContext(prop);
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			// If either lookup fails, the error is logged and rethrown as a
			// ClientProtocolException carrying the formatted message.
			dstService = (DestinationService) ctx.lookup("tc~sec~destinations~service~local");
			keystoreManager = (KeystoreManager) ctx.lookup("keystore");
		} catch (Exception e) {
			IDMessage message = WSSecurityWDHelperMessage.ID0000_ERROR_INITIALIZING_WDHELPER.create(e.getClass().getName(), e.getMessage());
			message.log(Severity.ERROR, CATEGORY, LOCATION, "WSSecurityWDHelper");
			throw new ClientProtocolException(message.format());
		} finally {
			Thread.currentThread().setContextClassLoader(cl);
			LOCATION.exiting();
		}
		
	}

	public String getDestinationUrl(String destinationName) {
		String method="getDestinationUrl";
		  LOCATION.entering("getDestinationUrl");
		String result = null;
		try {
			// Exceptions are logged and swallowed, so null means either a failed lookup or a
			// destination that has no URL property.
			result = dstService.getDestination("HTTP", destinationName).getDestinationProperties().getProperty("URL");
		} catch (Exception ex) {
			WSSecurityWDHelperMessage.ID0100_ERROR_READING_DESTINATION.create(destinationName, ex.getClass().getName(), ex.getMessage()).log(Severity.ERROR, CATEGORY, LOCATION, "getDestinationUrl");
		} finally {
			LOCATION.exiting();
		}
		return result;
	}

	public DeployableAuthenticationContext getDeployableAuthenticationContext(PropertyContext authenticationFeatureContext) {
		String method="getDeployableAuthenticationContext";
		  LOCATION.entering("getDeployableAuthenticationContext");
		DeployableAuthenticationContext result = null;
		try {
			// Both services come from the constructor; when either is null, this exception takes
			// the same logging path and the method returns null.
			if (dstService == null || keystoreManager == null) {
				throw new Exception("Either destination service or keystore manager is not available.");
			}
			result = new DeployableAuthenticationContext(dstService, keystoreManager, authenticationFeatureContext, true);
		} catch (Exception ex) {
			WSSecurityWDHelperMessage.ID0200_ERROR_CREATING_AUTH_CONTEXT.create(ex.getClass().getName(), ex.getMessage()).log(Severity.ERROR, CATEGORY, LOCATION, "getDeployableAuthenticationContext");
		} finally {
			LOCATION.exiting();
		}
		return result;
	}

	public void setHTTPEndpoint(String destinationUrl, PropertyContext ctx) {
		String method="setHTTPEndpoint";
		  LOCATION.entering("setHTTPEndpoint");
		try {
			Object transp = ctx.getProperty("transportInterface");
			// A missing or non-HTTP transport leaves the endpoint unchanged and logs nothing; a
			// change is logged at INFO with the new URL.
			if (transp != null && (transp instanceof HTTPTransportInterface)) {
				HTTPTransportInterface httpTransport = (HTTPTransportInterface) transp;
				httpTransport.setEndpoint(destinationUrl);
				WSSecurityWDHelperMessage.ID0300_INFO_URL_CHANGED.create(destinationUrl).log(Severity.INFO, CATEGORY, LOCATION, "setHTTPEndpoint");
			}
		} catch (Exception ex) {
			WSSecurityWDHelperMessage.ID0310_ERROR_CHANGING_URL.create(ex.getClass().getName(), ex.getMessage()).log(Severity.ERROR, CATEGORY, LOCATION, "setHTTPEndpoint");
		} finally {
			LOCATION.exiting();
		}
	}

	/**
	 * Wraps a missing class in NoClassDefFoundError so the lookup can run in the static LOCATION
	 * initialiser.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
}
