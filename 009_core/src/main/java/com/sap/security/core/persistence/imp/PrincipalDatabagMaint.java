package com.sap.security.core.persistence.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.core.persistence.IInternalPrincipalDatabagMaint;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.IPrincipalDatabagMaint;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is responsible for handling operations with the internal SAP-data storage.
 * It enables adding, updating and deleting SAP-data entries.
 *
 */
public class PrincipalDatabagMaint extends PrincipalDatabag implements IPrincipalDatabagMaint, IInternalPrincipalDatabagMaint {

    static final long serialVersionUID = -9100869698326275298L;

    public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/imp/PrincipalDatabagMaint.java#3 $ from $DateTime: 2011/12/07 12:47:15 $ ($Change: 26375 $)";

    /**
     * Describes the data maintained for an object runtime databag.
     */
    protected static final String
        SERIALIZE_CLASS_TAG = "{IPrincipalDatabagMaint}";


    /**
     * Contains all added data without set or deleted data.
     */
    protected IPersistenceMap additionalData;

    /**
     * Contains all removed data without set or added data.
     */
    protected IPersistenceMap removedData;

    /**
     * Contains all set data without added or removed data.
     */
    protected IPersistenceMap setData;

    /**
     * Contains all deleted attributes without values.
     */
    protected IPersistenceMap deleteData;

    /** Is this data bag not updated from a persistent storage? */
    protected boolean isNew = true;

    /**
     * Instantiates a new PrincipalDatabagMaint object.
     *
     * @param uniqueID the UnigueID of the principal to which this MaintenanceDatabag corresponds to
     */
    public PrincipalDatabagMaint(String uniqueID) {
        super(uniqueID);
        mLocalCacheUpdateOnly = false;
    }

    /**
     * The databag is returned to its initial (unloaded) state.
     */
    public synchronized void clear() {
        undoChanges();
    }

    /**
     * Returns a value whether the SAP-databag was only created in memory (and not loaded with data from a persistent storage).
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * Sets a given value. It is used as an enhancement of the IInternalPrincipalDatabagMaint interface.
     *
     * @param nameSpace the namespace to which the value should be set.
     * @param attributeName the attribute name to which the value should be set.
     * @param values the values, i.e. the value of an attribute to be set.
     */
    public void setAttributeMaintValues(String nameSpace,
                                        String attributeName,
                                        Vector values) {
      // The Vector is wrapped so that both overloads share the null-element check and the
      // bookkeeping in the collection-based setAttributeMaintValues.
      setAttributeMaintValues(nameSpace, attributeName, new PersistenceCollection(values));
    }

    /**
     * Removes all entries for a given namespace and attribute name.
     *
     * @param  nameSpace      the namespace of the deleted attribute
     * @param  attributeName  the name of the deleted attribute.
     */
    public void deleteAttributeMaintValues(String nameSpace, String attributeName) {
        if(nameSpace == null) {
            throw new UMRuntimeException("Cannot delete attribute if namespace is null!");
        }

        if(attributeName == null) {
            throw new UMRuntimeException("Cannot delete attribute if the name of the attribute is null!");
        }

        // Any recorded maintenance marks the bag as no longer new; only undoChanges sets the flag
        // back to true.
        isNew = false;

        // A delete overrides earlier set, add and remove entries for this attribute, so those are
        // dropped before the attribute name is recorded in deleteData.
        if(setData != null) {
            IPersistenceMap namespaceProperties = (IPersistenceMap) setData.get(nameSpace);
            if(namespaceProperties != null) {
                namespaceProperties.remove(attributeName);
            }
        }

        if(additionalData != null) {
            IPersistenceMap additionalAttributes = (IPersistenceMap) additionalData.get(nameSpace);
            if(additionalAttributes != null && additionalAttributes.containsKey(attributeName)) {
                additionalAttributes.remove(attributeName);
            }
        }

        if(removedData != null) {
            IPersistenceMap removedAttributes = (IPersistenceMap) removedData.get(nameSpace);
            if(removedAttributes != null && removedAttributes.containsKey(attributeName)) {
                removedAttributes.remove(attributeName);
            }
        }

        // deleteData and the per-namespace collection are created lazily; a repeated delete of the
        // same attribute keeps the name once, as that collection holds each element once.
        IPersistenceCollection deleteAttributes = null;

        if(deleteData == null) {
            deleteData = new PersistenceMap();
        } else {
            deleteAttributes = (IPersistenceCollection) deleteData.get(nameSpace);
        }

        if(deleteAttributes == null) {
            deleteAttributes = new PersistenceCollection();
            deleteData.put(nameSpace, deleteAttributes);
        }

        deleteAttributes.add(attributeName);
    }


