package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.AttributeList;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.imp.XHTMLEncoder;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Class for principal descriptions which are held per Datasource.
 *
 */
public class DSPrincipalModel {

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/630_VAL_REL/src/_core/java/com/sap/security/core/persistence/datasource/imp/DSPrincipalModel.java#1 $ from $DateTime: 2004/03/08 16:48:43 $ ($Change: 14741 $)";

    /**
     * The principal type attribute
     */
    private String mType;

    /**
     * Maps namespace names to namespace models.
     */
    private Hashtable mNameSpaces;

    /**
     * Priority of this principal.
     */
    private int mPriority;

    /**
     * Reference to trace object.
     */
    private static transient IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

    /**
     * Default empty constructor for use as a bean.
     */
    public DSPrincipalModel() {
    }

    /**
     * Constructor which is used to create an instance of principal model.
     *
     * @param type  Used as the <code>type</code> attribute.
     */
    public DSPrincipalModel(String type) throws PersistenceException {

        // The null check keeps equals, hashCode, toString and the XML output from failing; the
        // bean constructor leaves the type and the namespace table null.
        if (type == null) {
            String errorMessage = "Type of principal must not be null!";
            throw new PersistenceException(errorMessage);
        }

        mType = type;
        mPriority = 0;
        // Keys are namespace names and values are DSNameSpaceModel instances.
        mNameSpaces = new Hashtable();
    }

    /**
     * Sets the priority. Values outside 0 to 9 are ignored.
     */
    public void setPriority(int priority) {

        // Only 0 to 9 are accepted; other values are dropped silently and the previous priority
        // stays, for example setPriority(10) leaves it at 0 after construction.
        if (priority > -1 && priority < 10) {
            mPriority = priority;
        }
    }

    /**
     * Returns the priority.
     *
     * @return  Returned value is the priority for the DSPrincipalModel.
     */
    public int getPriority() {

        return mPriority;
    }

    /**
     * Returns the principal type.
     *
     * @return  String which will be returned.
     */
    public String toString() {

        return this.getType();
    }

    /**
     * Returns a Swing tree node for this principal. Builds up the whole tree.
     *
     * @return  DefaultMutableTreeNode with one child node per namespace.
     *
     */
    public DefaultMutableTreeNode toTreeNode() {

        DefaultMutableTreeNode thisNode = new DefaultMutableTreeNode(this);

        if (!mNameSpaces.isEmpty()) {
            Collection c = mNameSpaces.values();
            Iterator it = c.iterator();

            while (it.hasNext()) {
                thisNode.add(((DSNameSpaceModel) it.next()).toTreeNode());
            }

            return thisNode;
        } else {
            return thisNode;
        }
    }

    /**
     * With this Method it will be decided whether this principal asks the responsible namespace
     * for the searched attribute/value pair.
     *
     * @param   nameSpace       Namespace name which will be used
     * @param   attribute       The name of the attribute we are searching for.
     * @param   value           The value of the attribute we are searching for.
     *
     * @return                  <b>Boolean</b> <code>true</code> - if there are no namespaces
     *                          or the namespace is home for searched attribute/value pair.
     *                          An unknown namespace results in <code>false</code>.
     */
    public boolean isHomeFor(String nameSpace, String attribute, Object value) {

        // A principal with no namespaces is a catch-all; with namespaces, an unknown namespace
        // name gives false before any attribute is examined.
        if (mNameSpaces.isEmpty()) {
            return true;
        }

        DSNameSpaceModel dummy = (DSNameSpaceModel) mNameSpaces.get(nameSpace);

        if (dummy != null) {
            return dummy.isHomeFor(attribute, value);
        }

        return false;
    }

    /**
     * Informs whether there are time limited attributes in this principal.
     *
     * @return <b>Boolean</b> - <code>true</code> if there are time limited attributes,
     *                          otherwise <code>false</code>.
     */
    public boolean timeLimitedAttributesPresent() {

        if (mNameSpaces.isEmpty()) {
            return false;
        }

        boolean timeLimitedAttributesPresent = false;
        Enumeration en = mNameSpaces.keys();

        while (en.hasMoreElements() && !timeLimitedAttributesPresent) {
            DSNameSpaceModel nModel = (DSNameSpaceModel) mNameSpaces.get(en.nextElement());
            timeLimitedAttributesPresent = nModel.timeLimitedAttributesPresent() ?
                true : timeLimitedAttributesPresent;
        }

        return timeLimitedAttributesPresent;
    }

