/*
 * Serves remote calls for the VSI runtime interface by mapping an operation number to a method on
 * the VSIServiceRuntimeInterfaceImpl delegate. The caller passes that number to dispatch, and it
 * is the index of the matching signature in the operations table. For each call, dispatch reads
 * the arguments from the call's input stream in signature order and invokes the delegate. If the
 * method returns a value, dispatch writes it to the call's output stream and flushes. Arguments
 * that fail a plain cast are converted through the P4 broker, and the Class objects used for that
 * are loaded on first use and cached in static fields.
 */
package com.sap.security.core.server.vsi.service;

import com.sap.engine.frame.state.ManagementListener;
import com.sap.engine.services.rmi_p4.Dispatch;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectInput;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.Skeleton;
import com.sap.security.core.server.vsi.service.configuration.VSIAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIDefaults;
import com.sap.security.core.server.vsi.service.configuration.VSIGroup;
import com.sap.security.core.server.vsi.service.configuration.VSIProfile;
import com.sap.security.core.server.vsi.service.configuration.VSIServer;

import java.io.ObjectOutput;
import java.rmi.Remote;
import java.rmi.server.Operation;

public class VSIServiceRuntimeInterfaceImplp4_Skel extends P4RemoteObject implements Skeleton, Remote {

  public VSIServiceRuntimeInterfaceImplp4_Skel() {
  }

  /**
   * Returns the shared static table itself. A caller that changes an entry changes it for every
   * skeleton instance.
   */
  public Operation[] getOperations() {
    return operations;
  }

  /**
   * Names the single remote interface this skeleton serves.
   */
  public String[] getImplemntsObjects() {
    return _implements;
  }

  /**
   * The position of each signature is its operation number, and it must match the case with the
   * same number in dispatch. For example, "getRFCDestinations(boolean)" is entry 3 and is served
   * by case 3. Inserting or reordering an entry without renumbering the switch would route calls
   * to the wrong method. The 28 entries run from 0 to 27.
   */
  private static final Operation operations[] = {
                                  new Operation("getVSIGroupConfiguration()"),
                                  new Operation("getJMXDefaultConfiguration()"),
                                  new Operation("createSubVSIConfiguration(java.lang.Object,java.lang.Object,boolean)"),
                                  new Operation("getRFCDestinations(boolean)"),
                                  new Operation("createVSIConfiguration(java.lang.Object)"),
                                  new Operation("registerManagementListener(com.sap.engine.frame.state.ManagementListener)"),
                                  new Operation("getJMXGroupConfiguration()"),
                                  new Operation("deleteJMXConfiguration(java.lang.Object)"),
                                  new Operation("getJMXProfile(java.lang.String)"),
                                  new Operation("getJMXServerConfiguration()"),
                                  new Operation("getJMXGroup(java.lang.String)"),
                                  new Operation("modifyVSIConfiguration(java.lang.Object)"),
                                  new Operation("createJMXConfiguration(java.lang.Object)"),
                                  new Operation("activateVSIConfiguration(java.lang.Object)"),
                                  new Operation("deleteVSIConfiguration(java.lang.Object)"),
                                  new Operation("getJMXAdapter(java.lang.String)"),
                                  new Operation("getVSIAdapterConfiguration()"),
                                  new Operation("deactivateVSIConfiguration(java.lang.Object)"),
                                  new Operation("getVSIServerConfiguration()"),
                                  new Operation("getJMXServer(java.lang.String)"),
                                  new Operation("getJMXProfileConfiguration()"),
                                  new Operation("getVSIDefaultConfiguration()"),
                                  new Operation("modifyJMXConfiguration(java.lang.Object)"),
                                  new Operation("getJMXAdapterConfiguration()"),
                                  new Operation("activateJMXConfiguration(java.lang.Object)"),
                                  new Operation("createSubJMXConfiguration(java.lang.Object,java.lang.Object,boolean)"),
                                  new Operation("getVSIProfileConfiguration()"),
                                  new Operation("deactivateJMXConfiguration(java.lang.Object)")
                                            };

