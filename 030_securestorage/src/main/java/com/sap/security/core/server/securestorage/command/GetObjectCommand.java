/*
 * Shell command that reads one object of a client through retrieveObject and prints its class and
 * its string form.
 */
package com.sap.security.core.server.securestorage.command;

import com.sap.security.core.server.securestorage.SecureStorageRuntimeInterface;

import java.io.PrintStream;
import java.util.List;

/**
 * GET_OBJECT [-w] client id: shows an object of the client, decrypted.
 */
public class GetObjectCommand extends SecureStorageCommand
{
    public GetObjectCommand( SecureStorageRuntimeInterface runtime )
    {
        super( runtime, "GET_OBJECT", "client id   shows the object (decrypted)", 2 );
    }

    void run( List<String> args, int clientType, PrintStream out ) throws Exception
    {
        Object obj = client( args.get( 0 ), clientType ).retrieveObject( args.get( 1 ) );
        // A null object prints "null" as its type; otherwise the value's toString is written to
        // the shell output as it is.
        out.println( args.get( 1 ) + " (" + ( obj == null ? "null" : obj.getClass().getName() ) + "): " + obj );
    }
}
