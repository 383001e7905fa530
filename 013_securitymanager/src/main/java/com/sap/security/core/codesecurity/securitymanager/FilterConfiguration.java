/*
 * Holds and builds the two permission collections a security manager consults: the permissions to
 * check and the permissions to log. getFilterConfiguration picks a concrete adapter, file or
 * database, from a system property. It runs that adapter's initConfigurationImpl to fill
 * permsToCheck and permsToLog, then caches the instance in a static field. Subclasses share
 * instantiatePermission and replaceProps to turn textual entries into Permission objects. main
 * reads a filter through the file adapter and stores it through the database adapter.
 */
package com.sap.security.core.codesecurity.securitymanager;

import java.lang.reflect.Constructor;
import java.security.AccessController;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Security;
import java.security.UnresolvedPermission;

public abstract class FilterConfiguration {
    
    
    /**
     * Set once by the static initializer; println prints only when it is true.
     */
    private static boolean isVerbose = false;
    private static final String VERBOSITY_PROP = "ep_core_services_startup_trace";
    
    public static final String FILTERFROMFILE = "filterfromfile";
    public static final String FILTERFROMDB   = "filterfromdb";
    
    /** field holding the permissions to check with the security manager */
    protected PermissionCollection permsToCheck = null;
    /** field holding the permissions to log with the security manager */
    protected PermissionCollection permsToLog = null;
    
    /** class variable holding the parameter types of a permission constructor (name, actions) */
    private static final Class[] permissionConstructorArgs = {
        String.class, String.class };
    
    /** class variable holding the instance of this class */
    private static FilterConfiguration filterConfig = null;
    /** field holding the information if property replacement of filter entries takes place */
    protected boolean mm_replaceProp = false;
    
    /**
     * Both getters return null until initConfigurationImpl has run on this instance.
     */
    public final PermissionCollection getPermissionsToCheck() {
        return permsToCheck;
    }
    public final PermissionCollection getPermissionsToLog() {
        return permsToLog;
    }
    
    protected FilterConfiguration( boolean replaceprops ) {
        mm_replaceProp = replaceprops;
    }
    protected FilterConfiguration() {
        this(false);
    }
    
