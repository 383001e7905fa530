/*
 * Provides an editable user on top of a modifiable principal databag. The setters write attribute
 * values into the databag under the usermanagement namespace, and nothing reaches storage until
 * commit. The no-argument commit() first checks the data and then opens a distributed transaction.
 * Inside that transaction it either creates the user or updates it. Creating a user resolves
 * tenant prefixes, the unique name and the target data sources. Afterwards commit() commits the
 * transaction and runs afterCommit, which rebuilds the databag and invalidates cached group data.
 * A user counts as new while its databag has no unique ID. The mCompanyIdChanged flag links
 * setCompany to the company-group invalidation that runs after commit.
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeValueAlreadyExistsException;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.NoSuchUserException;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UserAlreadyExistsException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.admin.UserAdminHelper;
import com.sap.security.core.logon.imp.AnonymousUser;
import com.sap.security.core.persistence.IDistributedTransaction;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPrincipalDatabagFactory;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;
import com.sap.security.core.persistence.datasource.CrossTenantAccessDeniedException;
import com.sap.security.core.persistence.datasource.DuplicateKeyException;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.datasource.imp.CompanyGroups;
import com.sap.security.core.persistence.datasource.imp.VirtualGroups;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.persistence.imp.PrincipalDatabagMaint;
import com.sap.security.core.persistence.util.DataSourceFactory;
import com.sap.security.core.srvUser.imp.ServiceUserFactory;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.config.IUMConfiguration;
import com.sap.security.core.util.imp.Util;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Adds write access to User. The commit path casts mPrincipalDatabag to the databag maintenance
 * interfaces, so every constructor must leave a databag that implements them.
 */
public class UserMaint extends User implements IUserMaint
{
    /**
     * Passed to InternalUMFactory.getTrace below to label this class's trace output.
     */
    public static final String VERSIONSTRING =
            "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/UserMaint.java#4 $ from $DateTime: 2010/01/12 10:55:11 $ ($Change: 25037 $)";

    /**
     * Fixed serialization identifier; changing it makes previously serialized instances
     * incompatible.
     */
    static final long serialVersionUID = 7470814208608214542L;

    public static final IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * Set only by setCompany and cleared by every constructor; afterCommit reads it to decide
     * whether the company group must be invalidated.
     */
    private boolean mCompanyIdChanged;

    /**
     * Read by setEmail, which fetches the email pattern dynamically on each call so configuration
     * changes take effect without re-creating users.
     */
    private static IUMConfiguration mConfiguration = InternalUMFactory.getConfiguration();


    /**
     * Loads an existing user through the User constructor, then makes it editable; a databag
     * loaded this way has a unique ID, so commit updates rather than creates.
     */
    public UserMaint( String uniqueID) throws UMException {
        super(uniqueID);
            // Swaps the loaded databag for a modifiable one so the setters and commit's casts to
            // the maintenance interfaces work on it.
            mPrincipalDatabag = PrincipalDatabagFactory.getInstance().getModifyPrincipalDatabag(mPrincipalDatabag );

        mPrepared = true;
        mCompanyIdChanged = false;
    }

    /**
     * Stores the integer as its decimal string, so 3 is written as "3".
     */
    public void setAccessibilityLevel(int value)  throws UMException {
        setAttributeValues("com.sap.security.core.usermanagement", "accessibilitylevel", "" + value);
    }

    /**
     * Constructs a new user and copies all data of a User-object to this user.
     * The new User-object is not persistent!
     * @param copyForm the User-object to copy from
     */
    public UserMaint(IUser copyForm)
    {
        // Starts from a fresh databag typed USER and without a unique ID, so committing the copy
        // creates a new user.
        this();

        // copyForm must be a UserWrapper wrapping a User; any other IUser makes this cast throw
        // ClassCastException.
        User user = (User)((UserWrapper)copyForm).getWrappedPrincipal();

        IInternalPrincipalDatabag templatesDatabag = (IInternalPrincipalDatabag)user.getPrincipalDatabag();
        //namespace
        String[] namespaces = user.getAttributeNamespaces();
        for ( int i = 0; i < namespaces.length; i++ ) {
            //attribute
            String[] attributes = user.getAttributeNames(namespaces[i]);
            for ( int j = 0; j < attributes.length; j++ ) {
                // A null collection means the attribute has not been loaded into the template yet,
                // so it is populated from persistence and then read again.
                IPersistenceCollection values = templatesDatabag.getValues(namespaces[i],attributes[j]);
                if (values == null){
                    try{
                        PrincipalDatabagFactory.getInstance().populatePrincipalDatabagAttribute(templatesDatabag,
                                                                                                namespaces[i],
                                                                                                attributes[j]);
                    } catch (PersistenceException persex){
                        // A persistence failure while loading the template stops the copy and is
                        // reported as an inaccessible principal.
                        throw new PrincipalNotAccessibleException(persex);
                    }
                }
                // Reread after populating; if it is still null, the attribute is skipped rather
                // than copied as empty.
                values = templatesDatabag.getValues(namespaces[i],attributes[j]);
                if (values != null) {
                    setAttributeValues(namespaces[i],attributes[j],values);
                }
           }
        }
        // Copying writes the company attribute directly rather than through setCompany, and the
        // flag stays false so the copy alone does not trigger company-group invalidation.
        mCompanyIdChanged = false;
    }//UserMaint


