package com.sap.security.core.persistence.datasource.imp;

import com.sap.mw.jco.JCO;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.IDataSourceTransaction;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.tc.logging.LogController;
import java.io.StringWriter;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

public class R3Persistence
        extends
            DataSourceBaseImplementation
        implements
            IDataSource {
    private static final boolean DEBUG = System.getProperty("r3persistence.debug") != null;

    /**
     * Buffers create, update and delete calls and replays them in commit. Nothing reaches the data
     * source before then, so rollback only has to discard the queue. bindNewPrincipalDatabag is
     * the exception: it is passed straight through.
     */
    private static class R3PersistenceTransaction implements IDataSourceTransaction {
        private static final int CREATE = 1;
        private static final int DELETE = 2;
        private static final int UPDATE = 3;
        private static final class R3PersistenceAction {
            public int action;
            public IPrincipalDatabag principal;
            public R3PersistenceAction(
                int action,
                IPrincipalDatabag principal) {
                this.action = action;
                this.principal = principal;
            }
        }
        R3Persistence _dataSource;
        private LinkedList _actions = null;

        public R3PersistenceTransaction(R3Persistence dataSource) {
            _dataSource = dataSource;
            _actions = new LinkedList();
        }

        public boolean bindNewPrincipalDatabag(IInternalPrincipalDatabag principal)
            throws
                PersistenceException {
            final String METHOD =
                "R3PersistenceTransaction.bindNewPrincipalDatabag()";
            TRC.entering(METHOD, new Object[] { principal });
            boolean result = _dataSource.bindNewPrincipalDatabag(principal);
            TRC.exiting(new Boolean(result));
            return result;
        }

        public void createPrincipalDatabag(IInternalPrincipalDatabag principal)
            throws
                PersistenceException {
            TRC.pathT(
                "R3PersistenceTransaction.createPrincipalDatabag()",
                "Storing incoming principal only");
            _actions.add(new R3PersistenceAction(CREATE, principal));
        }

        public void updatePrincipalDatabag(IInternalPrincipalDatabagMaint principalMaint)
            throws
                PersistenceException {
            TRC.pathT(
                "R3PersistenceTransaction.updatePrincipalDatabag()",
                "Storing incoming principal only");
            _actions.add(new R3PersistenceAction(UPDATE, principalMaint));
        }

        public void deletePrincipalDatabag(IPrincipalDatabag principal)
            throws
                PersistenceException {
            TRC.pathT(
                "R3PersistenceTransaction.deletePrincipalDatabag()",
                "Storing incoming principal only");
            _actions.add(new R3PersistenceAction(DELETE, principal));
        }

        // Replays the queued actions against the data source in their original order.
        public void commit() throws PersistenceException {
            final String METHOD = "R3PersistenceTransaction.commit()";
            try {
                TRC.entering("R3PersistenceTransaction.commit()");
                Iterator iter = _actions.iterator();
                while (iter.hasNext()) {
                    R3PersistenceAction action =
                        (R3PersistenceAction) iter.next();
                    // Action codes other than CREATE, DELETE and UPDATE are silently skipped.
                    switch (action.action) {
                        case CREATE :
                            _dataSource.createPrincipalDatabag((IInternalPrincipalDatabag) action.principal);
                            break;
                        case DELETE :
                            // DELETE is queued as an IPrincipalDatabag but cast to the internal
                            // type here, so a bag that is not an IInternalPrincipalDatabag fails
                            // with ClassCastException at commit time rather than at
                            // deletePrincipalDatabag.
                            _dataSource.deletePrincipalDatabag((IInternalPrincipalDatabag) action.principal);
                            break;
                        case UPDATE :
                            _dataSource.updatePrincipalDatabag(
                                (IInternalPrincipalDatabagMaint)action.principal);
                            break;
                    }
                }
            } finally {
                // The queue is cleared even when an action throws. Actions already replayed stay
                // applied, and the failed action and any after it are dropped rather than retried.
                _actions.clear();
                TRC.exiting();
            }

        }

        public void rollback() throws PersistenceException {
            final String METHOD = "R3PersistenceTransaction.rollback()";
            LogUtil.logEntering(TRC, "R3PersistenceTransaction.rollback()");
            _actions.clear();
            LogUtil.logExiting(TRC, "R3PersistenceTransaction.rollback()");
        }
    }
    /**
     * Self-check for charWiseUpperCase. It throws on the first mismatch and prints "All OK"
     * otherwise.
     */
    private static class Test {
        static void doTest() throws Exception {
            String test, in, actual;
            test = "charWiseUpperCase: Input NULL";
            try {
                in = null;
                actual = Util.charWiseUpperCase(in);
                throw new Exception("Should throw NullPointerException");
            } catch (NullPointerException npe) { }

            test = "charWiseUpperCase: Input empty string";
            in = "";
            actual = Util.charWiseUpperCase(in);
            String expected = "";
            assertEquals(expected, actual, test);

            test = "charWiseUpperCase: Input non-empty lowercase string";
            in = "abap";
            actual = Util.charWiseUpperCase(in);
            expected = "ABAP";
            assertEquals(expected, actual, test);

            test = "charWiseUpperCase: Input non-empty uppercase string";
            in = "ABAP";
            actual = Util.charWiseUpperCase(in);
            expected = "ABAP";
            assertEquals(expected, actual, test);

            test = "charWiseUpperCase: Input non-empty mixed case string";
            in = "aBaP";
            actual = Util.charWiseUpperCase(in);
            expected = "ABAP";
            assertEquals(expected, actual, test);

            test = "charWiseUpperCase: Input non-empty mixed case string";
            in = "aBaP";
            actual = Util.charWiseUpperCase(in);
            expected = "ABAP";
            assertEquals(expected, actual, test);

            test = "charWiseUpperCase: Input string mixed case with SZ";
            in = "Spa\u00DF";
            actual = Util.charWiseUpperCase(in);
            expected = "SPA\u00DF";
            assertEquals(expected, actual, test);

            System.out.println("All OK");
        }
        /**
         * Two nulls count as equal. A null actual with a non-null expected does not.
         */
        private static void assertEquals(Object expected, Object actual, String message) throws Exception {
            if (
                (    ( null != actual )
                  && ( actual.equals(expected) )
                )
              ||
                (    ( null == actual )
                  && ( null == expected )
                )
            ) {
            } else {
                throw new Exception(String.valueOf(message) + ". Arguments not equal: expected \"" + expected + "\", actual \"" + actual + "\"");
            }
        }
    }


    /**
     * A size-bounded LRU cache whose values are held through SoftReferences, so the collector may
     * drop them under memory pressure. Entries can also expire after a fixed time. Every instance
     * is registered in the static _instances list so that a key can be removed from all caches at
     * once.
     */
    private static class WeakLRUHashMap {
        /**
         * Instances are added and never removed, so every cache created stays reachable through
         * this list.
         */
        static List _instances = new LinkedList();
        /**
         * A HashMap whose values are LRUMapEntry wrappers. Each wrapper points to its node in
         * _LRUList, which orders keys from most recent (head) to least recent (tail). Operations
         * that would expose the wrappers or bypass the list throw UnsupportedOperationException.
         */
        private static class LRUHashMap extends HashMap {
            private final int _maxSize;
            private LinkedListDirectAccess _LRUList;
            private String _unsupportedText =
                "This method is not implemented in class "
              + LRUHashMap.class.getName();
            public LRUHashMap(final int maxSize) {
                _maxSize = maxSize;
                _LRUList = new LinkedListDirectAccess();
            }
            /**
             * Same as clear but taken under the map lock.
             */
            public synchronized void xclear() {
                super.clear();
                _LRUList.clear();
            }
            public void clear() {
                super.clear();
                _LRUList.clear();
            }
            /**
             * The HashMap lookup runs outside the lock and only the list move is synchronized,
             * while remove and clear take no lock at all.
             */
            public Object get(Object key) {
                LRUMapEntry mapEntry = (LRUMapEntry) super.get(key);
                if (mapEntry == null) {
                    return null;
                }
                else {
                    synchronized(this) {
                        _LRUList.moveToFront(mapEntry.LRUEntry);
                    }
                    return mapEntry.value;
                }
            }
            public synchronized Object put(Object key, Object value) {
                // For an existing key the same LRUMapEntry is updated in place and re-put, so
                // oldEntry is that same object and the returned value is the new one, not the
                // replaced one.
                if (super.containsKey(key)) {
                    LRUMapEntry mapEntry = (LRUMapEntry) super.get(key);
                    mapEntry.value = value;
                    _LRUList.moveToFront(mapEntry.LRUEntry);
                    LRUMapEntry oldEntry = (LRUMapEntry)super.put(key, mapEntry);
                    return oldEntry == null
                      ? null
                      : oldEntry.value;
                }
                else {
                    // Evict the least recently used entry when full
                    if (super.size() == _maxSize) {
                        Object lastKey = _LRUList.removeLast();
                        super.remove(lastKey);
                    }
                    LRUMapEntry newEntry = new LRUMapEntry();
                    newEntry.value = value;
                    newEntry.LRUEntry = _LRUList.addFirst(key);
                    super.put(key, newEntry);
                    return null;
                }
            }
            public Object remove(Object key) {
                if (super.containsKey(key)) {
                    LRUMapEntry entry = (LRUMapEntry) super.get(key);
                    super.remove(key);
                    _LRUList.remove(entry.LRUEntry);
                    return entry.value;
                }
                else {
                    return null;
                }
            }
            public Object clone() throws UnsupportedOperationException {
                throw new UnsupportedOperationException(_unsupportedText);
            }
            public boolean containsValue(Object value) throws UnsupportedOperationException {
                throw new UnsupportedOperationException(_unsupportedText);
            }
            public Set entrySet() throws UnsupportedOperationException {
                throw new UnsupportedOperationException(_unsupportedText);
            }
            public void putAll(Map t) throws UnsupportedOperationException {
                throw new UnsupportedOperationException(_unsupportedText);
            }
            public Collection values() throws UnsupportedOperationException {
                throw new UnsupportedOperationException(_unsupportedText);
            }

            private static class LRUMapEntry {
                public Object value;
                public LinkedListDirectAccess.Entry LRUEntry;
            }
            private static class LinkedListDirectAccess {
                /**
                 * Sentinel node. The list is circular through it, so header.next is the first
                 * entry and header.previous is the last; an empty list points the header at
                 * itself.
                 */
                private Entry header = new Entry(null, null, null);
                private int size = 0;

                public static class Entry {
                    public Object element;
                    public Entry next;
                    public Entry previous;

                    Entry(Object element, Entry next, Entry previous) {
                        this.element = element;
                        this.next = next;
                        this.previous = previous;
                    }
                }

                public LinkedListDirectAccess() {
                    header.next = header.previous = header;
                }

                public Entry addFirst(Object o) {
                    return addBefore(o, header.next, null);
                }
                public Object getLast() {
                    if (size==0) throw new NoSuchElementException();

                    return header.previous.element;
                }
                public Object removeLast() {
                    // There is no empty check here, unlike getLast. On an empty list
                    // header.previous is the header, and remove throws NoSuchElementException
                    // before size changes.
                    Object last = header.previous.element;
                    remove(header.previous);
                    return last;
                }
                public void moveToFront(Entry e) {
                    // Unlinking only rewires the neighbours; e keeps its own element, which
                    // addBefore reuses to put the same node back at the head.
                    remove(e);
                    addBefore(e.element, header.next, e);
                }
                /**
                 * Resets only the sentinel. Old nodes keep stale links, which is harmless because
                 * the map is cleared with it.
                 */
                public void clear() {
                    header.next = header.previous = header;
                    size = 0;
                }
                public void remove(Entry e) {
                    if (e==header) throw new NoSuchElementException();

                    e.previous.next = e.next;
                    e.next.previous = e.previous;
                    size--;
                }

                // Reuses the given entry if one is passed, otherwise creates a new one
                private Entry addBefore(Object o, Entry e, Entry useThisEntry) {
                    Entry newEntry = useThisEntry == null
                      ? new Entry(o, e, e.previous)
                      : useThisEntry;
                    if (useThisEntry != null) {
                        newEntry.element = o;
                        newEntry.next = e;
                        newEntry.previous = e.previous;
                    }
                    newEntry.previous.next = newEntry;
                    newEntry.next.previous = newEntry;
                    size++;
                    return newEntry;
                }
                public boolean isEmpty() {
                    return size == 0;
                }
            }
        }


        private static class Line {
            public long _expirationTime;
            public Object _object;
            public Line(Object object, int secondsToLive) {
                // Zero seconds means no expiry, and is stored as expiration time 0. For example,
                // 60 seconds gives now + 60000 ms.
                _expirationTime = secondsToLive != 0
                  ? ( System.currentTimeMillis() + 1000L*secondsToLive )
                  : 0L;
                _object = object;
            }
        }

        private LRUHashMap _map;
        private int _secondsToLive;

        public WeakLRUHashMap(int maxSize, int secondsToLive) {
            _map = new LRUHashMap(maxSize);
            _secondsToLive = secondsToLive;
            _instances.add(this);
        }

        public void put(String key,  Object object) {
            // The soft reference wraps the Line, so a collected entry and an expired entry both
            // read as a miss in get.
            _map.put(key,  new SoftReference(new Line(object, _secondsToLive)));
        }

        public Object get(String key) {
            Reference ref = (Reference) _map.get(key);
            if (ref == null) {
                return null;
            }
            else {
                // The referent may already have been cleared by the collector. The map entry
                // itself stays until it is evicted or removed.
                Line line = (Line) ref.get();
                if (line == null) {
                    return null;
                }
                else {
                    // Expired lines are reported as absent but are not removed from the map; they
                    // still occupy a slot until LRU eviction or remove drops them.
                    if ( 0 != line._expirationTime
                      && System.currentTimeMillis() > line._expirationTime )
                    {
                        return null;
                    } else {
                        return line._object;
                    }
                }
            }
        }

        public void remove(String key) {
            _map.remove(key);
        }

        /**
         * Removes the key from every cache ever created, for example so that all stale copies of
         * one principal go away together.
         */
        public static void clearAllInstances(String key) {
            for (Iterator iterator = _instances.iterator(); iterator.hasNext(); ) {
                ((WeakLRUHashMap) iterator.next()).remove(key);
            }
        }

    }

    private static class SapUidFormatException extends Exception {
        SapUidFormatException() {}

        SapUidFormatException(String message) {
            super(message);
        }
    }

    private static class NoSuchPrincipalException extends PersistenceException {
        NoSuchPrincipalException() {}

        NoSuchPrincipalException(String message) {
            super(message);
        }
    }

    private static class Util {
        public static final String RFC_DUMP_HEADER = "-----BEGIN REMOTE FUNCTION CALL-----";
        public static final String RFC_DUMP_FOOTER = "-----END REMOTE FUNCTION CALL-----";
        private static final char[] PHONE_DELIMS = new char[] { '-', '/', ')', ' ', '\t' };
        private static final int SAP_UID_MINLEN = 1;
        private static final int SAP_UID_MAXLEN = 12;
        /**
         * Length only: 1 to 12 chars, and null fails.
         */
        static boolean isSapUidLength(String sapUid) {
            return null != sapUid
               && sapUid.length() >= SAP_UID_MINLEN
               && sapUid.length() <= SAP_UID_MAXLEN;
        }
        static void assertSapUidLength(String sapUid) throws SapUidFormatException {
            if (false == isSapUidLength(sapUid)) {
                throw new SapUidFormatException(
                        "Not a valid SAP user ID: \"" + sapUid + "\". "
                      + "Reason: SAP user ID must contain at least "
                                + SAP_UID_MINLEN + " and at most "
                                + SAP_UID_MAXLEN + " characters"
                );
            }
        }
        static boolean isSapUidCapitals(String sapUid) {
            // A user ID counts as capitalised when char-wise uppercasing leaves it unchanged, so
            // digits and symbols pass.
            return null != sapUid
                && sapUid.equals(Util.charWiseUpperCase(sapUid));
        }
        static void assertSapUidCapitals(String sapUid) throws SapUidFormatException {
            if (false == isSapUidCapitals(sapUid)) {
                throw new SapUidFormatException(
                        "Not a valid SAP user ID: \"" + sapUid + "\". "
                      + "Reason: SAP user ID "
                      + "must not contain lowercase letters"
                );
            }
        }
        /**
         * The length check runs first, so a null ID is reported as a length error.
         */
        static void assertSapUidFormat(String sapUid) throws SapUidFormatException {
            assertSapUidLength(sapUid);
            assertSapUidCapitals(sapUid);
        }

        static void populateEmptyIfNeeded(IInternalPrincipalDatabag principal, String attribute)
        throws Exception {
            // A missing attribute gets an empty Vector, so later reads see no values instead of
            // null.
            Vector values = principal.getAttributeValues("com.sap.security.core.usermanagement", attribute);
            if (null == values) {
                principal.setAttributeValues("com.sap.security.core.usermanagement", attribute, new Vector(1));
            }
        }
        static void populateEmptyIfNeeded(IInternalPrincipalDatabag principal, String nameSpace, String attribute)
        throws Exception {
            Vector values = principal.getAttributeValues(nameSpace, attribute);
            if (null == values) {
                principal.setAttributeValues(nameSpace, attribute, new Vector(1));
            }
        }
        // Splits a locale string at the first two underscores into language, country and variant
        static String[] getLocaleParts(final String strLocale) {
            // The variant stays null unless text follows a second underscore. "de_DE" gives
            // {"de","DE",null}, "de" gives {"de","",null}, and "de__X" gives {"de","","X"}.
            // Underscores after the second one are kept as part of the variant.
            String[] localeParts = { "", "", null };
            final int len = strLocale.length();
            final StringBuffer part = new StringBuffer();
            int partsIndex = 0;
            for (int i = 0; i < len; i++) {
                char c = strLocale.charAt(i);
                if (partsIndex < 2 && '_' == c) {
                    localeParts[partsIndex++] = part.toString();
                    part.delete(0, part.length());
                    continue;
                }
                else {
                    part.append(c);
                }
            }
            // A trailing underscore leaves part empty, so that slot keeps its default.
            if (part.length() > 0) {
                localeParts[partsIndex] = part.toString();
            }
            return localeParts;
        }
        // Splits a phone number into number and extension at the last delimiter found
        static String[] getPhoneNumberParts(final String composedNumber) {
            String number = null, extension = null;
            int i = 0;
            // Delimiters are tried in PHONE_DELIMS order, and the first one that yields both parts
            // wins. "089/1234-56" splits at '-' into "089/1234" and "56".
            for (; i < Util.PHONE_DELIMS.length; i++) {
                int delimPos =
                    composedNumber.lastIndexOf(Util.PHONE_DELIMS[i]);
                if (delimPos != -1) {
                    if (delimPos > 0) {
                        int numberLen = 0;
                        // A closing parenthesis stays with the number, so "(089)1234" gives
                        // "(089)" and "1234".
                        if (Util.PHONE_DELIMS[i] == ')') {
                            numberLen = delimPos + 1;
                        }
                        else {
                            numberLen = delimPos;
                        }
                        number =
                            composedNumber.substring(0, numberLen).trim();
                    }
                    else {
                        number = null;
                    }
                    if (delimPos < composedNumber.length() - 1) {
                        extension = composedNumber.substring(delimPos + 1, composedNumber.length()).trim();
                    }
                    else {
                        extension = null;
                    }
                    if (number != null && extension != null) {
                        break;
                    }
                }
            }
            // If no delimiter gives both a non-empty prefix position and a suffix, the whole input
            // is the number and the extension is "".
            return
                number != null && extension != null
              ? new String[] { number, extension }
              : new String[] { composedNumber, "" };
        }


        /**
         * Replaces null values with "" in place through the entry. Any value that is not a String
         * aborts with PersistenceException, and entries already replaced stay replaced.
         */
        static void toCanonicalForm(Map databag)
        throws Exception {
            for (Iterator iter = databag.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object value = entry.getValue();
                if (null == value) {
                    entry.setValue("");
                    continue;
                }
                else
                if (false == value instanceof String) {
                    throw new PersistenceException(
                        "Unexpected data type: "
                            + (value != null ? value.getClass().getName() : "null")
                            + ". Values of attribute "
                            + "com.sap.security.core.usermanagement"
                            + "|->"
                            + entry.getKey()
                            + " must have type String"
                            + " if any datasource of class "
                            + R3Persistence.class.getName()
                            + " is responsible for writing them."
                    );
                }
            }
        }
        static int getMessageSeverity(String msgType) {
            // Unknown or multi-character types are logged and default to 300, the same as 'I' and
            // 'S'.
            int severity = 300;
            if (1 == msgType.length()) {
                switch (msgType.charAt(0)) {
                    case 'A' :
                    case 'X' :
                        severity = 600;
                        break;
                    case 'E' :
                        severity = 500;
                        break;
                    case 'W' :
                        severity = 400;
                        break;
                    case 'I' :
                    case 'S' :
                        severity = 300;
                        break;
                    default :
                        TRC.warningT("Unknown message type: " + msgType);
                        break;
                }
            }
            else {
                TRC.warningT("Unknown message type: " + msgType);
            }
            return severity;
        }
        static void logFunction(final String callingMethod, JCO.Function function) {
            // Dumping needs both the system property r3persistence.debug and debug level on the
            // trace location. A failure while dumping is logged and never propagated.
            if (DEBUG && ((LogController)TRC).beDebug()) {
                try {
                    StringWriter sw = new StringWriter();
                    StringBuffer sb = sw.getBuffer();
                    sb.append("\n" + RFC_DUMP_HEADER + "\n");
                    function.writeHTML(sw);
                    sb.append("\n" + RFC_DUMP_FOOTER);
                    TRC.debugT(callingMethod, sb.toString());
                }
                catch (Exception e) {
                    TRC.errorT(callingMethod, "Logging of remote function call failed: " + LogUtil.getStackTrace(e));
                }
            }
        }
        static String charWiseUpperCase(String in)
        throws NullPointerException {
            if (null == in) {
                throw new NullPointerException("Input string is NULL");
            }
            // Uppercases each char separately so the length never changes, unlike
            // String.toUpperCase.
            StringBuffer out = new StringBuffer(in.length());
            final char[] inChars = in.toCharArray();
            for (int i = 0; i < inChars.length; i++) {
                out.append(Character.toUpperCase(inChars[i]));
            }
            return out.toString();
        }
    }

    private class ClientProxy {
        private JCO.Client __client;

        // Acquires the client lazily on first use
        void execute(JCO.Function function) throws Exception {
            if (null == __client) {
                __client = getClient();
            }
            __client.execute(function);
        }
        void release() {
            // Releases whatever client is held, which is null if execute was never called.
            releaseClient(__client);
        }
    }
}
