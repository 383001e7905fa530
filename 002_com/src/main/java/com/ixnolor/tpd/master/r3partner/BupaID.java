package com.ixnolor.tpd.master.r3partner;

import com.ixnolor.tpd.master.PartnerID;

/**
 * ID of a business partner in the ABAP system (the partner number). Equal when the numbers are.
 */
public class BupaID extends PartnerID {

    private String id;

    public BupaID(String id) {
        super();
        this.id = id;
    }

    /**
     * Returns null when the ID was built with a null number.
     */
    public String toString() {
        return id;
    }

    /**
     * Only BupaID instances can be equal, so an ID of another kind with the same text is never
     * equal to this one.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BupaID)) {
            return false;
        }
        String other = ((BupaID)obj).id;
        return id == null ? other == null : id.equals(other);
    }

    /**
     * Consistent with equals: a null number hashes to 0.
     */
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
