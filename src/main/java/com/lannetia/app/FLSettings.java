/*
 * Reads and writes the application's preferences in the Preferences node given at construction,
 * one key per setting, returning a built-in default when the key is absent. Enum settings are
 * stored by constant name and read back through getEnum, which falls back to the default when the
 * stored name matches no constant. Each recent-file list is a single newline-joined string per
 * kind, so addRecent reads it through getRecent, reorders and trims it, and writes it back whole.
 * Nothing is cached in this object, so every getter sees the node's current value.
 */
package com.lannetia.app;

import com.lannetia.display.EdgeShape;
import com.lorrerel.app.TabbedDocumentOption;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.shape.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * The application preferences, each stored in the application's user preference node as it is set.
 */
public class FLSettings {
	/**
	 * Every getter and setter goes straight to this node, so a value written through another
	 * FLSettings on the same node shows up on the next get.
	 */
	private final Preferences mPrefs;

	public FLSettings(Preferences prefs) {
		mPrefs = prefs;
	}

	/**
	 * Looks up the stored name in the default's enum class, so dflt must not be null. A name
	 * matching no constant, for example one left by a renamed constant, makes valueOf throw
	 * IllegalArgumentException, which is caught here so the default is returned instead.
	 */
	private <E extends Enum<E>> E getEnum(String key, E dflt) {
		try {
			return Enum.valueOf(dflt.getDeclaringClass(), mPrefs.get(key, dflt.name()));
		} catch (IllegalArgumentException e) {
			return dflt;
		}
	}

	/**
	 * Stores name(), so value must not be null, and renaming a constant later makes getEnum return
	 * the default for earlier stored values.
	 */
	private void putEnum(String key, Enum<?> value) {
		mPrefs.put(key, value.name());
	}

	public LayoutEngine.Orientation getDefaultOrientation() {
		return getEnum("default.orientation", LayoutEngine.Orientation.LEFT_TO_RIGHT);
	}

	public void setDefaultOrientation(LayoutEngine.Orientation o) {
		putEnum("default.orientation", o);
	}

	public LayoutEngine.Bias getDefaultBias() {
		return getEnum("default.bias", LayoutEngine.Bias.START);
	}

	public void setDefaultBias(LayoutEngine.Bias b) {
		putEnum("default.bias", b);
	}

	public double getDefaultGraphCompactness() {
		return mPrefs.getDouble("default.graph.compactness", 0.5);
	}

	public void setDefaultGraphCompactness(double d) {
		mPrefs.putDouble("default.graph.compactness", d);
	}

	public double getAnimationSpeed() {
		return mPrefs.getDouble("animation.speed", 0.5);
	}

	public void setAnimationSpeed(double d) {
		mPrefs.putDouble("animation.speed", d);
	}

	public double getAdaptiveSpeed() {
		return mPrefs.getDouble("adaptive.speed", 0.5);
	}

	public void setAdaptiveSpeed(double d) {
		mPrefs.putDouble("adaptive.speed", d);
	}

	public boolean getAdaptiveAnimation() {
		return mPrefs.getBoolean("adaptive.animation", true);
	}

	public void setAdaptiveAnimation(boolean b) {
		mPrefs.putBoolean("adaptive.animation", b);
	}

	public AnimationStyle getAnimationStyle() {
		return getEnum("animation.style", AnimationStyle.FixedTime);
	}

	public void setAnimationStyle(AnimationStyle s) {
		putEnum("animation.style", s);
	}

	public EdgeShape.Colors getEdgeColors() {
		return getEnum("edge.colors", EdgeShape.Colors.RED_GRAY_BLACK);
	}

	public void setEdgeColors(EdgeShape.Colors c) {
		putEnum("edge.colors", c);
	}

	public Spinner.DisplayType getSpinnerDisplay() {
		return getEnum("spinner.display", Spinner.DisplayType.NUMERIC);
	}

	public void setSpinnerDisplay(Spinner.DisplayType t) {
		putEnum("spinner.display", t);
	}

	public int getUndoLevels() {
		return mPrefs.getInt("undo.levels", 100);
	}

	public void setUndoLevels(int n) {
		mPrefs.putInt("undo.levels", n);
	}

	public boolean getAutoBackupOnSave() {
		return mPrefs.getBoolean("auto.backup.on.save", false);
	}

	public void setAutoBackupOnSave(boolean b) {
		mPrefs.putBoolean("auto.backup.on.save", b);
	}

