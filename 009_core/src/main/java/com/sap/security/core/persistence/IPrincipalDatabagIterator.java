package com.sap.security.core.persistence;

import java.util.Iterator;

/**
 *
 * The IPrincipalDatabagIterator iterates over principal databags.
 */

public interface IPrincipalDatabagIterator extends Iterator{

}
