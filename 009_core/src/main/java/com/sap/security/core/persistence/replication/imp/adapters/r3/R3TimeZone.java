package com.sap.security.core.persistence.replication.imp.adapters.r3;

import java.util.Hashtable;

/**
 * Represent a map of java time zone ids to the corresponding R3 time zone.
 *
 */
public class R3TimeZone {

	/*
	 * Array of java ID to R3 zone pairs:
	 *       java ID 1
	 *        R3 zone 1
	 *       java ID 2
	 *        R3 zone 2
	 *            ....
	 *	     java ID n
	 *		    R3 zone n
	 */
	private static String[] javaZoneIds = {
		"Pacific/Pago_Pago", "HAW", 
		"Pacific/Tahiti", "HAW", 
		"Pacific/Fakaofo", "HAW",
		"Pacific/Honolulu", "HAW", 
		"HST", "HAW",
		"America/Adak", "AST",
		"Pacific/Rarotonga", "AST", 
		"Pacific/Marquesas", "AST",
		"Pacific/Gambier", "AST", 
		"America/Anchorage", "AST",
		"AST", "AST",
		"Pacific/Pitcairn", "PST",
		"America/Vancouver", "PST",
		"America/Tijuana", "PST",
		"America/Los_Angeles", "PST",
		"PST", "PST",
		"America/Dawson_Creek", "MSTNO",
		"America/Phoenix", "MSTNO",
		"PNT", "MSTNO",
		"America/Edmonton", "MST",
		"America/Mazatlan", "MST",
		"America/Denver", "MST",
		"MST", "MST",
		"America/Belize", "CST",
		"America/Regina", "CST",
		"Pacific/Galapagos", "CST",
		"America/Guatemala", "CST",
		"America/Tegucigalpa", "CST",
		"America/El_Salvador", "CST",
		"America/Costa_Rica", "CST",
		"America/Winnipeg", "CST",
		"Pacific/Easter", "CST",
		"America/Mexico_City", "CST",
		"America/Chicago", "CST",
		"CST", "CST",
		"America/Porto_Acre", "CSTNO",
		"America/Bogota", "CSTNO",
		"America/Guayaquil", "CSTNO",
		"America/Jamaica", "CSTNO",
		"America/Cayman", "CSTNO",
		"America/Managua", "CSTNO",
		"America/Panama", "CSTNO",
		"America/Lima", "CSTNO",
		"America/Indianapolis", "CSTNO",
		"IET", "CSTNO",
		"America/Nassau", "EST",
		"America/Montreal", "EST",
		"America/Havana", "EST",
		"America/Port-au-Prince", "EST",
		"America/Grand_Turk", "EST",
		"America/New_York", "EST",
		"EST", "EST",
		"GMT", "UTC",
		"UTC", "UTC",
		"Atlantic/Faeroe", "UTC", 
		"Atlantic/Canary", "UTC", 
		"Europe/Dublin", "UTC",
		"Europe/Lisbon", "UTC",
		"Europe/London", "UTC",
		"WET", "UTC",
		"Africa/Luanda", "CET",
		"Africa/Porto-Novo", "CET",
		"Africa/Bangui", "CET",
		"Africa/Kinshasa", "CET",
		"Africa/Douala", "CET",
		"Africa/Libreville", "CET",
		"Africa/Malabo", "CET",
		"Africa/Niamey", "CET",
		"Africa/Lagos", "CET",
		"Africa/Ndjamena", "CET",
		"Africa/Tunis", "CET",
		"Africa/Algiers", "CET",
		"Europe/Andorra", "CET",
		"Europe/Tirane", "CET",
		"Europe/Vienna", "CET",
		"Europe/Brussels", "CET",
		"Europe/Zurich", "CET",
		"Europe/Prague", "CET",
		"Europe/Berlin", "CET",
		"Europe/Copenhagen", "CET",
		"Europe/Madrid", "CET",
		"Europe/Gibraltar", "CET",
		"Europe/Budapest", "CET",
		"Europe/Rome", "CET",
		"Europe/Vaduz", "CET",
		"Europe/Luxembourg", "CET",
		"Africa/Tripoli", "CET",
		"Europe/Monaco", "CET",
		"Europe/Malta", "CET",
		"Africa/Windhoek", "CET",
		"Europe/Amsterdam", "CET",
		"Europe/Oslo", "CET",
		"Europe/Warsaw", "CET",
		"Europe/Stockholm", "CET",
		"Europe/Belgrade", "CET",
		"Europe/Paris", "CET",
		"ECT", "CET",
		"Europe/Helsinki", "EET",
		"Europe/Athens", "EET",
		"Asia/Jerusalem", "EET",
		"Asia/Amman", "EET",
		"Asia/Beirut", "EET",
		"Europe/Vilnius", "EET",
		"Europe/Riga", "EET",
		"Europe/Chisinau", "EET",
		"Europe/Bucharest", "EET",
		"Europe/Kaliningrad", "EET",
		"Asia/Damascus", "EET",
		"Europe/Kiev", "EET",
		"Europe/Istanbul", "EET",
		"EET", "EET"
	};
	/**
	 * Filled once when the class loads and only read afterwards.
	 */
	private static Hashtable _timeZone = new Hashtable();
	
	/**
	 * initialize the hashtable
	 */
	static {
		// Reads entries in pairs, so the array must have an even length; an odd length throws
		// ArrayIndexOutOfBoundsException during class initialization.
		for (int i = 0; i < javaZoneIds.length; i = i + 2) 
		{
			// A later pair with the same Java id would replace the earlier one.
			_timeZone.put(javaZoneIds[i], javaZoneIds[i + 1]);
		}
	}
	
	/**
	 * get the R3 time zone based on the java time zone id
	 *
	 * @param id is the java time zone id
	 *
	 * @return the R3 time zone, "UTC" if the id is null or unknown
	 */
	public static String getTimeZone(String id)
	{
		// Hashtable.get throws on a null key, so null is handled first and gets the same "UTC"
		// result as an unknown id.
		if ( id == null)
		{
			return "UTC";
		} 
		
		// Lookup is exact and case-sensitive; any id not listed, including all offset-style ids,
		// yields "UTC".
		return (_timeZone.get(id) == null) ? "UTC" 
		: (String) _timeZone.get(id);
	}
}
