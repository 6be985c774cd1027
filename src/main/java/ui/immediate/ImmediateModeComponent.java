package ui.immediate;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.util.EnumSet;

import view.gen.RvPanelEvent.EventType;

/**
 * A piece of 2D user interface drawn over a canvas in immediate mode: nothing is kept in Swing,
 * the component is drawn again at each frame and hit-tested against the shape it was laid out in.
 */
public abstract class ImmediateModeComponent {

	/** the container this component is laid out in, null for a top one */
	RvContainer m_parent;
	private boolean m_bVisible = true;

	public int getWidth() { return 24; }

	public int getHeight() { return 24; }

	/** Where the component lies before the translations of its containers: at the origin. */
	protected Shape getLocalShape(Dimension panelSize) {
		return new Rectangle(0, 0, getWidth(), getHeight());
	}

	/** Draws the component in this shape (in panel pixels). */
	protected abstract void paint(Graphics2D g, Shape shape, ImmediateModeHelper im);

	/** true when the component takes room in the layout of its container */
	boolean layoutMe() { return true; }

	/** true when the component wants one more frame */
	boolean needsRedraw() { return false; }

	/** Called once the component has been drawn. */
	void onDraw() {
	}

	/** the panel events that always change how the component looks */
	EnumSet<EventType> getBlanketEventMask() { return EnumSet.noneOf(EventType.class); }

	/** true when the mouse going from b to a entered or left the component */
	protected boolean checkEventPosition(Point2D pointA, Point2D pointB, ImmediateModeHelper im) {
		return boundsCrossed(pointA, pointB, im.getShape(this));
	}

	/** true when exactly one of the two points is inside the shape (a missing point is outside) */
	protected static boolean boundsCrossed(Point2D pointA, Point2D pointB, Shape shape) {
		boolean inA = pointA != null && shape.contains(pointA);
		boolean inB = pointB != null && shape.contains(pointB);
		return inA != inB;
	}

	/** true for a switch that is on */
	public boolean isActivated() { return false; }

	public boolean isVisible() { return m_bVisible; }

	/** @return true when the visibility changed */
	public boolean setVisible(boolean bVisible) {
		boolean changed = m_bVisible != bVisible;
		m_bVisible = bVisible;
		return changed;
	}
}
