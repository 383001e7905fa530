/*
 * Mutable composite data for one named, typed parameter that has a string value, a validity flag
 * and a parent key. It is backed by ChangeableCompositeData, and its CompositeType is built once
 * from IJMXParameter. Name and Key mirror each other, because setName and setKey both write both
 * items. checkParameter parses the value according to the type name. When the value does not fit,
 * it writes an explanatory message under LastError and returns false.
 */
package com.sap.security.core.server.vsi.service.jmx.impl;

import com.sap.jmx.modelhelper.ChangeableCompositeData;
import com.sap.security.core.server.vsi.service.jmx.IJMXParameter;

import java.util.Date;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

public class JMXParameter extends ChangeableCompositeData implements
		IJMXParameter {
	static final long serialVersionUID = 3444061924140619776L;

	private static final String PARENTKEY = "ParentKey";

	private static final String VALID = "Valid";

	private static final String KEY = "Key";

	private static final String NAME = "Name";

	private static final String TYPE = "Type";

	private static final String VALUE = "Value";

	private static final String LASTERROR = "LastError";

	/**
	 * Cached type; null until getMyType first runs.
	 */
	private static CompositeType myType = null;

	static Class ijmxParameterClass;

	public JMXParameter() throws OpenDataException {
		super(getMyType());
	}

	public JMXParameter(CompositeData data) throws OpenDataException {
		super(data);
	}

	/**
	 * Lazily derives the type from IJMXParameter and keeps it for all later instances.
	 */
	private static CompositeType getMyType() throws OpenDataException {
		CompositeType myType = JMXParameter.myType;
		if (myType == null) {
			JMXParameter.myType = (myType = com.sap.jmx.modelhelper.OpenTypeFactory
					.getCompositeType(ijmxParameterClass == null ? (ijmxParameterClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXParameter"))
							: ijmxParameterClass));
		}
		return myType;
	}

	/*
	 * Checks that the parameter's value fits its declared type; on a mismatch
	 * the reason is stored as LastError of the parameter.
	 */
	public static boolean checkParameter(JMXParameter parameter)
			throws Exception {
		// A null parameter, or one with a null or empty name, is rejected with an exception rather
		// than a false result.
		if (parameter == null || parameter.getName() == null
				|| parameter.getName().length() == 0) {
			throw new Exception("The parameter is invalid.");
		}
		String type = parameter.getType();
		// A missing type is rejected the same way. A null value is not rejected here; it fails
		// every type except CHAR and OBJECT_T through an exception caught below.
		if (type == null || type.length() == 0) { throw new Exception(
				"The parameter is invalid."); }
		String value = parameter.getValue();
		try {
			if (type.equals("BOOL")) {
				// BOOL accepts true or false in any letter case and the digits 0 and 1. For
				// example, "1" fails Boolean.valueOf but is accepted in the else branch, while
				// "yes" falls through to the message at the end.
				if (Boolean.valueOf(value).booleanValue()) {
					if (parameter.getValue().equals("1")
							|| value.compareToIgnoreCase("true") == 0) { return true; }
				} else if (parameter.getValue().equals("0")
						|| parameter.getValue().equals("1")
						|| value.compareToIgnoreCase("false") == 0) {
					return true;
				}
			} else if (type.equals("BYTE")) {
				// BYTE only needs a non-null value, because getBytes succeeds on any string.
				value.getBytes();
				return true;
			} else if (type.equals("SHORT")) {
				// Numeric types pass when the wrapper's valueOf parses the text. For example,
				// "70000" fails SHORT with NumberFormatException, which is caught below, but
				// passes INT.
				Short.valueOf(value);
				return true;
			} else if (type.equals("INT")) {
				Integer.valueOf(value);
				return true;
			} else if (type.equals("LONG")) {
				Long.valueOf(value);
				return true;
			} else if (type.equals("FLOAT")) {
				Float.valueOf(value);
				return true;
			} else if (type.equals("DOUBLE")) {
				Double.valueOf(value);
				return true;
			} else if (type.equals("CHAR")) {
				// CHAR accepts any value, including null and multi-character text.
				return true;
			} else if (type.equals("TIME_T")) {
				// TIME_T must parse as a long, which Date reads as milliseconds; the Date itself
				// is discarded.
				new Date(Long.valueOf(value).longValue());
				return true;
			} else if (type.equals("SIZE_T")) {
				// SIZE_T uses the same long check as LONG, so negative numbers pass.
				Long.valueOf(value);
				return true;
			} else if (type.equals("OBJECT_T")) {
				// OBJECT_T accepts any value.
				return true;
			}
		} catch (Exception e) {
			((ChangeableCompositeData) parameter).set("LastError",
					"The parameter " + parameter.getName() + " with value "
							+ parameter.getValue() + "  is not type of "
							+ parameter.getType());
			// Parse failures and null values end here after the message has been stored.
			return false;
		}
		((ChangeableCompositeData) parameter).set("LastError",
				"The parameter " + parameter.getName() + " with value "
						+ parameter.getValue() + "  is not type of "
						+ parameter.getType());
		// Reached for an unrecognised type name and for a BOOL value outside the accepted words,
		// with the same message as a parse failure.
		return false;
	}

	public String getName() {
		return (String) ((ChangeableCompositeData) this).get("Name");
	}

	public String getType() {
		return (String) ((ChangeableCompositeData) this).get("Type");
	}

	/**
	 * An unset Valid item reads as false.
	 */
	public boolean getValid() {
		return ((ChangeableCompositeData) this).get("Valid") != null ? ((Boolean) ((ChangeableCompositeData) this)
				.get("Valid")).booleanValue() : false;
	}

	public String getValue() {
		return (String) ((ChangeableCompositeData) this).get("Value");
	}

	/**
	 * Also writes Key, so setName keeps the parameter's key equal to its name.
	 */
	public void setName(String name) {
		((ChangeableCompositeData) this).set("Name", name);
		((ChangeableCompositeData) this).set("Key", name);
	}

	public void setType(String type) {
		((ChangeableCompositeData) this).set("Type", type);
	}

	public void setValid(boolean valid) {
		((ChangeableCompositeData) this).set("Valid", new Boolean(valid));
	}

	public void setValue(String value) {
		((ChangeableCompositeData) this).set("Value", value);
	}

	public String getParentKey() {
		return (String) ((ChangeableCompositeData) this).get("ParentKey");
	}

	public void setParentKey(String parentKey) {
		((ChangeableCompositeData) this).set("ParentKey", parentKey);
	}

	public String getKey() {
		return (String) ((ChangeableCompositeData) this).get("Key");
	}

	/**
	 * Mirror of setName: writes Name as well, so either setter leaves the two items equal.
	 */
	public void setKey(String key) {
		((ChangeableCompositeData) this).set("Name", key);
		((ChangeableCompositeData) this).set("Key", key);
	}

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError for use inside getMyType.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
