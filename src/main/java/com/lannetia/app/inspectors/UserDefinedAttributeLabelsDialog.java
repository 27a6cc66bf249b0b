/*
 * Modal dialog for choosing, for each user-defined attribute name found on the document's graph
 * elements, which of four element kinds (entity, junctor, group, edge) show that attribute as a
 * label. Setup collects and sorts the decoded names, reads the document's label map and builds a
 * table with four checkbox columns plus two button columns that tick or clear a whole row. OK
 * commits any open cell edit, posts a window-closing event, then rebuilds a bit-mask map from the
 * table; only if that map differs does it replace the stored data and send "changed" to the
 * listener, after which getData returns it. Cancel just closes.
 */
package com.lannetia.app.inspectors;

import com.lorrerel.ObjectUtils;
import com.lorrerel.Res;
import com.lorrerel.app.AppRes;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.ButtonColumn;
import com.lorrerel.ui.UiUtils;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class UserDefinedAttributeLabelsDialog extends JDialog implements TableModelListener, ListSelectionListener
{
	/**
	 * Empty border width around the content pane; GAP is the spacing used by the layout and
	 * between table and buttons.
	 */
	public static final int OUTSIDE_BORDER = 16;
	public static final int GAP = 8;

	private static Res bndl = FLRes.r;
	private FLApplication mApp = FLApplication.myApp();
	/**
	 * Sorted, duplicate-free decoded names; list position equals table row, which the OK handler
	 * depends on.
	 */
	private LinkedList<String> mNames;
	/**
	 * Name to bit mask: bit 0 entity, bit 1 junctor, bit 2 group, bit 3 edge; names whose mask
	 * would be 0 are absent.
	 */
	private HashMap<String, Integer> mLabelData;
	private ActionListener mListener;
	private JTable mNamesTable;

	public UserDefinedAttributeLabelsDialog(Dialog owner, FLDocument document, ActionListener actionListener)
	{
		super(owner, bndl.get("fl.uda.labels.title"), true);
		initDialog(document, actionListener);
	}

	public UserDefinedAttributeLabelsDialog(Frame owner, FLDocument document, ActionListener actionListener)
	{
		super(owner, bndl.get("fl.uda.labels.title"), true);
		initDialog(document, actionListener);
	}

	/**
	 * Returns the map read from the document, or the new map built by OK if it differed.
	 */
	public HashMap<String, Integer> getData()
	{
		return mLabelData;
	}

	private void initDialog(FLDocument document, ActionListener listener)
	{
		mNames = new LinkedList<String>();

		// Every attribute key of every element is scanned; the contains check keeps each decoded
		// name once.
		for (GraphElement e : document.graph().elements())
		{
			for (String attrName : document.graph().attributes(e).keySet())
			{
				if (DecisionGraphOperatorFamily.isUserDefinedAttributeName(attrName))
				{
					String udaName = DecisionGraphOperatorFamily.decodeUserDefinedAttributeName(attrName);
					if (!mNames.contains(udaName))
					{
						mNames.add(udaName);
					}
				}
			}
		}

		// Sorting must happen before the table is built, since rows are filled in list order.
		Collections.sort(mNames);

		mLabelData = document.getUDALabelData();
		mListener = listener;
		// The closing events posted by OK and Cancel therefore dispose the dialog.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(GAP, GAP));
		BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);
		add(createDialogContents(), BorderLayout.CENTER);
		AppRes.addCloseActionToDialog(this);
		pack();
		UiUtils.centerWindow(this);
	}

	private JComponent createDialogContents()
	{
		Box inner = new Box(BoxLayout.Y_AXIS);
		inner.add(createTable());
		inner.add(Box.createVerticalStrut(GAP));
		inner.add(createButtons());
		return inner;
	}

	private JComponent createTable()
	{
		String columnNames[] = { bndl.get("fl.uda.labels.name"), bndl.get("fl.entity"), bndl.get("fl.junctor"), bndl.get(
				"fl.group"), bndl.get("fl.edge"), "", "" };
		Object rowData[][] = { };

		rowData = new Object[mNames.size()][];

		int index = 0;

		String allText = bndl.get("fl.all");
		String noneText = bndl.get("fl.none");

		for (String udaName : mNames)
		{
			// A name with no entry starts with all four boxes unticked.
			Integer iObj = mLabelData.get(udaName);

			boolean entity = false;
			boolean junctor = false;
			boolean group = false;
			boolean edge = false;

			if (iObj != null)
			{
				int i = iObj;

				// One bit per element kind: entity, junctor, group, edge
				entity = (i & (1 << 0)) != 0;
				junctor = (i & (1 << 1)) != 0;
				group = (i & (1 << 2)) != 0;
				edge = (i & (1 << 3)) != 0;
			}

			// Columns 5 and 6 hold the captions for the row-wide buttons.
			Object[] row = { udaName, entity, junctor, group, edge, allText, noneText };

			rowData[index++] = row;
		}

		mNamesTable = new JTable();

		mNamesTable.setModel(new NonEditableColumnsModel(rowData, columnNames));
		mNamesTable.setShowHorizontalLines(true);
		mNamesTable.setShowVerticalLines(true);
		mNamesTable.setGridColor(Color.lightGray);
		mNamesTable.setRowSelectionAllowed(false);
		mNamesTable.setFocusable(false);
		mNamesTable.getModel().addTableModelListener(this);

		// The action command is parsed as the row index; this button ticks flag columns 1 to 4 of
		// that row.
		new ButtonColumn(mNamesTable, new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				int row = Integer.valueOf(e.getActionCommand());
				TableModel model = mNamesTable.getModel();

				for (int i = 1; i < 5; ++i)
				{
					model.setValueAt(Boolean.TRUE, row, i);
				}
			}
		}, 5);

		// Same as above, but clears columns 1 to 4.
		new ButtonColumn(mNamesTable, new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				int row = Integer.valueOf(e.getActionCommand());
				TableModel model = mNamesTable.getModel();

				for (int i = 1; i < 5; ++i)
				{
					model.setValueAt(Boolean.FALSE, row, i);
				}
			}
		}, 6);


		JScrollPane scroller = new JScrollPane(mNamesTable);
		mNamesTable.setFillsViewportHeight(true);
		// In a non-editable application the table is disabled, so boxes cannot be changed.
		mNamesTable.setEnabled(mApp.isEditable());
		return scroller;
	}

	private Box createButtons()
	{
		Box b = new Box(BoxLayout.X_AXIS);
		JButton ok = new JButton(AppRes.r.get("app.ok"));

		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Ending an active edit writes a checkbox still being edited into the model before
				// the model is read.
				if (mNamesTable.isEditing())
				{
					try
					{
						mNamesTable.getCellEditor().stopCellEditing();
					}
					catch (Exception ex)
					{
					}
				}

				JButton b = (JButton) e.getSource();
				Window w = (Window) b.getRootPane().getParent();
				// The closing event is only queued, so the rest of this handler still reads the
				// table before the dialog is disposed.
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));

				HashMap<String, Integer> newLabelData = new HashMap<String, Integer>();

				for (int i = 0; i < mNames.size(); ++i)
				{
					int flags = 0;
					
					// Column j+1 maps to bit j; for example entity and edge ticked gives 1 | 8 =
					// 9.
					for (int j = 0; j < 4; ++j)
					{
						if (mNamesTable.getModel().getValueAt(i, j + 1) == Boolean.TRUE)
						{
							flags |= (1 << j);
						}
					}

					// Rows with no boxes ticked are left out, matching the absent-means-none
					// reading on load.
					if (flags != 0)
					{
						String udaName = mNames.get(i);
						newLabelData.put(udaName, flags);
					}
				}

				// The listener hears nothing when the ticks match the loaded map.
				if (ObjectUtils.different(newLabelData, mLabelData))
				{
					mLabelData = newLabelData;
					mListener.actionPerformed(new ActionEvent(UserDefinedAttributeLabelsDialog.this, ActionEvent.ACTION_FIRST, "changed"));
				}
			}
		});

		b.add(ok);
		
		// Cancel appears only in editable mode; otherwise OK alone closes the dialog.
		if (mApp.isEditable())
		{
			b.add(Box.createHorizontalGlue());
		
			JButton cancel = new JButton(AppRes.r.get("app.cancel"));
	
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					JButton b = (JButton) e.getSource();
					Window w = (Window) b.getRootPane().getParent();
					Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
				}
			});
	
			b.add(cancel);
		}
		
		return b;
	}

	@Override
	public void tableChanged(TableModelEvent e)
	{
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
	}

	@SuppressWarnings("serial")
	private class NonEditableColumnsModel extends DefaultTableModel
	{
		public NonEditableColumnsModel(Object[][] rowData, String[] headers)
		{
			super(rowData, headers);
		}

		public boolean isCellEditable(int row, int col)
		{
			if (col == 0)
			{
				return false;
			}

			return true;
		}

		public Class getColumnClass(int columnIndex)
		{
			// The column class comes from row 0: String for names and button captions, Boolean for
			// the flag columns, which JTable renders as checkboxes.
			return getValueAt(0, columnIndex).getClass();
		}
	}
}
