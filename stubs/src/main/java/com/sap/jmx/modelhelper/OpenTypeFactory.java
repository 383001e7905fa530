// Stand-in for the JMX model helper library of the application server: derives open types from
// the getters of an interface (getX() gives the item "X").
package com.sap.jmx.modelhelper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.management.ObjectName;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public final class OpenTypeFactory {

  private static final Map<Class<?>, OpenType<?>> SIMPLE_TYPES = new HashMap<Class<?>, OpenType<?>>();

  static {
    SIMPLE_TYPES.put(String.class, SimpleType.STRING);
    SIMPLE_TYPES.put(boolean.class, SimpleType.BOOLEAN);
    SIMPLE_TYPES.put(Boolean.class, SimpleType.BOOLEAN);
    SIMPLE_TYPES.put(char.class, SimpleType.CHARACTER);
    SIMPLE_TYPES.put(Character.class, SimpleType.CHARACTER);
    SIMPLE_TYPES.put(byte.class, SimpleType.BYTE);
    SIMPLE_TYPES.put(Byte.class, SimpleType.BYTE);
    SIMPLE_TYPES.put(short.class, SimpleType.SHORT);
    SIMPLE_TYPES.put(Short.class, SimpleType.SHORT);
    SIMPLE_TYPES.put(int.class, SimpleType.INTEGER);
    SIMPLE_TYPES.put(Integer.class, SimpleType.INTEGER);
    SIMPLE_TYPES.put(long.class, SimpleType.LONG);
    SIMPLE_TYPES.put(Long.class, SimpleType.LONG);
    SIMPLE_TYPES.put(float.class, SimpleType.FLOAT);
    SIMPLE_TYPES.put(Float.class, SimpleType.FLOAT);
    SIMPLE_TYPES.put(double.class, SimpleType.DOUBLE);
    SIMPLE_TYPES.put(Double.class, SimpleType.DOUBLE);
    SIMPLE_TYPES.put(BigDecimal.class, SimpleType.BIGDECIMAL);
    SIMPLE_TYPES.put(BigInteger.class, SimpleType.BIGINTEGER);
    SIMPLE_TYPES.put(Date.class, SimpleType.DATE);
    SIMPLE_TYPES.put(ObjectName.class, SimpleType.OBJECTNAME);
  }

  private OpenTypeFactory() {
  }

  /**
   * The composite type of an interface: one item per public getter without parameters that the
   * interface itself declares (CompositeData's own methods are not items). The item type follows
   * the return type: simple types, arrays of them, and interfaces that extend CompositeData.
   */
  public static CompositeType getCompositeType(Class clazz) throws OpenDataException {
    TreeMap<String, OpenType<?>> items = new TreeMap<String, OpenType<?>>();
    Method[] methods = clazz.getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (method.getDeclaringClass() == CompositeData.class || method.getDeclaringClass() == Object.class
          || Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
          || method.getReturnType() == void.class) {
        continue;
      }
      String name = method.getName();
      String item;
      if (name.startsWith("get") && name.length() > 3) {
        item = name.substring(3);
      } else if (name.startsWith("is") && name.length() > 2
          && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
        item = name.substring(2);
      } else {
        continue;
      }
      items.put(item, getOpenType(method.getReturnType()));
    }
    if (items.isEmpty()) {
      throw new OpenDataException("No getters in " + clazz.getName());
    }
    String[] names = items.keySet().toArray(new String[items.size()]);
    OpenType<?>[] types = items.values().toArray(new OpenType<?>[items.size()]);
    return new CompositeType(clazz.getName(), clazz.getName(), names, names, types);
  }

  private static OpenType<?> getOpenType(Class<?> type) throws OpenDataException {
    OpenType<?> simple = SIMPLE_TYPES.get(type);
    if (simple != null) {
      return simple;
    }
    if (type.isArray()) {
      int dimension = 0;
      Class<?> element = type;
      while (element.isArray()) {
        element = element.getComponentType();
        dimension++;
      }
      if (element.isPrimitive()) {
        return ArrayType.getPrimitiveArrayType(type);
      }
      return new ArrayType(dimension, getOpenType(element));
    }
    if (type.isInterface() && CompositeData.class.isAssignableFrom(type)) {
      return getCompositeType(type);
    }
    throw new OpenDataException("No open type for " + type.getName());
  }
}
