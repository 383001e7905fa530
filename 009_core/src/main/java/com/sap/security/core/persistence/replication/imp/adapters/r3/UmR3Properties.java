/*
 * Reads the connection settings for one named R/3 system from the UME properties. The settings
 * live under the prefix "ume.r3.connection." plus the lowercased name. Missing values get
 * defaults, and the system number is normalized to two characters. The settings are exposed
 * through getters and as a Properties map, with or without the "jco.client." key prefix. The named
 * constructor loads every field once. The setters can then replace credentials, because
 * getR3Properties and getSAPProperties build a fresh map from the current field values on each
 * call. One StringBuffer per instance is reused to build every key name.
 */
package com.sap.security.core.persistence.replication.imp.adapters.r3;

import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

/**
 * This class get all the connection parameter from the UME properties for r3ume synchronization.
 */
public class UmR3Properties {
	public static final String VERSIONSTRING =
		"$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/adapters/r3/UmR3Properties.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";
	/**
	 * Static but assigned in the instance constructor, so every new UmR3Properties reassigns the
	 * trace and properties source that all instances share.
	 */
	private static IUMTrace trace;
	private static IUMParameters mysapproperties;
	// Property name constants
	private static final String clientPrefix = "jco.client.";
	/**
	 * Per-system keys are formed as this prefix, the lowercased system name, a dot, then one of
	 * the short names below, e.g. "ume.r3.connection.apo.user".
	 */
	private static final String r3connectionPrefix = "ume.r3.connection.";
	private static final String clientP = "client";
	private static final String userP = "user";
	private static final String passwdP = "passwd";
	private static final String langP = "lang";
	private static final String ashostP = "ashost";
	private static final String sysnrP = "sysnr";
	private static final String mshostP = "mshost";
	private static final String gwhostP = "gwhost";
	private static final String r3nameP = "r3name";
	private static final String groupP = "group";
	private static final String traceP = "trace";
	private static final String abap_debugP = "abap_debug";
	private static final String x509certP = "x509cert";
	private static final String snc_modeP = "snc_mode";
	private static final String snc_partnernameP = "snc_partnername";
	private static final String snc_qopP = "snc_qop";
	private static final String snc_mynameP = "snc_myname";
	private static final String snc_libP = "snc_lib";
	private static final String mysapsso2P = "mysapsso2";
	private static final String msghostP = "msghost";
	private static final String gwservP = "gwserv";
	private static final String serviceP = "sevice";
	private static final String poolmaxsizeP = "poolmaxsize";
	private static final String poolmaxwaitP = "poolmaxwait";
	
	private static final String rfc_programidP  = "rfc_programid";
	private static final String rfc_gwserviceP =  "rfc_gwservice";
	private static final String rfc_maxserverP =  "rfc_maxserver";

	private static final String receiveridP = "receiverid";
	private static final String receiverid_guestP = "receiverid_guest";
	private static final String applicationP = "applicationP";
	private static final String useXMLP  = "useXML";
	private static final String useroleP  = "userole";
	// getted property
	private String _client = null;
	private String _user = null;
	private String _passwd = null;
	/**
	 * This "EN" only survives if getUMProperties fails before reading the lang key; otherwise that
	 * read supplies its own "EN" default.
	 */
	private String _lang = "EN";
	private String _ashost = null;
	private String _sysnr = null;
	private String _systemid = null;
	private String _service = null;
	private String _poolmaxsize = null;
	private String _poolmaxwait = null;
	private String _msghost = null;
	private String _gwhost = null;
	private String _group = null;
	private String _r3name = null;
	private String _gwserv = null;
	private String _trace = null;
	private String _abap_debug = null;
	private String _x509cert = null;
	private String _snc_mode = null;
	private String _snc_partnername = null;
	private String _snc_qop = null;
	private String _snc_myname = null;
	private String _snc_lib = null;
	private String _receiverid= null;
	private String _receiverid_guest= null;
	private String _adapterid = null;
	private String _mysapsso2 = null;
	private String _application = null;
	private boolean _useXML    = false;
	private String _use_role    = null;

	private String _rfc_gwservice =  null;
	private String _rfc_programid =  null;
	private String _rfc_maxserver =  null;
	// temp variable
	private StringBuffer _property = new StringBuffer("jco.client.");

