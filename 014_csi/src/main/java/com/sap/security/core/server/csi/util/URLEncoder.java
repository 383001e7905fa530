/*
 * Encodes strings for URLs by calling java.net.URLEncoder.encode(String, String) through
 * reflection. The static initializer looks up the class and method once. If that lookup fails,
 * both fields are null and every encode call throws UnsupportedEncodingException. Failures inside
 * the invoked method are reported as the same exception.
 */
package com.sap.security.core.server.csi.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * URL encoding utility that calls java.net.URLEncoder through reflection, the counterpart of
 * URLDecoder.
 */
public final class URLEncoder{

    static Class urlEncoderClass		= null ;
    static Method encodeMethod			= null ;
    final static String INVOKE_COMMAND_ATTR = "encode";

    public static  String encode(String dec_string, String encoding) throws UnsupportedEncodingException {
        if (encodeMethod == null)
            throw new UnsupportedEncodingException("java.net.URLEncoder is not available");
        try{
            // encode is static, so invoke ignores its first argument; the Object array carries the
            // text and the encoding name.
            Object obj = encodeMethod.invoke(urlEncoderClass,new Object[]{dec_string,encoding});
            return (String) obj ;
        }
        catch(InvocationTargetException ive)
        {
            // An unknown encoding or a null input inside java.net.URLEncoder.
            throw new UnsupportedEncodingException(ive.getTargetException().getLocalizedMessage()) ;
        }
        catch(IllegalAccessException e){
            throw new UnsupportedEncodingException(e.getLocalizedMessage()) ;
        }
    }

    static {
        try {
            if( urlEncoderClass == null )
                urlEncoderClass = Class.forName("java.net.URLEncoder");
            if( encodeMethod == null )
            	encodeMethod = urlEncoderClass.getMethod(INVOKE_COMMAND_ATTR, new Class[]{String.class, String.class});
        }catch(Exception ex) {
            // Both are cleared together, so encode's check of encodeMethod alone is enough to
            // detect that the lookup failed.
            urlEncoderClass = null;
            encodeMethod = null;
         }
    }
}
