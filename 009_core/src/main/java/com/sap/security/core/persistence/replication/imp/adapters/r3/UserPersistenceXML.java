/*
 * Replicates user creations, updates and deletions to an R/3 end system. Each public create,
 * update or delete call goes into syncDoc, which builds one sync document per entry with
 * CreateSyncXML, sends it through UmSyncR3 and turns the parsed response or the failure into
 * PersistenceResult entries. The instance holds the target system id, which is used to build
 * documents, to open the connection and for equality. The trace and properties fields are static
 * and every construction reassigns them, so all instances share the most recently fetched ones.
 */
package com.sap.security.core.persistence.replication.imp.adapters.r3;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.ISecondaryStorage;
import com.sap.security.core.persistence.replication.PersistenceException;
import com.sap.security.core.persistence.replication.PersistenceResult;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

public class UserPersistenceXML implements ISecondaryStorage {

    /**
     * Passed to InternalUMFactory.getTrace as the identity of this class's trace.
     */
    public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/adapters/r3/UserPersistenceXML.java#2 $ from $DateTime: 2004/03/26 16:25:58 $ ($Change: 15163 $)";

    private static IUMTrace trace;
    private static IUMParameters mysapprop;

    /** R/3 system id */
    private String _r3_id = null;
    /** R/3 user id */
    private String _uid = null;
    /** R/3 password */
    private String _pswd = null;
    private String _adapter_name = null;
    /** internal user scope */
    private String[] _scope;
    /** Company names */
    private String[] _companies;

    /**
     *  Default Constructor
     */
    public UserPersistenceXML() {
        // Each constructor call overwrites these static fields, which setId, setUser and syncDoc
        // log through.
        trace = InternalUMFactory.getTrace(VERSIONSTRING);
        mysapprop = UMFactory.getProperties();
    }  // UserPersistenceXML



    /**
     *  Constructor
     */
    public UserPersistenceXML( String r3name ) {
        // Chaining to the default constructor sets up the trace before the id is stored.
        this();
        _r3_id = r3name;
    }  // UserPersistenceXML



    /**
     * No check is made here; a null id makes syncDoc skip sending for every entry.
     */
    public void setId(String id) {
        _r3_id = id; //persistent id for end system
        trace.infoT("setId", "R3Name set to: "+id);

    }  // setId



    public void setUser( String uid, String pswd ) {
        // Upper-casing makes a null uid throw NullPointerException.
        _uid = uid.toUpperCase();  // Assume possible login paramater
        _pswd = pswd;
        trace.infoT("setUser", "R3 UserId set to: "+uid);

    }  // setUser



	public String getName() {
		return _adapter_name;
	}  // getName

	
	public String getId() {
		return _r3_id;
	}   // getId
	
	
    /**
     * Ids that differ only in case hash the same; for example, "abc" and "ABC" both hash as "ABC",
     * matching equals.
     */
    public int hashCode() {
        // consistent with equals, which compares ids case-insensitively
        return (_r3_id == null) ? 0 : _r3_id.toUpperCase().hashCode();
    }

    /**
     * Two adapters are equal when their system ids match ignoring case. A null id on this side
     * never matches, because equalsIgnoreCase(null) is false.
     */
    public boolean equals(Object adapter ) {
		if (null != adapter && adapter instanceof UserPersistenceXML) {
            UserPersistenceXML up = ( UserPersistenceXML ) adapter;
			if (up.getId().equalsIgnoreCase(this._r3_id)) { 
                return true; 
            }
            else { 
                return false; 
            }
		}
		else {
            return false;
        }
    }



    public PersistenceResult[] createUsers(IUser[] users) throws UMException {
        return syncDoc( users, "CREATE");
    }  // createUsers



    public PersistenceResult[] updateUsers(IUser[] users) throws UMException {
        return syncDoc(users, "UPDATE");
    }  // updateUsers



    /**
     * The array holds pairs, and each delete uses entries 2i and 2i+1 (see syncDoc).
     */
    public PersistenceResult[] deleteUsers(String[] users) throws UMException {
        return syncDoc( users, "DELETE");
    }  // deleteUsers



