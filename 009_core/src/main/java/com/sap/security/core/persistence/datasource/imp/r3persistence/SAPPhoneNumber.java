/*
 * Holds a phone number as three trimmed strings, with null parts stored as empty strings, so
 * instances compare and hash by value and can serve as map or set keys.
 */
package com.sap.security.core.persistence.datasource.imp.r3persistence;

/**
 * Phone number made of trimmed country, number and extension parts.
 * Overwrites equals() and hashCode() so it can be used as a hash key.
 */
public class SAPPhoneNumber {
    public final String country;
    public final String number;
    public final String extension;

    /**
     * Trimming and null-to-empty mapping make " 49" and "49" equal and keep every field non-null,
     * which equals and hashCode rely on.
     */
    public SAPPhoneNumber(String country, String number, String extension) {
        this.country = country != null ? country.trim() : "";
        this.number = number != null ? number.trim() : "";
        this.extension = extension != null ? extension.trim() : "";
    }

    public boolean equals(final Object obj) {
        if (obj instanceof SAPPhoneNumber) {
            final SAPPhoneNumber sapNumber = (SAPPhoneNumber) obj;
            // All three parts must match exactly and case-sensitively.
            return country.equals(sapNumber.country)
                && number.equals(sapNumber.number)
                && extension.equals(sapNumber.extension);
        }
        else { return false; }
    }

    public int hashCode() {
       // Since XOR ignores order, country "1" with number "2" hashes the same as country "2" with
       // number "1", though the two are not equal.
       return country.hashCode() ^ number.hashCode() ^ extension.hashCode();
    }

    public String toString() {
        return new StringBuffer()
        .append("SAPPhoneNumber(country=\"")
        .append(country)
        .append("\", number=\"")
        .append(number)
        .append("\", extension=\"")
        .append(extension)
        .append("\")")
        .toString();
    }
}
