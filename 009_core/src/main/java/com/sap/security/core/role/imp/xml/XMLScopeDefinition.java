package com.sap.security.core.role.imp.xml;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IGroupDefinition;
import com.sap.security.core.role.imp.ScopeDefinition;
import com.sap.security.core.role.imp.Service;
import com.sap.security.core.util.IUMTrace;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A <CODE>XMLScopeDefinition</CODE> describes a scope definition with a unique name
 * and its assigned groups. The scopes are used to implement an organisational
 * hierarchy of users for the access rights. A user that is assigned to a scope
 * defined in its role is allowed to read or edit (depending on the action)
 * the information of all users which are direct or indirect assigned to
 * this or its subscopes.
 * <BR><BR>
 * (For further details see the description on file level of the corresponding
 * package)
 */
public class XMLScopeDefinition extends ScopeDefinition {
    private String name;

    // lower-cased names of the groups assigned to this scope
    private Set groupNames;

    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/xml/XMLScopeDefinition.java#2 $" +
        " from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";
    private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    // node and attribute names in the service definition XML file
    private static final String DOM_NAME_ATTR = "NAME";
    private static final String DOM_ASSIGNEDGROUP_ELEM = "ASSIGNEDGROUP";

    /**
     * This constructor initializes a new instance of class
     * <CODE>XMLScopeDefinition</CODE>.
     * The parameters service and xmlElement must not be null !
     * @param service  <CODE>Service</CODE> The service that defines the scope
     *     definition
     * @param xmlElement <CODE>Element</CODE> The xml element, which describes
     *     the scope definition and its assigned groups
     */
    public XMLScopeDefinition(Service service, Element xmlElement)
        throws ServiceInstantiationException {
        // No service is passed to a superclass here, unlike groups and role templates; the service
        // is used only for the error message.
        name = xmlElement.getAttribute(DOM_NAME_ATTR);

        if ((null == name) || "".equals(name)) {
            throw new ServiceInstantiationException(service,
                "Scope name missing");
        } else {
            NodeList nodeList =
                xmlElement.getElementsByTagName(DOM_ASSIGNEDGROUP_ELEM);

            // Holds lower-cased names so that lookups in impliesGroup ignore case.
            groupNames = new HashSet();

            for (int i = 0; i < nodeList.getLength(); i++) {
                Element groupNameElement = (Element)nodeList.item(i);

                String groupName = groupNameElement.getAttribute(DOM_NAME_ATTR);

                // An ASSIGNEDGROUP without a NAME fails the whole scope, while a repeated name
                // only produces a warning.
                if ((null == groupName) || "".equals(groupName)) {
                    throw new ServiceInstantiationException(this,
                        "Assigned group name missing");
                } else if (!groupNames.add(groupName.toLowerCase())) {
                    trace.warningT("XMLScopeDefinition(Service,Element)",
                        "Group already assigned", new Object[] { this, groupName });
                }
            }

            trace.infoT("XMLScopeDefinition(Service,Element)", toString());
        }
    }

    /**
     * This method returns the name of the scope definition.
     * @return <CODE>String</CODE> The name of the scope definition
     */
    public String getName() {
        return name;
    }

    /**
     * This method returns true, if the given group is assigned to the scope
     * definition.
     * @param group <CODE>IGroupDefinition</CODE> The implied group
     * @return <CODE>boolean</CODE> If <CODE>implies(IGroupDefinition)</CODE>
     *     returns true, then the implied group is assigned to the scope
     *     definition, otherwise false.
     */
    public boolean impliesGroup(IGroupDefinition group) {
        trace.entering("impliesGroup(IGroupDefinition)", new Object[] { this, group });

        // A null group is not implied; any other group needs a non-null name, or toLowerCase
        // throws.
        if (null == group) {
            return false;
        } else {
            // Matching is by lower-cased name only, so a group of another service with the same
            // name also matches.
            return groupNames.contains(group.getName().toLowerCase());
        }
    }

    /**
     * This method prints the name and all assigned groups to stdout.
     */
    public void print() {
        System.out.println("ScopeDefinition: " + getName());

        Iterator iter = groupNames.iterator();

        // The heading and line break are printed only when at least one group is assigned.
        if (iter.hasNext()) {
            System.out.print("  assigned groups:");

            while (iter.hasNext()) {
                System.out.print(" " + iter.next());
            }

            System.out.println();
        }
    }
}
