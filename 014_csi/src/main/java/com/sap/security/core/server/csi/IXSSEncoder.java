package com.sap.security.core.server.csi;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Encodes character(s) for prevention of XSS attack.
 */
public interface IXSSEncoder {
    /**
     * Type to encode in HTML encoding.
     */
    final static char ENCODE_HTML       = 0;
    /**
     * Type to encode in XML encoding.
     */
    final static char ENCODE_XML        = 0;
    /**
     * Type to encode in JavaScript encoding.
     */
    final static char ENCODE_JAVASCRIPT = 1;
    /**
     * Type to encode in URL encoding.
     */
    final static char ENCODE_URL        = 2;
    /**
     * Type to encode in CSS encoding.
     */
    final static char ENCODE_CSS        = 3;

    /**
     * Encode all characters above 0xFF if true (system property "server" is not set)
     */
    final static boolean encodeAllAbove0xFF = (System.getProperty("server") == null);

    
    /**
     * Encode String str.
     * @param str The content which needs to be encoded
     * @param type Type of encoding (ENCODE_HTML, ENCODE_XML, ENCODE_JAVASCRIPT, ENCODE_URL, ENCODE_CSS)
     * @return String The encoded string instance
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     */
    String encode(String str, char type) throws UnsupportedEncodingException;
    
    /**
     * Encode String str. It encodes
     * a string in HTML encoding. This is equivalent to encode(str, ENCODE_HTML);
     * @param str The content which needs to be encoded
     * @return String The encoded HTML string instance
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     */
    String encodeHTML(String str) throws UnsupportedEncodingException;
    
    /**
     * Encode String str. It encodes
     * a string in XML encoding. This is equivalent to encode(str, ENCODE_XML);
     * @param str The content which needs to be encoded
     * @return String The encoded XML string instance
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     */
    String encodeXML(String str) throws UnsupportedEncodingException;
    
    /**
     * Encode String str. It encodes
     * a string in URL encoding. This is equivalent to encode(str, ENCODE_URL);
     * @param str The content which needs to be encoded
     * @return String The encoded URL string instance
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     */
    String encodeURL(String str) throws UnsupportedEncodingException;
    
    /**
     * Encode String str. It encodes
     * a string in JavaScript encoding. This is equivalent to encode(str, ENCODE_JAVASCRIPT);
     * @param str The content which needs to be encoded
     * @return String The encoded JavaScript string instance
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     */
    String encodeJavaScript(String str) throws UnsupportedEncodingException;
    
    /**
     * Encode String str. It encodes
     * a string in CSS encoding. This is equivalent to encode(str, ENCODE_CSS);
     * @param str The content which needs to be encoded
     * @return String The encoded CSS string instance
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     */
    String encodeCSS(String str) throws UnsupportedEncodingException;

    /**
     * Encode String str into the Writer instance.
     * @param w The Writer to be assigned to the encoded string
     * @param str The content which needs to be encoded
     * @param type Type of encoding (ENCODE_HTML, ENCODE_XML, ENCODE_JAVASCRIPT, ENCODE_URL, ENCODE_CSS)
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     * @throws IOException The IOException from the writer instance
     */
    void writeEncoded(Writer w, String str, char type) throws UnsupportedEncodingException, IOException;
    
    /**
     * Encode String str into the Writer instance.
     * It encodes a string in HTML encoding. This is equivalent to writeEncoded(Writer, str, ENCODE_HTML);
     * @param w The Writer to be assigned to the encoded string
     * @param str The content which needs to be encoded
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     * @throws IOException The IOException from the writer instance
     */
    void writeEncodedHTML(Writer w, String str) throws UnsupportedEncodingException, IOException;
    
    /**
     * Encode String str into the Writer instance.
     * It encodes a string in XML encoding. This is equivalent to writeEncoded(Writer, str, ENCODE_XML);
     * @param w The Writer to be assigned to the encoded string
     * @param str The content which needs to be encoded
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     * @throws IOException The IOException from the writer instance
     */
    void writeEncodedXML(Writer w, String str) throws UnsupportedEncodingException, IOException;
    
    /**
     * Encode String str into the Writer instance.
     * It encodes a string in URL encoding. This is equivalent to writeEncoded(Writer, str, ENCODE_URL);
     * @param w The Writer to be assigned to the encoded string
     * @param str The content which needs to be encoded
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     * @throws IOException The IOException from the writer instance
     */
     void writeEncodedURL(Writer w, String str) throws UnsupportedEncodingException, IOException;
    
    /**
     * Encode String str into the Writer instance.
     * It encodes a string in JavaScript encoding. This is equivalent to writeEncoded(Writer, str, ENCODE_JAVASCRIPT);
     * @param w The Writer to be assigned to the encoded string
     * @param str The content which needs to be encoded
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     * @throws IOException The IOException from the writer instance
     */
    void writeEncodedJavaScript(Writer w, String str) throws UnsupportedEncodingException, IOException;
    
    /**
     * Encode String str into the Writer instance.
     * It encodes a string in CSS encoding. This is equivalent to writeEncoded(Writer, str, ENCODE_CSS);
     * @param w The Writer to be assigned to the encoded string
     * @param str The content which needs to be encoded
     * @throws UnsupportedEncodingException if user defined provider of the encoder throws this exception
     * @throws IOException The IOException from the writer instance
     */
    void writeEncodedCSS(Writer w, String str) throws UnsupportedEncodingException, IOException;

}
