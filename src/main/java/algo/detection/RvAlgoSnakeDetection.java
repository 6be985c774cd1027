/*
 * Traces a tube-shaped object through a point cloud. It starts from a seed centre, direction and
 * radius, steps forward, collects knots and turns them into an RvGenericTubeItem. Every tracer
 * follows one pattern: build a local frame at the current head, fetch points by adding a clipping
 * volume to the RvOctreeContext, query RvUtilPointCloud and remove the clipping again, then detect
 * a circle or fit a section, append a knot and move on until too many steps bring no data. The
 * octree context is shared mutable state, so each temporary ISOLATE or EXCLUDE clipping added must
 * be removed before the next query or before the tracer returns. The public entry that takes a
 * pivot and a project finds a start circle, traces both ways along its axis and merges the two
 * halves.
 */
package algo.detection;

import algo.primitives.RvAlgoPolygon;
import algo.segmentation.IRvVoxel;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;
import algo.segmentation.RvVoxelForm;
import algo.segmentation.RvVoxelGrid;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;

import campaign.RvAcquisitionCampaign;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvSphereItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import tuples.Vectors.Vector4d;

import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.Coord3D;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord2D;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimSphere;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

/**
 * Holds only static state and static methods; the static lists below are filled once at class load
 * and are only read afterwards.
 */
public class RvAlgoSnakeDetection
{
	private final static int searchMapNbCells=50;
	// kind of knot along the snake: starting seed, detected vertebra, extrapolated position
	private final static int SEED=0, REAL=1, FAKE=2;
	/**
	 * 360 points on the unit circle; detectNewDirection scales them by the current radius to
	 * sample cells on the expected cross-section.
	 */
	private final static List<Point2f> unitCircle=RvAlgoCircle.getUnitCircle(360);
	/**
	 * Unit search directions taken from the normals of the level-2 unit sphere mesh;
	 * getSuitableCirclesTowards_CIRCLE_ISOCAHEDRON keeps the ones within 60 degrees of the seeking
	 * axis (dot product above 0.5).
	 */
	private final static List<Vector3d> searchDirections=new ArrayList<>();
	/**
	 * Runs once at class load; each mesh normal is copied to double precision and normalized, so
	 * later dot products with unit axes give cosines directly.
	 */
	static
	{
		RvPrimIndexedMesh sphere=RvPrimSphere.getUnitSphereMesh(2);
		for(Vector3f n : sphere.tabNormalsLocal)
		{
			Vector3d dir=new Vector3d(n);
			dir.normalize();
			searchDirections.add(dir);
		}
	}
	
	/**
	 * Drops knots where a bend reverses the sense of the previous significant bend, a zig-zag
	 * treated as noise. Knots are walked from newest to oldest, and a bend between two successive
	 * segments counts only when the absolute cosine is below cos(threshold). The first counted
	 * bend is tagged 2. Later ones are tagged 1 when their cross product points the same way as
	 * the previous counted bend, and -1 otherwise. Each -1 flags one knot, and the kept knots stay
	 * in input order.
	 */
	private static List<Pair<Point3d, Double>> filterPointNoise(final List<Pair<Point3d, Double>> pointsDePassage, double colinearityAngularThreshold)
	{
		
		// With three knots or fewer there are at most two segments and one bend, which can never
		// be tagged -1, so the input list itself is returned unchanged.
		if(RvUtil.isNullOrEmpty(pointsDePassage) || pointsDePassage.size()<=3)
			return pointsDePassage;
		int N=pointsDePassage.size();
		
		// With a 10 degree threshold the cosine is about 0.985: a 5 degree bend (cos 0.996) is
		// ignored and a 30 degree bend (cos 0.866) is counted.
		double colinearityAngularThresholdCos=Math.cos(colinearityAngularThreshold);
		
		// Reversed copy: index 0 is the newest knot, so dirs[i] runs from the older reversed point
		// i+1 toward the newer point i, that is, forward along the path.
		List<Point3d> lineInversee=new ArrayList<>();
		for(int k=0; k<N; k++)
			lineInversee.add(pointsDePassage.get(N-1-k).getKey());
		
		List<Vector3d> dirs=new ArrayList<>();
		for(int i=0; i<lineInversee.size()-1; i++)
			dirs.add(RvUtilGeom.vecteurUnitaire(lineInversee.get(i+1), lineInversee.get(i)));
		
		List<Vector3d> virages=new ArrayList<>();
		List<Double> scals=new ArrayList<>();
		for(int i=0; i<dirs.size()-1; i++)
		{
			// virages[i] and scals[i] compare dirs[i] with dirs[i+1], which is the bend at
			// reversed point i+1; the cross product gives the side of the bend and the dot product
			// gives its cosine.
			virages.add(RvUtilGeom.produitVectoriel(dirs.get(i+1), dirs.get(i)));
			scals.add(RvUtilGeom.produitScalaire(dirs.get(i+1), dirs.get(i)));
		}
		
		List<Integer> sensVirages=new ArrayList<>();
		Vector3d lastVirage=null;
		for(int i=0; i<virages.size(); i++)
		{
			int sensVir=0;
			// Because of Math.abs, a near reversal (cosine close to -1) is treated like a straight
			// run and leaves lastVirage untouched.
			if(Math.abs(scals.get(i))<colinearityAngularThresholdCos)
			{
				if(lastVirage==null)
					sensVir=2;
				else
					sensVir=(RvUtilGeom.produitScalaire(lastVirage, virages.get(i))>0?1:-1);
				lastVirage=virages.get(i);
			}
			sensVirages.add(sensVir);
		}
		
		boolean[] flagBruit=new boolean[N];
		for(int i=0; i<virages.size(); i++)
		{
			// Bend i lies at reversed point i+1 but flags original index N-1-i, the knot just
			// after the bend in forward order; e.g. with N = 6, bend 2 sits at original knot 2 and
			// flags knot 3.
			int ind=N-1-i;
			if(sensVirages.get(i)==-1)
				flagBruit[ind]=true;
		}
		
		// The kept knots are the same element objects, in the original order, collected in a new
		// list.
		List<Pair<Point3d, Double>> pointsDePassageRetenus=new ArrayList<>();
		for(int i=0; i<flagBruit.length; i++)
			if(!flagBruit[i])
				pointsDePassageRetenus.add(pointsDePassage.get(i));
		return pointsDePassageRetenus;
	}

	/**
	 * Applies the same zig-zag filter as filterPointNoise to circle search elements, using the
	 * origin of each element's frame as its position. It can only remove knots, never add any.
	 * detectSnake_SAVE calls it after every accepted circle with a 10 degree threshold.
	 */
	private static List<RvCircleSearchElement> filterNoise(final List<RvCircleSearchElement> pointsDePassage, double colinearityAngularThreshold)
	{
		
		if(RvUtil.isNullOrEmpty(pointsDePassage) || pointsDePassage.size()<=3)
			return pointsDePassage;
		int N=pointsDePassage.size();
		
		double colinearityAngularThresholdCos=Math.cos(colinearityAngularThreshold);
		
		List<Point3d> lineInversee=new ArrayList<>();
		for(int k=0; k<N; k++)
			lineInversee.add(pointsDePassage.get(N-1-k).getCartesian().getOrigin());
		
		List<Vector3d> dirs=new ArrayList<>();
		for(int i=0; i<lineInversee.size()-1; i++)
			dirs.add(RvUtilGeom.vecteurUnitaire(lineInversee.get(i+1), lineInversee.get(i)));
		
		List<Vector3d> virages=new ArrayList<>();
		List<Double> scals=new ArrayList<>();
		for(int i=0; i<dirs.size()-1; i++)
		{
			virages.add(RvUtilGeom.produitVectoriel(dirs.get(i+1), dirs.get(i)));
			scals.add(RvUtilGeom.produitScalaire(dirs.get(i+1), dirs.get(i)));
		}
		
		List<Integer> sensVirages=new ArrayList<>();
		Vector3d lastVirage=null;
		for(int i=0; i<virages.size(); i++)
		{
			int sensVir=0;
			if(Math.abs(scals.get(i))<colinearityAngularThresholdCos)
			{
				if(lastVirage==null)
					sensVir=2;
				else
					sensVir=(RvUtilGeom.produitScalaire(lastVirage, virages.get(i))>0?1:-1);
				lastVirage=virages.get(i);
			}
			sensVirages.add(sensVir);
		}
		
		boolean[] flagBruit=new boolean[N];
		for(int i=0; i<virages.size(); i++)
		{
			int ind=N-1-i;
			if(sensVirages.get(i)==-1)
				flagBruit[ind]=true;
		}
		
		List<RvCircleSearchElement> pointsDePassageRetenus=new ArrayList<>();
		for(int i=0; i<flagBruit.length; i++)
			if(!flagBruit[i])
				pointsDePassageRetenus.add(pointsDePassage.get(i));
		return pointsDePassageRetenus;
	}

	/**
	 * Estimates the heading at the end of the knot list, which callers use as the axis of the next
	 * seeking head. Lists of one to three knots use closed forms. Longer lists look back over the
	 * newest knots and stop at the first pair of same-sense bends or after about ten mean radii of
	 * path.
	 */
	private static Vector3d getCurrentDirection(final List<RvCircleSearchElement> pointsDePassage)
	{
		
		if(RvUtil.isNullOrEmpty(pointsDePassage))
			return null;
		
		// A single knot has no segment, so the heading is the Z axis of that knot's own frame.
		if(pointsDePassage.size()==1)
			return pointsDePassage.get(0).getCartesian().axisZ_double();
		
		if(pointsDePassage.size()==2)
		{
			Vector3d firstDir=RvUtilGeom.vecteurUnitaire(pointsDePassage.get(0).getCartesian().getOrigin(), pointsDePassage.get(1).getCartesian().getOrigin());
			return firstDir;
		}

		if(pointsDePassage.size()==3)
		{
			// Adding the two segment vectors telescopes to p2 - p0, so the result is the direction
			// from the first knot to the third; e.g. p0 (0,0,0), p1 (1,1,0), p2 (2,0,0) gives
			// (1,0,0), and the middle knot's sideways offset cancels out.
			Vector3d dir1=RvUtilGeom.vecteur(pointsDePassage.get(0).getCartesian().getOrigin(), pointsDePassage.get(1).getCartesian().getOrigin());
			Vector3d dir2=RvUtilGeom.vecteur(pointsDePassage.get(1).getCartesian().getOrigin(), pointsDePassage.get(2).getCartesian().getOrigin());
			Vector3d dir=new Vector3d(dir1.x+dir2.x, dir1.y+dir2.y, dir1.z+dir2.z);
			dir.normalize();
			return dir;
		}

		int N=pointsDePassage.size();

		boolean bDone=false;
		int n=4;
		
		// 10 degrees
		double colinearityAngularThreshold=0.17453292519943295;
		double colinearityAngularThresholdCos=Math.cos(colinearityAngularThreshold);

		// The mean radius of all knots bounds the look-back: with radii averaging 0.05 the walk
		// stops once the gathered path is longer than 0.5.
		double radiusMean=0;
		for(RvCircleSearchElement elem : pointsDePassage)
			radiusMean+=elem.r;
		radiusMean/=pointsDePassage.size();
		double maxL=10*radiusMean;
		double L=0;
		
		// line holds the four newest knots, newest first, and L accumulates their path length; N
		// is at least 4 here, so currInd stays a valid index.
		List<Point3d> line=new ArrayList<>();
		int currInd=N-1;
		for(int k=0; k<n; k++)
		{
			line.add(pointsDePassage.get(currInd).getCartesian().getOrigin());
			if(k>0)
				L+=RvUtilGeom.distance(line.get(k-1), line.get(k));
			currInd--;
		}
		
		List<Vector3d> dirs=new ArrayList<>();
		for(int i=0; i<line.size()-1; i++)
			dirs.add(RvUtilGeom.vecteurUnitaire(line.get(i+1), line.get(i)));
		
		List<Vector3d> virages=new ArrayList<>();
		List<Double> scals=new ArrayList<>();
		for(int i=0; i<dirs.size()-1; i++)
		{
			virages.add(RvUtilGeom.produitVectoriel(dirs.get(i+1), dirs.get(i)));
			scals.add(RvUtilGeom.produitScalaire(dirs.get(i+1), dirs.get(i)));
		}
		
		// Bends are tagged as in filterNoise: the first counted bend is 2, later same-sense bends
		// are 1 and opposite-sense bends are -1.
		List<Integer> sensVirages=new ArrayList<>();
		Vector3d lastVirage=null;
		for(int i=0; i<virages.size(); i++)
		{
			int sensVir=0;
			if(Math.abs(scals.get(i))<colinearityAngularThresholdCos)
			{
				if(lastVirage==null)
					sensVir=2;
				else
					sensVir=(RvUtilGeom.produitScalaire(lastVirage, virages.get(i))>0?1:-1);
				lastVirage=virages.get(i);
			}
			sensVirages.add(sensVir);
		}
		
		// If two same-sense bends already appear among the four newest knots, the heading comes
		// from the Z axis of the oldest knot's frame (index 0), not from the recent geometry.
		for(int i=0; i<sensVirages.size(); i++)
			if(sensVirages.get(i)==1)
				return pointsDePassage.get(0).getCartesian().axisZ_double();
		
		// walk further back along the line until a turn in the same sense shows up
		do
		{
			if(bDone)
				return RvUtilGeom.vecteurUnitaire(line.get(line.size()-1), line.get(0));
			currInd--;
			// The walk ends when no older knot is left or the gathered path already exceeds maxL.
			// It then returns the chord from the oldest gathered knot to the newest; e.g. after
			// six gathered knots, the chord runs from line[5] to line[0]. L is checked before the
			// next knot is added, so the path may overshoot maxL by one segment.
			if(currInd<0 || L>maxL)
			{
				bDone=true;
				return RvUtilGeom.vecteurUnitaire(line.get(line.size()-1), line.get(0));
			}
			
			line.add(pointsDePassage.get(currInd).getCartesian().getOrigin());
			L+=RvUtilGeom.distance(line.get(line.size()-1), line.get(line.size()-2));
			dirs.add(RvUtilGeom.vecteurUnitaire(line.get(line.size()-1), line.get(line.size()-2)));
			virages.add(RvUtilGeom.produitVectoriel(dirs.get(dirs.size()-1), dirs.get(dirs.size()-2)));
			scals.add(RvUtilGeom.produitScalaire(dirs.get(dirs.size()-1), dirs.get(dirs.size()-2)));

			int sensVir=0;
			// In this extension the first counted bend is tagged 1 directly, not 2 as above, so
			// when no bend was counted earlier, a single bend here ends the loop.
			if(Math.abs(scals.get(virages.size()-1))<colinearityAngularThresholdCos)
			{
				Vector3d virage=virages.get(virages.size()-1);
				if(lastVirage==null)
					sensVir=1;
				else
					sensVir=(RvUtilGeom.produitScalaire(lastVirage, virage)>0?1:-1);
				lastVirage=virage;
			}
			sensVirages.add(sensVir);
		}
		while(sensVirages.get(sensVirages.size()-1)!=1);
		bDone=true;
		
		// The knot that produced the same-sense bend is left out: the chord runs from the
		// second-oldest gathered knot, line[size-2], to the newest.
		return RvUtilGeom.vecteurUnitaire(line.get(line.size()-2), line.get(0));
	}

	/**
	 * Convenience overload that runs the same trace with bMultiSearch set to false.
	 */
	public static RvGenericTubeItem detectSnake(Point3d startCenter, Vector3d startDirection, double startRadius, RvOctreeContext octreeContext,
			int nbSuccessiveStepsWithNoInfoAllowed, String algoResultDirectory, String seedName, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, boolean bUpdateOnTheFly, RvDEItemGroup parentGroup)
	{
		return (detectSnake(startCenter, startDirection, startRadius, octreeContext, nbSuccessiveStepsWithNoInfoAllowed, algoResultDirectory,
				seedName, temporarilyLoadedOctreeNodes, bUpdateOnTheFly, parentGroup, false));
	}

	/**
	 * Places the next seeking frame one step ahead of the last knot's centre along the current
	 * heading, plus one more step for each step that already yielded nothing. The frame's vertical
	 * axis follows that heading. With no knots it starts at startCenter with startDirection, and
	 * only the no-info offset applies. E.g. step 0.1 and two empty steps put the head 0.3 past the
	 * last centre (0.1 + 2 x 0.1).
	 */
	private static RvCartesianSystem calculateSeekingHead(List<RvCircleSearchElement> pointsDePassage, Point3d startCenter, Vector3d startDirection, double stepInMeters, int nbSuccessiveStepsWithNoInfo)
	{
		RvCircleSearchElement ultimateValidSe=(RvUtil.isNullOrEmpty(pointsDePassage)?null:pointsDePassage.get(pointsDePassage.size()-1));
		Vector3d currDirection=(ultimateValidSe==null? startDirection : getCurrentDirection(pointsDePassage));
		Point3d ultimateValidPosition=(ultimateValidSe==null?null:ultimateValidSe.getCenter());
		Point3d currPosition=(ultimateValidPosition==null?startCenter : RvUtilGeom.additionne(ultimateValidPosition, currDirection, stepInMeters));
		currPosition=RvUtilGeom.additionne(currPosition, currDirection, nbSuccessiveStepsWithNoInfo*stepInMeters);
		RvCartesianSystem seekingHead=new RvCartesianSystem();
		seekingHead.setOrigin(currPosition);
		seekingHead.setVerticalAxis(currDirection, false);
		return(seekingHead);
	}
	
