package app.site;

import app.de.RvDENode;
import app.group.RvGroupStructure;
import app.project.RvProject;
import io.files.GroupFileFormat;
import io.project.IRvProject;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import notifications.IRvNotification;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import pov.RvLocator;
import properties.IProperty;
import rv3D.NotNull;
import rv3D.Nullable;
import tasks.RvTask;
import tuples.Matrices;
import tuples.Points;
import util.HyperPath;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvBoundingBox;
import util.georef.RvMapGeoRef;
import util.graphics.RvDisplayManagerTopView2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.components.popup.IRvMenuItem;

/**
 * A level of a site structure (site, building, floor...): its child levels, its stations (POV
 * nodes), the map of the level with its geo-referencing, and the altitudes at which the level is
 * cut in the top view. A node is written to and read from the site-structure file as a "node"
 * element, with its maps as "map" elements and its stations as "locator" elements.
 */
public class RvSiteStructureNode extends RvDENode implements IEditableSiteNode, IRvTreeTableComponent
{
	/** The kinds of nodes the site browser shows. */
	public enum TypeNodeSS { NODE, KEYPLAN, POV, VPOV }

	private static long s_nextId = 1;

	protected @Nullable RvSiteStructure m_structure;
	protected @Nullable RvSiteStructureNode m_parent;
	protected final List<RvSiteStructureNode> m_children = new ArrayList<>();
	protected final List<RvSiteStructurePov> m_povs = new ArrayList<>();
	protected String m_name = "";
	protected String m_userName = "";
	protected String m_folderName = "";
	protected @Nullable String m_filename;
	protected String m_comment = "";
	protected boolean m_bCommentShown = false;
	protected @Nullable HyperPath m_hyperlink;
	protected int m_creatorId = 0;
	protected boolean m_bDirty = false;
	protected boolean m_bNameOverlayShown = false;
	protected final long m_id = s_nextId++;
	protected Date m_dateModified = new Date();
	protected @Nullable RvMapGeoRef m_mainGeoRef;
	protected final Map<String, RvMapGeoRef> m_mapGeoRefs = new LinkedHashMap<>();
	protected double m_defaultAltitude = 0;
	protected double m_currentAltitude = 0;
	protected ArrayList<String> m_structureVectorNames = new ArrayList<>();
	protected final List<String> m_acquisitionKeys = new ArrayList<>();
	protected final List<String> m_enabledImageTypes = new ArrayList<>();
	protected final RvMetadataSet m_metadata = new RvMetadataSet();
	private @Nullable RvDisplayManagerTopView2D m_displayManager;

	public RvSiteStructureNode() { super(); }

	public RvSiteStructureNode(RvSiteStructure structure, String sName, @Nullable RvMapGeoRef geoRef)
	{
		super(structure == null ? null : structure.getProject());
		m_structure = structure;
		m_name = (sName == null) ? "" : sName;
		m_userName = m_name;
		m_folderName = m_name;
		setMainGeoRef(geoRef);
	}

	/** A copy of the node's own fields; children and stations are shared. */
	public RvSiteStructureNode(RvSiteStructureNode source)
	{
		this();
		overwriteFrom(source);
	}

	public void overwriteFrom(RvSiteStructureNode source)
	{
		super.overwriteFrom(source);
		m_structure = source.m_structure;
		m_parent = source.m_parent;
		m_children.clear();
		m_children.addAll(source.m_children);
		m_povs.clear();
		m_povs.addAll(source.m_povs);
		m_name = source.m_name;
		m_userName = source.m_userName;
		m_folderName = source.m_folderName;
		m_filename = source.m_filename;
		m_comment = source.m_comment;
		m_hyperlink = source.m_hyperlink;
		m_creatorId = source.m_creatorId;
		m_mainGeoRef = source.m_mainGeoRef;
		m_mapGeoRefs.clear();
		m_mapGeoRefs.putAll(source.m_mapGeoRefs);
		m_defaultAltitude = source.m_defaultAltitude;
		m_currentAltitude = source.m_currentAltitude;
		m_structureVectorNames = new ArrayList<>(source.m_structureVectorNames);
		m_acquisitionKeys.clear();
		m_acquisitionKeys.addAll(source.m_acquisitionKeys);
		m_metadata.removeAll();
		m_metadata.putAll(source.m_metadata);
	}

