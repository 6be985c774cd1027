package util.opencv;

import org.jogamp.vecmath.Matrix3d;
import org.jogamp.vecmath.Quat4d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import tuples.Matrices.Mat4d;

/**
 * A 4x4 transformation from the frame of a first image (a scan, whose pixels carry depth) to the
 * frame of a second image, with the counts of the matches it was estimated from.
 */
public class TransformationMatrixImg1ToImg2
{
	private final double[] m_matrix; // row major 4x4, null when no transformation was found
	private int m_inlierCnt;
	private int m_matchCnt;
	private int m_stationID = -1;
	private float m_focalLength;

	/**
	 * @param transform 4x4 (or 3x4) matrix, empty when the estimation failed
	 * @param inlierCnt matches agreeing with the transformation
	 * @param matchCnt matches it was estimated from
	 */
	public TransformationMatrixImg1ToImg2(Mat transform, int inlierCnt, int matchCnt)
	{
		m_matrix = toArray(transform);
		m_inlierCnt = inlierCnt;
		m_matchCnt = matchCnt;
	}

	public TransformationMatrixImg1ToImg2(Mat transform) { this(transform, 0, 0); }

	public TransformationMatrixImg1ToImg2(Mat4d m)
	{
		m_matrix = new double[16];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				m_matrix[4 * r + c] = m.getElement(r, c);
	}

	TransformationMatrixImg1ToImg2(double[] rowMajor4x4, int inlierCnt, int matchCnt)
	{
		m_matrix = rowMajor4x4;
		m_inlierCnt = inlierCnt;
		m_matchCnt = matchCnt;
	}

	private static double[] toArray(Mat m)
	{
		if (m == null || m.empty() || m.cols() != 4 || m.rows() < 3)
			return null;
		final Mat d = new Mat();
		m.convertTo(d, CvType.CV_64F);
		final double[] a = new double[16];
		d.get(0, 0, a);
		if (m.rows() == 3)
			a[15] = 1;
		return a;
	}

	/** @return true when a transformation was found from at least one agreeing match */
	public boolean isValid() { return m_matrix != null && m_inlierCnt > 0; }

	/**
	 * @param minInliers least number of agreeing matches
	 * @param minInlierRatio least share of the matches that agree, negative for none
	 */
	public boolean isValid(int minInliers, double minInlierRatio)
	{
		if (m_matrix == null || m_inlierCnt < minInliers)
			return false;
		return minInlierRatio < 0 || (m_matchCnt > 0 && m_inlierCnt >= minInlierRatio * m_matchCnt);
	}

	public boolean isValid(int minInliers, int minInlierRatio) { return isValid(minInliers, (double) minInlierRatio); }

	/** @return inlier count weighted by the inlier ratio; 0 when nothing was found */
	public double getTrustworthiness()
	{
		if (m_matrix == null || m_matchCnt <= 0)
			return 0;
		return m_inlierCnt * (double) m_inlierCnt / m_matchCnt;
	}

	public Mat4d getTuplesMat4d() { return m_matrix == null ? Mat4d.identity() : new Mat4d(m_matrix); }

	public double[] getTranslation() { return m_matrix == null ? new double[3] : new double[] { m_matrix[3], m_matrix[7], m_matrix[11] }; }

	public int getInlierCnt() { return m_inlierCnt; }
	public void setInlierCnt(int cnt) { m_inlierCnt = cnt; }
	int getMatchCnt() { return m_matchCnt; }
	public int getStationID() { return m_stationID; }
	public void setStationID(int id) { m_stationID = id; }
	public float getFocalLength() { return m_focalLength; }
	void setFocalLength(float f) { m_focalLength = f; }

	public String descriptionString()
	{
		if (m_matrix == null)
			return "no transformation (" + m_matchCnt + " matches)";
		final StringBuilder sb = new StringBuilder();
		sb.append(String.format("%d inliers of %d matches, station %d%n", m_inlierCnt, m_matchCnt, m_stationID));
		for (int r = 0; r < 4; r++)
			sb.append(String.format("%12.6f %12.6f %12.6f %12.6f%n", m_matrix[4 * r], m_matrix[4 * r + 1], m_matrix[4 * r + 2], m_matrix[4 * r + 3]));
		return sb.toString();
	}

	/**
	 * Halfway between two similarity transformations: the rotations are interpolated on the
	 * sphere of quaternions, translations and scales averaged.
	 */
	public static Mat4d getAverageOfTransformationMatrices(Mat4d a, Mat4d b)
	{
		final Matrix3d ra = new Matrix3d(), rb = new Matrix3d();
		final org.jogamp.vecmath.Vector3d ta = new org.jogamp.vecmath.Vector3d(), tb = new org.jogamp.vecmath.Vector3d();
		final double sa = a.get(ra, ta), sb = b.get(rb, tb);
		final Quat4d qa = new Quat4d(), qb = new Quat4d();
		qa.set(ra);
		qb.set(rb);
		qa.interpolate(qb, 0.5);
		ta.interpolate(tb, 0.5);
		return new Mat4d(qa, ta, 0.5 * (sa + sb));
	}
}
