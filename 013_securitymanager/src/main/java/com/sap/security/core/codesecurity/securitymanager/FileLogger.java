/*
 * Writes a plain-text trace of permission requests to a log file. The constructor opens the file
 * once in a privileged block and writes a start timestamp. Each log() call then appends the
 * permission, followed by every class on the supplied call stack with its code location and
 * granted permissions. The only shared state is the PrintStream that log() writes to; if opening
 * failed it stays null and logging does nothing.
 */
package com.sap.security.core.codesecurity.securitymanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.util.Calendar;
import java.util.Properties;

public class FileLogger implements IAccessLogger {
    
    private PrintStream out = null;
    
    public FileLogger(Properties config) {
        
        // Read under doPrivileged so the lookup uses this class's own rights rather than those of
        // the code on the stack; the value is the working directory (user.dir).
        final String userHome = (String)AccessController.doPrivileged( new PrivilegedAction() {
                public Object run() {
                    String userHomePriv = System.getProperty("user.dir");
                    return userHomePriv;
                }
            });
        
        // Example: with working directory /srv/app and no outfile key in config, the log goes to
        // /srv/app/portal_secman.log.
        String file = config.getProperty("outfile", userHome + File.separator + "portal_secman.log" );
        
        FileOutputStream fos;
        try {
            final String finalfile = file;
            fos = (FileOutputStream)
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                
                public Object run() throws IOException {
                    // Opening with this constructor truncates an existing file, so each logger
                    // instance starts a fresh log.
                    FileOutputStream fosPriv = new FileOutputStream( finalfile );
                    return fosPriv;
                }
            });
        } catch (PrivilegedActionException pae) {
            fos = null;
            // Only an IOException is reported and tolerated here; any other exception from the
            // action is rethrown as a runtime exception, which aborts construction.
            java.lang.Exception e = pae.getException();
            if ( ! (e instanceof java.io.IOException) ) {
                throw (RuntimeException)e;
            }
            System.err.println( FileLogger.class.getName() + " could not open outputstream at " + file + "!" );
            e.printStackTrace();
        }
        // When the file could not be opened, out stays null and a later log() call writes
        // nothing.
        if ( fos != null ) {
            out = new PrintStream( fos );
            out.println( "starting at " + Calendar.getInstance().getTime().toString() );
            out.println();
        }
    }
    
    /**
     * Writes nothing when the file could not be opened; a null callStack logs only the permission line.
     */
    public void log( java.security.Permission p, Class[] callStack ) {
        if ( out == null ) {
            return;
        }
        out.println( "permission: " + p.toString() );
        
        if ( callStack != null ) {
            out.println( "all classes on stack:" );
            for ( int i = 0; i < callStack.length; i++ ) {
                
                // Looked up in a privileged action because reading a class's protection domain is
                // itself permission-checked when a security manager is installed.
                java.security.ProtectionDomain pd = (ProtectionDomain)
                AccessController.doPrivileged(new GetProtectionDomainAction(callStack[i]));
                
                // A class whose domain, code source or location is missing gets a single marker
                // line instead of the location, permissions and +++ separator.
                if ( pd != null && pd.getCodeSource() != null && pd.getCodeSource().getLocation() != null ) {
                    out.println( "    " + callStack[i] + ": " + pd.getCodeSource().getLocation().toString() );
                    
                    out.println( "        " + pd.getPermissions() );
                    out.println("+++");
                } else {
                    out.println( "protection domain of " + callStack[i] + " is null!" );
                }
            }
        }
        // The blank line separates one log entry from the next.
        out.println();
    }
    
    
    /**
     * Wraps Class.getProtectionDomain as a PrivilegedAction so that log() can run it with this
     * logger's rights.
     */
    private class GetProtectionDomainAction implements PrivilegedAction {
        
        private Class cl;
        
        public GetProtectionDomainAction (Class cl) {
            this.cl = cl;
        }
        
        public Object run() {
            return cl.getProtectionDomain();
        }
    }
}
