package com.sap.security.saml2.cfg.interfaces.read.nameidformat;

import java.util.List;

/**
 * A rule: an assertion attribute name and the values it must have.
 */
public interface SAML2RuleEntry {

    String getAttributeName();

    /**
     * A list, so one attribute name can require several values.
     */
    List<String> getAttributeValues();
}
