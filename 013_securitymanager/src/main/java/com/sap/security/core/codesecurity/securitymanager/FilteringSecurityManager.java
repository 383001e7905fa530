/*
 * Acts as a SecurityManager that decides for each permission, from a filter configuration, whether
 * to enforce it, log it, do both or do neither. The constructor loads the two permission sets
 * once, in a privileged block. Each check method turns its request into a Permission,
 * taskForPermission maps that to flag bits, and handlePermission logs through the IAccessLogger
 * from LoggerFactory and leaves enforcement to the inherited SecurityManager checks. File checks
 * get their FilePermission objects from a cache keyed by path and action. A permission implied by
 * neither set passes with no check at all.
 */
package com.sap.security.core.codesecurity.securitymanager;

import java.io.File;
import java.io.FilePermission;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.util.Hashtable;

public class FilteringSecurityManager extends SecurityManager {
    
    /**
     * Permissions handed to the logger when requested; set once by init from the filter
     * configuration.
     */
    private PermissionCollection permsToLog = null;
    /**
     * Permissions enforced through the inherited check; a request not implied here is never denied
     * by the filtered path.
     */
    private PermissionCollection permsToCheck = null;
    /**
     * Cache of FilePermission objects keyed by path followed by action, e.g. "/tmp/a" plus "read"
     * gives the key "/tmp/aread".
     */
    private Hashtable filePermissionTable = null;
    /**
     * Stays null when LoggerFactory could not build a logger.
     */
    private IAccessLogger logger = null;
    
    private static final String ALLFILES = "<<ALL FILES>>";
    private static final String EXECUTE =  "execute";
    private static final String DELETE  =  "delete";
    private static final String READ    =  "read";
    private static final String WRITE   =  "write";
    
    public FilteringSecurityManager() {
        
        LoggerFactory loggerFactory = new LoggerFactory();
        logger = loggerFactory.getLogger();
        class doInit implements PrivilegedAction {
            public Object run() {
                init();
                return null;
            }
        }
        // init runs inside doPrivileged so that reading the configuration does not depend on the
        // caller's permissions; both sets must exist before any check, because taskForPermission
        // dereferences them.
        AccessController.doPrivileged(new doInit());
    }
    
    /**
     * Bit 1 means check and bit 2 means log; a permission implied by both sets gives 3, one
     * implied by neither gives 0.
     */
    private byte taskForPermission(Permission permission) {
        byte flags=0;
        if ( permsToCheck.implies(permission)) {
            flags |= 1;
        }
        if ( permsToLog.implies(permission)) {
            flags |= 2;
        }    
        return flags;
    }
    
    /**
     * Flags of 0 return at once, so the request is allowed; a null accessContext checks the
     * current thread's context, otherwise the given one is used.
     */
    private void handlePermission(byte flags, Permission permission, Class [] classContext, Object accessContext ) {
        if (flags != 0) {
            // Without a logger (the factory could not make it) nothing is logged, as with a
            // logger whose file could not be opened; the check below still runs.
            if ((flags & 2) == 2 && logger != null) {
                logger.log( permission, classContext );
            }
            if ((flags & 1) == 1) {
                if ( accessContext == null) {
                    super.checkPermission( permission );
                } else {
                    super.checkPermission( permission, accessContext );
                }
            }
        }
    }
    
    public void checkPermission(Permission permission, Object accessContext ) {
        // Also rejects a null context, because instanceof is false for null.
        if (false == accessContext instanceof AccessControlContext) {
            throw new SecurityException();
        }
        byte flags = taskForPermission(permission);
        handlePermission(flags,permission, getClassContext(),  accessContext);
    }   
    
    public void checkPermission( Permission permission) {
        boolean bException = false;
        Class [] cls = getClassContext();
        // From index 1, c counts the entries that are this class. A direct call skips once two are
        // found; when cls[1] is this class (a call through checkRead and the like), three are
        // needed.
        int max=2;
        int c=0;
        int stacklen = cls.length;
        // skip the check when this manager is already on the stack (recursive call)
        for (int i=1;i<stacklen; i++) {
            // The Class object is looked up on first use and then reused from
            // filteringSecurityManagerClass.
            if (cls[i] == (filteringSecurityManagerClass == null ? (filteringSecurityManagerClass = classForName("com.sap.security.core.codesecurity.securitymanager.FilteringSecurityManager")) : filteringSecurityManagerClass)) {
                if (i==1) {
                    max = 3;
                }
                c++;
            }
            if (c>=max) {
                return;
            }
        }
        
        byte flags = taskForPermission(permission);
        handlePermission(flags,permission, cls, null );
    }
    
    public void checkRead(String file, Object context) {                
        try {
            // Any exception from the filtered check, a denial included, passes the request to the
            // inherited method.
            checkPermission(getFilePermission(file,READ), context);
        } catch (Exception e) {
            super.checkRead(file,context);
        }
    }
    
    public void checkRead(String file) {
        try {	       	           	            
	    checkPermission(getFilePermission(file,READ));
        } catch (Exception e) {
            super.checkRead(file);
        }
    }
    
    public void checkDelete(String file) {
        try {            
            checkPermission(getFilePermission(file,DELETE));
        } catch (Exception e) {
            super.checkDelete(file);
        }
    }
    
    public void checkExec(String cmd) {
        File f = new File( cmd );
        try {
            // A relative command is checked as execute on all files, because where it resolves is
            // not known here.
            if (f.isAbsolute()) {
                checkPermission(getFilePermission(cmd,EXECUTE));
            } else {
                checkPermission(getFilePermission(ALLFILES,EXECUTE));
            }
        } catch (Exception e) {
            super.checkExec(cmd);
        }
    }
    
    public void checkWrite(String file) {
        try {         
            checkPermission(getFilePermission(file,WRITE));
        } catch (Exception e) {
            super.checkWrite(file);
        }
    }
    
    private FilePermission getFilePermission(String file, String action) {
        FilePermission fp = null;
        String key = new StringBuffer().append( file ).append( action ).toString();
        
        // Each path and action pair builds its FilePermission once and reuses it on later calls.
        if ( filePermissionTable.containsKey( key )) {
            return (FilePermission)filePermissionTable.get( key );
        }
        fp = new FilePermission(file,action);
        filePermissionTable.put( key, fp );
        return fp;
    }
    
    private void init() {	    
        
        FilterConfiguration config = null;
        try {
            config = FilterConfiguration.getFilterConfiguration(true);
        } catch (FilterConfigurationException fce) {
            fce.printStackTrace();
        }
        
        
        permsToLog   = config.getPermissionsToLog();
        permsToCheck = config.getPermissionsToCheck();
        
        // Initial capacity 1000; entries are never removed.
        filePermissionTable = new Hashtable(1000);
    }

    /**
     * Turns a missing class into the unchecked NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }  catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static Class filteringSecurityManagerClass;
}