    /**
     * Creates a new user.
     * The new user is temporary and must still be filled with user data!
     */
    public UserMaint()
    {
        //create a brand new persistentprincipaldatabag
        PrincipalDatabagMaint newPrincipal = new PrincipalDatabagMaint(null);
        //every new user is of the type USER
        newPrincipal.setAttributeValues("com.sap.security.core.usermanagement","PRINCIPAL_TYPE_ATTRIBUTE",convertToVector("USER"));
        // The null unique ID passed above is what marks this user as new when commit runs.
        mPrincipalDatabag = newPrincipal;
        mPrepared = true;
        mCompanyIdChanged = false;

    }

    /**
     * Creates a new user wrapper.
     *
     * @param principalMaint
     *        the underlying transient PrincipalDatabag
     */
    public UserMaint(IPrincipalDatabagMaint principalMaint) {
        // The caller's databag is used as is and is not copied; it must also implement the
        // internal maintenance interfaces that commit and afterCommit cast to.
        mPrincipalDatabag = principalMaint;
        mPrepared = true;
        mCompanyIdChanged = false;
    }


    /**
     * Like most setters here, this writes into the usermanagement namespace and always returns
     * true; only setLocale and setEmail can report false.
     */
    public boolean setTitle(String title)
    {
        setAttributeValues("com.sap.security.core.usermanagement","title", title);
        return true;
    }

    /**
     * @see com.sap.security.api.IUserMaint#setSalutation(String)
     */
    public boolean setSalutation(String salutation)
    {
        setAttributeValues("com.sap.security.core.usermanagement","salutation", salutation);
        return true;
    }

    public boolean setJobTitle(String jobtitle)
    {
        setAttributeValues("com.sap.security.core.usermanagement","jobtitle", jobtitle);
        return true;
    }

    public boolean setDepartment(String department)
    {
        setAttributeValues("com.sap.security.core.usermanagement","department", department);
        return true;
    }

    public boolean setDisplayName(String displayName)
    {
        setAttributeValues("com.sap.security.core.usermanagement","displayname", displayName);
        return true;
    }

    public boolean setFirstName(String firstname)
    {
        setAttributeValues("com.sap.security.core.usermanagement","firstname", firstname);
        return true;
    }

    public boolean setLastName(String lastname)
    {
        setAttributeValues("com.sap.security.core.usermanagement","lastname", lastname);
        return true;
    }

    public boolean setStreet(String street)
    {
        // The value is stored under the attribute name "streetaddress".
        setAttributeValues("com.sap.security.core.usermanagement","streetaddress", street);
        return true;
    }

    public boolean setCity(String city)
    {
        setAttributeValues("com.sap.security.core.usermanagement","city", city);
        return true;
    }

    public boolean setZip(String zip)
    {
        setAttributeValues("com.sap.security.core.usermanagement","zip", zip);
        return true;
    }

    public boolean setState(String state)
    {
        setAttributeValues("com.sap.security.core.usermanagement","state", state);
        return true;
    }

    public boolean setCountry(String country)
    {
        setAttributeValues("com.sap.security.core.usermanagement","country", country);
        return true;
    }


    /**
     * A null locale clears the attribute. An invalid locale returns false and leaves the stored
     * value unchanged.
     */
    public boolean setLocale(Locale locale)
    {
            final String mn = "public boolean setLocale(Locale locale)";

            String val = null;

            if (locale != null)
            {
                // Round-trips the locale through its string form; a null result means Util
                // rejected it, and the normalized string is what gets stored.
                Locale tempLocale = Util.createLocale(locale.toString());
                if (tempLocale == null)
                {
                    if (mTrace.beWarning())
                    {
                        mTrace.warningT(mn, "Locale: " + locale +
                                        "is invalid and won't be persisted.");
                    }
                    return false;
                }

                val = tempLocale.toString();
            }

            setAttributeValues("com.sap.security.core.usermanagement",
                               "locale",
                               val);

            // Clears the Locale object cached in User so the next read derives it from the new
            // attribute value.
            super.mLocale = null; //reset local locale object cache

            return true;
    }

