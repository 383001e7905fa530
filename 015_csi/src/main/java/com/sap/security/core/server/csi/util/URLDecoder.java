/*
 * Runs java.net.URLDecoder.decode through a reflectively cached Method and builds
 * repeated-decoding helpers on it. They decode until the text stops changing, with or without a
 * depth limit, or count how many passes change it. Each failure, including a bad escape, an
 * unknown charset or a failed lookup, becomes "" or 0.
 */
package com.sap.security.core.server.csi.util;

import java.lang.reflect.Method;

public final class URLDecoder
{
	static Class _URLDecoder = null;
	static Method _decode = null;
	
	static final String INVOKE_COMMAND_ATTR = "decode";
	static final String defaultDec = "utf-8";
	static Class stringClass;

	static{
		try{
		if(_URLDecoder == null)
			_URLDecoder = Class.forName("java.net.URLDecoder");
		if(_decode == null)
			_decode = _URLDecoder.getMethod("decode",new Class[]{ stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass , stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass });
		}catch(ClassNotFoundException ex){
		_URLDecoder = null;
		_decode = null;
		}catch(Exception ex){
		_URLDecoder = null;
		_decode = null;
		}
	}

	public static String decode(String s)
	{
		try {
			return decode(s,defaultDec);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * There is no pass limit. A bad escape such as "%zz" makes decode return "", which is then
	 * stable, so the result is "".
	 */
	public static String decodeAll(String s,String enc)  {
		try {
			String s1 = s;
			do {
				s = s1;
				s1 = decode(s, enc);
			} while (!s.equalsIgnoreCase(s1));
		return s;
		} catch (Exception e) {
			return "";
		}
	}

	// returns an empty string if the input needs more than maxDepth decoding passes
	public static String decode2Depth(String s,String enc,int maxDepth)  {
		try {
			// fDepth counts passes, including the last one, which changes nothing. With maxDepth
			// 2, "a%20b" stops after 2 passes and returns "a b", while "a%2520b" needs 3 passes
			// and yields "".
			int fDepth = 0;
			String s1 = s;
			String s2;
			do {
				s2 = s1;
				s1 = decode(s2, enc);
				fDepth++;
			} while (!s2.equalsIgnoreCase(s1) && fDepth<=maxDepth+1);
			if(fDepth>maxDepth)
				return "";
			return s2;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the number of passes that changed the text, at most maxDepth; "a%2520b" gives 2.
	 */
	public static int decodedDepth(String s,int maxDepth)  {
		try {
			int fDepth = 0;
			String s1 = s;
			String s2;
			do {
				s2 = s1;
				s1 = decode(s2);
				fDepth++;
			} while (!s2.equalsIgnoreCase(s1) && fDepth<=maxDepth);
		return fDepth-1;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int decodedDepth(String s)  {
		return decodedDepth(s,Integer.MAX_VALUE);
	}

	public static String decode(String s, String enc)
	{
		try {
			return (String)_decode.invoke(_URLDecoder,new Object[]{s,enc});
		} catch (Exception e) {
			return "";
		}	
	}

	static Class loadClass(String className){
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
