package ui.immediate;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

import view.gen.RvPanel;

/**
 * Lays out and draws immediate-mode components over a panel: a stack of translations (one per
 * nested container) maps their local shapes to panel pixels. Without graphics it only computes
 * shapes, for hit tests.
 */
public class ImmediateModeHelper implements AutoCloseable {

	private final Graphics2D m_graphics;
	private final RvPanel m_panel;
	private final Deque<AffineTransform> m_transforms = new ArrayDeque<>();

	public ImmediateModeHelper(Graphics2D graphics, RvPanel panel) {
		m_graphics = graphics;
		m_panel = panel;
		m_transforms.push(new AffineTransform());
	}

	public Dimension getSize() {
		return m_panel == null ? new Dimension(0, 0) : m_panel.getSize();
	}

	/** the mouse state of the panel drawn in */
	public InteractionContext interaction() { return m_panel; }

	/** the shape of the component in panel pixels, under the current translations */
	public Shape getShape(ImmediateModeComponent c) {
		return m_transforms.peek().createTransformedShape(c.getLocalShape(getSize()));
	}

	/**
	 * Starts a nested layout at the corner of this shape. The returned transform is the current
	 * one: changing it moves everything laid out after.
	 */
	public AffineTransform pushTranslation(Shape shape) {
		AffineTransform t = new AffineTransform(m_transforms.peek());
		t.translate(shape.getBounds2D().getX(), shape.getBounds2D().getY());
		m_transforms.push(t);
		return t;
	}

	public void popTransform() {
		if (m_transforms.size() > 1)
			m_transforms.pop();
	}

	/** Draws a top component where its local shape puts it. */
	public void draw(ImmediateModeComponent c, Dimension dim) {
		draw(c, m_transforms.peek().createTransformedShape(c.getLocalShape(dim)), true);
	}

	/** Draws the component in this shape; bRoot for a top component. */
	public void draw(ImmediateModeComponent c, Shape shape, boolean bRoot) {
		if (m_graphics == null || c == null || shape == null)
			return;
		// the canvas' 2D graphics can't be copied (create() is unsupported): its state is put back
		Graphics2D g = m_graphics;
		java.awt.geom.AffineTransform transform = g.getTransform();
		java.awt.Paint paint = g.getPaint();
		java.awt.Stroke stroke = g.getStroke();
		java.awt.Composite composite = g.getComposite();
		java.awt.Font font = g.getFont();
		Shape clip = g.getClip();
		try {
			c.paint(g, shape, this);
		} finally {
			g.setTransform(transform);
			g.setPaint(paint);
			g.setStroke(stroke);
			g.setComposite(composite);
			g.setFont(font);
			g.setClip(clip);
		}
	}

	/** Nothing to give back: the graphics belong to the caller. */
	@Override
	public void close() {
	}
}
