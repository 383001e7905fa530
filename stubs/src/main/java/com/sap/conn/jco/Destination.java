// Stand-in for the ABAP connector, version 3 API (com.sap.conn.jco): called members only, handing on to the com.sap.mw.jco stand-in.
package com.sap.conn.jco;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import java.util.Properties;

/**
 * A destination over a pool of com.sap.mw.jco clients (jco.destination.peak_limit connections,
 * default 10). Between JCoContext.begin and end a thread keeps its client.
 */
class Destination implements JCoDestination {

  private final String name;
  private final String poolName;
  private final ThreadLocal<JCO.Client> context = new ThreadLocal<JCO.Client>();

  Destination(String name, Properties properties) {
    this.name = name;
    this.poolName = "jco3:" + name + ":" + System.identityHashCode(this);
    int peak = Integer.parseInt(properties.getProperty("jco.destination.peak_limit", "10"));
    JCO.getClientPoolManager().addClientPool(poolName, peak, properties);
  }

  public String getDestinationName() {
    return name;
  }

  void begin() {
    if (context.get() == null) {
      context.set(JCO.getClient(poolName));
    }
  }

  void end() throws JCoException {
    JCO.Client c = context.get();
    context.remove();
    if (c != null) {
      JCO.releaseClient(c);
    }
  }

  /** Runs work on the thread's context client, or on a pooled client for this call only. */
  <T> T call(Work<T> work) throws JCoException {
    JCO.Client c = context.get();
    boolean own = c == null;
    try {
      if (own) {
        c = JCO.getClient(poolName);
      }
      return work.run(c);
    } catch (JCO.Exception e) {
      throw JCoException.of(e);
    } finally {
      if (own && c != null) {
        JCO.releaseClient(c);
      }
    }
  }

  interface Work<T> {
    T run(JCO.Client client);
  }

  public JCoRepository getRepository() {
    return new JCoRepository() {
      public JCoFunctionTemplate getFunctionTemplate(final String functionName) throws JCoException {
        final IFunctionTemplate t = call(c -> JCO.createRepository(name, c).getFunctionTemplate(functionName));
        if (t == null) {
          return null;
        }
        return new JCoFunctionTemplate() {
          public String getName() {
            return t.getName();
          }

          public JCoFunction getFunction() {
            return new Function(t.getFunction());
          }
        };
      }
    };
  }

  public JCoAttributes getAttributes() throws JCoException {
    final JCO.Attributes a = call(c -> c.getAttributes());
    return new JCoAttributes() {
      public String getClient() {
        return a.getClient();
      }

      public String getSystemID() {
        return a.getSystemID();
      }

      public String getUser() {
        return a.getUser();
      }

      public String getPartnerHost() {
        return a.getPartnerHost();
      }

      public String getPartnerRelease() {
        // Always empty in this stub, whereas JCo 3 returns the release of the partner ABAP system.
        return "";
      }

      public String toString() {
        return "system " + a.getSystemID() + ", client " + a.getClient() + ", user " + a.getUser();
      }
    };
  }

  public String toString() {
    return "JCoDestination " + name;
  }

  /** A function over a com.sap.mw.jco function. */
  static class Function implements JCoFunction {

    private final JCO.Function function;

    Function(JCO.Function function) {
      this.function = function;
    }

    public String getName() {
      return function.getName();
    }

    public JCoParameterList getImportParameterList() {
      return Record.list(function.getImportParameterList());
    }

    public JCoParameterList getExportParameterList() {
      return Record.list(function.getExportParameterList());
    }

    public JCoParameterList getTableParameterList() {
      return Record.list(function.getTableParameterList());
    }

    public String toXML() {
      StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<").append(function.getName()).append(">");
      xml(sb, "INPUT", function.getImportParameterList());
      xml(sb, "OUTPUT", function.getExportParameterList());
      xml(sb, "TABLES", function.getTableParameterList());
      return sb.append("</").append(function.getName()).append(">").toString();
    }

    private static void xml(StringBuffer sb, String tag, JCO.Record record) {
      if (record == null || record.getFieldCount() == 0) {
        return;
      }
      sb.append('<').append(tag).append('>');
      fields(sb, record);
      sb.append("</").append(tag).append('>');
    }

    private static void fields(StringBuffer sb, JCO.Record record) {
      for (int i = 0; i < record.getFieldCount(); i++) {
        String name = record.getName(i);
        sb.append('<').append(name).append('>');
        Object v = record.getValue(i);
        if (v instanceof JCO.Table) {
          JCO.Table t = (JCO.Table) v;
          for (int r = 0; r < t.getNumRows(); r++) {
            t.setRow(r);
            sb.append("<item>");
            fields(sb, t);
            sb.append("</item>");
          }
        } else if (v instanceof JCO.Record) {
          fields(sb, (JCO.Record) v);
        } else {
          sb.append(escape(record.getString(i)));
        }
        sb.append("</").append(name).append('>');
      }
    }

    private static String escape(String s) {
      return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public void execute(JCoDestination destination) throws JCoException {
      ((Destination) destination).call(c -> {
        c.execute(function);
        return null;
      });
    }
  }
}
