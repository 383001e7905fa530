/*
 * Wraps a maintainable principal to expose metadata: localized titles and descriptions, semantic
 * and technical type values, and plain attribute access. Reads go to a read-only copy fetched once
 * through the principal factory with the shared PRINCIPAL_META_DATA_ATTRIBUTES list. Writes, save
 * and commit go to the wrapped maintainable principal. Localized texts are stored as entries of
 * multi-valued attributes, each with a language_country_variant_ prefix built by
 * calculateStringPrefixForLocale. Getters strip the matching prefix, and setters replace, append
 * or remove the entries that carry it.
 */
package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalMaint;
import com.sap.security.api.IPrincipalMetaData;
import com.sap.security.api.PrincipalNotAccessibleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Locale;
import java.util.Vector;

public class PrincipalMetaData implements IPrincipalMetaData {
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/PrincipalMetaData.java#2 $ from $DateTime: 2008/02/22 20:01:12 $ ($Change: 23354 $)";

    public static final String DESCRIPTION = "description";

    public static final String TITLE = "title";

    public static final String SEMANTICAL_PRINCIPAL_TYPE = "semantical_type";

    public static final String TECHNICAL_PRINCIPAL_TYPE = "technical_type";

    public static final String OBJECT_CLASS_ATTRIBUTE = "class";

    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * Shared list passed to getPrincipal when the read-only copy is fetched; it is filled once in
     * the static block below.
     */
    public static AttributeList PRINCIPAL_META_DATA_ATTRIBUTES;

    static {
        // These attributes are required by this class. We pre-read
        // them in this static attribute list and cache them
        // as long as the object remains in memory.
        PRINCIPAL_META_DATA_ATTRIBUTES = new AttributeList(false);
        // uniquename, the localized texts and both type attributes come from the usermanagement
        // namespace; the remaining entries come from the metadata namespace.
        PRINCIPAL_META_DATA_ATTRIBUTES.addAttribute(
            "com.sap.security.core.usermanagement",
            "uniquename",
            1);
        PRINCIPAL_META_DATA_ATTRIBUTES.addAttribute(
            "com.sap.security.core.usermanagement",
            DESCRIPTION,
            1);
        PRINCIPAL_META_DATA_ATTRIBUTES.addAttribute(
            "com.sap.security.core.usermanagement",
            TITLE,
            1);
        PRINCIPAL_META_DATA_ATTRIBUTES.addAttribute(
            "com.sap.security.core.usermanagement",
            SEMANTICAL_PRINCIPAL_TYPE,
            1);
        PRINCIPAL_META_DATA_ATTRIBUTES.addAttribute(
            "com.sap.security.core.usermanagement",
            TECHNICAL_PRINCIPAL_TYPE,
            1);
        PRINCIPAL_META_DATA_ATTRIBUTES.addAttribute(
            "com.sap.caf.um.metadata",
            "directparenttypes",
            1);
        PRINCIPAL_META_DATA_ATTRIBUTES.addAttribute(
            "com.sap.caf.um.metadata",
            "vendor",
            1);
        PRINCIPAL_META_DATA_ATTRIBUTES.addAttribute(
            "com.sap.caf.um.metadata",
            "version",
            1);
        PRINCIPAL_META_DATA_ATTRIBUTES.addAttribute(
            "com.sap.caf.um.metadata",
            "active",
            1);
        PRINCIPAL_META_DATA_ATTRIBUTES.addAttribute(
            "com.sap.caf.um.metadata",
            "sortorder",
            1);
    }

    // read all needed meta data only one time

    private IPrincipalMaint mDelegate;

    /**
     * Loaded on first read and kept for the life of this object. Setters do not reset it, so reads
     * after a write can still show the values from the first load.
     */
    private IPrincipal mReadonlyDelegate = null;

    public PrincipalMetaData(IPrincipalMaint principal) {
        // The wrapped principal is also cast to IPrincipal for reads and for its unique ID, so it
        // must implement both interfaces.
        mDelegate = principal;
    }

    private String calculateStringPrefixForLocale(Locale locale) {
        // Builds language_country_variant_ and uses 00 for any empty part or for a null locale.
        // For example, Locale(en, US) gives en_US_00_, Locale(en) gives en_00_00_ and null gives
        // 00_00_00_.
        StringBuffer strb = new StringBuffer(9);
        String language = null;
        String country = null;
        String variant = null;

        if (locale != null) {
            language = locale.getLanguage();
            country = locale.getCountry();
            variant = locale.getVariant();
        }

        if (language == null || language.equals("")) {
            language = "00";
        }

        if (country == null || country.equals("")) {
            country = "00";
        }

        if (variant == null || variant.equals("")) {
            variant = "00";
        }

        strb.append(language);
        strb.append("_");
        strb.append(country);
        strb.append("_");
        strb.append(variant);
        strb.append("_");

        return strb.toString();
    }

