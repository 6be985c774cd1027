/*
 * Gives the two-click base class a rectangle that spans both points.
 */
package welrovik;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/** A rectangle with the two clicks at opposite corners. */
public class Rectangles extends ShapeAnnotation
{
	public Rectangles(ScreenshotManager parent) { super(parent); }

	@Override
	public ToolProperties getType() { return ToolProperties.RECTANGLES; }

	@Override
	protected Shape shape(Point2D p1, Point2D p2)
	{
		Rectangle2D r = new Rectangle2D.Double(p1.getX(), p1.getY(), 0, 0);
		// Adding p2 to a zero-size rectangle at p1 keeps the width and height non-negative in any
		// click order: (5,5) then (2,8) gives x 2, y 5, 3 by 3.
		r.add(p2);
		return r;
	}
}
