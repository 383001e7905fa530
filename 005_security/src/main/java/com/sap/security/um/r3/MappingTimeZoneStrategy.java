package com.sap.security.um.r3;

import com.sap.security.usermanagement.UMException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Maps ABAP time zones to Java time zones by a table: each property is
 * <code>ABAP zone = Java time zone ID</code>. A Java zone that is not in the table has no ABAP
 * zone; an ABAP zone that is not in the table gives <code>null</code>.
 */
class MappingTimeZoneStrategy implements TimeZoneStrategy {

    private final Map m_sapToJava = new HashMap();
    private final Map m_javaToSap = new HashMap();

    MappingTimeZoneStrategy(Properties map) {
        for (Enumeration e = map.propertyNames(); e.hasMoreElements();) {
            String sap = (String) e.nextElement();
            // Both keys and values are trimmed, so " CET = Europe/Berlin " maps "CET" to
            // "Europe/Berlin".
            String java = map.getProperty(sap).trim();
            m_sapToJava.put(sap.trim(), java);
            // several ABAP zones for one Java zone: the alphabetically first is used, whatever the table's order
            if (!m_javaToSap.containsKey(java) || sap.trim().compareTo((String) m_javaToSap.get(java)) < 0) {
                m_javaToSap.put(java, sap.trim());
            }
        }
    }

    public String getSAPTimeZone(TimeZone tz) throws UMException {
        if (tz == null) {
            // A null Java zone gives the empty ABAP zone rather than an error.
            return "";
        }
        String sap = (String) m_javaToSap.get(tz.getID());
        if (sap == null) {
            // Unlike the ABAP-to-Java direction, a Java zone outside the table is an error.
            throw new UMException("No ABAP time zone for Java time zone " + tz.getID());
        }
        return sap;
    }

    public TimeZone getJavaTimeZone(String tzName) {
        if (tzName == null) {
            return null;
        }
        // The ABAP name is trimmed like the table keys, so "CET  " still finds "CET".
        String java = (String) m_sapToJava.get(tzName.trim());
        return java == null ? null : TimeZone.getTimeZone(java);
    }
}
