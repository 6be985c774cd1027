/*
 * Keeps a project's tree of levels and stations in memory, reads and writes it as XML, and tells
 * listeners about changes. `load` clears the current state and rebuilds the tree: `readNode`
 * creates each level and hangs its stations under it through `initializeLocatorFromFile`. Stations
 * fetched by file are cached by their normalised absolute path, and so are their 3D items, so each
 * form of the same path gets the same object. `m_bModified` is set by `compile` and
 * `fireEventStructureModified`, and cleared by `clear`, a successful `load` and a successful
 * `save`.
 */
package app.site;

import app.appstate.RvAppState;
import app.de.RvTransiantDataManager;
import app.de.RvTransientData;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import notifications.IRvNotification;
import object.misc.RvPovItem;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import pov.RvLocator;
import rv3D.NotNull;
import rv3D.Nullable;
import tasks.RvTask;
import util.logging.Rvlog;
import view.gen.RvPanel;

/**
 * The site structure of a project: a tree of levels (site, buildings, floors) holding the
 * stations. It is kept in the XML file {@link #SITE_STRUCTURE_XML} of the project's data folder:
 * a "siteStructure" element holding "node" elements (see
 * {@link RvSiteStructureNode#appendXML}), whose "locator" and "locatorUHD" children give the
 * station files, relative to the data folder. A crypted project keeps it in
 * {@link #SITE_STRUCTURE_CRYPTED}, read through the project's deciphering stream.
 */
public class RvSiteStructure
{
	/**
	 * `load` reads the crypted file whenever it exists, even if a plain one exists too. `save()`
	 * always writes the plain name. The backup name is only used by `getSiteStructurePlainFile`.
	 */
	public static final String SITE_STRUCTURE_XML = "SITE_STRUCTURE.xml";
	public static final String SITE_STRUCTURE_CRYPTED = "SITE_STRUCTURE.xmc";
	public static final String SITE_STRUCTURE_BACKUP = "SITE_STRUCTURE.bak.xml";
	public static final String COORDINATE_SYSTEMS_XML = "COORDINATE_SYSTEMS.xml";

	/**
	 * May be null: then `getFolder` is null, `load` returns false and `save()` writes nothing.
	 */
	private final @Nullable RvProject m_project;
	private @Nullable RvSiteStructureNode m_root;
	/**
	 * Null means the root acts as operational root. It is set only by `load`, and reset to null by
	 * `setRoot` and `clear`.
	 */
	private @Nullable RvSiteStructureNode m_operationalRoot;
	/**
	 * Keys come from `absolute()`, so "B1/P3.loc" and the same file given absolutely share one
	 * entry. Insertion order is kept.
	 */
	private final Map<Path, RvLocator> m_locatorsByPath = new LinkedHashMap<>();
	/**
	 * Filled only by `pointOfViewItem`, with the same keys as the locator map.
	 */
	private final Map<Path, RvPovItem> m_povItems = new LinkedHashMap<>();
	private @Nullable RvSiteLocalAreaStructure m_localAreas;
	private float m_stationsDisplayDistance = Float.MAX_VALUE;
	private boolean m_bModified = false;

	public RvSiteStructure(@Nullable RvProject project) { m_project = project; }

	public @Nullable RvProject getProject() { return m_project; }

	/** The data folder of the project, where the structure file and the levels' folders are. */
	public @Nullable Path getFolder() { return (m_project == null) ? null : m_project.getFullPathToDataFolder(); }

	/**
	 * Static, so the file names can be computed without loading a structure. `bBackup` picks the
	 * backup name instead of the main one.
	 */
	public static File getSiteStructurePlainFile(MySurveyProject project, boolean bBackup)
	{
		return project.getFullPathToDataFolder().resolve(bBackup ? SITE_STRUCTURE_BACKUP : SITE_STRUCTURE_XML).toFile();
	}

	public static File getSiteStructureCryptedFile(MySurveyProject project)
	{
		return project.getFullPathToDataFolder().resolve(SITE_STRUCTURE_CRYPTED).toFile();
	}

