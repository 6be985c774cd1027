package tuples;

/** A 3D point, in double or float precision. */
public interface Point3 extends Tuple3
{
}
