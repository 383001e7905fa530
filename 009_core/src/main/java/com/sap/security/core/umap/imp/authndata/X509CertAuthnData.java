/*
 * Looks up an X.509 certificate for a user and passes it to the backend as JCo logon data. The
 * constructor first reads the persistent certificates of the user's first account and falls back
 * to the user's transient "$X509CERT$" attribute; from either source only the first certificate is
 * kept. If neither source yields one, it throws with code 7, so an instance always holds a
 * certificate. The JCo variant of enrichI sets the client user to the "$X509CERT$" marker and the
 * password to the Base64 of the certificate's encoded bytes. The HTTP and SOAP variants are not
 * supported: they log a configuration error and throw with code 12.
 */
package com.sap.security.core.umap.imp.authndata;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.umap.imp.UserMappingDataImp;
import com.sap.security.core.umap.imp.UserMappingUtils;
import com.sap.security.core.util.Base64;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.net.HttpURLConnection;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.xml.soap.SOAPMessage;

/**
 * Provides the user's X.509 certificate as authentication data.
 */
public class X509CertAuthnData extends AbstractAuthnData
{
	private final static Location LOC = Location.getLocation( X509CertAuthnData.class );

    private X509Certificate _certificate;


    X509CertAuthnData( IUser user, UserMappingDataImp userMappingData ) 
    	throws NoLogonDataAvailableException {
    	
    	super( user, userMappingData );

        IUserAccount userAccount = null;
        try {
            // Only the first user account is consulted. A UMException here means the account is
            // missing, and that ends construction at once without trying the transient attribute.
            userAccount = user.getUserAccounts()[0];
        }
        catch ( UMException e ) { // User account is mandatory; a missing one is an inconsistency
        	if ( LOC.beError() ) {
                LOC.traceThrowableT(
                		Severity.ERROR,
						"There is no user account for user {0} (inconsistency!). Cannot provide the persistent X.509 " +
						"certificate because it is an attribute of the user account (not of the user itself)..",
						new Object[]{
							UserMappingUtils.getLoggingStringForPrincipal( user )
						},
						e
				);
            }

            throw new NoLogonDataAvailableException( "User account object for user is missing.", 0 );
        }

        // A null account skips the persistent lookup and leaves the transient attribute as the
        // only source.
        if ( userAccount != null ) {
        	
            try {
                X509Certificate[] certificates = userAccount.getCertificates();
                // A null or empty array is not an error. It leaves _certificate null so that the
                // transient fallback below runs.
                if ( certificates != null && certificates.length > 0 ) {
                    if ( LOC.beInfo() ) {
                        LOC.infoT(
								"Found X.509 certificate of user {0} in the attributes of the its user account.",
								new Object[]{
									UserMappingUtils.getLoggingStringForPrincipal( user )
								}
						);
                    }

                    _certificate = certificates[0];
                }
            }
            catch ( CertificateException e ) {
            	if ( LOC.beError() ) {
                    LOC.traceThrowableT(
                    		Severity.ERROR,
							"Cannot provide X.509 certificate of user {0} because of an unexpected security problem.",
							new Object[]{
								UserMappingUtils.getLoggingStringForPrincipal( user )
							},
							e
					);
                }

                throw new NoLogonDataAvailableException( "Could not get a certificate for the user for an unknown reason.", 0 );
            }
            catch ( UMException e ) { // User has no certificate in the persistent attributes of the account; not an error
            													  // -> try to get a certificate from the transient attributes
                if ( LOC.beDebug() ) {
                    LOC.traceThrowableT(
                    		Severity.DEBUG,
							"User {0} does not have a persistent X.509 certificate.",
							new Object[]{
								UserMappingUtils.getLoggingStringForPrincipal( user )
							},
							e
					);
                }
            }
        }

        // Reached when the persistent lookup found nothing, threw a UMException, or had no account
        // to read.
        if ( _certificate == null ) {
            // The attribute is cast to X509Certificate[], so the value stored under this key must
            // be an array of that type.
            X509Certificate[] certificates = (X509Certificate[]) user.getTransientAttribute( "com.sap.security.core.usermanagement", "$X509CERT$" );

            if ( certificates != null && certificates.length > 0 ) {
                if ( LOC.beInfo() ) {
                    LOC.infoT(
							"Found X.509 certificate of user {0} in its transient attributes.",
							new Object[]{
								UserMappingUtils.getLoggingStringForPrincipal( user )
							}
					);
                }

                _certificate = certificates[0];
            }
        }

        // Code 7 marks the ordinary case of a user without a certificate, as distinct from code 0,
        // which is used for unexpected failures.
        if ( _certificate == null ) {
            if ( LOC.beInfo() ) { // Not an error. User simply has no certificate
                LOC.infoT(
						"Cannot provide the X.509 certificate of user {0} because that user does not have a certificate, " +
						"neither in the persistent attributes of its user account not in its transient attributes.",
						new Object[]{
							UserMappingUtils.getLoggingStringForPrincipal( user )
						}
				);
            }
            throw new NoLogonDataAvailableException( "User does not have a certificate.", 7 );
        }
    }


