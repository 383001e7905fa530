/*
 * Converts between a compact user mapping filter string and a structured form made of a mode, a
 * source and optional name/namespace fields. parseUserMapping reads one or two tokens from the
 * filter and sets the mode, the source and the fields of the matching branch.
 * buildUserMappingFilter does the reverse, so "[logonid],_" parses to principal_only/logon_id and
 * builds back to "[logonid],_". Setters let callers fill the fields directly before building, and
 * the two static helpers translate display strings into the stored mode and source constants.
 */
package com.sap.security.core.server.jaas.spnego.cfg;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;

import java.util.StringTokenizer;

public class SPNEGOUserMapping { 

	public static final String USER_MAPPING_SOURCE_LOGON_ID = "logon_id";
	public static final String USER_MAPPING_SOURCE_LOGON_ALIAS = "logon_alias";
	public static final String USER_MAPPING_SOURCE_ATTRIBUTE = "user_attribute";
	public static final String USER_MAPPING_SOURCE_ATTRIBUTES = "user_attributes";
	public static final String USER_MAPPING_SOURCE_ADS = "ads";
    
	/**
	 * Modes follow the filter shape: principal_only goes with "_" as the second token,
	 * principal@REALM with a single token, and principal_and_REALM with two real tokens.
	 */
	public static final String USER_MAPPING_MODE_PRINCIPAL = "principal_only";
	public static final String USER_MAPPING_MODE_PRINCIPAL_AND_REALM = "principal_and_REALM";
	public static final String USER_MAPPING_MODE_PRINCIPAL_AT_REALM = "principal@REALM";

    private static final String UMAPPING_TOKEN_LOGON_ID = "[logonid]";
    private static final String UMAPPING_TOKEN_LOGON_ALIAS = "[logonalias]";
    private static final String UMAPPING_TOKEN_PRINCIPAL = "[principal]";
    private static final String UMAPPING_TOKEN_REALM = "[realm]";
    
    /**
     * As the second token, "_" selects principal-only mode during parsing, and building appends it
     * after a comma for that mode.
     */
    private static final String UMAPPING_TOKEN_EMPTY = "_";
    
    private static final Location LOCATION = Location.getLocation(SPNEGOUserMapping.class);

	/**
	 * Both start empty rather than null, so building on a fresh instance matches no mode branch
	 * and returns "" instead of failing on a null.
	 */
	private String mode = "";
	private String source = "";
	
	/**
	 * The name and namespace fields stay null until parsing or a setter fills them, and toString
	 * leaves out the null ones.
	 */
	private String principalName;
	private String principalNamespace;
	
	private String realmName;
	private String realmNamespace;
	
	private String attributeName;
	private String attributeNamespace;
	

	/**
	 * Default constructor for the SPNEGOUserMapping class
	 */
	public SPNEGOUserMapping() {
	}

	/**
	 * Constructor of the SPNEGOUserMapping class
	 * 
	 * @param umappingFilter the user mapping filter to parse
	 */
	public SPNEGOUserMapping(String umappingFilter) throws Exception {
		// Any invalid filter makes parseUserMapping throw, so the constructor fails and no
		// half-built object is returned.
		parseUserMapping(umappingFilter);
	}

