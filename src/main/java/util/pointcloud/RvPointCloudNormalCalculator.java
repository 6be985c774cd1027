package util.pointcloud;

import algo.gen.RvAlgo;
import algo.segmentation.RvVoxelGrid;

import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import object.obj3d.volumes.RvSphereItem;

import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.gen.RvUtilStatistics;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import lorranix.RegionContainer;

public class RvPointCloudNormalCalculator 
{
	/** Score ~ 0 => the plan contains all local neighbors. Can be viewed as a kind of "parfaite planeitude".
	 */
	public final static double NORMAL_SCORE_THRESHOLD_SUPER_HIGH_QUALITY = 0.000001;
	public final static double NORMAL_SCORE_THRESHOLD_HIGH_QUALITY = 0.00001;
	public final static double NORMAL_SCORE_THRESHOLD_MEDIUM_QUALITY = 0.0001;
	public final static double NORMAL_SCORE_THRESHOLD_POOR_QUALITY = 0.01;
	public final static double NORMAL_SCORE_THRESHOLD_ANY = 1.;
	
	public Point3d barycenter = null;
	/**
	 * True only once a fit has completed; normal and barycenter are null otherwise.
	 */
	public boolean status = false;
	public Vector3d normal = null;
	public double score = 0.;
	public boolean seemsToBeFlat = false;
	
	public String toString() 
	{
		// Returns "NULL" for a calculator whose fit never completed.
		if(this.barycenter == null || this.normal == null) return "NULL";
		String str = "n = ("+this.normal.x+" "+this.normal.y+" "+this.normal.z+"); barycenter = ("+this.barycenter.x+" "+this.barycenter.y+" "+this.barycenter.z+"); score = "+this.score;
		return str; 
	}
	

