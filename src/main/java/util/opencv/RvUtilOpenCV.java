package util.opencv;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.jogamp.vecmath.Matrix3d;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.features2d.AKAZE;
import org.opencv.features2d.BRISK;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.Feature2D;
import org.opencv.features2d.ORB;
import org.opencv.features2d.SIFT;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import util.logging.Rvlog;

/**
 * Image registration helpers on OpenCV: features, matching, and the pose of an image relative to
 * a scan whose panoramic image carries a depth buffer.
 * <p>
 * Panoramic images are equirectangular, laid out as the depth buffers are: column
 * {@code W-1-theta*W/2pi}, row {@code H-1-(phi+pi/2)*H/pi}. Pinhole images have their principal
 * point at the centre, x to the right, y down, z forward.
 */
public class RvUtilOpenCV
{
	private RvUtilOpenCV() {}

	public enum FeatureDescriptor { SIFT, ORB, AKAZE, BRISK }

	public enum CameraLensDescriptor { PINHOLE, FISHEYE }

	/** Camera matrix and lens distortion of a camera. */
	public static class IntrinsicInfo
	{
		public final Mat _cameraMatrix;
		public final Mat _distCoeffs;
		public final CameraLensDescriptor _lens;

		public IntrinsicInfo(Mat cameraMatrix, Mat distCoeffs, CameraLensDescriptor lens)
		{
			_cameraMatrix = cameraMatrix;
			_distCoeffs = distCoeffs;
			_lens = lens;
		}
	}

	/** The transformations that agree best, and how far apart they still are. */
	public static class MaxDifferenceInfo
	{
		public double _maxResidual = Double.MAX_VALUE;
		public Set<Integer> _medianMtrxIDs = new HashSet<>();
	}

	/** An image with its keypoints and descriptors. */
	public static class ImageFeatures
	{
		public Mat _image;
		public MatOfKeyPoint _kptsImg = new MatOfKeyPoint();
		public Mat _descImg = new Mat();
		public int _index;
		public double _time;
		public double[] _orientationS; // orientation quaternion measured with the image, may be null

		public ImageFeatures(Mat image, Feature2D detector, int index, double time, double[] orientation)
		{
			_image = image;
			_index = index;
			_time = time;
			_orientationS = orientation;
			detector.detectAndCompute(_image, new Mat(), _kptsImg, _descImg);
		}

		/**
		 * Scales the image down under maxPixelCnt and reads its features from the cache files
		 * {@code root/header+"KeyPt"+index+".KPTS"} and {@code "Dscrp"+index+".tiff"}, computing
		 * and writing them when they are missing.
		 */
		public ImageFeatures(Path root, String header, int index, Mat image, int maxPixelCnt, Feature2D detector)
		{
			_image = imageScaleDownWithCheck(image, maxPixelCnt);
			_index = index;
			final Path kpts = root.resolve(header + "KeyPt" + index + ".KPTS");
			final Path desc = root.resolve(header + "Dscrp" + index + ".tiff");
			if (Files.exists(kpts) && Files.exists(desc))
			{
				_kptsImg = loadKPTS(kpts.toString());
				_descImg = Imgcodecs.imread(desc.toString(), Imgcodecs.IMREAD_UNCHANGED);
				if (!_kptsImg.empty() && _descImg.rows() == _kptsImg.rows())
					return;
			}
			detector.detectAndCompute(_image, new Mat(), _kptsImg, _descImg);
			try
			{
				Files.createDirectories(kpts.toAbsolutePath().getParent());
				saveKPTS(kpts.toString(), _kptsImg);
				Imgcodecs.imwrite(desc.toString(), _descImg);
			}
			catch (IOException e)
			{
				Rvlog.logger.warn("Cannot cache the features of image " + index + ": " + e.getMessage());
			}
		}

		public int getPixelCnt() { return _image.rows() * _image.cols(); }

		public void writeImage(String path, String formatString)
		{
			Imgcodecs.imwrite(path + String.format(formatString, _index), _image);
		}
	}

	// ------------------------------------------------------------------ features

	public static Feature2D initiateDetector(FeatureDescriptor type)
	{
		switch (type)
		{
			case ORB: return ORB.create(5000);
			case AKAZE: return AKAZE.create();
			case BRISK: return BRISK.create();
			default: return SIFT.create();
		}
	}

	public static DescriptorMatcher initiateMatcher(FeatureDescriptor type)
	{
		// float descriptors are matched on L2 distance, binary ones on Hamming distance
		return DescriptorMatcher.create(type == FeatureDescriptor.SIFT ? DescriptorMatcher.FLANNBASED : DescriptorMatcher.BRUTEFORCE_HAMMING);
	}

