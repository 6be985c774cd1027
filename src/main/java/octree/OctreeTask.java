/*
 * Decides which octree nodes of several point cloud contexts are shown in one 3D canvas, and keeps
 * that set within a point budget. A call to updateOctreeNodesDisplayed hands a numbered job to a
 * single updater thread. Each job scores nodes through an IRvNodeScorer, works out which nodes to
 * keep, show or drop, and then loads and unloads branch groups in score order. A new job makes any
 * running job stop at its next check, because the current job id is shared. Static settings for
 * quality, degrade mode, colouring and frustum display affect every instance.
 */
package octree;

import algo.IRvRegion;

import clash.RvClashManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.DoubleSummaryStatistics;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Col3f;
import tuples.Points;

import util.RvMutable;
import util.gen.DoubleRange;
import util.gen.IntRange;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.pointcloud.RvPointCloudBranchGroup;
import util.profiling.RvProfiler;

import view.IRvDisplayable;
import view.gen.RvCanvas3D;

public class OctreeTask
{
	public static final int DISPLAYED_NODE_NB_POINTS_MIN = 10;
	
	/**
	 * Pairs a node with its clamped score and the context it belongs to. Sorting uses descending
	 * score, and equal scores are ordered by ascending global node id so the order is
	 * deterministic. Flags value 1 means the node was already shown in the canvas when the current
	 * job began.
	 */
	public static class ScoredNode implements Comparable<ScoredNode> {
		final RvPointCloudOctreeNode node;
		final double score;
		private int flags;

		public RvPointCloudOctreeNode getNode()
		{
			return node;
		}
		
		/**
		 * The score is clamped to [0, 1]; for example, 1.7 is stored as 1.0.
		 */
		public ScoredNode(RvPointCloudOctreeNode n, double s) {
			this(n, s, 1.0);
		}
		/**
		 * The score is clamped to [0, dMax]; a negative score becomes 0. The context is not set
		 * here, so it stays null until setContext is called.
		 */
		public ScoredNode(RvPointCloudOctreeNode n, double s, double dMax) {
			node = n;
			score = RvUtil.clamp(s, 0.0, dMax);
		}
		public void setFlags(int val){flags = val;}
		public int getFlags(){return flags;}
		
		/**
		 * A positive result puts this node after o, so higher scores come first. For equal scores
		 * of 0.4, a node with id 12 comes before one with id 30.
		 */
		@Override
		public int compareTo(ScoredNode o) {
			if (o.score == score) // if equality, just to make truly sure that the solution is unique
				return Long.compare(node.getNodeIntegerGlobalId(), o.node.getNodeIntegerGlobalId());
			return Double.compare(o.score, score);
		}
		@Override
		public int hashCode() {return node.hashCode() ^ octreeContext.hashCode();}
		@Override
		public boolean equals(Object other) {
			if (other instanceof ScoredNode) {
				ScoredNode scoredNode = (ScoredNode)other;
				boolean bSameContext = this.octreeContext.equals(scoredNode.octreeContext);
				boolean bSameNode = scoredNode.node != null ? scoredNode.node.equals(node) : (node == null);
				if (bSameNode && bSameContext)
					return true;
				return false;
			}
			if (other instanceof RvPointCloudOctreeNode) {
				RvPointCloudOctreeNode asNode = (RvPointCloudOctreeNode) other;
				return asNode.equals(node);
			}
			return false;
		}
		/**
		 * Clipping state against the active region; PARTIALLY nodes are left out of the lower
		 * point estimate in getActionsOnNodes.
		 */
		private IRvRegion.IntersectState m_stateClipping = IRvRegion.IntersectState.INCLUDED;
		private RvOctreeContext octreeContext;
		
		public RvOctreeContext getOctreeContext() {
			return octreeContext;
		}

		public IRvRegion.IntersectState getStateClipping()
		{
			return m_stateClipping;
		}
		public void setStateClipping(IRvRegion.IntersectState stateClipping)
		{
			m_stateClipping = stateClipping;
		}

		public void setContext(RvOctreeContext ctx) {
			this.octreeContext = ctx;
		}
	}
	/**
	 * Passed unchanged to IRvNodeScorer.fromCanvas each time a fresh scorer is built.
	 */
	private static double inflatePixelDimensionAt1m = 1.0;
	private static double imposeBaseNodesCellSizeThreshold = 0.10;
	private static boolean bImposeBaseNodes = false;
	private final static IRvNodeScorer.ScoringMethod DEFAULT_METHOD = IRvNodeScorer.ScoringMethod.PROJECT_BB_BERNARD;
	public static boolean isDisplayFrustum(){return s_displayFrustum;}
	public static void setDisplayFrustum(boolean v){ s_displayFrustum = v; }
	private static boolean s_displayFrustum = false;
	public static boolean isColorizeNodes(){return COLORIZE_NODES;}
	public static void setColorizeNodes(boolean v){ COLORIZE_NODES = v; }
	private static boolean COLORIZE_NODES = false ;
	private static boolean TIME_SORT_NODES = true;
	private static boolean TIME_DISP_NODES = true;
	/**
	 * Lowest point budget a job will ever use, even after the budget is divided in degraded mode.
	 */
	private static final int MIN_DISPLAY_POINTS = 1000000;
	/**
	 * Per-context cap on scored nodes; maxDisplayNodes multiplies it by the number of contexts.
	 */
	private static final int MAX_DISPLAY_NODES = 2048;
	private static final boolean DEGRADE_FRUSTUMS = false;
	/**
	 * Divisor applied to the point budget when isBestQuality is false.
	 */
	private static final int NUM_POINTS_DEGRADATION = 3;
	private static final int DEGRADED_DEPTH_LIMIT = 15;
	public static final int DEFAULT_DEPTH_LIMIT = 15;
	protected static double s_tanQualityFactor = 0.5;
	/**
	 * Order in which getListSortedScores walks each octree; a null value there also falls back to
	 * breadth-first.
	 */
	private RvOctreeNode.WalkingMethod m_walkMethod = RvOctreeNode.WalkingMethod.BREADTH_FIRST;
	public RvOctreeNode.WalkingMethod getWalkMethod(){return m_walkMethod;}
	public void setWalkMethod(RvOctreeNode.WalkingMethod walkMethod){m_walkMethod = walkMethod;}
	protected static boolean s_degradedMode = true;
	private IRvNodeScorer.ScoringMethod m_scoringMethod;
	private RvProfiler.Averager m_displayProfiler;
	private RvProfiler.Averager m_scoringProfiler;
	@NotNull
	private final RvCanvas3D m_canvas;

