package com.sap.security.um.r3;

/**
 * Outcome of a successful login check: the user name logged on, the SAP logon ticket issued
 * (<code>null</code> when none was requested) and, where the check tells it, whether the
 * password must be changed.
 */
class LoginResult {

    /**
     * All fields are final, so a result never changes after it is built.
     */
    private final String m_userName;
    private final String m_ticket;
    private final Boolean m_passwordChangeRequired;

    /**
     * The password-change state stays null here, which means "not told", not false.
     */
    LoginResult(String userName, String ticket) {
        this(userName, ticket, null);
    }

    LoginResult(String userName, String ticket, Boolean passwordChangeRequired) {
        m_userName = userName;
        m_ticket = ticket;
        m_passwordChangeRequired = passwordChangeRequired;
    }

    String getUserName() {
        return m_userName;
    }

    String getTicket() {
        return m_ticket;
    }
}
