package com.sap.security.core.role.imp.xml;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.role.PermissionData;
import com.sap.security.core.role.imp.Service;
import com.sap.security.core.role.imp.ServiceAction;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.LocaleString;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 *  This class represents a service action defined in an xml configuration file.
 *  The actions are usually qualified by their parent service name
 *  and their own name. Optionally a unique identifier can be given
 *  with the ID attribute.
 *
 */
public class XMLServiceAction extends ServiceAction 
    implements XMLDescriptionElement 
{
   
  /**
  * Name used to call the service action.
  */
  private String name;

  /**
  * Unique ID used to qualify a service action for security reasons.
  * If ID is not defined in the xml element the default unique ID is used.
  */
  String uniqueId; // set by XMLServiceRepository on deployment (ID of the saved Action)

  /**
  * Access scope name 
  */
  private String accessScope;

  /**
  * Description of the service in different languages.
  */
  private LocaleString description;

  /**
   * Data for all permissions assigned to the service action
   */
  private List permissionData = new ArrayList();

  public static final String VERSIONSTRING = 
    "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/" + 
    "com/sap/security/core/role/imp/xml/XMLServiceAction.java#1 $ from " +
    "$DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
  
  private static IUMTrace trace = InternalUMFactory.
                                  getTrace(VERSIONSTRING);

  private static final String DOM_NAME_ATTR = "NAME";
  private static final String DOM_ID_ATTR = "ID";
  private static final String DOM_SCOPE_ATTR = "SCOPE";

  private static final String DOM_PERMISSION_ELEM = "PERMISSION";
  private static final String DOM_CLASS_ATTR = "CLASS";
  private static final String DOM_VALUE_ATTR = "VALUE";

  static Class serviceClass;
                                                                                 
  /**
   * The Service class is resolved once at class load; getInstance looks up a public constructor
   * taking exactly one Service argument.
   */
  private static final Class SERVICEACTION_ARGS[] =
          {serviceClass == null ? serviceClass = classForName("com.sap.security.core.role.imp.Service")
                                : serviceClass};
 
  /**
   * Creates a service action from its xml element.
   */
  private XMLServiceAction( Service service,
    Element xmlElement ) throws ServiceInstantiationException 
  {
    // The parent service must be set before anything else, since getDefaultUniqueID and the
    // description may depend on it.
    super( service );
    
    name = xmlElement.getAttribute( DOM_NAME_ATTR );

    // getAttribute returns an empty string for an absent attribute, so both null and empty are
    // treated as missing.
    if( null == name || "".equals( name )) {
      throw new ServiceInstantiationException( 
        service, "Service action name missing" );
    }

    accessScope = xmlElement.getAttribute( DOM_SCOPE_ATTR );
    if (null == accessScope || "".equals(accessScope)) {
        // An absent or empty SCOPE attribute falls back to "all".
        accessScope = "all";
    }
    
    String optionalId = xmlElement.getAttribute( DOM_ID_ATTR );
    if( null != optionalId && !"".equals( optionalId )) {
      uniqueId = optionalId;
    }
    else {
      // An absent or empty ID attribute falls back to getDefaultUniqueID().
      uniqueId = getDefaultUniqueID();
    }

    description =
      new XMLDescriptionLocaleString( this, xmlElement );

      // getElementsByTagName searches all descendants, so PERMISSION elements nested at any depth
      // are collected in document order.
      NodeList nodeList =
        xmlElement.getElementsByTagName( DOM_PERMISSION_ELEM );
      for( int k=0; k<nodeList.getLength(); ++k ) {
        // A single invalid PERMISSION element aborts construction of the whole action.
        addPermission( (Element)nodeList.item(k) );
      }


    trace.infoT( "XMLServiceAction(Service,Element)",toString());
  }

  /**
   * Returns the name of the role service action.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the access scope of the role service action.
   */
  public String getAccessScope() {
    return accessScope;
  }

  /**
   * Returns the UniqId used to qualify the role service action
   * for security reasons.
   */
  public String getUniqueID() {
    return uniqueId;
  }

    /**
     * Returns the description of the role service action in the given locale.
     *
     *  @param  preferedLocale the locale identifier for translation.
     */
   public String getDescription( Locale preferedLocale ) {
     // This cast assumes every parent service of an XML action is an XMLService; any other Service
     // type fails with ClassCastException.
     return ((XMLService)getService()).getDescription(this,preferedLocale);
   }

  ///////////////////////////////////////////////////////////////////////
  // methods for XMLDescriptionElement (implementation)
  ////////////////////////////////////////////////////////////////////// 

  public final LocaleString getLocaleString() {
    return description;
  }

  public final String getResourceKey() {
    // Spaces become underscores, so the name "change user" gives the key "ACTION.change_user".
    return "ACTION."+(getName().replace(' ','_'));
  }

  public Iterator getPermissions() {
      trace.entering("getPermissions()",
                       new Object[]{this});
    return permissionData.iterator();
  }

  /**
   * Adds the permission data read from the given PERMISSION element.
   */
  private void addPermission( Element element ) 
    throws ServiceInstantiationException 
  {

    String classname = element.getAttribute( DOM_CLASS_ATTR );
    if( null == classname || "".equals( classname )) {
      throw new ServiceInstantiationException( 
        this, "Permission class missing" );
    }

    String name = element.getAttribute( DOM_NAME_ATTR );
    if( null == name || "".equals( name )) {
      throw new ServiceInstantiationException( 
        this, "Permission name missing" );
    }

    // VALUE is optional; if absent it is stored as an empty string.
    String value = element.getAttribute( DOM_VALUE_ATTR );

    permissionData.add( new com.sap.security.core.role.PermissionData(
      classname, name, value ));
  }

  /**
   * Returns an instance for the given service action. If a CLASS attribute
   * is given, that class is instantiated with the service as argument.
   */
  protected static ServiceAction getInstance(
    Service service, Element xmlElement )
    throws ServiceInstantiationException
  {
    // Without a CLASS attribute the action is built from the XML element itself; with one, the
    // element's other attributes and permissions are not read here.
    String className = xmlElement.getAttribute( "CLASS" );

    if( null==className || "".equals( className )) {
      return new XMLServiceAction( service, xmlElement );
    }

    try {
      Class serviceActionClass = Class.forName( className );
      Constructor serviceActionClassConstructor =
        serviceActionClass.getConstructor( SERVICEACTION_ARGS );
      Object[] args = new Object[] { service };
      ServiceAction serviceAction = (ServiceAction)
        serviceActionClassConstructor.newInstance(args);
      return serviceAction;
    }
    catch( Exception ex ) {
        trace.errorT("getInstance(Service,Element)",ex);
      throw new ServiceInstantiationException( className, ex );
    }
  }
  
  static Class classForName(String className) {
      try {
        return Class.forName(className);
      }
      catch (ClassNotFoundException ex) {
        // A missing class is rethrown as an Error, so the failure shows up when the class is
        // loaded instead of being handled by callers.
        throw new NoClassDefFoundError(ex.getMessage());
      }
    }  
}
