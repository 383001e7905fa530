package com.sap.security.saml2.lib.extensions;

import com.sap.security.saml2.lib.interfaces.extensions.SAML2ExtensionSupplier;
import com.sap.security.saml2.lib.interfaces.extensions.SAML2ExternalAttributesSupplier;
import com.sap.security.saml2.lib.interfaces.extensions.read.SAML2ExtensionSupplierDescriptor;
import com.sap.tc.logging.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 
 *Singleton responsible for registration and unregistration of {@link SAML2ExtensionSupplier}s. It also performs the suppliers provisioning.
 *
 */
public class SAML2ExtensionService {

	/**
	 * Registered extension suppliers per message type, keyed by supplier name.
	 */
	private Map<SAML2MessageType, Map<String, SAML2ExtensionSupplier>> registeredSuppliers;
	/**
	 * Attribute suppliers are keyed by supplier name only, with no message type, so two suppliers
	 * with the same name replace each other.
	 */
	private Map<String, SAML2ExternalAttributesSupplier> registeredAttributeSuppliers;
	private static SAML2ExtensionService instance;
	
	/**
	 * The external attributes supplier will be registered using the specified name. 
	 * If there already is registered external attributes supplier with given name,
	 * the old one will be replaced with the new one.
	 * @param supplier the attributes supplier to be registered.
	 */
	public synchronized void registerAttributesSupplier(SAML2ExternalAttributesSupplier supplier)
	{
		// put returns the previous entry, which is used only for the trace message; replacement
		// happens whether or not debug tracing is enabled.
		SAML2ExternalAttributesSupplier registeredSupplier = registeredAttributeSuppliers.put(supplier.getName(), supplier);
		if (LOCATION.beDebug()) {
			String supplierReplacedMessage = "";
			if (registeredSupplier != null) {
				supplierReplacedMessage = ". The old external attribute supplier will be replaced";
			}
			LOCATION.debugT("Registering external attribute supplier with name \"{0}\"{1}", new Object[]{supplier.getName(), supplierReplacedMessage});
		}
	}
	
	/**
	 * Unregisters the external attributes supplier registered with the name of the given supplier.
	 * @param supplier the supplier which should be unregistered
	 */
	public synchronized void unregisterAttributesSupplier(SAML2ExternalAttributesSupplier supplier)
	{
		// Removal goes by name, so whichever supplier currently holds that name is removed, even
		// if it is a different object from the argument.
		SAML2ExternalAttributesSupplier removedAttributeSupplier = registeredAttributeSuppliers.remove(supplier.getName());
		if (LOCATION.beDebug()) {
			if (removedAttributeSupplier == null) {
				LOCATION.debugT("No attribute supplier with name \"{0}\" to be unregistered", new Object[]{supplier.getName()});
			}
			else {
				LOCATION.debugT("External attribute supplier with name \"{0}\" was unregistered", new Object[]{supplier.getName()});
			}
		}
	}
	
	/**
	 * Returns all registered attribute suppliers. The order has not been specified.
	 *  
	 * @return the collection of external attribute suppliers.
	 */
	public synchronized Collection<SAML2ExternalAttributesSupplier> getAllAttributeSuppliers() {
		// Returns a copy of the map values taken under the lock; it does not reflect later
		// registrations.
		return new ArrayList<SAML2ExternalAttributesSupplier>(registeredAttributeSuppliers.values());
	}
	
	/**
	 * Registers the given extension supplier for the given SAML2 message type. 
	 * If there already is registered extension supplier with given name and message type,
	 * the old one will be replaced with the new one.
	 * @param supplier the extension supplier to be registered.
	 * @param type the message type to which this supplier will be bound.
	 */
	public synchronized void registerExtensionSupplier(
			SAML2ExtensionSupplier supplier, SAML2MessageType type)
	{
		// The inner map for a message type is created on first registration and is kept even after
		// its last supplier is unregistered.
		Map<String, SAML2ExtensionSupplier> suppliersForType = registeredSuppliers.get(type);
		if (suppliersForType == null) {
			suppliersForType = new HashMap<String, SAML2ExtensionSupplier>();
			registeredSuppliers.put(type, suppliersForType);
		}
		SAML2ExtensionSupplier oldSupplier = suppliersForType.put(supplier.getName(), supplier);
		if (LOCATION.beDebug()) {
			String additionalStr = oldSupplier == null ? "" : ". The old supplier with the same name will be replaced";
			LOCATION.debugT("Registering new extension supplier: " + supplier.getName() + additionalStr);
		}
	}
	