	/**
	 * The no-argument form leaves every field at its initializer, so getR3Properties then yields
	 * only lang and no connection target.
	 */
	public UmR3Properties() {
		trace = InternalUMFactory.getTrace(VERSIONSTRING);
		mysapproperties = UMFactory.getProperties();
	}
	/**
	 * The name is stored as the adapter id unchanged; only the property lookup lowercases it.
	 */
	public UmR3Properties(String r3name) {
		this();
		_adapterid = r3name;
		getUMProperties(r3name);
	}
	
	/**
	 * persistent layer may set the userid again.
	 */
	public void setUserid(String id) {
		// This replaces the configured user in both maps built afterwards; maps built earlier keep
		// the old value.
		_user = id;
	}
	/**
	 * persistent layer  may set the password again.
	 */
	public void setPassword(String pswd) {
		_passwd = pswd;
	}
	/**
	 * persistent layer  may set the x509cert again.
	 */
	public void setX509Cert(String x509cert) {
		_x509cert = x509cert;
	}
	/**
	 * persistent layer may set the mysapssoe again.
	 */
	public void setMysapsso2(String mysapsso2) {
		_mysapsso2 = mysapsso2;
	}
	/**
	 * use this function to get Properites which have prefix jco.client
	 * compatable with sapjco library
	 */
	public Properties getR3Properties() {
		// Keys come out as "jco.client.user", "jco.client.sysnr" and so on.
		return getProperties("getR3Properties", true);
	}
	/**
	 * use this function to get Properites without the jco.client prefix
	 */
	public Properties getSAPProperties() {
		// Same selection of values as getR3Properties, but keyed by the bare short names such as
		// "user" and "sysnr".
		return getProperties("getSAPProperties", false);
	}
	public String getClient() {
		return _client;
	}
	public String getAdapterId() {
		return _adapterid;
	}
	
	public String getUser() {
		return _user;
	}

	public String getService() {
		return _service;
	}
	public String getPasswd() {
		return _passwd;
	}

	public String getLang() {
		return _lang;
	}
	public String getAshost() {
		return _ashost;
	}
	
	public String getMshost() {
		// The value read from the "msghost" key is exported to JCo under the "mshost" key by
		// getProperties.
		return _msghost;
	}
	public String getGwhost() {
		return _gwhost;
	}
	public String getGwserv() {
		return _gwserv;
	}

	public String getGroup() {
		return _group;
	}
	public String getR3name() {
		return _r3name;
	}
	
	public String getSysnr() {
		return _sysnr;
	}
	/**
	 * Loaded from the same "r3name" key as getR3name, so the two getters return the same value.
	 */
	public String getSystemid() {
		return _systemid;
	}
	public String getPoolMaxSize() {
		return _poolmaxsize;
	}
	public String getPoolMaxWait() {
		return _poolmaxwait;
	}
	public String getX509Cert() {
		return _x509cert;
	}
	public String getMysapsso2() {
		return _mysapsso2;
	}
	public String getRfcProgramId() {
		return _rfc_programid;
	}
	public String getRfcGwService() {
		return _rfc_gwservice;
	}
	/**
	 * Parsed on every call; the loaded default is "1", and a non-numeric configured value raises
	 * NumberFormatException here.
	 */
	public int getRfcMaxServer() {
		return Integer.parseInt(_rfc_maxserver);
	}
	public String getReceiverId() {
		return _receiverid;
	}
	public String getReceiverIdGuest() {
		return _receiverid_guest;
	}

