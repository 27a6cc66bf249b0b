/*
 * Turns one table column into buttons by installing a single object as both renderer and editor. A
 * button click ends the edit and then calls the action with the model row.
 */
package com.lorrerel.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Shows each cell of a table column on a button. A click calls the action with the row index as
 * its command.
 */
public class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor {
	private final JTable mTable;
	private final Action mAction;
	/**
	 * One button paints every cell of the column, and the other is the live editor in the cell
	 * being clicked.
	 */
	private final JButton mRenderButton = new JButton();
	private final JButton mEditButton = new JButton();
	private Object mValue;

	public ButtonColumn(JTable table, Action action, int column) {
		mTable = table;
		mAction = action;
		mEditButton.setFocusPainted(false);
		mEditButton.addActionListener(e -> {
			// The row must be read before fireEditingStopped, because stopping the edit resets the
			// table's editing row to -1. Converting it to the model index keeps it correct when
			// the table is sorted or filtered.
			int row = mTable.convertRowIndexToModel(mTable.getEditingRow());
			fireEditingStopped();
			mAction.actionPerformed(new ActionEvent(mTable, ActionEvent.ACTION_PERFORMED, Integer.toString(row)));
		});
		TableColumn tc = table.getColumnModel().getColumn(column);
		tc.setCellRenderer(this);
		tc.setCellEditor(this);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		mRenderButton.setText(value == null ? "" : value.toString());
		return mRenderButton;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The cell's own value is stored so that getCellEditorValue writes the same value back
		// when the edit stops.
		mValue = value;
		mEditButton.setText(value == null ? "" : value.toString());
		return mEditButton;
	}

	@Override
	public Object getCellEditorValue() {
		return mValue;
	}
}
