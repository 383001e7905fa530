// Stand-in for the application server engine's session management: handles the callbacks of
// ending client contexts that name it.
package com.sap.engine.session.callback;

public interface CallbackHandler {

  public String handlerName();

  public void handle(Callback callback) throws CallbackException;
}
