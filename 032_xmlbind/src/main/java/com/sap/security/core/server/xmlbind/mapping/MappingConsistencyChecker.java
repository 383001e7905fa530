/*
 * Validates a Mapping by walking each element descriptor and throwing an XMLBindConfigException at
 * the first inconsistency it finds. For each element it checks that the required names are
 * non-empty, that an extends-type resolves to another descriptor whose class is a supertype, and
 * that the element's class loads. It also checks that a factory create method returns an
 * assignable object, or that the class instantiates when no factory or handler is given.
 * Attributes, content and children are matched by reflection against the element's class. Getters
 * must return the declared type, and setters must be void and accept the parameter class.
 */
package com.sap.security.core.server.xmlbind.mapping;

import com.sap.security.core.server.xmlbind.ExternalObjectHandler;
import com.sap.security.core.server.xmlbind.ExternalStringHandler;
import com.sap.security.core.server.xmlbind.exception.XMLBindConfigException;
import com.sap.security.core.server.xmlbind.exception.XMLBindMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

public class MappingConsistencyChecker {

	/**
	 * Source of all element descriptors. Also used to resolve extends-types by type name and child
	 * entries by element name.
	 */
	private Mapping _mapping;
	/**
	 * Loader passed to Class.forName for every class named in the mapping.
	 */
	private ClassLoader _classLoader;
	/**
	 * Object whose public no-arg create methods are invoked during check. It may be null, and that
	 * only fails when an element actually names a create method.
	 */
	private Object _factory;

	// Static Class references
	static Class externalObjectHandlerClass;
	/**
	 * Filled lazily through loadClass only when an error message needs the interface name; a race
	 * between threads merely repeats the load.
	 */
	static Class externalStringHandlerClass;

	public MappingConsistencyChecker(Mapping mapping, ClassLoader classLoader,
		Object factory) {
		_mapping = mapping;
		_classLoader = classLoader;
		// Without this fallback Class.forName would receive a null loader and resolve names only
		// through the bootstrap loader.
		if (_classLoader == null) {
			_classLoader = getClass().getClassLoader();
		}
		_factory = factory;
	}

