/*
 * Groups a required status code with an optional message and optional detail. validate walks into
 * both nested parts, so one call checks the whole status tree.
 */
package com.sap.security.core.server.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.protocol.Status;
import com.sap.security.api.saml.toolkit.protocol.StatusCode;
import com.sap.security.api.saml.toolkit.protocol.StatusDetail;

public class StatusImpl implements Status {

  private StatusCode _statusCode;

  private String _statusMessage;

  private StatusDetail _statusDetail;

  public StatusImpl(){
  }

  public void setStatusCode(StatusCode statusCode){
     _statusCode = statusCode;
  }

  public StatusCode getStatusCode(){
    return _statusCode;
  }

  public void setStatusMessage(String statusMessage){
    _statusMessage = statusMessage;
  }

  public String getStatusMessage(){
    return _statusMessage;
  }

  public void setStatusDetail(StatusDetail statusDetail){
    _statusDetail = statusDetail;
  }

  public StatusDetail getStatusDetail(){
    return _statusDetail;
  }

  /**
   * A missing code fails with the missing-field message naming Status and StatusCode, and the
   * message is never checked. Code and detail are cast to StatusCodeImpl and StatusDetailImpl, so
   * other implementations of those interfaces cause a ClassCastException.
   */
  public void validate() throws SAMLToolkitValidationException {
    if(_statusCode == null) {
        throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("Status","StatusCode"),null);
    }
    ((StatusCodeImpl)_statusCode).validate();
    if(_statusDetail != null) {
      ((StatusDetailImpl)_statusDetail).validate();
    }
  }
}
