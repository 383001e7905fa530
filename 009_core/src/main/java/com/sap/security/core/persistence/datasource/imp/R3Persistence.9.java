package com.sap.security.core.persistence.datasource.imp;

import com.sap.mw.jco.JCO;
import com.sap.security.api.AttributeList;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.tc.logging.Location;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class R3Persistence extends DataSourceBaseImplementation implements IDataSource {
	private static final Map HASH_JAVA_TZ = new HashMap();
	private static final Map HASH_SAP_TZ = new HashMap();
	private static boolean _isTimeZoneMappingInitialized = false;
	private String _poolId;

	private JCO.Client getClient() throws Exception {
		String METHOD = "getClient()";
		JCO.Client client = null;
		LogUtil.logEntering(TRC, METHOD);
		try {
			// Pool name to get a proper r3 client from the pool
			client = JCO.getClient (_poolId);
			return client;
		} catch (Exception e) {
			LogUtil.exitMethodWithException(TRC, METHOD, e);

			throw e;
		} finally {
			LogUtil.logExiting(TRC, METHOD, client);
		}
	}

	private void releaseClient (final JCO.Client client) {
		String METHOD = "releaseClient()";
		try {
			LogUtil.logEntering(TRC, METHOD, new Object[] {client});
			if (client != null) {
				try {
					// A failure on release is only traced and never passed to the caller, so a
					// release in a finally block cannot hide the original exception.
					JCO.releaseClient (client);
				} catch (Exception ex) {
					TRC.errorT(METHOD, LogUtil.getStackTrace(ex));
				}
			}
		} finally {
			LogUtil.logExiting(TRC, METHOD);
		}
	}
	//-----------------------------------------------------------------------------
	private static synchronized void doInitTimeZone() throws Exception {
		final String METHOD = "doInitTimeZone()";
		LogUtil.logEntering(TRC, METHOD);
		try {
			// The method is synchronized and the flag is set only after both maps are filled, so a
			// failed load leaves it false and the next call tries again, on top of whatever
			// entries were already added.
			if ( _isTimeZoneMappingInitialized ) {
				TRC.pathT(METHOD, "Time zone mappings already initialized");
				return;
			}
	
			final InputStream is = UMFactory.getProperties()
											.getInputStream("timezone.properties");
	
			if ( null==is ) 
				throw new PersistenceException("File timezone.properties not found");
	
			final Properties p = new Properties();
			p.load(is);
			// The stream is not closed if load throws.
			is.close();
			
			final Iterator iter = p.entrySet().iterator();
			while ( iter.hasNext() ) {
				final Map.Entry entry = (Map.Entry) iter.next();
				final String sapId = (String) entry.getKey();
				final StringTokenizer st = new StringTokenizer((String) entry.getValue(), ",");
				String javaId;
				if ( st.hasMoreTokens() ) {
					// Create one-to-one mapping for the first javaId.
					javaId = st.nextToken().trim();
					// The first Java id listed for an SAP zone is the one returned when mapping
					// SAP to Java; every listed Java id maps back to that SAP zone. If two SAP
					// zones list the same Java id, the entry read later wins, and the order
					// depends on the Properties hash iteration.
					HASH_SAP_TZ.put(sapId, javaId);
					HASH_JAVA_TZ.put(javaId, sapId);
				}
					
				// for all other javaId create one-to-many mapping.
				while ( st.hasMoreTokens() ) {
					javaId = st.nextToken().trim();
					HASH_JAVA_TZ.put(javaId, sapId);
				}
			}
	
			TRC.infoT( METHOD, 
				"Created timezone mappings: " + HASH_JAVA_TZ.size() 
				+ " Java timezone IDs mapped to " + HASH_SAP_TZ.size() 
				+ " SAP timezone IDs)");
			_isTimeZoneMappingInitialized = true;
		} catch (Exception ex) {
			LogUtil.exitMethodWithException(TRC, METHOD, ex);
			throw ex;
		} finally {
			LogUtil.logExiting(TRC, METHOD);
		}
	}

	private static boolean isComputablePopulation
		( final AttributeList attributeList
		, final String         principalType ) throws Exception {

		final String METHOD = "isComputablePopulation()";
		boolean isComputablePopulation = false;

		LogUtil.logEntering
			( TRC
			, METHOD
			, new Object[] { attributeList
						   , principalType } );
		try {
			// An empty or null list means an unrestricted search, which is never treated as
			// computable.
			if ( null == attributeList
			  || 0 == attributeList.getSize() ) { // empty list 'all' search

				isComputablePopulation = false;
			} else {

				isComputablePopulation = true;

				final int numAttributes = attributeList.getSize();
				String    ns;
				String    attr;

				// For "UACC" the result stays true only while every attribute is j_user or userid
				// in the usermanagement namespace; the loop stops at the first attribute that does
				// not match.
				if ( "UACC".equals(principalType) ) {
					for ( int i = 0
				  	  ; isComputablePopulation && i < numAttributes
				  	  ; i++ ) {
				  
						ns = attributeList
								.getNameSpaceOfAttributeAt(i);
						attr = attributeList
								.getAttributeNameOfAttributeAt(i);
					
						isComputablePopulation =
							"com.sap.security.core.usermanagement".equals(ns)
						 && ( "j_user".equals(attr)
						   || "userid".equals(attr) );
					}
				} else if ( "USER".equals(principalType) ) {
					for ( int i = 0
				  	  ; isComputablePopulation && i < numAttributes
				  	  ; i++ ) {
				  
						ns = attributeList
								.getNameSpaceOfAttributeAt(i);
						attr = attributeList
								.getAttributeNameOfAttributeAt(i);
					
						isComputablePopulation =
							"com.sap.security.core.usermanagement".equals(ns)
						 && "uniquename".equals(attr);
					}
				} else {

					isComputablePopulation = false;
				}
			}
		} catch (final Exception ex) {
			LogUtil.exitMethodWithException(TRC, METHOD, ex);
			throw ex;
		} finally {
			LogUtil.logExiting
				( TRC
				, METHOD
				, new Boolean(isComputablePopulation) );
		}
		return isComputablePopulation;
	}

	//-----------------------------------------------------------------------------
	private static boolean isComputableSearch(ISearchAttribute searchAttribute, String principalType) throws Exception {
		final String METHOD = "isComputableSearch()";

		boolean result = false;
		LogUtil.logEntering(TRC, METHOD, new Object[] {searchAttribute, principalType});
		try {
			// This holds only for operator 0 on userid of a "UACC" principal in the usermanagement
			// namespace.
			boolean isComputableSearch =
				   0 == searchAttribute.getOperator()
				&& "com.sap.security.core.usermanagement".equals(searchAttribute.getAttributeNameSpace())
				&& "UACC".equals(principalType)
				&& "userid".equals(searchAttribute.getAttributeName());
			// result is copied before the return so that the finally block traces the real value;
			// if an exception is thrown, false is traced.
			result = isComputableSearch;
			return isComputableSearch;
		} catch (Exception ex) {
			LogUtil.exitMethodWithException(TRC, METHOD, ex);
			throw ex;
		} finally {
			LogUtil.logExiting(TRC, METHOD, new Boolean(result));
		}
	}
	//-----------------------------------------------------------------------------
	private static boolean isExistenceCheck(ISearchAttribute searchAttribute, String principalType) throws Exception {
		final String METHOD = "isExistenceCheck()";
		boolean result = false;
		LogUtil.logEntering(TRC, METHOD, new Object[] {searchAttribute, principalType});
		try {
			String attribute = searchAttribute.getAttributeName();
			// With operator 0 in the usermanagement namespace, this matches j_user for "UACC" or
			// uniquename for "USER", the same attributes that identify a single principal in
			// isComputablePopulation.
			boolean isExistenceCheck = 
					0 == searchAttribute.getOperator()
			     && "com.sap.security.core.usermanagement".equals(searchAttribute.getAttributeNameSpace()) 
			     && ( ( "UACC".equals(principalType) 
			     		&& "j_user".equals(attribute))
			     		|| ( "USER".equals(principalType) 
					       		&& "uniquename".equals(attribute)) );
			result = isExistenceCheck;
			return isExistenceCheck;
		} catch (Exception ex) {
			LogUtil.exitMethodWithException(TRC, METHOD, ex);
			throw ex;
		} finally {
			LogUtil.logExiting(TRC, METHOD, new Boolean(result));
		}
	}

	//-----------------------------------------------------------------------------
	// Utility methods
	//-----------------------------------------------------------------------------
	private static Properties getDataSourceProperties() throws Exception {
		final String METHOD = "getDataSourceProperties()";
		Properties result = null;
		LogUtil.logEntering(TRC, METHOD);
		try {
			// Read translation properties file
			final Properties pTrans = new Properties();
			final InputStream is = R3Persistence.class.
				getResourceAsStream("R3Persistence.properties");
			// A missing translation file is not an error; every key then keeps its stripped name.
			if (is != null) {
				try {
					pTrans.load(is);
				} finally {
					is.close();
				}
			}
			final IUMParameters params = UMFactory.getProperties();
			if (params == null) throw new PersistenceException("UMFactory.getProperties() returned NULL");
			final String ns = "ume.r3.connection." + params.get("ume.logon.r3master.adapterid", "master") + "."; // ns == namespace
			TRC.debugT(METHOD, "ns = " + ns);
			final Properties pSapum = params.getProperties();
			if (pSapum == null) throw new PersistenceException("params.getProperties() returned NULL");

			// Create translated hashTable with the needed values of the r3master configuration
			final Properties pInit = new Properties();
			final Iterator iter = pSapum.entrySet().iterator();
			TRC.infoT(METHOD, "Starting transcription of properties");
			while(iter.hasNext()) {
				final Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				String value = (String) entry.getValue();
				TRC.debugT(METHOD, "Processing key = \"" + key + "\"");
				// Only keys under "ume.r3.connection.<adapterid>." are kept, with "master" as the
				// default adapter id; a key equal to the prefix alone is skipped so that no empty
				// key is stored.
				if (!key.startsWith(ns) || key.length() <= ns.length()) {
					TRC.debugT(METHOD, "Skipping this entry (not my namespace)");
					continue;
				}
				// Example: with adapter id "master", "ume.r3.connection.master.client" becomes
				// "client", and it is then renamed if R3Persistence.properties maps "client" to
				// another name.
				key = key.substring(ns.length());
				TRC.debugT(METHOD, "key = \"" + key + "\" (namespace stripped)");
				String keyTrans;
				if ((keyTrans = pTrans.getProperty(key)) != null) {
					TRC.debugT(METHOD, "Mapping key from \""
					+ key + "\" to \"" + keyTrans + "\"");
					key = keyTrans;
				} else {
					TRC.debugT(METHOD, "No mapping available for this key");
				}
				pInit.setProperty(key, value);
			}
			//Take care, that password is never logged or traced in plain text!
			TRC.pathT(METHOD, "Adding protected properties");
			// The password is read separately from the transcribed entries and stored under the
			// plain key "passwd", overriding any "passwd" produced by the loop or by a
			// translation.
			final String passwdKey = ns + "passwd"; // final for anonymous inner class variables
			final IUMParameters getPasswordParams = params;
			String value = (String) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return getPasswordParams.getPassword(passwdKey);
				}
			});
			pInit.setProperty("passwd", value);
			result = pInit;
			return pInit;
		} catch  (Exception e) {
			LogUtil.exitMethodWithException(TRC, METHOD, e);
			throw e;
		} finally {
			// When path tracing is on, the returned properties go through sensitiveMap2s so the
			// "passwd" entry set above is masked in the trace; without path tracing nothing is
			// built.
			LogUtil.logExiting(TRC, METHOD, (TRC.bePath() && result != null ? sensitiveMap2s(result) : null));
		}
	}
	//-----------------------------------------------------------------------------
	private static String sensitiveMap2s(Map map) {
		StringBuffer sb = new StringBuffer();
		Iterator iter = map.entrySet().iterator();
		sb.append("{\n");
		while ( iter.hasNext() ) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			sb.append("  ").append(key).append('=');

			// These keys are masked; the value of every other key is written out in full.
			if ( "j_password".equals(key)
				 || "oldpassword".equals(key)
				 || "passwd".equals(key)
				 || "jco.client.passwd".equals(key)
			 	) {
				sb.append("********");
			} else {
				sb.append(entry.getValue());
			}

			sb.append("\n");
		}
		sb.append("}\n");
		return sb.toString();
	}
	//-----------------------------------------------------------------------------
	private static class LogUtil {
		
	  // Exit trace with exception
	  public static void exitMethodWithException(Location loc, String method, Throwable t) {
	  	loc.throwing(method, t);
	  }
	  
	  public static String getStackTrace(Throwable t) {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    t.printStackTrace(pw);
	    return sw.toString();
	  }
	  
	  // log methods
	  public static void logEntering(Location loc, String method, Object[] param) {
	  	final Object[] PARAMS_FOLLOW = {"<Method parameters following>"};
	  	final Object[] PARAMS_DEBUG = {"<Method parameters shown in DEBUG level>"};
	
	    // Only log if PATH debug level is enabled
	    if (loc.bePath()) {
	    	// When param is null, only the method name is traced, even at debug level.
	    	if (param == null) loc.entering(method);
	    	else if (loc.beDebug()) {
	    		loc.entering(method, PARAMS_FOLLOW);
	   		loc.debugT(method, "[PARAMETERS]\n" + getObjectArrayString(param) + "[/PARAMETERS]");
	    	} else loc.entering(method, PARAMS_DEBUG);
	    }
	  }
	
	  public static void logEntering(Location loc, String method) {
	  	if (loc.bePath()) logEntering(loc, method, null);
	  }
	  
	  public static void logExiting(Location loc, String method) {
	  	if (loc.bePath()) logExiting(loc, method, (Object[]) null);
	  }
	  
	  public static void logExiting(Location loc, String method, Object retValue) {
	  	// The cast picks the four-argument overload with no parameters at the end of the method.
	  	if (loc.bePath()) logExiting(loc, method, retValue, (Object[]) null);
	  }
	  
	  public static void logExiting(Location loc, String method, Object[] param) {
	  	// "<void>" is a marker compared by value in the overload below, so a real return value
	  	// equal to that string is also traced as void.
	  	logExiting(loc, method, "<void>", param);
	  }
	  
	  public static void logExiting(Location loc, String method, Object retValue, Object[] param) {
	    // Only log if PATH debug level is enabled
	    if (loc.bePath()) {
				if (loc.beDebug()) {
	    			if (param != null) {
	    				loc.debugT(method, "[PARAMETERS AT END OF METHOD]\n"
	    						+ getObjectArrayString(param) + "[/PARAMETERS AT END OF METHOD]");
	    			}
	    		// At debug level the full return value is traced; below that only a placeholder is
	    		// written, which keeps values out of path-level traces.
	    		if ("<void>".equals(retValue)) loc.pathT(method, "[RETURNING] <void>");
	    		else loc.pathT(method, "[RETURNING] " + getObjectString(retValue));
	    	} else if ("<void>".equals(retValue)) loc.pathT(method, "[RETURNING] <void>");
	    	else loc.pathT(method, "[RETURNING] <Return value shown in DEBUG trace>");
	      loc.exiting();
	    }
	  }

		private static String getObjectString(Object o) {
			if (o == null) return "<null>\n";
			StringBuffer sb = new StringBuffer();
			Class oClass = o.getClass();
			String className;
			if (oClass.isArray()) {
				className = oClass.getComponentType().getName();
				// Only the simple name is kept; lastIndexOf returns -1 for an unqualified name, so
				// the whole name is used.
				className = className.substring(className.lastIndexOf('.')+1);
				sb.append("Array of \"" + className + "\" with " + Array.getLength(o)
								+" elements\n");
				for (int i = 0; i < Array.getLength(o); i++) {
					sb.append("[" + i + "]" + "\n" + Array.get(o, i) + "\n");
				}
			} else {
				className = oClass.getName();
				className = className.substring(className.lastIndexOf('.')+1);
				sb.append("Class \"" + className + "\"\n" + o + "\n");
			}
			return sb.toString();
		}
	  private static String getObjectArrayString(Object[] params) {
	  	if (params == null) return "<null>\n";
	  	StringBuffer sb = new StringBuffer();
	  	for (int i=0; i < params.length; i++) {
	  		sb.append("Parameter " + i + ": ");
				sb.append(getObjectString(params[i]));
			}
			return sb.toString();
	  }				
	}
}
