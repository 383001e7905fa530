/*
 * Runs the virus scan interface service in one of two ways. Through the engine lifecycle, start()
 * binds the configuration and registers the service and management interfaces, and stop() undoes
 * this. Through static startup/shutdown calls, a singleton frame is built from a string, a byte
 * buffer or Properties. Both paths create the configuration, wrap it in the shared static runtime
 * object, build the service object and schedule a daemon timer task that rechecks providers every
 * 15 minutes. The static path caches its service object, so repeated startup calls return it until
 * shutdown clears it.
 */
package com.sap.security.core.server.vsi.service;

import com.sap.engine.frame.ApplicationFrameAdaptor;
import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.ServiceRuntimeException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.security.core.server.vsi.api.VSIService;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;
import com.sap.security.core.server.vsi.service.configuration.VSIAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIConfiguration;
import com.sap.security.core.server.vsi.service.configuration.VSIProfile;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.ConsoleLog;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class VSIServiceFrame extends ApplicationFrameAdaptor 
{
    // Location instance for tracing and logging
    private static final Location LOCATION = Location.getLocation(class$("com.sap.security.core.server.vsi.service.VSIServiceFrame"));

    // keeps all the informations concerning the configuration
    private VSIConfiguration           _baseConfiguration;
    /**
     * Assigned only by the static startup path; start() never sets it, so the static helpers below
     * return early, and reloadVSI hands a null frame to the task, when only the engine path ran.
     */
    private static VSIServiceFrame _vsiServiceFrame = null;
    // the VSI stores a VSI service object
    private static VSIService          _vsiServiceObject = null;
    /**
     * Holds the log returned by loadVSIConfiguration and stays null if that load throws; shutdown
     * uses it to decide whether to echo a store failure to the console.
     */
    private static FileLog _logFile = null;
    // all actions concerning runtime information
    private static VSIServiceRuntimeInterfaceImpl serviceRuntimeImpl;
    // Timer to initialize the VSI-Providers in the given interval if they are not initialized
    private Timer _timer;
    
    /**
     * Instance entry point that forwards to the static String overload, so it also returns the
     * cached service when one is already running.
     */
    public VSIService vsiStartup( String temp ) throws VSIServiceException
    {
      return startup( temp );
    }
    /* 
     * just a frontend to share the code
     */
    public static VSIService startup( byte [] configurationBuffer ) throws VSIServiceException 
    {
        try {
            // Checked before any loading, so a second call returns the existing service without
            // reading the configuration again.
            if (_vsiServiceObject != null) // already started
                return _vsiServiceObject;

            LOCATION.entering("vsiStartup(configurationBuffer)");
            // Null string and null Properties make the internal startup load from the buffer.
            return startup(null,configurationBuffer,null);
        } finally {
            LOCATION.exiting();
        }
    }
    
    public static VSIService startup( String configurationString ) throws VSIServiceException 
    {
        try {
            if (_vsiServiceObject != null) // already started
                return _vsiServiceObject;

            LOCATION.entering("vsiStartup(configurationString)"); 
            return startup(configurationString, null, null);
        } finally {
            LOCATION.exiting();
        }
    } 
    
    public static VSIService startup( Properties config_properties ) throws VSIServiceException 
    {
        try {
            if (_vsiServiceObject != null) // already started
                return _vsiServiceObject;

            LOCATION.entering("vsiStartup(configurationProperties)"); 
            // With both string and buffer null, the internal method takes its string branch and
            // passes null plus these Properties to loadVSIConfiguration.
            return startup(null,null,config_properties);
        } finally {
            LOCATION.exiting();
        }
    }     
    
    private static VSIService startup( String temp, byte [] configurationBuffer, Properties config_properties ) 
                                  throws VSIServiceException 
    {
        LOCATION.entering("vsiStartup(intern)");         

        // Checked again here so the shared internal method also stands on its own; the else branch
        // returns the running instance.
        if (_vsiServiceObject == null) { // no VSI service not loaded yet       
                  
            // A fresh frame is created for the static path, and its instance fields hold the
            // configuration and timer that shutdown later reads.
            _vsiServiceFrame = new VSIServiceFrame();
            
            try {
                // inform and tell administrators about VSI service starts
                VSIServiceMessage message = VSIServiceMessage.ID0200_SERVICE_STARTING.create();
                message.log(Severity.DEBUG, VSILoggingCategories.VSI, LOCATION,"vsiStartup(intern)");
                               
                // load the VSI base configuration
                _vsiServiceFrame._baseConfiguration = new VSIConfiguration(true); 
                // The runtime object wraps the configuration and is registered back on it, so each
                // refers to the other until shutdown registers null.
                serviceRuntimeImpl = new VSIServiceRuntimeInterfaceImpl(_vsiServiceFrame._baseConfiguration);      
                _vsiServiceFrame._baseConfiguration.registerUsrObject(serviceRuntimeImpl);
      
                try {
                    // The buffer is used when given; otherwise the string, which may be null, is
                    // loaded. The Properties are passed in both cases.
                    if (configurationBuffer != null)
                        _logFile = _vsiServiceFrame._baseConfiguration.loadVSIConfiguration(configurationBuffer,config_properties);
                    else 
                        _logFile = _vsiServiceFrame._baseConfiguration.loadVSIConfiguration(temp,config_properties);
                    }
                catch (VSIServiceException e) {
                    // A load failure does not abort startup: the message is forced to the console
                    // at ERROR severity and startup continues on the defaults set just below.
                    LOCATION.setEffectiveSeverity(Severity.ERROR);
                    LOCATION.addLog(new ConsoleLog());
                    LOCATION.errorT(e.getMessage());
                    }
                // Runs after both a successful and a failed load, so defaults are applied even
                // when nothing was loaded.
                serviceRuntimeImpl.setDefaultConfiguration();
                // log an error if the configuration check fails
                if (_vsiServiceFrame._baseConfiguration.check().hasError()) {
                    // A failed check is only logged at FATAL; startup still builds the service
                    // object and the timer.
                    message = VSIServiceMessage.ID0206_CONFIG_ERROR.create(VSILoggingCategories.VSI_CONFIGURATION.getName());
                    message.log(Severity.FATAL, VSILoggingCategories.VSI, LOCATION, "vsiStartup(intern)");
                    }
      
                // Assigned only after the configuration steps; if anything before this throws, the
                // shutdown call in the catch returns at once because this field is still null.
                _vsiServiceObject        = new VSIServiceImpl(_vsiServiceFrame._baseConfiguration,serviceRuntimeImpl); 
      
                // the VSI helps itself
                _vsiServiceFrame._timer = new Timer(true);
                // Daemon timer whose first run comes after 15*60*1000 = 900000 ms and then every
                // 900000 ms; as a daemon thread it does not keep the JVM alive.
                _vsiServiceFrame._timer.scheduleAtFixedRate(new VSIProviderAdmin(_vsiServiceFrame), 15*60*1000, 15*60*1000); // every 15 minutes
                /* reset the logging severity in case some by-stander changed it */
                VSILoggingCategories.VSI.setEffectiveSeverity(Severity.INFO);
                /* inform the administrator about success */
                message = VSIServiceMessage.ID0201_SERVICE_STARTED.create();
                message.log(Severity.INFO,VSILoggingCategories.VSI, LOCATION, "vsiStartup(intern)");
                return _vsiServiceObject;
            } catch (Exception e) {
                // Any exception from the steps above ends here. It is logged at FATAL, the partial
                // state is torn down through shutdown, and the wrapped exception is wrapped once
                // more before being rethrown.
                VSIServiceMessage message = VSIServiceMessage.ID0204_START_EXCEPTION.create();
                VSIServiceException exception = new VSIServiceException(message,e);
                message.log(Severity.FATAL,VSILoggingCategories.VSI, LOCATION, "vsiStartup(intern)");
                try {
                    // try to stop all that is started ... + destroy the _serviceObject!
                    shutdown();
                }
                catch (Throwable t) {
                    // A failing cleanup is logged at WARNING and swallowed, so the caller sees the
                    // original start error.
                    Category.SYS_SERVER.logThrowableT(Severity.WARNING,LOCATION,"vsiStartup(intern)","Exception audit: Exception during stop() of VSIService at startup abortion",t);
                }
                exception = new VSIServiceException(exception);
                LOCATION.throwing("vsiStartup(intern)",exception);
                throw exception;
            }
            finally {
                LOCATION.exiting();
            }
        }
        else {
            // no startup because someone started it before - return this guy
            return _vsiServiceObject; 
        }       
    } 
    
    /**
     * Instance entry point that forwards to the static shutdown.
     */
    public void vsiShutdown( ) throws VSIServiceException 
    {
      shutdown();
    }
    
    public static void shutdown() throws VSIServiceException 
    {   
        try {
            LOCATION.entering("vsiShutdown()");
            // 如果服务对象不存在， 不必关闭
            if (_vsiServiceObject == null) {
                return;
            }
        	// if we are not already stopped we stop all our providers
        	if (serviceRuntimeImpl != null) {
        		VSIServiceMessage message = VSIServiceMessage.ID0202_SERVICE_STOPPING.create();
        		message.log(Severity.DEBUG, VSILoggingCategories.VSI, LOCATION, "vsiShutdown()");
        		// The provider runtime is stopped before the configuration is stored and the user
        		// object is unregistered.
        		serviceRuntimeImpl.stopRuntime();
        	}
        	
        	if (_vsiServiceFrame._baseConfiguration != null) {
                try {
                    // A failure while storing does not stop shutdown. Its message reaches the
                    // console only when a file log was set up at startup; otherwise it is dropped.
                    _vsiServiceFrame._baseConfiguration.storeConfiguration();
                } catch (Exception e) {
                    if (getFileLog() != null) {
                    	LOCATION.addLog(new ConsoleLog());
                        LOCATION.errorT(e.getMessage());
                    }
                }
        	}
            _vsiServiceFrame._baseConfiguration.registerUsrObject(null);
             
            // Cancelling ends future VSIProviderAdmin runs; java.util.Timer lets a task that is
            // already running finish.
            if(_vsiServiceFrame._timer != null) _vsiServiceFrame._timer.cancel(); // stop the core scheduler     
        	VSILoggingCategories.VSI.setEffectiveSeverity(Severity.INFO);        
        	VSIServiceMessage message = VSIServiceMessage.ID0203_SERVICE_STOPPED.create();
        	message.log(Severity.INFO,VSILoggingCategories.VSI, LOCATION, "vsiShutdown()");
            _vsiServiceFrame.finalize();
        }
        catch( Throwable t)
        {
	        // Any Throwable raised during shutdown is wrapped twice in VSIServiceException with
	        // the STOP message, logged at WARNING and rethrown.
	        VSIServiceMessage message = VSIServiceMessage.ID0205_STOP_EXCEPTION.create();
	        VSIServiceException exception = new VSIServiceException(message,t);
	        message.log(Severity.WARNING,VSILoggingCategories.VSI, LOCATION, "vsiShutdown()");
	        exception = new VSIServiceException(message,exception);
	        LOCATION.throwing("vsiShutdown()",exception);
	        throw exception;
        }
        finally {
	        LOCATION.exiting();
	        // Cleared in finally, so a later startup call rebuilds the service even if shutdown
	        // failed partway.
	        _vsiServiceObject = null;
	    }
    }
    
    /**
     * Null until a static startup has loaded its configuration without throwing.
     */
    public static FileLog getFileLog() 
    {
       return _logFile;
    }

    /*
     * starts the VSI service inside the engine and registers its interfaces
     */
    public void start() throws ServiceException 
    {
        // Engine lifecycle start. Unlike the static path, it binds the configuration through the
        // engine's configuration handler and registers interfaces, and of the static fields it
        // sets only serviceRuntimeImpl.
        LOCATION.entering("start()");
        try {
            ApplicationServiceContext ctx = getServiceContext();
            // inform and tell administrators about VSI service starts
            VSIServiceMessage message = VSIServiceMessage.ID0200_SERVICE_STARTING.create();
            message.log(Severity.DEBUG, VSILoggingCategories.VSI, LOCATION, "start()");
                          
            // load the VSI base configuration 
            ConfigurationHandler ch = ctx.getCoreContext().getConfigurationHandlerFactory().getConfigurationHandler();
            
            _baseConfiguration = new VSIConfiguration(); 
            // The runtime object also receives the service context here; it is stored statically,
            // so the timer task and reloadVSI work on this instance.
            serviceRuntimeImpl = new VSIServiceRuntimeInterfaceImpl(_baseConfiguration, ctx);    
            _baseConfiguration.registerUsrObject(serviceRuntimeImpl);     
            
            // Binds under the "vsi" node. Unlike the static path, a failure here aborts start
            // through the catch below.
            _baseConfiguration.bindNoCheck(ch,"vsi",true);
            serviceRuntimeImpl.setDefaultConfiguration();
            // log an error if the configuration check fails
            if (_baseConfiguration.check().hasError()) {
                message = VSIServiceMessage.ID0206_CONFIG_ERROR.create(VSILoggingCategories.VSI_CONFIGURATION.getName());
                message.log(Severity.FATAL, VSILoggingCategories.VSI, LOCATION, "start()");
            }
            
            VSIServiceImpl serviceObject = new VSIServiceImpl(_baseConfiguration,ctx,serviceRuntimeImpl);
            
            // The service object is registered as the container interface and as provider under
            // "tc~sec~vsi~interface"; stop() unregisters the interface and the management
            // interface.
            getServiceContext().getContainerContext().getObjectRegistry().registerInterface(serviceObject);
            getServiceContext().getContainerContext().getObjectRegistry().registerInterfaceProvider("tc~sec~vsi~interface", serviceObject);
            getServiceContext().getServiceState().registerManagementInterface(serviceRuntimeImpl);  
                                              
            // the VSI helps itself
            _timer = new Timer(true);
            // Same 900000 ms fixed rate as the static path; the task receives this frame, so its
            // exception branch can read _baseConfiguration.
            _timer.scheduleAtFixedRate(new VSIProviderAdmin(this), 15*60*1000, 15*60*1000); // every 15 minutes
            
            /* inform the administrator about success */
            message = VSIServiceMessage.ID0201_SERVICE_STARTED.create();
            message.log(Severity.DEBUG,VSILoggingCategories.VSI, LOCATION, "start()");
        } catch (Exception e) {
            // On failure, stop() undoes whatever was already registered, its own error is logged
            // and swallowed, and the start error is rethrown as ServiceException.
            VSIServiceMessage message = VSIServiceMessage.ID0204_START_EXCEPTION.create();
            VSIServiceException exception = new VSIServiceException(message,e);
            message.log(Severity.WARNING,VSILoggingCategories.VSI, LOCATION, "start()");
            try {
                // try to stop all that is started ...
                stop();
            }
            catch (Exception t) {
                Category.SYS_SERVER.logThrowableT(Severity.WARNING,LOCATION,"start()","Exception audit: Exception during stop() of VSIService at startup abortion",t);
            }
            ServiceException serviceException = new ServiceException(exception);
            LOCATION.throwing("start()",serviceException);
            throw serviceException;
        }
        finally {
            LOCATION.exiting();
        }
  }

  /*
   * method to stop VSI!
   */
  public void stop() throws ServiceRuntimeException 
  {
    LOCATION.entering("stop()");
    try {
      // we have to stop our runtime provider
      if (serviceRuntimeImpl != null) {
          VSIServiceMessage message = VSIServiceMessage.ID0202_SERVICE_STOPPING.create();
          message.log(Severity.DEBUG, VSILoggingCategories.VSI, LOCATION, "stop()");
          // The runtime is stopped before the configuration is unbound and the interfaces are
          // removed.
          serviceRuntimeImpl.stopRuntime();
      }
      // unbind the configuration
      if (_baseConfiguration != null) {
          _baseConfiguration.unbind();
      }
      _baseConfiguration.registerUsrObject(null);
        
      // unregister all our interfaces
      getServiceContext().getContainerContext().getObjectRegistry().unregisterInterface();
      getServiceContext().getServiceState().unregisterManagementInterface();
      
      // Cancelling prevents further scheduled provider checks after the service is down.
      if(_timer != null) _timer.cancel(); // stop the core scheduler
      /* inform the administrator about success */
      VSIServiceMessage message = VSIServiceMessage.ID0203_SERVICE_STOPPED.create();
      message.log(Severity.INFO,VSILoggingCategories.VSI, LOCATION, "stop()");
    } catch (Exception e) {
        // Any failure is logged at WARNING and rethrown as ServiceRuntimeException wrapping a
        // VSIServiceException with the STOP message.
        VSIServiceMessage message = VSIServiceMessage.ID0205_STOP_EXCEPTION.create();
        VSIServiceException exception = new VSIServiceException(message,e);
        message.log(Severity.WARNING,VSILoggingCategories.VSI, LOCATION, "stop()");
        ServiceRuntimeException serviceException = new ServiceRuntimeException(exception);
        LOCATION.throwing("stop()",serviceException);
        throw serviceException;
    }
    finally {
         LOCATION.exiting();
    }
  }
    

  /*
   * method to set local property file
   */
  public static void setLocalPropertiesFileName( String fileName ) throws VSIServiceException
  {
  
        // Only the static path sets _vsiServiceFrame, so under the engine lifecycle this method
        // returns without doing anything.
        if (_vsiServiceFrame == null || _vsiServiceFrame._baseConfiguration == null) {//not properly started?
              return;
        }
        if (fileName == null) {
              // disables the local file output of the configuration
              _vsiServiceFrame._baseConfiguration.setConfigurationFileOuptut(false);

          }
          else {
              // A non-null name sets the target file and enables output; null only disables output
              // and leaves the previous name in place.
              _vsiServiceFrame._baseConfiguration.setConfigurationFile(fileName);
              _vsiServiceFrame._baseConfiguration.setConfigurationFileOuptut(true);
          }  
      
  }
  

  /*
   * returns the configuration as byte-array, or null if the service is not started
   */
  public static byte[] getProperties() throws VSIServiceException 
  {
        // Stays null when the static path has not run or has no configuration.
        byte bb[] = null;
        if ((_vsiServiceFrame != null) && (_vsiServiceFrame._baseConfiguration != null)) {
              bb = _vsiServiceFrame._baseConfiguration.getConfiguration();
        }
        return bb;
  }
    
  
  public static void reloadVSI() 
  {
    // Runs the provider check once, synchronously on the calling thread and outside the timer
    // schedule; it returns early until either path has created the runtime object.
    if (serviceRuntimeImpl == null) {
        return;
    }
    // _vsiServiceFrame is null when only start() ran, and in that case the task skips its
    // exception branch.
    VSIProviderAdmin vsiadm= new VSIProviderAdmin(_vsiServiceFrame);
    vsiadm.run();
  }
  /*
   * private helper to load the class, a missing class is reported as NoClassDefFoundError
   */
  static Class class$( String className )
  {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      NoClassDefFoundError error = new NoClassDefFoundError( ex.getMessage() );
      throw error;
    }
  }
  
    /**
     * Private class to regularly check the availability of the VSI-Providers
     * 
     */
    private static class VSIProviderAdmin extends TimerTask 
    {
      /**
       * Frame whose configuration the exception branch reads; null when the task was created from
       * reloadVSI without a static startup.
       */
      private final VSIServiceFrame frame; 
      private VSIProviderAdmin(VSIServiceFrame frame) 
      {
         this.frame = frame;
      }
      /**
       * This method will be periodically called by the timer
       */
      public void run() 
      {    
          // Nothing to check when no providers are registered.
          if (serviceRuntimeImpl.m_VSProviders.size() == 0) {
              return;              
         }
          // The collection may hold adapters, servers, or stored VSIServiceException objects;
          // elements of any other type are passed over.
          Enumeration en = serviceRuntimeImpl.m_VSProviders.elements();
          while (en.hasMoreElements()) {
              // The try sits inside the loop, so a failure on one provider is logged and the next
              // provider is still checked.
              try {
                Object provider = en.nextElement();
                if (provider instanceof VirusScanAdapter) { 
                    VirusScanAdapter adapter = (VirusScanAdapter) provider;  // we have an instance of the adapter
                    int time =  0;
                    // A reinit time of zero or less turns off periodic handling for this adapter.
                    if (((time = adapter.getReInitTime()) >  0)) {
                        Date lastInitTime = adapter.getLastInitTime();
                        Date checkTime    = new Date(java.lang.System.currentTimeMillis());
                        // Whole hours elapsed, truncated by integer division: 5 h 59 min gives 5.
                        long time_diff = (checkTime.getTime() - lastInitTime.getTime()) / (60*60*1000);
                        if (time_diff >= time) {
                             // With a reinit time of 4, an elapsed time of 4 or 5 hours calls
                             // reload(), and 6 or more calls reload(true).
                             if (time_diff >= (time+2)) adapter.reload(true); // re-init
                             else adapter.reload();                           // check
                        }                       
                    }  
                }
                else
                if (provider instanceof VirusScanServer) { 
                    VirusScanServer server = (VirusScanServer) provider; // we have an instance of the server
                    // The load is re-read on every run, even when the server has no reinit time.
                    server.getLoad(false);              // initiate a re-read of the server load
                    int time =  0; 
                    if (((time = server.getReInitTime()) >  0)) {
                        Date lastInitTime = server.getLastInitTime();
                        Date checkTime    = new Date(java.lang.System.currentTimeMillis());
                        long time_diff = (checkTime.getTime() - lastInitTime.getTime()) / (60*60*1000);
                        // Servers have a single reload level, triggered once the elapsed hours
                        // reach the reinit time.
                        if (time_diff >= time) {
                             server.reload(); 
                        }                       
                    }  
                }
                else
                if (provider instanceof VSIServiceException && this.frame != null) {
                   // this is one of the the stored VSIServiceExceptions due to which some virus scan 
                   // adapters are not available
                    VSIAdapter[] profileVSAdapters = this.frame._baseConfiguration.getVirus_Scan_Adapter().getAdapters();
                    if (profileVSAdapters.length > 0) {                        
                        for (int i = 0; i < profileVSAdapters.length; i++) {
                            // Only adapters marked active but not available are retried.
                            if (profileVSAdapters[i].isActive() && (!profileVSAdapters[i].isAvailable()) ) {
                                try {
                                    serviceRuntimeImpl.activateVSIConfiguration(profileVSAdapters[i]);
                                    // After each successful adapter activation, every active but
                                    // unavailable profile is retried, so a profile can be retried
                                    // several times in one run.
                                    VSIProfile[] profile = this.frame._baseConfiguration.getprofile();
                                    // reactivate the profiles that are active but not available
                                    for (int j = 0; j < profile.length; j++)
                                    if (profile[j].isActive() && (!profile[j].isAvailable()) )
                                    {
                                        serviceRuntimeImpl.activateVSIConfiguration(profile[j]);
                                    }

                                } catch (Exception e) {
                                    // A failed activation is logged at FATAL with the adapter key,
                                    // and the loop moves on to the next adapter.
                                    VSIServiceMessage message = VSIServiceMessage.ID0323_VSI_PROVIDER_ERROR.create(profileVSAdapters[i].getKey(),e.getLocalizedMessage());

                                    message.log(Severity.FATAL,VSILoggingCategories.VSI,  LOCATION,"VSIAdminTask");                                    
                                }
                            }
                        }
                    }                                  
                }
            }
            catch (VSIServiceException vse) {
               // only log the exception message
               vse.getIDMessage().log(Severity.WARNING,VSILoggingCategories.VSI,LOCATION,"VSIAdminTask");
            }
         }    
       } 
    }

}
