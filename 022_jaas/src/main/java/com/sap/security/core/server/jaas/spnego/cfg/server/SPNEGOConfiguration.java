/*
 * Reads and edits per-realm SPNEGO settings kept as flat login module options, where each key is a
 * realm name followed by ".enabled", ".user.mapping" or ".key.etype" plus an encryption type
 * number. The no-argument constructor looks up the security service through JNDI and takes the
 * options of the login module named SPNegoLoginModule in the active user store; the other
 * constructor uses the given map. Both then derive the realm set once from the key-type options.
 * Edits change the options map in place, and the realm set is not recomputed after removeRealm.
 */
package com.sap.security.core.server.jaas.spnego.cfg.server;

import com.sap.engine.interfaces.security.SecurityContext;
import com.sap.engine.interfaces.security.userstore.UserStoreFactory;
import com.sap.engine.interfaces.security.userstore.config.LoginModuleConfiguration;
import com.sap.engine.interfaces.security.userstore.config.UserStoreConfiguration;

import java.util.Collection;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.naming.InitialContext;

public class SPNEGOConfiguration {
	public static final String SECURITY_SERVICE = "security";						//$NON-NLS-1$
	
	public static final String SPNEGO_LOGIN_MODULE_NAME = "SPNegoLoginModule";		//$NON-NLS-1$
	
	//values used to parse options of the login module
	public static final String LM_OPTION_ENABLED_TRUE_VALUE = "true";				//$NON-NLS-1$
	public static final String LM_OPTION_ENABLED_FALSE_VALUE = "false";				//$NON-NLS-1$
	public static final String LM_OPTION_ENABLED = ".enabled";						//$NON-NLS-1$
	public static final String LM_OPTION_KEY_ETYPE = ".key.etype";					//$NON-NLS-1$
	public static final String LM_OPTION_UMAPPING = ".user.mapping";				//$NON-NLS-1$
	
	
	private Map options;
	private Collection realms;
	
	public SPNEGOConfiguration(Map options){
		this.options = options;
		readRealmsFromOptions();
	}
	
	public SPNEGOConfiguration() throws Exception{
		readLoginModuleOptions();
		readRealmsFromOptions();
	}
	
	private void readLoginModuleOptions() throws Exception{
		InitialContext ctx = new InitialContext();
		// The JNDI name "security" must resolve to a SecurityContext, or the cast throws a
		// ClassCastException.
		Object obj = ctx.lookup(SPNEGOConfiguration.SECURITY_SERVICE);
		SecurityContext sec = (SecurityContext)obj;
		UserStoreFactory userStoreFactory = sec.getUserStoreContext();
		UserStoreConfiguration usCfg = userStoreFactory.getActiveUserStore().getConfiguration();
		LoginModuleConfiguration[] lmCfgs = usCfg.getLoginModules();
		LoginModuleConfiguration spnegoLM = null;
		
		Map options = null;
		String[] keys = null;
		for(int i=0; i<lmCfgs.length; i++){
			// The name must match exactly, including case, and the first matching module is used;
			// if none matches, options stays null and the realm scan that follows throws a
			// NullPointerException.
			if(lmCfgs[i].getName().equals(SPNEGO_LOGIN_MODULE_NAME)){
				spnegoLM = lmCfgs[i];
				this.options = spnegoLM.getOptions();
				break;
			}
		}
	}
	
	private void readRealmsFromOptions(){
		// The TreeSet keeps a realm only once when it has several key types, and it returns realms
		// in sorted order.
		SortedSet realmSet = new TreeSet();
		
		String[] keys = (String[])options.keySet().toArray(new String[options.size()]);
		String realm;
		int idx;
		for(int i=0; i<keys.length; i++){
			// Example: the key "EXAMPLE.COM.key.etype23" yields the realm "EXAMPLE.COM"; realms
			// that have only enabled or mapping options are not found.
			idx = keys[i].indexOf(LM_OPTION_KEY_ETYPE);
			if(idx!=-1){
				realm = keys[i].substring(0, idx);
				realmSet.add(realm);
			}
		}
		
		realms = realmSet;
	}
	
	public Collection getRealms(){
		return realms;
	}
	
	public boolean isEnabled(String realm){
		// Only the exact string "true" counts, so a missing option or "TRUE" means disabled.
		boolean enabled = LM_OPTION_ENABLED_TRUE_VALUE.equals(options.get(getEnabledOptionName(realm)));
		return enabled;
	}
	
	public String getEncKeyAsString(String realm, int encType){
		// Example: realm "R" and type 17 give the key "R.key.etype17"; the result is null if that
		// key is absent.
		return (String)options.get(getEncKeyOptionName(realm, encType));
	}
	
	public String getUserMappingFilter(String realm){
		return (String)options.get(getUserMappingOptionName(realm));
	}
	
	public void removeRealm(String realm) throws Exception{
		// The keys are copied into an array first, so entries can be removed from the map during
		// the loop.
		String[] keys = (String[])options.keySet().toArray(new String[options.size()]);
		for(int j=0; j<keys.length; j++){
			// Only the enabled, user mapping and key options of exactly this realm are removed.
			if(keys[j].equals(getEnabledOptionName(realm))
					|| keys[j].equals(getUserMappingOptionName(realm))
					|| keys[j].startsWith(realm + LM_OPTION_KEY_ETYPE)){
				options.remove(keys[j]);
			}
		}
	}
	
	public boolean setEnabled(String realm, boolean enabled) throws Exception{
		String eValue = enabled ? LM_OPTION_ENABLED_TRUE_VALUE : LM_OPTION_ENABLED_FALSE_VALUE;
		
		boolean updated = updateOption(getEnabledOptionName(realm), eValue);
		
		return updated;
	}
	
	public boolean setUserMappingFilter(String realm, String umappingFilter) throws Exception{
		boolean updated = updateOption(getUserMappingOptionName(realm), umappingFilter);
		
		return updated;
	}
	
	private boolean updateOption(String name, String value){
		String oldValue = (String)options.get(name);
		// Returns true only when the stored value changes; value must not be null, because equals
		// is called on it.
		if(!value.equals(oldValue)){
			options.put(name, value);
			return true;
		}
		
		return false;
	}
	
	private String getEnabledOptionName(String realm){
		StringBuffer sb = new StringBuffer();
		sb.append(realm);
		sb.append(LM_OPTION_ENABLED);
		String optionName = sb.toString();
		
		return optionName;
	}
	
	private String getEncKeyOptionName(String realm, int encType){
		StringBuffer sb = new StringBuffer();
		sb.append(realm);
		sb.append(LM_OPTION_KEY_ETYPE);
		sb.append(encType);
		String optionName = sb.toString();
		
		return optionName;
	}
	
	private String getUserMappingOptionName(String realm){
		StringBuffer sb = new StringBuffer();
		sb.append(realm);
		sb.append(LM_OPTION_UMAPPING);
		String optionName = sb.toString();
		
		return optionName;
	}
	
	
}
