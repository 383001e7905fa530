// Stand-in for the application server engine: the thread context of a thread serving a client.
package com.sap.engine.frame.core.thread;

public interface ClientThreadContext extends ThreadContext {
}
