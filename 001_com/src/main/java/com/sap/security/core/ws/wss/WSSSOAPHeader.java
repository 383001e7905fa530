package com.sap.security.core.ws.wss;

/**
 *Implemented by the headers that are kept in the header list of a WSSecurityDocument
 * 
 */
public interface WSSSOAPHeader {

    /**
     * purpose .. string identifiying te type of the header
     */
    public String getType();

}
