package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.XHTMLEncoder;

import java.io.Serializable;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Class for private properties, which are held per Datasource.
 *
 */
public class DSPrivatePropertyModel implements Serializable {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/datasource/imp/DSPrivatePropertyModel.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";

    /**
     * The name of the property, used as the XML element name
     */
    private String mName;

    /**
     * The value belonging to the name
     */
    private String mValue;

    /**
     * Reference to trace object.
     */
    private static transient IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * Constructor which is used to create an instance of private properties with name and value pair.
     *
     * @param  name  Used as the <code>name</code> attribute.
     * @param  value Used as the <code>value</code> attribute.
     */
    public DSPrivatePropertyModel(String name, String value)
        throws PersistenceException {

        // Both fields must be non-null because toXML writes them and equals and hashCode depend on
        // the name.
        if (name == null || value == null) {
            String errorMessage = "Name and value of private property must not be null!";
            throw new PersistenceException(errorMessage);
        }

        mName = name;
        mValue = value;
    }

    /**
     * Returns the name of the property.
     *
     * @return  String which will be returned.
     */
    public String toString() {

        return this.getName();
    }

    /**
     * Returns a Swing tree node for this property with its value as child node.
     *
     * @return  DefaultMutableTreeNode which will be returned.
     *
     */
    public DefaultMutableTreeNode toTreeNode() {

        DefaultMutableTreeNode thisNode = new DefaultMutableTreeNode(this);
        // The value is a separate child node, so a tree shows the name with its value beneath it.
        thisNode.add(new DefaultMutableTreeNode(mValue));

        return thisNode;
    }

    /**
     * Returns if two DSPrivatePropertyModels are equal.
     *
     * @param   o  Object which will be compared.
     *
     * @return  Return value is a boolean, true - if both DSPrivatePropertyModels have
     *          the same name, otherwise false.
     */
    public boolean equals(Object o) {

        if (!(o instanceof DSPrivatePropertyModel)) {
            return false;
        }

        DSPrivatePropertyModel model = (DSPrivatePropertyModel) o;

        // Equality goes by name only, so two properties with the same name and different values
        // are equal.
        return mName.equals(model.getName());
    }

    /**
     * Returns the hashcode for the DSPrivatePropertyModel.
     *
     * @return  Returned Value is the hashcode for the DSPrivatePropertyModel.
     */
    public int hashCode() {

        return mName.hashCode();
    }

    /**
     * Sets the name for the DSPrivatePropertyModel.
     *
     * @param   name  Name which will be set.
     */
    public void setName(String name) throws PersistenceException {

        if (name == null) {
            String errorMessage = "Name of private property must not be null!";
            throw new PersistenceException(errorMessage);
        }

        mName = name;
    }

    /**
     * Sets the value for the DSPrivatePropertyModel.
     *
     * @param   value     Value which will be set.
     * @throws  PersistenceException if the value is null
     */
    public void setValue(String value) throws PersistenceException {

        if (value == null) {
            String errorMessage = "Value of private property must not be null!";
            throw new PersistenceException(errorMessage);
        }

        mValue = value;
    }

    /**
     * Gets the name for the DSPrivatePropertyModel.
     *
     * @return  Return is the name for the DSPrivatePropertyModel.
     */
    public String getName() {

        return mName;
    }

    /**
     * Gets the value for the DSPrivatePropertyModel.
     *
     * @return  Return is the value for the DSPrivatePropertyModel.
     */
    public String getValue() {

        return mValue;
    }

    /**
     * The XML method for the DSPrivatePropertyModel without indentation.
     *
     * @return  String which will be returned.
     */
    public String toXML() {

        return this.toXML(0);
    }

    /**
     * The XML method for the DSPrivatePropertyModel with indentation.
     *
     * @param   level   Indentation level which will be used.
     *
     * @return  String which will be returned.
     */
    public String toXML(int level) {

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < level; i++) {
            result.append("\t");
        }

        result.append("<");
        // The name is used unencoded as the element name, so it must already be a valid XML name;
        // only the value is encoded.
        result.append(mName);
        result.append(">");
        result.append(XHTMLEncoder.encode(mValue));
        result.append("</");
        result.append(mName);
        result.append(">\n");

        return result.toString();
    }
}
