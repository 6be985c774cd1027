package app.deitem;

import algo.IRvRegion;
import algo.gen.RvAlgoConvexHull;
import algo.segmentation.IRvVoxel;
import algo.segmentation.RvVoxelGrid;
import app.de.RvDEElement;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import decision.IRvFilterable;

import demolition.ClippingContainer;

import deviation.RvDeviationAnalysisConfig;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import object.obj3d.volumes.RvMeshItem;

import octree.IRvOctreeComponent;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import org.jogamp.java3d.Transform3D;

import properties.IProperty;
import properties.IRvPropertyProvider;
import rv3D.Nullable;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import util.RvMutable;
import util.components.IRvPopupProvider;
import util.components.RvProgressBar;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.pov.IRvMenuProvider;

import lorranix.RegionContainer;


public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent
, IRvPopupProvider, IRvOctreeComponent {
	
	protected RvBoundingBox m_innerBB = null;
	
	protected RvBoundingBox m_BB = null;
	
	protected RvVoxelGrid m_voxelGrid;
	
	protected WeakReference<Object> currentValidGeomInstance = null;
	protected boolean isGeometryDirty = false;
	
	public void doDeviationAnalysis(float voxelDim, double deviationTolerance, double deviationLimit, RvTask task,
			double progressRange, boolean bFireEvent) {
		RvProject project = getRelatedProject();
		RvPointCloudOctree octree = project.getMainCampaignOctree();
		if (octree == null)
			return;

		List<IRvSpatialIndexingRecord> retainedRecords = new ArrayList<>();
		RvMutable.Int nbVoxelsUnderTolerance = new RvMutable.Int();
		RvMutable.Int nbVoxelsOuterLimit = new RvMutable.Int();
		RvMutable.Int nbVoxelsDeviants = new RvMutable.Int();

		// The box is inflated by deviationLimit so that points up to the limit outside this item
		// still reach the analysis.
		RvBoundingBox inflatedBB = new RvBoundingBox(getBoundingBox());
		inflatedBB.enhance(deviationLimit);
		List<RegionContainer> insideMe = new ArrayList<>();
		// Only points inside this clipping region, within deviationLimit of this item, are
		// returned by getPoints below.
		insideMe.add(new ClippingContainer(this, (float) deviationLimit));

		// First pass on a coarse level: early out if no point of the cloud is near this item
		int gridSize = octree.getGridSize();
		// The coarse voxel size is the inflated box's longest side divided by the octree grid
		// size, floored at 5 × voxelDim. For example, a 10 m side on a 1024 grid gives about
		// 0.0098, and voxelDim 0.05 raises it to 0.25.
		double voxelSizeGrossier = inflatedBB.lengthMax() / gridSize;
		double voxelSizeMinToConsiderForEarlyOutingAnyway = 5.0F * voxelDim;
		if (voxelSizeGrossier < voxelSizeMinToConsiderForEarlyOutingAnyway) {
			voxelSizeGrossier = voxelSizeMinToConsiderForEarlyOutingAnyway;
		}
		int depthGrossier = octree.getDepth(voxelSizeGrossier);
		RvMutable.Boolean collidesWithPointCloud = new RvMutable.Boolean(false);
		octree.getRoot().walkDescendants(node -> {
			if (node.getDepth() == depthGrossier && node.getBoundingBox(true).intersects_raw(inflatedBB)) {
				List<IRvSpatialIndexingRecord> records = ((RvPointCloudOctreeNode) node)
						.getPoints(1, false, 0, false, false, null, insideMe, IRvRegion.IntersectMode.UNION, null, null);
				if (!RvUtil.isNullOrEmpty(records)) {
					collidesWithPointCloud.set(true);
				}
			}
			// Descent continues only while no hit has been found and the node is not below the
			// coarse depth.
			return !collidesWithPointCloud.get() && node.getDepth() <= depthGrossier;
		});

		double progressRange_step1 = 0.8 * progressRange;
		double progressRange_step2 = 0.2 * progressRange;
		int progressAtStart = task != null ? task.getTaskProgress() : 0;

		if (!collidesWithPointCloud.get()) {
			// The item is tagged as having no nearby points and its old counts are dropped. Only
			// the last removal fires an event, so listeners see one change.
			addMetadata("deviation_analysis_nopoints", "1", false);
			removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false);
			removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false);
			removeMetadata("deviation_analysis_nbVoxelsDeviants", false);
			removeMetadata("deviation_analysis_voxelGrid", true);
			if (task != null) {
				task.setPercent((int) Math.min(progressAtStart + progressRange, 100.0));
			}
			return;
		}

		// Collect the points from the nodes whose granularity matches the tolerance
		octree.getRoot().walkDescendants(node -> {
			double voxelSize = node.getNodeGranularity();
			// Nodes coarser than twice the tolerance are walked through but not collected. Nodes
			// finer than the tolerance are skipped along with their subtree. With tolerance 0.01,
			// only granularities from 0.01 to 0.02 contribute points.
			if (voxelSize > 2.0 * deviationTolerance)
				return true;
			if (voxelSize < deviationTolerance)
				return false;
			if (RvProgressBar.isActionCancelled(task != null ? task.getProgressBar() : null))
				return false;
			if (node.getBoundingBox(true).intersects_raw(inflatedBB)) {
				List<IRvSpatialIndexingRecord> records = ((RvPointCloudOctreeNode) node)
						.getPoints(1, false, 0, false, false, null, insideMe, IRvRegion.IntersectMode.UNION, null, null);
				if (records != null) {
					retainedRecords.addAll(records);
				}
			}
			return true;
		});
		if (RvProgressBar.isActionCancelled(task != null ? task.getProgressBar() : null))
			return;

		RvVoxelGrid voxelGrid = getVoxelGrid(voxelDim);
		if (voxelGrid == null)
			return;
		if (!voxelGrid.hasOctree()) {
			voxelGrid.compile();
		}

		// Store in each voxel the smallest distance to the retained points
		int nbRecords = retainedRecords.size();
		int nbRecordsProcessed = 0;
		float progressSoFar = 0.0F;
		int progressSoFarInt = 0;
		for (IRvSpatialIndexingRecord rec : retainedRecords) {
			if (RvProgressBar.isActionCancelled(task != null ? task.getProgressBar() : null))
				return;
			List<IRvVoxel> neighborCells = voxelGrid.getNeighborCells(rec.getXD(), rec.getYD(), rec.getZD(), project,
					deviationLimit);
			if (!RvUtil.isNullOrEmpty(neighborCells)) {
				for (IRvVoxel cell : neighborCells) {
					Points.Point3d cellP = cell.getRepresentativeRecord().getCoordsD();
					double d = RvUtilGeom.distance(rec.getCoordsD(), cellP);
					if (cell.getUserData() == null) {
						cell.setUserData(new RvConfigurationManager());
					}
					RvConfigurationManager mgr = (RvConfigurationManager) cell.getUserData();
					double pointCloudDistance = mgr.containsConfigurationItem("distanceToPointCloud")
							? ((Double) mgr.getConfigurationItem("distanceToPointCloud")).doubleValue() : -1.0;
					// -1 means no distance has been stored yet. Otherwise a cell keeps only the
					// smallest distance seen over all points.
					if (pointCloudDistance != -1.0 && !(d < pointCloudDistance))
						continue;
					mgr.setConfigurationItem("distanceToPointCloud", Double.valueOf(d));
				}
			}
			nbRecordsProcessed++;
			// nbRecords is at least 1 here, because the loop body only runs for a non-empty list.
			float progressRatio = (float) nbRecordsProcessed / nbRecords;
			progressSoFar = 100.0F * progressRatio;
			if ((int) progressSoFar != progressSoFarInt) {
				progressSoFarInt = (int) progressSoFar;
				Rvlog.logger.debug("Progress ratio : " + progressSoFarInt + "%");
				if (task != null) {
					// The first step spreads record progress over 80% of the caller's range. With
					// a start of 20, a range of 50 and half the records done, this gives 20 + 0.5
					// × 40 = 40.
					task.setPercent((int) Math.min(progressAtStart + progressRatio * progressRange_step1, 100.0));
				}
			}
		}

		// Classify each voxel according to its distance to the point cloud
		RvMutable.Boolean bTaskCancelled = new RvMutable.Boolean(false);
		voxelGrid.forAllVoxels(voxel -> {
			if (bTaskCancelled.get())
				return;
			RvConfigurationManager mgr = (RvConfigurationManager) voxel.getUserData();
			if (voxel.getUserData() == null) {
				voxel.setUserData(new RvConfigurationManager());
			}
			mgr = (RvConfigurationManager) voxel.getUserData();
			double distance = mgr.containsConfigurationItem("distanceToPointCloud")
					? ((Double) mgr.getConfigurationItem("distanceToPointCloud")).doubleValue() : -1.0;
			// A voxel that no point reached within deviationLimit counts as outer limit, the same
			// as a distance at or past the limit.
			if (distance == -1.0) {
				nbVoxelsOuterLimit.increment();
				mgr.setConfigurationItem("status", "OuterLimit");
			} else if (distance < deviationTolerance) {
				nbVoxelsUnderTolerance.increment();
				mgr.setConfigurationItem("status", "UnderTolerance");
			} else if (distance < deviationLimit) {
				nbVoxelsDeviants.increment();
				mgr.setConfigurationItem("status", "Deviant");
			} else {
				nbVoxelsOuterLimit.increment();
				mgr.setConfigurationItem("status", "OuterLimit");
			}
			// forAllVoxels cannot be stopped from inside, so the flag makes the remaining voxels
			// return at once.
			if (RvProgressBar.isActionCancelled(task != null ? task.getProgressBar() : null)) {
				bTaskCancelled.set(true);
			}
		});
		if (bTaskCancelled.get())
			return;
		if (task != null) {
			task.setPercent((int) Math.min(progressAtStart + progressRange_step1 + 0.5 * progressRange_step2, 100.0));
		}

		// The counts are written without events. The final voxel-grid id write below fires the
		// single event once the result item exists.
		addMetadata("deviation_analysis_nbVoxelsUnderTolerance", String.valueOf(nbVoxelsUnderTolerance.get()), false);
		addMetadata("deviation_analysis_nbVoxelsOuterLimit", String.valueOf(nbVoxelsOuterLimit.get()), false);
		addMetadata("deviation_analysis_nbVoxelsDeviants", String.valueOf(nbVoxelsDeviants.get()), false);

		// Build the result mesh and place it under the deviation results group, mirroring this item's path
		RvPrimIndexedMesh prim = voxelGrid.getDeviationAnalysisMesh(null, deviationTolerance, deviationLimit);
		prim.metadataset.addMetadata("APP IS CUSTOM", "1");
		RvMeshItem theVoxelGridItem = new RvMeshItem(null, getRelatedProject());
		theVoxelGridItem.name(name() + "-deviations", false);
		theVoxelGridItem.setDateCreation(new Date());
		theVoxelGridItem.setDateModified(theVoxelGridItem.dateCreation(), false);
		theVoxelGridItem.setCreatorName(userName());
		theVoxelGridItem.compileWithThisPrimitive(prim, true);
		// This tags the mesh with "deviation_analysis" = "1" without firing an event.
		theVoxelGridItem.setIsDeviationAnalysisResult(false);

		RvDEItemGroup voxelResultsRootGroup = getRelatedDE()
				.getGroup_createIfNeeded("DEVIATION_RESULTS", 0, getRelatedDE().getDefaultGroup().id(), null);
		RvGroupStructureNode voxelResultsRootGsNode = voxelResultsRootGroup.getGroupStructureNode();
		RvGroupStructureNode rootGsNode = getRelatedDE().getDefaultGroup().getGroupStructureNode();
		RvGroupStructureNode myGsNode = getGroup().getGroupStructureNode();
		// This item's group path relative to the default group is recreated under
		// DEVIATION_RESULTS, so results mirror the item hierarchy.
		String path = myGsNode.pathRelativeTo(rootGsNode);
		RvGroupStructureNode voxelResultsGsNode = getRelatedDE().ensurePathExists(voxelResultsRootGsNode, path);
		theVoxelGridItem.introduceToDE(voxelResultsGsNode.getItemGroup(), null, isDrawnOn3DView(),
				isDrawnOnPovView(), isDrawnOnTopView(), true);
		addMetadata("deviation_analysis_voxelGrid", String.valueOf(theVoxelGridItem.id()), bFireEvent);
		// The voxels still hold this run's distances and statuses in their user data.
		m_voxelGrid = null;
		if (task != null) {
			task.setPercent((int) Math.min(progressAtStart + progressRange, 100.0));
		}
	}
	
	public RvDEItem getDeviationVoxelGrid() {
		if (!hasDeviationAnalysis())
			return null;
		String idStr = getStringMetadata("deviation_analysis_voxelGrid");
		if (RvUtil.isNullOrEmpty(idStr))
			return null;
		RvGroupStructure groupStructure = getRelatedGroupStructure();
		if (groupStructure == null)
			return null;
		// parseInt throws NumberFormatException if the stored id is not an integer.
		return groupStructure.getItem(Integer.parseInt(idStr));
	}
	
	public void setIsDeviationAnalysisResult(boolean bFireEvent) {
		addMetadata("deviation_analysis", "1", bFireEvent);
	}
	
	public boolean isDeviationAnalysisResult() {
		String str = getStringMetadata("deviation_analysis");
		return str != null && "1".equals(str);
	}
	
	public void removeDeviationAnalysisStatus(boolean bFireEvent) {
		if (!hasDeviationAnalysis())
			return;
		m_voxelGrid = null;
		removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false);
		removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false);
		removeMetadata("deviation_analysis_nbVoxelsDeviants", false);
		removeMetadata("deviation_analysis_voxelGrid", bFireEvent);
	}
	
	// 0: no analysis, 1: all outside the point cloud, 2: too many deviants, 3: too many outer limits, 4: ok
	public int deviationAnalysisStatus() {
		if (!hasDeviationAnalysis())
			return 0;
		if (isDeviationAnalysedAllOutsidePointCloud())
			return 1;
		double ratioOuterLimit = getDeviationAnalysisRatioOuterLimit();
		double ratioDeviant = getDeviationAnalysisRatioDeviants();
		if (ratioDeviant > RvDeviationAnalysisConfig.ratioDeviant)
			return 2;
		if (ratioOuterLimit > RvDeviationAnalysisConfig.ratioOuterLimit)
			return 3;
		return 4;
	}
	
	public boolean hasDeviationAnalysis() {
		// The no-points flag alone counts as an analysis. Otherwise all three counts must be
		// stored.
		if (isDeviationAnalysedAllOutsidePointCloud())
			return true;
		if (getDeviationAnalysisNbVoxelsUnderTolerance() == -1)
			return false;
		if (getDeviationAnalysisNbVoxelsOuterLimit() == -1)
			return false;
		if (getDeviationAnalysisNbVoxelsDeviants() == -1)
			return false;
		return true;
	}
	
	public boolean isDeviationAnalysedAllOutsidePointCloud() {
		String res = getStringMetadata("deviation_analysis_nopoints");
		return !RvUtil.isNullOrEmpty(res) && res.equals("1");
	}
	
	public int getDeviationAnalysisNbVoxelsUnderTolerance() {
		if (isDeviationAnalysedAllOutsidePointCloud())
			return 0;
		String res = getStringMetadata("deviation_analysis_nbVoxelsUnderTolerance");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	
	public int getDeviationAnalysisNbVoxelsOuterLimit() {
		// In the no-points case the counts are 0 / 1 / 0, which gives an outer-limit ratio of 1.0
		// and ratios of 0 for the other two.
		if (isDeviationAnalysedAllOutsidePointCloud())
			return 1;
		String res = getStringMetadata("deviation_analysis_nbVoxelsOuterLimit");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	
	public int getDeviationAnalysisNbVoxelsDeviants() {
		if (isDeviationAnalysedAllOutsidePointCloud())
			return 0;
		String res = getStringMetadata("deviation_analysis_nbVoxelsDeviants");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	
	public double getDeviationAnalysisRatioUnderTolerance() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if (underTolerance != -1 && outerLimit != -1 && deviants != -1)
			return (double) underTolerance / (underTolerance + outerLimit + deviants);
		return 0.0;
	}
	
	public double getDeviationAnalysisRatioOuterLimit() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if (underTolerance != -1 && outerLimit != -1 && deviants != -1)
			return (double) outerLimit / (underTolerance + outerLimit + deviants);
		return 0.0;
	}
	
	public double getDeviationAnalysisRatioDeviants() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if (underTolerance != -1 && outerLimit != -1 && deviants != -1)
			return (double) deviants / (underTolerance + outerLimit + deviants);
		return 0.0;
	}
	
	/**
	 * The geometry is held weakly so it can be collected. It is rebuilt when marked dirty, never
	 * built, or collected.
	 */
	public Object getGeometryInstance() {
		synchronized (this) {
			if (this.isGeometryDirty
					|| this.currentValidGeomInstance == null
					|| this.currentValidGeomInstance.get() == null
					) {
				Object geom = createGeometryInstance();
				// A null result keeps the previous reference but still clears the dirty flag.
				if (geom != null) {
					this.currentValidGeomInstance = new WeakReference<Object>(geom);
				}
				this.isGeometryDirty = false;
			}
		}
		return currentValidGeomInstance == null ? null : currentValidGeomInstance.get();
	}
	/**
	 * The default provides no geometry, so getGeometryInstance returns null unless a subclass
	 * overrides this.
	 */
	public Object createGeometryInstance() {
		return null;
	}
	
	/**
	 * The next getGeometryInstance call rebuilds the geometry.
	 */
	public void clearGeometryInstance() {
		this.currentValidGeomInstance = null;
		this.isGeometryDirty = true;
	}
	
	public String getMyAppearanceKey() {
		return "SURFACE_CULL_BACK";
	}
	
	protected @Nullable Color m_overrideColor = null;
	public Color getOverrideColor() {
		return m_overrideColor;
	}
	
	
	private boolean m_bDistanceAutoCheck = false;
	public void setDistanceAutoCheck_DUM(boolean val) {
		m_bDistanceAutoCheck = val;
	}
	/**
	 * Selection depends only on isMouseReact; the canvas argument is not used.
	 */
	public boolean canBeSelected(RvCanvas3D canvas) {
		return isMouseReact();
	}
	public boolean isDistanceAutoCheck() {
		return m_bDistanceAutoCheck;
	}
	
	/**
	 * Any provider that is not an RvDEItem gets DISABLED.
	 */
	protected static IProperty.EditableState isPivotEditable(IRvPropertyProvider p, int i) {
		if (p instanceof RvDEItem) {
			return ((RvDEItem)p).isPivotEditable(i);
		}
		return IProperty.EditableState.DISABLED;
	}
	public IProperty.EditableState isPivotEditable(int i) {
		RvPivot pivot = getPivot(i);
		// An item without pivot i leaves the pivot freely editable.
		if (pivot == null)
			return IProperty.EditableState.ENABLED;

		switch ($SWITCH_TABLE$app$deitem$RvPivot$TypePivot()[pivot.getType().ordinal()]) {
		case 1:
		case 2:
		case 3:
			return IProperty.EditableState.READ_ONLY;
		case 4:
			return IProperty.EditableState.ENABLED;
		default:
			return IProperty.EditableState.DISABLED;
		}
	}
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		ItemProperty propItem = prop.as(ItemProperty.class);
		// Properties that are not item properties fall back to the inherited rules.
		if (propItem == null)
			return super.isPropertyEditable(prop, context);

		switch ($SWITCH_TABLE$app$deitem$RvDEItem$ItemProperty()[propItem.ordinal()]) {
		case 1: {
			boolean canEnable = isExportable();
			return canEnable ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
		}
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
			return IProperty.EditableState.READ_ONLY;
		default:
			return getEditable();
		}
	}
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Item properties follow the inherited ones in the stream.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(ItemProperty.values()));
	}
	
	
	@Override
	public List<Points.Point3d> getUtilSurface(Points.Point3d eye) {
		if (eye == null)
			return null;

		// Without a valid local box there is nothing to project, so this returns null.
		if (!RvBoundingBox.isValid(m_innerBB))
			return null;

		List<Points.Point3d> tousLesPoints = new ArrayList<>();

		Points.Point3f P = new Points.Point3f();
		Matrices.Mat4f myMtx = getTransformationMatrix();

		// The 8 local box corners are moved through the item's matrix before the hull is taken as
		// seen from eye.
		for (int i = 0; i < 8; i++) {
			Points.Point3d corner = m_innerBB.corner(i, false);
			P.set(corner);
			myMtx.transform(P);
			tousLesPoints.add(new Points.Point3d(P));
		}
		return RvAlgoConvexHull.getDirectionalConvexHull(tousLesPoints, eye);
	}
	
	
	@Override
	public RvBoundingBox getLocalBoundingBox() {
		// The box is computed lazily. A copy is returned so callers cannot alter the cached box.
		if (m_innerBB == null) {
			calculateInnerFields();
		}
		
		return m_innerBB != null ? new RvBoundingBox(m_innerBB) : null;
	}
	@Override
	public RvBoundingBox getBoundingBox() {
		if (m_BB == null) {
			calculateInnerFields();
		}
		
		return m_BB != null ? new RvBoundingBox(m_BB) : null;
	}
	@Override
	public RvBoundingBox getBoundingInfluence() {
		return getBoundingBox();
	}
	public Points.Point4d getBoundingSphere() {
		// Unlike getBoundingBox, this does not compute the box, so it returns null until the box
		// exists.
		if (m_BB == null)
			return null;
		Points.Point3d C = m_BB.center();
		return new Points.Point4d(C.x, C.y, C.z, m_BB.getBoundingRadius());
	}
	
	@Override
	public Transform3D getBoxLocalToDataSystem() {
		Points.Point3f ptCenterF = getCenter();
		Points.Point3d ptCenter;
		// The world box center takes priority over getCenter, with the origin as the last
		// fallback.
		if (m_BB != null)
			ptCenter = m_BB.center();
		else
			ptCenter = (ptCenterF == null) ? new Points.Point3d() : new Points.Point3d(ptCenterF);
		
		return getBoxLocalToDataSystem(ptCenter);
	}
	
	public boolean isValid() { return true; }

}
