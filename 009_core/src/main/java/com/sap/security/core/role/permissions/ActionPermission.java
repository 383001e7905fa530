package com.sap.security.core.role.permissions;

import java.security.Permission;

/** This is an extended version of a NamePermission,
 * supporting an additional list of comma separated actions.
 */

public class ActionPermission extends NamePermission {
    
    static final long serialVersionUID=-6139002725521183123L;
    
  private String _actions = null;
    
  /** Initializes a new ActionPermission.
   * Available actions could be e.g. "read", or "write".
   * @param name The name of the permission.
   * @param actions the supported actions as comma separated list.
   * 
   * Example:
   * ActionPermission ap=new ActionPermission("mypermission", "action1,anotheraction");
   */
  public ActionPermission(String name, String actions) {
    super(name, null);

    // Any action list starting with "*" collapses to "*", so "*,read" grants all actions.
    _actions = actions;
    if(_actions != null && _actions.startsWith("*"))
      _actions = "*";
  }

  // javadoc for this method comes from Permission
  public boolean implies(Permission permission) {
    if(!(permission instanceof ActionPermission))
      return false;
        
    if(!super.implies(permission))
      return false;
        
    ActionPermission that=(ActionPermission)permission;
        
    // A permission asking for no actions is implied once the names match.
    if(that._actions == null)
      return true;
        
    if(_actions == null)
      return false;
        
    if(_actions.equals("*"))
      return true;

    // Only a whole comma-separated entry matches: "read,write" implies "write" but not "rite" or
    // "writer".
    int i = _actions.indexOf(that._actions);
    if(i < 0)
      return false;
    // A match inside an entry is rejected. Only the first occurrence is checked, so "xread,read"
    // does not imply "read".
    if(i > 0 && _actions.charAt(i - 1) != ',')
      return false;

    i += that._actions.length();
    if(i < _actions.length() && _actions.charAt(i) != ',')
      return false;

    return true;
  }

  // javadoc for this method comes from Permission
  public boolean equals(Object obj) {
    if(obj == this)
      return true;

    if(obj == null || obj.getClass() != getClass())
      return false;

    if(!super.equals(obj))
      return false;

    ActionPermission ap=(ActionPermission)obj;
    if(getActions() != null)
      return getActions().equals(ap.getActions());
    else
    return (ap.getActions() == null);
  }

  // javadoc for this method comes from Permission
  public int hashCode() {
    if(_actions == null)
      return getName().hashCode();
    else
      return getName().hashCode() + _actions.hashCode();
  }

  // javadoc for this method comes from Permission
  public String getActions() {
    return _actions;
  }
  
}
