package com.sap.security.core.role.permissions;

import java.security.Permission;

/** This is the effective permission class for all company related permissions.
 *
 * Permission Name: company id, e.g. "BusinessPartner"
 * Actions: action and subaction separated by a dot.
*/

public class CompanyPermission extends Permission {
    
    static final long serialVersionUID=4408905198251208792L;
    
  private String _action=null;
  private String _subaction=null;

  /** Initializes a new CompanyPermission.
   * @param companyid the name of the company like "BusinessPartner".
   * @param actions the supported actions, e.g. "read.User".
   * 
   * Example:
   * CompanyPermission cp=new CompanyPermission("BusinessPartner", "Read.User");
   */
  public CompanyPermission(String companyid, String actions) {
    super(companyid);
    
    // An action without a dot covers every subaction: "Read" becomes action "Read" and subaction
    // "*". This throws NullPointerException for null actions.
    if(actions.indexOf(".")<0) {
      _action = actions;
      _subaction = "*";
    }
    else {
      // Split at the first dot only: "Read.User.X" gives action "Read" and subaction "User.X".
      _action = actions.substring(0, actions.indexOf("."));
      _subaction = actions.substring(actions.indexOf(".")+1);
    }
  }
  
  // javadoc for this method comes from Permission
  public boolean implies(Permission permission) {
    if(!(permission instanceof CompanyPermission))
      return false;
        
    CompanyPermission cp=(CompanyPermission)permission;
    
    // Each part matches exactly or through a "*" on this side only; a "*" in the requested
    // permission matches only another "*".
    if( ("*".equals(getName()) || getName().equals(cp.getName())) &&
        ("*".equals(_action) || _action.equals(cp._action)) &&
        ("*".equals(_subaction) || _subaction.equals(cp._subaction)) )
      return true;
        
    return false;
  }

  // javadoc for this method comes from Permission
  public boolean equals(Object obj) {
    if(obj == this)
      return true;

    if(obj == null || obj.getClass() != getClass())
      return false;

    CompanyPermission cp=(CompanyPermission)obj;
    
    if(!getName().equals(cp.getName()))
      return false;

    if(!_action.equals(cp._action))
      return false;

    return _subaction.equals(cp._subaction);
  }

  // javadoc for this method comes from Permission
  public int hashCode() {
    // The subaction is left out of the hash, which stays consistent with equals because equal
    // objects also have equal names and actions.
    return getName().hashCode() ^ _action.hashCode();
  }

  // javadoc for this method comes from Permission
  public String getActions() {
    return _action+"."+_subaction;
  }

}
