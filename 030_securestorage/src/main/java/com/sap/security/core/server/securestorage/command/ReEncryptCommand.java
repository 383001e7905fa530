/*
 * Shell command that reads every object of a client and writes it back without committing, then
 * commits once and always closes the client.
 */
package com.sap.security.core.server.securestorage.command;

import com.sap.security.core.server.securestorage.SecureStorageRuntimeInterface;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageClientContextInterface;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.List;

/**
 * RE_ENCRYPT [-w] client: encrypts all objects of the client again, under its current key; all
 * are committed together.
 */
public class ReEncryptCommand extends SecureStorageCommand
{
    public ReEncryptCommand( SecureStorageRuntimeInterface runtime )
    {
        super( runtime, "RE_ENCRYPT", "client   encrypts the client's objects under its current key", 1 );
    }

    void run( List<String> args, int clientType, PrintStream out ) throws Exception
    {
        RemoteSecureStorageClientContextInterface client = client( args.get( 0 ), clientType );
        String[] ids = client.getObjectIDs();
        try
        {
            for( int i = 0; i < ids.length; i++ )
            {
                // The cast throws if a stored object is not Serializable, which ends the loop
                // before the commit.
                client.updateObjectWithoutCommit( (Serializable) client.retrieveObject( ids[i] ), ids[i] );
            }
            // The commit runs only after every id has been written back; any exception skips it,
            // while close in the finally block still runs.
            client.commit();
        }
        finally
        {
            client.close();
        }
        // Printed only on success; a failure reaches exec, which prints it instead.
        out.println( ids.length + " objects of " + args.get( 0 ) + " encrypted again" );
    }
}