	/**
	 * Traces one direction by fitting sections. Each step fetches the points of a box ahead of the
	 * current centre, fits a direction and a length, and adds a REAL knot at centre + direction x
	 * length. When nothing fits, the centre advances blindly by the box length and a FAKE knot is
	 * added. The radius stays startRadius throughout. The method returns the live display tube
	 * when updating on the fly, and otherwise a new tube that is not added to the DE.
	 */
	public static RvGenericTubeItem detectSnake(Point3d startCenter, Vector3d startDirection, double startRadius, RvOctreeContext octreeContext,
			int nbSuccessiveStepsWithNoInfoAllowed, String algoResultDirectory, String seedName, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, boolean bUpdateOnTheFly, RvDEItemGroup parentGroup, boolean bMultiSearch)
	{
		// Simplification tolerance for the live tube, as a fraction of the mean radius: radius
		// 0.05 gives a tolerance of 0.005.
		double distanceToleranceRatioWrtRadius=0.1;
		
		// Fitting windows shrink from 3.0 radii in 8 steps of 0.275 radius: 3.0, 2.725, and so on
		// down to 1.075. The 0.8 end itself is never tried, because the loop stops before step 8.
		double rotuleLengthRatioMax=3.0;
		double rotuleLengthRatioMin=0.8;
		int nbRotuleLengthSteps=8;
		
		// A fitted direction more than 45 degrees away from the search direction is rejected by
		// detectNewDirectionUsingAdaptiveRotule.
		double angleThreshold=RvUtilGeom.deg2rad(45f);
		double angleThresholdCos=Math.cos(angleThreshold);
		
		// Bends under 5 degrees do not widen the search; larger bends add extra search directions
		// spaced 5 degrees apart.
		double tinyAngleThreshold=RvUtilGeom.deg2rad(5f);
		double angleStep=RvUtilGeom.deg2rad(5f);
		
		double deltaRotuleLengthRatio=rotuleLengthRatioMax-rotuleLengthRatioMin;
		double deltaRotuleStep=deltaRotuleLengthRatio/nbRotuleLengthSteps;

		RvProject project=octreeContext.getProject();
		
		int iStep=0;
		boolean bDone=false;
		Vector3d currDirection=startDirection;
		Point3d currCenter=startCenter;
		double currRadius=startRadius;

		// Blind advance allowed before stopping, in radii. With radius 1 each blind step adds 3,
		// so two blind steps (6) are tolerated and the third (9) triggers the stop logic.
		double maxStretchNoInfoWrtRadius=6.0f;
		double currStretchNoInfo=0f;
		
		// Copy of the knots taken at the first stop; the final result keeps whichever of this copy
		// and the retried path has more knots.
		List<RvTriplet<Point3d, Double, Integer>> pointsDePassageSave=null;
		int lastChance_ligneDroite=0, lastChance_virage=1, lastChanceIndex=-1;
		
		Map<Integer, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode>> mapStepNeighBorhood=new HashMap<>();
		
		List<RvTriplet<Point3d, Double, Integer>> pointsDePassage=new ArrayList<>();
		// The SEED knot survives the FAKE clean-up, so the list never becomes empty and the final
		// mean radius never divides by zero.
		pointsDePassage.add(new RvTriplet<>(currCenter, currRadius, SEED));
		
		RvGenericTubeItem embeddingTubeTmp=null;
		RvGenericTubeItem tubeTmp=null;

		while(!bDone)
		{
			iStep++;
			Rvlog.logger.debug("STEP "+iStep);

			// The fetched box always spans the longest window of 3 radii; the shorter windows
			// tried later only discard points from this same set.
			double rotuleLength=rotuleLengthRatioMax*currRadius;
			
			List<IRvSpatialIndexingRecord> slicePoints=getPointsTowards(currCenter, currDirection, octreeContext, currRadius, rotuleLength, temporarilyLoadedOctreeNodes);
			if(RvUtil.isNullOrEmpty(slicePoints))
			{
				currCenter=RvUtilGeom.additionne(currCenter, currDirection, rotuleLength);
				pointsDePassage.add(new RvTriplet<>(currCenter, currRadius, FAKE));
				currStretchNoInfo+=rotuleLength;

				Rvlog.logger.debug("   we don't have any points here => we keep moving towards "+currDirection+" (currStretchNoInfo = "+currStretchNoInfo+")");
			}
			else
			{
				
				RvTriplet<Vector3d, Double, Double> newVertebraInfo=null;
				try
				{
					
					// This local list shadows the static searchDirections. The current heading is
					// added first, so extra directions are used only when it fails.
					List<Vector3d> searchDirections=new ArrayList<>();
					searchDirections.add(currDirection);
					
					boolean bFilterPoints=false;
					// Needs at least four knots, FAKE ones included, to measure the last bend
					// formed by the three newest knots.
					if(pointsDePassage.size()>3)
					{
						RvTriplet<Point3d, Double, Integer> lastVertebra=pointsDePassage.get(pointsDePassage.size()-1);
						RvTriplet<Point3d, Double, Integer> prevVertebra=pointsDePassage.get(pointsDePassage.size()-2);
						RvTriplet<Point3d, Double, Integer> prevPrevVertebra=pointsDePassage.get(pointsDePassage.size()-3);
						Point3d lastP=lastVertebra.getFirst();
						Point3d prevP=prevVertebra.getFirst();
						Point3d prevPrevP=prevPrevVertebra.getFirst();
						Vector3d lastV=RvUtilGeom.vecteurUnitaire(prevP, lastP);
						Vector3d prevV=RvUtilGeom.vecteurUnitaire(prevPrevP, prevP);
						
						// Axis-angle rotation that takes the previous segment onto the last one; a
						// null result leaves only the current heading in the list.
						Vector4d axisAngle=RvMatrixTransformation.getAxisAngle_Vector4(prevV, lastV);
						if(axisAngle!=null)
						{
							double angle=axisAngle.w;
							Vector3d axis=new Vector3d(axisAngle.x, axisAngle.y, axisAngle.z);
							if(Math.abs(angle)>tinyAngleThreshold)
							{
								// The fan spans twice the last bend on each side. A 12 degree bend
								// gives 24 degrees and nbSteps = 4, which adds directions at plus
								// and minus 5, 10 and 15 degrees, rotated from the last segment
								// about the bend axis: 6 extras in all.
								double searchAngle=2f*angle;
								int nbSteps=(int)(Math.abs(searchAngle)/angleStep);
								if(nbSteps>0)
								{
									for(int i=1; i<nbSteps; i++)
									{
										searchDirections.add(RvMatrixTransformation.rotateVectorFast(lastV, axis, +i*angleStep));
										searchDirections.add(RvMatrixTransformation.rotateVectorFast(lastV, axis, -i*angleStep));
									}
								}
							}
						}
					}
					
					// The first direction in list order whose adaptive fit succeeds wins. The
					// current heading is tried first, then small rotations before larger ones,
					// alternating positive and negative.
					for(Vector3d searchDir : searchDirections)
					{
						newVertebraInfo=detectNewDirectionUsingAdaptiveRotule(currCenter, searchDir, slicePoints, currRadius, rotuleLengthRatioMax, deltaRotuleStep, nbRotuleLengthSteps, angleThresholdCos, bFilterPoints);
						if(newVertebraInfo!=null)
							break;
					}
					
					if(newVertebraInfo!=null)
					{
						// The new knot lies at the far end of the fitted section, so successive
						// knots are about one fitted length apart; any success resets the
						// blind-stretch counter.
						currDirection=newVertebraInfo.getFirst();
						double vertebraLength=newVertebraInfo.getThird();
						
						currCenter=RvUtilGeom.additionne(currCenter, currDirection, vertebraLength);
						pointsDePassage.add(new RvTriplet<>(currCenter, currRadius, REAL));
						currStretchNoInfo=0;
					}
				}
				catch(Exception e)
				{
					// Any exception during the fit is logged and then treated like a failed fit,
					// so the step falls through to the blind advance below.
					Rvlog.logger.error("error in detectSnake");
					Rvlog.logger.error(Rvlog.toString(e));
				}
				
				// Reached when no direction fitted or the fit threw an exception; the centre moves
				// ahead along the unchanged heading by the full box length.
				if(newVertebraInfo==null)
				{
					
					currCenter=RvUtilGeom.additionne(currCenter, currDirection, rotuleLength);
					pointsDePassage.add(new RvTriplet<>(currCenter, currRadius, FAKE));
					currStretchNoInfo+=rotuleLength;

					Rvlog.logger.debug("   it seems we have an obstacle here => we keep moving towards "+currDirection+" (currStretchNoInfo = "+currStretchNoInfo+")");
				}
			}
			
			// Stop logic: FAKE knots are dropped first, so only the seed and the REAL knots
			// remain.
			if(currStretchNoInfo>maxStretchNoInfoWrtRadius*currRadius)
			{
				Rvlog.logger.debug("   too much speculation => we have to stop");
				
				List<RvTriplet<Point3d, Double, Integer>> pointsDePassageNettoye=new ArrayList<>();
				for(RvTriplet<Point3d, Double, Integer> elem : pointsDePassage)
				{
					if(elem.getThird()==FAKE)
						continue;
					pointsDePassageNettoye.add(elem);
				}
				pointsDePassage=pointsDePassageNettoye;

				// Runs only once, because pointsDePassageSave stays set afterwards, and only with
				// more than two knots left. It saves a copy, drops the last knot and re-aims along
				// the segment between the two knots now at the end. It then restarts from a point
				// computed from the dropped knot, the knot before the new last one and that
				// heading. The restart counts as one blind step.
				if(pointsDePassageSave==null && pointsDePassage.size()>2)
				{
					Rvlog.logger.debug("   SECOND CHANCE :");
					
					pointsDePassageSave=new ArrayList<>();
					pointsDePassageSave.addAll(pointsDePassage);

					RvTriplet<Point3d, Double, Integer> elemToRemove=pointsDePassage.get(pointsDePassage.size()-1);
					Point3d removedPoint=elemToRemove.getFirst();
					pointsDePassage.remove(pointsDePassage.size()-1);
					currStretchNoInfo=0;
					
					RvTriplet<Point3d, Double, Integer> lastElem=pointsDePassage.get(pointsDePassage.size()-1);
					RvTriplet<Point3d, Double, Integer> prevElem=pointsDePassage.get(pointsDePassage.size()-2);
					
					currDirection=RvUtilGeom.vecteurUnitaire(prevElem.getFirst(), lastElem.getFirst());
					
					currCenter=RvUtilGeom.intersectionDroitePlan(removedPoint, currDirection, prevElem.getFirst(), currDirection);
					pointsDePassage.add(new RvTriplet<>(currCenter, currRadius, FAKE));
					currStretchNoInfo+=rotuleLength;
				}
				else
				{
					// Reached on the second stop, or on a first stop with two knots or fewer: the
					// longer of the saved and current knot lists is kept and the loop ends.
					if(pointsDePassageSave!=null && pointsDePassageSave.size()>pointsDePassage.size())
						pointsDePassage=pointsDePassageSave;
					
					bDone=true;
				}
			}

			Rvlog.logger.debug("   updating current node : now has "+pointsDePassage.size()+" knots, current direction is "+currDirection);

			// Refreshes the live tube on every step, FAKE knots included, with simplification on
			// and exclusion off, so this tracer never creates an embedding tube. A null result
			// (fewer than two knots) keeps the previous tubes.
			RvGenericTubeItem[] result=updateCurrentTubeWithPoints(pointsDePassage, tubeTmp, embeddingTubeTmp, seedName, octreeContext, bUpdateOnTheFly, parentGroup, true, distanceToleranceRatioWrtRadius, false);
			if(result!=null)
			{
				tubeTmp=result[0];
				embeddingTubeTmp=result[1];
				
				if(result[0]!=null)
					Rvlog.logger.debug("                         : current snake composed of "+result[0].nbCalculatedVertices()+" vertices");
			}
		}

		// Removes the exclusion clipping if an embedding tube was ever registered, so the shared
		// context carries no clipping from this run.
		if(embeddingTubeTmp!=null)
			octreeContext.removeVolumeClipping(embeddingTubeTmp);

		Rvlog.logger.debug("---> cylinder seed "+seedName+": done analyzing "+(RvUtil.isNullOrEmpty(pointsDePassage)?"":(" => found pointsDePassage of size "+pointsDePassage.size())));
		
		List<Point3d> line=new ArrayList<>();
		double radiusMean=0;
		for(RvTriplet<Point3d, Double, Integer> elem : pointsDePassage)
		{
			line.add(elem.getFirst());
			radiusMean+=elem.getSecond();
		}
		radiusMean/=pointsDePassage.size();

		// When updating on the fly, the live tube is returned as is; it is already in the DE and
		// built from simplified knots. Otherwise a new tube is built through every remaining knot,
		// and it is not introduced to the DE.
		RvGenericTubeItem tube=null;
		if(bUpdateOnTheFly && tubeTmp!=null)
			tube=tubeTmp;
		else
		{
			tube=new RvGenericTubeItem(null, project);
			tube.setWithElbows_DUM(false);
			tube.setGeometry_DUM(line);
			tube.setRadius(radiusMean, false);
			tube.name(seedName, false);
			tube.doneCreating_DUM();
		}
		return(tube);
	}
	
	/**
	 * Returns the points inside a square box of side 3 radii, centred on the heading and reaching
	 * from the current centre to rotuleLength ahead; e.g. radius 0.1 and length 0.3 give a 0.3 x
	 * 0.3 x 0.3 box. Returns null when the context, centre or heading is null.
	 */
	private static List<IRvSpatialIndexingRecord> getPointsTowards(Point3d currCenter, Vector3d currDirection, RvOctreeContext octreeContext, double currRadius, double rotuleLength, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes)
	{
		double width=3f*currRadius;

		if(octreeContext==null || currCenter==null || currDirection==null)
			return(null);
		RvProject project=octreeContext.getProject();
		
		RvCartesianSystem sliceCartesian=new RvCartesianSystem();
		sliceCartesian.setOrigin(currCenter);
		sliceCartesian.setVerticalAxis(currDirection, false);
		RvGenericBoxItem sliceArea=RvGenericBoxItem.createBox(sliceCartesian, project, -width/2f, -width/2f, 0f, width/2f, width/2f, rotuleLength, "", 0f, false, false, false, false, false);
		List<RegionContainer> insideTheseVolumes=new ArrayList<>();
		insideTheseVolumes.add(new ClippingContainer(sliceArea, project));
		// The ISOLATE clipping restricts the query to the box. It is removed right after the
		// query, so the next query sees the full cloud again.
		octreeContext.addVolumeClipping(sliceArea, project, RvClippingManager.ClippingState.ISOLATE, 0f);
		List<IRvSpatialIndexingRecord> slicePoints=RvUtilPointCloud.getPoints(octreeContext, project, 2, null, 0, Coord3D::new, temporarilyLoadedOctreeNodes);
		octreeContext.removeVolumeClipping(sliceArea);
		return(slicePoints);
	}

	/**
	 * Runs the section fit with windows that shrink from rotuleLengthRatioMax radii by
	 * deltaRotuleStep per try. It returns the first result whose direction lies within the angle
	 * threshold of the search direction. A fit that is too oblique is discarded and the next,
	 * shorter window is tried. Returns null after nbRotuleLengthSteps unsuccessful tries.
	 */
	private static RvTriplet<Vector3d, Double, Double> detectNewDirectionUsingAdaptiveRotule(Point3d currCenter, Vector3d currDirection, List<IRvSpatialIndexingRecord> slicePoints, double currRadius, double rotuleLengthRatioMax, double deltaRotuleStep, int nbRotuleLengthSteps, double angleThresholdCos, boolean bFilterPoints)
	{
		RvTriplet<Vector3d, Double, Double> newVertebraInfo=null;
		for(int iRotuleStep=0; iRotuleStep<nbRotuleLengthSteps; iRotuleStep++)
		{
			double rotuleLength=(rotuleLengthRatioMax-iRotuleStep*deltaRotuleStep)*currRadius;
			newVertebraInfo=detectNewDirection(currCenter, currDirection, slicePoints, currRadius, rotuleLength, bFilterPoints);
			if(newVertebraInfo!=null)
			{
				if(RvUtilGeom.areSimilar(newVertebraInfo.getFirst(), currDirection, angleThresholdCos, false))
					return(newVertebraInfo);
				else
				{
					Rvlog.logger.debug("   we found a vertebra but its angle is too big");
					newVertebraInfo=null;
				}
			}
		}
		return(null);
	}
	
	/**
	 * Fits the RvAlgoCylinderRotuleLevenbergMarquardt model with the current radius to the points
	 * ahead. It returns the global unit axis, the radius, and the largest projection of a point on
	 * that axis as the section length. Points are expressed in a frame whose X axis is the search
	 * direction, and the fit starts from fixed parameters (pi/2, 0). Returns null on missing
	 * input, a failed fit or a score above 1e-5.
	 */
	private static RvTriplet<Vector3d, Double, Double> detectNewDirection(Point3d currCenter, Vector3d currDirection, List<IRvSpatialIndexingRecord> slicePoints, double currRadius, double rotuleLength, boolean bFilterPoints)
	{
		double scoreThreshold=0.00001;
		
		if(RvUtil.isNullOrEmpty(slicePoints) || currCenter==null || currDirection==null)
			return(null);
		
		Vector3d[] planeAxes=RvCartesianSystem.getGenericPlaneAxis(currDirection, false);
		
		Vector3d axisX=currDirection;
		Vector3d axisY=planeAxes[0];
		Vector3d axisZ=planeAxes[1];
		
		RvCartesianSystem rotuleSystem=new RvCartesianSystem();
		rotuleSystem.setOrigin(currCenter);
		rotuleSystem.setAxis(axisX, axisY, false, false);

		List<IRvSpatialIndexingRecord> slicePointsInRotuleSys=new ArrayList<>();
		
		double xmin = Double.POSITIVE_INFINITY;
	    double xmax = Double.NEGATIVE_INFINITY;
		
	    for(IRvSpatialIndexingRecord rec : slicePoints)
	    {
	    	Point3d P=rec.getCoordsD();
	        double xloc = rotuleSystem.getLocalX(P);
	        double yloc = rotuleSystem.getLocalY(P);
	        double zloc = rotuleSystem.getLocalZ(P);
            // Only points between the centre plane and rotuleLength ahead take part; e.g. a window
            // of 0.245 drops a point at local x 0.3 that the 0.3-long box had fetched.
            if(xloc<0 || xloc>rotuleLength)
                continue;
            
            if(xloc<xmin)
                xmin=xloc;
            if(xloc>xmax)
                xmax=xloc;
	        
            slicePointsInRotuleSys.add(new SimpleCoord3D(xloc, yloc, zloc));
	    }

	    List<IRvSpatialIndexingRecord> retainedPointsInRotuleSys=slicePointsInRotuleSys;
	    
	    if(bFilterPoints)
	    {
	    	double voxelSize=currRadius/10f;
		    RvVoxelGrid grid=new RvVoxelGrid(100, voxelSize, slicePointsInRotuleSys, null);
		    grid.identifyDistinctForms();

		    // keep the forms crossed by the expected circle section
		    Set<Integer> retainedFormIds=new HashSet<>();
		    for(Point2f Punit : unitCircle)
		    {
	    		IRvVoxel cell=grid.getCell(0, currRadius*Punit.x, currRadius*Punit.y);
		    	if(cell!=null)
		    		retainedFormIds.add(cell.getFormId());
		    }
		    
		    for(Integer formId : retainedFormIds)
		    {
		    	RvVoxelForm form=grid.getForm(formId);
		    	if(form!=null && !RvUtil.isNullOrEmpty(form.getPoints()))	
		    		retainedPointsInRotuleSys.addAll(form.getPoints());
		    }
	    }
	    
	    double[] parametresInitiaux=new double[2];
	    parametresInitiaux[0]=Math.PI/2f;
	    parametresInitiaux[1]=0f;
        double[] pointsScores=new double[retainedPointsInRotuleSys.size()];
        RvMeanSquareFitParameters fitter=new RvAlgoCylinderRotuleLevenbergMarquardt(currRadius);
        fitter.setParameters(parametresInitiaux);
        fitter.methodeLevenbergMarquardt(retainedPointsInRotuleSys, null, pointsScores);
        double[] parametresOptimises=fitter.getParameters();
        if(parametresOptimises==null || (fitter.getScore()>scoreThreshold))
            return(null);

        Vector3d axisInRotuleSys=RvAlgoCylinderRotuleLevenbergMarquardt.getAxis(parametresOptimises);
        // Flipping the axis to a non-negative X component makes it point forward along the search
        // direction, whichever sign the fit returned.
        if(axisInRotuleSys.x<0)
        	axisInRotuleSys.negate();
        
        // The section length is the largest projection of the kept points on the axis; e.g. axial
        // values 0.05, 0.17 and 0.28 give 0.28, which detectSnake then uses as the step to the
        // next knot.
        double lengthMax=Double.NEGATIVE_INFINITY;
        for(IRvSpatialIndexingRecord rec : retainedPointsInRotuleSys)
        {
        	double scal=RvUtilGeom.produitScalaire(rec.getXD(), rec.getYD(), rec.getZD(), axisInRotuleSys.x, axisInRotuleSys.y, axisInRotuleSys.z);
        	if(scal>lengthMax)
        		lengthMax=scal;
        }

        // The axis goes back from the local frame to global coordinates; the radius is returned
        // unchanged in the middle slot.
        Vector3d axis=rotuleSystem.localToGlobal_Vector(axisInRotuleSys.x, axisInRotuleSys.y, axisInRotuleSys.z);
        return(new RvTriplet<>(axis, currRadius, lengthMax));
	}
	
