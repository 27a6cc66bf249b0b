package com.lannetia.app.export;

/**
 * What the XML written for an XSLT export holds besides the document: element frames, edge paths.
 */
public class ExtendedXMLExportSettings {
	/**
	 * Both flags start false, so by default the XML holds only the document.
	 */
	private boolean mWantFrames;
	private boolean mWantEdgePaths;

	public boolean wantFrames() {
		return mWantFrames;
	}

	public void setWantFrames(boolean b) {
		mWantFrames = b;
	}

	public boolean wantEdgePaths() {
		return mWantEdgePaths;
	}

	public void setWantEdgePaths(boolean b) {
		mWantEdgePaths = b;
	}
}
