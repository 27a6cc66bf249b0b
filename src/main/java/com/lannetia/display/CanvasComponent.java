package com.lannetia.display;

import com.lannetia.app.FLDocument;
import com.lorrerel.geom.Rect2i;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * The common base of the graph view and the chart view of a document. Save-ink and
 * wrapped-text-as-characters are process-wide drawing switches, so both views read the same state.
 * Print options switch the view into print/export rendering until reset.
 */
public abstract class CanvasComponent extends JComponent {
	/** Print option of image and SVG exports. */
	public static final int PRINT_EXPORT = -2;
	/**
	 * These switches are static, so setting one from any view changes how every canvas draws.
	 */
	private static boolean sSaveInk;
	private static boolean sDrawWrappedTextAsChars;
	/**
	 * A 1x1 image that backs getGraphics while the component has no screen graphics; drawing on it
	 * shows nowhere.
	 */
	private static final BufferedImage sScratchImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	protected final FLDocument mDocument;
	private int mPrintOptions;

	protected CanvasComponent(FLDocument document) {
		mDocument = document;
		setOpaque(true);
		setBackground(Color.WHITE);
		setFocusable(true);
		ToolTipManager.sharedInstance().registerComponent(this);
	}

	public FLDocument getDocument() {
		return mDocument;
	}

	public static void setSaveInk(boolean saveInk) {
		sSaveInk = saveInk;
	}

	/** True while printing or exporting in save-ink (monochrome) mode. */
	public static boolean getSaveInk() {
		return sSaveInk;
	}

	/**
	 * This is an instance method but it writes the static switch, so it flips the mode for every
	 * canvas.
	 */
	public void setShouldDrawWrappedTextAsChars(boolean value) {
		sDrawWrappedTextAsChars = value;
	}

	/** True when text must be drawn as glyphs instead of cached images (SVG export). */
	public boolean drawWrappedTextAsChars() {
		return sDrawWrappedTextAsChars;
	}

	public void setPrintOptions(int options) {
		mPrintOptions = options;
	}

	public void resetPrintOptions() {
		// Zero means no print options, so the view is back to screen rendering.
		mPrintOptions = 0;
	}

	public int getPrintOptions() {
		return mPrintOptions;
	}

	/**
	 * Never null, also before the component is shown: shapes and premeasures take their font render
	 * context from it.
	 */
	@Override
	public Graphics getGraphics() {
		Graphics g = super.getGraphics();
		// The fallback shares the one scratch image, so it only gives measurements and a font
		// render context.
		return g != null ? g : sScratchImage.createGraphics();
	}

	/** Brings the view up to date once it is shown in a window (unless the window closed meanwhile). */
	@Override
	public void addNotify() {
		super.addNotify();
		// Deferred until addNotify has returned. The component may have been removed by then, so
		// the update is skipped unless it is still displayable.
		SwingUtilities.invokeLater(() -> {
			if (isDisplayable())
				documentChanged();
		});
	}

	/** Integer bounds of the drawn diagram in user space. */
	public abstract Rect2i getDisplayListScreenFrame();

	/** Integer bounds of everything drawComponentForPrinting draws. */
	public Rect2i getPrintFrame() {
		return getDisplayListScreenFrame();
	}

	/** Paints the whole diagram in user coordinates, without zoom, selection cues or background. */
	public abstract void drawComponentForPrinting(Graphics2D g);

	/** Syncs the view with the document after a change. */
	public abstract void documentChanged();
}
