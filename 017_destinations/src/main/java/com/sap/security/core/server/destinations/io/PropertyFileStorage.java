/*
 * Keeps each destination as a plain properties file, named after the destination, inside one fixed
 * directory that init creates if absent. get, add and update read or write it through Properties
 * load and store, remove deletes the file, and list returns the directory's entry names. Every
 * name-based call first goes through resolve. Nothing is encrypted, so isStoredEncrypted answers
 * false for every name.
 */
package com.sap.security.core.server.destinations.io;

import com.sap.engine.frame.ApplicationServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Stores each destination as a properties file in a fixed local directory.
 */
public class PropertyFileStorage implements StorageInterface {
	
	private final String storageDirectory = "c:\\temp\\sm59";
	
	public void init(ApplicationServiceContext ctx, Properties initProperties) {
		File storageDirFile = new File(storageDirectory);
		if (!storageDirFile.exists()) {
			storageDirFile.mkdirs();
		}
	}
	
	public String[] list() throws IOException {
		File storageDirFile = new File(storageDirectory);
		// File.list yields null rather than an empty array when the directory is missing or
		// unreadable.
		return storageDirFile.list();
	}

	public Properties get(String name) throws IOException {
		Properties properties = new Properties();		
		FileInputStream fis = new FileInputStream(resolve(name));
		properties.load(fis);
		fis.close();
		return properties;
	}

	public void add(String name, Properties properties) throws IOException {
		FileOutputStream fos = new FileOutputStream(resolve(name));
		properties.store(fos,name);
		fos.close();
	}

	public void update(String name, Properties properties)  throws IOException {
		File file = resolve(name);
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fos = new FileOutputStream(file);
		properties.store(fos,name);
		fos.close();
	}

	public void remove(String name) throws IOException  {
		File file = resolve(name);
		file.delete();
	}

	/**
	 * Compares canonical paths. A name climbing out with .. lands outside base and fails the
	 * prefix test, a name resolving to base itself fails the length test, and the separator check
	 * rejects a sibling directory whose name merely starts with the same text. A null name is
	 * rejected too.
	 */
	private File resolve(String name) throws IOException {
		String base = new File(storageDirectory).getCanonicalPath();
		File file = new File(storageDirectory+"\\"+name).getCanonicalFile();
		String path = file.getPath();
		if (name == null || !path.startsWith(base) || path.length() <= base.length()
				|| (path.charAt(base.length()) != File.separatorChar && path.charAt(base.length()) != '\\')) {
			throw new IOException("Invalid destination name: " + name);
		}
		return file;
	}
	
	public boolean isStoredEncrypted(String destinationName) {
		return false;
	}  
}
