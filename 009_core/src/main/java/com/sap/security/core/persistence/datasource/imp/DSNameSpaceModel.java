package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.XHTMLEncoder;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Class for namespace descriptions which are held per NewPrincipal
 * or Datasource.
 *
 */
public class DSNameSpaceModel implements Serializable {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/datasource/imp/DSNameSpaceModel.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";

    /**
     * The namespace name.
     *
     */
    private String mName;

    /**
     * Mapping of attribute name to attribute model.
     *
     */
    private Hashtable mAttributes;

    /**
     * Reference to trace object.
     */
    private static transient IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * Default empty constructor for use as a bean.
     */
    public DSNameSpaceModel()
    {
        mAttributes = new Hashtable();
    }

    /**
     * Constructor which is used to create an instance of namespace model.
     *
     * @param  name  Used as the <code>name</code> attribute.
     */
    public DSNameSpaceModel(String name) throws PersistenceException {

        // The null check keeps equals, hashCode and toString from failing on a null name, but the
        // no-argument bean constructor leaves the name null until it is set.
        if (name == null) {
            String errorMessage = "Name of namespace must not be null!";
            throw new PersistenceException(errorMessage);
        }

        mName = name;
        // Keys are attribute names and values are DSAttributeModel instances; every lookup below
        // casts to DSAttributeModel, so nothing else may be put into this table.
        mAttributes = new Hashtable();
    }

    /**
     * Returns the namespace name enclosed in quotes.
     *
     * @return  String which will be returned.
     */
    public String toString() {

        StringBuffer result = new StringBuffer();
        result.append("\"");
        result.append(this.getName());
        result.append("\"");

        return result.toString();
    }

    /**
     * Returns a Swing tree node for this namespace. Builds up the whole tree.
     *
     * @return  DefaultMutableTreeNode with one child node per attribute.
     *
     */
    public DefaultMutableTreeNode toTreeNode() {

        // The tree node holds this model itself, so the label a tree shows comes from toString,
        // which is the quoted name.
        DefaultMutableTreeNode thisNode = new DefaultMutableTreeNode(this);

        if (!mAttributes.isEmpty()) {
            Collection c = mAttributes.values();
            Iterator it = c.iterator();

            while (it.hasNext()) {
                thisNode.add(((DSAttributeModel)it.next()).toTreeNode());
            }
            return thisNode;
        } else {
            return thisNode;
        }
    }

    /**
     * With this Method it will be decided whether this namespace is responsible
     * for the searched attribute/value pair.
     *
     * @param   attribute       The name of the attribute we are searching for.
     * @param   value           The value of the attribute we are searching for.
     *
     * @return                  <b>Boolean</b> <code>true</code> - if the namespace
     *                          has no attributes or the attribute's values contain
     *                          the searched value, otherwise <code>false</code>.
     */
    public boolean isHomeFor(String attribute, Object value) {

        // A namespace without attributes is treated as a catch-all that accepts any
        // attribute/value pair; once a single attribute is added, only listed attributes can
        // match.
        if (mAttributes.isEmpty()) {
            return true;
        }

        DSAttributeModel dummy = (DSAttributeModel) mAttributes.get(attribute);

        if (dummy != null) {
            // The match uses contains, so it relies on the equals method of the stored values; a
            // value of another type that is otherwise equivalent, such as an Integer compared with
            // a String, does not match.
            return dummy.getValues().contains(value);
        }

        return false;
    }

    /**
     * With this Method it will be decided whether this namespace is
     * responsible for the logical attribute name in question.
     *
     * @param   attribute    Logical attribute name.
     *
     * @return  <b>Boolean</b> <code>true</code> - if the namespace has no
     *                          attributes or contains this logical attribute,
     *                          otherwise <code>false</code>.
     */
    public boolean feelsResponsible(String attribute) {

        // As in isHomeFor, an empty attribute table means responsible for every attribute.
        if (mAttributes.isEmpty()) {
            return true;
        }

        DSAttributeModel dummy = (DSAttributeModel) mAttributes.get(attribute);

        if (dummy != null) {
            return true;
        }

        return false;
    }

