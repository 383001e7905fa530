// Stand-in for the application server engine's logging helper: the engine's standard log
// categories (of the com.sap.tc.logging replacement).
package com.sap.engine.lib.logging;

import com.sap.tc.logging.Category;

public class LoggingHelper {

  public static final Category SYS_SECURITY = Category.SYS_SECURITY;
}
