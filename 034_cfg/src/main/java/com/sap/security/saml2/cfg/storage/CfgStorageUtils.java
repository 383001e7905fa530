package com.sap.security.saml2.cfg.storage;

import com.sap.security.saml2.cfg.util.CfgUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Misc. methods for common configuration use.
 * <p/>
 *
 */
public class CfgStorageUtils {

    private static class CfgNameComparator implements Comparator<String> {
        @Override
        public int compare(String first, String second) {
            // Names with a trailing number order numerically; names without one sort after them,
            // among themselves by plain string order.
            int aIndex = getCfgIndex(first);
            int bIndex = getCfgIndex(second);
            if (aIndex == -1 && bIndex == -1) {
                return first.compareTo(second);
            } else if (aIndex == -1) {
                return 1;
            } else if (bIndex == -1) {
                return -1;
            } else {
                // Equal indexes compare as 0 even for different names, so this order is not
                // consistent with equals.
                return new Integer(aIndex).compareTo(bIndex);
            }
        }
    }

    /**
     * Compares cfg names.
     * <p/>
     * This solves the problem of ordering elements with 10-10 limitation that
     * occurs in case when using plain string comparator
     * (e.g we have five cfg_path called: 1,2,...11,12)
     * <br/>
     * <b>Note:<b/> that this comparator does not guarantees uniqueness of
     * ordering, since string that contains same numbers and different
     * parts will be considered as "equal" by this comparator, e.g.
     * r1_2_3_b and r1_2_3_a
     */
    public static final Comparator<String> CFG_NAME_COMPARATOR = new CfgNameComparator();

    private static final String CFG_PATH_SEPARATOR   = "/";

    /**
     * Get index of configuration name.
     * The 'index' is considered to be number in the end of the name.
     * For example: cn_myname<b>12</b> have index <code>12</code>
     *
     * @param cfgPath
     *          configuration name
     * @return index if can be found
     *          <code>-1</code> if there is no number in the configuration name
     */

    public static final int getCfgIndex(String cfgPath) {
        String normalPath = getCfgPathNormalized(cfgPath);
        int len = normalPath.length();
        StringBuilder sb = new StringBuilder(len);
        for (int i = len - 1; i >= 0; i--) {
            char ch = normalPath.charAt(i);

            // Digits are gathered from the end backwards, stopping at the first non-digit.
            if (ch < '0' || ch > '9') {
                break;
            }

            sb.insert(0, ch);
        } // for

        try {
            // No trailing digits, or too many for an int, make parsing fail and give -1; a null
            // path already fails in length() above.
            return Integer.parseInt(sb.toString());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Parses relative path of a configuration property and returns a string
     * array with relative configuration names.
     * <br/>
     * This method should be used to parse path of property file which consists of subconfigurations only
     * (for example, <code>cn_enc_names/sub1/sub2</code>.
     * For parsing path that consists of both names and property sheets, the method
     * {@link com.sap.security.saml2.cfg.util.CfgUtils}
     * should be used
     *
     * @param key
     *          CfgProperty with corresponding path
     * @return array with path
     *          and empty array if given key does not have a path.
     */
    public static final String[] parseRelativePath(CfgProperty key) {
        String path = key.getCfgPath();
        return parseRelativePath(path);
    }

    /**
     * Parses a path where configuration names are separated with slash "/",
     * using Configuration naming conventions, and returns a string
     * array with these names.
     *
     * @param path
     *          relative path
     * @return array with relative paths.
     *          Empty array is returned if given path is empty
     */
    public static final String[] parseRelativePath(String path) {
        if (CfgUtils.isEmpty(path)) {
            return new String[]{};
        }
        // A leading slash yields an empty first element.
        return path.split(CFG_PATH_SEPARATOR);
    }

    /**
     * Forms a new anonymous name that have a number not present in the list of
     * names.
     *
     * @param prefix
     *            the prefix to be put before anonymous name. If no such is required, use <code>null</code>
     * @param existingNames
     *            strings
     * @return a String object which does not exist the string list
     */
    public static String formNewAnonymousName(String prefix, List<String> existingNames) {
        List<Integer> sorted = new ArrayList<Integer>(existingNames.size());

        for (String name : existingNames) {
            int idx = getCfgIndex(name);
            // Names with no trailing number are left out of the search.
            if (idx > -1) {
                sorted.add(idx);
            }
        }

        Collections.sort(sorted);
        int i = 0;
        final int size = sorted.size();
        while (i < size) {
            // Finds the smallest missing index: for existing indexes 0,1,3 the result is 2; for
            // 0,1,2 it is 3.
            if (i != sorted.get(i).intValue()) {
                // Duplicate indexes stop the scan early: 0,0,1 gives 1, which is already taken.
                break;
            }
            i++;
        }

        String newAnonymousName = String.valueOf(i);
        if (!CfgUtils.isEmpty(prefix)) {
            // The prefix goes in front of the number, e.g. "cn_" and 2 give "cn_2".
            newAnonymousName = new StringBuilder(prefix).append(newAnonymousName).toString();
        }
        return newAnonymousName;
    }

    /**
     * Reads data
     *
     * @param file
     *            Input stream
     * @return byte[]
     * @throws IOException
     */
    public static final byte[] readInputStream(InputStream file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bufferSize = 256;
        byte[] io_buffer = new byte[bufferSize];
        int readBytesCount = -1;

        while (true) {
            // Reads until end of stream; the stream is not closed here.
            readBytesCount = file.read(io_buffer);
            if (readBytesCount == -1) {
                break;
            }
            out.write(io_buffer, 0, readBytesCount);
        }
        return out.toByteArray();
    }

    /**
     * Gets normalized configuration path.
     * It does the following things:
     * <ul>
     * <li />trims surrounding whitespace
     * <li />replaces '\' with '/' (microsoft style to UNIX style)
     * <li />ignores ending slash
     * </ul>
     * @param cfg_path
     *            path
     * @return new normalized path
     */
    private static final String getCfgPathNormalized(String cfg_path) {
        // if nothing to do
        if (cfg_path == null) {
            return null;
        }

        cfg_path = cfg_path.trim().replace('\\', '/');

        // substring the ending slash, if exists
        if ((cfg_path.length() > 1) && cfg_path.endsWith(CFG_PATH_SEPARATOR)) {
            // A lone "/" is kept, since the length check leaves it alone.
            cfg_path = cfg_path.substring(0, cfg_path.length() - 1);
        }

        return cfg_path;
    }
}
