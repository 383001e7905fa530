/*
 * Orders SyncUser objects by display name, adapter id or time, chosen by a sort key such as
 * "-date" or "+displayname". The key is parsed again on every compare call. A leading "-" reverses
 * the order, while a leading "+" or no sign keeps it ascending, and the field name matches
 * ignoring case.
 */
package com.sap.security.core.persistence.replication.imp.usersync;

import java.util.Comparator;
import java.util.Date;

/**
 * 
 * Comparator for SyncUser
 * 
 */
public class SyncUserComparator implements Comparator {
	
		public static final String DESC = "-";
		public static final String ASCE = "+";
		
		private String _orderby = "";
		
		public SyncUserComparator(String orderby) {
			_orderby = orderby;
		}
		
		public int compare(Object obj1, Object obj2) throws ClassCastException {
			
			SyncUser user1 = (SyncUser)obj1;
			SyncUser user2 = (SyncUser)obj2;
			
			int i = 0;
			
			boolean desc = isDesc(_orderby); 
			String field = removePrefix(_orderby);
			
			
			if("displayname".equalsIgnoreCase(field)){
				String dn1 = user1.getDisplayName();
				String dn2 = user2.getDisplayName();
				// Names compare ignoring case, so "anna" and "Anna" tie and give 0.
				i = dn1.compareToIgnoreCase(dn2);
				
				if (i != 0) {
					return checkCondition(i, desc);
				}
					
				else {
					// Equal keys return 0, so two equal users compare as equal.
					return 0;
				}
            }else if("adapterid".equalsIgnoreCase(field)){
            	String dn1 = user1.getAdapterId();
				String dn2 = user2.getAdapterId();
				i = dn1.compareToIgnoreCase(dn2);
				
				if (i != 0) {
					return checkCondition(i, desc);
				}
				else {
					return 0;
				}
            }else if("date".equalsIgnoreCase(field)){
            	Date dt1 = user1.getTime();
            	Date dt2 = user2.getTime();
            	// Earlier, equal and later first times give -1, 0 and 1.
            	i = dt1.compareTo(dt2);
            	
            	if (i != 0) {
					return checkCondition(i, desc);
				}
				else {
					return 0;
				}
            }   
 				
			
			// An unknown or empty field name leaves the order unchanged relative to the input,
			// reporting all users as equal.
			return 0;
		}	
		
		private boolean isDesc(String field) {
			
			if(field.startsWith(DESC))
				return true;
			
			return false;
		}
				
		private String removePrefix(String field) {
			
			if(field.startsWith(DESC) || field.startsWith(ASCE))
				return field.substring(1, field.length());
			
			return field;
		}
		
		/**
		 * Flips the sign for descending: with desc set, -5 becomes 1 and 3 becomes -1, while zero
		 * and ascending results pass through unchanged.
		 */
		private int checkCondition(int i, boolean desc) {
			if (desc) {
				if (i < 0)
					return 1;
				else if (i > 0)
					return -1;
			}
			return i;
		}
	
}
