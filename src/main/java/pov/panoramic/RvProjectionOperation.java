package pov.panoramic;

import java.util.List;

import octree.RvOctreeContext;
import octree.RvTanBasedNodeScorer;

import rv3D.NotNull;

/**
 * One projection of point-cloud octrees onto a station's canvas: the scorer that chooses the
 * nodes seen by the frustum, the octrees to walk, and the id of the station the points are
 * tagged with (-1 for a virtual station, -2 for segmentation volumes).
 */
public class RvProjectionOperation
{
	@NotNull private final RvTanBasedNodeScorer m_scorer;
	@NotNull private final List<RvOctreeContext> m_vOctrees;
	private final int m_stationID;

	public RvProjectionOperation(@NotNull RvTanBasedNodeScorer scorer, @NotNull List<RvOctreeContext> vOctrees, int stationID)
	{
		m_scorer = scorer;
		m_vOctrees = vOctrees;
		m_stationID = stationID;
	}

	@NotNull public RvTanBasedNodeScorer getScorer() { return m_scorer; }

	@NotNull public List<RvOctreeContext> getOctrees() { return m_vOctrees; }

	public int getStationID() { return m_stationID; }
}
