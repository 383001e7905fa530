/*
 * Builds XML documents that describe user records for a remote user store: create and change
 * documents filled from IUser objects, and delete documents filled from a logon ID and a short ID.
 * The public getters call a DOM builder method, which stores the new document in the doc field and
 * fills it through createElement; doc2String then serializes that same field with an identity
 * transformer, and the getters return the text as UTF-8 bytes. The service, password and
 * password-change flag held in instance fields shape the output, so they must be set before a
 * document is requested. Most per-user fields are read inside their own try block, so a failing
 * getter drops only that element.
 */
package com.sap.security.core.persistence.replication.imp.adapters.r3;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IRole;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.imp.usersync.Utils;
import com.sap.security.core.role.IAction;
import com.sap.security.core.role.IService;
import com.sap.security.core.role.imp.PermissionRoles;
import com.sap.security.core.util.IUMTrace;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance keeps one mutable document and its settings, so calls on one instance go one at a
 * time: a second build replaces doc while the first may still be using it.
 */
public class CreateSyncXML {
    /**
     * The document being built; createElement and doc2String both work on whatever document the
     * latest build call stored here.
     */
    private Document doc;

    /**
     * Name passed to UmR3Properties in createSyncDoc; it selects the service-specific settings for
     * role use and role filtering.
     */
    private String mR3Service = null;

    /**
     * When non-null, createSyncDoc writes it as a Password element for every user, and the
     * document texts are then kept out of the debug trace.
     */
    private String mR3Password = null;

    /**
     * Starts as true, so a PswdChgReq element goes out with any password unless
     * setR3ChangePasswordRequired(false) was called.
     */
    private boolean mR3PasswordChgReq = true;


    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/adapters/r3/CreateSyncXML.java#2 $ from $DateTime: 2004/03/26 16:25:58 $ ($Change: 15163 $)";
    /**
     * Created once when the class loads and shared by all instances; the version string above is
     * what identifies this class to the trace factory.
     */
    private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    /** SAP properties */
    private static IUMParameters mysapproperties = UMFactory.getProperties();
        
    /**
     * Kept null so that createElement adds no text node, which makes an element a pure container.
     */
    private static final String noValue = null;

    private static final String tradingPartnerUserDeletion = "TradingPartnerUserDeletion";

    private static final String tradingPartnerUserDelete = "TradingPartnerUserDelete";

    private static final String listOfTradingPartnerUserDeletion = "ListOfTradingPartnerUserDeletion";

    private static final String tradingPartnerUserInformation = "TradingPartnerUserInformation";

    private static final String tradingPartnerUserPurpose = "TradingPartnerUserPurpose";

    private static final String tradingPartnerUserPurposeCoded = "TradingPartnerUserPurposeCoded";

    private static final String processType = "ProcessType";

    private static final String listOfTradingPartnerUser = "ListOfTradingPartnerUser";

    private static final String tradingPartnerUser = "TradingPartnerUser";

    private static final String tradingPartnerOrganizationReference = "TradingPartnerOrganizationReference";

    private static final String identifications = "Identifications";

    private static final String primaryID = "PrimaryID";

    private static final String agency = "Agency";

    private static final String agencyCoded = "AgencyCoded";

    private static final String other = "Other";

    private static final String ident = "Ident";    

    private static final String shortID = "ShortID";

    private static final String userID = "UserID";

    private static final String userShortID = "UserShortID";

    private static final String password = "Password";

    /**
     * Text written into the PswdChgReq element when a password change is required.
     */
    private static final String encryptedPassword = "X";

    private static final String pswdChgReq = "PswdChgReq";


    private static final String personProfile = "PersonProfile";

    private static final String title = "Title";

    private static final String titleCodedOther = "TitleCodedOther";

    private static final String titleCoded = "TitleCoded";

    private static final String academicTitle = "AcademicTitle";

    private static final String academicTitleCoded = "AcademicTitleCoded";

    private static final String lastName = "LastName";

    private static final String firstName = "FirstName";
        
    private static final String correspondenceLanguage = "CorrespondenceLanguage";

    private static final String language = "Language";

    private static final String languageCoded = "LanguageCoded";
    
    private static final String numberFormat = "NumberFormat";
    
    private static final String dateFormat = "DateFormat";
    
    /** Code to be used, not a 'Coded'!!! */    
    private static final String dateFormatCoded = "DateFormatCode";
        
    
    private static final String personTimezone = "PersonTimezone";
    
    private static final String timezone = "Timezone";
    
    private static final String timezoneCoded = "TimezoneCoded";
    
    

    private static final String personAddress = "PersonAddress";

    private static final String street = "Street";

    private static final String postalCode = "PostalCode";

    private static final String city = "City";

    private static final String country = "Country";

    private static final String countryCoded = "CountryCoded";

    private static final String orgUnit = "OrgUnit";

    private static final String building = "Building";

    private static final String floor = "Floor";

    private static final String roomNumber = "RoomNumber";

    private static final String inHouseMail = "InHouseMail";

    private static final String department = "Department";

    private static final String listOfCommunicationDetail = "ListOfCommunicationDetail";

    private static final String communicationDetail = "CommunicationDetail";

    
    private static final String communicationDetailDescription = "CommunicationDetailDescription";
    
