package com.sap.security.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Properties read from a stream in UTF-8 (not ISO-8859-1 as {@link Properties#load(InputStream)}).
 */
public class PropertiesUTF8 extends Properties {

  static final long serialVersionUID = 1L;

  public synchronized void load(InputStream in) throws IOException {
    // Wraps the stream in a UTF-8 reader so that the Reader overload of load does the parsing.
    load(new InputStreamReader(in, "UTF-8"));
  }
}
