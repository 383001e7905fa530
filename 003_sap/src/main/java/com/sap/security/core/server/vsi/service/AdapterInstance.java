package com.sap.security.core.server.vsi.service;

import com.sap.security.core.server.vsi.api.Adapter;
import com.sap.security.core.server.vsi.api.ContentInfo;
import com.sap.security.core.server.vsi.api.Infection;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.Parameter;
import com.sap.security.core.server.vsi.api.ScanError;
import com.sap.security.core.server.vsi.api.Server;
import com.sap.security.core.server.vsi.api.VSIConstants;
import com.sap.security.core.server.vsi.api.VSIFilterInputStream;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.core.server.vsi.api.exception.VirusScanException;
import com.sap.security.core.server.vsi.service.jni.VirusScanInterface;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * This class is the JNI wrapper interface for a particular Virus Scan Adapter.
 * The object is passed as a reference to all related native methods.
 * Additionally the members of this class represent scan information which
 * can be retrieved by the caller.
 */
public final class AdapterInstance implements Instance {

	/**
	 * This is overwritten by every native call, including getParameters, getInfections and similar
	 * read calls. So getLastError* reflects the most recent call, not necessarily the last scan.
	 */
	private int 	  m_rc;							// rc: 0 = OK; negative = infection; positive = error
	private String	  m_lastError;
	private String    m_lastErrorDescription;
	private int 	  m_NumberOfParameters;
	private long      m_Handle;
	private boolean   m_ScanInfo;					
	private boolean   m_ActiveContent;
	private boolean   m_SetDefaultParms;
	private boolean   m_NotScannedAsWarning;		// treat not scanned objects as warning
	private boolean   m_MimeCheck;
	private boolean   m_RegexCheck;
	private long      m_CleanedLength;
	private long      m_ObjectType;
	private long      m_JobID;
	private long      m_ScannedObjects;			// contains values from VSA scan (number of all scanned objects)
	private long      m_NotScannedObjects;			// contains values from VSA scan (number of all not scanned objects)
	private long      m_CleanObjects;				// contains values from VSA scan (number of all clean objects)
	private long      m_Infections;					// contains values from VSA scan (number of all found infections)
	private long      m_ScanErrors;					// contains values from VSA scan (number of all scan errors)
	private VirusScanAdapter m_myVsa;

	private static final long VSA_SP_CLIENTIO		 = 1;
	private static final long VSA_SP_BYTES			 = 2;
	private static final long VSA_SP_FILE			 = 4;
	private static final long VSA_SP_DIRECTORY		 = 8;
	private static final long VSA_SP_PARTITION       = 16;
	private static final long VSA_SP_BOOTSECTOR      = 32;
	private static final long VSA_SP_MEMORY          = 64;

	// Actions
	private static final long VSA_AP_CHECKMIMETYPE		= 1;
	private static final long VSA_AP_SCAN				= 2;
	private static final long VSA_AP_CHECKREPAIR		= 4;
	private static final long VSA_AP_CLEAN				= 8;
	private static final long VSA_AP_BLOCKACTIVECONTENT	= 16;
	private static final long VSA_AP_REMOVEACTIVECONTENT = 32;
	private static final long VSA_AP_SCANCONTENT        = 64;
	private static final long VSA_AP_REPLACECONTENT     = 128;

	// Info
	private static final long VSA_I_DRIVERS				= 1;
	private static final long VSA_I_INFECTIONS			= 2;
	private static final long VSA_I_SCANERRORS			= 4;
	private static final long VSA_I_CONTENTINFO			= 8;
	
