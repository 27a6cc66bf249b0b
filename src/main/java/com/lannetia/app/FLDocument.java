/*
 * Keeps one open diagram's DecisionGraph together with its selection, hoisted group, undo history,
 * display settings, domains, symbols and project data, and is the only path through which the
 * views change them. Each public edit opens a Step with begin, passes it as the UndoableEdit to
 * every graph call, then commit closes it, sets the new selection, records it and calls changed,
 * which flags a relayout, operates the graph, marks the document modified and redraws. lockDisplay
 * and unlockDisplay, and the scripted-operate flag, hold back operating and redrawing until the
 * outermost unlock. Overlays collect tentative spinner edits that are later committed as one step
 * or rolled back. The Element constructor reads what toElement writes, and the static clipboard
 * lets a copy in one document be pasted into another.
 */
package com.lannetia.app;

import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Workweek;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.CanvasComponent;
import com.lannetia.display.ChartComponent;
import com.lannetia.display.EntityShape;
import com.lannetia.display.GraphComponent;
import com.lannetia.display.GraphFontSpec;
import com.lannetia.display.GroupShape;
import com.lannetia.logicgraph.LogicGraph;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.VertexOperator;
import com.lorrerel.FuzzyBoolean;
import com.lorrerel.GenericObjectList;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.OverlayException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.symbol.Symbol;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiConsumer;

import javax.swing.JFileChooser;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoableEdit;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The model and editing facade of one open diagram: a DecisionGraph with its selection, hoist,
 * undo history, display settings, domains, symbols and project data. Each edit is one undoable
 * step; afterwards the graph is operated, the document marked modified and the canvas refreshed.
 */
public class FLDocument extends RDocument
{
	/**
	 * The two canvas modes; setCanvasMode maps any other string to GRAPH_MODE, while readSettings
	 * stores the saved text as it stands.
	 */
	public static final String GRAPH_MODE = "graph", CHART_MODE = "chart";
	/**
	 * Attribute keys under which per-element values are stored in the graph through
	 * mGraph.setAttribute; TITLE, NOTE and SYMBOL are the keys that swapSelectedElements exchanges
	 * between two entities.
	 */
	static final String TITLE = "title", NOTE = "annotation", TYPE_ID = "typeid", SYMBOL = "symbol",
			COLOR = "color", COLLAPSED = "collapsed", WEIGHT_VISIBLE = "weightvisible",
			NOTE_VISIBLE = "annotationvisible", RESOURCE = "resource";
	/**
	 * Root tag that toElement writes; the Element constructor compares against it to tell a full
	 * document from a bare decision graph element.
	 */
	private static final String TAG = "flDocument";

	/** One undoable edit; undo and redo restore the selection around it. */
	class Step extends FLUndoSystem.Group {
		private static final long serialVersionUID = 1L;
		/**
		 * mBefore copies the selection when the Step is built, which is inside begin, before any
		 * change; mAfter is filled by commit once the new selection is in place.
		 */
		Set<EID> mBefore = new LinkedHashSet<EID>(mSelection), mAfter;

		Step(String name) {
			super(name);
		}

		@Override
		public void undo() {
			// The graph is restored first so that select, which drops keys with no element, can
			// find elements the step had deleted and put them back in the selection.
			super.undo();
			select(mBefore);
		}

		@Override
		public void redo() {
			// Redo likewise rebuilds the graph before selecting; after a redone delete mAfter is
			// empty, so nothing stays selected.
			super.redo();
			select(mAfter);
		}
	}

	/** Cut or copied elements, shared by all documents. */
	private static DecisionGraph sClipboard;
	/**
	 * Domains of the document the clipboard was copied from, passed as source domains when pasting
	 * so copied classes are matched into the target document's domains.
	 */
	private static DomainManager sClipboardDomains;

	private DecisionGraph mGraph;
	private DomainManager mDomains;
	/**
	 * After each undo or redo the callback goes through changed, so restored values are operated
	 * again, laid out and redrawn like a new edit.
	 */
	private final FLUndoSystem mUndo = new FLUndoSystem(this::afterUndoRedo);
	private final FLSymbolManager mSymbols = new FLSymbolManager();
	private final LinkedHashSet<EID> mSelection = new LinkedHashSet<EID>();
	private EID mHoist;
	/**
	 * Nesting depth of lockDisplay calls; while above zero, operate and refresh only set flags
	 * instead of working.
	 */
	private int mLockCount;
	/**
	 * mNeedsLayout starts true so the first layout call lays the graph out; mNeedsOperate and
	 * mNeedsRefresh record work held back while locked or scripted; mClosed makes refresh a no-op
	 * once the document closes.
	 */
	private boolean mNeedsLayout = true, mNeedsOperate, mNeedsRefresh, mScriptedOperate, mClosed;
	/**
	 * The open overlay, or null; while set, operateGraph writes derived values into it so a
	 * rollback also undoes them.
	 */
	private Step mOverlay;
	private GraphComponent mGraphComponent;
	private ChartComponent mChartComponent;
	/**
	 * Lazily built map from annotated element to its note number; set back to null whenever the
	 * graph is operated, so the next query renumbers.
	 */
	private HashMap<EID, Integer> mNoteNumbers;

	private String mTitle = "", mAuthor = "", mComments = "", mKeywords = "", mCanvasMode = GRAPH_MODE, mExportPath;
	private boolean mEdgeWeightsVisible, mConfidenceVisible = true, mNoteNumbersVisible = true, mEdgeAnnotationVisible = true,
			mEntityIDVisible, mAddAsSuccessor = true, mProjectVisible, mLayoutIncrementally = true, mBrowseAnnotations, mPrintHalo;
	private LayoutEngine.Orientation mOrientation = LayoutEngine.Orientation.LEFT_TO_RIGHT;
	private LayoutEngine.Bias mBias = LayoutEngine.Bias.START;
	/**
	 * A boxed value that may be null; toElement then writes an empty string and readSettings turns
	 * that back into null.
	 */
	public Double graphCompactness = 0.5;
	/**
	 * setElementTextAttributes reads a 0.0 width as "leave unchanged", so the title width cannot
	 * be set to 0.0 through it.
	 */
	private double mZoom = 1, mChartZoom = 1, mTitleWidth = 1;
	/**
	 * Null means the document uses the defaults that the font getters supply.
	 */
	private GraphFontSpec mTitleFont, mClassFont, mGroupFont, mNoteFont;
	/**
	 * Three slots, left, middle and right; setHeader and setFooter index them directly, so a slot
	 * outside 0 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	private final String[] mHeader = { "", "", "" }, mFooter = { "", "", "" };
	/**
	 * The value is a bit mask of the kinds listed on getUDALabelData; for example 5 means entities
	 * and groups show that attribute.
	 */
	private HashMap<String, Integer> mUDALabels = new HashMap<String, Integer>();

	public FLDocument() {
		// A new document starts with an empty graph and the domains saved by
		// saveDomainsAsDefaults, or the built-in domain when none are stored.
		mGraph = new DecisionGraph();
		mDomains = defaultDomains();
		try {
			// The application's settings supply layout defaults; any runtime failure here leaves
			// the field initialisers in place.
			FLSettings s = FLApplication.myApp().getSettings();
			mOrientation = s.getDefaultOrientation();
			mBias = s.getDefaultBias();
			graphCompactness = s.getDefaultGraphCompactness();
		} catch (RuntimeException e) {
			// no application (tests, tools): keep the built-in defaults
		}
	}

	/** Reads a document written by {@link #toElement}; a bare decision graph element is accepted too. */
	public FLDocument(Element root) throws Exception {
		// For a full document the graph is the decisionGraph child; otherwise the root is read as
		// the graph, and the symbols, domains and settings lookups below search inside that same
		// element.
		Element dg = TAG.equals(root.getTagName()) ? child(root, "decisionGraph") : root;
		Element symbols = child(root, FLSymbolManager.TAG), domains = child(root, "domains");
		// Symbols are read first because the domain manager resolves symbol keys through
		// mSymbols::symbolFor.
		if (symbols != null)
			mSymbols.read(symbols);
		mDomains = domains != null ? new DomainManager(domains, mSymbols::symbolFor) : new DomainManager();
		// Domains are built before mapEntityClasses so the graph's entity classes bind to this
		// document's domain objects.
		mGraph = new DecisionGraph(dg);
		mGraph.mapEntityClasses(mDomains);
		// Without a settings element the field defaults are kept; this constructor does not read
		// the application's default orientation, bias or compactness.
		readSettings(root);
	}

	// ---------------------------------------------------------------- lifecycle, lock, undo

	/** The controller, or null before the document has a window. */
	public FLDocumentController myDocumentController() {
		return (FLDocumentController) documentController();
	}

	public void lockDisplay() {
		// Calls nest; each lockDisplay needs its own unlockDisplay.
		mLockCount++;
	}

	public void unlockDisplay(boolean newOrOpened) {
		// Only the unlock that brings the count from 1 to 0 runs the held-back work; an unlock at
		// count 0 does nothing. For example, lock, lock, unlock leaves 1 and does nothing, and a
		// further unlock operates and redraws.
		if (mLockCount > 0 && --mLockCount == 0) {
			performDeferredOperate();
			// newOrOpened forces a fresh layout of the whole graph after the redraw is requested.
			if (newOrOpened)
				mNeedsLayout = true;
			refresh();
		}
	}

	/** Ends what the views are doing (such as an inline edit) before the window closes. */
	public void removeObservers() {
		if (mGraphComponent != null)
			mGraphComponent.removeObservers();
	}

	/** Saves first when asked (false if that fails), then closes the document and its window at once. */
	public boolean closeDocument(boolean save) {
		// Without a controller no save is tried; with one, a failed or cancelled save keeps the
		// document open.
		if (save && myDocumentController() != null && !myDocumentController().saveDocument())
			return false;
		removeObservers();
		// Set before closing so any refresh arriving during or after the close is ignored.
		mClosed = true;
		// Goes through closeDocumentWithoutSave so canCloseDocument does not ask again about
		// unsaved changes.
		FLApplication.myApp().closeDocumentWithoutSave(this);
		return true;
	}

	public FLUndoSystem getUndoSystem() {
		return mUndo;
	}

	public void beginCoalesceUndo() {
		// Pairs with endCoalesceUndo; the quick-capture dialog brackets clearing the selection,
		// adding an entity and setting its title with these two calls under one name.
		mUndo.beginCoalesce();
	}

	public void endCoalesceUndo(String presentationName) {
		mUndo.endCoalesce(presentationName);
	}

	public boolean isCoalescingUndo() {
		return mUndo.isCoalescing();
	}

	public void setIsScriptedOperate(boolean scripted) {
		// While true, operate only sets mNeedsOperate; performDeferredOperate or the final
		// unlockDisplay operates the graph later.
		mScriptedOperate = scripted;
	}

