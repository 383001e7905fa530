/*
 * Parses the mechanism token carried inside an SPNEGO negTokenInit: a constructed element whose
 * contents are an object identifier, one element that is passed over, and the data from which a
 * KrbApReq is built.
 */
package com.sap.security.core.server.jaas.spnego;

import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;
import com.sap.security.core.server.jaas.spnego.krb5.KrbApReq;
import com.sap.security.core.server.jaas.spnego.util.Utils;

import java.io.IOException;

public class MechToken {

  private String objID;
  private KrbApReq krbApReq;


  public MechToken(AsnInputStream ais) throws IOException{
    // readConstructed fails unless the constructed bit is set; the caller's stream moves past the
    // whole element, and ais now covers only its contents.
    ais = ais.readConstructed();

    objID     = ais.readObjectID();
    ais.skipObjects(1); // skip the element in front of the KRB5 AP-REQ.
    
    krbApReq = new KrbApReq(ais);
    
  }

  public String getObjectID() {
    return objID;
  }

  public KrbApReq getKrbApReq() {
    return krbApReq;
  }

 /*
  * (non-Javadoc)
  * @see java.lang.Object#toString()
  */
 public String toString() {

   StringBuffer buf = new StringBuffer();

   buf.append("Mech Token [\n");

   buf.append("    OID: ").append(objID).append('\n');
   buf.append("    ").append(Utils.stringReplaceAll(krbApReq.toString(),"\n","\n    ")).append("\n");

   buf.append("]");

   return buf.toString();
 }

}
