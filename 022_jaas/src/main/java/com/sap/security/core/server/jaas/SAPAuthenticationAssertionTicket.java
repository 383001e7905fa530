package com.sap.security.core.server.jaas;

/**
 * Ticket that keeps the DoNotCacheTicket flag in info unit 8, in the lowest bit of its first byte.
 */
public class SAPAuthenticationAssertionTicket extends com.sap.security.core.ticket.imp.Ticket {


    /**
     * Get the DoNotCacheTicket flag of the assertion ticket.
     * 
     *
     * @return boolean Returns the state of the DoNotCacheTicket flag
     * @throws TicketException
     * @see  #setDoNotCacheTicket(boolean)
     */
    public boolean getDoNotCacheTicket() 
        throws com.sap.security.api.ticket.TicketException{

        boolean ret  = false;

        com.sap.security.api.ticket.InfoUnit unit = 
            getInfoUnit(8);

        if (unit != null){
            byte[] data = unit.getContent();
            if (data !=  null) {
                // Only bit 0 is read, so content 0x03 also counts as set. A missing unit or null
                // content leaves the flag false.
                if ((data[0] & 1) == 1) {
                    ret = true;
                }
            }
        } 
     
    return ret;
    }


    /**
     * Set the DoNotCacheTicket flag of the assertion ticket.
     * 
     *
     * @param doNotCache Use this to create the flag.
     * @throws TicketException
     * @see  #getDoNotCacheTicket()
     */
    public void setDoNotCacheTicket(boolean doNotCache)throws com.sap.security.api.ticket.TicketException{
        byte [] temp = null;
        if (doNotCache){
            byte [] set = {0x1};
            temp = set;
        } else {
            byte [] set = {0x0};
            temp = set;
        }
        // Always writes a one-byte unit under id 8, either 0x01 or 0x00.
        com.sap.security.api.ticket.InfoUnit unit = 
            new com.sap.security.api.ticket.InfoUnit(8, temp);

            addInfoUnit(unit);



    }


    public String toString(){
        StringBuffer buffer = new StringBuffer("  SAP Assertion Authentication Ticket  \n");
        buffer.append(super.toString());
        return buffer.toString();
    }
}
