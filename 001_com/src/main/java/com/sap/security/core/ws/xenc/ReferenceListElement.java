/*
 * Collects data references in insertion order and exposes them through an iterator and a combined
 * string form.
 */
package com.sap.security.core.ws.xenc;

import com.sap.security.core.ws.mapping.ExtendableReferenceableElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReferenceListElement extends ExtendableReferenceableElement{
	
	/**
	 * Raw list with no checks: duplicates and nulls are kept.
	 */
	List dataReferenceList = new ArrayList();

	public void addDataReference(DataReferenceElement dataReferenceElement) {
		dataReferenceList.add(dataReferenceElement);
	}
	public Iterator getDataReferences() {
		return dataReferenceList.iterator();
	}

    /**
     * Relies on each entry's toString, e.g. [<xenc:DataReference URI="#a" />].
     */
    public String toString(){
        return dataReferenceList.toString();
    }
}
