/*
 * Adds a WS-Security timestamp to outgoing messages and checks it on incoming ones, for the
 * security header of one SOAP actor role. apply takes the header for the role, builds a Timestamp
 * from age and targetID, and adds it to the header. verify reads the same role's header and
 * requires exactly one timestamp. It rejects the timestamp if the sender's expiry has passed, if
 * it was created too far in the future, or if it is older than the maximum age. It then logs
 * success. The clock-skew setting is cached in a field after the first verify call.
 */
package com.sap.security.core.securitypolicy.assertions;

import com.sap.engine.frame.ServiceContext;
import com.sap.security.core.policy.PolicyConstants;
import com.sap.security.core.policy.assertions.BaseAssertion;
import com.sap.security.core.policy.exceptions.ProcessException;
import com.sap.security.core.policy.exceptions.ProcessMessage;
import com.sap.security.core.policy.exceptions.VerifyException;
import com.sap.security.core.policy.exceptions.VerifyMessage;
import com.sap.security.core.ws.wss.SecurityHeader;
import com.sap.security.core.ws.wss.WSSecurityDocument;
import com.sap.security.core.ws.wss.tokens.timestamp.Timestamp;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * Implements a MessageAge Assertion. Represents the MessageAge Assertion that
 * is using the WS security timestamp.
 */
public class MessageAgeAssertion extends BaseAssertion {

	static final Location LOCATION = Location
			.getLocation(IntegrityAssertion.class);

