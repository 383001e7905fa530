// Stand-in for the application server engine's session management: a callback registered in a
// client context, delivered to the handler of the same name when the client context ends.
package com.sap.engine.session.callback;

import java.io.Serializable;

public interface Callback extends Serializable {

  public String handlerName();
}
