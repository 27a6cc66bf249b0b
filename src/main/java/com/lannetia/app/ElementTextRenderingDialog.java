/*
 * A modal dialog for editing the fonts used for entity titles, entity classes, group titles and
 * default notes, plus the maximum entity title width multiple. The constructor copies each value
 * from the document into a working field. Each tab's controls then replace that working copy with
 * a new GraphFontSpec, set a matching changed flag, repaint that tab's preview and enable Apply.
 * applyChanges sends only the flagged values back to the document and clears the flags. The
 * ignoreUpdates flag is raised whenever code moves the controls itself, so the listeners do not
 * mistake those moves for user edits.
 */
package com.lannetia.app;

import com.lorrerel.MathUtils;
import com.lorrerel.Res;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.RSlider;
import com.lorrerel.app.fontdialog.ScrollingFontList;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.graphics.AWT;
import com.lorrerel.ui.BorderUtils;
import com.lorrerel.ui.UiUtils;
import com.lannetia.display.AnnotationShape;
import com.lannetia.display.EntityShape;
import com.lannetia.display.GraphFontSpec;
import com.lannetia.display.GroupShape;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Holds the working copies and changed flags as fields, so the three tabs, the preview panels and
 * applyChanges all read the same state.
 */
public class ElementTextRenderingDialog extends JDialog {
	/**
	 * Empty border in pixels around the whole content pane.
	 */
	public static final int OUTSIDE_BORDER = 16;
	/**
	 * Horizontal and vertical gap in pixels of the content pane's BorderLayout.
	 */
	public static final int GAP = 8;

	/**
	 * Resource bundle that supplies every dialog-specific label, and the "auto" size text that the
	 * size handlers compare against.
	 */
	private static Res bndl = FLRes.r;

	private FLDocument mDocument;

	/**
	 * Enabled by any accepted edit and disabled again after Apply, so its state shows whether
	 * working values differ from what was last sent.
	 */
	JButton applyButton;

	/**
	 * While true, every FontChangeListener returns at once. It is set around each call to
	 * syncControlsToSpec, because selecting list and combo items in code fires the same selection
	 * and action events as a user edit.
	 */
	boolean ignoreUpdates;

	/**
	 * Working copies start as the document's values. They are replaced, never mutated, and go back
	 * to the document only through applyChanges.
	 */
	private GraphFontSpec entityTitlesFont;
	/**
	 * Each changed flag is set when its working value is replaced and cleared by applyChanges. It
	 * decides whether that value is passed on or sent as null or 0.0.
	 */
	private boolean entityTitlesFontChanged;
	private GraphFontSpec entityClassesFont;
	private boolean entityClassesFontChanged;
	/**
	 * Width multiple restored by the width reset button. It lies inside the slider's 1.0 to 6.0
	 * range.
	 */
	private static double defaultEntityTitleWidth = 1.0;
	/**
	 * Kept unclamped: a document value of 8.0 shows on the slider as 6.0 but stays 8.0 here until
	 * the slider or reset changes it.
	 */
	private double entityWidths;
	private boolean entityWidthsChanged;
	private FontEditingControls entityFontControls;
	private JRadioButton entityTitleRadioBtn;
	private JRadioButton entityClassRadioBtn;

	/**
	 * True exactly while the "auto" entry sits at index 0 of the entity size combo box. The radio
	 * handlers use it so the entry is inserted or removed only once.
	 */
	private boolean autoAdded;

	private RSlider widthSlider;
	private EntityPreviewPanel entityPreview;

	private GraphFontSpec groupTitlesFont;
	private boolean groupTitlesFontChanged;
	private FontEditingControls groupFontControls;
	private GroupPreviewPanel groupPreview;

	private GraphFontSpec defaultNotesFont;
	private boolean defaultNotesFontChanged;
	private FontEditingControls noteFontControls;
	private AnnotationPreviewPanel notePreview;

	/**
	 * Callback shared by the family list, style list, size combo and reset button of one
	 * FontEditingControls. The id says which of them fired.
	 */
	private interface FontChangeListener {
		public void valueChanged(FontEditingControls controls, int id);
	}

	/**
	 * Event ids passed to FontChangeListener.valueChanged, one per editing control.
	 */
	private static final int FAMILY_CHANGED = 1;
	private static final int SIZE_CHANGED = 2;
	private static final int STYLE_CHANGED = 3;
	private static final int RESET_TO_DEFAULT = 4;

