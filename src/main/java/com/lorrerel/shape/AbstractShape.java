package com.lorrerel.shape;

import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Objects;

/**
 * A keyed shape in a display list: frame, label, fill and outline, with its geometry built lazily
 * by the generate hooks and dropped by invalidateCache. draw paints the halo (when highlighted and
 * halos are shown), fill, outline, label and overlay in that order. The outline lies outside the
 * frame, outlineWidth wide; the halo another HALO_WIDTH around it.
 * Constructors only store values, so subclasses may override any method.
 */
public abstract class AbstractShape<K> implements Cloneable {
	protected static final double HALO_WIDTH = 4.0;
	private static final double LABEL_GAMMA = 2.2;
	/**
	 * Volatile so that a change made on one thread is seen by drawing on another.
	 */
	private static volatile boolean sHalosVisible = true;

	private final K key;
	private Rect2 frame;
	private String label;
	private ColorRGB fillColor = ColorRGB.WHITE;
	private ColorRGB outlineColor = ColorRGB.BLACK;
	private double outlineWidth = 1.0;
	private ColorRGB highlightColor;

	private Shape fillShape;
	private Area fillArea;
	private Shape outlineShape;
	private Area outlineArea;
	private Shape haloShape;

	protected AbstractShape(K key, Rect2 frame) {
		this.key = key;
		this.frame = frame;
	}

	/** Process-wide switch for selection halos and highlight colours (off while exporting without selection). */
	public static void setHalosVisible(boolean visible) {
		sHalosVisible = visible;
	}

	public static boolean halosVisible() {
		return sHalosVisible;
	}

	public K key() {
		return key;
	}

	public Rect2 frame() {
		return frame;
	}

	public void setFrame(Rect2 frame) {
		// frame must not be null. The cache is only dropped when the frame really changes.
		if (!frame.equals(this.frame)) {
			this.frame = frame;
			invalidateCache(true);
		}
	}

	public String label() {
		return label;
	}

	public void setLabel(String label) {
		if (!Objects.equals(label, this.label)) {
			this.label = label;
			// Labels and colours do not change geometry, so cached shapes are kept.
			invalidateCache(false);
		}
	}

	public ColorRGB fillColor() {
		return fillColor;
	}

	public void setFillColor(ColorRGB c) {
		if (!Objects.equals(c, fillColor)) {
			fillColor = c;
			invalidateCache(false);
		}
	}

	/** Null means no outline. */
	public ColorRGB outlineColor() {
		return outlineColor;
	}

	public void setOutlineColor(ColorRGB c) {
		if (!Objects.equals(c, outlineColor)) {
			outlineColor = c;
			invalidateCache(false);
		}
	}

	public double outlineWidth() {
		return outlineWidth;
	}

	public void setOutlineWidth(double width) {
		if (width != outlineWidth) {
			outlineWidth = width;
			invalidateCache(true);
		}
	}

	public boolean hasOutline() {
		return outlineColor != null && outlineWidth > 0;
	}

	/** The selection highlight, or null when not highlighted or halos are hidden. */
	public ColorRGB highlightColor() {
		// Null while halos are hidden, which turns off both drawHalo and the highlight tint.
		return sHalosVisible ? highlightColor : null;
	}

	public void setHighlightColor(ColorRGB c) {
		if (!Objects.equals(c, highlightColor)) {
			highlightColor = c;
			invalidateCache(false);
		}
	}

	/** c tinted halfway toward the highlight colour when highlighted. */
	public ColorRGB applyHighlightColor(ColorRGB c) {
		ColorRGB h = highlightColor();
		// Keeps c's alpha: white with a red highlight gives (1, 0.5, 0.5).
		return h == null ? c : c.interpolate(h.setA(c.a), 0.5);
	}

	/** Text colour legible on the fill. */
	public ColorRGB labelColor() {
		// With no fill the label is black.
		return fillColor == null ? ColorRGB.BLACK : fillColor.labelColor(LABEL_GAMMA);
	}

	/**
	 * Drops derived state. geometryChanged (frame or outline width changed) also drops the fill,
	 * outline and halo geometry; the no-argument form does both.
	 */
	public void invalidateCache(boolean geometryChanged) {
		// With false nothing is dropped here.
		if (geometryChanged)
			dropGeometry();
	}

	public void invalidateCache() {
		invalidateCache(true);
	}

	private void dropGeometry() {
		fillShape = null;
		fillArea = null;
		outlineShape = null;
		outlineArea = null;
		haloShape = null;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		AbstractShape<?> copy = (AbstractShape<?>) super.clone();
		// super.clone copies the cached shape references too; dropping them makes the copy build
		// its own from its state.
		copy.dropGeometry();
		return copy;
	}

	// ---------------------------------------------------------------- geometry

	public Rect2 outlineFrame() {
		// A negative inset grows the frame by the outline width on every side.
		return frame.inset(-outlineWidth);
	}

	public Rect2 haloFrame() {
		return outlineFrame().inset(-HALO_WIDTH);
	}

	public Shape generateFillShape() {
		return AWT.rectangleShape(frame);
	}

	public Shape generateOutlineShape() {
		return AWT.rectangleShape(outlineFrame());
	}

	public Shape generateHaloShape() {
		return AWT.rectangleShape(haloFrame());
	}

	/** Frame within which parts are hit; see isPartHitByPoint. */
	protected Rect2 generatePartFrame() {
		return frame;
	}

	/** Shape of part(); null when the shape has no parts. */
	public Shape generatePartShape() {
		return null;
	}

	public Shape fillShape() {
		if (fillShape == null)
			fillShape = generateFillShape();
		return fillShape;
	}