    /**
     * Text for the description of the first communication detail, not an element name; email and
     * fax below play the same role for the second and third details.
     */
    private static final String phoneNumber = "Phone Number";

    private static final String personCommunicationType = "PersonCommunicationType";

    private static final String personCommunicationTypeCoded = "PersonCommunicationTypeCoded";

    private static final String telephoneNumber  = "TelephoneNumber";

    private static final String communicationValue = "CommunicationValue";

    private static final String emailAddress = "EmailAddress";

    
    private static final String email = "EMAIL Address";
    
    private static final String fax = "Fax Number";
    
    private static final String faxNumber = "FaxNumber";
    

    private static final String generalNotes = "GeneralNotes";

    private static final String listOfUserRole = "ListOfUserRole";

    private static final String userRole = "UserRole";

    private static final String userRoleName = "UserRoleName";

    private static final String userRoleID = "UserRoleID";

    /*
    * mysap.com property: ume.r3.use.role - TRUE = user roles of identity
    * management sent (false as default)
    */
    private static final String UME_R3_USE_ROLES = "ume.r3.use.role";

    /**
     * Charset for the returned bytes; each getter falls back to the platform default charset if
     * this one is reported unsupported.
     */
    private static final String ENCODING = "UTF-8";

    /* in case ume.r3.use.role set to FALSE, R3 expects "USER", otherwise "ALL" for ProcessType */
    private static final String SYNC_USERONLY = "USER"; 
    /**
     * Written as ProcessType when roles are sent (useRole true); the USER constant above is
     * written otherwise.
     */
    private static final String SYNC_ALLTYPES = "ALL";
    
    
    /**
     * Leaves the service null; setR3Service should be called before a create or change document is
     * built, since createSyncDoc hands the service to UmR3Properties.
     */
    public CreateSyncXML() {

    }


    /**
     * Equivalent to the no-argument constructor followed by setR3Service, apart from the trace
     * message.
     */
    public CreateSyncXML(String r3Service) {
        mR3Service = r3Service;
        trace.infoT("CreateSyncXML", "R3 service = ", new String[]{r3Service});
    }

    /**
     * Set R3 service for current user. Needed create, change, delete xml
     * document methods. 
     * 
     * @param r3Service
     *           
     */

    public void setR3Service(String r3Service) {
        // Takes effect on the next document built; documents already returned are not changed.
        mR3Service = r3Service;
        trace.infoT("setR3Service", "R3 service = " + mR3Service);
    }

    /**
     * Set R3 password for current user. Needed create, change, delete xml
     * document methods. 
     * 
     * @param r3Password
     *           
     */

    public void setR3Password(String r3Password) {
        // Passing null removes the Password and PswdChgReq elements from later documents and lets
        // their text appear in debug traces again.
        mR3Password = r3Password;
    }

    /**
     * Set a flag to indicate r3 user must change the password at next login
     * Needed create, change, delete xml
     * document methods. 
     * 
     * @param password
     *           
     */

    public void setR3ChangePasswordRequired(boolean password) {
        // Only matters when a password is set, because createSyncDoc writes PswdChgReq only inside
        // the password branch.
        mR3PasswordChgReq = password;
    }
    
    /**
     * Returns a CreateSync XML document in form of a byte array for this IUser
     * object.
     * 
     * @param user
     *           IUser object
     */
    public byte[] getCreateSyncDoc(IUser user) {
        // Wraps the single user in a one-element array because createSyncDoc emits one
        // TradingPartnerUser per array entry.
        IUser[] users = new IUser[1];
        users[0] = user;
        
        // Purpose code 1 makes createSyncDoc write "Create" as TradingPartnerUserPurposeCoded.
        String xmlString = createSyncDoc(1, users);

        // the document contains the R3 password if one is set
        if (mR3Password == null) {
            trace.debugT("getCreateSyncDoc", xmlString);
        }

        byte[] xmlBytes = null;
        if (xmlString != null) {
            try {
                // Encodes as UTF-8, matching the encoding the transformer is left to declare by
                // default; a null string from a failed build gives null bytes instead.
                xmlBytes = xmlString.getBytes(ENCODING);
            } catch (UnsupportedEncodingException e) {
                xmlBytes = xmlString.getBytes();
            }
        }

        // Null when the document could not be built or serialized, so callers must check for it.
        return xmlBytes;
    }


    /**
     * Returns a ChangeSync XML document in form of a byte array for this
     * IUser object.
     * 
     * @param user
     *           IUser object
     */
    public byte[] getChangeSyncDoc(IUser user) {
        // Same flow as getCreateSyncDoc; only the purpose code differs.
        IUser[] users = new IUser[1];
        users[0] = user;
        
        // Purpose code 2 makes createSyncDoc write "Change" as TradingPartnerUserPurposeCoded.
        String xmlString = createSyncDoc(2, users);
        
        // the document contains the R3 password if one is set
        if (mR3Password == null) {
            trace.debugT("getChangeSyncDoc", xmlString);
        }

        byte[] xmlBytes = null;
        if (xmlString != null) {
            try {
                xmlBytes = xmlString.getBytes(ENCODING);
            } catch (UnsupportedEncodingException e) {
                xmlBytes = xmlString.getBytes();
            }
        }

        return xmlBytes;
    }