    public String getDescription(Locale locale) {
        String description[] = this.getCachedPrincipalObject().getAttribute(
            "com.sap.security.core.usermanagement",
            DESCRIPTION);

        if (description == null) {
            return null;
        }
        else {
            // Returns the first entry with exactly this prefix, minus the prefix; e.g.
            // en_US_00_Admins yields Admins for Locale(en, US).
            String localePrefix = this.calculateStringPrefixForLocale(locale);
            int size = description.length;
            for (int i = 0; i < size; i++) {
                if (description[i].startsWith(localePrefix)) {
                    return description[i].substring(localePrefix.length());
                }
            }
            // No entry for the locale gives null. Entries stored for Locale(en) carry en_00_00_,
            // so they are not found for Locale(en, US).
            return null;
        }
    }

    public int getPrincipalType() {
        int value = 0;
        String principalType[] = this.getCachedPrincipalObject().getAttribute(
            "com.sap.security.core.usermanagement",
            SEMANTICAL_PRINCIPAL_TYPE);
        if (principalType != null && principalType.length > 0) {
            // Only the first value counts. A missing attribute gives 0, and a non-numeric value
            // makes parseInt throw NumberFormatException.
            value = Integer.parseInt(principalType[0]);
        }
        return value;
    }

    public String getPrincipalTypeIdentifier() {
        String value = null;
        String principalType[] = this.getCachedPrincipalObject().getAttribute(
            "com.sap.security.core.usermanagement",
            TECHNICAL_PRINCIPAL_TYPE);
        if (principalType != null && principalType.length > 0) {
            // Only the first value is returned; null when the attribute is missing or empty.
            value = principalType[0];
        }
        return value;
    }

    public String getTitle(Locale locale) {
        String title[] = this.getCachedPrincipalObject().getAttribute(
            "com.sap.security.core.usermanagement",
            TITLE);

        if (title != null) {
            // Same exact-prefix lookup as getDescription, applied to the title attribute.
            String localePrefix = this.calculateStringPrefixForLocale(locale);
            int size = title.length;
            for (int i = 0; i < size; i++) {
                if (title[i].startsWith(localePrefix)) {
                    return title[i].substring(localePrefix.length());
                }
            }
            return null;
        }
        else {
            return null;
        }
    }

    public void setDescription(String description, Locale locale) {
        // Reads the list from the wrapped principal rather than the read-only copy, since the
        // result is written back to the wrapped principal.
        String descriptionList[] = ((IPrincipal)mDelegate).getAttribute(
            "com.sap.security.core.usermanagement",
            DESCRIPTION);

        if (descriptionList != null) {
            String localePrefix = this.calculateStringPrefixForLocale(locale);
            int size = descriptionList.length;
            if (description == null) {
                // remove all entries for the given locale
                Vector newDescriptionList = new Vector();
                for (int i = 0; i < size; i++) {
                    if (!descriptionList[i].startsWith(localePrefix)) {
                        newDescriptionList.add(descriptionList[i]);
                    }
                }
                // Equal sizes mean no entry carried the prefix, so the attribute is left
                // untouched.
                if (newDescriptionList.size() < size) {
                    // set only, if changes have to be performed!
                    mDelegate.setAttribute(
                        "com.sap.security.core.usermanagement",
                        DESCRIPTION,
                        (String[])newDescriptionList.toArray(new String[newDescriptionList.size()]));
                }
                return;
            }
            else {
                boolean found = false;
                Vector newDescriptionList = new Vector();
                // Every entry with the prefix is replaced. For example, [en_00_00_A, de_00_00_B]
                // set to C for Locale(en) becomes [en_00_00_C, de_00_00_B], while C for Locale(fr)
                // appends fr_00_00_C instead.
                for (int i = 0; i < size; i++) {
                    if (descriptionList[i].startsWith(localePrefix)) {
                        // change the entry
                        found = true;
                        newDescriptionList.add(localePrefix + description);
                    }
                    else {
                        newDescriptionList.add(descriptionList[i]);
                    }
                }
                if (!found) {
                    // create a new entry
                    newDescriptionList.add(localePrefix + description);
                }
                mDelegate.setAttribute(
                    "com.sap.security.core.usermanagement",
                    DESCRIPTION,
                    (String[])newDescriptionList.toArray(new String[newDescriptionList.size()]));
                return;
            }
        }
        else {
            // Without an existing list, null leaves nothing to remove; any other text is written
            // as a one-entry list.
            if (description == null) {
                return;
            }
            descriptionList = new String[] {calculateStringPrefixForLocale(locale) + description};
            mDelegate.setAttribute(
                "com.sap.security.core.usermanagement",
                DESCRIPTION,
                descriptionList);
        }
    }