	/**
	 * Unregisters given supplier if it is registered for the given SAML2 message type
	 * @param supplier the supplier which should be unregistered if registered for given message type
	 * @param type the SAML2 message type, for which the supplier registration should be removed
	 */
	public synchronized void unregisterExtensionSupplier(
			SAML2ExtensionSupplier supplier, SAML2MessageType type)
	{
		Map<String, SAML2ExtensionSupplier> suppliersForType = registeredSuppliers.get(type);
		SAML2ExtensionSupplier oldSupplier = null;
		if (suppliersForType != null) {
			oldSupplier = suppliersForType.remove(supplier.getName());
		}
		if (LOCATION.beDebug()) {
			String traceStr;
			// Both the case of no map for the type and the case of no entry with that name produce
			// the same "not registered" trace.
			if (suppliersForType == null || oldSupplier == null) {
				traceStr = "Supplier with name " + supplier.getName() + " is not registered and won't be unregistered";
			}
			else {
				traceStr = "Supplier " + supplier.getName() + " was successfully unregistered";
			}
			LOCATION.debugT(traceStr);
		}
	}

	/**
	 * Returns the supplier registered with given name and message type. If there is
	 * no supplier with such a name and message type, returns null.
	 * 
	 * @param supplierName
	 *            supplier name by which it has been registered.
	 * @param type
	 *            message type for which this supplier has been registered.
	 * @return the supplier registered with given name for the given message
	 *         type.
	 */
	public synchronized SAML2ExtensionSupplier getRegisteredSupplier(String supplierName,
			SAML2MessageType type)
	{
		// Synchronized like register and unregister, so lookups never read the maps while they
		// change.
		Map<String, SAML2ExtensionSupplier> suppliersForType = registeredSuppliers.get(type);
		if (suppliersForType == null) {
			return null;
		}
		return suppliersForType.get(supplierName);
	}
	
	/**
	 * Returns descriptors of all registered supplier modules.
	 * @return all suppliers descriptors.
	 */
	public synchronized Set<SAML2ExtensionSupplierDescriptor> getAllSuppliers()
	{
		// Builds a new snapshot set of name and type pairs rather than exposing the registry maps.
		// Empty inner maps left behind by unregistration contribute nothing.
		Set<SAML2ExtensionSupplierDescriptor> ret = new HashSet<SAML2ExtensionSupplierDescriptor>();
		Set<SAML2MessageType> types = registeredSuppliers.keySet();
		Iterator<SAML2MessageType> iterator = types.iterator();
		while (iterator.hasNext()) {
			SAML2MessageType type = iterator.next();
			Map<String, SAML2ExtensionSupplier> suppliersForType = registeredSuppliers.get(type);
			Set<String> supplierNames = suppliersForType.keySet();
			Iterator<String> iterator2 = supplierNames.iterator();
			while (iterator2.hasNext()) {
				ret.add(new SAML2ExtensionSupplierWithType(iterator2.next(), type));
			}
		}
		return ret;
	}

	/**
	 * 
	 * @return the singleton instance of the service
	 */
	public synchronized static SAML2ExtensionService getInstance(){
		if (instance == null) {
			instance = new SAML2ExtensionService();
		}
		
		return instance;
	}

	private SAML2ExtensionService() {
		registeredSuppliers = new HashMap<SAML2MessageType, Map<String,SAML2ExtensionSupplier>>();
		registeredAttributeSuppliers = new HashMap<String, SAML2ExternalAttributesSupplier>();
	}
	
	private static final Location LOCATION = Location.getLocation(SAML2ExtensionService.class);
}