    /**
     * Returns a DeleteSync XML document in form of a byte array for this
     * logonUID and R3ID.
     * 
     * @param logonUID
     *           logon UID
     * @param r3ID
     *           R3ID            
     */
    public byte[] getDeleteSyncDoc(String logonUID, String r3ID)  {
        // Builds the deletion document directly rather than through createSyncDoc, because it
        // needs only the logon ID and short ID, not an IUser.
        String methodname = "getDeleteSyncDocs(IUserMaint)";
        if(trace.bePath()){trace.entering(methodname, new String[] {logonUID});}

        // JAXP looks up its factory implementation through the thread context class loader, so the
        // loader is switched to this class's own loader for the lookup and restored in finally,
        // even if newInstance throws.
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        ClassLoader mine = this.getClass().getClassLoader();
        DocumentBuilderFactory dbf;
        try {
            Thread.currentThread().setContextClassLoader(mine);
            dbf = DocumentBuilderFactory.newInstance();
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
        
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            trace.debugT("createSyncDocs", "Document creation failed: ", pce);
        }

        // Replaces any earlier document in the doc field; createElement below and doc2String both
        // depend on this assignment coming first.
        doc = db.newDocument();

        // Builds the chain TradingPartnerUserDelete, ListOfTradingPartnerUserDeletion,
        // TradingPartnerUserDeletion; each element is appended to its parent straight after
        // creation, so document order follows code order.
        Element TradingPartnerUserDelete       = createElement(tradingPartnerUserDelete, noValue);
        doc.appendChild(TradingPartnerUserDelete);   
        Element ListOfTradingPartnerUserDeletion       = createElement(listOfTradingPartnerUserDeletion, noValue);
        TradingPartnerUserDelete                     .appendChild( ListOfTradingPartnerUserDeletion );
        Element TradingPartnerUserDeletion       = createElement(tradingPartnerUserDeletion, noValue);
        ListOfTradingPartnerUserDeletion                     .appendChild( TradingPartnerUserDeletion );

        Element TradingPartnerOrganizationReference       = createElement(tradingPartnerOrganizationReference, noValue);
        TradingPartnerUserDeletion                     .appendChild( TradingPartnerOrganizationReference );

        Element Identifications                 = createElement(identifications, noValue);
        TradingPartnerOrganizationReference   .appendChild( Identifications );

        Element PrimaryID                 = createElement(primaryID, noValue);
        Identifications                 .appendChild( PrimaryID );


        Element Agency                 = createElement(agency, noValue);
        PrimaryID          .appendChild( Agency );

        // AgencyCoded always carries the text "Other", as in the create and change documents.
        Element AgencyCoded                 = createElement(agencyCoded, other);
        Agency          .appendChild( AgencyCoded );


        
        // Ident and ShortID carry the fixed text "NA" here, whereas createSyncDoc fills them with
        // the user's company.
        Element Ident                 = createElement(ident, "NA");
        PrimaryID                      .appendChild( Ident );            
        Element ShortID                 = createElement(shortID, "NA");
        PrimaryID                      .appendChild( ShortID );
        
        // UserID text is the logon ID as given, while its UserShortID attribute is the short ID
        // padded or cut to 12 characters by applyUIDRule.
        Element UserID                 = createElement(userID, logonUID);
        UserID.setAttribute(userShortID, applyUIDRule(r3ID));
        TradingPartnerUserDeletion    .appendChild( UserID );        
            
                

        

        // doc2String serializes the document just built and logs it only when no password is set.
        String xmlString = doc2String();
        if(trace.bePath()){trace.exiting(methodname);}
        try {
            // Returns the UTF-8 bytes of the serialized deletion document, or the platform-default
            // bytes if UTF-8 is reported unsupported.
            return xmlString.getBytes(ENCODING);
        } catch (UnsupportedEncodingException e) {
            return xmlString.getBytes();
        }
    }



   /**
     * Derives the R3 number format code from how the locale formats 1234:
     * null if a '.' is used as separator, "X" for a ',' and "Y" otherwise.
     */
    private String getNumberFormatCode(Locale l){
        String numberFormatCode = null;
        // The locale's grouping separator shows up in 1234; for example "1,234" has ',' at index 1
        // and gives "X", "1.234" gives null, and "1 234" or an ungrouped "1234" gives "Y".
        NumberFormat nf = NumberFormat.getInstance(l);
        String number = nf.format(1234);
        // Tests for a position greater than zero, so a separator only counts when a digit comes
        // before it.
        if(number.indexOf(".") > 0 ){
            numberFormatCode = null;
        } else if(number.indexOf(",") > 0 ){
            // Reached when no '.' is present and ',' appears after the first character.
            numberFormatCode = "X";
        } else {
            // Any other rendering, such as a space separator or no grouping at all, falls through
            // to "Y".
            numberFormatCode = "Y";
        }                    
        return numberFormatCode;
    }


