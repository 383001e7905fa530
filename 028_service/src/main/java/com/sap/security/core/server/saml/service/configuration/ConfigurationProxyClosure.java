/*
 * Declares an empty package-private class with no members.
 */
package com.sap.security.core.server.saml.service.configuration;

class ConfigurationProxyClosure
{}
