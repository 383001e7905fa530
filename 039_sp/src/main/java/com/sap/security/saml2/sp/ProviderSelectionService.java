/*
 * Prepares identity provider discovery data for a SAML 2.0 service provider login. When the local
 * service provider is set to manual IdP selection, it gathers the enabled trusted IdPs and hands
 * them to the web layer as request attributes through the callback handler, together with a
 * default IdP, previously visited IdPs and a preselected one. Visited IdPs come from two places:
 * the common domain cookie, read by a CDC reader, and a list fetched from a URL by the
 * configuration manager when the request says it returned from an external discovery service. The
 * two lists are concatenated and checked against the trusted and enabled IdPs. Lists are ordered
 * by display text, which is the description, or the name when there is none.
 */
package com.sap.security.saml2.sp;

import com.sap.security.saml2.cfg.enums.SAML2IdPSelectionMode;
import com.sap.security.saml2.cfg.interfaces.SAML2Config;
import com.sap.security.saml2.cfg.interfaces.SAML2LocalProvidersConfig;
import com.sap.security.saml2.cfg.interfaces.SAML2TrustedIdPsConfig;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalIdP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.lib.common.SAML2ServicesManager;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.callback.CallbackHandler;

public class ProviderSelectionService {
   private static final Location LOCATION = Location.getLocation(ProviderSelectionService.class);
   /**
    * Assigned in the static initializer at the end of the class and used only for the SimpleLogger
    * messages about untrusted or disabled visited IdPs.
    */
   private static final Category CATEGORY;
   private ConfigurationManager configManager;
   /**
    * Fetched from the configuration manager once, in the constructor, and reused by every method.
    */
   private SAML2Config saml2Config;
   private CallbackHandler callbackHandler;
   /**
    * Null means not yet determined; the first call to isManualIdPSelectionMode fills it in, and
    * later calls reuse it.
    */
   private Boolean isManualIdPSelectionMode;

   /**
    * configManager is dereferenced at once, so it must not be null.
    */
   ProviderSelectionService(ConfigurationManager configManager, CallbackHandler callbackHandler) {
      this.configManager = configManager;
      this.saml2Config = configManager.getSAML2Config();
      this.callbackHandler = callbackHandler;
   }

   /**
    * Returns false when manual selection is off or no trusted IdP is enabled, and no attribute is
    * set in either case. Otherwise it returns true, even if setting the attributes fails partway.
    */
   boolean setManualIdPSelectionAttributes() {
      if (!this.isManualIdPSelectionMode()) {
         return false;
      } else {
         Map<String, String> trustedIdPList = this.buildTrustedIdPList();
         if (trustedIdPList.isEmpty()) {
            return false;
         } else if (trustedIdPList.size() == 1) {
            SAML2LoginModuleUtil.setRequestAttribute(this.callbackHandler, "sap.com/idp_discovery", trustedIdPList);
            return true;
         } else {
            // A TreeMap, so the visited attribute is ordered by IdP name rather than by display
            // text.
            Map<String, String> visitedIdPList = new TreeMap<>();
            String visitedSelected = this.buildVisitedIdPList(visitedIdPList);

            try {
               // The default is the local IdP from the configuration manager, then the enabled
               // local IdP from the providers configuration, and otherwise the configured default
               // trusted IdP. In the first two branches the local IdP is also put into the list
               // under its own name. The list is the LinkedHashMap from sortByValue, so a new key
               // lands at the end, outside the display order, while an existing key keeps its
               // place but shows its name.
               if (this.configManager.isLocalIdP()) {
                  SAML2LocalIdP localIdP = this.configManager.getLocalIdP();
                  String localIdPName = localIdP.getName();
                  SAML2LoginModuleUtil.setRequestAttribute(this.callbackHandler, "sap.com/idp_discovery_default", localIdPName);
                  trustedIdPList.put(localIdPName, localIdPName);
               } else if (this.saml2Config.getLocalProvidersConfiguration().isIdentityProviderEnabled()) {
                  String localIdPName = this.saml2Config.getLocalProvidersConfiguration().getLocalIdP().getName();
                  SAML2LoginModuleUtil.setRequestAttribute(this.callbackHandler, "sap.com/idp_discovery_default", localIdPName);
                  trustedIdPList.put(localIdPName, localIdPName);
               } else {
                  String defaultIdPName = this.saml2Config.getTrustedIdPsConfiguration().getDefaultTrustedIdPName();
                  SAML2LoginModuleUtil.setRequestAttribute(this.callbackHandler, "sap.com/idp_discovery_default", defaultIdPName);
               }

               SAML2LoginModuleUtil.setRequestAttribute(this.callbackHandler, "sap.com/idp_discovery", trustedIdPList);
               if (LOCATION.beDebug()) {
                  LOCATION.debugT("List of trusted Identity Providers set as [{0}] HTTP request attribute: {1}.", new Object[]{"sap.com/idp_discovery", trustedIdPList});
               }

               // The visited list and its preselected name are published only when at least one
               // visited IdP passed the trust and enabled checks.
               if (!visitedIdPList.isEmpty()) {
                  SAML2LoginModuleUtil.setRequestAttribute(this.callbackHandler, "sap.com/idp_discovery_visited", visitedIdPList);
                  SAML2LoginModuleUtil.setRequestAttribute(this.callbackHandler, "sap.com/idp_discovery_visited_selected", visitedSelected);
                  if (LOCATION.beDebug()) {
                     LOCATION.debugT("List of visited Identity Providers set as [{0}] HTTP request attribute: {1}.", new Object[]{"sap.com/idp_discovery_visited", visitedIdPList});
                  }
               }
            } catch (Exception e) {
               LOCATION.traceThrowableT(Severity.ERROR, "Error setting request attribute for IdP Discovery.", e);
            }

            return true;
         }
      }
   }

