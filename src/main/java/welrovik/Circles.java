package welrovik;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/** A circle centred on the first click, through the second. */
public class Circles extends ShapeAnnotation
{
	public Circles(ScreenshotManager parent) { super(parent); }

	@Override
	public ToolProperties getType() { return ToolProperties.CIRCLES; }

	@Override
	protected Shape shape(Point2D p1, Point2D p2)
	{
		double r = p1.distance(p2);
		return new Ellipse2D.Double(p1.getX() - r, p1.getY() - r, 2 * r, 2 * r);
	}
}
