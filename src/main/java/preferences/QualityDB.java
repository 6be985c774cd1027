package preferences;

import util.picking.CanvasDimensions;

/**
 * Quality of the stations' depth buffers: the side in pixels of the buffer used to render and
 * the one used to pick. NONE loads no depth buffer.
 */
public enum QualityDB
{
	NONE(512, 512), LOW(512, 1024), MEDIUM(1024, 2048), HIGH(2048, 4096);

	private final int m_dimRender;
	private final int m_dimPicking;

	QualityDB(int dimRender, int dimPicking)
	{
		m_dimRender = dimRender;
		m_dimPicking = dimPicking;
	}

	/** The size of the depth buffer used to render (the closest one the buffers come in). */
	public CanvasDimensions getDimRender() { return CanvasDimensions.getClosestDB(m_dimRender); }

	/** The size of the depth buffer used to pick. */
	public CanvasDimensions getDimPicking() { return CanvasDimensions.getClosestDB(m_dimPicking); }

	public boolean isEqualOrBetterThan(QualityDB other) { return compareTo(other) >= 0; }
}
