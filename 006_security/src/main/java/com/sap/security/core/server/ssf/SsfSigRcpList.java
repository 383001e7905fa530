package com.sap.security.core.server.ssf;

import java.util.ArrayList;

/**
 * The signers of a verified XML signature, or the recipients of an XML encryption.
 */
public class SsfSigRcpList {

  private final ArrayList list = new ArrayList();

  public void add(SsfSigRcpInfo info) {
    list.add(info);
  }

  public SsfSigRcpInfo get(int index) {
    // Entries keep the order they were added in. An index outside 0..size()-1 throws
    // IndexOutOfBoundsException.
    return (SsfSigRcpInfo) list.get(index);
  }

  public int size() {
    return list.size();
  }

  public String toString() {
    return list.toString();
  }
}