    private static final Location LOCATION = Location.getLocation(AdapterInstance.class);

	
	/**
	 * If createInstance returns a nonzero rc, the constructor throws. Parameters are applied in
	 * TreeMap key order. A null vsa fails with code 2 before any native call is made.
	 */
	protected AdapterInstance(VirusScanAdapter vsa, TreeMap parameters) throws VSIServiceException {
		m_myVsa = vsa;
		// Both calls to resetInstance run before createInstance, so the defaults are in place when
		// the native side sees this object.
		resetInstance();

		if(m_myVsa!=null){
			m_myVsa = vsa;
	
			resetInstance();
	
			m_rc = VirusScanInterface.createInstance(m_myVsa, this);
			if(m_rc==0){
				if(parameters != null){
					Iterator it = parameters.values().iterator();
					while(it.hasNext()){
						Parameter param = (Parameter)it.next();
						setParameter(param);
					}
				}
			}else{
				throw new VSIServiceException(VSIServiceMessage.getMessage(m_rc), m_rc, null);
			}
		} else {
			throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_NULL_PARAM), VSIConstants.VSI_E_NULL_PARAM, new NullPointerException("No Adapter provided"));
		}
	}
	
	/**
	 * -1 means the value is not yet known. The counters, the job id and the cleaned length are
	 * expected to be filled in from the native side.
	 */
	private void resetInstance(){
		m_rc = 0;
		m_lastError  = null;
		m_lastErrorDescription = null;
		m_NumberOfParameters = 0;
		m_ScanInfo = true;
		m_SetDefaultParms = true;
		m_NotScannedAsWarning = false;
		// m_ActiveContent, m_MimeCheck and m_RegexCheck are not reset here, so they start as false
		// from field initialization.
		m_CleanedLength = -1;
		m_ObjectType = 0;
		m_JobID = -1;
		m_ScannedObjects = -1;
		m_NotScannedObjects = -1;
		m_CleanObjects = -1;
		m_Infections = -1;
		m_ScanErrors = -1;
	}

	/**
	 * Returns the name of the associated Virus Scan Adapter.
	 * @return String - the name of the VSA-instance
	 */
	public String getName() {
		return m_myVsa.getName();
	}

	/**
	* m_rc: 0 = OK / negative = INFECTED / else ERROR
	* @return int - returns RC from native method execution
	*/
	public int getLastErrorRC() {
		return m_rc;
	}
	
	/**
	* @return String - returns ShortDescription of error in case of any occured. Otherwise, it returns null.
	*/
	public String getLastError() {
		if(m_rc != 0){
			return m_lastError;
		} else {
			return null;
		}
	}
	
	/**
	* @return String - returns LongDescription of error in case of any occured. Otherwise, it returns null.
	*/
	public String getLastErrorDescription() {
		if(m_rc != 0){
			return m_lastErrorDescription;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the VirusScanAdapter associated with this VSA instance.
	 * @return Adapter - the Virus Scan Adapter for this VSA instance
	 */
	public Adapter getAdapter() {
		return m_myVsa;
	}

	public boolean setParameter(Parameter parameter) throws VSIServiceException {
		boolean result = false;
		
		String name = parameter.getParameterName();
		// Parameters starting with "CUST_" are kept in this object and never reach the native
		// adapter. An unrecognised CUST_ name is ignored but still returns true.
		if(name.startsWith("CUST_")){
			String value = parameter.getParameterValue();
			boolean bValue;
			// "1" counts as true. Any other value goes through Boolean.valueOf, so "0", "yes" or
			// "" all become false.
			if(value.equals("1"))
				bValue = true;
			else
				bValue = Boolean.valueOf(value).booleanValue();
			
			if(name.equals(VSIConstants.VSI_CUST_PARAM_NAMES[0])) {
				m_NotScannedAsWarning = bValue;	
			} else if(name.equals(VSIConstants.VSI_CUST_PARAM_NAMES[1])) {
				m_ActiveContent = bValue;	
			} else if(name.equals(VSIConstants.VSI_CUST_PARAM_NAMES[2])) {
				m_MimeCheck = bValue;	
			} else if(name.equals(VSIConstants.VSI_CUST_PARAM_NAMES[3])) {
				// The fourth custom parameter is inverted. Setting it to true turns off the
				// collection of infection and scan-error details.
				m_ScanInfo = !bValue;
			}
			result = true;
		}else{
			m_rc = VirusScanInterface.setParameter(this, parameter);
			if(m_rc == 0){
				result = true;
			} else {
				// Native rc 3 and 20 both mean an unknown parameter name, and 19 means an unknown
				// type. Any other nonzero rc is mapped by its number.
				switch (m_rc){
					case VSIConstants.VSI_E_PARAM_UNSUPPORTED:
					case VSIConstants.VSI_E_INVALID_PARAM:
						throw new VSIServiceException(VSIServiceMessage.ID0455_VSI_PARAMETER_UNKNOWN.create(parameter.getParameterName(), getName()), null);
					
					case VSIConstants.VSI_E_INVALID_PARAM_TYPE:
						throw new VSIServiceException(VSIServiceMessage.ID0454_VSI_PARAMETERTYPE_UNKNOWN.create(parameter.getParamterType(), parameter.getParameterName()), null);
					
					default:
						throw new VSIServiceException(VSIServiceMessage.getMessage(m_rc), m_rc, null);
				}
			}
		}
		
		return result;
	}


	/**
	 * This stops at the first parameter that throws, so the earlier ones stay applied. It returns
	 * true for a null or empty array.
	 */
	public boolean setParameters(Parameter[] parameters) throws VSIServiceException {
		if ((parameters != null) && (parameters.length != 0)) {
			for (int i = 0; i < parameters.length; i++) {
				setParameter(parameters[i]);
			}
		}
		return true;
	}
	
	/**
	 * Retrieves the parameter list for a taken VSA.
	 * If the native call fails, an empty array is returned.
	 * @return Parameter[] - an array of parameters
	 */
	public Parameter[] getParameters(){
		Parameter [] result = null;
		// m_NumberOfParameters is only a capacity hint. It stays 0 unless the native side sets it.
		ArrayList list = new ArrayList(m_NumberOfParameters);
		
		m_rc = VirusScanInterface.getParameters(this, list);
		if(m_rc == 0){
			result = (Parameter[]) list.toArray(new Parameter[]{});
		} else {
			result = new Parameter[]{};
		}
		
		return result; 
	}
	
	
	public Parameter getParameter(String parameterName){
		Parameter result = null;
		Parameter param = new Parameter(parameterName);
		
		m_rc = VirusScanInterface.getParameter(this, param);
		if(m_rc == 0){
			result = param;
		}
		
		return result; 
	}
	
	

	/**
	 * Applies the default settings for the associated adapter instance.
	 * 
	 * @return boolean - default settings applied successfully
	 */
	public boolean setDefaultConfig(){
		// The custom flags are cleared before the native reset, even if that reset then fails.
		boolean result = false;
		
		m_NotScannedAsWarning = false;
		m_ActiveContent = false;
		m_MimeCheck = false;
		m_RegexCheck = false;

		m_rc = VirusScanInterface.setDefaultConfig(this);
		if(m_rc == 0){
			result = true;
		}else {
			result = false;
		}
			
		return result;
	}
	

	/**
	 * scans a file
	 * @param filename - full path & name of the filesystem object which should be scanned
	 * @param jobId - a job identifier
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean scanFile(String filename, long jobId)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scan(false, filename, null, 0, jobId);
	}

	/**
	 * scans a file
	 * @param filename - full path & name of the filesystem object which should be scanned
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean scanFile(String filename)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanFile(filename, 0);
	}


	/**
	 * cleans a file
	 * @param filename - full path & name of the filesystem object which should be cleaned
	 * @param jobId - a job identifier
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean cleanFile(String filename, long jobId)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scan(true, filename, null, 0, jobId);
	}

	/**
	 * cleans a file
	 * @param filename - full path & name of the filesystem object which should be cleaned
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean cleanFile(String filename)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return cleanFile(filename, 0);
	}

	/**
	 * scans a byte array
	 * @param filename
	 * @param buffer - array, where to scan for a virus
	 * @param length - the length to be scanned
	 * @param jobId - a job identifier
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean scanBytes(String filename, byte[] buffer, long length, long jobId) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scan(false, filename, buffer, length, jobId);
	}


	/**
	 * scans a stream in memory
	 * @param input - the stream to be scanned for a virus
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean scanStream(VSIFilterInputStream input) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanAStream(false, m_myVsa.getName(), input, -1, m_JobID);
	}

	public boolean scanStream(String filename, VSIFilterInputStream stream, long jobId) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanAStream(false, filename, stream, -1, jobId);
	}

	/**
	 * scans a stream in memory
	 * @param filename
	 * @param stream - the stream to be scanned for a virus
	 * @param streamLength - length of the stream to be scanned
	 * @param jobId - a job identifier
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean scanStream(String filename, VSIFilterInputStream stream, long streamLength, long jobId) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanAStream(false, filename, stream, streamLength, jobId);
	}

	/**
	 * scans a byte array
	 * @param filename
	 * @param buffer - array, where to scan for a virus
	 * @param length - the length to be scanned
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean scanBytes(String filename, byte[] buffer, long length) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanBytes(filename, buffer, length, m_JobID);
	}

	/**
	 * scans a byte array
	 * @param buffer - array, where to scan for a virus
	 * @param length - the length to be scanned
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean scanBytes(byte[] buffer, long length) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanBytes(m_myVsa.getName(), buffer, length, m_JobID);
	}

	public boolean scanBytes(byte[] buffer) throws VSIServiceException, VirusScanException, VirusInfectionException{
		long len = 0;
		if(buffer != null)len = buffer.length;
		return scanBytes(m_myVsa.getName(), buffer, len, m_JobID);
	}

	/**
	 * cleans a byte array
	 * @param filename
	 * @param buffer - array, where to clean for/from a virus
	 * @param length - the length to be cleaned
	 * @param jobId - a job identifier
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean cleanBytes(String filename, byte[] buffer, long length, long jobId) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scan(true, filename, buffer, length, jobId);
	}

	/**
	 * cleans a byte array
	 * @param filename
	 * @param buffer - array, where to clean for/from a virus
	 * @param length - the length to be cleaned
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean cleanBytes(String filename, byte[] buffer, long length) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scan(true, filename, buffer, length, m_JobID);
	}

	/**
	 * cleans a byte array
	 * @param buffer - array, where to clean for/from a virus
	 * @param length - the length to be cleaned
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean cleanBytes(byte[] buffer, long length) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scan(true, getName(), buffer, length, m_JobID);
	}

	/**
	 * cleans a byte array
	 * @param buffer - array, where to clean for/from a virus
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean cleanBytes(byte[] buffer) throws VSIServiceException, VirusScanException, VirusInfectionException{
		long len = 0;
		if(buffer != null)len = buffer.length;
		return scan(true, m_myVsa.getName(), buffer, len, m_JobID);
	}

	/**
	 * @param clean - if true a cleaning action is performed
	 * @param filename - the name of the file, which is subject of this scan operation
	 * @param buffer - array, where scan operation takes place
	 * @param length - the length which should be scanned in that array
	 * @param jobId - a job identifier
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	private boolean scan(boolean clean, String filename, byte[] buffer, long length, long jobId) throws VSIServiceException, VirusScanException, VirusInfectionException{
		boolean scanRC = false;
		long actions = 0;
		long sourceType = 0;
		
		String filenameLoc = filename;
		byte[] bufferLoc = buffer;
		
		// A non-null buffer always means a byte scan, and the name then falls back to the adapter
		// name. A null buffer means a file scan, and the name must then be non-null. An empty
		// array is still scanned as bytes with length 0.
		if(bufferLoc != null){
			sourceType = VSA_SP_BYTES;
			bufferLoc = buffer;
			if(filenameLoc == null)
				filenameLoc = m_myVsa.getName();
		} else {
			sourceType = VSA_SP_FILE;
			filenameLoc = filename;
			bufferLoc = null;
			if(filenameLoc == null){
				throw new VSIServiceException(VSIServiceMessage.ID0113_BAD_METHOD_INPUT.create("null", "scanFile"), null);
			}
		}

		if(clean){
			actions = VSA_AP_CLEAN;
			if(m_ActiveContent) actions = actions | VSA_AP_REMOVEACTIVECONTENT;
			if(m_MimeCheck) actions = actions | VSA_AP_CHECKREPAIR | VSA_AP_CHECKMIMETYPE;
			if(m_RegexCheck) actions = actions | VSA_AP_REPLACECONTENT;
		}else{
			actions = VSA_AP_SCAN;
			if(m_ActiveContent) actions = actions | VSA_AP_BLOCKACTIVECONTENT;
			if(m_MimeCheck) actions = actions | VSA_AP_CHECKMIMETYPE;
			if(m_RegexCheck) actions = actions | VSA_AP_SCANCONTENT;
		}

		// Bits set here go to the adapter as one mask. A plain scan with MIME checking gives
		// VSA_AP_SCAN | VSA_AP_CHECKMIMETYPE = 2 | 1 = 3. A clean with all three options gives 8 |
		// 32 | 4 | 1 | 128 = 173. A job id of zero or less is always passed to the native call as
		// 0.
		m_rc = VirusScanInterface.vsaScan(this, sourceType, actions, filenameLoc, bufferLoc, length, (jobId>0) ? jobId : 0);
		
		if(m_rc == 0){ // return code 0 is reported as success
			scanRC = true;
		} else if(clean && (m_rc == -1)){
			return true;
		} else {
			LinkedList infections = new LinkedList();
			LinkedList scanErrors = new LinkedList();
            int vsiScanResult = 0;

			// collect infections or scan errors
			if (m_ScanInfo) {
                if (m_rc < 0) {
                    vsiScanResult = VirusScanInterface.getInfections(this, infections);
                }
                else {
                    vsiScanResult = VirusScanInterface.getScanErrors(this, scanErrors);
                }
                // If fetching the details fails, the exception keeps the scan's own rc in two
                // cases: the scan found an infection, or the fetch returned 27. In every other
                // case it carries the fetch's rc. For example, scan rc 5 with fetch rc 27 reports
                // 5, and scan rc 5 with fetch rc 9 reports 9.
                if (vsiScanResult != 0) {
                	int returnCode = 0;
                	if(m_rc < 0){
                		returnCode = m_rc;
                	} else if(vsiScanResult == VSIConstants.VSI_E_NO_SCANINFO){
                		returnCode = m_rc;
                	} else {
                		returnCode = vsiScanResult;
                	}
                	
					throw new VSIServiceException(VSIServiceMessage.getMessage(returnCode), returnCode, null);
                }
			}

			// Nonzero results that are not handled above are turned into the final result, or into
			// an exception, by VirusScanGroup.evalReturnCode. That call uses
			// m_NotScannedAsWarning.
			scanRC = VirusScanGroup.evalReturnCode(getName(), filenameLoc, m_NotScannedAsWarning, infections, scanErrors, m_rc);
		}
		return scanRC;
	}



	/**
	 * @param clean - if true a cleaning action is performed
	 * @param filename - the name of the file, which is subject of this scan operation
	 * @param stream - where scan operation takes place
	 * @param streamLength - the length of the stream whis should be scanned - this is used to check whether a given stream
	 * should be written to the local harddisk for parameters which uses filepathes.
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	private synchronized boolean scanAStream(boolean clean, String filename, VSIFilterInputStream stream, long streamLength, long jobId) throws VSIServiceException, VirusScanException, VirusInfectionException{
		boolean scrc = false;
		if(stream != null){
			// Only VSIFilterInputStreamImpl is accepted. Any other implementation fails here with
			// a ClassCastException.
			VSIFilterInputStreamImpl vsi = (VSIFilterInputStreamImpl)stream;
			if(!vsi.isFileStream()){
				byte[] content = null;
				try {
					// The mark covers the whole stream, so reset() can rewind after
					// getStreamAsByteArray has read it. The caller then gets the stream back at
					// its start.
					stream.mark(Integer.MAX_VALUE);
					content = vsi.getStreamAsByteArray(filename, streamLength);

					// no in-memory content: scan the temporary file instead
					if(content == null)
						return scan(clean, vsi.getTempFileName(), null, 0, jobId);

					stream.reset();
				} catch (IOException ex) {
					throw new VSIServiceException(ex);
				}
				
				// The scan length comes from vsi.getSize() rather than streamLength, which may be
				// -1 when the caller gave no length.
				scrc = scan(clean, filename, content, vsi.getSize(), jobId);
			}else{
				// File-backed streams are rejected. Callers must use scanFile with the path
				// instead.
				throw new VSIServiceException(new IllegalArgumentException("You passed a FileInputStream, use scanFile instead!!!"));
			}
		}else{
			// A null stream counts as a clean result and calls no scan at all.
			scrc = true;
		}
		return scrc;
	}

	/**
	* @return long - returns the number of bytes removed from the object by the cleaning action.
	*/
	public long getCleanedLength() {
		return m_CleanedLength;
	}

	public long getJobID() {
		return m_JobID;
	}

	public void setJobID(long id) {
		m_JobID = id;
	}
	
	public long getNumberOfCleanObjects() {
		return m_CleanObjects;
	}

	public long getNumberOfScanErrors() {
		return m_ScanErrors;
	}

	public long getNumberOfNotScannedObjects() {
		return m_NotScannedObjects;
	}

	public long getNumberOfScannedObjects() {
		return m_ScannedObjects;
	}

	/**
	 * Each of these getters sets m_rc. A failed native call yields an empty array rather than
	 * null.
	 */
	public Infection[] getInfections() {
		ArrayList list = new ArrayList();
		Infection [] infections = null;
		m_rc = VirusScanInterface.getInfections(this, list);
		if(m_rc == 0){
			infections = (Infection[])list.toArray(new Infection[]{});
		} else {
			infections = new Infection[]{};
		}
		
		return infections; 
	}

	public ScanError[] getScanErrors() {
		ScanError [] errors = null;
		ArrayList list = new ArrayList();
		
		m_rc = VirusScanInterface.getScanErrors(this, list);
		if(m_rc == 0){
			errors = (ScanError[]) list.toArray(new ScanError[]{});
		} else {
			errors = new ScanError[]{};
		}
		
		return errors; 
	}

	/**
	 * When this object is finalized, it is handed back to its adapter through returnInstance.
	 */
	protected void finalize() throws Throwable {
		try {
			super.finalize();
			if (m_myVsa != null) {
				m_myVsa.returnInstance(this);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * This always returns null, and no server is associated with the instance.
	 */
	public Server getServer() {
		return null;
	}
	
	public void setActiveContent(boolean active){
		m_ActiveContent = active;
	}
	
	public void setScanInfo(boolean mode){
		m_ScanInfo = mode;
	}

	
	public boolean scanBytesEx(boolean clean, byte[] buffer, long length) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scan(clean, getName(), buffer, length, m_JobID);
	}
	
	public boolean scanBytesEx(boolean clean, byte[] buffer) throws VSIServiceException, VirusScanException, VirusInfectionException{
		long len = 0;
		if(buffer != null)len = buffer.length;
		return scan(clean, getName(), buffer, len, m_JobID);
	}

	public boolean scanBytesEx(boolean clean, String aFileName, byte[] buffer, long length, long jobID) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scan(clean, aFileName, buffer, length, jobID);
	}
	
	public boolean scanBytesEx(boolean clean, String aFileName, byte[] buffer, long length) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scan(clean, aFileName, buffer, length, m_JobID);
	}

	public boolean scanFileEx(boolean clean, String aFileName, long jobID) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scan(clean, aFileName, null, 0, jobID);
	}

	public boolean scanFileEx(boolean clean, String aFileName) throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scan(clean, aFileName, null, 0, m_JobID);
	}

	/**
	 * @param stream - the stream to be cleaned
	 * @param jobId - a job identifier
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException - if in case of an abnormal condition
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean cleanStream(VSIFilterInputStream stream, long jobId)throws VSIServiceException, VirusScanException, VirusInfectionException{
        return scanAStream(true, m_myVsa.getName(), stream, -1, jobId);
	}

	/**
	 * @param stream
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean cleanStream(VSIFilterInputStream stream)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanAStream(true, m_myVsa.getName(), stream, -1, m_JobID);
	}

	/**
	 * @param filename
	 * @param stream
	 * @param streamLength
	 * @param jobId
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean cleanStream(String filename, VSIFilterInputStream stream, long streamLength, long jobId)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanAStream(true, filename, stream, streamLength, jobId);
	}

	/**
	 * @param filename
	 * @param stream
	 * @param jobId
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean cleanStream(String filename, VSIFilterInputStream stream, long jobId)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanAStream(true, filename, stream, -1, jobId);
	}

	/**
	 * @param stream
	 * @param jobId
	 * @return boolean - object was found to be CLEAN or INFECTED
	 * @throws VSIServiceException
	 * @throws VirusScanException
	 * @throws VirusInfectionException
	 */
	public boolean scanStream(VSIFilterInputStream stream, long jobId)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanAStream(false, m_myVsa.getName(), stream, -1, jobId);
	}


	public boolean scanStreamEx(boolean clean, String filename, VSIFilterInputStream stream, long streamLength, long jobId)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanAStream(clean, filename, stream, streamLength, jobId);
	}

	public boolean scanStreamEx(boolean clean, String filename, VSIFilterInputStream stream, long streamLength)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanAStream(clean, filename, stream, streamLength, m_JobID);
	}

	public boolean scanStreamEx(boolean clean, VSIFilterInputStream stream, long streamLength)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanAStream(clean, getName(), stream, streamLength, m_JobID);
	}

	public boolean scanStreamEx(boolean clean, VSIFilterInputStream stream)throws VSIServiceException, VirusScanException, VirusInfectionException{
		return scanAStream(clean, getName(), stream, -1, m_JobID);
	}

	public ContentInfo[] getContentInfo()throws VSIServiceException{
		ContentInfo[] ciArray = null;
		ArrayList list = new ArrayList();
		
		m_rc = VirusScanInterface.getContentInfos(this, list);
		
		if(m_rc == 0){
			ciArray = (ContentInfo[])list.toArray(new ContentInfo[]{});
		} else {
			ciArray = new ContentInfo[]{};
		}
		
		return ciArray;
	}

}
