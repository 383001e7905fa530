package com.sap.security.core.server.jaas.spnego.krb5;

import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;

import java.io.IOException;

/**
 * Class representing a Kerberos Principal Name as referenced in (RFC 4120)
 */
public class KrbPrincipalName {
  
  private static final String[] TYPE_NAMES = {
    "NT-UNKNOWN",   // Name type not known 
    "NT-PRINCIPAL", // Just the name of the principal as in DCE, or for users 
    "NT-SRV-INST",  // Service and other unique instance (krbtgt) 
    "NT-SRV-HST",   // Service with host name as instance (telnet, rcommands) 
    "NT-SRV-XHST",  // Service with host as remaining components 
    "NT-UID"        // Unique ID 
  };
  
  private int type;
  private String name;
  
  /**
   * The type is read before the name components, and both elements must be present.
   */
  public KrbPrincipalName(AsnInputStream ais) throws IOException {
    ais = ais.readSequence();
    this.type = ais.readContextSpecific().readInteger().intValue();
    readName(ais);
  }
  
  public int getType() {
    return type;
  }
  
  public String getTypeString() {
    // Types outside 0 to 5 map to "NT-UNKNOWN"; for example, type 10 prints as NT-UNKNOWN.
    return ((type < 0) || (type >= TYPE_NAMES.length)) ? TYPE_NAMES[0] : TYPE_NAMES[type];
  }
  
  public String getName() {
    return name;
  }
  
  /**
   * Components are joined with "/", so "HTTP" and "host" become "HTTP/host". An empty sequence
   * yields "" rather than null, and the trailing separator is removed only when something was
   * appended.
   */
  private void readName(AsnInputStream ais) throws IOException {
    ais = ais.readContextSpecific().readSequence();
    StringBuffer sb = new StringBuffer();
    while (ais.available() > 0) {
      String namePart = ais.readString();
      sb.append(namePart).append("/");
    }
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }
    this.name = sb.toString();
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("[type: ").append(getTypeString()).append(", ");
    buf.append("name: ").append(name).append("]");
    
    return buf.toString();
  }
  
  public boolean equals(Object obj) {
    KrbPrincipalName principalName = (KrbPrincipalName)obj;
    return this.name.equals(principalName.name);
  }
  
  public int hashCode() {
    return this.type + this.name.hashCode();
  }
}
