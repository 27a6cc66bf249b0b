/*
 * Draws one entity of a graph as a rounded box. The box holds a class-name band at the top, a
 * title with an optional symbol, an optional entity ID, and at the bottom optional confidence and
 * completion spinners with start, end and resource lines. syncToAttributes pulls each displayed
 * value from the FLDocument through setters that report change and invalidate the cached drawing.
 * The nested Measurements computes sizes and frames lazily behind validity flags, and the draw
 * methods read every position from it. The static premeasure builds a throwaway Measurements to
 * size a frame before any shape exists, and setInterpolation blends two shapes for animation. The
 * two inner press handlers turn spinner drags into document overlay edits that are then committed
 * or rolled back.
 */
package com.lannetia.display;

import com.lorrerel.Disposer;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.MathUtils;
import com.lorrerel.ObjectUtils;
import com.lorrerel.Res;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.GeometryUtils;
import com.lorrerel.geom.Insets2;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.AID;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.OverlayException;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.BufferedImagePool;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.graphics.RBufferedImage;
import com.lorrerel.notification.Notification;
import com.lorrerel.notification.NotificationCenter;
import com.lorrerel.shape.AbstractShape;
import com.lorrerel.shape.RoundRectShape;
import com.lorrerel.shape.widget.CompletionSpinner;
import com.lorrerel.shape.widget.FuzzyBooleanSpinner;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.symbol.Symbol;
import com.lorrerel.ui.ClickMagnet;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.gesture.GestureManager;
import com.lorrerel.ui.gesture.handler.ButtonGestureHandler;
import com.lorrerel.ui.gesture.handler.GestureHandler;
import com.lorrerel.ui.gesture.handler.SpinnerPressHandler;
import com.lorrerel.ui.text.AutoLayout;
import com.lorrerel.ui.text.BasicFontSizeFunctor;
import com.lorrerel.ui.text.FontSizeFunctor;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.FLTimeIntervalFormat;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.Workweek;
import com.lannetia.logicgraph.entityclass.EntityClass;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * The box's look comes from the RoundRectShape base plus the overrides here: drawFill adds the
 * class band, drawLabel adds symbol, title, class name and ID, and drawOver adds spinners, project
 * text and the note icon.
 */
