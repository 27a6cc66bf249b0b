/*
 * Lays out and draws a rectangular group box on a graph canvas. The box has a tinted, clipped fill
 * that grows more opaque with nesting depth, an optional outline, a wrapped title across the top,
 * an optional symbol, a disclosure triangle at the top-left that toggles collapse, a note icon,
 * and optional start and end dates at the bottom-right. The nested Measurements class computes the
 * title layout, symbol size, minimum size and insets lazily, and caches pooled images that its
 * setters release when they go stale. Document attributes arrive through syncToAttributes,
 * setInterpolation blends two shapes for animated transitions, and the static premeasure methods
 * size a group before any shape exists.
 */
package com.lannetia.display;

import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.Pair;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.GeometryUtils;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Point2i;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.EID;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.BufferedImagePool;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.graphics.RBufferedImage;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.RectShape;
import com.lorrerel.shape.widget.DisclosureTriangle;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.ButtonGestureHandler;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.text.AutoLayout;
import com.lannetia.app.FLDocument;
import com.lannetia.app.project.FLDate;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class GroupShape extends RectShape implements PressHandler, GraphShape, NoteIconVisualImpl, ToolTipVisualImpl {
	private static final boolean DEBUG_LAYOUT = false;
	private static final boolean USE_TEXT_CACHE_IMAGE = true;
	private static final boolean USE_SYMBOL_CACHE_IMAGE = false;
	/**
	 * The measured size starts at this value and is only ever grown by the title, date area and
	 * symbol in validateMeasurements.
	 */
	public static final Delta2 MIN_SIZE = new Delta2(80, 80);
	private static final Insets2 MIN_INSETS = new Insets2(20);
	private static final Insets2 TITLE_INSETS = new Insets2(16, 8, 12, 0);
	private static final double TITLE_MAX_WIDTH = 300;
	private static final double SYMBOL_SCALE = 32;
	private static final int SYMBOL_GAP = 10;
	private static final double DATE_MARGIN = 4.0;
	private static final double OUTLINE_WIDTH = 1.0;

	private static final double EXPANDED_OUTLINE_ALPHA = 0.0;
	private static final double EXPANDED_FILL_ALPHA = 0.1;
	private static final double COLLAPSED_OUTLINE_ALPHA = 0.5;
	private static final double COLLAPSED_FILL_ALPHA = 0.1;
	private static final double COLLAPSED_DESATURATE_FRACTION = 0.5;
	/**
	 * Base for the depth-scaled alpha, clamp(COLOR_BASE - (COLOR_BASE - a)^depth, 0, 1). With a =
	 * 0.1, depth 1 gives 0.1, depth 2 gives 1.06 - 0.9216 = 0.1384 and depth 3 about 0.175, so
	 * nested groups get more opaque.
	 */
	private static final double COLOR_BASE = 1.06;
	private static final ColorRGB EXPANDED_OUTLINE_COLOR = null;
	public static final ColorRGB EXPANDED_FILL_COLOR_DEFAULT = ColorRGB.BLUE;
	/**
	 * Same length and order as EXPANDED_FILL_COLOR_NAMES, so one index picks a colour and its name
	 * key together.
	 */
	public static final ColorRGB[] EXPANDED_FILL_COLORS = { ColorRGB.RED, ColorRGB.ORANGE, ColorRGB.YELLOW,
			ColorRGB.GREEN, ColorRGB.BLUE, ColorRGB.VIOLET };
	public static final String[] EXPANDED_FILL_COLOR_NAMES = { "fl.inspector.red", "fl.inspector.orange",
			"fl.inspector.yellow", "fl.inspector.green", "fl.inspector.blue", "fl.inspector.purple" };
	private static final ColorRGB COLLAPSED_OUTLINE_COLOR = ColorRGB.BLACK;
	private static final ColorRGB COLLAPSED_FILL_COLOR = ColorRGB.BLACK;

	private static final ColorRGB DISCLOSURE_TRIANGLE_OPEN_COLOR = ColorRGB.BLUE.setA(0.3);
	private static final ColorRGB DISCLOSURE_TRIANGLE_CLOSED_COLOR = ColorRGB.BLACK.setA(0.3);
	private static final ColorRGB DISCLOSURE_TRIANGLE_PRESSED_COLOR = ColorRGB.BLACK;

	private static final ColorRGB MONOCHROME_OUTLINE_COLOR = ColorRGB.GRAY;
	private static final ColorRGB MONOCHROME_FILL_COLOR = ColorRGB.WHITE;
	/**
	 * Pixels added on every side of the title bounds, both when the cached title image is made and
	 * when drawLabel places it, so the two uses must agree.
	 */
	private static final int TITLE_RENDER_SLOP = 2;

	private FLDocument document;
	private GraphComponent canvas;
	private DisclosureTriangle disclosureTriangle;
	private Integer noteNumber;
	private Measurements measurements;
	private boolean isCollapsed;
	/**
	 * Alphas after the nesting-depth formula; setColor reapplies fillColorAlpha to each new
	 * colour, so the depth tint survives colour changes.
	 */
	private double fillColorAlpha;
	private double outlineColorAlpha;
	/**
	 * Colour before any alpha is applied; getColor returns it, and setInterpolation blends these
	 * values rather than the alpha-adjusted fill.
	 */
	private ColorRGB brightFillColor;
	private ColorRGB brightOutlineColor;
	private boolean projectMgmtVisible;
	private FLDate startDate;
	private FLDate endDate;
	/**
	 * Region cut out of the fill, set through setClipArea; when it is null the whole fill is
	 * drawn.
	 */
	private Area clipArea;
	/**
	 * Cached result of the fill minus clipArea; invalidateCache clears it and the next drawFill
	 * rebuilds it.
	 */
	private Area clipFillArea;
	private Symbol symbol;
	private double symbolOpacity;
	/**
	 * Set by drawLabel when the title is wider than the frame and read by overToolTipVisual, so no
	 * title tip is offered before the first drawLabel.
	 */
	private boolean showTitleTip;

	/**
	 * One shared short-style formatter in the default format locale, used both for drawing dates
	 * and for measuring the widest date text.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT,
			Locale.getDefault(Locale.Category.FORMAT));

	public static AbstractShape makeShape(EID eid, Rect2 rect, boolean collapsed, FLDocument document,
			GraphComponent canvas) {
		return new GroupShape(eid, rect, collapsed, document, canvas);
	}

	/**
	 * Builds the shape for a document group. Colours and alphas follow the collapsed flag and the
	 * group's nesting depth, and Measurements starts with no title, so the title arrives later
	 * through setLabel.
	 */
	public GroupShape(EID eid, Rect2 rect, boolean collapsed, FLDocument document, GraphComponent canvas) {
		// The frame is rounded to whole units, as setFrame also does.
		super(eid, rect.integral());
		this.document = document;
		this.canvas = canvas;
		isCollapsed = collapsed;

		disclosureTriangle = new DisclosureTriangle(DISCLOSURE_TRIANGLE_OPEN_COLOR, DISCLOSURE_TRIANGLE_CLOSED_COLOR,
				DISCLOSURE_TRIANGLE_PRESSED_COLOR);

		setOutlineWidth(OUTLINE_WIDTH);
		if (isCollapsed) {
			disclosureTriangle.setOpenFraction(0);
			brightFillColor = EXPANDED_FILL_COLOR_DEFAULT.desaturate(COLLAPSED_DESATURATE_FRACTION);
			brightOutlineColor = COLLAPSED_OUTLINE_COLOR;
			fillColorAlpha = COLLAPSED_FILL_ALPHA;
			outlineColorAlpha = COLLAPSED_OUTLINE_ALPHA;
		} else {
			disclosureTriangle.setOpenFraction(1);
			brightFillColor = EXPANDED_FILL_COLOR_DEFAULT;
			brightOutlineColor = EXPANDED_OUTLINE_COLOR;
			fillColorAlpha = EXPANDED_FILL_ALPHA;
			outlineColorAlpha = EXPANDED_OUTLINE_ALPHA;
		}
		// Depth is one more than the nesting level the document reports for the group found by
		// this key, and it is used as the exponent below.
		int depth = 1 + document.groupNestingLevel(document.groupForKey(eid));

		// The expanded outline alpha of 0 gives 0 at depth 1 and 1.06 - 1.1236, clamped to 0, at
		// depth 2, so expanded outlines stay transparent. The collapsed outline alpha of 0.5
		// becomes 1.06 - 0.56^2 = 0.7464 at depth 2.
		fillColorAlpha = MathUtils.clamp(COLOR_BASE - Math.pow((COLOR_BASE - fillColorAlpha), depth), 0.0, 1.0);
		outlineColorAlpha = MathUtils.clamp(COLOR_BASE - Math.pow((COLOR_BASE - outlineColorAlpha), depth), 0.0, 1.0);
		setFillColor(brightFillColor.setA(fillColorAlpha));
		// Expanded groups have a null outline colour, so no outline colour is set for them.
		setOutlineColor(brightOutlineColor == null ? null : brightOutlineColor.setA(outlineColorAlpha));

		// The given rect becomes the starting frame. The symbol is given its full space and the
		// collapse fraction matches the flag, so the symbol starts at its resting position.
		measurements = new Measurements(canvas, null, null, 0, rect);
		measurements.setSymbolVisibleFraction(1.0);
		measurements.setCollapseFraction(isCollapsed ? 1.0 : 0.0);
		setSymbolOpacity(1.0);
		setSymbol(Symbol.NO_SYMBOL);
	}

	/**
	 * Builds a standalone group from a title and font without a document. Depth is fixed at 1, and
	 * neither the document nor the canvas field is set; drawLabel checks canvas for null.
	 */
	public GroupShape(JComponent canvas, String title, GraphFontSpec titleFontSpec, boolean collapsed) {
		// premeasure has to be static because it runs before the object exists. Only the size half
		// of its pair is used, with the frame placed at the origin.
		super(null, new Rect2(Point2.ZERO, premeasure(canvas, title, titleFontSpec, collapsed).a));
		isCollapsed = collapsed;

		disclosureTriangle = new DisclosureTriangle(DISCLOSURE_TRIANGLE_OPEN_COLOR, DISCLOSURE_TRIANGLE_CLOSED_COLOR,
				DISCLOSURE_TRIANGLE_PRESSED_COLOR);

		setOutlineWidth(OUTLINE_WIDTH);
		if (isCollapsed) {
			disclosureTriangle.setOpenFraction(0);
			brightFillColor = EXPANDED_FILL_COLOR_DEFAULT.desaturate(COLLAPSED_DESATURATE_FRACTION);
			brightOutlineColor = COLLAPSED_OUTLINE_COLOR;
			fillColorAlpha = COLLAPSED_FILL_ALPHA;
			outlineColorAlpha = COLLAPSED_OUTLINE_ALPHA;
		} else {
			disclosureTriangle.setOpenFraction(1);
			brightFillColor = EXPANDED_FILL_COLOR_DEFAULT;
			brightOutlineColor = EXPANDED_OUTLINE_COLOR;
			fillColorAlpha = EXPANDED_FILL_ALPHA;
			outlineColorAlpha = EXPANDED_OUTLINE_ALPHA;
		}
		int depth = 1;
		fillColorAlpha = MathUtils.clamp(COLOR_BASE - Math.pow((COLOR_BASE - fillColorAlpha), depth), 0.0, 1.0);
		outlineColorAlpha = MathUtils.clamp(COLOR_BASE - Math.pow((COLOR_BASE - outlineColorAlpha), depth), 0.0, 1.0);
		setFillColor(brightFillColor.setA(fillColorAlpha));
		setOutlineColor(brightOutlineColor == null ? null : brightOutlineColor.setA(outlineColorAlpha));

		// Unlike the document constructor, this Measurements gets the real title and uses frame(),
		// the rect the superclass has just stored.
		measurements = new Measurements(canvas, title, titleFontSpec, 0, frame());
		measurements.setSymbolVisibleFraction(1.0);
		measurements.setCollapseFraction(isCollapsed ? 1.0 : 0.0);
		setSymbolOpacity(1.0);
		setSymbol(Symbol.NO_SYMBOL);
	}

	/**
	 * Caches everything that depends on text, symbol and fractions: the title layout and its
	 * image, the symbol size and image, and the overall minimum size and insets. Setters compare
	 * with the old value and invalidate only on change. Getters call the matching validate method,
	 * so work happens on the first read after a change. Invalidating an image returns it to the
	 * shared BufferedImagePool.
	 */
	private static class Measurements implements Cloneable {
		private static final Font DATE_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
		private boolean titleLayoutValid;
		private AutoLayout titleLayout;
		private String title;
		private Delta2 titleAreaSize;
		private GraphFontSpec titleFontSpec;
		private Font titleFont;
		private FontRenderContext fontRenderContext;
		private RBufferedImage titleImage;
		private double projectMgmtVisibleFraction;
		private Delta2 projectMgmtAreaSize;
		/**
		 * Static, so the first instance that needs the date-area metrics computes them and every
		 * group then shares them.
		 */
		private static Delta2 maxProjectMgmtAreaSize;
		private static double projectMgmtTextLeading;
		private static double projectMgmtTextHeight;
		private static double projectMgmtTextWidth;
		private Rect2 startDateFrame;
		private Rect2 endDateFrame;
		private boolean symbolLayoutValid;
		private Symbol symbol;
		private Delta2 symbolAreaSize;
		private RBufferedImage symbolImage;
		/**
		 * 0 reserves no room for the symbol and 1 reserves all of it; setInterpolation moves it
		 * between these values while a symbol appears or disappears.
		 */
		private double symbolVisibleFraction;
		/**
		 * 0 when expanded, 1 when collapsed, and in between during a transition; it moves the
		 * symbol from the left inset toward the centre.
		 */
		private double collapseFraction;
		private boolean measurementsValid;
		private Delta2 size;
		private Insets2 insets;
		/**
		 * The owning shape's frame. premeasure leaves it null, and getTitleFrame and
		 * getSymbolFrame both read it.
		 */
		private Rect2 frame;
		private Rect2 titleFrame;

		public static final GraphFontSpec DEFAULT_TITLE_FONT = new GraphFontSpec(Font.SANS_SERIF, Font.BOLD, 11);

		/////////////////////////////////////////////////////////////////////////////////
		// Measurements

		public Measurements(JComponent canvas, String title, GraphFontSpec titleFontSpec, double projMgmtFraction,
				Rect2 frame) {
			// The FontRenderContext comes from the canvas's Graphics so that text is measured as
			// the canvas draws it; only the context is kept, so the Graphics is disposed at once.
			Graphics2D g = (Graphics2D) canvas.getGraphics();
			fontRenderContext = g.getFontRenderContext();
			g.dispose();
			if (frame != null) {
				setFrame(frame);
			}
			setTitle(title);
			// A null spec falls back to the default bold 11-point sans serif, so titleFontSpec is
			// non-null after construction.
			setTitleFontSpec(titleFontSpec == null ? DEFAULT_TITLE_FONT : titleFontSpec);
			setProjectMgmtVisibleFraction(projMgmtFraction);
		}

		/** The copy draws its own images, so each pooled image is released by one owner only. */
		@Override
		protected Measurements clone() throws CloneNotSupportedException {
			Measurements copy = (Measurements) super.clone();
			copy.titleImage = null;
			copy.symbolImage = null;
			return copy;
		}

		public void invalidateFrames() {
			titleFrame = null;
		}

		public void invalidateMeasurements() {
			// Size, insets and the title frame are recomputed together on the next read.
			measurementsValid = false;
			invalidateFrames();
		}

		//////////////////////////////////////////////////////////////////
		// SYMBOL

		public void invalidateSymbolImage() {
			// Returns the image to the pool and nulls the field, so the next getSymbolImage draws
			// a fresh one.
			if (symbolImage != null) {
				BufferedImagePool.defaultBufferedImagePool().release(symbolImage);
				symbolImage = null;
			}
		}

		public void invalidateSymbolLayout() {
			// A new symbol or collapse state can change the reserved space, so the image and the
			// overall measurements are dropped as well.
			symbolLayoutValid = false;
			invalidateSymbolImage();
			invalidateMeasurements();
		}

		//////////////////////////////////////////////////////////////////
		// TITLE TEXT

		public void invalidateTitleImage() {
			if (titleImage != null) {
				BufferedImagePool.defaultBufferedImagePool().release(titleImage);
				titleImage = null;
			}
		}

		public void invalidateTitleLayout() {
			// Title text or font changes both the rendered image and the title area height, so
			// both are invalidated.
			titleLayoutValid = false;
			invalidateTitleImage();
			invalidateMeasurements();
		}

		public void setTitle(String title) {
			// The different check means setting the same title again keeps the cached layout and
			// image.
			if (ObjectUtils.different(this.title, title)) {
				this.title = title;
				invalidateTitleLayout();
			}
		}

		public String getTitle() {
			return title;
		}

		public GraphFontSpec getTitleFontSpec() {
			return titleFontSpec;
		}

		public void setTitleFontSpec(GraphFontSpec titleFontSpec) {
			if (ObjectUtils.different(this.titleFontSpec, titleFontSpec)) {
				this.titleFontSpec = titleFontSpec;
				invalidateTitleLayout();
			}
		}

		public void setSymbol(Symbol symbol) {
			// A symbol change also invalidates the title layout, so the title is laid out again on
			// the next read.
			if (ObjectUtils.different(this.symbol, symbol)) {
				this.symbol = symbol;
				invalidateSymbolLayout();
				invalidateTitleLayout();
			}
		}

		public void setSymbolVisibleFraction(double symbolVisibleFraction) {
			if (this.symbolVisibleFraction != symbolVisibleFraction) {
				this.symbolVisibleFraction = symbolVisibleFraction;
				invalidateMeasurements();
			}
		}

		public void setCollapseFraction(double collapseFraction) {
			// Collapse moves the symbol and changes its share of the left inset, so the symbol
			// layout, its image and the measurements are dropped.
			if (this.collapseFraction != collapseFraction) {
				this.collapseFraction = collapseFraction;
				invalidateSymbolLayout();
			}
		}

		/////////////////////////////////////////////////////////////////////////////////
		// Measurements

		private void validateTitleLayout() {
			// Builds an AutoLayout with the spec's font at its fixed size, measures the first line
			// to cap height, and wraps the title at TITLE_MAX_WIDTH.
			if (!titleLayoutValid) {
				titleFont = titleFontSpec.generateFont();
				titleLayout = new AutoLayout(fontRenderContext, titleFont,
						new EntityShape.FixedFontSizeFunctor(titleFontSpec.size));
				titleLayout.setFirstLineUsesCapHeight(true);
				// Insetting by negated insets enlarges the size, so titleAreaSize includes the
				// padding around the text.
				titleAreaSize = titleLayout.layoutWithMaximum(title, TITLE_MAX_WIDTH).size.inset(TITLE_INSETS.negate());
				titleLayoutValid = true;
			}
		}

		private void validateTitleImage() {
			// Renders the title once in black into a pooled ARGB image that drawLabel then copies;
			// a layout change has to drop the image so it is rebuilt.
			if (titleImage == null) {
				validateTitleLayout();
				// Rounded layout bounds grown by TITLE_RENDER_SLOP on each side; rounded bounds
				// 100 wide give an image 104 wide.
				Rect2i rect = titleLayout.getBounds().integral().asRect2i().inset(-TITLE_RENDER_SLOP);
				BufferedImagePool pool = BufferedImagePool.defaultBufferedImagePool();
				// The exact size and a bound 1.5 times larger are passed to the pool; drawLabel
				// copies only the image's active size.
				titleImage = pool.acquire(rect.size, rect.size.multiply(1.5), BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g = titleImage.getContext();
				AWT.setHighQualityRenderingHints(g);
				// Translating by minus the rect origin puts the top-left of the slop-grown bounds
				// at the image's 0,0.
				g.translate(-rect.origin.x, -rect.origin.y);
				g.setColor(Color.BLACK);
				titleLayout.drawLeftJustified(g, Point2.ZERO);
			}
		}

		private void validateSymbolLayout() {
			if (!symbolLayoutValid) {
				// Symbol size at the fixed SYMBOL_SCALE; validateMeasurements uses it for the
				// width and height the symbol reserves.
				symbolAreaSize = symbol.getSize(SYMBOL_SCALE);
				symbolLayoutValid = true;
			}
		}

		private void validateSymbolImage() {
			if (symbolImage == null) {
				validateSymbolLayout();
				// Follows the title image pattern: the symbol's screen frame at scale sets the
				// image size, and the translation maps its origin to 0,0.
				Rect2i rect = symbol.getScreenFrame(Point2.ZERO, SYMBOL_SCALE);
				BufferedImagePool pool = BufferedImagePool.defaultBufferedImagePool();
				symbolImage = pool.acquire(rect.size, rect.size.multiply(1.5), BufferedImage.TYPE_4BYTE_ABGR);
				Graphics2D g = symbolImage.getContext();
				AWT.setHighQualityRenderingHints(g);
				g.translate(-rect.origin.x, -rect.origin.y);
				symbol.draw(g, Point2.ZERO, SYMBOL_SCALE);
			}
		}

		private void validateMaxProjectMgmtAreaSize() {
			// Runs once. The throwaway 64 by 64 image exists only to get a Graphics that reports
			// DATE_FONT metrics.
			if (maxProjectMgmtAreaSize == null) {
				BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_4BYTE_ABGR);
				Graphics g = image.getGraphics();
				g.setFont(DATE_FONT);
				FontMetrics metrics = g.getFontMetrics();

				// A fixed sample date is formatted to measure the date text width; the area holds
				// two lines, the start date above the end date.
				FLDate date = new FLDate(2222, 12, 22);

				projectMgmtTextWidth = metrics.getStringBounds(dateFormat.format(date.date()), g).getWidth();
				projectMgmtTextHeight = metrics.getAscent() + metrics.getDescent();
				projectMgmtTextLeading = metrics.getLeading();

				// Two text heights plus one leading; for example, a text height of 13 and a
				// leading of 1 give 27.
				maxProjectMgmtAreaSize = new Delta2(projectMgmtTextWidth,
						projectMgmtTextHeight * 2 + projectMgmtTextLeading);
			}
		}

		private void validateMeasurements() {
			// Starts from the minimum insets and size, and then the title, the date area and a
			// visible symbol may each enlarge them. The title raises the top inset, the dates
			// raise the bottom inset, and the symbol widens the left inset and sets a size it fits
			// in.
			if (!measurementsValid) {
				validateTitleLayout();
				validateSymbolLayout();
				validateMaxProjectMgmtAreaSize();

				double xMin = MIN_INSETS.min.dx;
				double yMin = MIN_INSETS.min.dy;
				double yMax = MIN_INSETS.max.dy;
				size = MIN_SIZE;

				if (title != null) {
					// The top inset becomes the minimum top inset plus the whole title area
					// height, padding included.
					yMin = MIN_INSETS.min.dy + titleAreaSize.dy;
					size = titleAreaSize.clampGreaterEqual(MIN_SIZE);
				}
				if (projectMgmtVisibleFraction > 0.0) {
					// The date area scales linearly with the visible fraction, so 0.5 reserves
					// half the maximum width and height while animating.
					projectMgmtAreaSize = Delta2.ZERO.interpolate(maxProjectMgmtAreaSize, projectMgmtVisibleFraction);
					yMax = MIN_INSETS.max.dy + projectMgmtAreaSize.height();
					size = size.clampGreaterEqual(projectMgmtAreaSize);
				}
				if (isSymbolVisible() && symbolVisibleFraction > 0.0) {
					// The left inset grows by the symbol width plus one more left inset, scaled by
					// visibility and by how expanded the group is. With a left inset of 20 and a
					// symbol 30 wide, fully visible, expanded gives 20 + 50 = 70 and collapsed
					// gives 20.
					xMin = MIN_INSETS.min.dx
							+ (symbolAreaSize.width() + MIN_INSETS.min.dx) * symbolVisibleFraction * (1 - collapseFraction);
					// Width is the scaled symbol width plus both side insets, and height is the
					// symbol height plus the top and bottom insets, all scaled by the visible
					// fraction.
					Delta2 symbolSize = new Delta2(
							symbolAreaSize.width() * symbolVisibleFraction + MIN_INSETS.min.dx + MIN_INSETS.max.dx,
							(symbolAreaSize.height() + yMin + yMax) * symbolVisibleFraction);
					size = size.clampGreaterEqual(symbolSize);
				}
				// The right inset stays at the minimum; left, top and bottom keep the adjustments
				// above.
				insets = new Insets2(xMin, yMin, MIN_INSETS.max.dx, yMax);
				measurementsValid = true;
			}
		}

		/////////////////////////////////////////////////////////////////////////////////
		// Symbol

		private boolean isSymbolVisible() {
			return symbol != Symbol.NO_SYMBOL;
		}

		public RBufferedImage getSymbolImage() {
			validateSymbolImage();
			return symbolImage;
		}

		public Symbol getSymbol() {
			return symbol;
		}

		/////////////////////////////////////////////////////////////////////////////////
		// Title Text Measurements

		public AutoLayout getTitleLayout() {
			validateTitleLayout();
			return titleLayout;
		}

		public RBufferedImage getTitleImage() {
			validateTitleImage();
			return titleImage;
		}

		/////////////////////////////////////////////////////////////////////////////////
		// Measurements

		public Delta2 getSize() {
			validateMeasurements();
			return size;
		}

		public Insets2 getInsets() {
			validateMeasurements();
			return insets;
		}

		/////////////////////////////////////////////////////////////////////////////////
		// Text frames

		public void setFrame(Rect2 frame) {
			if (ObjectUtils.different(this.frame, frame)) {
				this.frame = frame;
				invalidateFrames();
			}
		}

		public Rect2 getFrame() {
			return frame;
		}

		public Rect2 getTitleFrame() {
			// Spans the full frame width and the title area height from the frame's top-left, so
			// the frame must already be set.
			if (titleFrame == null) {
				validateMeasurements();
				Delta2 frameSize = new Delta2(frame.size.dx, titleAreaSize.dy);
				titleFrame = new Rect2(frame.origin, frameSize);
			}
			return titleFrame;
		}

		/////////////////////////////////////////////////////////////////////////////////
		// Visibility fraction for start and end date

		public void setProjectMgmtVisibleFraction(double fraction) {
			if (this.projectMgmtVisibleFraction != fraction) {
				this.projectMgmtVisibleFraction = fraction;
				invalidateMeasurements();
			}
		}

		/////////////////////////////////////////////////////////////////////////////////
		// Start and end dates

		public Rect2 getStartDateFrame() {
			// Sits directly above the end date frame, one leading apart, with the same left edge
			// and width.
			if (startDateFrame == null) {
				Rect2 endFrame = getEndDateFrame();
				startDateFrame = new Rect2(endFrame.xMin(),
						endFrame.yMin() - projectMgmtTextLeading - projectMgmtTextHeight, projectMgmtTextWidth,
						projectMgmtTextHeight);
			}
			return startDateFrame;
		}

		public Rect2 getEndDateFrame() {
			// Relative to the frame's bottom-right corner, hence the negative coordinates. It ends
			// DATE_MARGIN in from the right, with DATE_MARGIN plus one leading below it, and
			// GroupShape adds the corner to place it.
			if (endDateFrame == null) {
				validateMeasurements();
				endDateFrame = new Rect2(-(projectMgmtTextWidth + DATE_MARGIN),
						-(DATE_MARGIN + projectMgmtTextLeading + projectMgmtTextHeight), projectMgmtTextWidth,
						projectMgmtTextHeight);
			}
			return endDateFrame;
		}

		/////////////////////////////////////////////////////////////////////////////////
		// Symbol frames

		private Rect2 getSymbolSourceBounds() {
			Rect2 symbolSourceBounds = null;

			if (isSymbolVisible()) {
				symbolSourceBounds = symbol.getFrame(Point2.ZERO, SYMBOL_SCALE);
			}

			return symbolSourceBounds;
		}

		public Rect2 getSymbolFrame() {
			Rect2 symbolFrame = null;

			// Returns null when no symbol is shown. Otherwise y centres the symbol vertically, and
			// x moves from the left inset at collapse 0 to the horizontal centre at collapse 1; a
			// frame 200 wide with a symbol 40 wide gives a centred offset of 80.
			if (isSymbolVisible()) {
				Rect2 symbolSourceBounds = getSymbolSourceBounds();
				double xMinCompact = MIN_INSETS.getLeft();
				// This offset is relative to the frame's left edge; the frame origin is added when
				// the rect is built.
				double xMinFull = (getFrame().width() - symbolSourceBounds.width()) / 2.0;
				symbolFrame = new Rect2(frame.origin.x + xMinCompact + collapseFraction * (xMinFull - xMinCompact),
						frame.yCenter() - symbolSourceBounds.size.height() / 2.0, symbolSourceBounds.width(),
						symbolSourceBounds.height());
			}

			return symbolFrame;
		}

		public Point2 getSymbolPoint() {
			// Subtracting the source bounds origin gives the point at which drawing the symbol
			// puts its own bounds on the symbol frame; it needs a visible symbol, because
			// getSymbolFrame is null otherwise.
			return getSymbolFrame().origin.subtract(getSymbolSourceBounds().origin.asDelta2());
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// clone
	/////////////////////////////////////////////////////////////////////////////////
	@Override
	protected Object clone() throws CloneNotSupportedException {
		// The triangle and measurements are copied, so a clone used in a transition can animate
		// its open, collapse and visibility fractions without changing this shape.
		GroupShape copy = (GroupShape) super.clone();
		copy.disclosureTriangle = disclosureTriangle.duplicate();
		copy.measurements = measurements.clone();
		return copy;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Rendering
	/////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean usesOpacityForDraw() {
		// Opacity is applied while this shape draws, not when its result is composited, and no
		// cached image of the whole shape is used.
		return true;
	}

	@Override
	public boolean usesOpacityForComposite() {
		return false;
	}

	@Override
	public boolean usesCachedImage() {
		return false;
	}

	public Rect2 getSymbolFrame() {
		return measurements.getSymbolFrame();
	}

	public Rect2 getStartDateFrame() {
		// Measurements keeps the date frames relative to the bottom-right corner; adding the
		// frame's xMax and yMax gives canvas coordinates.
		Delta2 delta = new Delta2(frame().xMax(), frame().yMax());
		return measurements.getStartDateFrame().add(delta);
	}

	public Rect2 getEndDateFrame() {
		Delta2 delta = new Delta2(frame().xMax(), frame().yMax());
		return measurements.getEndDateFrame().add(delta);
	}

	public Rect2 getDisclosureTriangleFrame() {
		return disclosureTriangleFrame();
	}

	public Rect2 getTitleFrame() {
		return measurements.getTitleFrame();
	}

	public Vector<AutoLayout.Line> getTitleLines() {
		// Aligns the layout bounds inside the inset title frame, as drawLabel does, and positions
		// each line from that aligned top-left.
		AutoLayout al = measurements.getTitleLayout();
		Rect2 titleFrame = measurements.getTitleFrame();
		Rect2 b = al.getBounds();
		Point2 origin = b.alignTo(titleFrame.inset(TITLE_INSETS), 73).xMin_yMin();
		return al.linesLeftJustified(origin);
	}

	public Rect2 getNoteIconFrame() {
		// The position depends on the note number through NoteIcon.frame; overNoteIcon and
		// drawNoteIcon compute the same frame.
		return NoteIcon.frame(noteNumber).alignTo(frame(), 292);
	}

	@Override
	public void drawOver(Graphics2D g, boolean inDragPreview) {
		// The triangle and note icon go on top of the shape. The dates are drawn only when project
		// management is shown, and setInterpolation hides them while their area animates.
		drawDisclosureTriangle(g);
		if (isProjectMgmtVisible()) {
			drawProjectMgmtInfo(g, inDragPreview);
		}
		drawNoteIcon(g);
	}

	@Override
	public void setInterpolation(AbstractShape shape1, AbstractShape shape2, double fraction) {
		// Blends from shape1 at fraction 0 to shape2 at 1. Continuous values are interpolated,
		// while the symbol, font and dates switch at 0.5.
		super.setInterpolation(shape1, shape2, fraction);
		GroupShape gs1 = (GroupShape) shape1;
		GroupShape gs2 = (GroupShape) shape2;
		// denormalize maps the fraction onto the two shapes' open fractions, so the triangle's
		// open state moves from one to the other.
		disclosureTriangle.setOpenFraction(MathUtils.denormalize(fraction, gs1.disclosureTriangle.openFraction(),
				gs2.disclosureTriangle.openFraction()));
		// Interpolate symbol
		Symbol s1 = gs1.symbol;
		Symbol s2 = gs2.symbol;
		boolean useShape1 = fraction < 0.5;
		boolean s1Visible = gs1.isSymbolVisible();
		boolean s2Visible = gs2.isSymbolVisible();
		Symbol symbol = s2;
		// The symbol space stays fixed when both or neither shape shows a symbol, or when the
		// transition has ended. Otherwise it grows with the fraction if only shape2 shows one and
		// shrinks if only shape1 does, so 0.3 gives 0.3 or 0.7.
		if (s1Visible == s2Visible || fraction >= 1.0) {
			measurements.setSymbolVisibleFraction(s2Visible ? 1.0 : 0);
		} else {
			measurements.setSymbolVisibleFraction(s2Visible ? fraction : 1.0 - fraction);
		}
		double opacity = 1.0;
		// Different symbols crossfade. When both are visible, the symbol switches from s1 to s2 at
		// 0.5 with opacity from sawtoothDownThenUp; an appearing s2 fades in with the fraction,
		// and a disappearing s1 fades out.
		if (fraction < 1.0 && ObjectUtils.different(s1, s2)) {
			if (s1Visible && s2Visible) {
				opacity = GeometryUtils.sawtoothDownThenUp(fraction);
				symbol = useShape1 ? s1 : s2;
			} else if (s2Visible) {
				symbol = s2;
				opacity = fraction;
			} else {
				symbol = s1;
				opacity = 1.0 - fraction;
			}
		}
		setSymbol(symbol);
		setSymbolOpacity(opacity);
		// Blends the unadjusted colours, and setColor then reapplies this shape's own depth alpha.
		setColor(gs1.getColor().interpolate(gs2.getColor(), fraction));
		boolean shape1Collapsed = gs1.isCollapsed;
		boolean shape2Collapsed = gs2.isCollapsed;
		// Uses the same rule as symbol visibility, which moves the symbol between its left and
		// centred positions.
		if (shape1Collapsed == shape2Collapsed) {
			measurements.setCollapseFraction(shape2Collapsed ? 1.0 : 0);
		} else {
			measurements.setCollapseFraction(shape2Collapsed ? fraction : 1.0 - fraction);
		}
		boolean s1ProjMgmtVisible = gs1.isProjectMgmtVisible();
		boolean s2ProjMgmtVisible = gs2.isProjectMgmtVisible();
		if (s1ProjMgmtVisible == s2ProjMgmtVisible || fraction >= 1.0) {
			// setProjectMgmtVisible changes the fraction only when its flag changes, so the
			// fraction is also set explicitly here.
			setProjectMgmtVisible(s2ProjMgmtVisible);
			measurements.setProjectMgmtVisibleFraction(s2ProjMgmtVisible ? 1.0 : 0);
		} else {
			// The dates stay hidden while their area animates. The fraction has to be set after
			// this call, because setProjectMgmtVisible(false) resets it to 0.
			setProjectMgmtVisible(false);
			if (s2ProjMgmtVisible) {
				measurements.setProjectMgmtVisibleFraction(fraction);
			} else {
				measurements.setProjectMgmtVisibleFraction(1.0 - fraction);
			}
		}
		// The font and both dates switch to shape2's values at fraction 0.5.
		setTitleFontSpec(useShape1 ? gs1.getTitleFontSpec() : gs2.getTitleFontSpec());
		setStartDate(useShape1 ? gs1.getStartDate() : gs2.getStartDate());
		setEndDate(useShape1 ? gs1.getEndDate() : gs2.getEndDate());
	}

	@Override
	public AbstractShape makeTransitionShape(AbstractShape toShape) {
		// The transition shape takes the target's title and collapsed flag, so it matches the
		// destination for the rest of the animation.
		GroupShape shape = (GroupShape) super.makeTransitionShape(toShape);
		shape.setTitle(((GroupShape) toShape).getTitle());
		shape.isCollapsed = ((GroupShape) toShape).isCollapsed;
		return shape;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Disclosure triangle
	/////////////////////////////////////////////////////////////////////////////////

	private Rect2 disclosureTriangleFrame() {
		// A 14 by 14 box at the frame's top-left, used for drawing and for repaints.
		return new Rect2(frame().xMin_yMin(), new Delta2(14.0, 14.0));
	}

	private Rect2 disclosureTriangleHitFrame() {
		// The hit box keeps the same origin, so doubling its size in gesture table mode makes it
		// grow to the right and down.
		Rect2 f = disclosureTriangleFrame();
		if (document.inGestureTableMode()) {
			// Inflate the triangle's hit area in gesture table mode
			f = new Rect2(f.origin, f.size.multiply(2));
		}
		return f;
	}

	private void drawDisclosureTriangle(Graphics2D context) {
		disclosureTriangle.draw(context, disclosureTriangleFrame());
	}

	private void repaintDisclosureTriangle() {
		// Repaints only the triangle's rounded box after its pressed state changes.
		canvas.repaint(disclosureTriangleFrame().integral().asRect2i());
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Mouse
	/////////////////////////////////////////////////////////////////////////////////

	private class DisclosureTrianglePressHandler extends ButtonGestureHandler {
		public DisclosureTrianglePressHandler(GestureManager manager, int button, int modifiers) {
			// The hit frame is converted to viewport coordinates for the gesture manager when the
			// handler is built.
			super(manager, canvas.convertUserToViewport(disclosureTriangleHitFrame()), button, modifiers);
		}

		@Override
		protected void buttonDown(Point2 location, int button, int modifiers) {
			// Work is posted to the Swing event thread with invokeLater. A press selects this
			// group and shows the triangle pressed.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					document.setSelection((EID) key());
					disclosureTriangle.setPressed(true);
					repaintDisclosureTriangle();
				}
			});
		}

		@Override
		protected void buttonUp(Point2 location, int button, int modifiers) {
			// Release only clears the pressed look; the toggle happens in buttonAction.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					disclosureTriangle.setPressed(false);
					repaintDisclosureTriangle();
				}
			});
		}

		@Override
		protected void buttonAction(int button, int modifiers) {
			// With Alt held, the document is asked to toggle nested groups too. The modifier is
			// read now, before the deferred call runs.
			final boolean recurse = (modifiers & InputEvent.ALT_DOWN_MASK) != 0;

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					document.toggleGroupCollapsed((EID) key(), recurse);
				}
			});
		}
	}

	@Override
	public GestureHandler getPressHandler(GestureManager manager, Point2 location, int button, int modifiers) {

		// Returns a handler only when the press falls inside the triangle's hit box and null
		// otherwise; the location is converted back to user coordinates so it can be compared with
		// frames.
		GestureHandler result = null;

		Point2 locationUnadjusted = canvas.convertViewportToUser(location);

		if (disclosureTriangleHitFrame().contains(locationUnadjusted)) {
			result = new DisclosureTrianglePressHandler(manager, button, modifiers);
		}

		return result;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// NoteIconVisualImpl
	/////////////////////////////////////////////////////////////////////////////////
	public boolean hasNote() {
		return noteNumber != null;
	}

	public boolean setNoteNumber(Integer noteNumber) {
		// Reports whether anything changed so that syncToAttributes can combine results; a change
		// invalidates the cached rendering.
		boolean changed = false;
		if (ObjectUtils.different(noteNumber, this.noteNumber)) {
			this.noteNumber = noteNumber;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	@Override
	public boolean overNoteIcon(Point2 locationUnadjusted) {
		if (hasNote()) {
			return NoteIcon.frame(noteNumber).alignTo(frame(), 292).contains(locationUnadjusted);
		} else {
			return false;
		}
	}

	private void drawNoteIcon(Graphics2D g) {
		if (hasNote()) {
			NoteIcon.draw(g, NoteIcon.frame(noteNumber).alignTo(frame(), 292), noteNumber);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// ToolTipVisualImpl
	/////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean overToolTipVisual(Point2 locationUnadjusted) {
		// Hit-tests the title's aligned bounds exactly as drawLabel places them; the tip text is
		// the full title.
		if (showTitleTip) {
			AutoLayout al = measurements.getTitleLayout();
			Rect2 b = al.getBounds();
			if (b != null) {
				Rect2 labelFrame = measurements.getTitleFrame();
				b = b.alignTo(labelFrame.inset(TITLE_INSETS), 73);
				return b.contains(locationUnadjusted);
			}
		}
		return false;
	}

	@Override
	public String toolTipForVisual() {
		return getTitle();
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Attribute changing
	/////////////////////////////////////////////////////////////////////////////////

	public String getTitle() {
		return label();
	}

	public boolean setTitle(String newValue) {
		// The title is stored as the shape's label, and setLabel also passes it to Measurements.
		boolean changed = false;
		if (ObjectUtils.different(newValue, getTitle())) {
			setLabel(newValue);
			changed = true;
		}
		return changed;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Symbol
	/////////////////////////////////////////////////////////////////////////////////

	public Symbol getSymbol() {
		return symbol;
	}

	public boolean isSymbolVisible() {
		return getSymbol() != Symbol.NO_SYMBOL;
	}

	public boolean setSymbol(Symbol newValue) {
		// The cache is invalidated, then the field and Measurements are updated together, so
		// drawing and measuring use the same symbol.
		boolean changed = false;
		if (ObjectUtils.different(newValue, getSymbol())) {
			invalidateCache();
			symbol = newValue;
			measurements.setSymbol(newValue);
			changed = true;
		}
		return changed;
	}

	public boolean setSymbolOpacity(double opacity) {
		boolean changed = false;
		// drawLabel applies this opacity when it draws the symbol; setInterpolation sets it for
		// each animation step.
		if (symbolOpacity != opacity) {
			symbolOpacity = opacity;
			invalidateCache();
		}
		return changed;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Color
	/////////////////////////////////////////////////////////////////////////////////

	public ColorRGB getColor() {
		return brightFillColor;
	}

	public boolean setColor(ColorRGB newValue) {
		// Only the unadjusted colour is stored; the drawn fill pairs it with this shape's
		// depth-based alpha.
		boolean changed = false;
		if (ObjectUtils.different(newValue, brightFillColor)) {
			brightFillColor = newValue;
			setFillColor(brightFillColor.setA(fillColorAlpha));
			changed = true;
		}
		return changed;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Project management
	/////////////////////////////////////////////////////////////////////////////////
	public boolean setProjectMgmtVisible(boolean newValue) {
		boolean changed = false;
		// Also sets the measurement fraction to 0 or 1, so the space reserved for dates matches
		// the flag.
		if (newValue != projectMgmtVisible) {
			projectMgmtVisible = newValue;
			measurements.setProjectMgmtVisibleFraction(projectMgmtVisible ? 1.0 : 0.0);
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	public boolean isProjectMgmtVisible() {
		return projectMgmtVisible;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Start Date
	/////////////////////////////////////////////////////////////////////////////////
	public FLDate getStartDate() {
		// Creates a default FLDate when none is set, so callers never get null.
		if (startDate == null) {
			startDate = new FLDate();
		}
		return startDate;
	}

	public String getStartDateString() {
		return dateFormat.format(getStartDate().date());
	}

	public boolean setStartDate(FLDate newValue) {
		// ObjectUtils.same decides whether the value changed; a change invalidates the cache.
		boolean changed = false;
		if (!ObjectUtils.same(startDate, newValue)) {
			startDate = newValue;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// End Date
	/////////////////////////////////////////////////////////////////////////////////
	public FLDate getEndDate() {
		if (endDate == null) {
			endDate = new FLDate();
		}
		return endDate;
	}

	public String getEndDateString() {
		return dateFormat.format(getEndDate().date());
	}

	public boolean setEndDate(FLDate newValue) {
		boolean changed = false;
		if (!ObjectUtils.same(endDate, newValue)) {
			endDate = newValue;
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	private void drawProjectMgmtInfo(Graphics2D g, boolean inDragPreview) {
		// Draws both dates right-aligned in their frames in DATE_FONT. The x is the frame's right
		// edge minus the string width, and the baseline is the frame top plus the ascent.
		String startDateString = dateFormat.format(getStartDate().date());
		String endDateString = dateFormat.format(getEndDate().date());

		Delta2 delta = new Delta2(frame().xMax(), frame().yMax());
		g.setColor(Color.BLACK);
		g.setFont(Measurements.DATE_FONT);
		FontMetrics metrics = g.getFontMetrics();

		Rectangle2D rect = metrics.getStringBounds(endDateString, g);
		Rect2 frame = measurements.getEndDateFrame().add(delta);
		g.drawString(endDateString, (float) (frame.xMax() - rect.getWidth()),
				(float) (frame.yMin() + metrics.getAscent()));

		rect = metrics.getStringBounds(startDateString, g);
		frame = measurements.getStartDateFrame().add(delta);
		g.drawString(startDateString, (float) (frame.xMax() - rect.getWidth()),
				(float) (frame.yMin() + metrics.getAscent()));
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Document data
	/////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean syncToAttributes() {
		// Pulls each displayed attribute from the document for this group's key. The
		// non-short-circuit | makes every setter run even after an earlier one reports a change;
		// || would skip the remaining ones.
		boolean changed = false;

		EID eid = (EID) key();

		changed = changed | setNoteNumber(document.displayedNoteNumberForElement(eid))
				| setTitle(document.titleForElement(eid)) | setSymbol(document.inheritedSymbolForElement(eid));

		ColorRGB color = document.colorForElement(eid);
		// A collapsed group shows its colour desaturated, as when it is built.
		if (color == null) {
			// Groups without their own colour use the default expanded fill.
			color = EXPANDED_FILL_COLOR_DEFAULT;
		}
		if (isCollapsed) {
			color = color.desaturate(COLLAPSED_DESATURATE_FRACTION);
		}

		changed = changed | setColor(color) | setTitleFontSpec(document.getGroupTitleFont())
				| setProjectMgmtVisible(document.isProjectManagementVisible())
				| setStartDate((FLDate) document.getStartDate(eid)) | setEndDate((FLDate) document.getEndDate(eid));

		return changed;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Premeasurement
	/////////////////////////////////////////////////////////////////////////////////
	public static Pair<Delta2, Insets2> premeasure(FLDocument document, EID eid) {
		// Computes a group's size and insets from document data before a shape exists. The
		// temporary Measurements has no frame, so only the size and insets, which need none, are
		// read.
		GraphComponent canvas = document.myDocumentController().myWindow().internalGetGraphComponent();

		String title = document.titleForElement(eid);
		double projMgmtFraction = document.isProjectManagementVisible() ? 1.0 : 0;
		GraphFontSpec titleFontSpec = document.getGroupTitleFont();
		Measurements mh = new Measurements(canvas, title, titleFontSpec, projMgmtFraction, null);
		mh.setCollapseFraction(document.isCollapsed(eid) ? 1.0 : 0.0);
		mh.setSymbol(document.inheritedSymbolForElement(eid));
		mh.setSymbolVisibleFraction(1.0);
		return new Pair<Delta2, Insets2>(mh.getSize(), mh.getInsets());
	}

	private static Pair<Delta2, Insets2> premeasure(JComponent canvas, String title, GraphFontSpec titleFontSpec,
			boolean collapsed) {
		// Used for the standalone constructor: with no date area and no symbol, the size depends
		// only on the title, its font and the minimums.
		Measurements mh = new Measurements(canvas, title, titleFontSpec, 0, null);
		mh.setCollapseFraction(collapsed ? 1.0 : 0.0);
		mh.setSymbol(Symbol.NO_SYMBOL);
		return new Pair<Delta2, Insets2>(mh.getSize(), mh.getInsets());
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Fill clipping
	/////////////////////////////////////////////////////////////////////////////////

	public void setClipArea(Area clipArea) {
		// A new clip invalidates the cache, which also drops clipFillArea.
		this.clipArea = clipArea;
		invalidateCache();
	}

	@Override
	public void invalidateCache(boolean geometryChanged) {
		// Must run on the Swing event thread. Clearing clipFillArea here keeps it in step with
		// geometry changes.
		assert (SwingUtilities.isEventDispatchThread());
		super.invalidateCache(geometryChanged);
		clipFillArea = null;
	}

	private Area clipFillArea() {
		if (clipFillArea == null) {
			// The fill area is cloned before subtract, so the subtraction changes only the cached
			// copy.
			clipFillArea = (Area) fillArea().clone();
			if (clipArea != null) {
				clipFillArea.subtract(clipArea);
			}
		}
		return clipFillArea;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// drawFill
	/////////////////////////////////////////////////////////////////////////////////

	@Override
	public void drawFill(Graphics2D context, boolean inDragPreview) {
		// Save-ink mode uses plain white. A highlight colour is desaturated, darkened and drawn
		// half transparent, with extra desaturation for collapsed groups; otherwise the stored
		// fill colour with its depth alpha is used.
		ColorRGB color;
		if (GraphComponent.getSaveInk()) {
			color = MONOCHROME_FILL_COLOR;
		} else {
			ColorRGB c = highlightColor();
			if (c != null) {
				// if highlighted, color will be desaturated and dimmed
				color = c.desaturate(0.25).darken(0.25).setA(0.5);
				if (document.isCollapsed((EID) key())) {
					color = color.desaturate(0.5);
				}
			} else {
				color = fillColor();
			}
		}

		AWT.setColor(context, color);
		// Fills the clipped area, so regions covered by clipArea stay unpainted.
		context.fill(clipFillArea());
	}

	@Override
	public void drawOutline(Graphics2D context, boolean inDragPreview) {
		if (GraphComponent.getSaveInk()) {
			AWT.setColor(context, MONOCHROME_OUTLINE_COLOR);

			// Draw a 1 px solid outline.
			Area area = new Area(fillShape());
			// Subtracting the frame inset by OUTLINE_WIDTH from the fill shape leaves a ring that
			// many units thick.
			Rect2 f = frame().inset(OUTLINE_WIDTH);
			Area inner = new Area(new Rectangle2D.Double(f.origin.x, f.origin.y, f.size.dx, f.size.dy));
			area.subtract(inner);
			context.fill(area);
		} else {
			ColorRGB color;
			// Outside save-ink mode nothing is drawn unless the shape has an outline; a highlight
			// turns the outline into an opaque, darker version of the highlight colour.
			if (hasOutline()) {
				ColorRGB c = highlightColor();
				if (c != null) {
					color = c.darken(0.5).setA(1.0);
				} else {
					color = outlineColor();
				}
				AWT.setColor(context, color);
				context.fill(outlineArea());
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// drawLabel
	/////////////////////////////////////////////////////////////////////////////////

	public GraphFontSpec getTitleFontSpec() {
		return measurements.getTitleFontSpec();
	}

	public boolean setTitleFontSpec(GraphFontSpec newFontSpec) {
		boolean changed = false;
		// The measurements' spec is non-null after construction, so equals is called on it
		// directly.
		if (!measurements.getTitleFontSpec().equals(newFontSpec)) {
			measurements.setTitleFontSpec(newFontSpec);
			invalidateCache();
			changed = true;
		}
		return changed;
	}

	@Override
	public void setLabel(String newValue) {
		// Keeps Measurements' title in step with the label, so the title layout and image are
		// rebuilt.
		super.setLabel(newValue);
		measurements.setTitle(newValue);
	}

	@Override
	public void setFrame(Rect2 newFrame) {
		// The frame is rounded to whole units and also given to Measurements, so the title and
		// symbol frames follow moves and resizes.
		newFrame = newFrame.integral();
		super.setFrame(newFrame);
		measurements.setFrame(newFrame);
	}

	@Override
	public void drawLabel(Graphics2D context, boolean inDragPreview) {
		// Does nothing when the layout has no bounds. Otherwise the title is clipped to the title
		// frame and aligned inside its inset. It is drawn line by line when the canvas asks for
		// wrapped text as characters, from the cached image outside drag previews, or straight
		// from the layout during drag previews.
		AutoLayout layout = measurements.getTitleLayout();
		Rect2 b = layout.getBounds();
		if (b != null) {
			Rect2 titleFrame = measurements.getTitleFrame();
			Rect2 symbolFrame = measurements.getSymbolFrame();

			// Clip to frame so text doesn't stick out
			Shape oldClip = context.getClip();
			context.clip(titleFrame.integral().asRectangle());

			b = b.alignTo(titleFrame.inset(TITLE_INSETS), 73);
			if (canvas != null && canvas.drawWrappedTextAsChars()) {
				AWT.setColor(context, labelColor());
				// This path uses the spec's font generated at size 12, not the layout's font.
				AWT.setFont(context, measurements.getTitleFontSpec().generateFont(12));
				String actualTitle = getTitle();
				for (AutoLayout.Line line : getTitleLines()) {
					line.getPosition().add(b.origin.x, b.origin.y);
					context.drawString(actualTitle.substring(line.getStart(), line.getStart() + line.getCount()),
							(float) line.getPosition().x, (float) line.getPosition().y);
				}
				showTitleTip = b.size.dx > frame().dx();
			} else if (!inDragPreview) {
				RBufferedImage titleImage = measurements.getTitleImage();
				// Uses the same slop as when the image was made, so the image lands where the
				// layout bounds are.
				Point2i topLeft = b.integral().asRect2i().inset(-TITLE_RENDER_SLOP).origin;
				Delta2i size = titleImage.getActiveSize();
				context.drawImage(titleImage, topLeft.x, topLeft.y, topLeft.x + size.dx, topLeft.y + size.dy, 0, 0,
						size.dx, size.dy, null);
				// Each branch records whether the title is wider than the frame, for the tooltip
				// hit test.
				showTitleTip = size.dx > frame().dx();
			} else {
				AWT.setColor(context, labelColor());
				layout.drawLeftJustified(context, b.origin);
				showTitleTip = b.size.dx > frame().dx();
			}

			context.setClip(oldClip);

			if (isSymbolVisible()) {
				oldClip = context.getClip();
				context.clip(symbolFrame.integral().asRectangle());
				// The symbol is drawn after the title clip is restored, clipped to its own frame,
				// at SYMBOL_SCALE and the current symbolOpacity.
				getSymbol().draw(context, measurements.getSymbolPoint(), SYMBOL_SCALE, symbolOpacity);
				context.setClip(oldClip);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Default title font spec
	/////////////////////////////////////////////////////////////////////////////////

	public static GraphFontSpec getDefaultTitleFont() {
		return Measurements.DEFAULT_TITLE_FONT;
	}
}
