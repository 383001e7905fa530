/*
 * Wraps a JCo destination, resolved by name in the constructor, behind the proxy's wrapper
 * interfaces so callers never handle JCo types. Each client from getClient is registered in a
 * shared set. Its first execute or getAttributes opens a JCo context through fetchContext, and
 * releaseClient ends that context and unregisters it, after which the client is rejected.
 * Functions are reached from getRepository through a function template and are then filled and
 * read through the parameter list and table wrappers. Shared counters and per-client call
 * histories feed getPoolStatus, which is traced and appended to the exception when a call fails
 * with JCo group 106.
 */
package com.sap.security.core.persistence.datasource.imp.r3persistence;

import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 *  R3JCo700Proxy implements the R3JCoProxy on top of a JCo destination
 *   (obtained from JCoDestinationManager). For detailed proxy description see class R3JCoProxy.
 *
 * Context handling
 *   Enabled : JCoContext.begin() is called on first use of a client, JCoContext.end() on release.
 *
 * Retrieving information from a SAP backend system
 *   Provided by JCoDestination.getRepository().getFunctionTemplate().
 *
 * Statistics
 *   Proxy provides number of calls to "JCoContext.begin()" and "JCoContext.end()" as well
 *   as number of successful or unsuccessful function calls.
 *   On JCo pool exhaustion the pool status from client view is written to the trace and
 *   appended to the thrown exception.
 *
 * Support of JCo exceptions
 *   JCoException supported. AbapException supported.
 */
public class R3JCo700Proxy extends R3JCoProxy {

  // -------------------------------------------------------------------------------------------------------
  //      Status
  // -------------------------------------------------------------------------------------------------------

  // Destination used for all calls
  private final JCoDestination _destination;
  /**
   * Kept only to name the destination in the heading of the pool status report.
   */
  private final String _destinationName;

  // Protocol information
  private long _classCreationTime;
  /**
   * Statistics counters updated by fetchContext, releaseClient and execute, and read only by
   * getPoolStatus.
   */
  private int _contextBeginSuccess = 0;
  private int _contextBeginException = 0;
  private int _contextEndSuccess = 0;
  private int _contextEndException = 0;
  private int _functionCallsSuccess = 0;
  private int _functionCallsABAPException = 0;
  private int _functionCallsJCoException = 0;
  /**
   * Incremented only for group 106 failures in execute; those failures do not increment
   * _functionCallsJCoException.
   */
  private int _functionCallsJCoErrorResource = 0;

  // administrate all opened non-released clients
  private final Set _clients;
  
  // only constructor allowed
  R3JCo700Proxy(String jcoDestination) throws R3JCoException{
    try {
      // An unknown or unusable destination name surfaces as a JCoException, rewrapped so
      // construction fails with the proxy's own exception type.
      _destination = JCoDestinationManager.getDestination(jcoDestination);
      _destinationName = jcoDestination;
    } catch (JCoException exc) {
      throw new R3JCoException700(exc);
    }
    // Baseline for the "created at ... ms ago" line of the status report.
    _classCreationTime = System.currentTimeMillis();
  
    _clients = new HashSet();
  }

  // create Client
  public Client getClient() {
    // A new client holds no JCo context yet; registering it lets getPoolStatus see it once it is
    // used.
    Client700 client = new Client700();
    synchronized(_clients){
      _clients.add(client);
    }
    return client;
  }

  public void releaseClient(Client client) {
    // A null client is ignored, so releasing is harmless when getClient was never reached.
    if ( client == null ) return;
    // The client must have come from getClient of this proxy class; any other Client
    // implementation fails with a ClassCastException.
    Client700 client700 = (Client700) client;
    synchronized(_clients){      
      // Marked released before ending the context, so any later execute or getAttributes on it
      // throws in fetchContext.
      client700.__released = true;
      // Only a client whose JCoContext.begin() succeeded holds a context, so a client that was
      // never used skips JCoContext.end().
      if (client700.__contextBeginCalled){    
        try{
          JCoContext.end(_destination);
          _contextEndSuccess++;
        } catch (Exception exc){ 
          _contextEndException++;
          LOG.warningT("releaseClient()", "Exception from JCoContext.end() caught", exc);
        }
      }      
      _clients.remove(client); 
    }
  }

  /**
   * Returns Repository information. For more information see JCoDestination.
   * @throws R3JCoException
   */
  public Repository getRepository() throws R3JCoException {
    try {
      JCoRepository repository = _destination.getRepository();
      // A null repository from JCo is passed on as null rather than wrapped.
      return repository != null ? new Repository700(repository) : null;
    } catch (JCoException exc) {
      throw new R3JCoException700(exc);
    }
  }

