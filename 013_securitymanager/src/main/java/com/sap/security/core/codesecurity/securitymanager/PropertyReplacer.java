package com.sap.security.core.codesecurity.securitymanager;

import java.io.File;
import java.security.GeneralSecurityException;

public class PropertyReplacer {

	public static class PropertyReplacerException extends GeneralSecurityException {
		public PropertyReplacerException( String message ) {
			super (message);
		}
	}
	
	private PropertyReplacer() {};


	/**
	 * Substitutes each <code>${&lt;property name&gt;}</code>
	 * with the value of the property of that name, obtained via
	 * FilterConfiguration.getPropertyPrivileged().
	 * <code>${/}</code> is replaced with the file separator character.
	 * 
	 * Example:
	 * 
	 * ${UME_HOME}/lib/directory
	 * 
	 * The replacement process works as follows:
	 * - look for the next occurrence of ${
	 * - if these characters have been found, find the next occurrence of }
	 * - replace the property name between { .. } with the
	 *   value of the property of this name
	 * 
	 * An unclosed ${ is copied unchanged.
	 * If a property cannot be resolved, a PropertyReplacerException is thrown.
	 */
	public static String replace( String withplaceholders ) throws PropertyReplacerException {

		// Null in gives null out, and a string with no "${" is returned as is.
		if (withplaceholders == null ) {
			return null;
		}
		
		// look for next occurrence of ${
		int propstart = withplaceholders.indexOf( "${", 0 );
		if (propstart == -1) {
			return withplaceholders;
		}
		int length = withplaceholders.length();
		
		// Text before each placeholder is copied, and then the expanded value, e.g. "${A}/lib"
		// with A="/u" gives "/u/lib".
		StringBuffer realvalue = new StringBuffer( length );
		int replacestart = 0;

		while (propstart < length) {
			if (propstart > replacestart) {// something has to be copied
				realvalue.append( withplaceholders.substring( replacestart, propstart ));
				replacestart = propstart;
			}

			int index = propstart + 2;
			while ( (index < length) && (withplaceholders.charAt(index) != '}') ) {
				++index;
			}
			// An unclosed "${" copies the rest of the input verbatim and ends the loop.
			if (index == length) {// no closing } found, so copy
				realvalue.append( withplaceholders.substring( propstart, index ));
				break;
			}
			// we have a property name
			String propname = withplaceholders.substring( propstart+2, index ); // copy property name (without {})
			// "${/}" becomes the platform file separator, e.g. '\\' on Windows.
			if (propname.equals( "/" )) {
				realvalue.append( File.separatorChar );
			} else {
				String propval = FilterConfiguration.getPropertyPrivileged( propname );
				if (propval == null) {
					// Unresolvable names throw rather than expand to an empty string, so a bad
					// path is not built silently.
					throw new PropertyReplacerException( new StringBuffer().append( "unable to expand property " ).append( propname ).toString() );
				}
				// substitute property name with property value
				realvalue.append( propval );
			}

			// Copying resumes after the '}', and the trailing text is appended once no further
			// "${" is found.
			replacestart = index + 1; // skip }
			// look for next occurence of ${
			propstart = withplaceholders.indexOf( "${", replacestart );
			if (propstart == -1) {
				if (replacestart < length) {
					realvalue.append( withplaceholders.substring( replacestart, length ));
				}
				break;
			}
		}
		return realvalue.toString();
	}

}