	/** Same name, folder, map and altitudes. */
	public boolean equivalentTo(RvSiteStructureNode other)
	{
		return other != null && Objects.equals(m_name, other.m_name) && Objects.equals(m_userName, other.m_userName)
				&& Objects.equals(m_folderName, other.m_folderName) && Objects.equals(m_filename, other.m_filename)
				&& m_defaultAltitude == other.m_defaultAltitude && m_currentAltitude == other.m_currentAltitude
				&& Objects.equals(m_comment, other.m_comment) && m_mainGeoRef == other.m_mainGeoRef;
	}

	// ------------------------------------------------------------------ tree

	public @Nullable RvSiteStructure structure() { return m_structure; }

	void setStructure(RvSiteStructure structure)
	{
		m_structure = structure;
		m_project = (structure == null) ? null : structure.getProject();
	}

	@Override
	public RvSiteStructure getRelatedSiteStructure() { return m_structure; }

	@Override
	public RvProject getRelatedProject() { return (m_structure != null) ? m_structure.getProject() : super.getRelatedProject(); }

	@Override
	public RvGroupStructure getRelatedGroupStructure()
	{
		IRvProject p = getRelatedProject();
		return (p == null) ? null : p.getGroupStructure();
	}

	@Override
	public @Nullable RvSiteStructureNode getParent() { return m_parent; }

	public @Nullable RvSiteStructureNode parent() { return m_parent; }

	public String parentname() { return (m_parent == null) ? "" : m_parent.name(); }

	@Override
	public boolean setParent(@Nullable RvDENode parent)
	{
		if (parent != null && !(parent instanceof RvSiteStructureNode)) return false;
		return setParent((RvSiteStructureNode) parent);
	}

	public boolean setParent(@Nullable RvSiteStructureNode node)
	{
		m_parent = node;
		return true;
	}

	public List<RvSiteStructureNode> children() { return m_children; }

	public List<RvSiteStructurePov> nodePovs() { return m_povs; }

	public boolean isProject() { return m_parent == null; }

	@Override
	protected boolean addChild(RvDENode node)
	{
		if (node instanceof RvSiteStructurePov pov) {
			if (!m_povs.contains(pov)) m_povs.add(pov);
			pov.setParent(this);
			return true;
		}
		if (node instanceof RvSiteStructureNode child) {
			if (!m_children.contains(child)) m_children.add(child);
			child.setParent(this);
			if (child.m_structure == null) child.setStructure(m_structure);
			return true;
		}
		return false;
	}

	public boolean addChildNode(RvSiteStructureNode child) { return addChild(child); }

	@Override
	protected boolean removeChild(RvDENode node)
	{
		boolean bRemoved = m_children.remove(node) || m_povs.remove(node);
		if (bRemoved) node.setParent(null);
		return bRemoved;
	}

	public boolean removeChild_DUM(RvDENode node) { return removeChild(node); }

	@Override
	public void removeChildren_DUM()
	{
		m_children.clear();
		m_povs.clear();
	}

	/** A station node for the locator, under this level. */
	protected RvSiteStructurePov addLocatorChild(RvLocator loc)
	{
		RvSiteStructurePov pov = new RvSiteStructurePov(this, loc);
		addChild(pov);
		return pov;
	}

	/** A new station with no data yet under this level (to be completed). */
	public @Nullable RvSiteStructurePov addLocatorIncomplete()
	{
		return (m_structure == null) ? null : m_structure.createLocatorIncomplete(this, true, "POV", null);
	}

	/** Adds a new empty level under this one, named after the number of levels. */
	public RvSiteStructureNode addNewNodeLevel(boolean bInformWorld)
	{
		String base = "Level";
		int i = m_children.size() + 1;
		while (m_structure != null && m_structure.getNodeByName(base + i) != null) i++;
		RvSiteStructureNode child = new RvSiteStructureNode(m_structure, base + i, null);
		addChild(child);
		if (bInformWorld && m_structure != null) m_structure.fireEventStructureModified();
		return child;
	}

	/** Removes the level (and what it holds) from its parent; the root cannot be deleted. */
	public boolean delete(RvTask task)
	{
		if (!allowsDelete() || m_parent == null) return false;
		m_parent.removeChild(this);
		if (m_structure != null) m_structure.fireEventStructureModified();
		return true;
	}

	public boolean allowsDelete() { return m_parent != null; }

	// ------------------------------------------------------------------ walks

	/** Runs the test on each station of this level, until it returns false. */
	public boolean forAllPOVNodes(Predicate<RvSiteStructurePov> action)
	{
		for (RvSiteStructurePov pov : new ArrayList<>(m_povs)) if (!action.test(pov)) return false;
		return true;
	}