	/**
	 * Branching tracer over a set of search nodes. Each node keeps its own knot list, empty-step
	 * counter and done flag in its data manager, under "pointsDePassage",
	 * "nbSuccessiveStepsWithNoInfo" and "doneSearching". One node advances at a time using the
	 * cylindrical circle search; with bMultiSearch, extra candidates and sharp-bend retries spawn
	 * child nodes. When no open node is left, the longest polyline wins. Fewer than 10 knots
	 * returns null.
	 */
	@SuppressWarnings("unused")
	public static RvGenericTubeItem detectSnake_SAVE(Point3d startCenter, Vector3d startDirection, double startRadius, RvOctreeContext octreeContext,
			int nbSuccessiveStepsWithNoInfoAllowed, String algoResultDirectory, String seedName, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, boolean bUpdateOnTheFly, RvDEItemGroup parentGroup, boolean bMultiSearch)
	{
		double distanceToleranceRatioWrtRadius=0.2;
		// 10 degrees
		double colinearityAngularThreshold=0.17453292519943295;

		RvProject project=octreeContext.getProject();
		
		Set<RvBaseOBS> nodeFlatSet=new HashSet<>();
		RvBaseOBS root=new RvBaseOBS();
		nodeFlatSet.add(root);
		boolean bDone=false;
		root.dataManager().setConfigurationItem("pointsDePassage", new ArrayList<RvCircleSearchElement>());
		root.dataManager().setConfigurationItem("nbSuccessiveStepsWithNoInfo", 0);
		
		RvBaseOBS currNode=root;
		RvGenericTubeItem embeddingTubeTmp=null;
		RvGenericTubeItem tubeTmp=null;
		
		int iStep=0;
		
		// The search radius and the step both stay at the start radius here; e.g. radius 0.1 gives
		// a step of 0.1.
		double radiusMeanSoFar=startRadius;
		double stepInMeters=1f*startRadius;
		
		while(!bDone)
		{
			// These counts only feed the step log; they do not drive the loop.
			int nbAlive=0, nbDone=0;
			for(RvBaseOBS node : nodeFlatSet)
			{
				if(!node.dataManager().getBoolean("doneSearching", false))
					nbAlive++;
				else
					nbDone++;
			}
			
			int stepStartingAtOne=iStep+1;
			Rvlog.logger.debug("STEP "+stepStartingAtOne+" : ANALYZED = "+nbDone+", ON-GOING = "+nbAlive);

			int nbSuccessiveStepsWithNoInfo=currNode.dataManager().getInt("nbSuccessiveStepsWithNoInfo", 0);
			@SuppressWarnings("unchecked") List<RvCircleSearchElement> pointsDePassage=(List<RvCircleSearchElement>)currNode.dataManager().getConfigurationItem("pointsDePassage");
			
			// Inline version of calculateSeekingHead: one step past the node's last knot, plus one
			// step per empty step already counted on that node.
			RvCircleSearchElement ultimateValidSe=(RvUtil.isNullOrEmpty(pointsDePassage)?null:pointsDePassage.get(pointsDePassage.size()-1));
			Vector3d currDirection=(ultimateValidSe==null? startDirection : getCurrentDirection(pointsDePassage));
			Point3d ultimateValidPosition=(ultimateValidSe==null?null:new Point3d(ultimateValidSe.cx(), ultimateValidSe.cy(), ultimateValidSe.cz()));
			Point3d currPosition=(ultimateValidPosition==null?startCenter : RvUtilGeom.additionne(ultimateValidPosition, currDirection, stepInMeters));
			
			
			currPosition=RvUtilGeom.additionne(currPosition, currDirection, nbSuccessiveStepsWithNoInfo*stepInMeters);
			
			RvCartesianSystem seekingHead=new RvCartesianSystem();
			seekingHead.setOrigin(currPosition);
			seekingHead.setVerticalAxis(currDirection, false);
			
			List<RvCircleSearchElement> suitableCircles=getSuitableCirclesTowards_CYLINDRICAL(seekingHead, ultimateValidPosition, project, radiusMeanSoFar, octreeContext, temporarilyLoadedOctreeNodes, algoResultDirectory, seedName+"_step_"+(stepStartingAtOne));
			if(!RvUtil.isNullOrEmpty(suitableCircles))
			{
				
				Rvlog.logger.debug("   found "+suitableCircles.size()+" circles");

				// The lowest params score wins and circles without params are skipped; if no
				// circle has params, the first one is used.
				RvCircleSearchElement bestCircle=null;
				int bestIndex=-1;
				double bestScore=Double.POSITIVE_INFINITY;
				bestCircle=null;
				int ind=-1;
				for(RvCircleSearchElement elem : suitableCircles)
				{
					ind++;
					if((elem.params!=null) && (elem.params.getScore()<bestScore))
					{
						bestCircle=elem;
						bestIndex=ind;
						bestScore=elem.params.getScore();
					}
				}
				if(bestCircle==null)
					bestCircle=suitableCircles.get(0);
				
				// Every other scored circle starts a child node holding a copy of the current
				// knots plus that circle, with its counter at zero; the current node carries on
				// with the best circle.
				if(bMultiSearch && suitableCircles.size()>1)
				{
					ind=-1;
					for(RvCircleSearchElement elem : suitableCircles)
					{
						ind++;
						if(elem.params!=null && ind!=bestIndex)
						{
							RvBaseOBS newNode=new RvBaseOBS();
							nodeFlatSet.add(newNode);
		
							List<RvCircleSearchElement> nouveauxPointsDePassage=new ArrayList<>();
							nouveauxPointsDePassage.addAll(pointsDePassage);
							nouveauxPointsDePassage.add(elem);
							newNode.dataManager().setConfigurationItem("pointsDePassage", nouveauxPointsDePassage);
							newNode.dataManager().setConfigurationItem("nbSuccessiveStepsWithNoInfo", 0);
							
							currNode.addChild(newNode);
							
							Rvlog.logger.debug("   created a new seed with "+nouveauxPointsDePassage.size()+" knots (as a child of current node)");
						}
					}
				}

				pointsDePassage.add(bestCircle);
				// filterNoise may return a new, shorter list, so the node's entry is replaced with
				// its result rather than relying on the add above.
				pointsDePassage=filterNoise(pointsDePassage, colinearityAngularThreshold);
				currNode.dataManager().setConfigurationItem("pointsDePassage", pointsDePassage);
				
				Rvlog.logger.debug("   updating current node : now has "+pointsDePassage.size()+" knots");
				
				// Exclusion is on here: the embedding tube hides points along the traced path.
				// Since the clipping lives in the shared context, this affects the later searches
				// of every node.
				RvGenericTubeItem[] result=updateCurrentTube(pointsDePassage, tubeTmp, embeddingTubeTmp, seedName, octreeContext, bUpdateOnTheFly, parentGroup, true, distanceToleranceRatioWrtRadius, true);
				if(result!=null)
				{
					tubeTmp=result[0];
					embeddingTubeTmp=result[1];
				}
				nbSuccessiveStepsWithNoInfo=0;
				
				currNode.dataManager().setConfigurationItem("nbSuccessiveStepsWithNoInfo", nbSuccessiveStepsWithNoInfo);
			}
			else
			{
				nbSuccessiveStepsWithNoInfo+=1;
				currNode.dataManager().setConfigurationItem("nbSuccessiveStepsWithNoInfo", nbSuccessiveStepsWithNoInfo);
				
				Rvlog.logger.debug("   didn't find any circle : nbSuccessiveStepsWithNoInfo = "+nbSuccessiveStepsWithNoInfo);
				
				
				// Only on the first empty step of a node with at least three knots. If the last
				// bend is sharp (absolute cosine below 0.5, between 60 and 120 degrees), a child
				// node retries without the last knot. It starts as many steps ahead as the dropped
				// segment was long; e.g. a 0.25 segment with a 0.1 step gives 2.
				if(bMultiSearch && nbSuccessiveStepsWithNoInfo==1 && pointsDePassage!=null && pointsDePassage.size()>2)
				{
					
					
					int nb=pointsDePassage.size();
					Point3d P1=pointsDePassage.get(nb-3).getCenter();
					Point3d P2=pointsDePassage.get(nb-2).getCenter();
					Point3d P3=pointsDePassage.get(nb-1).getCenter();
					double L=RvUtilGeom.distance(P2, P3);
					Vector3d prevDir=RvUtilGeom.vecteurUnitaire(P1, P2);
					Vector3d currDir=RvUtilGeom.vecteurUnitaire(P2, P3);
					double scalThreshold=0.5;
					if(Math.abs(RvUtilGeom.produitScalaire(prevDir, currDir))<scalThreshold)
					{
						RvBaseOBS newNode=new RvBaseOBS();
						nodeFlatSet.add(newNode);
	
						List<RvCircleSearchElement> pointsDePassageSansDerniereVertebre=new ArrayList<>();
						for(int i=0; i<nb-1; i++)
							pointsDePassageSansDerniereVertebre.add(pointsDePassage.get(i));
						
						int nbStepsNoInfo=Math.max(1, (int)(L/stepInMeters));

						newNode.dataManager().setConfigurationItem("pointsDePassage", pointsDePassageSansDerniereVertebre);
						newNode.dataManager().setConfigurationItem("nbSuccessiveStepsWithNoInfo", nbStepsNoInfo);
						
						currNode.addChild(newNode);
						
						Rvlog.logger.debug("   created a new seed with "+pointsDePassageSansDerniereVertebre.size()+" knots (invalidating current vertex)");
					}
				}
			}
			
			// An exhausted node is closed and the next open node is taken from the HashSet. Its
			// iteration order is unspecified, so nodes are not necessarily resumed in creation
			// order.
			if(nbSuccessiveStepsWithNoInfo>nbSuccessiveStepsWithNoInfoAllowed)
			{
				currNode.dataManager().setConfigurationItem("doneSearching", true);
				Rvlog.logger.debug("   done investigating current node");
				
				currNode=null;
				for(RvBaseOBS node : nodeFlatSet)
				{
					if(!node.dataManager().getBoolean("doneSearching", false))
					{
						currNode=node;
						Rvlog.logger.debug("   found a new seed to investigate => setting this seed as being the current node");
						break;
					}
				}
				
				if(currNode==null)
				{
					Rvlog.logger.debug("   didn't find any seed to investigate => WE'RE DONE!");
					
					bDone=true;
					break;
				}
			}
			
			iStep++;
		}
		if(embeddingTubeTmp!=null)
			octreeContext.removeVolumeClipping(embeddingTubeTmp);
		
		// Picks the node whose knot polyline is longest; nodes with fewer than two knots are
		// ignored.
		double maxLength=Double.NEGATIVE_INFINITY;
		List<RvCircleSearchElement> bestSnake=null;
		for(RvBaseOBS node : nodeFlatSet)
		{
			@SuppressWarnings("unchecked") List<RvCircleSearchElement> pointsDePassage=(List<RvCircleSearchElement>)node.dataManager().getConfigurationItem("pointsDePassage");
			if(RvUtil.isNullOrEmpty(pointsDePassage) || pointsDePassage.size()<2)
				continue;
			
			double length=0;
			RvCircleSearchElement elem=pointsDePassage.get(0);
			Point3d P1=new Point3d(elem.cx(), elem.cy(), elem.cz());
			for(int i=1; i<pointsDePassage.size(); i++)
			{
				elem=pointsDePassage.get(i);
				Point3d P2=new Point3d(elem.cx(), elem.cy(), elem.cz());
				length+=RvUtilGeom.distance(P1, P2);
				P1=P2;
			}
			if(length>maxLength)
			{
				maxLength=length;
				bestSnake=pointsDePassage;
			}
		}

		// Fewer than 10 knots is treated as no snake; the live tube, if any, is force-deleted so
		// nothing partial stays in the DE.
		int nbPortionsTrouvees=(RvUtil.isNullOrEmpty(bestSnake)?0:bestSnake.size());
		if(nbPortionsTrouvees<10)
		{
			if(bUpdateOnTheFly && tubeTmp!=null && RvAppState.getCurrent()!=null)
				RvAppState.getCurrent().deleteItemForced(tubeTmp);
			return(null);
		}

		Rvlog.logger.debug("---> cylinder seed "+seedName+": done analyzing "+(RvUtil.isNullOrEmpty(bestSnake)?"":(" => found pointsDePassage of size "+bestSnake.size())));
		
		List<Point3d> line=new ArrayList<>();
		double radiusMean=0;
		for(RvCircleSearchElement elem : bestSnake)
		{
			line.add(new Point3d(elem.cx(), elem.cy(), elem.cz()));
			radiusMean+=elem.r;
		}
		radiusMean/=bestSnake.size();

		RvGenericTubeItem tube=null;
		if(bUpdateOnTheFly && tubeTmp!=null)
			tube=tubeTmp;
		else
		{
			tube=new RvGenericTubeItem(null, project);
			tube.setWithElbows_DUM(false);
			tube.setGeometry_DUM(line);
			tube.setRadius(radiusMean, false);
			tube.name(seedName, false);
			tube.doneCreating_DUM();
		}
		
		// Final simplification with a tolerance of 0.2 mean radii, applied to the returned tube
		// whichever way it was obtained.
		tube.simplify(distanceToleranceRatioWrtRadius, false);
		return(tube);	
	}
	
	/**
	 * Adapter from circle search elements to knot triplets: each element contributes its centre
	 * and its own radius, tagged REAL. Fewer than two elements or a null context returns null
	 * before any conversion.
	 */
	private static RvGenericTubeItem[] updateCurrentTube(List<RvCircleSearchElement> pointsDePassage, RvGenericTubeItem tube, RvGenericTubeItem embeddingTube, String seedName, RvOctreeContext octreeContext, boolean bUpdateOnTheFly, RvDEItemGroup parentGroup, boolean bSimplify, double distanceToleranceRatioWrtRadius, boolean bExcludeCurrentTube)
	{
		if(pointsDePassage==null || pointsDePassage.size()<2 || octreeContext==null)
			return(null);
		List<RvTriplet<Point3d, Double, Integer>> knots=new ArrayList<>();
		for(RvCircleSearchElement elem : pointsDePassage)
			knots.add(new RvTriplet<>(elem.getCenter(), elem.r, REAL));
		return(updateCurrentTubeWithPoints(knots, tube, embeddingTube, seedName, octreeContext, bUpdateOnTheFly, parentGroup, bSimplify, distanceToleranceRatioWrtRadius, bExcludeCurrentTube));
	}
	
	/**
	 * Keeps two tubes in step with the knots: a display tube, only when updating on the fly into a
	 * parent group, and an embedding tube, only with bExcludeCurrentTube. Both use the mean knot
	 * radius; the embedding tube's radius is inflated by 1.2. Returns {display, embedding}, where
	 * each slot holds the passed-in object, a newly made one or null. Callers feed these back on
	 * the next call, so the same objects are updated instead of duplicated.
	 */
	private static RvGenericTubeItem[] updateCurrentTubeWithPoints(List<RvTriplet<Point3d, Double, Integer>> pointsDePassage, RvGenericTubeItem tube, RvGenericTubeItem embeddingTube, String seedName, RvOctreeContext octreeContext, boolean bUpdateOnTheFly, RvDEItemGroup parentGroup, boolean bSimplify, double distanceToleranceRatioWrtRadius, boolean bExcludeCurrentTube)
	{
		if(pointsDePassage==null || pointsDePassage.size()<2 || octreeContext==null)
			return(null);

		int nbPointsMinForSimplification=5;
		double embeddingTubeInflateRatio=1.2;

		RvProject project=octreeContext.getProject();
		
		double radiusMeanSoFar=0;
		List<Point3d> lineSoFar=new ArrayList<>();
		for(RvTriplet<Point3d, Double, Integer> elem : pointsDePassage)
		{
			lineSoFar.add(elem.getFirst());
			radiusMeanSoFar+=elem.getSecond();
		}
		radiusMeanSoFar/=pointsDePassage.size();
		
		List<Point3d> lineSimplified=lineSoFar;
		// Simplification applies only with more than 5 knots, with a tolerance of the ratio times
		// the mean radius, e.g. 0.1 x 0.05 = 0.005. lineSimplified is the same list as lineSoFar
		// and the return value of simplifyLine3d is not kept, so the simplification takes effect
		// only through changes made to that list.
		if(bSimplify && pointsDePassage.size()>nbPointsMinForSimplification)
		{
			double distanceTolerance=distanceToleranceRatioWrtRadius*radiusMeanSoFar;
			RvAlgoPolygon.simplifyLine3d(lineSimplified, (float)distanceTolerance);
		}
		
		RvGenericTubeItem tubeTmp=tube;
		RvGenericTubeItem embeddingTubeTmp=embeddingTube;
		if(bUpdateOnTheFly && parentGroup!=null)
		{
			// The tube is introduced to the DE only when it is created here, after its geometry
			// and radius are set and the modification event is fired; later calls just update it
			// and fire the event again.
			boolean bAlreadyAddedToDE=true;
			if(tubeTmp==null)
			{
				bAlreadyAddedToDE=false;
				tubeTmp=new RvGenericTubeItem(null, project);
				tubeTmp.setWithElbows_DUM(false);
				tubeTmp.name(seedName, false);
			}
			tubeTmp.setGeometry_DUM(lineSimplified);
			tubeTmp.setRadius(radiusMeanSoFar, false);
			tubeTmp.calculateInnerFields();
			tubeTmp.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
			
			if(!bAlreadyAddedToDE)
				tubeTmp.introduceToDE(parentGroup, null, true, true, false, true);
		}
		
		// The EXCLUDE clipping is added only when the embedding tube is created; later calls just
		// reshape the same registered tube. Each tracer removes this clipping at its end.
		if(bExcludeCurrentTube)
		{
			if(embeddingTubeTmp==null)
			{
				embeddingTubeTmp=new RvGenericTubeItem(null, project);
				embeddingTubeTmp.setWithElbows_DUM(false);
				octreeContext.addVolumeClipping(embeddingTubeTmp, project, RvClippingManager.ClippingState.EXCLUDE, 0f);
			}
			
			embeddingTubeTmp.setGeometry_DUM(lineSimplified);
			// 1.2 x mean radius: with radius 0.05 the excluded tube has radius 0.06, so points
			// slightly outside the traced surface are hidden too.
			embeddingTubeTmp.setRadius(embeddingTubeInflateRatio*radiusMeanSoFar, false);
			embeddingTubeTmp.doneCreating_DUM();
		}
		
		RvGenericTubeItem[] result=new RvGenericTubeItem[2];
		result[0]=tubeTmp;
		result[1]=embeddingTubeTmp;
		return(result);
	}
	
