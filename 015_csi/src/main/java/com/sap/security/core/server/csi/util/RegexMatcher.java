/*
 * Wraps a java.util.regex.Matcher that is reached only through reflection. The static initializer
 * looks up the Matcher class and its methods once and caches them in shared Method fields. Each
 * instance method invokes a cached Method on the matcher object that RegexPattern.matcher handed
 * in, and turns any exception into a default result of null, 0 or false.
 */
package com.sap.security.core.server.csi.util;

import java.lang.reflect.Method;

public final class RegexMatcher
{
    /**
     * These fields are shared by all instances and filled only by the static initializer. A null
     * Method makes every call that uses it throw inside the try, so that call returns its default.
     */
    static Class _Matcher = null;
    static Method _appendReplacement = null;
    static Method _appendTail = null;
    static Method _end = null;
    static Method _end2 = null;
    static Method _find = null;
    static Method _find2 = null;
    static Method _group = null;
    static Method _group2 = null;
    static Method _groupCount = null;
    static Method _lookingAt = null;
    static Method _matches = null;
    static Method _pattern = null;
    static Method _replaceAll = null;
    static Method _replaceFirst = null;
    static Method _reset = null;
    static Method _reset2 = null;
    static Method _start = null;
    static Method _start2 = null;
    final static String INVOKE_COMMAND_matches = "matches";
    final static String INVOKE_COMMAND_pattern = "pattern";
    final static String INVOKE_COMMAND_reset = "reset";
    final static String INVOKE_COMMAND_start = "start";
    final static String INVOKE_COMMAND_end = "end";
    final static String INVOKE_COMMAND_group = "group";
    final static String INVOKE_COMMAND_groupCount = "groupCount";
    final static String INVOKE_COMMAND_find = "find";
    final static String INVOKE_COMMAND_lookingAt = "lookingAt";
    final static String INVOKE_COMMAND_appendReplacement = "appendReplacement";
    final static String INVOKE_COMMAND_appendTail = "appendTail";
    final static String INVOKE_COMMAND_replaceAll = "replaceAll";
    final static String INVOKE_COMMAND_replaceFirst = "replaceFirst";
    final static String INVOKE_COMMAND_match = "match";
    
    private Object MatcherObject;
    private Object PatternObject;
    private String parentPattern;
    
    /**
     * Classes for the parameter types, loaded lazily the first time the initializer needs them.
     */
    static Class stringBufferClass,stringClass;;
    
    RegexMatcher(){}
    /**
     * parentPattern receives the input text and PatternObject the owning RegexPattern, which
     * pattern() casts back.
     */
    RegexMatcher(RegexPattern parent, String text, Object matcher){
    	parentPattern = text;
    	PatternObject = parent;
    	MatcherObject = matcher;
    }
    
    public RegexMatcher appendReplacement(StringBuffer sb,String replacement){
    	try {
    		return (RegexMatcher)_appendReplacement.invoke(MatcherObject,new Object[]{sb,replacement});
		} catch (Exception e) {
			return null;
		}
    }
    
    public StringBuffer appendTail(StringBuffer sb){
    	try {
    		return (StringBuffer)_appendTail.invoke(MatcherObject,new Object[]{sb});
		} catch (Exception e) {
			return null;
		}
    }
    
    /**
     * Any failure, such as no current match or a group index out of range, yields 0, and callers
     * can't tell that apart from a real offset of 0.
     */
    public int end(int group){
    	try {
    		return ((Integer)_end2.invoke(MatcherObject,new Object[]{new Integer(group)})).intValue();
		} catch (Exception e) {
			return 0;
		}
    }
    
    public int end(){
    	try {
    		return ((Integer)_end.invoke(MatcherObject,new Object[]{})).intValue();
		} catch (Exception e) {
			return 0;
		}    	
    }

    /**
     * Matcher.find(int) resets the matcher and searches from the given index; an invalid index and
     * a failed lookup both give false.
     */
    public boolean find(int start){
    	try {
    		return ((Boolean)_find2.invoke(MatcherObject,new Object[]{new Integer(start)})).booleanValue();
		} catch (Exception e) {
			return false;
		}    		
    }

    public boolean find(){
    	try {
    		return ((Boolean)_find.invoke(MatcherObject,new Object[]{})).booleanValue();
		} catch (Exception e) {
			return false;
		}    			
    }
    
    public String group(){
    	try {
    		return ((String)_group.invoke(MatcherObject,new Object[]{}));
		} catch (Exception e) {
			return null;
		}    
    }
    
    /**
     * null here can mean no match, a group that took no part in the match, or a failed call.
     */
    public String group(int group){
    	try {
    		return ((String)_group2.invoke(MatcherObject,new Object[]{new Integer(group)}));
		} catch (Exception e) {
			return null;
		}    
    }

    /**
     * The group count depends only on the pattern, so it is available even before any match.
     */
    public int groupCount(){
    	try {
    		return ((Integer)_groupCount.invoke(MatcherObject,new Object[]{})).intValue();
		} catch (Exception e) {
			return 0;
		}    
    }
    
