package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.UMException;
import com.sap.security.core.persistence.IPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource {

 
    private static IUMTrace trace = null;

    private Hashtable mm_principalPaths = null;

    private Hashtable mm_principalObjectclasses = null;

    private Hashtable mm_principalNamingAttributes = null;

    private Hashtable mm_principalCreationPaths = null;
    
    private Hashtable mm_principalUniqueAttributes = null;


    private boolean mm_userAsUseraccount = false;


    private boolean caseSensitive = false;

    
    /**
     * Builds the private ID part for a principal in one of three ways. It uses the third part of
     * the user ID when user accounts map to users. It uses the configured unique attribute's value
     * when one exists. Otherwise it builds a DN of the form naming=value[,creationPath][,path].
     * The result is lowercased unless caseSensitive is set.
     */
    public String getPrivateIDPart(IPrincipalDatabag princ) throws PersistenceException {

		String logAttr = null;
        String namValue = null;
        String naming = null;
        String obj = null;
        String id = null;

        // determine the type to check if it is a useraccount
        Vector types =	princ.getAttributeValues("com.sap.security.core.usermanagement",
									            "PRINCIPAL_TYPE_ATTRIBUTE");
		// Only the first PRINCIPAL_TYPE_ATTRIBUTE value is used, and it is the key into every
		// per-type table below.
		String _type = (String)types.firstElement();
		
		// A null list means no unique attribute is configured for this type, so the ID is built as
		// a DN instead.
		ArrayList physUniqueAttrList = (ArrayList) mm_principalUniqueAttributes.get(_type);
		
		if (physUniqueAttrList == null)  {
		    if (_type.equals("UACC")) {
				
				if (mm_userAsUseraccount == true) {
					Vector vals = princ.getAttributeValues("com.sap.security.core.usermanagement", "userid");
					String userID = (String)vals.firstElement();
					try {
						// Element 2 of the split user ID becomes the private part; the account ID
						// is derived from the user ID rather than from account attributes.
						String[] partsID = splitPrincipalDatabagID(userID);
						id = partsID[2];
					} catch (PersistenceException ex) {
						StringBuffer sb = new StringBuffer();
						sb.append("Exception when splitting the id ").append(userID);
						sb.append(" Exception ").append(((UMException)ex).getMessage());
						trace.warningT("getPrivateID",sb.toString());
					}
					if (caseSensitive == true) {
						return id;
					} else {
						return id.toLowerCase();
					}
				} else {
					Vector namAttr = (Vector)mm_principalNamingAttributes.get(_type);
					Vector objectclasses = (Vector)mm_principalObjectclasses.get(_type);

					naming = (String) namAttr.firstElement();

					try {
						// With more than one objectclass, the naming attribute is looked up as
						// "firstObjectclass:naming" and then resolved to its physical name.
						if (objectclasses.size() > 1) {
							obj = (String) objectclasses.firstElement();
							logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",obj+":"+naming);					
							logAttr = getRealPhysicalAttribute(logAttr);
						} else {
							logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",naming);
						}
					} catch(PersistenceException pe)	{
						trace.warningT("getPrivateIDPart", 	"error getting logical attribute for " + naming, pe);
					}
					namValue = (String)princ.getAttributeValues("com.sap.security.core.usermanagement",logAttr).firstElement();

					StringBuffer sb = new StringBuffer();

					// The escaping steps run in a fixed order: backslashes first, then DN
					// escaping, then the MSADS handling. Reordering them changes the resulting
					// string.
					namValue = JNDIUtils.escapeBackSlash(namValue);
					namValue = JNDIUtils.escapeDistinguishedName(namValue);
					sb.append(naming).append("=").append(JNDIUtils.specialHandlingMSADS(namValue));
							
					// The creation path comes before the principal path, and empty entries are
					// skipped so no stray comma appears. For example, cn, "Smith", "ou=staff" and
					// "o=org" give "cn=smith,ou=staff,o=org" when not case sensitive.
					if ((mm_principalCreationPaths.get(_type) != null) &&
						(((String)mm_principalCreationPaths.get(_type)).length() > 0)) {
						sb.append(",").append((String)mm_principalCreationPaths.get(_type));
					}
					if ((mm_principalPaths.get(_type) != null) &&
						(((String)mm_principalPaths.get(_type)).length() > 0)) {
						sb.append(",").append((String)mm_principalPaths.get(_type)); 		
					}
					
					if (caseSensitive == true) {
						return sb.toString();
					} else {
						return sb.toString().toLowerCase();
					}	
				}	
		    } else { 
		        // Principal is not a useraccount
		        StringBuffer sb = new StringBuffer();
		        Vector namAttr = (Vector)mm_principalNamingAttributes.get(_type);
		        String fna = (String) namAttr.firstElement();
		        Vector objectclasses = (Vector)mm_principalObjectclasses.get(_type);
		        
				if (objectclasses.size() > 1) {
					obj = (String) objectclasses.firstElement();
					logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",obj+":"+fna);									
					logAttr = getRealPhysicalAttribute(logAttr);
				} else {
					logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",fna);
				}
		        
		        Vector umids = princ.getAttributeValues("com.sap.security.core.usermanagement",logAttr);
		        
		        // If the naming attribute has no value, uniquename supplies the RDN value.
		        if((umids == null) || (umids.size() == 0)) {
		            umids = princ.getAttributeValues("com.sap.security.core.usermanagement","uniquename");
		        }
		        
		        sb.append(fna).append("=");
				
				String escapedIDPart = JNDIUtils.escapeBackSlash((String)umids.firstElement());
				escapedIDPart = JNDIUtils.escapeDistinguishedName(escapedIDPart);
				escapedIDPart = JNDIUtils.specialHandlingMSADS(escapedIDPart);
				sb.append(escapedIDPart);
		        
		        if ((mm_principalCreationPaths.get(_type) != null) &&
		            (((String)mm_principalCreationPaths.get(_type)).length() > 0)) {
		            sb.append(",").append((String)mm_principalCreationPaths.get(_type));
		        }
		        if ((mm_principalPaths.get(_type) != null) &&
		            (((String)mm_principalPaths.get(_type)).length() > 0)) {
		            sb.append(",").append((String)mm_principalPaths.get(_type)); 		
		        }
		        
		        if (caseSensitive == true) {
		            return sb.toString();
		        } else {
		            return sb.toString().toLowerCase();
		        }	
		    }	
		} else { //unique Attribute is configured
			
			// For user accounts mapped to users, the user ID path takes precedence even when a
			// unique attribute is configured.
			if ((_type.equals("UACC") == true) && (mm_userAsUseraccount == true)) {
				Vector vals = princ.getAttributeValues("com.sap.security.core.usermanagement", "userid");
				String userID = (String)vals.firstElement();
				try {
					String[] partsID = splitPrincipalDatabagID(userID);
					id = partsID[2];
				} catch (PersistenceException ex) {
					StringBuffer sb = new StringBuffer();
					sb.append("Exception when splitting the id ").append(userID);
					sb.append(" Exception ").append(((UMException)ex).getMessage());
					trace.warningT("getPrivateID",sb.toString());
				}
				if (caseSensitive == true) {
					return id;
				} else {
					return id.toLowerCase();
				}	
			} else {
				
				// Only the first configured unique attribute is used.
				String physUniqueAttr = (String) physUniqueAttrList.get(0);//the unique attribute is composed out of 1 attribute
		
				Vector objectclasses = (Vector)mm_principalObjectclasses.get(_type);
			
				if (objectclasses.size() > 1) {
					obj = (String) objectclasses.firstElement();
					logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",obj+":"+physUniqueAttr);					
					logAttr = getRealPhysicalAttribute(logAttr);
				} else {
					logAttr = getLogicalAttribute(_type,"com.sap.security.core.usermanagement",physUniqueAttr);
				}
			
				// Creation fails if the unique attribute has no logical mapping or no value in the
				// databag.
				if (logAttr == null) {
					throw new PersistenceException("Unique attribute is configured but during creation no unique attribute is mapped");
				}
			
				Vector vec = princ.getAttributeValues("com.sap.security.core.usermanagement",logAttr);
				if ((vec == null) || (vec.size() == 0)) {
					throw new PersistenceException("Unique attribute is configured but during creation no unique attribute is provided");
				} else {
					if (caseSensitive == true) {
						return (String) vec.firstElement();
					} else {
						return ((String) vec.firstElement()).toLowerCase();
					}	
				}
			}	
		}			
	}
}
