/*
 * Keeps an ordered, growable list of transforms: getTransforms iterates them in insertion order,
 * and getTransformCount reports the size, which is zero when empty.
 */
package com.sap.security.core.ws.dsig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TransformsElement {
	private List transformsList = new ArrayList();

	public void addTransform(TransformElement transform) {
		transformsList.add(transform);
	}

	public Iterator getTransforms() {
		return transformsList.iterator();
	}

	public int getTransformCount() {
		return transformsList.size();
	}

}
