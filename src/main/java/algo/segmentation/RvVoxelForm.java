package algo.segmentation;

import java.util.ArrayList;
import java.util.List;

import util.indexation.IRvSpatialIndexingRecord;

/**
 * A connected group of non-empty voxels of a {@link RvVoxelGrid}.
 */
public class RvVoxelForm {

	private final int m_id;
	private final List<IRvVoxel> m_voxels = new ArrayList<>();

	public RvVoxelForm(int id) {
		m_id = id;
	}

	public int getId() {
		return m_id;
	}

	public List<IRvVoxel> getVoxels() {
		return m_voxels;
	}

	/** The points of all the voxels of the form. */
	public List<IRvSpatialIndexingRecord> getPoints() {
		List<IRvSpatialIndexingRecord> pts = new ArrayList<>();
		for (IRvVoxel v : m_voxels)
			pts.addAll(v.getPoints());
		return pts;
	}
}
