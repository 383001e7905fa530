package com.sap.security.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Provides tag-preserving functionality for <code>Properties</code> objects.<p>
 *
 * <p>See <code>Properties</code> for general information about Java properties
 * files.</p>
 *
 * <p>A tag is a piece of text added to a property name that is enclosed in brackets.
 * For instance, in the line <code>foo.bar[fubar]=baz</code>, the string <code>fubar</code>
 * is a tag.</p>
 *
 * <p>Note that tags always belong to a namespace (since property names are usually
 * build up like "topic.name.subname" or similar).</p>
 *
 * <p>This class is not thread-safe.</p>
 *
 *
 * @see java.util.Properties
 *
 *
 */
public class TaggedProperties
{

    /**
     * The properties to operate on.
     */
    private Properties m_properties;


    /**
     * Creates a new TaggedProperties objects. Each TaggedProperties object
     * is tied to a specific <code>Properties</code> object, which is passed as
     * argument.
     *
     * @param      properties The <code>Properties</code> object operated on.
     */
    public TaggedProperties(Properties properties)
    {
        // The Properties object is held, not copied, so later changes to it show up in every
        // query.
        m_properties = properties;
    }



    /**
     * Gets all tags used in a namespace (prefix). If a property has no tag, it
     * is mapped to null. Duplicate tags are eliminated.
     *
     * @param     prefix The namespace.
     *
     * @return     A String array containing all tags found or remapped.
     *             Always != null.
     */
    public String[] getTags(String prefix)
    {
        Set    tags   = new HashSet();
        int  lprefix = prefix.length();

        // Iterate over the keys of this Properties object only.
        // Can't use Properties.propertyNames here because that would
        // also return all properties from the default Properties object
        for ( Iterator iter = m_properties.keySet().iterator(); iter.hasNext(); )
        {
            String key = (String)iter.next();
            if(key.startsWith(prefix))
            {
                String tag = null;
                // Needs at least "[x" after the prefix; "[]" gives an empty tag, and an unclosed
                // "[" gives null, so the key counts as untagged.
                if ((key.length() >= lprefix+2) && (key.charAt(lprefix) == '['))
                {
                    int tagstart = lprefix + 1;
                    int tagend = key.indexOf(']', tagstart);
                     if(tagend != -1)
                        tag = key.substring(tagstart, tagend);
                }
                // A HashSet keeps one null, so the result can contain null for untagged keys; it
                // comes back in no fixed order.
                tags.add(tag); //not only label [fubar] is entered, but also [null] if tags does not exist
            } //if key.startwith
        }
        return (String[])tags.toArray(new String[tags.size()]);
    }


    /**
     * Gets a properties object containing the fields of the namespace with
     * the given tag, or the untagged fields if the tag is <code>null</code>.
     * The namespace and tag will be stripped off.<p>
     *
     * @param      prefix The namespace.
     * @param      tag The tag to extract property fields for.
     *
     * @return     The properties relative to the specified namespace and tag.
     */
    public Properties getProperties(String prefix, String tag)
    {
        if(null != tag)
        {
            return getTaggedProperties(prefix, tag);
        }
        else
        {
            return getUntaggedProperties(prefix);
        }
    }



    /**
     * Extracts the properties with the specified tag.
     */
    private Properties getTaggedProperties(String prefix, String tag)
    {
        // generate the search prefix that needs to match with
        // the tags defined in the config entries
        String searchkey = prefix + "[" + tag + "]";
        int  lsearchkey = searchkey.length();

        // get all matching tags from the specified key namespace
        // (includes leading dot's from the specific entries)
        Properties properties = new Properties();


        for(Iterator iter = m_properties.keySet().iterator(); iter.hasNext();)
        {
            String key = (String)iter.next();
            // A plain startsWith match: "sapbasis[a]" also matches "sapbasis[a]x", which becomes
            // key "x".
            if(key.startsWith(searchkey))
            {
                // match; strip a leading dot from the suffix, if any
                String filteredkey = null;
                if(key.length() > lsearchkey)
                {
                    // For "sapbasis[a].ashost" with searchkey "sapbasis[a]", the suffix ".ashost"
                    // becomes "ashost".
                    filteredkey = stripLeadingDot(key.substring(lsearchkey));
                }
                // an exact match with searchkey is stored with an
                // empty key string
                else
                {
                    filteredkey = "";
                }
                // store filtered tagged entry in a Properties object
                properties.put(filteredkey, m_properties.getProperty(key));
            }
        }

        // return whatever was found
        return properties;
    }


    /**
     * Extracts the properties that have no tags, but only with the specified
     * key as prefix; if no such key exists, return an empty
     * Properties object.
     */
    private Properties getUntaggedProperties(String prefix)
    {
        // generate the search for the prefix key; this is
        // different from the search for the tagged properties,
        // since tagged versions with the correct prefix are ignored
        int  lprefix = prefix.length();

        // get all matching elements without tags
        Properties properties = new Properties();

        for(Iterator iter = m_properties.keySet().iterator(); iter.hasNext();)
        {
            String key = (String)iter.next();
            // Prefix "sapbasis" also matches keys like "sapbasisX.y", which come back as "X.y".
            if(key.startsWith(prefix))
            {
            	if(key.length() == lprefix)
            	{
            		properties.put("", m_properties.getProperty(key));
            	}
            	else
            	{
                    // match; but before declaring the entry as valid,
		            // we have to check that the suffix string
        		    // does not contain tags
        		    String suffix = key.substring(lprefix);
                    // Only the first '[' and first ']' are compared: "[tag]" is tagged, "a]b[c" is
                    // not.
                    if(!isTagged(suffix))
                    {
                        // a suffix counts as tagged only if an opening
                        // bracket precedes a closing one, so:
        				// p1=foo
                        // p2[tag1]=bar
        				// p3[tag2]=foo[faa]=false
        				// serve as tests for this scenario
                        properties.put(stripLeadingDot(suffix), m_properties.getProperty(key));
                    }
                }
            }
        }

        // return whatever was found
        return properties;
    }


    /**
     * Evaluates if the suffix string contains tags.
     */
    private boolean isTagged(String suffix)
    {
        int openBracketIdx  = suffix.indexOf('[');
        int closeBracketIdx = suffix.indexOf(']');

        // if at least one of the bracket-chars is not contained,
        // the string is definitely not tagged. return false
        // and stop further processing.
        if( (openBracketIdx == -1) || (closeBracketIdx == -1) )
        {
            return false;
        }

        // all possible brackets are contained. determine order
        return (openBracketIdx < closeBracketIdx);
    }





    /**
     * Removes a leading dot.
     */
    private String stripLeadingDot(String s)
    {
        String out = null;
        // "." becomes "", ".a" becomes "a", and strings without a leading dot are returned
        // unchanged.
        if(s.startsWith("."))
        {
            if(s.length() > 1)
                out = s.substring(1);
            else
                out = "";
        }
        else
        {
            out = s;
        }

        return out;
    }
}
