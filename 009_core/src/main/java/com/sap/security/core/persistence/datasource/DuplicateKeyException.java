/*
 * PersistenceException subtype whose four constructors forward a cause, a message, both, or
 * nothing to the matching superclass constructor.
 */
package com.sap.security.core.persistence.datasource;

public class DuplicateKeyException extends PersistenceException {
  public static final String VERSIONSTRING =
      "$Id: //shared_tc/com.sapall.security/701_SP_COR/" +
      "src/_core/java/com/sap/security/core/persistence/datasource/DuplicateKeyException.java#2 $" +
      " from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";

  static final long serialVersionUID = -9057344711609308855L;


  public DuplicateKeyException() {
  }


  public DuplicateKeyException(Throwable e) {
    super(e);
  }


  public DuplicateKeyException(String msg) {
    super(msg);
  }

    /**
     * Goes through PersistenceException(Throwable, String), which sets the message first and then
     * stores the cause in m_throwable.
     */
    public DuplicateKeyException(Throwable e, String msg) {
        super(e, msg);
    }
}
