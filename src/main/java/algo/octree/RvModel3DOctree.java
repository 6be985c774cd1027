package algo.octree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.deitem.RvDEItem;
import app.project.RvProject;
import javafx.util.Pair;
import octree.IRvOctree;
import octree.RvMeshOctreeNode;
import octree.RvOctreeNode;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.gen.RvBoundingBox;
import util.geom.RvUtilGeom;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/**
 * Octree of the 3D items of a project: each item is stored in the nodes its influence box reaches,
 * so that the items seen from a view are found without going through all of them.
 */
public class RvModel3DOctree implements IRvOctree {

	/** Default smallest node size (m). */
	public static final double TINY_SIZE_DEFAULT = 0.001;
	/** Default depth of the tree: with the tiny size, the root cube is about 16.7 km wide. */
	public static final int DEPTH_DEFAULT = 24;
	/** Limits (pixels) between the on-screen size groups of the items to display, largest first. */
	static final double[] INFLUENCE_PIXELS = { 200, 50, 0 };

	/** Triangles drawn, shown to the user. */
	public static class RvModel3DOctreeTriangleInfo {
		private final AtomicInteger m_nbDisplayTriangles = new AtomicInteger();

		public void setNbDisplayTriangles(int nb) {
			m_nbDisplayTriangles.set(nb);
		}

		public int getNbDisplayTriangles() {
			return m_nbDisplayTriangles.get();
		}
	}

	private RvOctreeNode m_root;
	private RvProject m_project;
	private final double m_tinySize;

	public RvModel3DOctree(RvProject project) {
		this(project, new RvBoundingBox(new Point3d(0, 0, 0), TINY_SIZE_DEFAULT * (1 << DEPTH_DEFAULT)), TINY_SIZE_DEFAULT);
	}

	public RvModel3DOctree(RvProject project, RvBoundingBox bb, double tinySize) {
		m_project = project;
		m_tinySize = tinySize;
		RvBoundingBox rootBB = IRvOctree.getNormalizedBoundingBox(bb, tinySize);
		if (rootBB != null)
			setRoot(createNode(rootBB));
	}

	@Override
	public RvOctreeNode getRoot() {
		return m_root;
	}

	@Override
	public RvOctreeNode setRoot(RvOctreeNode nodeRoot) {
		m_root = nodeRoot;
		m_root.setParent(null);
		m_root.setNodeLocalId((byte) 0);
		m_root.setDepth(0);
		m_root.computeNodeID();
		m_root.propagateTheRootToAllNodes(this);
		return m_root;
	}

	@Override
	public RvOctreeNode createNode(RvBoundingBox boundingBox) {
		RvOctreeNode node = RvMeshOctreeNode.getFactory().apply(boundingBox);
		node.propagateTheRootToAllNodes(this);
		return node;
	}

	@Override
	public RvProject getProject() {
		return m_project;
	}

	@Override
	public void setProject(RvProject project) {
		m_project = project;
	}

	@Override
	public double getTinySize() {
		return m_tinySize;
	}

	/**
	 * The items of the octree seen in the panel's view: in front of the eye within the field of
	 * view and at least a few pixels wide. The key is all of them; the value groups them by
	 * on-screen size, largest first, so that the biggest are drawn first.
	 */
	@SuppressWarnings("unchecked")
	public Pair<Set<RvDEItem>, Set<RvDEItem>[]> getModelsToDisplayAsInfluenceSet(RvPanel panel) {
		Set<RvDEItem> all = new HashSet<>();
		Set<RvDEItem>[] groups = new Set[INFLUENCE_PIXELS.length];
		for (int i = 0; i < groups.length; i++)
			groups[i] = new HashSet<>();
		if (m_root == null || panel == null || panel.canvas() == null)
			return new Pair<>(all, groups);
		RvCanvas3D canvas = panel.canvas();
		View view = new View(canvas, m_project);
		m_root.walkDescendants(node -> {
			if (!view.sees(node.getBoundingBox()))
				return false;
			node.forAllModels(comp -> {
				// the item's own rule for this view (hidden in it, its show mode ...)
				if (!(comp instanceof RvDEItem) || all.contains(comp) || !((RvDEItem) comp).checkIfShouldBeDisplayed(panel))
					return;
				double pixels = view.pixels(comp.getBoundingInfluence());
				// a point-like item (annotation, point) is drawn as a marker, whatever its empty box
				if (((RvDEItem) comp).isPointLike())
					pixels = Math.max(pixels, RvOctreeNode.nbPixelsMinForAnElement);
				if (pixels < RvOctreeNode.nbPixelsMinForAnElement)
					return;
				all.add((RvDEItem) comp);
				for (int i = 0; i < INFLUENCE_PIXELS.length; i++)
					if (pixels >= INFLUENCE_PIXELS[i]) {
						groups[i].add((RvDEItem) comp);
						break;
					}
			});
			return true;
		});
		return new Pair<>(all, groups);
	}

	/** What a canvas sees: the eye, the direction and the field of view, or a parallel view. */
	static class View {
		final boolean m_bOrtho;
		final Point3d m_eye = new Point3d();
		final Vector3d m_dir = new Vector3d();
		final double m_halfFov;
		final double m_pixelsPerUnit;

		View(RvCanvas3D canvas, RvProject project) {
			m_bOrtho = canvas.projectionMode() == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC;
			canvas.getLookAtParameters(m_dir, m_eye, null, project);
			m_dir.normalize();
			int w = Math.max(1, canvas.getWidth());
			int h = Math.max(1, canvas.getHeight());
			double fovX = canvas.fieldOfView();
			double halfFovY = Math.atan(Math.tan(0.5 * fovX) * h / w);
			m_halfFov = Math.atan(Math.hypot(Math.tan(0.5 * fovX), Math.tan(halfFovY)));
			m_pixelsPerUnit = m_bOrtho ? canvas.getNbPixelsPerMeter(new Point3d(), project)
					: 0.5 * w / Math.tan(0.5 * fovX);
		}

		/** Width on screen of the sphere around the box, in pixels (infinite when around the eye). */
		double pixels(RvBoundingBox bb) {
			if (!RvBoundingBox.isValid(bb))
				return 0;
			double size = bb.lengthMax() * RvUtilGeom.SQRT3;
			if (m_bOrtho)
				return size * m_pixelsPerUnit;
			double d = RvUtilGeom.distance(m_eye, bb.center());
			if (d <= 0.5 * size)
				return Double.POSITIVE_INFINITY;
			return size / d * m_pixelsPerUnit;
		}

		/** Whether the box can be seen: inside the view cone, grown by its radius. */
		boolean sees(RvBoundingBox bb) {
			if (!RvBoundingBox.isValid(bb))
				return false;
			if (m_bOrtho)
				return true;
			Point3d c = bb.center();
			Vector3d v = new Vector3d(c.x - m_eye.x, c.y - m_eye.y, c.z - m_eye.z);
			double d = v.length();
			double r = 0.5 * bb.lengthMax() * RvUtilGeom.SQRT3;
			if (d <= r)
				return true;
			double angle = v.angle(m_dir);
			return angle <= m_halfFov + Math.asin(r / d);
		}
	}

	/** One line per node, indented by depth, for the debug print of the tree. */
	public List<String> getMyDescriptionAsList(boolean bOnlyWithModels) {
		List<String> lines = new ArrayList<>();
		if (m_root != null)
			m_root.forAllNodesRecursiveIncludingMe(node -> {
				if (!bOnlyWithModels || node.hasModels())
					lines.add(node.getMyDescription());
			});
		return lines;
	}
}
