package plugin;

import app.appstate.RvAppState;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import rv3D.Nullable;
import util.components.popup.IRvMenuItem;
import util.logging.Rvlog;

/**
 * The plug-ins: jar files found in the plug-in folders (and in the "live" folders, read at each
 * start). A plug-in is the class that its jar's manifest names in "Plugin-Class"; it is made with
 * its no-argument constructor. A plug-in that has a public method
 * {@code appendContextualMenu(Object target, List<IRvMenuItem> entries)} adds entries to the
 * menus of projects and groups. A plug-in counts as installed when its class can be loaded.
 */
public class PluginManager
{
	/** The manager used when there is no application state: no folder, only the program's classes. */
	public static final PluginManager DEFAULT = new PluginManager(null, new File[0], new File[0]);

	private final @Nullable RvAppState m_appState;
	private final ClassLoader m_loader;
	private final List<Object> m_plugins = new ArrayList<>();

	public PluginManager(@Nullable RvAppState appState, File[] pluginFolders, File[] liveFolders)
	{
		m_appState = appState;
		List<URL> jars = new ArrayList<>();
		List<String> classes = new ArrayList<>();
		collect(pluginFolders, jars, classes);
		collect(liveFolders, jars, classes);
		m_loader = new URLClassLoader(jars.toArray(new URL[0]), PluginManager.class.getClassLoader());
		for (String cls : classes) {
			try {
				m_plugins.add(Class.forName(cls, true, m_loader).getConstructor().newInstance());
				Rvlog.logger.info("plug-in loaded: " + cls);
			} catch (ReflectiveOperationException | LinkageError e) {
				Rvlog.logger.error("couldn't load the plug-in " + cls + ": " + e);
			}
		}
	}

	private static void collect(File[] folders, List<URL> jars, List<String> classes)
	{
		if (folders == null) return;
		for (File folder : folders) {
			File[] files = (folder == null) ? null : folder.listFiles((d, n) -> n.toLowerCase().endsWith(".jar"));
			if (files == null) continue;
			for (File f : files) {
				try (JarFile jar = new JarFile(f)) {
					jars.add(f.toURI().toURL());
					String cls = (jar.getManifest() == null) ? null : jar.getManifest().getMainAttributes().getValue("Plugin-Class");
					if (cls != null) classes.add(cls.trim());
				} catch (IOException e) {
					Rvlog.logger.error("couldn't read the plug-in jar " + f + ": " + e.getMessage());
				}
			}
		}
	}

	/** Is the class of this name (a plug-in's) available? */
	public boolean IsPluginInstalled(String className)
	{
		try {
			Class.forName(className, false, m_loader);
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	public List<Object> plugins() { return new ArrayList<>(m_plugins); }

	public void appendContextualMenu(RvProject project, List<IRvMenuItem> entries) { append(project, entries); }

	public void appendContextualMenu(RvGroupStructureNode node, List<IRvMenuItem> entries) { append(node, entries); }

	private void append(Object target, List<IRvMenuItem> entries)
	{
		for (Object p : m_plugins) {
			try {
				Method m = p.getClass().getMethod("appendContextualMenu", Object.class, List.class);
				m.invoke(p, target, entries);
			} catch (NoSuchMethodException e) {
				// this plug-in adds no menu entry
			} catch (ReflectiveOperationException e) {
				Rvlog.logger.error("plug-in " + p.getClass().getName() + " failed on its menu: " + e);
			}
		}
	}
}
