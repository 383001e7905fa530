/*
 * Assembles an attribute configuration in memory. buildConfiguration creates an empty one,
 * buildUserAttribute and buildConditionDescriptor append entries in call order, and
 * getConfiguration hands out the object being built. The private nested classes are plain value
 * holders; the builder writes their lists directly, which works because nested classes share
 * private access.
 */
package com.sap.security.saml2.idp.config.condition;

import java.util.ArrayList;
import java.util.List;

import com.sap.security.saml2.idp.config.interfaces.IAttributeConfiguration;
import com.sap.security.saml2.idp.config.interfaces.IConditionDescriptor;
import com.sap.security.saml2.idp.config.interfaces.IUserAttribute;

/**
 * Builds attribute configurations held in memory.
 */
public class ConfiguratonBuilderImpl implements IConfigurationBuilder {

	/**
	 * Null until buildConfiguration runs, so that call must come first: the build methods
	 * dereference it, and getConfiguration would return null.
	 */
	private AttributeConfiguration _configuration;

	/**
	 * Calling it again starts a fresh configuration; one already returned by getConfiguration
	 * keeps its entries.
	 */
	public void buildConfiguration() {
		_configuration = new AttributeConfiguration();
	}

	public void buildUserAttribute(IUserAttribute.Type type, String attribute, String attributeFormat,
			String alias, String namespace, List<?> constantValues) {
		// Copies the constant values so that later changes to the caller's list are not seen; a
		// null list stays null rather than becoming empty.
		List<Object> values = (constantValues == null) ? null : new ArrayList<Object>(constantValues);
		_configuration._userAttributes.add(new UserAttribute(type, attribute, attributeFormat, alias, namespace, values));
	}

	public void buildConditionDescriptor(IConditionDescriptor.Type type, boolean negated, List<String> elements,
			IConditionDescriptor.Operator operator) {
		// Unlike the constant values, the element list is stored as given, not copied.
		_configuration._conditions.add(new ConditionDescriptor(type, negated, elements, operator));
	}

	/**
	 * Returns the live object, not a snapshot, so build calls made afterwards still add to it.
	 */
	public IAttributeConfiguration getConfiguration() {
		return _configuration;
	}

	private static class AttributeConfiguration implements IAttributeConfiguration {
		private List<IUserAttribute> _userAttributes = new ArrayList<IUserAttribute>();
		private List<IConditionDescriptor> _conditions = new ArrayList<IConditionDescriptor>();

		/**
		 * Returns the mutable list itself, so a caller can change the configuration through it.
		 */
		public List<IUserAttribute> getUserAttributes() {
			return _userAttributes;
		}

		public List<IConditionDescriptor> getConditionDescriptors() {
			return _conditions;
		}

		public String toString() {
			return "attributes " + _userAttributes + ", conditions " + _conditions;
		}
	}

	private static class UserAttribute implements IUserAttribute {
		private Type _type;
		private String _attribute;
		private String _attributeFormat;
		private String _alias;
		private String _namespace;
		private List<Object> _constantValues;

		UserAttribute(Type type, String attribute, String attributeFormat, String alias, String namespace,
				List<Object> constantValues) {
			_type = type;
			_attribute = attribute;
			_attributeFormat = attributeFormat;
			_alias = alias;
			_namespace = namespace;
			_constantValues = constantValues;
		}

		public Type getType() {
			return _type;
		}

		public String getAttribute() {
			return _attribute;
		}

		public String getAttributeFormat() {
			return _attributeFormat;
		}

		public String getAlias() {
			return _alias;
		}

		public String getNamespace() {
			return _namespace;
		}

		public List<Object> getConstantValues() {
			return _constantValues;
		}

		public String toString() {
			// For type CONSTANT, attribute "mail", format null, namespace "ns", alias "x" and
			// values [a], this gives "CONSTANT attribute mail (format null, source ns:x, values
			// [a])".
			return _type + " attribute " + _attribute + " (format " + _attributeFormat + ", source " + _namespace
					+ ":" + _alias + ", values " + _constantValues + ")";
		}
	}

	private static class ConditionDescriptor implements IConditionDescriptor {
		private Type _type;
		private boolean _negated;
		private List<String> _elements;
		private Operator _operator;

		ConditionDescriptor(Type type, boolean negated, List<String> elements, Operator operator) {
			_type = type;
			_negated = negated;
			_elements = elements;
			_operator = operator;
		}

		public Type getType() {
			return _type;
		}

		public boolean isNegated() {
			return _negated;
		}

		public List<String> getElements() {
			return _elements;
		}

		public Operator getLogicalOperator() {
			return _operator;
		}

		public String toString() {
			// A negated GROUP condition with OR over [admins, staff] prints as "not GROUP OR
			// [admins, staff]".
			return (_negated ? "not " : "") + _type + " " + _operator + " " + _elements;
		}
	}
}
