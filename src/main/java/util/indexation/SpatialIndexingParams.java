package util.indexation;

import java.util.HashMap;
import java.util.Map;

import io.workorder.SourceType;

/**
 * The parameters an index is built or read with: grid size of the nodes, what the points came
 * from, the maximum distance kept per station, and whether a station's bounds are taken from its
 * position and that distance instead of its points.
 */
public class SpatialIndexingParams
{
	public static final double MAX_DISTANCE_DEFAULT = 40.0;

	public int gridSize = 200;
	public SourceType.SourceTypeImport m_sourceType = SourceType.SourceTypeImport.UNDEFINED;
	public boolean useSimplifiedLocatorBB = false;
	private final Map<String, Double> m_maxDistances = new HashMap<>();
	private double m_dMaxDistanceDefault = MAX_DISTANCE_DEFAULT;

	public void setMaxDistanceDefault(double d) { m_dMaxDistanceDefault = d; }

	public void setMaxDistance(String stationName, double d) { m_maxDistances.put(stationName, d); }

	/**
	 * The maximum distance (metres) kept around this station.
	 */
	public double getMaxDistance(String stationName)
	{ return m_maxDistances.getOrDefault(stationName, m_dMaxDistanceDefault); }
}
