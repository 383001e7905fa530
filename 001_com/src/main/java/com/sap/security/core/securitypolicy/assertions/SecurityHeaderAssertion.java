package com.sap.security.core.securitypolicy.assertions;

import com.sap.security.core.policy.assertions.BaseAssertion;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.ws.dsig.SignatureElement;
import com.sap.security.core.ws.wss.SecurityHeader;
import com.sap.security.core.ws.wss.WSSecurityDocument;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements a SecurityHeader Assertion. Ensures that the document contains a
 * security header for the configured role.
 */
public class SecurityHeaderAssertion extends BaseAssertion {

	static final Location LOCATION = Location
			.getLocation(SecurityHeaderAssertion.class);

	final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY,
			"WS/Policy");

	/**
	 * This field is public and not final, so any caller can change what getType returns for every
	 * instance.
	 */
	public static String TYPE = "SecurityHeaderAssertion";

	private String mustPrepend;

	/**
	 * Defaults to the string "true". Values are kept as text and never parsed here.
	 */
	private String mustManifestEncryption = "true";

	private String usage;

	private String preference;

	private String role = "soap:finalActor";

	private List signatureElementList = new ArrayList();

	/**
	 * Returns the mustManifestEncryption property.
	 * 
	 * @return String
	 */
	public String getMustManifestEncryption() {
		// Every accessor brackets its work with entering and exiting trace calls so that property
		// access shows up in the trace.
		final String METHOD = "getMustManifestEncryption()";
		LOCATION.entering(METHOD);

		LOCATION.exiting(mustManifestEncryption);

		return mustManifestEncryption;

	}

	/**
	 * Returns the mustPrepend property.
	 * 
	 * @return String
	 */
	public String getMustPrepend() {
		final String METHOD = "getMustPrepend()";
		LOCATION.entering(METHOD);

		LOCATION.exiting(mustPrepend);

		return mustPrepend;

	}

	/**
	 * Returns the usage property.
	 * 
	 * @return String
	 */
	public String getUsage() {
		final String METHOD = "getUsage()";
		LOCATION.entering(METHOD);

		LOCATION.exiting(usage);

		return usage;
	}

	/**
	 * Set the value of the mustManifestEncryption property.
	 * 
	 * @param mustManifestEncryption
	 *            String
	 */
	public void setMustManifestEncryption(String mustManifestEncryption) {
		final String METHOD = "setMustManifestEncryption()";
		LOCATION.entering(METHOD, new Object[] { mustManifestEncryption });

		// The exit is traced before the field is assigned, so the trace marks leaving the method
		// before the new value is stored.
		LOCATION.exiting();

		this.mustManifestEncryption = mustManifestEncryption;
	}

	/**
	 * Set the value of the mustPrepend property.
	 * 
	 * @param mustPrepend
	 *            String
	 */
	public void setMustPrepend(String mustPrepend) {
		final String METHOD = "setMustPrepend()";
		LOCATION.entering(METHOD, new Object[] { mustPrepend });

		LOCATION.exiting();

		this.mustPrepend = mustPrepend;
	}

	/**
	 * Set the value of the usage property.
	 * 
	 * @param usage
	 *            String
	 */
	public void setUsage(String usage) {
		final String METHOD = "setUsage()";
		LOCATION.entering(METHOD, new Object[] { usage });

		LOCATION.exiting();

		this.usage = usage;
	}

	/**
	 * Returns the preference property.
	 * 
	 * @return String
	 */
	public String getPreference() {
		final String METHOD = "getPreference()";
		LOCATION.entering(METHOD);

		LOCATION.exiting(preference);

		return preference;

	}

	/**
	 * Set the value of the preference property.
	 * 
	 * @param preference
	 *            String
	 */
	public void setPreference(String preference) {
		final String METHOD = "setPreference()";
		LOCATION.entering(METHOD, new Object[] { preference });

		LOCATION.exiting();

		this.preference = preference;
	}

	/**
	 * Returns the role of the security header.
	 * 
	 * @return String
	 */
	public String getRole() {
		final String METHOD = "getRole()";
		LOCATION.entering(METHOD);

		LOCATION.exiting(role);

		return role;

	}

	/**
	 * Set the role of the security header.
	 * 
	 * @param role
	 *            String
	 */
	public void setRole(String role) {
		final String METHOD = "setRole()";
		LOCATION.entering(METHOD, new Object[] { role });

		LOCATION.exiting();

		this.role = role;
	}

	/**
	 * Adds the specified signature element to this element.
	 * 
	 * @param sigElement
	 *            SignatureElement
	 */
	public void addSignatureElement(SignatureElement sigElement) {
		final String METHOD = "addSignatureElement()";
		LOCATION.entering(METHOD, new Object[] { sigElement });

		LOCATION.exiting();

		signatureElementList.add(sigElement);
	}

	/**
	 * Returns the List of SignatureElement objects.
	 * 
	 * @return List
	 */
	public List getSignatureElementList() {
		final String METHOD = "getSignatureElementList()";
		LOCATION.entering(METHOD);

		LOCATION.exiting();

		// Returns the live internal list, so callers' changes modify this assertion's signature
		// elements.
		return signatureElementList;
	}

	public String getType() {
		return TYPE;
	}

	public void apply(Object document, String pid) throws ProcessException {
		// The null test adds nothing, because instanceof is already false for null. Other document
		// types are ignored.
		if (document instanceof WSSecurityDocument && document != null) {
			WSSecurityDocument wsSecurityDoc = (WSSecurityDocument) document;

			// Adds a header only when none exists for the role, so repeated apply calls never
			// create duplicates.
			if (!wsSecurityDoc.hasSecurityHeader(role)) {
				SecurityHeader header = new SecurityHeader();
				header.setRole(role);
				wsSecurityDoc.addSecurityHeader(header);
			}
		}

	}

	/**
	 * Verification is intentionally empty, so this assertion never rejects an incoming message.
	 */
	public void verify(Object document, String pid) throws VerifyException {
	}

}