	/**
	 * Groups the widgets of one font editor so a single listener and syncControlsToSpec can work
	 * on any of the three tabs.
	 */
	private class FontEditingControls {
		public JPanel panel;
		public ScrollingFontList fontList;
		public JComboBox fontSizesComboBox;
		public JList fontStylesList;
		public FontChangeListener listener;
	}

	/**
	 * Draws a sample entity using the current working title font, class font and width, so it
	 * shows unapplied edits after every repaint.
	 */
	private class EntityPreviewPanel extends JPanel {
		@Override
		public void paint(Graphics graphics) {
			super.paint(graphics);
			Graphics2D g2 = (Graphics2D) graphics;
			AWT.setHighQualityRenderingHints(g2);

			// getBounds is in the parent's coordinates. Moving the origin to zero gives the
			// panel's own drawing area.
			Rect2 previewBounds = new Rect2(getBounds()).setOrigin(Point2.ZERO);

			EntityClass entityClass = mDocument.getDefaultPreviewEntityClass();
			// Builds a throwaway shape on each paint from the document's preview entity class, so
			// a font change needs nothing more than repaint.
			EntityShape entityShape = new EntityShape(this, FLRes.r.get("fl.elementtext.preview.long"), 0, entityClass,
					0, 0, null, null, 1.0, entityTitlesFont, entityClassesFont, entityWidths);
			Rect2 previewTextBounds = previewBounds.inset(5.0);
			// Places the shape's frame inside the area inset by 5 pixels before drawing.
			entityShape.setFrame(entityShape.frame().alignTo(previewTextBounds, 18));
			entityShape.draw(g2, true);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(600, 200);
		}
	}

	/**
	 * Draws a sample group title with the working group font. It is rebuilt on each paint like the
	 * entity preview.
	 */
	private class GroupPreviewPanel extends JPanel {
		@Override
		public void paint(Graphics graphics) {
			super.paint(graphics);
			Graphics2D g2 = (Graphics2D) graphics;
			AWT.setHighQualityRenderingHints(g2);

			Rect2 previewBounds = new Rect2(getBounds()).setOrigin(Point2.ZERO);

			GroupShape groupShape = new GroupShape(this, FLRes.r.get("fl.elementtext.preview.short"),
					groupTitlesFont, false);
			Rect2 previewTextBounds = previewBounds.inset(5.0);
			groupShape.setFrame(groupShape.frame().alignTo(previewTextBounds, 18));
			groupShape.draw(g2, true);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(400, 200);
		}
	}

	/**
	 * Draws a sample note with the working default note font. It is rebuilt on each paint like the
	 * entity preview.
	 */
	private class AnnotationPreviewPanel extends JPanel {
		@Override
		public void paint(Graphics graphics) {
			super.paint(graphics);
			Graphics2D g2 = (Graphics2D) graphics;
			AWT.setHighQualityRenderingHints(g2);

			Rect2 previewBounds = new Rect2(getBounds()).setOrigin(Point2.ZERO);

			AnnotationShape annotationShape = new AnnotationShape(this, FLRes.r.get("fl.elementtext.preview.long"), 0,
					defaultNotesFont);
			Rect2 previewTextBounds = previewBounds.inset(5.0);
			annotationShape.setFrame(annotationShape.frame().alignTo(previewTextBounds, 18));
			annotationShape.draw(g2, true);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(400, 200);
		}
	}

	/**
	 * Reads the document's current values first, because createDialogContents and
	 * syncControlsToSpec both depend on them.
	 */
	public ElementTextRenderingDialog(Frame parentFrame, FLDocument doc) {
		super(parentFrame, bndl.get("fl.elementtext.title"), true);

		mDocument = doc;

		// These fields must be set before createDialogContents runs, since the width slider's
		// starting value is taken from entityWidths.
		entityTitlesFont = mDocument.getEntityTitleFont();
		entityClassesFont = mDocument.getEntityClassFont();
		entityWidths = mDocument.getTitleWidth();
		groupTitlesFont = mDocument.getGroupTitleFont();
		defaultNotesFont = mDocument.getDefaultNoteFont();

		// The OK and Cancel buttons post WINDOW_CLOSING, and this setting makes that event dispose
		// the dialog.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout(GAP, GAP));
		BorderUtils.addEmptyBorder((JComponent) getContentPane(), OUTSIDE_BORDER);
		add(createDialogContents(), BorderLayout.CENTER);

		// Fills the three editors from the working fonts without setting any changed flag. The
		// entity editor gets the title font because the title radio button starts selected.
		ignoreUpdates = true;
		syncControlsToSpec(entityFontControls, entityTitlesFont);
		syncControlsToSpec(groupFontControls, groupTitlesFont);
		syncControlsToSpec(noteFontControls, defaultNotesFont);
		ignoreUpdates = false;

		AppRes.addCloseActionToDialog(this);

		// Sizes the window to its contents, which must all exist before centering uses that size.
		pack();
		UiUtils.centerWindow(this);
	}

