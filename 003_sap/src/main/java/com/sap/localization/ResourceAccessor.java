/*
 * Looks up message patterns in one named resource bundle, loading the bundle once per locale with
 * the class loader of the concrete subclass and keeping it in a per-instance map for later
 * lookups.
 */
package com.sap.localization;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class ResourceAccessor implements Serializable{

	private static final long serialVersionUID = 1129610279079548078L;

    private String resourceBundleName;
    /**
     * Transient, so it is null after deserialization; getMessageText rebuilds it before use.
     */
    private transient HashMap /*<Locale,ResourceBundle>*/ bundles = new HashMap(5 /* initial capacity */);

    public ResourceAccessor(String resourceBundleName) {
    	this.resourceBundleName = resourceBundleName;
    }

    public String getMessageText(Locale locale, String patternKey) {
        if (bundles==null)
          bundles = new HashMap(5);
        String result = null;
        // A null locale resolves to the JVM default, which also becomes the cache key.
        if (locale==null)
          locale = Locale.getDefault();
        ResourceBundle rb = (ResourceBundle)bundles.get(locale);
        if (rb==null) {
          rb = ResourceBundle.getBundle(resourceBundleName, locale, getClass().getClassLoader());
          if (rb != null) {
          	// getString throws MissingResourceException for an unknown key, so the bundle is
          	// cached only after a successful lookup.
          	result = rb.getString(patternKey);
            bundles.put(locale, rb);
          }
        } else result = rb.getString(patternKey);
        return result;
    }

    public String getResourceBundleName() {
        return resourceBundleName;
    }
}
