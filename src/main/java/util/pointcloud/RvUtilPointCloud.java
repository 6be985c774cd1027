package util.pointcloud;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

import app.project.RvProject;
import io.project.IRvProject;
import lorranix.RegionContainer;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import tuples.Matrices;
import tuples.Points;
import util.gen.RvBoundingBox;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;

/**
 * Gathers points from the octrees: inside volumes (and outside others), inside an octree
 * context, or in a slab around a frame, brought into the data system of a project.
 */
public class RvUtilPointCloud
{
	/**
	 * A buffer of points shared by the callers that fill it one after the other.
	 */
	public static final List<IRvSpatialIndexingRecord> temporaryPointBuffer = new ArrayList<>();

	/**
	 * Walks the nodes of an octree whose bounds (data system) pass the test, down to
	 * nbAncestorsFromLeaf levels above the deepest, and hands each record to the consumer until it
	 * answers false.
	 */
	static void walk(RvPointCloudOctree oc, Predicate<RvBoundingBox> nodeTest, int nbAncestorsFromLeaf,
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> loadedNodes, Predicate<IRvSpatialIndexingRecord> consumer)
	{
		if (oc == null || oc.getRoot() == null)
			return;
		final int maxDepth = Math.max(0, oc.getDepthMax() - Math.max(0, nbAncestorsFromLeaf));
		final Deque<RvPointCloudOctreeNode> stack = new ArrayDeque<>();
		stack.push(oc.getRoot());
		while (!stack.isEmpty())
		{
			final RvPointCloudOctreeNode node = stack.pop();
			if (node == null || !nodeTest.test(node.getBoundingBox(false)))
				continue;
			if (loadedNodes != null)
				loadedNodes.put(node, node);
			if (node.getDepth() < maxDepth)
				for (int i = 0; i < 8; i++)
					if (node.getChild(i) != null)
						stack.push(node.getChild(i));
			for (Iterator<IRvSpatialIndexingRecord> it = node.iterator(1); it.hasNext();)
				if (!consumer.test(it.next()))
					return;
		}
	}

	private static boolean passesMask(IRvSpatialIndexingRecord r, boolean bFilteredWithMask, int mask)
	{ return !bFilteredWithMask || r.isAnyFieldTrue(mask); }

	/**
	 * The points, per index, inside one of the volumes and outside the others, each made by the
	 * converter, in the data system of its octree.
	 * 
	 * @param maxPoints points kept per index at most (no limit for 0 or less)
	 */
	public static Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> getPoints(List<RegionContainer> inside,
		List<? extends RvSpatialIndexingHelper> helpers, List<RegionContainer> outside, int nbAncestorsFromLeaf, boolean bFilteredWithMask, int mask,
		Object unused, int maxPoints, Function<? super IRvSpatialIndexingRecord, ? extends IRvSpatialIndexingRecord> converter,
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> loadedNodes)
	{
		final Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> result = new LinkedHashMap<>();
		if (inside == null || helpers == null)
			return result;
		for (RvSpatialIndexingHelper sih : helpers)
		{
			final RvPointCloudOctree oc = sih == null ? null : sih.getOctree();
			if (oc == null)
				continue;
			final IRvProject project = oc.getProject();
			final List<IRvSpatialIndexingRecord> list = new ArrayList<>();
			walk(oc, bb -> inside.stream().anyMatch(c -> c.intersectsPossibly(bb, project)), nbAncestorsFromLeaf, loadedNodes, r -> {
				if (passesMask(r, bFilteredWithMask, mask) && r.satisfiesVolumeCondition(inside, outside, project))
					list.add(converter == null ? r : converter.apply(r));
				return maxPoints <= 0 || list.size() < maxPoints;
			});
			result.put(sih, list);
		}
		return result;
	}

	/**
	 * As {@link #getPoints(List, List, List, int, boolean, int, Object, int, Function, Map)}, all
	 * brought into the data system of the destination project.
	 */
	public static List<IRvSpatialIndexingRecord> getPoints(List<RegionContainer> inside, List<? extends RvSpatialIndexingHelper> helpers,
		List<RegionContainer> outside, IRvProject destProject, int nbAncestorsFromLeaf, boolean bFilteredWithMask, int mask, Object unused, int maxPoints,
		Function<? super IRvSpatialIndexingRecord, ? extends IRvSpatialIndexingRecord> converter, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> loadedNodes)
	{
		return getPoints(getPoints(inside, helpers, outside, nbAncestorsFromLeaf, bFilteredWithMask, mask, unused, maxPoints, converter, loadedNodes),
			destProject);
	}

