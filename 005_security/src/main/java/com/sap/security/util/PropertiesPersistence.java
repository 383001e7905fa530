package com.sap.security.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

/**
 *
 * Helper class for loading/saving objects to/from a <code>Properties</code> object.
 * The object can be written to a text file (<code>Properties.store()</code>) or read
 * from one (<code>Properties.load()</code>).
 *
 *
 */
public abstract class PropertiesPersistence {

    /**
     * Filled lazily on first use and shared by marshal and unmarshal.
     */
    static Class stringClass;
    static Class byteArrayClass;
    static Class charArrayClass;


    /**
     *
     * Reads the object from a <code>Properties</code> object. This method uses
     * reflection to set all object fields from similarly named properties in
     * the <code>Properties</code> object.<p>
     *
     * Properties whose keys do not start with the prefix are ignored. Fields not
     * corresponding to a properties key, remain unchanged.
     *
     * @param p The <code>Properties</code> object to read the object data from.
     *
     *
     */
    protected void unmarshal(Properties p) throws Exception {


        // A null prefix matches every key; otherwise a dot is added, so "test" and "test." both
        // give keys like "test.i".
        String prefix = getPrefix();
        if (prefix == null)
            prefix = "";
        else if (!prefix.endsWith("."))
            prefix = prefix + ".";
        int lPrefix = prefix.length();

        // iterate over all entries in the Properties object
        for (Enumeration e = p.propertyNames(); e.hasMoreElements();) {
            String key = (String)e.nextElement();
            // Keys outside the prefix are skipped, but a prefixed key with no matching declared
            // field makes getDeclaredField throw NoSuchFieldException, which ends the whole load.
            if (false == key.startsWith(prefix))
                continue;                               // ignore entry
            String strValue = p.getProperty(key);

            // get the corresponding field in the object
            Field field = this.getClass().getDeclaredField(key.substring(lPrefix));
            field.setAccessible(true);

            // ignore if the field is final
            int modifiers = field.getModifiers();
            if ((modifiers & Modifier.FINAL) != 0) {
                System.err.println("Ignoring " + key + "=" + strValue + ", field " + field.getName() + " is final");
                continue;
            }

            // get the field's class type
            Class type = field.getType();

            // convert the property's string value (always String)
            // to the field's type
            Object oValue = null;
            // Supported types are String, boolean, byte[], char[], int and long; any other field
            // type with a key throws.
            if ((stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).equals(type))
                oValue = strValue;
            else if (Boolean.TYPE.equals(type))
                if ("1".equals(strValue))
                    oValue = Boolean.TRUE;
                else if ("0".equals(strValue))
                    oValue = Boolean.FALSE;
                else
                    throw new Exception("Can't unmarshal boolean from " + strValue);
            else if ((byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass).equals(type))
                oValue = base64Decode(strValue);
            else if ((charArrayClass == null ? (charArrayClass = classForName("[C")) : charArrayClass).equals(type))
                oValue = new String(base64Decode(strValue)).toCharArray();
            else if (Integer.TYPE.equals(type))
                oValue = new Integer(Integer.parseInt(strValue));
            else if (Long.TYPE.equals(type))
                oValue = new Long(Long.parseLong(strValue));
            else
                throw new Exception("Unmarshaling " + type.getName() + " not supported");

            // set the field's value
            field.set(this, oValue);
        }
    }