	public boolean forAllPOVNodesRecursive(Predicate<RvSiteStructurePov> action)
	{
		if (!forAllPOVNodes(action)) return false;
		for (RvSiteStructureNode child : new ArrayList<>(m_children)) if (!child.forAllPOVNodesRecursive(action)) return false;
		return true;
	}

	public boolean forAllNodesRecursiveIncludingMe(Predicate<RvSiteStructureNode> action)
	{
		if (!action.test(this)) return false;
		for (RvSiteStructureNode child : new ArrayList<>(m_children)) if (!child.forAllNodesRecursiveIncludingMe(action)) return false;
		return true;
	}

	/** Runs the test on each level under this one (not this one), until it returns false. */
	public boolean forAllChildrenRecursive(Predicate<RvSiteStructureNode> action)
	{
		for (RvSiteStructureNode child : new ArrayList<>(m_children)) if (!child.forAllNodesRecursiveIncludingMe(action)) return false;
		return true;
	}

	/** This level and the levels under it (or only those holding a map, if asked). */
	public List<RvSiteStructureNode> allSiteNodesFlatList(boolean bOnlyWithMap)
	{
		List<RvSiteStructureNode> res = new ArrayList<>();
		forAllNodesRecursiveIncludingMe(n -> {
			if (!bOnlyWithMap || n.isSiteLevel2D()) res.add(n);
			return true;
		});
		return res;
	}

	public int nbPointOfViewItems() { return m_povs.size(); }

	/** Half the height within which a station of another project is taken to be at this level's altitude. */
	public static final double SIMILAR_ALTITUDE_TOLERANCE = 1.5;

	/** A station of another project is at this level's altitude (its current one, in the common system). */
	public boolean locatorIsSimilarAltitude(@Nullable RvLocator loc)
	{
		if (loc == null || loc.position() == null) return false;
		double stationY = IRvProject.data2Common(loc.position(), loc.getRelatedProject()).y;
		double levelY = IRvProject.data2Common(0, m_currentAltitude, 0, getRelatedProject()).y;
		return Math.abs(stationY - levelY) <= SIMILAR_ALTITUDE_TOLERANCE;
	}

	/** A station of another project hangs under a level of the same name as this one. */
	public boolean locatorBelongsToEquallyNamedMap(@Nullable RvLocator loc)
	{
		RvSiteStructurePov pov = (loc == null) ? null : loc.siteStructurePov();
		RvSiteStructureNode parent = (pov == null) ? null : pov.getParent();
		return parent != null && parent.name().equalsIgnoreCase(name());
	}

	/** The locators of this level and the levels under it. */
	public List<RvLocator> allLocatorsFlatList()
	{
		List<RvLocator> res = new ArrayList<>();
		forAllPOVNodesRecursive(pov -> {
			if (pov.locator() != null) res.add(pov.locator());
			return true;
		});
		return res;
	}

	public boolean containsLocatorAtThisLevel(@Nullable RvLocator loc)
	{
		return loc != null && m_povs.stream().anyMatch(p -> p.locator() == loc);
	}

	public @Nullable RvBoundingBox getBoundingBox()
	{
		RvBoundingBox bb = null;
		for (RvLocator loc : allLocatorsFlatList()) {
			Points.Point3d c = loc.position();
			if (c == null) continue;
			if (bb == null) bb = new RvBoundingBox();
			bb.add(c);
		}
		return bb;
	}

	// ------------------------------------------------------------------ names and paths

	@Override
	public String name() { return m_name; }

	public String userName() { return (m_userName == null || m_userName.isEmpty()) ? m_name : m_userName; }

	@Override
	public void setUserName(String name, boolean bFireEvent)
	{
		m_userName = name;
		if (bFireEvent && m_structure != null) m_structure.fireEventStructureModified();
	}

	@Override
	public boolean setName(String sName, boolean bInformWorld)
	{
		if (sName == null || sName.isEmpty()) return false;
		m_name = sName;
		if (bInformWorld && m_structure != null) m_structure.fireEventStructureModified();
		return true;
	}

	@Override
	public boolean setName(String sName) { return setName(sName, false); }

	public String folderName() { return m_folderName; }

	public boolean setFolderName(String val)
	{
		m_folderName = (val == null) ? "" : val;
		return true;
	}

	public @Nullable String filename() { return m_filename; }

	public void setFilename(String val) { m_filename = val; }