	/** Writes the keypoints, one a line: x y size angle response octave classId. */
	public static void saveKPTS(String fileName, MatOfKeyPoint kpts)
	{
		try (BufferedWriter w = Files.newBufferedWriter(Path.of(fileName), StandardCharsets.UTF_8))
		{
			for (KeyPoint k : kpts.toArray())
			{
				w.write(k.pt.x + " " + k.pt.y + " " + k.size + " " + k.angle + " " + k.response + " " + k.octave + " " + k.class_id);
				w.newLine();
			}
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Cannot write keypoints to " + fileName + ": " + e.getMessage());
		}
	}

	/** @return the keypoints written by {@link #saveKPTS}, empty when the file can't be read */
	public static MatOfKeyPoint loadKPTS(String fileName)
	{
		final List<KeyPoint> list = new ArrayList<>();
		try
		{
			for (String line : Files.readAllLines(Path.of(fileName), StandardCharsets.UTF_8))
			{
				final String[] v = line.trim().split("\\s+");
				if (v.length < 7)
					continue;
				list.add(new KeyPoint((float) Double.parseDouble(v[0]), (float) Double.parseDouble(v[1]), Float.parseFloat(v[2]),
						Float.parseFloat(v[3]), Float.parseFloat(v[4]), Integer.parseInt(v[5]), Integer.parseInt(v[6])));
			}
		}
		catch (IOException | NumberFormatException e)
		{
			Rvlog.logger.error("Cannot read keypoints from " + fileName + ": " + e.getMessage());
		}
		final MatOfKeyPoint m = new MatOfKeyPoint();
		m.fromList(list);
		return m;
	}

	// ------------------------------------------------------------------ images

	/** @param nameFormat file name under root, formatted with the index */
	public static Mat readImageFromDisk(Path root, String nameFormat, int index)
	{
		final Path p = root.resolve(String.format(nameFormat, index));
		final Mat img = Imgcodecs.imread(p.toString(), Imgcodecs.IMREAD_UNCHANGED);
		if (img.empty())
			Rvlog.logger.error("Cannot read image " + p);
		return img;
	}

	/** @return the image, shrunk to at most maxPixelCnt pixels when it is larger */
	public static Mat imageScaleDownWithCheck(Mat img, int maxPixelCnt)
	{
		final double pixels = (double) img.rows() * img.cols();
		if (img.empty() || maxPixelCnt <= 0 || pixels <= maxPixelCnt)
			return img;
		final double f = Math.sqrt(maxPixelCnt / pixels);
		final Mat out = new Mat();
		Imgproc.resize(img, out, new Size(Math.max(1, Math.floor(img.cols() * f)), Math.max(1, Math.floor(img.rows() * f))), 0, 0, Imgproc.INTER_AREA);
		return out;
	}

	/**
	 * Joins the tiles {@code root/begin+col+separator+row+extension}, col in [0,nbCols), row in
	 * [0,nbRows), into one image.
	 */
	public static Mat readConcatenateImage(Path root, String begin, int nbCols, String separator, int nbRows, String extension)
	{
		return readConcatenateImageWithDownSample(root, begin, nbCols, separator, nbRows, extension, 0);
	}

	/** Like {@link #readConcatenateImage}, each tile shrunk so that the whole stays under maxPixelCnt. */
	public static Mat readConcatenateImageWithDownSample(Path root, String begin, int nbCols, String separator, int nbRows,
			String extension, int maxPixelCnt)
	{
		final List<Mat> rows = new ArrayList<>();
		for (int r = 0; r < nbRows; r++)
		{
			final List<Mat> tiles = new ArrayList<>();
			for (int c = 0; c < nbCols; c++)
			{
				final Path p = root.resolve(begin + c + separator + r + extension);
				Mat tile = Imgcodecs.imread(p.toString(), Imgcodecs.IMREAD_UNCHANGED);
				if (tile.empty())
				{
					Rvlog.logger.error("Cannot read image tile " + p);
					return new Mat();
				}
				if (maxPixelCnt > 0)
					tile = imageScaleDownWithCheck(tile, maxPixelCnt / (nbCols * nbRows));
				tiles.add(tile);
			}
			final Mat row = new Mat();
			Core.hconcat(tiles, row);
			rows.add(row);
		}
		final Mat all = new Mat();
		if (!rows.isEmpty())
			Core.vconcat(rows, all);
		return all;
	}

