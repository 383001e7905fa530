// Stand-in for the ABAP connector (com.sap.mw.jco): called members only; function modules run in an in-process stand-in ABAP system (AbapSystem).
package com.sap.mw.jco;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The connector: clients (connections to an ABAP system), pools of clients, functions and the
 * records they carry (parameter lists, structures, tables).
 */
public class JCO {

  public static final int TYPE_CHAR = 0;
  public static final int TYPE_DATE = 1;
  public static final int TYPE_BCD = 2;
  public static final int TYPE_TIME = 3;
  public static final int TYPE_BYTE = 4;
  public static final int TYPE_NUM = 6;
  public static final int TYPE_FLOAT = 7;
  public static final int TYPE_INT = 8;
  public static final int TYPE_INT2 = 9;
  public static final int TYPE_INT1 = 10;
  public static final int TYPE_STRUCTURE = 17;
  public static final int TYPE_STRING = 29;
  public static final int TYPE_XSTRING = 30;
  public static final int TYPE_TABLE = 99;

  private static final PoolManager POOL_MANAGER = new PoolManager("default");

  public static Client createClient(Properties properties) {
    return new Client(properties);
  }

  /** An empty parameter list, to be filled with appendValue. */
  public static ParameterList createParameterList() {
    return new ParameterList();
  }

  public static PoolManager getClientPoolManager() {
    return POOL_MANAGER;
  }

  /** A client from the pool of this name of the default pool manager; null if there is no such pool. */
  public static Client getClient(String poolName) {
    if (POOL_MANAGER.getPool(poolName) == null) {
      return null;
    }
    return POOL_MANAGER.getClient(poolName);
  }

  public static void releaseClient(Client client) {
    POOL_MANAGER.releaseClient(client);
  }

  public static void addClientPool(String poolName, int maxConnections, Properties properties) {
    POOL_MANAGER.addClientPool(poolName, maxConnections, properties);
  }

  public static PoolManager createPoolManager(String name) {
    return new PoolManager(name);
  }

  /** A repository that reads the interfaces of function modules over clients of the named pool. */
  public static Repository createRepository(String name, String poolName) {
    return new Repository(name, new String[] {poolName}, null);
  }

  /** A repository that reads the interfaces of function modules over the given client. */
  public static Repository createRepository(String name, Client client) {
    return new Repository(name, null, client);
  }

  // ---------------------------------------------------------------- exceptions

  /**
   * Error of the connector or of the ABAP system. The group tells the kind of error.
   */
  public static class Exception extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_LOGON_FAILURE = 103;
    public static final int JCO_ERROR_SYSTEM_FAILURE = 104;
    public static final int JCO_ERROR_ABAP_EXCEPTION = 105;
    public static final int JCO_ERROR_RESOURCE = 106;
    public static final int JCO_ERROR_CONVERSION = 122;
    public static final int JCO_ERROR_FIELD_NOT_FOUND = 123;
    public static final int JCO_ERROR_NULL_HANDLE = 121;
    public static final int JCO_ERROR_ILLEGAL_ARGUMENT = 124;
    public static final int JCO_ERROR_UNKNOWN = 99999;

    private final int group;
    private final String key;

    public Exception(int group, String key, String message) {
      super(message);
      this.group = group;
      this.key = key;
    }

    public int getGroup() {
      return group;
    }

    public String getKey() {
      return key;
    }