    /**
     * Checks whether or not this bag contains illegal data.
     * Namespaces, attribute names and string values of the maintained data are checked.
     */
    public boolean containsIllegalData() {
        // Each of the four passes walks one kind of maintained data by its data type number; read
        // data loaded from storage is not checked here.
        Iterator setNameSpaces = getAllNameSpaces(PERSISTENCE_SET_DATA).iterator();
        String namespace;
        String attribute;
        IPersistenceCollection values;
        Object value;
        int size;

        setNameSpaceLoop:
        while(setNameSpaces.hasNext()) {
            namespace = (String) setNameSpaces.next();
            if(isIllegalString(namespace)) {
                return true;
            }
            Iterator setAttributes = getAllAttributes(namespace, PERSISTENCE_SET_DATA).iterator();
            setAttrLoop:
            while(setAttributes.hasNext()) {
                attribute = (String) setAttributes.next();
                if(isIllegalString(attribute)) {
                    return true;
                }

                // The old password value in the user management namespace is skipped on purpose,
                // so its value never makes the bag count as illegal; its attribute name is still
                // checked.
                if("oldpassword".equals(attribute) && "com.sap.security.core.usermanagement".equals(namespace)) {
                    continue;
                }

                values = getValues(namespace, attribute, PERSISTENCE_SET_DATA);
                size = values.size();
                Iterator iter = values.iterator();
                while(iter.hasNext()) {
                    value = iter.next();

                    if(value instanceof String) {
                        if(isIllegalString((String) value)) {
                           return true;
                        }
                    }
                }
            }
        }


        Iterator addNameSpaces = getAllNameSpaces(PERSISTENCE_ADD_DATA).iterator();

        addNameSpaceLoop:
        while(addNameSpaces.hasNext()) {
            namespace = (String) addNameSpaces.next();
            if(isIllegalString(namespace)) {
                return true;
            }
            Iterator addAttributes = getAllAttributes(namespace, PERSISTENCE_ADD_DATA).iterator();
            addAttrLoop:
            while(addAttributes.hasNext()) {
                attribute = (String) addAttributes.next();
                if(isIllegalString(attribute)) {
                    return true;
                }

                if("oldpassword".equals(attribute) && "com.sap.security.core.usermanagement".equals(namespace)) {
                    continue;
                }

                values = getValues(namespace, attribute, PERSISTENCE_ADD_DATA);
                size = values.size();
                Iterator iter = values.iterator();
                while(iter.hasNext()) {
                    value = iter.next();

                    if(value instanceof String) {
                        if(isIllegalString((String) value)) {
                           return true;
                        }
                    }
                }
            }
        }

        Iterator removeNameSpaces = getAllNameSpaces(PERSISTENCE_REMOVE_DATA).iterator();
        removeNameSpaceLoop:
        while(removeNameSpaces.hasNext()) {
            namespace = (String) removeNameSpaces.next();
            if(isIllegalString(namespace)) {
                return true;
            }
            Iterator removeAttributes = getAllAttributes(namespace, PERSISTENCE_REMOVE_DATA).iterator();
            removeAttrLoop:
            while(removeAttributes.hasNext()) {
                attribute = (String) removeAttributes.next();
                if(isIllegalString(attribute)) {
                    return true;
                }

                if("oldpassword".equals(attribute) && "com.sap.security.core.usermanagement".equals(namespace)) {
                    continue;
                }

                values = getValues(namespace, attribute, PERSISTENCE_REMOVE_DATA);
                size = values.size();
                Iterator iter = values.iterator();
                while(iter.hasNext()) {
                    value = iter.next();

                    if(value instanceof String) {
                        if(isIllegalString((String) value)) {
                           return true;
                        }
                    }
                }
            }
        }

        // Deleted attributes carry no values, so only the namespace and attribute names are
        // checked in this pass.
        Iterator deleteNameSpaces = getAllNameSpaces(PERSISTENCE_DELETE_DATA).iterator();
        deleteNameSpaceLoop:
        while(deleteNameSpaces.hasNext()) {
            namespace = (String) deleteNameSpaces.next();
            if(isIllegalString(namespace)) {
                return true;
        }

            Iterator deleteAttributes = getAllAttributes(namespace, PERSISTENCE_DELETE_DATA).iterator();
            deleteAttrLoop:
            while(deleteAttributes.hasNext()) {
                attribute = (String) deleteAttributes.next();
                if(isIllegalString(attribute)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Getter for the attributes changed in this databag
     *
     * @return the set, deleted, added and removed attributes of this databag
     */
    public AttributeList getModifiedAttributes() {

        // The result lists each changed attribute once per kind of change, so an attribute can
        // appear more than once across the passes.
        AttributeList modifiedAttributes =  new AttributeList(false);
        String namespace  = null;
        String attribute = null;
        int attrType = 0;
        IPersistenceCollection v = null;
        Object o =  null;

         //traversing set values
        Iterator namespaces = getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).iterator();
        while (namespaces.hasNext()) {
             namespace  = (String) namespaces.next();
             Iterator attributes = getAllAttributes(namespace, IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA).iterator();
             while (attributes.hasNext()) {
                 attribute = (String) attributes.next();
                 // The type code is taken from the first value only: 1 for String, 2 for byte[],
                 // and 0 when the collection is empty, the first value is null or of any other
                 // class.
                 attrType = 0;
                 v = getValues(namespace, attribute, IInternalPrincipalDatabagMaint.PERSISTENCE_SET_DATA);
                 if (v != null && !v.isEmpty()) {
                     o  = v.iterator().next();
                     if (o != null) {
                       if (o instanceof String) {
                           attrType = 1;
                       } else
                       if (o instanceof byte[]) {
                           attrType = 2;
                       }
                     }
                 }
                 modifiedAttributes.addAttribute(namespace, attribute, attrType);
             }
        }
        // traversing deleted attributes
        namespaces = getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).iterator();
        while (namespaces.hasNext()) {
          namespace  = (String) namespaces.next();
           Iterator  attributes = getAllAttributes(namespace, IInternalPrincipalDatabagMaint.PERSISTENCE_DELETE_DATA).iterator();
           while (attributes.hasNext()) {
               attribute = (String) attributes.next();
               attrType = 0;
               // deleted attributes carry no values, so their type stays unknown
               modifiedAttributes.addAttribute(namespace, attribute, attrType);
           }
        }

        //traversing additional values
         namespaces = getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA).iterator();
        while (namespaces.hasNext()) {
          namespace  = (String) namespaces.next();
           Iterator  attributes = getAllAttributes(namespace, IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA).iterator();
           while (attributes.hasNext()) {
               attribute = (String) attributes.next();
               attrType = 0;
               v = getValues(namespace, attribute, IInternalPrincipalDatabagMaint.PERSISTENCE_ADD_DATA);
               if (v != null && !v.isEmpty()) {
                   o  = v.iterator().next();
                   if (o != null) {
                     if (o instanceof String) {
                         attrType = 1;
                     } else
                     if (o instanceof byte[]) {
                         attrType = 2;
                     }
                   }
               }
               modifiedAttributes.addAttribute(namespace, attribute, attrType);
           }
        }

       // traversing removed values
        namespaces = getAllNameSpaces(IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA).iterator();
        while (namespaces.hasNext()) {
           namespace  = (String) namespaces.next();
           Iterator attributes = getAllAttributes(namespace, IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA).iterator();
           while (attributes.hasNext()) {
            attribute = (String) attributes.next();
            attrType = 0;
            v = getValues(namespace, attribute, IInternalPrincipalDatabagMaint.PERSISTENCE_REMOVE_DATA);
            if (v != null && !v.isEmpty()) {
                o  = v.iterator().next();
                if (o != null) {
                  if (o instanceof String) {
                      attrType = 1;
                  } else
                  if (o instanceof byte[]) {
                      attrType = 2;
                  }
                }
            }
            modifiedAttributes.addAttribute(namespace, attribute, attrType);
           }
        }
        return modifiedAttributes;
    }

    /**
     * Adds a given value to a given namespace and attribute name.
     * It is used as an enhancement of the IPrincipalDatabagMaint interface.
     *
     * @param  nameSpace      the namespace to which the value should be added.
     * @param  attributeName  the attribute name to which the value should be added.
     * @param  value          the value to be added.
     */
    public void addAttributeMaintValue(String nameSpace, String attributeName, Object value) {

        // Null namespace and attribute name are rejected before any state changes, so a failed
        // call leaves the bag untouched.
        if(nameSpace == null) {
          throw new UMRuntimeException("Cannot add value if namespace is null!");
        }

        if(attributeName == null) {
          throw new UMRuntimeException("Cannot add value if the name of the attribute is null!");
        }

        // A null value is rejected with IllegalArgumentException; the principal id is appended to
        // the message when it is known.
        if (value != null) {
          isNew = false;

          // Adding a value that has a pending removal only cancels that removal and returns, so
          // the value is not also recorded as added.
          if(removedData != null) {
            IPersistenceMap removeNamespaceProperties = (IPersistenceMap) removedData.get(nameSpace);
            if(removeNamespaceProperties != null) {
              IPersistenceCollection removeAttribute = (IPersistenceCollection) removeNamespaceProperties.get(attributeName);

              if(removeAttribute != null && removeAttribute.contains(value)) {
                removeAttribute.remove(value);
                return;
              }
            }
          }

          IPersistenceMap addNamespaceProperties = null;
          if(additionalData != null) {
            addNamespaceProperties = (IPersistenceMap) additionalData.get(nameSpace);
          } else {
            additionalData = new PersistenceMap();
          }

          if(addNamespaceProperties == null) {
            addNamespaceProperties = new PersistenceMap();
            additionalData.put(nameSpace, addNamespaceProperties);
          }

          // All added values of one attribute must share the exact runtime class of the first one;
          // for example adding a byte[] to an attribute that already holds a String throws.
          IPersistenceCollection addAttribute = (IPersistenceCollection) addNamespaceProperties.get(attributeName);

          if(addAttribute == null) {
            addAttribute = new PersistenceCollection();
            addNamespaceProperties.put(attributeName, addAttribute);
          } else if (!addAttribute.isEmpty()) {
            Object o = addAttribute.iterator().next();
            if (o != null) {
              // The comparison uses class names, so a subclass counts as a different class and is
              // rejected.
              if (!(o.getClass().getName().equals(value.getClass().getName()))) {
                throw new UMRuntimeException("Object of class " + value.getClass().getName() + " cannot be added to set of class " + o.getClass().getName());
              }
            }
          }

          addAttribute.add(value);
        } else {
          StringBuffer errorMessage = new StringBuffer( "Cannot add null value from attribute." );
          if ( id != null ) {
            errorMessage.append( ( "(" ) );
            errorMessage.append( ( id ) );
            errorMessage.append( ( ")" ) );
          }

          throw new IllegalArgumentException( errorMessage.toString());
        }
    }

    /**
     * Gets all values for a attribute from a namespace for a given type.
     * If for the attribute with the given type no values exist, NULL is returned.
     * @param nameSpace the namespace of the attribute
     * @param attribute the name of the attribute
     * @param dataType the type of the values to get (set or add)
     * @return the corresponding values of the attribute from the namespace
     */
    public Vector getAttributeValues(String nameSpace, String attribute, int dataType) {
      // The returned Vector is a fresh copy, so changing it does not alter the stored collection;
      // null is returned when nothing of that type exists.
      IPersistenceCollection result = getValues(nameSpace, attribute, dataType);
      Vector res = null;
      if (result != null) {
        res = new Vector(result.size());
        Iterator it = result.iterator();
        while (it.hasNext()) {
          res.add(it.next());
        }
        return res;
      } else {
        return res;
      }
    }

    /**
     * Gets all values for a attribute from a namespace for a given type.
     * If for the attribute with the given type no values exist, NULL is returned.
     *
     * <br><b>Attention:</b><br>The modification of the returned object leads to undocumented results. This respectively hold for the read and the maintenance object.<br><br>
     *
     * @param  nameSpace  the namespace to which the values should be added or removed
     * @param  attribute  the attribute to which the values should be added or removed
     * @param  dataType   the type of values to be returned
     */
    public IPersistenceCollection getValues(String nameSpace, String attribute, int dataType) {

      IPersistenceMap namespaceProberties = null;

      // Only add, remove and set data have values; asking for delete data or an unknown type
      // throws instead of returning null.
      switch(dataType) {
        case PERSISTENCE_ADD_DATA:
          if(additionalData != null) {
            namespaceProberties = (IPersistenceMap) additionalData.get(nameSpace);
          }
          break;
        case PERSISTENCE_REMOVE_DATA:
          if(removedData != null) {
            namespaceProberties = (IPersistenceMap) removedData.get(nameSpace);
          }
          break;
        case PERSISTENCE_SET_DATA:
          if(setData != null) {
            namespaceProberties = (IPersistenceMap) setData.get(nameSpace);
          }
          break;
        case PERSISTENCE_DELETE_DATA:
          throw new UMRuntimeException("Deleted attributes have no values!");
        default:
          throw new UMRuntimeException("Unknown dataType");
      }

      if(namespaceProberties != null) {
        return (IPersistenceCollection) namespaceProberties.get(attribute);
      } else {
        return null;
      }

    }

    /**
     * Removes the given value from the given namespace and attribute name.
     * It is used as an enhancement of the IPrincipalDatabagMaint interface.
     *
     * @param  nameSpace      the namespace to which the value should be removed.
     * @param  attributeName  the attribute name to which the value should be removed.
     * @param  value          the value to be removed.
     */
    public void removeAttributeMaintValue(String nameSpace, String attributeName, Object value) {

        if(nameSpace == null) {
            throw new UMRuntimeException("Cannot remove value if namespace is null!");
        }

        if(attributeName == null) {
            throw new UMRuntimeException("Cannot remove value if the name of the attribute is null!");
        }

        // A null value is rejected like in addAttributeMaintValue, with the principal id appended
        // to the message when known.
        if (value != null) {
          isNew = false;

          // Removing a value that has a pending add only cancels that add and returns, so the
          // value is not also recorded as removed.
          if(additionalData != null) {
             IPersistenceMap addNamespaceProperties;
             addNamespaceProperties = (IPersistenceMap) additionalData.get(nameSpace);

             if(addNamespaceProperties != null) {
                IPersistenceCollection addAttribute;
                addAttribute = (IPersistenceCollection) addNamespaceProperties.get(attributeName);

                if(addAttribute != null && addAttribute.contains(value)) {
                  addAttribute.remove(value);
                  return;
                }
             }
          }

          IPersistenceMap removeNamespaceProperties = null;
          if(removedData != null) {
            removeNamespaceProperties = (IPersistenceMap) removedData.get(nameSpace);
          } else {
            removedData = new PersistenceMap();
          }

          if(removeNamespaceProperties == null) {
            removeNamespaceProperties = new PersistenceMap();
            removedData.put(nameSpace, removeNamespaceProperties);
          }

          IPersistenceCollection removeAttribute = (IPersistenceCollection) removeNamespaceProperties.get(attributeName);

          if(removeAttribute == null) {
            removeAttribute = new PersistenceCollection();
            removeNamespaceProperties.put(attributeName, removeAttribute);
          }

          removeAttribute.add(value);
        } else {
          StringBuffer errorMessage = new StringBuffer( "Cannot remove null value from attribute." );
          if ( id != null ) {
            errorMessage.append( ( "(" ) );
            errorMessage.append( ( id ) );
            errorMessage.append( ( ")" ) );
          }

          throw new IllegalArgumentException( errorMessage.toString());
        }
    }

  /**
   * Returns all values for an attribute from a given namespace.
   * <br>
   * If no values for the attribute are found, NULL is returned.
   * <br>
   * It is used as an enhancement of the IPrincipalDatabag interface.
   *
   * @param  nameSpace  the namespace of the attribute from the values should be returned.
   * @param  attribute  the attribute name from which the values should be returned.
   */
   public Vector getAttributeValues(String nameSpace, String attribute) {
     // The Vector is a copy of the merged view from getValues, so callers may change it freely.
     IPersistenceCollection result = getValues(nameSpace, attribute);
     Vector res = null;
     if (result != null) {
       res = new Vector(result.size());
       Iterator it = result.iterator();
       while (it.hasNext()) {
         res.add(it.next());
       }
       return res;
     } else {
       return res;
     }
   }

  /**
   * Returns all values for an attribute from a given namespace.
   * <br>
   * If no values for the attribute are found, NULL is returned.
   *
   * <br><b>Attention:</b><br>The modification of the returned object leads to undocumented results. This respectively hold for the read and the maintenance object.<br><br>
   *
   * @param  nameSpace  the namespace of the attribute from the values should be returned.
   * @param  attribute  the attribute name from which the values should be returned.
   */
  public IPersistenceCollection getValues(String nameSpace, String attribute) {

    // The merged view is built in a fixed order: read data, then set data replacing it, then a
    // delete emptying it, then added values appended, then removed values taken out. Changing this
    // order changes which maintenance wins.
    IPersistenceCollection values;
    values =  super.getValues(nameSpace, attribute);
    if (values != null) {
        // The read values are cloned so that merging added and removed values never changes the
        // data loaded from storage.
        values = (IPersistenceCollection)values.clone();
    }

    // This part is the set values for this attribute.
     IPersistenceCollection setValues = null;

      if(setData != null) {
        IPersistenceMap namespaceSet = (IPersistenceMap) setData.get(nameSpace);

        if(namespaceSet != null) {
          setValues = (IPersistenceCollection) namespaceSet.get(attribute);
        }

        // If values were set, they replace the loaded result.
        if(setValues != null) {
          values = (IPersistenceCollection) setValues.clone();
        }
      }

      // Tests if the attribute has already been deleted
      if(deleteData != null) {
        IPersistenceCollection removedAttributes = (IPersistenceCollection) deleteData.get(nameSpace);
        if(removedAttributes != null && removedAttributes.contains(attribute)) {
          // A deleted attribute yields an empty collection rather than null, so added values after
          // the delete are still merged in.
          values = new PersistenceCollection();
        }
      }

      // This part is the added values for this attribute.
      if(additionalData != null) {
        IPersistenceMap namespaceAdd = (IPersistenceMap) additionalData.get(nameSpace);
        IPersistenceCollection addValues = null;

        if(namespaceAdd != null) {
          addValues = (IPersistenceCollection) namespaceAdd.get(attribute);
        }

        //if values were added, they have to be added to the loaded result
        if(addValues != null) {
          // Added values are appended without duplicates; for example read values {a, b} plus
          // added {b, c} give {a, b, c}.
          if(values != null) {
            Iterator iter = addValues.iterator();
            while(iter.hasNext()) {
              Object obj = iter.next();
              if(!(values.contains(obj))) {
                values.add(obj);
              }
            }
          } else {
            // With no read, set or deleted values, added values alone are returned only while the
            // bag has no id; for a bag with an id the result stays null.
            if(id == null) {
             values = addValues;
            }
          }
        }
      }

      // This part is the removed values for this attribute.
      // If the values have to be removed, it is necessary to remove them from the loaded
      // result.
      if(removedData != null) {
        IPersistenceMap namespaceRemove = (IPersistenceMap) removedData.get(nameSpace);
        IPersistenceCollection removeValues = null;

        if(namespaceRemove != null) {
          removeValues = (IPersistenceCollection) namespaceRemove.get(attribute);
        }

        // if values were removed, they have to be removed from the loaded result
        if(removeValues != null) {
          Iterator iter = removeValues.iterator();
          while(iter.hasNext()) {
            Object obj = iter.next();

            // Removed values that are not present are ignored, and nothing is removed when no
            // values exist.
            if(values != null && values.contains(obj)) {
              values.remove(obj);
            }
          }
        }
      }

      return values;
  }

  /**
   * Checks if a value of an attribute exists in the attribute values.
   *
   * @param  nameSpace  the namespace of the attribute.
   * @param  attribute  the name of the attribute.
   * @param  value      the value that should be checked.
   */
  public boolean isValueInAttribute(String nameSpace, String attribute, Object value) {
    IPersistenceCollection readValues = getValues(nameSpace, attribute);
    // A null value counts as present only when the attribute has no values at all; otherwise
    // contains decides.
    if(readValues == null && value == null) {
        return true;
    } else if(readValues == null) {
        return false;
    } else {
        return readValues.contains(value);
    }
  }

  /**
   * Removes all previously performed maintenance methods.
   */
  public void undoChanges() {
    // Added
    if(additionalData != null) {
        additionalData.clear();
    }


    // Removed
    if(removedData != null) {
        removedData.clear();
    }

    // set
    if(setData != null) {
        setData.clear();
    }

    // deleted
    if(deleteData != null) {
        deleteData.clear();
    }

    this.isNew = true;
  }

  /**
   * Returns a list with all attributes contained in the read data and the maintained data (added, set) for a given namespace.
   *
   * @param nameSpace the given namespace
   */
  public Enumeration getAttributesOnNamespace(String nameSpace) {
    // The Enumeration runs over a fresh Vector copy, so later maintenance does not affect an
    // enumeration already handed out.
    IPersistenceCollection c = getAllAttributes(nameSpace);
    Vector result = new Vector(c);
    return result.elements();
  }

  /**
   * Returns a list with all namespaces contained in the read data and the maintained data (added, set).
   */
  public Enumeration getNameSpaces() {
    IPersistenceCollection c = getAllNameSpaces();
    Vector result = new Vector(c);
    return result.elements();
  }

  /**
   * Returns a list with all attributes contained in the read data and the maintained data (added, set) for a given namespace.
   *
   * <br><b>Attention:</b><br>The modification of the returned object leads to undocumented results. This respectively hold for the read and the maintenance object.<br><br>
   *
   * @param nameSpace the given namespace
   */
  public IPersistenceCollection getAllAttributes(String nameSpace) {

    // Names are collected from read, set and added data without duplicates; attributes that occur
    // only in removed or deleted data are not listed.
    IPersistenceCollection collector = new PersistenceCollection();

    // This part returns the read data.
    Iterator attributes = super.getAllAttributes(nameSpace).iterator();
    Object nextElement;

    while(attributes.hasNext()) {
        nextElement = attributes.next();

        if(!(collector.contains(nextElement))) {
          collector.add(nextElement);
        }
    }

    // This part returns also the set data.
    Iterator setAttributes = getAllAttributes(nameSpace, PERSISTENCE_SET_DATA).iterator();

    while(setAttributes.hasNext()) {
      nextElement = setAttributes.next();

      if(!(collector.contains(nextElement))) {
          collector.add(nextElement);
      }
    }

    // This part returns also the added data
    Iterator addAttributes = getAllAttributes(nameSpace, PERSISTENCE_ADD_DATA).iterator();

    while(addAttributes.hasNext()) {
      nextElement = addAttributes.next();

      if(!(collector.contains(nextElement))) {
          collector.add(nextElement);
      }
    }

    return collector;
  }

  /**
   * Returns a list with all namespaces contained in the read data and the maintained data (added, set).
   *
   * <br><b>Attention:</b><br>The modification of the returned object leads to undocumented results. This respectively hold for the read and the maintenance object.<br><br>
   */
  public IPersistenceCollection getAllNameSpaces() {
    // Namespaces are collected from read, set and added data without duplicates; namespaces that
    // occur only in removed or deleted data are not listed.
    IPersistenceCollection collector = new PersistenceCollection();

    // This part returns the read data.
    Iterator nameSpaces = super.getAllNameSpaces().iterator();
    Object nextElement;

    while(nameSpaces.hasNext()) {
        nextElement = nameSpaces.next();

        if(!(collector.contains(nextElement))) {
          collector.add(nextElement);
        }
    }

    // This part returns also the set data.
    Iterator setNameSpaces = getAllNameSpaces(PERSISTENCE_SET_DATA).iterator();

    while(setNameSpaces.hasNext()) {
      nextElement = setNameSpaces.next();

      if(!(collector.contains(nextElement))) {
          collector.add(nextElement);
      }
    }

    // This part returns also the add data.
    Iterator addNameSpaces = getAllNameSpaces(PERSISTENCE_ADD_DATA).iterator();

    while(addNameSpaces.hasNext()) {
      nextElement = addNameSpaces.next();

      if(!(collector.contains(nextElement))) {
          collector.add(nextElement);
      }
    }

    return collector;
  }

  /**
   * Gets all values for a given attribute and namespace from the read data.
   * If for the attribute no values exist, NULL is returned.
   * @param nameSpace the namespace of the attribute
   * @param attribute the name of the attribute
   * @return the corresponding values from the read data
   */
  public Vector getReadAttributeValues(String nameSpace, String attribute) {
    // Read data only, without any of the maintenance recorded in this bag.
    return super.getAttributeValues(nameSpace, attribute);
  }

  /**
   * Gets all values for a given attribute and namespace from the read data.
   * If for the attribute no values exist, NULL is returned.
   *
   * <br><b>Attention:</b><br>The modification of the returned object leads to undocumented results. This respectively hold for the read and the maintenance object.<br><br>
   *
   * @param nameSpace the namespace of the attribute
   * @param attribute the name of the attribute
   * @return the corresponding values from the read data
   */
  public IPersistenceCollection getReadValues(String nameSpace, String attribute) {
    return super.getValues(nameSpace, attribute);
  }

  /**
   * Sets a given value for a given namespace and attribute name.
   *
   * @param nameSpace the namespace to which the value should be set.
   * @param attributeName the attribute name to which the value should be set.
   * @param values the values, i.e. the value of an attribute to be set.
   */
  public void setAttributeMaintValues(String nameSpace, String attributeName, IPersistenceCollection values) {

      if(nameSpace == null) {
          throw new UMRuntimeException("Cannot set values if namespace is null!");
      }

      if(attributeName == null) {
          throw new UMRuntimeException("Cannot set values if the name of the attribute is null!");
      }

      // Every element is checked before any state changes, so a null element rejects the whole
      // call and leaves the bag as it was.
      if (values != null) {
        int size = values.size();
        Iterator iter = values.iterator();
        while (iter.hasNext()) {
          if (iter.next() == null) {
            StringBuffer errorMessage = new StringBuffer( "Setting null values is not allowed." );
            if ( id != null ) {
              errorMessage.append( ( "(" ) );
              errorMessage.append( ( id ) );
              errorMessage.append( ( ")" ) );
            }
            throw new IllegalArgumentException( errorMessage.toString());
          }
        }
      }

      // Setting replaces all earlier delete, add and remove entries for this attribute, so the set
      // values alone decide its result.
      isNew = false;

      IPersistenceMap namespaceProperties = null;

      if(setData != null) {
        namespaceProperties = (IPersistenceMap) setData.get(nameSpace);
      } else {
        setData = new PersistenceMap();
      }

      if(namespaceProperties == null) {
          namespaceProperties = new PersistenceMap();
          setData.put(nameSpace, namespaceProperties);
      }

      if(deleteData != null) {
        IPersistenceCollection deleteAttributes = (IPersistenceCollection) deleteData.get(nameSpace);

        if(deleteAttributes != null) {
          deleteAttributes.remove(attributeName);
        }
      }

      if(additionalData != null) {
        IPersistenceMap additionalAttributes = (IPersistenceMap) additionalData.get(nameSpace);

        if(additionalAttributes != null) {
          additionalAttributes.remove(attributeName);
        }
      }

      if(removedData != null) {
        IPersistenceMap removedAttributes = (IPersistenceMap) removedData.get(nameSpace);

        if(removedAttributes != null) {
          removedAttributes.remove(attributeName);
        }
      }

      // A null collection is stored as an empty one, which makes the attribute resolve to no
      // values instead of to its read data.
      if(values == null) {
        values = new PersistenceCollection();
      }

      namespaceProperties.put(attributeName, values);
  }

  /**
   * Deletes all values for an attribute in a given namespace for the specified data type.
   *
   * @param  nameSpace  the namespace to which the values should be added or removed
   * @param  attribute  the attribute to which the values should be added or removed
   * @param  dataType   the type of values which should be returned
   */
  public void deleteAttributeValues(String nameSpace, String attribute, int dataType) {

    IPersistenceMap namespaceProperties = null;

    // Only the entries of the given data type are dropped; the other kinds of maintenance for the
    // attribute stay in place.
    switch(dataType) {
      case PERSISTENCE_ADD_DATA:
        if(additionalData != null) {
            namespaceProperties = (IPersistenceMap) additionalData.get(nameSpace);
        }
        break;
      case PERSISTENCE_REMOVE_DATA:
        if(removedData != null) {
          namespaceProperties = (IPersistenceMap) removedData.get(nameSpace);
        }
        break;
      case PERSISTENCE_SET_DATA:
        if(setData != null) {
            namespaceProperties = (IPersistenceMap)setData.get(nameSpace);
        }
        break;
      // Deleted data is a collection of names, not a map, so it is handled here and the method
      // returns early.
      case PERSISTENCE_DELETE_DATA:
        if(deleteData != null) {
          IPersistenceCollection attributes = (IPersistenceCollection)deleteData.get(nameSpace);

          if(attributes != null) {
            attributes.remove(attribute);
          }
        }

        return;
      default:
        throw new UMRuntimeException("Unknown dataType");
      }

    if(namespaceProperties != null) {
        namespaceProperties.remove(attribute);
    }
  }

  /**
   * Gets all attributes for the specified datatype that contain values within a given namespace.
   *
   * @param  nameSpace  the namespace from which the attributes should be returned
   * @param  dataType   the type of values which should be returned
   */
  public IPersistenceCollection getAllAttributes(String nameSpace, int dataType) {

    IPersistenceMap namespaceProperties = null;

    switch(dataType) {
      case PERSISTENCE_ADD_DATA:
        if(additionalData != null) {
            namespaceProperties = (IPersistenceMap) additionalData.get(nameSpace);
        }
        break;
      case PERSISTENCE_REMOVE_DATA:
        if(removedData != null) {
          namespaceProperties = (IPersistenceMap) removedData.get(nameSpace);
        }
        break;
      case PERSISTENCE_SET_DATA:
        if(setData != null) {
            namespaceProperties = (IPersistenceMap)setData.get(nameSpace);
        }
        break;
      case PERSISTENCE_DELETE_DATA:
        if(deleteData != null) {
          IPersistenceCollection attributes = (IPersistenceCollection) deleteData.get(nameSpace);

          if(attributes != null) {
            // The live collection from deleteData is returned, not a copy, unlike the other data
            // types.
            return attributes;
          }
        }

        return EmptyPersistenceCollection.getInstance();
      default:
        throw new UMRuntimeException("Unknown dataType");
      }

    if(namespaceProperties != null) {
      // The key set is copied, so callers can change maintenance data while iterating the result.
      return new PersistenceCollection(namespaceProperties.keySet());
    } else {
      return EmptyPersistenceCollection.getInstance();
    }
  }

  /**
   * Returns all namespaces that contain at least one of the specified datatypes
   *
   * @param  dataType   the type of values which should be returned
   */
  public IPersistenceCollection getAllNameSpaces(int dataType) {

    // Each type yields a fresh copy of its namespace keys or the shared empty collection; an
    // unknown type throws.
    switch(dataType) {
      case PERSISTENCE_ADD_DATA:
        if(additionalData != null) {
          return new PersistenceCollection(additionalData.keySet());
        } else {
          return EmptyPersistenceCollection.getInstance();
        }
      case PERSISTENCE_REMOVE_DATA:
        if(removedData != null) {
          return new PersistenceCollection(removedData.keySet());
        } else {
          return EmptyPersistenceCollection.getInstance();
        }
      case PERSISTENCE_SET_DATA:
        if(setData != null) {
          return new PersistenceCollection(setData.keySet());
        } else {
          return EmptyPersistenceCollection.getInstance();
        }
      case PERSISTENCE_DELETE_DATA:
        if(deleteData != null) {
          return new PersistenceCollection(deleteData.keySet());
        } else {
          return EmptyPersistenceCollection.getInstance();
        }
      default:
        throw new UMRuntimeException("Unknown dataType");
      }
  }

  /**
   * Returns an enumeration with all attributes contained in the set, added, removed or deleted data for a given namespace.
   *
   * @param nameSpace the given namespace
   * @param dataType the given datatype (set, add, remove or delete)
   */
  public Enumeration getAttributesOnNamespace(String nameSpace, int dataType) {
    IPersistenceCollection c = getAllAttributes(nameSpace, dataType);
     Vector result = new Vector(c);
     return result.elements();
  }

  /**
   * Returns an enumeration with all namespaces contained in the set, added, removed or deleted data.
   *
   * @param dataType the given datatype (set, add, remove or delete)
   */
  public Enumeration getNameSpaces(int dataType) {
    IPersistenceCollection c = getAllNameSpaces(dataType);
     Vector result = new Vector(c);
     return result.elements();
  }

    /**
     * Returns a String representation of the object.
     * The Strings contains all data of this databag including the data read
     * from the persistent storage, set/add/removed data (when updating the principal),
     * and direct parents.
     */
    public String toString() {

        StringBuffer res = new StringBuffer();

        // The local id shadows the field of the same name for the rest of this method.
        String id = getUniqueID();

        res.append("***************************************************************************");
        res.append("\n");
        res.append("* ");
        res.append(getClass().getName());
        res.append(" ");
        res.append(new Date().toString());
        res.append("\n");

        if(id == null) {
          res.append("* No UniqueID available because the principal databag is not bound ");
          res.append("\n");
          res.append("* or not populated by the factory");
          res.append("\n");
        } else {
          res.append("* UniqueID: ");
          res.append(id + "\n");
        }

        if(idParts == null) {
          res.append("* No type, home data source and private id part available ");
          res.append("\n");
        } else {
          res.append("* Type: ");
          res.append(idParts[0] + "\n");

          res.append("* Home data source: ");
          res.append(idParts[1] + "\n");

          res.append("* Private id part: ");
          res.append(idParts[2] + "\n");
        }

        res.append("*");
        res.append("\n");

        if(mExistenceChecked) {
          if(mExists) {
            res.append("* Principal exists.");
            res.append("\n");
          } else {
            res.append("* Principal doesn't exist.");
            res.append("\n");
          }
        } else {
          res.append("* Existence not checked.");
          res.append("\n");
        }

        res.append("*");
        res.append("\n");

        boolean firstSet = false;
        // Reading the direct parents is synchronized on this bag, the same lock that clear holds.
        synchronized(this) {
          if (mDirectParents != null && !mDirectParents.isEmpty()) {

            IPersistenceCollection dummy;

            res.append("* Direct parents:");
            res.append("\n");

            String typeIdentifier;

            Iterator iter = mDirectParents.keySet().iterator();
            while(iter.hasNext()) {
                firstSet = false;
                typeIdentifier = (String) iter.next();

                res.append("* ");
                res.append(typeIdentifier);
                res.append(": ");

                dummy = getDirectParents(typeIdentifier);
                Iterator it = dummy.iterator();
                while (it.hasNext()) {
                    // Only the first parent of a type follows the type label; later ones are
                    // indented on lines of their own.
                    if(firstSet) {
                      res.append("*       ");
                    }
                    res.append(it.next());
                    res.append("\n");
                    firstSet = true;
                }
                res.append("\n");
            }
            res.append("\n");
          }
        }

        firstSet = false;
        res.append("*");
        res.append("\n");
        res.append("* Read data:");
        res.append("\n");
        Iterator nameSpaces = getAllNameSpaces().iterator();
        String nameSpace;

        while(nameSpaces.hasNext()) {
            nameSpace = (String) nameSpaces.next();
            Iterator readAttributes = getAllAttributes(nameSpace).iterator();
            String attribute;

            while(readAttributes.hasNext()) {
                attribute = (String) readAttributes.next();

                // Names come from the merged view, but the values shown are the read values only,
                // so names known only from set or added data show read values of null.
                IPersistenceCollection v = getReadValues(nameSpace, attribute);
                appendOutputLine(res, nameSpace, attribute, true, v);
            }
        }
        res.append("*");
        res.append("\n");
        res.append("* Set data:");
        res.append("\n");

        Iterator setNameSpaces = getAllNameSpaces(PERSISTENCE_SET_DATA).iterator();

        while(setNameSpaces.hasNext()) {
            nameSpace = (String) setNameSpaces.next();
            Iterator setAttributes = getAllAttributes(nameSpace, PERSISTENCE_SET_DATA).iterator();
            String attribute;

            while(setAttributes.hasNext()) {
                attribute = (String) setAttributes.next();

                IPersistenceCollection v = getValues(nameSpace, attribute, PERSISTENCE_SET_DATA);
                appendOutputLine(res, nameSpace, attribute, false, v);
            }
        }
        res.append("*");
        res.append("\n");
        res.append("* Deleted data:");
        res.append("\n");

        Iterator deleteNameSpaces = getAllNameSpaces(PERSISTENCE_DELETE_DATA).iterator();

        while(deleteNameSpaces.hasNext()) {
            nameSpace = (String) deleteNameSpaces.next();
            Iterator deleteAttributes = getAllAttributes(nameSpace, PERSISTENCE_DELETE_DATA).iterator();
            String attribute;

            while(deleteAttributes.hasNext()) {
                attribute = (String) deleteAttributes.next();

                res.append("* \"");
                res.append(nameSpace);
                res.append("\"|->\"");
                res.append(attribute);
                res.append("\"");

                res.append("\n");
            }
        }
        res.append("*");
        res.append("\n");
        res.append("* Added data:");
        res.append("\n");

        Iterator addNameSpaces = getAllNameSpaces(PERSISTENCE_ADD_DATA).iterator();

        while(addNameSpaces.hasNext()) {
            nameSpace = (String) addNameSpaces.next();
            Iterator addAttributes = getAllAttributes(nameSpace, PERSISTENCE_ADD_DATA).iterator();
            String attribute;

            while(addAttributes.hasNext()) {
                attribute = (String) addAttributes.next();

                IPersistenceCollection v = getValues(nameSpace, attribute, PERSISTENCE_ADD_DATA);
                appendOutputLine(res, nameSpace, attribute, false, v);
            }
        }
        res.append("*");
        res.append("\n");
        res.append("* Removed data:");
        res.append("\n");

        Iterator removeNameSpaces = getAllNameSpaces(PERSISTENCE_REMOVE_DATA).iterator();

        while(removeNameSpaces.hasNext()) {
            nameSpace = (String) removeNameSpaces.next();
            Iterator removeAttributes = getAllAttributes(nameSpace, PERSISTENCE_REMOVE_DATA).iterator();
            String attribute;

            while(removeAttributes.hasNext()) {
                attribute = (String) removeAttributes.next();

                IPersistenceCollection v = getValues(nameSpace, attribute, PERSISTENCE_REMOVE_DATA);
                appendOutputLine(res, nameSpace, attribute, false, v);
            }
        }
        res.append("***************************************************************************");
        res.append("\n");

        return res.toString();
    }


    /**
     * Signals to this databag that the only intended implication of
     * PersistenceCommands shall be their execution on the local cache. This is for example
     * needed while creating this databag either through loading it from a persistence manager
     * or a context with data loaded from a persistence manager.
     */
    public void localCacheUpdateOnly() {
        // Once set, this flag stays true; only the constructor sets it to false.
        mLocalCacheUpdateOnly = true;
    }


    /**
     * Checks if this databag allows only local cache updates. This is for example
     * needed while creating this databag either through loading it from a persistence manager
     * or a context with data loaded from a persistence manager.
     */
    public boolean isLocalCacheUpdate() {
        return mLocalCacheUpdateOnly;
    }


} // class PrincipalDatabagMaint
