package com.sap.security.core.server.securestorage.command;

import com.sap.security.core.server.securestorage.SecureStorageRuntimeInterface;

import java.io.PrintStream;
import java.util.List;

/**
 * ADD_STRING_ENTRY [-w] client id value: stores a string as a new object of the client.
 */
public class AddStringEntryCommand extends SecureStorageCommand
{
    public AddStringEntryCommand( SecureStorageRuntimeInterface runtime )
    {
        super( runtime, "ADD_STRING_ENTRY", "client id value   stores the string under id", 3 );
    }

    void run( List<String> args, int clientType, PrintStream out ) throws Exception
    {
        // storeObject takes the value first and the id second. Arguments after the third are
        // ignored.
        client( args.get( 0 ), clientType ).storeObject( args.get( 2 ), args.get( 1 ) );
        out.println( args.get( 1 ) + " stored for " + args.get( 0 ) );
    }
}
