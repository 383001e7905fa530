/*
 * Rewrites every SAML2 configuration so that trusted IdP and SP attribute mappings that still
 * point to a UME attribute by name and namespace point to it by alias instead. migrate walks each
 * configuration's trusted IdPs, then its trusted SPs. For an IdP, each supported identity
 * federation is rebuilt by getUpdatedIdentityFederation; for an SP, the transient and persistent
 * name ID formats' profile attributes are rebuilt by getUpdatedUserBasedAttributes. Both helpers
 * copy every attribute into a fresh setter from SAML2CfgSetterFactory and return null when no
 * attribute carried a UME name, so writeProvider runs only for providers where at least one
 * mapping was rewritten.
 */
package com.sap.security.saml2.cfg.migration;

import com.sap.security.saml2.cfg.SAML2CfgSetterFactory;
import com.sap.security.saml2.cfg.SAML2TrustedIdPImpl;
import com.sap.security.saml2.cfg.SAML2TrustedSPImpl;
import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgUMEAttribute;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2DefaultAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2IdentityFederationTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatPersistentTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2NameIdFormatTransientTrustedSP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ProfileAttributeTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.read.nameidformat.SAML2ProfileAttributeTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedIdP;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiableTrustedSP;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2DefaultAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2IdentityFederationTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatPersistentTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2NameIdFormatTransientTrustedSPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ProfileAttributeTrustedIdPSetter;
import com.sap.security.saml2.cfg.interfaces.write.nameidformat.SAML2ProfileAttributeTrustedSPSetter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migration step that replaces UME attribute names and namespaces with aliases of pre-defined UME attributes in SAML2
 * configuration.
 */
public class SAML2MigrationStep1 implements SAML2MigrationStep {

    private static final Logger logger = LoggerFactory.getLogger(SAML2MigrationStep1.class);

    /* (non-Javadoc)
     * @see com.sap.security.saml2.cfg.migration.SAML2MigrationStep#getTargetVersion()
     */
    @Override
    public int getTargetVersion() {
        // The version number that migrate reports in its start and end log messages.
        return 1;
    }

    /* (non-Javadoc)
     * @see com.sap.security.saml2.cfg.migration.SAML2MigrationStep#migrate(com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig)
     */
    @Override
    public void migrate(final SAML2GlobalConfig globalConfig) throws SAML2ConfigurationException {
        // The level check keeps the Integer boxing for the message argument from running when INFO
        // logging is off.
        if (logger.isInfoEnabled()) {
            logger.info("Starting migration of SAML2 configuration to version: {}", Integer.valueOf(getTargetVersion()));
        }

        // Each configuration is handled on its own, IdPs before SPs. A SAML2ConfigurationException
        // from any writeProvider call is not caught, so it ends the whole loop and leaves the
        // remaining providers unmigrated.
        final Collection<SAML2Config> saml2Configurations = globalConfig.getSAML2Configurations();
        for (final SAML2Config saml2Config : saml2Configurations) {
            final Collection<SAML2TrustedIdP> trustedIdPs = saml2Config.getTrustedIdPsConfiguration()
                    .getAllTrustedIdPs();
            for (final SAML2TrustedIdP trustedIdP : trustedIdPs) {
                migrateTrustedIdP(trustedIdP);
            }

            final Collection<SAML2TrustedSP> trustedSPs = saml2Config.getTrustedSPsConfiguration()
                    .getAllTrustedSPs();
            for (final SAML2TrustedSP trustedSP : trustedSPs) {
                migrateTrustedSP(trustedSP);
            }
        }

        if (logger.isInfoEnabled()) {
            logger.info("SAML2 configuration is migrated to version: {}", Integer.valueOf(getTargetVersion()));
        }
    }

