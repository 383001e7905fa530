package com.sap.security.core.server.util0;

import com.sap.localization.LocalizableTextFormatter;
import com.sap.localization.LocalizationException;
import com.sap.localization.ResourceAccessor;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;
import com.sap.tc.logging.Severity;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * A message with an ID (the key of its {@link BaseMsg}), a default English text and arguments.
 * Message classes extend this class and declare their messages as constants of the types
 * {@link Msg0} to {@link Msg4}, whose create methods build an instance of the message class.
 * The text is looked up in the resource bundle of the message class under the bundle prefix
 * followed by the key; where the bundle has no such entry, the default text is used.
 */
public class IDMessage extends LocalizableTextFormatter
{
	private static final long serialVersionUID = -2204837751624306213L;
	/**
	 * The bundle name is the fully qualified name of this class.
	 */
	public static final String BUNDLE = IDMessage.class.getName();
	/**
	 * Both prefixes are the same for this class, so its pattern keys and message IDs match;
	 * subclasses may pass different values for bundle and output.
	 */
	public static final String PREFIX_IN_BUNDLE = "security.class_util0_";
	public static final String PREFIX_IN_OUTPUT = "security.class_util0_";
	private static final Location LOCATION = Location.getLocation(IDMessage.class);
	private BaseMsg _baseMsg;
	private String _prefixInOutput;
	private String _prefixInBundle;

	/**
	 * Used for the messages that IDException builds itself (implementing class IDMessage).
	 */
	public IDMessage(BaseMsg baseMsg, Object[] arguments) {
		this(baseMsg, arguments, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
	}

	/**
	 * The pattern key is the bundle prefix followed by the message key. Subclasses pass their own
	 * bundle and prefixes through this constructor.
	 */
	protected IDMessage(BaseMsg baseMsg, Object[] arguments, String bundle,
			String prefixInPropertyFile, String prefixInOutput)
	{
		// The pattern key is the bundle prefix followed by the message key, e.g. key
		// "INVALID_INPUT" gives "security.class_util0_INVALID_INPUT". A null baseMsg fails here,
		// before any field is set.
		super(MyResourceAccessor.get(bundle), prefixInPropertyFile + baseMsg.getKey(), arguments);
		_baseMsg = baseMsg;
		_prefixInBundle = prefixInPropertyFile;
		_prefixInOutput = prefixInOutput;
	}

	/**
	 * Instantiates the message class that the BaseMsg names, through its public (BaseMsg,
	 * Object[]) constructor. Any failure is logged at DEBUG level, and the method then returns
	 * null.
	 */
	private static IDMessage create(BaseMsg baseMsg, Object[] arguments)
	{
		try
		{
			// getConstructor finds only public constructors, so the implementing class needs a
			// public (BaseMsg, Object[]) constructor or creation falls into the catch.
			Constructor constructor = baseMsg.getImplementingClass().getConstructor(
					new Class[] { BaseMsg.class, Object[].class });
			// A class that does not extend IDMessage fails this cast, and the ClassCastException
			// is handled like any other failure.
			return (IDMessage) constructor.newInstance(new Object[] { baseMsg, arguments });
		}
		catch (Exception ex)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("The creation of an IDMessage failed. Technical data: ");
			buffer.append(baseMsg.toString());
			for (int i = 0; i < arguments.length; i++)
			{
				buffer.append("Arg" + i + " = \"" + arguments[i] + "\" ");
			}
			LOCATION.logT(Severity.DEBUG, "Exception audit: " + buffer.toString() + "with error: "
					+ ex.getLocalizedMessage());
		}
		// Reached only after a failure, so the create methods of Msg0 to Msg4 can return null and
		// their callers must allow for that.
		return null;
	}

	/**
	 * Returns the text from the resource bundle in the locale of this message, or the formatted
	 * default text where the bundle or its entry is missing.
	 */
	public String format()
	{
		try
		{
			// The text returned here is discarded; the call only detects a missing bundle or entry
			// before the formatting below.
			getResourceAccessor().getMessageText(getLocale(), getPatternKey());
		}
		catch (RuntimeException e)
		{
			// no bundle or no entry for this key
			return formatNonLocalized();
		}
		try
		{
			// A LocalizationException can still occur here, and it also falls back to the default
			// text.
			return super.format();
		}
		catch (LocalizationException e)
		{
			return formatNonLocalized();
		}
	}

	/**
	 * Formats the built-in English default text with the arguments; this output does not depend
	 * on the bundle.
	 */
	public String formatNonLocalized()
	{
		String pattern = _baseMsg.getDefaultText();
		Object[] arguments = getArguments();
		try
		{
			// MessageFormat rules apply to the default text: a single quote starts quoted text, so
			// a literal one is written as two (e.g. "Can''t read {0}"). An argument with no {n} in
			// the text is ignored.
			return new MessageFormat(pattern).format(arguments);
		}
		catch (IllegalArgumentException e)
		{
			StringBuffer buffer = new StringBuffer();
			// A malformed pattern such as an unclosed "{0" ends up here. The text shown lists the
			// pattern key, the raw pattern and every argument, so the message is never lost.
			buffer.append("***Formatting error: ID='" + getPatternKey() + "', Text='"
					+ pattern + "', Arguments: [");
			for (int i = 0; i < arguments.length; i++)
			{
				if ( i != 0 )
				{
					buffer.append(", ");
				}
				buffer.append("'");
				buffer.append(arguments[i]);
				buffer.append("'");
			}
			buffer.append("].");
			return buffer.toString();
		}
	}

