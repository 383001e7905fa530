/*
 * Sends data to a remote virus scan server over a pooled JCo RFC connection, either checking it or
 * asking the server to clean it, and keeps the outcome of the most recent call for the getters.
 * Every public scan, clean and Ex overload funnels into scan; the stream overloads first go
 * through scanAStream, which turns the stream into a byte array or a temporary file name. The
 * constructor borrows a client from the shared static pool manager of VirusScanServer only to
 * prove one can be had, and each scan borrows and returns its own client. Parameters start as a
 * copy of the server defaults; setParameter either stores a server parameter, which scan sends as
 * the IT_SCAN_PARAM table, or, for CUST_ names, flips local flags that become IF_WITH_* import
 * values. The result fields (m_rc, m_CleanedLength, m_JobID and the three lists) are shared by all
 * calls on an instance, and only scanAStream is synchronized.
 */
package com.sap.security.core.server.vsi.service;

import com.sap.mw.jco.JCO;
import com.sap.security.core.server.vsi.api.ContentInfo;
import com.sap.security.core.server.vsi.api.Infection;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.Parameter;
import com.sap.security.core.server.vsi.api.ScanError;
import com.sap.security.core.server.vsi.api.VSIConstants;
import com.sap.security.core.server.vsi.api.VSIFilterInputStream;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.core.server.vsi.api.exception.VirusScanException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * One instance talks to one VirusScanServer and holds the parameters, option flags and results of
 * its latest scan; callers read the results through the getters after a scan returns or throws.
 */
public final class ServerInstance implements Instance {

    private static final Location LOCATION = Location.getLocation(ServerInstance.class);

    /**
     * Return code of the last scan as read from EF_SCANRC and possibly remapped by scan;
     * setParameter sets it to 20 when it rejects a parameter name.
     */
    private int m_rc = 0;
    /**
     * When true, scan sends 'X' in IF_WITH_DETAILS and reads the content, infection and error
     * tables; resetInstance sets it to true.
     */
    private boolean m_ScanInfo;
    /**
     * When true, each of these flags makes scan send 'X' in the matching IF_WITH_* import;
     * resetInstance leaves all of them as they are.
     */
    private boolean m_ActiveContent;
    /**
     * Not sent to the server; scan hands it to VirusScanGroup.evalReturnCode when it judges a
     * failed scan.
     */
    private boolean m_NotScannedAsWarning;
    private boolean m_MimeCheck;
    private boolean m_RegexCheck;

    /**
     * Byte length of the data returned by a clean call that ends with return code -1, otherwise
     * -1.
     */
    private long m_CleanedLength = 0L;
    /**
     * Overwritten by every scan with the job id it was given; the overloads without a job id
     * parameter pass this value on, so they reuse the id of the previous call.
     */
    private long m_JobID;
    /**
     * Results of the last scan; the getters turn null into an empty array, so callers never get
     * null.
     */
    private ArrayList m_ScanErrors;
    private ArrayList m_Infections;
    private ArrayList m_ContentInfos;
    /**
     * Supplies the server name, default parameters, parameter table, the PCS factor used for field
     * byte lengths, and the local host check for file scans.
     */
    private VirusScanServer m_myServer;
    /**
     * Non-null only inside the constructor; scan works with its own local client.
     */
    private JCO.Client m_Client;
    /**
     * Maps parameter name to Parameter; as a TreeMap it yields values sorted by name, which is the
     * order getParameters returns.
     */
    private TreeMap m_Parameters;

