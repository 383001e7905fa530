/*
 * Base of the secure storage shell commands. exec copies the parameters, removes a "-w" option to
 * pick the client type, and shows the help when too few arguments remain or "-?" appears.
 * Otherwise it hands the remaining arguments to the subclass's run, turning any exception into a
 * single "failed" line. client() resolves a client name and type through the runtime's
 * administrator context.
 */
package com.sap.security.core.server.securestorage.command;

import com.sap.engine.interfaces.shell.Command;
import com.sap.security.core.server.securestorage.SecureStorageRuntimeInterface;
import com.sap.security.core.server.securestorage.SecureStorageServiceFrame;
import com.sap.security.core.server.securestorage.remote.RemoteSecureStorageClientContextInterface;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Common part of the shell commands of the secure storage: the options "-w" (the client is a
 * web application, not a service), the usage text and the error output.
 */
abstract class SecureStorageCommand implements Command
{
    protected final SecureStorageRuntimeInterface runtime;

    private final String name;

    private final String usage;

    /**
     * Counted after "-w" has been removed; a command with 0 never fails this check.
     */
    private final int arguments;

    /**
     * @param arguments how many arguments (besides the options) the command takes at least
     */
    SecureStorageCommand( SecureStorageRuntimeInterface runtime, String name, String usage, int arguments )
    {
        this.runtime = runtime;
        this.name = name;
        this.usage = usage;
        this.arguments = arguments;
    }

    public String getName()
    {
        return name;
    }

    public String getGroup()
    {
        return "securestorage";
    }

    public String getHelpMessage()
    {
        // For example, GET_KEYS gives "Usage: GET_KEYS [-w] client   lists the ids of the client's
        // objects", followed by the option line.
        return "Usage: " + name + " [-w] " + usage + "\n  -w  the client is a web application (default: a service)";
    }

    public void exec( InputStream input, OutputStream output, String[] params )
    {
        PrintStream out = new PrintStream( output, true );
        // Arrays.asList is fixed-size and its remove would throw, so the parameters are copied
        // into an ArrayList first.
        List<String> args = new ArrayList<String>( Arrays.asList( params ) );
        // remove(Object) drops only the first "-w"; for example, ["-w", "app"] leaves ["app"] with
        // the web application type, while a second "-w" would remain as an argument.
        int clientType = args.remove( "-w" ) ? SecureStorageServiceFrame.CLIENT_TYPE_WEB_APPLICATION
                                              : SecureStorageServiceFrame.CLIENT_TYPE_SERVICE;
        // A "-?" anywhere shows the help, even when enough arguments are given.
        if( args.size() < arguments || args.contains( "-?" ) )
        {
            out.println( getHelpMessage() );
            return;
        }
        try
        {
            run( args, clientType, out );
        }
        catch( Exception e )
        {
            // Only the message is printed, with no stack trace; an exception without a message
            // prints "null".
            out.println( name + " failed: " + e.getMessage() );
        }
        out.flush();
    }

    abstract void run( List<String> args, int clientType, PrintStream out ) throws Exception;

    RemoteSecureStorageClientContextInterface client( String clientName, int clientType ) throws Exception
    {
        // The administrator interface declares that a missing client is created, so a mistyped
        // name yields a new, empty client rather than an error.
        return runtime.getSecureStorageAdministratorContext().getClientContext( clientName, clientType );
    }
}
