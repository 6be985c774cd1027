package util.indexation;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import app.deitem.RvDEItem;
import io.project.IRvProject;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import tuples.Points;
import util.gen.RvBoundingBox;

/**
 * The spatial index of an acquisition stored as an octree in a folder (see
 * {@link RvOctreeSerializer}).
 */
public class RvOctreeSpatialIndexingHelper extends RvSpatialIndexingHelper
{
	private final Path m_folder;
	private final RvOctreeSerializer<RvPointCloudOctree> m_serializer;
	private RvPointCloudOctree m_octree = null;
	private boolean m_bTried = false;

	public RvOctreeSpatialIndexingHelper(Path folder)
	{
		m_folder = folder;
		m_serializer = new RvOctreeSerializer<>(RvPointCloudOctree.class, folder);
	}

	public RvOctreeSerializer<RvPointCloudOctree> getSerializer() { return m_serializer; }

	public Path getRootDir() { return m_folder; }

	/**
	 * The name of the folder of the index.
	 */
	public String acquisitionKey() { return m_folder == null || m_folder.getFileName() == null ? null : m_folder.getFileName().toString(); }

	@Override
	public synchronized RvPointCloudOctree getOctree()
	{
		if (m_octree == null && !m_bTried)
		{
			m_bTried = true;
			m_octree = m_serializer.loadOctree();
			if (m_octree != null)
				m_octree.setSpatialIndexingHelper(this);
		}
		return m_octree;
	}

	/**
	 * Adds to the list the points of the octree within this distance of the item's bounds (in
	 * the common system), up to maxPoints, as made by the converter.
	 * 
	 * @param depthFromLeaf how many levels above the leaves the nodes are read (0 for leaves)
	 * @param granularity one point every granularity records
	 */
	public <R extends IRvSpatialIndexingRecord> int getSpatialIndexingRecordsWithinDistance(RvDEItem item, double distance,
		List<IRvSpatialIndexingRecord> points, int depthFromLeaf, int maxPoints, boolean bUnused, int granularity, Object unused2, int unused3,
		Function<IRvSpatialIndexingRecord, R> converter, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> visited)
	{
		final RvPointCloudOctree oc = getOctree();
		if (oc == null || item == null || item.getBoundingBox() == null)
			return 0;
		final RvBoundingBox zone = new RvBoundingBox(item.getBoundingBox());
		zone.enhance(distance);
		int added = 0;
		final Deque<RvPointCloudOctreeNode> stack = new ArrayDeque<>();
		stack.push(oc.getRoot());
		while (!stack.isEmpty() && added < maxPoints)
		{
			final RvPointCloudOctreeNode node = stack.pop();
			if (node == null || zone.distanceTo_raw(node.getBoundingBox(false)) > 0)
				continue;
			if (visited != null)
				visited.put(node, node);
			for (int i = 0; i < 8; i++)
				if (node.getChild(i) != null)
					stack.push(node.getChild(i));
			for (Iterator<IRvSpatialIndexingRecord> it = node.iterator(Math.max(1, granularity)); it.hasNext() && added < maxPoints;)
			{
				final IRvSpatialIndexingRecord r = it.next();
				final Points.Point3d p = IRvProject.data2Common(r.getCoordsD(), oc.getProject());
				if (zone.contains_raw(p.x, p.y, p.z))
				{
					points.add(converter == null ? r : converter.apply(r));
					added++;
				}
			}
		}
		return added;
	}
}
