/*
 * Holds one FilteringSecurityManager, built when this class is initialised, and returns it on
 * every request. If construction throws, an error line is printed and a RuntimeException carrying
 * only the message is thrown. The class then fails to initialise, and later uses of it fail as
 * well.
 */
package com.sap.security.core.codesecurity.securitymanager;

public class SecurityManagerFactory {


	private SecurityManagerFactory() {}

	private static SecurityManager secman = null;

   static Class securityManagerFactoryClass;

	static {
		try {
			secman = new FilteringSecurityManager();
		} catch (Exception e) {
	        System.err.println(new StringBuffer().append((securityManagerFactoryClass == null ? (securityManagerFactoryClass = classForName("com.sap.security.core.codesecurity.securitymanager.SecurityManagerFactory")) : securityManagerFactoryClass).getName()).append(": unable to create security manager").toString());
			throw new RuntimeException( e.getMessage() );
		}
	}

	public static SecurityManager getSecurityManager() {
		// Returns the same instance on every call.
		return secman;
	}

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }  catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
   }

}