	public void performDeferredOperate() {
		// The flag is cleared before operating, and the note-number cache is dropped because
		// operating can change annotations.
		if (mNeedsOperate) {
			mNeedsOperate = false;
			operateGraph();
			mNoteNumbers = null;
		}
	}

	/** Recalculates and lays the graph out now if anything is pending (also while the display is locked). */
	public void layoutIfNeeded() {
		layout(true);
	}

	/** As layoutIfNeeded, without animation. */
	public void layoutIfNeededButFrozen() {
		layout(false);
	}

	private void layout(boolean animate) {
		// Pending operate runs before layout so the layout sees current derived values.
		performDeferredOperate();
		// Without a graph component the flag stays set, so the first layout once the view exists
		// still runs.
		if (mNeedsLayout && mGraphComponent != null) {
			mNeedsLayout = false;
			mGraphComponent.layoutGraph(animate);
		}
	}

	public void setNeedsLayout(boolean animate, Set<EID> keys) {
		// Only flags and redraws; the layout itself waits for layoutIfNeeded or
		// layoutIfNeededButFrozen.
		mNeedsLayout = true;
		refresh();
	}

	public boolean needsLayout() {
		return mNeedsLayout;
	}

	/**
	 * Looks up the localized undo name; any exception or Error from the resource lookup falls back
	 * to the English text given.
	 */
	private String name(String key, String fallback) {
		try {
			return FLRes.r.getString(key, fallback);
		} catch (RuntimeException | Error e) {
			return fallback;
		}
	}

	private Step begin(String key, String fallback) {
		return new Step(name(key, fallback));
	}

	/** Ends the step, selects newSelection (when given), records the step and updates everything. */
	private void commit(Step s, Collection<EID> newSelection) {
		// The step is closed before the selection changes, so selecting records nothing into it.
		s.end();
		if (newSelection != null)
			select(newSelection);
		// Taken after select has dropped keys with no element, so redo restores exactly the
		// selection shown now.
		s.mAfter = new LinkedHashSet<EID>(mSelection);
		// A step with no edits, such as setAll where the test rejects every element, is not
		// recorded and does not mark the document modified; the view is only redrawn.
		if (s.isEmpty()) {
			refresh();
			return;
		}
		mUndo.addEdit(s);
		changed();
	}

	private void changed() {
		// Every recorded edit or undo relayouts, operates, marks the document modified and
		// redraws, in this order.
		mNeedsLayout = true;
		operate();
		setModified(true);
		refresh();
	}

	private void afterUndoRedo() {
		changed();
	}

	private void operate() {
		// Note numbers may change with any edit, so the cache is dropped even when operating is
		// held back.
		mNoteNumbers = null;
		// Locked or scripted: operating waits and the flag makes performDeferredOperate run it
		// later.
		if (mLockCount > 0 || mScriptedOperate)
			mNeedsOperate = true;
		else {
			mNeedsOperate = false;
			operateGraph();
		}
	}

	/** Operates the graph; what it writes joins the open overlay or the step recorded last, so undo gives it back. */
	private void operateGraph() {
		// A nameless group collects what operating writes; when an overlay is open the writes go
		// there instead and this group stays empty.
		FLUndoSystem.Group ops = new FLUndoSystem.Group(null);
		mGraph.operate(mOverlay != null ? mOverlay : ops);
		// Appending to the last recorded step means one undo reverts both the edit and the values
		// derived from it; an empty group adds nothing.
		ops.end();
		if (!ops.isEmpty())
			mUndo.appendToLast(ops);
	}

	private void refresh() {
		// A closed document no longer tells its views anything.
		if (mClosed)
			return;
		if (mLockCount > 0) {
			// Held back while locked; unlockDisplay redraws when the count returns to zero.
			mNeedsRefresh = true;
			return;
		}
		mNeedsRefresh = false;
		if (mGraphComponent != null)
			mGraphComponent.documentChanged();
		if (mChartComponent != null)
			mChartComponent.documentChanged();
	}

	/** Applies op to each element of eids in one undoable step. */
	private void change(String key, String fallback, Collection<EID> eids, BiConsumer<GraphElement, UndoableEdit> op) {
		Step s = begin(key, fallback);
		// A copy is iterated because callers may pass mSelection itself; keys with no element are
		// skipped below.
		for (EID eid : new ArrayList<EID>(eids)) {
			GraphElement e = elementForKey(eid);
			if (e != null)
				op.accept(e, s);
		}
		commit(s, null);
	}

	/** Sets an element attribute for each element of eids that passes test, as one step. */
	private void setAll(String key, String fallback, Collection<EID> eids, java.util.function.Predicate<EID> test, String attr, Object value) {
		Step s = begin(key, fallback);
		// The test is the only filter here, so every test used in this file returns false for a
		// key with no element, as isEdge, isEntity, isGroup and the lookups do.
		for (EID eid : new ArrayList<EID>(eids))
			if (test.test(eid))
				mGraph.setAttribute(elementForKey(eid), attr, value, s);
		commit(s, null);
	}

	// ---------------------------------------------------------------- collection setters

	public void setCollectionEdgeWeight(Set<EID> eids, boolean b, double weight) {
		// Only edges receive the weight; vertices in the set are passed over.
		change("fl.change.weight", "Change Weight", eids, (e, s) -> {
			if (e instanceof Edge)
				mGraph.setEdgeWeight((Edge) e, weight, s);
		});
	}

	public void setCollectionEdgeWeightVisible(Set<EID> eids, boolean b, Boolean visible) {
		setAll("fl.change.weight.visible", "Show Weight", eids, this::isEdge, WEIGHT_VISIBLE, visible);
	}

	public void setCollectionEdgeAnnotationVisible(Set<EID> eids, boolean b, Boolean visible) {
		setAll("fl.change.annotation.visible", "Show Annotation", eids, this::isEdge, NOTE_VISIBLE, visible);
	}

	public void setCollectionJunctorOperator(Set<EID> eids, boolean b, VertexOperator op) {
		change("fl.change.operator", "Change Operator", eids, (e, s) -> {
			if (isJunctor(e.eid()))
				mGraph.setForwardOperator((Vertex) e, op, s);
		});
	}

	public void setCollectionEntityClass(Set<EID> eids, boolean b, EntityClass ec) {
		change("fl.change.class", "Change Class", eids, (e, s) -> {
			if (isEntity(e.eid()))
				mGraph.setEntityClass((Vertex) e, ec, s);
		});
	}

	/** {@link Symbol#INHERIT_SYMBOL} removes the element's own symbol. */
	public void setCollectionElementsSymbol(Set<EID> eids, boolean b, Symbol symbol) {
		// Null or INHERIT_SYMBOL store null, which removes the element's own symbol so
		// inheritedSymbolForElement falls back to its class.
		String id = symbol == null || symbol == Symbol.INHERIT_SYMBOL ? null : mSymbols.keyFor(symbol);
		setAll("fl.change.symbol", "Change Symbol", eids, eid -> isEntity(eid) || isGroup(eid), SYMBOL, id);
	}

	public void setCollectionGroupsColor(Set<EID> eids, boolean b, ColorRGB color) {
		// Stores the colour as an ARGB int; colorForElement reads it back with alpha, and null
		// removes it.
		setAll("fl.change.color", "Change Color", eids, this::isGroup, COLOR, color == null ? null : color.asColor().getRGB());
	}

	public void setCollectionDriversConfidence(Set<EID> eids, boolean b, FuzzyBoolean confidence) {
		// canAdjustConfidence limits the change to drivers, entities without forward predecessors.
		setAll("fl.change.confidence", "Change Confidence", eids, this::canAdjustConfidence, "confidence", confidence);
	}

	public void setCollectionCompletion(Set<EID> eids, boolean b, double completion) {
		setAll("fl.change.completion", "Change Completion", eids, this::isEntity, "completion", completion);
	}

	/** Collapses or expands the groups; deep also does so for every group nested inside them. */
	public void setCollectionGroupsCollapsed(Set<EID> eids, boolean b, Boolean collapse, boolean deep) {
		// A null collapse value expands; collapsing stores TRUE and expanding removes the
		// attribute, which isCollapsed reads as not collapsed.
		boolean collapsed = Boolean.TRUE.equals(collapse);
		Set<EID> groups = new LinkedHashSet<EID>();
		// Non-groups are ignored; with deep, groups nested at any depth join the set, and the set
		// drops duplicates.
		for (EID eid : eids)
			if (isGroup(eid)) {
				groups.add(eid);
				if (deep)
					for (Vertex d : descendants(mGraph.vertexForEID(eid)))
						if (mGraph.isGroup(d))
							groups.add(d.eid());
			}
		setAll(collapsed ? "fl.collapse" : "fl.expand", collapsed ? "Collapse" : "Expand", groups, eid -> true, COLLAPSED, collapsed ? Boolean.TRUE : null);
		// After collapsing, selected elements now hidden inside a collapsed group are dropped from
		// the selection, outside the undo step just recorded.
		if (collapsed) {
			Set<EID> visible = new LinkedHashSet<EID>();
			for (EID eid : mSelection)
				if (!isHidden(eid))
					visible.add(eid);
			select(visible);
			refresh();
		}
	}

	public void toggleGroupCollapsed(EID group, boolean recurse) {
		// The new state is the opposite of this group's own state, and recurse gives nested groups
		// that same state whatever they held before.
		setCollectionGroupsCollapsed(Collections.singleton(group), true, !isCollapsed(group), recurse);
	}

	public void setCollectionParent(Set<EID> eids, EID parent, boolean b1, boolean b2) {
		// A null parent moves the vertices to the top level.
		Vertex p = parent == null ? null : mGraph.vertexForEID(parent);
		change("fl.change.parent", "Change Group", eids, (e, s) -> {
			// A vertex is not moved into itself or into one of its own descendants; for example,
			// with group G containing H, moving G into H is skipped.
			if (e instanceof Vertex && e != p && (p == null || !descendants((Vertex) e).contains(p)))
				mGraph.setParent((Vertex) e, p, s);
		});
	}

	/** Sets the user's preferred start (or finish) date, which the scheduler honours; null clears it. */
	public void setCollectionDate(Set<EID> eids, boolean b, FLDate date, FLDate userSetDate, boolean isFinish) {
		// userSetDate is the user's preference; the scheduled date is written as date only when a
		// preference is given, so clearing the preference also clears the date.
		change("fl.change.date", isFinish ? "Change Finish Date" : "Change Start Date", eids, (e, s) -> {
			if (!isEntity(e.eid()))
				return;
			if (isFinish) {
				mGraph.setPreferEndDate(e, userSetDate, s);
				mGraph.setEndDate(e, userSetDate == null ? null : date, s);
			} else {
				mGraph.setPreferStartDate(e, userSetDate, s);
				mGraph.setStartDate(e, userSetDate == null ? null : date, s);
			}
		});
	}

