package com.sap.security.saml2.idp.core.attribute;

import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.idstore.ISubject;
import com.sap.security.saml2.idp.config.interfaces.IConditionDescriptor;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.List;

/**
 * Verifies whether a user has any UME role of the given <code>Elements</code>
 * list of the conditionDescriptor.
 */
class UMERoleCondition extends AbstractSetCondition {

	/** Trace object. */
	private static final Location LOC = Location
			.getLocation(UMERoleCondition.class);

	/**
	 * Create an attribute condition based on list of UME roles.
	 * 
	 * @param descriptor
	 *            The condition descriptor holding e.g. the list of roles.
	 * @param identityStoreService
	 *            The identity store service.
	 */
	UMERoleCondition(IConditionDescriptor descriptor,
			IIdentityStoreService identityStoreService) {
		// The superclass is given the descriptor and identity store before any use; its elements
		// and the store are read back through getDescriptor and getIdentityStoreService.
		super(descriptor, identityStoreService);

		if (LOC.beDebug()) {
			LOC.debugT("Creating role condition for descriptor {0}", //$NON-NLS-1$
					new Object[] { descriptor });
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isMemberOf(ISubject subject, String element) {

		// Any failure of the role lookup is caught here, so a broken check counts as not being a
		// member and never aborts the condition.
		try {
			// check whether subject is member of the role represented by
			// element
			return getIdentityStoreService().isMemberOfRole(subject, element,
					ACTIVE_SET_IDENTIFIER_TYPE);

		} catch (Exception e) {
			// Reading the display name for the trace can itself throw, so that call is wrapped
			// separately to keep the outer catch from leaking an exception.
			try {
				if (LOC.beDebug()) {
					LOC.traceThrowableT(
							Severity.DEBUG,
							"Failed to check membership in group {0} for subject {1}", //$NON-NLS-1$
							new Object[] { element, subject.getDisplayName() },
							e);
				}
			} catch (Exception subjEx) {
				if (LOC.beDebug()) {
					LOC.traceThrowableT(
							Severity.DEBUG,
							"Failed to retrieve a subject's display name", //$NON-NLS-1$
							subjEx);
				}
			}
		}

		// Default to not being a member if the role check failed.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Object> getMatches(ISubject subject) {

		if (LOC.beInfo()) {
			LOC.infoT(
					IdPResourceAccessor.getTraceMessage("trc.service.attribute.ume_ask_role_member"), //$NON-NLS-1$ 
					new Object[] { getDescriptor().getElements() });
		}

		// Stays null when getRoles throws, which callers take as the role condition being ignored
		// rather than unmatched.
		List<Object> result = null;

		try {
			// Retrieve the set of roles assigned to the subject that match up
			// with the configuration. An empty result set indicates that there
			// is no matching role, which is not an error. Null indicates an
			// error, which results its handling by ignoring the role condition.
			result = getIdentityStoreService().getRoles(subject,
					getDescriptor().getElements(), ACTIVE_SET_IDENTIFIER_TYPE);
		} catch (Exception e) {
			
			// Ignore exception and continue on role related error with returning null 
			// to indicate configuration error respectively ignoring role check.
			if (LOC.beDebug()) {
				// The display name lookup may fail; its own catch keeps tracing from replacing the
				// original role failure.
				try {
					LOC.traceThrowableT(
							Severity.DEBUG,
							"Failed to retrieve role memberships for subject {0}", //$NON-NLS-1$
							new Object[] { subject.getDisplayName() }, e);
				} catch (Exception subjEx) {
					if (LOC.beDebug()) {
						LOC.traceThrowableT(
								Severity.DEBUG,
								"Failed to retrieve a subject's display name", //$NON-NLS-1$
								subjEx);
					}
				}
			}

		}

		if (LOC.beInfo()) {
			try {					
				// Null and an empty list both log as no role member, although only null marks a
				// failed lookup.
				if (result == null || (result != null && result.size() == 0)) {
					LOC.infoT(
							IdPResourceAccessor.getTraceMessage("trc.service.attribute.ume_no_role_member"), //$NON-NLS-1$
							new Object[] { subject.getDisplayName(), getDescriptor().getElements() });
				} else {
					LOC.infoT(
							IdPResourceAccessor.getTraceMessage("trc.service.attribute.ume_is_role_member"), //$NON-NLS-1$
							new Object[] { subject.getDisplayName(), result });
				}
			} catch (Exception e) {
				if (LOC.beDebug()) {
					LOC.traceThrowableT(
							Severity.DEBUG,
							"Failed to retrieve a subject's display name", //$NON-NLS-1$
							e);
				}
			}
		}

		// Null means the lookup failed, an empty list means no configured role matched, and any
		// other list holds the matching roles.
		return result;
	}

}