    /*
     * Derives the R3 date format code from how the locale's short date
     * format renders 22 December 2000.
     */    	
    private String getDateFormatCode(Locale l){
        java.lang.String dateCode = null;         
        // A fixed date whose day (22) differs from its month (12), so the first two characters of
        // the rendering show which field comes first.
        GregorianCalendar gc = new GregorianCalendar(2000,Calendar.DECEMBER,22);
        Date d = gc.getTime();                    
           
        // Uses the SHORT style of the given locale; the code never returns null because every
        // branch below assigns a value.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,l);
        String sDate = df.format(d);
        // A rendering that starts with "12" puts the month first; for example "12/22/00" has '/'
        // at index 2 and gives "2", while "12-22-00" gives "3".
        if(sDate.startsWith("12")){
        	
        	if(sDate.startsWith("-", 2)){
                dateCode = "3";
           } else {
                   dateCode = "2";
           }
            
        } else if(sDate.startsWith("22")){
            // Day first, as in "22.12.00", gives "1" whatever the separator is.
            dateCode = "1";
        }else if(sDate.startsWith("-", 2)){ 
             // Neither month nor day first; "00-12-22" has '-' at index 2 and gives "6", and
             // "00/12/22" gives "5" on the next branch.
             dateCode = "6";
        } else if(sDate.startsWith("/", 2)){ 
                    dateCode = "5";
        } else {       
             // Everything else, for example "00.12.22" or a four-digit year such as "2000/12/22"
             // where index 2 is a digit, gives "4".
             dateCode = "4";
        }
    
        return dateCode;
    }
    
    
    /**
     * Returns a CreateSync XML document in form of a String for these
     * IUser objects.
     * @param user IUser objects

     */
    private String createSyncDoc(int purposeCode, IUser[] user) {
        // Serves both create (purposeCode 1) and change (purposeCode 2) documents for any number
        // of users, and returns the serialized text or null if no document builder could be made.
        String methodname = "createSyncDoc";
        trace.entering("createSyncDoc", new Object[] { new Integer(purposeCode), user});

        String r3Service = mR3Service;

        // Service-specific settings: getService drives the role filter below and getUseRole may
        // override the global role switch.
        UmR3Properties umProp = new UmR3Properties(r3Service);
        String umService = umProp.getService();

        // Same context class loader switch as in getDeleteSyncDoc, so that the JAXP factory is
        // looked up through this class's loader.
        ClassLoader current = Thread.currentThread().getContextClassLoader();
        ClassLoader mine = this.getClass().getClassLoader();
        DocumentBuilderFactory dbf;
        try {
            Thread.currentThread().setContextClassLoader(mine);
            dbf = DocumentBuilderFactory.newInstance();
        } finally {
            Thread.currentThread().setContextClassLoader(current);
        }
        DocumentBuilder db = null;
        String[] values = null;
        // The global property, false when absent, is only a default; a non-null service setting
        // replaces it, with "true" in any case meaning true and any other text meaning false.
        boolean useRole = mysapproperties.getBoolean(UME_R3_USE_ROLES, false);
        String   sysUseRole = umProp.getUseRole();
        if (sysUseRole != null) {
            if (sysUseRole.equalsIgnoreCase("true")) {
                useRole = true;
            } else {
                useRole = false;
            }
        }


        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            trace.errorT("createSyncDoc", "Document creation failed: ", pce);
            // Unlike the delete path, a builder failure ends the method here and the getters then
            // return null bytes.
            return null;
        }

        // Replaces any earlier document; everything built below goes into this one.
        doc = db.newDocument();

        String purpose = null;
        // Only 1 and 2 are mapped; any other code leaves purpose null, so
        // TradingPartnerUserPurposeCoded is written without text.
        switch (purposeCode) {
        case 1 :
            purpose = "Create";
            break;
        case 2 :
            purpose = "Change";
            break;
        }

        Element TradingPartnerUserInformation       = createElement(tradingPartnerUserInformation, noValue);
        doc.appendChild(TradingPartnerUserInformation);

        Element TradingPartnerUserPurpose                 = createElement(tradingPartnerUserPurpose, noValue);
        TradingPartnerUserInformation                 .appendChild( TradingPartnerUserPurpose);

        // The purpose text appears only once, at document level, so all users in one call share
        // the same purpose.
        Element TradingPartnerUserPurposeCoded                 = createElement(tradingPartnerUserPurposeCoded, purpose);
        TradingPartnerUserPurpose                 .appendChild( TradingPartnerUserPurposeCoded );

        // ProcessType follows useRole: ALL when roles are sent, USER when they are not.
        Element ProcessType                 = createElement(processType, useRole ? SYNC_ALLTYPES : SYNC_USERONLY );
        TradingPartnerUserPurpose                 .appendChild( ProcessType );

        Element ListOfTradingPartnerUser                 = createElement(listOfTradingPartnerUser, noValue);
        TradingPartnerUserInformation                 .appendChild( ListOfTradingPartnerUser);
        
        
        
        
        IUser nextUser = null;
        
//        a TradingPartnerUser is added to ListOfTradingPartnerUser for every user
        IRoleFactory rolefactory = UMFactory.getRoleFactory();

