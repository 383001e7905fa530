// Stand-in for a virus scan server: the RFC server program registered at an ABAP gateway that 003's
// VirusScanServer and ServerInstance call over the connector (com.sap.mw.jco). A service of the server
// start that registers one in-process stand-in (com.sap.mw.jco.AbapSystem) per setting, running the
// VSCAN_RFC_* function modules; written from the calls of those two classes.
package standin.abap;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;
import com.sap.mw.jco.AbapSystem;
import com.sap.mw.jco.JCO;
import com.sap.security.core.server.vsi.api.Virus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Settings (service properties):
 * <pre>
 * program.PROGRAM=GWHOST:GWSERV   a virus scan server registered at the gateway GWHOST, service
 *                                 GWSERV under the program ID PROGRAM (the name of the VSI provider,
 *                                 which is also its RFC destination's name)
 * </pre>
 * It scans for real, like the native scan stand-in: the EICAR anti-virus test string anywhere in
 * the bytes or the file is an infection (rc -2; -5 when cleaning, it is not repairable); a larger
 * object than SCANLIMIT bytes (0: no limit) is not scanned (rc 14); other objects are clean (rc 0).
 */
public class VirusScanServerFrame implements ApplicationServiceFrame {

  private static final String EICAR = new String(Virus.EICAR, StandardCharsets.ISO_8859_1);
  private static final String DATE_PATTERN = "EEE MMM dd HH:mm:ss yyyy";
  private static final String VERSION = "1.0";

  private final List<AbapSystem> servers = new ArrayList<AbapSystem>();

  public void start(ApplicationServiceContext context) throws ServiceException {
    Properties p = context.getServiceState().getProperties();
    for (String key : p.stringPropertyNames()) {
      if (key.startsWith("program.")) {
        String gateway = p.getProperty(key).trim();
        int colon = gateway.lastIndexOf(':');
        if (colon < 0) {
          throw new ServiceException(new IllegalArgumentException(key + " must be GWHOST:GWSERV, not " + gateway));
        }
        servers.add(start(key.substring("program.".length()), gateway.substring(0, colon), gateway.substring(colon + 1)));
      }
    }
  }

  public void stop() {
    for (AbapSystem server : servers) {
      server.unregister();
    }
    servers.clear();
  }

  /** Registers a virus scan server under program at the gateway gwhost:gwserv. */
  public static AbapSystem start(String program, String gwhost, String gwserv) {
    AbapSystem server = new AbapSystem("VSC", gwhost);
    install(server);
    server.registerServer(gwhost, gwserv, program);
    return server;
  }

  /** The VSCAN_RFC_* modules of one server: its parameters, trace level and start time. */
  static void install(AbapSystem server) {
    final Date started = new Date();
    final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
    parameters.put("SCANLIMIT", new String[] {"SIZE_T", "0"});
    final int[] traceLevel = {0};

    server.addModule("VSCAN_RFC_LOAD", new Module() {
      public void execute(AbapSystem.Session session, JCO.Function function) {
        put(function.getExportParameterList(), "EF_LOAD", Integer.valueOf(0));
        put(function.getExportParameterList(), "EF_NOT_AVAILABLE", " ");
      }
    });
    server.addModule("VSCAN_RFC_GET_VSA_INFO", new Module() {
      public void execute(AbapSystem.Session session, JCO.Function function) {
        JCO.Structure vsa = function.getExportParameterList().getStructure("ES_VSA_INFO");
        put(vsa, "VENDOR_INFO", "VSI stand-in: EICAR test string");
        put(vsa, "ADAPTER_NAME", "VSI stand-in");
        put(vsa, "VSA_VERSION", VERSION);
        put(vsa, "VSA_ID", "STANDIN");
        put(vsa, "VSA_THREADMODEL", "FREE");
        JCO.Structure info = function.getExportParameterList().getStructure("ES_SERVER_INFO");
        put(info, "VERSION", VERSION);
        put(info, "VERSION_TEXT", "Virus scan server stand-in " + VERSION);
        put(info, "STARTUP_DATE", new SimpleDateFormat(DATE_PATTERN, Locale.US).format(started));
        put(info, "TECH_INFO", "in-process, registered over the connector stand-in");
        put(info, "NW_VSI_VERSION", "2");
        put(info, "START_TIMESTAMP", new SimpleDateFormat("yyyyMMddHHmmss").format(started));
        JCO.Table table = function.getTableParameterList().getTable("ET_PARAMETER");
        synchronized (parameters) {
          for (Map.Entry<String, String[]> e : parameters.entrySet()) {
            table.appendRow();
            table.setValue(e.getKey(), 0);
            table.setValue(e.getValue()[0], 1);
            table.setValue(e.getValue()[1], 2);
          }
        }
      }
    });
    server.addModule("VSCAN_RFC_TRACE", new Module() {
      public void execute(AbapSystem.Session session, JCO.Function function) {
        traceLevel[0] = function.getImportParameterList().getInt("TRACELEVEL");
      }
    });
    server.addModule("VSCAN_RFC_INIT", new Module() {
      public void execute(AbapSystem.Session session, JCO.Function function) {
        JCO.Table table = function.getTableParameterList().getTable("IT_INIT_PARAM");
        synchronized (parameters) {
          for (int i = 0; i < table.getNumRows(); i++) {
            table.setRow(i);
            parameters.put(table.getString(0), new String[] {table.getString(1), table.getString(2)});
          }
        }
      }
    });
    server.addModule("VSCAN_RFC_GET_ENGINE_INFO", new Module() {
      public void execute(AbapSystem.Session session, JCO.Function function) {
        String date = new SimpleDateFormat(DATE_PATTERN, Locale.US).format(started);
        JCO.Structure engine = function.getExportParameterList().getStructure("ES_ENGINE_INFO");
        put(engine, "VERSION", VERSION);
        put(engine, "VERSION_STRING", VERSION + " (EICAR signature)");
        put(engine, "ENGINE_DATE", date);
        put(engine, "KNOWN_VIRUSES", "1");
        JCO.Table drivers = function.getTableParameterList().getTable("ET_DRIVER_INFO");
        drivers.appendRow();
        put(drivers, "VERSION", VERSION);
        put(drivers, "DRIVER_NAME", "signature (EICAR test string)");
        put(drivers, "DRIVER_DATE", date);
        put(drivers, "KNOWN_VIRUSES", "1");
      }
    });
    Scan scan = new Scan(parameters);
    server.addModule("VSCAN_RFC_SCAN_BYTES", scan);
    server.addModule("VSCAN_RFC_CLEAN_BYTES", scan);
    server.addModule("VSCAN_RFC_SCAN_FILE", scan);
    server.addModule("VSCAN_RFC_CLEAN_FILE", scan);
  }

  /** Sets the field if the caller's record has it. */
  static void put(JCO.Record record, String field, Object value) {
    if (record != null && record.indexOf(field) >= 0) {
      record.setValue(value, field);
    }
  }

  private abstract static class Module implements AbapSystem.FunctionModule {
    public JCO.Function template() {
      return new JCO.Function(getClass().getName());
    }
  }

  /** SCAN_BYTES (IF_DATA), CLEAN_BYTES (CF_DATA), SCAN_FILE and CLEAN_FILE (IF_FILE). */
  private static class Scan extends Module {

    private final Map<String, String[]> parameters;

    Scan(Map<String, String[]> parameters) {
      this.parameters = parameters;
    }

    public void execute(AbapSystem.Session session, JCO.Function function) {
      String name = function.getName();
      boolean clean = name.startsWith("VSCAN_RFC_CLEAN");
      JCO.ParameterList in = function.getImportParameterList();
      JCO.ParameterList tables = function.getTableParameterList();
      String object;
      byte[] data;
      if (name.endsWith("_FILE")) {
        object = in.getString("IF_FILE");
        try {
          data = Files.readAllBytes(Paths.get(object));
        } catch (IOException | RuntimeException e) {
          error(tables, 11, object + " is no readable file", object);
          put(function.getExportParameterList(), "EF_SCANRC", Integer.valueOf(11));
          return;
        }
      } else {
        object = in.getString("IF_JOB_ID");
        data = in.getByteArray(clean ? "CF_DATA" : "IF_DATA");
      }
      long limit = limit(tables);
      int rc = 0;
      if (limit > 0 && data.length > limit) {
        error(tables, 14, "object of " + data.length + " bytes is larger than SCANLIMIT " + limit, object);
        rc = 14;
      } else {
        int hit = new String(data, StandardCharsets.ISO_8859_1).indexOf(EICAR);
        if (hit >= 0) {
          JCO.Table infections = tables.getTable("ET_INFECTIONS");
          infections.appendRow();
          put(infections, "VIRUS_ID", "1");
          put(infections, "VIRUS_NAME", "EICAR-Test-File");
          put(infections, "OBJECT_NAME", object);
          // nothing found is repairable here: a requested cleaning fails
          rc = clean ? -5 : -2;
        }
      }
      put(function.getExportParameterList(), "EF_SCANRC", Integer.valueOf(rc));
    }

    /** SCANLIMIT of the call's parameters, else of the server's. */
    private long limit(JCO.ParameterList tables) {
      String value;
      synchronized (parameters) {
        value = parameters.get("SCANLIMIT")[1];
      }
      if (tables.indexOf("IT_SCAN_PARAM") >= 0) {
        JCO.Table call = tables.getTable("IT_SCAN_PARAM");
        for (int i = 0; i < call.getNumRows(); i++) {
          call.setRow(i);
          if ("SCANLIMIT".equalsIgnoreCase(call.getString(0))) {
            value = call.getString(2);
          }
        }
      }
      try {
        return Long.parseLong(value.trim());
      } catch (NumberFormatException e) {
        return 0;
      }
    }

    private static void error(JCO.ParameterList tables, int rc, String text, String object) {
      JCO.Table errors = tables.getTable("ET_SCANERROR");
      errors.appendRow();
      put(errors, "ERROR_RC", String.valueOf(rc));
      put(errors, "ERROR_TEXT", text);
      put(errors, "OBJECT_NAME", object);
    }
  }
}
