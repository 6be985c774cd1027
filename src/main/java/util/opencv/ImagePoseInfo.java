package util.opencv;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Pose of one image as given by an external structure-from-motion solution: the rotation of the
 * camera into the global frame and the camera centre in that frame.
 */
public class ImagePoseInfo
{
	final int m_poseId;
	final int m_imageNumber;
	private final double[] m_rotation; // row major 3x3
	private final double[] m_center;

	public ImagePoseInfo(int poseId, int imageNumber, double[] rotation, double[] center)
	{
		m_poseId = poseId;
		m_imageNumber = imageNumber;
		m_rotation = rotation.clone();
		m_center = center.clone();
	}

	/** @return the 4x4 camera to global transformation (CV_64F) */
	public Mat getTransformMat()
	{
		final Mat m = Mat.eye(4, 4, CvType.CV_64FC1);
		for (int r = 0; r < 3; r++)
		{
			m.put(r, 0, m_rotation[3 * r], m_rotation[3 * r + 1], m_rotation[3 * r + 2], m_center[r]);
		}
		return m;
	}
}
