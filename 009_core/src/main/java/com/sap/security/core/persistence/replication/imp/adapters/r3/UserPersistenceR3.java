package com.sap.security.core.persistence.replication.imp.adapters.r3;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.imp.r3.R3ConnectionSAP;
import com.sap.security.core.persistence.datasource.imp.r3.UmR3UserFactory;
import com.sap.security.core.persistence.replication.ISecondaryStorage;
import com.sap.security.core.persistence.replication.PersistenceException;
import com.sap.security.core.persistence.replication.PersistenceResult;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.SecurityUtils;
import com.sap.security.um.r3.R3UserFactory;
import com.sap.security.usermanagement.FeatureNotAvailableException;
import com.sap.security.usermanagement.IUserMaint;

import java.util.Vector;

/**
 * Secondary storage adapter to create, update and delete users in the R/3 system 
 * 
 */

public class UserPersistenceR3 implements ISecondaryStorage  {

    
    // following attributes come from the secondary storage definition
    // system id
    // uid
    private String _r3_id = null;
    /**
     * Filled by setUser, which upper-cases the id; replicateUser does not read this field or
     * _pswd.
     */
    private String _uid = null;
    private String _pswd = null;
    private String _adapter_name = null;
    private final String UPDATE = "UPDATE";
    private final String CREATE = "CREATE";
    private final String DELETE = "DELETE"; 
    private final int CREATE_ACTION = 1;
    private final int UPDATE_ACTION = 2;
    private final int DELETE_ACTION = 3;
    /**
     * Length handed to SecurityUtils.GeneratePassword for the initial password of each created R/3
     * user.
     */
    private final int PASSWORD_LENGTH = 8;
    
    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/adapters/r3/UserPersistenceR3.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
    private static IUMTrace trace=null;
    private static IUMParameters mysapprop=null;
    private String[] _scope=null;
    private String[] _companies = null;
    private UmR3UserFactory r3UserFactory = null;
        
    public UserPersistenceR3() {
        
trace = InternalUMFactory.getTrace(
                "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/adapters/r3/UserPersistenceR3.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)");
        mysapprop = UMFactory.getProperties();
    }

    public UserPersistenceR3(String r3name)
    {
        this();
        _r3_id = r3name;
    }

    // @todo: need some sort of check to only allow non-null r3id's 
    public void setId(String id)
    {
        _r3_id = id;
        trace.infoT("setId", "R3Name set to: "+id);
    }

    // @todo: need some sort of check to only allow non-null uid's, pswd's
    public void setUser(String uid, String pswd)
    {
        // Throws NullPointerException on a null uid; the id is stored upper-cased while the trace
        // shows it as given.
        _uid = uid.toUpperCase();
        _pswd = pswd;
        trace.infoT("setUser", "R3 UserId set to: "+ uid);
    }
    
    
    /**
     * Returns the name i.e. description for the specific secondary storage.
     * 
     */
    public String getName() {
        return _adapter_name;
    }
    

    /**
     * Returns the unique id of the secondary storage.
     * 
     */
    public String getId() {
        return _r3_id;
    }

    /*
     * Redefined hashCode method
     * 
     */
    public int hashCode()
    {
    	// Upper-casing keeps this consistent with the case-insensitive equals, so ids that differ
    	// only in case hash the same.
    	return (_r3_id == null) ? 0 : _r3_id.toUpperCase().hashCode();
    }

    /*
     * Redefined equals method
     * 
     */
    public boolean equals(Object adapter)
    {
        if (adapter == null || !(adapter instanceof UserPersistenceR3))
            return false;
        // compare the _r3_id attribute w/ the one passed in
        UserPersistenceR3 up  = (UserPersistenceR3)adapter  ;
        // Throws NullPointerException when the other adapter has a null id; a null id on this side
        // gives false.
        if (up.getId().equalsIgnoreCase(this._r3_id))
            return true;
        else
            return false;
       
    }
 
