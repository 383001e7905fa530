/*
 * Plain mutable holder of the user store settings, pool access, strategies and feature switches,
 * all in public fields. The accept and timestamp flags start true and debug starts false. The
 * logonProperties reference is fixed, but its entries can change.
 */
package com.sap.security.um.r3;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;

import java.util.Properties;

class Configuration {
  public String          userStoreSystemID;
  public String          userStoreClient;
  public JCO.PoolManager poolManager;
  public String          poolID;
  public IRepository     repository;
  public String 		 referenceUser;
  
  public final Properties logonProperties = new Properties();

  public TimeZoneStrategy timeZoneStrategy;
  
  public LoginCheck loginCheck;
  public ISearch search;
  
  public boolean acceptTicket      = true;
  public boolean acceptCertificate = true;
  public boolean acceptPassword    = true;
  public boolean supportsTimeStamp = true;
  public boolean debug             = false;
}