	public Area fillArea() {
		if (fillArea == null)
			fillArea = new Area(fillShape());
		return fillArea;
	}

	/** Outer edge of the outline. */
	public Shape outlineShape() {
		if (outlineShape == null)
			outlineShape = generateOutlineShape();
		return outlineShape;
	}

	/** The outline ring: outlineShape less the fill. */
	public Shape outlineArea() {
		if (outlineArea == null) {
			outlineArea = new Area(outlineShape());
			// Subtracting the fill leaves only the ring.
			outlineArea.subtract(fillArea());
		}
		return outlineArea;
	}

	public Shape haloShape() {
		if (haloShape == null)
			haloShape = generateHaloShape();
		return haloShape;
	}

	/** Whole-pixel bounds of everything the shape may paint, halo and parts included. */
	public Rect2i screenFrame() {
		// The part frame is included because parts may paint outside the halo.
		return AWT.rect2(haloShape().getBounds2D()).union(generatePartFrame()).asRect2i();
	}

	// ---------------------------------------------------------------- hit testing

	public boolean isHitByPoint(Point2 p) {
		return outlineShape().contains(p.x, p.y);
	}

	/** Distance from p to the outline frame; 0 inside. */
	public double distanceFromPoint(Point2 p) {
		Rect2 r = outlineFrame();
		// Per-axis gaps, each 0 when p is within that span, combined by hypot.
		return Math.hypot(Math.max(0, Math.max(r.xMin() - p.x, p.x - r.xMax())), Math.max(0, Math.max(r.yMin() - p.y, p.y - r.yMax())));
	}

	/** Whether p hits the shape or one of its parts; lastPartHit() names the part. */
	public boolean isPartHitByPoint(Point2 p) {
		return isHitByPoint(p);
	}

	public String lastPartHit() {
		return null;
	}

	/** The part found by the last isPartHitByPoint, whose shape generatePartShape gives. */
	public String part() {
		return lastPartHit();
	}

	// ---------------------------------------------------------------- drawing

	/** Usable as a cached bitmap by the canvas. */
	public boolean usesCachedImage() {
		return false;
	}

	/** The canvas fades this shape by drawing it with an alpha composite. */
	public boolean usesOpacityForDraw() {
		return false;
	}

	/** The canvas fades this shape's cached image when compositing it. */
	public boolean usesOpacityForComposite() {
		return true;
	}

	public void draw(Graphics2D g, boolean flag) {
		// Order matters: each later step paints over the earlier ones.
		drawHalo(g, flag);
		drawFill(g, flag);
		drawOutline(g, flag);
		drawLabel(g, flag);
		drawOver(g, flag);
	}

	public void drawHalo(Graphics2D g, boolean flag) {
		ColorRGB h = highlightColor();
		if (h != null) {
			// The outline shape is removed so the halo is only the band outside it.
			Area halo = new Area(haloShape());
			halo.subtract(new Area(outlineShape()));
			// The halo is drawn at half the highlight's alpha.
			AWT.setColor(g, h.setA(0.5 * h.a));
			g.fill(halo);
		}
	}

	public void drawFill(Graphics2D g, boolean flag) {
		if (fillColor != null) {
			AWT.setColor(g, applyHighlightColor(fillColor));
			g.fill(fillShape());
		}
	}

	public void drawOutline(Graphics2D g, boolean flag) {
		if (hasOutline()) {
			// The outline colour is not tinted by the highlight.
			AWT.setColor(g, outlineColor);
			g.fill(outlineArea());
		}
	}

	/** The label centred in the frame, in the current font. */
	public void drawLabel(Graphics2D g, boolean flag) {
		if (label != null && !label.isEmpty()) {
			Rect2 b = AWT.getStringBounds(g.getFontRenderContext(), g.getFont(), label);
			AWT.setColor(g, labelColor());
			// Bounds are relative to the baseline origin, so xMin and yMin are subtracted to
			// centre the text box, not its origin.
			g.drawString(label, (float) (frame.xCenter() - b.width() / 2 - b.xMin()), (float) (frame.yCenter() - b.height() / 2 - b.yMin()));
		}
	}

	/** Paints over the label (controls, icons); nothing by default. */
	public void drawOver(Graphics2D g, boolean flag) {
	}

	// ---------------------------------------------------------------- animation

	/**
	 * Sets this shape between from (t = 0) and to (t = 1): frame, colours and outline width.
	 */
	public void setInterpolation(AbstractShape<K> from, AbstractShape<K> to, double t) {
		// The setters compare values, so cached geometry is dropped only for what changed.
		setFrame(from.frame.interpolate(to.frame, t));
		setFillColor(blend(from.fillColor, to.fillColor, t));
		setOutlineColor(blend(from.outlineColor, to.outlineColor, t));
		setOutlineWidth(from.outlineWidth + (to.outlineWidth - from.outlineWidth) * t);
	}

	/** A null colour blends as the other one made clear. */
	private static ColorRGB blend(ColorRGB a, ColorRGB b, double t) {
		// At the ends a null colour passes through unchanged.
		if (t <= 0 || a == null && b == null)
			return a;
		if (t >= 1)
			return b;
		// A null side becomes the other colour made clear, so only alpha fades.
		return (a == null ? b.setA(0) : a).interpolate(b == null ? a.setA(0) : b, t);
	}

	/** The shape that setInterpolation animates: a copy of this one. */
	@SuppressWarnings("unchecked")
	public AbstractShape<K> makeTransitionShape(AbstractShape<K> to) {
		try {
			return (AbstractShape<K>) clone();
		} catch (CloneNotSupportedException e) {
			// Cloneable is implemented, so this is not expected; it is wrapped as unchecked.
			throw new IllegalStateException(e);
		}
	}
}
