/*
 * Swing panel that edits a destination as a two-column table of property keys and values. init or
 * setDestination fills the table from Properties, sorted by key, and the buttons add an empty row
 * or remove the selected one. getDestination reads the rows back. It asks the destination service
 * for a destination of the panel's type, or returns a GenericDestination when the service or the
 * type is missing. Values whose key is in SECURE_PROPERTIES are drawn and edited masked.
 */
package com.sap.security.core.server.destinations.gui;

import com.sap.security.core.server.destinations.api.Destination;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.service.GenericDestination;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.Context;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Editor for any destination type: the destination's properties as a table of keys and values.
 * Without a destination service, or without a type, it edits a GenericDestination.
 * The values of the secure properties (passwords) are masked.
 */
public class GenericDestinationPanel extends JPanel implements DestinationEditorInterface {

	/**
	 * Set by init; while it is null, getDestination falls back to a GenericDestination.
	 */
	private DestinationService destinationService;
	private final String type;
	private final DefaultTableModel model = new DefaultTableModel(new Object[] {"Property", "Value"}, 0);
	/** The properties the destination types keep secure; their values are masked. */
	private static final Set SECURE_PROPERTIES =
		new HashSet(Arrays.asList(new String[] {"jco.client.passwd", "jco.destination.repository.passwd", "PASSWORD",
			Context.SECURITY_CREDENTIALS}));
	/**
	 * Draws eight asterisks whatever the value, so not even the length of a password shows.
	 */
	private final TableCellRenderer maskedRenderer = new DefaultTableCellRenderer() {
		public Component getTableCellRendererComponent(JTable t, Object value, boolean selected, boolean focus, int row, int column) {
			return super.getTableCellRendererComponent(t, "********", selected, focus, row, column);
		}
	};
	private final TableCellEditor maskedEditor = new DefaultCellEditor(new JPasswordField());
	private final JTable table = new JTable(model) {
		public TableCellRenderer getCellRenderer(int row, int column) {
			// The renderer and editor are chosen per cell on each call, so typing PASSWORD as a
			// key masks that row's value at once.
			return isSecureValue(row, column) ? maskedRenderer : super.getCellRenderer(row, column);
		}

		public TableCellEditor getCellEditor(int row, int column) {
			return isSecureValue(row, column) ? maskedEditor : super.getCellEditor(row, column);
		}
	};

	public GenericDestinationPanel() {
		// Without a type, getDestination always builds a GenericDestination.
		this(null);
	}

	/**
	 * @param type the destination type the panel creates through the destination service, or null
	 */
	protected GenericDestinationPanel(String type) {
		this.type = type;
		setLayout(new BorderLayout());
		// For type "RFC" the title reads "Configure RFC Destination:".
		setBorder(new TitledBorder(type == null ? "Destination Properties" : "Configure " + type + " Destination:"));
		add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton add = new JButton("Add Property");
		add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The new row has an empty key, so getDestination skips it until a key is typed.
				model.addRow(new Object[] {"", ""});
			}
		});
		JButton remove = new JButton("Remove Property");
		remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int row = table.getSelectedRow();
				// getSelectedRow gives -1 when no row is selected.
				if (row >= 0) {
					model.removeRow(row);
				}
			}
		});
		buttons.add(add);
		buttons.add(remove);
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * @param dstService the destination service (may be null)
	 * @param props properties shown at first
	 */
	public void init(DestinationService dstService, Properties props) {
		this.destinationService = dstService;
		showProperties(props);
	}

	/**
	 * The destination with the properties of the table (rows with an empty key are left out).
	 */
	public Destination getDestination() {
		// Commits a value still being typed; otherwise the model would lack the last edit.
		if (table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}
		Properties p = new Properties();
		for (int i = 0; i < model.getRowCount(); i++) {
			// Keys are trimmed but values are not. When two rows share a key, the lower row wins,
			// since setProperty overwrites.
			String key = String.valueOf(model.getValueAt(i, 0)).trim();
			if (key.length() > 0) {
				p.setProperty(key, String.valueOf(model.getValueAt(i, 1)));
			}
		}
		if (destinationService != null && type != null) {
			try {
				return destinationService.createDestination(type, p);
			} catch (Exception ex) {
				// Any failure, checked or unchecked, is rethrown with its cause kept.
				throw new IllegalStateException("Cannot create " + type + " destination: " + ex.getMessage(), ex);
			}
		}
		GenericDestination destination = new GenericDestination();
		destination.setDestinationProperties(p);
		return destination;
	}

	public void setDestination(Destination destination) {
		showProperties(destination == null ? null : destination.getDestinationProperties());
	}

	private void showProperties(Properties props) {
		// Clears the table first, so null properties leave it empty.
		model.setRowCount(0);
		if (props != null) {
			// The TreeSet sorts the keys by name; the cast expects every key to be a String.
			for (Iterator i = new TreeSet(props.keySet()).iterator(); i.hasNext();) {
				String key = (String) i.next();
				model.addRow(new Object[] {key, props.getProperty(key)});
			}
		}
	}

	private boolean isSecureValue(int row, int column) {
		// Only column 1 is masked, and the key is trimmed before the lookup, so " PASSWORD "
		// counts too.
		return column == 1 && SECURE_PROPERTIES.contains(String.valueOf(model.getValueAt(row, 0)).trim());
	}
}