    /**
     * Migrate the setting of trusted service provider.
     *
     * @param trustedSP
     *            Trusted SP for migrate.
     * @throws SAML2ConfigurationException
     *             Failed save provider.
     */
    private void migrateTrustedSP(final SAML2TrustedSP trustedSP) throws SAML2ConfigurationException {
        // One modifiable SP is shared by both name ID format branches, so changes to the transient
        // and persistent formats go out together in a single writeProvider call.
        final SAML2ModifiableTrustedSP modifiableTrustedSP = trustedSP.getModifiableTrustedSP();

        // Set when either supported format returned a non-null attribute list, meaning at least
        // one attribute still used a UME name.
        boolean isTrustedSPNeedsMigration = false;

        final SAML2NameIdFormatTransientTrustedSP nameIdFormatTransient = trustedSP.getNameIdFormatTransient();
        // Formats that are not supported are skipped entirely, even if they hold attributes.
        if (nameIdFormatTransient.isSupported()) {
            final List<SAML2ProfileAttributeTrustedSP> userBasedAttributes = nameIdFormatTransient.getProfileAttributes();
            final List<SAML2ProfileAttributeTrustedSPSetter> updatedUserAttributes = getUpdatedUserBasedAttributes(
                    trustedSP,
                    modifiableTrustedSP,
                    userBasedAttributes);

            // Null means no attribute in this format used a UME name, so the format stays
            // untouched. A non-null list replaces the whole profile attribute list, including
            // entries that were copied unchanged.
            if (updatedUserAttributes != null) {
                isTrustedSPNeedsMigration = true;

                // The setter is fetched from the modifiable SP, given the new list, and set back
                // so the modifiable SP holds the change before writing.
                final SAML2NameIdFormatTransientTrustedSPSetter updatedTransientNameIdFormat = modifiableTrustedSP
                        .getNameIdFormatTransient();
                updatedTransientNameIdFormat.setProfileAttributes(updatedUserAttributes);
                modifiableTrustedSP.setNameIdFormatTransient(updatedTransientNameIdFormat);
            }
        }

        final SAML2NameIdFormatPersistentTrustedSP nameIdFormatPersistent = trustedSP.getNameIdFormatPersistent();
        if (nameIdFormatPersistent.isSupported()) {
            final List<SAML2ProfileAttributeTrustedSP> userBasedAttributes = nameIdFormatPersistent
                    .getProfileAttributes();
            final List<SAML2ProfileAttributeTrustedSPSetter> updatedUserAttributes = getUpdatedUserBasedAttributes(
                    trustedSP,
                    modifiableTrustedSP,
                    userBasedAttributes);

            if (updatedUserAttributes != null) {
                isTrustedSPNeedsMigration = true;

                final SAML2NameIdFormatPersistentTrustedSPSetter updatedPersistentNameIdFormat = modifiableTrustedSP
                        .getNameIdFormatPersistent();
                updatedPersistentNameIdFormat.setProfileAttributes(updatedUserAttributes);
                modifiableTrustedSP.setNameIdFormatPersistent(updatedPersistentNameIdFormat);
            }
        }

        // Unchanged SPs are not written. For example, a transient format whose attributes all use
        // aliases returns null, and an unsupported persistent format is skipped, so nothing is
        // written.
        if (isTrustedSPNeedsMigration) {
            modifiableTrustedSP.writeProvider();
        }
    }