    protected ServerInstance(VirusScanServer server, TreeMap parameters) throws VSIServiceException {
        m_myServer = server;
        // m_myServer must already be set, because resetInstance loads the default parameters only
        // when the server is non-null.
        resetInstance();

        try {
            // The pool manager is a static field of VirusScanServer, so it is shared by every
            // instance; a null manager or a null client is reported as a bad method input.
            if (VirusScanServer.m_jcoPoolManager != null) {
                m_Client = VirusScanServer.m_jcoPoolManager.getClient(m_myServer.getName());
            }
            else {
                VSIServiceException exception = new VSIServiceException(
                        VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"","<ServerInstance>"),
                        new NullPointerException("Null object for JCO PoolManager"));
                throw exception;
            }
            if (m_Client != null) {
                // A non-null caller map replaces the defaults as a whole instead of being merged,
                // and the same map object is kept, so later setParameter calls write into it.
                if (parameters != null)
                    m_Parameters = parameters;
            }
            else {
                VSIServiceException exception = new VSIServiceException(
                        VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("\"NULL\"","<ServerInstance>"),
                        new NullPointerException("Null object for JCO Client"));
                throw exception;
            }
        }
        catch (JCO.Exception jcoEx) {
            // JCo failures while borrowing the client are logged at FATAL with the JCo key and
            // message, then wrapped in a VSIServiceException.
            VSIServiceMessage message = VSIServiceMessage.ID0305_VSI_JRFC_ERROR.create(jcoEx.getKey(), jcoEx.getLocalizedMessage());
            message.log(Severity.FATAL, VSILoggingCategories.VSI_PROVIDER, LOCATION, jcoEx.getLocalizedMessage());
            throw new VSIServiceException(message, jcoEx);
        }
        finally {
            // The client is only used to verify the connection; it is handed back to the pool right away
            if (m_myServer != null) {
                if (VirusScanServer.m_jcoPoolManager != null && m_Client != null)
                    VirusScanServer.m_jcoPoolManager.releaseClient(m_Client);
            }
            // After construction m_Client is always null, whether or not an exception was thrown.
            m_Client = null;
        }
    }

    /**
     * Restores the per-scan state to its starting values and reloads a fresh copy of the server
     * defaults, which drops any parameters set earlier; m_ActiveContent, m_MimeCheck and
     * m_RegexCheck are not touched.
     */
    protected void resetInstance() {
        m_Client = null;
        m_rc = 0;
        m_ScanInfo = true;
        m_NotScannedAsWarning = false;
        m_CleanedLength = -1L;
        m_JobID = -1L;
        m_Infections = null;
        m_ScanErrors = null;
        m_ContentInfos = null;
        if (m_myServer != null)
            m_Parameters = new TreeMap(m_myServer.getDefaultParameter());
    }

    /**
     * On garbage collection any client still held in m_Client is returned to the pool; exceptions
     * from either step go back to the caller.
     */
    protected void finalize() throws Throwable {
        try {
            super.finalize();
            releaseInstance();
        }
        catch (Exception ex) {
            throw ex;
        }
    }

    public String getName() {
        return m_myServer.getName();
    }

    public int getLastErrorRC() {
        return m_rc;
    }

    /**
     * Builds the import metadata for the RFC call. A null field name with length 0 gives the file
     * layout with only a string IF_FILE; any other pair gives a binary field of the given name
     * plus a 40-character IF_JOB_ID. The length picks the layout and sets no size, so
     * getScanImports("IF_DATA", 1024) and getScanImports("IF_DATA", 1) build the same list.
     */
    private JCO.ParameterList getScanImports(String fieldName, int fieldLength) {
        JCO.ParameterList inList = new JCO.ParameterList();

        if ((fieldName == null) && (fieldLength == 0)) {
            inList.addInfo("IF_FILE", JCO.TYPE_STRING, 0, 0, -1, 0, null, null, 5, null, null);
        }
        else {
            inList.addInfo(fieldName, JCO.TYPE_XSTRING, 0, 0, -1, 0, null, null, 5, null, null);
            inList.addInfo("IF_JOB_ID", JCO.TYPE_CHAR, 40, 40 * m_myServer.PCS, -1, 0, null, null, 5, null, null);
        }
        // The four option flags are one character each and are always declared; as with every CHAR
        // field here, the byte length is the character length times the server's PCS factor.
        inList.addInfo("IF_WITH_DETAILS", JCO.TYPE_CHAR, 1, 1 * m_myServer.PCS, -1, 0, null, null, 5, null, null);
        inList.addInfo("IF_WITH_ACFILTER", JCO.TYPE_CHAR, 1, 1 * m_myServer.PCS, -1, 0, null, null, 5, null, null);
        inList.addInfo("IF_WITH_MIMECHECK", JCO.TYPE_CHAR, 1, 1 * m_myServer.PCS, -1, 0, null, null, 5, null, null);
        inList.addInfo("IF_WITH_PATTERN", JCO.TYPE_CHAR, 1, 1 * m_myServer.PCS, -1, 0, null, null, 5, null, null);

        return inList;
    }

    /**
     * Declares only the EF_SCANRC integer; scan adds CF_DATA itself when it cleans bytes, since
     * only that call returns data.
     */
    private JCO.ParameterList getScanExports() {
        JCO.ParameterList outList = new JCO.ParameterList();
        outList.addInfo("EF_SCANRC", JCO.TYPE_INT, 4, -1, 0, null, null, 2, null, null);
        return outList;
    }

    /**
     * Row layout the server fills with content details; scan reads EXTENSION, CONTENT_TYPE,
     * OBJECT_NAME and OBJECT_SIZE from it.
     */
    private JCO.Table getScanContentTable() {
        JCO.Table content = new JCO.Table("VSCAN_RFC_CONTENT_INFO");

        content.addInfo("OBJECT_TYPE", JCO.TYPE_CHAR, 16, 16 * m_myServer.PCS, -1, 0, null, null, 6, null, null);
        content.addInfo("EXTENSION", JCO.TYPE_CHAR, 4, 4 * m_myServer.PCS, -1, 0, null, null, 6, null, null);
        content.addInfo("CONTENT_TYPE", JCO.TYPE_CHAR, 128, 128 * m_myServer.PCS, -1, 0, null, null, 6, null, null);
        content.addInfo("OBJECT_NAME", JCO.TYPE_CHAR, 132, 132 * m_myServer.PCS, -1, 0, null, null, 6, null, null);
        content.addInfo("OBJECT_SIZE", JCO.TYPE_NUM, 10, 10 * m_myServer.PCS, -1, 0, null, null, 6, null, null);

        return content;
    }

    /**
     * Row layout for scan errors; ERROR_RC is text, and scan turns it into a long only when it is
     * non-empty.
     */
    private JCO.Table getScanErrorTable() {
        JCO.Table errors = new JCO.Table("VSCAN_RFC_SCANERROR");

        errors.addInfo("ERROR_RC", JCO.TYPE_CHAR, 10, 10 * m_myServer.PCS, -1, 0, null, null, 6, null, null);
        errors.addInfo("ERROR_TEXT", JCO.TYPE_CHAR, 132, 132 * m_myServer.PCS, -1, 0, null, null, 6, null, null);
        errors.addInfo("OBJECT_NAME", JCO.TYPE_CHAR, 132, 132 * m_myServer.PCS, -1, 0, null, null, 6, null, null);

        return errors;
    }

    /**
     * Row layout for infections; VIRUS_ID is text, and scan turns it into a long only when it is
     * non-empty.
     */
    private JCO.Table getInfectionTable() {
        JCO.Table infections = new JCO.Table("VSCAN_RFC_INFECTION");

        infections.addInfo("VIRUS_ID", JCO.TYPE_CHAR, 10, 10 * m_myServer.PCS, -1, 0, null, null, 6, null, null);
        infections.addInfo("VIRUS_NAME", JCO.TYPE_CHAR, 132, 132 * m_myServer.PCS, -1, 0, null, null, 6, null, null);
        infections.addInfo("OBJECT_NAME", JCO.TYPE_CHAR, 132, 132 * m_myServer.PCS, -1, 0, null, null, 6, null, null);

        return infections;
    }

    /**
     * The cleanBytes overloads fill in missing arguments and end in scan with cleaning on; the
     * cleaned bytes are copied back into content.
     */
    public boolean cleanBytes(String objectName, byte[] content, long offset, long jobID) throws VSIServiceException,
            VirusScanException, VirusInfectionException {
        return scan(true, objectName, content, offset, jobID);
    }

    public boolean cleanBytes(String objectName, byte[] content, long offset) throws VSIServiceException, VirusScanException,
            VirusInfectionException {
        return cleanBytes(objectName, content, offset, m_JobID);
    }

    public boolean cleanBytes(byte[] content, long offset) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return cleanBytes(m_myServer.getName(), content, offset, m_JobID);
    }

    public boolean cleanBytes(byte[] content) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // The whole array is sent, and a null array gives offset 0, which sends scan down its file
        // branch with the server name as the object name.
        long offset = ((content != null) ? content.length : 0);
        boolean rslt = cleanBytes(m_myServer.getName(), content, offset, m_JobID);
        return rslt;
    }

    public boolean cleanFile(String filename, long jobID) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // A null byte array and offset 0 make scan take its file branch; without a jobID the job
        // id is 0.
        return scan(true, filename, null, 0, jobID);
    }

    public boolean cleanFile(String filename) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return cleanFile(filename, 0L);
    }

    /**
     * The stream overloads pass offset -1 to scanAStream, which forwards it to
     * getStreamAsByteArray.
     */
    public boolean cleanStream(VSIFilterInputStream content, long jobID) throws VSIServiceException, VirusScanException,
            VirusInfectionException {
        boolean clean = false;
        clean = scanAStream(true, m_myServer.getName(), content, -1, jobID);
        return clean;
    }

    public boolean cleanStream(VSIFilterInputStream content) throws VSIServiceException, VirusScanException,
            VirusInfectionException {
        boolean clean = false;
        clean = scanAStream(true, m_myServer.getName(), content, -1, m_JobID);
        return clean;
    }

    public boolean cleanStream(String filename, VSIFilterInputStream content, long offset, long jobID) throws VSIServiceException,
            VirusScanException, VirusInfectionException {
        boolean clean = false;
        clean = scanAStream(true, filename, content, offset, jobID);
        return clean;
    }

    public boolean cleanStream(String filename, VSIFilterInputStream content, long offset) throws VSIServiceException,
            VirusScanException, VirusInfectionException {
        boolean clean = false;
        clean = scanAStream(true, filename, content, -1, offset);
        return clean;
    }

    public long getCleanedLength() throws VSIServiceException, VirusScanException {
        return m_CleanedLength;
    }

    /**
     * Copies the list from the last failed scan into an array; after a successful scan the list is
     * null and an empty array comes back.
     */
    public Infection[] getInfections() throws VSIServiceException, VirusScanException {
        Infection[] retInfections = null;

        if (m_Infections != null) {
            retInfections = (Infection[]) m_Infections.toArray(new Infection[0]);
        }
        else {
            retInfections = new Infection[0];
        }
        return retInfections;
    }

    public long getJobID() {
        return m_JobID;
    }

    public void setJobID(long val) {
        m_JobID = val;
    }

    /**
     * Lookup by exact name; TreeMap.get returns null for a name that was never set or loaded.
     */
    public Parameter getParameter(String paramName) throws VSIServiceException, VirusScanException {
        return (Parameter) m_Parameters.get(paramName);
    }

    public Parameter[] getParameters() throws VSIServiceException, VirusScanException {
        Parameter[] listParams = null;
        if (m_Parameters != null) {
            listParams = (Parameter[]) m_Parameters.values().toArray(new Parameter[0]);
        }
        else {
            listParams = new Parameter[0];
        }
        return listParams;
    }

    public ScanError[] getScanErrors() throws VSIServiceException, VirusScanException {
        ScanError[] scanErrors = null;
        if (m_ScanErrors != null) {
            scanErrors = (ScanError[]) m_ScanErrors.toArray(new ScanError[0]);
        }
        else {
            scanErrors = new ScanError[0];
        }
        return scanErrors;
    }

    /**
     * Returns true only when this instance held a client and handed it back to the pool, and false
     * when there was nothing to return.
     */
    public boolean releaseInstance() {
        boolean releaseRslt = false;

        if (m_myServer != null) {
            if (VirusScanServer.m_jcoPoolManager != null) {
                if (m_Client != null) {
                    VirusScanServer.m_jcoPoolManager.releaseClient(m_Client);
                    m_Client = null;
                    releaseRslt = true;
                }
            }
        }
        return releaseRslt;
    }

    /**
     * The scanBytes overloads end in scan with cleaning off. An offset smaller than the array
     * length sends only that many leading bytes, for example 40 of a 100-byte array.
     */
    public boolean scanBytes(String objectName, byte[] content, long offset, long jobID) throws VSIServiceException,
            VirusScanException, VirusInfectionException {
        return scan(false, objectName, content, offset, jobID);
    }

    public boolean scanBytes(String objectName, byte[] content, long offset) throws VSIServiceException, VirusScanException,
            VirusInfectionException {
        return scan(false, objectName, content, offset, m_JobID);
    }

    public boolean scanBytes(byte[] content, long offset) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return scan(false, getName(), content, offset, m_JobID);
    }

    public boolean scanBytes(byte[] content) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // The full array length is the offset, so the whole array is sent; a null array gives
        // offset 0 and the file branch.
        return scan(false, getName(), content, ((content != null) ? content.length : 0), m_JobID);
    }

    public boolean scanFile(String objectName, long jobID) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // Same file branch as cleanFile but with only a check; scanFile(String) uses job id 0
        // rather than the current m_JobID.
        return scan(false, objectName, null, 0, jobID);
    }

    public boolean scanFile(String objectName) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return scanFile(objectName, 0L);
    }

    public boolean setDefaultConfig() {
        return true;
    }

    /**
     * param must not be null. A name that is neither among the server defaults nor prefixed CUST_
     * sets m_rc to 20 and throws. A CUST_ value counts as true for "1" or any case of "true" and
     * false for anything else, and it is matched against the first four entries of
     * VSIConstants.VSI_CUST_PARAM_NAMES; other CUST_ names are accepted and ignored. A known
     * server name replaces any earlier entry with that name.
     */
    public boolean setParameter(Parameter param) throws VSIServiceException {
        String sParamName = param.getParameterName();

        if (!m_myServer.getDefaultParameter().containsKey(sParamName) && !sParamName.startsWith("CUST_")) {
            VSIServiceException vsiEx = null;
            vsiEx = new VSIServiceException(VSIServiceMessage.ID0455_VSI_PARAMETER_UNKNOWN.create(sParamName, m_myServer.getName()), null);
            m_rc = 20;
            throw vsiEx;
        }
        else if (sParamName.startsWith("CUST_")) {
            // Customer parameters switch local options and are not sent to the scan server
            String sValue = param.getParameterValue();
            boolean bValue = false;

            if (sValue.equals("1")) {
                bValue = true;
            }
            else {
                bValue = Boolean.valueOf(sValue).booleanValue();
            }

            if (sParamName.equals(VSIConstants.VSI_CUST_PARAM_NAMES[0]))
                m_NotScannedAsWarning = bValue;
            else if (sParamName.equals(VSIConstants.VSI_CUST_PARAM_NAMES[1]))
                m_ActiveContent = bValue;
            else if (sParamName.equals(VSIConstants.VSI_CUST_PARAM_NAMES[2]))
                m_MimeCheck = bValue;
            else if (sParamName.equals(VSIConstants.VSI_CUST_PARAM_NAMES[3])) {
                // This entry works in reverse: a true value turns detailed results off.
                m_ScanInfo = !bValue;
            }
        }
        else
            m_Parameters.put(sParamName, param);
        return true;
    }

    /**
     * Applies the parameters in array order and stops at the first rejected name, leaving the ones
     * before it applied; null or empty input changes nothing.
     */
    public boolean setParameters(Parameter[] param) throws VSIServiceException {
        if (param == null || param.length == 0) {
            return true;
        }

        for (int i = 0; i < param.length; i++) {
            setParameter(param[i]);
        }
        return true;
    }

    /**
     * Runs one RFC call from start to end: it borrows a client, builds the parameter table from
     * m_Parameters, picks one of four function modules, sets the option flags, executes, and reads
     * EF_SCANRC. Return code 0, or -1 with cleaned data, returns true at once. Any other code
     * fills the infection or error list and leaves the verdict to VirusScanGroup.evalReturnCode.
     */
    private boolean scan(boolean bClean, String objectName, byte[] content, long offset, long jobID) throws VSIServiceException,
            VirusScanException, VirusInfectionException {
        boolean bReturn = false;

        JCO.Client client = null;

        m_JobID = jobID;
        // The object name is what goes into IF_JOB_ID, not the numeric job id; the numeric id only
        // goes into the Infection and ScanError objects.
        String sJobID = objectName;
        // The result lists are those of the last scan only.
        m_Infections = null;
        m_ScanErrors = null;

        try {
            client = VirusScanServer.m_jcoPoolManager.getClient(m_myServer.getName());

            JCO.Table paramTable = m_myServer.getParamTable(m_Parameters);
            JCO.Table scanErrors = getScanErrorTable();
            JCO.Table infections = getInfectionTable();
            JCO.Table scanContent = getScanContentTable();

            JCO.ParameterList inParms = null;
            JCO.ParameterList outParms = getScanExports();
            JCO.ParameterList tableParms = new JCO.ParameterList();

            JCO.Function func = null;

            // Byte branch when there is content or a non-zero offset; only null content with
            // offset 0 counts as a file scan.
            if (content != null || offset != 0) {
                if (bClean) {
                    func = new JCO.Function("VSCAN_RFC_CLEAN_BYTES");
                    // Cleaning sends the whole array whatever the offset; CF_DATA is also declared
                    // as an export, because that is where the server returns the cleaned bytes.
                    inParms = getScanImports("CF_DATA", (int) offset);
                    inParms.setValue(content, "CF_DATA");
                    outParms.addInfo("CF_DATA", JCO.TYPE_XSTRING, 0, 0, -1, 0, null, null, 6, null, null);
                }
                else {
                    func = new JCO.Function("VSCAN_RFC_SCAN_BYTES");
                    inParms = getScanImports("IF_DATA", (int) offset);
                    // Only the first offset bytes are sent when the offset is shorter than the
                    // array; an offset equal to or past the end sends the whole array.
                    if (offset < content.length) {
                        byte[] someBytes = new byte[(int) offset];
                        System.arraycopy(content, 0, someBytes, 0, (int) offset);
                        inParms.setValue(someBytes, "IF_DATA");
                    }
                    else
                        inParms.setValue(content, "IF_DATA");
                }
                // An empty or null object name is replaced by the server name so that IF_JOB_ID is
                // never left blank.
                if (objectName != null && objectName.length() > 0)
                    inParms.setValue(sJobID, "IF_JOB_ID");
                else {
                    sJobID = m_myServer.getName();
                    inParms.setValue(sJobID, "IF_JOB_ID");
                }
            }
            else {
                // File scans require the scan server to run on the local host
                if (bClean) {
                    func = new JCO.Function("VSCAN_RFC_CLEAN_FILE");
                    inParms = getScanImports(null, 0);
                    // File scans need the server on the local host; the check runs before any RFC
                    // call, and the finally block still returns the borrowed client.
                    if (!m_myServer.isLocalHost()) {
                        VSIServiceMessage errmsg1 = VSIServiceMessage.ID0322_VSI_SERVER_HOST_DIFFERENT.create(getName());
                        throw new VSIServiceException(errmsg1, VSIConstants.VSI_E_SCAN_FAILED, null);
                    }
                    inParms.setValue(objectName, "IF_FILE");
                }
                else {
                    func = new JCO.Function("VSCAN_RFC_SCAN_FILE");
                    inParms = getScanImports(null, 0);
                    if (!m_myServer.isLocalHost()) {
                        VSIServiceMessage errmsg1 = VSIServiceMessage.ID0322_VSI_SERVER_HOST_DIFFERENT.create(getName());
                        throw new VSIServiceException(errmsg1, VSIConstants.VSI_E_SCAN_FAILED, null);
                    }

                    inParms.setValue(objectName, "IF_FILE");
                }
            }
            // Flags are written only when true; a false flag stays at the parameter list's initial
            // value.
            if (m_ScanInfo == true) {
                inParms.setValue('X', "IF_WITH_DETAILS");
            }
            if (m_ActiveContent == true) {
                inParms.setValue('X', "IF_WITH_ACFILTER");
            }
            if (m_MimeCheck == true) {
                inParms.setValue('X', "IF_WITH_MIMECHECK");
            }
            if (m_RegexCheck == true) {
                inParms.setValue('X', "IF_WITH_PATTERN");
            }

            // IT_SCAN_PARAM carries the parameter table to the server; the other three tables are
            // declared empty, from their metadata, for the server to fill.
            tableParms.addInfo("IT_SCAN_PARAM", JCO.TYPE_TABLE, paramTable.getTabLength(), -1, 0, null, null, 5,
                    paramTable.getMetaData(), null);
            tableParms.setValue(paramTable, "IT_SCAN_PARAM");
            tableParms.addInfo("ET_SCANERROR", JCO.TYPE_TABLE, scanErrors.getTabLength(), -1, 0, null, null, 6,
                    scanErrors.getMetaData(), null);
            tableParms.addInfo("ET_INFECTIONS", JCO.TYPE_TABLE, infections.getTabLength(), -1, 0, null, null, 6,
                    infections.getMetaData(), null);
            tableParms.addInfo("ET_CONTENTINFO", JCO.TYPE_TABLE, scanContent.getTabLength(), -1, 0, null, null, 6,
                    scanContent.getMetaData(), null);

            func.setImportParameterList(inParms);
            func.setExportParameterList(outParms);
            func.setTableParameterList(tableParms);

            client.execute(func);
            // The result depends on EF_SCANRC: 0 means clean, -1 means cleaned data came back in
            // CF_DATA, and any other value is a failure handled below.
            m_rc = func.getExportParameterList().getInt("EF_SCANRC");
            if (m_rc == -1) {
                // The cleaned content is written back into the caller's buffer
                byte[] retbyte = func.getExportParameterList().getByteArray("CF_DATA");
                m_CleanedLength = retbyte.length;
                // The cleaned bytes overwrite the start of the caller's array, so the array must
                // be at least as long as the returned data; m_CleanedLength tells the caller how
                // many of those bytes are valid.
                System.arraycopy(retbyte, 0, content, 0, (int) m_CleanedLength);
            }
            else {
                m_CleanedLength = -1;
            }

            // Success returns true before the infection and error lists are built, so those fields
            // stay null and their getters return empty arrays.
            if (m_rc == 0 || m_rc == -1) {
                if (m_ScanInfo == true) {
                    int numRows = 0;
                    JCO.Table tabContentInfo = null;

                    tabContentInfo = func.getTableParameterList().getTable("ET_CONTENTINFO");
                    if (tabContentInfo != null)
                        numRows = tabContentInfo.getNumRows();

                    if (numRows > 0) {
                        m_ContentInfos = new ArrayList(numRows);
                        // An empty or missing OBJECT_SIZE is stored as 0; any other text is parsed
                        // with Long.parseLong.
                        for (int i = 0; tabContentInfo != null && i < numRows; i++) {
                            tabContentInfo.setRow(i);
                            String sTemp = tabContentInfo.getString("OBJECT_SIZE");
                            m_ContentInfos.add(new ContentInfo(tabContentInfo.getString("EXTENSION"), tabContentInfo
                                    .getString("CONTENT_TYPE"), tabContentInfo.getString("OBJECT_NAME"), (sTemp == null
                                    || sTemp.length() <= 0 ? 0
                                    : Long.parseLong(sTemp))));
                        }
                    }
                }
                return true;
            }
            else {
                // Failure path: the lists are filled only when detailed results are on, so with
                // details off both stay empty.
                LinkedList objInfections = new LinkedList();
                LinkedList objErrors = new LinkedList();

                if (m_ScanInfo == true) {
                    int numRows = 0;
                    JCO.Table tabContentInfo = null;

                    tabContentInfo = func.getTableParameterList().getTable("ET_CONTENTINFO");
                    if (tabContentInfo != null)
                        numRows = tabContentInfo.getNumRows();

                    if (numRows > 0) {
                        m_ContentInfos = new ArrayList(numRows);
                        for (int i = 0; tabContentInfo != null && i < numRows; i++) {
                            tabContentInfo.setRow(i);
                            String sTemp = tabContentInfo.getString("OBJECT_SIZE");
                            m_ContentInfos.add(new ContentInfo(tabContentInfo.getString("EXTENSION"), tabContentInfo
                                    .getString("CONTENT_TYPE"), tabContentInfo.getString("OBJECT_NAME"), (sTemp == null
                                    || sTemp.length() <= 0 ? 0
                                    : Long.parseLong(sTemp))));
                        }
                    }
                    // Negative codes are read as infections from ET_INFECTIONS; positive codes are
                    // read as errors from ET_SCANERROR. The other table is not read.
                    if (m_rc < 0) {
                        JCO.Table tabInfections = null;
                        tabInfections = func.getTableParameterList().getTable("ET_INFECTIONS");
                        for (int i = 0; i < tabInfections.getNumRows(); i++) {
                            tabInfections.setRow(i);
                            long rc = 0;
                            // A blank VIRUS_ID becomes 0; each Infection records the current job
                            // id and the offset passed to scan.
                            if (tabInfections.getString("VIRUS_ID").length() > 0) {
                                rc = tabInfections.getLong("VIRUS_ID");
                            }
                            objInfections.add(new Infection(false, m_JobID, rc, tabInfections.getString("VIRUS_NAME"),
                                    tabInfections.getString("OBJECT_NAME"), offset, ""));
                        }
                    }
                    else {
                        JCO.Table tabErrors = null;
                        tabErrors = func.getTableParameterList().getTable("ET_SCANERROR");
                        for (int i = 0; i < tabErrors.getNumRows(); i++) {
                            tabErrors.setRow(i);
                            long rc = 0;
                            // A blank ERROR_RC becomes 0; each ScanError records the current job
                            // id and the offset passed to scan.
                            if (tabErrors.getString("ERROR_RC").length() > 0) {
                                rc = tabErrors.getLong("ERROR_RC");
                            }
                            objErrors.add(new ScanError(m_JobID, rc, tabErrors.getString("ERROR_TEXT"), tabErrors
                                    .getString("OBJECT_NAME"), offset));
                        }
                    }
                }
                // Return codes outside the known range are derived from the collected results
                if (m_rc < -6 || m_rc > 27) {
                    if (objInfections.size() > 0) {
                        if (bClean)
                            m_rc = -6;
                        else
                            m_rc = -2;
                    }
                    else if (objErrors.size() > 0) {
                        m_rc = 13;
                    }
                    else {
                        if (m_ScanInfo) {
                            m_rc = 0;
                        } else
                        {
                            m_rc = 13;
                        }
                    }
                }
                // The fields are set before the evaluation, so the getters show this scan's
                // infections and errors even if evalReturnCode throws.
                m_Infections = new ArrayList(objInfections);
                m_ScanErrors = new ArrayList(objErrors);
                // The boolean result comes from evalReturnCode, given the server name, the object
                // name, the warning flag, both lists and the final code.
                bReturn = VirusScanGroup.evalReturnCode(this.getName(), sJobID, m_NotScannedAsWarning, objInfections, objErrors, m_rc);
            }
        }
        catch (JCO.ConversionException jcoCEx) {
            // Conversion failures are caught in their own handler, so they are logged and wrapped
            // with the conversion message rather than the general JCo one.
            VSILoggingCategories.VSI_PROVIDER.logThrowableT(Severity.ERROR, LOCATION, "scan", jcoCEx);
            LOCATION.exiting(jcoCEx);
            throw new VSIServiceException(VSIServiceMessage.ID0308_JRFC_CONVERSION_ERROR.create(jcoCEx.getKey(), jcoCEx
                    .getLocalizedMessage()), jcoCEx);
        }
        catch (JCO.Exception jcoEx) {
            String errkey = jcoEx.getKey();
            VSILoggingCategories.VSI_PROVIDER.logThrowableT(Severity.ERROR, LOCATION, "scan", jcoEx);
            LOCATION.exiting(jcoEx);
            // The JCo error key picks the message: PARAMETER_ERROR becomes an invalid-parameter
            // error, NOT_AVAILABLE a connection error naming this server, and any other key a
            // generic RFC error.
            if (errkey.equals("PARAMETER_ERROR"))
                throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_INVALID_PARAM), VSIConstants.VSI_E_INVALID_PARAM, jcoEx);
            else if (errkey.equals("NOT_AVAILABLE"))
                throw new VSIServiceException(VSIServiceMessage.ID0300_VSI_SERVER_CONNECT.create(this.getName()), jcoEx);
            else
                throw new VSIServiceException(VSIServiceMessage.ID0305_VSI_JRFC_ERROR.create(jcoEx.getKey(), jcoEx
                        .getLocalizedMessage()), jcoEx);
        }
        finally {
            // The client goes back to the pool on every exit from scan, whether it returns true
            // early, throws, or finishes.
            if (m_myServer != null) {
                if (VirusScanServer.m_jcoPoolManager != null && client != null)
                    VirusScanServer.m_jcoPoolManager.releaseClient(client);
            }
        }
        return bReturn;
    }

    /**
     * A null stream counts as clean and nothing is sent. The stream must be a
     * VSIFilterInputStreamImpl, because the cast fails otherwise, and a file-backed stream is
     * rejected in favor of scanFile. The stream is read in full to a byte array, or to a temporary
     * file when no array comes back, and then goes to scan. The method is synchronized on the
     * instance, which the other scan entry points are not.
     */
    private synchronized boolean scanAStream(boolean bClean, String objectName, VSIFilterInputStream content, long offset, long jobID)
            throws VSIServiceException, VirusScanException, VirusInfectionException {
        byte[] inBytes = null;

        if (content == null)
            return true;

        VSIFilterInputStreamImpl fis = (VSIFilterInputStreamImpl) content;
        if (fis.isFileStream()) {
            IllegalArgumentException argEx = new IllegalArgumentException("You passed a FileInputStream, use scanFile instead!!!");
            throw new VSIServiceException(argEx);
        }

        try {
            // Marking with the largest limit lets reset rewind after the whole stream is read, so
            // the caller can read it again.
            content.mark(Integer.MAX_VALUE);
            inBytes = fis.getStreamAsByteArray(objectName, offset);
            if (inBytes == null) {
                // The stream was buffered to a temporary file, so it is scanned as a file
                return scan(bClean, fis.getTempFileName(), null, 0, jobID);
            }
            content.reset();
        }
        catch (IOException ioEx) {
            throw new VSIServiceException(ioEx);
        }
        // The stream's size is the offset, so scan sends the buffered array, trimmed to that size
        // if it is shorter than the array.
        return scan(bClean, objectName, inBytes, fis.getSize(), jobID);
    }

    /**
     * Sets the same flag as the matching CUST_ parameter; it stays in effect until changed,
     * because resetInstance does not clear it.
     */
    public void setActiveContent(boolean val) {
        m_ActiveContent = val;
    }

    /**
     * Unlike the CUST_ parameter for details, this takes the value as given: true turns detailed
     * results on.
     */
    public void setScanInfo(boolean val) {
        m_ScanInfo = val;
    }


    /**
     * The Ex variants take the clean/scan choice as an argument; this one sends content under the
     * server name with the current job id.
     */
    public boolean scanBytesEx(boolean bFlag, byte[] content, long offset) throws VSIServiceException, VirusScanException,
            VirusInfectionException {
        return scan(bFlag, getName(), content, offset, m_JobID);
    }

    public boolean scanBytesEx(boolean bFlag, byte[] content) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // Delegates to cleanBytes or scanBytes, which send the whole array.
        if (bFlag)
            return cleanBytes(content);
        else
            return scanBytes(content);
    }

    public boolean scanBytesEx(boolean clean, String objectName, byte[] content, long offset) throws VSIServiceException,
            VirusScanException, VirusInfectionException {
        return scan(clean, objectName, content, offset, m_JobID);
    }

    public boolean scanBytesEx(boolean clean, String objectName, byte[] content, long offset, long jobID)
            throws VSIServiceException, VirusScanException, VirusInfectionException {
        return scan(clean, objectName, content, offset, jobID);
    }

    public boolean scanFileEx(boolean bFlag, String fileName) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // Unlike scanFile(String), this uses the current m_JobID rather than 0.
        return scan(bFlag, fileName, null, 0L, m_JobID);
    }

    public boolean scanFileEx(boolean bFlag, String fileName, long jobID) throws VSIServiceException, VirusScanException,
            VirusInfectionException {
        return scan(bFlag, fileName, null, 0L, jobID);
    }

    /**
     * Check-only stream overloads, with offset -1 forwarded to getStreamAsByteArray and the object
     * name defaulting to the server name.
     */
    public boolean scanStream(VSIFilterInputStream content) throws VSIServiceException, VirusScanException, VirusInfectionException {
        boolean scanRslt = false;
        scanRslt = scanAStream(false, m_myServer.getName(), content, -1, m_JobID);
        return scanRslt;
    }

    public boolean scanStream(VSIFilterInputStream content, long jobID) throws VSIServiceException, VirusScanException,
            VirusInfectionException {
        boolean scanRslt = false;
        scanRslt = scanAStream(false, m_myServer.getName(), content, -1, jobID);
        return scanRslt;
    }

    public boolean scanStream(String filename, VSIFilterInputStream content, long offset, long jobID) throws VSIServiceException,
            VirusScanException, VirusInfectionException {
        boolean scanRslt = false;
        scanRslt = scanAStream(false, filename, content, offset, jobID);
        return scanRslt;
    }

    public boolean scanStream(String filename, VSIFilterInputStream content, long offset) throws VSIServiceException,
            VirusScanException, VirusInfectionException {
        boolean scanRslt = false;
        scanRslt = scanAStream(false, filename, content, -1, offset);
        return scanRslt;
    }

    public boolean scanStreamEx(boolean bFlag, VSIFilterInputStream content) throws VSIServiceException, VirusScanException,
            VirusInfectionException {
        // The flag chooses cleaning or checking for a stream, using the server name and the
        // current job id.
        return scanAStream(bFlag, getName(), content, -1, m_JobID);
    }

    public boolean scanStreamEx(boolean bFlag, VSIFilterInputStream content, long offset) throws VSIServiceException,
            VirusScanException, VirusInfectionException {
        return scanAStream(bFlag, getName(), content, offset, m_JobID);
    }

    public boolean scanStreamEx(boolean bFlag, String fileName, VSIFilterInputStream content, long offset) throws VSIServiceException,
            VirusScanException, VirusInfectionException {
        boolean scanRslt = false;
        scanRslt = scanAStream(bFlag, fileName, content, offset, m_JobID);
        return scanRslt;
    }

    public boolean scanStreamEx(boolean bFlag, String fileName, VSIFilterInputStream content, long offset, long jobID)
            throws VSIServiceException, VirusScanException, VirusInfectionException {
        boolean scanRslt = false;
        scanRslt = scanAStream(bFlag, fileName, content, offset, jobID);
        return scanRslt;
    }

    /**
     * Returns the content rows stored by a scan run with details on, or an empty array when none
     * have been stored.
     */
    public ContentInfo[] getContentInfo() throws VSIServiceException {
        if (m_ContentInfos != null) {
            return (ContentInfo[]) m_ContentInfos.toArray(new ContentInfo[0]);
        }
        return new ContentInfo[0];
    }
}
