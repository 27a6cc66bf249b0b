package com.lannetia.app.scripting;

import com.lannetia.app.FLApplication;
import com.lannetia.app.FLDocument;
import com.lannetia.app.FLRes;
import com.lannetia.app.FLSettings;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;
import org.python.util.PythonInterpreter;

/**
 * Owns the one Jython interpreter and its class loader. A run gives the script the globals
 * Application and document (the top document, or None), executes the file, then releases every
 * document wrapper; errors are shown in a dialog and written to standard error.
 */
public class ScriptingManager {
	/**
	 * One per process, made on first call under the class lock.
	 */
	private static ScriptingManager sManager;

	private final ScriptClassLoader mLoader = new ScriptClassLoader();
	private PythonInterpreter mInterpreter;
	private Application mApplication;

	/**
	 * Exposes addURL so paths can be added after the interpreter exists; the parent loader lets
	 * scripts see application classes.
	 */
	private static class ScriptClassLoader extends URLClassLoader {
		ScriptClassLoader() {
			super(new URL[0], ScriptingManager.class.getClassLoader());
		}

		void add(URL url) {
			addURL(url);
		}
	}

	public static synchronized ScriptingManager getManager() {
		if (sManager == null)
			sManager = new ScriptingManager();
		return sManager;
	}

	private PythonInterpreter interpreter() {
		// Made on the first run and kept, so imported modules persist between runs.
		if (mInterpreter == null) {
			Properties p = new Properties();
			// No site import and no package cache directory.
			p.setProperty("python.import.site", "false");
			p.setProperty("python.cachedir.skip", "true");
			p.setProperty("python.console.encoding", "UTF-8");
			PythonInterpreter.initialize(System.getProperties(), p, new String[0]);
			PySystemState state = new PySystemState();
			// Java classes are loaded through mLoader, so paths appended later are visible to
			// scripts.
			state.setClassLoader(mLoader);
			mInterpreter = new PythonInterpreter(null, state);
		}
		return mInterpreter;
	}

	/** The Application object scripts see; made on first use, after the application exists. */
	public Application getApplication() {
		if (mApplication == null)
			mApplication = new Application();
		return mApplication;
	}

	/** Adds jar files or class folders to the class loader of the interpreter. */
	public void appendClassPath(String[] paths) throws ScriptingException {
		for (String path : paths) {
			try {
				mLoader.add(new File(path).toURI().toURL());
			} catch (MalformedURLException e) {
				// Paths before the failing one stay added.
				throw new ScriptingException(e.getMessage());
			}
		}
	}

	public ClassLoader getInterpreterClassLoader() {
		return mLoader;
	}

	public void runScript(File file) {
		FLApplication app = FLApplication.myApp();
		FLSettings settings = app.getSettings();
		// Recorded as recent even when the script then fails.
		settings.addRecent("scripts", file.getAbsolutePath(), settings.getMaxRecentScripts());
		PythonInterpreter interpreter = interpreter();
		try {
			// Fresh locals each run, so names from one script do not reach the next.
			interpreter.setLocals(new PyStringMap());
			interpreter.set("__name__", "__main__");
			interpreter.set("__file__", file.getPath());
			interpreter.set("Application", getApplication());
			FLDocument top = (FLDocument)app.getTopDocument();
			interpreter.set("document", top == null ? null : Document.getDocument(top));
			interpreter.execfile(file.getPath());
		} catch (PyException e) {
			// A sys.exit from the script ends it without a report.
			if (!e.match(Py.SystemExit))
				report(file, e.toString());
		} catch (RuntimeException e) {
			report(file, e.toString());
		} finally {
			// Runs on success and on error alike.
			Document.wrapAll();
		}
	}

	/** Calls a function of the running script with one argument. */
	public void callFunction(String name, Object arg) {
		// Looks in the locals of the last run; an unknown name throws rather than returning.
		PyObject f = interpreter().get(name);
		if (f == null)
			throw new IllegalArgumentException("No script function " + name);
		f.__call__(Py.java2py(arg));
	}

	private static void report(File file, String message) {
		System.err.println(file.getName() + ": " + message);
		// Headless, the error goes only to standard error.
		if (!GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(FLApplication.myApp().getTopJFrame(), message,
					FLRes.r.getString("fl.scripting.error.title", "Script Error") + " - " + file.getName(), JOptionPane.ERROR_MESSAGE);
	}
}
