/*
 * Splits a table text once, at construction, into tokens at '|' and line breaks, then serves them
 * by index. Only tokens after the second-to-last dash-prefixed separator survive.
 */
package com.sap.security.um.r3;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

class TableParser {
	
	private String[] m_rows;
	
	public TableParser(String table){
		m_rows = getRows(table);
	}
	
	public String getRow(int i){
		return m_rows[i];
	}
	
	public int getNumRows(){
		return m_rows.length;
	}

	private String[] getRows(String table){
		List lines = new ArrayList();
		StringTokenizer st = new StringTokenizer(table, "|\n\r\f");
		
		while(st.hasMoreTokens()){
			lines.add(st.nextToken());
		}
		int sepLinesCnt = 0;
		ListIterator iter = lines.listIterator(lines.size());
		while (iter.hasPrevious()){	
			String line = (String)iter.previous();
			// Walking backwards, dash lines are dropped; once two are dropped, sepLinesCnt exceeds
			// 1 and every earlier token goes too.
			if(!line.startsWith("-") && sepLinesCnt <= 1){
				continue;
			}
			sepLinesCnt++;
			iter.remove();
			
		}
		return (String[])lines.toArray(new String[lines.size()]);
	}
	
}