   /**
    * Lazily computed. When the service provider role is disabled the result is false and nothing
    * is logged.
    */
   boolean isManualIdPSelectionMode() {
      if (this.isManualIdPSelectionMode == null) {
         SAML2LocalProvidersConfig localProvidersConfig = this.saml2Config.getLocalProvidersConfiguration();
         if (localProvidersConfig.isServiceProviderEnabled()) {
            SAML2LocalProvidersConfig localProviders = this.saml2Config.getLocalProvidersConfiguration();
            SAML2LocalSP localSP = localProviders.getLocalSP();
            if (localSP.getIdPSelectionMode() == SAML2IdPSelectionMode.MANUAL) {
               LOCATION.debugT("Manual IdP Selection mode configured for the Service Provider.");
               this.isManualIdPSelectionMode = true;
            } else {
               LOCATION.debugT("Automatic IdP Selection mode configured for the Service Provider.");
               this.isManualIdPSelectionMode = false;
            }
         } else {
            this.isManualIdPSelectionMode = false;
         }
      }

      return this.isManualIdPSelectionMode;
   }

   /**
    * Returns the URL-provided list only when the service provider is enabled, the external read
    * service is switched on and the request parameter marks a return from the external discovery
    * service. Otherwise it returns null, which getMergedVisitedProviders treats as no list from
    * this source.
    */
   private String[] externalGetVisitedProviderNames() {
      SAML2LocalProvidersConfig localProvidersConfig = this.saml2Config.getLocalProvidersConfiguration();
      if (localProvidersConfig.isServiceProviderEnabled()) {
         SAML2LocalProvidersConfig localProviders = this.saml2Config.getLocalProvidersConfiguration();
         SAML2LocalSP localSP = localProviders.getLocalSP();
         if (localSP.isToUseExternalIdPDiscoveryReadService()) {
            if (this.isRequestFromExternalIdPDiscoveryService()) {
               return this.configManager.getIdPListFromURL();
            }
         } else {
            LOCATION.debugT("External IdP Discovery Service is disabled.");
         }
      }

      return null;
   }

