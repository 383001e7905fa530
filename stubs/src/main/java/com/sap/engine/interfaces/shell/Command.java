// Stand-in for the application server engine's shell: a command a service registers; the shell
// runs it by name with the words typed after the name.
package com.sap.engine.interfaces.shell;

import java.io.InputStream;
import java.io.OutputStream;

public interface Command {

  /**
   * The name the command is typed by.
   */
  public String getName();

  /**
   * The group the command is listed under (the service's).
   */
  public String getGroup();

  public String getHelpMessage();

  public void exec(InputStream input, OutputStream output, String[] params);
}
