// Stand-in for the ABAP connector (com.sap.mw.jco): the user and role function modules of the stand-in ABAP
// system (AbapSystem), as 005's ABAP user factory, role service and user check tool call them. Users, passwords,
// lock flags and roles live in the system's user table; address and logon data beside it here.
package com.sap.mw.jco;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;

/**
 * Installs in an AbapSystem the function modules that maintain and check its users:
 * BAPI_USER_GET_DETAIL, BAPI_USER_EXISTENCE_CHECK, BAPI_USER_CREATE1, BAPI_USER_CHANGE,
 * BAPI_USER_DELETE, BAPI_USER_LOCK, BAPI_USER_UNLOCK, BAPI_USER_ACTGROUPS_ASSIGN,
 * BAPI_TRANSACTION_COMMIT, BAPI_TRANSACTION_ROLLBACK, SUSR_LOGIN_CHECK_RFC,
 * SUSR_USER_CHANGE_PASSWORD_RFC, FSUSR_GET_TIMESTAMP, SUSR_CHECK_LOGON_DATA (password and ticket logon), USER_NAME_GET,
 * SUSR_GENERATE_PASSWORD, PASSWORD_FORMAL_CHECK, and the role modules PRGN_J2EE_USER_GET_ROLENAMES,
 * PRGN_J2EE_GET_ROLES, PRGN_J2EE_USER_GET_ROLES, PRGN_J2EE_SET_ROLE_FLAG, PRGN_J2EE_CREATE_SERVICE_USER,
 * PRGN_GEN_PROFILES_FOR_ROLES, the user search BAPI_USER_GETLIST, and the business partner modules BBP_VENDOR_GET_LIST_IN,
 * BBP_BIDDER_GET_LIST_IN, BBP_BUYER_GET_LIST_IN and BAPI_BUPA_ROLES_GET over the partners
 * defined with definePartner (roles BBP000 vendor, BBP001 bidder, BBP004 buyer), the company code,
 * vendor and creditor modules of materials management and the SUS supplier modules over the vendors
 * and the company codes of defineCompanyCode, and the user search SUSR_BAPI_F4_AUTHORITY /
 * BAPI_HELPVALUES_GET. Messages follow the user maintenance message class 01: 088 user
 * exists, 124 user does not exist, 224 user exists already. Passwords are kept and compared as
 * given (the callers upper-case them). Roles are defined with defineRole; a composite role passes
 * its children on to its users.
 */
public class UserModules {

  private static final String[] ADDRESS_FIELDS = {"TITLE_P", "TITLE_ACA1", "FUNCTION", "DEPARTMENT", "FIRSTNAME",
      "LASTNAME", "TEL1_NUMBR", "TEL1_EXT", "FAX_NUMBER", "FAX_EXTENS", "E_MAIL", "NAMCOUNTRY", "LANGUP_ISO", "LANGU_P"};
  private static final String[] LOGONDATA_FIELDS = {"TZONE", "GLTGV", "GLTGB", "CODVN", "USTYP", "BCODE", "LTIME"};

  private final AbapSystem system;
  /** client/USER -> field -> value: the address, company and logon data of each user. */
  private final Map<String, Map<String, Object>> data = new HashMap<String, Map<String, Object>>();
  /** partner ID -> [company name, city, country, roles (String[])] */
  private final Map<String, String[][]> partners = new TreeMap<String, String[][]>();
  /** role name -> [text, J2EE flag "X" or "", children (String[])] */
  private final Map<String, Object[]> roles = new TreeMap<String, Object[]>();
  /** company code -> [name, city, country] */
  private final Map<String, String[]> companyCodes = new TreeMap<String, String[]>();

  private UserModules(AbapSystem system) {
    this.system = system;
  }

  /** Registers the user modules with the system; the result defines its roles. */
  public static UserModules install(AbapSystem system) {
    UserModules modules = new UserModules(system);
    modules.register();
    return modules;
  }

  /** Defines a business partner (company) with its partner roles (such as BBP000 for vendors). */
  public synchronized void definePartner(String id, String companyName, String city, String country, String... partnerRoles) {
    partners.put(id, new String[][] {{companyName, city, country}, partnerRoles});
  }

  /** Defines a company code (of the materials management's company code list). */
  public synchronized void defineCompanyCode(String code, String name, String city, String country) {
    companyCodes.put(code, new String[] {name, city, country});
  }

  /** Defines a role (a composite one when it has children) with its text; J2EE flag not set. */
  public synchronized void defineRole(String name, String text, String... children) {
    roles.put(name.toUpperCase(Locale.ENGLISH), new Object[] {text, "", children});
  }

  // ---------------------------------------------------------------- interfaces

  private static JCO.Structure structure(String name, String[] fields, int length) {
    JCO.Structure s = new JCO.Structure(name);
    for (String f : fields) {
      s.addInfo(f, f.startsWith("GLTG") ? JCO.TYPE_DATE : JCO.TYPE_CHAR, f.startsWith("GLTG") ? 8 : length);
    }
    return s;
  }

  private static JCO.Structure bapiret2() {
    return structure("BAPIRET2", new String[] {"TYPE", "ID", "NUMBER", "MESSAGE", "LOG_NO", "LOG_MSG_NO", "MESSAGE_V1",
        "MESSAGE_V2", "MESSAGE_V3", "MESSAGE_V4", "PARAMETER", "ROW", "FIELD", "SYSTEM"}, 220);
  }

  private static void addStructure(JCO.MetaData list, String name, JCO.MetaData type) {
    list.addInfo(name, JCO.TYPE_STRUCTURE, type.getTabLength(), -1, 0, null, null, 0, type, null);
  }

  private static void addTable(JCO.ParameterList list, String name, JCO.MetaData type) {
    list.addInfo(name, JCO.TYPE_TABLE, type.getTabLength(), -1, 0, null, null, 0, type, null);
  }

  private static void addChar(JCO.ParameterList list, String name, int length) {
    list.addInfo(name, JCO.TYPE_CHAR, length, -1, 0, null, null, 0, null, null);
  }

  /** Import USERNAME, table RETURN: the form of delete, lock and unlock. */
  private static JCO.Function userReturnTable(String name) {
    JCO.ParameterList imports = new JCO.ParameterList();
    addChar(imports, "USERNAME", 12);
    JCO.ParameterList tables = new JCO.ParameterList();
    addTable(tables, "RETURN", bapiret2());
    return new JCO.Function(name, imports, null, tables);
  }

  private static JCO.Function userMaintenance(String name, boolean change) {
    JCO.ParameterList imports = new JCO.ParameterList();
    addChar(imports, "USERNAME", 12);
    addStructure(imports, "LOGONDATA", structure("BAPILOGOND", LOGONDATA_FIELDS, 10));
    addStructure(imports, "PASSWORD", structure("BAPIPWD", new String[] {"BAPIPWD"}, 40));
    addStructure(imports, "ADDRESS", structure("BAPIADDR3", ADDRESS_FIELDS, 40));
    addStructure(imports, "COMPANY", structure("BAPIUSCOMP", new String[] {"COMPANY"}, 42));
    if (change) {
      addStructure(imports, "LOGONDATAX", structure("BAPILOGONX", LOGONDATA_FIELDS, 1));
      addStructure(imports, "PASSWORDX", structure("BAPIPWDX", new String[] {"BAPIPWD"}, 1));
      addStructure(imports, "ADDRESSX", structure("BAPIADDR3X", ADDRESS_FIELDS, 1));
      addStructure(imports, "COMPANYX", structure("BAPIUSCOMX", new String[] {"COMPANY"}, 1));
    } else {
      addStructure(imports, "REF_USER", structure("BAPIREFUS", new String[] {"REF_USER"}, 12));
    }
    JCO.ParameterList tables = new JCO.ParameterList();
    addTable(tables, "RETURN", bapiret2());
    return new JCO.Function(name, imports, null, tables);
  }

  private static JCO.Function returnStructure(String name, String... charImports) {
    JCO.ParameterList imports = new JCO.ParameterList();
    for (String i : charImports) {
      addChar(imports, i, 12);
    }
    JCO.ParameterList exports = new JCO.ParameterList();
    addStructure(exports, "RETURN", bapiret2());
    return new JCO.Function(name, imports, exports, null);
  }

  private static JCO.Function plain(String name, String[] imports, String[] exportDates) {
    JCO.ParameterList i = new JCO.ParameterList();
    for (String f : imports) {
      addChar(i, f, 40);
    }
    JCO.ParameterList e = null;
    if (exportDates != null) {
      e = new JCO.ParameterList();
      for (String f : exportDates) {
        e.addInfo(f, JCO.TYPE_DATE, 8, -1, 0, null, null, 0, null, null);
      }
    }
    return new JCO.Function(name, i, e, null);
  }

  // ---------------------------------------------------------------- behaviour

  /** A module whose interface is made anew for each call. */
  private abstract class Module implements AbapSystem.FunctionModule {
    private final Supplier<JCO.Function> template;

    Module(Supplier<JCO.Function> template) {
      this.template = template;
    }

    public JCO.Function template() {
      return template.get();
    }
  }

