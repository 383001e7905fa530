package com.sap.security.core.persistence.replication.imp.usersync;

/**
 * get the struct of database table.
 */
class UserSyncStruct {
    //operation information attributes
    private String id;
    /**
     * Field name matches the USER_ID column in the sync table.
     */
    private String user_id;
    private String operation;

    /**
     * Constructs instance.
     */
    protected UserSyncStruct() {
        id = null;
        user_id = null;
        operation = null;
    }

    /**
     * Constructs instance.
     */
    protected UserSyncStruct(
        String uniqueID,
        String userUniqueID,
        String operation) {
        id = uniqueID;
        user_id = userUniqueID;
        this.operation = operation;
    }

    /**
     * Gets the unique ID of the entry.
     * @return java.lang.String
     */
    public String getID() {
        return id;
    }

    /**
     * Gets the unique id of the user.
     * @return String
     */
    public String getUserID() {
        return user_id;
    }

    /**
     * Gets the operation.
     * @return String
     */
    public String getOperation() {
        return operation;
    }

    /**
     * set unique id of the entry.
     * @param uniqueID unique id
     */
    public void setID(String uniqueID) {
        id = uniqueID;
    }

    /**
     * set unique id of the user.
     * @param userUniqueID unique id of the user
     */
    public void setUserID(String userUniqueID) {
        user_id = userUniqueID;
    }

    /**
     * set the operation.
     * @param operation operation
     */
    public void setOperation(String operation) {
        this.operation = operation;
    }
}
