package algo.gen;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealVector;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * Statistics of point sets: principal axes and best-fit plane.
 */
public class RvAlgo {

	private RvAlgo() {
	}

	private static boolean isActive(short[] pointsActifs, int i) {
		return pointsActifs == null || pointsActifs[i] == 1;
	}

	private static double[] coords(Object o) {
		if (o instanceof IRvSpatialIndexingRecord) {
			IRvSpatialIndexingRecord r = (IRvSpatialIndexingRecord) o;
			return new double[] { r.getXD(), r.getYD(), r.getZD() };
		}
		org.jogamp.vecmath.Tuple3d t = (org.jogamp.vecmath.Tuple3d) o;
		return new double[] { t.x, t.y, t.z };
	}

	/**
	 * Principal axes of the active points (points: 3D tuples or point records).
	 * @return null when no point is active
	 */
	public static RvEigenStructure calculateEigenStructure(List<?> points, short[] pointsActifs) {
		if (points == null)
			return null;
		double[] mean = new double[3];
		int n = 0;
		for (int i = 0; i < points.size(); i++) {
			if (!isActive(pointsActifs, i))
				continue;
			double[] p = coords(points.get(i));
			for (int k = 0; k < 3; k++)
				mean[k] += p[k];
			n++;
		}
		if (n == 0)
			return null;
		for (int k = 0; k < 3; k++)
			mean[k] /= n;
		double[][] cov = new double[3][3];
		for (int i = 0; i < points.size(); i++) {
			if (!isActive(pointsActifs, i))
				continue;
			double[] p = coords(points.get(i));
			for (int a = 0; a < 3; a++)
				for (int b = 0; b < 3; b++)
					cov[a][b] += (p[a] - mean[a]) * (p[b] - mean[b]);
		}
		for (int a = 0; a < 3; a++)
			for (int b = 0; b < 3; b++)
				cov[a][b] /= n;
		EigenDecomposition eig = new EigenDecomposition(new Array2DRowRealMatrix(cov, false));
		RvEigenStructure result = new RvEigenStructure();
		result.barycenter = new Point3d(mean[0], mean[1], mean[2]);
		result.nbPoints = n;
		for (int k = 0; k < 3; k++) {
			RealVector v = eig.getEigenvector(k);
			result.eigenVectors[k] = new Vector3d(v.getEntry(0), v.getEntry(1), v.getEntry(2));
			result.eigenVectors[k].normalize();
			result.eigenValues[k] = eig.getRealEigenvalue(k);
			if (result.eigenValues[k] > result.eigenValues[result.indHighestValue])
				result.indHighestValue = k;
			if (result.eigenValues[k] < result.eigenValues[result.indLowestValue])
				result.indLowestValue = k;
		}
		return result;
	}

	/**
	 * Plane fitting the active points (3D tuples or point records) best (least squares): its unit
	 * normal in bestNormal, the barycenter of the active points in barycenter[0..2] and the plane's
	 * constant (-n.c) in barycenter[3]; each point's squared distance to the plane in pointsScores.
	 * @return the mean squared distance of the active points to the plane (infinite without points)
	 */
	public static double getNormalBestFit(List<?> points, short[] pointsActifs,
			double[] pointsScores, double[] bestNormal, double[] barycenter) {
		RvEigenStructure eig = calculateEigenStructure(points, pointsActifs);
		if (eig == null)
			return Double.POSITIVE_INFINITY;
		Vector3d nrm = eig.eigenVectors[eig.indLowestValue];
		bestNormal[0] = nrm.x;
		bestNormal[1] = nrm.y;
		bestNormal[2] = nrm.z;
		Point3d c = eig.barycenter;
		double d = -(nrm.x * c.x + nrm.y * c.y + nrm.z * c.z);
		if (barycenter != null) {
			barycenter[0] = c.x;
			barycenter[1] = c.y;
			barycenter[2] = c.z;
			if (barycenter.length > 3)
				barycenter[3] = d;
		}
		double sum = 0;
		for (int i = 0; i < points.size(); i++) {
			double[] p = coords(points.get(i));
			double dist = nrm.x * p[0] + nrm.y * p[1] + nrm.z * p[2] + d;
			if (pointsScores != null)
				pointsScores[i] = dist * dist;
			if (isActive(pointsActifs, i))
				sum += dist * dist;
		}
		return sum / eig.nbPoints;
	}
}
