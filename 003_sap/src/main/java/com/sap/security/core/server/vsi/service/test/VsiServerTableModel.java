package com.sap.security.core.server.vsi.service.test;

import javax.swing.table.DefaultTableModel;

/**
 * Table model of the server table on the Info tab. The table only shows what the Info handler
 * fills in, so no cell is editable.
 */
class VsiServerTableModel extends DefaultTableModel {
	static final long serialVersionUID = 1L;

	VsiServerTableModel(VsiTest.VsiTestPanel panel, Object[][] data, Object[] columnNames) {
		super(data, columnNames);
	}

	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
