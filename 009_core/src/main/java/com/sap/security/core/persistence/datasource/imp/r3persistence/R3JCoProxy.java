/*
 * Hides the RFC client library behind small interfaces so the user-management persistence code
 * never touches it directly. getInstance picks one of two implementation classes by reflection,
 * depending on whether the properties name an RFC destination, and returns it as this abstract
 * type. From the proxy a caller gets a Client and a Repository. The Repository yields
 * FunctionTemplates, whose Functions expose import, export and table ParameterLists built from
 * Table and Structure views. A Client executes such a Function. Failures surface as R3JCoException
 * or its R3ABAPException subtype.
 */
package com.sap.security.core.persistence.datasource.imp.r3persistence;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Properties;

public abstract class R3JCoProxy {
    private static final String IMPL_640 = "com.sap.security.core.persistence.datasource.imp.r3persistence.R3JCo640Proxy";

    private static final String IMPL_700 = "com.sap.security.core.persistence.datasource.imp.r3persistence.R3JCo700Proxy";

    // Uses the 700 proxy when an RFC destination is configured, otherwise the 640 proxy.
    public static R3JCoProxy getInstance(Properties umeProperties) throws R3JCoException, Exception {
        // A missing "RFCDestination" property gives null here, which selects the Properties-based
        // branch below.
        String jcoDestination = umeProperties.getProperty("RFCDestination");
        try {

            // Whitespace-only values count as unset: "  " trims to length 0, so the whole property
            // set goes to the other class instead.
            if (jcoDestination != null && jcoDestination.trim().length() != 0) {
                // Loads and initialises the class by name through this class's own loader. Only
                // InvocationTargetException is caught below, so ClassNotFoundException,
                // NoSuchMethodException and access errors reach the caller unwrapped.
                Class proxy_700 = Class.forName(IMPL_700, true, R3JCoProxy.class.getClassLoader());
                // The implementation must declare a constructor taking the destination String. The
                // result is cast, so a class that does not extend R3JCoProxy fails with
                // ClassCastException.
                Object ret = proxy_700.getDeclaredConstructor(String.class)
                        .newInstance(jcoDestination);
                return (R3JCoProxy) ret;
            }
            Class proxy_640 = Class.forName(IMPL_640, true, R3JCoProxy.class.getClassLoader());
            // The Properties-based implementation receives the complete property set, not a single
            // value.
            Object ret = proxy_640.getDeclaredConstructor(Properties.class)
                    .newInstance(umeProperties);
            return (R3JCoProxy) ret;

        } catch (InvocationTargetException exc) {
            // Unwraps whatever the constructor threw, so callers see the original exception
            // instead of the reflection wrapper.
            Throwable t = exc.getTargetException();
            if (t instanceof R3JCoException) {
                throw (R3JCoException) t;
            }
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            // Throwables that are not Exceptions, such as Errors, are turned into a plain
            // Exception. Its message carries LogUtil.getStackTrace output between ">>>" and "<<<"
            // markers.
            throw new Exception("InvocationTargetException: >>>" + LogUtil.getStackTrace(t) + "<<<");
        }
    }

    public abstract Client getClient();

    public abstract void releaseClient(Client client);

    public abstract Repository getRepository() throws R3JCoException;

    public interface Attributes {
        public abstract String getSystemID();

        public abstract String getClient();

        public abstract String getUser();

        public abstract String getPartnerRelease();
    }

    public interface ParameterList {
        public abstract void setValue(Object object, String s);

        public abstract boolean hasField(String s);

        public abstract Table getTable(String s);

        public abstract void setValue(byte byte0, String s);

        public abstract void setValue(int i, String s);

        public abstract Structure getStructure(String s);

        public abstract void setActive(boolean flag, int i);

        public abstract void setActive(boolean flag, String s);

        public abstract int getFieldCount();

        public abstract String getString(String s);

        public abstract int getInt(String s);

        public abstract byte[] getByteArray(String s);
    }

    public interface Function {
        public abstract String getName();

        public abstract void writeHTML(StringWriter stringwriter) throws IOException;

        public abstract ParameterList getImportParameterList();

        public abstract ParameterList getTableParameterList();

        public abstract ParameterList getExportParameterList();
    }

    public interface FunctionTemplate {
        public abstract Function getFunction();
    }

    public interface Client {
        public abstract void execute(Function function) throws R3ABAPException, R3JCoException;

        public abstract Attributes getAttributes() throws R3JCoException;
    }

    public interface Table {
        public abstract int getNumRows();

        public abstract void setRow(int i);

        public abstract String getString(String s);

        public abstract int getInt(String s);

        public abstract void appendRow();

        public abstract void setValue(int i, String s);

        public abstract void setValue(Object object, int i);

        public abstract int getNumColumns();

        public abstract Object getValue(int i);

        public abstract Object getValue(String s);

        public abstract void setValue(Object object, String s);

        public abstract boolean isEmpty();

        public abstract char getChar(String s);

        public abstract Date getDate(String s);

        public abstract void deleteRow();
    }

    public interface Repository {
        public abstract FunctionTemplate getFunctionTemplate(String s) throws R3JCoException;
    }

    public interface Structure {

        public abstract String getString(String s);

        public abstract int getInt(String s);

        public abstract byte[] getByteArray(String s);

        public abstract void setValue(Object fieldvalue, String fieldname);

        public abstract Date getDate(String s);
    }

    /**
     * Subclasses supply getGroup. The wrapped throwable is kept in m_throwable instead of being
     * passed to super as the cause, so the printStackTrace overrides append it by hand.
     */
    public abstract static class R3JCoException extends Exception {

        R3JCoException(Throwable target) {
            // Prefers getMessage and falls back to getLocalizedMessage only when the message is
            // null or blank. A null target throws NullPointerException here.
            super((null != target.getMessage()) && (target.getMessage().trim().length() > 0) ? target
                    .getMessage() : target.getLocalizedMessage());
            this.m_throwable = target;
        }

        public abstract int getGroup();

        public void printStackTrace() {
            // Locking System.err keeps this trace and the appended cause together when other
            // threads also lock the stream.
            synchronized (System.err) {
                printStackTrace(System.err);
            }
        }

        public void printStackTrace(PrintStream s) {
            super.printStackTrace(s);
            // m_throwable is protected, so a subclass may have cleared it after construction; in
            // that case only this exception's own trace is printed.
            if (this.m_throwable != null) {
                s.print("Caused by: ");
                this.m_throwable.printStackTrace(s);
            }
        }

        public void printStackTrace(PrintWriter s) {
            super.printStackTrace(s);
            if (this.m_throwable != null) {
                s.print("Caused by: ");
                this.m_throwable.printStackTrace(s);
            }
        }

        public static final int JCO_ERROR_SYSTEM_FAILURE = 104;

        public static final int JCO_ERROR_UNKNOWN = 99999;

        protected Throwable m_throwable;
    }

    /**
     * Client.execute declares this subtype alongside R3JCoException, so callers can catch it
     * separately and read its key.
     */
    public abstract static class R3ABAPException extends R3JCoException {

        public abstract String getKey();

        R3ABAPException(Throwable target) {
            super(target);
        }
    }
}