	public static File getCoordinateSystemsPlainFile(RvProject project)
	{
		return project.getFullPathToDataFolder().resolve(COORDINATE_SYSTEMS_XML).toFile();
	}

	// ------------------------------------------------------------------ tree

	public @Nullable RvSiteStructureNode getRoot() { return m_root; }

	/**
	 * Gives the root itself when it has no children, and null when there is no root.
	 */
	public @Nullable RvSiteStructureNode getFirstChild() { return (m_root == null || m_root.children().isEmpty()) ? m_root : m_root.children().get(0); }

	/** The level the stations hang under (the root unless the file names another). */
	public @Nullable RvSiteStructureNode operationalRoot() { return (m_operationalRoot != null) ? m_operationalRoot : m_root; }

	public String operationalRootName() { return (operationalRoot() == null) ? "" : operationalRoot().name(); }

	/**
	 * The operational root is dropped because the old one may not be in the new tree. Every node,
	 * root included, is then pointed at this structure. The caches and the modified flag are left
	 * as they are.
	 */
	public void setRoot(RvSiteStructureNode root)
	{
		m_root = root;
		m_operationalRoot = null;
		root.forAllNodesRecursiveIncludingMe(n -> { n.setStructure(this); return true; });
	}

	/**
	 * The local areas and the display distance are kept.
	 */
	public void clear()
	{
		m_root = null;
		m_operationalRoot = null;
		m_locatorsByPath.clear();
		m_povItems.clear();
		m_bModified = false;
	}

	public boolean isModified() { return m_bModified; }

	public void compile(boolean bInformWorld)
	{
		// Marks the structure modified even when no event is sent. `fireEventStructureModified`
		// sets the same flag.
		m_bModified = true;
		if (bInformWorld) fireEventStructureModified();
	}

	public @Nullable RvSiteStructureNode getNodeByName(String name)
	{
		// The one-element array lets the lambda store the match. Returning false once found stops
		// the depth-first walk, so the first match in pre-order wins, root first.
		RvSiteStructureNode[] found = { null };
		if (m_root != null) m_root.forAllNodesRecursiveIncludingMe(n -> {
			if (Objects.equals(n.name(), name)) found[0] = n;
			return found[0] == null;
		});
		return found[0];
	}

	/** The level whose folder (relative to the data folder, or absolute) is the path. */
	public @Nullable RvSiteStructureNode getNodeByPath(Path path)
	{
		RvSiteStructureNode[] found = { null };
		if (m_root != null) m_root.forAllNodesRecursiveIncludingMe(n -> {
			// A level matches if the path equals either its folder relative to the data folder
			// (starting with the root's folder) or its absolute folder. `Path.equals` does not
			// normalise, so "SITE/./B1" does not match "SITE/B1".
			if (n.path(false).equals(path) || n.path(true).equals(path)) found[0] = n;
			return found[0] == null;
		});
		return found[0];
	}

	/** The level of the path "ROOT/LEVEL/..." (with '/' separators). */
	public @Nullable RvSiteStructureNode getNodeByPathWithoutFileName(String path)
	{
		// For example, "SITE\B1\F2" becomes "SITE/B1/F2" and then matches through the relative
		// form.
		return getNodeByPath(Paths.get(path.replace('\\', '/')));
	}

	/** The level of this name under the operational root, created if there is none. */
	public RvSiteStructureNode getOrCreateLevelNode(String name)
	{
		// The name is looked up in the whole tree, not just under the operational root.
		RvSiteStructureNode node = getNodeByName(name);
		if (node != null) return node;
		// With no tree yet, a root named "SITE" is made. It is also the operational root, so the
		// new level goes directly under it.
		if (m_root == null) setRoot(new RvSiteStructureNode(this, "SITE", null));
		node = new RvSiteStructureNode(this, name, null);
		operationalRoot().addChildNode(node);
		// Marked modified, but no event is sent.
		compile(false);
		return node;
	}

	// ------------------------------------------------------------------ stations

