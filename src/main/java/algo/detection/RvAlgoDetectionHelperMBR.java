package algo.detection;

import java.util.List;

import tuples.Points.Point2d;
import tuples.Vectors.Vector2d;

/**
 * Result of the minimum bounding rectangle of a rectangle detection: the hull and the rectangle of
 * the points, the measured sides, and the rectangle kept (theoretical sides when they match).
 */
public class RvAlgoDetectionHelperMBR {

	/** Corners of the convex hull of the points. */
	public List<Point2d> convexHullPts;
	/** Corners of the minimum bounding rectangle, counter-clockwise from its lowest corner. */
	public List<Point2d> MBR;
	/** Measured sides of the MBR (along its first edge, then the next one). */
	public double widthMBR;
	public double heightMBR;
	/** The measured rectangle matches the theoretical one, when there is one. */
	public boolean structureIsCompliant;
	public Point2d resultRectangleCenter;
	public Vector2d resultRectangleAxisU;
	public Vector2d resultRectangleAxisV;
	public double resultRectangleWidth;
	public double resultRectangleHeight;
}
