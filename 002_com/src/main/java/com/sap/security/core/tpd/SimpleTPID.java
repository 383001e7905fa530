package com.sap.security.core.tpd;

import com.ixnolor.tpd.master.PartnerID;

/**
 * Equality compares the ID string only.
 */
public class SimpleTPID extends PartnerID {

    public SimpleTPID() {
        super();
    }

    public SimpleTPID(String id) {
        super();
        this._id = id;
    }

    public String toString() {
        return _id;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (this.getClass() != obj.getClass())) {
            return false;
        }
        SimpleTPID busDir = (SimpleTPID)obj;
        return _id == null ? busDir._id == null : _id.equals(busDir._id);
    }

    public int hashCode() {
        // A null _id, for example after the no-arg constructor, hashes to 0,
        // consistent with equals accepting a null _id.
        return _id == null ? 0 : _id.hashCode();
    }

    String _id = null;
}
