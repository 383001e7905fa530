package com.sap.security.core.server.securestorage.command;

import com.sap.security.core.server.securestorage.SecureStorageRuntimeInterface;

import java.io.PrintStream;
import java.util.List;

/**
 * GENERATE_SECRET_KEY [-w] client: gives the client a new secret key for the objects it stores
 * from now on (RE_ENCRYPT moves the stored ones to it).
 */
public class GenerateSecretKeyCommand extends SecureStorageCommand
{
    public GenerateSecretKeyCommand( SecureStorageRuntimeInterface runtime )
    {
        super( runtime, "GENERATE_SECRET_KEY", "client   makes a new secret key for the client", 1 );
    }

    void run( List<String> args, int clientType, PrintStream out ) throws Exception
    {
        // Only the first argument is used. Objects already stored stay under their old key until
        // RE_ENCRYPT runs.
        client( args.get( 0 ), clientType ).generateNewKey();
        out.println( "new secret key generated for " + args.get( 0 ) );
    }
}
