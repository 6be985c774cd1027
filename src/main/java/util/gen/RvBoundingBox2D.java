package util.gen;

import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple3d;

import tuples.Points;

/** An axis-aligned 2D box, empty (invalid) until a point is added. */
public class RvBoundingBox2D
{
	private double m_minX = Double.POSITIVE_INFINITY, m_minY = Double.POSITIVE_INFINITY;
	private double m_maxX = Double.NEGATIVE_INFINITY, m_maxY = Double.NEGATIVE_INFINITY;

	public RvBoundingBox2D() {}

	public RvBoundingBox2D(RvBoundingBox2D src)
	{
		m_minX = src.m_minX; m_minY = src.m_minY; m_maxX = src.m_maxX; m_maxY = src.m_maxY;
	}

	public RvBoundingBox2D(double minX, double minY, double maxX, double maxY)
	{
		add(minX, minY);
		add(maxX, maxY);
	}

	public void add(double x, double y)
	{
		if (x < m_minX) m_minX = x;
		if (y < m_minY) m_minY = y;
		if (x > m_maxX) m_maxX = x;
		if (y > m_maxY) m_maxY = y;
	}

	public void add(Tuple2d p) { add(p.x, p.y); }
	public void add(Tuple2f p) { add(p.x, p.y); }
	/** Adds the x and y of a 3D point. */
	public void add(Tuple3d p) { add(p.x, p.y); }
	public void add(org.jogamp.vecmath.Tuple3f p) { add(p.x, p.y); }

	public void add(RvBoundingBox2D bb)
	{
		if (!isValid(bb)) return;
		add(bb.m_minX, bb.m_minY);
		add(bb.m_maxX, bb.m_maxY);
	}

	public boolean isValid() { return m_minX <= m_maxX && m_minY <= m_maxY; }

	public static boolean isValid(RvBoundingBox2D bb) { return bb != null && bb.isValid(); }

	public Points.Point2d min() { return new Points.Point2d(m_minX, m_minY); }
	public Points.Point2d max() { return new Points.Point2d(m_maxX, m_maxY); }
	public Points.Point2d center() { return new Points.Point2d(0.5 * (m_minX + m_maxX), 0.5 * (m_minY + m_maxY)); }

	public double lengthX() { return m_maxX - m_minX; }
	public double lengthY() { return m_maxY - m_minY; }

	/** The area, 0 for an empty box. */
	public double area() { return isValid() ? lengthX() * lengthY() : 0; }

	/** Grows the box by d on every side. */
	public void inflate(double d) { inflate(d, d); }

	public void inflate(double dx, double dy)
	{
		if (!isValid()) return;
		m_minX -= dx; m_maxX += dx;
		m_minY -= dy; m_maxY += dy;
	}

	public boolean contains(double x, double y) { return x >= m_minX && x <= m_maxX && y >= m_minY && y <= m_maxY; }

	public boolean intersects(RvBoundingBox2D bb)
	{
		return isValid() && isValid(bb) && m_minX <= bb.m_maxX && bb.m_minX <= m_maxX && m_minY <= bb.m_maxY && bb.m_minY <= m_maxY;
	}

	/** The box common to a and b (empty when they do not overlap). */
	public static RvBoundingBox2D overlap(RvBoundingBox2D a, RvBoundingBox2D b)
	{
		RvBoundingBox2D r = new RvBoundingBox2D();
		if (!isValid(a) || !isValid(b)) return r;
		double minX = Math.max(a.m_minX, b.m_minX), minY = Math.max(a.m_minY, b.m_minY);
		double maxX = Math.min(a.m_maxX, b.m_maxX), maxY = Math.min(a.m_maxY, b.m_maxY);
		if (minX <= maxX && minY <= maxY)
		{
			r.add(minX, minY);
			r.add(maxX, maxY);
		}
		return r;
	}

	/** The area common to both boxes, 0 when they do not overlap or one is empty. */
	public static double calculateOverlapArea(RvBoundingBox2D a, RvBoundingBox2D b)
	{
		if (!isValid(a) || !isValid(b)) return 0;
		double w = Math.min(a.m_maxX, b.m_maxX) - Math.max(a.m_minX, b.m_minX);
		double h = Math.min(a.m_maxY, b.m_maxY) - Math.max(a.m_minY, b.m_minY);
		return w > 0 && h > 0 ? w * h : 0;
	}

	@Override
	public String toString() { return "RvBoundingBox2D[" + min() + " - " + max() + "]"; }
}
