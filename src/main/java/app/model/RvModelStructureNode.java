package app.model;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.project.RvProjectManager;
import io.RVIO;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import rv3D.Nullable;
import tuples.Points.Point3d;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvBoundingBox;
import util.logging.Rvlog;
import util.units.UnitOfLength;
import view.gen.RvPanel;

/**
 * A 3D model of the model library (or a folder of models): its file, read when first needed,
 * and how to place it: whether its vertical axis is Z, the item it is held by (pivot), and the
 * unit of its coordinates. A model dropped on a view is copied into the project at the 3D cursor.
 */
public class RvModelStructureNode implements IRvTreeTableComponent, IRvTableDisplayable
{
	private final RvModelStructure m_structure;
	private final List<RvModelStructureNode> m_children = new ArrayList<>();
	private String m_id = "";
	private @Nullable String m_parentId;
	private String m_name = "";
	private @Nullable String m_filename;
	private boolean m_bVerticalZ = true;
	private long m_pivotID = 0;
	private UnitOfLength m_unit = UnitOfLength.METRE;
	private @Nullable RvDEItemGroup m_model;

	public RvModelStructureNode(RvModelStructure structure) { m_structure = structure; }

	public String id() { return m_id; }
	public void setId(String id) { m_id = (id == null) ? "" : id; }
	public @Nullable String parentid() { return m_parentId; }
	public void setParentId(@Nullable String parentId) { m_parentId = parentId; }
	public String name() { return m_name; }
	public @Nullable String modelFilename() { return m_filename; }

	/** The name and file of the node (a folder has no file). */
	public void set(String name, @Nullable String filename, boolean bInformWorld)
	{
		m_name = (name == null) ? "" : name;
		m_filename = filename;
		m_model = null;
	}

	public List<RvModelStructureNode> children() { return m_children; }
	public void addChild(RvModelStructureNode child) { if (child != null && !m_children.contains(child)) m_children.add(child); }
	public void removeAll() { m_children.clear(); }

	public boolean isVerticalZ() { return m_bVerticalZ; }
	public void setVerticalZ(boolean b) { m_bVerticalZ = b; }
	public long getPivotID() { return m_pivotID; }
	public void setPivotID(long id) { m_pivotID = id; }
	public UnitOfLength getUnitOfLength() { return m_unit; }
	public void setUnitOfLength(UnitOfLength unit) { m_unit = (unit == null) ? UnitOfLength.METRE : unit; }

	/** The model read from its file (once), null for a folder or an unreadable file. */
	public synchronized @Nullable RvDEItemGroup getModel()
	{
		if (m_model == null && m_filename != null && new File(m_filename).isFile()) {
			try {
				m_model = RVIO.loaderFor(new File(m_filename).toPath()).load();
			} catch (Exception e) {
				Rvlog.logger.error("couldn't read the model " + m_filename + ": " + e);
			}
		}
		return m_model;
	}

	public @Nullable RvBoundingBox getBounds()
	{
		RvDEItemGroup g = getModel();
		return (g == null) ? null : g.getBoundingBox();
	}

	/** A copy of the model in the active group of the main project, at the 3D cursor of the view. */
	public @Nullable RvDEItemGroup spawn(RvPanel panel)
	{
		RvDEItemGroup model = getModel();
		RvAppState as = RvAppState.getCurrent();
		RvProject project = RvProjectManager.getCurrent().getMainProject(RvProject.class);
		if (model == null || as == null || project == null || project.getDE() == null || as.cursor3D() == null) return null;
		Point3d target = as.cursor3D().target();
		if (target == null) return null;
		return model.cloneAndTranslateAtPosition(!m_bVerticalZ, m_unit.relativeToDefault(), m_pivotID, target,
				project.getDE().getActiveGroup(true), true, false);
	}

	@Override
	public Object invoke(String name, String... params)
	{
		switch (name) {
		case "name": return m_name;
		case "id": return m_id;
		default: return null;
		}
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
	{
		RvTreeTableUserObjectStructure s = new RvTreeTableUserObjectStructure();
		s.setMe(new RvTreeTableUserObject(this));
		for (RvModelStructureNode c : m_children) s.addSubTree(c.toTreeTableUserObjectStructure(false));
		if (bCalculateSize) s.calculateSize();
		return s;
	}

	@Override
	public String toString() { return m_name; }
}