	/**
	 * Single-path tracer based on the spherical-shell search. Each step searches around a pivot
	 * set back behind the current position and keeps the lowest-score circle. The running mean
	 * radius it updates sizes the next search. The trace stops after more than
	 * nbSuccessiveStepsWithNoInfoAllowed empty steps in a row, and fewer than 10 circles returns
	 * null.
	 */
	public static RvGenericTubeItem detectSnake_UNE_SEULE_POSSIBILITE(Point3d startCenter, Vector3d startDirection, double startRadius, RvOctreeContext octreeContext,
			int nbSuccessiveStepsWithNoInfoAllowed, String algoResultDirectory, String seedName, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, boolean bUpdateOnTheFly, RvDEItemGroup parentGroup)
	{
		double distanceToleranceRatioWrtRadius=0.2;
		
		RvProject project=octreeContext.getProject();
		
		boolean bDone=false;
		List<RvCircleSearchElement> pointsDePassage=new ArrayList<>();
		RvGenericTubeItem embeddingTubeTmp=null;
		RvGenericTubeItem tubeTmp=null;

		int iStep=0;
		int nbSuccessiveStepsWithNoInfo=0;
		
		double radiusMeanSoFar=startRadius;
		// Each empty step pushes the head half a start radius further: radius 0.1 and three empty
		// steps put it 0.15 past the last centre.
		double stepInMeters=0.5f*startRadius;
		
		RvCartesianSystem seekingHead=new RvCartesianSystem();
		
		while(!bDone)
		{
			
			double pivotOffsetRatioWrtRadius=0.8;
			// Negative offset: the pivot sits 0.8 mean radii back along the heading, e.g. 0.08 for
			// radius 0.1. The 2.5-radius shell searched around it then reaches about 1.7 radii
			// past the current position.
			double seekingHeadOffset=-pivotOffsetRatioWrtRadius*radiusMeanSoFar;
			
			RvCircleSearchElement ultimateValidSe=(RvUtil.isNullOrEmpty(pointsDePassage)?null:pointsDePassage.get(pointsDePassage.size()-1));
			RvCircleSearchElement prevValidSe=(RvUtil.isNullOrEmpty(pointsDePassage) || pointsDePassage.size()<=1)?null:pointsDePassage.get(pointsDePassage.size()-2);
			Point3d currPosition=(ultimateValidSe==null)?startCenter : new Point3d(ultimateValidSe.cx(), ultimateValidSe.cy(), ultimateValidSe.cz());
			Point3d prevPosition=(prevValidSe==null)?null:new Point3d(prevValidSe.cx(), prevValidSe.cy(), prevValidSe.cz());
			// Heading from the last two found centres; with fewer than two, the start direction is
			// used.
			Vector3d currDirection=(prevPosition==null? startDirection : RvUtilGeom.vecteurUnitaire(prevPosition, currPosition));
			
			currPosition=RvUtilGeom.additionne(currPosition, currDirection, nbSuccessiveStepsWithNoInfo*stepInMeters);
			
			Point3d seekingHeadPivot=RvUtilGeom.additionne(currPosition, currDirection, seekingHeadOffset);
			
			seekingHead.setOrigin(seekingHeadPivot);
			seekingHead.setVerticalAxis(currDirection, false);

			List<RvCircleSearchElement> suitableCircles=getSuitableCirclesTowards_SPHERICAL_METHOD(seekingHead, project, radiusMeanSoFar, octreeContext, temporarilyLoadedOctreeNodes, algoResultDirectory, seedName+"_step_"+(iStep+1));
			
			RvCircleSearchElement bestCircle=null;
			if(!RvUtil.isNullOrEmpty(suitableCircles))
			{
				double bestScore=Double.POSITIVE_INFINITY;
				bestCircle=null;
				for(RvCircleSearchElement elem : suitableCircles)
				{
					if((elem.params!=null) && (elem.params.getScore()<bestScore))
					{
						bestCircle=elem;
						bestScore=elem.params.getScore();
					}
				}
			}

			if(bestCircle!=null)
			{
				pointsDePassage.add(bestCircle);
				
				// Tubes are built only once two circles exist. The mean radius is then recomputed
				// over all circles, and the embedding tube starts excluding the traced part from
				// later shell searches.
				if(pointsDePassage.size()>=2)
				{
					radiusMeanSoFar=0;
					List<Point3d> lineSoFar=new ArrayList<>();
					for(RvCircleSearchElement elem : pointsDePassage)
					{
						lineSoFar.add(new Point3d(elem.cx(), elem.cy(), elem.cz()));
						radiusMeanSoFar+=elem.r;
					}
					radiusMeanSoFar/=pointsDePassage.size();
					
					if(bUpdateOnTheFly && parentGroup!=null)
					{
						boolean bAlreadyAddedToDE=true;
						if(tubeTmp==null)
						{
							bAlreadyAddedToDE=false;
							tubeTmp=new RvGenericTubeItem(null, project);
							tubeTmp.setWithElbows_DUM(false);
							tubeTmp.name(seedName, false);
						}
						tubeTmp.setGeometry_DUM(lineSoFar);
						tubeTmp.setRadius(radiusMeanSoFar, false);
						tubeTmp.calculateInnerFields();
						tubeTmp.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
						
						if(!bAlreadyAddedToDE)
							tubeTmp.introduceToDE(parentGroup, null, true, true, false, true);
					}
					
					if(embeddingTubeTmp==null)
					{
						embeddingTubeTmp=new RvGenericTubeItem(null, project);
						embeddingTubeTmp.setWithElbows_DUM(false);
						octreeContext.addVolumeClipping(embeddingTubeTmp, project, RvClippingManager.ClippingState.EXCLUDE, 0f);
					}
					
					embeddingTubeTmp.setGeometry_DUM(lineSoFar);
					embeddingTubeTmp.setRadius(1.2*radiusMeanSoFar, false);
					embeddingTubeTmp.doneCreating_DUM();
				}
				
				nbSuccessiveStepsWithNoInfo=0;
			}
			else
				nbSuccessiveStepsWithNoInfo+=1;
			
			if(nbSuccessiveStepsWithNoInfo>nbSuccessiveStepsWithNoInfoAllowed)
			{
				bDone=true;
				break;
			}
			
			iStep++;
		}
		if(embeddingTubeTmp!=null)
			octreeContext.removeVolumeClipping(embeddingTubeTmp);
		
		int nbPortionsTrouvees=(RvUtil.isNullOrEmpty(pointsDePassage)?0:pointsDePassage.size());
		if(nbPortionsTrouvees<10)
		{
			if(bUpdateOnTheFly && tubeTmp!=null && RvAppState.getCurrent()!=null)
				RvAppState.getCurrent().deleteItemForced(tubeTmp);
			return(null);
		}

		Rvlog.logger.debug("---> cylinder seed "+seedName+": done analyzing "+(RvUtil.isNullOrEmpty(pointsDePassage)?"":(" => found pointsDePassage of size "+pointsDePassage.size())));
		
		List<Point3d> line=new ArrayList<>();
		double radiusMean=0;
		for(RvCircleSearchElement elem : pointsDePassage)
		{
			line.add(new Point3d(elem.cx(), elem.cy(), elem.cz()));
			radiusMean+=elem.r;
		}
		radiusMean/=pointsDePassage.size();

		RvGenericTubeItem tube=null;
		if(bUpdateOnTheFly && tubeTmp!=null)
			tube=tubeTmp;
		else
		{
			tube=new RvGenericTubeItem(null, project);
			tube.setWithElbows_DUM(false);
			tube.setGeometry_DUM(line);
			tube.setRadius(radiusMean, false);
			tube.name(seedName, false);
			tube.doneCreating_DUM();
		}
		
		tube.simplify(distanceToleranceRatioWrtRadius, false);
		return(tube);
	}
	
	/**
	 * Tracer that probes five frames per step: one along the heading and four tilted 10 degrees
	 * around it, each searching a slice for the circle closest to its axis. A step counts only
	 * when every frame that finds a circle places it within 0.8 start radii of the first circle
	 * found; otherwise the step is empty. The radius and slice size stay fixed, and fewer than 10
	 * circles returns null.
	 */
	public static RvGenericTubeItem detectSnake_TETE_CHERCHEUSE(Point3d startCenter, Vector3d startDirection, double startRadius, RvOctreeContext octreeContext, double detectionSliceSize,
			int nbSuccessiveStepsWithNoInfoAllowed, String algoResultDirectory, String seedName, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, boolean bUpdateOnTheFly, RvDEItemGroup parentGroup)
	{
		
		double centerOffsetRatioThreshold=0.8;

		double distanceToleranceRatioWrtRadius=0.2;
		
		List<Vector3d> towardsAsList=new ArrayList<>();
		// Local probe directions: one from spherical coordinates (0, pi/2) and four from (theta,
		// pi/2 - 10 degrees) with theta at 0, 90, 180 and 270 degrees. refCartesian then maps them
		// into global space around the heading.
		double phi=RvUtilGeom.deg2rad(10f);
		int N=4;
		Point3d P=RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(new Point2d(0, Math.PI/2f));
		towardsAsList.add(new Vector3d(P));
		for(int i=0; i<N; i++)
		{
			double theta=i*2*Math.PI/N;
			P=RvMatrixTransformation.sphericalCoordinatesToCartesianCordinatesOnUnitSphere(new Point2d(theta, Math.PI/2f-phi));
			towardsAsList.add(new Vector3d(P));
		}
		
		RvProject project=octreeContext.getProject();
		
		List<RvCartesianSystem> maTeteChercheuse=new ArrayList<>();
		RvCartesianSystem refCartesian=new RvCartesianSystem();
		refCartesian.setOrigin(startCenter);
		refCartesian.setVerticalAxis(startDirection, false);
		for(Vector3d toward : towardsAsList)
		{
			Vector3d towardsGlobal=refCartesian.localToGlobal_Vector(toward.x, toward.y, toward.z);
			RvCartesianSystem cart=new RvCartesianSystem();
			cart.setOrigin(startCenter);
			cart.setVerticalAxis(towardsGlobal, false);
			maTeteChercheuse.add(cart);
		}
		
		boolean bDone=false;
		List<RvCircleSearchElement> pointsDePassage=new ArrayList<>();
		RvGenericTubeItem embeddingTubeTmp=null;
		RvGenericTubeItem tubeTmp=null;

		int iStep=0;
		int nbSuccessiveStepsWithNoInfo=0;

		while(!bDone)
		{
			RvCircleSearchElement bestCircle=null;
			int ctr=-1;
			for(RvCartesianSystem searchCart : maTeteChercheuse)
			{
				ctr++;
				RvCircleSearchElement circle=getBestSuitableCircle(searchCart, project, startRadius, detectionSliceSize, octreeContext, temporarilyLoadedOctreeNodes, algoResultDirectory, seedName+"_step_"+(iStep+1)+"_tete_"+(ctr+1));
				// Frames that find no circle, or a circle without point indices, neither help nor
				// veto the step.
				if(circle==null || RvUtil.isNullOrEmpty(circle.pointsIndices))
					continue;
				if(bestCircle==null)
					bestCircle=circle;
				else
				{
					double d=RvUtilGeom.distance(circle.cx(), circle.cy(), circle.cz(), bestCircle.cx(), bestCircle.cy(), bestCircle.cz());
					// With start radius 0.1 the tolerance is 0.08: a second centre 0.1 away from
					// the first cancels the whole step.
					if(d>centerOffsetRatioThreshold*startRadius)
					{
						bestCircle=null;
						break;
					}
				}
			}

			if(bestCircle!=null)
			{
				pointsDePassage.add(bestCircle);
				
				if(pointsDePassage.size()>=2)
				{
					double radiusMeanSoFar=0f;
					List<Point3d> lineSoFar=new ArrayList<>();
					for(RvCircleSearchElement elem : pointsDePassage)
					{
						lineSoFar.add(new Point3d(elem.cx(), elem.cy(), elem.cz()));
						radiusMeanSoFar+=elem.r;
					}
					radiusMeanSoFar/=pointsDePassage.size();
					
					if(bUpdateOnTheFly && parentGroup!=null)
					{
						boolean bAlreadyAddedToDE=true;
						if(tubeTmp==null)
						{
							bAlreadyAddedToDE=false;
							tubeTmp=new RvGenericTubeItem(null, project);
							tubeTmp.setWithElbows_DUM(false);
							tubeTmp.name(seedName, false);
						}
						tubeTmp.setGeometry_DUM(lineSoFar);
						tubeTmp.setRadius(radiusMeanSoFar, false);
						tubeTmp.calculateInnerFields();
						tubeTmp.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
						
						if(!bAlreadyAddedToDE)
							tubeTmp.introduceToDE(parentGroup, null, true, true, false, true);
					}
					
					if(embeddingTubeTmp==null)
					{
						embeddingTubeTmp=new RvGenericTubeItem(null, project);
						embeddingTubeTmp.setWithElbows_DUM(false);
						octreeContext.addVolumeClipping(embeddingTubeTmp, project, RvClippingManager.ClippingState.EXCLUDE, 0f);
					}
					
					embeddingTubeTmp.setGeometry_DUM(lineSoFar);
					embeddingTubeTmp.setRadius(1.2*radiusMeanSoFar, false);
					embeddingTubeTmp.doneCreating_DUM();
				}
				
				nbSuccessiveStepsWithNoInfo=0;
			}
			else
				nbSuccessiveStepsWithNoInfo+=1;
			
			if(nbSuccessiveStepsWithNoInfo>nbSuccessiveStepsWithNoInfoAllowed)
			{
				bDone=true;
				break;
			}
			
			// Heading from the last two centres, or the start direction if there are fewer; each
			// empty step pushes the base point one slice further ahead.
			RvCircleSearchElement ultimateValidSe=(RvUtil.isNullOrEmpty(pointsDePassage)?null:pointsDePassage.get(pointsDePassage.size()-1));
			RvCircleSearchElement prevValidSe=(RvUtil.isNullOrEmpty(pointsDePassage) || pointsDePassage.size()<=1)?null:pointsDePassage.get(pointsDePassage.size()-2);
			Point3d currPosition=(ultimateValidSe==null)?startCenter : new Point3d(ultimateValidSe.cx(), ultimateValidSe.cy(), ultimateValidSe.cz());
			Point3d prevPosition=(prevValidSe==null)?null:new Point3d(prevValidSe.cx(), prevValidSe.cy(), prevValidSe.cz());
			Vector3d currDirection=(prevPosition==null? startDirection : RvUtilGeom.vecteurUnitaire(prevPosition, currPosition));
			currPosition=RvUtilGeom.additionne(currPosition, currDirection, nbSuccessiveStepsWithNoInfo*detectionSliceSize);

			maTeteChercheuse=new ArrayList<>();
			refCartesian=new RvCartesianSystem();
			refCartesian.setOrigin(currPosition);
			refCartesian.setVerticalAxis(currDirection, false);
			for(Vector3d toward : towardsAsList)
			{
				Vector3d towardsGlobal=refCartesian.localToGlobal_Vector(toward.x, toward.y, toward.z);
				RvCartesianSystem cart=new RvCartesianSystem();
				// Each frame origin sits one slice ahead of the base point along its own tilted
				// direction, so the five slices fan out instead of sharing one plane; on the first
				// step all frames start at startCenter instead.
				cart.setOrigin(RvUtilGeom.additionne(currPosition, towardsGlobal, detectionSliceSize));
				cart.setVerticalAxis(towardsGlobal, false);
				maTeteChercheuse.add(cart);
			}
			
			iStep++;
		}
		if(embeddingTubeTmp!=null)
			octreeContext.removeVolumeClipping(embeddingTubeTmp);
		
		int nbPortionsTrouvees=(RvUtil.isNullOrEmpty(pointsDePassage)?0:pointsDePassage.size());
		if(nbPortionsTrouvees<10)
		{
			if(bUpdateOnTheFly && tubeTmp!=null)
				RvAppState.getCurrent().deleteItemForced(tubeTmp);
			return(null);
		}

		Rvlog.logger.debug("---> cylinder seed "+seedName+": done analyzing "+(RvUtil.isNullOrEmpty(pointsDePassage)?"":(" => found pointsDePassage of size "+pointsDePassage.size())));
		
		List<Point3d> line=new ArrayList<>();
		double radiusMean=0;
		for(RvCircleSearchElement elem : pointsDePassage)
		{
			line.add(new Point3d(elem.cx(), elem.cy(), elem.cz()));
			radiusMean+=elem.r;
		}
		radiusMean/=pointsDePassage.size();

		RvGenericTubeItem tube=null;
		if(bUpdateOnTheFly && tubeTmp!=null)
			tube=tubeTmp;
		else
		{
			tube=new RvGenericTubeItem(null, project);
			tube.setWithElbows_DUM(false);
			tube.setGeometry_DUM(line);
			tube.setRadius(radiusMean, false);
			tube.name(seedName, false);
			tube.doneCreating_DUM();
		}
		
		tube.simplify(distanceToleranceRatioWrtRadius, false);
		return(tube);
	}

