package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.api.ISearchAttribute;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.persistence.imp.SearchCriteria;
import com.sap.security.core.util.IUMTrace;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.naming.Name;
import javax.naming.NameParser;

public class LDAPPersistence extends DataSourceBaseImplementation
                             implements IDataSource {

  private static IUMTrace trace = null;

  private Hashtable mm_principalPaths=null;
  private Hashtable mm_principalObjectclasses=null;
  private Hashtable mm_principalUniqueAttributes=null;
  private int mm_flatUserGroupHierachy;
  private boolean mm_userAsUseraccount=false;
  private String mm_serverType=null;
  private static NameParser _centralNameParser = null;
  private boolean caseSensitive = false;
  private boolean mm_multiDomainEnabled = false;
  private boolean mm_extendedSearchEnabled = false;
  private Hashtable mm_userFilter = null;

  
  
  /**
  *  Strips a leading objectclass prefix ("objectclass:attribute") from a physical attribute name.
  *  @param name the physical attribute, possibly prefixed with an objectclass
  *  @return the physical Attribute
  */
  private String getRealPhysicalAttribute(String name){
      trace.entering("getRealPhysicalAttribute", new Object[]{name});
      // "*null*" marks an attribute with no physical mapping and is returned unchanged so callers
      // can test for it.
      if(name.equals("*null*")){
        
          return name;
      }
    
      // Exactly two tokens means "objectclass:attribute", e.g. "person:cn" gives "cn". One token
      // or more than two leaves the name unchanged. Empty tokens are skipped by StringTokenizer,
      // so ":cn" counts as one token and stays ":cn".
      StringTokenizer tokenizer = new StringTokenizer(name, ":");
      String temp = name;
      if(tokenizer.countTokens() == 2){
          tokenizer.nextToken();
          return tokenizer.nextToken();   
      }
    
      return temp;
  }
  
  /**
  * Searches principals of the criteria's type over all objectclasses configured for that type.
  * @param criteria the search criteria
  * @return the found ids, or null if no search could be done
  */
  private Vector searchWithMultipleObjectClasses(SearchCriteria criteria) throws PersistenceException {
      String mn = "searchWithMultipleObjectClasses";
      if (trace.bePath()) {
          trace.entering("searchWithMultipleObjectClasses", new Object[]{criteria});
      }

      // Runs before the configuration tables below are read in this call.
      reinitialize();
            
      Vector bArrays = null;
      // Starts at -1 so the first certificate gets placeholder {0}; each placeholder number is the
      // position of its bytes in bArrays, and both travel together to the search methods.
      int bCount = -1;

      // whether to do a naming and directory persistence search or not (or only an extended search)
      boolean pleaseSearch = false;
      Vector foundIDs = new Vector();
      Vector foundParentIDs = null;      
      Vector accountUserIDs = null;
      Vector groupMemberIDs = null;
      Vector dnBridgeSearchIDs = null;
      String myDomain = null;
      // paged search
      boolean pagedSearch = false;
      
      String oc, aName, namespace, physAttribute;
      Object aValue;
      
      int j,i;
      
      // the principal type to search for
      String type = criteria.getPrincipalType();
      
      // check if extended search should be done
      pagedSearch = criteria.extendedSearch();
      
      if (trace.beWarning()) {
          trace.warningT(mn,"Paged search is enabled with criteria {0}, extended search is possible {1}",
            new Object[]{criteria, new Boolean(mm_extendedSearchEnabled)});
      }
      
      // get the object classes
      Vector objectclasses = (Vector)mm_principalObjectclasses.get(type);
      // get all the search attributes
      int ccount = criteria.getElementSize();

      StringBuffer _filter = new StringBuffer();
      // for each search attribute:
      // each objectclass is put as an or condition
      for (i=0;i<ccount;i++) {
          ISearchAttribute sElement = criteria.getAttribute(i);
          
          namespace = sElement.getAttributeNameSpace();
          aName = sElement.getAttributeName();

          aValue = sElement.getAttributeValue();
          
          // let´s respect the operator
          int op = sElement.getOperator();
          
          // if the attribute is not responsible just ignore it
          if (feelsResponsible(type,namespace,aName)) {
              
            // the conditions for this attribute, one per objectclass, combined with or
            StringBuffer _filterToAdd = new StringBuffer();
            for (j = 0; j < objectclasses.size(); j++) {
                oc = (String) objectclasses.elementAt(j);
                // the search attribute is mapped to a physical attribute for each object class
                
                if (trace.beInfo()) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("now processing ").append(namespace).append("/").append(aName).append(" for objectclass ");
                    sb.append(oc);
                  trace.infoT(mn,sb.toString());
                }
                
                
                // The mapping key is "objectclass:attribute", so the same logical attribute may
                // map to different physical attributes per objectclass.
                physAttribute = getPhysicalAttribute(type,namespace,new StringBuffer().append(oc).append(":").append(aName).toString());
                
                physAttribute = getRealPhysicalAttribute(physAttribute);
                
                boolean alreadyProcessed = false;
                
                // search for groups having a specific member
                if (aName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && namespace.equals("com.sap.security.core.usermanagement.relation") && type.equals("GRUP")) {
                    if (trace.beInfo()) {
                      trace.infoT(mn,new StringBuffer().append("search for a group with a specific member :").append(aValue).toString());
                    }
                    // Index 0 is used as the principal type, index 1 is compared with this
                    // datasource's id and index 2 is the unique part of the id.
                    String [] member = splitPrincipalDatabagID((String)aValue);
                    //if this is a member from this datasource
                        if(member[1].equals(getId())){
                            //get the parent member ships
                              if (groupMemberIDs == null) {
                                  // Created as soon as the member is on this datasource, even if
                                  // no parent is found later. A non-null list keeps the result
                                  // from becoming null and is mixed into it.
                                  groupMemberIDs = new Vector();
                              }
                              
                            Vector _testobjectclasses = (Vector)mm_principalObjectclasses.get(member[0]);
                            
                            //means it is null then assume it is not existing on this datasource
                            if(_testobjectclasses != null){
                                
                                //lets check if we have multi object classes and not using a group then
                                //take the correct one
                                
                                String testobjc = "";
                                //if we have something then add the real one
                                if(_testobjectclasses.size() > 1 && !member[0].equalsIgnoreCase("GRUP") ){
                                    
                                    // A member type with several objectclasses, other than a
                                    // group, needs its own objectclass in the key. This gives
                                    // "groupOC:memberOC:PRINCIPAL_RELATION_PARENT_ATTRIBUTE"
                                    // instead of "groupOC:PRINCIPAL_RELATION_PARENT_ATTRIBUTE".
                                    testobjc = new StringBuffer().append(getObjectclass(member[0],member[2])).append(":").toString();
                                    
                                }
                                StringBuffer parentmemberattribute = new StringBuffer();
                                parentmemberattribute.append(oc).append(":").append(testobjc);
                                    
                                parentmemberattribute.append("PRINCIPAL_RELATION_PARENT_ATTRIBUTE");
                                
                                //if the member type has a parent membership attribute, read the parents of the member
                                if(!getPhysicalAttribute(member[0],"com.sap.security.core.usermanagement.relation",parentmemberattribute.toString()).equals("*null*") && member[1].equals(getId())){
                                    // Marks the member criterion as handled by reading the
                                    // member's parents, so it does not also become a filter term
                                    // below.
                                    alreadyProcessed = true;
                                    Vector _found = readParentsOfPrincipal(member,(String)aValue,type,oc);
                                    // add the ids to the search result for the group
                                    if (_found != null) {
                                        if (groupMemberIDs == null) {
                                            groupMemberIDs = (Vector)_found.clone();
                                        } else {
                                            groupMemberIDs.addAll(_found);
                                        }
                                    }
                                }
                            } else {
                                // A member type with no configured objectclasses cannot exist
                                // here, so the criterion yields neither a term nor a lookup.
                                alreadyProcessed = true;
                            }
                        } else {
                            //it is not on this datasource
                            alreadyProcessed = true;
                            if (trace.beInfo()) {
                                trace.infoT(mn,new StringBuffer().append("id ").append(member[2]).append(" is not on this datasource ").append(getId()).toString());
                              }                            
                        }
                } 
                // Criteria handled by the member lookup above skip filter building for this
                // objectclass.
                if (alreadyProcessed == false) {
                    if (aValue instanceof java.lang.String) {
                        String value = (String) aValue;
                        if (physAttribute.equals("*null*") == false) {
                              switch(op){
                                //equals comparison
                                case 0:{
                                 // Member ids are resolved to the member's DN or unique attribute
                                 // value before going into the filter, because the raw id is not
                                 // what the directory stores.
                                 if (aName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE")) {
                                     // search for specific members: put the member's dn or unique id directly into the filter,
                                     // if the member is on this datasource and the case is right
                                     String [] iDParts = splitPrincipalDatabagID(value);
                                     if(iDParts[1].equals(getId())){
                                         // Without case sensitivity only lower-case ids can match,
                                         // so a mixed-case id produces no term and so matches
                                         // nothing here.
                                         if(caseSensitive || (iDParts[2].equals(iDParts[2].toLowerCase()))){ 
                                           String[] IDParts = splitPrincipalDatabagID(value);
                                           String testValue = IDParts[2];
                                           //is some id magic for it? 
                                           ArrayList uniAttr = (ArrayList)mm_principalUniqueAttributes.get(IDParts[0]);
                                           //ahh yes
                                           if(uniAttr != null ){
                                               //get the related dn
                                               testValue = getDNfromID(uniAttr,testValue,IDParts[0]);
                                           }
                                            // Null when no entry carries the unique id; the
                                            // criterion then adds no term.
                                            if(testValue != null){
                                              //so proceed
                                                testValue = JNDIUtils.escForSearchFilter(testValue);
                                                testValue = JNDIUtils.unescapeSlash(testValue);
                                                testValue = escapeWildCards(testValue);
                                                _filterToAdd.append("(").append(physAttribute).append("=");
                                                _filterToAdd.append(testValue).append(")");
                                               
                                            }
                                         }
                                     }
                                 } else if (mm_multiDomainEnabled && aName.equals("j_user") && value.indexOf("\\")!=-1) {
                                     // multi domain is enabled and it is a j_user search
                                     String domain = value.substring(0,value.indexOf("\\"));
                                     String _logonid = value.substring(value.indexOf("\\")+1,value.length());
                                     if (isDomainAllowed(domain)) {
                                         _logonid = JNDIUtils.escapeAttributeValue(_logonid);
                                         _logonid = JNDIUtils.escForSearchFilter(_logonid);
                                         _logonid = escapeWildCards(_logonid);
                                         String changedPhysicalAttribute = getPhysicalAttribute("UACC","com.sap.security.core.usermanagement","domain_j_user");
                                         changedPhysicalAttribute = getRealPhysicalAttribute(changedPhysicalAttribute);
                                         _filter.append("(").append(changedPhysicalAttribute).append("=");
                                         _filter.append(_logonid).append(")");
                                         // Only the first allowed domain is kept and passed on to
                                         // the search.
                                         if (myDomain == null) {
                                             myDomain = domain;
                                         }
                                         pleaseSearch = true;
                                     }
                                 } else if ((!aName.equals("PRINCIPAL_CREATION_DATE") && !aName.equals("PRINCIPAL_MODIFY_DATE")) || !namespace.equals("com.sap.security.core.usermanagement")) {
                                     value = JNDIUtils.escapeAttributeValue(value);
                                     value = JNDIUtils.escForSearchFilter(value);
                                           value = escapeWildCards(value);
                                           _filterToAdd.append("(").append(physAttribute).append("=");
                                           _filterToAdd.append(value).append(")");
                                 } else {
                                     // if it is the creation date or modify date add a specific format for the date
                                     value = JNDIUtils.convertMillisToUTC(value,mm_serverType);
                                     _filterToAdd.append("(").append(physAttribute).append("=");
                                     _filterToAdd.append(value).append(")");
                                 }                 
                                 break;
                                }
                                //contains comparison
                                case 1:{
                                    // Unlike the equals case, escapeWildCards is not applied to
                                    // the value here.
                                    _filterToAdd.append("(").append(physAttribute).append("=");
                                value = JNDIUtils.escapeAttributeValue(value);
                                value = JNDIUtils.escForSearchFilter(value);
                                    _filterToAdd.append(value).append(")");
                                 break;
                                }
                                //greater or equal operator
                                case 2:{
                                if ((!aName.equals("PRINCIPAL_CREATION_DATE") && !aName.equals("PRINCIPAL_MODIFY_DATE")) || !namespace.equals("com.sap.security.core.usermanagement")) {
                                    value = JNDIUtils.escapeAttributeValue(value);
                                    value = JNDIUtils.escForSearchFilter(value);
                                    } else {
                                          value = JNDIUtils.convertMillisToUTC(value,mm_serverType);
                                    }
                                    _filterToAdd.append("(").append(physAttribute).append(">=");
                                    _filterToAdd.append(value).append(")");
                                 break;
                                }
                                //less or equal operator
                                case 3:{
                                 if ((!aName.equals("PRINCIPAL_CREATION_DATE") && !aName.equals("PRINCIPAL_MODIFY_DATE")) || !namespace.equals("com.sap.security.core.usermanagement")) {
                                        value = JNDIUtils.escapeAttributeValue(value);
                                        value = JNDIUtils.escForSearchFilter(value);
                                        } else {
                                            value = JNDIUtils.convertMillisToUTC(value,mm_serverType);
                                        }
                                        _filterToAdd.append("(").append(physAttribute).append("<=");
                                        _filterToAdd.append(value).append(")");                 
                                 break;
                               } 
                               // other operators are not supported
                               default:{
                                   // An unsupported operator adds no term for this objectclass;
                                   // the rest of the criteria still apply.
                                   if (trace.beWarning()) {
                                     trace.warningT(mn,new StringBuffer().append("unsupported search operator (ignoring) ").append(op).toString());
                                   }                            
                               }
                               }
                        }
                        else {                            
                            // user accounts managed as users: the account id is derived from the user id
                            if (type.equals("UACC") && aName.equals("userid") && mm_userAsUseraccount == true) {
                                // Reached when the attribute has no physical mapping for this
                                // objectclass. In that case the criterion can only be answered by
                                // the lookups below, never by a filter term.
                                if (accountUserIDs == null) {
                                    accountUserIDs = new Vector();
                                }
                                String user = (String)sElement.getAttributeValue();
                                String[] IDParts = splitPrincipalDatabagID(user);
                                String uniqueName = IDParts[2];
                                //if the user is on this datasource and case sensitive is on or the user id is in lower case
                                if((IDParts[1].equals(getId()))
                                    &&(caseSensitive || (uniqueName.equals(uniqueName.toLowerCase())))
                                  ){
                                    // The account id is built from the user id, e.g. user part
                                    // "jdoe" on this datasource gives "UACC.<datasource id>.jdoe",
                                    // lower-cased unless case sensitive.
                                    StringBuffer sb = new StringBuffer();
                                      sb.append("UACC").append(".");
                                      sb.append(IDParts[1]).append(".");
                                      if(caseSensitive){
                                        sb.append(IDParts[2]);
                                      } else {
                                          sb.append(IDParts[2].toLowerCase());
                                      }
                                      if (accountUserIDs == null) {
                                          accountUserIDs = new Vector();
                                      }
                                      // The same user is seen once per objectclass, so duplicates
                                      // are skipped.
                                      if (accountUserIDs.contains(sb.toString()) == false) {
                                          accountUserIDs.add(sb.toString());
                                      } else if (trace.beInfo()) {
                                          trace.infoT(mn,"account already found");
                                      }
                                } else if (trace.beInfo()) {
                                    trace.infoT(mn,new StringBuffer().append("this user account is not on datasouce ").append(getId()).append(" or the id is not lower case ").append(uniqueName).toString());                        
                                }
                                // for nested groups in ldap get the indirect members, if hierarchies are enabled
                            } else if (aName.equals("PRINCIPAL_RELATION_MEMBER_ATTRIBUTE") && type.equals("GRUP") && mm_flatUserGroupHierachy != 0 && op==0 && (caseSensitive || (splitPrincipalDatabagID((String)value)[2].equals(splitPrincipalDatabagID((String)value)[2].toLowerCase())))) {
                                
                                // check which parents the given id has to know which groups are searched
                                    if (foundParentIDs == null) {
                                        // Only equals searches on group members with a usable case
                                        // reach here. The parent group is found by walking up the
                                        // member's DN instead of by a filter.
                                        foundParentIDs = new Vector();
                                    }
                                    String _value = (String)value;                                    
                                    String _internalDN = splitPrincipalDatabagID(_value)[2];
                                    String _datasourceID = splitPrincipalDatabagID(_value)[1];
                                    String _type = splitPrincipalDatabagID(_value)[0]; 
                                    String _path = (String)mm_principalPaths.get(type);
                                    ArrayList uniAttr = (ArrayList)mm_principalUniqueAttributes.get(_type); 
                                    if (uniAttr != null ) {
                                         _internalDN = getDNfromID(uniAttr, _internalDN, _type);
                                    }
                                    // if the internal dn is only the path or is shorter than the path, no search has to be done,
                                    // as nothing will be found.
                                    if (_internalDN != null && !_path.equalsIgnoreCase(_internalDN) && _path.length() < _internalDN.length()) {
                                        Name newDN = null;

                                      // cut off one part of the DN to have the parent group id
                                        String DNtoCheck = null;
                                        try {
                                            if (getId().equals(_datasourceID)) {
                                                newDN = _centralNameParser.parse(_internalDN);
                                                // Drops one component of the parsed name to get the
                                                // enclosing entry. The loop below repeats this until
                                                // a local group is found or the name is empty, so it
                                                // always ends.
                                                newDN = newDN.getPrefix(newDN.size() - 1);
                                                DNtoCheck = newDN.toString();
                                                if (DNtoCheck != null) {
                                                    // now follow up the dn until a local group is reached
                                                    while (!checkGroupLocal(DNtoCheck) && DNtoCheck.length()>0) {
                                                        newDN = _centralNameParser.parse(DNtoCheck);
                                                        newDN = newDN.getPrefix(newDN.size() - 1);
                                                        DNtoCheck = newDN.toString();
                                                    }                                       
                                          // if it is a group then add it, if not - no group can be found for search
                                                    if (checkGroupLocal(DNtoCheck) && DNtoCheck.length() > 0) {
                                                          ArrayList _groupUniAttr = (ArrayList)mm_principalUniqueAttributes.get("GRUP");
                                                          if (_groupUniAttr != null ) {
                                                              // With unique attributes configured for groups, the
                                                              // DN is turned back into that id; null means none
                                                              // was found and nothing is added.
                                                              DNtoCheck = getIDFromDN(DNtoCheck,"GRUP");
                                                          }
                                                          if (DNtoCheck != null) {
                                                              foundParentIDs.add(getUMID(type,DNtoCheck));
                                                          }
                                                    }
                                                }
                                            }
                                        } catch(Exception ne) {
                                            if (trace.beWarning()) {
                                                trace.warningT(mn,"Exception when trying to parse dn "+DNtoCheck+": "+ne.getMessage());
                                            }
                                        }
                                    }
                            } else if (aName.equals("dn") && namespace.equals("com.sap.security.core.bridge") && type.equals("GRUP")) {
                                if (dnBridgeSearchIDs == null) {
                                    dnBridgeSearchIDs = new Vector();
                                }
                                String _value = (String)value;
                                //check if it is local or not
                                if(checkGroupLocal(_value)){
                                    
                                    dnBridgeSearchIDs.add(getUMID(type,_value));
                                }
                            }
                        }
                    } else if (type.equals("UACC") && ((namespace.equals("com.sap.security.core.usermanagement") && (aName.equals("javax.servlet.request.X509Certificate"))) && (physAttribute.equals("*null*") == false))) {
                        // search by the encoded certificate, passed as a filter argument
                        X509Certificate cert = (X509Certificate) aValue;
                        try {
                              byte[] _value = cert.getEncoded();
                              if (bArrays == null) {
                                  bArrays = new Vector();
                              }
                              bArrays.add(_value);
                              bCount++;
                        _filter.append("(").append(physAttribute).append("=");
                            // The certificate goes in as a numbered filter argument instead of
                            // text, e.g. "(attr={0})" for the first certificate and "(attr={1})"
                            // for the second. It goes straight into _filter, outside the
                            // objectclass alternatives.
                            _filter.append("{").append(bCount).append("})");
                            pleaseSearch = true;
                        } catch (CertificateEncodingException certex) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("error getting byte[] from certificate");
                            sb.append(", could not search for the useraccount. Exception: ").append(certex.getMessage());
                            trace.errorT(mn,sb.toString());
                            trace.logErrorT("DataSource {0}: error getting byte[] from certificate, could not search for the useraccount",new Object[]{this.getId()});
                        }
                    }
                }
                }
                // add the or condition over the objectclasses if a filter was created
                if (_filterToAdd.length() > 0) {
                    // Joins the terms built for this attribute over all objectclasses, e.g.
                    // "(|(cn=a)(commonName=a))". If no objectclass produced a term, the attribute
                    // adds nothing to the filter.
                    _filter.append("(|").append(_filterToAdd.toString()).append(")");
                }
              }          
          }
      
      // finally generate the search with the stuff contained in the filter
      // the filter sFilter consists of the objectclass that we want to search, and the filter as created above
      StringBuffer sFilter = new StringBuffer();
      if (_filter.length() > 0) {    
          // exclude the entries matching the configured user filter
          if ((type.equals("USER") || type.equals("UACC")) && (mm_userFilter != null)) {
              // Excludes every configured value, e.g. key "a" with values "x" and "y" gives
              // "(!(|(a=x)(a=y)))". This is combined as "(&filter(!(|...)))" with the terms built
              // above.
              StringBuffer userfilter = new StringBuffer("(!(|");              
              Enumeration filterKeys = mm_userFilter.keys();
              while (filterKeys.hasMoreElements()) {
                  String key = (String) filterKeys.nextElement();
                  Vector values = (Vector) mm_userFilter.get(key);
                  for (int a = 0; a < values.size(); a++) {
                      userfilter.append("(").append(key).append("=");
                      userfilter.append(values.elementAt(a)).append(")");
                  }
              }
              userfilter.append("))");              
              String cFilter = _filter.toString();
              _filter = new StringBuffer();
              _filter.append("(&").append(cFilter).append(userfilter.toString()).append(")");              
          }
          StringBuffer ocFilter = new StringBuffer();
          ocFilter.append("(|");
          for (i = 0; i < objectclasses.size(); i++) {
              ocFilter.append("(objectclass=");
              ocFilter.append(objectclasses.elementAt(i)).append(")");
          }
          ocFilter.append(")");        
          // Final form is "(&(|(objectclass=oc1)(objectclass=oc2))(&terms))", or "(|terms)" in OR
          // mode, so only entries of a configured objectclass can match.
          sFilter.append("(&").append(ocFilter);
          if (criteria.isOrMode() == true) {
                sFilter.append("(|").append(_filter).append(")");
          } else {
              sFilter.append("(&").append(_filter).append(")");
          }
          sFilter.append(")");
          
      }

      // Not empty exactly when _filter had terms, since sFilter is only built from _filter.
      if (sFilter.length() > 0) {
          pleaseSearch = true; 
          // start the filter on the specified base
          String base = "";
          if (trace.beInfo()) {
              StringBuffer sb = new StringBuffer();
              sb.append("Searching on ").append(getId()).append(" with ").append(sFilter.toString());
              sb.append(" for type ").append(type);
              trace.infoT(mn,sb.toString());
          }          

          Vector retAttr = new Vector();
          String physAttr = null;
          // Accounts managed as users need the user description attribute of every objectclass
          // returned; objectclasses without that mapping are skipped.
          if (type.equals("UACC") && mm_userAsUseraccount == true) {
              // if it is a useraccount search and uacc is managed as user, all description attributes must be received
              for (int b = 0; b < objectclasses.size(); b++) {
                  physAttr = getPhysicalAttribute("USER","com.sap.security.core.usermanagement",new StringBuffer().append(objectclasses.elementAt(b)).append(":").append("description").toString());            
                physAttr = getRealPhysicalAttribute(physAttr);              
                  if (physAttr.equals("*null*") == false) {
                      retAttr.add(physAttr);
                  }            
              }
          }

          // The unique attributes are returned too, so the search can build ids from them instead
          // of from the DN.
          ArrayList uniAttr = (ArrayList)mm_principalUniqueAttributes.get(type);
          if (uniAttr != null)  {
              int size = uniAttr.size();
              for (int b = 0; b < size; b++) {
                  retAttr.add(uniAttr.get(b));
              }            
          }
          // Objectclass is always requested, together with the attributes above.
          retAttr.add("objectclass");
          String[] returningAttributes = new String[retAttr.size()];
          for (int b = 0; b < retAttr.size(); b++) {            
              returningAttributes[b] = (String)retAttr.elementAt(b);
          }
          // The paged path is taken only if the criteria ask for it and the datasource allows
          // extended search; otherwise all results are read.
          if (pagedSearch && mm_extendedSearchEnabled) {          
              // now perform an extended search to get only a given number of search results
              foundIDs = performExtendedMultiSearch(type,criteria,returningAttributes,sFilter.toString(),base,myDomain,bCount,bArrays,objectclasses,uniAttr);
          } else {
              // or do a simple search for all search results. both methods return the found ids for those objects that match the filter.
              foundIDs = performSimpleMultiSearch(type,criteria,returningAttributes,sFilter.toString(),base,myDomain,bCount,bArrays,objectclasses,uniAttr);          
          }
      } else if(trace.beInfo()){
          trace.infoT(mn,"no search done on ldap server, as no criteria is matching");
      }
      // now add the group member ids if any        
      if (groupMemberIDs != null) {
          //mix with the search result
          foundIDs = mixupResults(foundIDs,groupMemberIDs,true,pleaseSearch);
      }
      // now add the parent ids if any
      if (foundParentIDs != null) {
          //mix with search results
        foundIDs = mixupResults(foundIDs,foundParentIDs,true,pleaseSearch);
      }
      // and add the useraccounts found from above
      if (accountUserIDs  != null) {
          //mix with search results
          foundIDs = mixupResults(foundIDs,accountUserIDs,true,pleaseSearch);          
      }
      // and add the bridge search if it did something
      if (dnBridgeSearchIDs != null) {
          foundIDs = mixupResults(foundIDs, dnBridgeSearchIDs, true, pleaseSearch);
      }
      
      // without a directory search and without any of the lookups above there is no result
      if(pleaseSearch || (groupMemberIDs != null) || (foundParentIDs != null) || (accountUserIDs != null) || (dnBridgeSearchIDs != null)){
      }
      else {
          // Null, not an empty vector, tells the caller that no search could be done at all. A
          // search that ran but found nothing still returns an empty vector.
          foundIDs = null;
      }
      
      // trace the results
      if ((foundIDs != null) && trace.beInfo()) {
          StringBuffer sb = new StringBuffer();
          for (i=0; i<foundIDs.size(); i++) {
              sb.append(new StringBuffer().append(foundIDs.elementAt(i)).append(" -- ").toString());
          }
          trace.infoT(mn,new StringBuffer().append("search results for ").append(criteria.toString()).append(" results : ").append(sb.toString()).toString());
      } 
      // cache all search results to minimize future digs to databases
      if (foundIDs != null) {
          // Only real results are cached; the null "no search" answer is not.
          putResultsIntoCache(foundIDs);
      }
      return foundIDs;
  }  
}