	final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY,
			"WS/Policy");

	public static final String TYPE = "MessageAge";

	/**
	 * Age as a decimal string. verify treats it as seconds and uses 60 when it is null; apply sets
	 * no expiry when it is null.
	 */
	private String age = null;

	private String preference;

	private String usage;

	private String targetID;

	/**
	 * Picks the security header in both apply and verify, so both sides must use the same role.
	 */
	private String role = "soap:finalActor";

	/**
	 * Null until the first verify. It then holds the service property "timestamp.max.clock.skew",
	 * or "2" when there is no service context. Later calls on this instance reuse the cached
	 * value.
	 */
	private String maxClockSkewString = null;

	public String getAge() {
		return age;
	}

	public String getPreference() {
		return preference;
	}

	public String getUsage() {
		return usage;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public void setPreference(String preference) {
		this.preference = preference;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public String getType() {
		return TYPE;
	}

	public String getTargetID() {
		return targetID;
	}

	public void setTargetID(String targetID) {
		this.targetID = targetID;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void apply(Object document, String pid) throws ProcessException {
		// Any other document type is ignored and nothing is added.
		if (document instanceof WSSecurityDocument) {
			WSSecurityDocument security = (WSSecurityDocument) document;

			try {
				SecurityHeader securityHeader = security
						.getSecurityHeaderByRole(getRole());
				Timestamp timestamp = new Timestamp();

				if (age != null) {
					try {
						int ageInt = Integer.parseInt(age);

						timestamp.setExpires(ageInt);
					} catch (NumberFormatException nex) {
						// This ProcessException passes through the outer catch unchanged, so a bad
						// age is reported as a format error rather than as a failure to add the
						// timestamp.
						throw new ProcessException(
								ProcessMessage.ID0200_MESSAGE_AGE_FORMAT
										.create(age, nex.getMessage()), nex);
					}
				}

				if (targetID != null) {
					timestamp.setId(targetID);
				}

				securityHeader.addTimestamp(timestamp);
			} catch (Exception ex) {
				if (ex instanceof ProcessException) {
					throw (ProcessException) ex;
				}
				throw new ProcessException(
						ProcessMessage.ID0210_ERROR_ADDING_TIMESTAMP.create(
								getRole(), ex.getClass().getName(), ex.getMessage()),
						ex);
			}
		}
	}

	public void verify(Object document, String pid) throws VerifyException {
		// A document of another type throws ClassCastException here, which the catch below wraps
		// as a processing error.
		WSSecurityDocument security = (WSSecurityDocument) document;

		try {
			SecurityHeader securityHeader = security
					.getSecurityHeaderByRole(getRole());
			Iterator timestampIterator = securityHeader.getTimestamps();
			Calendar currentTimeCalendar = Calendar.getInstance(TimeZone
					.getTimeZone("UTC"));
			long maximumAgeSeconds = 60; // default to 60 sec
			long maximumSkewSeconds = 0;

			if (maxClockSkewString == null) {
				if (security.getSecurityContext()
						.getApplicationServiceContext() != null) {
					maxClockSkewString = ((ServiceContext) security
							.getSecurityContext().getApplicationServiceContext())
							.getServiceState().getProperty(
									"timestamp.max.clock.skew",
									"2");
				} else {
					maxClockSkewString = "2";
				}
			}
			// A non-numeric value throws here and is wrapped as a processing error. Because the
			// string stays cached, each later verify on this instance fails the same way.
			maximumSkewSeconds = Integer.parseInt(maxClockSkewString);

			if (getAge() != null) {
				maximumAgeSeconds = Integer.parseInt(getAge());
			}

			if (!timestampIterator.hasNext()) {
				throw new VerifyException(
						VerifyMessage.ID0720_NO_TIMESTAMP_ERROR.create(), null);
			}

			Timestamp timestamp = (Timestamp) timestampIterator.next();
			// A second timestamp in the same header is rejected; exactly one is accepted.
			if (timestampIterator.hasNext()) {
				throw new VerifyException(
						VerifyMessage.ID0710_TO_MANY_TIMESTAMP_ERROR.create(),
						null);
			}

			// The sender's Expires is checked only when the timestamp carries one.
			if (timestamp.getExpires() != null
					&& ((timestamp.getExpires().getValue()).getTime() < currentTimeCalendar
							.getTime().getTime())) {
				throw new VerifyException(
						VerifyMessage.ID0730_TIMESTAMP_SENDER_EXPIRATION_REACHED
								.create(timestamp.getExpires().getValue(),
										currentTimeCalendar.getTime()), null);
			}

			Calendar timestampCalendar = Calendar.getInstance(TimeZone
					.getTimeZone("UTC"));

			timestampCalendar.setTime(timestamp.getCreated().getValue());

			// a clock skew value of -1 disables the skew check
			if (maximumSkewSeconds != -1) {
				// With a skew of 2 s, a timestamp created 3 s after the current time gives -3000 <
				// -2000 and is rejected. One created 1 s ahead gives -1000 and passes.
				if ((currentTimeCalendar.getTime().getTime() - timestampCalendar
						.getTime().getTime()) < -maximumSkewSeconds * 1000) {
					throw new VerifyException(
							VerifyMessage.ID0740_TIMESTAMP_CLOCK_SKEW_ERROR
									.create(timestampCalendar.getTime(),
											currentTimeCalendar.getTime(), ""
													+ maximumSkewSeconds), null);
				}
			}

			// With an age of 60, a message created 61 s ago gives 61000 > 60000 and fails, while
			// exactly 60 s passes. No skew allowance is added here.
			if ((currentTimeCalendar.getTime().getTime() - timestampCalendar
					.getTime().getTime()) > (maximumAgeSeconds * 1000)) {
				throw new VerifyException(
						VerifyMessage.ID0750_TIMESTAMP_EXPIRED_ERROR.create(
								timestampCalendar.getTime(), currentTimeCalendar
										.getTime(), "" + maximumAgeSeconds),
						null);
			}

			VerifyMessage.ID0760_TIMESTAMP_CHECK_SUCCESSFULL.create(
					timestampCalendar.getTime(), currentTimeCalendar.getTime(),
					"" + maximumAgeSeconds).log(
					Severity.INFO, PolicyConstants.BUSINESS_CATEGORY, LOCATION, pid);
		} catch (Exception ex) {
			// Rethrows the checks' own failures unchanged, so only unexpected exceptions become
			// ID0700.
			if (ex instanceof VerifyException) {
				throw (VerifyException) ex;
			}
			throw new VerifyException(VerifyMessage.ID0700_TIMESTAMP_PROCESSING_ERROR
					.create(ex.getClass().getName(), ex.getMessage()), ex);
		}
	}

}
