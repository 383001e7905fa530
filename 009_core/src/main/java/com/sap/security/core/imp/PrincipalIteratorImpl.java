/*
 * Walks a sequence of principal unique IDs and yields either the IDs or loaded principal objects,
 * skipping entries the current tenant may not access. The IDs come from a collection or from a raw
 * iterator. hasNext does all the work as a one-step look-ahead: it advances the source, applies
 * the tenant check, optionally loads the principal and applies the simple-search criterion. It
 * then parks the result in mLastPrincipalID and mLastPrincipalChecked for next to hand out.
 * mNextCallState ties the two calls together, so repeated hasNext calls do not advance and next
 * consumes exactly one parked entry. init, when a criterion is set, chooses which attributes to
 * match for the principal type and pre-reads principals in bulk, while
 * attributeMatchesSimpleSearch compares single values in one of four modes.
 */
package com.sap.security.core.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.PrincipalIterator;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabagFactory;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class PrincipalIteratorImpl extends PrincipalIterator implements ISearchResult {
    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/PrincipalIteratorImpl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

    public static int TYPE_UNIQUEIDS_CHECKED = 0;

    public static int TYPE_UNIQUEIDS_NOT_CHECKED = 1;

    public static int TYPE_PRINCIPALS = 2;

    /**
     * Values for mNextCallState: no look-ahead pending, an entry parked for next, or the source
     * exhausted.
     */
    private final int NEXT_NOT_CALLED = 0;

    private final int NEXT_CALLED_SUCCESSFUL = 1;

    private final int NEXT_CALLED_FAILED = 2;

    private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    public static final String RETURN_BROKEN_RELATIONS = "ume.principal.return_broken_relations";

    /**
     * Read once per instance from the UME properties, default false. When true, entries are
     * accepted without loading the principal and next returns IDs, as for
     * TYPE_UNIQUEIDS_NOT_CHECKED.
     */
    private boolean mReturnBrokenRelations = UMFactory.getProperties().getBoolean(
        RETURN_BROKEN_RELATIONS,
        false);

    /**
     * Backs contains, size and the bulk pre-read in init. For the iterator constructor it is an
     * empty collection, so those see nothing.
     */
    private Collection mUniqueIds;

    /**
     * Principal loaded for the parked entry, or null when the entry was accepted without loading;
     * next returns it only for TYPE_PRINCIPALS.
     */
    private IPrincipal mLastPrincipalChecked;

    private String mLastPrincipalID;

    private int mNextCallState;

    private int mState;

    private Iterator mIterator;

    /**
     * Set by init when the configured user attributes include j_user. That name is then matched
     * against the user's account logon IDs instead of being read as an attribute.
     */
    private boolean mLogonIDSet;

    /**
     * Attribute names whose values are matched against the search criterion. It stays null until
     * init runs with a criterion; while null, every principal that loads passes the search.
     */
    private Collection mSimpleSearchAttributes;

    /**
     * Do not allow uids to principals which are not owned by the tenant id of
     * the current thread.
     */
    private boolean isAllowedResultValue(String pUniqueID) {
        try {
            // Only a PersistenceException from the tenant check counts as no access; other
            // exceptions are not caught here and propagate out of hasNext.
            PrincipalDatabagFactory.getInstance().checkAccessByTenant(pUniqueID, null);
            return true;
        }
        catch (PersistenceException umex) {
            /*
             * Do not throw an exception here. Since the user is not allowed to
             * get access to the principal it should be filtered out of the
             * result collection.
             */
            if (mTrace.beDebug()) {
                mTrace.debugT("isAllowedResultValue", umex);
            }
            return false;
        }

    }

    public PrincipalIteratorImpl(Collection uniqueIDs) {
        if (uniqueIDs != null) {
            mUniqueIds = uniqueIDs;
        }
        else {
            // A null collection behaves as empty, so hasNext returns false at once.
            mUniqueIds = Util.EMPTY_PERSISTENCE_COLLECTION;
        }
        mIterator = mUniqueIds.iterator();
        mNextCallState = NEXT_NOT_CALLED;
        mState = NEXT_NOT_CALLED;
    }

    public PrincipalIteratorImpl(Collection uniqueIDs,
            int type) {
        this(uniqueIDs);
        // The inherited mType decides whether entries are checked and what next returns; the
        // single-argument constructor leaves it at its inherited value.
        this.mType = type;
    }

    public PrincipalIteratorImpl(Iterator iter,
            int type) {
        // This source has no backing collection, so contains is false, size is 0 and init skips
        // the bulk read.
        mUniqueIds = new PersistenceCollection();
        mIterator = iter;
        mNextCallState = NEXT_NOT_CALLED;
        mState = NEXT_NOT_CALLED;
        this.mType = type;
    }

    public boolean contains(Object o) {
        // Checks the raw ID collection, so it can report IDs that iteration would filter out.
        return mUniqueIds.contains(o);
    }

    public void setState(int state) {
        // mState is only stored and returned here; no other method reads it.
        mState = state;
    }

    protected void init() {
        // The attribute setup runs once, the first time a criterion is present; later calls skip
        // it because mSimpleSearchAttributes is then non-null.
        if (mSearchCriteria != null && mSimpleSearchAttributes == null) {
            try {
                // load simple search attributes from properties file
                String property;
                // Each principal type is accepted under its interface name or its short code, e.g.
                // IUser or USER, and reads its own list property.
                if ("IUser".equals(mPrincipalType) || "USER".equals(mPrincipalType)) {
                    property = "ume.principal.simple_search.attributes.user";
                    mSimpleSearchAttributes = PrincipalFactory.splitCommaSeparatedValue(property);

                    // Note: Simple search by userAccount is only supported for
                    // IUsers.
                    // We have to evaluate the value of the attribute j_user in
                    // method principalMatchesSimpleSearch()
                    if (mSimpleSearchAttributes.contains("j_user")) {
                        mLogonIDSet = true;
                        mSimpleSearchAttributes.remove("j_user");
                    }

                }
                else if ("IUserAccount".equals(mPrincipalType)
                        || "UACC".equals(mPrincipalType)) {
                    property = "ume.principal.simple_search.attributes.account";
                    mSimpleSearchAttributes = PrincipalFactory.splitCommaSeparatedValue(property);

                }
                else if ("IGroup".equals(mPrincipalType)
                        || "GRUP".equals(mPrincipalType)) {
                    property = "ume.principal.simple_search.attributes.group";
                    mSimpleSearchAttributes = PrincipalFactory.splitCommaSeparatedValue(property);

                }
                else if ("IRole".equals(mPrincipalType) || "ROLE".equals(mPrincipalType)) {
                    property = "ume.principal.simple_search.attributes.role";
                    mSimpleSearchAttributes = PrincipalFactory.splitCommaSeparatedValue(property);

                }
                else {
                    // Any other type, including null, aborts init; the catch below rewraps this as
                    // UMRuntimeException.
                    throw new UMException(
                        "Allowed values for principalType argument are: IPrincipalFactory.IUSER, IPrincipalFactory.IUSERACCOUNT, "
                                + "IPrincipalFactory.IGROUP, " + "IPrincipalFactory.IROLE and IActionFactory.IACTION");
                }

                // Add the simple search attributes to the attribute list which
                // is used
                // to load the additional attributes for each principal. This
                // should ensure
                // a faster evaluation of the simple search criteria because the
                // attribute
                // values are already read during the load of the principal.
                Iterator iter = mSimpleSearchAttributes.iterator();
                while (iter.hasNext()) {
                    mAttributeList.addAttribute("com.sap.security.core.usermanagement", (String)iter.next());
                }
            }
            catch (Exception e) {
                throw new UMRuntimeException(e);
            }

        }
        // Bulk pre-read only happens for a non-empty collection whose entries will be checked; for
        // TYPE_UNIQUEIDS_NOT_CHECKED nothing is loaded up front.
        if (!mUniqueIds.isEmpty() && mType != PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED) {
            // read principals and attributes to cache
            String[] principalIDs = (String[])mUniqueIds.toArray(new String[mUniqueIds.size()]);
            try {
                ((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipals(
                    principalIDs,
                    mAttributeList);
            }
            catch (Exception e) {
                // A failed bulk read is only traced; hasNext still loads each principal on its
                // own.
                if (mTrace.beDebug()) {
                    mTrace.debugT("init", e);
                }
            }
        }
    }

    public boolean hasNext() {
        // Only a fresh look-ahead advances the source. After a success or after exhaustion, the
        // stored answer is returned unchanged.
        if (mNextCallState == NEXT_NOT_CALLED) {
            while (mIterator.hasNext()) {
                mLastPrincipalID = (String)mIterator.next();

                // Entries the tenant may not access are dropped silently and the loop moves on.
                if (!this.isAllowedResultValue(mLastPrincipalID)) {
                    // do not check this uid
                    continue;
                }

                if (mReturnBrokenRelations || mType == TYPE_UNIQUEIDS_NOT_CHECKED) {
                    // don't check principal if broken relations are allowed
                    // return unique (without loading principal and matches
                    // search)
                    mLastPrincipalChecked = null;
                    if (this.principalMatchesSimpleSearch()) {
                        mNextCallState = NEXT_CALLED_SUCCESSFUL;
                        return true;
                    }
                }
                else {
                    try {
                        // don't return broken relations
                        if (mType == TYPE_PRINCIPALS) {
                            // TYPE_PRINCIPALS loads the full principal because next returns it.
                            // TYPE_UNIQUEIDS_CHECKED only needs a read-only copy to prove the ID
                            // resolves.
                            mLastPrincipalChecked = UMFactory.getPrincipalFactory().getPrincipal(
                                mLastPrincipalID,
                                mAttributeList);
                        }
                        else {
                            mLastPrincipalChecked = ((PrincipalFactory)UMFactory.getPrincipalFactory())
                                    .getReadonlyPrincipal(mLastPrincipalID, mAttributeList);
                        }
                        if (this.principalMatchesSimpleSearch()) {
                            mNextCallState = NEXT_CALLED_SUCCESSFUL;
                            return true;
                        }

                    }
                    catch (Exception nspex) {
                        // A principal that fails to load is traced and skipped, and the loop tries
                        // the next ID.
                        if (mTrace.beDebug()) {
                            mTrace.debugT("hasNext", "Checking principal \"" + mLastPrincipalID
                                    + "\" failed.", nspex);
                        }
                    }
                }
            }
            // ensure that last principal is not used in next()
            mLastPrincipalChecked = null;
            mLastPrincipalID = null;
            // Once in this state, later hasNext calls return false without touching the source
            // again.
            mNextCallState = NEXT_CALLED_FAILED;
            return false;
        }
        return (mNextCallState == NEXT_CALLED_SUCCESSFUL);
    }

    private boolean principalMatchesSimpleSearch() {
        // Without a criterion every entry matches.
        if (mSearchCriteria != null) {
            try {

                IPrincipal p = null;
                // Reuses the principal hasNext already loaded; otherwise a read-only copy with
                // mAttributeList is fetched.
                if (mLastPrincipalChecked != null) {
                    p = mLastPrincipalChecked;
                }
                else {
                    p = ((PrincipalFactory)UMFactory.getPrincipalFactory()).getReadonlyPrincipal(
                        mLastPrincipalID,
                        mAttributeList);
                }

                if (this.mSimpleSearchAttributes != null) {
                    Iterator iter = mSimpleSearchAttributes.iterator();
                    while (iter.hasNext()) {
                        String attributeName = (String)iter.next();
                        String[] values = p.getAttribute("com.sap.security.core.usermanagement", attributeName);

                        if (values != null) {
                            for (int i = 0; i < values.length; i++) {
                                // One matching value of any listed attribute is enough.
                                if (this.attributeMatchesSimpleSearch(values[i])) {
                                    return true;
                                }
                            }
                        }
                    }

                    // Logon IDs are consulted only for users and only when j_user was configured.
                    // A non-null account array then decides the result on its own.
                    if (mLogonIDSet && p instanceof IUser) {
                        IUserAccount[] accounts = ((IUser)p).getUserAccounts();
                        if (accounts != null) {
                            for (int i = 0; i < accounts.length; i++) {
                                if (accounts[i] != null) {
                                    if (this.attributeMatchesSimpleSearch(accounts[i].getLogonUid())) {
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    }
                    return false;

                }
            }
            catch (Exception e) {
                // A failure while loading or reading is traced and falls through to the final
                // true, so the entry is kept.
                if (mTrace.beDebug()) {
                    mTrace.debugT("principalMatchesSimpleSearch", "Checking principal \"" + mLastPrincipalID
                            + "\" failed.", e);
                }
            }

        }
        return true;
    }

    private boolean attributeMatchesSimpleSearch(String value) {
        boolean found = false;
        // A null value or a null criterion never matches.
        if (value != null && mSearchCriteria != null) {
            switch (mSearchMode) {
                case 0: // exact match
                    if (mCaseSensitivity) {
                        found = value.equals(mSearchCriteria);
                    }
                    else {
                        found = value.equalsIgnoreCase(mSearchCriteria);
                    }
                    return found;
                case 1: // substring match with '*' wildcards

                    String currentToken;
                    int currentIndex;
                    int lastIndex;
                    boolean startsWith;
                    boolean endsWith;
                    boolean isFirstElement;
                    StringTokenizer strt;

                    // A lone '*' matches any value without tokenizing.
                    if (mSearchCriteria.equals("*")) {
                        return true;
                    }
                    else {
                        if (mCaseSensitivity) {
                            // Tokens are the pieces of the criterion between asterisks. In
                            // case-insensitive mode both the tokens and the value are upper-cased
                            // before comparing.
                            strt = new StringTokenizer(mSearchCriteria, "*", false);
                        }
                        else {
                            strt = new StringTokenizer(mSearchCriteria.toUpperCase(), "*", false);
                        }

                        // Each flag is true when that end of the criterion is anchored, i.e. does
                        // not begin or end with '*'.
                        startsWith = !mSearchCriteria.startsWith("*");
                        endsWith = !mSearchCriteria.endsWith("*");

                        lastIndex = -1;
                        found = true;
                        isFirstElement = true;

                        // Example, case-sensitive, criterion ab*cd against abxcd. The tokens are
                        // ab and cd. ab is first and anchored, so startsWith(ab) holds; cd is last
                        // and anchored, so endsWith(cd) holds, giving true. For *ab* the single
                        // token only needs indexOf > -1. A criterion made only of asterisks yields
                        // no tokens, so the result stays true.
                        while (strt.hasMoreTokens() && found) {
                            currentToken = strt.nextToken();
                            if (mCaseSensitivity) {
                                currentIndex = value.indexOf(currentToken);
                            }
                            else {
                                currentIndex = value.toUpperCase().indexOf(currentToken);
                            }
                            if (isFirstElement && startsWith) {
                                if (mCaseSensitivity) {
                                    found = value.startsWith(currentToken);
                                }
                                else {
                                    found = value.toUpperCase().startsWith(currentToken);
                                }
                            }
                            else if (!strt.hasMoreTokens() && endsWith) {
                                if (mCaseSensitivity) {
                                    found = value.endsWith(currentToken);
                                }
                                else {
                                    found = value.toUpperCase().endsWith(currentToken);
                                }
                            }
                            else {
                                // An unanchored token must occur, and its first occurrence must
                                // lie after the previous token's first occurrence; for the first
                                // token this means indexOf > -1.
                                found = (currentIndex > lastIndex);
                            }

                            lastIndex = currentIndex;
                            isFirstElement = false;
                        }

                        return found;
                    }

                case 2: // lexicographically greater
                    if (mCaseSensitivity) {
                        found = value.compareTo(mSearchCriteria) > 0;
                    }
                    else {
                        // Both sides are lower-cased, e.g. value Beta against criterion alpha
                        // compares beta with alpha, which sorts after it, so this mode matches.
                        found = value.toLowerCase().compareTo(mSearchCriteria.toLowerCase()) > 0;
                    }
                    return found;
                case 3: // lexicographically lesser
                    if (mCaseSensitivity) {
                        found = value.compareTo(mSearchCriteria) < 0;
                    }
                    else {
                        found = value.toLowerCase().compareTo(mSearchCriteria.toLowerCase()) < 0;
                    }
                    return found;
                // Modes other than 0 to 3 match nothing.
                default:
                    return false;
            }
        }
        return found;
    }

    public void setType(int type) {
        mType = type;
    }

    public Object next() {
        if (hasNext()) {
            // Resetting the state consumes the parked entry, so the following hasNext advances the
            // source.
            mNextCallState = NEXT_NOT_CALLED;

            // Checked in this order, so with broken relations enabled even TYPE_PRINCIPALS yields
            // the ID string; TYPE_UNIQUEIDS_CHECKED falls through to the ID as well.
            if (mReturnBrokenRelations || mType == PrincipalIteratorImpl.TYPE_UNIQUEIDS_NOT_CHECKED) {
                return mLastPrincipalID;
            }
            if (mType == PrincipalIteratorImpl.TYPE_PRINCIPALS) {
                return mLastPrincipalChecked;
            }
            return mLastPrincipalID;
        }
        else {
            // Thrown once the source holds no further acceptable entry.
            throw new NoSuchElementException();
        }
    }

    public void remove() {
        throw new UnsupportedOperationException("Removing elements is not supported.");
    }

    public int getState() {
        return mState;
    }

    public int size() {
        // Counts the backing collection, including entries hasNext would filter out; it is 0 for
        // the iterator constructor.
        return mUniqueIds.size();
    }

}