	public String getApplication() {
		return _application;
	}
	public boolean getUseXML() {
		return _useXML;
	}
	public String getUseRole() {
		return _use_role;
	}
	/**
	 * Fills every field from the UME properties for one system. On any exception it only traces,
	 * so fields read before the failure keep their values and later ones keep their initializers.
	 */
	private void getUMProperties(String r3name) {
		String methodname = "getUMProperties";
		trace.entering(methodname, new Object[] {r3name});
		StringBuffer  um_r3name =  new StringBuffer(40);
		um_r3name.append(r3connectionPrefix).append(r3name.toLowerCase()).append(".");
		String prefix=um_r3name.toString();
		try {
			_client = mysapproperties.get(getPropertyName(prefix,clientP), null);
			_user   = mysapproperties.get(getPropertyName(prefix,userP), null);
			// doPrivileged
			_passwd = (String)AccessController.doPrivileged(new PrivilegedAction(){
							public Object run(){
								return mysapproperties.getPassword(getPropertyName(prefix,passwdP));
							}
						  }
				);
			// A present but empty value is not replaced by this "00" default; the switch below
			// handles that case.
			_sysnr  = mysapproperties.get(getPropertyName(prefix,sysnrP), "00");

			// Forces exactly two characters: "" becomes "00", "5" becomes "05", "12" stays, and
			// "123" is cut to "12".
			switch (_sysnr.length()) {
				case 0:
					_sysnr = "00" ;
					break;
				case 1:
					_sysnr = "0" + _sysnr ;
					break;
				case 2:
					break;
				default:
					_sysnr = _sysnr.substring(0,2) ;
			}
			
			_lang   = mysapproperties.get(getPropertyName(prefix,langP), "EN");
			_ashost = mysapproperties.get(getPropertyName(prefix,ashostP), null);
			_msghost =  mysapproperties.get(getPropertyName(prefix,msghostP), null);
			_gwhost  = mysapproperties.get(getPropertyName(prefix,gwhostP), null);
			_gwserv  = mysapproperties.get(getPropertyName(prefix,gwservP), null);
			_r3name   = mysapproperties.get(getPropertyName(prefix,r3nameP), null);
			_systemid   = mysapproperties.get(getPropertyName(prefix,r3nameP), null);
			_group   = mysapproperties.get(getPropertyName(prefix,groupP), null);
			_trace   = mysapproperties.get(getPropertyName(prefix,traceP), null);
			_abap_debug   = mysapproperties.get(getPropertyName(prefix,abap_debugP), null);
			_x509cert   = mysapproperties.get(getPropertyName(prefix,x509certP), null);
			_snc_mode   = mysapproperties.get(getPropertyName(prefix,snc_modeP), null);
			_snc_partnername   = mysapproperties.get(getPropertyName(prefix,snc_partnernameP), null);
			_snc_qop   = mysapproperties.get(getPropertyName(prefix,snc_qopP), null);
			_snc_myname   = mysapproperties.get(getPropertyName(prefix,snc_mynameP), null);
			_snc_lib   = mysapproperties.get(getPropertyName(prefix,snc_libP), null);
			_service   = mysapproperties.get(getPropertyName(prefix,serviceP), null);
			_poolmaxsize   = mysapproperties.get(getPropertyName(prefix,poolmaxsizeP), "10");
			_poolmaxwait   = mysapproperties.get(getPropertyName(prefix,poolmaxwaitP), null);
			_rfc_programid = mysapproperties.get(getPropertyName(prefix,rfc_programidP), "SMUMNOTIFY");
			// The default depends on the normalized _sysnr, so this read must stay after the
			// switch; sysnr "5" gives "sapgw05".
			_rfc_gwservice = mysapproperties.get(getPropertyName(prefix,rfc_gwserviceP), new StringBuffer("sapgw").append(_sysnr).toString());
			_rfc_maxserver = mysapproperties.get(getPropertyName(prefix,rfc_maxserverP), "1");
			// Falls back to the name as passed in, e.g. "APO" in its original case, not the
			// lowercased form used in keys.
			_receiverid    = mysapproperties.get(getPropertyName(prefix,receiveridP), r3name);
			// Defaults to the receiver id just resolved, so this read must follow the one above.
			_receiverid_guest    = mysapproperties.get(getPropertyName(prefix,receiverid_guestP), _receiverid);
			_application   = mysapproperties.get(getPropertyName(prefix,applicationP), null);
			_useXML        = mysapproperties.getBoolean(getPropertyName(prefix,useXMLP), false);
			_use_role      = mysapproperties.get(getPropertyName(prefix,useroleP), null);
		}catch(Exception e) {
			trace.errorT(methodname, "Get UM R/3 properties faild: " + r3name, e);
		}
		trace.exiting(methodname);
	}