	/**
	 * Stacks the three tabs above a row of OK, Apply and Cancel buttons.
	 */
	private JComponent createDialogContents() {
		Box result = new Box(BoxLayout.Y_AXIS);
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.add(bndl.get("fl.entity"), createEntitiesContents());
		tabbedPane.add(bndl.get("fl.group"), createGroupsContents());
		tabbedPane.add(bndl.get("fl.annotation"), createAnnotationContents());
		result.add(tabbedPane);

		result.add(Box.createVerticalStrut(20));

		Box buttonBox = new Box(BoxLayout.X_AXIS);
		JButton okButton = new JButton(AppRes.r.get("app.ok"));
		// Applies and then closes. Edits not yet applied would otherwise be lost.
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				applyChanges();
				JButton srcComp = (JButton) evt.getSource();
				Window wnd = (Window) srcComp.getRootPane().getParent();
				// Posting WINDOW_CLOSING sends OK through the same close path as the title bar
				// button, and DISPOSE_ON_CLOSE then disposes the dialog.
				WindowEvent closeEvt = new WindowEvent(wnd, WindowEvent.WINDOW_CLOSING);
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(closeEvt);
			}
		});
		buttonBox.add(okButton);
		buttonBox.add(Box.createHorizontalStrut(20));

		applyButton = new JButton(bndl.get("fl.apply"));
		// Sends pending edits but keeps the dialog open. Disabling the button marks the working
		// values as matching the document.
		applyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				applyChanges();
				applyButton.setEnabled(false);
			}
		});
		// Starts disabled because the working values equal the document's until an edit is made.
		applyButton.setEnabled(false);
		buttonBox.add(applyButton);
		buttonBox.add(Box.createHorizontalStrut(20));

		JButton cancelButton = new JButton(AppRes.r.get("app.cancel"));
		// Closes without calling applyChanges. Anything already sent by Apply stays in the
		// document.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				JButton srcComp = (JButton) evt.getSource();
				Window wnd = (Window) srcComp.getRootPane().getParent();
				WindowEvent closeEvt = new WindowEvent(wnd, WindowEvent.WINDOW_CLOSING);
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(closeEvt);
			}
		});
		buttonBox.add(cancelButton);
		result.add(buttonBox);

		return result;
	}

	/**
	 * Returns early when no flag is set, so the document is not called. Otherwise it makes one
	 * setElementTextAttributes call with every value.
	 */
	private void applyChanges() {
		if (!(entityTitlesFontChanged || entityClassesFontChanged || entityWidthsChanged || groupTitlesFontChanged
				|| defaultNotesFontChanged))
			return;

		// Each value not changed is passed as null, or as 0.0 for the width. For example, if only
		// the group font changed, the call carries null, null, 0.0, the group font and null.
		GraphFontSpec entityTitlesFont2 = null;
		GraphFontSpec entityClassesFont2 = null;
		GraphFontSpec groupTitlesFont2 = null;
		GraphFontSpec defaultNotesFont2 = null;
		double entityWidths2 = 0.0;

		if (entityTitlesFontChanged) {
			// Clearing each flag as it is read means a second Apply without new edits returns at
			// the early check.
			entityTitlesFontChanged = false;
			entityTitlesFont2 = entityTitlesFont;
		}

		if (entityClassesFontChanged) {
			entityClassesFontChanged = false;
			entityClassesFont2 = entityClassesFont;
		}

		if (entityWidthsChanged) {
			entityWidthsChanged = false;
			entityWidths2 = entityWidths;
		}

		if (groupTitlesFontChanged) {
			groupTitlesFontChanged = false;
			groupTitlesFont2 = groupTitlesFont;
		}

		if (defaultNotesFontChanged) {
			defaultNotesFontChanged = false;
			defaultNotesFont2 = defaultNotesFont;
		}

		mDocument.setElementTextAttributes(entityTitlesFont2, entityClassesFont2, entityWidths2, groupTitlesFont2,
				defaultNotesFont2);
	}

	/**
	 * Builds the entity tab: the preview with the width slider beneath it on the left, and a font
	 * editor on the right that a pair of radio buttons switches between the title font and the
	 * class font.
	 */
	private JComponent createEntitiesContents() {
		Box result = new Box(BoxLayout.X_AXIS);

		JPanel previewContainer = new JPanel(new BorderLayout());
		entityPreview = new EntityPreviewPanel();
		previewContainer.add(entityPreview, BorderLayout.CENTER);

		JPanel widthPanel = new JPanel(new BorderLayout());

		// The slider's starting value is clamped to its 1.0 to 6.0 range. entityWidths itself is
		// not clamped.
		widthSlider = new RSlider(SwingConstants.HORIZONTAL, 1.0, 6.0, 4, 5,
				MathUtils.clamp(entityWidths, 1.0, 6.0));
		widthSlider.labelMajorTickMarks((DecimalFormat) DecimalFormat.getIntegerInstance());
		widthSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				// Acts only once a drag ends, so one drag marks at most one change instead of
				// firing for each position.
				if (!widthSlider.getModel().getValueIsAdjusting()) {
					double newWidth = widthSlider.getDoubleValue();
					// Comparing first keeps a release at the same value from enabling Apply.
					if (entityWidths != newWidth) {
						entityWidths = newWidth;
						entityWidthsChanged = true;
						entityPreview.repaint();
						applyButton.setEnabled(true);
					}
				}
			}
		});

		widthPanel.add(widthSlider, BorderLayout.CENTER);

		Box resetBox = new Box(BoxLayout.Y_AXIS);
		resetBox.add(Box.createVerticalGlue());
		JButton resetButton = new JButton(bndl.get("fl.reset.to.default"));
		// Sets entityWidths before moving the slider. If moving the slider fires the change
		// listener, it then finds the values equal and does nothing more.
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (entityWidths != defaultEntityTitleWidth) {
					entityWidths = defaultEntityTitleWidth;
					widthSlider.setDoubleValue(defaultEntityTitleWidth);
					entityWidthsChanged = true;
					entityPreview.repaint();
					applyButton.setEnabled(true);
				}
			}
		});
		resetBox.add(resetButton);
		resetBox.add(Box.createVerticalGlue());
		widthPanel.add(resetBox, BorderLayout.EAST);

		BorderUtils.addTitledBorder(widthPanel, bndl.get("fl.maximum.width.multiple"));
		previewContainer.add(widthPanel, BorderLayout.SOUTH);

		result.add(previewContainer);
		// One listener serves both entity fonts. Each case picks the class font when the class
		// radio button is selected and the title font otherwise.
		entityFontControls = makeFontEditingArea(new FontChangeListener() {
			@Override
			public void valueChanged(FontEditingControls fontControls, int id) {
				// Ignores events caused by syncControlsToSpec, such as on a radio switch or reset.
				if (ignoreUpdates)
					return;

				switch (id) {
				case FAMILY_CHANGED:
					String newFamily = (String) fontControls.fontList.getList().getSelectedValue();
					// A new spec keeps the other two properties of the font being edited and takes
					// only the new family.
					if (entityClassRadioBtn.isSelected()) {
						if (!entityClassesFont.family.equals(newFamily)) {
							entityClassesFont = new GraphFontSpec(newFamily, entityClassesFont.style,
									entityClassesFont.size);
							entityClassesFontChanged = true;
							entityPreview.repaint();
							applyButton.setEnabled(true);
						}
					} else {
						if (!entityTitlesFont.family.equals(newFamily)) {
							entityTitlesFont = new GraphFontSpec(newFamily, entityTitlesFont.style, entityTitlesFont.size);
							entityTitlesFontChanged = true;
							entityPreview.repaint();
							applyButton.setEnabled(true);
						}
					}
					break;

				case SIZE_CHANGED:
					// The selected item may be the "auto" entry or typed text. Text that is not a
					// number makes parseInt throw, and the combo's listener discards the
					// exception, leaving the spec unchanged.
					String newSizeStr = (String) fontControls.fontSizesComboBox.getSelectedItem();
					int newSize;
					// A size of 0 stands for automatic sizing
					if (newSizeStr.equals(bndl.get("fl.auto")))
						newSize = 0;
					else
						newSize = Integer.parseInt(newSizeStr);
					if (entityClassRadioBtn.isSelected()) {
						if (entityClassesFont.size != newSize) {
							entityClassesFont = new GraphFontSpec(entityClassesFont.family, entityClassesFont.style, newSize);
							entityClassesFontChanged = true;
							entityPreview.repaint();
							applyButton.setEnabled(true);
						}
					} else {
						if (entityTitlesFont.size != newSize) {
							entityTitlesFont = new GraphFontSpec(entityTitlesFont.family, entityTitlesFont.style, newSize);
							entityTitlesFontChanged = true;
							entityPreview.repaint();
							applyButton.setEnabled(true);
						}
					}
					break;

				case STYLE_CHANGED:
					// Turns the list index into Font style bits. Index 3 gives BOLD|ITALIC, which
					// is 3, the same index syncControlsToSpec computes for that style.
					int newStyle = fontControls.fontStylesList.getSelectedIndex();
					switch (newStyle) {
					case 0:
						newStyle = Font.PLAIN;
						break;
					case 1:
						newStyle = Font.BOLD;
						break;
					case 2:
						newStyle = Font.ITALIC;
						break;
					case 3:
						newStyle = Font.BOLD | Font.ITALIC;
						break;
					default:
						break;
					}
					if (entityClassRadioBtn.isSelected()) {
						if (entityClassesFont.style != newStyle) {
							entityClassesFont = new GraphFontSpec(entityClassesFont.family, newStyle, entityClassesFont.size);
							entityClassesFontChanged = true;
							entityPreview.repaint();
							applyButton.setEnabled(true);
						}
					} else {
						if (entityTitlesFont.style != newStyle) {
							entityTitlesFont = new GraphFontSpec(entityTitlesFont.family, newStyle, entityTitlesFont.size);
							entityTitlesFontChanged = true;
							entityPreview.repaint();
							applyButton.setEnabled(true);
						}
					}
					break;

				// Replaces the target font with its EntityShape default only if they differ, so a
				// reset on a font already at its default neither marks a change nor enables Apply.
				case RESET_TO_DEFAULT:
					if (entityClassRadioBtn.isSelected()) {
						if (!entityClassesFont.equals(EntityShape.getDefaultClassFont())) {
							entityClassesFont = EntityShape.getDefaultClassFont();
							entityClassesFontChanged = true;
							entityPreview.repaint();
							applyButton.setEnabled(true);

							// The editor must then show the default. Updates stay suppressed so
							// the selection events do not rebuild the spec one property at a time.
							ignoreUpdates = true;
							syncControlsToSpec(entityFontControls, entityClassesFont);
							ignoreUpdates = false;
						}
					} else {
						if (!entityTitlesFont.equals(EntityShape.getDefaultTitleFont())) {
							entityTitlesFont = EntityShape.getDefaultTitleFont();
							entityTitlesFontChanged = true;
							entityPreview.repaint();
							applyButton.setEnabled(true);

							ignoreUpdates = true;
							syncControlsToSpec(entityFontControls, entityTitlesFont);
							ignoreUpdates = false;
						}
					}
					break;

				default:
					break;
				}
			}
		});

		// Only the entity title font offers "auto" (size 0). The entry is added here because the
		// title radio button starts selected.
		entityFontControls.fontSizesComboBox.insertItemAt(bndl.get("fl.auto"), 0);
		autoAdded = true;

		Box titleAndClassBox = new Box(BoxLayout.X_AXIS);
		titleAndClassBox.add(Box.createHorizontalGlue());
		entityTitleRadioBtn = new JRadioButton(bndl.get("fl.entity.title"));
		entityTitleRadioBtn.setSelected(true);
		// The two radio buttons are not in a ButtonGroup, so each handler sets both selections
		// itself. All of the work runs with updates suppressed.
		entityTitleRadioBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ignoreUpdates = true;
				// Puts "auto" back before syncing, so a title size of 0 can be selected as that
				// entry.
				if (!autoAdded) {
					entityFontControls.fontSizesComboBox.insertItemAt(bndl.get("fl.auto"), 0);
					autoAdded = true;
				}
				syncControlsToSpec(entityFontControls, entityTitlesFont);
				entityTitleRadioBtn.setSelected(true);
				entityClassRadioBtn.setSelected(false);
				ignoreUpdates = false;
			}
		});
		titleAndClassBox.add(entityTitleRadioBtn);
		titleAndClassBox.add(Box.createHorizontalStrut(10));
		entityClassRadioBtn = new JRadioButton(bndl.get("fl.entity.class"));
		// Removes "auto" before showing the class font, so the class font's sizes are only the
		// numeric entries.
		entityClassRadioBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ignoreUpdates = true;
				if (autoAdded) {
					// Removing index 0 may change the selected item and fire the combo's action
					// event, which the raised ignoreUpdates flag blocks.
					entityFontControls.fontSizesComboBox.removeItemAt(0);
					autoAdded = false;
				}
				syncControlsToSpec(entityFontControls, entityClassesFont);
				entityTitleRadioBtn.setSelected(false);
				entityClassRadioBtn.setSelected(true);
				ignoreUpdates = false;
			}
		});
		titleAndClassBox.add(entityClassRadioBtn);
		entityFontControls.panel.add(titleAndClassBox, BorderLayout.NORTH);
		BorderUtils.addEtchedBorder(entityFontControls.panel);
		result.add(entityFontControls.panel);

		return result;
	}

	/**
	 * Builds the group tab: a preview and one font editor for group titles. It offers no "auto"
	 * size, so every size goes through parseInt.
	 */
	private JComponent createGroupsContents() {
		Box result = new Box(BoxLayout.X_AXIS);
		JPanel previewContainer = new JPanel(new BorderLayout());
		groupPreview = new GroupPreviewPanel();
		previewContainer.add(groupPreview, BorderLayout.CENTER);
		result.add(previewContainer);

		groupFontControls = makeFontEditingArea(new FontChangeListener() {
			@Override
			public void valueChanged(FontEditingControls fontControls, int id) {
				if (ignoreUpdates)
					return;

				switch (id) {
				case FAMILY_CHANGED:
					String newFamily = (String) fontControls.fontList.getList().getSelectedValue();
					if (!groupTitlesFont.family.equals(newFamily)) {
						groupTitlesFont = new GraphFontSpec(newFamily, groupTitlesFont.style, groupTitlesFont.size);
						groupTitlesFontChanged = true;
						groupPreview.repaint();
						applyButton.setEnabled(true);
					}
					break;

				case SIZE_CHANGED:
					String newSizeStr = (String) fontControls.fontSizesComboBox.getSelectedItem();
					// The combo is editable, so this parse can throw. The exception is discarded
					// by the combo's listener and the group font is not replaced.
					int newSize = Integer.parseInt(newSizeStr);
					if (groupTitlesFont.size != newSize) {
						groupTitlesFont = new GraphFontSpec(groupTitlesFont.family, groupTitlesFont.style, newSize);
						groupTitlesFontChanged = true;
						groupPreview.repaint();
						applyButton.setEnabled(true);
					}
					break;

				case STYLE_CHANGED:
					int newStyle = fontControls.fontStylesList.getSelectedIndex();
					switch (newStyle) {
					case 0:
						newStyle = Font.PLAIN;
						break;
					case 1:
						newStyle = Font.BOLD;
						break;
					case 2:
						newStyle = Font.ITALIC;
						break;
					case 3:
						newStyle = Font.BOLD | Font.ITALIC;
						break;
					default:
						break;
					}
					if (groupTitlesFont.style != newStyle) {
						groupTitlesFont = new GraphFontSpec(groupTitlesFont.family, newStyle, groupTitlesFont.size);
						groupTitlesFontChanged = true;
						groupPreview.repaint();
						applyButton.setEnabled(true);
					}
					break;

				case RESET_TO_DEFAULT:
					if (!groupTitlesFont.equals(GroupShape.getDefaultTitleFont())) {
						groupTitlesFont = GroupShape.getDefaultTitleFont();
						groupTitlesFontChanged = true;
						groupPreview.repaint();
						applyButton.setEnabled(true);

						ignoreUpdates = true;
						syncControlsToSpec(groupFontControls, groupTitlesFont);
						ignoreUpdates = false;
					}
					break;

				default:
					break;
				}
			}
		});

		Box groupTitleBox = new Box(BoxLayout.X_AXIS);
		groupTitleBox.add(Box.createHorizontalGlue());
		groupTitleBox.add(new JLabel(bndl.get("fl.group.title")));
		groupTitleBox.add(Box.createHorizontalGlue());
		groupFontControls.panel.add(groupTitleBox, BorderLayout.NORTH);

		BorderUtils.addEtchedBorder(groupFontControls.panel);
		result.add(groupFontControls.panel);

		return result;
	}

	/**
	 * Builds the notes tab. Its flow matches the group tab but works on defaultNotesFont and its
	 * own preview.
	 */
	private JComponent createAnnotationContents() {
		Box result = new Box(BoxLayout.X_AXIS);
		JPanel previewContainer = new JPanel(new BorderLayout());
		notePreview = new AnnotationPreviewPanel();
		previewContainer.add(notePreview, BorderLayout.CENTER);
		result.add(previewContainer);

		noteFontControls = makeFontEditingArea(new FontChangeListener() {
			@Override
			public void valueChanged(FontEditingControls fontControls, int id) {
				if (ignoreUpdates)
					return;

				switch (id) {
				case FAMILY_CHANGED:
					String newFamily = (String) fontControls.fontList.getList().getSelectedValue();
					if (!defaultNotesFont.family.equals(newFamily)) {
						defaultNotesFont = new GraphFontSpec(newFamily, defaultNotesFont.style, defaultNotesFont.size);
						defaultNotesFontChanged = true;
						notePreview.repaint();
						applyButton.setEnabled(true);
					}
					break;

				case SIZE_CHANGED:
					String newSizeStr = (String) fontControls.fontSizesComboBox.getSelectedItem();
					int newSize = Integer.parseInt(newSizeStr);
					if (defaultNotesFont.size != newSize) {
						defaultNotesFont = new GraphFontSpec(defaultNotesFont.family, defaultNotesFont.style, newSize);
						defaultNotesFontChanged = true;
						notePreview.repaint();
						applyButton.setEnabled(true);
					}
					break;

				case STYLE_CHANGED:
					int newStyle = fontControls.fontStylesList.getSelectedIndex();
					switch (newStyle) {
					case 0:
						newStyle = Font.PLAIN;
						break;
					case 1:
						newStyle = Font.BOLD;
						break;
					case 2:
						newStyle = Font.ITALIC;
						break;
					case 3:
						newStyle = Font.BOLD | Font.ITALIC;
						break;
					default:
						break;
					}
					if (defaultNotesFont.style != newStyle) {
						defaultNotesFont = new GraphFontSpec(defaultNotesFont.family, newStyle, defaultNotesFont.size);
						defaultNotesFontChanged = true;
						notePreview.repaint();
						applyButton.setEnabled(true);
					}
					break;

				case RESET_TO_DEFAULT:
					// Compares against the annotation default so a reset with no effect marks
					// nothing as changed.
					if (!defaultNotesFont.equals(AnnotationShape.getDefaultNoteFont())) {
						defaultNotesFont = AnnotationShape.getDefaultNoteFont();
						defaultNotesFontChanged = true;
						notePreview.repaint();
						applyButton.setEnabled(true);

						ignoreUpdates = true;
						syncControlsToSpec(noteFontControls, defaultNotesFont);
						ignoreUpdates = false;
					}
					break;

				default:
					break;
				}
			}
		});

		Box noteTitleBox = new Box(BoxLayout.X_AXIS);
		noteTitleBox.add(Box.createHorizontalGlue());
		noteTitleBox.add(new JLabel(bndl.get("fl.default.annotation.font")));
		noteTitleBox.add(Box.createHorizontalGlue());
		noteFontControls.panel.add(noteTitleBox, BorderLayout.NORTH);

		BorderUtils.addEtchedBorder(noteFontControls.panel);
		result.add(noteFontControls.panel);

		return result;
	}

	/**
	 * Builds a font editor of family, style and size controls plus a reset button. Each control
	 * forwards its event to the listener with its own id, and the listener holds all the logic.
	 */
	private FontEditingControls makeFontEditingArea(final FontChangeListener listener) {
		final FontEditingControls controls = new FontEditingControls();

		controls.listener = listener;

		Box fontBox = new Box(BoxLayout.Y_AXIS);

		JPanel fontPanel = new JPanel();
		controls.fontList = new ScrollingFontList();
		// Every selection change, including one made by syncControlsToSpec, reaches the listener.
		// That listener returns early while ignoreUpdates is set.
		controls.fontList.getList().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				if (controls.listener != null)
					controls.listener.valueChanged(controls, FAMILY_CHANGED);
			}
		});
		fontPanel.add(controls.fontList);
		BorderUtils.addTitledBorder(fontPanel, AppRes.r.get("app.font"));
		fontBox.add(fontPanel);

		JPanel stylePanel = new JPanel();
		String[] styleStrings = new String[] { AppRes.r.get("app.plain"), AppRes.r.get("app.bold"),
				AppRes.r.get("app.italic"), AppRes.r.get("app.bold.italic") };
		// The order of these entries is what the STYLE_CHANGED cases and syncControlsToSpec rely
		// on: plain, bold, italic, bold italic.
		controls.fontStylesList = new JList(styleStrings);
		controls.fontStylesList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent evt) {
				if (controls.listener != null)
					controls.listener.valueChanged(controls, STYLE_CHANGED);
			}
		});
		controls.fontStylesList.setBorder(BorderFactory.createEtchedBorder());
		// Fixes the width at 120 pixels but keeps the list's natural height for the four entries.
		controls.fontStylesList.setPreferredSize(
				new Dimension(120, controls.fontStylesList.getPreferredSize().height));
		stylePanel.add(controls.fontStylesList);
		BorderUtils.addTitledBorder(stylePanel, AppRes.r.get("app.style"));
		fontBox.add(stylePanel);

		JPanel sizePanel = new JPanel();
		// The entity editor later inserts "auto" at index 0, so code must not assume these sizes
		// are the only items.
		String[] sizeStrings = new String[] { "6", "8", "9", "10", "11", "12", "13", "14", "16", "18", "20", "24",
				"28", "32", "40", "44", "48", "54", "60" };
		controls.fontSizesComboBox = new JComboBox(sizeStrings);
		controls.fontSizesComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Any exception from the listener is caught and dropped, so a typed size that does
				// not parse leaves the font unchanged.
				try {
					if (controls.listener != null)
						controls.listener.valueChanged(controls, SIZE_CHANGED);
				} catch (Exception exc) {
				}
			}
		});
		// Editable, so users can type sizes missing from the list, such as 15.
		controls.fontSizesComboBox.setEditable(true);
		sizePanel.add(controls.fontSizesComboBox);
		BorderUtils.addTitledBorder(sizePanel, AppRes.r.get("app.size"));
		fontBox.add(sizePanel);

		fontBox.add(Box.createVerticalStrut(12));

		JPanel resetPanel = new JPanel();
		JButton resetButton = new JButton(bndl.get("fl.reset.to.default"));
		// Calls the listener without a null check. Every editor here gets its listener set before
		// this method returns.
		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				controls.listener.valueChanged(controls, RESET_TO_DEFAULT);
			}
		});
		resetPanel.add(resetButton);
		fontBox.add(resetPanel);

		// Callers add their own heading at NORTH of this panel, which is why it uses BorderLayout.
		controls.panel = new JPanel(new BorderLayout());
		controls.panel.add(fontBox, BorderLayout.CENTER);

		return controls;
	}

	/**
	 * Puts the editor's selections in line with spec. Callers must set ignoreUpdates first, or
	 * each selection would fire a change back into the working font.
	 */
	private void syncControlsToSpec(FontEditingControls controls, GraphFontSpec spec) {
		controls.fontList.getList().setSelectedValue(spec.family, true);

		// Adds 1 for bold and 2 for italic. For example, BOLD|ITALIC gives 1 + 2 = 3, the bold
		// italic entry.
		int styleIndex = ((((spec.style & Font.BOLD) != 0) ? 1 : 0) + (((spec.style & Font.ITALIC) != 0) ? 2 : 0));
		controls.fontStylesList.setSelectedIndex(styleIndex);

		// Size 0 maps to the "auto" text. Only the entity title editor has that entry in its list.
		String sizeStr = (spec.size == 0) ? bndl.get("fl.auto") : Integer.toString(spec.size);
		controls.fontSizesComboBox.setSelectedItem(sizeStr);
	}
}