    /**
     * Returns the cache time of an DSAttributeModel.
     *
     * @param   attribute   logical attribute name
     *
     * @return              Time limit of the attribute or -1, if the attribute is unknown.
     */
    public int getAttributeCacheTime(String attribute) {

        // Unlike the boolean checks, an empty table gives -1 here (unknown) rather than a wildcard
        // answer, so callers must handle -1 whether the namespace is empty or the attribute is
        // unknown.
        if (mAttributes.isEmpty()) {
            return -1;
        }

        DSAttributeModel dummy = (DSAttributeModel) mAttributes.get(attribute);
        int cacheTime = -1;

        if (dummy != null) {
            return dummy.getTimeLimit();
        }

        return cacheTime;
    }

    /**
     * Returns whether an attribute is modifiable.
     *
     * @param   attribute   logical attribute name
     *
     * @return              <b>Boolean</b> <code>true</code> - if the namespace has no
     *                          attributes or the attribute is not read only,
     *                          otherwise <code>false</code>.
     */
    public boolean isAttributeModifiable(String attribute) {

        // With no attributes, everything counts as modifiable; an attribute not in a non-empty
        // table counts as read only.
        if (mAttributes.isEmpty()) {
            return true;
        }

        DSAttributeModel dummy = (DSAttributeModel) mAttributes.get(attribute);
        boolean modifiable = false;

        if (dummy != null) {
            modifiable = !dummy.getReadonly();
            return modifiable;
        }

        return false;
    }

    /**
     * Informs whether there are time limited attributes in this namespace.
     *
     * @return <b>Boolean</b> - <code>true</code> if there are time limited attributes,
     *                          otherwise <code>false</code>.
     */
    public boolean timeLimitedAttributesPresent() {

        if (mAttributes.isEmpty()) {
            return false;
        }

        boolean timeLimitedAttributesPresent = false;
        Enumeration en = mAttributes.keys();

        // The loop stops at the first time-limited attribute, so the remaining attributes are not
        // examined.
        while (en.hasMoreElements() && !timeLimitedAttributesPresent) {
            DSAttributeModel aModel = (DSAttributeModel) mAttributes.get(en.nextElement());
            timeLimitedAttributesPresent = aModel.isTimeLimited() ? true : timeLimitedAttributesPresent;
        }

        return timeLimitedAttributesPresent;
    }

    /**
     * Returns the mapping of the logical attribute name to the physical
     * attribute name. Gets the logical attribute name as input and returns the
     * physical attribute name as output.
     *
     * @param   logicalAttributeName    Logical attribute name.
     *
     * @return                          Physical attribute name which will be returned.
     */
    public String getPhysicalAttribute(String logicalAttributeName) {

        // The mapping falls back to the logical name when the namespace is empty, the attribute is
        // unknown, or no physical name is set, so this method never returns null for a non-null
        // argument.
        if (mAttributes.isEmpty()) {
            return logicalAttributeName;
        }

        DSAttributeModel dummy =
            (DSAttributeModel) mAttributes.get(logicalAttributeName);

        if (dummy != null) {

            String physicalName = dummy.getPhysicalName();

            if (physicalName != null) {
                return physicalName;
            }

            return logicalAttributeName;
        }

        return logicalAttributeName;
    }

    /**
     * Returns the mapping of the physical attribute name to the logical
     * attribute name. Gets the physical attribute name as input and returns the
     * logical attribute name as output.
     *
     * @param   physicalAttributeName   Physical attribute name.
     *
     * @return                          Logical attribute name which will be returned.
     */
    public String getLogicalAttribute(String physicalAttributeName) {

        if (mAttributes.isEmpty()) {
            return physicalAttributeName;
        }

        // This is a linear reverse lookup over all attributes; if two attributes share a physical
        // name, which one is returned depends on Hashtable iteration order.
        Collection c = mAttributes.values();
        Iterator it = c.iterator();
        DSAttributeModel dummy = null;
        String physicalName = null;

        while (it.hasNext()) {
            dummy = (DSAttributeModel) it.next();
            physicalName = dummy.getPhysicalName();

            if (physicalName != null) {
                /* finds the logical attribute name */
                if (physicalName.equals(physicalAttributeName)) {
                    return dummy.getName();
                }

            }

        }

        // An unmapped physical name is passed back unchanged, mirroring getPhysicalAttribute.
        return physicalAttributeName;
    }

