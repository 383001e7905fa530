package com.sap.security.core.ws.wss;

/**
 * Class representing the messages of NoSecurityHeaderException.
 */

public class NoSecurityHeaderExceptionMessage extends com.sap.security.core.server.util0.IDMessage  {

   /** Name of the corresponding resource bundle. */
   public static final String BUNDLE = (NoSecurityHeaderExceptionMessage.messageClass == null ? (NoSecurityHeaderExceptionMessage.messageClass = classForName("com.sap.security.core.ws.wss.NoSecurityHeaderExceptionMessage")) : NoSecurityHeaderExceptionMessage.messageClass).getName();
   /**
    * The default prefix that is looked up in the resource bundle for every message to construct
    * each message's name.
    */
   public static final String PREFIX_IN_BUNDLE = "_WSSEC";
   /**
    * The default prefix that is used to construct the name of every message (but not expert mode messages).
    */
   public static final String PREFIX_IN_OUTPUT = "_WSSEC";

   /**
    * A descriptor for the PARSING_ERROR.
    */
   public static final com.sap.security.core.server.util0.IDMessage.Msg3 ID0500_PARSING_ERROR = new com.sap.security.core.server.util0.IDMessage.Msg3("0500", "An error occurred during parsing the security header. The error was {0} {1}. The wsse:Security header was {2}.", (NoSecurityHeaderExceptionMessage.messageClass == null ? (NoSecurityHeaderExceptionMessage.messageClass = classForName("com.sap.security.core.ws.wss.NoSecurityHeaderExceptionMessage")) : NoSecurityHeaderExceptionMessage.messageClass));
   
   /**
    * A descriptor for the NO_SECURITY_HEADER.
    */
   public static final com.sap.security.core.server.util0.IDMessage.Msg1 ID0100_NO_SECURITY_HEADER = new com.sap.security.core.server.util0.IDMessage.Msg1("0100", "No wsse:Security header has been defined for role {0}. Please verify the policy configuration.", (NoSecurityHeaderExceptionMessage.messageClass == null ? (NoSecurityHeaderExceptionMessage.messageClass = classForName("com.sap.security.core.ws.wss.NoSecurityHeaderExceptionMessage")) : NoSecurityHeaderExceptionMessage.messageClass));

      /**
       * Has no initializer on purpose. It is declared after the fields that fill it, and an
       * explicit "= null" would reset it during class initialization, forcing another lookup.
       */
      static Class messageClass;

   /**
    * Creates a new NoSecurityHeaderExceptionMessage.
    * @param baseMsg the basic message used for creating the correct error
    * @param args propery value substitution parameters
    */
    public NoSecurityHeaderExceptionMessage( com.sap.security.core.server.util0.IDMessage.BaseMsg baseMsg, Object[] args ) {
        // The bundle name is this class's own name, and "_WSSEC" is the prefix both for bundle
        // lookup and for output.
        super( baseMsg, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
    }

    /**
     * Loads a class by name, reporting a missing class as NoClassDefFoundError.
     */
    static Class classForName(String s) {
     try {
      return Class.forName(s);
     } catch (ClassNotFoundException e) {
      // Wrapped as an unchecked Error because static field initializers, which call this, cannot
      // throw checked exceptions.
      throw new NoClassDefFoundError(e.getMessage());
     }
    }

}