    /**
     * Gets user based attributes which needs migration.
     *
     * @param trustedSP
     *            Trusted service provider with old user based attributes settings.
     * @param modifiableTrustedSP
     *            Modifiable trusted sp.
     * @param userBasedAttributes
     *            Old user based attributes.
     * @return updated user based attributes which is ready to write in the trusted sp, or null if no migration is
     *         needed.
     */
    private List<SAML2ProfileAttributeTrustedSPSetter> getUpdatedUserBasedAttributes(
            final SAML2TrustedSP trustedSP,
            final SAML2ModifiableTrustedSP modifiableTrustedSP,
            final List<SAML2ProfileAttributeTrustedSP> userBasedAttributes) {
        boolean isUserBasedAttributesNeedsMigration = false;
        // The list is filled even when nothing needs migrating; it is simply discarded by
        // returning null.
        final List<SAML2ProfileAttributeTrustedSPSetter> result = new ArrayList<SAML2ProfileAttributeTrustedSPSetter>();
        // A null or empty attribute list produces no entries and leads to a null result.
        if (userBasedAttributes != null && !userBasedAttributes.isEmpty()) {
            for (final SAML2ProfileAttributeTrustedSP userBasedAtribute : userBasedAttributes) {
                final SAML2ProfileAttributeTrustedSPSetter updatedAttribute = SAML2CfgSetterFactory.getInstance()
                        .createSAML2ProfileAttributeTrustedSP();
                // The SAML2 attribute name and format are copied as they are; only the UME
                // reference changes form.
                updatedAttribute.setSAML2AttributeName(userBasedAtribute.getSAML2AttributeName());
                updatedAttribute.setSAML2AttributeFormat(userBasedAtribute.getSAML2AttributeFormat());

                // A non-null UME name marks the old style. One such attribute is enough to make
                // the whole list, including alias-based entries, come back as migrated.
                if (userBasedAtribute.getUMEAttributeName() != null) {
                    isUserBasedAttributesNeedsMigration = true;
                    // The cast requires the SP to be a SAML2TrustedSPImpl; any other
                    // implementation makes it throw ClassCastException. The lookup resolves the
                    // name and namespace pair to a pre-defined UME attribute, or returns null.
                    final SAML2CfgUMEAttribute umeAttribute = ((SAML2TrustedSPImpl) trustedSP).getUMEAttribute(
                            userBasedAtribute.getUMEAttributeName(),
                            userBasedAtribute.getUMEAttributeNamespace());
                    if (umeAttribute != null) {
                        updatedAttribute.setUMEAttributeAlias(umeAttribute.getAlias());
                    } else {
                        // When no pre-defined attribute matches, the entry is still added and
                        // still counts as migrated, but no alias is set on the new setter. Only
                        // the warning records the old name and namespace.
                        if (logger.isWarnEnabled()) {
                            logger.warn(
                                    "Could not migrate the UME attribute name and namespace to alias of pre-defined UME attribute, as such is not found. Details of"
                                            + "the migrated configuration: {}",
                                    userBasedAtribute);
                        }
                    }
                } else {
                    // Entries that already use an alias keep it unchanged.
                    updatedAttribute.setUMEAttributeAlias(userBasedAtribute.getUMEAttributeAlias());
                }

                result.add(updatedAttribute);
            }
        }

        // For example, attributes [A with alias "x", B with UME name "email"] return setters for
        // both A and B, while [A with alias "x"] alone returns null.
        if (isUserBasedAttributesNeedsMigration) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Migrate the setting of trusted identity provider.
     *
     * @param trustedIdP
     *            Trusted IDP for migrate.
     * @throws SAML2ConfigurationException
     *             Failed save provider.
     */
    private void migrateTrustedIdP(final SAML2TrustedIdP trustedIdP) throws SAML2ConfigurationException {
        // The modifiable IdP provides the setters for each federation and receives the migrated
        // ones before the single write.
        final SAML2ModifiableTrustedIdP modifiableTrustedIdP = trustedIdP.getModifiableTrustedIdP();

        // Only federations for which getUpdatedIdentityFederation returned a setter are collected
        // and passed to setIdentityFederations.
        final Collection<SAML2IdentityFederationTrustedIdPSetter> migratedIdentityFederations = new ArrayList<SAML2IdentityFederationTrustedIdPSetter>();
        final Collection<SAML2IdentityFederationTrustedIdP> identityfederations = trustedIdP
                .getAllIdentityFederations().values();
        for (final SAML2IdentityFederationTrustedIdP identityFederationTrustedIdP : identityfederations) {
            // The helper repeats this check, so an unsupported federation would produce null
            // either way.
            if (identityFederationTrustedIdP.isSupported()) {
                final SAML2IdentityFederationTrustedIdPSetter updatedIdentityFederation = getUpdatedIdentityFederation(
                        identityFederationTrustedIdP, trustedIdP, modifiableTrustedIdP);
                if (updatedIdentityFederation != null) {
                    migratedIdentityFederations.add(updatedIdentityFederation);
                }
            }
        }

        // The IdP is written only when at least one federation held a UME name.
        if (!migratedIdentityFederations.isEmpty()) {
            modifiableTrustedIdP.setIdentityFederations(migratedIdentityFederations);
            modifiableTrustedIdP.writeProvider();
        }
    }

    /**
     * Get an identity federation which is needs migrate.
     *
     * @param identityFederationTrustedIdP
     *            Old identity federation settings.
     * @param trustedIdP
     *            Trusted identity provider with old identity federation settings.
     * @param modifiableTrustedIdP
     *            Modifiable trusted idp.
     * @return Updated identity federation setter which is ready to write in the trusted idp, or null if no migration
     *         is needed.
     */
    private SAML2IdentityFederationTrustedIdPSetter getUpdatedIdentityFederation(
            final SAML2IdentityFederationTrustedIdP identityFederationTrustedIdP,
            final SAML2TrustedIdP trustedIdP,
            final SAML2ModifiableTrustedIdP modifiableTrustedIdP) {
        // This check lets the helper return null by itself for unsupported federations, without
        // relying on the caller.
        if (!identityFederationTrustedIdP.isSupported()) {
            return null;
        }

        final Collection<SAML2DefaultAttributeTrustedIdP> defaultAttributes = identityFederationTrustedIdP
                .getDefaultAttributes();
        final Collection<SAML2ProfileAttributeTrustedIdP> assertionBasedAttributes = identityFederationTrustedIdP
                .getAssertionBasedAttributes();

        // With no default and no assertion-based attributes there is nothing to rewrite. If only
        // one collection is null or empty, processing goes on and that collection becomes an empty
        // list below.
        if ((defaultAttributes == null || defaultAttributes.isEmpty())
                && (assertionBasedAttributes == null || assertionBasedAttributes.isEmpty())) {
            return null; // No migration.
        }

        boolean needsMigration = false;

        // The setter is looked up by the federation's name ID format, so it matches the federation
        // being read.
        final SAML2IdentityFederationTrustedIdPSetter identityFederationSetter = modifiableTrustedIdP
                .getIdentityFederation(identityFederationTrustedIdP.getNameIdFormat());

        final Collection<SAML2DefaultAttributeTrustedIdPSetter> updatedDefaultAttributes = new ArrayList<SAML2DefaultAttributeTrustedIdPSetter>();
        // A null collection is replaced by an empty list so the loop simply runs zero times.
        for (final SAML2DefaultAttributeTrustedIdP defaultAttribute : defaultAttributes != null ? defaultAttributes
                : new ArrayList<SAML2DefaultAttributeTrustedIdP>()) {
            final SAML2DefaultAttributeTrustedIdPSetter updatedAttribute = SAML2CfgSetterFactory.getInstance()
                    .createSAML2DefaultAttributeTrustedIdP();
            // The default value is copied as it is; only the UME reference is converted.
            updatedAttribute.setDefaultValue(defaultAttribute.getDefaultValue());
            if (defaultAttribute.getUMEAttributeName() != null) {
                needsMigration = true;
                // The cast requires the IdP to be a SAML2TrustedIdPImpl. The name and namespace
                // pair is resolved to a pre-defined UME attribute, or null when none matches.
                final SAML2CfgUMEAttribute umeAttribute = ((SAML2TrustedIdPImpl) trustedIdP).getUMEAttribute(
                        defaultAttribute.getUMEAttributeName(),
                        defaultAttribute.getUMEAttributeNamespace());
                if (umeAttribute != null) {
                    updatedAttribute.setUMEAttributeAlias(umeAttribute.getAlias());
                } else {
                    // An unmatched attribute is kept and still counts toward needsMigration, but
                    // no alias is set on its new setter.
                    if (logger.isWarnEnabled()) {
                        logger.warn(
                                "Could not migrate the UME attribute name and namespace to alias of pre-defined UME attribute, as such is not found. Details of"
                                        + " the migrated configuration: {}",
                                defaultAttribute);
                    }
                }
            } else {
                updatedAttribute.setUMEAttributeAlias(defaultAttribute.getUMEAttributeAlias());
            }
            updatedDefaultAttributes.add(updatedAttribute);
        }
        // The setter always gets a new default attribute list, which is empty when the source had
        // none.
        identityFederationSetter.setDefaultAttributes(updatedDefaultAttributes);

        final Collection<SAML2ProfileAttributeTrustedIdPSetter> updatedAssertionBasedAttributes = new ArrayList<SAML2ProfileAttributeTrustedIdPSetter>();
        for (final SAML2ProfileAttributeTrustedIdP assertionBasedAttribute : assertionBasedAttributes != null
                ? assertionBasedAttributes : new ArrayList<SAML2ProfileAttributeTrustedIdP>()) {
            final SAML2ProfileAttributeTrustedIdPSetter updatedAttribute = SAML2CfgSetterFactory.getInstance()
                    .createSAML2ProfileAttributeTrustedIdP();
            // The mandatory flag and SAML2 attribute name are copied. Unlike the SP side, no
            // attribute format is copied here.
            updatedAttribute.setMandatory(assertionBasedAttribute.isMandatory());
            updatedAttribute.setSAML2AttributeName(assertionBasedAttribute.getSAML2AttributeName());
            if (assertionBasedAttribute.getUMEAttributeName() != null) {
                needsMigration = true;
                final SAML2CfgUMEAttribute umeAttribute = ((SAML2TrustedIdPImpl) trustedIdP).getUMEAttribute(
                        assertionBasedAttribute.getUMEAttributeName(),
                        assertionBasedAttribute.getUMEAttributeNamespace());
                if (umeAttribute != null) {
                    updatedAttribute.setUMEAttributeAlias(umeAttribute.getAlias());
                } else {
                    if (logger.isWarnEnabled()) {
                        logger.warn(
                                "Could not migrate the UME attribute name and namespace to alias of pre-defined UME attribute, as such is not found. Details of"
                                        + " the migrated configuration: {}",
                                assertionBasedAttribute);
                    }
                }
            } else {
                updatedAttribute.setUMEAttributeAlias(assertionBasedAttribute.getUMEAttributeAlias());
            }

            updatedAssertionBasedAttributes.add(updatedAttribute);
        }
        identityFederationSetter.setAssertionBasedAttributes(updatedAssertionBasedAttributes);

        // needsMigration covers both loops. For example, default attributes that all use aliases
        // plus one assertion-based attribute with a UME name still return the setter, with both
        // lists rebuilt.
        if (needsMigration) {
            return identityFederationSetter;
        } else {
            return null;
        }
    }
}