   /**
    * Returns the IdP names from the `_saml_idp` cookie, in the order the CDC reader gives them. It
    * returns null when the service provider or the internal read service is disabled, or when the
    * cookie is missing or empty.
    */
   String[] internalGetVisitedProviderNames() {
      SAML2LocalProvidersConfig localProvidersConfig = this.saml2Config.getLocalProvidersConfiguration();
      if (localProvidersConfig.isServiceProviderEnabled()) {
         SAML2LocalProvidersConfig localProviders = this.saml2Config.getLocalProvidersConfiguration();
         SAML2LocalSP localSP = localProviders.getLocalSP();
         if (localSP.isToUseInternalIdPDiscoveryReadService()) {
            String cookieValue = SAML2LoginModuleUtil.getCookie(this.callbackHandler, "_saml_idp");
            if (cookieValue != null && cookieValue.length() != 0) {
               List<String> providers = SAML2ServicesManager.getInstance().createCDCReader().extractVisitedProviders(cookieValue);
               if (LOCATION.beDebug()) {
                  LOCATION.debugT("CDC cookie contains IdP list: {0}", new Object[]{providers});
               }

               String[] idpList = new String[providers.size()];
               providers.toArray(idpList);
               return idpList;
            }

            if (LOCATION.beDebug()) {
               LOCATION.debugT("CDC cookie not received in HTTP request.");
            }
         } else {
            LOCATION.debugT("Internal IdP Discovery Service is disabled.");
         }
      }

      return null;
   }

   /**
    * True only for the value `logonapp`, ignoring case; a missing parameter gives false, and a
    * failure to read it is logged and also gives false.
    */
   boolean hasUserSelectedIdP() {
      try {
         String selected = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2idpselected");
         return "logonapp".equalsIgnoreCase(selected);
      } catch (Exception e) {
         LOCATION.traceThrowableT(Severity.ERROR, "Could not obtain HTTP request parameter: saml2idpselected", e);
         return false;
      }
   }

   /**
    * Reads the same parameter as hasUserSelectedIdP but tests for `cdc`; this decides whether the
    * external visited list is fetched.
    */
   boolean isRequestFromExternalIdPDiscoveryService() {
      try {
         String selected = SAML2LoginModuleUtil.getRequestParameterAsString(this.callbackHandler, "saml2idpselected");
         return "cdc".equalsIgnoreCase(selected);
      } catch (Exception e) {
         LOCATION.traceThrowableT(Severity.ERROR, "Could not obtain HTTP request parameter: saml2idpselected", e);
         return false;
      }
   }

   /**
    * Maps the name of each enabled trusted IdP to its display text. Disabled IdPs are left out and
    * only traced.
    */
   private Map<String, String> buildTrustedIdPList() {
      SAML2TrustedIdPsConfig trustedIdPsConfig = this.saml2Config.getTrustedIdPsConfiguration();
      Collection<SAML2TrustedIdP> trustedIdPs = trustedIdPsConfig.getAllTrustedIdPs();
      Map<String, String> idpList = new TreeMap<>();

      for (SAML2TrustedIdP trustedIdP : trustedIdPs) {
         if (!trustedIdP.isEnabled()) {
            if (LOCATION.beDebug()) {
               LOCATION.debugT("Trusted Identity Provider: [{0}] is disabled and will not be added to the manual IdP selection list", new Object[]{trustedIdP.getName()});
            }
         } else {
            String name = trustedIdP.getName();
            String description = trustedIdP.getDescription();
            if (description != null && description.length() != 0) {
               idpList.put(name, description);
            } else {
               idpList.put(name, name);
            }
         }
      }

      // Entries come out ordered by display value. IdPs whose display values coincide are all kept,
      // as sortByValue notes.
      return this.sortByValue(idpList);
   }

   /**
    * Concatenates the cookie list before the URL list without removing duplicates. For example,
    * [A, B] and [C] give [A, B, C], and null with [C] gives [C]. It returns null only when both
    * sources return null.
    */
   private String[] getMergedVisitedProviders() {
      String[] internalVisitedProviders = this.internalGetVisitedProviderNames();
      String[] externalVisitedProviders = this.externalGetVisitedProviderNames();
      if (internalVisitedProviders == null && externalVisitedProviders == null) {
         return null;
      } else {
         int intenalSize = internalVisitedProviders != null ? internalVisitedProviders.length : 0;
         int externalSize = externalVisitedProviders != null ? externalVisitedProviders.length : 0;
         String[] visitedProviders = new String[intenalSize + externalSize];
         if (internalVisitedProviders != null) {
            System.arraycopy(internalVisitedProviders, 0, visitedProviders, 0, intenalSize);
         }

         if (externalVisitedProviders != null) {
            System.arraycopy(externalVisitedProviders, 0, visitedProviders, intenalSize, externalSize);
         }

         return visitedProviders;
      }
   }

