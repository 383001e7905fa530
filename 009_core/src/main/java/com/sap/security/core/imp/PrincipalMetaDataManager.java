/*
 * Works out, for each principal type, which other types can be its parents, using principal
 * metadata from the principal factory. The first call to getInstance creates the single instance
 * under a lock. Its init registers a fixed set of built-in types, then refreshInternal builds
 * three lookup maps and a fresh result cache. The public queries read only those fields and return
 * empty results while mIsInitializing is set. A refresh builds new maps and then assigns them to
 * the fields, so the maps are never changed in place. MetaDataInMemory keeps a local copy of each
 * built-in type, used when the factory reports no metadata at all.
 */
package com.sap.security.core.imp;

import com.sap.security.api.IPrincipalMetaData;
import com.sap.security.api.ObjectAlreadyExistsException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.IPersistenceMap;
import com.sap.security.core.persistence.imp.EmptyPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceMap;
import com.sap.security.core.util.IUMTrace;

import java.util.Arrays;
import java.util.Locale;

public class PrincipalMetaDataManager {

	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/PrincipalMetaDataManager.java#3 $ from $DateTime: 2009/05/15 09:29:56 $ ($Change: 24369 $)";

	public static final IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

	public static final String ALLOW_NESTED_GROUPS = "ume.allow_nested_groups";

	/**
	 * Read once when the class loads and defaults to true; when false, GRUP is dropped as a parent
	 * of GRUP in getDirectParents, and addParent refuses to add it.
	 */
	private static boolean mAllowNestedGroups = UMFactory.getProperties().getBoolean(ALLOW_NESTED_GROUPS, true);

	/**
	 * The reference is assigned before init runs, so the mIsInitializing flag, not a null check,
	 * tells whether the instance is ready.
	 */
	private static volatile PrincipalMetaDataManager mInstance;

	/**
	 * Member type to (type of interest to the direct parents of the member through which the type
	 * of interest can be reached upward); read by getParentTypesRecursive.
	 */
	private IPersistenceMap mTable;
	/**
	 * Member type to its direct parent types, after the nested-group filter of getDirectParents.
	 */
	private IPersistenceMap mDirectParents;
	/**
	 * Shared by both String[] lookups, keyed by calculateCacheKey with prefix 'R' or 'D'; replaced
	 * by an empty map on every refresh.
	 */
	private IPersistenceMap mCache;
	/**
	 * Built-in type definitions collected by updatePrincipalMetaData; used by refreshInternal only
	 * when the factory returns no metadata.
	 */
	private IPersistenceCollection mUmeMetaData = new PersistenceCollection();
	/**
	 * Member type to the transitive closure of its direct parent types.
	 */
	private IPersistenceMap mAllPossibleParentTypes;

	private volatile boolean mIsInitializing = true;

	private PrincipalMetaDataManager(){
	}

	/**
	 * Registration must come first so that refreshInternal reads the built-in types; the flag is
	 * cleared last so queries only see filled maps.
	 */
	private void init(){
		updateUMEPrincipalMetaData();
		refreshInternal();
		mIsInitializing = false;
	}

	/**
	 * Ignored during init, which calls refreshInternal itself.
	 */
	public void refresh(){
		if(mIsInitializing)
			return;

		refreshInternal();
	}

