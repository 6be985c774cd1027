package algo.segmentation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Growth of a region of a voxel grid from a pivot voxel, step by step: each step adds the
 * neighbouring non-empty voxels (26-neighbourhood, in breadth order) until it has added at least
 * the asked number of points.
 */
public class RvVoxelRegionGrowthResult {

	private final RvVoxelGrid m_grid;
	private final ArrayDeque<IRvVoxel> m_front = new ArrayDeque<>();
	private final Set<String> m_reached = new HashSet<>();
	private boolean m_bCannotGrowAnymore = false;

	public RvVoxelRegionGrowthResult(RvVoxelGrid grid, IRvVoxel pivot) {
		m_grid = grid;
		if (pivot != null) {
			m_front.add(pivot);
			m_reached.add(pivot.getId());
		}
	}

	/**
	 * Adds voxels to the region until at least nbPointsIncr points are added or nothing is left to reach.
	 * @return the voxels added (empty once nothing is left)
	 */
	public List<IRvVoxel> doRegionGrowth(int nbPointsIncr) {
		List<IRvVoxel> added = new ArrayList<>();
		int nbPoints = 0;
		while (!m_front.isEmpty() && nbPoints < nbPointsIncr) {
			IRvVoxel v = m_front.poll();
			added.add(v);
			nbPoints += v.getPoints().size();
			for (IRvVoxel n : m_grid.getAdjacentVoxels(v))
				if (m_reached.add(n.getId()))
					m_front.add(n);
		}
		if (added.isEmpty())
			m_bCannotGrowAnymore = true;
		return added;
	}

	/** True once a step found nothing more to add. */
	public boolean cannotGrowAnymore() {
		return m_bCannotGrowAnymore;
	}
}
