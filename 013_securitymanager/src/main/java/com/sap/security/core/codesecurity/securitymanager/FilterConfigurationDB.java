/*
 * Stores and reads permission filters in a relational table keyed by policy name. upload replaces
 * all rows of one policy with the current check and log collections inside one transaction.
 * initConfigurationImpl reads the rows of the policy named by a system property into fresh
 * collections, turning each row into a Permission through the shared instantiatePermission. Each
 * of the two opens its own JDBC connection from system properties and closes it in a finally
 * block.
 */
package com.sap.security.core.codesecurity.securitymanager;

import java.security.AllPermission;
import java.security.Permission;
import java.security.Permissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;

public class FilterConfigurationDB extends FilterConfiguration {
    
    protected FilterConfigurationDB(  boolean replaceprops ) {
        super(replaceprops);
    }
    
    protected FilterConfigurationDB() {
        super();
    }

    /**
     * Requires both collections to be filled first, either by initConfigurationImpl or by direct
     * assignment as in FilterConfiguration.main.
     */
    public void upload( String policyName ) throws FilterConfigurationException {
        if ( permsToCheck == null || permsToLog == null ) {
            throw new FilterConfigurationException( "not initialized" );
        }

        Connection con = null;
        
        try {
            con = getDBConnection();
        } catch ( SQLException sqle ) {
            throw new FilterConfigurationException( "could not connect to policy datebase: " + sqle.getMessage() );
        }

        final String myClassName = getClass().getName();

        try {
            con.setAutoCommit( false );
            // clear the previous policy first
            PreparedStatement deleteStmt = con.prepareStatement( "DELETE FROM PORTALPERMISSIONFILTER WHERE POLICYNAME = ?" );
            deleteStmt.setString( 1, policyName );
            deleteStmt.executeUpdate();

            // The insert lists no columns, so values go in table column order: policy name, task,
            // permission class, name, action. Parameter 1 is bound once and stays bound for every
            // row executed below.
            PreparedStatement insertStmt  = con.prepareStatement( "INSERT INTO PORTALPERMISSIONFILTER VALUES ( ?, ?, ?, ?, ? )" );
            insertStmt.setString( 1, policyName );
            
            // Check entries are written before log entries; each call rebinds the task parameter.
            insertEntries( insertStmt, permsToCheck.elements(), "check" );
            insertEntries( insertStmt, permsToLog.elements(),   "log" );
            
            // Auto-commit is off, so the delete and all inserts are saved together here.
            con.commit();
        } catch ( SQLException sqle ) {
            // Rolling back also undoes the delete, so a failed upload leaves the earlier rows of
            // the policy in place.
            try { con.rollback(); } catch ( SQLException ignore ) { }
            throw new FilterConfigurationException( "could not upload filter: " + sqle.getMessage() );
        } finally {
            try { con.close(); } catch ( SQLException ignore ) { }
        }
    }

    
    /**
     * Executes one insert per permission, reusing the statement's existing policy-name binding and
     * overwriting task, class, name and action for each row.
     */
    private void insertEntries( PreparedStatement stmt, Enumeration permissions, String task ) throws SQLException {

        stmt.setString( 2, task );
        while ( permissions.hasMoreElements() ) {
            Permission peritem = (Permission)permissions.nextElement();

            String classname = peritem.getClass().getName();
            String name      = peritem.getName();
            String action    = peritem.getActions();
            
            stmt.setString( 3, classname );
            stmt.setString( 4, (name == null ? " " : name ) ); // don't allow null-Strings here!
            // As with the name, a null action is stored as one space; initConfigurationImpl trims
            // it on reading, so the field comes back empty rather than null.
            stmt.setString( 5, (action == null ? " " : action ) );

            stmt.executeUpdate();
        }
    }
    
