package com.sap.security.core.server.vsi.service.test;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of the engine, driver, server, adapter and parameter tables on the Info tab. The
 * tables only show what the Info handler fills in, so no cell is editable.
 */
class VsiReadOnlyTableModel extends DefaultTableModel {
	static final long serialVersionUID = 1L;

	VsiReadOnlyTableModel(VsiTest.VsiTestPanel panel, Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}

	/**
	 * Returning false blocks editing in the table only. Calling setValueAt from code still changes
	 * the model.
	 */
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
