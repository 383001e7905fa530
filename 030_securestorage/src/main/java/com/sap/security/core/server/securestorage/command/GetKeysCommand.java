/*
 * Shell command that opens the named client and prints its object ids.
 */
package com.sap.security.core.server.securestorage.command;

import com.sap.security.core.server.securestorage.SecureStorageRuntimeInterface;

import java.io.PrintStream;
import java.util.List;

/**
 * GET_KEYS [-w] client: lists the ids of the client's objects.
 */
public class GetKeysCommand extends SecureStorageCommand
{
    public GetKeysCommand( SecureStorageRuntimeInterface runtime )
    {
        super( runtime, "GET_KEYS", "client   lists the ids of the client's objects", 1 );
    }

    void run( List<String> args, int clientType, PrintStream out ) throws Exception
    {
        // One id per line; a client without objects prints nothing at all, not even a count.
        String[] ids = client( args.get( 0 ), clientType ).getObjectIDs();
        for( int i = 0; i < ids.length; i++ )
        {
            out.println( ids[i] );
        }
    }
}
