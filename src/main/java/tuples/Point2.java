package tuples;

/** A 2D point, in double, float or int precision. */
public interface Point2
{
	double xd();
	double yd();
}