	/**
	 * Simplest tracer: one slice box per step, 5.4 start radii on a side (3 x 1.8) and
	 * detectionSliceSize deep. It keeps the circle closest to the slice axis among those with
	 * radius at most 1.8 start radii. The next slice starts one slice past that circle's centre,
	 * with the heading taken from the previous slice origin to the new one. Without a circle, the
	 * slice just advances along the unchanged heading. Fewer than 10 circles returns null.
	 */
	public static RvGenericTubeItem detectSnake_BASIC(Point3d startCenter, Vector3d startDirection, double startRadius, RvOctreeContext octreeContext, double detectionSliceSize, 
			int nbSuccessiveStepsWithNoInfoAllowed, String algoResultDirectory, String seedName, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, boolean bUpdateOnTheFly, RvDEItemGroup parentGroup)
	{
		
		double circleSearchCellSizeMinAllowed=0.002;
		
		double nbCellsForCircleSearch=20f;

		double distanceToleranceRatioWrtRadius=0.2;
		
		RvProject project=octreeContext.getProject();

		Point3d currCenter=new Point3d(startCenter);
		Vector3d currDirection=new Vector3d(startDirection);
		List<RvCartesianSystem> sliceCartesians=new ArrayList<>();
		RvCartesianSystem sliceCartesian=new RvCartesianSystem();
		sliceCartesian.setOrigin(currCenter);
		sliceCartesian.setVerticalAxis(currDirection, false);
		sliceCartesians.add(sliceCartesian);

		double radiusMax=1.8*startRadius;
		double radiusMin=0.5f*startRadius;
		double width=3f*radiusMax;
		double halfWidth=0.5f*width;
		double height=width;
		// Grid cells for the circle search are a twentieth of the radius, with a floor of 0.002:
		// radius 0.1 gives 0.005, and radius 0.02 gives 0.002 instead of 0.001.
		double circleSearchCellSize=Math.max(startRadius/nbCellsForCircleSearch, circleSearchCellSizeMinAllowed);

		boolean bDone=false;
		List<RvCircleSearchElement> pointsDePassage=new ArrayList<>();
		RvGenericTubeItem embeddingTubeTmp=null;
		RvGenericTubeItem tubeTmp=null;

		int iStep=0;
		int nbSuccessiveStepsWithNoInfo=0;

		while(!bDone)
		{
			RvGenericBoxItem sliceArea=RvGenericBoxItem.createBox(sliceCartesian, project, -halfWidth, -halfWidth, 0f, halfWidth, halfWidth, detectionSliceSize, "", 0f, false, false, false, false, false);
			List<RegionContainer> insideTheseVolumes=new ArrayList<>();
			insideTheseVolumes.add(new ClippingContainer(sliceArea, project));
			octreeContext.addVolumeClipping(sliceArea, project, RvClippingManager.ClippingState.ISOLATE, 0f);
			List<IRvSpatialIndexingRecord> slicePoints=RvUtilPointCloud.getPoints(octreeContext, project, 2, null, 0, Coord3D::new, temporarilyLoadedOctreeNodes);
			octreeContext.removeVolumeClipping(sliceArea);

			RvCircleSearchElement bestCircle=null;
			if(!RvUtil.isNullOrEmpty(slicePoints))
			{
				RvCircleSearchResult result=RvCircleSearchResult.findCirclesInClippingPolygon(sliceCartesian, width, height, project, slicePoints, RvAlgoSettings.circleScoreThreshold, 0, 0, algoResultDirectory, seedName+"_step_"+(iStep+1), true, null, circleSearchCellSize, detectionSliceSize, radiusMin, radiusMax, RvAlgoSettings.circleSearchNbPointsMin);
				if(result!=null && !RvUtil.isNullOrEmpty(result.circlesFound))
				{
					
					double closestD2=Double.POSITIVE_INFINITY;
					for(RvCircleSearchElement elem : result.circlesFound)
					{
						// Circles larger than radiusMax are skipped; among the rest, the smallest
						// cu squared plus cv squared (the in-plane offset from the slice axis)
						// wins.
						if(elem.r>radiusMax)
							continue;
						
						double d2=elem.cu*elem.cu+elem.cv*elem.cv;
						if(d2<closestD2)
						{
							closestD2=d2;
							bestCircle=elem;
						}
					}
				}
			}

			if(bestCircle!=null)
			{
				pointsDePassage.add(bestCircle);
				
				// The heading is recomputed from the previous slice origin to the new one, so it
				// bends toward circles found off the slice axis.
				Point3d prevCenter=new Point3d(currCenter);
				currCenter=new Point3d(bestCircle.cx(), bestCircle.cy(), bestCircle.cz());
				currCenter=RvUtilGeom.additionne(currCenter, currDirection, detectionSliceSize);
				currDirection=RvUtilGeom.vecteurUnitaire(prevCenter, currCenter);
				
				if(pointsDePassage.size()>=2)
				{
					double radiusMeanSoFar=0f;
					List<Point3d> lineSoFar=new ArrayList<>();
					for(RvCircleSearchElement elem : pointsDePassage)
					{
						lineSoFar.add(new Point3d(elem.cx(), elem.cy(), elem.cz()));
						radiusMeanSoFar+=elem.r;
					}
					radiusMeanSoFar/=pointsDePassage.size();
					
					if(bUpdateOnTheFly && parentGroup!=null)
					{
						boolean bAlreadyAddedToDE=true;
						if(tubeTmp==null)
						{
							bAlreadyAddedToDE=false;
							tubeTmp=new RvGenericTubeItem(null, project);
							tubeTmp.setWithElbows_DUM(false);
							tubeTmp.name(seedName, false);
						}
						tubeTmp.setGeometry_DUM(lineSoFar);
						tubeTmp.setRadius(radiusMeanSoFar, false);
						tubeTmp.calculateInnerFields();
						tubeTmp.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, true);
						
						if(!bAlreadyAddedToDE)
							tubeTmp.introduceToDE(parentGroup, null, true, true, false, true);
					}
					
					if(embeddingTubeTmp==null)
					{
						embeddingTubeTmp=new RvGenericTubeItem(null, project);
						embeddingTubeTmp.setWithElbows_DUM(false);
						octreeContext.addVolumeClipping(embeddingTubeTmp, project, RvClippingManager.ClippingState.EXCLUDE, 0f);
					}
					
					embeddingTubeTmp.setGeometry_DUM(lineSoFar);
					embeddingTubeTmp.setRadius(1.2*radiusMeanSoFar, false);
					embeddingTubeTmp.doneCreating_DUM();
				}
				
				nbSuccessiveStepsWithNoInfo=0;
			}
			else
			{
				currCenter=RvUtilGeom.additionne(currCenter, currDirection, detectionSliceSize);
				
				
				nbSuccessiveStepsWithNoInfo+=1;
			}
			
			sliceCartesian.setOrigin(currCenter);
			// The same frame object is moved and re-oriented in place, so the box created at the
			// top of the next iteration uses the new origin and heading.
			sliceCartesian.setVerticalAxis(currDirection, true);
			
			if(nbSuccessiveStepsWithNoInfo>nbSuccessiveStepsWithNoInfoAllowed)
			{
				bDone=true;
				break;
			}
			
			iStep++;
		}
		if(embeddingTubeTmp!=null)
			octreeContext.removeVolumeClipping(embeddingTubeTmp);

		
		int nbPortionsTrouvees=(RvUtil.isNullOrEmpty(pointsDePassage)?0:pointsDePassage.size());
		if(nbPortionsTrouvees<10)
		{
			if(bUpdateOnTheFly && tubeTmp!=null)
				RvAppState.getCurrent().deleteItemForced(tubeTmp);
			return(null);
		}

		Rvlog.logger.debug("---> cylinder seed "+seedName+": done analyzing "+(RvUtil.isNullOrEmpty(pointsDePassage)?"":(" => found pointsDePassage of size "+pointsDePassage.size())));
		
		List<Point3d> line=new ArrayList<>();
		double radiusMean=0;
		for(RvCircleSearchElement elem : pointsDePassage)
		{
			line.add(new Point3d(elem.cx(), elem.cy(), elem.cz()));
			radiusMean+=elem.r;
		}
		radiusMean/=pointsDePassage.size();

		RvGenericTubeItem tube=null;
		if(bUpdateOnTheFly && tubeTmp!=null)
			tube=tubeTmp;
		else
		{
			tube=new RvGenericTubeItem(null, project);
			tube.setWithElbows_DUM(false);
			tube.setGeometry_DUM(line);
			tube.setRadius(radiusMean, false);
			tube.name(seedName, false);
			tube.doneCreating_DUM();
		}
		
