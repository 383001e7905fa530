/**
 * Qualifies this package's XML elements with the urn:scim:schemas:core:1.0 namespace.
 */
@XmlSchema(namespace = "urn:scim:schemas:core:1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.sap.security.scim.lib.types;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
