/*
 * Collects two picked positions and returns the vector between them. The picks are held as
 * pick-info objects and read back through getPoint, which compileResult uses to subtract the first
 * position from the second.
 */
package util.sequential;

import java.util.List;

import tuples.Points;
import tuples.Vectors;
import util.RvTranslation;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.picking.RvPickPointInfo;

/**
 * Two picked points; the result is the vector from the first to the second.
 */
public class RvTwoPointSelector extends RvSequentialSelector
{
	@Override
	public List<RvSelectionStage> createStages()
	{
		return RvUtil.listOf(
			new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint"), null),
			new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint"), null));
	}

	@Override
	public boolean canAddItem(Object item)
	{ return super.canAddItem(item instanceof org.jogamp.vecmath.Point3d ? convertItem(item) : item); }

	@Override
	public RvTranslation getMenuCaption()
	{ return new RvTranslation("Sequential.ttc.twoPoints"); }

	@Override
	public String getMenuIcon()
	{ return ""; }

	/**
	 * The i-th picked point; null before it is picked.
	 */
	public Points.Point3d getPoint(int i)
	{
		if (i < 0 || i >= m_vSelectedItems.size())
			return null;
		return RvUtilFrom.toPoint3d(((RvPickPointInfo) m_vSelectedItems.get(i)).getPoint());
	}

	@Override
	public Object compileResult()
	{
		final Points.Point3d p0 = getPoint(0), p1 = getPoint(1);
		if (p0 == null || p1 == null)
			return null;
		final Vectors.Vector3d v = new Vectors.Vector3d();
		// With p0 (1, 2, 3) and p1 (4, 6, 3), v becomes (3, 4, 0); null is returned while either
		// pick is missing.
		v.sub(p1, p0);
		return v;
	}
}
