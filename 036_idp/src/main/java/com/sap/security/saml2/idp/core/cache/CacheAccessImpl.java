package com.sap.security.saml2.idp.core.cache;

import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.cache.IApplicationSessionCache;
import com.sap.security.saml2.idp.api.cache.ICacheAccess;
import com.sap.tc.logging.Location;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * IdP implementation of {@link ICacheAccess}. The functionality of this class
 * gets used by the {@link IIdPService#getCacheAccess()} method.
 */
public class CacheAccessImpl implements ICacheAccess {

	/** Trace object. */
	private static final Location LOC = Location
			.getLocation(CacheAccessImpl.class);
	/**
	 * Session attribute name under which the per-session cache is kept; every call looks up the
	 * same attribute, so one session shares a single cache.
	 */
	private static final String SESSION_CACHE_KEY = "com.sap.security.saml2.ipd.session_cache";
	private IIdPService _idpService;

	public CacheAccessImpl(IIdPService idpService) {
		_idpService = idpService;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public IApplicationSessionCache getApplicationSessionCache() {
		IApplicationSessionCache appCache = null;
		HttpServletRequest request = _idpService.getHttpServletRequest();
		if (request != null) {
			// we only provide caching functionality during an available
			// application session
			HttpSession session = request.getSession(false);
			if (session != null) {
				appCache = (IApplicationSessionCache) session
						.getAttribute(SESSION_CACHE_KEY);
				// The cache is created on first access within a session and stored there, so later
				// requests of the same session reuse it.
				if (appCache == null) {
					if (LOC.beDebug()) {
						LOC.debugT(
								"No application session cache assigned to session {0}. Therefore creating an application session cache and assign it to the session.", //$NON-NLS-1$
								new Object[] { session });
					}
					// The serializable implementation is used so the attribute can travel with the
					// session, though its entries are transient and are dropped.
					appCache = new ApplicationSessionCacheImpl();
					session.setAttribute(SESSION_CACHE_KEY, appCache);
				}
				if (LOC.beDebug()) {
					LOC.debugT("Returning application session cache {0}",
							new Object[] { appCache });
				}
			} else if (LOC.beDebug()) {
				LOC.debugT(
						"No application session available on request {0}. Therefore no application session based caching is available yet.",
						new Object[] { request });
			}
		}
		// we leave it up to the caller to decide the necessary communication in
		// case there is not yet an application session available
		return appCache;
	}

}
