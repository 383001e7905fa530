/*
 * Defines the fixed messages of the secure storage, each with a four-digit key and a default text
 * whose placeholders {0}, {1}, {2} take, in order, the arguments passed to create. The constants
 * are built once by message() with no arguments; create() makes a new message on the same base and
 * leaves the constant unchanged, so the constants can be shared. Every message names this class as
 * its bundle and uses the same prefix for bundle lookup and output.
 */
package com.sap.security.core.server.securestorage;

import com.sap.security.core.server.util0.IDMessage;

/**
 * Messages of the secure storage. Each constant is the message without arguments; create(...)
 * gives the message with its arguments, to be logged or put into an exception.
 */
public class SecureStorageImplMessage extends IDMessage
{
    private static final long serialVersionUID = 3914271803457722160L;

    /**
     * The class name serves as the bundle name given to each message.
     */
    public static final String BUNDLE = SecureStorageImplMessage.class.getName();

    /**
     * The same prefix is used for lookup in the bundle and in the output.
     */
    public static final String PREFIX_IN_BUNDLE = "tc/sec/securestorage_";

    public static final String PREFIX_IN_OUTPUT = "tc/sec/securestorage_";

    public static final SecureStorageImplMessage ID0301_OBJECT_EXISTS = message( "0301",
        "Object \"{0}\" exists already in the secure storage of client \"{1}\"" );

    public static final SecureStorageImplMessage ID0302_OBJECT_NOT_FOUND = message( "0302",
        "Object \"{0}\" does not exist in the secure storage of client \"{1}\"" );

    /**
     * For example storeObjectWithoutCommit calls ID0303_ERROR_STORE.create( id, clientName,
     * e.getMessage() ), filling {0} with the id, {1} with the client name and {2} with the cause.
     */
    public static final SecureStorageImplMessage ID0303_ERROR_STORE = message( "0303",
        "Object \"{0}\" could not be stored for client \"{1}\": {2}" );

    public static final SecureStorageImplMessage ID0304_ERROR_RETRIEVE = message( "0304",
        "Object \"{0}\" could not be read for client \"{1}\": {2}" );

    public static final SecureStorageImplMessage ID0305_ERROR_DELETE = message( "0305",
        "Object \"{0}\" could not be deleted for client \"{1}\": {2}" );

    public static final SecureStorageImplMessage ID0306_ERROR_MODIFY = message( "0306",
        "Object \"{0}\" could not be changed for client \"{1}\": {2}" );

    public static final SecureStorageImplMessage ID0307_ERROR_ENCRYPT = message( "0307",
        "An object could not be encrypted for client \"{0}\": {1}" );

    public static final SecureStorageImplMessage ID0308_ERROR_DECRYPT = message( "0308",
        "An object could not be decrypted for client \"{0}\": {1}" );

    public static final SecureStorageImplMessage ID0309_ERROR_OPEN_LOCATION = message( "0309",
        "The storage location \"{0}\" could not be opened: {1}" );

    public static final SecureStorageImplMessage ID0310_ERROR_COMMIT = message( "0310",
        "The changes of client \"{0}\" could not be committed: {1}" );

    public static final SecureStorageImplMessage ID0311_CLIENT_NOT_FOUND = message( "0311",
        "Client \"{0}\" does not exist in the secure storage" );

    /**
     * Takes a single argument; setNewKey passes the client name and the cause joined with ": ".
     */
    public static final SecureStorageImplMessage ID0321_ERROR_CREATE_SECRET_KEY = message( "0321",
        "The secret key of the secure storage could not be created ({0})" );

    /**
     * Used by both check methods of the administrator context, with the root name or root and
     * sub-configuration joined by "/" as {0}.
     */
    public static final SecureStorageImplMessage ID0322_ERROR_CHECK_CONFIGURATION = message( "0322",
        "The configuration \"{0}\" of the secure storage could not be checked: {1}" );

    public SecureStorageImplMessage( BaseMsg baseMsg, Object[] arguments )
    {
        super( baseMsg, arguments, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT );
    }

    private static SecureStorageImplMessage message( String key, String defaultText )
    {
        // Only for the constants above: the key, the default text and this class form the base
        // message, paired with an empty argument array.
        return new SecureStorageImplMessage(
            new Msg0( key, defaultText, SecureStorageImplMessage.class ), new Object[0] );
    }

    /**
     * This message with the given arguments.
     */
    public SecureStorageImplMessage create( Object... arguments )
    {
        // Shares the constant's base message and pairs it with the new arguments; the constant
        // keeps its empty arguments.
        return new SecureStorageImplMessage( getBaseMsg(), arguments );
    }
}