   /**
    * Fills the caller's map with the visited IdPs that are trusted and enabled, and returns the
    * name to preselect, or null.
    */
   private String buildVisitedIdPList(Map<String, String> idpList) {
      String[] visitedProviders = this.getMergedVisitedProviders();
      if (visitedProviders != null) {
         for (String idpName : visitedProviders) {
            // An IdP already added is not looked up again. Untrusted or disabled names are never
            // added, so each repeat of one is logged again.
            if (!idpList.containsKey(idpName)) {
               SAML2TrustedIdP trustedIdP = this.configManager.getTrustedIdP(idpName);
               if (trustedIdP == null) {
                  SimpleLogger.log(
                     Severity.INFO,
                     CATEGORY,
                     LOCATION,
                     "ASJ.saml20_sp.000132",
                     "Service Provider has received IdP list [{0}] as {1} that contains IdP [{2}] which is not trusted.",
                     new Object[]{visitedProviders, "common domain cookie", idpName}
                  );
               } else if (!trustedIdP.isEnabled()) {
                  SimpleLogger.log(
                     Severity.WARNING,
                     CATEGORY,
                     LOCATION,
                     "ASJ.saml20_sp.000133",
                     "Service Provider has received IdP list [{0}] as {1} that contains trusted IdP [{2}] which is not enabled.",
                     new Object[]{visitedProviders, "common domain cookie", idpName}
                  );
               } else {
                  String name = trustedIdP.getName();
                  String description = trustedIdP.getDescription();
                  if (description != null && description.length() != 0) {
                     idpList.put(name, description);
                  } else {
                     idpList.put(name, name);
                  }
               }
            }
         }

         if (!idpList.isEmpty()) {
            this.sortByValue(idpList);
            // The preselection follows the merged visited order, not the map order. For example,
            // with visited [X, B, A], X untrusted and A and B enabled, the map holds A and B, and
            // B is returned because it comes first.
            int count = visitedProviders.length;

            for (int i = 0; i < count; i++) {
               String toSelect = visitedProviders[i];
               if (idpList.containsKey(toSelect)) {
                  return toSelect;
               }
            }
         }
      }

      return null;
   }

   // Returns a copy ordered by value; entries sharing a value are all kept, in key order.
   private <K, V> Map<K, V> sortByValue(Map<K, V> in) {
      // Values become keys here, each mapped to the list of keys that share it, so two IdPs
      // sharing a description, or one's description equal to another's name, both stay in the result.
      Map<V, List<K>> swapped = new TreeMap<>();

      // For example, {a=Zeta, b=Alpha, c=Alpha} gives swapped {Alpha=[b, c], Zeta=[a]}, and the
      // result iterates b, c, a. Values must be mutually comparable, because they become TreeMap
      // keys.
      for (Map.Entry<K, V> entry : in.entrySet()) {
         List<K> keys = swapped.get(entry.getValue());
         if (keys == null) {
            keys = new ArrayList<>();
            swapped.put(entry.getValue(), keys);
         }
         keys.add(entry.getKey());
      }

      LinkedHashMap<K, V> result = new LinkedHashMap<>();

      // swapped iterates values in ascending order, and the LinkedHashMap keeps that order for
      // callers.
      for (Map.Entry<V, List<K>> entry : swapped.entrySet()) {
         for (K key : entry.getValue()) {
            result.put(key, entry.getKey());
         }
      }

      return result;
   }

   static {
      // Log category for the system security area under `Authentication`.
      CATEGORY = Category.getCategory(Category.SYS_SECURITY, "Authentication");
   }
}