	private void refreshInternal(){
		IPersistenceMap table = new PersistenceMap();
		IPersistenceMap direct = new PersistenceMap();
        try {
            // Drops the factory's cached metadata so the read below sees current registrations.
            PrincipalFactory.invalidateMetaDataCache();
            IPrincipalMetaData[] metaData = UMFactory.getPrincipalFactory().getAvailablePrincipalMetaData();
            int size = metaData.length;

            // fall back to the locally known UME metadata if none is available
            if(size == 0) {
            	metaData = (IPrincipalMetaData[]) mUmeMetaData.toArray(new IPrincipalMetaData[mUmeMetaData.size()]);
            	size = metaData.length;
            }

            for (int x = 0; x < size; x++) {
                String typ = metaData[x].getPrincipalTypeIdentifier();

                direct.put(typ, getDirectParents(metaData[x]));

                for (int y = 0; y < size; y++) {
                    String targetTyp = metaData[y]
                                .getPrincipalTypeIdentifier();

                    // The result depends only on targetTyp but is recomputed for each x.
                    IPersistenceCollection allMembers = getAllMembers(targetTyp, metaData);
                    // Adding the target itself keeps a direct parent that is the target, not only
                    // those below it.
                    allMembers.add(targetTyp);

                    // A fresh collection is needed each time because retainAll changes it.
                    // Example: USER has parents CMCS, CMRG, GRUP, ROLE, STRL; for target GRUP the
                    // members are USER and GRUP (GRUP lists itself), plus GRUP, so only GRUP is
                    // kept.
                    IPersistenceCollection directParents = getDirectParents(metaData[x]);
                    directParents.retainAll(allMembers);

                    IPersistenceMap tableEntry = (IPersistenceMap) table.get(typ);

                    if (tableEntry == null) {
                       tableEntry = new PersistenceMap();
                        table.put(typ, tableEntry);
                    }

                    tableEntry.put(targetTyp, directParents);
                }
            }

            // reset the lookup cache
            mCache = new PersistenceMap();
            mDirectParents = direct;
            mTable = table;

            // Create a map containing all the possible parent types for each object type
            IPersistenceMap allPossibleParentTypes = new PersistenceMap();
            // Worklist walk over mDirectParents; c doubles as the visited set, so self-parents
            // such as STRL->STRL end the loop. Example: CMCO -> {CMCS, STRL}; CMCS adds CMCS and
            // STRL again, which are then skipped, giving {CMCS, STRL}.
            for (int x = 0; x < size; x++) {
            	IPersistenceCollection c = new PersistenceCollection();
            	IPersistenceCollection toProcess = new PersistenceCollection();
            	String oType = metaData[x].getPrincipalTypeIdentifier();
            	IPersistenceCollection directP = (IPersistenceCollection) mDirectParents.get(oType);
            	if (directP != null) {
            		toProcess.addAll(directP);
            	}
            	while (!toProcess.isEmpty()) {
            		// Any element may be taken next; the final set does not depend on the order.
            		String tpe = (String) toProcess.iterator().next();
            		if (!c.contains(tpe)) {
                		directP = (IPersistenceCollection) mDirectParents.get(tpe);
                		if (directP != null) {
                			toProcess.addAll(directP);
                		}
                		c.add(tpe);
            		}
            		// The type is removed whether or not it was new; if addAll brings it back
            		// later, the contains check skips it.
            		toProcess.remove(tpe);
            	}
            	allPossibleParentTypes.put(oType, c);
            }

            mAllPossibleParentTypes = allPossibleParentTypes;
        } catch (UMException umex) {
            if (mTrace.beError())
                mTrace.errorT("PrincipalMetaDataFactory",
                        "Parent resolution for UME objects will not work properly.",
                        umex);
        }
	}

