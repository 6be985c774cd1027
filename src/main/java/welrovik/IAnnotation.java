package welrovik;

import java.awt.Graphics;
import java.awt.geom.AffineTransform;

/** An annotation drawn over a screenshot, in the coordinates of the image. */
public interface IAnnotation
{
	/** Draws it, the image's coordinates taken to the panel's by the transform. */
	void draw(Graphics g, AffineTransform transform, boolean bSelected);

	/** All its points are given. */
	boolean isFinished();

	ToolProperties getType();

	/** The cursor to show while it is being drawn. */
	int getPreferredCursor();

	/** Takes the settings chosen in the window (colour, thickness...). */
	void updateProperties();

	/** Puts its settings back in the window (when it is selected again). */
	void updateParentWithProperties();

	/** Is it under the mouse (the window's selection area)? */
	boolean amIConcernedByClick();
}