  // determine tracing infos about current call activity
  private String getPoolStatus() {
    // Reads the shared client set and each client's call list; its only caller holds the _clients
    // lock, which getClient and releaseClient also take.
    StringBuffer buf = new StringBuffer();
    buf.append("Current status of RFC destination \"" + _destinationName + "\" for UME calls\n");
    
    // determine now
    long currentTime = System.currentTimeMillis();
    buf.append("  Proxy class created at "+(new Date(_classCreationTime)).toString()+" ("+(currentTime - _classCreationTime)+" ms ago)\n");
  
    int clientCounter = 0;
    
    Iterator clientIterator = _clients.iterator();
    while ( clientIterator.hasNext() ) {
      Client700 client = (Client700)clientIterator.next();
      // Clients without an open context are skipped and not numbered, so with three clients where
      // the second was never used, the report lists "Client proxy 0" and "Client proxy 1".
      if ( ! client.__contextBeginCalled ) continue;
      
      buf.append("    Client proxy "+clientCounter+": ");
      
      buf.append("JCoContext.begin() called "+(currentTime - client.__contextBeginTime)+" ms ago from thread \"" + client.__contextBeginThreadName + "\"\n");
      
      if ( client.__calls.size() != 0 ){
        Iterator callLineIterator = client.__calls.iterator();
        while (callLineIterator.hasNext() ) {
          CallLine call = (CallLine) callLineIterator.next();
          buf.append("      Backend function "+call.getFunction()+", started "+(currentTime - call.getCallStart())+" ms ago, ");
          // An end time of 0 means setCallEnd has not run yet, so the call is still executing; a
          // call left by an exception other than AbapException or JCoException also keeps 0 and
          // shows as still active.
          if ( call.getCallEnd() == 0 ) buf.append("still active\n");
          else {
            String state;
            // At most one flag is set per call by execute, so checking the ABAP flag first gives
            // the same result as checking either.
            if ( call.endWithABAPException() )state = "JCoABAPException";
            else if ( call.endWithJCOException() ) state = "JCoException";
            else state = "Success";
            buf.append("ended after "+ (call.getCallEnd() - call.getCallStart()) +" ms with result \""+state+"\"\n");
          }
        }
      } else buf.append("      No function call yet\n");

      clientCounter++;
    }

    buf.append("  Overall statistics since proxy creation\n");
    // The counter is already incremented for the current failure, so the first exhaustion reports
    // "1. occurrence".
    buf.append("    This is the "+_functionCallsJCoErrorResource+". occurrence of JCo pool exhaustion\n");
    buf.append("    Calls to JCoContext.begin(): "+_contextBeginSuccess+" have completed successfully ("+_contextBeginException+" have thrown an exception)\n");
    buf.append("    Calls to JCoContext.end()  : "+_contextEndSuccess+" have completed successfully ("+_contextEndException+" have thrown an exception)\n");
    buf.append("    Function calls\n");
    buf.append("      Successful             : "+ _functionCallsSuccess+"\n");
    buf.append("      End with ABAP exception: "+_functionCallsABAPException+"\n");
    buf.append("      End with JCoException  : "+_functionCallsJCoException+" (includes previous pool exhaustion exceptions)\n");
        
    return buf.toString();
  }

  // this method assumes, that this destination is an RFC-destination. Therefore no password used
  public String getConnectionDataDescription( boolean withPassword ) {
    // No password is ever included; the flag only adds a note to the destination description.
    return _destination.toString()+(withPassword ? ", Tracing connection password not possible for RFC-Destinations" : "");
  }

  // -------------------------------------------------------------------------------------------------------
  //     Wrapper classes
  // -------------------------------------------------------------------------------------------------------
  private class Client700 implements Client{
    
    // context administration
    private boolean __contextBeginCalled = false;
    /**
     * Recorded on the first successful begin and shown in the report as age and thread of the
     * context.
     */
    private long __contextBeginTime;
    private String __contextBeginThreadName;

    // released state
    private boolean __released = false;
    
    // Call history
    private List __calls = new LinkedList();

