package com.sap.security.core.persistence.replication.imp;

import com.sap.security.api.IUser;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.replication.IMessageHandler;
import com.sap.security.core.util.IUMTrace;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class
 * 1) handles the parameters for loading the implementations of the interface
 * IMessageHandler for asynchronous messaging. 
 * 2) loads the handler instances listed in the property
 * ume.replication.messaging.handlers. A handler that fails to load is
 * traced and skipped; if no handler could be loaded, messaging is disabled.
 * If the property is not set, the secondary synchronization handler is used.
 * 3) contains static variables for default behavior
 * 4) is a singleton class.
 * 
 */
public class MessagingHandler 
{
	public static final String VERSIONSTRING =
		"$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/replication/imp/MessagingHandler.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";

	/**
	 * Trace for exception
	 */
	static final IUMTrace _trace =
	InternalUMFactory.getTrace(VERSIONSTRING);
	
	/**
	 * 'ume.replication.messaging.handlers'property for loading the handler
	 * implementation classes. 
	 */
	private static final String REPLICATION_MESSAGING_HANDLERS = "ume.replication.messaging.handlers";
	
	/**
	 * 'ume.replication.messaging.active' property
	 */
	private static final String REPLICATION_MESSAGING_ACTIVE =
		"ume.replication.messaging.active" ;	
	
	/**
	 * The default status for MessagingHandler
	 */
	static final boolean MESSAGING_DEFAULT_STATUS = false;
	
	
	/**
	 * Default handler name, mapped to the user sync handler class
	 */
	static final String SECONDARYSYNC = "secondarysync";
	
	/**
	 * Class for SecondarySynchronization
	 */
	static final String USER_SYNC_HANDLER="com.sap.security.core.persistence.replication.imp.usersync.UserSyncHandler";
	
	
	//singleton 
	private static MessagingHandler _instance = null;

	
	/**
	 * User management properties
	 */
	private static final IUMParameters _prop = UMFactory.getProperties();
	
	/**
	 * active status
	 */
	private static boolean _isActivated = MessagingHandler.MESSAGING_DEFAULT_STATUS;
	
	
	/**
	 * @return The instance created for the MessagingHandler.
	 * 
	 */
	public static synchronized MessagingHandler getInstance()
	{
		//singleton pattern
		if (null == _instance)
		{
			// Lazily created under the class lock, so concurrent first callers share one instance
			// and the constructor's property read and handler loading run at most once.
			_instance = new MessagingHandler();
		}
		return _instance;
	}

	/** list of handler classes
	 */
	private Vector _handlers = new Vector();	
	
	/**
	 * Passes a create message for the given users to every loaded handler in load order; a handler
	 * that throws stops the loop, so later handlers are not called.
	 */
	public void onCreateMessage(IUser[] users) throws UMException
	{
		// When messaging is disabled, either by property or because no handler loaded, the call
		// returns without tracing or notifying anyone.
		if (isMessagingEnabled())
		{
			if (null != users)
			{
				Iterator it = _handlers.iterator();
				while (it.hasNext())
				{
					IMessageHandler mh = (IMessageHandler) it.next();
					mh.onCreateMessage(users);
				}
			} 
			else
			{
				// A null array is traced rather than thrown, so callers get no error; an empty
				// array is still passed to every handler.
				_trace.errorT("onCreateMessage", "Input user array is null");
			}
		}
	}
	
	/**
	 * Passes an update message for the given users to all loaded handlers.
	 * 
	 * @param users is an array of the updated users
	 * @throws UMException
	 * 
	 */
	public void onUpdateMessage(IUser[] users) throws UMException
	{
		if (isMessagingEnabled())
		{
			if (null != users)
			{
				Iterator it = _handlers.iterator();
				while (it.hasNext())
				{
					IMessageHandler mh = (IMessageHandler) it.next();
					mh.onUpdateMessage(users);
				}
			} 
			else 
			{
				_trace.errorT("onUpdateMessage", "Input user array is null");
			}
		}
	}
	
