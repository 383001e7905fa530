// Stand-in for the application server engine's shell: services register their commands here
// (the interface is provided under the name "shell").
package com.sap.engine.interfaces.shell;

public interface ShellInterface {

  /**
   * Registers the commands and returns the id that unregisters them.
   */
  public int registerCommands(Command[] commands);

  public void unregisterCommands(int id);
}
