/*
 * Decodes URL-encoded text by calling java.net.URLDecoder's decode(String, String) method, which
 * the static initializer looks up once through reflection and keeps in shared static fields.
 * Callers either decode once or decode repeatedly until a pass leaves the text unchanged (ignoring
 * case), which undoes layered encoding or counts its layers. Most failures become an empty string
 * or zero instead of an exception.
 */
package com.sap.security.core.server.csi.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * URL decoding utility that calls java.net.URLDecoder through reflection.
 */
public final class URLDecoder{
 
    /**
     * Both reflection fields stay null if the lookup fails, so every later invoke fails and the
     * callers fall back to "".
     */
    static Class urlDecoderClass		= null ;
    static Method decodeMethod			= null ;
    final static String INVOKE_COMMAND_ATTR = "decode";
    final static String defaultDec = "UTF-8";
    
    public static String decode(String enc_string)  {
       try {
    	   return decode(enc_string, defaultDec); 
       }catch(Exception e) {
    	   return "";
       }
    }

    public static String decodeAll(String enc_string, String encoding)  {
    	 return decodeAll(enc_string, encoding, false); 
         
     }
    
/**
 * Loops until a pass changes nothing, so "%2541" gives "%41", then "A", then "A" again and returns
 * "A".
 */
public static String decodeAll(String enc_string, String encoding, boolean ignoreExceptions)  {
    	
    	try {
    		String decoded = null;
    		String decoded2 = enc_string;
    		int cnt = 0;
    		do {
    			
    		try {
					decoded = decoded2;
					decoded2 = decodeEx(decoded, encoding);
					cnt++;
				} catch (Exception ee) {
					// a failed step leaves decoded2 unchanged, which ends the loop
				}
    		} while(!decoded.equalsIgnoreCase(decoded2));
			return decoded;
    		
    	}catch(Exception e) {
    		return "";
    	}
     }
    
    /**
     * The count includes the final pass that changes nothing, so text with n layers reaches cnt =
     * n + 1; "%2541" with maxDepth 2 ends at cnt 3 and returns "".
     */
    public static String decode2Depth(String enc_string, String encoding, int maxDepth)  {
    	
    	try {
    		String decoded2 = enc_string;
    		String decoded = null;
    		int cnt = 0;
    		do {
    			decoded = decoded2;
    			decoded2 = decodeEx(decoded, encoding);
    			cnt++;
    		} while(!decoded.equalsIgnoreCase(decoded2) && cnt <= maxDepth+1);
			if(cnt > maxDepth) {
				return "";
			}
			return decoded;
    		
    	}catch(Exception e) {
    		return "";
    	}
     }
    
    /**
     * Returns the number of passes that changed the text, using UTF-8: "%2541" gives 2, and with
     * maxDepth 1 the loop stops at cnt 2 and gives 1.
     */
    public static int decodedDepth(String enc_string, int maxDepth)  {
    	
    	try {
    		String decoded2 = enc_string;
    		String decoded = null;
    		int cnt = 0;
    		do {
    			decoded = decoded2;
    			decoded2 = decode(decoded);
    			cnt++;
    		} while(!decoded.equalsIgnoreCase(decoded2) && cnt <= maxDepth);
    		
			    return cnt - 1;
    		
    	}catch(Exception e) {
    		return 0;
    	}
     }
    
    public static int decodedDepth(String enc_string)  {
    	return decodedDepth(enc_string, Integer.MAX_VALUE);
    }
    
    
    public static  String decode(String enc_string, String encoding) {
        try{
            Object obj = decodeMethod.invoke(urlDecoderClass,new Object[]{enc_string,encoding});
            return (String) obj ;
        }catch(Exception e){
        	return "";
        }
    }
    
    /**
     * Unlike decode, an exception raised inside URLDecoder, such as an unknown charset name or a
     * malformed escape, is rethrown with its message as UnsupportedEncodingException.
     */
    public static  String decodeEx(String enc_string, String encoding) throws UnsupportedEncodingException {
        try{
            Object obj = decodeMethod.invoke(urlDecoderClass,new Object[]{enc_string,encoding});
            return (String) obj ;
        }
        catch(InvocationTargetException ive)
        {
            throw new UnsupportedEncodingException(ive.getTargetException().getLocalizedMessage()) ;
        }
        catch(Exception e){
        	return "";
        }
    }
    
    
    static {
        // Runs once when the class loads; the null checks keep values that are already set.
        try {
            if( urlDecoderClass == null )
                urlDecoderClass = Class.forName("java.net.URLDecoder");
            if( decodeMethod == null )
            	decodeMethod = urlDecoderClass.getMethod(INVOKE_COMMAND_ATTR, new Class[]{classForName("java.lang.String"), classForName("java.lang.String")});
        }catch(ClassNotFoundException ex) {
            urlDecoderClass = null;
            decodeMethod = null;
         }catch(Exception ex) {
            urlDecoderClass = null;
            decodeMethod = null;
         }
    }
    
    
    
    /**
     * Turns the checked exception into an error so the call can sit inside an argument list.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }
}