    public String getType()
    {
        return "X.509 certificate";
    }


    public void enrichI( Properties jcoProps )
    	throws NoLogonDataAvailableException {
    	
        String certificateString = null;

        try {
            // getEncoded gives the certificate's DER bytes. An encoding failure is reported as an
            // unexpected error with code 0.
            certificateString = Base64.encode( _certificate.getEncoded() );
        }
        catch ( CertificateEncodingException e ) {
        	if ( LOC.beError() ) {
                LOC.traceThrowableT(
						Severity.ERROR,
						"Cannot provide X.509 certificate of user {0} because of an unexpected problem.",
						new Object[]{
							UserMappingUtils.getLoggingStringForPrincipal( _user )
						},
						e
				);
            }

            throw new NoLogonDataAvailableException( "Could not encode the user's certificate as string for an unknown reason.", 0 );
        }
       											  
        // The user field carries the same marker string that names the transient attribute, and
        // the password field carries the Base64-encoded certificate.
        jcoProps.setProperty( "jco.client.user", "$X509CERT$" );
        jcoProps.setProperty( "jco.client.passwd", certificateString );
    }


    public void enrichI( HttpURLConnection connection )
    	throws NoLogonDataAvailableException {
    	
    	handleUnsupportedScenario();
    }


    public void enrichI( SOAPMessage message )
    	throws NoLogonDataAvailableException {
    	
    	handleUnsupportedScenario();
    }


    /**
     * Always throws. It first logs to the category that the system's "logonmethod" attribute is
     * X509CERT, and names SAPLOGONTICKET and UIDPW as the values that work for server-to-server
     * calls.
     */
    private void handleUnsupportedScenario()
    	throws NoLogonDataAvailableException {
    	
        final String methodname = "handleUnsupportedScenario()";

        InternalUMFactory.CATEGORY.error(
				LOC,
				methodname,
				"The attribute \"{0}\" of the backend system with alias \"{1}\" has value \"{2}\" which is basically valid, " +
				"but which cannot be used for server to server communication.\nCannot provide authentication data for user " +
				"{3} and the specified backend system.\nPlease adjust the value of the system attribute. Supported values " +
				"for server to server communication are \"{4}\" and \"{5}\".",
				new Object[]{
					"logonmethod",
					UserMappingUtils.getLoggingStringForSystem( _userMappingData.getSystem() ),
					"X509CERT",
					UserMappingUtils.getLoggingStringForPrincipal( _user ),
					"SAPLOGONTICKET",
					"UIDPW"
				}
		);
        
    	// Code 12 is used for both the HTTP and the SOAP paths, even though the message names only
    	// HttpURLConnections.
    	throw new NoLogonDataAvailableException( "X.509 certificate authentication cannot be used with HttpURLConnections.", 12 );
    }
}
