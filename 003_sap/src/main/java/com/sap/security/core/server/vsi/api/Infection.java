package com.sap.security.core.server.vsi.api;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;

/**
 * This class forms an infection result and provides all available information
 *
 * @see ScanError
 */
public class Infection {

  /**
   * -1 and null mark a value as not available. Each getter that throws has a has-method to test
   * first.
   */
  private boolean m_isRepairable    = false;
  private long   m_VirusID          = -1;
  private String m_VirusName        = null;
  private String m_ObjectName       = null;
  private long   m_ObjectSize       = -1;
  private String m_FreeTextInfo     = null;

  /**
   * Constructor for an infection object
   *
   * @param repairstatus Repairable status
   * @param rc Return code or reference to additional trace information
   * @param virusID Unique ID of the virus
   * @param virusName Name of the found virus
   * @param objectName Name of the infected object
   * @param objectSize Size of the infected object
   * @param freeTextInfo Additional free text description
   */
  public Infection(boolean repairstatus,long rc, long virusID, String virusName, String objectName,
      long objectSize, String freeTextInfo) {
    m_isRepairable=repairstatus;
    m_VirusID=virusID;
    m_VirusName=virusName;
    m_ObjectName=objectName;
    m_ObjectSize=objectSize;
    m_FreeTextInfo=freeTextInfo;
  }

  /**
   * Returns informational free text description
   *
   * @return Free text description
   */
  public String getFreeTextInfo() throws VSIServiceException{
    if (m_FreeTextInfo==null) {
      // A missing text throws instead of returning null, so call hasFreeTextInfo() first.
      throw new VSIServiceException(VSIServiceMessage.ID0453_VSI_NULL_PARAM.create( new String("freeTextInfo")), null);
    }
    return m_FreeTextInfo;
  }

  /**
   * Returns 
   * <ul> 
   *   <li><code>true</code> if a free text description is available </li> 
   *   <li><code>false</code> otherwise</li> 
   * </ul>
   *
   * @return boolean if free text description is available, <code>false</code> otherwise 
   */
  public boolean hasFreeTextInfo() {
	  return m_FreeTextInfo!=null;
  }
  
  /**
   * Returns the object name of the objects where virus was found
   *
   * @return Name of the infected object
   */
  public String getObjectName() throws VSIServiceException {
    if (m_ObjectName==null) {
      // Unlike the other getters, a missing name does not throw. It returns a string of two quote
      // characters, so use hasObjectName() to tell it apart from a real name.
      return("\"\"");
    }
    return m_ObjectName;
  }

  /**
   * Returns 
   * <ul> 
   *   <li><code>true</code> if a valid object name is available </li> 
   *   <li><code>false</code> otherwise</li> 
   * </ul>
   *
   * @return boolean if object name is available, <code>false</code> otherwise 
   */
  public boolean hasObjectName() {
	  return m_ObjectName!=null;
  }
  
  /**
   * Returns the size of infected object in byte
   *
   * @return Size of the infected object
   */
  public long getObjectSize() throws VSIServiceException {
    // Only exactly -1 counts as missing. Other negative sizes are returned as they are.
    if (m_ObjectSize==-1) {
      throw new VSIServiceException(VSIServiceMessage.ID0453_VSI_NULL_PARAM.create( new String("objectSize")), null);
    }
    return m_ObjectSize;
  }


  /**
   * Returns 
   * <ul> 
   *   <li><code>true</code> if a valid size is available </li> 
   *   <li><code>false</code> otherwise</li> 
   * </ul>
   *
   * @return boolean if size is available, <code>false</code> otherwise 
   */
  public boolean hasObjectSize() {
	  return m_ObjectSize!=-1;
  }

  /**
   * Returns the unique ID of the found virus
   *
   * @return If available unique ID of the found virus
   */
  public long getVirusId() throws VSIServiceException {
    // Only exactly -1 counts as missing, so a virus ID of -1 cannot be reported.
    if (m_VirusID==-1) {
      throw new VSIServiceException(VSIServiceMessage.ID0453_VSI_NULL_PARAM.create( new String("virusID")), null);
    }
    return m_VirusID;
  }

  /**
   * Returns 
   * <ul> 
   *   <li><code>true</code> if a valid virus id is available </li> 
   *   <li><code>false</code> otherwise</li> 
   * </ul>
   *
   * @return boolean if virus id is available, <code>false</code> otherwise 
   */
  public boolean hasVirusId() {
	  return m_VirusID!=-1;
  }
  
  /**
   * Returns the name of the virus
   *
   * @return The name of the virus 
   * @throws A VSIServiceException if the virus name is not available
   */
  public String getVirusName() throws VSIServiceException {
    if (m_VirusName==null) {
      // A missing virus name throws. Test hasVirusName() before calling.
      throw new VSIServiceException(VSIServiceMessage.ID0453_VSI_NULL_PARAM.create( new String("virusName")), null);
    }
    return m_VirusName;
  }


  /**
   * Returns 
   * <ul> 
   *   <li><code>true</code> if a valid virus name is available </li> 
   *   <li><code>false</code> otherwise</li> 
   * </ul>
   *
   * @return boolean if virus name is available, <code>false</code> otherwise 
   */
  public boolean hasVirusName() {
	  return m_VirusName!=null;
  }
  
  /**
   * Returns the repairable status of an infection
   *
   * @return Repairable status 
   */
  public boolean isRepairable() {
    return m_isRepairable;
  }
}
