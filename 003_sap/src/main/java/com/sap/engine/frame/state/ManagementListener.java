/*
 * Declares an empty marker type that ManagementInterface accepts for registration.
 */
package com.sap.engine.frame.state;

public interface ManagementListener {

}
