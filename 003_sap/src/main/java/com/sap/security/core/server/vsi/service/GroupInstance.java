/*
 * Wraps another Instance and forwards almost every scan, clean, parameter and job call to it,
 * using the scan group's name as the object name for several byte-based overloads. The constructor
 * takes the owning VirusScanGroup, the wrapped instance and an optional map of Parameters, which
 * it applies to the wrapped instance at once. When the wrapper is garbage collected it hands
 * itself back to its group through returnInstance. releaseInstance gives the wrapped instance back
 * to its adapter or server and clears the field, after which getContentInfo answers with an empty
 * array.
 */
package com.sap.security.core.server.vsi.service;

import com.sap.security.core.server.vsi.api.ContentInfo;
import com.sap.security.core.server.vsi.api.Infection;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.Parameter;
import com.sap.security.core.server.vsi.api.ScanError;
import com.sap.security.core.server.vsi.api.VSIFilterInputStream;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.core.server.vsi.api.exception.VirusScanException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Holds no scan state of its own; results, parameters and error codes all live in the wrapped
 * instance.
 */
public final class GroupInstance implements Instance
{
    /**
     * Logging location for this class, set in the static initializer below.
     */
    private static final Location LOCATION;
    /**
     * Owning group, used to read the name at construction and to receive this wrapper back in
     * finalize.
     */
    private VirusScanGroup m_ScanGroup;
    /**
     * Delegate for nearly every call; becomes null once releaseInstance has handed it back.
     */
    private Instance m_Instance;
    /**
     * Cached group name, also returned by toString.
     */
    private String m_GroupName;

    /**
     * The wrapped instance must be assigned before the parameter loop, because setParameter
     * forwards to it.
     */
    protected GroupInstance(VirusScanGroup m_ScanGroup, Instance m_Instance, TreeMap m_ParameterMap)
        throws VSIServiceException {
        this.m_ScanGroup = m_ScanGroup;
        this.m_Instance = m_Instance;
        // The name is read once here, so a later rename of the group does not reach this wrapper.
        this.m_GroupName = this.m_ScanGroup.getName();
        // A null map leaves the wrapped instance's parameters as they are.
        if (m_ParameterMap != null) {
            // TreeMap values come back in key order, so parameters are applied sorted by key; a
            // value that is not a Parameter raises ClassCastException here.
            final Iterator<Parameter> iterator = m_ParameterMap.values().iterator();
            while (iterator.hasNext()) {
                // Each parameter is forwarded one by one and the boolean result is ignored; a
                // VSIServiceException aborts construction.
                this.setParameter(iterator.next());
            }
        }
    }

    /**
     * Runs when the collector reclaims the wrapper, after the superclass finalizer, and returns it
     * to its group if one is set.
     */
    protected void finalize() throws Throwable {
        try {
            super.finalize();
            if (this.m_ScanGroup != null) {
                this.m_ScanGroup.returnInstance(this);
            }
        }
        catch (Exception ex) {
            // Any exception from the group is rethrown unchanged.
            throw ex;
        }
    }

    public int getLastErrorRC() {
        return this.m_Instance.getLastErrorRC();
    }

    public boolean cleanBytes(final byte[] bytes, final long altSize) throws VSIServiceException {
        // Uses the group name as object name and forwards altSize as the third argument of the
        // wrapped three-argument overload.
        return this.m_Instance.cleanBytes(this.m_GroupName, bytes, altSize);
    }

