/*
 * Carries the SAML status data for an error response the IdP should send: a top-level and an
 * optional second-level status code, optional status details, and optionally where and by which
 * binding to send it. Every constructor funnels into the seven-argument one. That constructor
 * passes the message key and arguments to the base exception along with the IdP resource accessor,
 * then logs a warning. The response location and binding are set either by the nine-argument
 * constructor or later through the setters.
 */
package com.sap.security.saml2.idp.core.exception;

import com.sap.security.saml2.cfg.enums.SAML2Binding;
import com.sap.security.saml2.idp.api.exception.IdPErrorResponseException;
import com.sap.security.saml2.idp.core.util.IdPResourceAccessor;
import com.sap.security.saml2.lib.interfaces.assertions.AnyType;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;

import java.util.List;

public class IdPErrorResponseExceptionImpl extends IdPErrorResponseException {

  private static final long serialVersionUID = 7044314043643018849L;
  /**
   * Always supplied by the caller; it may still be null if the caller passes null.
   */
  private String _topLevelStatusCode;
  /**
   * Null in every overload that takes no second-level code.
   */
  private String _secondLevelStatusCode;
  /**
   * Null unless one of the two constructors taking statusDetails was used.
   */
  private List<AnyType> _statusDetails;
  private String _errorResponseLocation;
  private SAML2Binding _errorResponseBinding;
  
  /**
   * The base exception resolves the localized text from msgKey and msgArgs through the IdP
   * resource accessor. The status fields are stored before any logging, so they are set even if
   * logging throws.
   */
  public IdPErrorResponseExceptionImpl(final Location loc, 
                                       final String topLevelStatusCode, 
                                       final String secondLevelStatusCode, 
                                       final String msgKey, 
                                       final Object[] msgArgs, 
                                       final List<AnyType> statusDetails,
                                       final Throwable cause) {
    super(loc, IdPResourceAccessor.getInstance(), msgKey, msgArgs, cause);
    this._topLevelStatusCode = topLevelStatusCode;
    this._secondLevelStatusCode = secondLevelStatusCode;
    this._statusDetails = statusDetails;

    // Only keys starting with ASJ.saml20_idp. are logged, and only when WARNING is enabled for
    // loc. Any other key, or a null key, raises the exception without a log entry. The null test
    // comes first, so startsWith is never called on null.
    if (msgKey != null && msgKey.startsWith("ASJ.saml20_idp.") && SimpleLogger.isWritable(
        Severity.WARNING, loc)) {
      SimpleLogger.log(Severity.WARNING, IdPResourceAccessor.CATEGORY, 
          loc, msgKey, IdPResourceAccessor.getTraceMessage(msgKey), 
          msgArgs);
      // The stack trace is written as a separate trace entry with the same key and arguments, and
      // only when a cause exists.
      if (cause != null) {
        SimpleLogger.traceThrowable(Severity.WARNING, loc, cause, msgKey,
            IdPResourceAccessor.getTraceMessage(msgKey), msgArgs);
      }
    }
  }

  /**
   * Delegates first, so logging runs before the response location and binding are stored. Both
   * fields stay null in every other constructor.
   */
  public IdPErrorResponseExceptionImpl(final Location loc, 
                                       final String topLevelStatusCode, 
                                       final String secondLevelStatusCode, 
                                       final String msgKey, 
                                       final Object[] msgArgs, 
                                       final List<AnyType> statusDetails, 
                                       final Throwable cause, 
                                       final String responseLocation, 
                                       final SAML2Binding responseBinding) {
    this(loc, topLevelStatusCode, secondLevelStatusCode, msgKey, msgArgs,  statusDetails, cause);
    this._errorResponseLocation = responseLocation;
    this._errorResponseBinding = responseBinding;
  }
  
  public IdPErrorResponseExceptionImpl(final Location loc, 
                                       final String topLevelStatusCode, 
                                       final String secondLevelStatusCode, 
                                       final String msgKey, 
                                       final Object[] msgArgs, 
                                       final List<AnyType> statusDetails) {
    this(loc, topLevelStatusCode, secondLevelStatusCode, msgKey, msgArgs,  statusDetails, null);
  }
  
  public IdPErrorResponseExceptionImpl(final Location loc, 
                                       final String topLevelStatusCode, 
                                       final String secondLevelStatusCode, 
                                       final String msgKey, 
                                       final Object[] msgArgs) {
    this(loc, topLevelStatusCode, secondLevelStatusCode, msgKey, msgArgs, null, null);
  }
  
  /**
   * In the four-argument overloads the parameter types decide the meaning. With Object[] as the
   * fourth argument, the third string is the message key and there is no second-level code. The
   * all-String overload instead takes a second-level code as its third string.
   */
  public IdPErrorResponseExceptionImpl(final Location loc, 
                                       final String topLevelStatusCode, 
                                       final String msgKey, 
                                       final Object[] msgArgs) {
    this(loc, topLevelStatusCode, null, msgKey, msgArgs, null, null);
  }
  
  public IdPErrorResponseExceptionImpl(final Location loc, 
                                       final String topLevelStatusCode, 
                                       final String msgKey) {
    this(loc, topLevelStatusCode, null, msgKey, null, null, null);
  }
  
  public IdPErrorResponseExceptionImpl(final Location loc, 
                                       final String topLevelStatusCode, 
                                       final String secondLevelStatusCode, 
                                       final String msgKey, 
                                       final Throwable cause) {
    this(loc, topLevelStatusCode, secondLevelStatusCode, msgKey, null, null, cause);
  }

  public IdPErrorResponseExceptionImpl(final Location loc, 
                                       final String topLevelStatusCode, 
                                       final String secondLevelStatusCode, 
                                       final String msgKey) {
    this(loc, topLevelStatusCode, secondLevelStatusCode, msgKey, null, null, null);
  }
  
  /**
   * Same ambiguity as the other short forms: here the third string is the message key, so the
   * second-level code is null.
   */
  public IdPErrorResponseExceptionImpl(final Location loc, 
                                       final String topLevelStatusCode, 
                                       final String msgKey, 
                                       final Throwable cause) {
    this(loc, topLevelStatusCode, null, msgKey, null, null, cause);
  }
  
  public IdPErrorResponseExceptionImpl(final Location loc, 
                                       final String topLevelStatusCode, 
                                       final String msgKey, 
                                       final Object[] msgArgs, 
                                       final Throwable cause) {
    this(loc, topLevelStatusCode, null, msgKey, msgArgs, null, cause);
  }

  public String getTopLevelStatusCode() {
    return this._topLevelStatusCode;
  }

  public String getSecondLevelStatusCode() {
    return this._secondLevelStatusCode;
  }

  /**
   * Returns the text the base class resolved from msgKey and msgArgs.
   */
  public String getStatusMessage() {
    return super.getLocalizedMessage();
  }

  /**
   * The list is returned as stored; may be null.
   */
  public List<AnyType> getStatusDetails() {
    return this._statusDetails;
  }

  /**
   * Null unless the nine-argument constructor or setResponseBinding supplied it.
   */
  public SAML2Binding getResponseBinding() {
    return this._errorResponseBinding;
  }

  public String getResponseLocation() {
    return this._errorResponseLocation;
  }

  /**
   * Overwrites any value given at construction; it logs nothing.
   */
  public void setResponseBinding(SAML2Binding responseBinding) {
    this._errorResponseBinding = responseBinding;
  }

  public void setResponseLocation(String responseLocation) {
    this._errorResponseLocation = responseLocation;
  }
}
