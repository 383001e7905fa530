package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import java.util.Set;

/**
 * A template user whose groups and roles new users get when the rules match.
 */
public interface SAML2TemplateUser {

    /**
     * Sets, so each rule entry counts only once per template user.
     */
    Set<String> getGroupRuleEntries();

    Set<String> getRoleRuleEntries();

    String getUser();
}
