/*
 * Builds the arrow's shape for the two-click base class: a shaft from the first point to the
 * second, plus two barbs at the second.
 */
package welrovik;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/** An arrow from the first click to the second, its head at the second. */
public class Arrow extends ShapeAnnotation
{
	public Arrow(ScreenshotManager parent) { super(parent); }

	@Override
	public ToolProperties getType() { return ToolProperties.ARROWS; }

	@Override
	protected Shape shape(Point2D p1, Point2D p2)
	{
		Path2D path = new Path2D.Double(new Line2D.Double(p1, p2));
		double angle = Math.atan2(p2.getY() - p1.getY(), p2.getX() - p1.getX());
		// The barb length follows the thickness but never drops below 10: thickness 3 gives 12,
		// thickness 2 gives 10.
		double head = Math.max(10, 4 * m_thickness);
		// Each barb points 150 degrees off the shaft's direction, so both lean back toward the
		// first point.
		for (double a : new double[] { angle + Math.PI * 5 / 6, angle - Math.PI * 5 / 6 }) {
			path.moveTo(p2.getX(), p2.getY());
			path.lineTo(p2.getX() + head * Math.cos(a), p2.getY() + head * Math.sin(a));
		}
		return path;
	}
}
