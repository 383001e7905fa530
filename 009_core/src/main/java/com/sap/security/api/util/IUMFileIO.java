package com.sap.security.api.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Access to the files of the user management's configuration.
 */
public interface IUMFileIO {

  /**
   * Every method can fail with IOException, so callers must handle storage failures.
   */
  public void writeFile(String fileName, InputStream dataStream) throws IOException;

  public void deleteFile(String fileName) throws IOException;

  public InputStream readFile(String fileName) throws IOException;

  public String[] getFiles() throws IOException;
}
