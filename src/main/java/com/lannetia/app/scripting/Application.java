/*
 * Exposes the running application to scripts. It covers version and registration queries, opening,
 * importing and finding documents, prompts for values and files, per-script preferences, JDBC
 * connections, and many constants that scripts pass back into the API. Most instance methods
 * forward to the static app handle or to its settings object. Each opened document is wrapped with
 * Document.getDocument, and the result is null when nothing was opened. The file dialogs store the
 * chosen file's folder in lastAskDirectory; importDocument reads it right after asking and files
 * it in the static askDirectoryMap under a key. Graph element filters are made lazily for each
 * instance, while the vertex operator list and the ask-directory map are static and shared by
 * every instance.
 */
package com.lannetia.app.scripting;

import com.lorrerel.app.AbstractApplication;
import com.lorrerel.app.AppRes;
import com.lorrerel.app.RDocument;
import com.lorrerel.app.TabbedDocumentOption;
import com.lorrerel.app.VersionNumber;
import com.lorrerel.app.find.FindAttributes;
import com.lorrerel.graph.layout.LayoutEngine;
import com.lorrerel.shape.AbstractLineShape;
import com.lorrerel.shape.widget.Spinner;
import com.lorrerel.ui.Platform;
import com.lorrerel.ui.filedialog.RFileDialog;
import com.lannetia.app.AnimationStyle;
import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLEditionManager;
import com.lannetia.app.FLFind;
import com.lannetia.app.FLRes;
import com.lannetia.app.export.MSProjectExportAttributes;
import com.lannetia.app.importing.CSVImportAttributes;
import com.lannetia.app.importing.DiagramXSLImporter;
import com.lannetia.app.project.ResourceAssignment;
import com.lannetia.app.project.ScheduleBasis;
import com.lannetia.app.scripting.graph.Entity;
import com.lannetia.app.scripting.graph.GraphElem;
import com.lannetia.app.scripting.graph.VertexOperator;
import com.lannetia.app.scripting.shim.DriverShim;
import com.lannetia.app.scripting.symbol.Symbol;
import com.lannetia.app.scripting.user.GraphElemFilter;
import com.lannetia.decisiongraph.DecisionGraphOperatorFamily;
import com.lannetia.display.ChartComponent;
import com.lannetia.display.EdgeShape;
import com.ziclix.python.sql.PyConnection;
import com.ziclix.python.sql.zxJDBC;

import java.awt.Component;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;

import org.python.core.PyDictionary;
import org.python.core.PyInteger;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;
import org.python.core.PyType;

public class Application {
	/**
	 * Both getters always throw, so a script that still reads SCHEDULE_FROM_END_DATE or
	 * RESOURCE_FIXED_EFFORT_DURATION fails at once with a message that names the constant to use
	 * in its place.
	 */
	public ScheduleBasis getSCHEDULE_FROM_END_DATE() throws ScriptingException {
		throw new ScriptingException("Deprecated variable removed in API 1.14, use SCHEDULE_FROM_FINISH_DATE instead");
	}
	public ResourceAssignment getRESOURCE_FIXED_EFFORT_DURATION() throws ScriptingException {
		throw new ScriptingException("Deprecated variable removed in API 1.14, use RESOURCE_FIXED_UNITS instead");
	}

	/**
	 * Read from the FL resource bundle under fl.version; compareVersion parses this same string.
	 */
	public String getVersion() {
		return FLRes.r.get("fl.version");
	}
	
	/** The scripting API has its own version number, separate from the application version. */
	public String getApiVersion() {
		return FLRes.r.get("fl.api.version");
	}
	
	/**
	 * Parses both strings as VersionNumber and returns the running version's compareTo result
	 * against testVersion. The result is negative when the running version orders before
	 * testVersion, zero when they are equal, and positive when it orders after.
	 */
	public int compareVersion(String testVersion) {
		VersionNumber version = VersionNumber.parse(getVersion());
		VersionNumber otherVersion = VersionNumber.parse(testVersion);
		return version.compareTo(otherVersion);
	}
	
	/**
	 * Like the other removed variables, these always throw, so an old script fails loudly rather
	 * than reading a value.
	 */
	public String getEdition() throws ScriptingException {
		throw new ScriptingException("Deprecated variable removed in API 1.14");
	}
	
	public String getLongEdition() throws ScriptingException {
		throw new ScriptingException("Deprecated variable removed in API 1.14");
	}
	
	public String getLanguage() {
		return FLRes.r.get("fl.ui.language");
	}
	
	/**
	 * Any registration status other than 1 counts as registered.
	 */
	public boolean getRegistered() {
		return 1 != AbstractApplication.app().registrationStatus();
	}

	/**
	 * There are three outcomes. An unregistered copy always gets "full": the subtle branch also
	 * needs registered, and addWatermark is not even consulted because of the short-circuit. A
	 * registered copy gets "none" unless the edition manager asks for a watermark.
	 */
	public String getWatermark() {
		FLEditionManager editionManager = FLEditionManager.getInstance(); 
		boolean registered = getRegistered();
		if (!registered || editionManager.addWatermark()) {
			// Example: registered, addWatermark true and isSubtleWatermark false gives "full"; the
			// same with isSubtleWatermark true gives "subtle".
			return editionManager.isSubtleWatermark() && registered ? "subtle" : "full";
		} else {
			return "none";
		}
	}

	/**
	 * Runs filter.filter on each element of the Python list and returns the matches. Collecting
	 * into a HashSet drops duplicates, so an element listed twice appears once, and the result
	 * order follows the set rather than the input list. The returned PyList is built from an
	 * unmodifiable view of that set, and an empty input or a filter that matches nothing yields an
	 * empty list.
	 */
	public PyList filterGraphElemList(PyList list, GraphElemFilter filter) {
		HashSet<com.lannetia.app.scripting.graph.GraphElem> set = new HashSet<com.lannetia.app.scripting.graph.GraphElem>();
		ListIterator<GraphElem> li = list.listIterator();
		while (li.hasNext()) {
			GraphElem graphElem = li.next();
			if (filter.filter(graphElem)) {
				set.add(graphElem);
			}
		}
		return new PyList(Collections.unmodifiableSet(set));
	}
	
	/**
	 * Each filter is made by its getter on first request and then reused for the life of this
	 * Application instance; the filter classes hold no state, so one object serves every call.
	 */
	private GraphElemFilter entityFilter = null;
	private GraphElemFilter junctorFilter = null;
	private GraphElemFilter groupFilter = null;
	private GraphElemFilter edgeFilter = null;
	private GraphElemFilter startFilter = null;
	private GraphElemFilter endFilter = null;
	
	private class EntityFilter extends GraphElemFilter {
		public boolean filter(GraphElem graphElem) {
			return graphElem.getIsEntity();
		}
	}
	
	private class JunctorFilter extends GraphElemFilter {
		public boolean filter(GraphElem graphElem) {
			return graphElem.getIsJunctor();
		}
	}
	
	private class GroupFilter extends GraphElemFilter {
		public boolean filter(GraphElem graphElem) {
			return graphElem.getIsGroup();
		}
	}
	
	private class EdgeFilter extends GraphElemFilter {
		public boolean filter(GraphElem graphElem) {
			return graphElem.getIsEdge();
		}
	}
	
	/**
	 * Start elements are entities with no incoming edges. The getIsEntity test runs first and
	 * short-circuits, so the cast to Entity is reached only for entities; junctors, groups and
	 * edges never match even when they have no edges.
	 */
	private class StartFilter extends GraphElemFilter {
		public boolean filter(GraphElem graphElem) {
			return graphElem.getIsEntity() && !((Entity)graphElem).getHasInEdges();
		}
	}
	
