package com.sap.security.um.r3;

/**
 * A field value that remembers whether it was changed since it was last loaded:
 * <code>reset</code> loads a value (unmodified), <code>setValue</code> changes it. Setting the
 * loaded value back counts as unmodified. <code>toString()</code> gives the value's text.
 */
class ModifyTracker implements java.io.Serializable {

    private Object m_original;
    private Object m_value;
    private boolean m_modified = false;

    /**
     * m_modified starts false even when original and value differ. isModified stays false until
     * setValue changes the value.
     */
    ModifyTracker(Object original, Object value) {
        m_original = original;
        m_value = value;
    }

    Object getValue() {
        return m_value;
    }

    /** Changes the value; always accepted. */
    boolean setValue(Object value) {
        // Setting an equal value leaves the modified flag as it is.
        if (!equal(value, m_value)) {
            m_value = value;
            m_modified = true;
        }
        return true;
    }

    /** Loads a value as the new unmodified state. */
    void reset(Object value) {
        m_original = value;
        m_value = value;
        m_modified = false;
    }

    boolean isModified() {
        // Both conditions are needed: loading "A", setting "B", then setting "A" again reports
        // unmodified.
        return m_modified && !equal(m_value, m_original);
    }

    private static boolean equal(Object a, Object b) {
        // Two nulls count as equal; a null and a value do not.
        return a == null ? b == null : a.equals(b);
    }

    public String toString() {
        return String.valueOf(m_value);
    }
}
