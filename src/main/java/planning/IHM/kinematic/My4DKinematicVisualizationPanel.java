/*
 * Computes the path once, in the constructor, and paints it in a panel whose paintComponent fits
 * it to the current size on each repaint. path chains the elements by adding each one's relative
 * positions to a running origin. drawPath fits the x and y of those points into the panel and
 * leaves z out.
 */
package planning.IHM.kinematic;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import planning.RvMy4DPlanning;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;

import tuples.Points;

/**
 * A window that shows a kinematic seen from above: the path its elements make one after the
 * other (each element starting where the previous one ended), with the start in green and the
 * end in red.
 */
@SuppressWarnings("serial")
public class My4DKinematicVisualizationPanel extends JFrame {
	/**
	 * Each element adds 20 points, at fractions 0.05, 0.10 and so on up to 1.0 of its course;
	 * fraction 0 is not sampled.
	 */
	private static final int SAMPLES_PER_ELEMENT = 20;

	public My4DKinematicVisualizationPanel(RvMy4DPlanning my4DPlanning, My4DynKinematic kinematic) {
		super("Cinématique : " + (kinematic != null ? kinematic.getName() : ""));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// Built once here, so the drawing shows the kinematic as it was when the window was made.
		final ArrayList<Points.Point3f> path = path(kinematic);
		JPanel drawing = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				drawPath((Graphics2D) g, path, getWidth(), getHeight());
			}
		};
		drawing.setBackground(Color.WHITE);
		drawing.setPreferredSize(new Dimension(500, 400));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(drawing, BorderLayout.CENTER);
		String info = kinematic == null ? "" : kinematic.getKinematicElementList().size() + " élément(s), " + kinematic.getDurationSmartString();
		getContentPane().add(new JLabel(info), BorderLayout.SOUTH);
		pack();
	}

	/** The positions along the kinematic, element after element. */
	static ArrayList<Points.Point3f> path(My4DynKinematic kinematic) {
		ArrayList<Points.Point3f> path = new ArrayList<Points.Point3f>();
		Points.Point3f origin = new Points.Point3f();
		// The origin is always the first point, so the path is never empty and drawPath can read
		// its first and last entries.
		path.add(new Points.Point3f(origin));
		if (kinematic == null) {
			return path;
		}
		for (My4DynKinematicElement element : kinematic.getKinematicElementList()) {
			for (int i = 1; i <= SAMPLES_PER_ELEMENT; i++) {
				Points.Point3f p = element.getRelativePosition(i / (float) SAMPLES_PER_ELEMENT);
				path.add(new Points.Point3f(origin.x + p.x, origin.y + p.y, origin.z + p.z));
			}
			Points.Point3f last = element.getRelativeLastPosition();
			// The next element starts from the accumulated last position: elements ending at (10,
			// 0, 0) and (0, 5, 0) relative to their starts end the path at (10, 5, 0).
			origin = new Points.Point3f(origin.x + last.x, origin.y + last.y, origin.z + last.z);
		}
		return path;
	}

	private static void drawPath(Graphics2D g2, ArrayList<Points.Point3f> path, int width, int height) {
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (Points.Point3f p : path) {
			minX = Math.min(minX, p.x); maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y); maxY = Math.max(maxY, p.y);
		}
		int margin = 30;
		// One scale for both axes keeps the proportions and takes the tighter fit: a 500 x 400
		// panel with a 100 x 50 extent gives min(440/100, 340/50) = 4.4. The 1e-6 floor avoids
		// dividing by a zero extent.
		double scale = Math.min((width - 2 * margin) / Math.max(1e-6, maxX - minX), (height - 2 * margin) / Math.max(1e-6, maxY - minY));
		// A single point makes both extents 1e-6 and the ratio about 440 / 1e-6, well above 1e6,
		// so the scale falls back to 1.
		if (Double.isInfinite(scale) || scale > 1e6) {
			scale = 1;
		}
		Path2D.Double line = new Path2D.Double();
		for (int i = 0; i < path.size(); i++) {
			double x = margin + (path.get(i).x - minX) * scale;
			// Screen y grows downward, so y is flipped to draw larger y values higher up.
			double y = height - margin - (path.get(i).y - minY) * scale;
			if (i == 0) line.moveTo(x, y); else line.lineTo(x, y);
		}
		g2.setColor(new Color(0, 0, 200));
		g2.setStroke(new BasicStroke(2));
		g2.draw(line);
		Points.Point3f start = path.get(0), end = path.get(path.size() - 1);
		g2.setColor(new Color(0, 160, 0));
		// Each dot is 10 pixels wide and shifted by 5 so that it is centred on its point.
		g2.fillOval((int) (margin + (start.x - minX) * scale) - 5, (int) (height - margin - (start.y - minY) * scale) - 5, 10, 10);
		g2.setColor(Color.RED);
		g2.fillOval((int) (margin + (end.x - minX) * scale) - 5, (int) (height - margin - (end.y - minY) * scale) - 5, 10, 10);
	}
}
