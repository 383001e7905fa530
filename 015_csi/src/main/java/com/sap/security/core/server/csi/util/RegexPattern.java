/*
 * Wraps java.util.regex.Pattern through reflection in the same way RegexMatcher wraps Matcher. A
 * static initializer caches the Pattern class and its compile, matches, matcher and split methods.
 * Instance methods invoke these on the compiled object held in PatternObject. compile returns null
 * for a pattern that fails, and matcher pairs the compiled object with a new RegexMatcher.
 */
package com.sap.security.core.server.csi.util;

import java.lang.reflect.Method;

public final class RegexPattern
{
    static Class _Pattern = null;
    static Method _compile = null;
    static Method _matches = null;
    static Method _matcher = null;
    static Method _split = null;
    
    final static String INVOKE_COMMAND_compile = "compile";
	final static String INVOKE_COMMAND_matcher = "matcher";
	final static String INVOKE_COMMAND_matches = "matches";
	final static String INVOKE_COMMAND_split = "split";
	/**
	 * These values equal those of java.util.regex.Pattern and are passed through unchanged. Each
	 * is a distinct bit, so adding them equals OR: CASE_INSENSITIVE+UNICODE_CASE is 0x42.
	 */
	final static public int UNIX_LINES = 0x01;
	final static public int CASE_INSENSITIVE = 0x02;
	final static public int COMMENTS = 0x04;
	final static public int MULTILINE = 0x08;
	final static public int DOTALL = 0x20;
	final static public int UNICODE_CASE = 0x40;
	final static public int CANON_EQ = 0x80;
	
	static Class stringClass;
	
	private Object PatternObject;
	private String pattern;
	private int flags;
	
	/**
	 * If the initializer failed, _compile is null and the call throws, so every pattern then
	 * compiles to null.
	 */
	private RegexPattern(String regex,int flags){
		try{
		pattern = regex;
		this.flags = flags;
		// An invalid regex leaves PatternObject null silently; compile() then returns null.
		PatternObject = _compile.invoke(_Pattern, new Object[] { regex, new Integer(flags) });
		}catch(Exception ex){
		}
	}

	public static RegexPattern compile(String regex){
		return compile(regex, 0);
	}
	
	/**
	 * Null when regex is no valid pattern.
	 */
	public static RegexPattern compile(String regex, int flags) {
		RegexPattern result = new RegexPattern(regex, flags);
		return result.PatternObject == null ? null : result;
	}
	
	public String pattern() {
	    return pattern;
	}
	
	public int flags(){
	   return flags;
	}
	
	public static boolean matches(String regex, String input) {
		try {
			// Static call, so the receiver passed to invoke is ignored. An invalid regex gives
			// false, the same as a non-match.
			return ((Boolean)_matches.invoke(_Pattern,new Object[]{regex,input})).booleanValue();
		} catch (Exception e) {
			return false;
		}
	}

	public RegexMatcher matcher(String input)
    {
		try {
			Object matcher = _matcher.invoke(PatternObject,new Object[]{input});
			RegexMatcher m = new RegexMatcher(this,input,matcher);
			return m;
		} catch (Exception e) {
			return null;
		}
    }

	public String[] split(String input){
		return split(input,0);
	}

	/**
	 * A limit of 0 drops trailing empty strings, as Pattern.split does; any failure gives null.
	 */
	public String[] split(String input, int limit){
		try {
			return (String[])_split.invoke(PatternObject,new Object[]{input,new Integer(limit)});
		}catch(Exception ex){
			return null;
		}
	}
	
	static Class loadClass(String className){
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	    
    // java.util.regex.Pattern is resolved reflectively; on failure _Pattern stays null
    static{
		try{
        if (_Pattern == null)
       	   _Pattern = Class.forName("java.util.regex.Pattern");
        // Only compile(String, int) is looked up; compile(String) above supplies flags 0.
        if (_compile == null)
           _compile = _Pattern.getMethod("compile",new Class[]{  stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass , int.class});
		if (_matches == null)
		   _matches = _Pattern.getMethod("matches",new Class[]{  stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass , Class.forName("java.lang.CharSequence") });
		if (_matcher == null)
		   _matcher = _Pattern.getMethod("matcher",new Class[]{ Class.forName("java.lang.CharSequence") });
		if (_split == null)
		   _split = _Pattern.getMethod("split",new Class[]{ Class.forName("java.lang.CharSequence"),int.class } );
		}catch(ClassNotFoundException ex){
		_Pattern = null;
		}catch(Exception ex){
		_Pattern = null;
		}
	}
}