    /**
     * Creates the passed in users in the persistent stores.
     * 
     * @param users  the users to be created.
     * @return the return codes of the creation stored in the PersistenceResult[].   
     *
     * @exception  PersistenceException   contains the persistence exception causing the modification to fail.
     */
    public PersistenceResult[] createUsers( IUser[] users) throws UMException {
        String methodname = "createUsers";
        trace.entering(methodname);
        PersistenceResult[] pr = replicateUser(CREATE_ACTION, users);
        // replicateUser returns null for an empty users array.
        trace.exiting(methodname, String.valueOf(pr));
        return pr;
    }

    /**
     * User data has been modified, the information has to be replicated to the persistent stores.
     * 
     * @param users  the users to be modified.
     * @return the return codes of the update stored in the PersistenceResult[].   
     *
     * @exception  PersistenceException   contains the persistence exception causing the modification to fail.
     */
    public PersistenceResult[] updateUsers( IUser[] users) throws UMException {
        String methodname = "updateUsers";
        trace.entering(methodname);
        PersistenceResult[] pr = replicateUser(UPDATE_ACTION, users);
        trace.exiting(methodname, String.valueOf(pr));
        return pr;
    }

    /**
     * User data has been deleted, the information has to be replicated to the persistent stores.
     * 
     * @param uniquenames  the unique names of the users to be deleted.
     * @return the return codes of the update stored in the PersistenceResult[].   
     * *
     * @exception  PersistenceException   contains the persistence exception causing the modification to fail.
     *
     */
    public PersistenceResult[] deleteUsers( String[] uniquenames) throws UMException {
        String methodname = "deleteUsers";
        trace.entering(methodname);
        // Despite the trace text below, a non-null result holds one entry per user, successes
        // included.
        PersistenceResult[] pr = replicateUser(DELETE_ACTION, uniquenames);
        if (pr == null ) {
            trace.debugT(methodname,"No sync error.");
        }
        else {
            trace.debugT(methodname, pr.length+" errors returned.");
        }

        trace.exiting(methodname);
        return pr;
    }

