/*
 * Stand-in (replacement) for the XML security toolkit of the application server
 * (com.sap.engine.lib.xml): called members only, handing on to the JDK and Apache Santuario xmlsec.
 */
package com.sap.engine.lib.xml.signature;

import org.w3c.dom.Node;

/**
 * The data flowing through the transforms of a signature reference: a node set (given as its
 * top node) or octets.
 */
public class Data {

  private Node node;
  private byte[] octets;

  public Data(Node node) {
    this.node = node;
  }

  public Data(byte[] octets) {
    this.octets = octets;
  }

  /**
   * @return the top node of the node set, or null if the data are octets.
   */
  public Node getNode() {
    return node;
  }

  /**
   * @return the octets, or null if the data are a node set.
   */
  public byte[] getOctets() {
    return octets;
  }

  /**
   * Replaces the data by octets (the result of a transform).
   */
  public void setOctets(byte[] octets) {
    this.octets = octets;
    this.node = null;
  }
}
