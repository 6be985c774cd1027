package octree;

import java.util.HashSet;
import java.util.Set;

import app.project.RvProject;
import tuples.Points.Point3d;
import util.gen.RvBoundingBox;

/**
 * An octree: a root node whose cubes halve at each depth, down to a tiny size, holding points
 * (point clouds) or components (models, faces).
 */
public interface IRvOctree {

	RvOctreeNode getRoot();

	/** Installs the root node and returns it. */
	RvOctreeNode setRoot(RvOctreeNode nodeRoot);

	/** A new node of this octree's kind over this box. */
	RvOctreeNode createNode(RvBoundingBox boundingBox);

	RvProject getProject();

	void setProject(RvProject project);

	/** Smallest node size: no node is made smaller. */
	double getTinySize();

	/**
	 * Adds the component to the nodes its influence box reaches, at the depth where the nodes are
	 * about its size.
	 */
	default void addModel(IRvOctreeComponent comp, boolean bCreateIfNotExists) {
		Set<RvOctreeNode> nodes = getNodes(comp, bCreateIfNotExists, true);
		if (nodes != null)
			for (RvOctreeNode node : nodes)
				node.addModel(comp);
	}

	/**
	 * The nodes where the component belongs: walking down from the root through the children its
	 * influence box meets, stopping where a child would be smaller than the box.
	 */
	default Set<RvOctreeNode> getNodes(IRvOctreeComponent comp, boolean bCreateIfNotExists, boolean bLimitToTinySize) {
		RvBoundingBox bb = comp.getBoundingInfluence();
		RvOctreeNode root = getRoot();
		if (root == null || !RvBoundingBox.isValid(bb) || !root.getBoundingBox().intersects_raw(bb))
			return null;
		Set<RvOctreeNode> result = new HashSet<>();
		collectNodes(root, bb, bb.lengthMax(), bCreateIfNotExists, bLimitToTinySize, result);
		return result;
	}

	private static void collectNodes(RvOctreeNode node, RvBoundingBox bb, double size, boolean bCreate,
			boolean bLimit, Set<RvOctreeNode> result) {
		if (0.5 * node.getNodeSize() < size) {
			result.add(node);
			return;
		}
		boolean bAny = false;
		for (byte i = 0; i < RvOctreeNode.NB_CHILDREN; i++) {
			if (!node.getBoundingBoxOctreeOfChild(i).intersects_raw(bb))
				continue;
			RvOctreeNode child = node.getChild(i, bCreate, bLimit);
			if (child != null) {
				bAny = true;
				collectNodes(child, bb, size, bCreate, bLimit, result);
			}
		}
		if (!bAny)
			result.add(node);
	}

	/** Centre of child childInd of the node of this centre and size, written in childCenter. */
	static void getChildCenter(byte childInd, double x, double y, double z, double nodeSize, double[] childCenter) {
		double q = 0.25 * nodeSize;
		childCenter[0] = x + ((childInd & RvOctreeNode.BIGX_BIT) != 0 ? q : -q);
		childCenter[1] = y + ((childInd & RvOctreeNode.BIGY_BIT) != 0 ? q : -q);
		childCenter[2] = z + ((childInd & RvOctreeNode.BIGZ_BIT) != 0 ? q : -q);
	}

	/**
	 * The cube around the box, on the same centre, whose side is the tiny size times the smallest
	 * power of 2 covering the box, so that the nodes at some depth have the tiny size.
	 * @return null for an invalid box or tiny size
	 */
	static RvBoundingBox getNormalizedBoundingBox(RvBoundingBox bb, double tinySize) {
		if (!RvBoundingBox.isValid(bb) || !(tinySize > 0) || Double.isInfinite(tinySize))
			return null;
		double side = tinySize;
		double length = bb.lengthMax();
		while (side < length)
			side *= 2;
		return new RvBoundingBox(new Point3d(bb.center()), side);
	}

	/** Depth of the deepest node under this one (the root is at depth 0). */
	static int calcDepthMax(RvOctreeNode node) {
		if (node == null)
			return -1;
		int max = node.getDepth();
		for (int i = 0; i < RvOctreeNode.NB_CHILDREN; i++) {
			RvOctreeNode child = node.getChild(i);
			if (child != null)
				max = Math.max(max, calcDepthMax(child));
		}
		return max;
	}
}
