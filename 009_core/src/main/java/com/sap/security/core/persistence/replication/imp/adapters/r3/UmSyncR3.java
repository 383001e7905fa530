/*
 * Runs remote function calls against one named R/3 system through JCo and keeps the results of the
 * last user-document call for later reading. Each public call method gets a fresh connection from
 * getClient, which also rebuilds the shared function repository, then builds a function from its
 * template, executes it and disconnects in a finally block. SMUM_TPUser stores RETDOCTYPE and
 * RETDOCSTRING in instance fields and, in synchronous mode, parses the returned document. The
 * getters then read that stored state. The two CRM methods never throw; they return a map of
 * export values and message rows instead.
 */
package com.sap.security.core.persistence.replication.imp.adapters.r3;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.imp.r3.UmR3UserFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Used to call function modules in the R/3 system via JCo
 *
 */

public class UmSyncR3 {
    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/adapters/r3/UmSyncR3.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
    /**
     * Static, so each constructor call replaces the trace and properties that every instance of
     * this class shares.
     */
    private static IUMTrace trace = null;
    private static IUMParameters mysapproperties = null;
    /**
     * Replaced on every getClient call with a repository bound to that call's connection; the call
     * methods read it only after getClient has returned.
     */
    private IRepository repository = null;
    /**
     * Both response fields stay null until a SMUM_TPUser call has read the export list, and each
     * later call overwrites them.
     */
    private String _retdoctype = null;
    private String _r3System = null;
    private byte[] _retdocstring = null;
    /**
     * Set only by a synchronous SMUM_TPUser call; in asynchronous mode it keeps the parser from an
     * earlier call, or stays null if there was none.
     */
    private ParseXML respParser =null;
    

    /**
     * Only stores the system name; no connection is opened until a call method runs.
     */
    public UmSyncR3(String r3name) throws UMException {

        mysapproperties = UMFactory.getProperties();
        
        trace =
            InternalUMFactory.getTrace(
                "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/adapters/r3/UmSyncR3.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)");
         _r3System = r3name;
    }

    /**
     * The three tag accessors delegate to respParser, so they need a prior synchronous SMUM_TPUser
     * call or they dereference null.
     */
    public int getNumberOfTags()
    {
        return   respParser.getNumberOfTags();
    }

    public String getTagName(int i)
     {
        return respParser.getTagName(i);
     }
    
    public String getTagValue(int i)
    {
       return respParser.getTagValue(i);
    }

    /*
	 * Return instance of XMLDoc for this UmSync object
	 */
	public ParseXML getXMLDoc()
    {
        return respParser;
    }

    /*
 * Return XML Doc Type code from response
 */
public String getRetDocType()
{
    return _retdoctype;
}

/*
 * Get XML doc from UMSync response and return 
 * byte array
 */
public byte[] getRetDocByteArray()
{
    return _retdocstring;
}

/*
 * Get XML doc from UmSync response and return
 * Java String type for debugging
 */
public String getRetDocString()
{
    // Decodes with the platform default charset and needs _retdocstring to be set, otherwise the
    // String constructor throws NullPointerException.
    String retdocstring = new String(_retdocstring);
    return retdocstring;
}

    public boolean getUseJCoServer() {
        // The property defaults to false, so unless it is configured every SMUM_TPUser call is
        // sent as SYNC.
        return (mysapproperties.getBoolean("user.r3.sync.use_jco_server",false));
    }
	

