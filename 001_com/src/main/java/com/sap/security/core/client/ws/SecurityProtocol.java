/*
 * Client-side web service protocol handler that puts authentication HTTP headers on outgoing
 * requests. init builds an AuthenticationContext from the authentication feature's sub-context.
 * handleRequest may replace that context with a deployable one bound to a named HTTP destination,
 * point the endpoint at that destination's URL, merge the context's headers into a header table
 * and write every stored header onto the HTTP transport. setHTTPDestination fixes the destination
 * and a URL postfix in advance, and invalidateSession flags the next request to drop its session
 * cookie. handleFault and handleResponse do nothing and return true.
 */
package com.sap.security.core.client.ws;

import com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractMessage;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.AbstractProtocol;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.ClientProtocolException;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.PropertyContext;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.RuntimeInformation;
import com.sap.engine.services.webservices.jaxrpc.wsdl2java.soapbinding.HTTPTransportInterface;
import com.sap.engine.services.wssec.srt.protocols.AuthenticationContextInterface;
import com.sap.engine.services.wssec.srt.protocols.ConsumerSecurityProtocolInterface;
import com.sap.engine.services.wssec.srt.protocols.OperationNotSupportedException;
import com.sap.security.core.client.ws.wdhelper.WSSecurityWDHelper;

import java.util.Enumeration;
import java.util.Hashtable;

public class SecurityProtocol implements AbstractProtocol, ConsumerSecurityProtocolInterface {

	public static final String PROTOCOL_NAME = "SecurityProtocol";
	
	/**
	 * handleRequest reads headers from this context, so init (with a defined context) or
	 * setAuthenticationContext has to set it before a request is handled.
	 */
	private AuthenticationContext authenticationContext;
	/**
	 * Header name-to-value pairs that persist across requests; a later value for the same name
	 * replaces the earlier one, and Hashtable rejects null names or values.
	 */
	private Hashtable headerHashtable = new Hashtable();
	
	/**
	 * Kept so that handleRequest can later build a deployable context from the same authentication
	 * sub-context.
	 */
	private PropertyContext authenticationFeatureContext;
	/**
	 * One-shot flag: set by invalidateSession and cleared after the next request has applied it.
	 */
	private boolean invalidateSession = false;

	/**
	 * When non-null, set by setHTTPDestination, these override the destination from the feature
	 * configuration and add a suffix to its URL.
	 */
	protected String customDestinationName = null;
  	protected String customUrlPostfix = null;
	
	public SecurityProtocol () {
	}

	// ConsumerSecurityProtocolInterface implementation

	public AuthenticationContext getAuthenticationContext() {
		return authenticationContext;
	}
	
	public AuthenticationContextInterface getClientAuthenticationContext() {
		return authenticationContext;
	}

	// AbstractProtocol implementation
	public void init(PropertyContext ctx){
		// remember the authentication feature context for deferred creation
		// of the DeployableAuthenticationContext
  		if (ctx.isDefined()) {
  			authenticationFeatureContext = ctx.getSubContext("http://www.sap.com/webas/630/soap/features/authentication");
  			authenticationContext = new AuthenticationContext(authenticationFeatureContext);
  		}
	}
	
	public String[] getFeatures() {
		return new String[] { "http://www.sap.com/webas/630/soap/features/authentication" } ;
	}
	
	public String getName() {
		return PROTOCOL_NAME;
	}

	/**
	 * Only the authentication feature URI counts as implemented; feature_config is not consulted.
	 */
	public boolean isFeatureImplemented(String feature, PropertyContext feature_config) {
		if("http://www.sap.com/webas/630/soap/features/authentication".equals(feature))
			return true ;
		else
			return false ;
	}

	public boolean handleFault(AbstractMessage message, PropertyContext ctx) throws ClientProtocolException{
		// do nothing for fault
		return true;
	}

	/**
	 * Copies every stored header onto the transport; returns without doing anything when
	 * transportInterface is missing or is not an HTTP transport.
	 */
	protected void internalSetHTTPHeaders(PropertyContext ctx){
		Object transp = ctx.getProperty("transportInterface");
		
		if (transp == null || !(transp instanceof HTTPTransportInterface))
			return ;
		
		HTTPTransportInterface httpTransport = (HTTPTransportInterface) transp ;

		// list headers
		httpTransport.listHeaders();
		
		// set all headers that have been added with addHeader
		
		for(Enumeration keyEnumerator=headerHashtable.keys() ; keyEnumerator.hasMoreElements() ;){
			String key = (String) keyEnumerator.nextElement();
			httpTransport.setHeader(key, (String) headerHashtable.get(key));
		}
			
	}
	
