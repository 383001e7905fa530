package com.sap.security.core.server.destinations.api;

import java.util.Calendar;
import java.util.Properties;

/**
 * Read-only audit data about a stored destination, returned by
 * DestinationService.getDestinationInformation. The calendar getters report creation and last
 * change, and the string getters name the users responsible.
 */
public interface DestinationInformation {

    /**
     * @return Calendar object representing change date
     */
    public Calendar getChangedAt();

    /**
     * @return initial creator of the destination
     */
    public String getCreatedBy();

    /**
     * @return Calendar object representing creation date
     */
    public Calendar getCreatedAt();

    /**
     * @return name of the user who last changed this destination
     */
    public String getChangedBy();

    /**
     * @return copy of all(!) fields as Properties
     */
    public Properties toProperties();

}
