package app.deitem;
import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.appstate.RvAppState.OperationType;
import app.de.RvDE;
import app.de.RvDEElement;
import app.deitem.RvDEItemEvent.Type;
import app.group.RvGroupStructure;

import decision.IRvFilterable;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.util.Pair;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvMeshItem;

import octree.IRvOctreeComponent;
import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Matrices.Matd;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvBoundingBox;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvOverlayCommentHandler;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPickRayParam;
import view.pov.IRvMenuProvider;

import lorranix.RegionContainer;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider,
        IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {
	@NotNull
	private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();
	
	private boolean m_isDirty_itemGroup = false;
	protected RvOverlayCommentHandler m_commentHandler = null;
	/**
	 * Each instance takes a fresh value from allCreated at construction. equals relies on it.
	 */
	private final long m_intrinsicId = allCreated.incrementAndGet();

	private long m_itemGroupId = 0L;

	private RvDEItemGroup m_itemGroup = null;

	@NotNull
	private Mat4f m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();

	/**
	 * The overlay handler is created once, on first need, and kept afterwards. This method always
	 * returns true.
	 */
	public boolean setDisplayOverlayComments(boolean val, boolean bRecalculateShape, boolean bFireEvent) {
		m_statusFlag.setDisplayOverlayComments(val);
		if (isCommentOverlayShown() && m_commentHandler == null) {
			m_commentHandler = new RvOverlayCommentHandler(this);
		}
		if (bRecalculateShape)
			fireEvent(Type.RECALCULATE_OVERLAY_SHAPE, false);
		if (bFireEvent)
			fireEvent(Type.DISPLAY_OVERLAY_COMMENTS_MODIFIED, false);
		return true;
	}

	public void setDisplayOverlayName(boolean val, boolean bRecalculateShape, boolean bFireEvent) {
		m_statusFlag.setDisplayOverlayName(val);

		if (isNameOverlayShown() && m_commentHandler == null) {
			m_commentHandler = new RvOverlayCommentHandler(this);
		}

		if (bRecalculateShape)
			fireEvent(Type.RECALCULATE_OVERLAY_SHAPE, false);
		if (bFireEvent)
			fireEvent(Type.DISPLAY_OVERLAY_NAME_MODIFIED, false);
	}

	public void setGeometryConstrained(boolean val) {
		m_statusFlag.setGeometryConstrained(val);
	}

	protected void setPointLike(boolean val) {
		m_statusFlag.setPointLike(val);
	}

	public void setAllowsCommentsEditing(boolean val) {
		m_statusFlag.setAllowsCommentsEditing(val);
	}

	public void setAllowsCommentHandlerTargetModify(boolean val) {
		m_statusFlag.setAllowsCommentHandlerTargetModify(val);
	}

	public void setAlwaysOverlayDrawComments(boolean val) {
		m_statusFlag.setAlwaysOverlayDrawComments(val);
	}

	public void setAlwaysOverlayDrawName(boolean val) {
		m_statusFlag.setAlwaysOverlayDrawName(val);
	}

	public void setAllowsEditingInTopView(boolean val) {
		m_statusFlag.setAllowsEditingInTopView(val);
	}

	public void setAllowsEditingInPovView(boolean val) {
		m_statusFlag.setAllowsEditingInPovView(val);
	}

	public void setAllowsEditingIn3DView(boolean val) {
		m_statusFlag.setAllowsEditingIn3DView(val);
	}

	public void setDrawnByDefault_DUM(boolean val) {
		m_statusFlag.setDrawnByDefault(val);
	}

	/**
	 * Returns false when the flag already has this value, so callers can skip events. _DUM setters
	 * never fire events.
	 */
	public boolean setDrawnOnPovView_DUM(boolean val) {
		if (isDrawnOnPovView() == val) {
			return false;
		}
		m_statusFlag.setDrawnOnPovView(val);

		return true;
	}

	@Override
	public void setDrawnOnPovView(boolean val, boolean bFireEvent) {
		if (setDrawnOnPovView_DUM(val) == false)
			return;

		if (bFireEvent)
			fireEvent(Type.DRAWN_ON_POV_MODIFIED, false);
	}

	public void setDrawnOnPOV(RvConfigurationManager mgr) {
		// "VALUE" and "FIRE EVENT" must hold Booleans. A missing entry fails on unboxing, and any
		// other type fails the cast.
		boolean val = (Boolean)mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (Boolean)mgr.getConfigurationItem("FIRE EVENT");
		setDrawnOnPovView(val, bFireEvent);
	}

	public void setUnreferencedInModelOctree_DUM() {
		m_statusFlag.setUnreferencedInModelOctree(true);
	}

	public void setReferencedInModelOctree_DUM() {
		m_statusFlag.setUnreferencedInModelOctree(false);
	}

	public void setPickable_DUM(boolean val) {
		m_statusFlag.setPickable(val);
	}

	@Override
	public void setDrawnOnTopView(boolean val, boolean bFireEvent) {
		if (setDrawnOnTopView_DUM(val) == false)
			return;

		if (bFireEvent)
			fireEvent(Type.DRAWN_ON_TOP_VIEW_MODIFIED, false);
	}

	public boolean setDrawnOnTopView_DUM(boolean val) {
		if (isDrawnOnTopView() == val) {
			return false;
		}
		m_statusFlag.setDrawnOnTopView(val);
		return true;
	}

	public void setDrawnOnTopView(RvConfigurationManager mgr) {
		boolean val = (Boolean)mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (Boolean)mgr.getConfigurationItem("FIRE EVENT");
		setDrawnOnTopView(val, bFireEvent);
	}

	public boolean setDrawnOn3DView_DUM(boolean val) {
		if (isDrawnOn3DView() == val) {
			return false;
		}
		m_statusFlag.setDrawnOn3DView(val);
		return true;
	}

	public boolean setMouseReact_DUM(boolean val) {
        if (isMouseReact() == val) {
            return false;
        }
        
        m_statusFlag.setMouseReact(val);
        return true;
    }

	public boolean isMouseReact() {
        return m_statusFlag.isMouseReact();
    }
	
	public boolean setDisplayTransp_DUM(boolean val) {
        if (isDisplayTransp() == val) {
            return false;
        }
        
        m_statusFlag.setDisplayTransp(val);
        return true;
	}
	
	public boolean isDisplayTransp() {
        return m_statusFlag.isDisplayTransp();
    }

	/**
	 * Events and the 3D view update happen only when the flag actually changed and bFireEvent is
	 * true.
	 */
	@Override
	public void setDrawnOn3DView(boolean val, boolean bFireEvent) {
		if (setDrawnOn3DView_DUM(val) == false)
			return;
		if (!bFireEvent) {
			return;
		}

		fireEvent(Type.DRAWN_ON_3D_MODIFIED, false);
		
		RvAppState appState = appState();
		if (appState != null) {
			appState.performAfterAction(OperationType.UPDATE_3DVIEW, null);
		}
	}

	public void setDrawnOn3DView(RvConfigurationManager mgr) {
		boolean val = (Boolean)mgr.getConfigurationItem("VALUE");
		boolean bFireEvent = (Boolean)mgr.getConfigurationItem("FIRE EVENT");
		setDrawnOn3DView(val, bFireEvent);
	}

	public void setPickingContributor(boolean val, boolean bFireEvent) {
		m_statusFlag.setPickingContributor(val);

		if (bFireEvent)
			fireEvent(Type.PICKING_CONTRIBUTOR_MODIFIED, false);
	}

	public void onSelected() {
		// Items with group id -1 skip selection handling.
		if (m_itemGroupId == -1L) {
			return;
		}

		resumeGhostMode();
	}

	public void onUnselected() {
		if (m_itemGroupId == -1L) {
			return;
		}
		// The selected vertex and selected elements are cleared before ghost mode resumes.
		setSelectedVertexIndex(-1, false);
		m_selectedElements.reset();

		resumeGhostMode();
	}

	/**
	 * No-op when the id is unchanged. Order: detach from the old group, attach to the new one,
	 * refresh the DE's inner fields, then notify. The event carries the previous id. Without a
	 * project or group structure, the id changes but m_itemGroup becomes null.
	 */
	public void setItemGroupId_insideCurrentProject(long id, boolean bFireEvent) {
		long previousItemGroupId = m_itemGroupId;
		if (id == previousItemGroupId)
			return;

		m_itemGroupId = id;
		m_isDirty_itemGroup = true;

		RvDE thisDE = m_project != null ? m_project.getDE() : null;
		RvGroupStructure groupStructure = (m_project != null) ? (m_project.getGroupStructure()) : (null);
		RvDEItemGroup previousAttachmentGroup = (groupStructure != null) ? (groupStructure
				.getItemGroupById(previousItemGroupId)) : (null);
		if (previousAttachmentGroup != null) {

			// The old group's modification date moves only if this item was actually removed from
			// it.
			if (previousAttachmentGroup.removeItem_DUM(this)) {
				previousAttachmentGroup.setDateModified(new Date(), bFireEvent);
			}
		}

		RvDEItemGroup newAttachmentGroup = (groupStructure != null) ? (groupStructure
				.getItemGroupById(m_itemGroupId)) : (null);
		m_itemGroup = newAttachmentGroup;
		m_isDirty_itemGroup = false;

		if (newAttachmentGroup != null) {
			newAttachmentGroup.addItem_DUM(this);
			makeShapeObsolete();
		}

		if (thisDE != null) {
			thisDE.recalculateInnerFields();
		}

		if (bFireEvent) {
			RvAppState appState = appState();
			if (appState != null) {
				if (previousAttachmentGroup != null) {
					appState.setShareStatus(previousAttachmentGroup, "NEEDUPDATE");
				}
				if (newAttachmentGroup != null) {
					appState.setShareStatus(newAttachmentGroup, "NEEDUPDATE");
				}
			}

			fireEvent(Type.ITEM_GROUP_MODIFIED, false, previousItemGroupId);
		}
	}




	/**
	 * Group bounding box and share state are marked dirty before the superclass handling runs.
	 */
	@Override
    public void acknowledgeStructureModificationDone() {
        if (m_itemGroup != null) {
            m_itemGroup.setDirtyBoundingBox(true, false);
            m_itemGroup.setDirtyShare();
        }
        
        super.acknowledgeStructureModificationDone();
    }
	
	

	/**
	 * Writes a 3-int header (class id, flag, inner length in 32-bit words), then the inner data.
	 * Returns the inner word count without the header. With lenInner32 = 5, 20 inner bytes follow
	 * 12 header bytes.
	 */
	public int serializeToOCL(ByteBuffer buff) {
		int lenInner32 = getSizeInnerOCL();

		// 2 when canConstruct() is true, otherwise 1.
		int iFlag = canConstruct() ? 2 : 1;
		
		buff.putInt(classId()).putInt(iFlag).putInt(lenInner32);
		int posStart = buff.position();

		serializeInnerOCL(buff);

		// A length mismatch is only logged. The buffer is left as written, and the declared length
		// is still returned.
		if (buff.position() - posStart != lenInner32 * Float.BYTES) {
			Rvlog.logger.error("serializeToOCL inner byte length mismatch " + (buff.position() - posStart) + ", "
					+ (lenInner32 * Float.BYTES));
		}

		return lenInner32;
	}

	/**
	 * Returns null for an invalid box. Otherwise it returns {centring matrix, local-to-world, its
	 * inverse}. The inner system has its origin at the box centre: with centre (2,0,0), inner
	 * (0,0,0) maps to wherever the standard matrix sends (2,0,0).
	 */
	protected static Mat4f[] calculateItemInnerSystemToWorldMatrices(Mat4f standardTransformationMatrix,
			RvBoundingBox innerBB) {
		if (RvBoundingBox.isValid(innerBB) == false)
			return null;
	
		Point3d objectLocalCenter = innerBB.center();
	
		Mat4f centricAdaptor = new Mat4f();
			centricAdaptor.setIdentity();
			centricAdaptor.m03 = -(float)objectLocalCenter.x;
			centricAdaptor.m13 = -(float)objectLocalCenter.y;
			centricAdaptor.m23 = -(float)objectLocalCenter.z;
	
		Mat4f centricAdaptorInvert = new Mat4f(centricAdaptor);
			centricAdaptorInvert.invert();
	
		Mat4f localToWorldTransformationMatrix = new Mat4f(standardTransformationMatrix);
			// Multiplying by the inverse of the centring matrix re-adds the centre before the
			// standard transform is applied.
			localToWorldTransformationMatrix.mul(centricAdaptorInvert);
	
		Mat4f calculatedLocalToWorldTransformationMatrixInverse = new Mat4f(localToWorldTransformationMatrix);
			calculatedLocalToWorldTransformationMatrixInverse.invert();
	
		Mat4f[] resultMatrices = {centricAdaptor,localToWorldTransformationMatrix, calculatedLocalToWorldTransformationMatrixInverse};
	
		return resultMatrices;
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
		RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
		subTree.setMe(obj);
		if (bCalculateSize)
			subTree.calculateSize();
		return subTree;
	}

	@Override
	public boolean allowsMove() {
		// Items belonging to an assembly cannot be moved on their own.
		if (allowsOperation((byte) 1) == false)
			return false;
		boolean belongsToAnAssembly = (getAssemblyRoot() != null);
		if (belongsToAnAssembly)
			return false;
		return true;
	}


	/**
	 * Equality is per instance: the same intrinsic id and equal related projects.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof RvDEItem == false)
			return false;
		RvDEItem otherItem = (RvDEItem)other;

		if (otherItem.m_intrinsicId != m_intrinsicId
				|| Objects.equals(otherItem.getRelatedProject(), getRelatedProject()) == false) {
			return false;
		}

		return true;
	}

	@Override
	public final int hashCode() {
		return Objects.hash(super.hashCode(), m_intrinsicId, getRelatedProject());
	}

	/**
	 * Only the translation column is written, narrowed to float.
	 */
	protected void setTranslation_DUM(double x, double y, double z) {
		m_transformationMatrix.m03 = (float)x;
		m_transformationMatrix.m13 = (float)y;
		m_transformationMatrix.m23 = (float)z;
	}

	/**
	 * The cached inverse is recomputed after each rotation change.
	 */
	protected void setRotation_DUM(Matd rot) {
		m_transformationMatrix.setRotation(rot);
		calcInverse();
	}

	protected void setRotation_DUM(Mat4d rot) {
		Matd rot3 = new Matd();
		// Only the upper 3x3 rotation/scale part of the 4x4 matrix is used.
		rot.getRotationScale(rot3);
		setRotation_DUM(rot3);
	}

	public boolean introduceToDE(RvDEItemGroup grpDest, String siteStructureNodePath) {
		return introduceToDE(grpDest, siteStructureNodePath, true, true, true, true);
	}

	/**
	 * Returns false and logs when grpDest is null. Otherwise it stamps creation data and sets view
	 * flags without events. It then adds the item to the DE, and only afterwards fires ITEM_ADDED
	 * and the application change.
	 */
	public boolean introduceToDE(@NotNull RvDEItemGroup grpDest, String siteStructureNodePath, boolean bDraw3D,
			boolean bDrawPOV, boolean bDrawMap, boolean bInformWorld) {
		if (grpDest == null) {
			Rvlog.logger.error("Cannot add " + this + " item to " + grpDest + " group!");
			return false;
		}

		doneCreating_DUM();

		RvAppState appState = RvAppState.getCurrent();

		setDateCreation(new Date());
		// Last-modified starts equal to the creation date.
		setDateLastModified_DUM(dateCreation());

		if (appState != null) {
			setCreatorName(appState.userName());
		}

		if (siteStructureNodePath != null) {
			setSiteStructureNodePath(siteStructureNodePath, true, false);
		}

		setDrawnOn3DView_DUM(bDraw3D);
		setDrawnOnPovView_DUM(bDrawPOV);
		setDrawnOnTopView_DUM(bDrawMap);

		grpDest.getRelatedDE().processAddItem(this, grpDest.getGroupStructureNode());

		if (bInformWorld) {
			grpDest.getGroupStructureNode().structure()
					.fireEvent(Type.ITEM_ADDED, grpDest.getGroupStructureNode(), false, this);

			if (appState != null) {
				appState.processChangeInApplication(OperationType.CREATE_ITEM, this);
			}
		}

		return true;
	}

	public static RvPointItem createPointFromItem(RvDEItem item) {
		RvPointItem itemPoint = new RvPointItem(RvAppState.getCurrent(), item.getRelatedProject());
		// The new point is named after the item plus " Center" and placed at the item's centre
		// value.
		itemPoint.name(item.getName() + " Center", false);
		itemPoint.setValue(ItemProperty.CENTER, item.getValue(ItemProperty.CENTER), true);
		return itemPoint;
	}
	
	public RvTranslation getSpecificDeleteMessage(){
		return null;
	}
	

	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir,
			double distanceMaxThreshold) {
		if (isValid() == false)
			return null;

		RvBoundingBox itemBB = getBoundingBox();
		if (RvBoundingBox.isValid(itemBB) == false)
			return null;

		// Cheap rejection: the nearest the item can be is the distance to its centre minus its
		// bounding radius. With a centre 50 away, radius 10 and threshold 30, 40 > 30 returns
		// null. An infinite threshold skips this test.
		if (distanceMaxThreshold != Double.POSITIVE_INFINITY
				&& RvUtilGeom.distance(eye, itemBB.center()) - itemBB.getBoundingRadius() > distanceMaxThreshold) {
			return null;
		}

		// Sphere tracing runs only when the ray hits the bounding box.
		IRvMutableSpatialIndexingRecord bbRayCastedElem = itemBB.getRayCastedSurfaceElement_raw(eye, dir);
		if (bbRayCastedElem == null) {
			return null;
		}

		return getRayCastedSurfaceElement_raw(eye, dir);
	}

	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
		return getRayCastedSurfaceElement_raw(this, eye, dir);
	}

	public static IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(RvDEItem item, Point3d eye,
			Vector3d dir) {
		if (item == null || item.isValid() == false) {
			return null;
		}

		final double minDistanceTolerance = 1e-2;
		final double DIST_MAX = 1e3;
		final int MAX_STEPS = 20;

		Point3d P0 = new Point3d(eye);
		Vector3d u = dir;

		boolean bDone = false;
		double distToOrigin = 0.0, d;
		double closestDistanceReached = Double.POSITIVE_INFINITY;

		Point3d C = P0;
		IRvMutableSpatialIndexingRecord hitPoint = null;
		// Sphere tracing: advance along the ray by the item's unsigned distance until close enough to the surface
		for (int iter = 0; bDone == false; ++iter) {
			d = Math.abs(item.distanceToSigned_raw(C.x, C.y, C.z));
			if (d < closestDistanceReached) {
				closestDistanceReached = d;
			}
			distToOrigin += d;
			C = RvUtilGeom.additionne(P0, u, distToOrigin);

			// The hit is recorded at C, which was already moved by d. The reported point can
			// therefore lie up to 0.01 past the point that was sampled.
			if (d < minDistanceTolerance) {
				bDone = true;
				IRvMutableSpatialIndexingRecord rec = new IRvMutableSpatialIndexingRecord.Default();
				// Items without a basis colour get colour 0.
				rec.set((float)C.x, (float)C.y, (float)C.z,
						item.getBasisColor() != null ? item.getBasisColor().getRGB() : 0);

				hitPoint = rec;
			}

			if (iter >= MAX_STEPS) {
				break;
			}

			if (distToOrigin > DIST_MAX) {
				break;
			}
		}

		return hitPoint;
	}

	public Vector3f getMainAxis(boolean bCommon) {
		return null;
	}
	
	public RvMeanSquareFitParameters getMeanSquareFitParameters() {
		// Returns null when the metadata entry is absent.
		String description = (String)getMetadata("meanSquareFitParameters");
		if (description == null)
			return null;
		return RvAlgoSettings.createMeanSquareFitParameters(description);
	}

	public RvMeanSquareFitParameters computeFitResults(List<RvSpatialIndexingHelper> spatialIndexingHelpers,
			List<RegionContainer> outsideTheseVolumes, boolean bFilteredWithMask, int mask,
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes,
			int searchPointsNbAncestorsFromLeaf) {
		return null;
	}

	public RvMeshItem createMeshVersion() {
		// Items without a mesh produce no mesh version.
		RvPrimIndexedMesh mesh = getMesh();
		if (mesh == null)
			return null;
		RvMeshItem meshItem = new RvMeshItem(appState(), getRelatedProject());
		meshItem.compileWithThisPrimitive(mesh, true);
		return meshItem;
	}

	public Pair<Point3d, Vector3d> getEyeDirInInnerSystem(int mouseX, int mouseY, RvCanvas3D canvas ) {
		// A null canvas gives null.
		if (canvas == null) {
			return null;
		}
		Point2d mousePositionPivot = null;
		Point2d mousePosition = new Point2d(mouseX, mouseY);

		RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, mousePositionPivot, mousePosition,
				getRelatedProject());

		Point3d eyeInDataSystem = pickRayParamInDataSys.eye;
		Vector3d dirInDataSystem = pickRayParamInDataSys.clickedDirection;

		double ex, ey, ez, dx, dy, dz;
		ex = eyeInDataSystem.x;
		ey = eyeInDataSystem.y;
		ez = eyeInDataSystem.z;
		dx = dirInDataSystem.x;
		dy = dirInDataSystem.y;
		dz = dirInDataSystem.z;

		Mat4f mtxInv = getTransformationMatrixInverseByRef();
		// The eye is transformed as a point (w = 1), so the inverse translation applies.
		double x0 = RvMatrixTransformation.getTransformedX(ex, ey, ez, 1., mtxInv);
		double y0 = RvMatrixTransformation.getTransformedY(ex, ey, ez, 1., mtxInv);
		double z0 = RvMatrixTransformation.getTransformedZ(ex, ey, ez, 1., mtxInv);
		// The direction uses w = 0, so translation is ignored and only rotation/scale act on it.
		double ux = RvMatrixTransformation.getTransformedX(dx, dy, dz, 0., mtxInv);
		double uy = RvMatrixTransformation.getTransformedY(dx, dy, dz, 0., mtxInv);
		double uz = RvMatrixTransformation.getTransformedZ(dx, dy, dz, 0., mtxInv);

		return new Pair<>(new Point3d(x0, y0, z0), new Vector3d(ux, uy, uz));
	}
}