    /**
     * Returns the time to live for this attribute.
     *
     * @param nameSpace     Namespace within which the attribute is looked for.
     * @param attribute     Name of the attribute within a specific namespace.
     */
    public int getAttributeCacheTime(String nameSpace, String attribute) {

        // Unlike the other lookups, an empty namespace table is not special-cased here; it simply
        // gives -1 through the failed lookup.
        int cacheTime = -1;

        DSNameSpaceModel dummy = (DSNameSpaceModel) mNameSpaces.get(nameSpace);

        if (dummy != null) {
            return dummy.getAttributeCacheTime(attribute);
        }

        return cacheTime;
    }

    /**
     * Returns whether a attribute is modifiable or not. Gets the namespace and the attribute
     * name as input and returns a boolean (true or false).
     *
     * @param   attribute   Logical attribute name.
     * @param   nameSpace   Namespace.
     *
     * @return              <b>Boolean</b> - <code>true</code> if the logical
     *                          attribute is modifiable, otherwise <code>false</code>.
     */
    public boolean isAttributeModifiable(String nameSpace, String attribute) {

        // Nested wildcard: no namespaces means modifiable, and an empty namespace is again
        // modifiable for every attribute.
        if (mNameSpaces.isEmpty()) {
            return true;
        }

        DSNameSpaceModel dummy = (DSNameSpaceModel) mNameSpaces.get(nameSpace);

        if (dummy != null) {
            return dummy.isAttributeModifiable(attribute);
        }

        return false;
    }

    /**
     * Returns whether this principal is responsible for a namespace/attribute pair.
     *
     * @param   nameSpace   The name of the namespace we are asking for.
     * @param   attribute   The name of the attribute we are asking for.
     *
     * @return              <b>Boolean</b> <code>true</code> - if there are no namespaces
     *                          or the namespace is responsible for the attribute,
     *                          <code>false</code> otherwise.
     */
    public boolean feelsResponsible(String nameSpace, String attribute) {

        if (mNameSpaces.isEmpty()) {
            return true;
        }

        DSNameSpaceModel dummy = (DSNameSpaceModel) mNameSpaces.get(nameSpace);

        if (dummy != null) {
            return dummy.feelsResponsible(attribute);
        }

        return false;
    }

    /**
     * Returns the mapping of the logical attribute name to the physical attribute
     * name. Gets the logical attribute name as input and returns the physical attribute name as output.
     *
     * @param   logicalAttributeName    Logical attribute name.
     * @param   nameSpace               Namespace.
     *
     * @return                          Physical attribute name which will be returned.
     */
    public String getPhysicalAttribute(String nameSpace, String logicalAttributeName) {

        // Unknown namespaces pass the logical name through unchanged rather than failing.
        if (mNameSpaces.isEmpty()) {
            return logicalAttributeName;
        }

        DSNameSpaceModel dummy =
            (DSNameSpaceModel) mNameSpaces.get(nameSpace);

        if (dummy != null) {
            return dummy.getPhysicalAttribute(logicalAttributeName);
        }

        return logicalAttributeName;
    }

    /**
     * Returns all namespace models of this principal.
     *
     * @return  Vector of namespace models, or null if there are none.
     */
    public Vector getResponsibleNameSpaces() {

        // Returns null rather than an empty Vector when there are no namespaces, so callers must
        // check for null; the Vector is a new copy of the models.
        if (mNameSpaces.isEmpty()) {
            return null;
        }

        Collection c = mNameSpaces.values();

        return new Vector(c);
    }