    /**
     * Sets the namespace name for the DSNameSpaceModel.
     *
     * @param   name  Namespace name which will be set.
     */
    public void setName(String name) throws PersistenceException {

        if (name == null) {
            String errorMessage = "Name of namespace must not be null!";
            throw new PersistenceException(errorMessage);
        }

        mName = name;
    }

    /**
     * Returns the namespace name for the DSNameSpaceModel.
     *
     * @return  Returned value is the namespace name for the
     *          DSNameSpaceModel.
     */
    public String getName() {

        return mName;
    }

    /**
     * Sets a namespace attribute for the DSNameSpaceModel.
     *
     * @param   attribute  DSAttributeModel which will be set.
     */
    public void setAttribute(DSAttributeModel attribute) {

        // Attributes are keyed by their own name, so setting an attribute with an existing name
        // replaces the old one.
        mAttributes.put(attribute.getName(), attribute);
    }

    /**
     * Returns the single namespace attribute for the DSNameSpaceModel.
     *
     * @return                      DSAttributeModel which will be returned.
     */
    public DSAttributeModel getAttribute(String attributeName) {

        return (DSAttributeModel) mAttributes.get(attributeName);
    }

    /**
     * Returns all namespace attributes for the DSNameSpaceModel.
     *
     * @return  Hashtable which will be returned.
     */
    public Hashtable getAttributes() {

        // This returns the live table rather than a copy, so changes made by the caller change
        // this model.
        return mAttributes;
    }

    /**
     * Deletes a namespace attribute for the DSNameSpaceModel.
     *
     * @param   attribute  DSAttributeModel which will be deleted.
     */
    public void deleteAttribute(DSAttributeModel attribute) {

        // Removal goes by name only, so any attribute with the same name is removed, even a
        // different instance.
        mAttributes.remove(attribute.getName());
    }

    /**
     * Returns if two DSNameSpaceModels are equal.
     *
     * @param   o  Object which will be compared.
     *
     * @return  Return value is a boolean, true - if both DSNameSpaceModels are
     *          equal, otherwise false.
     */
    public boolean equals(Object o) {

        if (!(o instanceof DSNameSpaceModel)) {
            return false;
        }

        DSNameSpaceModel model = (DSNameSpaceModel) o;

        // Equality and hash code depend on the name only, which must stay unchanged while the
        // model is a key in a hashed collection.
        return mName.equals(model.getName());
    }

    /**
     * Returns the hashcode for the DSNameSpaceModel.
     *
     * @return  Returned Value is the hashcode for the DSNameSpaceModel.
     */
    public int hashCode() {

        return mName.hashCode();
    }

    /**
     * The XML method for the DSNameSpaceModel without indentation.
     *
     * @return  String which will be returned.
     */
    public String toXML() {

        return this.toXML(0);
    }

    /**
     * The XML method for the DSNameSpaceModel with indentation.
     *
     * @param   level   Indentation level which will be used.
     *
     * @return  String which will be returned.
     */
    public String toXML(int level) {

        // Writes a self-closing nameSpace element when there are no attributes; otherwise it nests
        // an attributes element and indents child attributes two levels deeper, so level 0 gives
        // children indented by two tabs.
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < level; i++) {
            result.append("\t");
        }

        result.append("<");
        result.append("nameSpace");
        result.append(" ");
        result.append("name");
        result.append("=\"");
        // The name is XHTML-encoded so quotes and markup characters cannot break the attribute
        // value.
        result.append(XHTMLEncoder.encode(mName));
        result.append("\"");

        if (!mAttributes.isEmpty()) {
            result.append(">\n");

            for (int i = 0; i < level + 1; i++) {
                result.append("\t");
            }

            result.append("<");
            result.append("attributes");
            result.append(">\n");

            Collection c = mAttributes.values();
            Iterator it = c.iterator();

            while (it.hasNext()) {
                result.append(((DSAttributeModel)it.next()).toXML(level + 2));
            }

            for (int i = 0; i < level + 1; i++) {
                result.append("\t");
            }

            result.append("</");
            result.append("attributes");
            result.append(">\n");

            for (int i = 0; i < level; i++) {
                result.append("\t");
            }

            result.append("</");
            result.append("nameSpace");
            result.append(">\n");

        } else {
            result.append(" />\n");
        }

        return result.toString();
    }
}
