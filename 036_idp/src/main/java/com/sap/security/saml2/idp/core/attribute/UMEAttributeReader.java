/*
 * Reads a user attribute's values from the identity store for a subject and wraps them in a SAML
 * attribute with the configured name format. The store attribute name is the alias when one is
 * set, otherwise the attribute name itself, and it is looked up in the configured namespace. An
 * application-wide flag chooses between a read of all attribute kinds and a plain string read.
 * Store failures are only traced, and the attribute then carries a single null value.
 */
package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.saml2.idp.api.attribute.ICondition;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.config.interfaces.IUserAttribute;
import com.sap.security.saml2.idp.core.util.IdPApplicationConfiguration;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Arrays;
import java.util.List;

class UMEAttributeReader extends AbstractAttributeReader {

	private static final Location LOC = Location.getLocation(UMEAttributeReader.class);

	private IIdentityStoreService _identityStoreService;

	UMEAttributeReader(IUserAttribute userAttribute, IIdentityStoreService identityStoreService) {
		super(userAttribute);
		_identityStoreService = identityStoreService;

		if (LOC.beDebug()) {
			LOC.debugT("Creating UME reader for user attribute {0}", new Object[] { userAttribute });
		}
	}

	public SAML2Attribute createSAML2Attribute(ISubject subject, List<ICondition> conditions) {
		SAML2Attribute result = null;

		try {
			result = createSAML2Attribute(getUserAttribute().getAttribute());

		} catch (SAML2Exception e) {

			if (LOC.beDebug()) {
				LOC.traceThrowableT(Severity.DEBUG,
						"Failed to create a {0} instance of user attribute {1}",
						new Object[] { SAML2Attribute.class, getUserAttribute() }, e);
			}

			// Only a failure to create the attribute object gives null; read failures further down
			// still return the attribute.
			return null;
		}

		result.setNameFormat(getUserAttribute().getAttributeFormat());

		List<Object> valueList = null;
		String namespace = getUserAttribute().getNamespace();

		try {

			String umeAttribute = getUserAttribute().getAlias();
			if (umeAttribute == null) {
				umeAttribute = getUserAttribute().getAttribute();
			}

			// When this flag is set, the lookup covers the user's persistent attributes, those of
			// its associated accounts, and its transient attributes, as the debug message states;
			// otherwise only plain string values are read.
			if (IdPApplicationConfiguration.getInstance().isToUseAllTypeOfUserAttributes()) {
				if (LOC.beDebug()) {
					LOC.debugT("IdP is configured to read all type of user attributes - persistent attributes (both from the user and its associated accounts) and transient user attributes.");
				}
				
				valueList = _identityStoreService.getAllSubjectAttributes(subject, namespace, umeAttribute);
			} else {
				String[] valueArray = _identityStoreService.getUserPlainAttribute(subject, namespace,
						umeAttribute);
				if (valueArray != null) {
					// Casting to Object[] makes Arrays.asList produce the List<Object> the
					// attribute expects; the result is a fixed-size view over the array.
					valueList = Arrays.asList((Object[]) valueArray);
				}
			}
		} catch (Exception e) {

			// getDisplayName can itself throw, so the trace is guarded by a second try; either way
			// valueList stays null and the null-value fallback below applies.
			try {

				if (LOC.beDebug()) {
					LOC.traceThrowableT(
							Severity.DEBUG,
							"Failed to read values of attribute {0} for subject {1}",
							new Object[] { getUserAttribute(), subject.getDisplayName() }, e);
				}

			} catch (Exception subjEx) {
				if (LOC.beDebug()) {
					LOC.traceThrowableT(Severity.DEBUG,
							"Failed to retrieve a subject's display name", subjEx);
				}
			}
		}

		// A null from either store call, or any exception, leads to the else branch; an empty list
		// returned by the store is kept and set as empty values.
		if (valueList != null) {

			result.setAttributeValues(valueList);

			if (LOC.beInfo()) {
				String umeAttribute = getUserAttribute().getAlias();

				if (umeAttribute == null) {
					umeAttribute = getUserAttribute().getAttribute();
				}

				// The display-name lookup can fail, so the success logging is wrapped and a
				// failure there never changes the returned attribute.
				try {

					LOC.infoT(
							IdPResourceAccessor
									.getTraceMessage("trc.service.attribute.ume_att_read_succeeded"),
							new Object[] { umeAttribute, namespace, subject.getDisplayName(),
									valueList });

				} catch (Exception e) {
					if (LOC.beDebug()) {
						LOC.traceThrowableT(Severity.DEBUG,
								"Failed to retrieve a subject's display name", e);
					}
				}
			}

		} else {
			result.setAttributeValues(Arrays.asList((Object) null));
			if (LOC.beInfo()) {
				String umeAttribute = getUserAttribute().getAlias();

				if (umeAttribute == null) {
					umeAttribute = getUserAttribute().getAttribute();
				}

				try {

					LOC.infoT(
							IdPResourceAccessor
									.getTraceMessage("trc.service.attribute.ume_att_read_failed"),
							new Object[] { umeAttribute, namespace, subject.getDisplayName() });

				} catch (Exception e) {
					if (LOC.beDebug()) {
						LOC.traceThrowableT(Severity.DEBUG,
								"Failed to retrieve a subject's display name", e);
					}
				}
			}
		}

		return result;
	}
}
