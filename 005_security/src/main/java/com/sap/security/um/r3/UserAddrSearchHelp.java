/*
 * Turns a user search filter into selection rows for the USER_ADDR search help, and parses its
 * fixed-width result rows into one map per user. processDescription reads each field's offset and
 * length from a description table into instance fields. getSearchResult calls it on first use,
 * then cuts every result row at those positions. The positions are kept per instance, so later
 * calls reuse the layout from the first successful description.
 */
package com.sap.security.um.r3;

import com.sap.mw.jco.JCO;
import com.sap.security.usermanagement.UMRuntimeException;
import com.sap.security.usermanagement.UserSearchFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * ISearchHelp implementation for USER_ADDR search help
 * 
 */
class UserAddrSearchHelp extends AbstractSearchHelp implements ISearchHelp {
	private final static String NAME = "USER_ADDR";
	/**
	 * Marks a position not yet read from the description; processDescription rejects any position
	 * still holding it.
	 */
	private final static int UNKNOWN = -1;
	private int bnameStart = UNKNOWN;
	private int bnameEnd = UNKNOWN;
	private int firstnameStart = UNKNOWN;
	private int firstnameEnd = UNKNOWN;
	private int lastnameStart = UNKNOWN;
	private int lastnameEnd = UNKNOWN;
	private int departmentStart = UNKNOWN;
	private int departmentEnd = UNKNOWN;
	private int companyidStart = UNKNOWN;
	private int companyidEnd = UNKNOWN;
	private boolean descriptionProcessed = false;
	
	public UserAddrSearchHelp(){
	}
	
	public String getName(){
		return NAME;
	}
	
	public void fillSelectionFromFilter(JCO.Table selection, UserSearchFilter filter){
		// A null filter value adds no rows. The unique ID, first name, last name and company ID
		// are upper-cased first; the department is passed unchanged.
		if(filter.getUniqueID() != null){
			appendRowsFromFilterValue(selection, StandAloneUtil.charWiseUpperCase(filter.getUniqueID()), "BNAME");
		}
		
		if(filter.getFirstName() != null){
			appendRowsFromFilterValue(selection, StandAloneUtil.charWiseUpperCase(filter.getFirstName()), "MC_NAMEFIR");
		}
		
		if(filter.getLastName() != null){
			appendRowsFromFilterValue(selection, StandAloneUtil.charWiseUpperCase(filter.getLastName()), "MC_NAMELAS");
		}
		
		if(filter.getDepartment() != null){
			appendRowsFromFilterValue(selection, filter.getDepartment(), "DEPARTMENT");
		}
		
		if(filter.getCompanyId() != null){
			appendRowsFromFilterValue(selection, StandAloneUtil.charWiseUpperCase(filter.getCompanyId()), "MC_NAME1");
		}
		
	}
	
	/**
	 * Returns row[first, last) with trailing spaces removed, and "" when first is at or past the
	 * row end. last is clamped so a short row yields a partial field. Example: row "SMITH   JOHN",
	 * first 0, last 8 gives "SMITH   ", trimmed to "SMITH".
	 */
	private static String extractResult(String row, int first, int last){
		int rowLength = row.length();
		// not all search help tables will return valid results for each row
		if(first >= rowLength){
			return "";
		}
		last = Math.min(rowLength, last);
		String resultNotClipped = row.substring(first, last);
		int i = resultNotClipped.length() - 1;
		while(i >= 0 && resultNotClipped.charAt(i) == ' '){
			i--;
		}
		// An all-space slice leaves i at -1 and is returned unchanged, e.g. "   ", not "".
		if(i == -1){
			return resultNotClipped;
		}
		return resultNotClipped.substring(0, i + 1); 
	}

	public Map[] getSearchResult(JCO.Table helpvalues, JCO.Table description){
		// After one successful pass, the description argument is ignored on later calls.
		if(!descriptionProcessed){
			processDescription(description);
		}
		// One map per help value row; zero rows give an empty array.
		Map[] results = new Map[helpvalues.getNumRows()];
		for(int i = 0; i < helpvalues.getNumRows(); i++){
			helpvalues.setRow(i);
			// Each row arrives as a single string in column 0, with fields at the fixed offsets.
			String row = helpvalues.getString(0);
			results[i] = new HashMap();
			results[i].put("m_uniqueid", extractResult(row, bnameStart, bnameEnd));
			results[i].put("m_firstname", extractResult(row, firstnameStart, firstnameEnd));
			results[i].put("m_lastname", extractResult(row, lastnameStart, lastnameEnd));
			results[i].put("m_department", extractResult(row, departmentStart, departmentEnd));
			results[i].put("m_companyid", extractResult(row, companyidStart, companyidEnd));
		}
		return results;
	}

	public void processDescription(JCO.Table description){
		for(int i = 0; i < description.getNumRows(); i++){
			description.setRow(i);
			// Field names not listed here are ignored, and a repeated name overwrites the earlier
			// position. End is offset plus length: OFFSET 12, LENG 40 gives [12, 52).
			String fieldname = description.getString("FIELDNAME");
			if("BNAME".equals(fieldname)){
				bnameStart = description.getInt("OFFSET");
				bnameEnd = bnameStart + description.getInt("LENG");
			}
			else if("MC_NAMEFIR".equals(fieldname)){
				firstnameStart = description.getInt("OFFSET");
				firstnameEnd = firstnameStart + description.getInt("LENG");
			}
			else if("MC_NAMELAS".equals(fieldname)){
				lastnameStart = description.getInt("OFFSET");
				lastnameEnd = lastnameStart + description.getInt("LENG");
			}
			else if("DEPARTMENT".equals(fieldname)){
				departmentStart = description.getInt("OFFSET");
				departmentEnd = departmentStart + description.getInt("LENG");
			}
			else if("MC_NAME1".equals(fieldname)){
				companyidStart = description.getInt("OFFSET");
				companyidEnd = companyidStart + description.getInt("LENG");
			}
		}
		// All ten positions must be known. A throw leaves descriptionProcessed false, so the next
		// getSearchResult parses the description again; positions set before the throw stay set.
		if(bnameStart == UNKNOWN){
			throw new UMRuntimeException("Couldn't determine start index of attribute BNAME");
		}
		if(bnameEnd == UNKNOWN){
			throw new UMRuntimeException("Couldn't determine end index of attribute BNAME");
		}
		if(firstnameStart == UNKNOWN){
			throw new UMRuntimeException("Couldn't determine start index of attribute MC_NAMEFIR");
		}
		if(firstnameEnd == UNKNOWN){
			throw new UMRuntimeException("Couldn't determine end index of attribute MC_NAMEFIR");
		}
		if(lastnameStart == UNKNOWN){
			throw new UMRuntimeException("Couldn't determine start index of attribute MC_NAMELAS");
		}
		if(lastnameEnd == UNKNOWN){
			throw new UMRuntimeException("Couldn't determine end index of attribute MC_NAMELAS");
		}
		if(departmentStart == UNKNOWN){
			throw new UMRuntimeException("Couldn't determine start index of attribute DEPARTMENT");
		}
		if(departmentEnd == UNKNOWN){
			throw new UMRuntimeException("Couldn't determine end index of attribute DEPARTMENT");
		}
		if(companyidStart == UNKNOWN){
			throw new UMRuntimeException("Couldn't determine start index of attribute MC_NAME1");
		}
		if(companyidEnd == UNKNOWN){
			throw new UMRuntimeException("Couldn't determine end index of attribute MC_NAME1");
		}
		// Set only after every check passes, so a partial layout is never marked as done.
		descriptionProcessed = true;
	}
	
}
