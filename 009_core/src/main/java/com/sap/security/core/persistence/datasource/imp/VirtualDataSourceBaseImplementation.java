package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.ISearchAttribute;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.ISearchCriteria;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.imp.Util;

import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This base implementation has to be extended to instanciate
 * virtual data sources whose single persistent objects are maintained by the
 * data source implementation itself.
 */
public abstract class VirtualDataSourceBaseImplementation extends DataSourceBaseImplementation {

    /**
     * <p>
     * Converts a single object into a vector of objects.
     * </p>
     * <p>
     * If the object is <code>null</code> an empty vector is returned.
     * </p>
     * 
     * @param object
     *            the object to be stored in the vector.
     */
    protected IPersistenceCollection convertToVector(Object object) {
        // The collection is sized for one element because it holds at most the single given
        // object.
        IPersistenceCollection newVector = new PersistenceCollection(1);
        if (object == null) {
            return newVector;
        }
        newVector.add(object);
        return newVector;
    }

    /**
     * 
     * <p>
     * Checks if the given object is matching the given search criteria. If it
     * is, <code>true</code> is returned. Otherwise <code>false</code> is
     * returned.
     * </p>
     * <p>
     * If parameter object is <code>null</code> then <code>false</code> is
     * always returned.
     * </p>
     * <p>
     * If a principal type is defined in the search criteria it is ignored.
     * </p>
     */
    protected boolean objectMatchesSearch(Properties object, ISearchCriteria search) throws PersistenceException {
        if (object == null) {
            return false;
        }
        // An empty criteria returns false in or mode and true in and mode, because each starts
        // from its neutral value and the loop never runs.
        int size = search.getElementSize();
        boolean orMode = search.isOrMode();
        boolean result;
        ISearchAttribute se;
        if (orMode == true) {
            result = false;
            // The loop stops at the first matching element, so later elements are not evaluated
            // once the result is true.
            for (int index = 0; result == false && index < size; index++) {
                se = search.getAttribute(index);
                // The principal type element is skipped here, so it never turns an or search into
                // a match.
                if (!se.getAttributeNameSpace().equals("com.sap.security.core.usermanagement")
                        || !se.getAttributeName().equals("PRINCIPAL_TYPE_ATTRIBUTE")) {
                    if (se.getAttributeValue() != null) {
                        result = objectMatchesSearchElement(object, se);
                    } else {
                        // A null value means "attribute absent": the object matches only if
                        // neither a "*" like nor an empty-blob equals matches it.
                        ISearchCriteria temp = new SearchCriteria(search.getPrincipalType());
                        // two element which spans over every possible value
                        temp.addLikeElement(se.getAttributeNameSpace(), se.getAttributeName(), "*", se.isCaseSensitive());
                        temp.addEqualsElement(se.getAttributeNameSpace(), se.getAttributeName(), new byte[0], se
                                .isCaseSensitive());
                        result = !objectMatchesSearchElement(object, temp.getAttribute(0))
                                && !objectMatchesSearchElement(object, temp.getAttribute(1));
                    }
                }
            }
        } else {
            // and mode
            result = true;
            // The loop stops at the first failing element, so later elements are not evaluated
            // once the result is false.
            for (int index = 0; result == true && index < size; index++) {
                se = search.getAttribute(index);
                if (se.getAttributeNameSpace().equals("com.sap.security.core.usermanagement")
                        && se.getAttributeName().equals("PRINCIPAL_TYPE_ATTRIBUTE")) {
                    // A criteria made only of the principal type element matches nothing; combined
                    // with other elements it is ignored.
                    if (search.getElementSize() == 1) {
                        result = false;
                    }
                } else if (se.getAttributeValue() != null) {
                    result = result && objectMatchesSearchElement(object, se);
                } else {
                    ISearchCriteria temp = new SearchCriteria(search.getPrincipalType());
                    // two elements which span over every possible value
                    temp.addLikeElement(se.getAttributeNameSpace(), se.getAttributeName(), "*", se.isCaseSensitive());
                    temp.addEqualsElement(se.getAttributeNameSpace(), se.getAttributeName(), new byte[0], se
                            .isCaseSensitive());
                    result = result && !objectMatchesSearchElement(object, temp.getAttribute(0))
                            && !objectMatchesSearchElement(object, temp.getAttribute(1));
                }
            }
        }
        return result;
    }

