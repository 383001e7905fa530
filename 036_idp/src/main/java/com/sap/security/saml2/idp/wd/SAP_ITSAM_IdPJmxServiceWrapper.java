/*
 * Exposes IdPJmxService_Impl to JMX as a dynamic MBean that has operations but no attributes. The
 * constructor lists every public instance method the implementation declares as an operation.
 * invoke finds a method by name, parameter count and signature, calls it on the wrapped instance
 * and passes the result through toOpenData. Conversion walks SAP_ITSAM_* result objects by their
 * getters: openType builds the CompositeType and toOpenData builds the values, both from the same
 * getter list, so their item names agree.
 */
package com.sap.security.saml2.idp.wd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * MBean of the IdP administration: each public method of IdPJmxService_Impl is an operation. Its
 * SAP_ITSAM_* results go to the client as open data (CompositeData, arrays of it), which a remote
 * JMX client can receive.
 */
public class SAP_ITSAM_IdPJmxServiceWrapper implements DynamicMBean {

  /**
   * Target of every operation; each invoke call runs on this one instance.
   */
  private final IdPJmxService_Impl _impl;

  /**
   * Built once in the constructor; the nulls mean no attributes, constructors or notifications are
   * declared.
   */
  private final MBeanInfo _info;

  public SAP_ITSAM_IdPJmxServiceWrapper(IdPJmxService_Impl impl) {
    _impl = impl;
    List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
    // Only methods declared by IdPJmxService_Impl itself are listed; inherited ones do not become
    // operations.
    for (Method method : IdPJmxService_Impl.class.getDeclaredMethods()) {
      if (Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())) {
        // The method name doubles as the operation's description; the name, parameters and return
        // type come from the Method itself.
        operations.add(new MBeanOperationInfo(method.getName(), method));
      }
    }
    _info = new MBeanInfo(getClass().getName(), "SAML2 identity provider administration", null, null,
        operations.toArray(new MBeanOperationInfo[operations.size()]), null);
  }

  public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
    // A null params array counts as no arguments, so it matches zero-parameter methods.
    int count = (params == null) ? 0 : params.length;
    for (Method method : IdPJmxService_Impl.class.getDeclaredMethods()) {
      if (!method.getName().equals(actionName) || method.getParameterTypes().length != count
          || !Modifier.isPublic(method.getModifiers())) {
        continue;
      }
      Class<?>[] types = method.getParameterTypes();
      boolean matches = true;
      // Compares each parameter's class name with the signature entry at the same index, for
      // example java.lang.String or int. Positions beyond a shorter signature stay unchecked, and
      // a null signature matches by name and count alone.
      for (int i = 0; i < count && signature != null && i < signature.length; i++) {
        matches &= types[i].getName().equals(signature[i]);
      }
      if (!matches) {
        continue;
      }
      try {
        // The first matching method is called, and its result is converted before it leaves the
        // MBean.
        return toOpenData(method.invoke(_impl, params));
      } catch (OpenDataException e) {
        throw new MBeanException(e, "Result of operation " + actionName + " cannot be converted");
      } catch (InvocationTargetException e) {
        // The implementation's own exception is unwrapped and becomes the MBeanException's cause;
        // a thrown Error stays wrapped in the InvocationTargetException.
        Throwable cause = e.getCause();
        throw new MBeanException(cause instanceof Exception ? (Exception) cause : e, "Operation " + actionName + " failed");
      } catch (IllegalAccessException e) {
        throw new ReflectionException(e);
      }
    }
    // Reached when no declared public method matches the name, count and signature.
    throw new ReflectionException(new NoSuchMethodException(actionName));
  }

  /**
   * A SAP_ITSAM_* object as CompositeData of its getters' values (an array of them as an array of
   * CompositeData); other values as they are.
   */
  static Object toOpenData(Object value) throws OpenDataException {
    // Null values and values that are not SAP_ITSAM_ types, such as strings, numbers, booleans and
    // other arrays, pass through unchanged.
    if (value == null || !isITSAMType(value.getClass())) {
      return value;
    }
    // Arrays are converted element by element; a null element stays null in the CompositeData
    // array.
    if (value.getClass().isArray()) {
      Object[] items = (Object[]) value;
      CompositeData[] data = new CompositeData[items.length];
      for (int i = 0; i < items.length; i++) {
        data[i] = (CompositeData) toOpenData(items[i]);
      }
      return data;
    }
    // The type is derived from the runtime class, so a subclass's extra getters become items too.
    CompositeType type = (CompositeType) openType(value.getClass());
    Map<String, Object> items = new HashMap<String, Object>();
    for (Method getter : getters(value.getClass())) {
      try {
        // Item names drop the get prefix, so getName gives Name, matching the names openType uses;
        // nested SAP_ITSAM_ values are converted recursively.
        items.put(getter.getName().substring(3), toOpenData(getter.invoke(value)));
      } catch (Exception e) {
        // A failing getter or nested conversion is reported as an OpenDataException naming the
        // getter, which invoke turns into an MBeanException.
        throw new OpenDataException(getter.getName() + ": " + e);
      }
    }
    return new CompositeDataSupport(type, items);
  }

  private static boolean isITSAMType(Class<?> type) {
    Class<?> component = type.isArray() ? type.getComponentType() : type;
    // A class counts when it lies in this class's package and its simple name starts with
    // SAP_ITSAM_. For an array only the element type is checked, so arrays of arrays are not
    // recognized.
    return component.getName().startsWith(SAP_ITSAM_IdPJmxServiceWrapper.class.getPackage().getName() + ".SAP_ITSAM_");
  }

  private static List<Method> getters(Class<?> type) {
    List<Method> getters = new ArrayList<Method>();
    // getMethods returns public methods, including inherited ones. Only no-argument methods
    // starting with get are kept, and the declaring-class check drops Object's getClass.
    for (Method method : type.getMethods()) {
      if (method.getName().startsWith("get") && method.getParameterTypes().length == 0
          && method.getDeclaringClass() != Object.class) {
        getters.add(method);
      }
    }
    return getters;
  }

  private static OpenType<?> openType(Class<?> type) throws OpenDataException {
    // Primitives and their wrappers map to the same SimpleType; for example, int and Integer both
    // give INTEGER.
    if (type == String.class) {
      return SimpleType.STRING;
    } else if (type == long.class || type == Long.class) {
      return SimpleType.LONG;
    } else if (type == int.class || type == Integer.class) {
      return SimpleType.INTEGER;
    } else if (type == boolean.class || type == Boolean.class) {
      return SimpleType.BOOLEAN;
    } else if (type.isArray()) {
      // An array's open type is derived from its element's open type, recursing for nested arrays.
      return ArrayType.getArrayType(openType(type.getComponentType()));
    } else if (isITSAMType(type)) {
      // An SAP_ITSAM_ type becomes a CompositeType named after its class. Each getter's name
      // without get serves as both item name and description, and its return type is mapped
      // recursively.
      List<Method> getters = getters(type);
      String[] names = new String[getters.size()];
      OpenType<?>[] types = new OpenType<?>[getters.size()];
      for (int i = 0; i < names.length; i++) {
        names[i] = getters.get(i).getName().substring(3);
        types[i] = openType(getters.get(i).getReturnType());
      }
      return new CompositeType(type.getName(), type.getSimpleName(), names, names, types);
    }
    // Any other type, such as java.util.Date, makes conversion fail, so result classes may expose
    // only the mapped types through their getters.
    throw new OpenDataException("no open type for " + type.getName());
  }

  /**
   * Returns the same instance on every call; the operations are fixed at construction.
   */
  public MBeanInfo getMBeanInfo() {
    return _info;
  }

  /**
   * There are no attributes: reading or writing a single attribute fails, and bulk reads and
   * writes return empty lists.
   */
  public Object getAttribute(String attribute) throws AttributeNotFoundException {
    throw new AttributeNotFoundException(attribute);
  }

  public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
    throw new AttributeNotFoundException(attribute.getName());
  }

  public AttributeList getAttributes(String[] attributes) {
    return new AttributeList();
  }

  public AttributeList setAttributes(AttributeList attributes) {
    return new AttributeList();
  }
}
