package tuples;

/**
 * A 3-component tuple seen through its coordinates, whatever its precision (double or float).
 * Implemented by the points and vectors of {@link Points} and {@link Vectors}.
 */
public interface Tuple3
{
	double xd();
	double yd();
	double zd();

	default float xf() { return (float) xd(); }
	default float yf() { return (float) yd(); }
	default float zf() { return (float) zd(); }


	default double[] toArray() { return new double[] { xd(), yd(), zd() }; }

	default Points.Point3d toPoint3d() { return new Points.Point3d(xd(), yd(), zd()); }
	default Points.Point3f toPoint3f() { return new Points.Point3f(xf(), yf(), zf()); }
	default Vectors.Vector3d toVector3d() { return new Vectors.Vector3d(xd(), yd(), zd()); }
	default Vectors.Vector3f toVector3f() { return new Vectors.Vector3f(xf(), yf(), zf()); }

	/** A new tuple of the same class holding the same coordinates. */
	Tuple3 copy();
}
