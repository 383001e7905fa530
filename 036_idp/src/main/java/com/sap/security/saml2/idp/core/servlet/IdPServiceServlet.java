/*
 * Serves as the IdP's central service registry. In init it looks up the IdP datasource in JNDI,
 * builds the core services (most of them receive this servlet and reach each other through its
 * getters), registers itself and helper objects with the static accessors, and starts the session
 * cleanup process. The getters then return these single instances, while the configuration getters
 * ask the SAML2 global config on each call. The current HTTP request is held per thread, so code
 * running on that thread can read it. destroy unregisters the SLO access and stops the listeners
 * and session management.
 */
package com.sap.security.saml2.idp.core.servlet;

import com.sap.security.saml2.cfg.SAML2CfgFactory;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.read.SAML2GlobalSettings;
import com.sap.security.saml2.commons.idpaccess.IdPAccessor;
import com.sap.security.saml2.idp.api.IIdPService;
import com.sap.security.saml2.idp.api.artifact.IArtifactService;
import com.sap.security.saml2.idp.api.attribute.IAttributeService;
import com.sap.security.saml2.idp.api.cache.ICacheAccess;
import com.sap.security.saml2.idp.api.idstore.IIdentityStoreService;
import com.sap.security.saml2.idp.api.locking.ILocking;
import com.sap.security.saml2.idp.api.nameid.IManageNameIDService;
import com.sap.security.saml2.idp.api.persistence.IDatabaseAccess;
import com.sap.security.saml2.idp.api.session.ISessionManagement;
import com.sap.security.saml2.idp.api.slo.ISLOService;
import com.sap.security.saml2.idp.api.sso.ISSOService;
import com.sap.security.saml2.idp.api.timeout.ITimeoutManager;
import com.sap.security.saml2.idp.core.artifact.ArtifactService;
import com.sap.security.saml2.idp.core.attribute.AttributeService;
import com.sap.security.saml2.idp.core.cache.CacheAccessImpl;
import com.sap.security.saml2.idp.core.idstore.IdentityStoreService;
import com.sap.security.saml2.idp.core.locking.LockingImpl;
import com.sap.security.saml2.idp.core.nameid.ManageNameIDService;
import com.sap.security.saml2.idp.core.persistence.DatabaseAccessImpl;
import com.sap.security.saml2.idp.core.services.IdPExternalServicesAccessorExt;
import com.sap.security.saml2.idp.core.services.IdPExternalServicesImpl;
import com.sap.security.saml2.idp.core.session.SessionManagement;
import com.sap.security.saml2.idp.core.session.SessionManagementCleanupProcess;
import com.sap.security.saml2.idp.core.slo.SLOService;
import com.sap.security.saml2.idp.core.sso.SSOService;
import com.sap.security.saml2.idp.core.timeout.TimeoutManagerImpl;
import com.sap.security.saml2.idp.core.util.IdPApplicationConfiguration;
import com.sap.security.saml2.idp.core.util.Util;
import com.sap.tc.logging.Location;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

/**
 * The IdPServiceServlet provides access to all services of the IdP.
 */
public class IdPServiceServlet extends HttpServlet implements IIdPService {

    private static final long serialVersionUID                = 6802688264515472664L;

    // JNDI Reference for the SAML 2.0 IdP DB
    private static final String JNDI_DATASOURCE_FULL_PATH    = "jdbc/SAML2_IDP_DS";

    private static final Location LOC = Location.getLocation(IdPServiceServlet.class);

    /**
     * Datasource found in JNDI; it is used only to build the database access layer in init.
     */
    private DataSource                  _datasource;
    private IIdentityStoreService    _identityStoreService;
    private ISessionManagement          _sessionManagement;
    private ISSOService                 _ssoService;
    private ISLOService                  _sloService;
    private IManageNameIDService        _mniService;
    private IArtifactService                 _artifactService;
    private IDatabaseAccess         _databaseAccess;
    private IAttributeService _attributeService;
    private TimeoutManagerImpl _timeoutManager;
    private ILocking _locking;
    /**
     * Holds one request per thread. IdPSessionFilter sets it before each request and clears it
     * afterwards, so code running on that thread sees the request being processed.
     */
    private ThreadLocal<HttpServletRequest>   _httpRequest;

    public IdPServiceServlet() {
    }


