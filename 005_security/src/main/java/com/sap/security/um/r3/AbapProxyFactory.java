/*
 * Builds a BAPIRETURN from a JCo structure by copying nine fields by name, each read as a string.
 * The private constructor means it is used only through its static method.
 */
package com.sap.security.um.r3;

import com.sap.mw.jco.JCO;

/**
 * Copies ABAP return structures into their Java classes.
 */
class AbapProxyFactory {

    private AbapProxyFactory() {
    }

    /**
     * Each call returns a new BAPIRETURN, and the structure must carry the nine field names read
     * here.
     */
    static BAPIRETURN getBAPIRETURN(JCO.Structure struct) {
        BAPIRETURN bapireturn = new BAPIRETURN();
        bapireturn.setTYPE(struct.getString("TYPE"));
        bapireturn.setCODE(struct.getString("CODE"));
        bapireturn.setMESSAGE(struct.getString("MESSAGE"));
        bapireturn.setLOG_NO(struct.getString("LOG_NO"));
        bapireturn.setLOG_MSG_NO(struct.getString("LOG_MSG_NO"));
        bapireturn.setMESSAGE_V1(struct.getString("MESSAGE_V1"));
        bapireturn.setMESSAGE_V2(struct.getString("MESSAGE_V2"));
        bapireturn.setMESSAGE_V3(struct.getString("MESSAGE_V3"));
        bapireturn.setMESSAGE_V4(struct.getString("MESSAGE_V4"));
        return bapireturn;
    }
}
