package com.sap.security.api;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over principals given either as unique IDs or as principal objects and returns them
 * in the form the type asks for:
 * <ul>
 * <li>{@link #ITERATOR_TYPE_UNIQUEIDS_CHECKED}: unique IDs of the principals that exist,</li>
 * <li>{@link #ITERATOR_TYPE_UNIQUEIDS_NOT_CHECKED}: unique IDs, without a check,</li>
 * <li>{@link #ITERATOR_TYPE_PRINCIPALS}: principal objects; IDs that cannot be read are
 * skipped.</li>
 * </ul>
 */
public class PrincipalIterator implements Iterator {

  public static final int ITERATOR_TYPE_UNIQUEIDS_CHECKED = 0;
  public static final int ITERATOR_TYPE_UNIQUEIDS_NOT_CHECKED = 1;
  public static final int ITERATOR_TYPE_PRINCIPALS = 2;

  /** The form of the elements returned. */
  protected int mType = ITERATOR_TYPE_UNIQUEIDS_NOT_CHECKED;

  /** The attributes to read for each principal. */
  protected AttributeList mAttributeList;

  /** Simple search settings that subclasses filter on; no search when null. */
  protected String mSearchCriteria;
  protected String mPrincipalType;
  protected int mSearchMode;
  protected boolean mCaseSensitivity;

  private Iterator mSource;
  private Object mNext;

  /**
   * Leaves mSource null, so a subclass using this constructor must override hasNext and next.
   */
  protected PrincipalIterator() {
  }

  public PrincipalIterator(Iterator iterator, int type) {
    mSource = iterator;
    mType = type;
  }

  public boolean hasNext() {
    // A loop, not a single step: convert returns null for skipped elements, and hasNext must not
    // report false while later elements remain.
    while (mNext == null && mSource.hasNext()) {
      mNext = convert(mSource.next());
    }
    return mNext != null;
  }

  public Object next() {
    // Fetches the element here too, so next works without a preceding hasNext call.
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    Object next = mNext;
    // Clearing the slot makes the following hasNext fetch a new element.
    mNext = null;
    return next;
  }

  public void remove() {
    throw new UnsupportedOperationException("Removing elements is not supported.");
  }

  /** Null when the element is to be skipped. */
  private Object convert(Object element) {
    // Null elements are skipped; null also marks an empty mNext, so it could never be returned.
    if (element == null) {
      return null;
    }
    // No lookup for this type; IDs are returned without checking that they exist.
    if (mType == ITERATOR_TYPE_UNIQUEIDS_NOT_CHECKED) {
      return element instanceof IPrincipal ? ((IPrincipal) element).getUniqueID() : element;
    }
    if (element instanceof IPrincipal) {
      return mType == ITERATOR_TYPE_PRINCIPALS ? element : ((IPrincipal) element).getUniqueID();
    }
    // Any element that is not a principal must be a unique ID string.
    try {
      // The read both checks existence and, for principal iterators, supplies the object. A null
      // or failed read skips the ID.
      IPrincipal principal = UMFactory.getPrincipalFactory().getPrincipal((String) element, mAttributeList);
      if (principal == null) {
        return null;
      }
      return mType == ITERATOR_TYPE_PRINCIPALS ? (Object) principal : element;
    } catch (UMException e) {
      return null;
    }
  }
}