	/**
	 * @param typeIdentifier
	 *            the name of the object type
	 * @param type
	 *            leaf | group
	 * @param parents
	 *            all direct parent types
	 * @param title
	 *            the type name
	 * @param description
	 *            the type description
	 * @param vendor
	 *            the vendor, e.g. sap.com
	 * @param version
	 *            an integer version
	 */
	private boolean updatePrincipalMetaData(String typeIdentifier, int type, String[] parents, String title, String description, String vendor, String version) {
		// Returns true only when this call deregistered or registered the type.
		boolean someThingChanged = false;
		// Keep a local copy used when no metadata is available.
		IPrincipalMetaData mData = new MetaDataInMemory(typeIdentifier,type,parents,title,description);
		// Added before any factory call, so the fallback copy exists even if registration fails.
		mUmeMetaData.add(mData);

		IPrincipalMetaData metaData = null;
		try {
			metaData = UMFactory.getPrincipalFactory().getPrincipalMetaData(typeIdentifier);
			// check the version attribute
			if (metaData != null) {
				String vers[] = metaData.getAttribute("com.sap.caf.um.metadata", "version");
				// Only the first stored value is compared, as integers. Example: stored "2"
				// against "3" deregisters the type and recreates it; stored "3" leaves it
				// unchanged.
				if (vers == null || Integer.valueOf(vers[0]).intValue() < Integer.valueOf(version).intValue()) {
					// only when the stored version is missing or older deregister and
					// register again.
					UMFactory.getPrincipalFactory().deregisterPrincipalMetaData(typeIdentifier);
					someThingChanged = true;
					// Null makes the block below register the type again.
					metaData = null;
				}
			}
		} catch (UMException umex) {
			// If the lookup throws, metaData is still null and creation is tried. If
			// deregistration throws, metaData is still set and the type is not recreated.
			if (mTrace.beInfo())
				mTrace.infoT("PrincipalMetaDataFactory", "Metadata for \"" + typeIdentifier + "\" is not accessible --> create it.", umex);
		}

		if (metaData == null) {
			// register the type only if it does not exist
			try {
				metaData = UMFactory.getPrincipalFactory().newPrincipalMetaData(typeIdentifier, type);
				// getDirectParents later reads the parent list back from this attribute.
				metaData.setAttribute("com.sap.caf.um.metadata", "directparenttypes", parents);
				metaData.setTitle(title, Locale.ENGLISH);
				metaData.setAttribute("com.sap.caf.um.metadata", "vendor", new String[] { vendor });
				metaData.setAttribute("com.sap.caf.um.metadata", "version", new String[] { version });
				UMFactory.getPrincipalFactory().registerPrincipalMetaData(metaData);
				someThingChanged = true;
			} catch (ObjectAlreadyExistsException ooex) {
				if (mTrace.beInfo())
					mTrace.infoT("PrincipalMetaDataFactory", "Metadata for \"" + typeIdentifier + "\" already exists.", ooex);
			} catch (UMException umex) {
				if (mTrace.beInfo())
					mTrace.infoT("PrincipalMetaDataFactory", "Cannot create metadata for \"" + typeIdentifier + "\".", umex);
			}
		}
		return someThingChanged;
	}

	/**
	 * Every updatePrincipalMetaData call runs, because each one comes before the || in its
	 * expression. Type 1 marks a type that can be a parent (addParent rejects any parent whose
	 * type is not 1). Type 0 marks one that cannot.
	 */
	private void updateUMEPrincipalMetaData() {
		boolean someThingChanged = false;
		// UME specific principal metadata
		someThingChanged = updatePrincipalMetaData("USER",
							0,
							new String[] {"CMCS",
										  "CMRG",
										  "GRUP",
										  "ROLE",
										  "STRL"},
							"User", "User", "sap.com", "3") || someThingChanged;
		someThingChanged = updatePrincipalMetaData("CMCS",
							1,
							new String[] {"CMCS",
										  "STRL"},
							"Content Management Contact Set",
							"Content Management Contact Set", "sap.com",
							"3") 	|| someThingChanged;
		someThingChanged = updatePrincipalMetaData("CMRG",
							1,
							new String[] {"CMRG",
										  "CMCS",
										  "STRL"},
							"Collaboration Room Role",
							"Collaboration Room Role",
							"sap.com", "3")||someThingChanged;
		someThingChanged = updatePrincipalMetaData("ROLE",
							1,
							new String[] {"CMCS",
										  "CMRG",
								 		  "STRL"},
							"Role", "Role", "sap.com", "3")||someThingChanged;
		someThingChanged = updatePrincipalMetaData("GRUP",
							1,
							new String[] {"CMCS",
										  "CMRG",
										  "GRUP",
										  "ROLE",
										  "STRL"},
							"Group", "Group", "sap.com", "3")||someThingChanged;
		someThingChanged = updatePrincipalMetaData("CMCO",
							0,
							new String[] {"CMCS",
										  "STRL"},
							"Content Management Contact Object",
							"Content Management Contact Object",
							"sap.com", "3")||someThingChanged;

		someThingChanged = updatePrincipalMetaData(
				"UACC",
				0,
				new String[] {},
				"User Account",
				"User Account",
				"sap.com", "3")||someThingChanged;

		someThingChanged = updatePrincipalMetaData("ACTN",
							1,
							new String[] {},
							"Action", "UME Action", "sap.com", "3")||someThingChanged;

		someThingChanged = updatePrincipalMetaData("PERM",
							0,
							new String[] {"ACTN"},
							"Permission", "UME Permission", "sap.com", "3")||someThingChanged;

		someThingChanged = updatePrincipalMetaData("STRL",
							1,
							new String[] {"STRL"},
							"Site Role Object", "Site Role Object", "sap.com", "3")||someThingChanged;

		someThingChanged = updatePrincipalMetaData("OOOO",
							0,
							new String[] {},
							"Version",	"Version object of deployed Actions file",
							"sap.com", "3")||someThingChanged;

		someThingChanged = updatePrincipalMetaData("SECP",
							0,
							new String[] {},
							"Security Policy",	"User Defined Security Policy Object",
							"sap.com", "3")||someThingChanged;

		// Default caches are cleared only when at least one type was registered or deregistered.
		if(someThingChanged){
			InternalUMFactory.invalidateDefaultCaches(true);
		}
	}