    public boolean cleanBytes(final byte[] bytes) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // A null array is forwarded with length 0; a 10-byte array is forwarded with length 10.
        long length = 0L;
        if (bytes != null) {
            length = bytes.length;
        }
        return this.m_Instance.cleanBytes(this.m_GroupName, bytes, length);
    }

    public boolean cleanBytes(final String objectName, final byte[] bytes, final long length, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // Unlike scanBytes, a null objectName is forwarded as null here rather than replaced by
        // the group name.
        return this.m_Instance.cleanBytes(objectName, bytes, length, altSize);
    }

    public boolean cleanBytes(final String objectName, final byte[] bytes, final long length) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.cleanBytes(objectName, bytes, length);
    }

    public boolean cleanFile(final String file, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.cleanFile(file, altSize);
    }

    public boolean cleanFile(final String file) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.cleanFile(file);
    }

    public boolean cleanStream(final VSIFilterInputStream vsiFilterInputStream, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.cleanStream(vsiFilterInputStream, altSize);
    }

    public boolean cleanStream(final VSIFilterInputStream vsiFilterInputStream) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.cleanStream(vsiFilterInputStream);
    }

    public boolean cleanStream(final String objectName, final VSIFilterInputStream vsiFilterInputStream, final long length, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.cleanStream(objectName, vsiFilterInputStream, length, altSize);
    }

    public boolean cleanStream(final String objectName, final VSIFilterInputStream vsiFilterInputStream, final long length) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.cleanStream(objectName, vsiFilterInputStream, length);
    }

    /**
     * Reports the cleaned length kept by the wrapped instance after a clean call.
     */
    public long getCleanedLength() throws VSIServiceException {
        return this.m_Instance.getCleanedLength();
    }

    public Parameter getParameter(final String name) throws VSIServiceException {
        return this.m_Instance.getParameter(name);
    }

    public Parameter[] getParameters() throws VSIServiceException {
        return this.m_Instance.getParameters();
    }

    public boolean scanBytes(final byte[] bytes, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // Same shape as cleanBytes above: the group name becomes the object name and altSize fills
        // the third argument.
        return this.m_Instance.scanBytes(this.m_GroupName, bytes, altSize);
    }

    public boolean scanBytes(final byte[] bytes) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // Null bytes give length 0, so the wrapped call still gets a valid length.
        long length = 0L;
        if (bytes != null) {
            length = bytes.length;
        }
        return this.m_Instance.scanBytes(this.m_GroupName, bytes, length);
    }

    public boolean scanBytes(final String objectName, final byte[] bytes, final long length, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // A null objectName falls back to the group name, so a scan without a name is reported as,
        // for example, the group's name.
        return this.m_Instance.scanBytes((objectName == null) ? this.m_GroupName : objectName, bytes, length, altSize);
    }

    public boolean scanBytes(final String objectName, final byte[] bytes, final long length) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanBytes((objectName == null) ? this.m_GroupName : objectName, bytes, length);
    }

    public boolean scanFile(final String file, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanFile(file, altSize);
    }

    public boolean scanFile(final String file) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanFile(file);
    }

    public boolean setDefaultConfig() throws VSIServiceException {
        return this.m_Instance.setDefaultConfig();
    }

    /**
     * Job ID is stored on the wrapped instance, so getJobID reads it back from there.
     */
    @Override
    public void setJobID(final long jobID)
    {
        this.m_Instance.setJobID(jobID);
    }

    public boolean setParameter(final Parameter parameter) throws VSIServiceException {
        return this.m_Instance.setParameter(parameter);
    }

    public boolean setParameters(final Parameter[] parameters) throws VSIServiceException {
        return this.m_Instance.setParameters(parameters);
    }

    /**
     * Deliberately does nothing; active content is instead chosen per call through the
     * activeContent flag of the Ex methods.
     */
    public void setActiveContent(final boolean state) {
        ;
    }

    /**
     * Does nothing; the flag is not stored or forwarded.
     */
    public void setScanInfo(final boolean state) {
        ;
    }

    public boolean scanBytesEx(final boolean activeContent, final byte[] bytes, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // Passes the caller's activeContent flag through and names the object after the group.
        return this.m_Instance.scanBytesEx(activeContent, this.m_GroupName, bytes, altSize);
    }

    public boolean scanBytesEx(final boolean activeContent, final byte[] bytes) throws VSIServiceException, VirusScanException, VirusInfectionException {
        // Null bytes become length 0 before forwarding.
        long length = 0L;
        if (bytes != null) {
            length = bytes.length;
        }
        return this.m_Instance.scanBytesEx(activeContent, this.m_GroupName, bytes, length);
    }

    public boolean scanBytesEx(final boolean activeContent, final String objectName, final byte[] bytes, final long length, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanBytesEx(activeContent, objectName, bytes, length, altSize);
    }

    public boolean scanBytesEx(final boolean activeContent, final String objectName, final byte[] bytes, final long length) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanBytesEx(activeContent, objectName, bytes, length);
    }

    public boolean scanFileEx(final boolean activeContent, final String file, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanFileEx(activeContent, file, altSize);
    }

    public boolean scanFileEx(final boolean activeContent, final String file) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanFileEx(activeContent, file);
    }

    public boolean scanStream(final VSIFilterInputStream vsiFilterInputStream, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanStream(vsiFilterInputStream, altSize);
    }

    public boolean scanStream(final VSIFilterInputStream vsiFilterInputStream) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanStream(vsiFilterInputStream);
    }

    public boolean scanStream(final String objectName, final VSIFilterInputStream vsiFilterInputStream, final long length, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanStream(objectName, vsiFilterInputStream, length, altSize);
    }

    public boolean scanStream(final String objectName, final VSIFilterInputStream vsiFilterInputStream, final long length) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanStream(objectName, vsiFilterInputStream, length);
    }

    public boolean scanStreamEx(final boolean activeContent, final String objectName, final VSIFilterInputStream vsiFilterInputStream, final long length, final long altSize) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanStreamEx(activeContent, objectName, vsiFilterInputStream, length, altSize);
    }

    public boolean scanStreamEx(final boolean activeContent, final String objectName, final VSIFilterInputStream vsiFilterInputStream, final long length) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanStreamEx(activeContent, objectName, vsiFilterInputStream, length);
    }

    public boolean scanStreamEx(final boolean activeContent, final VSIFilterInputStream vsiFilterInputStream, final long length) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanStreamEx(activeContent, vsiFilterInputStream, length);
    }

    public boolean scanStreamEx(final boolean activeContent, final VSIFilterInputStream vsiFilterInputStream) throws VSIServiceException, VirusScanException, VirusInfectionException {
        return this.m_Instance.scanStreamEx(activeContent, vsiFilterInputStream);
    }

    /**
     * Dispatches on the wrapped instance's runtime type; returning early on null makes repeated
     * calls harmless.
     */
    protected void releaseInstance() throws VSIServiceException {
        if (this.m_Instance == null) {
            return;
        }
        if (this.m_Instance instanceof AdapterInstance) {
            ((VirusScanAdapter)((AdapterInstance)this.m_Instance).getAdapter()).returnInstance(this.m_Instance);
            // Cleared only after a successful hand-back, so a failing return keeps the reference.
            this.m_Instance = null;
        }
        else if (this.m_Instance instanceof ServerInstance) {
            ((ServerInstance)this.m_Instance).releaseInstance();
            this.m_Instance = null;
        }
        else {
            // Any other type is only logged at DEBUG and the field keeps its value.
            final VSIServiceMessage message = VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create();
            message.log(Severity.DEBUG, VSILoggingCategories.VSI_GROUP, GroupInstance.LOCATION, "releaseInstance");
        }
    }

    /**
     * Returns the group name, which may be null if the group had no name.
     */
    public String toString() {
        return this.m_GroupName;
    }

    /**
     * Always returns null here, so callers must handle a null result.
     */
    public ScanError[] getScanErrors() {
        return null;
    }

    /**
     * Always returns null, like getScanErrors.
     */
    public Infection[] getInfections() {
        return null;
    }

    @Override
    public long getJobID() throws VSIServiceException {
        // Forwards without a null check, unlike getContentInfo.
        return this.m_Instance.getJobID();
    }

    @Override
    public ContentInfo[] getContentInfo() throws VSIServiceException
    {
        // After releaseInstance the field is null, so an empty array is returned instead of
        // forwarding.
        if (this.m_Instance == null)
        {
            return new ContentInfo[0];
        }
        return this.m_Instance.getContentInfo();
    }

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError so it can be
     * called from a static initializer.
     */
    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static {
        // Loads the class by name once, caches it in groupInstanceClass and builds the logging
        // location from it.
        LOCATION = Location.getLocation((GroupInstance.groupInstanceClass == null) ? (GroupInstance.groupInstanceClass = loadClass("com.sap.security.core.server.vsi.service.GroupInstance")) : GroupInstance.groupInstanceClass);
    }

    /**
     * Has no initializer on purpose: static initializers run in textual order, so an explicit
     * assignment here would run after the block above and overwrite the cached class.
     */
    static Class groupInstanceClass;
}
