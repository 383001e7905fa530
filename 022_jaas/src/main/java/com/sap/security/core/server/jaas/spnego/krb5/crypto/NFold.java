package com.sap.security.core.server.jaas.spnego.krb5.crypto;

/**
 * The n-fold operation of RFC 3961, section 5.1: stretches or folds a byte string to the given
 * length, with one's complement addition of rotated copies.
 */
class NFold {

  static byte[] nfold(byte[] in, int outLength) {
    int inLength = in.length;
    // Covering lcm(in, out) bytes makes each output byte take lcm/out input bytes. For example, 7
    // bytes in and 8 out gives 56, so each output byte gets 7 of them.
    int lcm = lcm(inLength, outLength);
    byte[] out = new byte[outLength];
    int carry = 0;

    // Running from the last byte carries into lower indices, as in big-endian addition.
    for (int i = lcm - 1; i >= 0; i--) {
      // the most significant bit of the input that goes into this output byte
      int msbit = (((inLength << 3) - 1)
          + (((inLength << 3) + 13) * (i / inLength))
          + ((inLength - (i % inLength)) << 3)) % (inLength << 3);

      int value = ((((in[((inLength - 1) - (msbit >>> 3)) % inLength] & 0xff) << 8)
          | (in[(inLength - (msbit >>> 3)) % inLength] & 0xff)) >>> ((msbit & 7) + 1)) & 0xff;

      carry += value + (out[i % outLength] & 0xff);
      out[i % outLength] = (byte) carry;
      carry >>>= 8;
    }

    // the end-around carry
    if (carry != 0) {
      // The carry out of byte 0 wraps around to the last byte, which is one's complement addition.
      for (int i = outLength - 1; i >= 0; i--) {
        carry += out[i] & 0xff;
        out[i] = (byte) carry;
        carry >>>= 8;
      }
    }
    return out;
  }

  private static int lcm(int a, int b) {
    int x = a;
    int y = b;
    while (y != 0) {
      int t = x % y;
      x = y;
      y = t;
    }
    // Dividing before multiplying keeps the intermediate value no larger than the result.
    return a / x * b;
  }
}
