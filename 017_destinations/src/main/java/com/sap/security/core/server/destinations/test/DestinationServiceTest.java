package com.sap.security.core.server.destinations.test;

import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.HTTPDestination;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

public class DestinationServiceTest {
    
    /**
     * This is the main method, which couldl be used for testing
     * purposes.
     */
    public static void main(String[] args) throws Exception {
        // propertyfile to connect to the destination service via JNDI...
        String propertiesfile = "/com/sap/security/core/server/destinations/configuration/test.properties";
        // load the properties from the file...
        Properties properties = new Properties();
        // The class is used only to locate the properties file on the classpath.
        InputStream is = (destinationManagerPanelClass == null ? (destinationManagerPanelClass = loadClass("com.sap.security.core.server.destinations.gui.DestinationManagerPanel")) : destinationManagerPanelClass).getResourceAsStream(propertiesfile);
        if (is == null) {
            System.out.print("No configuration file " + propertiesfile + " found in classpath");
            return;
        }
        // try to read the file...
        try {
            properties.load(is);
        } catch (Exception ex) {
            System.out.println("Error loading configuration:" + ex.getMessage());
            return;
        }
        // create a remote naming context...
        Context ctx  = null;
        // The remote naming context is built from the loaded properties.
        ctx = new InitialContext(properties);
        // get the object from the naming context
        Object obj = ctx.lookup("destinations");
        System.out.println(obj);
        // cast it to the destination service interface
        DestinationService destination = (DestinationService)obj;
        // get the destination types
        destination.getDestinationTypes();
        // get the keystore views the user is authorized for...
        System.out.println(destination.getKeystoreViews());
        destination.createDestination("JCO");
        // The loop runs once; raise the bound to time several store operations.
        for (int i = 0; i<1; i++) {
            long t = System.currentTimeMillis();
            HTTPDestination httpDestination = (HTTPDestination)destination.createDestination("HTTP");
            ((Destination)httpDestination).setName("abc-"+System.currentTimeMillis());
            httpDestination.setUsernamePassword("testuser", "<password>");
            httpDestination.setUrl("http://destination-test.example");
            System.out.println(((Destination)httpDestination).getDestinationProperties());
            // Each pass stores a new HTTP destination and then prints how many milliseconds the
            // creation and storing took.
            destination.storeDestination("HTTP", httpDestination);
            System.out.println(System.currentTimeMillis()-t);
        }
        // print them out...
        System.out.println("Destination types:");
        List dstTypesList = destination.getDestinationTypes();
        Iterator dstIterator = dstTypesList.iterator();
        while (dstIterator.hasNext()) {
            String type = (String)dstIterator.next();
            System.out.println("\t" + type);
            // get the destination names...
            List dstNamesList = destination.getDestinationNames(type);
            Iterator dstNamesIterator = dstNamesList.iterator();
            while (dstNamesIterator.hasNext()) {
                String name = (String)dstNamesIterator.next();
                System.out.println("\t\t" + name);
                // getDestination is called for every name, so this does one remote lookup per
                // stored destination.
                System.out.println("\t\t\t" + destination.getDestination(type, name).getDestinationProperties());
            }
        }
    } 
    
    
    /* resolves a class by name for the cached class reference */
	static Class loadClass (String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	} /*loadClass()*/
	
	static Class destinationManagerPanelClass;

}
