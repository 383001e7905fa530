package com.sap.security.saml2.cfg.util;

import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.enums.SAML2AuthenticationContext;
import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.cfg.enums.SAML2PredefinedUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.write.SAML2CfgAuthenticationContextSetter;
import com.sap.security.saml2.cfg.interfaces.write.SAML2CfgUMEAttributeSetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A collection of static useful methods for use by classes of the cfg subsystem
 * 
 */
public class CfgUtils {

	private static final Logger logger = LoggerFactory.getLogger(CfgUtils.class);

	public static boolean isEmpty(String s) {
		// Returns true for null, for "" and for strings made only of whitespace; for example "  "
		// counts as empty.
		return !(s != null && !"".equals(s.trim()));
	}

	/**
	 * Null input gives null, not an empty array. Null elements are dropped, and the array follows
	 * the set's iteration order.
	 */
	public static String[] serializeSAML2Bindings(Set<SAML2Binding> bindings) {
		if (bindings == null) {
			return null;
		}

		List<String> bindingNames = new ArrayList<String>(bindings.size());
		for (SAML2Binding binding : bindings) {
			if (binding != null) {
				String bindingName = binding.getName();
				bindingNames.add(bindingName);
			}
		}
		String[] result = bindingNames.toArray(new String[bindingNames.size()]);
		return result;
	}