	public List<RvLocator> allLocatorsFlatList(boolean bWithHighReso)
	{
		List<RvLocator> res = new ArrayList<>();
		if (m_root == null) return res;
		for (RvLocator loc : m_root.allLocatorsFlatList()) {
			// Standard stations are always listed. With `bWithHighReso`, each station's
			// high-resolution version is added if it has one, otherwise a UHD station itself is
			// added. Example: standard A with high-resolution A′ gives [A, A′] when true and [A]
			// when false; a UHD station U without a version gives [U] only when true.
			if (!loc.isUHD()) res.add(loc);
			if (bWithHighReso && loc.getHighResoVersion() != null) res.add(loc.getHighResoVersion());
			else if (bWithHighReso && loc.isUHD()) res.add(loc);
		}
		return res;
	}

	public @Nullable RvLocator getLocator(String name)
	{
		// Only standard stations are searched.
		for (RvLocator loc : allLocatorsFlatList(false)) if (Objects.equals(loc.name(), name)) return loc;
		return null;
	}

	public @Nullable RvLocator getLocatorById(int id)
	{
		for (RvLocator loc : allLocatorsFlatList(true)) if (loc.id() == id) return loc;
		return null;
	}

	/** The station of this name, or the high-resolution one of this name. */
	public @Nullable RvLocator getLocatorWhetherStandardOrHighReso(String name)
	{
		// Anything up to the last '/' is dropped: "SITE/B1/P3" is looked up as "P3". A null name
		// is searched as null.
		String n = (name != null && name.contains("/")) ? name.substring(name.lastIndexOf('/') + 1) : name;
		for (RvLocator loc : allLocatorsFlatList(true)) if (Objects.equals(loc.name(), n)) return loc;
		return null;
	}

	public int getNewLocatorID()
	{
		// One more than the highest id among all stations, high-resolution ones included; an empty
		// structure gives 1. This scans every station on each call.
		int max = 0;
		for (RvLocator loc : allLocatorsFlatList(true)) max = Math.max(max, loc.id());
		return max + 1;
	}

	public @Nullable RvSiteStructurePov getPovNodeByName(String name)
	{
		RvLocator loc = getLocatorWhetherStandardOrHighReso(name);
		return (loc == null) ? null : loc.siteStructurePov();
	}

	public @Nullable RvSiteStructurePov getPovNodeByLocator(RvLocator loc) { return (loc == null) ? null : loc.siteStructurePov(); }

	/**
	 * Only stations already cached by `getLocatorByPath` or `addLocatorNew` are found.
	 */
	public boolean hasLocator(Path locFile) { return locFile != null && m_locatorsByPath.containsKey(absolute(locFile)); }

	public boolean canAddLocatorName(String name) { return getLocatorWhetherStandardOrHighReso(name) == null; }

	/** The name, followed by _2, _3... until no station has it. */
	public String getUniqueNamePOV(String name)
	{
		String res = name;
		// The suffix is added to the original name each time. With "P" and "P_2" taken, this gives
		// "P_3", not "P_2_2".
		for (int i = 2; !canAddLocatorName(res); i++) res = name + "_" + i;
		return res;
	}

	private Path absolute(Path locFile)
	{
		Path folder = getFolder();
		// A relative path is resolved against the data folder. With no folder, `toAbsolutePath`
		// resolves it against the working directory. `normalize` removes "." and ".." parts.
		Path p = (!locFile.isAbsolute() && folder != null) ? folder.resolve(locFile) : locFile;
		return p.toAbsolutePath().normalize();
	}

	/** The station of the file, read once and kept. */
	public RvLocator getLocatorByPath(Path locFile)
	{
		// The file is read only on the first request for a path. Later requests with any form of
		// that path return the same locator.
		return m_locatorsByPath.computeIfAbsent(absolute(locFile), p -> new RvLocator(p, m_project, true));
	}

	/** The 3D item showing the station of the file. */
	public RvPovItem pointOfViewItem(Path locFile)
	{
		RvLocator loc = getLocatorByPath(locFile);
		// The locator is cached first, so the item and the locator share the same key. The item is
		// made visible only when it is created.
		return m_povItems.computeIfAbsent(absolute(locFile), p -> {
			RvPovItem item = new RvPovItem(RvAppState.getCurrent(), m_project, loc);
			item.setDrawnAll(true, false);
			return item;
		});
	}

