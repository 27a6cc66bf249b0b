/*
 * Drives a TabBar through seven fixed proxies and a listener that records each action command, so
 * every test can check both which proxy is selected and which notifications fired. Each test
 * starts from a fresh bar built in setUp.
 */
package com.lorrerel.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Tab bar rules. */
class TabBarTest {
	private TabBar mBar;
	/**
	 * Action commands in the order the bar fired them.
	 */
	private final List<String> mCommands = new ArrayList<>();
	private final TabBar.Proxy[] mTabs = new TabBar.Proxy[7];

	@BeforeEach
	void setUp() {
		mBar = new TabBar();
		mBar.addActionListener(e -> mCommands.add(e.getActionCommand()));
		for (int i = 0; i < mTabs.length; i++) {
			String title = "Tab " + i;
			// A fresh copy of title per pass lets each lambda return its own tab's title.
			mTabs[i] = () -> title;
		}
	}

	/** Adds tabs n-1..0 at the front, as the document window does, so tab i sits at index i. */
	private void addTabs(int n) {
		for (int i = n - 1; i >= 0; i--) {
			mBar.addTab(mTabs[i], false);
		}
	}

	@Test
	void iconsAreRenderedFromSvg() {
		assertInstanceOf(SVGIcon.class, mBar.closeBoxIcon);
		assertEquals(9, mBar.closeBoxIcon.getIconWidth());
		assertInstanceOf(SVGIcon.class, mBar.mShowListButton.getIcon());
	}

	@Test
	void addSelectsNewTabAndNotifiesOnRequest() {
		mBar.addTab(mTabs[0], false);
		mBar.addTab(mTabs[1], true);
		assertEquals(2, mBar.getTabCount());
		assertSame(mTabs[1], mBar.getSelectedProxy());
		// Only the second add asked for notification, so exactly one open command is expected.
		assertEquals(List.of(TabBar.openCommand), mCommands);
	}

	@Test
	void removingTabLeftOfSelectionKeepsSelectedTab() {
		addTabs(4);
		mBar.setTab(mTabs[2]);
		// Removing tab 0 shifts the selected tab from index 2 to 1, yet the selection must still
		// follow the same proxy.
		mBar.removeTab(mTabs[0], false);
		assertSame(mTabs[2], mBar.getSelectedProxy());
	}

	@Test
	void removingSelectedLastTabSelectsThePreviousOne() {
		addTabs(3);
		mBar.setTab(2);
		// Index 2 is the last tab, so selection falls back to index 1 and a select command is
		// fired.
		mBar.removeTab(2, true);
		assertSame(mTabs[1], mBar.getSelectedProxy());
		assertEquals(TabBar.selectCommand, mCommands.get(mCommands.size() - 1));
	}

	@Test
	void overflowShowsListButtonAndRefillsFreedSlot() {
		addTabs(7);
		// Only five of the seven tabs are shown, but all seven proxies are kept and the list
		// button appears.
		assertEquals(5, mBar.getTabCount());
		assertEquals(7, mBar.getProxies().size());
		assertTrue(mBar.mShowListButton.isVisible());

		mBar.removeTab(mTabs[1], false);
		assertEquals(5, mBar.getTabCount());
		mBar.setTab(4);
		// With tab 1 gone, tab 5 moves into the freed slot, so the visible tabs are 0, 2, 3, 4, 5
		// and index 4 holds tab 5.
		assertSame(mTabs[5], mBar.getSelectedProxy());

		mBar.removeTab(mTabs[6], false);
		// Six proxies remain after this removal, and the button is expected to hide.
		assertFalse(mBar.mShowListButton.isVisible());
	}

	@Test
	void changingVisibleLimitShowsOrHidesListButton() {
		addTabs(4);
		mBar.setMaxVisibleEntries(3, false);
		assertTrue(mBar.mShowListButton.isVisible());
		mBar.setMaxVisibleEntries(5, false);
		assertFalse(mBar.mShowListButton.isVisible());
		assertEquals(4, mBar.getTabCount());
	}

	@Test
	void selectingOverflowOrOutOfRangeTabIsIgnored() {
		addTabs(7);
		mBar.setTab(mTabs[1]);
		mCommands.clear();
		mBar.setTab(mTabs[6]);
		// Tab 6 lies in the overflow and index 5 is past the five visible tabs, so neither call
		// may change the selection or fire a command.
		mBar.setTab(5);
		assertSame(mTabs[1], mBar.getSelectedProxy());
		assertTrue(mCommands.isEmpty());
	}
}
