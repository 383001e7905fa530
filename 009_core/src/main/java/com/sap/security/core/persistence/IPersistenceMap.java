package com.sap.security.core.persistence;

import java.io.Serializable;
import java.util.Map;

/**
 * The interface IPersistenceMap is used for internal processing of
 * attributevalues. It is meant to provide a common interface for Hashtables
 * and Maps.
 * 
 */
public interface IPersistenceMap extends Map, Serializable {

}
