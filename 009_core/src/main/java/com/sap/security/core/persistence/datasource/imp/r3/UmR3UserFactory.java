/*
 * Extends the R/3 user factory to reach an SAP backend through JCo remote function calls. Users
 * and user accounts found by the superclass are kept in one static cache shared by all instances.
 * Other methods push an XML user document, assign roles, change logon data, and read extra user
 * data. getOtherSAPInfo checks SAPUserIdMapping for "EBP" and "CRM" and, for each that matches,
 * fills either an R3User through its setters or a principal databag through addPrincipalValue.
 * Every remote call borrows a client from the SAPBasis given to the constructor and hands it back
 * in a finally block.
 */
package com.sap.security.core.persistence.datasource.imp.r3;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.replication.imp.adapters.r3.ParseXML;
import com.sap.security.core.persistence.replication.imp.adapters.r3.ProcessR3RespDoc;
import com.sap.security.core.persistence.replication.imp.adapters.r3.UmR3Properties;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import com.sap.security.um.r3.R3User;
import com.sap.security.um.r3.R3UserFactory;
import com.sap.security.usermanagement.FeatureNotAvailableException;
import com.sap.security.usermanagement.IUser;
import com.sap.security.usermanagement.IUserAccount;
import com.sap.security.usermanagement.NoSuchUserException;
import com.sap.security.usermanagement.UMException;
import com.sap.security.util.SAPBasis;

import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/** R/3 user factory that caches users and user accounts and reads
 * additional EBP and CRM user data.
 */
