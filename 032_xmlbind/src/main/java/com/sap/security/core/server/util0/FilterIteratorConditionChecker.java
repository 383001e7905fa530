package com.sap.security.core.server.util0;

/**
 * Condition used by {@link FilterIterator}: decides for each object of the underlying iterator
 * whether it is handed out.
 */
public interface FilterIteratorConditionChecker {

    /**
     * @param object an object of the underlying iterator
     * @return true if the object is to be returned by the filter iterator
     */
    public boolean check(Object object);
}
