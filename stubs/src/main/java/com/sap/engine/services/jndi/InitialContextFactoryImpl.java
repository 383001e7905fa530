// Stand-in for the application server engine's naming service: every InitialContext made with
// this factory sees the one in-memory naming tree of the running server (the boot sets this
// factory as java.naming.factory.initial).
package com.sap.engine.services.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class InitialContextFactoryImpl implements InitialContextFactory {

  private static final MemoryContext ROOT = new MemoryContext("", new Hashtable<>());

  public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
    return new MemoryContext(ROOT, environment == null ? new Hashtable<>() : environment);
  }
}
