/*
 * Collects numbered experiments that drive RvUtilOpenCV: examples_and_tests runs the one branch
 * chosen by iTest, loading scan images, depth images, locator files or video frames from fixed
 * paths, estimating transforms by feature matching and logging them against the locator data. Some
 * branches depend on cache files written earlier: the matching passes of tests 7 and 8 and the
 * pin-hole test 9 read keypoints, descriptors and images saved by an extraction pass.
 * movementFromImages keeps feature sets of video frames and builds imageMatch objects between each
 * new frame and the kept ones, which filter matches and recover relative camera pose. The static
 * quaternion and vector helpers use a scalar-first layout. parseGoProStreams and parseGoProStream
 * read per-stream text files sample by sample through the shared regex helpers at the end.
 */
package util.opencv;

import app.site.RvTransformations;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.Feature2D;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

import pov.RvLocator;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import tuples.Matrices.Mat4d;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/**
 * A class to go nuts with OpenCV functions
 */
public class RvUtilOpenCV_examplesAndTests {

	/////////////////////////////////////////////////////////
	////////////            Useful examples           ///////
	/////////////////////////////////////////////////////////
	public void examples_and_tests(int iTest) throws IOException
	{
		//////////////////////////////////////////////////////////////////////////////////////////	
		/////////////////      Load the OpenCV shared library        /////////////////////////////
		//////////////////////////////////////////////////////////////////////////////////////////
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		
		// Test 0 estimates one transform between two scan stations of the same survey by handing
		// RvUtilOpenCV three file paths: the first station's image and depth image and the second
		// station's image.
		if (iTest==0)
		{
			int iStation1 = 5;
			int iStation2 = 6;
			Path pathRoot = Paths.get("D:\\Acme\\OCLA\\MySurvey_Project_OCLA\\DATA\\STRUCTURE\\HANGAR\\");
			// %d is used twice with the same number, so station 5 gives Stations\H_5\IMG\H_
			// 5_C.jpg, with a space after the second H_.
			Path img3Dsphr_path = pathRoot.resolve(String.format("Stations\\H_%d\\IMG\\H_ %d_C.jpg", iStation1, iStation1));
			Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\H_%d\\IMG\\H_ %d DEPTH.png", iStation1, iStation1));			
			Path img2Dsphr_path = pathRoot.resolve(String.format("Stations\\H_%d\\IMG\\H_ %d_C.jpg", iStation2, iStation2));
			TransformationMatrixImg1ToImg2 transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(img3Dsphr_path, img3Ddpth_path, img2Dsphr_path);
			Rvlog.logger.info(transfer_matrix.descriptionString());
		}
		else if (iTest==1)
		{
			// Test 1 pairs scan i with the panorama of the same index for stations 0 to 194 and
			// logs only the pairs that give no valid transform.
			for (int i_station=0; i_station < 195; i_station++)
			{	
				int iStation1 = i_station;
				int iStation2 = i_station;
				Path pathRoot = Paths.get("D:\\Acme\\MySurvey_VLX-Glycol\\DATA\\STRUCTURE\\PLAN\\");
				// %03d zero-pads to three digits and %05d to five, so station 7 resolves to
				// Stations\S007\IMG\S007_C_Z.jpg against PanosUHD\007P\IMG\00007P_Z.jpg.
				Path img3Dsphr_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d_C_Z.jpg", iStation1, iStation1));
				Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d DEPTH.png", iStation1, iStation1));			
				Path img2Dsphr_path = pathRoot.resolve(String.format("PanosUHD\\%03dP\\IMG\\%05dP_Z.jpg", iStation2, iStation2));
				TransformationMatrixImg1ToImg2 transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(img3Dsphr_path, img3Ddpth_path, img2Dsphr_path);
	            // A valid transform passes silently, so the log lists just the failing station
	            // numbers.
	            if (!transfer_matrix.isValid())
	            {
	                Rvlog.logger.info("Transfer from scan "+iStation1+" to "+iStation2);
	            }
			}
		}
		else if (iTest==2)
		{
			// Test 2 does the same pairing but loads the inputs here: the depth image becomes an
			// RvDepthBufferPano, the scan image is read whole, and the panorama is assembled by
			// readConcatenateImage from files starting with the prefix built below.
			for (int i_station=0; i_station < 195; i_station++)
			{	
				int iStation1 = i_station;
				int iStation2 = i_station;
				Path pathRoot = Paths.get("D:\\Acme\\MySurvey_VLX-Glycol\\DATA\\STRUCTURE\\PLAN\\");
				
				Path img3Dsphr_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d_C.jpg", iStation1, iStation1));
				Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\S%03d\\IMG\\S%03d DEPTH.png", iStation1, iStation1));
				// Only the file prefix is formatted here; readConcatenateImage receives it
				// together with the separator "_" and the extension ".jpg" as separate arguments.
				String img2Dsphr_bgn = String.format("PanosUHD\\%03dP\\IMG\\%05dP_", iStation2, iStation2);
				
				BufferedImage img3Ddepth;
				// A failed depth read returns from examples_and_tests entirely, so the remaining
				// stations of the loop are not processed.
				try {
					img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
				} catch (IOException e) {
					return;
				}
				// FORMAT_V1 selects the depth buffer format version; a null result is caught by
				// the check below.
				RvDepthBufferPano depthBufferImg3D = RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
				
				// IMREAD_UNCHANGED keeps the file's channels and bit depth instead of converting
				// to 8-bit BGR.
				Mat img3Dsphr_full = Imgcodecs.imread(img3Dsphr_path.toString(), Imgcodecs.IMREAD_UNCHANGED);
				Mat img2Dsphr_full = RvUtilOpenCV.readConcatenateImage(pathRoot, img2Dsphr_bgn, 8, "_", 4, ".jpg");

				// Unlike the later tests, an unreadable input here only logs and moves on to the
				// next station.
				if (depthBufferImg3D == null || img3Dsphr_full.empty() || img2Dsphr_full.empty())
				{ 
					Rvlog.logger.error("Cannot read images!");
				}
				else
				{
					TransformationMatrixImg1ToImg2 transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2d(img3Dsphr_full, img2Dsphr_full, depthBufferImg3D);
		            if (!transfer_matrix.isValid())
		            {
		                Rvlog.logger.info("Transfer from scan "+iStation1+" to "+iStation2);
		            }
				}
			}
		}
		else if (iTest==5)
		{
			// The files for survey HANGAR in OCLA
			for (int i_station=1; i_station < 19; i_station++)
			{	
				int iStation1 = i_station;
				int iStation2 = i_station;
				Path pathRoot = Paths.get("D:\\Acme\\OCLA_orgnl\\DATA\\STRUCTURE\\HANGAR\\");
				// %1$d refers to the first argument each time, so a single station number fills
				// both places; station 3 gives Stations\H_3\IMG\H_ 3_C.jpg.
				Path img3Dsphr_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\IMG\\H_ %1$d_C.jpg", iStation1));
				Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\IMG\\H_ %1$d DEPTH.png", iStation1));
				// The prefix is completed only after the panorama's locator is loaded, because the
				// image file names include its survey name.
				String img2Dsphr_bgn = String.format("PanosUHD\\H_%1$dP\\IMG\\", iStation2);
				Path img3DLoc_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", iStation1));
				Path img2DLoc_path = pathRoot.resolve(String.format("PanosUHD\\H_%1$dP\\H_%1$dP.loc", iStation2));
				
				// Each RvLocator is built from a .loc path and must be loaded before its matrices
				// or survey name are read; all three load arguments are passed as null.
				RvLocator loc3D = new RvLocator(img3DLoc_path);
				loc3D.load(null, null, null);
				RvLocator loc2D = new RvLocator(img2DLoc_path);
				loc2D.load(null, null, null);
				// Appending the survey name and a separator turns the directory prefix into the
				// full file-name prefix given to readConcatenateImage.
				img2Dsphr_bgn = img2Dsphr_bgn + loc2D.getSurveyName() + "_";
				
				BufferedImage img3Ddepth;
				try {
					img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
				} catch (IOException e) {
					Rvlog.logger.error("Cannot read depth image!");
					return;
				}
				RvDepthBufferPano depthBufferImg3D = RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
				
				Mat img3Dsphr_full = Imgcodecs.imread(img3Dsphr_path.toString(), Imgcodecs.IMREAD_UNCHANGED);
				Mat img2Dsphr_full = RvUtilOpenCV.readConcatenateImage(pathRoot, img2Dsphr_bgn, 28, "_", 14, ".jpg");

				// Here any unreadable input ends the whole method instead of skipping the station.
				if ( (depthBufferImg3D == null) || img3Dsphr_full.empty() || img2Dsphr_full.empty())
				{ 
					Rvlog.logger.error("Cannot read images!");
					return;
				}
				// The panorama is scaled down with the scan image's pixel count, rows times
				// columns, as the limit, so both images are matched at a similar resolution; a
				// 5000 by 10000 scan gives a limit of 50,000,000 pixels.
				img2Dsphr_full = RvUtilOpenCV.imageScaleDownWithCheck(img2Dsphr_full, 
																img3Dsphr_full.size(0) * img3Dsphr_full.size(1));
				
				int numTry = 5; //try 5 times to remove outliers from matched point pairs
				TransformationMatrixImg1ToImg2 transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2dMedian(img3Dsphr_full, img2Dsphr_full, depthBufferImg3D, numTry);
				// The two-argument isValid takes thresholds that TransformationMatrixImg1ToImg2
				// interprets; both outcomes are logged here.
				if (!transfer_matrix.isValid(10, 0.9))
	            {
	                Rvlog.logger.info("Transfer from scan "+iStation1+" to UHD "+iStation2+" failed!!!");
	            }
	            else
	            {
	            	Rvlog.logger.info("Transfer from scan "+iStation1+" to UHD "+iStation2+"\n"+transfer_matrix.descriptionString());
	            	
	            	// Calculate difference from Loc file
					Mat4d mat3To2Estimated = transfer_matrix.getTuplesMat4d(); // This transormation was calculated using image readings and CV algorithms 
					// The panorama's pose in data coordinates is the scan's depth-to-data matrix
					// times the inverse of the estimated scan-to-panorama matrix: back from
					// panorama to scan, then from scan to data.
					Mat4d mat2EstimatedLoc = RvMatrixTransformation.prod(loc3D.matDepthToData(), RvMatrixTransformation.invert(mat3To2Estimated));
	            	Rvlog.logger.info("Virtual Station for UHD was estimated to be at: \n" + RvTransformations.getMotorToReal(mat2EstimatedLoc).toString());
	            }
			}
		}
		else if (iTest==6)
		{
			// Test 6 pairs consecutive scan stations, 1 with 2 up to 17 with 18, and compares each
			// image-based estimate with the transform implied by their two .loc files.
			for (int i_station=1; i_station < 18; i_station++)
			{	
				int iStation1 = i_station;
				int iStation2 = i_station+1;
				Path pathRoot = Paths.get("D:\\Acme\\OCLA\\MySurvey_Project_OCLA\\DATA\\STRUCTURE\\HANGAR\\");
				Path img3Dsphr_path = pathRoot.resolve(String.format("Stations\\H_%d\\IMG\\H_ %d_C.jpg", iStation1, iStation1));
				Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\H_%d\\IMG\\H_ %d DEPTH.png", iStation1, iStation1));			
				Path img2Dsphr_path = pathRoot.resolve(String.format("Stations\\H_%d\\IMG\\H_ %d_C.jpg", iStation2, iStation2));
				Path img3DLoc_path = pathRoot.resolve(String.format("Stations\\H_%d\\H_%d.loc", iStation1, iStation1));
				Path img2DLoc_path = pathRoot.resolve(String.format("Stations\\H_%d\\H_%d.loc", iStation2, iStation2));
				
				RvLocator loc3D = new RvLocator(img3DLoc_path);
				loc3D.load(null, null, null);
				RvLocator loc2D = new RvLocator(img2DLoc_path);
				loc2D.load(null, null, null);
				
				// The reference takes points from the first scan's depth frame into data
				// coordinates and then into the second scan's depth frame, so it is directly
				// comparable with the estimated scan-to-scan matrix logged below.
				Mat4d mat3To2 = RvMatrixTransformation.prod(loc2D.matDataToDepth(), loc3D.matDepthToData());
				
				BufferedImage img3Ddepth;
				try {
					img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
				} catch (IOException e) {
					Rvlog.logger.error("Cannot read depth image!");
					return;
				}
				RvDepthBufferPano depthBufferImg3D = RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
				
		        Mat img3Dsphr_full = Imgcodecs.imread(img3Dsphr_path.toString(), Imgcodecs.IMREAD_UNCHANGED);
		        // Both inputs are scan images read in one piece, and no scaling step is applied
		        // here, unlike Test 5.
		        Mat img2Dsphr_full = Imgcodecs.imread(img2Dsphr_path.toString(), Imgcodecs.IMREAD_UNCHANGED);

				if (depthBufferImg3D == null || img3Dsphr_full.empty() || img2Dsphr_full.empty())
				{ 
					Rvlog.logger.error("Cannot read images!");
					return;
				}
				
				int numTry = 5; //try 5 times to remove outliers from matched point pairs
				TransformationMatrixImg1ToImg2 transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2dMedian(img3Dsphr_full, img2Dsphr_full, depthBufferImg3D, numTry);
	            if (!transfer_matrix.isValid(10, 0.9))
	            {
	                Rvlog.logger.info("Transfer from scan "+iStation1+" to UHD "+iStation2+" failed to find a valid transformation matrix");
	            }
	            else
	            {
	            	Rvlog.logger.info("Transfer from scan "+iStation1+" to UHD "+iStation2+"\n"+transfer_matrix.descriptionString());
	            	Rvlog.logger.info("Loc files say: \n" + mat3To2.toString());
	            }
			}
		}
		else if (iTest==7)
		{
			// This code extracts KeyPoints/Descriptors from all the UHD image or all the SCAN images. 
			// Then for every image pair (UHD, SCAN) it uses keypoints matching to find the common parts of the two pictures and the transorm between them.
			
			Path pathRoot = Paths.get("D:\\Acme\\OCLA_orgnl\\DATA\\STRUCTURE\\HANGAR\\");
			
			// Prepare the keypoint/descriptor extractor
			RvUtilOpenCV.FeatureDescriptor descriptor_type = RvUtilOpenCV.FeatureDescriptor.SIFT;
			// Test 7 extracts features from all 18 panoramas and all 18 scans into cache files,
			// then matches every pair from those caches; the detector and matcher come from the
			// same descriptor type and are reused throughout.
			Feature2D detector = RvUtilOpenCV.initiateDetector(descriptor_type);
			DescriptorMatcher matcher = RvUtilOpenCV.initiateMatcher(descriptor_type);
			
			// --------------------------------
			// Read all the UHD images, do feature extraction, and save them to files
			Mat img2Dsphr = new Mat();
			// desc_img2D and kpts_img2D are output buffers that detectAndCompute overwrites on
			// each station, so each result is saved before the next iteration.
			Mat desc_img2D = new Mat();
			MatOfKeyPoint kpts_img2D = new MatOfKeyPoint();
			// 50 * 1024 * 1024 = 52,428,800 pixels is the limit passed to the panorama reader and
			// to the scan scaling below, so both image kinds are limited the same way.
			int maxPixelCnt = 50 * 1024 * 1024; // limit on the number of image pixels
			for (int iStation=1; iStation < 19; iStation++)
			{
				// Read
				String img2Dsphr_bgn = String.format("PanosUHD\\H_%1$dP\\IMG\\", iStation);
				Path img2DLoc_path = pathRoot.resolve(String.format("PanosUHD\\H_%1$dP\\H_%1$dP.loc", iStation));
				RvLocator loc2D = new RvLocator(img2DLoc_path);
				loc2D.load(null, null, null);
				img2Dsphr_bgn = img2Dsphr_bgn + loc2D.getSurveyName() + "_";
				// The panorama is assembled from its pieces and down-sampled while reading, with
				// maxPixelCnt as the pixel limit.
				img2Dsphr = RvUtilOpenCV.readConcatenateImageWithDownSample(pathRoot, img2Dsphr_bgn, 28, "_", 14, ".jpg", maxPixelCnt);
				if (img2Dsphr.empty())
				{ 
					Rvlog.logger.error("Cannot read UHD image: " + iStation);
					// break ends the extraction loop at the first unreadable panorama; the
					// matching phase still runs and reads whatever cache files exist.
					break;
				}
				// Compute
				detector.detectAndCompute(img2Dsphr, new Mat(), kpts_img2D, desc_img2D);
				// Save for later use
				RvUtilOpenCV.saveKPTS(pathRoot.resolve(String.format("tmpUHD_KeyPt%1$d.KPTS", iStation)).toString(), kpts_img2D);
				// Descriptors and the scaled image go to TIFF files that the matching phase reads
				// back with IMREAD_UNCHANGED, so keypoints, descriptors and image stay consistent
				// with each other.
				Imgcodecs.imwrite(pathRoot.resolve(String.format("tmpUHD_Dscrp%1$d.tiff", iStation)).toString(), desc_img2D);
				// The saved image is the scaled one the keypoints were detected on, so cached
				// keypoint coordinates refer to it rather than to the original file.
				Imgcodecs.imwrite(pathRoot.resolve(String.format("tmpUHD_Image%1$d.tiff", iStation)).toString(), img2Dsphr);
				Rvlog.logger.info("Finished UHD " + iStation);
			}
			// --------------------------------
			// Read all the scan(SCN) images, do feature extraction, and save them to files
			Mat img3Dsphr = new Mat();
			Mat desc_img3D = new Mat();
			MatOfKeyPoint kpts_img3D = new MatOfKeyPoint();
			for (int iStation=1; iStation < 19; iStation++)
			{
				// Read
				Path img3Dsphr_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\IMG\\H_ %1$d_C.jpg", iStation));
				Mat img3Dsphr_full = Imgcodecs.imread(img3Dsphr_path.toString(), Imgcodecs.IMREAD_UNCHANGED);
				if (img3Dsphr_full.empty())
				{ 
					Rvlog.logger.error("Cannot read scan image: " + iStation);
					break;
				}
				// Scan images get the same pixel limit as the panoramas.
				img3Dsphr = RvUtilOpenCV.imageScaleDownWithCheck(img3Dsphr_full, maxPixelCnt);
				// Compute
				detector.detectAndCompute(img3Dsphr, new Mat(), kpts_img3D, desc_img3D);
				// Save for later use
				RvUtilOpenCV.saveKPTS(pathRoot.resolve(String.format("tmpSCN_KeyPt%1$d.KPTS", iStation)).toString(), kpts_img3D);
				Imgcodecs.imwrite(pathRoot.resolve(String.format("tmpSCN_Dscrp%1$d.tiff", iStation)).toString(), desc_img3D);
				Imgcodecs.imwrite(pathRoot.resolve(String.format("tmpSCN_Image%1$d.tiff", iStation)).toString(), img3Dsphr);
			}
			// --------------------------------
			// Feature matching from the saved Feature files for every image pair
			for (int iScan2D=1; iScan2D < 19; iScan2D++)
			{
				// Matching phase: every panorama 1 to 18 is compared with every scan 1 to 18, 324
				// pairs, all from the cache files written above.
				Path img2DLoc_path = pathRoot.resolve(String.format("PanosUHD\\H_%1$dP\\H_%1$dP.loc", iScan2D));
				RvLocator loc2D = new RvLocator(img2DLoc_path);
				loc2D.load(null, null, null);
				// These reads replace the buffer objects used during extraction; the panorama's
				// cached data is loaded once per outer iteration and reused for all 18 scans.
				kpts_img2D = RvUtilOpenCV.loadKPTS(pathRoot.resolve(String.format("tmpUHD_KeyPt%1$d.KPTS", iScan2D)).toString());
				desc_img2D = Imgcodecs.imread(pathRoot.resolve(String.format("tmpUHD_Dscrp%1$d.tiff", iScan2D)).toString(), Imgcodecs.IMREAD_UNCHANGED);
				img2Dsphr  = Imgcodecs.imread(pathRoot.resolve(String.format("tmpUHD_Image%1$d.tiff", iScan2D)).toString(), Imgcodecs.IMREAD_UNCHANGED);
				// The panorama's .loc pose is logged first so each estimate below can be compared
				// with it.
				Rvlog.logger.info("Loc file for UHD " + iScan2D +" says (real;image->data): \n" + RvTransformations.getMotorToReal(loc2D.matImageToData()));
				
				for (int iScan3D=1; iScan3D < 19; iScan3D++)
				{	
					kpts_img3D = RvUtilOpenCV.loadKPTS(pathRoot.resolve(String.format("tmpSCN_KeyPt%1$d.KPTS", iScan3D)).toString());
					desc_img3D = Imgcodecs.imread(pathRoot.resolve(String.format("tmpSCN_Dscrp%1$d.tiff", iScan3D)).toString(), Imgcodecs.IMREAD_UNCHANGED);
					img3Dsphr  = Imgcodecs.imread(pathRoot.resolve(String.format("tmpSCN_Image%1$d.tiff", iScan3D)).toString(), Imgcodecs.IMREAD_UNCHANGED);
					Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\IMG\\H_ %1$d DEPTH.png", iScan3D));
					Path img3DLoc_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", iScan3D));
					RvLocator loc3D = new RvLocator(img3DLoc_path);
					loc3D.load(null, null, null);
					BufferedImage img3Ddepth;
					try {
						img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
					} catch (IOException e) {
						Rvlog.logger.error("Cannot read depth image!");
						// A missing depth image leaves the inner loop, skipping the remaining
						// scans for this panorama and moving on to the next one.
						break;
					}
					RvDepthBufferPano depthBufferImg3D = RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
					
					int numTry = 7; //try 7 times to remove outliers from matched point pairs
					// The FromFeatures variant receives the cached keypoints and descriptors plus
					// the shared matcher, so no detection is repeated per pair.
					TransformationMatrixImg1ToImg2 transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2dMedianFromFeatures(img3Dsphr,  img2Dsphr, depthBufferImg3D, kpts_img3D, kpts_img2D, desc_img3D, desc_img2D, matcher, numTry);
		            if (!transfer_matrix.isValid(10, 0.9))
		            {
		                Rvlog.logger.info("Transfer to UHD " + iScan2D + " from scan " + iScan3D + " failed!!!\n");
		            }
		            else
		            {
		            	// Calculate difference from Loc file
						Mat4d mat3To2Estimated = transfer_matrix.getTuplesMat4d(); // This transormation was calculated using image readings and CV algorithms 
						Mat4d mat2EstimatedLoc = RvMatrixTransformation.prod(loc3D.matDepthToData(), RvMatrixTransformation.invert(mat3To2Estimated)); // NOTE: transformation is used "backwards" to get rotation relative to the the neglected side2 (image 2)
		            	// dstSt is the distance between panorama and scan according to their .loc
		            	// files, dstnc the distance between the .loc panorama pose and the
		            	// estimate, and angle the rotation between those two.
		            	double dstSt  = RvUtilOpenCV.getTransltnDifference(loc2D.matImageToData(), loc3D.matDepthToData());
		            	double dstnc  = RvUtilOpenCV.getTransltnDifference(loc2D.matImageToData(), mat2EstimatedLoc);
		            	double angle  = RvUtilOpenCV.getRotationDifference(loc2D.matImageToData(), mat2EstimatedLoc);
		                // The format uses explicit argument indices, so printed order differs from
		                // argument order: %4$ is dstSt in meters, %1$ the angle, %2$ dstnc in
		                // millimeters (0.0123 m prints as 12.3) and %3$ the panorama number.
		                Rvlog.logger.info("Estimated UHD " + iScan2D + " ->data using scan " + iScan3D + " from " +transfer_matrix.getInlierCnt() +" common matches\n"
		                                + RvTransformations.getMotorToReal(mat2EstimatedLoc).toString() +
		                                String.format(".loc implied distance: %4$4.1f meters; diff in estimate is %1$5.2f degrees and %2$5.1f millimeters from the UHD_%3$d.loc file.\n", angle, dstnc*1e3, iScan2D, dstSt));
		            }
				}
			}
		}
		else if (iTest==8 /*Nadir picture*/)
		{
			// This code extracts KeyPoints/Descriptors from all the UHD image or all the SCAN images. 
			// Then for every image pair (UHD, SCAN) it uses keypoints matching to find the common parts of the two pictures and the transorm between them.
			
			Path pathRoot = Paths.get("D:\\Acme\\OCLA_orgnl\\DATA\\STRUCTURE\\HANGAR\\");
			
			// Prepare the keypoint/descriptor extractor
			RvUtilOpenCV.FeatureDescriptor descriptor_type = RvUtilOpenCV.FeatureDescriptor.SIFT;
			// Test 8 repeats Test 7 with the single Z image of each panorama instead of assembled
			// pieces, a smaller pixel limit, and cache files prefixed tmpZ so they do not
			// overwrite Test 7's files.
			Feature2D detector = RvUtilOpenCV.initiateDetector(descriptor_type);
			DescriptorMatcher matcher = RvUtilOpenCV.initiateMatcher(descriptor_type);
			
			// --------------------------------
			// Read all the UHD images, do feature extraction, and save them to files
			Mat img2Dsphr = new Mat();
			Mat desc_img2D = new Mat();
			MatOfKeyPoint kpts_img2D = new MatOfKeyPoint();
			int maxPixelCnt = 6422528; // limit on the number of image pixels
			for (int iStation=1; iStation < 19; iStation++)
			{
				// Read
				String img2Dsphr_bgn = String.format("PanosUHD\\H_%1$dP\\IMG\\", iStation);
				Path img2DLoc_path = pathRoot.resolve(String.format("PanosUHD\\H_%1$dP\\H_%1$dP.loc", iStation));
				RvLocator loc2D = new RvLocator(img2DLoc_path);
				loc2D.load(null, null, null);
				img2Dsphr_bgn = img2Dsphr_bgn + loc2D.getSurveyName() + "_";
				// The image is read directly from the prefix plus "Z.jpg" rather than assembled
				// from pieces.
				img2Dsphr = Imgcodecs.imread(pathRoot.resolve(img2Dsphr_bgn+"Z.jpg").toString(), Imgcodecs.IMREAD_UNCHANGED);
				// Scaling runs before the empty check below, so that check tests the scaled
				// result.
				img2Dsphr = RvUtilOpenCV.imageScaleDownWithCheck(img2Dsphr, maxPixelCnt);
				if (img2Dsphr.empty())
				{ 
					Rvlog.logger.error("Cannot read UHD image: " + iStation);
					break;
				}
				// Compute
				detector.detectAndCompute(img2Dsphr, new Mat(), kpts_img2D, desc_img2D);
				// Save for later use
				RvUtilOpenCV.saveKPTS(pathRoot.resolve(String.format("tmpZUHD_KeyPt%1$d.KPTS", iStation)).toString(), kpts_img2D);
				Imgcodecs.imwrite(pathRoot.resolve(String.format("tmpZUHD_Dscrp%1$d.tiff", iStation)).toString(), desc_img2D);
				Imgcodecs.imwrite(pathRoot.resolve(String.format("tmpZUHD_Image%1$d.tiff", iStation)).toString(), img2Dsphr);
				Rvlog.logger.info("Finished UHD " + iStation);
			}
			// --------------------------------
			// Read all the scan(SCN) images, do feature extraction, and save them to files
			Mat img3Dsphr = new Mat();
			Mat desc_img3D = new Mat();
			MatOfKeyPoint kpts_img3D = new MatOfKeyPoint();
			for (int iStation=1; iStation < 19; iStation++)
			{
				// Read
				Path img3Dsphr_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\IMG\\H_ %1$d_C.jpg", iStation));
				Mat img3Dsphr_full = Imgcodecs.imread(img3Dsphr_path.toString(), Imgcodecs.IMREAD_UNCHANGED);
				if (img3Dsphr_full.empty())
				{ 
					Rvlog.logger.error("Cannot read scan image: " + iStation);
					break;
				}
				img3Dsphr = RvUtilOpenCV.imageScaleDownWithCheck(img3Dsphr_full, maxPixelCnt);
				// Compute
				detector.detectAndCompute(img3Dsphr, new Mat(), kpts_img3D, desc_img3D);
				// Save for later use
				RvUtilOpenCV.saveKPTS(pathRoot.resolve(String.format("tmpZSCN_KeyPt%1$d.KPTS", iStation)).toString(), kpts_img3D);
				Imgcodecs.imwrite(pathRoot.resolve(String.format("tmpZSCN_Dscrp%1$d.tiff", iStation)).toString(), desc_img3D);
				Imgcodecs.imwrite(pathRoot.resolve(String.format("tmpZSCN_Image%1$d.tiff", iStation)).toString(), img3Dsphr);
			}
			// --------------------------------
			// Feature matching from the saved Feature files for every image pair
			for (int iScan2D=1; iScan2D < 19; iScan2D++)
			{
				Path img2DLoc_path = pathRoot.resolve(String.format("PanosUHD\\H_%1$dP\\H_%1$dP.loc", iScan2D));
				RvLocator loc2D = new RvLocator(img2DLoc_path);
				loc2D.load(null, null, null);
				// Reads the tmpZ caches written by the two loops above in this same run.
				kpts_img2D = RvUtilOpenCV.loadKPTS(pathRoot.resolve(String.format("tmpZUHD_KeyPt%1$d.KPTS", iScan2D)).toString());
				desc_img2D = Imgcodecs.imread(pathRoot.resolve(String.format("tmpZUHD_Dscrp%1$d.tiff", iScan2D)).toString(), Imgcodecs.IMREAD_UNCHANGED);
				img2Dsphr  = Imgcodecs.imread(pathRoot.resolve(String.format("tmpZUHD_Image%1$d.tiff", iScan2D)).toString(), Imgcodecs.IMREAD_UNCHANGED);
				Rvlog.logger.info("Loc file for UHD " + iScan2D +" says (real;image->data): \n" + RvTransformations.getMotorToReal(loc2D.matImageToData()));
				
				for (int iScan3D=1; iScan3D < 19; iScan3D++)
				{	
					kpts_img3D = RvUtilOpenCV.loadKPTS(pathRoot.resolve(String.format("tmpZSCN_KeyPt%1$d.KPTS", iScan3D)).toString());
					desc_img3D = Imgcodecs.imread(pathRoot.resolve(String.format("tmpZSCN_Dscrp%1$d.tiff", iScan3D)).toString(), Imgcodecs.IMREAD_UNCHANGED);
					img3Dsphr  = Imgcodecs.imread(pathRoot.resolve(String.format("tmpZSCN_Image%1$d.tiff", iScan3D)).toString(), Imgcodecs.IMREAD_UNCHANGED);
					Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\IMG\\H_ %1$d DEPTH.png", iScan3D));
					Path img3DLoc_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", iScan3D));
					RvLocator loc3D = new RvLocator(img3DLoc_path);
					loc3D.load(null, null, null);
					BufferedImage img3Ddepth;
					try {
						img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
					} catch (IOException e) {
						Rvlog.logger.error("Cannot read depth image!");
						// As in Test 7, a missing depth image moves straight on to the next
						// panorama.
						break;
					}
					RvDepthBufferPano depthBufferImg3D = RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
					
					int numTry = 7; //try 7 times to remove outliers from matched point pairs
					TransformationMatrixImg1ToImg2 transfer_matrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2dMedianFromFeatures(img3Dsphr,  img2Dsphr, depthBufferImg3D, kpts_img3D, kpts_img2D, desc_img3D, desc_img2D, matcher, numTry);
		            if (!transfer_matrix.isValid(10, 0.9))
		            {
		                Rvlog.logger.info("Transfer to UHD " + iScan2D + " from scan " + iScan3D + " failed!!!\n");
		            }
		            else
		            {
		            	// Calculate difference from Loc file
						Mat4d mat3To2Estimated = transfer_matrix.getTuplesMat4d(); // This transormation was calculated using image readings and CV algorithms 
						Mat4d mat2EstimatedLoc = RvMatrixTransformation.prod(loc3D.matDepthToData(), RvMatrixTransformation.invert(mat3To2Estimated)); // NOTE: transformation is used "backwards" to get rotation relative to the the neglected side2 (image 2)
		            	double dstSt  = RvUtilOpenCV.getTransltnDifference(loc2D.matImageToData(), loc3D.matDepthToData());
		            	double dstnc  = RvUtilOpenCV.getTransltnDifference(loc2D.matImageToData(), mat2EstimatedLoc);
		            	double angle  = RvUtilOpenCV.getRotationDifference(loc2D.matImageToData(), mat2EstimatedLoc);
		                Rvlog.logger.info("Estimated UHD " + iScan2D + " ->data using scan " + iScan3D + " from " +transfer_matrix.getInlierCnt() +" common matches\n"
		                                + RvTransformations.getMotorToReal(mat2EstimatedLoc).toString() +
		                                String.format(".loc implied distance: %4$4.1f meters; diff in estimate is %1$5.2f degrees and %2$5.1f millimeters from the UHD_%3$d.loc file.\n", angle, dstnc*1e3, iScan2D, dstSt));
		            }
				}
			}
		}
		else if (iTest==9 /*Image from pin-hole camera*/)
		{
			// This code extracts KeyPoints/Descriptors from a pin-hole camera image and matches them
			// against the saved features of every scan to locate the image.
			
			Path pathRoot = Paths.get("D:\\Acme\\OCLA_orgnl\\DATA\\STRUCTURE\\HANGAR\\");
			String imgStr = "Stations\\H_%1$d\\IMG\\H_ %1$d_C.jpg";				
			// Prepare the keypoint/descriptor extractor
			RvUtilOpenCV.FeatureDescriptor descriptor_type = RvUtilOpenCV.FeatureDescriptor.SIFT;
			// Test 9 matches one pin-hole image against the cached scan features written by Test 7
			// and logs the estimated image pose for every scan that yields a valid transform, so
			// Test 7 has to have run first.
			Feature2D detector = RvUtilOpenCV.initiateDetector(descriptor_type);
			DescriptorMatcher matcher = RvUtilOpenCV.initiateMatcher(descriptor_type);
			
			// --------------------------------
			// Read the pin-hole image and do feature extraction
			Mat img2Dpnhl = new Mat();
			Mat desc_img2D = new Mat();
			MatOfKeyPoint kpts_img2D = new MatOfKeyPoint();
			// Read
			img2Dpnhl = Imgcodecs.imread(pathRoot.resolve("pin_hole_image_01_000_10_30_8.jpg").toString(), Imgcodecs.IMREAD_UNCHANGED);
			// focalLength is passed unchanged to the pin-hole matching call and read back with
			// getFocalLength for the log.
			float focalLength = 819.2f;
			if (img2Dpnhl.empty())
			{ 
				Rvlog.logger.error("Cannot read UHD image in iTest==9! ");
				return;
			}
			// Compute
			detector.detectAndCompute(img2Dpnhl, new Mat(), kpts_img2D, desc_img2D);
			
			// --------------------------------
			// Load the saved features of all the scan(SCN) images and match them to the pin-hole image
			Mat img3Dsphr = new Mat();
			Mat desc_img3D = new Mat();
			MatOfKeyPoint kpts_img3D = new MatOfKeyPoint();
			// tmpHdr selects Test 7's cache names; with "tmp" and scan 3 the keypoint file is
			// tmpSCN_KeyPt3.KPTS.
			String tmpHdr = "tmp";
			for (int iScan3D=1; iScan3D < 19; iScan3D++)
			{	
				// Read
				kpts_img3D = RvUtilOpenCV.loadKPTS(pathRoot.resolve(String.format("%1$sSCN_KeyPt%2$d.KPTS", tmpHdr, iScan3D)).toString());
				desc_img3D = Imgcodecs.imread(pathRoot.resolve(String.format("%1$sSCN_Dscrp%2$d.tiff", tmpHdr, iScan3D)).toString(), Imgcodecs.IMREAD_UNCHANGED);
				img3Dsphr  = Imgcodecs.imread(pathRoot.resolve(String.format("%1$sSCN_Image%2$d.tiff", tmpHdr, iScan3D)).toString(), Imgcodecs.IMREAD_UNCHANGED);
				Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\IMG\\H_ %1$d DEPTH.png", iScan3D));
				Path img3DLoc_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", iScan3D));
				RvLocator loc3D = new RvLocator(img3DLoc_path);
				loc3D.load(null, null, null);
				BufferedImage img3Ddepth;
				try {
					img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
				} catch (IOException e) {
					Rvlog.logger.error("Cannot read depth image!");
					// A missing depth image returns from the whole method, ending the loop over
					// scans.
					return;
				}
				RvDepthBufferPano depthBufferImg3D = RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
				
				// Compute
				int neighborhoodHalfSize = 12;
				int matchStartIndex = 20;
				// Only the image sizes are passed, not their pixels; the depth buffer, both
				// keypoint sets and descriptor sets, the focal length, the matcher and the two
				// integer settings above drive the estimate.
				TransformationMatrixImg1ToImg2 transferMtrx = RvUtilOpenCV.getPointListsFromKeypointMatchesOnPinHoleImag(depthBufferImg3D, img3Dsphr.size(), img2Dpnhl.size(), kpts_img3D, kpts_img2D, desc_img3D, desc_img2D, focalLength, matcher, neighborhoodHalfSize, matchStartIndex);
				// The second isValid argument is -1 here, where the panorama tests use 0.9.
				if (!transferMtrx.isValid(10, -1))
				{
					Rvlog.logger.info("Transfer to image in iTest==9 from scan " + iScan3D + " failed!!!\n");
				}
				else
				{
					Mat4d mat3To2Estimated = transferMtrx.getTuplesMat4d(); // This transormation was calculated using image readings and CV algorithms 
					Mat4d mat2EstimatedLoc = RvMatrixTransformation.prod(loc3D.matDepthToData(), RvMatrixTransformation.invert(mat3To2Estimated)); // NOTE: transformation is used "backwards" to get rotation relative to the the neglected side2 (image 2)

					Rvlog.logger.info("Estimated image location->data using scan "+ iScan3D + " from "+transferMtrx.getInlierCnt() +" common matches and with focal length "+ transferMtrx.getFocalLength() + "\n"
					                 + RvTransformations.getMotorToReal(mat2EstimatedLoc).toString());
				}
				
			}
			
		}
		else if (iTest==10 /*Test robustness of a camera pose estimation method*/)
		{
			// Test 10 builds seven 3D-to-2D correspondences and converts them to the float point
			// Mat types that OpenCV's pose functions take.
			List<Point3> pts3D = new ArrayList<Point3>();
			List<Point>  pts2D = new ArrayList<Point>();
			// 7 point correspondences
			pts3D.add(new Point3(1, 0, 0));  pts2D.add(new Point(8, 0));
			pts3D.add(new Point3(0, 1, 0));  pts2D.add(new Point(0, 8));
			pts3D.add(new Point3(0, 0, 1));  pts2D.add(new Point(4, 4));
			pts3D.add(new Point3(1, 0, 1));  pts2D.add(new Point(6, 2));
			pts3D.add(new Point3(0, 1, 1));  pts2D.add(new Point(2, 6));
			pts3D.add(new Point3(1, 1, 0));  pts2D.add(new Point(4, 5));
			pts3D.add(new Point3(1, 1, 1));  pts2D.add(new Point(5, 4));
			MatOfPoint3f matPts3D = new MatOfPoint3f();
			matPts3D.fromList(pts3D);
			MatOfPoint2f matPts2D = new MatOfPoint2f();
			matPts2D.fromList(pts2D);
			// new double[4] is zero-filled, so this holds four zero distortion coefficients.
			MatOfDouble distCoeffs = new MatOfDouble(new double[4]);
		}
		else if (iTest==11 /*Pickup from list a scan and image scaling to use for next evaluation*/)
		{
			// Test 11 first picks the best scan among stations 2 to 18 for one pin-hole image,
			// then refines that choice over image scalings, timing each stage with
			// System.nanoTime.
			Path pathRoot = Paths.get("D:\\Acme\\OCLA_orgnl\\DATA\\STRUCTURE\\HANGAR\\");
			String imgStr = "Stations\\H_%1$d\\IMG\\H_ %1$d_C.jpg";				
			
			float focalLength = 819.2f;
			
			// Prepare the keypoint/descriptor extractor
			RvUtilOpenCV.FeatureDescriptor descriptorType = RvUtilOpenCV.FeatureDescriptor.SIFT;
			Feature2D detector = RvUtilOpenCV.initiateDetector(descriptorType);
			DescriptorMatcher matcher = RvUtilOpenCV.initiateMatcher(descriptorType);
			
			// --------------------------------
			// Read the pin-hole image
			Mat img2Dpnhl = new Mat();
			// timeA0 is taken before the image is read, so the first interval includes reading the
			// image as well as the scan search.
			long timeA0 = System.nanoTime();

			// Read
			img2Dpnhl = Imgcodecs.imread(pathRoot.resolve("pin_hole_image_01_135_15_20_8.jpg").toString(), Imgcodecs.IMREAD_UNCHANGED);
			if (img2Dpnhl.empty())
			{ 
				Rvlog.logger.error("Cannot read UHD image in iTest==11! ");
				return;
			}
			
			// Compute
			int[] scanStations = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
			// pickTransferMatrixAmongScans receives the root, the path pattern imgStr, the station
			// list, the detector, the matcher, the image and the focal length.
			TransformationMatrixImg1ToImg2 transferMtrxBest =  RvUtilOpenCV.pickTransferMatrixAmongScans(pathRoot, imgStr, scanStations, detector, matcher, img2Dpnhl, focalLength);
			
			long timeA1 = System.nanoTime();
			// Nanoseconds are divided by 1e9 to log seconds; 2,500,000,000 ns prints as 2.5.
			Rvlog.logger.info("Finding a scan station to work with required "+ (timeA1-timeA0)/1e9f +" seconds ");
			
			// A station ID above -1 is taken to mean a scan was chosen; only then are the scaling
			// search and the pose log run.
			int scanStation = transferMtrxBest.getStationID();
			if (scanStation > -1)
			{
				// The scaling search starts from the best scan's transform and its station number,
				// and its result replaces transferMtrxBest.
				transferMtrxBest =  RvUtilOpenCV.pickTransferMatrixAmongScalings(pathRoot, detector, matcher, img2Dpnhl, focalLength, transferMtrxBest, imgStr, scanStation);
				Path img3DLoc_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", scanStation));
				RvLocator loc3D = new RvLocator(img3DLoc_path);
				loc3D.load(null, null, null);
				Mat4d mat3To2Estimated = transferMtrxBest.getTuplesMat4d(); // This transormation was calculated using image readings and CV algorithms 
				Mat4d mat2EstimatedLoc = RvMatrixTransformation.prod(loc3D.matDepthToData(), RvMatrixTransformation.invert(mat3To2Estimated)); // NOTE: transformation is used "backwards" to get rotation relative to the the neglected side2 (image 2)

				Rvlog.logger.info("Estimated image location->data using scan "+ transferMtrxBest.getStationID() + " from "+transferMtrxBest.getInlierCnt() +" common matches and with focal length "+ transferMtrxBest.getFocalLength() + "\n"
				                 + RvTransformations.getMotorToReal(mat2EstimatedLoc).toString());
			}
			else
			{
				Rvlog.logger.info("Fail: No appropriate scan station was identified for the image!!!\n");
			}
			// timeA2 is taken after both outcomes, so the second interval also covers the failure
			// branch.
			long timeA2 = System.nanoTime();
			Rvlog.logger.info("Finding a good image scaling required "+ (timeA2-timeA1)/1e9f +" seconds ");		}
		else if (iTest==12 /*driver program for several methods of localizating the image*/)
		{
			// Test 12 locates panorama 1 against scans 2 to 18 through cached ImageFeatures and
			// keeps the transform with the highest trustworthiness, logging the .loc comparison
			// for each valid one.
			Path pathRoot = Paths.get("D:\\Acme\\OCLA_orgnl\\DATA\\STRUCTURE\\HANGAR\\");
			String imgStr = "Stations\\H_%1$d\\IMG\\H_ %1$d_C.jpg";
			
			int iScan2D = 1;
			// isLargeResolution chooses between the assembled, down-sampled panorama and the
			// single Z image, and also selects separate cache prefixes so the two resolutions
			// never share cache files.
			boolean isLargeResolution = false;
			int maxPixelCnt;
			maxPixelCnt = 50 * 1024 * 1024; // limit on the number of image pixels
			Path img2DLoc_path = pathRoot.resolve(String.format("PanosUHD\\H_%1$dP\\H_%1$dP.loc", iScan2D));
			RvLocator loc2D = new RvLocator(img2DLoc_path);
			loc2D.load(null, null, null);
			Rvlog.logger.info("Loc file for UHD " + iScan2D +" says (real;image->data): \n" + RvTransformations.getMotorToReal(loc2D.matImageToData()));
			String header2D;
			String header3D;
			Mat img2dFull;
			if (isLargeResolution)
			{
				// For large number of pixels (images) read partial pieces of the image and build a concatenated version
				header2D = "tmp/tmpBigUHD_";     // names of files that cashe the KeyPoints and descriptors of the UHD image 
				header3D = "tmp/tmpBigScn_";    // names of files that cashe the KeyPoints and descriptors of the scan images 
				// The prefix is built from the directory and the survey name read from the
				// panorama's .loc file.
				String img2DsphrBgn = String.format("PanosUHD\\H_%1$dP\\IMG\\", iScan2D)+loc2D.getSurveyName() + "_";
				img2dFull = RvUtilOpenCV.readConcatenateImageWithDownSample(pathRoot, img2DsphrBgn, 28, "_", 14, ".jpg", maxPixelCnt);
			}
			else
			{
				// Read the image only once and reuse it for all the scans
				header2D = "tmp/tmpSmlUHD_";     // names of files that cashe the KeyPoints and descriptors of the UHD image 
				header3D = "tmp/tmpSmlScn_";    // names of files that cashe the KeyPoints and descriptors of the scan images 
				String img2Dfilename = String.format("PanosUHD\\H_%1$dP\\IMG\\", iScan2D) + loc2D.getSurveyName() + "_Z.jpg";
				// readImageFromDisk receives the root, the relative name and the station number.
				img2dFull = RvUtilOpenCV.readImageFromDisk(pathRoot, img2Dfilename, iScan2D);
			}
			
			// Prepare the keypoint/descriptor extractor
			RvUtilOpenCV.FeatureDescriptor descriptorType = RvUtilOpenCV.FeatureDescriptor.SIFT;
			Feature2D detector = RvUtilOpenCV.initiateDetector(descriptorType);
			DescriptorMatcher matcher = RvUtilOpenCV.initiateMatcher(descriptorType);
			
			// The panorama's ImageFeatures is built once from the header2D cache prefix, the
			// station number, the image, the pixel limit and the detector, and reused for every
			// scan.
			RvUtilOpenCV.ImageFeatures ftrs2D = new RvUtilOpenCV.ImageFeatures(pathRoot, header2D, iScan2D, img2dFull, maxPixelCnt, detector);
			
			int[] scanStations = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
			// The starting best holds an empty matrix and zeros; the loop replaces it whenever a
			// valid transform reports higher trustworthiness.
			TransformationMatrixImg1ToImg2 transferMtrxBest = new TransformationMatrixImg1ToImg2(new Mat(), 0, 0);
			for (int iScan3D: scanStations)
			{	
				// --------------------------------
				// Feature matching from the saved Feature files for every image pair (using only one UHD)
				Mat img3dFull = RvUtilOpenCV.readImageFromDisk(pathRoot, imgStr, iScan3D);
				// Scan features are limited to the panorama's pixel count from getPixelCnt,
				// keeping both sides of each match at comparable resolution.
				RvUtilOpenCV.ImageFeatures ftrs3D = new RvUtilOpenCV.ImageFeatures(pathRoot, header3D, iScan3D, img3dFull, ftrs2D.getPixelCnt(), detector);
				
				Path img3Ddpth_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\IMG\\H_ %1$d DEPTH.png", iScan3D));
				Path img3DLoc_path = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", iScan3D));
				RvLocator loc3D = new RvLocator(img3DLoc_path);
				loc3D.load(null, null, null);
				BufferedImage img3Ddepth;
				try {
					img3Ddepth = ImageIO.read(img3Ddpth_path.toFile());
				} catch (IOException e) {
					Rvlog.logger.error("Cannot read depth image!");
					// break stops the scan loop entirely, so the final log reports the best among
					// the scans processed so far.
					break;
				}
				RvDepthBufferPano depthBufferImg3D = RvDepthBufferPano.create(img3Ddepth, RvDepthBuffer.DepthBufferVersion.FORMAT_V1);
				
				int numTry = 7; //try 7 times to remove outliers from matched point pairs
				TransformationMatrixImg1ToImg2 transferMatrix = RvUtilOpenCV.getGlobalTransformImgSphrcl3dToImgSprcl2dMedianFromFeatures(ftrs3D._image,  ftrs2D._image, depthBufferImg3D, ftrs3D._kptsImg, ftrs2D._kptsImg, ftrs3D._descImg, ftrs2D._descImg, matcher, numTry);
	            if (!transferMatrix.isValid(10, 0.9))
	            {
	                Rvlog.logger.info("Transfer to UHD " + iScan2D + " from scan " + iScan3D + " failed!!!\n");
	            }
	            else
	            {
	            	// Strict less-than keeps the earlier scan on ties: trustworthiness 0.8 from
	            	// scan 4 is not replaced by 0.8 from scan 9.
	            	if (transferMtrxBest.getTrustworthiness() < transferMatrix.getTrustworthiness())
	            	{
	            		transferMtrxBest = transferMatrix;
	            		// transferMtrxBest now refers to the same object as transferMatrix, so the
	            		// station ID is stored on that object for the final log.
	            		transferMtrxBest.setStationID(iScan3D);
	            	}
	            	
	            	// Calculate difference from Loc file
					Mat4d mat3To2Estimated = transferMatrix.getTuplesMat4d(); // This transormation was calculated using image readings and CV algorithms 
					Mat4d mat2EstimatedLoc = RvMatrixTransformation.prod(loc3D.matDepthToData(), RvMatrixTransformation.invert(mat3To2Estimated)); // NOTE: transformation is used "backwards" to get rotation relative to the the neglected side2 (image 2)
	            	double dstSt  = RvUtilOpenCV.getTransltnDifference(loc2D.matImageToData(), loc3D.matDepthToData());
	            	double dstnc  = RvUtilOpenCV.getTransltnDifference(loc2D.matImageToData(), mat2EstimatedLoc);
	            	double angle  = RvUtilOpenCV.getRotationDifference(loc2D.matImageToData(), mat2EstimatedLoc);
	                Rvlog.logger.info("Estimated UHD " + iScan2D + " ->data using scan " + iScan3D + " from " +transferMatrix.getInlierCnt() +" common matches\n"
	                                + RvTransformations.getMotorToReal(mat2EstimatedLoc).toString() +
	                                String.format(".loc implied distance: %4$4.1f meters; diff in estimate is %1$5.2f degrees and %2$5.1f millimeters from the UHD_%3$d.loc file.\n", angle, dstnc*1e3, iScan2D, dstSt));
	            }
			}
            Rvlog.logger.info("Most 'trustworthy' transfer to UHD " + iScan2D + " was from scan " + transferMtrxBest.getStationID() + " !!!\n");
		}
		else if (iTest==13 /*Quaternion Experiments*/)
		{	
			double[] p = new double[] {1, 2, 3};
			double[] q = new double[] {0.5, 0.5, 0.5, 0.5};
			// With q = {0.5, 0.5, 0.5, 0.5}, a third of a turn about the diagonal, rotatePbyB maps
			// {1, 2, 3} to {3, 1, 2} and rotateBackPbyB maps it to {2, 3, 1}.
			rotatePbyB(p, q);
			rotateBackPbyB(p, q);
			
			double[] a = new double[] {1, -2, 3, 2};
			double[] b = new double[] {3, -2, -4, -2};
			// multQuatrnReglRegl gives a times b, here {15, -6, -3, 18}; the next two calls
			// conjugate b or a before multiplying.
			multQuatrnReglRegl(a, b);
			multQuatrnReglConj(a, b);
			multQuatrnConjRegl(a, b);
			
			double[] qA = new double[] {0.8, -0.4, 0.4, -0.2};
			// qA has squared norm 0.64 + 0.16 + 0.16 + 0.04 = 1, and its matrix starts with 0.64 +
			// 0.16 - 0.16 - 0.04 = 0.6.
			double[] rA = rotationMtrxFromQuaternion(qA);
			// The nine doubles are written row by row into a 3x3 float matrix.
			Mat rAM = new Mat(3, 3, CvType.CV_32FC1);
			rAM.put(0, 0, rA);
			// Converting back recovers qA: the trace is 0.6 + 0.6 + 0.36 = 1.56, so w =
			// sqrt(2.56)/2 = 0.8, and x = -0.4 because element (2,1) minus element (1,2) is -0.8 -
			// 0.48 < 0.
			double[] qA1 = quaternionFromRotationMtrx(rAM);
			
			double[][] u = orthogonalBasisFromUnitVector(new double[] {1, 0, 0});
			double[][] v = orthogonalBasisFromUnitVector(new double[] {0, 1, 0});
			double[][] w = orthogonalBasisFromUnitVector(new double[] {0, 0, 1});
			// For {0.6, 0.8, 0} the first vector is {1, 0, 0} minus 0.6 u = {0.64, -0.48, 0},
			// squared length 0.64, normalized to {0.8, -0.6, 0}; the second is the cross product
			// {0, 0, -1}.
			u = orthogonalBasisFromUnitVector(new double[] {0.6, 0.8, 0});
			u = orthogonalBasisFromUnitVector(new double[] {0, 0.8, 0.6});
			u = orthogonalBasisFromUnitVector(new double[] {0.6, 0, 0.8});
			u = orthogonalBasisFromUnitVector(new double[] {0.6, 0.64, 0.48});
			int iago = 1;
		}
		else if (iTest==14 /*Reading video"*/)
		{	
			// Test 14 steps through the video once per sample block found in the metadata text,
			// reading one frame per block and passing it to movementFromImages, which keeps frames
			// and estimates shifts between them.
			Mat frame = new Mat();
			String pathDirectory = "D:/Acme/OCLA_videos/GoPro/";
			VideoCapture camera = new VideoCapture(pathDirectory + "Video.MP4");
			// The finally at the end of this block releases the capture even when reading the
			// metadata file throws.
			try {
			String metaData=new String(Files.readAllBytes(Paths.get(pathDirectory+"VIDEO_track_metadata.txt")));
			// Each match runs from a sample header carrying its number and total, lazily through
			// the first AALP and the first following "bytes", to the next closing parenthesis, so
			// successive finds walk the samples in file order.
			String pattern = "Format='gpmd', Sample (\\d+) of (\\d+)[\\d\\D]+?AALP[\\d\\D]+?bytes[\\d\\D]+?\\)";
			Pattern patternSample = Pattern.compile(pattern);
			Matcher matcherSample = patternSample.matcher(metaData);
			
			movementFromImages moveEstmtr = new movementFromImages();
			
			double[] estimatedPosition = new double[3];
			double[] q_orientation0 = null;
			double[] datumCORI0 = null;
			double[] datumIORI0 = null;

			long executionTimeA0 = System.nanoTime();
			long executionTimeB0 = executionTimeA0;
			
			// Parameters for reading media 
	        int frameCntExpected  = (int) camera.get(Videoio.CAP_PROP_FRAME_COUNT);
	        int frameCnt = 0;
	        int missingFrameCnt = 0;
	        
			int acclCnt = 0;
			while(matcherSample.find())
			{
				String input = matcherSample.group();
				// Failed reads are retried, but missingFrameCnt is never reset, so the budget of
				// 99 times the expected frame count from the container is shared by the whole
				// video; with 9,200 frames that is 910,800 failed reads.
				while (!camera.read(frame) && missingFrameCnt < 99*frameCntExpected)
				{
					missingFrameCnt++;
				}
				// CAP_PROP_POS_MSEC is in milliseconds, so dividing by 1000 gives seconds, the
				// unit movementFromImages uses for its one-second keep rule.
				double frameTime = camera.get(Videoio.CAP_PROP_POS_MSEC)/1000.0;
				// The rest it done inside moveEstmtr.inferShiftFromNewImage
				
				List<imageMatch> matches;
				// Returns the matches of the new frame to kept frames that passed pose recovery; a
				// blurred frame also yields an empty list.
				matches = moveEstmtr.inferShiftFromNewImage(frame, frameCnt, frameTime);
				long executionTimeB1 = System.nanoTime();
				
				for (imageMatch match : matches)
				{
					double[] ds = new double[] {match._translation.get(0, 0)[0] , match._translation.get(1, 0)[0] , match._translation.get(2, 0)[0]};
				}
				executionTimeB0 = executionTimeB1;
				frameCnt++;
				// Stops once the frame count reaches the expected count, even if metadata samples
				// remain.
				if (frameCnt >= frameCntExpected)
					break;
				if (frameCnt % 15 != 0)
				{
				}
				else{
	        		continue;
	            }
			}
			// %1$5d pads the frame index to five characters with spaces, so frame 42 is named
			// tmpimage   42.png.
			moveEstmtr.writeSavedImagesToDisk("D:/Acme/OCLA_videos/temp2", "/tmpimage%1$5d.png");
			long executionTimeA1 = System.nanoTime();
            Rvlog.logger.info("Entire video executed in "+ (executionTimeA1-executionTimeA0)/1e9f +" seconds,    frameCnt: " + frameCnt);
			} finally { camera.release(); }
			
		}
		else if (iTest==15 /*Reading meshroom calculated camera positions and correlating with OCLA estimates*/)
		{	
			///////////////////////////////////////////////
			// Map from imageNumber to image pose info ////
			///////////////////////////////////////////////
			Map<Integer, ImagePoseInfo> imagePoseInfoMap = new TreeMap<Integer, ImagePoseInfo>();
			///////////////////////////////////////////////////////
			// Parse external camera location file into a map ////
			///////////////////////////////////////////////////////
			String cameraPoseFileName = "D:\\Acme\\OCLA_videos\\temp2\\MeshroomCache\\StructureFromMotion\\9408e621fd0a5d539385d3e93dd04d88b2529c44\\cameras.sfm";
			// Test 15 reads camera poses from an external structure-from-motion result, estimates
			// the same cameras against the scans, derives a scaled transform from the external
			// frame into the scan data frame, then checks it on every image.
			String cameraPoseFileString=new String(Files.readAllBytes(Paths.get(cameraPoseFileName)));
			// A match starts at a "poseId" line whose quoted number is group 1, skips four lines,
			// takes the last quoted number on each of nine lines as groups 2 to 10, skips two
			// lines and takes three more as groups 11 to 13, so the file layout must match line
			// for line.
			String patternPoseStr = "\"poseId\".+\"([0-9]+)\".+\\n.+\\n.+\\n.+\\n" + // sub string 1
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 2 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 3 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 4 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 5 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 6 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 7 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 8 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 9 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 10 
									".+\\n.+\\n"          + // skipped lines 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 11 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 12 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"   // sub string 13 
									;
			Pattern patternPose = Pattern.compile(patternPoseStr);
			Matcher matcherPose = patternPose.matcher(cameraPoseFileString);
			while (matcherPose.find())
			{
				int poseId = Integer.parseInt(matcherPose.group(1));	
				double[] rotation = new double[9];
				// Groups 2 to 10 fill the rotation in the order they appear, groups 11 to 13 the
				// translation.
				for (int i=0; i<9; i++)
					rotation[i] = Double.parseDouble(matcherPose.group(i+2));
				double[] translation = new double[3];
				for (int i=0; i<3; i++)
					translation[i] = Double.parseDouble(matcherPose.group(i+11));
				
				// Find the image number that corresponds to this poseId
				Pattern patternImageNumber = Pattern.compile("\"poseId\".+\"("+String.valueOf(poseId) + ")\"[\\d\\D]+?\"path\": \".*?([0-9]+)[^0-9]*?\".*");
				Matcher matcherImageNumber = patternImageNumber.matcher(cameraPoseFileString);
				// group(2) is read right after find, so every parsed poseId needs a path entry
				// after it in the file.
				matcherImageNumber.find();
				int imageNumber = Integer.parseInt(matcherImageNumber.group(2));
				
				// Put all the data in the map
				imagePoseInfoMap.put(imageNumber, new ImagePoseInfo(poseId, imageNumber, rotation, translation));
				int iA = 1;
			}
			
			////////////////////////////////////////////////////////
			// Calculate Locations in real space from OCLA scans ///
			////////////////////////////////////////////////////////
			List<Integer> shuffledKeys=new ArrayList<Integer>(imagePoseInfoMap.keySet());
			// Seed 0 makes the shuffled order the same on every run, so the same images are tried
			// first each time.
			Collections.shuffle(shuffledKeys, new Random(0));
			
			Path pathRoot = Paths.get("D:\\Acme\\OCLA_orgnl\\DATA\\STRUCTURE\\HANGAR\\");
			String imgStr = "Stations\\H_%1$d\\IMG\\H_ %1$d_C.jpg";

			boolean isLargeResolution = false;
			int maxPixelCnt = 50 * 1024 * 1024; // limit on the number of image pixels
			
			Path img2dPath = Paths.get("D:/Acme/OCLA_videos/temp/");
			String img2DNameFrmt = "tmpimage%1$5d.png";
			// Four fisheye distortion coefficients in the form OpenCV's fisheye functions take.
			MatOfFloat fisheyeDistCoeffs = new MatOfFloat(new float[] {0.054477718f,0.023057126f,-0.021910382f,0.0056422194f});

			Mat fisheyeCameraMatrix = new Mat(3, 3, CvType.CV_32FC1);
			// Filled row by row: focal lengths 847 on the diagonal, principal point 959.5, 719.5
			// in the last column, and 0, 0, 1 as the bottom row.
			fisheyeCameraMatrix.put(0,  0, new float[] {847f,0f,959.5f,0f,847f,719.5f,0f,0f,1f});
			RvUtilOpenCV.IntrinsicInfo intrinsicInfo = new RvUtilOpenCV.IntrinsicInfo(fisheyeCameraMatrix, fisheyeDistCoeffs, RvUtilOpenCV.CameraLensDescriptor.FISHEYE);
			
			String header2D;
			if (isLargeResolution)
			{
				header2D = "tmp/tmpBig_";     // names of files that cashe the KeyPoints and descriptors of the UHD image 
			}
			else
			{
				header2D = "tmp/tmpSml_";     // names of files that cashe the KeyPoints and descriptors of the UHD image 
			}
			int[] scanStations = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18};
			float[] divisors;
			// The divisors are handed to pickTransferMatrixAmongScans with the intrinsics; that
			// method decides how they are applied.
			divisors = new float[] {1f, 2f, 4f};
			
			
			// Prepare the keypoint/descriptor extractor
			RvUtilOpenCV.FeatureDescriptor descriptorType = RvUtilOpenCV.FeatureDescriptor.SIFT;
			Feature2D detector = RvUtilOpenCV.initiateDetector(descriptorType);
			DescriptorMatcher matcher = RvUtilOpenCV.initiateMatcher(descriptorType);
			
			List<TransformationMatrixImg1ToImg2> cameraToGlobalList = new ArrayList<TransformationMatrixImg1ToImg2>();
			List<TransformationMatrixImg1ToImg2> meshrmToGlobalList = new ArrayList<TransformationMatrixImg1ToImg2>();
			Set<Integer> medianAngleTrnsformIDs = null;
			// First pass: images are processed in shuffled order only until five accepted
			// estimates agree closely enough, when the break below ends the loop.
			for (int iImage : shuffledKeys)
			{
				Mat img2dFull = RvUtilOpenCV.readImageFromDisk(img2dPath, String.format(img2DNameFrmt, iImage), iImage);
				TransformationMatrixImg1ToImg2 image3dTo2dBest = RvUtilOpenCV.pickTransferMatrixAmongScans(pathRoot, imgStr, scanStations, detector, matcher, img2dFull, intrinsicInfo, divisors);

				// The chosen station's .loc file supplies the depth-to-data matrix for that scan.
				Path img3dLocPath = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", image3dTo2dBest.getStationID()));
				RvLocator loc3D = new RvLocator(img3dLocPath);
				loc3D.load(null, null, null);
				
		        ///////////////////////////////////////////////////////////////////////////////////////
				//////////////  Verify trustworthyness of the result //////////////////////////////////
				////////////////////////////////////////////////////////////////////////////////////
				if (image3dTo2dBest.isValid(5, -1))
				{
					Mat4d mat3To2Estimated = image3dTo2dBest.getTuplesMat4d(); // This transormation was calculated using image readings and CV algorithms 
					// Camera-to-data pose from the scans: scan depth-to-data times the inverse of
					// the scan-to-image estimate.
					Mat4d matImgToGlblStns = RvMatrixTransformation.prod(loc3D.matDepthToData(), RvMatrixTransformation.invert(mat3To2Estimated)); // NOTE: transformation is used "backwards" to get rotation relative to the the neglected side2 (image 2)

					// The parsed rotation and translation become a 4x4 matrix through
					// getTransformMat and TransformationMatrixImg1ToImg2.
					Mat4d matImgToGlbMshRm = (new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(iImage).getTransformMat())).getTuplesMat4d();
					// Both matrices describe the same camera, so the data pose times the inverse
					// of the external pose maps the external frame into the data frame as seen by
					// this image.
					Mat4d matGlobSfMToGlob = RvMatrixTransformation.prod(matImgToGlblStns, RvMatrixTransformation.invert(matImgToGlbMshRm));

					Rvlog.logger.info("Estimated image "+iImage+" ->data using scan "+ image3dTo2dBest.getStationID() + " from "+image3dTo2dBest.getInlierCnt() +" common matches\n"
					               + matGlobSfMToGlob.toString());

					///////////////////////////////////////////////////////////////////
					//////////////  Organize estimations by internal image index //////
					////////////////////////////////////////////////////////////////////
					TransformationMatrixImg1ToImg2 camearToGlobal = new TransformationMatrixImg1ToImg2(matImgToGlblStns);
					camearToGlobal.setStationID(iImage);
					camearToGlobal.setInlierCnt(image3dTo2dBest.getInlierCnt());
					TransformationMatrixImg1ToImg2 meshrmToGlobal = new TransformationMatrixImg1ToImg2(matGlobSfMToGlob);
					meshrmToGlobal.setStationID(iImage);
					meshrmToGlobal.setInlierCnt(image3dTo2dBest.getInlierCnt());
					cameraToGlobalList.add(camearToGlobal);
					meshrmToGlobalList.add(meshrmToGlobal);
				}
				else
				{
					Rvlog.logger.info("Transfer to image "+iImage+" from scans failed!!!\n");
				}
				// With at least five accepted images, the five median ones by angle are tested;
				// the group is taken only when their largest residual is below 0.600, otherwise
				// more images are processed and the test repeats on the longer list.
				if (meshrmToGlobalList.size() >= 5)
				{
					// For numerical stability we will choose matching matrices expressed in rotation (in order to have a similar mechanical frame)
					RvUtilOpenCV.MaxDifferenceInfo medianEntry = RvUtilOpenCV.getMedianTrasformationMatricesByAngle(meshrmToGlobalList, 5);
					Rvlog.logger.info("Greatest deviation among the \"median\" 5 "+medianEntry._maxResidual);
					if (medianEntry._maxResidual < 0.600) // Verify that the chosen 5 mast "clusterable" entries are indeed stable
					{
						medianAngleTrnsformIDs = medianEntry._medianMtrxIDs;
						break;
					}
				}
			}
			
