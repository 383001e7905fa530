/*
 * Serializable holder for one access-control entry row: the constructor stores its twelve
 * arguments in private fields of the same order, unchecked, so nulls and any int values are kept
 * as given.
 */
package com.sap.security.core.tools;

import java.io.Serializable;

public class ACLEntryTuple implements Serializable {
    /**
     * Fixed serial version, so serialized instances stay readable while the field layout is
     * unchanged.
     */
    static final long serialVersionUID = 5234882646889407514L;

    private String ID;
    private String PRINCIPAL_NAME;
    private int PRINCIPAL_TYPE;
    private int SORT_INDEX;
    private int IS_NEGATIVE;
    private int IS_PROPAGATED;
    private String PERMISSION_NAME;
    private int OWNERID;
    private int HASH;
    private String RID;
    private String RIDSTART;
    private long RIDSTARTH;


    /**
     * Eight of the parameters are int or long and sit next to each other, so two swapped arguments
     * still compile; callers must keep this order.
     */
    public ACLEntryTuple(String id, String principalname, int principalType, int sortIndex, int isNegative, int isPropagated, String permissionName, int ownerid, int hash, String rid, String ridstart, long ridstarth) {
        this.ID = id;
        this.PRINCIPAL_NAME = principalname;
        this.PRINCIPAL_TYPE = principalType;
        this.SORT_INDEX = sortIndex;
        this.IS_NEGATIVE = isNegative;
        this.IS_PROPAGATED = isPropagated;
        this.PERMISSION_NAME = permissionName;
        this.OWNERID = ownerid;
        this.HASH = hash;
        this.RID = rid;
        this.RIDSTART = ridstart;
        this.RIDSTARTH = ridstarth;
    }
}
