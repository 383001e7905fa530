package com.sap.security.core.tools.imp;

import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.tools.IConsistencyCheckResponse;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Represents the result of a call to the consistency check framework. In most cases
 * this will be an ok-result. If not, the value of this object will contain the error
 * and a possible solution. Further responses can be added to this one; each of them
 * is then written as its own error file, which is used later on to apply the found
 * solutions.
 */  
public class ConsistencyCheckResponse implements IConsistencyCheckResponse {
  /**
   * Used to identify the source control version.
   */
	public static final String VERSIONSTRING = 
		"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/tools/imp/ConsistencyCheckResponse.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";	
	
  /**
   * Some string constants for the Map entries.
   */
	public static final String SOLUTION_DATA_PIDS = "PIDS";
	
	/**
	 * These keys are used both in the solution map and as property keys in the error file.
	 */
	public static final String SOLUTION_DATA_NAMESPACE = "NAMESPACE";
	
	public static final String SOLUTION_DATA_ATTRIBUTE = "ATTRIBUTE";
	
	public static final String SOLUTION_DATA_VALUES = "VALUES";
		
	/**
	 * Property key under which the comma-joined affected GUIDs for one PID are written.
	 */
	public static final String UME_STRINGS_ATTRGUIDS = "UME_STRINGS_attrguids";
	
	public static final String UME_BLOBS_ATTRGUIDS = "UME_BLOBS_attrguids";	


  /**
   * The unique identifier of the principal to check.
   */
  private String mUniqueID;

  /**
   * An identifier to reveal the type of the error.
   */
  private String mErrorType;

  /**
   * Additional information about the error.
   */
  private Map mErrorDetailsData;
  
  /**
   * An identifier to reveal the kind of solution attached to an error.
   */  
  private String mSolutionType;
  
  /**
   * Information which may be necessary to perform the calculated solution.
   */
  private Map mSolutionData;
  
  /**
   * Holds an textual description of the error. 
   */
  private String mDisplayMessage;
  
  /**
   * {@link com.sap.security.core.tools.imp.ConsistencyCheckIOHelper ConsistencyCheckIOHelper} used for
   * the error files and the logging data.
   */
  private ConsistencyCheckIOHelper mIOHelper;
  
  /**
   * Set to true by a plugin to request that the remaining checks are skipped.
   */
  private boolean mAbortFurtherChecks;
  
