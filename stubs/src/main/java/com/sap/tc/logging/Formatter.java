// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

/** Turns a record into the text a log writes; a java.util.logging formatter. */
public abstract class Formatter extends java.util.logging.Formatter {
}
