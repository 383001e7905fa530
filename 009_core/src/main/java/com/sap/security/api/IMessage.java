/*
 * Empty interface with no members; it serves only as a type.
 */
package com.sap.security.api;

public interface IMessage {
}
