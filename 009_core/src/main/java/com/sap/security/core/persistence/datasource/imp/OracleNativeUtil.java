package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;

/** This class is used to call via reflection Oracle specific methods.<br>
 *  It is currently used for calls to the 
 *  oracle.jdbc.OraclePreparedStatement#setFormOfUse method and 
 *  oracle.sql.BLOB and oracle.sql.CLOB classes.<br>
 */
public class OracleNativeUtil {

  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/datasource/imp/OracleNativeUtil.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
  private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

  /**
   * Each of these is looked up by reflection on first use and then cached, so the Oracle driver
   * classes are needed only when one of these methods is called.
   */
  private Short formNchar;
  private Class oraclePreparedStmt;
  private Method oracleSetFormOfUse;
  private Method oracleGetClobOutputStream = null;
  private Method oracleGetBlobOutputStream = null;
  private Method oracleGetEmptyBlob = null;
  private Method oracleGetEmptyClob = null;
  private Object[] emptyArgument = new Object[0];

  /** This method calls the
   * oracle.jdbc.OraclePreparedStatement#setFormOfUse(int,short) method
   * with the FORM_NCHAR parameter.
   * @param stmt The statement the setFormOfUse method is to be called on.
   * @param index The index of the parameter for which the
   * setFormOfUse request is to be posted.
   */
  public void oracleSetFormOfUseNchar(PreparedStatement stmt, int index)
                                    throws PersistenceException {
    try{
      if (oraclePreparedStmt == null) {
        oraclePreparedStmt =
            Class.forName("oracle.jdbc.OraclePreparedStatement");
      }

      if (oracleSetFormOfUse == null) {
        Class [] parameterTypes = new Class[] {int.class, short.class};
        oracleSetFormOfUse =
                   oraclePreparedStmt.getMethod("setFormOfUse", parameterTypes);
      }

      if (formNchar == null) {
        Field formNcharField = oraclePreparedStmt.getField("FORM_NCHAR");
        // FORM_NCHAR is a static field, so the stmt passed to getShort is ignored.
        short formNcharFieldShort = formNcharField.getShort(stmt);
        formNchar = new Short(formNcharFieldShort);          
      }
          
      Object[] args = new Object[]{new Integer(index), formNchar};
            
      // Any failure while looking up or calling the method is wrapped in a PersistenceException,
      // and the exception thrown by the driver stays inside the InvocationTargetException.
      oracleSetFormOfUse.invoke(stmt,args);
      
    } catch (ClassNotFoundException e) {
      throw new PersistenceException(e); 
    } catch (NoSuchMethodException e) {
      throw new PersistenceException(e);
    } catch (NoSuchFieldException e) {
      throw new PersistenceException(e);
    } catch (IllegalAccessException e) {
      throw new PersistenceException(e); 
    } catch (InvocationTargetException e) {
      throw new PersistenceException(e);
    }               
  }
  
  /** Gets an empty Oracle BLOB object.<br>
   * This calls the Oracle specific oracle.sql.BLOB#empty_lob method.
   * @return An Oracle BLOB object with empty content.
   */
  public Blob oracleGetEmptyBlob() throws PersistenceException {
    if (oracleGetEmptyBlob == null) {
      try {
        Class oraBlobClass = Class.forName("oracle.sql.BLOB");
        oracleGetEmptyBlob = oraBlobClass.getMethod("empty_lob");
      } catch (ClassNotFoundException cnf) {
        throw new PersistenceException(cnf);
      } catch (NoSuchMethodException nse) {
        throw new PersistenceException(nse);
      }
    }
    
    try {
      // empty_lob is static, so it is invoked with a null target.
      return (Blob) oracleGetEmptyBlob.invoke(null, emptyArgument);
    } catch (IllegalAccessException iae) {
      throw new PersistenceException(iae);
    } catch (InvocationTargetException ite) {
      throw new PersistenceException(ite);
    }      
  }
  
  
  /** Gets an empty Oracle CLOB object.<br>
   * This calls the Oracle specific oracle.sql.CLOB#empty_lob method.
   * @return An Oracle CLOB object with empty content.
   */
  public Clob oracleGetEmptyClob() throws PersistenceException {
    if (oracleGetEmptyClob == null) {
      try {
        Class oraClobClass = Class.forName("oracle.sql.CLOB");
        oracleGetEmptyClob = oraClobClass.getMethod("empty_lob");
      } catch (ClassNotFoundException cnf) {
        throw new PersistenceException(cnf);
      } catch (NoSuchMethodException nse) {
        throw new PersistenceException(nse);
      }
    }
    
    try {
      return (Clob) oracleGetEmptyClob.invoke(null, emptyArgument);
    } catch (IllegalAccessException iae) {
      throw new PersistenceException(iae);
    } catch (InvocationTargetException ite) {
      throw new PersistenceException(ite);
    }      
  }

  /** Writes content to an Oracle CLOB object.<br>
   * This calls the Oracle specific oracle.sql.CLOB#getCharacterOutputStream
   * method.
   * @param clob CLOB to write to.
   * @param value String to write to the CLOB.
   */
  public void oracleWriteClob(Clob clob, String value)
                                 throws PersistenceException {
    if (oracleGetClobOutputStream == null) {
      try {
        // The method is looked up on the runtime class of the first clob passed in and then
        // cached. Later clobs must be of a class that is compatible with that cached method.
        oracleGetClobOutputStream =
               clob.getClass().getMethod("getCharacterOutputStream");
      } catch (NoSuchMethodException nse) {
        throw new PersistenceException(nse);
      }
    }

    try {
      Writer writer = (Writer) oracleGetClobOutputStream
                                    .invoke(clob, emptyArgument);
      // The writer is closed only on success. If write or flush throws, the writer is left open.
      writer.write(value);
      writer.flush();
      writer.close();
    } catch (IllegalAccessException iae) {
      throw new PersistenceException(iae);
    } catch (InvocationTargetException ite) {
      throw new PersistenceException(ite);
    } catch (IOException ioe) {
      throw new PersistenceException(ioe);
    }
  }
  
  /** Writes content to an Oracle BLOB object.<br>
   * This calls the Oracle specific oracle.sql.BLOB#getBinaryOutputStream
   * method.
   * @param blob The BLOB to write to.
   * @param binary A byte array to write to the BLOB.
   */
  public void oracleWriteBlob(Blob blob, byte[] binary)
                                             throws PersistenceException {
    if (oracleGetBlobOutputStream == null) {
      try {
        // The method is cached from the class of the first blob passed in, so later blobs must be
        // of a compatible class.
        oracleGetBlobOutputStream =
               blob.getClass().getMethod("getBinaryOutputStream");
      } catch (NoSuchMethodException nse) {
        throw new PersistenceException(nse);
      }
    }

    try {
      OutputStream os = (OutputStream) oracleGetBlobOutputStream
                                    .invoke(blob, emptyArgument);
      os.write(binary);
      os.flush();
      os.close();
    } catch (IllegalAccessException iae) {
      throw new PersistenceException(iae);
    } catch (InvocationTargetException ite) {
      throw new PersistenceException(ite);
    } catch (IOException ioe) {
      throw new PersistenceException(ioe);
    }
  }  
  
}