	/**
	 * Mirrors StartFilter using outgoing edges, so an isolated entity with no edges at all matches
	 * both filters.
	 */
	private class EndFilter extends GraphElemFilter {
		public boolean filter(GraphElem graphElem) {
			return graphElem.getIsEntity() && !((Entity)graphElem).getHasOutEdges();
		}
	}
	
	/**
	 * The first call stores the new filter in entityFilter and later calls return that same
	 * object, so results of successive calls compare equal by identity.
	 */
	public GraphElemFilter getEntityFilter() {
		if (entityFilter == null) {
			entityFilter = new EntityFilter();
		}
		return entityFilter;
	}
	
	public GraphElemFilter getJunctorFilter() {
		if (junctorFilter == null) {
			junctorFilter = new JunctorFilter();
		}
		return junctorFilter;
	}
	
	public GraphElemFilter getGroupFilter() {
		if (groupFilter == null) {
			groupFilter = new GroupFilter();
		}
		return groupFilter;
	}
	
	public GraphElemFilter getEdgeFilter() {
		if (edgeFilter == null) {
			edgeFilter = new EdgeFilter();
		}
		return edgeFilter;
	}
	
	public GraphElemFilter getStartFilter() {
		if (startFilter == null) {
			startFilter = new StartFilter();
		}
		return startFilter;
	}
	
	public GraphElemFilter getEndFilter() {
		if (endFilter == null) {
			endFilter = new EndFilter();
		}
		return endFilter;
	}
	
	/**
	 * Wraps the new FLDocument with Document.getDocument; when the application creates no
	 * document, the result is null rather than an exception.
	 */
	public Document newDocument() {
		Document result = null;
		FLDocument doc = (FLDocument)FLApplication.app().newDocument();
		if (doc != null) {
			result = Document.getDocument(doc);
		}
		return result;
	}
	
	/**
	 * A null path goes to openDefaultDocumentTypesFromFile instead of opening a named file. In
	 * both cases a null FLDocument from the application becomes a null result, so callers must
	 * check it before use.
	 */
	public Document openDocument(String pathName) {
		FLDocument doc = null;
		if (pathName != null) {
			doc = app.openDocumentFromFile(pathName);
		} else {
			doc = app.openDefaultDocumentTypesFromFile();
		}
		Document result = null;
		if (doc != null) {
			result = Document.getDocument(doc);
		}
		return result;
	}
	
	/**
	 * Unlike the one-argument form, a null path here returns null without trying any other way to
	 * open a document; domFunction is handed to openDocumentFromFile unchanged.
	 */
	public Document openDocument(String pathName, String domFunction) {
		FLDocument doc = null;
		if (pathName != null) {
			doc = app.openDocumentFromFile(pathName, domFunction);
		}
		Document result = null;
		if (doc != null) {
			result = Document.getDocument(doc);
		}
		return result;
	}
	
	/**
	 * Only queues the path with the application and returns nothing, so the script gets no
	 * Document and cannot tell from this call whether the open succeeded.
	 */
	public void openDocumentThruQueue(String pathName) {
		app.addToDocumentQueue(pathName);
	}

	/**
	 * Looks up an already open document by its file. new File(pathName) throws
	 * NullPointerException on a null path, and a file with no open document gives null.
	 */
	public Document findDocument(String pathName) {
		Document result = null;
		RDocument doc = app.getDocumentForFile(new File(pathName));
		if (doc != null) {
			result = Document.getDocument((FLDocument)doc);
		}
		return result;
	}
	
	/**
	 * Resolves the source file first, then picks an XSL source from the rule dictionary, then
	 * either runs an XSL import or falls back to a plain open.
	 */
	public Document importDocument(String pathName, PyDictionary ruleDictionary) throws ScriptingException {
		String fullFileName = pathName;
		InputStream xslStream = null;
		// With no path the user is asked for one, starting in the folder remembered under
		// "app.import". Cancelling returns null; a chosen file's folder is stored back under the
		// same key for the next import.
		if (fullFileName == null ) {
			fullFileName = askForFile(getAskDirectory("app.import"), false);
			if (fullFileName == null) return null;
			setAskDirectory("app.import", getLastAskDirectory());
		}
		// The three XSL rules are checked in the order ask, file, string, and each later one
		// closes the stream opened before it, so the last one present wins. With both xslt.ask and
		// xslt.string set, the user still picks a file, but the string is what gets used.
		Object ask = ruleDictionary.get("xslt.ask");
		// xslt.ask counts only when Document.convertToBoolean reports true; cancelling this second
		// dialog also abandons the whole import with null.
		if (ask != null && Document.convertToBoolean(ask)) {
			String fileName = askForFile(getAskDirectory("app.import"), false);
			if (fileName == null) return null;
			try {
				xslStream = new FileInputStream(fileName);
				setAskDirectory("app.import", getLastAskDirectory());
			} catch (IOException e) {
				// Only the IOException message is carried into the ScriptingException; the
				// original exception type does not reach the script.
				throw new ScriptingException(e.getMessage());
			}
		}
		Object fileName = ruleDictionary.get("xslt.file");
		if (fileName != null) {
			try {
				if (xslStream != null) xslStream.close();
				xslStream = new FileInputStream(fileName.toString());
			} catch (IOException e) {
				throw new ScriptingException(e.getMessage());
			}
		}
		Object xslString = ruleDictionary.get("xslt.string");
		if (xslString != null) {
			try {
				if (xslStream != null) xslStream.close();
				// The string is turned into UTF-8 bytes, independent of the platform default
				// charset.
				xslStream = new ByteArrayInputStream(xslString.toString().getBytes("UTF-8"));
			} catch (IOException e) {
				throw new ScriptingException(e.getMessage());
			}
		}
		// When any XSL source was given, the importer converts fullFileName with it and
		// dom.modify.function is ignored entirely.
		if (xslStream != null) {
			DiagramXSLImporter xslImporter = new DiagramXSLImporter(xslStream, new File(fullFileName));
			FLDocument doc = app.loadFromImporter(xslImporter);
			Document result = null;
			if (doc != null) {
				result = Document.getDocument(doc);
			}
			return result;
		}
		// The DOM hook is used only when the value arrives as a String; any other value, or no
		// value, falls through to the plain one-argument open.
		Object domFunction = ruleDictionary.get("dom.modify.function");
		if (domFunction instanceof String) {
			return openDocument(fullFileName, (String)domFunction);
		}
		// fullFileName is never null here, so the one-argument overload opens that file and never
		// reaches openDefaultDocumentTypesFromFile.
		return openDocument(fullFileName);
	}
	
	public void showQuickCapture() {
		app.openEntityQuickCaptureDialog();
	}

	/**
	 * Builds the resource key around the exporter key; EXPORT_DIAGRAM_PDF, for example, looks up
	 * fl.scripting.export.disgram.pdf.label.
	 */
	public String exporterLabel(String exporterKey) {
		return FLRes.r.get("fl.scripting." + exporterKey + ".label");
	}

	/**
	 * Looks up the decision-graph operator by its display name and wraps it in the scripting
	 * VertexOperator; when no operator is found, the result is null.
	 */
	public VertexOperator vertexOperatorByName(String name) {
		com.lannetia.logicgraph.operator.VertexOperator operator = DecisionGraphOperatorFamily.junctorOperatorForDisplayName(name, false);
		VertexOperator result = null;
		if (operator != null) {
			result = new VertexOperator(operator);
		}
		return result;
	}

	/**
	 * Built once from DecisionGraphOperatorFamily.VERTEX_OPERATORS and kept in a static field, so
	 * every instance and every call gets the same PyList object. A script that changes that list
	 * changes what later callers see.
	 */
	public PyList getVertexOperators() {
		if (vertexOperators == null) {
			vertexOperators = new PyList();
			for (com.lannetia.logicgraph.operator.VertexOperator operator : DecisionGraphOperatorFamily.VERTEX_OPERATORS) {
				vertexOperators.add(new VertexOperator(operator));
			}
		}
		return vertexOperators;
	}

