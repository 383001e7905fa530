/*
 * Models a wsu:Timestamp header. Its created element exists from construction, and its expires
 * element stays null until one of the setExpires overloads runs.
 */
package com.sap.security.core.ws.wss.tokens.timestamp;

import com.sap.security.core.ws.mapping.ExtendableReferenceableElement;
import com.sap.security.core.ws.wss.WSSSOAPHeader;

import java.util.Calendar;

public class Timestamp extends ExtendableReferenceableElement 
														implements WSSSOAPHeader
{
  public static final String TYPE = "wsu:Timestamp";
  
  public final String getType() {
    return TYPE;
  }
  
	public CreatedElement getCreated() {
    return createdElement;
  }
  
  public ExpiresElement getExpires() {
    return expiresElement;
  }
  
	public void setCreated(CreatedElement created) {
    this.createdElement = created;
  }
  
  /**
   * Expiry is derived from the created value: created at 10:00:00 plus 300 seconds gives 10:05:00.
   * A created element with no set value fixes the current time here first. This needs a non-null
   * created element.
   */
  public void setExpires(int seconds) {
  	this.expiresElement = new ExpiresElement();
  	Calendar cal = Calendar.getInstance();
	  cal.setTime(this.createdElement.getValue());
	  cal.add(Calendar.SECOND, seconds);
	  this.expiresElement.setValue(cal.getTime());
  }

	public void setExpires(ExpiresElement expires) {
    this.expiresElement = expires;
  }
  
  private CreatedElement createdElement = new CreatedElement();
  private ExpiresElement expiresElement = null;
}
