/*
 * Receives remote P4 calls for the destination service and runs them on the local implementation
 * object. The caller gives an operation index, which is a position in the operations table.
 * dispatch reads the arguments for that index from the request input stream, in declared order,
 * and calls the matching method on the delegate. It then writes any return value to the request
 * output stream. If an argument does not cast directly, the broker narrows it to a target class
 * that is loaded on first use and cached in a static field.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;

import java.rmi.Remote;
import java.rmi.server.Operation;

/**
 * INTERFACES OF THE REMOTE OBJECT<BR>
 * com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface<BR>
 * com.sap.engine.services.rmi_p4.Skeleton<BR>
 * java.rmi.Remote<BR>
 *
 */
public class DestinationServiceImplp4_Skel extends P4RemoteObject implements Skeleton, Remote {
	/**
	 * Broker obtained at construction, used by dispatch to narrow arguments whose runtime type
	 * does not cast directly to the parameter type.
	 */
	public P4ObjectBroker broker;
	/**
	 * Constructs Skeleton of p4 type
	 */
	public DestinationServiceImplp4_Skel() {
		broker = P4ObjectBroker.init();
	}

	/**
	 * Array position is the operation number that dispatch switches on, so reordering or inserting
	 * entries changes which method each incoming index reaches; for example index 4 must stay
	 * getDestination(String,String).
	 */
	private final static Operation[] operations = {
		new Operation("getKeystoreViews()"),
		new Operation("updateDestination(java.lang.String,com.sap.security.core.server.destinations.api.Destination)"),
		new Operation("getDestinationTypes()"),
		new Operation("storeDestination(java.lang.String,com.sap.security.core.server.destinations.api.Destination)"),
		new Operation("getDestination(java.lang.String,java.lang.String)"),
		new Operation("removeDestination(java.lang.String,java.lang.String)"),
		new Operation("getDestinationNames(java.lang.String)"),
		new Operation("createDestination(java.lang.String)"),
		new Operation("registerManagementListener(com.sap.engine.frame.state.ManagementListener)")
	};

	/**
	 * METHOD FOR ACCESS BY THE STUBS AND SKELETONS OF THE P4 ALGORITHM
	 */
	public Operation[] getOperations() {
		return operations;
	}

	/**
	 * Names the single remote interface this skeleton serves.
	 */
	private final static java.lang.String[] implementedInterfaces = {"com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface"};

	/**
	 * METHOD FOR ACCESS BY THE STUBS AND SKELETONS OF THE P4 ALGORITHM
	 */
	public java.lang.String[] getImplemntsObjects() {
		return implementedInterfaces;
	}