  /**
   * Class name of the plugin implementation.
   */
  private String mPluginName;
  
  
  /**
   * Further responses added to this one (i.e. one principal has multiple errors).
   * Each of them is written separately by writeErrorFile().
   */
  private Collection mMultipleResponses;
	
  
	/**
   * Creates an instance of this class.
   * 
   * @param uniqueID The unique identifier of the principal to check.
	 * @param ioHelper {@link com.sap.security.core.tools.imp.ConsistencyCheckIOHelper ConsistencyCheckIOHelper}
	 *                 used for the error files and the logging data.
	 * @param displayMessge Textual description of the error. 
	 * @param pluginName Class name of the plugin implementation.
	 */
	public ConsistencyCheckResponse(String uniqueID, ConsistencyCheckIOHelper ioHelper, String displayMessge, String pluginName) {
	  mPluginName = pluginName;
    mIOHelper = ioHelper;
		mUniqueID = uniqueID;
		// "no_error" is the only value for which checkPassed() returns true. mSolutionData and
		// mMultipleResponses stay null until a setSolution... or addResponse call.
		mErrorType = "no_error";
		mErrorDetailsData = new PersistenceMap();
		if(displayMessge != null) {
		  mDisplayMessage = displayMessge;
		} else {
		  mDisplayMessage = "No detailed error description.";
		}
		mAbortFurtherChecks = false;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckResponse#addLogMessage(java.lang.String, java.lang.String, java.lang.Exception)
	 */
	public void addLogMessage(String logType, String message, Exception exception) {
		mIOHelper.writeLog(logType, message, exception);
	}

	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckResponse#getDetails()
	 */
	public Map getDetails() {
		return mErrorDetailsData;
	}
	
	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckResponse#getErrorType()
	 */
	public String getErrorType() {
		return mErrorType;
	}

	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckResponse#setDetail(java.lang.String, java.lang.Exception)
	 */
	public void setDetail(String key, Exception value) {
	  assertKey(key);
	  // Only the stack trace text is stored. Being a String, it passes the filter in
	  // writeErrorFile and reaches the file.
	  mErrorDetailsData.put(key, mIOHelper.getStackTrace(value));
	}

  /* (non-Javadoc)
   * @see com.sap.security.core.tools.IConsistencyCheckResponse#setDetail(java.lang.String, java.lang.String)
   */
  public void setDetail(String key, String value) {
    assertKey(key);
    mErrorDetailsData.put(key, value);
  }
  
  private void assertKey(String key) {
    // writeErrorFile writes these keys itself. Since details are copied after the solution data, a
    // "solution" detail would replace the solution type in the file, so the reserved keys are
    // rejected up front.
    if("display_message".equals(key) || "error".equals(key) || "solution".equals(key)) {
      throw new IllegalArgumentException("Key \"" + key + "\" is not allowed.");
    }
  }

	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckResponse#setErrorType(java.lang.String)
	 */
	public void setErrorType(String type) {
		mErrorType = type;
	}

  /* (non-Javadoc)
   * @see com.sap.security.core.tools.IConsistencyCheckResponse#addResponse(com.sap.security.core.tools.IConsistencyCheckResponse)
   */
  public void addResponse(IConsistencyCheckResponse responseToAdd) {  
    if (mMultipleResponses == null) {
      mMultipleResponses = new PersistenceCollection();
    }
    // Every added response is later cast to ConsistencyCheckResponse in writeErrorFile(). Any
    // other implementation fails there with ClassCastException.
    mMultipleResponses.add(responseToAdd);
    
    // Mark this response as a collection of responses.
    mErrorType = "ACTION_COLLECTION";
  }
  
	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckResponse#setSolutionDeleteAttribute(java.util.Collection, java.lang.String, java.lang.String)
	 */
	public void setSolutionDeleteAttribute(Collection principalIds, String namespace, String attribute) {
		// Each setSolution... call replaces the whole solution map, so only the last solution set
		// is written. The "solution" entry is a String and reaches the file; PIDS and VALUES are
		// collections and are written one entry per file instead.
		mSolutionType = "DELETE_ATTRIBUTE";  
		mSolutionData = new PersistenceMap();
		mSolutionData.put(SOLUTION_DATA_PIDS, principalIds);
		mSolutionData.put(SOLUTION_DATA_NAMESPACE, namespace);
		mSolutionData.put(SOLUTION_DATA_ATTRIBUTE, attribute);
  	mSolutionData.put("solution", mSolutionType);
	}

	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckResponse#setSolutionDeleteAttributeValues(java.util.Collection, java.lang.String, java.lang.String, java.util.Collection)
	 */
	public void setSolutionDeleteAttributeValues(Collection principalIds, String namespace, String attribute, Collection values) {
		mSolutionType = "DELETE_VALUES";
		mSolutionData = new PersistenceMap();
		mSolutionData.put(SOLUTION_DATA_PIDS, principalIds);
		mSolutionData.put(SOLUTION_DATA_NAMESPACE, namespace);
		mSolutionData.put(SOLUTION_DATA_ATTRIBUTE, attribute);
		mSolutionData.put(SOLUTION_DATA_VALUES, values);
  	mSolutionData.put("solution", mSolutionType);
	}

	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckResponse#setSolutionDeletePrincipals(java.util.Collection)
	 */
	public void setSolutionDeletePrincipals(Collection principalIds) {
		mSolutionType = "DELETE_PRINCIPAL";  
		mSolutionData = new PersistenceMap();
		mSolutionData.put(SOLUTION_DATA_PIDS, principalIds);
  	mSolutionData.put("solution", mSolutionType);
	}

	/**
	 * Returns a string representation of this instance.
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append(super.toString());
		result.append(":");
		result.append(mUniqueID);
		result.append(" Result=");
		result.append(mErrorType);
		return result.toString();
	}

	/* (non-Javadoc)
	 * @see com.sap.security.core.tools.IConsistencyCheckResponse#checkPassed()
	 */
	public boolean checkPassed() {
		// After addResponse() the type is "ACTION_COLLECTION", so this returns false even if every
		// added response passed.
		return "no_error".equals(mErrorType);
	}

	public void abortFurtherChecks() {
		mAbortFurtherChecks = true;		
	}

	/**
	 * Returns true if the {@link ConsistencyCheckResponse#abortFurtherChecks() abortFurtherChecks()} was called by the
	 * current instance of this class.
	 * @return True if a plugin requested it via this instance
	 */
	public boolean furtherChecksAborted() {
		return mAbortFurtherChecks;
	}
	
  /**
   * Joins the elements with "," and no spaces; for example [a, b] gives "a,b". An empty collection
   * gives "".
   */
  private String convertCollectionToString(Collection c) {
    StringBuffer value = new StringBuffer();
    boolean firstSet = false;
    Iterator iter = c.iterator();
    while(iter.hasNext()) {
      if(firstSet) {value.append(",");}
      value.append(iter.next());
      firstSet = true;
    }
    return value.toString();
  }
  
  /**
   * Later puts win. Solution strings are written first, then the GUID lists and the single PID and
   * value, then details, which can replace any earlier key. "error" and "display_message" come
   * last and always hold this response's values.
   */
  private void writeErrorFile(String pid, String val) throws Exception {
    Properties properties = new Properties();
    if(mSolutionData != null) {
      Iterator iter = mSolutionData.keySet().iterator();
      while(iter.hasNext()) {
        Object key = iter.next();
        Object value = mSolutionData.get(key);
        // Properties rejects null values, and collections are written per entry, so only String
        // values are copied.
        if(value != null && value instanceof String) {
          properties.put(key, value);
        }
      }
    }
    Collection c = new PersistenceCollection();
    c.add(pid);
    // The GUID lookup covers only this one PID, passed as a one-element collection.
    properties.put(UME_STRINGS_ATTRGUIDS, convertCollectionToString(mIOHelper.getAffectedGuidsStrings(c)));
    properties.put(UME_BLOBS_ATTRGUIDS, convertCollectionToString(mIOHelper.getAffectedGuidsBlobs(c)));
    if(pid != null) {properties.put(SOLUTION_DATA_PIDS, pid);}
    if(val != null) {properties.put(SOLUTION_DATA_VALUES, val);}
    if(mErrorDetailsData != null) {
      Iterator iter = mErrorDetailsData.keySet().iterator();
      while(iter.hasNext()) {
        Object key = iter.next();
        Object value = mErrorDetailsData.get(key);
        if(value != null && value instanceof String) {
          properties.put(key, value);
        }
      }
    }
    properties.put("error", mErrorType);
    properties.put("display_message", mDisplayMessage);
    
    // File name: principal type identifier and error type.
    StringBuffer filename = new StringBuffer(50);
    // Up to the first four characters of the ID plus the error type. For example, ID "ABCDxyz"
    // with type "DUP" gives "ABCD_DUP"; shorter IDs are used whole.
    filename.append(mUniqueID.substring(0, Math.min(4, mUniqueID.length())));
    filename.append("_");
    filename.append(mErrorType);
    String name = filename.toString();
    mIOHelper.createErrorFile(name, properties);
  }
  
  /**
   * Writes one file per PID and value pair: 2 PIDs with 3 values give 6 files. Without a VALUES
   * collection, one file is written per PID. Without a PIDS collection, no file is written, but a
   * failed check is still logged.
   */
  public void writeErrorFile() throws Exception {
    // If multiple responses exist every single one of them has to be written.
    if(mMultipleResponses != null) {
      Iterator iter = mMultipleResponses.iterator();
      while(iter.hasNext()) {
        ((ConsistencyCheckResponse)iter.next()).writeErrorFile();
      }
      // The content of this collecting response itself is not written.
      return;
    }
    
    // PIDs are mandatory - NAMESPACE or VALUES can be null
    Object pids = (mSolutionData != null) ? mSolutionData.get(SOLUTION_DATA_PIDS) : null;
    if(pids != null && pids instanceof Collection) {
      Iterator it = ((Collection)pids).iterator();
      while(it.hasNext()) {
        // PID and value elements must be Strings, otherwise ClassCastException.
        String pid = (String)it.next();
        Object vals = mSolutionData.get(SOLUTION_DATA_VALUES);
        if(vals != null && vals instanceof Collection) {
          Iterator it2 = ((Collection)vals).iterator();
          while(it2.hasNext()) {
            String val = (String)it2.next();
            writeErrorFile(pid, val);
          }
        } else {
          writeErrorFile(pid, null);
        }
      }
    }
    
    // Only failed checks are logged.
    if(!checkPassed()) {
      addLogMessage("ERROR", mDisplayMessage + " (" + mPluginName + ")", null);
    }
  }
}