    /**
     * SMUM_TPUser function
     * 
     * 
     **/
    public void SMUM_TPUser(byte[] iBytes, IUser user) throws Exception, UMException {
        String methodname = "SMUM_TPUser";
        trace.entering(methodname);

        // Get the R/3 system role properties
        UmR3Properties umProp = new UmR3Properties(_r3System);

        // Connect to R3
        JCO.Client client = null;
        // getClient already disconnects on its own failure, so this path only logs and rethrows
        // the message in a new UMException, and the finally below is never entered.
        try {
            client = getClient();
        } catch (UMException uex) {
            trace.debugT(methodname, "getClient error: " + uex.getMessage());
            throw new UMException(uex.getMessage());
        }
        try {
            // The sender falls back to the default user id constant when the property is not set.
            String sender = mysapproperties.get(UmR3UserFactory.XML_SENDER_USERID_KEY, UmR3UserFactory.XML_SENDER_USERID_DEFAULT);
            String receiver = null;

			// Receiver rule: a null user or a company user with a company gets the normal receiver
			// id; a company user whose getCompany() is null, or any user who is not a company
			// user, gets the guest receiver id.
			if (user == null) {
				trace.debugT(methodname, " user(s) is company user");
				receiver = umProp.getReceiverId();
			} else
			if (user.isCompanyUser()) {
				if (user.getCompany() != null) {
					trace.debugT(methodname, ((IPrincipal)user).getDisplayName() + " is an approved company user: "+user.getCompany());
					receiver = umProp.getReceiverId();
				} else {
					trace.debugT(methodname, ((IPrincipal)user).getDisplayName() + " is not an approved company user: " +user.getCompany());
					// Right now, all users maintained w/ null company value are Guests
					receiver = umProp.getReceiverIdGuest();
				}
			} else {
				trace.debugT(methodname, ((IPrincipal)user).getDisplayName() + " is guest user");
				receiver = umProp.getReceiverIdGuest();
			}
		    
			// The mode also decides below whether the response is parsed, so it must be computed
			// before the call.
			boolean asyncRequest = getUseJCoServer();
			String requestmode = asyncRequest ? "ASYNC":"SYNC";
            
            // Get the TP User syncDoc function template and use it to create a function object
            
            // Fill the imported parameter list with values
            IFunctionTemplate ftemplate = repository.getFunctionTemplate("SMUM_TPUSER");
            // Uses the repository that getClient just bound to this connection.
            JCO.Function function = new JCO.Function(ftemplate);
            
            JCO.ParameterList input = function.getImportParameterList();

            // Set SENDER,RECEIVER,REQUESTMODE,DOCSTRING and CORRELATIONID
            input.setValue(sender,"SENDER");
            input.setValue(receiver, "RECEIVER");
			input.setValue(requestmode,"REQUESTMODE");
            input.setValue(iBytes, "DOCSTRING");
			// The same CORRELATIONID literal is sent on every call.
			input.setValue("1234567890","CORRELATIONID");

            // Dump SENDER,RECEIVER and REQUESTMODE for debugging
            trace.debugT(methodname, "SENDER="+sender);
            trace.debugT(methodname, "RECEIVER="+receiver);
			trace.debugT(methodname, "REQUESTMODE="+requestmode);
                        
            // Call the syncDoc function using the function object
            client.execute(function);

            //get the exportParameterList
            // Get RETDOCTYPE and RETDOCSTRING
            JCO.ParameterList output = function.getExportParameterList();
            // Both export values are stored before parsing, so they stay readable even if ParseXML
            // fails and the exception below is raised.
            this._retdoctype = output.getString("RETDOCTYPE");
            this._retdocstring = output.getByteArray("RETDOCSTRING");

			// Asynchronous responses are not parsed, so after an ASYNC call the tag accessors
			// still describe the previous synchronous response.
			if (!asyncRequest) {
	            respParser = new ParseXML(_retdocstring);
			}
            
        } catch (Exception ex) {
            // Any failure, including template lookup or parse errors, is rethrown as a UMException
            // carrying only the message.
            trace.errorT(methodname, "R/3 SMUM_TPUser failed: " + ex.getMessage(), ex);
            throw new UMException(ex.getMessage());
        } finally {
            trace.exiting(methodname);

            // The client is non-null whenever this try ran, so the connection is always returned
            // after success or failure.
            if (client != null) {
                UmR3Connect.disconnectR3(_r3System, client);
            }

        }
    }

    /**
     * Returns EV_RETURNCODE as an Integer and EV_BPARTNER, plus the ERROR_* lists when ET_MESSAGES
     * has rows; on any failure it returns whatever was put before the failure, possibly an empty
     * map.
     */
    public Map crm_sup_register_check(String regid) {
        String methodname = "crm_sup_register_check";
        trace.entering(methodname, new Object[]{regid});
        
        String rfcName = "CRM_SUP_REGISTER_CHECK";
        Map info = new HashMap();
        JCO.Client client = null;
        
        // Connect to R3
        try {
            client = getClient();
            
            IFunctionTemplate ftemplate = repository.getFunctionTemplate(rfcName);
            JCO.Function function = new JCO.Function(ftemplate);
            
            JCO.ParameterList in=function.getImportParameterList();
            in.setValue( regid, "IV_REGID"   );
            
            client.execute(function);
            
            //return code
            JCO.ParameterList out = function.getExportParameterList();
            int returncode = out.getInt("EV_RETURNCODE");
            
            String bpartner = out.getString("EV_BPARTNER");
                
            info.put("EV_RETURNCODE", new Integer(returncode) );
            info.put("EV_BPARTNER", bpartner );
            
            trace.debugT(methodname, "EV_RETURNCODE("+returncode+") EV_BPARTNER: "+bpartner);
            

            //error handling
            JCO.Table tErrors = function.getTableParameterList().getTable("ET_MESSAGES");
            String type, id, number, message;

            // Four parallel lists: element i of each comes from row i of ET_MESSAGES, so callers
            // must read them by the same index.
            Vector vErrorType = new Vector();
            Vector vErrorId = new Vector();
            Vector vErrorNum = new Vector();
            Vector vErrorMsg = new Vector();
                    
            // For example, a table with two rows yields four lists of size two.
            for (int i = 0; i < tErrors.getNumRows(); i++) {
                tErrors.setRow(i);
                type = tErrors.getString("TYPE");
                id = tErrors.getString("ID");
                number = tErrors.getString("NUMBER");
                message = tErrors.getString("MESSAGE");
                        
                vErrorType.add(type);
                vErrorId.add(id);
                vErrorNum.add(number);
                vErrorMsg.add(message);
            }
                             
            // We simply put refs to the Vectors in the map
            if (!vErrorId.isEmpty()) {
                // Checking only vErrorId is enough because all four lists grow together; with no
                // rows the ERROR_* keys are absent rather than empty.
                info.put("ERROR_TYPE", vErrorType);
                info.put("ERROR_ID", vErrorId);
                info.put("ERROR_NUMBER", vErrorNum);
                info.put("ERROR_MSG", vErrorMsg);
            }
        }
        catch (Exception e) {
            // The exception is logged, not rethrown; callers detect failure by a missing
            // EV_RETURNCODE key.
            trace.errorT(methodname, e.getMessage(), new Object[]{e} );
        }
        finally{
            if (client != null) {
                UmR3Connect.disconnectR3(_r3System, client);
            }
        }
                
        // Reached on both paths, because the catch above swallows every Exception.
        trace.exiting(methodname);
        return info;
    }
        
