/*
 * Gives Python scripts access to one open application document: each wrapper forwards script calls
 * to the FLDocument it holds and turns results into Python lists, tuples and dictionaries of
 * element wrappers. getDocument keeps at most one wrapper per document in a static registry. On
 * first access it opens an undo-coalescing span and locks the display; wrapAll later calls wrap on
 * every registered wrapper to close those spans, unlock the displays and empty the registry. The
 * selection, all-elements and domain lists are built lazily and cached; many editing methods set
 * the selection and element caches back to null so the next read rebuilds them. Most editing
 * methods throw once closeDocument has marked the wrapper closed.
 */
package com.lannetia.app.scripting;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.GenericObjectList;
import com.lorrerel.StringUtils;
import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.geom.Delta2;
import com.lorrerel.geom.Delta2i;
import com.lorrerel.geom.Point2;
import com.lorrerel.geom.Rect2;
import com.lorrerel.geom.Rect2i;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.Vertex;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.graphics.AWT;
import com.lorrerel.graphics.ColorRGB;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.symbol.SymbolGenerator;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLDocumentController;
import com.lannetia.app.FLDocumentWindow;
import com.lannetia.app.FLFind;
import com.lannetia.app.FLRes;
import com.lannetia.app.UnknownAttributeException;
import com.lannetia.app.export.DiagramXSLExporter;
import com.lannetia.app.export.ExtendedXMLExportSettings;
import com.lannetia.app.export.ImageExportAttributes;
import com.lannetia.app.export.MSProjectExportAttributes;
import com.lannetia.app.export.OPMLExportAttributes;
import com.lannetia.app.importing.CSVImportAttributes;
import com.lannetia.app.importing.DiagramImportAttributes;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Workweek;
import com.lannetia.app.scripting.domain.EntityClass;
import com.lannetia.app.scripting.graph.Edge;
import com.lannetia.app.scripting.graph.Entity;
import com.lannetia.app.scripting.graph.GraphElem;
import com.lannetia.app.scripting.graph.Group;
import com.lannetia.app.scripting.graph.Junctor;
import com.lannetia.app.scripting.graph.VertexElem;
import com.lannetia.app.scripting.graph.VertexOperator;
import com.lannetia.app.scripting.symbol.Symbol;
import com.lannetia.app.scripting.user.Color;
import com.lannetia.app.scripting.user.Date;
import com.lannetia.app.scripting.user.FontSpec;
import com.lannetia.app.scripting.user.GraphOperator;
import com.lannetia.app.scripting.user.Resource;
import com.lannetia.decisiongraph.DecisionGraph;
import com.lannetia.display.AnnotationShape;
import com.lannetia.display.ChartComponent;
import com.lannetia.display.EntityEdgeCapShape;
import com.lannetia.display.EntityShape;
import com.lannetia.display.GraphFontSpec;
import com.lannetia.display.GroupShape;
import com.lannetia.display.JunctorShape;
import com.lannetia.display.NoteIcon;
import com.lannetia.logicgraph.LogicGraph;
import com.lannetia.logicgraph.entityclass.Domain;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.python.core.PyDictionary;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyTuple;

/**
 * Scripting interface to an open document.  Only Documents which are opened elsewhere in the
 * application can be accessed, through getDocument().
 */
public class Document {
    /**
     * The wrapped application document. getDocument and equals compare it by identity, not by
     * value.
     */
    private FLDocument document;
    /**
     * Name for the undo step now being coalesced. beginCoalesceUndo keeps only the first non-null
     * name given, and endCoalesceUndo, wrap and closeDocument reset it to null. While it is null,
     * the step is named with the localized resource string under "fl.script".
     */
    private String undoName;
    /**
     * Cached Python list of wrappers for the selected elements, built by getSelection. Null means
     * the cache is stale and must be rebuilt from the document.
     */
    private PyList selection;
    /**
     * Cached Python list of wrappers for every graph element, built by getAll. Add, delete, paste,
     * import and undo/redo operations set it back to null.
     */
    private PyList all;
    /**
     * Cached Python list of domain wrappers, built on the first call to getDomains.
     */
    private PyList domains;
    /**
     * Becomes true only when closeDocument succeeds. After that, getDocument returns null for this
     * document, the guarded methods throw, and wrap takes the window-closing path.
     */
    private boolean closed;
    /**
     * True when this wrapper was created while the registry already held another wrapper. For
     * example, the first getDocument call in an empty registry leaves it false, and a second
     * document accessed afterwards gets true. wrap passes the value to unlockDisplay.
     */
    private boolean newOrOpened;
    /**
     * Parameter dictionary returned as-is by getImportExportParams.
     */
    private PyDictionary importExportParams;
    /**
     * Registry of wrappers handed out since the last wrapAll. It is static, so all documents share
     * it. getDocument scans it linearly and compares by wrapped document identity.
     */
    private static HashSet<Document> knownDocuments = new HashSet<Document>();
    /**
     * Short date format, created on the first formatDate call and reused afterwards.
     */
    private DateFormat _canvasDateFormat;
    /**
     * Named font specs, filled on the first findStaticFont call.
     */
    private HashMap<String, FontSpec> fontSpecMap = null;

    /**
     * Returns the one wrapper for arg. If the document already has a wrapper, that wrapper comes
     * back, or null if a script has closed it. Otherwise a new wrapper is registered, an
     * undo-coalescing span is opened, and the display is locked. wrap or closeDocument later
     * undoes both.
     */
    public static Document getDocument(FLDocument arg) {
        for (Document doc : knownDocuments) {
            // A closed wrapper stays in the registry until wrapAll. Returning null here stops
            // scripts from reaching a document they closed.
            if (doc.document == arg) {return doc.closed ? null : doc;}
        }

        Document result = new Document(arg);
        // If this is not the first wrapper since the last wrapAll, the flag later given to
        // unlockDisplay is set.
        if (knownDocuments.size() > 0) {
            result.newOrOpened = true;
        }
        knownDocuments.add(result);
        // The name is null here, so the first named beginCoalesceUndo call a script makes later
        // names the whole step.
        result.beginCoalesceUndo(null);    //  balanced in wrap()
        arg.lockDisplay();              //  balanced in wrap()
        return result;
    }

    /**
     * Ends every registered wrapper, then forgets all of them. After this, getDocument creates
     * fresh wrappers, each with a new undo span and display lock.
     */
    public static void wrapAll() {
        for (Document doc : knownDocuments) {
            doc.wrap();
        }
        // The set is cleared after the loop, not inside it; removing entries while iterating a
        // HashSet would throw ConcurrentModificationException.
        knownDocuments.clear();
    }

    /**
     * Private constructor: getDocument is the only way to create a wrapper, which keeps one
     * wrapper per document in the registry.
     */
    private Document(FLDocument arg) {
        document = arg;
    }

