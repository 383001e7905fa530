package com.sap.security.core.server.vsi.service.jmx.impl;

import com.sap.jmx.modelhelper.ChangeableCompositeData;
import com.sap.jmx.modelhelper.OpenTypeFactory;
import com.sap.security.core.server.vsi.service.jmx.IJMXParameter;
import com.sap.security.core.server.vsi.service.jmx.IJMXProfile;
import com.sap.security.core.server.vsi.service.jmx.IJMXProfileEntry;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

/**
 * Open-data view of a profile; each property is stored in the composite under the item name in the
 * constants below, so those names must match the item names OpenTypeFactory derives from
 * IJMXProfile.
 */
public class JMXProfile 
  extends ChangeableCompositeData
  implements IJMXProfile {
  //--------------------------------------------------------------------------	
  static final long serialVersionUID = 5187198448579359476L;
  //--------------------------------------------------------------------------
  private static final String KEY = "Key";
  private static final String ACTIVE = "Active";
  private static final String DESCRIPTION = "Description";
  private static final String REFERENCE = "ReferenceProfile";
  private static final String PROFILE_LINKAGE = "ProfileLinkage";
  private static final String EXCEPTION_RESULTS = "ExceptionOnResult";
  private static final String USE_REFERENCE = "UseReference";
  private static final String PROFILE_STEPS = "ProfileSteps";
  private static final String PARAMETERS = "Parameters";
  private static final String LASTERROR = "LastError";
  private static final String VALID = "Available";
  //--------------------------------------------------------------------------
  private static CompositeType myType;
  // cached interface class the composite type is built from
  static Class iJMXProfileClass;
  //--------------------------------------------------------------------------
  public boolean getActive() {
	// An unset item reads as false rather than throwing on the unboxing; the same null-to-default
	// rule holds for every primitive getter in this class.
	return (get(ACTIVE)!=null) ? ((Boolean)get(ACTIVE)).booleanValue(): false;
  }
  public void setActive(boolean active) {
	set(ACTIVE, new Boolean(active));
  }
  //--------------------------------------------------------------------------
  public JMXProfile() 
  	throws OpenDataException {
	// A new profile starts with every item unset, so primitive getters return their defaults until
	// a setter runs.
	super(getMyType());
  }
  //--------------------------------------------------------------------------
  public JMXProfile(CompositeData compositeData) 
    throws OpenDataException {
	// Wraps data received over JMX; the composite type comes from that data, not from getMyType.
	super(compositeData);
  }
	//--------------------------------------------------------------------------
	private static CompositeType getMyType() 
	  throws OpenDataException {
	// Lazy, unsynchronized initialisation: two threads may both build the type, and the last
	// assignment wins, which is harmless only if equal types are built each time.
	if (myType == null) {
	  // The interface is looked up by name once and kept in iJMXProfileClass for later calls.
	  Class clazz = (iJMXProfileClass==null)?(iJMXProfileClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXProfile")):(iJMXProfileClass);
	  CompositeType type = OpenTypeFactory.getCompositeType(clazz);
	  myType = type;
	}
	return myType;
	}
	//--------------------------------------------------------------------------
	/**
	 * @return Returns the description.
	 */
	public String getDescription() {
	  return ((String)get(DESCRIPTION));
	}

	//--------------------------------------------------------------------------
	/**
	 * @return Returns the exceptionResults.
	 */
	public boolean getExceptionOnResult() {
	  return (get(EXCEPTION_RESULTS)!=null)?((Boolean)get(EXCEPTION_RESULTS)).booleanValue():false;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * @return Returns the lastError.
	 */
	public String getLastError() {
	  return ((String)get(LASTERROR));
	}


	/**
	 * @return Returns the parameters.
	 * @see com.sap.security.core.server.vsi.service.jmx.IJMXProfile#getParameters()
	 */
	public IJMXParameter[] getParameters() {
	  // The setter stores a CompositeData array: it is copied into an IJMXParameter array, so its
	  // elements must implement IJMXParameter.
	  Object[] value = (Object[]) get(PARAMETERS);
	  return value == null ? null : java.util.Arrays.copyOf(value, value.length, IJMXParameter[].class);
	}

	
	/**
	 * @return Returns the profileLinkage.
	 */
	public int getProfileLinkage() {
	  // Zero is returned when the linkage was never set, so an explicit zero and an unset value
	  // look the same.
	  return (get(PROFILE_LINKAGE)!=null)?((Integer)get(PROFILE_LINKAGE)).intValue():0;
	}

	
	/**
	 * @return Returns the profileSteps.
	 */
	public IJMXProfileEntry[] getProfileSteps() {
	  // The setter stores a CompositeData array: it is copied into an IJMXProfileEntry array, so its
	  // elements must implement IJMXProfileEntry.
	  Object[] value = (Object[]) get(PROFILE_STEPS);
	  return value == null ? null : java.util.Arrays.copyOf(value, value.length, IJMXProfileEntry[].class);
	}
	
	
	/**
	 * @return Returns the referenceProfile.
	 */
	public String getReferenceProfile() {
	  return ((String)get(REFERENCE));
	}


	
	/**
	 * @return Returns the useReference.
	 */
	public boolean getUseReference() {
	  return (get(USE_REFERENCE)!=null)?((Boolean)get(USE_REFERENCE)).booleanValue():false;
	}
	
	

	//--------------------------------------------------------------------------
	/**
	 * @return Returns the valid.
	 */
	public boolean getAvailable() {
	  return (get(VALID)!=null)?((Boolean)get(VALID)).booleanValue():false;
	}

	
	/**
	 * Sets the description.
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
	  set(DESCRIPTION, description);
	}

  
	
	/**
	 * Sets the exceptionOnResult.
	 * @param exceptionOnResult The exceptionOnResult to set.
	 */
	public void setExceptionOnResult(boolean exceptionOnResult) {
	  set(EXCEPTION_RESULTS, new Boolean(exceptionOnResult));
	}

	
	/**
	 * Sets the lastError.
	 * @param lastError The lastError to set.
	 */
	public void setLastError(String lastError) {
	  set(LASTERROR, lastError);
	}

	
	/**
	 * Sets the parameters.
	 * @param parameters The parameters to set.
	 */
	public void setParameters(CompositeData[] parameters) {
	  set(PARAMETERS, parameters);   
	}

	

	/**
	 * Sets the profileLinkage.
	 * @param profileLinkage The profileLinkage to set.
	 */
	public void setProfileLinkage(int profileLinkage) {
	  set(PROFILE_LINKAGE, new Integer(profileLinkage));
	}

	
	/**
	 * Sets the profileSteps.
	 * @param profileSteps The profileSteps to set.
	 */
	public void setProfileSteps(CompositeData[] profileSteps) {
	  set(PROFILE_STEPS, profileSteps);
	}

	
	/**
	 * Sets the referenceProfile.
	 * @param referenceProfile The referenceProfile to set.
	 */
	public void setReferenceProfile(String referenceProfile) {
	  set(REFERENCE, referenceProfile);
	}

	/**
	 * Sets the useReference.
	 * @param useReference The useReference to set.
	 */
	public void setUseReference(boolean useReference) {
	  set(USE_REFERENCE, new Boolean(useReference));
	}

	
	/**
	 * Sets the valid.
	 * @param valid The valid to set.
	 */
	public void setAvailable(boolean valid) {
	  set(VALID, new Boolean(valid));
	}
	public String getKey() {
	  return ((String)get(KEY));
	}
	public void setKey(String key) {
	  set(KEY, key);
	} 
	/**
	 * A missing interface is turned into an Error, so callers of getMyType see
	 * NoClassDefFoundError rather than a checked exception.
	 */
	static Class loadClass(String clazzName) {
		try {
			return Class.forName(clazzName);
		} catch (ClassNotFoundException err) {
			throw new NoClassDefFoundError(err.getMessage());
		}
	}
}