    public void setTitle(String title, Locale locale) {
        String titleList[] = ((IPrincipal)mDelegate).getAttribute("com.sap.security.core.usermanagement", TITLE);

        // Same rules as setDescription, applied to the title attribute: null removes this locale's
        // entries, and any other text replaces them or is appended.
        if (titleList != null) {
            String localePrefix = this.calculateStringPrefixForLocale(locale);
            int size = titleList.length;
            if (title == null) {
                // remove all entries for the given locale
                Vector newTitleList = new Vector();
                for (int i = 0; i < size; i++) {
                    if (!titleList[i].startsWith(localePrefix)) {
                        newTitleList.add(titleList[i]);
                    }
                }
                if (newTitleList.size() < size) {
                    // set only, if changes have to be performed!
                    mDelegate.setAttribute(
                        "com.sap.security.core.usermanagement",
                        TITLE,
                        (String[])newTitleList.toArray(new String[newTitleList.size()]));
                }
                return;
            }
            else {
                boolean found = false;
                Vector newTitleList = new Vector();
                for (int i = 0; i < size; i++) {
                    if (titleList[i].startsWith(localePrefix)) {
                        // change the entry
                        found = true;
                        newTitleList.add(localePrefix + title);
                    }
                    else {
                        newTitleList.add(titleList[i]);
                    }
                }
                if (!found) {
                    // create a new entry
                    newTitleList.add(localePrefix + title);
                }
                mDelegate.setAttribute(
                    "com.sap.security.core.usermanagement",
                    TITLE,
                    (String[])newTitleList.toArray(new String[newTitleList.size()]));
                return;
            }
        }
        else {
            if (title == null) {
                return;
            }
            titleList = new String[] {calculateStringPrefixForLocale(locale) + title};
            mDelegate.setAttribute(
                "com.sap.security.core.usermanagement",
                TITLE,
                titleList);
        }
    }

    public void save() throws UMException {
        // Persists through the wrapped principal only; the cached read-only copy is not reloaded.
        mDelegate.save();
    }

    public void commit() throws UMException {
        mDelegate.commit();
    }

    public String toString() {
        // Describes the read-only copy, or the wrapped principal itself when that has no unique
        // ID.
        return this.getCachedPrincipalObject().toString();
    }

    // IPrincipal(Maint) methods which are delegated without further logic or
    // cache handling
    public String getUniqueID() {
        // Taken from the wrapped principal, so it never triggers the read-only fetch.
        return ((IPrincipal)mDelegate).getUniqueID();
    }

    public boolean setAttribute(String namespace,
            String name,
            String[] values) {
        // Writes go to the wrapped principal, while the reads below use the cached copy and may
        // not reflect them.
        return mDelegate.setAttribute(namespace, name, values);
    }

    public boolean setBinaryAttribute(String namespace,
            String name,
            byte[] value) {
        return mDelegate.setBinaryAttribute(namespace, name, value);
    }

    public String getAttributeType(String namespace,
            String attributeName) {
        return this.getCachedPrincipalObject().getAttributeType(namespace, attributeName);
    }

    public String[] getAttributeNames(String namespace) {
        return this.getCachedPrincipalObject().getAttributeNames(namespace);
    }

    public String[] getAttributeNamespaces() {
        return this.getCachedPrincipalObject().getAttributeNamespaces();
    }

    public String[] getAttribute(String namespace,
            String name) {
        return this.getCachedPrincipalObject().getAttribute(namespace, name);
    }

    public byte[] getBinaryAttribute(String namespace,
            String name) {
        return this.getCachedPrincipalObject().getBinaryAttribute(namespace, name);
    }

    private IPrincipal getCachedPrincipalObject() {
        // this method initializes the cache
        try {
            // A principal without a unique ID cannot be fetched, so reads are then served by the
            // wrapped principal itself.
            String uniqueID = ((IPrincipal)this.mDelegate).getUniqueID();
            if (uniqueID != null) {
                if (mReadonlyDelegate == null) {
                    // Fetched only on the first call; later calls reuse the same object.
                    mReadonlyDelegate = UMFactory.getPrincipalFactory().getPrincipal(
                        uniqueID,
                        PRINCIPAL_META_DATA_ATTRIBUTES);
                }
                return mReadonlyDelegate;
            }
            else {
                return this.mDelegate;
            }
        }
        catch (UMException umex) {
            // UMException is rewrapped as PrincipalNotAccessibleException, so the getters can fail
            // without declaring a checked exception.
            throw new PrincipalNotAccessibleException(umex);
        }
    }

}