    /**
     * Connection settings come from system properties; the user defaults to sa, and the URL has no
     * default.
     */
    private Connection getDBConnection() throws SQLException {
        
        String dburl     = FilterConfiguration.getPropertyPrivileged( "com.sap.security.policy.dburl" );
        String dbuser    = FilterConfiguration.getPropertyPrivileged( "com.sap.security.policy.dbuser", "sa" );
        String dbpass    = FilterConfiguration.getPropertyPrivileged( "com.sap.security.policy.dbpass", "" );
        
        return DriverManager.getConnection( dburl, dbuser, dbpass );
    }
    /**
     * Selects whose rows initConfigurationImpl reads; without the property, the policy named
     * default is used.
     */
    private String getPolicyName() {
        return FilterConfiguration.getPropertyPrivileged( "com.sap.security.policy.policyname", "default" );
    }

    
    public void initConfigurationImpl() throws FilterConfigurationException {
        Connection con = null;

        try {
            con = getDBConnection();
        } catch ( SQLException sqle ) {
            throw new FilterConfigurationException( "could not connect to policy datebase: " + sqle.getMessage() );
        }

        String policyname = getPolicyName();
        final String myClassName = getClass().getName();

        // Fresh collections replace any earlier ones, so calling this again does not merge results
        // from separate reads.
        permsToCheck = new Permissions();
        permsToLog   = new Permissions();
        
        try { // read from database
            PreparedStatement filterStmt = con.prepareStatement( "SELECT SMTASK, PERMISSION, NAME, ACTION FROM PORTALPERMISSIONFILTER WHERE POLICYNAME = ?" );
            filterStmt.setString( 1, policyname );

            ResultSet filterRs = filterStmt.executeQuery();

            while ( filterRs.next() ) {
                String smtask = filterRs.getString("SMTASK");
                String permission = filterRs.getString("PERMISSION");
                String name       = filterRs.getString("NAME");
                String action     = filterRs.getString("ACTION");

                // Trimmed so that surrounding spaces affect neither the task match nor the class
                // lookup.
                smtask     = smtask == null ? null     : smtask.trim();
                permission = permission == null ? null : permission.trim();
                // name, action: trim and replace later!  

                try {
                    // A replacement error is not caught by the SQLException handler below; it ends
                    // the whole read with FilterConfigurationException once the finally block has
                    // closed the connection.
                    if ( name != null ) {
                        name     = replaceProps( name.trim() );
                    }
                    if ( action != null ) {
                        action   = replaceProps( action.trim() );
                    }
                } catch ( PropertyReplacer.PropertyReplacerException pre ) {
                    throw new FilterConfigurationException( pre.getMessage() );
                }

                try {
                    // A row that fails to build, including one whose task is null, is reported and
                    // skipped, and the remaining rows are still read.
                    if ( smtask.equalsIgnoreCase( "log" ) ) {
                        Permission perm = instantiatePermission( permission, name, action );
                        println( myClassName + ": adding " + perm.toString() + " for log" );
                        permsToLog.add( perm );
                    } else if ( smtask.equalsIgnoreCase( "check" ) ) {
                        Permission perm = instantiatePermission( permission, name, action );
                        println( myClassName + ": adding " + perm.toString() + " for check" );
                        permsToCheck.add( perm );
                    } else {
                        println( myClassName + ": unknown task \"" + smtask + "\", skipping permission "
                        + permission + ' ' + name + ' ' + action );
                    }
                } catch ( Exception e ) {
                    System.err.println( myClassName + ": exception caught, skipping permission "
                    + permission + ' ' + name + ' ' + action );
                    e.printStackTrace();
                }
            }
        } catch ( SQLException sqle ) {
            // A database error during the read keeps the rows added so far and adds AllPermission
            // to both collections, so everything is then logged and checked.
            System.err.println( myClassName + ": exception caught ("
            + sqle.getMessage() + "), will log and check everything" );
            Permission ap = new AllPermission();
            println( myClassName + ": adding " + ap.toString() + " for log" );
            permsToLog.add( ap );
            println( myClassName + ": adding " + ap.toString() + " for check" );
            permsToCheck.add( ap );
        } finally {
            try { con.close(); } catch ( SQLException ignore ) { }
        }
    }
}
