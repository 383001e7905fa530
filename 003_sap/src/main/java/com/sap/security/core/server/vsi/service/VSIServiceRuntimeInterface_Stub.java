/*
 * Client-side proxy that carries out the 28 operations of VSIServiceRuntimeInterface either
 * in-process or through a P4 remote call. Every method starts by checking isLocal. When it is set,
 * the method takes the implementation from p4remote.delegate() and calls it through the interface,
 * or by reflection if the cast fails. Arguments and results pass through the replicate helpers of
 * StubImpl and are narrowed by the broker. Otherwise the method opens a call by operation index,
 * writes its arguments to the call's output stream, invokes it and reads any result, and a finally
 * block then calls p4_done and releaseInputStream. Class objects used for narrowing and type
 * checks are loaded by name on first use and cached in static fields shared by all instances.
 */
package com.sap.security.core.server.vsi.service;

import com.sap.engine.frame.state.ManagementInterface;
import com.sap.engine.frame.state.ManagementListener;
import com.sap.engine.services.rmi_p4.Call;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4ObjectOutput;
import com.sap.engine.services.rmi_p4.P4RuntimeException;
import com.sap.engine.services.rmi_p4.ReplicateInputStream;
import com.sap.engine.services.rmi_p4.ReplicateOutputStream;
import com.sap.engine.services.rmi_p4.StubImpl;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.service.configuration.VSIAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIDefaults;
import com.sap.security.core.server.vsi.service.configuration.VSIGroup;
import com.sap.security.core.server.vsi.service.configuration.VSIProfile;
import com.sap.security.core.server.vsi.service.configuration.VSIServer;

import java.io.DataOutput;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Proxy type handed out in place of the real runtime interface; the isLocal, p4remote and broker
 * members it relies on come from StubImpl, and each interface method here repeats one local/remote
 * dispatch shape with per-operation index, argument handling and result type.
 */
