// Stand-in for the application server engine: objects attached to the current thread (such as
// "security"), reachable by name or by id.
package com.sap.engine.frame.core.thread;

public interface ThreadContext {

  public int getContextObjectId(String name);

  public Object getContextObject(int id);

  public Object getContextObject(String name);
}
