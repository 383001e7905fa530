// Stand-in for the application server engine's naming service: a context of the in-memory
// naming tree; names are composite, separated by '/'.
package com.sap.engine.services.jndi;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * Keeps one naming tree in memory as nested maps. Each context object wraps one node's map, and
 * every view made by lookup, listing or createSubcontext shares that map but copies the
 * environment, so a bind through any view is seen by all of them. Bound objects come back exactly
 * as stored, with no object factories applied. The environment's entries, credentials included,
 * are only kept to be handed back.
 */
class MemoryContext implements Context {

  private static final NameParser PARSER = new NameParser() {
    public Name parse(String name) throws NamingException {
      return new CompositeName(name);
    }
  };

  /** the shared tree node; null for a view that only delegates */
  private final Map<String, Object> bindings;

  private final String fullName;

  private final Hashtable<Object, Object> environment;

  MemoryContext(String fullName, Hashtable<?, ?> environment) {
    this.bindings = new LinkedHashMap<>();
    this.fullName = fullName;
    this.environment = new Hashtable<>(environment);
  }

  /**
   * A view of the tree node of shared, with its own environment.
   */
  MemoryContext(MemoryContext shared, Hashtable<?, ?> environment) {
    this.bindings = shared.bindings;
    this.fullName = shared.fullName;
    this.environment = new Hashtable<>(environment);
  }

  private Name parse(Name name) throws NamingException {
    Name result = new CompositeName();
    for (int i = 0; i < name.size(); i++) {
      if (name.get(i).length() > 0) {
        result.add(name.get(i));
      }
    }
    return result;
  }

  /**
   * The context that holds the last component of name.
   */
  private MemoryContext parentOf(Name name) throws NamingException {
    if (name.isEmpty()) {
      throw new InvalidNameException("empty name");
    }
    if (name.size() == 1) {
      return this;
    }
    Object parent = lookup(name.getPrefix(name.size() - 1));
    if (!(parent instanceof MemoryContext)) {
      throw new NotContextException(name.getPrefix(name.size() - 1) + " is not a context");
    }
    return (MemoryContext) parent;
  }

  public Object lookup(Name name) throws NamingException {
    name = parse(name);
    if (name.isEmpty()) {
      return new MemoryContext(this, environment);
    }
    Object value;
    synchronized (bindings) {
      value = bindings.get(name.get(0));
      if (value == null && !bindings.containsKey(name.get(0))) {
        throw new NameNotFoundException(compose(name.get(0)) + " is not bound");
      }
    }
    if (name.size() == 1) {
      return value instanceof MemoryContext ? new MemoryContext((MemoryContext) value, environment) : value;
    }
    if (!(value instanceof Context)) {
      throw new NotContextException(compose(name.get(0)) + " is not a context");
    }
    return ((Context) value).lookup(name.getSuffix(1));
  }

  private String compose(String atom) {
    return fullName.length() == 0 ? atom : fullName + "/" + atom;
  }

  public Object lookup(String name) throws NamingException {
    return lookup(PARSER.parse(name));
  }

  private void put(Name name, Object obj, boolean replace) throws NamingException {
    name = parse(name);
    MemoryContext parent = parentOf(name);
    String atom = name.get(name.size() - 1);
    synchronized (parent.bindings) {
      if (!replace && parent.bindings.containsKey(atom)) {
        throw new NameAlreadyBoundException(parent.compose(atom) + " is already bound");
      }
      parent.bindings.put(atom, obj);
    }
  }

  public void bind(Name name, Object obj) throws NamingException {
    put(name, obj, false);
  }

  public void bind(String name, Object obj) throws NamingException {
    bind(PARSER.parse(name), obj);
  }

  public void rebind(Name name, Object obj) throws NamingException {
    put(name, obj, true);
  }

  public void rebind(String name, Object obj) throws NamingException {
    rebind(PARSER.parse(name), obj);
  }

  public void unbind(Name name) throws NamingException {
    name = parse(name);
    MemoryContext parent = parentOf(name);
    synchronized (parent.bindings) {
      parent.bindings.remove(name.get(name.size() - 1));
    }
  }

  public void unbind(String name) throws NamingException {
    unbind(PARSER.parse(name));
  }