    /**
     * Caches one instance; reload=true drops it and builds a fresh one. Synchronized, so
     * concurrent first calls share one instance.
     */
    public static synchronized FilterConfiguration getFilterConfiguration( boolean reload ) throws FilterConfigurationException {
        if ( reload ) { filterConfig = null; }
        if ( filterConfig != null ) return filterConfig;
        
        // Expansion is on only when the security property policy.expandProperties equals true,
        // ignoring case; an absent property or any other value turns it off.
        String propexprops = Security.getProperty( "policy.expandProperties" );
        boolean replaceprops = (propexprops == null) ? false : propexprops.equalsIgnoreCase("true");
        // Adapter selection: unset means file, and filterfromdb in any case means database; any
        // other value leaves config null and ends in the exception below.
        String fromwhere = getPropertyPrivileged("com.sap.security.codesecurity.filteradapter",FILTERFROMFILE );
        
        FilterConfiguration config = null;
        if ( fromwhere.equalsIgnoreCase( FILTERFROMFILE ) ) {
            config = new FilterConfigurationFile( replaceprops );
        } else if ( fromwhere.equalsIgnoreCase( FILTERFROMDB ) ) {
            config = new FilterConfigurationDB( replaceprops );
        } // else implement other adapters here...
        
        if ( config != null ) {
            // The instance is cached only after it is initialized, so if initialization throws,
            // the next call builds a fresh one.
            config.initConfigurationImpl();
            filterConfig = config;
            return filterConfig;
        } else {
            throw new FilterConfigurationException( "requested configuration null or not known" );
        }
    }
    
    
    /**
     * Reads a system property with this class's own rights, so callers holding fewer permissions
     * can still use it; the default is returned when the property is unset.
     */
    protected static final String getPropertyPrivileged( final String key, final String defaultval ) {
        return (String)
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(key,defaultval);
            }
        });
    }
    protected static final String getPropertyPrivileged( final String key ) {
        return (String)
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(key);
            }
        });
    }

    /**
     * Returns the input unchanged unless this instance was built with property replacement
     * enabled.
     */
    protected String replaceProps( String stringwithprops ) throws PropertyReplacer.PropertyReplacerException {
        if ( mm_replaceProp ) {
            return PropertyReplacer.replace( stringwithprops );
        } else {
            return stringwithprops;
        }
    }
    
    
    /**
     * instantiates a permission
     */
    protected Permission instantiatePermission( String permission, String name, String action )
            throws Exception {
        
        Constructor permissionConstructor= null;
        Class permissionClass = null;
        try {
            // Loaded without running static initializers, through the class loader of the concrete
            // subclass; a class that cannot be found yields an UnresolvedPermission instead.
            permissionClass = Class.forName( permission, false, getClass().getClassLoader() ); // no init, use current class loader
        } catch ( ClassNotFoundException cnfe ) {
            // class not loadable here: fall back to an unresolved permission
            return new UnresolvedPermission( permission, name, action, null );
        }
        
        // Only a public constructor taking exactly (String, String) is looked up, so a permission
        // class without one fails with NoSuchMethodException. The lookup runs privileged, and the
        // exception wrapped in PrivilegedActionException is unwrapped and rethrown.
        try {
            final Class c = permissionClass;
            class GetConstructorAction implements PrivilegedExceptionAction {
                
                private Class c = null;
                
                public GetConstructorAction( Class c ) { this.c = c; }
                
                public Object run() throws java.lang.NoSuchMethodException {
                    return c.getConstructor( permissionConstructorArgs );
                }
            }
            permissionConstructor = (Constructor) AccessController.doPrivileged( new GetConstructorAction(c) );
        } catch (PrivilegedActionException pse) {
            throw pse.getException();
        }
        
        // Both arguments are passed even when null; for example, a runtime permission given only a
        // name is built as new RuntimePermission(name, null). Whether null is accepted depends on
        // the permission class.
        String[] args = new String[2];
        
        args[0] = name;
        args[1] = action;
        
        // An exception thrown by the permission constructor arrives wrapped in
        // InvocationTargetException and propagates to the caller.
        return (Permission)permissionConstructor.newInstance( args );
    }
    
    protected void println( String text ) {
        if ( isVerbose ) System.out.println( "UME trace... " + text );
    }
    
    /**
     * Implementations must fill permsToCheck and permsToLog; getFilterConfiguration calls this
     * before caching the instance.
     */
    protected abstract void initConfigurationImpl() throws FilterConfigurationException;
    
    
    /* static initializer */
    static {
         // Verbose mode is on when the startup-trace system property is set to any value.
         isVerbose = (getPropertyPrivileged( VERBOSITY_PROP ) != null );
    }
    
    /**
     * Command-line tool: reads a filter through the file adapter and stores its two collections in
     * the database under the given policy name; errors are printed, not rethrown.
     */
    public static void main( String[] args ) throws Exception {
        if ( args.length != 2 || args[0].length() == 0 || args[1].length() == 0 ){
            System.err.println( "usage: java... " + FilterConfiguration.class.getName() + " <filterfile> <policyname>!" );
            return;
        }
        String filterfile = args[0];
        String policyname = args[1];
        
        System.out.println( "start uploading filter file " + filterfile + " with policyname \"" + policyname + "\"..." );
        // The file adapter reads its filter name from this property and joins it to each of its
        // search directories, so the argument is looked up under those directories.
        System.setProperty( FilterConfigurationFile.FILTERFILE_PROP, filterfile ); // ensure read filter file
        try {
            
            // Property replacement is off for both adapters, so entries are copied exactly as
            // written.
            FilterConfiguration inFileAdapter = new FilterConfigurationFile(false);
            FilterConfigurationDB outFileAdapter = new FilterConfigurationDB(false);
            
            inFileAdapter.initConfigurationImpl();
            
            System.out.println( "filter file at " + filterfile + " read successfully..." );
            // The database adapter is not read from the database here; it takes over the file
            // adapter's collections, which upload requires to be non-null. If no filter file was
            // found, both collections hold AllPermission, and that is what gets uploaded.
            outFileAdapter.permsToCheck = inFileAdapter.permsToCheck;
            outFileAdapter.permsToLog   = inFileAdapter.permsToLog;
            
            outFileAdapter.upload( policyname );
            System.out.println( "finished uploading filter file " + filterfile + " with policyname \"" + policyname + "\"!" );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    
}
