/*
 * Paints each row of a class tree. Class rows get a built-in or editable marker paired with the
 * class's own icon and a tooltip. Domain rows get an open or closed marker for their built-in or
 * editable kind, paired with a shared domain icon. Other code stores the drop-target row with
 * setDropRow, and painting underlines that row in red. Swing reuses one renderer for every row, so
 * each call sets the icon gap, tooltip and border again.
 */
package com.lannetia.app.classes;

import com.lorrerel.ui.IconPair;
import com.lorrerel.ui.Platform;
import com.lannetia.app.FLRes;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.Color;
import java.awt.Component;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.tree.DefaultTreeCellRenderer;

public class FLClassTreeRenderer extends DefaultTreeCellRenderer
{
	/**
	 * Static icons are loaded once and shared by all renderer instances: the 9-point markers feed
	 * the class pairs and the 13-by-13 list-item icons feed the domain pairs.
	 */
	private static final Icon DOMAIN_ICON = FLRes.r.getSVGIcon("DomainItem.svg", 16f);

	private static final Icon USER_DEFINED_DOMAIN_ICON = FLRes.r.getSVGIcon("DomainUserDefined.svg", 9f);
	private static final Icon BUILT_IN_DOMAIN_ICON = FLRes.r.getSVGIcon("DomainBuiltIn.svg", 9f);

	private static final Icon USER_DEFINED_DOMAIN_OPEN_ICON =
			FLRes.r.getSVGIcon("ListItemOpen2.svg", Float.valueOf(13f), Float.valueOf(13f));
	private static final Icon USER_DEFINED_DOMAIN_CLOSED_ICON =
			FLRes.r.getSVGIcon("ListItemClosed2.svg", Float.valueOf(13f), Float.valueOf(13f));

	private static final Icon BUILT_IN_DOMAIN_OPEN_ICON =
			FLRes.r.getSVGIcon("ListItemOpen.svg", Float.valueOf(13f), Float.valueOf(13f));
	private static final Icon BUILT_IN_DOMAIN_CLOSED_ICON =
			FLRes.r.getSVGIcon("ListItemClosed.svg", Float.valueOf(13f), Float.valueOf(13f));

	ResourceBundle bndl = FLRes.r.getBundle();

	/**
	 * Each pair is reused for every row of its kind, and its row-specific icon is set just before
	 * the pair is handed to the label.
	 */
	IconPair mEditableClassIcon =
			new IconPair(USER_DEFINED_DOMAIN_ICON, 2);
	IconPair mBuiltInClassIcon =
			new IconPair(BUILT_IN_DOMAIN_ICON, 2);
	IconPair mEditableDomainOpenIcon =
			new IconPair(USER_DEFINED_DOMAIN_OPEN_ICON, USER_DEFINED_DOMAIN_OPEN_ICON,
					4);
	IconPair mBuiltInDomainOpenIcon =
			new IconPair(BUILT_IN_DOMAIN_OPEN_ICON, BUILT_IN_DOMAIN_OPEN_ICON,
					4);
	IconPair mEditableDomainClosedIcon =
			new IconPair(USER_DEFINED_DOMAIN_CLOSED_ICON, USER_DEFINED_DOMAIN_CLOSED_ICON,
					4);
	IconPair mBuiltInDomainClosedIcon =
			new IconPair(BUILT_IN_DOMAIN_CLOSED_ICON, BUILT_IN_DOMAIN_CLOSED_ICON,
					4);

	/**
	 * The row index to underline; -1 matches no row, because JTree row indexes start at 0.
	 */
	private int mDropRow = -1;
	private Border redBorder = new MatteBorder(0, 0, 1, 0, Color.red);
	/**
	 * It has the same one-pixel bottom inset as the red border but is fully transparent, so a row
	 * keeps its height whether or not it is the drop target.
	 */
	private Border clearBorder = new MatteBorder(0, 0, 1, 0, new Color(0, 0, 0, 0));

	FLClassTreeRenderer() {
		super();
		// Unselected rows take the panel background instead of the tree's default.
		setBackgroundNonSelectionColor(UIManager.getDefaults().getColor("Panel.background"));
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf,
			int row, boolean hasFocus) {
		Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		if (value instanceof FLClassNode) {
			EntityClass entityClass = ((FLClassNode) value).getEntityClass();
			IconPair iconPair = (entityClass.isBuiltIn()) ? mBuiltInClassIcon : mEditableClassIcon;
			iconPair.setTrailIcon(entityClass.getIcon());
			if (c instanceof JLabel) {
				((JLabel) c).setIcon(iconPair);
			}

			// The bundle pattern receives the class name, the platform's Alt modifier name and an
			// empty third argument.
			setToolTipText(MessageFormat.format(bndl.getString("fl.new.0.entity"), entityClass.getName(),
					Platform.getPlatform().getAltModifierName(), ""));
		} else if (value instanceof FLDomainNode) {
			FLDomainNode domainNode = (FLDomainNode) value;
			// Four cases: a built-in or editable domain, each expanded (open) or collapsed
			// (closed).
			IconPair iconPair =
					((domainNode.isBuiltIn()) ? (expanded ? mBuiltInDomainOpenIcon
							: mBuiltInDomainClosedIcon)
							: (expanded ? mEditableDomainOpenIcon : mEditableDomainClosedIcon));
			iconPair.setLeadIcon(DOMAIN_ICON);
			if (c instanceof JLabel) {
				((JLabel) c).setIcon(iconPair);
			}

			// The tooltip is cleared on non-class rows, or a class row's tooltip would carry over
			// through the reused renderer.
			setToolTipText(null);
		} else {
			setToolTipText(null);
		}

		setIconTextGap(6);

		// Underline the row that is the current drop target
		if ((row == mDropRow) && !sel) {
			// A selected drop target takes the clear border instead, so the selection highlight is
			// not underlined.
			setBorder(redBorder);
		} else {
			setBorder(clearBorder);
		}

		return c;
	}

	public int getDropRow() {
		return mDropRow;
	}

	public void setDropRow(int dropRow) {
		mDropRow = dropRow;
	}
}
