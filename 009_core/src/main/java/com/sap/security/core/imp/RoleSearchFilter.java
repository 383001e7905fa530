package com.sap.security.core.imp;

import com.sap.security.api.IRoleSearchFilter;
import com.sap.security.api.ISearchAttribute;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.imp.RemoteRolesDataSource;
import com.sap.security.core.persistence.remote.fpn.IRemoteProducerAccess;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * 
 * Implements Filter methods for searching roles.<br>
 * 
 */
public class RoleSearchFilter extends PrincipalSearchFilter implements
		IRoleSearchFilter {

	private static final String TITLE = "title";

	protected static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/RoleSearchFilter.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	/**
	 * The default filter matches every unique name ("*").
	 */
	public RoleSearchFilter() {
		super("ROLE");
		setUniqueName("*", ISearchAttribute.LIKE_OPERATOR, false);
		initialSet = true;
	}

	/**
	 * Sets a filter on the title of a role
	 * 
	 * @param title
	 *            The title of the role
	 * @param mode
	 *            The mode of comparison.
	 * @param caseSensitive
	 *            Indicates whether the matching shall be case sensitive or not.
	 */
	public void setTitle(String title, int mode, boolean caseSensitive) {
		setSearchAttribute("com.sap.security.core.usermanagement", TITLE, title, mode,
				caseSensitive);
	}

	/**
	 * Provides information about filter setting regarding the title of the
	 * searched role(s)
	 * 
	 * @return The title restriction of the search filter.
	 */
	public String getTitle() {
		// Throws if no title restriction is set and the search attributes come back null or empty.
		return getSearchAttributes("com.sap.security.core.usermanagement", TITLE)[0];
	}

	/**
	 * A producer attribute does not become a search term; it narrows the data sources searched to
	 * remote role sources. This applies only when remote producer access exists.
	 */
	protected void setSearchAttributeInternal(String namespace,
			String attribute, Object value, int mode, boolean caseSensitive) {
		IRemoteProducerAccess producerAccess = InternalUMFactory
				.getRemoteProducerAccess();
		if (producerAccess != null && Role.PRODUCER.equals(attribute)
				&& "com.sap.security.core.usermanagement".equals(namespace)) {
			if (value != null) {
				Collection knownproducers = producerAccess
						.getAvailabeProducers();
				// "*" selects one data source per known producer; any other value selects that
				// single producer's source.
				if ("*".equals(value)) {
					// search all producer
					Collection dataSources = new HashSet();
					for (Iterator iter = knownproducers.iterator(); iter
							.hasNext();) {
						dataSources.add(RemoteRolesDataSource.ID_PREFIX
								+ iter.next().toString());
					}
					super.mAdaptersToSeach = (String[]) dataSources
							.toArray(new String[dataSources.size()]);
				} else {
					String dataSourceID = RemoteRolesDataSource.ID_PREFIX
							+ value.toString();
					super.mAdaptersToSeach = new String[] { dataSourceID };
				}
			} else {
				// A null producer resets the adapter restriction, so the search is no longer
				// limited by producer.
				super.mAdaptersToSeach = null;
			}
		} else {
			super.setSearchAttributeInternal(namespace, attribute, value, mode,
					caseSensitive);
		}
	}

}
