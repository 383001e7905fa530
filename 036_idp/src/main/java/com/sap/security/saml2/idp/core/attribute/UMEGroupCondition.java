/*
 * Tests and lists a subject's group memberships through the identity store, passing the unique-ID
 * identifier type with the group names taken from the descriptor. isMemberOf answers for one group
 * and is what the inherited AND/OR evaluation calls. getMatches returns all matching groups at
 * once, for use as attribute values. Store errors are traced at debug level and are never
 * propagated.
 */
package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.config.interfaces.IConditionDescriptor;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.List;

class UMEGroupCondition extends AbstractSetCondition {

	private static final Location LOC = Location.getLocation(UMEGroupCondition.class);

	UMEGroupCondition(IConditionDescriptor descriptor, IIdentityStoreService identityStoreService) {

		super(descriptor, identityStoreService);

		if (LOC.beDebug()) {
			LOC.debugT("Creating group condition for descriptor {0}",
					new Object[] { descriptor });
		}
	}

	protected boolean isMemberOf(ISubject subject, String element) {

		try {
			// Returning inside the try means the false below is reached only after an exception,
			// so a failed lookup counts as not a member, which under AND fails the whole
			// condition.
			return getIdentityStoreService().isMemberOfGroup(subject, element,
					ACTIVE_SET_IDENTIFIER_TYPE);
		} catch (Exception e) {

			try {

				if (LOC.beDebug()) {
					LOC.traceThrowableT(Severity.DEBUG,
							"Failed to check membership in group {0} for subject {1}",
							new Object[] { element, subject.getDisplayName() }, e);
				}

			} catch (Exception subjEx) {
				if (LOC.beDebug()) {
					LOC.traceThrowableT(Severity.DEBUG,
							"Failed to retrieve a subject's display name", subjEx);
				}
			}
		}

		return false;
	}

	public List<Object> getMatches(ISubject subject) {

		if (LOC.beInfo()) {

			LOC.infoT(IdPResourceAccessor
					.getTraceMessage("trc.service.attribute.ume_ask_group_member"),
					new Object[] { getDescriptor().getElements() });

		}

		List<Object> result = null;

		try {

			// The store's list is passed through as returned; a failure leaves result null, which
			// the condition reader treats as no matches.
			result = getIdentityStoreService()
					.getGroups(subject, getDescriptor().getElements(),
							ACTIVE_SET_IDENTIFIER_TYPE);

		} catch (Exception e) {

			try {

				if (LOC.beDebug()) {
					LOC.traceThrowableT(Severity.DEBUG,
							"Failed to retrieve group memberships for subject {0}",
							new Object[] { subject.getDisplayName() }, e);
				}

			} catch (Exception subjEx) {
				if (LOC.beDebug()) {
					LOC.traceThrowableT(Severity.DEBUG,
							"Failed to retrieve a subject's display name", subjEx);
				}
			}
		}

		if (LOC.beInfo()) {
			try {
				// Null and empty results both log the no-member message with the requested groups.
				if (result != null && result.size() != 0) {
					LOC.infoT(
							IdPResourceAccessor
									.getTraceMessage("trc.service.attribute.ume_is_group_member"),
							new Object[] { subject.getDisplayName(), result });
				} else {
					LOC.infoT(
							IdPResourceAccessor
									.getTraceMessage("trc.service.attribute.ume_no_group_member"),
							new Object[] { subject.getDisplayName(),
									getDescriptor().getElements() });
				}
			} catch (Exception e) {
				if (LOC.beDebug()) {
					LOC.traceThrowableT(Severity.DEBUG,
							"Failed to retrieve a subject's display name", e);
				}
			}
		}
		return result;
	}
}
