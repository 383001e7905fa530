/*
 * Checks from the command line whether the user management properties can open authschemes.xml,
 * printing the configuration directory used and whether a stream came back.
 */
package com.sap.security.core.test;

import com.sap.security.api.UMFactory;

import java.io.InputStream;

public class PCDTest
{

	public static void main(String[] args)
	{
		// A path given with -D is kept; otherwise the working directory is used.
		if(System.getProperty("ume.cfg.path") == null)
		{
			System.setProperty("ume.cfg.path", System.getProperty("user.dir"));
		}

		System.out.println("DIR = " + System.getProperty("ume.cfg.path"));
		InputStream s = UMFactory.getProperties().getInputStream("authschemes.xml");

		if(s!= null)
		{
			System.out.println("Got stream authschemes.xml");
		}
		else
		{
			System.out.println("Error: no stream");
		}
	}
}