    /**
     * Always returns null; this storage offers no id listing.
     */
    public ISearchResult getUniqueIDs() {
        return null;
    }

    public void setScope(String[] scope) {
        this._scope = scope;
    }

    public String[] getScope() {
        return this._scope;
    }

    public void setCompanies(String[] companies) {
        this._companies = companies;
    }

    public String[] getCompanies() {
        return this._companies;
    }

    /**
     *  Builds a sync document for each user, sends it to the R/3 system
     *  and collects the results of the response documents.
     */
    private PersistenceResult[] syncDoc( Object[] userarray, String oper ) throws PersistenceException {
        // The operation is part of the trace method name, so entry and exit of each kind are told
        // apart.
        String methodname="syncDoc-"+ oper;
        trace.entering(methodname);

        IUser[] users = null;
        String[] uniquenames = null;
        int length = -1;

        // A null or empty input gives null, the same value as a run that produced no results.
        if (null == userarray || userarray.length < 1) {
            trace.errorT(methodname, "failed to generate xml, no user past");
            return null;
        }

        length = userarray.length;

        // The first element decides how the whole array is read; a mixed array fails its cast and
        // ends in the outer catch.
        if (userarray[0] instanceof IUser) {
            users = (IUser[])userarray;
        }
        else {
            uniquenames = (String[])userarray;
            // Deletes come in pairs, so the count is halved: 6 names give 3 deletes, and with 5
            // names the odd last one is ignored.
            length = length/2;
        }

        String errDoc = null;
        String errmsg = null;
        Vector v = new Vector();
        boolean connectionError = false;
        ProcessR3RespDoc r3SyncDoc = null;
        UmSyncR3 syncR3 = null;

        try {
            // k advances by 2 only in the DELETE branch, so there it always equals 2*i.
            for (int i=0, k=0; i<length; i++) {
                if ("DELETE".equalsIgnoreCase(oper)) {
                        trace.infoT(methodname, "Start Users syncDocs on "+ _r3_id + " for id: "+uniquenames[2*i] );
                }
                else {
                    trace.infoT(methodname, "Start Users syncDocs on "+ _r3_id + " for id: "+((IPrincipal)users[i]).getDisplayName() );
                }

                CreateSyncXML doc = new CreateSyncXML(_r3_id);
                byte[] iBytes;

                if ("CREATE".equalsIgnoreCase(oper)) {

                    iBytes = doc.getCreateSyncDoc(users[i]);
                }
                else if ("UPDATE".equalsIgnoreCase(oper)) {
                    iBytes = doc.getChangeSyncDoc(users[i]);
                }
                else if ("DELETE".equalsIgnoreCase(oper)) {
                    iBytes = doc.getDeleteSyncDoc(uniquenames[k], uniquenames[k+1]);
                    k += 2;
                }
                else {  // invalid operation - should never happen
                    trace.errorT(methodname, "Invalid operations requested: "+oper);
                    return null;
                }

                // These are reset for each entry so that one entry's failure is not reported again
                // for the next.
                errDoc  = null;
                errmsg  = null;
                connectionError = false;

                // An entry without a document is skipped and adds no result at all.
                if (iBytes == null || iBytes.length==0){
                    continue;
                }

                trace.debugT(methodname, "syncDoc: "+iBytes.toString());

                int nErrDocs = 0;
                r3SyncDoc = null;
                syncR3 = null;

                try {
                    // With no system id nothing is sent; errmsg stays null and nErrDocs 0, so the
                    // entry adds no result.
                    if (_r3_id == null) {
                        trace.debugT(methodname,"*** Error: R3 id has not been set..update skipped ***");
                    }
                    else {
                        try {
                            // A failure to open the connection is kept as this entry's error
                            // message instead of stopping the loop.
                            syncR3 = new UmSyncR3( _r3_id );
                        } catch (Exception ex ){
                            connectionError = true;
                            errmsg = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
                            trace.debugT( methodname, "R/3 Error: "+ errmsg );
                        }
                        if (!connectionError ) {
                            IUser user = null;
                            if (users != null) {
                                user = users[i];
                            }
                            // For deletes user stays null, because only unique names are
                            // available.
                            syncR3.SMUM_TPUser(iBytes, user);
                            // When the JCo server path is used, no response is parsed here;
                            // nErrDocs stays 0 and the entry adds no result.
                            if (!syncR3.getUseJCoServer()) {
                                String name = null;
                                if ( user == null ) {
                                    name = uniquenames[2*i];
                                }
                                else {
                                    name = user.getUniqueName();
                                }
                                trace.infoT( methodname, name + ": returnDoc: "+ syncR3.getRetDocString() );
                                    r3SyncDoc = new ProcessR3RespDoc( syncR3.getXMLDoc() , iBytes );
                                    nErrDocs = r3SyncDoc.createXML();
                                    trace.debugT( methodname,nErrDocs+" errors encounterd" );
                            }
                        }
                    }
                }
                catch ( Exception ex ) {
                    // Failures while sending or parsing are recorded only for the current entry.
                    errmsg = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
                    trace.debugT (methodname,"Sync Error: "+errmsg );
                }

                // A connection or sync failure is reported for the current entry only.
                if (errmsg != null) {
                    trace.warningT( methodname, "Error", new Object[] {errmsg} );
                    // The failure is named by display name for users, or by the first element of
                    // the pair for deletes.
                    String failedName = (users != null) ? ((IPrincipal)users[i]).getDisplayName() : uniquenames[2*i];
                    // errDoc is still null here, because it was reset for this entry and is only
                    // filled when responses are processed.
                    v.add(new PersistenceResult(failedName,new PersistenceException(errmsg,errDoc)));
                }
                else {
                    // Each parsed response document yields one result, success or failure, named
                    // by the user id from that response.
                    for (int n = 0; n < nErrDocs; n++) {
                        // The request bytes are decoded with the platform default charset.
                        String syncDoc = (new String( iBytes )).toString();
                        // Drops the XML declaration so the request can be embedded. For example,
                        // if "?>" is found at j = 19, the text from index 21 onward is kept; a
                        // "?>" at index 0 is left in place.
                        int j = syncDoc.indexOf("?>");
                        if ( j > 0 ) {
                            syncDoc = syncDoc.substring(j+2);
                        }
                        // The error document bundles the R/3 response with the request that caused
                        // it.
                        errDoc = "<R3Docs>"+ r3SyncDoc.getRespXML(n) + syncDoc
                        + "</R3Docs>";
                        trace.debugT( methodname, "Error("+n+") msg: "+r3SyncDoc.getErrMsg(n) );
                        trace.debugT( methodname, "Error("+n+") syncDoc: "+errDoc );
                        // A response with no error message counts as a success: the result carries
                        // a null exception.
                        if (r3SyncDoc.getErrMsg(n) == null) {
                            v.add(new PersistenceResult(r3SyncDoc.getUserid(n),null));
                        }
                        else {
                            v.add(new PersistenceResult(r3SyncDoc.getUserid(n),new PersistenceException(r3SyncDoc.getErrMsg(n), errDoc)));
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception escaping the loop discards the results collected so far and is
            // rethrown without an error document.
            String error = e.getMessage();
            if ( error == null ) {
                error = "unknown exception";
            }
            throw new PersistenceException(error, null);
        }

        PersistenceResult[] pes = null;
        // null is returned rather than an empty array when no entry produced a result.
        if (v.size() > 0) {
            // toArray fills the one-slot array when there is a single result and allocates a
            // larger array otherwise.
            pes = (PersistenceResult[]) v.toArray(new PersistenceResult[1]);
        }

        trace.debugT(methodname, ""+v.size() + " error(s) returned.");
        trace.exiting(methodname);

        return pes;
    }  // syncDoc

}  // class UserPersistenceXML
