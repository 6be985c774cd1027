/*
 * Adds cylinder-specific settings to the base detection helper: stretch and propagate flags, an
 * optional imposed axis and boundary points with their reference projects, a slot for the
 * calculated cylinder, and circle search parameters. getThresholds scales two reference point
 * counts to a given radius and point spacing.
 */
package algo.detection;

import app.project.RvProject;

import object.obj3d.volumes.RvGenericCylinderItem;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

public class RvAlgoDetectionHelperCylinder extends RvAlgoDetectionHelper
{
	
	public boolean bTryToStrech;
	public boolean bTryToPropagate;
	
	// Contraintes supplémentaires
	public Vectors.Vector3d imposedSearchAxis;
	public Points.Point3d imposedBoundaryC1;
	public Points.Point3d imposedBoundaryC2;
	// Les projets de référence de l'imposedSearchAxis et de C1-C2
	public RvProject imposedSearchAxisRefProject;
	public RvProject imposedBoundaryC1RefProject;
	public RvProject imposedBoundaryC2RefProject;
	
	public RvGenericCylinderItem calculatedCylinder;
	// Paramètres de recherche du cercle
	public RvAlgoCircleSearchParameters circleSearchParam;
	
	/**
	 * Slots in the array returned by getThresholds.
	 */
	public static final int closeIndex = 0;
	public static final int insideIndex = 1;
	/**
	 * ratio = (radius/1)·(stopCriteriaWindowSize/0.1)/(spacing²/0.0001); e.g. radius 0.5, spacing
	 * 0.01, window 0.1 gives ratio 0.5, so each reference count is halved and truncated by the int
	 * cast. Zero spacing makes ratio infinite, which the cast turns into Integer.MAX_VALUE.
	 */
	public static int[] getThresholds(double radius, double distanceMoyenneEntrePoints)
	{
		double pointArea = distanceMoyenneEntrePoints*distanceMoyenneEntrePoints;
		double radius1m = 1;
		double length10cm = 0.1;
		double radiusScaleFactor = radius / radius1m;
		double voxelSizeScaleFactor = pointArea / voxelArea1cm;
		double ringSizeScaleFactor = RvAlgoSettings.stopCriteriaWindowSize / length10cm;
		double ratio = (radiusScaleFactor * ringSizeScaleFactor) / voxelSizeScaleFactor;
		int[] thresholds = new int[2];
		thresholds[closeIndex] = (int)(RvAlgoSettings.nbPtsCloseToCylRadius1mLength10cmVoxel1cm * ratio);
		thresholds[insideIndex] = (int)(RvAlgoSettings.nbPtsInsideCylRadius1mLength10cmVoxel1cm * ratio);
		return thresholds;
	}
	
	/**
	 * The radius constraint arguments are used only to build circleSearchParam; every other
	 * cylinder field starts false or null.
	 */
	public RvAlgoDetectionHelperCylinder(boolean bUseRadiusConstraint, double rMin, double rMax)
	{
		super();
		
		bTryToStrech = false;
		bTryToPropagate = false;
		
		imposedSearchAxis = null;
		imposedBoundaryC1 = null;
		imposedBoundaryC2 = null;
		
		imposedSearchAxisRefProject = null;
		imposedBoundaryC1RefProject = null;
		imposedBoundaryC2RefProject = null;
		
		calculatedCylinder = null;
		
		// Création des paramètres de recherche du cercle
		circleSearchParam = new RvAlgoCircleSearchParameters(bUseRadiusConstraint, rMin, rMax);
	}
}
