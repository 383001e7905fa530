package com.sap.security.core.persistence.datasource.imp.r3persistence;

/**
 * this class generates new external names for persistent users or roles
 * Names are unique for each tuple (RoleDataSourceID, UserDataSourceID, user
 * name, role name). The object can always be called with one of the
 * names not given in the constructor.
 */
public class NameCreator
{
	final StringBuffer roleBuffer = new StringBuffer();
	final int roleLength;
	final StringBuffer userBuffer;
  	final int userLength;
	
	/**
	 * Builds the fixed name prefixes for roles and users
	 * from the given data source IDs.
	 */
	public NameCreator(String roleDsID, String userDsID, String principalType, String user)
    throws Exception
	{
		//Build Role part from roleDsID
		roleBuffer.append(principalType);
		roleBuffer.append(".");
		roleBuffer.append(roleDsID);
		roleBuffer.append(".");
		// roleLength marks where the fixed "principalType.roleDsID." prefix ends; everything after
		// it is replaced on each call.
		roleLength = roleBuffer.length();
		//Build User part from userDsID
		userBuffer = new StringBuffer();
		userBuffer.append(user);
		userBuffer.append(".");
	    userBuffer.append(userDsID);	    
	    userBuffer.append(".");
	    // userLength likewise marks the end of the fixed "user.userDsID." prefix.
	    userLength = userBuffer.length();
	}

    /**
     * Returns role external name for given role name.
     */
    public synchronized String getExternalRoleName(String roleName) {
			// Replaces the previous suffix; with prefix "R.ds1." and role "admin" the result is
			// "R.ds1.admin".
			roleBuffer.replace(roleLength,roleBuffer.length(),roleName);
			return roleBuffer.toString();
    }

    /**
     * Returns user external name for given user name.
     */
    public synchronized String getExternalUserName(String userName) {
      // Shares one buffer across calls, so the method is synchronized to keep concurrent suffixes
      // from mixing.
      userBuffer.replace(userLength,userBuffer.length(),userName);
      return userBuffer.toString();
    }

}
