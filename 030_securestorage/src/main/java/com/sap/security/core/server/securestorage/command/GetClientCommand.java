/*
 * Shell command with two modes. Without arguments it lists the client names of both types and a
 * total. With a client name it opens that client, with -w choosing the web application type, and
 * counts how many of its objects report themselves as encrypted.
 */
package com.sap.security.core.server.securestorage.command;

import com.sap.security.core.server.securestorage.SecureStorageRuntimeInterface;
import com.sap.security.core.server.securestorage.SecureStorageServiceFrame;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageAdministratorContextInterface;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageClientContextInterface;

import java.io.PrintStream;
import java.util.List;

/**
 * GET_CLIENT [-w] [client]: lists the clients of the secure storage, or shows one client.
 */
public class GetClientCommand extends SecureStorageCommand
{
    public GetClientCommand( SecureStorageRuntimeInterface runtime )
    {
        super( runtime, "GET_CLIENT", "[client]   lists the clients, or shows the objects of one", 0 );
    }

    void run( List<String> args, int clientType, PrintStream out ) throws Exception
    {
        RemoteSecureStorageAdministratorContextInterface admin = runtime.getSecureStorageAdministratorContext();
        // With no client named, -w has no effect, since both types are listed.
        if( args.isEmpty() )
        {
            String[] services = admin.getClientNames( SecureStorageServiceFrame.CLIENT_TYPE_SERVICE );
            String[] webapps = admin.getClientNames( SecureStorageServiceFrame.CLIENT_TYPE_WEB_APPLICATION );
            for( int i = 0; i < services.length; i++ )
            {
                out.println( "service " + services[i] );
            }
            for( int i = 0; i < webapps.length; i++ )
            {
                out.println( "webapp  " + webapps[i] );
            }
            // The total adds both lists; for example, 2 services and 1 webapp print "3 clients".
            out.println( ( services.length + webapps.length ) + " clients" );
            return;
        }
        // Arguments after the first are ignored.
        RemoteSecureStorageClientContextInterface client = client( args.get( 0 ), clientType );
        String[] ids = client.getObjectIDs();
        int secure = 0;
        for( int i = 0; i < ids.length; i++ )
        {
            // One isSecure call per object id, so the cost grows with the number of objects.
            if( client.isSecure( ids[i] ) )
            {
                secure++;
            }
        }
        // For example, a service "abc" with 5 objects, 3 of them secure, prints "service abc: 5
        // objects, 3 encrypted".
        out.println( ( clientType == SecureStorageServiceFrame.CLIENT_TYPE_SERVICE ? "service " : "webapp " )
                     + args.get( 0 ) + ": " + ids.length + " objects, " + secure + " encrypted" );
    }
}