    /**
     * Returns the attributes which are marked to be populated initially.
     *
     * @return  Hashtable with all attributes and the information from which namespace
     *          they must be loaded.
     */
    public Hashtable getPopulateInitially() {

        Hashtable result = new Hashtable();

        if (mNameSpaces.isEmpty()) {
            return result;
        }

        Collection c = mNameSpaces.values();
        Iterator it = c.iterator();

        // Every namespace gets an entry, even one whose Vector is empty because none of its
        // attributes is populated initially.
        while (it.hasNext()) {
            DSNameSpaceModel dummy = (DSNameSpaceModel) it.next();
            Hashtable attribs = dummy.getAttributes();
            Collection c2 = attribs.values();
            Vector smallResult = new Vector();
            Iterator it2 = c2.iterator();

            while (it2.hasNext()) {
                DSAttributeModel dummy2 = null;
                dummy2 = (DSAttributeModel) it2.next();
                if (dummy2.getPopulateInitially()) {
                    smallResult.add(dummy2.getName());
                }
            }

            result.put(dummy.getName(), smallResult);
        }

        return result;
    }

    /**
     * The attributes a principal of this type always carries in this data source: those
     * populated initially, in every namespace of the model.
     *
     * @param principalType the principal type asked for (this model's type)
     * @return the attributes, empty if there are none
     */
    public AttributeList getMandatoryAttributes(String principalType) {
        AttributeList result = new AttributeList();
        Hashtable populate = getPopulateInitially();
        for (Iterator it = populate.keySet().iterator(); it.hasNext();) {
            String nameSpace = (String) it.next();
            Vector attributes = (Vector) populate.get(nameSpace);
            for (int i = 0; i < attributes.size(); i++) {
                result.addAttribute(nameSpace, (String) attributes.get(i), 1);
            }
        }
        return result;
    }

    /**
     * Returns the Hashtable for the namespace and the information with attribute
     * the principal is responsible for.
     *
     * @return  Returns the Hashtable of namespaces which contain a vector of attributes,
     *          empty if there are no namespaces.
     */
    public Hashtable getResponsibleNameSpaceAttributes() {

        Hashtable result = new Hashtable();

        if (mNameSpaces.isEmpty()) {
            return result;
        }

        Collection c = mNameSpaces.values();
        Iterator it = c.iterator();

        while (it.hasNext()) {
            DSNameSpaceModel dummy = (DSNameSpaceModel) it.next();
            Hashtable attribs = dummy.getAttributes();
            // The Vector copies the attribute names at this moment; an empty namespace gives an
            // empty Vector even though it accepts every attribute.
            result.put(dummy.getName(), new Vector(attribs.keySet()));
        }

        return result;
    }

    /**
     * Returns the mapping of the physical attribute name to the logical
     * attribute name. Gets the physical attribute name as input and returns the
     * logical attribute name as output.
     *
     * @param   nameSpace               Namespace.
     * @param   physicalAttributeName   Physical attribute name.
     *
     * @return                          Logical attribute name which will be returned.
     */
    public String getLogicalAttribute(String nameSpace, String physicalAttributeName) {

        if (mNameSpaces.isEmpty()) {
            return physicalAttributeName;
        }

        DSNameSpaceModel dummy =
            (DSNameSpaceModel) mNameSpaces.get(nameSpace);

        if (dummy != null) {
            return dummy.getLogicalAttribute(physicalAttributeName);
        }

        return physicalAttributeName;
    }

    /**
     * Returns the principal type.
     *
     * @return  Returned value is the principal type for the DSPrincipalModel.
     */
    public String getType() {

        return mType;
    }

    /**
     * Returns the xml representation for the type of the principal.
     *
     * @return  Returned value is for known types a converted value, other values are
     *          directly returned.
     */
    public String getTypeForXML() {

         // Known types map as in toXML; unknown types are returned unencoded.
         if (mType.equals("USER")) {
             return "user";
         } else if (mType.equals("GRUP")) {
             return "group";
         } else if (mType.equals("ROLE")) {
             return "role";
         } else if (mType.equals("TEAM")) {
             return "team";
         } else if (mType.equals("UACC")) {
             return "account";
         } else if (mType.equals("COMP")) {
             return "company";
         }

         return mType;
    }