		tube.simplify(distanceToleranceRatioWrtRadius, false);
		return(tube);
	}

	/**
	 * Single-slice circle search in a given frame, sized from the start radius as in
	 * detectSnake_BASIC: box side 5.4 radii, depth sliceThickness, radii 0.5 to 1.8. Returns the
	 * qualifying circle closest to the frame axis, or null when nothing is found or every circle
	 * is too large.
	 */
	private static RvCircleSearchElement getBestSuitableCircle(RvCartesianSystem searchCart, RvProject project, double startRadius, double sliceThickness, RvOctreeContext octreeContext, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, String algoResultDirectory, String algoResultName)
	{		
		double circleSearchCellSizeMinAllowed=0.002;
		
		double nbCellsForCircleSearch=20f;

		double radiusMax=1.8*startRadius;
		double radiusMin=0.5f*startRadius;
		double width=3f*radiusMax;
		double halfWidth=0.5f*width;
		double height=width;
		double circleSearchCellSize=Math.max(startRadius/nbCellsForCircleSearch, circleSearchCellSizeMinAllowed);

		RvGenericBoxItem sliceArea=RvGenericBoxItem.createBox(searchCart, project, -halfWidth, -halfWidth, 0f, halfWidth, halfWidth, sliceThickness, "", 0f, false, false, false, false, false);
		List<RegionContainer> insideTheseVolumes=new ArrayList<>();
		insideTheseVolumes.add(new ClippingContainer(sliceArea, project));
		octreeContext.addVolumeClipping(sliceArea, project, RvClippingManager.ClippingState.ISOLATE, 0f);
		List<IRvSpatialIndexingRecord> slicePoints=RvUtilPointCloud.getPoints(octreeContext, project, 2, null, 0, Coord3D::new, temporarilyLoadedOctreeNodes);
		octreeContext.removeVolumeClipping(sliceArea);

		RvCircleSearchElement bestCircle=null;
		RvCircleSearchResult result=RvCircleSearchResult.findCirclesInClippingPolygon(searchCart, width, height, project, slicePoints, RvAlgoSettings.circleScoreThreshold, 0, 0, algoResultDirectory, algoResultName, true, null, circleSearchCellSize, sliceThickness, radiusMin, radiusMax, RvAlgoSettings.circleSearchNbPointsMin);
		if(result!=null && !RvUtil.isNullOrEmpty(result.circlesFound))
		{
			
			double closestD2=Double.POSITIVE_INFINITY;
			for(RvCircleSearchElement elem : result.circlesFound)
			{
				if(elem.r>radiusMax)
					continue;
				
				double d2=elem.cu*elem.cu+elem.cv*elem.cv;
				if(d2<closestD2)
				{
					closestD2=d2;
					bestCircle=elem;
				}
			}
			return(bestCircle);
		}
		else
			return(null);
	}


	/**
	 * Runs the circle search on the given records in the given frame and returns the circle whose
	 * centre is closest to the frame axis (smallest cu squared plus cv squared). The records are
	 * attached so its point indices can be resolved; returns null when the search yields nothing.
	 */
	private static RvCircleSearchElement getCentricCircleElement(List<IRvSpatialIndexingRecord> recordsThisForm, RvCartesianSystem seekingCartesian, double width, double cellSize, double circleScoreThreshold, double radiusMin, double radiusMax, int circleSearchNbPointsMin, double cellSizeMinSize, String algoResultDirectory, String algoResultName, boolean bSaveImageOnlyIfFoundCircle)
	{
		RvCircleSearchResult thisFaceResultMgr=RvCircleSearchResult.findCirclesInClippingPolygon(recordsThisForm, seekingCartesian, width, cellSize, circleScoreThreshold, radiusMin, radiusMax, circleSearchNbPointsMin, cellSizeMinSize, algoResultDirectory, algoResultName, bSaveImageOnlyIfFoundCircle);
		if(thisFaceResultMgr!=null && thisFaceResultMgr.circlesFound!=null)
		{
			RvCircleSearchElement closestCircleInfo=null;
			double excentricityMin=Double.POSITIVE_INFINITY;
			for(RvCircleSearchElement circleInfo : thisFaceResultMgr.circlesFound)
			{
				double excentricity=circleInfo.cu*circleInfo.cu+circleInfo.cv*circleInfo.cv;
				if(excentricity<excentricityMin)
				{
					excentricityMin=excentricity;
					closestCircleInfo=circleInfo;
				}
			}
			if(closestCircleInfo==null)
				return(null);
			
			closestCircleInfo.attachPoints(recordsThisForm);
			return(closestCircleInfo);
		}
		return(null);
	}


	/**
	 * Looks for the next knot ahead of the seeking frame. First, slice circle detection over
	 * several steps forward is chained into lines, and the first circle of the longest straight
	 * line is returned as the only candidate. Failing that, points on concentric cylinder shells
	 * around the seeking axis are unrolled into 2D planes, circles are sought there, and the
	 * results are chained with looser settings.
	 */
	private static List<RvCircleSearchElement> getSuitableCirclesTowards_CYLINDRICAL(RvCartesianSystem seekingCartesian, Point3d previousPivot, RvProject project, double searchRadius, RvOctreeContext octreeContext, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, String algoResultDirectory, String algoResultName)
	{
		double cellSizeMinSize=0.002;

		double radiusMax=1.5f*searchRadius;
		double radiusMin=0.8*searchRadius;
		double circleScoreThreshold=1.0f*RvAlgoSettings.circleScoreThreshold;
		
		// Slices are half a search radius deep, and a straight line may break by at most 3 slices;
		// e.g. radius 0.1 gives slices of 0.05 and a gap limit of 0.15.
		double detectionSliceSize=0.5f*searchRadius;
		double nbCellsForCircleSearch=20f;
		int nbFurtherAwaySteps=5;
		double ruptureThreshold=3f*detectionSliceSize;
		// 5 degrees
		double obliqueAngularThresholdCos=Math.cos(0.08726646259971647);

		double width=3f*radiusMax;
		double halfWidth=0.5f*width;
		List<IRvSpatialIndexingRecord> ptsInRefProject=RvUtilPointCloud.getSlicePoints(seekingCartesian, project, width, width, 0f, halfWidth, octreeContext, temporarilyLoadedOctreeNodes);
		if(RvUtil.isNullOrEmpty(ptsInRefProject))
			return(null);

		double circleSearchCellSize=Math.max(searchRadius/nbCellsForCircleSearch, cellSizeMinSize);
		
		
		// Minimum points per circle is 5 percent of the ring area divided by the cell area. Radius
		// 0.1, slice 0.05 and cell 0.005 give a ring area of 2 x pi x 0.1 x 0.05 = 0.0314; divided
		// by 0.000025 that is 1257, and 5 percent is 62, unless the global minimum is higher.
		double ringArea=2f*Math.PI*searchRadius*detectionSliceSize;
		double ratioCouverture=0.05;
		double voxelSize=circleSearchCellSize*circleSearchCellSize;
		int circleSearchNbPointsMin=Math.max((int)(ratioCouverture*ringArea/voxelSize), RvAlgoSettings.circleSearchNbPointsMin);
		
		
		RvAlgoCircleSearchParameters circleSearchParam=new RvAlgoCircleSearchParameters(true, radiusMin, radiusMax);
		
		List<List<RvCircleSearchElement>> sortedCenters=RvAlgoTubeDetection.getCircleDetectionResults(seekingCartesian, width, width, ptsInRefProject, algoResultName, searchRadius, radiusMin, radiusMax, 0, null, null, 0, algoResultDirectory, circleSearchParam, circleSearchCellSize, detectionSliceSize, nbFurtherAwaySteps,  circleScoreThreshold, circleSearchNbPointsMin);
		
		boolean bWithSameRadius=false, bSearchForStraitLines=true;
		List<RvCircleSearchElement> longestLine=RvCircleSearchResult.getLongestLine(sortedCenters, obliqueAngularThresholdCos, ruptureThreshold, bWithSameRadius, bSearchForStraitLines);
		if(!RvUtil.isNullOrEmpty(longestLine))
		{
			List<RvCircleSearchElement> circlesFound=new ArrayList<>();
			RvCircleSearchElement forwardVertebra=longestLine.get(0);
			circlesFound.add(forwardVertebra);
			return(circlesFound);
		}
		
		// no straight continuation: look for a curved one on concentric cylinders unrolled to 2D
		double cylinderSliceSize=0.2*searchRadius;
		// Five shells, each 0.2 radii thick, span 1.2 to 2.2 radii, e.g. 0.12 to 0.22 for radius
		// 0.1. The fetched cylinder has radius endR and reaches 4 radii each way along the axis.
		int nbCylinderSlices=5;
		double startR=searchRadius+cylinderSliceSize;
		double endR=startR+nbCylinderSlices*cylinderSliceSize;

		double cylinderHalfLength=4.0f*searchRadius;
		Point3d there=seekingCartesian.getOrigin();
		Vector3d towards=seekingCartesian.axisZ_double();
		Point3d C1=RvUtilGeom.additionne(there, towards, -cylinderHalfLength);
		Point3d C2=RvUtilGeom.additionne(there, towards, cylinderHalfLength);
		RvGenericCylinderItem embeddingCyl=new RvGenericCylinderItem(null, project);
		embeddingCyl.set_DUM(C1, C2, endR);
		embeddingCyl.doneCreating_DUM();

		octreeContext.addVolumeClipping(embeddingCyl, project, RvClippingManager.ClippingState.ISOLATE, 0f);
		List<IRvSpatialIndexingRecord> ringPoints=RvUtilPointCloud.getPoints(octreeContext, project, 2, null, 0, Coord3D::new, temporarilyLoadedOctreeNodes);
		octreeContext.removeVolumeClipping(embeddingCyl);
		if(RvUtil.isNullOrEmpty(ringPoints))
			return(null);
		
		// The cylinder frame sits at the back end C1, so local z runs from 0 to 8 radii along the
		// axis and unrolled heights are non-negative.
		RvCartesianSystem cylinderSliceCart=new RvCartesianSystem();
		cylinderSliceCart.setOrigin(C1);
		cylinderSliceCart.setVerticalAxis(towards, false);
		
		RvCircleSearchManager[] circleSearchManagers=new RvCircleSearchManager[nbFurtherAwaySteps];
		for(int j=0; j<nbCylinderSlices; j++)
		{
			RvCircleSearchManager circleSearchMgrThisSlice=new RvCircleSearchManager();
			circleSearchManagers[j]=circleSearchMgrThisSlice;
			circleSearchMgrThisSlice.name=algoResultName+"_cylSlice_"+j;
			circleSearchMgrThisSlice.ptsProj=new ArrayList<>();
			circleSearchMgrThisSlice.ptsIndices=new ArrayList<>();
		}
		int ctr=-1;
		for(IRvSpatialIndexingRecord rec : ringPoints)
		{
			ctr++;
			
			double x=rec.getXD();
			double y=rec.getYD();
			double z=rec.getZD();
			
			double xcart=cylinderSliceCart.getLocalX(x, y, z);
			double ycart=cylinderSliceCart.getLocalY(x, y, z);
			double zcart=cylinderSliceCart.getLocalZ(x, y, z);
			
			// The radial distance from the axis picks the shell. Radius 0.1 gives startR 0.12 and
			// shell width 0.02, so a point at d = 0.155 falls in shell 1. Points inside 0.12 or
			// beyond the fifth shell are dropped.
			double d=Math.sqrt(xcart*xcart+ycart*ycart);
			
			if(d<startR)
				continue;
			
			int index=(int)((d-startR)/cylinderSliceSize);
			if(index>=nbCylinderSlices)
				continue;
			
			
			// acos gives 0 to pi, and the sign of y extends it to 0 to 2 pi. The arc length on the
			// shell's inner radius becomes the horizontal coordinate and the axial height the
			// vertical one.
			double theta=Math.acos(xcart/d);
			if(ycart<0)
				theta=2f*Math.PI-theta;
			
			double sliceStartRadius=startR+index*cylinderSliceSize;
			double perimeter=2f*Math.PI*sliceStartRadius;
			double deroule=theta*sliceStartRadius;
			
			circleSearchManagers[index].ptsProj.add(new SimpleCoord2D(deroule, zcart));
			
			// The index into ringPoints is kept so detected circles can point back to the original
			// records.
			circleSearchManagers[index].ptsIndices.add(ctr);


		}
		
		List<List<RvCircleSearchElement>> concentricResults=new ArrayList<>(nbCylinderSlices);
		for(int j=0; j<nbCylinderSlices; j++)
			concentricResults.add(null);
		boolean bSaveImageOnlyIfFoundCircle=false;
		double L=2f*cylinderHalfLength;
		for(int j=0; j<nbCylinderSlices; j++)
		{
			
			RvCircleSearchManager circleSearchManager=circleSearchManagers[j];
			if(RvUtil.isNullOrEmpty(circleSearchManager.ptsProj))
				continue;

			double sliceStartRadius=startR+j*cylinderSliceSize;
			double perimeter=2f*Math.PI*sliceStartRadius;
			// 50 cells go around the perimeter, and the row count follows the aspect ratio. A
			// shell of radius 0.14 has perimeter 0.880, so with length 0.8 the grid is 50 by 45
			// cells of about 0.0176.
			double ratio=L/perimeter;
			int nbCellsX=50;
			int nbCellsY=(int)(ratio*nbCellsX);
			Point2f min=new Point2f(0, 0);
			double cellSize=perimeter/nbCellsX;
			RvGrid2D topologygGrid=new RvGrid2D(min, nbCellsX, nbCellsY, cellSize, null, true);
			topologygGrid.setSourceData(circleSearchManager.ptsProj, 1, null, false, true);
			topologygGrid.fillUnitGapsAndReIdentifyDistinctForms();

			Map<Integer, List<RvCell2D>> distinctForms=topologygGrid.distinctForms();
			if(distinctForms==null || distinctForms.size()==0)
				continue;
			
			List<RvCircleSearchElement> circlesFound=new ArrayList<>();
			for(Map.Entry<Integer, List<RvCell2D>> entry : distinctForms.entrySet())
			{
				List<RvCell2D> formCells=entry.getValue();
				List<IRvSpatialIndexingRecord> pointsProj=new ArrayList<>();
				List<Integer> pointsSrcIndices=new ArrayList<>();
				for(RvCell2D cell : formCells)
				{
					for(Integer localInd : cell.getPoints())
					{
						pointsProj.add(circleSearchManager.ptsProj.get(localInd));
						pointsSrcIndices.add(circleSearchManager.ptsIndices.get(localInd));
					}
				}

				// Each connected form in the unrolled grid is tested as one circle, using the same
				// radius limits and score threshold as the straight search.
				RvCircleSearchElement circleInfo=RvCircleSearchResult.getCircleInfo(pointsProj, pointsSrcIndices, null, circleScoreThreshold, radiusMin, radiusMax);
				if(circleInfo!=null)
					circlesFound.add(circleInfo);
			}
			concentricResults.set(j, circlesFound);

			String faceName=circleSearchManager.name;
			if(algoResultDirectory!=null && faceName!=null && (!RvUtil.isNullOrEmpty(circlesFound) || !bSaveImageOnlyIfFoundCircle))
				RvCircleSearchResult.saveGridCircleSearchResult(topologygGrid, circlesFound, searchRadius, 0, circleScoreThreshold, algoResultDirectory, faceName);
			
			// map the unrolled circle centers back into 3D
			for(RvCircleSearchElement circleInfo : circlesFound)
			{
				circleInfo.attachPoints(ringPoints);
				
				double deroule=circleInfo.cu;
				// Inverse of the unrolling: the horizontal centre coordinate divided by the shell
				// radius gives the angle, and the vertical one gives the height; e.g. cu 0.07 on
				// radius 0.14 is 0.5 rad.
				double theta=deroule/sliceStartRadius;
				double xcart=sliceStartRadius*Math.cos(theta);
				double ycart=sliceStartRadius*Math.sin(theta);
				double zcart=circleInfo.cv;
				
				double cx=cylinderSliceCart.getGlobalX(xcart, ycart, zcart);
				double cy=cylinderSliceCart.getGlobalY(xcart, ycart, zcart);
				double cz=cylinderSliceCart.getGlobalZ(xcart, ycart, zcart);
				
				double anchorx=cylinderSliceCart.getGlobalX(0, 0, zcart);
				double anchory=cylinderSliceCart.getGlobalY(0, 0, zcart);
				double anchorz=cylinderSliceCart.getGlobalZ(0, 0, zcart);
				
				// The circle frame's vertical axis points radially outward from the cylinder axis
				// at the centre's height. cu and cv are rewritten as the centre's local x and y in
				// the cylinder frame for the chaining below.
				Vector3d dir=RvUtilGeom.vecteurUnitaire(anchorx, anchory, anchorz, cx, cy, cz);
				RvCartesianSystem cart=new RvCartesianSystem();
				cart.setOrigin(cx, cy, cz);
				cart.setVerticalAxis(dir, false);
				circleInfo.setCartesian(cart);
				
				circleInfo.cu=cylinderSliceCart.getLocalX(cx, cy, cz);
				circleInfo.cv=cylinderSliceCart.getLocalY(cx, cy, cz);
			}
		}
		
		// Curved chaining tolerates 20 degrees between links and gaps of up to 3 shell widths, and
		// does not require straight lines.
		obliqueAngularThresholdCos=Math.cos(RvUtilGeom.deg2rad(20f));
		ruptureThreshold=3f*cylinderSliceSize;
		bWithSameRadius=false;
		bSearchForStraitLines=false;
		longestLine=RvCircleSearchResult.getLongestLine(concentricResults, obliqueAngularThresholdCos, ruptureThreshold, bWithSameRadius, bSearchForStraitLines);
		if(RvUtil.isNullOrEmpty(longestLine))
			return(null);

		Rvlog.logger.debug("Found a curved extension :");
		for(RvCircleSearchElement elem : longestLine)
			Rvlog.logger.debug("   "+elem.toString());
		
		return(null);
	}

	/**
	 * Tries a fixed set of directions. With a previous pivot, each static search direction within
	 * 60 degrees of the seeking axis gets its own frame at the seeking origin; without one, only
	 * the seeking frame is used. Each frame's slice is searched for circles, and the lowest score
	 * over all frames is returned as the single candidate, or null.
	 */
	private static List<RvCircleSearchElement> getSuitableCirclesTowards_CIRCLE_ISOCAHEDRON(RvCartesianSystem seekingCartesian, Point3d previousPivot, RvProject project, double searchRadius, RvOctreeContext octreeContext, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, String algoResultDirectory, String algoResultName)
	{
		double cellSizeMinSize=0.003;
		double scalThreshold=0.7;
		double centricOffsetRatioThreshold=0.2;
		double sameCircleDistanceRatioThreshold=0.5f;

		double radiusMax=1.5f*searchRadius;
		double radiusMin=0.8*searchRadius;
		double circleScoreThreshold=100*RvAlgoSettings.circleScoreThreshold;
		
		List<RvCartesianSystem> cartesians=new ArrayList<>();
		if(previousPivot!=null)
		{
			for(Vector3d searchDir : searchDirections)
			{
				if(RvUtilGeom.produitScalaire(seekingCartesian.axisZ(), searchDir)>0.5f)
				{
					RvCartesianSystem cart=new RvCartesianSystem();
					cart.setOrigin(seekingCartesian.getOrigin());
					cart.setVerticalAxis(searchDir, false);
					cartesians.add(cart);
				}
			}
		}
		else
			cartesians.add(seekingCartesian);

		double detectionSliceSize=0.5f*searchRadius;
		double width=3f*(2f*searchRadius);
		double halfWidth=0.5f*width;

		int nbCells=100;
		// 100 cells across a width of 6 radii, with a floor of 0.003: radius 0.1 gives width 0.6
		// and cells of 0.006. The minimum point count is then 0.05 x 0.0314 / 0.000036, i.e. 43,
		// unless the global minimum is higher.
		double cellSize=Math.max(cellSizeMinSize, width/nbCells);
		
		double ringArea=2f*Math.PI*searchRadius*detectionSliceSize;
		double ratioCouverture=0.05;
		double voxelSize=cellSize*cellSize;
		int circleSearchNbPointsMin=Math.max((int)(ratioCouverture*ringArea/voxelSize), RvAlgoSettings.circleSearchNbPointsMin);
		
		// Early exit when the whole box around the origin, from halfWidth behind to halfWidth
		// ahead, is too sparse, before any per-direction slicing is done.
		List<IRvSpatialIndexingRecord> towardsPoints=RvUtilPointCloud.getSlicePoints(seekingCartesian, project, width, width, -halfWidth, halfWidth, octreeContext, temporarilyLoadedOctreeNodes);
		if(towardsPoints==null || towardsPoints.size()<circleSearchNbPointsMin)
			return(null);
		
		RvCircleSearchElement bestCircle=null;
		int bestInd=-1;
		int ctr=-1;
		for(RvCartesianSystem cart : cartesians)
		{
			ctr++;

			List<IRvSpatialIndexingRecord> records=RvUtilPointCloud.getSlicePoints(cart, project, width, width, 0, detectionSliceSize, octreeContext, temporarilyLoadedOctreeNodes);
			if(RvUtil.isNullOrEmpty(records) || records.size()<circleSearchNbPointsMin)
				continue;

			RvCircleSearchResult thisFaceResultMgr=RvCircleSearchResult.findCirclesInClippingPolygon(records, cart, width, cellSize, circleScoreThreshold, radiusMin, radiusMax, circleSearchNbPointsMin, cellSizeMinSize, algoResultDirectory, algoResultName, false);
			if(thisFaceResultMgr!=null && thisFaceResultMgr.circlesFound!=null)
			{
				for(RvCircleSearchElement circleInfo : thisFaceResultMgr.circlesFound)
				{
					// Scores are compared across all frames; the records of the frame that
					// produced the current best circle are attached so its indices stay resolvable
					// after the loop.
					if((bestCircle==null) || (circleInfo.params.getScore()<bestCircle.params.getScore()))
					{
						bestCircle=circleInfo;
						bestInd=ctr;
						bestCircle.attachPoints(records);
					}
				}
				
				if(bestCircle==null)
					continue;
			}
		}
		
		if(bestCircle==null)
			return(null);

		// only keep the result images of the retained direction
		if(algoResultDirectory!=null && algoResultName!=null)
		{
			for(int i=0; i<cartesians.size(); i++)
			{
				if(i!=bestInd)
				{
					try
					{
						String name=algoResultName+"_cartesian_"+i;
						Files.delete(Paths.get(algoResultDirectory, name+".jpg"));
						Files.delete(Paths.get(algoResultDirectory, name+".png"));
					}
					catch(IOException e)
					{ }
				}
			}
		}
		
		List<RvCircleSearchElement> circlesFound=new ArrayList<>();
		circlesFound.add(bestCircle);
		return(circlesFound);
	}

	/**
	 * Finds connected forms in a thin slice across the seeking axis and tries a fan of directions
	 * toward each form that lies off the axis; each frame contributes its most centred circle.
	 * Circles whose direction from the previous pivot strays too far from the seeking direction
	 * are dropped, as are near-duplicates. All remaining circles are returned.
	 */
	private static List<RvCircleSearchElement> getSuitableCirclesTowards_CIRCLE_MULTI_DIRECTIONS(RvCartesianSystem seekingCartesian, Point3d previousPivot, RvProject project, double searchRadius, RvOctreeContext octreeContext, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, String algoResultDirectory, String algoResultName)
	{
		double cellSizeMinSize=0.003;
		double scalThreshold=0.7;
		double centricOffsetRatioThreshold=0.2;
		double sameCircleDistanceRatioThreshold=0.5f;
		
		double deltaAngle=RvUtilGeom.deg2rad(10f);
		int nbAngleHalfSteps=5;

		double radiusMax=1.8*searchRadius;
		double radiusMin=0.5f*searchRadius;
		double circleScoreThreshold=RvAlgoSettings.circleScoreThreshold;
		
		// Slice depth 0.2 radii, radius range 0.5 to 1.8, width 6 radii split into 50 cells with a
		// floor of 0.003: radius 0.1 gives depth 0.02, a range of 0.05 to 0.18 and cells of 0.012.
		double detectionSliceSize=0.2*searchRadius;
		double width=3f*(2f*searchRadius);
		double halfWidth=0.5f*width;

		double cellSize=Math.max(cellSizeMinSize, width/50f);
		
		double ringArea=2f*Math.PI*searchRadius*detectionSliceSize;
		double ratioCouverture=0.05;
		double voxelSize=cellSize*cellSize;
		int circleSearchNbPointsMin=Math.max((int)(ratioCouverture*ringArea/voxelSize), RvAlgoSettings.circleSearchNbPointsMin);
		
		// The points of the forward box are fetched once. Every later slice, including each fan
		// frame's, is cut from this list by local coordinates instead of by new octree queries.
		List<IRvSpatialIndexingRecord> towardsPoints=RvUtilPointCloud.getSlicePoints(seekingCartesian, project, width, width, 0, halfWidth, octreeContext, temporarilyLoadedOctreeNodes);
		if(towardsPoints==null || towardsPoints.size()<circleSearchNbPointsMin)
			return(null);

		List<IRvSpatialIndexingRecord> slicePoints=new ArrayList<>();
		for(IRvSpatialIndexingRecord rec : towardsPoints)
		{
			double w=seekingCartesian.getLocalZ(rec.getXD(), rec.getYD(), rec.getZD());
			if(w<0f || w>detectionSliceSize)
				continue;
			slicePoints.add(rec);
		}
		if(slicePoints==null || slicePoints.size()<circleSearchNbPointsMin)
			return(null);
		
		// Slice points are projected onto the seeking plane, so the grid's point indices index
		// slicePoints.
		List<Point2d> projCoords=new ArrayList<>();
		for(IRvSpatialIndexingRecord record : slicePoints)
		{
			Point3d P=record.getCoordsD();
			Point3d Plocal=seekingCartesian.globalToLocal(P);
			projCoords.add(new Point2d(Plocal.x, Plocal.y));
		}
		if(projCoords.size()<circleSearchNbPointsMin)
			return(null);
		
		Point2f minThisFace=new Point2f(-(float)halfWidth, -(float)halfWidth);
		int nbCellsXThisFace=(int)Math.ceil(width/cellSize);
		int nbCellsYThisFace=nbCellsXThisFace;
		RvGrid2D gridThisFace=new RvGrid2D(minThisFace, nbCellsXThisFace, nbCellsYThisFace, cellSize, false);
		gridThisFace.setSourceData(projCoords, 1, null, false, true);
		gridThisFace.fillUnitGapsAndReIdentifyDistinctForms();

		Map<Integer, List<RvCell2D>> distinctForms=gridThisFace.distinctForms();
		if(distinctForms==null || distinctForms.size()==0)
			return(null);
		
		int test=1;
		if(algoResultDirectory!=null)
			gridThisFace.saveTopologyImage(algoResultDirectory+"/"+algoResultName+"_SLICE"+ImageFileExt.JPG.getDotExt(), 50);

		List<RvCircleSearchElement> circlesFound=new ArrayList<>();
		List<Point3d> formCenters=new ArrayList<>();
		for(Map.Entry<Integer, List<RvCell2D>> entry : distinctForms.entrySet())
		{
			List<RvCell2D> formCells=entry.getValue();
			if(formCells==null)
				continue;

			List<IRvSpatialIndexingRecord> recordsThisForm=new ArrayList<>();
			List<Integer> pointsIndices=new ArrayList<>();
			for(RvCell2D cell : formCells)
			{
				for(Integer ind : cell.getPoints())
				{
					IRvSpatialIndexingRecord P=slicePoints.get(ind);
					recordsThisForm.add(P);
					pointsIndices.add(ind);
				}
			}
			if(recordsThisForm.size()<circleSearchNbPointsMin)
				continue;
			
			RvBoundingBox bb=new RvBoundingBox();
			bb.add(recordsThisForm);
			if(!RvBoundingBox.isValid(bb))
				continue;
			
			formCenters.add(bb.center());
		}
		
		List<RvCartesianSystem> cartesians=new ArrayList<>();
		// Without a previous pivot, the seeking frame is added once per form, and near-axis forms
		// (within 0.2 radii) also reuse it; the repeated results are collapsed later by the
		// duplicate-distance check.
		for(Point3d C : formCenters)
		{
			if(previousPivot==null)
			{
				cartesians.add(seekingCartesian);
				continue;
			}

			Vector3d roughTowards=RvUtilGeom.vecteurUnitaire(previousPivot, C);
			Point3d CinCart=seekingCartesian.globalToLocal(C);
			double duv=Math.sqrt(CinCart.x*CinCart.x+CinCart.y*CinCart.y);
			if(duv<centricOffsetRatioThreshold*searchRadius)
			{
				cartesians.add(seekingCartesian);
				continue;
			}

			// fan of search directions rotating the seeking axis towards the form
			Vector3d up=RvUtilGeom.produitVectoriel(seekingCartesian.axisZ_double(), roughTowards);
			up.normalize();
			
			// Rotating the seeking axis about its cross product with the direction to the form,
			// with k from -5 to 5 in 10 degree steps, gives 11 frames covering plus and minus 50
			// degrees.
			for(int k=-nbAngleHalfSteps; k<=nbAngleHalfSteps; k++)
			{
				double angle=k*deltaAngle;
				
				Vector3d dirThisForm=RvMatrixTransformation.rotateVectorFast(seekingCartesian.axisZ_double(), up, angle);
				RvCartesianSystem cart=new RvCartesianSystem();
				cart.setOrigin(seekingCartesian.getOrigin());
				cart.setVerticalAxis(dirThisForm, false);
				cartesians.add(cart);
			}
		}

		int ctr=-1;
		for(RvCartesianSystem cart : cartesians)
		{
			ctr++;

			List<IRvSpatialIndexingRecord> records=new ArrayList<>();
			for(IRvSpatialIndexingRecord rec : towardsPoints)
			{
				double u=cart.getLocalX(rec.getXD(), rec.getYD(), rec.getZD());
				if(Math.abs(u)>width/2f)
					continue;
				double v=cart.getLocalY(rec.getXD(), rec.getYD(), rec.getZD());
				if(Math.abs(v)>width/2f)
					continue;
				double w=cart.getLocalZ(rec.getXD(), rec.getYD(), rec.getZD());
				if(w<0f || w>detectionSliceSize)
					continue;
				
				records.add(rec);
			}
			if(RvUtil.isNullOrEmpty(records) || records.size()<circleSearchNbPointsMin)
				continue;


			RvCircleSearchElement closestCircleInfo=getCentricCircleElement(records, cart, width, cellSize, circleScoreThreshold, radiusMin, radiusMax, circleSearchNbPointsMin, cellSizeMinSize, algoResultDirectory, algoResultName+"_cartesian_"+ctr, true);
			if(closestCircleInfo!=null)
			{
				boolean bValid=true;
				if(previousPivot!=null)
				{
					Point3d C=new Point3d(closestCircleInfo.cx(), closestCircleInfo.cy(), closestCircleInfo.cz());
					Vector3d V=RvUtilGeom.vecteurUnitaire(previousPivot, C);
					Vector3d towards=RvUtilGeom.vecteurUnitaire(previousPivot, seekingCartesian.origin());
					// A circle is valid only if the pivot-to-circle direction lies within about
					// 45.6 degrees (cosine 0.7) of the pivot-to-seeking-origin direction.
					if(RvUtilGeom.produitScalaire(V, towards)<scalThreshold)
						bValid=false;
				}
				
				if(bValid)
				{
					boolean bAddCircle=true;
					for(RvCircleSearchElement cse : circlesFound)
					{
						double d=RvUtilGeom.distance(cse.cx(), cse.cy(), cse.cz(), closestCircleInfo.cx(), closestCircleInfo.cy(), closestCircleInfo.cz());
						// Circles closer than half a radius to a circle already kept are treated
						// as the same circle; the first one found stays.
						if(d<sameCircleDistanceRatioThreshold*searchRadius)
						{
							bAddCircle=false;
							break;
						}
					}
					if(bAddCircle)
						circlesFound.add(closestCircleInfo);
				}
			}
		}
		return(circlesFound);
	}

	/**
	 * Works like the multi-direction search but is stricter per form. Forms wider than 2 x
	 * radiusMax are skipped. A form within half a radius of the axis is tried directly in the
	 * seeking frame, and the method returns at once if that yields a circle. Otherwise one frame
	 * per form aims from the previous pivot at the form's centre. Results are validated and
	 * de-duplicated the same way.
	 */
	private static List<RvCircleSearchElement> getSuitableCirclesTowards_CIRCLE_STRICT_DETECTION(RvCartesianSystem seekingCartesian, Point3d previousPivot, RvProject project, double searchRadius, RvOctreeContext octreeContext, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, String algoResultDirectory, String algoResultName)
	{
		double cellSizeMinSize=0.003;
		double scalThreshold=0.7;
		double centricOffsetRatioThreshold=0.5f;
		double sameCircleDistanceRatioThreshold=0.5f;
		
		double radiusMax=1.8*searchRadius;
		double radiusMin=0.5f*searchRadius;
		double circleScoreThreshold=10*RvAlgoSettings.circleScoreThreshold;
		
		double detectionSliceSize=0.3*searchRadius;
		double width=3f*(2f*searchRadius);
		double halfWidth=0.5f*width;

		double cellSize=Math.max(cellSizeMinSize, width/50f);
		
		double ringArea=2f*Math.PI*searchRadius*detectionSliceSize;
		double ratioCouverture=0.05;
		double voxelSize=cellSize*cellSize;
		int circleSearchNbPointsMin=Math.max((int)(ratioCouverture*ringArea/voxelSize), RvAlgoSettings.circleSearchNbPointsMin);
		
		List<IRvSpatialIndexingRecord> towardsPoints=RvUtilPointCloud.getSlicePoints(seekingCartesian, project, width, width, 0, halfWidth, octreeContext, temporarilyLoadedOctreeNodes);
		if(towardsPoints==null || towardsPoints.size()<circleSearchNbPointsMin)
			return(null);

		List<IRvSpatialIndexingRecord> slicePoints=new ArrayList<>();
		for(IRvSpatialIndexingRecord rec : towardsPoints)
		{
			double w=seekingCartesian.getLocalZ(rec.getXD(), rec.getYD(), rec.getZD());
			if(w<0f || w>detectionSliceSize)
				continue;
			slicePoints.add(rec);
		}
		if(slicePoints==null || slicePoints.size()<circleSearchNbPointsMin)
			return(null);
		
		List<Point2d> projCoords=new ArrayList<>();
		for(IRvSpatialIndexingRecord record : slicePoints)
		{
			Point3d P=record.getCoordsD();
			Point3d Plocal=seekingCartesian.globalToLocal(P);
			projCoords.add(new Point2d(Plocal.x, Plocal.y));
		}
		if(projCoords.size()<circleSearchNbPointsMin)
			return(null);
		
		Point2f minThisFace=new Point2f(-(float)halfWidth, -(float)halfWidth);
		int nbCellsXThisFace=(int)Math.ceil(width/cellSize);
		int nbCellsYThisFace=nbCellsXThisFace;
		RvGrid2D gridThisFace=new RvGrid2D(minThisFace, nbCellsXThisFace, nbCellsYThisFace, cellSize, false);
		gridThisFace.setSourceData(projCoords, 1, null, false, true);
		gridThisFace.fillUnitGapsAndReIdentifyDistinctForms();

		Map<Integer, List<RvCell2D>> distinctForms=gridThisFace.distinctForms();
		if(distinctForms==null || distinctForms.size()==0)
			return(null);
		
		int test=1;
		if(algoResultDirectory!=null)
			gridThisFace.saveTopologyImage(algoResultDirectory+"/"+algoResultName+"_SLICE"+ImageFileExt.JPG.getDotExt(), 50);

		List<RvCircleSearchElement> circlesFound=new ArrayList<>();
		List<RvCartesianSystem> refinedSearchCartesians=new ArrayList<>();
		for(Map.Entry<Integer, List<RvCell2D>> entry : distinctForms.entrySet())
		{
			List<RvCell2D> formCells=entry.getValue();
			if(formCells==null)
				continue;

			List<IRvSpatialIndexingRecord> recordsThisForm=new ArrayList<>();
			List<Integer> pointsIndices=new ArrayList<>();
			for(RvCell2D cell : formCells)
			{
				for(Integer ind : cell.getPoints())
				{
					IRvSpatialIndexingRecord P=slicePoints.get(ind);
					recordsThisForm.add(P);
					pointsIndices.add(ind);
				}
			}
			if(recordsThisForm.size()<circleSearchNbPointsMin)
				continue;
			
			RvBoundingBox bb=new RvBoundingBox();
			bb.add(recordsThisForm);
			if(!RvBoundingBox.isValid(bb))
				continue;
			// A box longer than 3.6 radii (2 x 1.8) is taken not to be a single section; e.g.
			// radius 0.1 rejects forms longer than 0.36.
			if(bb.lengthMax()>2*radiusMax)
				continue;
			
			Point3d C=bb.center();

			// a form close to the seeking axis is tried directly in the seeking plane
			Point3d CinCart=seekingCartesian.globalToLocal(C);
			double duv=Math.sqrt(CinCart.x*CinCart.x+CinCart.y*CinCart.y);
			if(duv<centricOffsetRatioThreshold*searchRadius)
			{
				RvCircleSearchElement closestCircleInfo=getCentricCircleElement(recordsThisForm, seekingCartesian, width, cellSize, circleScoreThreshold, radiusMin, radiusMax, circleSearchNbPointsMin, cellSizeMinSize, algoResultDirectory, algoResultName+"_facial", true);
				if(closestCircleInfo!=null)
				{
					circlesFound.add(closestCircleInfo);
					return(circlesFound);
				}
			}

			Vector3d dirThisForm;
			
			// Direction from the previous pivot to the form's box centre, or the seeking axis when
			// there is no pivot.
			dirThisForm=(previousPivot==null)?seekingCartesian.axisZ_double():RvUtilGeom.vecteurUnitaire(previousPivot, C);
			
			
			RvCartesianSystem cart=new RvCartesianSystem();
			// The refined frame keeps the pivot-to-seeking-origin distance but turns toward the
			// form, so its slice is cut at the same range in the new direction.
			if(previousPivot!=null)
				cart.setOrigin(RvUtilGeom.additionne(previousPivot, dirThisForm, RvUtilGeom.distance(previousPivot, seekingCartesian.getOrigin())));
			else
				cart.setOrigin(seekingCartesian.getOrigin());
			
			cart.setVerticalAxis(dirThisForm, false);
			refinedSearchCartesians.add(cart);
		}
		
		int ctr=-1;
		for(RvCartesianSystem cart : refinedSearchCartesians)
		{
			ctr++;

			List<IRvSpatialIndexingRecord> records=new ArrayList<>();
			for(IRvSpatialIndexingRecord rec : towardsPoints)
			{
				double u=cart.getLocalX(rec.getXD(), rec.getYD(), rec.getZD());
				if(Math.abs(u)>width/2f)
					continue;
				double v=cart.getLocalY(rec.getXD(), rec.getYD(), rec.getZD());
				if(Math.abs(v)>width/2f)
					continue;
				double w=cart.getLocalZ(rec.getXD(), rec.getYD(), rec.getZD());
				if(w<0f || w>detectionSliceSize)
					continue;
				
				records.add(rec);
			}
			if(RvUtil.isNullOrEmpty(records) || records.size()<circleSearchNbPointsMin)
				continue;


			RvCircleSearchElement closestCircleInfo=getCentricCircleElement(records, cart, width, cellSize, circleScoreThreshold, radiusMin, radiusMax, circleSearchNbPointsMin, cellSizeMinSize, algoResultDirectory, algoResultName+"_cartesian_"+ctr, true);
			if(closestCircleInfo!=null)
			{
				boolean bValid=true;
				if(previousPivot!=null)
				{
					Point3d C=new Point3d(closestCircleInfo.cx(), closestCircleInfo.cy(), closestCircleInfo.cz());
					Vector3d V=RvUtilGeom.vecteurUnitaire(previousPivot, C);
					Vector3d towards=RvUtilGeom.vecteurUnitaire(previousPivot, seekingCartesian.origin());
					if(RvUtilGeom.produitScalaire(V, towards)<scalThreshold)
						bValid=false;
				}
				
				if(bValid)
				{
					boolean bAddCircle=true;
					for(RvCircleSearchElement cse : circlesFound)
					{
						double d=RvUtilGeom.distance(cse.cx(), cse.cy(), cse.cz(), closestCircleInfo.cx(), closestCircleInfo.cy(), closestCircleInfo.cz());
						if(d<sameCircleDistanceRatioThreshold*searchRadius)
						{
							bAddCircle=false;
							break;
						}
					}
					if(bAddCircle)
						circlesFound.add(closestCircleInfo);
				}
			}
		}
		return(circlesFound);
	}

	/**
	 * Returns pseudo-circles rather than fitted circles. Forms whose bounding boxes overlap are
	 * merged first. Each resulting form shorter than 6 radii then yields an element centred on its
	 * box, with the search radius, no params, and a frame aimed from the seeking origin at that
	 * centre. Point indices refer to slicePoints.
	 */
	private static List<RvCircleSearchElement> getSuitableCirclesTowards_NEW(RvCartesianSystem seekingCartesian, RvProject project, double searchRadius, RvOctreeContext octreeContext, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, String algoResultDirectory, String algoResultName)
	{
		double cellSizeMinSize=0.003;
		int nbPointsMinForAForm=20;

		double detectionSliceSize=0.5f*searchRadius;
		double width=3f*(2f*searchRadius);
		double halfWidth=0.5f*width;

		double cellSize=Math.max(cellSizeMinSize, width/50f);
		
		double radiusMax=3f*searchRadius;
		
		List<IRvSpatialIndexingRecord> slicePoints=RvUtilPointCloud.getSlicePoints(seekingCartesian, project, width, width, 0f, detectionSliceSize, octreeContext, temporarilyLoadedOctreeNodes);
		// At least 20 points are needed in the slice; this count is not checked again per form.
		if(slicePoints==null || slicePoints.size()<nbPointsMinForAForm)
			return(null);
		
		List<Point2d> projCoords=new ArrayList<>();
		for(IRvSpatialIndexingRecord record : slicePoints)
		{
			Point3d P=record.getCoordsD();
			Point3d Plocal=seekingCartesian.globalToLocal(P);
			projCoords.add(new Point2d(Plocal.x, Plocal.y));
		}
		
		Point2f minThisFace=new Point2f(-(float)halfWidth, -(float)halfWidth);
		int nbCellsXThisFace=(int)Math.ceil(width/cellSize);
		int nbCellsYThisFace=nbCellsXThisFace;
		RvGrid2D gridThisFace=new RvGrid2D(minThisFace, nbCellsXThisFace, nbCellsYThisFace, cellSize, false);
		gridThisFace.setSourceData(projCoords, 1, null, false, true);
		gridThisFace.fillUnitGapsAndReIdentifyDistinctForms();

		Map<Integer, List<RvCell2D>> distinctForms=gridThisFace.distinctForms();
		if(distinctForms==null || distinctForms.size()==0)
			return(null);
		
		int test=1;
		if(algoResultDirectory!=null)
			gridThisFace.saveTopologyImage(algoResultDirectory+"/"+algoResultName+"_SLICE"+ImageFileExt.JPG.getDotExt(), 50);

		List<RvConfigurationManager> possibleForms=new ArrayList<>();
		for(Map.Entry<Integer, List<RvCell2D>> entry : distinctForms.entrySet())
		{
			List<RvCell2D> formCells=entry.getValue();
			if(formCells==null)
				continue;

			RvBoundingBox bb=new RvBoundingBox();
			List<IRvSpatialIndexingRecord> recordsThisForm=new ArrayList<>();
			List<Integer> pointsIndices=new ArrayList<>();
			for(RvCell2D cell : formCells)
			{
				for(Integer ind : cell.getPoints())
				{
					recordsThisForm.add(slicePoints.get(ind));
					pointsIndices.add(ind);
					bb.add(slicePoints.get(ind));
				}
			}
			if(RvBoundingBox.isValid(bb))
			{
				RvConfigurationManager mgr=new RvConfigurationManager();
				mgr.setConfigurationItem("bb", bb);
				mgr.setConfigurationItem("records", recordsThisForm);
				mgr.setConfigurationItem("pointsIndices", pointsIndices);
				possibleForms.add(mgr);
			}
		}
		
		if(RvUtil.isNullOrEmpty(possibleForms))
			return(null);

		test=0;
		
		// merge forms whose bounding boxes intersect
		List<RvConfigurationManager> candidateForms=new ArrayList<>();
		// Single pass: a form joins the first candidate whose box it touches, growing that
		// candidate's box and lists. Candidates are not re-merged with each other afterwards, so
		// the outcome can depend on form order.
		for(RvConfigurationManager form : possibleForms)
		{
			boolean bFusionned=false;
			RvBoundingBox myBB=(RvBoundingBox)form.getConfigurationItem("bb");
			
			for(RvConfigurationManager mgr : candidateForms)
			{
				RvBoundingBox bb=(RvBoundingBox)mgr.getConfigurationItem("bb");
				if(!myBB.intersects_raw(bb))
					continue;
				
				List<IRvSpatialIndexingRecord> records=(List<IRvSpatialIndexingRecord>)mgr.getConfigurationItem("records");
				List<Integer> pointsIndices=(List<Integer>)mgr.getConfigurationItem("pointsIndices");
				
				bb.add(myBB);
				List<IRvSpatialIndexingRecord> myRecords=(List<IRvSpatialIndexingRecord>)form.getConfigurationItem("records");
				List<Integer> myPointsIndices=(List<Integer>)form.getConfigurationItem("pointsIndices");
				records.addAll(myRecords);
				pointsIndices.addAll(myPointsIndices);
				bFusionned=true;
				break;
			}
			
			if(!bFusionned)
				candidateForms.add(form);
		}
		
		List<RvCircleSearchElement> circlesFound=new ArrayList<>();
		for(RvConfigurationManager form : candidateForms)
		{
			RvBoundingBox bb=(RvBoundingBox)form.getConfigurationItem("bb");
			List<IRvSpatialIndexingRecord> recordsThisForm=(List<IRvSpatialIndexingRecord>)form.getConfigurationItem("records");
			List<Integer> pointsIndices=(List<Integer>)form.getConfigurationItem("pointsIndices");

			if(bb.lengthMax()<2*radiusMax)
			{
				Point3d C=bb.center();
				RvCartesianSystem cart=new RvCartesianSystem();
				cart.setOrigin(C);
				cart.setVerticalAxis(RvUtilGeom.vecteurUnitaire(seekingCartesian.getOrigin(), C), false);
				
				RvCircleSearchElement circleInfo=new RvCircleSearchElement();
				circleInfo.cu=0;
				circleInfo.cv=0;
				circleInfo.r=searchRadius;
				circleInfo.params=null;
				circleInfo.setCartesian(cart);
				circleInfo.pointsIndices=pointsIndices;
				
				circleInfo.attachPoints(slicePoints);
				circlesFound.add(circleInfo);
			}
		}
		
		return(circlesFound);
	}

	/**
	 * Searches a spherical shell around the seeking head. Points between 0.9 and 1.1 of 2.5 start
	 * radii are mapped to two angles within 45 degrees of the heading and grouped into connected
	 * forms on a 1 degree grid. Forms with overlapping boxes are merged, and each compact form
	 * becomes a pseudo-circle with the start radius. Indices refer to retainedPoints.
	 */
	private static List<RvCircleSearchElement> getSuitableCirclesTowards_SPHERICAL_METHOD_NEW(RvCartesianSystem seekingHead, RvProject project, double startRadius, RvOctreeContext octreeContext, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, String algoResultDirectory, String algoResultName)
	{
		double searchHalfAngle=RvUtilGeom.deg2rad(45f);
		int nbPointsMinForAForm=20;
		
		double seekingBubbleRadius=2.5f*startRadius;
		double R=seekingBubbleRadius;
		// Shell radii for start radius 0.1: R is 0.25, so points between 0.225 and 0.275 from the
		// pivot are kept.
		double r1=0.9*R;
		double r2=1.1*R;
		
		Point3d pivot=seekingHead.getOrigin();
		Vector3d towards=seekingHead.axisZ_double(), rightDir=seekingHead.axisX_double(), upDir=seekingHead.axisY_double();

		// keep the points of the spherical shell between r1 and r2 around the pivot
		RvSphereItem insideThat=new RvSphereItem(null, project);
		insideThat.setCenter(pivot, project, false);
		insideThat.setRadius(r2, false);
		insideThat.doneCreating_DUM();
		// Together the two clippings leave the shell: ISOLATE inside the outer sphere and EXCLUDE
		// inside the inner one. Both are removed right after the single query.
		octreeContext.addVolumeClipping(insideThat, project, RvClippingManager.ClippingState.ISOLATE, 0f);
		
		RvSphereItem outsideThat=new RvSphereItem(null, project);
		outsideThat.setCenter(pivot, project, false);
		outsideThat.setRadius(r1, false);
		outsideThat.doneCreating_DUM();
		octreeContext.addVolumeClipping(outsideThat, project, RvClippingManager.ClippingState.EXCLUDE, 0f);
		
		List<IRvSpatialIndexingRecord> ringPoints=RvUtilPointCloud.getPoints(octreeContext, project, 2, null, 0, Coord3D::new, temporarilyLoadedOctreeNodes);
		
		octreeContext.removeVolumeClipping(insideThat);
		octreeContext.removeVolumeClipping(outsideThat);
		
		if(ringPoints==null || ringPoints.size()<nbPointsMinForAForm)
			return(null);
		
		RvCartesianSystem sphericalCart=new RvCartesianSystem();
		sphericalCart.setOrigin(pivot);
		Vector3d axisX=towards, axisY=rightDir;
		// The frame has X along the heading and Y along the seeking head's X axis; the spherical
		// angles are read in this frame.
		sphericalCart.setAxis(axisX, axisY, true, true);
		
		List<Point2d> retainedSphericalCoords=new ArrayList<>();
		List<IRvSpatialIndexingRecord> retainedPoints=new ArrayList<>();
		for(int i=0; i<ringPoints.size(); i++)
		{
			IRvSpatialIndexingRecord record=ringPoints.get(i);
			Point3d P=record.getCoordsD();
			Point3d Plocal=sphericalCart.globalToLocal(P);
			
			Point2d sphericalCoord=RvMatrixTransformation.getSphericalCoordinates(Plocal);
			
			if(Math.abs(sphericalCoord.y)>searchHalfAngle)
				continue;
			// Azimuths above pi are shifted by -2 pi so the window is symmetric: 350 degrees
			// becomes -10 degrees and is kept.
			if(sphericalCoord.x>Math.PI)
				sphericalCoord.x-=2*Math.PI;
			
			if(Math.abs(sphericalCoord.x)>searchHalfAngle)
				continue;
			
			retainedSphericalCoords.add(sphericalCoord);
			retainedPoints.add(record);
		}
		if(retainedSphericalCoords.size()<nbPointsMinForAForm)
			return(null);
		
		// 1 degree cells over the 90 degree window, about 90 cells per side.
		double sphericalCellSize=1f*RvUtilGeom.deg2rad(1f);
		int nbCellsXThisFace=(int)Math.ceil(2*searchHalfAngle/sphericalCellSize);
		int nbCellsYThisFace=nbCellsXThisFace;
		Point2f minThisFace=new Point2f(-(float)searchHalfAngle, -(float)searchHalfAngle);
		
		RvGrid2D gridThisFace=new RvGrid2D(minThisFace, nbCellsXThisFace, nbCellsYThisFace, sphericalCellSize, false);
		gridThisFace.setSourceData(retainedSphericalCoords, 1, null, false, true);
		gridThisFace.fillUnitGapsAndReIdentifyDistinctForms();

		Map<Integer, List<RvCell2D>> distinctForms=gridThisFace.distinctForms();
		if(distinctForms==null || distinctForms.size()==0)
			return(null);
		
		int test=1;
		if(algoResultDirectory!=null)
			gridThisFace.saveTopologyImage(algoResultDirectory+"/"+algoResultName+ImageFileExt.JPG.getDotExt(), 50);

		double radiusMax=1.5f*startRadius;

		List<RvConfigurationManager> possibleForms=new ArrayList<>();
		for(Map.Entry<Integer, List<RvCell2D>> entry : distinctForms.entrySet())
		{
			List<RvCell2D> formCells=entry.getValue();
			if(formCells==null)
				continue;

			RvBoundingBox bb=new RvBoundingBox();
			List<IRvSpatialIndexingRecord> recordsThisForm=new ArrayList<>();
			List<Integer> pointsIndices=new ArrayList<>();
			for(RvCell2D cell : formCells)
			{
				for(Integer ind : cell.getPoints())
				{
					recordsThisForm.add(retainedPoints.get(ind));
					pointsIndices.add(ind);
					bb.add(retainedPoints.get(ind));
				}
			}
			if(RvBoundingBox.isValid(bb))
			{
				RvConfigurationManager mgr=new RvConfigurationManager();
				mgr.setConfigurationItem("bb", bb);
				mgr.setConfigurationItem("records", recordsThisForm);
				mgr.setConfigurationItem("pointsIndices", pointsIndices);
				possibleForms.add(mgr);
			}
		}
		if(RvUtil.isNullOrEmpty(possibleForms))
			return(null);
		
		// merge forms whose bounding boxes intersect
		List<RvConfigurationManager> candidateForms=new ArrayList<>();
		for(RvConfigurationManager form : possibleForms)
		{
			boolean bFusionned=false;
			RvBoundingBox myBB=(RvBoundingBox)form.getConfigurationItem("bb");
			
			for(RvConfigurationManager mgr : candidateForms)
			{
				RvBoundingBox bb=(RvBoundingBox)mgr.getConfigurationItem("bb");
				if(!myBB.intersects_raw(bb))
					continue;
				
				List<IRvSpatialIndexingRecord> records=(List<IRvSpatialIndexingRecord>)mgr.getConfigurationItem("records");
				List<Integer> pointsIndices=(List<Integer>)mgr.getConfigurationItem("pointsIndices");
				
				bb.add(myBB);
				List<IRvSpatialIndexingRecord> myRecords=(List<IRvSpatialIndexingRecord>)form.getConfigurationItem("records");
				List<Integer> myPointsIndices=(List<Integer>)form.getConfigurationItem("pointsIndices");
				records.addAll(myRecords);
				pointsIndices.addAll(myPointsIndices);
				bFusionned=true;
				break;
			}
			
			if(!bFusionned)
				candidateForms.add(form);
		}

		List<RvCircleSearchElement> circlesFound=new ArrayList<>();
		for(RvConfigurationManager form : candidateForms)
		{
			RvBoundingBox bb=(RvBoundingBox)form.getConfigurationItem("bb");
			List<IRvSpatialIndexingRecord> recordsThisForm=(List<IRvSpatialIndexingRecord>)form.getConfigurationItem("records");
			List<Integer> pointsIndices=(List<Integer>)form.getConfigurationItem("pointsIndices");

			Point3d C=bb.center();
			double L=RvUtilGeom.distance(pivot, C);
			Vector3d V=RvUtilGeom.vecteurUnitaire(pivot, C);
			// h is the cosine between the heading and the direction to the form centre. Below 0.99
			// (about 8.1 degrees off axis), the form's direction runs from a point on the heading
			// at distance isoD to the centre, instead of following the heading itself.
			double h=RvUtilGeom.produitScalaire(towards, V);
			
			Vector3d dirThisForm=towards;
			if(h<0.99)
			{
				double isoD=
						Math.sqrt(1f+h*h)
						*(L*L/4f);
				Point3d isoP=RvUtilGeom.additionne(pivot, towards, isoD);
				dirThisForm=RvUtilGeom.vecteurUnitaire(isoP, C);
			}
			
			RvCartesianSystem cart=new RvCartesianSystem();
			cart.setOrigin(C);
			cart.setVerticalAxis(dirThisForm, false);
			
			RvBoundingBox2D bbProj=new RvBoundingBox2D();
			List<IRvSpatialIndexingRecord> recordsProj=new ArrayList<>();
			for(IRvSpatialIndexingRecord P : recordsThisForm)
			{
				IRvMutableSpatialIndexingRecord.Coord3D PinLocalCartesian=new IRvMutableSpatialIndexingRecord.Coord3D();
				Point3d pProj=cart.globalToLocal(P.getCoordsD());
				PinLocalCartesian.setCoord(pProj);
				recordsProj.add(PinLocalCartesian);
				
				bbProj.add(pProj.x, pProj.y);
			}
			
			// A form is accepted when, projected across its own direction, it is narrower than 3
			// start radii (2 x 1.5), e.g. 0.3 for radius 0.1.
			if(Math.max(bbProj.lengthX(), bbProj.lengthY())<2*radiusMax)
			{
				RvCircleSearchElement circleInfo=new RvCircleSearchElement();
				circleInfo.cu=0;
				circleInfo.cv=0;
				circleInfo.r=startRadius;
				circleInfo.params=null;
				circleInfo.setCartesian(cart);
				circleInfo.pointsIndices=pointsIndices;
				
				circleInfo.attachPoints(retainedPoints);
				circlesFound.add(circleInfo);
			}
		}
		
		return(circlesFound);
	}

	/**
	 * Uses the same shell and angular grid as the _NEW variant, without box merging. Each form
	 * with enough points is instead passed to the circle search in its own frame, with a score
	 * threshold ten times the global one and radii from 0.5 to 1.8 start radii. The first circle
	 * found for each form is kept, with retainedPoints attached.
	 */
	private static List<RvCircleSearchElement> getSuitableCirclesTowards_SPHERICAL_METHOD(RvCartesianSystem seekingHead, RvProject project, double startRadius, RvOctreeContext octreeContext, Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, String algoResultDirectory, String algoResultName)
	{
		double searchHalfAngle=RvUtilGeom.deg2rad(45f);
		int circleSearchNbPointsMin=RvAlgoSettings.circleSearchNbPointsMin;
		double circleScoreThresholdLowQuality=10*RvAlgoSettings.circleScoreThreshold;
		
		double seekingBubbleRadius=2.5f*startRadius;
		double R=seekingBubbleRadius;
		double r1=0.9*R;
		double r2=1.1*R;
		
		Point3d pivot=seekingHead.getOrigin();
		Vector3d towards=seekingHead.axisZ_double(), rightDir=seekingHead.axisX_double(), upDir=seekingHead.axisY_double();

		// keep the points of the spherical shell between r1 and r2 around the pivot
		RvSphereItem insideThat=new RvSphereItem(null, project);
		insideThat.setCenter(pivot, project, false);
		insideThat.setRadius(r2, false);
		insideThat.doneCreating_DUM();
		octreeContext.addVolumeClipping(insideThat, project, RvClippingManager.ClippingState.ISOLATE, 0f);
		
		RvSphereItem outsideThat=new RvSphereItem(null, project);
		outsideThat.setCenter(pivot, project, false);
		outsideThat.setRadius(r1, false);
		outsideThat.doneCreating_DUM();
		octreeContext.addVolumeClipping(outsideThat, project, RvClippingManager.ClippingState.EXCLUDE, 0f);
		
		List<IRvSpatialIndexingRecord> ringPoints=RvUtilPointCloud.getPoints(octreeContext, project, 2, null, 0, Coord3D::new, temporarilyLoadedOctreeNodes);
		
		octreeContext.removeVolumeClipping(insideThat);
		octreeContext.removeVolumeClipping(outsideThat);
		
		if(ringPoints==null || ringPoints.size()<circleSearchNbPointsMin)
			return(null);
		
		RvCartesianSystem sphericalCart=new RvCartesianSystem();
		sphericalCart.setOrigin(pivot);
		Vector3d axisX=towards, axisY=rightDir;
		sphericalCart.setAxis(axisX, axisY, true, true);
		
		List<Point2d> retainedSphericalCoords=new ArrayList<>();
		List<IRvSpatialIndexingRecord> retainedPoints=new ArrayList<>();
		for(int i=0; i<ringPoints.size(); i++)
		{
			IRvSpatialIndexingRecord record=ringPoints.get(i);
			Point3d P=record.getCoordsD();
			Point3d Plocal=sphericalCart.globalToLocal(P);
			
			Point2d sphericalCoord=RvMatrixTransformation.getSphericalCoordinates(Plocal);
			
			if(Math.abs(sphericalCoord.y)>searchHalfAngle)
				continue;
			if(sphericalCoord.x>Math.PI)
				sphericalCoord.x-=2*Math.PI;
			
			if(Math.abs(sphericalCoord.x)>searchHalfAngle)
				continue;
			
			retainedSphericalCoords.add(sphericalCoord);
			retainedPoints.add(record);
		}
		if(retainedSphericalCoords.size()<circleSearchNbPointsMin)
			return(null);
		
		double sphericalCellSize=1f*RvUtilGeom.deg2rad(1f);
		int nbCellsXThisFace=(int)Math.ceil(2*searchHalfAngle/sphericalCellSize);
		int nbCellsYThisFace=nbCellsXThisFace;
		Point2f minThisFace=new Point2f(-(float)searchHalfAngle, -(float)searchHalfAngle);
		
		RvGrid2D gridThisFace=new RvGrid2D(minThisFace, nbCellsXThisFace, nbCellsYThisFace, sphericalCellSize, false);
		gridThisFace.setSourceData(retainedSphericalCoords, 1, null, false, true);
		gridThisFace.fillUnitGapsAndReIdentifyDistinctForms();

		Map<Integer, List<RvCell2D>> distinctForms=gridThisFace.distinctForms();
		if(distinctForms==null || distinctForms.size()==0)
			return(null);
		
		int test=1;
		if(algoResultDirectory!=null)
			gridThisFace.saveTopologyImage(algoResultDirectory+"/"+algoResultName+ImageFileExt.JPG.getDotExt(), 50);

		double radiusMax=1.8*startRadius;
		double radiusMin=0.5f*startRadius;

		List<RvCircleSearchElement> circlesFound=new ArrayList<>();
		for(Map.Entry<Integer, List<RvCell2D>> entry : distinctForms.entrySet())
		{
			List<RvCell2D> formCells=entry.getValue();
			if(formCells==null)
				continue;

			RvBoundingBox bb=new RvBoundingBox();
			List<IRvSpatialIndexingRecord> recordsThisForm=new ArrayList<>();
			List<Integer> pointsIndices=new ArrayList<>();
			for(RvCell2D cell : formCells)
			{
				for(Integer ind : cell.getPoints())
				{
					recordsThisForm.add(retainedPoints.get(ind));
					pointsIndices.add(ind);
					bb.add(retainedPoints.get(ind));
				}
			}
			if(RvBoundingBox.isValid(bb))
			{
				if(recordsThisForm.size()>=circleSearchNbPointsMin)
				{
					Point3d C=bb.center();
					double L=RvUtilGeom.distance(pivot, C);
					Vector3d V=RvUtilGeom.vecteurUnitaire(pivot, C);
					double h=RvUtilGeom.produitScalaire(towards, V);
					
					Vector3d dirThisForm=towards;
					if(h<0.99)
					{
						double isoD=
								Math.sqrt(1f+h*h)
								*(L*L/4f);
						Point3d isoP=RvUtilGeom.additionne(pivot, towards, isoD);
						dirThisForm=RvUtilGeom.vecteurUnitaire(isoP, C);
					}
					
					RvCartesianSystem cart=new RvCartesianSystem();
					cart.setOrigin(C);
					cart.setVerticalAxis(dirThisForm, false);
					
					RvBoundingBox2D bbProj=new RvBoundingBox2D();
					List<IRvSpatialIndexingRecord> recordsProj=new ArrayList<>();
					for(IRvSpatialIndexingRecord P : recordsThisForm)
					{
						IRvMutableSpatialIndexingRecord.Coord3D PinLocalCartesian=new IRvMutableSpatialIndexingRecord.Coord3D();
						Point3d pProj=cart.globalToLocal(P.getCoordsD());
						PinLocalCartesian.setCoord(pProj);
						recordsProj.add(PinLocalCartesian);
						
						bbProj.add(pProj.x, pProj.y);
					}
					
					// Search square of 6 start radii split into 100 cells, with a floor of 0.003:
					// radius 0.1 gives 0.6 and cells of 0.006.
					double size=3*(2*startRadius);
					double cellSize=Math.max(0.003, size/100f);
					
					// The points are passed already expressed in the form's frame, together with
					// their indices into retainedPoints, which is why retainedPoints is attached
					// to the circle afterwards.
					RvCircleSearchResult thisFaceResultMgr=RvCircleSearchResult.findCirclesInClippingPolygon(cart, size, size, recordsProj, pointsIndices, circleScoreThresholdLowQuality, 0, 0, algoResultDirectory, algoResultName+"_facial", true, null, cellSize, radiusMin, radiusMax, circleSearchNbPointsMin);
					RvCircleSearchElement circleInfo=(thisFaceResultMgr!=null && thisFaceResultMgr.circlesFound!=null)?thisFaceResultMgr.circlesFound.get(0):null;
					if(circleInfo!=null)
					{
						circleInfo.attachPoints(retainedPoints);
						circlesFound.add(circleInfo);
					}
				}
			}
		}


		return(circlesFound);
	}

	/**
	 * Entry point from a picked pivot. It finds a circle attached to that point and traces from
	 * its centre in both directions of its axis, using the circle radius. The two halves are
	 * merged into one tube named snake in the active group, the per-direction tubes are deleted
	 * and octree nodes loaded on the way are unloaded. Returns null if the project, main campaign
	 * or octree is missing; otherwise a manager holding "bFoundSnake", "msg" and, on success,
	 * "snake".
	 */
	public static RvConfigurationManager detectSnake(Point3d pivot, RvProject activeProject)
	{
		double sliceSize=0.03;
		double circleSearchCellSize=0.002;
		int nbSuccessiveStepsWithNoInfoAllowed=8;

		// The circle search accepts radii from 0.005 to 0.8 and uses a search radius of 1.5 x 0.8
		// = 1.2, with slices of 0.03 and cells of 0.002.
		double radiusMin=0.005, radiusMax=0.8;
		double ratioInitialSearchInflate=1.5f;
		double searchRadius=ratioInitialSearchInflate*radiusMax;
		
		if(activeProject==null)
			return(null);
		RvAcquisitionCampaign mainCampaign=activeProject.getMainAcquisitionCampaign();
		if(mainCampaign==null)
			return(null);
		RvPointCloudOctree octree=mainCampaign.getOctree();
		if(octree==null)
			return(null);

		List<RvSpatialIndexingHelper> spatialIndexingHelpers=new ArrayList<>();
		spatialIndexingHelpers.add(mainCampaign.spatialIndexingHelper());

		RvDEItemGroup grpDest=activeProject.getDE().getActiveGroup(true);
		boolean bUpdateOnTheFly=true;

		// Per-step images and results go to an ALGO folder under the DE directory, created if
		// needed; only the first direction is traced with it.
		String algoResultDirectory=activeProject.getDE().DEDirectory()+"/ALGO";
		Path algoPath=Paths.get(algoResultDirectory);
		RvUtilFile.ensureFolderExists(algoPath);
		
		RvAlgoCircleSearchParameters circleSearchParam=new RvAlgoCircleSearchParameters(true, radiusMin, radiusMax);
		List<RegionContainer> outsideTheseVolumes=null;
		RvCircleSearchElement circleSearchElem=RvAlgoCircleDetection.tryFindCircleAttachedToThisPoint(pivot, null, searchRadius, circleSearchCellSize, sliceSize, circleSearchParam, activeProject, spatialIndexingHelpers, outsideTheseVolumes, false, 0, null, null, true, null, 2);
		
		String msg=null;
		boolean bFoundSnake=false;
		RvConfigurationManager resultMgr=new RvConfigurationManager();
		if(circleSearchElem!=null)
		{
			Vector3d axis=circleSearchElem.getCartesian().axisZ_double();
			msg="Found CIRCLE (details in Motor system): r = "+RvUtil.getStringDistanceNumberOnly(circleSearchElem.r)+", C = "+RvUtil.getStringCoordinatesNoUnit(circleSearchElem.cx(), circleSearchElem.cy(), circleSearchElem.cz(), " ")+", axis = "+RvUtil.getStringCoordinatesNoUnit(axis.x, axis.y, axis.z, " ");

			RvOctreeContext octreeContext=new RvOctreeContext(octree, null, true, "context for SNAKE DETECTION");

			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes=new HashMap<>();

			// follow the snake from the detected circle in both directions of its axis
			Point3d startP=new Point3d(circleSearchElem.cx(), circleSearchElem.cy(), circleSearchElem.cz());
			Vector3d startDir=circleSearchElem.getCartesian().axisZ_double();

			RvGenericTubeItem snake1=detectSnake(startP, startDir, circleSearchElem.r, octreeContext, nbSuccessiveStepsWithNoInfoAllowed, algoResultDirectory, "SNAKE", temporarilyLoadedOctreeNodes, bUpdateOnTheFly, grpDest);
			// negate changes startDir in place, so it must come after the first trace has used it;
			// the second trace gets no result directory and no name.
			startDir.negate();
			RvGenericTubeItem snake2=detectSnake(startP, startDir, circleSearchElem.r, octreeContext, nbSuccessiveStepsWithNoInfoAllowed, null, null, temporarilyLoadedOctreeNodes, bUpdateOnTheFly, grpDest);

			RvGenericTubeItem snake;
			if(snake1==null && snake2==null)
			{
				msg+="\nbut was not able to detect a snake";
				bFoundSnake=false;
			}
			else
			{
				List<Point3f> vertices1=(snake1!=null?snake1.getCopyCalculatedVertices(false) :null);
				List<Point3f> vertices2=(snake2!=null?snake2.getCopyCalculatedVertices(false) :null);
				List<Point3f> vertices=new ArrayList<>();
				// The merged path runs from the far end of the backward half to the far end of the
				// forward half: snake2 reversed, then snake1 without its first vertex, since both
				// halves are traced from startP.
				if(snake1==null)
					vertices.addAll(vertices2);
				else if(snake2!=null)
				{
					for(int i=vertices2.size()-1; i>=0; i--)
						vertices.add(vertices2.get(i));
					for(int i=1; i<vertices1.size(); i++)
						vertices.add(vertices1.get(i));
				}
				else
					vertices.addAll(vertices1);
				
				// The radius is the vertex-count weighted mean: 10 vertices at 0.05 and 5 at 0.08
				// give (0.5 + 0.4) / 15 = 0.06.
				double radius=0;
				int nb=0;
				if(snake1!=null)
				{
					radius+=snake1.nbCalculatedVertices()*snake1.getRadiusTube(false);
					nb+=snake1.nbCalculatedVertices();
				}
				if(snake2!=null)
				{
					radius+=snake2.nbCalculatedVertices()*snake2.getRadiusTube(false);
					nb+=snake2.nbCalculatedVertices();
				}
				radius/=nb;
				
				snake=new RvGenericTubeItem(null, activeProject);
				snake.setWithElbows_DUM(false);
				snake.setGeometry_DUM(vertices);
				snake.setRadiusTube_DUM(radius);
				snake.setName("snake", false);
				snake.introduceToDE(grpDest, "", true, true, false, true);
				
				// The per-direction tubes were shown live while tracing; they are force-deleted
				// together now that the merged tube replaces them.
				if(bUpdateOnTheFly)
				{
					List<RvDEItem> itemsToRemove=new ArrayList<>();
					if(snake1!=null)
						itemsToRemove.add(snake1);
			        if(snake2!=null)
			        	itemsToRemove.add(snake2);
			        RvConfigurationManager param=new RvConfigurationManager();
			        param.setConfigurationItem("ITEMS", itemsToRemove);
			        param.setConfigurationItem("FORCE DELETION", true);
			        RvAppState.getCurrent().deleteItems(param);
				}
				
				resultMgr.setConfigurationItem("snake", snake);

				msg+="\nand detected a snake";
				bFoundSnake=true;
			}

			// Both traces share this map, so the nodes loaded for this detection are unloaded only
			// after both traces have finished.
			for(Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet())
			{
				RvPointCloudOctreeNode node=entry.getValue();
				if(node!=null)
					node.unloadNodeEigenPointCloud();
			}
		}
		else
			msg="NO CIRCLE FOUND HERE...";
		resultMgr.setConfigurationItem("bFoundSnake", bFoundSnake);
		resultMgr.setConfigurationItem("msg", msg);
		return(resultMgr);
	}
}