	/** The 3D items of the stations made so far. */
	public List<RvPovItem> pointOfViewItems() { return new ArrayList<>(m_povItems.values()); }

	/** Reads the station of the file and hangs it under the level; null if it can't be read. */
	public @Nullable RvLocator initializeLocatorFromFile(RvSiteStructureNode parent, Path locFile, @Nullable IRvNotification notif)
	{
		try {
			// The station node is built before it is added, so an unreadable or incomplete station
			// never appears in the level. Both failures return null: an incomplete station is only
			// reported to `notif`, a runtime exception is also logged.
			RvSiteStructurePov pov = new RvSiteStructurePov(parent, locFile);
			if (pov.locator() == null || pov.locator().isIncomplete()) {
				if (notif != null) notif.addError("incomplete station " + locFile);
				return null;
			}
			parent.addChild(pov);
			return pov.locator();
		} catch (RuntimeException e) {
			Rvlog.logger.error("couldn't read station " + locFile + ": " + Rvlog.toString(e));
			if (notif != null) notif.addError("couldn't read station " + locFile);
			return null;
		}
	}

	/** Adds a station made elsewhere under the level. */
	public @Nullable RvSiteStructurePov addLocatorNew(RvLocator loc, RvSiteStructureNode parent, boolean bInformWorld, @Nullable IRvNotification notif)
	{
		// The name check includes high-resolution names.
		if (!canAddLocatorName(loc.name())) {
			if (notif != null) notif.addError("a station named " + loc.name() + " exists already");
			return null;
		}
		// Only a station with a file enters the path cache.
		if (loc.getPathLocFile() != null) m_locatorsByPath.put(absolute(loc.getPathLocFile()), loc);
		RvSiteStructurePov pov = parent.addLocatorChild(loc);
		compile(bInformWorld);
		// The structure-modified event from `compile` comes before the station-added event.
		if (bInformWorld) fireEvent(l -> l.siteStructureNodePovAdded(event(pov, loc)));
		return pov;
	}

	/** A station with no file yet (to be completed), under the level. */
	public RvSiteStructurePov createLocatorIncomplete(RvSiteStructureNode parent, boolean bInformWorld, String name, @Nullable IRvNotification notif)
	{
		// A name already in use is not rejected here: it gets a `_2`, `_3`… suffix instead. No
		// station-added event is sent.
		RvLocator loc = RvLocator.createLocatorIncomplete(getUniqueNamePOV(name), getNewLocatorID());
		RvSiteStructurePov pov = parent.addLocatorChild(loc);
		compile(bInformWorld);
		return pov;
	}

	/** Removes the station node; returns the locators removed with it. */
	public List<RvLocator> removeNode(RvSiteStructurePov pov, @Nullable IRvNotification notif, boolean bInformWorld)
	{
		List<RvLocator> res = new ArrayList<>();
		RvSiteStructureNode parent = pov.getParent();
		// If the node is not a child of its recorded parent, nothing changes and an empty list is
		// returned.
		if (parent == null || !parent.removeChild_DUM(pov)) {
			if (notif != null) notif.addError("station not found in the site structure");
			return res;
		}
		RvLocator loc = pov.locator();
		if (loc != null) {
			res.add(loc);
			// The cache entry is removed by value, whatever path it was stored under.
			m_locatorsByPath.values().remove(loc);
		}
		compile(false);
		if (bInformWorld) fireEvent(l -> l.siteStructureNodePovRemoved(event(pov, loc)));
		return res;
	}

	public boolean renameNodePovSimple(RvEditableSiteStructurePov pov, String newName, boolean bInformWorld)
	{
		// A station cannot be renamed to its current name: the station itself is found by the
		// check, so this returns false.
		if (pov.locator() == null || !canAddLocatorName(newName)) return false;
		pov.locator().setName(newName);
		compile(false);
		if (bInformWorld) fireEventSiteStructureNodeModified(pov);
		return true;
	}

	public void setAllStationsDisplayDistanceThreshold(float val, boolean bInformWorld)
	{
		// Only stored and returned here. The event, when asked for, also marks the structure
		// modified.
		m_stationsDisplayDistance = val;
		if (bInformWorld) fireEventStructureModified();
	}

