package com.sap.security.api.saml.toolkit;

import com.sap.security.api.saml.toolkit.assertion.Action;
import com.sap.security.api.saml.toolkit.assertion.Advice;
import com.sap.security.api.saml.toolkit.assertion.Assertion;
import com.sap.security.api.saml.toolkit.assertion.Attribute;
import com.sap.security.api.saml.toolkit.assertion.AttributeDesignator;
import com.sap.security.api.saml.toolkit.assertion.AttributeStatement;
import com.sap.security.api.saml.toolkit.assertion.AudienceRestrictionCondition;
import com.sap.security.api.saml.toolkit.assertion.AuthenticationStatement;
import com.sap.security.api.saml.toolkit.assertion.AuthorityBinding;
import com.sap.security.api.saml.toolkit.assertion.AuthorizationDecisionStatement;
import com.sap.security.api.saml.toolkit.assertion.Conditions;
import com.sap.security.api.saml.toolkit.assertion.Evidence;
import com.sap.security.api.saml.toolkit.assertion.NameIdentifier;
import com.sap.security.api.saml.toolkit.assertion.Subject;
import com.sap.security.api.saml.toolkit.assertion.SubjectConfirmation;
import com.sap.security.api.saml.toolkit.assertion.SubjectLocality;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitConfigException;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitException;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.protocol.AttributeQuery;
import com.sap.security.api.saml.toolkit.protocol.AuthenticationQuery;
import com.sap.security.api.saml.toolkit.protocol.AuthorizationDecisionQuery;
import com.sap.security.api.saml.toolkit.protocol.Query;
import com.sap.security.api.saml.toolkit.protocol.Request;
import com.sap.security.api.saml.toolkit.protocol.Response;
import com.sap.security.api.saml.toolkit.protocol.Status;
import com.sap.security.api.saml.toolkit.protocol.StatusCode;
import com.sap.security.api.saml.toolkit.protocol.StatusDetail;
import com.sap.security.api.saml.toolkit.type.AnyURI;
import com.sap.security.api.saml.toolkit.type.QName;
import com.sap.security.api.saml.toolkit.type.SAMLSignature;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Entry point of the SAML toolkit: creates SAML objects, builds them from DOM elements
 * and marshals them into DOM trees.
 * <p>
 * The implementation is named in the built-in properties of the toolkit
 * (key {@link #SAML_CONFIG_FACTORY_CLASS}); these properties are handed on to it as its
 * configuration data.
 */
public abstract class SAMLFactory
{
	/**
	 * Key in the built-in properties naming the class that implements SAMLFactory.
	 */
	public static final String SAML_CONFIG_FACTORY_CLASS = "SAML_CONFIG_FACTORY_CLASS";

	/**
	 * Resource location of the built-in properties.
	 */
	public static final String PROPERTIES_LOCATION = "com/sap/security/api/saml/toolkit/SAMLToolkit.properties";

	/**
	 * Creates a SAMLFactory from the built-in properties, resolved through the class loader of
	 * the toolkit.
	 * 
	 * @throws SAMLToolkitConfigException if the properties cannot be read, do not name a factory
	 * class, or that class cannot be instantiated.
	 */
	public static SAMLFactory getInstance() throws SAMLToolkitConfigException
	{
		// The class loader of SAMLFactory, not that of the caller or the thread, finds both the
		// properties and the implementation class. It is also handed on for resources named in the
		// configuration.
		ClassLoader classLoader = SAMLFactory.class.getClassLoader();
		Properties properties = new Properties();
		InputStream propertiesStream = classLoader.getResourceAsStream(PROPERTIES_LOCATION);
		// getResourceAsStream returns null instead of throwing when the resource is missing.
		if (propertiesStream == null)
			throw new SAMLToolkitConfigException(SAMLToolkitMessage.ID0000_PROPERTIES_NOT_FOUND.create(PROPERTIES_LOCATION), null);
		try
		{
			properties.load(propertiesStream);
		}
		catch (IOException e)
		{
			// A read failure gets the same message as a missing file, with the IOException kept as
			// the cause.
			throw new SAMLToolkitConfigException(SAMLToolkitMessage.ID0000_PROPERTIES_NOT_FOUND.create(PROPERTIES_LOCATION), e);
		}
		finally
		{
			// The stream is closed on every path. A failure to close is ignored, because by then
			// the load has either finished or already failed.
			try
			{
				propertiesStream.close();
			}
			catch (IOException e)
			{
				// nothing left to read
			}
		}

		// getProperty returns null when the key is absent. A key that is present with a blank
		// value passes this check and fails at the class lookup below.
		String className = properties.getProperty(SAML_CONFIG_FACTORY_CLASS);
		if (className == null)
			throw new SAMLToolkitConfigException(SAMLToolkitMessage.ID0001_PROPERTIES_NO_CLASS_NAME.create(SAML_CONFIG_FACTORY_CLASS), null);
		// Properties.load keeps trailing whitespace in values, and that whitespace would make the
		// class lookup fail.
		className = className.trim();

		SAMLFactory factory;
		try
		{
			// The class is initialised here and needs an accessible no-argument constructor. Any
			// Exception, including a ClassCastException for a class that does not extend
			// SAMLFactory, is rethrown as a config exception naming the class.
			factory = (SAMLFactory) Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new SAMLToolkitConfigException(SAMLToolkitMessage.ID0002_FACTORY_INSTANCE_NOT_FOUND.create(className), e);
		}
		// The configuration is handed over before the factory is returned, so callers only get a
		// configured instance. Each call to getInstance rereads the properties and creates a new
		// instance.
		factory.setConfigData(properties, classLoader);
		return factory;
	}

	/**
	 * Hands the configuration data to the implementation.
	 * 
	 * @param configData the built-in properties
	 * @param classLoader the class loader resources named in the configuration are loaded with
	 */
	protected abstract void setConfigData(Map configData, ClassLoader classLoader);

	//---------------------------------------------------------
	// DOM binding

	/**
	 * Builds a Request from its DOM element.
	 */
	public abstract Request newRequest(Element element) throws SAMLToolkitException;

	/**
	 * Builds a Response from its DOM element.
	 */
	public abstract Response newResponse(Element element) throws SAMLToolkitException;

	/**
	 * Builds an Assertion from its DOM element.
	 */
	public abstract Assertion newAssertion(Element element) throws SAMLToolkitException;

	/**
	 * Marshals a SAML object (Request, Response, Assertion, ...) as a new child of parentNode;
	 * a SAMLSignature set for signing is generated on the way.
	 * 
	 * @return the element created
	 */
	public abstract Element marshal(Object sourceObject, Node parentNode) throws SAMLToolkitException;

	//---------------------------------------------------------
	// assertions

	public abstract Assertion newAssertion(int majorVersion, int minorVersion, String assertionID, String issuer, Date issueInstant, Conditions conditions, Advice advice, SAMLSignature signature);

	public abstract Conditions newConditions(Date notBefore, Date notOnOrAfter);

	public abstract AudienceRestrictionCondition newAudienceRestrictionCondition();

	public abstract Advice newAdvice();

	public abstract Subject newSubject(NameIdentifier nameIdentifier, SubjectConfirmation subjectConfirmation);

	public abstract NameIdentifier newNameIdentifier(String value, String nameQualifier, AnyURI format);

	public abstract SubjectConfirmation newSubjectConfirmation(Object subjectConfirmationData, Object keyInfo);

	public abstract AuthenticationStatement newAuthenticationStatement(Subject subject, AnyURI authenticationMethod, Date authenticationInstant, SubjectLocality subjectLocality);

	public abstract SubjectLocality newSubjectLocality(String IPAddress, String DNSAddress);

	public abstract AuthorityBinding newAuthorityBinding(QName authorityKind, AnyURI location, AnyURI binding);

	public abstract AuthorizationDecisionStatement newAuthorizationDecisionStatement(Subject subject, AnyURI resource, String decision, Evidence evidence);

	public abstract Action newAction(String value, AnyURI namespace);

	public abstract Evidence newEvidence();

	public abstract AttributeStatement newAttributeStatement(Subject subject);

	public abstract AttributeDesignator newAttributeDesignator(String attributeName, AnyURI attributeNamespace);

	public abstract Attribute newAttribute(String attributeName, AnyURI attributeNamespace);

	//---------------------------------------------------------
	// protocol

	public abstract Request newRequest(String requestID, int majorVersion, int minorVersion, Date issueInstant, Query query, SAMLSignature signature);

	public abstract AuthenticationQuery newAuthenticationQuery(Subject subject, AnyURI authenticationMethod);

	public abstract AttributeQuery newAttributeQuery(Subject subject, AnyURI resource);

	public abstract AuthorizationDecisionQuery newAuthorizationDecisionQuery(Subject subject, AnyURI resource, Evidence evidence);

	public abstract Response newResponse(String responseID, String inResponseTo, int majorVersion, int minorVersion, Date issueInstant, Status status, AnyURI recipient, SAMLSignature signature);

	public abstract Status newStatus(StatusCode statusCode, String statusMessage, StatusDetail statusDetail);

	public abstract StatusCode newStatusCode(QName value, StatusCode statusCode);

	public abstract StatusDetail newStatusDetail();

	/**
	 * @return a new SAMLSignature for signing an outgoing object: set the private key (and
	 * certificate or public key for the KeyInfo) and pass it when creating the object.
	 */
	public abstract SAMLSignature newSAMLSignature();
}
