/*
 * Writes each message with a timestamp both to standard output and to a log file opened for
 * appending. Construction first renames any existing log file by adding the current millisecond
 * time.
 */
package com.sap.security.core.audit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class Audit  {
	
	private static final String fileName="sapum.auth";
	private static final String ending=".audit";
	private static PrintStream output=null;
	
	public Audit() {
		try {
			File f=new File(fileName+ending);
			if(f.exists()) {
				f.renameTo(new File(fileName+"."+System.currentTimeMillis()+ending));
			}
			output=new PrintStream(new FileOutputStream(fileName+ending,true));
		}catch(Exception e) {
			// If the file can't be opened, standard output is used instead, so each print then
			// shows the message twice.
			output=System.out;
			output.println("Exception opening additonal "+fileName+ending+" file "+e.getMessage());
		}
	}
	
	public synchronized void print(String message) {
		System.out.println("\n"+new Date()+"\n"+message);
		output.println("\n"+new Date()+"\n"+message);
	}

}
