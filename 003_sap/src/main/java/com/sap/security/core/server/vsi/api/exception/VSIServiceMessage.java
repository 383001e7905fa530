/*
 * Defines a catalogue of virus-scan service messages as static Msg0 to Msg4 constants, each
 * holding a four-digit key, an English default text and the class to instantiate. Calling create
 * on a constant goes through BaseMsg into a shared reflective factory. That factory builds a
 * VSIServiceMessage whose bundle key is the prefix followed by the constant's key. getMessage
 * turns a numeric adapter return value into a key and scans this class's public Msg0 fields for
 * the constant carrying it. formatNonLocalized renders the default text with MessageFormat, and
 * log writes that text and the arguments to a logging category. Resource accessors are shared per
 * bundle name through a synchronized static cache.
 */
package com.sap.security.core.server.vsi.api.exception;

import com.sap.localization.LocalizableTextFormatter;
import com.sap.localization.ResourceAccessor;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;
import com.sap.tc.logging.Severity;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;

/**
 * Each instance pairs one catalogue entry (a BaseMsg) with the arguments it was created with. The
 * superclass receives a resource accessor, the bundle key and those arguments, and this class
 * supplies the English fallback text from the BaseMsg.
 */
public class VSIServiceMessage extends LocalizableTextFormatter
{
	private static final long serialVersionUID = 1236892041592483055L;
	/**
	 * Bundle name handed to MyResourceAccessor.get. It is the fully qualified name of this class,
	 * so every message built through the public constructor shares one cached accessor.
	 */
	public static final String BUNDLE = VSIServiceMessage.class.getName();
	/**
	 * Prepended to a BaseMsg key to form the bundle key; for example, key 0100 gives
	 * tc/sec/vsi/service_0100.
	 */
	public static final String PREFIX_IN_BUNDLE = "tc/sec/vsi/service_";
	/**
	 * Only stored per instance and returned by getPrefixInOutput; nothing in this class formats
	 * output with it.
	 */
	public static final String PREFIX_IN_OUTPUT = "tc/sec/vsi/service_";
	/**
	 * Used only by create to trace reflective construction failures at DEBUG severity.
	 */
	private static final Location LOCATION = Location.getLocation(VSIServiceMessage.class);
	/**
	 * Catalogue entry this message was built from; formatNonLocalized and log both take the
	 * default text from it.
	 */
	private BaseMsg _baseMsg;
	/**
	 * The two prefixes are recorded at construction so callers can read back which bundle and
	 * output prefixes were applied.
	 */
	private String _prefixInOutput;
	private String _prefixInBundle;

	/**
	 * create finds this constructor reflectively by the exact signature (BaseMsg, Object[]), and
	 * getConstructor sees only public constructors. Changing this constructor's visibility or
	 * parameters therefore makes every create call return null.
	 */
	public VSIServiceMessage(BaseMsg baseMsg, Object[] arguments) {
		this(baseMsg, arguments, BUNDLE, PREFIX_IN_BUNDLE, PREFIX_IN_OUTPUT);
	}

