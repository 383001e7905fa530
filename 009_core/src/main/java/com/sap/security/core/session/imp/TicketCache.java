package com.sap.security.core.session.imp;

import com.sap.ip.basecomps.cache.Attributes;
import com.sap.ip.basecomps.cache.CacheAccess;
import com.sap.ip.basecomps.cache.CacheException;
import com.sap.ip.basecomps.cache.CacheNotAvailableException;
import com.sap.ip.basecomps.cache.ObjectExistsException;
import com.sap.ip.basecomps.cache.ObjectNotFoundException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.session.ITicketCacheInfo;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.api.ticket.TicketVerifier;
import com.sap.security.core.ticket.imp.Ticket;
import com.sap.security.core.util.imp.Util;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;

import java.util.Calendar;
import java.util.Properties;
import java.util.SimpleTimeZone;

/**
 * Cache of logon tickets, keyed by the ticket string.
 * It is a singleton and should not be instantiated directly
 * but using the getInstance method.
 */

class TicketCache
{
  final static String TICKET_CACHE_ID = "com.sap.security.ticket.cache";
  
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/session/imp/TicketCache.java#2 $"
      + " from $DateTime: 2007/10/31 16:23:11 $" + " ($Change: 23124 $)";

  public static Location _trace = Location.getLocation("com.sap.engine.services.security.authentication.loginmodule.ticket");
  private final static String LIFETIME_ATTR = "lifetime";
  private static final String MAXWEIGHT_ATTR = "maxweight";
  private static final String WEIGHT_ATTR = "weight";

  /**
   * Lazily created under getInstance's lock; it is created again while its cache is missing.
   */
  static TicketCache _s_instance = null;

  CacheAccess _cache = null;

  private TicketCache()
  {
    Properties p = new Properties();
    // The region gets no cross-node consistency.
    p.setProperty("consistency-domain.class", "com.sap.ip.basecomps.impl.None");
    long iMaxLifetime = getMaxLifetime();
    // all times in milli seconds!
    p.setProperty(LIFETIME_ATTR, "" + iMaxLifetime);
    int maxweight = UMFactory.getProperties().getNumber(
        "ume.cache.ticket_cache.maxweight", 1000);
    p.setProperty(MAXWEIGHT_ATTR, "" + maxweight);
    try
    {
      // If this fails, _cache stays null and getInstance creates a new instance on its next call.
      CacheAccess.defineRegion(TICKET_CACHE_ID, new Attributes(p));
      _cache = CacheAccess.getAccess(TICKET_CACHE_ID);
    }
    catch (ObjectExistsException e)
    {
      if (_trace.beError())
      {
      _trace.traceThrowableT(Severity.ERROR, "<init>", "bad cache initialization", e);
      }
      try
      {
        _cache = CacheAccess.getAccess(TICKET_CACHE_ID);
      }
      catch (CacheException e2)
      {
        if (_trace.beError())
        {
        _trace.traceThrowableT(Severity.ERROR, "<init>", "Cannot get cache object", e2);
        }
      }
    }
    catch (CacheNotAvailableException e)
    {
      if (_trace.beError())
      {
      _trace.traceThrowableT(Severity.ERROR, "<init>", "cache implementation not available", e);
      }
    }
    catch (CacheException e)
    {
      if (_trace.beError())
      {
      _trace.traceThrowableT(Severity.ERROR, "<init>", "Cannot get cache object", e);
      }
    }
  }

  private long getMaxLifetime()
  {
    // return default of 8 hours when error occurs in getting configuration
    String strLifetime = UMFactory.getProperties().get("login.ticket_lifetime");
    if (strLifetime == null)
      return 28800000L;
    try
    {
      // configured in hours; get value in milli seconds for CacheAccess
      return Integer.parseInt(strLifetime) * 3600L * 1000L;
    }
    catch (NumberFormatException e)
    {
      return 28800000L;
    }
  }

  static synchronized TicketCache getInstance()
  {
    if (_s_instance == null || _s_instance._cache == null)
    {
      _s_instance = new TicketCache();
    }
    return _s_instance;
  }