    // execute function
    public void execute(Function func) throws R3ABAPException, R3JCoException {
      // Used as the method name in trace entries.
      final String METHOD = "execute()";

      Function700 func700 = (Function700) func;
      CallLine call = null;
      
      try{
        // Opening the context first rejects released clients and ensures the call runs inside this
        // client's context; if the begin fails, no call line is recorded.
        fetchContext();
        call = new CallLine(func.getName());
        // The call line is added before executing, so a report built during the call shows it as
        // still active.
        __calls.add(call);
        func700._function.execute(_destination);
        _functionCallsSuccess++;
        // The end time is set only after the success counter is updated; an AbapException or
        // JCoException skips both.
        call.setCallEnd(false, false); // Normal End     
      } catch (AbapException abapException) {
        _functionCallsABAPException++;
        if ( call != null ) call.setCallEnd(true, false);
        throw new R3ABAPException700(abapException);
      } catch (JCoException jcoException){
        // The end is recorded before the group is examined, so the status report below already
        // shows this call as ended with a JCoException.
        if ( call != null ) call.setCallEnd(false, true); // JCoException End
        // group 106: JCo pool exhausted
        if ( jcoException.getGroup() == 106) { 
          // append own message and create new Exception
          _functionCallsJCoErrorResource++;
          // The lock keeps the client set stable while getPoolStatus iterates it.
          synchronized (_clients) {
            LOG.warningT(METHOD, "Caught original JCoException with message \"" + jcoException.getMessage()+"\"", jcoException);
            String poolStatus = getPoolStatus();
            LOG.errorT(METHOD, poolStatus);
            // Rebuilds the JCoException with the same group and key but with the status report
            // appended to the message; the wrapper still reports group 99999 for it because 106 is
            // not passed through.
            throw new R3JCoException700(new JCoException(jcoException.getGroup(), jcoException.getKey(), jcoException.getMessage()+"\n"+poolStatus));
          }
        } else {
          _functionCallsJCoException++;
          throw new R3JCoException700(jcoException);
        }
      }
    }

    public Attributes getAttributes() throws R3JCoException {
      try {
        // Counts as first use just like execute, so the context is opened and a released client is
        // rejected here too.
        fetchContext();
        JCoAttributes attributes = _destination.getAttributes();
        return attributes != null ? new Attributes700(attributes) : null;
      } catch (JCoException exc) {
        throw new R3JCoException700(exc);
      }
    }
    
    /**
     * start the context, if not already done.
     * Throws a RuntimeException if the client was already released but is being reused.
     */
    private void fetchContext(){
      // Guards against use after releaseClient, which would otherwise run a call outside the
      // released context.
      if (__released) throw new RuntimeException("JCO Client-Proxy reused although already released");
      if ( ! __contextBeginCalled ){
        // get a connection to the backend (JCoContext.begin()) and mark the connection with the context
        try{
          // On a failing begin the flag stays false, so the next call tries JCoContext.begin()
          // again; only RuntimeException is counted before rethrowing.
          JCoContext.begin(_destination);
          _contextBeginSuccess++;
        } catch (RuntimeException exc ) {
          _contextBeginException++;
          throw exc;
        }
        // Set only after a successful begin, which is what the report relies on when it prints the
        // context age.
        __contextBeginTime = System.currentTimeMillis();
        __contextBeginThreadName = Thread.currentThread().getName();
        __contextBeginCalled = true;
      }
    }
  } // end of Client700

  // The following classes simply wrap all possible exceptions and call the corresponding methods

  private static class Repository700 implements Repository{
  
    /**
     * Holds the JCo repository from getRepository; each lookup below is rewrapped.
     */
    private JCoRepository _repository;
    
    Repository700(JCoRepository repository){
      _repository = repository; 
    }
  
    /**
     * Retrieves a Function Template for ABAP function. For more information see JCoRepository.getFunctionTemplate().
     */
    public FunctionTemplate getFunctionTemplate(String functionName) throws R3JCoException{
      try{
        JCoFunctionTemplate templ = _repository.getFunctionTemplate(functionName);
        // A null template is returned as null; lookup failures become R3JCoException700.
        return templ != null ? new FunctionTemplate700(templ) : null;
      } catch (JCoException exc) {
        throw new R3JCoException700(exc);
      }      
    }
  
    public String toString() {
      return _repository.toString();
    }
  }

  private static class FunctionTemplate700 implements FunctionTemplate{

    private JCoFunctionTemplate _template;

    FunctionTemplate700(JCoFunctionTemplate template) {
      _template = template;
    }
        
    public Function getFunction(){
      JCoFunction function = _template.getFunction();
      // Each call wraps whatever JCoFunction the template returns, so a null function is returned
      // as null.
      return function != null ? new Function700(function) : null;
    }

