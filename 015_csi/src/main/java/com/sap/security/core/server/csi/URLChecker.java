/*
 * Decodes and normalizes a URL string, then treats it as valid when, in restrictive mode, it holds
 * no markup tag and it can be turned into a java.net.URL, adding a default scheme if none is
 * given. The constructor decodes and parses once. isValid runs the checks and caches the URL, and
 * getValidURL and getValidURLString both call isValid before they answer. The static helpers build
 * a throwaway checker and turn any exception into null or false.
 */
package com.sap.security.core.server.csi;

import com.sap.security.core.server.csi.util.RegexMatcher;
import com.sap.security.core.server.csi.util.RegexPattern;
import com.sap.security.core.server.csi.util.StringUtils;
import com.sap.security.core.server.csi.util.URI;
import com.sap.security.core.server.csi.util.URLDecoder;

import java.net.MalformedURLException;
import java.net.URL;

public final class URLChecker
{
	private URL _urlObject;
	private URI _uriObject;
	private String _uri;
	private String defaultProtocol = "http:";
	private final int rec_Encoding = 2;
	private String defaultEncoding = "utf-8";
	private boolean bRestrictEnc=true;
	
	URLChecker() {}

	/**
	 * The flag still holds its initial true here, because setRestrictive can only run on a built
	 * object, so decode2Depth with depth 2 applies and accepts at most one layer of encoding:
	 * "a%2520b" comes back empty and is rejected. _uriObject is parsed from the raw input, not
	 * from the decoded _uri.
	 */
	public URLChecker(String uri, String encoded) throws MalformedURLException
	{
	if (bRestrictEnc){
	    _uri = urlNormalize(URLDecoder.decode2Depth(uri,encoded,rec_Encoding));
		if (_uri.length() == 0)
		   throw new MalformedURLException("The URL is encode more than once!");
	}else{
	    _uri = urlNormalize(URLDecoder.decode(uri,encoded));
		if (_uri.length() == 0)
		   throw new MalformedURLException("The URL could not be encoded!");
	}
		try{
	    _uriObject = new URI(uri);
		}catch(Exception ex){
		   throw new MalformedURLException("The URI object could not be created!");
		}
	}

	public URLChecker(String uri) throws MalformedURLException
	{
		this(uri,"utf-8");
	}
	
	public static String urlNormalize(String url){
	return StringUtils.urlNormalize(url);
	}
	
	public Object normalize(){
		return _uriObject.normalize();
	}

 	public void setRestrictive(boolean chk){
	  bRestrictEnc = chk;
   }

	public void setDefaultProtocol(String proc)
	{
		if(proc.endsWith(":"))
			defaultProtocol = proc;
		else 
			defaultProtocol = proc+":";
	}

	public boolean isValid()
	{
		try 
		{
		  // in restrictive mode any markup tag in the decoded URL makes it invalid
		  if (bRestrictEnc){
			RegexMatcher mat = tagPattern.matcher(_uri);
			if(mat.find())
				return false;
          }
			// A URI with no scheme is rebuilt once with defaultProtocol in front and kept, so
			// later calls already see the scheme. Only MalformedURLException becomes false; other
			// exceptions propagate to the caller.
			if (_uriObject.getScheme() == null){
			  _uriObject = URI.create(defaultProtocol+_uriObject.toString());
			}
			_urlObject = _uriObject.toURL();
			return true;
		}
		catch (MalformedURLException eUrl) 
		{
			return false;
		}
	}

	public URL getValidURL()
	{
		if (isValid()){
			return _urlObject;
		}
		return null;
	}

	public String getValidURLString()
	{
		if (isValid()){
			return _uri;
		}
		return null;
	}

	public static String getValidURLString(String url)
	{
		try 
		{
			URLChecker val = new URLChecker(url);
			return val.getValidURLString();
		} 
		catch(Exception uex) 
		{
			return null;
		}
	}

	public static boolean isValidURL(String url)
	{
		try
		{
			URLChecker val = new URLChecker(url);
			return val.isValid();
		}
		catch(Exception uex)
		{
			return false;
		}
	}
	
	/**
	 * Groups: 2 is the scheme, 4 the authority, 5 the path, 7 the query and 9 the fragment.
	 */
	static final RegexPattern urlPattern = RegexPattern.compile("^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?");
	static final RegexPattern scriptPattern = RegexPattern.compile("<\\s*script[^>]*>(.*)<\\s*/script\\s*>");
	/**
	 * Matches any '<' that is later followed by '>', so "a<b>c" counts as a tag.
	 */
	static final RegexPattern tagPattern = RegexPattern.compile("<[^>]*>",RegexPattern.CASE_INSENSITIVE+RegexPattern.UNICODE_CASE);
}
