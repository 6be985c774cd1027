package properties;

import org.jogamp.vecmath.Point3d;

import util.geom.RvCartesianSystem;

/**
 * The tool that picks the direction of an axis: the axis being set, its pivot and, once
 * picked, the second point giving the direction.
 */
public class ToolAxes extends AbstractTool
{
	private RvCartesianSystem.AxisIndex m_eAxis;
	private Point3d m_ptPivot = null;
	private Point3d m_pt2 = null;

	public ToolAxes(RvCartesianSystem.AxisIndex eAxis)
	{ m_eAxis = eAxis; }

	public RvCartesianSystem.AxisIndex getAxis() { return m_eAxis; }

	public Point3d getPivot() { return m_ptPivot; }

	public Point3d getPoint2() { return m_pt2; }

	public void setAxis(RvCartesianSystem.AxisIndex eAxis)
	{ m_eAxis = eAxis; }

	/**
	 * A new pivot starts the picking of a new direction.
	 */
	public void setPivot(Point3d pt)
	{
		m_ptPivot = pt == null ? null : new Point3d(pt);
		m_pt2 = null;
		if (!isAttached())
			start();
	}

	public void setPoint2(Point3d pt)
	{ m_pt2 = pt == null ? null : new Point3d(pt); }

	@Override
	public void clearInternalFields()
	{ m_ptPivot = null; m_pt2 = null; }

	@Override
	public String getCursorId()
	{ return "CROSS"; }
}