	/**
	 * Runs a single pass with no recovery, so the exception reports only the first broken entry.
	 * Elements are checked in iterator order, and each element's own data is checked before its
	 * attributes, content and children.
	 */
	public void check() throws XMLBindConfigException {
		// Iterate through element descriptors
		Iterator elementIterator = _mapping.getElementDescriptorIterator();
		while (elementIterator.hasNext()) {
			ElementDescriptor currentElement = (ElementDescriptor)elementIterator.next();

			// Check basic information
			checkFieldFilled(currentElement.getLocalName(), "LocalName", "<Unknown>", "");
			checkFieldFilled(currentElement.getNamespacePrefix(), "NamespacePrefix",
				currentElement.getLocalName(), "");
			checkFieldFilled(currentElement.getNamespaceURI(), "NamespaceURI",
				currentElement.getLocalName(), "");
			// A type namespace is required only when the element declares a type local name.
			if (currentElement.getTypeLocalName() != null) {
				checkFieldFilled(currentElement.getTypeNamespaceURI(), "TypeNamespaceURI",
					currentElement.getLocalName(), "");
			}

			if (currentElement.getExtendsTypeLocalName() != null) {
				checkFieldFilled(currentElement.getExtendsTypeNamespaceURI(), "ExtendsTypeNamespaceURI",
					currentElement.getLocalName(), "");
				// The parent is looked up by its type namespace and type name, not by element
				// name. An unresolved parent is reported as broken inheritance.
				ElementDescriptor parentElement = _mapping.findElementDescriptorByType(currentElement.getExtendsTypeNamespaceURI(),
					currentElement.getExtendsTypeLocalName());
				if (parentElement == null) {
					throw new XMLBindConfigException(XMLBindMessage.ID0000_BROKEN_INHERITANCE
						.create(currentElement.getNamespaceURI(), currentElement.getLocalName(),
							currentElement.getExtendsTypeNamespaceURI(), currentElement.getExtendsTypeLocalName()), null);
				}
			}

			// Check class name
			Class thisClass = null;
			// Any-element and any-type descriptors skip all class checks, so thisClass stays null
			// for them.
			if (!currentElement.isAnyElement() && !currentElement.isAnyType()) {
				checkFieldFilled(currentElement.getClassName(), "ClassName", currentElement.getLocalName(), "");
				// The class is loaded and initialized, so its static initializers run here, but no
				// instance is created.
				thisClass = (Class)getClassForName(currentElement.getClassName(), false);
				// Check class name of parent class (if there is a parent)
				if (currentElement.getExtendsTypeLocalName() != null) {
					ElementDescriptor extendedElement = _mapping.findElementDescriptorByType(currentElement.getExtendsTypeNamespaceURI(),
						currentElement.getExtendsTypeLocalName());
					if (extendedElement == null) {
						throw new XMLBindConfigException(XMLBindMessage.ID0000_BROKEN_INHERITANCE
							.create(currentElement.getNamespaceURI(), currentElement.getLocalName(),
								currentElement.getExtendsTypeNamespaceURI(), currentElement.getExtendsTypeLocalName()), null);
					}
					Class extendedClass = (Class)getClassForName(extendedElement.getClassName(), false);
					// The check passes when thisClass is the extended class or a subclass of it.
					// For example, extended Base and this Derived extends Base passes, while the
					// reverse fails.
					if (!extendedClass.isAssignableFrom(thisClass)) {
						throw new XMLBindConfigException(XMLBindMessage.ID0009_WRONG_INHERITANCE
							.create(currentElement.getLocalName(), extendedElement.getLocalName(),
								thisClass.getName(), extendedClass.getName()), null);
					}
				}

				if (currentElement.getCreateMethodInFactory() != null) {
					try {
						if (_factory == null) {
							throw new Exception("<Factory object is null>");
						}

						// A null parameter array means a public no-arg method, inherited ones
						// included. The factory is really invoked, so each element with a create
						// method builds one object during the check.
						Object newObject = _factory.getClass().getMethod(currentElement.getCreateMethodInFactory(), null).invoke(_factory, null);
						if (newObject == null) {
							throw new Exception("<Factory returned a null-object>");
						} else if (!thisClass.isAssignableFrom(newObject.getClass())) {
							throw new Exception("<Returned object of class \"" + newObject.getClass().getName() +
								"\" not assignable to target class \"" + thisClass.getName() + "\">.");
						}
					} catch (Throwable e) {
						// Reports the exception thrown inside the factory method rather than the
						// reflection wrapper. Every other Throwable, including the Exceptions
						// thrown just above, becomes the cause as is.
						if (e instanceof InvocationTargetException) {
							e = ((InvocationTargetException)e).getTargetException();
						}
						throw new XMLBindConfigException(XMLBindMessage.ID0010_FACTORY_ERROR.create(_factory != null ? _factory.getClass().getName() : "<null>", currentElement.getCreateMethodInFactory(),
								thisClass.getName()), e);
					}

				} else //no factory
				{
					// Check mapping (constructor of referenced class, if no factory is specified)
					if ((currentElement.getObjectHandlerClassName() == null) &&
						!currentElement.isPrimitiveElement() && !currentElement.isAbstract()) {
						// Proves the class can be built with its public no-arg constructor; the
						// instance is discarded. This is skipped when an object handler builds the
						// object, and for primitive or abstract elements.
						getClassForName(currentElement.getClassName(), true);
					}
				}
			}

			// A primitive element's class must be a built-in supported type unless a string
			// handler converts it.
			if (currentElement.isPrimitiveElement()) {
				checkPrimitiveType(currentElement.getClassName(), currentElement.getStringHandlerClassName());
			}

			// Check Object Handler
			if (currentElement.getObjectHandlerClassName() != null) {
				// The handler is instantiated through its no-arg constructor, and the instanceof
				// test then confirms it implements the expected interface.
				Object handlerObject = getClassForName(currentElement.getObjectHandlerClassName(), true);
				if (!(handlerObject instanceof ExternalObjectHandler)) {
					throw new XMLBindConfigException(
						XMLBindMessage.ID0011_HANDLER_WRONG_INTERFACE.create(
							currentElement.getObjectHandlerClassName(), "ObjectHandlerClassName",
							(externalObjectHandlerClass == null) ? (externalObjectHandlerClass = loadClass("com.sap.security.core.server.xmlbind.ExternalObjectHandler"))
							.getName() : externalObjectHandlerClass.getName()), null);
				}
			}

			// Check attributes
			Iterator attributeIterator = currentElement.getAttributeIterator();
			// Attribute getters and setters are resolved on the element's own class, thisClass,
			// found above.
			while (attributeIterator.hasNext()) {
				FieldDescriptor attributeDescriptor = (FieldDescriptor)attributeIterator
					.next();

				checkFieldFilled(attributeDescriptor.getLocalName(), "LocalName",
					currentElement.getLocalName(), "<Unknown>");
				checkFieldFilled(attributeDescriptor.getNamespacePrefix(),
					"NamespacePrefix", currentElement.getLocalName(),
					attributeDescriptor.getLocalName());
				checkFieldFilled(attributeDescriptor.getNamespaceURI(),
					"NamespaceURI", currentElement.getLocalName(),
					attributeDescriptor.getLocalName());
				checkFieldFilled(attributeDescriptor.getClassName(), "ClassName",
					currentElement.getLocalName(),
					attributeDescriptor.getLocalName());
				// Loaded only to fail early on an unknown name; checkPrimitiveType then demands a
				// supported type or a string handler.
				getClassForName(attributeDescriptor.getClassName(), false);

				checkPrimitiveType(attributeDescriptor.getClassName(), attributeDescriptor.getStringHandlerClassName());

				checkFieldFilled(attributeDescriptor.getGetterMethod(), "GetterMethod",
					currentElement.getLocalName(),
					attributeDescriptor.getLocalName());
				getterMethodCheck(thisClass, attributeDescriptor.getGetterMethod(), attributeDescriptor
					.getClassName());

				checkFieldFilled(attributeDescriptor.getSetterMethod(), "SetterMethod",
					currentElement.getLocalName(),
					attributeDescriptor.getLocalName());
	
				checkFieldFilled(attributeDescriptor.getParameterClassName(), "ParameterClassName",
					currentElement.getLocalName(),
					attributeDescriptor.getLocalName());
	
				// The parameter class is loaded here so a bad name fails as a class error before
				// setterMethodCheck looks up the method.
				getClassForName(attributeDescriptor.getParameterClassName(), false);

				setterMethodCheck(thisClass, attributeDescriptor.getSetterMethod(), attributeDescriptor.getClassName(), attributeDescriptor.getParameterClassName());
			}

			// Check Content
			FieldDescriptor contentDescriptor = currentElement.getContent();
			// Content is optional; "<Content>" labels it in missing-data messages because it has
			// no local name.
			if (contentDescriptor != null) {
				checkFieldFilled(contentDescriptor.getClassName(), "ClassName", currentElement.getLocalName(), "");
				getClassForName(contentDescriptor.getClassName(), false);

				checkPrimitiveType(contentDescriptor.getClassName(), contentDescriptor.getStringHandlerClassName());

				checkFieldFilled(contentDescriptor.getGetterMethod(), "GetterMethod", currentElement.getLocalName(), "<Content>");
				getterMethodCheck(thisClass, contentDescriptor.getGetterMethod(), contentDescriptor.getClassName());

				checkFieldFilled(contentDescriptor.getSetterMethod(), "SetterMethod", currentElement.getLocalName(), "<Content>");
				checkFieldFilled(contentDescriptor.getParameterClassName(), "ParameterClassName", currentElement.getLocalName(), "<Content>");
				getClassForName(contentDescriptor.getParameterClassName(), false);
				setterMethodCheck(thisClass, contentDescriptor.getSetterMethod(), contentDescriptor.getClassName(), contentDescriptor.getParameterClassName());
			}

			// Check children
			// There may be only one any element among all children
			Iterator childIterator = currentElement.getChildIterator();
			// Shared across direct children and group members, so a second any-element anywhere
			// under this element is rejected, even inside a different group.
			FieldDescriptor isAnyElementDescriptor = null;
			while (childIterator.hasNext()) {
				Object currentChildObject = childIterator.next();
				// Children are FieldDescriptors or ElementGroups; any other object fails the cast
				// below with a ClassCastException.
				if (currentChildObject instanceof FieldDescriptor) {
					FieldDescriptor childDescriptor = (FieldDescriptor)currentChildObject;
					childElementCheck(thisClass, childDescriptor, currentElement);
					if (childDescriptor.isAnyElement() == true) {
						if (isAnyElementDescriptor == null) {
							isAnyElementDescriptor = childDescriptor;
						} else {
							throw new XMLBindConfigException(XMLBindMessage.ID0042_DUPLICATE_IS_ANY_ELEMENT.create(currentElement.getNamespaceURI(), currentElement.getLocalName(), isAnyElementDescriptor.getLocalName(), childDescriptor.getLocalName()), null);
						}
					}

				} else {
					ElementGroup group = (ElementGroup)currentChildObject;
					checkFieldFilled(group.getGetterMethod(), "GetterMethod",
						currentElement.getLocalName(), "<ElementGroup>");
					// A group getter must return something assignable to java.util.Iterator, so it
					// may return an Iterator or a subtype of it.
					getterMethodCheck(thisClass, group.getGetterMethod(), "java.util.Iterator");
					Iterator groupChildIterator = group.getElementIterator();
					while (groupChildIterator.hasNext()) {
						FieldDescriptor childDescriptor = (FieldDescriptor)groupChildIterator.next();
						childElementCheck(thisClass, childDescriptor, currentElement);
						if (childDescriptor.isAnyElement() == true) {
							if (isAnyElementDescriptor == null) {
								isAnyElementDescriptor = childDescriptor;
							} else {
								throw new XMLBindConfigException(XMLBindMessage.ID0042_DUPLICATE_IS_ANY_ELEMENT.create(currentElement.getNamespaceURI(), currentElement.getLocalName(), isAnyElementDescriptor.getLocalName(), childDescriptor.getLocalName()), null);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Null and "" both count as missing, but a whitespace-only value passes.
	 */
	private void checkFieldFilled(String field, String fieldName, String currentElement, String currentField) throws XMLBindConfigException {
		if ((field == null) || field.equals("")) {
			throw new XMLBindConfigException(XMLBindMessage.ID0012_MISSING_MAPPING_DATA
				.create(fieldName, currentElement, currentField), null);
		}
	}

	/**
	 * "int" and "boolean" are mapped by hand because Class.forName cannot load primitive names.
	 * With getInstance set, the public no-arg constructor is called, which fails for primitives
	 * and interfaces. Any failure becomes a class-instantiation error that keeps the original
	 * exception as its cause.
	 */
	private Object getClassForName(String className, boolean getInstance)
		throws XMLBindConfigException {
		try {
			Class clazz;
			if ("int".equals(className)) {
				clazz = int.class;
			} else {
				if ("boolean".equals(className)) {
					clazz = boolean.class;
				} else {
					clazz = Class.forName(className, true, _classLoader);
				}
			}

			if (getInstance) {
				return clazz.newInstance();
			} else {
				return clazz;
			}
		} catch (Exception e) {
			throw new XMLBindConfigException(XMLBindMessage.ID0001_CLASS_INSTANTIATION
				.create(className), e);
		}
	}

	/**
	 * Without a string handler, only int, java.lang.String, boolean and java.util.Date are
	 * accepted; for example "long" with no handler is rejected. With a handler, any class name
	 * passes as long as the handler instantiates and implements ExternalStringHandler.
	 */
	private void checkPrimitiveType(String className, String stringHandlerClassName) 
			throws XMLBindConfigException
	{
		if (stringHandlerClassName == null) {
			if ("int".equals(className) || "java.lang.String".equals(className) ||
				"boolean".equals(className) || "java.util.Date".equals(className)) {
			} else {
				throw new XMLBindConfigException(XMLBindMessage.ID0013_UNSUPPORTED_TYPE.create(className), null);
			}
		} else //stringHandler is given
		{
			Object handlerObject = getClassForName(stringHandlerClassName, true);
			if (!(handlerObject instanceof ExternalStringHandler)) {
				throw new XMLBindConfigException(
					XMLBindMessage.ID0011_HANDLER_WRONG_INTERFACE.create(
						stringHandlerClassName, "StringHandlerClassName",
						(externalStringHandlerClass == null) ? (externalStringHandlerClass = loadClass("com.sap.security.core.server.xmlbind.ExternalStringHandler"))
						.getName() : externalStringHandlerClass.getName()), null);
			}
		}
	}

	/**
	 * The third argument is the expected type, despite its name. The getter must be public,
	 * inherited ones included, with no parameters, and its return type must be assignable to that
	 * type. For example, returning ArrayList where java.util.List is expected passes, while
	 * returning Object fails.
	 */
	private void getterMethodCheck(Class thisClass, String getterMethodName, String parameterClassName) throws XMLBindConfigException {
		try {
			Method getterMethod = thisClass.getMethod(getterMethodName, null);
			Class parameterClass = (Class)getClassForName(parameterClassName, false);
			Class returnType = getterMethod.getReturnType();
			if (!parameterClass.isAssignableFrom(returnType)) {
				throw new Exception("<Return type \"" + returnType.getName() +
					"\" not assignable to expected type \"" +
					parameterClass.getName() + "\">.");
			}
		} catch (Exception e) {
			throw new XMLBindConfigException(XMLBindMessage.ID0014_GETTER_METHOD
				.create(getterMethodName, thisClass.getName()), e);
		}
	}

	/**
	 * getMethod matches the exact declared parameter type, so a setter declared with a supertype
	 * is found only if parameterClassName names that supertype. The value class must then be
	 * assignable to it; for example, className java.util.ArrayList with parameter java.util.List
	 * passes.
	 */
	private void setterMethodCheck(Class thisClass, String setterMethodName, String className, String parameterClassName) throws XMLBindConfigException {
		try {
			Class parameterClass = (Class)getClassForName(parameterClassName,
				false);
			Method setterMethod = thisClass.getMethod(setterMethodName,
				new Class[]
				{parameterClass});
			Class returnType = setterMethod.getReturnType();
			// A setter that returns anything other than void is rejected, even if its name and
			// parameter match.
			if (returnType != void.class) {
				throw new Exception("<Setter method has return type \"" +
					returnType.getName() + "\" but should be void>");
			}

			Class clazz = (Class)getClassForName(className, false);
			if (!parameterClass.isAssignableFrom(clazz)) {
				throw new Exception("<Setter method has parameter type \"" +
					parameterClass.getName() +
					"\", but the object class \"" + clazz.getName() +
					"\" is not assignable to this type");
			}
		} catch (Exception e) {
			throw new XMLBindConfigException(XMLBindMessage.ID0015_SETTER_METHOD
				.create(thisClass.getName(), setterMethodName, parameterClassName), e);
		}
	}

	/**
	 * Checks one child reference against both the parent's class and the mapping. The child needs
	 * its own descriptor under the same namespace and local name, and both must agree on the
	 * any-element flag. Only the setter is verified for children; no getter is checked.
	 */
	private void childElementCheck(Class thisClass, FieldDescriptor childDescriptor, ElementDescriptor parentElement) throws XMLBindConfigException {
		checkFieldFilled(childDescriptor.getLocalName(), "LocalName",
			parentElement.getLocalName(), "<Unknown>");
		checkFieldFilled(childDescriptor.getNamespacePrefix(),
			"NamespacePrefix", parentElement.getLocalName(),
			childDescriptor.getLocalName());
		checkFieldFilled(childDescriptor.getNamespaceURI(), "NamespaceURI",
			parentElement.getLocalName(), childDescriptor.getLocalName());

		// Unlike the inheritance check, this lookup uses the element name, not the type name.
		ElementDescriptor elementDescriptorByName = _mapping.findElementDescriptorByName(childDescriptor.getNamespaceURI(), childDescriptor.getLocalName());
		if (elementDescriptorByName == null) {
			throw new XMLBindConfigException(XMLBindMessage.ID0016_CHILD_ELEMENT_WITHOUT_ENTRY.create(
					parentElement.getNamespaceURI(), parentElement.getLocalName(),
					childDescriptor.getNamespaceURI(), childDescriptor.getLocalName()), null);
		}

		checkFieldFilled(childDescriptor.getClassName(), "ClassName",
			parentElement.getLocalName(), childDescriptor.getLocalName());
		getClassForName(childDescriptor.getClassName(), false);

		checkFieldFilled(childDescriptor.getSetterMethod(), "SetterMethod",
			parentElement.getLocalName(), childDescriptor.getLocalName());
		checkFieldFilled(childDescriptor.getParameterClassName(), "ParameterClassName",
			parentElement.getLocalName(), childDescriptor.getLocalName());
		getClassForName(childDescriptor.getParameterClassName(), false);
		setterMethodCheck(thisClass, childDescriptor.getSetterMethod(), childDescriptor
			.getClassName(), childDescriptor.getParameterClassName());

		// The any-element flag of childDescriptor and the any-element flag of
		// elementDescriptor
		// must be equal
		if (childDescriptor.isAnyElement() != elementDescriptorByName.isAnyElement()) {
			throw new XMLBindConfigException(XMLBindMessage.ID0041_INCONSISTENT_IS_ANY_ELEMENT.create(
					parentElement.getNamespaceURI(), parentElement.getLocalName(),
					childDescriptor.getNamespaceURI(), childDescriptor.getLocalName()), null);
		}
	}

	/**
	 * Uses the one-argument Class.forName, which resolves through this class's own loader rather
	 * than _classLoader. The checked exception is turned into an unchecked NoClassDefFoundError so
	 * callers can use the method inside expressions.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
