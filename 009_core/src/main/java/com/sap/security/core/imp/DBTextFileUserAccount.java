package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.UMException;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.PersistenceException;

import java.security.cert.X509Certificate;

//----------------------------------------------------------------------------
/**
 * User-Account implementation.
 */
public class DBTextFileUserAccount extends AbstractUserAccount
{

    /**
     * Version identifier for this class.
     */
    public final static String VERSIONSTRING =
            "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/DBTextFileUserAccount.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

    /**
     * Fixed serialization identifier; keep it unchanged so existing serialized accounts stay
     * compatible.
     */
    static final long serialVersionUID = 7470814208608214542L;

    //--------------------------------------------------------------------------
    // the same constructors as in the abstract user account

    //--------------------------------------------------------------------------
    /**
     * Constructs a User-Account Wrapper from a certificate. This needs to be a valid certificate
     * that is being accepted by the Web Application Server.
     *
     * @param   aCertificate         the requesting certificate
     *
     * @throws  UMException   is thrown if something goes wrong
     * @throws TicketException       is thrown if something bad happens
     */
    public DBTextFileUserAccount(X509Certificate aCertificate)
        throws UMException, TicketException
    {
        // All construction logic lives in the superclass. This class only passes its arguments
        // through.
        super( aCertificate );
    }

    //--------------------------------------------------------------------------
    /**
     * Default constructor
     *
     * @throws PersistenceException if an error in the persistence layer occurs
     */
    public DBTextFileUserAccount()
        throws PersistenceException
    {
        // Needed so instances can be created without arguments. The superclass may throw
        // PersistenceException.
        super();
    }

    //--------------------------------------------------------------------------
    /**
     * Constructs a User-Account Wrapper from a certificate. This needs to be a valid certificate
     * that is being accepted by the Web Application Server.
     *
     * @param   a509Certificate         the requesting certificate
     * @param   dataSources  the datasources to be used
     * @throws  UMException             is thrown if something goes wrong
     * @throws TicketException if something bad happens
     */
    public DBTextFileUserAccount(X509Certificate a509Certificate,
                              String[] dataSources)
        throws UMException, TicketException
    {
        // Same as the certificate constructor, restricted to the given data sources.
        super( a509Certificate, dataSources );
    }

    //--------------------------------------------------------------------------
    /**
     * Constructs a User-Account Wrapper from a certificate. This needs to be a valid certificate
     * that is being accepted by the Web Application Server.
     *
     * @param   aCertificate                the requesting certificate
     * @param   populateAttributes          the optional AttributeList
     * @param   dataSources                 the datasources to read from
     * @throws UMException                  if something goes wrong
     * @throws TicketException              is thrown if something bad happens
     */
    public DBTextFileUserAccount(X509Certificate aCertificate,
                              AttributeList populateAttributes,
                              String[] dataSources)
        throws UMException, TicketException
    {
        // Passes the optional attribute list and the data sources through unchanged.
        super( aCertificate, populateAttributes, dataSources );
    }

    //--------------------------------------------------------------------------
    /**
     * Constructs a User-Account from the userid.
     *
     * @param uniqueID        either the id or the logonid
     * @param isLogonId       true if the given uniqueID is a logon id
     *
     * @throws UMException   if something goes wrong
     */
    public DBTextFileUserAccount(String uniqueID,
                              boolean isLogonId)
        throws UMException
    {
        // Whether uniqueID is read as a logon id or a unique id depends entirely on isLogonId.
        super( uniqueID, isLogonId );
    }
    
    //--------------------------------------------------------------------------
    /**
     * Constructs a User-Account from the userid.
     *
     * @param uniqueID        either the id or the logonid
     * @param isLogonId       true if the given uniqueID is a logon id
     * @param dataSources     the datasources to to use
     *
     * @throws UMException  if something goes wrong
     */
    public DBTextFileUserAccount(String uniqueID,
                              boolean isLogonId,
                              String[] dataSources)
        throws UMException
    {
        // Same lookup as the two-argument form, restricted to the given data sources.
        super( uniqueID, isLogonId, dataSources );
    }

    //--------------------------------------------------------------------------
    /**
     * Constructs a User-Account from the userid.
     *
     * @param uniqueID            either the id or the logonid
     * @param populateAttributes  the attibutelist to insert into the user
     * @param isLogonId           true if the given uniqueID is a logon id
     *
     * @throws UMException  if something goes wrong
     */
    public DBTextFileUserAccount(String uniqueID,
                              AttributeList populateAttributes,
                              boolean isLogonId)
        throws UMException
    {
        // Passes the attribute list through together with the id and its interpretation flag.
        super( uniqueID, populateAttributes, isLogonId );
    }

    //--------------------------------------------------------------------------
    /**
     * Constructs a User-Account from the userid.
     *
     * @param uniqueID            either the id or the logonid
     * @param populateAttributes  the attibutelist to insert into the user
     * @param isLogonId           true if the given uniqueID is a logon id
     * @param dataSources         the datsource
     *
     * @throws UMException  if something goes wrong
     */    
    public DBTextFileUserAccount(String uniqueID,
                              AttributeList populateAttributes,
                              boolean isLogonId,
                              String[] dataSources)
        throws UMException
    {
        // Most specific form: it passes the id, the attributes, the flag and the data sources
        // through unchanged.
        super( uniqueID, populateAttributes, isLogonId, dataSources );
    }
    
    //--------------------------------------------------------------------------
    /**
     * Constructs a User-Account Wrapper from a principalDatabag.
     *
     * @param principalDatabag  - the requested principal Bag for this object
     *
     * @throws PersistenceException if something bad happens
     */
    public DBTextFileUserAccount(final IPrincipalDatabag principalDatabag)
        throws PersistenceException
    {
        // Wraps an existing databag without any lookup by id or certificate.
        super(principalDatabag);
    }
}
