package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.XHTMLEncoder;

import java.io.Serializable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The <code>DSAttributeModel</code> represents an attribute in the datasource
 * in essentially an XML fashion, including its name, type, flags, optional
 * physical name, optional cache time limit and a list of string values.
 */

public class DSAttributeModel implements Serializable{

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/DSAttributeModel.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

  static final long serialVersionUID = 3884802979654161710L;

  /**
  * Type not specified; no type attribute is written to XML.
  */
  public static final int TYPE_UNKNOWN = 0;

  /**
  * String type, written as "string" in XML.
  */
  public static final int TYPE_STRING = 1;

  /**
  * BLOB type, written as "blob" in XML.
  */
  public static final int TYPE_BLOB = 2;


  /**
  * The name of the attribute.
  */
  private String mName;
  /**
  * The type of the attribute.
  */
  private int mType;
  /**
  * Indication if this attribute is populated initially.
  */
  private boolean mPopulateInitially;
  /**
  * The attribute physical name, if differing from the property name.
  */
  private String mPhysicalName;
  /**
  * Indication if this attribute is readonly.
  */
  private boolean mReadonly;
  /**
  * An optional time limit for the attribute, expressed in seconds.
  */
  private int mTimeLimit;
  /**
  * The values. A vector of strings.
  */
  private Vector mValues;