	public static RvPointCloudNormalCalculator getLocalNormal(List<?> neighbors/*IRvSpatialIndexingRecord*/, int nbNeighborsMinRequired, boolean bOptimize) 
	{
		RvPointCloudNormalCalculator result = new RvPointCloudNormalCalculator();
		
		// Too few neighbors yields a result with status false and null normal and barycenter, not
		// null.
		if( RvUtil.isNullOrEmpty(neighbors) || neighbors.size() < nbNeighborsMinRequired) 
		{
			return result;
		}
		
		Vector3d bestN = new Vector3d(0.,0.,0.);
		double[] bestNormal = new double[3];
		double[] barycenter = new double[4];
		
		// 1 = point actif dans l'operation, 0 = point elimine du calcul de la normale
		short[] pointsActifs = new short[neighbors.size()];
		for(int i = 0; i < neighbors.size(); i++) pointsActifs[i] = 1; 
		double[ ] pointsScores = new double[neighbors.size()];
		
		double score = Double.POSITIVE_INFINITY, scoreThreshold = NORMAL_SCORE_THRESHOLD_SUPER_HIGH_QUALITY;
		
		boolean bDone = false;
		int currNbActifs = pointsActifs.length;
		
		// Each pass fits a plane to the active points; lower scores are better. Without
		// optimization the first fit is kept, otherwise passes continue until the score drops
		// below NORMAL_SCORE_THRESHOLD_SUPER_HIGH_QUALITY or too few points would remain.
		while(!bDone) 
		{
			score = RvAlgo.getNormalBestFit((List<? extends IRvSpatialIndexingRecord>) neighbors, pointsActifs, pointsScores, bestNormal, barycenter);
			
			if(!bOptimize || score < scoreThreshold)
			{
				bDone = true;
				continue;
			}
			
			// espace scores en histogramme
			// on defausse le surplus de points (en partant des plus mauvais scores)
			// jusqu'a obtention d'une proportion de points garantie
			double percentKeep = 0.5;
			int histoSize = 100;
			
			RvHistogram histoScoreMgr = new RvHistogram(pointsScores, pointsActifs, histoSize);
			double scoreMin = histoScoreMgr.getHistoXMin();
			int[] histoScore = histoScoreMgr.getHistogram();
			long nbVals = histoScoreMgr.getHistoNbRecords();
			double step = histoScoreMgr.getHistoStep();
			
			
			int ctr = 0;
			double scoreCut = 0., scoreCutMaxInterval = 0.;
			// Walk the bins until the cumulative count passes half of the scored records;
			// scoreCutMaxInterval is the upper edge of that bin. If no bin passes half, the cut is
			// the upper edge of the second-to-last bin.
			for(int i = 0; i < histoScore.length-1; i++) 
			{
				scoreCut = scoreMin + i * step;
				scoreCutMaxInterval = scoreMin + (i+1) * step;
				ctr += histoScore[i];
				
				if(ctr > (percentKeep * nbVals))
				{
					break;
				}
			}
			
			
			// At most half of the current active points stay active, taken in list order among
			// those under the cut. For example, 40 active points leave at most 20, then 10.
			// Halving bounds the number of passes as long as nbNeighborsMinRequired is at least 1.
			int nbNewActifs = 0, nbNewActifsMaxAllowed = (int) (currNbActifs * percentKeep);
			short[] previousActifs = pointsActifs.clone();
			for(int i = 0; i < pointsScores.length; i++) 
			{
				if(pointsActifs[i] == 1) 
				{
					// on elimine les points *au-delà* du plafond des scores retenus.
					if(pointsScores[i] >= scoreCutMaxInterval)
					{
						pointsActifs[i] = 0;
					}
					else 
					{
						if(nbNewActifs < nbNewActifsMaxAllowed)
						{
							nbNewActifs++;
						}
						else 
						{
							pointsActifs[i] = 0;
						}
					}
				}
			}

			
			// fallback in case we purge absolutely ALL points ...
			if(nbNewActifs < nbNeighborsMinRequired) 
			{
				pointsActifs = previousActifs;
				bDone = true; continue;
			}
			else 
			{
				// NB: we might have a very low score for ANY "fit", if all sampled points are aligned on the same line.
				currNbActifs = nbNewActifs;
			}
		}
		
		
		// The normal is normalized, and the barycenter is the mean of the points still flagged
		// active, not of all neighbors.
		bestN.set(bestNormal); bestN.normalize();
		
		double[] meanPoint = new double[3];
		RvUtilStatistics.getMeanValue(neighbors, pointsActifs, meanPoint);
		result.barycenter = new Point3d(meanPoint[0], meanPoint[1], meanPoint[2]);
		
		result.status = true;
		result.normal = bestN;
		result.score = score;
		
		pointsScores = null;
		pointsActifs = null;
		bestNormal = null;
		
		return result;
		
	}
	
	
	public static RvPointCloudNormalCalculator getLocalNormal(Point3d pivot, RvProject pivotRefProject, List<RvSpatialIndexingHelper> spatialIndexingHelpers, int searchPointsNbAncestorsFromLeaf, List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask, boolean bAdjustToCanonicalAxis, boolean bOptimizeNormal) 
	{
		RvSphereItem embeddingSphere = new RvSphereItem(null, pivotRefProject);
		embeddingSphere.setRadius_DUM(RvAlgoSettings.seedNormalSearchRadius, false);
		embeddingSphere.setCenter(pivot, pivotRefProject, false);
		embeddingSphere.calculateInnerFields();
		
		RvConfigurationManager pcResultMgr = new RvConfigurationManager();
		pcResultMgr.setConfigurationItem("POINTS", RvUtilPointCloud.temporaryPointBuffer);
		
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = null;
		
		
		// Only points inside a sphere of radius seedNormalSearchRadius around the pivot are
		// sampled, minus those in outsideTheseVolumes.
		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>(); insideTheseVolumes.add(new ClippingContainer(embeddingSphere));
		List<IRvSpatialIndexingRecord> seedNormalPoints = RvUtilPointCloud.getPoints(insideTheseVolumes, spatialIndexingHelpers, outsideTheseVolumes, pivotRefProject, searchPointsNbAncestorsFromLeaf, bFilteredWithMask, mask, null, 0, IRvSpatialIndexingRecord.Coord3D::new, temporarilyLoadedOctreeNodes);
		
		if(RvUtil.isNullOrEmpty(seedNormalPoints)) 
		{
			return null;
		}
		
		if(seedNormalPoints == null || seedNormalPoints.isEmpty()) return null;
		
		// The minimum grows with the sample size. For example, 200 points at a ratio of 0.1
		// require at least 20, or the configured minimum if larger.
		int nbPtsMinAllowed = Math.max(RvAlgoSettings.nbPtsMinNeededForNormalCalculation, (int) (RvAlgoSettings.normalCalculationPointsMinRatio * seedNormalPoints.size()));
		RvPointCloudNormalCalculator calculator = getLocalNormal(seedNormalPoints, nbPtsMinAllowed, bOptimizeNormal);
		// A failed fit is reported as null here rather than as a status false result.
		if(calculator == null || calculator.normal == null) return null;
		
		if(bAdjustToCanonicalAxis) 
		{
			RvUtilGeom.magnetizeNormal(calculator.normal, RvAlgoSettings.magnetAngularThresholdCos);
		}	
		
		
		return calculator;
	}


