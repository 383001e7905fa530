/*
 * A UMException subtype with no members of its own, only a fixed serialVersionUID.
 */
package com.sap.security.core;

import com.sap.security.api.UMException;

public class NoSuchPrincipalDatabagException extends UMException {
    static final long serialVersionUID = 4180295655555384620L;
}
