package algo.detection;

import java.util.List;

import tuples.Points;

import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * State of one circle search: the frame of the projection plane, the projected points with their
 * indices, the result and the centers in order.
 */
public class RvCircleSearchManager
{
	public String name;					/**< nom de la detection: polyligne, pièce, etc. */
	public RvCartesianSystem cartesian;
	public List<IRvSpatialIndexingRecord> ptsProj;			// points reprojetés en 2D, dans le plan de la polyligne
	public List<Integer> ptsIndices;
	public RvCircleSearchResult circleSearchResult;
	public List<Points.Point4d> orderedListCenters;
}
