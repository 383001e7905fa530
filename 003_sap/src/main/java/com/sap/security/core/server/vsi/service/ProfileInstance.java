/*
 * Presents an ordered list of scanner instances, the profile steps, as one Instance and forwards
 * every scan or clean call to them by reflection. Each public scan/clean overload builds a method
 * name, a parameter-type array and an argument array and passes them to the private scan
 * dispatcher. The dispatcher walks the steps in order, pushes the stored profile parameters to
 * each step, invokes the named method, and uses the linkage value to decide when to stop and which
 * exception to raise. The fields m_rc and m_CleanedLength are reset by every scan and filled from
 * the first step that completes. releaseInstance nulls the slots of nested group and profile
 * instances, so later scans find those slots empty.
 */
package com.sap.security.core.server.vsi.service;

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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Describes a instance of a virus scan profile.
 */

public final class ProfileInstance implements Instance
{
 // logging location
    private static final Location LOCATION = Location.getLocation(ProfileInstance.profileInstanceClass == null ? (ProfileInstance.profileInstanceClass = classForName("com.sap.security.core.server.vsi.service.ProfileInstance")) : ProfileInstance.profileInstanceClass);

  /** Last error return code */
  private int m_rc;
  /** Array of virus scanner instances. */
  private volatile Instance[] m_vsInstances;
  /** Profile parameters of this profile instance. */
  private TreeMap m_Parameters = new TreeMap();
  /**
   * Name of the profile.
   */
  private String m_ProfileName;
  /**
   * Linkage criterion of the profile
   */
  private int m_ProfileLinkage;
  /**
   * Length of the clean bytes to return.
   */
  private long m_CleanedLength;

  /**
   * Create a new instance of the profile.
   */
  protected ProfileInstance(VirusScanProfile instance, Instance[] vsInstances, TreeMap parameters) throws VSIServiceException {

    // -1 means no step has reported a cleaned length yet; scan resets this marker before each run.
    m_CleanedLength = -1;
    m_vsInstances = vsInstances;
    m_ProfileName = instance.getName();

    // The map is kept as given, not copied, and scan pushes all of its values to each step before
    // every invocation.
    m_Parameters = parameters;
    m_ProfileLinkage = instance.getProfileLinkCondition();

        // Preload default config if parameters have been passed
    if (null != parameters && parameters.size() > 0 && m_vsInstances != null && m_vsInstances.getClass().isArray() == true) {
      // Only GroupInstance steps get their default configuration loaded, and this happens before
      // the parameter loop below, so the parameters are applied on top of the defaults.
      for (int index = 0; index < m_vsInstances.length; index++) {
        if (m_vsInstances[index] != null && m_vsInstances[index] instanceof GroupInstance) {
          ((GroupInstance) m_vsInstances[index]).setDefaultConfig();
        }
      }
    }

        // Set parameters of the profile to all vs instances
    if (null != parameters && parameters.size() > 0) {
      // Each parameter is forwarded to every non-null step through setParameter. If parameters are
      // passed while the step array is null, that call throws, so construction fails.
      Iterator iter = parameters.values().iterator();

      while (iter.hasNext()) {
        Parameter parameter = (Parameter) iter.next();
        this.setParameter(parameter);
      }
    }
  }

  /**
   * Returns the last return code.
   */
  public int getLastErrorRC() {
    // Holds the return code copied from the first step that completed in the most recent scan. It
    // is not updated when every step fails.
    return m_rc;
  }