	public boolean handleRequest(AbstractMessage message, PropertyContext ctx) throws ClientProtocolException {
		
		String propertyDestinationName = "";

		// The Destination property of featureConfig is the default; a name given through
		// setHTTPDestination wins over it.
		propertyDestinationName = (String)ctx.getSubContext("featureConfig").getProperty("Destination");

		
		// if parameter set with WSSecurityStandAloneHelper use this destination
		if(customDestinationName != null){
			propertyDestinationName = customDestinationName;
		}
		
		
		// A null or empty name skips this branch, so the context created by init supplies the
		// headers.
		if(propertyDestinationName != null && !"".equals(propertyDestinationName)){

			// retrieve destination url and set into http transport interface property set 
			WSSecurityWDHelper wdHelper = new WSSecurityWDHelper();
			// The new deployable context replaces the one from init and is bound to the
			// destination before its headers are read further down.
			setAuthenticationContext(wdHelper.getDeployableAuthenticationContext(authenticationFeatureContext));
			((DeployableAuthenticationContext)authenticationContext).setHTTPDestination(propertyDestinationName, ctx);
			
			String destinationUrl = wdHelper.getDestinationUrl(propertyDestinationName);
			
			// The endpoint changes only when the destination yields a non-empty URL; the postfix
			// is appended as is, so "base" plus "/svc" gives "base/svc".
			if(destinationUrl != null && !"".equals(destinationUrl)){
				if(customUrlPostfix == null){
					wdHelper.setHTTPEndpoint(destinationUrl, ctx);
				} else {
					wdHelper.setHTTPEndpoint(destinationUrl + customUrlPostfix, ctx);
				}
			}
			
		}
		
		// set the header according to result of the authenticationContext
		
		Hashtable authenticationHeadersHashtable = authenticationContext.getHttpHeaderHashtable();
			// Merges the context's headers into headerHashtable, overwriting any same-named header
			// added earlier through addHeader.
			for(Enumeration headerNamesEnumeration=authenticationHeadersHashtable.keys() ; headerNamesEnumeration.hasMoreElements() ;){
				String name = (String) headerNamesEnumeration.nextElement();
				String value = (String) authenticationHeadersHashtable.get(name);
				addHeader(name, value);
			}	
		
		// generate new HTTP Session
		
		if(invalidateSession){
			PropertyContext featureConf = ctx.getSubContext("featureConfig").getSubContext("http://www.sap.com/webas/630/soap/features/session/");
			if(featureConf.isDefined()){
				featureConf.clearProperty("SessionCoockie");
				featureConf.setProperty("maintainSession", "yes");
			}
			invalidateSession = false;
		}

		// uses a hard set of the existing headers
		internalSetHTTPHeaders(ctx);

		
		if(ctx.getSubContext("featureConfig")!=null && ctx.getSubContext("featureConfig").getProperty("RuntimeInfo")!=null){
			RuntimeInformation runtimInfo = (RuntimeInformation)ctx.getSubContext("featureConfig").getProperty("RuntimeInfo");
			String fullyPrefixedApplicaionName = runtimInfo.getApplicationName() + "/" + runtimInfo.getLogicalPortName();
		}
		
		return true;
	}

	public boolean handleResponse(AbstractMessage message, PropertyContext ctx) throws ClientProtocolException {
		return true;
	}

	//
	// Specific methods
	//

	public void addHeader(String headerName, String headerValue){
		headerHashtable.put(headerName, headerValue);
	}

	
	/**
	 * Prints properties and then sub-contexts recursively to standard output, extending the path
	 * by "/" and the prefix; for path "" and a sub-context "a" holding property "k" it prints
	 * "/a{k}:value=..." and then "SubCtx:/a".
	 */
	protected void display(String path, PropertyContext feature_config) {
		
		for (Enumeration enumeration = feature_config.getProperyKeys(); enumeration.hasMoreElements();) {
			String key = (String)enumeration.nextElement();
			System.out.println(path + "{" + key + "}:" + "value=" + feature_config.getProperty(key));
		}

		for (Enumeration enumeration = feature_config.getSubcontextKeys(); enumeration.hasMoreElements();) {
			String prefix = (String)enumeration.nextElement();
			display(path + "/" + prefix, feature_config.getSubContext(prefix));
			System.out.println("SubCtx:" + path + "/" + prefix);
		}
	}

	protected void setAuthenticationContext(AuthenticationContext authenticationContext) { 	
		this.authenticationContext = authenticationContext;
	}
	
	public void invalidateSession(){
		invalidateSession = true;
	}
	
	/**
	 * Only stores the values; they take effect on the next handleRequest, and a null postfix
	 * leaves the destination URL unchanged.
	 */
	public void setHTTPDestination(String destinationName, String urlPostfix) throws OperationNotSupportedException{
		// for standalone proxy access store parameter and add during handleRequest
		customDestinationName = destinationName;
		customUrlPostfix = urlPostfix;
	}
	
}
