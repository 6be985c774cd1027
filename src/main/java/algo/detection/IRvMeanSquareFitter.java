package algo.detection;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularMatrixException;

import settings.RvAlgoSettings;
import util.gen.RvHistogram;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * Least-squares fit of a shape (circle, plane, cylinder...) to points by the Levenberg-Marquardt
 * method. The shape gives the signed distance of a point to it and the partial derivatives of that
 * distance with respect to its parameters; the fit minimises the sum of the squared distances of
 * the active points. Its score is the mean squared distance (lower is better).
 */
public interface IRvMeanSquareFitter {

	/** Iterations of the fit at most. */
	int LM_ITERATIONS_MAX = 100;
	/** The fit stops when the score improves by less than this share. */
	double LM_RELATIVE_TOLERANCE = 1e-10;
	/** Number of bins of the histogram of distances. */
	int HISTOGRAM_SIZE = 50;

	// ---- the shape

	/** Distance of the point to the centre (axis) of the shape, handed back to the other methods. */
	double distanceToCenter(double x, double y, double z, double[] parameters, double[] supportParams);

	/** Signed distance of the point to the shape (D from {@link #distanceToCenter}). */
	double distanceSigneeFast(double x, double y, double z, double[] parameters, double[] supportParams, double D);

	/** Partial derivative of the signed distance with respect to parameter i. */
	double deriveePartielleFast(int i, double x, double y, double z, double[] parameters, double[] supportParams, double D);

	/** Values worked out once from the parameters and handed to the methods above (none by default). */
	default double[] calculateSupportParameters(double[] parameters) {
		return null;
	}

	/** Fewest points the fit needs. */
	int nbPointsMinRequired();

	// ---- results

	void setParameters(double[] val);

	double[] getParameters();

	void setSumMeanSquare(double val);

	double getSumMeanSquare();

	void setResidualStandardDeviation(double val);

	void setUncertainties(double[] val);

	void setNbPoints(int val);

	int getNbPoints();

	void setNbOutliers(int val);

	int getNbOutliers();

	void setDistanceHistogram(RvHistogram histo);

	RvHistogram getDistanceHistogram();

	void setHessian(double[][] val);

	void setScore(double val);

	/** Mean squared distance of the points to the shape. */
	double getScore();

	/** Root mean square distance. */
	default double getRMS() {
		double s = getScore();
		return s >= 0 && !Double.isInfinite(s) ? Math.sqrt(s) : s;
	}

	/** Share of the points farther than the acceptable fit distance. */
	default double getOutlierRatio() {
		return getNbPoints() > 0 ? (double) getNbOutliers() / getNbPoints() : 0;
	}

	// ---- the fit

	private static boolean isActive(short[] pointsActifs, int i) {
		return pointsActifs == null || pointsActifs[i] == 1;
	}

	/**
	 * Fits the parameters (starting from the current ones) to the active points, then sets the
	 * results. pointsScores, when given, receives the signed distance of each point.
	 */
	default void methodeLevenbergMarquardt(List<IRvSpatialIndexingRecord> pts, short[] pointsActifs, double[] pointsScores) {
		double[] params = getParameters();
		if (params == null || pts == null) {
			setScore(Double.NaN);
			return;
		}
		int n = params.length;
		int nbActive = 0;
		for (int i = 0; i < pts.size(); i++)
			if (isActive(pointsActifs, i))
				nbActive++;
		if (nbActive < Math.max(n, nbPointsMinRequired())) {
			setScore(Double.NaN);
			return;
		}
		double lambda = 1e-3;
		double cost = cost(pts, pointsActifs, params);
		for (int iter = 0; iter < LM_ITERATIONS_MAX && !Double.isNaN(cost); iter++) {
			double[] support = calculateSupportParameters(params);
			double[][] jtj = new double[n][n];
			double[] jtr = new double[n];
			double[] grad = new double[n];
			for (int k = 0; k < pts.size(); k++) {
				if (!isActive(pointsActifs, k))
					continue;
				IRvSpatialIndexingRecord p = pts.get(k);
				double x = p.getXD(), y = p.getYD(), z = p.getZD();
				double d1 = distanceToCenter(x, y, z, params, support);
				double r = distanceSigneeFast(x, y, z, params, support, d1);
				for (int i = 0; i < n; i++)
					grad[i] = deriveePartielleFast(i, x, y, z, params, support, d1);
				for (int i = 0; i < n; i++) {
					jtr[i] += grad[i] * r;
					for (int j = 0; j < n; j++)
						jtj[i][j] += grad[i] * grad[j];
				}
			}
			boolean bImproved = false;
			while (lambda < 1e12) {
				double[][] a = new double[n][n];
				for (int i = 0; i < n; i++) {
					System.arraycopy(jtj[i], 0, a[i], 0, n);
					a[i][i] += lambda * (jtj[i][i] > 0 ? jtj[i][i] : 1);
				}
				double[] step;
				try {
					RealVector sol = new LUDecomposition(new Array2DRowRealMatrix(a, false)).getSolver()
							.solve(new ArrayRealVector(jtr, false));
					step = sol.toArray();
				} catch (SingularMatrixException e) {
					lambda *= 10;
					continue;
				}
				double[] candidate = new double[n];
				for (int i = 0; i < n; i++)
					candidate[i] = params[i] - step[i];
				double newCost = cost(pts, pointsActifs, candidate);
				if (newCost <= cost) {
					boolean bConverged = cost - newCost <= LM_RELATIVE_TOLERANCE * Math.max(cost, 1e-300);
					params = candidate;
					cost = newCost;
					lambda = Math.max(lambda / 10, 1e-12);
					bImproved = !bConverged;
					break;
				}
				lambda *= 10;
			}
			if (!bImproved)
				break;
		}
		setParameters(params);
		calculateMeanSquareFitResults(pts, pointsActifs, pointsScores);
	}