	/**
	 * The points of each index brought into the data system of the project.
	 */
	public static List<IRvSpatialIndexingRecord> getPoints(Map<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> pointsPerHelper,
		IRvProject destProject)
	{
		final List<IRvSpatialIndexingRecord> all = new ArrayList<>();
		if (pointsPerHelper == null)
			return all;
		for (Map.Entry<RvSpatialIndexingHelper, List<IRvSpatialIndexingRecord>> e : pointsPerHelper.entrySet())
		{
			final IRvProject src = e.getKey() == null ? null : e.getKey().getProject();
			for (IRvSpatialIndexingRecord r : e.getValue())
				all.add(src == destProject ? r : moved(r, IRvProject.common2Data(IRvProject.data2Common(r.getCoordsD(), src), destProject)));
		}
		return all;
	}

	private static IRvSpatialIndexingRecord moved(IRvSpatialIndexingRecord r, Points.Point3d p)
	{ return new IRvSpatialIndexingRecord.Default(r) { { m_ptCoords = p; } }; }

	/**
	 * The points of an octree context (with its clipping) in the data system of the project.
	 */
	public static List<IRvSpatialIndexingRecord> getPoints(RvOctreeContext context, IRvProject destProject, int nbAncestorsFromLeaf, Object unused,
		int maxPoints, Function<? super IRvSpatialIndexingRecord, ? extends IRvSpatialIndexingRecord> converter,
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> loadedNodes)
	{
		final List<IRvSpatialIndexingRecord> list = new ArrayList<>();
		if (context == null || context.getOctree() == null)
			return list;
		final RvPointCloudOctree oc = context.getOctree();
		final IRvProject src = oc.getProject();
		final Deque<RvPointCloudOctreeNode> stack = new ArrayDeque<>();
		stack.push(oc.getRoot());
		final int maxDepth = Math.max(0, oc.getDepthMax() - Math.max(0, nbAncestorsFromLeaf));
		while (!stack.isEmpty() && (maxPoints <= 0 || list.size() < maxPoints))
		{
			final RvPointCloudOctreeNode node = stack.pop();
			if (node == null)
				continue;
			if (loadedNodes != null)
				loadedNodes.put(node, node);
			if (node.getDepth() < maxDepth)
				for (int i = 0; i < 8; i++)
					if (node.getChild(i) != null)
						stack.push(node.getChild(i));
			final Predicate<IRvSpatialIndexingRecord> clip = context.getPointPredicate(node);
			for (Iterator<IRvSpatialIndexingRecord> it = node.iterator(1); it.hasNext() && (maxPoints <= 0 || list.size() < maxPoints);)
			{
				final IRvSpatialIndexingRecord r = it.next();
				if (clip != null && !clip.test(r))
					continue;
				final IRvSpatialIndexingRecord c = converter == null ? r : converter.apply(r);
				list.add(src == destProject ? c : moved(c, IRvProject.common2Data(IRvProject.data2Common(c.getCoordsD(), src), destProject)));
			}
		}
		return list;
	}

	/**
	 * The points of the context (in the data system of the project) in the slab of the frame:
	 * within width/2 along its X axis, height/2 along its Y axis, and from wMin to wMax along its
	 * Z axis.
	 */
	public static List<IRvSpatialIndexingRecord> getSlicePoints(RvCartesianSystem frame, IRvProject project, double width, double height, double wMin,
		double wMax, RvOctreeContext context, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> loadedNodes)
	{
		final List<IRvSpatialIndexingRecord> all = getPoints(context, project, 0, null, 0, null, loadedNodes);
		final Matrices.Mat4d toInner = frame.getTransformParentToInner();
		final List<IRvSpatialIndexingRecord> list = new ArrayList<>();
		final Point3d p = new Point3d();
		for (IRvSpatialIndexingRecord r : all)
		{
			p.set(r.getXD(), r.getYD(), r.getZD());
			toInner.transform(p);
			if (Math.abs(p.x) <= width / 2 && Math.abs(p.y) <= height / 2 && p.z >= wMin && p.z <= wMax)
				list.add(r);
		}
		return list;
	}

	/**
	 * The point seen closest (in angle) to the line from the eye through the target; null for no
	 * points. The points are of the source project, eye and target of the destination one (the
	 * same when either is null).
	 */
	public static Points.Point3d getAngularClosestPoint(List<? extends Point3d> points, RvProject srcProject, Point3d eye, Point3d target,
		RvProject destProject)
	{
		if (points == null || points.isEmpty() || eye == null || target == null)
			return null;
		final Vector3d axis = new Vector3d();
		axis.sub(target, eye);
		Points.Point3d best = null;
		double bestAngle = Double.MAX_VALUE;
		final Vector3d v = new Vector3d();
		for (Point3d pt : points)
		{
			final Points.Point3d p = srcProject == null || destProject == null || srcProject == destProject ? new Points.Point3d(pt)
				: IRvProject.common2Data(IRvProject.data2Common(new Points.Point3d(pt), srcProject), destProject);
			v.sub(p, eye);
			if (v.lengthSquared() == 0)
				continue;
			final double a = v.angle(axis);
			if (a < bestAngle)
			{
				bestAngle = a;
				best = p;
			}
		}
		return best;
	}
}
