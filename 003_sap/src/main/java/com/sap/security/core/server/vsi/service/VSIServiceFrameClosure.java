/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.sap.security.core.server.vsi.service;

class VSIServiceFrameClosure {}
