package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;

/**
 * LDAP-backed data source whose password operations retry on connection-level failures, borrowing
 * contexts from the connection manager and always handing them back.
 */
public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource  {

  private static IUMTrace trace = null;

  /**
   * This map contains the principal types as keys and their corresponding path 
   * in the hierarchial namespace
   */
  private java.util.Hashtable 					mm_principalPaths = null;
  
  private String mm_serverType = null;
  
  /**
   * The number of retrial to access the underlying data source
   */
  private int      mm_action_retrial;
  
  /**
   * Parser to retrieve existing user contexts for user ID's. Needed to build the base names from full names
   */
  private static NameParser _centralNameParser = null;   
  
  private static AccessAudit aa = null;
              
  /**
   * Source of pooled contexts; every context taken here must go back through releaseConnection,
   * with destroy set when the connection itself failed.
   */
  private LDAPConnectionManager _manager = null;
  
  /**
   * Allows web application user to change the password of the current user (from the principal list).
   * @param newPassword
   * @param oldPassword
   * @throws PersistenceException
   */  
  private void changePassword(String passwordAttribute, String newPassword, String oldPassword, String type, String orgid)
    throws PersistenceException {
    IUMParameters props = UMFactory.getProperties();
    String mn="changePassword";

    if(trace.beInfo())
      trace.infoT(mn, new StringBuffer().append("Changing password for ").append(orgid).toString());    

    ModificationItem[] mods = new ModificationItem[2];
    Attribute mod0 = null, mod1 = null;
    // MSADS takes the password as the value wrapped in double quotes and encoded UTF-16LE, as
    // bytes. Other servers get the plain strings.
    if (mm_serverType.equalsIgnoreCase("MSADS")) {
        try {
    	    	String quotNewPassword = new StringBuffer().append("\"").append(newPassword).append("\"").toString();
            byte[] _newBytes = quotNewPassword.getBytes("UTF-16LE");          	
            mod1 = new BasicAttribute(passwordAttribute, _newBytes);
        	String quotOldPassword = new StringBuffer().append("\"").append(oldPassword).append("\"").toString();
            byte[] _oldBytes = quotOldPassword.getBytes("UTF-16LE");          	
        	mod0 = new BasicAttribute(passwordAttribute, _oldBytes);
      } catch (Exception ex) {
        trace.logErrorT("DataSource {0}: Error when getting unicode password for MSADS", new Object[] { getId() });
        trace.errorT(mn, "error when getting unicode password for MSADS", ex);
	    	return;
      }
    } else {
    	mod0 = new BasicAttribute(passwordAttribute, oldPassword);
    	mod1 = new BasicAttribute(passwordAttribute, newPassword);
    }
    
    // Remove and add travel in one modifyAttributes call, so the server checks the old value and
    // sets the new one in a single operation. Neither takes effect alone.
    mods[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod0);
    mods[1] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod1);

    boolean useUserContext = getConfigurationBooleanValue(mConfigurationModel,"ume.ldap.access.pwd.via.usercontext", false);
    if(trace.beWarning()) {
      if(useUserContext)
        trace.warningT(mn, "Changing the password with a user specific ldap context");
      else 
        trace.warningT(mn, "Changing the password with an admin context");
    }
    boolean success = false;
    int count = 0;

    // Tries at most mm_action_retrial times; with zero or less the loop never runs and nothing is
    // changed.
    while (!success && (count < mm_action_retrial)) {
      count++;
      InitialDirContext ctx = _manager.getConnection(mn,type,count);
      boolean destroyContext = false;
      DirContext userContext = null;
      try {
          Object originalUser = null;
          Object originalPassword = null;

          // In this mode the modification is bound as the user with the old password, so the
          // directory applies the user's own rights. A failed bind that is not a connection error
          // falls into the generic catch and aborts without retrying.
          if(useUserContext) {
            // The environment is cloned so that the pooled admin context keeps its own principal
            // and credentials.
            java.util.Hashtable env = (java.util.Hashtable)ctx.getEnvironment().clone();
            if(trace.beInfo()) trace.infoT(mn,"Getting and manipulation existing ldap environment");
            env.remove(Context.SECURITY_PRINCIPAL);
            env.remove(Context.SECURITY_CREDENTIALS);
            if(trace.beInfo()) trace.infoT(mn,"Removing old ldap connection data");
            env.put(Context.SECURITY_PRINCIPAL, orgid);
            env.put(Context.SECURITY_CREDENTIALS,oldPassword);
            if(trace.beInfo()) trace.infoT(mn,"Adding new credentials for user specific context");
            userContext = new InitialDirContext(env);
            if(trace.beInfo()) trace.infoT(mn,"User specific context opened successfully");
          }

          String name = null;
          try {
              // The id is turned into a name relative to the path configured for this principal
              // type, because modifyAttributes resolves it against the context.
              String principalPath = (String) mm_principalPaths.get(type);
              Name _principalPath = _centralNameParser.parse(principalPath);
              Name _principalID = _centralNameParser.parse(orgid);
              name = JNDIUtils.getRelativeBase(_principalID, _principalPath);
          } catch (NamingException ex) {
              StringBuffer sb = new StringBuffer();
              sb.append("Naming exception when parsing id ").append(orgid);
              sb.append(" Exception: ");
              sb.append(ex.getMessage());
              trace.warningT(mn, sb.toString());
              // Leaves the retry loop without throwing, because parsing would fail the same way on
              // every attempt. The finally block still releases the context.
              break;
          }
          long time1 = 0;
          // The timing is recorded only when ume.ldap.record_access is set. Otherwise time1 stays
          // 0 and nothing is printed.
          if(props.getBoolean("ume.ldap.record_access",false)) {
            time1 = System.currentTimeMillis();
            StringBuffer sb = new StringBuffer();
            sb.append("changePassword: ldap access at ").append(time1);
            sb.append("\n\twith modifyAttributes: base : ").append(name);
            sb.append("\n\tand some modification items");
            aa.print(sb.toString());
          }

          if(useUserContext) {
            if (trace.beInfo())
              trace.infoT(mn, "Now changing the password with user context");
            userContext.modifyAttributes(name, mods);
          } else {
            if (trace.beInfo())
              trace.infoT(mn, "Now changing the password with admin context");
            ctx.modifyAttributes(name, mods);
          }

          if(props.getBoolean("ume.ldap.record_access",false)) {
            time1 = System.currentTimeMillis() - time1;
            aa.print(new StringBuffer().append("changePassword : returning from ldap after ").append(time1).append(" ms").toString());
          }
          success = true;
          if (trace.beInfo())
            trace.infoT(mn, "Password successfully changed");
      } catch (ServiceUnavailableException ex) {
        if (trace.beInfo())
          trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server",ex);
        // A connection-level failure marks the context for destruction so the pool does not hand
        // it out again. It is rethrown only on the last attempt; with 3 retrials, attempts 1 and 2
        // just loop again.
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(InterruptedNamingException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(CommunicationException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "CommunicationException:destroying the context",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(NoInitialContextException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "NoInitialContextException:destroying the context",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch (Exception ex) {
          trace.errorT(mn, "Can not change password", ex);
          trace.logErrorT("DataSource {0}: Can not change password", new Object[] { getId() });
          throw new PersistenceException(ex);
      } finally {
          // The user context is opened per attempt and must be closed before the next one. A
          // failure while closing is only traced.
          if(userContext != null) {
            try {
              trace.errorT(mn,"Closing user specific context");
              userContext.close();
            } catch (Exception ex) {
              trace.warningT(mn,new StringBuffer().append("Exception when closing user context, can be ignored ").append(ex.getMessage()).toString());
            }
          }
          _manager.releaseConnection(type,ctx,destroyContext);
        }
      }
  }

  /**
   * Allows web application user to set a password of the current user(from the principal list).
   * @param newPassword
   * @throws PersistenceException
   */  
  private void setPassword(String passwordAttribute, String newPassword, String type, String orgid)
    throws PersistenceException {
    String mn="setPassword";

    IUMParameters props = UMFactory.getProperties();

    ModificationItem[] mods = new ModificationItem[1];
    
    Attribute mod0 = null;
    // Same MSADS quoting and UTF-16LE encoding as in changePassword.
    if (mm_serverType.equalsIgnoreCase("MSADS")) {
        try {
        	if (trace.beInfo()) trace.infoT(mn, "Converting password to unicode password for MSADS");
        	String quotPassword = new StringBuffer().append("\"").append(newPassword).append("\"").toString();
        	byte[] _bytes = quotPassword.getBytes("UTF-16LE");          	
        	mod0 = new BasicAttribute(passwordAttribute, _bytes);
      } catch (Exception ex) {
    	  	trace.errorT(mn, "error when getting unicode password for MSADS", ex);
    	  	trace.logErrorT("DataSource {0}: Error when getting unicode password for MSADS", new Object[] { getId() });
        	return;
      }
    } else {
    	mod0 = new BasicAttribute(passwordAttribute, newPassword);
    }

    boolean success = false;
    int count = 0;

    
    while (!success && (count < mm_action_retrial)) {
      count++;
      InitialDirContext ctx = _manager.getConnection(mn,type,count);      
      boolean destroyContext = false;
      try {

        ModificationItem[] _mods = new ModificationItem[1];
        ModificationItem mod = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod0);
        _mods[0] = mod;

        String name = null;
        try {
          String principalPath = (String)mm_principalPaths.get(type);
          Name _principalPath = _centralNameParser.parse(principalPath);
          Name _principalID = _centralNameParser.parse(orgid);
          name = JNDIUtils.getRelativeBase(_principalID, _principalPath);
        } catch(NamingException ex) {
          StringBuffer sb = new StringBuffer();
          sb.append("Naming exception when parsing id ").append(orgid);
          sb.append(" Exception: ");
          sb.append(ex.getMessage());
          trace.warningT(mn, sb.toString());
          // Ends without an exception; repeating the attempt would not make the id parsable.
          break;
        }

        long time1 = 0;

        if(props.getBoolean("ume.ldap.record_access",false)) {
          time1 = System.currentTimeMillis();
          StringBuffer sb = new StringBuffer();
          sb.append("setPassword: ldap access at ").append(time1);
          sb.append("\n\twith modifyAttributes: base : ").append(name);
          sb.append("\n\tand some modification items");
          aa.print(sb.toString());
        }

        ctx.modifyAttributes(name, _mods);

        if(props.getBoolean("ume.ldap.record_access",false)) {
          time1 = System.currentTimeMillis() - time1;
          aa.print(new StringBuffer().append("setPassword : returning from ldap after ").append(time1).append(" ms").toString());
        }
        success = true;
      } catch (ServiceUnavailableException ex) {
        if (trace.beInfo())
          trace.infoT(mn, "Service Unavailable Exception, closing used context, check availability of LDAP server",ex);
        // Discards the broken connection and retries. Only the final attempt turns the error into
        // a PersistenceException.
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(InterruptedNamingException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "Interrupted Naming Exception, closing used context, check availability of LDAP server",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(CommunicationException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "CommunicationException:destroying the context",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch(NoInitialContextException ex) {
        if(trace.beInfo())
          trace.infoT(mn, "NoInitialContextException:destroying the context",ex);
        destroyContext = true;
        if (count == mm_action_retrial)
          throw new PersistenceException(ex);
      } catch (Exception ex) {
          trace.errorT(mn, "Can not change password without the old one, because of security reasons", ex);
          trace.logErrorT("DataSource {0}: Can not change password without the old one, because of security reasons", new Object[] { getId() });          
          throw new PersistenceException(ex);
      } finally {
          _manager.releaseConnection(type,ctx,destroyContext);
      }
    }
  }
}