    /**
     *
     * Writes the object to a <code>Properties</code> object.
     *
     * @return The <code>Properties</code> object, containing the object data.
     *
     *
     */
    protected Properties marshal() throws Exception {

        String prefix = getPrefix();
        if (prefix == null)
            prefix = "";
        else if (!prefix.endsWith("."))
            prefix = prefix + ".";

        // create and fill a new Properties object
        Properties p = new Properties();
        Field[] fields = this.getClass().getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            int modifiers = fields[i].getModifiers();

            // skip transient or final fields
            if ((modifiers & Modifier.TRANSIENT) != 0 ||
                    (modifiers & Modifier.FINAL) != 0)
                continue;

            // create the corresponding properties key and get the field's value
            String key = prefix + fields[i].getName();
            Object oValue = fields[i].get(this);
            // Null fields produce no key, and on load they keep whatever value they already had.
            if (oValue != null) {

                // convert the field's value to a string value
                String strValue;
                Class type = fields[i].getType();
                if ((stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass).equals(type))
                    strValue = (String)oValue;
                else if (Boolean.TYPE.equals(type))
                    strValue = fields[i].getBoolean(this) ? "1" : "0";
                else if ((byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass).equals(type))
                    strValue = base64Encode((byte[])oValue);
                else if ((charArrayClass == null ? (charArrayClass = classForName("[C")) : charArrayClass).equals(type))
                    strValue = base64Encode((new String((char[])oValue)).getBytes());
                else if (Integer.TYPE.equals(type))
                    strValue = String.valueOf(fields[i].getInt(this));
                else if (Long.TYPE.equals(type))
                    strValue = String.valueOf(fields[i].getLong(this));
                else
                    throw new Exception("Marshaling " + type.getName() + " not supported");

                // set the properties' value
                p.setProperty(key, strValue);
            }
        }

        return p;
    }


    protected abstract String getPrefix();


    /**
     * Round-trip self-test: a Test instance is marshalled, loaded into a fresh one, and both are
     * compared.
     */
    public static void main(String[] args) throws Exception {
        Test t = new Test();
        t.init();

        Properties p = t.marshal();

        Test t2 = new Test();
        t2.unmarshal(p);

        if (!t.equals(t2))
            throw new Exception("Objects not equal:\n" +
                                "t1: " + t + "\n" +
                                "Properties of t1: " + t.marshal() + "\n" +
                                "t2: " + t2 + "\n" +
                                "Properties of t2: " + t2.marshal() + "\n");
        else
            System.out.println("Test succeeded");
    }

    /**
     * Covers private, protected, package and public access plus a final field, which marshal
     * skips, and a static field.
     */
    private static class Test extends PropertiesPersistence {
        private int i;
        protected boolean b;
        String s;
        public byte[] ab;
        final String fs = "Final Field";
        static String ss;

        public Test() {
            super();
        }

        public void init() {
            i = 1;
            b = true;
            s = "foo";
            ab = new byte[] { 0x12, 0x23, 0x34, 0x45, 0x56, 0x78, (byte)0x9a, (byte)0xab };
            ss = "Static Field";
        }

        public boolean equals(Object o) {
            if (!(o instanceof Test))
                return false;
            Test other = (Test)o;
            return i == other.i
                   && b == other.b
                   && (s != null && s.equals(other.s) || s == null && other.s == null)
                   && ( ab != null && other.ab != null && Arrays.equals(ab, other.ab) || ab == null && other.ab == null)
                   && (ss != null && ss.equals(ss) || ss == null && ss ==null);
        }

        protected String getPrefix() {
            return "test";
        }

    }

    

    private String base64Encode(byte[] in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Base64OutputStream base64 = new Base64OutputStream(bos);
        base64.write(in);
        // Flushes the encoder before reading bos, so the trailing encoded bytes are included in
        // the returned string.
        base64.flush();
        // Base64 yields only ascii chars, so it's safe to
        // convert bytes to chars here
        return bos.toString();
    }

    private byte[] base64Decode(String in) throws IOException {
        InputStream is = new Base64InputStream(new ByteArrayInputStream(in.getBytes()));
        byte[] buffer = new byte[1024];
        int read = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads until read returns 0 or -1; an empty input gives an empty array.
        while ((read = is.read(buffer)) > 0)
            bos.write(buffer, 0, read);
        return bos.toByteArray();
    }

    /**
     * A missing core class is rethrown as an Error, so callers don't have to declare
     * ClassNotFoundException.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
}