	public float getAllStationsDisplayDistanceThreshold() { return m_stationsDisplayDistance; }

	/** The stations that are raw or external become stations of the project's data (each knows how). */
	public boolean batchConvertNodes(RvTask task) { return m_root == null || batchConvertNodes(m_root, false, task); }

	public boolean batchConvertNodes(RvSiteStructureNode node, boolean bInformWorld, RvTask task)
	{
		boolean[] ok = { true };
		// The walk always continues (the test returns true). `ok` turns false when any conversion
		// fails, and later stations are still converted.
		node.forAllPOVNodesRecursive(pov -> {
			if (pov.isConvertable()) ok[0] &= pov.setStatus(RvSiteStructurePov.PublicationStatus.DE, true, true, null);
			return true;
		});
		if (bInformWorld) fireEventStructureModified();
		return ok[0];
	}

	public boolean batchPublishNodes(RvTask task)
	{
		boolean[] ok = { true };
		if (m_root != null) m_root.forAllPOVNodesRecursive(pov -> {
			// Same pattern as the conversion. Afterwards `compile(true)` always sends a structure
			// event, even if nothing was published.
			if (!pov.isPublished()) ok[0] &= pov.setStatus(RvSiteStructurePov.PublicationStatus.PUBLISHED, true, false, null);
			return true;
		});
		compile(true);
		return ok[0];
	}

	public @Nullable RvSiteLocalAreaStructure getSiteLocalAreaStructure() { return m_localAreas; }

	public void setSiteLocalAreaStructure(RvSiteLocalAreaStructure areas) { m_localAreas = areas; }

	/** The file of the vector drawing of this name, in the structure's folder. */
	public String structureVectorFilename(String name)
	{
		Path folder = getFolder();
		// Without a project folder, the bare name is returned.
		return (folder == null) ? name : folder.resolve("VECTORS").resolve(name).toString();
	}

	/** Is the station shown in one of the views? */
	public static boolean isOpenInView(@Nullable RvLocator loc) { return getOpenView(loc) != null; }

	public static @Nullable RvPanel getOpenView(@Nullable RvLocator loc)
	{
		RvAppState as = RvAppState.getCurrent();
		if (loc == null || as == null) return null;
		// Views are matched by identity with the locator. A null locator or no application state
		// gives null.
		for (RvPanel p : as.panels()) if (p.locator() == loc) return p;
		return null;
	}

	// ------------------------------------------------------------------ file

