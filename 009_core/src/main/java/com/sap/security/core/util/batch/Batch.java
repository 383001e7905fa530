/*
 * Imports user, group and role records from a sectioned key=value text format (lineUploader) or
 * from a positional semicolon-separated format (EBPLineUploader), and exports users, groups and
 * roles back into the key=value format. Every parsed record is a HashMap that createBatchUser,
 * createBatchGroup or createBatchRole fill in place with a Status value and '&'-joined warnings,
 * and these maps are returned in input order as the import result. Role and group memberships
 * named in user records are not written per user: they are queued in principalsetToAddMap and
 * principalsetToRemoveMap and applied once by doPrincipalSets after the last record, which then
 * clears both maps. Export runs through the writeln helpers into writer, which the second
 * constructor points either at a new timestamped file in the configured export directory or at the
 * caller's writer, HTML-escaping each line when inPortal is set. Permission checks go through
 * UserAdminHelper.hasAccess for the performer given to the constructor.
 */
package com.sap.security.core.util.batch;

import com.sap.security.api.AttributeList;
import com.sap.security.api.AttributeValueAlreadyExistsException;
import com.sap.security.api.AuthenticationFailedException;
import com.sap.security.api.IGroup;
import com.sap.security.api.IGroupFactory;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalSet;
import com.sap.security.api.IRole;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserAccountFactory;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.InvalidPasswordException;
import com.sap.security.api.NoSuchGroupException;
import com.sap.security.api.NoSuchPrincipalException;
import com.sap.security.api.NoSuchRoleException;
import com.sap.security.api.PrincipalIterator;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.umap.IUserMappingData;
import com.sap.security.api.umap.system.ExceptionInImplementationException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import com.sap.security.api.umap.system.ISystemLandscapeWrapper;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.admin.UserAdminHelper;
import com.sap.security.core.imp.UserSearchFilter;
import com.sap.security.core.role.IScopeDefinition;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.IServiceRepository;
import com.sap.security.core.role.NoSuchActionException;
import com.sap.security.core.role.imp.PermissionRoles;
import com.sap.security.core.role.imp.RoleUtils;
import com.sap.security.core.server.csi.util.StringUtils;
import com.sap.security.core.srvUser.imp.ServiceUserFactory;
import com.sap.security.core.util.Base64;
import com.sap.security.core.util.CompanyWrapper;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.LocaleString;
import com.sap.security.core.util.Message;
import com.sap.security.core.util.config.IUMConfiguration;
import com.sap.security.core.util.imp.Util;
import com.sap.security.core.util.notification.SendMailAsynch;
import com.ixnolor.tpd.TradingPartnerDirectoryCommon;
import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.master.PartnerResultSet;
import com.ixnolor.tpd.master.TradingPartnerDirectoryInterface;
import com.ixnolor.tpd.master.TradingPartnerInterface;
import com.ixnolor.tpd.util.TpdException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Imports users, groups and roles from a batch text format into the user store
 * and exports them back into the same format.
 */
public class Batch {

