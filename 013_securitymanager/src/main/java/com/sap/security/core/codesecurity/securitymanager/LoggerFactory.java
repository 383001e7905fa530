/*
 * Builds the IAccessLogger that FilteringSecurityManager writes to. The constructor finds a
 * properties file through a system property, or else in the working directory. It picks the logger
 * class named there, FileLogger by default, and creates it by reflection with the loaded
 * Properties as the only argument. System property reads, opening the file and the constructor
 * lookup all run in doPrivileged blocks. A missing or unreadable file leaves an empty
 * configuration, and a logger that cannot be built leaves getLogger returning null.
 */
package com.sap.security.core.codesecurity.securitymanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

public class LoggerFactory {

	private Properties config = new Properties();
	private IAccessLogger logger = null;

        /**
         * Set once at class load: any value of the system property, even an empty one, turns on
         * println output.
         */
        private static boolean isVerbose = false;
        private static final String VERBOSITY_PROP = "ep_core_services_startup_trace";
        static {
        //parameter for startup trace
        String verb = (String)AccessController.doPrivileged(new PrivilegedAction() {
               public Object run() {
                       return System.getProperty(VERBOSITY_PROP);
               }
               });
         isVerbose = (verb!=null) ? true : false;           
        }
	
	public LoggerFactory() {
		// The value read is user.dir, the working directory, and it is used only to place the
		// default configuration file.
		String userHome = (String)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
                
				String userHomePriv = System.getProperty("user.dir");
				return userHomePriv;
	        }
		} );
		
		// For example, with user.dir /opt/app on Unix and no override property, the path becomes
		// /opt/app/portal_loggerconfig.properties.
		final String file = (String)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				String filePriv = System.getProperty("com.sap.security.codesecurity.logger",
						new StringBuffer().append(userHome).append(File.separator).append("portal_loggerconfig.properties").toString());
				return filePriv;
	        }
		} );
		
        FileInputStream fis = null;

        try {
			fis = (FileInputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws FileNotFoundException {
					FileInputStream fisPriv = new FileInputStream(file);
					return fisPriv;
				}
			} );
        } catch (PrivilegedActionException pae) {
			Exception e = pae.getException();
			// A missing file is expected and is only traced in verbose mode; any other exception
			// is rethrown.
			if (!( e instanceof FileNotFoundException )) {
				throw (RuntimeException)e;
			}
            println(new StringBuffer().append((loggerFactoryClass == null ? (loggerFactoryClass = classForName("com.sap.security.core.codesecurity.securitymanager.LoggerFactory")) : loggerFactoryClass).getName()).append(": no configuration file found, using default values!").toString());
        }
        // fis is null only when the file was missing, and config then stays empty, so every lookup
        // below uses its default.
        if (fis != null) {
			try {
				config.load( fis );
			} catch (IOException ioe) {
				System.err.println(new StringBuffer().append((loggerFactoryClass == null ? (loggerFactoryClass = classForName("com.sap.security.core.codesecurity.securitymanager.LoggerFactory")) : loggerFactoryClass).getName()).append(": configuration file found, but unable to read. using default values!").toString());
				ioe.printStackTrace();
			}
        }
		
		// The named class must implement IAccessLogger and have a public constructor that takes
		// Properties; the whole loaded configuration is passed to it.
		String loggerClassName = config.getProperty(
			"com.sap.security.codesecurity.logger.class",
			"com.sap.security.core.codesecurity.securitymanager.FileLogger");
		try {
			Class c = (loggerFactoryClass == null ? (loggerFactoryClass = classForName("com.sap.security.core.codesecurity.securitymanager.LoggerFactory")) : loggerFactoryClass);
			// Class.forName resolves the name with the class loader that defined LoggerFactory.
			final Class loggerClass = Class.forName(loggerClassName);
			final Class [] constructorParamTypes = new Class[] {
				propertiesClass == null ? (propertiesClass = classForName("java.util.Properties")) : propertiesClass
			};
			Constructor constr = (Constructor)AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws NoSuchMethodException {
					Constructor constrPriv = loggerClass.getConstructor(constructorParamTypes);
					return constrPriv;
				}
			} );
			Object [] constructorArgs = new Object[] { config };
			// An exception thrown inside the logger's constructor arrives as
			// InvocationTargetException and lands in the generic branch below.
			logger = (IAccessLogger)constr.newInstance(constructorArgs);
		} catch( Exception e ) {
			if (e instanceof PrivilegedActionException) {
				Exception ce = ((PrivilegedActionException)e).getException();
				// Only a missing constructor is reported; other privileged failures are rethrown.
				// Any other failure just reports and leaves logger null, so nothing is logged.
				if( !(ce instanceof NoSuchMethodException)) {
					throw ((RuntimeException)ce);
				} else {
					System.err.println(new StringBuffer().append((loggerFactoryClass == null ? (loggerFactoryClass = classForName("com.sap.security.core.codesecurity.securitymanager.LoggerFactory")) : loggerFactoryClass).getName()).append(" could not instantiate logger ").append(loggerClassName).append("!").toString());
					e.printStackTrace();
				}
			} else {
				System.err.println(new StringBuffer().append((loggerFactoryClass == null ? (loggerFactoryClass = classForName("com.sap.security.core.codesecurity.securitymanager.LoggerFactory")) : loggerFactoryClass).getName()).append(" could not instantiate logger ").append(loggerClassName).append("!").toString());
				e.printStackTrace();
			}
		}
	}

    /**
     * Writes to standard output with the prefix "UME trace... " and only when verbose.
     */
    protected void println(String text) {
    	if (isVerbose) {
    		System.out.println("UME trace... "+text);
    	}
    }
	
	/**
	 * Returns null when the logger could not be created; FilteringSecurityManager then skips
	 * logging.
	 */
	public IAccessLogger getLogger() {
		return logger;
	}
    
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }  catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
   }


    /**
     * Class objects looked up on first use and cached for the messages and the constructor lookup.
     */
    static Class loggerFactoryClass;
    static Class propertiesClass;

}
