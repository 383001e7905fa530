package com.sap.security.saml2.idp.wd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * MBean of the IdP administration: each public method of IdPJmxService_Impl is an operation.
 */
public class SAP_ITSAM_IdPJmxServiceWrapper implements DynamicMBean {

  private final IdPJmxService_Impl _impl;

  private final MBeanInfo _info;

  public SAP_ITSAM_IdPJmxServiceWrapper(IdPJmxService_Impl impl) {
    _impl = impl;
    List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
    for (Method method : IdPJmxService_Impl.class.getDeclaredMethods()) {
      if (Modifier.isPublic(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())) {
        operations.add(new MBeanOperationInfo(method.getName(), method));
      }
    }
    _info = new MBeanInfo(getClass().getName(), "SAML2 identity provider administration", null, null,
        operations.toArray(new MBeanOperationInfo[operations.size()]), null);
  }

  public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
    int count = (params == null) ? 0 : params.length;
    for (Method method : IdPJmxService_Impl.class.getDeclaredMethods()) {
      if (!method.getName().equals(actionName) || method.getParameterTypes().length != count
          || !Modifier.isPublic(method.getModifiers())) {
        continue;
      }
      Class<?>[] types = method.getParameterTypes();
      boolean matches = true;
      for (int i = 0; i < count && signature != null && i < signature.length; i++) {
        matches &= types[i].getName().equals(signature[i]);
      }
      if (!matches) {
        continue;
      }
      try {
        return method.invoke(_impl, params);
      } catch (InvocationTargetException e) {
        Throwable cause = e.getCause();
        throw new MBeanException(cause instanceof Exception ? (Exception) cause : e, "Operation " + actionName + " failed");
      } catch (IllegalAccessException e) {
        throw new ReflectionException(e);
      }
    }
    throw new ReflectionException(new NoSuchMethodException(actionName));
  }

  public MBeanInfo getMBeanInfo() {
    return _info;
  }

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