	public static boolean getDegradeMode(){return s_degradedMode;}
	public static void setDegradeMode(boolean val)
	{
		s_degradedMode = val;
	}
	
	public IRvNodeScorer.ScoringMethod getScoringMethod()
	{
		return m_scoringMethod;
	}
	/**
	 * When update is true, a job runs with the current shown state before the profilers are
	 * replaced, so its timings go into the old averagers. The constructor calls this with update
	 * false, which creates both profilers before scoreStats, displayStats or resetStats can use
	 * them.
	 */
	public void setScoringMethod(IRvNodeScorer.ScoringMethod scoringMethod, boolean update)
	{
		this.m_scoringMethod = scoringMethod;
		if (update)
			updateOctreeNodesDisplayed(m_isShown);

		//update scoring method -> reset stats
		m_scoringProfiler = RvProfiler.Averager.make("scoring", 100, TIME_SORT_NODES);
		m_displayProfiler = RvProfiler.Averager.make("display", 100, TIME_DISP_NODES);
	}
	public DoubleSummaryStatistics scoreStats(){return m_scoringProfiler.stats();}
	public DoubleSummaryStatistics displayStats(){return m_displayProfiler.stats();}
	public void resetStats(){m_scoringProfiler.clear(); m_displayProfiler.clear();}
	
	private int m_minDepth = 0;
	public int getMinDepth()
	{
		return m_minDepth;
	}

	public void setMinDepth(int minDepth)
	{
		this.m_minDepth = minDepth;
	}

	private int m_limitDepth = DEFAULT_DEPTH_LIMIT;

	public int getLimitDepth()
	{
		return m_limitDepth;
	}
	/**
	 * In degraded quality the fixed DEGRADED_DEPTH_LIMIT is returned in place of the configured
	 * limit.
	 */
	public int getCurrentLimitDepth()
	{
		return OctreeTask.isBestQuality() ? m_limitDepth : DEGRADED_DEPTH_LIMIT;
	}
	public void setLimitDepth(int limit)
	{
		this.m_limitDepth = limit;
	}

	/**
	 * Copy-on-write, so the updater thread can iterate over it while other threads add or remove
	 * contexts. Adding is also synchronized on the list so that the contains-then-add check is
	 * atomic.
	 */
	private final Collection<RvOctreeContext> m_octreeContexts = new CopyOnWriteArrayList<>();

	/**
	 * Returns true only when the context was not yet present. It then subscribes to the context,
	 * so any later change to it starts a new display job. The update runs only if something was
	 * added.
	 */
	public boolean addOctreeContext(RvOctreeContext octreeContext, boolean bUpdate)
	{
		boolean bSomethingWasDone = false;
		synchronized (m_octreeContexts)
		{
			if (!m_octreeContexts.contains(octreeContext))
			{
				bSomethingWasDone = m_octreeContexts.add(octreeContext);
				octreeContext.addObserver(this::onContextChanged); // might need a clean-up system
			}
			if (bUpdate && bSomethingWasDone)
			{
				updateOctreeNodesDisplayed(true);
			}
		}
		return bSomethingWasDone;
	}
	private void printOctreeContextList()
	{
		Rvlog.logger.debug(m_canvas.panel().customName() + ": CONTENT OF LIST m_octreeContexts");
		for (RvOctreeContext oc: m_octreeContexts)
			Rvlog.logger.debug("   " + oc.getName() + ", project " + oc.getProject());	
	}
	/**
	 * Adds each context without updating, then starts at most one job if at least one context was
	 * new. This avoids a separate job for each context.
	 */
	public boolean addOctreeContexts(List<RvOctreeContext> octreeContexts, boolean bUpdate) {
		if (RvUtil.isNullOrEmpty(octreeContexts))
			return false;
		boolean bSomethingWasDone = false;

		for (RvOctreeContext octreeContext: octreeContexts)
		{
			boolean res = addOctreeContext(octreeContext, false);
			if (res)
				bSomethingWasDone = res;
		}
		if (bUpdate && bSomethingWasDone)
			updateOctreeNodesDisplayed(true);
		return bSomethingWasDone;
	}
	/**
	 * Observer callback that is registered in addOctreeContext; it always shows nodes again,
	 * whatever the previous shown state was.
	 */
	private void onContextChanged(Object o, Object arg) {
		Rvlog.logger.debug(RvUtil.sprintf("context %s has changed. updating", o));
		updateOctreeNodesDisplayed(true);
	}
	/**
	 * Each removed context is undisplayed at once on the calling thread, using job id -1 so the
	 * walk cannot be cut short by a newer job. This happens before the optional update job.
	 */
	public void removeOctreeContexts(List<RvOctreeContext> octreeContexts, boolean bUpdate) {
		if (RvUtil.isNullOrEmpty(octreeContexts))
			return;
		for (RvOctreeContext octreeContext: octreeContexts)
		{
			m_octreeContexts.remove(octreeContext);
			empty(-1, octreeContext);
		}

		if (bUpdate)
			updateOctreeNodesDisplayed(true);
	}
	/**
	 * Returns a snapshot, so the walks below are not affected by contexts added or removed during
	 * them.
	 */
	private List<RvOctreeContext> listOctreeContexts()
	{
		return new ArrayList<>(m_octreeContexts);
	}

	/**
	 * Duplicate contexts are skipped. Unlike addOctreeContext, the contexts given here get no
	 * change observer.
	 */
	public OctreeTask(Collection<RvOctreeContext> octreeContexts,
					  @NotNull
					  RvCanvas3D canvas3d,
					  RvPointCloudOctree.OctreePointInfo pointInfo) {
		if (octreeContexts != null)
		{
			for (RvOctreeContext octreeContext: octreeContexts)
			{
				if (!m_octreeContexts.contains(octreeContext))
					m_octreeContexts.add(octreeContext);
			}
		}
		this.m_canvas = canvas3d;
		this.m_pointInfo = pointInfo;
		setScoringMethod(DEFAULT_METHOD, false);
	}

	private static final AtomicInteger s_iDProvider = new AtomicInteger(0);
	public static final AtomicBoolean FROZEN = new AtomicBoolean(false);

	private static final boolean LOG_PERF = false;
	private static final boolean DEBUG_DISPLAY = false;
	private final static boolean DEBUG_LOG_JOBS = false;
	/**
	 * Each instance gets its own number from a shared counter; it is used only to name the updater
	 * thread.
	 */
	private int m_id = s_iDProvider.incrementAndGet();
	/**
	 * A single thread runs jobs one at a time in the order they were submitted, so an undisplay
	 * job and a display job never run at the same time.
	 */
	final ExecutorService m_updater = Executors.newFixedThreadPool(1, r -> new Thread(r, "Octree#" + m_id + " updater thread"));

