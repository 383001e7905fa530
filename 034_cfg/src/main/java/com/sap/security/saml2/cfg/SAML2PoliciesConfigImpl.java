/*
 * Keeps an in-memory cache of the SAML2 policies stored under the parent configuration's policies
 * node, and keeps that cache in step with storage. The constructor registers the object as a
 * storage listener and fills three maps from the stored sub paths. The public getters then read
 * only those maps while holding the object lock. New policies enter the cache through
 * createdNewPolicy or a storage create event. Deletions arrive through deletePolicy or a storage
 * delete event, and any other event makes the cached policy re-read itself through update; destroy
 * stops the events.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.exceptions.SAML2PolicyAlreadyExistsException;
import com.sap.security.saml2.cfg.exceptions.SAML2ProviderAlreadyExistsException;
import com.sap.security.saml2.cfg.interfaces.SAML2PoliciesConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2Policy;
import com.sap.security.saml2.cfg.interfaces.write.SAML2ModifiablePolicy;
import com.sap.security.saml2.cfg.storage.CfgChangeEvent;
import com.sap.security.saml2.cfg.storage.CfgStorageException;
import com.sap.security.saml2.cfg.storage.StorageChangedListener;
import com.sap.security.saml2.cfg.util.CfgUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAML2PoliciesConfigImpl extends SAML2CfgObject
    implements SAML2PoliciesConfig, StorageChangedListener {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = LoggerFactory.getLogger(SAML2PoliciesConfigImpl.class);

  static final String CFG_NODE_POLICIES_REL_PATH = "/policies";

  private SAML2ConfigImpl parent;

  /**
   * Maps policy name to policy. All three maps are changed together by every add and remove, so a
   * policy is either in all of them or in none.
   */
  private Map<String, SAML2Policy> policiesByName = new HashMap<String, SAML2Policy>();

  /**
   * Maps storage path to policy, so the cached object that a storage event refers to can be found.
   */
  private Map<String, SAML2Policy> updateablePolicies = new HashMap<String, SAML2Policy>();

  /**
   * Maps storage path to name, so a delete event, which only carries a path, can find the name key
   * to remove.
   */
  private Map<String, String> policyNamesByPath = new HashMap<String, String>();

  public SAML2PoliciesConfigImpl(SAML2ConfigImpl parent) throws SAML2ConfigurationException {
    // The own path is the parent's path plus "/policies"; for example, a parent at P gives
    // P/policies.
    super(parent.getCfgPath() + CFG_NODE_POLICIES_REL_PATH, null, false);
    this.parent = parent;

    try {
      // A failed registration is only logged, so construction goes on, but the cache will not
      // follow later storage changes.
      registerAsStorageListener(this);
      logger.debug("SAML2 Policy Storage listener registered for path {}", getCfgPath());
    } catch (CfgStorageException e) {
      logger.error(String.format(
          "Could not "
              + "register storage listener for policies configuration with path: %s",
          getCfgPath()), e);
    }
    // A storage failure while loading aborts construction with SAML2ConfigurationException.
    loadCache();
    traceCache();
  }

  private void loadCache() throws SAML2ConfigurationException {
    // All maps are cleared first, so a reload never keeps entries for policies that are gone from
    // storage.
    policiesByName.clear();
    updateablePolicies.clear();
    policyNamesByPath.clear();

    try {
      String[] policiesPaths = getSubCfgPaths();
      // With no sub nodes the maps stay empty and the method returns normally.
      if (policiesPaths == null || policiesPaths.length == 0) {
        if (logger.isDebugEnabled()) {
          logger.debug("There are no policies to load");
        }
        return;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Policies paths are: {}", Arrays.asList(policiesPaths));
      }

      for (String policyPath : policiesPaths) {
        if (CfgUtils.isEmpty(policyPath)) {
          continue;
        }
        // Each sub path is read as a policy, and its name comes from the stored policy_name
        // property.
        SAML2PolicyImpl policy = new SAML2PolicyImpl(policyPath);
        String policyName = policy.getName();
        // A policy without a name is skipped because it has no key. If two paths share a name, the
        // later one wins in policiesByName, but both paths stay in the path maps.
        if (CfgUtils.isEmpty(policyName)) {
          if (logger.isDebugEnabled()) {
            logger.debug("Policy with path: {} does not have a name. "
                + "It cannot be added to the policies list", policyPath);
          }
          continue;
        }
        policiesByName.put(policyName, policy);
        updateablePolicies.put(policyPath, policy);
        policyNamesByPath.put(policyPath, policyName);
      }
    } catch (CfgStorageException e) {
      throw new SAML2ConfigurationException("Could not load policies", e);
    }
  }

  private void traceCache() {
    logger.debug(" policiesByName: " + policiesByName + "\n\n" + " updateablePolicies: "
        + updateablePolicies + "\n\n" + " policyNamesByPath: " + policyNamesByPath);
  }

  @Override
  public SAML2ModifiablePolicy createPolicy(String name)
      throws SAML2PolicyAlreadyExistsException, SAML2ConfigurationException {
    // Passing couldUseExisting as false turns an existing name into an error instead of returning
    // that policy's modifiable view.
    return getModifiablePolicy(name, false);
  }

  private synchronized SAML2ModifiablePolicy getModifiablePolicy(String name,
      boolean couldUseExisting) throws SAML2PolicyAlreadyExistsException,
      SAML2ConfigurationException {

    if (CfgUtils.isEmpty(name)) {
      throw new SAML2ConfigurationException("Policy name cannot be empty");
    }

    if (policiesByName.containsKey(name)) {
      if (couldUseExisting == false) {
        throw new SAML2ProviderAlreadyExistsException("Policy with name: " + name
            + " already exists");
      }

      SAML2Policy policy = policiesByName.get(name);
      return policy.getModifiablePolicy();
    }

    // The new object gets this config as its parent and is not put into any map here. It shows up
    // in getPolicy only after createdNewPolicy or a create event adds it.
    SAML2ModifiablePolicyImpl modifiablePolicy = new SAML2ModifiablePolicyImpl(this);

    modifiablePolicy.setName(name);

    return modifiablePolicy;
  }

  @Override
  public void deletePolicy(String name) throws SAML2ConfigurationException {
    // The lookup uses the cache, so a policy that is in storage but not yet cached is reported as
    // not existing.
    SAML2Policy policy = getPolicy(name);
    if (policy == null) {
      throw new SAML2ConfigurationException("Policy " + name + " does not exists");
    }

    // The cast holds because every map entry is created as a SAML2PolicyImpl.
    SAML2PolicyImpl policyImpl = (SAML2PolicyImpl) policy;

    String policyImplToString = null;

    if (logger.isDebugEnabled()) {
      // The description and the path are taken before the stored object is deleted.
      policyImplToString = policyImpl.toString();
    }

    String cfgPath = policyImpl.getCfgPath();

    SAML2ModifiablePolicyImpl modifiablePolicy =
        (SAML2ModifiablePolicyImpl) policyImpl.getModifiablePolicy();
    // Storage is deleted before the cache is changed, so if this call throws, the cache still
    // lists the policy.
    modifiablePolicy.deleteCfgObject();

    removePolicyFromCache(name, policy, cfgPath);

    if (logger.isDebugEnabled()) {
      logger.debug("Deleted policy: {}", policyImplToString);
    }
    logger.info("ASJ.saml20_cfg.001016#SAML2 Policy with name: [{}] was deleted.", name);
  }

  /**
   * A later storage delete event for the same path finds nothing left to remove.
   */
  private synchronized void removePolicyFromCache(String name, SAML2Policy policy, String cfgPath) {
    updateablePolicies.remove(cfgPath);
    policiesByName.remove(name);
    policyNamesByPath.remove(cfgPath);
  }

  @Override
  public synchronized Collection<SAML2Policy> getAllPolicies() {
    // These are copies taken under the lock, so later changes do not show through them.
    return new ArrayList<SAML2Policy>(policiesByName.values());
  }

  @Override
  public synchronized Collection<String> getAllPolicyNames() {
    return new ArrayList<String>(policiesByName.keySet());
  }

  @Override
  public synchronized SAML2Policy getPolicy(String policyName) {
    return policiesByName.get(policyName);
  }

  @Override
  public void storageChanged(CfgChangeEvent event) {
    String currentMethodName = "storageChanged";
    logger.debug("Entering method {}", currentMethodName);

    CfgChangeEvent[] detailedEvents = event.getDetailedChangeEvents();

    if (logger.isDebugEnabled()) {
      logger.debug("Received detailed change events: {}", Arrays.asList(detailedEvents));
    }

    traceCache();

    // Only the last detailed event is used. A deletion exactly one level below this node counts as
    // a policy delete. A creation whose path ends with the policy sheet name counts as a policy
    // create. Everything else, including deletions deeper down, is treated as an update.
    CfgChangeEvent lastEvent = detailedEvents[detailedEvents.length - 1];
    String lastEventPath = lastEvent.getPath();
    int action = lastEvent.getAction();
    // This is the first node below the policies node on the event path, and all three handlers use
    // it as the key into the path maps.
    String pathToPolicy = CfgUtils.extractRelativePathToFirstSubNode(lastEventPath, getCfgPath());

    logger.debug("Last event path: " + lastEventPath + ", Event action: " + action
        + ", Path to policy: " + pathToPolicy);

    // action 2 is a deletion, action 1 a creation
    if (CfgUtils.isOneSubNode(lastEventPath, getCfgPath()) && action == CfgChangeEvent.ACTION_DELETED) {
      logger.debug("Case DELETE");
      handleEventForDeletedPolicy(pathToPolicy);
    } else if (lastEventPath.endsWith(SAML2PolicyImpl.CFG_SHEET_NAME)
        && action == CfgChangeEvent.ACTION_CREATED) {
      logger.debug("Case CREATE");
      handleEventForCreatedPolicy(pathToPolicy);
    } else {
      logger.debug("Case UPDATE");
      handleEventForUpdatedPolicy(pathToPolicy);
    }

    traceCache();

    logger.debug("Exiting method {}", currentMethodName);
  }

  private synchronized void handleEventForCreatedPolicy(String cfgPath) {
    // A path that is already cached, for example one added by createdNewPolicy, is left alone, so
    // the event does not replace the instance that callers already hold.
    if (updateablePolicies.containsKey(cfgPath)) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Received event for created policy with path: {}", cfgPath);
    }
    SAML2PolicyImpl policyImpl = new SAML2PolicyImpl(cfgPath);
    String name = policyImpl.getName();
    if (CfgUtils.isEmpty(name)) {
      if (logger.isWarnEnabled()) {
        logger.warn("Policy does not have a name. Could not be added to the policies list");
      }
      return;
    }
    addPolicyToCache(name, policyImpl.getCfgPath(), policyImpl);
  }

  /**
   * This method is not synchronized itself; both of its callers hold the object lock when they
   * call it.
   */
  private void addPolicyToCache(String name, String cfgPath, SAML2PolicyImpl policyImpl) {
    policiesByName.put(name, policyImpl);
    updateablePolicies.put(cfgPath, policyImpl);
    policyNamesByPath.put(cfgPath, name);
  }

  private synchronized void handleEventForDeletedPolicy(String cfgPath) {
    if (logger.isDebugEnabled()) {
      logger.debug("Received event for deleted policy with path: {}", cfgPath);
    }

    removePolicyFromCacheByPath(cfgPath);
  }

  private void removePolicyFromCacheByPath(String cfgPath) {
    updateablePolicies.remove(cfgPath);
    // An unknown path gives a null name for the removal on the next line.
    String name = policyNamesByPath.remove(cfgPath);
    policiesByName.remove(name);
  }

  private synchronized void handleEventForUpdatedPolicy(String cfgPath) {
    // The cast holds because the map holds SAML2PolicyImpl objects. Paths that are not cached,
    // such as nameless policies, are only logged.
    SAML2UpdateableCfgObjectBase updateableObject =
        (SAML2UpdateableCfgObjectBase) updateablePolicies.get(cfgPath);
    if (updateableObject != null) {
      updateableObject.update();
    } else {
      if (logger.isDebugEnabled()) {
        logger.debug("There is no policy to update with path: {}", cfgPath);
      }
    }
  }

  /**
   * Performs the same add as a create event, but for a policy object handed in by the caller.
   * Because both paths key on the storage path, a later create event for that path returns early.
   */
  protected synchronized void createdNewPolicy(SAML2PolicyImpl policy) {
    String name = policy.getName();
    if (CfgUtils.isEmpty(name)) {
      if (logger.isWarnEnabled()) {
        logger.warn("Policy does not have a name. Could not be added to the policies list");
      }
      return;
    }

    addPolicyToCache(name, policy.getCfgPath(), policy);

    if (logger.isDebugEnabled()) {
      logger.debug("Created policy: {}", policy);
    }
  }

  void destroy() {
    try {
      // A failure here is only logged, and the maps keep their content either way.
      unregisterAsStorageListener(this);
    } catch (CfgStorageException e) {
      logger.error("Could not unregister storage listener for policies with path: {}",
          getCfgPath(), e);
    }
  }

}