    public boolean setTimeZone(TimeZone timezone)
    {
        // Stores only the time zone ID, for example "GMT"; a null time zone throws
        // NullPointerException here.
        setAttributeValues("com.sap.security.core.usermanagement","timezone", timezone.getID());
        return true;
    }


    public boolean setCurrency(String currency)
    {
        setAttributeValues("com.sap.security.core.usermanagement","currency", currency);
        return true;
    }

    public boolean setTelephone(String telephone)
    {
        setAttributeValues("com.sap.security.core.usermanagement","telephone", telephone);
        return true;
    }

    public boolean setCellPhone(String cellphone)
    {
        // The value is stored under the attribute name "mobile".
        setAttributeValues("com.sap.security.core.usermanagement","mobile", cellphone);
        return true;
    }

    public boolean setFax(String fax)
    {
        setAttributeValues("com.sap.security.core.usermanagement","fax",fax);
        return true;
    }

    /**
     * Validation applies only to non-blank input; null, empty or whitespace-only values are
     * written without any pattern check.
     */
    public boolean setEmail(String email)
    {
        final String methodName = "setEmail(String email)";

        if(email != null && !email.trim().equals("")) {
             // Falls back to "*" when the property is not configured.
             String pattern = mConfiguration.getStringDynamic("ume.users.email_pattern","*");
            if (!Util.patternMatch(email,pattern,true)) {
                if (mTrace.beWarning()) {
                    mTrace.warningT(methodName,"email: " + email +
                            " does not match the pattern defined in " + "ume.users.email_pattern" + " = " + pattern + " and won't be persisted.");
                }
                // A rejected address is only traced, and the previous value stays in the databag.
                return false;
            }
        }
        setAttributeValues("com.sap.security.core.usermanagement","email", email);
        return true;
    }

    public boolean setCompany(String companyid)
    {
        // Records the change so that afterCommit invalidates the company group for the new
        // company.
        setAttributeValues("com.sap.security.core.usermanagement","company", companyid);
        mCompanyIdChanged = true;
        return true;
    }

    /**
     * Builds a unique name of at most 12 characters, including the prefix, from the upper-cased
     * last name followed by the first name. For example, prefix "SMA", last name "Miller" and
     * first name "Anne" give "MILLERANNE", which is cut to 9 characters to make "SMAMILLERANN".
     * While a candidate is taken, it is replaced by a time-based one. The method returns the first
     * candidate for which the lookup throws NoSuchUserException; other lookup failures propagate.
     */
    private String calculateUniqueName(String prefix,
                                       String lastname,
                                       String firstname)
                                           throws UMException
    {

        // The cap includes the prefix, so the name part gets 12 minus the trimmed prefix length.
        final int maxTotalLength = 12;

        prefix = prefix.trim();

        int idLength = maxTotalLength - prefix.length();

        String id = null;

        // Without a last name, id stays null and the loop goes straight to time-based candidates;
        // the first name alone is never used.
        if(lastname != null)
        {
           String fullName = lastname.trim().toUpperCase();

           if(firstname != null)
           {
              fullName += firstname.trim().toUpperCase();
           }

           if(fullName.length() > idLength)
           {
               id = prefix + fullName.substring(0,idLength);
           }
           else
           {
               id = prefix + fullName;
           }
        }

            String time = "";
            int i;
            int size;
            int loops = -1;
            for(;;)
            {
                try
                {
                   // The lookup returns normally when the name is taken, which falls through to
                   // build a new candidate; it is skipped only on the first pass when no
                   // name-based candidate exists.
                   if(id != null)
                   {
                      //Is the id free?
                      UMFactory.getUserFactory().getUserByUniqueName(id);
                   }

                   //No? So make an other try...
                   time = Long.toString(System.currentTimeMillis());
                   size = time.length();

                   id = prefix;

                   // Appends digits of the current millisecond count from the last one backwards
                   // and never uses the first digit. With the digits "9876543210123" and prefix
                   // "SMA", it appends 3,2,1,0,1,2,3,4,5 to give "SMA321012345".
                   for(i=size-1;i>0 && id.length() < maxTotalLength;i--)
                   {
                      id += time.charAt(i);
                   }

                   loops++;
                }
                catch(NoSuchUserException nsuex)
                {
                   //id is free. So return id.
                   if (mTrace.beDebug())
                   {
                      mTrace.debugT("calculateUniqueName", nsuex);
                   }

                   // NoSuchUserException is the success path: the candidate is free and is
                   // returned.
                   return id;
                }
            }
    }