    /*
     * Procedure used to replicate userdata to the secondary storage
     * 
     */
    private PersistenceResult[] replicateUser(int opType, Object[] users)
    throws PersistenceException
    {
        String action =null;
        
        switch (opType)
        {
            case CREATE_ACTION:
                action = CREATE;
                break;
            case UPDATE_ACTION:
                action = UPDATE;
                break;
            case DELETE_ACTION:
                action = DELETE;
                break;
            default:
                throw new PersistenceException("Invalie replication operation type: "+opType, null);
         }
        
        String methodname = "replicateUser-"+action;
        trace.entering(methodname);
        
        // Looked up again on each call, so a changed id takes effect on the next replication.
        r3UserFactory = R3ConnectionSAP.getR3Factory(_r3_id);
        
        Vector v = new Vector();
        try
        {
            // A delete gets pairs of logon id and R3 id; the user is deleted by its logon id.
            for (int i=0; i<users.length; i += (opType == DELETE_ACTION) ? 2 : 1)
            {
                String errmsg=null;
                if (opType == DELETE_ACTION) {
                    trace.infoT(methodname,"Start Users replication on "+_r3_id+" for id: "+(String)users[i]);
                }
                else{
                    trace.infoT(methodname,"Start Users replication on "+_r3_id+" for id: "+((IUser)users[i]).getDisplayName());
                }
                
                IUserMaint r3user = null;
                try
                {
                    switch (opType)
                    {
                        case CREATE_ACTION:
                            // The R/3 user is keyed by the unique name; display names are used
                            // only for trace output and result labels.
                            r3user = ((R3UserFactory)r3UserFactory).newUser(((IUser)users[i]).getUniqueName());
                            ((com.sap.security.usermanagement.IUser)r3user).prepare();
                            setR3UserValues((IUser)users[i], r3user);
                            // If we're dealing with creation then we need a password
                            r3user.getUserAccount().setPassword(SecurityUtils.GeneratePassword(PASSWORD_LENGTH));
                            r3user.commit();
                            // change the password after every logon? Here we will set it to false
                            r3UserFactory.deactivatePassword(((IUser)users[i]).getUniqueName());
                            break;
                        case UPDATE_ACTION:
                            r3user = (IUserMaint) r3UserFactory.getUser(((IUser)users[i]).getUniqueName());
                            ((com.sap.security.usermanagement.IUser)r3user).prepare();
                            setR3UserValues((IUser)users[i], r3user);
                            r3user.commit();
                            break;
                        case DELETE_ACTION:
                            r3user = (IUserMaint) r3UserFactory.getUser((String)users[i]);
                            // Falls through into default, which only breaks, so the outcome equals
                            // an explicit break.
                            r3user.getUserAccount().delete();
                        default:
                            break;
                     }
                }
                catch (Exception ex)
                {
                    errmsg = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
                    trace.debugT(methodname, "Replication Error: "+errmsg);
                }
                
                // Record the result for each user
                if (errmsg != null) {
                    trace.warningT(methodname,"Error",new Object[]{errmsg});
                    if (opType == DELETE_ACTION) {
                        v.add(new PersistenceResult((String)users[i], new PersistenceException(errmsg, null)));
                    }
                    else
                    {
                        v.add(new PersistenceResult(((IUser)users[i]).getDisplayName(), new PersistenceException(errmsg, null)));
                    }
                }
                else  {
                    if (opType == DELETE_ACTION) {
                        // Success is marked by a PersistenceException whose message is "SUCCESS";
                        // callers have to compare the message to tell results apart.
                        v.add(new PersistenceResult((String)users[i], new PersistenceException("SUCCESS", null)));
                    }
                    else{
                        v.add(new PersistenceResult(((IUser)users[i]).getDisplayName(), new PersistenceException("SUCCESS", null)));
                    }

                }
                if (opType == DELETE_ACTION) {
                    trace.infoT(methodname,"End Users syncDoc for system: "+_r3_id+" for id: "+(String)users[i]);
                }
                else{
                    trace.infoT(methodname,"End Users syncDoc for system: "+_r3_id+" for id: "+((IUser)users[i]).getDisplayName());
                }
            }
        }
        catch (Exception e)
        {
            String error = e.getMessage();
            if (error == null) { error = "unknown exception";};
            throw new PersistenceException (error, null);
        }
        
        // Initialize PersistenceResult array and cast collection of vector data
        PersistenceResult[] pes = null;
        if (v.size()>0) {
                // toArray allocates a correctly sized array when v holds more than one element;
                // null is returned for empty input.
                pes = (PersistenceResult[])v.toArray(new PersistenceResult[1]);
        }
        trace.debugT(methodname, v.size()+" error(s) returned.");
        trace.exiting(methodname);
        return pes;
    }    

/*
 * Allow access to the scope value
 * 
 */
    public void setScope(String[] scope)
    {
        this._scope = scope;
    }

/*
 * Allow access to the list of scope values
 * 
 */
    public String[] getScope()
    {
         return _scope;
    }


/*
 * Allow access to the list of company values
 * 
 */
    public void setCompanies(String[] companies)
    {
        this._companies= companies;
    }

/*
 * Allow access to the list of company values
 * 
 */
    public String[] getCompanies()
    {
         return _companies;
    }

    /**
     * Each attribute is copied on its own, so a FeatureNotAvailableException skips just that field
     * and is logged as a warning.
     */
    private void setR3UserValues(IUser user, IUserMaint r3user)
    {
        String methodname = "setR3UserValues";
        try
        {
            r3user.setLastName(user.getLastName());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setFirstName(user.getFirstName());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setEmail(user.getEmail());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setCity(user.getCity());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            // Company id is set twice with the same value; the second call repeats the first.
            r3user.setCompanyId(user.getCompany());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setCompanyId(user.getCompany());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setCountry(user.getCountry());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setCurrency(user.getCurrency());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setDepartment(user.getDepartment());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setDisplayName(user.getDisplayName());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setFax(user.getFax());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setJobTitle(user.getJobTitle());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setCellPhone(user.getCellPhone());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setState(user.getState());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setStreet(user.getStreet());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setTelephone(user.getTelephone());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setLocale(user.getLocale());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setTitle(user.getTitle());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
        try
        {
            r3user.setZip(user.getZip());
        }
        catch (FeatureNotAvailableException e)
        {
            trace.warningT(methodname, e.getMessage(), e);
        }
    }
}
