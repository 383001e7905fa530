/*
 * Acts as the client-side proxy for the destination service on the P4 remote-call layer. Each of
 * its nine operations runs in one of two modes. When isLocal is set, the method gets an in-process
 * delegate from p4remote and checks a permission named after the operation, then calls the
 * delegate directly, or through reflection when the delegate cannot be cast to the interface.
 * Otherwise it opens a Call whose number is the operation's index in operations, writes the
 * arguments in order, invokes, reads any result, and ends the call in a finally block. Failures
 * are rethrown under their declared types or mapped to P4RuntimeException codes through the
 * broker.
 */
package com.sap.security.core.server.destinations.service;

import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.security.core.server.destinations.api.Destination;

/**
 * The class declares no instance state of its own. isLocal, p4remote, broker and the p4_ helper
 * methods are inherited through StubImpl, and every method here reads them without assigning them.
 * The only fields declared here are the static operations table and the static Class caches at the
 * bottom.
 */
@SuppressWarnings({ "unused", "serial" })
public class DestinationServiceWrapperInterface_Stub extends com.sap.engine.services.rmi_p4.StubImpl
        implements com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface {

    // An entry's position in this array is the operation number each method passes to p4_newCall:
    // 0 is getDestination, 3 is createDestination and 8 is registerManagementListener. The same
    // strings, character for character, are also passed to checkPermission in the local paths.
    // Reordering entries changes the number a method sends, and renaming one desynchronises the
    // permission names.
    private static final java.lang.String[] operations = new java.lang.String[] { "getDestination(java.lang.String,java.lang.String)",
            "getDestinationTypes()", "getDestinationNames(java.lang.String)", "createDestination(java.lang.String)",
            "removeDestination(java.lang.String,java.lang.String)",
            "updateDestination(java.lang.String,com.sap.security.core.server.destinations.api.Destination)",
            "storeDestination(java.lang.String,com.sap.security.core.server.destinations.api.Destination)",
            "getKeystoreViews()", "registerManagementListener(com.sap.engine.frame.state.ManagementListener)" };

    // Returns the static array itself rather than a copy, so every caller sees the same nine
    // entries in the order listed above.
    public String[] p4_getOperations() {
        return operations;
    }

    // Fetches one Destination identified by two strings. It is the template for the other methods:
    // a local branch that returns or throws, followed by a remote branch that is reached only when
    // isLocal is false.
    public Destination getDestination(String systemName, String name)
            throws com.sap.security.core.server.destinations.api.DestinationException, java.rmi.RemoteException {
        // Every path inside this block ends in a return or a throw, so the Call-based code below
        // never runs for a local stub.
        if (this.isLocal) {
            if (p4remote == null) {
                // This method declares RemoteException, so a missing p4remote is reported as the
                // checked NoSuchObjectException with an empty message. getDestinationTypes, which
                // declares nothing, uses an unchecked P4RuntimeException for the same case.
                throw new java.rmi.NoSuchObjectException("");
            }
            // delegate() and checkPermission both sit outside the try block. A
            // NoSuchObjectException, or anything checkPermission throws, therefore reaches the
            // caller directly and skips the debug logging done by the catch clauses below.
            java.rmi.Remote localp4remote = p4remote.delegate();
            // The permission name is exactly operations[0]. Changing the method signature without
            // changing this string would check a different permission.
            p4remote.checkPermission("getDestination(java.lang.String,java.lang.String)");
            try {
                // This cast fails when the delegate does not implement the interface type visible
                // to this stub, for example when it was loaded by another class loader. That
                // ClassCastException does not end the call; control moves to the reflective
                // fallback below.
                com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface remote = (com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface) localp4remote;
                // The delegate's result goes through p4_replicate and then broker.narrow against
                // the cached Destination class before the final cast. A ClassCastException from
                // that cast also lands in the reflective fallback, which repeats the call.
                return (com.sap.security.core.server.destinations.api.Destination) broker.narrow(
                        p4_replicate(remote.getDestination(systemName, name)),
                        destinationClass == null
                                ? (destinationClass = classForName("com.sap.security.core.server.destinations.api.Destination"))
                                : destinationClass);
            } catch (java.lang.ClassCastException rex) {
                // Reflective fallback. The arguments are packed in parameter order (systemName,
                // then name) next to matching type entries, so p4_invokeReflect receives the
                // method name, the values and the signature together.
                java.lang.Object[] paramsArray = new java.lang.Object[2];
                paramsArray[0] = systemName;
                paramsArray[1] = name;
                java.lang.Class[] paramsClasses = new java.lang.Class[2];
                // Both parameters are String. At most the first of these two lines can call
                // classForName, because it fills stringClass before the second line reads it.
                paramsClasses[0] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
                paramsClasses[1] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
                // Java catch clauses cover only their own try block. Exceptions thrown from this
                // inner try or from its catch clauses are therefore not seen by the outer
                // RuntimeException, DestinationException and RemoteException handlers, and leave
                // the method without being logged.
                try {
                    return (com.sap.security.core.server.destinations.api.Destination) broker.narrow(
                            p4_replicate(p4_invokeReflect(localp4remote, "getDestination", paramsArray,
                                    paramsClasses)),
                            destinationClass == null
                                    ? (destinationClass = classForName(
                                            "com.sap.security.core.server.destinations.api.Destination"))
                                    : destinationClass);
                } catch (java.lang.NoSuchMethodException e) {
                    // Reflection problems are mapped to fixed codes, each with the cause attached
                    // and the same first argument 1. NoSuchMethodException maps to p4_0022 here,
                    // and IllegalAccessException to p4_0024 on the next catch. The value from
                    // getException is cast through Object so it can be thrown as
                    // P4RuntimeException whatever getException's declared return type is.
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0022", e);
                } catch (java.lang.IllegalAccessException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The delegate's own exception is unwrapped from InvocationTargetException and
                    // replicated before it is sorted. The two checked types this method declares
                    // are rethrown under their own types; anything else becomes p4_0026. For
                    // example, a DestinationException from the delegate stays a
                    // DestinationException, while an IllegalStateException arrives as a
                    // P4RuntimeException with code p4_0026.
                    Throwable tr = (Throwable) p4_replicate(e.getTargetException());
                    if (tr instanceof com.sap.security.core.server.destinations.api.DestinationException) {
                        throw (com.sap.security.core.server.destinations.api.DestinationException) tr;
                    } else if (tr instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException) tr;
                    } else {
                        throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0026", tr);
                    }
                }
            } catch (java.lang.RuntimeException rex) {
                // ClassCastException is itself a RuntimeException, so this broader catch must come
                // after it for the code to compile. It only sees runtime exceptions from the
                // direct call or the narrowing. It writes a message and the exception to the
                // broker log at debug level, then rethrows the same instance without replicating
                // it.
                broker.log("P4 Call exception: Exception in execute <getDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(rex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw rex;
            } catch (com.sap.security.core.server.destinations.api.DestinationException ex) {
                broker.log("P4 Call exception: Exception in execute <getDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                // Checked exceptions from the direct call are logged the same way. Unlike the
                // runtime case, they are passed through p4_replicate before being rethrown under
                // the declared type.
                throw (com.sap.security.core.server.destinations.api.DestinationException) p4_replicate(ex);
            } catch (java.rmi.RemoteException ex) {
                broker.log("P4 Call exception: Exception in execute <getDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (java.rmi.RemoteException) p4_replicate(ex);
            }
        }
        // Remote path. call is declared outside the try so the finally block can end it. result is
        // assigned only inside the try, on one of the two cast branches.
        com.sap.engine.services.rmi_p4.Call call = null;
        com.sap.security.core.server.destinations.api.Destination result;
        try {
            // Operation number 0 is getDestination's index in operations. The number, not the
            // name, selects what is invoked through this call.
            call = p4_newCall(0);
            com.sap.engine.services.rmi_p4.P4ObjectOutput op = call.getOutputStream();
            // The arguments are written in parameter order, systemName then name. Swapping these
            // two writes would swap the values the invoked operation receives, even though both
            // are Strings and nothing here would fail.
            op.writeObject(systemName);
            op.writeObject(name);
            // p4_invoke runs after all arguments are written and before the result stream is
            // requested. Exactly one object is then read back as the return value.
            p4_invoke(call);
            com.sap.engine.services.rmi_p4.P4ObjectInput ip = call.getResultStream();
            java.lang.Object rr = ip.readObject();
            try {
                // A plain cast is tried first. broker.narrow is used only when that cast fails,
                // which also fills destinationClass on first use.
                result = (com.sap.security.core.server.destinations.api.Destination) rr;
            } catch (java.lang.ClassCastException ex) {
                result = (com.sap.security.core.server.destinations.api.Destination) broker.narrow(rr,
                        destinationClass == null
                                ? (destinationClass = classForName(
                                        "com.sap.security.core.server.destinations.api.Destination"))
                                : destinationClass);
            }
            return result;
        } catch (com.sap.security.core.server.destinations.api.DestinationException ex1) {
            throw ex1;
        } catch (java.rmi.RemoteException ex1) {
            throw ex1;
        } catch (java.lang.Exception tr) {
            // Testing the cached RuntimeException class with isAssignableFrom works like an
            // instanceof test. An unchecked exception such as IllegalArgumentException is rethrown
            // as is. A checked one such as an IOException is wrapped in a P4RuntimeException with
            // code p4_0011 and the original attached.
            if ((runtimeExceptionClass == null
                    ? (runtimeExceptionClass = classForName("java.lang.RuntimeException"))
                    : runtimeExceptionClass).isAssignableFrom(tr.getClass())) {
                throw (java.lang.RuntimeException) tr;
            }
            throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0011", tr);
        } finally {
            // Both calls run on every exit from the try, whether it returned a result or threw,
            // and always in this order: p4_done first, then releaseInputStream.
            p4_done(call);
            call.releaseInputStream();
        }
    }

    // Returns the list of destination types. The method declares no checked exceptions, so every
    // failure in its local path must surface unchecked. A missing p4remote and a
    // NoSuchObjectException from delegate() both become a P4RuntimeException with code p4_0020.
    public java.util.List getDestinationTypes() {
        if (this.isLocal) {
            if (p4remote == null) {
                // The first argument 1 and code p4_0020 match the catch clause a few lines below.
                // That catch differs only in attaching the NoSuchObjectException as the cause;
                // here no exception exists yet, so null is passed.
                throw (P4RuntimeException) (java.lang.Object) broker.getException(1, "p4_0020", null);
            }
            java.rmi.Remote localp4remote;
            try {
                // delegate() and checkPermission sit in their own try here, unlike in
                // getDestination. NoSuchObjectException is checked and may not escape a method
                // that declares no exceptions.
                localp4remote = p4remote.delegate();
                p4remote.checkPermission("getDestinationTypes()");
            } catch (java.rmi.NoSuchObjectException ex) {
                throw (P4RuntimeException) (java.lang.Object) broker.getException(1, "p4_0020", ex);
            }
            try {
                com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface remote = (com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface) localp4remote;
                // The result is narrowed against listClass. getDestinationNames uses the same
                // cache, so whichever of the two runs first fills it for both.
                return (java.util.List) broker.narrow(p4_replicate(remote.getDestinationTypes()),
                        listClass == null ? (listClass = classForName("java.util.List")) : listClass);
            } catch (java.lang.ClassCastException rex) {
                // Empty value and type arrays identify the no-argument getDestinationTypes when
                // the call falls back to reflection.
                java.lang.Object[] paramsArray = new java.lang.Object[0];
                java.lang.Class[] paramsClasses = new java.lang.Class[0];
                try {
                    return (java.util.List) broker.narrow(
                            p4_replicate(
                                    p4_invokeReflect(localp4remote, "getDestinationTypes", paramsArray, paramsClasses)),
                            listClass == null ? (listClass = classForName("java.util.List")) : listClass);
                } catch (java.lang.NoSuchMethodException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0022", e);
                } catch (java.lang.IllegalAccessException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // With no checked exceptions to rethrow, every exception the delegate raises
                    // becomes p4_0026 after replication, whatever its type.
                    Throwable tr = (Throwable) p4_replicate(e.getTargetException());
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0026", tr);
                }
            } catch (java.lang.RuntimeException rex) {
                // The direct call can only raise runtime exceptions here, so this is the only
                // logging catch in this local path.
                broker.log("P4 Call exception: Exception in execute <getDestinationTypes>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(rex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw rex;
            }
        }
        com.sap.engine.services.rmi_p4.Call call = null;
        java.util.List result;
        try {
            // Operation 1. getOutputStream is called even though no argument is written, and its
            // return value is discarded.
            call = p4_newCall(1);
            call.getOutputStream();
            p4_invoke(call);
            com.sap.engine.services.rmi_p4.P4ObjectInput ip = call.getResultStream();
            java.lang.Object rr = ip.readObject();
            try {
                // The cast is to the raw List type, so it does not check element types. The
                // elements are whatever the returned list holds.
                result = (java.util.List) rr;
            } catch (java.lang.ClassCastException ex) {
                result = (java.util.List) broker.narrow(rr,
                        listClass == null ? (listClass = classForName("java.util.List")) : listClass);
            }
            return result;
        } catch (java.lang.Exception tr) {
            if ((runtimeExceptionClass == null
                    ? (runtimeExceptionClass = classForName("java.lang.RuntimeException"))
                    : runtimeExceptionClass).isAssignableFrom(tr.getClass())) {
                throw (java.lang.RuntimeException) tr;
            }
            throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0011", tr);
        } finally {
            p4_done(call);
            call.releaseInputStream();
        }
    }

    // Returns the names for one destination type. It has the same structure as getDestination,
    // with a single String argument and a List result narrowed against listClass.
    public java.util.List getDestinationNames(String destinationType)
            throws com.sap.security.core.server.destinations.api.DestinationException, java.rmi.RemoteException {
        if (this.isLocal) {
            if (p4remote == null) {
                // The method declares RemoteException, so the checked NoSuchObjectException can be
                // thrown directly instead of the p4_0020 mapping used by getDestinationTypes.
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote localp4remote = p4remote.delegate();
            // The permission name is exactly operations[2].
            p4remote.checkPermission("getDestinationNames(java.lang.String)");
            try {
                com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface remote = (com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface) localp4remote;
                return (java.util.List) broker.narrow(
                        p4_replicate(remote.getDestinationNames(destinationType)),
                        listClass == null ? (listClass = classForName("java.util.List")) : listClass);
            } catch (java.lang.ClassCastException rex) {
                // Single-element arrays: the value is destinationType and its type is String,
                // matching getDestinationNames(String) for reflective invocation.
                java.lang.Object[] paramsArray = new java.lang.Object[1];
                paramsArray[0] = destinationType;
                java.lang.Class[] paramsClasses = new java.lang.Class[1];
                paramsClasses[0] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
                try {
                    return (java.util.List) broker.narrow(
                            p4_replicate(p4_invokeReflect(localp4remote, "getDestinationNames",
                                    paramsArray, paramsClasses)),
                            listClass == null ? (listClass = classForName("java.util.List")) : listClass);
                } catch (java.lang.NoSuchMethodException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0022", e);
                } catch (java.lang.IllegalAccessException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // A DestinationException or RemoteException raised by the delegate keeps its
                    // type after replication. Anything else is wrapped as p4_0026.
                    Throwable tr = (Throwable) p4_replicate(e.getTargetException());
                    if (tr instanceof com.sap.security.core.server.destinations.api.DestinationException) {
                        throw (com.sap.security.core.server.destinations.api.DestinationException) tr;
                    } else if (tr instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException) tr;
                    } else {
                        throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0026", tr);
                    }
                }
            } catch (java.lang.RuntimeException rex) {
                broker.log("P4 Call exception: Exception in execute <getDestinationNames>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(rex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw rex;
            } catch (com.sap.security.core.server.destinations.api.DestinationException ex) {
                broker.log("P4 Call exception: Exception in execute <getDestinationNames>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (com.sap.security.core.server.destinations.api.DestinationException) p4_replicate(ex);
            } catch (java.rmi.RemoteException ex) {
                broker.log("P4 Call exception: Exception in execute <getDestinationNames>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (java.rmi.RemoteException) p4_replicate(ex);
            }
        }
        com.sap.engine.services.rmi_p4.Call call = null;
        java.util.List result;
        try {
            // Operation number 2. destinationType is the only value written before p4_invoke.
            call = p4_newCall(2);
            com.sap.engine.services.rmi_p4.P4ObjectOutput op = call.getOutputStream();
            op.writeObject(destinationType);
            p4_invoke(call);
            com.sap.engine.services.rmi_p4.P4ObjectInput ip = call.getResultStream();
            java.lang.Object rr = ip.readObject();
            try {
                // A raw List cast, falling back to broker.narrow only if the plain cast fails.
                result = (java.util.List) rr;
            } catch (java.lang.ClassCastException ex) {
                result = (java.util.List) broker.narrow(rr,
                        listClass == null ? (listClass = classForName("java.util.List")) : listClass);
            }
            return result;
        } catch (com.sap.security.core.server.destinations.api.DestinationException ex1) {
            throw ex1;
        } catch (java.rmi.RemoteException ex1) {
            throw ex1;
        } catch (java.lang.Exception tr) {
            if ((runtimeExceptionClass == null
                    ? (runtimeExceptionClass = classForName("java.lang.RuntimeException"))
                    : runtimeExceptionClass).isAssignableFrom(tr.getClass())) {
                throw (java.lang.RuntimeException) tr;
            }
            throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0011", tr);
        } finally {
            p4_done(call);
            call.releaseInputStream();
        }
    }

    // Creates a Destination from a type string. Both paths narrow the result against
    // destinationClass, the same cache getDestination uses.
    public Destination createDestination(String type)
            throws com.sap.security.core.server.destinations.api.DestinationException, java.rmi.RemoteException {
        if (this.isLocal) {
            if (p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote localp4remote = p4remote.delegate();
            // The permission name is exactly operations[3].
            p4remote.checkPermission("createDestination(java.lang.String)");
            try {
                com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface remote = (com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface) localp4remote;
                return (com.sap.security.core.server.destinations.api.Destination) broker.narrow(
                        p4_replicate(remote.createDestination(type)),
                        destinationClass == null
                                ? (destinationClass = classForName("com.sap.security.core.server.destinations.api.Destination"))
                                : destinationClass);
            } catch (java.lang.ClassCastException rex) {
                // In the reflective fallback, type is the only argument and its parameter type is
                // String.
                java.lang.Object[] paramsArray = new java.lang.Object[1];
                paramsArray[0] = type;
                java.lang.Class[] paramsClasses = new java.lang.Class[1];
                paramsClasses[0] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
                try {
                    return (com.sap.security.core.server.destinations.api.Destination) broker.narrow(
                            p4_replicate(p4_invokeReflect(localp4remote, "createDestination", paramsArray,
                                    paramsClasses)),
                            destinationClass == null
                                    ? (destinationClass = classForName(
                                            "com.sap.security.core.server.destinations.api.Destination"))
                                    : destinationClass);
                } catch (java.lang.NoSuchMethodException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0022", e);
                } catch (java.lang.IllegalAccessException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Declared checked types are rethrown as they are, and anything else from the
                    // delegate becomes p4_0026.
                    Throwable tr = (Throwable) p4_replicate(e.getTargetException());
                    if (tr instanceof com.sap.security.core.server.destinations.api.DestinationException) {
                        throw (com.sap.security.core.server.destinations.api.DestinationException) tr;
                    } else if (tr instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException) tr;
                    } else {
                        throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0026", tr);
                    }
                }
            } catch (java.lang.RuntimeException rex) {
                broker.log("P4 Call exception: Exception in execute <createDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(rex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw rex;
            } catch (com.sap.security.core.server.destinations.api.DestinationException ex) {
                broker.log("P4 Call exception: Exception in execute <createDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (com.sap.security.core.server.destinations.api.DestinationException) p4_replicate(ex);
            } catch (java.rmi.RemoteException ex) {
                broker.log("P4 Call exception: Exception in execute <createDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (java.rmi.RemoteException) p4_replicate(ex);
            }
        }
        com.sap.engine.services.rmi_p4.Call call = null;
        com.sap.security.core.server.destinations.api.Destination result;
        try {
            // Operation number 3. The single type argument is written before invoking, and one
            // Destination is read back.
            call = p4_newCall(3);
            com.sap.engine.services.rmi_p4.P4ObjectOutput op = call.getOutputStream();
            op.writeObject(type);
            p4_invoke(call);
            com.sap.engine.services.rmi_p4.P4ObjectInput ip = call.getResultStream();
            java.lang.Object rr = ip.readObject();
            try {
                result = (com.sap.security.core.server.destinations.api.Destination) rr;
            } catch (java.lang.ClassCastException ex) {
                result = (com.sap.security.core.server.destinations.api.Destination) broker.narrow(rr,
                        destinationClass == null
                                ? (destinationClass = classForName(
                                        "com.sap.security.core.server.destinations.api.Destination"))
                                : destinationClass);
            }
            return result;
        } catch (com.sap.security.core.server.destinations.api.DestinationException ex1) {
            throw ex1;
        } catch (java.rmi.RemoteException ex1) {
            throw ex1;
        } catch (java.lang.Exception tr) {
            if ((runtimeExceptionClass == null
                    ? (runtimeExceptionClass = classForName("java.lang.RuntimeException"))
                    : runtimeExceptionClass).isAssignableFrom(tr.getClass())) {
                throw (java.lang.RuntimeException) tr;
            }
            throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0011", tr);
        } finally {
            p4_done(call);
            call.releaseInputStream();
        }
    }

    // Removes a destination. It returns nothing, so neither path replicates, narrows or reads a
    // result. The arguments are destinationName then destinationType, the order also spelled out
    // in the permission string.
    public void removeDestination(String destinationName, String destinationType)
            throws com.sap.security.core.server.destinations.api.DestinationException, java.rmi.RemoteException {
        if (this.isLocal) {
            if (p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote localp4remote = p4remote.delegate();
            // The permission name is exactly operations[4].
            p4remote.checkPermission("removeDestination(java.lang.String,java.lang.String)");
            try {
                com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface remote = (com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface) localp4remote;
                // The direct call is followed by a bare return. Its exceptions still reach the
                // logging catches below, and any ClassCastException triggers the reflective retry.
                remote.removeDestination(destinationName, destinationType);
                return;
            } catch (java.lang.ClassCastException rex) {
                // Two String-typed slots hold destinationName and destinationType in parameter
                // order for the reflective call.
                java.lang.Object[] paramsArray = new java.lang.Object[2];
                paramsArray[0] = destinationName;
                paramsArray[1] = destinationType;
                java.lang.Class[] paramsClasses = new java.lang.Class[2];
                paramsClasses[0] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
                paramsClasses[1] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
                try {
                    // The value returned by p4_invokeReflect is ignored, because the method is
                    // void.
                    p4_invokeReflect(localp4remote, "removeDestination", paramsArray, paramsClasses);
                    return;
                } catch (java.lang.NoSuchMethodException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0022", e);
                } catch (java.lang.IllegalAccessException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable tr = (Throwable) p4_replicate(e.getTargetException());
                    if (tr instanceof com.sap.security.core.server.destinations.api.DestinationException) {
                        throw (com.sap.security.core.server.destinations.api.DestinationException) tr;
                    } else if (tr instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException) tr;
                    } else {
                        throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0026", tr);
                    }
                }
            } catch (java.lang.RuntimeException rex) {
                broker.log("P4 Call exception: Exception in execute <removeDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(rex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw rex;
            } catch (com.sap.security.core.server.destinations.api.DestinationException ex) {
                broker.log("P4 Call exception: Exception in execute <removeDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (com.sap.security.core.server.destinations.api.DestinationException) p4_replicate(ex);
            } catch (java.rmi.RemoteException ex) {
                broker.log("P4 Call exception: Exception in execute <removeDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (java.rmi.RemoteException) p4_replicate(ex);
            }
        }
        com.sap.engine.services.rmi_p4.Call call = null;
        try {
            // Operation number 4. destinationName is written before destinationType, matching the
            // parameter order.
            call = p4_newCall(4);
            com.sap.engine.services.rmi_p4.P4ObjectOutput op = call.getOutputStream();
            op.writeObject(destinationName);
            op.writeObject(destinationType);
            p4_invoke(call);
            // A void operation reads nothing from the result stream. The stream is still obtained
            // after p4_invoke, and any exception raised in doing so goes through the same catches.
            call.getResultStream();
        } catch (com.sap.security.core.server.destinations.api.DestinationException ex1) {
            throw ex1;
        } catch (java.rmi.RemoteException ex1) {
            throw ex1;
        } catch (java.lang.Exception tr) {
            if ((runtimeExceptionClass == null
                    ? (runtimeExceptionClass = classForName("java.lang.RuntimeException"))
                    : runtimeExceptionClass).isAssignableFrom(tr.getClass())) {
                throw (java.lang.RuntimeException) tr;
            }
            throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0011", tr);
        } finally {
            p4_done(call);
            call.releaseInputStream();
        }
    }

    // Replaces the content of a named destination. Unlike the String-only methods, its Destination
    // argument goes through a replicate stream pair and broker.narrow before the local delegate
    // receives it.
    public void updateDestination(String destinationName,
            com.sap.security.core.server.destinations.api.Destination content)
            throws com.sap.security.core.server.destinations.api.DestinationException, java.rmi.RemoteException {
        if (this.isLocal) {
            if (p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote localp4remote = p4remote.delegate();
            // The permission string spells out the full parameter types, exactly as in
            // operations[5].
            p4remote.checkPermission(
                    "updateDestination(java.lang.String,com.sap.security.core.server.destinations.api.Destination)");
            try {
                com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface remote = (com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface) localp4remote;
                // The input side is created from the output side, and both are handed together to
                // p4_replicateWithStreams with the object to process.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream reout = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream rein = p4_getReplicateInput(reout);
                // destinationName is passed unchanged. Only content is replicated and then
                // narrowed to the cached Destination class.
                remote.updateDestination(destinationName,
                        (com.sap.security.core.server.destinations.api.Destination) broker.narrow(
                                p4_replicateWithStreams(rein, reout, content),
                                destinationClass == null
                                        ? (destinationClass = classForName(
                                                "com.sap.security.core.server.destinations.api.Destination"))
                                        : destinationClass));
                return;
            } catch (java.lang.ClassCastException rex) {
                // The fallback creates its own stream pair. The pair from the try block is out of
                // scope here, and it may have been partly used before the cast failed.
                com.sap.engine.services.rmi_p4.ReplicateOutputStream reout = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream rein = p4_getReplicateInput(reout);
                java.lang.Object[] paramsArray = new java.lang.Object[2];
                paramsArray[0] = destinationName;
                // content goes through the new stream pair, just as in the direct call.
                paramsArray[1] = p4_replicateWithStreams(rein, reout, content);
                java.lang.Class[] paramsClasses = new java.lang.Class[2];
                paramsClasses[0] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
                // The parameter type for content is also passed through p4_replicateWithStreams on
                // the same streams, and the result is cast back to Class. The String parameter
                // type is used as is.
                paramsClasses[1] = (java.lang.Class) p4_replicateWithStreams(rein, reout,
                        destinationClass == null
                                ? (destinationClass = classForName(
                                        "com.sap.security.core.server.destinations.api.Destination"))
                                : destinationClass);
                try {
                    p4_invokeReflect(localp4remote, "updateDestination", paramsArray, paramsClasses);
                    return;
                } catch (java.lang.NoSuchMethodException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0022", e);
                } catch (java.lang.IllegalAccessException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Declared checked exceptions from the delegate are rethrown under their own
                    // types, and everything else becomes p4_0026.
                    Throwable tr = (Throwable) p4_replicate(e.getTargetException());
                    if (tr instanceof com.sap.security.core.server.destinations.api.DestinationException) {
                        throw (com.sap.security.core.server.destinations.api.DestinationException) tr;
                    } else if (tr instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException) tr;
                    } else {
                        throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0026", tr);
                    }
                }
            } catch (java.lang.RuntimeException rex) {
                broker.log("P4 Call exception: Exception in execute <updateDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(rex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw rex;
            } catch (com.sap.security.core.server.destinations.api.DestinationException ex) {
                broker.log("P4 Call exception: Exception in execute <updateDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (com.sap.security.core.server.destinations.api.DestinationException) p4_replicate(ex);
            } catch (java.rmi.RemoteException ex) {
                broker.log("P4 Call exception: Exception in execute <updateDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (java.rmi.RemoteException) p4_replicate(ex);
            }
        }
        com.sap.engine.services.rmi_p4.Call call = null;
        try {
            // Operation number 5. On the remote path content is written directly with writeObject;
            // no replicate streams are used.
            call = p4_newCall(5);
            com.sap.engine.services.rmi_p4.P4ObjectOutput op = call.getOutputStream();
            op.writeObject(destinationName);
            op.writeObject(content);
            p4_invoke(call);
            call.getResultStream();
        } catch (com.sap.security.core.server.destinations.api.DestinationException ex1) {
            throw ex1;
        } catch (java.rmi.RemoteException ex1) {
            throw ex1;
        } catch (java.lang.Exception tr) {
            if ((runtimeExceptionClass == null
                    ? (runtimeExceptionClass = classForName("java.lang.RuntimeException"))
                    : runtimeExceptionClass).isAssignableFrom(tr.getClass())) {
                throw (java.lang.RuntimeException) tr;
            }
            throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0011", tr);
        } finally {
            p4_done(call);
            call.releaseInputStream();
        }
    }

    // Stores a destination under a name. It has the same structure as updateDestination and
    // differs only in the method invoked, its permission string and operation number 6.
    public void storeDestination(String destinationName,
            com.sap.security.core.server.destinations.api.Destination content)
            throws com.sap.security.core.server.destinations.api.DestinationException, java.rmi.RemoteException {
        if (this.isLocal) {
            if (p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote localp4remote = p4remote.delegate();
            // The permission name is exactly operations[6].
            p4remote.checkPermission(
                    "storeDestination(java.lang.String,com.sap.security.core.server.destinations.api.Destination)");
            try {
                com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface remote = (com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface) localp4remote;
                com.sap.engine.services.rmi_p4.ReplicateOutputStream reout = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream rein = p4_getReplicateInput(reout);
                // content goes through a fresh replicate stream pair and is narrowed to
                // Destination before the delegate receives it. destinationName is passed as is.
                remote.storeDestination(destinationName,
                        (com.sap.security.core.server.destinations.api.Destination) broker.narrow(
                                p4_replicateWithStreams(rein, reout, content),
                                destinationClass == null
                                        ? (destinationClass = classForName(
                                                "com.sap.security.core.server.destinations.api.Destination"))
                                        : destinationClass));
                return;
            } catch (java.lang.ClassCastException rex) {
                com.sap.engine.services.rmi_p4.ReplicateOutputStream reout = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream rein = p4_getReplicateInput(reout);
                java.lang.Object[] paramsArray = new java.lang.Object[2];
                paramsArray[0] = destinationName;
                // In the reflective path, content and its parameter type (on the line below) pass
                // through the same stream pair, in that order.
                paramsArray[1] = p4_replicateWithStreams(rein, reout, content);
                java.lang.Class[] paramsClasses = new java.lang.Class[2];
                paramsClasses[0] = stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
                paramsClasses[1] = (java.lang.Class) p4_replicateWithStreams(rein, reout,
                        destinationClass == null
                                ? (destinationClass = classForName(
                                        "com.sap.security.core.server.destinations.api.Destination"))
                                : destinationClass);
                try {
                    p4_invokeReflect(localp4remote, "storeDestination", paramsArray, paramsClasses);
                    return;
                } catch (java.lang.NoSuchMethodException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0022", e);
                } catch (java.lang.IllegalAccessException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // The delegate's exception is replicated first and then rethrown by declared
                    // type, or wrapped as p4_0026.
                    Throwable tr = (Throwable) p4_replicate(e.getTargetException());
                    if (tr instanceof com.sap.security.core.server.destinations.api.DestinationException) {
                        throw (com.sap.security.core.server.destinations.api.DestinationException) tr;
                    } else if (tr instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException) tr;
                    } else {
                        throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0026", tr);
                    }
                }
            } catch (java.lang.RuntimeException rex) {
                broker.log("P4 Call exception: Exception in execute <storeDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(rex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw rex;
            } catch (com.sap.security.core.server.destinations.api.DestinationException ex) {
                broker.log("P4 Call exception: Exception in execute <storeDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (com.sap.security.core.server.destinations.api.DestinationException) p4_replicate(ex);
            } catch (java.rmi.RemoteException ex) {
                broker.log("P4 Call exception: Exception in execute <storeDestination>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (java.rmi.RemoteException) p4_replicate(ex);
            }
        }
        com.sap.engine.services.rmi_p4.Call call = null;
        try {
            // Operation number 6. destinationName is written, then content, matching the parameter
            // order.
            call = p4_newCall(6);
            com.sap.engine.services.rmi_p4.P4ObjectOutput op = call.getOutputStream();
            op.writeObject(destinationName);
            op.writeObject(content);
            p4_invoke(call);
            call.getResultStream();
        } catch (com.sap.security.core.server.destinations.api.DestinationException ex1) {
            throw ex1;
        } catch (java.rmi.RemoteException ex1) {
            throw ex1;
        } catch (java.lang.Exception tr) {
            if ((runtimeExceptionClass == null
                    ? (runtimeExceptionClass = classForName("java.lang.RuntimeException"))
                    : runtimeExceptionClass).isAssignableFrom(tr.getClass())) {
                throw (java.lang.RuntimeException) tr;
            }
            throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0011", tr);
        } finally {
            p4_done(call);
            call.releaseInputStream();
        }
    }

    // Returns a Hashtable narrowed against hashtableClass, which no other method uses. It declares
    // the checked exceptions even though it takes no arguments, so unlike getDestinationTypes its
    // local path throws NoSuchObjectException and rethrows the declared types.
    public java.util.Hashtable getKeystoreViews()
            throws com.sap.security.core.server.destinations.api.DestinationException, java.rmi.RemoteException {
        if (this.isLocal) {
            if (p4remote == null) {
                throw new java.rmi.NoSuchObjectException("");
            }
            java.rmi.Remote localp4remote = p4remote.delegate();
            // The permission name is exactly operations[7].
            p4remote.checkPermission("getKeystoreViews()");
            try {
                com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface remote = (com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface) localp4remote;
                return (java.util.Hashtable) broker.narrow(
                        p4_replicate(remote.getKeystoreViews()),
                        hashtableClass == null ? (hashtableClass = classForName("java.util.Hashtable"))
                                : hashtableClass);
            } catch (java.lang.ClassCastException rex) {
                // Empty arrays identify the no-argument getKeystoreViews for the reflective call.
                java.lang.Object[] paramsArray = new java.lang.Object[0];
                java.lang.Class[] paramsClasses = new java.lang.Class[0];
                try {
                    return (java.util.Hashtable) broker.narrow(
                            p4_replicate(p4_invokeReflect(localp4remote,
                                    "getKeystoreViews", paramsArray, paramsClasses)),
                            hashtableClass == null ? (hashtableClass = classForName("java.util.Hashtable"))
                                    : hashtableClass);
                } catch (java.lang.NoSuchMethodException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0022", e);
                } catch (java.lang.IllegalAccessException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // A replicated DestinationException or RemoteException keeps its type, and
                    // anything else becomes p4_0026.
                    Throwable tr = (Throwable) p4_replicate(e.getTargetException());
                    if (tr instanceof com.sap.security.core.server.destinations.api.DestinationException) {
                        throw (com.sap.security.core.server.destinations.api.DestinationException) tr;
                    } else if (tr instanceof java.rmi.RemoteException) {
                        throw (java.rmi.RemoteException) tr;
                    } else {
                        throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0026", tr);
                    }
                }
            } catch (java.lang.RuntimeException rex) {
                broker.log("P4 Call exception: Exception in execute <getKeystoreViews>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(rex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw rex;
            } catch (com.sap.security.core.server.destinations.api.DestinationException ex) {
                broker.log("P4 Call exception: Exception in execute <getKeystoreViews>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (com.sap.security.core.server.destinations.api.DestinationException) p4_replicate(ex);
            } catch (java.rmi.RemoteException ex) {
                broker.log("P4 Call exception: Exception in execute <getKeystoreViews>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(ex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw (java.rmi.RemoteException) p4_replicate(ex);
            }
        }
        com.sap.engine.services.rmi_p4.Call call = null;
        java.util.Hashtable result;
        try {
            // Operation number 7. getOutputStream is called though nothing is written, then one
            // object is read back.
            call = p4_newCall(7);
            call.getOutputStream();
            p4_invoke(call);
            com.sap.engine.services.rmi_p4.P4ObjectInput ip = call.getResultStream();
            java.lang.Object rr = ip.readObject();
            try {
                // A raw Hashtable cast, so keys and values are not type-checked here.
                // broker.narrow is the fallback when the cast fails.
                result = (java.util.Hashtable) rr;
            } catch (java.lang.ClassCastException ex) {
                result = (java.util.Hashtable) broker.narrow(rr,
                        hashtableClass == null ? (hashtableClass = classForName("java.util.Hashtable"))
                                : hashtableClass);
            }
            return result;
        } catch (com.sap.security.core.server.destinations.api.DestinationException ex1) {
            throw ex1;
        } catch (java.rmi.RemoteException ex1) {
            throw ex1;
        } catch (java.lang.Exception tr) {
            if ((runtimeExceptionClass == null
                    ? (runtimeExceptionClass = classForName("java.lang.RuntimeException"))
                    : runtimeExceptionClass).isAssignableFrom(tr.getClass())) {
                throw (java.lang.RuntimeException) tr;
            }
            throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0011", tr);
        } finally {
            p4_done(call);
            call.releaseInputStream();
        }
    }

    // Passes a listener on to the service. The method declares no checked exceptions, so like
    // getDestinationTypes it reports a missing p4remote or a NoSuchObjectException as p4_0020.
    public void registerManagementListener(com.sap.engine.frame.state.ManagementListener listener) {
        if (this.isLocal) {
            if (p4remote == null) {
                throw (P4RuntimeException) (java.lang.Object) broker.getException(1, "p4_0020", null);
            }
            java.rmi.Remote localp4remote;
            try {
                localp4remote = p4remote.delegate();
                // The permission name is exactly operations[8].
                p4remote.checkPermission(
                        "registerManagementListener(com.sap.engine.frame.state.ManagementListener)");
            } catch (java.rmi.NoSuchObjectException ex) {
                throw (P4RuntimeException) (java.lang.Object) broker.getException(1, "p4_0020", ex);
            }
            try {
                com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface remote = (com.sap.security.core.server.destinations.service.DestinationServiceWrapperInterface) localp4remote;
                com.sap.engine.services.rmi_p4.ReplicateOutputStream reout = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream rein = p4_getReplicateInput(reout);
                // The listener goes through a replicate stream pair and is narrowed against
                // managementListenerClass, which only this method uses, before the delegate
                // receives it.
                remote.registerManagementListener((com.sap.engine.frame.state.ManagementListener) broker.narrow(p4_replicateWithStreams(rein, reout, listener),
                        managementListenerClass == null
                                ? (managementListenerClass = classForName(
                                        "com.sap.engine.frame.state.ManagementListener"))
                                : managementListenerClass));
                return;
            } catch (java.lang.ClassCastException rex) {
                com.sap.engine.services.rmi_p4.ReplicateOutputStream reout = p4_getReplicateOutput();
                com.sap.engine.services.rmi_p4.ReplicateInputStream rein = p4_getReplicateInput(reout);
                java.lang.Object[] paramsArray = new java.lang.Object[1];
                paramsArray[0] = p4_replicateWithStreams(rein, reout, listener);
                java.lang.Class[] paramsClasses = new java.lang.Class[1];
                // The ManagementListener parameter type is passed through the same streams as the
                // listener value, and the result is cast back to Class.
                paramsClasses[0] = (java.lang.Class) p4_replicateWithStreams(rein, reout,
                        managementListenerClass == null
                                ? (managementListenerClass = classForName(
                                        "com.sap.engine.frame.state.ManagementListener"))
                                : managementListenerClass);
                try {
                    p4_invokeReflect(localp4remote, "registerManagementListener", paramsArray, paramsClasses);
                    return;
                } catch (java.lang.NoSuchMethodException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0022", e);
                } catch (java.lang.IllegalAccessException e) {
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0024", e);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    Throwable tr = (Throwable) p4_replicate(e.getTargetException());
                    // No checked exceptions are declared, so every exception from the delegate
                    // becomes p4_0026 after replication.
                    throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0026", tr);
                }
            } catch (java.lang.RuntimeException rex) {
                broker.log("P4 Call exception: Exception in execute <registerManagementListener>",
                        com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                broker.log(rex, com.sap.engine.services.rmi_p4.P4ObjectBroker.debug);
                throw rex;
            }
        }
        com.sap.engine.services.rmi_p4.Call call = null;
        try {
            // Operation number 8. The listener is written directly with writeObject, without the
            // replicate streams used on the local path.
            call = p4_newCall(8);
            com.sap.engine.services.rmi_p4.P4ObjectOutput op = call.getOutputStream();
            op.writeObject(listener);
            p4_invoke(call);
            call.getResultStream();
        } catch (java.lang.Exception tr) {
            if ((runtimeExceptionClass == null
                    ? (runtimeExceptionClass = classForName("java.lang.RuntimeException"))
                    : runtimeExceptionClass).isAssignableFrom(tr.getClass())) {
                throw (java.lang.RuntimeException) tr;
            }
            throw (P4RuntimeException) (java.lang.Object) P4ObjectBroker.init().getException(1, "p4_0011", tr);
        } finally {
            p4_done(call);
            call.releaseInputStream();
        }
    }

    // Class caches, each filled on first use by the pattern x == null ? (x = classForName(...)) :
    // x in the methods above. They are static and package-visible, so every instance of this stub
    // shares them, and once set they are never cleared.
    static java.lang.Class destinationClass;
    static java.lang.Class stringClass;
    // Used only in the remote paths' isAssignableFrom test, which separates exceptions to rethrow
    // from those to wrap as p4_0011.
    static java.lang.Class runtimeExceptionClass;
    static java.lang.Class listClass;
    static java.lang.Class hashtableClass;
    static java.lang.Class managementListenerClass;

    // Resolves a name with Class.forName, which uses the loader that defined this stub class. A
    // missing class becomes a NoClassDefFoundError carrying only the original message. Being an
    // Error, it passes through the callers' catch clauses for Exception and RuntimeException
    // untouched.
    static java.lang.Class classForName(java.lang.String name) {
        try {
            return java.lang.Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