	/**
	 * Passes a delete message for the given users to all loaded handlers.
	 * 
	 * @param uniqueNames is a string array of user unique names
	 * @param excludesys systems to be excluded
	 * @throws UMException
	 * 
	 */
	public void onDeleteMessage(String[] uniqueNames, Hashtable excludesys) 
	throws UMException
	{
		if (isMessagingEnabled())
		{
			if (null != uniqueNames)
			{
				// The same users reach every handler; an exception from one handler propagates and
				// skips the rest.
				Iterator it = _handlers.iterator();
				while (it.hasNext())
				{
					IMessageHandler mh = (IMessageHandler) it.next();
					mh.onDeleteMessage(uniqueNames, excludesys);
				}
			}
			else
			{
				_trace.errorT("onDeleteMessage", "Input user array is null");
			}
		}	
	}
	
	/**
	 * @see com.sap.security.core.persistence.replication.IMessageHandler
	 * 
	 */
	public void onRoleChangeMessage(String[] users) 
		throws UMException
	{
		
	}
	
	/**
	 * the MessageHandler class is initialized with
	 * 1) reading the active status from 'ume.replication.messaging.active'
	 * 2) if the handler property is empty, the default handler is 
	 *    the secondary synchronization handler
	 * 3) load handler classes if specified in 'ume.replication.messaging.handlers'
	 *    property
	 * 
	 */
	private MessagingHandler() 
	{
		//holds the status for active status
		setMessagingEnability(_prop.getBoolean(REPLICATION_MESSAGING_ACTIVE,
				MessagingHandler.MESSAGING_DEFAULT_STATUS));
		//if the status is false then there is no point in loading the others
		if (isMessagingEnabled())
		{

			// A missing property yields "secondarysync", which getClass maps to the user sync
			// handler; an empty value gives no tokens, so no handler loads and messaging is
			// switched off below.
			String allclasses = _prop.get(REPLICATION_MESSAGING_HANDLERS, 
					MessagingHandler.SECONDARYSYNC);
			
			// Comma-separated list; tokens are trimmed before loading, so "a, b" works, but an
			// untrimmed " secondarysync" would not match the alias in getClass.
			StringTokenizer st = new StringTokenizer(allclasses, ",");
			String cls = null;
			IMessageHandler mh = null;
			while (st.hasMoreTokens())
			{
				cls = getClass(st.nextToken());
				try
				{
					// Each class needs a public no-argument constructor and must implement
					// IMessageHandler; a ClassCastException falls into the Throwable branch below.
					mh = (IMessageHandler) Class.forName(cls.trim()).newInstance();
					_handlers.add(mh);
				} 
				catch (ClassNotFoundException e) 
				{
					_trace.errorT("loadClass", cls + " : Adapter "
							+ "instantiation failed : class not found: "
							+ e.getMessage(), e);
					continue;
				}
				catch (IllegalAccessException e) 
				{
					_trace.errorT("loadClass", cls + " : Adapter "
							+ "instantiation failed :IllegalAccessException: " 
							+ e.getMessage(), e);
					continue;
				} 
				catch (InstantiationException e) 
				{
					_trace.errorT("loadClass", cls + " : Adapter "
							+ "instantiation failed :InstantiationException: "
							+ e.getMessage(), e);
					continue;
				} 
				catch (Throwable e) 
				{
					// Catching Throwable keeps one broken handler, including linkage errors, from
					// stopping the others from loading.
					_trace.errorT("loadClass", cls + " : Adapter "
							+ "instantiation failed :Throwable: "
							+ e.getMessage(), e);
				}
				
			}
			
			//no Adapter was loaded successfully, set the status to false
			if (_handlers.isEmpty())
			{
				// The active flag is static, so this also affects isMessagingEnabled for all
				// callers, not only this instance.
				setMessagingEnability(false);
			}
		}
	}
	
	/**
	 * Maps the "secondarysync" alias, ignoring case, to the user sync handler class; any other
	 * token is taken as a class name as given.
	 */
	private String getClass(String cls)
	{
		if ( SECONDARYSYNC.equalsIgnoreCase(cls))
		{
			return USER_SYNC_HANDLER;
		} 
		return cls;
	}

	
	/**
	 * allows overwriting the active status
	 */
	private void setMessagingEnability(boolean isEnabled)
	{
		// Writes a static field shared by the whole class even though the method is an instance
		// method.
		_isActivated = isEnabled;
	}
	
	private static boolean isMessagingEnabled()
	{
		return _isActivated ;
	}
}