	/**
	 * Always returns a new, non-null collection, which callers may change; refreshInternal relies
	 * on this for retainAll.
	 */
	private IPersistenceCollection getDirectParents(IPrincipalMetaData metaData) {
	    IPersistenceCollection result = new PersistenceCollection();
	    String parents[] = metaData.getAttribute("com.sap.caf.um.metadata",
	    		"directparenttypes");
	    if (parents != null) {
	    	int size = parents.length;

	    	for (int i = 0; i < size; i++) {
	    		// A parent is skipped only when nesting is off and both the member and the parent
	    		// are GRUP.
	    		if ( mAllowNestedGroups ||
	    			 !"GRUP".equals(metaData.getPrincipalTypeIdentifier()) ||
	    			 !"GRUP".equals(parents[i]) )
	    			result.add(parents[i]);
	    	}
	    	return result;
	    } else {
	        return result;
	    }
	}

	// collects all types that have the given type as direct or indirect parent
	private IPersistenceCollection getAllMembers(String type,
	        IPrincipalMetaData[] metaData) {
	   // The result doubles as the visited set. The start type appears in it only through a cycle;
	   // GRUP does, because it lists itself as a parent.
	   IPersistenceCollection result = new PersistenceCollection();
	   IPersistenceCollection typesToProcess = new PersistenceCollection();

	   typesToProcess.add(type);

	   int size = metaData.length;

	   while (!typesToProcess.isEmpty()) {
	       String typ = (String) typesToProcess.iterator().next();

	       for (int i = 0; i < size; i++) {
	           IPersistenceCollection parents = getDirectParents(metaData[i]);

	           if (parents.contains(typ))
	               if (!result
	                       .contains(metaData[i].getPrincipalTypeIdentifier())) {
	                   result.add(metaData[i].getPrincipalTypeIdentifier());
	                   typesToProcess.add(metaData[i].getPrincipalTypeIdentifier());
	               }
	       }
	       typesToProcess.remove(typ);
	   }
	   return result;
	}

	private String calculateCacheKey(String type, String[] strings, char prefix) {
	    // Sorts the caller's array in place, so callers see their array reordered. Sorting makes
	    // the key independent of order.
	    Arrays.sort(strings, String.CASE_INSENSITIVE_ORDER);
	    int size = strings.length;
        StringBuffer result = new StringBuffer((size+1) * 5 + 1);
		// The prefix keeps the entries of the two lookup methods apart in the shared mCache.
		// Example: type USER with {"ROLE","GRUP"} and 'R' gives "RUSER:_GRUP_ROLE".
		result.append(prefix);
        result.append(type);
        result.append(":");
        for (int i = 0; i < size; i++) {
        	result.append('_');
            result.append(strings[i]);
        }

	    return result.toString();
	}

