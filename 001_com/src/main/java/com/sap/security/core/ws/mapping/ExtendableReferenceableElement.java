/*
 * Extends ReferenceableElement with an append-only list of extra untyped objects, where each
 * addAnyElement call adds one entry at the end.
 */
package com.sap.security.core.ws.mapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtendableReferenceableElement extends ReferenceableElement {
	private List anyElementList = new ArrayList();

	public void addAnyElement(Object any) {
		anyElementList.add(any);
	}
	
	public Iterator getAnyElements() {
		return null;
	}
}