	/** The effort in working seconds. */
	public void setCollectionEffort(Set<EID> eids, boolean b, double effort) {
		// Stored as a Double of working seconds, so for example eight working hours is 28800.0.
		change("fl.change.effort", "Change Effort", eids, (e, s) -> {
			if (isEntity(e.eid()))
				mGraph.setEffort(e, Double.valueOf(effort), s);
		});
	}

	/** Stores the resource IDs as a comma list; null clears. */
	public void setCollectionResource(Set<EID> eids, boolean b, int[] resourceIDs) {
		// For example IDs {3, 7} become "3,7"; a null or empty array stores null and clears the
		// assignment.
		String ids = null;
		if (resourceIDs != null && resourceIDs.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (int id : resourceIDs)
				sb.append(sb.length() > 0 ? "," : "").append(id);
			ids = sb.toString();
		}
		setAll("fl.change.resource", "Change Resources", eids, this::isEntity, RESOURCE, ids);
	}

	/** Keys arrive with their "user." prefix; null removes the attribute. */
	public void setCollectionUserDefinedAttribute(Set<EID> eids, String key, Object value) {
		setAll("fl.change.attribute", "Change Attribute", eids, eid -> elementForKey(eid) != null, key, value);
	}

	public void setTitleForElement(EID eid, String title) {
		// A null title passes through and removes the title attribute.
		setAll("fl.change.title", "Change Title", Collections.singleton(eid), eid2 -> elementForKey(eid2) != null, TITLE, title);
	}

	public void setAnnotationForElement(EID eid, String note) {
		// An empty note is stored as null so it does not count as annotated, which keeps it out of
		// the note numbering.
		setAll("fl.change.annotation", "Change Annotation", Collections.singleton(eid), eid2 -> elementForKey(eid2) != null, NOTE,
				note == null || note.isEmpty() ? null : note);
	}

	public String annotationForElement(EID eid) {
		return (String) attr(eid, NOTE);
	}

	// ---------------------------------------------------------------- document properties

