/*
 * Lets a caller register a ManagementListener with the implementing object.
 */
package com.sap.engine.frame.state;

public interface ManagementInterface {
	public void registerManagementListener(ManagementListener ml);

}