	/**
	 * The ID under which the message appears in output: the output prefix followed by the key.
	 */
	public String getMessageID()
	{
		// Uses the output prefix, not the bundle prefix, so the ID can differ from the key used
		// for the lookup.
		return _prefixInOutput + _baseMsg.getKey();
	}

	public String getPrefixInOutput()
	{
		return _prefixInOutput;
	}

	public String getPrefixInBundle()
	{
		return _prefixInBundle;
	}

	public BaseMsg getBaseMsg()
	{
		return _baseMsg;
	}

	/**
	 * Logs the default text with the message arguments, but only if the category is active for the
	 * given level. Returns the log record id, or a note saying that no record was written.
	 */
	public String log(int logLevel, Category cat, Location loc, String weakApiMessage)
	{
		LogRecord logRecord = null;
		// The record is built only when the category is active for the level.
		if (cat.beLogged(logLevel))
		{
			// The logged text is the English default text with its arguments, never the bundle
			// text.
			logRecord = cat.logT(logLevel, loc, weakApiMessage, getBaseMsg().getDefaultText(),
					getArguments());
		}
		// A null record from logT gets the same note as an inactive category.
		if (logRecord != null)
			return logRecord.getId().toString();
		else
			return "[No log created, because category \"" + cat.getName() + "\" not active]";
	}

	/**
	 * A message that takes no arguments.
	 */
	public static class Msg0 extends BaseMsg
	{
		static final long serialVersionUID = -4520339658429813170L;

		public Msg0(String key, String defaultText, Class implementingClass)
		{
			super(key, defaultText, implementingClass);
		}

		public IDMessage create()
		{
			// With no arguments, a {0} left in the text appears literally as "{0}".
			return super.create(new Object[] {});
		}
	}

	/**
	 * A message with one argument, which fills {0} in the default text.
	 */
	public static class Msg1 extends BaseMsg
	{
		static final long serialVersionUID = 3364470981468917424L;

		public Msg1(String key, String defaultText, Class implementingClass)
		{
			super(key, defaultText, implementingClass);
		}

		public IDMessage create(Object param0)
		{
			return super.create(new Object[] { param0 });
		}
	}

	/**
	 * A message with two arguments, which fill {0} and {1} in the default text.
	 */
	public static class Msg2 extends BaseMsg
	{
		static final long serialVersionUID = -1779360129618735434L;

		public Msg2(String key, String defaultText, Class implementingClass)
		{
			super(key, defaultText, implementingClass);
		}

		public IDMessage create(Object param0, Object param1)
		{
			return super.create(new Object[] { param0, param1 });
		}
	}

	/**
	 * A message with three arguments, which fill {0} to {2} in the default text.
	 */
	public static class Msg3 extends BaseMsg
	{
		static final long serialVersionUID = 7926101736384411851L;

		public Msg3(String key, String defaultText, Class implementingClass)
		{
			super(key, defaultText, implementingClass);
		}

		public IDMessage create(Object param0, Object param1, Object param2)
		{
			return super.create(new Object[] { param0, param1, param2 });
		}
	}

	/**
	 * A message with four arguments, which fill {0} to {3} in the default text.
	 */
	public static class Msg4 extends BaseMsg
	{
		static final long serialVersionUID = 5125476931257163206L;

		public Msg4(String key, String defaultText, Class implementingClass)
		{
			super(key, defaultText, implementingClass);
		}

		public IDMessage create(Object param0, Object param1, Object param2, Object param3)
		{
			return super.create(new Object[] { param0, param1, param2, param3 });
		}
	}

	/**
	 * Holds a message key, the default English text and the class that create() instantiates. Only
	 * the nested Msg0 to Msg4 classes extend it; each fixes how many arguments a message takes.
	 */
	public abstract static class BaseMsg implements Serializable
	{
		static final long serialVersionUID = 8516950411315733792L;
		private String _key;
		private String _defaultText;
		private Class _implementingClass;

		/**
		 * Private, so only the nested classes can extend it, and every message has one of the
		 * fixed argument counts.
		 */
		private BaseMsg(String key, String defaultText, Class implementingClass)
		{
			_key = key;
			_defaultText = defaultText;
			_implementingClass = implementingClass;
		}

		public String getKey()
		{
			return _key;
		}

		public String getDefaultText()
		{
			return _defaultText;
		}

		public Class getImplementingClass()
		{
			return _implementingClass;
		}

		public IDMessage create(Object[] arguments)
		{
			return IDMessage.create(this, arguments);
		}

		public String toString()
		{
			return "BaseMsg [Key = \"" + _key + "\", DefaultText = \"" + _defaultText
					+ "\", ImplementingClass = \"" + _implementingClass.getName() + "\"]";
		}
	}

	/**
	 * One accessor per bundle name, shared by all messages of that bundle.
	 */
	private static class MyResourceAccessor extends ResourceAccessor
	{
		static final long serialVersionUID = -3394624516017541877L;
		/**
		 * Guarded by the synchronized get. Entries are never removed, so there is one accessor per
		 * bundle name for the lifetime of the class.
		 */
		private static HashMap _lookup = new HashMap();

		public static synchronized ResourceAccessor get(String bundle)
		{
			ResourceAccessor resourceAccessor = (ResourceAccessor) _lookup.get(bundle);
			if (resourceAccessor == null)
			{
				resourceAccessor = new MyResourceAccessor(bundle);
				_lookup.put(bundle, resourceAccessor);
			}
			return resourceAccessor;
		}

		private MyResourceAccessor(String bundle)
		{
			super(bundle);
		}
	}
}
