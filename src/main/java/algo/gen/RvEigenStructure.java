package algo.gen;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/**
 * Principal axes of a set of points: their barycenter, and the eigenvectors and eigenvalues of
 * their covariance matrix (the direction of largest spread is at indHighestValue, the normal of a
 * flat set at indLowestValue).
 */
public class RvEigenStructure {

	public Point3d barycenter;
	/** Unit eigenvectors. */
	public Vector3d[] eigenVectors = new Vector3d[3];
	/** Eigenvalues, the variance of the points along each eigenvector. */
	public double[] eigenValues = new double[3];
	public int indHighestValue;
	public int indLowestValue;
	/** Number of points used. */
	public int nbPoints;
}