    /**
     * Same flow as crm_sup_register_check but with the user id as IV_USER and no business partner
     * export.
     */
    public Map crm_mom_user_delete(String uid){
        String methodname = "crm_mom_user_delete";        
        trace.entering(methodname, new Object[]{uid});
        
        String rfcName = "CRM_MOM_USER_DELETE";
        // Holds only the boxed return code that is put in the map.
        Integer rc = null;
        Map info = new HashMap();
        JCO.Client client = null;
        
        // Connect to R3
        try {
            client = getClient();
            
            IFunctionTemplate ftemplate = repository.getFunctionTemplate(rfcName);
            JCO.Function function = new JCO.Function(ftemplate);
            
            JCO.ParameterList in=function.getImportParameterList();
            in.setValue( uid, "IV_USER"   );

            //execute function
            client.execute(function);
            
            //return code
            JCO.ParameterList out = function.getExportParameterList();
            int returncode = out.getInt("EV_RETURNCODE");
            
            rc = new Integer(returncode);
            info.put("EV_RETURNCODE", rc );
            
            trace.debugT(methodname, "EV_RETURNCODE: "+returncode);
            

            //error handling
            JCO.Table tErrors = function.getTableParameterList().getTable("ET_MESSAGES");
            String type, id, number, message;

            Vector vErrorType = new Vector();
            Vector vErrorId = new Vector();
            Vector vErrorNum = new Vector();
            Vector vErrorMsg = new Vector();
                    
            for (int i = 0; i < tErrors.getNumRows(); i++) {
                tErrors.setRow(i);

                type = tErrors.getString("TYPE");
                id = tErrors.getString("ID");
                number = tErrors.getString("NUMBER");
                message = tErrors.getString("MESSAGE");
                        
                vErrorType.add(type);
                vErrorId.add(id);
                vErrorNum.add(number);
                vErrorMsg.add(message);
            }
                             
            // We simply put refs to the Vectors in the map
            if (!vErrorId.isEmpty()) {
                info.put("ERROR_TYPE", vErrorType);
                info.put("ERROR_ID", vErrorId);
                info.put("ERROR_NUMBER", vErrorNum);
                info.put("ERROR_MSG", vErrorMsg);
            }
        }
        catch (Exception e) {
            trace.errorT(methodname, e.getMessage(), new Object[]{e} );
        }
        finally{
            if (client != null) {
                UmR3Connect.disconnectR3(_r3System, client);
            }
        }
        
        trace.exiting(methodname);
        return info;    
    }
    
    /**
     * Must be called before repository is used, since it replaces that field for the new
     * connection.
     */
    private JCO.Client getClient() throws UMException {
        JCO.Client client = null;

        try {
            // Connect to R3
            client = UmR3Connect.connectR3(_r3System);
            //        Get the Function Interface Repository
            repository = new JCO.Repository("R3Repository", client);
        } catch (Exception ex) {
            // A connection that opened but whose repository could not be built is disconnected
            // here before the UMException is thrown, so callers need not clean up.
            trace.errorT("UmSyncR3", "R/3 Create repository failed", ex);
            if (client != null) {
                UmR3Connect.disconnectR3(_r3System, client);
            }
            throw new UMException(ex.getMessage());
        }
        return client;
    }

 
}
