package com.sap.security.core.server.destinations.service;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;

/**
 * Test service: started by the server start, it keeps its service context for the tests.
 */
public class ContextFrame implements ApplicationServiceFrame {

  /**
   * Static, so tests read it without a reference to the frame; it is null before start and after
   * stop.
   */
  static ApplicationServiceContext context;

  public void start(ApplicationServiceContext serviceContext) {
    context = serviceContext;
  }

  public void stop() {
    context = null;
  }
}