	/** The folder of the level: the folders of its ancestors, under the structure's folder. */
	public Path path() { return path(true); }

	/** The folder of the level; without the structure's folder when bAbsolute is false. */
	public Path path(boolean bAbsolute)
	{
		Path rel = pathRelatedToRootNode();
		Path root = (bAbsolute && m_structure != null) ? m_structure.getFolder() : null;
		return (root == null) ? rel : root.resolve(rel);
	}

	/** The folders from the root level (included) to this one. */
	public Path pathRelatedToRootNode()
	{
		List<String> names = new ArrayList<>();
		for (RvSiteStructureNode n = this; n != null; n = n.m_parent) names.add(0, n.m_folderName.isEmpty() ? n.m_name : n.m_folderName);
		return Paths.get(names.get(0), names.subList(1, names.size()).toArray(new String[0]));
	}

	public String pathAsString() { return pathRelatedToRootNode().toString().replace('\\', '/'); }

	// ------------------------------------------------------------------ map, altitudes

	public @Nullable RvMapGeoRef mainGeoRef() { return m_mainGeoRef; }

	public void setMainGeoRef(@Nullable RvMapGeoRef geoRef)
	{
		m_mainGeoRef = geoRef;
		if (geoRef != null) m_mapGeoRefs.put("MAIN", geoRef);
	}

	public Map<String, RvMapGeoRef> mapGeoRefManager() { return m_mapGeoRefs; }

	public List<String> mapKeyOrderedList() { return new ArrayList<>(m_mapGeoRefs.keySet()); }

	/** A level with a map is shown as a 2D key plan. */
	public boolean isSiteLevel2D() { return m_mainGeoRef != null || m_filename != null; }

	public List<String> acquisitionKeys() { return m_acquisitionKeys; }

	public double getDefaultAltitudeInDataSystem() { return m_defaultAltitude; }

	public double getCurrentAltitudeInDataSystem() { return m_currentAltitude; }

	public void setDefaultAltitudeInDataSystem(double val, boolean bFireEvents)
	{
		m_defaultAltitude = val;
		if (bFireEvents && m_structure != null) m_structure.fireEventSiteStructureNodeModified(this);
	}

	public void setCurrentAltitudeInDataSystem(double val, boolean bFireEvents)
	{
		m_currentAltitude = val;
		if (bFireEvents && m_structure != null) m_structure.fireEventSiteStructureNodeModified(this);
	}

	/** Puts the calibration points of the map back as they were read. */
	public void restorePointsGeoRef() { if (m_mainGeoRef != null) m_mainGeoRef.restore(); }

	/** The calibration points as edited become the ones of the map. */
	protected void applyCalibrationPointsModification(boolean bInformWorld)
	{
		if (m_mainGeoRef != null) m_mainGeoRef.apply();
		if (bInformWorld && m_structure != null) m_structure.fireEventSiteStructureNodeModified(this);
	}

	/** The top view of the level is drawn again. */
	protected void refreshPreview() { m_displayManager = null; }

	public RvDisplayManagerTopView2D displayManagerTopView2D()
	{
		if (m_displayManager == null) m_displayManager = new RvDisplayManagerTopView2D(this);
		return m_displayManager;
	}

	/** A value typed by the user (metres, real system) in the data system of the project. */
	protected double GUItoProvider(double val)
	{
		IRvProject p = getRelatedProject();
		if (p == null) return val;
		return IRvProject.common2Data(RvTransformations.realToMotor(0, 0, val), p).y;
	}

	public ArrayList<String> structureVectorNames() { return m_structureVectorNames; }

	public void addStructureVectorName(String name) { if (!m_structureVectorNames.contains(name)) m_structureVectorNames.add(name); }

	public void setStructureVectorNames(ArrayList<String> names) { m_structureVectorNames = (names == null) ? new ArrayList<>() : names; }

	/** Only the listed image types of the stations of the level (and of the levels under it if asked) are shown. */
	public void enableImageTypes(ArrayList<String> types, boolean bPropagateToChildren)
	{
		m_enabledImageTypes.clear();
		m_enabledImageTypes.addAll(types);
		if (bPropagateToChildren) for (RvSiteStructureNode c : m_children) c.enableImageTypes(types, true);
	}

	public List<String> enabledImageTypes() { return m_enabledImageTypes; }

	/** A level with neither a map nor a station. */
	public boolean isIncomplete() { return !isSiteLevel2D() && m_povs.isEmpty(); }

	// ------------------------------------------------------------------ export

