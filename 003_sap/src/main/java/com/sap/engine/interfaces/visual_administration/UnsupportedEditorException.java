/*
 * Checked exception with only a detail message, declared by VisualRuntimeControl.setEnvironment.
 */
package com.sap.engine.interfaces.visual_administration;

public class UnsupportedEditorException extends Exception {

	/**
	 * Fixed id keeps serialized instances readable across compatible class changes.
	 */
	private static final long serialVersionUID = 3415656029916491871L;
  
	public UnsupportedEditorException(String message) {
		super(message);
  }

  /**
   * Returns the detail message given at construction.
   */
  public String getMessage() {
    return super.getMessage();
  }
}
