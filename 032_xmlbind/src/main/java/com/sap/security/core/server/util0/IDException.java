package com.sap.security.core.server.util0;

import com.sap.exception.BaseException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

/**
 * Base exception carrying an {@link IDMessage}. An exception without a message object of its own
 * takes the message of its cause (see {@link #getIDMessage()}).
 */
public class IDException extends BaseException {

    private static final long serialVersionUID = 2829532961366011549L;

    private static final Location IDEXCEPTION_LOCATION = Location.getLocation(IDException.class);

   /**
    * Creates an exception with the given message and cause (which may be null).
    */
    public IDException(IDMessage idmsg, Throwable cause)
    {
        super(IDEXCEPTION_LOCATION, idmsg, cause);
    }

   /**
    * Creates an exception that wraps the given cause.
    */
    public IDException(Throwable cause)
    {
        super(IDEXCEPTION_LOCATION, cause);
    }

   /**
    * Returns the message of this exception. Without one, the message of the cause if the cause is
    * an IDException; otherwise a new message (key "0000") that names the class and the message
    * of the cause, so that third-party exceptions are formatted the same way.
    *
    * @return the message; never null
    */
    public IDMessage getIDMessage()
    {
        // getLocalizableMessage returns an IDMessage or null for these exceptions; anything else
        // would fail this cast.
        IDMessage idmsg = (IDMessage) getLocalizableMessage();

        if (idmsg != null)
        {
            return idmsg;
        }
        Throwable rootex = getCause();
        // Walks down through causes without a message of their own until one has a message.
        if (rootex instanceof IDException)
        {
            return ((IDException) rootex).getIDMessage();
        }
        // Reached when the cause is not an IDException or there is no cause, so the result is
        // never null.
        IDMessage.Msg2 _msg = new IDMessage.Msg2("0000", "This exception does not contain a real message object. It is a wrapper for an exception of type \"{0}\" with this error message: \"{1}\".", IDMessage.class);
        return _msg.create(rootex != null ? rootex.getClass().getName() : "No class available",
                rootex != null ? rootex.getMessage() : "No message available");
    }

   /**
    * Indicates whether the exception text may be returned instead of a log reference.<br>
    * This is the case if this exception implements <code>ExternalizableException</code>, or if it
    * does not contain a message object of its own and its root cause is externalizable.
    */
    public boolean isExternalizable()
    {
        // The marker interface comes first: such an exception counts as externalizable even with a
        // message of its own.
        if (this instanceof ExternalizableException)
        {
            return true;
        }
        // an underlying message of its own is not externalizable
        if (getLocalizableMessage() != null)
        {
            return false;
        }
        Throwable th = getCause();
        if (th == null)
        {
            return false;
        }
        if (th instanceof IDException)
        {
            // Recursion follows the chain for as long as the causes are IDExceptions without a
            // message of their own.
            return ((IDException) th).isExternalizable();
        }
        return th instanceof ExternalizableException;
    }

   /**
    * Returns the non-localized text of the message of this exception; without a message object,
    * the message of the cause (or null if there is no cause).
    */
    public String getMessage()
    {
        IDMessage idmsg = (IDMessage) getLocalizableMessage();

        if (idmsg != null)
        {
            return idmsg.formatNonLocalized();
        }
        Throwable cause = getCause();
        // Null when there is neither a message object nor a cause.
        return cause != null ? cause.getMessage() : null;
    }

   /**
    * Returns the non-localized messages of this exception and of all its causes, joined by
    * ": ". An exception without a message object of its own contributes nothing; a cause that is
    * no IDException contributes its <code>getMessage()</code>.
    * The result is meant for diagnostic purposes, not for end users.
    */
    public String getNestedNonLocalizedMessage()
    {
        IDMessage idmsg = (IDMessage) getLocalizableMessage();
        String parentMessage = idmsg != null ? idmsg.formatNonLocalized() : null;
        Throwable cause = getCause();
        String causeMessage = null;
        if (cause instanceof IDException)
        {
            causeMessage = ((IDException) cause).getNestedNonLocalizedMessage();
        }
        else if (cause != null)
        {
            // For example, "store failed" over an IDException without a message over an
            // IOException "disk full" gives "store failed: disk full".
            causeMessage = cause.getMessage();
        }
        if (parentMessage != null && causeMessage != null)
        {
            return parentMessage + ": " + causeMessage;
        }
        // Null only when no level of the chain has any message.
        return parentMessage != null ? parentMessage : causeMessage;
    }

   /**
    * Writes the exception to the log using the <code>log()</code> method of an IDMessage (key
    * "0001") that names the location and contains the exception text. The entry is only written
    * if the category is active with sufficient severity.
    *
    * @return  The exception message if this exception is externalizable. Otherwise a text
    * naming the log ID of the generated entry, or a text saying that no entry was created
    * because the category is not active with sufficient severity.
    */
    public String logIDException(int severity, Category theCategory, Location theLocation, String stackTrace)
    {
        String excText;

        // The IDMessage is built only when the entry will really be written.
        if (theCategory.beLogged(severity))
        {
            IDMessage.Msg2 _msg = new IDMessage.Msg2("0001", "An exception occurred. Further details should be available in the audit trace for location \"{0}\". The exception text is: \"{1}\".", IDMessage.class);
            IDMessage excMessage = _msg.create(theLocation.getName(), getMessage());
            String logId = excMessage.log(severity, theCategory, theLocation, stackTrace);
            excText = "Log entry with identifier \"" + logId + "\" created";
        }
        else
        {
            excText = "No log entry created because category \"" +
                       theCategory.getName() + "\" is not active with sufficient severity";
        }

        // The log entry is written regardless; an externalizable exception just returns its text
        // instead of the log reference.
        if (isExternalizable()) {
            return getMessage();
        }
        return excText;
    }
}
