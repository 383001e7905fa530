/*
 * Models one back-channel logout request to an SP: its configuration, the session IDs it covers,
 * and either a single default endpoint or a list of SOAP endpoints, depending on the constructor
 * used. getEndPointIterator hands out endpoints to try in turn. It starts with the first one, then
 * takes further endpoints from the SP's SOAP list, which it looks up from the configuration only
 * when it is first needed.
 */
package com.sap.security.saml2.idp.core.slo;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Endpoint;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BackChannelSLORequest extends AbstractSLORequest
{
    private SAML2TrustedSP _spConfig;
    private SAML2Endpoint _defaultEndPoint;
    private List<SAML2Endpoint> _allEndPoints;
    private Collection<String> _sessionIDs;


    /**
     * Package-private, so requests are created only within this package; this form keeps the
     * endpoint list null.
     */
    BackChannelSLORequest(SAML2TrustedSP spConfig, SAML2Endpoint defaultEndPoint, Collection<String> sessionIDs)
    {
        super();

        _spConfig = spConfig;
        _defaultEndPoint = defaultEndPoint;
        _allEndPoints = null;
        _sessionIDs = sessionIDs;
    }

    /**
     * This form leaves the default endpoint null, so the iterator takes its first endpoint from
     * this list, which must not be empty.
     */
    BackChannelSLORequest(SAML2TrustedSP spConfig, List<SAML2Endpoint> allEndPoints, Collection<String> sessionIDs)
    {
        super();

        _spConfig = spConfig;
        _defaultEndPoint = null;
        _allEndPoints = allEndPoints;
        _sessionIDs = sessionIDs;
    }

    @Override
    public String getSPName()
    {
        return _spConfig.getName();
    }

    @Override
    public SAML2TrustedSP getSPConfig()
    {
        return _spConfig;
    }

    @Override
    public Collection<String> getIDsOfRelatedSessions()
    {
        return _sessionIDs;
    }

    @Override
    public void setStatus(SLORequestStatus status)
    {
        // The status is assigned directly, with no check on which transitions are allowed.
        _status = status;
    }

    public Iterator<SAML2Endpoint> getEndPointIterator()
    {
        // Each call returns a new iterator starting at the first endpoint, so separate iterations
        // do not share position.
        return new EndPointIterator(_spConfig, _defaultEndPoint, _allEndPoints);
    }

    private static class EndPointIterator implements Iterator<SAML2Endpoint>
    {
        private SAML2TrustedSP _spConfig;
        private SAML2Endpoint _defaultEndPoint;
        /**
         * Starts false even when the constructor supplied a list, so the first step past index 0
         * replaces that list with a fresh configuration lookup.
         */
        private boolean _allEndPointsAvailable;
        private List<SAML2Endpoint> _allEndPoints;
        private int _nextEndPointIndex;

        public EndPointIterator(SAML2TrustedSP spConfig, SAML2Endpoint defaultEndPoint, List<SAML2Endpoint> allEndPoints)
        {
            _spConfig = spConfig;
            _defaultEndPoint = defaultEndPoint;

            _allEndPointsAvailable = false;
            _allEndPoints = allEndPoints;

            _nextEndPointIndex = 0;
        }

        public boolean hasNext()
        {
            // At index 0, hasNext answers without looking at either endpoint source.
            if(_nextEndPointIndex == 0)    // the first end point always exists
                return true;

            if(!_allEndPointsAvailable)
            {
                // The configuration is asked at most once per iterator; hasNext and next share
                // this flag.
                _allEndPoints = _spConfig.getSingleLogoutEndpoints(SAML2Binding.SOAP_BINDING);
                _allEndPointsAvailable = true;
            }

            // With a list of three endpoints [S0, S1, S2] from the list constructor, the iterator
            // yields S0, S1 and S2, then returns false at index 3.
            if(_nextEndPointIndex < _allEndPoints.size())
                return true;

            return false;
        }

        public SAML2Endpoint next()
        {
            SAML2Endpoint endPoint;

            if(_nextEndPointIndex == 0)
            {
                // The default endpoint, when given, is always the first endpoint yielded.
                if(_defaultEndPoint != null)
                {
                    endPoint = _defaultEndPoint;
                }
                else
                {
                    endPoint = _allEndPoints.get(0);
                }
            }
            else
            {
                if(!_allEndPointsAvailable)
                {
                    _allEndPoints = _spConfig.getSingleLogoutEndpoints(SAML2Binding.SOAP_BINDING);
                    _allEndPointsAvailable = true;
                }

                // Past the end, next returns null instead of throwing NoSuchElementException.
                if(_nextEndPointIndex < _allEndPoints.size())
                {
                    endPoint = _allEndPoints.get(_nextEndPointIndex);
                }
                else
                {
                    endPoint = null;
                }
            }

            // The index advances even when null was returned, so repeated calls stay past the end.
            _nextEndPointIndex++;

            return endPoint;
        }

        public void remove()
        {
            // Endpoints cannot be removed through this iterator.
            throw new UnsupportedOperationException();
        }

    }

}
