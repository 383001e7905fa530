package com.sap.security.core.imp;

import com.sap.security.api.IPrincipalSearchFilter;

/** Implementation of interface <code>com.sap.security.api.IPrincipalSearchFilter</code>.<br>
 *  The class initializes the search with an initial set (<code>initialSet = true</code>).<br>
 *  That means the list of all objects of the given type is filtered by a search attribute.
 * 
 * @see IPrincipalSearchFilter
 */
public class PrincipalSearchFilter extends AbstractPrincipalSearchFilter implements IPrincipalSearchFilter {
	
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/PrincipalSearchFilter.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
		
	/** @param objectTypeIdentifier identifies the type of principals to be searched. 
	 */
	public PrincipalSearchFilter(String objectTypeIdentifier){
		// The default search method is passed as 0.
		this(0, objectTypeIdentifier);
	}

	/** 
	 *  @param searchMethod <code>IPrincipalSearchFilter.UNION</code> or <code>IPrincipalSearchFilter.INTERSECTION</code> 
	 * 			to indicate how different search attributes are to be combined.
	 *  @param objectTypeIdentifier identifies the type of principals to be searched. 
	 */
	public PrincipalSearchFilter(int searchMethod, String objectTypeIdentifier){
		super(objectTypeIdentifier,searchMethod);
		// With initialSet set, every object of the given type is taken first and then narrowed by
		// the search attributes.
		super.initialSet = true;
	}	

}