    /**
     * Ends this wrapper's session. A document the script closed only needs its window closed. Any
     * other document has its undo span closed and its display unlocked, balancing the work done in
     * getDocument.
     */
    void wrap() {
        if (closed) {
            //  document was closed by the script: finish closing its window on the event thread
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Document observers are removed before the window closes.
                    document.removeObservers();
                    FLDocumentController controller = document.myDocumentController();
                    // The controller and window can each be null. In that case only the observers
                    // are removed and no window is closed.
                    if (controller != null) {
                        FLDocumentWindow window = controller.myWindow();
                        if (window != null) {
                            window.performClose(false);
                        }
                    }
                }
            });
        } else {
            // If the script never named the step, the localized default name is used.
            document.endCoalesceUndo(undoName != null ? undoName : FLRes.r.get("fl.script"));    //  corresponds with beginCoalesceUndo() in getDocument()
            undoName = null;
            // Passes the flag recorded when the wrapper was created.
            document.unlockDisplay(newOrOpened);     //  corresponds with lockDisplay() in getDocument()
        }
    }

    /**
     * Package-level access to the wrapped document for other scripting classes.
     */
    FLDocument myDocument() {return document;}

    /**
     * Two wrappers are equal exactly when they wrap the same document instance.
     */
    public boolean equals(Object obj) {
        return (obj instanceof Document) && (document == ((Document)obj).document);
    }

    // Document commands

    public void beginCoalesceUndo(String uName) {
        // Each call opens another coalescing level on the document, and only the first non-null
        // name is kept. For example, beginCoalesceUndo("Move") followed by
        // beginCoalesceUndo("Rename") leaves the step named "Move".
        document.beginCoalesceUndo();
        if (undoName == null) {
            undoName = uName;
        }
    }

    /**
     * Closes the current undo step under the kept name (or the localized default) and then reopens
     * coalescing. This makes the script's edits so far one finished step while keeping the span
     * that wrap or closeDocument will close later.
     */
    public void endCoalesceUndo() {
        document.endCoalesceUndo(undoName != null ? undoName : FLRes.r.get("fl.script"));
        undoName = null;
        // Reopening keeps the begin/end calls balanced for the closing endCoalesceUndo in wrap or
        // closeDocument.
        document.beginCoalesceUndo();
    }

    /**
     * Sets one built-in attribute on a list of elements. The element wrappers become a set of
     * element IDs, and attrName picks the matching document setter. Each branch casts newValue to
     * the type it expects, so a value of the wrong type fails with ClassCastException. Names not
     * listed below throw UnknownAttributeException.
     */
    public void modifyAttribute(
            PyList objs,
            String attrName,
            Object newValue)
        throws UnknownAttributeException, ScriptingException {
        // A null list or name is rejected before anything changes.
        if (objs == null || attrName == null) {throw new ScriptingException("invalid parameters");}

        // Every entry must be a GraphElem. Its element ID goes into a set, so duplicate entries
        // collapse into one.
        HashSet col = new HashSet();
        for (ListIterator ix = objs.listIterator(); ix.hasNext();) {col.add(((GraphElem)ix.next()).getEIDObj());}

        if (attrName.equals("weight")) {
            // Any numeric value is accepted: an Integer 3 becomes the weight 3.0.
            document.setCollectionEdgeWeight(col, true, ((Number)newValue).doubleValue());
        } else if (attrName.equals("weightVisible")) {
            document.setCollectionEdgeWeightVisible(col, true, (Boolean)newValue);
        } else if (attrName.equals("annotationVisible")) {
            document.setCollectionEdgeAnnotationVisible(col, true, (Boolean)newValue);
        } else if (attrName.equals("operator")) {
            // The scripting operator wrapper is unwrapped to the document's operator value.
            document.setCollectionJunctorOperator(col, true, ((VertexOperator)newValue).getOperator_());
        } else if (attrName.equals("entityClass")) {
            // The entity class is matched by UUID among this document's domains, so a class taken
            // from another document is looked up again here.
            document.setCollectionEntityClass(col, true, document.getDomainManager().entityClassForUUID(((EntityClass)newValue).getUUID()));
        } else if (attrName.equals("symbol")) {
            com.lannetia.app.scripting.symbol.Symbol newSym = (com.lannetia.app.scripting.symbol.Symbol)newValue;
            // A null symbol means "inherit", so INHERIT_SYMBOL is the default. Any other symbol is
            // rebuilt through this document's symbol manager from its generator and ID.
            com.lorrerel.symbol.Symbol lorrerelSym = com.lorrerel.symbol.Symbol.INHERIT_SYMBOL;
            if (newSym != null) {
                lorrerelSym = document.getSymbolManager().createSymbol(newSym.getSymbolGenerator(), newSym.getSymbolID());
            }
            document.setCollectionElementsSymbol(col, true, lorrerelSym);
        } else if (attrName.equals("color")) {
            // The three colour components of the scripting Color are copied into a ColorRGB.
            document.setCollectionGroupsColor(col, true, new ColorRGB(((Color)newValue).getr(), ((Color)newValue).getg(), ((Color)newValue).getb()));
        } else if (attrName.equals("confidence")) {
            // The raw value is converted by FuzzyBoolean.getInstance.
            document.setCollectionDriversConfidence(col, true, FuzzyBoolean.getInstance(newValue));
        } else if (attrName.equals("completion")) {
            document.setCollectionCompletion(col, true, ((Number)newValue).doubleValue());
        } else if (attrName.equals("collapsed")) {
            // "collapsed" and "deepCollapsed" call the same setter and differ only in the last
            // argument, false here and true for deepCollapsed.
            document.setCollectionGroupsCollapsed(col, true, (Boolean)newValue, false);
            selection = null;   // selection may have changed
        } else if (attrName.equals("deepCollapsed")) {
            document.setCollectionGroupsCollapsed(col, true, (Boolean)newValue, true);
            selection = null;   // selection may have changed
        } else if (attrName.equals("parent")) {
            // A null value passes a null parent ID. Otherwise the new parent's element ID is used.
            document.setCollectionParent(col, (newValue != null ? ((GraphElem)newValue).getEIDObj() : null), true, true);
        } else if (attrName.equals("startDate")) {
            // A null value sends a fresh FLDate as the date and null as the user-set date. A
            // non-null value is sent as both.
            FLDate dt = (newValue != null) ? (FLDate)newValue : new FLDate();
            FLDate userSetDt = (newValue != null) ? (FLDate)newValue : null;
            document.setCollectionDate(col, true, dt, userSetDt, false);
        } else if (attrName.equals("finishDate") || 
                   attrName.equals("endDate")) {
            // "finishDate" and "endDate" are synonyms. They share the start-date logic but pass
            // true as the last argument.
            FLDate dt = (newValue != null) ? (FLDate)newValue : new FLDate();
            FLDate userSetDt = (newValue != null) ? (FLDate)newValue : null;
            document.setCollectionDate(col, true, dt, userSetDt, true);
        } else if (attrName.equals("effort")) {
            document.setCollectionEffort(col, true, ((Number)newValue).doubleValue());
        } else if (attrName.equals("resource")) {
            // The resource IDs stay null unless newValue is a non-empty Python list. So an empty
            // list, None or any non-list value all end up passing null.
            int[] resourceIDs = null;
            if (newValue instanceof PyList) {
               Vector resources = new Vector();
               for (ListIterator ix = ((PyList)newValue).listIterator(); ix.hasNext();) {
                    Object obj = ix.next();
                    // Stops at the first entry that is not a Resource. No resources have been
                    // applied at that point.
                    if (!(obj instanceof Resource)) {
                        throw new ScriptingException("List element not a Resource");
                    }
                    resources.add(new Integer(((Resource)obj).getResourceID()));
                }
                // The collected IDs are copied into an int array in list order. For example,
                // resources with IDs 4 and 7 give {4, 7}.
                if (resources.size() > 0) {
                    resourceIDs = new int[resources.size()];
                    for (int ix = 0; ix < resources.size(); ix++) {
                        resourceIDs[ix] = ((Integer)resources.elementAt(ix)).intValue();
                    }
                }
            }
            document.setCollectionResource(col, true, resourceIDs);
        } else {
            // Attribute names are matched exactly, including case.
            throw new UnknownAttributeException(attrName);
        }
    }

    /**
     * Sets a user-defined attribute on every listed element. The value is passed on unconverted.
     */
    public void modifyUserAttribute(
            PyList objs,
            String attrName,
            Object newValue)
        throws UnknownAttributeException, ScriptingException {
        if (objs == null || attrName == null) {throw new ScriptingException("invalid parameters");}

        HashSet col = new HashSet();

        for (ListIterator ix = objs.listIterator(); ix.hasNext();) {col.add(((GraphElem)ix.next()).getEIDObj());}

        // The name gets the "user." prefix, so "cost" is stored as "user.cost".
        document.setCollectionUserDefinedAttribute(col, "user." + attrName, newValue);
    }

    /**
     * The title, author, comments and keywords accessors below pass straight through to the
     * document's metadata.
     */
    public String getTitle() {
        return document.getTitle();
    }

    public void setTitle(String arg) {
        document.setTitle(arg);
    }

    public String getAuthor() {
        return document.getAuthor();
    }

    public void setAuthor(String arg) {
        document.setAuthor(arg);
    }

    public String getComments() {
        return document.getComments();
    }

    public void setComments(String arg) {
        document.setComments(arg);
    }

    public String getKeywords() {
        return document.getKeywords();
    }

    public void setKeywords(String arg) {
        document.setKeywords(arg);
    }

    /**
     * The display-flag accessors below read and write document settings with no caching in this
     * wrapper.
     */
    public boolean getEdgeWeightsVisible() {
        return document.isEdgeWeightsVisible();
    }

    public void setEdgeWeightsVisible(boolean arg) {
        document.setEdgeWeightsVisible(arg);
    }

    public boolean getConfidenceVisible() {
        return document.isConfidenceVisible();
    }

    public void setConfidenceVisible(boolean arg) {
        document.setConfidenceVisible(arg);
    }

    public void resetConfidence() {
        document.resetConfidence();
    }

    /**
     * The script-facing "annotation" names map onto the document's "note" methods.
     */
    public boolean getAnnotationNumbersVisible() {
        return document.isNoteNumbersVisible();
    }

    public void setAnnotationNumbersVisible(boolean arg) {
        document.setNoteNumbersVisible(arg);
    }

    public boolean getEdgeAnnotationsVisible() {
        return document.isEdgeAnnotationVisible();
    }

    public void setEdgeAnnotationsVisible(boolean arg) {
        document.setEdgeAnnotationVisible(arg);
    }

    public boolean getEntityIDVisible() {
        return document.isEntityIDVisible();
    }

    public void setEntityIDVisible(boolean arg) {
        document.setEntityIDVisible(arg);
    }

    public boolean getAddEntityAsSuccessor() {
        return document.isAddEntityAsSuccessor();
    }

    public void setAddEntityAsSuccessor(boolean arg) {
        document.setAddEntityAsSuccessor(arg);
    }

    public boolean getProjectManagementVisible() {
        return document.isProjectManagementVisible();
    }

    public void setProjectManagementVisible(boolean arg) {
        document.setProjectManagementVisible(arg);
    }

    public boolean getLayoutIncrementally() {
        return document.isLayoutIncrementally();
    }

    public void setLayoutIncrementally(boolean arg) {
        document.setLayoutIncrementally(arg);
    }

    /**
     * "Browse annotations" maps onto the document's annotations-to-browse setting.
     */
    public boolean getBrowseAnnotations() {
        return document.isAnnotationsSetToBrowse();
    }

    public void setBrowseAnnotations(boolean arg) {
        document.setAnnotationsToBrowse(arg);
    }

    public boolean getPrintShowSelectionHalo() {
        return document.getPrintShowSelectionHalo();
    }

    public void setPrintShowSelectionHalo(boolean arg) {
        document.setPrintShowSelectionHalo(arg);
    }

    /**
     * Formats date in the default FORMAT locale's short style. date must not be null.
     */
    public String formatDate(FLDate date) {
        // The format is created once and cached for the life of the wrapper, so a later change of
        // default locale does not affect it.
        if (_canvasDateFormat == null) {
            _canvasDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault(Locale.Category.FORMAT));
        }
        return _canvasDateFormat.format(date.date());
    }

    public FLDate getStartDate() {
        // Each non-null project date is returned as a new scripting Date built from it. Null means
        // the project has no date set.
        FLDate d = (FLDate)document.getProjectStartDate();
        return (d != null) ? new Date(d) : null;
    }

    public void setStartDate(FLDate startDate) {
        document.setProjectStartDate(startDate);
    }

    public FLDate getActualStartDate() {
        FLDate d = (FLDate)document.getProjectActualStartDate();
        return (d != null) ? new Date(d) : null;
    }

    public FLDate getFinishDate() {
        FLDate d = (FLDate)document.getProjectEndDate();
        return (d != null) ? new Date(d) : null;
    }

    /** Same as getFinishDate(). */
    public FLDate getEndDate() {
        return getFinishDate();
    }

    public void setFinishDate(FLDate finishDate) {
        document.setProjectEndDate(finishDate);
    }

    public FLDate getActualFinishDate() {
        FLDate d = (FLDate)document.getProjectActualEndDate();
        return (d != null) ? new Date(d) : null;
    }

    /**
     * Returns the project start time as a double, or 0.0 when no start time is set.
     */
    public double getStartTime() {
        FLTimeInterval t = (FLTimeInterval)document.getProjectStartTime();
        return (t != null) ? t.toDouble() : 0.0;
    }

    /**
     * Writes the current start date back with a null second argument, keeping the date itself.
     */
    public void resetStartTime() {
        FLDate d = (FLDate)document.getProjectStartDate();
        document.setProjectStartDate(d, null);
    }

    /**
     * If no end time is set, the standard workweek's hours per day is used, or 8.0 when there is
     * no workweek. For example, a workweek of 7.5 hours per day and no end time gives 7.5.
     */
    public double getFinishTime() {
        FLTimeInterval t = (FLTimeInterval)document.getProjectEndTime();
        if (t != null) {
            return t.toDouble();
        } else {
            Workweek s = (Workweek)document.getStandardWorkweek();
            return (s != null) ? s.getHoursPerDay() : 8.0;
        }
    }

    /**
     * Writes the current end date back with a null second argument, keeping the date itself.
     */
    public void resetFinishTime() {
        FLDate d = (FLDate)document.getProjectEndDate();
        document.setProjectEndDate(d, null);
    }

    public ScheduleBasis getScheduleBasis() {
        return document.getScheduleBasis();
    }

    public void setScheduleBasis(ScheduleBasis s) {
        document.setScheduleBasis(s);
    }

    /**
     * Alias of getStandardCalendar.
     */
    public com.lannetia.app.scripting.user.Workweek getWorkweek() {
        return getStandardCalendar();
    }

    public void setWorkweek(com.lannetia.app.scripting.user.Workweek arg) {
        // The scripting Workweek is passed straight to the document's setter.
        document.setStandardWorkweek(arg);
    }

    public com.lannetia.app.scripting.user.Workweek getStandardCalendar() {
        // Returns null when the document has no standard workweek. Otherwise it returns a new
        // scripting wrapper built from it.
        Workweek s = (Workweek)document.getStandardWorkweek();
        return (s != null) ? new com.lannetia.app.scripting.user.Workweek(s) : null;
    }

    public void setStandardCalendar(com.lannetia.app.scripting.user.Workweek arg) {
        document.setStandardWorkweek(arg);
    }

    /**
     * The header and footer arrays hold three slots: 0 left, 1 middle, 2 right. Each accessor
     * below reads or writes one slot.
     */
    public String getLeftHeader() {
        return document.getHeader()[0];
    }

    public void setLeftHeader(String header) {
        document.setHeader(0, header);
    }

    public String getMiddleHeader() {
        return document.getHeader()[1];
    }

    public void setMiddleHeader(String header) {
        document.setHeader(1, header);
    }

    public String getRightHeader() {
        return document.getHeader()[2];
    }

    public void setRightHeader(String header) {
        document.setHeader(2, header);
    }

    public String getLeftFooter() {
        return document.getFooter()[0];
    }

    public void setLeftFooter(String footer) {
        document.setFooter(0, footer);
    }

    public String getMiddleFooter() {
        return document.getFooter()[1];
    }

    public void setMiddleFooter(String footer) {
        document.setFooter(1, footer);
    }

    public String getRightFooter() {
        return document.getFooter()[2];
    }

    public void setRightFooter(String footer) {
        document.setFooter(2, footer);
    }

    /**
     * Orientation and bias are the layout engine's enum values and pass through unchanged.
     */
    public LayoutEngine.Orientation getOrientation() {
        return document.getOrientation();
    }

    public void setOrientation(LayoutEngine.Orientation orientation) {
        document.setOrientation(orientation);
    }

    public LayoutEngine.Bias getBias() {
        return document.getBias();
    }

    public void setBias(LayoutEngine.Bias bias) {
        document.setBias(bias);
    }

    /**
     * Each call returns a new EntityClass wrapper around the document's default class.
     */
    public EntityClass getDefaultEntityClass() {
        return new EntityClass(document, document.getDefaultEntityClass());
    }

    public EntityClass getSelectedEntityClass() {
        // Reads the class selected in this document window's domain class tree. The document must
        // therefore have a controller and window.
        com.lannetia.logicgraph.entityclass.EntityClass sel =
                document.myDocumentController().myWindow().getDomainClassTreeControl().getSelectedClass();
        // If nothing is selected in the tree, the default entity class is returned instead.
        if (sel == null) {
            sel = document.getDefaultEntityClass();
        }
        return new EntityClass(document, sel);
    }

    public void setSelectedEntityClass(EntityClass ec) throws ScriptingException {
        // The class is matched by UUID within this document.
        com.lannetia.logicgraph.entityclass.EntityClass ec2 = document.getDomainManager().entityClassForUUID(ec.getUUID());
        // A class not found in this document is rejected before the tree is touched.
        if (ec2 == null) {throw new ScriptingException("EntityClass not in document");}
        document.myDocumentController().myWindow().getDomainClassTreeControl().setSelectedClass(ec2);
    }

    /**
     * Operators are wrapped on read and unwrapped on write, so scripts never hold the document's
     * own operator value.
     */
    public VertexOperator getDefaultJunctorOperator() {
        return new VertexOperator(document.getDefaultJunctorOperator());
    }

    public void setDefaultJunctorOperator(VertexOperator arg) {
        document.setDefaultJunctorOperator(arg.getOperator_());
    }

    public VertexOperator getEntityOperator() {
        return new VertexOperator(document.getEntityOperator());
    }

    public void setEntityOperator(VertexOperator arg) {
        document.setEntityOperator(arg.getOperator_());
    }

    /**
     * Fills the measured uppercase height, ascent and descent into fontSpec in place. The canvas
     * graphics context is only needed for its FontRenderContext, so it is disposed straight away.
     * The canvas component must be displayable, since the graphics come from it.
     */
    public void calcFont(FontSpec fontSpec) {
        Font f = new GraphFontSpec(fontSpec.getFamily(), fontSpec.getStyle(), fontSpec.getSize()).generateFont();
        Graphics2D g2 = (Graphics2D)document.getCanvasComponent().getGraphics();
        FontRenderContext frc = g2.getFontRenderContext();
        g2.dispose();
        fontSpec.setUppercaseHeight(AWT.getUppercaseHeight(frc, f));
        fontSpec.setAscent(AWT.getAscent(frc, f));
        fontSpec.setDescent(AWT.getDescent(frc, f));
    }

    /**
     * Returns a tuple (x, y, width, height) of text's bounds as measured with fontSpec's font.
     * Font.getStringBounds measures from the baseline, so y is usually negative, about minus the
     * ascent.
     */
    public PyTuple getStringBounds(String text, FontSpec fontSpec) {
        Font f = new GraphFontSpec(fontSpec.getFamily(), fontSpec.getStyle(), fontSpec.getSize()).generateFont();
        Graphics2D g2 = (Graphics2D)document.getCanvasComponent().getGraphics();
        FontRenderContext frc = g2.getFontRenderContext();
        g2.dispose();
        Rectangle2D bounds = f.getStringBounds(text, frc);
        PyObject[] arr = new PyObject[4];
        arr[0] = new PyFloat(bounds.getX());
        arr[1] = new PyFloat(bounds.getY());
        arr[2] = new PyFloat(bounds.getWidth());
        arr[3] = new PyFloat(bounds.getHeight());
        return new PyTuple(arr);
    }

    public FontSpec getEntityTitleFont() {
        // The font getters copy family, style and size into a new FontSpec and then measure it
        // with calcFont, so the returned spec also carries its metrics.
        GraphFontSpec fontSpec = document.getEntityTitleFont();
        FontSpec result = new FontSpec(fontSpec.family, fontSpec.style, fontSpec.size);
        calcFont(result);
        return result;
    }

    public void setEntityTitleFont(FontSpec arg) {
        // A null spec resets to the default entity title font. Unlike the setters below, the size
        // is not checked here.
        GraphFontSpec f = (arg != null) ? new GraphFontSpec(arg.getFamily(), arg.getStyle(), arg.getSize()) : EntityShape.getDefaultTitleFont();
        document.setEntityTitleFont(f);
    }

    public FontSpec getEntityClassFont() {
        GraphFontSpec fontSpec = document.getEntityClassFont();
        FontSpec result = new FontSpec(fontSpec.family, fontSpec.style, fontSpec.size);
        calcFont(result);
        return result;
    }

    public void setEntityClassFont(FontSpec arg) {
        // A null spec resets to the default class font. A size of zero or less keeps the family
        // and style but takes the default class font's size. For example, ("Serif", bold, 0)
        // becomes Serif bold at the default class size.
        GraphFontSpec f = (arg != null) ?
            new GraphFontSpec(arg.getFamily(), arg.getStyle(), (arg.getSize() > 0) ? arg.getSize() : EntityShape.getDefaultClassFont().size) :
            EntityShape.getDefaultClassFont();
        document.setEntityClassFont(f);
    }

    /**
     * Entity title width reads and writes the document's title width value unchanged.
     */
    public double getEntityTitleWidth() {
        return document.getTitleWidth();
    }

    public void setEntityTitleWidth(double w) {
        document.setTitleWidth(w);
    }

    public FontSpec getGroupTitleFont() {
        GraphFontSpec fontSpec = document.getGroupTitleFont();
        FontSpec result = new FontSpec(fontSpec.family, fontSpec.style, fontSpec.size);
        calcFont(result);
        return result;
    }

    public void setGroupTitleFont(FontSpec arg) {
        // Null resets to the default group title font. A size of zero or less takes its fallback
        // size from the entity class font default.
        GraphFontSpec f = (arg != null) ?
            new GraphFontSpec(arg.getFamily(), arg.getStyle(), (arg.getSize() > 0) ? arg.getSize() : EntityShape.getDefaultClassFont().size) :
            GroupShape.getDefaultTitleFont();
        document.setGroupTitleFont(f);
    }

    public FontSpec getDefaultAnnotationFont() {
        GraphFontSpec fontSpec = document.getDefaultNoteFont();
        FontSpec result = new FontSpec(fontSpec.family, fontSpec.style, fontSpec.size);
        calcFont(result);
        return result;
    }

    public void setDefaultAnnotationFont(FontSpec arg) {
        // Null resets to the default note font. A size of zero or less again takes its fallback
        // size from the entity class font default.
        GraphFontSpec f = (arg != null) ?
            new GraphFontSpec(arg.getFamily(), arg.getStyle(), (arg.getSize() > 0) ? arg.getSize() : EntityShape.getDefaultClassFont().size) :
            AnnotationShape.getDefaultNoteFont();
        document.setDefaultNoteFont(f);
    }

    /**
     * The path is read from the document's controller.
     */
    public String getDocumentPath() {
        return document.myDocumentController().getFilePath();
    }

    public Group getHoistedGroup() {
        // Null when no group is hoisted.
        EID eid = document.getHoistKey();
        return (eid != null) ? new Group(document, eid) : null;
    }

    /** set the hoisted group to none or the specified one */
    public void setHoistedGroup(Group group) {
        // Handles three cases. A different non-null group becomes the only selection and is then
        // hoisted from it, which replaces the user's selection. A null group clears an existing
        // hoist. The same group, or null when nothing is hoisted, changes nothing.
        EID eid = document.getHoistKey();
        if (group != null && !group.getEIDObj().equals(eid)) {
            HashSet sel = new HashSet();
            sel.add(group.getEIDObj());
            document.setSelection(sel);
            document.setHoistKeyFromSelection();
            // Hoisting changed the selection, so the cached list is dropped.
            selection = null;
        } else if (group == null && eid != null) {
            document.clearHoistKey();
            selection = null;
        }
    }

    /**
     * The two hoisting methods below act on the document's selection or hoist state, then drop the
     * selection cache.
     */
    public void hoistGroupFromSelection() {
        document.setHoistKeyFromSelection();
        selection = null;
    }

    public void hoistGroupToParent() {
        document.setHoistKeyToParent();
        selection = null;
    }

    public boolean inHoist(GraphElem obj) {
        // The wrapper's ID is resolved to the live element before the hoist test.
        return document.inHoist(document.elementForKey(obj.getEIDObj()));
    }

    /**
     * These selection queries read the document directly and do not use the cached list.
     */
    public boolean getHasSelection() {
        return document.hasSelection();
    }

    public boolean isSelected(GraphElem obj) {
        return document.isSelected(obj.getEIDObj());
    }

    /**
     * selectAll and clearSelection change the selection, so the cache is dropped after each.
     */
    public void selectAll() {
        document.selectAll();
        selection = null;
    }

    public void clearSelection() {
        document.clearSelection();
        selection = null;
    }

    public PyList getSelection() {
        // Rebuilt only when stale. Each selected ID is wrapped as Edge, Entity, Junctor or Group,
        // checked in that order. An ID of no listed kind is left out.
        if (selection == null) {
            HashSet sel = new HashSet();
            for (EID elt : document.selection()) {
                if (document.isEdge(elt)) {
                    sel.add(new Edge(document, elt));
                } else if (document.isEntity(elt)) {
                    sel.add(new Entity(document, elt));
                } else if (document.isJunctor(elt)) {
                    sel.add(new Junctor(document, elt));
                } else if (document.isGroup(elt)) {
                    sel.add(new Group(document, elt));
                }
            }
            // The list wraps an unmodifiable set, so it has no defined order and scripts cannot
            // change it. The assignment is made while holding this wrapper's monitor.
            synchronized (this) {selection = new PyList(Collections.unmodifiableSet(sel));}
        }
        return selection;
    }

    /**
     * Replaces the selection with the listed elements. Every entry must be a GraphElem.
     */
    public void setSelection(PyList arg) {
        HashSet sel = new HashSet();
        for (ListIterator ix = arg.listIterator(); ix.hasNext();) {sel.add(((GraphElem)ix.next()).getEIDObj());}
        document.setSelection(sel);
        // The same ID set is passed to setNeedsLayout with false.
        document.setNeedsLayout(false, sel);
        selection = null;
    }

    /**
     * Path selection changes the selection, so the cache is dropped.
     */
    public void selectPathsBetweenEntities() {
        document.selectPathsBetweenEntities();
        selection = null;
    }

    public PyList getAll() {
        // Built once until invalidated. Vertices are classified as entity, junctor or group
        // through the logic graph, and graph edges become Edge wrappers. Vertices of no listed
        // kind are skipped.
        if (all == null) {
            HashSet al = new HashSet();
            LogicGraph lg = document.graph();
            for (GraphElement elt : lg.elements()) {
                if (elt instanceof Vertex) {
                    Vertex vert = (Vertex)elt;
                    if (lg.isEntity(vert)) {
                        al.add(new Entity(document, elt.eid()));
                    } else if (lg.isJunctor(vert)) {
                        al.add(new Junctor(document, elt.eid()));
                    } else if (lg.isGroup(vert)) {
                        al.add(new Group(document, elt.eid()));
                    }
                } else if (elt instanceof com.lorrerel.graph.Edge) {
                    al.add(new Edge(document, elt.eid()));
                }
            }
            // Like the selection cache, this is an unordered, unmodifiable view of a set.
            all = new PyList(Collections.unmodifiableSet(al));
        }
        return all;
    }

    /**
     * Keeps the input order, unlike the set-based caches. Vertices that are neither entity,
     * junctor nor group are skipped.
     */
    private PyList vertexListToPyList(List<Vertex> vertices) {
        ArrayList sel = new ArrayList();
        LogicGraph lg = document.graph();
        for (Vertex v : vertices) {
            if (lg.isEntity(v)) {
                sel.add(new Entity(document, v.eid()));
            } else if (lg.isJunctor(v)) {
                sel.add(new Junctor(document, v.eid()));
            } else if (lg.isGroup(v)) {
                sel.add(new Group(document, v.eid()));
            }
        }
        return new PyList(sel);
    }

    /**
     * Both orderings come from the logic graph; the result is rebuilt on every call and not
     * cached.
     */
    public PyList getOrderedVertices() {
        return vertexListToPyList(document.graph().orderedVertices());
    }

    public PyList getReverseOrderedVertices() {
        return vertexListToPyList(document.graph().reverseOrderedVertices());
    }

    public PyList getDomains() {
        // Each domain of the document's domain manager gets a new wrapper; the set is then frozen
        // into the cache.
        if (domains == null) {
            HashSet al = new HashSet();
            for (Domain domain : document.getDomainManager().domains()) {
                al.add(new com.lannetia.app.scripting.domain.Domain(document, domain));
            }
            domains = new PyList(Collections.unmodifiableSet(al));
        }
        return domains;
    }

    /**
     * Wraps the current selection in four passes so the list holds groups, then entities, then
     * junctors, then edges. Within one kind, the order follows document.selection(). For example,
     * a selection of an edge and a new entity gives [Entity, Edge]. The add, insert, group and
     * connect methods return this list to report what the operation left selected.
     */
    private PyList makeListFromSelection() {
        PyList sel = new PyList();
        for (EID elt : document.selection()) {if (document.isGroup(elt)) {sel.add(new Group(document, elt));}}    // Groups first
        for (EID elt : document.selection()) {if (document.isEntity(elt)) {sel.add(new Entity(document, elt));}}
        for (EID elt : document.selection()) {if (document.isJunctor(elt)) {sel.add(new Junctor(document, elt));}}
        for (EID elt : document.selection()) {if (document.isEdge(elt)) {sel.add(new Edge(document, elt));}}
        return sel;
    }

    /**
     * Adds an entity, as a successor or not according to the document setting. The new elements
     * are read from the selection afterwards, and an empty selection after the add is reported as
     * failure.
     */
    public PyList addEntity() throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        document.addEntity(document.isAddEntityAsSuccessor(), true);
        // The element set and selection both changed, so both caches are dropped before the
        // selection is read back.
        selection = null;
        all = null;
        PyList sel = makeListFromSelection();
        if (sel.size() == 0) {throw new ScriptingException("Add entity failed");}
        return sel;
    }

    /**
     * As above, but the new entity gets the class found by UUID in this document.
     */
    public PyList addEntity(EntityClass ec) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        document.addEntity(document.getDomainManager().entityClassForUUID(ec.getUUID()), document.isAddEntityAsSuccessor(), true);
        selection = null;
        all = null;
        PyList sel = makeListFromSelection();
        if (sel.size() == 0) {throw new ScriptingException("Add entity failed");}
        return sel;
    }

    /**
     * Makes target the only selection first, or clears the selection when target is null, so the
     * add works from that element alone.
     */
    public PyList addEntityToTarget(VertexElem target) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        if (target != null) {
            document.setSelection(target.getEIDObj());
        } else {
            document.clearSelection();
        }
        document.addEntity(document.isAddEntityAsSuccessor(), true);
        selection = null;
        all = null;
        PyList sel = makeListFromSelection();
        if (sel.size() == 0) {throw new ScriptingException("Add entity failed");}
        return sel;
    }

    /**
     * Same as addEntityToTarget with a target, plus the entity class found by UUID.
     */
    public PyList addEntityToTarget(EntityClass ec, VertexElem target) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        if (target != null) {
            document.setSelection(target.getEIDObj());
        } else {
            document.clearSelection();
        }
        document.addEntity(document.getDomainManager().entityClassForUUID(ec.getUUID()), document.isAddEntityAsSuccessor(), true);
        selection = null;
        all = null;
        PyList sel = makeListFromSelection();
        if (sel.size() == 0) {throw new ScriptingException("Add entity failed");}
        return sel;
    }

    /**
     * Inserts an entity relative to the current selection and returns what is selected afterwards,
     * throwing when that is empty.
     */
    public PyList insertEntity() throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        document.insertEntity(true);
        selection = null;
        all = null;
        PyList sel = makeListFromSelection();
        if (sel.size() == 0) {throw new ScriptingException("Add entity failed");}
        return sel;
    }

    /**
     * Same as insertEntity, with the class found by UUID in this document.
     */
    public PyList insertEntity(EntityClass ec) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        document.insertEntity(document.getDomainManager().entityClassForUUID(ec.getUUID()), true);
        selection = null;
        all = null;
        PyList sel = makeListFromSelection();
        if (sel.size() == 0) {throw new ScriptingException("Add entity failed");}
        return sel;
    }

    /**
     * Makes edge the only selection, then inserts on it. A null edge is rejected before the
     * selection changes.
     */
    public PyList insertEntityOnEdge(Edge edge) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        if (edge == null) {throw new ScriptingException("Requires valid edge");}
        document.setSelection(edge.getEIDObj());
        document.insertEntity(true);
        selection = null;
        all = null;
        PyList sel = makeListFromSelection();
        if (sel.size() == 0) {throw new ScriptingException("Insert entity failed");}
        return sel;
    }

    /**
     * Same as insertEntityOnEdge, with the class found by UUID.
     */
    public PyList insertEntityOnEdge(EntityClass ec, Edge edge) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        if (edge == null) {throw new ScriptingException("Requires valid edge");}
        document.setSelection(edge.getEIDObj());
        document.insertEntity(document.getDomainManager().entityClassForUUID(ec.getUUID()), true);
        selection = null;
        all = null;
        PyList sel = makeListFromSelection();
        if (sel.size() == 0) {throw new ScriptingException("Insert entity failed");}
        return sel;
    }

    /**
     * Returns a wrapper for the first domain whose name equals name exactly, or null when none
     * matches.
     */
    public com.lannetia.app.scripting.domain.Domain getDomainByName(String name) {
        com.lannetia.app.scripting.domain.Domain result = null;
        for (Domain domain : document.getDomainManager().domains()) {
            if (domain.getName().equals(name)) {
                result = new com.lannetia.app.scripting.domain.Domain(document, domain);
                break;
            }
        }
        return result;
    }

    /**
     * Runs deferred operations and any pending layout before printing, so the printout reflects
     * the current state.
     */
    public void print() {
        operateAll();
        document.layoutIfNeededButFrozen();
        document.myDocumentController().myWindow().print();
    }

    /**
     * Same as print(), with the fit flag passed to the window's print.
     */
    public void print(boolean fit) {
        operateAll();
        document.layoutIfNeededButFrozen();
        document.myDocumentController().myWindow().print(fit);
    }

    /**
     * Needs the document's controller and window.
     */
    public void focusCanvas() {
        document.myDocumentController().myWindow().giveFocusToCanvasComponent();
    }

    /**
     * Lays out first, then moves the selection into the copy set with true. The elements leave the
     * graph, so both caches are dropped.
     */
    public void cut() throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        document.layoutIfNeededButFrozen();
        document.setCopysetFromSelection(true);
        selection = null;
        all = null;
    }

    /**
     * Same as cut but passes false. The graph is unchanged, so the caches are kept.
     */
    public void copy() throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        document.layoutIfNeededButFrozen();
        document.setCopysetFromSelection(false);
    }

    /**
     * Clears the selection before transferring the copy set. Both caches are dropped because new
     * elements were added.
     */
    public void paste() throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        document.layoutIfNeededButFrozen();
        document.clearSelection();
        document.transferCopyset();
        selection = null;
        all = null;
    }

    /**
     * addBridges is passed through to the graph delete. Both caches are dropped afterwards.
     */
    public void deleteSelection(boolean addBridges) {
        document.deleteGraphSelection(addBridges);
        selection = null;
        all = null;
    }

    /**
     * Creates the domain through the window's domain class tree control and renames it when a name
     * is given. Returns null when the control makes no domain.
     */
    public com.lannetia.app.scripting.domain.Domain newDomain(String domainName) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        FLDocumentWindow window = document.myDocumentController().myWindow();
        com.lannetia.app.scripting.domain.Domain result = null;
        Domain domain = window.getDomainClassTreeControl().newDomain();
        if (domain != null) {
            result = new com.lannetia.app.scripting.domain.Domain(document, domain);
            if (domainName != null) {
                result.setName(domainName);
            }
            if (!window.isActiveDocument(document)) {
                window.getDomainClassTreeControl().deleteCachedData();    //  account for new domain created out of active doc
            }
        }
        return result;
    }

    public void deleteDomain(com.lannetia.app.scripting.domain.Domain domain) {
        // Looked up by transient UUID; a domain not found in this document is silently ignored.
        Domain domain2 = document.getDomainManager().domainForTransientUUID(domain.getUUID());
        if (domain2 != null) {
            document.myDocumentController().myWindow().getDomainClassTreeControl().deleteDomain(domain2, false);
        }
    }

    /**
     * The class is removed through its own domain wrapper.
     */
    public void deleteEntityClass(EntityClass ec) throws ScriptingException {
        ec.getDomain().deleteEntityClass(ec);
    }

    /**
     * Groups the current selection and returns what is selected afterwards. An empty selection
     * after grouping throws.
     */
    public PyList newGroup() throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        document.groupSelection();
        selection = null;
        all = null;
        PyList sel = makeListFromSelection();
        if (sel.size() == 0) {throw new ScriptingException("New group failed");}
        return sel;
    }

    /**
     * Replaces the selection with the listed GraphElem entries, skipping every other kind of
     * entry, then groups it. A null list or one with no GraphElem entries empties the selection
     * before grouping.
     */
    public PyList newGroup(PyList objs) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        HashSet sel = new HashSet();
        if (objs != null) {
            for (Object o : objs) {
                if (o instanceof GraphElem) {
                    sel.add(((GraphElem)o).getEIDObj());
                }
            }
        }
        document.setSelection(sel);
        return newGroup();
    }

    /**
     * Imports an image file as a custom symbol, optionally clipped to bounds. A null path calls
     * importSymbol with null and ignores bounds. Returns null when the import yields no symbol.
     */
    public Symbol newSymbol(String imageLocationPath, PyTuple bounds) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        Rectangle bds = null;
        com.lorrerel.symbol.Symbol lorrerelSymbol = null;
        if (imageLocationPath != null) {
            if (bounds != null) {
                // bounds must be a 4-tuple (x, y, width, height) of numbers. Each number is cut to
                // an int, so (10.7, 0, 64, 64) gives x = 10.
                if (bounds.size() != 4) {throw new ScriptingException("Bad tuple for rectangle");}
                bds = new Rectangle(((Number)bounds.get(0)).intValue(),
                                    ((Number)bounds.get(1)).intValue(),
                                    ((Number)bounds.get(2)).intValue(),
                                    ((Number)bounds.get(3)).intValue());
            }
            lorrerelSymbol = document.importSymbol(new File(imageLocationPath), bds);
        } else {
            lorrerelSymbol = document.importSymbol(null);
        }
        return (lorrerelSymbol != null) ? new Symbol(lorrerelSymbol) : null;
    }

    /**
     * Same as newSymbol, but the image comes from an object passed to importSymbolFromObject. A
     * null source falls back to importSymbol(null).
     */
    public Symbol newSymbolFromObject(Object source, PyTuple bounds) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        Rectangle bds = null;
        com.lorrerel.symbol.Symbol lorrerelSymbol = null;
        if (source != null) {
            if (bounds != null) {
                if (bounds.size() != 4) {throw new ScriptingException("Bad tuple for rectangle");}
                bds = new Rectangle(((Number)bounds.get(0)).intValue(),
                                    ((Number)bounds.get(1)).intValue(),
                                    ((Number)bounds.get(2)).intValue(),
                                    ((Number)bounds.get(3)).intValue());
            }
            lorrerelSymbol = document.importSymbolFromObject(source, bds);
        } else {
            lorrerelSymbol = document.importSymbol(null);
        }
        return (lorrerelSymbol != null) ? new Symbol(lorrerelSymbol) : null;
    }

    /**
     * Rebuilds the symbol through this document's symbol manager and removes it as a one-element
     * list. A null symbol, or one the manager cannot rebuild, is ignored.
     */
    public void deleteSymbol(Symbol symbol) {
        if (symbol != null) {
            com.lorrerel.symbol.Symbol lorrerelSym = document.getSymbolManager().createSymbol(symbol.getSymbolGenerator(), symbol.getSymbolID());
            if (lorrerelSym != null) {
                Vector syms = new Vector();
                syms.add(lorrerelSym);
                document.removeSymbols(syms);
            }
        }
    }

    /**
     * Only the symbol ID is checked against the manager's custom IDs.
     */
    public boolean isCustomSymbol(Symbol symbol) {
        return document.getSymbolManager().isCustomID(symbol.getSymbolID());
    }

    /**
     * Wraps each symbol in the manager's custom symbol set; the order follows that set's
     * iteration.
     */
    public PyList getCustomSymbols() {
        PyList result = new PyList();
        for (com.lorrerel.symbol.Symbol lorrerelSym : document.getSymbolManager().getCustomSymbolsSet()) {
            result.add(new Symbol(lorrerelSym));
        }
        return result;
    }

    /**
     * Connects two elements. A false result from the document throws. On success, both caches are
     * dropped and the resulting selection is returned.
     */
    public PyList connect(GraphElem obj1, GraphElem obj2) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        if (!document.connect(obj1.getEIDObj(), obj2.getEIDObj())) {
            throw new ScriptingException("Connect failed");
        }
        selection = null;
        all = null;
        return makeListFromSelection();
    }

    /**
     * part must be an AbstractLineShape.LinePart, or the cast throws. Only the selection cache is
     * dropped here.
     */
    public PyList reconnect(Edge edge, Object part, GraphElem newObj2) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        if (!document.reconnect(edge.getEIDObj(), (AbstractLineShape.LinePart)part, newObj2.getEIDObj())) {
            throw new ScriptingException("Reconnect failed");
        }
        selection = null;
        return makeListFromSelection();
    }

    /**
     * Runs any pending layout before saving through the controller.
     */
    public boolean saveDocument() throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        document.layoutIfNeeded();
        return document.myDocumentController().saveDocument();
    }

    /** saves the document to the path name */
    public boolean saveDocumentAs(String pathName) throws ScriptingException {
        // A null path calls saveDocument(true) on the controller; otherwise the document is saved
        // to that path.
        if (closed) {throw new ScriptingException("Document closed");}
        FLDocumentController controller = document.myDocumentController();
        document.layoutIfNeeded();
        if (pathName == null) {
            return controller.saveDocument(true);
        } else {
            return controller.saveDocument(document, pathName);
        }
    }

    /**
     * Same layout-then-save pattern for templates; a null path uses the controller's no-argument
     * saveAsTemplate.
     */
    public boolean saveDocumentAsTemplate(String pathName) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        FLDocumentController controller = document.myDocumentController();
        document.layoutIfNeeded();
        if (pathName == null) {
            return controller.saveAsTemplate();
        }
        return controller.saveAsTemplate(pathName);
    }

    /**
     * Returns (width, height) as integers: the canvas frame size plus 36 in each direction plus
     * the frame's minimum x and y. For example, a frame at (10, 20) of size 500x300 gives (546,
     * 356).
     */
    public PyTuple getPageSize() {
        operateAll();
        document.layoutIfNeededButFrozen();
        Rect2i canvasFrame = document.getCanvasComponent().getDisplayListScreenFrame();
        Delta2i sz = canvasFrame.size.add(36, 36).add(canvasFrame.xMin(), canvasFrame.yMin());
        PyObject[] l = new PyObject[2];
        l[0] = new PyInteger(sz.dx);
        l[1] = new PyInteger(sz.dy);
        return new PyTuple(l);
    }

    /**
     * Builds export attributes from a script dictionary, or returns null for a null dictionary.
     * Boolean keys are copied only when present. Width and height default to the canvas frame size
     * plus 36, without the origin offset getPageSize adds, and resolution defaults to 72.
     */
    private ImageExportAttributes toImageExportAttributes(PyDictionary dict) throws ScriptingException {
        ImageExportAttributes attributes = null;
        if (dict != null) {
            // Deferred operations and layout run only when a dictionary is given, so the default
            // size reflects the final layout.
            operateAll();
            document.layoutIfNeededButFrozen();
            Rect2i canvasFrame = document.getCanvasComponent().getDisplayListScreenFrame();
            Delta2i sz = canvasFrame.size.add(36, 36);
            attributes = new ImageExportAttributes();
            Object ob = dict.get("ExportDrawSelection");
            if (ob != null) {
                attributes.put("ExportDrawSelection", convertToBoolean(ob));
            }
            ob = dict.get("ExportIncludeHeaderFooter");
            if (ob != null) {
                attributes.put("ExportIncludeHeaderFooter", convertToBoolean(ob));
            }
            ob = dict.get("ExportSaveInk");
            if (ob != null) {
                attributes.put("ExportSaveInk", convertToBoolean(ob));
            }
            ob = dict.get("EmbedFonts");
            if (ob != null) {
                attributes.put("EmbedFonts", convertToBoolean(ob));
            }
            ob = dict.get("Width");
            attributes.put("Width", (ob != null) ? convertToInteger(ob) : sz.dx);
            ob = dict.get("Height");
            attributes.put("Height", (ob != null) ? convertToInteger(ob) : sz.dy);
            ob = dict.get("Resolution");
            attributes.put("Resolution", (ob != null) ? convertToInteger(ob) : 72);
        }
        return attributes;
    }

    /**
     * Reports the controller's current image export settings. Missing flags read as False, and
     * missing size and resolution take the same canvas-based defaults as toImageExportAttributes.
     * For example, a 400x200 frame with no stored size reports Width 436 and Height 236.
     */
    public PyDictionary getImageExportAttributes() throws ScriptingException {
        operateAll();
        document.layoutIfNeededButFrozen();
        Rect2i canvasFrame = document.getCanvasComponent().getDisplayListScreenFrame();
        Delta2i sz = canvasFrame.size.add(36, 36);
        ImageExportAttributes att = document.myDocumentController().getImageExportAttrs();
        PyDictionary dict = new PyDictionary();
        Object ob = att.get("ExportDrawSelection");
        dict.put("ExportDrawSelection", ((ob != null) ? ob : Boolean.valueOf(false)));
        ob = att.get("ExportIncludeHeaderFooter");
        dict.put("ExportIncludeHeaderFooter", ((ob != null) ? ob : Boolean.valueOf(false)));
        ob = att.get("ExportSaveInk");
        dict.put("ExportSaveInk", ((ob != null) ? ob : Boolean.valueOf(false)));
        ob = att.get("EmbedFonts");
        dict.put("EmbedFonts", ((ob != null) ? ob : Boolean.valueOf(false)));
        ob = att.get("Width");
        dict.put("Width", ((ob != null) ? convertToInteger(ob) : sz.dx));
        ob = att.get("Height");
        dict.put("Height", ((ob != null) ? convertToInteger(ob) : sz.dy));
        ob = att.get("Resolution");
        dict.put("Resolution", ((ob != null) ? convertToInteger(ob) : 72));
        return dict;
    }

    /**
     * Converts the dictionary and stores it in the application's user preferences. A null
     * dictionary stores nothing.
     */
    public void setImageExportAttributes(PyDictionary dict) throws ScriptingException {
        ImageExportAttributes att = toImageExportAttributes(dict);
        if (att != null) {
            ImageExportAttributes.saveToPreferences(AbstractApplication.app().getUserPreferenceNode(), att);
        }
    }

    /**
     * Only keys present in the dictionary are copied, each converted to a boolean; null dictionary
     * gives null attributes.
     */
    private OPMLExportAttributes toOPMLExportAttributes(PyDictionary dict) throws ScriptingException {
        OPMLExportAttributes attributes = null;
        if (dict != null) {
            operateAll();
            attributes = new OPMLExportAttributes();
            Object ob = dict.get("OPMLExportForward");
            if (ob != null) {
                attributes.put("OPMLExportForward", convertToBoolean(ob));
            }
            ob = dict.get("OPMLExportUnicode");
            if (ob != null) {
                attributes.put("OPMLExportUnicode", convertToBoolean(ob));
            }
            ob = dict.get("OPMLExportIncludeEquation");
            if (ob != null) {
                attributes.put("OPMLExportIncludeEquation", convertToBoolean(ob));
            }
        }
        return attributes;
    }

    /**
     * Only the presence of a key matters, not its value, so even a False value selects the option.
     * When both keys are present, HighCustomFields wins because it is written second under the
     * same attribute name.
     */
    private MSProjectExportAttributes toMSProjectExportAttributes(PyDictionary dict) throws ScriptingException {
        MSProjectExportAttributes attributes = null;
        if (dict != null) {
            operateAll();
            attributes = new MSProjectExportAttributes();
            Object ob = dict.get(Application.MSPROJECT_EXPORT_ROUNDTRIP_LOW_CUSTOM_FIELDS);
            if (ob != null) {
                attributes.put("MSProjectRoundTrip", MSProjectExportAttributes.RoundtripOptions.LowCustomFields);
            }
            ob = dict.get(Application.MSPROJECT_EXPORT_ROUNDTRIP_HIGH_CUSTOM_FIELDS);
            if (ob != null) {
                attributes.put("MSProjectRoundTrip", MSProjectExportAttributes.RoundtripOptions.HighCustomFields);
            }
        }
        return attributes;
    }

    /**
     * Returns the field unchanged.
     */
    public PyDictionary getImportExportParams() {
        return importExportParams;
    }

    /**
     * Dispatches on the exact export type string. Unknown types return false without exporting. A
     * null path is passed on as a null file. Each recognised type returns true once its export
     * call returns.
     */
    public boolean exportDocument(String exportType, String exportPath, PyDictionary dict) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        boolean result = false;
        FLDocumentController controller = document.myDocumentController();
        File exportFile = (exportPath != null) ? new File(exportPath) : null;
        if ("export.disgram.pdf".equals(exportType)) {
            controller.exportDiagramAsPDF(exportFile, toImageExportAttributes(dict));
            result = true;
        } else if ("export.disgram.jpeg".equals(exportType)) {
            controller.exportDiagramAsJPEG(exportFile, toImageExportAttributes(dict));
            result = true;
        } else if ("export.disgram.png".equals(exportType)) {
            controller.exportDiagramAsPNG(exportFile, toImageExportAttributes(dict));
            result = true;
        } else if ("export.disgram.svg".equals(exportType)) {
            controller.exportDiagramAsSVG(exportFile, toImageExportAttributes(dict));
            result = true;
        } else if ("export.disgram.dot".equals(exportType)) {
            // The DOT, annotation and concerto exports take no attributes, so dict is not used for
            // them.
            controller.exportDiagramAsDOT(exportFile);
            result = true;
        } else if ("export.annotations.pdf".equals(exportType)) {
            controller.exportNotesAsPDF(exportFile);
            result = true;
        } else if ("export.annotations.text".equals(exportType)) {
            controller.exportNotesAsText(exportFile);
            result = true;
        } else if ("export.outline.opml".equals(exportType)) {
            controller.exportAsOPML(exportFile, toOPMLExportAttributes(dict));
            result = true;
        } else if ("export.diagram.project.xml".equals(exportType)) {
            controller.exportAsProjectXML(exportFile, toMSProjectExportAttributes(dict));
            result = true;
        } else if ("export.diagram.project.mpx".equals(exportType)) {
            controller.exportAsProjectMPX(exportFile, toMSProjectExportAttributes(dict));
            result = true;
        } else if ("export.diagram.concerto".equals(exportType)) {
            controller.exportAsConcerto(exportFile);
            result = true;
        } else if ("export.diagram.xslt".equals(exportType)) {
            transformDocument(exportPath, dict);
            result = true;
        }
        return result;
    }

    /**
     * Exports through an XSLT stylesheet. With no output path, the user is asked for one, and
     * cancelling returns false. dict must not be null. Stylesheet sources are checked in order:
     * ask dialog, "xslt.file", then "xslt.string". A later source closes and replaces an earlier
     * one, so "xslt.string" wins when several are given.
     */
    private boolean transformDocument(String xmlFileName, PyDictionary dict) throws ScriptingException {
        Application app = ScriptingManager.getManager().getApplication();
        InputStream is = null;
        if (xmlFileName == null) {
            xmlFileName = app.askForFile(app.getAskDirectory("app.export"), true);
            if (xmlFileName == null) {
                return false;
            } else {
                // The chosen directory is remembered for the next "app.export" prompt.
                app.setAskDirectory("app.export", app.getLastAskDirectory());
            }
        }
        Object ob = dict.get("xslt.ask");
        // The ask dialog is shown only when "xslt.ask" converts to true. Cancelling returns false
        // before any file is written.
        if (ob != null && convertToBoolean(ob)) {
            String path = app.askForFile(app.getAskDirectory("app.export"), false);
            if (path == null) {
                return false;
            } else {
                try {
                    is = new FileInputStream(path);
                    app.setAskDirectory("app.export", app.getLastAskDirectory());
                } catch (IOException e) {
                    throw new ScriptingException(e.getMessage());
                }
            }
        }
        ob = dict.get("xslt.file");
        if (ob != null) {
            try {
                if (is != null) {is.close();}
                is = new FileInputStream(ob.toString());
            } catch (IOException e) {
                throw new ScriptingException(e.getMessage());
            }
        }
        ob = dict.get("xslt.string");
        if (ob != null) {
            try {
                if (is != null) {is.close();}
                is = new ByteArrayInputStream(ob.toString().getBytes("UTF-8"));
            } catch (IOException e) {
                throw new ScriptingException(e.getMessage());
            }
        }
        // Without any stylesheet source, nothing is exported and false is returned.
        if (is != null) {
            ExtendedXMLExportSettings settings = new ExtendedXMLExportSettings();
            // Frames and edge splines are included only when their keys convert to true.
            ob = dict.get("xslt.include.frames");
            if (ob != null && convertToBoolean(ob)) {
                settings.setWantFrames(true);
            }
            ob = dict.get("xslt.include.edge.splines");
            if (ob != null && convertToBoolean(ob)) {
                settings.setWantEdgePaths(true);
            }
            DiagramXSLExporter exporter = new DiagramXSLExporter(is, document, settings);
            // try-with-resources closes the stylesheet stream once the export finishes or fails.
            try (InputStream xslt = is) {
                return document.myDocumentController().exportDiagram(exporter, new File(xmlFileName));
            } catch (IOException e) {
                throw new ScriptingException(e.getMessage());
            }
        } else {
            return false;
        }
    }

    /**
     * Imports CSV or project data, or hands XSLT imports to the scripting Application. A
     * successful CSV or project import comes back through getDocument, so the resulting document
     * gets a registered wrapper with its own undo span and display lock. Unknown types return
     * null.
     */
    public Document importDocument(String importType, String importPath, PyDictionary dict) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        Document newDocument = null;
        if ("import.disgram.csv".equals(importType)) {
            FLDocument doc = null;
            FLDocumentController controller = document.myDocumentController();
            File importFile = (importPath != null) ? new File(importPath) : null;
            CSVImportAttributes importAttributes = null;
            // Attributes are built only when a dictionary is given; otherwise null is passed to
            // the controller. Some values are converted to booleans or integers, and the rest are
            // copied as-is.
            if (dict != null) {
                importAttributes = new CSVImportAttributes();
                Object ob = dict.get("NewDocument");
                if (ob != null) {
                    // The script key "NewDocument" is stored under "new.document" for CSV imports.
                    importAttributes.put("new.document", convertToBoolean(ob));
                }
                ob = dict.get("encoding");
                if (ob != null) {
                    importAttributes.put("encoding", ob);
                }
                ob = dict.get("separator");
                if (ob != null) {
                    importAttributes.put("separator", ob);
                }
                ob = dict.get("header.row");
                if (ob != null) {
                    importAttributes.put("header.row", convertToBoolean(ob));
                }
                ob = dict.get("title.column");
                if (ob != null) {
                    importAttributes.put("title.column", convertToInteger(ob));
                }
                ob = dict.get("class.column");
                if (ob != null) {
                    importAttributes.put("class.column", convertToInteger(ob));
                }
                ob = dict.get("connections.column");
                if (ob != null) {
                    importAttributes.put("connections.column", convertToInteger(ob));
                }
                ob = dict.get("connections.type");
                if (ob != null) {
                    importAttributes.put("connections.type", ob);
                }
                ob = dict.get("children.column");
                if (ob != null) {
                    importAttributes.put("children.column", ob);
                }
                ob = dict.get("internal.separator");
                if (ob != null) {
                    importAttributes.put("internal.separator", ob);
                }
                ob = dict.get("row.index");
                if (ob != null) {
                    importAttributes.put("row.index", ob);
                }
                ob = dict.get("annotation.column");
                if (ob != null) {
                    importAttributes.put("annotation.column", ob);
                }
            }
            doc = controller.importDiagramFromCSV(importFile, importAttributes);
            // getDocument returns null if that document's wrapper was already closed.
            newDocument = (doc != null) ? Document.getDocument(doc) : null;
        } else if ("import.disgram.project".equals(importType)) {
            FLDocument doc = null;
            FLDocumentController controller = document.myDocumentController();
            File importFile = (importPath != null) ? new File(importPath) : null;
            DiagramImportAttributes importAttributes = null;
            if (dict != null) {
                importAttributes = new DiagramImportAttributes();
                Object ob = dict.get("NewDocument");
                if (ob != null) {
                    importAttributes.put("NewDocument", convertToBoolean(ob));
                }
                ob = dict.get("ImportPMDomain");
                if (ob != null) {
                    importAttributes.put("ImportPMDomain", convertToBoolean(ob));
                }
                ob = dict.get("IncludeImplicitTopGroup");
                if (ob != null) {
                    importAttributes.put("IncludeImplicitTopGroup", convertToBoolean(ob));
                }
            }
            doc = controller.importDiagramFromProject(importFile, importAttributes);
            newDocument = (doc != null) ? Document.getDocument(doc) : null;
        } else if ("import.disgram.xslt".equals(importType)) {
            Application app = ScriptingManager.getManager().getApplication();
            newDocument = app.importDocument(importPath, dict);
        }
        selection = null;   // an import into this document changes its elements
        all = null;
        return newDocument;
    }

    /**
     * Closes the document at most once per wrapper. On success, the undo span is closed and the
     * display unlocked here, so the later wrap call only closes the window. If the document does
     * not close, the wrapper stays usable and false is returned.
     */
    public boolean closeDocument(boolean save) {
        if (!closed) {
            closed = document.closeDocument(save);
            if (closed) {
                document.endCoalesceUndo(undoName != null ? undoName : FLRes.r.get("fl.script"));    //  corresponds with beginCoalesceUndo() in getDocument()
                undoName = null;
                // false is passed here, not the newOrOpened flag that wrap uses.
                document.unlockDisplay(false);     //  corresponds with lockDisplay() in getDocument()
                selection = null;
            }
        }
        return closed;
    }

    /**
     * Accepts Python or Java integers and Java booleans. Any non-zero integer is true, so 2 gives
     * true. Floats, strings and other types throw.
     */
    static boolean convertToBoolean(Object arg) throws ScriptingException {
        if (arg instanceof PyInteger) {
            return ((PyInteger)arg).getValue() != 0;
        } else if (arg instanceof Integer) {
            return ((Integer)arg).intValue() != 0;
        } else if (arg instanceof Boolean) {
            return ((Boolean)arg).booleanValue();
        } else {
            throw new ScriptingException("Can't convert to boolean");
        }
    }

    /**
     * Python integers pass through. Other numbers are cut by intValue, so 3.9 gives 3. Non-numbers
     * throw.
     */
    static int convertToInteger(Object arg) throws ScriptingException {
        if (arg instanceof PyInteger) {
            return ((PyInteger)arg).getValue();
        } else if (arg instanceof Number) {
            return ((Number)arg).intValue();
        } else {
            throw new ScriptingException("Can't convert to integer");
        }
    }

    /**
     * Searches with the application's find settings. When a dictionary is given, a new
     * FindAttributes built from those settings is changed instead. Each key present turns its flag
     * on or removes it. Absent keys keep the application's value.
     */
    public PyList find(String findStr, PyDictionary dict) throws ScriptingException {
        FindAttributes atts = FLApplication.myApp().getFindAttributes();
        if (dict != null) {
            atts = new FindAttributes(atts);
            Object ob = dict.get(Application.FIND_CASE_SENSITIVE);
            if (ob != null) {
                if (convertToBoolean(ob)) {
                    atts.put(Application.FIND_CASE_SENSITIVE, FindAttributes.StandardSettings.CASE_SENSITIVE);
                } else {
                    atts.remove(Application.FIND_CASE_SENSITIVE);
                }
            }
            ob = dict.get(Application.FIND_WHOLE_WORDS_ONLY);
            if (ob != null) {
                if (convertToBoolean(ob)) {
                    atts.put(Application.FIND_WHOLE_WORDS_ONLY, FindAttributes.StandardSettings.WHOLE_WORDS_ONLY);
                } else {
                    atts.remove(Application.FIND_WHOLE_WORDS_ONLY);
                }
            }
            ob = dict.get(Application.FIND_SEARCH_TITLES);
            if (ob != null) {
                if (convertToBoolean(ob)) {
                    atts.put(Application.FIND_SEARCH_TITLES, FLFind.FLFindSettings.SEARCH_TITLES);
                } else {
                    atts.remove(Application.FIND_SEARCH_TITLES);
                }
            }
            ob = dict.get(Application.FIND_SEARCH_ANNOTATIONS);
            if (ob != null) {
                if (convertToBoolean(ob)) {
                    atts.put(Application.FIND_SEARCH_ANNOTATIONS, FLFind.FLFindSettings.SEARCH_ANNOTATIONS);
                } else {
                    atts.remove(Application.FIND_SEARCH_ANNOTATIONS);
                }
            }
            ob = dict.get(Application.FIND_SEARCH_ENTITY_ID);
            if (ob != null) {
                if (convertToBoolean(ob)) {
                    atts.put(Application.FIND_SEARCH_ENTITY_ID, FLFind.FLFindSettings.SEARCH_ENTITYID);
                } else {
                    atts.remove(Application.FIND_SEARCH_ENTITY_ID);
                }
            }
            ob = dict.get(Application.FIND_SEARCH_ATTRIBUTE_NAMES);
            if (ob != null) {
                if (convertToBoolean(ob)) {
                    atts.put(Application.FIND_SEARCH_ATTRIBUTE_NAMES, FLFind.FLFindSettings.SEARCH_UDA_NAMES);
                } else {
                    atts.remove(Application.FIND_SEARCH_ATTRIBUTE_NAMES);
                }
            }
            ob = dict.get(Application.FIND_SEARCH_ATTRIBUTE_VALUES);
            if (ob != null) {
                if (convertToBoolean(ob)) {
                    atts.put(Application.FIND_SEARCH_ATTRIBUTE_VALUES, FLFind.FLFindSettings.SEARCH_UDA_VALUES);
                } else {
                    atts.remove(Application.FIND_SEARCH_ATTRIBUTE_VALUES);
                }
            }
            ob = dict.get(Application.FIND_SEARCH_RESOURCES);
            if (ob != null) {
                if (convertToBoolean(ob)) {
                    atts.put(Application.FIND_SEARCH_RESOURCES, FLFind.FLFindSettings.SEARCH_RESOURCES);
                } else {
                    atts.remove(Application.FIND_SEARCH_RESOURCES);
                }
            }
            ob = dict.get(Application.FIND_SELECT_COLLAPSED_GROUPS);
            if (ob != null) {
                if (convertToBoolean(ob)) {
                    atts.put(Application.FIND_SELECT_COLLAPSED_GROUPS, FLFind.FLFindSettings.SELECT_COLLAPSED_GROUPS);
                } else {
                    atts.remove(Application.FIND_SELECT_COLLAPSED_GROUPS);
                }
            }
        }
        // The found IDs are wrapped by kind in the order the document returns them; a null result
        // gives an empty list.
        Vector found = document.find(findStr, atts);
        PyList sel = new PyList();
        if (found != null) {
            for (EID elt : (Vector<EID>)found) {
                if (document.isEdge(elt)) {
                    sel.add(new Edge(document, elt));
                } else if (document.isEntity(elt)) {
                    sel.add(new Entity(document, elt));
                } else if (document.isJunctor(elt)) {
                    sel.add(new Junctor(document, elt));
                } else if (document.isGroup(elt)) {
                    sel.add(new Group(document, elt));
                }
            }
        }
        return sel;
    }

    /**
     * The selection-growing methods below add to the document's selection, then drop the selection
     * cache.
     */
    public void selectSuccessors() {
        document.addSuccessorsToSelection();
        selection = null;
    }

    public void selectPredecessors() {
        document.addPredecessorsToSelection();
        selection = null;
    }

    public void selectAllSuccessors() {
        document.addAllSuccessorsToSelection();
        selection = null;
    }

    public void selectAllPredecessors() {
        document.addAllPredecessorsToSelection();
        selection = null;
    }

    public void selectHeadEntity() {
        document.addEdgeHeadEntitySelection();
        selection = null;
    }

    public void selectTailEntity() {
        document.addEdgeTailEntitySelection();
        selection = null;
    }

    /**
     * The edge-reversal and redaction methods below delegate directly and leave the cached lists
     * alone.
     */
    public void reverseSelectedEdges() {
        document.reverseSelectedEdges();
    }

    public void swapSelectedForwardAndBackEdges() {
        document.swapSelectedForwardAndBackEdges();
    }

    public void redactSelection() {
        document.redactSelection();
    }

    public void redactAll() {
        document.redactAll();
    }

    /**
     * Builds a new list holding a Resource constructed from each of the document's resources,
     * keyed by resource ID. Empty when the document has none. The edit methods change this list
     * and hand the whole list back through setResources.
     */
    private GenericObjectList<com.lannetia.app.project.Resource> getResourcesDeepCopy() {
        GenericObjectList<com.lannetia.app.project.Resource> resources = document.getResources();
        GenericObjectList<com.lannetia.app.project.Resource> copy = new GenericObjectList<com.lannetia.app.project.Resource>();
        if (resources != null) {
            for (com.lannetia.app.project.Resource r : resources.elements()) {
                copy.add(r.getResourceID(), new com.lannetia.app.project.Resource(r), null);
            }
        }
        return copy;
    }

    /**
     * Wraps the document's resources in their stored order; empty when there are none.
     */
    public PyList getResources() {
        PyList l = new PyList();
        GenericObjectList<com.lannetia.app.project.Resource> resources = document.getResources();
        if (resources != null) {
            for (com.lannetia.app.project.Resource r : resources.elements()) {
                l.add(new Resource(r, document));
            }
        }
        return l;
    }

    /**
     * Picks the first free name: the localized base name, then the numbered pattern formatted with
     * 1, 2 and so on. For example, if the base and number 1 are taken, number 2 is used. The new
     * resource gets the next resource ID, utilization 1.0 and the standard calendar.
     */
    public Resource createResource() {
        String newName = FLRes.r.get("fl.resource.list.unnamed.resource");
        int nameN = 0;
        GenericObjectList<com.lannetia.app.project.Resource> resources = getResourcesDeepCopy();
        while (true) {
            boolean nameExists = false;
            for (com.lannetia.app.project.Resource r : resources.elements()) {
                if (r.getName().equals(newName)) {nameExists = true; break;}
            }
            if (!nameExists) {
                break;
            } else {
                newName = MessageFormat.format(FLRes.r.get("fl.resource.list.unnamed.resource.0"), (nameN += 1));
            }
        }
        com.lannetia.app.project.Resource res = new com.lannetia.app.project.Resource(document.graph().nextRID(), newName, null, 1.0, DecisionGraph.STANDARD_CALENDAR_ID);
        resources.add(res.getResourceID(), res, null);
        document.setResources(resources, null);
        return new Resource(res, document);
    }

    /**
     * name must be non-null and utilization must be in (0, 1]. So 0.5 and 1.0 pass, while 0 and
     * 1.5 throw. A clashing name becomes the copy pattern with a counter and the original name. A
     * document with no resource list gets a new one and no name check.
     */
    public Resource createResource(String name, String description, double utilization, com.lannetia.app.scripting.user.Workweek workweek) throws ScriptingException {
        if (name == null) {throw new ScriptingException("name parameter cannot be None");}
        if (utilization <= 0.0 || utilization > 1.0) {throw new ScriptingException("utilization parameter out of range");}
        GenericObjectList<com.lannetia.app.project.Resource> resources = document.getResources();
        String newName = name;
        if (resources != null) {
            int nameN = 0;
            while (true) {
                boolean nameExists = false;
                // The name check re-reads the document's current list on every pass.
                for (com.lannetia.app.project.Resource r : document.getResources().elements()) {
                    if (r.getName().equals(newName)) {nameExists = true; break;}
                }
                if (!nameExists) {
                    break;
                } else {
                    newName = MessageFormat.format(FLRes.r.get("fl.copy.0.of.1"), (nameN += 1), name);
                }
            }
        } else {
            resources = new GenericObjectList<com.lannetia.app.project.Resource>();
        }
        com.lannetia.app.project.Resource res = new com.lannetia.app.project.Resource(document.graph().nextRID(), newName,
                                                         description, utilization,
                                                         (workweek != null) ? workweek.getCalendarID() : DecisionGraph.STANDARD_CALENDAR_ID);
        resources.add(res.getResourceID(), res, null);
        document.setResources(resources, null);
        return new Resource(res, document);
    }

    /**
     * The first candidate name is the "copy of" pattern around the original name. If that is
     * taken, the numbered copy pattern counts up from 1.
     */
    public Resource copyResource(Resource arg) {
        boolean nameExists;
        String name = arg.getName();
        String newName = MessageFormat.format(FLRes.r.get("fl.copy.of.0"), name);
        int nameN = 0;
        GenericObjectList<com.lannetia.app.project.Resource> resources = getResourcesDeepCopy();
        while (true) {
            nameExists = false;
            for (com.lannetia.app.project.Resource r : document.getResources().elements()) {
                if (r.getName().equals(newName)) {nameExists = true; break;}
            }
            if (!nameExists) {
                break;
            } else {
                newName = MessageFormat.format(FLRes.r.get("fl.copy.0.of.1"), (nameN += 1), name);
            }
        }

        // The copy is built from the next resource ID and the source resource, then renamed.
        com.lannetia.app.project.Resource res = new com.lannetia.app.project.Resource(document.graph().nextRID(), arg);
        res.setName(newName);
        resources.add(res.getResourceID(), res, null);
        document.setResources(resources, null);
        return new Resource(res, document);
    }

    /**
     * Replaces the stored resource with one built from arg, but only when its ID already exists.
     * Unknown IDs are silently ignored.
     */
    public void updateResource(Resource arg) {
        GenericObjectList<com.lannetia.app.project.Resource> resources = getResourcesDeepCopy();
        if (resources.get(arg.getResourceID()) != null) {
            resources.add(arg.getResourceID(), new com.lannetia.app.project.Resource(arg), null);
            document.setResources(resources, null);
        }
    }

    /**
     * Removes the resource if its ID exists. setResources receives a map from the removed ID to 0.
     */
    public void removeResource(Resource arg) {
        GenericObjectList<com.lannetia.app.project.Resource> resources = getResourcesDeepCopy();
        if (resources.get(arg.getResourceID()) != null) {
            resources.remove(arg.getResourceID());
            HashMap<Integer, Integer> rIDs = new HashMap<Integer, Integer>();
            rIDs.put(arg.getResourceID(), 0);
            document.setResources(resources, rIDs);
        }
    }

    /**
     * Returns the first resource whose name equals resourceName exactly, or null.
     */
    public Resource resourceByName(String resourceName) {
        if (document.getResources() != null) {
            for (com.lannetia.app.project.Resource r : document.getResources().elements()) {
                if (r.getName().equals(resourceName)) {
                    return new Resource(r, document);
                }
            }
        }
        return null;
    }

    /**
     * Same pattern as getResourcesDeepCopy, keyed by calendar ID.
     */
    private GenericObjectList<Workweek> getCalendarsDeepCopy() {
        GenericObjectList<Workweek> calendars = document.getCalendars();
        GenericObjectList<Workweek> copy = new GenericObjectList<Workweek>();
        if (calendars != null) {
            for (Workweek w : calendars.elements()) {
                copy.add(w.getCalendarID(), new Workweek(w), null);
            }
        }
        return copy;
    }

    /**
     * The scripting wrappers are built from the copied calendars.
     */
    public PyList getCalendars() {
        PyList l = new PyList();
        for (Workweek w : getCalendarsDeepCopy().elements()) {
            l.add(new com.lannetia.app.scripting.user.Workweek(w));
        }
        return l;
    }

    /**
     * A calendar with a null name counts as the localized standard name when checking for clashes.
     * The new calendar takes its hours per day from the application's default work hours setting.
     */
    public com.lannetia.app.scripting.user.Workweek createCalendar() {
        String newName = FLRes.r.get("fl.calendar.list.unnamed.calendar");
        int nameN = 0;
        GenericObjectList<Workweek> calendars = getCalendarsDeepCopy();
        while (true) {
            boolean nameExists = false;
            for (Workweek w : calendars.elements()) {
                String calName = w.getName();
                if (calName == null) {calName = FLRes.r.get("fl.standard");}    // map null name to standard calendar name
                if (calName.equals(newName)) {nameExists = true; break;}
            }
            if (!nameExists) {
                break;
            } else {
                newName = MessageFormat.format(FLRes.r.get("fl.calendar.list.unnamed.calendar.0"), (nameN += 1));
            }
        }
        Workweek cal = new Workweek(document.graph().nextCID(), newName);
        cal.setHoursPerDay(FLApplication.myApp().getSettings().getDefaultWorkHours());
        calendars.add(cal.getCalendarID(), cal, null);
        document.setCalendars(calendars, null);
        return new com.lannetia.app.scripting.user.Workweek(cal);
    }

    /**
     * workDays must be non-zero, and workHours must lie in [1, 23]. For example, 8.0 passes and
     * 0.5 throws. Name clashes are resolved as in createResource with parameters.
     */
    public com.lannetia.app.scripting.user.Workweek createCalendar(String name, int workDays, double workHours) throws ScriptingException {
        if (name == null) {throw new ScriptingException("name parameter cannot be None");}
        if (workDays == 0) {throw new ScriptingException("workdays parameter cannot be zero");}
        if (workHours < 1.0 || workHours > 23.0) {throw new ScriptingException("workhours parameter our of range");}
        GenericObjectList<Workweek> calendars = document.getCalendars();
        String newName = name;
        if (calendars != null) {
            int nameN = 0;
            while (true) {
                boolean nameExists = false;
                for (Workweek w : calendars.elements()) {
                    String calName = w.getName();
                    if (calName == null) {calName = FLRes.r.get("fl.standard");}    // map null name to standard calendar name
                    if (newName.equals(calName)) {nameExists = true; break;}
                }
                if (!nameExists) {
                    break;
                } else {
                    newName = MessageFormat.format(FLRes.r.get("fl.copy.0.of.1"), (nameN += 1), name);
                }
            }
        } else {
            calendars = new GenericObjectList<Workweek>();
        }
        Workweek cal = new Workweek(document.graph().nextCID(), newName, workDays, workHours);
        calendars.add(cal.getCalendarID(), cal, null);
        document.setCalendars(calendars, null);
        return new com.lannetia.app.scripting.user.Workweek(cal);
    }

    /**
     * A null argument copies the standard workweek. Its null name is shown as the localized
     * standard name, so the copy's name is built from that.
     */
    public com.lannetia.app.scripting.user.Workweek copyCalendar(com.lannetia.app.scripting.user.Workweek arg) {
        boolean nameExists;
        Workweek source = arg;
        if (source == null) {
            source = (Workweek)document.getStandardWorkweek();
        }
        String name = source.getName();
        if (name == null) {name = FLRes.r.get("fl.standard");}    // map null name to standard calendar name
        String newName = MessageFormat.format(FLRes.r.get("fl.copy.of.0"), name);
        int nameN = 0;
        GenericObjectList<Workweek> calendars = getCalendarsDeepCopy();
        while (true) {
            nameExists = false;
            for (Workweek w : calendars.elements()) {
                String calName = w.getName();
                if (calName == null) {calName = FLRes.r.get("fl.standard");}    // map null name to standard calendar name
                if (newName.equals(calName)) {nameExists = true; break;}
            }
            if (!nameExists) {
                break;
            } else {
                newName = MessageFormat.format(FLRes.r.get("fl.copy.0.of.1"), (nameN += 1), name);
            }
        }

        // The copy gets the next calendar ID before it is renamed.
        Workweek copy = new Workweek(document.graph().nextCID(), source);
        copy.setName(newName);
        calendars.add(copy.getCalendarID(), copy, null);
        document.setCalendars(calendars, null);
        return new com.lannetia.app.scripting.user.Workweek(copy);
    }

    /**
     * Replaces the stored calendar only when its ID already exists; otherwise nothing changes.
     */
    public void updateCalendar(com.lannetia.app.scripting.user.Workweek arg) {
        GenericObjectList<Workweek> calendars = getCalendarsDeepCopy();
        if (calendars.get(arg.getCalendarID()) != null) {
            calendars.add(arg.getCalendarID(), new Workweek(arg), null);
            document.setCalendars(calendars, null);
        }
    }

    /**
     * When the ID exists, the calendar is removed and setCalendars receives a map from the removed
     * ID to the standard calendar ID.
     */
    public void removeCalendar(com.lannetia.app.scripting.user.Workweek arg) {
        GenericObjectList<Workweek> calendars = getCalendarsDeepCopy();
        if (calendars.get(arg.getCalendarID()) != null) {
            calendars.remove(arg.getCalendarID());
            HashMap<Integer, Integer> cIDs = new HashMap<Integer, Integer>();
            cIDs.put(arg.getCalendarID(), DecisionGraph.STANDARD_CALENDAR_ID);
            document.setCalendars(calendars, cIDs);
        }
    }

    /**
     * Null names match the localized standard name, so scripts can look up the standard calendar
     * by that name.
     */
    public com.lannetia.app.scripting.user.Workweek calendarByName(String calendarName) {
        GenericObjectList<Workweek> calendars = document.getCalendars();
        if (calendars != null) {
            for (Workweek w : calendars.elements()) {
                String calName = w.getName();
                if (calName == null) {calName = FLRes.r.get("fl.standard");}    // map null name to standard calendar name
                if (calName.equals(calendarName)) {
                    return new com.lannetia.app.scripting.user.Workweek(w);
                }
            }
        }
        return null;
    }

    /**
     * A path that is not a regular file throws before importing. A null path passes a null file to
     * the window's class operations. Returns null, not an empty list, when nothing was imported.
     */
    public PyList importDomain(String domainPath) throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        File inFile = null;
        if (domainPath != null) {
            inFile = new File(domainPath);
            if (!inFile.isFile()) {throw new ScriptingException("Not a file: " + domainPath);}
        }
        Set c = document.myDocumentController().myWindow().getClassOperations().importDomain(inFile);
        if (c == null || c.size() == 0) {
            return null;
        }
        PyList l = new PyList();
        for (Iterator ix = c.iterator(); ix.hasNext();) {
            l.add(new com.lannetia.app.scripting.domain.Domain(document, (Domain)ix.next()));
        }
        return l;
    }

    /**
     * Throws if the document was closed; otherwise delegates.
     */
    public void saveDomainsAsDefaults() throws ScriptingException {
        if (closed) {throw new ScriptingException("Document closed");}
        document.saveDomainsAsDefaults();
    }

    /**
     * Only sets the project start date to null.
     */
    public void eraseProjectManagement() {
        document.setProjectStartDate(null);
    }

    /**
     * Builds the symbol value directly from generator and ID, not through the symbol manager.
     */
    public boolean isSymbolInUse(Symbol symbol) {
        return document.symbolInUse(new com.lorrerel.symbol.Symbol(symbol.getSymbolGenerator(), symbol.getSymbolID()));
    }

    public void swapSelectedElements() {
        document.swapSelectedElements();
    }

    /**
     * If an undo step is being coalesced, it is finished first, so the script's edits so far
     * become the step that is undone. The undo action runs only if it is enabled, and only then
     * are both caches dropped.
     */
    public void undo() {
        if (document.isCoalescingUndo()) {endCoalesceUndo();}
        if (document.getUndoSystem().canUndo()) {
            Action a = document.getUndoSystem().getUndoAction();
            if (a.isEnabled()) {
                a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "undo"));
                selection = null;
                all = null;
            }
        }
    }

    /**
     * Redo runs only when no coalescing is in progress and the redo action is enabled.
     */
    public void redo() {
        if (!document.isCoalescingUndo() && document.getUndoSystem().canRedo()) {
            Action a = document.getUndoSystem().getRedoAction();
            if (a.isEnabled()) {
                a.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "redo"));
                selection = null;
                all = null;
            }
        }
    }

    /** mask bits: 1 = reverse order, 2 = entities, 4 = junctors, 8 = out edges of each vertex */
    public void operate(GraphOperator operator, int mask) {
        // A null operator does nothing. While vertices are visited, the document's
        // scripted-operate flag is set, and the finally block clears it even when the operator
        // throws. For example, mask 10 (entities plus out edges) calls the operator on each entity
        // and then on each vertex's out edges, in forward order.
        if (operator == null) {return;}
        document.setIsScriptedOperate(true);
        try {
            LogicGraph lg = document.graph();
            LinkedList vertices = lg.orderedVertices();
            // Bit 1 walks the ordered vertex list backwards with descendingIterator.
            for (Iterator ix = ((mask & Application.OPERATE_REVERSE) != 0) ? vertices.descendingIterator() : vertices.listIterator(); ix.hasNext();) {
                Vertex vertex = (Vertex)ix.next();
                if ((mask & Application.OPERATE_ENTITY) != 0 && lg.isEntity(vertex)) {
                    operator.operate(new Entity(document, vertex.eid()));
                } else if ((mask & Application.OPERATE_JUNCTOR) != 0 && lg.isJunctor(vertex)) {
                    operator.operate(new Junctor(document, vertex.eid()));
                }
                if ((mask & Application.OPERATE_EDGE) != 0) {
                    // Out edges come from the graph's internal acyclic graph and are visited for
                    // every vertex in the walk, whatever its kind.
                    for (com.lorrerel.graph.Edge edge : lg.internalAcyclicGraph().outEdges(vertex)) {
                        operator.operate(new Edge(document, edge.eid()));
                    }
                }
            }
        } finally {
            document.setIsScriptedOperate(false);
        }
    }

    /**
     * Runs the document's deferred operations with the scripted flag set, clearing it in finally.
     */
    public void operateAll() {
        document.setIsScriptedOperate(true);
        try {
            document.performDeferredOperate();
        } finally {
            document.setIsScriptedOperate(false);
        }
    }

    /**
     * id can be a class name string, a (domain, class) tuple, or a one-element tuple; any other
     * type returns null. With a domain, the first exact match in that domain is returned. Without
     * one, the first non-built-in match in any domain wins, and a built-in match is used only if
     * nothing else matches.
     */
    public EntityClass getEntityClassByName(PyObject id) {
        EntityClass ec = null;
        String dom = null;
        String entityClass = null;
        if (id instanceof PyString) {
            entityClass = id.asString();
        } else if (id instanceof PyTuple) {
            PyTuple tuple = (PyTuple)id;
            if (tuple.size() > 1) {
                dom = tuple.get(0).toString();
                entityClass = tuple.get(1).toString();
            } else {
                entityClass = tuple.get(0).toString();
            }
        }

        if (entityClass != null) {
            com.lannetia.logicgraph.entityclass.EntityClass ecFound = null;
            // The labelled block lets the nested loops stop at the first accepted match.
            search:
            {
                for (Domain domain : document.getDomainManager().domains()) {
                    if (dom == null || domain.getName().equals(dom)) {
                        for (com.lannetia.logicgraph.entityclass.EntityClass ecl : domain.classes()) {
                            if (ecl.getName().equals(entityClass)) {
                                if (dom != null || !ecl.isBuiltIn()) {
                                    ec = new EntityClass(document, ecl);
                                    break search;
                                } else {
                                    ecFound = ecl;    // built-in match, used only if no other class matches
                                }
                            }
                        }
                    }
                }
                // If several domains hold built-in matches, the last one seen is used.
                if (ecFound != null) {ec = new EntityClass(document, ecFound);}
            }
        }
        return ec;
    }

    public String getExportPath() {
        return document.getExportPath();
    }

    /**
     * A new attribute accessor is created on every call.
     */
    public GraphUserDefinedAttributes getUser() {
        return new GraphUserDefinedAttributes(document);
    }

    /**
     * "none" and "inherited" return the shared constants. Text before the first colon is a class
     * name: it is loaded reflectively, and its static getInstance method supplies the generator.
     * The rest is the symbol ID, so "pkg.Gen:a:b" gives the ID "a:b". Without a colon, the
     * generator is null and the whole string is the ID.
     */
    public Symbol getSymbolByName(String idString) throws ScriptingException{
        if (idString.equals("none")) {return Application.NO_SYMBOL;}
        if (idString.equals("inherited")) {return Application.INHERIT_SYMBOL;}
        String id = idString;
        SymbolGenerator generator = null;
        int ix = idString.indexOf(':');
        if (ix >= 0) {
            String genName = idString.substring(0, ix);
            try{
                Class c = Class.forName(genName);
                java.lang.reflect.Method m = c.getMethod("getInstance");
                generator = (SymbolGenerator)m.invoke(null);
            } catch (Exception ex) {
                // Any failure to load the class or call getInstance is reported as an unknown
                // generator.
                throw new ScriptingException("Unknown symbol generator '" + genName + "'");
            }
            id = idString.substring(ix + 1);
        }
        return new Symbol(generator, id);
    }

    public String getCanvasView() {return document.getCanvasMode();}

    /**
     * Only "graph" and "chart" are accepted; the mode is set through the controller.
     */
    public void setCanvasView(String arg) throws ScriptingException {
        if (!arg.equals("graph") && !arg.equals("chart")) {
            throw new ScriptingException("Unknown canvas mode '" + arg + "'");
        }
        document.myDocumentController().setCanvasMode(arg);
    }

    /**
     * Returns null outside chart mode. The frame starts at the corner view's bottom-right point
     * and takes the display list frame's width and height.
     */
    public PyTuple getChartFrame() {
        if (!document.getCanvasMode().equals("chart")) {return null;}
        Rectangle2D cornerFrame = ((ChartComponent)document.getCanvasComponent()).getCornerView().getBounds();
        Rect2i canvasFrame = document.getCanvasComponent().getDisplayListScreenFrame();
        PyObject[] arr = new PyObject[4];
        arr[0] = new PyFloat(cornerFrame.getMaxX());      // location of left edge
        arr[1] = new PyFloat(cornerFrame.getMaxY());      // top edge
        arr[2] = new PyFloat(canvasFrame.width());      // width
        arr[3] = new PyFloat(canvasFrame.height());      // height
        return new PyTuple(arr);
    }

    /**
     * The corner frame always starts at (0, 0) and has the corner view's size.
     */
    public PyTuple getChartCornerFrame() {
        if (!document.getCanvasMode().equals("chart")) {return null;}
        Rectangle2D cornerFrame = ((ChartComponent)document.getCanvasComponent()).getCornerView().getBounds();
        PyObject[] arr = new PyObject[4];
        arr[0] = new PyFloat(0.0f);      // location of left edge
        arr[1] = new PyFloat(0.0f);      // top edge
        arr[2] = new PyFloat(cornerFrame.getWidth());      // width
        arr[3] = new PyFloat(cornerFrame.getHeight());      // height
        return new PyTuple(arr);
    }

    /**
     * The row frame sits at x 0 just below the corner view and has the row view's size.
     */
    public PyTuple getChartRowFrame() {
        if (!document.getCanvasMode().equals("chart")) {return null;}
        Rectangle2D cornerFrame = ((ChartComponent)document.getCanvasComponent()).getCornerView().getBounds();
        Rectangle2D rowFrame = ((ChartComponent)document.getCanvasComponent()).getRowView().getBounds();
        PyObject[] arr = new PyObject[4];
        arr[0] = new PyFloat(0.0f);      // location of left edge
        arr[1] = new PyFloat(cornerFrame.getMaxY());      // top edge
        arr[2] = new PyFloat(rowFrame.getWidth());      // width
        arr[3] = new PyFloat(rowFrame.getHeight());      // height
        return new PyTuple(arr);
    }

    /**
     * The column frame sits at y 0 just right of the corner view and has the column view's size.
     */
    public PyTuple getChartColumnFrame() {
        if (!document.getCanvasMode().equals("chart")) {return null;}
        Rectangle2D cornerFrame = ((ChartComponent)document.getCanvasComponent()).getCornerView().getBounds();
        Rectangle2D columnFrame = ((ChartComponent)document.getCanvasComponent()).getColumnView().getBounds();
        PyObject[] arr = new PyObject[4];
        arr[0] = new PyFloat(cornerFrame.getMaxX());      // location of left edge
        arr[1] = new PyFloat(0.0f);      // top edge
        arr[2] = new PyFloat(columnFrame.getWidth());      // width
        arr[3] = new PyFloat(columnFrame.getHeight());      // height
        return new PyTuple(arr);
    }

    /**
     * Puts the integer values of the chart's line map into a tuple. The order follows the HashMap,
     * so it is not sorted.
     */
    public PyTuple getChartColumnLines() {
        if (!document.getCanvasMode().equals("chart")) {return null;}
        HashMap h = ((ChartComponent)document.getCanvasComponent()).determineLines();
        PyObject[] arr = new PyObject[h.size()];
        int ix = 0;
        for (Iterator jx = h.values().iterator(); jx.hasNext();) {arr[ix++] = new PyInteger((Integer)jx.next());}
        return new PyTuple(arr);
    }

    /**
     * Returns header rectangles keyed by column name, after operating and laying out. The
     * "chart-row" heading is the corner size less 2 in width, at the origin, so a 120x40 corner
     * gives (0, 0, 118, 40). Index and title are always present; the other columns appear only
     * when their rectangle is non-null.
     */
    public PyDictionary getChartHeaderRects() {
        if (!document.getCanvasMode().equals("chart")) {return null;}
        PyDictionary result = new PyDictionary();
        operateAll();
        document.layoutIfNeededButFrozen();
        ChartComponent chartComponent = (ChartComponent)document.getCanvasComponent();
        Rect2[] rects = chartComponent.calcLabelRects();
        Dimension cornerSize = chartComponent.getCornerView().getBounds().getSize();
        Delta2 headingSize = new Delta2(cornerSize.getWidth() - 2, cornerSize.getHeight());
        result.put("chart-row", GraphElem.makePyTupleFromRect2(new Rect2(Point2.ZERO, headingSize)));
        result.put("chart-index", GraphElem.makePyTupleFromRect2(rects[0]));
        result.put("chart-title", GraphElem.makePyTupleFromRect2(rects[1]));
        if (rects[2] != null) {result.put("chart-class", GraphElem.makePyTupleFromRect2(rects[2]));}
        if (rects[3] != null) {result.put("chart-entityid", GraphElem.makePyTupleFromRect2(rects[3]));}
        if (rects[4] != null) {result.put("chart-effort", GraphElem.makePyTupleFromRect2(rects[4]));}
        if (rects[5] != null) {result.put("chart-startdate", GraphElem.makePyTupleFromRect2(rects[5]));}
        if (rects[6] != null) {result.put("chart-finishdate", GraphElem.makePyTupleFromRect2(rects[6]));}
        if (rects[7] != null) {result.put("chart-resources", GraphElem.makePyTupleFromRect2(rects[7]));}
        return result;
    }

    /**
     * All eight column titles are put in, even when a title is null.
     */
    public PyDictionary getChartHeaderTitles() {
        if (!document.getCanvasMode().equals("chart")) {return null;}
        PyDictionary result = new PyDictionary();
        String[] strings = ((ChartComponent)document.getCanvasComponent()).getColumnHeaderTitles();
        result.put("chart-index", strings[0]);
        result.put("chart-title", strings[1]);
        result.put("chart-class", strings[2]);
        result.put("chart-entityid", strings[3]);
        result.put("chart-effort", strings[4]);
        result.put("chart-startdate", strings[5]);
        result.put("chart-finishdate", strings[6]);
        result.put("chart-resources", strings[7]);
        return result;
    }

    /**
     * Null or empty text is returned unchanged. The width is cut to an int, so 99.9 allows 99
     * units.
     */
    public String truncateWithEllipsis(String text, FontSpec font, double width) {
        if (text == null || text.length() == 0) {return text;}
        Font f = new GraphFontSpec(font.getFamily(), font.getStyle(), font.getSize()).generateFont();
        Graphics2D g2 = (Graphics2D)document.getCanvasComponent().getGraphics();
        FontRenderContext frc = g2.getFontRenderContext();
        g2.dispose();
        return StringUtils.truncateWithEllipsis(text, f, frc, (int)width);
    }

    /**
     * The map of named fonts is built on the first call. A font is measured with calcFont on
     * lookup when hasExtraData is false, and measured specs stay in the map for later calls.
     * Unknown names return null.
     */
    public FontSpec findStaticFont(String fontName) throws ScriptingException {
        if (fontSpecMap == null) {
            fontSpecMap = new HashMap<String, FontSpec>();
            fontSpecMap.put("spinnerLarge",    new FontSpec(Spinner.numericFont()));
            fontSpecMap.put("spinnerSmall",    new FontSpec(Spinner.smallNumericFont()));
            fontSpecMap.put("spinnerUndefined", new FontSpec(Spinner.undefinedFont()));
            fontSpecMap.put("noteIcon",        new FontSpec(NoteIcon.NOTE_NUMBER_FONT));
            fontSpecMap.put("noteNumber",      new FontSpec(AnnotationShape.NOTE_NUMBER_FONT));
            fontSpecMap.put("date",            new FontSpec(EntityShape.getDateFont()));
            fontSpecMap.put("dateBold",        new FontSpec(EntityShape.getPreferDateFont()));
            fontSpecMap.put("capEntityID",     new FontSpec(EntityEdgeCapShape.getCapFont()));
            fontSpecMap.put("row",             new FontSpec(ChartComponent.getRowFont()));
            fontSpecMap.put("rowBold",         new FontSpec(ChartComponent.getRowBoldFont()));
            fontSpecMap.put("chartCalendar",   new FontSpec(ChartComponent.getCalendarHeaderFont()));
            fontSpecMap.put("junctorLarge",    new FontSpec(JunctorShape.SINGLE_CHAR_LABEL_FONT));
            fontSpecMap.put("junctorSmall",    new FontSpec("SansSerif", Font.BOLD, 8));
            fontSpecMap.put("junctorChart",    new FontSpec("SansSerif", Font.BOLD, 6));
        }
        FontSpec result = fontSpecMap.get(fontName);
        if (result != null && !result.hasExtraData()) {
            calcFont(result);
        }
        return result;
    }

    public double getZoomFraction() { return document.getZoomFraction(); }

    public void setZoomFraction(double arg) { document.setZoomFraction(arg); }

    /**
     * Reads the document's graphCompactness field directly.
     */
    public Double getGraphCompactness() { return document.graphCompactness; }

    public void setGraphCompactness(Double arg) { document.setGraphCompactness(arg); }

    /**
     * Asks this document's window to move the document to the top.
     */
    public void moveToTop() { document.myDocumentController().myWindow().moveToTop(document); }
}
