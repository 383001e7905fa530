// Stand-in (replacement) for the IAIK crypto library's X.509 classes (iaik.x509): called members only, over the JDK's certificates and BouncyCastle.
package iaik.x509.extensions;

/**
 * Bit i of a mask is bit i of an ASN.1 bit string, which BouncyCastle's int form holds in bit
 * 7 - i of the first byte (and 15 - i of the second).
 */
final class Bits {

  private Bits() {
  }

  static int toBitString(int mask) {
    int bits = 0;
    for (int i = 0; i < 16; i++) {
      if ((mask & (1 << i)) != 0) {
        bits |= (i < 8) ? (1 << (7 - i)) : (1 << (15 - (i - 8)));
      }
    }
    return bits;
  }

  static int fromBitString(int bits) {
    int mask = 0;
    for (int i = 0; i < 16; i++) {
      int bit = (i < 8) ? (1 << (7 - i)) : (1 << (15 - (i - 8)));
      if ((bits & bit) != 0) {
        mask |= 1 << i;
      }
    }
    return mask;
  }
}