	/**
	 * Each settings getter and setter below reads or writes the application's settings object
	 * directly, with no range check in this class; setUndoLevels, for example, passes any int
	 * straight through.
	 */
	public LayoutEngine.Orientation getDefaultOrientation() {
		return app.getSettings().getDefaultOrientation();
	}

	public void setDefaultOrientation(LayoutEngine.Orientation orientation) {
		app.getSettings().setDefaultOrientation(orientation);
	}

	public LayoutEngine.Bias getDefaultBias() {
		return app.getSettings().getDefaultBias();
	}

	public void setDefaultBias(LayoutEngine.Bias bias) {
		app.getSettings().setDefaultBias(bias);
	}

	/**
	 * The GRAPH_COMPACTNESS constants give 1.0, 0.5 and 0.0 as ready values for this setting.
	 */
	public double getDefaultGraphCompactness() {
		return app.getSettings().getDefaultGraphCompactness();
	}

	public void setDefaultGraphCompactness(double compactness) {
		app.getSettings().setDefaultGraphCompactness(compactness);
	}

	public double getAnimationSpeed() {
		return app.getSettings().getAnimationSpeed();
	}

	public void setAnimationSpeed(double speed) {
		app.getSettings().setAnimationSpeed(speed);
	}

	public double getAdaptiveSpeed() {
		return app.getSettings().getAdaptiveSpeed();
	}

	public void setAdaptiveSpeed(double speed) {
		app.getSettings().setAdaptiveSpeed(speed);
	}

	public boolean getAdaptiveAnimation() {
		return app.getSettings().getAdaptiveAnimation();
	}

	public void setAdaptiveAnimation(boolean adaptive) {
		app.getSettings().setAdaptiveAnimation(adaptive);
	}

	public AnimationStyle getAnimationStyle() {
		return app.getSettings().getAnimationStyle();
	}

	public void setAnimationStyle(AnimationStyle style) {
		app.getSettings().setAnimationStyle(style);
	}

	public EdgeShape.Colors getEdgeColors() {
		return app.getSettings().getEdgeColors();
	}

	public void setEdgeColors(EdgeShape.Colors colors) {
		app.getSettings().setEdgeColors(colors);
	}

	public Spinner.DisplayType getSpinnerDisplay() {
		return app.getSettings().getSpinnerDisplay();
	}

	public void setSpinnerDisplay(Spinner.DisplayType displayType) {
		app.getSettings().setSpinnerDisplay(displayType);
	}

	public int getUndoLevels() {
		return app.getSettings().getUndoLevels();
	}

	public void setUndoLevels(int levels) {
		app.getSettings().setUndoLevels(levels);
	}

	public boolean getAutoBackupOnSave() {
		return app.getSettings().getAutoBackupOnSave();
	}

	public void setAutoBackupOnSave(boolean backup) {
		app.getSettings().setAutoBackupOnSave(backup);
	}

	public boolean getCheckForUpdates() {
		return app.getSettings().getCheckForUpdates();
	}

	public void setCheckForUpdates(boolean check) {
		app.getSettings().setCheckForUpdates(check);
	}

	public boolean getUseProxyServer() {
		return app.getSettings().getUseProxyServer();
	}

	public void setUseProxyServer(boolean useProxy) {
		app.getSettings().setUseProxyServer(useProxy);
	}

	public String getProxyServer() {
		return app.getSettings().getProxyServer();
	}

	public void setProxyServer(String server) {
		app.getSettings().setProxyServer(server);
	}

	public int getProxyPort() {
		return app.getSettings().getProxyPort();
	}

	public void setProxyPort(int port) {
		app.getSettings().setProxyPort(port);
	}

	public int getMaxRecentDocuments() {
		return app.getSettings().getMaxRecentDocuments();
	}

	public void setMaxRecentDocuments(int max) {
		app.getSettings().setMaxRecentDocuments(max);
	}

	public int getMaxRecentScripts() {
		return app.getSettings().getMaxRecentScripts();
	}

	public void setMaxRecentScripts(int max) {
		app.getSettings().setMaxRecentScripts(max);
	}

	public int getMaxRecentImporters() {
		return app.getSettings().getMaxRecentImporters();
	}

	public void setMaxRecentImporters(int max) {
		app.getSettings().setMaxRecentImporters(max);
	}

	public int getMaxRecentExporters() {
		return app.getSettings().getMaxRecentExporters();
	}

	public void setMaxRecentExporters(int max) {
		app.getSettings().setMaxRecentExporters(max);
	}

	public boolean getAutoEditNewEntityTitles() {
		return app.getSettings().getAutoEditNewEntityTitles();
	}

	public void setAutoEditNewEntityTitles(boolean autoEdit) {
		app.getSettings().setAutoEditNewEntityTitles(autoEdit);
	}

	public boolean getCanDisableControlAltShortcuts() {
		return app.getSettings().getCanDisableControlAltShortcuts();
	}

	public void setCanDisableControlAltShortcuts(boolean canDisable) {
		app.getSettings().setCanDisableControlAltShortcuts(canDisable);
	}

	public double getDefaultWorkHours() {
		return app.getSettings().getDefaultWorkHours();
	}

	public void setDefaultWorkHours(double hours) {
		app.getSettings().setDefaultWorkHours(hours);
	}

	public TabbedDocumentOption getOpenDocumentOption() {
		return app.getSettings().getOpenDocumentOption();
	}

	public void setOpenDocumentOption(TabbedDocumentOption option) {
		app.getSettings().setOpenDocumentOption(option);
	}

	public boolean getAutoRecovery() {
		return app.getSettings().getAutoRecovery();
	}

	public void setAutoRecovery(boolean autoRecovery) {
		app.getSettings().setAutoRecovery(autoRecovery);
	}

	/**
	 * The import path is kept on the application itself, not in the settings object used by the
	 * methods above.
	 */
	public String getImportPath() {
		return app.getImportPath();
	}

	public void setImportPath(String path) {
		app.setImportPath(path);
	}