	/**
	 * Returns the string representation of this SPNEGOUserMapping class
	 * 
	 * @return String representation of the SPNEGOUserMapping instance
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("SPNEGOUserMapping: ");
		sb.append("mode = ").append(this.mode);		
		sb.append(", source = ").append(this.source);
		if (this.principalName != null)
			sb.append(", principalName = ").append(this.principalName);
		if (this.principalNamespace != null)
			sb.append(", principalNamespace = ").append(this.principalNamespace);
		if (this.realmName != null)
			sb.append(", realmName = ").append(this.realmName);
		if (this.realmNamespace != null)
			sb.append(", realmNamespace = ").append(this.realmNamespace);
		if (this.attributeName != null)
			sb.append(", attributeName = ").append(this.attributeName);
		if (this.attributeNamespace != null)
			sb.append(", attributeNamespace = ").append(this.attributeNamespace);
		
		return sb.toString();
	}
    
	/**
	 * Parses the user mapping filter into this SPNEGOUserMapping object
	 * 
	 * @param umappingFilter the user mapping filter
	 * @exception Exception parsing exception
	 */
	public void parseUserMapping(String umappingFilter) throws Exception {
		
		String token1 = null;
		String token2 = null;
		
		// Both space and comma are delimiters, so "[principal],[realm]" and "[principal] [realm]"
		// give the same two tokens, and any tokens after the second are ignored.
		StringTokenizer st = new StringTokenizer(umappingFilter, " ,");
		if (st.hasMoreTokens()) {
			token1 = st.nextToken();
			if (st.hasMoreTokens()) { 
				token2 = st.nextToken();
			}
			
            // The guard means the argument array is only built when debug tracing is on.
            if (LOCATION.beDebug())
                LOCATION.debugT("User mapping filter: [{0}], token1: [{1}], token2: [{2}]", new Object[]{umappingFilter, token1, token2});
			
			// logon id
			if (token1.equalsIgnoreCase(UMAPPING_TOKEN_LOGON_ID)) {
				// token2 is null when the filter has only one token; calling equalsIgnoreCase on
				// the constant handles null and gives false, so "[logonid]" alone selects
				// principal@REALM.
				if (UMAPPING_TOKEN_EMPTY.equalsIgnoreCase(token2)) {
					mode = USER_MAPPING_MODE_PRINCIPAL;
					source = USER_MAPPING_SOURCE_LOGON_ID;
				}
				else {
					mode = USER_MAPPING_MODE_PRINCIPAL_AT_REALM;
					source = USER_MAPPING_SOURCE_LOGON_ID;
				}
			}
			// logon alias
			else if (token1.equalsIgnoreCase(UMAPPING_TOKEN_LOGON_ALIAS)) {
				if (UMAPPING_TOKEN_EMPTY.equalsIgnoreCase(token2)) {
					mode = USER_MAPPING_MODE_PRINCIPAL;
					source = USER_MAPPING_SOURCE_LOGON_ALIAS;
				}
				else {
					mode = USER_MAPPING_MODE_PRINCIPAL_AT_REALM;
					source = USER_MAPPING_SOURCE_LOGON_ALIAS;
				}
			}
			// principal, realm
			else if(token1.equalsIgnoreCase(UMAPPING_TOKEN_PRINCIPAL)) {
				// The only accepted form is "[principal],[realm]"; "[principal]" alone has a null
				// token2 and throws here.
				if (!UMAPPING_TOKEN_REALM.equalsIgnoreCase(token2)) {
					throw new Exception("Invalid user mapping filter! Expected: "
							+ UMAPPING_TOKEN_PRINCIPAL + "," + UMAPPING_TOKEN_REALM + "; "
							+ "found: " + UMAPPING_TOKEN_PRINCIPAL + "," + token2);
				}
				
				mode = USER_MAPPING_MODE_PRINCIPAL_AND_REALM;
				source = USER_MAPPING_SOURCE_ADS;
			}
			// user attributes
			else {
				// Any other first token is taken as an attribute, optionally prefixed
				// "namespace:". For example "ns:uid,_" gives principal_only/user_attribute with
				// attributeName "uid" and namespace "ns", "uid,realm" gives two attributes, and
				// "uid" alone gives principal@REALM.
				boolean token2Available = (token2 != null);
				boolean token2Empty = token2Available && token2.equals(UMAPPING_TOKEN_EMPTY);

				if (token2Available) {
					if (token2Empty) {
						mode = USER_MAPPING_MODE_PRINCIPAL;
						source = USER_MAPPING_SOURCE_ATTRIBUTE;
		
						attributeName = extractAttribute(token1);
						attributeNamespace = extractNamespace(token1);
					}
					else {
						mode = USER_MAPPING_MODE_PRINCIPAL_AND_REALM;
						source = USER_MAPPING_SOURCE_ATTRIBUTES;
						
						principalName = extractAttribute(token1);
						principalNamespace = extractNamespace(token1);

						realmName = extractAttribute(token2);
						realmNamespace = extractNamespace(token2);
					}
				}
				else {
					mode = USER_MAPPING_MODE_PRINCIPAL_AT_REALM;
					source = USER_MAPPING_SOURCE_ATTRIBUTE;
					
					attributeName = extractAttribute(token1);
					attributeNamespace = extractNamespace(token1);
				}
	        }

            if (LOCATION.beDebug())
                LOCATION.debugT("User mapping filter [{0}] successfully parsed to user mapping: {1}", new Object[]{umappingFilter, this});
		}
		else {
			// A filter that is empty or holds only spaces and commas produces no tokens and ends
			// up here.
			throw new Exception("Could not parse the user mapping filer: " + umappingFilter);
		}
	}
    