	/** Writes the stations of the level and of the levels under it, one line each: name;x;y;z (real axes). */
	public boolean exportPovsRecursively(GroupFileFormat format, Path pathOut, @Nullable IRvNotification notif)
	{
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(pathOut))) {
			out.println("name;x;y;z");
			for (RvLocator loc : allLocatorsFlatList()) {
				Points.Point3d p = loc.position();
				if (p == null) continue;
				Points.Point3d r = RvTransformations.motorToReal(IRvProject.data2Common(p, getRelatedProject()));
				out.println(loc.name() + ";" + r.x + ";" + r.y + ";" + r.z);
			}
			if (out.checkError()) throw new IOException("write failed");
			return true;
		} catch (IOException e) {
			if (notif != null) notif.addError("couldn't write " + pathOut + ": " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/** Reads the project's site structure again from its file. */
	public static boolean reloadSiteStructureFile(RvProject project)
	{
		RvSiteStructure ss = project.getSiteStructure();
		if (ss == null) return false;
		String root = ss.operationalRootName();
		ss.clear();
		boolean bOk = ss.load(root, null);
		ss.fireEventStructureModified();
		return bOk;
	}

	// ------------------------------------------------------------------ file

	/** Writes the level, its stations and its child levels under the element. */
	public void appendXML(Document doc, Element xmlParent)
	{
		Element e = doc.createElement("node");
		e.setAttribute("name", m_name);
		e.setAttribute("userName", userName());
		e.setAttribute("folder", m_folderName);
		if (m_filename != null) e.setAttribute("filename", m_filename);
		e.setAttribute("defaultAltitude", Double.toString(m_defaultAltitude));
		e.setAttribute("currentAltitude", Double.toString(m_currentAltitude));
		if (!m_comment.isEmpty()) e.setAttribute("comment", m_comment);
		if (!m_acquisitionKeys.isEmpty()) e.setAttribute("acquisitionKeys", String.join(",", m_acquisitionKeys));
		if (!m_metadata.isEmpty()) e.appendChild(m_metadata.writeXML(doc));
		m_mapGeoRefs.forEach((key, geoRef) -> e.appendChild(geoRef.toXML(doc, key)));
		for (RvSiteStructurePov pov : m_povs) pov.appendXML(doc, e);
		for (RvSiteStructureNode c : m_children) c.appendXML(doc, e);
		xmlParent.appendChild(e);
	}

	/** Reads the level's own fields from its element (stations and children are read by the structure). */
	void readXML(Element e)
	{
		m_name = e.getAttribute("name");
		m_userName = e.hasAttribute("userName") ? e.getAttribute("userName") : m_name;
		m_folderName = e.hasAttribute("folder") ? e.getAttribute("folder") : m_name;
		m_filename = e.hasAttribute("filename") ? e.getAttribute("filename") : null;
		m_defaultAltitude = parseDouble(e.getAttribute("defaultAltitude"));
		m_currentAltitude = e.hasAttribute("currentAltitude") ? parseDouble(e.getAttribute("currentAltitude")) : m_defaultAltitude;
		m_comment = e.getAttribute("comment");
		m_acquisitionKeys.clear();
		if (!e.getAttribute("acquisitionKeys").isEmpty()) m_acquisitionKeys.addAll(List.of(e.getAttribute("acquisitionKeys").split(",")));
		for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element m && m.getTagName().equals("map"))
			{
				RvMapGeoRef geoRef = RvMapGeoRef.fromXML(m);
				if ("MAIN".equals(m.getAttribute("key"))) setMainGeoRef(geoRef);
				else m_mapGeoRefs.put(m.getAttribute("key"), geoRef);
			}
	}

	private static double parseDouble(String s)
	{
		try {
			return s.isEmpty() ? 0 : Double.parseDouble(s);
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/** The node is written back to its source (see the editable node); a plain node has nothing to do. */
	public boolean save() { return true; }

	// ------------------------------------------------------------------ RvDENode

	@Override public String type() { return "Site node"; }
	@Override public String contextDependentType() { return isSiteLevel2D() ? TypeNodeSS.KEYPLAN.name() : TypeNodeSS.NODE.name(); }
	@Override public String printType() { return type(); }
	@Override public long id() { return m_id; }
	@Override public boolean isLocked() { return false; }
	@Override public String getComments() { return m_comment; }
	@Override public boolean setComments(String comment, boolean bInformWorld) { m_comment = (comment == null) ? "" : comment; return true; }
	@Override public boolean isCommentShown() { return m_bCommentShown; }
	@Override public boolean setShowComment(boolean b, boolean bInformWorld) { m_bCommentShown = b; return true; }
	@Override public String getCreatorName() { return Integer.toString(m_creatorId); }
	@Override public void setCreatorId(int id) { m_creatorId = id; }
	@Override public Date getDateModified() { return m_dateModified; }
	@Override protected boolean setDateModified(Date date, boolean bInformWorld) { m_dateModified = date; return true; }
	@Override public boolean setDateModified(Date date) { return setDateModified(date, false); }
	@Override public Object getMetadata(String key) { return m_metadata.getMetadata(key); }
	@Override protected RvMetadataSet getMetadataSet() { return m_metadata; }
	@Override public void addMetadata(String key, Object value, boolean bInformWorld) { m_metadata.addMetadata(key, value); }
	@Override public void removeMetadata(String key, boolean bInformWorld) { m_metadata.removeMetadata(key); }
	@Override protected HyperPath getHyperlink() { return m_hyperlink; }
	@Override public void setHyperlink(HyperPath lnk, boolean bInformWorld) { m_hyperlink = lnk; }
	@Override public void setDrawnAll(boolean b, boolean bInformWorld) { forAllPOVNodesRecursive(p -> { p.setDrawnAll(b, bInformWorld); return true; }); }
	@Override public boolean isNameOverlayShown() { return m_bNameOverlayShown; }
	@Override public void setNameOverlayShown(boolean shown, boolean bInformWorld) { m_bNameOverlayShown = shown; }
	@Override public boolean removeFromDE() { return false; }
	@Override public boolean isDirty() { return m_bDirty; }
	@Override public boolean setDirty() { m_bDirty = true; return true; }
	@Override public boolean setDirty(boolean bIsDirty) { m_bDirty = bIsDirty; return true; }
	@Override public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject) {}
	@Override public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) { return false; }
	@Override public Matrices.Mat4f applyTransform(Matrices.Mat4d mtx, Object referenceProperty, boolean isRelativeTransform, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) { return null; }

	/** After a property changed: the node is marked modified and, if asked, the listeners are told. */
	protected void compileAndInformWorld(IProperty prop, Object oldValue, boolean bInformWorld)
	{
		m_bDirty = true;
		if (bInformWorld) {
			dispatchPropertyChange(prop, oldValue);
			if (m_structure != null) m_structure.fireEventSiteStructureNodeModified(this);
		}
	}

	@Override
	public String toString() { return userName(); }

	/** The row of the level, with the rows of its child levels and its stations under it. */
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure s = new RvTreeTableUserObjectStructure();
		s.setMe(new RvTreeTableUserObject(this));
		for (RvSiteStructureNode c : m_children) s.addSubTree(c.toTreeTableUserObjectStructure(false));
		for (RvSiteStructurePov p : m_povs) s.addSubTree(p.toTreeTableUserObjectStructure(false));
		if (bCalculateSize) s.calculateSize();
		return s;
	}

	/** The menu entries of the level, from the application's contextual-menu manager. */
	@Override
	@SuppressWarnings("unchecked")
	public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent)
	{
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("ITEM", this);
		mgr.setConfigurationItem("COMPONENT", fromThisComponent);
		app.appstate.RvAppState as = app.appstate.RvAppState.getCurrent();
		Object cmm = (as != null) ? as.contextualMenuManager() : null;
		if (cmm == null) return new ArrayList<>();
		try {
			List<IRvMenuItem> res = (List<IRvMenuItem>) cmm.getClass().getMethod("getContextualMenuItems_RvSiteStructureNode", RvConfigurationManager.class).invoke(cmm, mgr);
			return (res == null) ? new ArrayList<>() : res;
		} catch (ReflectiveOperationException e) {
			Rvlog.logger.error("no site level menu: " + e);
			return new ArrayList<>();
		}
	}

	/** The values of the browser's columns. */
	@Override
	public Object invoke(String name, String... params)
	{
		switch (name) {
		case "getStringMetadata": return (params.length > 0) ? getStringMetadata(params[0]) : null;
		case "getAttribute":
		case "getAttributeString": return (params.length > 0) ? invoke(params) : null;
		case "name": return getName();
		case "userName": return userName();
		case "type": return type();
		case "contextDependentType": return contextDependentType();
		case "dateLastModifiedString": return getDateModifiedAsString(params.length > 0 ? params[0] : "yyyy/MM/dd");
		default: return null;
		}
	}
}
