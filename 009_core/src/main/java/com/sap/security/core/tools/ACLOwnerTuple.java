/*
 * Serializable holder for one owner row of an access-control list; the constructor stores its
 * seven arguments unchecked, in declaration order.
 */
package com.sap.security.core.tools;

import java.io.Serializable;

public class ACLOwnerTuple implements Serializable {

    static final long serialVersionUID = -6577931351306338723L;

    private String PRINCIPAL_NAME;
    private int PRINCIPAL_TYPE;
    private int OWNERID;
    private int HASH;
    private String RID;
    private String RIDSTART;
    private long RIDSTARTH;

    /**
     * Five of the seven parameters are int or String in runs, so a swapped argument compiles
     * silently; the order must match field order.
     */
    public ACLOwnerTuple(String principalName, int principalType, int ownerid, int hash, String rid, String ridstart, long ridstarth) {
        this.PRINCIPAL_NAME = principalName;
        this.PRINCIPAL_TYPE = principalType;
        this.OWNERID = ownerid;
        this.HASH = hash;
        this.RID = rid;
        this.RIDSTART = ridstart;
        this.RIDSTARTH = ridstarth;
    }

}