    /**
     * Sets a namespace model for the DSPrincipalModel.
     *
     * @param   nameSpace  DSNamespaceModel which will be set.
     */
    public void setNameSpace(DSNameSpaceModel nameSpace) {

        // Namespaces are keyed by their name, so a later namespace with the same name replaces the
        // earlier one.
        mNameSpaces.put(nameSpace.getName(), nameSpace);
    }

    /**
     * Returns the single namespace model for the DSPrincipalModel.
     *
     * @return  DSNamespaceModel which will be returned.
     */
    public DSNameSpaceModel getNameSpace(String nameSpace) {

        return (DSNameSpaceModel) mNameSpaces.get(nameSpace);
    }

    /**
     * Returns all namespace models for the DSPrincipalModel.
     *
     * @return  Hashtable which will be returned.
     */
    public Hashtable getNameSpaces() {

        // This returns the live table, not a copy.
        return mNameSpaces;
    }

    /**
     * Deletes a namespace model from the DSPrincipalModel.
     *
     * @param   nameSpace  Namespace which will be deleted.
     */
    public void deleteNameSpace(DSNameSpaceModel nameSpace) {

        mNameSpaces.remove(nameSpace.getName());
    }

    /**
     * Sets the principal type for the DSPrincipalModel.
     *
     * @param   type  Principal type which will be set.
     */
    public void setType(String type) throws PersistenceException {

        if (type == null) {
            String errorMessage = "Type of principal must not be null!";
            throw new PersistenceException(errorMessage);
        }

        mType = type;
    }

    /**
     * Returns if two DSPrincipalModels are equal.
     *
     * @param   o  Object which will be compared.
     *
     * @return  Return value is a boolean, true - if both DSPrincipalModels are
     *          equal, otherwise false.
     */
    public boolean equals(Object o) {

        if (!(o instanceof DSPrincipalModel)) {
            return false;
        }

        DSPrincipalModel model = (DSPrincipalModel) o;

        // Equality and hash code depend on the type only; namespaces and priority are ignored, and
        // the priority is not written to XML either.
        return mType.equals(model.getType());
    }

    /**
     * Returns the hashcode for the DSPrincipalModel.
     *
     * @return  Returned Value is the hashcode for the DSPrincipalModel.
     */
    public int hashCode() {

        return mType.hashCode();
    }

    /**
     * The XML method for the DSPrincipalModel without indentation.
     *
     * @return  String which will be returned.
     */
    public String toXML() {

        return this.toXML(0);
    }

    /**
     * The XML method for the DSPrincipalModel with indentation.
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
        result.append("principal");
        result.append(" ");
        result.append("type");
        result.append("=\"");

        // Known four-letter type codes are written as readable names; any other type is
        // XHTML-encoded before it is written.
        if (mType.equals("USER")) {
            result.append("user");
        } else if (mType.equals("GRUP")) {
            result.append("group");
        } else if (mType.equals("ROLE")) {
            result.append("role");
        } else if (mType.equals("TEAM")) {
            result.append("team");
        } else if (mType.equals("UACC")) {
            result.append("account");
        } else if (mType.equals("COMP")) {
            result.append("company");
        } else {
            result.append(XHTMLEncoder.encode(mType));
        }

        result.append("\"");

        if (!mNameSpaces.isEmpty()) {
            result.append(">\n");

            for (int i = 0; i < level + 1; i++) {
                result.append("\t");
            }

            result.append("<");
            result.append("nameSpaces");
            result.append(">\n");

            Collection c = mNameSpaces.values();
            Iterator it = c.iterator();

            while (it.hasNext()) {
                result.append(((DSNameSpaceModel)it.next()).toXML(level + 2));
            }

            for (int i = 0; i < level + 1; i++) {
                result.append("\t");
            }

            result.append("</");
            result.append("nameSpaces");
            result.append(">\n");

            for (int i = 0; i < level; i++) {
                result.append("\t");
            }

            result.append("</");
            result.append("principal");
            result.append(">\n");

        } else {
            result.append(" />\n");
        }

        return result.toString();
    }
}
