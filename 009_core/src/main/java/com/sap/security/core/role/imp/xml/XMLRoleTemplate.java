package com.sap.security.core.role.imp.xml;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.IServiceAction;
import com.sap.security.core.role.NoSuchActionException;
import com.sap.security.core.role.imp.RoleTemplate;
import com.sap.security.core.role.imp.Service;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.LocaleString;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A <CODE>XMLRoleTemplate</CODE> is the implementation of the RoleTemplate. All
 * role templates of a service are described in the xml service definition file.
 * <BR><BR>
 * (For further details see the description on file level of the corresponding
 * package)
 */
public class XMLRoleTemplate extends RoleTemplate
    implements XMLDescriptionElement {
    private String name;
    private String accessScope;
    private LocaleString description;
    private Set serviceActionSet;

    public static final String VERSIONSTRING =
        "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/role/imp/xml/XMLRoleTemplate.java#2 $" +
        " from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";
    private static IUMTrace trace = InternalUMFactory.getTrace(VERSIONSTRING);

    // node and attribute names in the service definition XML file
    private static final String DOM_NAME_ATTR = "NAME";
    private static final String DOM_SCOPE_ATTR = "SCOPE";
    private static final String DOM_CLASS_ATTR = "CLASS";
    private static final String DOM_ASSIGNEDACTION_ELEM = "ASSIGNEDACTION";

    /**
     * This constructor initializes a new instance of class
     * <CODE>XMLRoleTemplate</CODE>. The parameters service and xmlElement must 
     * be not null !
     * @param service <CODE>Service</CODE> The service that provides the role
     *     template
     * @param xmlElement <CODE>Element</CODE> The xml element, which describes
     *     the role template and its assigned service actions
     */
    public XMLRoleTemplate(Service service, Element xmlElement)
        throws ServiceInstantiationException {
        super(service);

        name = xmlElement.getAttribute(DOM_NAME_ATTR);

        // DOM returns an empty string for a missing attribute, so this rejects a role template
        // without NAME before anything else is read.
        if ((null == name) || "".equals(name)) {
            throw new ServiceInstantiationException(service,
                "Role template name missing");
        } else {
            accessScope = xmlElement.getAttribute(DOM_SCOPE_ATTR);

            // A missing SCOPE attribute means the template applies to the scope "all".
            if ((null == accessScope) || "".equals(accessScope)) {
                accessScope = "all";
            }

            description = new XMLDescriptionLocaleString(this, xmlElement);

            // read the assigned service actions
            NodeList assignedActionList =
                xmlElement.getElementsByTagName(DOM_ASSIGNEDACTION_ELEM);

            // Presized to the number of ASSIGNEDACTION elements; a duplicate action entry
            // collapses into one set member without an error.
            serviceActionSet = new HashSet(assignedActionList.getLength());

            // getElementsByTagName searches all descendants, not just direct children, so nested
            // ASSIGNEDACTION elements count too.
            for (int i = 0; i < assignedActionList.getLength(); i++) {
                Element assignedActionElem =
                    (Element)assignedActionList.item(i);
                String actionName =
                    assignedActionElem.getAttribute(DOM_NAME_ATTR);

                if ((null == actionName) || "".equals(actionName)) {
                    throw new ServiceInstantiationException(this,
                        "Action name missing");
                } else {
                    try {
                        // Actions are looked up case-insensitively in the owning service, so the
                        // service must have loaded its actions before any role template is built.
                        IServiceAction action =
                            (IServiceAction) getService().getServiceAction(actionName);
                        serviceActionSet.add(action);
                    } catch (NoSuchActionException nsae) {
                        trace.debugT("<init>", nsae);
                        // An unknown action aborts the whole template rather than being skipped,
                        // so one wrong name fails loading of the service.
                        throw new ServiceInstantiationException(this,
                            "Action " + actionName + " not existing");
                    }
                }
            }

            trace.infoT("XMLRoleTemplate(Service,Element)", toString());
        }
    }

    /**
     * This method returns the name of the role template.
     * @return <CODE>String</CODE> The name of the role template
     */
    public String getName() {
        return name;
    }

    /**
     * This method returns all service actions, which are assigned to this
     * role template.
     * @return <CODE>Iterator</CODE> The assigned service actions (elements are
     *     of type IServiceAction)
     */
    public Iterator getServiceActions() {
        return serviceActionSet.iterator();
    }

    /**
     * This method retrieves the description as LocaleString.
     * @return LocaleString The description object.
     */
    public final LocaleString getLocaleString() {
        return description;
    }

    /**
     * This method returns the resource key for this role template
     * for the description localization.
     * @return <CODE>String</CODE> This role template resource key
     */
    public final String getResourceKey() {
        // Same key rule as groups with a different prefix, e.g. "Admin Role" gives
        // "ROLE.Admin_Role".
        return "ROLE." + getName().replace(' ', '_');
    }

    /**
     * This method returns the description of the role template in the specified
     * language.
     * If the description is not specified in the required language the found
     * translated description or in case no translated description is found the
     * name will
     * be returned.
     * @param locale <CODE>Locale</CODE> The requested language
     * @return <CODE>String</CODE> The description in the required language
     */
    public String getDescription(Locale locale) {
        return ((XMLService)getService()).getDescription(this, locale);
    }

    /**
     * This method returns the access scope of the role template.
     * @return <CODE>String</CODE> scope of the role Template
     */
    public String getAccessScope() {
        return accessScope;
    }

    /**
     * This method returns a new instance for the given role template from the
     * given service.
     * If the CLASS attribute describes the class to be used for the new
     * instance, this class is instantiated, otherwise a XMLRoleTemplate class
     * instance is created.
     * @param service <CODE>Service</CODE> The service that provides the role
     *     template
     * @param xmlElement <CODE>Element</CODE> The xml element, which describes
     *     the role template and its assigned service actions
     */
    protected static RoleTemplate getInstance(Service service, Element xmlElement)
        throws ServiceInstantiationException {
        // A CLASS attribute replaces the XML template entirely; the named class is created with
        // its no-argument constructor and receives neither the service nor the element.
        String className = xmlElement.getAttribute(DOM_CLASS_ATTR);

        if ((null != className) && !"".equals(className)) {
            try {
                Class rtClass = Class.forName(className);

                return (RoleTemplate)rtClass.newInstance();
            } catch (Exception e) {
                trace.errorT("getInstance(Service,Element)", e);
                throw new ServiceInstantiationException(className, e);
            }
        }

        return new XMLRoleTemplate(service, xmlElement);
    }
}