  private void register() {
    registerLogonAndRoles();
    registerPartners();
    registerMaterialsManagement();
    registerUserSearch();
    registerTradingPartnerUsers();
    system.addModule("BAPI_USER_GET_DETAIL", new Module(() -> detailInterface()) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String name = f.getImportParameterList().getString("USERNAME");
        JCO.Table ret = f.getTableParameterList().getTable("RETURN");
        AbapSystem.User u = user(session, name);
        if (u == null) {
          message(ret, "E", "124", name);
          return;
        }
        Map<String, Object> d = data(session, u.name);
        JCO.ParameterList exports = f.getExportParameterList();
        copyOut(d, exports.getStructure("ADDRESS"), "ADDRESS.");
        copyOut(d, exports.getStructure("LOGONDATA"), "LOGONDATA.");
        copyOut(d, exports.getStructure("COMPANY"), "COMPANY.");
        copyOut(d, exports.getStructure("REF_USER"), "REF_USER.");
        // Only AGR_NAME is filled in each row here; FROM_DAT, TO_DAT and AGR_TEXT stay empty,
        // whereas a real ABAP system returns the validity dates and the text of each assigned
        // role.
        JCO.Table roles = f.getTableParameterList().getTable("ACTIVITYGROUPS");
        synchronized (system) {
          for (String r : u.roles) {
            roles.appendRow();
            roles.setValue(r, "AGR_NAME");
          }
        }
      }
    });
    system.addModule("BAPI_USER_EXISTENCE_CHECK", new Module(() -> returnStructure("BAPI_USER_EXISTENCE_CHECK", "USERNAME")) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String name = f.getImportParameterList().getString("USERNAME");
        JCO.Structure ret = f.getExportParameterList().getStructure("RETURN");
        if (user(session, name) != null) {
          set(ret, "I", "01", "088", name);
        } else {
          set(ret, "I", "01", "124", name);
        }
      }
    });
    system.addModule("BAPI_USER_CREATE1", new Module(() -> userMaintenance("BAPI_USER_CREATE1", false)) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        JCO.ParameterList imports = f.getImportParameterList();
        String name = imports.getString("USERNAME").trim().toUpperCase(Locale.ENGLISH);
        JCO.Table ret = f.getTableParameterList().getTable("RETURN");
        if (name.length() == 0 || name.length() > 12) {
          message(ret, "E", "055", name);
          return;
        }
        if (user(session, name) != null) {
          message(ret, "E", "224", name);
          return;
        }
        String password = imports.getStructure("PASSWORD").getString("BAPIPWD");
        // The password is stored without any formal check in this stub, unlike a real ABAP system,
        // which rejects an initial password that breaks its password rules.
        system.addUser(session.getClient(), name, password.length() == 0 ? null : password);
        Map<String, Object> d = data(session, name);
        copyIn(d, imports.getStructure("ADDRESS"), null, "ADDRESS.");
        copyIn(d, imports.getStructure("LOGONDATA"), null, "LOGONDATA.");
        copyIn(d, imports.getStructure("COMPANY"), null, "COMPANY.");
        copyIn(d, imports.getStructure("REF_USER"), null, "REF_USER.");
        if (password.length() > 0) {
          d.put("INITIAL_PASSWORD", Boolean.TRUE);   // a password set by the administrator is initial
        }
        passwordChange(d, imports.getStructure("LOGONDATA"), null);
        touch(d);
        message(ret, "S", "102", name);
      }
    });
    system.addModule("BAPI_USER_CHANGE", new Module(() -> userMaintenance("BAPI_USER_CHANGE", true)) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        JCO.ParameterList imports = f.getImportParameterList();
        String name = imports.getString("USERNAME");
        JCO.Table ret = f.getTableParameterList().getTable("RETURN");
        AbapSystem.User u = user(session, name);
        if (u == null) {
          message(ret, "E", "124", name);
          return;
        }
        Map<String, Object> d = data(session, u.name);
        copyIn(d, imports.getStructure("ADDRESS"), imports.getStructure("ADDRESSX"), "ADDRESS.");
        copyIn(d, imports.getStructure("LOGONDATA"), imports.getStructure("LOGONDATAX"), "LOGONDATA.");
        copyIn(d, imports.getStructure("COMPANY"), imports.getStructure("COMPANYX"), "COMPANY.");
        if ("X".equals(imports.getStructure("LOGONDATAX").getString("CODVN")) && "X".equals(imports.getStructure("LOGONDATA").getString("CODVN"))) {
          synchronized (system) {
            u.password = null;   // code version X: the password is deactivated
          }
        }
        if ("X".equals(imports.getStructure("PASSWORDX").getString("BAPIPWD"))) {
          synchronized (system) {
            u.password = imports.getStructure("PASSWORD").getString("BAPIPWD");
            d.put("INITIAL_PASSWORD", Boolean.TRUE);
          }
        }
        passwordChange(d, imports.getStructure("LOGONDATA"), imports.getStructure("LOGONDATAX"));
        touch(d);
        message(ret, "S", "039", u.name);
      }
    });
    system.addModule("BAPI_USER_DELETE", new Module(() -> userReturnTable("BAPI_USER_DELETE")) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String name = f.getImportParameterList().getString("USERNAME");
        JCO.Table ret = f.getTableParameterList().getTable("RETURN");
        AbapSystem.User u = user(session, name);
        if (u == null) {
          message(ret, "E", "124", name);
          return;
        }
        system.removeUser(session.getClient(), u.name);
        synchronized (data) {
          data.remove(session.getClient() + "/" + u.name);
        }
        message(ret, "S", "040", u.name);
      }
    });
    for (final boolean lock : new boolean[] {true, false}) {
      final String module = lock ? "BAPI_USER_LOCK" : "BAPI_USER_UNLOCK";
      system.addModule(module, new Module(() -> userReturnTable(module)) {
        public void execute(AbapSystem.Session session, JCO.Function f) {
          String name = f.getImportParameterList().getString("USERNAME");
          JCO.Table ret = f.getTableParameterList().getTable("RETURN");
          AbapSystem.User u = user(session, name);
          if (u == null) {
            message(ret, "E", "124", name);
            return;
          }
          synchronized (system) {
            u.locked = lock;
          }
          message(ret, "S", lock ? "048" : "049", u.name);
        }
      });
    }
    system.addModule("BAPI_USER_ACTGROUPS_ASSIGN", new Module(() -> actgroupsInterface()) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String name = f.getImportParameterList().getString("USERNAME");
        JCO.Table ret = f.getTableParameterList().getTable("RETURN");
        AbapSystem.User u = user(session, name);
        if (u == null) {
          message(ret, "E", "124", name);
          return;
        }
        // The FROM_DAT and TO_DAT of the given rows are dropped, so an assignment in this stub has
        // no validity period, while a real ABAP system keeps those dates and applies the role only
        // within them.
        JCO.Table groups = f.getTableParameterList().getTable("ACTIVITYGROUPS");
        synchronized (system) {
          u.roles.clear();
          for (int i = 0; i < groups.getNumRows(); i++) {
            groups.setRow(i);
            u.roles.add(groups.getString("AGR_NAME").trim());
          }
        }
        message(ret, "S", "046", u.name);
      }
    });
    // changes take effect at once here: commit and rollback only report success
    system.addModule("BAPI_TRANSACTION_COMMIT", new Module(() -> returnStructure("BAPI_TRANSACTION_COMMIT", "WAIT")) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
      }
    });
    system.addModule("BAPI_TRANSACTION_ROLLBACK", new Module(() -> returnStructure("BAPI_TRANSACTION_ROLLBACK")) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
      }
    });
    system.addModule("SUSR_LOGIN_CHECK_RFC", new Module(() -> loginCheckInterface()) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String name = f.getImportParameterList().getString("BNAME");
        String password = f.getImportParameterList().getString("PASSWORD");
        AbapSystem.User u = user(session, name);
        if (u == null) {
          throw new JCO.AbapException("USER_NOT_ACTIVE", "User " + name + " does not exist");
        }
        // Only existence, the lock flag and the password are checked in this stub; the validity
        // dates GLTGV and GLTGB stored with LOGONDATA are not looked at, whereas a real ABAP
        // system refuses the logon of a user outside that period.
        synchronized (system) {
          if (u.locked) {
            throw new JCO.AbapException("USER_LOCKED", "User " + u.name + " is locked");
          }
          if (u.password == null) {
            throw new JCO.AbapException("NO_CHECK_FOR_THIS_USER", "User " + u.name + " has no password");
          }
          if (password.length() > 0 && !password.equals(u.password)) {
            throw new JCO.AbapException("WRONG_PASSWORD", "Password is incorrect");
          }
          if (Boolean.TRUE.equals(data(session, u.name).get("INITIAL_PASSWORD"))) {
            throw new JCO.AbapException("PASSWORD_EXPIRED", "Password of user " + u.name + " must be changed");
          }
        }
      }
    });
    system.addModule("SUSR_USER_CHANGE_PASSWORD_RFC", new Module(() -> plain("SUSR_USER_CHANGE_PASSWORD_RFC",
        new String[] {"BNAME", "PASSWORD", "NEW_PASSWORD"}, null)) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        JCO.ParameterList imports = f.getImportParameterList();
        AbapSystem.User u = user(session, imports.getString("BNAME"));
        if (u == null) {
          throw new JCO.AbapException("USER_NOT_FOUND", "User " + imports.getString("BNAME") + " does not exist");
        }
        // The new password is checked only for being non-empty and different from the current one;
        // no password rules such as those of PASSWORD_FORMAL_CHECK apply in this stub, whereas a
        // real ABAP system rejects a new password that breaks its password policy.
        String newPassword = imports.getString("NEW_PASSWORD");
        synchronized (system) {
          if (u.password == null || !u.password.equals(imports.getString("PASSWORD"))) {
            throw new JCO.AbapException("PASSWORD_NOT_ALLOWED", "Current password is incorrect");
          }
          if (newPassword.length() == 0 || newPassword.equals(u.password)) {
            throw new JCO.AbapException("CHANGE_NOT_ALLOWED", "New password is not allowed");
          }
          u.password = newPassword;
          data(session, u.name).remove("INITIAL_PASSWORD");
        }
      }
    });
    system.addModule("FSUSR_GET_TIMESTAMP", new Module(() -> plain("FSUSR_GET_TIMESTAMP", new String[] {"USERNAME"},
        new String[] {"MODDATE", "MODTIME"})) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String name = f.getImportParameterList().getString("USERNAME");
        AbapSystem.User u = user(session, name);
        if (u == null) {
          throw new JCO.AbapException("USERNAME_ERROR", "User " + name + " does not exist");
        }
        Date modified = (Date) data(session, u.name).get("MODIFIED");
        f.getExportParameterList().setValue(modified, "MODDATE");
        f.getExportParameterList().setValue(modified, "MODTIME");
      }
    });
    system.addModule("BAPI_USER_GETLIST", new Module(() -> getlistInterface()) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        int max = f.getImportParameterList().getInt("MAX_ROWS");
        JCO.Table range = f.getTableParameterList().getTable("SELECTION_RANGE");
        JCO.Table exp = f.getTableParameterList().getTable("SELECTION_EXP");
        JCO.Table list = f.getTableParameterList().getTable("USERLIST");
        for (AbapSystem.User u : system.getUsers(session.getClient())) {
          if (max > 0 && list.getNumRows() >= max) {
            break;
          }
          if (matchesRange(session, u, range) && (exp.getNumRows() == 0 || matchesExpression(session, u, exp, new int[1]))) {
            list.appendRow();
            list.setValue(u.name, "USERNAME");
          }
        }
        f.getExportParameterList().setValue(list.getNumRows(), "ROWS");
      }
    });
  }

  /** SELECTION_RANGE: rows on the same parameter and field are alternatives (sign I) or exclusions (sign E); all groups must hold. */
  private boolean matchesRange(AbapSystem.Session session, AbapSystem.User u, JCO.Table range) {
    Map<String, Boolean> groups = new HashMap<String, Boolean>();
    for (int i = 0; i < range.getNumRows(); i++) {
      range.setRow(i);
      String key = range.getString("PARAMETER").trim() + "-" + range.getString("FIELD").trim();
      boolean hit = condition(session, u, range);
      if ("E".equals(range.getString("SIGN").trim())) {
        if (hit) {
          return false;
        }
        groups.putIfAbsent(key, Boolean.TRUE);
      } else {
        groups.put(key, groups.get(key) == Boolean.TRUE || hit);
      }
    }
    return !groups.containsValue(Boolean.FALSE);
  }

  /** SELECTION_EXP in prefix form: a row with LOGOP AND, OR or NOT takes the next ARITY expressions as operands. */
  private boolean matchesExpression(AbapSystem.Session session, AbapSystem.User u, JCO.Table exp, int[] row) {
    exp.setRow(row[0]++);
    String op = exp.getString("LOGOP").trim();
    if (op.length() == 0) {
      return condition(session, u, exp);
    }
    int arity = exp.getInt("ARITY");
    boolean result = "AND".equals(op);
    for (int i = 0; i < arity; i++) {
      boolean operand = matchesExpression(session, u, exp, row);
      result = "AND".equals(op) ? result && operand : "OR".equals(op) ? result || operand : !operand;
    }
    return result;
  }

  /** One condition row (PARAMETER, FIELD, SIGN, OPTION, LOW, HIGH) on the user; true if any of the user's values meets it. */
  private boolean condition(AbapSystem.Session session, AbapSystem.User u, JCO.Record r) {
    String parameter = r.getString("PARAMETER").trim();
    String field = r.getString("FIELD").trim();
    // the search fields for user name, names and e-mail address are kept in upper case
    boolean upper = "USERNAME".equals(parameter) || "FIRSTNAME".equals(field) || "LASTNAME".equals(field) || "E_MAIL".equals(field);
    String low = r.getString("LOW").trim();
    String high = r.getString("HIGH").trim();
    if (upper) {
      low = low.toUpperCase(Locale.ENGLISH);
      high = high.toUpperCase(Locale.ENGLISH);
    }
    String option = r.getString("OPTION").trim();
    Set<String> values = new TreeSet<String>();
    if ("USERNAME".equals(parameter)) {
      values.add(u.name);
    } else if ("ACTIVITYGROUPS".equals(parameter)) {
      synchronized (system) {
        if (!"AGR_NAME".equals(field)) {
          // the stand-in's role assignments carry no validity dates: each is valid at any day
          return !u.roles.isEmpty();
        }
        values.addAll(u.roles);
      }
    } else if ("LOGONDATA".equals(parameter) && "UFLAG".equals(field)) {
      synchronized (system) {
        values.add(u.locked ? "64" : "0");
      }
    } else {
      Object v = data(session, u.name).get(parameter + "." + field);
      values.add(v == null ? "" : v.toString().trim());
    }
    for (String v : values) {
      String value = upper ? v.toUpperCase(Locale.ENGLISH) : v;
      int c = value.compareTo(low);
      boolean hit;
      switch (option) {
        case "EQ": hit = c == 0; break;
        case "NE": hit = c != 0; break;
        case "GT": hit = c > 0; break;
        case "LT": hit = c < 0; break;
        case "GE": hit = c >= 0; break;
        case "LE": hit = c <= 0; break;
        case "BT": hit = c >= 0 && value.compareTo(high) <= 0; break;
        case "CP": hit = value.matches(pattern(low)); break;
        case "NP": hit = !value.matches(pattern(low)); break;
        default: throw new JCO.AbapException("INVALID_OPTION", "Option " + option + " is not supported");
      }
      if (hit) {
        return true;
      }
    }
    return false;
  }

  /** A CP pattern as a regular expression: '*' any string, '+' any character, '#' escapes the next one. */
  private static String pattern(String cp) {
    StringBuilder re = new StringBuilder();
    for (int i = 0; i < cp.length(); i++) {
      char ch = cp.charAt(i);
      if (ch == '#' && i + 1 < cp.length()) {
        re.append(java.util.regex.Pattern.quote(String.valueOf(cp.charAt(++i))));
      } else if (ch == '*') {
        re.append(".*");
      } else if (ch == '+') {
        re.append('.');
      } else {
        re.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
      }
    }
    return re.toString();
  }

  private void registerPartners() {
    // kind: request, selection, identifier, ID field, data, response, list item, partner role
    String[][] kinds = {
        {"BBP_VENDOR_GET_LIST_IN", "IS_VENDORGLREQ", "VENDOR_SELECTION", "VENDOR_IDENTIFIER", "VENDOR_ID", "VENDOR_DATA",
            "ES_VENDORGLRSP", "VENDOR_LIST_ITEM", "BBP000"},
        {"BBP_BIDDER_GET_LIST_IN", "IS_BIDDERGLREQ", "BIDDER_SELECTION", "BIDDER_IDENTIFIER", "BIDDER_ID", "BIDDER_DATA",
            "ES_BIDDERGLRSP", "BIDDER_LIST_ITEM", "BBP001"},
        {"BBP_BUYER_GET_LIST_IN", "IS_BUYERGLREQ", "COMPANY_SELECTION", "COMPANY_IDENTIFIER", "COMPANY_ID", "COMPANY_DATA",
            "ES_BUYERGLRSP", "COMPANY_LIST_ITEM", "BBP004"}};
    for (final String[] k : kinds) {
      system.addModule(k[0], new Module(() -> partnerListInterface(k)) {
        // the partners of the role whose ID equals the given one and whose name matches the pattern ('*' any text, case ignored)
        public void execute(AbapSystem.Session session, JCO.Function f) {
          JCO.Structure body = f.getImportParameterList().getStructure(k[1]).getStructure("BODY");
          JCO.Structure selection = body.getStructure(k[2]);
          String id = selection.getStructure(k[3]).getString(k[4]).trim();
          String name = selection.getStructure(k[5]).getString("COMPANY_NAME1").trim();
          int max = body.getInt("MAX_HITS");
          String pattern = name.length() == 0 ? null
              : ("\\Q" + name.toUpperCase(Locale.ENGLISH) + "\\E").replace("*", "\\E.*\\Q");
          JCO.Table items = f.getExportParameterList().getStructure(k[6]).getStructure("BODY").getTable(k[7]);
          synchronized (UserModules.this) {
            for (Map.Entry<String, String[][]> e : partners.entrySet()) {
              String[] data = e.getValue()[0];
              if (!hasRole(e.getValue(), k[8])
                  || (id.length() > 0 && !id.equals(e.getKey()))
                  || (pattern != null && !data[0].toUpperCase(Locale.ENGLISH).matches(pattern))) {
                continue;
              }
              if (max > 0 && items.getNumRows() >= max) {
                break;
              }
              items.appendRow();
              items.getStructure(k[3]).setValue(e.getKey(), k[4]);
              JCO.Structure address = items.getStructure("ADDRESS");
              address.setValue(data[0], "COMPANY_NAME1");
              address.setValue(data[1], "CITY");
              address.setValue(data[2], "COUNTRY");
            }
          }
          items.firstRow();   // a received table starts at its first row (nested ones too)
        }
      });
    }
    system.addModule("BAPI_BUPA_ROLES_GET", new Module(() -> {
      JCO.ParameterList imports = new JCO.ParameterList();
      addChar(imports, "BUSINESSPARTNER", 10);
      JCO.ParameterList tables = new JCO.ParameterList();
      addTable(tables, "BUSINESSPARTNERROLES", structure("BAPIBUS1006_BPROLES", new String[] {"PARTNERROLE"}, 6));
      addTable(tables, "RETURN", bapiret2());
      return new JCO.Function("BAPI_BUPA_ROLES_GET", imports, null, tables);
    }) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String id = f.getImportParameterList().getString("BUSINESSPARTNER").trim();
        JCO.Table roles = f.getTableParameterList().getTable("BUSINESSPARTNERROLES");
        synchronized (UserModules.this) {
          String[][] p = partners.get(id);
          if (p == null) {
            JCO.Table ret = f.getTableParameterList().getTable("RETURN");
            ret.appendRow();
            set(ret, "E", "R11", "001", id);
            return;
          }
          for (String r : p[1]) {
            roles.appendRow();
            roles.setValue(r, "PARTNERROLE");
          }
        }
      }
    });
  }

  /**
   * The materials management modules of the mm partner directory (company codes, vendors: the
   * partners of role BBP000, found by the vendor or creditor BAPI) and the supplier modules of the
   * sus directory (the same vendors).
   */
  private void registerMaterialsManagement() {
    system.addModule("BAPI_COMPANYCODE_GETLIST", new Module(() -> {
      JCO.ParameterList exports = new JCO.ParameterList();
      addStructure(exports, "RETURN", bapireturn());
      JCO.ParameterList tables = new JCO.ParameterList();
      addTable(tables, "COMPANYCODE_LIST", structure("BAPI0002_1", new String[] {"COMP_CODE", "COMP_NAME"}, 25));
      return new JCO.Function("BAPI_COMPANYCODE_GETLIST", null, exports, tables);
    }) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        JCO.Table list = f.getTableParameterList().getTable("COMPANYCODE_LIST");
        synchronized (UserModules.this) {
          for (Map.Entry<String, String[]> e : companyCodes.entrySet()) {
            list.appendRow();
            list.setValue(e.getKey(), "COMP_CODE");
            list.setValue(e.getValue()[0], "COMP_NAME");
          }
        }
      }
    });
    system.addModule("BAPI_COMPANYCODE_GETDETAIL", new Module(() -> detailInterface("BAPI_COMPANYCODE_GETDETAIL", "COMPANYCODEID",
        "COMPANYCODE_DETAIL", new String[] {"COMP_CODE", "COMP_NAME", "CITY", "COUNTRY"}, bapireturn())) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String code = f.getImportParameterList().getString("COMPANYCODEID").trim();
        String[] c;
        synchronized (UserModules.this) {
          c = companyCodes.get(code);
        }
        JCO.Structure ret = f.getExportParameterList().getStructure("RETURN");
        if (c == null) {
          ret.setValue("E", "TYPE");
          ret.setValue("FN021", "CODE");
          ret.setValue("Company code " + code + " does not exist", "MESSAGE");
          return;
        }
        JCO.Structure detail = f.getExportParameterList().getStructure("COMPANYCODE_DETAIL");
        detail.setValue(code, "COMP_CODE");
        detail.setValue(c[0], "COMP_NAME");
        detail.setValue(c[1], "CITY");
        detail.setValue(c[2], "COUNTRY");
      }
    });
    // vendor BAPIs (TPD_CALL=VENDOR) and creditor BAPIs: the same vendors, other names
    for (final String[] k : new String[][] {{"BAPI_VENDOR_FIND", "BAPI_VENDOR_GETDETAIL", "VENDORNO", "GENERALDETAIL", "ID"},
        {"BAPI_CREDITOR_FIND", "BAPI_CREDITOR_GETDETAIL", "CREDITORID", "CREDITOR_GENERAL_DETAIL", "CODE"}}) {
      system.addModule(k[0], new Module(() -> {
        JCO.ParameterList imports = new JCO.ParameterList();
        imports.addInfo("MAX_CNT", JCO.TYPE_INT, 4, -1, 0, null, null, 0, null, null);
        addChar(imports, "PL_HOLD", 1);
        JCO.ParameterList exports = new JCO.ParameterList();
        addStructure(exports, "RETURN", bapireturn());
        JCO.ParameterList tables = new JCO.ParameterList();
        addTable(tables, "SELOPT_TAB", structure("BAPI1008_4", new String[] {"COMP_CODE", "TABNAME", "FIELDNAME", "FIELDVALUE"}, 40));
        addTable(tables, "RESULT_TAB", structure("BAPI1008_5", new String[] {"VENDOR_NO", "COMP_CODE", "TABNAME", "FIELDNAME", "FIELDVALUE"}, 40));
        return new JCO.Function(k[0], imports, exports, tables);
      }) {
        // vendors whose name (LFA1-NAME1) or number (LFA1-LIFNR) matches all selections ('*' any text, case ignored);
        // this system keeps no posting blocks, so PL_HOLD excludes none
        public void execute(AbapSystem.Session session, JCO.Function f) {
          JCO.Table sel = f.getTableParameterList().getTable("SELOPT_TAB");
          JCO.Table result = f.getTableParameterList().getTable("RESULT_TAB");
          int max = f.getImportParameterList().getInt("MAX_CNT");
          synchronized (UserModules.this) {
            for (Map.Entry<String, String[][]> e : partners.entrySet()) {
              if (!hasRole(e.getValue(), "BBP000")) {
                continue;
              }
              String name = e.getValue()[0][0];
              boolean hit = true;
              for (int i = 0; i < sel.getNumRows() && hit; i++) {
                sel.setRow(i);
                String value = "LIFNR".equals(sel.getString("FIELDNAME").trim()) ? e.getKey() : name;
                hit = value.toUpperCase(Locale.ENGLISH).matches(pattern(sel.getString("FIELDVALUE").trim().toUpperCase(Locale.ENGLISH)));
              }
              if (!hit || (max > 0 && result.getNumRows() >= max)) {
                continue;
              }
              result.appendRow();
              result.setValue(e.getKey(), "VENDOR_NO");
              result.setValue("LFA1", "TABNAME");
              result.setValue("NAME1", "FIELDNAME");
              result.setValue(name, "FIELDVALUE");
            }
          }
        }
      });
      system.addModule(k[1], new Module(() -> detailInterface(k[1], k[2], k[3], new String[] {"NAME", "CITY", "COUNTRY"},
          "ID".equals(k[4]) ? bapiret2() : bapireturn())) {
        public void execute(AbapSystem.Session session, JCO.Function f) {
          String id = f.getImportParameterList().getString(k[2]).trim();
          String[][] p = vendor(id);
          JCO.Structure ret = f.getExportParameterList().getStructure("RETURN");
          if (p == null) {
            ret.setValue("E", "TYPE");
            ret.setValue("FN", k[4]);
            ret.setValue("Vendor " + id + " does not exist", "MESSAGE");
            return;
          }
          JCO.Structure detail = f.getExportParameterList().getStructure(k[3]);
          detail.setValue(p[0][0], "NAME");
          detail.setValue(p[0][1], "CITY");
          detail.setValue(p[0][2], "COUNTRY");
        }
      });
    }
    system.addModule("BBP_SUS_BP_SUPPL_GETLIST_API", new Module(() -> {
      JCO.ParameterList tables = new JCO.ParameterList();
      addTable(tables, "ET_BP_DATA", structure("BBPS_SUS_BP_DATA", new String[] {"BP", "NAME1", "CITY", "COUNTRY"}, 40));
      addTable(tables, "ET_RETURN", bapiret2());
      return new JCO.Function("BBP_SUS_BP_SUPPL_GETLIST_API", null, null, tables);
    }) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        JCO.Table data = f.getTableParameterList().getTable("ET_BP_DATA");
        synchronized (UserModules.this) {
          for (Map.Entry<String, String[][]> e : partners.entrySet()) {
            if (hasRole(e.getValue(), "BBP000")) {
              data.appendRow();
              data.setValue(e.getKey(), "BP");
              data.setValue(e.getValue()[0][0], "NAME1");
              data.setValue(e.getValue()[0][1], "CITY");
              data.setValue(e.getValue()[0][2], "COUNTRY");
            }
          }
        }
      }
    });
    system.addModule("BBP_SUS_BP_GETDETAIL_API", new Module(() -> {
      JCO.ParameterList imports = new JCO.ParameterList();
      addChar(imports, "IV_BP", 10);
      addChar(imports, "IV_LAISO", 2);
      JCO.ParameterList exports = new JCO.ParameterList();
      for (String e : new String[] {"EV_NAME1", "EV_CITY", "EV_COUNTRY"}) {
        addChar(exports, e, 40);
      }
      JCO.ParameterList tables = new JCO.ParameterList();
      addTable(tables, "ET_RETURN", bapiret2());
      return new JCO.Function("BBP_SUS_BP_GETDETAIL_API", imports, exports, tables);
    }) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String id = f.getImportParameterList().getString("IV_BP").trim();
        String[][] p = vendor(id);
        if (p == null) {
          JCO.Table ret = f.getTableParameterList().getTable("ET_RETURN");
          ret.appendRow();
          set(ret, "E", "R11", "001", id);
          return;
        }
        f.getExportParameterList().setValue(p[0][0], "EV_NAME1");
        f.getExportParameterList().setValue(p[0][1], "EV_CITY");
        f.getExportParameterList().setValue(p[0][2], "EV_COUNTRY");
      }
    });
  }

  /** The partner of role BBP000 (vendor) with this ID, or null. */
  private synchronized String[][] vendor(String id) {
    String[][] p = partners.get(id);
    return p != null && hasRole(p, "BBP000") ? p : null;
  }

  /** The partner (of partners) has this partner role. */
  private static boolean hasRole(String[][] partner, String role) {
    return java.util.Arrays.asList(partner[1]).contains(role);
  }

  /** Import KEY, export DETAIL (the given fields) and RETURN: the form of the get-detail BAPIs. */
  private static JCO.Function detailInterface(String name, String key, String detail, String[] fields, JCO.Structure ret) {
    JCO.ParameterList imports = new JCO.ParameterList();
    addChar(imports, key, 10);
    JCO.ParameterList exports = new JCO.ParameterList();
    addStructure(exports, detail, structure(detail, fields, 40));
    addStructure(exports, "RETURN", ret);
    return new JCO.Function(name, imports, exports, null);
  }

  /** The older return structure (BAPIRETURN: TYPE, CODE, MESSAGE, ...). */
  private static JCO.Structure bapireturn() {
    return structure("BAPIRETURN", new String[] {"TYPE", "CODE", "MESSAGE", "LOG_NO", "LOG_MSG_NO", "MESSAGE_V1", "MESSAGE_V2",
        "MESSAGE_V3", "MESSAGE_V4"}, 220);
  }

  /**
   * The user search of the user factory: SUSR_BAPI_F4_AUTHORITY (every caller may use the search
   * helps here) and BAPI_HELPVALUES_GET with the search help USER_ADDR (user name, first and last
   * name, department, company), its rows fixed-width as DESCRIPTION_FOR_HELPVALUES says.
   */
  private void registerUserSearch() {
    system.addModule("SUSR_BAPI_F4_AUTHORITY", new Module(() -> {
      JCO.ParameterList imports = new JCO.ParameterList();
      for (String i : new String[] {"OBJTYPE", "METHOD", "PARAMETER", "FIELD"}) {
        addChar(imports, i, 32);
      }
      JCO.ParameterList exports = new JCO.ParameterList();
      addStructure(exports, "RETURN", bapiret2());
      return new JCO.Function("SUSR_BAPI_F4_AUTHORITY", imports, exports, null);
    }) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
      }
    });
    final String[][] shlp = {{"BNAME", "12", "USERNAME"}, {"MC_NAMEFIR", "25", "ADDRESS.FIRSTNAME"},
        {"MC_NAMELAS", "25", "ADDRESS.LASTNAME"}, {"DEPARTMENT", "40", "ADDRESS.DEPARTMENT"}, {"MC_NAME1", "25", "COMPANY.COMPANY"}};
    system.addModule("BAPI_HELPVALUES_GET", new Module(() -> {
      JCO.ParameterList imports = new JCO.ParameterList();
      for (String i : new String[] {"OBJTYPE", "OBJNAME", "METHOD", "PARAMETER", "FIELD"}) {
        addChar(imports, i, 32);
      }
      addStructure(imports, "EXPLICIT_SHLP", structure("DDSHDESCR", new String[] {"SHLPNAME", "SHLPTYPE"}, 30));
      JCO.ParameterList exports = new JCO.ParameterList();
      addStructure(exports, "RETURN", bapireturn());
      JCO.ParameterList tables = new JCO.ParameterList();
      addTable(tables, "SELECTION_FOR_HELPVALUES", structure("DDSHSELOPS", new String[] {"SELECT_FLD", "SIGN", "OPTION", "LOW", "HIGH"}, 45));
      addTable(tables, "HELPVALUES", structure("BAPIF4A", new String[] {"HELPVALUES"}, 200));
      JCO.Structure description = new JCO.Structure("BAPIF4B");
      description.addInfo("FIELDNAME", JCO.TYPE_CHAR, 30);
      description.addInfo("OFFSET", JCO.TYPE_INT, 4);
      description.addInfo("LENG", JCO.TYPE_INT, 4);
      addTable(tables, "DESCRIPTION_FOR_HELPVALUES", description);
      return new JCO.Function("BAPI_HELPVALUES_GET", imports, exports, tables);
    }) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String name = f.getImportParameterList().getStructure("EXPLICIT_SHLP").getString("SHLPNAME").trim();
        JCO.Structure ret = f.getExportParameterList().getStructure("RETURN");
        if (!"USER".equals(f.getImportParameterList().getString("OBJNAME").trim()) || (name.length() > 0 && !"USER_ADDR".equals(name))) {
          ret.setValue("E", "TYPE");
          ret.setValue("SH001", "CODE");
          ret.setValue("No search help " + name + " for this parameter", "MESSAGE");
          return;
        }
        JCO.Table description = f.getTableParameterList().getTable("DESCRIPTION_FOR_HELPVALUES");
        int offset = 0;
        for (String[] field : shlp) {
          description.appendRow();
          description.setValue(field[0], "FIELDNAME");
          description.setValue(offset, "OFFSET");
          description.setValue(Integer.parseInt(field[1]), "LENG");
          offset += Integer.parseInt(field[1]);
        }
        JCO.Table sel = f.getTableParameterList().getTable("SELECTION_FOR_HELPVALUES");
        JCO.Table values = f.getTableParameterList().getTable("HELPVALUES");
        for (AbapSystem.User u : system.getUsers(session.getClient())) {
          Map<String, Object> d = data(session, u.name);
          StringBuilder row = new StringBuilder();
          Map<String, String> byField = new HashMap<String, String>();
          for (String[] field : shlp) {
            Object v = "USERNAME".equals(field[2]) ? u.name : d.get(field[2]);
            String value = v == null ? "" : v.toString().trim();
            // the matchcode fields (MC_*) hold the value in upper case
            byField.put(field[0], field[0].startsWith("MC_") ? value.toUpperCase(Locale.ENGLISH) : value);
            String cell = byField.get(field[0]);
            int len = Integer.parseInt(field[1]);
            row.append(cell.length() > len ? cell.substring(0, len) : String.format("%-" + len + "s", cell));
          }
          // rows on the same field are alternatives, all fields must match
          Map<String, Boolean> groups = new HashMap<String, Boolean>();
          for (int i = 0; i < sel.getNumRows(); i++) {
            sel.setRow(i);
            String field = sel.getString("SELECT_FLD").trim();
            String value = byField.containsKey(field) ? byField.get(field) : "";
            String low = sel.getString("LOW").trim();
            boolean hit = "CP".equals(sel.getString("OPTION").trim()) ? value.matches(pattern(low)) : value.equals(low);
            if ("E".equals(sel.getString("SIGN").trim())) {
              hit = !hit;
            }
            groups.put(field, groups.get(field) == Boolean.TRUE || hit);
          }
          if (!groups.containsValue(Boolean.FALSE)) {
            values.appendRow();
            values.setValue(row.toString(), "HELPVALUES");
          }
        }
        if (values.getNumRows() == 0) {
          ret.setValue("E", "TYPE");
          ret.setValue("S&013", "CODE");
          ret.setValue("No values found", "MESSAGE");
        }
      }
    });
  }

  /**
   * SMUM_TPUSER, the XML user replication (R3Adapter): the request document DOCSTRING
   * (TradingPartnerUserInformation with purpose Create or Change, or TradingPartnerUserDelete)
   * names users by UserID (the ABAP name in its attribute UserShortID, if given) with their
   * PersonProfile; each is created, changed or deleted through the user BAPIs of this system. The
   * response RETDOCSTRING (RETDOCTYPE TradingPartnerResponse) lists per user a message 990 (the
   * user), the BAPI's message as CALL_BADI_USER_CREATE/CHANGE/DELETE (type S or E) and 991.
   */
  private void registerTradingPartnerUsers() {
    system.addModule("SMUM_TPUSER", new Module(() -> {
      JCO.ParameterList imports = new JCO.ParameterList();
      for (String i : new String[] {"SENDER", "RECEIVER", "REQUESTMODE", "CORRELATIONID"}) {
        addChar(imports, i, 32);
      }
      imports.addInfo("DOCSTRING", JCO.TYPE_XSTRING, 0, -1, 0, null, null, 0, null, null);
      JCO.ParameterList exports = new JCO.ParameterList();
      addChar(exports, "RETDOCTYPE", 40);
      exports.addInfo("RETDOCSTRING", JCO.TYPE_XSTRING, 0, -1, 0, null, null, 0, null, null);
      return new JCO.Function("SMUM_TPUSER", imports, exports, null);
    }) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        org.w3c.dom.Document request;
        try {
          javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
          factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
          request = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(f.getImportParameterList().getByteArray("DOCSTRING")));
        } catch (Exception e) {
          throw new JCO.AbapException("DOCUMENT_INVALID", "The request document cannot be read: " + e.getMessage());
        }
        boolean delete = "TradingPartnerUserDelete".equals(request.getDocumentElement().getNodeName());
        boolean create = !delete && "Create".equalsIgnoreCase(text(request.getDocumentElement(), "TradingPartnerUserPurposeCoded"));
        String operation = delete ? "CALL_BADI_USER_DELETE" : create ? "CALL_BADI_USER_CREATE" : "CALL_BADI_USER_CHANGE";
        StringBuilder response = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><TradingPartnerResponse>"
            + "<SystemID>" + system.getSystemID() + "</SystemID><ListOfTradingPartnerResponseInfo><TradingPartnerResponseInfo>"
            + "<ReturnMessageInformation><ListOfSecondaryMessageInformation>");
        org.w3c.dom.NodeList users = request.getElementsByTagName(delete ? "TradingPartnerUserDeletion" : "TradingPartnerUser");
        for (int i = 0; i < users.getLength(); i++) {
          org.w3c.dom.Element user = (org.w3c.dom.Element) users.item(i);
          org.w3c.dom.Element id = (org.w3c.dom.Element) user.getElementsByTagName("UserID").item(0);
          // the ABAP name comes padded to 12 characters with '~'
          String name = id == null ? "" : id.getAttribute("UserShortID").replaceAll("~+$", "").trim();
          if (name.length() == 0 && id != null) {
            name = id.getTextContent().trim();
          }
          name = name.toUpperCase(Locale.ENGLISH);
          JCO.Function bapi = module(delete ? "BAPI_USER_DELETE" : create ? "BAPI_USER_CREATE1" : "BAPI_USER_CHANGE");
          bapi.getImportParameterList().setValue(name, "USERNAME");
          if (!delete) {
            JCO.Structure address = bapi.getImportParameterList().getStructure("ADDRESS");
            address.setValue(text(user, "FirstName"), "FIRSTNAME");
            address.setValue(text(user, "LastName"), "LASTNAME");
            address.setValue(email(user), "E_MAIL");
            if (text(user, "Password") != null) {
              bapi.getImportParameterList().getStructure("PASSWORD").setValue(text(user, "Password"), "BAPIPWD");
            }
            if (!create) {
              for (String x : new String[] {"FIRSTNAME", "LASTNAME", "E_MAIL"}) {
                bapi.getImportParameterList().getStructure("ADDRESSX").setValue("X", x);
              }
              bapi.getImportParameterList().getStructure("PASSWORDX").setValue(text(user, "Password") != null ? "X" : "", "BAPIPWD");
            }
          }
          system.module(bapi.getName()).execute(session, bapi);
          JCO.Table ret = bapi.getTableParameterList().getTable("RETURN");
          ret.setRow(0);
          response.append(message("S", "990", name)).append(message(ret.getString("TYPE"), ret.getString("NUMBER"),
              operation + ": " + ret.getString("MESSAGE"))).append(message("S", "991", name));
        }
        response.append("</ListOfSecondaryMessageInformation></ReturnMessageInformation></TradingPartnerResponseInfo>"
            + "</ListOfTradingPartnerResponseInfo></TradingPartnerResponse>");
        f.getExportParameterList().setValue("TradingPartnerResponse", "RETDOCTYPE");
        f.getExportParameterList().setValue(response.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), "RETDOCSTRING");
      }
    });
  }

  /** A new call of one of this system's modules. */
  private JCO.Function module(String name) {
    return system.module(name).template();
  }

  /** The text of the first element of this name below e, or null. */
  private static String text(org.w3c.dom.Element e, String name) {
    org.w3c.dom.NodeList l = e.getElementsByTagName(name);
    return l.getLength() == 0 ? null : l.item(0).getTextContent().trim();
  }

  /** The value of the communication detail of type EmailAddress, or null. */
  private static String email(org.w3c.dom.Element user) {
    org.w3c.dom.NodeList details = user.getElementsByTagName("CommunicationDetail");
    for (int i = 0; i < details.getLength(); i++) {
      org.w3c.dom.Element d = (org.w3c.dom.Element) details.item(i);
      if ("EmailAddress".equals(text(d, "PersonCommunicationTypeCoded"))) {
        return text(d, "CommunicationValue");
      }
    }
    return null;
  }

  private static String message(String type, String number, String description) {
    String d = description.replace("&", "&amp;").replace("<", "&lt;");
    return "<SecondaryMessageInformation><MessageTypeCoded>" + type + "</MessageTypeCoded><MessageNumber>" + number
        + "</MessageNumber><MessageDescription>" + d + "</MessageDescription></SecondaryMessageInformation>";
  }

  private static JCO.Function partnerListInterface(String[] k) {
    JCO.Structure identifier = structure(k[3], new String[] {k[4]}, 10);
    JCO.Structure data = structure(k[5], new String[] {"COMPANY_NAME1"}, 40);
    JCO.Structure selection = new JCO.Structure(k[2]);
    addStructure(selection, k[3], identifier);
    addStructure(selection, k[5], data);
    JCO.Structure requestBody = new JCO.Structure("BODY");
    addStructure(requestBody, k[2], selection);
    requestBody.addInfo("MAX_HITS", JCO.TYPE_INT, 4, -1, 0, null, null, 0, null, null);
    JCO.Structure request = new JCO.Structure(k[1]);
    addStructure(request, "BODY", requestBody);
    JCO.Table item = new JCO.Table(k[7]);
    addStructure(item, k[3], structure(k[3], new String[] {k[4]}, 10));
    addStructure(item, "ADDRESS", structure("BBPS_ADDRESS", new String[] {"COMPANY_NAME1", "CITY", "COUNTRY", "DEPARTMENT",
        "POBOX", "POSTAL_CODE", "ROOM_NUMBER", "REGION", "STREET", "FAX_NUMBER", "TELEPHONE_NUMBER", "EMAIL_ADDRESS"}, 40));
    JCO.Structure responseBody = new JCO.Structure("BODY");
    responseBody.addInfo(k[7], JCO.TYPE_TABLE, item.getTabLength(), -1, 0, null, null, 0, item, null);
    JCO.Structure response = new JCO.Structure(k[6]);
    addStructure(response, "BODY", responseBody);
    JCO.ParameterList imports = new JCO.ParameterList();
    addStructure(imports, k[1], request);
    JCO.ParameterList exports = new JCO.ParameterList();
    addStructure(exports, k[6], response);
    return new JCO.Function(k[0], imports, exports, null);
  }

  private void registerLogonAndRoles() {
    system.addModule("BAPI_MESSAGE_GETDETAIL", new Module(() -> {
      JCO.ParameterList imports = new JCO.ParameterList();
      for (String i : new String[] {"ID", "NUMBER", "LANGUAGE", "TEXTFORMAT", "MESSAGE_V1", "MESSAGE_V2", "MESSAGE_V3", "MESSAGE_V4"}) {
        addChar(imports, i, 50);
      }
      JCO.ParameterList exports = new JCO.ParameterList();
      addChar(exports, "MESSAGE", 220);
      addStructure(exports, "RETURN", bapiret2());
      JCO.ParameterList tables = new JCO.ParameterList();
      addTable(tables, "TEXT", structure("BAPITGB", new String[] {"LINE"}, 132));
      return new JCO.Function("BAPI_MESSAGE_GETDETAIL", imports, exports, tables);
    }) {
      // RETURN number 000: found; 102: no text for this message (this system has no long texts)
      public void execute(AbapSystem.Session session, JCO.Function f) {
        JCO.ParameterList imports = f.getImportParameterList();
        // Only the first message variable replaces '&', and only the texts in TEXTS are known;
        // LANGUAGE, TEXTFORMAT and MESSAGE_V2 to MESSAGE_V4 are ignored and the TEXT table stays
        // empty, whereas a real ABAP system reads the message in the given language and fills in
        // all four variables.
        String t = text(imports.getString("ID").trim(), imports.getString("NUMBER").trim(), imports.getString("MESSAGE_V1"));
        JCO.Structure ret = f.getExportParameterList().getStructure("RETURN");
        ret.setValue(t == null ? "E" : "S", "TYPE");
        ret.setValue("BL", "ID");
        ret.setValue(t == null ? "102" : "000", "NUMBER");
        if (t != null) {
          f.getExportParameterList().setValue(t, "MESSAGE");
        }
      }
    });
    system.addModule("USER_NAME_GET", new Module(() -> {
      JCO.ParameterList exports = new JCO.ParameterList();
      addChar(exports, "USER_NAME", 12);
      return new JCO.Function("USER_NAME_GET", null, exports, null);
    }) {
      // the user logged on to the connection
      public void execute(AbapSystem.Session session, JCO.Function f) {
        f.getExportParameterList().setValue(session.getUser(), "USER_NAME");
      }
    });
    system.addModule("SUSR_CHECK_LOGON_DATA", new Module(() -> logonDataInterface()) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        JCO.ParameterList imports = f.getImportParameterList();
        boolean ticket = "T".equals(imports.getString("AUTH_METHOD"));
        if (!"P".equals(imports.getString("AUTH_METHOD")) && !ticket) {
          throw new JCO.AbapException("AUTH_METHOD_NOT_SUPPORTED", "Only password and ticket logon are checked here");
        }
        String userid = imports.getString("USERID");
        if (ticket) {
          try {
            userid = system.ticketUser(imports.getString("AUTH_DATA"), session.getClient());
          } catch (JCO.Exception e) {
            throw new JCO.AbapException("TICKET_INVALID", e.getMessage());
          }
        }
        AbapSystem.User u = user(session, userid);
        int state;
        // As in SUSR_LOGIN_CHECK_RFC, the user's validity dates GLTGV and GLTGB are not checked in
        // this stub, where a real ABAP system refuses a logon outside them.
        synchronized (system) {
          if (ticket && u != null) {
            if (u.locked) {
              throw new JCO.AbapException("USER_LOCKED", "User " + u.name + " is locked");
            }
            f.getExportParameterList().setValue(u.name, "USER_ID");
            return;
          }
          if (u == null) {
            throw new JCO.AbapException("USER_OR_PASSWORD_INCORRECT", "Name or password is incorrect");
          }
          if (u.password == null) {
            throw new JCO.AbapException("USER_HAS_NO_PASSWORD", "User " + u.name + " has no password");
          }
          if (!u.password.equals(imports.getString("PASSWORD"))) {
            throw new JCO.AbapException("USER_OR_PASSWORD_INCORRECT", "Name or password is incorrect");
          }
          if (u.locked) {
            throw new JCO.AbapException("USER_LOCKED", "User " + u.name + " is locked");
          }
          state = Boolean.TRUE.equals(data(session, u.name).get("INITIAL_PASSWORD")) ? 1 : 0;
        }
        JCO.ParameterList exports = f.getExportParameterList();
        exports.setValue(state, "PWDSTATE");
        exports.setValue(u.name, "USER_ID");
        // a password logon gets a logon ticket of this system (used when the caller creates tickets)
        exports.setValue(system.issueTicket(session.getClient(), u.name), "TICKET");
      }
    });
    system.addModule("SUSR_GENERATE_PASSWORD", new Module(() -> {
      JCO.ParameterList exports = new JCO.ParameterList();
      addChar(exports, "PASSWORD", 40);
      return new JCO.Function("SUSR_GENERATE_PASSWORD", null, exports, null);
    }) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuffer sb = new StringBuffer();
        java.security.SecureRandom random = new java.security.SecureRandom();
        for (int i = 0; i < 8; i++) {
          sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        sb.setCharAt(random.nextInt(4), (char) ('A' + random.nextInt(26)));
        sb.setCharAt(4 + random.nextInt(4), (char) ('2' + random.nextInt(8)));
        f.getExportParameterList().setValue(sb.toString(), "PASSWORD");
      }
    });
    system.addModule("PASSWORD_FORMAL_CHECK", new Module(() -> {
      JCO.ParameterList imports = new JCO.ParameterList();
      addStructure(imports, "PASSWORD", structure("BAPIPWD", new String[] {"BAPIPWD"}, 40));
      JCO.ParameterList exports = new JCO.ParameterList();
      exports.addInfo("RC", JCO.TYPE_INT, 4, -1, 0, null, null, 0, null, null);
      for (String e : new String[] {"MSGID", "MSGNO", "MSGV1", "MSGV2", "MSGV3", "MSGV4", "MSGTEXT"}) {
        addChar(exports, e, 220);
      }
      return new JCO.Function("PASSWORD_FORMAL_CHECK", imports, exports, null);
    }) {
      // the policy of this system: 6 to 40 characters with a letter and a digit
      public void execute(AbapSystem.Session session, JCO.Function f) {
        String pw = f.getImportParameterList().getStructure("PASSWORD").getString("BAPIPWD");
        JCO.ParameterList exports = f.getExportParameterList();
        String text = null;
        if (pw.length() < 6) {
          text = "Password is too short (minimum length 6)";
        } else if (!pw.matches(".*[A-Za-z].*") || !pw.matches(".*[0-9].*")) {
          text = "Password must contain at least one letter and one digit";
        }
        exports.setValue(text == null ? 0 : 4, "RC");
        if (text != null) {
          exports.setValue("00", "MSGID");
          exports.setValue("190", "MSGNO");
          exports.setValue(text, "MSGTEXT");
        }
      }
    });
    system.addModule("PRGN_J2EE_USER_GET_ROLENAMES", new Module(() -> roleInterface("PRGN_J2EE_USER_GET_ROLENAMES", true, false)) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        AbapSystem.User u = roleUser(session, f);
        if (u == null) {
          return;
        }
        JCO.Table agr = f.getTableParameterList().getTable("ET_AGR");
        // this system has no derived roles, so IF_REPLACE_DERIVED changes nothing
        for (String r : effectiveRoles(u).keySet()) {
          agr.appendRow();
          agr.setValue(r, "AGR_NAME");
        }
      }
    });
    system.addModule("PRGN_J2EE_GET_ROLES", new Module(() -> roleInterface("PRGN_J2EE_GET_ROLES", false, true)) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        // IF_LAISO is ignored in this stub: TEXT is the single text given to defineRole, whereas a
        // real ABAP system returns the role texts in the requested language.
        boolean j2eeOnly = "X".equals(f.getImportParameterList().getString("IF_J2EE_ONLY"));
        JCO.Table agr = f.getTableParameterList().getTable("ET_AGR");
        JCO.Table coll = f.getTableParameterList().getTable("ET_COLL_AGR");
        synchronized (UserModules.this) {
          for (Map.Entry<String, Object[]> e : roles.entrySet()) {
            if (j2eeOnly && !"X".equals(e.getValue()[1])) {
              continue;
            }
            roleRow(agr, e.getKey(), "");
            for (String c : (String[]) e.getValue()[2]) {
              coll.appendRow();
              coll.setValue(e.getKey(), "COLL_AGR");
              coll.setValue(c.toUpperCase(Locale.ENGLISH), "CHILD_AGR");
            }
          }
        }
      }
    });
    system.addModule("PRGN_J2EE_USER_GET_ROLES", new Module(() -> roleInterface("PRGN_J2EE_USER_GET_ROLES", true, true)) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        AbapSystem.User u = roleUser(session, f);
        if (u == null) {
          return;
        }
        // IF_LAISO is ignored here as well, so each role keeps its one defineRole text.
        boolean j2eeOnly = "X".equals(f.getImportParameterList().getString("IF_J2EE_ONLY"));
        JCO.Table agr = f.getTableParameterList().getTable("ET_AGR");
        JCO.Table coll = f.getTableParameterList().getTable("ET_COLL_AGR");
        Map<String, String> effective = effectiveRoles(u);
        synchronized (UserModules.this) {
          for (Map.Entry<String, String> e : effective.entrySet()) {
            Object[] def = roles.get(e.getKey());
            if (j2eeOnly && (def == null || !"X".equals(def[1]))) {
              continue;
            }
            roleRow(agr, e.getKey(), e.getValue() == null ? "" : "X");
            if (e.getValue() != null) {
              coll.appendRow();
              coll.setValue(e.getValue(), "COLL_AGR");
              coll.setValue(e.getKey(), "CHILD_AGR");
            }
          }
        }
      }
    });
    system.addModule("PRGN_J2EE_SET_ROLE_FLAG", new Module(() -> {
      JCO.ParameterList tables = new JCO.ParameterList();
      addTable(tables, "IT_AGR", structure("PRGN_S_AGR_FLAG", new String[] {"AGR_NAME", "FLAG_J2EE"}, 30));
      addTable(tables, "ET_RETURN", bapiret2());
      return new JCO.Function("PRGN_J2EE_SET_ROLE_FLAG", null, null, tables);
    }) {
      public void execute(AbapSystem.Session session, JCO.Function f) {
        JCO.Table agr = f.getTableParameterList().getTable("IT_AGR");
        JCO.Table ret = f.getTableParameterList().getTable("ET_RETURN");
        synchronized (UserModules.this) {
          for (int i = 0; i < agr.getNumRows(); i++) {
            agr.setRow(i);
            Object[] def = roles.get(agr.getString("AGR_NAME").trim());
            if (def == null) {
              ret.appendRow();
              set(ret, "E", "S#", "310", agr.getString("AGR_NAME"));
            } else {
              def[1] = "X".equals(agr.getString("FLAG_J2EE")) ? "X" : "";
            }
          }
        }
      }
    });
    system.addModule("PRGN_J2EE_CREATE_SERVICE_USER", new Module(() -> {
      JCO.ParameterList imports = new JCO.ParameterList();
      addChar(imports, "IF_ONLY_DEF_ADDRESS", 1);
      JCO.ParameterList tables = new JCO.ParameterList();
      addTable(tables, "ET_RETURN", bapiret2());
      return new JCO.Function("PRGN_J2EE_CREATE_SERVICE_USER", imports, null, tables);
    }) {
      // this system keeps no company addresses: the default address always exists
      public void execute(AbapSystem.Session session, JCO.Function f) {
      }
    });
    system.addModule("PRGN_GEN_PROFILES_FOR_ROLES", new Module(() -> {
      JCO.ParameterList imports = new JCO.ParameterList();
      addChar(imports, "IV_USERCOMPARE", 1);
      JCO.ParameterList tables = new JCO.ParameterList();
      addTable(tables, "IT_ROLES", structure("PRGN_S_AGR", new String[] {"AGR_NAME"}, 30));
      addTable(tables, "ET_RETURN", bapiret2());
      return new JCO.Function("PRGN_GEN_PROFILES_FOR_ROLES", imports, null, tables);
    }) {
      // roles carry no profiles here: generating them means checking that the roles exist
      public void execute(AbapSystem.Session session, JCO.Function f) {
        JCO.Table r = f.getTableParameterList().getTable("IT_ROLES");
        JCO.Table ret = f.getTableParameterList().getTable("ET_RETURN");
        synchronized (UserModules.this) {
          for (int i = 0; i < r.getNumRows(); i++) {
            r.setRow(i);
            if (!roles.containsKey(r.getString("AGR_NAME").trim().toUpperCase(Locale.ENGLISH))) {
              ret.appendRow();
              set(ret, "E", "S#", "310", r.getString("AGR_NAME"));
            }
          }
        }
      }
    });
  }

  private static JCO.Function logonDataInterface() {
    JCO.ParameterList imports = new JCO.ParameterList();
    for (String i : new String[] {"AUTH_METHOD", "USERID", "PASSWORD", "ALIASNAME", "AUTH_DATA", "EXTID_TYPE", "LANGUAGE"}) {
      addChar(imports, i, i.equals("AUTH_DATA") ? 4096 : 40);
    }
    imports.addInfo("USE_NEW_EXCEPTION", JCO.TYPE_INT1, 1, -1, 0, null, null, 0, null, null);
    JCO.ParameterList exports = new JCO.ParameterList();
    exports.addInfo("PWDSTATE", JCO.TYPE_INT, 4, -1, 0, null, null, 0, null, null);
    addChar(exports, "USER_ID", 12);
    addChar(exports, "TICKET", 4096);
    return new JCO.Function("SUSR_CHECK_LOGON_DATA", imports, exports, null);
  }

  private static JCO.Function roleInterface(String name, boolean user, boolean texts) {
    JCO.ParameterList imports = new JCO.ParameterList();
    if (user) {
      addChar(imports, "IF_UNAME", 12);
    }
    if (texts) {
      addChar(imports, "IF_LAISO", 2);
      addChar(imports, "IF_J2EE_ONLY", 1);
    }
    addChar(imports, "IF_REPLACE_DERIVED", 1);
    JCO.ParameterList tables = new JCO.ParameterList();
    addTable(tables, "ET_AGR", structure("PRGN_S_AGR_J2EE", texts ? new String[] {"AGR_NAME", "TEXT", "FLAG_J2EE",
        "FLAG_VIA_COLL"} : new String[] {"AGR_NAME"}, 80));
    if (texts) {
      addTable(tables, "ET_COLL_AGR", structure("PRGN_S_COLL_AGR", new String[] {"COLL_AGR", "CHILD_AGR"}, 30));
    }
    addTable(tables, "ET_RETURN", bapiret2());
    return new JCO.Function(name, imports, null, tables);
  }

  /** The user of IF_UNAME; null (with a message in ET_RETURN) if there is none. */
  private AbapSystem.User roleUser(AbapSystem.Session session, JCO.Function f) {
    String name = f.getImportParameterList().getString("IF_UNAME");
    AbapSystem.User u = user(session, name);
    if (u == null) {
      message(f.getTableParameterList().getTable("ET_RETURN"), "E", "124", name);
    }
    return u;
  }

  /**
   * The roles a user has, by name: assigned ones (value null) and the children of assigned
   * composite roles (value: the composite).
   */
  private Map<String, String> effectiveRoles(AbapSystem.User u) {
    Set<String> assigned;
    synchronized (system) {
      assigned = new TreeSet<String>(u.roles);
    }
    Map<String, String> result = new TreeMap<String, String>();
    synchronized (this) {
      for (String r : assigned) {
        String[] children = roles.containsKey(r) ? (String[]) roles.get(r)[2] : new String[0];
        result.put(r, null);
        for (String c : children) {
          if (!result.containsKey(c.toUpperCase(Locale.ENGLISH))) {
            result.put(c.toUpperCase(Locale.ENGLISH), r);
          }
        }
      }
    }
    return result;
  }

  private void roleRow(JCO.Table agr, String role, String viaComposite) {
    Object[] def = roles.get(role);
    agr.appendRow();
    agr.setValue(role, "AGR_NAME");
    agr.setValue(def == null ? "" : (String) def[0], "TEXT");
    agr.setValue(def == null ? "" : (String) def[1], "FLAG_J2EE");
    agr.setValue(viaComposite, "FLAG_VIA_COLL");
  }

  private static JCO.Function detailInterface() {
    JCO.ParameterList imports = new JCO.ParameterList();
    addChar(imports, "USERNAME", 12);
    JCO.ParameterList exports = new JCO.ParameterList();
    addStructure(exports, "ADDRESS", structure("BAPIADDR3", ADDRESS_FIELDS, 40));
    addStructure(exports, "LOGONDATA", structure("BAPILOGOND", LOGONDATA_FIELDS, 10));
    addStructure(exports, "COMPANY", structure("BAPIUSCOMP", new String[] {"COMPANY"}, 42));
    addStructure(exports, "REF_USER", structure("BAPIREFUS", new String[] {"REF_USER"}, 12));
    JCO.ParameterList tables = new JCO.ParameterList();
    addTable(tables, "RETURN", bapiret2());
    addTable(tables, "ACTIVITYGROUPS", structure("BAPIAGR", new String[] {"AGR_NAME", "FROM_DAT", "TO_DAT", "AGR_TEXT"}, 30));
    return new JCO.Function("BAPI_USER_GET_DETAIL", imports, exports, tables);
  }

  /** BNAME, PASSWORD; USE_NEW_EXCEPTION asks for the distinct lock and validity exceptions, which this system always raises. */
  private static JCO.Function loginCheckInterface() {
    JCO.Function f = plain("SUSR_LOGIN_CHECK_RFC", new String[] {"BNAME", "PASSWORD"}, null);
    f.getImportParameterList().addInfo("USE_NEW_EXCEPTION", JCO.TYPE_INT1, 1, -1, 0, null, null, 0, null, null);
    return f;
  }

  private static JCO.Function getlistInterface() {
    JCO.ParameterList imports = new JCO.ParameterList();
    imports.addInfo("MAX_ROWS", JCO.TYPE_INT, 4, -1, 0, null, null, 0, null, null);
    JCO.ParameterList exports = new JCO.ParameterList();
    exports.addInfo("ROWS", JCO.TYPE_INT, 4, -1, 0, null, null, 0, null, null);
    String[] condition = {"PARAMETER", "FIELD", "SIGN", "OPTION", "LOW", "HIGH"};
    JCO.ParameterList tables = new JCO.ParameterList();
    addTable(tables, "SELECTION_RANGE", structure("BAPIUSSRGE", condition, 241));
    addTable(tables, "SELECTION_EXP", structure("BAPIUSSEXP", new String[] {"LOGOP", "ARITY", "PARAMETER", "FIELD", "SIGN", "OPTION", "LOW", "HIGH"}, 241));
    addTable(tables, "USERLIST", structure("BAPIUSNAME", new String[] {"USERNAME"}, 12));
    addTable(tables, "RETURN", bapiret2());
    return new JCO.Function("BAPI_USER_GETLIST", imports, exports, tables);
  }

  private static JCO.Function actgroupsInterface() {
    JCO.ParameterList imports = new JCO.ParameterList();
    addChar(imports, "USERNAME", 12);
    JCO.ParameterList tables = new JCO.ParameterList();
    addTable(tables, "ACTIVITYGROUPS", structure("BAPIAGR", new String[] {"AGR_NAME", "FROM_DAT", "TO_DAT", "AGR_TEXT"}, 30));
    addTable(tables, "RETURN", bapiret2());
    return new JCO.Function("BAPI_USER_ACTGROUPS_ASSIGN", imports, null, tables);
  }

  // ---------------------------------------------------------------- helpers

  private AbapSystem.User user(AbapSystem.Session session, String name) {
    return system.getUser(session.getClient(), name == null ? null : name.trim());
  }

  private Map<String, Object> data(AbapSystem.Session session, String name) {
    String key = session.getClient() + "/" + name.toUpperCase(Locale.ENGLISH);
    synchronized (data) {
      Map<String, Object> d = data.get(key);
      if (d == null) {
        d = new HashMap<String, Object>();
        data.put(key, d);
      }
      return d;
    }
  }

  private static void touch(Map<String, Object> d) {
    d.put("MODIFIED", new Date());
  }

  /**
   * LOGONDATA-LTIME as the callers set it (when changed, flagged in LOGONDATAX): 000000 leaves the
   * password initial (to be changed at the next logon), another value makes it productive.
   */
  private static void passwordChange(Map<String, Object> d, JCO.Structure logondata, JCO.Structure x) {
    String ltime = logondata.getString("LTIME").trim();
    if (x == null ? ltime.length() > 0 : "X".equals(x.getString("LTIME"))) {
      if ("000000".equals(ltime)) {
        d.put("INITIAL_PASSWORD", Boolean.TRUE);
      } else {
        d.remove("INITIAL_PASSWORD");
      }
    }
  }

  /** Takes the fields of a structure; with a change structure only the fields flagged "X" there. */
  private static void copyIn(Map<String, Object> d, JCO.Structure s, JCO.Structure x, String prefix) {
    for (int i = 0; i < s.getFieldCount(); i++) {
      String f = s.getName(i);
      if (x == null ? s.getValue(i) != null : "X".equals(x.getString(f))) {
        d.put(prefix + f, s.getValue(i));
      }
    }
  }

  private static void copyOut(Map<String, Object> d, JCO.Structure s, String prefix) {
    for (int i = 0; i < s.getFieldCount(); i++) {
      Object v = d.get(prefix + s.getName(i));
      if (v != null) {
        s.setValue(v, i);
      }
    }
  }

  /** Texts of the messages the modules return, by class/number; '&' stands for the variable. */
  private static final Map<String, String> TEXTS = new HashMap<String, String>();
  static {
    TEXTS.put("01/039", "User & changed");
    TEXTS.put("01/040", "User & deleted");
    TEXTS.put("01/046", "Role assignment of user & changed");
    TEXTS.put("01/048", "User & locked");
    TEXTS.put("01/049", "User & unlocked");
    TEXTS.put("01/055", "User name & is not valid");
    TEXTS.put("01/088", "User & exists");
    TEXTS.put("01/102", "User & created");
    TEXTS.put("01/124", "User & does not exist");
    TEXTS.put("01/224", "User & already exists");
    TEXTS.put("S#/310", "Role & does not exist");
  }

  private static String text(String id, String number, String v1) {
    String t = TEXTS.get(id + "/" + number);
    return t == null ? null : t.replace("&", v1 == null ? "" : v1.trim());
  }

  private static void set(JCO.Record r, String type, String id, String number, String v1) {
    r.setValue(type, "TYPE");
    r.setValue(id, "ID");
    r.setValue(number, "NUMBER");
    r.setValue(v1, "MESSAGE_V1");
    r.setValue(text(id, number, v1), "MESSAGE");
  }

  private static void message(JCO.Table ret, String type, String number, String v1) {
    ret.appendRow();
    set(ret, type, "01", number, v1);
  }
}
