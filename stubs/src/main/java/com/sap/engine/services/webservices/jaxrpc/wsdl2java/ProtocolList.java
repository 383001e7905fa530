/*
 * Stand-in for the web-services client runtime of the application server engine (proxies and
 * their protocol chain): the protocols of a proxy, called in the order they were added.
 */
package com.sap.engine.services.webservices.jaxrpc.wsdl2java;

import java.util.ArrayList;
import java.util.List;

public class ProtocolList {

  private final List protocols = new ArrayList();
  private final PropertyContext featureConfig;

  ProtocolList(PropertyContext featureConfig) {
    this.featureConfig = featureConfig;
  }

  /** The protocol with this name, or null. */
  public synchronized AbstractProtocol getProtocol(String name) {
    for (int i = 0; i < protocols.size(); i++) {
      AbstractProtocol protocol = (AbstractProtocol) protocols.get(i);
      if (name.equals(protocol.getName())) {
        return protocol;
      }
    }
    return null;
  }

  /** Adds the protocol at the end of the chain and initializes it with the proxy's feature configuration. */
  public synchronized void add(AbstractProtocol protocol) {
    protocol.init(featureConfig);
    protocols.add(protocol);
  }

  synchronized AbstractProtocol[] toArray() {
    return (AbstractProtocol[]) protocols.toArray(new AbstractProtocol[protocols.size()]);
  }
}