			// Remove all but the "medianAngleTrnsformIDs" from the transform laists 
			if (medianAngleTrnsformIDs == null)
			{
				// Reached when every image was tried without a stable group of five; the method
				// returns before any global transform is built.
				Rvlog.logger.info("No stable group of 5 image transformations was found!!!\n");
				return;
			}
			List<TransformationMatrixImg1ToImg2> cameraToGlobalListMedianAngle = new ArrayList<TransformationMatrixImg1ToImg2>();
			List<TransformationMatrixImg1ToImg2> meshrmToGlobalListMedianAngle = new ArrayList<TransformationMatrixImg1ToImg2>();
			// Keeps only entries whose image number is in the median group; the two lists stay
			// aligned because entries were added in pairs.
			for (int i=0; i<meshrmToGlobalList.size(); i++)
			{
				if (medianAngleTrnsformIDs.contains(meshrmToGlobalList.get(i).getStationID()))
				{
					cameraToGlobalListMedianAngle.add(cameraToGlobalList.get(i));
					meshrmToGlobalListMedianAngle.add(meshrmToGlobalList.get(i));
				}
			}

			// Examine maximum distance of picture centers of the two global sfm maps
			int[] maxDistIndices = RvUtilOpenCV.getPairMaxDeviationDstnc(meshrmToGlobalListMedianAngle);
			
