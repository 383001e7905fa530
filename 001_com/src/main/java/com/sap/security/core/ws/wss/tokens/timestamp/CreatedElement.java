/*
 * Holds the creation instant of a token or timestamp header. The instant defaults to the current
 * time when it is first read, and it is rendered as a UTC string with second precision.
 */
package com.sap.security.core.ws.wss.tokens.timestamp;

import com.sap.security.core.ws.mapping.ReferenceableElement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CreatedElement extends ReferenceableElement {
  private Date value;
  
  public Date getValue() {
  	// The first read without a set value fixes the time of that read, so every later call returns
  	// the same instant.
  	if (this.value == null) {
  		this.value = Calendar.getInstance().getTime();
  	}
    return value;
  }
  
  private String valueType = "xsd:dateTime";
	public String getValueType() {
    return valueType;
  }

  public void setValue(Date value) {
    this.value = value;
  }
  
  public void setValueType(String valueType) {
    this.valueType = valueType;
  }

	public String getUTCDateAsString() {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// Formatting in UTC keeps the literal 'Z' suffix correct whatever the server's default
		// zone is. For example, 14:05:09.750 UTC yields a string ending in T14:05:09Z.
		dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		String timestamp = dateFormat.format(getValue());
		return timestamp;
	}
}
