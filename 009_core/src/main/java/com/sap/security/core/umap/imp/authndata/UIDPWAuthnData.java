/*
 * Turns the backend user ID and password stored in a user's mapping data into logon credentials
 * for a backend call. The constructor reads both values from the raw mapping data and throws if
 * either is absent, so every instance that exists holds a non-null user ID and password. The HTTP
 * connection and SOAP message variants of enrichI send them as a Basic Authorization header built
 * by getBasicAuthnHeaderValue. The JCo variant copies them unchanged into the client user and
 * password properties.
 */
package com.sap.security.core.umap.imp.authndata;

import com.sap.security.api.IUser;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.core.umap.imp.UserMappingDataImp;
import com.sap.security.core.umap.imp.UserMappingUtils;
import com.sap.security.core.util.Base64;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.Properties;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

/**
 * Provides mapped backend user ID and password as authentication data.
 */
public class UIDPWAuthnData extends AbstractAuthnData
{
	

	private final static Location LOC = Location.getLocation( UIDPWAuthnData.class );

    private static final String BASIC_AUTH_HEADER_NAME = "Authorization";						
    private static final String BASIC_AUTH_HEADER_PREFIX = "Basic ";

    private String _mappedUserID;
    private String _mappedPassword;


    UIDPWAuthnData(
    	IUser user, 
    	UserMappingDataImp userMappingData
    ) throws NoLogonDataAvailableException {
    	
    	super( user, userMappingData );
    	
        final Map logonData = userMappingData.getRawMappingData();

        // A null map leaves both fields null, so it ends up at the same failure below as a map
        // that lacks either key.
        if ( logonData != null ) {
            _mappedUserID = (String) logonData.get( "user" );
            _mappedPassword = (String) logonData.get( "mappedpassword" );
        }

        // Both values are required, and an empty string counts as present. The exception carries
        // the mapping data's own reason text and code, so the caller sees why the data is empty.
        if ( _mappedUserID == null || _mappedPassword == null ) {
            if ( LOC.beInfo() ) {
                LOC.infoT(
						"Cannot provide backend user ID and password for user {0} for system {1} because these " +
						"credentials could not be found in the user mapping data.",
						new Object[] {
							UserMappingUtils.getLoggingStringForPrincipal( _user ),
							UserMappingUtils.getLoggingStringForSystem( _userMappingData.getSystem() )
						}
				);
            }

            throw new NoLogonDataAvailableException( _userMappingData.getEmptyReasonText(), _userMappingData.getEmptyReasonCode() );
        }
    }


    public String getType()
    {
        return "user ID + password";
    }

    public void enrichI( HttpURLConnection connection )
    	throws NoLogonDataAvailableException {
    	
        connection.setRequestProperty( BASIC_AUTH_HEADER_NAME, getBasicAuthnHeaderValue() );
    }


    public void enrichI( Properties jcoProps ) {
        jcoProps.setProperty( "jco.client.user", _mappedUserID );
        jcoProps.setProperty( "jco.client.passwd", _mappedPassword );
    }

    public void enrichI( SOAPMessage message ) throws NoLogonDataAvailableException {
        MimeHeaders headers = message.getMimeHeaders();
        headers.setHeader( BASIC_AUTH_HEADER_NAME, getBasicAuthnHeaderValue() );
    }


    /**
     * Builds the value as "Basic " plus Base64 of "userID:password" in ISO-8859-1. For example,
     * user "a" and password "b" give "a:b", then the bytes 0x61 0x3A 0x62, then "YTpi", and so the
     * header is "Basic YTpi".
     */
    private String getBasicAuthnHeaderValue() throws NoLogonDataAvailableException {
         
    	try {
            String base64EncodedUserIDAndPasswordString = Base64.encode( new StringBuffer().append( _mappedUserID ).append( ':' ).append( _mappedPassword ).toString().getBytes( "ISO-8859-1" ) );
            return new StringBuffer().append( BASIC_AUTH_HEADER_PREFIX ).append( base64EncodedUserIDAndPasswordString ).toString();
        }
        catch ( UnsupportedEncodingException e ) { // Should never happen
        	LOC.traceThrowableT( Severity.DEBUG, "Failed to Base64 encode the UIDPW authentication data for basic authentication HTTP header.", e );
            // The encoding failure is reported with reason code 0, the generic code that this
            // package uses for unexpected errors.
            throw new NoLogonDataAvailableException( e.getMessage(), 0 );
        }
    }
}