    public String toString() {
      return _template.toString();
    }
  }

  private static class Function700 implements Function{

    private JCoFunction _function;

    Function700(JCoFunction function) {
      _function = function;
    }
        
    public ParameterList getExportParameterList(){
      JCoParameterList list = _function.getExportParameterList();
      // Each parameter list getter wraps the JCo list freshly and passes null through, for example
      // when a function has no export parameters.
      return list != null ? new ParameterList700(list) : null;
    }

    public ParameterList getImportParameterList(){
      JCoParameterList list = _function.getImportParameterList();
      return list != null ? new ParameterList700(list) : null;
    }

    public String getName(){
      return _function.getName();
    }

    public ParameterList getTableParameterList(){
      JCoParameterList list = _function.getTableParameterList();
      return list != null ? new ParameterList700(list) : null;
    }

    public void writeHTML(StringWriter writer) throws IOException{
      // Writes the function's XML form from toXML() into the writer.
      writer.write(_function.toXML());
    }

    public String toString() {
      return _function.toString();
    }
  }

  private static class ParameterList700 implements ParameterList{

    private JCoParameterList _list;

    ParameterList700(JCoParameterList list) {
      _list = list;
    }
        
    public int getFieldCount(){
      return _list.getFieldCount();
    }

    public String getString(String field){
      return _list.getString(field);
    }

    public int getInt(String field) {
      return _list.getInt(field);
    }

    public byte[] getByteArray(String field) {
      return _list.getByteArray(field);
    }
    
    public Structure getStructure(String name){
      JCoStructure structure = _list.getStructure(name);
      return structure != null ? new Structure700(structure) : null;
    }

    public Table getTable(String tableName){
      JCoTable table = _list.getTable(tableName);
      return table != null ? new Table700(table) : null;
    }
    
    public boolean hasField(String field) {
      // Checks the list's metadata, so it answers for defined fields whether or not a value was
      // set.
      return _list.getMetaData().hasField(field);
    }

    public void setActive(boolean value, int index) {
      // The interface takes the flag first, while JCo takes index or name first, so the arguments
      // are swapped here and in the overloads below.
      _list.setActive(index, value);
    }

    public void setActive(boolean value, String field) {
      _list.setActive(field, value);
    }

    public void setValue(byte value, String field) {
      _list.setValue(field, value);
    }

    public void setValue(int value, String field) {
      _list.setValue(field, value);
    }

    public void setValue(Object value, String field) {
      // A Table700 is unwrapped to its JCoTable so JCo receives its own type; any other object is
      // passed to JCo unchanged.
      if (value instanceof Table700) value = ((Table700) value)._table;
      _list.setValue(field, value);
    }

    public String toString() {
      return _list.toString();
    }
  }

  private static class Structure700 implements Structure{

    private JCoStructure _structure;

    Structure700(JCoStructure structure) {
      _structure = structure;
    }
        
    public Date getDate(String field){
      return _structure.getDate(field);
    }

    public String getString(String field){
      return _structure.getString(field);
    }

    public int getInt(String field) {
      return _structure.getInt(field);
    }

    public byte[] getByteArray(String field) {
      return _structure.getByteArray(field);
    }

    public void setValue(Object value, String field) {
      _structure.setValue(field, value);
    }

    public String toString() {
      return _structure.toString();
    }

    public boolean hasField(String field) {
      // Asks the structure's metadata whether the field is defined.
      return _structure.getMetaData().hasField(field);
    }
  }

  private static class Table700 implements Table{

    private JCoTable _table;

    Table700(JCoTable table) {
      _table = table;
    }
        
    public void appendRow() {
      _table.appendRow();      
    }

    public void deleteRow(){
      _table.deleteRow();
    }

    public char getChar(String field){
      return _table.getChar(field);
    }

    public Date getDate(String field) {
      return _table.getDate(field);
    }

    public int getInt(String field) {
      return _table.getInt(field);
    }

    public int getNumColumns() {
      return _table.getNumColumns();
    }

    public int getNumRows() {
      return _table.getNumRows();
    }

    public String getString(String field) {
      return _table.getString(field);
    }

    public Object getValue(int index) {
      return _table.getValue(index);
    }

    public Object getValue(String field) {
      return _table.getValue(field);
    }

    public boolean isEmpty() {
      return _table.isEmpty();
    }

    public void setRow(int index) {
      // Moves the table's current row; the field getters and setters below act on that row.
      _table.setRow(index);
    }

