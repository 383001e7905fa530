package com.sap.security.core.server.vsi.api;

import java.util.Locale;

/**
 * This class contains the parameter definition as needed for property manipulation
 * 
 * @see Profile
 * 
 */
public class Parameter
{

	/**
	 * Name, type and value are stored as given. Only the is*Parameter checks change the name.
	 */
	private String m_ParameterName;
	private String m_ParameterType;
	private String m_ParameterValue;

	/**
	 * Constructor to set all parameter properties
	 * 
	 * @param name
	 *            Parameter name
	 * @param type
	 *            Parameter type
	 * @param value
	 *            Parameter Value to set
	 */
	public Parameter(String name, String type, String value)
	{
		m_ParameterName = name;
		m_ParameterType = type;
		m_ParameterValue = value;
	}

	

	/**
	 * Constructor to set parameter name and parameter type. No parameter value
	 * will be set here.
	 * 
	 * @param name
	 *            Parameter name
	 * @param type
	 *            Parameter type
	 */
	public Parameter(String name, String type)
	{
		m_ParameterName = name;
		m_ParameterType = type;
		m_ParameterValue = null;
	}

	/**
	 * Constructor to set the parameter name. Default parameter type BOOL will
	 * be used. No parameter value will be set here.
	 * 
	 * @param name
	 *            Name of the parameter
	 */
	public Parameter(String name)
	{
		m_ParameterName = name;
		// Without a type, "BOOL" is assumed.
		m_ParameterType = "BOOL";
		m_ParameterValue = null;
	}



	/**
	 * Returns the parameter name
	 * 
	 * @return Parameter name
	 */
	public String getParameterName()
	{
		return m_ParameterName;
	}

	/**
	 * Returns the parameter type
	 * 
	 * @return Parameter type
	 */
	public String getParamterType()
	{
		return m_ParameterType;
	}

	/**
	 * Returns the parameter value
	 * 
	 * @return Parameter value
	 */
	public String getParameterValue()
	{
		return m_ParameterValue;
	}

	/**
	 * Returns the parameter in a flat text representation Name|Type|Value
	 * 
	 * @return Text representation if the parameter
	 */
	public String toString()
	{
		// The format is Name|Type|Value. A value that was not set is written as empty text.
		return (getParameterName().concat("|").concat(getParamterType()).concat("|").concat(getParameterValue() == null ? "" : getParameterValue()));
	}

	/**
	 * Method to check whether the parameter is a initialization parameter
	 * 
	 * @return <code>true</code> if its a init parameter and <code>false</code> otherwise
	 * 
	 * @see VSIConstants#VSI_INIT_PARAM_NAMES
	 */
	public boolean isInitParameter()
	{
		// The stored name is replaced by its upper-case form, so getParameterName() returns upper
		// case after any is*Parameter call. The match against the list is exact and
		// case-sensitive.
		m_ParameterName = m_ParameterName.toUpperCase(Locale.ENGLISH);

		for (int i = 0; i < VSIConstants.VSI_INIT_PARAM_NAMES.length; i++) {

			if (m_ParameterName.compareTo(VSIConstants.VSI_INIT_PARAM_NAMES[i]) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Method providing the check whether the parameter is a scanning parameter
	 * 
	 * @return <code>true</code> if the parameter is a scanning parameter <code>false</code> otherwise
	 */
	public boolean isScanParameter()
	{
		m_ParameterName = m_ParameterName.toUpperCase(Locale.ENGLISH);

		// Check the SCAN PARAM NAMES
		for (int i = 0; i < VSIConstants.VSI_SCAN_PARAM_NAMES.length; i++) {

			// The scan, clean and block lists are checked in that order. The first match returns
			// true, and a name in any of them counts as a scan parameter.
			if (m_ParameterName.compareTo(VSIConstants.VSI_SCAN_PARAM_NAMES[i]) == 0) {
				return true;
			}
		}

		// Check the CLEAN PARAM NAMES
		for (int i = 0; i < VSIConstants.VSI_CLEAN_PARAM_NAMES.length; i++) {

			if (m_ParameterName.compareTo(VSIConstants.VSI_CLEAN_PARAM_NAMES[i]) == 0) {
				return true;
			}
		}

		// Check the BLOCK PARAM NAMES
		for (int i = 0; i < VSIConstants.VSI_BLOCK_PARAM_NAMES.length; i++) {

			if (m_ParameterName.compareTo(VSIConstants.VSI_BLOCK_PARAM_NAMES[i]) == 0) {
				return true;
			}
		}

		return false;
	}

	
	/**
	 * Method providing the check as to whether the parameter is a customisable parameter
	 * 
	 * @return <code>true</code> if its a customisable parameter and <code>false</code> otherwise
	 * 
	 * @see VSIConstants#VSI_CUST_PARAM_NAMES
	 */
	public boolean isCustParameter()
	{
		m_ParameterName = m_ParameterName.toUpperCase(Locale.ENGLISH);

		for (int i = 0; i < VSIConstants.VSI_CUST_PARAM_NAMES.length; i++) {

			// Same upper-case-then-exact-match rule as isInitParameter(), here against the
			// customisable names.
			if (m_ParameterName.compareTo(VSIConstants.VSI_CUST_PARAM_NAMES[i]) == 0) {
				return true;
			}
		}
		return false;
	}

	
	
}