	/**
	 * Constructs the user mapping filter from a SPNEGOUserMapping object
	 * 
	 * @return the user mapping filter
	 * @exception Exception occurs if a user mapping filter could not be constructed
	 */
	public String buildUserMappingFilter() throws Exception {
		
		// Each mode/source pair is written in the same shape that parseUserMapping maps back to
		// that pair.
		StringBuffer sb = new StringBuffer();
		
		// principal only
		if (mode.equalsIgnoreCase(USER_MAPPING_MODE_PRINCIPAL)) {
			if (source.equalsIgnoreCase(USER_MAPPING_SOURCE_LOGON_ID)) {
				sb.append(UMAPPING_TOKEN_LOGON_ID).append(",").append(UMAPPING_TOKEN_EMPTY);
            }
			else if (source.equalsIgnoreCase(USER_MAPPING_SOURCE_LOGON_ALIAS)) {
				sb.append(UMAPPING_TOKEN_LOGON_ALIAS).append(",").append(UMAPPING_TOKEN_EMPTY);
			}
			else if (source.equalsIgnoreCase(USER_MAPPING_SOURCE_ATTRIBUTE)) {
				// The namespace prefix is only added when a namespace is set, so attribute "uid"
				// with namespace "ns" becomes "ns:uid,_".
				sb.append(buildNamespace(attributeNamespace)).append(attributeName)
					.append(",").append(UMAPPING_TOKEN_EMPTY);
			}
			else {
				// A source that does not belong to the mode throws, so a setter combination such
				// as principal_only with ads cannot produce a filter.
				throw new Exception("Invalid source for configured user mapping mode. "
						+ "User Mapping: " + toString());
			}
		}
		// 1 token in the form principal@REALM.
		else if (mode.equalsIgnoreCase(USER_MAPPING_MODE_PRINCIPAL_AT_REALM)) {
			if (source.equalsIgnoreCase(USER_MAPPING_SOURCE_LOGON_ID)) {  
				sb.append(UMAPPING_TOKEN_LOGON_ID);  
			}
			else if (source.equalsIgnoreCase(USER_MAPPING_SOURCE_LOGON_ALIAS)) {
				sb.append(UMAPPING_TOKEN_LOGON_ALIAS);
			}
			else if (source.equalsIgnoreCase(USER_MAPPING_SOURCE_ATTRIBUTE)) {
				sb.append(buildNamespace(attributeNamespace)).append(attributeName);
			}
			else {
				throw new Exception("Invalid source for configured user mapping mode. "
						+ "User Mapping: " + toString());
			}
		}
		// principal and realm as separate tokens
		else if (mode.equalsIgnoreCase(USER_MAPPING_MODE_PRINCIPAL_AND_REALM)) {
			// The ads source writes the fixed tokens and needs no name fields; the attributes
			// source writes both names, each with an optional namespace prefix.
			if (source.equalsIgnoreCase(USER_MAPPING_SOURCE_ADS)) {
				sb.append(UMAPPING_TOKEN_PRINCIPAL).append(",").append(UMAPPING_TOKEN_REALM);
			}
			else if (source.equalsIgnoreCase(USER_MAPPING_SOURCE_ATTRIBUTES)) {
				sb.append(buildNamespace(principalNamespace)).append(principalName)
				.append(",");
				sb.append(buildNamespace(realmNamespace)).append(realmName);
			}
			else {
				throw new Exception("Invalid source for configured user mapping mode. "
						+ "User Mapping: " + toString()); 
			}
		}
		
        if (LOCATION.beDebug())
            LOCATION.debugT("User mapping {0} converted to user mapping filter [{1}]", new Object[]{this,sb});

		// A mode outside the three constants matches no branch and returns an empty filter rather
		// than throwing.
		return sb.toString();
	}
    
