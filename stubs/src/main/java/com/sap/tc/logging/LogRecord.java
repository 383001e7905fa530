// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

import java.util.UUID;

/**
 * A written message. It is the java.util.logging record handed to the loggers and handlers,
 * carrying the int severity and the names of the location and category it was written for.
 */
public class LogRecord extends java.util.logging.LogRecord {

    private static final long serialVersionUID = 1L;

    private final UUID id = UUID.randomUUID();
    private final int severity;
    private final String locationName;
    private final String categoryName;

    LogRecord(int severity, String text, String locationName, String categoryName) {
        super(Severity.toLevel(severity), text);
        this.severity = severity;
        this.locationName = locationName;
        this.categoryName = categoryName;
    }

    /** Unique identifier of this record, e.g. to quote it in an error message. */
    public UUID getId() {
        return id;
    }

    int getSeverity() {
        return severity;
    }

    String getLocationName() {
        return locationName;
    }

    String getCategoryName() {
        return categoryName;
    }

    /** Severity of any java.util.logging record. */
    static int severityOf(java.util.logging.LogRecord r) {
        return (r instanceof LogRecord) ? ((LogRecord) r).severity : Severity.fromLevel(r.getLevel());
    }
}
