package com.sap.security.core.server.util0;

import java.util.NoSuchElementException;

/**
 * A doubly linked list that hands out its nodes, so that a node can be removed or moved to the
 * front in constant time without a search (used by {@link LRUHashMap} and the assertion store).
 */
public class LinkedListDirectAccess {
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

    /**
     * The returned node is the handle that moveToFront and remove take later.
     */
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
        // Unlinking the sentinel would break the ring for every later operation, so it is
        // rejected.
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
        // A reused node still holds its links from before it was unlinked; they are overwritten
        // here before the neighbours point at it.
        if (useThisEntry != null) {
            newEntry.element = o;
            newEntry.next = e;
            newEntry.previous = e.previous;
        }
        // Splices the node between e.previous and e. For addFirst that is between the header and
        // the old first entry.
        newEntry.previous.next = newEntry;
        newEntry.next.previous = newEntry;
        size++;
        return newEntry;
    }
    public boolean isEmpty() {
        return size == 0;
    }
}
