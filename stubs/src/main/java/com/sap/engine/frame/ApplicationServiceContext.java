// Stand-in for the application server engine: the context handed to ApplicationServiceFrame.start.
package com.sap.engine.frame;

public interface ApplicationServiceContext extends ServiceContext {
}