	/** @return true when the variance of the Laplacian is below 100, the image having few sharp edges */
	public static boolean isBlurred(Mat img)
	{
		if (img.empty())
			return true;
		final Mat gray = new Mat(), lap = new Mat();
		if (img.channels() > 1)
			Imgproc.cvtColor(img, gray, img.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
		else
			img.copyTo(gray);
		Imgproc.Laplacian(gray, lap, CvType.CV_64F);
		final MatOfDouble mean = new MatOfDouble(), std = new MatOfDouble();
		Core.meanStdDev(lap, mean, std);
		final double s = std.toArray()[0];
		return s * s < 100;
	}

	// ------------------------------------------------------------------ comparisons

	/** @return the distance between the translations of the two matrices */
	public static double getTransltnDifference(Mat4d a, Mat4d b)
	{
		return Math.sqrt(sq(a.m03 - b.m03) + sq(a.m13 - b.m13) + sq(a.m23 - b.m23));
	}

	/**
	 * @param axis 0, 1 or 2 for the difference along that axis, negative for the distance
	 */
	public static double getTransltnDifference(TransformationMatrixImg1ToImg2 a, TransformationMatrixImg1ToImg2 b, int axis)
	{
		final double[] ta = a.getTranslation(), tb = b.getTranslation();
		if (axis >= 0 && axis < 3)
			return Math.abs(ta[axis] - tb[axis]);
		return Math.sqrt(sq(ta[0] - tb[0]) + sq(ta[1] - tb[1]) + sq(ta[2] - tb[2]));
	}

	/** @return the angle, in degrees, of the rotation from one matrix's orientation to the other's */
	public static double getRotationDifference(Mat4d a, Mat4d b)
	{
		final Matrix3d ra = new Matrix3d(), rb = new Matrix3d();
		a.get(ra, new org.jogamp.vecmath.Vector3d());
		b.get(rb, new org.jogamp.vecmath.Vector3d());
		ra.transpose();
		ra.mul(rb);
		final double c = (ra.m00 + ra.m11 + ra.m22 - 1) / 2;
		return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c))));
	}

	/**
	 * Picks the cnt transformations whose rotations lie closest together: for each one, its cnt-1
	 * nearest by rotation angle; the group with the smallest largest pairwise angle wins.
	 * 
	 * @return the station ids of the group and that largest angle, in degrees
	 */
	public static MaxDifferenceInfo getMedianTrasformationMatricesByAngle(List<TransformationMatrixImg1ToImg2> list, int cnt)
	{
		final MaxDifferenceInfo best = new MaxDifferenceInfo();
		final int n = list.size();
		if (n < cnt || cnt < 1)
			return best;
		final Mat4d[] m = new Mat4d[n];
		for (int i = 0; i < n; i++)
			m[i] = list.get(i).getTuplesMat4d();
		final double[][] d = new double[n][n];
		for (int i = 0; i < n; i++)
			for (int j = i + 1; j < n; j++)
				d[i][j] = d[j][i] = getRotationDifference(m[i], m[j]);
		for (int i = 0; i < n; i++)
		{
			final int fi = i;
			final Integer[] order = new Integer[n];
			for (int j = 0; j < n; j++)
				order[j] = j;
			Arrays.sort(order, (p, q) -> Double.compare(d[fi][p], d[fi][q])); // i itself comes first
			double max = 0;
			for (int p = 0; p < cnt; p++)
				for (int q = p + 1; q < cnt; q++)
					max = Math.max(max, d[order[p]][order[q]]);
			if (max < best._maxResidual)
			{
				best._maxResidual = max;
				best._medianMtrxIDs = new HashSet<>();
				for (int p = 0; p < cnt; p++)
					best._medianMtrxIDs.add(list.get(order[p]).getStationID());
			}
		}
		return best;
	}

	/** @return the indices of the two transformations whose translations lie farthest apart */
	public static int[] getPairMaxDeviationDstnc(List<TransformationMatrixImg1ToImg2> list)
	{
		final int[] pair = { 0, 0 };
		double max = -1;
		for (int i = 0; i < list.size(); i++)
			for (int j = i + 1; j < list.size(); j++)
			{
				final double d = getTransltnDifference(list.get(i), list.get(j), -1);
				if (d > max)
				{
					max = d;
					pair[0] = i;
					pair[1] = j;
				}
			}
		return pair;
	}

	// ------------------------------------------------------------------ scan to spherical image

	public static TransformationMatrixImg1ToImg2 getGlobalTransformImgSphrcl3dToImgSprcl2d(Path img3dPath, Path depthPath, Path img2dPath)
	{
		final RvDepthBufferPano db = readDepthBuffer(depthPath);
		final Mat img3d = Imgcodecs.imread(img3dPath.toString(), Imgcodecs.IMREAD_UNCHANGED);
		final Mat img2d = Imgcodecs.imread(img2dPath.toString(), Imgcodecs.IMREAD_UNCHANGED);
		if (db == null || img3d.empty() || img2d.empty())
		{
			Rvlog.logger.error("Cannot read images " + img3dPath + ", " + depthPath + ", " + img2dPath);
			return new TransformationMatrixImg1ToImg2(new Mat(), 0, 0);
		}
		return getGlobalTransformImgSphrcl3dToImgSprcl2d(img3d, img2d, db);
	}

	public static TransformationMatrixImg1ToImg2 getGlobalTransformImgSphrcl3dToImgSprcl2d(Mat img3d, Mat img2d, RvDepthBufferPano db)
	{
		return getGlobalTransformImgSphrcl3dToImgSprcl2dMedian(img3d, img2d, db, 1);
	}

	/** SIFT features of both images, then {@link #getGlobalTransformImgSphrcl3dToImgSprcl2dMedianFromFeatures}. */
	public static TransformationMatrixImg1ToImg2 getGlobalTransformImgSphrcl3dToImgSprcl2dMedian(Mat img3d, Mat img2d, RvDepthBufferPano db, int numTry)
	{
		final Feature2D detector = initiateDetector(FeatureDescriptor.SIFT);
		final MatOfKeyPoint k3 = new MatOfKeyPoint(), k2 = new MatOfKeyPoint();
		final Mat d3 = new Mat(), d2 = new Mat();
		detector.detectAndCompute(img3d, new Mat(), k3, d3);
		detector.detectAndCompute(img2d, new Mat(), k2, d2);
		return getGlobalTransformImgSphrcl3dToImgSprcl2dMedianFromFeatures(img3d, img2d, db, k3, k2, d3, d2,
				initiateMatcher(FeatureDescriptor.SIFT), numTry);
	}

	/**
	 * Pose of the spherical image 2 relative to the scan: the matched scan pixels give 3D points
	 * through the depth buffer, the image 2 pixels give directions. The pose is estimated numTry
	 * times with different random samples; the estimate whose translation lies closest to the
	 * median of all is kept.
	 * 
	 * @return the transformation from the scan frame to the frame of image 2
	 */
	public static TransformationMatrixImg1ToImg2 getGlobalTransformImgSphrcl3dToImgSprcl2dMedianFromFeatures(Mat img3d, Mat img2d,
			RvDepthBufferPano db, MatOfKeyPoint kpts3d, MatOfKeyPoint kpts2d, Mat desc3d, Mat desc2d, DescriptorMatcher matcher, int numTry)
	{
		final List<double[]> pts = new ArrayList<>(), dirs = new ArrayList<>();
		final KeyPoint[] k3 = kpts3d.toArray(), k2 = kpts2d.toArray();
		final int w2 = img2d.cols(), h2 = img2d.rows();
		for (DMatch m : ratioMatches(matcher, desc3d, desc2d, 0.8f))
		{
			final double[] p = scanPoint(db, k3[m.queryIdx].pt, img3d.size(), 1);
			if (p != null)
			{
				pts.add(p);
				dirs.add(sphericalDirection(k2[m.trainIdx].pt.x, k2[m.trainIdx].pt.y, w2, h2));
			}
		}
		final double threshold = 4 * 2 * Math.PI / Math.max(w2, 1); // four pixels of image 2
		return medianPose(pts, dirs, threshold, Math.max(1, numTry));
	}

	// ------------------------------------------------------------------ scan to pinhole image

	/**
	 * Pose of a pinhole image (principal point at the centre) relative to the scan. The matches
	 * are ordered by descriptor distance; the pose is found from the matchStartIndex best ones,
	 * then refined on all the matches it agrees with. A scan pixel without depth takes the
	 * nearest depth within neighborhoodHalfSize depth-buffer pixels.
	 */
	public static TransformationMatrixImg1ToImg2 getPointListsFromKeypointMatchesOnPinHoleImag(RvDepthBufferPano db, Size size3d,
			Size size2d, MatOfKeyPoint kpts3d, MatOfKeyPoint kpts2d, Mat desc3d, Mat desc2d, float focalLength, DescriptorMatcher matcher,
			int neighborhoodHalfSize, int matchStartIndex)
	{
		final KeyPoint[] k3 = kpts3d.toArray(), k2 = kpts2d.toArray();
		final List<double[]> pts = new ArrayList<>(), dirs = new ArrayList<>();
		final List<DMatch> matches = ratioMatches(matcher, desc3d, desc2d, 0.8f);
		matches.sort((a, b) -> Float.compare(a.distance, b.distance));
		for (DMatch m : matches)
		{
			final double[] p = scanPoint(db, k3[m.queryIdx].pt, size3d, neighborhoodHalfSize);
			if (p != null)
			{
				pts.add(p);
				final Point q = k2[m.trainIdx].pt;
				dirs.add(normalize(new double[] { q.x - size2d.width / 2, q.y - size2d.height / 2, focalLength }));
			}
		}
		final TransformationMatrixImg1ToImg2 t = poseFromBest(pts, dirs, matchStartIndex, 4.0 / focalLength);
		t.setFocalLength(focalLength);
		return t;
	}

	/**
	 * The scan giving the most trustworthy pose of a pinhole image. The scans are read from
	 * {@code root/String.format(imgStr, station)} and their depth buffers from the same name with
	 * {@code "_C.<ext>"} replaced by {@code " DEPTH.png"}.
	 * 
	 * @return the best pose, with its station, or station -1 when no scan gave one
	 */
	public static TransformationMatrixImg1ToImg2 pickTransferMatrixAmongScans(Path root, String imgStr, int[] stations, Feature2D detector,
			DescriptorMatcher matcher, Mat img2d, float focalLength)
	{
		final MatOfKeyPoint k2 = new MatOfKeyPoint();
		final Mat d2 = new Mat();
		detector.detectAndCompute(img2d, new Mat(), k2, d2);
		TransformationMatrixImg1ToImg2 best = new TransformationMatrixImg1ToImg2(new Mat(), 0, 0);
		for (int station : stations)
		{
			final TransformationMatrixImg1ToImg2 t = poseAgainstScan(root, imgStr, station, detector, matcher, img2d.size(), k2, d2, focalLength);
			if (t != null && t.getTrustworthiness() > best.getTrustworthiness())
				best = t;
		}
		return best;
	}

	/**
	 * Like {@link #pickTransferMatrixAmongScans(Path, String, int[], Feature2D, DescriptorMatcher, Mat, float)} for a camera
	 * with lens distortion: the keypoints are undistorted to a pinhole image, and the image is
	 * tried at each size 1/divisor.
	 */
	public static TransformationMatrixImg1ToImg2 pickTransferMatrixAmongScans(Path root, String imgStr, int[] stations, Feature2D detector,
			DescriptorMatcher matcher, Mat img2d, IntrinsicInfo intrinsic, float[] divisors)
	{
		TransformationMatrixImg1ToImg2 best = new TransformationMatrixImg1ToImg2(new Mat(), 0, 0);
		if (img2d.empty())
			return best;
		final double focal = intrinsic._cameraMatrix.get(0, 0)[0];
		final double cx = intrinsic._cameraMatrix.get(0, 2)[0], cy = intrinsic._cameraMatrix.get(1, 2)[0];
		for (float divisor : divisors)
		{
			final Mat img = new Mat();
			Imgproc.resize(img2d, img, new Size(Math.round(img2d.cols() / divisor), Math.round(img2d.rows() / divisor)), 0, 0, Imgproc.INTER_AREA);
			final MatOfKeyPoint k2 = new MatOfKeyPoint();
			final Mat d2 = new Mat();
			detector.detectAndCompute(img, new Mat(), k2, d2);
			// back to full-size pixels, undistorted, as in a pinhole image of the same focal centred on (cx, cy)
			final KeyPoint[] kp = k2.toArray();
			final Point[] src = new Point[kp.length];
			for (int i = 0; i < kp.length; i++)
				src[i] = new Point(kp[i].pt.x * divisor, kp[i].pt.y * divisor);
			final MatOfPoint2f dst = new MatOfPoint2f();
			final Mat pinhole = Mat.eye(3, 3, CvType.CV_64FC1);
			pinhole.put(0, 0, focal);
			pinhole.put(1, 1, focal);
			pinhole.put(0, 2, cx);
			pinhole.put(1, 2, cy);
			if (src.length > 0)
			{
				if (intrinsic._lens == CameraLensDescriptor.FISHEYE)
					Calib3d.fisheye_undistortPoints(new MatOfPoint2f(src), dst, intrinsic._cameraMatrix, intrinsic._distCoeffs, new Mat(), pinhole,
							new TermCriteria(TermCriteria.COUNT + TermCriteria.EPS, 10, 1e-8));
				else
					Calib3d.undistortPoints(new MatOfPoint2f(src), dst, intrinsic._cameraMatrix, intrinsic._distCoeffs, new Mat(), pinhole);
			}
			final Point[] und = dst.toArray();
			for (int i = 0; i < kp.length; i++)
				kp[i].pt = new Point(und[i].x - cx + img2d.cols() / 2.0, und[i].y - cy + img2d.rows() / 2.0);
			k2.fromArray(kp);
			for (int station : stations)
			{
				final TransformationMatrixImg1ToImg2 t = poseAgainstScan(root, imgStr, station, detector, matcher, img2d.size(), k2, d2, (float) focal);
				if (t != null && t.getTrustworthiness() > best.getTrustworthiness())
					best = t;
			}
		}
		return best;
	}

	/**
	 * Tries the pinhole image again at 1/2, 1/4 and 1/8 of its size against the station of the
	 * pose found, keeping the most trustworthy pose.
	 */
	public static TransformationMatrixImg1ToImg2 pickTransferMatrixAmongScalings(Path root, Feature2D detector, DescriptorMatcher matcher,
			Mat img2d, float focalLength, TransformationMatrixImg1ToImg2 current, String imgStr, int station)
	{
		TransformationMatrixImg1ToImg2 best = current;
		for (int divisor = 2; divisor <= 8; divisor *= 2)
		{
			final Mat img = new Mat();
			Imgproc.resize(img2d, img, new Size(Math.round(img2d.cols() / (double) divisor), Math.round(img2d.rows() / (double) divisor)), 0, 0,
					Imgproc.INTER_AREA);
			final MatOfKeyPoint k2 = new MatOfKeyPoint();
			final Mat d2 = new Mat();
			detector.detectAndCompute(img, new Mat(), k2, d2);
			final TransformationMatrixImg1ToImg2 t = poseAgainstScan(root, imgStr, station, detector, matcher, img.size(), k2, d2, focalLength / divisor);
			if (t != null && t.getTrustworthiness() > best.getTrustworthiness())
				best = t;
		}
		return best;
	}

	private static TransformationMatrixImg1ToImg2 poseAgainstScan(Path root, String imgStr, int station, Feature2D detector,
			DescriptorMatcher matcher, Size size2d, MatOfKeyPoint k2, Mat d2, float focalLength)
	{
		final Mat img3d = readImageFromDisk(root, imgStr, station);
		final RvDepthBufferPano db = readDepthBuffer(root.resolve(String.format(imgStr.replaceFirst("_C\\.\\w+$", " DEPTH.png"), station)));
		if (img3d.empty() || db == null)
			return null;
		final MatOfKeyPoint k3 = new MatOfKeyPoint();
		final Mat d3 = new Mat();
		detector.detectAndCompute(img3d, new Mat(), k3, d3);
		final TransformationMatrixImg1ToImg2 t = getPointListsFromKeypointMatchesOnPinHoleImag(db, img3d.size(), size2d, k3, k2, d3, d2,
				focalLength, matcher, 12, 20);
		t.setStationID(station);
		return t;
	}

	private static RvDepthBufferPano readDepthBuffer(Path p)
	{
		try
		{
			final BufferedImage img = ImageIO.read(p.toFile());
			return img == null ? null : RvDepthBufferPano.create(img, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Cannot read depth image " + p);
			return null;
		}
	}

	private static List<DMatch> ratioMatches(DescriptorMatcher matcher, Mat descFrom, Mat descTo, float ratio)
	{
		final List<DMatch> out = new ArrayList<>();
		if (descFrom.empty() || descTo.empty())
			return out;
		final List<MatOfDMatch> knn = new ArrayList<>();
		matcher.knnMatch(descFrom, descTo, knn, 2);
		for (MatOfDMatch m : knn)
		{
			final DMatch[] a = m.toArray();
			if (a.length >= 2 && a[0].distance < ratio * a[1].distance)
				out.add(a[0]);
		}
		return out;
	}

	/** @return the local point of the scan at an image pixel, null when the depth buffer has none nearby */
	private static double[] scanPoint(RvDepthBufferPano db, Point px, Size imageSize, int searchHalfSize)
	{
		final int col = (int) Math.floor(px.x * db.getWidth() / imageSize.width);
		final int row = (int) Math.floor(px.y * db.getHeight() / imageSize.height);
		if (col < 0 || row < 0 || col >= db.getWidth() || row >= db.getHeight())
			return null;
		final Point3d p = new Point3d();
		if (!db.getPoint(null, col, row, searchHalfSize, RvDepthBuffer.DepthBufferPointQuality.STANDARD, p))
			return null;
		return new double[] { p.x, p.y, p.z };
	}

	/** @return the unit local direction of a pixel of a W x H equirectangular image */
	static double[] sphericalDirection(double col, double row, int W, int H)
	{
		final double theta = (W - 1 - col) * 2 * Math.PI / W;
		final double phi = (H - 1 - row) * Math.PI / H - Math.PI / 2;
		return new double[] { -Math.cos(phi) * Math.cos(theta), Math.sin(phi), Math.cos(phi) * Math.sin(theta) };
	}

	// ------------------------------------------------------------------ pose from points and directions

	private static final int SAMPLE = 6;

	private static TransformationMatrixImg1ToImg2 medianPose(List<double[]> pts, List<double[]> dirs, double threshold, int numTry)
	{
		final List<TransformationMatrixImg1ToImg2> tries = new ArrayList<>();
		for (int i = 0; i < numTry; i++)
		{
			final TransformationMatrixImg1ToImg2 t = ransacPose(pts, dirs, threshold, new Random(i));
			if (t.isValid())
				tries.add(t);
		}
		if (tries.isEmpty())
			return new TransformationMatrixImg1ToImg2(new Mat(), 0, pts.size());
		final double[] median = new double[3];
		for (int k = 0; k < 3; k++)
		{
			final double[] v = new double[tries.size()];
			for (int i = 0; i < v.length; i++)
				v[i] = tries.get(i).getTranslation()[k];
			Arrays.sort(v);
			median[k] = v[v.length / 2];
		}
		TransformationMatrixImg1ToImg2 best = tries.get(0);
		double bestD = Double.MAX_VALUE;
		for (TransformationMatrixImg1ToImg2 t : tries)
		{
			final double[] tr = t.getTranslation();
			final double d = sq(tr[0] - median[0]) + sq(tr[1] - median[1]) + sq(tr[2] - median[2]);
			if (d < bestD)
			{
				bestD = d;
				best = t;
			}
		}
		return best;
	}

	/** Pose from the first n correspondences, then refitted on every correspondence it agrees with. */
	private static TransformationMatrixImg1ToImg2 poseFromBest(List<double[]> pts, List<double[]> dirs, int n, double threshold)
	{
		final int m = Math.min(Math.max(n, SAMPLE), pts.size());
		final TransformationMatrixImg1ToImg2 start = ransacPose(pts.subList(0, m), dirs.subList(0, m), threshold, new Random(0));
		if (!start.isValid())
			return new TransformationMatrixImg1ToImg2(new Mat(), 0, pts.size());
		return refit(pts, dirs, rowMajor3x4(start), threshold);
	}

	/**
	 * RANSAC on samples of six correspondences; the direction of R*p+t must lie within threshold
	 * radians of the measured direction.
	 */
	static TransformationMatrixImg1ToImg2 ransacPose(List<double[]> pts, List<double[]> dirs, double threshold, Random rnd)
	{
		final int n = pts.size();
		if (n < SAMPLE)
			return new TransformationMatrixImg1ToImg2(new Mat(), 0, n);
		double[] best = null;
		int bestCnt = 0;
		final int[] idx = new int[SAMPLE];
		for (int it = 0; it < 500; it++)
		{
			for (int k = 0; k < SAMPLE; k++)
			{
				boolean dup;
				do
				{
					idx[k] = rnd.nextInt(n);
					dup = false;
					for (int l = 0; l < k; l++)
						dup |= idx[l] == idx[k];
				}
				while (dup);
			}
			final List<double[]> sp = new ArrayList<>(), sd = new ArrayList<>();
			for (int k : idx)
			{
				sp.add(pts.get(k));
				sd.add(dirs.get(k));
			}
			final double[] pose = linearPose(sp, sd);
			if (pose == null)
				continue;
			final int cnt = inliers(pts, dirs, pose, threshold).size();
			if (cnt > bestCnt)
			{
				bestCnt = cnt;
				best = pose;
			}
		}
		if (best == null)
			return new TransformationMatrixImg1ToImg2(new Mat(), 0, n);
		return refit(pts, dirs, best, threshold);
	}

	private static TransformationMatrixImg1ToImg2 refit(List<double[]> pts, List<double[]> dirs, double[] pose, double threshold)
	{
		List<Integer> in = inliers(pts, dirs, pose, threshold);
		if (in.size() >= SAMPLE)
		{
			final List<double[]> ip = new ArrayList<>(), id = new ArrayList<>();
			for (int k : in)
			{
				ip.add(pts.get(k));
				id.add(dirs.get(k));
			}
			final double[] refined = linearPose(ip, id);
			if (refined != null && inliers(pts, dirs, refined, threshold).size() >= in.size())
			{
				pose = refined;
				in = inliers(pts, dirs, pose, threshold);
			}
		}
		final double[] m = new double[16];
		System.arraycopy(pose, 0, m, 0, 12);
		m[15] = 1;
		return new TransformationMatrixImg1ToImg2(m, in.size(), pts.size());
	}

	private static double[] rowMajor3x4(TransformationMatrixImg1ToImg2 t)
	{
		final Mat4d m = t.getTuplesMat4d();
		final double[] a = new double[12];
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 4; c++)
				a[4 * r + c] = m.getElement(r, c);
		return a;
	}

	private static List<Integer> inliers(List<double[]> pts, List<double[]> dirs, double[] pose, double threshold)
	{
		final List<Integer> in = new ArrayList<>();
		final double cosMax = Math.cos(threshold);
		for (int k = 0; k < pts.size(); k++)
		{
			final double[] p = pts.get(k), d = dirs.get(k);
			final double x = pose[0] * p[0] + pose[1] * p[1] + pose[2] * p[2] + pose[3];
			final double y = pose[4] * p[0] + pose[5] * p[1] + pose[6] * p[2] + pose[7];
			final double z = pose[8] * p[0] + pose[9] * p[1] + pose[10] * p[2] + pose[11];
			final double norm = Math.sqrt(x * x + y * y + z * z);
			if (norm > 0 && (x * d[0] + y * d[1] + z * d[2]) / norm >= cosMax)
				in.add(k);
		}
		return in;
	}

	/**
	 * Linear estimate of [R|t] from d x (R p + t) = 0, R made a rotation afterwards.
	 * 
	 * @return row major 3x4, null when degenerate
	 */
	static double[] linearPose(List<double[]> pts, List<double[]> dirs)
	{
		final int n = pts.size();
		final RealMatrix a = new Array2DRowRealMatrix(3 * n, 12);
		for (int k = 0; k < n; k++)
		{
			final double[] p = pts.get(k), d = dirs.get(k);
			final double[] h = { p[0], p[1], p[2], 1 };
			for (int c = 0; c < 4; c++)
			{
				// row 0: dy*(P3.h) - dz*(P2.h); row 1: dz*(P1.h) - dx*(P3.h); row 2: dx*(P2.h) - dy*(P1.h)
				a.setEntry(3 * k, 8 + c, d[1] * h[c]);
				a.setEntry(3 * k, 4 + c, -d[2] * h[c]);
				a.setEntry(3 * k + 1, c, d[2] * h[c]);
				a.setEntry(3 * k + 1, 8 + c, -d[0] * h[c]);
				a.setEntry(3 * k + 2, 4 + c, d[0] * h[c]);
				a.setEntry(3 * k + 2, c, -d[1] * h[c]);
			}
		}
		final RealMatrix v = new SingularValueDecomposition(a).getV();
		final double[] pose = v.getColumn(11);
		// the points must lie in front of their directions
		double front = 0;
		for (int k = 0; k < n; k++)
		{
			final double[] p = pts.get(k), d = dirs.get(k);
			for (int r = 0; r < 3; r++)
				front += d[r] * (pose[4 * r] * p[0] + pose[4 * r + 1] * p[1] + pose[4 * r + 2] * p[2] + pose[4 * r + 3]);
		}
		if (front < 0)
			for (int i = 0; i < 12; i++)
				pose[i] = -pose[i];
		final RealMatrix m = new Array2DRowRealMatrix(3, 3);
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				m.setEntry(r, c, pose[4 * r + c]);
		final SingularValueDecomposition svd = new SingularValueDecomposition(m);
		final double[] s = svd.getSingularValues();
		if (s[0] <= 0 || s[2] / s[0] < 1e-6)
			return null;
		final double scale = (s[0] + s[1] + s[2]) / 3;
		RealMatrix r = svd.getU().multiply(svd.getVT());
		if (new org.apache.commons.math3.linear.LUDecomposition(r).getDeterminant() < 0)
			return null;
		final double[] out = new double[12];
		for (int i = 0; i < 3; i++)
		{
			for (int c = 0; c < 3; c++)
				out[4 * i + c] = r.getEntry(i, c);
			out[4 * i + 3] = pose[4 * i + 3] / scale;
		}
		return out;
	}

	private static double[] normalize(double[] v)
	{
		final double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		return new double[] { v[0] / n, v[1] / n, v[2] / n };
	}

	private static double sq(double v) { return v * v; }
}
