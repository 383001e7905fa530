package com.sap.security.core.server.vsi.api;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;

/**
 * A profile combines steps that refer to provider groups or to other profiles, linked by AND or
 * OR.
 */
public interface Profile{

  // ----- Different profile definitions --- 
  public static final int PROFILE_AND_LINKED = 0; // All profile steps must be executed 
  /**
   * These two values are what getProfileLinkCondition() returns.
   */
  public static final int PROFILE_OR_LINKED  = 1; // If on profile step fails, then all other profiles will be ignored


  // ------- Different external strings for type -------
  public static final String ENTRYSTRING_TYP_GROUP       = "Group";
  /**
   * These strings appear as element 0 of each entry from getProfileSteps().
   */
  public static final String ENTRYSTRING_TYP_PROFILE     = "Profile";


  // ------- Different internal values for types
  public static final int ENTRY_TYP_GROUP       = 0; 
  /**
   * Internal counterparts of the two type strings above, in the same order: group 0, profile 1.
   */
  public static final int ENTRY_TYP_PROFILE     = 1; 
	
  /**
   * Returns the name of this profile
   */
  String getName();

  /**
   * Returns all parameters available for this profile
   */
  Parameter[] getParameters();

  /**
   * Returns the parameter with the specified name
   * 
   * @param name parameter name
   * @see Parameter
   * @return parameter instance or <code>null</code>
   * @throws VSIServiceException
   */
  Parameter getParameter(String name) throws VSIServiceException;

  /**
   * Returns all steps configured for this profile. Each step is described
   * by a String array of three elements. <table cellspacing="0" border="1"
   * cellpadding="4">
   * <tr>
   * <td>Entry Number in Array</td>
   * <td>Meaning</td>
   * <td>Allowed values</td>
   * </tr>
   * <tr>
   * <td>0</td>
   * <td>type of the step</td>
   * <td>"Group", "Profile"</td>
   * </tr>
   * <tr>
   * <td>1</td>
   * <td>name of the provider group or a profile</td>
   * <td>String based name</td>
   * </td>
   * </tr>
   * <tr>
   * <td>2</td>
   * <td>state of the step</td>
   * <td>"ACTIVE" - group will be used in the scanning
   * "INACTIVE" - group will not be used in the scanning</td>
   * </tr>
   * </table>
   * 
   * @return an array with all profile steps or <code>null</code> if none is found or no step is
   *         configured.
   */
  String[][] getProfileSteps();

  /**
   * Returns the profile linking settings
   * @return 0=AND or 1=OR linked profile steps
   */
  int getProfileLinkCondition();
  
  /**
   * Returns the profile settings to use a reference profile settings
   * @return true if a reference profile exists and false if no reference is used
   */
  boolean useReferenceProfile();
  
  /**
   * Returns the name of the refered profile definition
   * or null
   * @return the name of the profile_K definition that should be used as reference profile
   */
  String getReferenceProfile();
  
  /**
   * Returns the status of the profile use
   * @return true if profile is active or false if the profile is inactive
   */
  boolean isActive() ;
}