        // One TradingPartnerUser is built per array entry, all under the same
        // ListOfTradingPartnerUser; an empty array yields a document with an empty list.
        for(	int userIndex = 0; userIndex < user.length; userIndex++){       
            nextUser = user[userIndex];
            
            Element TradingPartnerUser                 = createElement(tradingPartnerUser, noValue);
            ListOfTradingPartnerUser                 .appendChild( TradingPartnerUser);

        Element TradingPartnerOrganizationReference       = createElement(tradingPartnerOrganizationReference, noValue);
        TradingPartnerUser                     .appendChild( TradingPartnerOrganizationReference );



        Element Identifications                 = createElement(identifications, noValue);
        TradingPartnerOrganizationReference   .appendChild( Identifications );

        Element PrimaryID                 = createElement(primaryID, noValue);
        Identifications                 .appendChild( PrimaryID );

        Element Agency                 = createElement(agency, noValue);
        PrimaryID          .appendChild( Agency );

        Element AgencyCoded                 = createElement(agencyCoded, other);
        Agency          .appendChild( AgencyCoded );

        // A null company becomes "" so Ident and ShortID always get a text node, even if it is
        // empty, unlike elements built with a null value.
        String companyId = nextUser.getCompany();           
        if (null == companyId ) {
            companyId = "";
        }

        Element Ident                 = createElement(ident, companyId);
        PrimaryID                      .appendChild( Ident );
        
        Element ShortID                 = createElement(shortID, companyId);
        PrimaryID                      .appendChild( ShortID );
        
        // UserID carries the logon ID from Utils, and its UserShortID attribute carries the user's
        // short ID cut or padded to 12 characters.
        Element UserID                 = createElement(userID, Utils.getLogonId(nextUser));
        UserID.setAttribute(userShortID, applyUIDRule(Utils.getR3ID(nextUser)));
        
        TradingPartnerUser                 .appendChild( UserID );
        
        // Password elements come right after UserID and before PersonProfile, so the element order
        // depends on this block staying here.
        if (mR3Password != null) {
            Element passWord = createElement(password, mR3Password);
            TradingPartnerUser                 .appendChild( passWord );
            // PswdChgReq is only written together with a Password; the flag alone has no effect.
            if (mR3PasswordChgReq == true) {
                Element passwordChgReq = createElement(pswdChgReq, encryptedPassword);
                TradingPartnerUser                 .appendChild( passwordChgReq );
            }
        }    
        // PersonProfile and the elements below it are built for every user, whether or not their
        // source values are present.
        Element PersonProfile                 = createElement(personProfile, noValue);
        TradingPartnerUser                 .appendChild( PersonProfile );

        Element Title                 = createElement(title, noValue);
        PersonProfile          .appendChild( Title );

        /*
         * TitleCodedOther: the user's org unit, followed by ":OrgUnit_Manager"
         * if one of the user's roles contains that action
         */
        try {
            // Only the first value of the ORGUNIT attribute is used; with no value the buffer
            // stays empty and may still get the manager suffix.
            String[] sOrgunit = ((IPrincipal)nextUser).getAttribute(IPrincipal.DEFAULT_NAMESPACE,
                    orgUnit.toUpperCase());
            StringBuffer sFunction = new StringBuffer();
            if (sOrgunit != null && sOrgunit.length > 0) {
                sFunction.append(sOrgunit[0]);
                trace.debugT("createSyncDoc", "(IPrincipal.DEFAULT_NAMESPACE,ORGUNIT)="+sFunction);
            }

            // Searches every role of the user, as returned by getRoles(true), for an action whose
            // last dotted segment equals OrgUnit_Manager, ignoring case.
            Iterator userRoles = nextUser.getRoles(true); 
            trace.debugT("createSyncDoc", "***Look for OrgUnit_Manager***");
            IRole role = null;
            Iterator userAction = null;    
            searchRoles:
            while (userRoles.hasNext()) {
                String roleId = (String)userRoles.next();
                role = rolefactory.getRole(roleId);
                userAction = PermissionRoles.getActions(role);
                while (userAction.hasNext()) {
                  String actionId  = ((IAction)userAction.next()).getUniqueID();
                  // Keeps the part after the last '.', so "a.b.OrgUnit_Manager" becomes
                  // "OrgUnit_Manager"; an ID without a dot, or with a dot only at index 0, is
                  // compared whole.
                  int ind4actionName = actionId.lastIndexOf(".");
                  if (ind4actionName > 0) {
                      actionId = actionId.substring(ind4actionName + 1);
                  }
                  trace.debugT("createSyncDoc", "***action="+actionId);
                  // For example org unit "D100" plus a matching action gives
                  // "D100:OrgUnit_Manager"; with no org unit the result is ":OrgUnit_Manager".
                  if (actionId.equalsIgnoreCase("OrgUnit_Manager") ) {
                    sFunction.append(":").append(actionId);
                    
                    // Leaves both loops at the first match, so the suffix is added at most once
                    // even if several roles hold the action.
                    break searchRoles;
                  } 
                }
            } 
            // Built only after the whole search, so any exception above, such as a role that
            // cannot be loaded, leaves Title without TitleCodedOther.
            Element TitleCodedOther                 = createElement(titleCodedOther, sFunction.toString());
            Title          .appendChild( TitleCodedOther );
        } catch (Exception ex) {
            // The error is only logged and building continues, so one user's role problem does not
            // stop the document.
            trace.warningT("createSyncDoc", "error occurred during creating xml document", ex);

        }

        // TitleCoded is always appended, so after a failed search Title holds only this element.
        Element TitleCoded                 = createElement(titleCoded, nextUser.getSalutation());
        Title          .appendChild( TitleCoded );

        try {
            // AcademicTitle and its coded child are written only when the attribute has at least
            // one value; only the first value is used.
            values = ((IPrincipal)nextUser).getAttribute(IPrincipal.DEFAULT_NAMESPACE, "AcademicTitle");
            if (values != null && values.length > 0) {
                Element AcademicTitle                 = createElement(academicTitle, noValue);
                PersonProfile          .appendChild( AcademicTitle );

                Element AcademicTitleCoded                 = createElement(academicTitleCoded, values[0]);
                AcademicTitle          .appendChild( AcademicTitleCoded );
            }
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending academicTitle", ex);
        }
        
        Element LastName                 = createElement(lastName, nextUser.getLastName());
        PersonProfile          .appendChild( LastName );

        Element FirstName                 = createElement(firstName, nextUser.getFirstName());
        PersonProfile          .appendChild( FirstName );

        Element CorrespondenceLanguage                 = createElement(correspondenceLanguage, noValue);
        PersonProfile          .appendChild( CorrespondenceLanguage);   
        
        Element Language                 = createElement(language, noValue);
        CorrespondenceLanguage          .appendChild( Language);
        
        
        // Without a locale, LanguageCoded stays empty and both NumberFormat and DateFormat are
        // left out.
        Locale loc = nextUser.getLocale();
        String languageKey = noValue;       
        if(loc != null){            
            languageKey = loc.getLanguage();            
            // Chinese for Hong Kong or for Locale.TAIWAN (zh_TW) is sent as "zf"; every other
            // locale sends its plain language code, such as "de".
            if(languageKey.equalsIgnoreCase("zh") && (loc.getCountry().equals("HK") || loc.equals(Locale.TAIWAN))){
              languageKey = "zf";
            }
        }

        Element LanguageCoded                 = createElement(languageCoded, languageKey);        
        Language          .appendChild( LanguageCoded);     
        
        // NumberFormat is written only for a non-null code, so a locale that groups with '.' gets
        // no NumberFormat element at all.
        String numberFormatCode = loc == null ? null : getNumberFormatCode(loc);        
        if (numberFormatCode != null){
            Element NumberFormat                 = createElement(numberFormat, numberFormatCode);
            PersonProfile          .appendChild( NumberFormat);
        }

        
        // Only a missing locale leaves this null, since getDateFormatCode assigns a value on every
        // branch.
        String dateFormatCode = loc == null ? null : getDateFormatCode(loc);
        // The date format code is null only without a locale; then no DateFormat element is written.
        if(dateFormatCode != null){
           Element DateFormat                 = createElement(dateFormat, noValue);
           PersonProfile          .appendChild( DateFormat );
       
           Element DateFormatCode                 = createElement(dateFormatCoded, dateFormatCode);           
           DateFormat          .appendChild( DateFormatCode );       
        }
        
        Element PersonTimezone       = createElement(personTimezone, noValue);
        PersonProfile          .appendChild( PersonTimezone);
        
        Element Timezone       = createElement(timezone, noValue);
        PersonTimezone          .appendChild( Timezone );
        
        
        
        // A user without a time zone passes null to R3TimeZone.getTimeZone; otherwise the zone ID
        // string is passed.
        String zoneId = nextUser.getTimeZone()==null? null: nextUser.getTimeZone().getID();
        
        // The element is always added; with a null mapping createElement leaves it without text.
        Element TimezoneCoded                 = createElement(timezoneCoded, R3TimeZone.getTimeZone(zoneId));
        Timezone          .appendChild( TimezoneCoded);
        
        
        // Address fields follow in a fixed order (street, postal code, city, country, building,
        // floor, room, in-house mail, department), each in its own try block so one failing getter
        // drops only that element.
        Element PersonAddress = createElement(personAddress, noValue);
        PersonProfile          .appendChild( PersonAddress);   

        
        try {
            Element Street                 = createElement(street, nextUser.getStreet());
            PersonAddress          .appendChild( Street );
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending personAddress:street", ex);
        }
        
        try {
            Element PostalCode                 = createElement(postalCode, nextUser.getZip());
            PersonAddress          .appendChild( PostalCode);
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending personAddress:postalCode", ex);
        }
        
        try {
            Element City                 = createElement(city, nextUser.getCity());
            PersonAddress          .appendChild( City);
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending personAddress:city", ex);
        }
    
        try {
            Element Country                 = createElement(country, noValue);
            PersonAddress          .appendChild( Country);
            
            Element CountryCoded                 = createElement(countryCoded, nextUser.getCountry());
            Country          .appendChild( CountryCoded);
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending personAddress:countryCoded", ex);
        }

        try {
            // Building, floor and room number are read from upper-cased attribute names and
            // written only when at least one value exists; only the first value is used.
            String[] sBuilding = ((IPrincipal)nextUser)
                    .getAttribute(IPrincipal.DEFAULT_NAMESPACE, building.toUpperCase());
            if (sBuilding != null && sBuilding.length > 0) {
                Element Building = createElement(building, sBuilding[0]);
                PersonAddress.appendChild(Building);
            }
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending personAddress:buidling", ex);
        }

        try {
            String[] sFloor = ((IPrincipal)nextUser).getAttribute(IPrincipal.DEFAULT_NAMESPACE, floor.toUpperCase());
            if (sFloor != null && sFloor.length > 0) {
                Element Floor                 = createElement(floor, sFloor[0]);
                PersonAddress          .appendChild( Floor);
            }
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending personAddress:floor", ex);
        }

        try {
            String[] sRoomNumber = ((IPrincipal)nextUser).getAttribute(IPrincipal.DEFAULT_NAMESPACE, roomNumber
                    .toUpperCase());
            if (sRoomNumber != null && sRoomNumber.length > 0) {
                Element RoomNumber                 = createElement(roomNumber, sRoomNumber[0]);
                PersonAddress          .appendChild( RoomNumber);
            }
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending personAddress:roomNumber", ex);
        }

        
        try {
            // Unlike the neighbouring attributes, this one is looked up under its mixed-case name
            // "InHouseMail" as written.
            String[] sInhousemail = ((IPrincipal)nextUser).getAttribute(IPrincipal.DEFAULT_NAMESPACE, inHouseMail);
            if (sInhousemail != null && sInhousemail.length > 0) {
                Element InHouseMail                 = createElement(inHouseMail, sInhousemail[0]);
                PersonAddress          .appendChild( InHouseMail);
            }
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending personAddress:inHouseMail", ex);
        }

        
        try {
            Element Department                 = createElement(department, nextUser.getDepartment());
            PersonAddress          .appendChild( Department );                    
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending personAddress:department", ex);
        }

        
        
        
        // Three CommunicationDetail entries follow in order (phone, email, fax); the local
        // variables are reused for each, and every entry gets its description and type even when
        // reading its value fails.
        Element ListOfCommunicationDetail                 = createElement(listOfCommunicationDetail, noValue);
        PersonAddress          .appendChild( ListOfCommunicationDetail );

        Element CommunicationDetail                 = createElement(communicationDetail, noValue);
        ListOfCommunicationDetail          .appendChild( CommunicationDetail );
    
        // The description texts ("Phone Number", "EMAIL Address", "Fax Number") are fixed; only
        // the CommunicationValue comes from the user.
        Element CommunicationDetailDescription                 = createElement(communicationDetailDescription, phoneNumber);
        CommunicationDetail          .appendChild( CommunicationDetailDescription);
        
        Element PersonCommunicationType                 = createElement(personCommunicationType, noValue);
        CommunicationDetail          .appendChild( PersonCommunicationType);
        
        Element PersonCommunicationTypeCoded                 = createElement(personCommunicationTypeCoded, telephoneNumber);
        PersonCommunicationType          .appendChild( PersonCommunicationTypeCoded);
        
        // Declared outside the try blocks so the email and fax entries can reuse it; a failing
        // getter leaves that entry without a CommunicationValue.
        Element CommunicationValue = null;         
        try {
            CommunicationValue                  = createElement(communicationValue, nextUser.getTelephone());
            CommunicationDetail          .appendChild( CommunicationValue);
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending commnunicationDetail:phonenumber", ex);
        }
    
        
        
        // Starts the email entry; its type is EmailAddress.
        CommunicationDetail                 = createElement(communicationDetail, noValue);
        ListOfCommunicationDetail          .appendChild( CommunicationDetail );
    
        CommunicationDetailDescription                 = createElement(communicationDetailDescription, email);
        CommunicationDetail          .appendChild( CommunicationDetailDescription);
        
        PersonCommunicationType                 = createElement(personCommunicationType, noValue);
        CommunicationDetail          .appendChild( PersonCommunicationType);
        
        PersonCommunicationTypeCoded                 = createElement(personCommunicationTypeCoded, emailAddress);
        PersonCommunicationType          .appendChild( PersonCommunicationTypeCoded);
                    
        try {
            CommunicationValue               = createElement(communicationValue, nextUser.getEmail());
            CommunicationDetail          .appendChild( CommunicationValue);
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending commnunicationDetail:email", ex);
        }
        

        CommunicationDetail                 = createElement(communicationDetail, noValue);
        ListOfCommunicationDetail          .appendChild( CommunicationDetail );
    
        CommunicationDetailDescription                 = createElement(communicationDetailDescription, fax);
        CommunicationDetail          .appendChild( CommunicationDetailDescription);
        
        PersonCommunicationType                 = createElement(personCommunicationType, noValue);
        CommunicationDetail          .appendChild( PersonCommunicationType);
        
        PersonCommunicationTypeCoded                 = createElement(personCommunicationTypeCoded, faxNumber);
        PersonCommunicationType          .appendChild( PersonCommunicationTypeCoded);
        
                   
        try {
            CommunicationValue = createElement(communicationValue, nextUser.getFax());
            CommunicationDetail          .appendChild( CommunicationValue);
        } catch (Exception ex) {
            trace.warningT("createSyncDoc", "error occurred during appending commnunicationDetail:fax", ex);
        }

    
        
                        
        Element GeneralNotes                 = createElement(generalNotes, noValue);
        PersonAddress          .appendChild( GeneralNotes );

        // Role elements are written only when useRole is true; ListOfUserRole then goes straight
        // under TradingPartnerUser, after PersonProfile.
        if (useRole) {
            Element ListOfUserRole                 = createElement(listOfUserRole, noValue);
            TradingPartnerUser                 .appendChild( ListOfUserRole );

            Element UserRole = null;
            Element UserRoleName = null;
            Element UserRoleID = null;

            trace.debugT("createSyncDoc", "****service="+umService);
             
            // Every action of every role the user has is considered; roles that share an action
            // each add it again, so duplicates are not removed.
            Iterator userRoles = nextUser.getRoles(true);
            try {     
                while(userRoles.hasNext()){
                    String roleId = (String)userRoles.next();                    
                    IRole role = rolefactory.getRole(roleId);
                    trace.debugT("createSyncDoc", "**role name="+role.getDisplayName());

                    Iterator userAction = PermissionRoles.getActions(role); 
                    while(userAction.hasNext()){
                        IAction action = (IAction)userAction.next();
                        
                        // When the service settings name a service, actions from other services
                        // are skipped by name, ignoring case; with a null service every action is
                        // sent.
                        IService service = action.getService();
                        String serviceName = service.getName();
                        trace.debugT("createSyncDoc", "---role service name="+serviceName);
                        if (umService != null) { 
                            if (!serviceName.equalsIgnoreCase(umService)) {
                              continue;
                            }
                        }

                        String actionUniqueId = action.getUniqueID();
                        // Cuts at the first '.', unlike the manager search, which cuts at the
                        // last; for example "svc.a.b" gives "a.b" here but "b" there.
                        int ind = actionUniqueId.indexOf(".");
                        String actionId = actionUniqueId;
                        if (ind > 0)
                            actionId = actionUniqueId.substring(ind + 1);                        
                        String actionName = actionId;
                            

                        trace.debugT("createSyncDoc", "------action name="+actionName);
                            

                        // Each kept action becomes one UserRole with the same text in both
                        // UserRoleName and UserRoleID.
                        UserRole = createElement(userRole, noValue);
                        ListOfUserRole          .appendChild( UserRole );

                        UserRoleName                 = createElement(userRoleName, actionName);
                        UserRole          .appendChild( UserRoleName );
    
                        UserRoleID                 = createElement(userRoleID, actionId);
                        UserRole          .appendChild( UserRoleID);                
                        
                    }
                }
            } catch (Exception e) {
                // Any failure ends the role listing for this user; UserRole elements already
                // appended stay in the document.
                trace.errorT("createSyncDoc", "Error retrieving roles", e);
            }
        } // role
        
        

        } // for 
                
