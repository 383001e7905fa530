/*
 * Decodes an SPNEGO negTokenInit inside the constructor in one pass, checking each layer in turn:
 * the APPLICATION wrapper, the SPNEGO object identifier, the [0] element and its sequence, then
 * the [0] to [3] fields by tag. A missing required part ends parsing with an IOException naming
 * the next tag found. The mechToken octets are kept raw and also parsed into a MechToken, and the
 * getters and toString expose the decoded values.
 */
package com.sap.security.core.server.jaas.spnego;

import com.sap.security.core.server.jaas.spnego.asn1.AsnInputStream;
import com.sap.security.core.server.jaas.spnego.util.Utils;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The class <code>SPNEGOToken</code> represents an SPNEGO negTokenInit: SPNEGO(KRB5(?)).
 *
 */

public class SPNEGOToken {

  /**
   * Compared with the decoded OID string, so the dotted form produced by readObjectID must match
   * exactly.
   */
  private static final String OID_SPNEGO = new String("1.3.6.1.5.5.2");

  private String spnegoOID;
  private List mechTypes = new ArrayList();
  private String reqFlags;
  private byte[] mechTokenBytes;
  private MechToken mechToken;
  private byte[] mechListMICBytes;
  /**
   * Constructs a <code>SPNEGOToken</code> from an  <code>AsnInputStream</code>.
   * An <code>IOException</code> will be thrown if the token is not a
   * valid SPNEGO negTokenInit.
   * @param ais the <code>AsnInputStream</code> representing an SPNEGO negTokenInit.
   * @throws IOException if an I/O or encoding exception occurs.
   */
  public SPNEGOToken(AsnInputStream ais) throws IOException {
    if (ais.isApplication() && ais.isConstructed()) {
      ais = ais.readConstructed();
      if (ais.getTag() == AsnInputStream.OBJECT_ID) {
        spnegoOID = ais.readObjectID();
        if (spnegoOID.equals(OID_SPNEGO)) {
          if (ais.isContextSpecific() && ais.isConstructed() && ais.getTag() == 0) {
            // Opens the [0] element and then the sequence inside it; the checks below read its
            // fields from this sequence stream in ascending tag order.
            ais = ais.readConstructed().readSequence();
            if (ais.isContextSpecific() && ais.getTag() == 0) {
              decodeMechTypes(ais.readContextSpecific());
            } else {
              throw new IOException("No mechTypes element found in SPNEGO token. NEXT TAG[" + ais.getTag() + "]");
            }

            // reqFlags is optional; when absent the field stays null and toString prints an empty
            // value.
            if (ais.isContextSpecific() && ais.getTag() == 1) {
              reqFlags = ais.readContextSpecific().readBitString();
            }

            if (ais.isContextSpecific() && ais.getTag() == 2) {
              decodeMechToken(ais.readContextSpecific());
              
              // mechListMIC is only looked for once a mechToken was read, and stays null if
              // absent.
              if(ais.isContextSpecific() && ais.getTag() == 3) {
                mechListMICBytes = ais.readContextSpecific().readOctetStringByteArray();
              }
            } else {
              throw new IOException("No mechToken element found in SPNEGO token. NEXT TAG[" + ais.getTag() + "]");
            }
          } else {
            throw new IOException("Unexpected ASN.1 structure: CONTEXT_SPECIFIC[" + ais.isContextSpecific() +
                                  "] CONSTRUCTED[" + ais.isConstructed() +
                                  "] TAG[" + ais.getTag() + "]");
          }
        } else {
          throw new IOException("OID: " + spnegoOID + " does not match SPNEGO OID: " + OID_SPNEGO);
        }
      } else {
        throw new IOException("OID element not found. NEXT TAG[" + ais.getTag() + "]");
      }
    } else {
      throw new IOException("Unexpected ASN.1 structure: APPLICATION[" + ais.isApplication() +
                            "] CONSTRUCTED[" + ais.isConstructed() + "]");
    }

  }

  private void decodeMechTypes(AsnInputStream ais) throws IOException{
    ais = ais.readSequence();
    // Reads object identifiers until the sequence's contents are used up; a non-OID element makes
    // readObjectID throw, and an empty sequence leaves the list empty.
    while(ais.available() > 0) {
      String objID = ais.readObjectID();
      mechTypes.add(objID);
    }
  }

  private void decodeMechToken(AsnInputStream ais) throws IOException{
    mechTokenBytes = ais.readOctetStringByteArray();
    // A fresh stream over the copied octets, so MechToken parses them independently of the outer
    // token.
    mechToken      = new MechToken(new AsnInputStream(mechTokenBytes));
  }

  /**
   * Returns mechTypes from the negTokenInit.
   * @return mechTypes
   */
  public List getMechTypes() {
    // Returns the internal list itself, so changes made by the caller are seen by this token.
    return mechTypes;
  }

  /**
   * Returns the token of the mech type from the SPNEGO token.
   * @return the mechanism token bytes.
   */
  public byte[] getMechTokenBytes() {
    return mechTokenBytes;
  }

  /**
   * Returns the MechToken of the SPNEGO token.
   * @return the MechToken of the SPNEGO token.
   */
  public MechToken getMechToken() {
    return mechToken;
  }

 /*
  * (non-Javadoc)
  * @see java.lang.Object#toString()
  */
 public String toString() {

   StringBuffer buf = new StringBuffer();

   buf.append("SPNEGO Token [\n");

   buf.append("    OID: ").append(spnegoOID).append('\n');
   buf.append("    NegTokenInit [ ").append('\n');
   buf.append("        mechTypes: ");
   for(int i = 0; i < mechTypes.size(); i++) {
     buf.append(mechTypes.get(i)).append(", ");
   }
   // Drops the trailing comma and space after the last type; with an empty list it trims the ': '
   // of the label instead.
   buf.setLength(buf.length() - 2);
   buf.append("\n");
   buf.append("        reqFlags: ");
   if(reqFlags != null) {
     buf.append(reqFlags);
   }
   buf.append('\n');
   
   // Prints the octets as unsigned hex; leading zero bytes vanish, so {0x00, 0x0A} prints as a.
   buf.append("        mechToken (binary): ").append(new BigInteger(1, mechTokenBytes).toString(16)).append("\n");
  
   buf.append("        mechListMIC (binary): ");
   if(mechListMICBytes != null) {
     buf.append(new BigInteger(1, mechListMICBytes).toString(16));
   }
   buf.append("\n");
   
   buf.append("        ").append(Utils.stringReplaceAll(mechToken.toString(),"\n","\n        ")).append('\n');

   buf.append("    ] ").append('\n');

   buf.append("]");

   return buf.toString();
 }

}
