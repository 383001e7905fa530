/*
 * Loads consistency check plugins by class name and runs them in load order against one principal,
 * logging progress and a final PASSED or FAILED through the shared IO helper. Before each run the
 * default caches are invalidated except for the excluded region, and one request object is shared
 * by all plugins of that run. A response that did not pass marks the principal as failed;
 * checkPrincipal also writes its error file, while isPricipalCorrupted only returns the outcome as
 * a boolean. A plugin that aborts further checks ends the run at once with FAILED.
 */
package com.sap.security.core.tools.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.tools.IConsistencyCheckPlugin;
import com.sap.security.core.tools.IConsistencyCheckResponse;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Manager for consistency check plugins. To check a user, call checkPrincipal(String) method.
 */
public class ConsistencyCheckPluginsManager {
	
	public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/tools/imp/ConsistencyCheckPluginsManager.java#4 $ from $DateTime: 2010/07/08 16:39:58 $ ($Change: 25394 $)";
	
	public static final String LOG_SEVERITY_ERROR = "ERROR";
	public static final String LOG_SEVERITY_WARNING = "WARNING";
	public static final String LOG_SEVERITY_INFO = "INFO";
	
	/**
	 * Return values of isPricipalCorrupted: true means at least one check failed.
	 */
	public static final boolean PRINCIPAL_CORRUPTED = true;
	public static final boolean PRINCIPAL_OK = false;
	
	private Collection mPlugins;
	private ConsistencyCheckIOHelper mIOHelper;
	/**
	 * Cache regions spared on every invalidation before a check.
	 */
	private Collection mExcludedCacheRegions;

	public ConsistencyCheckPluginsManager(Collection pluginClasses, ConsistencyCheckIOHelper ioHelper) throws Exception{
		mIOHelper = ioHelper;
		// Plugins keep the order of the given class names, which is the order they run in.
		mPlugins = new Vector(pluginClasses.size());
		for (Iterator iter = pluginClasses.iterator(); iter.hasNext();){
			String clazz = (String) iter.next();
			try{
				Class cls = Class.forName(clazz);
				// Each class needs an accessible no-argument constructor; a class that fails to
				// load or instantiate is logged as a warning and skipped, so a bad name does not
				// fail construction.
				Object o = cls.newInstance();
				if (o instanceof IConsistencyCheckPlugin){
					mPlugins.add(o);
					mIOHelper.writeLog(LOG_SEVERITY_INFO, "Added consistency check plugin \"" + clazz +"\"", null);
				}
				else
					mIOHelper.writeLog(LOG_SEVERITY_INFO, "Skip object " + o + " because it doesn't implement the interface IConsistencyCheckPlugin", null);
			} catch (Exception e){
				mIOHelper.writeLog(LOG_SEVERITY_WARNING, "Error while initializing IConsistencyCheckPlugin \"" + clazz + "\"", e);
			}
		}
		mExcludedCacheRegions = new PersistenceCollection(1);
		mExcludedCacheRegions.add("UME_Cache_com.sap.security.core.role.imp.xml.XMLServiceRepository"); //this region is excluded from InternalUMFactory.invalidateDefaultCaches
	}
	
	/**
	 * Call this method to start check results of a specific principal.
	 * @param uniqueID
	 */
	public void checkPrincipal(String uniqueID){
		mIOHelper.writeLog(LOG_SEVERITY_INFO, "Checking \"" + uniqueID + "\".", null);
		boolean allPassed = true;
		// Invalidating caches first lets the plugins read the principal from persistence rather
		// than a cached copy.
		InternalUMFactory.invalidateDefaultCaches(false, mExcludedCacheRegions);
		ConsistencyCheckRequest request = new ConsistencyCheckRequest(uniqueID, mIOHelper);
		for (Iterator iter = mPlugins.iterator(); iter.hasNext();){
			IConsistencyCheckPlugin plugin = (IConsistencyCheckPlugin) iter.next();
			IConsistencyCheckResponse response = plugin.handleCheckRequest(request);
			// A null response or a passed one counts as success; the cast requires each response
			// to be a ConsistencyCheckResponse.
			if (response != null && !((ConsistencyCheckResponse) response).checkPassed()){
				allPassed = false;
				try{
					((ConsistencyCheckResponse)response).writeErrorFile();
                } catch (Exception e){
                	// A failure writing the result file is logged but neither changes the verdict
                	// nor stops the run.
                	mIOHelper.writeLog(LOG_SEVERITY_ERROR, "Error while writing check result file.", e);
                } 
				if (((ConsistencyCheckResponse) response).furtherChecksAborted()){
					mIOHelper.writeLog(LOG_SEVERITY_ERROR, "Checking \"" + uniqueID + "\" aborted by plugin " + plugin.getClass().getName() + " because of severe inconsistencies.", null);
					mIOHelper.writeLog(LOG_SEVERITY_ERROR, "FAILED", null);
					// Later plugins are skipped, and the final verdict below is not logged a
					// second time.
					return; //abort checking
				}
			}
		}
		if (allPassed)
			mIOHelper.writeLog(LOG_SEVERITY_INFO, "PASSED", null);
		else
			mIOHelper.writeLog(LOG_SEVERITY_ERROR, "FAILED", null);
	}

	/**
	 * Checks a specific principal without writing result files.
	 * @param uniqueID
	 * @return PRINCIPAL_CORRUPTED if a check failed, otherwise PRINCIPAL_OK
	 */
	public boolean isPricipalCorrupted(String uniqueID){
		mIOHelper.writeLog(LOG_SEVERITY_INFO, "Checking \"" + uniqueID + "\".", null);
		boolean allPassed = true;
		InternalUMFactory.invalidateDefaultCaches(false, mExcludedCacheRegions);
		ConsistencyCheckRequest request = new ConsistencyCheckRequest(uniqueID, mIOHelper);
		for (Iterator iter = mPlugins.iterator(); iter.hasNext();){
			IConsistencyCheckPlugin plugin = (IConsistencyCheckPlugin) iter.next();
			IConsistencyCheckResponse response = plugin.handleCheckRequest(request);
			// Same rules as checkPrincipal, but no error file is written.
			if (response != null && !((ConsistencyCheckResponse) response).checkPassed()){
				allPassed = false;
				if (((ConsistencyCheckResponse) response).furtherChecksAborted()){
					mIOHelper.writeLog(LOG_SEVERITY_ERROR, "Checking \"" + uniqueID + "\" aborted by plugin " + plugin.getClass().getName() + " because of severe inconsistencies.", null);
					mIOHelper.writeLog(LOG_SEVERITY_ERROR, "FAILED", null);
					return PRINCIPAL_CORRUPTED; //abort checking
				}
			}
		}
		if (allPassed){
			mIOHelper.writeLog(LOG_SEVERITY_INFO, "PASSED", null);
			return PRINCIPAL_OK;
		}
		else{
			mIOHelper.writeLog(LOG_SEVERITY_ERROR, "FAILED", null);
			return PRINCIPAL_CORRUPTED;
		}
	}

	
	public static String getStackTrace(Exception ex) throws Exception{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos, false);
		ex.printStackTrace(pw);
		// The writer was created without auto-flush, so the trace reaches the byte stream only
		// after this flush.
		pw.flush();
		// Bytes are converted with the platform default charset.
		String result = baos.toString();
		return result;
	}
}