	/**
	 * METHOD FOR ACCESS BY THE STUBS AND SKELETONS OF THE P4 ALGORITHM
	 */
	public void dispatch(java.rmi.Remote obj, com.sap.engine.services.rmi_p4.Dispatch request, int operation) throws java.lang.Exception {
		// The delegate must be a DestinationServiceImpl; any other delegate makes this cast throw
		// ClassCastException before the request is read.
		DestinationServiceImpl ______impl = (DestinationServiceImpl) this.delegate();
		// Arguments are consumed from this stream strictly in parameter order, so each case reads
		// par1 before par2.
		P4ObjectInput ______in = request.getInputStream();
		// An index outside 0 to 8 matches no case, so no method is invoked and no output stream is
		// requested.
		switch(operation) {
		case 0:
			try {
				java.util.Hashtable result = ______impl.getKeystoreViews();
				// The return value is written as a single object and flushed so it is pushed to
				// the caller before dispatch returns.
				P4ObjectOutput ______out = request.getOutputStream();
				______out.writeObject(result);
				______out.flush();
			} catch (Exception e) {
				// Exceptions from reading, narrowing or the implementation call are rethrown
				// unchanged, so they propagate out of dispatch to its caller.
				throw e;
			}
			break;
		case 1:
			try {
				java.lang.String par1;
				java.lang.Object ______objpar1 = ______in.readObject();
				try {
					par1 = (java.lang.String) ______objpar1;
				} catch (java.lang.ClassCastException e) {
					// When the read object is not directly a String, the broker narrows it; the
					// String class is loaded only the first time this path runs and is reused
					// afterwards.
					par1 = (java.lang.String) broker.narrow(______objpar1, (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass);
				}
				com.sap.security.core.server.destinations.api.Destination par2;
				java.lang.Object ______objpar2 = ______in.readObject();
				try {
					par2 = (com.sap.security.core.server.destinations.api.Destination) ______objpar2;
				} catch (java.lang.ClassCastException e) {
					par2 = (com.sap.security.core.server.destinations.api.Destination) broker.narrow(______objpar2, (destinationClass == null) ? (destinationClass = loadClass("com.sap.security.core.server.destinations.api.Destination")) : destinationClass);
				}
				// updateDestination returns nothing, so after the call the output stream is only
				// obtained and no object is written.
				______impl.updateDestination(par1, par2);
				request.getOutputStream();
			} catch (Exception e) {
				throw e;
			}
			break;
		case 2:
			try {
				// Same read-free pattern as case 0: the call takes no arguments, so the input
				// stream is not touched.
				java.util.List result = ______impl.getDestinationTypes();
				P4ObjectOutput ______out = request.getOutputStream();
				______out.writeObject(result);
				______out.flush();
			} catch (Exception e) {
				throw e;
			}
			break;
		case 3:
			try {
				java.lang.String par1;
				java.lang.Object ______objpar1 = ______in.readObject();
				try {
					par1 = (java.lang.String) ______objpar1;
				} catch (java.lang.ClassCastException e) {
					par1 = (java.lang.String) broker.narrow(______objpar1, (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass);
				}
				com.sap.security.core.server.destinations.api.Destination par2;
				// The second argument follows the name on the stream; the Destination class is
				// loaded and cached in destinationClass only if narrowing is needed.
				java.lang.Object ______objpar2 = ______in.readObject();
				try {
					par2 = (com.sap.security.core.server.destinations.api.Destination) ______objpar2;
				} catch (java.lang.ClassCastException e) {
					par2 = (com.sap.security.core.server.destinations.api.Destination) broker.narrow(______objpar2, (destinationClass == null) ? (destinationClass = loadClass("com.sap.security.core.server.destinations.api.Destination")) : destinationClass);
				}
				______impl.storeDestination(par1, par2);
				request.getOutputStream();
			} catch (Exception e) {
				throw e;
			}
			break;
		case 4:
			try {
				java.lang.String par1;
				java.lang.Object ______objpar1 = ______in.readObject();
				try {
					par1 = (java.lang.String) ______objpar1;
				} catch (java.lang.ClassCastException e) {
					par1 = (java.lang.String) broker.narrow(______objpar1, (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass);
				}
				java.lang.String par2;
				java.lang.Object ______objpar2 = ______in.readObject();
				try {
					par2 = (java.lang.String) ______objpar2;
				} catch (java.lang.ClassCastException e) {
					// Both parameters share the stringClass cache, so whichever read needs
					// narrowing first loads the class for both.
					par2 = (java.lang.String) broker.narrow(______objpar2, (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass);
				}
				com.sap.security.core.server.destinations.api.Destination result = ______impl.getDestination(par1, par2);
				P4ObjectOutput ______out = request.getOutputStream();
				______out.writeObject(result);
				______out.flush();
			} catch (Exception e) {
				throw e;
			}
			break;
		case 5:
			try {
				java.lang.String par1;
				java.lang.Object ______objpar1 = ______in.readObject();
				try {
					par1 = (java.lang.String) ______objpar1;
				} catch (java.lang.ClassCastException e) {
					par1 = (java.lang.String) broker.narrow(______objpar1, (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass);
				}
				java.lang.String par2;
				java.lang.Object ______objpar2 = ______in.readObject();
				try {
					par2 = (java.lang.String) ______objpar2;
				} catch (java.lang.ClassCastException e) {
					par2 = (java.lang.String) broker.narrow(______objpar2, (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass);
				}
				// Void call: the output stream is requested afterwards but left empty.
				______impl.removeDestination(par1, par2);
				request.getOutputStream();
			} catch (Exception e) {
				throw e;
			}
			break;
		case 6:
			try {
				java.lang.String par1;
				java.lang.Object ______objpar1 = ______in.readObject();
				try {
					par1 = (java.lang.String) ______objpar1;
				} catch (java.lang.ClassCastException e) {
					par1 = (java.lang.String) broker.narrow(______objpar1, (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass);
				}
				// The single String argument selects which names are listed; the resulting List is
				// serialized whole.
				java.util.List result = ______impl.getDestinationNames(par1);
				P4ObjectOutput ______out = request.getOutputStream();
				______out.writeObject(result);
				______out.flush();
			} catch (Exception e) {
				throw e;
			}
			break;
		case 7:
			try {
				java.lang.String par1;
				java.lang.Object ______objpar1 = ______in.readObject();
				try {
					par1 = (java.lang.String) ______objpar1;
				} catch (java.lang.ClassCastException e) {
					par1 = (java.lang.String) broker.narrow(______objpar1, (stringClass == null) ? (stringClass = loadClass("java.lang.String")) : stringClass);
				}
				// The Destination returned by createDestination is sent back as the reply object.
				com.sap.security.core.server.destinations.api.Destination result = ______impl.createDestination(par1);
				P4ObjectOutput ______out = request.getOutputStream();
				______out.writeObject(result);
				______out.flush();
			} catch (Exception e) {
				throw e;
			}
			break;
		case 8:
			try {
				com.sap.engine.frame.state.ManagementListener par1;
				java.lang.Object ______objpar1 = ______in.readObject();
				try {
					par1 = (com.sap.engine.frame.state.ManagementListener) ______objpar1;
				} catch (java.lang.ClassCastException e) {
					// A listener that arrives as a remote reference rather than a local
					// ManagementListener is narrowed through the broker before registration.
					par1 = (com.sap.engine.frame.state.ManagementListener) broker.narrow(______objpar1, (managementListenerClass == null) ? (managementListenerClass = loadClass("com.sap.engine.frame.state.ManagementListener")) : managementListenerClass);
				}
				______impl.registerManagementListener(par1);
				// registerManagementListener returns nothing, so no reply object is written.
				request.getOutputStream();
			} catch (Exception e) {
				throw e;
			}
			break;
		}
	}

	/**
	 * Lazily filled class caches shared by all skeleton instances; each stays null until a narrow
	 * for its type first occurs.
	 */
	static Class stringClass;
	static Class destinationClass;
	static Class managementListenerClass;

	/**
	 * Returns java.lang.Class object of class
	 */
	private static Class loadClass(String name) {
		try {
			// Looks the class up by fully qualified name through Class.forName.
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// The checked ClassNotFoundException is turned into NoClassDefFoundError, an Error.
			// The catch (Exception) blocks in dispatch do not catch it, so it leaves dispatch
			// directly.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
