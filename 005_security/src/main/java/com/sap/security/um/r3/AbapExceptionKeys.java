package com.sap.security.um.r3;

/**
 * Keys of the ABAP exceptions (<code>JCO.AbapException.getKey()</code>) that the user factory
 * handles.
 */
interface AbapExceptionKeys {
}
