/*
 * A checked exception that reports missing mail hosts or a mail message that could not be built.
 */
package com.sap.security.core.util.notification;

public class NotificationException extends Exception
{
	static final long serialVersionUID = -7082493755945312239L;
	public NotificationException()
	{
	}

	public NotificationException( String msg )
	{
		super(msg);
	}

}