	/**
	 * Gets all the IDs of the parent types of the given <code>type</code> in the hierarchy.
	 */
	public String[] getParentTypesRecursive(String type, String[] typesOfInterest) {

		// mInstance becomes visible before init finishes, so calls made during initialisation
		// get an empty result.
		if(mIsInitializing)
			return new String[0];

	    // Returns the union, over the types of interest, of the direct parents of type that lead
	    // up to them. Example: USER with {GRUP} gives [GRUP].
	    String key = calculateCacheKey(type, typesOfInterest, 'R');
	    String res[] = null;

        // mCache and mTable stay null until a refresh succeeds, so both are checked.
        if (mCache != null) {
        	res = (String[]) mCache.get(key);
        }
	    if (res != null) {
	        return res;
	    }

	    int size = typesOfInterest.length;

	    IPersistenceCollection result = new PersistenceCollection();

	    for (int i = 0; i < size; i++) {
	    	if (mTable != null) {
	    		IPersistenceMap m = (IPersistenceMap) mTable.get(type);
	    		if (m != null) { // there can be no parent
	    			IPersistenceCollection c = (IPersistenceCollection) m.get(typesOfInterest[i]);
	    			if (c != null) { // not every object type has parents of each type of interest
	    				result.addAll(c);
	    			}
	    		}
	    	}
	    }

	    // The same array object is stored and handed to every later caller with the same key.
	    res = (String[]) result.toArray(new String[result.size()]);
	    if (mCache != null) {
	    	mCache.put(key, res);
	    }
	    return res;

	}

	/**
	 * Appends parentType to the stored direct-parent list of memberType, registers the metadata
	 * again and rebuilds all maps. It throws if the parent type is not 1 or if the pair breaks the
	 * nested-group setting.
	 */
	private void addParent(String memberType, String parentType) throws UMException {
		IPrincipalMetaData metadata = UMFactory.getPrincipalFactory().getPrincipalMetaData(memberType);
		IPrincipalMetaData parentMetadata = UMFactory.getPrincipalFactory().getPrincipalMetaData(parentType);

		if (parentMetadata.getPrincipalType() != 1)
			throw new UMException("Cannot add \"" + parentType + "\" as parent to \"" +
					memberType + "\" because \"" + parentType + "\" is not of type IPrincipalSet.");

		if (!mAllowNestedGroups && "GRUP".equals(parentType) &&
				"GRUP".equals(memberType))
			throw new UMException("Cannot add \"" + parentType + "\" as parent to \"" +
					memberType + "\" because nested groups are disabled (see UME property " +
					ALLOW_NESTED_GROUPS + ")");

		String parents[] = metadata.getAttribute("com.sap.caf.um.metadata",
        	"directparenttypes");
		if(parents != null){
			int size = parents.length;
			// Copy into an array one element longer, with the new parent last.
			String dummy[] = new String[size+1];
			for(int i=0; i<size; i++){
				dummy[i] = parents[i];
			}
			dummy[size] = parentType;
			parents = dummy;
		}
		else{
			parents = new String[] { parentType };
		}

		metadata.setAttribute("com.sap.caf.um.metadata", "directparenttypes", parents);
		UMFactory.getPrincipalFactory().registerPrincipalMetaData(metadata);
		// Without a rebuild, the maps and cache would not show the new parent.
		refreshInternal();
	}

	public IPersistenceCollection getDirectParentTypes(String type){
		if(mIsInitializing || mDirectParents == null)
			return EmptyPersistenceCollection.getInstance();

		// Returns the collection held in the map itself, not a copy.
		IPersistenceCollection c = (IPersistenceCollection) mDirectParents.get(type);
		if(c != null){
			return c;
		} else {
			return EmptyPersistenceCollection.getInstance();
		}
	}

	public IPersistenceCollection getAllPossibleParentTypes(String type){
		if (mIsInitializing || mAllPossibleParentTypes == null) {
			return EmptyPersistenceCollection.getInstance();
		}
		IPersistenceCollection result = (IPersistenceCollection) mAllPossibleParentTypes.get(type);
		if (result == null) {
			return EmptyPersistenceCollection.getInstance();
		} else {
			return result;
		}

	}

