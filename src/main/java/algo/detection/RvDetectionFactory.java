package algo.detection;

import algo.segmentation.RvVoxelGrid;

import app.appstate.RvSelectionManager;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.project.IRvProject;

import java.awt.Point;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import octree.RvPointCloudOctreeNode;

import pov.RvLocator;

import resource.RvDepthBuffer;

import tuples.Points;
import tuples.Vectors;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;

/**
 * Factory de travaux de détection automatique, appelés lors de clics (évènements) sur les viewers 3D
 * maintient une liste d'évènements à traiter et un thread (Executor) appelé régulièrement qui traîte les évènements s'il y en a, puis se rendort, etc.
 */
public class RvDetectionFactory
{
	/**
	 * The thread is not made daemon, so it takes the daemon status of the thread that creates it.
	 * Created from main, it keeps the JVM alive.
	 */
	private static final ThreadFactory factory = new ThreadFactory() {
	   @Override
	   public Thread newThread(final Runnable r) {
	      final Thread ret = new Thread(r);
	      ret.setName("Automatic detection thread");
	      return ret;
	   }
	 };
	 
	/**
	 * One thread runs both the polling task and the submitted callables, so they never overlap. A
	 * long detection batch delays every submitted callable.
	 */
	private static final ScheduledExecutorService s_jobManager = Executors.newSingleThreadScheduledExecutor(factory);

	/**
	 * Pending jobs. manageDetectionJobs takes them as a whole batch and swaps in an empty list.
	 */
	private static List<RvDetectionJob> s_jobStack = new ArrayList<>();

	/** Stable lock guarding s_jobStack, which is itself replaced on each batch. */
	private static final Object s_jobLock = new Object();
	
	/** Le timer qui reveille le thread pour traiter les travaux de détection en attente */
	private static ScheduledFuture<?> s_schedule = 
			s_jobManager.scheduleAtFixedRate(RvDetectionFactory::manageDetectionJobs, 
					0L, 50L, TimeUnit.MILLISECONDS);
	
	/** Liste d'auditeurs à notifier lors des évènements de détection */
	private static List<RvDetectionListener>	s_listeners = new CopyOnWriteArrayList<>();
	
	/**
	 * A listener already present, as judged by equals, is not added twice.
	 */
	public static void addDetectionListener(RvDetectionListener listener)
	{
		if (s_listeners.contains(listener))
			return;
		s_listeners.add(listener);
	}
	
	public static void removeDetectionListener(RvDetectionListener listener)
	{
		if (!s_listeners.contains(listener))
			return;
		s_listeners.remove(listener);
	}

