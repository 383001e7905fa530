package com.sap.security.core.server.jaas.spnego.cfg;

/**
 * A ticket encryption key of a realm: the encryption type (code and name) and the key value as
 * hexadecimal text, as kept in the configuration under "&lt;realm&gt;.key.etype&lt;code&gt;".
 */
public class SPNEGOKey {

    private int code;
    private String type;
    private String value;

    /**
     * @param code the Kerberos encryption type number, e.g. 17 for AES128-CTS-HMAC-SHA1-96
     * @param type the name of the encryption type
     * @param value the key bytes as hexadecimal text
     */
    public SPNEGOKey(int code, String type, String value) {
        this.code = code;
        this.type = type;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the key bytes the hexadecimal value stands for.
     *
     * @throws IllegalArgumentException if the value is no hexadecimal text of whole bytes
     */
    public byte[] getKeyBytes() {
        // A null value gives a zero-length array. White space around the value is ignored.
        String hex = value == null ? "" : value.trim();
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Key value of etype " + code + " is not a hexadecimal byte string.");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Upper and lower case hex digits are both accepted; any other character gives -1 and
            // is refused.
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Key value of etype " + code + " is not a hexadecimal byte string.");
            }
            // Example: "1F" gives hi 1 and lo 15, so the byte is 0x1F.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /**
     * The key value itself is not shown.
     */
    public String toString() {
        return "SPNEGOKey: etype = " + code + " (" + type + ")";
    }
}