	/**
	 * Prepares the namespace prefix for the attribute
	 * 
	 * @param namespace namespace
	 * @return namespace prefix for the attribute
	 */
	private String buildNamespace(String namespace) {
		// Returning "" for a null or empty namespace keeps a leading colon out of the token, so
		// the rebuilt token parses back without a namespace.
		if (namespace == null || namespace.length() == 0) {
			return "";
		}
		else {
			return new StringBuffer().append(namespace).append(":").toString(); 
		}
	} 

	public String getMode() {
		return mode;
	}

	/**
	 * No setter checks its value; a mismatched pair is only rejected later, when
	 * buildUserMappingFilter throws.
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getPrincipalName() {
		return principalName;
	}

	public void setPrincipalName(String principalName) {
		this.principalName = principalName;
	}

	public String getPrincipalNamespace() {
		return principalNamespace;
	}

	public void setPrincipalNamespace(String principalNamespace) {
		this.principalNamespace = principalNamespace;
	}

	public String getRealmName() {
		return realmName;
	}

	public void setRealmName(String realmName) {
		this.realmName = realmName;
	}

	public String getRealmNamespace() {
		return realmNamespace;
	}

	public void setRealmNamespace(String realmNamespace) {
		this.realmNamespace = realmNamespace;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeNamespace() {
		return attributeNamespace;
	}

	public void setAttributeNamespace(String attributeNamespace) {
		this.attributeNamespace = attributeNamespace;
	}

	/**
	 * Returns extracted attribute name 
	 * 
	 * @param token token in the form [namespace:]attribute
	 * @return attribute name
	 */
    private static String extractAttribute(String token) throws Exception {
        // The token is split at the first colon, so "a:b:c" gives the attribute "b:c"; without a
        // colon the whole token is the attribute.
        int endNS = token.indexOf(':');
        if (endNS == -1) {
            return token;
        }
        return token.substring(endNS + 1); 
    }
    
	/**
	 * Returns extracted namespace 
	 * 
	 * @param token token in the form [namespace:]attribute
	 * @return namespace, or null if the token has none
	 */
    private static String extractNamespace(String token) throws Exception {
        // Returning null when there is no colon lets buildNamespace leave out the prefix when the
        // filter is rebuilt; "a:b:c" gives the namespace "a".
        int endNS = token.indexOf(':');
        if (endNS == -1) {
            return null;
        }
        return token.substring(0, endNS); 
    }

	/**
	 * The display string "principal and REALM" uses spaces, while the stored constant uses
	 * underscores. Unknown input returns null, and a null argument throws NullPointerException
	 * because a method is called on it.
	 */
	public static String getUserMappingModeFromUIString(String mode) {
		// principal only
		if (mode.equalsIgnoreCase("principal_only")) {
			return USER_MAPPING_MODE_PRINCIPAL;
		}
		// principal and REALM
		else if (mode.equalsIgnoreCase("principal and REALM")) {
			return USER_MAPPING_MODE_PRINCIPAL_AND_REALM;
		}
		// principal@REALM
		else if (mode.equalsIgnoreCase("principal@REALM")) {
			return USER_MAPPING_MODE_PRINCIPAL_AT_REALM;
		}
		else {
			return null;
		}
	}
	
	/**
	 * The display labels differ from the stored values, for example "ADS Data Source" maps to
	 * "ads". Matching ignores case, unknown labels return null and a null argument throws
	 * NullPointerException.
	 */
	public static String getUserMappingSourceFromUIString(String source) {
		if (source.equalsIgnoreCase("logonid")) {
			return USER_MAPPING_SOURCE_LOGON_ID;
		}
		else if (source.equalsIgnoreCase("logonalias")) {
			return USER_MAPPING_SOURCE_LOGON_ALIAS;
		}
		else if (source.equalsIgnoreCase("attribute")) {
			return USER_MAPPING_SOURCE_ATTRIBUTE;
		}
		else if (source.equalsIgnoreCase("attributes")) {
			return USER_MAPPING_SOURCE_ATTRIBUTES;
		}
		else if (source.equalsIgnoreCase("ADS Data Source")) {
			return USER_MAPPING_SOURCE_ADS;
		}
		else {
			return null;
		}
	}

}