    /**
     * @see javax.servlet.GenericServlet#init()
     */
    @Override
    public void init() throws ServletException {

        try {
            InitialContext context = new InitialContext();
            // A lookup error and a null result both end in a ServletException, which stops the
            // servlet from starting. The ServletException thrown for null is itself caught and
            // wrapped in another one.
            _datasource = (DataSource) context.lookup(JNDI_DATASOURCE_FULL_PATH);
            if (_datasource == null) {
                throw new ServletException("SAP IdP datasource \"" + JNDI_DATASOURCE_FULL_PATH + "\" not found in JNDI. Check whether the database is up and running and whether the system database configuration is correct.");
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }

        // Created before any requests arrive. destroy sets it back to null.
        _httpRequest = new ThreadLocal<HttpServletRequest>();

        try {
            // Cache access and locking are built first because DatabaseAccessImpl takes both as
            // constructor arguments.
            ICacheAccess cacheAccess =  new CacheAccessImpl(this);
            _locking = new LockingImpl(this);
            _databaseAccess = new DatabaseAccessImpl(_datasource, cacheAccess, _locking);
            _identityStoreService   = new IdentityStoreService(this);
            _sessionManagement  = new SessionManagement(this);
            _ssoService         = new SSOService(this);
            _sloService     = new SLOService(this);
            _mniService = new ManageNameIDService(this);
            _artifactService   = new ArtifactService(this);
            _attributeService = new AttributeService(this);
            _timeoutManager    = new TimeoutManagerImpl();

            // register newly created IdP service
            IdPServiceAccessorInternal.setIdPService(this);

            // register IdP access service for SLO
            IdPAccessor.getInstance().registerIdentityProviderAccess(new IdPAccessImpl(this));

            // Installs the default external services, whose SSO service getter creates a new
            // IdPExternalSSOServiceImpl on every call.
            IdPExternalServicesAccessorExt.setExternalServices(new IdPExternalServicesImpl());

            boolean cleanupStartImmediately = true;
            // Runs only after every service is created and registered. Any exception here or in
            // the constructors above makes init fail with a ServletException.
            SessionManagementCleanupProcess.startSessionCleanupProcess(cleanupStartImmediately, this, 0L, true, false);
        } catch (Exception e) {
            throw new ServletException(e);
        }
        // Called after setup is done; the no-argument GenericServlet.init does nothing by default.
        super.init();

        Util._cat.infoT(LOC, "Identity provider service started.");
    }


    /**
     * @see javax.servlet.Servlet#destroy()
     */
    @Override
    public void destroy() {
        // All singleton threads need to be stopped over here...
        IdPAccessor.getInstance().registerIdentityProviderAccess(null);
        // destroy assumes that init finished, because _timeoutManager and _sessionManagement are
        // set only there.
        _timeoutManager.unregisterListeners();
        // Releases the per-thread request holder, so the request accessors must not be used after
        // destroy.
        _httpRequest = null;
        ((SessionManagement)_sessionManagement).stop();
        IdPApplicationConfiguration.getInstance().unregisterChangeListener();
    }


    /**
     * @see IIdPService#getArtifactService()
     * @return The IArtifactService instance
     */
    public IArtifactService getArtifactService() {
        return _artifactService;
    }

    /**
     * @see IIdPService#getAttributeService()
     */
    public IAttributeService getAttributeService() {
        return _attributeService;
    }


    /**
     * @see IIdPService#getManageNameIDService
     * @return The IManageNameIDService instance
     */
    public IManageNameIDService getManageNameIDService() {
        return _mniService;
    }


    /**
     * @see IIdPService#getSLOService
     * @return The ISLOService instance
     */
    public ISLOService getSLOService() {
        return _sloService;
    }

    /**
     * @see IIdPService#getSSOService()
     * @return The ISSOService instance
     */
    public ISSOService getSSOService() {
        return _ssoService;
    }

    /**
     * @see IIdPService#getSessionManagement()
     * @return The ISessionManagement instance
     */
    public ISessionManagement getSessionManagement() {
        return _sessionManagement;
    }

    public IIdentityStoreService getIdentityStoreService() {
        return _identityStoreService;
    }


    /**
     * @see IIdPService#getDatabaseAccess()
     */
    public IDatabaseAccess getDatabaseAccess() {
        return _databaseAccess;
    }

    /**
     * Nothing is cached in this servlet; every call asks SAML2CfgFactory's global config.
     */
    public SAML2Config getDefaultIdPConfiguration() throws SAML2ConfigurationException {

        return SAML2CfgFactory.getSAML2GlobalConfig().getDefaultSAML2Configuration();
    }

    public SAML2GlobalSettings getGlobalSettings() throws SAML2ConfigurationException {
        return SAML2CfgFactory.getSAML2GlobalConfig().getGlobalSettings();
    }

    /**
     * @see  IIdPService#getTimeoutManager
     */
    public ITimeoutManager getTimeoutManager() {
        return _timeoutManager;
    }

    public ILocking getLocking() {
        return _locking;
    }

    /**
     * Binds the request to the calling thread only. Passing null clears it, as IdPSessionFilter
     * does in its finally block.
     */
    public void setHttpServletRequest(HttpServletRequest request) {
        _httpRequest.set(request);
    }

    /**
     * Returns null on any thread where no request was set or where it has been cleared.
     */
    public HttpServletRequest getHttpServletRequest() {
        return _httpRequest.get();
    }
}