	/**
	 * 
	 * @param pivotInDestProject
	 * @param destProject 
	 * @param voxelClassId: top level index in voxel grid 
	 * @param pointSetInDestProject : all the points for which we test record membership.
	 * @return
	 */
	public static RvPointCloudNormalCalculator calculateLocalNormalUsingRegionGrowth(Point3d pivotInDestProject, RvProject destProject, int voxelClassId, List<IRvSpatialIndexingRecord> pointSetInDestProject) 
	{
		final int nbPtsMin = RvAlgoSettings.nbPtsMinNeededForNormalCalculation;
		int nbPtsThersholdForRegionGrowth = 3 * nbPtsMin;
		
		// Growth targets three times the fitting minimum so that optimization can discard
		// outliers. Only null is rejected; a short list reaches getLocalNormal and comes back with
		// status false.
		List<IRvSpatialIndexingRecord> neighbors = RvVoxelGrid.getNeighborsUsingRegionGrowth(pivotInDestProject, destProject, voxelClassId, 0.01f, pointSetInDestProject,  nbPtsThersholdForRegionGrowth);
		if(neighbors == null) 
		{
			Rvlog.logger.error("No significant neighbors found!");
			return null;
		}
		
		return getLocalNormal(neighbors, nbPtsMin, true);
	}
	
	
	/**
	 * 
	 * @param pivotInDestProject
	 * @param destProject 
	 * @param voxelSize: size of the voxels used for the region growth.
	 * @param pointSetInDestProject : all the points for which we test record membership.
	 * @return
	 */
	public static RvPointCloudNormalCalculator calculateLocalNormalUsingRegionGrowth(Point3d pivotInDestProject, RvProject destProject, double voxelSize, List<IRvSpatialIndexingRecord> pointSetInDestProject) 
	{
		int nbPtsNeeded = RvAlgoSettings.nbPtsMinNeededForNormalCalculation;
		// Voxel class 100 is used, the growth target equals the fitting minimum, and the fit is
		// not optimized.
		List<IRvSpatialIndexingRecord> neighbors = RvVoxelGrid.getNeighborsUsingRegionGrowth(pivotInDestProject, destProject, 100,  (float) voxelSize, pointSetInDestProject,  nbPtsNeeded);

		if(neighbors == null || neighbors.size() < nbPtsNeeded) 
		{
			Rvlog.logger.error("No significant neighbors found!");
			return null;
		}

		return getLocalNormal(neighbors, nbPtsNeeded, false);
	}