	/**
	 * Never returns null. Null names and names that SAML2Binding does not recognize are skipped
	 * without notice, and duplicates collapse into one entry.
	 */
	public static Set<SAML2Binding> deserializeSAML2Bindings(String[] bindingNames) {
		Set<SAML2Binding> result = new HashSet<SAML2Binding>();

		if (bindingNames != null) {
			for (String bindingName : bindingNames) {
				if (bindingName != null) {
					SAML2Binding binding = SAML2Binding.getBinding(bindingName);
					if (binding != null) {
						result.add(binding);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Keeps list order, so the resulting array order matches the preference order of the contexts.
	 * Null input gives null.
	 */
	public static String[] serializeSAML2AuthnContexts(List<SAML2AuthenticationContext> authnContexts) {
		if (authnContexts == null) {
			return null;
		}

		List<String> authnContextNames = new ArrayList<String>(authnContexts.size());
		for (SAML2AuthenticationContext authnContext : authnContexts) {
			if (authnContext != null) {
				String authnContextName = authnContext.getName();
				authnContextNames.add(authnContextName);
			}
		}
		String[] result = authnContextNames.toArray(new String[authnContextNames.size()]);
		return result;
	}
	
	/**
	 * Never returns null. Unknown names are dropped and only logged at debug level; order and
	 * duplicates are kept.
	 */
	public static List<SAML2AuthenticationContext> deserializeSAML2AuthnContexts(String[] authnContextNames) {
		List<SAML2AuthenticationContext> result = new ArrayList<SAML2AuthenticationContext>();

		if (authnContextNames != null) {
			for (String authnContextName : authnContextNames) {
				if (authnContextName != null) {
					SAML2AuthenticationContext authnContext = SAML2AuthenticationContext.getAuthenticationContextByName(authnContextName);
					if (authnContext != null) {
						result.add(authnContext);
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("Unknown authn context: " + authnContextName);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the path from the root onward, cut at the end of the first sub node. For example,
	 * "/a/root/x/y" with root "root" gives "root/x". Returns null when the root does not occur,
	 * and returns the root alone when nothing follows it. The first match of the root is used,
	 * even if it is only part of a longer segment.
	 */
	public static String extractRelativePathToFirstSubNode(String originalFullPath, String relativeRootPath) {
		String result;
		int index = originalFullPath.indexOf(relativeRootPath);
		if (index != -1) {
			// skip the root path and the separator following it
			int beginIndexOfSubNode = index + relativeRootPath.length() + 1;

			// cut off everything from the next '/' after the first sub node
			if (beginIndexOfSubNode < originalFullPath.length()) {
				int separatorIndex = originalFullPath.indexOf(CfgConstants.CFG_SEPARATOR, beginIndexOfSubNode);
				if (separatorIndex == -1) {
					// there aren't more '/' - just cut
					result = originalFullPath.substring(index);
				} else {
					result = originalFullPath.substring(index, separatorIndex);
				}
			} else {
				// originalFullPath doesn't have a sub node - return just 1 node, i.e. root one
				result = relativeRootPath;
			}
		} else {
			result = null;
		}
		return result;
	}
	
	//
	// Checks whether a given path (String) is only one sub node of the root path.
	//
	// Suppose, we have the following persistent path objects hierarchy:
	//     /rootPath/objectName[direct child of rootPath]
	//	   /rootPath/someOtherDirectChild/directchildsChild
	// The first case means, that rootPath is direct parent of the objectName. 
	// In this case, rootPath + objectName (full path to the objectName) is called *only one sub node* of the rootPath.
	// In the second case the path goes deeper than the first sub node, so it is not *only one sub node* of rootPath.
	// "/rootPath" itself is not only one sub node of itself either.
	public static boolean isOneSubNode(String originalFullPath, String relativeRootPath) {
		boolean result = false;
		int index = originalFullPath.indexOf(relativeRootPath);
		if (index != -1) {
			// skip the root path and the separator following it
			int beginIndexOfSubNode = index + relativeRootPath.length() + 1;

			if (beginIndexOfSubNode < originalFullPath.length()) {
				int separatorIndex = originalFullPath.indexOf(CfgConstants.CFG_SEPARATOR, beginIndexOfSubNode);
				if (separatorIndex == -1) {
					// there aren't more '/' - the path ends at the first sub node
					result = true;
				}
			} 
		}
		return result;
	}
	
	/**
	 * Null input gives null. Values are sorted and de-duplicated. A null element makes TreeSet
	 * throw a NullPointerException.
	 */
	public static TreeSet<String> convertToTreeSet(String[] values) {
		if (values == null) {
			return null;
		}
		TreeSet<String> result = new TreeSet<String>();
		for (String value : values) {
			result.add(value);
		}
		return result;
	}
	
	
    /**
     * Returns setters for all standard SAML2 authentication contexts, keyed by name.
     */
    public static Map<String, SAML2CfgAuthenticationContextSetter> obtainStandardSAML2AuthenticationContexts() {
        Map<String, SAML2CfgAuthenticationContextSetter> result = new HashMap<String, SAML2CfgAuthenticationContextSetter>();

        Set<SAML2AuthenticationContext> authnContexts = SAML2AuthenticationContext.getAllAuthenticationContexts();
        for (SAML2AuthenticationContext authnContext : authnContexts) {
            SAML2CfgAuthenticationContextSetter authnContextSetter = SAML2CfgSetterFactory.getInstance().createSAML2CfgAuthenticationContext();
            authnContextSetter.setName(authnContext.getName());
            authnContextSetter.setAlias(authnContext.getAlias());
            authnContextSetter.setHTTP(authnContext.isHTTP());
            authnContextSetter.setHTTPS(authnContext.isHTTPS());
            authnContextSetter.setInteractive(authnContext.isInteractive());
            result.put(authnContext.getName(), authnContextSetter);
        }

        return result;
    }

    
    /**
     * Returns setters for all predefined UME attributes, keyed by alias.
     */
    public static Map<String, SAML2CfgUMEAttributeSetter> obtainPredefinedSAML2UMEAttributes() {
        Map<String, SAML2CfgUMEAttributeSetter> result = new HashMap<String, SAML2CfgUMEAttributeSetter>();

        Set<SAML2PredefinedUMEAttribute> umeAttributes = SAML2PredefinedUMEAttribute.getAll();
        for (SAML2PredefinedUMEAttribute umeAttribute : umeAttributes) {
           SAML2CfgUMEAttributeSetter umeAttributeSetter = SAML2CfgSetterFactory.getInstance().createSAML2CfgUMEAttribute();
           umeAttributeSetter.setAlias(umeAttribute.getAlias());
           umeAttributeSetter.setName(umeAttribute.getName());
           umeAttributeSetter.setNamespace(umeAttribute.getNamespace());
            result.put(umeAttribute.getAlias(), umeAttributeSetter);
        }

        return result;
    }	
	

}
