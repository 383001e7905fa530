package com.sap.security.core.server.vsi.api;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;

/**
 * Class represents the error scan result of a virus scanning activity. This
 * class forms an error and provide all available information
 * 
 * @see Infection
 * 
 */
public class ScanError
{

	/**
	 * Defaults: return code 0, null text and name, and -1 size as "not available".
	 */
	private long   m_ErrorRC     = 0;
	private String m_ErrorText   = null;
	private String m_ObjectName  = null;
	private long   m_ObjectSize  = -1;

	/**
	 * Constructor to create a Scanerror object
	 * 
	 * @param severity
	 *            Severity of the error
	 * @param rc
	 *            Return code of the error
	 * @param errorText
	 *            Error text message
	 * @param objectName
	 *            Name of the affected object
	 * @param objectSize
	 *            Size of the affected object
	 */
	public ScanError(long severity,
	                 long rc,
	                 String errorText,
	                 String objectName,
	                 long objectSize)
	{
		// Only rc, text, name and size are kept from the constructor arguments.
		m_ErrorRC = rc;
		m_ErrorText = errorText;
		m_ObjectName = objectName;
		m_ObjectSize = objectSize;
	}

	/**
	 * Returns the errors return code
	 * 
	 * @return return code of the error
	 */
	public long getErrorRC() throws VSIServiceException
	{
		return m_ErrorRC;
	}

	/**
	 * Returns the text error description
	 * 
	 * @return free text description of the error
	 */
	public String getErrorText() throws VSIServiceException
	{
		if (m_ErrorText == null) {
			// A missing text throws instead of returning null, so call hasErrorText() first.
			throw new VSIServiceException(VSIServiceMessage.ID0453_VSI_NULL_PARAM.create(new String("errorText")), null);
		}
		return m_ErrorText;
	}

	/**
	 * Returns 
	 * <ul> 
	 *   <li><code>true</code> if only a free text error description is available </li> 
	 *   <li><code>false</code> otherwise</li> 
	 * </ul>
	 *
	 * @return boolean if free text error description is available, <code>false</code> otherwise 
	 */
	public boolean hasErrorText()
	{
        return m_ErrorText != null;
    }
	
	/**
	 * Returns the object name the virus scanner was scanning/cleaning at the
	 * moment
	 * 
	 * @return the name of the infected object
	 */
	public String getObjectName() throws VSIServiceException
	{
		if (m_ObjectName == null) {
			// A missing name returns a string of two quote characters, not an exception.
			// hasObjectName() tells it apart from a real name.
			return ("\"\"");
		}
		return m_ObjectName;
	}

	/**
	 * Returns 
	 * <ul> 
	 *   <li><code>true</code> if only a object name is available </li> 
	 *   <li><code>false</code> otherwise</li> 
	 * </ul>
	 *
	 * @return boolean if object name is available, <code>false</code> otherwise 
	 */
	public boolean hasObjectName()
	{
      return m_ObjectName != null;
  }

	
	/**
	 * Returns the object size the virus scanner was scanning/cleaning at the
	 * moment
	 * 
	 * @return the size of the infected object
	 */
	public long getObjectSize() throws VSIServiceException
	{
		// Only exactly -1 counts as missing. Other negative sizes are returned as they are.
		if (m_ObjectSize == -1) {
			throw new VSIServiceException(VSIServiceMessage.ID0453_VSI_NULL_PARAM.create(new String("objectSize")), null);
		}
		return m_ObjectSize;
	}

	/**
	 * Returns 
	 * <ul> 
	 *   <li><code>true</code> if only a object size is available </li> 
	 *   <li><code>false</code> otherwise</li> 
	 * </ul>
	 *
	 * @return boolean if object size is available, <code>false</code> otherwise 
	 */
	public boolean hasObjectSize()
	{
      return m_ObjectSize != -1;
  }
	
	
}
