package com.sap.security.core.persistence.datasource.imp.r3persistence;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * A PatternMatcher object is created with a pattern
 * and matches against any number of input strings.
 * <BR>
 * The UserID and WhereClause uses a very simple version
 * of regular expressions called "simple pattern".
 * This version may contain of arbitrary many
 * fragments seperated by asterisk wildcards (*).
 * If no asterisk wildcard is in the pattern, the test
 * for matching is an exact match.
 * Asterisk wildcards may occure at both sides of the pattern.
 * Asterisk wildcards must not occure twice or more time continuously
 * in the pattern.
 * <BR>
 * There can be an additional option to ignore case.
 */
public class PatternMatcher
{
    /**
     * store whether a pattern match is case sensitve or not
     */
    private final boolean __caseSensitive;
    
    /**
     * store whether a pattern match is a simple exact match
     */
    private final boolean __exactMatch;

    /**
     * store a complete pattern if it is an exakt match pattern
     */
    private final String __exactMatchString;
    
    /**
     * store the pattern fragments that must occure in the same order for an test string to be matched
     */
    private LinkedList __fragments = null;
    
    /**
     * store whether a 'match any at start' pattern has been anchored at an asterisk
     */
    private boolean __anyStart = false;
    /**
     * store whether a 'match any at end' pattern has been anchored at an asterisk
     */
    private boolean __anyEnd = false;
    
    /**
     * generate a parametrised pattern matcher object
     */
    public PatternMatcher (String pattern, boolean exactMatch, boolean caseSensitive) {
    	__exactMatch = exactMatch;
    	__caseSensitive = caseSensitive;
    	// Upper-casing the pattern here and each testee in matches makes the comparison
    	// case-insensitive.
    	String patternString = (caseSensitive ? pattern : Util.charWiseUpperCase(pattern));
    
    	if (exactMatch) {
    		__exactMatchString = patternString;
    	} else {
            __exactMatchString = null;
            
    		// initialise fragment list
            __fragments = new LinkedList(); 

            // split pattern on asterisk wildcards
            StringTokenizer st = new StringTokenizer (patternString, "*");

            // store the fragments in the correct order in the fragment list
            while (st.hasMoreTokens()) __fragments.addLast (st.nextToken());

            // adjust boolean flags about any anchorng at the beginning
            if ((patternString.length() > 0) && (patternString.charAt(0) == '*')) {
            	// Recorded separately because the tokenizer discards the leading asterisk.
            	__anyStart = true;
            } else {
                __anyStart = false;            	
            }
            
            // adjust boolean flags about any anchorng at the end
            if ((patternString.length() > 0) && (patternString.charAt(patternString.length()-1) == '*')) {
            	__anyEnd = true;
            } else {
                __anyEnd = false;            	
            }
    	}
    }

    /**
     * Match the test string against this pattern. The method returns <B>true</B> if the
     * given string matches the given pattern
     *
     * @param testee the string which hopefully matches
     *
     * @return <B>true</B> if the test string matches the pattern,
     */
    public boolean matches(String testee) {
        String testString = __caseSensitive ? testee : Util.charWiseUpperCase(testee);
        if (__exactMatch) {
        	// Exact mode compares the whole string; asterisks are taken literally.
        	return __exactMatchString.equals(testString);
        } else {
			// init variables
            int currentPos = 0;
            int currentFragment = 0;
            Iterator fragmentsIterator = __fragments.iterator();

            // check the fragments in order
            while (fragmentsIterator.hasNext()) {
            	String fragment = (String)fragmentsIterator.next();
                currentFragment = currentFragment + 1;

                // check for string end <-> pattern still open
                if (currentPos >= testString.length()) return false;

                // look for next fragment occurence after current pos
                int fragmentPosition = testString.indexOf(fragment,currentPos);

                // a last fragment anchored at the end has to be matched at the very end of the string
                if ((currentFragment == __fragments.size()) && !__anyEnd && (fragmentPosition != -1)) {
                    int endPosition = testString.length() - fragment.length();
                    // Prefers the occurrence at the string end for an end-anchored last fragment:
                    // "a*b" on "abxb" finds "b" at 1 but moves to 3.
                    if (endPosition >= fragmentPosition && testString.endsWith(fragment)) fragmentPosition = endPosition;
                }

                // if fragment is not in string it does not matches the pattern
                if (fragmentPosition == -1) return false;

                // check for the posibilty to anchor match at beginning if first fragment
                if ( (currentFragment == 1) && !__anyStart && fragmentPosition != 0) return false;

                // advance currant position after the current fragment ending
                currentPos = fragmentPosition + fragment.length();

                // check for the posibilty to anchor match at end if last fragment
                if (
                   (currentFragment == __fragments.size())
                    && !__anyEnd
                    && (currentPos != testString.length())    
                    ) return false;
            }
            // everything worked out to matched
            return true;
        }
	}
}