	/** A display setting changed: mark modified and redraw (and relayout when asked). */
	private void settingChanged(boolean layout) {
		// Or-assignment keeps a relayout already pending when this setting needs none.
		mNeedsLayout |= layout;
		setModified(true);
		refresh();
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String s) {
		// Null is kept as an empty string so getters never return null.
		mTitle = s == null ? "" : s;
		settingChanged(false);
	}

	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String s) {
		mAuthor = s == null ? "" : s;
		settingChanged(false);
	}

	public String getComments() {
		return mComments;
	}

	public void setComments(String s) {
		mComments = s == null ? "" : s;
		settingChanged(false);
	}

	public String getKeywords() {
		return mKeywords;
	}

	public void setKeywords(String s) {
		mKeywords = s == null ? "" : s;
		settingChanged(false);
	}

	public boolean isEdgeWeightsVisible() {
		return mEdgeWeightsVisible;
	}

	public void setEdgeWeightsVisible(boolean b) {
		mEdgeWeightsVisible = b;
		settingChanged(true);
	}

	public boolean isConfidenceVisible() {
		return mConfidenceVisible;
	}

	public void setConfidenceVisible(boolean b) {
		mConfidenceVisible = b;
		settingChanged(true);
	}

	/** Gives every driver back the confidence of a new entity (none stored). */
	public void resetConfidence() {
		// Every entity is collected and canAdjustConfidence keeps the drivers; storing null
		// removes their own confidence.
		List<EID> drivers = new ArrayList<EID>();
		for (Vertex v : mGraph.entities())
			drivers.add(v.eid());
		setAll("fl.reset.confidence", "Reset Confidence", drivers, this::canAdjustConfidence, "confidence", null);
	}

	public boolean isNoteNumbersVisible() {
		return mNoteNumbersVisible;
	}

	public void setNoteNumbersVisible(boolean b) {
		mNoteNumbersVisible = b;
		settingChanged(true);
	}

	public boolean isEdgeAnnotationVisible() {
		return mEdgeAnnotationVisible;
	}

	public void setEdgeAnnotationVisible(boolean b) {
		mEdgeAnnotationVisible = b;
		settingChanged(true);
	}

	public boolean isEntityIDVisible() {
		return mEntityIDVisible;
	}

	public void setEntityIDVisible(boolean b) {
		mEntityIDVisible = b;
		settingChanged(true);
	}

	public boolean isAddEntityAsSuccessor() {
		return mAddAsSuccessor;
	}

	public void setAddEntityAsSuccessor(boolean b) {
		mAddAsSuccessor = b;
		settingChanged(false);
	}

	public boolean isProjectManagementVisible() {
		return mProjectVisible;
	}

	public void setProjectManagementVisible(boolean b) {
		mProjectVisible = b;
		settingChanged(true);
	}

	public boolean isLayoutIncrementally() {
		return mLayoutIncrementally;
	}

	public void setLayoutIncrementally(boolean b) {
		mLayoutIncrementally = b;
		settingChanged(true);
	}

	public boolean isAnnotationsSetToBrowse() {
		return mBrowseAnnotations;
	}

	public void setAnnotationsToBrowse(boolean b) {
		mBrowseAnnotations = b;
		settingChanged(false);
	}

	public boolean getPrintShowSelectionHalo() {
		return mPrintHalo;
	}

	public void setPrintShowSelectionHalo(boolean b) {
		mPrintHalo = b;
		settingChanged(false);
	}

	public LayoutEngine.Orientation getOrientation() {
		return mOrientation;
	}

	public void setOrientation(LayoutEngine.Orientation o) {
		mOrientation = o;
		settingChanged(true);
	}

	public LayoutEngine.Bias getBias() {
		return mBias;
	}

	public void setBias(LayoutEngine.Bias b) {
		mBias = b;
		settingChanged(true);
	}

	public void setGraphCompactness(Double c) {
		graphCompactness = c;
		settingChanged(true);
	}

	public double getZoomFraction() {
		return mZoom;
	}

	public void setZoomFraction(double z) {
		mZoom = z;
		settingChanged(false);
	}

	public double getChartZoomFraction() {
		return mChartZoom;
	}

	public void setChartZoomFraction(double z) {
		mChartZoom = z;
		settingChanged(false);
	}

	public double getTitleWidth() {
		return mTitleWidth;
	}

	public void setTitleWidth(double w) {
		// Routed through setElementTextAttributes so the width change is undoable; a width of 0.0
		// is ignored there.
		setElementTextAttributes(null, null, w, null, null);
	}

	/** Left, middle and right header texts. */
	public String[] getHeader() {
		// The array itself is returned; only setHeader marks the document modified and redraws.
		return mHeader;
	}

	public void setHeader(int slot, String s) {
		// Null becomes an empty string so toElement always writes a value.
		mHeader[slot] = s == null ? "" : s;
		settingChanged(false);
	}

	/** Left, middle and right footer texts. */
	public String[] getFooter() {
		return mFooter;
	}

	public void setFooter(int slot, String s) {
		mFooter[slot] = s == null ? "" : s;
		settingChanged(false);
	}

	public GraphFontSpec getEntityTitleFont() {
		return mTitleFont != null ? mTitleFont : EntityShape.getDefaultTitleFont();
	}

	public void setEntityTitleFont(GraphFontSpec f) {
		setElementTextAttributes(f, null, 0.0, null, null);
	}

	public GraphFontSpec getEntityClassFont() {
		return mClassFont != null ? mClassFont : EntityShape.getDefaultClassFont();
	}

	public void setEntityClassFont(GraphFontSpec f) {
		setElementTextAttributes(null, f, 0.0, null, null);
	}

	public GraphFontSpec getGroupTitleFont() {
		return mGroupFont != null ? mGroupFont : GroupShape.getDefaultTitleFont();
	}

	public void setGroupTitleFont(GraphFontSpec f) {
		setElementTextAttributes(null, null, 0.0, f, null);
	}

	public GraphFontSpec getDefaultNoteFont() {
		// Without a stored note font, a plain 12-point sans-serif spec is built on each call.
		return mNoteFont != null ? mNoteFont : new GraphFontSpec(Font.SANS_SERIF, Font.PLAIN, 12);
	}

	public void setDefaultNoteFont(GraphFontSpec f) {
		setElementTextAttributes(null, null, 0.0, null, f);
	}

	/** One undoable step; a null font or a 0.0 width leaves that setting unchanged. */
	public void setElementTextAttributes(GraphFontSpec entityTitle, GraphFontSpec entityClass, double titleWidth, GraphFontSpec groupTitle,
			GraphFontSpec defaultNote) {
		// The five settings before the change, in the order textAttributes expects.
		Object[] before = { mTitleFont, mClassFont, mTitleWidth, mGroupFont, mNoteFont };
		// Each argument replaces its setting only when given; null fonts and a 0.0 width keep the
		// current value.
		Object[] after = { entityTitle != null ? entityTitle : mTitleFont, entityClass != null ? entityClass : mClassFont,
				titleWidth != 0.0 ? titleWidth : mTitleWidth, groupTitle != null ? groupTitle : mGroupFont, defaultNote != null ? defaultNote : mNoteFont };
		Step s = begin("fl.change.text.rendering", "Change Text Rendering");
		// These settings live in the document, not the graph, so the step carries its own edit
		// that writes the stored arrays back on undo and redo.
		s.addEdit(new AbstractUndoableEdit() {
			private static final long serialVersionUID = 1L;

			@Override
			public void undo() {
				super.undo();
				textAttributes(before);
			}

			@Override
			public void redo() {
				super.redo();
				textAttributes(after);
			}
		});
		// Applied here once; the edit's redo applies it again only on a later redo.
		textAttributes(after);
		// The step always holds the edit, so it is recorded even when no value changed, and the
		// change relayouts through changed.
		commit(s, null);
	}

	private void textAttributes(Object[] v) {
		mTitleFont = (GraphFontSpec) v[0];
		mClassFont = (GraphFontSpec) v[1];
		// The width sits in the array as a boxed Double and is unboxed here.
		mTitleWidth = (Double) v[2];
		mGroupFont = (GraphFontSpec) v[3];
		mNoteFont = (GraphFontSpec) v[4];
	}

	public String getExportPath() {
		// Without its own export path, a saved document exports next to its file; an unsaved one
		// gives null.
		if (mExportPath == null && getFile() != null)
			return getFile().getParent();
		return mExportPath;
	}

	public void setExportPath(String path) {
		mExportPath = path;
	}

	/** User-attribute name to the element kinds (1 entity, 2 junctor, 4 group, 8 edge) that show it as a label. */
	public HashMap<String, Integer> getUDALabelData() {
		return mUDALabels;
	}

	public void setUDALabelData(HashMap<String, Integer> data) {
		// A copy is kept, so later changes to the caller's map do not reach the document; null
		// gives an empty map.
		mUDALabels = data == null ? new HashMap<String, Integer>() : new HashMap<String, Integer>(data);
		settingChanged(true);
	}

	// ---------------------------------------------------------------- selection

	/** A copy of the selection. */
	public Set<EID> selection() {
		// A snapshot that cannot be changed and does not follow later changes to the selection.
		return Collections.unmodifiableSet(new LinkedHashSet<EID>(mSelection));
	}

	/** Replaces the selection with the existing elements of eids, without undo. */
	void select(Collection<EID> eids) {
		// No redraw here; callers that show the change call refresh themselves. Keys of elements
		// that no longer exist are dropped.
		mSelection.clear();
		if (eids != null)
			for (EID eid : eids)
				if (elementForKey(eid) != null)
					mSelection.add(eid);
	}

	public void setSelection(Set<EID> eids) {
		select(eids);
		refresh();
	}

	public void setSelection(EID eid) {
		select(Collections.singleton(eid));
		refresh();
	}

	public boolean hasSelection() {
		return !mSelection.isEmpty();
	}

	public boolean isSelected(EID eid) {
		return mSelection.contains(eid);
	}

	public void clearSelection() {
		// Goes through setSelection so the views redraw.
		setSelection(Collections.<EID> emptySet());
	}

	/** Every element inside the hoisted group (or the whole graph) that is not hidden in a collapsed group. */
	public void selectAll() {
		Set<EID> all = new LinkedHashSet<EID>();
		// The hoisted group itself is left out, since inHoist only accepts elements strictly
		// inside it.
		for (GraphElement e : mGraph.elements())
			if (inHoist(e) && !isHidden(e.eid()) && !e.eid().equals(mHoist))
				all.add(e.eid());
		setSelection(all);
	}

	private List<Vertex> selectedVertices() {
		List<Vertex> result = new ArrayList<Vertex>();
		for (EID eid : mSelection) {
			Vertex v = mGraph.vertexForEID(eid);
			if (v != null)
				result.add(v);
		}
		return result;
	}

	/** Adds the direct (or, when all, every) forward successors or predecessors of the selected vertices. */
	private void extendSelection(boolean successors, boolean all) {
		Set<EID> sel = new LinkedHashSet<EID>(mSelection);
		// Breadth-first walk; seen starts with the selected vertices so they are never queued
		// again.
		ArrayDeque<Vertex> todo = new ArrayDeque<Vertex>(selectedVertices());
		Set<Vertex> seen = new HashSet<Vertex>(todo);
		while (!todo.isEmpty()) {
			Vertex v = todo.poll();
			for (Edge e : successors ? mGraph.outEdges(v, true) : mGraph.inEdges(v, true)) {
				Vertex w = successors ? mGraph.target(e) : mGraph.source(e);
				// Direct neighbours are always added; only with all are they queued to be walked
				// further. With a→b→c and a selected, direct adds b, all adds b and c.
				sel.add(w.eid());
				// seen stops the walk from looping forever around a cycle.
				if (all && seen.add(w))
					todo.add(w);
			}
		}
		setSelection(sel);
	}

	public void addSuccessorsToSelection() {
		extendSelection(true, false);
	}

	public void addPredecessorsToSelection() {
		extendSelection(false, false);
	}

	public void addAllSuccessorsToSelection() {
		extendSelection(true, true);
	}

	public void addAllPredecessorsToSelection() {
		extendSelection(false, true);
	}

	private void addEdgeEnds(boolean head) {
		// Starts from the whole selection so edges stay selected and the chosen end vertices are
		// added.
		Set<EID> sel = new LinkedHashSet<EID>(mSelection);
		for (EID eid : mSelection) {
			Edge e = edgeForKey(eid);
			if (e != null)
				sel.add((head ? mGraph.target(e) : mGraph.source(e)).eid());
		}
		setSelection(sel);
	}

	/** Adds the vertex each selected edge points to. */
	public void addEdgeHeadEntitySelection() {
		addEdgeEnds(true);
	}

	/** Adds the vertex each selected edge comes from. */
	public void addEdgeTailEntitySelection() {
		addEdgeEnds(false);
	}

	private Set<Vertex> reach(Collection<Vertex> from, boolean forward) {
		// The returned set includes the start vertices themselves.
		Set<Vertex> seen = new HashSet<Vertex>(from);
		ArrayDeque<Vertex> todo = new ArrayDeque<Vertex>(from);
		while (!todo.isEmpty()) {
			Vertex v = todo.poll();
			for (Edge e : forward ? mGraph.outEdges(v, true) : mGraph.inEdges(v, true)) {
				Vertex w = forward ? mGraph.target(e) : mGraph.source(e);
				if (seen.add(w))
					todo.add(w);
			}
		}
		return seen;
	}

	/** Selects every vertex and edge on a forward path from one selected entity to another. */
	public void selectPathsBetweenEntities() {
		List<Vertex> ends = new ArrayList<Vertex>();
		for (Vertex v : selectedVertices())
			if (mGraph.isEntity(v))
				ends.add(v);
		// With fewer than two selected entities there is no path to select.
		if (ends.size() < 2)
			return;
		Set<EID> sel = new LinkedHashSet<EID>(mSelection);
		// For each ordered pair where b is reachable from a, the vertices on some path are those
		// reachable from a that also reach b.
		for (Vertex a : ends) {
			Set<Vertex> down = reach(Collections.singleton(a), true);
			for (Vertex b : ends) {
				if (a == b || !down.contains(b))
					continue;
				Set<Vertex> on = reach(Collections.singleton(b), false);
				// Example: with a→x→b and a→y, down is {a, x, y, b} and the backward reach of b is
				// {b, x, a}, so on is {a, x, b} and y is left out.
				on.retainAll(down);
				for (Vertex v : on) {
					sel.add(v.eid());
					// Only edges whose target is also on a path are added, so edges leaving the
					// path set stay unselected.
					for (Edge e : mGraph.outEdges(v, true))
						if (on.contains(mGraph.target(e)))
							sel.add(e.eid());
				}
			}
		}
		setSelection(sel);
	}

	// ---------------------------------------------------------------- hoist

	public EID getHoistKey() {
		return mHoist;
	}

	/** Hoists into the single selected group. */
	public void setHoistKeyFromSelection() {
		List<Vertex> vs = selectedVertices();
		// Nothing happens unless exactly one vertex is selected and it is a group.
		if (vs.size() == 1 && mGraph.isGroup(vs.get(0)))
			setHoist(vs.get(0).eid());
	}

	public void setHoistKeyToParent() {
		if (mHoist != null) {
			// The hoisted group's parent becomes the hoist; a top-level group's null parent clears
			// the hoist.
			Vertex p = mGraph.parent(mGraph.vertexForEID(mHoist));
			setHoist(p == null ? null : p.eid());
		}
	}

	public void clearHoistKey() {
		setHoist(null);
	}

	private void setHoist(EID eid) {
		mHoist = eid;
		// The old selection may lie outside the new hoist, so it is cleared; hoisting is not
		// recorded for undo.
		select(Collections.<EID> emptySet());
		mNeedsLayout = true;
		refresh();
	}

	/** True when nothing is hoisted or the element lies inside the hoisted group (an edge: both its ends). */
	public boolean inHoist(GraphElement e) {
		// With nothing hoisted every non-null element counts; null is never inside.
		if (mHoist == null || e == null)
			return e != null;
		if (e instanceof Edge)
			return inHoist(mGraph.source((Edge) e)) && inHoist(mGraph.target((Edge) e));
		// Walks the ancestors of the vertex; reaching the hoisted group means inside, reaching the
		// top means outside.
		for (Vertex v = mGraph.parent((Vertex) e); v != null; v = mGraph.parent(v))
			if (v.eid().equals(mHoist))
				return true;
		return false;
	}

	// ---------------------------------------------------------------- structure edits

	private int nextTypeID() {
		// One more than the highest type ID among entities; IDs 1 and 4 give 5, no entities give
		// 1, and gaps are not reused.
		int max = 0;
		for (Vertex v : mGraph.entities()) {
			Object id = mGraph.getAttribute(v, TYPE_ID);
			if (id instanceof Integer)
				max = Math.max(max, (Integer) id);
		}
		return max + 1;
	}

	private Vertex newEntity(EntityClass ec, Vertex parent, UndoableEdit s) {
		// A null class falls back to getDefaultEntityClass, the class chosen in the window's class
		// tree when there is one.
		Vertex v = mGraph.addEntity(ec != null ? ec : getDefaultEntityClass(), s);
		mGraph.setAttribute(v, TYPE_ID, nextTypeID(), s);
		if (parent != null)
			mGraph.setParent(v, parent, s);
		return v;
	}

	/** The group new elements go into: the single selected group, else that of the selection, else the hoisted group. */
	private Vertex targetGroup() {
		List<Vertex> vs = selectedVertices();
		if (vs.size() == 1 && mGraph.isGroup(vs.get(0)))
			return vs.get(0);
		// With a mixed selection new elements go into the group of the first selected vertex,
		// which may be null for top level.
		if (!vs.isEmpty())
			return mGraph.parent(vs.get(0));
		return mHoist == null ? null : mGraph.vertexForEID(mHoist);
	}

	public void addEntity(boolean asSuccessor, boolean b) {
		addEntity(null, asSuccessor, b);
	}

	/** Adds an entity (as successor or predecessor of each selected entity or junctor) and selects it. */
	public void addEntity(EntityClass ec, boolean asSuccessor, boolean b) {
		// begin runs before the entity exists, so undo restores the old selection.
		Step s = begin("fl.new.entity", "New Entity");
		Vertex v = newEntity(ec, targetGroup(), s);
		// Each selected entity or junctor is linked to the new entity; with nothing selected the
		// new entity stands alone, and selected edges are ignored.
		for (Vertex a : selectedVertices())
			if (!mGraph.isGroup(a))
				mGraph.connect(asSuccessor ? a : v, asSuccessor ? v : a, null, s);
		// The title editor is started only after commit, so it works on the recorded, selected
		// entity.
		commit(s, Collections.singleton(v.eid()));
		autoEditTitle(v.eid());
	}

	/** Starts editing a new entity's title on the canvas when the setting asks for it (not while a script runs). */
	private void autoEditTitle(EID eid) {
		try {
			// Skipped while the display is locked, as in quick capture where the title comes from
			// a text field, when the canvas is not showing, or when the setting is off.
			if (mLockCount > 0 || mGraphComponent == null || !mGraphComponent.isShowing()
					|| !FLApplication.myApp().getSettings().getAutoEditNewEntityTitles())
				return;
		} catch (RuntimeException e) {
			return;
		}
		mGraphComponent.editTitle(eid);
	}

	public void insertEntity(boolean b) {
		insertEntity(null, b);
	}

	/** Turns each selected edge a -> b into a -> new entity -> b (the edge keeps its weight into b) and selects the new entities. */
	public void insertEntity(EntityClass ec, boolean b) {
		Step s = begin("fl.insert.entity", "Insert Entity");
		List<EID> created = new ArrayList<EID>();
		// Iterates a copy of the selection so the edits below cannot disturb the iteration.
		for (EID eid : new ArrayList<EID>(mSelection)) {
			Edge e = edgeForKey(eid);
			if (e == null)
				continue;
			Vertex from = mGraph.source(e), to = mGraph.target(e);
			// The new entity goes into the group of the edge's source.
			Vertex v = newEntity(ec, mGraph.parent(from), s);
			// The existing edge is turned to run from the new entity to b, so it keeps its
			// identity and weight; a new edge with default weight then runs from a to the new
			// entity.
			mGraph.reconnect(e, v, to, s);
			mGraph.connect(from, v, null, s);
			created.add(v.eid());
		}
		// With no selected edges the step is dropped unrecorded.
		if (!created.isEmpty())
			commit(s, created);
		// The title editor opens only for a single inserted entity.
		if (created.size() == 1)
			autoEditTitle(created.get(0));
	}

	/**
	 * Connects two vertices (a back edge when it would close a loop) and selects the new edge. When
	 * to is an edge, a junctor is inserted on it and the connection goes to the junctor.
	 */
	public boolean connect(EID from, EID to) {
		Vertex a = mGraph.vertexForEID(from), b = mGraph.vertexForEID(to);
		// split is non-null only when to names an edge.
		Edge split = edgeForKey(to);
		// Refused when from is not a vertex, when to is neither a vertex nor an edge, or when to
		// is an edge that starts at from.
		if (a == null || (b == null && (split == null || mGraph.source(split) == a)))
			return false;
		Step s = begin("fl.connect", "Connect");
		if (split != null) {
			Vertex x = mGraph.source(split), y = mGraph.target(split);
			// The junctor goes into the group of the split edge's target; the old edge then runs
			// junctor→y and a new edge x→junctor replaces its first half.
			b = mGraph.addJunctor(null, s);
			mGraph.setParent(b, mGraph.parent(y), s);
			mGraph.reconnect(split, b, y, s);
			mGraph.connect(x, b, null, s);
		}
		Edge e = mGraph.connect(a, b, null, s);
		// The step is closed so that, when the graph refuses the connection, undoing it also
		// removes any junctor inserted above.
		s.end();
		if (e == null) {
			s.undo();
			return false;
		}
		commit(s, Collections.singleton(e.eid()));
		return true;
	}

	/** Moves the head (target) or tail (source) end of an edge to another vertex. */
	public boolean reconnect(EID edge, AbstractLineShape.LinePart end, EID newEnd) {
		Edge e = edgeForKey(edge);
		Vertex v = mGraph.vertexForEID(newEnd);
		if (e == null || v == null)
			return false;
		// HEAD moves the edge's target; any other part moves its source.
		boolean head = end == AbstractLineShape.LinePart.HEAD;
		Step s = begin("fl.reconnect", "Reconnect");
		// A refused reconnect returns false and the step is not recorded.
		if (!mGraph.reconnect(e, head ? mGraph.source(e) : v, head ? v : mGraph.target(e), s))
			return false;
		// A back edge that no longer closes a loop after moving becomes a forward edge in the same
		// step.
		settleEdge(e, s);
		commit(s, Collections.singleton(edge));
		return true;
	}

	/** After an edge moved: a back edge that no longer closes a loop becomes a forward edge again. */
	private void settleEdge(Edge e, UndoableEdit s) {
		// A back edge becomes forward only when no path already leads from its target back to its
		// source, so the forward edge would close no loop.
		if (mGraph.isBackEdge(e) && !mGraph.internalAcyclicGraph().pathExists(mGraph.target(e), mGraph.source(e)))
			makeForward(e, s);
	}

	/** A back edge becomes a forward edge, with full weight unless it has its own. */
	private void makeForward(Edge e, UndoableEdit s) {
		mGraph.changeEdge(e, false, null, s);
		// An edge without its own weight gets 1.0 as it becomes forward; an existing weight is
		// kept.
		if (mGraph.getAttribute(e, LogicGraph.WEIGHT) == null)
			mGraph.setEdgeWeight(e, 1.0, s);
	}

	/** Puts the selected vertices into a new group (inside their common group, else the hoisted one) and selects it. */
	public void groupSelection() {
		List<Vertex> vs = selectedVertices(), top = new ArrayList<Vertex>();
		// Only vertices with no selected ancestor are grouped directly; if group G and its child c
		// are both selected, only G goes into the new group and c moves with it.
		for (Vertex v : vs) {
			boolean nested = false;
			for (Vertex p = mGraph.parent(v); p != null; p = mGraph.parent(p))
				nested |= vs.contains(p);
			if (!nested)
				top.add(v);
		}
		if (top.isEmpty())
			return;
		Step s = begin("fl.group", "Group");
		Vertex g = mGraph.addGroup(top, s);
		// When the new group lands at the top level while a group is hoisted, it is moved into the
		// hoisted group so it stays visible.
		if (mGraph.parent(g) == null && mHoist != null)
			mGraph.setParent(g, mGraph.vertexForEID(mHoist), s);
		commit(s, Collections.singleton(g.eid()));
	}

	/**
	 * Deletes the selection (groups with their contents). With bridges, each kept predecessor of a
	 * deleted entity or junctor is first connected to each of its kept successors.
	 */
	public void deleteGraphSelection(boolean addBridges) {
		if (!mSelection.isEmpty())
			deleteSelection(begin("fl.delete", "Delete"), addBridges);
	}

	private void deleteSelection(Step s, boolean addBridges) {
		// A selected group brings all its nested vertices into the deleted set.
		Set<Vertex> vs = new LinkedHashSet<Vertex>();
		for (Vertex v : selectedVertices()) {
			vs.add(v);
			vs.addAll(descendants(v));
		}
		// For each deleted entity or junctor, every nearest kept predecessor is linked to every
		// nearest kept successor; deleting x and y from a→x→y→b links a→b.
		if (addBridges)
			for (Vertex v : vs)
				if (!mGraph.isGroup(v))
					for (Vertex p : reachAcross(v, false, vs))
						for (Vertex q : reachAcross(v, true, vs))
							mGraph.connect(p, q, null, s);
		// Besides the vertices, edges selected on their own are removed too.
		List<GraphElement> doomed = new ArrayList<GraphElement>(vs);
		for (EID eid : mSelection)
			if (isEdge(eid))
				doomed.add(edgeForKey(eid));
		mGraph.removeElements(doomed, false, null, s);
		// An empty new selection leaves nothing selected after the delete.
		commit(s, Collections.<EID> emptySet());
	}

	/** The nearest kept successors (or predecessors) of v, walking through other deleted vertices. */
	private Set<Vertex> reachAcross(Vertex v, boolean forward, Set<Vertex> doomed) {
		// Breadth-first walk that passes through deleted vertices and stops at the first kept
		// vertex on each route.
		Set<Vertex> result = new LinkedHashSet<Vertex>();
		ArrayDeque<Vertex> todo = new ArrayDeque<Vertex>(Collections.singleton(v));
		Set<Vertex> seen = new HashSet<Vertex>(todo);
		while (!todo.isEmpty()) {
			Vertex x = todo.poll();
			for (Edge e : forward ? mGraph.outEdges(x, true) : mGraph.inEdges(x, true)) {
				Vertex w = forward ? mGraph.target(e) : mGraph.source(e);
				if (!doomed.contains(w))
					result.add(w);
				else if (seen.add(w))
					todo.add(w);
			}
		}
		return result;
	}

	/** Reverses the direction of each selected edge (a back edge exactly when it then closes a loop). */
	public void reverseSelectedEdges() {
		change("fl.reverse.edges", "Reverse Edges", mSelection, (el, s) -> {
			// The edge is turned around; when the graph refuses, the edge stays as it was, and
			// otherwise settleEdge may make a back edge forward.
			if (el instanceof Edge && mGraph.reconnect((Edge) el, mGraph.target((Edge) el), mGraph.source((Edge) el), s))
				settleEdge((Edge) el, s);
		});
	}

	/** Turns each selected forward edge into a back edge and each back edge into a forward edge (when that closes no loop). */
	public void swapSelectedForwardAndBackEdges() {
		change("fl.swap.edges", "Swap Forward and Back Edges", mSelection, (el, s) -> {
			if (!(el instanceof Edge))
				return;
			Edge e = (Edge) el;
			// A forward edge always becomes a back edge; a back edge becomes forward only when no
			// path leads from its target to its source.
			if (!mGraph.isBackEdge(e))
				mGraph.changeEdge(e, true, null, s);
			else if (!mGraph.internalAcyclicGraph().pathExists(mGraph.target(e), mGraph.source(e)))
				makeForward(e, s);
		});
	}

	/** Swaps the titles, classes, symbols and notes of the two selected entities. */
	public void swapSelectedElements() {
		List<Vertex> vs = new ArrayList<Vertex>();
		for (Vertex v : selectedVertices())
			if (mGraph.isEntity(v))
				vs.add(v);
		// Nothing happens unless exactly two entities are selected; other selected elements do not
		// count.
		if (vs.size() != 2)
			return;
		Vertex a = vs.get(0), b = vs.get(1);
		Step s = begin("fl.swap", "Swap");
		// The first class is held in a local so both vertices can be set.
		EntityClass ca = mGraph.getEntityClass(a);
		mGraph.setEntityClass(a, mGraph.getEntityClass(b), s);
		mGraph.setEntityClass(b, ca, s);
		// Missing values swap too, so an entity without a note takes over the absence and loses
		// its note.
		for (String key : new String[] { TITLE, NOTE, SYMBOL }) {
			Object va = mGraph.getAttribute(a, key);
			mGraph.setAttribute(a, key, mGraph.getAttribute(b, key), s);
			mGraph.setAttribute(b, key, va, s);
		}
		commit(s, null);
	}

	/** Replaces the titles and notes of the selected elements by neutral text. */
	public void redactSelection() {
		redact(mSelection);
	}

	public void redactAll() {
		List<EID> all = new ArrayList<EID>();
		for (GraphElement e : mGraph.elements())
			all.add(e.eid());
		redact(all);
	}

	private void redact(Collection<EID> eids) {
		change("fl.redact", "Redact", eids, (e, s) -> {
			String t = (String) mGraph.getAttribute(e, TITLE);
			// Each non-whitespace character becomes x, so "Cut costs 10%" becomes "xxx xxxxx xxx"
			// and the word lengths and spacing stay visible.
			if (t != null && !t.isEmpty())
				mGraph.setAttribute(e, TITLE, t.replaceAll("\\S", "x"), s);
			// Notes are removed rather than masked.
			if (mGraph.getAttribute(e, NOTE) != null)
				mGraph.setAttribute(e, NOTE, null, s);
		});
	}

	/** Every vertex nested (at any depth) in group v. */
	private List<Vertex> descendants(Vertex v) {
		List<Vertex> result = new ArrayList<Vertex>();
		// A non-group gives an empty list; groups list children depth first, each child followed
		// by its own contents.
		if (v != null && mGraph.isGroup(v))
			for (Vertex c : mGraph.children(v)) {
				result.add(c);
				result.addAll(descendants(c));
			}
		return result;
	}

	// ---------------------------------------------------------------- clipboard

	/** Copies the selected vertices (with group contents) and the edges between them; cut also deletes them. */
	public void setCopysetFromSelection(boolean cut) {
		// The selected vertices and their nested contents; selected edges are not added by key,
		// and duplicateSubgraph copies what joins this set.
		Set<EID> set = new HashSet<EID>();
		for (Vertex v : selectedVertices()) {
			set.add(v.eid());
			for (Vertex d : descendants(v))
				set.add(d.eid());
		}
		// With no selected vertex the clipboard keeps its previous content.
		if (set.isEmpty())
			return;
		DecisionGraph clip = new DecisionGraph();
		// The clipboard holds its own graph, so later edits in this document do not change what is
		// pasted.
		clip.duplicateSubgraph(mGraph, null, mDomains, mDomains, null, null, set, null, null);
		sClipboard = clip;
		// Holds this document's live domain manager to map classes when pasting elsewhere.
		sClipboardDomains = mDomains;
		if (cut)
			deleteSelection(begin("fl.cut", "Cut"), false);
	}

	public static boolean hasCopyset() {
		return sClipboard != null;
	}

	/** Pastes the copied elements (into the hoisted group, if any) and selects them. */
	public void transferCopyset() {
		if (sClipboard == null)
			return;
		Step s = begin("fl.paste", "Paste");
		Set<EID> created = new LinkedHashSet<EID>();
		// Pasted elements go into the hoisted group when one is set, and created receives the keys
		// of the new elements.
		mGraph.duplicateSubgraph(sClipboard, null, sClipboardDomains, mDomains, null, mHoist == null ? null : mGraph.vertexForEID(mHoist), null,
				created, s);
		// Each pasted entity gets a fresh type ID; nextTypeID sees the IDs just set, so with a
		// highest ID of 4 two pasted entities get 5 and 6.
		for (EID eid : created)
			if (isEntity(eid))
				mGraph.setAttribute(elementForKey(eid), TYPE_ID, nextTypeID(), s);
		// The pasted elements become the selection.
		commit(s, created);
	}

	// ---------------------------------------------------------------- symbols

	public FLSymbolManager getSymbolManager() {
		return mSymbols;
	}

	/** Imports an image file as a custom symbol; a null file asks the user. Null if nothing was imported. */
	public Symbol importSymbol(File file, Rectangle bounds) {
		if (file == null) {
			// Without a display no file dialog can be shown, so nothing is imported.
			if (GraphicsEnvironment.isHeadless())
				return null;
			JFileChooser chooser = new JFileChooser();
			if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
				return null;
			file = chooser.getSelectedFile();
		}
		Symbol s = mSymbols.importSymbol(file, bounds);
		// Importing a symbol is not recorded for undo; the document is only marked modified and
		// redrawn.
		if (s != null)
			settingChanged(false);
		return s;
	}

	public Symbol importSymbol(File file) {
		return importSymbol(file, null);
	}

	/** Imports a symbol from a File, a path String, or an image. */
	public Symbol importSymbolFromObject(Object source, Rectangle bounds) {
		if (source instanceof String)
			source = new File((String) source);
		if (source instanceof File)
			return importSymbol((File) source, bounds);
		// A source that is neither a path, a file nor an image imports nothing and returns null.
		Symbol s = source instanceof java.awt.image.BufferedImage ? mSymbols.importImage((java.awt.image.BufferedImage) source, bounds) : null;
		if (s != null)
			settingChanged(false);
		return s;
	}

	/** Removes custom symbols; elements that used them inherit their class symbol again. */
	public void removeSymbols(Vector symbols) {
		Set<String> keys = new HashSet<String>();
		// Keys are taken before the symbols leave the manager, while keyFor can still find them.
		for (Object o : symbols)
			keys.add(mSymbols.keyFor((Symbol) o));
		// Clearing the element references is undoable; taking the symbols out of the manager
		// afterwards is not.
		change("fl.remove.symbols", "Remove Symbols", allEIDs(), (e, s) -> {
			if (keys.contains(mGraph.getAttribute(e, SYMBOL)))
				mGraph.setAttribute(e, SYMBOL, null, s);
		});
		for (Object o : symbols)
			mSymbols.remove((Symbol) o);
	}

	public boolean symbolInUse(Symbol symbol) {
		// Only the elements' own symbol attributes are checked, not the symbols of entity classes.
		String key = mSymbols.keyFor(symbol);
		for (GraphElement e : mGraph.elements())
			if (key.equals(mGraph.getAttribute(e, SYMBOL)))
				return true;
		return false;
	}

	private List<EID> allEIDs() {
		List<EID> all = new ArrayList<EID>();
		for (GraphElement e : mGraph.elements())
			all.add(e.eid());
		return all;
	}

	// ---------------------------------------------------------------- domains, classes, operators

	public DomainManager getDomainManager() {
		return mDomains;
	}

	/** The class new entities get: the one chosen in the window's class tree, else the manager's default. */
	public EntityClass getDefaultEntityClass() {
		// A document without a window uses the domain manager's default class.
		FLDocumentWindow w = myDocumentController() == null ? null : myDocumentController().myWindow();
		EntityClass ec = w == null ? null : w.getDomainClassTreeControl().getSelectedClass();
		return ec != null ? ec : mDomains.defaultEntityClass();
	}

	public EntityClass getDefaultPreviewEntityClass() {
		return mDomains.defaultEntityClass();
	}

	public VertexOperator getDefaultJunctorOperator() {
		return mGraph.defaultJunctorOperator();
	}

	public void setDefaultJunctorOperator(VertexOperator op) {
		Step s = begin("fl.change.operator", "Change Operator");
		mGraph.setDefaultJunctorOperator(op, s);
		commit(s, null);
	}

	public VertexOperator getEntityOperator() {
		return mGraph.entityOperator();
	}

	public void setEntityOperator(VertexOperator op) {
		Step s = begin("fl.change.operator", "Change Operator");
		mGraph.setEntityOperator(op, s);
		commit(s, null);
	}

	private static final String DEFAULT_DOMAINS = "defaultDomains";

	/** Stores this document's domains (without custom symbols) as those of new documents. */
	public void saveDomainsAsDefaults() {
		try {
			// The domains are serialized to an XML string and stored under the user preference
			// node; on failure the trace is printed and nothing is stored.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			StringWriter out = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(mDomains.toElement(doc)), new StreamResult(out));
			AbstractApplication.app().getUserPreferenceNode().put(DEFAULT_DOMAINS, out.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private DomainManager defaultDomains() {
		try {
			// Parsed with this document's symbol manager, which is still empty in a new document,
			// so custom symbol keys find nothing.
			String xml = AbstractApplication.app().getUserPreferenceNode().get(DEFAULT_DOMAINS, null);
			if (xml != null)
				return new DomainManager(DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new InputSource(new StringReader(xml))).getDocumentElement(), mSymbols::symbolFor);
		} catch (Exception e) {
			// no application or no usable defaults: the built-in domain
		}
		return new DomainManager();
	}

	// ---------------------------------------------------------------- project data

	public Object getProjectStartDate() {
		return mGraph.getProjectStartDate();
	}

	/** A null date erases the project data. */
	public void setProjectStartDate(FLDate date) {
		Step s = begin("fl.change.project.start", "Change Project Start");
		mGraph.setProjectStartDate(date, s);
		// Clearing the start also clears the project finish and every element's start and end
		// dates and times, all in one undoable step.
		if (date == null) {
			mGraph.setProjectEndDate(null, s);
			for (GraphElement e : mGraph.elements())
				for (String key : new String[] { "startdate", "enddate", "starttime", "endtime" })
					mGraph.setAttribute(e, key, null, s);
		}
		commit(s, null);
	}

	public void setProjectStartDate(FLDate date, FLTimeInterval time) {
		Step s = begin("fl.change.project.start", "Change Project Start");
		mGraph.setProjectStartDate(date, s);
		mGraph.setProjectStartTime(time, s);
		commit(s, null);
	}

	public Object getProjectActualStartDate() {
		return mGraph.getProjectActualStartDate();
	}

	public Object getProjectEndDate() {
		return mGraph.getProjectEndDate();
	}

	public void setProjectEndDate(FLDate date) {
		Step s = begin("fl.change.project.end", "Change Project Finish");
		mGraph.setProjectEndDate(date, s);
		commit(s, null);
	}

	public void setProjectEndDate(FLDate date, FLTimeInterval time) {
		Step s = begin("fl.change.project.end", "Change Project Finish");
		mGraph.setProjectEndDate(date, s);
		mGraph.setProjectEndTime(time, s);
		commit(s, null);
	}

	public Object getProjectActualEndDate() {
		return mGraph.getProjectActualEndDate();
	}

	public Object getProjectStartTime() {
		return mGraph.getProjectStartTime();
	}

	public Object getProjectEndTime() {
		return mGraph.getProjectEndTime();
	}

	public ScheduleBasis getScheduleBasis() {
		return mGraph.getScheduleBasis();
	}

	public void setScheduleBasis(ScheduleBasis basis) {
		Step s = begin("fl.change.schedule.basis", "Change Schedule Basis");
		// The basis is stored by its attribute name.
		mGraph.setScheduleBasis(basis.toAttributeName(), s);
		commit(s, null);
	}

	public Object getStandardWorkweek() {
		return mGraph.getWorkweek();
	}

	public void setStandardWorkweek(Workweek w) {
		Step s = begin("fl.change.calendar", "Change Calendar");
		mGraph.setWorkweek(w, s);
		commit(s, null);
	}

	/** A copy of the list (same resources), or null; a caller changes it and hands it to setResources. */
	public GenericObjectList<Resource> getResources() {
		// Null when the graph has no resource list.
		if (mGraph.getResources() == null)
			return null;
		GenericObjectList<Resource> copy = new GenericObjectList<Resource>();
		// Entries keep their resource IDs as keys; the Resource objects are shared, so changing
		// one changes the graph's copy as well.
		for (Resource r : mGraph.getResources().elements())
			copy.add(r.getResourceID(), r, null);
		return copy;
	}

	/** Replaces the resource list; idMap sends removed resource IDs to their replacements on every entity. */
	public void setResources(GenericObjectList<Resource> resources, HashMap<Integer, Integer> idMap) {
		Step s = begin("fl.change.resources", "Change Resources");
		// IDs that exist after the replacement; assignments to any other ID are dropped below.
		Set<Integer> live = new HashSet<Integer>();
		// Deleting entry by entry keeps the graph's list, so undo restores into the list in use.
		if (mGraph.getResources() != null)
			for (Resource r : mGraph.getResources().elements())
				mGraph.deleteResource(r, s);
		if (resources != null)
			for (Resource r : resources.elements()) {
				mGraph.setResource(r, s);
				live.add(r.getResourceID());
			}
		// Each entity's assignment is remapped: "2,5" with idMap {5→3} and live IDs {2, 3} becomes
		// "2,3"; an idMap value of null drops that ID.
		for (Vertex v : mGraph.entities()) {
			String ids = (String) mGraph.getAttribute(v, RESOURCE);
			if (ids == null)
				continue;
			Set<String> kept = new LinkedHashSet<String>();
			for (String id : ids.split(",")) {
				// Each entry must be a number; any other text throws NumberFormatException.
				Integer n = Integer.valueOf(id.trim());
				if (idMap != null && idMap.containsKey(n))
					n = idMap.get(n);
				if (n != null && live.contains(n))
					kept.add(n.toString());
			}
			// An assignment left empty becomes null, and the attribute is only written when it
			// actually changed.
			String now = kept.isEmpty() ? null : String.join(",", kept);
			if (!ids.equals(now))
				mGraph.setAttribute(v, RESOURCE, now, s);
		}
		commit(s, null);
	}

	/** A copy of the list (same calendars); a caller changes it and hands it to setCalendars. */
	public GenericObjectList<Workweek> getCalendars() {
		GenericObjectList<Workweek> copy = new GenericObjectList<Workweek>();
		for (Workweek w : mGraph.getCalendars().elements())
			copy.add(w.getCalendarID(), w, null);
		return copy;
	}

	/** Replaces the calendars (the standard calendar, ID 1, always stays). */
	public void setCalendars(GenericObjectList<Workweek> calendars, HashMap<Integer, Integer> idMap) {
		Step s = begin("fl.change.calendars", "Change Calendars");
		// Taken before the calendars are deleted so it can be put back below.
		Workweek standard = (Workweek) mGraph.getWorkweek();
		// Deleting entry by entry keeps the graph's list, so undo restores into the list in use.
		for (Workweek w : mGraph.getCalendars().elements())
			mGraph.deleteCalendar(w, s);
		if (calendars != null)
			for (Workweek w : calendars.elements())
				mGraph.setCalendar(w, s);
		// When the new list has no calendar with ID 1, the previous standard calendar is restored.
		if (calendars == null || calendars.get(1) == null)
			mGraph.setCalendar(standard, s);
		commit(s, null);
	}

	// ---------------------------------------------------------------- graph access, kinds, attributes, find

	public DecisionGraph graph() {
		return mGraph;
	}

	public GraphElement elementForKey(EID eid) {
		if (eid == null)
			return null;
		Vertex v = mGraph.vertexForEID(eid);
		// A vertex is looked up first and an edge only when no vertex has that key.
		return v != null ? v : mGraph.edgeForEID(eid);
	}

	private Edge edgeForKey(EID eid) {
		return eid == null ? null : mGraph.edgeForEID(eid);
	}

	private Object attr(EID eid, String key) {
		GraphElement e = elementForKey(eid);
		return e == null ? null : mGraph.getAttribute(e, key);
	}

	public boolean isEdge(EID eid) {
		return edgeForKey(eid) != null;
	}

	public boolean isEntity(EID eid) {
		Vertex v = eid == null ? null : mGraph.vertexForEID(eid);
		return v != null && mGraph.isEntity(v);
	}

	public boolean isJunctor(EID eid) {
		Vertex v = eid == null ? null : mGraph.vertexForEID(eid);
		return v != null && mGraph.isJunctor(v);
	}

	public boolean isGroup(EID eid) {
		Vertex v = eid == null ? null : mGraph.vertexForEID(eid);
		return v != null && mGraph.isGroup(v);
	}

	public Object getUserDefinedAttribute(EID eid, String key) {
		return attr(eid, key);
	}

	public Object getGraphUserDefinedAttribute(String key) {
		return mGraph.getAttribute(key);
	}

	public void setGraphUserDefinedAttribute(String key, Object value) {
		Step s = begin("fl.change.attribute", "Change Attribute");
		// Graph-level attributes are changed as an undoable step like element edits.
		mGraph.setAttribute(key, value, s);
		commit(s, null);
	}

	/** The matching elements in graph order (see {@link FLFind}). */
	public Vector find(String text, FindAttributes atts) {
		return FLFind.find(this, text, atts);
	}

	// ---------------------------------------------------------------- element queries

	/** The element's number among the annotated elements in graph order; null without a note or when numbers are hidden. */
	public Integer displayedNoteNumberForElement(EID eid) {
		// Hidden numbers give null for every element.
		if (!mNoteNumbersVisible)
			return null;
		if (mNoteNumbers == null) {
			mNoteNumbers = new HashMap<EID, Integer>();
			// Numbered in graph order among elements with a note: A with a note, B without, C with
			// a note give A 1 and C 2, while B gets null.
			for (GraphElement e : mGraph.elements())
				if (mGraph.getAttribute(e, NOTE) != null)
					mNoteNumbers.put(e.eid(), mNoteNumbers.size() + 1);
		}
		return mNoteNumbers.get(eid);
	}

	public String titleForElement(EID eid) {
		Object t = attr(eid, TITLE);
		return t == null ? "" : t.toString();
	}

	/** The element's own symbol, else its class's, else {@link Symbol#NO_SYMBOL}. */
	public Symbol inheritedSymbolForElement(EID eid) {
		Object key = attr(eid, SYMBOL);
		// An unknown key resolves to null; only entities then fall back to their class symbol, and
		// groups without their own symbol show NO_SYMBOL.
		Symbol s = key == null ? null : mSymbols.symbolFor((String) key);
		if (s == null && isEntity(eid)) {
			EntityClass ec = getEntityClass(eid);
			s = ec == null ? null : ec.getSymbol();
		}
		return s == null ? Symbol.NO_SYMBOL : s;
	}

	public int typeIDForElement(EID eid) {
		Object id = attr(eid, TYPE_ID);
		// Elements without a stored integer ID report 0.
		return id instanceof Integer ? (Integer) id : 0;
	}

	public Object getConfidence(EID eid) {
		GraphElement e = elementForKey(eid);
		return e == null ? null : mGraph.getConfidence(e);
	}

	/** Only drivers (entities without forward predecessors) take a confidence from the user. */
	public boolean canAdjustConfidence(EID eid) {
		// Confidence is only set on entities with no forward incoming edges; all other vertices
		// derive theirs.
		return isEntity(eid) && mGraph.inDegree(mGraph.vertexForEID(eid), true) == 0;
	}

	public Object getCompletion(EID eid) {
		GraphElement e = elementForKey(eid);
		// A missing element reports 0.0 completion.
		return e == null ? 0.0 : mGraph.getCompletion(e);
	}

	/** Entities with zero effort (milestones) derive their completion. */
	public boolean canAdjustCompletion(EID eid) {
		Object effort = getEffort(eid);
		// Only an effort that is an FLTimeInterval of zero seconds blocks the change; a null
		// effort or any other value leaves the entity adjustable.
		return isEntity(eid) && !(effort instanceof FLTimeInterval && ((FLTimeInterval) effort).toSeconds() == 0);
	}

	public Object getStartDate(EID eid) {
		return attr(eid, "startdate");
	}

	public Object getStartTime(EID eid) {
		return attr(eid, "starttime");
	}

	public Object getPreferStartDate(EID eid) {
		return attr(eid, "preferstartdate");
	}

	public Object getEndDate(EID eid) {
		return attr(eid, "enddate");
	}

	public Object getEndTime(EID eid) {
		return attr(eid, "endtime");
	}

	public Object getPreferEndDate(EID eid) {
		return attr(eid, "preferenddate");
	}

	public boolean getPreferDateError(EID eid) {
		GraphElement e = elementForKey(eid);
		return e != null && mGraph.getPreferDateError(e);
	}

	public Object getEffort(EID eid) {
		GraphElement e = elementForKey(eid);
		return e == null ? null : mGraph.getEffort(e);
	}

	public Object getDuration(EID eid) {
		GraphElement e = elementForKey(eid);
		return e == null ? null : mGraph.getActualDuration(e);
	}

	public Resource[] getResources(EID eid) {
		Object ids = attr(eid, RESOURCE);
		// Null unless the element has a stored ID list and the graph has a resource list.
		GenericObjectList<Resource> all = mGraph.getResources();
		if (!(ids instanceof String) || all == null)
			return null;
		List<Resource> result = new ArrayList<Resource>();
		for (String id : ((String) ids).split(",")) {
			// IDs not found in the list are skipped; a non-numeric entry throws
			// NumberFormatException.
			Resource r = all.get(Integer.parseInt(id.trim()));
			if (r != null)
				result.add(r);
		}
		return result.toArray(new Resource[0]);
	}

	/** Every assigned resource works on the entity full time. */
	public double getResourceUnits(EID eid, int resourceID) {
		return 1.0;
	}

	public Object getUtilization(EID eid) {
		GraphElement e = elementForKey(eid);
		return e == null ? null : mGraph.getUtilization(e);
	}

	public Object getResourceAssignment(EID eid) {
		GraphElement e = elementForKey(eid);
		return e == null ? null : mGraph.getResourceAssignment(e);
	}

	public EntityClass getEntityClass(EID eid) {
		return isEntity(eid) ? mGraph.getEntityClass(mGraph.vertexForEID(eid)) : null;
	}

	/** The group's own colour; null for the default. */
	public ColorRGB colorForElement(EID eid) {
		Object rgb = attr(eid, COLOR);
		// The stored int is read with its alpha channel, matching the ARGB value
		// setCollectionGroupsColor writes.
		return rgb instanceof Integer ? new ColorRGB(new Color((Integer) rgb, true)) : null;
	}

	/** The group that contains the element; null at top level. */
	public Vertex groupForKey(EID eid) {
		Vertex v = eid == null ? null : mGraph.vertexForEID(eid);
		return v == null ? null : mGraph.parent(v);
	}

	/** 0 for no group, 1 for a top-level group, one more per enclosing group. */
	public int groupNestingLevel(Vertex group) {
		int level = 0;
		// Counts the group and each ancestor: a top-level group gives 1, a group inside it 2, and
		// null gives 0.
		for (Vertex v = group; v != null; v = mGraph.parent(v))
			level++;
		return level;
	}

	public boolean isCollapsed(EID eid) {
		return Boolean.TRUE.equals(attr(eid, COLLAPSED));
	}

	/** True when the element lies inside a collapsed group (an edge: when either end does). */
	public boolean isHidden(EID eid) {
		GraphElement e = elementForKey(eid);
		// An edge is hidden when either of its ends is hidden.
		if (e instanceof Edge)
			return isHidden(mGraph.source((Edge) e).eid()) || isHidden(mGraph.target((Edge) e).eid());
		// Only ancestors count, so a collapsed group is not hidden by its own collapse.
		for (Vertex v = e == null ? null : mGraph.parent((Vertex) e); v != null; v = mGraph.parent(v))
			if (Boolean.TRUE.equals(mGraph.getAttribute(v, COLLAPSED)))
				return true;
		return false;
	}

	public boolean inGestureTableMode() {
		return false;
	}

	// ---------------------------------------------------------------- overlays (tentative spinner edits)

	public void beginOverlay(EID eid, String undoName) throws OverlayException {
		// A new overlay rolls back one that was never committed.
		if (mOverlay != null)
			rollbackOverlay();
		// Built now so its mBefore holds the selection at the start of the tentative edit.
		mOverlay = new Step(undoName);
	}

	public void setConfidenceOverlay(EID eid, FuzzyBoolean confidence) throws OverlayException {
		overlaySet(eid, "confidence", confidence);
	}

	public void setCompletionOverlay(EID eid, double completion) throws OverlayException {
		overlaySet(eid, "completion", completion);
	}

	private void overlaySet(EID eid, String key, Object value) {
		GraphElement e = elementForKey(eid);
		if (mOverlay == null || e == null)
			return;
		// The value goes into the overlay, and operate routes the graph's derived values into the
		// same overlay unless operating is held back.
		mGraph.setAttribute(e, key, value, mOverlay);
		operate();
		refresh();
	}

	public void rollbackOverlay() throws OverlayException {
		if (mOverlay == null)
			return;
		// The overlay is cleared first so that the operate below no longer writes into it and
		// instead appends to the last recorded step.
		Step s = mOverlay;
		mOverlay = null;
		s.end();
		// An empty overlay has nothing to undo.
		if (!s.isEmpty())
			s.undo();
		operate();
		refresh();
	}

	/** Records the overlay's changes as one undo step, then runs postOp. */
	public void commitOverlay(Runnable postOp) throws OverlayException {
		if (mOverlay != null) {
			Step s = mOverlay;
			mOverlay = null;
			// commit records the overlay as one step, or only redraws when it holds no edits;
			// postOp runs even without an open overlay.
			commit(s, null);
		}
		if (postOp != null)
			postOp.run();
	}

	// ---------------------------------------------------------------- chart / canvas mode

	public String getCanvasMode() {
		return mCanvasMode;
	}

	/** Switches between the graph and the chart view; FLDocumentController.setCanvasMode swaps the window's view. */
	public void setCanvasMode(String mode) {
		// Any value other than CHART_MODE, including null, selects the graph view.
		mCanvasMode = CHART_MODE.equals(mode) ? CHART_MODE : GRAPH_MODE;
		settingChanged(false);
	}

	public GraphComponent getGraphComponent() {
		// Created on first request and kept for the document's life; refresh only notifies views
		// that exist.
		if (mGraphComponent == null)
			mGraphComponent = new GraphComponent(this);
		return mGraphComponent;
	}

	public ChartComponent getChartComponent() {
		if (mChartComponent == null)
			mChartComponent = new ChartComponent(this);
		return mChartComponent;
	}

	public CanvasComponent getCanvasComponent() {
		return CHART_MODE.equals(mCanvasMode) ? getChartComponent() : getGraphComponent();
	}

	// ---------------------------------------------------------------- XML

	private static Element child(Element e, String tag) {
		// Searches direct children only and returns the first with that tag.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && tag.equals(((Element) n).getTagName()))
				return (Element) n;
		return null;
	}

	private static String font(GraphFontSpec f) {
		// A font becomes "family|style|size", for example "SansSerif|0|12"; null gives an empty
		// string.
		return f == null ? "" : f.family + "|" + f.style + "|" + f.size;
	}

	private static GraphFontSpec font(String s) {
		String[] p = s.split("\\|");
		// Anything that does not split into three parts, such as the empty string written for null
		// or a family containing "|", reads back as null; a non-numeric style or size throws.
		return p.length == 3 ? new GraphFontSpec(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2])) : null;
	}

	/** The document as XML: its settings, header and footer, label data, domains, symbols and the decision graph. */
	public Element toElement(Document doc) {
		// Children are written in this order: settings, label data, domains, symbols and the
		// graph; the constructor finds them by tag.
		Element root = doc.createElement(TAG);
		Element s = doc.createElement("settings");
		// Booleans and numbers are written as text; a null compactness is written as an empty
		// string.
		String[][] values = { { "title", mTitle }, { "author", mAuthor }, { "comments", mComments }, { "keywords", mKeywords },
				{ "edgeWeightsVisible", "" + mEdgeWeightsVisible }, { "confidenceVisible", "" + mConfidenceVisible },
				{ "noteNumbersVisible", "" + mNoteNumbersVisible }, { "edgeAnnotationVisible", "" + mEdgeAnnotationVisible },
				{ "entityIDVisible", "" + mEntityIDVisible }, { "addEntityAsSuccessor", "" + mAddAsSuccessor },
				{ "projectManagementVisible", "" + mProjectVisible }, { "layoutIncrementally", "" + mLayoutIncrementally },
				{ "browseAnnotations", "" + mBrowseAnnotations }, { "printSelectionHalo", "" + mPrintHalo },
				{ "orientation", mOrientation.name() }, { "bias", mBias.name() },
				{ "compactness", graphCompactness == null ? "" : "" + graphCompactness }, { "zoom", "" + mZoom },
				{ "chartZoom", "" + mChartZoom }, { "titleWidth", "" + mTitleWidth }, { "canvasMode", mCanvasMode },
				{ "titleFont", font(mTitleFont) }, { "classFont", font(mClassFont) }, { "groupFont", font(mGroupFont) },
				{ "noteFont", font(mNoteFont) } };
		for (String[] v : values)
			s.setAttribute(v[0], v[1]);
		// Header and footer slots 0 to 2 are written as header0 to header2 and footer0 to footer2.
		for (int i = 0; i < 3; i++) {
			s.setAttribute("header" + i, mHeader[i]);
			s.setAttribute("footer" + i, mFooter[i]);
		}
		root.appendChild(s);
		Element labels = doc.createElement("udaLabels");
		for (Map.Entry<String, Integer> e : mUDALabels.entrySet()) {
			Element l = doc.createElement("label");
			l.setAttribute("name", e.getKey());
			l.setAttribute("kinds", e.getValue().toString());
			labels.appendChild(l);
		}
		root.appendChild(labels);
		root.appendChild(mDomains.toElement(doc));
		root.appendChild(mSymbols.toElement(doc));
		root.appendChild(mGraph.toElement(doc, true));
		return root;
	}

	private void readSettings(Element root) {
		Element s = child(root, "settings");
		// Without a settings element the field defaults stay and the label data is not read
		// either.
		if (s == null)
			return;
		// getAttribute gives "" for a missing attribute, so missing booleans read false, while
		// missing orientation, bias or numbers make valueOf or parseDouble throw and the
		// constructor fails.
		mTitle = s.getAttribute("title");
		mAuthor = s.getAttribute("author");
		mComments = s.getAttribute("comments");
		mKeywords = s.getAttribute("keywords");
		mEdgeWeightsVisible = Boolean.parseBoolean(s.getAttribute("edgeWeightsVisible"));
		mConfidenceVisible = Boolean.parseBoolean(s.getAttribute("confidenceVisible"));
		mNoteNumbersVisible = Boolean.parseBoolean(s.getAttribute("noteNumbersVisible"));
		mEdgeAnnotationVisible = Boolean.parseBoolean(s.getAttribute("edgeAnnotationVisible"));
		mEntityIDVisible = Boolean.parseBoolean(s.getAttribute("entityIDVisible"));
		mAddAsSuccessor = Boolean.parseBoolean(s.getAttribute("addEntityAsSuccessor"));
		mProjectVisible = Boolean.parseBoolean(s.getAttribute("projectManagementVisible"));
		mLayoutIncrementally = Boolean.parseBoolean(s.getAttribute("layoutIncrementally"));
		mBrowseAnnotations = Boolean.parseBoolean(s.getAttribute("browseAnnotations"));
		mPrintHalo = Boolean.parseBoolean(s.getAttribute("printSelectionHalo"));
		mOrientation = LayoutEngine.Orientation.valueOf(s.getAttribute("orientation"));
		mBias = LayoutEngine.Bias.valueOf(s.getAttribute("bias"));
		String c = s.getAttribute("compactness");
		graphCompactness = c.isEmpty() ? null : Double.valueOf(c);
		mZoom = Double.parseDouble(s.getAttribute("zoom"));
		mChartZoom = Double.parseDouble(s.getAttribute("chartZoom"));
		mTitleWidth = Double.parseDouble(s.getAttribute("titleWidth"));
		// The saved mode is stored as read, not mapped to one of the two constants as
		// setCanvasMode does.
		mCanvasMode = s.getAttribute("canvasMode");
		mTitleFont = font(s.getAttribute("titleFont"));
		mClassFont = font(s.getAttribute("classFont"));
		mGroupFont = font(s.getAttribute("groupFont"));
		mNoteFont = font(s.getAttribute("noteFont"));
		for (int i = 0; i < 3; i++) {
			mHeader[i] = s.getAttribute("header" + i);
			mFooter[i] = s.getAttribute("footer" + i);
		}
		Element labels = child(root, "udaLabels");
		if (labels != null) {
			// getElementsByTagName finds label elements at any depth under udaLabels.
			NodeList l = labels.getElementsByTagName("label");
			for (int i = 0; i < l.getLength(); i++) {
				Element e = (Element) l.item(i);
				// Labels add to the existing map, so a name given twice keeps its last kinds; a
				// non-numeric kinds value throws.
				mUDALabels.put(e.getAttribute("name"), Integer.valueOf(e.getAttribute("kinds")));
			}
		}
	}
}
