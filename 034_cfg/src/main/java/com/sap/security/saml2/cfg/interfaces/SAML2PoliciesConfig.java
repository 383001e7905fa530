package com.sap.security.saml2.cfg.interfaces;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.exceptions.SAML2PolicyAlreadyExistsException;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Policy;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiablePolicy;

import java.util.Collection;

/**
 * Manages policies of this SAML 2.0 configuration.
 *
 * <p>View or modify all SAML 2.0 policies (returned by {@link #getAllPolicies()}).
 * To view or update one of the SAML 2.0 policies, first access the
 * intended {@link SAML2Policy} (or {@link SAML2ModifiablePolicy}) instance, and then use associated properties for reading
 * and updating.
 */
public interface SAML2PoliciesConfig {
  /**
   * Obtains all SAML 2.0 policies.
   *
   * @return all known SAML 2.0 policies
   */
  Collection<SAML2Policy> getAllPolicies();

  /**
   * Obtains the names of all SAML 2.0 policies, without providing the values.
   *
   * @return names of SAML 2.0 policies
   */
  Collection<String> getAllPolicyNames();

  /**
   * Obtains the specific SAML 2.0 policy configuration.
   *
   * @param name
   *          symbolic name of policy
   * @return the {@link SAML2Policy} or {@code null} if the name was unknown
   */
  SAML2Policy getPolicy(String name);

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Creates a new SAML 2.0 authorization policy based on given properties of policy attributes.
   *
   * @param name
   *          symbolic name of this authorization policy (any non-empty alphanumerical string is allowed)
   * @return the {@link SAML2ModifiablePolicy} extending {@link SAML2Policy} and exposing modifying methods for setting properties
   * @throws SAML2PolicyAlreadyExistsException
   *    if policy with such a name already exists
   * @throws SAML2ConfigurationException
   *    in all other situations which cause the operation to fail
   */
  SAML2ModifiablePolicy createPolicy(String name) throws SAML2PolicyAlreadyExistsException,
                  SAML2ConfigurationException;

  /**
   * In case a property is modified from this method, the changes will automatically be persisted to the Governance
   * Storage. Deletes a specific SAML 2.0 policy (given sub-node must have been found before using this method).
   *
   * @param name
   *          symbolic name of the authorization policy
   * @throws SAML2ConfigurationException
   *    in case the deletion operation fails
   */
  void deletePolicy(String name) throws SAML2ConfigurationException;

}