  /**
   * Puts a ticket into the ticket cache.
   * 
   * @param ticket
   *          The ticket to be wrapped.
   * @return The ticket wrapper value placed in the TicketCache.
   */
  ICachedTicket putTicket(Ticket ticket)
  {
    String ticket_string = null;

    try
    {
      ticket_string = ticket.getTicket();
    }
    catch (TicketException e)
    {
      e.printStackTrace();
      return null;
    }

    String key = null;
    // The whole ticket string is the key, so the same ticket string always hits the same entry.
    key =  ticket_string;

    // add it to cache only if not yet expired (time to live in milliseconds)
    long lSecondsToLive = 
      ticket.getExpirationDate().getTime().getTime() - System.currentTimeMillis();
    if (lSecondsToLive  < 0)
    {
      // now ticket is expired. log a warning and return...
      _trace.warningT("putTicket", "Attempt to add an expired ticket ("
          + ticket_string.substring(0, 25) + "...) to the cache.");
      return null;
    }
    ICTImpl item = null;
    try
    {
      item = new ICTImpl(ticket);
    }
    catch (TicketException e2)
    {
      e2.printStackTrace();
      return null;
    }
    // set attributes for cache: lifetime and weight
    Properties p = new Properties();
    // The cache entry lives exactly as long as the ticket remains valid.
    p.setProperty(LIFETIME_ATTR, "" + lSecondsToLive);
    // each ticket weighs 1
    p.setProperty(WEIGHT_ATTR, "1");  
    try
    {
      _cache.put(key, new Attributes(p), item);
      return item;
    }
    catch (CacheException e3)
    {
      _trace.traceThrowableT(Severity.WARNING, "putTicket(Ticket)", "Unexpected error while adding ticket to cache",e3);
      return null;
    }
  }

  /**
   * Remove ticket from Logon ticket cache.
   */
  void removeTicket(String ticket_string)
  {
    String key = null;
    key = ticket_string;

    try
    {
      _cache.destroy(key);
    }
    catch (CacheException e3)
    {
      if (_trace.beError())
      {
        _trace.traceThrowableT(Severity.ERROR, "removeTicket", "Unexpected cache exception", e3);
      }
    }
  }

  /**
   * Retrieves a ticket from the cache by its ticket string. Expired tickets are
   * removed from the cache.
   * 
   * @param ticket_string
   *          The ticket string of the cached ticket.
   * @return The cached ticket if it can be found and is not expired; null, if not.
   */
  ICachedTicket getTicket(String ticket_string)
  {
    String key = ticket_string;
    ICachedTicket ict = null;
    try
    {
      ict = (ICachedTicket) _cache.get(key);
    }
    catch (ObjectNotFoundException e)
    {
    }
    catch (Exception e)
    {
      _trace.traceThrowableT(Severity.ERROR, "getTicket", "Unexpected exception caught", e);
    }
    if (_trace.beInfo())
    {
      _trace.infoT("getTicket", "lookup for item found: " + (ict != null));
    }

    // check own expiry time:
    if (ict == null)
    {
      return null;
    }
    // Checked again on read, in case the cache keeps an entry past its lifetime.
    if (System.currentTimeMillis() > ict.getExpiryTime())
    {
      removeTicket(ticket_string);
      ict = null;
    }
    return ict;
  }

  /**
   * Puts a ticket into the ticket cache.
   * 
   * @param ticket_string
   *          The ticket to be wrapped.
   * @return The ticket wrapper value placed in the TicketCache.
   */
  ICachedTicket putTicket(String ticket_string)
  {
    Ticket ticket = new Ticket();
    ((TicketVerifier) ticket).setEnforceVerify(false);
    try
    {
      ticket.setTicket(ticket_string);
    }
    catch (TicketException e)
    {
      _trace.traceThrowableT(Severity.WARNING, "putTicket", "Ticket incorrect. putTicket returns.", e);
      return null;
    }
    return putTicket(ticket);
  }

  /**
   * Returns the cache statistics as well as a possibility to clear the cache...
   * 
   * @return not null.
   */
  public ITicketCacheInfo getCacheStatistics()
  {
    // A new view over the same cache each time, so reset and clear act on shared state.
    return new TCIImpl(this);
  }
  
  public static void main(String[] pils)
  {
    System.out.println(System.currentTimeMillis() / 1000);
    Calendar c = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
    System.out.println(Util.getSecondsFromCalendar(c));
  }
  
}