public class VSIServiceRuntimeInterface_Stub
  extends StubImpl
  implements VSIServiceRuntimeInterface
{
  /**
   * Operation signatures in the order the numeric index passed to p4_newCall follows: entry 0 is
   * getVSIProfileConfiguration() and that method calls p4_newCall(0), entry 27 is
   * registerManagementListener(...) and that method calls p4_newCall(27). Parameter types are
   * spelled with fully qualified names, so renaming a method or changing its parameters means
   * editing its entry here and the index in its body together.
   */
  private static final String[] operations = { "getVSIProfileConfiguration()", "getVSIGroupConfiguration()", "getVSIServerConfiguration()", "getVSIAdapterConfiguration()", "getVSIDefaultConfiguration()", "activateVSIConfiguration(java.lang.Object)", "deactivateVSIConfiguration(java.lang.Object)", "modifyVSIConfiguration(java.lang.Object)", "deleteVSIConfiguration(java.lang.Object)", "createVSIConfiguration(java.lang.Object)", "createSubVSIConfiguration(java.lang.Object,java.lang.Object,boolean)", "getRFCDestinations(boolean)", "createJMXConfiguration(java.lang.Object)", "createSubJMXConfiguration(java.lang.Object,java.lang.Object,boolean)", "modifyJMXConfiguration(java.lang.Object)", "deleteJMXConfiguration(java.lang.Object)", "activateJMXConfiguration(java.lang.Object)", "deactivateJMXConfiguration(java.lang.Object)", "getJMXGroupConfiguration()", "getJMXProfileConfiguration()", "getJMXServerConfiguration()", "getJMXAdapterConfiguration()", "getJMXDefaultConfiguration()", "getJMXAdapter(java.lang.String)", "getJMXGroup(java.lang.String)", "getJMXProfile(java.lang.String)", "getJMXServer(java.lang.String)", "registerManagementListener(com.sap.engine.frame.state.ManagementListener)" };
  /**
   * Lazily filled cache of Class objects. Each field stays null until the first method that needs
   * it runs the conditional assignment with loadClass, after which the stored Class is reused by
   * every later call on any instance.
   */
  static Class profileArrayClass;
  /**
   * Used only in the remote branches to decide whether a caught Exception is unchecked, in which
   * case it is rethrown, or checked, in which case it is wrapped with code p4_0011.
   */
  static Class runtimeExceptionClass;
  /**
   * Array class for VSIGroup, loaded from its JVM array name with the leading [L and trailing
   * semicolon.
   */
  static Class groupArrayClass;
  static Class serverArrayClass;
  static Class adapterArrayClass;
  /**
   * Unlike the four array fields above, this holds the plain VSIDefaults class, because
   * getVSIDefaultConfiguration returns a single object.
   */
  static Class defaultsClass;
  /**
   * Narrow target for every Object-typed argument and result, and the parameter type handed to
   * reflective lookups for methods whose parameters are declared as Object.
   */
  static Class objectClass;
  /**
   * Narrow target for getRFCDestinations; its direct local path returns the implementation's array
   * without using this field.
   */
  static Class stringArrayClass;
  /**
   * Used only as a parameter type for the reflective lookups of the String-argument getters, never
   * as a narrow target, since their results are typed Object.
   */
  static Class stringClass;
  /**
   * Narrow target for the listener argument of registerManagementListener and its parameter type
   * in the reflective fallback.
   */
  static Class managementListenerClass;
  
  /**
   * Returns the static operations array itself, not a copy, so the order seen by callers is the
   * same order the p4_newCall indices in this class follow.
   */
  public String[] p4_getOperations()
  {
    return operations;
  }
  
  /**
   * Reads the profile configuration as an array: in-process when isLocal is set, otherwise through
   * remote operation 0. Checked failures reach the caller as RemoteException or
   * VSIServiceException; everything else leaves as an unchecked exception.
   */
  public VSIProfile[] getVSIProfileConfiguration()
    throws RemoteException, VSIServiceException
  {
    // Every path inside this block either returns or throws, so the remote code after it runs only
    // when isLocal is false; no else is needed.
    if (this.isLocal)
    {
      // Without a p4remote there is no implementation to delegate to, so the call fails at once
      // with an empty-message NoSuchObjectException; being thrown before the try, it skips the
      // logging handlers.
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      // delegate() is called outside the try as well, so an exception it raises reaches the caller
      // directly and unlogged.
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        // The cast sits inside the try so that an implementation which is not a
        // VSIServiceRuntimeInterface here lands in the ClassCastException handler and is called by
        // reflection instead of failing the call.
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // The result goes through p4_replicate and is then narrowed to VSIProfile[]. The name
        // passed to loadClass is the JVM form of that array type, which Class.forName resolves to
        // VSIProfile[].class.
        return (VSIProfile[])this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getVSIProfileConfiguration()), profileArrayClass == null ? (profileArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIProfile;")) : profileArrayClass);
      }
      catch (ClassCastException exc)
      {
        // Reflective fallback on the same delegate: the method is found by name with an empty
        // parameter-type array, matching the no-argument signature, and its result is replicated
        // and narrowed exactly as on the direct path.
        try
        {
          Object[] p4_arg = new Object[0];
          
          Class[] p4_pc = new Class[0];
          
          return (VSIProfile[])this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getVSIProfileConfiguration", p4_arg, p4_pc)), profileArrayClass == null ? (profileArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIProfile;")) : profileArrayClass);
        }
        catch (NoSuchMethodException exc1)
        {
          // A method that cannot be found maps to broker error p4_0022 and one that cannot be
          // accessed to p4_0024, both thrown as P4RuntimeException.
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // The exception raised inside the invoked method is unwrapped from
          // InvocationTargetException and replicated. If it is one of the two declared checked
          // types it is rethrown as that type; any other throwable, unchecked ones included, is
          // wrapped under p4_0026.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof VSIServiceException)) {
            throw ((VSIServiceException)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // This handler and the two after it belong to the same try as the ClassCastException
        // handler, so they only see exceptions from the direct call. Anything thrown while the
        // reflective fallback runs bypasses them and is not logged. ClassCastException is listed
        // first, so it never reaches this RuntimeException handler.
        this.broker.log("P4 Call exception: Exception in execute <getVSIProfileConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        // The unchecked exception is rethrown as the same instance, while the checked ones below
        // are passed through p4_replicate first.
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        // The operation name in the log text is what tells entries for different methods apart;
        // the exception object is logged separately with the same debug setting.
        this.broker.log("P4 Call exception: Exception in execute <getVSIProfileConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (VSIServiceException p4_rex)
      {
        // A service failure from the direct call keeps its VSIServiceException type after
        // replication, so callers can catch it the same way on both paths.
        this.broker.log("P4 Call exception: Exception in execute <getVSIProfileConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((VSIServiceException)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    // Remote path. p4_call is declared before the try so the finally block can reach it.
    Call p4_call = null;
    try
    {
      // Index 0 is the position of getVSIProfileConfiguration() in operations.
      p4_call = ((StubImpl)this).p4_newCall(0);
      // The output stream is obtained although this operation writes no arguments to it.
      p4_call.getOutputStream();
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      // After p4_invoke the reply is read as a single serialized object from the result stream.
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      Object p4_result = p4_input_stream.readObject();
      try
      {
        // A plain cast is tried first; if the received object is not a VSIProfile[] at this point,
        // broker.narrow is asked to convert it against the cached array class instead.
        return (VSIProfile[])p4_result;
      }
      catch (ClassCastException exc)
      {
        return (VSIProfile[])this.broker.narrow(p4_result, profileArrayClass == null ? (profileArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIProfile;")) : profileArrayClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      // Both declared checked types are rethrown untouched here, ahead of the generic handler that
      // would otherwise wrap them.
      throw p4_rex;
    }
    catch (VSIServiceException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      // isAssignableFrom on the cached RuntimeException class is an instanceof test. Unchecked
      // exceptions are rethrown unchanged; checked ones, for example an IOException or
      // ClassNotFoundException from readObject, become P4RuntimeException with code p4_0011.
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      // Runs after p4_done on success and on every failure handled above, so each call that got
      // this far ends through both steps.
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Reads the group configuration; same local/remote shape as getVSIProfileConfiguration,
   * returning VSIGroup[] and using remote operation 1.
   */
  public VSIGroup[] getVSIGroupConfiguration()
    throws RemoteException, VSIServiceException
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        // Same early failure as the other no-argument getters: no delegate, so
        // NoSuchObjectException with an empty message, thrown outside the try.
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        // Cast failure here, or any ClassCastException raised during the direct call and
        // narrowing, sends control to the reflective handler below.
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // groupArrayClass is filled on first use from the JVM array name of VSIGroup and reused
        // afterwards.
        return (VSIGroup[])this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getVSIGroupConfiguration()), groupArrayClass == null ? (groupArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIGroup;")) : groupArrayClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          // Both reflective arrays are empty because getVSIGroupConfiguration takes no arguments;
          // the lookup matches on name plus this empty parameter list.
          Object[] p4_arg = new Object[0];
          
          Class[] p4_pc = new Class[0];
          
          return (VSIGroup[])this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getVSIGroupConfiguration", p4_arg, p4_pc)), groupArrayClass == null ? (groupArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIGroup;")) : groupArrayClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Only RemoteException and VSIServiceException keep their type; for example an
          // IllegalStateException thrown by the implementation arrives wrapped under p4_0026.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof VSIServiceException)) {
            throw ((VSIServiceException)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Only failures of the direct call are logged here; reflective-path exceptions were
        // already thrown from the sibling handler and never reach this one.
        this.broker.log("P4 Call exception: Exception in execute <getVSIGroupConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getVSIGroupConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (VSIServiceException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getVSIGroupConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((VSIServiceException)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 1 is the position of getVSIGroupConfiguration() in operations.
      p4_call = ((StubImpl)this).p4_newCall(1);
      p4_call.getOutputStream();
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      // The reply holds exactly one object, the group array, read once with readObject.
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      Object p4_result = p4_input_stream.readObject();
      try
      {
        // If the deserialized object is not a VSIGroup[] as seen by this class, the cast fails and
        // narrowing against groupArrayClass is tried.
        return (VSIGroup[])p4_result;
      }
      catch (ClassCastException exc)
      {
        return (VSIGroup[])this.broker.narrow(p4_result, groupArrayClass == null ? (groupArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIGroup;")) : groupArrayClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (VSIServiceException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      // Unchecked exceptions, including a ClassCastException escaping narrow, are rethrown as they
      // are; checked ones other than the two declared types become p4_0011 errors.
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      // Call cleanup shared by every exit of the remote branch.
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Reads the server configuration as VSIServer[], in-process or through remote operation 2.
   */
  public VSIServer[] getVSIServerConfiguration()
    throws RemoteException, VSIServiceException
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      // The delegate is taken fresh on each call rather than stored in the stub.
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // Narrowed against serverArrayClass, the VSIServer array type loaded by its JVM name.
        return (VSIServer[])this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getVSIServerConfiguration()), serverArrayClass == null ? (serverArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIServer;")) : serverArrayClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          Object[] p4_arg = new Object[0];
          
          Class[] p4_pc = new Class[0];
          
          // Reflective call by method name only; with empty parameter types it resolves the
          // no-argument getVSIServerConfiguration.
          return (VSIServer[])this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getVSIServerConfiguration", p4_arg, p4_pc)), serverArrayClass == null ? (serverArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIServer;")) : serverArrayClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicating the target exception before inspecting it means the type tests below apply
          // to what the caller will receive.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof VSIServiceException)) {
            throw ((VSIServiceException)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // The logged operation name must match this method so debug output points at the right
        // call.
        this.broker.log("P4 Call exception: Exception in execute <getVSIServerConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getVSIServerConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        // A RemoteException from the implementation is replicated before being rethrown.
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (VSIServiceException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getVSIServerConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((VSIServiceException)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 2 is getVSIServerConfiguration() in operations.
      p4_call = ((StubImpl)this).p4_newCall(2);
      p4_call.getOutputStream();
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      Object p4_result = p4_input_stream.readObject();
      try
      {
        // Direct cast first; broker narrowing is the fallback when the cast fails.
        return (VSIServer[])p4_result;
      }
      catch (ClassCastException exc)
      {
        return (VSIServer[])this.broker.narrow(p4_result, serverArrayClass == null ? (serverArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIServer;")) : serverArrayClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (VSIServiceException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      // Same classification as in the other remote getters: unchecked is rethrown, checked is
      // wrapped under p4_0011.
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Reads the adapter configuration as VSIAdapter[], in-process or through remote operation 3.
   */
  public VSIAdapter[] getVSIAdapterConfiguration()
    throws RemoteException, VSIServiceException
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // Result of the local implementation is replicated, then narrowed to the VSIAdapter array
        // class.
        return (VSIAdapter[])this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getVSIAdapterConfiguration()), adapterArrayClass == null ? (adapterArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIAdapter;")) : adapterArrayClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          Object[] p4_arg = new Object[0];
          
          Class[] p4_pc = new Class[0];
          
          // Same reflective retry as the other getters, by name with no parameter types.
          return (VSIAdapter[])this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getVSIAdapterConfiguration", p4_arg, p4_pc)), adapterArrayClass == null ? (adapterArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIAdapter;")) : adapterArrayClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Declared types pass through; everything else from the invoked method is wrapped under
          // p4_0026.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof VSIServiceException)) {
            throw ((VSIServiceException)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Logged before rethrow so direct-call failures leave a trace at the broker's debug
        // setting.
        this.broker.log("P4 Call exception: Exception in execute <getVSIAdapterConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getVSIAdapterConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (VSIServiceException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getVSIAdapterConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((VSIServiceException)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 3 is getVSIAdapterConfiguration() in operations.
      p4_call = ((StubImpl)this).p4_newCall(3);
      p4_call.getOutputStream();
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      Object p4_result = p4_input_stream.readObject();
      try
      {
        return (VSIAdapter[])p4_result;
      }
      catch (ClassCastException exc)
      {
        // Fallback narrowing against adapterArrayClass when the plain cast is rejected.
        return (VSIAdapter[])this.broker.narrow(p4_result, adapterArrayClass == null ? (adapterArrayClass = loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIAdapter;")) : adapterArrayClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (VSIServiceException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      // Checked exceptions from the remote exchange are turned into P4RuntimeException here.
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Reads the default settings as a single VSIDefaults object, in-process or through remote
   * operation 4.
   */
  public VSIDefaults getVSIDefaultConfiguration()
    throws RemoteException, VSIServiceException
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // defaultsClass is loaded by the plain class name, without the [L...; array form used by
        // the four getters above, because the result is not an array.
        return (VSIDefaults)this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getVSIDefaultConfiguration()), defaultsClass == null ? (defaultsClass = loadClass("com.sap.security.core.server.vsi.service.configuration.VSIDefaults")) : defaultsClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          Object[] p4_arg = new Object[0];
          
          Class[] p4_pc = new Class[0];
          
          // The reflective result is narrowed against the same VSIDefaults class as the direct
          // one.
          return (VSIDefaults)this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getVSIDefaultConfiguration", p4_arg, p4_pc)), defaultsClass == null ? (defaultsClass = loadClass("com.sap.security.core.server.vsi.service.configuration.VSIDefaults")) : defaultsClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicated target exception is tested against the two declared checked types before
          // falling back to p4_0026.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof VSIServiceException)) {
            throw ((VSIServiceException)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Unchecked failures of the direct call are logged and rethrown as the original object.
        this.broker.log("P4 Call exception: Exception in execute <getVSIDefaultConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getVSIDefaultConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (VSIServiceException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getVSIDefaultConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((VSIServiceException)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 4 is getVSIDefaultConfiguration() in operations.
      p4_call = ((StubImpl)this).p4_newCall(4);
      p4_call.getOutputStream();
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      Object p4_result = p4_input_stream.readObject();
      try
      {
        // Plain cast to VSIDefaults first, narrowing only if that fails.
        return (VSIDefaults)p4_result;
      }
      catch (ClassCastException exc)
      {
        return (VSIDefaults)this.broker.narrow(p4_result, defaultsClass == null ? (defaultsClass = loadClass("com.sap.security.core.server.vsi.service.configuration.VSIDefaults")) : defaultsClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (VSIServiceException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      // Unchecked exceptions leave as they are; checked ones are wrapped with p4_0011.
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Sends one configuration object to activate; in-process when isLocal is set, otherwise as
   * remote operation 5. Nothing is returned, so the method uses an if/else instead of an early
   * return.
   */
  public void activateVSIConfiguration(Object arg0)
    throws RemoteException, VSIServiceException
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        // Fails before any argument handling, so arg0 is not touched when there is no delegate.
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // A fresh replicate output/input pair is created for this call; the argument is replicated
        // through this pair before the implementation sees it.
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // arg0 is replicated through the stream pair and narrowed to Object, so the implementation
        // receives the replicated value rather than the caller's reference.
        p4_loc_impl.activateVSIConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
      }
      catch (ClassCastException exc)
      {
        try
        {
          // The fallback builds its own new stream pair instead of reusing the one from the failed
          // direct attempt, whose state is out of scope here.
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // The argument array and the parameter-type array below are both built through the same
          // stream pair, one element each for the single Object parameter.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0) };
          
          // The parameter type Object is itself passed through p4_replicateWithStreams before use
          // in the lookup.
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass) };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "activateVSIConfiguration", p4_arg, p4_pc);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Only the two checked types declared by the method keep their identity; other
          // throwables become p4_0026 errors.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof VSIServiceException)) {
            throw ((VSIServiceException)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Logging here covers only the direct call path.
        this.broker.log("P4 Call exception: Exception in execute <activateVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <activateVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        // Checked exceptions from the direct call are replicated before rethrow, like results on
        // the getter paths.
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (VSIServiceException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <activateVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((VSIServiceException)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    else
    {
      Call p4_call = null;
      try
      {
        // Index 5 is activateVSIConfiguration(java.lang.Object) in operations.
        p4_call = ((StubImpl)this).p4_newCall(5);
        ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
        // The single argument is written as one object; the reading side must expect exactly one
        // object for this operation.
        p4_output_stream.writeObject((Object)arg0);
        
        ((StubImpl)this).p4_invoke(p4_call);
        
        // The result stream is fetched after p4_invoke although no value is read from it, as in
        // every void operation here.
        p4_call.getResultStream();
      }
      catch (RemoteException p4_rex)
      {
        throw p4_rex;
      }
      catch (VSIServiceException p4_rex)
      {
        throw p4_rex;
      }
      catch (Exception p4_rex)
      {
        if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
          throw ((RuntimeException)p4_rex);
        }
        // Checked failures of the remote exchange other than the declared ones are wrapped under
        // p4_0011.
        throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
      }
      finally
      {
        ((StubImpl)this).p4_done(p4_call);
        // Cleanup runs whether the remote call succeeded or threw.
        p4_call.releaseInputStream();
      }
    }
  }
  
  /**
   * Sends one configuration object to deactivate; in-process or as remote operation 6, with the
   * same argument handling as activateVSIConfiguration.
   */
  public void deactivateVSIConfiguration(Object arg0)
    throws RemoteException, VSIServiceException
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // The argument reaches the implementation only after replication and narrowing to Object.
        p4_loc_impl.deactivateVSIConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
      }
      catch (ClassCastException exc)
      {
        try
        {
          // New replicate stream pair for the reflective attempt.
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0) };
          
          // One parameter type for the single Object parameter; the lookup needs it to match
          // deactivateVSIConfiguration(Object).
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass) };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "deactivateVSIConfiguration", p4_arg, p4_pc);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // An InvocationTargetException means the method ran and threw; its cause is what gets
          // classified here.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof VSIServiceException)) {
            throw ((VSIServiceException)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Unchecked exceptions from the direct call keep their identity after logging.
        this.broker.log("P4 Call exception: Exception in execute <deactivateVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <deactivateVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (VSIServiceException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <deactivateVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((VSIServiceException)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    else
    {
      Call p4_call = null;
      try
      {
        // Index 6 is deactivateVSIConfiguration(java.lang.Object) in operations.
        p4_call = ((StubImpl)this).p4_newCall(6);
        ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
        // Exactly one object is written, matching the single parameter.
        p4_output_stream.writeObject((Object)arg0);
        
        ((StubImpl)this).p4_invoke(p4_call);
        
        p4_call.getResultStream();
      }
      catch (RemoteException p4_rex)
      {
        throw p4_rex;
      }
      catch (VSIServiceException p4_rex)
      {
        throw p4_rex;
      }
      catch (Exception p4_rex)
      {
        if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
          throw ((RuntimeException)p4_rex);
        }
        // Wrapping into P4RuntimeException keeps the method within its declared throws clause.
        throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
      }
      finally
      {
        ((StubImpl)this).p4_done(p4_call);
        p4_call.releaseInputStream();
      }
    }
  }
  
  /**
   * Sends one modified configuration object; in-process or as remote operation 7.
   */
  public void modifyVSIConfiguration(Object arg0)
    throws RemoteException, VSIServiceException
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // Replicated, narrowed argument is what the implementation receives on the direct path.
        p4_loc_impl.modifyVSIConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
      }
      catch (ClassCastException exc)
      {
        try
        {
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // Argument array for the reflective call, built through the new stream pair.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0) };
          
          // Parameter types passed to the lookup: one entry, Object.
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass) };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "modifyVSIConfiguration", p4_arg, p4_pc);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Unwrapped and replicated before the type checks.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof VSIServiceException)) {
            throw ((VSIServiceException)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Log text names modifyVSIConfiguration so its failures can be told apart in debug output.
        this.broker.log("P4 Call exception: Exception in execute <modifyVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <modifyVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        // RemoteException from the direct call is replicated before it leaves the stub.
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (VSIServiceException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <modifyVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((VSIServiceException)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    else
    {
      Call p4_call = null;
      try
      {
        // Index 7 is modifyVSIConfiguration(java.lang.Object) in operations.
        p4_call = ((StubImpl)this).p4_newCall(7);
        ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
        // The configuration object is the only value written to the request.
        p4_output_stream.writeObject((Object)arg0);
        
        ((StubImpl)this).p4_invoke(p4_call);
        
        p4_call.getResultStream();
      }
      catch (RemoteException p4_rex)
      {
        throw p4_rex;
      }
      catch (VSIServiceException p4_rex)
      {
        throw p4_rex;
      }
      catch (Exception p4_rex)
      {
        if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
          throw ((RuntimeException)p4_rex);
        }
        // Checked exceptions other than RemoteException and VSIServiceException end up here as
        // p4_0011 errors.
        throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
      }
      finally
      {
        ((StubImpl)this).p4_done(p4_call);
        p4_call.releaseInputStream();
      }
    }
  }
  
  /**
   * Sends one configuration object to delete; in-process or as remote operation 8.
   */
  public void deleteVSIConfiguration(Object arg0)
    throws RemoteException, VSIServiceException
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      // delegate() stays outside the try, so its failure is reported without logging.
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // The replicated argument, narrowed to Object, is passed to the implementation's delete
        // method.
        p4_loc_impl.deleteVSIConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
      }
      catch (ClassCastException exc)
      {
        try
        {
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // Reflective argument array for the single parameter.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0) };
          
          // Single Object parameter type used to resolve deleteVSIConfiguration by reflection.
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass) };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "deleteVSIConfiguration", p4_arg, p4_pc);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Exceptions from inside deleteVSIConfiguration are unwrapped, replicated and then
          // classified.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof VSIServiceException)) {
            throw ((VSIServiceException)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Direct-path runtime failure logged before being rethrown.
        this.broker.log("P4 Call exception: Exception in execute <deleteVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <deleteVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (VSIServiceException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <deleteVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((VSIServiceException)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    else
    {
      Call p4_call = null;
      try
      {
        // Index 8 is deleteVSIConfiguration(java.lang.Object) in operations.
        p4_call = ((StubImpl)this).p4_newCall(8);
        ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
        // One object written for the one parameter.
        p4_output_stream.writeObject((Object)arg0);
        
        ((StubImpl)this).p4_invoke(p4_call);
        
        p4_call.getResultStream();
      }
      catch (RemoteException p4_rex)
      {
        throw p4_rex;
      }
      catch (VSIServiceException p4_rex)
      {
        throw p4_rex;
      }
      catch (Exception p4_rex)
      {
        if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
          throw ((RuntimeException)p4_rex);
        }
        // Checked failures are wrapped with p4_0011.
        throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
      }
      finally
      {
        ((StubImpl)this).p4_done(p4_call);
        p4_call.releaseInputStream();
      }
    }
  }
  
  /**
   * Sends one configuration object to create; in-process or as remote operation 9.
   */
  public void createVSIConfiguration(Object arg0)
    throws RemoteException, VSIServiceException
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // Argument replicated through the new stream pair and narrowed before the direct call.
        p4_loc_impl.createVSIConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
      }
      catch (ClassCastException exc)
      {
        try
        {
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // Argument for the reflective invoke, replicated through the fallback's own stream pair.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0) };
          
          // Parameter type list with the single Object entry.
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass) };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "createVSIConfiguration", p4_arg, p4_pc);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // The unwrapped cause is replicated before its type is examined.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof VSIServiceException)) {
            throw ((VSIServiceException)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Logged only for direct-call failures; the reflective handlers above throw past this one.
        this.broker.log("P4 Call exception: Exception in execute <createVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <createVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (VSIServiceException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <createVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((VSIServiceException)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    else
    {
      Call p4_call = null;
      try
      {
        // Index 9 is createVSIConfiguration(java.lang.Object) in operations.
        p4_call = ((StubImpl)this).p4_newCall(9);
        ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
        // The only value in the request is the configuration object.
        p4_output_stream.writeObject((Object)arg0);
        
        ((StubImpl)this).p4_invoke(p4_call);
        
        p4_call.getResultStream();
      }
      catch (RemoteException p4_rex)
      {
        throw p4_rex;
      }
      catch (VSIServiceException p4_rex)
      {
        throw p4_rex;
      }
      catch (Exception p4_rex)
      {
        if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
          throw ((RuntimeException)p4_rex);
        }
        // Checked failures of the remote exchange become p4_0011 errors.
        throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
      }
      finally
      {
        ((StubImpl)this).p4_done(p4_call);
        p4_call.releaseInputStream();
      }
    }
  }
  
  /**
   * Creates a sub-configuration from two objects and a flag; in-process or as remote operation 10,
   * with arguments handled in parameter order.
   */
  public void createSubVSIConfiguration(Object arg0, Object arg1, boolean arg2)
    throws RemoteException, VSIServiceException
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // One stream pair serves both object arguments of this call.
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // arg0 and arg1 are each replicated through the same pair and narrowed to Object; the
        // boolean is a primitive and is passed straight through.
        p4_loc_impl.createSubVSIConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass), (Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg1), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass), arg2);
      }
      catch (ClassCastException exc)
      {
        try
        {
          // The reflective retry creates its own pair and replicates both objects again from the
          // caller's values.
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // The boolean is boxed for the reflective argument array; for example arg2 true becomes
          // Boolean.TRUE's equal and is unboxed again by the invoke.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg1), new Boolean(arg2) };
          
          // Boolean.TYPE, the primitive boolean class, is used instead of Boolean.class so the
          // lookup matches the (Object, Object, boolean) signature; Boolean.class would not match
          // it.
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass), (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass), Boolean.TYPE };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "createSubVSIConfiguration", p4_arg, p4_pc);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Declared checked types are rethrown; any other cause becomes a p4_0026 error.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof VSIServiceException)) {
            throw ((VSIServiceException)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Direct-path runtime failure, logged and rethrown unchanged.
        this.broker.log("P4 Call exception: Exception in execute <createSubVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <createSubVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (VSIServiceException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <createSubVSIConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((VSIServiceException)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    else
    {
      Call p4_call = null;
      try
      {
        // Index 10 is createSubVSIConfiguration(java.lang.Object,java.lang.Object,boolean) in
        // operations.
        p4_call = ((StubImpl)this).p4_newCall(10);
        // The stream is used both as ObjectOutput for the two objects and as DataOutput for the
        // flag. The write order is the parameter order: for createSubVSIConfiguration(a, b, true)
        // the request holds a, then b, then the boolean true, and the reading side has to take
        // them in that order.
        P4ObjectOutput p4_output_stream = p4_call.getOutputStream();
        ((ObjectOutput)p4_output_stream).writeObject((Object)arg0);
        ((ObjectOutput)p4_output_stream).writeObject((Object)arg1);
        ((DataOutput)p4_output_stream).writeBoolean(arg2);
        
        ((StubImpl)this).p4_invoke(p4_call);
        
        // Result stream fetched though nothing is read, as for the other void operations.
        p4_call.getResultStream();
      }
      catch (RemoteException p4_rex)
      {
        throw p4_rex;
      }
      catch (VSIServiceException p4_rex)
      {
        throw p4_rex;
      }
      catch (Exception p4_rex)
      {
        if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
          throw ((RuntimeException)p4_rex);
        }
        // Checked failures are wrapped with p4_0011.
        throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
      }
      finally
      {
        ((StubImpl)this).p4_done(p4_call);
        p4_call.releaseInputStream();
      }
    }
  }
  
  /**
   * Lists destinations selected by a boolean flag, as String[]; in-process or as remote operation
   * 11. The method declares Exception, so its handlers test for Exception where the VSI methods
   * test for VSIServiceException.
   */
  public String[] getRFCDestinations(boolean arg0)
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // On this direct path the implementation's array is returned as is, without p4_replicate
        // or narrowing, unlike the reflective path below.
        return p4_loc_impl.getRFCDestinations(arg0);
      }
      catch (ClassCastException exc)
      {
        try
        {
          // The flag is boxed for the reflective invoke, while the parameter type below stays the
          // primitive boolean so the lookup matches getRFCDestinations(boolean).
          Object[] p4_arg = { new Boolean(arg0) };
          
          Class[] p4_pc = { Boolean.TYPE };
          
          // The reflective result is replicated and narrowed to String[] through the cached
          // stringArrayClass.
          return (String[])this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getRFCDestinations", p4_arg, p4_pc)), stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Because the declared type is Exception, any Exception from the implementation is
          // rethrown here; only non-Exception throwables such as Errors are wrapped under p4_0026.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          // This test is reached only after the RemoteException check, so the order decides which
          // cast is used but not whether the throwable is rethrown.
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Unchecked failures of the direct call are logged and rethrown first, since
        // RuntimeException would otherwise also match the Exception handler below.
        this.broker.log("P4 Call exception: Exception in execute <getRFCDestinations>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getRFCDestinations>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        // Any other checked exception from the direct call is logged, replicated and rethrown as
        // Exception.
        this.broker.log("P4 Call exception: Exception in execute <getRFCDestinations>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 11 is getRFCDestinations(boolean) in operations.
      p4_call = ((StubImpl)this).p4_newCall(11);
      // The flag is written with DataOutput.writeBoolean as a primitive, not as an object.
      P4ObjectOutput p4_output_stream = p4_call.getOutputStream();
      ((DataOutput)p4_output_stream).writeBoolean(arg0);
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      Object p4_result = p4_input_stream.readObject();
      try
      {
        // Plain cast to String[] first, narrowing against stringArrayClass when it fails.
        return (String[])p4_result;
      }
      catch (ClassCastException exc)
      {
        return (String[])this.broker.narrow(p4_result, stringArrayClass == null ? (stringArrayClass = loadClass("[Ljava.lang.String;")) : stringArrayClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      // RemoteException is passed through unchanged on the remote path.
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      // Although the method declares Exception, the remote path rethrows only unchecked exceptions
      // directly; other checked ones are wrapped as P4RuntimeException with p4_0011.
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Sends one JMX configuration object to create; in-process or as remote operation 12. Checked
   * failures are typed as plain Exception here.
   */
  public void createJMXConfiguration(Object arg0)
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // Replicated and narrowed argument passed to the implementation's createJMXConfiguration.
        p4_loc_impl.createJMXConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
        // The explicit return ends the local path, since the remote code follows this block
        // without an else.
        return;
      }
      catch (ClassCastException exc)
      {
        try
        {
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // Argument for the reflective invoke, replicated through the fallback's new stream pair.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0) };
          
          // One Object parameter type, resolving createJMXConfiguration(Object).
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass) };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "createJMXConfiguration", p4_arg, p4_pc);
          // Returns after a successful reflective call so control never falls through to the
          // remote path.
          return;
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Any Exception from the invoked method is rethrown after replication; only other
          // throwables become p4_0026 errors.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Logged and rethrown for unchecked failures of the direct call.
        this.broker.log("P4 Call exception: Exception in execute <createJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <createJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        // Checked exceptions from the direct call are logged and replicated before rethrow.
        this.broker.log("P4 Call exception: Exception in execute <createJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 12 is createJMXConfiguration(java.lang.Object) in operations.
      p4_call = ((StubImpl)this).p4_newCall(12);
      ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
      // Single object written for the single parameter.
      p4_output_stream.writeObject((Object)arg0);
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      p4_call.getResultStream();
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // As in getRFCDestinations, checked exceptions other than RemoteException are wrapped under
      // p4_0011 despite the throws Exception clause.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Creates a JMX sub-configuration from two objects and a flag; in-process or as remote operation
   * 13, mirroring createSubVSIConfiguration.
   */
  public void createSubJMXConfiguration(Object arg0, Object arg1, boolean arg2)
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // Both objects are replicated through one stream pair and narrowed to Object; the boolean
        // is passed as is.
        p4_loc_impl.createSubJMXConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass), (Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg1), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass), arg2);
        // Explicit return ends the local path before the remote code.
        return;
      }
      catch (ClassCastException exc)
      {
        try
        {
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // Boxed flag in the reflective argument array, alongside the two replicated objects.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg1), new Boolean(arg2) };
          
          // Parameter types Object, Object and the primitive boolean, which is what the lookup
          // needs to find createSubJMXConfiguration(Object, Object, boolean).
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass), (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass), Boolean.TYPE };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "createSubJMXConfiguration", p4_arg, p4_pc);
          // Return after the reflective call keeps the remote code from running too.
          return;
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicated cause, rethrown when it is an Exception, otherwise wrapped under p4_0026.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <createSubJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <createSubJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        // Checked exceptions from the direct call keep their type after replication.
        this.broker.log("P4 Call exception: Exception in execute <createSubJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 13 is createSubJMXConfiguration(java.lang.Object,java.lang.Object,boolean) in
      // operations.
      p4_call = ((StubImpl)this).p4_newCall(13);
      // Same write order as the signature: two objects through ObjectOutput, then the flag through
      // DataOutput.
      P4ObjectOutput p4_output_stream = p4_call.getOutputStream();
      ((ObjectOutput)p4_output_stream).writeObject((Object)arg0);
      ((ObjectOutput)p4_output_stream).writeObject((Object)arg1);
      ((DataOutput)p4_output_stream).writeBoolean(arg2);
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      p4_call.getResultStream();
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Sends one modified JMX configuration object; in-process or as remote operation 14.
   */
  public void modifyJMXConfiguration(Object arg0)
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // Replicated argument narrowed to Object before the direct call.
        p4_loc_impl.modifyJMXConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
        // Return here because the remote block follows without an else.
        return;
      }
      catch (ClassCastException exc)
      {
        try
        {
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // Argument array for the reflective call.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0) };
          
          // Parameter type list with a single Object, resolving modifyJMXConfiguration(Object).
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass) };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "modifyJMXConfiguration", p4_arg, p4_pc);
          return;
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // The invoked method's exception is replicated before being classified.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Direct-path runtime failures are logged and rethrown.
        this.broker.log("P4 Call exception: Exception in execute <modifyJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <modifyJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <modifyJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 14 is modifyJMXConfiguration(java.lang.Object) in operations.
      p4_call = ((StubImpl)this).p4_newCall(14);
      ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
      // One object written for the one parameter.
      p4_output_stream.writeObject((Object)arg0);
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      p4_call.getResultStream();
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures become p4_0011 errors.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Sends one JMX configuration object to delete; in-process or as remote operation 15.
   */
  public void deleteJMXConfiguration(Object arg0)
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // Direct call with the replicated, narrowed argument.
        p4_loc_impl.deleteJMXConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
        // Return ends the local path.
        return;
      }
      catch (ClassCastException exc)
      {
        try
        {
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // Reflective argument, replicated through the fallback's pair.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0) };
          
          // Single Object parameter type used by the reflective lookup.
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass) };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "deleteJMXConfiguration", p4_arg, p4_pc);
          return;
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Exceptions from deleteJMXConfiguration are unwrapped, replicated and rethrown if they
          // are Exceptions.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Log and rethrow for unchecked failures of the direct call.
        this.broker.log("P4 Call exception: Exception in execute <deleteJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <deleteJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <deleteJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 15 is deleteJMXConfiguration(java.lang.Object) in operations.
      p4_call = ((StubImpl)this).p4_newCall(15);
      ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
      // The configuration object is the only value in the request.
      p4_output_stream.writeObject((Object)arg0);
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      p4_call.getResultStream();
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Sends one JMX configuration object to activate; in-process or as remote operation 16.
   */
  public void activateJMXConfiguration(Object arg0)
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // Replicated argument handed to activateJMXConfiguration.
        p4_loc_impl.activateJMXConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
        // Return ends the local path.
        return;
      }
      catch (ClassCastException exc)
      {
        try
        {
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // Reflective argument array with one replicated element.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0) };
          
          // One Object parameter type for the lookup.
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass) };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "activateJMXConfiguration", p4_arg, p4_pc);
          return;
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicated cause is rethrown when it is an Exception; other throwables become p4_0026
          // errors.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Direct-path runtime failures logged and rethrown.
        this.broker.log("P4 Call exception: Exception in execute <activateJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <activateJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <activateJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 16 is activateJMXConfiguration(java.lang.Object) in operations.
      p4_call = ((StubImpl)this).p4_newCall(16);
      ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
      // Single object written.
      p4_output_stream.writeObject((Object)arg0);
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      p4_call.getResultStream();
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Sends one JMX configuration object to deactivate; in-process or as remote operation 17.
   */
  public void deactivateJMXConfiguration(Object arg0)
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // Replicated argument handed to deactivateJMXConfiguration.
        p4_loc_impl.deactivateJMXConfiguration((Object)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass));
        // Return ends the local path.
        return;
      }
      catch (ClassCastException exc)
      {
        try
        {
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // Reflective argument array with one replicated element.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0) };
          
          // One Object parameter type for the lookup.
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass) };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "deactivateJMXConfiguration", p4_arg, p4_pc);
          return;
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Cause unwrapped and replicated before classification.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Logged and rethrown for direct-path runtime failures.
        this.broker.log("P4 Call exception: Exception in execute <deactivateJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <deactivateJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <deactivateJMXConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 17 is deactivateJMXConfiguration(java.lang.Object) in operations.
      p4_call = ((StubImpl)this).p4_newCall(17);
      ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
      // Single object written.
      p4_output_stream.writeObject((Object)arg0);
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      p4_call.getResultStream();
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Reads the JMX group configuration as an untyped Object; in-process or as remote operation 18.
   */
  public Object getJMXGroupConfiguration()
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // The result is replicated and narrowed against the Object class, since the declared
        // return type is Object.
        return this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getJMXGroupConfiguration()), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          Object[] p4_arg = new Object[0];
          
          Class[] p4_pc = new Class[0];
          
          // Reflective retry with no parameters, narrowed to Object as on the direct path.
          return this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getJMXGroupConfiguration", p4_arg, p4_pc)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Any Exception from the implementation is rethrown after replication.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Logged and rethrown for direct-path runtime failures.
        this.broker.log("P4 Call exception: Exception in execute <getJMXGroupConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXGroupConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        // Checked exceptions from the direct call are logged, replicated and rethrown as
        // Exception.
        this.broker.log("P4 Call exception: Exception in execute <getJMXGroupConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 18 is getJMXGroupConfiguration() in operations.
      p4_call = ((StubImpl)this).p4_newCall(18);
      // Output stream obtained although nothing is written.
      p4_call.getOutputStream();
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      Object p4_result = p4_input_stream.readObject();
      try
      {
        // The deserialized object is returned as read, since Object needs no cast.
        return p4_result;
      }
      catch (ClassCastException exc)
      {
        return this.broker.narrow(p4_result, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Reads the JMX profile configuration as an Object; in-process or as remote operation 19.
   */
  public Object getJMXProfileConfiguration()
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // Replicated result narrowed against the Object class.
        return this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getJMXProfileConfiguration()), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          Object[] p4_arg = new Object[0];
          
          Class[] p4_pc = new Class[0];
          
          // Reflective retry with empty argument and parameter-type arrays.
          return this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getJMXProfileConfiguration", p4_arg, p4_pc)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicated cause rethrown when it is an Exception.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Log and rethrow for direct-path runtime failures.
        this.broker.log("P4 Call exception: Exception in execute <getJMXProfileConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXProfileConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXProfileConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 19 is getJMXProfileConfiguration() in operations.
      p4_call = ((StubImpl)this).p4_newCall(19);
      p4_call.getOutputStream();
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      // One object read as the whole reply.
      Object p4_result = p4_input_stream.readObject();
      try
      {
        return p4_result;
      }
      catch (ClassCastException exc)
      {
        return this.broker.narrow(p4_result, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Reads the JMX server configuration as an Object; in-process or as remote operation 20.
   */
  public Object getJMXServerConfiguration()
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // Replicated result narrowed against the Object class.
        return this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getJMXServerConfiguration()), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          Object[] p4_arg = new Object[0];
          
          Class[] p4_pc = new Class[0];
          
          // Reflective retry, no parameters.
          return this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getJMXServerConfiguration", p4_arg, p4_pc)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicated cause rethrown when it is an Exception.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Log and rethrow for direct-path runtime failures.
        this.broker.log("P4 Call exception: Exception in execute <getJMXServerConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXServerConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXServerConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 20 is getJMXServerConfiguration() in operations.
      p4_call = ((StubImpl)this).p4_newCall(20);
      p4_call.getOutputStream();
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      // One object read as the reply.
      Object p4_result = p4_input_stream.readObject();
      try
      {
        return p4_result;
      }
      catch (ClassCastException exc)
      {
        return this.broker.narrow(p4_result, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Reads the JMX adapter configuration as an Object; in-process or as remote operation 21.
   */
  public Object getJMXAdapterConfiguration()
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // Replicated result narrowed against the Object class.
        return this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getJMXAdapterConfiguration()), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          Object[] p4_arg = new Object[0];
          
          Class[] p4_pc = new Class[0];
          
          // Reflective retry, no parameters.
          return this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getJMXAdapterConfiguration", p4_arg, p4_pc)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicated cause rethrown when it is an Exception.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Log and rethrow for direct-path runtime failures.
        this.broker.log("P4 Call exception: Exception in execute <getJMXAdapterConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXAdapterConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXAdapterConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 21 is getJMXAdapterConfiguration() in operations.
      p4_call = ((StubImpl)this).p4_newCall(21);
      p4_call.getOutputStream();
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      // One object read as the reply.
      Object p4_result = p4_input_stream.readObject();
      try
      {
        return p4_result;
      }
      catch (ClassCastException exc)
      {
        return this.broker.narrow(p4_result, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Reads the JMX default configuration as an Object; in-process or as remote operation 22.
   */
  public Object getJMXDefaultConfiguration()
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // Replicated result narrowed against the Object class.
        return this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getJMXDefaultConfiguration()), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          Object[] p4_arg = new Object[0];
          
          Class[] p4_pc = new Class[0];
          
          // Reflective retry, no parameters.
          return this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getJMXDefaultConfiguration", p4_arg, p4_pc)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicated cause rethrown when it is an Exception.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Log and rethrow for direct-path runtime failures.
        this.broker.log("P4 Call exception: Exception in execute <getJMXDefaultConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXDefaultConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXDefaultConfiguration>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 22 is getJMXDefaultConfiguration() in operations.
      p4_call = ((StubImpl)this).p4_newCall(22);
      p4_call.getOutputStream();
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      // One object read as the reply.
      Object p4_result = p4_input_stream.readObject();
      try
      {
        return p4_result;
      }
      catch (ClassCastException exc)
      {
        return this.broker.narrow(p4_result, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Looks up one JMX adapter by a String key and returns it as an Object; in-process or as remote
   * operation 23.
   */
  public Object getJMXAdapter(String arg0)
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // The String argument is passed to the implementation directly, without the replicate
        // streams the Object-typed arguments use; only the result is replicated and narrowed.
        return this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getJMXAdapter(arg0)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          // The reflective argument array likewise holds the caller's String unchanged.
          Object[] p4_arg = { arg0 };
          
          // The lookup uses String as the parameter type, so it resolves getJMXAdapter(String) and
          // no other overload.
          Class[] p4_pc = { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass };
          
          return this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getJMXAdapter", p4_arg, p4_pc)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicated cause rethrown when it is an Exception.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Log and rethrow for direct-path runtime failures.
        this.broker.log("P4 Call exception: Exception in execute <getJMXAdapter>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXAdapter>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXAdapter>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 23 is getJMXAdapter(java.lang.String) in operations.
      p4_call = ((StubImpl)this).p4_newCall(23);
      ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
      // The key is written as an object, matching the single String parameter.
      p4_output_stream.writeObject(arg0);
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      Object p4_result = p4_input_stream.readObject();
      try
      {
        // Returned as read, since the declared result is Object.
        return p4_result;
      }
      catch (ClassCastException exc)
      {
        return this.broker.narrow(p4_result, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Looks up one JMX group by a String key; in-process or as remote operation 24, handled like
   * getJMXAdapter.
   */
  public Object getJMXGroup(String arg0)
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // String argument passed through unchanged; the result is replicated and narrowed.
        return this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getJMXGroup(arg0)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          // Caller's String used directly in the reflective argument array.
          Object[] p4_arg = { arg0 };
          
          // String parameter type selects getJMXGroup(String).
          Class[] p4_pc = { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass };
          
          return this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getJMXGroup", p4_arg, p4_pc)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicated cause rethrown when it is an Exception.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Log and rethrow for direct-path runtime failures.
        this.broker.log("P4 Call exception: Exception in execute <getJMXGroup>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXGroup>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXGroup>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 24 is getJMXGroup(java.lang.String) in operations.
      p4_call = ((StubImpl)this).p4_newCall(24);
      ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
      // The key is the only value written.
      p4_output_stream.writeObject(arg0);
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      Object p4_result = p4_input_stream.readObject();
      try
      {
        return p4_result;
      }
      catch (ClassCastException exc)
      {
        return this.broker.narrow(p4_result, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Looks up one JMX profile by a String key; in-process or as remote operation 25.
   */
  public Object getJMXProfile(String arg0)
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // String argument passed through unchanged; the result is replicated and narrowed.
        return this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getJMXProfile(arg0)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          // Caller's String used directly for the reflective call.
          Object[] p4_arg = { arg0 };
          
          // String parameter type selects getJMXProfile(String).
          Class[] p4_pc = { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass };
          
          return this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getJMXProfile", p4_arg, p4_pc)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicated cause rethrown when it is an Exception.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Log and rethrow for direct-path runtime failures.
        this.broker.log("P4 Call exception: Exception in execute <getJMXProfile>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXProfile>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXProfile>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 25 is getJMXProfile(java.lang.String) in operations.
      p4_call = ((StubImpl)this).p4_newCall(25);
      ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
      // The key is the only value written.
      p4_output_stream.writeObject(arg0);
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      Object p4_result = p4_input_stream.readObject();
      try
      {
        return p4_result;
      }
      catch (ClassCastException exc)
      {
        return this.broker.narrow(p4_result, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Looks up one JMX server by a String key; in-process or as remote operation 26.
   */
  public Object getJMXServer(String arg0)
    throws RemoteException, Exception
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        throw new NoSuchObjectException("");
      }
      Remote p4_impl = this.p4remote.delegate();
      try
      {
        VSIServiceRuntimeInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        // String argument passed through unchanged; the result is replicated and narrowed.
        return this.broker.narrow(((StubImpl)this).p4_replicate(p4_loc_impl.getJMXServer(arg0)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
      catch (ClassCastException exc)
      {
        try
        {
          // Caller's String used directly for the reflective call.
          Object[] p4_arg = { arg0 };
          
          // String parameter type selects getJMXServer(String).
          Class[] p4_pc = { stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass };
          
          return this.broker.narrow(((StubImpl)this).p4_replicate(((StubImpl)this).p4_invokeReflect(p4_impl, "getJMXServer", p4_arg, p4_pc)), objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // Replicated cause rethrown when it is an Exception.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          if ((p4_re instanceof RemoteException)) {
            throw ((RemoteException)p4_re);
          }
          if ((p4_re instanceof Exception)) {
            throw ((Exception)p4_re);
          }
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Log and rethrow for direct-path runtime failures.
        this.broker.log("P4 Call exception: Exception in execute <getJMXServer>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
      catch (RemoteException p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXServer>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((RemoteException)((StubImpl)this).p4_replicate(p4_rex));
      }
      catch (Exception p4_rex)
      {
        this.broker.log("P4 Call exception: Exception in execute <getJMXServer>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw ((Exception)((StubImpl)this).p4_replicate(p4_rex));
      }
    }
    Call p4_call = null;
    try
    {
      // Index 26 is getJMXServer(java.lang.String) in operations.
      p4_call = ((StubImpl)this).p4_newCall(26);
      ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
      // The key is the only value written.
      p4_output_stream.writeObject(arg0);
      
      ((StubImpl)this).p4_invoke(p4_call);
      
      ObjectInput p4_input_stream = (ObjectInput)p4_call.getResultStream();
      Object p4_result = p4_input_stream.readObject();
      try
      {
        return p4_result;
      }
      catch (ClassCastException exc)
      {
        return this.broker.narrow(p4_result, objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
      }
    }
    catch (RemoteException p4_rex)
    {
      throw p4_rex;
    }
    catch (Exception p4_rex)
    {
      if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
        throw ((RuntimeException)p4_rex);
      }
      // Checked failures wrapped with p4_0011.
      throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
    }
    finally
    {
      ((StubImpl)this).p4_done(p4_call);
      p4_call.releaseInputStream();
    }
  }
  
  /**
   * Registers a management listener, in-process or as remote operation 27. It declares no checked
   * exceptions, so every failure has to leave as an unchecked exception, and P4RuntimeException
   * must be one for these throws to compile.
   */
  public void registerManagementListener(ManagementListener arg0)
  {
    if (this.isLocal)
    {
      if (this.p4remote == null) {
        // A missing delegate becomes broker error p4_0020 with no cause, instead of the
        // NoSuchObjectException the other methods throw, which this signature could not declare.
        throw ((P4RuntimeException)(Object)this.broker.getException(1, "p4_0020", null));
      }
      Remote p4_impl;
      try
      {
        // Here delegate() gets its own try because its NoSuchObjectException is checked and has to
        // be converted to p4_0020 with the original as cause.
        p4_impl = this.p4remote.delegate();
      }
      catch (NoSuchObjectException noe)
      {
        throw ((P4RuntimeException)(Object)this.broker.getException(1, "p4_0020", noe));
      }
      try
      {
        // The implementation is held as ManagementInterface after the cast to
        // VSIServiceRuntimeInterface, which compiles only because the latter is a subtype of the
        // former.
        ManagementInterface p4_loc_impl = (VSIServiceRuntimeInterface)p4_impl;
        ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
        ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
        // The listener is replicated through a fresh stream pair and narrowed to
        // ManagementListener before it is registered with the implementation.
        p4_loc_impl.registerManagementListener((ManagementListener)this.broker.narrow(((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0), managementListenerClass == null ? (managementListenerClass = loadClass("com.sap.engine.frame.state.ManagementListener")) : managementListenerClass));
      }
      catch (ClassCastException exc)
      {
        try
        {
          ReplicateOutputStream p4_loc_ros = ((StubImpl)this).p4_getReplicateOutput();
          ReplicateInputStream p4_loc_ris = ((StubImpl)this).p4_getReplicateInput(p4_loc_ros);
          
          // Reflective argument: the listener replicated through the fallback's own stream pair.
          Object[] p4_arg = { ((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, arg0) };
          
          // ManagementListener as the parameter type, itself passed through the stream pair, so
          // the lookup finds registerManagementListener(ManagementListener).
          Class[] p4_pc = { (Class)((StubImpl)this).p4_replicateWithStreams(p4_loc_ris, p4_loc_ros, managementListenerClass == null ? (managementListenerClass = loadClass("com.sap.engine.frame.state.ManagementListener")) : managementListenerClass) };
          
          ((StubImpl)this).p4_invokeReflect(p4_impl, "registerManagementListener", p4_arg, p4_pc);
        }
        catch (NoSuchMethodException exc1)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0022", exc1));
        }
        catch (IllegalAccessException exc2)
        {
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0024", exc2));
        }
        catch (InvocationTargetException exc3)
        {
          // With no checked exceptions declared, every exception from the invoked method, checked
          // or not, is replicated and wrapped under p4_0026.
          Throwable p4_re = (Throwable)((StubImpl)this).p4_replicate(exc3.getTargetException());
          throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0026", p4_re));
        }
      }
      catch (RuntimeException p4_rex)
      {
        // Only a RuntimeException handler is needed, since the direct call can throw nothing
        // checked; failures are logged and rethrown.
        this.broker.log("P4 Call exception: Exception in execute <registerManagementListener>", P4ObjectBroker.debug);
        this.broker.log(p4_rex, P4ObjectBroker.debug);
        throw p4_rex;
      }
    }
    else
    {
      Call p4_call = null;
      try
      {
        // Index 27 is registerManagementListener(com.sap.engine.frame.state.ManagementListener) in
        // operations.
        p4_call = ((StubImpl)this).p4_newCall(27);
        ObjectOutput p4_output_stream = (ObjectOutput)p4_call.getOutputStream();
        // The listener is written as an object for the single parameter.
        p4_output_stream.writeObject(arg0);
        
        ((StubImpl)this).p4_invoke(p4_call);
        
        // Result stream fetched though no value is read.
        p4_call.getResultStream();
      }
      catch (Exception p4_rex)
      {
        // The single Exception handler covers RemoteException as well: unchecked exceptions are
        // rethrown, and all checked ones, remote failures included, are wrapped with p4_0011.
        if ((runtimeExceptionClass == null ? (runtimeExceptionClass = loadClass("java.lang.RuntimeException")) : runtimeExceptionClass).isAssignableFrom(p4_rex.getClass())) {
          throw ((RuntimeException)p4_rex);
        }
        throw ((P4RuntimeException)(Object)P4ObjectBroker.init().getException(1, "p4_0011", p4_rex));
      }
      finally
      {
        ((StubImpl)this).p4_done(p4_call);
        p4_call.releaseInputStream();
      }
    }
  }
  
  /**
   * Resolves a class by name for the static caches, using the class loader of this class as
   * Class.forName(String) does. Array types are requested by JVM name, so "[Ljava.lang.String;"
   * yields String[].class.
   */
  static Class loadClass(String p4_name)
  {
    try
    {
      return Class.forName(p4_name);
    }
    catch (ClassNotFoundException exc)
    {
      // A missing class becomes NoClassDefFoundError carrying only the message text, so callers
      // need not handle the checked ClassNotFoundException; the original exception is not attached
      // as its cause.
      throw new NoClassDefFoundError(exc.getMessage());
    }
  }
}
