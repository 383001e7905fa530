// Stand-in for the application server engine's configuration manager: the data of one
// configuration, kept in memory and written to disk per root configuration.
package com.sap.engine.core.configuration.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;

class Node implements Serializable {

  private static final long serialVersionUID = 1L;

  int type;

  final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();

  /** name -> {default, custom, description, secure} */
  final LinkedHashMap<String, Object[]> properties = new LinkedHashMap<>();

  final LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();

  final LinkedHashMap<String, Node> children = new LinkedHashMap<>();

  Node(int type) {
    this.type = type;
  }

  Node copy() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      write(bytes);
      return read(new ByteArrayInputStream(bytes.toByteArray()));
    } catch (IOException e) {
      throw new IllegalStateException("configuration data is not serializable: " + e, e);
    }
  }

  void write(OutputStream out) throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(out);
    oos.writeObject(this);
    oos.flush();
  }

  static Node read(InputStream in) throws IOException {
    // values may be of the program's own classes: resolve them through the context loader
    ObjectInputStream ois = new ObjectInputStream(in) {
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
          try {
            return Class.forName(desc.getName(), false, loader);
          } catch (ClassNotFoundException e) {
            // fall back to the default resolution
          }
        }
        return super.resolveClass(desc);
      }
    };
    try {
      return (Node) ois.readObject();
    } catch (ClassNotFoundException e) {
      throw new IOException("configuration data names an unknown class: " + e.getMessage(), e);
    }
  }
}