    public String toString() {
      return getClass().getName() + ": (" + group + ") " + key + ": " + getMessage();
    }
  }

  /** A value could not be converted to the type asked for. */
  public static class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConversionException(String message) {
      super(JCO_ERROR_CONVERSION, "JCO_ERROR_CONVERSION", message);
    }
  }

  /** An exception raised by the function module; the key is the exception's name. */
  public static class AbapException extends Exception {

    private static final long serialVersionUID = 1L;

    public AbapException(String key, String message) {
      super(JCO_ERROR_ABAP_EXCEPTION, key, message);
    }
  }

  // ---------------------------------------------------------------- meta data and records

  /**
   * Names, types and lengths of the fields of a record.
   */
  public static class MetaData implements IMetaData {

    private final String name;
    final List<String> names = new ArrayList<String>();
    final List<Integer> types = new ArrayList<Integer>();
    final List<Integer> lengths = new ArrayList<Integer>();
    final List<Object> defaults = new ArrayList<Object>();
    final List<MetaData> fieldMetaData = new ArrayList<MetaData>();
    final List<Integer> flags = new ArrayList<Integer>();
    private int tabLength;

    /** Flags of the fields of a function interface (see IFunctionTemplate): the kind of parameter. */
    public static final int IMPORT_PARAMETER = 0x01;
    public static final int EXPORT_PARAMETER = 0x02;
    public static final int TABLE_PARAMETER = 0x04;
    /** Flag of a field that is not sent. */
    public static final int INACTIVE = 0x100;

    public MetaData(String name) {
      this.name = name;
    }

    /** Copies the fields of another meta data. */
    MetaData(String name, MetaData other) {
      this(name);
      if (other != null) {
        names.addAll(other.names);
        types.addAll(other.types);
        lengths.addAll(other.lengths);
        defaults.addAll(other.defaults);
        fieldMetaData.addAll(other.fieldMetaData);
        flags.addAll(other.flags);
        tabLength = other.tabLength;
      }
    }

    public void addInfo(String fieldName, int type, int length) {
      add(fieldName, type, length, null, null, 0);
    }

    /** Parameter list form: name, type, length, offset, decimals, description, default, flags, field meta data, extended. */
    public void addInfo(String fieldName, int type, int length, int offset, int decimals, String description,
        Object defaultValue, int flags, Object metaData, Object extended) {
      add(fieldName, type, length, defaultValue, metaData, flags);
    }

    /** Structure and table form: as above with the length in bytes after the length. */
    public void addInfo(String fieldName, int type, int length, int byteLength, int offset, int decimals,
        String description, Object defaultValue, int flags, Object metaData, Object extended) {
      add(fieldName, type, length, defaultValue, metaData, flags);
    }

    void add(String fieldName, int type, int length, Object defaultValue, Object metaData, int flag) {
      flags.add(flag);
      names.add(fieldName);
      types.add(type);
      lengths.add(length);
      defaults.add(defaultValue);
      fieldMetaData.add(metaData instanceof MetaData ? (MetaData) metaData : null);
      tabLength += Math.max(length, 0);
      fieldAdded();
    }

    void fieldAdded() {
    }

    public String getName() {
      return name;
    }

    public int getFieldCount() {
      return names.size();
    }

    public int getNumFields() {
      return names.size();
    }

    public String getName(int index) {
      check(index);
      return names.get(index);
    }

    public int indexOf(String fieldName) {
      for (int i = 0; i < names.size(); i++) {
        if (names.get(i).equalsIgnoreCase(fieldName)) {
          return i;
        }
      }
      return -1;
    }

    public boolean hasField(String fieldName) {
      return indexOf(fieldName) >= 0;
    }

    public int getType(int index) {
      check(index);
      return types.get(index);
    }

    public int getLength(int index) {
      check(index);
      return lengths.get(index);
    }

    public int getLength(String fieldName) {
      return getLength(index(fieldName));
    }

    public int getType(String fieldName) {
      return getType(index(fieldName));
    }

    public String getTypeAsString(int index) {
      switch (getType(index)) {
        case TYPE_CHAR: return "CHAR";
        case TYPE_DATE: return "DATE";
        case TYPE_BCD: return "BCD";
        case TYPE_TIME: return "TIME";
        case TYPE_BYTE: return "BYTE";
        case TYPE_NUM: return "NUM";
        case TYPE_FLOAT: return "FLOAT";
        case TYPE_INT: return "INT";
        case TYPE_INT2: return "INT2";
        case TYPE_INT1: return "INT1";
        case TYPE_STRUCTURE: return "STRUCTURE";
        case TYPE_STRING: return "STRING";
        case TYPE_XSTRING: return "XSTRING";
        case TYPE_TABLE: return "TABLE";
        default: return "UNKNOWN";
      }
    }

    public String getTypeAsString(String fieldName) {
      return getTypeAsString(index(fieldName));
    }

    public int getFlags(int index) {
      check(index);
      return flags.get(index);
    }

    public IMetaData getMetaData(int index) {
      check(index);
      return fieldMetaData.get(index);
    }

    /** The length of a row: the sum of the field lengths. */
    public int getTabLength() {
      return tabLength;
    }

    /** The fields of this record as meta data of their own. */
    public MetaData getMetaData() {
      return new MetaData(name, this);
    }

    void check(int index) {
      if (index < 0 || index >= names.size()) {
        throw new Exception(Exception.JCO_ERROR_FIELD_NOT_FOUND, "JCO_ERROR_FIELD_NOT_FOUND",
            "Field index " + index + " out of range in " + name);
      }
    }

    int index(String fieldName) {
      int i = indexOf(fieldName);
      if (i < 0) {
        throw new Exception(Exception.JCO_ERROR_FIELD_NOT_FOUND, "JCO_ERROR_FIELD_NOT_FOUND",
            "Field " + fieldName + " not a member of " + name);
      }
      return i;
    }
  }

  /**
   * Values of the fields described by its meta data. A table holds a list of such rows, the others
   * one row.
   */
  public static class Record extends MetaData {

    List<Object[]> rows = new ArrayList<Object[]>();
    int row = 0;

    public Record(String name) {
      super(name);
      rows.add(new Object[0]);
    }

    Record(String name, MetaData metaData) {
      super(name, metaData);
      rows.clear();
      rows.add(newRow());
    }

    Object[] newRow() {
      Object[] r = new Object[getFieldCount()];
      for (int i = 0; i < r.length; i++) {
        r[i] = initial(i);
      }
      return r;
    }

    Object initial(int i) {
      int type = types.get(i);
      if (type == TYPE_STRUCTURE) {
        return new Structure(names.get(i), fieldMetaData.get(i));
      }
      if (type == TYPE_TABLE) {
        return new Table(names.get(i), fieldMetaData.get(i));
      }
      return defaults.get(i);
    }

    void fieldAdded() {
      int i = getFieldCount() - 1;
      for (int r = 0; r < rows.size(); r++) {
        Object[] old = rows.get(r);
        Object[] grown = new Object[i + 1];
        System.arraycopy(old, 0, grown, 0, Math.min(old.length, i));
        grown[i] = initial(i);
        rows.set(r, grown);
      }
    }

    Object[] current() {
      if (row < 0 || row >= rows.size()) {
        throw new Exception(Exception.JCO_ERROR_ILLEGAL_ARGUMENT, "JCO_ERROR_ILLEGAL_ARGUMENT",
            "Row " + row + " out of range in " + getName());
      }
      return rows.get(row);
    }

    public Object getValue(int index) {
      check(index);
      return current()[index];
    }

    public Object getValue(String fieldName) {
      return getValue(index(fieldName));
    }

    public String getString(int index) {
      Object v = getValue(index);
      if (v == null) {
        return "";
      }
      if (v instanceof byte[]) {
        return new String((byte[]) v);
      }
      return v.toString();
    }

    public String getString(String fieldName) {
      return getString(index(fieldName));
    }

    public char getChar(int index) {
      String s = getString(index);
      return s.length() == 0 ? ' ' : s.charAt(0);
    }

    public char getChar(String fieldName) {
      return getChar(index(fieldName));
    }

    public long getLong(int index) {
      Object v = getValue(index);
      if (v == null) {
        return 0;
      }
      if (v instanceof Number) {
        return ((Number) v).longValue();
      }
      String s = v.toString().trim();
      if (s.length() == 0) {
        return 0;
      }
      try {
        return Long.parseLong(s);
      } catch (NumberFormatException e) {
        throw new ConversionException("Cannot convert \"" + s + "\" of field " + getName(index) + " to a number");
      }
    }

    public long getLong(String fieldName) {
      return getLong(index(fieldName));
    }

    public int getInt(int index) {
      return (int) getLong(index);
    }

    public int getInt(String fieldName) {
      return getInt(index(fieldName));
    }

    public BigDecimal getBigDecimal(int index) {
      Object v = getValue(index);
      // Text that is not a number fails here with NumberFormatException, not with the
      // JCO.ConversionException real JCo raises for a failed conversion.
      return v == null || v.toString().trim().length() == 0 ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String fieldName) {
      return getBigDecimal(index(fieldName));
    }

    public Date getDate(int index) {
      Object v = getValue(index);
      // Only a value held as a Date comes back; a date set as text, for example with
      // setValue(String), gives null here, where real JCo converts it.
      return v instanceof Date ? (Date) v : null;
    }

    public Date getDate(String fieldName) {
      return getDate(index(fieldName));
    }

    public byte[] getByteArray(int index) {
      Object v = getValue(index);
      if (v == null) {
        return new byte[0];
      }
      return v instanceof byte[] ? (byte[]) v : v.toString().getBytes();
    }

    public byte[] getByteArray(String fieldName) {
      return getByteArray(index(fieldName));
    }

    public Structure getStructure(int index) {
      Object v = getValue(index);
      if (!(v instanceof Structure)) {
        throw new ConversionException("Field " + getName(index) + " is not a structure");
      }
      return (Structure) v;
    }

    public Structure getStructure(String fieldName) {
      return getStructure(index(fieldName));
    }

    public Table getTable(int index) {
      Object v = getValue(index);
      if (!(v instanceof Table)) {
        throw new ConversionException("Field " + getName(index) + " is not a table");
      }
      return (Table) v;
    }

    public Table getTable(String fieldName) {
      return getTable(index(fieldName));
    }

    public void setValue(Object value, int index) {
      check(index);
      int type = types.get(index);
      if ((type == TYPE_INT || type == TYPE_INT1 || type == TYPE_INT2) && value instanceof String) {
        String s = ((String) value).trim();
        try {
          value = s.length() == 0 ? Integer.valueOf(0) : Integer.valueOf(s);
        } catch (NumberFormatException e) {
          throw new ConversionException("Cannot convert \"" + s + "\" of field " + getName(index) + " to an integer");
        }
      }
      if (type == TYPE_CHAR && value instanceof String) {
        int len = lengths.get(index);
        String s = (String) value;
        if (len > 0 && s.length() > len) {
          value = s.substring(0, len);
        }
      }
      current()[index] = value;
    }

    public void setValue(Object value, String fieldName) {
      setValue(value, index(fieldName));
    }

    public void setValue(String value, int index) {
      setValue((Object) value, index);
    }

    public void setValue(String value, String fieldName) {
      setValue((Object) value, index(fieldName));
    }

    public void setValue(int value, int index) {
      setValue(Integer.valueOf(value), index);
    }

    public void setValue(int value, String fieldName) {
      setValue(Integer.valueOf(value), index(fieldName));
    }

    public void setValue(long value, int index) {
      setValue(Long.valueOf(value), index);
    }

    public void setValue(long value, String fieldName) {
      setValue(Long.valueOf(value), index(fieldName));
    }

    public void setValue(char value, String fieldName) {
      setValue(String.valueOf(value), index(fieldName));
    }

    public void setValue(char value, int index) {
      setValue(String.valueOf(value), index);
    }

    /** Sets the field if the record has it; used by the stand-in system to fill what the caller asked for. */
    void put(String fieldName, Object value) {
      int i = indexOf(fieldName);
      if (i >= 0) {
        setValue(value, i);
      }
    }

    public Field getField(int index) {
      check(index);
      return new Field(this, index);
    }

    public Field getField(String fieldName) {
      return getField(index(fieldName));
    }

    public FieldIterator fields() {
      return new FieldIterator(this);
    }

    public String toString() {
      StringBuffer sb = new StringBuffer(getName()).append('{');
      for (int i = 0; i < getFieldCount(); i++) {
        sb.append(i == 0 ? "" : ", ").append(getName(i)).append('=').append(rows.isEmpty() ? null : current()[i]);
      }
      return sb.append('}').toString();
    }
  }

  /** One field of a record (of the current row of a table). */
  public static class Field {

    private final Record record;
    private final int index;

    Field(Record record, int index) {
      this.record = record;
      this.index = index;
    }

    public String getName() {
      return record.getName(index);
    }

    public int getType() {
      return record.getType(index);
    }

    public Object getValue() {
      return record.getValue(index);
    }

    public String getString() {
      return record.getString(index);
    }

    public void setValue(Object value) {
      record.setValue(value, index);
    }
  }

  /** Iterates over the fields of a record. */
  public static class FieldIterator {

    private final Record record;
    private int next;

    FieldIterator(Record record) {
      this.record = record;
    }

    public boolean hasMoreFields() {
      return next < record.getFieldCount();
    }

    public boolean hasNextField() {
      return hasMoreFields();
    }

    public boolean hasMoreElements() {
      return hasMoreFields();
    }

    public Field nextField() {
      return record.getField(next++);
    }
  }

  public static class Structure extends Record {

    public Structure(String name) {
      super(name);
    }

    public Structure(IMetaData metaData) {
      super(metaData.getName(), (MetaData) metaData);
    }

    Structure(String name, MetaData metaData) {
      super(name, metaData);
    }
  }

  /**
   * Rows of fields; the field getters and setters work on the current row.
   */
  public static class Table extends Record {

    public Table(String name) {
      super(name);
      rows.clear();
    }

    public Table(IMetaData metaData) {
      this(metaData.getName(), (MetaData) metaData);
    }

    Table(String name, MetaData metaData) {
      super(name, metaData);
      rows.clear();
    }

    public int getNumRows() {
      return rows.size();
    }

    public int getNumColumns() {
      return getFieldCount();
    }

    public boolean isEmpty() {
      return rows.isEmpty();
    }

    public void appendRow() {
      rows.add(newRow());
      row = rows.size() - 1;
    }

    public void appendRows(int count) {
      for (int i = 0; i < count; i++) {
        appendRow();
      }
    }

    public void insertRow(int index) {
      rows.add(index, newRow());
      row = index;
    }

    public void deleteRow() {
      rows.remove(row);
      if (row >= rows.size()) {
        row = rows.size() - 1;
      }
    }

    public void deleteRow(int index) {
      setRow(index);
      deleteRow();
    }

    public void deleteAllRows() {
      rows.clear();
      row = 0;
    }

    public void clear() {
      deleteAllRows();
    }

    public void setRow(int index) {
      row = index;
    }

    public int getRow() {
      return row;
    }

    public void firstRow() {
      row = 0;
    }

    public void lastRow() {
      row = rows.size() - 1;
    }

    /** Moves to the next row; false (staying on the last row) if there is none. */
    public boolean nextRow() {
      if (row + 1 < rows.size()) {
        row++;
        return true;
      }
      return false;
    }

    void fieldAdded() {
      boolean empty = rows.isEmpty();
      super.fieldAdded();
      if (empty) {
        rows.clear();
      }
    }
  }

  public static class ParameterList extends Record {

    public ParameterList() {
      super("PARAMETER_LIST");
    }

    public ParameterList(IMetaData metaData) {
      super(metaData.getName(), (MetaData) metaData);
    }

    /** Adds a parameter and sets its value. */
    public void appendValue(String fieldName, int type, int length, Object value) {
      addInfo(fieldName, type, length);
      setValue(value, getFieldCount() - 1);
    }

    /** An inactive parameter is not sent to the system. */
    public void setActive(boolean active, int index) {
      check(index);
      int f = flags.get(index);
      // Only recorded: Client.execute in this stub still hands inactive parameters to the module,
      // while real JCo leaves them out of the call.
      flags.set(index, active ? f & ~INACTIVE : f | INACTIVE);
    }

    public void setActive(boolean active, String fieldName) {
      setActive(active, index(fieldName));
    }

    public boolean isActive(int index) {
      return (getFlags(index) & INACTIVE) == 0;
    }
  }

  /**
   * A call of a function module: its parameter lists (null where the module has none).
   */
  public static class Function {

    private final String name;
    private ParameterList importParameterList;
    private ParameterList exportParameterList;
    private ParameterList tableParameterList;

    public Function(String name) {
      this.name = name;
    }

    public Function(String name, ParameterList imports, ParameterList exports, ParameterList tables) {
      this.name = name;
      this.importParameterList = imports;
      this.exportParameterList = exports;
      this.tableParameterList = tables;
    }

    /** A call of the function module the template describes, with empty parameter lists. */
    public Function(IFunctionTemplate template) {
      this(template.getName(), list(template.getImportParameterList()), list(template.getExportParameterList()),
          list(template.getTableParameterList()));
    }

    private static ParameterList list(IMetaData metaData) {
      return metaData == null ? null : new ParameterList(metaData);
    }

    public String getName() {
      return name;
    }

    /** Writes the parameter lists with their values as HTML tables. */
    public void writeHTML(java.io.Writer out) throws java.io.IOException {
      out.write("<html><body><h2>" + html(name) + "</h2>\n");
      writeHTML(out, "Import parameters", importParameterList);
      writeHTML(out, "Export parameters", exportParameterList);
      writeHTML(out, "Table parameters", tableParameterList);
      out.write("</body></html>\n");
      out.flush();
    }

    private static void writeHTML(java.io.Writer out, String title, Record record) throws java.io.IOException {
      if (record == null || record.getFieldCount() == 0) {
        return;
      }
      out.write("<h3>" + title + "</h3><table border=\"1\">\n");
      for (int i = 0; i < record.getFieldCount(); i++) {
        out.write("<tr><td>" + html(record.getName(i)) + "</td><td>" + record.getTypeAsString(i) + "</td><td>"
            + html(String.valueOf(record.getValue(i))) + "</td></tr>\n");
      }
      out.write("</table>\n");
    }

    private static String html(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public ParameterList getImportParameterList() {
      return importParameterList;
    }

    public void setImportParameterList(ParameterList list) {
      importParameterList = list;
    }

    public ParameterList getExportParameterList() {
      return exportParameterList;
    }

    public void setExportParameterList(ParameterList list) {
      exportParameterList = list;
    }

    public ParameterList getTableParameterList() {
      return tableParameterList;
    }

    public void setTableParameterList(ParameterList list) {
      tableParameterList = list;
    }
  }

  // ---------------------------------------------------------------- connections

  /** Facts about a connection and the system it reached. */
  public static class Attributes {

    private final String user;
    private final String client;
    private final String language;
    private final String systemID;
    private final String host;
    private final String codepage;
    private final String release = "700";
    String ssoTicket;

    Attributes(String user, String client, String language, String systemID, String host, String codepage) {
      this.user = user;
      this.client = client;
      this.language = language;
      this.systemID = systemID;
      this.host = host;
      this.codepage = codepage;
    }

    public String getUser() {
      return user;
    }

    public String getClient() {
      return client;
    }

    public String getLanguage() {
      return language;
    }

    public String getSystemID() {
      return systemID;
    }

    public String getPartnerHost() {
      return host;
    }

    public String getPartnerCodepage() {
      return codepage;
    }

    public String getCodepage() {
      // The same value as getPartnerCodepage in this stub, because the client codepage passed to
      // attributes is ignored; real JCo gives the codepage of this side of the connection.
      return codepage;
    }

    /** The release of the partner system's kernel. */
    public String getPartnerRelease() {
      // Always "700" in this stub, whatever system is reached; real JCo reports the release the
      // partner system sends.
      return release;
    }

    /** The logon ticket the system issued at logon (jco.client.getsso2=1), else null. */
    public String getSSOTicket() {
      return ssoTicket;
    }
  }

  /** A connection's logon properties. */
  public static class Connection {

    final Properties properties = new Properties();

    /** A copy of the logon properties (jco.client.*). */
    public Properties getProperties() {
      return (Properties) properties.clone();
    }
  }

  /**
   * A connection to an ABAP system, given by the properties jco.client.* (ashost and sysnr, or
   * mshost and r3name; client, user and passwd or mysapsso2, lang).
   */
  public static class Client extends Connection {

    private AbapSystem.Session session;
    private boolean abapDebug;
    private int sapGui;
    Pool pool;

    Client(Properties properties) {
      // read through getProperty: properties may work out a value when it is read (an assertion ticket)
      for (String key : properties == null ? new java.util.HashSet<String>() : properties.stringPropertyNames()) {
        String value = properties.getProperty(key);
        if (value != null) {
          this.properties.setProperty(key, value);
        }
      }
    }

    public void connect() {
      if (session == null) {
        session = "E".equals(properties.getProperty("jco.client.type")) ? AbapSystem.connectServer(properties) : AbapSystem.logon(properties);
      }
    }

    public void disconnect() {
      session = null;
    }

    public boolean isAlive() {
      return session != null;
    }

    /** true if the last call left the connection usable. */
    public boolean isValid() {
      return session != null && session.isValid();
    }

    public void ping() {
      connect();
      // The session's ping does nothing, so this only connects; real JCo sends a ping to the
      // partner system.
      session.ping();
    }

    public void execute(Function function) {
      connect();
      session.execute(function);
      firstRows(function.getExportParameterList());
      firstRows(function.getTableParameterList());
    }

    /** Tables come back positioned at their first row. */
    private static void firstRows(ParameterList list) {
      for (int i = 0; list != null && i < list.getFieldCount(); i++) {
        if (list.getValue(i) instanceof Table) {
          ((Table) list.getValue(i)).firstRow();
        }
      }
    }

    /**
     * Runs the function module with the given parameters; an output list without fields gets the
     * module's export parameters.
     */
    public void execute(String functionName, ParameterList input, ParameterList output) {
      connect();
      if (output != null && output.getFieldCount() == 0) {
        IMetaData exports = session.exportInterface(functionName);
        for (int i = 0; exports != null && i < exports.getFieldCount(); i++) {
          MetaData m = (MetaData) exports;
          output.add(m.getName(i), m.getType(i), m.getLength(i), m.defaults.get(i), m.fieldMetaData.get(i), 0);
        }
      }
      execute(new Function(functionName, input, output, null));
    }

    /** The SAP GUI used by the calls (0: none); the stand-in system has no GUI, so this changes nothing. */
    public void setSapGui(int sapGui) {
      this.sapGui = sapGui;
    }

    /** The ID of the system the client is connected to. */
    public String getSystemID() {
      return getAttributes().getSystemID();
    }

    /** ABAP debugging of the calls; the stand-in system has no debugger, so this changes nothing. */
    public void setAbapDebug(boolean debug) {
      abapDebug = debug;
    }

    public Attributes getAttributes() {
      connect();
      return session.attributes(properties.getProperty("jco.client.codepage"));
    }

    public void setProperty(String key, String value) {
      properties.setProperty(key, value);
    }

    public String getProperty(String key) {
      return properties.getProperty(key);
    }

    /** Puts a pooled client back into its pool. */
    public void release() {
      if (pool != null) {
        pool.release(this);
      }
    }

    /**
     * Empty here, so no trace is ever written; real JCo switches tracing of this client on or off.
     */
    public void setTrace(boolean trace) {
    }
  }

  /**
   * At most maxConnections clients over the same properties; getClient waits up to the pool
   * manager's maximum wait time for a free one.
   */
  public static class Pool {

    private final String name;
    private final int maxConnections;
    private final Properties properties;
    private final List<Client> free = new ArrayList<Client>();
    private final List<Client> used = new ArrayList<Client>();
    private boolean resetOnRelease = true;
    private long maxWaitTime = -1;
    private int maxUsed;

    Pool(String name, int maxConnections, Properties properties) {
      this.name = name;
      this.maxConnections = maxConnections;
      this.properties = properties;
    }

    public String getName() {
      return name;
    }

    public int getMaxConnections() {
      return maxConnections;
    }

    public int getMaxPoolSize() {
      return maxConnections;
    }

    public int getNumUsed() {
      synchronized (this) {
        return used.size();
      }
    }

    public void setResetOnRelease(boolean resetOnRelease) {
      this.resetOnRelease = resetOnRelease;
    }

    /** Wait time for a free connection of this pool; -1: the pool manager's. */
    public void setMaxWaitTime(long maxWaitTime) {
      this.maxWaitTime = maxWaitTime;
    }

    /** The largest number of connections in use at the same time so far. */
    public synchronized int getMaxUsed() {
      return maxUsed;
    }

    synchronized Client get(long maxWait) {
      if (maxWaitTime >= 0) {
        maxWait = maxWaitTime;
      }
      long end = System.currentTimeMillis() + maxWait;
      while (free.isEmpty() && used.size() >= maxConnections) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          throw new Exception(Exception.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE",
              "Connection pool " + name + " is exhausted. The current pool size limit is " + maxConnections + " connections.");
        }
        try {
          wait(left);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new Exception(Exception.JCO_ERROR_RESOURCE, "JCO_ERROR_RESOURCE", "Interrupted while waiting for a connection of pool " + name);
        }
      }
      Client c = free.isEmpty() ? new Client(properties) : free.remove(free.size() - 1);
      c.pool = this;
      try {
        c.connect();
      } catch (RuntimeException e) {
        free.add(c);
        notifyAll();
        throw e;
      }
      used.add(c);
      maxUsed = Math.max(maxUsed, used.size());
      return c;
    }

    synchronized void release(Client client) {
      if (used.remove(client)) {
        if (resetOnRelease) {
          client.disconnect();
        }
        free.add(client);
        notifyAll();
      }
    }
  }

  /**
   * Pools of clients by name.
   */
  public static class PoolManager {

    private final String name;
    private final Map<String, Pool> pools = new HashMap<String, Pool>();
    private long maxWaitTime = 30000;

    public PoolManager() {
      this("PoolManager");
    }

    PoolManager(String name) {
      this.name = name;
    }

    /** A pool whose connections log on like the template client. */
    public synchronized void addPool(String poolName, Client templateClient, int maxConnections) {
      if (!pools.containsKey(poolName)) {
        pools.put(poolName, new Pool(poolName, maxConnections, templateClient.getProperties()));
      }
    }

    public String getName() {
      return name;
    }

    public synchronized void addClientPool(String poolName, int maxConnections, Properties properties) {
      if (!pools.containsKey(poolName)) {
        pools.put(poolName, new Pool(poolName, maxConnections, properties));
      }
    }

    /**
     * A pool of connections to the server program tpname registered at the gateway gwhost, service
     * gwserv (jco.client.type E: no logon).
     */
    public synchronized void addClientPool(String poolName, int maxConnections, String gwhost, String gwserv, String tpname) {
      Properties p = new Properties();
      p.setProperty("jco.client.type", "E");
      p.setProperty("jco.client.gwhost", gwhost == null ? "" : gwhost);
      p.setProperty("jco.client.gwserv", gwserv == null ? "" : gwserv);
      p.setProperty("jco.client.tpname", tpname == null ? "" : tpname);
      addClientPool(poolName, maxConnections, p);
    }

    public synchronized Pool getPool(String poolName) {
      return pools.get(poolName);
    }

    public synchronized String[] getPoolNames() {
      return pools.keySet().toArray(new String[0]);
    }

    public synchronized void removePool(String poolName) {
      pools.remove(poolName);
    }

    public void setMaxWaitTime(long maxWaitTime) {
      this.maxWaitTime = maxWaitTime;
    }

    public long getMaxWaitTime() {
      return maxWaitTime;
    }

    public Client getClient(String poolName) {
      Pool pool = getPool(poolName);
      if (pool == null) {
        throw new Exception(Exception.JCO_ERROR_ILLEGAL_ARGUMENT, "JCO_ERROR_ILLEGAL_ARGUMENT",
            "No pool with the name " + poolName + " available");
      }
      return pool.get(maxWaitTime);
    }

    public void releaseClient(Client client) {
      if (client != null) {
        client.release();
      }
    }
  }

  /**
   * Reads the interfaces of function modules from the system behind a client or behind pools
   * (the first pool whose system knows the module).
   */
  public static class Repository extends BasicRepository {

    public Repository(String name, String[] poolNames) {
      super(name, poolNames, null);
    }

    public Repository(String name, String poolName) {
      super(name, new String[] {poolName}, null);
    }

    public Repository(String name, Client client) {
      super(name, null, client);
    }

    Repository(String name, String[] poolNames, Client client) {
      super(name, poolNames, client);
    }
  }

  /**
   * The work of a repository: the interfaces of function modules (and structure definitions)
   * read from the system behind a client or behind pools.
   */
  public static class BasicRepository implements IRepository {

    private final String name;
    private final String[] poolNames;
    private final Client client;

    BasicRepository(String name, String[] poolNames, Client client) {
      this.name = name;
      this.poolNames = poolNames == null ? new String[0] : poolNames;
      this.client = client;
    }

    public String getName() {
      return name;
    }

    public IMetaData getFunctionInterface(String functionName) {
      // Asks the system again on every call; real JCo repositories cache the interfaces they have
      // read.
      if (client != null) {
        return queryFunctionInterface(client, functionName);
      }
      for (String pool : poolNames) {
        IMetaData m = queryFunctionInterface(functionName, pool);
        if (m != null) {
          return m;
        }
      }
      return null;
    }

    public IFunctionTemplate getFunctionTemplate(String functionName) {
      IMetaData m = getFunctionInterface(functionName);
      return m == null ? null : new FunctionTemplate(m);
    }

    /** The interface of the function module, read over a client of the pool. */
    public IMetaData queryFunctionInterface(String functionName, String poolName) {
      Client c = POOL_MANAGER.getClient(poolName);
      try {
        return queryFunctionInterface(c, functionName);
      } finally {
        releaseClient(c);
      }
    }

    /** The interface of the function module (null if the system has none of this name). */
    protected IMetaData queryFunctionInterface(Client c, String functionName) {
      c.connect();
      return c.session.functionInterface(functionName);
    }

    /** The definition of a structure or table type, read over a client of the pool. */
    public IMetaData queryStructureDefinition(String structureName, String poolName) {
      Client c = POOL_MANAGER.getClient(poolName);
      try {
        return queryStructureDefinition(c, structureName);
      } finally {
        releaseClient(c);
      }
    }

    /** The definition of a structure or table type (null if the system has none of this name). */
    protected IMetaData queryStructureDefinition(Client c, String structureName) {
      c.connect();
      return c.session.structureDefinition(structureName);
    }

    public String toString() {
      return "Repository " + name;
    }
  }

  /**
   * The template of a function module made from its interface: one field per parameter, flagged
   * as import, export or table parameter.
   */
  static class FunctionTemplate implements IFunctionTemplate {

    private final MetaData functionInterface;

    FunctionTemplate(IMetaData functionInterface) {
      this.functionInterface = (MetaData) functionInterface;
    }

    public String getName() {
      return functionInterface.getName();
    }

    public Function getFunction() {
      return new Function(this);
    }

    private IMetaData select(int flag) {
      MetaData m = new MetaData(getName());
      for (int i = 0; i < functionInterface.getFieldCount(); i++) {
        if ((functionInterface.getFlags(i) & flag) != 0) {
          m.add(functionInterface.getName(i), functionInterface.getType(i), functionInterface.getLength(i),
              functionInterface.defaults.get(i), functionInterface.fieldMetaData.get(i), 0);
        }
      }
      return m.getFieldCount() == 0 ? null : m;
    }

    public IMetaData getImportParameterList() {
      return select(MetaData.IMPORT_PARAMETER);
    }

    public IMetaData getExportParameterList() {
      return select(MetaData.EXPORT_PARAMETER);
    }

    public IMetaData getTableParameterList() {
      return select(MetaData.TABLE_PARAMETER);
    }
  }
}