	/**
	 * Runs on the caller's thread. An exception from one listener is logged and the remaining
	 * listeners are still notified.
	 */
	public static void fireEvent(RvDetectionEvent event)
	{
		if (event == null)
			return;
		if (RvUtil.isNullOrEmpty(s_listeners))
			return;
		for (RvDetectionListener listener : s_listeners)
		{
			try
			{
				listener.onEventDetection(event);
			}
			catch (Exception e)
			{
				Rvlog.logger.error("error in fireEvent when firing on a " + listener.getClass().getSimpleName());
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
	}
	
	/**
	 * ajoute la callable donnée au jobManager
	 * et renvoie le future pour que l'utilisateur puisse faire un get() sur celui-ci
	 * @param c
	 * @return
	 */
	public static <T> Future<T> submitCallable(Callable<T> c)
	{
		// Runs on the detection thread after any batch already running. Calling get() from that
		// same thread would wait forever.
		Future<T> ret = s_jobManager.submit(c);
		return ret;
	}
	
	public static Future<?> submitCallable(Runnable r)
	{
		Future<?> ret = s_jobManager.submit(r);
		return ret;
	}	
	
	/**
	 * Ajoute un travail à réaliser sur un évènement
	 * (c'est à dire dans un évènement, un travail (recherche de cohérence, etc.))
	 * @param me
	 */
	public static void pushJob(RvDetectionJob me)
	{		
		// Lock order is the job list first, then the schedule. If the polling timer was cancelled
		// or has ended, it is restarted so the new job still gets processed.
		synchronized (s_jobLock)
		{
			synchronized (s_schedule)
			{
				if (s_schedule == null || s_schedule.isCancelled() || s_schedule.isDone())
				{
					s_schedule = s_jobManager.scheduleAtFixedRate(() -> manageDetectionJobs(), 0L, 50L, TimeUnit.MILLISECONDS);
				}
			}
			s_jobStack.add(me);
		}
	}
	
	/**
	 * Lancée régulièrement par le timer: regarde s'il y a des évènements et dans ce cas les
	 * traite, puis s'arrête
	 */
	private static void manageDetectionJobs()
	{
		// Throwable is caught because, with scheduleAtFixedRate, an exception that escapes would
		// suppress every later run.
		try
		{
			long timeStarted = System.currentTimeMillis();
			List<RvDetectionJob> theStack = null;
			synchronized (s_jobLock)
			{
				if (s_jobStack.isEmpty())
				{
					return;
				}
				// The list is swapped under the lock and the jobs run outside it, so pushJob never
				// waits on a detection. Jobs pushed meanwhile go to the next run.
				theStack = s_jobStack;
				s_jobStack = new ArrayList<RvDetectionJob>();
			} //synchronized
			{
				int ctr = 0;
				RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
				for (RvDetectionJob event : theStack)
				{					
					// itemIndex is the 1-based position of the job within this batch.
					try
					{
						doDetectionJob(event, ctr + 1);		// realise le travail demandé dans l'évènement
					}
					catch (Exception e)
					{
						Rvlog.logger.error(Rvlog.toString(e));
					}
					// rafraichit les viewers dans le PM
					if (selectionManager != null)
					{
						selectionManager.refreshPM();
					}
					ctr++;
				} //for stack events
				long l = System.currentTimeMillis() - timeStarted;
			}
		}
		catch (Throwable t)
		{
			Rvlog.logger.error(Rvlog.toString(t));
		}
	}

	/**
	 * Traite un évènement
	 * Fonction appelée à la fois lorsqu'on clique dans le viewer ou qu'on appelle les détections par le menu contextuel des canvas 3d
	 * @param event
	 */
	public static String doDetectionJob(RvDetectionJob event, int itemIndex)
	{
		String returnMsg = null;
		// A pivot is picked under the mouse only when none was given. It is converted to the data
		// coordinates of pivotRefProject, and pivotTowards is the unit vector between the pivot
		// and the camera in that same frame.
		if (event.pivot == null && event.mousePosition != null && event.canvas != null && event.canvas.panel() != null)
		{
			RvPickPointInfo rec = 
					event.canvas.panel().getHoveredPointOfTheCloud(event.mousePosition.x, event.mousePosition.y,
							RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, event.bFilteredWithMask, event.mask, false);
			event.pivot = rec != null ? rec.getPoint() : null;
			if (event.pivot != null)
			{
				event.pivot = IRvProject.common2Data(event.pivot, event.pivotRefProject);
				
				Points.Point3d eye = event.canvas.getCameraCoordinates(event.pivotRefProject);		// CAUTION: en projet ref, attention
				event.pivotTowards = RvUtilGeom.vecteurUnitaire(event.pivot, eye);
			}
		}
		// Unknown detection types do nothing and return null.
		switch (event.detectionType)
		{
		case RvDetectionJob.TYPE_CYLINDER:
			if (event.pivot == null)
			{
				returnMsg = "Aucun point trouvé sous le curseur...";
			}
			else
			{
				// Octree nodes loaded just for this detection are collected here. Afterwards their
				// point clouds are unloaded, and null values are skipped.
				Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();
				returnMsg = RvAlgoCylinderDetection.detectCylinder(event, itemIndex, temporarilyLoadedOctreeNodes,
						2);
				for (Map.Entry<RvPointCloudOctreeNode, RvPointCloudOctreeNode> entry : temporarilyLoadedOctreeNodes.entrySet())
				{
					RvPointCloudOctreeNode node = entry.getValue();
					if (node != null)
					{
						node.unloadNodeEigenPointCloud();
					}
				}
			}
			break;
		case RvDetectionJob.TYPE_PLANE:
			if (event.pivot == null)
			{
				returnMsg = "Aucun point trouvé sous le curseur...";
			}
			else
			{
				returnMsg = RvAlgoPlaneDetection.detectStructurePlane(event.spatialIndexingHelpers, event.pivot, 
						event.pivotTowards, event.pivotRefProject, 2,
						event.bFilteredWithMask, event.mask, 
						event.algoResultDirectory, event.userData, event.parentGsNode, itemIndex);
			}
			break;
		case RvDetectionJob.TYPE_SPHERE:
			if (event.pivot == null)
			{
				returnMsg = "Aucun point trouvé sous le curseur...";
			}
			else
			{
				returnMsg = RvAlgoSphere.detectSphere(event.spatialIndexingHelpers, event.pivot, 
						event.pivotTowards, event.pivotRefProject, 2,
						event.bFilteredWithMask, event.mask, 
						event.algoResultDirectory, event.userData, event.parentGsNode, itemIndex);
			}
			break;
		default:
			break;
		}
		return returnMsg;
	}
	
	/**
	 * Demo that fills a voxel grid with a noisy partial cylinder and pushes a cylinder job.
	 */
	public static void main(String[] args)
	{
		Random randGen = new Random(0L);
		String algoResultDirectory = "D:/DATA/_TMP";
		RvUtilFile.ensureFolderExists(Paths.get(algoResultDirectory));
		Rvlog.initialize(Paths.get(algoResultDirectory, "logs_RvDetectionFactory"));
		
		double precision = 0.001;					// espacement moyen entre les points générés
		double uncertainty = 0.005;					// amplitude du bruit uniforme ajouté au rayon
		double cellSize = 0.05;
		RvVoxelGrid SIH = new RvVoxelGrid(100, cellSize, null, null);		

		Points.Point3d pivot = null;
		
		// ajout d'un cylindre, partiellement utile
		{
			double cylRadius = 0.3;
			double cylHeight = 10.0;
			double utilRatio = 0.3;			// ratio de surface utile par rapport à la surface totale
			Vectors.Vector3d cylAxis = new Vectors.Vector3d(0.0, 0.0, 1.0);
			RvCartesianSystem cylCart = new RvCartesianSystem();
			cylCart.setOrigin(new Points.Point3d(0.0, 0.0, 0.0));
			cylCart.setVerticalAxis(cylAxis, true);
			// 0.3 * 2π * 0.3 * 10 ≈ 5.65 m², and at 0.001 spacing that gives about 5.65 million
			// points.
			double cylSurfaceUtil = utilRatio * 2.0 * Math.PI * cylRadius * cylHeight;
			int nbPts = (int) (cylSurfaceUtil / (precision * precision));
			for (int i = 0; i < nbPts; i++)
			{
				// theta lies in ±0.3π, h in ±5 and r in 0.3 ± 0.0025.
				double theta = (-0.5 + randGen.nextDouble()) * utilRatio * 2.0 * Math.PI;
				double h = (-0.5 + randGen.nextDouble()) * cylHeight;
				double r = (-0.5 + randGen.nextDouble()) * uncertainty + cylRadius;
				IRvSpatialIndexingRecord.SimpleCoord3D P = new IRvSpatialIndexingRecord.SimpleCoord3D(cylCart.localToGlobal(r * Math.cos(theta), r * Math.sin(theta), h));
				SIH.addPoint(P);
				// The pivot is the first point with |h| < 2, that is, in the middle 40% of the
				// height.
				if (pivot == null)
				{
					if (Math.abs(h) < cylHeight * 0.2)
					{
						pivot = P.getCoordsD();
					}
				}
			}
		}
		
		RvDetectionJob event = new RvDetectionJob();
		event.userData = "trytopropagate,verbose";
		event.detectionType = RvDetectionJob.TYPE_CYLINDER;
		event.pivot = pivot;
		event.algoResultDirectory = algoResultDirectory;
		event.spatialIndexingHelpers = new ArrayList<RvSpatialIndexingHelper>();
		event.spatialIndexingHelpers.add(SIH);
		
		// main returns at once. The job runs later on the detection thread.
		pushJob(event);
		
	}
	
	/*
	 * Un travail à effectuer/shooter
	 * Déclencher sur un évènement de détection au clic souris (avec ou sans CTRL)
	 */
	public static class RvDetectionJob
	{
		public static final int			TYPE_CYLINDER = 1;
		public static final int			TYPE_PLANE = 2;
		public static final int			TYPE_SPHERE = 3;
		
		public int detectionType;
		
		public Points.Point3d pivot;
		public Vectors.Vector3d pivotTowards;
		public RvProject pivotRefProject;
		public Point mousePosition;			/**< position en pixels du curseur souris lors du clic-gauche sur un point, si existe */
		public RvLocator sourceLocator;		/**< locator courant lors du clic gauche sur un point, si existe */
		public String algoResultDirectory;		/**< Utilisé pour y ranger les textures des primitives crées */
		public RvGroupStructureNode parentGsNode;

		public String name;
		public Object userData;
		public RvCanvas3D canvas;		
		public List<RvSpatialIndexingHelper> spatialIndexingHelpers;		/**< Un ou plusieurs nuages de points sous-jacents */
		public boolean bFilteredWithMask;
		public int mask;
	}
	
}