  private static transient IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);



  /**
   * Example: name "mail" with limit 60 gives "\"mail\" (60s)".
   */
  public String toString() {
    StringBuffer result = new StringBuffer();
    result.append("\"");
    result.append(getName());
    result.append("\" (");
    if (mTimeLimit!=-1) {
      result.append(mTimeLimit);
      result.append("s");
    }
    else {
      result.append("no time limit set");
    }
    result.append(")");
    return result.toString();
  }

  public DefaultMutableTreeNode toTreeNode(){
    DefaultMutableTreeNode thisNode;
    thisNode= new DefaultMutableTreeNode(this);
    // Each value becomes a child leaf; calling this on an instance from the no-argument
    // constructor throws, as mValues is still null.
    if(!mValues.isEmpty()){
      for (int j=0; j< mValues.size(); j++)
      {
        thisNode.add(new DefaultMutableTreeNode(((String)mValues.elementAt(j))));
      }
        return thisNode;
    }
    return thisNode;
  }

  /**
   * Leaves name and values null and time limit 0, so equals, hashCode and toXML fail until fields
   * are set.
   */
  public DSAttributeModel() {

  }

  public DSAttributeModel(String name, int type, boolean readonly)
   throws PersistenceException {
    // -1 means no time limit, and no cacheTime attribute is written.
    this(name, type, readonly, -1);
  }


  /**
  * Constructor getting the name, type, the readonly flag and a timeLimit during
  * construction time. The <code>setPopulateInitially(boolean)</code> is
  * available for the remaining parameters.
  *
  * @param String name
  * @param int type
  * @param boolean readonly
  * @param int timeLimit
  */
  public DSAttributeModel(String name, int type, boolean readonly, int timeLimit)
   throws PersistenceException {
    if (name==null) {
      String errorMessage="Name of attribute must not be null!";
      throw new PersistenceException(errorMessage);
    }
    mName = name;
    mType = type;
    mPopulateInitially = false;
    mReadonly = readonly;
    mValues = new Vector();
    mTimeLimit = timeLimit;
  }



  /**
  * Inspector method to check whether this attribute has a timelimit
  * or not. A timelimit of (-1) is interpreted as no time limit.
  *
  * @return boolean Time limit set or not set.
  */
  public boolean isTimeLimited() {
    return mTimeLimit!=-1;
  }


  /**
  * Inspector method to return the time limit.
  *
  * @return int Time limit.
  */
  public int getTimeLimit() {
    return mTimeLimit;
  }


  /**
  * Mutator method to set the time limit.
  * @param int timelimit
  */
  public void setTimeLimit(int timeLimit) {
    mTimeLimit = timeLimit;
  }


  /**
  * Mutator method
  *
  * @param String - Name of the attribute.
  */

  public void setName(String name)
   throws PersistenceException {
    if (name==null) {
      String errorMessage="Name of attribute must not be null!";
      throw new PersistenceException(errorMessage);
    }
    mName = name;
  }


  /**
  * Inspector method
  *
  * @return String - Name of the attribute.
  */

  public String getName() {
    return mName;
  }


  /**
  * Inspector method
  *
  * @return int -  Type of the attribute.
  */

  public int getType() {
    return mType;
  }


  /**
  * Mutator method
  *
  * @param boolean - Readonly
  */

  public void setReadonly(boolean readonly) {
    mReadonly = readonly;
  }


  /**
  * Mutator method
  *
  * @param boolean - PopulateInitially
  */

  public void setPopulateInitially(boolean poplateInitially) {
    mPopulateInitially = poplateInitially;
  }


  /**
  * Inspector method
  *
  * @return boolean - Readonly
  */

  public boolean getReadonly() {
    return mReadonly;
  }


  /**
  * Inspector method
  *
  * @return boolean - poplateInitially
  */

  public boolean getPopulateInitially() {
    return mPopulateInitially;
  }


  /**
  * Mutator method
  *
  * @param String - Physical name
  */

  public void setPhysicalName(String physicalName) {
    mPhysicalName = physicalName;
  }


  /**
  * Inspector method
  *
  * @return String - Physical name
  */

  public String getPhysicalName() {
    return mPhysicalName;
  }


  /**
  * Mutator method for adding one value to the vector.
  * The type of the attribute is not considered.
  *
  * @param String value
  */

  public void setValue(String value) {
    // Values are appended, never replaced; duplicates are kept.
    mValues.add(value);
  }


  /**
  * Inspector method for getting the value Vector. The vector
  * contains Strings only.
  *
  * @return Vector - Values
  */

  public Vector getValues() {
    // Returns the live vector, so changes by the caller alter this model.
    return mValues;
  }


  /**
  * The equals(Object) method compares the names only.
  *
  * @param Object - The object to compare to. Must be a DSAttributeModel object.
  * @return boolean - False if object is not a DSAttributeModel object.
  */
  public boolean equals(Object o) {
    // Equality and hashCode use only the name, so two attributes differing in type or values
    // collide in sets and maps.
    if (!(o instanceof DSAttributeModel))
      return false;
    else {
      DSAttributeModel model = (DSAttributeModel)o;
      return mName.equals(model.getName());
    }
  }


  /**
  * The hashCode of this object is equal to the hashcode of the name.
  *
  * @return int - hashCode, same as hashCode of name.
  */
  public int hashCode() {
    return mName.hashCode();
  }


  /**
  * This method gives you the XML representation of the attribute object.
  *
  * @return The XML representation of the attribute
  */
  public String toXML() {
    return toXML(0);
  }


  /**
  * This method gives you the XML representation of the attribute object,
  * indented with [level] tabs; nested elements get additional tabs.
  *
  * @param level Indentation.
  * @return The XML representation of the attribute.
  */
  public String toXML(int level) {
    StringBuffer result = new StringBuffer();

    for (int i=0; i< level; i++) {
      result.append("\t");
    }

    result.append("<");
    result.append("attribute");
    result.append(" ");
    result.append("name");
    result.append("=\"");
    // Name, values and physical name are encoded so quotes and angle brackets cannot break the
    // markup.
    result.append(XHTMLEncoder.encode(mName));
    result.append("\"");
    if (mPopulateInitially) {
      result.append(" ");
      result.append("populateInitially");
      result.append("=\"true\"");
    }
    if (mReadonly) {
      result.append(" ");
      result.append("readonly");
      result.append("=\"true\"");
    }
    if (mType != TYPE_UNKNOWN) {
      result.append(" ");
      result.append("type");
      result.append("=\"");
      // A type other than the three constants writes an empty type attribute, type="".
      switch (mType) {
        case TYPE_STRING:
        result.append("string");
        break;
        case TYPE_BLOB:
        result.append("blob");
        break;
      }
      result.append("\"");
    }
    if (mTimeLimit!=-1) {
      result.append(" ");
      result.append("cacheTime");
      result.append("=\"");
      result.append(mTimeLimit);
      result.append("\"");
    }
    result.append(">\n");

    // An empty values element is never written; the block is omitted when there are no values.
    if (!(mValues.isEmpty())) {
      for (int i=0; i< level+1; i++) {
        result.append("\t");
      }

      result.append("<");
      result.append("values");
      result.append(">\n");
      for (int j=0; j< mValues.size(); j++)
      {
        // Example: at level 1 the attribute tag gets one tab, values two and each value three.
        for (int i=0; i< level+2; i++) {
          result.append("\t");
        }

        result.append("<");
        result.append("value");
        result.append(">");
        result.append(XHTMLEncoder.encode((String)mValues.elementAt(j)));
        result.append("</");
        result.append("value");
        result.append(">\n");
      }

      for (int i=0; i< level+1; i++) {
        result.append("\t");
      }

      result.append("</");
      result.append("values");
      result.append(">\n");
    }

    if (mPhysicalName != null) {
      for (int i=0; i< level+1; i++) {
        result.append("\t");
      }

      result.append("<");
      result.append("physicalAttribute");
      result.append(" ");
      result.append("name");
      result.append("=\"");
      result.append(XHTMLEncoder.encode(mPhysicalName));
      result.append("\"");
      result.append("/>\n");
    }


    for (int i=0; i< level; i++) {
      result.append("\t");
    }

    result.append("</");
    result.append("attribute");
    result.append(">\n");


    return result.toString();
  }

}
