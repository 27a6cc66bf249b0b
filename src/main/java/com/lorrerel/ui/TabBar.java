/*
 * A Swing tab strip that draws up to mMaxVisibleEntries tabs side by side and offers the remaining
 * ones through a drop-down menu. TabBar holds the full ordered list of proxies in mProxies, while
 * the inner TabEntriesBar holds TabEntry objects for the visible front of that list only, so the
 * entries and the first getCount() proxies must stay in the same order. Presses on the bar select
 * a tab, hit its close box or arm a drag that reorders both lists on release. Selection, close and
 * open are reported to ActionListeners by command string, and listeners then ask getSelectedProxy
 * or getCloseProxy which tab was meant. Tab bounds are worked out while painting, so hit tests and
 * tooltips use the layout of the last paint.
 */
package com.lorrerel.ui;

import com.lorrerel.StringUtils;
import com.lorrerel.graphics.ColorRGB;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class TabBar extends JPanel {
	public static final String closeCommand = "close";
	public static final String selectCommand = "select";
	public static final String openCommand = "open";

	/**
	 * The bar asks a tab's model only for its title. setTab(Proxy) matches with ==, so callers
	 * must pass back the same instance they added.
	 */
	public interface Proxy {
		public String getTabTitle();
	}

	/**
	 * Bounds and tooltip are written by paintComponent/paintTab and read by the mouse and tooltip
	 * code, so they are null until the bar has painted once.
	 */
	private class TabEntry {
		private Proxy mProxy;
		private Rectangle2D mBounds;
		private String mTooltip;

		public TabEntry(Proxy proxy) {
			mProxy = proxy;
		}

		public void setProxy(Proxy proxy) {
			mProxy = proxy;
		}

		public Proxy getProxy() {
			return mProxy;
		}

		public void setBounds(Rectangle2D r) {
			mBounds = r;
		}

		public Rectangle2D getBounds() {
			return mBounds;
		}

		public void setTooltip(String tooltip) {
			mTooltip = tooltip;
		}

		public String getTooltip() {
			return mTooltip;
		}
	}

	private static final int DEFAULT_MAX_VISIBLE_ENTRIES = 5;
	private Color mHighlightedColor;
	private Color mSelectedColor;
	private Color mInactiveColor;
	protected ArrayList<Proxy> mProxies = new ArrayList<>();
	protected ArrayList<ActionListener> mListeners = new ArrayList<>();
	protected TabEntriesBar mTabEntriesBar;
	protected InsetButton mShowListButton;
	protected Box mBox;
	protected Icon closeBoxIcon;
	protected JPopupMenu mOverflowMenu;
	/**
	 * The number of proxies, counted from the front of mProxies, that get a TabEntry and are drawn
	 * as tabs.
	 */
	protected int mMaxVisibleEntries = DEFAULT_MAX_VISIBLE_ENTRIES;
	/**
	 * The height is fixed at 22, and the preferred size equals the maximum so the BoxLayout
	 * stretches the bar across the row.
	 */
	protected Dimension mMaxSize = new Dimension(10000, 22);
	protected Dimension mMinSize = new Dimension(100, 22);

	private class TabEntriesBar extends JComponent {
		private ArrayList<TabEntry> mEntries = new ArrayList<>();
		private int mHighlighted = -1;
		/**
		 * mSelected and mClosed index mEntries, with -1 meaning none. mClosed remembers the tab
		 * whose close box was pressed until the next addTab or removeTab.
		 */
		private int mSelected = -1;
		private int mClosed = -1;

		/**
		 * mDragging is the index of the pressed tab, but mIsDragging only turns true after a 5 px
		 * horizontal move. mTabOver is the slot the pointer is over, and mDragXMax is the right
		 * edge of the last tab.
		 */
		private int mDragging = -1;
		private boolean mIsDragging = false;
		private Point mStartDragPt;
		private double mDragXOffset;
		private double mDragXMax;
		private int mTabOver;

		@Override
		public String getToolTipText(MouseEvent e) {
			Point p = e.getPoint();
			for (int i = 0; i < mEntries.size(); ++i) {
				TabEntry entry = mEntries.get(i);
				Rectangle2D bounds = entry.getBounds();
				// The hit area leaves out a 4 px margin on each side and the close icon, so
				// hovering the close box shows no tooltip.
				Rectangle2D tabTitleBounds = new Rectangle2D.Double(bounds.getMinX() + 4, bounds.getMinY(),
						bounds.getWidth() - 8 - closeBoxIcon.getIconWidth(), bounds.getHeight());

				if (tabTitleBounds.contains(p)) {
					return entry.getTooltip();
				}
			}

			return null;
		}

		public TabEntriesBar() {
			MouseAdapter listener = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					super.mousePressed(e);
					for (int i = 0; i < mEntries.size(); ++i) {
						TabEntry entry = mEntries.get(i);
						Rectangle2D bounds = entry.getBounds();
						// Right-aligned with a 4 px margin and centred vertically, matching where
						// paintTab draws the icon. It is tested before the tab bounds because the
						// close box lies inside them.
						Rectangle2D closeBox = new Rectangle((int) (bounds.getX() + bounds.getWidth() - 4.0 - closeBoxIcon.getIconWidth()),
								(int) (bounds.getY() + (bounds.getHeight() - closeBoxIcon.getIconHeight()) / 2.0),
								closeBoxIcon.getIconWidth(), closeBoxIcon.getIconHeight());
						if (closeBox.contains(e.getPoint())) {
							mClosed = i;
							notifyActionListeners(TabBar.closeCommand);
							break;
						}

						if (bounds.contains(e.getPoint())) {
							// Pressing an already selected tab sends no event. Otherwise both the
							// old and the new tab areas are repainted, because their colours
							// change.
							if (mSelected != i) {
								int oldSelected = mSelected;
								mSelected = i;
								notifyActionListeners(TabBar.selectCommand);
								if (oldSelected != -1) {
									TabEntry oldEntry = mEntries.get(oldSelected);
									repaint(oldEntry.getBounds().getBounds());
								}
								repaint(bounds.getBounds());
							}

							// start dragging
							mStartDragPt = e.getPoint();
							mDragging = i;
							mTabOver = i;
							break;
						}
					}
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					super.mouseReleased(e);
					if (mIsDragging) {
						// Removing and then inserting at mTabOver moves the tab. For example,
						// dragging 0 to 2 in [A,B,C] gives [B,C] and then [B,C,A]. The same
						// indexes work for mProxies because the visible entries are its prefix. No
						// event is sent, and the selection follows the moved tab.
						if (mTabOver != mDragging) {
							// spot changed, make the change both in shown entries and proxies
							TabEntry entry = mEntries.get(mDragging);
							mEntries.remove(mDragging);
							mProxies.remove(mDragging);
							mEntries.add(mTabOver, entry);
							mProxies.add(mTabOver, entry.getProxy());
							mSelected = mTabOver;
						}
						mDragging = -1;
						mIsDragging = false;
						repaint();
					} else {
						mDragging = -1;
					}
				}

				@Override
				public void mouseEntered(MouseEvent e) {
					super.mouseEntered(e);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					super.mouseExited(e);
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					super.mouseDragged(e);

					Point p = e.getPoint();

					// Horizontal distance only, more than 5 px. mDragXMax is taken once at drag
					// start from the bounds of the last paint.
					if (!mIsDragging && mDragging != -1 && Math.abs(p.getX() - mStartDragPt.getX()) > 5) {
						mIsDragging = true;
						mDragXOffset = 0;
						mDragXMax = mEntries.get(mEntries.size() - 1).getBounds().getMaxX();
					}

					if (mIsDragging) {
						TabEntry dragEntry = mEntries.get(mDragging);

						double dragX = p.getX();

						// The pointer is clamped to the row of tabs. mDragXOffset, press x to
						// clamped x, later shifts where the dragged tab is painted.
						if (dragX < 0) {
							dragX = 0;
						}

						if (dragX > mDragXMax) {
							dragX = mDragXMax;
						}

						double dragOffset = dragX - mStartDragPt.getX();

						if (dragOffset != mDragXOffset) {
							mDragXOffset = dragOffset;
							// Stored bounds are the unshifted slot positions, so this finds the
							// slot under the pointer. Because of the break, a shared edge counts
							// as the left tab.
							for (int i = 0; i < mEntries.size(); ++i) {
								TabEntry entry = mEntries.get(i);
								Rectangle2D bounds = entry.getBounds();
								if (bounds.getMinX() <= dragX && dragX <= bounds.getMaxX()) {
									mTabOver = i;
									break;
								}
							}
						}

						repaint();
					}
				}
			};

			addMouseListener(listener);
			addMouseMotionListener(listener);

			// Any non-null tooltip text registers the component with the ToolTipManager, which
			// then calls getToolTipText(MouseEvent) for the per-tab text.
			setToolTipText(" ");
		}

		@Override
		public Dimension getMinimumSize() {
			return mMinSize;
		}

		@Override
		public Dimension getPreferredSize() {
			return mMaxSize;
		}

		@Override
		public Dimension getMaximumSize() {
			return mMaxSize;
		}

		public void setSelected(int index) {
			mSelected = index;
		}

		public int getSelected() {
			return mSelected;
		}

		public Proxy getSelectedProxy() {
			// mSelected must be a valid index into mEntries, and callers of setSelected are
			// expected to keep it so.
			return (mSelected != -1) ? mEntries.get(mSelected).getProxy() : null;
		}

		public Proxy getClosedProxy() {
			return (mClosed != -1) ? mEntries.get(mClosed).getProxy() : null;
		}

		public int getCount() {
			return mEntries.size();
		}

		/**
		 * Out-of-range indexes are ignored. mClosed is reset because inserting or removing shifts
		 * the indexes it refers to.
		 */
		public void addTab(Proxy proxy, int index) {
			mClosed = -1;
			if (index >= 0 && index <= mEntries.size()) {
				mEntries.add(index, new TabEntry(proxy));
			}
		}

		public void removeTab(int index) {
			mClosed = -1;
			if (index >= 0 && index < mEntries.size()) {
				mEntries.remove(index);
			}
		}

		@Override
		public boolean isOpaque() {
			return true;
		}

		private void paintTab(Graphics2D g2, FontMetrics fm, TabEntry entry, Rectangle2D bounds, Color color) {
			g2.setColor(color);
			g2.fill3DRect((int) bounds.getX(), (int) bounds.getY(), (int) bounds.getWidth(), (int) bounds.getHeight(), true);

			String tabName = entry.getProxy().getTabTitle();
			// The title is shortened to fit the tab width minus 8 px of margins and the close
			// icon.
			String shortTabName = StringUtils.truncateWithEllipsis(tabName, g2.getFont(), fm.getFontRenderContext(),
					(int) (bounds.getWidth() - 8 - closeBoxIcon.getIconWidth()));

			// The full title becomes the tooltip only when it had to be shortened.
			entry.setTooltip(tabName.equals(shortTabName) ? null : tabName);

			Rectangle2D stringBounds = fm.getStringBounds(shortTabName, g2);

			g2.setColor(Color.BLACK);

			// The text is centred horizontally. The baseline y + (h + ascent - descent) / 2
			// centres the glyph box: with h=22, ascent 12 and descent 3 it gives 15.5, truncated
			// to 15.
			g2.drawString(shortTabName, (int) (bounds.getX() + (bounds.getWidth() - stringBounds.getWidth()) / 2.0),
					(int) (bounds.getY() + (bounds.getHeight() + fm.getAscent() - fm.getDescent()) / 2.0));

			closeBoxIcon.paintIcon(this, g2, (int) (bounds.getX() + bounds.getWidth() - 4 - closeBoxIcon.getIconWidth()),
					(int) (bounds.getY() + (bounds.getHeight() - closeBoxIcon.getIconHeight()) / 2.0));
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			Rectangle r = getBounds();
			Color bg = g2.getBackground();
			FontMetrics fm = getFontMetrics(g2.getFont());

			g2.setColor(bg);
			g2.fillRect(0, 0, (int) r.getWidth(), (int) r.getHeight());

			// The width is split evenly, for example 500 px and 5 tabs give 100 px each. With no
			// entries the double division gives infinity, but the loop never runs.
			double tabWidth = r.getWidth() / mEntries.size();

			for (int i = 0; i < mEntries.size(); ++i) {
				TabEntry entry = mEntries.get(i);
				Rectangle2D bounds = new Rectangle2D.Double(i * tabWidth, 0, tabWidth, r.getHeight());
				// The slot position is stored before any drag shift, which keeps mouse hit testing
				// on fixed slots.
				entry.setBounds(bounds);

				// take all tabs as are ordered at this point, except the tab being dragged
				if (mIsDragging) {
					if (mDragging == i) { // not doing anything with this one, it's the tab being dragged
						continue;
					}

					if (mTabOver != mDragging) {
						// spot changed, moving all tabs between source and destination 1 spot to give room
						// to the dragged tab
						double xoffset = 0;
						// Tabs between source and target slide one width toward the source.
						// Dragging 3 to 1 shifts tabs 1 and 2 right; dragging 1 to 3 shifts tabs 2
						// and 3 left. This leaves the target slot empty.
						if (mDragging > i && mTabOver <= i) {
							// moving right
							xoffset = bounds.getWidth();
						} else if (mDragging < i && mTabOver >= i) {
							// moving left
							xoffset = -bounds.getWidth();
						}
						if (xoffset != 0) {
							bounds = new Rectangle2D.Double(bounds.getX() + xoffset, bounds.getY(), bounds.getWidth(), bounds.getHeight());
						}
					}
				}

				// Precedence is highlighted, then selected, then inactive. Each colour is derived
				// from the background on first use and then cached, so a later background change
				// does not alter them.
				Color color = null;
				if (mHighlighted == i) {
					if (mHighlightedColor == null) {
						ColorRGB c = new ColorRGB(bg);
						c = c.lighten(0.1);
						mHighlightedColor = c.asColor();
					}
					color = mHighlightedColor;
				} else if (mSelected == i) {
					if (mSelectedColor == null) {
						ColorRGB c = new ColorRGB(bg);
						c = c.lighten(0.2);
						mSelectedColor = c.asColor();
					}
					color = mSelectedColor;
				} else {
					if (mInactiveColor == null) {
						ColorRGB c = new ColorRGB(bg);
						c = c.darken(0.2);
						mInactiveColor = c.asColor();
					}
					color = mInactiveColor;
				}

				paintTab(g2, fm, entry, bounds, color);
			}

			// The dragged tab is painted last so it sits on top, at its slot plus the drag offset.
			if (mIsDragging) {
				// paint the tab in the place it's dragged to
				TabEntry entry = mEntries.get(mDragging);
				Rectangle2D bounds = entry.getBounds();
				bounds = new Rectangle2D.Double(bounds.getX() + mDragXOffset, bounds.getY(), bounds.getWidth(), bounds.getHeight());

				paintTab(g2, fm, entry, bounds, mSelectedColor);
			}
		} // paintComponent
	} // class TabEntriesBar

	/**
	 * The layout is bar, glue, then the overflow button, which stays hidden until there are more
	 * proxies than visible slots. closeBoxIcon must be loaded before the first paint, because
	 * painting and hit testing read its size.
	 */
	public TabBar() {
		super(new BorderLayout());

		mBox = new Box(BoxLayout.X_AXIS);

		mTabEntriesBar = new TabEntriesBar();
		mBox.add(mTabEntriesBar);
		mBox.add(Box.createHorizontalGlue());
		mShowListButton = new InsetButton();
		mShowListButton.setIcon(UIRes.r.getIcon(UIRes.r.get("icon.down.arrow")));
		mShowListButton.setInsets(new Insets(4, 4, 4, 4));
		mShowListButton.setPreferredSize(new Dimension(22, 22));
		mShowListButton.setVisible(false);
		mShowListButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The menu is rebuilt on every press, listing the proxies from index
				// mMaxVisibleEntries onward in order.
				if (mOverflowMenu == null) {
					mOverflowMenu = new JPopupMenu();
				}

				mOverflowMenu.removeAll();

				for (int i = mMaxVisibleEntries; i < mProxies.size(); ++i) {
					JMenuItem overflowItem = new JMenuItem(new AbstractAction(mProxies.get(i).getTabTitle()) {
						@Override
						public void actionPerformed(ActionEvent event) {
							JMenuItem menuItem = (JMenuItem) event.getSource();

							// A menu position plus mMaxVisibleEntries gives the proxy index. For
							// example, with a maximum of 5 and proxies [A..G], choosing G (menu 1,
							// proxy 6) drops the last visible tab E, puts G first and selects it:
							// entries become [G,A,B,C,D] and proxies [G,A,B,C,D,E,F].
							int index = mOverflowMenu.getComponentIndex(menuItem);
							index += mMaxVisibleEntries;
							Proxy proxy = mProxies.get(index);

							mTabEntriesBar.removeTab(mMaxVisibleEntries - 1);
							mTabEntriesBar.addTab(proxy, 0);
							mTabEntriesBar.setSelected(0);
							mTabEntriesBar.repaint();

							// put the selected tab to front
							mProxies.remove(index);
							mProxies.add(0, proxy);

							notifyActionListeners(selectCommand);
						}
					});
					mOverflowMenu.add(overflowItem);
				}

				mOverflowMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
		mBox.add(mShowListButton);

		add(mBox, BorderLayout.CENTER);

		closeBoxIcon = UIRes.r.getSVGIcon(UIRes.r.get("icon.generic.close.box"), 9.0F);
	}

	/**
	 * Shrinking trims entries from the end and moves a selection that fell off onto the last
	 * remaining tab, with an optional select event. Growing pulls the next proxies into the new
	 * slots without changing the selection.
	 */
	public void setMaxVisibleEntries(int maxVisibleEntries, boolean doNotify) {
		if (maxVisibleEntries != mMaxVisibleEntries) {
			int oldMax = mMaxVisibleEntries;
			mMaxVisibleEntries = maxVisibleEntries;

			if (mMaxVisibleEntries < oldMax) {
				// remove the extra entries
				int selected = mTabEntriesBar.getSelected();
				for (int i = mTabEntriesBar.getCount() - 1; i >= mMaxVisibleEntries; --i) {
					mTabEntriesBar.removeTab(i);
				}
				if (selected != -1 && selected >= mTabEntriesBar.getCount()) {
					mTabEntriesBar.setSelected(mTabEntriesBar.getCount() - 1);
					if (doNotify) {
						notifyActionListeners(TabBar.selectCommand);
					}
				}
			} else if (mMaxVisibleEntries > oldMax) {
				// add the entries from the available list
				for (int i = oldMax; i < mMaxVisibleEntries && i < mProxies.size(); ++i) {
					mTabEntriesBar.addTab(mProxies.get(i), i);
				}
			}
			mShowListButton.setVisible(mProxies.size() > mMaxVisibleEntries);
		}
	}

	public int getMaxVisibleEntries() {
		return mMaxVisibleEntries;
	}

	@Override
	public Dimension getMinimumSize() {
		return mMinSize;
	}

	@Override
	public Dimension getPreferredSize() {
		return mMaxSize;
	}

	@Override
	public Dimension getMaximumSize() {
		return mMaxSize;
	}

	public int getTabCount() {
		return mTabEntriesBar.getCount();
	}

	public Proxy getSelectedProxy() {
		return mTabEntriesBar.getSelectedProxy();
	}

	public Proxy getCloseProxy() {
		return mTabEntriesBar.getClosedProxy();
	}

	/**
	 * This returns the live list. Changing it directly bypasses the visible entries.
	 */
	public ArrayList<Proxy> getProxies() {
		return mProxies;
	}

	public void addActionListener(ActionListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeActionListener(ActionListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Listeners run synchronously, in registration order, with the TabBar as the event source.
	 */
	protected void notifyActionListeners(String command) {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener listener : mListeners) {
			listener.actionPerformed(event);
		}
	}

	public void addTab(Proxy proxy, boolean doNotify) {
		addTab(proxy, 0, doNotify);
	}

	public void addTab(Proxy proxy, int index, boolean doNotify) {
		// The check is against the visible count. An index equal to mMaxVisibleEntries is still
		// allowed and appends the proxy to the overflow without showing it.
		assert index >= 0 && index <= mTabEntriesBar.getCount() : "Tab index " + index + " out of max range "
				+ mTabEntriesBar.getCount();

		mProxies.add(index, proxy);

		// A visible insert selects the new tab, and dropping the entry at mMaxVisibleEntries keeps
		// the count at the maximum. For example, with a maximum of 5 and 5 tabs, adding at 0
		// pushes the old fifth tab into the overflow menu. Only the open command is sent, not
		// select.
		if (index < mMaxVisibleEntries) {
			mTabEntriesBar.addTab(proxy, index);
			mTabEntriesBar.setSelected(index);
			mTabEntriesBar.repaint();

			// remove last tab if needed
			if (mProxies.size() > mMaxVisibleEntries) {
				mTabEntriesBar.removeTab(mMaxVisibleEntries);
			}
		}

		if (mProxies.size() > mMaxVisibleEntries) {
			mShowListButton.setVisible(true);
		}

		if (doNotify) {
			notifyActionListeners(openCommand);
		}
		invalidate();
	}

	public void removeTab(Proxy proxy, boolean doNotify) {
		// The proxy is found with equals. A proxy that is not in the list is ignored.
		int index = mProxies.indexOf(proxy);
		if (index == -1) {
			return;
		}
		removeTab(index, doNotify);
	}

	public void removeTab(int index, boolean doNotify) {
		assert index >= 0 && index < mProxies.size();

		int selected = mTabEntriesBar.getSelected();

		mProxies.remove(index);

		// For example, with a maximum of 3 and proxies [A,B,C,D], removing B leaves entries [A,C],
		// and the refill adds D at slot 2. If C was selected (index 2), the selection drops to 1.
		// If B itself was selected, the tab that slid into its slot becomes selected. If the
		// removed tab was last, the previous one is selected, and the selection stays -1 only when
		// no tabs remain.
		if (index < mMaxVisibleEntries) {
			mTabEntriesBar.removeTab(index);

			// if a visible slot was freed, fill it from the overflow list if possible
			if (mTabEntriesBar.getCount() == mMaxVisibleEntries - 1 && mProxies.size() >= mMaxVisibleEntries) {
				mTabEntriesBar.addTab(mProxies.get(mMaxVisibleEntries - 1), mMaxVisibleEntries - 1);
			}

			// a tab left of the selection moved the selected tab one slot left
			if (index < selected) {
				mTabEntriesBar.setSelected(--selected);
			}

			// if the selection is now out of range, select the one before
			if (selected >= mTabEntriesBar.getCount()) {
				--selected;
				if (selected < 0 && mTabEntriesBar.getCount() > 0) {
					selected = mTabEntriesBar.getCount() - 1;
				}
				mTabEntriesBar.setSelected(selected);
			}

			mTabEntriesBar.repaint();
		}

		if (mProxies.size() <= mMaxVisibleEntries) {
			mShowListButton.setVisible(false);
		}

		// When doNotify is set, select is sent even if the removed proxy was in the overflow and
		// the selection did not change.
		if (doNotify) {
			notifyActionListeners(selectCommand);
		}
		invalidate();
	}

	/**
	 * Only visible slots can be selected. A valid index always sends select, even when it is
	 * already selected.
	 */
	public void setTab(int index) {
		if (index >= 0 && index < mMaxVisibleEntries) {
			mTabEntriesBar.setSelected(index);
			mTabEntriesBar.repaint();
			notifyActionListeners(selectCommand);
			invalidate();
		}
	}

	/**
	 * Only visible entries are searched, by identity, so a proxy that is only in the overflow is
	 * not found and nothing happens.
	 */
	public void setTab(Proxy tab) {
		int index = 0;
		for (TabEntry entry : mTabEntriesBar.mEntries) {
			if (entry.getProxy() == tab) {
				setTab(index);
				break;
			}
			++index;
		}
	}

}
