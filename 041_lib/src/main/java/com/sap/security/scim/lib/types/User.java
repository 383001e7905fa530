/*
 * Adds the user name, a structured name, the display name and e-mail addresses to the inherited
 * ids; JAXB binds the fields directly, in propOrder order. Name and Email are nested types that
 * exist only inside a user.
 */
package com.sap.security.scim.lib.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A SCIM user (core schema urn:scim:schemas:core:1.0).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "User", propOrder = { "userName", "name", "displayName", "emails" })
public class User extends Resource {

    protected String userName;
    protected Name name;
    protected String displayName;
    // May stay null until getEmails is called, since nothing else here creates the list.
    protected List<Email> emails;

    public String getUserName() {
        return userName;
    }

    public Name getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The list is created on first access, so a user without e-mail addresses reads as an empty
     * list.
     */
    public List<Email> getEmails() {
        if (emails == null) {
            emails = new ArrayList<Email>();
        }
        return emails;
    }

    @Override
    public String toString() {
        // Prints only id and userName, leaving names and e-mail addresses out of logs.
        return "User[id=" + id + ", userName=" + userName + "]";
    }

    // The empty type name makes Name an anonymous XML type, defined only inside User.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "formatted", "familyName", "givenName" })
    public static class Name {

        protected String formatted;
        protected String familyName;
        protected String givenName;

        public String getFamilyName() {
            return familyName;
        }

        public String getGivenName() {
            return givenName;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "value", "type", "primary" })
    public static class Email {

        protected String value;
        protected String type;
        // Null when the address carries no primary flag; like type, it has no getter here.
        protected Boolean primary;

        public String getValue() {
            return value;
        }
    }
}
