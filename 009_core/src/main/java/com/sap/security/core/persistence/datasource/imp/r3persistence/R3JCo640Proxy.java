package com.sap.security.core.persistence.datasource.imp.r3persistence;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/** R3JCoProxy implementation backed by a JCo client connection pool.
  *
  */
public class R3JCo640Proxy extends R3JCoProxy
  {
    private static final IUMTrace _aTrace = InternalUMFactory.getTrace(R3JCo640Proxy.class.getName());

    private static final int DEFAULT_POOL_SIZE = 5;
    /**
     * Default wait is in milliseconds; "poolmaxwait" is read in the same unit.
     */
    private static final long DEFAULT_WAIT_TIME = 10000; // 10 seconds

    /** Incremented with each constructor call.
      * Used with the name of the class and the current time (System.currentTimeMillis())
      * to generate a pool name which is unique within a single Java VM.
      */
    private static int _poolCounter = 0;

    /** A unique identifying name of the pool.
      */
    private String _poolName;

    /** Pool size for the JCo client side connection pool.
        Read from the property "poolmaxsize".
        @see #_maxwait
      */
    private int _poolSize;

    /** Maximum time in milliseconds to wait for a pool connection.
        Read from the property "poolmaxwait".
        Default value: DEFAULT_WAIT_TIME
      */
    private long _maxwait;

    /** A Properties instance with the connection data for JCo.
     *  Built in the constructor from the known JCo keys of the given properties.
     */
    private final Properties _pJCo;

    /** References to the Client implementation object kept for bookkeeping.
      */
    private Set/*of Client640*/ _clients;

    /** References to the Repository implementation objects kept for bookkeeping.
      */
    private Repository640 _repository;

    /** For debugging help: time when this class was created
      */
    private volatile long _classCreationTime;

    /** We use the following fields to keep track how often our calls to
      * JCO.getClient() and JCO.releaseClient() completed successfully,
      * threw an exception or returned null (in getClient()).
      * RuntimeExceptions from JCO.releaseClient() are caught there.
      */
    private volatile int _jcoClientGetSuccess = 0;
    private volatile int _jcoClientGetException = 0;

    /** Number of times, JCO.getClient() has thrown a JCO.Exception with group 106
      * (= pool exhausted).
      * Incremented in Client640.fetchClient().
      */
    private volatile int _jcoClientGetResourceException = 0;

    private volatile int _jcoClientGetNull = 0;
    private volatile int _jcoClientReleaseSuccess = 0;
    private volatile int _jcoClientReleaseException = 0;

    /** We use the following fields to keep track how many calls to
      * Function#execute() have finished successfully or thrown an ABAP or JCO exception.
      */
    private volatile int _functionCallsSuccess = 0;
    private volatile int _functionCallsABAPException = 0;
    private volatile int _functionCallsJCoException = 0;

    /** Lock object for the _jcoClientRelease...-counter fields.
      */
    private final Object _jcoStatAccess = new Object();


    /** Constructs an instance of this class using the given {@link Properties} instance
      * as source for JCo connection details.<br>
      * Recognized properties are: "poolmaxsize" and "poolmaxwait".<br>
      * All keys from the Properties instance that are known to be used by JCo (like "user" or "client")
      * will be added with the prefix "jco.client." to an internal Properties
      * instance, which contains all connection data and is used later to build a jco connection pool.
      * Automatically creates a unique name for the pool.
      * @param pParam The {@link Properties} instance
      * @throws R3JCoException if the connection pool could not be created
      */
    R3JCo640Proxy ( Properties pParam )
      throws R3JCoException
      {
        String sVal = pParam.getProperty( "poolmaxsize" );
        // A missing or empty value falls back to DEFAULT_POOL_SIZE, as does a value that does not
        // parse as an integer.
        if ( (sVal == null) || "".equals(sVal) )
          _poolSize = DEFAULT_POOL_SIZE;
        else
          try { _poolSize = Integer.parseInt(sVal); }
          catch ( Exception e )
            {
              _aTrace.logWarningT( "UME configuration parameter \"poolmaxsize\" is no integer. Using default value.", null );
              _poolSize = DEFAULT_POOL_SIZE;
            }

        sVal = pParam.getProperty( "poolmaxwait" );
        if ( (sVal == null) || "".equals(sVal) )
          _maxwait = DEFAULT_WAIT_TIME;
        else
          try { _maxwait = Long.parseLong(sVal); }
          catch ( Exception e )
            {
              _aTrace.logWarningT( "UME configuration parameter \"poolmaxwait\" is no integer. Using default value.", null );
              _maxwait = DEFAULT_WAIT_TIME;
            }

        _pJCo = new Properties();
        // Only keys from the fixed list below are copied, with the prefix "jco.client.". For
        // example "user" becomes "jco.client.user", and unknown keys such as "poolmaxsize" are not
        // passed to JCo.
        Iterator iKeys = pParam.keySet().iterator();
        while ( iKeys.hasNext() )
          {
            final String sKey = (String)iKeys.next();
            final String[] saKnownKeys = { "abap_debug", "ashost", "client", "group",
                                           "gwhost", "gwserv", "lang", "mshost", "msserv",
                                           "passwd", "r3name", "snc_lib", "snc_mode", "snc_myname",
                                           "snc_partnername", "snc_qop", "sysnr", "trace", "user" };
            for ( int ii=0; ii < saKnownKeys.length; ii++ )
              if ( sKey.equals(saKnownKeys[ii]) )
                {
                  // get() is used instead of getProperty(), so only values stored directly in
                  // pParam are copied, not those from its default Properties.
                  final String sPropVal = (String)pParam.get(sKey);
                  _pJCo.put("jco.client."+sKey, sPropVal);
                  break;
                }
          } // while

        // Create name of pool
        _poolCounter++;
        // The name joins the class name, the creation time and a per-VM counter, for example
        // "…R3JCo640Proxy_1000_3" for the third proxy. This keeps two proxies created in the same
        // millisecond from registering under the same pool name.
        _poolName = getClass().getName() + "_" +
                    System.currentTimeMillis() + "_" +
                    _poolCounter;


        _classCreationTime = System.currentTimeMillis();
        try
          {
            // The pool is registered under the unique name; the repository and every Client640
            // later reach it only through _poolName.
            JCO.addClientPool(_poolName, _poolSize, _pJCo);
            // The wait time applies to JCO.getClient() on this pool. When no connection frees up
            // within _maxwait ms, JCo reports exhaustion, which fetchClient() handles as group
            // 106.
            JCO.getClientPoolManager().getPool(_poolName).setMaxWaitTime(_maxwait);
          }
        catch ( JCO.Exception exc )
          { throw new R3JCoException640(exc); }

        // _clients is created after the pool. If pool creation throws, the constructor ends with
        // R3JCoException and no proxy exists.
        _clients = new HashSet(_poolSize);

        // The repository uses the same pool as the clients, which explains the one connection
        // noted in getPoolStatus().
        _repository = new Repository640( _poolName+"Repository", _poolName );
      } // R3JCo640Proxy(Properties)


    /** Returns the repository instance, which must be used together with
      * clients and functions belonging to this Proxy instance.
      */
    public Repository getRepository()
      { return _repository; }


    /** Creates a new Client object, registers it and returns it.
      * The JCo connection is fetched from the internal pool on first use of the Client.
      */
    public Client getClient()
      { Client640 c640 = new Client640();
        // Clients are tracked so getPoolStatus() can list the connections in use. The set is
        // shared across threads, hence the lock.
        synchronized ( _clients )
          { _clients.add(c640); }
        return c640;
      }


    /** Releases the given Client instance and returns its resources to the internal pool.
      */
    public void releaseClient ( Client client )
      {
        final String METHOD = "releaseClient()";

        if ( client == null )
          return;
        Client640 c640 = (Client640)client;
        // The flag is set before the handle is returned to the pool, so any later use of this
        // Client fails in fetchClient(). A second release call runs JCO.releaseClient() again on
        // the same handle, because __jcoclient is never cleared.
        c640.__released = true;
        // A Client that never executed anything holds no JCo handle, so only the bookkeeping entry
        // is removed.
        if ( c640.__jcoclient != null )
          {
            try
              {
                JCO.releaseClient(c640.__jcoclient);
                // The release counters are guarded by _jcoStatAccess, unlike the fetch and call
                // counters, which are plain volatile increments.
                synchronized ( _jcoStatAccess )
                  { _jcoClientReleaseSuccess++; }
              }
            catch ( RuntimeException exc )
              {
                synchronized ( _jcoStatAccess )
                  { _jcoClientReleaseException++; }
                _aTrace.errorT(METHOD,"Exception from JCO.releaseClient() caught",exc);
              }
          }
        // Removal happens even when JCO.releaseClient() threw, so the Client is no longer listed
        // in the pool status report.
        synchronized ( _clients )
          { _clients.remove(client); }
      } // releaseClient()


    /** Returns information for debugging about the current status of the pool
      * including the overall number of usage attempts.
      * Note that depending on the calling pattern the number of successful
      * calls to JCO.releaseClient() may be greater than that of successful
      * JCO.getClient()s, e.g. when the same Client is released more than once.
      */
    private String getPoolStatus()
      {
        StringBuffer buf = new StringBuffer();

        // General information about the pool
        buf.append( "Current status of JCO pool with ID \"" + _poolName + "\" for UME calls\n" );

        long currentTime = System.currentTimeMillis();
        buf.append( "  Proxy class created at " + new Date(_classCreationTime).toString() +
                    " (" + (currentTime-_classCreationTime) + " ms ago)\n" );
        buf.append( "  Poolsize : " + _poolSize + "\n" );
        buf.append( "  Wait time: " + _maxwait + " ms\n" );


        // List actual situation of connections
        int clientCounter = 0;
        Iterator clientIterator = _clients.iterator();
        while ( clientIterator.hasNext() )
          {
            Client640 client = (Client640)clientIterator.next();
            // Registered Clients that have not fetched a connection yet take no pool slot and are
            // left out of the listing and the count.
            if ( client.__jcoclient == null )
              continue;
            buf.append( "    Client proxy " + clientCounter + ": " );
            buf.append( "Fetched " + (currentTime-client.__clientFetchTime) +
                        " ms ago from thread \"" + client.__clientFetchThreadName + "\"\n" );
            if ( client.__calls.size() == 0 )
              buf.append( "      No function call yet\n" );
            else
              {
                Iterator callLineIterator = client.__calls.iterator();
                while ( callLineIterator.hasNext() )
                  {
                    CallLine call = (CallLine)callLineIterator.next();
                    buf.append( "      Backend function " + call.getFunctionName() +
                                ", started " + (currentTime-call.getCallStart()) + " ms ago, " );
                    // A call end of 0 means setCallEnd() was never reached, so the function is
                    // still running on that connection.
                    if ( call.getCallEnd() == 0 )
                      buf.append( "still active\n" );
                    else
                      {
                        // call has ended
                        String state;
                        if ( call.endWithABAPException() )
                          state = "JCoABAPException";
                        else
                         if ( call.endWithJCOException() )
                           state = "JCoException";
                         else
                           state = "Success";
                        buf.append( "ended after " + (call.getCallEnd()-call.getCallStart()) +
                                    " ms with result \"" + state + "\"\n" );
                      }
                  } // while call
              } // client has called
            clientCounter++;
          } // while client
        // Exactly one less than the pool size is explained by the JCo repository connection. For
        // example, with a pool size of 5 and 4 clients holding connections, the note is added.
        if ( (_poolSize-clientCounter) == 1 )
          buf.append( "  The difference of one between configured pool size (" +
                      _poolSize + ") and number of currently used " +
                      "connections (" + clientCounter + ") is due to the JCo " +
                      "internal repository connection and does not indicate an error\n" );


        buf.append("  Overall statistics since proxy creation\n");
        // The count already includes the current exhaustion, because fetchClient() increments it
        // before building this report.
        buf.append("    This is the " +_jcoClientGetResourceException+ ". occurrence of JCo pool exhaustion\n" );
        buf.append("    Calls to JCO.getClient()    : " + _jcoClientGetSuccess+ " have completed successfully (" +
                             _jcoClientGetException + " have thrown an exception different from pool exhaustion, " +
                             _jcoClientGetNull      + " have returned \"null\")\n" );
        buf.append("    Calls to JCO.releaseClient(): " + _jcoClientReleaseSuccess+" have completed successfully (" +
                             _jcoClientReleaseException+" have thrown an exception)\n" );

        buf.append("    Function calls\n" );
        buf.append("      Successful             : " + _functionCallsSuccess + "\n" );
        buf.append("      End with ABAP exception: " + _functionCallsABAPException+"\n" );
        // A failed fetch inside execute() is counted both here and in the getClient() counters, so
        // these numbers overlap.
        buf.append("      End with JCoException  : " + _functionCallsJCoException+" (includes previous pool exhaustion exceptions)\n" );

        return buf.toString();
      } // getPoolStatus()


    /** Returns a pretty printed String with all connection data.
      */
    public String getConnectionDataDescription(boolean showPassword)
      {
        StringBuffer sb = new StringBuffer();
        sb.append("JCo connection pool \""+_poolName+"\" with size "+_poolSize+". Connection data: ");
        Iterator it = _pJCo.keySet().iterator();
        while ( it.hasNext() )
          {
            String key = (String)it.next();
            String value;
            // Any key that contains "passwd", such as "jco.client.passwd", is masked unless
            // showPassword is true.
            if ( !showPassword && (key.indexOf("passwd")!=-1) )
              value = "********";
            else
              value = _pJCo.getProperty(key);
            sb.append(key+"="+value+" ");
          }
        return sb.toString();
      }

    //----------------------------------------------------------
    //---------------------- inner classes ---------------------
    //----------------------------------------------------------


    private static class R3ABAPException640 extends R3ABAPException
      {
        private JCO.AbapException _abapException;

        R3ABAPException640 ( JCO.AbapException abapException )
          { super(abapException);
            _abapException=abapException;
          }

        public String getKey()
          { return _abapException.getKey(); }

        public int getGroup()
          { final int jcoErrorGroup = _abapException.getGroup();
            // Only group 104 is passed through unchanged. Every other JCo group is reported as
            // 99999.
            switch ( jcoErrorGroup )
              { case 104:
                                    return 104;
                default:            return 99999;
              }
          }

        public String toString()
          { return _abapException.toString(); }
      } // of class R3ABAPException640


    private static class R3JCoException640 extends R3JCoException
      {
        private JCO.Exception _jcoException;

        R3JCoException640 ( JCO.Exception jcoException )
          { super(jcoException);
            _jcoException = jcoException;
          }

        public int getGroup()
          { final int jcoErrorGroup = _jcoException.getGroup();
            // Same mapping as in R3ABAPException640: 104 stays, and every other group becomes
            // 99999.
            switch ( jcoErrorGroup )
              { case 104:
                                    return 104;
                default:            return 99999;
              }
          }

        public String toString()
          { return _jcoException.toString(); }
      } // of class R3JCoException640


    private static class ParameterList640 implements ParameterList
      {
        private JCO.ParameterList _list;

        ParameterList640 ( JCO.ParameterList list )
          { _list = list; }

        public int getFieldCount()
          { return _list.getFieldCount(); }

        public String getString(String field)
          { return _list.getString(field); }


        public int getInt(String field)
          { return _list.getInt(field); }


        public byte[] getByteArray(java.lang.String field)
          { return _list.getByteArray(field); }


        public Structure getStructure ( String name )
          { JCO.Structure structure640 = _list.getStructure(name);
            // A null JCo structure is passed on as null instead of being wrapped.
            return ( structure640 != null ? new Structure640(structure640) : null );
          }


        public Table getTable(java.lang.String tableName)
          { JCO.Table table640 = _list.getTable(tableName);
            return ( table640 != null ? new Table640(table640) : null );
          }

        public boolean hasField(String field)
          { return _list.hasField(field); }

        public void setActive(boolean active, int index)
          { _list.setActive(active,index); }

        public void setActive(boolean active, java.lang.String field)
          { _list.setActive(active,field); }

        public void setValue(byte value, java.lang.String field)
          { _list.setValue(value,field); }

        public void setValue(int value, String field)
          { _list.setValue(value,field); }

        public void setValue(Object value, String field)
          { _list.setValue(value,field); }

        public String toString()
          { return _list.toString(); }

      } // of class ParameterList640


    private static class FunctionTemplate640 implements FunctionTemplate
      {
        private IFunctionTemplate _template;

        FunctionTemplate640 ( IFunctionTemplate template )
          { _template = template; }

        public Function getFunction()
          { JCO.Function function640 = _template.getFunction();
            // Every call returns a new Function640 around a new JCo function, so parameter values
            // are not shared between calls.
            return ( function640 != null ? new Function640(function640) : null );
          }

        public String toString ()
          { return _template.toString(); }

      } // of class FunctionTemplate640


    private static class Structure640 implements Structure
      {
        private JCO.Structure _structure;

        Structure640 ( JCO.Structure structure )
          { _structure = structure; }

        public String getString(String field)
          { return _structure.getString(field); }


        public int getInt(String field)
          { return _structure.getInt(field); }

        public byte[] getByteArray(java.lang.String field)
          { return _structure.getByteArray(field); }

        public Date getDate(java.lang.String field)
          { return _structure.getDate(field); }

        public void setValue(Object value, String field)
          { _structure.setValue(value,field); }

        public String toString()
          { return _structure.toString(); }

        public boolean hasField(String field)
          { return _structure.hasField(field); }

      } // of class Structure640


    private static class Table640 implements Table
      {
        private JCO.Table _table;

        Table640 ( JCO.Table table )
          { _table = table; }

        public int getNumRows()
          { return _table.getNumRows(); }

        public String getString(String field)
          { return _table.getString(field); }

        public void setRow(int row)
          { _table.setRow(row); }

        public void appendRow()
          { _table.appendRow(); }

        public void setValue(int value, String field)
          { _table.setValue(value,field); }

        public void setValue(String value, String field)
          { _table.setValue(value,field); }

        public int getInt(String field)
          { return _table.getInt(field); }

        public int getNumColumns()
          { return _table.getNumColumns(); }

        public Object getValue(int index)
          { return _table.getValue(index); }

        public Object getValue(String field)
          { return _table.getValue(field); }

        public boolean isEmpty()
          { return _table.isEmpty(); }

        public void setValue(Object value, int index)
          { _table.setValue(value,index); }

        public void setValue(Object value, String field)
          { _table.setValue(value,field); }

        public char getChar(String field)
          { return _table.getChar(field); }

        public Date getDate(String field)
          { return _table.getDate(field); }

        public void deleteRow()
          { _table.deleteRow(); }

        public String toString()
          { return _table.toString(); }

      } // class Table640


    private static class Attributes640 implements Attributes
      {
        private JCO.Attributes _attributes;

        Attributes640 ( JCO.Attributes attributes )
          { _attributes = attributes; }

        public String getClient()
          { return _attributes.getClient(); }

        public String getSystemID()
          { return _attributes.getSystemID(); }

        public String getUser()
          { return _attributes.getUser(); }

        public String getPartnerRelease()
          { return _attributes.getPartnerRelease(); }

        public String getPartnerHost()
          { return _attributes.getPartnerHost(); }

        public String toString()
          { return _attributes.toString(); }
      } // of class Attributes640


    /** Implements R3JCoProxy.Function on top of a JCO.Function.
      */
    private static class Function640 implements Function
      {
        private JCO.Function _function;

        Function640 ( JCO.Function function )
          {
            _function = function;
          }

        public String getName()
          { return _function.getName(); }

        public void writeHTML(StringWriter writer)
          throws IOException
          { _function.writeHTML(writer); }

        public ParameterList getExportParameterList()
          { JCO.ParameterList list640 = _function.getExportParameterList();
            // Each getter wraps the JCo list anew. A null list, for example a function without
            // export parameters, stays null.
            return ( list640 != null ? new ParameterList640(list640) : null );
          }


        public ParameterList getImportParameterList()
          { JCO.ParameterList list640 = _function.getImportParameterList();
            return ( list640 != null ? new ParameterList640(list640) : null );
          }

        public ParameterList getTableParameterList()
          { JCO.ParameterList list640 = _function.getTableParameterList();
            return ( list640 != null ? new ParameterList640(list640) : null );
          }

        public String toString ()
          { return _function.toString(); }

      } // class Function640


    /** Implements R3JCoProxy.Repository on top of a JCO.Repository.
      */
    private static class Repository640 implements Repository
      {
        private com.sap.mw.jco.JCO.Repository __repository;

        Repository640 ( String name, String poolName )
          {
            __repository = new JCO.Repository(name,poolName);
          }

        public FunctionTemplate getFunctionTemplate(String functionName)
          throws R3JCoException
          {
            try
              { IFunctionTemplate template640 = ((JCO.BasicRepository)__repository).getFunctionTemplate(functionName);
                return ( template640 != null ? new FunctionTemplate640(template640) : null );
              }
            catch(JCO.Exception exc)
              { throw new R3JCoException640(exc); }
          }

        public String toString()
          { return __repository.toString(); }

      }


    /** Implements R3JCoProxy.Client using a connection from the JCo pool of this proxy.
      */
    public class Client640 implements Client
      {
        private JCO.Client __jcoclient = null;

        /** Encapsulates the point of time (in system time milliseconds) when
          * JCO.getClient() was called successfully.
          */
        private long __clientFetchTime;

        /** Encapsulates the thread name when JCO.getClient() was called successfully.
          */
        private String __clientFetchThreadName;


        /** Set to true by R3JCo640Proxy.releaseClient().
          * Checked by fetchClient() to prevent re-use of a released Client.
          */
        private boolean __released = false;

        /** List with all calls to Function#execute().
          * Elements are of type CallLine.
          */
        private List/*CallLine*/ __calls = new LinkedList();


        /** Executes the given Proxy Function.
          * The given function can be setup with the use of {@link R3JCo640Proxy#getRepository()}
          * according to {@link com.sap.mw.jco.IFunctionTemplate}.
          * Any problems will be reflected by an {@link R3ABAPException}, if it
          * is a failure detected by function execution, or by an {@link R3JCoException}.
          */
        public void execute(Function func)
          throws R3ABAPException, R3JCoException
          {
            CallLine call = null;
            try
              {
                // fetchClient() runs before the CallLine is created. If fetching fails, call stays
                // null, so no CallLine is recorded, but the JCo failure still counts in
                // _functionCallsJCoException.
                fetchClient();

                // Keep track of call
                call = new CallLine(func.getName());
                __calls.add(call);

                // The cast means only Function640 instances, as built from this proxy's
                // repository, can be executed. Any other Function implementation throws
                // ClassCastException, which neither catch block handles.
                __jcoclient.execute(((Function640)func)._function);

                _functionCallsSuccess++;
                call.setCallEnd(false,false);
              }
            catch ( JCO.AbapException abapException )
              {
                _functionCallsABAPException++;
                // call is null when fetchClient() threw, since no CallLine exists for that
                // attempt.
                if ( call != null )
                  call.setCallEnd(true,false);
                throw new R3ABAPException640(abapException);
              }
            catch ( JCO.Exception jcoException )
              {
                _functionCallsJCoException++;
                if ( call != null )
                  call.setCallEnd(false,true);
                throw new R3JCoException640(jcoException);
              }
          } // execute(Function):void


        /** Returns the attributes of the connection, fetching the connection first if needed.
          */
        public Attributes getAttributes()
          throws R3JCoException
          {
            try
              { fetchClient();
                JCO.Attributes attributes = __jcoclient.getAttributes();
                return ( attributes != null ? new Attributes640(attributes) : null );
              }
            catch ( JCO.Exception exc )
              { throw new R3JCoException640(exc); }
          } // getAttributes() : Attributes


        /** Fetches a connection from JCO by calling JCO.getClient() on first use and
          * stores it internaly for later use with Functions.
          * If the pool is exhausted, the thrown JCO.Exception carries the current pool status.
          * @throws RuntimeException if proxy had already been released
          * @see R3JCo640Proxy#releaseClient(Client)
          */
        private void fetchClient()
          {
            final String METHOD = "fetchClient()";

            // A released Client must fail here before any JCo call. Otherwise it would quietly
            // fetch a fresh pooled connection that nothing would ever release.
            if ( __released )
              // R3JCo640Proxy.releaseClient() has already been called
              // on this client
              throw new RuntimeException(
                           "JCO Client-Proxy re-used although already released");

            // The connection is fetched lazily and only once per Client. Later calls reuse the
            // same pooled handle until releaseClient() is called.
            if ( __jcoclient != null )
              return;

            try
              {
                __jcoclient = JCO.getClient(_poolName);
                // A null handle is turned into a JCO.Exception with group 121, so the catch block
                // below counts it in _jcoClientGetNull and not in _jcoClientGetException.
                if ( __jcoclient == null )
                  throw new JCO.Exception(
                                121, "JCO_ERROR_NULL_HANDLE",
                                "R3JCo640Proxy got \"null\" from \"JCO.getClient(" +
                                _poolName + ")\"." +
                                " Currently known pool names in JCO are: \"" +
                                Arrays.asList(JCO.getClientPoolManager().getPoolNames()) + "\"" );
                // The fetch time and thread name are recorded only after a non-null handle is
                // returned; getPoolStatus() reads them only for clients whose __jcoclient is set.
                _jcoClientGetSuccess++;
                __clientFetchTime = System.currentTimeMillis();
                __clientFetchThreadName = Thread.currentThread().getName();
              }
            catch ( JCO.Exception exc )
              {
                // JCO.getClient() had problems due to the fact that the pool was exhausted (group 106)
                if ( exc.getGroup() == 106 )
                  {
                    _jcoClientGetResourceException++;
                    // getPoolStatus() walks _clients, so the report is built while holding the
                    // same lock that getClient() and releaseClient() take to add and remove
                    // entries.
                    synchronized ( _clients )
                      {
                        _aTrace.warningT( METHOD, "Caught original JCO.Exception with message \"" + exc.getMessage() + "\"", exc);
                        String poolStatus = getPoolStatus();
                        // The rethrown exception keeps the original group and key, so callers that
                        // test for group 106 still see pool exhaustion; only the message grows by
                        // the pool status report.
                        throw new JCO.Exception(exc.getGroup(), exc.getKey(), exc.getMessage()+"\n" + poolStatus);
                      }
                  }
                else
                  { // No Pool exhaustion; group 121 is the null handle case
                    // Group 121 can only come from the exception thrown just above for a null
                    // handle, so it is counted apart from other JCo failures and rethrown
                    // unchanged.
                    if ( exc.getGroup() == 121 )
                      {
                        _jcoClientGetNull++;
                        throw exc;
                      }
                    else
                      {
                        _jcoClientGetException++;
                        throw exc;
                      }
                  }
              } // catch exc
          } // fetchClient()

      } // of class Client640






    /** Encapsulates the data for one line of the trace / debugging output.
      * Each line represents a call to Client640#execute().
      */
    private static class CallLine
      {
        /** Name of the called function.
          */
        private String _functionName;

        /** Encapsulates the point of time (in system time milliseconds) when
          * Client640#execute() was called.
          */
        private long _callStart;

        /** Encapsulates the point of time (in system time milliseconds) when
          * Client640#execute() returned or threw an exception.
          * If this field does not know the time yet (no call to setCallEnd(boolean, boolean))
          * its value is 0.
          */
        private long _callEnd;


        /** @see #endWithABAPException()
          */
        private boolean _endWithABAPException = false;

        /** @see #endWithJCOException()
          */
        private boolean _endWithJCOException = false;


        /** Instantiates a new CallLine with
          * the name of the function that is just called and
          * the current system time in milliseconds as start time.
          */
        public CallLine ( String functionName )
          {
            _functionName = functionName;
            _callStart = System.currentTimeMillis();
          }


        public void setCallEnd ( boolean withABAPException, boolean withJCOException )
          {
            // The end time is taken when the call returns or throws. A call still in progress
            // keeps 0, which getPoolStatus() shows as "still active".
            _callEnd = System.currentTimeMillis();
            // Both flags stay false for a successful call; execute() sets at most one of them.
            if ( withABAPException )
              _endWithABAPException = true;
            if ( withJCOException )
              _endWithJCOException = true;
          }


        public String toString()
          { return "CallLine: Function " + _functionName +
                   ", Start "+ (_callStart!=0?new Date(_callStart).toString():"not set") +
                   ", End "  + (_callEnd  !=0?new Date(_callEnd  ).toString():"not set") +
                   ", EndWithABAPException=" + _endWithABAPException +
                   ", EndWithJCOException=" + _endWithJCOException;
          }


        /** If this CallLine is already marked with an end time (through a previous
          * call to setCallEnd(boolean, boolean)),
          * the returned value is the number of milliseconds when the call to the
          * JCO function returned or had thrown an exception. Otherwise
          * the value is 0.
          */
        public long getCallEnd()
          { return _callEnd; }


        /** Returns the number of milliseconds when this CallLine
          * was instantiated and therefore
          * just before the related call to the repository function started.
          */
        public long getCallStart()
          { return _callStart; }


        /** Returns the name of the called function.
          */
        public String getFunctionName()
          { return _functionName; }


        /** If this CallLine is marked with an end time (through a previous
          * call to setCallEnd(boolean, boolean)),
          * this method returns true, if the JCO call of the
          * function had ended with an ABAP exception.
          * If the CallLine does not know an end time yet,
          * the return value is undefined.
          */
        public boolean endWithABAPException()
          { return _endWithABAPException; }


        /** If this CallLine is marked with an end time (through a previous
          * call to setCallEnd(boolean, boolean)),
          * this method returns true, if the JCO call of the
          * function had ended with a JCO exception.
          * If the CallLine does not know an end time yet,
          * the return value is undefined.
          */
        public boolean endWithJCOException()
          { return _endWithJCOException; }


      } // of class CallLine

  }
