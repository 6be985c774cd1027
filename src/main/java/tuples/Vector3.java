package tuples;

/** A 3D vector, in double or float precision. */
public interface Vector3 extends Tuple3
{
	void normalize();
}