  public void rename(Name oldName, Name newName) throws NamingException {
    Object value = lookup(oldName);
    bind(newName, value);
    unbind(oldName);
  }

  public void rename(String oldName, String newName) throws NamingException {
    rename(PARSER.parse(oldName), PARSER.parse(newName));
  }

  private List<Binding> bindingsOf(Name name) throws NamingException {
    Object target = lookup(name);
    if (!(target instanceof MemoryContext)) {
      throw new NotContextException(name + " is not a context");
    }
    MemoryContext context = (MemoryContext) target;
    List<Binding> result = new ArrayList<>();
    synchronized (context.bindings) {
      for (Map.Entry<String, Object> e : context.bindings.entrySet()) {
        Object value = e.getValue() instanceof MemoryContext
            ? new MemoryContext((MemoryContext) e.getValue(), environment) : e.getValue();
        result.add(new Binding(e.getKey(), value));
      }
    }
    return result;
  }

  public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
    List<NameClassPair> result = new ArrayList<>();
    for (Binding b : bindingsOf(name)) {
      result.add(new NameClassPair(b.getName(), b.getClassName()));
    }
    return new Enumeration<>(result);
  }

  public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
    return list(PARSER.parse(name));
  }

  public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
    return new Enumeration<>(bindingsOf(name));
  }

  public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
    return listBindings(PARSER.parse(name));
  }

  public void destroySubcontext(Name name) throws NamingException {
    name = parse(name);
    MemoryContext parent = parentOf(name);
    String atom = name.get(name.size() - 1);
    synchronized (parent.bindings) {
      Object value = parent.bindings.get(atom);
      if (value == null) {
        return;
      }
      if (!(value instanceof MemoryContext)) {
        throw new NotContextException(parent.compose(atom) + " is not a context");
      }
      if (!((MemoryContext) value).bindings.isEmpty()) {
        throw new ContextNotEmptyException(parent.compose(atom) + " is not empty");
      }
      parent.bindings.remove(atom);
    }
  }

  public void destroySubcontext(String name) throws NamingException {
    destroySubcontext(PARSER.parse(name));
  }

  public Context createSubcontext(Name name) throws NamingException {
    name = parse(name);
    MemoryContext parent = parentOf(name);
    String atom = name.get(name.size() - 1);
    MemoryContext context = new MemoryContext(parent.compose(atom), environment);
    synchronized (parent.bindings) {
      if (parent.bindings.containsKey(atom)) {
        throw new NameAlreadyBoundException(parent.compose(atom) + " is already bound");
      }
      parent.bindings.put(atom, context);
    }
    return new MemoryContext(context, environment);
  }

  public Context createSubcontext(String name) throws NamingException {
    return createSubcontext(PARSER.parse(name));
  }

  public Object lookupLink(Name name) throws NamingException {
    return lookup(name);
  }

  public Object lookupLink(String name) throws NamingException {
    return lookup(name);
  }

  public NameParser getNameParser(Name name) {
    return PARSER;
  }

  public NameParser getNameParser(String name) {
    return PARSER;
  }

  public Name composeName(Name name, Name prefix) throws NamingException {
    return ((Name) prefix.clone()).addAll(name);
  }

  public String composeName(String name, String prefix) throws NamingException {
    return composeName(PARSER.parse(name), PARSER.parse(prefix)).toString();
  }

  public Object addToEnvironment(String propName, Object propVal) {
    return environment.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName) {
    return environment.remove(propName);
  }

  public Hashtable<?, ?> getEnvironment() {
    return (Hashtable<?, ?>) environment.clone();
  }

  /**
   * Releases nothing, and the view stays usable after close.
   */
  public void close() {
  }

  public String getNameInNamespace() {
    return fullName;
  }

  private static class Enumeration<T> implements NamingEnumeration<T> {

    private final Iterator<T> iterator;

    Enumeration(List<T> items) {
      iterator = items.iterator();
    }

    public T next() {
      return iterator.next();
    }

    public boolean hasMore() {
      return iterator.hasNext();
    }

    public void close() {
    }

    public boolean hasMoreElements() {
      return iterator.hasNext();
    }

    public T nextElement() {
      return iterator.next();
    }
  }
}