    /**
     * Identifies this class to InternalUMFactory.getTrace, which builds the single static trace
     * used by every method here.
     */
    public final static String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/util/batch/Batch.java#13 $ from $DateTime: 2013/03/29 17:55:01 $ ($Change: 27090 $)";
    private static final IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);
    /**
     * User management properties, read once when the class loads; the second constructor takes the
     * password migration flag and the export directory from them.
     */
    private static final IUMParameters mySAPProperties = UMFactory.getProperties();
    // ****************************************************************************
    // The following constants are used to describe the attribute/value pairs which
    // can be imported/exported for user, groups and roles.
    // ****************************************************************************
    public static final String CompanyName = "org_id";
    /**
     * Company given by unique ID; createBatchUser turns it into a PartnerID and looks it up in the
     * trading partner directory, and this path takes precedence over the company name.
     */
    public static final String CompanyID = "org_unique_id";
    /**
     * Plain org unit key; its value is stored in the UM namespace as the ORGUNIT attribute, and
     * export writes that attribute back under this key.
     */
    public static final String OrgUnit = "org_unit";
    public static final String OrgUnitAttribute = "orgunit";
    /**
     * Namespaced org unit key; because it contains ':', the parser collects its values in a
     * Vector, and createBatchUser writes only the first of them.
     */
    public static final String NamespaceAndOrgUnit = "com.sap.security.core.usermanagement:orgunit";
    /**
     * Accepted by the parser but skipped by createBatchUser, so a value given here never reaches
     * the user.
     */
    public static final String InternalUID = "internaluid";
    /**
     * Logon ID of the record; createBatchUser searches for an existing user by this unique name
     * and otherwise creates a user with it, and a record without it fails.
     */
    public static final String DisplayName = "uid";
    public static final String Email = "email_address";
    public static final String FirstName = "first_name";
    public static final String LastName = "last_name";
    public static final String JobTitle = "job_title";
    public static final String Country = "country";
    public static final String Language = "language";
    public static final String TimeZone = "time_zone";
    public static final String Currency = "currency";
    public static final String Street = "street";
    public static final String City = "city";
    public static final String State = "state";
    public static final String Province = "province";
    public static final String Zip = "zip";
    public static final String Telephone = "telephone";
    public static final String Fax = "fax";
    /**
     * Password of the record; for new users a missing or blank value is replaced by a generated
     * one, and after an update the result map holds a localized note instead.
     */
    public static final String Password = "password";
    public static final String Name = "name";
    public static final String Status = "status";
    /**
     * Result-map key under which addWarning collects all messages for a record, joined by '&'.
     */
    public static final String Warnings = "warnings";
    public static final String Mobile = "mobile";
    public static final String Department = "department";
    /**
     * Filled with the user's unique ID only after a successful commit; doPrincipalSets compares
     * queued member IDs with it to find the record that should carry a membership warning.
     */
    public static final String UniqueUserID = "UniqueUserID";
    public static final String Title = "title";
    public static final String Accessibilitylevel = "accessibility";
    public static final String Telephone_ext = "telephone_ext";
    public static final String Fax_ext = "fax_ext";
    public static final String Building = "building";
    public static final String Room = "room";
    public static final String InhousePost = "inHouseMail";
    public static final String AcademicGrade = "academicTitle";
    public static final String IsManager = "isManager";
    public static final String Floor = "floor";
    public static final String Salutation = "salutation";
    /**
     * Group section keys: gid is the unique name of the group to create or update, gdesc its
     * description.
     */
    public static final String GROUPNAME = "gid";
    public static final String GROUPDESC = "gdesc";
    /**
     * In group and role sections this key holds ';'-separated logon IDs gathered into a HashSet;
     * in a user section it is stored as a plain string.
     */
    public static final String USER = "user";
    public static final String GROUP = "group";
    public static final String ROLE = "role";
    
    /**
     * Role section keys: rid is the role's unique name, rdesc its description, and action lists
     * service action IDs separated by ';'.
     */
    public static final String ROLENAME = "rid";
    public static final String ROLEDESC = "rdesc";
    public static final String ACTION = "action";
    /**
     * Certificate lines; each one holds a single certificate and repeated lines add further
     * certificates to the account.
     */
    public static final String CERT = "cert";
    /**
     * Written exactly as it appears in the file, namespace:name, so the parser keeps its values in
     * a Vector; a first value of IS_SERVICEUSER makes createBatchUser create a service user.
     */
    public static final String ServiceUserNSA = "$serviceUser$:SERVICEUSER_ATTRIBUTE";

    /**
     * Section headers; lineUploader compares them case-insensitively after trimming, so "[user]"
     * and "[User]" select the same section.
     */
    private final static String USER_DELIMITER = "[USER]";
    private final static String ROLE_DELIMITER = "[ROLE]";
    private final static String GROUP_DELIMITER = "[GROUP]";
    
    /**
     * This constant defines all the accepted attributes of a user
     */
    public final static String ALL_ATTRIBUTES = new StringBuffer()
        .append(CompanyName).append(":")
        .append(OrgUnit).append(":")
        .append(InternalUID).append(":")
        .append(DisplayName).append(":")
        .append(ROLE).append(":")
        .append(Email).append(":")
        .append(FirstName).append(":")
        .append(LastName).append(":")
        .append(JobTitle).append(":")
        .append(Country).append(":")
        .append(Language).append(":")
        .append(TimeZone).append(":")
        .append(Currency).append(":")
        .append(Street).append(":")
        .append(City).append(":")
        .append(State).append(":")
        .append(Province).append(":")
        .append(Zip).append(":")
        .append(Telephone).append(":")
        .append(Fax).append(":")
        .append(Password).append(":")
        .append(Name).append(":")
        .append(Status).append(":")
        .append(Warnings).append(":")
        .append(Telephone_ext).append(":")
        .append(Fax_ext).append(":")
        .append(Building).append(":")
        .append(Room).append(":")
        .append(InhousePost).append(":")
        .append(AcademicGrade).append(":")
        .append(IsManager).append(":")
        .append(Floor).append(":")
        .append(Salutation).append(":")
        .append(CompanyID).append(":")
        .append(GROUPDESC).append(":")
        .append(GROUPNAME).append(":")
        .append(USER).append(":")
        .append(GROUP).append(":")
        .append(ROLEDESC).append(":")
        .append(ROLENAME).append(":")
        .append(ACTION).append(":")
        .append(CERT).append(":")
        .append(Department).append(":")
        .append(Mobile).append(":")
        .append(Accessibilitylevel).append(":")
        .append(OrgUnitAttribute)
        .toString();
    
    // these are to set the status of input records after import is done
    public static final String CREATED = "CREATED";
    /**
     * Status values put into each record's map; UPDATE_FAILED is used when an existing principal
     * could not be changed, FAILED when a new one could not be created.
     */
    public static final String FAILED = "FAILED";
    public static final String UPDATED = "UPDATED";
    public static final String UPDATE_FAILED = "UPDATE FAILED";
    /**
     * The record matched an existing principal while overwrite was off, so nothing was changed.
     */
    public static final String EXISTS = "EXISTS";
    public static final String NO_PERMISSION = "NO PERMISSION";
    /**
     * Namespace used for the org unit, building, room, in-house mail, academic title and floor
     * attributes, and the namespace in which export looks for ORGUNIT.
     */
    public static final String UM_NAMESPACE = "UM";
    // ****************************************************************************
    // The attributes of the batch importer class
    // ****************************************************************************
    private String userOrGroup = USER;
    /**
     * Only the first constructor can set this to true; with the second one, records for existing
     * principals always end as EXISTS.
     */
    private boolean overwrite = false;
    private IUser performer;
    /**
     * Set only by the first constructor; it stays null with the second, and createBatchUser treats
     * null as a performer without a company.
     */
    private String performersCompanyId;
    /**
     * Export target written by the writeln helpers; the first constructor leaves it null, and
     * downloadUsersOfCompany then refuses to run.
     */
    private BufferedWriter writer;
    /**
     * Non-null only when export goes into a file; downloadAllUsers then tells this writer where
     * the file is and closes writer when done.
     */
    private BufferedWriter clientwriter = null;
    /**
     * Path of the configured export directory, not of the generated file itself.
     */
    private String filename;
    /**
     * Maps a searched company display name to the Vector of partners found for it; kept for the
     * life of this instance, so each name is searched in the directory at most once.
     */
    private HashMap cachedTPs = new HashMap();
    /**
     * Duration of the last upload in whole seconds, never below 1 once an upload has finished.
     */
    private long lastRunTime = 0;
    /**
     * Restrict which attributes are read when principals are loaded for export; built only by the
     * second constructor.
     */
    private AttributeList DEFAULT_ATTRIBUTES_GROUP_ROLE;
    private AttributeList DEFAULT_ATTRIBUTES_ACCOUNT;
    private AttributeList DEFAULT_ATTRIBUTES_USER;
    private TradingPartnerDirectoryInterface tpd;
    /**
     * Prints messages in the performer's locale; created before the permission check so that the
     * refusal message is already localized.
     */
    private BatchMessagesBean msgs;

    // orgunit strategy mapping parameters
    public final static String orgUnitAdapterKey = "UM_ORGUNIT_ADAPTERID";
    /**
     * Property keys read by isOrgUnitRequired to decide whether a company's users need an org
     * unit.
     */
    public final static String orgUnitSysIdKey = "UM_ORGUNIT_SYSID";
    public final static String orgUnitScopeKey = "UM_ORGUNIT_SCOPE";
    /**
     * Prefix for binary attribute values; the text after it is Base64, decoded on import and
     * produced on export.
     */
    public static final String BINARY = "{BINARY}";
    /**
     * Prefix for certificate values; the text after it is the Base64 certificate body, wrapped in
     * PEM begin and end lines on import.
     */
    public static final String X509 = "{X.509}";
    public static final String EMPTY_STRING = "";
    /**
     * Map a group or role unique ID to the HashSet of user unique IDs to remove from or add to it;
     * createBatchUser fills them and doPrincipalSets drains and clears them.
     */
    private HashMap principalsetToRemoveMap = new HashMap();
    private HashMap principalsetToAddMap = new HashMap();
    /**
     * Read from the properties only by the second constructor; when true, account reads include
     * j_password and export writes the hashed password.
     */
    private boolean mPasswordMigration = false;
    
    /**
     * Dynamic configuration, used to show the configured email pattern when an email address is
     * rejected.
     */
    private static IUMConfiguration mConfiguration = InternalUMFactory.getConfiguration();

    /**
     * Tells whether the section currently being processed contains users
     * @return true/false
     */
    public boolean areUsersBeingImported() {
        // userOrGroup names the section of the record being buffered; lineUploader changes it only
        // after that record has been processed at the next delimiter.
        if (userOrGroup.equals(USER)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looked up from UMFactory on every call instead of being cached in a field.
     */
    private IUserFactory userFactory() {
        return UMFactory.getUserFactory();
    }

    private IUserAccountFactory userAccountFactory() {
        return UMFactory.getUserAccountFactory();
    }

    /**
     * Time needed for the import to finish
     * @return time in seconds.
     */
    public long getLastRunTime() {
        // Only meaningful after lineUploader or EBPLineUploader has finished; before that it stays
        // 0.
        return lastRunTime;
    }

    // ****************************************************************************
    // The constructors of the BatchImporter class
    // ****************************************************************************
    
    /*
     * Constructor
     * @param _performer the performer of the operation
     * @param _overwrite should overwrite an existing user with same display name
     * 
     */
    public Batch(IUser _performer, boolean _overwrite) throws BatchException {

        // Import-only setup: it needs BATCH_ADMIN, keeps the caller's overwrite choice and leaves
        // writer and the attribute lists unset.
        msgs = new BatchMessagesBean(_performer.getLocale());
        if (!UserAdminHelper.hasAccess(_performer, "BATCH_ADMIN")) {
            throw new BatchException(msgs.print(new Message("USER_X_NO_PERMISSION", ((IPrincipal) _performer)
                .getDisplayName())));
        }
        overwrite = _overwrite;
        performer = _performer;
        // The performer's company is used by createBatchUser to decide which companies this
        // performer may assign users to.
        performersCompanyId = _performer.getCompany();
        tpd = TradingPartnerDirectoryCommon.getTPD();
        writer = null;
    }

    /*
     * Constructor 
     * @param _performer the performer of the operation
     * 
     */
    public Batch(IUser _performer, BufferedWriter _writer) throws BatchException {
        // Setup used for export and for import without overwrite; the BATCH_ADMIN check is the
        // same as in the other constructor.
        msgs = new BatchMessagesBean(_performer.getLocale());
        if (!UserAdminHelper.hasAccess(_performer, "BATCH_ADMIN")) {
            throw new BatchException(msgs.print(new Message("USER_X_NO_PERMISSION", ((IPrincipal) _performer)
                .getDisplayName())));
        }
        // Fixed to false here, so an import through an instance built this way never changes
        // existing principals.
        overwrite = false;
        performer = _performer;
        tpd = TradingPartnerDirectoryCommon.getTPD();
        // Read once here; it decides whether j_password is requested when accounts are read and
        // whether downloadUser writes the hashed password.
        mPasswordMigration = mySAPProperties.getBoolean("ume.admin.password.migration", false);

        // Only the unique name is needed when groups and roles are read during export, because
        // that is all downloadUser writes for them.
        DEFAULT_ATTRIBUTES_GROUP_ROLE = new AttributeList(false);
        DEFAULT_ATTRIBUTES_GROUP_ROLE.addAttribute(
            "com.sap.security.core.usermanagement",
            "uniquename",
            1);

        // Account attributes needed for export: logon ID, certificates and, with password
        // migration, the password hash.
        DEFAULT_ATTRIBUTES_ACCOUNT = new AttributeList(false);
        DEFAULT_ATTRIBUTES_ACCOUNT.addAttribute(
            "com.sap.security.core.usermanagement",
            "j_user",
            1);
        if (mPasswordMigration) {
            DEFAULT_ATTRIBUTES_ACCOUNT.addAttribute(
                "com.sap.security.core.usermanagement",
                "j_password",
                1);
        }
        DEFAULT_ATTRIBUTES_ACCOUNT.addAttribute(
            "com.sap.security.core.usermanagement",
            "javax.servlet.request.X509Certificate",
            2);

        // User attributes fetched by downloadAllUsers before each user is handed to downloadUser.
        DEFAULT_ATTRIBUTES_USER = new AttributeList(false);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "j_user",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "$serviceUser$",
            "SERVICEUSER_ATTRIBUTE",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "firstname",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "lastname",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "name",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "salutation",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "title",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "jobtitle",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "company",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "companyid",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "department",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "position",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "currency",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "email",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "telephone",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "mobile",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "fax",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "streetaddress",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "city",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "zip",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "pobox",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "country",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "state",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "dateformat",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "locale",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "timezone",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "accessibilitylevel",
            1);
        DEFAULT_ATTRIBUTES_USER.addAttribute(
            "com.sap.security.core.usermanagement",
            "referenceuser",
            1);
        
        
        // When this property is set, export goes into a new file in that directory and the
        // caller's writer only receives a notice.
        filename = mySAPProperties.get("ume.admin.batch.export_directory");

        if ((null != filename) && (filename.length() > 0)) {
            StringBuffer fn = new StringBuffer();
            java.io.File file = new java.io.File(filename);
            // A missing directory is created with all parent directories; an existing path that is
            // not a directory stops construction with an exception.
            if (!file.exists()) {
                file.mkdirs();
            } else if (!file.isDirectory()) {
                throw new BatchException("export directory does not exist");
            }
            java.io.File newFile = null;
            // Loops until the candidate name does not exist yet; the name carries a timestamp down
            // to milliseconds, and after a collision the thread waits one second before trying
            // again.
            while ((newFile == null) || newFile.exists()) {
                fn.append("batch_export_");
                fn.append(Util.getTimeStampYYYYMMDDHHMMSSMMM());
                fn.append(".txt");
                newFile = new java.io.File(file, fn.toString());
                if (newFile.exists()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException iex) {
                        trace.warningT("Batch(IUser, BufferedWriter)", iex);
                        // ignore
                    }
                }
            }
            // If the file cannot be opened, export falls back to the caller's writer and
            // clientwriter stays null, so the download methods behave as if no directory had been
            // configured.
            try {
                writer = new BufferedWriter(new FileWriter(newFile));
                clientwriter = _writer;
            } catch (IOException ioex) {
                trace.errorT("Batch (IUser _performer, BufferedWriter _writer)",
                    "can't generate file, export as plain text",
                    ioex);
                writer = _writer;
            }
        } else {
            // No export directory configured: lines go straight to the caller's writer.
            writer = _writer;
        }
    }

    /**
     * The company argument is not evaluated, so callers get the same global role factory whichever
     * company they pass.
     */
    private IRoleFactory getRoleFactory(TradingPartnerInterface tp) {
        // the company is ignored, roles always come from the global role factory
        return UMFactory.getRoleFactory();
    }

    /**
     *
     * Method to create / Update users in a batch of lines.
     * creates users, groups and roles as per the Schema
     *
     * [USER]
     * uid=<logon id>
     * org_id=Germany
     * role=role1;role2;role3;
     *
     *
     * [GROUP]
     * gid=Black;
     * user=<logon id>;
     *
     *
     * [ROLE]
     * rid=role1;
     * user=<logon id>;
     *
     * @param reader The BufferedReader.
     * @exception IOException If the reader cannot be read/close
     */
    public Vector lineUploader(BufferedReader reader) throws IOException, BatchException {
        // Reads the input line by line and collects key=value lines into usertemp; each delimiter
        // line, and the end of input, hands the buffered record to createBatchUser,
        // createBatchGroup or createBatchRole according to the section that was in force before
        // that delimiter, then switches to the new section. After the last line, doPrincipalSets
        // applies the queued memberships, the reader is closed and the run time is stored.
        String methodName = "lineUploader";
        // Start time in milliseconds, kept as a double so the elapsed time can be divided and
        // rounded below.
        double startTime = Calendar.getInstance().getTime().getTime();
        String line = "";
        // lineCounter counts every read including blank lines and the final null; userCounter
        // counts delimiter lines plus the end-of-input pass; badLinesCounter counts lines without
        // '=' and lines with unknown keys.
        int lineCounter = 0;
        int userCounter = 0;
        int eqPos = 0;
        String lvalue = "";
        String rvalue = "";
        Vector results = new Vector();
        int badLinesCounter = 0;
        //start by removing the first char represented by 3 bytes EP BB BF; which is added by some editors for UTF-8 files.
        boolean firstLine = true;

        // The record being collected; values are Strings, Vectors or a HashSet depending on the
        // key, as decided in the branches below.
        HashMap usertemp = new HashMap();
        do { //start of reading the line
            // Checked before each read, so the exception comes on the read after the 101st bad
            // line; with exactly 100 bad lines the import still completes.
            if (badLinesCounter > 100) {
                trace.warningT("Batch:lineUpload", "max bad lines exceeded!");
                throw new BatchException(msgs.print(new Message("TOO_MANY_BAD_LINES")));
            }
            // At end of input readLine returns null, and the loop still runs one last pass with
            // null so that the final record is flushed.
            line = reader.readLine();

            if (line != null)
                line = line.trim();

            // Only the first non-empty line is examined; firstLine stays true across blank lines.
            if (line != null && line.length() > 0 && firstLine) {
                String firstChar = new String(new char[] { line.charAt(0) });
                // The byte-order mark (BOM) is used as follows for different Unicode encodings:
                // UTF-8 	EF BB BF
                // UTF-16 	FE FF
                // UTF-32 	00 00 FE FF
                // GB-18030 	84 31 95 33
                byte[] _bytes = new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf };
                // Compares the first character with the UTF-8 byte-order mark decoded from those
                // three bytes, and strips it so the first delimiter is recognised.
                if (firstChar.equalsIgnoreCase(new String(_bytes, "UTF-8"))) {
                    if (trace.beDebug())
                        trace.debugT("lineUploader",
                            "Removing the first char represented by 3 bytes EP BB BF; which is added by some editors for UTF-8 files");
                    line = line.substring(1);
                }
                firstLine = false;
            }

            // the first line has to be one of the delimiters [USER], [GROUP] or [ROLE]
            if (userCounter == 0 && line != null && line.indexOf("[") >= line.indexOf("]")) {
                trace.warningT(
                    "Batch:lineUpload",
                    "File must be in wrong format: should start with one of the following delimeters - [USER], [ROLE] or [GROUP]!");
                throw new BatchException(msgs.print(new Message("NO_USER_DELIMETER")));
            }

            // Counted before blank lines are skipped, so the line numbers in warnings match the
            // line numbers of the input.
            lineCounter++;

            // ignores empty lines
            if (line != null && line.length() == 0) {
                continue;
            }

            // attribute line of the current record
            else if (line != null && line.indexOf("[") >= line.indexOf("]")) {
                // attributes are only collected once a delimiter has been read
                if (userCounter > 0) {
                    // the key value mapping is done here before creating the user/group/role record
                    eqPos = line.indexOf("=");

                    // A line without '=' is dropped with a warning that names its line number and
                    // counts as a bad line.
                    if (eqPos == -1) {
                        addWarning(
                            usertemp,
                            msgs.print(new Message("WARN_INVALID_LINE_NOEQ_X", new Integer(lineCounter).toString())));
                        badLinesCounter++;
                    } else {
                        // The key is everything before the first '=' and the value everything
                        // after it, so "password=a=b" gives key "password" and value "a=b".
                        lvalue = line.substring(0, eqPos).trim();

                        // Plain keys are lowercased so that "UID=" matches "uid"; namespaced keys
                        // keep their case because they name stored attributes.
                        if (lvalue.indexOf(":") == -1) {
                            lvalue = lvalue.toLowerCase();
                        }

                        rvalue = (line.substring(eqPos + 1, line.length())).trim();

                        // unknown keys only produce a warning
                        if (ALL_ATTRIBUTES.indexOf(lvalue) == -1 && (lvalue.indexOf(":") == -1)) {
                            // The check is a substring search in the colon-joined list, so a
                            // fragment such as "org" passes because it occurs inside "org_id";
                            // unknown keys still get stored below and createBatchUser ignores them
                            // with a second warning.
                            Object[] params = { lvalue, new Integer(lineCounter).toString()};
                            addWarning(usertemp, msgs.print(new Message("WARN_UNKNOWN_ATT_X_X", params)));
                            badLinesCounter++;
                        }

                        // namespaced attributes collect their values in a vector
                        if ((lvalue.indexOf(":") != -1)) {
                            // Every occurrence of a namespaced key appends its value, so repeating
                            // the key gives a multi-valued attribute; the record keeps one Vector
                            // per key.
                            Vector attVector = (Vector) usertemp.get(lvalue);
                            if (attVector == null) {
                                Vector newVector = new Vector();
                                newVector.add(rvalue);
                                usertemp.put(lvalue, newVector);
                            } else {
                                attVector.add(rvalue);
                                usertemp.put(lvalue, attVector);
                            }
                        } // meaning concatenating and splitting the found role(s). All roles 
                        // are stored in a vector for further mapping and string concatenating if needed.
                        else if (lvalue.equals(ROLE)) {
                            // Role lists from several role= lines accumulate; StringTokenizer
                            // drops empty tokens and each name is trimmed, so "role=a; b;;c" gives
                            // [a, b, c]. A "role=" line with no names still stores an empty
                            // Vector, and createBatchUser then treats the record as listing no
                            // roles.
                            Vector roleVector = (Vector) usertemp.get(lvalue);
                            if (roleVector == null)
                                roleVector = new Vector();
                            if (rvalue != null) {
                                StringTokenizer rolet = new StringTokenizer(rvalue, ";");
                                while (rolet.hasMoreElements()) {
                                    roleVector.add(((String) rolet.nextElement()).trim());
                                }
                            }
                            usertemp.put(lvalue, roleVector);
                        }

                        // store certificates in vector
                        else if (lvalue.equals(CERT)) {
                            // concatenating for multiple attributes support
                            Vector certVector = (Vector) usertemp.get(lvalue);
                            if (certVector == null)
                                certVector = new Vector();

                            if (rvalue != null) {
                                certVector.add(rvalue);
                                usertemp.put(lvalue, certVector);
                            }
                        } // splitting the found user(s) of a group or role. All users
                        // are stored in a set.
                        else if (
                            lvalue.equals(USER)
                                && ((userOrGroup.equals(GROUP)) || (userOrGroup.equals(ROLE)))) {
                            // Only group and role sections collect users; a HashSet drops
                            // duplicate logon IDs, so "user=a;a;b" keeps a and b once.
                            HashSet userHashSet = (HashSet) usertemp.get(lvalue);
                            if (userHashSet == null)
                                userHashSet = new HashSet();

                            if (rvalue != null) {
                                StringTokenizer rolet = new StringTokenizer(rvalue, ";");
                                while (rolet.hasMoreElements()) {
                                    userHashSet.add(((String) rolet.nextElement()).trim());
                                }
                            }
                            usertemp.put(lvalue, userHashSet);
                        } // meaning concatenating and splitting the found group(s). All groups
                        // are stored in a vector for further mapping and string concatenating if needed.
                        else if (lvalue.equals(GROUP)) {
                            // Group names are kept in a Vector in file order, duplicates included.
                            Vector groupVector = (Vector) usertemp.get(lvalue);
                            if (groupVector == null)
                                groupVector = new Vector();
                            if (rvalue != null) {
                                StringTokenizer groupt = new StringTokenizer(rvalue, ";");
                                while (groupt.hasMoreElements()) {
                                    groupVector.add(((String) groupt.nextElement()).trim());
                                }
                            }
                            usertemp.put(lvalue, groupVector);
                        } 
                        else if (lvalue.equals(ACTION) && userOrGroup.equals(ROLE)) {
                            // Actions are only collected in role sections; in any other section an
                            // action line falls through to the plain-string branches below.
                            Vector actionVector = (Vector) usertemp.get(lvalue);
                            if (actionVector == null)
                                actionVector = new Vector();
                            if (rvalue != null) {
                                StringTokenizer actiont = new StringTokenizer(rvalue, ";");
                                while (actiont.hasMoreElements()) {
                                    actionVector.add(((String) actiont.nextElement()).trim());
                                }
                            }
                            usertemp.put(lvalue, actionVector);
                        } 
                        else if (rvalue.length() > 0) {
                            // For all other keys a later line replaces an earlier one; an empty
                            // value is stored as null, which keeps the key present for containsKey
                            // while get returns null.
                            usertemp.put(lvalue, rvalue);
                        } else {
                            usertemp.put(lvalue, null);
                        }
                    }
                }
            } else {
                // a delimiter line or the end of input: sets the type of the following
                // records and processes the previous one
                // the buffered record belongs to the section before this delimiter
                String nextType = userOrGroup;
                // At end of input line is null, so nextType stays unchanged and only the buffered
                // record is flushed.
                if (line != null) {
                    // Any other bracketed line aborts the whole import; the line is HTML-escaped
                    // before it goes into the message.
                    if (line.trim().equalsIgnoreCase(USER_DELIMITER)) {
                        nextType = USER;
                    } else if (line.trim().equalsIgnoreCase(GROUP_DELIMITER)) {
                        nextType = GROUP;
                    } else if (line.trim().equalsIgnoreCase(ROLE_DELIMITER)) {
                        nextType = ROLE;
                    } else {
                        throw new BatchException(
                            msgs.print(new Message("DELIMETER_X_NOT_SUPPORTED", StringUtils.escapeToHTML(line))));
                    }
                }

                // Counts each flush point, which also lifts the header check above once the first
                // delimiter has been seen.
                userCounter++;
                // add the record if the line buffer contains a previous one

                if (usertemp.size() >= 1) {

                    // Any exception from the create methods only fails this record: Status becomes
                    // FAILED, the message is appended as a warning and reading goes on with the
                    // next record.
                    try {
                        if (userOrGroup.equals(USER))
                            createBatchUser(usertemp, false);
                        else if (userOrGroup.equals(GROUP)) {
                            createBatchGroup(usertemp);
                        } else {
                            createBatchRole(usertemp);
                        }
                    } catch (Exception e) {
                        usertemp.put(Status, FAILED);
                        StringWriter sw = new StringWriter();
                        PrintWriter pwr = new PrintWriter(sw);
                        trace.infoT(methodName, e);
                        pwr.flush();
                        pwr.close();
                        trace.warningT(methodName, sw.getBuffer().toString());
                        addWarning(usertemp, msgs.print(new Message("ERROR_X", e.getMessage())));
                    }
                    // Failed records are kept too, so results has one map per processed record in
                    // input order.
                    results.add(usertemp);
                    usertemp = new HashMap();

                }
                // The type switches only after the buffered record has been handled; for example,
                // the user lines before a "[GROUP]" header are still created as a user, and only
                // the lines after it are read as a group.
                userOrGroup = nextType;

            }

        } while (line != null); //end of reading the lines
        // do principal sets (groups and roles)
        doPrincipalSets(results);

        // Memberships have already been applied above, so every user record has its UniqueUserID
        // before any membership warnings are attached.
        reader.close();
        // Elapsed milliseconds divided by 1000 and rounded, so 1499 ms gives 1 and 400 ms gives 0,
        // which is raised to 1.
        lastRunTime = Math.round((Calendar.getInstance().getTime().getTime() - startTime) / 1000);
        if (lastRunTime == 0) {
            lastRunTime = 1;
        }
        if ((lineCounter > 0) && (userCounter == 0)) {
            trace.warningT("Batch:lineUpload", "No (valid) user data found, file might be in wrong format");
            throw new BatchException(msgs.print(new Message("NO_VALID_DATA")));
        }

        // A Vector of HashMaps, each holding the record's input values plus Status, Warnings and,
        // for committed users, UniqueUserID.
        return results;
    }

    /**
 * Method to upload a list of users in the EBP format.
 * Every line describes one user, the fields are separated by ';' in this order:
 *
 * uid;last_name;org_unit;email_address;country;first_name;telephone;telephone extension;fax;fax extension;building;room;inHouseMail;academicTitle;salutation;isManager;role;floor
 *
 *
 * @param reader The BufferedReader.
 * @param mapRoles map the EBP roles to SRM roles
 * @exception IOException If the reader cannot be read/close
 */
    public Vector EBPLineUploader(BufferedReader reader, boolean mapRoles)
        throws IOException, BatchException, TpdException {
        // Each non-empty line is one user whose fields are assigned by position; the performer's
        // company is filled in as org_id, each record is created at once through createBatchUser,
        // and memberships are applied after the last line.
        double startTime = Calendar.getInstance().getTime().getTime();
        String line = "";
        int lineCounter = 0;
        // Starts at -1 and is raised for every line read, blank ones included.
        int userCounter = -1;
        Vector results = new Vector();
        HashMap usertemp = new HashMap();
        // Only the first record is seeded with an empty warnings entry; later maps get one from
        // createBatchUser once it passes its early checks.
        usertemp.put("warnings", "");
        // The performer's company is resolved once per upload and reused for every line, both for
        // role mapping and as the org_id value.
        TradingPartnerInterface companyOfPerformer =
            tpd.getPartner(PartnerID.instantiatePartnerID(performer.getCompany()));

        while ((line = reader.readLine()) != null) {
            lineCounter++;
            userCounter++;

            line = line.trim();

            // ignores empty lines
            if (line.length() == 0) {
                continue;
            }

            // the position of a field in the line defines its attribute
            StringTokenizer t = new StringTokenizer(line, ";", true);
            // With returnDelims set, every ';' is a token of its own and raises the field number,
            // so empty fields keep positions: "jdoe;;Sales" gives uid=jdoe, leaves field 2 unset
            // and puts Sales into org_unit.
            int counter = 1;
            while (t.hasMoreTokens()) {
                String value = t.nextToken();
                if (value.equals(";")) {
                    counter++;
                } else {
                    switch (counter) {
                        case 1 :
                            // Field 1 is the logon ID, which createBatchUser requires.
                            usertemp.put("uid", value);
                            break;
                        case 2 :
                            usertemp.put("last_name", value);
                            break;
                        case 3 :
                            usertemp.put("org_unit", value);
                            break;
                        case 4 :
                            usertemp.put("email_address", value);
                            break;
                        case 5 :
                            usertemp.put("country", value);
                            break;
                        case 6 :
                            usertemp.put("first_name", value);
                            break;
                        case 7 :
                            usertemp.put("telephone", value);
                            break;
                        case 8 :
                            // The extension is appended to the telephone number without a
                            // separator, so telephone "555" and extension "12" give "55512"; an
                            // extension without a number becomes the whole number.
                            String ph = (String) usertemp.get("telephone");
                            if (ph == null)
                                ph = EMPTY_STRING;
                            usertemp.put("telephone", ph + value);
                            break;
                        case 9 :
                            usertemp.put("fax", value);
                            break;
                        case 10 :
                            // Same joining as for the telephone: the fax extension is appended
                            // directly to the fax number.
                            String f = (String) usertemp.get("fax");
                            if (f == null)
                                f = EMPTY_STRING;
                            usertemp.put("fax", f + value);
                            break;
                        case 11 :
                            usertemp.put("building", value);
                            break;
                        case 12 :
                            usertemp.put("room", value);
                            break;
                        case 13 :
                            usertemp.put("inHouseMail", value);
                            break;
                        case 14 :
                            usertemp.put("academicTitle", value);
                            break;
                        case 15 :
                            usertemp.put("salutation", value);
                            break;
                        case 16 :
                            usertemp.put("isManager", value);
                            break;
                        case 17 :
                            // Field 17 is a single role; with mapRoles it is sent through
                            // RoleUtils.heuristicActionsToRolesMapper for the performer's company,
                            // and each mapped role contributes its display name.
                            Vector roles = new Vector();
                            if (mapRoles == false) {
                                roles.add(value);
                            } else {
                                // use the "special" SRM role mapping algorithm
                                Vector v = new Vector();
                                v.add(value);
                                try {
                                    Iterator SRMRoles =
                                        RoleUtils.heuristicActionsToRolesMapper(
                                            v.iterator(),
                                            companyOfPerformer,
                                            false);
                                    while (SRMRoles.hasNext()) {
                                        roles.add(((IRole) SRMRoles.next()).getDisplayName());
                                    }
                                } catch (Exception e) {
                                    // If mapping fails, the raw value is kept with a localized
                                    // note appended, so the record still carries a role entry.
                                    trace.debugT("EBPLineUploader", e);
                                    roles.add(value + " " + msgs.print(new Message("ROLE_CANT_BE_MAPPED")));
                                }
                            }
                            usertemp.put("role", roles);
                            break;
                        case 18 :
                            usertemp.put("floor", value);
                            break;
                        default :
                            break;
                    }
                }
            }
            // Set after the fields because no position maps to org_id; createBatchUser then
            // resolves the company by this display name.
            if (companyOfPerformer != null) {
                usertemp.put("org_id", companyOfPerformer.getDisplayName());
            }
            // counter stays 1 when the line has no ';' at all, and that aborts the whole upload
            // instead of failing only this record; for example a line "jdoe" alone stops the
            // import.
            if (counter < 2) {
                throw new BatchException(msgs.print(new Message("EBP_WRONG_FORMAT")));
            }
            // Created immediately per line; an exception only fails this record.
            try {
                createBatchUser(usertemp, true);
            } catch (Exception e) {
                // Unlike lineUploader, the status stored here is the localized text for FAILED
                // rather than the FAILED constant.
                usertemp.put(Status, msgs.print(new Message("FAILED")));
                StringWriter sw = new StringWriter();
                PrintWriter pwr = new PrintWriter(sw);
                trace.infoT("createBatchUser", e);
                pwr.flush();
                pwr.close();
                trace.warningT("EBPLineUploader", sw.getBuffer().toString());
                // The warning carries the line number so the failing input line can be found.
                Object[] params = { e.getMessage(), new Integer(lineCounter).toString()};
                Message msgg = new Message("ERROR_X_AT_LINE_X", params);
                String sss = msgs.print(msgg);
                addWarning(usertemp, sss);
            }
            results.add(usertemp);
            usertemp = new HashMap();

        }
        // do principal sets (the mapped roles)
        doPrincipalSets(results);
        HashMap tempmap = new HashMap();

        /* collect the user records for the trace */
        String records = EMPTY_STRING;
        // Builds a text dump of all records for the debug trace; role values and namespaced keys
        // are Vectors and are printed with toString.
        if (results != null) {
            for (int j = 0; j < results.size(); j++) {
                String record = EMPTY_STRING;
                tempmap = (HashMap) results.elementAt(j);
                Iterator keys = tempmap.keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Passwords are never written to the trace; a placeholder stands in for the
                    // value.
                    if (key.equals(Password)) {
                        record = record + " " + key + " = " + "pwd n/a in trace";
                        continue;
                    }
                    if (!key.equals(ROLE) && key.indexOf(":") == -1)
                        record = record + " " + key + "=" + (String) tempmap.get(key);
                    else
                        record = record + " " + key + "=" + ((Vector) tempmap.get(key)).toString();
                }
                records = records + record + "\n\n";
            }
        }
        // The dump is only traced at debug level.
        trace.debugT("<<<<<<<<<<<<<<<<<<<<<<<<<<Batch protocol>>>>>>>>>>>>>>>>>>>>>>>>>>", "");
        trace.debugT("Batch user records: ", records);
        reader.close();
        // Same rounding as in lineUploader: whole seconds, at least 1.
        lastRunTime = Math.round((Calendar.getInstance().getTime().getTime() - startTime) / 1000);
        if (lastRunTime == 0) {
            lastRunTime = 1;
        }
        return results;
    }

    /**
     * Method to create Users
     * @param  hashUser HashMap containing the user attributes
     * @param ebp whether the record comes from the EBP format (not evaluated)
     */
    private void createBatchUser(HashMap hashUser, boolean ebp) throws BatchException, UMException, TpdException {
        // Validates the uid, finds or creates the user, checks which company the performer may
        // assign, copies every attribute, commits, then writes user mappings, certificates and the
        // password to the account, sends a notification and queues role and group changes. Every
        // early return leaves a Status and a warning in hashUser; exceptions propagate to the
        // upload methods, which mark the record FAILED.
        String methodName = "createBatchUser";

        // The uid is mandatory; a missing or empty one throws before anything is looked up.
        String dispName = (String) hashUser.get(DisplayName);

        if (null == dispName || dispName.length() == 0) {
            throw new BatchException(msgs.print(new Message("UID_EMPTY")));
        }

        IUserMaint user = null;
        String password = null;
        String createdOrUpdated = " created ";
        IUserAccount ua = null;
        String value = null;

        // required initializations for the group role roleset
        IRoleFactory rf = getRoleFactory(null);
        IGroupFactory gf = UMFactory.getGroupFactory();

        // Unique names collected while the attribute loop validates role and group keys; after the
        // commit they are turned into unique IDs and compared with the current memberships.
        Vector roleSet = new Vector();
        Vector groupSet = new Vector();

        // check if user exist
        boolean exists = true;
        // Maps a system alias to the logon data collected from $usermapping$ keys; written only
        // after the user has been committed.
        HashMap umaps = new HashMap();
        boolean isServiceUser = false;
        // Only the first value of the service-user key counts, and it must equal IS_SERVICEUSER
        // ignoring case.
        Vector serviceUserValues = (Vector) hashUser.get(ServiceUserNSA);
        String serviceUserValue = null;
        if (serviceUserValues != null && serviceUserValues.size() > 0) {
            serviceUserValue = (String) serviceUserValues.get(0);
        }
        if (serviceUserValue != null && "IS_SERVICEUSER".equalsIgnoreCase(serviceUserValue)) {
            isServiceUser = true;
        }
        
        String uniqueIDOfUser = null;
        try {
            // Looks up the user by exact unique name.
            IUserSearchFilter usf = userFactory().getUserSearchFilter();
            usf.setUniqueName(dispName, ISearchAttribute.EQUALS_OPERATOR, false);
            ISearchResult sr = userFactory().searchUsers(usf);
            // Exactly one hit counts as existing; zero hits, or more than one, take the create
            // path below.
            exists = (sr.size() == 1) ? true : false;
            if (exists) {
                // The search result is read as an Iterator to get the single unique ID.
                uniqueIDOfUser = (String) ((Iterator) sr).next();
            }
        } catch (UMException nsue) {
            //fine, user doesn't exist
            trace.debugT(methodName, nsue);
            exists = false;
        }

        // without a company in the record the performer needs special permissions
        if ((!hashUser.containsKey(CompanyName)) && (!hashUser.containsKey(CompanyID))) {
            // Without company keys the performer needs BATCH_ADMIN when it has no company, and
            // MANAGE_ALL_COMPANIES when it has one. With the second constructor
            // performersCompanyId is null, so only the first check applies.
            if (performersCompanyId == null) {
                // company not specified and calling user not member of anyone - check if he has
                // BATCH_ADMIN permission
                if (!UserAdminHelper.hasAccess(performer, "BATCH_ADMIN")) {
                    hashUser.put(Status, NO_PERMISSION);
                    addWarning(
                        hashUser,
                        msgs.print(new Message("INDIV_USER_NO_PERMISSION", ((IPrincipal) performer).getDisplayName())));
                    return;
                }
            } else {
                // company not specified but the performer belongs to one - check if he has
                // MANAGE_ALL_COMPANIES permission
                if (!UserAdminHelper.hasAccess(performer, "MANAGE_ALL_COMPANIES")) {
                    hashUser.put(Status, NO_PERMISSION);
                    Object[] params = { ((IPrincipal) performer).getDisplayName(), performer.getCompany()};
                    addWarning(hashUser, msgs.print(new Message("USER_X_OF_COMP_X_NO_IND_PERMISS", params)));
                    return;
                }
            }
        }

        /**
         * check if the user is to be update.
         */
        try {
            // check if the overwrite flag is true
            if (exists) {
                // The unique ID from the search is used when present; otherwise the user is looked
                // up again by unique name.
                if (uniqueIDOfUser != null) {
                    user = userFactory().getMutableUser(uniqueIDOfUser);
                } else {
                    user =
                        userFactory().getMutableUser(((IPrincipal) userFactory().getUserByUniqueName(dispName))
                            .getUniqueID());
                }

                // Without overwrite an existing user is left untouched and the record ends as
                // EXISTS.
                if (!overwrite) {
                    hashUser.put(Status, EXISTS);
                    createdOrUpdated = " updated ";
                    return;
                }

                createdOrUpdated = " updated ";
            } else if (isServiceUser) {
                // the service user and its account are created without commit
                ServiceUserFactory suf = (ServiceUserFactory) UMFactory.getServiceUserFactory();
                // The service user and its account are built without commit and are committed
                // together with commitUser after the attribute loop.
                user = suf.createServiceUserNoCommit(dispName, true);
                ua = suf.createServiceUserAccountNoCommit(dispName, true);   
            } else {
                // get an instance of user
                user = userFactory().newUser(dispName);
                String fn = (String) hashUser.get(FirstName);
                String ln = (String) hashUser.get(LastName);

                // the last name is mandatory for a new user
                if (ln == null) {
                    hashUser.put(Status, FAILED);
                    addWarning(hashUser, msgs.print(new Message("FIRSTNAME_ANDOR_LASTNAME_MISSING")));
                    return;
                } else {
                    user.setLastName(ln);
                }
                if (fn != null) {
                    user.setFirstName(fn);
                }
            }
        } catch (UMException e) {
            // Traced and rethrown, so the calling upload marks the record FAILED.
            trace.debugT(methodName, e);
            throw e;
        }

        // Ensures the warnings entry exists; the attribute loop below skips this key.
        if (!hashUser.containsKey(Warnings)) {
            hashUser.put(Warnings, EMPTY_STRING);
        }

        String companyDisplayName = null;
        String companyUniqueID = null;
        // Service users may not carry a password, company unique ID or company name; the first one
        // found fails the record before the user is committed.
        if(isServiceUser){
            /* a user flagged as service user can't have password, company, company unique ID */
            password = (String)hashUser.get(Password);
            if (password != null && password.length() > 0) {
                hashUser.put(Status, FAILED);
                addWarning(
                    hashUser,
                    msgs.print(
                        new Message("ERROR_SU_ATTR_NOT_ALLOWED", Password)));
                return;
            }
            companyDisplayName = (String)hashUser.get(CompanyName);
            companyUniqueID = (String)hashUser.get(CompanyID);
            
            // Any value stored for the company unique ID key fails a service user record here.
            if (companyUniqueID != null && companyUniqueID.length() >= 0) {
                hashUser.put(Status, FAILED);
                addWarning(
                    hashUser,  
                    msgs.print(
                        new Message("ERROR_SU_ATTR_NOT_ALLOWED", CompanyID)));
                return;
            }
            if (companyDisplayName != null && companyDisplayName.length() > 0) {
                hashUser.put(Status, FAILED);
                addWarning(
                    hashUser,  
                    msgs.print(
                        new Message("ERROR_SU_ATTR_NOT_ALLOWED", CompanyName)));
                return;
            }
        }
        // A non-blank company unique ID is looked up in the trading partner directory, and the
        // performer's right to assign that company is checked.
        String cid = (String) hashUser.get("org_unique_id");
        if (cid != null && !cid.trim().equals(EMPTY_STRING)) {
            addWarning(hashUser, msgs.print(new Message("COMPANY_ID_X_SPECIFIED", cid)));
            try {
                // if company was specified against the user
                PartnerID pi = PartnerID.instantiatePartnerID(cid);
                TradingPartnerInterface company = tpd.getPartner(pi);

                // MANAGE_ALL_COMPANIES allows any company; otherwise the performer must belong to
                // exactly this company ID, and a performer without a company is refused.
                if (UserAdminHelper.hasAccess(performer, "MANAGE_ALL_COMPANIES")) {
                    addWarning(
                        hashUser,
                        msgs.print(new Message("USER_X_HAS_GLOBAL_PERM", ((IPrincipal) performer).getDisplayName())));
                } else {
                    if (performersCompanyId == null) {
                        hashUser.put(Status, NO_PERMISSION);
                        addWarning(
                            hashUser,
                            msgs.print(
                                new Message("INDUSER_X_NOT_BATCH_ADMIN", ((IPrincipal) performer).getDisplayName())));
                        return;
                    } else if (!performersCompanyId.equals(cid)) {
                        hashUser.put(Status, NO_PERMISSION);
                        Object[] params = {
                            ((IPrincipal) performer).getDisplayName(),
                            company.getDisplayName()};
                        addWarning(hashUser, msgs.print(new Message("USER_X_NEITHER_CLOBAL_NOR_X", params)));
                        return;
                    } else {
                        Object[] params = {
                            ((IPrincipal) performer).getDisplayName(),
                            company.getDisplayName()};
                        addWarning(hashUser, msgs.print(new Message("USER_X_MEMBER_OF_COMP_X", params)));
                    }
                }

                // A partner without a display name counts as not found; whether the status becomes
                // FAILED or UPDATE_FAILED depends on whether the user already existed.
                if (company.getDisplayName() == null) {
                    company = null;
                    if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                        hashUser.put(Status, UPDATE_FAILED);
                    else
                        hashUser.put(Status, FAILED);

                    addWarning(hashUser, msgs.print(new Message("COMPANY_ID_X_NOT_FOUND", cid)));
                    cid = null;
                    return;
                }

                // If org_id is also given it must equal the found company's display name exactly,
                // case included; a mismatch fails the record.
                String compname = (String) hashUser.get("org_id");

                // comp name
                if (compname != null && compname.trim().length() > 0 && !compname.equals(company.getDisplayName())) {
                    if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                        hashUser.put(Status, UPDATE_FAILED);

                    else
                        hashUser.put(Status, FAILED);
                    Object[] args = { company.getDisplayName(), compname };
                    addWarning(hashUser, msgs.print(new Message("COMPANY_ID_X_NAME_NOMATCH_X", args)));
                    return;
                }
              
                // The org unit must be present exactly when the company is in the configured
                // scope; an empty value counts as missing. For example, a company in scope with
                // "org_unit=" ends with ORGUNIT_REQUIRED_FOR_X.
                boolean orgUnitNeeded = isOrgUnitRequired(company);
                String orgunit = (String) hashUser.get("org_unit");
                if (orgunit != null && orgunit.length() == 0) {
                    orgunit = null;
                }

                if (orgUnitNeeded && orgunit == null) { //org unit is needed

                    throw new BatchException(msgs.print(new Message("ORGUNIT_REQUIRED_FOR_X", company.getDisplayName())));
                }

                if (!orgUnitNeeded && orgunit != null) {
                    throw new BatchException(
                        msgs.print(new Message("ORGUNIT_DISALLOWED_FOR_X", company.getDisplayName())));
                }

                // The company is stored on the user as the partner ID string.
                user.setCompany(company.getPartnerID().toString());
                rf = getRoleFactory(company);
            } catch (TpdException tpde) {
                // Directory errors are wrapped in a BatchException, which fails the record in the
                // caller.
                trace.debugT(methodName, tpde);
                throw new BatchException("Problem with trading partner: " + tpde.getMessage());
            }
        } else {
            // A blank company ID is treated as absent so that the company name path below can run.
            cid = null;
        }

        // The company name is used only when no company ID was processed; a name that matches no
        // partner, or several, fails the record.
        String cname = (String) hashUser.get("org_id");
        if (cname != null && cname.length() > 0 && cid == null) {
            // if company was specified against the user and company id was not specified
            addWarning(hashUser, msgs.print(new Message("COMPANY_NAME_X_SPECIFIED", cname)));
            try {
                // Results are cached per name, and a case-insensitive exact match reduces the
                // result to that one partner.
                Enumeration partnersEnum = getPartners(cname);
                TradingPartnerInterface company = null;
                if (partnersEnum == null || !partnersEnum.hasMoreElements()) {
                    if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                        hashUser.put(Status, UPDATE_FAILED);
                    else
                        hashUser.put(Status, FAILED);
                    addWarning(hashUser, msgs.print(new Message("COMPANY_X_NOT_FOUND", cname)));
                    return;
                }
                // as we have checked before we can be sure here that there is at least
                // one partner in the Enumeration
                company = (TradingPartnerInterface) partnersEnum.nextElement();
                user.setCompany(company.getPartnerID().toString());
                rf = getRoleFactory(company);
                if (partnersEnum.hasMoreElements()) {
                    if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                        hashUser.put(Status, UPDATE_FAILED);
                    else
                        hashUser.put(Status, FAILED);
                    addWarning(hashUser, msgs.print(new Message("COMPANY_X_AMBIGUOUS", cname)));
                    return;
                }

                // Same permission rules as for the company ID path, comparing the performer's
                // company with the partner ID string.
                if (UserAdminHelper.hasAccess(performer, "MANAGE_ALL_COMPANIES")) {
                    addWarning(
                        hashUser,
                        msgs.print(new Message("USER_X_HAS_GLOBAL_PERM", ((IPrincipal) performer).getDisplayName())));
                } else {
                    if (performersCompanyId == null) {
                        hashUser.put(Status, NO_PERMISSION);
                        addWarning(
                            hashUser,
                            msgs.print(
                                new Message("INDUSER_X_NOT_BATCH_ADMIN", ((IPrincipal) performer).getDisplayName())));
                        return;
                    } else if (!performersCompanyId.equals(company.getPartnerID().toString())) {
                        hashUser.put(Status, NO_PERMISSION);
                        Object[] params = {
                            ((IPrincipal) performer).getDisplayName(),
                            company.getDisplayName()};
                        addWarning(hashUser, msgs.print(new Message("USER_X_NEITHER_CLOBAL_NOR_X", params)));
                        return;
                    } else {
                        Object[] params = {
                            ((IPrincipal) performer).getDisplayName(),
                            company.getDisplayName()};
                        addWarning(hashUser, msgs.print(new Message("USER_X_MEMBER_OF_COMP_X", params)));
                    }
                }

                // Same org unit rule as for the company ID path.
                boolean orgUnitNeeded = isOrgUnitRequired(company);
                String orgunit = (String) hashUser.get("org_unit");
                if (orgunit != null && orgunit.length() == 0) {
                    orgunit = null;
                }
                if (orgUnitNeeded && orgunit == null) { //org unit is needed

                    throw new BatchException(msgs.print(new Message("ORGUNIT_REQUIRED_FOR_X", company.getDisplayName())));
                }

                if (!orgUnitNeeded && orgunit != null) {
                    throw new BatchException(
                        msgs.print(new Message("ORGUNIT_DISALLOWED_FOR_X", company.getDisplayName())));
                }
            } catch (TpdException tpde) {
                trace.debugT(methodName, tpde);
                throw new BatchException("Problem with trading partner: " + tpde.getMessage());
            }
        }

        // With the company concept enabled and no company in the record, the user's company is set
        // to the empty string, which for an existing user also replaces its current company.
        if (cid == null && cname == null && CompanyWrapper.isCompanyConceptEnabled()) {
            user.setCompany(EMPTY_STRING);
        }

        // walk through all the attributes of the user
        Iterator keys = hashUser.keySet().iterator();
        // Each key is handled by one branch that ends in continue; a key that matches none gets a
        // warning. HashMap order is not fixed, so an early return from a later branch can follow
        // setter calls that already ran; those changes stay uncommitted because the commit comes
        // after the loop.
        while (keys.hasNext()) {
            String key = (String) keys.next();

            // Only the first value of the namespaced org unit key is stored.
            if (key.equalsIgnoreCase(NamespaceAndOrgUnit)) {
                Vector ou = (Vector) hashUser.get(key);
                if (ou != null && ou.size() > 0) {
                    ((IPrincipalMaint) user).setAttribute(
                        "com.sap.security.core.usermanagement",
                        "orgunit",
                        new String[] { (String) ou.get(0)});
                }
                continue;
            }
            // The plain org_unit value goes into the UM namespace as ORGUNIT.
            if (key.equalsIgnoreCase(OrgUnit)) {
                String[] ou = { (String) hashUser.get(key)};
                ((IPrincipalMaint) user).setAttribute(UM_NAMESPACE, "ORGUNIT", ou);
                continue;
            }
            
            // Emails longer than 70 characters are cut to their first 69, so a 75-character
            // address keeps 69. When setEmail rejects the value, a warning quoting the configured
            // pattern is added and the user is still saved without it.
            if (key.equalsIgnoreCase(Email)) {
                value = (String) hashUser.get(key);
                if (value != null && value.length() > 70) {
                    value = value.substring(0, 69);
                }
                
                if( ! user.setEmail(value)) {
                    String warningMessage = 
                        UMFactory.getSecurityPolicy().getLocalizedMessage(performer.getLocale(),
                            "EMAIL_DOES_NOT_MATCH_PATTERN");
                    String pattern = mConfiguration.getStringDynamic("ume.users.email_pattern", "*");
                    addWarning(hashUser, MessageFormat.format(warningMessage, pattern));
                    if(trace.beWarning()) {
                        trace.warningT(methodName, "email: " 
                            + value + " does not match the pattern defined in "  
                                + "ume.users.email_pattern = " + pattern + " and won't be persisted.");
                    }
                }
                continue;
            }

            // The uid and company keys were handled above, and the internal UID is not applied.
            if (key.equalsIgnoreCase(DisplayName) || key.equalsIgnoreCase(CompanyName) || key.equalsIgnoreCase(CompanyID) || key.equalsIgnoreCase(InternalUID)) {
                //already set do nothing.
                continue;
            }
            // Names longer than 30 characters keep their first 29; a 35-character first name keeps
            // 29.
            if (key.equalsIgnoreCase(FirstName)) {
                value = (String) hashUser.get(key);
                if (value != null && value.length() > 30) {
                    value = value.substring(0, 29);
                }
                user.setFirstName(value);
                continue;
            }
            if (key.equalsIgnoreCase(LastName)) {
                value = (String) hashUser.get(key);
                if (value != null && value.length() > 30) {
                    value = value.substring(0, 29);
                }
                user.setLastName(value);
                continue;
            }
            // Job titles longer than 20 characters keep their first 19.
            if (key.equalsIgnoreCase(JobTitle)) {
                value = (String) hashUser.get(key);
                if (value != null && value.length() > 20) {
                    value = value.substring(0, 19);
                }
                user.setJobTitle(value);
                continue;
            }
            // Countries longer than 30 characters keep their first 29.
            if (key.equalsIgnoreCase(Country)) {
                value = (String) hashUser.get(key);
                if (value != null && value.length() > 30) {
                    value = value.substring(0, 29);
                }
                user.setCountry(value);
                continue;
            }
            if (key.equalsIgnoreCase(Language)) {
                // The language string is turned into a Locale by LocaleString.
                user.setLocale(LocaleString.getLocaleFromString((String) hashUser.get(key)));
                continue;
            }
            // java.util.TimeZone.getTimeZone returns GMT for an ID it does not know, so an unknown
            // value gives GMT; a key without a value sets a null time zone.
            if (key.equalsIgnoreCase(TimeZone)) {
                value = (String) hashUser.get(key);
                java.util.TimeZone tz = null;
                if (value != null) {
                    tz = java.util.TimeZone.getTimeZone(value);
                }
                user.setTimeZone(tz);
                continue;
            }

            // Currency values longer than 20 characters keep their first 19.
            if (key.equalsIgnoreCase(Currency)) {
                value = (String) hashUser.get(key);
                if (value != null && value.length() > 20) {
                    value = value.substring(0, 19);
                }
                user.setCurrency(value);
                continue;
            }
            // Streets longer than 60 characters keep their first 59.
            if (key.equalsIgnoreCase(Street)) {
                value = (String) hashUser.get(key);
                if (value != null && value.length() > 60) {
                    value = value.substring(0, 59);
                }
                user.setStreet(value);
                continue;
            }

            if (key.equalsIgnoreCase(City)) {
                value = (String) hashUser.get(key);
                if (value != null && value.length() > 30) {
                    value = value.substring(0, 29);
                }
                user.setCity(value);
                continue;
            }

            // States longer than 20 characters keep their first 19.
            if (key.equalsIgnoreCase(State)) {
                String state = (String) hashUser.get(key);
                if (state != null && state.length() > 20) {
                    state = state.substring(0, 19);
                }
                user.setState(state);
                continue;
            }

            // Province is accepted by the parser but has no user field to go to.
            if (key.equalsIgnoreCase(Province)) {
                //ignore this case as there is no such attribute for user
                continue;
            }
            // Zip codes longer than 15 characters keep their first 14.
            if (key.equalsIgnoreCase(Zip)) {
                value = (String) hashUser.get(key);
                if (value != null && value.length() > 15) {
                    value = value.substring(0, 14);
                }
                user.setZip(value);
                continue;
            }
            // Telephone numbers longer than 40 characters keep their first 39; after
            // EBPLineUploader the value already includes the extension.
            if (key.equalsIgnoreCase(Telephone)) {
                String phone = (String) hashUser.get(key);
                if (phone != null && phone.length() > 40) {
                    phone = phone.substring(0, 39);
                }
                user.setTelephone(phone);
                continue;
            }
            // Fax numbers longer than 40 characters keep their first 39.
            if (key.equalsIgnoreCase(Fax)) {
                String fax = (String) hashUser.get(key);
                if (fax != null && fax.length() > 40) {
                    fax = fax.substring(0, 39);
                }
                user.setFax(fax);
                continue;
            }
            if (key.equalsIgnoreCase(Mobile)) {
                user.setCellPhone((String) hashUser.get(key));
                continue;
            }
            if (key.equalsIgnoreCase(Department)) {
                user.setDepartment((String) hashUser.get(key));
                continue;
            }
            if (key.equalsIgnoreCase(Name)) {
                //ignore
                continue;
            }
            if (key.equalsIgnoreCase(Title)) {
                user.setTitle((String) hashUser.get(key));
                continue;
            }
            // A value that is not an integer, or no value at all, throws NumberFormatException,
            // which only leaves the accessibility level unset.
            if (key.equalsIgnoreCase(Accessibilitylevel)) {
                try {
                    int al = (new Integer((String) hashUser.get(key))).intValue();
                    user.setAccessibilityLevel(al);
                } catch (NumberFormatException ex) {
                    if (trace.beDebug()) {
                        trace.debugT(methodName, ex);
                        trace.debugT(methodName, "accessibility is not set due to " + ex.getMessage());
                    }
                }
                continue;
            }
            if (key.equalsIgnoreCase(Warnings)) {
                //ignore
                continue;
            }

            // The service-user attribute is only written when overwrite is on, and then on both
            // the user and its account; a null value clears it on both.
            if (key.equalsIgnoreCase(ServiceUserNSA)){
                // the service user attribute is only written when overwrite is set
                if (!overwrite){
                    continue;
                }
                ua = getUserAccount(dispName, user, createdOrUpdated);                
                if (serviceUserValue == null) {
                    ((IPrincipalMaint)user).setAttribute("$serviceUser$", 
                        "SERVICEUSER_ATTRIBUTE",
                        null);
                    ((IPrincipalMaint)ua).setAttribute("$serviceUser$", 
                        "SERVICEUSER_ATTRIBUTE",
                        null);
                } else {
                    ((IPrincipalMaint)user).setAttribute("$serviceUser$", 
                        "SERVICEUSER_ATTRIBUTE",
                        new String[]{serviceUserValue});
                    ((IPrincipalMaint)ua).setAttribute("$serviceUser$", 
                        "SERVICEUSER_ATTRIBUTE",
                        new String[]{serviceUserValue});
                }
                continue;
            }
            /**
             * a key of the form namespace:attrname is treated as an additional
             * attribute or as user mapping data
             */
            if (key.indexOf(":") != -1) {

                // Keys of the form namespace:name set additional attributes, except the two user
                // mapping namespaces handled below.
                boolean binaryFound = false;
                int delim = key.indexOf(":");
                String namespace = key.substring(0, delim);
                String attname = key.substring(delim + 1, key.length());

                //see if namespace or attname start or end with a space;if yes fail it.
                String blankCharacter = " ";
                // Leading or trailing spaces around the namespace or the attribute name fail the
                // whole record before anything is committed.
                if ((namespace.startsWith(blankCharacter) || namespace.endsWith(blankCharacter))) {
                    String text = "Namespace in '" + key + "' contains leading or trailing spaces";
                    trace.infoT(methodName, text);
                    if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                        hashUser.put(Status, UPDATE_FAILED);
                    else
                        hashUser.put(Status, FAILED);

                    addWarning(hashUser, msgs.print(new Message("FAILED_COMMITING_X", text)));
                    return;
                } else if ((attname.startsWith(blankCharacter) || attname.endsWith(blankCharacter))) {
                    String text = "Attribute in '" + key + "' contains leading or trailing spaces";
                    trace.infoT(methodName, text);
                    if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                        hashUser.put(Status, UPDATE_FAILED);
                    else
                        hashUser.put(Status, FAILED);

                    addWarning(hashUser, msgs.print(new Message("FAILED_COMMITING_X", text)));
                    return;
                }

                Vector addattVector = (Vector) hashUser.get(key);

                // A namespaced key without values is skipped with a warning.
                if (addattVector == null || addattVector.size() == 0) {
                    addWarning(hashUser, msgs.print(new Message("WARN_ADDATT_X_EMPTY", namespace + ":" + attname)));
                    continue;
                }

                // Inverse user mapping keys make the record fail through the exception.
                if (namespace.equals("$inverse_usermapping$")) {
                    // inverse user mapping is not supported
                    throw new BatchException("Inverse user mapping not supported yet");
                } else if (namespace.equals("$usermapping$")) {
                    // The part after the namespace has the form system alias:attribute, split at
                    // its first colon; a key without that colon makes substring throw, which fails
                    // the record. Each such key may carry only one value.
                    delim = attname.indexOf(":");
                    String sysid = attname.substring(0, delim);
                    String umap_attname = attname.substring(delim + 1, attname.length());

                    if(addattVector.size()>1 ){
                        throw new BatchException("Multiple mappings for one system can't work!");
                    }
                    String umap_attvalue = (String) addattVector.get(0);
                    HashMap sysmap = (HashMap) umaps.get(sysid);
                    if (sysmap == null)
                        sysmap = new HashMap();
                    sysmap.put(umap_attname, umap_attvalue);
                    umaps.put(sysid, sysmap);
                } else {
                    // an empty namespace stands for null
                    if(namespace.equals(EMPTY_STRING)){
                        namespace = null;
                    }                   
                    
                    // All values are copied into an array; an empty namespace has been turned into
                    // null above.
                    String[] addattStrings = new String[addattVector.size()];

                    // A BINARY value anywhere but in the first position throws; if the first value
                    // is BINARY, only that value is stored.
                    for (int i = 0; i < addattVector.size(); i++) {
                         addattStrings[i] = (String) addattVector.elementAt(i);
                         if(addattStrings[i].startsWith(BINARY)){
                             if(i > 0){
                                 throw new BatchException("Cannot store multiple additional attributes using one namespace-name pair if one of the attributes is of type BINARY");
                             }
                             binaryFound = true;
                         }
                    }                   
                    
                    // The text after the BINARY prefix is Base64-decoded and stored as a binary
                    // attribute.
                    if(binaryFound){
                        // store as binary
                        ((IPrincipalMaint) user).setBinaryAttribute(namespace, attname,Base64.decode(addattStrings[0].substring(BINARY.length())));
                    } else {
                        // store as string array
                        ((IPrincipalMaint) user).setAttribute(namespace, attname, addattStrings);
                    }
                }
                continue;
            }
            // Role assignment needs ROLES_ASSIGN. Every listed name must resolve to a role, and
            // the first unknown name fails the whole record before the commit.
            if (key.equalsIgnoreCase(ROLE)) {

                if (!UserAdminHelper.hasAccess(performer, "ROLES_ASSIGN")) {
                    hashUser.put(Status, NO_PERMISSION);
                    addWarning(
                        hashUser,
                        msgs.print(new Message("USER_X_NO_ROLES_PERM", ((IPrincipal) performer).getDisplayName())));
                    return;
                }

                Vector roleVector = (Vector) hashUser.get(key);

                if (roleVector == null || roleVector.size() == 0)
                    continue;
                
                // The index advances only after a role was found; an unknown role returns from the
                // method instead.
                for (int i = 0; i < roleVector.size();) {
                    IRole role = null;
                    try {
                        role = rf.getRoleByUniqueName(((String) roleVector.elementAt(i)));
                    } catch (UMException ume) {
                        /**
                         * if the role doesnt exist
                         */
                        trace.debugT(methodName, ume);
                    }
                    
                    if(role == null){
                        addWarning(
                            hashUser,
                            msgs.print(
                                new Message(
                                    "WARN_ROLE_X_NOTDEF_FOR_IND",
                                    (String) roleVector.elementAt(i))));
                        if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                            hashUser.put(Status, UPDATE_FAILED);
                        else
                            hashUser.put(Status, FAILED);
                        return;
                    } else{
                        roleSet.add(roleVector.elementAt(i));
                        i++;
                    } 
                }
                continue;
            }
            // Group assignment needs GROUPS_ASSIGN, and every listed group must exist, with the
            // same fail-fast handling as for roles.
            if (key.equalsIgnoreCase(GROUP)) {

                if (!UserAdminHelper.hasAccess(performer, "GROUPS_ASSIGN")) {
                    hashUser.put(Status, NO_PERMISSION);
                    addWarning(
                        hashUser,
                        msgs.print(new Message("USER_X_NO_GROUPASSIGN_PERM", ((IPrincipal) performer).getDisplayName())));
                    return;
                }
                Vector groupVector = (Vector) hashUser.get(key);
                if (groupVector == null || groupVector.size() == 0)
                    continue;

                for (int i = 0; i < groupVector.size();) {
                    IGroup group = null;
                    try {
                        group = gf.getGroupByUniqueName(((String) groupVector.elementAt(i)));
                    } catch (UMException ume) {
                        /**
                         * if the group doesnt exist
                         */
                        trace.debugT(methodName, ume);
                    }

                    if (group == null) {  
                          addWarning(
                            hashUser,
                            msgs.print(new Message("ERROR_GROUP_X_NOTDEF", (String) groupVector.elementAt(i))));
                        if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                            hashUser.put(Status, UPDATE_FAILED);
                        else
                            hashUser.put(Status, FAILED);
                        return;
                    } else{
                        groupSet.add(groupVector.elementAt(i));
                        i++;
                    }  
                }
                continue;
            }
            // Extensions are not stored separately; EBPLineUploader has already appended them to
            // the numbers.
            if (key.equalsIgnoreCase(Telephone_ext) || key.equalsIgnoreCase(Fax_ext)) {
                // do nothing
                continue;
            }
            // Building, room, in-house mail, academic title and floor are stored as single-valued
            // attributes in the UM namespace.
            if (key.equalsIgnoreCase(Building)) {
                String[] b = { (String) hashUser.get(key)};
                ((IPrincipalMaint) user).setAttribute(UM_NAMESPACE, "building", b);
                continue;
            }
            if (key.equalsIgnoreCase(Room)) {
                String[] r = { (String) hashUser.get(key)};
                ((IPrincipalMaint) user).setAttribute(UM_NAMESPACE, "room", r);
                continue;
            }
            if (key.equalsIgnoreCase(InhousePost)) {
                String[] ip = { (String) hashUser.get(key)};
                ((IPrincipalMaint) user).setAttribute(UM_NAMESPACE, "inHouseMail", ip);
                continue;
            }
            if (key.equalsIgnoreCase(AcademicGrade)) {
                String[] ag = { (String) hashUser.get(key)};
                ((IPrincipalMaint) user).setAttribute(UM_NAMESPACE, "academicTitle", ag);
                continue;
            }

            if (key.equalsIgnoreCase(Floor)) {
                String[] f = { (String) hashUser.get(key)};
                ((IPrincipalMaint) user).setAttribute(UM_NAMESPACE, "floor", f);
                continue;
            }
            // Salutations longer than 10 characters keep their first 9.
            if (key.equalsIgnoreCase(Salutation)) {
                value = (String) hashUser.get(key);
                if (value != null && value.length() > 10) {
                    value = value.substring(0, 9);
                }
                user.setSalutation(value);
                continue;
            }

            // Password and certificates go to the account, which is handled after the user has
            // been committed.
            if (key.equalsIgnoreCase(Password)) {
                //ignore now and take it later in the next section.
                continue;
            }
            if (key.equalsIgnoreCase(CERT)) {
                //ignore now and take it later in the next section.
                continue;
            }
            // Only keys that no branch above handles reach this warning, including unknown keys
            // the parser already warned about.
            addWarning(hashUser, msgs.print(new Message("WARN_IGNORED_UNKNOWN_ATT_X", key)));
        }

        // A service user is committed together with its account and the account is then reloaded
        // as mutable; a regular user is saved and committed alone. A failure rolls back the user
        // and fails the record.
        try {
            if (isServiceUser) {
                /* service users are committed together with their account */
                userFactory().commitUser(user, ua);
                ua = getMutableUserAccountFromUser(user);
            } else {
                ((IPrincipalMaint) user).save();
                ((IPrincipalMaint) user).commit();
            }
            // Stored only after a successful commit; doPrincipalSets relies on it to attach
            // membership warnings to this record.
            hashUser.put(UniqueUserID, ((IPrincipal)user).getUniqueID());
        } catch (Exception e) {
            trace.infoT(methodName, e);
            ((IPrincipalMaint) user).rollback();
            if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                hashUser.put(Status, UPDATE_FAILED);
            else
                hashUser.put(Status, FAILED);
            addWarning(hashUser, msgs.print(new Message("FAILED_COMMITING_X", e.getMessage())));
            return;
        }
        
        // handle user mapping
        if (umaps.keySet().size() > 0) {
            // only the first system landscape is used
            ISystemLandscapeWrapper wrapper = null;
            // Only the first system landscape wrapper is used. User mappings are written after the
            // user commit, so a failure here throws while the user stays committed.
            ArrayList wrappers = UMFactory.getSystemLandscapeWrappers();
            if (wrappers.size() <= 0) {
                throw new BatchException("No system landscapes found, can't process user mappings");
            } else {
                // we only get the first system landscape wrapper
                wrapper = (ISystemLandscapeWrapper) wrappers.get(0);
            }

            if (wrapper == null) {
                throw new BatchException("system landscape found is null, can't process user mappings");
            }

            Iterator umap_keys = umaps.keySet().iterator();
            while (umap_keys.hasNext()) {
                String sysid = (String) umap_keys.next();
                HashMap mapping_data = (HashMap) umaps.get(sysid);
                try {
                    // The system is found by the alias taken from the key, and the collected logon
                    // data is saved for this user.
                    ISystemLandscapeObject system = wrapper.getSystemByAlias(sysid);
                    IUserMappingData mapping = UMFactory.getUserMapping().getUserMappingData(system, user);
                    mapping.saveLogonData(mapping_data);
                } catch (ExceptionInImplementationException e) {
                    trace.debugT(methodName, e);
                    throw new BatchException(e.getMessage());
                } catch (AuthenticationFailedException e) {
                    trace.debugT(methodName, e);
                    throw new BatchException(e.getMessage());
                } catch (UMException e) {
                    trace.debugT(methodName, e);
                    throw new BatchException(e.getMessage());
                }
            }
        }

        // certificates of the user account
        if (hashUser.get(CERT) != null) {
            // Each certificate must start with {X.509}; its body is wrapped in PEM begin and end
            // lines and parsed by CertificateFactory. Any failure throws after the user has
            // already been committed.
            ByteArrayInputStream bais = null;
            try {
                Vector certVector = (Vector) hashUser.get(CERT);

                if (certVector != null && certVector.size() > 0) {
                    X509Certificate[] certs = new X509Certificate[certVector.size()];

                    for (int i = 0; i < certVector.size(); i++) {
                        String cert = (String) certVector.get(i);
                        if (!cert.startsWith(X509)) {
                            throw new BatchException("Only X509 certificates are supported at the moment");
                        }

                        StringBuffer certbuffer = new StringBuffer("-----BEGIN CERTIFICATE-----\r\n");
                        certbuffer.append(cert.substring(X509.length()) + "\r\n");
                        certbuffer.append("-----END CERTIFICATE-----\r\n");
                        bais = new ByteArrayInputStream(certbuffer.toString().getBytes());
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        certs[i] = (X509Certificate) cf.generateCertificate(bais);
                    }
                    // The account is fetched only when needed: a new account for a created user,
                    // the existing single account for an updated one.
                    if (ua == null) {
                        ua = getUserAccount(dispName, user, createdOrUpdated);
                    }
                    ua.setCertificates(certs);
                }
            } catch (CertificateException cex) {
                trace.debugT(methodName, cex);
                throw new BatchException(cex.getMessage());
            } catch (Exception e) {
                trace.debugT(methodName, e);
                throw new BatchException(e.getMessage());
            } finally {
                try {
                    if (bais != null) {
                        bais.close();
                    }
                } catch (IOException ioe) {
                    trace.infoT(methodName, ioe);
                }
            }
        }
        
        // Key under which the record's password is read and later rewritten.
        String key = Password;
        // A service user will be created as normal user with the postfixed ID
        if ((createdOrUpdated.trim().equals("created") && !isServiceUser)|| hashUser.get(Password) != null) {
            /**
             * New users (other than service users) always get a password; existing
             * users only when one is given. A missing or blank password is replaced
             * by a generated one.
             */
            try {
                // The account may already exist from the service-user or certificate steps;
                // otherwise it is fetched here.
                if (ua == null) {
                    ua = getUserAccount(dispName, user, createdOrUpdated);
                }
                password = (String) hashUser.get(key);

                // assigning random password to the password to be set if it
                // is null
                if (password == null || password.trim().length() == 0) {
                    // Generated by the security policy when the record has no usable password; for
                    // a new user this password also goes into the notification and the result map.
                    password = UMFactory.getSecurityPolicy().generatePassword();
                }
                try {
                    // The migration property is read again here rather than taken from
                    // mPasswordMigration, so it applies with either constructor; with migration
                    // the value is written unchanged into j_password instead of going through
                    // setPassword.
                    if (UMFactory.getProperties().getBoolean("ume.admin.password.migration", false)) {
                        String[] p = { password };
                        ((IPrincipalMaint) ua).setAttribute(
                            "com.sap.security.core.usermanagement",
                            "j_password",
                            p);
                    } else {
                        ua.setPassword(password);
                    }
                } catch (InvalidPasswordException ipe) {
                    // A rejected password deletes a newly created user again; for an existing user
                    // only the status changes to UPDATE_FAILED.
                    trace.debugT(methodName, ipe);
                    if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                        hashUser.put(Status, UPDATE_FAILED);
                    else {
                        // if the password is not k then fail this user and roleback
                        hashUser.put(Status, FAILED);
                        // transaction roleback
                        userFactory().deleteUser(((IPrincipal) user).getUniqueID());
                    }
                    addWarning(
                        hashUser,
                        msgs.print(new Message("INVALID_PWD_TECHNICAL_REASON_X", ipe.getMessage())));
                    return;
                }
            } catch (Exception ex) {
                // Any other account error deletes a newly created user and throws, which fails the
                // record.
                trace.debugT(methodName, ex);
                if (createdOrUpdated.trim().equalsIgnoreCase("created"))
                    // a newly created user is deleted again
                    userFactory().deleteUser(((IPrincipal) user).getUniqueID());
                throw new BatchException(new StringBuffer("Problem with user account creation: ").append(
                    ex.getMessage()).toString());
            }
        }

        // For updates the value reported and mailed is localized text: the new password wrapped in
        // the RESETTO message, or the PWD_NOT_CHANGED message when none was given.
        if (createdOrUpdated.trim().equals("updated")) {
            if (hashUser.get(Password) != null) {
                password = msgs.print(new Message("RESETTO", password));
            } else {
                password = msgs.print(new Message("PWD_NOT_CHANGED"));
            }
        }

        // The account is saved last; if that fails, a newly created user is deleted again.
        try {
            if (ua != null) {
                ((IPrincipalMaint) ua).save();
                ((IPrincipalMaint) ua).commit();
            }
        } catch (Exception e) {
            trace.infoT(methodName, e);
            if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                hashUser.put(Status, UPDATE_FAILED);
            else {
                hashUser.put(Status, FAILED);
                // transaction roleback
                userFactory().deleteUser(((IPrincipal) user).getUniqueID());
            }
            addWarning(hashUser, msgs.print(new Message("FAILED_COMMITING_X", e.getMessage())));
            return;
        }

        // Notifications go only to non-service users; a mail failure adds a warning but keeps the
        // user.
        try {
        	if(! isServiceUser) {
	            if (createdOrUpdated.trim().equalsIgnoreCase("created")) {
	                SendMailAsynch.generateEmailOnUMEvent(performer, user, "create_by_batch_performed", null, password);
	            } else {
	                SendMailAsynch.generateEmailOnUMEvent(performer, user, "update_by_batch_performed", null, password);
	            }
        	}
        } catch (UMException ume) {
            // email problem, don't roleback
            trace.warningT(methodName, ume);
            trace.warningT(methodName, "Problem while sending email: " + ume.getMessage());
            addWarning(hashUser, msgs.print(new Message("PROBLEM_WITH_EMAIL_X", ume.getMessage())));
        }

        if (hashUser.get(ROLE) != null) {
            // Existing users start from their current roles, new users from none. Roles listed but
            // not assigned are queued for adding and assigned roles not listed are queued for
            // removal, so assigned {A, B} with "role=B;C" adds C and removes A, and a "role=" line
            // with no names removes every role.
            String[] assignedRoles = null;
            if (createdOrUpdated.trim().equalsIgnoreCase("updated")) {
                assignedRoles = rf.getRolesOfUser(((IPrincipal) user).getUniqueID(), false);
            } else {
                assignedRoles = new String[0];
            }
            
            Vector assignedRolesVector = new Vector();
            for(int i = 0; i < assignedRoles.length; i++){
                assignedRolesVector.add(assignedRoles[i]);
            }
            
            
            // Returns two iterators over role unique IDs: index 0 to add, index 1 to remove.
            Iterator[] iterators = principalsToBeCreatedDeleted(roleSet, assignedRolesVector.iterator(), ROLE);
            Iterator creator  = iterators[0];
            Iterator remover = iterators[1];
            
            // Only queued here; doPrincipalSets applies all changes after the last record.
            while (creator.hasNext()) {
                addMemberToPrincipalSetMap(((IPrincipal) user).getUniqueID(), (String)creator.next());
            }

            while (remover.hasNext()) {
                removeMemberFromPrincipalSetMap(((IPrincipal) user).getUniqueID(), (String)remover.next());
            }
        }

        if (hashUser.get(GROUP) != null) {
            Iterator[] iterators;
            Iterator creator;
            Iterator remover;
           
            // Current groups come from the user's direct parent groups, and the same
            // add-and-remove comparison is made.
            iterators = principalsToBeCreatedDeleted(groupSet, user.getParentGroups(false), GROUP);
            creator = iterators[0];
            remover = iterators[1];
            
            while (creator.hasNext()) {
                addMemberToPrincipalSetMap(((IPrincipal) user).getUniqueID(), (String)creator.next());
            }

            while (remover.hasNext()) {
                // The Everyone and Authenticated Users groups are left out of removal, so a group
                // list that omits them keeps those memberships.
                String gid = (String)remover.next();
                // membership in Everyone and Authenticated Users is never removed
                if (gid.equals("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE")
                    || gid.equals("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS")) {
                    continue;
                }
                else{
                    removeMemberFromPrincipalSetMap(((IPrincipal) user).getUniqueID(), gid);
                }
            }

        }

        // The result map gets the generated password, or for updates the localized note, in place
        // of the input value.
        if (password != null)
            hashUser.put(Password, password);
        // Turns " created " or " updated " into CREATED or UPDATED.
        hashUser.put(Status, createdOrUpdated.trim().toUpperCase());
    }

    /**
     * Returns a new user account for a created user and the existing mutable
     * account for an updated one.
     */
    private IUserAccount getUserAccount(String dispName, IUserMaint user, String createdOrUpdated) throws UMException,
        BatchException {
        // Assumes a created user has no account yet and an updated user has exactly one.
        IUserAccount ua;
        if (createdOrUpdated.trim().equals("created")) {
            ua = userAccountFactory().newUserAccount(dispName, ((IPrincipal) user).getUniqueID());
        } else {
            ua = getMutableUserAccountFromUser(user);
        }
        return ua;
    }

    private IUserAccount getMutableUserAccountFromUser(IUserMaint user) throws UMException, BatchException {
        // More than one account is refused; a user with no account makes accounts[0] throw an
        // ArrayIndexOutOfBoundsException.
        IUserAccount[] accounts = user.getUserAccounts();
        if (accounts.length > 1)
            throw new BatchException("Multiple user accounts not supported in batch");
        return userAccountFactory().getMutableUserAccount(((IPrincipal) accounts[0]).getUniqueID());
    }

    /**
     * Method to download users. If the portal flag is true the the usernames are encoded 
     * @param inPortal
     * @throws BatchException
     * @throws IOException
     * @throws UMException
     */
    public void downloadAllUsers(boolean inPortal) throws BatchException, IOException, UMException {

        // Finds all users with an empty search filter, reads each with the export attribute list
        // and writes it through downloadUser together with its company from the trading partner
        // directory.
        String methodName = "downloadAllUsers(boolean inPortal)";
        Iterator usersIter;
        // Global role factory, passed on so that downloadUser can list each user's roles.
        IRoleFactory companyRoleFactory = UMFactory.getRoleFactory();
        IUserSearchFilter filter = userFactory().getUserSearchFilter();
        ISearchResult users = userFactory().searchUsers(filter);
        // A fresh directory handle local to this method, independent of the field set by the
        // constructors.
        TradingPartnerDirectoryInterface tpd = TradingPartnerDirectoryCommon.getTPD();

        // With no search result nothing is written, and an opened export file is closed.
        if (users == null) {
            // close the export file if one was opened
            if (null != clientwriter) {
                try {
                    writer.close();
                } catch (IOException ioe) {
                    trace.errorT(methodName, "can't close the bufferwriter", ioe);
                }
            }
            return;
        }
        try {
            // when exporting into a file, tell the client where it is written
            if (null != clientwriter) {
                // In file mode the client only learns the export directory; the records go into
                // the file.
                String text = "exported batch data will be written into directory: " + filename;
                if (inPortal) {
                    clientwriter.write(StringUtils.escapeToHTML(text));
                    clientwriter.newLine();
                    clientwriter.write("<br>");
                } else {
                    clientwriter.write(text);
                    clientwriter.newLine();
                }
            }

            // This iterator contains the principal unique ids
            usersIter = new PrincipalIterator(users, 1);
            IUser u;

            // walk trough all uses and dump them into the stream
            while (usersIter.hasNext()) {

                try {
                    // A user that disappears between search and read is only traced and skipped.
                    u =
                        UMFactory.getUserFactory().getUser(
                            (String) usersIter.next(),
                            DEFAULT_ATTRIBUTES_USER);
                    try {
                        // A directory error for any user aborts the whole export.
                        downloadUser(u, tpd.getPartner(u.getCompany()), companyRoleFactory, inPortal);
                    } catch (TpdException tpde) {
                        trace.debugT("downloadAllUsers", tpde);
                        throw new BatchException(tpde.getMessage());
                    }
                } catch (NoSuchPrincipalException nspex) {
                    trace.infoT("downloadAllUsers", nspex);
                }
            }

            //if writting to server then close the opened buffer
            if (null != clientwriter) {
                // Only the writer this class opened is closed; the caller's writer is left open.
                writer.close();
            }

        } catch (IOException ioe) {
            // The file writer is closed before the error is rethrown as a BatchException.
            trace.errorT(methodName, "error occurred during export", ioe);
            if (null != clientwriter) {
                writer.close();
            }
            throw new BatchException(ioe.getMessage());
        }

    }

    /**
     * Writes the user to the buffer
     *
     * @param user
     * @param tp (if tp is null the user has no company assignment, please
     * differentiate this case from the one that the user has status tp but
     * the tp.getDisplayName() == null)
     */
    public void downloadUser(IUser user, TradingPartnerInterface tp, IRoleFactory companyRoleFactory, boolean inPortal)
        throws BatchException, IOException, UMException {

        // The header case differs from the import constant, which is fine because lineUploader
        // compares headers ignoring case.
        writeln("[User]", inPortal);

        String value = null;
        // Only the first account is exported; its logon ID becomes the record's uid.
        Iterator iter = user.getUserAccountUniqueIDs();
        
        if (iter.hasNext()) {
            IUserAccount uacc =
                UMFactory.getUserAccountFactory().getUserAccount(
                    (String) iter.next(),
                    DEFAULT_ATTRIBUTES_ACCOUNT);
            writeln("uid", uacc.getLogonUid(), inPortal);
            
            try {
                // Each certificate is written as {X.509} followed by the Base64 of its encoded
                // form, which createBatchUser accepts on import.
                X509Certificate[] certs = uacc.getCertificates();
                if (certs != null) {
                    for (int i = 0; i < certs.length; i++) {
                        writeln(CERT, X509 + Base64.encode(certs[i].getEncoded()), inPortal);
                    }
                }
            } catch (CertificateException cex) {
                trace.debugT("downloadUser", cex);
                throw new BatchException(cex.getMessage());
            }
            // With password migration the hashed password is written, followed by an empty line;
            // importing it with migration on stores it unchanged in j_password.
            if (mPasswordMigration) {
                try {
                    writeln("password", uacc.getHashedPassword(), inPortal);
                } catch (Exception e) {
                    trace.errorT("downloadUser", e);
                }
                if (inPortal) {
                    writer.write("<br>");
                }
                writer.newLine();
            }
        } else {
            // A user without an account gets a placeholder uid so the record stays visible in the
            // export.
            writeln("uid", " __NO_ACCOUNT_ERROR__", inPortal);
        }

        // Single-valued fields are written only when present and non-empty.
        value = user.getLastName();
        if (value != null && value.length() > 0) {
            writeln("last_name", value, inPortal);
        }
        value = user.getFirstName();
        if (value != null && value.length() > 0) {
            writeln("first_name", value, inPortal);
        }
        value = user.getEmail();
        if (value != null && value.length() > 0) {
            writeln("email_address", value, inPortal);
        }
        value = user.getSalutation();
        if (value != null && value.length() > 0) {
            writeln("salutation", value, inPortal);
        }

        Locale lcl = user.getLocale();
        if (lcl != null) {
            writeln("language", lcl.toString(), inPortal);
        }

        // Written for every user, even when it is the default level.
        value = String.valueOf(user.getAccessibilityLevel());

        writeln("accessibility", value, inPortal);
        value = user.getTelephone();
        if (value != null && value.length() > 0) {
            writeln("telephone", value, inPortal);
        }
        value = user.getFax();
        if (value != null && value.length() > 0) {
            writeln("fax", value, inPortal);
        }
        value = user.getCellPhone();
        if (value != null && value.length() > 0) {
            writeln("mobile", value, inPortal);
        }
        value = user.getStreet();
        if (value != null && value.length() > 0) {
            writeln("street", value, inPortal);
        }
        value = user.getCity();
        if (value != null && value.length() > 0) {
            writeln("city", value, inPortal);
        }
        value = user.getState();
        if (value != null && value.length() > 0) {
            writeln("state", value, inPortal);
        }
        value = user.getZip();
        if (value != null && value.length() > 0) {
            writeln("zip", value, inPortal);
        }
        value = user.getCountry();
        if (value != null && value.length() > 0) {
            writeln("country", value, inPortal);
        }

        // The time zone is written by its ID, which the import reads back through
        // TimeZone.getTimeZone.
        if (user.getTimeZone() != null) {
            value = user.getTimeZone().getID();
            if (value != null)
                writeln("time_zone", value, inPortal);
        }

        // The company is written by display name only; a null tp means the user has no company.
        if (tp != null && tp.getDisplayName() != null) {
            writeln("org_id", tp.getDisplayName(), inPortal);
        }

        value = user.getJobTitle();
        if (value != null && value.length() > 0) {
            writeln("job_title", value, inPortal);
        }

        value = user.getDepartment();
        if (value != null && value.length() > 0) {
            writeln("department", value, inPortal);
        }

        // The namespaced org unit is exported under its full namespace:name key so that import
        // stores it the same way.
        String[] values = ((IPrincipal) user).getAttribute("com.sap.security.core.usermanagement", "orgunit");
        if (values != null && values.length > 0) {
            writeln(NamespaceAndOrgUnit, values[0], inPortal);
        }

        String[] namespaces = ((IPrincipal) user).getAttributeNamespaces();

        //get the additional attributes from the ume.properties tp be exported also
        String allAdditionalAttributes = UMFactory.getProperties().get("ume.admin.addattrs", EMPTY_STRING);
        //store all the additional attribute names in a list from properties file 
        ArrayList additionalAttributeList = new ArrayList();
        // ume.admin.addattrs lists attributes separated by ';'; entries with a namespace are kept
        // only if it starts with the logical namespace, and then only the part after the colon.
        // For example "com.sap.security.core.usermanagement:costcenter;other:x;dept" keeps
        // costcenter and dept.
        if (allAdditionalAttributes.length() > 0) {
            StringTokenizer sTokenizer = new StringTokenizer(allAdditionalAttributes, ";");
            while (sTokenizer.hasMoreTokens()) {
                String attribute = sTokenizer.nextToken();
                int semicolonPos = attribute.indexOf(":");
                if (semicolonPos != -1) {
                    /* skip every additional attribute that is not from logical namespace */
                    if (attribute.startsWith("com.sap.security.core.usermanagement")) {
                        additionalAttributeList.add(attribute.substring(semicolonPos + 1, attribute.length()));
                    }
                } else {
                    additionalAttributeList.add(attribute);
                }
            }
        }
        // Every namespace of the user is scanned; the checks use substring matches, so any
        // namespace containing one of the excluded names is skipped.
        if (namespaces != null) {
            for (int i = 0; i < namespaces.length; i++) {
                String namespace = namespaces[i];

                if (namespace != null && namespace.indexOf("com.sap.security.core.usermanagement.relation") != -1) {
                    // relation attributes are not exported
                } else if (namespace != null && namespace.indexOf("$usermapping$") != -1) {
                    // user mapping data is not exported
                } else if (namespace != null && namespace.indexOf("$inverse_usermapping$") != -1) {
                	// inverse user mapping is not exported
                } else {
                	// Namespaces without attribute names are skipped.
                	String[] names = ((IPrincipal)user).getAttributeNames(namespace);
                    if(null == names)
                        continue;
                        
                	int size = names.length;
                	if(size < 1)
                        continue;
                        
                	// if namespace="com.sap.security.core.usermanagement"
                	// then only the attributes declared in the ume.properties file will be exported
                	if(namespace != null && namespace.indexOf("com.sap.security.core.usermanagement") != -1){
                	    /* if "ume.properties" file do not have any additional attributes to
                	       be persisted then skip to the next namespace */
                	    if(additionalAttributeList.isEmpty()){
                	        // For the logical namespace the names come from the property list
                	        // instead of the user, so only listed attributes are exported and none
                	        // at all when the list is empty.
                	        continue;
                	    }
                	    size = additionalAttributeList.size();
                    	names = (String[])additionalAttributeList.toArray(new String[size]);
                	}
                    
                	for (int j = 0; j < size; j++) {
                        ArrayList atts = new ArrayList();
                        // The type decides the format: Byte attributes are written as {BINARY}
                        // plus Base64, others value by value; a name without a type is skipped.
                        String attributeType = ((IPrincipal)user).getAttributeType(namespace, names[j]);
                         
                        boolean isBinary = false;
                        if(null != attributeType) {
                            isBinary = attributeType.equals("Byte");
                        } else {
                            continue;
                        }
                        
                        if(isBinary) {
                            byte[] binatts = ((IPrincipal)user).getBinaryAttribute(namespace, names[j]);
                            atts.add(BINARY + Base64.encode(binatts));
                        } else {
                            String[] attsArray = ((IPrincipal)user).getAttribute(namespace, names[j]);
                            if(attsArray != null && attsArray.length > 0) {
                                for(int z=0; z < attsArray.length; z++){
                                    atts.add(attsArray[z]);
                                }
                            }                       
                        }
                       
                        if (atts != null && atts.size() > 0) {
                            for (int k = 0; k < atts.size(); k++) {
                                // UM ORGUNIT goes out as org_unit, and a null namespace goes out
                                // with a leading ':' so that import turns the empty namespace back
                                // into null.
                                if ((namespace != null) && (namespace.equals("UM")) && (names[j].equals("ORGUNIT"))) {
                                    writeln(OrgUnit, (String) atts.get(k), inPortal);
                               } else if(namespace == null){
                                    writeln(":" + names[j], (String) atts.get(k), inPortal);
                                }else {
                                    writeln(namespace + ":" + names[j], (String) atts.get(k), inPortal);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The role line is written even without roles, as "role=", and each name is followed by
        // ';', so roles R1 and R2 give "role=R1;R2;"; the importer's tokenizer drops the trailing
        // empty part.
        String[] rolesIt = companyRoleFactory.getRolesOfUser(((IPrincipal) user).getUniqueID(), false);
        if (rolesIt != null) {
            StringBuffer roleStringBuffer = new StringBuffer(rolesIt.length * 100);

            roleStringBuffer.append(ROLE);
            roleStringBuffer.append("=");
            for (int i = 0; i < rolesIt.length; i++) {
                IRole role = companyRoleFactory.getRole(rolesIt[i], DEFAULT_ATTRIBUTES_GROUP_ROLE);
                roleStringBuffer.append(role.getUniqueName());
                roleStringBuffer.append(";");
            }
            writeln(roleStringBuffer.toString(), inPortal);
        }

//      Set the groups
        Iterator groupsIt = user.getParentGroups(false);

        /**
         *
         * Wrapping the groupall into PrincipalIterator
         */
        groupsIt = new PrincipalIterator(groupsIt, 1);
        IGroupFactory gf = UMFactory.getGroupFactory();

        if (groupsIt != null) {
            // The group line lists unique names of direct parent groups, leaving out the built-in
            // Anonymous Users, Authenticated Users and Everyone groups; it is written even when
            // empty.
            StringBuffer groupStringBuffer = new StringBuffer(100);
            groupStringBuffer.append(GROUP);
            groupStringBuffer.append("=");
            while (groupsIt.hasNext()) {

                try {
                    String uniqueID = (String) groupsIt.next();
                    // exclude special groups:
                    if (uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.Anonymous Users")
                        || uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.AUTHENTICATED_USERS")
                        || uniqueID.equals("GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE")) {
                        continue;
                    }
                    // Groups that cannot be found are only traced, so the remaining groups are
                    // still written.
                    IGroup group = gf.getGroup(uniqueID, DEFAULT_ATTRIBUTES_GROUP_ROLE);
                    groupStringBuffer.append(group.getUniqueName());
                    groupStringBuffer.append(";");
                } catch (NoSuchGroupException nsge) {
                    // don't care, just debug trace
                    if (trace.beDebug())
                        trace.debugT("downloadUser", nsge);
                }
            }
            writeln(groupStringBuffer.toString(), inPortal);
        }
    }

    /**
     * Dump all users of a company if tp==null than all users of this UME will be dumped
     *
     * @param actor The performing user
     * @param tp The company the users will be dumped
     * @return true if one or more users where found for this company
     */
    public boolean downloadUsersOfCompany(IUser actor, TradingPartnerInterface tp, boolean inPortal)
        throws UMException {
        // Requires a writer; an instance from the first constructor has none and throws here.
        if (writer == null) {
            throw new BatchException("no write destination defined");
        }

        boolean usersFound = false;
        // To get roles for TP.
        IRoleFactory companyRoleFactory = UMFactory.getRoleFactory();

        // With a company, users are found by its partner ID; without one, users whose company is
        // the empty string are exported.
        if (tp != null) {
            IUserSearchFilter filter = userFactory().getUserSearchFilter();
            filter.setCompany(tp.getPartnerID().toString(), ISearchAttribute.EQUALS_OPERATOR, true);
            ISearchResult users = userFactory().searchUsers(filter);

            if (users == null) {
                return false;
            }

            try {
                // usersFound comes from the result size before the loop consumes the result.
                usersFound = (users.size() > 0);

                while (users.hasNext()) {
                    // Get the user.
                    IUser u = userFactory().getUser((String) (users).next());

                    downloadUser(u, tp, companyRoleFactory, inPortal);
                }

                return usersFound;
            } catch (IOException ioe) {
                trace.debugT("downloadUsersOfCompany", ioe);
                throw new BatchException(ioe.getMessage());
            }
        } else {
            // Searches users whose company is empty and hands a null company to downloadUser, so
            // no org_id line is written.
            UserSearchFilter su = new UserSearchFilter();
            su.setCompany(EMPTY_STRING, ISearchAttribute.EQUALS_OPERATOR, true);

            ISearchResult result = UMFactory.getUserFactory().searchUsers(su);

            if (result == null) {
                return false;
            }

            try {
                usersFound = result.hasNext();

                while (result.hasNext()) {
                    IUser u = userFactory().getUser((String) (result).next());

                    downloadUser(u, tp, companyRoleFactory, inPortal);
                }

                return usersFound;
            } catch (IOException ioe) {
                trace.debugT("downloadUsersOfCompany", ioe);
                throw new BatchException(ioe.getMessage());
            }
        }
    }

    private void addWarning(HashMap map, String warning) {
        // Warnings are joined with '&', so adding "B" to an existing "A" gives "A&B"; the first
        // warning is stored without a separator.
        String oldWarnings = (String) map.get(Warnings);
        if (oldWarnings == null) {
            oldWarnings = EMPTY_STRING;
        }

        if (oldWarnings.length() == 0) {
            map.put(Warnings, warning);
        } else {
            map.put(Warnings, oldWarnings + "&" + warning);
        }
    }

    /**
     * 
     * Searches the companies matching the given name. The results are cached per
     * name, so a repeated search for the same name does not query the trading
     * partner directory again.
     * 
     * @param cname the company display name
     * 
     * @exception TpdException in case of an TPD error
     * 
     * @see TradingPartnerInterface
     * @return a Enumeration of TradingPartnerInterface
     */
    private Enumeration getPartners(String cname) throws TpdException {

        // look if already search for this company-name
        if (cachedTPs.containsKey(cname)) {
            // The cache key is the name exactly as given, case included; each call returns a new
            // Enumeration over the cached Vector.
            return ((Vector) cachedTPs.get(cname)).elements();
        }
        int maxhits = -1;
        PartnerResultSet result;

        result = tpd.getPartners(cname, maxhits);

        Vector v = new Vector();

        // An empty result leaves the Vector empty, and that empty Vector is cached as well.
        if (result.getSize() >= 1) {
            Iterator iterator = result.partnerIterator();
            TradingPartnerInterface tp;

            // store the result in vector such that if there is a direct
            // match in it then just store that otherwise all those results
            // retreived from search pattern
            while (iterator.hasNext()) {
                // A display name equal to the search text ignoring case replaces everything
                // gathered so far and ends the loop; otherwise every partner found is kept.
                // Searching "Acme" with hits "Acme Ltd" and "acme" keeps only "acme".
                tp = (TradingPartnerInterface) iterator.next();
                if (cname.equalsIgnoreCase(tp.getDisplayName())) {
                    v.clear();
                    v.add(tp);
                    break; // full match!
                }
                v.add(tp);
            }
        }

        cachedTPs.put(cname, v);

        return v.elements();
    }

    /**
     * Tells whether users of the given company need an org unit.
     */
    public static boolean isOrgUnitRequired(TradingPartnerInterface tp) throws UMException {
        // Returns false when neither the adapter key nor the system ID key is configured;
        // otherwise the configured scope must exist, and the result is whether the company belongs
        // to it.
        String orgUnitScopeValue = UMFactory.getProperties().get(orgUnitScopeKey);

        if (null == UMFactory.getProperties().get(orgUnitAdapterKey, UMFactory.getProperties().get(orgUnitSysIdKey))) {
            // no orgunit required for anyone.
            return false;
        }

        // orgunit is required for a scope??
        IServiceRepository _sp = InternalUMFactory.getServiceRepository();
        // The scope name comes from the property; an unknown name throws UMException, which fails
        // the record in createBatchUser.
        IScopeDefinition _isd = _sp.getScopeDefinitionByName(orgUnitScopeValue);

        if (null == _isd) {
            trace.warningT("initBeans", "Unknown scope", new String[] { orgUnitScopeValue });
            throw new UMException("Unknown scope " + orgUnitScopeValue);
        }

        // checks if the company belongs to the scope.
        if (_sp.belongsToScope(tp, _isd)) {
            return true;
        }

        return false;
    }

    private void createBatchGroup(HashMap hashGroup) throws BatchException, UMException, TpdException {
        // Without overwrite the group is only looked up: found means EXISTS, missing means
        // NoSuchGroupException and creation below. With overwrite an existing group is loaded
        // mutable and needs GROUPS_MODIFY, a missing one needs GROUPS_ADD. Member lists are then
        // compared with the current members and the group is saved once at the end.
        String methodName = "createBatchGroup";
        String createdOrUpdated = " created ";
        IGroupFactory gf = UMFactory.getGroupFactory();
        String name = (String) hashGroup.get(GROUPNAME);
        String desc = (String) hashGroup.get(GROUPDESC);
        IGroup group = null;
        // A group record without gid throws, which fails the record.
        if (name == null || name.length() == 0) {
            throw new BatchException(msgs.print(new Message("GROUPNAME_MISSING")));
        }
        try {
            if (!overwrite) {
                //currently cannot handle users that already belongs to a group                           
                group = gf.getGroupByUniqueName(name);
                hashGroup.put(Status, EXISTS);
                createdOrUpdated = " updated ";
                return;
            } else {
                group = gf.getMutableGroup(((IPrincipal) gf.getGroupByUniqueName(name)).getUniqueID());
                createdOrUpdated = " updated ";
            }

            if (!UserAdminHelper.hasAccess(performer, "GROUPS_MODIFY")) {
                hashGroup.put(Status, NO_PERMISSION);
                addWarning(
                    hashGroup,
                    msgs.print(new Message("USER_X_NO_GROUPMODIFY_PERM", ((IPrincipal) performer).getDisplayName())));
                return;
            }

            // A group whose data source does not allow changes throws, which fails the record.
            if (!((IPrincipal) group).isMutable()) {
                throw new BatchException(
                    msgs.print(new Message("CANT_MIDIFY_GROUP_X", ((IPrincipal) group).getDisplayName())));
            }
        } catch (NoSuchGroupException nsge) {

            // Reached when the group does not exist, in either overwrite mode.
            trace.debugT(methodName, nsge);
            /**
             * 
             * We need permissions for groups_add
             */
            if (!UserAdminHelper.hasAccess(performer, "GROUPS_ADD")) {
                hashGroup.put(Status, NO_PERMISSION);
                addWarning(
                    hashGroup,
                    msgs.print(new Message("USER_X_NO_GROUPADD_PERM", ((IPrincipal) performer).getDisplayName())));
                return;
            }

            //create newgroup
            group = gf.newGroup(name);
        }

        // An empty description leaves any existing description unchanged.
        if (desc != null && desc.length() > 0) {
            group.setDescription(desc);
        }

        // user holds logon IDs from the parser and group holds unique names of member groups.
        HashSet userHashSet = (HashSet) hashGroup.get(USER);
        Vector groupVector = (Vector) hashGroup.get(GROUP);

        //We need permissions for GROUPS_ASSIGN
        if (groupVector != null && groupVector.size() > 0) {
            // Member groups need GROUPS_ASSIGN; the listed groups replace the current ones, so
            // current {G1, G2} with "group=G2;G3" adds G3 and removes G1. A failure returns before
            // the save, so none of the changes is stored.
            if (!UserAdminHelper.hasAccess(performer, "GROUPS_ASSIGN")) {
                hashGroup.put(Status, NO_PERMISSION);
                addWarning(
                    hashGroup,
                    msgs.print(new Message("USER_X_NO_GROUPASSIGN_PERM", ((IPrincipal) performer).getDisplayName())));
                return;
            }
            try {
                Iterator iterators[] = principalsToBeCreatedDeleted(groupVector, group.getGroupMembers(false), GROUP);
                while (iterators[0].hasNext())
                    group.addGroupMember((String) iterators[0].next());
                while (iterators[1].hasNext())
                    group.removeGroupMember((String) iterators[1].next());
                     
            } catch (UMException ume) {
                trace.debugT(methodName, ume);
                addWarning(
                    hashGroup,
                    msgs.print(new Message("WARN_CANT_ASSIGN_GROUPTOGROUP", ume.getMessage())));
                if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                    hashGroup.put(Status, UPDATE_FAILED);
                else
                    hashGroup.put(Status, FAILED);
                return;
            }
        }

        //We need permissions for GROUPS_ASSIGN
        if (userHashSet != null && userHashSet.size() > 0) {
            // User members also need GROUPS_ASSIGN and are replaced in the same way.
            if (!UserAdminHelper.hasAccess(performer, "GROUPS_ASSIGN")) {
                hashGroup.put(Status, NO_PERMISSION);
                addWarning(
                    hashGroup,
                    msgs.print(new Message("USER_X_NO_GROUPASSIGN_PERM", ((IPrincipal) performer).getDisplayName())));
                return;
            }
            try {
                // Logon IDs are turned into unique IDs; an unknown logon ID throws UMException and
                // fails the record.
                Iterator iterators[] = usersToBeCreatedDeleted(userHashSet, group.getUserMembers(false));
                while (iterators[0].hasNext())
                    group.addUserMember((String) iterators[0].next());
                while (iterators[1].hasNext())
                    group.removeUserMember((String) iterators[1].next());
            } catch (UMException ume) {
                trace.debugT(methodName, ume);
                addWarning(
                    hashGroup,
                    msgs.print(new Message("WARN_CANT_ASSIGN_USERTOGROUP", ume.getMessage())));
                if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                    hashGroup.put(Status, UPDATE_FAILED);
                else
                    hashGroup.put(Status, FAILED);
                return;
            }
        }

        ((IPrincipalMaint) group).save();
        ((IPrincipalMaint) group).commit();
        // Reached only after save and commit succeeded.
        hashGroup.put(Status, createdOrUpdated.trim().toUpperCase());
    }

    /**
     * Method to create Roles
     *
     * @param hashRole The attributes of Role
     */
    private void createBatchRole(HashMap hashRole) throws BatchException, UMException, TpdException {
        // Same flow as createBatchGroup, with role permissions, plus service actions that replace
        // the role's current actions.
        String methodName = "createBatchRole";
        String createdOrUpdated = " created ";
        IRoleFactory rf = UMFactory.getRoleFactory();
        String name = (String) hashRole.get(ROLENAME);
        String desc = (String) hashRole.get(ROLEDESC);
        IRole role = null;
        // A missing rid fails the record, reusing the group-name message.
        if (name == null || name.length() == 0) {
            throw new BatchException(msgs.print(new Message("GROUPNAME_MISSING")));
        }
        try {
            // Without overwrite an existing role ends as EXISTS and the rest of the record is
            // ignored.
            if (!overwrite) {
                //currently cannot handle users that already belongs to a role                           
                role = rf.getRoleByUniqueName(name);
                hashRole.put(Status, EXISTS);
                createdOrUpdated = " updated ";
                return;
            } else {
                //get mutable role and set overwrite mode 
                role = rf.getMutableRole(((IPrincipal) rf.getRoleByUniqueName(name)).getUniqueID());
                createdOrUpdated = " updated ";
            }

            if (!UserAdminHelper.hasAccess(performer, "ROLES_MODIFY")) {
                hashRole.put(Status, NO_PERMISSION);
                addWarning(
                    hashRole,
                    msgs.print(new Message("USER_X_NO_GROUPMODIFY_PERM", ((IPrincipal) performer).getDisplayName())));
                return;
            }

            // A role that cannot be changed throws, which fails the record.
            if (!((IPrincipal) role).isMutable()) {
                throw new BatchException(
                    msgs.print(new Message("CANT_MIDIFY_GROUP_X", ((IPrincipal) role).getDisplayName())));
            }

        } catch (NoSuchRoleException nsge) {
            // proceed if the exception is that the role doesnt exist

            trace.debugT(methodName, nsge);
            /**
             * 
             * We need permissions for roles_ADD
             */
            if (!UserAdminHelper.hasAccess(performer, "ROLES_ADD")) {
                hashRole.put(Status, NO_PERMISSION);
                addWarning(
                    hashRole,
                    msgs.print(new Message("USER_X_NO_GROUPADD_PERM", ((IPrincipal) performer).getDisplayName())));
                return;
            }
            
        // Only new roles are checked; a name starting with "pcd:" in any case, such as "PCD:x", is
        // refused.
        if (name.toLowerCase().startsWith("pcd:")) {
            trace.errorT(methodName, "Role with unqiue names like a PCD role, starting with 'pcd:' can not be created " +
                    "via UME import");
            hashRole.put(Status, FAILED);
            addWarning(hashRole, msgs.print(new Message("CANT_CREATE_PCD_LIKE_ROLE_X", name)));
            return;
        }

            //create new role
            role = rf.newRole(name);
        }

        if (desc != null && desc.length() > 0) {
            role.setDescription(desc);
        }

        HashSet userHashSet = (HashSet) hashRole.get(USER);
        Vector groupVector = (Vector) hashRole.get(GROUP);
        Vector actionVector = (Vector) hashRole.get(ACTION);

        // assign the groups, if one of them does not exist the role is not saved
        if ((groupVector != null) && (groupVector.size() > 0)) {
            // Group members of a role need ROLES_ASSIGN and replace the current group members.
            if (!UserAdminHelper.hasAccess(performer, "ROLES_ASSIGN")) {
                hashRole.put(Status, NO_PERMISSION);
                addWarning(
                    hashRole,
                    msgs.print(new Message("USER_X_NO_GROUPASSIGN_PERM", ((IPrincipal) performer).getDisplayName())));
                return;
            }
            try {
                
                Iterator[] iterators = principalsToBeCreatedDeleted(groupVector, role.getGroupMembers(false), GROUP);
                while (iterators[0].hasNext())
                    role.addGroupMember((String) iterators[0].next());
                while (iterators[1].hasNext())
                    role.removeGroupMember((String) iterators[1].next());
            } catch (UMException ume) {
                trace.debugT(methodName, ume);
                addWarning(
                    hashRole,
                    msgs.print(new Message("WARN_CANT_ASSIGN_GROUPTOGROUP", ume.getMessage())));
                if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                    hashRole.put(Status, UPDATE_FAILED);
                else
                    hashRole.put(Status, FAILED);

                return;
            }
        }
        if (userHashSet != null && userHashSet.size() > 0) {
            // User members need ROLES_ASSIGN as well; their logon IDs are resolved and compared
            // with the current user members.
            if (!UserAdminHelper.hasAccess(performer, "ROLES_ASSIGN")) {
                hashRole.put(Status, NO_PERMISSION);
                addWarning(
                    hashRole,
                    msgs.print(new Message("USER_X_NO_GROUPASSIGN_PERM", ((IPrincipal) performer).getDisplayName())));
                return;
            }
            try {
                Iterator iterators[] = usersToBeCreatedDeleted(userHashSet, role.getUserMembers(false));
                while (iterators[0].hasNext())
                    role.addUserMember((String) iterators[0].next());
                while (iterators[1].hasNext())
                    role.removeUserMember((String) iterators[1].next());
            } catch (UMException ume) {
                trace.debugT(methodName, ume);
                addWarning(
                    hashRole,
                    msgs.print(new Message("WARN_CANT_ASSIGN_USERTOGROUP", ume.getMessage())));
                if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                    hashRole.put(Status, UPDATE_FAILED);
                else
                    hashRole.put(Status, FAILED);
                return;
            }
        }

        // Setting actions needs ROLES_MODIFY; existing actions are removed first, then each ID is
        // resolved, and an unknown ID returns with a failed status before the save.
        if ((actionVector != null) && (actionVector.size() > 0)) {
            if (!UserAdminHelper.hasAccess(performer, "ROLES_MODIFY")) {
                hashRole.put(Status, NO_PERMISSION);
                addWarning(
                    hashRole,
                    msgs.print(new Message("USER_X_NO_ROLEMODIFY_PERM", ((IPrincipal) performer).getDisplayName())));
                return;
            }

            // first remove all actions from this role and then set the new actions
            PermissionRoles.removeActions(role);

            // Resolves each action ID to an IServiceAction.
            IServiceRepository srepository = InternalUMFactory.getServiceRepository();

            String a = null;
            HashSet actionSet = new HashSet();
            // The index advances only after an action was found; an unknown one leaves the method.
            for (int i = 0; i < actionVector.size();) {
                try {
                    a = (String) actionVector.get(i);
                    actionSet.add(srepository.getServiceActionById(a));
                    i++;
                } catch (NoSuchActionException nsae) {
                    trace.debugT(methodName, nsae);
                    addWarning(hashRole, msgs.print(new Message("ACTION_X_NOT_EXIST", a)));
                    if (createdOrUpdated.trim().equalsIgnoreCase("updated"))
                        hashRole.put(Status, UPDATE_FAILED);
                    else
                        hashRole.put(Status, FAILED);

                    return;
                }
            }

            // The resolved actions are set on the role in one call, then saved with the role
            // below.
            PermissionRoles.setActions(role, actionSet);
        }

        ((IPrincipalMaint) role).save();
        ((IPrincipalMaint) role).commit();
        // Reached only after the role was saved and committed.
        hashRole.put(Status, createdOrUpdated.trim().toUpperCase());
    }

    private Iterator[] usersToBeCreatedDeleted(HashSet newLogonIDs, Iterator oldUniqueIDsIt) throws UMException {
        // Returns two iterators: index 0 over unique IDs to add, index 1 over current unique IDs
        // not listed and so to remove. Current {u1, u2} with logon IDs resolving to {u2, u3} gives
        // add {u3} and remove {u1}.
        Iterator[] result = new Iterator[2];
        HashSet newUniqueIDs = new HashSet();
        HashSet oldUniqueIDs = new HashSet();
        while (oldUniqueIDsIt.hasNext())
            oldUniqueIDs.add(oldUniqueIDsIt.next());
        Iterator it = newLogonIDs.iterator();
        String uid;
        while (it.hasNext()) {
            // Each logon ID is resolved to a unique ID; a lookup error propagates to the caller.
            uid = ((IPrincipal) userFactory().getUserByLogonID((String) it.next())).getUniqueID();
            if (!oldUniqueIDs.contains(uid)) {
                newUniqueIDs.add(uid);
            } else {
                oldUniqueIDs.remove(uid);
            }
        }
        result[0] = newUniqueIDs.iterator();
        result[1] = oldUniqueIDs.iterator();
        return result;
    }

    // same as above (usersToBeCreatedDeleted(..)) but for groups and roles;
    // the old unique ids iterator returns the unique ids of the principals as Strings
    private Iterator[] principalsToBeCreatedDeleted(Vector newPrincipalIDs, Iterator oldUniqueIDsIt, String type) throws UMException {
        // Same comparison for groups and roles given by unique name; the type string selects the
        // role factory when it contains "role", the group factory otherwise.
        Iterator[] result = new Iterator[2];
        Vector newUniqueIDs = new Vector();
        HashMap oldUniqueIDs = new HashMap();
         
        boolean isRole = (type.toLowerCase().indexOf(ROLE)  != -1);

        IRoleFactory rf = UMFactory.getRoleFactory();      
        IGroupFactory gf = UMFactory.getGroupFactory();
          
        // Current members become HashMap keys, and each listed one found there is removed so that
        // only unlisted members remain to be removed.
        while (oldUniqueIDsIt.hasNext()) {
            oldUniqueIDs.put(oldUniqueIDsIt.next(), "");
        }
        String uid = null;
        for(int i = 0; i < newPrincipalIDs.size(); i++){
            if(isRole){
                uid = ((IPrincipal) rf.getRoleByUniqueName((String) newPrincipalIDs.get(i))).getUniqueID();
            } else {
                uid = ((IPrincipal) gf.getGroupByUniqueName((String) newPrincipalIDs.get(i))).getUniqueID();                
            }
            // Listed principals not yet assigned are kept in file order for adding.
            if (!oldUniqueIDs.containsKey(uid)) {
                newUniqueIDs.add(uid);
            } else {
                oldUniqueIDs.remove(uid);
            }
        }
        result[0] = newUniqueIDs.iterator();
        result[1] = oldUniqueIDs.keySet().iterator();
        return result;
    }

    /***************************************************************************************************
     * downloads an array of groups instead of including them in users, in a format
     * that can be imported again
     * 
     * @param uids
     *            list of unique ids of groups
     * @param inPortal
     *            use HTML-escaping or not
     * @throws BatchException
     **********************************************************************************************/

    public void downloadGroups(String[] uids, boolean inPortal) throws BatchException {
    	// Writes one [group] record per unique ID with its gid, optional gdesc, user and group
    	// lines; user and group lines appear only when there are members. Any error aborts the
    	// whole export with a BatchException.
    	String methodName = "downloadGroups";
        try {
            IGroup[] groups = UMFactory.getGroupFactory().getGroups(uids);
            for (int i = 0; i < groups.length; i++) {
                writeln("[group]", inPortal);
                writeln(GROUPNAME + "=" + groups[i].getUniqueName(), inPortal);
                String gdescription = groups[i].getDescription();
                if (gdescription != null && gdescription.length() > 0) {
                    writeln(GROUPDESC + "=" + gdescription, inPortal);
                }
                Iterator users = groups[i].getUserMembers(false);
                StringBuffer usersString = new StringBuffer();
                if (users.hasNext())
                    usersString.append(USER + "=");
                String delim = null;
                while (users.hasNext()) {
                    IUser user = userFactory().getUser((String) users.next());
                    // The separator is appended only when another member follows, so users u1 and
                    // u2 give "user=u1;u2".
                    delim = (users.hasNext()) ? ";" : "";
                    usersString.append(user.getUniqueName() + delim);
                }
                if (usersString.length() > 0)
                    writeln(usersString.toString(), inPortal);

                // member groups
                Iterator nested_groups = groups[i].getGroupMembers(false);
                StringBuffer groupsString = new StringBuffer();
                if (nested_groups.hasNext())
                    groupsString.append(GROUP + "=");
                while (nested_groups.hasNext()) {
                    IGroup gr = UMFactory.getGroupFactory().getGroup((String) nested_groups.next());
                    delim = (nested_groups.hasNext()) ? ";" : "";
                    groupsString.append(gr.getUniqueName() + delim);
                }
                if (groupsString.length() > 0)
                    writeln(groupsString.toString(), inPortal);
            }
        } catch (Exception nsge) {
            trace.debugT(methodName, nsge);
            throw new BatchException(nsge.getMessage());
        }
    }

    /**
     * downloads an array of roles instead of including them in users, in a format
     * that can be imported again
     * 
     * @param uids list of unique ids of roles
     * @param inPortal use HTML-escaping or not
     * @throws BatchException
     */

    public void downloadRoles(String[] uids, boolean inPortal) throws BatchException {
    	// Writes one [role] record per unique ID with rid, optional rdesc, and the action, user
    	// and group lines; those three lines are written even when empty, and the importer skips a
    	// resulting blank line.
    	String methodName = "downloadRoles(String[],boolean";
        try {
            IRole[] roles = UMFactory.getRoleFactory().getRoles(uids);
            for (int i = 0; i < roles.length; i++) {
                writeln("[role]", inPortal);
                writeln(ROLENAME + "=" + roles[i].getUniqueName(), inPortal);
                String rdescription = roles[i].getDescription();
                if (rdescription != null && rdescription.length() > 0) {
                    writeln(ROLEDESC + "=" + rdescription, inPortal);
                }
                // Get actions
                Iterator actions = PermissionRoles.getActions(roles[i]);
                // Actions are listed by their unique IDs, which createBatchRole resolves again on
                // import.
                StringBuffer actionsString = new StringBuffer();
                if (actions.hasNext())
                    actionsString.append(ACTION + "=");
                String delim = null;
                while (actions.hasNext()) {
                    IServiceAction action = (IServiceAction) actions.next();
                    actionsString.append(action.getUniqueID());
                    delim = (actions.hasNext()) ? ";" : "";
                    actionsString.append(delim);
                }
                writeln(actionsString.toString(), inPortal);
                // Get Users
                Iterator users = roles[i].getUserMembers(false);

                StringBuffer usersString = new StringBuffer();
                if (users.hasNext())
                    usersString.append(USER + "=");
                while (users.hasNext()) {
                    String uniqueID = (String) users.next();
                    try {

                        IUser user = userFactory().getUser(uniqueID);
                        // A user member that cannot be read is traced and left out of the list.
                        delim = (users.hasNext()) ? ";" : "";
                        usersString.append(user.getUniqueName() + delim);
                    } catch (UMException exc) {
                        trace.infoT(methodName, "User member not found: " + uniqueID, exc);
                    }
                }
                writeln(usersString.toString(), inPortal);

                // Get member groups
                Iterator nested_groups = roles[i].getGroupMembers(false);
                StringBuffer groupsString = new StringBuffer();
                if (nested_groups.hasNext())
                    groupsString.append(GROUP + "=");
                while (nested_groups.hasNext()) {
                    String uniqueID = (String) nested_groups.next();
                    try {
                        // A group member that cannot be read is traced and left out as well.
                        IGroup gr = UMFactory.getGroupFactory().getGroup(uniqueID);
                        delim = (nested_groups.hasNext()) ? ";" : "";
                        groupsString.append(gr.getUniqueName() + delim);
                    } catch (UMException exc) {
                        trace.infoT(methodName, "Group member not found: " + uniqueID, exc);
                    }
                }
                writeln(groupsString.toString(), inPortal);
            }
        } catch (Exception nsge) {
            trace.debugT("downloadRoles", nsge);
            throw new BatchException(nsge.getMessage());
        }
    }
    /**
     * This method adds a member (user) to the remove map which is later used in the doPrincipalSets
     * method. This later method processes principal(sets) and removes or adds members from or to 
     * principal sets (e.g. roles).
     * @param memberUid the uid of the user that has to be removed
     * @param principalSetUID the uuid of the principalSet where the user will be removed
     */
    private void removeMemberFromPrincipalSetMap(String memberUid, String principalSetUID) {
        // get members to be removed from the role
        HashSet members = (HashSet)principalsetToRemoveMap.get(principalSetUID);
        // Creates the member set for a role or group on first use; duplicates collapse in the
        // HashSet.
        if (members == null) {
            members = new HashSet();
            principalsetToRemoveMap.put(principalSetUID, members);
        }
        if (!members.contains(memberUid)) {
            members.add(memberUid);
        }
    }

    /**
     * This method adds a member (user) to the add map which is later used in the doPrincipalSets
     * method. This later method processes principal(sets) and removes or adds members from or to 
     * principal sets (e.g. roles).
     * @param memberUid the uid of the user that has to be added
     * @param principalSetUID the uuid of the principalSet where the user will be added
     */
    private void addMemberToPrincipalSetMap(String memberUid, String principalSetUID) {
        // get members to be added to the role
        HashSet members = (HashSet)principalsetToAddMap.get(principalSetUID);
        // Same as the removal map, for members to add.
        if (members == null) {
            members = new HashSet();
            principalsetToAddMap.put(principalSetUID, members);
        }
        if (!members.contains(memberUid)) {
            members.add(memberUid);
        }
    }

    /**
     * This method is used to add/remove members to/from principal sets (e.g. groups and roles).
     * Every principal set is changed and saved only once with all its collected members.
     */
    private void doPrincipalSets(Vector results) {
        // Removals run first, then additions, each role or group being loaded once, given all its
        // queued members and saved once. Principals that are not sets are skipped. When a set
        // fails, every result record whose UniqueUserID is among its queued members gets a warning
        // naming the set.
        IPrincipalFactory pf = UMFactory.getPrincipalFactory();
        
        // do the removing first
        Iterator principalsets = principalsetToRemoveMap.keySet().iterator();
        while (principalsets.hasNext()) {
            String principalSetUID = (String)principalsets.next();
            try {
                // Loading the set mutably may throw UMException, which leads to the warnings
                // below.
                IPrincipalMaint principal = pf.getMutablePrincipal(principalSetUID);
                if (principal instanceof IPrincipalSet) {
                    HashSet members = (HashSet)principalsetToRemoveMap.get(principalSetUID);
                    
                    if (members != null) {
                        Iterator i = members.iterator();
                        while (i.hasNext()) {
                            String id = (String)i.next();
                            ((IPrincipalSet)principal).removeMember(id);
                        }
                    }
                    
                    // One save and commit per set, covering all queued removals.
                    principal.save();
                    principal.commit();
                }
            }
            catch (UMException umex) {
                if (trace.beDebug()) {
                    trace.debugT("doPrincipalSets", "Error during assignment: " + umex.getMessage(), umex);
                }
                
                // set warnings for all members that could not be removed from the group/role
                HashSet members = (HashSet)principalsetToRemoveMap.get(principalSetUID);
                if (members != null) {
                    Iterator i = members.iterator();
                    while (i.hasNext()) {
                        String id = (String)i.next();
                        
                        // look up every member (actually done several times for a role!)
                        for (int j = 0; j < results.size(); j++) {
                            HashMap user = (HashMap)results.get(j);
                            
                            String result_uid = (String)user.get(UniqueUserID);
                            if (id.equals(result_uid)) {
                                // only provide warning for specific user
                                addWarning(
                                    user,
                                    msgs.print(new Message("CANT_REMOVE_USER_FROM_ROLE_X", principalSetUID)));
                            }
                        }
                        
                    }
                }
            }
        }
        
        // do the adding now
        principalsets = principalsetToAddMap.keySet().iterator();
        while (principalsets.hasNext()) {
            String principalSetUID = (String)principalsets.next();
            try {
                try {
                    // Additions are applied the same way as removals, with a single save per set.
                    IPrincipalMaint principal = pf.getMutablePrincipal(principalSetUID);
                    if (principal instanceof IPrincipalSet) {
                        HashSet members = (HashSet)principalsetToAddMap.get(principalSetUID);
                        if (members != null) {
                            Iterator i = members.iterator();
                            while (i.hasNext()) {
                                String id = (String)i.next();
                                ((IPrincipalSet)principal).addMember(id);
                            }
                        }
                        principal.save();
                        principal.commit();
                    }
                }
                
                // some members are already assigned, so add them one by one
                catch (AttributeValueAlreadyExistsException avae) {
                    
                    // If any member is already assigned, the bulk add is dropped and each member
                    // is added on its own through addPrincipalToParent.
                    trace.debugT("doPrincipalSets", avae);
                    
                    HashSet members = (HashSet)principalsetToAddMap.get(principalSetUID);
                    if (members != null) {
                        Iterator i = members.iterator();
                        while (i.hasNext()) {
                            String id = (String)i.next();
                            
                            // try to assign the single user to the role
                            try {
                                // A member that is already assigned raises an exception that is
                                // only traced, so the other members are still added.
                                pf.addPrincipalToParent(id, principalSetUID);
                            }
                            // catch exception here, only log debug if debugging is on
                            catch (AttributeValueAlreadyExistsException avae2) {
                                if (trace.beDebug()) {
                                    trace.debugT("doPrincipalSets", avae2);
                                    trace.debugT("doPrincipalSets", "Cannot add member " + "\"" + id + "\"" 
                                        + " to principal " + "\"" + principalSetUID + "\"" 
                                        + " because it is already its member.");
                                }
                            }
                            
                        }
                    }
                } // end of catch(AttributeValueAlreadyExistsException avae)
            } // end of try(getMutablePrincipal and other operations)
            catch (UMException umex) {
                // Any other error marks every record among the queued members with a warning.
                if (trace.beDebug()) {
                    trace.debugT("doPrincipalSets", "Error during assignment: " + umex.getMessage(), umex);
                }
                
                // set warnings for all members that could not be added to the group/role
                HashSet members = (HashSet)principalsetToAddMap.get(principalSetUID);
                if (members != null) {
                    Iterator i = members.iterator();
                    while (i.hasNext()) {
                        String id = (String)i.next();
                        
                        // look up every member (actually done several times for a role!)
                        for (int j = 0; j < results.size(); j++) {
                            HashMap user = (HashMap)results.get(j);
                            
                            String result_uid = (String)user.get(UniqueUserID);
                            if (id.equals(result_uid)) {
                                // only provide warning for specific user
                                addWarning(
                                    user,
                                    msgs.print(new Message("CANT_ADD_USER_TO_ROLE_X", principalSetUID)));
                            }
                        }
                    }
                }
            }
           
            
        }
        
        // cleanup
        principalsetToRemoveMap.clear();
        // Both maps are emptied so that the next upload on the same instance starts without queued
        // changes.
        principalsetToAddMap.clear();
    }

    /**
     * Writes an attribute as a key=value line.
     * @param key
     * @param value
     * @throws IOException
     */
    private void writeln(String key, String value, boolean inPortal) throws IOException {       
        // Formats key=value; the value must not be null, because value.length() would throw
        // NullPointerException.
        final StringBuffer b = new StringBuffer(key.length() + 1 + value.length());
        b.append(key);
        b.append("=");
        b.append(value);
        writeln(b.toString(), inPortal);
    }

    private void writeln(String text, boolean inPortal) throws IOException {
        // inPortal selects HTML-escaped output with a <br> after each line, plain text otherwise.
        if (inPortal) {
            writelnEncoded(text);
        } else {
            writelnPlain(text);
        }
    }

    /**
     * writes the given string after HTML encoding
     */
    private void writelnEncoded(String text) throws IOException {
        // The <br> is written after the newline, so it starts the next line of the output.
        writer.write(StringUtils.escapeToHTML(text));
        writer.newLine();
        writer.write("<br>");
    }

    /**
     * writes the given string with no extra encoding
     */
    private void writelnPlain(String text) throws IOException {
        // Writes the text unchanged followed by the platform line separator.
        writer.write(text);
        writer.newLine();
    }

}