public class EntityShape extends RoundRectShape implements
	PressHandler,
	GraphShape,
	ClickMagnet,
	NoteIconVisualImpl,
	ToolTipVisualImpl
{
	// ----------------------------------------------------------------------------------------------
	private static final boolean DEBUG_LAYOUT = false;
	private static final boolean USE_TEXT_CACHE_IMAGE = false;
	private static final boolean USE_SYMBOL_CACHE_IMAGE = false;
	/**
	 * Added to the measured resource-string width when the project area is sized for a shape that
	 * shows resources.
	 */
	private static final double PROJECT_MGMT_MARGIN = 10.0;
	/**
	 * Rounds the box outline and also the predecessor and successor part shapes built in
	 * generatePartShape.
	 */
	private static final double CORNER_RADIUS = 10.0;
	private static final double OUTLINE_WIDTH = 1.5;
	/**
	 * The dark error color is used whenever the class name is shown, or when the class background
	 * counts as bright; calcDateErrorTextColor picks the bright one for dark backgrounds.
	 */
	static final ColorRGB DARK_DATE_ERROR_COLOR = ColorRGB.RED;
	static final ColorRGB BRIGHT_DATE_ERROR_COLOR = new ColorRGB(1.0, 0.714, 0.757);
	private static final double MIN_HEIGHT = 40.0;
	// MIN_HEIGHT times the golden ratio
	private static final double MIN_WIDTH = Math.round( 64.7213595499958 );
	/**
	 * validateMeasurements clamps every computed size up to this floor, so even an empty box is at
	 * least 65 by 40 (Math.round of 64.72 is 65).
	 */
	private static final Delta2 MIN_SIZE = new Delta2( MIN_WIDTH, MIN_HEIGHT );
	/**
	 * Both spinners are drawn and hit-tested at this size; the start, end and resource frames are
	 * also placed relative to a spinner of this size.
	 */
	private static final Delta2 SPINNER_SIZE = new Delta2( 21, 21 );
	private static final Insets2 CONTROLS_AREA_MARGINS = new Insets2( 4, 0, 4, 0 );
	/**
	 * Inset by the negated margins, this grows the spinner size outward, giving the controls area
	 * that the confidence spinner needs at full visibility.
	 */
	private static final Delta2 CONFIDENCE_AREA_SIZE = SPINNER_SIZE.inset( CONTROLS_AREA_MARGINS.negate() );
	/**
	 * Negated to grow the measured title size into the title area, and used as given to shrink the
	 * title frame when placing text and symbol inside it.
	 */
	private static final Insets2 LABEL_AREA_MARGINS = new Insets2( 8, 10, 8, 4 );
	/**
	 * Height of the empty strip below the controls; it is added to the total height and
	 * getBottomFrame reserves it at the bottom of the frame.
	 */
	private static final double BOTTOM_MARGIN = 4.0;
	/**
	 * The negative values enlarge the class band fill by half a unit on three sides, before
	 * drawFill rounds it to whole units and clips it to the outline.
	 */
	private static final Insets2 CLASS_AREA_FILL_OUTSET = new Insets2( -0.5, -0.5, -0.5, 0.0 );
	/**
	 * Passed as the last argument, together with the 0.0 to 1.0 range, to both spinner press
	 * handlers.
	 */
	private static final double CONSTRAIN_QUANTA = 0.05;
	/**
	 * Scale at which the symbol is both measured and drawn, so the layout size and the painted
	 * symbol agree.
	 */
	public static final double SYMBOL_SCALE = 32.0;
	/**
	 * Space between the symbol's right edge and the title text; validateTitleLayout drops it when
	 * the title is null or empty.
	 */
	private static final int SYMBOL_GAP = 10;
	private static final double PROJECTMGMT_INFO_SPACING = 4.0;

	/**
	 * Null when the shape is built by the detached constructors; methods that reach the document
	 * (getEndTime's default, isPartHitByPoint, makeEffortString, syncToAttributes) need the keyed
	 * constructor.
	 */
	private FLDocument document;
	/**
	 * Set by isPartHitByPoint to "predecessor", "successor" or null, and returned by lastPartHit.
	 */
	private String lastPart;
	private GraphComponent canvas;
	private Spinner confidenceSpinner;
	private Spinner completionSpinner;

	/**
	 * Null means the entity has no note; hasNote and the note icon methods test for that.
	 */
	private Integer noteNumber;
	/**
	 * Normally mirrors the confidence fraction in measurements, but during setInterpolation it
	 * stays false while the fraction moves between 0 and 1, so the spinner is neither drawn nor
	 * hit.
	 */
	private boolean confidenceVisible;
	/**
	 * Same pairing as confidenceVisible, with the project-management fraction in measurements.
	 */
	private boolean projectMgmtVisible;
	/**
	 * The plain start, end and time fields are filled lazily by their getters when null; the
	 * preferred dates stay null when absent, and a non-null one selects the bold date font.
	 */
	private FLDate startDate;
	private FLTimeInterval startTime;
	private FLDate preferStartDate;
	private FLDate endDate;
	private FLTimeInterval endTime;
	private FLDate preferEndDate;
	/**
	 * Held as Object, but effortIsZero and makeEffortString cast it to FLTimeInterval; null or
	 * zero seconds marks a milestone.
	 */
	private Object effort = null;
	/**
	 * makeDurationString reads this as a Double number of seconds.
	 */
	private Object duration = null;
	/**
	 * Null here is reported by getAssignmentNotNull as ResourceAssignment.ASSIGN_FIXED_EFFORT.
	 */
	private Object assignment = null;
	/**
	 * Null means no resource line; setResourceString keeps this copy and the one in measurements
	 * in step.
	 */
	private String resourceString = null;
	private Measurements measurements;
	private EntityClass entityClass;
	private String className;
	private ColorRGB classBackgroundColor;
	private ColorRGB classTextColor;
	private Symbol symbol;
	/**
	 * Passed to Symbol.draw in drawLabel; setInterpolation lowers it to fade symbols in and out.
	 */
	private double symbolOpacity;
	private int entityID;
	/**
	 * Reset to the class text color by setClassTextColor, and set on its own only when
	 * setInterpolation fades an appearing or vanishing ID.
	 */
	private ColorRGB entityIDTextColor;
	/**
	 * When true, both the start and end date lines are drawn in the date-error color.
	 */
	private boolean preferDateError;
	/**
	 * Shared by every shape; java.text.DateFormat is not synchronized, so using it from several
	 * threads at once needs outside coordination.
	 */
	static final DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.SHORT, Locale.getDefault( Locale.Category.FORMAT ) );
	/**
	 * Formats second counts for the tooltip times and the effort text, with the workday length
	 * passed when needed.
	 */
	static final FLTimeIntervalFormat flTimeFormat = new FLTimeIntervalFormat( 12, 2 );

	public static AbstractShape makeShape( EID key, Rect2 frame, FLDocument document, GraphComponent canvas )
	{
		// Factory form of the keyed constructor, returning the base type.
		return new EntityShape( key, frame, document, canvas );
	}

	// ----------------------------------------------------------------------------------------------
	public EntityShape( EID key, Rect2 frame, FLDocument document, GraphComponent canvas )
	{
		// Keyed form: fields stay at their defaults until syncToAttributes copies values from the
		// document.
		super( key, frame, CORNER_RADIUS );
		setOutlineWidth( OUTLINE_WIDTH );

		this.document = document;
		this.canvas = canvas;

		confidenceSpinner = new FuzzyBooleanSpinner();
		completionSpinner = new CompletionSpinner();
		// Starts with no title, class, ID, resources or fonts; effortIsZero(null) is true, so the
		// layout begins as a milestone, and the canvas supplies the font render context.
		measurements = new Measurements( canvas, null, Symbol.NO_SYMBOL, 0, null, 0.0, 0.0, effortIsZero( effort ), null, null, null, 1.0, frame );
		// Stores NO_SYMBOL in the field, so isSymbolVisible, which compares against it, reads
		// false.
		setSymbol( Symbol.NO_SYMBOL );
		measurements.setSymbolVisibleFraction( 1.0 );
		// symbolOpacity starts at 0.0, so this brings it to full opacity before any drawing.
		setSymbolOpacity( 1.0 );

		// Applies the name, colors and band fraction derived from the entity class field, which is
		// still unset here.
		updateEntityClassAttributes();
	}

	/**
	 * Detached shape with no key or document: confidence and project info are hidden, with no
	 * resources, default fonts and an aspect ratio of 1.0.
	 */
	public EntityShape(
		JComponent container,
		String title,
		int entityID,
		EntityClass entityClass )
	{
		this( container, title, entityID, entityClass, 0.0, 0.0, null, null, 0.0, null, null, 1.0 );
	}

	/**
	 * Detached shape sized from its own content: the frame comes from premeasure with the same
	 * inputs, and document and canvas stay null.
	 */
	public EntityShape(
		JComponent container,
		String title,
		int entityID,
		EntityClass entityClass,
		double confidenceVisibleFraction,
		double projectMgmtVisibleFraction,
		Resource[] resources,
		double[] resourceUnits,
		double utilization,
		GraphFontSpec titleFontSpec,
		GraphFontSpec classFontSpec,
		double titleWidth )
	{
		// The frame is sized by a throwaway measurement before the real Measurements is built.
		// Both measure the same resource string.
		super( null, new Rect2( Point2.ZERO, premeasure(
				container,
				title,
				entityClass.getSymbol(),
				entityID,
				entityClass.getName(),
				confidenceVisibleFraction,
				projectMgmtVisibleFraction,
				false,
				resources,
				resourceUnits,
				utilization,
				titleFontSpec,
				classFontSpec,
				titleWidth ) ), CORNER_RADIUS );

		// Assigned directly rather than through setResourceString, because that setter also writes
		// to measurements, which does not exist until the next statement.
		resourceString = resourcesAsString( resources, resourceUnits, utilization );
		// Built with the frame the superclass now holds; isMilestone is passed as false, so the
		// end-date line is reserved.
		measurements = new Measurements(
			container,
			title,
			entityClass.getSymbol(),
			entityID,
			entityClass.getName(),
			confidenceVisibleFraction,
			projectMgmtVisibleFraction,
			false,
			resourceString,
			titleFontSpec,
			classFontSpec,
			titleWidth,
			frame() );

		// The symbol field starts null, so the class's symbol is stored and also handed to
		// measurements.
		setSymbol( entityClass.getSymbol() );
		// Without animation the symbol either shows fully or not at all, so the fraction is 1.0 or
		// 0.0.
		measurements.setSymbolVisibleFraction( isSymbolVisible() ? 1.0 : 0.0 );
		setSymbolOpacity( 1.0 );

		// Uses the class passed in for the band name, colors and show-name fraction.
		updateEntityClassAttributes( entityClass );
	}

	public static AbstractShape makeHoistEdgeCapShape( AID key, EID originatingEntity, Rect2 frame, FLDocument document )
	{
		// The edge-cap shape is built by EntityEdgeCapShape; this only forwards the arguments.
		return new EntityEdgeCapShape( key, originatingEntity, frame, document );
	}

	public static Delta2 hoistEdgeCapSize( FLDocument document, EID originatingEntity )
	{
		// Size comes from EntityEdgeCapShape.premeasure for the originating entity.
		return EntityEdgeCapShape.premeasure( document, originatingEntity );
	}

	// ----------------------------------------------------------------------------------------------
	@Override
	public void invalidateCache( boolean frameMoved )
	{
		// Checked only when assertions are enabled; cache invalidation is meant to run on the
		// Swing event thread.
		assert SwingUtilities.isEventDispatchThread();
		super.invalidateCache( frameMoved );
	}

	@Override
	public Point2 magnetizeClick( Point2 pt )
	{
		// Clicks within 10 units outside the box are pulled to at least 5 units inside it, and
		// then snapped onto a nearby visible spinner's center; clicks farther away pass through
		// unchanged.
		Rect2 entityFrame = this.frame();

		if( entityFrame.inset( -10 ).contains( pt ) )
		{
			// Example: a frame at x 0 to 100 and y 0 to 60 with a click at (-8, 30) lies in the
			// grown frame, and is clamped to (5, 30).
			pt = pt.clampInside( entityFrame.inset( 5 ) );

			if( confidenceVisible )
			{
				Rect2 spinnerFrame = confidenceSpinnerFrame();

				// A point within 5 units of the spinner counts as on it and is moved to its
				// center, which makes small spinners easier to press.
				if( spinnerFrame.inset( -5 ).contains( pt ) )
				{
					pt = spinnerFrame.center();
				}
			}

			if( projectMgmtVisible )
			{
				Rect2 completionSpinnerFrame = completionSpinnerFrame();

				if( completionSpinnerFrame.inset( -5 ).contains( pt ) )
				{
					pt = completionSpinnerFrame.center();
				}
			}
		}

		return pt;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// Spinners and measurements are duplicated so the copy can change value and layout without
		// touching the original; other reference fields stay shared.
		EntityShape entityShape = (EntityShape)super.clone();
		entityShape.confidenceSpinner = confidenceSpinner.duplicate();
		entityShape.completionSpinner = completionSpinner.duplicate();
		entityShape.measurements = measurements.clone();

		return entityShape;
	}

	public Rect2 getEntityIDTextFrame()
	{
		return measurements.getEntityIDTextFrame();
	}

	public Rect2 getStartDateFrame()
	{
		return measurements.getStartDateFrame();
	}

	public Rect2 getEndDateFrame()
	{
		return measurements.getEndDateFrame();
	}

	public Rect2 getResourcesFrame()
	{
		return measurements.getResourceFrame();
	}

	public Rect2 getTitleFrame()
	{
		return measurements.getTitleFrame();
	}

	/**
	 * The origin comes from the layout and the size from the rendered symbol image, which is built
	 * on first use; it needs a visible symbol, because measurements returns a null frame
	 * otherwise.
	 */
	public Rect2 getSymbolFrame()
	{
		RBufferedImage symbolBufImage = measurements.getSymbolImage();
		return new Rect2( measurements.getSymbolFrame().origin, symbolBufImage.getActiveSize().asDelta2() );
	}

	public Rect2 getClassNameFrame()
	{
		return measurements.getClassNameFrame();
	}

	public Rect2 getNoteIconFrame()
	{
		// Same calculation as drawNoteIcon and overNoteIcon, so what is drawn and what is hit stay
		// in step.
		return NoteIcon.frame( noteNumber ).alignTo( frame(), 292 );
	}

	// ----------------------------------------------------------------------------------------------
	@Override
	public boolean usesCachedImage()
	{
		// Whether the drawing is cached as an image is left to the platform setting rather than
		// decided per shape.
		return Platform.getPlatform().useShapeCaching();
	}

	@Override
	public boolean usesOpacityForDraw()
	{
		return true;
	}

	@Override
	public void drawOver( Graphics2D context, boolean bHighlight )
	{
		// The spinners and project text are drawn only while the matching flag is true; during a
		// visibility animation the flag is false, so only the space is animated.
		if( isConfidenceVisible() )
		{
			drawConfidenceSpinner( context, bHighlight );
		}

		if( isProjectMgmtVisible() )
		{
			drawCompletionSpinner( context, bHighlight );
			drawProjectMgmtInfo( context, bHighlight );
		}

		// Drawn last so the note icon sits over the spinners and the text.
		drawNoteIcon( context );
	}

	public Rect2 confidenceSpinnerFrame()
	{
		// The controls frame is shrunk by the controls margins and the spinner is aligned in it;
		// the completion spinner uses another alignment code, which the date and resource frames
		// in Measurements repeat.
		return new Rect2( Point2.ZERO, SPINNER_SIZE ).alignTo( measurements.getControlsFrame().inset( CONTROLS_AREA_MARGINS ), 33 );
	}
	
	private void drawConfidenceSpinner( Graphics2D context, boolean highlighted )
	{
		confidenceSpinner.draw( context, confidenceSpinnerFrame(), highlighted );
	}

	public Rect2 completionSpinnerFrame()
	{
		return new Rect2( Point2.ZERO, SPINNER_SIZE ).alignTo( measurements.getControlsFrame().inset( CONTROLS_AREA_MARGINS ), 36 );
	}
	
	private void drawCompletionSpinner( Graphics2D context, boolean highlighted )
	{
		completionSpinner.draw( context, completionSpinnerFrame(), highlighted );
	}

	private String makeEffortString()
	{
		// Precondition: effort is a non-null FLTimeInterval and the document is set;
		// toolTipForVisual calls this only when the effort is non-zero.
		int effortSeconds = ( (FLTimeInterval)effort ).toSeconds();
		Workweek workweek = (Workweek)document.getStandardWorkweek();
		return flTimeFormat.format( effortSeconds, workweek.getHoursPerDay() );
	}

	private String makeDurationString()
	{
		int durationSeconds = (int)( (Double)duration ).doubleValue();
		Workweek workweek = (Workweek)document.getStandardWorkweek();
		return flTimeFormat.format( durationSeconds, workweek.getHoursPerDay() );
	}

	private void drawProjectMgmtInfo( Graphics2D context, boolean highlighted )
	{
		// Draws up to three right-aligned lines: the resource line, then the end date unless the
		// entity is a milestone, then the start date; each baseline sits at its frame's top plus
		// the font ascent.
		ColorRGB textColor = getTitleTextColor();
		ColorRGB errorTextColor = getDateErrorTextColor();
		Rect2 frame;
		double x;
		double y;

		AWT.setColor( context, textColor );
		Font font = Measurements.DATE_FONT;
		context.setFont( font );
		FontMetrics fontMetrics = context.getFontMetrics();
		String resourceString = getResourceString();

		// The resource line always uses the plain date font and the title color, never the error
		// color.
		if( resourceString != null )
		{
			Rectangle2D stringBounds = fontMetrics.getStringBounds( resourceString, context );
			frame = measurements.getResourceFrame();
			// Right alignment: with a frame whose xMax is 120 and text 50 wide, the text starts at
			// x = 70.
			x = frame.xMax() - stringBounds.getWidth();
			y = frame.yMin() + fontMetrics.getAscent();
			context.drawString( resourceString, (float)x, (float)y );
		}

		boolean effIsZero = effortIsZero( getEffort() );
		if( !effIsZero )
		{
			// A preferred end date is drawn in the bold font; fonts are compared by reference with
			// the two shared constants, and metrics are re-read only when the font actually
			// changes.
			boolean preferFont = ( preferEndDate != null );
			if( font != ( preferFont ? Measurements.PREFER_DATE_FONT : Measurements.DATE_FONT ) )
			{
				font = ( preferFont ? Measurements.PREFER_DATE_FONT : Measurements.DATE_FONT );
				context.setFont( font );
				fontMetrics = context.getFontMetrics();
			}

			String endDateString = dateFormat.format( getEndDate().date() );
			Rectangle2D endDateBounds = fontMetrics.getStringBounds( endDateString, context );
			frame = measurements.getEndDateFrame();
			x = frame.xMax() - endDateBounds.getWidth();
			y = frame.yMin() + fontMetrics.getAscent();
			// The error flag colors both the start and end lines, since the same test is repeated
			// below.
			AWT.setColor( context, ( preferDateError ? errorTextColor : textColor ) );
			context.drawString( endDateString, (float)x, (float)y );
		}

		// The start date is drawn even for milestones, where it takes the end line's place in the
		// layout.
		boolean preferFont = ( preferStartDate != null );
		if( font != ( preferFont ? Measurements.PREFER_DATE_FONT : Measurements.DATE_FONT ) )
		{
			font = ( preferFont ? Measurements.PREFER_DATE_FONT : Measurements.DATE_FONT );
			context.setFont( font );
			fontMetrics = context.getFontMetrics();
		}

		String startDateString = dateFormat.format( getStartDate().date() );
		Rectangle2D startDateBounds = fontMetrics.getStringBounds( startDateString, context );
		frame = measurements.getStartDateFrame();
		x = frame.xMax() - startDateBounds.getWidth();
		y = frame.yMin() + fontMetrics.getAscent();
		AWT.setColor( context, ( preferDateError ? errorTextColor : textColor ) );
		context.drawString( startDateString, (float)x, (float)y );
	}

	@Override
	public GestureHandler getPressHandler( GestureManager gestureManager, Point2 viewPnt, int identifier, int clickCount )
	{
		// Returns null when the press misses both visible spinners, leaving the press to other
		// handlers.
		GestureHandler handler = null;
		// The spinner frames are in user space, so the viewport point is converted before testing;
		// the handlers themselves receive the original viewport values.
		Point2 userPnt = canvas.convertViewportToUser( viewPnt );

		// Confidence is tested first, so it wins if both frames contain the point.
		if( isConfidenceVisible() && confidenceSpinnerFrame().contains( userPnt ) )
		{
			if( isConfidenceSpinnerEnabled() )
			{
				handler = new EntityConfidenceSpinnerPressHandler( gestureManager, viewPnt, clickCount );
			}
			else
			{
				// A disabled spinner still gets a ButtonGestureHandler over its viewport frame
				// instead of a spinner handler, so dragging cannot change its value.
				Rect2 viewFrame = canvas.convertUserToViewport( confidenceSpinnerFrame() );
				handler = new ButtonGestureHandler( gestureManager, viewFrame, identifier, clickCount );
			}
		}
		else if( isProjectMgmtVisible() && completionSpinnerFrame().contains( userPnt ) )
		{
			if( isCompletionSpinnerEnabled() )
			{
				handler = new EntityCompletionSpinnerPressHandler( gestureManager, viewPnt, clickCount );
			}
			else
			{
				Rect2 viewFrame = canvas.convertUserToViewport( completionSpinnerFrame() );
				handler = new ButtonGestureHandler( gestureManager, viewFrame, identifier, clickCount );
			}
		}

		return handler;
	}

	public boolean hasNote()
	{
		return noteNumber != null;
	}

	public boolean setNoteNumber( Integer value )
	{
		boolean didSet = false;

		// Like the other setters here, this compares with the stored value and only on change
		// stores it and invalidates the cached drawing, returning the result so syncToAttributes
		// can OR them together.
		if( ObjectUtils.different( value, noteNumber ) )
		{
			noteNumber = value;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public boolean isConfidenceSpinnerEnabled()
	{
		return confidenceSpinner.isEnabled();
	}

	public boolean setConfidenceSpinnerEnabled( boolean enabled )
	{
		boolean didSet = false;

		if( enabled != isConfidenceSpinnerEnabled() )
		{
			confidenceSpinner.setEnabled( enabled );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public boolean setConfidenceVisible( boolean confidenceVisible )
	{
		boolean didSet = false;

		if( confidenceVisible != this.confidenceVisible )
		{
			this.confidenceVisible = confidenceVisible;
			// The fraction in measurements changes the controls-area size, so the box may grow or
			// shrink on the next measurement.
			measurements.setConfidenceVisibleFraction( this.confidenceVisible ? 1.0 : 0.0 );
			invalidateCache();

			didSet = true;
		}

		return didSet;
	}

	public boolean isConfidenceVisible()
	{
		return confidenceVisible;
	}

	public boolean isCompletionSpinnerEnabled()
	{
		return completionSpinner.isEnabled();
	}

	public boolean setCompletionSpinnerEnabled( boolean enabled )
	{
		boolean didSet = false;

		if( enabled != isCompletionSpinnerEnabled() )
		{
			completionSpinner.setEnabled( enabled );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public boolean setProjectMgmtVisible( boolean projectMgmtVisible )
	{
		boolean didSet = false;

		if( projectMgmtVisible != this.projectMgmtVisible )
		{
			this.projectMgmtVisible = projectMgmtVisible;
			// As with confidence, the fraction resizes the controls area; 1.0 reserves the full
			// project-management block.
			measurements.setProjectMgmtVisibleFraction( this.projectMgmtVisible ? 1.0 : 0.0 );
			invalidateCache();

			didSet = true;
		}

		return didSet;
	}

	public boolean isProjectMgmtVisible()
	{
		return projectMgmtVisible;
	}

	// ----------------------------------------------------------------------------------------------
	private void drawNoteIcon( Graphics2D context )
	{
		if( hasNote() )
		{
			// The icon frame is aligned against the whole box frame, not against the title or
			// controls frames.
			Rect2 iconFrame = NoteIcon.frame( noteNumber ).alignTo( frame(), 292 );
			NoteIcon.draw( context, iconFrame, noteNumber );
		}
	}

	@Override
	public boolean overNoteIcon( Point2 viewPoint )
	{
		boolean isOverNoteIcon = false;

		if( hasNote() )
		{
			// Tests the very frame drawNoteIcon draws into.
			Rect2 iconFrame = NoteIcon.frame( noteNumber ).alignTo( frame(), 292 );
			isOverNoteIcon = iconFrame.contains( viewPoint );
		}

		return isOverNoteIcon;
	}

	// ----------------------------------------------------------------------------------------------
	@Override
	public boolean overToolTipVisual( Point2 userPoint )
	{
		// Tooltips are offered only while project info is shown, and only over a line that is
		// actually drawn: the resource line when present, the end line for non-milestones, and the
		// start line always.
		if( projectMgmtVisible )
		{
			if( getResourceString() != null && measurements.getResourceFrame().contains( userPoint ) )
			{
				return true;
			}
			else if( !effortIsZero( getEffort() ) && measurements.getEndDateFrame().contains( userPoint ) )
			{
				return true;
			}
			else if( measurements.getStartDateFrame().contains( userPoint ) )
			{
				return true;
			}
		}

		return false;
	}

	@Override
	public String toolTipForVisual()
	{
		// Builds an HTML tooltip: the first line is labeled as a milestone or a start by effort,
		// and only non-milestones get finish and effort lines.
		Res r = FLRes.r;
		StringBuffer sb = new StringBuffer();
		boolean effortIsZero = effortIsZero( effort );
		sb.append( "<html><body>" )
			.append( r.get(
				effortIsZero ? "fl.tip.milestone" : "fl.tip.start" ) )
			.append( " " )
			.append( dateFormat.format( getStartDate().date() ) )
			.append( " " )
			.append( flTimeFormat.format( getStartTime().toSeconds() ) );

		if( !effortIsZero )
		{
			sb.append( "<br/>" )
				.append( r.get( "fl.tip.finish" ) )
				.append( " " )
				.append( dateFormat.format( getEndDate().date() ) )
				.append( " " )
				.append( flTimeFormat.format( getEndTime().toSeconds() ) )
				.append( "<br/>" )
				.append( r.get( "fl.tip.effort" ) )
				.append( " " )
				.append( makeEffortString() );
		}
		sb.append( "</body></html>" );

		return sb.toString();
	}

	// ----------------------------------------------------------------------------------------------
	public double getConfidence()
	{
		return confidenceSpinner.getValue();
	}

	public boolean setConfidence( Object value )
	{
		boolean didSet = false;

		// The input is normalized through FuzzyBoolean.doubleValue, and the approximate comparison
		// skips redraws for tiny differences, such as those from interpolation.
		double dblValue = FuzzyBoolean.doubleValue( value );

		if( !MathUtils.approximatelyEquals( dblValue, confidenceSpinner.getValue() ) )
		{
			confidenceSpinner.setValue( dblValue );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public Spinner.DisplayType getConfidenceDisplayType()
	{
		return confidenceSpinner.getDisplayType();
	}

	public boolean setConfidenceDisplayType( Spinner.DisplayType displayType )
	{
		boolean didSet = false;

		// Display types are compared by identity, as enum-style values.
		if( getConfidenceDisplayType() != displayType )
		{
			confidenceSpinner.setDisplayType( displayType );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public double getCompletion()
	{
		return completionSpinner.getValue();
	}

	public boolean setCompletion( Object value )
	{
		boolean didSet = false;

		// Completion goes through the same FuzzyBoolean conversion and approximate comparison as
		// confidence.
		double dblValue = FuzzyBoolean.doubleValue( value );

		if( !MathUtils.approximatelyEquals( dblValue, completionSpinner.getValue() ) )
		{
			completionSpinner.setValue( dblValue );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public Spinner.DisplayType getCompletionDisplayType()
	{
		return completionSpinner.getDisplayType();
	}

	public boolean setCompletionDisplayType( Spinner.DisplayType displayType )
	{
		boolean didSet = false;

		if( getCompletionDisplayType() != displayType )
		{
			completionSpinner.setDisplayType( displayType );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public FLDate getStartDate()
	{
		// Lazily creates a default FLDate so drawing and tooltips never see null; this fills the
		// field without invalidating the cache.
		if( startDate == null )
		{
			startDate = new FLDate();
		}

		return startDate;
	}

	public String getStartDateString()
	{
		return dateFormat.format( getStartDate().date() );
	}

	public boolean setStartDate( FLDate value )
	{
		boolean didSet = false;

		// A null value is accepted; the getter then creates a fresh default on the next read.
		if( !ObjectUtils.same( startDate, value ) )
		{
			startDate = value;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public FLTimeInterval getStartTime()
	{
		if( startTime == null )
		{
			// The default start time is zero seconds.
			startTime = new FLTimeInterval( 0 );
		}

		return startTime;
	}

	public boolean setStartTime( FLTimeInterval value )
	{
		boolean didSet = false;

		if( !ObjectUtils.same( startTime, value ) )
		{
			startTime = value;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public FLDate getPreferStartDate()
	{
		// Null means no preferred start date; drawProjectMgmtInfo then uses the plain date font.
		return preferStartDate;
	}

	public boolean setPreferStartDate( FLDate value )
	{
		boolean didSet = false;

		if( !ObjectUtils.same( preferStartDate, value ) )
		{
			preferStartDate = value;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public FLDate getEndDate()
	{
		if( endDate == null )
		{
			endDate = new FLDate();
		}

		return endDate;
	}

	public String getEndDateString()
	{
		return dateFormat.format( getEndDate().date() );
	}

	public boolean setEndDate( FLDate value )
	{
		boolean didSet = false;

		if( !ObjectUtils.same( endDate, value ) )
		{
			endDate = value;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public FLTimeInterval getEndTime()
	{
		if( endTime == null )
		{
			// The default end time is one standard workday in seconds, read from the document's
			// workweek, so this needs a non-null document.
			Workweek workweek = (Workweek)document.getStandardWorkweek();
			endTime = new FLTimeInterval( workweek.getHoursPerDayInSeconds() );
		}

		return endTime;
	}

	public boolean setEndTime( FLTimeInterval value )
	{
		boolean didSet = false;

		if( !ObjectUtils.same( endTime, value ) )
		{
			endTime = value;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public FLDate getPreferEndDate()
	{
		// Null means no preferred end date; non-null selects the bold font for the end line.
		return preferEndDate;
	}

	public boolean setPreferEndDate( FLDate value )
	{
		boolean didSet = false;

		if( !ObjectUtils.same( preferEndDate, value ) )
		{
			preferEndDate = value;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public boolean getPreferDateError()
	{
		return preferDateError;
	}

	public boolean setPreferDateError( boolean value )
	{
		boolean didSet = false;

		if( preferDateError != value )
		{
			preferDateError = value;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	// ----------------------------------------------------------------------------------------------
	public Object getEffort()
	{
		return effort;
	}

	public static boolean effortIsZero( Object effort )
	{
		// A null effort counts as a milestone, the same as zero.
		if( effort == null )
		{
			return true;
		}
		else
		{
			// Any non-null value must be an FLTimeInterval, or the cast throws ClassCastException;
			// an interval of zero seconds gives true.
			return ( (FLTimeInterval)effort ).toSeconds() == 0;
		}
	}

	public boolean setEffort( Object value )
	{
		boolean didSet = false;

		if( ObjectUtils.different( effort, value ) )
		{
			effort = value;
			// Milestone status changes how many project lines are reserved, so measurements is
			// told at once.
			measurements.setIsMilestone( effortIsZero( effort ) );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public Object getDuration()
	{
		return duration;
	}

	public boolean setDuration( Object value )
	{
		boolean didSet = false;

		// No cache-related measurement depends on duration; it only matters for
		// makeDurationString.
		if( ObjectUtils.different( duration, value ) )
		{
			duration = value;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public static double[] getResourceUnits( FLDocument document, EID entityKey, Resource[] resources )
	{
		int index = 0;
		// The result is parallel to resources: entry i holds the units of resources[i] for this
		// entity; resources must be non-null.
		double[] resourceUnits = new double[resources.length];

		for( Resource resource : resources )
		{
			resourceUnits[index++] = document.getResourceUnits( entityKey, resource.getResourceID() );
		}

		return resourceUnits;
	}

	String getResourceString()
	{
		// Package-private accessor used by drawing, tooltip tests and interpolation.
		return resourceString;
	}

	public static String resourcesAsString( Object resources, Object resourceUnits, Object utilization )
	{
		String value = null;

		// Both arrays must be of the exact runtime types, or the result is null, which means no
		// resource line; resourceUnits needs at least as many entries as resources.
		if( ( resources instanceof Resource[] ) && ( resourceUnits instanceof double[] ) )
		{
			// A null utilization means full utilization; a non-null one must be a Double.
			double utilizationVal = ( utilization != null ? ( (Double)utilization ).doubleValue() : 1.0 );
			int index = 0;
			StringBuffer buff = new StringBuffer();

			for( Resource res : (Resource[])resources )
			{
				double units = ( (double[])resourceUnits )[index++];

				if( buff.length() > 0 )
				{
					buff.append( ';' );
				}

				buff.append( res.getShortName() );
				// Example: short names A with 0.5 units and B with 1.0 units at utilization 0.8
				// give "A (40%);B (80%)"; at utilization 1.0 they give "A (50%);B", because an
				// allocation of exactly 1.0 adds no percentage.
				double resAlloc = ( units * utilizationVal );

				if( resAlloc != 1.0 )
				{
					buff.append( " (" ).append( Math.round( 100.0 * resAlloc ) ).append( "%)" );
				}
			}

			// An empty array gives an empty, non-null string, which is why both callers turn empty
			// arrays into null first.
			value = buff.toString();
		}

		return value;
	}

	public boolean setResourceString( String value )
	{
		boolean didSet = false;

		if( ObjectUtils.different( resourceString, value ) )
		{
			resourceString = value;
			// Keeps the measurement copy in step, since the resource text width and line count
			// feed the project area size.
			measurements.setResourceString( resourceString );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public boolean setResourceString( Object resources, Object resourceUnits, Object utilization )
	{
		// Converts arrays and utilization to display text first, so equal text counts as no change
		// even when the inputs differ.
		return setResourceString( resourcesAsString( resources, resourceUnits, utilization ) );
	}

	public Object getAssignment()
	{
		return assignment;
	}

	public Object getAssignmentNotNull()
	{
		// A missing assignment reads as the fixed-effort default.
		return assignment != null ? assignment : ResourceAssignment.ASSIGN_FIXED_EFFORT;
	}

	// --------------------------------------------------------
	public boolean setAssignment( Object value )
	{
		boolean didSet = false;

		if( ObjectUtils.different( assignment, value ) )
		{
			assignment = value;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	// ----------------------------------------------------------------------------------------------
	public String getTitle()
	{
		// The title is kept as the base shape's label.
		return label();
	}

	public Vector<AutoLayout.Line> getTitleLines()
	{
		AutoLayout layout = measurements.getTitleLayout();
		Rect2 bounds = measurements.getTitleTextBounds();
		// Matches drawLabel: text is left-justified beside a symbol and centered when there is
		// none, starting from the top-left of the text bounds.
		return ( isSymbolVisible() ? layout.linesLeftJustified( bounds.xMin_yMin() ) : layout.linesCenterJustified( bounds.xMin_yMin() ) );
	}

	public Symbol getSymbol()
	{
		return symbol;
	}

	public boolean isSymbolVisible()
	{
		// Compared by identity with the NO_SYMBOL marker.
		return getSymbol() != Symbol.NO_SYMBOL;
	}

	public int getEntityID()
	{
		return entityID;
	}

	public boolean setTitle( String value )
	{
		boolean didSet = false;

		if( ObjectUtils.different( value, getTitle() ) )
		{
			// Goes through setLabel, which also updates the title in measurements.
			setLabel( value );
			didSet = true;
		}

		return didSet;
	}

	public boolean setSymbol( Symbol value )
	{
		boolean didSet = false;

		if( ObjectUtils.different( value, getSymbol() ) )
		{
			invalidateCache();
			symbol = value;
			// Measurements relayouts the symbol and the title, since the title area width includes
			// the symbol.
			measurements.setSymbol( symbol );
			didSet = true;
		}

		return didSet;
	}

	public boolean setSymbolOpacity( double opacity )
	{
		boolean didSet = false;

		// Exact comparison; opacity only affects drawing, not measurements.
		if( symbolOpacity != opacity )
		{
			symbolOpacity = opacity;
			invalidateCache();
		}

		return didSet;
	}

	private boolean setEntityID( int value )
	{
		boolean didSet = false;

		// Changes the class band width, since the ID text shares the band; drawLabel skips an ID
		// of 0.
		if( entityID != value )
		{
			entityID = value;
			measurements.setEntityID( value );
			didSet = true;
		}

		return didSet;
	}

	public GraphFontSpec getTitleFontSpec()
	{
		return measurements.getTitleFontSpec();
	}

	public GraphFontSpec getActualTitleFontSpec()
	{
		// Differs from getTitleFontSpec only when the spec's size is 0 and the layout picked the
		// size itself.
		return measurements.getActualTitleFontSpec();
	}

	public GraphFontSpec getClassFontSpec()
	{
		return measurements.getClassFontSpec();
	}

	public double getAspectRatio()
	{
		// This value is passed to AutoLayout.layoutWithMinimum to shape the title's line breaking.
		return measurements.getAspectRatio();
	}

	public double getShowNameFraction()
	{
		return measurements.getShowNameFraction();
	}

	public boolean setShowNameFraction( double showNameFraction )
	{
		// Exact comparison; the same fraction scales the class band in measurements.
		boolean didSet = getShowNameFraction() != showNameFraction;

		if( didSet )
		{
			measurements.setShowNameFraction( showNameFraction );
			// The fill runs from the class background at fraction 0 to white at fraction 1, so
			// with the class name shown the box is white under a colored band; at 0.5 it is
			// halfway between.
			setFillColor( ColorRGB.interpolate( classBackgroundColor, ColorRGB.WHITE, showNameFraction ) );
		}

		return didSet;
	}

	@Override
	public void setLabel( String label )
	{
		// The base label and the measurement title are both updated, so the title layout is
		// recomputed on next use.
		super.setLabel( label );
		measurements.setTitle( label );
	}

	@Override
	public void setFrame( Rect2 rect )
	{
		super.setFrame( rect );
		// Measurements discards only frame-dependent positions here; sizes stay valid.
		measurements.setFrame( rect );
	}

	public EntityClass getEntityClass()
	{
		return entityClass;
	}

	public boolean setEntityClass( EntityClass entityClass )
	{
		boolean didSet = false;

		if( ObjectUtils.different( this.entityClass, entityClass ) )
		{
			this.entityClass = entityClass;
			didSet = true;
		}

		// Runs even when the class object is unchanged, so edits to that class's name or colors
		// still reach the shape.
		didSet |= updateEntityClassAttributes();
		return didSet;
	}

	private boolean updateEntityClassAttributes( EntityClass entityClass )
	{
		boolean didSet = false;

		// The class text color is set before the title color below reads classTextColor, so that
		// order must be kept.
		didSet |= setClassName( EntityClass.getName( entityClass ) );
		didSet |= setClassBackgroundColor( EntityClass.getBackgroundColor( entityClass ) );
		didSet |= setClassTextColor( EntityClass.getNameColor( entityClass ) );

		// With the name shown the title is black on the white fill; without it the title takes the
		// class text color over the class-colored fill, and the error color follows the background
		// brightness.
		boolean showName = EntityClass.getShowName( entityClass );
		didSet |= setShowNameFraction( showName ? 1.0 : 0.0 );
		didSet |= setTitleTextColor( showName ? ColorRGB.BLACK : classTextColor );
		didSet |= setDateErrorTextColor( showName ? DARK_DATE_ERROR_COLOR : calcDateErrorTextColor( entityClass ) );

		if( didSet )
		{
			invalidateCache();
		}

		return didSet;
	}

	private boolean updateEntityClassAttributes()
	{
		return updateEntityClassAttributes( entityClass );
	}

	@Override
	public boolean syncToAttributes()
	{
		boolean didSet = false;
		// Copies every displayed value from the document for this entity and returns true if any
		// setter reported a change.
		EID entityKey = (EID)key();

		didSet |= setNoteNumber( document.displayedNoteNumberForElement( entityKey ) );
		didSet |= setTitle( document.titleForElement( entityKey ) );
		didSet |= setSymbol( document.inheritedSymbolForElement( entityKey ) );
		// Hidden IDs become 0, which the class band layout and drawLabel treat as no ID.
		didSet |= setEntityID( document.isEntityIDVisible() ? document.typeIDForElement( entityKey ) : 0 );
		didSet |= setConfidence( document.getConfidence( entityKey ) );
		didSet |= setConfidenceSpinnerEnabled( document.canAdjustConfidence( entityKey ) );
		didSet |= setConfidenceVisible( document.isConfidenceVisible() );
		didSet |= setConfidenceDisplayType( FLApplication.myApp().getSpinnerDisplayType() );
		didSet |= setCompletion( document.getCompletion( entityKey ) );
		didSet |= setCompletionSpinnerEnabled( document.canAdjustCompletion( entityKey ) );
		didSet |= setStartDate( (FLDate)document.getStartDate( entityKey ) );
		didSet |= setStartTime( (FLTimeInterval)document.getStartTime( entityKey ) );
		didSet |= setPreferStartDate( (FLDate)document.getPreferStartDate( entityKey ) );
		didSet |= setEndDate( (FLDate)document.getEndDate( entityKey ) );
		didSet |= setEndTime( (FLTimeInterval)document.getEndTime( entityKey ) );
		didSet |= setPreferEndDate( (FLDate)document.getPreferEndDate( entityKey ) );
		didSet |= setPreferDateError( document.getPreferDateError( entityKey ) );
		// Effort is set before the resources so the milestone flag in measurements is current when
		// the project area is next measured.
		didSet |= setEffort( document.getEffort( entityKey ) );
		didSet |= setDuration( document.getDuration( entityKey ) );
		Resource[] resources = document.getResources( entityKey );
		// An empty list shows no resource line, as premeasure counts it.
		if( resources != null && resources.length == 0 )
		{
			resources = null;
		}
		// Units are fetched only for a non-null array; a null array leaves both arguments null and
		// yields no resource line.
		didSet |= setResourceString( resources,
			( resources instanceof Resource[] ? getResourceUnits( document, entityKey, resources ) : null ), document.getUtilization( entityKey ) );
		didSet |= setAssignment( document.getResourceAssignment( entityKey ) );
		didSet |= setProjectMgmtVisible( document.isProjectManagementVisible() );
		didSet |= setCompletionDisplayType( FLApplication.myApp().getSpinnerDisplayType() );
		// The entity class comes after the date and resource setters; setEntityClass reapplies the
		// class colors, which the later font and aspect setters do not touch.
		didSet |= setEntityClass( document.getEntityClass( entityKey ) );
		didSet |= setTitleFontSpec( document.getEntityTitleFont() );
		didSet |= setClassFontSpec( document.getEntityClassFont() );
		didSet |= setAspectRatio( document.getTitleWidth() );

		return didSet;
	}

	@Override
	public void setInterpolation( AbstractShape shape1, AbstractShape shape2, double t )
	{
		// t runs from 0 (shape1) to 1 (shape2): numbers and colors blend linearly, discrete values
		// switch at t = 0.5, and visibility changes animate only through measurement fractions.
		super.setInterpolation( shape1, shape2, t );
		EntityShape eShape1 = (EntityShape)shape1;
		EntityShape eShape2 = (EntityShape)shape2;

		setConfidence( MathUtils.denormalize( t, eShape1.getConfidence(), eShape2.getConfidence() ) );

		boolean isConfidenceVisible1 = eShape1.isConfidenceVisible();
		boolean isConfidenceVisible2 = eShape2.isConfidenceVisible();

		// Example: confidence shown only in shape2, t = 0.25: the flag stays false and the
		// fraction is 0.25; at t = 1.0 the else branch sets the flag true and the fraction to 1.0.
		if( ( isConfidenceVisible1 != isConfidenceVisible2 ) && ( t < 1.0 ) )
		{
			// Clearing the flag first keeps the spinner undrawn and unhittable while its area is
			// only partly open.
			setConfidenceVisible( false );

			if( isConfidenceVisible2 )
			{
				measurements.setConfidenceVisibleFraction( t );
			}
			else
			{
				measurements.setConfidenceVisibleFraction( 1.0 - t );
			}
		}
		else
		{
			setConfidenceVisible( isConfidenceVisible2 );
			measurements.setConfidenceVisibleFraction( isConfidenceVisible2 ? 1.0 : 0.0 );
		}

		setCompletion( MathUtils.denormalize( t, eShape1.getCompletion(), eShape2.getCompletion() ) );

		boolean isProjectMgmtVisible1 = eShape1.isProjectMgmtVisible();
		boolean isProjectMgmtVisible2 = eShape2.isProjectMgmtVisible();

		// Same pattern as confidence, so the project block opens or closes smoothly and appears
		// only at t = 1.0.
		if( ( isProjectMgmtVisible1 != isProjectMgmtVisible2 ) && ( t < 1.0 ) )
		{
			setProjectMgmtVisible( false );

			if( isProjectMgmtVisible2 )
			{
				measurements.setProjectMgmtVisibleFraction( t );
			}
			else
			{
				measurements.setProjectMgmtVisibleFraction( 1.0 - t );
			}
		}
		else
		{
			setProjectMgmtVisible( isProjectMgmtVisible2 );
			measurements.setProjectMgmtVisibleFraction( isProjectMgmtVisible2 ? 1.0 : 0.0 );
		}

		EntityClass entityClass1 = eShape1.getEntityClass();
		EntityClass entityClass2 = eShape2.getEntityClass();
		boolean useClass1 = ( t < 0.5 );

		// Assigned directly: setEntityClass would reapply the class's own colors and undo the
		// blending below.
		entityClass = useClass1 ? entityClass1 : entityClass2;

		ColorRGB backgroundColor1 = eShape1.classBackgroundColor;
		ColorRGB backgroundColor2 = eShape2.classBackgroundColor;
		setClassBackgroundColor( backgroundColor1.interpolate( backgroundColor2, t ) );

		String className1 = eShape1.className;
		String className2 = eShape2.className;
		// Each background's label color is blended, giving a text color readable on the blended
		// background.
		ColorRGB interClassTextColor = ( backgroundColor1.labelColor(
			FLApplication.myApp().GAMMA_PLATFORM ).interpolate( backgroundColor2.labelColor( FLApplication.myApp().GAMMA_PLATFORM ), t ) );

		if( ObjectUtils.different( className1, className2 ) )
		{
			// If the class names differ, fade one all the way out and the other all the way in, so that the changeover happens when the text color is clear.
			double t2 = GeometryUtils.sawtoothUpThenDown( t );
			setClassTextColor( ColorRGB.interpolate( interClassTextColor, ColorRGB.CLEAR, t2 ) );
		}
		else
		{
			setClassTextColor( interClassTextColor );
		}

		setClassName( useClass1 ? className1 : className2 );

		double showNameFraction1 = eShape1.getShowNameFraction();
		double showNameFraction2 = eShape2.getShowNameFraction();
		// Linear blend, for example 0.0 to 1.0 at t = 0.3 gives 0.3; setShowNameFraction also
		// re-blends the fill color.
		setShowNameFraction( showNameFraction1 + t * ( showNameFraction2 - showNameFraction1 ) );

		setTitleTextColor( ColorRGB.interpolate( eShape1.getTitleTextColor(), eShape2.getTitleTextColor(), t ) );
		setDateErrorTextColor( ColorRGB.interpolate( eShape1.getDateErrorTextColor(), eShape2.getDateErrorTextColor(), t ) );

		int entityID1 = eShape1.getEntityID();
		int entityID2 = eShape2.getEntityID();
		// The number itself switches at t = 0.5, while the branches below fade its color when it
		// appears or vanishes.
		setEntityID( useClass1 ? entityID1 : entityID2 );

		// From no ID to an ID, the color goes from clear to the class text color as t grows; when
		// both shapes have IDs, the color set by setClassTextColor is kept.
		if( ( entityID1 == 0 ) && ( entityID2 != 0 ) )
		{
			setEntityIDTextColor( ColorRGB.interpolate( ColorRGB.CLEAR, classTextColor, t ) );
		}
		else if( ( entityID1 != 0 ) && ( entityID2 == 0 ) )
		{
			setEntityIDTextColor( ColorRGB.interpolate( classTextColor, ColorRGB.CLEAR, t ) );
		}

		Symbol symbol1 = eShape1.symbol;
		Symbol symbol2 = eShape2.symbol;
		boolean isSymbolVisible1 = eShape1.isSymbolVisible();
		boolean isSymbolVisible2 = eShape2.isSymbolVisible();
		// The symbol area opens or closes with t, in the same way as the spinner areas.
		if( ( isSymbolVisible1 != isSymbolVisible2 ) && ( t < 1.0 ) )
		{
			measurements.setSymbolVisibleFraction( isSymbolVisible2 ? t : 1.0 - t );
		}
		else
		{
			measurements.setSymbolVisibleFraction( isSymbolVisible2 ? 1.0 : 0.0 );
		}

		Symbol symbolResult = symbol2;
		double interSymbolOpacity = 1.0;

		// When both symbols are shown, opacity dips and returns, switching symbols at t = 0.5; an
		// appearing symbol fades in with opacity t; a vanishing one keeps symbol1, for example
		// opacity 0.7 at t = 0.3.
		if( ( t < 1.0 ) && ( ObjectUtils.different( symbol1, symbol2 ) ) )
		{
			if( isSymbolVisible1 && isSymbolVisible2 )
			{
				interSymbolOpacity = GeometryUtils.sawtoothDownThenUp( t );
				symbolResult = useClass1 ? symbol1 : symbol2;
			}
			else if( isSymbolVisible2 )
			{
				interSymbolOpacity = t;
			}
			else
			{
				symbolResult = symbol1;
				interSymbolOpacity = 1.0 - t;
			}
		}

		setSymbol( symbolResult );
		setSymbolOpacity( interSymbolOpacity );

		// Fonts and project data are discrete, so they switch at the midpoint like the class.
		setTitleFontSpec( useClass1 ? eShape1.getTitleFontSpec() : eShape2.getTitleFontSpec() );
		setClassFontSpec( useClass1 ? eShape1.getClassFontSpec() : eShape2.getClassFontSpec() );

		setStartDate( useClass1 ? eShape1.getStartDate() : eShape2.getStartDate() );
		setStartTime( useClass1 ? eShape1.getStartTime() : eShape2.getStartTime() );
		setPreferStartDate( useClass1 ? eShape1.getPreferStartDate() : eShape2.getPreferStartDate() );
		setEndDate( useClass1 ? eShape1.getEndDate() : eShape2.getEndDate() );
		setEndTime( useClass1 ? eShape1.getEndTime() : eShape2.getEndTime() );
		setPreferEndDate( useClass1 ? eShape1.getPreferEndDate() : eShape2.getPreferEndDate() );
		setPreferDateError( useClass1 ? eShape1.getPreferDateError() : eShape2.getPreferDateError() );
		setEffort( useClass1 ? eShape1.getEffort() : eShape2.getEffort() );
		setDuration( useClass1 ? eShape1.getDuration() : eShape2.getDuration() );
		setAssignment( useClass1 ? eShape1.getAssignment() : eShape2.getAssignment() );
		setResourceString( useClass1 ? eShape1.getResourceString() : eShape2.getResourceString() );
		setCompletionSpinnerEnabled( useClass1 ? eShape1.isCompletionSpinnerEnabled() : eShape2.isCompletionSpinnerEnabled() );

		// Aspect ratio blends linearly, so the title's line breaking changes gradually.
		setAspectRatio( MathUtils.denormalize( t, eShape1.getAspectRatio(), eShape2.getAspectRatio() ) );
	}

	// ----------------------------------------------------------------------------------------------
	public static Delta2 premeasure( FLDocument document, EID entityKey )
	{
		// Gathers the same inputs syncToAttributes would, so a frame can be sized before the shape
		// exists; this needs the document's window and graph component.
		GraphComponent containingGraphComponent = document.myDocumentController().myWindow().internalGetGraphComponent();
		String title = document.titleForElement( entityKey );
		Symbol symbol = document.inheritedSymbolForElement( entityKey );
		int entityID = ( document.isEntityIDVisible() ? document.typeIDForElement( entityKey ) : 0 );
		boolean isConfidenceVisible = document.isConfidenceVisible();
		boolean isProjectMgmtVisible = document.isProjectManagementVisible();
		String className = EntityClass.getName( document.getEntityClass( entityKey ) );
		Object effort = document.getEffort( entityKey );
		// A null effort counts as zero, as in drawing, so no end date line is reserved.
		boolean isMilestone = effortIsZero( effort );
		Object value = document.getResources( entityKey );
		double[] resourceUnits = null;
		double utilization = 1.0;

		// An empty array is treated as no resources, matching syncToAttributes.
		if( value instanceof Object[] && ( (Object[])value ).length == 0 )
		{
			value = null;
		}

		if( value instanceof Resource[] )
		{
			Resource[] resources = (Resource[])value;
			resourceUnits = new double[resources.length];
			int index = 0;

			for( Resource res : resources )
			{
				resourceUnits[index++] = document.getResourceUnits( entityKey, res.getResourceID() );
			}
		}

		// A missing utilization keeps the default of full utilization; a present one must be a
		// Double.
		if( document.getUtilization( entityKey ) != null )
		{
			utilization = ( (Double)document.getUtilization( entityKey ) ).doubleValue();
		}

		// Visibility is passed as a fraction of 0.0 or 1.0, since nothing is animating here.
		return premeasure(
			containingGraphComponent,
			title,
			symbol,
			entityID,
			className,
			( isConfidenceVisible ? 1.0 : 0.0 ),
			( isProjectMgmtVisible ? 1.0 : 0.0 ),
			isMilestone,
			(Resource[])value,
			resourceUnits,
			utilization,
			document.getEntityTitleFont(),
			document.getEntityClassFont(),
			document.getTitleWidth() );
	}

	private static Delta2 premeasure(
		JComponent containingGraphComponent,
		String title,
		Symbol symbol,
		int entityID,
		String className,
		double confidenceVisibleFraction,
		double projectMgmtVisibleFraction,
		boolean isMilestone,
		Resource[] resources,
		double[] resourceUnits,
		double utilization,
		GraphFontSpec titleFontSpec,
		GraphFontSpec classFontSpec,
		double titleWidth )
	{
		// Uses the same conversion as the constructor, so premeasured and real sizes agree for the
		// same resources.
		String resourceString = EntityShape.resourcesAsString( resources, resourceUnits, utilization );

		// The frame is null because only the size is read, and validateMeasurements never touches
		// the frame.
		Measurements m = new Measurements(
			containingGraphComponent,
			title,
			symbol,
			entityID,
			className,
			confidenceVisibleFraction,
			projectMgmtVisibleFraction,
			isMilestone,
			resourceString,
			titleFontSpec,
			classFontSpec,
			titleWidth,
			null );

		return m.getSize();
	}

	// ----------------------------------------------------------------------------------------------
	@Override
	public void drawFill( Graphics2D context, boolean antialias )
	{
		// The base fill runs first; the class band is then painted over its top, in the class
		// background color, whenever any of the name is shown.
		super.drawFill( context, antialias );

		if( measurements.getShowNameFraction() > 0.0 )
		{
			Rect2 fillRect = measurements.getClassBackgroundFrame();
			AWT.setColor( context, applyHighlightColor( EntityClass.getBackgroundColor( classBackgroundColor ) ) );

			// The band is outset and snapped to whole units, then clipped to the rounded outline
			// so its top corners follow the box corners.
			Rect2 rect = fillRect.inset( CLASS_AREA_FILL_OUTSET ).integral();

			if( antialias )
			{
				// With antialiasing, the rectangle and outline are intersected as geometry, so the
				// curved edge is antialiased too.
				Rectangle2D.Double aaRect = new Rectangle2D.Double( rect.origin.x, rect.origin.y, rect.size.dx, rect.size.dy );
				Area area1 = new Area( aaRect );
				Area area2 = new Area( outlineShape() );
				area1.intersect( area2 );
				context.fill( area1 );
			}
			else
			{
				// Without antialiasing, the outline is used as a clip, and the old clip is
				// restored so later drawing is not clipped to the box.
				Shape oldClip = context.getClip();
				Shape newClip = outlineShape();
				context.clip( newClip );
				context.fill( new Rectangle2D.Double( rect.origin.x, rect.origin.y, rect.size.dx, rect.size.dy ) );
				context.setClip( oldClip );
			}
		}
	}

	@Override
	public void drawLabel( Graphics2D context, boolean antialias )
	{
		// Reading the layout first validates the class-name layout, which sets the class font used
		// further down.
		AutoLayout titleLayout = measurements.getTitleLayout();
		Rect2 titleTextBounds = measurements.getTitleTextBounds();
		Rect2 titleFrame = measurements.getTitleFrame();
		measurements.getSymbolFrame();
		// The symbol and title are clipped to the title frame; the finally block restores the clip
		// even if drawing throws.
		Disposer disposer = AWT.saveClip( context, titleFrame );

		try
		{
			if( isSymbolVisible() )
			{
				// The symbol is drawn at the adjusted point so its own bounds land on the symbol
				// frame, with the current symbolOpacity.
				getSymbol().draw( context, measurements.getSymbolPoint(), SYMBOL_SCALE, symbolOpacity );
			}

			ColorRGB textColor = getTitleTextColor();
			AWT.setColor( context, textColor );

			if( isSymbolVisible() )
			{
				titleLayout.drawLeftJustified( context, titleTextBounds.origin );
			}
			else
			{
				titleLayout.drawCenterJustified( context, titleTextBounds.origin );
			}
		}
		finally
		{
			Disposer.dispose( disposer );
		}

		// The class name fades with the fraction: at 0.4, for example, it is drawn with alpha 0.4;
		// at 1.0 the color is used as stored.
		double showNameFraction = measurements.getShowNameFraction();
		if( showNameFraction > 0.0 )
		{
			ColorRGB classTextColor = this.classTextColor != null ? this.classTextColor : ColorRGB.BLACK;

			if( showNameFraction < 1.0 )
			{
				classTextColor = classTextColor.setA( showNameFraction );
			}

			AWT.setColor( context, classTextColor );
			context.setFont( measurements.getEntityClassNameFont() );
			Point2 classNamePosition = measurements.getClassNamePosition();
			context.drawString( EntityClass.getName( className ), (float)classNamePosition.x, (float)classNamePosition.y );
		}

		if( entityID != 0 )
		{
			// The ID uses the class-name font and ends at the class-name frame's right edge; a
			// null ID color falls back to black.
			AWT.setColor( context, ( entityIDTextColor != null ? entityIDTextColor : ColorRGB.BLACK ) );
			context.setFont( measurements.getEntityClassNameFont() );
			Point2 entityIDTextPosition = measurements.getEntityIDTextPosition();
			context.drawString( String.format( "%d", entityID ), (float)entityIDTextPosition.x, (float)entityIDTextPosition.y );
		}
	}

	// ----------------------------------------------------------------------------------------------
	public boolean setClassTextColor( ColorRGB color )
	{
		boolean didSet = false;

		if( ObjectUtils.different( color, classTextColor ) )
		{
			classTextColor = color;
			// The ID color is reset here, so any separate ID color has to be set after this call,
			// as setInterpolation does.
			entityIDTextColor = classTextColor;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public ColorRGB getTitleTextColor()
	{
		return measurements.getTitleTextColor();
	}

	public boolean setTitleTextColor( ColorRGB value )
	{
		boolean didSet = false;

		if( ObjectUtils.different( getTitleTextColor(), value ) )
		{
			// Stored in measurements, where it also invalidates the title layout and image.
			measurements.setTitleTextColor( value );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public ColorRGB getDateErrorTextColor()
	{
		return measurements.getDateErrorTextColor();
	}

	public boolean setDateErrorTextColor( ColorRGB value )
	{
		boolean didSet = false;

		if( ObjectUtils.different( getDateErrorTextColor(), value ) )
		{
			// Kept in measurements next to the title color; drawProjectMgmtInfo reads it from
			// there.
			measurements.setDateErrorTextColor( value );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	private ColorRGB calcDateErrorTextColor( EntityClass entityClass )
	{
		ColorRGB bgColor = EntityClass.getBackgroundColor( entityClass );
		// Bright class backgrounds get the dark error color and dark ones get the brighter color,
		// with brightness judged using the platform gamma.
		return bgColor.isBrightColor( FLApplication.myApp().GAMMA_PLATFORM ) ? DARK_DATE_ERROR_COLOR : BRIGHT_DATE_ERROR_COLOR;
	}

	public boolean setEntityIDTextColor( ColorRGB value )
	{
		boolean didSet = false;

		if( ObjectUtils.different( value, entityIDTextColor ) )
		{
			entityIDTextColor = value;
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public boolean setTitleFontSpec( GraphFontSpec value )
	{
		boolean didSet = false;

		// Compared with equals on the stored spec, which the Measurements constructor never leaves
		// null.
		if( !measurements.getTitleFontSpec().equals( value ) )
		{
			measurements.setTitleFontSpec( value );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public boolean setClassFontSpec( GraphFontSpec value )
	{
		boolean didSet = false;

		if( !measurements.getClassFontSpec().equals( value ) )
		{
			measurements.setClassFontSpec( value );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public boolean setAspectRatio( double value )
	{
		boolean didSet = false;

		// Exact comparison; any change relayouts the title.
		if( measurements.getAspectRatio() != value )
		{
			measurements.setAspectRatio( value );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public boolean setClassName( String className )
	{
		boolean didSet = false;

		if( ObjectUtils.different( className, this.className ) )
		{
			this.className = className;
			// Measurements relayouts the class band, whose width follows the name.
			measurements.setEntityClassName( className );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public boolean setClassBackgroundColor( ColorRGB color )
	{
		boolean didSet = false;

		if( ObjectUtils.different( color, classBackgroundColor ) )
		{
			classBackgroundColor = color;
			// The fill is recomputed from the current show-name fraction, using the same blend as
			// setShowNameFraction.
			setFillColor( ColorRGB.interpolate( classBackgroundColor, ColorRGB.WHITE, getShowNameFraction() ) );
			invalidateCache();
			didSet = true;
		}

		return didSet;
	}

	public Rect2 getClassBackgroundFrame()
	{
		return measurements.getClassBackgroundFrame();
	}

	// ----------------------------------------------------------------------------------------------
	@Override
	public boolean isPartHitByPoint( Point2 point )
	{
		// Cleared first so a stale part is never reported; a hit on the box body returns true with
		// no part.
		lastPart = null;

		if( isHitByPoint( point ) )
		{
			return true;
		}

		// Points farther than 10 units from the shape cannot hit a part; nearer points hit only a
		// side band.
		if( distanceFromPoint( point ) > 10.0 )
		{
			return false;
		}

		LayoutEngine.Orientation orientation = document.getOrientation();
		Rect2 frame = frame();

		// Example with LEFT_TO_RIGHT and a frame at x 100 to 200, y 50 to 90: (95, 70) is
		// "predecessor" and (205, 70) is "successor", while (95, 45) lies beyond the y range, so
		// there is no part and the result is false.
		switch( orientation )
		{
		case LEFT_TO_RIGHT:
		case INNER_TO_OUTER:
		case OUTER_TO_INNER:
			if( ( frame.yMin() <= point.y ) && ( point.y <= frame.yMax() ) )
			{
				if( point.x < frame.xMin() )
				{
					lastPart = "predecessor";
				}
				else if( point.x > frame.xMax() )
				{
					lastPart = "successor";
				}
			}
			break;

		// Bottom-to-top flow makes the band above the box the successor side.
		case BOTTOM_TO_TOP:
			if( ( frame.xMin() <= point.x ) && ( point.x <= frame.xMax() ) )
			{
				if( point.y < frame.yMin() )
				{
					lastPart = "successor";
				}
				else if( point.y > frame.yMax() )
				{
					lastPart = "predecessor";
				}
			}
			break;

		// Right-to-left mirrors the left-to-right case.
		case RIGHT_TO_LEFT:
			if( ( frame.yMin() <= point.y ) && ( point.y <= frame.yMax() ) )
			{
				if( point.x < frame.xMin() )
				{
					lastPart = "successor";
				}
				else if( point.x > frame.xMax() )
				{
					lastPart = "predecessor";
				}
			}
			break;

		case TOP_TO_BOTTOM:
			if( ( frame.xMin() <= point.x ) && ( point.x <= frame.xMax() ) )
			{
				if( point.y < frame.yMin() )
				{
					lastPart = "predecessor";
				}
				else if( point.y > frame.yMax() )
				{
					lastPart = "successor";
				}
			}
			break;

		default:
			break;
		}

		return lastPart != null;
	}

	@Override
	public String lastPartHit()
	{
		return lastPart;
	}

	@Override
	protected Rect2 generatePartFrame()
	{
		// Grows the frame by the same 10 units as the hit bands, so it encloses either part shape.
		return frame().inset( -10.0 );
	}

	@Override
	public Shape generatePartShape()
	{
		// Builds a 10-unit band on the side named by part(), matching the bands isPartHitByPoint
		// tests; any part other than "successor" is drawn on the predecessor side.
		LayoutEngine.Orientation orientation = document.getOrientation();
		String part = part();
		Rect2 f = frame();
		Rect2 pf = null;
		boolean successor = part.equals( "successor" );

		switch( orientation )
		{
		case LEFT_TO_RIGHT:
		case INNER_TO_OUTER:
		case OUTER_TO_INNER:
			if( successor )
			{
				pf = new Rect2( f.xMax(), f.yMin(), 10.0, f.height() );
			}
			else
			{
				pf = new Rect2( f.xMin() - 10.0, f.yMin(), 10.0, f.height() );
			}
			break;

		case BOTTOM_TO_TOP:
			if( successor )
			{
				pf = new Rect2( f.xMin(), f.yMin() - 10.0, f.width(), 10.0 );
			}
			else
			{
				pf = new Rect2( f.xMin(), f.yMax(), f.width(), 10.0 );
			}
			break;

		case RIGHT_TO_LEFT:
			if( successor )
			{
				pf = new Rect2( f.xMin() - 10.0, f.yMin(), 10.0, f.height() );
			}
			else
			{
				pf = new Rect2( f.xMax(), f.yMin(), 10.0, f.height() );
			}
			break;

		case TOP_TO_BOTTOM:
			if( successor )
			{
				pf = new Rect2( f.xMin(), f.yMax(), f.width(), 10.0 );
			}
			else
			{
				pf = new Rect2( f.xMin(), f.yMin() - 10.0, f.width(), 10.0 );
			}
			break;

		default:
			break;
		}

		// pf is still null for orientations the switch does not list.
		return AWT.roundRectangleShape( pf, CORNER_RADIUS );
	}

	// ----------------------------------------------------------------------------------------------
	public static String hoistEdgeCapTooltip( AbstractShape abstractShape )
	{
		String tooltip = null;

		// Only edge-cap shapes have a tooltip; any other shape gives null.
		if( abstractShape instanceof EntityEdgeCapShape )
		{
			EntityEdgeCapShape entityEdgeCapShape = (EntityEdgeCapShape)abstractShape;
			tooltip = entityEdgeCapShape.getTooltip();
		}

		return tooltip;
	}

	// ----------------------------------------------------------------------------------------------
	public static GraphFontSpec getDefaultTitleFont()
	{
		// The auto-sizing title font used when no title font spec is given.
		return Measurements.DEFAULT_TITLE_FONT;
	}

	public static GraphFontSpec getDefaultClassFont()
	{
		return Measurements.DEFAULT_CLASS_FONT;
	}
	
	public static Font getDateFont( )
	{
		return Measurements.DATE_FONT;
	}
	
	public static Font getPreferDateFont( )
	{
		return Measurements.PREFER_DATE_FONT;
	}
	
	/**
	 * Gives the same size for every string, so a title with a fixed font size is never resized to
	 * fit.
	 */
	public static class FixedFontSizeFunctor implements FontSizeFunctor
	{
		int size;
		
		FixedFontSizeFunctor( int size )
		{
			this.size = size;
		}
		
		@Override
		public float getIdealSize(String s) 
		{
			return size;
		}

		@Override
		public float getIdealSize(AttributedString s) 
		{
			return size;
		}	
	}

	// ----------------------------------------------------------------------------------------------
	private static class Measurements implements Cloneable
	{
		// ----------------------------------------------------------------------------------------------
		private static final Delta2 CLASS_AREA_MIN_SIZE = new Delta2( 15, 15 );
		/**
		 * Plain date text; PREFER_DATE_FONT marks preferred dates, and
		 * validateMaxProjectMgmtAreaSize measures with the bold one so either fits.
		 */
		public static final Font DATE_FONT = new Font( Font.SANS_SERIF, Font.PLAIN, 11 );
		public static final Font PREFER_DATE_FONT = new Font( Font.SANS_SERIF, Font.BOLD, 11 );
		/**
		 * Padding around the class name inside the band, one set without an entity ID and one
		 * with; the negated forms grow the text size into the band size.
		 */
		private static final Insets2 CLASS_NAME_INSETS = new Insets2( 9, 3.5, 15, 2 );
		private static final Insets2 CLASS_NAME_INSETS_NEG = CLASS_NAME_INSETS.negate();
		private static final Insets2 CLASS_NAME_ENTITY_ID_INSETS = new Insets2( 9, 3.5, 9, 2 );
		private static final Insets2 CLASS_NAME_ENTITY_ID_INSETS_NEG = CLASS_NAME_ENTITY_ID_INSETS.negate();
		/**
		 * The cached title image is never smaller than 20 by 20 pixels.
		 */
		private static final Delta2i MIN_IMAGE_SIZE = new Delta2i( 20, 20 );
		/**
		 * Gap between the completion spinner's top and the lowest text line above it.
		 */
		private static final double COMPLETION_SPINNER_SPACING = 4.0;
		/**
		 * Extra height added to each project-area variant above its text lines.
		 */
		private static final double PROJECT_MANAGEMENT_SPACING = 8.0;
		/**
		 * Gap between the class name and the entity ID in the band.
		 */
		private static final double ENTITY_ID_SPACING = 24.0;
		// ---------------------------------------------------------------------------
		public static final GraphFontSpec DEFAULT_TITLE_FONT = new GraphFontSpec( Font.SANS_SERIF, Font.PLAIN, 0 );
		/**
		 * The bold class font used when no class font spec is given.
		 */
		public static final GraphFontSpec DEFAULT_CLASS_FONT = new GraphFontSpec( Font.SANS_SERIF, Font.BOLD, 11 );

		/**
		 * Taken once from the container, so every string is measured with the same render context;
		 * the validity flags below are cleared in cascades by the invalidate methods.
		 */
		private FontRenderContext fontRenderContext;
		/**
		 * Cap height is the class-name baseline offset; font height is cap height plus descent,
		 * used as the class-name box height.
		 */
		private double entityClassNameFontHeight;
		private double entityClassNameCapHeight;
		private boolean classNameLayoutValid;
		private Delta2 classNameSize;
		private Delta2 classBackgroundSize;
		private Delta2 entityIDTextSize;
		private boolean titleLayoutValid;
		private boolean titleLayoutBasisValid;
		private AutoLayout titleLayout;
		private String title;
		private Delta2 titleAreaSize;
		private GraphFontSpec titleFontSpec;
		private Font titleFont;
		private GraphFontSpec classFontSpec;
		private Font classFont;
		/**
		 * Title and error colors live here so measurements and the outer shape read the same
		 * values.
		 */
		private ColorRGB titleTextColor = ColorRGB.BLACK;
		private ColorRGB dateErrorTextColor = DARK_DATE_ERROR_COLOR;
		private double aspectRatio = 1.0;
		private double showNameFraction = 1.0;
		private boolean symbolLayoutValid;
		private Symbol symbol;
		private Delta2 symbolAreaSize;
		private RBufferedImage titleImage;
		private RBufferedImage symbolImage;
		private boolean isMilestone;
		private String resourceString;
		private boolean measurementsValid;
		/**
		 * Fractions from 0 to 1 scale the confidence, project and symbol areas, so they can grow
		 * and shrink during animation.
		 */
		private double confidenceVisibleFraction;
		private double projectMgmtVisibleFraction;
		private Delta2 controlsAreaSize;
		private Delta2 projectMgmtAreaSize;
		private Delta2 size;
		private String entityClassName;
		private int entityID;
		private Rect2 frame;
		private Rect2 classBackgroundFrame;
		private Rect2 classNameFrame;
		private Point2 classNamePosition;
		private Point2 entityIDTextPosition;
		private Rect2 entityIDTextFrame;
		private Rect2 titleFrame;
		private Rect2 titleTextBounds;
		private Rect2 controlsFrame;
		private Rect2 bottomFrame;
		private double symbolVisibleFraction;
		private Rect2 startDateFrame;
		private Rect2 endDateFrame;
		private Rect2 effortFrame;
		private Rect2 resourceFrame;
		/**
		 * Shared by all instances and filled once, on the first validateMeasurements; the null
		 * check on the standard size guards all of them.
		 */
		private static Delta2 maxProjectMgmtAreaSizeStandard;
		private static Delta2 maxProjectMgmtAreaSizeMilestone;
		private static Delta2 maxProjectMgmtAreaSizeStandardWithResource;
		private static Delta2 maxProjectMgmtAreaSizeMilestoneWithResource;
		private static double projectMgmtTextLeading;
		private static double projectMgmtTextHeight;
		private static double projectMgmtTextWidth;

		public Measurements( JComponent container, String title, Symbol symbol, int entityID, String entityClassName, double confidenceVisibleFraction,
				double projectMgmtVisibleFraction, boolean isMilestone, String resourceString, GraphFontSpec titleFontSpec, GraphFontSpec classFontSpec, double aspectRatio,
				Rect2 frame )
		{
			// JComponent.getGraphics returns null when the component is not displayable, so the
			// container must be showing when this runs.
			Graphics2D context = (Graphics2D)container.getGraphics();
			fontRenderContext = context.getFontRenderContext();
			// The Graphics is only borrowed for its render context, so it is disposed at once.
			context.dispose();
			// All validity flags start false, so these setters only store values; everything is
			// computed on first use.
			setTitleFontSpec( titleFontSpec != null ? titleFontSpec : DEFAULT_TITLE_FONT );
			setClassFontSpec( classFontSpec != null ? classFontSpec : DEFAULT_CLASS_FONT );
			setAspectRatio( aspectRatio );
			setTitle( title );
			setSymbol( symbol );
			setEntityID( entityID );
			setEntityClassName( entityClassName );
			setConfidenceVisibleFraction( confidenceVisibleFraction );
			setProjectMgmtVisibleFraction( projectMgmtVisibleFraction );
			setIsMilestone( isMilestone );
			setResourceString( resourceString );

			// A null frame leaves the frame unset, which is enough for premeasure, since it only
			// reads the size.
			if( frame != null )
			{
				setFrame( frame );
			}
		}

		/**
		 * The copy draws its own images, so each pooled image is released by one owner only, and
		 * lays its title out afresh, leaving the original's layout untouched.
		 */
		@Override
		protected Measurements clone() throws CloneNotSupportedException
		{
			Measurements copy = (Measurements)super.clone();
			copy.titleImage = null;
			copy.symbolImage = null;
			copy.titleLayoutBasisValid = false;
			return copy;
		}

		public void invalidateFrames()
		{
			// Clears only positions that depend on the frame; sizes and layouts stay valid, which
			// is all setFrame needs.
			classBackgroundFrame = null;
			classNameFrame = null;
			classNamePosition = null;
			entityIDTextPosition = null;
			entityIDTextFrame = null;
			titleFrame = null;
			titleTextBounds = null;
			controlsFrame = null;
			bottomFrame = null;
			startDateFrame = null;
			endDateFrame = null;
			effortFrame = null;
			resourceFrame = null;
		}

		public void invalidateMeasurements()
		{
			// Sizes depend on the fractions, milestone flag and resource text; clearing them also
			// clears the positions derived from them.
			measurementsValid = false;
			invalidateFrames();
		}

		public void invalidateTitleImage()
		{
			if( titleImage != null )
			{
				// The image goes back to the shared pool and the field is cleared, so the next
				// read acquires a fresh one.
				BufferedImagePool.defaultBufferedImagePool().release( titleImage );
				titleImage = null;
			}
		}

		public void invalidateSymbolImage()
		{
			if( symbolImage != null )
			{
				BufferedImagePool.defaultBufferedImagePool().release( symbolImage );
				symbolImage = null;
			}
		}

		public void invalidateTitleLayout()
		{
			// Cascade: a new basis invalidates the layout; a new layout drops the title image and
			// the measurements, which drop the frames.
			titleLayoutValid = false;
			invalidateTitleImage();
			invalidateMeasurements();
		}

		public void invalidateTitleLayoutBasis()
		{
			// The basis is the font and AutoLayout object, rebuilt only when the title font spec
			// changes.
			titleLayoutBasisValid = false;
			invalidateTitleLayout();
		}

		public void invalidateSymbolLayout()
		{
			// A new symbol changes the symbol size and image, and through measurements every
			// frame.
			symbolLayoutValid = false;
			invalidateSymbolImage();
			invalidateMeasurements();
		}
		
		public void invalidateClassNameLayout()
		{
			// Goes on to the title layout because the title's minimum width is the class-name
			// width.
			classNameLayoutValid = false;
			invalidateTitleLayout();
		}
		
		public GraphFontSpec getTitleFontSpec()
		{
			return titleFontSpec;
		}

		public GraphFontSpec getActualTitleFontSpec()
		{			
			// A non-zero size is used as given; a size of 0 asks the validated layout for the size
			// it derived, falling back to the spec when none was derived.
			if( titleFontSpec.size != 0 )
				return titleFontSpec;
			else
			{
				validateTitleLayout();
				Font actualFont = getTitleLayout().getDerivedFont();
				return actualFont == null ? titleFontSpec :	
					new GraphFontSpec( titleFontSpec.family, titleFontSpec.style, actualFont.getSize() );
			}
		}

		public void setTitleFontSpec( GraphFontSpec fontSpec )
		{
			if( ObjectUtils.different( titleFontSpec, fontSpec ) )
			{
				titleFontSpec = fontSpec;
				invalidateTitleLayoutBasis();
			}
		}

		public ColorRGB getTitleTextColor()
		{
			return titleTextColor;
		}

		public void setTitleTextColor( ColorRGB value )
		{
			if( ObjectUtils.different( titleTextColor, value ) )
			{
				titleTextColor = value;
				// The title image is drawn in this color, so the layout path that drops the image
				// is invalidated.
				invalidateTitleLayout();
			}
		}

		public ColorRGB getDateErrorTextColor()
		{
			return dateErrorTextColor;
		}

		public void setDateErrorTextColor( ColorRGB value )
		{
			if( ObjectUtils.different( dateErrorTextColor, value ) )
			{
				dateErrorTextColor = value;
				invalidateTitleLayout();
			}
		}

		public GraphFontSpec getClassFontSpec()
		{
			return classFontSpec;
		}

		public void setClassFontSpec( GraphFontSpec fontSpec )
		{
			if( ObjectUtils.different( classFontSpec, fontSpec ) )
			{
				classFontSpec = fontSpec;
				// The class font changes the band size and, through the cascade, the title's
				// minimum width.
				invalidateClassNameLayout();
			}
		}

		public double getAspectRatio()
		{
			return aspectRatio;
		}

		public void setAspectRatio( double value )
		{
			if( aspectRatio != value )
			{
				aspectRatio = value;
				invalidateTitleLayout();
			}
		}

		public double getShowNameFraction()
		{
			return showNameFraction;
		}

		public void setShowNameFraction( double showNameFraction )
		{
			if( this.showNameFraction != showNameFraction )
			{
				this.showNameFraction = showNameFraction;
				// The band shrinks with this fraction when no ID is shown, so the class-name
				// layout is redone.
				invalidateClassNameLayout();
			}
		}

		public void setTitle( String value )
		{
			if( ObjectUtils.different( title, value ) )
			{
				title = value;
				invalidateTitleLayout();
			}
		}

		public void setSymbol( Symbol value )
		{
			if( ObjectUtils.different( symbol, value ) )
			{
				symbol = value;
				// Both are invalidated because the title area width includes the symbol width and
				// gap.
				invalidateSymbolLayout();
				invalidateTitleLayout();
			}
		}

		public void setEntityID( int value )
		{
			if( entityID != value )
			{
				entityID = value;
				// The ID text widens the band and changes its insets.
				invalidateClassNameLayout();
			}
		}

		public void setEntityClassName( String value )
		{
			if( ObjectUtils.different( entityClassName, value ) )
			{
				entityClassName = value;
				invalidateClassNameLayout();
			}
		}

		public void setConfidenceVisibleFraction( double value )
		{
			if( confidenceVisibleFraction != value )
			{
				confidenceVisibleFraction = value;
				// Only the area sizes depend on this fraction, not any text layout.
				invalidateMeasurements();
			}
		}

		public void setProjectMgmtVisibleFraction( double value )
		{
			if( projectMgmtVisibleFraction != value )
			{
				projectMgmtVisibleFraction = value;
				invalidateMeasurements();
			}
		}

		public void setIsMilestone( boolean value )
		{
			if( isMilestone != value )
			{
				isMilestone = value;
				invalidateMeasurements();
			}
		}

		public void setResourceString( String value )
		{
			if( ObjectUtils.different( resourceString, value ) )
			{
				resourceString = value;
				invalidateMeasurements();
			}
		}

		public void setSymbolVisibleFraction( double value )
		{
			if( symbolVisibleFraction != value )
			{
				symbolVisibleFraction = value;
				// The symbol fraction blends the title text position, which is recomputed with the
				// frames.
				invalidateMeasurements();
			}
		}

		private void validateClassNameLayout()
		{
			// Example: a class name 60 wide with ID 42 measured 12 wide gives 60 + 24 + 12 = 96
			// before the ID insets grow it; the band is then clamped to at least 15 by 15.
			if( !classNameLayoutValid )
			{
				classFont = classFontSpec.generateFont();
				entityClassNameCapHeight = AWT.getUppercaseHeight( fontRenderContext, classFont );
				entityClassNameFontHeight = entityClassNameCapHeight + AWT.getDescent( fontRenderContext, classFont );
				String text = EntityClass.getName( entityClassName );
				// The measured height is replaced by cap height plus descent, so bands keep the
				// same height whatever letters the name has.
				classNameSize = AWT.getStringBounds( fontRenderContext, classFont, text ).size.setDY( entityClassNameFontHeight );

				if( entityID != 0 )
				{
					String entityIDText = String.format( "%d", entityID );
					entityIDTextSize = AWT.getStringBounds( fontRenderContext, classFont, entityIDText ).size.setDY( entityClassNameFontHeight );
					classBackgroundSize = classNameSize.setDX( classNameSize.dx + ENTITY_ID_SPACING + entityIDTextSize.dx ).inset( CLASS_NAME_ENTITY_ID_INSETS_NEG );
				}
				else
				{
					entityIDTextSize = Delta2.ZERO;
					classBackgroundSize = classNameSize.inset( CLASS_NAME_INSETS_NEG );
				}

				classBackgroundSize = classBackgroundSize.clampGreaterEqual( CLASS_AREA_MIN_SIZE );

				// The band shrinks with the show-name fraction only when no ID is shown; with an
				// ID it keeps full size.
				if( entityID == 0 && showNameFraction < 1.0 )
				{
					classBackgroundSize = classBackgroundSize.multiply( showNameFraction );
				}

				classNameLayoutValid = true;
			}
		}
		
		private void validateTitleLayoutBasis()
		{
			if( !titleLayoutBasisValid )
			{
				titleFont = titleFontSpec.generateFont( 12 );

				// a size of 0 means the title font is sized automatically
				if( titleFontSpec.size == 0 )
					titleLayout = new AutoLayout( fontRenderContext, titleFont, BasicFontSizeFunctor.DEFAULT );
				else
					titleLayout = new AutoLayout( fontRenderContext, titleFont, new FixedFontSizeFunctor( titleFontSpec.size ) );

				// Set on each new AutoLayout, so the first line is measured from its cap height.
				titleLayout.setFirstLineUsesCapHeight( true );
				titleLayoutBasisValid = true;
			}
		}

		private void validateTitleLayout()
		{
			if( !titleLayoutValid )
			{
				// The basis, the class-name width and the symbol size are all read below, so they
				// are validated first.
				validateTitleLayoutBasis();		
				validateClassNameLayout();
				validateSymbolLayout();					
					
				// The class-name width is passed as the minimum width, so the title area is never
				// narrower than the band's text.
				titleAreaSize = titleLayout.layoutWithMinimum( title, classNameSize.dx, aspectRatio ).size;

				if( isSymbolVisible() )
				{
					int symbolGap = ( title == null || title.length() == 0 ) ? 0 : SYMBOL_GAP;
					// Example: text 80 by 30 beside a 40 by 36 symbol with a non-empty title gives
					// 80 + 40 + 10 = 130 wide and max(30, 36) = 36 high, before the margins are
					// added.
					titleAreaSize = new Delta2( titleAreaSize.dx + symbolAreaSize.dx + symbolGap, Math.max( titleAreaSize.dy, symbolAreaSize.dy ) );
				}

				titleAreaSize = titleAreaSize.inset( LABEL_AREA_MARGINS.negate() );
				titleLayoutValid = true;
			}
		}
		
		private void validateSymbolLayout()
		{
			if( !symbolLayoutValid )
			{
				symbolAreaSize = symbol.getSize( SYMBOL_SCALE );
				symbolLayoutValid = true;
			}
		}

		private void validateTitleImage()
		{
			if( titleImage == null )
			{
				validateTitleLayout();
				validateSymbolLayout();				
				// The image covers the layout bounds rounded to whole pixels, at least 20 by 20,
				// and is translated so the bounds origin lands at the image's corner.
				Rect2i bounds = titleLayout.getBounds().integral().asRect2i();
				Rect2i imageBounds = bounds.setSize( bounds.size.clampGreaterEqual( MIN_IMAGE_SIZE ) );
				titleImage = BufferedImagePool.defaultBufferedImagePool().acquire( imageBounds.size, imageBounds.size.multiply( 1.5 ), BufferedImage.TYPE_4BYTE_ABGR );
				Graphics2D context = titleImage.getContext();
				AWT.setHighQualityRenderingHints( context );
				context.translate( -imageBounds.origin.x, -imageBounds.origin.y );
				context.setColor( titleTextColor.asColor() );

				if( isSymbolVisible() )
				{
					titleLayout.drawLeftJustified( context, Point2.ZERO );
				}
				else
				{
					titleLayout.drawCenterJustified( context, Point2.ZERO );
				}
			}
		}

		private void validateSymbolImage()
		{
			if( symbolImage == null )
			{
				validateSymbolLayout();
				// The image is sized to the symbol's screen frame and shifted by its origin, so
				// the whole symbol falls inside; getSymbolFrame reads its active size.
				Rect2i bounds = symbol.getScreenFrame( Point2.ZERO, SYMBOL_SCALE );
				symbolImage = BufferedImagePool.defaultBufferedImagePool().acquire( bounds.size, bounds.size.multiply( 1.5 ), BufferedImage.TYPE_4BYTE_ABGR );
				Graphics2D context = symbolImage.getContext();
				AWT.setHighQualityRenderingHints( context );
				context.translate( -bounds.origin.x, -bounds.origin.y );
				symbol.draw( context, Point2.ZERO, SYMBOL_SCALE );
			}
		}
		private void validateMeasurements()
		{
			if( !measurementsValid )
			{
				validateTitleLayout();
				validateMaxProjectMgmtAreaSize();
				// At a fraction of 0.5, for example, the confidence area is half its full width
				// and height.
				controlsAreaSize = Delta2.ZERO.interpolate( CONFIDENCE_AREA_SIZE, confidenceVisibleFraction );

				Delta2 maxProjectMgmtAreaSize;
				// Four project-area variants: milestones reserve one date line and others two, and
				// a resource line adds one more; with a resource, the width is the resource text
				// width plus the margin.
				if( isMilestone )
				{
					if( resourceString != null )
					{
						Rect2 rect = AWT.getStringBounds( fontRenderContext, DATE_FONT, resourceString );
						maxProjectMgmtAreaSize = new Delta2( rect.width() + PROJECT_MGMT_MARGIN, maxProjectMgmtAreaSizeMilestoneWithResource.height() );
					}
					else
					{
						maxProjectMgmtAreaSize = maxProjectMgmtAreaSizeMilestone;
					}
				}
				else
				{
					if( resourceString != null )
					{
						Rect2 rect = AWT.getStringBounds( fontRenderContext, DATE_FONT, resourceString );
						maxProjectMgmtAreaSize = new Delta2( rect.width() + PROJECT_MGMT_MARGIN, maxProjectMgmtAreaSizeStandardWithResource.height() );
					}
					else
					{
						maxProjectMgmtAreaSize = maxProjectMgmtAreaSizeStandard;
					}
				}

				projectMgmtAreaSize = Delta2.ZERO.interpolate( maxProjectMgmtAreaSize, projectMgmtVisibleFraction );

				// The confidence and project areas sit side by side, so their widths add and the
				// taller one sets the height.
				controlsAreaSize = new Delta2( controlsAreaSize.dx + projectMgmtAreaSize.dx, Math.max( controlsAreaSize.dy, projectMgmtAreaSize.dy ) );

				double width = MathUtils.max( classBackgroundSize.dx, titleAreaSize.dx, controlsAreaSize.dx );
				// Example: band 90 by 25, title area 130 by 52, controls hidden: width = max(90,
				// 130, 0) = 130, height = 25 + 52 + 0 + 4 = 81, already above the 65 by 40 floor.
				double height = classBackgroundSize.dy + titleAreaSize.dy + controlsAreaSize.dy + BOTTOM_MARGIN;
				size = new Delta2( width, height ).clampGreaterEqual( MIN_SIZE );

				// The band and controls are widened to the final width so they span the whole box.
				classBackgroundSize = new Delta2( Math.max( classBackgroundSize.dx, size.dx ), classBackgroundSize.dy );
				controlsAreaSize = new Delta2( Math.max( controlsAreaSize.dx, size.dx ), controlsAreaSize.dy );

				measurementsValid = true;
			}
		}

		private void validateMaxProjectMgmtAreaSize()
		{
			if( maxProjectMgmtAreaSizeStandard == null )
			{
				// A scratch image only supplies font metrics for the bold date font; no component
				// is needed.
				BufferedImage containerImage = new BufferedImage( 64, 64, BufferedImage.TYPE_4BYTE_ABGR );
				Graphics context = containerImage.getGraphics();
				Font font = Measurements.PREFER_DATE_FONT;
				context.setFont( font );
				FontMetrics fontMetrics = context.getFontMetrics();
				// A fixed sample date is formatted with the shared date format, and its width
				// becomes the width reserved for every date line.
				FLDate maxFLDate = new FLDate( 2222, 12, 22 );
				String maxDate = dateFormat.format( maxFLDate.date() );

				projectMgmtTextWidth = fontMetrics.getStringBounds( maxDate, context ).getWidth();
				projectMgmtTextHeight = fontMetrics.getAscent() + fontMetrics.getDescent();
				projectMgmtTextLeading = fontMetrics.getLeading();

				// Each height is the spacing, plus one text height and one leading per line, plus
				// the spinner height, grown by the controls margins: two lines for standard
				// entities, one for milestones, and one more with resources.
				maxProjectMgmtAreaSizeStandard = new Delta2( projectMgmtTextWidth, PROJECT_MANAGEMENT_SPACING + 2.0 * projectMgmtTextHeight + 2.0 * projectMgmtTextLeading + SPINNER_SIZE.dy ).inset( CONTROLS_AREA_MARGINS.negate() );
				maxProjectMgmtAreaSizeStandardWithResource = new Delta2( projectMgmtTextWidth, PROJECT_MANAGEMENT_SPACING + 3.0 * projectMgmtTextHeight + 3.0 * projectMgmtTextLeading + SPINNER_SIZE.dy ).inset( CONTROLS_AREA_MARGINS.negate() );
				maxProjectMgmtAreaSizeMilestone = new Delta2( projectMgmtTextWidth, PROJECT_MANAGEMENT_SPACING + projectMgmtTextHeight + projectMgmtTextLeading + SPINNER_SIZE.dy ).inset( CONTROLS_AREA_MARGINS.negate() );
				maxProjectMgmtAreaSizeMilestoneWithResource = new Delta2( projectMgmtTextWidth, PROJECT_MANAGEMENT_SPACING + 2.0 * projectMgmtTextHeight + 2.0 * projectMgmtTextLeading + SPINNER_SIZE.dy ).inset( CONTROLS_AREA_MARGINS.negate() );
			}
		}

		private boolean isSymbolVisible()
		{
			return symbol != Symbol.NO_SYMBOL;
		}

		public AutoLayout getTitleLayout()
		{
			validateTitleLayout();
			return titleLayout;
		}

		public RBufferedImage getTitleImage()
		{
			validateTitleImage();
			return titleImage;
		}

		public RBufferedImage getSymbolImage()
		{
			validateSymbolImage();
			return symbolImage;
		}

		public Delta2 getSize()
		{
			// Measuring never reads the frame, so this works on premeasure's frameless instances.
			validateMeasurements();
			return size;
		}

		public void setFrame( Rect2 value )
		{
			// A new frame moves positions only, so just the frames are cleared.
			if( ObjectUtils.different( frame, value ) )
			{
				frame = value;
				invalidateFrames();
			}
		}

		public Rect2 getFrame()
		{
			return frame;
		}

		public Rect2 getClassBackgroundFrame()
		{
			if( classBackgroundFrame == null )
			{
				validateMeasurements();
				// The band spans the frame's width at the measured band height, anchored at the
				// frame's origin.
				Delta2 classBackgroundSize = new Delta2( frame.size.dx, this.classBackgroundSize.dy );
				classBackgroundFrame = new Rect2( frame.origin, classBackgroundSize );
			}

			return classBackgroundFrame;
		}

		public Rect2 getClassNameFrame()
		{
			if( classNameFrame == null )
			{
				validateMeasurements();
				classNameFrame = getClassBackgroundFrame();
				// The inset set matches the one used to grow the band, so the text box fits back
				// inside.
				classNameFrame = classNameFrame.inset( entityID != 0 ? CLASS_NAME_ENTITY_ID_INSETS : CLASS_NAME_INSETS );
			}

			return classNameFrame;
		}

		public Point2 getClassNamePosition()
		{
			if( classNamePosition == null )
			{
				validateMeasurements();
				// drawString places text by baseline, so the cap height is added to the frame's
				// top.
				classNamePosition = getClassNameFrame().origin.add( 0, entityClassNameCapHeight );
			}

			return classNamePosition;
		}

		public Point2 getEntityIDTextPosition()
		{
			if( entityIDTextPosition == null )
			{
				validateMeasurements();
				// The ID ends at the class-name frame's right edge, with its baseline level with
				// the class name's.
				entityIDTextPosition = getClassNameFrame().xMax_yMin().add( -entityIDTextSize.width(), entityClassNameCapHeight );
			}

			return entityIDTextPosition;
		}

		public Rect2 getEntityIDTextFrame()
		{
			if( entityIDTextFrame == null )
			{
				validateMeasurements();
				Point2 pt = getClassNameFrame().xMax_yMin();
				entityIDTextFrame = new Rect2( pt.x - entityIDTextSize.width(), pt.y, entityIDTextSize.width(), entityClassNameCapHeight );
			}

			return entityIDTextFrame;
		}

		public Rect2 getBottomFrame()
		{
			if( bottomFrame == null )
			{
				validateMeasurements();
				// The bottom strip keeps the frame's bottom edge and is BOTTOM_MARGIN high.
				bottomFrame = frame.setHeightHoldMax( BOTTOM_MARGIN );
			}

			return bottomFrame;
		}

		public Rect2 getControlsFrame()
		{
			if( controlsFrame == null )
			{
				validateMeasurements();
				// Full frame width at the measured controls height, with its bottom resting on the
				// top of the bottom strip.
				controlsFrame = frame.setHeight( controlsAreaSize.dy ).setYMaxRigid( getBottomFrame().yMin() );
			}

			return controlsFrame;
		}

		public Rect2 getStartDateFrame()
		{
			if( startDateFrame == null )
			{
				// Lines stack upward above the completion spinner: the resource line first, then
				// the end date, then the start date; a milestone has no end line, so its start
				// date takes that place.
				if ( isMilestone )
				{
					if( resourceString != null )
					{
						Rect2 rFrame = getResourceFrame();
						// Example with leading 1 and text height 14: a resource line at y 181 puts
						// the start line at 181 - 1 - 14 = 166.
						startDateFrame = new Rect2( rFrame.xMin(),
							rFrame.yMin() - projectMgmtTextLeading - projectMgmtTextHeight, rFrame.width(), projectMgmtTextHeight );
					}
					else
					{
						Rect2 cFrame = getControlsFrame();
						// Repeats the completion spinner's placement from the outer class; a
						// change to one must be made to the other.
						Rect2 completionSpinnerFrame = new Rect2( Point2.ZERO, SPINNER_SIZE ).alignTo( cFrame.inset( CONTROLS_AREA_MARGINS ), 36 );
						startDateFrame = new Rect2( completionSpinnerFrame.xMax() - projectMgmtTextWidth,
							completionSpinnerFrame.yMin() - COMPLETION_SPINNER_SPACING - projectMgmtTextLeading - projectMgmtTextHeight, projectMgmtTextWidth,
							projectMgmtTextHeight );
					}
				}
				else
				{
					Rect2 endFrame = getEndDateFrame();
					startDateFrame = new Rect2( endFrame.xMin(), endFrame.yMin() - projectMgmtTextLeading - projectMgmtTextHeight, endFrame.width(), projectMgmtTextHeight );
				}
			}

			return startDateFrame;
		}

		public Rect2 getEndDateFrame()
		{
			if( endDateFrame == null )
			{
				// Each path reaches getControlsFrame, which validates measurements and with it the
				// static text metrics read below.
				if( resourceString != null )
				{
					Rect2 rFrame = getResourceFrame();
					endDateFrame = new Rect2( rFrame.xMin(), rFrame.yMin() - projectMgmtTextLeading - projectMgmtTextHeight, rFrame.width(), projectMgmtTextHeight );
				}
				else
				{
					Rect2 cFrame = getControlsFrame();
					Rect2 completionSpinnerFrame = new Rect2( Point2.ZERO, SPINNER_SIZE ).alignTo( cFrame.inset( CONTROLS_AREA_MARGINS ), 36 );
					// Example with the spinner top at 200, leading 1 and text height 14: 200 - 4 -
					// 1 - 14 = 185, so the end line starts 19 units above the spinner.
					endDateFrame = new Rect2( completionSpinnerFrame.xMax() - projectMgmtTextWidth,
						completionSpinnerFrame.yMin() - COMPLETION_SPINNER_SPACING - projectMgmtTextLeading - projectMgmtTextHeight, projectMgmtTextWidth,
						projectMgmtTextHeight );
				}
			}

			return endDateFrame;
		}

		public Rect2 getResourceFrame()
		{
			if( resourceFrame == null )
			{
				// The controls frame is read first because that call fills the shared text metrics
				// used in the next lines.
				Rect2 cFrame = getControlsFrame();
				Rect2 spinnerFrame = new Rect2( Point2.ZERO, SPINNER_SIZE ).alignTo( cFrame.inset( CONTROLS_AREA_MARGINS ), 36 );
				Rect2 rect = AWT.getStringBounds( fontRenderContext, DATE_FONT, resourceString );
				// The resource line is at least as wide as a date line, so short resource text
				// still right-aligns with the dates.
				double width = Math.max( rect.width(), projectMgmtTextWidth );
				resourceFrame = new Rect2( spinnerFrame.xMax() - width,
					spinnerFrame.yMin() - COMPLETION_SPINNER_SPACING - projectMgmtTextLeading - projectMgmtTextHeight, width, projectMgmtTextHeight );
			}

			return resourceFrame;
		}

		public Rect2 getTitleFrame()
		{
			if( titleFrame == null )
			{
				validateMeasurements();
				Rect2 classBackgroundFrame = getClassBackgroundFrame();
				// The title frame fills the space between the bottom of the class band and the top
				// of the controls.
				titleFrame = frame.setYMinFlexible( classBackgroundFrame.yMax() ).setYMaxFlexible( getControlsFrame().yMin() );
			}

			return titleFrame;
		}

		public Rect2 getTitleTextBounds()
		{
			if( titleTextBounds == null )
			{
				validateMeasurements();
				titleTextBounds = getTitleLayout().getBounds();
				// The layout bounds are aligned inside the title frame shrunk by the label
				// margins.
				titleTextBounds = titleTextBounds.alignTo( getTitleFrame().inset( LABEL_AREA_MARGINS ), 146 );

				if( isSymbolVisible() && ( symbolVisibleFraction > 0.0 ) )
				{
					Rect2 unsymbolizedTextBounds = titleTextBounds;
					// With a symbol, the text is pushed right of the symbol plus the gap; the
					// symbol fraction blends between the two positions, so 0.5 lands halfway.
					Rect2 symbolizedTextBounds = unsymbolizedTextBounds.setXMinRigid( getSymbolFrame().xMax() + SYMBOL_GAP );
					titleTextBounds = unsymbolizedTextBounds.interpolate( symbolizedTextBounds, symbolVisibleFraction );
				}
			}

			return titleTextBounds;
		}

		private Rect2 getSymbolSourceBounds()
		{
			Rect2 symbolSourceBounds = null;

			// Null without a symbol, as are getSymbolFrame and its callers' inputs.
			if( isSymbolVisible() )
			{
				symbolSourceBounds = symbol.getFrame( Point2.ZERO, SYMBOL_SCALE );
			}

			return symbolSourceBounds;
		}

		public Rect2 getSymbolFrame()
		{
			Rect2 frame = null;

			if( isSymbolVisible() )
			{
				Rect2 titleRect = getTitleFrame();
				Rect2 symbolSourceFrame = getSymbolSourceBounds();
				// The symbol's own bounds at drawing scale are aligned inside the margin-inset
				// title frame.
				frame = symbolSourceFrame.alignTo( titleRect.inset( LABEL_AREA_MARGINS ), 73 );
			}

			return frame;
		}

		public Point2 getSymbolPoint()
		{
			Rect2 symbolSourceFrame = getSymbolSourceBounds();
			// Subtracting the bounds origin makes the drawn symbol land on its frame; example:
			// bounds origin (-16, -16) and frame origin (10, 40) give the point (26, 56).
			return getSymbolFrame().origin.subtract( symbolSourceFrame.origin.asDelta2() );
		}

		public Font getEntityClassNameFont()
		{
			// Null until the class-name layout has been validated; drawLabel reads the title
			// layout first, which validates it.
			return classFont;
		}

		public Symbol getSymbol()
		{
			return symbol;
		}
	}

	// ----------------------------------------------------------------------------------------------
	private class EntityConfidenceSpinnerPressHandler extends SpinnerPressHandler
	{
		// ----------------------------------------------------------------------------------------------
		private Runnable postOp = new Runnable()
			{
				@Override
				public void run()
				{
					// Sent once the confidence overlay is committed, with the document as the
					// notification object.
					NotificationCenter.defaultCenter().postNotification( new Notification( "CONFIDENCE_CHANGED", document ) );
				}
			};

		/**
		 * Inner, non-static class: it uses the outer shape's document, canvas, spinner and key;
		 * begin opens an overlay, setOutputValue writes to it, and rollback or commit ends it.
		 */
		public EntityConfidenceSpinnerPressHandler( GestureManager gestureManager, Point2 startPoint, int clickCount )
		{
			// The drag range is 0.0 to 1.0, and the spinner frame is converted to the viewport to
			// match the gesture's coordinates.
			super( gestureManager, startPoint, clickCount, confidenceSpinner, canvas.convertUserToViewport( confidenceSpinnerFrame() ), 0.0, 1.0, CONSTRAIN_QUANTA );
		}

		@Override
		protected void begin()
		{
			// The entity is selected before the overlay opens, so the edit applies to the shown
			// selection.
			document.setSelection( (EID)key() );

			try
			{
				document.beginOverlay( (EID)key(), FLRes.r.get( "fl.edit.confidence" ) );
			}
			catch( OverlayException overlayException )
			{
				// Overlay failures are only printed; the gesture carries on.
				overlayException.printStackTrace();
			}
		}

		@Override
		protected void spinnerNeedsRedraw()
		{
			// Only the spinner's area, rounded out to whole pixels, is repainted while dragging.
			canvas.repaint( confidenceSpinnerFrame().integral().asRect2i() );
		}

		@Override
		protected void setOutputValue( double value )
		{
			// Confidence is stored as a FuzzyBoolean, so the raw spinner value is wrapped first.
			FuzzyBoolean adjustedValue = FuzzyBoolean.getInstance( value );

			try
			{
				document.setConfidenceOverlay( (EID)key(), adjustedValue );
			}
			catch( OverlayException overlayException )
			{
				overlayException.printStackTrace();
			}
		}

		@Override
		protected void rollback()
		{
			try
			{
				document.rollbackOverlay();
			}
			catch( OverlayException e )
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void commit()
		{
			try
			{
				// postOp is handed to commitOverlay and then also run directly here.
				document.commitOverlay( postOp );
				postOp.run();
			}
			catch( OverlayException e )
			{
				e.printStackTrace();
			}
		}
	}

	// ----------------------------------------------------------------------------------------------
	private class EntityCompletionSpinnerPressHandler extends SpinnerPressHandler
	{
		private Runnable postOp = new Runnable()
			{
				@Override
				public void run()
				{
					// Completion changes are announced as project-management changes for this
					// document.
					NotificationCenter.defaultCenter().postNotification( new Notification( "PROJECT_MANAGEMENT_CHANGED", document ) );
				}
			};

		public EntityCompletionSpinnerPressHandler( GestureManager gestureManager, Point2 startPoint, int clickCount )
		{
			// Same range and step as the confidence handler, bound to the completion spinner and
			// its frame.
			super( gestureManager, startPoint, clickCount, completionSpinner, canvas.convertUserToViewport( completionSpinnerFrame() ), 0.0, 1.0, CONSTRAIN_QUANTA );
		}

		@Override
		protected void begin()
		{
			document.setSelection( (EID)key() );

			try
			{
				document.beginOverlay( (EID)key(), FLRes.r.get( "fl.edit.completion" ) );
			}
			catch( OverlayException overlayException )
			{
				overlayException.printStackTrace();
			}
		}

		@Override
		protected void spinnerNeedsRedraw()
		{
			canvas.repaint( completionSpinnerFrame().integral().asRect2i() );
		}

		@Override
		protected void setOutputValue( double value )
		{
			try
			{
				// Completion is written as the raw double, unlike confidence.
				document.setCompletionOverlay( (EID)key(), value );
			}
			catch( OverlayException overlayException )
			{
				overlayException.printStackTrace();
			}
		}

		@Override
		protected void rollback()
		{
			try
			{
				document.rollbackOverlay();
			}
			catch( OverlayException overlayException )
			{
				overlayException.printStackTrace();
			}
		}

		@Override
		protected void commit()
		{
			try
			{
				// As in the confidence handler, postOp is passed to commitOverlay and then also
				// run directly.
				document.commitOverlay( postOp );
				postOp.run();
			}
			catch( OverlayException overlayException )
			{
				overlayException.printStackTrace();
			}
		}
	}
}