	private RvPointCloudOctree.OctreePointInfo m_pointInfo;
	private boolean m_useOldSort;
	public RvPointCloudOctree.OctreePointInfo getPointInfo()
	{
		return m_pointInfo;
	}

	public boolean isUseOldSort()
	{
		return m_useOldSort;
	}
	
	public void setUseOldSort(boolean useOldSort)
	{
		m_useOldSort = useOldSort;
	}

	public synchronized void updateOctreeNodesDisplayed() {updateOctreeNodesDisplayed(m_isShown);}
	
	/**
	 * The new job id is taken before the job is submitted, and running jobs compare it through
	 * checkForInterruptions. The previous future is cancelled with interruption only after the new
	 * one is queued. After shutdown in kill, calls do nothing.
	 */
	public synchronized void updateOctreeNodesDisplayed(boolean isShown) {
		if (m_updater.isShutdown())
			return;
		long nextJobId = m_currentJobID.incrementAndGet();
		Future<?> previousJob = m_currentJob;

		Runnable job;
		if (!isShown)
			job = ()->empty(nextJobId);
		else job = ()->runJob(nextJobId, m_pointInfo);
		m_currentJob = m_updater.submit(job);

		if (previousJob != null)
		{
			previousJob.cancel(true);
		}
		m_isShown = isShown;
	}
	public static double getTanQualityFactor(){return s_tanQualityFactor;}
	public RvOctreeHistogram latestScores()
	{
		RvOctreeHistogram hist = new RvOctreeHistogram(255, null);
		hist.compute(m_lastScores);
		return hist;
	}

	/**
	 * Returns false only when degrade mode is on and apply-quality is off; every other combination
	 * gives best quality.
	 */
	static boolean isBestQuality(){if (OctreeTask.getDegradeMode() && !isApplyQuality()) return false; return true;}
	/**
	 * Stores the value clamped to [0, 1] and returns the stored value; for example, 1.4 stores and
	 * returns 1.0.
	 */
	public static double setTanQualityFactor(double value){s_tanQualityFactor = RvUtil.clamp(value, 0.0, 1.0);
		return s_tanQualityFactor;
	}
	
	private static boolean s_doApplyQuality = true;
	public static boolean isApplyQuality(){return s_doApplyQuality;}
	public static void setApplyQuality(boolean doApplyQuality){s_doApplyQuality = doApplyQuality;}
	
	/**
	 * Undisplays every node of every context in turn. It returns how many nodes reported removed
	 * points.
	 */
	private int empty(long jobId)
	{
		m_isRunning = false;
		int finalValue = 0;
		for (RvOctreeContext octreeContext: listOctreeContexts())
			finalValue += empty(jobId, octreeContext);
		return finalValue;
	}
	/**
	 * Returns 0 when the context or its octree is null. For a real job id, the callback returns
	 * false for every node once a newer job has been submitted, and does not undisplay that node.
	 */
	private int empty(long jobId, RvOctreeContext octreeContext)
	{
		RvPointCloudOctree octree = octreeContext != null ? octreeContext.getOctree() : null;
		if (octree == null)
			return 0;
		RvPointCloudOctreeNode root = octree.getRoot(); 
		RvMutable.Int ret = new RvMutable.Int(0);
		root.walkDescendants(n->{
			RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
			if (jobId != -1 && m_currentJobID.get() != jobId)
				return false;
			if (node.undisplayPointCloud(octreeContext, m_canvas) > 0)
				ret.increment();
			return true;
		});
		return ret.get();
	}
	

