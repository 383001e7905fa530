/*
 * Holds the expiry instant of a timestamp header. Like the created element, it defaults to the
 * current time when first read and renders a UTC string to the second.
 */
package com.sap.security.core.ws.wss.tokens.timestamp;

import com.sap.security.core.ws.mapping.ReferenceableElement;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExpiresElement extends ReferenceableElement {
  private Date value;
  private String valueType = "xsd:dateTime";
  
  public Date getValue() {
  	// With no value set, the first call stores "now", so the element expires immediately unless
  	// setValue or Timestamp.setExpires was used.
  	if (this.value == null) {
  		this.value = Calendar.getInstance().getTime();
  	}
    return value;
  }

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
		// Milliseconds are dropped, so 10:05:00.900 UTC formats as a string ending in T10:05:00Z.
		dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		String timestamp = dateFormat.format(getValue());
		return timestamp;
	}
  
}