public class UmR3UserFactory
    extends R3UserFactory {

    /**
     * Version string of this source file.
     */
    public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/datasource/imp/r3/UmR3UserFactory.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";

    /**
     * Reference to the central trace object which writes output to file.
     */
    private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * Reference to SAP properties.
     */
    private static final IUMParameters mySAPProperties = UMFactory.getProperties();

    // Cache for users and user accounts.
    private static ICache mCache = InternalUMFactory.getCache(2, 100, 60, UmR3UserFactory.class.getName()+"_mCache");

    /**
     * Property key read by SMUM_TPUser to find the SENDER value; when the key is not set, the
     * default below is sent instead.
     */
    public static String XML_SENDER_USERID_KEY = "ume.r3.sync.sender";
    public static String XML_SENDER_USERID_DEFAULT = "SAPMUM";
    /**
     * Cache key prefixes. User and account entries share one cache, so the prefix keeps them
     * apart: id "ABC" is stored as "user_ABC" and "acnt_ABC", and neither lookup can return the
     * other's object.
     */
    private static String USER_KEY = "user_";
    private static String ACNT_KEY = "acnt_";
    /**
     * Property key read only by the databag variant of getEBPInfo. A missing value counts as true,
     * so the SP2 company lookup is the default and the partner-list lookup runs only when the
     * property is explicitly false.
     */
    private static String USE_EBP_SP2 = "ume.use.ebp.sp2";

    /**
     * These three values are read once from the SAPBasis in the constructor and are only exposed
     * through the getters at the end. The remote calls in this class go through getSAPBasis()
     * instead.
     */
    private final IRepository _repository;
    private final JCO.PoolManager _poolManager;
    private final String _poolId;



    /** Constructor using an SAP R/3 or CRM server object.
     * @exception UMException if the superclass cannot be initialized
     *
     */
    public UmR3UserFactory(SAPBasis sapBasis, Properties pOptions)
        throws UMException {

        // Passes R3ConnectionSAP.securityKey on to the superclass; the second constructor is the
        // same except that the caller chooses the key.
        super(sapBasis, pOptions, R3ConnectionSAP.securityKey);
     
        // Taken from the same SAPBasis that the superclass receives, so the getters report the
        // connection data the superclass was built with.
        _repository = sapBasis.getRepository();
        _poolManager = sapBasis.getPoolManager();
        _poolId = sapBasis.getPoolID();    
    }

    /**
     * Same as the first constructor, but the caller supplies the key that is handed to the
     * superclass.
     */
    public UmR3UserFactory(SAPBasis sapBasis, Properties pOptions, String key)
        throws UMException {

        super(sapBasis, pOptions, key);
     
        _repository = sapBasis.getRepository();
        _poolManager = sapBasis.getPoolManager();
        _poolId = sapBasis.getPoolID();    
    }

    /**
     * Sends the XML document to SMUM_TPUSER and throws on the first user error in the response.
     * @param iBytes XML document
     * @param r3system R/3 system
     */
    public void SMUM_TPUser(byte[] iBytes, String r3system)
        throws UMException {

        final String methodname = "SMUM_TPUser";
        trace.entering(methodname, new Object[] {r3system});
        String rfcName = "SMUM_TPUSER";

        JCO.Client client = null;
        SAPBasis sapBasis = getSAPBasis();
        // Per-system properties; only the receiver id is used from them, and it is read inside the
        // try so a failure here is reported as a UMException.
        final UmR3Properties umProp = new UmR3Properties(r3system);

        try {
            
            // The sender comes from the global UME properties, not from the per-system ones, so
            // every R/3 system gets the same sender.
            String sender = mySAPProperties.get(XML_SENDER_USERID_KEY, XML_SENDER_USERID_DEFAULT);
            String receiver = umProp.getReceiverId();
            String requestmode = "SYNC";

            // get connection from JCO pool
            trace.debugT(methodname, "Get JCO client on: " + sapBasis.getSystemID());
            // The client is borrowed here and given back in the finally block, whether the call
            // succeeds, the response reports a user error, or anything throws.
            client = sapBasis.getClient();

            // The function object is used only to get an import parameter list. The call itself at
            // execute is made by name, with that list and the output list built by hand below.
            JCO.Function function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();

            // Set the input arguments
            JCO.ParameterList inputparm = function.getImportParameterList();

            // appendValue adds each field with an explicit type and length: SENDER and RECEIVER up
            // to 255 characters, REQUESTMODE 10, CORRELATIONID 36.
            inputparm.appendValue("SENDER", JCO.TYPE_CHAR, 255, sender);
            trace.debugT(methodname, "SENDER=" + sender);

            inputparm.appendValue("RECEIVER", JCO.TYPE_CHAR, 255, receiver);
            trace.debugT(methodname, "RECEIVER=" + receiver);

            inputparm.appendValue("REQUESTMODE", JCO.TYPE_CHAR, 10, requestmode);
            trace.debugT(methodname, "REQUESTMODE=" + requestmode);

            // Every call sends the same fixed correlation id.
            inputparm.appendValue("CORRELATIONID", JCO.TYPE_CHAR, 36, "1234567890");

            // The whole byte array is sent as DOCSTRING, with its length as the field length. The
            // type code 30 is the same one used for RETDOCSTRING below.
            int iSize = iBytes.length;
            inputparm.appendValue("DOCSTRING", 30, iSize, iBytes);

            // The output list is built by hand, and the order of addInfo calls matters: RETDOCTYPE
            // is field 0 and RETDOCSTRING is field 1.
            JCO.ParameterList outputparm = JCO.createParameterList();
            outputparm.addInfo("RETDOCTYPE", JCO.TYPE_CHAR, 255);
            outputparm.addInfo("RETDOCSTRING", 30, 0);

            client.execute(rfcName, inputparm, outputparm);

            // Index 1 is RETDOCSTRING, the second field added above. Swapping or inserting addInfo
            // calls would make this read the wrong field.
            byte[] retdocstring = outputparm.getByteArray(1);

            // parse outputstream as XML Document
            ParseXML respParser = new ParseXML(retdocstring);
            // The response is processed together with the request bytes that were sent, so errors
            // can be matched to the users in the request.
            ProcessR3RespDoc r3RespDoc = new ProcessR3RespDoc(respParser, iBytes);
            // The loop walks the response entries in order and throws on the first one that
            // carries a message, using the text "userid-message". For example, user ABC with
            // message "locked" gives "ABC-locked". Later entries are not reported.
            int nErrDocs = r3RespDoc.createXML();
            for (int i=0; i<nErrDocs; i++) {
                if (r3RespDoc.getErrMsg(i) != null) {
                    String errmsg = r3RespDoc.getUserid(i)+"-"+r3RespDoc.getErrMsg(i);
                    trace.errorT(methodname, errmsg);
                    throw new UMException(errmsg);
                }
            }
        }
        catch (JCO.AbapException e) {
            // AbapException is caught before the general Exception clause, which would otherwise
            // take it. The UMException thrown inside the loop above also lands in the general
            // clause and is rethrown as a new UMException with the same message.
            trace.errorT(methodname, e.getMessage(), new Object[] {e});
            throw new UMException(e.getMessage());
        }
        catch (Exception ex) {
            trace.errorT(methodname, "R/3 SMUM_TPUser failed: " + ex.getMessage(), ex);
            throw new UMException(ex.getMessage());
        }
        finally {
            // Runs on every path, so the pooled client is returned even when a UMException leaves
            // this method.
            sapBasis.releaseClient(client);
        }

        // Reached only when no exception was thrown, so failed calls are traced by errorT but get
        // no exiting entry.
        trace.exiting(methodname);
    }

    public IUserAccount getUserAccount(String userid)
        throws UMException {

        // Read-through cache. On a miss the superclass lookup runs and its result is stored, so
        // later calls for the same id get the same object until the cache drops it. Failures are
        // not cached; they are rethrown as a new UMException carrying only the original message.
        final String methodname = "getUserAccount";
        trace.entering(methodname, new Object[] {userid});

        // Prefixing with "acnt_" keeps account entries apart from user entries for the same id in
        // the shared cache.
        String key = ACNT_KEY + userid;
        IUserAccount useraccount = (IUserAccount) mCache.get(key);
        
        if (useraccount == null) {
            try {
                useraccount = super.getUserAccount(userid);
                // Only reached when the superclass lookup returned without throwing, so only
                // successful lookups are stored.
                mCache.put(key, useraccount);

            } catch (UMException ex) {
                throw new UMException(ex.getMessage());
            }
        }

        trace.exiting(methodname);
        return useraccount;
    }

    public IUser getUser(String userid)
        throws NoSuchUserException {
        // Same read-through pattern as getUserAccount, with the "user_" prefix. A
        // NoSuchUserException from the superclass is rethrown as a new one with the same message,
        // and nothing is cached for that id.
        final String methodname = "getUser";
        trace.entering(methodname, new Object[] {userid});

        IUser user;

        String key = USER_KEY + userid;
        user = (IUser) mCache.get(key);
        
        if (user == null) {
            try {
                user = super.getUser(userid);
                // The cache is static, so a user stored here is visible to every instance of this
                // factory in the same class loader.
                mCache.put(key, user);
            } catch (NoSuchUserException ex) {
                throw new NoSuchUserException(ex.getMessage());
            }
        }

        trace.exiting(methodname);
        return user;
    }

    public void getOtherSAPInfo(String nameSpace, IInternalPrincipalDatabag principal) {
        // The EBP and CRM checks are independent. When both match, EBP data is written first and
        // CRM data second, and addPrincipalValue replaces earlier values, so CRM wins for
        // attributes both fill. Exceptions are only traced, so callers never see a failure.
        final String methodname = "getOtherSAPInfo";
        trace.entering(methodname);

        try {
            if (SAPUserIdMapping.isSAPSystem("EBP")) {
                trace.debugT(methodname, "get EBP user data: "+principal.getUniqueID());
                getEBPInfo(nameSpace, principal);
            }
            if (SAPUserIdMapping.isSAPSystem("CRM")) {
                trace.debugT(methodname, "get CRM user data: "+principal.getUniqueID());
                getCRMInfo(nameSpace, principal);
            }
        }
        catch (Exception e) {
            trace.errorT(methodname, e.getMessage(), e);
        }

        trace.exiting(methodname);
        return;
    }

    /**
     * R3User counterpart of the databag method above, with the same order: EBP first, then CRM.
     * Any exception is traced and swallowed, so the user may come back partly filled.
     */
    protected void getOtherSAPInfo(R3User user) {
        final String methodname = "getOtherSAPInfo";
        trace.entering(methodname);

        try {
            if (SAPUserIdMapping.isSAPSystem("EBP")) {
                trace.debugT(methodname, "get EBP user data: "+user.getUniqueID());
                getEBPInfo(user);
            }
            if (SAPUserIdMapping.isSAPSystem("CRM")) {
                trace.debugT(methodname, "get CRM user data: "+user.getUniqueID());
                getCRMInfo(user);
            }
        }
        catch (Exception e) {
            trace.errorT(methodname, e.getMessage(), e);
        }

        trace.exiting(methodname);
        return;
    }

    public String assignR3Roles(String username, Vector vRoles) {
        // Returns an empty string when every RETURN row has type "S". Otherwise each other row
        // adds "/" plus its MESSAGE, so two error rows "A" and "B" give "/A/B". A thrown exception
        // adds "/" plus its message in the same way.
        final String methodname = "assignR3Roles";
        trace.entering(methodname, new Object[] {username, vRoles});
        String rfcName = "BAPI_USER_ACTGROUPS_ASSIGN";
        String errmsg = "";

        JCO.Client client = null;
        SAPBasis sapBasis = getSAPBasis();

        try {
            trace.debugT(methodname, "Get JCO client on: " + sapBasis.getSystemID());
            client = sapBasis.getClient();
            JCO.Function function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();

            ((JCO.Record)function.getImportParameterList()).setValue(username, "USERNAME");
            JCO.Table tRoles = ((JCO.Record) function.getTableParameterList()).getTable("ACTIVITYGROUPS");

            // One row per role name. appendRow positions the table on the new row before AGR_NAME
            // is set. Elements of vRoles must be Strings; any other type fails the cast and ends
            // up in the catch below.
            for (int i=0; i<vRoles.size(); i++) {
                String roleName = (String)vRoles.get(i);
                tRoles.appendRow();
                ((JCO.Record)tRoles).setValue(roleName, "AGR_NAME");
                tRoles.nextRow();
            }

            // Executing the Function object, rather than a name with separate lists, lets the
            // RETURN table be read from the same function afterwards.
            client.execute(function);

            JCO.Table tReturn = ((JCO.Record) function.getTableParameterList()).getTable("RETURN");
            // Every row is checked. Rows of type "S", compared case-insensitively, are skipped and
            // all other types count as messages.
            for (int i=0; i<tReturn.getNumRows(); i++) {
                tReturn.setRow(i);
                String msgType = ((JCO.Record)tReturn).getString("TYPE");
                // append messages if error
                if (!msgType.equalsIgnoreCase("S")) {
                    errmsg = errmsg + "/" + ((JCO.Record)tReturn).getString("MESSAGE");
                }
            }
        }
        catch (Exception e) {
            // Exceptions are traced and their message is appended, so a failed call never returns
            // an empty string.
            trace.errorT(methodname, e.getMessage(), new Object[] {e});
            errmsg = errmsg + "/" + e.getMessage();
        }
        finally {
            // The client is returned on both paths, so a failed call also frees its pooled
            // connection before the error text is returned.
            sapBasis.releaseClient(client);
        }

        trace.exiting(methodname);
        return errmsg;
    }

    // get EBP user's attributes and set them in the R3User
    private void   getEBPInfo(R3User user) {
        // Fills an R3User from two EBP calls made on one borrowed client: org assignment with
        // address, then user detail fields. Exceptions are only traced, so whatever was set before
        // a failure stays on the user.
        final String methodname = "getEBPInfo";
        trace.entering(methodname);

        String rfcName = null;
        JCO.Client client = null;
        String uid = user.getUniqueID();
        // The id is upper-cased before it is sent as UNAME and USERNAME; the user object itself is
        // not changed.
        uid = uid.toUpperCase();
        trace.debugT(methodname, "Get EBP user data: "+uid);
        SAPBasis sapBasis = getSAPBasis();
        // Called on the user before any of the setters below run.
        user.prepare();

        try {
            trace.debugT(methodname, "Get JCO client on: " + sapBasis.getSystemID());
            client = sapBasis.getClient();
            JCO.Function function;

            rfcName = "BBP_USER_ORGASSIGNMENT_GET";
            function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();
            ((JCO.Record)function.getImportParameterList()).setValue(uid, "UNAME");

            client.execute(function);

            // Each address field is copied only when getString returns non-null. Every setter has
            // its own catch for FeatureNotAvailableException, so one unsupported field does not
            // stop the others.
            JCO.Structure address = ((JCO.Record) function.getExportParameterList()).getStructure("ADDRESSES");
            if (((JCO.Record)address).getString("CITY") != null) {
                try {
                    user.setCity(((JCO.Record)address).getString("CITY"));
                } catch (FeatureNotAvailableException ae) {}
            }
            if (((JCO.Record)address).getString("COUNTRYISO") != null) {
                try {
                    user.setCountry(((JCO.Record)address).getString("COUNTRYISO"));
                } catch (FeatureNotAvailableException ae) {}
            }
            if (((JCO.Record)address).getString("REGION") != null) {
                try {
                    user.setState(((JCO.Record)address).getString("REGION"));
                } catch (FeatureNotAvailableException ae) {}
            }
            if (((JCO.Record)address).getString("STREET") != null) {
                try {
                    user.setStreet(((JCO.Record)address).getString("STREET"));
                } catch (FeatureNotAvailableException ae) {}
            }

            // OBJID from every OBJ_TAB row is collected, and ORGUNIT is set as a multi-valued
            // attribute only when at least one row exists.
            JCO.Table tOrgunits = ((JCO.Record) function.getTableParameterList()).getTable("OBJ_TAB");
            Vector vOrgunits = new Vector();
            for (int i=0; i<tOrgunits.getNumRows(); i++) {
                tOrgunits.setRow(i);
                vOrgunits.add(((JCO.Record)tOrgunits).getString("OBJID"));
            }
            if (!vOrgunits.isEmpty()) {
                // With at least one element, toArray returns an array sized to the vector, so 3
                // rows give a 3-element array.
                String[] orgunits = (String[]) vOrgunits.toArray(new String[1]);
                try {
                    user.setAttribute("UM", "ORGUNIT", orgunits);
                } catch (FeatureNotAvailableException ae) {}
            }

            // A one-element array that is filled again before each single-valued setAttribute call
            // below.
            String[] sArray = new String[1];
            rfcName = "BBP_USER_GET_DETAIL_FIELDS";
            function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();
            ((JCO.Record)function.getImportParameterList()).setValue(uid, "USERNAME");

            client.execute(function);
            // Only user type BUYER, compared case-insensitively, leads to the detail fields being
            // copied. Other types keep just the address and org-unit data set above.
            String userType = ((JCO.Record)function.getExportParameterList()).getString("USER_TYPE");
            trace.debugT(methodname, uid+"-user type="+userType);
            if (userType.equalsIgnoreCase("BUYER")) {
                JCO.ParameterList exportParmList = function.getExportParameterList();
                // Unlike the address block, these plain setters have no local catch, so an
                // exception here ends the method through the outer handler and skips the remaining
                // fields.
                if (((JCO.Record)exportParmList).getString("LASTNAME") != null)
                    user.setLastName(((JCO.Record)exportParmList).getString("LASTNAME"));
                if (((JCO.Record)exportParmList).getString("FIRSTNAME") != null)
                    user.setFirstName(((JCO.Record)exportParmList).getString("FIRSTNAME"));
                if (((JCO.Record)exportParmList).getString("E_MAIL") != null)
                    user.setEmail(((JCO.Record)exportParmList).getString("E_MAIL"));
                if (((JCO.Record)exportParmList).getString("ACADEMIC_TITLE_TEXT") != null){
                    sArray[0] = ((JCO.Record)exportParmList).getString("ACADEMIC_TITLE_TEXT");
                    try {
                      user.setAttribute("UM", "AcademicTitle", sArray);
                    } catch (FeatureNotAvailableException ae) {}
                }
                if (((JCO.Record)exportParmList).getString("FORM_OF_ADDRESS_TEXT") != null)
                    user.setTitle(((JCO.Record)exportParmList).getString("FORM_OF_ADDRESS_TEXT"));
                if (((JCO.Record)exportParmList).getString("BUILDING") != null){
                    sArray[0] = ((JCO.Record)exportParmList).getString("BUILDING");
                    try {
                        user.setAttribute("UM","BUILDING", sArray);
                    } catch (FeatureNotAvailableException ae) {}
                }
                if (((JCO.Record)exportParmList).getString("FLOOR") != null){
                    sArray[0] = ((JCO.Record)exportParmList).getString("FLOOR");
                    try {
                      user.setAttribute("UM","FLOOR", sArray);
                    } catch (FeatureNotAvailableException ae) {}
                }
                if (((JCO.Record)exportParmList).getString("ROOM_NUMBER") != null){
                    sArray[0] = ((JCO.Record)exportParmList).getString("ROOM_NUMBER");
                    try {
                        user.setAttribute("UM", "ROOM", sArray);
                    } catch (FeatureNotAvailableException ae) {}
                }
                if (((JCO.Record)exportParmList).getString("INHOUSE_MAIL") != null){
                    sArray[0] = ((JCO.Record)exportParmList).getString("INHOUSE_MAIL");
                 
                    try {
                        user.setAttribute("UM", "InHouseMail", sArray);
                    } catch (FeatureNotAvailableException ae) {}
                }
                // Phone and extension are joined with "+": "1234" and "56" give "1234+56", only
                // "56" gives "56", and when neither is non-empty the telephone is left unchanged.
                String pNumber = null;
                String pExt = null;
                if (((JCO.Record)exportParmList).getString("TELEPHONE_NUMBER") != null)
                    pNumber = ((JCO.Record)exportParmList).getString("TELEPHONE_NUMBER");
                if (((JCO.Record)exportParmList).getString("TELEPHONE_EXTENSION") != null)
                    pExt = ((JCO.Record)exportParmList).getString("TELEPHONE_EXTENSION");

                if (hasValue(pNumber)) {
                    if (hasValue(pExt))
                        pNumber += "+" + pExt;
                } else if (hasValue(pExt))
                        pNumber = pExt;
                if (hasValue(pNumber))
                    user.setTelephone(pNumber);


                // Reset and reused for the fax pair, which follows the same joining rule as the
                // telephone.
                pNumber = null;
                pExt = null;
                if (((JCO.Record)exportParmList).getString("FAX_NUMBER") != null)
                    pNumber = ((JCO.Record)exportParmList).getString("FAX_NUMBER");
                if (((JCO.Record)exportParmList).getString("FAX_EXTENSION") != null)
                    pExt = ((JCO.Record)exportParmList).getString("FAX_EXTENSION");

                if (hasValue(pNumber)) {
                    if (hasValue(pExt))
                        pNumber += "+" + pExt;
                } else if (hasValue(pExt))
                        pNumber = pExt;
                if (hasValue(pNumber))
                    user.setFax(pNumber);

                if (((JCO.Record)exportParmList).getString("MANAGER_FLAG") != null){
                    sArray[0] = ((JCO.Record)exportParmList).getString("MANAGER_FLAG");
                    try {
                        user.setAttribute("UM", "MANAGER", sArray);
                    } catch (FeatureNotAvailableException ae) {}
                }
                // ORGUNIT from the detail call is set after the OBJ_TAB list above, so for buyers
                // it is the later setAttribute call for that attribute.
                if (((JCO.Record)exportParmList).getString("ORGUNIT") != null){
                    sArray[0] = ((JCO.Record)exportParmList).getString("ORGUNIT");
                    try {
                        user.setAttribute("UM", "ORGUNIT", sArray);
                    } catch (FeatureNotAvailableException ae) {}
                }
                if (((JCO.Record)exportParmList).getString("DATE_FORMAT") != null){
                    sArray[0] = ((JCO.Record)exportParmList).getString("DATE_FORMAT");
                    try {
                        user.setAttribute("UM", "DATE_FORMAT", sArray);
                    } catch (FeatureNotAvailableException ae) {}
                }
                if (((JCO.Record)exportParmList).getString("DECIMAL_FORMAT") != null){
                    sArray[0] = ((JCO.Record)exportParmList).getString("DECIMAL_FORMAT");
                    try {
                        user.setAttribute("UM", "DECIMAL_FORMAT", sArray);
                    } catch (FeatureNotAvailableException ae) {}
                }

            }
        }
        catch (JCO.AbapException ae) {
            // ABAP exceptions are traced at debug level only, other exceptions at error level.
            // rfcName tells which of the two calls failed, and the method still returns normally.
            trace.debugT(methodname, "AbapException: "+rfcName+"(" +uid+")"+"-"+ae.getMessage());
        }
        catch (Exception e) {
            trace.errorT(methodname, "Exception: "+rfcName+"("+uid+")"+"-"+e.getMessage(), e);
        }
        finally {
            // Returns the single client used for both calls on every path.
            sapBasis.releaseClient(client);
        }

        trace.exiting(methodname);
    }


    // get EBP user's attributes and set them in the principal databag
    private void   getEBPInfo(String nameSpace, IInternalPrincipalDatabag principal) {
        // Databag counterpart of the R3User EBP reader. It stores values through addPrincipalValue
        // and then also looks up a company id, using one of two lookups chosen by a property.
        final String methodname = "getEBPInfo";
        trace.entering(methodname);

        String rfcName = null;
        JCO.Client client = null;
        String uid = principal.getUniqueID();
        // The id is upper-cased and only the text after the last "." is kept: "UACC.R3.USER1"
        // gives "USER1". With no dot, lastIndexOf gives -1 and substring(0) keeps the whole id.
        uid = uid.toUpperCase();
        uid = uid.substring(uid.lastIndexOf(".")+1);
        trace.debugT(methodname, "Get EBP user data: "+uid);
        SAPBasis sapBasis = getSAPBasis();

        try {
            trace.debugT(methodname, "Get JCO client on: " + sapBasis.getSystemID());
            client = sapBasis.getClient();
            JCO.Function function;

            rfcName = "BBP_USER_ORGASSIGNMENT_GET";
            function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();
            ((JCO.Record)function.getImportParameterList()).setValue(uid, "UNAME");
            client.execute(function);

            // addPrincipalValue deletes existing values first, so each non-null field replaces
            // what the databag held for that name.
            JCO.Structure address = ((JCO.Record)function.getExportParameterList()).getStructure("ADDRESSES");
            if (((JCO.Record)address).getString("CITY") != null)
                addPrincipalValue(nameSpace, "city", ((JCO.Record)address).getString("CITY"), principal);
            if (((JCO.Record)address).getString("COUNTRYISO") != null)
                addPrincipalValue(nameSpace, "country", ((JCO.Record)address).getString("COUNTRYISO"), principal);
            if (((JCO.Record)address).getString("REGION") != null)
                addPrincipalValue(nameSpace, "state", ((JCO.Record)address).getString("REGION"), principal);
            if (((JCO.Record)address).getString("STREET") != null)
                addPrincipalValue(nameSpace, "streetaddress", ((JCO.Record)address).getString("STREET"), principal);

            // Only the OBJID of the last OBJ_TAB row is kept, so rows "O1" and "O2" give "O2". The
            // R3User variant keeps all rows instead.
            JCO.Table tOrgunits = ((JCO.Record)function.getTableParameterList()).getTable("OBJ_TAB");
            String orgunit = null;
            for (int i=0; i<tOrgunits.getNumRows(); i++) {
                tOrgunits.setRow(i);
                orgunit = ((JCO.Record)tOrgunits).getString("OBJID");
            }
            if (orgunit != null) {
                addPrincipalValue(nameSpace, "ORGUNIT", orgunit, principal);
            }       
           
            rfcName = "BBP_USER_GET_DETAIL_FIELDS";
            function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();
            ((JCO.Record)function.getImportParameterList()).setValue(uid, "USERNAME");

            client.execute(function);
            String userType = ((JCO.Record)function.getExportParameterList()).getString("USER_TYPE");
            trace.debugT(methodname, uid+"-user type="+userType);
            if (userType.equalsIgnoreCase("BUYER")) {
                JCO.ParameterList exportParmList = function.getExportParameterList();
                if (((JCO.Record)exportParmList).getString("LASTNAME") != null)
                    addPrincipalValue(nameSpace, "lastname", ((JCO.Record)exportParmList).getString("LASTNAME"), principal);
                if (((JCO.Record)exportParmList).getString("FIRSTNAME") != null)
                    addPrincipalValue(nameSpace, "firstname", ((JCO.Record)exportParmList).getString("FIRSTNAME"), principal);
                if (((JCO.Record)exportParmList).getString("E_MAIL") != null)
                    addPrincipalValue(nameSpace, "email", ((JCO.Record)exportParmList).getString("E_MAIL"), principal);
                // Here the academic title text is stored under "salutation"; the R3User variant
                // stores it as the AcademicTitle attribute.
                if (((JCO.Record)exportParmList).getString("ACADEMIC_TITLE_TEXT") != null)
                    addPrincipalValue(nameSpace, "salutation", ((JCO.Record)exportParmList).getString("ACADEMIC_TITLE_TEXT"), principal);
                if (((JCO.Record)exportParmList).getString("FORM_OF_ADDRESS_TEXT") != null)
                    addPrincipalValue(nameSpace, "title", ((JCO.Record)exportParmList).getString("FORM_OF_ADDRESS_TEXT"), principal);
                if (((JCO.Record)exportParmList).getString("BUILDING") != null)
                    addPrincipalValue(nameSpace, "BUILDING", ((JCO.Record)exportParmList).getString("BUILDING"), principal);
                if (((JCO.Record)exportParmList).getString("FLOOR") != null)
                    addPrincipalValue(nameSpace, "FLOOR", ((JCO.Record)exportParmList).getString("FLOOR"), principal);
                if (((JCO.Record)exportParmList).getString("ROOM_NUMBER") != null)
                    addPrincipalValue(nameSpace, "ROOM", ((JCO.Record)exportParmList).getString("ROOM_NUMBER"), principal);
                if (((JCO.Record)exportParmList).getString("INHOUSE_MAIL") != null)
                    addPrincipalValue(nameSpace, "INHOUSE_MAIL", ((JCO.Record)exportParmList).getString("INHOUSE_MAIL"), principal);

                String pNumber = null;
                String pExt = null;
                if (((JCO.Record)exportParmList).getString("TELEPHONE_NUMBER") != null)
                    pNumber = ((JCO.Record)exportParmList).getString("TELEPHONE_NUMBER");
                if (((JCO.Record)exportParmList).getString("TELEPHONE_EXTENSION") != null)
                    pExt = ((JCO.Record)exportParmList).getString("TELEPHONE_EXTENSION");

                // Same joining rule as in the R3User variant: number and extension become
                // "number+ext", the extension alone is used when there is no number, and nothing
                // is added when both are empty.
                if (hasValue(pNumber)) {
                    if (hasValue(pExt))
                        pNumber += "+" + pExt;
                } else if (hasValue(pExt))
                        pNumber = pExt;
                if (hasValue(pNumber))
                   addPrincipalValue(nameSpace, "telephone", pNumber, principal);

                pNumber = null;
                pExt = null;
                if (((JCO.Record)exportParmList).getString("FAX_NUMBER") != null)
                    pNumber = ((JCO.Record)exportParmList).getString("FAX_NUMBER");
                if (((JCO.Record)exportParmList).getString("FAX_EXTENSION") != null)
                    pExt = ((JCO.Record)exportParmList).getString("FAX_EXTENSION");

                if (hasValue(pNumber)) {
                    if (hasValue(pExt))
                        pNumber += "+" + pExt;
                } else if (hasValue(pExt))
                        pNumber = pExt;
                if (hasValue(pNumber))
                    addPrincipalValue(nameSpace, "fax", pNumber, principal);

                if (((JCO.Record)exportParmList).getString("MANAGER_FLAG") != null)
                    addPrincipalValue(nameSpace, "MANAGER", ((JCO.Record)exportParmList).getString("MANAGER_FLAG"), principal);
                // For buyers, this ORGUNIT replaces the value taken from OBJ_TAB above, because
                // addPrincipalValue deletes before adding.
                if (((JCO.Record)exportParmList).getString("ORGUNIT") != null)
                    addPrincipalValue(nameSpace, "ORGUNIT", ((JCO.Record)exportParmList).getString("ORGUNIT"), principal);
                if (((JCO.Record)exportParmList).getString("DATE_FORMAT") != null)
                    addPrincipalValue(nameSpace, "DATE_FORMAT", ((JCO.Record)exportParmList).getString("DATE_FORMAT"), principal);
                if (((JCO.Record)exportParmList).getString("DECIMAL_FORMAT") != null)
                    addPrincipalValue(nameSpace, "DECIMAL_FORMAT", ((JCO.Record)exportParmList).getString("DECIMAL_FORMAT"), principal);
           }

           // Get company id
           String companyId = null;
           // getBoolean defaults to true, so this partner-list branch runs only when the property
           // is explicitly false.
           if (!mySAPProperties.getBoolean(USE_EBP_SP2, true)) {

               // if SP1
               rfcName = "BBP_PARTNER_GET_LIST_IN";
               trace.debugT(methodname, "Get JCO client on: " + sapBasis.getSystemID());
               // return the client taken above before taking a new one
               sapBasis.releaseClient(client);
               // Cleared before getClient, so if getClient throws, the finally block does not
               // release the client that was already returned.
               client = null;
               client = sapBasis.getClient();
               function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();

               // The request nests IS_PRTGLREQ, then BODY, then PARTNER_SELECTION. The first
               // search uses partner type "Requestor" with the trimmed user id.
               JCO.Structure i_export = ((JCO.Record)function.getImportParameterList()).getStructure("IS_PRTGLREQ");
               JCO.Structure i_body = ((JCO.Record)i_export).getStructure("BODY");
               JCO.Structure partner_selection = ((JCO.Record)i_body).getStructure("PARTNER_SELECTION");
               ((JCO.Record)partner_selection).setValue("Requestor", "PARTNER_TYPE");
               JCO.Structure partner_identifier = ((JCO.Record)partner_selection).getStructure("PARTNER_IDENTIFIER");
               ((JCO.Record)partner_identifier).setValue(uid, "USER_ID");

               client.execute(function);
               JCO.Structure o_import = ((JCO.Record)function.getExportParameterList()).getStructure("ETS_PRTGL_RSP");
               JCO.Structure o_body = ((JCO.Record)o_import).getStructure("BODY");
               JCO.Table partner_list_item = ((JCO.Record)o_body).getTable("PARTNER_LIST_ITEM");
               JCO.Structure company_identifier = null;

               // When several partner rows come back, the COMPANY_ID of the last row wins.
               for (int i=0; i<partner_list_item.getNumRows(); i++) {
                   partner_list_item.setRow(i);
                   company_identifier = ((JCO.Record)partner_list_item).getStructure("COMPANY_IDENTIFIER");
                   companyId = ((JCO.Record)company_identifier).getString("COMPANY_ID");
               }

               // The search is repeated as "ContactPerson" only when the Requestor search gave no
               // value, for example when it returned no rows.
               if (companyId == null) {
                   // A fresh Function object is taken so that no field set for the first search
                   // carries over into the second.
                   function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();

                   i_export = ((JCO.Record)function.getImportParameterList()).getStructure("IS_PRTGLREQ");
                   i_body = ((JCO.Record)i_export).getStructure("BODY");
                   partner_selection = ((JCO.Record)i_body).getStructure("PARTNER_SELECTION");
                   ((JCO.Record)partner_selection).setValue("ContactPerson", "PARTNER_TYPE");
                   partner_identifier = ((JCO.Record)partner_selection).getStructure("PARTNER_IDENTIFIER");
                   ((JCO.Record)partner_identifier).setValue(uid, "USER_ID");

                   client.execute(function);
                   o_import = ((JCO.Record)function.getExportParameterList()).getStructure("ETS_PRTGL_RSP");
                   o_body = ((JCO.Record)o_import).getStructure("BODY");
                   partner_list_item = ((JCO.Record)o_body).getTable("PARTNER_LIST_ITEM");

                   for (int i=0; i<partner_list_item.getNumRows(); i++) {
                       partner_list_item.setRow(i);
                       company_identifier = ((JCO.Record)partner_list_item).getStructure("COMPANY_IDENTIFIER");
                       companyId = ((JCO.Record)company_identifier).getString("COMPANY_ID");
                   }
               }

           } else {

               // if SP2
               try {
                   // The SP2 lookup has its own catch, so a failure here only traces at info level
                   // and leaves companyId null. The SP1 branch has no such catch, so its failures
                   // reach the outer handler.
                   rfcName = "BBP_OM_DETERMINE_COMPANY_EXT";
                   function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();
                   JCO.Structure is_compdetreq = ((JCO.Record)function.getImportParameterList()).getStructure("IS_COMPDETREQ");
                   JCO.Structure i_body = ((JCO.Record)is_compdetreq).getStructure("BODY");
                   JCO.Structure user_identifier = ((JCO.Record)i_body).getStructure("USER_IDENTIFIER");
                   ((JCO.Record)user_identifier).setValue(uid.toUpperCase(), "USER_ID");
 
                   client.execute(function);
                   JCO.Structure es_compdetrsp = ((JCO.Record)function.getExportParameterList()).getStructure("ES_COMPDETRSP");
                   JCO.Structure o_body = ((JCO.Record)es_compdetrsp).getStructure("BODY");
                   JCO.Structure company_identifier = ((JCO.Record)o_body).getStructure("COMPANY_IDENTIFIER");
                   // The company id is read from PARTNER_ID inside
                   // ES_COMPDETRSP/BODY/COMPANY_IDENTIFIER.
                   companyId = ((JCO.Record)company_identifier).getString("PARTNER_ID");

               } catch (Exception e) {
                   trace.infoT(methodname, "Error in RFC: "+rfcName+"("+uid+")",e);
               }

           }

           // The same id is stored under both "companyid" and "company", and only when one of the
           // lookups produced a non-null value.
           if (companyId != null) {
               addPrincipalValue(nameSpace, "companyid", companyId, principal);
               addPrincipalValue(nameSpace, "company", companyId, principal);
           }

        }

        catch (JCO.AbapException ae) {
            // As in the R3User variant, exceptions are traced and swallowed. Attributes added
            // before the failure stay in the databag.
            trace.debugT(methodname, "AbapException: "+rfcName+"(" +uid+")"+"-"+ae.getMessage());
        }
        catch (Exception e) {
            trace.errorT(methodname, "Exception: "+rfcName+"("+uid+")"+"-"+e.getMessage(), e);
        }
        finally {
            // Releases whichever client is current: the first one, or the one taken for the SP1
            // partner lookup.
            sapBasis.releaseClient(client);
        }

        trace.exiting(methodname);
    }

    private void  getCRMInfo(R3User user) {
        // Fills an R3User from three CRM calls: display alias, business partner as company id, and
        // user detail with roles. Exceptions are traced and swallowed, so fields set before a
        // failure remain.
        final String methodname = "getCRMInfo";
        trace.entering(methodname);

        String rfcName = null;
        JCO.Client client = null;
        String uid = user.getUniqueID();
        uid = uid.toUpperCase();
        trace.debugT(methodname, "Get CRM user data: "+uid);
        SAPBasis sapBasis = getSAPBasis();

        String companyId = null;

        try {
            trace.debugT(methodname, "Get JCO client on: " + sapBasis.getSystemID());
            client = sapBasis.getClient();
            JCO.Function function = null;

            // set user's display id
            String displayId = getDisplayId(uid);
            // getDisplayId borrows its own pooled client while the one above is still held, so
            // this method keeps two clients out at once.
            user.setDisplayName(displayId);

            // Execute : CRM_ICSS_BPARTNER_FROM_USER
            rfcName = "CRM_ICSS_BPARTNER_FROM_USER";
            function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();
            ((JCO.Record)function.getImportParameterList()).setValue(uid, "USERID");
            client.execute(function);
            // BPARTNER becomes the company id only when it is non-null and non-empty.
            companyId = ((JCO.Record)function.getExportParameterList()).getString("BPARTNER");
            if (hasValue(companyId))
                user.setCompanyId(companyId);


            // Execute : CRM_ISA_UA_IUSER_GET_DETAIL
            String[] sArray = new String[1];

            rfcName = "CRM_ISA_UA_IUSER_GET_DETAIL";
            function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();
            JCO.ParameterList importParameter = function.getImportParameterList();
            ((JCO.Record)importParameter).setValue(uid, "IUSERNAME");
            ((JCO.Record)importParameter).setValue("X", "WITH_ROLES");

            client.execute(function);
            JCO.ParameterList exportParameter = function.getExportParameterList();

            JCO.Structure iuser_data = ((JCO.Record)exportParameter).getStructure("IUSER_DATA");

            // These setters and setAttribute calls have no local catches, so an exception from any
            // of them skips all later fields and the roles, and goes to the outer handler.
            if (((JCO.Record)iuser_data).getString("LASTNAME") != null)
                user.setLastName(((JCO.Record)iuser_data).getString("LASTNAME"));
            if (((JCO.Record)iuser_data).getString("FIRSTNAME") != null)
                user.setFirstName(((JCO.Record)iuser_data).getString("FIRSTNAME"));
            if (((JCO.Record)iuser_data).getString("CITY") != null)
                user.setCity(((JCO.Record)iuser_data).getString("CITY"));
            if (((JCO.Record)iuser_data).getString("COUNTRYISO") != null)
                user.setCountry(((JCO.Record)iuser_data).getString("COUNTRYISO"));
            if (((JCO.Record)iuser_data).getString("REGION") != null)
                user.setState(((JCO.Record)iuser_data).getString("REGION"));
            if (((JCO.Record)iuser_data).getString("STREET") != null)
                user.setStreet(((JCO.Record)iuser_data).getString("STREET"));
            if (((JCO.Record)iuser_data).getString("E_MAIL") != null)
                user.setEmail(((JCO.Record)iuser_data).getString("E_MAIL"));
            if (((JCO.Record)iuser_data).getString("TITLE_ACA1") != null) {
                sArray[0] = ((JCO.Record)iuser_data).getString("TITLE_ACA1");
                user.setAttribute("UM", "AcademicTitle", sArray);
            }
            if (((JCO.Record)iuser_data).getString("TITLE_KEY") != null)
                user.setTitle(((JCO.Record)iuser_data).getString("TITLE_KEY"));

            if (((JCO.Record)iuser_data).getString("BUILDING") != null) {
                sArray[0] = ((JCO.Record)iuser_data).getString("BUILDING");
                user.setAttribute("UM", "BUILDING", sArray);
            }
            if (((JCO.Record)iuser_data).getString("FLOOR") != null) {
                sArray[0] = ((JCO.Record)iuser_data).getString("FLOOR");
                user.setAttribute ("UM", "FLOOR", sArray);
            }
            if (((JCO.Record)iuser_data).getString("ROOM_NO") != null) {
                sArray[0] = ((JCO.Record)iuser_data).getString("ROOM_NO");
                user.setAttribute("UM", "ROOM", sArray);
            }

            if (((JCO.Record)iuser_data).getString("TEL_NO") != null)
                user.setTelephone(((JCO.Record)iuser_data).getString("TEL_NO"));
            if (((JCO.Record)iuser_data).getString("FAX_NO") != null)
                user.setFax(((JCO.Record)iuser_data).getString("FAX_NO"));
            if (((JCO.Record)iuser_data).getString("POSTL_COD1") != null)
                user.setZip(((JCO.Record)iuser_data).getString("POSTL_COD1"));
            if (((JCO.Record)iuser_data).getString("TIME_ZONE") != null)
                user.setTimeZone(TimeZone.getTimeZone(((JCO.Record)iuser_data).getString("TIME_ZONE")));


            // The country is taken from the first available JVM locale whose language matches,
            // case-insensitively, so the result depends on the order of that list. When nothing
            // matches, the locale has an empty country.
            String lang = ((JCO.Record)iuser_data).getString("LANGUISO");
            if (lang != null && lang.length() > 0)
            {
              Locale[] locales = Locale.getAvailableLocales ();
              String country = "";
              for (int i=0; i < locales.length; i++) {
                if (locales[i].getLanguage ().equalsIgnoreCase (lang)) {
                  country = locales[i].getCountry ();
                  break;
                }
              }
              user.setLocale(new Locale (lang, country));
            }

            // set user's currency
            if (user.getCurrency() == null)
                user.setCurrency("USD");

            // AGR_NAME from every IUSER_ROLES row is collected and stored as EXTERNAL_ROLES in the
            // UM_READONLY namespace, but only when at least one row came back.
            Vector vRoles = new Vector();
            JCO.Table tRoles = ((JCO.Record) function.getTableParameterList()).getTable("IUSER_ROLES");

            for (int i=0; i<tRoles.getNumRows(); i++) {
                tRoles.setRow(i);
                String role = ((JCO.Record)tRoles).getString("AGR_NAME");
                vRoles.add(role);
            }

            if (!vRoles.isEmpty()) {
                // With at least one role, toArray returns an array sized to the vector, so 2 roles
                // give a 2-element array.
                String[] roles = (String[]) vRoles.toArray(new String[1]);
                try {
                    user.setAttribute("UM_READONLY", "EXTERNAL_ROLES", roles);
                } catch (FeatureNotAvailableException ae) {
                }
            }
        }
        catch (JCO.AbapException ae) {
            trace.debugT(methodname, "AbapException: "+rfcName+"(" +uid+")"+"-"+ae.getMessage());
        }
        catch (Exception e) {
            trace.errorT(methodname, "Exception: "+rfcName+"("+uid+")"+"-"+e.getMessage(), e);
        }
        finally {
            sapBasis.releaseClient(client);
        }

        trace.exiting(methodname);
    }

    private void  getCRMInfo(String nameSpace, IInternalPrincipalDatabag principal) {
        // Databag counterpart of the R3User CRM reader. It uses the same three calls and the same
        // id trimming as the EBP databag method, and stores every value through addPrincipalValue.
        final String methodname = "getCRMInfo";
        trace.entering(methodname);

        String rfcName = null;
        JCO.Client client = null;
        String uid = principal.getUniqueID();
        uid = uid.toUpperCase();
        // Keeps only the upper-cased text after the last ".", as in the EBP databag method:
        // "UACC.R3.USER1" gives "USER1".
        uid = uid.substring(uid.lastIndexOf(".")+1);
        trace.debugT(methodname, "Get CRM user data: "+uid);
        SAPBasis sapBasis = getSAPBasis();
        String companyId = null;

        try {
            trace.debugT(methodname, "Get JCO client on: " + sapBasis.getSystemID());
            client = sapBasis.getClient();
            JCO.Function function = null;

            // set user's display id
            String displayId = getDisplayId(uid);
            // Always added: when the CRM search fails or finds no rows, getDisplayId returns the
            // trimmed id itself.
            addPrincipalValue(nameSpace, "displayname", displayId, principal);

            // Execute : CRM_ICSS_BPARTNER_FROM_USER
            rfcName = "CRM_ICSS_BPARTNER_FROM_USER";
            function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();
            ((JCO.Record)function.getImportParameterList()).setValue(uid, "USERID");
            client.execute(function);
            // The same non-empty BPARTNER value is stored under both "company" and "companyid".
            companyId = ((JCO.Record)function.getExportParameterList()).getString("BPARTNER");
            if (hasValue(companyId)) {
                addPrincipalValue(nameSpace, "company", companyId, principal);
                addPrincipalValue(nameSpace, "companyid", companyId, principal);
            }

            // Execute : CRM_ISA_UA_IUSER_GET_DETAIL
            rfcName = "CRM_ISA_UA_IUSER_GET_DETAIL";
            function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();
            JCO.ParameterList importParameter = function.getImportParameterList();
            ((JCO.Record)importParameter).setValue(uid, "IUSERNAME");
            ((JCO.Record)importParameter).setValue("X", "WITH_ROLES");

            client.execute(function);
            JCO.ParameterList exportParameter = function.getExportParameterList();

            JCO.Structure iuser_data = ((JCO.Record)exportParameter).getStructure("IUSER_DATA");

            if (((JCO.Record)iuser_data).getString("LASTNAME") != null)
                addPrincipalValue(nameSpace, "lastname", ((JCO.Record)iuser_data).getString("LASTNAME"), principal);
            if (((JCO.Record)iuser_data).getString("FIRSTNAME") != null)
                addPrincipalValue(nameSpace, "firstname", ((JCO.Record)iuser_data).getString("FIRSTNAME"), principal);
            if (((JCO.Record)iuser_data).getString("CITY") != null)
                addPrincipalValue(nameSpace, "city", ((JCO.Record)iuser_data).getString("CITY"), principal);
            if (((JCO.Record)iuser_data).getString("COUNTRYISO") != null)
                addPrincipalValue(nameSpace, "country", ((JCO.Record)iuser_data).getString("COUNTRYISO"), principal);
            if (((JCO.Record)iuser_data).getString("REGION") != null)
                addPrincipalValue(nameSpace, "state", ((JCO.Record)iuser_data).getString("REGION"), principal);
            if (((JCO.Record)iuser_data).getString("STREET") != null)
                addPrincipalValue(nameSpace, "streetaddress", ((JCO.Record)iuser_data).getString("STREET"), principal);
            if (((JCO.Record)iuser_data).getString("E_MAIL") != null)
                addPrincipalValue(nameSpace, "email", ((JCO.Record)iuser_data).getString("E_MAIL"), principal);
            if (((JCO.Record)iuser_data).getString("TITLE_ACA1") != null)
                addPrincipalValue(nameSpace, "AcademicTitle", ((JCO.Record)iuser_data).getString("TITLE_ACA1"), principal);
            if (((JCO.Record)iuser_data).getString("TITLE_KEY") != null)
                addPrincipalValue(nameSpace, "title", ((JCO.Record)iuser_data).getString("TITLE_KEY"), principal);

            if (((JCO.Record)iuser_data).getString("BUILDING") != null)
                addPrincipalValue(nameSpace, "BUILDING", ((JCO.Record)iuser_data).getString("BUILDING"), principal);
            if (((JCO.Record)iuser_data).getString("FLOOR") != null)
                addPrincipalValue(nameSpace, "FLOOR", ((JCO.Record)iuser_data).getString("FLOOR"), principal);
            if (((JCO.Record)iuser_data).getString("ROOM_NO") != null)
                addPrincipalValue(nameSpace, "ROOM", ((JCO.Record)iuser_data).getString("ROOM_NO"), principal);

            if (((JCO.Record)iuser_data).getString("TEL_NO") != null)
                addPrincipalValue(nameSpace, "telephone", ((JCO.Record)iuser_data).getString("TEL_NO"), principal);
            if (((JCO.Record)iuser_data).getString("FAX_NO") != null)
                addPrincipalValue(nameSpace, "fax", ((JCO.Record)iuser_data).getString("FAX_NO"), principal);
            if (((JCO.Record)iuser_data).getString("POSTL_COD1") != null)
                addPrincipalValue(nameSpace, "zip", ((JCO.Record)iuser_data).getString("POSTL_COD1"), principal);
            if (((JCO.Record)iuser_data).getString("TIME_ZONE") != null)
                addPrincipalValue(nameSpace, "timezone", ((JCO.Record)iuser_data).getString("TIME_ZONE"), principal);

            String lang = ((JCO.Record)iuser_data).getString("LANGUISO");
            // The language code is stored as-is under "locale", with no country lookup.
            if (lang != null && lang.length() > 0)
                addPrincipalValue(nameSpace, "locale", ((JCO.Record)iuser_data).getString("LANGUISO"), principal);

            // set user's currency
            if (principal.getAttributeValues(nameSpace, "currency") == null)
                addPrincipalValue(nameSpace, "currency", "USD", principal);

            Vector vRoles = new Vector();
            JCO.Table tRoles = ((JCO.Record) function.getTableParameterList()).getTable("IUSER_ROLES");

            for (int i=0; i<tRoles.getNumRows(); i++) {
                tRoles.setRow(i);
                String role = ((JCO.Record)tRoles).getString("AGR_NAME");
                vRoles.add(role);
            }
        }
        catch (JCO.AbapException ae) {
            trace.debugT(methodname, "AbapException: "+rfcName+"(" +uid+")"+"-"+ae.getMessage());
        }
        catch (Exception e) {
            trace.errorT(methodname, "Exception: "+rfcName+"("+uid+")"+"-"+e.getMessage(), e);
        }
        finally {
            sapBasis.releaseClient(client);
        }

        trace.exiting(methodname);
    }

    private String getDisplayId(String uid) {
        // Returns the id unchanged unless SAPUserIdMapping reports a CRM system and the alias
        // search returns rows; then the USERALIAS of the last row wins. Failures are traced and
        // fall back to whatever displayId holds at that point.
        final String methodname = "getDisplayId";
        String displayId = uid;
        JCO.Client client = null;
        // Execute : CRM_ISA_SEARCH_IUSERS
        if (SAPUserIdMapping.isSAPSystem("CRM")) {
            String rfcName = null;
            SAPBasis sapBasis = getSAPBasis();

            try {
                trace.debugT(methodname, "Get JCO client on: " + sapBasis.getSystemID());
                // A separate client from any the caller holds. It is returned in the finally block
                // of this branch.
                client = sapBasis.getClient();

                rfcName = "CRM_ISA_SEARCH_IUSERS";
                JCO.Function function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();
                JCO.Structure iuser_search = ((JCO.Record)function.getImportParameterList()).getStructure("IUSER_SEARCH");

                ((JCO.Record)iuser_search).setValue(uid, "USERNAME");
                client.execute(function);

                JCO.Table userList = ((JCO.Record) function.getTableParameterList()).getTable("USERLIST");

                for (int i=0; i<userList.getNumRows(); i++) {
                    userList.setRow(i);
                    displayId =  ((JCO.Record)userList).getString("USERALIAS");
                }
            }
            catch (JCO.AbapException ae) {
                trace.debugT(methodname, "AbapException: "+rfcName+"(" +uid+")"+"-"+ae.getMessage());
            }
            catch (Exception e) {
                trace.errorT(methodname, "Exception: "+rfcName+"("+uid+")"+"-"+e.getMessage(), e);
            }
            finally {
                sapBasis.releaseClient(client);
            }
        }    
        // Traces the id next to the value returned for it, which may be the id itself.
        trace.debugT(methodname, "UserId: "+displayId+"=="+uid);
        return displayId;
    }

    private boolean hasValue(String val) {
        // True only for a non-null, non-empty string; a string of spaces counts as a value.
        if (val != null && !val.equals(""))
            return true;
        return false;
    }


    public void deactivatePassword(String uid) throws Exception {
        // Changes logon data through BAPI_USER_CHANGE. LOGONDATA sets CODVN to "X", and LOGONDATAX
        // marks BCODE and CODVN with "X". Success means no exception was raised; no RETURN table
        // is read.
        final String methodname = "deactivatePassword";
        trace.entering(methodname, new Object[] {uid});
        String rfcName = "BAPI_USER_CHANGE";

        JCO.Client client = null;
        SAPBasis sapBasis = getSAPBasis();

        try {
            // get connection from JCO pool
            trace.debugT(methodname, "Get JCO client on: " + sapBasis.getSystemID());
            // The client is borrowed before the try body goes any further and is released in the
            // finally block on every path.
            client = sapBasis.getClient();

            JCO.Function function = sapBasis.getRepository().getFunctionTemplate(rfcName).getFunction();

            // Set the input arguments
            JCO.ParameterList inputparm = function.getImportParameterList();

            ((JCO.Record)inputparm).setValue(uid, "USERNAME");

            JCO.Structure logondata = ((JCO.Record)inputparm).getStructure("LOGONDATA");
            ((JCO.Record)logondata).setValue("X", "CODVN");

            JCO.Structure logondatax = ((JCO.Record)inputparm).getStructure("LOGONDATAX");
            ((JCO.Record)logondatax).setValue("X", "BCODE");
            ((JCO.Record)logondatax).setValue("X", "CODVN");

            // The id is sent as given, without upper-casing or trimming at a ".".
            client.execute(function);
            trace.debugT(methodname, "Deactivated password for user: " + uid);
        }
        catch (JCO.AbapException e) {
            trace.errorT(methodname, e.getMessage(), new Object[] {e});
            // Both catch clauses rethrow a plain Exception carrying only the message, so callers
            // cannot tell an ABAP error from other failures by type.
            throw new Exception(e.getMessage());
        }
        catch (Exception e) {
            trace.errorT(methodname, e.getMessage(), new Object[] {e});
            throw new Exception(e.getMessage());
        }
        finally {
            sapBasis.releaseClient(client);
        }

        trace.exiting(methodname);
    }

    private void  addPrincipalValue(String nameSpace, String name, Object value, IInternalPrincipalDatabag principal)
        throws Exception {
        String method = "addPrincipalValue";
        trace.entering("addPrincipalValue", new Object[] {nameSpace, name, principal});

        String sValue = null;
        // Deleting first is what makes each call a replacement: two calls for "ORGUNIT" leave only
        // the second value.
        principal.deleteAttributeValues(nameSpace, name);

        if (value instanceof String) {
            sValue = (String) value;
            principal.addAttributeValue(nameSpace, name, sValue);
        }

        else if (value instanceof Vector) {
            Vector vValue = (Vector) value;
            for (int i=0; i<vValue.size(); i++) {
                // Every Vector element is cast to String, so a non-String element throws
                // ClassCastException. The callers in this class turn that into a traced error.
                sValue = (String) vValue.get(i);
                principal.addAttributeValue(nameSpace, name, sValue);
            }
        }

        else
            principal.addAttributeValue(nameSpace, name, value);

            // add attribute to principal NAMES attribute
            Vector allNames = principal.getAttributeValues("ALL", "NAMES");
            // The first call on a databag with no NAMES list yet starts a new one.
            if (allNames == null)
                allNames = new Vector ();
            allNames.add(nameSpace+"."+name);
            principal.setAttributeValues("ALL", "NAMES", allNames);
            trace.exiting("addPrincipalValue");
    }  

    /**
     * Returns the repository captured at construction; the remote calls above use
     * getSAPBasis().getRepository() instead.
     */
    public com.sap.mw.jco.IRepository getRepository() {
      return _repository;
    }

    /**
     * Returns the pool manager captured from the SAPBasis at construction.
     */
    public JCO.PoolManager getPoolManager() {
      return _poolManager;
    }
    
    /**
     * Returns the pool id captured from the SAPBasis at construction.
     */
    public java.lang.String getPoolId() {
      return _poolId;
    }
}
