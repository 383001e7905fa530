package com.sap.security.core.util.notification;

import java.util.Calendar;

/**
 * One mail queued in the {@link EmailPool} and sent by a {@link Mailer}: sender, recipients,
 * subject and plain text, with the number of failed send attempts and the time it was last put
 * into the pool (retries wait for the pool's idle time).
 */
public class Email {

    private final String from;
    private final String[] to;
    private final String[] cc;
    private final String subject;
    private final String text;
    /**
     * Counts failures only and starts at 0.
     */
    private int attempts;
    private long lastPutTime;

    public Email(String from, String[] to, String[] cc, String subject, String text) {
        this.from = from;
        // The arrays are kept, not copied, so later changes by the caller show in the mail.
        this.to = to;
        this.cc = cc;
        this.subject = subject;
        this.text = text;
    }

    public String getFrom() {
        return from;
    }

    public String[] getTo() {
        return to;
    }

    public String[] getCC() {
        return cc;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    /** @return the number of failed send attempts */
    public int getAttempts() {
        return attempts;
    }

    public void incAttempts() {
        attempts++;
    }

    /** @return the time (ms) the mail was last put into the pool */
    public long getLastPutTime() {
        return lastPutTime;
    }

    public void setLastPutTimeNow() {
        // Milliseconds since the epoch, the same value System.currentTimeMillis gives.
        lastPutTime = Calendar.getInstance().getTime().getTime();
    }

    /** @return subject and recipients, for the trace */
    public String getDescription() {
        // A null subject prints as "null" and a null recipient array as nothing, e.g. email "Hi"
        // to A,B (attempts: 2).
        StringBuffer sb = new StringBuffer("email \"").append(subject).append("\" to ");
        if (to != null) {
            for (int i = 0; i < to.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(to[i]);
            }
        }
        return sb.append(" (attempts: ").append(attempts).append(')').toString();
    }
}
