/*
 * Extends a logic graph with project-scheduling data: per-element attributes such as confidence,
 * completion, dates, effort and resource assignment, project-level dates, and lists of resources
 * and work-week calendars keyed by ID. Every change goes through setAttribute or a list add with
 * an UndoableEdit, and changes to the operator family are recorded by two inner undoable edits.
 * operate() first runs the parent's evaluation. When a project start date is set, it then derives
 * completion, ranks the vertices, and schedules them forward from the start or backward from the
 * end, before filling in dates for junctors and top-level groups. toElement and the Element
 * constructor carry operators, resources and calendars through XML, and the constructor rebuilds
 * the ID counters and calls operate.
 */
package com.lannetia.decisiongraph;

import com.lorrerel.FuzzyBoolean;
import com.lorrerel.GenericObjectList;
import com.lorrerel.MathUtils;
import com.lorrerel.NamedCompoundEdit;
import com.lorrerel.graph.AbstractGraph;
import com.lorrerel.graph.EID;
import com.lorrerel.graph.Edge;
import com.lorrerel.graph.GraphElement;
import com.lorrerel.graph.GroupRequiredException;
import com.lorrerel.graph.Vertex;
import com.lorrerel.xml.XML;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLRes;
import com.lannetia.app.project.BasicForwardScheduler;
import com.lannetia.app.project.BasicReverseScheduler;
import com.lannetia.app.project.FLDate;
import com.lannetia.app.project.FLTimeInterval;
import com.lannetia.app.project.Resource;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.project.Scheduler;
import com.lannetia.app.project.Workweek;
import com.lannetia.logicgraph.LogicGraph;
import com.lannetia.logicgraph.entityclass.DomainManager;
import com.lannetia.logicgraph.entityclass.EntityClass;
import com.lannetia.logicgraph.operator.EdgeOperator;
import com.lannetia.logicgraph.operator.OperatorFamily;
import com.lannetia.logicgraph.operator.VertexOperator;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoableEdit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DecisionGraph extends LogicGraph
{
	/**
	 * Bounds and default for edge weights; getEdgeWeight falls back to NEUTRAL_EDGE_WEIGHT when an
	 * edge has no "weight" attribute.
	 */
	public static final double MIN_EDGE_WEIGHT = -1;
	public static final double NEUTRAL_EDGE_WEIGHT = 0;
	public static final double MAX_EDGE_WEIGHT = 1;
	/**
	 * Resources keyed by resource ID; null until setResource or the XML constructor creates the
	 * list, and set back to null by deleteAllResources.
	 */
	protected GenericObjectList<Resource> resources;
	/**
	 * Work-week calendars keyed by calendar ID; created lazily by getWorkweek, setWorkweek or
	 * setCalendar, or loaded by the XML constructor.
	 */
	protected GenericObjectList<Workweek> calendars;
	protected Vector<Integer> layersOrder;
	/**
	 * ID under which getWorkweek stores the standard calendar; nextCID starts one above it so new
	 * calendars never take this slot.
	 */
	public static final int STANDARD_CALENDAR_ID = 1;
	/**
	 * Each nextXID() method returns the current counter and then increments it, so the first
	 * nextCID() returns 2 and leaves 3. The XML constructor raises nextRID and nextCID past the
	 * largest loaded ID.
	 */
	public int nextCID = 2;
	public int nextRID = 1;
	public int nextLID = 1;
	private static final String DECISION_GRAPH_TAG = "decisionGraph";
	private static final String ENTITY_OPERATOR_TAG = "entityOperator";
	private static final String DEFAULT_JUNCTOR_OPERATOR_TAG = "defaultJunctorOperator";
	private static final String CLASS_ATTR = "class";
	private static final String RESOURCES_TAG = "resources";
	private static final String CALENDARS_TAG = "calendars";

	public int nextRID() {
		return nextRID++;
	}

	public int nextCID() {
		return nextCID++;
	}

	public int nextLID() {
		return nextLID++;
	}

	/**
	 * Deletes the entries through the list so the removals join the given edit, then drops the
	 * list so a later setResource starts a new one.
	 */
	public void deleteAllResources(UndoableEdit ue) {
		if (resources != null)
			resources.deleteAll(ue);
		resources = null;
	}

	public void deleteAllCalendars(UndoableEdit ue) {
		if (calendars != null)
			calendars.deleteAll(ue);
		calendars = null;
	}

	public Object getConfidence(GraphElement element) {
		return getAttribute(element, "confidence");
	}

	public void setConfidence(GraphElement element, Object confidence, UndoableEdit edit) {
		setAttribute(element, "confidence", confidence, edit);
	}

	/**
	 * An unset completion reads as 0.0, so operate's check for a completion of at least 1.0 treats
	 * such an entity as not complete.
	 */
	public Object getCompletion(GraphElement element) {
		Object result = getAttribute(element, "completion");
		if (result == null)
			result = 0.0;
		return result;
	}

	public void setCompletion(GraphElement element, Object completion, UndoableEdit edit) {
		setAttribute(element, "completion", completion, edit);
	}

	public Object getProjectStartDate() {
		return getAttribute("projectstartdate");
	}

	public void setProjectStartDate(Object obj, UndoableEdit ue) {
		setAttribute("projectstartdate", obj, ue);
	}

	public Object getProjectEndDate() {
		return getAttribute("projectenddate");
	}

	public void setProjectEndDate(Object obj, UndoableEdit ue) {
		setAttribute("projectenddate", obj, ue);
	}

	public Object getProjectStartTime() {
		return getAttribute("projectstarttime");
	}

	public void setProjectStartTime(Object obj, UndoableEdit ue) {
		setAttribute("projectstarttime", obj, ue);
	}

	public Object getProjectEndTime() {
		return getAttribute("projectendtime");
	}

	public void setProjectEndTime(Object obj, UndoableEdit ue) {
		setAttribute("projectendtime", obj, ue);
	}

	public Object getProjectActualStartDate() {
		return getAttribute("projectactualstartdate");
	}

	public void setProjectActualStartDate(Object obj, UndoableEdit ue) {
		setAttribute("projectactualstartdate", obj, ue);
	}

	public Object getProjectActualEndDate() {
		return getAttribute("projectendstartdate");
	}

	public void setProjectActualEndDate(Object obj, UndoableEdit ue) {
		setAttribute("projectendstartdate", obj, ue);
	}

	public Object getProjectEarliestDate() {
		return getAttribute("projectearliestdate");
	}

	public void setProjectEarliestDate(Object obj, UndoableEdit ue) {
		setAttribute("projectearliestdate", obj, ue);
	}

	public Object getProjectLatestDate() {
		return getAttribute("projectlatestdate");
	}

	public void setProjectLatestDate(Object obj, UndoableEdit ue) {
		setAttribute("projectlatestdate", obj, ue);
	}

	/**
	 * Returns the calendar under STANDARD_CALENDAR_ID, creating a Monday-to-Friday one with the
	 * application's default work hours and the localized "fl.standard" name when it is missing.
	 * The creation is added with a null edit, so it is not part of any undo step. Callers such as
	 * operate cast the Object result to Workweek.
	 */
	public Object getWorkweek() {
		Workweek result = null;
		if (calendars != null)
			result = calendars.get(STANDARD_CALENDAR_ID);
		if (result == null) {
			result = new Workweek(STANDARD_CALENDAR_ID, Workweek.MONDAY_TO_FRIDAY, FLApplication.myApp().getSettings().getDefaultWorkHours(), null, FLRes.r.get("fl.standard"));
			if (calendars == null)
				calendars = new GenericObjectList<Workweek>();
			calendars.add(STANDARD_CALENDAR_ID, result, null);
		}
		return result;
	}

	public void setWorkweek(Workweek calendar, UndoableEdit undoableEdit) {
		assert (calendar != null) && (calendar instanceof Workweek);
		if (calendars == null) {
			calendars = new GenericObjectList<Workweek>();
		}
		calendars.add(calendar.getCalendarID(), calendar, undoableEdit);
	}

	/**
	 * Calling getWorkweek first means the returned list is never null and holds the standard
	 * calendar.
	 */
	public GenericObjectList<Workweek> getCalendars() {
		if (calendars == null)
			getWorkweek();
		return calendars;
	}

	public void setCalendar(Workweek calendar, UndoableEdit undoableEdit) {
		if (calendars == null) {
			calendars = new GenericObjectList<Workweek>();
		}
		calendars.add(calendar.getCalendarID(), calendar, undoableEdit);
	}

	/**
	 * A deletion is written as adding null under the calendar's ID, so it goes through the same
	 * undoable add path as setCalendar; nothing happens when no list exists yet.
	 */
	public void deleteCalendar(Workweek calendar, UndoableEdit undoableEdit) {
		if (calendars != null)
			calendars.add(calendar.getCalendarID(), null, undoableEdit);
	}

	/**
	 * Unlike getCalendars, this can return null when no resource was ever set or loaded.
	 */
	public GenericObjectList<Resource> getResources() 
	{
		return resources;
	}

	public void setResource(Resource res, UndoableEdit undoableEdit) 
	{
		if (resources == null) {
			resources = new GenericObjectList<Resource>();
		}
		resources.add(res.getResourceID(), res, undoableEdit);
	}

	/**
	 * Mirrors deleteCalendar: null is added under the resource's ID with the given edit.
	 */
	public void deleteResource(Resource res, UndoableEdit undoableEdit) 
	{
		if (resources != null)
			resources.add(res.getResourceID(), null, undoableEdit);
	}

	public Object getResource(GraphElement element) {
		return getAttribute(element, "resource");
	}

	public void setResource(GraphElement element, Object resource, UndoableEdit edit) {
		setAttribute(element, "resource", resource, edit);
	}

	/**
	 * Reads the stored attribute name and falls back to START_DATE when unset, which makes operate
	 * schedule forward from the project start.
	 */
	public ScheduleBasis getScheduleBasis() {
		ScheduleBasis result;
		Object val = getAttribute("schedulebasis");
		if (val != null) {
			result = ScheduleBasis.fromAttributeName(val.toString());
		} else {
			result = ScheduleBasis.START_DATE;
		}
		return result;
	}

	public void setScheduleBasis(Object val, UndoableEdit ue) {
		setAttribute("schedulebasis", val, ue);
	}

	public Object getStartDate(GraphElement element) {
		return getAttribute(element, "startdate");
	}

	public void setStartDate(GraphElement element, Object date, UndoableEdit edit) {
		setAttribute(element, "startdate", date, edit);
	}

	public Object getStartTime(GraphElement element) {
		return getAttribute(element, "starttime");
	}

	public void setStartTime(GraphElement element, Object time, UndoableEdit edit) {
		setAttribute(element, "starttime", time, edit);
	}

	public Object getPreferStartDate(GraphElement element) {
		return getAttribute(element, "preferstartdate");
	}

	public void setPreferStartDate(GraphElement element, Object date, UndoableEdit edit) {
		setAttribute(element, "preferstartdate", date, edit);
	}

	public Object getEndDate(GraphElement element) {
		return getAttribute(element, "enddate");
	}

	public void setEndDate(GraphElement element, Object date, UndoableEdit edit) {
		setAttribute(element, "enddate", date, edit);
	}

	public Object getEndTime(GraphElement element) {
		return getAttribute(element, "endtime");
	}

	public void setEndTime(GraphElement element, Object time, UndoableEdit edit) {
		setAttribute(element, "endtime", time, edit);
	}

	public Object getPreferEndDate(GraphElement element) {
		return getAttribute(element, "preferenddate");
	}

	public void setPreferEndDate(GraphElement element, Object date, UndoableEdit edit) {
		setAttribute(element, "preferenddate", date, edit);
	}

	/**
	 * Only a Boolean value counts; null or any other type reads as false.
	 */
	public boolean getPreferDateError(GraphElement element) {
		boolean result = false;
		Object val = getAttribute(element, "transient:preferdateerror");
		if (val instanceof Boolean) {
			result = (Boolean) val;
		}
		return result;
	}

	/**
	 * A false flag is stored as null rather than Boolean.FALSE, which getPreferDateError reads as
	 * false.
	 */
	public void setPreferDateError(GraphElement element, boolean error, UndoableEdit edit) {
		setAttribute(element, "transient:preferdateerror", error ? Boolean.TRUE : null, edit);
	}

	/**
	 * Prefers the FLTimeInterval stored under "efforttime". Otherwise it converts the numeric
	 * "effort" with FLTimeInterval.fromSeconds and the same factor 8 that setEffort uses. It
	 * returns null when neither attribute is set, and a non-Number "effort" throws
	 * ClassCastException.
	 */
	public Object getEffort(GraphElement element) {
		Object result = getAttribute(element, "efforttime");
		if (result instanceof FLTimeInterval)
			return result;
		result = getAttribute(element, "effort");
		if (result != null) {
			return FLTimeInterval.fromSeconds(((Number)result).doubleValue(), 8);
		}
		return null;
	}

	/**
	 * Keeps the two effort attributes in step. An interval also writes its numeric form, and a
	 * number also writes its interval form. Anything else, null included, clears both, so
	 * getEffort then returns null.
	 */
	public void setEffort(GraphElement element, Object effort, UndoableEdit edit) {
		if (effort instanceof FLTimeInterval) {
			setAttribute(element, "efforttime", effort, edit);
			setAttribute(element, "effort", Double.valueOf(((FLTimeInterval)effort).toTimeInterval(8)), edit);
		} else if (effort instanceof Number) {
			setAttribute(element, "efforttime", FLTimeInterval.fromSeconds(((Number)effort).doubleValue(), 8), edit);
			setAttribute(element, "effort", effort, edit);
		} else {
			setAttribute(element, "effort", null, edit);
			setAttribute(element, "efforttime", null, edit);
		}
	}

	public Object getActualDuration(GraphElement element) {
		return getAttribute(element, "transient:actualduration");
	}

	public void setActualDuration(GraphElement element, Object duration, UndoableEdit edit) {
		setAttribute(element, "transient:actualduration", duration, edit);
	}

	public Object getUtilization(GraphElement element) {
		return getAttribute(element, "utilization");
	}

	public void setUtilization(GraphElement element, Object util, UndoableEdit edit) {
		setAttribute(element, "utilization", util, edit);
	}

	/**
	 * Stored as the enum's attribute-name string and turned back into a ResourceAssignment on
	 * read; the cast means a non-String stored value throws ClassCastException.
	 */
	public Object getResourceAssignment(GraphElement element) {
		Object result = getAttribute(element, "assignment");
		if (result != null)
			result = ResourceAssignment.fromAttributeName((String)result);
		return result;
	}

	/**
	 * Converts to the attribute-name string before storing; null clears the attribute.
	 */
	public void setResourceAssignment(GraphElement element, Object ra, UndoableEdit edit) {
		if (ra != null)
			ra = ((ResourceAssignment)ra).toAttributeName();
		setAttribute(element, "assignment", ra, edit);
	}

    /**
     * Undo record for a change of the family's forward entity operator. Per-vertex operator
     * changes made by setEntityOperator are recorded as separate edits in the same UndoableEdit.
     */
    private class SetEntityOperatorEdit extends AbstractUndoableEdit {
        private static final long serialVersionUID = 1L;
        private VertexOperator oldOperator;
        private VertexOperator newOperator;

        public SetEntityOperatorEdit(VertexOperator oldOperator, VertexOperator newOperator) {
            this.oldOperator = oldOperator;
            this.newOperator = newOperator;
        }

        @Override
        public String getPresentationName() {
            return this.getClass().getSimpleName();
        }

        @Override
        public void undo() throws CannotUndoException {
            // AbstractUndoableEdit.undo throws CannotUndoException unless the edit is in an
            // undoable state, so the operator is only swapped after that check passes.
            super.undo();
            operatorFamily().setForwardEntityOperator(oldOperator);
        }

        @Override
        public void redo() throws CannotUndoException {
            super.redo();
            operatorFamily().setForwardEntityOperator(newOperator);
        }
    }

    /**
     * Undo record for a change of the family's default forward junctor operator; it swaps only the
     * family-level value, not any vertex's operator.
     */
    private class SetDefaultJunctorOperatorEdit extends AbstractUndoableEdit {
        private static final long serialVersionUID = 1L;
        private VertexOperator oldOperator;
        private VertexOperator newOperator;

        public SetDefaultJunctorOperatorEdit(VertexOperator oldOperator, VertexOperator newOperator) {
            this.oldOperator = oldOperator;
            this.newOperator = newOperator;
        }

        @Override
        public String getPresentationName() {
            return this.getClass().getSimpleName();
        }

        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            operatorFamily().setForwardJunctorOperator(oldOperator);
        }

        @Override
        public void redo() throws CannotUndoException {
            super.redo();
            operatorFamily().setForwardJunctorOperator(newOperator);
        }
    }

	public Double getEdgeWeight(Edge edge) {
        // The cast expects a Double; a weight stored as another Number type throws
        // ClassCastException here.
        Double weight = (Double) getAttribute(edge, "weight");
        // A null means this edge has not been set, return the default weight
        return weight != null ? weight : NEUTRAL_EDGE_WEIGHT;
	}

	public void setEdgeWeight(Edge edge, Double weight, UndoableEdit edit) {
	    // A neutral weight on a back edge is stored as no attribute at all
	    if (isBackEdge(edge) && weight == NEUTRAL_EDGE_WEIGHT) {
	    	// Only back edges are cleared this way; a forward edge set to the neutral weight keeps
	    	// an explicit 0.
	    	weight = null;
	    }
        setAttribute(edge, "weight", weight, edit);
	}

	public VertexOperator entityOperator() {
	    return operatorFamily().forwardEntityOperator();
	}

	/**
	 * Does nothing when the operator already matches, so repeated calls add no edits. Otherwise it
	 * records the family change, reading the old operator before it is replaced, then updates
	 * every entity's forward operator with the same edit so one undo reverts both. The edit must
	 * be non-null, because addEdit is called on it directly.
	 */
	public void setEntityOperator(VertexOperator operator, UndoableEdit edit) {
	    if (!operator.equals(entityOperator())) {
    	    edit.addEdit(new SetEntityOperatorEdit(entityOperator(), operator));
    	    operatorFamily().setForwardEntityOperator(operator);
            for (Vertex v : entities())
                setForwardOperator(v, operator, edit);
	    }
	}

	public VertexOperator defaultJunctorOperator() {
	    return operatorFamily().forwardJunctorOperator();
	}

	/**
	 * Unlike setEntityOperator, existing junctor vertices keep their own operators; only the
	 * family default changes. A non-null edit is required.
	 */
	public void setDefaultJunctorOperator(VertexOperator operator, UndoableEdit edit) {
	    if (!operator.equals(defaultJunctorOperator())) {
	        edit.addEdit(new SetDefaultJunctorOperatorEdit(defaultJunctorOperator(), operator));
	        operatorFamily().setForwardJunctorOperator(operator);
	    }
	}

	@Override
    public Element toElement(Document doc, boolean includeMetaData) {
        // The parent's element is built first and then nested inside the decisionGraph element.
        Element e = super.toElement(doc, includeMetaData);

        VertexOperator operator = entityOperator();
        Element entityOperatorElement = XML.newElement(doc, ENTITY_OPERATOR_TAG, operator);
        // The class name stored here is what the Element constructor passes to
        // entityOperatorForClassName to get the operator back.
        XML.setAttribute(entityOperatorElement, CLASS_ATTR, operator.getClass().getName());

        VertexOperator junctorOperator = defaultJunctorOperator();
        Element defaultJunctorOperatorElement = XML.newElement(doc, DEFAULT_JUNCTOR_OPERATOR_TAG, junctorOperator);
        XML.setAttribute(defaultJunctorOperatorElement, CLASS_ATTR, junctorOperator.getClass().getName());

        // Child order is entity operator, default junctor operator, then the parent's logicGraph
        // element; the optional resources and calendars lists follow.
        Element decisionGraphElement = XML.newElement(doc, DECISION_GRAPH_TAG, entityOperatorElement, defaultJunctorOperatorElement, e);

        if (resources != null) {
        	Element listElement = doc.createElement(RESOURCES_TAG);
        	resources.appendElements(doc, listElement);
        	// A list element with no children is left out, so an empty resource list does not
        	// appear in the output.
        	if (listElement.hasChildNodes())
        		decisionGraphElement.appendChild(listElement);
        }
        if (calendars != null) {
        	Element listElement = doc.createElement(CALENDARS_TAG);
        	calendars.appendElements(doc, listElement);
        	if (listElement.hasChildNodes())
        		decisionGraphElement.appendChild(listElement);
        }

        return decisionGraphElement;
    }

	public DecisionGraph() {
        // A new graph starts with a fresh DecisionGraphOperatorFamily; calendars and resources
        // stay null until first used.
        super(new DecisionGraphOperatorFamily());
	}

	/**
	 * Reverses toElement. The parent reads the nested logicGraph element, then the entity and
	 * default junctor operators are resolved from their stored class names.
	 */
	public DecisionGraph(Element decisionGraphElement) throws Exception {
        super(XML.childElement(decisionGraphElement, "logicGraph"));

        OperatorFamily operatorFamily = operatorFamily();

        Element operatorElement = XML.childElement(decisionGraphElement, ENTITY_OPERATOR_TAG);
        String className = XML.getAttribute(operatorElement, CLASS_ATTR);
        VertexOperator entityOperator = operatorFamily.entityOperatorForClassName(className, false);
        operatorFamily.setForwardEntityOperator(entityOperator);

        operatorElement = XML.childElement(decisionGraphElement, DEFAULT_JUNCTOR_OPERATOR_TAG);
        className = XML.getAttribute(operatorElement, CLASS_ATTR);
        VertexOperator junctorOperator = operatorFamily.junctorOperatorForClassName(className, false);
        operatorFamily.setForwardJunctorOperator(junctorOperator);

        EdgeOperator edgeOperator = operatorFamily.forwardEdgeOperator();
        // Every vertex's forward operator is reset from the family. Entities get the entity
        // operator, junctors a junctor operator of their current operator's class, and any other
        // vertex null; all reverse operators are cleared. Null edits keep this loading step out of
        // undo history.
        for (Vertex v : vertices()) {
            VertexOperator operator = null;
            if (isEntity(v))
                operator = entityOperator;
            else if (isJunctor(v))
                operator = operatorFamily.junctorOperatorForClassName(getForwardOperator(v).getClass().getName(), false);
            setForwardOperator(v, operator, null);
            setReverseOperator(v, null, null);
        }

        // Edges all get the family's forward edge operator and no reverse operator.
        for (Edge e : edges()) {
            setForwardOperator(e, edgeOperator, null);
            setReverseOperator(e, null, null);
        }

        Element resourcesElement = XML.childElement(decisionGraphElement, RESOURCES_TAG);
        if (resourcesElement != null) {
        	resources = new GenericObjectList<Resource>(Resource.class, resourcesElement);
            // Example: loaded resources with IDs 1, 4 and 2 leave nextRID at 5; an empty list
            // leaves it at 1.
            nextRID = 1;
            for (Resource res : resources.elements()) {
            	if (res.getResourceID() >= nextRID)
            		nextRID = res.getResourceID() + 1;
            }
        }
        Element calendarsElement = XML.childElement(decisionGraphElement, CALENDARS_TAG);
        if (calendarsElement != null) {
        	calendars = new GenericObjectList<Workweek>(Workweek.class, calendarsElement);
            // Starts at 2 so STANDARD_CALENDAR_ID stays reserved; calendars with IDs 1 and 3 give
            // nextCID 4.
            nextCID = 2;
            for (Workweek cal : calendars.elements()) {
            	if (cal.getCalendarID() >= nextCID)
            		nextCID = cal.getCalendarID() + 1;
            }
        }

        // Recomputes completion and schedule data for the loaded graph with a null edit, so
        // loading adds nothing to undo history.
        operate(null);
    }

    @Override
    public Collection<String> duplicateSubgraph(LogicGraph sourceGraph, AttributeFilter attributeFilter, DomainManager sourceDomainManager, DomainManager destinationDomainManager, EntityClass entityClass,
            Vertex order, Set<EID> filter, Set<EID> recordNewEIDs, UndoableEdit edit) {
        // A local set replaces a null argument so the IDs of the copied vertices can still be
        // walked below.
        if (recordNewEIDs == null)
            recordNewEIDs = new HashSet<EID>();
        Collection<String> messages = super.duplicateSubgraph(sourceGraph, attributeFilter, sourceDomainManager, destinationDomainManager, entityClass, order, filter, recordNewEIDs, edit);
        // After the parent copies the subgraph, each new entity whose forward operator differs
        // from this graph's entity operator is switched to it. The message key is added only when
        // at least one vertex was changed, which relies on the collection returned by the parent
        // being mutable.
        boolean didAdjustEntityOperator = false;
        VertexOperator dg_entityOperator = entityOperator();
        for (EID eid : recordNewEIDs) {
            Vertex newVertex = vertexForEID(eid);
            if (newVertex != null && isEntity(newVertex) && !getForwardOperator(newVertex).equals(dg_entityOperator)) {
                setForwardOperator(newVertex, dg_entityOperator, edit);
                didAdjustEntityOperator = true;
            }
        }
        if (didAdjustEntityOperator)
            messages.add("fl.did.adjust.entity.operators");
        return messages;
    }

    @Override
    protected void cleanup(Vertex inVertex, Set<EID> recordRemovedEIDs, UndoableEdit edit) {
        super.cleanup(inVertex, recordRemovedEIDs, edit);
        // Only entities with no incoming edges in the acyclic graph are checked; entities with
        // predecessors keep whatever confidence they have.
        if (isEntity(inVertex) && internalAcyclicGraph().inDegree(inVertex) == 0) {
            // If the vertex has no predecessors, make sure the confidence is set between 0 and 1
            double confidence = FuzzyBoolean.doubleValue(getConfidence(inVertex));
            // Example: 1.3 becomes 1.0 and -0.2 becomes 0, while 0.4 is left as it is and no edit
            // is recorded.
            double clamped = MathUtils.clamp(confidence, 0, 1);
            if (confidence != clamped)
                setConfidence(inVertex, new FuzzyBoolean(clamped), edit);
        }
    }

    @Override
    protected Edge addEdge(Vertex sourceVertex, Vertex targetVertex, boolean isBackEdge, Set<EID> recordDeletedEIDs, UndoableEdit edit) {
    	// A null result from the parent skips the weighting step and is returned unchanged.
    	Edge newEdge = super.addEdge(sourceVertex, targetVertex, isBackEdge, recordDeletedEIDs, edit);
    	if (newEdge != null) {
    		// Only new forward edges into an entity take the weight defined by the target's entity
    		// class. Back edges and edges into junctors store no weight, so they read as
    		// NEUTRAL_EDGE_WEIGHT.
    		if (!isBackEdge) {
    			if (isEntity(targetVertex)) {
    				setEdgeWeight(newEdge, getEntityClass(targetVertex).getEdgeWeight(), edit);
    			}
    		}
    	}
    	return newEdge;
    }

    /**
     * Turns an edge into a back edge or a forward edge. A back edge loses both operators and its
     * confidence, while a forward edge gets the family's forward and reverse edge operators. With
     * a null edit, ce stays null and each setter runs without undo.
     */
    public void changeEdge(Edge edge, boolean backEdge, HashSet<EID> recordAffectedEIDs, UndoableEdit edit) {
        CompoundEdit ce = null;
        if (edit != null)
        	ce = new NamedCompoundEdit("Change Edge");
        if (backEdge) {
            setBackEdge(edge, true, ce);
            setForwardOperator(edge, null, ce);
            setReverseOperator(edge, null, ce);
            setConfidence(edge, null, ce);
        } else {
            setBackEdge(edge, false, ce);
            setForwardOperator(edge, operatorFamily().forwardEdgeOperator(), ce);
            setReverseOperator(edge, operatorFamily().reverseEdgeOperator(), ce);
        }
    	if (ce != null) {
	        // A CompoundEdit cannot be undone while still in progress, so it is ended before being
	        // added to the caller's edit.
	        ce.end();
	        edit.addEdit(ce);
    	}
        // The edge's own EID is recorded, so callers can see which element changed.
        if (recordAffectedEIDs != null)
            recordAffectedEIDs.add(edge.eid());
    }

    /**
     * Attribute key for per-vertex rank values. The two ordering methods write it with null edits,
     * and the comparators read it.
     */
    private String RANK_COUNT = "transient:rank_count";

	/**
	 * Forward ranking. Walking orderedVertices, a vertex with no incoming edges gets rank 0, and
	 * any other vertex gets one more than the highest rank among its sources. The assert expects
	 * sources to be ranked before their targets. Example: A->B, A->C, B->C gives A=0, B=1, C=2.
	 * Collections.sort is stable, so equal ranks keep their orderedVertices order.
	 */
	private LinkedList<Vertex> projectManagementOrderedVerticesStart() {
		LinkedList<Vertex> vertices = orderedVertices();
		ListIterator<Vertex> it = vertices.listIterator();
		while (it.hasNext()) {
			Vertex vertex = it.next();
			if (inDegree(vertex, true) == 0) {
				setAttribute(vertex, RANK_COUNT, 0, null);
				continue;
			}
			int maxCount = 0;
			for (Edge edge : inEdges(vertex, true)) {
				Vertex sv = source(edge);
				Object oCount = getAttribute(sv, RANK_COUNT);
				assert inDegree(sv, true) == 0 || oCount != null;
				if (oCount != null) {
					int count = ((Integer)oCount).intValue();
					if (maxCount < count)
						maxCount = count;
				}
			}
			setAttribute(vertex, RANK_COUNT, maxCount + 1, null);
		}
		Collections.sort(vertices, predCountVertexComparator);
		return vertices;
	}

	/**
	 * Reverse ranking, walked from the end of orderedVertices. A group gets rank equal to the list
	 * size, which sorts it to the front of the descending order. A vertex with no outgoing edges
	 * gets 0, and any other vertex gets one more than its highest-ranked target. Example: A->B->C
	 * gives C=0, B=1, A=2, sorted as groups, then A, B, C.
	 */
	private LinkedList<Vertex> projectManagementOrderedVerticesEnd() {
		LinkedList<Vertex> vertices = orderedVertices();
		Iterator<Vertex> it = vertices.descendingIterator();
		while (it.hasNext()) {
			Vertex vertex = it.next();
			if (isGroup(vertex)) {
				setAttribute(vertex, RANK_COUNT, Integer.valueOf(vertices.size()), null);
				continue;
			}
			if (outDegree(vertex, true) == 0) {
				setAttribute(vertex, RANK_COUNT, 0, null);
				continue;
			}
			int maxCount = 0;
			for (Edge edge : outEdges(vertex, true)){
				Vertex tv = target(edge);
				Object oCount = getAttribute(tv , RANK_COUNT );
				assert outDegree(tv, true ) == 0 || oCount != null;
				if (oCount != null) {
					int count = ((Integer)oCount).intValue();
					if (maxCount < count)
						maxCount = count;
				}
			}
			setAttribute(vertex, RANK_COUNT, maxCount + 1, null);
		}
		Collections.sort(vertices, succCountVertexComparator);
		return vertices;
	}

    private class PredCountVertexComparator implements Comparator<Vertex>
    {
        /**
         * Compares its two vertices for order.  Returns a negative integer,
         * zero, or a positive integer as the first argument is less than, equal
         * to, or greater than the second.
         **/
        @Override
        public int compare(Vertex vertex1, Vertex vertex2) {
            // A vertex without a rank counts as 0, so unranked vertices sort with the sources.
            Object o1 = getAttribute(vertex1, RANK_COUNT);
            Object o2 = getAttribute(vertex2, RANK_COUNT);
            int i1 = o1 != null ? ((Integer)o1).intValue() : 0;
            int i2 = o2 != null ? ((Integer)o2).intValue() : 0;
        	return i1 - i2;	// sort such that lowest ranks occur near the start of the list
        }
    }

    /**
     * Descending order by RANK_COUNT, so the highest ranks come first; as above, a missing rank
     * counts as 0.
     */
    private class SuccCountVertexComparator implements Comparator<Vertex> {
        @Override
        public int compare(Vertex vertex1, Vertex vertex2) {
            Object o1 = getAttribute(vertex1, RANK_COUNT);
            Object o2 = getAttribute(vertex2, RANK_COUNT);
            int i1 = o1 != null ? ((Integer)o1).intValue() : 0;
            int i2 = o2 != null ? ((Integer)o2).intValue() : 0;
        	return i2 - i1;	// sort such that highest ranks occur near the start of the list
        }
    }

    /**
     * Only entity vertices are scheduled; junctors get their dates later from
     * makeProjectDataForJunctor.
     */
    private Scheduler.GraphElementFilter _schedulerFilter = new Scheduler.GraphElementFilter() {
		@Override
		public boolean canSchedule(GraphElement element) {
			return element instanceof Vertex && isEntity((Vertex)element);
		}
	};

    /**
     * The drift pass also moves junctors, and it runs only when the schedule basis is END_DATE.
     */
    private Scheduler.GraphElementFilter _driftFilter = new Scheduler.GraphElementFilter() {
		@Override
		public boolean canSchedule(GraphElement element) {
			return element instanceof Vertex && (isEntity((Vertex)element) || isJunctor((Vertex)element));
		}
	};

    /**
     * Shared across calls to operate; each run calls setup before scheduling and reads the
     * schedulers' mActual* fields afterwards.
     */
    private BasicForwardScheduler _forwardScheduler = new BasicForwardScheduler(_schedulerFilter);
    private BasicReverseScheduler _reverseScheduler = new BasicReverseScheduler(_schedulerFilter);
    private PredCountVertexComparator predCountVertexComparator = new PredCountVertexComparator();
    private SuccCountVertexComparator succCountVertexComparator = new SuccCountVertexComparator();

    @Override
    public void operate(UndoableEdit edit) {
        // Runs the parent's evaluation first. Without a project start date, everything below is
        // skipped and the existing dates stay as they are.
        super.operate(edit);

        FLDate projectStartDate = (FLDate) getProjectStartDate();
        if (projectStartDate == null)
            return;

        FLTimeInterval projectStartTime = (FLTimeInterval) getProjectStartTime();
        // Predecessor checks use the internal acyclic graph, so back edges do not affect
        // completion.
        AbstractGraph G = internalAcyclicGraph();

        // Calculate completion...
        for (Iterator<Vertex> iter = orderedVertices().listIterator(); iter.hasNext();) {
            Vertex vertex = iter.next();
            // Vertices that are neither entities nor junctors keep true here and are flagged
            // complete for their successors.
            boolean isComplete = true;
            if (isEntity(vertex)) {
            	Object eff = getEffort(vertex);
            	// Only an entity with an explicit zero effort is judged by its predecessors, and
            	// it is vacuously complete when it has none. An entity with null effort takes the
            	// else branch and is judged by its stored completion.
            	if (eff != null && ((FLTimeInterval)eff).toSeconds() == 0) {
                	// If it has no effort, it is automatically complete iff all predecessors are complete.
                    if (G.inDegree(vertex) > 0) {
                        for (Vertex pv : G.inAdjacents(vertex)) {
                        	Boolean b = (Boolean) getAttribute(pv, "transient:calc-complete");
                        	if (b != null && b)
                        		continue;
                        	isComplete = false;
                        	break;
                        }
                    }
                    setCompletion(vertex, isComplete ? 1.0 : 0.0, edit);
                } else {
                	Object o = getCompletion(vertex);
                	// Example: a stored completion of 0.99 leaves the entity incomplete, which in
                	// turn makes any zero-effort successor incomplete.
                	isComplete = (o instanceof Number && ((Number)o).doubleValue() >= 1.0);
                }
            } else if (isJunctor(vertex)) {
                // A junctor is complete only when every in-adjacent vertex is flagged complete;
                // one with no inputs counts as complete.
                for (Vertex pv : G.inAdjacents(vertex)) {
                	Boolean b = (Boolean) getAttribute(pv, "transient:calc-complete");
                	if (b == null || !b) {
                		isComplete = false;
                		break;
                	}
                }
            	setCompletion(vertex, isComplete ? 1.0 : 0.0, edit);
            }
        	// Scratch flag written with a null edit; later vertices in this same loop read it, so
        	// predecessors must come earlier in orderedVertices.
        	setAttribute(vertex, "transient:calc-complete", Boolean.valueOf(isComplete), null);
        }

        // A missing project start time is treated as a zero interval.
        if (projectStartTime == null)
        	projectStartTime = new FLTimeInterval(0);
        if (getScheduleBasis() == ScheduleBasis.END_DATE) {

            FLDate projectAbsoluteStartDate = null;
            FLTimeInterval projectAbsoluteStartTime = null;

	        _reverseScheduler.setup(this, true);

            FLDate projectAbsoluteEndDate = (FLDate) getProjectEndDate();
            FLDate projectEndDate = projectAbsoluteEndDate;
            FLTimeInterval projectAbsoluteEndTime = (FLTimeInterval) getProjectEndTime();
            // A missing project end time falls back to the standard calendar's hours-per-day
            // value.
            if (projectAbsoluteEndTime == null)
            	projectAbsoluteEndTime = new FLTimeInterval(((Workweek)getWorkweek()).getHoursPerDayInSeconds());
            FLTimeInterval projectEndTime = projectAbsoluteEndTime;

	        G = internalAcyclicGraph();

	        // Schedule entities with preferred dates first and clear the start dates of the rest
	        LinkedList<Vertex> vertexList = projectManagementOrderedVerticesEnd();
			// Iterating the end-sorted list backwards visits rank 0 (no successors) first and
			// groups last. Entities with a preferred start or end date are scheduled in this first
			// pass, and every other vertex has its start date cleared.
			for (Iterator<Vertex> iter = vertexList.descendingIterator(); iter.hasNext();) {
				Vertex vertex = iter.next();
	            if (isEntity(vertex) && (getPreferStartDate(vertex) != null || getPreferEndDate(vertex) != null))
		            	_reverseScheduler.schedule(G, vertex, edit);
	            else {
	            	setStartDate(vertex, null, edit);
	            }
	        }

			// Schedule the remaining vertices and flag those ending after the project end
			for (Iterator<Vertex> iter = vertexList.descendingIterator(); iter.hasNext();) {
				Vertex vertex = iter.next();
				// A vertex scheduled in the first pass is only checked here, while any other
				// vertex is scheduled now and checked only if schedule returns true. It is flagged
				// when it ends on a later date than the project end, or on the same date at a
				// later time.
				if (getStartDate(vertex) != null || _reverseScheduler.schedule(G, vertex, edit)) {
					FLDate endDate = (FLDate) getEndDate(vertex);
					FLTimeInterval endTime = (FLTimeInterval) getEndTime(vertex);
					if (endDate.isLaterThanDate(projectEndDate) ||
							(endDate.isEqualToDate(projectEndDate) && endTime.isLaterThan(projectEndTime)))
			            setPreferDateError(vertex, Boolean.TRUE, edit);
				}
			}

	        // The start found by the reverse scheduler becomes the project start. When it has
	        // none, the project collapses to its end date and time.
	        if (_reverseScheduler.mActualProjectStartDate != null) {
	        	projectAbsoluteStartDate = _reverseScheduler.mActualProjectStartDate;
	        	projectAbsoluteStartTime = _reverseScheduler.mActualProjectStartTime;
	        } else {
	        	_reverseScheduler.mActualProjectStartDate = projectEndDate;
                projectAbsoluteStartDate = projectEndDate;
                projectAbsoluteStartTime = projectEndTime;
	        }
            // In END_DATE mode the stored project start date and time are overwritten with the
            // computed values.
            setProjectStartDate(projectAbsoluteStartDate, edit);
            setProjectStartTime(projectAbsoluteStartTime, edit);
            setProjectActualStartDate(_reverseScheduler.mActualProjectStartDate, edit);
            setProjectActualEndDate(_reverseScheduler.mActualProjectFinishDate, edit);
        } else {
        	FLDate projectAbsoluteStartDate = projectStartDate;
        	FLTimeInterval projectAbsoluteStartTime = projectStartTime;
        	FLDate projectAbsoluteEndDate = null;
            FLTimeInterval projectAbsoluteEndTime = null;

            _forwardScheduler.setup(this, false);

	        // Schedule entities with preferred dates first and clear the start dates of the rest
	        LinkedList<Vertex> vertexList = projectManagementOrderedVerticesStart();
			// Ascending rank visits vertices with no predecessors first; as in the reverse branch,
			// preferred-date entities are scheduled first and all other start dates are cleared.
			for (Iterator<Vertex> iter = vertexList.listIterator(); iter.hasNext();) {
				Vertex vertex = iter.next();
	            if (isEntity(vertex) && (getPreferStartDate(vertex) != null || getPreferEndDate(vertex) != null))
		            	_forwardScheduler.schedule(G, vertex, edit);
	            else {
	            	setStartDate(vertex, null, edit);
	            }
	        }
			
			// Schedule the remaining vertices and flag those starting before the project start
			for (Iterator<Vertex> iter = vertexList.listIterator(); iter.hasNext();) {
				Vertex vertex = iter.next();
				// Mirrors the reverse branch: a vertex is flagged when it starts on an earlier
				// date than the project start, or on the same date at an earlier time.
				if (getStartDate(vertex) != null || _forwardScheduler.schedule(G, vertex, edit)) {
					FLDate startDate = (FLDate) getStartDate(vertex);
					FLTimeInterval startTime = (FLTimeInterval) getStartTime(vertex);
					if (startDate.isEarlierThanDate(projectStartDate) ||
							(startDate.isEqualToDate(projectStartDate) && startTime.isEarlierThan(projectStartTime)))
			            setPreferDateError(vertex, Boolean.TRUE, edit);
				}
			}

	        // The finish found by the forward scheduler becomes the project end. When it has none,
	        // the project end collapses to the start date and time.
	        if (_forwardScheduler.mActualProjectFinishDate != null) {
	        	projectAbsoluteEndDate = _forwardScheduler.mActualProjectFinishDate;
	        	projectAbsoluteEndTime = _forwardScheduler.mActualProjectFinishTime;
	        } else {
	        	_forwardScheduler.mActualProjectFinishDate = projectStartDate;
                projectAbsoluteEndDate = projectStartDate;
                projectAbsoluteEndTime = projectStartTime;
	        }
            setProjectEndDate(projectAbsoluteEndDate, edit);
            setProjectEndTime(projectAbsoluteEndTime, edit);
            setProjectActualStartDate(_forwardScheduler.mActualProjectStartDate, edit);
            setProjectActualEndDate(_forwardScheduler.mActualProjectFinishDate, edit);
        }

        // Runs after either schedule, so each junctor takes the latest end date and time of its
        // in-adjacent entities.
        for (Vertex junctor : junctors()) {
        	makeProjectDataForJunctor(junctor, edit);
        }

        if (getScheduleBasis() == ScheduleBasis.END_DATE) {
    		// Walks the end-ranked list in its sorted order, groups first; the drift filter skips
    		// groups, so drift starts from the highest-ranked entities and junctors.
    		for (Vertex vert : projectManagementOrderedVerticesEnd()) {
                if (_driftFilter.canSchedule(vert))
                	_reverseScheduler.driftEarlier(G, vert, isJunctor(vert), edit);
    		}
        }

        // Only top-level groups are started here; makeProjectDataForGroup recurses into nested
        // groups, so each group is computed once per run.
        for (Vertex group : groups()) {
        	if (parent(group) == null)
        		makeProjectDataForGroup(group, edit);
        }
    }

    /**
     * Sets a group's span to the earliest start and latest end among its direct children. Nested
     * groups are computed first so their spans count, and children missing a date or a time are
     * ignored. Example: children starting Mon 09:00 and Mon 08:00 give a start of Mon 08:00.
     */
    public void makeProjectDataForGroup(Vertex group, UndoableEdit edit) {
    	FLDate startDate = null;
    	FLDate endDate = null;
    	FLTimeInterval startTime = null;
    	FLTimeInterval endTime = null;

		try {
	    	for (Vertex child : internalAcyclicGraph().children(group)) {
	    		if (isGroup(child)) {
	    			makeProjectDataForGroup(child, edit);
	    		}

	    		FLDate sd = (FLDate) getStartDate(child);
                FLTimeInterval st = (FLTimeInterval) getStartTime(child);
                if (sd != null && st != null) {
                    if (startDate != null) {
                        if (sd.isEarlierThanDate(startDate)) {
                            startDate = sd;
                            startTime = st;
                        } else if (sd.isEqualToDate(startDate)) {
                            // On the same start date, only the time moves earlier; the date is
                            // kept.
                            if (st.isEarlierThan(startTime))
                                startTime = st;
                        }
                    } else {
                        startDate = sd;
                        startTime = st;
                    }
                }

	    		FLDate ed = (FLDate) getEndDate(child);
                FLTimeInterval et = (FLTimeInterval) getEndTime(child);

                if (ed != null && et != null) {
                    if (endDate != null) {
                        if (ed.isLaterThanDate(endDate)) {
                            endDate = ed;
                            endTime = et;
                        } else if (ed.isEqualToDate(endDate)) {
                            // On the same end date, only the time moves later.
                            if (et.isLaterThan(endTime))
                                endTime = et;
                        }
                    } else {
                        endDate = ed;
                        endTime = et;
                    }
                }

	    	}
		} catch (GroupRequiredException ex) {
			// Keep whatever dates were gathered so far
		}

		// All four attributes are written even when null, so a group with no dated children has
		// its old dates cleared.
		setStartDate(group, startDate, edit);
		setEndDate(group, endDate, edit);
        setStartTime(group, startTime, edit);
        setEndTime(group, endTime, edit);
    }

    /**
     * Gives a junctor a zero-length span at the latest end among its in-adjacent entities,
     * gathered by the forward scheduler's appendInAdjacentEntities. When dates tie, the larger end
     * time in seconds wins, and parents with no end time are skipped. Example: parents ending Tue
     * 17:00 and Wed 10:00 give Wed 10:00. With no usable parent, the date stays
     * FLDate.distantPast() and the time stays null.
     */
    public void makeProjectDataForJunctor(Vertex junctor, UndoableEdit edit) {
        Vector<Vertex> parents = new Vector<Vertex>();
        FLDate date = FLDate.distantPast();

        FLTimeInterval time = null;
        int maxDue = 0;
        AbstractGraph graph = internalAcyclicGraph();
        for (Iterator<Vertex> iter = _forwardScheduler.appendInAdjacentEntities(graph, junctor, parents).iterator(); iter.hasNext();) {
            Vertex parent = iter.next();

            FLDate givenDueDate = (FLDate) getEndDate(parent);
            FLTimeInterval givenDueTime = (FLTimeInterval) getEndTime(parent);
            if (givenDueTime == null)
            	continue;
            int due = givenDueTime.toSeconds();

            if (date.isEarlierThanDate(givenDueDate)) {
                date = givenDueDate;
                maxDue = due;
                time = givenDueTime;
            } else if (date.equals(givenDueDate) && maxDue < due) {
                maxDue = due;
                time = givenDueTime;
            }
        }

        // Start and end are both set to the same instant, so the junctor has no duration.
        setStartDate(junctor, date, edit);
        setStartTime(junctor, time, edit);
        setEndDate(junctor, date, edit);
        setEndTime(junctor, time, edit);
    }

}