	/**
	 * Treats null and the empty string alike as absent.
	 */
	private boolean hasValue(String val) {
		if ( (val != null) && !val.equals(""))
			return true;
		return false;
	}
	private String getPropertyName(String prefix, String propertyName) {
		// Clears and refills the shared buffer, so the returned String must be taken before the
		// next call overwrites the buffer.
		_property.delete(0, _property.length());
		_property.append(prefix).append(propertyName);
		return _property.toString();
	
	}
	/**
	 * Copies only the connection-related fields into a new map; service, pool sizes, RFC,
	 * receiver, application and role settings never appear in it. The type string serves only as
	 * the trace method name.
	 */
	private Properties getProperties(String type, boolean addPrefix) {
		String methodname = type;
		trace.entering(methodname);
		Properties r3Properties = new Properties();
		
		
		if (hasValue(_client))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, clientP):clientP, _client);

		if (hasValue(_user))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, userP):userP, _user);

		// The password is tested only for null, so an empty password is still put into the map,
		// unlike the other values.
		if (_passwd!= null)
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, passwdP):passwdP, _passwd );

		if (hasValue(_lang))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, langP):langP, _lang);

		if (hasValue(_ashost))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, ashostP):ashostP, _ashost);

		if (hasValue(_sysnr))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, sysnrP):sysnrP, _sysnr);

		if (hasValue(_msghost))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, mshostP):mshostP, _msghost);

		if (hasValue(_gwhost))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, gwhostP):gwhostP, _gwhost);

		if (hasValue(_r3name))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, r3nameP):r3nameP, _r3name);

		if (hasValue(_group))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, groupP):groupP, _group);

		if (hasValue(_trace))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, traceP):traceP, _trace);

		if (hasValue(_abap_debug))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, abap_debugP):abap_debugP, _abap_debug);

		if (hasValue(_x509cert))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, x509certP):x509certP, _x509cert);
		
		if (hasValue(_snc_mode))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, snc_modeP):snc_modeP, _snc_mode);

		if (hasValue(_snc_partnername))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, snc_partnernameP):snc_partnernameP, _snc_partnername);

		if (hasValue(_snc_qop))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, snc_qopP):snc_qopP, _snc_qop);

		if (hasValue(_snc_myname))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, snc_mynameP):snc_mynameP, _snc_myname);

		if (hasValue(_snc_lib))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, snc_libP):snc_libP, _snc_lib);

		if (hasValue(_mysapsso2))
			r3Properties.setProperty(addPrefix ? getPropertyName(clientPrefix, mysapsso2P):mysapsso2P, _mysapsso2);

		// Connection details are traced only for the prefixed JCo map. The message-server form is
		// reported when r3name is set, and the application-server form only when r3name is absent
		// and ashost is set.
		if (addPrefix) {
			trace.debugT(methodname, "JCO Connection: user=" + _user +"\tclient="+_client+"\tsysnr=" +_sysnr);
			if (hasValue(_r3name)) {
				// Without a message host, the r3name form relies on a sapmsg.ini file, as the
				// trace text notes.
				if (hasValue(_msghost))
					trace.debugT(methodname,"JCO connection: r3name=" + _r3name + "\tmshost="+_msghost+"\tgroup="+_group);
				else
					trace.debugT(methodname, "JCO connection: r3name=" + _r3name + "\tgroup="+_group+"" +
					"\t(sapmsg.ini file required)");
			}else if (hasValue(_ashost))
				trace.debugT(methodname, "JCO connection: ashost=" + _ashost);
		}

		trace.exiting(methodname);
		return r3Properties;
	}
	/**
	 * get and print out r3 connection properites which are from ume.r3.connection.apo
	 * : ume.r3.connection.apo.user...
	 */
	public static void main(String[] argv) {
		// "APO" is looked up under keys such as "ume.r3.connection.apo.client", because
		// getUMProperties lowercases the name.
		UmR3Properties a = new UmR3Properties("APO");
		System.out.println(a.getClient());
		System.out.println(a.getUser());
		System.out.println(a.getPasswd());
		System.out.println(a.getLang());
		System.out.println(a.getAshost());
		System.out.println(a.getSysnr());
		System.out.println(a.getSystemid());
		System.out.println(a.getPoolMaxSize());
	}
}
