/*
 * Records when a cached attribute stops being valid: the constructor fixes an expiry instant from
 * a caching time in seconds, and isExpired compares it with the current clock.
 */
package com.sap.security.core.persistence;

public class TimeStampInfo{
	
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/TimeStampInfo.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	
	public long validUntil;
	
	public int cachingTimeSeconds;	
	
	public TimeStampInfo(int iCachingTime){
		this.cachingTimeSeconds = iCachingTime;
		// The 1000L literal makes the product long, so large second counts cannot overflow int; 60
		// seconds gives now plus 60000 milliseconds.
		validUntil = System.currentTimeMillis() + cachingTimeSeconds * 1000L;
	}	
	
	public boolean isExpired(){
		return validUntil < System.currentTimeMillis(); 
	}
};