    /**
     * Checks if the given object matches the search object
     */
    protected boolean objectMatchesSearchElement(Properties p, ISearchAttribute se) throws PersistenceException {
        // A null value here reaches the final else branch and throws a NullPointerException,
        // because the callers only pass the "*" and empty-blob elements for null values.
        Object o = se.getAttributeValue();
        boolean caseSensitive = se.isCaseSensitive();
        // The property key is namespace and name joined by a dot, for example "ns.attr"; its value
        // must be a String array, or the cast below throws.
        String header = new StringBuffer().append(se.getAttributeNameSpace()).append(".").append(se.getAttributeName())
                .toString();

        // read the values to the key header from the property object
        String[] splitValues = (String[]) p.get(header);
        // if nothing does match assume that it is not existent
        // in this case no match, because no equal value
        boolean found = false;
        // An attribute missing from the object never matches, whatever the operator.
        if (splitValues == null) {
            return found;
        }
        int size = splitValues.length;

        // running through the number of equal values to see if there is any matching
        for (int index = 0; found == false && index < size; index++) {
            if (o instanceof String) {
                String value = splitValues[index];
                switch (se.getOperator()) {
                    case ISearchAttribute.EQUALS_OPERATOR: // equals
                        if (caseSensitive) {
                            found = value.equals((String) o);
                        } else {
                            found = value.equalsIgnoreCase((String) o);
                        }
                        break;
                    case ISearchAttribute.LIKE_OPERATOR: // like
                        // A bare "*" matches any value, including an empty string, without
                        // tokenizing.
                        if (o.equals("*")) {
                            return true;
                        }
                        // compare the single elements
                        StringTokenizer strt;
                        if (caseSensitive) {
                            strt = new StringTokenizer((String) o, "*", false);
                        } else {
                            strt = new StringTokenizer(((String) o).toUpperCase(), "*", false);
                        }
                        // is it the first or last character a wildcard?
                        boolean startsWith = !((String) o).startsWith("*");
                        boolean endsWith = !((String) o).endsWith("*");

                        // initial start of search were set to -1 in order to find the first index, which
                        // should be 0 if the property startsWith is true.
                        int lastIndex = -1;
                        found = true;
                        boolean isFirstElement = true;

                        // lets run through the provided search pattern
                        while (strt.hasMoreTokens() && found) {
                            String currentToken = strt.nextToken();
                            int currentIndex;
                            if (caseSensitive) {
                                currentIndex = value.indexOf(currentToken, lastIndex + 1);
                            } else {
                                // Only the value is upper-cased here because the tokens were
                                // already upper-cased when the tokenizer was built.
                                currentIndex = value.toUpperCase().indexOf(currentToken, lastIndex + 1);
                            }
                            // For a pattern with no "*", such as "ab", the single token must be the
                            // whole value, so "abc" does not match.
                            if (isFirstElement && startsWith) {
                                if (caseSensitive) {
                                    found = !strt.hasMoreTokens() && endsWith ? value.equals(currentToken) : value.startsWith(currentToken);
                                } else {
                                    found = !strt.hasMoreTokens() && endsWith ? value.toUpperCase().equals(currentToken) : value.toUpperCase().startsWith(currentToken);
                                }
                            } else if (!strt.hasMoreTokens() && endsWith) {
                                if (caseSensitive) {
                                    found = value.endsWith(currentToken)
                                            && value.length() - currentToken.length() > lastIndex;
                                } else {
                                    found = value.toUpperCase().endsWith(currentToken)
                                            && value.toUpperCase().length() - currentToken.length() > lastIndex;
                                }
                            } else {
                                // Each token is searched after the end of the previous one, so
                                // tokens keep their order and do not overlap.
                                found = currentIndex > lastIndex;
                            }
                            // remember where this token ends for the next token
                            lastIndex = currentIndex + currentToken.length() - 1;
                            isFirstElement = false;
                        }
                        break;
                    case ISearchAttribute.GREATER_THAN_OPERATOR: // greater than
                        if (caseSensitive) {
                            found = value.compareTo((String) o) > 0;
                        } else {
                            // Case-insensitive ordering compares lower-cased forms, while like and
                            // equals use upper-casing or equalsIgnoreCase.
                            found = value.toLowerCase().compareTo(((String) o).toLowerCase()) > 0;
                        }
                        break;
                    case ISearchAttribute.LESS_THAN_OPERATOR: // less than
                        if (caseSensitive) {
                            found = value.compareTo((String) o) < 0;
                        } else {
                            found = value.toLowerCase().compareTo(((String) o).toLowerCase()) < 0;
                        }
                        break;
                    default:
                        String errorMessage = "Unsupported search element operator found!";
                        throw new PersistenceException(errorMessage);
                }
            } else if (o instanceof byte[]) {
                // Blob values are stored as strings and decoded before comparing; only equals is
                // allowed for them.
                byte[] blob = Util.decodeToByteArray(splitValues[index]);
                String errorMessage;
                switch (se.getOperator()) {
                    case ISearchAttribute.EQUALS_OPERATOR: // equals
                        found = Arrays.equals(blob, (byte[]) o);
                        break;
                    case ISearchAttribute.LIKE_OPERATOR: // like
                        errorMessage = "Unsupported search element operator found: like cannot be used for blobs!";
                        throw new PersistenceException(errorMessage);
                    case ISearchAttribute.GREATER_THAN_OPERATOR: // greater than
                        errorMessage = "Unsupported search element operator found: greater than cannot be used for blobs!";
                        throw new PersistenceException(errorMessage);
                    case ISearchAttribute.LESS_THAN_OPERATOR: // less than
                        errorMessage = "Unsupported search element operator found: less than cannot be used for blobs!";
                        throw new PersistenceException(errorMessage);
                    default:
                        errorMessage = "Unsupported search element operator found!";
                        throw new PersistenceException(errorMessage);
                }
            } else {
                String errorMessage = new StringBuffer().append("Unsupported object type: ").append(o.getClass())
                        .toString();
                throw new PersistenceException(errorMessage);
            }
        }
        return found;
    }
}
