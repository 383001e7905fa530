/*
 * Empty package-private class with no members or behaviour.
 */
package com.sap.security.core.server.vsi.service.configuration;

class VSIConfigurationProxyClosure {

}