	/**
	 * Shared factory behind every MsgN.create. It instantiates the BaseMsg's implementing class
	 * rather than this class directly, so a catalogue entry may name a subclass that offers the
	 * same public two-argument constructor. Any exception, including one thrown by that
	 * constructor, is swallowed after a DEBUG trace, and the caller gets null.
	 */
	private static VSIServiceMessage create(BaseMsg baseMsg, Object[] arguments)
	{
		try
		{
			// The cast below throws into the catch block if the implementing class is not a
			// VSIServiceMessage, so a wrong class also ends in null.
			Constructor constructor = baseMsg.getImplementingClass().getConstructor(
					new Class[] { BaseMsg.class, Object[].class });
			return (VSIServiceMessage) constructor.newInstance(new Object[] { baseMsg, arguments });
		}
		catch (Exception ex)
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("The creation of an VSIMessage failed. Technical data: ");
			buffer.append(baseMsg.toString());

			// Each argument is written with its index, for example Arg0 = "3", so the trace shows
			// exactly what the failed construction received.
			for (int i = 0; i < arguments.length; i++)
			{
				buffer.append("Arg" + i + " = \"" + arguments[i] + "\" ");
			}

			if (buffer.toString() == null)
			{
				LOCATION.logT(Severity.DEBUG, "Insert references FAILED");
			}
			else
			{
				// The trace joins the technical data with the exception's localized message;
				// nothing is rethrown to the caller.
				LOCATION.logT(Severity.DEBUG, "Exception audit: " + buffer.toString() + "with error: "
						+ ex.getLocalizedMessage());
			}
		}
		// Reached only when construction threw, because the try block returns on success.
		return null;
	}

	/**
	 * Subclasses can pass their own bundle and prefixes. The bundle key must be computed inside
	 * the super call, because super runs before any field is set; for example, prefix
	 * tc/sec/vsi/service_ with key 0203 yields tc/sec/vsi/service_0203.
	 */
	protected VSIServiceMessage(BaseMsg baseMsg, Object[] arguments, String bundle,
			String prefixInPropertyFile, String prefixInOutput)
	{
		// MyResourceAccessor.get returns the cached accessor for this bundle name, so building
		// many messages does not create new accessors.
		super(MyResourceAccessor.get(bundle), prefixInPropertyFile + baseMsg.getKey(), arguments);
		_baseMsg = baseMsg;
		_prefixInBundle = prefixInPropertyFile;
		_prefixInOutput = prefixInOutput;
	}

	/* 
	 * =========================================================================
	 * Static methods
	 * =========================================================================
	 */
	/**
	 * Creates a {@link VSIServiceMessage} based on the given VSI return value
	 * 
	 * @param returnValue VSI return value
	 * @return Created {@link VSIServiceMessage} instance
	 */
	public static VSIServiceMessage getMessage(int returnValue)
	{
		// A null infection collection takes the same path as an empty one, so the return value
		// alone selects the message.
		return getMessage(null, returnValue);
	}
	
	/**
	 * Creates a {@link VSIServiceMessage} based on the given VSI return value
	 * and the collection of infections.
	 * 
	 * @param infections All detected infections (if any)
	 * @param returnValue VSI return value
	 * @return Created {@link VSIServiceMessage} instance, or null if no message matches
	 *         or infections were passed
	 */
	public static VSIServiceMessage getMessage(@SuppressWarnings("rawtypes") Collection infections, int returnValue) 
	{
		// The OK message is built only so its runtime class can be asked for public fields below.
		// It is never the result: every path either returns a freshly matched message or null.
		VSIServiceMessage msgSummary = ID0500_VSI_OK.create();
		
		/**
		 * It is only useful to map the value returned from the adapter when no infection was found.
		 */
		if (infections == null || infections.isEmpty()) 
		{
			
			// The key is built as 0, then 5 for non-negative or 6 for negative values, then the
			// absolute value padded to two digits. So 3 gives 0503, 12 gives 0512, -2 gives 0602
			// and 0 gives 0500. Values of 100 or more, or -100 or less, produce five-digit keys
			// that match no constant; for Integer.MIN_VALUE, 0 - returnValue overflows to a
			// negative number and the key contains a minus sign.
			String keyNumber = "0";
			if (returnValue >= 0)
			{
				if (returnValue > 9)
					keyNumber = keyNumber.concat("5".concat(String.valueOf(returnValue)));
				else
					keyNumber = keyNumber.concat("50".concat(String.valueOf(returnValue)));
			}
			else
			{
				if (returnValue < -9)
					keyNumber = keyNumber.concat("6".concat(String.valueOf(0 - returnValue)));
				else
					keyNumber = keyNumber.concat("60".concat(String.valueOf(0 - returnValue)));
			}
			
			// getFields returns only public fields, so only public constants can be matched. The
			// loop selects by each field's declared type, then compares keys.
			Field[] fields = msgSummary.getClass().getFields();
			for (int i = fields.length - 1; i >= 0; i--)
			{
				// Constants of other arities are skipped, so a 05xx or 06xx key declared as Msg1
				// to Msg4 would never be returned here.
				if (Msg0.class.isAssignableFrom(fields[i].getType())) 
				{
					try
					{
						// Every Msg0 field in this class is static, and Field.get ignores its
						// object argument for static fields, so the value read is the constant
						// itself.
						Msg0 msg0 = (Msg0) fields[i].get(VSIServiceMessage.class.getClass());
						if (msg0.getKey().equals(keyNumber))
						{
							// The two arguments are the raw return value and the field name
							// without its seven-character ID prefix; for example,
							// ID0503_VSI_E_INVALID_PARAM gives VSI_E_INVALID_PARAM. This relies on
							// every matched field being named IDnnnn_ followed by the rest.
							msgSummary = msg0.create(new Integer(returnValue), fields[i].getName().substring(7));
							return msgSummary;
						}
					}
					catch (Exception e)
					{
						// A reflection failure on one field does not stop the search through the
						// remaining fields.
						continue;
					}
				}
			}
		}
		// Reached when infections were supplied, or when no public Msg0 constant carries the
		// derived key.
		return null;
	}

	/* 
	 * =========================================================================
	 * Overridden methods
	 * =========================================================================
	 */
	@Override
	public String formatNonLocalized()
	{
		// The English default text, not the bundle text, is used as the pattern, so this output
		// does not depend on the resource bundle.
		String pattern = _baseMsg.getDefaultText();
		Object[] arguments = getArguments();
		MessageFormat messageFormat = new MessageFormat(pattern);
		try
		{
			// Arguments beyond the highest placeholder are ignored by MessageFormat. This is why
			// the 05xx and 06xx messages, created with two arguments but having no placeholders,
			// render as their plain text.
			return messageFormat.format(arguments);
		}
		catch (IllegalArgumentException e)
		{
			// On a formatting failure the method returns a diagnostic string listing the pattern
			// key, the pattern and the arguments, instead of throwing.
			StringBuffer buffer = new StringBuffer();
			buffer.append("***Formatting error: ID='" + getPatternKey() + "', Text='"
					+ pattern + "', Arguments: [");
			for (int i = 0; i < arguments.length; i++)
			{
				// The separator goes before every argument except the first, so the list has no
				// leading or trailing comma.
				if ( i != 0 )
				{
					buffer.append(", ");
				}
				buffer.append("'");
				buffer.append((String) arguments[i]);
				buffer.append("'");
			}
			buffer.append("].");
			return buffer.toString();
		}
	}
	public String getPrefixInOutput()
	{
		return _prefixInOutput;
	}

	public String getPrefixInBundle()
	{
		return _prefixInBundle;
	}

	/**
	 * log reads the default text through this getter, and getMessage's callers can use it to
	 * identify which catalogue entry was matched.
	 */
	public BaseMsg getBaseMsg()
	{
		return _baseMsg;
	}

	/**
	 * Writes the English default text and the stored arguments to the category. It returns the
	 * record id when a record was written; otherwise it returns a sentence naming the category.
	 * The category is checked first, so no record is attempted when the given severity is not
	 * enabled.
	 */
	public String log(int logLevel, Category cat, Location loc, String weakApiMessage)
	{
		LogRecord logRecord = null;
		if (cat.beLogged(logLevel))
		{
			logRecord = cat.logT(logLevel, loc, weakApiMessage, getBaseMsg().getDefaultText(),
					getArguments());
		}
		// A null record from logT is reported with the same inactive-category text as a disabled
		// category.
		if (logRecord != null)
			return logRecord.getId().toString();
		else
			return "[No log created, because category \"" + cat.getName() + "\" not active]";
	}

	/**
	 * Catalogue entry for messages without placeholders. Its public create passes an empty
	 * argument array, while the private overload serves only getMessage.
	 */
	public static class Msg0 extends com.sap.security.core.server.vsi.api.exception.VSIServiceMessage.BaseMsg
	{
		static final long serialVersionUID = 4031012816233914077L;

		public Msg0(String key, String defaultText, Class implementingClass)
		{
			super(key, defaultText, implementingClass);
		}

		public VSIServiceMessage create()
		{
			return super.create(new Object[] {});
		}

		/**
		 * Private, so only code inside VSIServiceMessage can call it. getMessage uses it to attach
		 * the return value and the short field name.
		 */
		private VSIServiceMessage create(Integer returnValue, String strMsgId)
		{
			return super.create(new Object[] { returnValue, strMsgId });
		}
	}

	/**
	 * One-argument variant; each Msg1 constant below uses placeholder {0}, matching param0.
	 */
	public static class Msg1 extends com.sap.security.core.server.vsi.api.exception.VSIServiceMessage.BaseMsg
	{
		static final long serialVersionUID = -7409816605729206270L;

		public Msg1(String key, String defaultText, Class implementingClass)
		{
			super(key, defaultText, implementingClass);
		}

		public VSIServiceMessage create(Object param0)
		{
			return super.create(new Object[] { param0 });
		}
	}
	/**
	 * Two-argument variant; each Msg2 constant below uses {0} and {1} in parameter order.
	 */
	public static class Msg2 extends com.sap.security.core.server.vsi.api.exception.VSIServiceMessage.BaseMsg
	{
		static final long serialVersionUID = 2181596398908618677L;

		public Msg2(String key, String defaultText, Class implementingClass)
		{
			super(key, defaultText, implementingClass);
		}

		public VSIServiceMessage create(Object param0, Object param1)
		{
			return super.create(new Object[] { param0, param1 });
		}
	}

	/**
	 * Three-argument variant; each Msg3 constant below uses {0} to {2}.
	 */
	public static class Msg3 extends com.sap.security.core.server.vsi.api.exception.VSIServiceMessage.BaseMsg
	{
		static final long serialVersionUID = -154399007875051987L;

		public Msg3(String key, String defaultText, Class implementingClass)
		{
			super(key, defaultText, implementingClass);
		}

		public VSIServiceMessage create(Object param0, Object param1, Object param2)
		{
			return super.create(new Object[] { param0, param1, param2 });
		}
	}

	/**
	 * Four-argument variant; each Msg4 constant below uses {0} to {3}.
	 */
	public static class Msg4 extends com.sap.security.core.server.vsi.api.exception.VSIServiceMessage.BaseMsg
	{
		static final long serialVersionUID = 3235532093527769493L;

		public Msg4(String key, String defaultText, Class implementingClass)
		{
			super(key, defaultText, implementingClass);
		}

		public VSIServiceMessage create(Object param0, Object param1, Object param2, Object param3)
		{
			return super.create(new Object[] { param0, param1, param2, param3 });
		}
	}

	/**
	 * Catalogue record whose fields are set once in the constructor and never changed. The
	 * constructor is private, so only classes nested in VSIServiceMessage can call it, and Msg0 to
	 * Msg4 are the subclasses declared here.
	 */
	public abstract static class BaseMsg implements Serializable
	{
		static final long serialVersionUID = -7366176275557258899L;
		private String _key;
		private String _defaultText;
		/**
		 * Must have a public (BaseMsg, Object[]) constructor, or create returns null. Every
		 * constant in this class names VSIServiceMessage itself.
		 */
		private Class _implementingClass;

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

		/**
		 * Private, so arguments reach the factory only through the subclasses' create methods,
		 * which fix the argument count.
		 */
		private VSIServiceMessage create(Object[] arguments)
		{
			return VSIServiceMessage.create(this, arguments);
		}

		/**
		 * Supplies the key, the default text and the implementing class name for create's failure
		 * trace.
		 */
		public String toString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append("BaseMsg [Key = \"" + _key + "\", DefaultText = \"" + _defaultText
					+ "\", ImplementingClass = \"" + _implementingClass.getName() + "\"]");
			return buffer.toString();
		}
	}

	/* 
	 * =====================================================================
	 * ResourceAccessor class
	 * =====================================================================
	 */
	private static class MyResourceAccessor extends ResourceAccessor 
	{
		static final long serialVersionUID = 2959404954175467988L;
		/**
		 * One accessor per bundle name, created on first request and reused afterwards. The map is
		 * read and written only inside the synchronized get, so the check and the insert happen
		 * atomically. Concurrent first requests for the same bundle therefore receive the same
		 * instance.
		 */
		private static HashMap _lookup = new HashMap();

		public static synchronized ResourceAccessor get(String bundle)
		{
			if (_lookup.containsKey(bundle))
			{
				return (ResourceAccessor) _lookup.get(bundle);
			}
			else
			{
				MyResourceAccessor resourceAccessor = new MyResourceAccessor(bundle);
				_lookup.put(bundle, resourceAccessor);
				return resourceAccessor;
			}
		}

		private MyResourceAccessor(String bundle)
		{
			super(bundle);
		}
	}

	/*
	 * All messages below are sorted for number ranges.
	 */
	/* =====================================================================
	 * Generic messages
	 * =====================================================================
	 */
	public static final Msg1 ID0001_GENERIC_EXCEPTION = new Msg1("0001",
			"Generic Exception: {0}", VSIServiceMessage.class);

	/**
	 * Pass-through message: the whole output is the single argument.
	 */
	public static final Msg1 ID0002_EXCEPTION = new Msg1("0002", "{0}",
			VSIServiceMessage.class);

	/* =====================================================================
	 * Check error messages for the configuration
	 * =====================================================================
	 */
	public static final Msg0 ID0100_NO_INSTANCE_AVAILABLE = new Msg0("0100",
			"No instance available.", VSIServiceMessage.class);

	/**
	 * The argument order follows the placeholders, not the wording: the class is {0} and the field
	 * is {1}.
	 */
	public static final Msg4 ID0101_CONFIG_REFLECTION_ERROR = new Msg4("0101",
			"Reflection error during access to field {1} in class {0} with methods {2} and {3}.", VSIServiceMessage.class);

	/**
	 * {0} is the class being instantiated, while {1} and {2} are the field and the class that
	 * declares it.
	 */
	public static final Msg3 ID0102_CONFIG_CLASS_INSTANTIATION = new Msg3("0102",
			"Exception when creating an instance of class {0} (field {1} in class {2}).", VSIServiceMessage.class);

	/**
	 * The field comes first and its class second, the reverse of ID0101.
	 */
	public static final Msg2 ID0103_CONFIG_FILE_ERROR = new Msg2("0103",
			"During processing of field {0} in class {1} (byte array) a stream exception has occurred.",
			VSIServiceMessage.class);

	public static final Msg2 ID0104_CONFIG_ACCESS_ERROR = new Msg2("0104",
			"Error during access to configuration manager in class {0} in method {1} .",
			VSIServiceMessage.class);

	public static final Msg2 ID0105_CONFIG_OBJECT_ERROR = new Msg2("0105",
			"Object {0} is not allowed to be passed for method {1}.", VSIServiceMessage.class);

	public static final Msg2 ID0106_CONFIG_OBJECT_NULL = new Msg2("0106",
			"The object {0} is new and must first be created. Invalid object  passed to method {1}.",
			VSIServiceMessage.class);

	public static final Msg2 ID0113_BAD_METHOD_INPUT = new Msg2("0113",
			"The provided input {0} for method {1} is not correct",
			VSIServiceMessage.class);
	
	public static final Msg0 ID0114_WRONG_INSTANCE_PASSED = new Msg0("0114",
			"Wrong instance object passed.", VSIServiceMessage.class);

	public static final Msg4 ID0115_WRONG_FIELD_TYPE = new Msg4("0115",
			"Configuration entry {0} in node {1} has field type {2}, but expected is {3}. The database entry will be deleted.", VSIServiceMessage.class);

	public static final Msg1 ID0116_CONFIG_HANDLER_EXC = new Msg1("0116",
			"The configuration handler for path {0} has thrown an exception.", VSIServiceMessage.class);
	
	public static final Msg3 ID0117_CONFIG_UNSUPPORTED_TYPE = new Msg3("0117",
			"Configuration class {0} has field {1} with type {2} which is not supported.", VSIServiceMessage.class);

	public static final Msg2 ID0118_CONFIG_PARAM_EMPTY = new Msg2("0118",
			"Configuration parameter {0} must have a value (path: {1}).", VSIServiceMessage.class);

	public static final Msg3 ID0119_CONFIG_PARAM_NEGATIVE = new Msg3("0119",
			"Configuration parameter {0} must have a non-negative value. Current value is {1} (path: {2}).", VSIServiceMessage.class);

	public static final Msg4 ID0120_CONFIG_VSA_NAME = new Msg4("0120",
			"Configuration parameter {0} has value \"{1}\" which is no valid adapter name: {2} (path: {3}).", VSIServiceMessage.class);
	
	public static final Msg4 ID0121_CONFIG_VSCAN_NAME = new Msg4("0121",
			"Configuration parameter {0} has value \"{1}\" which is no valid \"Virus Scan Server\" name: {2} (path: {3}).", VSIServiceMessage.class);

	public static final Msg2 ID0122_CONFIG_VSCAN_LOCALE = new Msg2("0122",
			"Configuration parameter {0} no valid locale: set default en_US (path: {1}).", VSIServiceMessage.class);
	/* =====================================================================
	 * Service messages
	 * =====================================================================
	 */
	public static final Msg0 ID0200_SERVICE_STARTING = new Msg0("0200",
			"\"Virus Scan Provider\" service starting.", VSIServiceMessage.class);

	public static final Msg0 ID0201_SERVICE_STARTED = new Msg0("0201",
			"\"Virus Scan Provider\" service started.", VSIServiceMessage.class);

	public static final Msg0 ID0202_SERVICE_STOPPING = new Msg0("0202",
			"\"Virus Scan Provider\" service stopping.", VSIServiceMessage.class);

	public static final Msg0 ID0203_SERVICE_STOPPED = new Msg0("0203",
			"\"Virus Scan Provider\" service stopped.", VSIServiceMessage.class);

	public static final Msg0 ID0204_START_EXCEPTION = new Msg0("0204",
			"The \"Virus Scan Provider\" service could not be started because an exception occurred.",
			VSIServiceMessage.class);

	public static final Msg0 ID0205_STOP_EXCEPTION = new Msg0("0205",
			"When stopping the VSI Service an exception occurred.", VSIServiceMessage.class);

	public static final Msg1 ID0206_CONFIG_ERROR = new Msg1("0206",
			"The VSI configuration has errors. Detailed messages were written to logging category \"{0}\".",
			VSIServiceMessage.class);

	public static final Msg0 ID0207_SERVICE_NOT_STARTED = new Msg0("0207",
			"The \"Virus Scan Provider\" service is not started", VSIServiceMessage.class);
	
	/* =====================================================================
	 * Messages for JRFC connector
	 * =====================================================================
	 */
	public static final Msg1 ID0300_VSI_SERVER_CONNECT = new Msg1("0300",
			"The server {0} could not be reached", VSIServiceMessage.class);

	public static final Msg2 ID0305_VSI_JRFC_ERROR = new Msg2("0305",
			"Received RFC error key {0} with message: {1}", VSIServiceMessage.class);

	public static final Msg1 ID0306_PROVIDER_NOT_AVAILABLE = new Msg1("0306",
			"Virus scan provider {0} does not exist.", VSIServiceMessage.class);

	public static final Msg1 ID0307_PROFILE_NOT_AVAILABLE_1 = new Msg1("0307",
			"No group or profile available for profile {0}.", VSIServiceMessage.class);
	
	public static final Msg2 ID0308_JRFC_CONVERSION_ERROR = new Msg2("0308",
			"RFC conversion error key {0} with message {1}", VSIServiceMessage.class);
	
	/**
	 * {1} is the upper bound of the allowed range 0-{1}.
	 */
	public static final Msg2 ID0309_INDEX_OUT_OF_RANGE = new Msg2("0309",
			"The passed index {0} is in not suitable for 0-{1}", VSIServiceMessage.class);
	
	public static final Msg1 ID0311_PROFILE_NOT_ACTIVE = new Msg1("0311",
			"Virus scan profile {0} is not active.", VSIServiceMessage.class);

	public static final Msg1 ID0312_PROFILE_NOT_AVAILABLE = new Msg1("0312",
			"Virus scan profile {0} does not exist.", VSIServiceMessage.class);
	
	public static final Msg1 ID0313_GROUP_NOT_AVAILABLE = new Msg1("0313",
			"Virus scan group {0} does not exist.", VSIServiceMessage.class);
	
	public static final Msg0 ID0314_DEFAULTPROVIDER_NOT_AVAILABLE = new Msg0("0314",
			"No default virus scan provider available.", VSIServiceMessage.class);
	
	public static final Msg0 ID0315_DEFAULTGROUP_NOT_AVAILABLE = new Msg0("0315",
			"No default virus scan group available.", VSIServiceMessage.class);
	
	public static final Msg0 ID0316_DEFAULTPROFILE_NOT_AVAILABLE = new Msg0("0316",
			"No default virus scan profile available.", VSIServiceMessage.class);
	
	public static final Msg0 ID0317_PROFILE_RECURSION = new Msg0("0317",
			"The recursive usage of a scan profile is not allowed.", VSIServiceMessage.class);
	
	public static final Msg1 ID0318_NO_PROVIDER_IN_GROUP = new Msg1("0318",
			"No virus scan provider available for scanner group {0}", VSIServiceMessage.class);
	
	public static final Msg1 ID0319_NO_PROFILE_STEPS = new Msg1("0319",
			"Virus scan profile {0} does not contain any steps.", VSIServiceMessage.class);
	
	public static final Msg0 ID0320_PROFILE_NOT_AVAILABLE_2 = new Msg0("0320",
			"Not all steps of the virus scan profile (AND linkage) are available.", VSIServiceMessage.class);
	
	public static final Msg1 ID0321_PROFILE_NOT_AVAILABLE_3 = new Msg1("0321",
			"The virus scan profile {0} is not available.", VSIServiceMessage.class);
	
	public static final Msg1 ID0322_VSI_SERVER_HOST_DIFFERENT = new Msg1("0322",
			"The virus scan server {0} is not running on local host", VSIServiceMessage.class);
	
	public static final Msg2 ID0323_VSI_PROVIDER_ERROR = new Msg2("0323",
			"Error in virus scan provider {0}, because of: \"{1}\".", VSIServiceMessage.class);

	public static final Msg2 ID0324_PROFILE_NOT_AVAILABLE_4 = new Msg2("0324",
			"The virus scan profile {0} is not available. {1}", VSIServiceMessage.class);

	/* =====================================================================
	 * Messages which indicate a virus found
	 * =====================================================================
	 */
	public static final Msg1 ID0400_VSI_VIRUS_FOUND = new Msg1("0400",
			"The virus scan provider {0} found at least one infection", VSIServiceMessage.class);

	/**
	 * {1} is the infection count; ID0400 is the variant without a count.
	 */
	public static final Msg2 ID0401_VSI_VIRUS_FOUND_0 = new Msg2("0401",
			"The virus scan provider {0} found {1} infections", VSIServiceMessage.class);

	public static final Msg2 ID0402_VSI_VIRUS_FOUND_2 = new Msg2("0402",
			"The virus \"{0}\" was found in {1}!", VSIServiceMessage.class);
	
	/* =====================================================================
	* Messages for a scan error
	* =====================================================================
	*/
	public static final Msg1 ID0410_VSI_SCAN_ERROR = new Msg1("0410",
	"The virus scan provider {0} failed during the scan", VSIServiceMessage.class);

	public static final Msg2 ID0411_VSI_SCAN_ERROR_0 = new Msg2("0411",
	"The virus scan for {0} failed with error \"{1}\".", VSIServiceMessage.class);

	public static final Msg2 ID0412_VSI_SCAN_ERROR_1 = new Msg2("0412",
	"The virus scan for {0} failed with {1} error(s).", VSIServiceMessage.class);

	
	/* =====================================================================
	* Messages for found active content or other policy blocks
	* =====================================================================
	*/
	public static final Msg1 ID0413_VSI_ACTIVE_CONTENT = new Msg1("0413",
	"The virus scan provider {0} found active content.", VSIServiceMessage.class);
	
	public static final Msg2 ID0414_VSI_ACTIVE_CONTENT_0 = new Msg2("0414",
	"Active content found in {0}. Block it because of: \"{1}\".", VSIServiceMessage.class);
	
	public static final Msg2 ID0415_VSI_ACTIVE_CONTENT_1 = new Msg2("0415",
	"Active content found in {0}. Block for {1} object(s).", VSIServiceMessage.class);

	public static final Msg1 ID0416_VSI_POLICY_BLOCK = new Msg1("0416",
	"The virus scan provider {0} blocked the content because of a policy.", VSIServiceMessage.class);

	public static final Msg2 ID0417_VSI_POLICY_BLOCK_0 = new Msg2("0417",
	"The content in {0} was blocked because of: \"{1}\".", VSIServiceMessage.class);

	public static final Msg2 ID0418_VSI_POLICY_BLOCK_1 = new Msg2("0418",
	"Block content in {0} because of a policy setting. Block for {1} object(s).", VSIServiceMessage.class);

	/* =====================================================================
	* Messages for adapter specific errors in the scan program
	* =====================================================================
	*/	
	public static final Msg0 ID0451_VSI_NOT_SCAN = new Msg0("0451",
	"The passed object was not scanned.", VSIServiceMessage.class);

	public static final Msg1 ID0452_VSI_NOT_SCAN = new Msg1("0452",
	"The passed object was not scanned. Message from the scan engine: \"{0}\"", VSIServiceMessage.class);
	
	public static final Msg1 ID0453_VSI_NULL_PARAM = new Msg1("0453",
	"The used adapter returned a null parameter for {0}.", VSIServiceMessage.class);

	public static final Msg2 ID0454_VSI_PARAMETERTYPE_UNKNOWN = new Msg2("0454",
	"The parameter type {0} for {1} is not supported!", VSIServiceMessage.class);

	public static final Msg2 ID0455_VSI_PARAMETER_UNKNOWN = new Msg2("0455",
	"The parameter {0} for {1} is not supported!", VSIServiceMessage.class);
	
	public static final Msg3 ID0456_VSI_INVALID_PARAMETER_VALUE = new Msg3("0456",
	"The parameter {0} with value {1} is not type of {2}.", VSIServiceMessage.class);

	public static final Msg1 ID0457_VSI_LOAD_POOL_FAILED = new Msg1("0457",
	"The adapter start failed with error: \"{0}\". Please see also SAP note 2253580.", VSIServiceMessage.class);
	
	/* =====================================================================
	 * General messages for NO scan problems
	 * =====================================================================
	*/
	public static final Msg0 ID0500_VSI_OK = new Msg0("0500", 
	"No error, no virus.", VSIServiceMessage.class);
		
	/*
	 * Keys 05xx and 06xx are looked up by getMessage(Collection, int) from the
	 * adapter return value.
	 */
	public static final Msg0 ID0501_VSI_E_NO_SPACE = new Msg0("0501", 
	"Resource problem: no memory,disk space,handle,etc. avail.", VSIServiceMessage.class);
	/**
	 * Return value 2 maps here, since 0, then 50, then 2 gives 0502. The keys from 0501 to 0527
	 * cover adapter return values 1 to 27 without gaps.
	 */
	public static final Msg0 ID0502_VSI_E_NULL_PARAM = new Msg0("0502", 
	"NULL parameter was supplied to function, where not allowed.", VSIServiceMessage.class);
	public static final Msg0 ID0503_VSI_E_INVALID_PARAM = new Msg0("0503", 
	"At least one parameter is invalid.", VSIServiceMessage.class);
	public static final Msg0 ID0504_VSI_E_INVALID_HANDLE = new Msg0("0504", 
	"Handle to adapter invalid.", VSIServiceMessage.class);
	public static final Msg0 ID0505_VSI_E_NOT_INITIALISED = new Msg0("0505", 
	"The adapter startup routine failed. Initialization failed.", VSIServiceMessage.class);
	public static final Msg0 ID0506_VSI_E_EXPIRED = new Msg0("0506", 
	"Engine or driver(s) out of date - need update.", VSIServiceMessage.class);
	public static final Msg0 ID0507_VSI_E_LOAD_FAILED = new Msg0("0507", 
	"Loading engine or another library failed.", VSIServiceMessage.class);
	public static final Msg0 ID0508_VSI_E_BAD_EXPRESSION = new Msg0("0508", 
	"The passed regular expression contains a bad expression.", VSIServiceMessage.class);
	public static final Msg0 ID0509_VSI_E_DRIVER_FAILED = new Msg0("0509", 
	"Loading the driver(s) failed or invalid driver.", VSIServiceMessage.class);
	public static final Msg0 ID0510_VSI_E_NOT_SUPPORTED = new Msg0("0510", 
	"Action type or parameter setting is not supported by this adapter.", VSIServiceMessage.class);
	public static final Msg0 ID0511_VSI_E_INVALID_SCANOBJECT = new Msg0("0511", 
	"Not correct object, such as \"c:\" for scanFile.", VSIServiceMessage.class);
	public static final Msg0 ID0512_VSI_E_CIO_FAILED = new Msg0("0512", 
	"Client I/O callback failed. Scan could not be performed.", VSIServiceMessage.class);
	public static final Msg0 ID0513_VSI_E_SCAN_FAILED = new Msg0("0513", 
	"See ScanError, any scan problem during action occurred.", VSIServiceMessage.class);
	public static final Msg0 ID0514_VSI_E_NOT_SCANNED = new Msg0("0514", 
	"Not an error, but a warning for the caller.", VSIServiceMessage.class);
	public static final Msg0 ID0515_VSI_E_END_FAILED = new Msg0("0515", 
	"Termination/unload of VSA (engine) failed.", VSIServiceMessage.class);
	public static final Msg0 ID0516_VSI_E_N_PROGRESS = new Msg0("0516", 
	"VsaCleanup was not possible, a thread is still running.", VSIServiceMessage.class);
	public static final Msg0 ID0517_VSI_E_CBC_TERMINATED = new Msg0("0517", 
	"Callback action was terminated by user.", VSIServiceMessage.class);
	public static final Msg0 ID0518_VSI_E_VSA_LOAD_FAILED = new Msg0("0518", 
	"Load of the VSA failed, might not correct version.", VSIServiceMessage.class);
	public static final Msg0 ID0519_VSI_E_INVALID_PARAM_TYPE = new Msg0("0519", 
	"This parameters has another type a requested.", VSIServiceMessage.class);
	public static final Msg0 ID0520_VSI_E_PARAM_UNSUPPORTED = new Msg0("0520", 
	"At least one parameter is not supported or unknown.", VSIServiceMessage.class);
	public static final Msg0 ID0521_VSI_E_SCANPAR_UNSUPPORTED = new Msg0("0521", 
	"The scan action is not supported by VSA, e.g. VsiClean.", VSIServiceMessage.class);
	public static final Msg0 ID0522_VSI_E_OBJPAR_UNSUPPORTED = new Msg0("0522", 
	"At least one object type is not supported by VSA, e.g. scanBytes.", VSIServiceMessage.class);
	public static final Msg0 ID0523_VSI_E_CONVERSION_FAILED = new Msg0("0523", 
	"The internal character conversion failed.", VSIServiceMessage.class);
	public static final Msg0 ID0524_VSI_E_XML_CONFIG_FAILED = new Msg0("0524", 
	"At least one XML based configuration action failed.", VSIServiceMessage.class);
	public static final Msg0 ID0525_VSI_E_INVALID_ENUM_INDEX = new Msg0("0525", 
	"At least one \"enumerator\" function was called with an invalid index.", VSIServiceMessage.class);
	public static final Msg0 ID0526_VSI_E_BUFFER_TOO_SHORT = new Msg0("0526", 
	"The provided buffer to the function was too short.", VSIServiceMessage.class);
	public static final Msg0 ID0527_VSI_E_NO_SCANINFO = new Msg0("0527", 
	"There is no extra information about the error available.", VSIServiceMessage.class); 
	
	/**
	 * Negative return values map to the 06xx keys: -1 gives 0601 and -6 gives 0606. No 06xx key
	 * exists for -7 or below, so getMessage returns null for those values.
	 */
	public static final Msg0 ID0601_VSI_E_CLEAN_OK = new Msg0("0601", 
	"Repair/clean of object was OK, object cleaned.", VSIServiceMessage.class);
	public static final Msg0 ID0602_VSI_E_VIRUS_FOUND = new Msg0("0602", 
	"Malicious object found.", VSIServiceMessage.class);
	public static final Msg0 ID0603_VSI_E_MACRO_FOUND = new Msg0("0603", 
	"Found active content, which is forbidden by policy settings.", VSIServiceMessage.class);
	public static final Msg0 ID0604_VSI_E_PATTERN_FOUND = new Msg0("0604", 
	"Found one pattern match, which is forbidden by policy settings.", VSIServiceMessage.class);
	public static final Msg0 ID0605_VSI_E_CLEAN_FAILEDD = new Msg0("0605", 
	"Repair (cleaning) of object failed.", VSIServiceMessage.class);
	public static final Msg0 ID0606_VSI_E_BLOCKED_BY_POLICY = new Msg0("0606", 
	"Block object because of current policy settings.", VSIServiceMessage.class);
}