	/** Sum of the squared signed distances of the active points. */
	private double cost(List<IRvSpatialIndexingRecord> pts, short[] pointsActifs, double[] params) {
		double[] support = calculateSupportParameters(params);
		double sum = 0;
		for (int k = 0; k < pts.size(); k++) {
			if (!isActive(pointsActifs, k))
				continue;
			IRvSpatialIndexingRecord p = pts.get(k);
			double x = p.getXD(), y = p.getYD(), z = p.getZD();
			double d = distanceSigneeFast(x, y, z, params, support, distanceToCenter(x, y, z, params, support));
			sum += d * d;
		}
		return sum;
	}

	/** Sets the results of the current parameters on these points, without fitting. */
	default void calculateMeanSquareFitResults(List<IRvSpatialIndexingRecord> pts, short[] pointsActifs) {
		calculateMeanSquareFitResults(pts, pointsActifs, null);
	}

	/**
	 * Sets the results of the current parameters on the active points: sum of squared distances,
	 * score (their mean), standard deviation, outliers (farther than the acceptable fit distance),
	 * histogram of distances, normal matrix and uncertainties of the parameters.
	 */
	default void calculateMeanSquareFitResults(List<IRvSpatialIndexingRecord> pts, short[] pointsActifs, double[] pointsScores) {
		double[] params = getParameters();
		if (params == null || pts == null || pts.isEmpty()) {
			setNbPoints(0);
			setScore(Double.NaN);
			return;
		}
		int n = params.length;
		double[] support = calculateSupportParameters(params);
		double[] distances = new double[pts.size()];
		double[][] jtj = new double[n][n];
		double[] grad = new double[n];
		double sum = 0, sum2 = 0;
		int nb = 0, nbOutliers = 0;
		for (int k = 0; k < pts.size(); k++) {
			IRvSpatialIndexingRecord p = pts.get(k);
			double x = p.getXD(), y = p.getYD(), z = p.getZD();
			double d1 = distanceToCenter(x, y, z, params, support);
			double d = distanceSigneeFast(x, y, z, params, support, d1);
			distances[k] = d;
			if (pointsScores != null && k < pointsScores.length)
				pointsScores[k] = d;
			if (!isActive(pointsActifs, k))
				continue;
			nb++;
			sum += d;
			sum2 += d * d;
			if (Math.abs(d) > RvAlgoSettings.acceptableFitDistance)
				nbOutliers++;
			for (int i = 0; i < n; i++)
				grad[i] = deriveePartielleFast(i, x, y, z, params, support, d1);
			for (int i = 0; i < n; i++)
				for (int j = 0; j < n; j++)
					jtj[i][j] += grad[i] * grad[j];
		}
		setNbPoints(nb);
		setNbOutliers(nbOutliers);
		setSumMeanSquare(sum2);
		if (nb == 0) {
			setScore(Double.NaN);
			return;
		}
		double mean = sum / nb;
		double variance = Math.max(0, sum2 / nb - mean * mean);
		setScore(sum2 / nb);
		setResidualStandardDeviation(Math.sqrt(variance));
		setHessian(jtj);
		double[] uncertainties = new double[n];
		try {
			DecompositionSolver solver = new LUDecomposition(new Array2DRowRealMatrix(jtj, false)).getSolver();
			RealMatrix cov = solver.getInverse();
			double sigma2 = nb > n ? sum2 / (nb - n) : sum2 / nb;
			for (int i = 0; i < n; i++)
				uncertainties[i] = Math.sqrt(Math.abs(cov.getEntry(i, i)) * sigma2);
		} catch (SingularMatrixException e) {
			java.util.Arrays.fill(uncertainties, Double.POSITIVE_INFINITY);
		}
		setUncertainties(uncertainties);
		setDistanceHistogram(new RvHistogram(distances, pointsActifs, HISTOGRAM_SIZE));
	}
}
