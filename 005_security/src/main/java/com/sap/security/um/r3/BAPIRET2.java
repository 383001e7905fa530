/*
 * Holds the fourteen fields of a BAPIRET2 return message and renders them as text. Only toString
 * reads the fields, and the class itself never assigns them, so they keep their defaults unless
 * set from outside.
 */
package com.sap.security.um.r3;

/**
 * Return message of a BAPI in the structure BAPIRET2 (type, message class and number, text,
 * variables).
 */
@SuppressWarnings("unused")
class BAPIRET2 {

    private String TYPE;
    private String ID;
    private String NUMBER;
    private String MESSAGE;
    private String LOG_NO;
    private String LOG_MSG_NO;
    private String MESSAGE_V1;
    private String MESSAGE_V2;
    private String MESSAGE_V3;
    private String MESSAGE_V4;
    private String PARAMETER;
    /**
     * ROW is the only int field, so an unset ROW prints as 0, while unset String fields print as
     * null.
     */
    private int ROW;
    private String FIELD;
    private String SYSTEM;

    /**
     * Lists every field in declaration order as NAME=value pairs inside braces, so a message with
     * only TYPE set to E starts {TYPE=E,ID=null,.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{TYPE=" + TYPE + ",");
        sb.append("ID=" + ID + ",");
        sb.append("NUMBER=" + NUMBER + ",");
        sb.append("MESSAGE=" + MESSAGE + ",");
        sb.append("LOG_NO=" + LOG_NO + ",");
        sb.append("LOG_MSG_NO=" + LOG_MSG_NO + ",");
        sb.append("MESSAGE_V1=" + MESSAGE_V1 + ",");
        sb.append("MESSAGE_V2=" + MESSAGE_V2 + ",");
        sb.append("MESSAGE_V3=" + MESSAGE_V3 + ",");
        sb.append("MESSAGE_V4=" + MESSAGE_V4 + ",");
        sb.append("PARAMETER=" + PARAMETER + ",");
        sb.append("ROW=" + ROW + ",");
        sb.append("FIELD=" + FIELD + ",");
        sb.append("SYSTEM=" + SYSTEM + "}");
        return sb.toString();
    }
}
