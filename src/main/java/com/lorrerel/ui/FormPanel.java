/*
 * Keeps label/field pairs in a list and rebuilds the whole GridBag layout after each insert or
 * removal. Labels sit in column 0, and fields in column 1 take the spare width.
 */
package com.lorrerel.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** A grid of rows, each a label and its field. */
public class FormPanel extends JPanel {
	private final boolean mRightAlignLabels;
	private final int mHGap, mVGap;
	private final List<JComponent[]> mRows = new ArrayList<>();

	public FormPanel(boolean rightAlignLabels, int hGap, int vGap) {
		super(new GridBagLayout());
		mRightAlignLabels = rightAlignLabels;
		mHGap = hGap;
		mVGap = vGap;
	}

	/** Appends a row and returns the label made for it. */
	public JLabel addWidget(String labelText, JComponent field) {
		JLabel label = new JLabel(labelText);
		addWidget(mRows.size(), label, field);
		return label;
	}

	public void addWidget(int index, JLabel label, JComponent field) {
		label.setHorizontalAlignment(mRightAlignLabels ? SwingConstants.TRAILING : SwingConstants.LEADING);
		label.setLabelFor(field);
		// The index must be between 0 and the row count, or List.add throws.
		mRows.add(index, new JComponent[] { label, field });
		layoutRows();
	}

	public void removeWidget(int index) {
		mRows.remove(index);
		layoutRows();
	}

	private void layoutRows() {
		removeAll();
		GridBagConstraints c = new GridBagConstraints();
		for (int i = 0; i < mRows.size(); i++) {
			c.gridy = i;
			// Every row except the first gets a top gap of vGap, and the label gets a right gap of
			// hGap; with gaps 5 and 3, row 1 gives its label (3,0,0,5) and its field (3,0,0,0).
			c.insets = new Insets(i == 0 ? 0 : mVGap, 0, 0, mHGap);
			c.gridx = 0;
			c.weightx = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(mRows.get(i)[0], c);
			c.gridx = 1;
			c.weightx = 1;
			// This edits the same Insets object the label was added with, which is safe only
			// because a new Insets is made for each row.
			c.insets.right = 0;
			add(mRows.get(i)[1], c);
		}
		revalidate();
		repaint();
	}
}
