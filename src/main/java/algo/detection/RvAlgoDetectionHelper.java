package algo.detection;

import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import tuples.Points;
import tuples.Vectors;

import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.indexation.RvSpatialIndexingHelper;
import util.orga.RvMessageManager;

public class RvAlgoDetectionHelper
{
	
	/**
	 * Edge lengths in metres. The area and volume constants are the square and cube of 1 cm
	 * (0.01^2 = 1e-4, 0.01^3 = 1e-6).
	 */
	public static final float voxel1cm = 0.01F;
	public static final float voxel5cm = 0.05F;
	public static final float voxel10cm = 0.1F;
	public static final float voxelArea1cm = 0.0001F;
	public static final float voxelVolume1cm = 1e-06F;
	
	// Déclaration des membres
	public Points.Point3d searchPivot;
	public Vectors.Vector3d searchTowards;	// direction d'approche de la recherche
	public RvProject searchPivotRefProject;
	
	// variables de détection globales
	public boolean minecraftMode;
	
	/** liste des spatialIndexingHelpers traités en entrée par l'algorithme */
	private List<RvSpatialIndexingHelper> spatialIndexingHelpers;
	
	// Variables additionnelles qui permettent de faire des traces, de montrer une progression d'algo, ou de mesurer la performance
	public String algoResultDirectory;
	public RvProgressBar progressBar;
	public float progressRange;
	public RvMessageManager messageManager;

	public List<RvSpatialIndexingHelper> getSpatialIndexingHelpers() {
		return spatialIndexingHelpers;
	}

	/**
	 * Tester si tous les spatialIndexingHelpers de cet helper fournissent un octree
	 */
	public boolean isProvidingOctrees() {
		// False for a null or empty list, and also as soon as any entry is null or has no octree.
		if(RvUtil.isNullOrEmpty(spatialIndexingHelpers))
			return false;
		
		for(RvSpatialIndexingHelper sih : spatialIndexingHelpers){
			if(sih==null || sih.getOctree()==null)
				return false;
		}
		return true;
	}
		
	
	
	/*
	 * #####################################################
	 * # Constructors
	 * #####################################################
	 */
	public RvAlgoDetectionHelper()
	{
		searchPivot = null;
		searchTowards = null;
		searchPivotRefProject = null;
		minecraftMode = false;
		spatialIndexingHelpers = new ArrayList<RvSpatialIndexingHelper>();
		algoResultDirectory = null;
		progressBar = null;
		progressRange = 0;
		
		this.spatialIndexingHelpers = new ArrayList<RvSpatialIndexingHelper>();
		this.messageManager = new RvMessageManager();
	}
	
	/**
	 * Null and already listed helpers, as judged by equals, are ignored, so each helper is kept
	 * once in insertion order.
	 */
	public void addSpatialIndexingHelper(RvSpatialIndexingHelper sih) {
		
		if(sih==null)
			return;
		
		if(!spatialIndexingHelpers.contains(sih))
			spatialIndexingHelpers.add(sih);
	}
	
	public void addSpatialIndexingHelpers(List<RvSpatialIndexingHelper> sihs){
		if(RvUtil.isNullOrEmpty(sihs))
			return;
		
		for(RvSpatialIndexingHelper sih : sihs){
			addSpatialIndexingHelper(sih);
		}
	}
}
