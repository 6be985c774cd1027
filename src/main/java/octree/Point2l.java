package octree;

/**
 * A pair of longs: for a small node of an octree, its position in the grouped file (x) and its
 * size in bytes (y).
 */
public class Point2l {

	public long x;
	public long y;

	public Point2l(long x, long y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Point2l && ((Point2l) o).x == x && ((Point2l) o).y == y;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(x) * 31 + Long.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
