/*
 * Declares an empty package-private class with no members.
 */
package com.sap.security.core.persistence.imp;

/**
 * Only the implicit no-argument constructor exists, so instances hold no state.
 */
class SearchCriteriaClosure {}