        // Serialized once after all users are built; a transform failure yields null.
        String xmlString = doc2String();
        return xmlString; 
    }


    /**
     * Converts the created XML document to a String.
     */
    private String doc2String() {
        String methodname = "doc2String";
        if(trace.bePath()){trace.entering(methodname);}

    	// Stays null if the transform fails, and the callers pass that null on.
    	String xmlString = null;

    	// The TransformerFactory lookup also goes through the context class loader, so it gets the
    	// same switch and restore as the builder factories.
    	ClassLoader current = Thread.currentThread().getContextClassLoader();
    	ClassLoader mine = this.getClass().getClassLoader();
    	TransformerFactory transformerFactory;
    	try {
    		Thread.currentThread().setContextClassLoader(mine);
    		transformerFactory = TransformerFactory.newInstance();
    	} finally{
    		Thread.currentThread().setContextClassLoader(current);
    	}
    
        try {
    		// newTransformer() with no stylesheet is an identity transform, so the DOM is written
    		// out unchanged as XML text.
    		Transformer transformer         = transformerFactory.newTransformer();
    		Source source                   = new DOMSource(doc);
    		StringWriter writer             = new StringWriter(); 
    		Result result                   = new StreamResult(writer); 
    		transformer.transform(source, result);
        
    		// StringWriter collects characters, so the result is a Java string; the callers turn
    		// it into bytes afterwards.
    		xmlString                       = writer.toString();
    	}
        catch (Exception ex) {
            // Any transform error is logged and swallowed, so the method returns null instead of
            // throwing.
            trace.errorT(methodname, "Error creating XML string", ex);
        }

        // the document contains the R3 password if one is set
        if(trace.beDebug() && mR3Password == null){trace.debugT(methodname, "xml string: " + xmlString);}
        
        if(trace.bePath()){trace.exiting(methodname);}

        // Shared by the create, change and delete paths, each of which handles the returned string
        // itself.
        return xmlString;
    }



    /*
     * Apply the Business Rule for the making of UserShortID: pad with '~'
     * and keep only the first 12 chars
     */
    private String applyUIDRule(String shortUID) {   	
    	// Appending eleven '~' to any input of at least one character leaves at least 12
    	// characters, so the cut to 12 below always has enough to take.
    	StringBuffer result = new StringBuffer(30);
    	result.append(shortUID);
    	result.append("~~~~~~~~~~~");
        
        // For example "JSMITH" becomes "JSMITH~~~~~~" and "ABCDEFGHIJKLMN" becomes "ABCDEFGHIJKL";
        // the result is always exactly 12 characters.
        return result.toString().substring(0,12);  
        
        }

    private Element createElement(String name, String value) {
        // Creates the element through the doc field, so a document must have been stored there
        // first; the element is returned detached and the caller appends it.
        Element elem = doc.createElement(name);
        // A null value gives an element with no text node, while an empty string gives an empty
        // text node; both serialize as an empty element.
        if (value != null) {
            elem.appendChild(doc.createTextNode(value));
        }
        return elem;
    }

}