	/**
	 * Reads the structure file of the project. The level named opRootNameDefault (if any)
	 * becomes the operational root. Returns false when there is no readable file.
	 */
	public boolean load(@Nullable String opRootNameDefault, @Nullable RvTask task)
	{
		if (m_project == null) return false;
		Path folder = getFolder();
		// `folder` cannot be null here, because the project is non-null.
		Path plain = folder.resolve(SITE_STRUCTURE_XML);
		Path crypted = folder.resolve(SITE_STRUCTURE_CRYPTED);
		Path file = Files.exists(crypted) ? crypted : plain;
		if (!Files.exists(file)) {
			Rvlog.logger.error("no site structure file in " + folder);
			return false;
		}
		try (InputStream raw = Files.newInputStream(file);
				InputStream in = file.equals(crypted) ? m_project.translateStream(raw) : raw) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External entities and external DTDs are neither fetched nor expanded while parsing.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(in);
			Element top = doc.getDocumentElement();
			// Clearing happens only after a successful parse, so a malformed file leaves the
			// current tree untouched. A file without a "node" element leaves the structure empty.
			clear();
			Element rootElem = firstChild(top, "node");
			if (rootElem == null) return false;
			m_root = readNode(rootElem, null);
			// The file's attribute takes precedence over the default. A name matching no level
			// gives null, and the root is then used.
			String opName = top.hasAttribute("operationalRoot") ? top.getAttribute("operationalRoot") : opRootNameDefault;
			m_operationalRoot = (opName == null) ? null : getNodeByName(opName);
			// Reading the stations does not go through `compile`. The freshly read tree counts as
			// saved.
			m_bModified = false;
			return true;
		} catch (Exception e) {
			Rvlog.logger.error("couldn't read the site structure " + file + ": " + Rvlog.toString(e));
			return false;
		}
	}

	private RvSiteStructureNode readNode(Element e, @Nullable RvSiteStructureNode parent)
	{
		RvSiteStructureNode node = new RvSiteStructureNode(this, e.getAttribute("name"), null);
		node.readXML(e);
		// The level is attached before its children are read, so `node.path(true)` already
		// includes all its ancestors. Station files are resolved against that level folder.
		if (parent != null) parent.addChildNode(node);
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (!(c instanceof Element ce)) continue;
			switch (ce.getTagName()) {
			case "node" -> readNode(ce, node);
			case "locator" -> initializeLocatorFromFile(node, node.path(true).resolve(ce.getTextContent().trim()), null);
			case "locatorUHD" -> {
				// A "locatorUHD" element with a "parentLocator" attribute is skipped. Only
				// standalone UHD stations are read, from their "UHDLocator" attribute.
				if (ce.getAttribute("parentLocator").isEmpty()) initializeLocatorFromFile(node, node.path(true).resolve(ce.getAttribute("UHDLocator")), null);
			}
			default -> { }
			}
		}
		return node;
	}

	private static @Nullable Element firstChild(Element e, String tag)
	{
		// Only direct children are checked, not deeper descendants.
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element ce && ce.getTagName().equals(tag)) return ce;
		return null;
	}

	/** Writes the structure to its plain file. */
	public boolean save() { return (getFolder() != null) && save(getFolder().resolve(SITE_STRUCTURE_XML)); }

	public boolean save(Path file)
	{
		try {
			// The whole document is built in memory before the file is opened, so a failure while
			// building leaves the file untouched. The flag is cleared only once the write has
			// succeeded.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element top = doc.createElement("siteStructure");
			if (m_operationalRoot != null) top.setAttribute("operationalRoot", m_operationalRoot.name());
			doc.appendChild(top);
			if (m_root != null) m_root.appendXML(doc, top);
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			Files.createDirectories(file.getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				t.transform(new DOMSource(doc), new StreamResult(out));
			}
			m_bModified = false;
			return true;
		} catch (Exception e) {
			Rvlog.logger.error("couldn't write the site structure " + file + ": " + Rvlog.toString(e));
			return false;
		}
	}

	// ------------------------------------------------------------------ events

	private RvSiteStructureEvent event(app.de.RvDENode node, Object userData) { return new RvSiteStructureEvent(this, node, userData); }

	private void fireEvent(Consumer<RvSiteStructureListener> call)
	{
		// Listeners come from the current project manager, not from this structure's project. They
		// are called synchronously in list order, and an exception from any listener stops the
		// rest.
		for (RvSiteStructureListener l : RvProjectManager.getCurrent().getSiteStructureListeners()) call.accept(l);
	}

	public void fireEventStructureModified() { m_bModified = true; fireEvent(l -> l.structureModified(event(m_root, null))); }

	public void fireEventSiteStructureNodeModified(app.de.RvDENode node) { fireEvent(l -> l.siteStructureNodeModified(event(node, null))); }

	/**
	 * The node is passed both as the event's node and as its user data.
	 */
	public void fireEventSiteStructureNodeSelectionModified(app.de.RvDENode node) { fireEvent(l -> l.siteStructureNodeSelectionModified(event(node, node))); }

	/**
	 * These events carry no node: the selected object travels as user data.
	 */
	public void fireEventPointCloudOctreeSelectionModified(RvPointCloudOctree octree) { fireEvent(l -> l.pointCloudOctreeSelectionModified(event(null, octree))); }

	public void fireEventOctreeContextSelectionModified(RvOctreeContext context) { fireEvent(l -> l.octreeContextSelectionModified(event(null, context))); }

	public void fireEventTransiantDataManagerSelectionModified(RvTransiantDataManager mgr) { fireEvent(l -> l.transiantDataManagerSelectionModified(event(null, mgr))); }

	public void fireEventTransiantDataSelectionModified(RvTransientData data) { fireEvent(l -> l.transiantDataSelectionModified(event(null, data))); }
}
