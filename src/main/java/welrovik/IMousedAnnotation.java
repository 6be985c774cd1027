package welrovik;

import java.awt.geom.Point2D;

/** An annotation drawn with the mouse: it follows the mouse and takes its points from clicks. */
public interface IMousedAnnotation extends IAnnotation
{
	/** The mouse is here (image coordinates). */
	void setCurrentMousePosition(Point2D point);

	/** A click here (image coordinates) gives its next point. */
	void acceptClick(Point2D point);
}