	/**
	 * Blocks until the user dismisses the dialog. The title comes from resources with "Message" as
	 * the fallback, and the top frame is the parent.
	 */
	public void alert(String message) {
		JOptionPane.showMessageDialog(app.getTopJFrame(), message, FLRes.r.getString("fl.scripting.alert.title", "Message"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows the tuple's items as buttons with the first one preselected, and returns the index of
	 * the one pressed, or JOptionPane.CLOSED_OPTION (-1) if the dialog is closed. A message that
	 * is a Swing Component is shown in plain style; any other object gets the question icon.
	 * Example: buttons ("Yes", "No") and a press on No returns 1.
	 */
	public int request(Object message, PyTuple buttons) {
		Object[] options = buttons.toArray();
		return JOptionPane.showOptionDialog(app.getTopJFrame(), message,
				FLRes.r.getString("fl.scripting.request.title", "Request"), JOptionPane.DEFAULT_OPTION,
				message instanceof Component ? JOptionPane.PLAIN_MESSAGE : JOptionPane.QUESTION_MESSAGE, null,
				options, options[0]);
	}

	/**
	 * Same as the two-argument form, except that a non-null title replaces the resource title.
	 */
	public int request(String title, Object message, PyTuple buttons) {
		Object[] options = buttons.toArray();
		return JOptionPane.showOptionDialog(app.getTopJFrame(), message,
				title != null ? title : FLRes.r.getString("fl.scripting.request.title", "Request"), JOptionPane.DEFAULT_OPTION,
				message instanceof Component ? JOptionPane.PLAIN_MESSAGE : JOptionPane.QUESTION_MESSAGE, null,
				options, options[0]);
	}

	/**
	 * Asks again until the answer parses as an int; cancel or an empty answer returns
	 * defaultValue. Integer.parseInt does not trim, so " 12" fails, and so does a value beyond the
	 * int range such as 3000000000.
	 */
	public int askForInteger(String message, int defaultValue) {
		boolean errorShown = false;
		while (true) {
			String answer = JOptionPane.showInputDialog(app.getTopJFrame(), message,
					FLRes.r.getString("fl.scripting.request.title", "Request"), JOptionPane.QUESTION_MESSAGE);
			if (answer == null || answer.length() <= 0) {
				return defaultValue;
			}
			try {
				return Integer.parseInt(answer);
			} catch (NumberFormatException e) {
				// prepend the error text only once
				if (!errorShown) {
					errorShown = true;
					// Example: after "abc", the next prompt shows the error text, a blank line,
					// then the original message; a second bad answer leaves the message as it is
					// because errorShown stays true.
					message = FLRes.r.getString("fl.scripting.error.must.be.integer", "Error!") + "\n\n" + message;
				}
			}
		}
	}

	/**
	 * Delegates to TextFieldDialog with the shared Request title; the boxed Integer parameter
	 * accepts null, unlike askForInteger's int.
	 */
	public Integer requestForInteger(String message, Integer defaultValue) {
		return TextFieldDialog.requestInteger(app.getTopJFrame(), message,
				FLRes.r.getString("fl.scripting.request.title", "Request"), defaultValue);
	}

	/**
	 * Same loop as askForInteger but with Double.parseDouble, which trims surrounding whitespace
	 * and also accepts forms such as "1e3" or "NaN".
	 */
	public double askForDouble(String message, double defaultValue) {
		boolean errorShown = false;
		while (true) {
			String answer = JOptionPane.showInputDialog(app.getTopJFrame(), message,
					FLRes.r.getString("fl.scripting.request.title", "Request"), JOptionPane.QUESTION_MESSAGE);
			if (answer == null || answer.length() <= 0) {
				return defaultValue;
			}
			try {
				return Double.parseDouble(answer);
			} catch (NumberFormatException e) {
				// prepend the error text only once
				if (!errorShown) {
					errorShown = true;
					message = FLRes.r.getString("fl.scripting.error.must.be.double", "Error!") + "\n\n" + message;
				}
			}
		}
	}

	public Double requestForDouble(String message, Double defaultValue) {
		return TextFieldDialog.requestDouble(app.getTopJFrame(), message,
				FLRes.r.getString("fl.scripting.request.title", "Request"), defaultValue);
	}

	public String askForString(String message, String defaultValue) {
		String answer = JOptionPane.showInputDialog(app.getTopJFrame(), message,
				FLRes.r.getString("fl.scripting.request.title", "Request"), JOptionPane.QUESTION_MESSAGE);
		return answer != null ? answer : defaultValue;
	}

	public String requestForString(String message, String defaultValue) {
		return TextFieldDialog.requestString(app.getTopJFrame(), message,
				FLRes.r.getString("fl.scripting.request.title", "Request"), defaultValue);
	}

	/**
	 * Gives the ask-style name the same behaviour as requestForPassword.
	 */
	public String askForPassword(String message, String defaultValue) {
		return requestForPassword(message, defaultValue);
	}

	/**
	 * The outer box stacks vertically and the inner box lays out horizontally, so the label sits to
	 * the left of a 20-column field. A null defaultValue leaves the field empty.
	 */
	public String requestForPassword(String message, String defaultValue) {
		Box outerBox = new Box(BoxLayout.Y_AXIS);
		Box innerBox = new Box(BoxLayout.X_AXIS);
		// A null message leaves just the field, with no label beside it.
		if (message != null) {
			innerBox.add(new JLabel(message));
		}
		JPasswordField passwordField = new JPasswordField(defaultValue != null ? defaultValue : "", 20);
		innerBox.add(passwordField);
		outerBox.add(innerBox);
		// Button texts come from the app resources, so they follow the UI language.
		Object[] options = {AppRes.r.get("app.cancel"), AppRes.r.get("app.ok")};
		// Cancel is listed first and is the initial choice. Closing the dialog returns -1, which
		// yields null just as Cancel does.
		int choice = JOptionPane.showOptionDialog(app.getTopJFrame(), outerBox,
				FLRes.r.getString("fl.scripting.password.request.title", "Password Request"), JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
		// index 1 is the OK button
		return choice == 1 ? new String(passwordField.getPassword()) : null;
	}

	/**
	 * Passes no default path, so the dialog opens in the user home folder that the two-argument
	 * form starts from.
	 */
	public String askForFile(boolean save) {
		return askForFile(null, save);
	}

	/**
	 * Parents the dialog on a window of the top document, or on no window when no document is
	 * open. It starts in user.home unless defaultPath overrides that. On a selection, the file's
	 * parent folder is kept in lastAskDirectory and the absolute path is returned; cancelling
	 * returns null and leaves lastAskDirectory as it was.
	 */
	public String askForFile(String defaultPath, boolean save) {
		JRootPane rootPane = null;
		RDocument topDocument = app.getTopDocument();
		if (topDocument != null) {
			// The document window is used only to reach a root pane that anchors the dialog.
			rootPane = topDocument.documentController().anyDocumentWindow().getRootPane();
		}
		RFileDialog fileDialog;
		if (save) {
			fileDialog = Platform.getPlatform().getFileSaver(rootPane, System.getProperty("user.home"));
			if (defaultPath != null) {
				fileDialog.setDefaultPath(defaultPath);
			}
			fileDialog.askForSaveFile(rootPane);
		} else {
			fileDialog = Platform.getPlatform().getFileOpener(rootPane, System.getProperty("user.home"));
			if (defaultPath != null) {
				fileDialog.setDefaultPath(defaultPath);
			}
			fileDialog.askForLoadFile(rootPane);
		}
		File selectedFile = fileDialog.getSelectedFile();
		String result = null;
		if (selectedFile != null) {
			// importDocument reads this through getLastAskDirectory right after asking, to
			// remember the folder under its key.
			lastAskDirectory = selectedFile.getParent();
			result = selectedFile.getAbsolutePath();
		}
		return result;
	}

	/**
	 * Starts in directory, or in user.home when it is null, and records lastAskDirectory in the
	 * same way as askForFile.
	 */
	public String requestForOpenFile(String directory) {
		JRootPane rootPane = null;
		RDocument topDocument = app.getTopDocument();
		if (topDocument != null) {
			rootPane = topDocument.documentController().anyDocumentWindow().getRootPane();
		}
		RFileDialog fileOpener = Platform.getPlatform().getFileOpener(rootPane, directory != null ? directory : System.getProperty("user.home"));
		fileOpener.askForLoadFile(rootPane);
		File selectedFile = fileOpener.getSelectedFile();
		String result = null;
		if (selectedFile != null) {
			lastAskDirectory = selectedFile.getParent();
			result = selectedFile.getAbsolutePath();
		}
		return result;
	}

	/**
	 * fileName, when given, is set as the preselected save file. The result is the absolute path
	 * the user confirmed, or null on cancel.
	 */
	public String requestForSaveFile(String directory, String fileName) {
		JRootPane rootPane = null;
		RDocument topDocument = app.getTopDocument();
		if (topDocument != null) {
			rootPane = topDocument.documentController().anyDocumentWindow().getRootPane();
		}
		RFileDialog fileSaver = Platform.getPlatform().getFileSaver(rootPane, directory != null ? directory : System.getProperty("user.home"));
		if (fileName != null) {
			fileSaver.setSaveFile(new File(fileName));
		}
		fileSaver.askForSaveFile(rootPane);
		File selectedFile = fileSaver.getSelectedFile();
		String result = null;
		if (selectedFile != null) {
			lastAskDirectory = selectedFile.getParent();
			result = selectedFile.getAbsolutePath();
		}
		return result;
	}

	/**
	 * Title width bounds as doubles; nothing in this class checks values against them.
	 */
	public static final double MIN_TITLE_WIDTH = 1.0;
	public static final double MAX_TITLE_WIDTH = 4.0;

	/**
	 * From here on, the constants give scripts names for enum values and string keys used
	 * elsewhere in the API, so a script need not reach into the display, layout or project
	 * packages.
	 */
	public static final com.lannetia.app.AnimationStyle ANIMATION_FIXED_FRAME_RATE = com.lannetia.app.AnimationStyle.FixedFrameRate;
	public static final com.lannetia.app.AnimationStyle ANIMATION_FIXED_TIME = com.lannetia.app.AnimationStyle.FixedTime;

	public static final com.lannetia.display.EdgeShape.Colors EDGE_RED_GRAY_BLACK = EdgeShape.Colors.RED_GRAY_BLACK;
	public static final com.lannetia.display.EdgeShape.Colors EDGE_RED_YELLOW_BLACK = EdgeShape.Colors.RED_YELLOW_BLACK;
	public static final com.lannetia.display.EdgeShape.Colors EDGE_RED_YELLOW_GREEN = EdgeShape.Colors.RED_YELLOW_GREEN;

	public static final com.lorrerel.shape.widget.Spinner.DisplayType SPINNER_DISPLAY_NONE = com.lorrerel.shape.widget.Spinner.DisplayType.NONE;
	public static final com.lorrerel.shape.widget.Spinner.DisplayType SPINNER_DISPLAY_NUMERIC = com.lorrerel.shape.widget.Spinner.DisplayType.NUMERIC;
	public static final com.lorrerel.shape.widget.Spinner.DisplayType SPINNER_DISPLAY_SYMBOL = com.lorrerel.shape.widget.Spinner.DisplayType.SYMBOL;

	public static final com.lorrerel.app.TabbedDocumentOption OPEN_DOCUMENT_IN_WINDOW = TabbedDocumentOption.WINDOW;
	public static final com.lorrerel.app.TabbedDocumentOption OPEN_DOCUMENT_IN_TAB = TabbedDocumentOption.TAB;
	public static final com.lorrerel.app.TabbedDocumentOption OPEN_DOCUMENT_ASK = TabbedDocumentOption.ASK;
	
	/**
	 * Keys for exporterLabel, which wraps them as fl.scripting.<key>.label.
	 */
	public static final String EXPORT_DIAGRAM_PDF = "export.disgram.pdf";
	public static final String EXPORT_DIAGRAM_JPEG = "export.disgram.jpeg";
	public static final String EXPORT_DIAGRAM_PNG = "export.disgram.png";
	public static final String EXPORT_DIAGRAM_DOT = "export.disgram.dot";
	public static final String EXPORT_DIAGRAM_SVG = "export.disgram.svg";
	public static final String EXPORT_ANNOTATIONS_PDF = "export.annotations.pdf";
	public static final String EXPORT_ANNOTATIONS_TEXT = "export.annotations.text";
	public static final String EXPORT_OUTLINE_OPML = "export.outline.opml";
	public static final String EXPORT_DIAGRAM_PROJECT_XML = "export.diagram.project.xml";
	public static final String EXPORT_DIAGRAM_PROJECT_MPX = "export.diagram.project.mpx";
	public static final String EXPORT_DIAGRAM_CONCERTO = "export.diagram.concerto";
	public static final String EXPORT_DIAGRAM_XSLT = "export.diagram.xslt";
	
	public static final String IMPORT_DIAGRAM_CSV = "import.disgram.csv";
	public static final String IMPORT_DIAGRAM_PROJECT = "import.disgram.project";
	public static final String IMPORT_DIAGRAM_XSLT = "import.disgram.xslt";

	/**
	 * DOM_MODIFY_FUNCTION and the XSLT ask, file and string keys below are the exact dictionary
	 * keys importDocument reads, so a rule dictionary must use these strings; the two include keys
	 * are not read in this class.
	 */
	public static final String DOM_MODIFY_FUNCTION = "dom.modify.function";
	public static final String IMPORT_DIAGRAM_NEW_DOCUMENT = "import.diagram.new.document";
	
	public static final String XSLT_ASK = "xslt.ask";
	public static final String XSLT_FILE = "xslt.file";
	public static final String XSLT_STRING = "xslt.string";
	public static final String XSLT_INCLUDE_FRAMES = "xslt.include.frames";
	public static final String XSLT_INCLUDE_EDGE_SPLINES = "xslt.include.edge.splines";
	
	/**
	 * CSV option names are each followed by their allowed values; CSV_ENCODING and CSV_SEPARATOR
	 * are the option names, and the constants after each are its values.
	 */
	public static final String CSV_ENCODING = "encoding";
	public static final String CSV_ENCODING_ISO_8859_1 = "iso88591";
	public static final String CSV_ENCODING_UTF8 = "utf8";
	public static final String CSV_ENCODING_ASCII = "ascii";
	
	public static final String CSV_SEPARATOR = "separator";
	public static final String CSV_SEPARATOR_COMMAS = "commas";
	public static final String CSV_SEPARATOR_TABS = "tabs";
	public static final String CSV_SEPARATOR_SEMICOLONS = "semicolons";
	
	public static final String CSV_HEADER_ROW = "header.row";
	
	public static final String CSV_TITLE_COLUMN = "title.column";
	public static final String CSV_CLASS_COLUMN = "class.column";
	public static final String CSV_CONNECTIONS_COLUMN = "connections.column";
	public static final String CSV_CONNECTIONS_TYPE = "connections.type";
	public static final String CSV_PREDECESSORS = "predecessors";
	public static final String CSV_SUCCESSORS = "successors";
	public static final String CSV_CHILDREN_COLUMN = "children.column";
	public static final String CSV_INTERNAL_SEPARATOR = "internal.separator";
	public static final String CSV_ROW_INDEX = "row.index";
	/**
	 * The row basis values are taken from CSVImportAttributes rather than repeated here.
	 */
	public static final int CSV_ROWS_ONE_BASIS = CSVImportAttributes.ONE_BASIS;
	public static final int CSV_ROWS_ZERO_BASIS = CSVImportAttributes.ZERO_BASIS;
	public static final String CSV_ANNOTATION_COLUMN = "annotation.column";

	public static final AbstractLineShape.LinePart EDGE_HEAD = AbstractLineShape.LinePart.HEAD;
	public static final AbstractLineShape.LinePart EDGE_TAIL = AbstractLineShape.LinePart.TAIL;

	/**
	 * Find keys come from the find settings enums through toAttributeName, so they always match
	 * the names those enums produce.
	 */
	public static final String FIND_CASE_SENSITIVE = FindAttributes.StandardSettings.CASE_SENSITIVE.toAttributeName();
	public static final String FIND_WHOLE_WORDS_ONLY = FindAttributes.StandardSettings.WHOLE_WORDS_ONLY.toAttributeName();
	public static final String FIND_SEARCH_TITLES = FLFind.FLFindSettings.SEARCH_TITLES.toAttributeName();
	/**
	 * FIND_SEARCH_LABELS holds the same string as FIND_SEARCH_TITLES, so either name turns on
	 * title search.
	 */
	public static final String FIND_SEARCH_LABELS = FIND_SEARCH_TITLES;
	public static final String FIND_SEARCH_ANNOTATIONS = FLFind.FLFindSettings.SEARCH_ANNOTATIONS.toAttributeName();
	public static final String FIND_SELECT_COLLAPSED_GROUPS = FLFind.FLFindSettings.SELECT_COLLAPSED_GROUPS.toAttributeName();
	public static final String FIND_SEARCH_ENTITY_ID = FLFind.FLFindSettings.SEARCH_ENTITYID.toAttributeName();
	public static final String FIND_SEARCH_ATTRIBUTE_NAMES = FLFind.FLFindSettings.SEARCH_UDA_NAMES.toAttributeName();
	public static final String FIND_SEARCH_ATTRIBUTE_VALUES = FLFind.FLFindSettings.SEARCH_UDA_VALUES.toAttributeName();
	public static final String FIND_SEARCH_RESOURCES = FLFind.FLFindSettings.SEARCH_RESOURCES.toAttributeName();

	public static final String IMAGE_EXPORT_WIDTH = "Width";
	public static final String IMAGE_EXPORT_HEIGHT = "Height";
	public static final String IMAGE_EXPORT_RESOLUTION = "Resolution";
	public static final String IMAGE_EXPORT_SHOW_SELECTION = "ExportDrawSelection";
	public static final String IMAGE_EXPORT_INCLUDE_HEADER_FOOTER = "ExportIncludeHeaderFooter";
	public static final String IMAGE_EXPORT_SAVE_INK = "ExportSaveInk";
	public static final String IMAGE_EXPORT_EMBED_FONTS = "EmbedFonts";

	public static final String OPML_EXPORT_FORWARD = "OPMLExportForward";
	public static final String OPML_EXPORT_UNICODE = "OPMLExportUnicode";
	public static final String OPML_EXPORT_INCLUDE_EQUATION = "OPMLExportIncludeEquation";

	/**
	 * Round-trip option names come from the RoundtripOptions enum's toString;
	 * MSPROJECT_EXPORT_ROUNDTRIP is an alias for the low custom fields choice.
	 */
	public static final String MSPROJECT_EXPORT_ROUNDTRIP_LOW_CUSTOM_FIELDS = MSProjectExportAttributes.RoundtripOptions.LowCustomFields.toString();
	public static final String MSPROJECT_EXPORT_ROUNDTRIP_HIGH_CUSTOM_FIELDS = MSProjectExportAttributes.RoundtripOptions.HighCustomFields.toString();

	public static final String MSPROJECT_EXPORT_ROUNDTRIP = MSPROJECT_EXPORT_ROUNDTRIP_LOW_CUSTOM_FIELDS;

	public static final String DIAGRAM_IMPORT_NEW_DOCUMENT = "NewDocument";
	public static final String DIAGRAM_IMPORT_PM_DOMAIN = "ImportPMDomain";
	public static final String DIAGRAM_INCLUDE_TOP_GROUP = "IncludeImplicitTopGroup";

	/**
	 * The platform's name separator, such as "/" on Unix-like systems.
	 */
	public static String FILE_SEPARATOR = File.separator;
	
	/**
	 * Resolved once, when the class loads, and shared by all instances.
	 */
	private static final FLApplication app = FLApplication.myApp();
	/**
	 * Static, so a folder remembered under a key by one Application instance is seen by all
	 * others; it lives only in memory and is not written to preferences.
	 */
	private static HashMap<String,String> askDirectoryMap = new HashMap<String, String>();
	private static PyList vertexOperators;
	/**
	 * Per instance and null until one of the three file dialogs returns a chosen file.
	 */
	private String lastAskDirectory;
	
	public String getLastAskDirectory() {
		return lastAskDirectory;
	}
	
	/**
	 * Falls back to user.home for a key that was never set; setAskDirectory with a null directory
	 * stores null, which this also maps to user.home.
	 */
	public String getAskDirectory(String key) {
		String result = askDirectoryMap.get(key);
		if (result == null) {
			result = System.getProperty("user.home");
		}
		return result;
	}
	
	public void setAskDirectory(String key, String directory) {
		askDirectoryMap.put(key, directory);
	}
	
	/**
	 * Each dictionary entry is saved under script.<scriptName>.<key> as the value's toString, so
	 * types are not kept. Example: scriptName "tidy" and {"count": 5} store "5" under
	 * script.tidy.count. Preferences.put throws IllegalArgumentException when the full key exceeds
	 * Preferences.MAX_KEY_LENGTH (80 characters) or the value exceeds MAX_VALUE_LENGTH.
	 */
	public void setPreferences(String scriptName, PyDictionary dict) {
		Preferences preferences = app.getUserPreferenceNode();
		Object[] keys = dict.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			Object key = keys[i];
			preferences.put("script." + scriptName + "." + key, dict.get(key).toString());
		}
	}
	
	/**
	 * Reads back only the keys listed. A key with nothing stored is left out of the result rather
	 * than set to None, and every value comes back as a string, so "count" from the example above
	 * returns "5", not 5.
	 */
	public PyDictionary getPreferences(String scriptName, PyList keyList) {
		Preferences preferences = app.getUserPreferenceNode();
		PyDictionary result = new PyDictionary();
		Object[] keys = keyList.toArray();
		for (int i = 0; i < keys.length; i++) {
			Object key = keys[i];
			String value = preferences.get("script." + scriptName + "." + key, null);
			if (value != null) {
				result.put(key, value);
			}
		}
		return result;
	}
	
	/**
	 * Always the user home folder; it does not consult the settings or the remembered ask
	 * directories.
	 */
	public String getDefaultDocumentPath() {
		return System.getProperty("user.home");
	}

	public void appendClassPath(String[] paths) throws ScriptingException {
		ScriptingManager.getManager().appendClassPath(paths);
	}

	/**
	 * Wraps a driver in DriverShim so that a script can register it with DriverManager itself.
	 */
	public DriverShim createCompatibleDriver(Driver driver) {
		return new DriverShim(driver);
	}

	/**
	 * Loads driverClassName through the interpreter's class loader with its no-argument
	 * constructor, registers a wrapping DriverShim, opens the connection and wraps it in a zxJDBC
	 * PyConnection. Every failure, from a missing class to a refused login, becomes a
	 * ScriptingException that carries only the original message.
	 */
	public PyObject createSQLConnection(String url, String user, String password, String driverClassName) throws ScriptingException {
		try {
			// the driver must come from the interpreter's class loader, so wrap it for DriverManager
			Driver driver = (Driver)ScriptingManager.getManager().getInterpreterClassLoader().loadClass(driverClassName)
					.getDeclaredConstructor().newInstance();
			DriverManager.registerDriver(new DriverShim(driver));
			PyType.fromClass(zxJDBC.class);	// sets up the module whose exception classes the connection raises
			return new PyConnection(DriverManager.getConnection(url, user, password));
		} catch (Exception e) {
			throw new ScriptingException(e.getMessage());
		}
	}
	
	/**
	 * Orientation and bias values with the same types that setDefaultOrientation and
	 * setDefaultBias take.
	 */
	public static final LayoutEngine.Orientation ORIENTATION_LEFT_TO_RIGHT = LayoutEngine.Orientation.LEFT_TO_RIGHT;
	public static final LayoutEngine.Orientation ORIENTATION_RIGHT_TO_LEFT = LayoutEngine.Orientation.RIGHT_TO_LEFT;
	public static final LayoutEngine.Orientation ORIENTATION_TOP_TO_BOTTOM = LayoutEngine.Orientation.TOP_TO_BOTTOM;
	public static final LayoutEngine.Orientation ORIENTATION_BOTTOM_TO_TOP = LayoutEngine.Orientation.BOTTOM_TO_TOP;
	public static final LayoutEngine.Orientation ORIENTATION_INNER_TO_OUTER = LayoutEngine.Orientation.INNER_TO_OUTER;
	public static final LayoutEngine.Orientation ORIENTATION_OUTER_TO_INNER = LayoutEngine.Orientation.OUTER_TO_INNER;

	public static final LayoutEngine.Bias BIAS_START = LayoutEngine.Bias.START;
	public static final LayoutEngine.Bias BIAS_END = LayoutEngine.Bias.END;
	
	/**
	 * Bit flags combined with bitwise or: OPERATE_NON_EDGE is 2|4 = 6 and OPERATE_ALL is 2|4|8 =
	 * 14. OPERATE_REVERSE takes the free lowest bit, 1, so OPERATE_ALL | OPERATE_REVERSE gives 15
	 * without clashing.
	 */
	public static final int OPERATE_ENTITY = 2;
	public static final int OPERATE_JUNCTOR = 4;
	public static final int OPERATE_EDGE = 8;
	public static final int OPERATE_NON_EDGE = OPERATE_ENTITY | OPERATE_JUNCTOR;
	public static final int OPERATE_ALL = OPERATE_ENTITY | OPERATE_JUNCTOR | OPERATE_EDGE;
	public static final int OPERATE_REVERSE = 1;
	
	/**
	 * Part names for the graph view; the chart parts below carry a chart- prefix, so the two sets
	 * never share a string.
	 */
	public static final String PART_WEIGHT = "weight";
	public static final String PART_ANNOTATION = "annotation";
	public static final String PART_HOIST_CAP = "hoistcap";
	public static final String PART_CONFIDENCE = "confidence";
	public static final String PART_COMPLETION = "completion";
	public static final String PART_ENTITYID = "entityid";
	public static final String PART_ANNOTATION_NUMBER = "annotationnumber";
	public static final String PART_ANNOTATION_TEXT = "annotationtext";
	public static final String PART_TITLE = "title";
	public static final String PART_CLASS = "class";
	public static final String PART_CLASS_BKGD = "classbkgd";
	public static final String PART_START_DATE = "startdate";
	public static final String PART_FINISH_DATE = "finishdate";
	public static final String PART_RESOURCES = "resources";
	public static final String PART_DISCLOSURE = "disclosure";
	public static final String PART_SYMBOL = "symbol";
	public static final String PART_COMPLETION_BAR = "bar";
	public static final String PART_EDGE_INFO = "edgeinfo";
	public static final String PART_HEAD = "head";
	public static final String PART_MIDDLE = "middle";
	public static final String PART_TAIL = "tail";
	
	public static final String PART_CHART_ROW = "chart-row";
	public static final String PART_CHART_INDEX = "chart-index";
	public static final String PART_CHART_ANNOTATION = "chart-annotation";
	public static final String PART_CHART_DISCLOSURE = "chart-disclosure";
	public static final String PART_CHART_SYMBOL = "chart-symbol";
	public static final String PART_CHART_TITLE = "chart-title";
	public static final String PART_CHART_CLASS = "chart-class";
	public static final String PART_CHART_CLASS_COLOR = "chart-classcolor";
	public static final String PART_CHART_CONFIDENCE = "chart-confidence";
	public static final String PART_CHART_ENTITYID = "chart-entityid";
	public static final String PART_CHART_START_DATE = "chart-startdate";
	public static final String PART_CHART_FINISH_DATE = "chart-finishdate";
	public static final String PART_CHART_COMPLETION = "chart-completion";
	public static final String PART_CHART_RESOURCES = "chart-resources";
	public static final String PART_CHART_EFFORT = "chart-effort";

	/**
	 * Ready values for setDefaultGraphCompactness, on a scale from 1.0 relaxed down to 0.0
	 * compact.
	 */
	public static Double GRAPH_COMPACTNESS_RELAXED = 1.0;
	public static Double GRAPH_COMPACTNESS_COMFORTABLE = 0.5;
	public static Double GRAPH_COMPACTNESS_COMPACT = 0.0;
	
	public static final String GRAPH_VIEW = "graph";
	public static final String CHART_VIEW = "chart";
	
	public static final int AUTOSIZE = 0;
	
	/**
	 * The same ints as the java.awt.Font style constants, so they combine the AWT way;
	 * FONTSPEC_BOLD | FONTSPEC_ITALIC gives bold italic.
	 */
	public static final int FONTSPEC_PLAIN = Font.PLAIN;
	public static final int FONTSPEC_BOLD = Font.BOLD;
	public static final int FONTSPEC_ITALIC = Font.ITALIC;
	
	public static final String BOLD = "b";
	public static final String ITALIC = "i";
	public static final String UNDERLINE = "u";
	public static final String STRIKETHROUGH = "strike";
	public static final String LINK = "a";
	
	public static final String FONT_SIZE = "font.size";
	public static final String FONT_FAMILY = "font.family";
	public static final String FONT_COLOR = "font.color";
	
	public static final ScheduleBasis SCHEDULE_FROM_START_DATE = ScheduleBasis.START_DATE;
	/**
	 * Finish-date scheduling maps to ScheduleBasis.END_DATE, and the getter for the removed
	 * end-date name points scripts here.
	 */
	public static final ScheduleBasis SCHEDULE_FROM_FINISH_DATE = ScheduleBasis.END_DATE;
	
	public static final ResourceAssignment RESOURCE_FIXED_EFFORT = ResourceAssignment.ASSIGN_FIXED_EFFORT;
	/**
	 * RESOURCE_FIXED_WORK holds the same ResourceAssignment as RESOURCE_FIXED_EFFORT, so the two
	 * names are interchangeable.
	 */
	public static final ResourceAssignment RESOURCE_FIXED_WORK = ResourceAssignment.ASSIGN_FIXED_EFFORT;
	public static final ResourceAssignment RESOURCE_FIXED_DURATION = ResourceAssignment.ASSIGN_FIXED_DURATION;
	public static final ResourceAssignment RESOURCE_FIXED_UNITS = ResourceAssignment.ASSIGN_FIXED_UNITS;
	
	/**
	 * One bit per weekday, from Sunday = 1 up to Saturday = 64, combined with bitwise or.
	 * DEFAULT_WORKDAYS is Monday to Friday: 2+4+8+16+32 = 62, leaving out 1 and 64.
	 */
	public static final int SUNDAY_MASK = 1;
	public static final int MONDAY_MASK = 2;
	public static final int TUESDAY_MASK = 4;
	public static final int WEDNESDAY_MASK = 8;
	public static final int THURSDAY_MASK = 16;
	public static final int FRIDAY_MASK = 32;
	public static final int SATURDAY_MASK = 64;
	public static final int DEFAULT_WORKDAYS = MONDAY_MASK | TUESDAY_MASK | WEDNESDAY_MASK | THURSDAY_MASK | FRIDAY_MASK;

	/**
	 * Extensions are given without the leading dot.
	 */
	public static final String DOCUMENT_EXTENSION = "xlogic";
	public static final String TEMPLATE_EXTENSION = "xlogict";
	public static final String DOMAIN_EXTENSION = "xlogicd";
	
	public static final String TEMPLATE_HYPHEN_EXTENSION = "xlogic-t";
	public static final String DOMAIN_HYPHEN_EXTENSION = "xlogic-d";

	public static final String FONT_SPINNER_LARGE = "spinnerLarge";
	public static final String FONT_SPINNER_SMALL = "spinnerSmall";
	public static final String FONT_SPINNER_UNDEFINED = "spinnerUndefined";
	public static final String FONT_ANNOTATION_ICON = "noteIcon";
	public static final String FONT_ANNOTATION_NUMBER = "noteNumber";
	public static final String FONT_DATE = "date";
	public static final String FONT_DATE_BOLD = "dateBold";
	public static final String FONT_ROW = "row";
	public static final String FONT_ROW_BOLD = "rowBold";
	public static final String FONT_CAP_ENTITY_ID = "capEntityID";
	public static final String FONT_JUNCTOR_LARGE = "junctorLarge";
	public static final String FONT_JUNCTOR_SMALL = "junctorSmall";
	public static final String FONT_JUNCTOR_CHART = "junctorChart";
	public static final String FONT_CHART_CALENDAR = "chartCalendar";
	
	/**
	 * Both are built with a null first argument and differ only in their name, "none" or
	 * "inherited".
	 */
	public static Symbol NO_SYMBOL = new Symbol(null, "none");
    public static Symbol INHERIT_SYMBOL = new Symbol(null, "inherited");

    /**
     * Each symbol id is a generator class name, then SYMBOL_SEPARATOR, then the symbol's key
     * within that generator, for example the flowchart generator class, ":" and "rectangle".
     */
    public static String FLOWCHART_RECTANGLE = "com.lorrerel.symbol.FlowchartSymbolGenerator:rectangle";
    public static String FLOWCHART_RECTANGLE_LINED = "com.lorrerel.symbol.FlowchartSymbolGenerator:rectangle.lined";
    public static String FLOWCHART_RECTANGLE_ROUND = "com.lorrerel.symbol.FlowchartSymbolGenerator:rectangle.round";
    public static String FLOWCHART_CIRCLE = "com.lorrerel.symbol.FlowchartSymbolGenerator:circle";
    public static String FLOWCHART_CIRCLE_DOUBLE = "com.lorrerel.symbol.FlowchartSymbolGenerator:circle.double";
    public static String FLOWCHART_LOZENGE = "com.lorrerel.symbol.FlowchartSymbolGenerator:lozenge";
    public static String FLOWCHART_HEXAGON = "com.lorrerel.symbol.FlowchartSymbolGenerator:hexagon";
    public static String FLOWCHART_OVAL = "com.lorrerel.symbol.FlowchartSymbolGenerator:oval";
    public static String FLOWCHART_PARALLELOGRAM = "com.lorrerel.symbol.FlowchartSymbolGenerator:parallelogram";
    public static String FLOWCHART_TRAPEZOID_DOWN = "com.lorrerel.symbol.FlowchartSymbolGenerator:trapezoid.down";
    public static String FLOWCHART_SQUARE = "com.lorrerel.symbol.FlowchartSymbolGenerator:square";
    public static String FLOWCHART_SQUARE_LINED = "com.lorrerel.symbol.FlowchartSymbolGenerator:square.lined";
    public static String FLOWCHART_CRYSTAL = "com.lorrerel.symbol.FlowchartSymbolGenerator:crystal";
    public static String FLOWCHART_PENTAGON = "com.lorrerel.symbol.FlowchartSymbolGenerator:pentagon";
    public static String FLOWCHART_OCTAGON = "com.lorrerel.symbol.FlowchartSymbolGenerator:octagon";
    public static String FLOWCHART_TRIANGLE_UP = "com.lorrerel.symbol.FlowchartSymbolGenerator:triangle.up";
    public static String FLOWCHART_TRIANGLE_DOWN = "com.lorrerel.symbol.FlowchartSymbolGenerator:triangle.down";
    public static String FLOWCHART_DISPLAY = "com.lorrerel.symbol.FlowchartSymbolGenerator:display";
    public static String FLOWCHART_DOCUMENT = "com.lorrerel.symbol.FlowchartSymbolGenerator:document";
    public static String FLOWCHART_RECTANGLE_BOW_LEFT = "com.lorrerel.symbol.FlowchartSymbolGenerator:rectangle.bow.left";
    public static String FLOWCHART_RECTANGLE_BOW_OUT = "com.lorrerel.symbol.FlowchartSymbolGenerator:rectangle.bow.out";
    public static String FLOWCHART_SLANT = "com.lorrerel.symbol.FlowchartSymbolGenerator:slant";
    public static String FLOWCHART_SQUARE_CIRCLE = "com.lorrerel.symbol.FlowchartSymbolGenerator:square.circle";
    public static String FLOWCHART_CYLINDER = "com.lorrerel.symbol.FlowchartSymbolGenerator:cylinder";
    public static String FLOWCHART_CARD = "com.lorrerel.symbol.FlowchartSymbolGenerator:card";
    public static String FLOWCHART_TAPE = "com.lorrerel.symbol.FlowchartSymbolGenerator:tape";
    public static String FLOWCHART_STRIP = "com.lorrerel.symbol.FlowchartSymbolGenerator:strip";
    public static String FLOWCHART_CONNECTOR_OFF_PAGE = "com.lorrerel.symbol.FlowchartSymbolGenerator:connector.off.page";
    public static String FLOWCHART_CONNECTOR_ON_PAGE = "com.lorrerel.symbol.FlowchartSymbolGenerator:connector.on.page";

    /**
     * Same generator:key form for the writing and dingbat generators.
     */
    public static String WRITING_BALLOON_TALK = "com.lorrerel.symbol.writing.WritingSymbolGenerator:balloon.talk";
    public static String WRITING_BALLOON_THINK = "com.lorrerel.symbol.writing.WritingSymbolGenerator:balloon.think";
    public static String WRITING_BALLOON_SHOUT = "com.lorrerel.symbol.writing.WritingSymbolGenerator:balloon.shout";
    public static String WRITING_BALLOON_DIALOG = "com.lorrerel.symbol.writing.WritingSymbolGenerator:balloon.dialog";
    
    public static String DINGBAT_QUESTION_MARK = "com.lorrerel.symbol.dingbat.DingbatSymbolGenerator:question.mark";
    public static String DINGBAT_CHECK_MARK = "com.lorrerel.symbol.dingbat.DingbatSymbolGenerator:check.mark";
    public static String DINGBAT_BALLOT_X = "com.lorrerel.symbol.dingbat.DingbatSymbolGenerator:ballot.x";
    public static String DINGBAT_ASTERISK = "com.lorrerel.symbol.dingbat.DingbatSymbolGenerator:asterisk";
    public static String DINGBAT_ARROW_RIGHT = "com.lorrerel.symbol.dingbat.DingbatSymbolGenerator:arrow.right";
    public static String DINGBAT_STAR = "com.lorrerel.symbol.dingbat.DingbatSymbolGenerator:star";
    public static String DINGBAT_HAND_RIGHT = "com.lorrerel.symbol.dingbat.DingbatSymbolGenerator:hand.right";
    public static String DINGBAT_HEART = "com.lorrerel.symbol.dingbat.DingbatSymbolGenerator:heart";
    public static String DINGBAT_LIGHTNING = "com.lorrerel.symbol.dingbat.DingbatSymbolGenerator:lightning";
    public static String DINGBAT_INTL_NO = "com.lorrerel.symbol.dingbat.DingbatSymbolGenerator:intl.no";
    
    /**
     * These two hold only the generator class name, with no separator or key after it.
     */
    public static String BITMAP_PREFIX = "com.lorrerel.symbol.BitmapSymbolGenerator";
    public static String SVG_PREFIX = "com.lorrerel.symbol.SVGSymbolGenerator";
	
    public static String SYMBOL_SEPARATOR = ":";
    public static double GRAPH_SYMBOL_SCALE = 32.0; 
    public static double CHART_SYMBOL_SCALE = 15.25; 
    /**
     * Built once, at class load, from ChartComponent.ICON_SIZE as two PyIntegers, dx then dy, so a
     * script can unpack it as width and height.
     */
    public static PyTuple CHART_SYMBOL_SIZE = new PyTuple(new PyObject[] {new PyInteger(ChartComponent.ICON_SIZE.dx), new PyInteger(ChartComponent.ICON_SIZE.dy)});
    
}
