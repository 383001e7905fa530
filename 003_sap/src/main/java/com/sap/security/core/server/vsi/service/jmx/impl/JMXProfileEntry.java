/*
 * Holds one profile entry as a changeable open-MBean composite value with four items: a key, a
 * parent key, an integer entry type and a string entry value. Each is read and written by item
 * name through the inherited get and set. The no-argument constructor uses a composite type built
 * from the IJMXProfileEntry interface, which is created on the first call and then reused; the
 * other constructor takes existing composite data. JMXProfile copies its stored steps into an
 * IJMXProfileEntry array, so step elements handed to it must implement that interface, as this
 * class does.
 */
package com.sap.security.core.server.vsi.service.jmx.impl;

import com.sap.jmx.modelhelper.ChangeableCompositeData;
import com.sap.jmx.modelhelper.OpenTypeFactory;
import com.sap.security.core.server.vsi.service.jmx.IJMXProfileEntry;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;

public class JMXProfileEntry 
  extends ChangeableCompositeData
  implements IJMXProfileEntry {
  //--------------------------------------------------------------------------  
  static final long serialVersionUID = -9008147182030278913L;  
  //--------------------------------------------------------------------------
  private static final String KEY = "Key";
  private static final String PARENTKEY = "ParentKey";
  private static final String ENTRY_TYP = "ProfileEntryType";
  /**
   * These strings are the item names used with get and set; a getter and its setter share one
   * constant so they read and write the same item.
   */
  private static final String ENTRY_VALUE = "ProfileEntryValue";
  //--------------------------------------------------------------------------
  private static CompositeType myType;
  // cached interface class the composite type is built from
  static Class iJMXProfileEntryClass;
  //--------------------------------------------------------------------------
  public JMXProfileEntry() 
    throws OpenDataException {
	super(getMyType());
  }
  //--------------------------------------------------------------------------
  public JMXProfileEntry(CompositeData compositeData) 
    throws OpenDataException {
	super(compositeData);
  }
  //--------------------------------------------------------------------------
  private static CompositeType getMyType() 
    throws OpenDataException {
  if (myType == null) {
  	// The interface class is loaded by name only while iJMXProfileEntryClass is null and is then
  	// reused; a missing class surfaces as NoClassDefFoundError from loadClass.
  	Class clazz = (iJMXProfileEntryClass==null)?(iJMXProfileEntryClass = loadClass("com.sap.security.core.server.vsi.service.jmx.IJMXProfileEntry")):(iJMXProfileEntryClass);
    CompositeType type = OpenTypeFactory.getCompositeType(clazz);
    myType = type;
  }
  return myType;
  }
	//--------------------------------------------------------------------------
	public int getProfileEntryType() {
	  // An unset type yields 0 rather than failing on the unboxing of null.
	  return (get(ENTRY_TYP)!=null)?((Integer)get(ENTRY_TYP)).intValue():0;
	}
	public String getProfileEntryValue() {
	  return ((String)get(ENTRY_VALUE));
	}
	public void setProfileEntryType(int entryType) {
	  set(ENTRY_TYP, new Integer(entryType));
	}
	
	public void setProfileEntryValue(String entryValue) {
	  set(ENTRY_VALUE, entryValue);
	}
	
	//--------------------------------------------------------------------------
	public String getParentKey() {
	  return ((String)get(PARENTKEY));
	}

	public void setParentKey(String key) {
	  set(PARENTKEY, key);
	}
	public String getKey() {
	  return ((String)get(KEY));
	}

	public void setKey(String key) {
	  set(KEY, key);
	}
	static Class loadClass(String clazzName) {
		try {
			return Class.forName(clazzName);
		} catch (ClassNotFoundException err) {
			throw new NoClassDefFoundError(err.getMessage());
		}
	}
}