	/**
	 * In FROZEN mode, the scorer from the last completed job is reused with fresh depth range and
	 * method; with no earlier scorer, the job does nothing. The m_last fields are written only
	 * after sortAndDisplayScoredNodes returns, so a cancelled job leaves them as they were.
	 * Cancellation and interruption are expected when a job is superseded and are dropped without
	 * logging.
	 */
	private void runJob(long myJobId, RvPointCloudOctree.OctreePointInfo octreePointInfo)
	{
		m_isRunning = true;
		long startTime = System.nanoTime();
		try
		{
			IRvNodeScorer.ScoringMethod scoringMethod = m_scoringMethod;

			final IRvNodeScorer baseScorer;
			if (FROZEN.get())
			{
				if (m_lastScorer == null)
					return;
				baseScorer = m_lastScorer.withParams(getCurrentDepthRange(), scoringMethod);
			}
			else
				baseScorer = IRvNodeScorer.fromCanvas(null, m_canvas, getCurrentDepthRange(), inflatePixelDimensionAt1m, scoringMethod);
			
			// The frustum shape is created once, updated on later jobs, and removed from the
			// canvas when frustum display is off or the scorer cannot be drawn.
			if (isDisplayFrustum() && baseScorer instanceof  IRvDisplayable && IRvDisplayable.classCorrect((IRvDisplayable<BranchGroup>)baseScorer, BranchGroup.class))
			{
				IRvDisplayable<BranchGroup> displayable = (IRvDisplayable<BranchGroup>) baseScorer;
				if (m_frustumShape != null)
				{
					displayable.updateShape(m_frustumShape);
				} else
				{
					m_frustumShape = displayable.createShape();
					m_canvas.miscGroupTG().addChild(m_frustumShape);
				}
			} else if (m_frustumShape != null){
				m_canvas.miscGroupTG().removeChild(m_frustumShape);
				m_frustumShape = null;
			}
			sortAndDisplayScoredNodes(myJobId, octreePointInfo, startTime, baseScorer);
			m_lastScorer = baseScorer;
			m_lastColorize = COLORIZE_NODES;
			m_lastMAX = octreePointInfo.getMaxDisplayPoints();
			m_lastOverlap = RvFrustumBasedNodeScorer.getOverlap();
		}
		catch (CancellationException | InterruptedException e)
		{
		}
		catch (Exception e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	@Deprecated
	private boolean paramsSame(boolean color, long maxDisplayPoints) {
		boolean colorsAreTheSame = color == m_lastColorize;
		boolean budgetIsTheSame = maxDisplayPoints == m_lastMAX;
		boolean sameOverlap = m_lastOverlap == RvFrustumBasedNodeScorer.getOverlap();

		if (colorsAreTheSame && budgetIsTheSame && sameOverlap)
			return true;
		return false;
	}
	
	/**
	 * Builds a descending list of scored nodes from all contexts, capped at maxDisplayNodes. The
	 * lower depth bound is raised to 0 if negative. The default context is skipped when the canvas
	 * panel disables octree point clouds. With no canvas or panel, the default context is always
	 * included.
	 */
	public static List<ScoredNode> getListSortedScores(Collection<RvOctreeContext> octreeContexts,
													   IRvNodeScorer baseScorer, int minDepth, int limitDepth,
													   RvCanvas3D canvas,
													   int maxDisplayNodes,
													   RvOctreeNode.WalkingMethod walkMethod,
													   long nodeIdToCheck)
	{
		List<ScoredNode> listSortedScores
			= maxDisplayNodes >= 0
			? new ArrayList<>(maxDisplayNodes)
			: new ArrayList<>();
		IntRange depthRange = new IntRange(Math.max(0, minDepth), limitDepth);

		final RvOctreeNode.WalkingMethod walkMtd = walkMethod != null ? walkMethod : RvOctreeNode.WalkingMethod.BREADTH_FIRST;

		final boolean bDisplayDefaultOctreeContext
			= (canvas != null && canvas.panel() != null)
			? canvas.panel().enableDisplayPointCloudOctree()
			: true;

		for (RvOctreeContext octreeContext : octreeContexts)
		{
			if (octreeContext == null || octreeContext.getOctree() == null)
				continue;
			if (octreeContext.isDefaultContext() && !bDisplayDefaultOctreeContext)
				continue;
			isBestQuality();
			octreeContext.doNodeScoring(canvas, baseScorer, false, walkMtd, depthRange, listSortedScores, maxDisplayNodes, nodeIdToCheck);
		}
		return listSortedScores;
	}

	/**
	 * Takes nodes in score order until the lower point estimate reaches the budget, keeping only
	 * the first entry for each node within each context. Shown nodes that are retained get flag 1,
	 * and all other shown nodes are queued for removal. It fills the caller's lists and sets
	 * nbPointsDisplayedInfo[0] to the points now shown and [1] to the points that will surely be
	 * freed. It returns the min and max retained scores as (x, y), or (+inf, -inf) when nothing is
	 * retained.
	 */
	public static Points.Point2d getActionsOnNodes(List<ScoredNode> listSortedScores,
										   List<ScoredNode> retainedNodesToDisplay,
										   Map<RvOctreeContext, List<RvPointCloudOctreeNode>> nodesToUndisplayPerContext,
										   List<Pair<RvOctreeContext, RvPointCloudOctreeNode>> nodesToUndisplayForSure,
										   RvPointCloudOctree.OctreePointInfo octreePointInfo,
										   RvCanvas3D canvas,
										   boolean bDisplayDefaultOctreeContext,
										   long[] nbPointsDisplayedInfo)
	{
		Map<RvOctreeContext, Map<RvPointCloudOctreeNode, ScoredNode>> locksPerContext
			= new HashMap<>();

		long numPointsEstimatesUpper = 0;
		long numPointsEstimatesLower = 0;
		double maxScore = Double.NEGATIVE_INFINITY;
		double minScore = Double.POSITIVE_INFINITY;
		// Example budget: 2,400,000 in degraded mode becomes 800,000, which is then raised to
		// 1,000,000.
		long maxDisplayPoints = octreePointInfo.getMaxDisplayPoints(); 
		if (!OctreeTask.isBestQuality())
			maxDisplayPoints /= OctreeTask.NUM_POINTS_DEGRADATION;
		if (maxDisplayPoints < MIN_DISPLAY_POINTS)
			maxDisplayPoints = MIN_DISPLAY_POINTS;
		for (ScoredNode sn: listSortedScores)
		{
			RvOctreeContext context = sn.octreeContext;
			Map<RvPointCloudOctreeNode, ScoredNode> locksThisContext
				= locksPerContext.computeIfAbsent(context, ctx->new HashMap<>());

			if (locksThisContext == null || !locksThisContext.containsKey(sn.node))
			{
				numPointsEstimatesUpper += sn.node.size();
				// Partially clipped nodes count only toward the upper estimate, so the loop can
				// keep more nodes than a strict sum of sizes would allow.
				numPointsEstimatesLower += (sn.getStateClipping() == IRvRegion.IntersectState.PARTIALLY) ? 0 : sn.node.size();

				retainedNodesToDisplay.add(sn);
				locksThisContext.put(sn.node, sn);

				if (sn.score > maxScore) 
					maxScore = sn.score;
				if (sn.score < minScore)
					minScore = sn.score;
				// The node that reaches the budget is still kept, so the last one can go over it.
				if (numPointsEstimatesLower >= maxDisplayPoints)
					break;
			}
		}

		// Here, we have decided what nodes needed to be retained because of high interest.
		// Currently displayed nodes that were not retained are scheduled for undisplay.
		Map<RvOctreeContext, List<RvPointCloudOctreeNode>> mapCurrentlyDisplayed
			= (canvas != null)
			? canvas.getCurrentlyDisplayedPointCloudOctreeNodes_Immediate()
			: new HashMap<>();
		long nbPointsCurrentlyDisplayed = 0;
		long nbPointsUndisplayableForSure = 0;
		for (Map.Entry<RvOctreeContext, List<RvPointCloudOctreeNode>> entry: mapCurrentlyDisplayed.entrySet())
		{
			RvOctreeContext context = entry.getKey();
			List<RvPointCloudOctreeNode> displayedNodesThisContext = entry.getValue();
			if (RvUtil.isNullOrEmpty(displayedNodesThisContext))
				continue;
			Map<RvPointCloudOctreeNode, ScoredNode> locksThisContext
				= locksPerContext.get(context);

			for (RvPointCloudOctreeNode node: displayedNodesThisContext)
			{
				if (canvas != null)
					nbPointsCurrentlyDisplayed += node.numDisplayedPoints(context, canvas);
				ScoredNode sn = (locksThisContext != null) ? locksThisContext.get(node) : null;
				// A retained node of the default context is still queued for removal if the panel
				// disables default context display.
				if (sn != null
						&&(!context.isDefaultContext() || bDisplayDefaultOctreeContext)
						)
				{
					sn.setFlags(1);
				} else
				{
					List<RvPointCloudOctreeNode> nodesToUndisplayThisContext
						= nodesToUndisplayPerContext.get(context);
					if (nodesToUndisplayThisContext == null)
					{
						nodesToUndisplayThisContext = new ArrayList<>();
						nodesToUndisplayPerContext.put(context, nodesToUndisplayThisContext);
					}
					nodesToUndisplayThisContext.add(node);
					nodesToUndisplayForSure.add(new Pair<>(context, node));
					nbPointsUndisplayableForSure += node.numDisplayedPoints(context, canvas);
				}
			}
		}

		nbPointsDisplayedInfo[0] = nbPointsCurrentlyDisplayed;
		nbPointsDisplayedInfo[1] = nbPointsUndisplayableForSure;

		return new Points.Point2d(minScore, maxScore);
	}

	/**
	 * Scoring and display are timed separately by the two profilers. The list of scores is stored
	 * for latestScores only when the display phase finishes without cancellation or interruption.
	 */
	private long sortAndDisplayScoredNodes
			(long jobId, RvPointCloudOctree.OctreePointInfo octreePointInfo, long startTime, IRvNodeScorer baseScorer)
			throws InterruptedException
	{
		long nodeIdToCheck =-1;
		long nbPointsDisplayed = 0;
		
		final boolean bShowIntensity
				=(m_canvas != null && m_canvas.panel() != null)
				? m_canvas.panel().getShowPointIntensity()
				: false;

		final boolean bDisplayDefaultOctreeContext
			= (m_canvas != null && m_canvas.panel() != null)
			? m_canvas.panel().enableDisplayPointCloudOctree()
			: true;

		List<ScoredNode> listSortedScores = new ArrayList<>(maxDisplayNodes());
		try(final RvProfiler.Sample ignored1 = m_scoringProfiler.start()) {
			listSortedScores = getListSortedScores(m_octreeContexts, baseScorer, getMinDepth(), m_limitDepth, m_canvas, maxDisplayNodes(), m_walkMethod, nodeIdToCheck);
		}

		try(final RvProfiler.Sample ignored = m_displayProfiler.start()) {
			long maxDisplayPoints = octreePointInfo.getMaxDisplayPoints();
			if (!OctreeTask.isBestQuality())
				maxDisplayPoints /= OctreeTask.NUM_POINTS_DEGRADATION;
			if (maxDisplayPoints < MIN_DISPLAY_POINTS)
				maxDisplayPoints = MIN_DISPLAY_POINTS;
			List<ScoredNode> retainedNodesToDisplay = new ArrayList<>(maxDisplayNodes());

			Map<RvOctreeContext, List<RvPointCloudOctreeNode>> nodesToUndisplayPerContext = new HashMap<>();
			List<Pair<RvOctreeContext, RvPointCloudOctreeNode>> nodesToUndisplayForSure = new ArrayList<>();
			long[] nbPointsDisplayedInfo = new long[2];
			Points.Point2d minmaxScores = getActionsOnNodes(
				listSortedScores,
				retainedNodesToDisplay,
				nodesToUndisplayPerContext,
				nodesToUndisplayForSure,
				octreePointInfo,
				m_canvas,
				bDisplayDefaultOctreeContext,
				nbPointsDisplayedInfo
			);

			DoubleRange scoreRange = null;
			double minScore = minmaxScores.x;
			double maxScore = minmaxScores.y;
			if (maxScore != Double.NEGATIVE_INFINITY && minScore != Double.POSITIVE_INFINITY)
			{
				// Widening equal bounds by EPSILON keeps the division in colorizeDebug from having
				// a zero width.
				if (maxScore == minScore)
					maxScore += RvAlgoSettings.EPSILON;
				scoreRange = new DoubleRange(minScore, maxScore);
			} else
				scoreRange = new DoubleRange(0.0, 1.0); //apparently, no node were selected!
			long nbPointsCurrentlyDisplayed = nbPointsDisplayedInfo[0];
			long nbPointsUndisplayableForSure = nbPointsDisplayedInfo[1];

			AtomicInteger iNodesUnloaded = new AtomicInteger(0);
			AtomicInteger iNodesLoaded = new AtomicInteger(0);
			boolean bLegacyMethod = false;
			// Only the legacy branch queues removals up front and flushes them before display. The
			// other branch removes nodes only as the budget requires.
			if (bLegacyMethod)
			{
				// provide the legacy display with a processed list of nodes to undisplay
				Consumer<Boolean> runUnloader = createUndisplayRunnable(iNodesUnloaded, nodesToUndisplayPerContext, jobId);
				runUnloader.accept(true);
				checkForInterruptions(jobId);
				nbPointsDisplayed = displaySortedNodes_Bernard(octreePointInfo, startTime, 0, maxDisplayPoints, bShowIntensity, iNodesLoaded, iNodesUnloaded, retainedNodesToDisplay, jobId, scoreRange);
			} else
			{
				// try to keep an optimized displaying plan throughout the task
				nbPointsDisplayed = displaySortedNodes(octreePointInfo, startTime, nbPointsCurrentlyDisplayed,
					maxDisplayPoints, bShowIntensity,
					iNodesLoaded, iNodesUnloaded,
					retainedNodesToDisplay,
					nodesToUndisplayForSure, nbPointsUndisplayableForSure,
					jobId, scoreRange);
			}
			m_lastScores = listSortedScores;
			return nbPointsDisplayed;
		}
	}

	private void printOctreeNodes(Map<RvOctreeContext, Map<RvPointCloudOctreeNode, ScoredNode>> locksPerContext)
	{
		if (locksPerContext == null)
			return;
		
		for (Map.Entry<RvOctreeContext, Map<RvPointCloudOctreeNode, ScoredNode>> entry: locksPerContext.entrySet())
		{
			RvOctreeContext context = entry.getKey();

			List<String> strAsList = new ArrayList<>();
			strAsList.add(m_canvas.panel().customName() + " : LOCKS for context " + context.getName() + ", project " + context.getProject().name() + " = ");

			Map<RvPointCloudOctreeNode, ScoredNode> locksThisContext = entry.getValue();
			for (Map.Entry<RvPointCloudOctreeNode, ScoredNode> entry2: locksThisContext.entrySet())
			{
				ScoredNode scn = entry2.getValue();
				RvPointCloudOctreeNode node = entry2.getKey();
				strAsList.add("(id = " + node.getNodeIntegerGlobalId() + ", s = " + scn.score);
			}

			String str = String.join("\n", strAsList);
			Rvlog.logger.debug(str);
		}
	}
	
	private int maxDisplayNodes(){return  MAX_DISPLAY_NODES * Math.max(1, m_octreeContexts.size());}
	
	private IntRange getCurrentDepthRange() {return new IntRange(getMinDepth(), m_limitDepth);}

	/**
	 * Walks the retained nodes in score order, showing each one and freeing room only when the
	 * next node would exceed maxDisplayPoints. Room comes first from nodesToUndisplayForSure in
	 * list order, then from the least interesting retained nodes that are already shown, taken
	 * from the tail down to the current cursor. When neither source has anything left, it returns
	 * early. Any removals still pending at the end are carried out. It returns the running count
	 * of shown points.
	 */
	private long displaySortedNodes(RvPointCloudOctree.OctreePointInfo octreePointInfo, long startTime, long nbPointsDisplayedAtStart, long maxDisplayPoints,
									boolean bShowIntensity, AtomicInteger iNodesLoaded, AtomicInteger iNodesUnloaded,
									List<ScoredNode> retainedNodesToDisplay,
									List<Pair<RvOctreeContext, RvPointCloudOctreeNode>> nodesToUndisplayForSure,
									long nbPointsUndisplayableForSure,
								    Long jobId,
									DoubleRange scoreRange)
			throws InterruptedException
	{
		// The shown-point counter is reset here, then rebuilt step by step as nodes are displayed
		// or undisplayed.
		octreePointInfo.setNbDisplayPoints(0);

		boolean bDone = false;
		long nbPointsCurrentlyDisplayed = nbPointsDisplayedAtStart;
		int indNodeToDisplay = 0; // curseur positionné dans la liste des noeuds qui seront à l'affichage (idéalement)
		int indNodeUndisplayed = 0; // nombre de noeuds qui ont été désafficher jusqu'à présent
		int indMediocreNodeUndisplayed = retainedNodesToDisplay.size() - 1; // curseur parcourant la liste des candidats à l'affichage depuis la fin (les moins intéressants)
		boolean endOfTheStory = false;
		while (!bDone)
		{
			checkForInterruptions(jobId);
			if (indNodeToDisplay < retainedNodesToDisplay.size())
			{
				ScoredNode currScn = retainedNodesToDisplay.get(indNodeToDisplay);
				long nbMaxPointsToDisplayForThisNode = currScn.node.getNbEigenPoints();

				int test = 0;
				long neededExtraSpace = 0; // si > 0 et on n'a pas encore de la place, on va désafficher des points
				// The node's current points are subtracted first because displayOctreeContextNode
				// adds its displayed count back. This way a node that is already shown is never
				// counted twice.
				if(currScn.getFlags() == 1)//branchgroup was already allocated
				{
					nbPointsCurrentlyDisplayed -= currScn.node.numDisplayedPoints(currScn.octreeContext, m_canvas);
				} else if (nbPointsCurrentlyDisplayed + nbMaxPointsToDisplayForThisNode > maxDisplayPoints)
				{
					// Example: budget 1,000,000, 990,000 shown and a node of 30,000 points gives
					// neededExtraSpace = 20,000.
					neededExtraSpace = nbPointsCurrentlyDisplayed + nbMaxPointsToDisplayForThisNode - maxDisplayPoints;
				}
				if (neededExtraSpace != 0) // on a besoin de libérer de la place avant d'afficher ce noeud
				{
					boolean bDoneSearchingForExtraSpace = false;
					long numUnloaded = 0;
					while (!bDoneSearchingForExtraSpace)
					{
						// On cherche à désafficher un noeud
						RvPointCloudOctreeNode nodeToUnloadThisStep = null;
						RvOctreeContext concernedContext = null;
						if (indNodeUndisplayed >= nodesToUndisplayForSure.size())//plus de place
						{
							// On commence à cherche le noeud le moins intéressant qui est présentement affiché
							boolean bDoneSearchingInReserve = false;
							while (!bDoneSearchingInReserve)
							{
								if (indMediocreNodeUndisplayed > indNodeToDisplay)
								{
									ScoredNode scn = retainedNodesToDisplay.get(indMediocreNodeUndisplayed);
									indMediocreNodeUndisplayed--;
									if(scn.getFlags() == 1)//check if branchgroup was already allocated
									{
										nodeToUnloadThisStep = scn.node;
										concernedContext = scn.octreeContext;
										bDoneSearchingInReserve = true;
									}
								}
								else //nothing left to unload
								{
									bDone = true;
									endOfTheStory = true;
									break;
								}
							}
						} else
						{
							Pair<RvOctreeContext, RvPointCloudOctreeNode> nodeInfo = nodesToUndisplayForSure.get(indNodeUndisplayed);
							indNodeUndisplayed++;
							nodeToUnloadThisStep = nodeInfo.getValue();
							concernedContext = nodeInfo.getKey();
						}
						if (bDone)
							break;
						if (nodeToUnloadThisStep != null && concernedContext != null)
						{
							long numUnloadedThisNode = nodeToUnloadThisStep.undisplayPointCloud(concernedContext, m_canvas); 
							if (numUnloadedThisNode > 0)
								iNodesUnloaded.incrementAndGet();
							numUnloaded += numUnloadedThisNode;
							nbPointsCurrentlyDisplayed -= numUnloadedThisNode; // On met à jour le nombre des points affichés (car on a désaffiché)
							octreePointInfo.setNbDisplayPoints(nbPointsCurrentlyDisplayed);
							octreePointInfo.updated();
						}
						// The comparison is strict, so in the example above freeing exactly 20,000
						// points is not enough and one more node is unloaded.
						if (numUnloaded > neededExtraSpace)
						{
							bDoneSearchingForExtraSpace = true;
							break;
						}
					}
					// With nothing left to unload, the current node is not shown and the remaining
					// removals are not carried out.
					if (endOfTheStory)
					{
						return nbPointsCurrentlyDisplayed;
					}
				}
				nbPointsCurrentlyDisplayed = displayOctreeContextNode(currScn, octreePointInfo, nbPointsCurrentlyDisplayed, 
					bShowIntensity, iNodesLoaded, scoreRange, DISPLAYED_NODE_NB_POINTS_MIN);
				indNodeToDisplay++;
			} else // nothing more to display, something to undisplayed ?
			{
				bDone = true;
				if (indNodeUndisplayed < nodesToUndisplayForSure.size())
				{
					long numUnloaded = 0;
					for (int i=indNodeUndisplayed; i<nodesToUndisplayForSure.size(); i++)
					{
						checkForInterruptions(jobId);
						RvPointCloudOctreeNode nodeToUnloadThisStep = nodesToUndisplayForSure.get(i).getValue();
						RvOctreeContext concernedContext = nodesToUndisplayForSure.get(i).getKey();
						long numUnloadedThisNode = nodeToUnloadThisStep.undisplayPointCloud(concernedContext, m_canvas); 
						if (numUnloadedThisNode > 0)
							iNodesUnloaded.incrementAndGet();
						numUnloaded += numUnloadedThisNode;
						nbPointsCurrentlyDisplayed -= numUnloadedThisNode; // On met à jour le nombre des points affichés (car on a désaffiché)
						octreePointInfo.setNbDisplayPoints(nbPointsCurrentlyDisplayed);
						octreePointInfo.updated();					
					}
					return nbPointsCurrentlyDisplayed;
				}				
			}
		}
		return nbPointsCurrentlyDisplayed;
		
	}

	// Legacy display: shows nodes in order and, once the budget is exceeded, unloads the remaining already displayed ones
	private long displaySortedNodes_Bernard
		(RvPointCloudOctree.OctreePointInfo octreePointInfo, long startTime, long numPoints,
		 long maxDisplayPoints, boolean bShowIntensity, AtomicInteger iNodesLoaded,
		 AtomicInteger iNodesUnloaded, List<ScoredNode> retainedNodesToDisplay, Long jobId,
		 DoubleRange scoreRange)
		throws InterruptedException
	{
		if (RvUtil.isNullOrEmpty(retainedNodesToDisplay))
		{
			octreePointInfo.setNbDisplayPoints(0);
			octreePointInfo.updated();
			return 0;
		}
		Map<RvOctreeContext, List<RvPointCloudOctreeNode>> nodesToUndisplayPerContext
			= new HashMap<>();
		int ind = -1;
		for (ScoredNode scn: retainedNodesToDisplay)
		{
			ind++;
			checkForInterruptions(jobId);
			numPoints = displayOctreeContextNode(scn, octreePointInfo, numPoints, 
				bShowIntensity, iNodesLoaded, scoreRange, DISPLAYED_NODE_NB_POINTS_MIN);
			RvOctreeContext context = scn.octreeContext;
			if (numPoints > maxDisplayPoints && context != null)
			{
				// collect the remaining already displayed nodes to unload
				for (int k = ind + 1; k < retainedNodesToDisplay.size(); k++)
				{
					ScoredNode scnNext = retainedNodesToDisplay.get(k);
					if (scnNext.getFlags() == 1)//branchgroup was already allocated
					{
						List<RvPointCloudOctreeNode> nodesToUndisplayThisContext
							= nodesToUndisplayPerContext.get(context);
						if (nodesToUndisplayThisContext == null)
						{
							nodesToUndisplayThisContext = new ArrayList<>();
							nodesToUndisplayPerContext.put(context, nodesToUndisplayThisContext);
						}
						nodesToUndisplayThisContext.add(scnNext.node);
					}
				}
				// trigger the actual run
				Consumer<Boolean> runUnloader = createUndisplayRunnable(iNodesUnloaded, nodesToUndisplayPerContext, jobId);
				runUnloader.accept(true);
				checkForInterruptions(jobId);
				return numPoints;
			}
		}
		return numPoints;
	}

	/**
	 * Returns numPoints unchanged if the node, its context or its structure is missing. Otherwise
	 * it adds the node's displayed points after updateBranchGroup, whether or not that call
	 * reports true. Colour or intensity is applied only when it reports true. Nodes with fewer
	 * points than nbPointsMinForCreation are passed to updateBranchGroup, which decides whether to
	 * build anything for them.
	 */
	private long displayOctreeContextNode(ScoredNode scn, RvPointCloudOctree.OctreePointInfo octreePointInfo, long numPoints, 
		boolean bShowIntensity, AtomicInteger iNodesLoaded, DoubleRange scoreRange, int nbPointsMinForCreation)
	{
		if (scn == null)
			return numPoints;
		if (scn.octreeContext == null)
			return numPoints;
		if (scn.node == null || scn.node.getStructure() == null)
			return numPoints;
		RvOctreeContext context = scn.octreeContext;
		long numPointsUpdated = numPoints;
		IRvRegion.IntersectState stateNew = scn.getStateClipping();
		if (scn.node.updateBranchGroup(context, m_canvas, m_pointInfo, context.getStateIncrement(), stateNew, m_showNormals, nbPointsMinForCreation))
		{
			iNodesLoaded.incrementAndGet();
			if (COLORIZE_NODES)
				colorizeDebug(scn, context, scoreRange, true);
			else
				showIntensity(scn, context, bShowIntensity);
		}
		
		numPointsUpdated += scn.node.numDisplayedPoints(context, m_canvas);
		octreePointInfo.setNbDisplayPoints(numPointsUpdated);
		octreePointInfo.updated();
		return numPointsUpdated;

	}


	/**
	 * Inserts before the first entry with a strictly lower score, so a new entry goes after
	 * existing entries with an equal score. The list is then trimmed while its size is at least
	 * max, which leaves at most max - 1 entries. Example with max 3: [0.9, 0.5] plus 0.7 becomes
	 * [0.9, 0.7, 0.5], then [0.9, 0.7]. The method locks the list itself, so callers on several
	 * threads can share one list.
	 */
	public static void addSorted(List<ScoredNode> listSorted, ScoredNode scn, int max) {
		synchronized (listSorted)
		{
			try
			{
				int insertionPoint = -1;
				int ctr = 0;
				for (ScoredNode storedScn: listSorted)
				{
					if (scn.score > storedScn.score)
					{
						insertionPoint = ctr;
						break;
					}
					ctr++;
				}
				if (insertionPoint == -1)
					listSorted.add(scn);
				else listSorted.add(insertionPoint, scn);
				if (listSorted.size() >= max)
					while (listSorted.size() >= max)
						listSorted.remove(listSorted.size() - 1);
			} catch (Exception e)
			{
				Rvlog.logger.error("error in addSorted");
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
	}
	
	/**
	 * The returned consumer unloads queued nodes only when forced or when more than 100 are
	 * pending in total. Each per-context list is cleared after it is processed, so the same map
	 * can be reused. An interruption sets the thread's interrupt flag again, so the caller's next
	 * checkForInterruptions throws.
	 */
	private Consumer<Boolean> createUndisplayRunnable(
		AtomicInteger iNodesUnloaded,
		Map<RvOctreeContext, List<RvPointCloudOctreeNode>> nodesToUndisplayPerContext,
		Long jobId)
	{
		int nbNodesThreshold = 100;

		return (Boolean bForce)->{
			int nbNodesToUnload = 0;
			for (Map.Entry<RvOctreeContext, List<RvPointCloudOctreeNode>> entry: nodesToUndisplayPerContext.entrySet())
			{
				List<RvPointCloudOctreeNode> lst = entry.getValue();
				nbNodesToUnload += lst != null ? lst.size() : 0;
			}
			if (bForce || nbNodesToUnload > nbNodesThreshold) {
				try
				{
					for (Map.Entry<RvOctreeContext, List<RvPointCloudOctreeNode>> entry : nodesToUndisplayPerContext.entrySet())
					{
						RvOctreeContext octreeContext = entry.getKey();
						List<RvPointCloudOctreeNode> undisplayListThisContext = entry.getValue();
						if (RvUtil.isNullOrEmpty(undisplayListThisContext))
							continue;
						for (RvPointCloudOctreeNode node : undisplayListThisContext)
						{
							checkForInterruptions(jobId);
							long numUnloaded = node.undisplayPointCloud(octreeContext, m_canvas);
							if (numUnloaded > 0)
								iNodesUnloaded.incrementAndGet();
						}
						undisplayListThisContext.clear();
					}
				} catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				} catch (CancellationException e)
				{
				}
			}
		};
	}	
	
	/**
	 * Removes and returns the first element, or null when the list is empty.
	 */
	private ScoredNode pop(List<ScoredNode> currentQueue)
	{
		Iterator<ScoredNode> it = currentQueue.iterator();
		if (it.hasNext())
		{
			ScoredNode scn = it.next();
			it.remove();
			return scn;
		}
		return null;
	}
	/**
	 * Removes and returns the last element, or null when the list is null or empty.
	 */
	private ScoredNode shift(List<ScoredNode> list) {
		if (RvUtil.isNullOrEmpty(list)) return null;
		return list.remove(list.size() - 1);
	}

	private void showIntensity(ScoredNode scn, RvOctreeContext octreeContext, boolean bShowIntensity)
	{
		RvPointCloudOctreeNode node = scn.node;
		RvPointCloudBranchGroup bg = node.getCurrentBranchGroupInCanvas(octreeContext, m_canvas);
		if (bg != null)
			bg.showIntensity(bShowIntensity);
	}

	/**
	 * The green channel is the score's position in scoreRange; for example, range [0.2, 0.6] and
	 * score 0.5 give 0.75. The same colour is applied up through the ancestors until a node has no
	 * branch group or the override returns false.
	 */
	private void colorizeDebug(ScoredNode scn, RvOctreeContext octreeContext, DoubleRange scoreRange, boolean doColorize) {
		RvPointCloudOctreeNode node = scn.node;
		float weightedScore = (float)((scn.score - scoreRange.min()) / (scoreRange.max() - scoreRange.min()));
		Col3f color = doColorize ? new Col3f(0.3f, weightedScore, 0.3f) : null;
		do
		{
			RvPointCloudBranchGroup branchGroup = node.getCurrentBranchGroupInCanvas(octreeContext, m_canvas);
			if ((branchGroup != null) && branchGroup.overrideColorOnAllPoints(color))
				node = node.getParent();
			else
				node = null;
		} while (node != null);		
	}


	/**
	 * Thread.interrupted clears the interrupt flag as it tests it. A superseded job fails with
	 * CancellationException even when it has not been interrupted.
	 */
	private void checkForInterruptions(Long jobId) throws InterruptedException{
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		if ((m_currentJobID.get() != jobId)) {
			throw new CancellationException();
		}
	}

	/**
	 * Future of the most recently submitted job, cancelled when the next job is submitted.
	 */
	Future m_currentJob = null;
	/**
	 * Id of the newest job. Every running job compares its own id with it to find out whether it
	 * has been superseded.
	 */
	AtomicLong m_currentJobID = new AtomicLong(0);
	private boolean m_isRunning;
	private boolean m_isShown;
	/**
	 * Scores from the last job that completed, read by latestScores.
	 */
	private List<ScoredNode> m_lastScores;
	private BranchGroup m_frustumShape;
	private IRvNodeScorer m_lastScorer;
	private boolean m_lastColorize;
	private long m_lastMAX;
	private double m_lastOverlap;
	private boolean m_showNormals;

	/**
	 * undisplays all the nodes through the updater
	 */
	public void kill() {
		// The undisplay job is queued before shutdown, and shutdown still lets queued jobs run.
		// After this, updateOctreeNodesDisplayed does nothing.
		synchronized (this)
		{
			updateOctreeNodesDisplayed(false);
			m_updater.shutdown();
		}
	}
	
	/**
	 * Updates the shared point info and every existing branch group, starting from each context's
	 * start node. The callback returns true in both branches, so all descendants are visited.
	 */
	public void updatePointSizeRatio(double pointSizeRatio) {
		RvPointCloudOctree.OctreePointInfo pi = m_pointInfo;
		pi.setPointSizeRatio(pointSizeRatio);
		for (RvOctreeContext octreeContext: listOctreeContexts())
		{
			if (octreeContext.getOctree() == null)
				continue;
			octreeContext.getStartNode().walkDescendants(n->{
				RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
				RvPointCloudBranchGroup representation = node.getCurrentBranchGroupInCanvas(octreeContext, m_canvas);
				if(representation != null) {
					representation.setPointSizeRatio(pointSizeRatio);
					return true;
				}else return true;
			});
		}

	}
	/**
	 * Normals and segmentation are switched together. They are shown only for nodes whose format
	 * has normals, and only on branch groups that already exist; nodes displayed later receive the
	 * flag through updateBranchGroup.
	 */
	public void toggleShowNormals() {
		m_showNormals = !m_showNormals;
		for (RvOctreeContext octreeContext: listOctreeContexts())
		{
			if (octreeContext.getOctree() == null)
				continue;
			octreeContext.getOctree().getRoot().walkDescendants(n->{
				RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
				
				boolean doShow = m_showNormals && node.getFormat().hasNormals();
				RvPointCloudBranchGroup representation = node.getCurrentBranchGroupInCanvas(octreeContext, m_canvas);
				if (representation != null) {
					representation.setHasNormals(doShow);
					representation.setHasSegmentation(doShow);
						
					return true;
				}
				return true;
			});
		}
	}
	
	/**
	 * Returns false at once, even if some contexts are already done, when there is no clash
	 * manager or its list is empty. Otherwise it returns whether any shown node has clashes.
	 */
	public boolean makeClashesBlink(float clashAmplitude)
	{
		RvMutable.Boolean b = new RvMutable.Boolean();
		for (RvOctreeContext octreeContext: listOctreeContexts())
		{
			RvPointCloudOctree octree = octreeContext.getOctree();
			if (octree == null)
				continue;
			IRvProject forThisProject = octree.getProject();
			RvClashManager instance = RvClashManager.getInstance();
			if (instance == null || instance.getContList().isEmpty())
				return false;
			int max = instance.getGranularity(forThisProject).getIRange().max();
			octree.getRoot().walkDescendants(n->{
				RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) n;
				RvPointCloudBranchGroup representation = node.getCurrentBranchGroupInCanvas(octreeContext, m_canvas);
				if (representation != null) {
					if (node.hasClashes()) {
						representation.setBlinkAmplitude(clashAmplitude);
						b.set(true);
					}
					return true;
				}

				// A node without a branch group is descended through only while its depth is below
				// the project's clash granularity maximum.
				if (n.getDepth() < max)
					return true;
				return false;
			});
		}
		return b.get();
	}
}
