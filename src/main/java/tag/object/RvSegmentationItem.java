package tag.object;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;

import demolition.RvClippingManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import object.obj3d.volumes.RvGenericBoxItem;

import tuples.Points.Point3d;

import util.gen.RvBoundingBox;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

/**
 * A part of the point cloud cut out by a volume (the reference item): the points inside it form
 * an octree context of their own, which the station projections build on separately.
 */
public class RvSegmentationItem extends RvClippingItem {

	public static final int classId = 3426;

	private RvOctreeContext m_octreeContext = null;

	public RvSegmentationItem() {
	}

	public RvSegmentationItem(RvAppState appState, RvDEItem itemSource) {
		super(appState, itemSource);
	}

	@Override public int classId() { return classId; }

	@Override
	public String type() {
		return "Segmentation";
	}

	/** Volumes can cut out a segmentation; clipping items and flat items cannot. */
	public static boolean accepts(RvDEItem item) {
		return item != null && !(item instanceof RvClippingItem) && item.isVolume();
	}

	/**
	 * The points of the main octree inside the reference volume, as a context clipped by it
	 * alone; null without main octree or reference.
	 */
	public RvOctreeContext getOctreeContext() {
		if (m_octreeContext == null && m_itemReference != null) {
			RvPointCloudOctree octree = getRelatedProject() != null ? getRelatedProject().getMainCampaignOctree() : null;
			if (octree != null) {
				m_octreeContext = new RvOctreeContext(octree, null, true, getName());
				m_octreeContext.addVolumeClipping(m_itemReference, RvClippingManager.ClippingState.ISOLATE);
			}
		}
		return m_octreeContext;
	}

	/**
	 * Writes the points of the main octree inside the reference volume, "x y z" a line, in the
	 * project's item directory as &lt;id&gt;_reference.xyz; returns the file, null on failure.
	 */
	public Path exportReferencePointCloud() {
		RvOctreeContext context = getContextMain();
		if (context == null || m_itemReference == null) return null;
		List<IRvSpatialIndexingRecord> points = context.getPointsInsideVolume(m_itemReference, IRvSpatialIndexingRecord.Coord3D::new);
		Path file = Paths.get(getRelatedProject().getDEDirectory(), id() + "_reference.xyz");
		try {
			Files.createDirectories(file.getParent());
			try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file))) {
				for (IRvSpatialIndexingRecord rec : points) out.println(rec.getX() + " " + rec.getY() + " " + rec.getZ());
				if (out.checkError()) throw new IOException("write failed");
			}
			Rvlog.logger.info(points.size() + " points exported to " + file);
			return file;
		} catch (IOException e) {
			Rvlog.logger.error("Unable to export the points to " + file + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * The box of the piece of point cloud around the pivot: the points of the main octree inside
	 * the volume are put in voxels of this size, and the voxels joined (26-connectivity) to the
	 * pivot's voxel, or to the nearest occupied one, make the piece. Invalid box when there are
	 * no points.
	 */
	public static RvBoundingBox getPointCloudFormBoundingBox(double voxelSize, RvDEItem insideThat, Point3d pivot) {
		RvBoundingBox res = new RvBoundingBox();
		RvPointCloudOctree octree = insideThat.getRelatedProject() != null ? insideThat.getRelatedProject().getMainCampaignOctree() : null;
		RvOctreeContext context = octree != null ? octree.defaultContext() : null;
		if (context == null || voxelSize <= 0) return res;
		List<IRvSpatialIndexingRecord> points = context.getPointsInsideVolume(insideThat, IRvSpatialIndexingRecord.Coord3D::new);
		return formBoundingBox(points, voxelSize, pivot);
	}

	static RvBoundingBox formBoundingBox(List<IRvSpatialIndexingRecord> points, double voxelSize, Point3d pivot) {
		RvBoundingBox res = new RvBoundingBox();
		Map<Long, RvBoundingBox> voxels = new HashMap<>();
		for (IRvSpatialIndexingRecord rec : points) {
			voxels.computeIfAbsent(key(rec.getX(), rec.getY(), rec.getZ(), voxelSize), k -> new RvBoundingBox()).add(rec.getX(), rec.getY(), rec.getZ());
		}
		if (voxels.isEmpty()) return res;
		long start = key(pivot.x, pivot.y, pivot.z, voxelSize);
		if (!voxels.containsKey(start)) {
			double best = Double.POSITIVE_INFINITY;
			for (Map.Entry<Long, RvBoundingBox> e : voxels.entrySet()) {
				double d = e.getValue().distanceTo_raw(pivot);
				if (d < best) {
					best = d;
					start = e.getKey();
				}
			}
		}
		Deque<Long> todo = new ArrayDeque<>();
		java.util.Set<Long> done = new java.util.HashSet<>();
		todo.add(start);
		done.add(start);
		while (!todo.isEmpty()) {
			long k = todo.poll();
			res.add(voxels.get(k));
			int[] c = unkey(k);
			for (int dx = -1; dx <= 1; dx++)
				for (int dy = -1; dy <= 1; dy++)
					for (int dz = -1; dz <= 1; dz++) {
						long n = key(c[0] + dx, c[1] + dy, c[2] + dz);
						if (voxels.containsKey(n) && done.add(n)) todo.add(n);
					}
		}
		return res;
	}

	private static final long OFFSET = 1L << 20;

	private static long key(double x, double y, double z, double size) {
		return key((int) Math.floor(x / size), (int) Math.floor(y / size), (int) Math.floor(z / size));
	}

	private static long key(int i, int j, int k) {
		return ((i + OFFSET) << 42) | ((j + OFFSET) << 21) | (k + OFFSET);
	}

	private static int[] unkey(long key) {
		long mask = (1L << 21) - 1;
		return new int[] { (int) ((key >> 42) - OFFSET), (int) (((key >> 21) & mask) - OFFSET), (int) ((key & mask) - OFFSET) };
	}

	/** The item's box grown by inflate, as a box item. */
	static RvGenericBoxItem boxOf(RvDEItem item, double inflate) {
		RvBoundingBox bb = new RvBoundingBox(item.getBoundingBox());
		bb.enhance(inflate);
		return new RvGenericBoxItem(RvAppState.getCurrent(), item.getRelatedProject(), bb);
	}
}