	public boolean getCheckForUpdates() {
		return mPrefs.getBoolean("check.for.updates", false);
	}

	public void setCheckForUpdates(boolean b) {
		mPrefs.putBoolean("check.for.updates", b);
	}

	public boolean getUseProxyServer() {
		return mPrefs.getBoolean("use.proxy.server", false);
	}

	public void setUseProxyServer(boolean b) {
		mPrefs.putBoolean("use.proxy.server", b);
	}

	public String getProxyServer() {
		return mPrefs.get("proxy.server", "");
	}

	public void setProxyServer(String s) {
		// Null is stored as the empty string, so getProxyServer returns "" both when nothing was
		// ever set and when the server was cleared.
		mPrefs.put("proxy.server", s == null ? "" : s);
	}

	public int getProxyPort() {
		return mPrefs.getInt("proxy.port", 8080);
	}

	public void setProxyPort(int n) {
		mPrefs.putInt("proxy.port", n);
	}

	public int getMaxRecentDocuments() {
		return mPrefs.getInt("max.recent.documents", 10);
	}

	public void setMaxRecentDocuments(int n) {
		mPrefs.putInt("max.recent.documents", n);
	}

	public int getMaxRecentScripts() {
		return mPrefs.getInt("max.recent.scripts", 10);
	}

	public void setMaxRecentScripts(int n) {
		mPrefs.putInt("max.recent.scripts", n);
	}

	public int getMaxRecentImporters() {
		return mPrefs.getInt("max.recent.importers", 10);
	}

	public void setMaxRecentImporters(int n) {
		mPrefs.putInt("max.recent.importers", n);
	}

	public int getMaxRecentExporters() {
		return mPrefs.getInt("max.recent.exporters", 10);
	}

	public void setMaxRecentExporters(int n) {
		mPrefs.putInt("max.recent.exporters", n);
	}

	public boolean getAutoEditNewEntityTitles() {
		return mPrefs.getBoolean("auto.edit.new.entity.titles", true);
	}

	public void setAutoEditNewEntityTitles(boolean b) {
		mPrefs.putBoolean("auto.edit.new.entity.titles", b);
	}

	public boolean getCanDisableControlAltShortcuts() {
		return mPrefs.getBoolean("can.disable.control.alt.shortcuts", false);
	}

	public void setCanDisableControlAltShortcuts(boolean b) {
		mPrefs.putBoolean("can.disable.control.alt.shortcuts", b);
	}

	/** Hours per working day of the standard calendar. */
	public double getDefaultWorkHours() {
		return mPrefs.getDouble("default.work.hours", 8.0);
	}

	public void setDefaultWorkHours(double d) {
		mPrefs.putDouble("default.work.hours", d);
	}

	public TabbedDocumentOption getOpenDocumentOption() {
		return getEnum("open.document.option", TabbedDocumentOption.WINDOW);
	}

	public void setOpenDocumentOption(TabbedDocumentOption o) {
		putEnum("open.document.option", o);
	}

	public boolean getAutoRecovery() {
		return mPrefs.getBoolean("auto.recovery", false);
	}

	public void setAutoRecovery(boolean b) {
		mPrefs.putBoolean("auto.recovery", b);
	}

	/** Recently opened or saved files of one kind ("documents", "scripts"), newest first. */
	public List<String> getRecent(String kind) {
		List<String> l = new ArrayList<String>();
		// An unset key gives "", which splits into a single empty element; the isEmpty check drops
		// it, and any blank lines, so the result is then an empty list.
		for (String s : mPrefs.get("recent." + kind, "").split("\n"))
			if (!s.isEmpty())
				l.add(s);
		return l;
	}

	/** Puts path first in the list of that kind, keeping at most max entries. */
	public void addRecent(String kind, String path, int max) {
		List<String> l = getRecent(kind);
		// Removing an equal entry first moves a path that is already listed to the front instead
		// of listing it twice. For example, with [a, b, c] and addRecent(kind, b, 2): removal
		// gives [a, c], insertion gives [b, a, c], and the trim gives [b, a].
		l.remove(path);
		l.add(0, path);
		// Clamping max at zero makes a negative max empty the list and then stop. Without the
		// clamp the loop would go on removing until remove(-1) threw on the empty list.
		while (l.size() > Math.max(0, max))
			l.remove(l.size() - 1);
		// Rewrites the whole list under the "recent." + kind key, in the same newline-joined form
		// that getRecent splits.
		mPrefs.put("recent." + kind, String.join("\n", l));
	}
}
