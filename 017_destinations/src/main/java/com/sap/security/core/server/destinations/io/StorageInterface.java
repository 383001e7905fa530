/*
 * Contract for a destination store keyed by name: call init first with the service context and
 * settings, then list names, read, create, overwrite or delete a destination's Properties, and ask
 * whether a given destination is kept encrypted.
 */
package com.sap.security.core.server.destinations.io;

import com.sap.engine.frame.ApplicationServiceContext;

import java.io.IOException;
import java.util.Properties;

public interface StorageInterface {
		
	public void init(ApplicationServiceContext ctx, Properties initProperties);
	
	public String[] list() throws IOException;
	
	public Properties get(String name) throws IOException;
	
	public void add(String name, Properties properties) throws IOException;
	
	public void update(String name, Properties properties) throws IOException;
	
	public void remove(String name) throws IOException;
	
    public boolean isStoredEncrypted(String destinationName);
}