			int imageIndex0 = meshrmToGlobalListMedianAngle.get(maxDistIndices[0]).getStationID();
			int imageIndex1 = meshrmToGlobalListMedianAngle.get(maxDistIndices[1]).getStationID();
			TransformationMatrixImg1ToImg2 cmrToOCLAGlobal0 = cameraToGlobalListMedianAngle.get(maxDistIndices[0]);
			TransformationMatrixImg1ToImg2 cmrToOCLAGlobal1 = cameraToGlobalListMedianAngle.get(maxDistIndices[1]);
			TransformationMatrixImg1ToImg2 cmrToMeshroomGlobal0 = new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(imageIndex0).getTransformMat());
			TransformationMatrixImg1ToImg2 cmrToMeshroomGlobal1 = new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(imageIndex1).getTransformMat());
			
			// Calculate two transforms: 1-OCLA global <- camera <- meshroom global <-; ... and ... 2-<- camera <- OCLA global <- Meshroom global  
			double distMeshroom = RvUtilOpenCV.getTransltnDifference(cmrToMeshroomGlobal0, cmrToMeshroomGlobal1, -1);
			double distOCLA     = RvUtilOpenCV.getTransltnDifference(cmrToOCLAGlobal0, cmrToOCLAGlobal1, -1);	
			double scaling = distOCLA/distMeshroom;
			
			// Applied to a homogeneous point it multiplies the three coordinates by the scale and
			// leaves the final 1.
			Mat4d scalingMtrx = new Mat4d(new double[] {scaling, 0, 0, 0, 0, scaling, 0, 0, 0, 0, scaling, 0, 0, 0, 0, 1});
			Mat4d cmrToMeshroomGlobalM4d0 = cmrToMeshroomGlobal0.getTuplesMat4d();
			Mat4d cmrToMeshroomGlobalM4d1 = cmrToMeshroomGlobal1.getTuplesMat4d();
			// Each anchor gives a candidate external-to-data transform: its data pose times the
			// scale matrix times the inverse of its external pose.
			Mat4d matMsrmGlobToGlobM4d0 = RvMatrixTransformation.prod(cmrToOCLAGlobal0.getTuplesMat4d(), scalingMtrx, RvMatrixTransformation.invert(cmrToMeshroomGlobalM4d0));
			Mat4d matMsrmGlobToGlobM4d1 = RvMatrixTransformation.prod(cmrToOCLAGlobal1.getTuplesMat4d(), scalingMtrx, RvMatrixTransformation.invert(cmrToMeshroomGlobalM4d1));
			// The two candidates are combined by getAverageOfTransformationMatrices, and all three
			// are logged below.
			Mat4d matMsrmGlobToGlobM4d = TransformationMatrixImg1ToImg2.getAverageOfTransformationMatrices(matMsrmGlobToGlobM4d0, matMsrmGlobToGlobM4d1);

			TransformationMatrixImg1ToImg2 matMsrmGlobToGlob0 = new TransformationMatrixImg1ToImg2(matMsrmGlobToGlobM4d0);
			TransformationMatrixImg1ToImg2 matMsrmGlobToGlob1 = new TransformationMatrixImg1ToImg2(matMsrmGlobToGlobM4d1);
			TransformationMatrixImg1ToImg2 matMsrmGlobToGlob = new TransformationMatrixImg1ToImg2(matMsrmGlobToGlobM4d);
            Rvlog.logger.info("Transfer from Meshroom global to OCLA global (motor) via image " + imageIndex0 + " is " + matMsrmGlobToGlob0.descriptionString());
            Rvlog.logger.info("Transfer from Meshroom global to OCLA global (motor) via image " + imageIndex1 + " is " + matMsrmGlobToGlob1.descriptionString());
            Rvlog.logger.info("Transfer from Meshroom global to OCLA global (motor)  \"approximate average\"  is " + matMsrmGlobToGlob.descriptionString());

            
            ////////////////////////////////////////////////////////////////////////////////////
            /////  Determine if the two transformations are equivalent or not             //////
            //////////  based on quality of matches of all the images   ////////////////////////
            //////////////////////////////////////////////////////////////////////////////////
            
			for (int iImage : imagePoseInfoMap.keySet())
			{
				// Second pass: every image in ascending order is estimated again and compared with
				// the pose predicted by the averaged transform; failures log 999999 for both
				// differences.
				Mat img2dFull = RvUtilOpenCV.readImageFromDisk(img2dPath, String.format(img2DNameFrmt, iImage), iImage);
				TransformationMatrixImg1ToImg2 image3dTo2dBest = RvUtilOpenCV.pickTransferMatrixAmongScans(pathRoot, imgStr, scanStations, detector, matcher, img2dFull, intrinsicInfo, divisors);

				Path img3dLocPath = pathRoot.resolve(String.format("Stations\\H_%1$d\\H_%1$d.loc", image3dTo2dBest.getStationID()));
				RvLocator loc3D = new RvLocator(img3dLocPath);
				loc3D.load(null, null, null);
				
		        ///////////////////////////////////////////////////////////////////////////////////////
				//////////////  Verify trustworthyness of the result //////////////////////////////////
				////////////////////////////////////////////////////////////////////////////////////
				if (image3dTo2dBest.isValid(5, -1))
				{
					Mat4d mat3To2Estimated = image3dTo2dBest.getTuplesMat4d(); // This transormation was calculated using image readings and CV algorithms 
					Mat4d matImgToGlblStns = RvMatrixTransformation.prod(loc3D.matDepthToData(), RvMatrixTransformation.invert(mat3To2Estimated)); // NOTE: transformation is used "backwards" to get rotation relative to the the neglected side2 (image 2)

					Mat4d matImgToGlbMshRm = (new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(iImage).getTransformMat())).getTuplesMat4d();
					// Predicted data pose: averaged transform times the external pose times the
					// inverse scale matrix.
					Mat4d matImgToGlblStn2 = RvMatrixTransformation.prod(matMsrmGlobToGlobM4d, matImgToGlbMshRm, RvMatrixTransformation.invert(scalingMtrx));

					// Translation and rotation differences between the scan-based and predicted
					// poses, in the units of getTransltnDifference and getRotationDifference.
					double trnsltnDiff = RvUtilOpenCV.getTransltnDifference(matImgToGlblStns, matImgToGlblStn2);
					double rotatnlDiff = RvUtilOpenCV.getRotationDifference(matImgToGlblStns, matImgToGlblStn2);
					Rvlog.logger.info("Estimated diff for "+iImage+" ->data using scan "+ image3dTo2dBest.getStationID() + " from "+image3dTo2dBest.getInlierCnt() +" common matches: dist: "+
									   trnsltnDiff+"  angle: "+rotatnlDiff);
				}
				else
				{
					Rvlog.logger.info("Estimated diff for "+iImage+" ->data using scan "+ image3dTo2dBest.getStationID() + " from "+image3dTo2dBest.getInlierCnt() +" common matches: dist: "+
									   999999+"  angle: "+999999);
				}
			}
			int iAgo = 1;
		}
		else if (iTest==16 /*Test accuracy of global transformation*/)
		{	              
			///////////////////////////////////////////////
			// Map from imageNumber to image pose info ////
			///////////////////////////////////////////////
			Map<Integer, ImagePoseInfo> imagePoseInfoMap = new TreeMap<Integer, ImagePoseInfo>();
			///////////////////////////////////////////////////////
			// Parse external camera location file into a map ////
			///////////////////////////////////////////////////////
			String cameraPoseFileName = "D:\\Acme\\OCLA_videos\\temp2\\MeshroomCache\\StructureFromMotion\\9408e621fd0a5d539385d3e93dd04d88b2529c44\\cameras.sfm";
			// Test 16 parses the same camera file as Test 15 and maps each image pose through a
			// fixed external-to-data matrix, logging the resulting position.
			String cameraPoseFileString=new String(Files.readAllBytes(Paths.get(cameraPoseFileName)));
			String patternPoseStr = "\"poseId\".+\"([0-9]+)\".+\\n.+\\n.+\\n.+\\n" + // sub string 1
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 2 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 3 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 4 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 5 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 6 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 7 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 8 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 9 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 10 
									".+\\n.+\\n"          + // skipped lines 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 11 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"  + // sub string 12 
									"(?:.+\"([-0-9\\.]+)\".*\\n)"   // sub string 13 
									;
			Pattern patternPose = Pattern.compile(patternPoseStr);
			Matcher matcherPose = patternPose.matcher(cameraPoseFileString);
			while (matcherPose.find())
			{
				int poseId = Integer.parseInt(matcherPose.group(1));	
				double[] rotation = new double[9];
				for (int i=0; i<9; i++)
					rotation[i] = Double.parseDouble(matcherPose.group(i+2));
				double[] translation = new double[3];
				for (int i=0; i<3; i++)
					translation[i] = Double.parseDouble(matcherPose.group(i+11));
				
				// Find the image number that corresponds to this poseId
				Pattern patternImageNumber = Pattern.compile("\"poseId\".+\"("+String.valueOf(poseId) + ")\"[\\d\\D]+?\"path\": \".*?([0-9]+)[^0-9]*?\".*");
				Matcher matcherImageNumber = patternImageNumber.matcher(cameraPoseFileString);
				matcherImageNumber.find();
				int imageNumber = Integer.parseInt(matcherImageNumber.group(2));
				
				// Put all the data in the map
				imagePoseInfoMap.put(imageNumber, new ImagePoseInfo(poseId, imageNumber, rotation, translation));
				int iA = 1;
			}
			
			Mat matMsrmGlobToGlob = new Mat(4, 4, CvType.CV_64FC1);
			// Sixteen values written row by row into a 4x4 double matrix whose bottom row is 0, 0,
			// 0, 1.
			matMsrmGlobToGlob.put(0,  0, new double[] {8.840430672104791, 0.8015979309219474, 2.620202353729132, -25.28523327326485, 0.8149748801175893, -9.21911325012097, 0.070717125637988, 1.702063593465482, 2.616072545271508, 0.1631739079106439, -8.876416664357922, 5.09681675600677	, 0, 0, 0, 1});
			TransformationMatrixImg1ToImg2 msrmGlobToGlob = new TransformationMatrixImg1ToImg2(matMsrmGlobToGlob);
			for (int iImage : imagePoseInfoMap.keySet())
			{
				
				{
					Mat4d matImgToGlbMshRm = (new TransformationMatrixImg1ToImg2(imagePoseInfoMap.get(iImage).getTransformMat())).getTuplesMat4d();
					Mat4d matImgToGlblStn2 = RvMatrixTransformation.prod(msrmGlobToGlob.getTuplesMat4d(), matImgToGlbMshRm);
					// The location is the translation part of the mapped pose.
					double[] location = (new TransformationMatrixImg1ToImg2(matImgToGlblStn2)).getTranslation();
					Rvlog.logger.info("Image "+iImage+" is at "+location[0]+"  "+location[1]+"  "+location[2]);
				}
				
				int iA = 1;
			}
			int iAgo = 1;
		}
		else if (iTest==17 /*Test if video's continuity fails for gyroscope also*/)
		{	
			// Test 17 runs every frame through movementFromImages without reading metadata, then
			// writes the kept frames to another directory.
			Mat frame = new Mat();
			String pathDirectory = "D:/Acme/OCLA_videos/GoPro/";
			VideoCapture camera = new VideoCapture(pathDirectory + "Video.MP4");
			try {
			
			movementFromImages moveEstmtr = new movementFromImages();

			long executionTimeA0 = System.nanoTime();
			long executionTimeB0 = executionTimeA0;
			
			// Parameters for reading media  
	        int frameCntExpected  = (int) camera.get(Videoio.CAP_PROP_FRAME_COUNT);
	        int frameCnt = 0;
	        int missingFrameCnt = 0;
	        
			// The loop ends only through the frame-count check below; frameCnt counts iterations,
			// not successful reads.
			while (true)
			{
				while (!camera.read(frame) && missingFrameCnt < 99*frameCntExpected)
				{
					missingFrameCnt++;
				}
				double frameTime = camera.get(Videoio.CAP_PROP_POS_MSEC)/1000.0;
				// The rest it done inside moveEstmtr.inferShiftFromNewImage
				
				List<imageMatch> matches;
				matches = moveEstmtr.inferShiftFromNewImage(frame, frameCnt, frameTime);
				
				frameCnt++;
				if (frameCnt >= frameCntExpected)
					break;
			}
			moveEstmtr.writeSavedImagesToDisk("D:/Acme/OCLA_videos/tempB2", "/tmpimage%1$5d.png");
			long executionTimeA1 = System.nanoTime();
            Rvlog.logger.info("Entire video executed in "+ (executionTimeA1-executionTimeA0)/1e9f +" seconds,    frameCnt: " + frameCnt);
			} finally { camera.release(); }
			
		}
		else if (iTest==18 /*Copy images from video as indexable jpeg*/)
		{
			// Test 18 copies the listed frame indices out of the video as JPEG files; order in the
			// list does not matter, since each index is checked with contains.
			Integer[] imagesOfInterest       = new Integer[]{   0,   26,   35,   48,   57,   64,   69,   75,   78,   81,   84,   89, 92,   95,  108,  122,  131,  142,  151,  161,  168,  174,  180,  186,  193,  200,  206,  211,  215,  219,  224,  230,  236,  241, 247,  253,  258,  262,  267,  272,  276,  280,  284,  292,  312,  324,  339,  347,  355,  363,  380,  395,  402,  416,  425,  433,  441,  451, 460,  465,  470,  475,  480,  485,  491,  495,  500,  505,  509,  513,  518,  522,  526,  534,  547,  557,  567,  580,  592,  603,  615,  625,  634,  643,  653,  664,  674,  683,  691,  699,  709,  716,  723,  731,  739,  747,  757,  767,  777,  789,  798,  805,  812,  819,  825,  831,  837,  844,  849,  854,  861,  869,  875,  881,  889,  895,  901,  909,  915,  920, 925,  931,  938,  944,  949,  955,  960,  964,  968,  973,  980,  987,  993,  999, 1003, 1007, 1012, 1021, 1028, 1035, 1041, 1048, 1056, 1068, 1075, 1081, 1085, 1089, 1093, 1098, 1103, 1107, 1111, 1117, 1123, 1127, 1132, 1137, 1142, 1149, 1158, 1168, 1173, 1178, 1183, 1189, 1195, 1199, 1203, 1207, 1212, 1216, 1219, 1222, 1225, 1228, 1231, 1260, 1286, 1302, 1328, 1354, 1369, 1388, 1394, 1402, 1413, 1422, 1429, 1439, 1449, 1462, 1488, 1514, 1522, 1531, 1541, 1550, 1572, 1578, 1584, 1590, 1597, 1606, 1613, 1620, 1630, 1636,  1646, 1652,  1657, 1678, 1694, 1719, 1734, 1753, 1771, 1786, 1800, 1813, 1823, 1833, 1840, 1866, 1881, 1902, 1913, 1934, 1945,  1954, 1964, 1976, 1983, 1999, 2005, 2012, 2018, 2025, 2031, 2037, 2041, 2046, 2050, 2056, 2063, 2069, 2075, 2081, 2088, 2096, 2103, 2111, 2116, 2122, 2129, 2134, 2143, 2150, 2156, 2162, 2167, 2171, 2179, 2186, 2191, 2196, 2203, 2207, 2211, 2215, 2219, 2223, 2227, 2231, 2236, 2241, 2245, 2248, 2251, 2254, 2257, 2260, 2264, 2268, 2272, 2276, 2279, 2282,  2285, 2289, 2292, 2295, 2298, 2301, 2304, 2307, 2310, 2313, 2316, 2319, 2322, 2325, 2328, 2331, 2334, 2337, 2340, 2345, 2383, 2390, 2395, 2401, 2410, 2418, 2427, 2436, 2443, 2449, 2461, 2468, 2475, 2484, 2492, 2498, 2503, 2508, 2512, 2517, 2520, 2524, 2529, 2533, 2536, 2539, 2542, 2546, 2550, 2554, 2557, 2561, 2565, 2569, 2574, 2578, 2582, 2585, 2589, 2593, 2597, 2602, 2606, 2611, 2617, 2631, 2640, 2645 
                                                      , 2671, 2679, 2685, 2691, 2698, 2708, 2715, 2721, 2727, 2732, 2739, 2746, 2752, 2758, 2764, 2769, 2774, 2781, 2789, 2797, 2804, 2811, 2818, 2827, 2837, 2848, 2861, 2874, 2885, 2898, 2913, 2927, 2941, 2954, 2968, 2979, 2993, 3006, 3022, 3029, 3055, 3067, 3076, 3083, 3090, 3106, 3120, 3132, 3142, 3153, 3164, 3172, 3179, 3187, 3195, 3203, 3210, 3214, 3217, 3220, 3223, 3226, 3229, 3232, 3236, 3240, 3244, 3247, 3250, 3253, 3256, 3259, 3262, 3265, 3268, 3271, 3274, 3277, 3280, 3284, 3288, 3291, 3294, 3298, 3302, 3306, 3310, 3315, 3320, 3325, 3330, 3334, 3339, 3345, 3349, 3353, 3357, 3361, 3366, 3372, 3378, 3383, 3390, 3395, 3399, 3404, 3409, 3413, 3418, 3423, 3429, 3436, 3441, 3445, 3450, 3454, 3459, 3464, 3469, 3472, 3476, 3481, 3485, 3490, 3494, 3499, 3503, 3508, 3513, 3517, 3522, 3525, 3528, 3531, 3535, 3539, 3543, 3546, 3550, 3554, 3559, 3563, 3566, 3569, 3572, 3575, 3578, 3581, 3585, 3589, 3592, 3595, 3599, 3604, 3608, 3611, 3614, 3618,  3644, 3665, 3675, 3686, 3691, 3699, 3711, 3732, 3742  
                                                      , 3753, 3779, 3787, 3795, 3819, 3835, 3858, 3874, 3888, 3904, 3918, 3933, 3946, 3958, 3969, 3980, 3992, 4003, 4014, 4023, 4032, 4042, 4053, 4065, 4076, 4091, 4117, 4123, 4131, 4136, 4141, 4147, 4152, 4156, 4161, 4166, 4173, 4178, 4182, 4186, 4190, 4194, 4198, 4202, 4209, 4218, 4223, 4227, 4230, 4234, 4238, 4241, 4245, 4255, 4263, 4278, 4281, 4292, 4301, 4310, 4319, 4330, 4343, 4350, 4376, 4380, 4383, 4387, 4390,   4794, 4804, 4822, 4848, 4866, 4888, 4905, 4917, 4933, 4943, 4954, 4970, 4981, 4989, 4993, 5001, 5014, 5021, 5027, 5033, 5039, 5046, 5057, 5064, 5072, 5078, 5084, 5091, 5097, 5102, 5107, 5113, 5118, 5123, 5128, 5134, 5138, 5142, 5146, 5150, 5154, 5158, 5162, 5166, 5170, 5174, 5180, 5187, 5193, 5203, 5215, 5223, 5229, 5237, 5244, 5250, 5256, 5261, 5266, 5272, 5285, 5296, 5304, 5311, 5318, 5337, 5361, 5387, 5403, 5421, 5435, 5448, 5453, 5456, 5459, 5462, 5466, 5470, 5474, 5478, 5482, 5487, 5491, 5494, 5498, 5502, 5506, 5511, 5517, 5522, 5527, 5534, 5547, 5555, 5563, 5570, 5581, 5594, 5605, 5631,  5634, 5637, 5641, 5651, 5655, 5659, 5662, 5666, 5670, 5674, 5680, 5690, 5700, 5706, 5711, 5715, 5719,  5726, 5734, 5741, 5747, 5752, 5757, 5762, 5768, 5774, 5780, 5786, 5790, 5794, 5799, 5803, 5808, 5818, 5823, 5827, 5831, 5834, 5839, 5843, 5847, 5853, 5858, 5864, 5872, 5876, 5880, 5885, 5890, 5895, 5902, 5908, 5912,  5917, 5922, 5927, 5930, 5933, 5937, 5963, 5966, 5968, 5970, 5975, 5979, 5982, 5986, 5991, 5997, 6001, 6007, 6012, 6019, 6028, 6035, 6041, 6050, 6060, 6066, 6074, 6084, 6095, 6108, 6127, 6136,  6146, 6155, 6181,  6195, 6221, 6242, 6262, 6268, 6274, 6280, 6286, 6291, 6296, 6302, 6307, 6314, 6318, 6322, 6326, 6330, 6335, 6340, 6344, 6348, 6352, 6356, 6360, 6363, 6366, 6369, 6373, 6382, 6399, 6419, 6445, 6459, 6485, 6506, 6513, 6519, 6528, 6544, 6557, 6568, 6580, 6592, 6603, 6622, 6648, 6674  
                                                      , 6688, 6701, 6718, 6733, 6746, 6760, 6773, 6786, 6795, 6800, 6805, 6811, 6824, 6833, 6842, 6850, 6859, 6866, 6872, 6887, 6891, 6895, 6899, 6903, 6907, 6913, 6919, 6927, 6936, 6944, 6951,  6957, 6962, 6968, 6974, 6980, 6987, 6993, 7000, 7007, 7014, 7020, 7026, 7034, 7041, 7047, 7054, 7060, 7066, 7074, 7085, 7093, 7102, 7110, 7118, 7128, 7137, 7146, 7153, 7160, 7166, 7172, 7179, 7187, 7194, 7200, 7208, 7214, 7221, 7228, 7235, 7240, 7245, 7251, 7257, 7264, 7272, 7279, 7285, 7293, 7299, 7305, 7312, 7318, 7323, 7328, 7334, 7340, 7345, 7351, 7356, 7361,  7367, 7372, 7377, 7382, 7387, 7392, 7397, 7403, 7409, 7414, 7419, 7425, 7430, 7434, 7438, 7443, 7448, 7453, 7458, 7473, 7478, 7484, 7491, 7498, 7504,  7528, 7541, 7547, 7553, 7560,  7586,  7607,  7620,  7639,  7649, 7666  
                                                      , 7691, 7716, 7741, 7764, 7781, 7805,  7830,  7856,  7882,  7908,  7926, 7932, 7938, 7944, 7953, 7968,  7986, 8002 
                                                      , 8021, 8038, 8053, 8067, 8080, 8092, 8105, 8119, 8131, 8143, 8154, 8164, 8174, 8183, 8192, 8200, 8209, 8216, 8224, 8231,  8243, 8263, 8268, 8274, 8281, 8289, 8297, 8309, 8319, 8329, 8339, 8350,  8358, 8367, 8375, 8388, 8399, 8411, 8420, 8432, 8443,  8455, 8463, 8472,  8480, 8491, 8502, 8511, 8520, 8528, 8546, 8554, 8563, 8572, 8584,  8596, 8610, 8618, 8624, 8632, 8640, 8647,  8653, 8659, 8675, 8690, 8705, 8717, 8730, 8742, 8756, 8771, 8782, 8794, 8802, 8810, 8819, 8830, 8839, 8851, 8860, 8871, 8879, 8890,  8901, 8913, 8923, 8934, 8945, 8956, 8966, 8978, 8990, 8998, 9005, 9015, 9023, 9031, 9038, 9043, 9048, 9054, 9059, 9063, 9067, 9072, 9076,  9080, 9083,  9086, 9089, 9093, 9097, 9101, 9104, 9107, 9110, 9113, 9116, 9119, 9122, 9124, 9126, 9128, 9130, 9132, 9134, 9137, 9140, 9143, 9146, 9150, 9156, 9161, 9166, 9192 
                                                      };
			// Arrays.asList wraps the Integer array; contains boxes frameCnt and compares with
			// equals, a linear search per frame.
			List<Integer> imageIndices = Arrays.asList(imagesOfInterest);

			Mat frame = new Mat();
			String pathDirectory = "D:/Acme/OCLA_videos/GoPro/";
			VideoCapture camera = new VideoCapture(pathDirectory + "Video.MP4");
			try {
			
			String outputDirectory = "D:/Acme/OCLA_videos/tempB/";
			String outFormatString = "tmpimage%1$5d.jpg";

			// Parameters for reading the video 
	        int frameCntExpected  = (int) camera.get(Videoio.CAP_PROP_FRAME_COUNT);
	        int missingFrameCnt = 0;
			// Every frame is read whether or not it is written, so frameCnt advances with each
			// read.
			for (int frameCnt=0; frameCnt < frameCntExpected; frameCnt++)
			{
				// Read the next frame
				while (!camera.read(frame) && missingFrameCnt < 99*frameCntExpected)
				{
					missingFrameCnt++;
				}
				double frameTime = camera.get(Videoio.CAP_PROP_POS_MSEC)/1000.0;
				
				// Write out the next frame if within the list
				if (imageIndices.contains(frameCnt))
				{
					// With %1$5d, frame 26 is written as tmpimage   26.jpg.
					Imgcodecs.imwrite(outputDirectory + String.format(outFormatString, frameCnt), frame);
				}
			}
			} finally { camera.release(); }
		}
	}

	/**
	 * Keeps a chronological list of frame features and matches each new frame against it from
	 * newest to oldest, keeping a frame when it matches something, when the list is empty, or when
	 * a second has passed since the last kept frame.
	 */
	public
	class movementFromImages
	{
		/**
		 * Detector and matcher share the descriptor type chosen in the constructor and are reused
		 * for every frame.
		 */
		Feature2D _detector;
		DescriptorMatcher _matcher;
		
		List<RvUtilOpenCV.ImageFeatures> _imageFtrList; // stores the features of the kept images
		
		// Constructor
		movementFromImages()
		{
			_detector = null;
			_matcher = null;
			_imageFtrList = new ArrayList<RvUtilOpenCV.ImageFeatures>();

			// Prepare the keypoint/descriptor extractor ///////////////////////// 
			RvUtilOpenCV.FeatureDescriptor descriptorType = RvUtilOpenCV.FeatureDescriptor.SIFT;
			_detector = RvUtilOpenCV.initiateDetector(descriptorType);
			_matcher = RvUtilOpenCV.initiateMatcher(descriptorType);
			// --------------------------------
		}
		 
		// Methods
		public 
		List<imageMatch> inferShiftFromNewImage(Mat newImage, int imageIndx, double imageTime) // Run this function to containue the video frame after frame
		{
			List<imageMatch> matches  = new ArrayList<imageMatch>();
			// A blurred frame returns an empty list and is not kept. Otherwise its features are
			// built from a clone, because callers reuse one Mat for every camera read and the kept
			// features must not see later frames.
			if (RvUtilOpenCV.isBlurred(newImage))
				return matches;
	        // Extract image's features ////////////////////// 
			////////////////////////////////////////////////

			RvUtilOpenCV.ImageFeatures imgFtrNew = new RvUtilOpenCV.ImageFeatures(newImage.clone(), _detector, imageIndx, imageTime, null);
			
			// Find possible matches among the _imageFtrList images 

			int iBackward = _imageFtrList.size();
			while (iBackward-- > 0)
			{
				RvUtilOpenCV.ImageFeatures imageFtrFrom = _imageFtrList.get(iBackward);
				imageMatch match = new imageMatch(imageFtrFrom, imgFtrNew, _matcher);
				if (!match._isGoodMatch)
				{
					break; // If imgFtrNew does not match previous _imageFtrList[iBackward] it will not match previous images - so no need to check those
				}
				else
				{
					// Calculate estimated shift between images
					MatOfFloat fisheyeDistCoeffs = new MatOfFloat(new float[] {0.054477718f,0.023057126f,-0.021910382f,0.0056422194f});
					float[] fisheyeCameraData = {620f,0f,959.5f,0f,620f,719.5f,0f,0f,1f}; // best guess
					Mat fisheyeCameraMatrix = new Mat(3, 3, CvType.CV_32FC1);
					fisheyeCameraMatrix.put(0,  0, fisheyeCameraData);
					// A good match whose pose recovery fails is skipped, but the walk continues to
					// older frames, unlike a failed feature match which stops it.
					if (!match.cameraPoseEstimationNoIMU(fisheyeCameraMatrix, fisheyeDistCoeffs))
					{
						continue;
					}
					else
					{
						matches.add(match);
					} 
				}
			}
			// The new frame is kept when nothing is kept yet, when it matched at least one kept
			// frame, or when the newest kept frame is over a second older; last kept at 10.0 s and
			// new at 11.2 s keeps it, since 10.0 < 10.2.
			if ((_imageFtrList.size() == 0) ||
				(matches.size() > 0         ) ||
				(_imageFtrList.get(_imageFtrList.size() - 1)._time < imageTime - 1f)
			   )
			{
				_imageFtrList.add(imgFtrNew); // generate a new Image Feature out of the new image
			}
			return matches;
		}
		
		public 
		void writeSavedImagesToDisk(String path, String formatString)
		{
			// Each kept frame writes its own image through ImageFeatures.writeImage with the given
			// directory and format.
			for (RvUtilOpenCV.ImageFeatures imageFeatures : _imageFtrList)
				imageFeatures.writeImage(path, formatString);
		}
	}
	
	/**
	 * Holds the filtered correspondences between two feature sets and, after a pose call, the
	 * relative rotation and translation recovered from them.
	 */
	public
	class imageMatch
	{
		RvUtilOpenCV.ImageFeatures _image0;
		RvUtilOpenCV.ImageFeatures _image1;
		/**
		 * _matches, _points0 and _points1 are filled together, so index k in each refers to the
		 * same correspondence.
		 */
		LinkedList<MatOfDMatch> _matches;
		List<Point> _points0;
		List<Point> _points1;
		/**
		 * True only after the constructor's filters leave enough consistent matches; both pose
		 * methods do nothing and return false otherwise.
		 */
		boolean _isGoodMatch;
		Mat _rotation;
		Mat _translation;
		/**
		 * -1 until a pose method runs, then the inlier count returned by recoverPose.
		 */
		int _inlierCntPose;
		/**
		 * -1 until cameraPoseEstimation compares the recovered rotation with the stored
		 * orientations.
		 */
		double _diffFrmGyroMsr;
		
		imageMatch(RvUtilOpenCV.ImageFeatures image0, RvUtilOpenCV.ImageFeatures image1, DescriptorMatcher matcher)
		{
			// Every field gets a default first, so an early return from the filtering leaves a
			// usable object with _isGoodMatch false.
			_image0 = null;
			_image1 = null;
			_matches = new LinkedList<MatOfDMatch>();
			_points0 = new ArrayList<Point>();
			_points1 = new ArrayList<Point>();
			_isGoodMatch = false;
			_rotation = new Mat();
			_translation = new Mat();
			_inlierCntPose = -1;
			_diffFrmGyroMsr = -1;
			
			_image0 = image0;
			_image1 = image1;
			
	        // Match features ////////////////////// 
			////////////////////////////////////////////////
			List<MatOfDMatch> knn_matches = new ArrayList<MatOfDMatch>();
			// Each query descriptor of _image0 gets its two nearest descriptors in _image1, which
			// the ratio tests below compare.
			matcher.knnMatch(_image0._descImg, _image1._descImg, knn_matches, 2);
			
			///////////////////////////////////////////////////////
			//// Let's filter the matched lists ///////////
			/////////////////////////////////////////////////
			// First require significantly closest match relative to next best one.
			// Try tp ditect systematic offset and filter it out ///
			DescriptiveStatistics xDiff = new DescriptiveStatistics();
			DescriptiveStatistics yDiff = new DescriptiveStatistics();
			KeyPoint[] kptsImgFrom_ = _image0._kptsImg.toArray();
			KeyPoint[] kptsImgTo_   = _image1._kptsImg.toArray();
			for (MatOfDMatch match : knn_matches) 
			{
				if (match.rows() < 1) 
					continue;
				DMatch[] matchArray = match.toArray();
				// First pass: only matches whose best distance is under 0.7 of the second best
				// feed the displacement statistics.
				if (matchArray[0].distance < .7 * matchArray[1].distance)
				{
					Point pntFrom = kptsImgFrom_[matchArray[0].queryIdx].pt; // the queryIdx is the from image, and trainIdx is the to
					Point pntTo   = kptsImgTo_[matchArray[0].trainIdx].pt;
					xDiff.addValue(pntTo.x - pntFrom.x);
					yDiff.addValue(pntTo.y - pntFrom.y);
				}
			}
			double xMidRange, yMidRange;
			// The spread of the displacements is their interquartile range per axis.
			xMidRange = xDiff.getPercentile(75) - xDiff.getPercentile(25);
			yMidRange = yDiff.getPercentile(75) - yDiff.getPercentile(25);
			// The summed spread must lie between 1% and 5% of height plus width; for a 1920 by
			// 1440 frame that is 33.6 to 168 pixels, otherwise the constructor returns with
			// _isGoodMatch false. With no first-pass matches the percentiles are NaN, the test
			// fails and it returns here too.
			int dimSum = _image0._image.height() + _image0._image.width();
			if (!( (0.01 * dimSum < xMidRange + yMidRange) && (xMidRange + yMidRange < 0.05 * dimSum)))
				return;
			double xMedian, yMedian;
			// The medians are the systematic offset that the second pass measures each
			// displacement against.
			xMedian = xDiff.getPercentile(50);
			yMedian = yDiff.getPercentile(50);
			for (MatOfDMatch match : knn_matches) 
			{
				if (match.rows() < 1) 
					continue;
				DMatch[] matchArray = match.toArray();
				// The second pass relaxes the ratio to 0.95 but keeps a match only if its
				// displacement lies within four interquartile ranges of the median on both axes;
				// with median 20 and range 10, an x shift of 55 is kept and 65 is not.
				if (matchArray[0].distance < 0.95 * matchArray[1].distance)
				{
					Point pntFrom = kptsImgFrom_[matchArray[0].queryIdx].pt; // the queryIdx is the from image, and trainIdx is the to
					Point pntTo   = kptsImgTo_[matchArray[0].trainIdx].pt;
					if  (  (Math.abs(pntTo.x - pntFrom.x - xMedian) < 4.0 * xMidRange)
						 &&    
						   (Math.abs(pntTo.y - pntFrom.y - yMedian) < 4.0 * yMidRange)
						)
					{
						_matches.add(match);
						_points0.add(pntFrom); 
						_points1.add(pntTo);
					}
				}
			}
			
			// Good needs more than 100 kept matches and, by integer division, kept count over
			// first-pass count of at most 3; 350 over 120 gives 2 and passes, 480 over 120 gives 4
			// and fails.
			if (  (_matches.size() > 100)
				  && 
				  ((_matches.size()/xDiff.getN()<=3) )  )
			{
				_isGoodMatch = true;
			}
		}
		
		/**
		 * Returns true when the match is good and recoverPose keeps more than 100 inliers;
		 * rotation and translation are left in _rotation and _translation.
		 */
		boolean cameraPoseEstimationNoIMU(Mat fisheyeIntrinsic, Mat fisheyeDistortion)
		{
			{
				if (_isGoodMatch)
				{
					///////////////////////////////////////////////////////////////////
					// Convert fisheye lens to rectilinear lens(aka Pinhole camera) //
					/////////////////////////////////////////////////////////////////
					Mat pinHoleVirtualMatrix = Mat.eye(3, 3, CvType.CV_32FC1);
					pinHoleVirtualMatrix.put(0,  0,  10000f);
					pinHoleVirtualMatrix.put(1,  1,  10000f);
					
					MatOfPoint2f matPnHlPtsFrom = new MatOfPoint2f();
					MatOfPoint2f matFishPtsFrom = new MatOfPoint2f();
					matFishPtsFrom.fromList(_points0);
					MatOfPoint2f matPnHlPtsTo   = new MatOfPoint2f();
					MatOfPoint2f matFishPtsTo = new MatOfPoint2f();
					matFishPtsTo.fromList(_points1);
					// The fisheye model removes lens distortion from both point lists; the empty
					// Mat means no rectification rotation.
					Calib3d.fisheye_undistortPoints(matFishPtsFrom, matPnHlPtsFrom, fisheyeIntrinsic, fisheyeDistortion, new Mat(), pinHoleVirtualMatrix);
					Calib3d.fisheye_undistortPoints(matFishPtsTo  , matPnHlPtsTo, fisheyeIntrinsic, fisheyeDistortion, new Mat(), pinHoleVirtualMatrix);
					
					///////////////////////////////////////////////////////////////////
					// Calculate camera position based on the two image ////////////////
					/////////////////////////////////////////////////////////////////
					Mat essentialMatrix = Calib3d.findEssentialMat(matPnHlPtsFrom, matPnHlPtsTo, pinHoleVirtualMatrix);
					Mat mask = new Mat();
					_inlierCntPose = Calib3d.recoverPose(essentialMatrix, matPnHlPtsFrom, matPnHlPtsTo, pinHoleVirtualMatrix, _rotation, _translation, mask);
					
					if (_inlierCntPose > 100)
						return true;
				}
			}
			
			
			return false;
		}
		
		/**
		 * Same recovery as cameraPoseEstimationNoIMU, then compares the recovered rotation with
		 * the relative orientation stored in the two ImageFeatures, which must both carry
		 * _orientationS quaternions.
		 */
		boolean cameraPoseEstimation(Mat fisheyeIntrinsic, Mat fisheyeDistortion)
		{
			{
				if (_isGoodMatch)
				{
					///////////////////////////////////////////////////////////////////
					// Convert fisheye lens to rectilinear lens(aka Pinhole camera) //
					/////////////////////////////////////////////////////////////////
					Mat pinHoleVirtualMatrix = Mat.eye(3, 3, CvType.CV_32FC1);
					pinHoleVirtualMatrix.put(0,  0,  10000f);
					pinHoleVirtualMatrix.put(1,  1,  10000f);
					
					MatOfPoint2f matPnHlPtsFrom = new MatOfPoint2f();
					MatOfPoint2f matFishPtsFrom = new MatOfPoint2f();
					matFishPtsFrom.fromList(_points0);
					MatOfPoint2f matPnHlPtsTo   = new MatOfPoint2f();
					MatOfPoint2f matFishPtsTo = new MatOfPoint2f();
					matFishPtsTo.fromList(_points1);
					Calib3d.fisheye_undistortPoints(matFishPtsFrom, matPnHlPtsFrom, fisheyeIntrinsic, fisheyeDistortion, new Mat(), pinHoleVirtualMatrix);
					Calib3d.fisheye_undistortPoints(matFishPtsTo  , matPnHlPtsTo, fisheyeIntrinsic, fisheyeDistortion, new Mat(), pinHoleVirtualMatrix);
					
					///////////////////////////////////////////////////////////////////
					// Calculate camera position based on the two image ////////////////
					/////////////////////////////////////////////////////////////////
					Mat essentialMatrix = Calib3d.findEssentialMat(matPnHlPtsFrom, matPnHlPtsTo, pinHoleVirtualMatrix);
					Mat mask = new Mat();
					_inlierCntPose = Calib3d.recoverPose(essentialMatrix, matPnHlPtsFrom, matPnHlPtsTo, pinHoleVirtualMatrix, _rotation, _translation, mask);

					///////////////////////////////////////////////////////////////////////////////////////////////////
					// compare image stabilization data vs gyroscope ///////////////////////////////
					/////////////////////////////////////////////////////////////////////////////////
					double[] gyroscopeSays = multQuatrnReglConj(_image1._orientationS, _image0._orientationS);
					double[] imageMtchSays = quaternionFromRotationMtrx(_rotation);
					
					// For equal rotations the product is {1, 0, 0, 0}, so 1 minus its scalar part
					// is 0; the pose is accepted only if that gap stays under 3.43e-4 and inliers
					// exceed 100.
					double[] crossQuaternn = multQuatrnReglConj(gyroscopeSays, imageMtchSays);
					_diffFrmGyroMsr = 1 - crossQuaternn[0];
					if ( (_inlierCntPose > 100) && (_diffFrmGyroMsr < 3.43e-4) )
						return true;
				}
			}
			
			
			return false;
		}
	}
	
	
	/////////////////////////////////////////////////////////
	////          Quaternion and vector helpers         /////
	/////////////////////////////////////////////////////////
	//p={v1,v2,v3} is treated quaternion with p4=0 
	//b={e1,e2,e3,e4}
	//e=cos(theta/2) ; e1^2+e2^2+e3^2+e4^2 = 1
	// p_b = INVb x p x b
	//     = {v1e4-v2e3+v3e2,  v2e4+v1e3-v3e1, v3e4-v1e2+v2e1, -v1e1-v2e2-v3e3}
	// p_b = { w1, w2, w3, w4}
	// rp = p  +  b x p_b
    //    = {  v1+e2w4+e3w3-e4w2,  v2+e3w4+e4w1-e1w3,  v3+e4w4+e1w2-e2w1 }
	
	// p_bc = p x COUNJUGATE b
	//      = {v1e4+v2e3-v3e2,  v2e4-v1e3+v3e1, v3e4+v1e2-v2e1, -v1e1-v2e2-v3e3}; p_bc = { w1, w2, w3, w4}
	// rp = p  +  p_bc x b
    //    = {  v1+e2w4+e3w3-e4w2,  v2+e3w4+e4w1-e1w3,  v3+e4w4+e1w2-e2w1 }
	protected static 
	double[] rotatePbyB(double[] p, double[] b)
	{
		// Computes b times p times conj(b) with b scalar-first: p_bc is p times conj(b) with p as
		// a pure quaternion, then the vector part of b times p_bc is returned; b must be unit
		// length. With b = {0.5, 0.5, 0.5, 0.5}, {1, 2, 3} goes to {3, 1, 2}.
		double[] p_bc = new double[4];
		p_bc[0] = p[0] * b[1] + p[1] * b[2] + p[2] * b[3];
		p_bc[1] = p[0] * b[0] - p[1] * b[3] + p[2] * b[2];
		p_bc[2] = p[0] * b[3] + p[1] * b[0] - p[2] * b[1];
		p_bc[3] =-p[0] * b[2] + p[1] * b[1] + p[2] * b[0];
		double[] rtVl = new double[3];
		rtVl[0] = b[0] * p_bc[1] + b[1] * p_bc[0] + b[2] * p_bc[3] - b[3] * p_bc[2];
		rtVl[1] = b[0] * p_bc[2] - b[1] * p_bc[3] + b[2] * p_bc[0] + b[3] * p_bc[1];
		rtVl[2] = b[0] * p_bc[3] + b[1] * p_bc[2] - b[2] * p_bc[1] + b[3] * p_bc[0];
		return rtVl;
	}
	// rp = p  +  p_b x INVb
    //    = {  v1+e2w4-e3w3+e4w2,  v2+e3w4-e4w1+e1w3,  v3+e4w4-e1w2+e2w1 }
	// p_b = p x convert(b)
	//     = {-v1e4+v2e3-v3e2,  -v2e4+v1e3+v3e1, -v3e4+v1e2+v2e1,  v1e1+v2e2+v3e3}; p_b = { w1, w2, w3, w4}
	// rp = p  +  INVb x p_b
    //    = {  v1-e2w4+e3w3+e4w2,  v2-e3w4+e4w1+e1w3,  v3-e4w4+e1w2+e2w1 }
	protected static 
	double[] rotateBackPbyB(double[] p, double[] b)
	{
		// Inverse rotation: p times b first, then the vector part of conj(b) times that, so it
		// undoes rotatePbyB for a unit b; {3, 1, 2} with the same b returns {1, 2, 3}.
		double[] p_b = new double[4];
		p_b[0] =-p[0] * b[1] - p[1] * b[2] - p[2] * b[3];
		p_b[1] = p[0] * b[0] + p[1] * b[3] - p[2] * b[2];
		p_b[2] =-p[0] * b[3] + p[1] * b[0] + p[2] * b[1];
		p_b[3] = p[0] * b[2] - p[1] * b[1] + p[2] * b[0];
		double[] rtVl = new double[3];
		rtVl[0] = b[0] * p_b[1] - b[1] * p_b[0] - b[2] * p_b[3] + b[3] * p_b[2];
		rtVl[1] = b[0] * p_b[2] + b[1] * p_b[3] - b[2] * p_b[0] - b[3] * p_b[1];
		rtVl[2] = b[0] * p_b[3] - b[1] * p_b[2] + b[2] * p_b[1] - b[3] * p_b[0];
		return rtVl;
	}
	
	protected static
	double[] multQuatrnReglRegl(double[] a, double[] b)
	{
		// Hamilton product a times b with the scalar in element 0; a = {1, -2, 3, 2}, b = {3, -2,
		// -4, -2} gives {15, -6, -3, 18}.
		double[] retVal = new double[4];
		retVal[0] = a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3];
		retVal[1] = a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2];
		retVal[2] = a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1];
		retVal[3] = a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0];
		return retVal;
	}

	protected static
	double[] multQuatrnReglConj(double[] a, double[] b)
	{
		// a times the conjugate of b, written out so no conjugate array is built; for unit inputs
		// it is the rotation that, applied after b, gives a, and equal inputs give {1, 0, 0, 0}.
		double[] retVal = new double[4];
		retVal[0] = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
		retVal[1] =-a[0] * b[1] + a[1] * b[0] - a[2] * b[3] + a[3] * b[2];
		retVal[2] =-a[0] * b[2] + a[1] * b[3] + a[2] * b[0] - a[3] * b[1];
		retVal[3] =-a[0] * b[3] - a[1] * b[2] + a[2] * b[1] + a[3] * b[0];
		return retVal;
	}

	protected static
	double[] multQuatrnConjRegl(double[] a, double[] b)
	{
		// Conjugate of a times b; element 0 is again the four-term dot product of a and b.
		double[] retVal = new double[4];
		retVal[0] = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
		retVal[1] = a[0] * b[1] - a[1] * b[0] - a[2] * b[3] + a[3] * b[2];
		retVal[2] = a[0] * b[2] + a[1] * b[3] - a[2] * b[0] - a[3] * b[1];
		retVal[3] = a[0] * b[3] - a[1] * b[2] + a[2] * b[1] - a[3] * b[0];
		return retVal;
	}

	protected static
	double[] quaternionFromRotOfUnitVectorToNegativeAxis1(double[] uv)
	{
		// When uv is almost {0, -1, 0} the half-angle formula would divide by a vanishing norm, so
		// a half turn about the third axis is returned instead.
		if (uv[1] < -0.99999)
			return new double[] {0, 0, 0, 1};
		// Half-angle construction: scalar 1 + uv·{0, 1, 0}, vector uv × {0, 1, 0} = {-uv[2], 0,
		// uv[0]}, normalized; uv = {1, 0, 0} gives {1/√2, 0, 0, 1/√2}, which rotatePbyB uses to
		// carry {1, 0, 0} onto {0, 1, 0}.
		double norm = Math.sqrt((1+uv[1])*(1+uv[1]) + (uv[2])*(uv[2]) + (uv[0])*(uv[0]));
		return new double[] {(1+uv[1])/norm, -uv[2]/norm, 0, uv[0]/norm};
	}

	protected static 
	double[] rotationMtrxFromQuaternion(double[] q)
	{
		// Expects a scalar-first quaternion and returns the 3x3 matrix row by row; {1, 0, 0, 0}
		// gives the identity, and a non-unit q gives the rotation scaled by its squared norm.
		double aa = q[0]*q[0];
		double ab = q[0]*q[1];
		double ac = q[0]*q[2];
		double ad = q[0]*q[3];
		double bb = q[1]*q[1];
		double bc = q[1]*q[2];
		double bd = q[1]*q[3];
		double cc = q[2]*q[2];
		double cd = q[2]*q[3];
		double dd = q[3]*q[3];
		
		return new double[] {aa + bb - cc - dd, 2*(bc - ad)    , 2*(bd + ac)    , 
							 2*(bc + ad)    , aa - bb + cc - dd, 2*(cd - ab)    , 
							 2*(bd - ac)    , 2*(cd + ab)    , aa - bb - cc + dd};  
	}

	protected static 
	double[] quaternionFromRotationMtrx(Mat rM)
	{
	 
	  double w = 0, x = 0, y = 0, z = 0;
	 
	  double t;
	  double r;
	  double[] q;
	  // w comes from the trace and each vector component from its own diagonal combination, with
	  // signs from the off-diagonal differences, so w is never negative; the identity gives {1, 0,
	  // 0, 0}.
	  t = rM.get(0, 0)[0] + rM.get(1, 1)[0] + rM.get(2, 2)[0];
	  r = Math.sqrt(1 + t);
	  w = r/2.0;

	  x = Math.sqrt(1 + rM.get(0, 0)[0] - rM.get(1, 1)[0] - rM.get(2, 2)[0]) / 2.0;
	  if ((rM.get(2, 1)[0] - rM.get(1, 2)[0]) < 0) x = -x;

	  y = Math.sqrt(1 - rM.get(0, 0)[0] + rM.get(1, 1)[0] - rM.get(2, 2)[0]) / 2.0;
	  if ((rM.get(0, 2)[0] - rM.get(2, 0)[0]) < 0) y = -y;

	  z = Math.sqrt(1 - rM.get(0, 0)[0] - rM.get(1, 1)[0] + rM.get(2, 2)[0]) / 2.0;
	  if ((rM.get(1, 0)[0] - rM.get(0, 1)[0]) < 0) z = -z;

	  q = new double[] {w, x, y, z};
	  return q;
	}
	
	// Returns two unit vectors orthogonal to the unit vector u and to each other.
	protected static
	double[][] orthogonalBasisFromUnitVector(double[] u)
	{
		// u must be unit length. {1, 0, 0} minus its u-part is kept unless its squared length
		// drops below 0.5, which happens only when u[0]² > 0.5; then u[1]² < 0.5, so the {0, 1, 0}
		// candidate keeps squared length above 0.5.
		double[][] retVal = new double[2][3];
		// Start from {1, 0, 0} with its projection on u removed
		retVal[0] = subtractProjectionOnUnitVector(new double[] {1, 0, 0}, u);
		double orthgMag2 = dot(retVal[0], retVal[0]);
		
		if (orthgMag2 < 0.5) // In this case {1, 0, 0} is at an unstable angle to u 
		{
			retVal[0] = subtractProjectionOnUnitVector(new double[] {0, 1, 0}, u);
			orthgMag2 = dot(retVal[0], retVal[0]);
		}
		
		// normalize
		multInPlace(1.0/Math.sqrt(orthgMag2), retVal[0]);
		// the second vector is orthogonal to both u and the first one
		retVal[1] = cross(u, retVal[0]);

		// The second vector is u cross the first, already unit length because both factors are
		// unit and orthogonal; u = {1, 0, 0} gives {0, 1, 0} and {0, 0, 1}.
		return retVal; 
	}
	
	protected static
	double[] subtractProjectionOnUnitVector(double[] v, double[] u)
	{
		// Removes the component along u: v minus (v·u)u, exact only when u has unit length; only
		// three components are used.
		double dot = v[0]*u[0] + v[1]*u[1] + v[2]*u[2];
		return new double[] {v[0] - dot * u[0], v[1] - dot * u[1], v[2] - dot * u[2]};
	}

	protected static
	double[] addVectors(double m0, double[] v0, double m1, double[] v1)
	{
		// Length comes from v0, so v1 must be at least as long.
		double[] retVal = new double[v0.length];
		for (int i=0; i<v0.length; i++)
			retVal[i] = m0*v0[i] + m1*v1[i];
		return retVal;
	}
	
	protected static 
	double[] addVectors(double m0, double[] v0, double m1, double[] v1, double m2, double[] v2)
	{
		// Length comes from v0, so v1 and v2 must be at least as long.
		double[] retVal = new double[v0.length];
		for (int i=0; i<v0.length; i++)
			retVal[i] = m0*v0[i] + m1*v1[i] + m2*v2[i];
		return retVal;
	}
	
	protected static
	double[] multInPlace(double a, double[] v)
	{
		// Scales v itself and returns the same array, so callers may use either.
		for (int i=0; i<v.length; i++)
			v[i] *= a;
		return v;
	}
	
	protected static
	double dot(double[] vA, double[] vB)
	{
		double dot_ = 0;
		// Length comes from vA, so vB must be at least as long.
		for (int i=0; i<vA.length; i++)
			dot_ += vA[i]*vB[i];
		return dot_;
	}

	protected static
	double[] cross(double[] vA, double[] vB)
	{
		double[] retVal = new double[3];
		// Three-component cross product; {0.6, 0.8, 0} × {0.8, -0.6, 0} is {0, 0, -1}.
		retVal[0] = vA[1]*vB[2] - vA[2]*vB[1];
		retVal[1] = vA[2]*vB[0] - vA[0]*vB[2];
		retVal[2] = vA[0]*vB[1] - vA[1]*vB[0];
		return retVal;
	}
	
	/**
	 * Bundles six per-stream readers keyed by tag, each fed the same sample text so they advance
	 * together; getNextDatumTime gives the earliest pending time across them.
	 */
	class parseGoProStreams
	{
		// Fields
		private Pattern _patternTime;
		private Pattern _patternDuratn;
		private HashMap<String, parseGoProStream> _streams;
		private float _sampleTime;
		private float _sampleDuratn;
		
		
        // Constructor
		parseGoProStreams(String path) throws IOException
		{
			// Group 1 captures digits with an optional fraction; a line SampleTime = 12.5 yields
			// 12.5.
			_patternTime = Pattern.compile("SampleTime = (\\d*(\\.\\d+)?)");
			_patternDuratn = Pattern.compile("SampleDuration = (\\d*(\\.\\d+)?)");
			_streams  = new HashMap<String, parseGoProStream>();
			
			// Each tag opens path/TAG.txt, such as path/GYRO.txt; a missing file makes the
			// constructor throw.
			appendStream(path, "ACCL");
			appendStream(path, "GYRO");
			appendStream(path, "MAGN");
			appendStream(path, "GRAV");
			appendStream(path, "CORI");
			appendStream(path, "IORI");
		}
		// Methods
		public
		void appendStream(String path, String strmName) throws IOException
		{
			parseGoProStream stream = new parseGoProStream(strmName, path + "/" + strmName + ".txt");
			// A repeated tag replaces the earlier reader in the map.
			_streams.put(strmName, stream);
		}
		
		public
		parseGoProStream stream(String strmName)
		{
			// Returns null for a tag that was never appended.
			return _streams.get(strmName);
		}
		
		public
		void readNextSample(String sampleString) throws IOException
		{
			// Get the sample time and duration
			_sampleTime = getFloatFromRegEx(_patternTime, sampleString, 1); // 1 is for the first expression in ()  
			_sampleDuratn = getFloatFromRegEx(_patternDuratn, sampleString, 1); // 1 is for the first expression in () 
			// Read from all the streams
			for (parseGoProStream strm : _streams.values())
				strm.readNextSample(_sampleTime, _sampleDuratn, sampleString);
		}
		
		public
		float getNextDatumTime()
		{
			// Starts from 999999 and keeps the smallest pending time; streams at 3.2, 3.4 and 3.1
			// give 3.1.
			float nextDatumTime = 999999;
			for (parseGoProStream strm : _streams.values())
				if (strm.getNextDatumTime() < nextDatumTime)
					nextDatumTime = strm.getNextDatumTime();
			
			return nextDatumTime;
		}
		
		public
		void reset() throws IOException
		{
			// Reopens each file from its start, so the next readNextSample reads the first line
			// again.
			for (parseGoProStream strm : _streams.values())
				strm.reset();
		}
	}
	
	/**
	 * Reads one stream: each sample's metadata text sets count, size and timing, one line of the
	 * stream's file supplies the numbers, and they are consumed datum by datum with the stream
	 * clock advancing one period each time.
	 */
	class parseGoProStream
	{
		private String _streamName;
		private String _fileName;
		/**
		 * Captures from the NestedSignalStream header nearest before this stream's Tag line up to
		 * the first closing parenthesis after the tag on that line; the greedy prefix makes the
		 * capture start at the last such header.
		 */
		private Pattern _metaParsePattern;
		private String _metaString;
		private long _timeStamp;
		/**
		 * Values per datum, half the size= figure.
		 */
		private int _datumSize;
		/**
		 * Number of data in the current sample, from count=.
		 */
		private int _datumTotl;
		private float _period;
		private float _streamTime;
		private int _datumCounter;
		/**
		 * Open reader over the stream file; readNextSample takes one line per sample and reset
		 * reopens it.
		 */
		private BufferedReader _bufferedReader;
		private Scanner _streamSample;
		private Pattern _patternTimeStamp = Pattern.compile("TimeStamp = (\\d*)");
		private Pattern _patternDatumTotl;
		private Pattern _patternDatumSize;
		
        // Constructor
		parseGoProStream(String strmName, String fileStr) throws IOException
		{
			_streamName   = strmName;
			_fileName       = fileStr;
			_bufferedReader = new BufferedReader(new FileReader(fileStr));
			_metaParsePattern = Pattern.compile("[\\d\\D]*(NestedSignalStream[\\d\\D]+?- Tag \\\'"+strmName+"\\',.+?\\))");
		    // Regex patterns 
			_patternDatumTotl = Pattern.compile("[\\d\\D]*" + strmName + ".* count=([\\d]+).+");
			// Both patterns use a greedy prefix, so they land on the last line mentioning the tag
			// that has count= or size= after it.
			_patternDatumSize = Pattern.compile("[\\d\\D]*" + strmName + ".* size=([\\d]+).+");
		}
		
		// Methods
		public
		void readNextSample(float sampleTime, float sampleDuratn, String sampleString) throws IOException
		{
			// Get the meta data singular for the stream
			_metaString   = getStringFromRegEx(_metaParsePattern, sampleString, 1);
			_timeStamp    = getLongFromRegEx(_patternTimeStamp, _metaString,  1); // "TimeStamp = (\\d*)"
			_datumTotl    = getIntFromRegEx(_patternDatumTotl, _metaString, 1);
			// size= is halved, so size=6 means three values are read per datum.
			_datumSize    = getIntFromRegEx(_patternDatumSize, _metaString, 1) / 2;
			
			// Skip the prefix line
			_streamSample = new Scanner(_bufferedReader.readLine());
			// One line of the file is consumed per sample, so the file must hold one line per
			// sample in the metadata's order; the skip moves past leading letters and whitespace
			// to the first number.
			_streamSample.skip("[a-zA-Z\\s]*");// Skip leading letters and whitespace  
			
			// Period is duration over count; a 1.001 s sample with 200 data gives 0.005005 s per
			// datum, and a missing count of -999999 gives a negative period.
			_period = sampleDuratn / (float) _datumTotl;
			// The stream clock restarts at the sample time and the counter at zero.
			_streamTime = sampleTime;
			_datumCounter = 0;
		}
		
		public
		void reset() throws IOException
		{
			_bufferedReader.close();
			_bufferedReader = new BufferedReader(new FileReader(_fileName));
		}
		
		public
		void updtStrmTimeCnt()
		{
			// Runs before each datum is read, so getNextDatumTime reports the sample time before
			// the first read and sample time plus k periods after k reads.
			_streamTime += _period;
			_datumCounter++;
		}
		public
		boolean isStreamValid()
		{
			// True while fewer than the sample's count have been read; count 200 allows reads
			// while the counter is 0 to 199.
			if (_datumCounter < _datumTotl)
				return true;
			return false;
		}
		public
		int getSampleDataCnt()
		{
			return _datumTotl;
		}
		public
		float getNextDatumTime()
		{
			return _streamTime;
		}
		public
		float getStreamPeriod()
		{
			return _period;
		}
		
		private
		int getNextInt()
		{
			// Reads from the current line only; reading past its last number makes the Scanner
			// throw.
			return _streamSample.nextInt();
		}
		private
		long getNextLong()
		{
			return _streamSample.nextLong();
		}
		private
		float getNextFloat()
		{
			return _streamSample.nextFloat();
		}
		private
		double getNextDouble()
		{
			return _streamSample.nextDouble();
		}
		
		public
		int[] getNextDatumInts()
		{
			// Advances clock and counter first, then reads _datumSize values from the current
			// line; the four getNextDatum methods differ only in number type.
			updtStrmTimeCnt();
			int[] val = new int[_datumSize];
			for (int i=0; i<_datumSize; i++)
				val[i] = getNextInt();
			return val;
		}
		public
		long[] getNextDatumLongs()
		{
			updtStrmTimeCnt();
			long[] val = new long[_datumSize];
			for (int i=0; i<_datumSize; i++)
				val[i] = getNextLong();
			return val;
		}
		public
		float[] getNextDatumFloats()
		{
			updtStrmTimeCnt();
			float[] val = new float[_datumSize];
			for (int i=0; i<_datumSize; i++)
				val[i] = getNextFloat();
			return val;
		}

		public
		double[] getNextDatumDoubles()
		{
			updtStrmTimeCnt();
			double[] val = new double[_datumSize];
			for (int i=0; i<_datumSize; i++)
				val[i] = getNextDouble();
			return val;
		}

	}

	protected static 
	int getIntFromRegEx(Pattern pattern, String dataString, int groupNumber)
	{
		// Returns -999999 when the pattern finds nothing or the group is empty, otherwise parses
		// the captured text; text that is not an integer makes Integer.valueOf throw.
		String valueStr = getStringFromRegEx(pattern, dataString, groupNumber);
		if (!"".equals(valueStr))
			return Integer.valueOf(valueStr);
		else
			return -999999;
	}
	

	protected static
	long getLongFromRegEx(Pattern pattern, String dataString, int groupNumber)
	{
		// Same contract as getIntFromRegEx with a long result.
		String valueStr = getStringFromRegEx(pattern, dataString, groupNumber);
		if (!"".equals(valueStr))
			return Long.valueOf(valueStr);
		else
			return -999999;
	}
	

	protected static
	float getFloatFromRegEx(Pattern pattern, String dataString, int groupNumber)  //  "SampleDuration = (\\d*(\\.\\d+)?)"
	{
		// Same contract with a float result, so a time of -999999 marks a missing value.
		String valueStr = getStringFromRegEx(pattern, dataString, groupNumber);
		if (!"".equals(valueStr))
			return Float.valueOf(valueStr);
		else
			return -999999;
	}
	

	protected static
	String getStringFromRegEx(Pattern pattern, String dataString, int groupNumber)  //  "SampleDuration = (\\d*(\\.\\d+)?)"
	{
		// Uses the first match found anywhere in the text and returns the requested group, or the
		// empty string when nothing matches, which the numeric helpers treat as missing.
		Matcher matcher = pattern.matcher(dataString);
		String found;
		if (matcher.find())
		{
			found = matcher.group(groupNumber); 
			return found;
		}
		else
			return ""; // not found
	}
	
}
