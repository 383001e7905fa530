/*
 * Holds a status code value as a qualified name plus an optional nested status code, forming a
 * chain that validate checks level by level.
 */
package com.sap.security.core.server.saml.toolkit.protocol;

import com.sap.security.api.saml.toolkit.exception.SAMLToolkitMessage;
import com.sap.security.api.saml.toolkit.exception.SAMLToolkitValidationException;
import com.sap.security.api.saml.toolkit.protocol.StatusCode;
import com.sap.security.api.saml.toolkit.type.QName;

public class StatusCodeImpl implements StatusCode {

  private StatusCode _statusCode;

  private QName _value;

  public StatusCodeImpl(){}

  public void setStatusCode(StatusCode statusCode){
    _statusCode = statusCode;
  }

  public StatusCode getStatusCode(){
    return _statusCode;
  }


  public void setValue(QName value){
    _value = value;
  }

  public QName getValue(){
    return _value;
  }

  /**
   * The nested code is validated before this level's own value, so a missing value deep in the
   * chain is reported first. The nested code must be a StatusCodeImpl or the cast fails.
   */
  public void validate() throws SAMLToolkitValidationException {
    if( _statusCode != null) {
      ((StatusCodeImpl)_statusCode).validate();
    }
    if(_value == null) {
      throw new SAMLToolkitValidationException(SAMLToolkitMessage.ID0017_MISSING_FIELD.create("StatusCode","Value"),null);
    }
  }
}