	/**
	 * Returns null if either pivot or SIH are null, or if no normal could be calculated.<br>
	 * Otherwise returns the calculator holding the normal and its best fit score.
	 * 
	 * @param pivot
	 * @param SIH
	 * @param bMagnetizeToCanonicalAxis
	 * @return
	 */
	public static RvPointCloudNormalCalculator getLocalNormal(Point3d pivot, RvSpatialIndexingHelper SIH, boolean bMagnetizeToCanonicalAxis) 
	{
		if(pivot == null || SIH == null) return null;
		
		List<RvSpatialIndexingHelper> spatialIndexingHelpers = new ArrayList<RvSpatialIndexingHelper>(); spatialIndexingHelpers.add(SIH);
		// Searches two ancestor levels from the leaf with no excluded volumes and no mask, and
		// always optimizes the normal.
		return getLocalNormal(pivot, SIH.getRelatedProject(), spatialIndexingHelpers, 2, null, false, 0, bMagnetizeToCanonicalAxis, true);
	}


	/** 
	 * Calculates the normal to best fit plane surface using local neighborhood sampling.
	 * 
	 * @param pivot
	 * @param pivotTowards : the returned vector is forced to form a positive scalar product with pivotTowards, if not null.
	 * @param pivotRefProject
	 * @param destProject
	 * @param spatialIndexingHelpers
	 * @param searchPointsNbAncestorsFromLeaf
	 * @param excludedVolumes
	 * @param bFilteredWithMask
	 * @param mask
	 * @param bMagnetizeToCanonicalAxis
	 * @param bOptimizeNormal
	 * @param normalScoreThreshold : the maximum acceptable score for this normal, to be valid, otherwise the method returns null.
	 * @return
	 */
	public static RvCartesianSystem getBestFitPlane(Point3d pivot, Vector3d pivotTowards, RvProject pivotRefProject, RvProject destProject, List<RvSpatialIndexingHelper> spatialIndexingHelpers, int searchPointsNbAncestorsFromLeaf, List<RegionContainer> excludedVolumes, boolean bFilteredWithMask, int mask, boolean bMagnetizeToCanonicalAxis, boolean bOptimizeNormal, double normalScoreThreshold) 
	{
		Point3d pivotInDestProject = RvProjectManager.getPoint(pivot, pivotRefProject, destProject);
		Vector3d pivotTowardsInDestProject = RvProjectManager.getVector(pivotTowards, pivotRefProject, destProject);
		
		RvPointCloudNormalCalculator calculatorInDestProject = RvPointCloudNormalCalculator.getLocalNormal(pivotInDestProject, destProject, spatialIndexingHelpers, searchPointsNbAncestorsFromLeaf, excludedVolumes, bFilteredWithMask, mask, bMagnetizeToCanonicalAxis, bOptimizeNormal);
		// Higher scores mean a worse fit, so anything above normalScoreThreshold is rejected.
		if(calculatorInDestProject == null || calculatorInDestProject.normal == null || calculatorInDestProject.score > normalScoreThreshold) 
		{
			return null;
		}
		
		// ensuite, on oriente
		Vector3d orientedNormal = new Vector3d(calculatorInDestProject.normal);
		if(pivotTowardsInDestProject != null) 
		{
			// A zero scalar product keeps the normal as computed; only a strictly negative one
			// flips it.
			if(RvUtilGeom.produitScalaire(orientedNormal, pivotTowardsInDestProject) < 0.) 
			{
				orientedNormal.negate();
			}
		}
		
		RvCartesianSystem cartesianInDestProject = new RvCartesianSystem();
		// The frame is centered on the pivot, not on the fitted barycenter.
		cartesianInDestProject.setOrigin(pivotInDestProject);
		cartesianInDestProject.setVerticalAxis(orientedNormal, false);
		
		return cartesianInDestProject;
	}
	
}