    public boolean lookingAt(){
    	try {
    		return ((Boolean)_lookingAt.invoke(MatcherObject,new Object[]{})).booleanValue();
		} catch (Exception e) {
			return false;
		}    
    }

    public boolean matches(){
    	try {
    		return ((Boolean)_matches.invoke(MatcherObject,new Object[]{})).booleanValue();
		} catch (Exception e) {
			return false;
		}   
    }
    
    /**
     * Returns the wrapper stored at construction and does not invoke the cached pattern Method.
     */
    public RegexPattern pattern(){
		return (RegexPattern)PatternObject;
    }
    
    public String replaceAll(String replacement){
    	try {
    		return ((String)_replaceAll.invoke(MatcherObject,new Object[]{replacement}));
		} catch (Exception e) {
			return null;
		}   
    }

    public String replaceFirst(String replacement){
    	try {
    		return ((String)_replaceFirst.invoke(MatcherObject,new Object[]{replacement}));
		} catch (Exception e) {
			return null;
		}   
    }

    /**
     * Returns this so calls can be chained, or null if the reflective call fails.
     */
    RegexMatcher reset(){
    	try {
    		_reset.invoke(MatcherObject,new Object[]{});
    		return this;
		} catch (Exception e) {
			return null;
		}
    }
    
    /**
     * Rebinds the matcher to new input; parentPattern keeps the text given at construction.
     */
    RegexMatcher reset(String input){
    	try {
    		_reset2.invoke(MatcherObject,new Object[]{input});
    		return this;
		} catch (Exception e) {
			return null;
		}
    }
    
    public int start(int group){
       	try {
    		return ((Integer)_start2.invoke(MatcherObject,new Object[]{new Integer(group)})).intValue();
		} catch (Exception e) {
			return 0;
		}
    }

    public int start(){
       	try {
    		return ((Integer)_start.invoke(MatcherObject,new Object[]{})).intValue();
		} catch (Exception e) {
			return 0;
		}   
    }
 	
	/**
	 * Turns a missing class into NoClassDefFoundError. Because that is an Error, the initializer's
	 * catch blocks don't catch it, and it would fail class initialization.
	 */
	static Class loadClass(String className){
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
    
    // java.util.regex.Matcher is resolved reflectively; on failure _Matcher stays null
    static{
		try{
        // Each lookup is guarded by a null check. An exception partway through clears _Matcher,
        // keeps the Methods found so far and leaves the rest null.
        if (_Matcher == null)
           _Matcher = Class.forName("java.util.regex.Matcher");
		if (_appendReplacement == null)
		   _appendReplacement = _Matcher.getMethod("appendReplacement",new Class[]{ stringBufferClass == null ? (stringBufferClass = loadClass("java.lang.StringBuffer")) : stringBufferClass , stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass });
		if (_appendTail == null)
		   _appendTail = _Matcher.getMethod("appendTail",new Class[]{ stringBufferClass == null ? (stringBufferClass = loadClass("java.lang.StringBuffer")) : stringBufferClass });
		// A null parameter array selects the no-argument overload.
		if (_end == null)
		   _end = _Matcher.getMethod("end", null);
		if (_end2 == null)
		   _end2 = _Matcher.getMethod("end",new Class[]{ int.class});
		if (_find == null)
		   _find = _Matcher.getMethod("find", null);
		if (_find2 == null)
		   _find2 = _Matcher.getMethod("find",new Class[]{ int.class});
		if (_group == null)
		   _group = _Matcher.getMethod("group", null);
		if (_group2 == null)
		   _group2 = _Matcher.getMethod("group",new Class[]{ int.class});
		if (_groupCount == null)
		   _groupCount = _Matcher.getMethod("groupCount", null);
		if (_lookingAt == null)
		   _lookingAt = _Matcher.getMethod("lookingAt", null);
		if (_matches == null)
		   _matches = _Matcher.getMethod("matches", null);
		if (_pattern == null)
		   _pattern = _Matcher.getMethod("pattern", null);
		if (_replaceAll == null)
		   _replaceAll = _Matcher.getMethod("replaceAll",new Class[]{ stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass });
		if (_replaceFirst == null)
		   _replaceFirst = _Matcher.getMethod("replaceFirst",new Class[]{ stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass });
		if (_reset == null)
		   _reset = _Matcher.getMethod("reset", null);
		// Matcher.reset takes a CharSequence, so that type is loaded by name; a String argument
		// still fits when invoked.
		if (_reset2 == null)
		   _reset2 = _Matcher.getMethod("reset",new Class[]{ Class.forName("java.lang.CharSequence") });
		if (_start == null)
		   _start = _Matcher.getMethod("start", null);
		if (_start2 == null)
		   _start2 = _Matcher.getMethod("start",new Class[]{ int.class});
		}catch(ClassNotFoundException ex){
		_Matcher = null;
		}catch(Exception ex){
		_Matcher = null;
		}
	}
}