  /**
   * Holds one fully qualified interface name, returned by getImplemntsObjects.
   */
  private static final String _implements[] = {
                                   "com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface"
                                             };

  /**
   * Each skeleton instance gets its own broker reference. The broker is used only to narrow
   * arguments that fail a plain cast.
   */
  public P4ObjectBroker broker = P4ObjectBroker.init();

  /**
   * The operation argument selects the method, and the target argument is not read. Numbers
   * outside 0 to 27 match no case, so nothing is read, invoked or written.
   */
  public void dispatch(Remote target, Dispatch call, int operation) throws Exception {
    // Looked up once per call. If delegate() yields another type, the cast throws
    // ClassCastException before any argument is read.
    VSIServiceRuntimeInterfaceImpl delegate = (VSIServiceRuntimeInterfaceImpl) delegate();
    ObjectOutput objectOutput;
    // Fetched before the switch and shared by every case that reads arguments. Cases without
    // arguments simply leave it unread.
    P4ObjectInput objectInput = call.getInputStream();
    switch (operation) {
      case 0:
        try {
          // Result-returning cases follow one pattern: invoke the delegate, then write the result
          // with writeObject, then flush so the reply leaves the stream buffer. A null result is
          // written as a null object.
          VSIGroup[] __result = delegate.getVSIGroupConfiguration();
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          // Rethrows unchanged, so an exception from reading, from the delegate or from writing
          // reaches the caller of dispatch as it was.
          throw ex;
        } break;
      case 1:
        try {
          Object __result = delegate.getJMXDefaultConfiguration();
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 2:
        try {
          // Arguments must be read in the order the client wrote them: both objects first, then
          // the boolean.
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            // The broker converts the received object to the target class when a direct cast is
            // not possible. The class is loaded by name on first need and cached in objectClass
            // for later calls.
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          Object received2 = objectInput.readObject();
          Object parameter2;
          try {
            parameter2 = (Object) received2;
          } catch (ClassCastException ex0) {
            parameter2 = (Object) broker.narrow(received2,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          // The boolean is a primitive read with readBoolean, not readObject. It therefore has to
          // come after the two objects, matching the signature order.
          boolean flag3 = objectInput.readBoolean();
          delegate.createSubVSIConfiguration(parameter1, parameter2, flag3);
          // Void operations fetch the output stream but write and flush nothing. The break inside
          // the try leaves the switch directly.
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 3:
        try {
          // The single boolean argument is read as a primitive, with no cast or narrowing step.
          boolean flag1 = objectInput.readBoolean();
          String[] __result = delegate.getRFCDestinations(flag1);
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 4:
        try {
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          delegate.createVSIConfiguration(parameter1);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 5:
        try {
          Object received1 = objectInput.readObject();
          ManagementListener parameter1;
          try {
            // A received object that is not already a ManagementListener is passed to the broker,
            // which narrows it to that interface.
            parameter1 = (ManagementListener) received1;
          } catch (ClassCastException ex0) {
            // The ManagementListener class is loaded once and then reused from
            // managementListenerClass.
            parameter1 = (ManagementListener) broker.narrow(received1,
                managementListenerClass == null
                ? (managementListenerClass = classForName("com.sap.engine.frame.state.ManagementListener"))
                : managementListenerClass);
          }
          delegate.registerManagementListener(parameter1);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 6:
        try {
          // Declared as Object because the delegate's JMX getters are written as plain objects.
          // The VSI getters, by contrast, return typed arrays.
          Object __result = delegate.getJMXGroupConfiguration();
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 7:
        try {
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          delegate.deleteJMXConfiguration(parameter1);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 8:
        try {
          Object received1 = objectInput.readObject();
          String parameter1;
          try {
            // Names for the lookup methods (cases 8, 10, 15 and 19) arrive as objects. They are
            // cast to String, falling back to the broker when the cast fails.
            parameter1 = (String) received1;
          } catch (ClassCastException ex0) {
            // The String class used for narrowing is cached in stringClass after the first lookup.
            parameter1 = (String) broker.narrow(received1,
                stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
          }
          // The single String argument selects which item the delegate returns. Whatever it
          // returns, null included, is serialized back.
          Object __result = delegate.getJMXProfile(parameter1);
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 9:
        try {
          Object __result = delegate.getJMXServerConfiguration();
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 10:
        try {
          Object received1 = objectInput.readObject();
          String parameter1;
          try {
            parameter1 = (String) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (String) broker.narrow(received1,
                stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
          }
          Object __result = delegate.getJMXGroup(parameter1);
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 11:
        try {
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          delegate.modifyVSIConfiguration(parameter1);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 12:
        try {
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          delegate.createJMXConfiguration(parameter1);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 13:
        try {
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          delegate.activateVSIConfiguration(parameter1);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 14:
        try {
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          delegate.deleteVSIConfiguration(parameter1);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 15:
        try {
          Object received1 = objectInput.readObject();
          String parameter1;
          try {
            parameter1 = (String) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (String) broker.narrow(received1,
                stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
          }
          Object __result = delegate.getJMXAdapter(parameter1);
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 16:
        try {
          // The VSI configuration getters return typed arrays, which writeObject serializes as a
          // whole in one call.
          VSIAdapter[] __result = delegate.getVSIAdapterConfiguration();
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 17:
        try {
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          delegate.deactivateVSIConfiguration(parameter1);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 18:
        try {
          VSIServer[] __result = delegate.getVSIServerConfiguration();
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 19:
        try {
          Object received1 = objectInput.readObject();
          String parameter1;
          try {
            parameter1 = (String) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (String) broker.narrow(received1,
                stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass);
          }
          Object __result = delegate.getJMXServer(parameter1);
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 20:
        try {
          Object __result = delegate.getJMXProfileConfiguration();
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 21:
        try {
          // Returns a single VSIDefaults object rather than an array, unlike the other VSI
          // configuration getters.
          VSIDefaults __result = delegate.getVSIDefaultConfiguration();
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 22:
        try {
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          delegate.modifyJMXConfiguration(parameter1);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 23:
        try {
          Object __result = delegate.getJMXAdapterConfiguration();
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 24:
        try {
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          delegate.activateJMXConfiguration(parameter1);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 25:
        try {
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          // Same read order as case 2: parent object, child object, then the boolean flag.
          Object received2 = objectInput.readObject();
          Object parameter2;
          try {
            parameter2 = (Object) received2;
          } catch (ClassCastException ex0) {
            parameter2 = (Object) broker.narrow(received2,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          boolean flag3 = objectInput.readBoolean();
          // The delegate receives both objects and the flag exactly as read. The stub performs no
          // checks on them.
          delegate.createSubJMXConfiguration(parameter1, parameter2, flag3);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
      case 26:
        try {
          // Same pattern as cases 0, 16 and 18: no arguments, one typed array written back.
          VSIProfile[] __result = delegate.getVSIProfileConfiguration();
          objectOutput = call.getOutputStream();
          objectOutput.writeObject(__result);
        objectOutput.flush();
        } catch (Exception ex) {
          throw ex;
        } break;
      case 27:
        try {
          Object received1 = objectInput.readObject();
          Object parameter1;
          try {
            parameter1 = (Object) received1;
          } catch (ClassCastException ex0) {
            parameter1 = (Object) broker.narrow(received1,
                objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
          }
          // The last operation number, 27, matches the final entry of the operations table.
          delegate.deactivateJMXConfiguration(parameter1);
          objectOutput = call.getOutputStream();
          break;
        } catch (Exception ex) {
          throw ex;
        } 
    }
  }

  /**
   * Lazily filled caches shared by all instances, used only as targets for broker.narrow. Each
   * stays null until a cast first fails for its type.
   */
  static Class objectClass;
  static Class managementListenerClass;
  static Class stringClass;

  /**
   * Loads the class through Class.forName using the caller's class loader.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // Converted to NoClassDefFoundError, an Error. It therefore escapes the catch (Exception)
      // blocks in dispatch rather than being handled there.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