    public void setValue(int value, String field) {
      _table.setValue(field, value);
    }

    public void setValue(Object value, int index) {
      _table.setValue(index, value);
    }

    public void setValue(Object value, String field) {
      _table.setValue(field, value);
    }

    public String toString() {
      return _table.toString();
    }
  }

  private static class Attributes700 implements Attributes{

    private JCoAttributes _attributes;

    Attributes700(JCoAttributes attributes) {
      _attributes = attributes;
    }

    public String getClient() {
      return _attributes.getClient();
    }

    public String getSystemID() {
      return _attributes.getSystemID();
    }

    public String getUser() {
      return _attributes.getUser();
    }

    public String getPartnerRelease() {
      return _attributes.getPartnerRelease();
    }

    public String getPartnerHost() {
      return _attributes.getPartnerHost();
    }
    
    public String toString() {
      return _attributes.toString();
    }
  }

  // abstraction of ABAP Exception, the group will be mapped to the proxy "generic" group values
  private static class R3ABAPException700 extends R3ABAPException{
    /**
     * Fixed serialization id for this exception type.
     */
    public static final long serialVersionUID = 815L;
    
    private AbapException _abapException;
        
    R3ABAPException700(AbapException abapException) {
      super(abapException);
      _abapException = abapException;
    }
    
    public String getKey(){
      return _abapException.getKey();
    }

    // group 104 is passed through, all other groups are mapped to the generic value
    public int getGroup(){
      // Maps the ABAP exception's group: 104 stays 104, and any other value, such as 106, becomes
      // the generic 99999.
      int jcoErrorGroup = _abapException.getGroup();
      switch (jcoErrorGroup) {
        case 104:
          return 104;
        default:
          return 99999;
      }
    }

    public String toString(){
      return _abapException.toString();
    }

  }
 
  // abstraction of JCo Exception, the group will be mapped to the proxy "generic" group values
  private static class R3JCoException700 extends R3JCoException{
    public static final long serialVersionUID = 4711L;
    
    private JCoException _jcoException;
        
    R3JCoException700(JCoException jcoException) {
      super(jcoException);
      _jcoException = jcoException;
    }
    
    // group 104 is passed through, all other groups are mapped to the generic value
    public int getGroup(){
      // Same mapping as for ABAP exceptions: 104 is kept and every other JCo group is reported as
      // 99999.
      int jcoErrorGroup = _jcoException.getGroup();
      switch (jcoErrorGroup) {
        case 104:
          return 104;
        default:
          return 99999;
      }
    }

    public String toString(){
      return _jcoException.toString();
    }
  }

  // -------------------------------------------------------------------------------------------------------
  //     Call History
  // -------------------------------------------------------------------------------------------------------
  static private class CallLine{
    
    private final String _function; 
    private final long _callStart;
    /**
     * Stays 0 until setCallEnd runs; getPoolStatus and toString read 0 as "not ended".
     */
    private long _callEnd;
    
    public CallLine(String function) {
      _function = function;
      _callStart = System.currentTimeMillis();
    }

    // default all exceptions are false
    private boolean _endWithABAPException = false;
    private boolean _endWithJCOException = false;
    
    public void setCallEnd(boolean withABAPException, boolean withJCOException) {
      // Records the end time; the flags are only ever set to true, never cleared.
      _callEnd = System.currentTimeMillis();  
      if ( withABAPException ) _endWithABAPException = true;
      if ( withJCOException  ) _endWithJCOException  = true;
    }
    
    public String toString(){
      // The start is always set by the constructor, so only the end can show "not set".
      return "CallLine: Function "+_function+
           ", Start "+(_callStart != 0 ? new Date(_callStart).toString() : "not set")+
           ", End "+(_callEnd != 0 ? new Date(_callEnd).toString() : "not set")+
           ", EndWithABAPException="+_endWithABAPException+
           ", EndWithJCOException="+_endWithJCOException;
    }
  
    // Getter
    public long getCallEnd(){return _callEnd;}
    public long getCallStart(){return _callStart;}
    public String getFunction(){return _function;}
    public boolean endWithABAPException(){return _endWithABAPException;}
    public boolean endWithJCOException(){return _endWithJCOException;}    
  }

  /**
   * Shared trace used by releaseClient and execute for warnings and the pool status report.
   */
  private static final IUMTrace LOG = InternalUMFactory.getTrace(R3JCo700Proxy.class.getName());
}