  /**
   * Without a file name, the byte overloads pass the profile name as the String argument, so the
   * step sees the profile name in the file-name position. The final true turns on the
   * cleaned-length consistency check in scan.
   */
  public boolean cleanBytes(byte[] buffer, long nbrOfBytes) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call cleanBytes
   */
    return scan("cleanBytes", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class}, new Object[]{m_ProfileName, buffer, new Long(nbrOfBytes)}, true);
  }

  /**
   * A null buffer is passed on with a length of 0. Otherwise the whole array length is used, for
   * example 512 for a 512-byte array.
   */
  public boolean cleanBytes(byte[] buffer) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call cleanBytes
   */
    return scan("cleanBytes", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class}, new Object[]{m_ProfileName, buffer, new Long((buffer == null ? 0 : buffer.length))}, true);
  }

  /**
   * The four-argument form adds contentLength, so the type array carries two long.class entries to
   * match the target method's signature exactly; getMethod needs an exact match.
   */
  public boolean cleanBytes(String fileName, byte[] buffer, long nbrOfBytes, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call cleanBytes
   */
    return scan("cleanBytes", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class, long.class}, new Object[]{fileName, buffer, new Long(nbrOfBytes), new Long(contentLength)}, true);
  }

  public boolean cleanBytes(String fileName, byte[] buffer, long nbrOfBytes) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
    * Call cleanBytes
    */
    return scan("cleanBytes", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class}, new Object[]{fileName, buffer, new Long(nbrOfBytes)}, true);
  }

  /**
   * File cleaning passes false for the length check, unlike the byte and stream clean variants.
   */
  public boolean cleanFile(String fileName, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call cleanFile
   */
    return scan("cleanFile", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, long.class}, new Object[]{fileName, new Long(contentLength)}, false);
  }

  public boolean cleanFile(String fileName) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call cleanFile
   */
    return scan("cleanFile", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass}, new Object[]{fileName}, false);
  }

  /**
   * The stream is handed to each step in turn, so every step after the first gets the same stream
   * object.
   */
  public boolean cleanStream(VSIFilterInputStream in, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call cleanStream
   */
    return scan("cleanStream", new Class[]{filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass, long.class}, new Object[]{in, new Long(contentLength)}, true);
  }

  public boolean cleanStream(VSIFilterInputStream in) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call cleanStream
   */
    return scan("cleanStream", new Class[]{filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass}, new Object[]{in}, true);
  }

  public boolean cleanStream(String fileName, VSIFilterInputStream in, long nbrOfBytes, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call cleanStream
   */
    return scan("cleanStream", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass, long.class, long.class}, new Object[]{fileName, in, new Long(nbrOfBytes), new Long(contentLength)}, true);
  }

  public boolean cleanStream(String fileName, VSIFilterInputStream in, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
    * Call cleanStream
    */
    return scan("cleanStream", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass, long.class}, new Object[]{fileName, in, new Long(contentLength)}, true);
  }

  /**
   * Returns -1 until a scan has had a step complete, and stays -1 if every completing step
   * reported -1.
   */
  public long getCleanedLength() {
    return m_CleanedLength;
  }

  /**
   * Always an empty array; infections from the steps are not collected.
   */
  public Infection[] getInfections() {
    /*
    * Chain is currently not returning the infections found
    */
    return new Infection[0];
  }

  /**
   * Returns the job id of the first non-null step. It returns 0 when there are no steps, when
   * every slot is null, or when that step throws VSIServiceException.
   */
  public long getJobID() {
    if (null == m_vsInstances || 0 == m_vsInstances.length) {
      return 0;
    }

    try {
      for (int index = 0; index < m_vsInstances.length; index++) {
        if (null == m_vsInstances[index]) {
          continue;
        }
        return m_vsInstances[index].getJobID();
      }
    } catch (VSIServiceException e) {
      return 0;
    }
    return 0;
  }

  /**
   * Looks the parameter up by the key the constructor's map was built with. It does not consult
   * the steps.
   */
  public Parameter getParameter(String name) {
    return (Parameter) m_Parameters.get(name);
  }

  /**
   * Returns a new array in the map's sorted key order; the array can be changed without affecting
   * the map.
   */
  public Parameter[] getParameters() {
    if (null != m_Parameters) {
      return (Parameter[]) m_Parameters.values().toArray(new Parameter[0]);
    }
    return new Parameter[0];
  }

  /**
   * Always an empty array; scan errors from the steps are not collected.
   */
  public ScanError[] getScanErrors() {
    /*
    * Chain is currently not returning the ScanErrors found
    */
    return new ScanError[0];
  }

  /**
   * Scanning passes false for the length check, so steps may report different cleaned lengths
   * without error.
   */
  public boolean scanBytes(byte[] buffer, long nbrOfBytes) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanBytes
   */
    return scan("scanBytes", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class}, new Object[]{m_ProfileName, buffer, new Long(nbrOfBytes)}, false);
  }

  public boolean scanBytes(byte[] buffer) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanBytes
   */
    return scan("scanBytes", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class}, new Object[]{m_ProfileName, buffer, new Long((buffer == null ? 0 : buffer.length))}, false);
  }

  public boolean scanBytes(String fileName, byte[] buffer, long nbrOfBytes, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanBytes
   */
    return scan("scanBytes", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class, long.class}, new Object[]{fileName, buffer, new Long(nbrOfBytes), new Long(contentLength)}, false);
  }

  public boolean scanBytes(String fileName, byte[] buffer, long nbrOfBytes) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
    * Call scanBytes
    */
    return scan("scanBytes", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class}, new Object[]{fileName, buffer, new Long(nbrOfBytes)}, false);
  }

  public boolean scanFile(String fileName, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanFile
   */
    return scan("scanFile", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, long.class}, new Object[]{fileName, new Long(contentLength)}, false);
  }

  public boolean scanFile(String fileName) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanFile
   */
    return scan("scanFile", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass}, new Object[]{fileName}, false);
  }

  /**
   * Fails when there are no steps at all. Null slots are skipped, and the method returns true once
   * every non-null step has reloaded its defaults.
   */
  public boolean setDefaultConfig() throws VSIServiceException {
    if (null == m_vsInstances || 0 == m_vsInstances.length) {
      throw new VSIServiceException(VSIServiceMessage.ID0319_NO_PROFILE_STEPS.create(m_ProfileName), null);
    }

    for (int index = 0; index < m_vsInstances.length; index++) {
      if (null == m_vsInstances[index]) {
        continue;
      }
      m_vsInstances[index].setDefaultConfig();
    }
    return true;
  }

  /**
   * The same id is pushed to every non-null step, so getJobID afterwards returns it from the first
   * of them.
   */
  public void setJobID(long jobID) {
    if (null == m_vsInstances || 0 == m_vsInstances.length) {
      return;
    }

    for (int index = 0; index < m_vsInstances.length; index++) {
      if (null == m_vsInstances[index]) {
        continue;
      }
      m_vsInstances[index].setJobID(jobID);
    }
  }

  /**
   * The parameter is forwarded to the steps but not added to m_Parameters. scan later pushes the
   * stored map to each step before every call, after whatever was set here.
   */
  public boolean setParameter(Parameter parameter) throws VSIServiceException {
    if (null == m_vsInstances) {
      throw new VSIServiceException(VSIServiceMessage.ID0319_NO_PROFILE_STEPS.create(m_ProfileName), null);
    }

    // The array is known to be non-null here, so the loop below always runs.
    if (m_vsInstances == null || m_vsInstances.getClass().isArray() == false) {
      return true;
    }

    for (int index = 0; index < m_vsInstances.length; index++) {
      if (null == m_vsInstances[index]) {
        continue;
      }
      m_vsInstances[index].setParameter(parameter);
    }
    return true;
  }

  /**
   * Same forwarding as setParameter, with the whole array passed to each non-null step in one
   * call.
   */
  public boolean setParameters(Parameter[] parameters) throws VSIServiceException {

    if (null == m_vsInstances) {
      throw new VSIServiceException(VSIServiceMessage.ID0319_NO_PROFILE_STEPS.create(m_ProfileName), null);
    }

    if (m_vsInstances == null || m_vsInstances.getClass().isArray() == false) {
      return true;
    }

    for (int index = 0; index < m_vsInstances.length; index++) {
      if (null == m_vsInstances[index]) {
        continue;
      }
      m_vsInstances[index].setParameters(parameters);
    }
    return true;
  }

  /**
   * Accepted but ignored; the flag is not forwarded to the steps.
   */
  public void setActiveContent(boolean active) {
    // NOP
  }

  public void setScanInfo(boolean scanInfo) {
    // NOP
  }

  /**
   * The clean flag is passed both as the first argument of the target method and as the
   * length-check switch, so the check runs only when cleaning is requested.
   */
  public boolean scanBytesEx(boolean clean, byte[] buffer, long nbrOfBytes) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanBytesEx
   */
    return scan("scanBytesEx", new Class[]{boolean.class, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class}, new Object[]{new Boolean(clean), m_ProfileName, buffer, new Long(nbrOfBytes)}, clean);
  }

  public boolean scanBytesEx(boolean clean, byte[] buffer) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanBytesEx
   */
    return scan("scanBytesEx", new Class[]{boolean.class, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class}, new Object[]{new Boolean(clean), m_ProfileName, buffer, new Long((buffer == null ? 0 : buffer.length))}, clean);
  }

  public boolean scanBytesEx(boolean clean, String fileName, byte[] buffer, long nbrOfBytes, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanBytesEx
   */
    return scan("scanBytesEx", new Class[]{boolean.class, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class, long.class}, new Object[]{new Boolean(clean), fileName, buffer, new Long(nbrOfBytes), new Long(contentLength)}, clean);
  }

  public boolean scanBytesEx(boolean clean, String fileName, byte[] buffer, long nbrOfBytes) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
    * Call scanBytesEx
    */
    return scan("scanBytesEx", new Class[]{boolean.class, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, long.class}, new Object[]{new Boolean(clean), fileName, buffer, new Long(nbrOfBytes)}, clean);
  }

  public boolean scanFileEx(boolean clean, String fileName, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanFileEx
   */
    return scan("scanFileEx", new Class[]{boolean.class, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, long.class}, new Object[]{new Boolean(clean), fileName, new Long(contentLength)}, clean);
  }

  public boolean scanFileEx(boolean clean, String fileName) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanFileEx
   */
    return scan("scanFileEx", new Class[]{boolean.class, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass}, new Object[]{new Boolean(clean), fileName}, clean);
  }

  public boolean scanStream(VSIFilterInputStream in, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanStream
   */
    return scan("scanStream", new Class[]{filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass, long.class}, new Object[]{in, new Long(contentLength)}, false);
  }

  public boolean scanStream(VSIFilterInputStream in) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanStream
   */
    return scan("scanStream", new Class[]{filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass}, new Object[]{in}, false);
  }

  public boolean scanStream(String fileName, VSIFilterInputStream in, long nbrOfBytes, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanStream
   */
    return scan("scanStream", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass, long.class, long.class}, new Object[]{fileName, in, new Long(nbrOfBytes), new Long(contentLength)}, false);
  }

  public boolean scanStream(String fileName, VSIFilterInputStream in, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    /*
   * Call scanStream
   */
    return scan("scanStream", new Class[]{stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass, long.class}, new Object[]{fileName, in, new Long(contentLength)}, false);
  }

  /**
   * All scanStreamEx overloads pass false for the length check whatever clean is, unlike
   * scanBytesEx and scanFileEx, which pass clean.
   */
  public boolean scanStreamEx(boolean clean, String fileName, VSIFilterInputStream in, long nbrOfBytes, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    return scan("scanStreamEx", new Class[]{boolean.class, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass, long.class, long.class}, new Object[]{new Boolean(clean), fileName, in, new Long(nbrOfBytes), new Long(contentLength)}, false);
  }

  public boolean scanStreamEx(boolean clean, String fileName, VSIFilterInputStream in, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    return scan("scanStreamEx", new Class[]{boolean.class, stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass, long.class}, new Object[]{new Boolean(clean), fileName, in, new Long(contentLength)}, false);
  }

  public boolean scanStreamEx(boolean clean, VSIFilterInputStream in, long contentLength) throws VSIServiceException, VirusScanException, VirusInfectionException {
    return scan("scanStreamEx", new Class[]{boolean.class, filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass, long.class}, new Object[]{new Boolean(clean), in, new Long(contentLength)}, false);
  }

  public boolean scanStreamEx(boolean clean, VSIFilterInputStream in) throws VSIServiceException, VirusScanException, VirusInfectionException {
    return scan("scanStreamEx", new Class[]{boolean.class, filterInputStreamClass == null ? (filterInputStreamClass = classForName("com.sap.security.core.server.vsi.api.VSIFilterInputStream")) : filterInputStreamClass}, new Object[]{new Boolean(clean), in}, false);
  }

  /**
   * Calls the given method <code>method</code> from all profile modules.
   *
   * @param method scan method to call.
   * @param parameterTypes parameter types of the method.
   * @param arguments arguments of the method.
   * @param setLength should the returned length be checked
   */
  private boolean scan(String method, Class[] parameterTypes, Object[] arguments, boolean setLength) throws VSIServiceException, VirusScanException, VirusInfectionException {

    // workingException holds the failure to be raised after the loop, errorcount counts failed or
    // null steps, and errorRC keeps the return code of the first recorded failure.
    Throwable workingException = null;
    int errorcount = 0;
    int errorRC = 0;
    // Reset so that the first step to complete in this run, not one from an earlier run, fills
    // m_rc and m_CleanedLength.
    m_CleanedLength = -1;

    // With no steps there is nothing to dispatch to, so this is reported as a missing-steps error
    // before any invocation.
    if (null == m_vsInstances || 0 == m_vsInstances.length) {
      throw new VSIServiceException(VSIServiceMessage.ID0319_NO_PROFILE_STEPS.create(m_ProfileName), null);
    }

    for (int index = 0; index < m_vsInstances.length; index++) {
      try {
        // Under linkage 1 the loop stops before the second step if the first step finished without
        // error. Once any step has failed, errorcount stays above 0, so all remaining steps run.
        // Example: steps A,B,C where A fails and B succeeds; C still runs.
        if (index > 0 && 0 == errorcount) {
          if (1 == m_ProfileLinkage) {
            break;
          }
        }

        // A null slot counts as a failure only under linkage 1. Under any other linkage it is
        // reported as a missing-steps error.
        if (null == m_vsInstances[index]) {
          if (1 != m_ProfileLinkage) {
            throw new VSIServiceException(VSIServiceMessage.ID0319_NO_PROFILE_STEPS.create(m_ProfileName), null);
          }
          errorcount++;
          continue;
        }

        // The full parameter map is pushed before every invocation, so each step scans with the
        // profile's current stored parameters.
        if (null != m_Parameters && m_Parameters.size() > 0) {
          m_vsInstances[index].setParameters((Parameter[]) m_Parameters.values().toArray(new Parameter[0]));
        }

        // getMethod looks for a public method with exactly these parameter types on the step's
        // runtime class. If no such method exists, NoSuchMethodException ends the scan as a
        // VSIServiceException below.
        Method scanMethod = m_vsInstances[index].getClass().getMethod(method, parameterTypes);
        scanMethod.invoke(m_vsInstances[index], arguments);
        // Only the first instance that completes sets m_rc and m_CleanedLength; -1 marks them as
        // not yet set. They are reset at the start of every scan.
        if (-1 == m_CleanedLength) {
          m_rc = m_vsInstances[index].getLastErrorRC();
          m_CleanedLength = m_vsInstances[index].getCleanedLength();
        }
                // If a return length is expected, ensure that the cleanedLength
                // returned is the same length expected.
        if (setLength == true && m_rc == -1 && m_CleanedLength != m_vsInstances[index].getCleanedLength()) {
          throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_CLEAN_FAILED), VSIConstants.VSI_E_CLEAN_FAILED, new Exception("Different length returned"));
        }

      } catch (InvocationTargetException ite) {
        // Only the three scan exception types are treated as step failures; anything else the step
        // throws aborts the scan at once, wrapped as a generic exception.
        if (ite.getTargetException() instanceof VirusInfectionException || ite.getTargetException() instanceof VirusScanException || ite.getTargetException() instanceof VSIServiceException) {
          errorcount++;
          // Linkage 0 stops at the first failing step and raises its exception, so later steps are
          // not run.
          if (m_ProfileLinkage == 0) {
            workingException = ite.getTargetException();
            break;
          }

          // errorRC is taken only from the first failure whose return code is non-zero. A later
          // failure replaces workingException when its code is less than or equal to that first
          // code. Example: codes 5, 3, 4 give errorRC 5; 3 replaces it, then 4 replaces again, so
          // the code-4 exception is raised.
          if (errorRC == 0) {
            workingException = ite.getTargetException();
            errorRC = ((VSIServiceException) workingException).getLastErrorRC();
          } else {
            if (((VSIServiceException) ite.getTargetException()).getLastErrorRC() <= errorRC) {
              workingException = ite.getTargetException();
            }
          }
        } else {
          // The original target exception is kept as the cause, and its toString text is placed in
          // the message.
          throw new VSIServiceException(VSIServiceMessage.ID0001_GENERIC_EXCEPTION.create(ite.getTargetException().toString()), ite.getTargetException());
        }

      } catch (NoSuchMethodException nsme) {
        // Reflection failures mean the step has no usable public method of that name and
        // signature; they are not counted as step failures and end the scan immediately.
        throw new VSIServiceException(nsme);
      } catch (IllegalAccessException iae) {
        throw new VSIServiceException(iae);
      }
    }

    // Reached without an exception only when every slot was null under linkage 1, because null
    // slots under other linkages throw inside the loop.
    if (workingException == null && errorcount == m_vsInstances.length) {
      throw new VSIServiceException(VSIServiceMessage.ID0319_NO_PROFILE_STEPS.create(m_ProfileName), null);
    }

    if (workingException != null) {
      // Under linkage 1, a single step that did not fail is enough for the scan to succeed, so
      // collected failures are dropped. Example: three steps, two failing, give errorcount 2 < 3
      // and return true.
      if (1 == m_ProfileLinkage && errorcount < m_vsInstances.length) {
        return true;
      }

      // The recorded exception is rethrown under its most specific declared type, with infection
      // checked first.
      if (workingException instanceof VirusInfectionException) {
        throw (VirusInfectionException) workingException;
      }

      if (workingException instanceof VirusScanException) {
        throw (VirusScanException) workingException;
      }

      if (workingException instanceof VSIServiceException) {
        throw (VSIServiceException) workingException;
      }
    }

    return true;
  }

  /**
   * Releases the virus scanner instances of this profile.
   */
  protected void releaseInstance() throws VSIServiceException {

    // A null array is logged as fatal before the exception is thrown, so release problems show up
    // in the profile log category.
    if (m_vsInstances == null || m_vsInstances.getClass().isArray() == false) {
      VSIServiceMessage msg = VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create();
      msg.log(Severity.FATAL, VSILoggingCategories.VSI_PROFILE, LOCATION, "releaseInstance");
      throw new VSIServiceException(msg, null);
    }

    for (int index = 0; index < m_vsInstances.length; index++) {
      // Group and nested profile steps are released and their slots cleared; a nested
      // ProfileInstance releases its own steps recursively.
      if (m_vsInstances[index] instanceof GroupInstance) {
        ((GroupInstance) m_vsInstances[index]).releaseInstance();
        m_vsInstances[index] = null;
      } else if (m_vsInstances[index] instanceof ProfileInstance) {
        ((ProfileInstance) m_vsInstances[index]).releaseInstance();
        m_vsInstances[index] = null;
      } else if (m_vsInstances[index] != null) {
        // Steps of any other type are only logged at debug level and stay in their slot.
        VSIServiceMessage msg = VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create();
        msg.log(Severity.DEBUG, VSILoggingCategories.VSI_PROFILE, LOCATION, "releaseInstance");
      }
    }
  }

  /**
   * Garbage collection releases the steps through the same path as an explicit release, so a
   * profile that was already released runs the loop again over the cleared slots.
   */
  protected void finalize() throws Throwable {
    try {
      super.finalize();
      releaseInstance();
    } catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Returns the profile name, which may be null if the profile supplied none.
   */
  public String toString() {
    return m_ProfileName;
  }

  /**
   * Returns a <code>ContentInfo</code>array for all modules contained in this
   * profile instance.
   */
  public ContentInfo[] getContentInfo() throws VSIServiceException {

    // No steps yields an empty array rather than an exception.
    if (null == m_vsInstances || 0 == m_vsInstances.length) {
      return new ContentInfo[0];
    }

    // With a single step its content info is returned as is, without any comparison.
    if (1 == m_vsInstances.length) {
      return (m_vsInstances[0]).getContentInfo();
    }

    ContentInfo[] contentInfo0 = null;
    ContentInfo[] contentInfo1 = null;

        // -----------------------------------------------------------------------
    // Get ContentInfo of the first module.
        // -----------------------------------------------------------------------
    for (int index = 0; index < m_vsInstances.length; index++) {
      // Null slots are skipped so that the reference array comes from the first non-null step.
      if (null == m_vsInstances[index]) {
        continue;
      }
      contentInfo0 = (m_vsInstances[index]).getContentInfo();
      if (index < m_vsInstances.length) {
        break;
      }
    }

        // -----------------------------------------------------------------------
    // Get other ContentInfo's and compare them
        // -----------------------------------------------------------------------
    for (int index1 = 0, index2; index1 < m_vsInstances.length; index1++) {
      // Every non-null step, including the one that supplied the reference, must return an array
      // of the same length whose entries are equal position by position; otherwise the profile is
      // rejected as inconsistent.
      if (null == m_vsInstances[index1]) {
        continue;
      }
      contentInfo1 = (null != m_vsInstances[index1] ? m_vsInstances[index1].getContentInfo() : null);

      // A null result from either side or a different array length is treated like a mismatch: it
      // is logged as fatal and thrown.
      if (contentInfo1 == null || contentInfo0 == null || contentInfo1.length != contentInfo0.length) {
        VSIServiceMessage msg = VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create();
        msg.log(Severity.FATAL, VSILoggingCategories.VSI_PROFILE, LOCATION, "getContentInfo");
        throw new VSIServiceException(msg, null);
      }

      // Entries are compared by position with equals, so the same entries in a different order
      // count as a mismatch.
      for (index2 = 0; index2 < contentInfo0.length; index2++) {
        if (!contentInfo0[index2].equals(contentInfo1[index2])) {
          VSIServiceMessage msg = VSIServiceMessage.ID0114_WRONG_INSTANCE_PASSED.create();
          msg.log(Severity.FATAL, VSILoggingCategories.VSI_PROFILE, LOCATION, "getContentInfo");
          throw new VSIServiceException(msg, null);
        }
      }
    }

    // After all comparisons pass, the first non-null step's own array is returned.
    return contentInfo0;
  }

  /**
  * Returns the class with the given name.
  *
  * @param sClassName the name of the class
  * @return Class
  */
  static Class classForName(String sClassName) {
    // A missing class is turned into NoClassDefFoundError, an Error, so callers of the lazy class
    // lookups need no checked-exception handling.
    try {
      return Class.forName(sClassName);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  // static variables for storing classes
  static Class profileInstanceClass;
  /**
   * These fields are filled on first use by the ternaries in the overloads; "[B" is the JVM name
   * for byte[]. Parallel first calls may each do the lookup, and they store the same Class object.
   */
  static Class stringClass;
  static Class byteArrayClass;
  static Class filterInputStreamClass;

}