    public void commit() throws UMException
    {

        // Read before anything changes the databag, because creation replaces it with one that
        // carries an ID.
        boolean newUser = (mPrincipalDatabag.getUniqueID() == null);

        IPrincipalDatabagFactory mFactory =
                PrincipalDatabagFactory.getInstance();

        IDistributedTransaction dTrans = null;

        // Runs before a transaction is created, so data with illegal spaces fails without opening
        // one.
        beforeCommit();

        try
        {
            dTrans = mFactory.createDistributedTransaction();
            // Order matters: the work is done inside the transaction, the transaction is
            // committed, and only then does afterCommit rebuild the databag from the committed
            // state.
            commit(mFactory,dTrans,newUser);
            dTrans.commit();
            afterCommit(newUser);
        }
        catch(DuplicateKeyException dkex)
        {
            // A duplicate key means a taken unique name for a new user, and a duplicated unique
            // attribute value for an existing one.
            if (newUser)
            {
                throw new UserAlreadyExistsException(dkex,
                    "User with unique name \"" + getUniqueName() +
                    "\" already exists.");
            }
            else
            {
                throw new AttributeValueAlreadyExistsException(dkex);
            }
        }
        catch(CrossTenantAccessDeniedException ctadeex)
        {
            // The persistence-level exception is rethrown as the API exception of the same name.
            throw new com.sap.security.api.mt.CrossTenantAccessDeniedException(ctadeex);
        }
        finally
        {
            // Runs on every path once a transaction has been created, after success as well as
            // after any exception from the steps above.
            if (dTrans != null)
            {
                dTrans.rollback();
            }
        }//finally

        // Reached only when no exception was thrown; resets the inherited mClientAwareUniqueName
        // field.
        mClientAwareUniqueName = null;
    }

    /**
     * Executes the necessary checks before the commit.
     */
    public void beforeCommit() throws UMException
    {
        //check for illegal data (leading/trailing spaces)
        if (mPrincipalDatabag.containsIllegalData())
        {
            // For example, a value of " Smith" is rejected here, before any transaction is opened.
            throw new UMException("Namespaces, attributes and values must"
                + " not contain leading or trailing spaces.");
        }
    }


    /**
     * Executes the necessary operations after the commit.
     */
    public void afterCommit(boolean newUser) throws UMException
    {
        // Builds a new maintenance databag for the committed unique ID, which exists at this point
        // even for a new user because creation replaced the databag.
        IInternalPrincipalDatabagMaint clearUpdateDatabag =
                new PrincipalDatabagMaint(mPrincipalDatabag.getUniqueID());

        clearUpdateDatabag.assimilatePrincipalDatabag(
                (IInternalPrincipalDatabag)mPrincipalDatabag);

        // For an existing user, the pending modifications are merged into the rebuilt databag as
        // well; a new user needs only the assimilated data.
        if (!newUser)
        {
            clearUpdateDatabag.mergePrincipalDatabag(
                    (IInternalPrincipalDatabagMaint)mPrincipalDatabag);
        }

        mPrincipalDatabag = clearUpdateDatabag;

        // Uses the company value currently set, and invalidates its group only when setCompany was
        // called and the company concept is enabled.
        if (mCompanyIdChanged && UserAdminHelper.isCompanyConceptEnabled())
        {
            CompanyGroups.invalidateCompanyGroup(getCompany());
        }

        // Runs after every commit, whether or not group-related attributes changed.
        VirtualGroups.invalidateVirtualGroupsOfUser(this);
    }


    /**
     * Callers must use commit; this method persists nothing.
     */
    public void save() throws UMException {
        // Nothing to do here.
        // Saving data is done at commit.
    }

