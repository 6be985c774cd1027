package util;

import util.gen.DoubleRange;
import util.gen.IntRange;

/**
 * A range of point-cloud granularities (metres between points) and the octree depths that give
 * them: a node at depth d has the root granularity / 2^d.
 */
public class RvDepthLevelRange
{
	private DoubleRange m_fRange;
	private IntRange m_iRange;
	private final double m_rootGranularity;

	/** Every granularity, every depth. */
	public RvDepthLevelRange()
	{
		m_fRange = new DoubleRange(0, Double.POSITIVE_INFINITY);
		m_iRange = new IntRange(0, Integer.MAX_VALUE);
		m_rootGranularity = Double.NaN;
	}

	public RvDepthLevelRange(DoubleRange granularities, double rootGranularity)
	{
		m_rootGranularity = rootGranularity;
		setRange(granularities.min(), granularities.max());
	}

	/** Sets the granularities and recomputes the depths (all of them when there is no root granularity). */
	public void setRange(double min, double max)
	{
		m_fRange = new DoubleRange(min, max);
		if (Double.isNaN(m_rootGranularity) || m_rootGranularity <= 0)
		{
			m_iRange = new IntRange(0, Integer.MAX_VALUE);
			return;
		}
		// coarsest depth whose granularity is not above max, finest whose granularity is not below min
		int dMin = max <= 0 ? Integer.MAX_VALUE : (int) Math.max(0, Math.ceil(log2(m_rootGranularity / max) - 1e-9));
		int dMax = min <= 0 ? Integer.MAX_VALUE : (int) Math.floor(log2(m_rootGranularity / min) + 1e-9);
		m_iRange = new IntRange(dMin, Math.max(dMin, dMax));
	}

	public void setRange(Float min, Float max) { setRange(min.doubleValue(), max.doubleValue()); }

	private static double log2(double v) { return Math.log(v) / Math.log(2); }

	public DoubleRange getFRange() { return m_fRange; }

	public IntRange getIRange() { return m_iRange; }
}
