package com.sap.security.core.util.notification;

import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

/**
 * Sends the notification mails of user management events without waiting: the mail is put into
 * the {@link EmailPool}, whose {@link Mailer} threads send it. Nothing is sent when no mail host
 * is configured (ume.notification.mail_host).
 */
public class SendMailAsynch {

    private static final IUMTrace trace = InternalUMFactory.getTrace(SendMailAsynch.class.getName());

    /** Sender address used when the performer has no e-mail address. */
    static final String SYSTEM_EMAIL_PROPERTY = "ume.notification.system_email";

    private SendMailAsynch() {
    }

    /**
     * Queues the mail telling the user about the event (for example "create_by_batch_performed"):
     * sent from the performer (or the system address) to the user's e-mail address, with the
     * user's logon ID and, when given, the password set by the event.
     * @param cc further recipients, may be null
     * @throws UMException if the user has no e-mail address, no sender is known or the mail
     *         cannot be queued
     */
    public static void generateEmailOnUMEvent(IUser performer, IUserMaint user, String event, String[] cc, String password)
        throws UMException {
        final String mn = "generateEmailOnUMEvent";
        // Without a mail host, the event passes with only a trace entry and no exception for the
        // caller.
        if (!EmailPool.isEmailServiceEnabled()) {
            trace.infoT(mn, "No mail host configured, no mail for event " + event);
            return;
        }
        String to = user.getEmail();
        // A blank address counts as missing, just like null.
        if (to == null || to.trim().length() == 0) {
            throw new UMException("User " + user.getUniqueName() + " has no e-mail address");
        }
        // Falls back to the system address when there is no performer or the performer's address
        // is blank.
        String from = performer != null ? performer.getEmail() : null;
        if (from == null || from.trim().length() == 0) {
            from = UMFactory.getProperties().get(SYSTEM_EMAIL_PROPERTY);
        }
        // Checked again after the fallback, because the property may be unset or blank.
        if (from == null || from.trim().length() == 0) {
            throw new UMException("No sender address for the notification (" + SYSTEM_EMAIL_PROPERTY + ")");
        }
        StringBuffer text = new StringBuffer();
        text.append("User management event: ").append(event).append('\n');
        text.append("User: ").append(user.getDisplayName()).append('\n');
        IUserAccount[] accounts = user.getUserAccounts();
        if (accounts != null && accounts.length > 0) {
            // Only the first account's logon ID is written, so a user with several accounts shows
            // one.
            text.append("Logon ID: ").append(accounts[0].getLogonUid()).append('\n');
        }
        if (password != null) {
            text.append("Password: ").append(password).append('\n');
        }
        if (performer != null) {
            text.append("Performed by: ").append(performer.getDisplayName()).append('\n');
        }
        // The user is the only To recipient. cc is passed on as given, null included.
        Email mail = new Email(from, new String[] { to }, cc, "User management: " + event, text.toString());
        try {
            // Only a failure to queue surfaces here, as UMException. Sending happens later on the
            // pool's Mailer threads.
            EmailPool.getInstance().add(mail);
        } catch (NotificationException e) {
            throw new UMException(e, "Could not queue the notification mail for " + user.getUniqueName());
        }
    }
}