    /**
     * Performs the creation or update inside a transaction the caller supplies. It does not commit
     * that transaction and does not run beforeCommit or afterCommit; the no-argument commit
     * handles those.
     */
    public void commit(IPrincipalDatabagFactory mFactory,
                IDistributedTransaction dTrans,
                boolean newUser)
                    throws UMException
    {
        if(newUser)    //Create a new user
        {
            try
            {
                String uniqueName = getUniqueName();

                // Tenant handling applies only when the factory reports that no global repository
                // is available.
                if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable())
                {
                    //check service user creation
                    String adapterOfLoggedInUser =
                            TenantFactory.getAdapterIdOfLoggedInUser();
                    if (adapterOfLoggedInUser != null)
                    {
                        String tenant =
                                DataSourceFactory.getInstance()
                                    .getTenantIdForAdapter(adapterOfLoggedInUser);
                        if (tenant != null)
                        {
                            //check service user creation
                            if (ServiceUserFactory.attributeCheck(this))
                            {
                                // Tenant users may not create objects that
                                // ServiceUserFactory.attributeCheck flags.
                                throw new UMException(
                                    "Service user object creation by tenant user of tenant \""
                                    + tenant + "\"is not allowed.");
                            }
                        }
                    }
                    //check client prefix
                    String[] parts = TenantFactory.splitClientId(uniqueName);
                    // splitClientId returns the client prefix in parts[0] and the rest in
                    // parts[1]; a null parts[0] means the name carries no prefix.
                    if (parts[0] == null)
                    {
                        //no client prefix
                        if (adapterOfLoggedInUser != null)
                        {
                            //logged in user is a tenant user
                            String tenant = DataSourceFactory.getInstance().getTenantIdForAdapter(adapterOfLoggedInUser);
                            if (tenant != null)
                            {
                                // Prefixes the name with the logged-in user's tenant and a single
                                // backslash, so tenant "T1" and name "jdoe" give "T1\jdoe".
                                uniqueName = tenant + '\\' + uniqueName;
                                this.setUniqueName(uniqueName);
                            }
                        } else if (TenantFactory.isLoggedInUserServiceProviderAdmin()) {
                            //logged in user could be a SP admin, so we check whether
                            //uniqueName should be prefixed with tenant ID
                            String tenant =
                                   (String)this.getTransientAttribute("com.sap.security.core.usermanagement",
                                                                      "TENANT");
                            // A service provider admin selects the tenant through the transient
                            // TENANT attribute; when normalization returns null, the name is left
                            // unprefixed.
                            if (tenant != null)
                            {
                                tenant =
                                         DataSourceFactory.getInstance().getNomalizedTenantId(tenant);
                                if (tenant != null)
                                {
                                    uniqueName = tenant + '\\' + uniqueName;
                                    setUniqueName(uniqueName);
                                }
                            }
                        }
                    } else {
                        //set tenant attribute by determining TenantId by parts[0] (=adapterId)
                        this.setTransientAttribute("com.sap.security.core.usermanagement",
                                                   "TENANT",
                                                   DataSourceFactory.getInstance().getTenantIdForAdapter(parts[0]));
                        // For a prefixed name, the tenant is derived from the prefix and the
                        // stored name is stripped of it. The local uniqueName still holds the
                        // prefixed form, which the existence check below uses.
                        this.setUniqueName(parts[1]);
                    }
                }

                // A non-empty name is checked for existence: a found user throws
                // UserAlreadyExistsException, and a missing one ends in the NoSuchUserException
                // handler below. A null or empty name is generated instead.
                if (uniqueName != null && !uniqueName.equals(""))
                {
                    //Is the id free?
                    IUser u = UMFactory.getUserFactory().getUserByUniqueName(uniqueName);

                    if (u != null)
                    {
                        throw new UserAlreadyExistsException("A user with the unique name " + getUniqueName() + " already exists!");
                    }
                }
                else
                {

                    //Calculate a new valid uniqueName for the new user object
                    setUniqueName(calculateUniqueName("SMA",
                                                      getLastName(),
                                                      getFirstName()));
                }
            }
            catch(NoSuchUserException nsuex)
            {
               // A missing user is the normal outcome for a free name here, so the exception is
               // only traced and creation continues.
               if (mTrace.beDebug())
               {
                  mTrace.debugT("commit", nsuex);
               }
            }

            // Target data sources are chosen only in this mode; otherwise the factory decides
            // where the user is created.
            if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable())
            {
                String user = InternalUMFactory.getUserThreadAttribute();
                //set datasource where the user should be created
                if (user != null) //logged in user
                {
                    // The logged-in user's prefix limits where the new user may be created.
                    String[] userParts = TenantFactory.splitClientId(user);
                    //not a global datasource available
                    //remove adapterId from unique name before persisting
                    String[] parts = TenantFactory.splitClientId(getUniqueName());
                    // The prefix is removed from the stored name before persisting, because the
                    // data source choice now carries that information.
                    setUniqueName(parts[1]);
                    if (userParts[0] != null)
                    {
                        //only datasource of logged in user
                        if (parts[0] != null)
                        {
                            //adapterIds of user and the one contained in input user must match
                            if (!parts[0].equals(userParts[0]))
                            {
                                // A name prefixed for another client is refused: a logged-in user
                                // of "A1" cannot create "A2\jdoe".
                                throw new PersistenceException("User of client \""
                                                               + userParts[0]
                                                               + "\" cannot create user for client \""
                                                               + parts[0] + "\"");
                            }
                            //User and input user adapterId match
                            //create user at datasource of user adapterIds
                            ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).setDataSourcesToCreate(new String[]{parts[0]});
                        } else {
                            //User and input user adapterId match (user: set, inputUser: not set)
                            //create user at datasource of user adapterIds
                            ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).setDataSourcesToCreate(new String[]{userParts[0]});
                        }
                    } else {
                        //Service provider admins may create tenant users
                        //by setting the transient "TENANT" attribute.
                        if (TenantFactory.isLoggedInUserServiceProviderAdmin())
                        {
                            // Only a String TENANT value is used; if it is missing, not a String,
                            // or does not normalize, the user goes to the global repositories.
                            Object tenant =
                                   getTransientAttribute("com.sap.security.core.usermanagement","TENANT");
                            if (tenant != null && tenant instanceof String)
                            {
                                tenant =
                                        DataSourceFactory.getInstance().getNomalizedTenantId((String)tenant);
                                if (tenant != null)
                                {
                                    ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).setDataSourcesToCreate(new String[]{DataSourceFactory.getInstance().getAdapterIdForTenant((String)tenant)});
                                } else {
                                    ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).setDataSourcesToCreate(PrincipalDatabagFactory.getInstance().getGlobalRepositoryIds());
                                }
                            } else {
                                ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).setDataSourcesToCreate(PrincipalDatabagFactory.getInstance().getGlobalRepositoryIds());
                            }
                        } else {
                            //not a global datasource available
                            //logged in user is not a service provider admin
                            //-> create user at global datasources
                            ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).setDataSourcesToCreate(PrincipalDatabagFactory.getInstance().getGlobalRepositoryIds());
                        }
                    }
                } else { //no user logged in
                    //not a global datasource available
                    //no user logged in -> create user at global datasources
                    ((IInternalPrincipalDatabagMaint)mPrincipalDatabag).setDataSourcesToCreate(PrincipalDatabagFactory.getInstance().getGlobalRepositoryIds());
                }
            }
            // The returned databag replaces the local one and carries the new unique ID that
            // afterCommit relies on.
            mPrincipalDatabag =
                  mFactory.createPrincipalDatabag(dTrans,
                                                  (IPrincipalDatabagMaint)mPrincipalDatabag);
        }
        else //Modify an existing user
        {

            // When a tenant user is logged in, changes to service users and to the anonymous guest
            // user are refused before any update is issued.
            if (PrincipalDatabagFactory.getInstance().isNotGlobalRepositoryAvailable())
            {
                String adapterOfLoggedInUser =
                        TenantFactory.getAdapterIdOfLoggedInUser();
                if (adapterOfLoggedInUser != null)
                {
                    //the logged in user is a tenant user
                    String tenant =
                            DataSourceFactory.getInstance().getTenantIdForAdapter(adapterOfLoggedInUser);
                    if (tenant != null)
                    {
                        //check whether service user is modified
                        if (ServiceUserFactory.attributeCheck(this))
                        {
                            throw new UMException("Modification of service user object \""
                                + mPrincipalDatabag.getUniqueID()
                                + "\" by tenant user of tenant "
                                + "\""
                                + tenant
                                + "\""
                                + "is not allowed.");
                        }
                        //check whether anonymous user is modified
                        if (AnonymousUser.getInstance().isAnonymousUserUniqueId(mPrincipalDatabag.getUniqueID()))
                        {
                            throw new UMException("Modification of guest user object \""
                                    + mPrincipalDatabag.getUniqueID()
                                    + "\" by tenant user of tenant "
                                    + "\"" + tenant + "\""
                                    + "is not allowed.");
                        }
                    }
                }
            }
            // The update joins the supplied transaction and is persisted only when that
            // transaction is committed.
            mFactory.updatePrincipalDatabag((IPrincipalDatabagMaint)mPrincipalDatabag,
                                            dTrans);
        }
    }
}
