/*
 * Holds the settings of one scanner server entry and keeps a runtime client in step with them.
 * Plain setters only store a value. setActive, setReInitTime, setParameters, setTraceSetting and
 * setGroup first pass the change to the client from getUsrObject, if there is one, and then keep
 * the value locally whatever the client did. Client failures are recorded in _lastError and, for
 * most of these setters, by clearing _available. A non-empty _lastError stops later setActive
 * calls from reaching the client until the server is deactivated.
 */
package com.sap.security.core.server.vsi.service.configuration;

import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterfaceImpl;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public final class VSIServer extends VSIConfigurationProxy implements Serializable {
  
  static final long serialVersionUID = -6559680048869716916L;
  
  
  private static final String ACTIVE = "Active";

  private static final String DESCRIPTION     = "Description";
  private static final String GROUP           = "Group";
  private static final String RFCDESTINATION  = "RfcDestination";
  private static final String GWSERV          = "GatewayService";
  private static final String GWHOST          = "GatewayHost";
  private static final String MaxConnections  = "MaxConnections";
  private static final String MaxWaitTime     = "MaxWaitTime";
  private static final String TimeOut         = "TimeOut";
  private static final String RfcTraceOn      = "RfcTraceOn";
  private static final String TRACESETTING   = "TraceSetting";
  private static final String ReInitTime      = "ReInitTime";
  private static final String LOCALE          = "Locale";
  private static final String PARAMETERS      = "Parameters";
  
  
  /**
   * Defaults to VSCAN_LOCAL and is validated by checkInternal under the name VSCAN_NAME, but it is
   * not among the field descriptors.
   */
  private  String              _key                = "VSCAN_LOCAL";
  private  String              _Description        = "";
  private  String              _Group              = "";
  private  String              _RfcDestination     = "";
  private  String              _gwhost             = "localhost";
  private  String              _gwserv             = "sapgw00";
  private  int                 _MaxConnections     = 10;
  private  int                 _MaxWaitTime        = 30000;
  private  int                 _TimeOut            = 60000;
  private  int                 _ReInitTime         = 0;
  private  boolean             _RfcTraceOn         = false;
  private  VSITrace            _vsitrace;
  private  String              _Locale             = "en_US";
  private  VSIParameter[]      _VSIParameters;
  
  /**
   * _active is the requested state, set by every setActive call. _available is derived from the
   * client's answers and failures. In _lastError the empty string means no error, and only then
   * does setActive call the client.
   */
  private  boolean             _active             = false;
  private  boolean             _available          = false;
  private  String              _lastError          = "";
  
  
  /**
   * Class objects for descriptor types, looked up by loadClass on first use in getFieldDescriptors
   * and reused afterwards.
   */
  static Class  stringClass;
  static Class  vsiTraceClass;
  static Class  vsiParameterArrayClass;
  
  /**
   * 
   * @return array of field descriptors
   */
  public VSIFieldDescriptor[] getFieldDescriptors() {
    // Fourteen descriptors, one per editable setting. Each name matches a getter/setter pair of
    // this class, e.g. GatewayHost with getGatewayHost/setGatewayHost and Active with
    // isActive/setActive, and each type matches that pair's value type. The array entry uses the
    // "[L...;" binary name form that Class.forName needs for array classes.
    return new VSIFieldDescriptor[] {
      new VSIFieldDescriptor(DESCRIPTION,      (stringClass==null       ? stringClass=loadClass("java.lang.String") :stringClass)),
      new VSIFieldDescriptor(GROUP,            (stringClass==null       ? stringClass=loadClass("java.lang.String") :stringClass)),
      new VSIFieldDescriptor(RFCDESTINATION,   (stringClass==null       ? stringClass=loadClass("java.lang.String") :stringClass)),
      new VSIFieldDescriptor(GWHOST,           (stringClass==null       ? stringClass=loadClass("java.lang.String") :stringClass)),
      new VSIFieldDescriptor(GWSERV,           (stringClass==null       ? stringClass=loadClass("java.lang.String") :stringClass)),
      new VSIFieldDescriptor(MaxConnections,   int.class),
      new VSIFieldDescriptor(MaxWaitTime,      int.class),
      new VSIFieldDescriptor(TimeOut,          int.class),
      new VSIFieldDescriptor(RfcTraceOn,       boolean.class),
      new VSIFieldDescriptor(TRACESETTING,    (vsiTraceClass==null     ? vsiTraceClass=loadClass("com.sap.security.core.server.vsi.service.configuration.VSITrace") :vsiTraceClass)),
      new VSIFieldDescriptor(ReInitTime,       int.class),
      new VSIFieldDescriptor(LOCALE,           (stringClass==null       ? stringClass=loadClass("java.lang.String") :stringClass)),
      new VSIFieldDescriptor(PARAMETERS,       (vsiParameterArrayClass==null ? vsiParameterArrayClass=loadClass("[Lcom.sap.security.core.server.vsi.service.configuration.VSIParameter;") : vsiParameterArrayClass)),
      new VSIFieldDescriptor(ACTIVE,           boolean.class)
    };
  }

  /**
   * Validates gateway host, gateway service, locale and key, joining the error lists each check
   * returns for this entry's path. Description, group, RFC destination and the numeric settings
   * are not checked here.
   */
  protected List checkInternal() {
    List errors = new LinkedList();

    errors.addAll(VSIConfiguration.checkStringFilled(_gwhost, GWHOST, getPath()));
    errors.addAll(VSIConfiguration.checkStringFilled(_gwserv, GWSERV, getPath()));
    errors.addAll(VSIConfiguration.checkLocale(_Locale, LOCALE, getPath()));
    errors.addAll(VSIConfiguration.checkVscanName(_key, "VSCAN_NAME", getPath()));
    return errors;
  }


  /**
   * Every constructor starts with an empty parameter array and a new VSITrace, so getParameters
   * and getTraceSetting return non-null values until a setter replaces them.
   */
  public VSIServer() {
    super();
    _VSIParameters = new VSIParameter[0];
    _vsitrace   = new VSITrace();
  }

  /**
   * @param key
   */
  public VSIServer(String key) {
    super();
    _VSIParameters = new VSIParameter[0];
    // A null argument keeps the field default, here VSCAN_LOCAL.
    if (null != key) {
      _key=key;
    }
    _vsitrace   = new VSITrace();
  }

  /**
   * @param key
   * @param description
   */
  public VSIServer(String key,String description) {
    super();
    _VSIParameters = new VSIParameter[0];
    if (null != key) {
    _key=key;
    }
    if (null != description) {
      _Description = description;
    }
    _vsitrace   = new VSITrace();
  }

  /**
   * @param key
   * @param description
   * @param rfiDestination
   */
  public VSIServer(String key,String description, String rfiDestination) {
    super();
    _VSIParameters = new VSIParameter[0];
    if (null != key) {
    _key=key;
    }
    if (null != description) {
      _Description = description;
    }
    if (null != rfiDestination) {
      _RfcDestination = rfiDestination;
    }
    _vsitrace   = new VSITrace();
  }

  public boolean isActive()
  {
    return _active;
  }

  public String getGatewayHost()
  {
    return _gwhost;
  }

  public String getRfcDestination()
  {
    return _RfcDestination;
  }

  /**
   * @param rfcDestination
   */
  public void setRfcDestination(String rfcDestination) {
    this._RfcDestination = rfcDestination;
  }

  public String getGatewayService()
  {
    return _gwserv;
  }

  public String getKey()
  {
    return _key;
  }


  /**
   * Calls the client only when one is attached and _lastError is empty. On success, _available
   * becomes true only if the client reports enabled and activation was requested, and activating
   * also has the client check the group's parameters. On an exception, _available becomes the
   * opposite of the request and the message is kept. Example: after a failed activation,
   * setActive(true) skips the client, while setActive(false) clears the error so the next
   * activation reaches it.
   */
  public void setActive(boolean active_)
  {
    boolean enabled = false;
    VSIServiceRuntimeInterfaceImpl  client = (VSIServiceRuntimeInterfaceImpl)this.getUsrObject();
    if (null != client)
    {
      if ((null!=_lastError) && (0==_lastError.length()) )
      {
        try
        {
           enabled = client.setActive(this, active_);
           _available = (enabled & active_);
           if (active_)
           {
              client.checkGroupParameters(_Group,_key);
           }
        }
        catch (VSIServiceException exc)
        {
          if (active_)
            _available = false;
          else
            _available = true;
          _lastError = exc.getLocalizedMessage();
        }
        catch (Exception exc)
        {
          if (active_)
            _available = false;
          else
           _available = true;
          _lastError = exc.getLocalizedMessage();
        }
      }
    }
    // Deactivating clears the error, even one raised by this call. _active takes the requested
    // value whether or not the client accepted it.
    if (active_ == false)
      _lastError = "";
    this._active = active_;
  }


  public int getReInitTime() {
    return _ReInitTime;
  }


  /**
   * The client is told first; a failure marks the server unavailable, yet the value is still
   * stored.
   */
  public void setReInitTime(int reInitTime__) {
    VSIServiceRuntimeInterfaceImpl  client = (VSIServiceRuntimeInterfaceImpl)this.getUsrObject();
    if (null != client)
    {
      try
      {
        client.setReInitTime(this, reInitTime__);
      }
      catch (Exception exc)
      {
        _lastError = exc.getLocalizedMessage();
        _available = false;
      }
    }
    this._ReInitTime = reInitTime__;
  }


  /**
   * @param gatewayHost
   */
  public void setGatewayHost(String gatewayHost) {
    this._gwhost = gatewayHost;
  }

  /**
   * @param gatewayService
   */
  public void setGatewayService(String gatewayService) {
    this._gwserv = gatewayService;
  }

  /**
   * @param key
   */
  public void setKey(String key) {
    this._key = key;
  }


  /**
   * On client failure the server is marked unavailable and the client is also asked to deactivate
   * it; the new array reference is stored in every case.
   */
  public void setParameters(VSIParameter[] params__) {
    VSIServiceRuntimeInterfaceImpl  client = (VSIServiceRuntimeInterfaceImpl)this.getUsrObject();
    if (null != client)
    {
        try
        {
          client.setParameter(this, params__);
        }
        catch (Exception exc)
        {
          _lastError = exc.getLocalizedMessage();
          _available = false;
          try
          {
            client.setActive(this, false);
          }
          catch(Exception ex)
          {
            _lastError = exc.getLocalizedMessage();
          }
        }
    }
    this._VSIParameters = params__;
  }

  public VSIParameter[] getParameters() {
    return _VSIParameters;
  }

  public VSITrace getTraceSetting()
  {
    return _vsitrace;
  }


  /**
   * Unlike the other forwarding setters, a failure here records the message but leaves _available
   * unchanged.
   */
  public void setTraceSetting(VSITrace trace__)
  {
    VSIServiceRuntimeInterfaceImpl  client = (VSIServiceRuntimeInterfaceImpl)this.getUsrObject();
    if (null != client)
    {
      try
      {
        client.setTrace(this, trace__);
      }
      catch (VSIServiceException exc)
      {
        _lastError = exc.getLocalizedMessage();
      }
      catch (Exception exc)
      {
        // other failures are ignored; the setting is stored anyway
      }
    }
    this._vsitrace = trace__;
  }

  public int getMaxConnections()
  {
    return _MaxConnections;
  }

  public int getMaxWaitTime()
  {
    return _MaxWaitTime;
  }

  public boolean isRfcTraceOn()
  {
    return _RfcTraceOn;
  }

  public int getTimeOut()
  {
    return _TimeOut;
  }

  public void setMaxConnections(int maxConnections__)
  {
    _MaxConnections = maxConnections__;
  }

  public void setMaxWaitTime(int maxWaitTime__)
  {
    _MaxWaitTime = maxWaitTime__;
  }

  public void setRfcTraceOn(boolean RfcTraceOn__)
  {
    _RfcTraceOn = RfcTraceOn__;
  }

  public void setTimeOut(int timeOut__)
  {
    _TimeOut = timeOut__;
  }

  public String getLocale()
  {
     return _Locale;
  }

  /**
   * Splits _Locale at underscores: "en_US" gives language en and country US, "de" gives language
   * de with no country, and with three tokens such as "en_US_x" only the first two are used.
   */
  public Locale getMylocale()
  {
     Locale mylocale       = null;
     String myLocaleString;
     StringTokenizer  st = new StringTokenizer(_Locale,"_");
     if (st.countTokens() > 1)
     {
        myLocaleString=st.nextToken();
        mylocale = new Locale(myLocaleString, st.nextToken(), "");
     }
     else
     {
        mylocale = new Locale(_Locale, "");
     }
     return mylocale;
  }

  public void setLocale(String LocaleString_)
  {
     _Locale = LocaleString_;
  }

  public String toString() {
    return  _key;
  }

public boolean isAvailable() {
  return _available;
}


  public String getDescription() {
    return _Description;
  }

  /**
   * @param string
   */
  public void setDescription(String string) {
    _Description = string;
  }

  public String getGroup() {
    return _Group;
  }

  /**
   * @param string
   */
  public void setGroup(String string) {
    // The group is stored before the client is told, so it stays set even when add2Group fails.
    // That failure marks the server unavailable and asks the client to deactivate it.
    _Group = string;
    VSIServiceRuntimeInterfaceImpl  client = (VSIServiceRuntimeInterfaceImpl)this.getUsrObject();
    if (null != client)
    {
      try
      {
        client.add2Group(string, this);
      }
      catch (Exception exc)
      {
        _lastError = exc.getLocalizedMessage();
        _available = false;
        try
        {
          client.setActive(this, false);
        }
        catch(Exception ex)
        {
          _lastError = exc.getLocalizedMessage();
        }
      }
    }
  }

  public String getLastError() {
    return _lastError;
  }

  /**
   * Example: key VSCAN_LOCAL gives <html>Info : VSCAN_LOCAL<br></html>.
   */
  public String getInfoString() {
    StringBuffer sb = new StringBuffer("<html>");
    sb.append("Info : ").append(this.getKey()).append("<br>");
    sb.append("</html>");
    return sb.toString();
  }

  /**
   * Resolves a class by its name.
   *
   * @param s class name
   * @return the loaded class
   */
  static Class loadClass(String s) {
    // A missing class becomes NoClassDefFoundError, an Error, so getFieldDescriptors needs no
    // checked-exception handling.
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException classnotfoundexception) {
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }


}
