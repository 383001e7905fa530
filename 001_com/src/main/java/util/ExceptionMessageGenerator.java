/*
 * Walks directory trees and writes a Java message class next to each file whose name ends in
 * "Message.properties". main creates one generator per argument, or one for ".", and the
 * constructor starts the recursive walk at once. Each properties file supplies the package, a
 * prefix and the "ID" keys that become message constants.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;

/**
 *  <p>This class generates an exception message class for every exception message property file.
 *  The generated class contains exception templates for every message.</p>
 */
public class ExceptionMessageGenerator{

	protected ExceptionMessageGenerator(String startDir){
		File dir = new File(startDir);
		generate(dir);
	}

	private void generate(File dir){
		if (!dir.isDirectory()){
			System.err.println("No such directory:"+dir.getAbsolutePath());
			return;
		}
		// Subdirectories are recursed into in listing order; other files not ending in
		// "Message.properties" are ignored.
		String[] dirContent = dir.list();
		for (int i=0; i < dirContent.length; i++){
			File f = new File(dir, dirContent[i]);
			if (f.isDirectory()){
				generate(f);
			}else if(dirContent[i].endsWith("Message.properties")){
				// generate class
				String className = dirContent[i].substring(0,dirContent[i].length()-"Message.properties".length())+"Message";
				String filename = className+".java";
				System.out.println("Generating:" + filename);
				try{
					Properties p = new Properties();
					p.load(new FileInputStream(f));
					File outputFile = new File(dir, filename);
					PrintStream pw = new PrintStream (new FileOutputStream(outputFile));
					pw.println ( "package " + p.getProperty("package") + ";\n");
					pw.println ( "import com.sap.security.core.server.util0.IDMessage;");
					pw.println ( "public class " + className+ " extends IDMessage {");
					pw.println( "public static final String BUNDLE = " + className + ".class.getName();");
					pw.println( "public static final String PREFIX_IN_BUNDLE = \"" + p.getProperty("prefix") + "\";" );
					pw.println( "public static final String PREFIX_IN_OUTPUT = PREFIX_IN_BUNDLE;" );
					// Properties is hash based, so constants appear in hash order, not file order.
					for (Iterator keyIterator = p.keySet().iterator(); keyIterator.hasNext();){
						String key = (String)keyIterator.next();
						if ( key.startsWith( "ID") ) {

							pw.println ( "/**" );
							pw.println ( "* " + p.getProperty(key) );
							pw.println ( "**/" );

							// find number of '{'s to determine number of template strings (n)
							int bracketCounter = 0;
							// Each search starts just after the previous '{', so "Value {0} not in
							// {1}" counts 2 and produces a Msg2 constant.
							for (int index = -1; ( p.getProperty(key).indexOf ("{",index+1) ) != -1; index = p.getProperty(key).indexOf ("{",index+1) ){
								bracketCounter++;
							}
							// The ID is the text between "ID" and the first underscore: key
							// "ID0042_BAD" gives "0042". A key without an underscore makes
							// substring throw, which ends this file in the catch below.
							String ID = key.substring(2, key.indexOf("_") );
							pw.println ( "\tpublic static final Msg"+bracketCounter+" " + key + " = new Msg"+bracketCounter+"(\""+ ID + "\",\""+p.getProperty(key) +"\"," + className +".class);\n");
						}
					}
					pw.println ( "\tpublic " + className + "(BaseMsg baseMsg, Object[] args) {");
					pw.println ( "\t\tsuper(baseMsg, args, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);");
					pw.println ( "\t}" );
					pw.println("}");
				}catch(Exception ex){
					// A failure for one file is reported and the walk continues with the next
					// entry.
					System.err.println("Error during generation of " + filename + ":" + ex.getMessage());
				}
			}
		}
	}

	/**
	 *  Starts generator. If no parameter is specified, the current directory is
	 *  used as the start directory.
	 *
	 * @param  args    array with directories
	 * @throws  Exception
	 */
	 public static void main (String args[]) throws Exception{
		String startDir  = ".";

		// Each argument is processed as its own start directory; no arguments falls back to ".".
		if (args.length != 0) {
			for (int i=0; i<args.length; i++){
				new ExceptionMessageGenerator(args[i]);
			}
			return;
		}
		new ExceptionMessageGenerator(startDir);
	}
}