	/**
	 * Uses the transitive closure, so a parent of interest at any depth counts. Example: CMCO with
	 * {STRL} is true because STRL is a direct parent of CMCO.
	 */
	public boolean hasParentOfInterest(String type, String[] types) {
		if(mIsInitializing)
			return false;

		IPersistenceCollection directParentTypes = getAllPossibleParentTypes(type);

		if (directParentTypes != null) {
			for (int i = 0; i < types.length; i++) {
				if (directParentTypes.contains(types[i]))
					return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Gets all the IDs of the direct parents of <code>type</code> in the hierarchy.
	 */
	public String[] getDirectParentTypes(String type, String[] types){
		if(mIsInitializing)
			return new String[0];

		// The 'D' prefix keeps these entries apart from getParentTypesRecursive's. Note that the
		// key calculation has sorted types.
		String key = calculateCacheKey(type, types, 'D');
		String res[] = null;
		if (mCache != null) {
        	res = (String[]) mCache.get(key);
        }
	    if(res != null){
	    	return res;
	    }
	    IPersistenceCollection result = new PersistenceCollection();
	    IPersistenceCollection c = null;
	    if (mDirectParents != null) {
	    	c = (IPersistenceCollection) mDirectParents.get(type);
	    }
	    // Keeps the types of interest that are direct parents, in sorted order. Example: CMCO with
	    // {"STRL","GRUP","CMCS"} sorts to CMCS, GRUP, STRL and gives [CMCS, STRL].
	    if(c != null){
	    	int size = types.length;
		    for(int i=0; i < size; i++){
		    	if(c.contains(types[i])){
		    		result.add(types[i]);
		    	}
		    }
	    }
	    res = (String[]) result.toArray(new String[result.size()]);
	    if(mCache != null){
	    	mCache.put(key, res);
	    }
	    return res;
	}


	/**
	 * Read-only stand-alone metadata for a built-in type. Only the direct-parent attribute is
	 * answered, and the setters change nothing.
	 */
	class MetaDataInMemory implements IPrincipalMetaData {

		private String mTypeIdentifier;
		private int mType;
		private String[] mParents;
		private String mTitle;
		private String mDescription;

		public MetaDataInMemory(String typeIdentifier, int type,String[] parents, String title, String description){
			mTypeIdentifier = typeIdentifier;
			mType = type;
			mParents = parents;
			mTitle = title;
			mDescription = description;
		}

		//-------------------------- overrides java.lang.Object -----------
		public boolean equals(Object obj){
			// Equality and hash use only the type identifier.
			if(obj instanceof MetaDataInMemory){
				return mTypeIdentifier.equals(((MetaDataInMemory)obj).mTypeIdentifier);
			}
			return false;
		}
		public int hashCode(){
			return mTypeIdentifier.hashCode();
		}
		//-------------------------- IPrincipalMetaData interface ---------
		public String[] getAttribute(String namespace, String name) {
			// Every other namespace or attribute name yields null, which getDirectParents treats
			// as no parents.
			if("com.sap.caf.um.metadata".equals(namespace)
					&& "directparenttypes".equals(name))
				return mParents;
			else
				return null;
		}
		public String[] getAttributeNames(String namespace) {
			return null;
		}
		public String[] getAttributeNamespaces() {
			return null;
		}
		public String getAttributeType(String namespace, String name) {
			return null;
		}
		public byte[] getBinaryAttribute(String namespace, String name) {
			return null;
		}
		public String getDescription(Locale locale) {
			return mDescription;
		}
		public int getPrincipalType() {
			return mType;
		}
		public String getPrincipalTypeIdentifier() {
			return mTypeIdentifier;
		}
		public String getTitle(Locale locale) {
			return mTitle;
		}
		public boolean setAttribute(String namespace, String name,
				String[] values) {
			return false;
		}
		public boolean setBinaryAttribute(String namespace, String name,
				byte[] value) {
			return false;
		}
		public void setDescription(String description, Locale locale) {
		}
		public void setTitle(String title, Locale locale) {
		}
	}

	public static PrincipalMetaDataManager getInstance(){
		PrincipalMetaDataManager instance = mInstance;
		// Lock-free fast path once init has finished; otherwise the caller goes through the
		// synchronized method.
		if(instance != null && !instance.mIsInitializing){
			return instance;
		}

		return getInstanceInternal();
	}

	/**
	 * mInstance is set before init, and synchronized locks are reentrant. A call from the same
	 * thread during init gets the instance with mIsInitializing still true. Other threads wait on
	 * the lock until init is done.
	 */
	private static synchronized PrincipalMetaDataManager getInstanceInternal(){
		if(mInstance==null){
			mInstance = new PrincipalMetaDataManager();
			mInstance.init();
		}
		return mInstance;
	}
}
