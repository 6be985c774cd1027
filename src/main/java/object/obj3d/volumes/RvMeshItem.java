/*
 * Represents a 3D surface mesh item. It keeps its polygon geometry in an indexed-mesh primitive
 * and reloads that primitive on demand when no strong or weak reference to it is left. The
 * primitive can come from the transient data buffer, from a binary file named after the item id in
 * the project's DE directory, or from the item's stored text data. Counts, inner bounding box and
 * appearance are taken from a primitive through compileWithThisPrimitive, and then
 * calculateInnerFields derives the world box, manipulator size and local-to-world matrices from
 * the transformation matrix. The same geometry feeds the text and binary formats, RVM export, a
 * GPU triangle buffer and a deviation analysis against the main campaign point cloud.
 */
package object.obj3d.volumes;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import demolition.ClippingContainer;

import deviation.RvDeviationMap;

import io.CountingDataInputStream;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import object.obj3d.points.RvPointItem;

import octree.RvMeshOctree;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;

import settings.RvAlgoSettings;
import settings.RvGraphicalSettings;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvMutable;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvMessageManager;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;

import lorranix.RegionContainer;

/**
 * Item of type "3D surface mesh".
 */
public class RvMeshItem extends RvDEItem {
	/**
	 * Appearance keys chosen by getMyAppearanceKey from m_faceCulled: back-face culling when
	 * culled, no culling otherwise.
	 */
	public static final String appSurfaceKeyCullBack = "SURFACE_CULL_BACK_MESH";
    public static final String appSurfaceKeyCullNone = "SURFACE_CULL_NONE_MESH";

	/**
	 * Vertex count from which a mesh counts as huge: distanceToSigned_raw then uses the inner box
	 * instead of the face octree, and setTransientBufferStartIndex drops the pinned primitive. It
	 * is read at call time, so changing it affects later calls only.
	 */
	public static int NBPOINTS_HUGE_MESH_THRESHOLD = 10_000;

	/**class Id*/
	public static final int classId = 3416;
	
	
	
	private static final int NB_LOCAL_FIELDS = 1;	
	/**
	 * Mesh-specific properties answered by getValue from the cached counts; setValueDirect refuses
	 * both, since they are derived from the geometry.
	 */
	public enum MeshProperty implements IProperty {
		NUM_VERTICES(TypeField.INTEGER),
		NUM_TRIANGLES(TypeField.INTEGER);

		private TypeField m_typeField;
		private MeshProperty(TypeField typeField) {
			m_typeField = typeField ;
		}
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}
		
	/** Number of points of the mesh */
	private int m_nbPoints = 0 ;
	/** Number of triangles of the mesh */
	private int m_nbTriangles = 0 ;

	
	/** Matrix describing the local coordinates system origin in the world coordinates system*/
	private Matrices.Mat4f m_localToWorldTransformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();
	/**
	 * Inverse of m_localToWorldTransformationMatrix, kept in step by calculateInnerFields and
	 * setLocalToWorldTransformMatrix_DUM.
	 */
	private Matrices.Mat4f m_calculatedLocalToWorldTransformationMatrixInverse = RvMatrixTransformation.createIdentityMatrix_4f();
	/**
	 * Right-hand factor in setLocalToWorldTransformMatrix_DUM: the full transformation is
	 * local-to-world times this matrix.
	 */
	private Matrices.Mat4f m_centricAdaptor = RvMatrixTransformation.createIdentityMatrix_4f();
	/** Collision matrix, applied to the vertices streamed to the GPU buffer */
	private Matrices.Mat4f m_collisionMtxInv = null;

	/**
	 * Set by calculateInnerFields to 1.1 times the scaled largest inner box side, and 0 when the
	 * world box is invalid.
	 */
	protected float m_manipulatorSize;
	/** The coordinate system of the item, can be user-edited*/
	protected RvCartesianSystem m_cartesian = null;

	/**
	 * Face octree built lazily by getFaceOctree and dropped by clearSupportFields and
	 * compileWithThisPrimitive so that it is rebuilt from the current primitive.
	 */
	protected RvMeshOctree m_faceOctree;

	/**
	 * Strong reference set only by getGPUPartition; it wins over the weak reference in
	 * getPrimitiveReloadIfNeeded and is what the OpenCL size and serialization methods read.
	 */
	protected RvPrimIndexedMesh m_persistantPrimitive = null;
	/**
	 * Weak cache of the last loaded primitive; once the garbage collector clears it,
	 * getPrimitiveReloadIfNeeded loads the geometry again from its source.
	 */
	protected WeakReference<RvPrimIndexedMesh> m_temporaryPrimitive = null;
	// whether textures are loaded along with the primitive
	protected boolean m_bAllowTexture = true;
	/**
	 * Written as "APP IS CUSTOM:: 1" in the deported description and passed to createGeometry,
	 * except in wireframe mode, where false is passed.
	 */
	protected boolean m_bAppearanceIsCustom = false;
	/**
	 * Copied from the compiled primitive and assigned back to every primitive returned by
	 * getPrimitiveReloadIfNeeded, so reloaded geometry keeps the same descriptors.
	 */
	protected Map<String, RvAppearanceDescriptor> m_appearanceInfo;
	/** Hook to transient data buffer*/
	private long m_transiantBufferGeomStartIndex = -1;
	/**
	 * Only the false state is persisted, as "CULLFACE::0" in the description and "CULL::0" in the
	 * additional info.
	 */
	protected boolean m_faceCulled = true;

	/**
	 * @return For {@link RvCanvas3D}. The key which describes the appearance of the related item
	 */
	@Override
	public String getMyAppearanceKey() {
		return m_faceCulled ? appSurfaceKeyCullBack : appSurfaceKeyCullNone;
	}

	public Matrices.Mat4f getCalculatedLocalToWorldTransformationMatrixInverse() {
		return m_calculatedLocalToWorldTransformationMatrixInverse;
	}
	/**
	 * The collision matrix stays null until getGPUPartition has run, so call this only afterwards;
	 * SneakyThrows lets the checked clone exception through without a throws clause.
	 */
	@SneakyThrows
	public Matrices.Mat4f getClonedCollInvMatrix() {
		return (Matrices.Mat4f) m_collisionMtxInv.clone();
	}
	public void setAppearanceIsCustom(boolean val) {
		m_bAppearanceIsCustom = val;
	}
	/**
	 * Byte offset of the geometry inside a counting input stream, recorded by
	 * readBinarySpecificData just after the matrix and master id header.
	 */
	public void setTransientBufferGeomStartIndex(long ind) {
		m_transiantBufferGeomStartIndex = ind;
	}
	public long getTransientBufferGeomStartIndex() {
		return m_transiantBufferGeomStartIndex;
	}

	public void setFaceCulled(boolean val) {
		m_faceCulled = val;
	}
	/**
	 * The flag is item metadata; writeGeometryToFileBinary and every binary geometry read pass
	 * isDoublePrecision, so the writer and the reader must see the same value.
	 */
	public void setDoublePrecision_DUM() {
		addMetadata("DOUBLE_PRECISION", "1", false);
	}
	public boolean isDoublePrecision() {
		String doublePrecision = getStringMetadata("DOUBLE_PRECISION");
		if(doublePrecision != null && "1".equals(doublePrecision))
			return true;
		
		return false;
	}
	@Override
	public boolean canEditPivots() {
		return true;
	}
	
	/**
	 * Index 0 is the center of the local bounding box, index 1 its bottom center.
	 */
	@Override
	public int nbStructurePivots() {
		return 2;
	}

	@Override
	public RvPivot getStructurePivot(int i) {
		// Out-of-range indices return null rather than throwing.
		if(i < 0 || i >= nbStructurePivots())
			return null;
		
		switch(i) {
			case 0: return getPivotCenterBB();
			case 1: return getPivotBottomBB();
		}
		return null;
	}
	
	public RvPivot getPivotCenterBB() {
		Points.Point3d c = getLocalBoundingBox().center();
		return RvPivot.createCenterPivot(c);
	}
	public RvPivot getPivotBottomBB() {
		Points.Point3f c = getLocalBoundingBox().getBottomCenter(true);
		return RvPivot.createBottomPivot(c);
	}

	@Override
	public int selectedPivotIndex() {
		// When no pivot is selected, the bottom pivot (index 1) becomes the default and is stored,
		// so later calls return it directly.
		int ind = super.selectedPivotIndex();
		if(ind == -1) {
			ind = 1;
			setSelectedPivotIndex(ind);
		}
		return ind;
	}

	/**
	 * @return The (triangle) mesh primitive
	 */
	public RvPrimIndexedMesh getPrimitive() {
		RvPrimIndexedMesh prim;

		// The reload may build a new primitive; keeping it in the weak field lets the next call
		// reuse it while any caller still holds a strong reference.
		prim = getPrimitiveReloadIfNeeded();
		m_temporaryPrimitive = prim != null ? new WeakReference<>(prim) : null;

		return prim;
	}

	/**
	 * Return textures full paths
	 */
	public Set<Path> getTextureRootPaths() {
		// Returns null rather than an empty set when there is no appearance map; descriptors
		// without a texture root path are skipped, and the set merges duplicate paths.
		if(m_appearanceInfo == null)
			return null;

		Set<Path> textureFullPaths = new HashSet<>();
		for(Map.Entry<String, RvAppearanceDescriptor> entry : m_appearanceInfo.entrySet()) {
			RvAppearanceDescriptor appDesc = entry.getValue();
			Path textureSrcFullPath = appDesc != null ? appDesc.getTextureRootPath() : null;
			if(textureSrcFullPath != null) {
				textureFullPaths.add(textureSrcFullPath);
			}
		}

		return textureFullPaths;
	}	

    /**
     * The attached file path is the project DE directory plus the item id. Without deportation any
     * stale file is deleted; with it, the geometry is written, first switching to double precision
     * when the inner box range needs doubles.
     */
    private void performDeportDescriptionAction() {

        String filePrefix = String.valueOf(id());
        if(m_project == null) {
        	Rvlog.logger.error("Item " + getName() + " is attached to no project (not allowed)");
        	return;
        }        
		String fn = m_project.getDEDirectory()+ "/" +  filePrefix;
	
	    if(!deportDescriptionInAttachedFile) {
	        File f = new File(fn);
	        if(f.exists())
	        	f.delete();
	    }
	    else {
	    	boolean forceToDoublePrecision = m_innerBB.getRangeComplianceType() == RvBoundingBox.RangeComplianceType.RANGE_DOUBLE;
	        if(forceToDoublePrecision)
	        	setDoublePrecision_DUM();
	        writeGeometryToFileBinary(fn);
	    }
	}

	/**
	 * Finish the process of mesh creation
	 */
	@Override
	public void doneCreating_DUM() {
		// Order matters: the shape is marked obsolete before the derived fields are recomputed,
		// and only then is the item flagged as fully created.
		makeShapeObsolete();

		calculateInnerFields();
		setFullyCreated(true);
	}

	/** Constructor (data) */
	public RvMeshItem() {
		super();
	}
	
	public RvMeshItem(RvAppState appState, RvProject project) {
		super(appState, project);
		// A new item starts in group 0 of the current project.
		setItemGroupId_insideCurrentProject(0L, false);
	}
	
	@Override
	public boolean allowsVertexInsertionOrDeletion() {
		return false;
	}
	@Override
	public void calculateInnerFields() {
		// Without a transformation matrix, every derived field keeps its previous value.
		Matrices.Mat4f myMtx = getTransformationMatrix();
		if(myMtx == null) return;
		
		// bbox				
		m_BB = new RvBoundingBox();
		// The world box is the axis-aligned hull of the 8 transformed inner corners; for example,
		// a unit cube rotated 45 degrees about Z spans about 1.414 in X and in Y.
		if(m_innerBB != null && m_innerBB.isValid())
		{
			Points.Point3f P = new Points.Point3f();
			for(int i=0 ; i<8 ; i++)
			{
				P.set(m_innerBB.corner(i,false)) ;
				myMtx.transform(P);
				m_BB.add(P);
			}
		}
				
		m_BB.lengthMax();
		
		
		// inner system to world matrices
		Matrices.Mat4f[] matrices = calculateItemInnerSystemToWorldMatrices(myMtx, m_innerBB);
		// The returned array is read as [centric adaptor, local-to-world, its inverse]; on null
		// the previous matrices are kept.
		if(matrices != null) {
			m_centricAdaptor = matrices[0] ;
			m_localToWorldTransformationMatrix = matrices[1];
			m_calculatedLocalToWorldTransformationMatrixInverse = matrices[2];
		}


		m_manipulatorSize=0;
		m_cartesian=null;
		if(m_BB.isValid())
		{
			m_cartesian = new RvCartesianSystem(myMtx);
			m_cartesian.setOrigin(m_BB.center());
			// Example: an inner box of 2 x 1 x 0.5 with transformation scale 3 gives 1.1 * 3 * 2 =
			// 6.6.
			m_manipulatorSize = 1.1f * getTransformationScale() * (float)Math.max(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}
		
		updateModelOctreeLink();
	}
	
	
	public RvMeshOctree getFaceOctree() {
		// Built once from the current primitive and reused until clearSupportFields or a new
		// compile resets the field.
		if (m_faceOctree == null) {
			m_faceOctree = new RvMeshOctree(getPrimitive());
		}
		if(m_faceOctree ==null)
			Rvlog.logger.error("getFaceOctree : face octree is NULL and should not be");
		return m_faceOctree;
	}


	@Override
	public void clearSupportFields() {
		m_faceOctree = null;
	}
	
	@Override
	public Mat4f getDefaultPivot(Point3d relativePivot) {
		// Identity rotation with the relative pivot as translation.
		Matrices.Mat4f pivot = new Matrices.Mat4f();
		pivot.setIdentity();
		pivot.setTranslation(new Vector3f(relativePivot));
		return pivot;
	}
	
	
	@Override
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		// All parameters are ignored; the shared primitive itself receives a double-precision copy
		// of the item's transformation matrix and is returned.
		RvPrimIndexedMesh prim = getPrimitiveReloadIfNeeded();
		if(prim == null) return null;
		
		prim.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));	
		return prim;
	}

	@Override
	public boolean canProvideMesh() {
		return true;
	}
	


	public RvDEItem tryCreatePrimitiveItem() {
		// primitive in inner system
		RvPrimIndexedMesh prim = getMesh(false, false, 0, 0, 0, false, false);
		if(prim == null)
			return null;

		RvDEItem primItem = prim.tryCreatePrimitiveItem(getRelatedProject(), true);

		if(primItem == null)	return null;

		// The new item gets fresh creation and modification dates, and the mesh's name, creator
		// and site structure path.
		primItem.setDateCreation(new Date());
		primItem.setDateModified(primItem.dateCreation(), false);
		primItem.name(name(), false);
		primItem.setCreatorName(userName());
		primItem.setSiteStructureNodePath(m_siteStructureNodePath, true, false);
		return primItem;
	}

	public static RvPrimIndexedMesh createFusionMesh(final List<RvDEItem> items, boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, boolean withTransparency, boolean colored, boolean bOneSingleGroup)
	{
		// Null or empty input yields null, as does a list in which no item provides a mesh.
		if(items==null || items.size()==0)
			return null;

		RvPrimIndexedMesh theFusion = null;
		final RvMessageManager msgMgr = new RvMessageManager();
		for(RvDEItem item : items) {
			RvPrimIndexedMesh mesh = item.getMesh(bWithTexture, bUsingPanoForTextures, precisionTexture, maxTextureSizeAllowed, RvAlgoSettings.searchHalfThicknessDefault, withTransparency, colored);
			// Items without a mesh are skipped. A failing append is logged and that item is left
			// out, so one bad item does not abort the fusion.
			if(mesh == null) continue;
			try {
				if (theFusion == null) {
					theFusion = new RvPrimIndexedMesh(msgMgr);
				}
				theFusion.append(mesh, bOneSingleGroup);
			}
			catch(Exception e) {
				Rvlog.logger.error("createFusionMesh error : " + Rvlog.toString(e));
			}	
		}
		if (theFusion != null) {
			// Compiled once, after every mesh has been appended.
			theFusion.compile();
		}
		return theFusion;
	}

	@Override
	public Object createGeometryInstance() {

		final RvPrimIndexedMesh prim = getPrimitive();
		if(prim == null) return null;
		// In wireframe mode the custom-appearance flag is forced to false.
		return prim.createGeometry(getName()+" (RvMeshItem)", RvAppState.getCurrent().isWireframe()?false:m_bAppearanceIsCustom, RvAppState.getCurrent().isWireframe());
	}
	
	@Override
	public boolean isPickable() {
		if(!super.isPickable()) return false;
		// Items marked as deviation analysis results cannot be picked.
		if(isDeviationAnalysisResult()) return false;
		return true;
	}

	
	
	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		// This method and nbVertices expose no per-vertex access for meshes.
		return null;
	}



	
	@Override
	public int nbVertices() {
		return 0;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) 
	{
		String[] tmpSplit, tmpSplit2;
		// Declared counters never change below; the primitive parser reads its own tags from the
		// same lines.
		int vertexCtr = 0;
		int texCoordCtr = 0;
		int normalCtr = 0;
	
		Mat4f mtx = new Mat4f();
		mtx.setIdentity();

		// Every load starts from a clean state: inline storage, an empty inner box and no user
		// pivots, until the tags below say otherwise.
		deportDescriptionInAttachedFile = false;
		boolean foundNbTrianglesInfo = false;
		boolean foundNbPointsInfo = false;
		boolean foundInnerBBMinInfo = false;
		boolean foundInnerBBMaxInfo = false;
		m_innerBB = new RvBoundingBox();
		
		if (!RvUtil.isNullOrEmpty(m_localUserDefinedPivots)) {
			m_localUserDefinedPivots.clear();
		}
		
		String insideWhat = "";
		String dataStr;
		String srcFile = null;
		for(String line : lines) {
			// Each line has the form TAG::data, for example "TRIANGLES::12" sets m_nbTriangles to
			// 12; a line that splits into anything other than two parts gets empty data.
			tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			if(tmpSplit.length==2)
				dataStr = tmpSplit[1];
			else
				dataStr = "";
			switch (tag)
			{
			case "AXIS X":
			case "AXIS Y":
			case "AXIS Z":
				// Axis and translation lines each fill their part of the same matrix, so their
				// order among the lines does not matter.
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			case "TRANSLATION":
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			case "TRIANGLES":
				m_nbTriangles = Integer.parseInt(dataStr.trim());
				foundNbTrianglesInfo = true;
				break;
			case "POINTS":
				m_nbPoints = Integer.parseInt(dataStr.trim());
				foundNbPointsInfo = true;
				break;
			// Only the presence of the tag counts; its value is ignored.
			case "ATTACHEDFILE":
				deportDescriptionInAttachedFile = true;
				break;
			case "MASTER ID":
				tmpSplit2 = dataStr.trim().split(" ");
				int tmpInt = Integer.parseInt(dataStr);
				break;
			case "APP IS CUSTOM":
				m_bAppearanceIsCustom = "1".equals(dataStr.trim());
				break;
				
			case "PIVOT":
			{
				RvPivot pivot = RvPivot.fromString(dataStr.trim());
				addLocalUserDefinedPivot_DUM(pivot);
				insideWhat = "";
				break;
			}
				
			case "CULLFACE":
				// Only a zero value changes the state, turning culling off; any other number
				// leaves the current state.
				if(Integer.parseInt(dataStr.trim()) == 0)
					setFaceCulled(false);				
				break;

			case "INNERBBMIN" :
				// Min and max are both added to the fresh box, so the box covers them whatever
				// order they come in.
				m_innerBB.add(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr.trim()));				
				foundInnerBBMinInfo = true;
				break;
			case "INNERBBMAX" :
				m_innerBB.add(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr.trim()));				
				foundInnerBBMaxInfo = true;
				break;				
			}	
		}
		// The matrix must be set before doneCreating_DUM, which derives the world box and matrices
		// from it.
		setTransformationMatrix_DUM(mtx);

		IRvProject project;
		project = m_project != null ? m_project  :  RvProjectManager.getRelatedProject(siteStructure);
		RvPrimIndexedMesh prim = null;
		// All four tags together let a deported mesh skip reading its file now; the counts and box
		// already came from the tags, and geometry is loaded lazily later.
		boolean bFoundCompileInfo = foundNbTrianglesInfo && foundNbPointsInfo && foundInnerBBMinInfo && foundInnerBBMaxInfo;
			if(deportDescriptionInAttachedFile) {
				if(!bFoundCompileInfo) {
					// Fallback when a tag is missing: the file is read right away so that counts
					// and box can be computed from the geometry.
					String fn = project.getDEDirectory() + "/" + id() ;
					
					prim = RvPrimIndexedMesh.createPrimitiveFromFileBinary(fn, true, isDoublePrecision(), getName());
					compileWithThisPrimitive(prim, false);
				}
			}
			else {
				// For inline storage, the primitive is parsed from the same description lines.
				prim = RvPrimIndexedMesh.createPrimitiveFromString(lines, true, siteStructure != null ? siteStructure.getProject() : null);
				compileWithThisPrimitive(prim, false);
			}

	
	
		doneCreating_DUM();
		
		// Clears the weak cache when nothing was loaded, for example when a deported mesh with all
		// tags was not read.
		m_temporaryPrimitive = prim != null ? new WeakReference<>(prim) : null;
	}
	
	/**
	 * Sets the inner description with the primitive given as a parameter.
	 * @param bCompleteCreation When true finish the process of mesh creation
	 */
	public void compileWithThisPrimitive(RvPrimIndexedMesh prim, boolean bCompleteCreation) {

		// Every derived field is reset before the null check, so a null primitive leaves an empty
		// mesh with zero counts and an empty box.
		m_faceOctree = null;
		m_persistantPrimitive = null;
		m_temporaryPrimitive = null;
		m_nbTriangles = 0;
		m_innerBB = new RvBoundingBox();
		m_nbPoints = 0;
		m_appearanceInfo = null;
		if(prim == null) return;		
		// The metadata can only turn the custom flag on; a flag already set stays set.
		String appIsCustomStr = (String)prim.metadataset.getMetadata("APP IS CUSTOM");
		if(appIsCustomStr != null && "1".equals(appIsCustomStr))
			m_bAppearanceIsCustom = true;

		Point3[] geomCoords = prim.tabVerticesLocal;
		if (geomCoords == null) return;
		for (int k = 0; k < geomCoords.length; k++) {
			m_innerBB.add(geomCoords[k]);
		}
		m_nbPoints += geomCoords.length;
		
		for (RvIndexedGroup group : prim.indexedGroups) {
			for (RvIndexedFace face : group.faces) {
				// Each polygon counts as a fan of n-2 triangles: a triangle adds 1, a quad 2, a
				// pentagon 3.
				m_nbTriangles += face.vertexIndices.size()-2;
			}
		}

		if(prim.appearanceInfo != null) {
			// A new map holds the same descriptor objects, so later changes to the primitive's map
			// do not reach the item.
			m_appearanceInfo = new HashMap<String, RvAppearanceDescriptor>();
			m_appearanceInfo.putAll(prim.appearanceInfo);
		}
		


		m_temporaryPrimitive = prim != null ? new WeakReference<>(prim) : null;

		if(bCompleteCreation) {
			doneCreating_DUM();
		}
	}

	
	@Override
	public List<String> getMyInnerDescription() {
		return getMyInnerDescription(false, 0);
	}
	
	private List<String> getMyInnerDescription(boolean bCheckCapacity, int maxCapacityAllowed) {
		int nbCharacters = 0;
		// The description always begins with the matrix lines; the geometry follows inline, or is
		// replaced by summary tags when it lives in a file.
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrix());
		if(!deportDescriptionInAttachedFile) {
			RvPrimIndexedMesh prim = getPrimitive();

			// Each line costs its length plus one separator character, matching the "\n" join in
			// getMyDescription.
			final int lineSeparatorLength = "\n".length();
			for(String str : lines)
				nbCharacters += str.length() + lineSeparatorLength;
			if(prim != null)
				nbCharacters = prim.appendPrimitive(lines, nbCharacters, lineSeparatorLength, bCheckCapacity, maxCapacityAllowed);
			
			if(bCheckCapacity && nbCharacters == -1) {
				return null;
			}
		}
		else {
			// These tags are the ones instantiateInnerFieldsWithThisDescription needs to skip
			// reading the attached file on load.
			lines.add("ATTACHEDFILE:: 1");
			lines.add("TRIANGLES::"+m_nbTriangles);
			lines.add("POINTS::"+m_nbPoints);
			if(m_bAppearanceIsCustom)
				lines.add("APP IS CUSTOM:: 1");
			
			lines.add("INNERBBMIN:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_innerBB.min()));
			lines.add("INNERBBMAX:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_innerBB.max()));
		}

		// export user defined pivots
		if (!RvUtil.isNullOrEmpty(m_localUserDefinedPivots)) {
			for (RvPivot pivot : m_localUserDefinedPivots) {
				lines.add("PIVOT:: "+pivot.toStringSerialize()) ;				
			}
		}
		
		// Culled is the default, so only the non-default state is written.
		if(!m_faceCulled) {
			lines.add("CULLFACE::" + 0);
		}
		return lines;
	}

	
	
	
	private String getMyDescription(boolean bCheckCapacity, int maxCapacityAllowed) {

		// A null inner description signals an exceeded capacity and is passed on as null.
		List<String> lines = getMyInnerDescription(bCheckCapacity, maxCapacityAllowed);
		if(lines == null) return null;
		
		// add display info
		List<String> displayInfo = getMyDisplayDescription();
		if(!RvUtil.isNullOrEmpty(displayInfo)) {
			lines.addAll(displayInfo);
		}
		
		// return the '\n' separated string
		return String.join("\n", lines);
	}
	
	

	@Override
	public void prepareHeavySpecificDataModifiedEvent() {
		
		// Only inline, non-transient items are measured; once deported, an item stays deported
		// here.
		if(!deportDescriptionInAttachedFile() && !RvDE.isTransient(this)) {
			// A description that hits the capacity (null) or reaches 31672 characters switches the
			// item to attached-file storage.
			int maxAllowedStringSize = 31672;
			String description = getMyDescription(true, maxAllowedStringSize);
			// deport to attached file if description is too large
			if(description == null || description.length() >= maxAllowedStringSize) {
				setDeportDescriptionInAttachedFile_DUM(true);
			}			
		}
		
		
		// Runs in every case: it writes the file for a deported item or deletes any stale file for
		// an inline one.
		performDeportDescriptionAction();
	}
	@Override
	public void resumeGhostMode() {
		
	}
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return false;
	}

	@Override
	public void setInsertVertexMode(boolean val) {
		
	}

	
	
	
	
	/**
	 * The closest point lies on the inner bounding box, not on the mesh surface; the query is
	 * moved into the inner system, solved there in float precision and moved back.
	 */
	public Point3f getClosestPoint_raw(double x, double y, double z) {
		if(m_innerBB==null)
			return null;

		// assumes m_innerBB has the same coord syst than m_BB
		
		// Get the argument's inner representation
		Mat4f myMtxInverse = getTransformationMatrixInverse();
		Point3f Plocal = new Point3f((float)x, (float)y, (float)z);
		myMtxInverse.transform(Plocal);
	
		// Get the answer in inner coord syst
		Point3d closestPointLocal = m_innerBB.getClosestPoint_raw(Plocal.x, Plocal.y, Plocal.z, false);
		Point3f closestPoint = new Point3f(closestPointLocal.xf(), closestPointLocal.yf(), closestPointLocal.zf());
		
		// Get the answer in absolute coord
		Mat4f myMtx = getTransformationMatrix();
		myMtx.transform(closestPoint);
		
		return closestPoint;
	}	
	

	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		// An invalid or missing inner box makes the item infinitely far away.
		if(!RvBoundingBox.isValid(m_innerBB))
			return Double.POSITIVE_INFINITY;
	
		// assumes m_innerBB has the same coord syst than m_BB
		Mat4f myMtxInverse = getTransformationMatrixInverseByRef();	
		Point3f Plocal = new Point3f((float)x, (float)y, (float)z);
		myMtxInverse.transform(Plocal);
		
		
		double dInner = Double.POSITIVE_INFINITY;
		
		// Precise mode measures against the faces through the octree, but only for meshes below
		// the huge-mesh vertex count; otherwise the inner box is used. If precise mode finds no
		// octree, the result stays infinite.
		if(RvGraphicalSettings.SETTING_MESH_PRECISE_DISTANCE && nbPoints3DHR() < NBPOINTS_HUGE_MESH_THRESHOLD) {
			RvMeshOctree faceOctree = getFaceOctree();
			if(faceOctree != null) {
				dInner = faceOctree.distanceToSigned(Plocal.x, Plocal.y, Plocal.z);
			}
		}
		else {
			dInner = m_innerBB.distanceToSigned_raw(Plocal.x, Plocal.y, Plocal.z);
		}
		
		// Infinite values pass through unscaled; others are converted from inner units, for
		// example 0.5 with scale 2 gives 1.0.
		if (Math.abs(dInner) == Double.POSITIVE_INFINITY)
			return dInner;
		return getTransformationScale()*dInner;
	}	
	
	

	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
		if(!isValid()) return null;
		
		final RvMeshOctree faceOctree = getFaceOctree();
		if(faceOctree!=null && faceOctree.getRoot()!=null) {
			Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
			// The ray is moved into the inner system so that it can be tested against the octree
			// built from the local vertices.
			eye = RvMatrixTransformation.getTransformed(eye, myMtxInverse);
			dir = RvMatrixTransformation.getTransformed(dir, myMtxInverse);
			RvCartesianSystem cartesianInLocal = new RvCartesianSystem();
			cartesianInLocal.setOrigin(eye);
			Vector3d axisZ = new Vector3d(dir);
			axisZ.negate();
			// A virtual camera at the eye looks along the ray: its vertical axis is the reversed
			// direction.
			cartesianInLocal.setVerticalAxis(axisZ, false);			
			int canvasSize = 10;
			double pixelSize = 0.001;
			// A 10 x 10 pixel view with 0.001 pixel size, near distance 0.01 and unbounded far
			// distance, so picking covers only a tiny area around the ray.
			RvCanvas3DSupportFields supportFields = new RvCanvas3DSupportFields(null, 0.01, Double.POSITIVE_INFINITY, canvasSize, canvasSize, cartesianInLocal, pixelSize);
			final List<RvPickPointInfo> pis = faceOctree.getRoot().getPickResults(supportFields, null, 0, getTransformMatrix_4d(), true);			
			if(RvUtil.isNullOrEmpty(pis)) return null;
			
			// Only the first pick result is used; its record gets the item's basis color, or 0
			// when there is none.
			IRvMutableSpatialIndexingRecord rec = (IRvMutableSpatialIndexingRecord) pis.get(0).getRecord();
			if(rec == null) return null;
			rec.setColor(getBasisColor() != null ? getBasisColor().getRGB() : 0X00000000);
			return rec;
		}
		
		// An empty octree falls back to the generic ray cast of the base class.
		return super.getRayCastedSurfaceElement_raw(eye, dir);	
	}





	/**
	 * Called when item must react as overlay
	 * @return if overlay reacts
	 */
	@Override
	public boolean selectOverlay(int pixelPoxX, int pixelPosY, RvCanvas3D canvas) {
		return false;
	}  
	
	
	@Override
	public String type() {
		return "Mesh";
	}
	@Override
	public String contextDependentType() {
		return type();
	}


	@Override
	public int nbPoints3DHR() { 		return m_nbPoints;			}

	@Override
	public int nbTriangles3DHR() { 		return m_nbTriangles;		}
	
	@Override
	public int nbPoints3DInShape() {	return m_nbPoints;			}

	@Override
	public int nbTriangles3DInShape() { return m_nbTriangles;		}
	
	@Override
	public int classId() { return classId; }

	
	
	
	
	
	// --------------------- CSV export ---------------------

	@Override
	public Map<IProperty, String> getHeadersCSV() {
		Map<IProperty, String> vHeaders = super.getHeadersCSV();

		// Only the vertex count is added to the CSV headers and values; the triangle count is not
		// exported here.
		vHeaders.put(MeshProperty.NUM_VERTICES, RvTranslation.getString("Items.ttc.NbPoints"));
		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();

		RvUtilFormat.addStringMapExport(MeshProperty.NUM_VERTICES,  m_nbPoints, vValues);
		return vValues;
	}


	
	
	
	
	

	// --------------------- RVM export ---------------------
	@Override
	public int getPrimitiveTypeRVM() {
		return 11;
	}


	@Override
	public List<String> stringForExportRVM_Specific() 
	{
		RvPrimIndexedMesh prim = getPrimitiveReloadIfNeeded();
		
		// A missing primitive or one without groups yields null.
		int nbGroups = prim != null && prim.indexedGroups != null ? prim.indexedGroups.size() : 0;
		if (nbGroups == 0)
			return null;
		
		// Vertices are multiplied by 1000 times the transformation scale; for example x = 0.0123
		// with scale 1 is written as "12.30".
		float scaleRatio = 1000.0f * getTransformationScale();	// to have millimeters
		Point3[] verticesLocal = prim.tabVerticesLocal;
		Vector3f[] normalsLocal = prim.tabNormalsLocal;
		if(verticesLocal == null)
			return null;
		
		List<String> linesSpecific = new ArrayList<String>();
		// Layout: group count, then for each group its face count, then for each face its vertex
		// count followed by one coordinate line per vertex.
		linesSpecific.add("\t "+nbGroups);
		for (RvIndexedGroup g : prim.indexedGroups) 
		{
			if(g.faces == null)
				continue;
			
			linesSpecific.add("\t "+g.faces.size());
			for (RvIndexedFace face : g.faces) 
			{
				int nbPts = face.vertexIndices.size();
				linesSpecific.add( "\t "+nbPts);

				for (int k=0; k<nbPts; k++)
				{
					Point3 pt = verticesLocal[face.vertexIndices.get(k)];
				
					// Locale.US keeps the dot as decimal separator whatever the default locale is.
					linesSpecific.add("\t " + String.format(Locale.US, "%.2f", pt.xd()*scaleRatio) +
									"\t" + String.format(Locale.US, "%.2f", pt.yd()*scaleRatio) +
									"\t" + String.format(Locale.US, "%.2f", pt.zd()*scaleRatio));
									
					
					// A normal line with 7 decimals follows each vertex only when the primitive
					// has normals and the face has normal indices.
					if(normalsLocal != null && face.normalIndices != null) {
						Vector3f normal = normalsLocal != null ? normalsLocal[face.normalIndices.get(k)] : null;

						linesSpecific.add("\t " + String.format(Locale.US, "%.7f", normal.x) + 
								   "   " + String.format(Locale.US, "%.7f", normal.y) +
								   "\t" + String.format(Locale.US, "%.7f", normal.z));
					}
				}
			}
		}
	
		
		return linesSpecific;
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			// Layout mirrored by readBinarySpecificData and getPrimitiveFromBuffer: matrix, then a
			// master id of -1 unless the format is "light", then the geometry.
			RvMatrixTransformation.writeBinary(getTransformationMatrixByRef(), params.getDataOut(), params.getVersionId(), params.getFormat());
			
			if(!params.getFormat().equals("light"))
				params.getDataOut().writeInt(-1); // masterItemId placeholder
			
			// Any failure is logged and the rest of the item is not written; nothing is rethrown
			// to the caller.
			writeGeometryToFileBinary(params.getDataOut());
		}
		catch(Exception e) {
			Rvlog.logger.error(getName() + ": unable to write binary file " + params.getOutputDirectory() + " => " + e.getMessage());
		} 
	}



	/**
	 * Without a primitive the file is still created, and left empty.
	 */
	private void writeGeometryToFileBinary(String filename) {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		DataOutputStream dos = null;
		try {
			RvPrimIndexedMesh prim = getPrimitiveReloadIfNeeded();
			fos = new FileOutputStream(filename);
			bos = new BufferedOutputStream(fos);
			dos = new DataOutputStream(bos);	
			if(prim != null)
				prim.writeGeometryToFileBinary(dos, false, isDoublePrecision(), getName());
			// Closing explicitly lets flush errors reach the catch; the quiet closes in finally
			// cover the failure paths.
			dos.close();
		}
		catch(Exception e) {
			Rvlog.logger.error(getName() + ": unable to write to file " + filename + " => " + e.getMessage());
		}
		finally {
			IOUtils.closeQuietly(dos);
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Writes into a stream the caller owns and leaves it open.
	 */
	private void writeGeometryToFileBinary(DataOutputStream dos) {
		RvPrimIndexedMesh prim = null;
		try {
			prim = getPrimitiveReloadIfNeeded();
		}
		catch(Exception e) {
			Rvlog.logger.error(getName() + ": unable to write to binary file => " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
			return;
		}


		
		if(prim != null) {
			prim.writeGeometryToFileBinary(dos, false, isDoublePrecision(), getName());
		}
	}




	@Override
	protected boolean readBinarySpecificData(DataInputStream dis, String versionId, String format, boolean bAllowTexture) {
			
		try {
			// The matrix and master id header must be consumed before the geometry; a failure here
			// returns false before any geometry is read.
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			setTransformationMatrix_DUM(mtx);			
			if(!RvUtil.stringEqual("light", format, false)) {
				RvIoBinaryRV3D.readInt(dis, "masterItemId");
			}
		}
		catch(Exception e)
		{
			Rvlog.logger.error("readBinary of Mesh had an error : " + e.getMessage());
			return false;
		}

		// Binary-loaded geometry counts as inline; the texture choice is kept for later reloads.
		deportDescriptionInAttachedFile = false;
		m_bAllowTexture = bAllowTexture;
	
		long startIndexGeometry = -1L;
		// Only a counting stream knows its position, and recording it lets the geometry start be
		// found again in the buffer.
		if (dis instanceof CountingDataInputStream ) {
			CountingDataInputStream cdis = (CountingDataInputStream) dis;
			startIndexGeometry = cdis.getByteCount();
			setTransientBufferGeomStartIndex(startIndexGeometry);
		}

		RvPrimIndexedMesh prim = RvPrimIndexedMesh.createPrimitiveFromFileBinary(dis, bAllowTexture, isDoublePrecision(), getName());

		// Completes creation as well, so the counts, box and matrices are valid on return; true is
		// returned whatever the geometry read produced.
		compileWithThisPrimitive(prim, true);

		return true;
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		// Textures are loaded by default.
		return readBinarySpecificData(dis, versionId, format, true);
	}
	
	
	@Override
	public void readSpecificAdditionalInfo(String[] lines) {
		if(RvUtil.isNullOrEmpty(lines)) 
			return;
		
		for (int ctr = 0; ctr < lines.length; ctr++) {
			final String line = lines[ctr];
			
			// Any line containing "CULL" with value 0 turns culling off; this pairs with
			// getSpecificAdditionalInfo, which emits "CULL::0" only for an unculled mesh and null
			// otherwise.
			if(line.contains("CULL")) {
				String[] tmpSplit = line.split("::");
				if(tmpSplit.length>1) {
					if(Integer.parseInt(tmpSplit[1].trim()) == 0) {
						m_faceCulled = false;
					}
				}
			}
		}
	}
	
	@Override
	public String getSpecificAdditionalInfo() {
		return m_faceCulled ? null : "CULL::" + 0;
	}
	

	@Override
	public Mat4f getLocalToWorldTransformationMatrix() {
		return m_localToWorldTransformationMatrix;
	}
	@Override
	public void setLocalToWorldTransformMatrix_DUM(Mat4f mtx) {
		// The matrix is copied into the existing object, so references already returned by
		// getLocalToWorldTransformationMatrix see the new values.
		m_localToWorldTransformationMatrix.set(mtx);
		m_calculatedLocalToWorldTransformationMatrixInverse.set(m_localToWorldTransformationMatrix);
		m_calculatedLocalToWorldTransformationMatrixInverse.invert();
		// Full transformation is local-to-world times the centric adaptor; for example, with an
		// identity adaptor it equals the given matrix.
		Mat4f totalMtx = new Mat4f(m_localToWorldTransformationMatrix);
		totalMtx.mul(m_centricAdaptor);
		setTransformationMatrix_DUM(totalMtx);
	}
	
	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	@Override
	public Point3f[] getEdge(int index, boolean bInLocalSystem) {
		return null;
	}

	@Override
	public ArrayList<Point3f> getFace(int index, boolean bInLocalSystem) {
		return null;
	}

	@Override
	public boolean hasCartesianSystemForEdition() {
		// A cartesian system exists only after calculateInnerFields found a valid world box.
		if(m_cartesian != null)
			return true;
		return false;
	}

	@Override
	public RvCartesianSystem getCartesianSystemForEdition() {
		return m_cartesian;
	}
	
	@Override
	public Mat4f getCartesianForExportRVM() {
		Mat4f matInnerToDataUnitScaled = getTransformationMatrix();
		// Scale is reset to 1, so the RVM cartesian carries only rotation and translation; the
		// scale goes into the exported coordinates.
		matInnerToDataUnitScaled.setScale(1.0f);	// remove the scale
		return matInnerToDataUnitScaled;
	}

	
	
	@Override
	public RvBoundingBox getInnerBoundingBoxForExportRVM() {
		
		// The inner box is re-expressed in the unscaled export cartesian, then its corners are
		// converted to real units.
		RvBoundingBox BBinnerInCart = m_innerBB.getTransformedBoundingBox(new Mat4d(getCartesianForExportRVM())); 


		Point3d bbminInCart = BBinnerInCart.min();  
		Point3d bbmaxInCart = BBinnerInCart.max();  
		
		// switch to meters units
		bbminInCart = RvTransformations.motorToReal(bbminInCart);  
		bbmaxInCart = RvTransformations.motorToReal(bbmaxInCart);  
		
		RvBoundingBox BBinnerInCartReal = new RvBoundingBox();
		
		BBinnerInCartReal.add(bbminInCart);
		BBinnerInCartReal.add(bbmaxInCart);
		
		return BBinnerInCartReal;
	}
	
	

	@Override
	public void setTransientBufferStartIndex(long ind) {
		super.setTransientBufferStartIndex(ind);
		// Huge meshes (at least the threshold vertex count) give up the pinned primitive once they
		// are in the transient buffer and reload from there; smaller ones keep it.
		if(m_persistantPrimitive != null && m_persistantPrimitive.tabVerticesLocal.length >= NBPOINTS_HUGE_MESH_THRESHOLD)
			m_persistantPrimitive = null;
	}
	
	/**
	 * If the primitive is not in memory, reload it
	 * @return The primitive, or <tt>null</tt> if it cannot be found
	 */
	private RvPrimIndexedMesh getPrimitiveReloadIfNeeded()
	{
		// Sources are tried in order: pinned primitive, weak cache, transient buffer, attached
		// file, stored item data; each later source is tried only if the earlier ones gave null.
		RvPrimIndexedMesh prim = m_persistantPrimitive != null ? m_persistantPrimitive : (m_temporaryPrimitive != null ? m_temporaryPrimitive.get() : null);

		if(prim != null) return prim;

		// reload if it's in the buffer
		if(RvDE.isTransient(this) && getTransientBufferStartIndex() != -1) {
			RvTransientData transiantData = getRelatedTransientData();
			if(transiantData == null) return null;
			prim = getPrimitiveFromBuffer(transiantData.buffer, getTransientBufferStartIndex(), transiantData.versionId, transiantData.internalFormat);
		}
		
		// reload if the geometry is deported in a folder
		if(prim == null && deportDescriptionInAttachedFile) {
			if(getRelatedProject() == null) {
				Rvlog.logger.error("Item " + getName() + " is attached to no project (not allowed)");
				return null;
			}
		    // Builds the same DE directory plus id path that performDeportDescriptionAction writes
		    // to.
		    Path filePath = Paths.get(getRelatedProject().getDEDirectory(), String.valueOf(id()));
			String fn = filePath.toString();
			prim = RvPrimIndexedMesh.createPrimitiveFromFileBinary(fn, m_bAllowTexture, isDoublePrecision(), getName());
		}
		
		if (prim == null) {
			// Any missing link (group, DE, stored data) ends the chain empty and only logs a
			// warning.
			final Optional<RvPrimIndexedMesh> optionalPrim = Optional.ofNullable(getGroup())
					.map(RvDEItemGroup::getDE)
					.map(de -> de.getItemSpecificData((int) id()))
					.map(specificData -> {
						final List<String> displayInfo = new ArrayList<String>();
						final List<String> innerFields = new ArrayList<String>();
						// Stored data mixes display and geometry lines; only the inner lines are
						// parsed into a primitive.
						dispatchInfo(specificData, displayInfo, innerFields);
						return RvPrimIndexedMesh.createPrimitiveFromString(innerFields, m_bAllowTexture, getRelatedProject());
					});
			if (optionalPrim.isPresent()) {
				prim = optionalPrim.get();
			}
			else {
				Rvlog.logger.warn("The primitive for {} has not been found in the base!", getName());
			}
		}

		if(prim == null) return null;
		
		// The item's appearance map is assigned by reference, also to primitives that were already
		// in memory.
		prim.appearanceInfo = m_appearanceInfo;


		return prim;
	}


	
	/**reloads the primitive from the 3D features buffer*/
	private RvPrimIndexedMesh getPrimitiveFromBuffer(byte[] buffer, long startPtr, String versionId, String internalFormat) {
		if(buffer == null) return null;

		ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(bis);
		try {
			// The offset is the item's start, so the generic item header is read again before the
			// mesh-specific part.
			dis.skip(startPtr);
			readBinaryGeneric(dis, versionId, internalFormat, true);
		}
		catch(Exception e){
			Rvlog.logger.error("Unable to correctly set start pointer in buffer " + getName());
			return null;
		}

		int masterItemId;
		try {
			// The matrix is read only to advance the stream; the item's matrix is left unchanged.
			RvMatrixTransformation.readBinary(dis, true);
			masterItemId = internalFormat == null || !"light".equals(internalFormat) ? RvIoBinaryRV3D.readInt(dis, "masterItemId") : -1;

		}
		catch(Exception e){
			Rvlog.logger.error("item " + getName() + " : Unable to retrieve geometry from buffer");
			return null;
		}
	
		// Only a master id of -1, as written by writeBinarySpecificData, is accepted; any other id
		// returns null.
		if(masterItemId != -1) {
			Rvlog.logger.error("item " + getName() + " : Unable to retrieve geometry => masterItemId = " + masterItemId);
			return null;
		}
		return RvPrimIndexedMesh.createPrimitiveFromFileBinary(dis, m_bAllowTexture, isDoublePrecision(), getName());
	}


	
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		// With automatic distance checking, each point item of type 3201 in the same DE is
		// compared with the closest point on this mesh's bounding box.
		if(isDistanceAutoCheck() && getRelatedDE() != null) {
			List<RvDEItem> anchors = getRelatedDE().getItemsOfType(3201);
			if(anchors != null) {
				final double distanceThreshold = 5.0;
				for(RvDEItem anchorPoint : anchors) {
					if(anchorPoint instanceof RvPointItem) {
						final RvPointItem pointItem = (RvPointItem)anchorPoint;
						final Point3f anchor = pointItem.getCenter();
						// The anchor is converted into this item's project data system before
						// measuring, then both points go to the common system for drawing.
						final Point3f anchorInDataSys = RvProjectManager.getPoint(anchor, pointItem.getRelatedProject(), getRelatedProject());
						final Point3f closestPoint = getClosestPoint_raw(anchorInDataSys.x, anchorInDataSys.y, anchorInDataSys.z);
						final double d = RvUtilGeom.distance(anchorInDataSys, closestPoint);
						// Only anchors closer than 5.0 in data units get a red segment with its
						// distance label.
						if(d < distanceThreshold) {
							final Point3d anchorInCommonSys = IRvProject.data2Common(anchorInDataSys, getRelatedProject());
							final Point3d closestPointInCommonSys = IRvProject.data2Common(closestPoint, getRelatedProject());
							RvUtilJava2D.drawSegment(anchorInCommonSys.x, anchorInCommonSys.y, anchorInCommonSys.z,
												 closestPointInCommonSys.x, closestPointInCommonSys.y, closestPointInCommonSys.z,
												 true, true, 0.01, true, true, Color.red,
												 Color.red, null, null, null, null, canvas, draw);
							RvUtilJava2D.drawDistanceInfo(anchorInCommonSys, closestPointInCommonSys, 0.01, Color.red, canvas, draw);						
						}
					}
				}
			}
		}
		// The base overlay is drawn after the distance segments.
		super.drawOverlay(canvas, draw);
	}

	public RvPartition getGPUPartition(float fThreshold)
	{
		RvPartition hPartition = new RvPartition(this, fThreshold);

		// A partition without a primitive, groups or vertices yields null before any further step.
		if(hPartition.m_prim == null || hPartition.m_prim.indexedGroups.isEmpty() ||
			!hPartition.m_prim.hasVertices()) 
		{
			Rvlog.logger.error("Mesh has no faces to partition!");
			return null;
		}

		hPartition.createTopology();
		// The collision inverse matrix must be set before cells are populated and buffers filled,
		// since streaming transforms every vertex with it.
		m_collisionMtxInv = hPartition.calcCollInvMatrix();
		hPartition.populateCells();


		// Pins the partition's primitive so it is not reclaimed and the OpenCL size and serialize
		// methods can read it.
		m_persistantPrimitive = hPartition.m_prim;

		hPartition.fillBuffers();
		
		return hPartition;
	}
	
	@Override
	public int getSizeInnerOCL() {

		final int nFloatsPerVertex = 3;
		final int nVerticesConst = 3;
		
		// Size in 4-byte units: a header of face type and face count, then 9 floats per triangle.
		// For example 10 triangles and 2 quads give 2 + 90 + 36 = 128 units, or 512 bytes.
		int iTotal = 2; //0:ptype, 1:totalFaces
		if(m_persistantPrimitive == null || m_persistantPrimitive.indexedGroups.isEmpty() ||
				!m_persistantPrimitive.hasVertices()) {
			// No pinned primitive means nothing to serialize, so 0 is returned.
			return 0;
		}
		
		for(RvIndexedGroup g : m_persistantPrimitive.indexedGroups)
		{
			if(nVerticesConst != 0) {
				for(RvIndexedFace face : g.faces)
				{
					int nVert = face.vertexIndices.size();
					if(nVert <= 4) {
						// Each polygon with > 3 vertices will be cut into multiple triangles
						iTotal += ((nVert-2) * nVerticesConst * nFloatsPerVertex);
						continue;
					}
					// Faces with more than four vertices are logged and add nothing, matching
					// streamFaceTriangulize, which writes nothing for them.
					Rvlog.logger.error(String.format("Mesh.getOCLBufferSize: %d vertices not supported!", nVert));
				}
			}
			else { //STREAMING
				for(RvIndexedFace face : g.faces)
					iTotal += 1+ /*nVertices*/(face.vertexIndices.size() * nFloatsPerVertex);
			}
		}
		return iTotal;
	}

	@Override
	public boolean serializeInnerOCL(ByteBuffer buff)
	{
		int buffLength = getSizeInnerOCL(); // in 4-byte units
		if(buffLength == 0) return false;
		// Start position is kept to check the byte count written against getSizeInnerOCL.
		int iStartBytes = buff.position();
		if(m_persistantPrimitive == null || m_persistantPrimitive.indexedGroups.isEmpty() ||
				!m_persistantPrimitive.hasVertices()) {
			return false;
		}

		Point3d[] verticesLocal = m_persistantPrimitive.tabVerticesLocal;
		/*faceType*/ final int nVerticesConst = 3;
		buff.putInt(nVerticesConst); //0: streaming: int nVertices then `nVertices` float3
		int nTotFaces = 0;
		// The face count slot is written as 0 and patched once the real triangle count is known.
		int pFace = buff.position();
		buff.putInt(nTotFaces);
		for(RvIndexedGroup g : m_persistantPrimitive.indexedGroups)
		{
			for(RvIndexedFace face : g.faces)
			{
				int nbPts = face.vertexIndices.size();
				if(nVerticesConst == 0) { //STREAMING VERTICES
					buff.putInt(nbPts);
				}
				if(nbPts == 3) {
					nTotFaces += streamTriangleSimple(buff, verticesLocal, face);
					continue;
				}
				nTotFaces += streamFaceTriangulize(buff, verticesLocal, face);
			}
		}
		int pEnd = buff.position();
		// Jump back, patch the count, then restore the end position so the caller continues after
		// the mesh.
		buff.position(pFace);
		buff.putInt(nTotFaces);
		buff.position(pEnd);
		int shouldBeBytes = buffLength * 4;
		int iWroteBytes = buff.position()-iStartBytes;
		// A mismatch, for example after a buffer overflow midway through a face, makes the call
		// fail.
		if(shouldBeBytes != iWroteBytes)
		{
			Rvlog.logger.error(String.format("Wrote %d bytes, but should have been %d bytes.", iWroteBytes, shouldBeBytes));
			return false;

		}

		if(nTotFaces == 0) Rvlog.logger.error("serializetoGPUBuffer: Mesh has 0 faces!");
		Rvlog.logger.debug(String.format("Serialized mesh with %d faces.", nTotFaces));
		return true;
	}
	/**
	 * Quads are split along the 0-2 diagonal into (0,1,2) and (2,3,0); each vertex is transformed
	 * once and reused, so vertices 0 and 2 are written twice. Returns the number of triangles
	 * written, 2 for a quad.
	 */
	private int streamFaceTriangulize(ByteBuffer buff, Point3d[] verticesLocal, RvIndexedFace face)
	{
		// split the quad into two triangles
		final int nVert = face.vertexIndices.size();
		if(nVert != 4) {
			Rvlog.logger.error("streamFaceTriangulize: Face has " + nVert + " vertices! Only quads are supported currently");
			return 0;
		}
		
		Point3f[] p = new Point3f[nVert];

		//triangle indices
		int[] order = { 0,1,2,  2,3,0 };
		for(int k : order) {
			if(p[k] == null) {
				p[k] = new Point3f(verticesLocal[face.vertexIndices.get(k)]);
				m_collisionMtxInv.transform(p[k]);
			}
			try {
				buff.putFloat(p[k].x).putFloat(p[k].y).putFloat(p[k].z);
			}
			catch(Exception ex) {
				// On overflow 0 is returned, but floats already written stay in the buffer; the
				// byte count check in serializeInnerOCL then fails.
				Rvlog.logger.error("volParamBuffer overflow.");
				return 0;
			}
		}
		return nVert-2;
	}

	/**
	 * Writes the three vertices in the collision frame and returns 1, or 0 on overflow.
	 */
	private int streamTriangleSimple(ByteBuffer buff, Point3d[] verticesLocal, RvIndexedFace face)
	{
		for(int k=0;k<3;k++) {
			Point3f p =  new Point3f(verticesLocal[face.vertexIndices.get(k)]);
			m_collisionMtxInv.transform(p);
			try {
				buff.putFloat(p.x).putFloat(p.y).putFloat(p.z);
			}
			catch(Exception ex) {
				Rvlog.logger.error(String.format("volParamBuffer overflow."));
				return 0;
			}
		}
		return 1;
	}
	

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Mesh properties follow the inherited ones in the stream.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(MeshProperty.values()));
	}	
	
	@Override
	public Object getValue(IProperty prop) {
		MeshProperty propMesh = prop.as(MeshProperty.class);
		// Properties of another enum are passed to the base class.
		if(propMesh == null)			
			return super.getValue(prop);		
		switch (propMesh) {
			case NUM_VERTICES :
				return m_nbPoints;
			case NUM_TRIANGLES:
				return m_nbTriangles;
			default :
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
		}
	}
	

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		MeshProperty propMesh = prop.as(MeshProperty.class);
		if(propMesh == null)			
			return super.setValueDirect(prop, newValue, bFireEvents);		
		switch (propMesh) {
			case NUM_VERTICES :
			case NUM_TRIANGLES :
				// Both counts are read-only, so setting them always reports false.
				return false;
			default :
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
	}
	
	@Override
	public void freeUnecessaryGeometry() {		
		// Only the weak cache is dropped; a primitive pinned by getGPUPartition stays in memory.
		m_temporaryPrimitive = null;
		super.freeUnecessaryGeometry();
	}

	
	@Override
	public void copyTexturesInLocalFolder(Map<Path, Path> pathIndirectionMap, File zipFile, Path exportTmpFolder, Path textureSubFolder) {
		Path textureSrcFullPath, textureDestSubPath, textureDestFullPath, textureDestFolder;
		String textureName;		
		// Texture files are copied once per export, since the map is shared across calls and
		// already mapped sources are only relinked.
		Set<Path> texturePaths = getTextureRootPaths();
		
		if(RvUtil.isNullOrEmpty(texturePaths)) {
			return;
		}
		
		for(Path textureSrcFullPath2 : texturePaths) {
			textureSrcFullPath = textureSrcFullPath2;
			if(pathIndirectionMap.get(textureSrcFullPath) == null) {
				File srcFile = textureSrcFullPath.toFile();
				if(srcFile.exists()) {
					textureName = srcFile.getName();
					// Destination is exportTmpFolder/textureSubFolder/file name; the map stores
					// the relative part, for example "textures/wood.jpg".
					textureDestFolder = exportTmpFolder.resolve(textureSubFolder);
					textureDestSubPath = textureSubFolder.resolve(textureName);
					textureDestFullPath = exportTmpFolder.resolve(textureDestSubPath);
					try {
						RvUtilFile.ensureFolderExists(textureDestFolder);
						FileUtils.copyFile(srcFile, textureDestFullPath.toFile());
						pathIndirectionMap.put(textureSrcFullPath, textureDestSubPath);
					}
					catch(Exception e) {
						// A failed copy leaves no map entry, so the descriptors keep their source
						// path.
						Rvlog.logger.error("Unable to copy texture " + textureSrcFullPath + " to " + textureDestFullPath);
					}
				}
			}
			
			Path destSubPath = pathIndirectionMap.get(textureSrcFullPath);
			// Every descriptor that points at the source path is redirected to the archive plus
			// the relative path.
			if(destSubPath != null && m_appearanceInfo != null) {
				// change texture path in app info
				for(Map.Entry<String, RvAppearanceDescriptor> entry : m_appearanceInfo.entrySet()) {
					RvAppearanceDescriptor appDesc = entry.getValue();
					if(Objects.equals(appDesc.getTextureRootPath(), textureSrcFullPath)) {
						appDesc.changeTexturePath(zipFile.toPath(), destSubPath);
					}
				}
			}
		}
	}

	
	
	/**
	 * Deviation analysis - PROOF OF CONCEPT. Based on the main campaign point cloud octree.
	 * @param voxelDim In meters
	 * @param deviationTolerance In meters
	 * @param deviationLimit In meters
	 * @param task The target task (for the progress bar) or <tt>null</tt>
	 * @param progressRange
	 * @param bFireEvent
	 */
	public void doDeviationAnalysis_POC(float voxelDim, double deviationTolerance, double deviationLimit, RvTask task, double progressRange, boolean bFireEvent) {
		final RvMeshOctree faceOctree = getFaceOctree();
		// Without a face octree or a main campaign octree, nothing is computed and no metadata
		// changes.
		if(faceOctree == null || faceOctree.getRoot() == null) return;

		final RvProject project = getRelatedProject();
		RvPointCloudOctree octree1 = project.getMainCampaignOctree();
		if(octree1 == null) {
			return;
		}
		
		// global values - to be filled in
		final RvMutable.Int nbVoxelsUnderTolerance = new RvMutable.Int();
		final RvMutable.Int nbVoxelsOuterLimit = new RvMutable.Int();
		final RvMutable.Int nbVoxelsDeviants = new RvMutable.Int();
		
		// World box grown by deviationLimit, so points up to that distance from the mesh count as
		// nearby.
		final RvBoundingBox inflatedBB = new RvBoundingBox(getBoundingBox());
		inflatedBB.enhance(deviationLimit);

		final int gridSize = octree1.getGridSize();

		// First, check if there is a pc close to the mesh
		// Construct clipping items and instanciate spatialIndexingRecord
		final List<RegionContainer> insideMe = new ArrayList<RegionContainer>();
		insideMe.add( new ClippingContainer(this, (float)deviationLimit) );
		
		// Check first with a grossier voxel
		double voxelSizeGrossier = inflatedBB.lengthMax() / gridSize;
		final double voxelSizeMinToConsiderForEarlyOutingAnyway = (5.0F * voxelDim);
		if(voxelSizeGrossier < voxelSizeMinToConsiderForEarlyOutingAnyway) {
			voxelSizeGrossier = voxelSizeMinToConsiderForEarlyOutingAnyway;
		}
		final int depthGrossier = octree1.getDepth(voxelSizeGrossier);
			
		final RvMutable.Boolean collidesWithPointCloud = new RvMutable.Boolean(false);
		// Points are queried only in nodes at the coarse depth that meet the grown box; returning
		// true keeps the walk going down to that depth, and the first hit stops further descent.
		octree1.getRoot().walkDescendants(node -> {
				if( (node.getDepth() == depthGrossier) && node.getBoundingBox(true).intersects_raw(inflatedBB)) {
					final List<IRvSpatialIndexingRecord> records = ((RvPointCloudOctreeNode)node).getPoints(1, false, 0, false, false, null, insideMe, IRvRegion.IntersectMode.UNION, null, null);
					if(!RvUtil.isNullOrEmpty(records)) {
						collidesWithPointCloud.set(true);
					}						
				}
				
				// walk down to the coarse depth until a collision is found
				if(!collidesWithPointCloud.get() && (node.getDepth() <= depthGrossier))
					return true;
				return false;
		});  
		
		// Face processing takes 80% of the progress range and the result stage 20%; for example
		// start 10 and range 50 give at most 50 after the faces, 55 midway and 60 at the end.
		final double progressRange_step1 = 0.8*progressRange;
		final double progressRange_step2 = 0.2*progressRange;
		final int progressAtStart = task != null ? task.getTaskProgress() : 0;

		// When no points are nearby, the mesh is marked as having no points, older statistics are
		// removed, and progress jumps to the end of the range.
		if(!collidesWithPointCloud.get()) {//Not colliding with point cloud
			addMetadata("deviation_analysis_nopoints", "1", false);
			
			removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false);	
			removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false);
			removeMetadata("deviation_analysis_nbVoxelsDeviants", false);	
			removeMetadata("deviation_analysis_voxelGrid", true);
			if(task != null) 
				task.setPercent((int)Math.min(progressAtStart+progressRange, 100));
			return;
		}



		if(RvProgressBar.isActionCancelled(task!=null ? task.getProgressBar() : null)) {
			return ;
		}
		
		final List<RvSpatialIndexingHelper> theSIHs = new ArrayList<RvSpatialIndexingHelper>();
		theSIHs.add( octree1.getSpatialIndexingHelper() );
		final RvMutable.Int nbFacesProcessed = new RvMutable.Int(0);
		final RvMutable.Int progressSoFarInt = new RvMutable.Int(0);

		// Temporary structures to build the colored mesh and save the deviation maps
		final Map<Integer, RvDeviationMap> deviationMaps = new HashMap<>();
		
		final Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes = new HashMap<>();
		
		final Mat4d matDataToInner = getTransformMatrixInverse_4d();
		final Mat4d matInnerToData = getTransformMatrix_4d();
		
		// Iterate over all faces		
    	faceOctree.forAllFaces(foc -> {
    		if(RvProgressBar.isActionCancelled(task!=null ? task.getProgressBar() : null)) {
    			return ;
    		}
    		
    		if(!foc.isValid()) {
    			return ;
    		}
    		
    		// Neighbor points are collected within deviationLimit in data coordinates; the
    		// deviation map is then built in inner coordinates.
    		final List<IRvSpatialIndexingRecord> neighborsInData = foc.getNeighbors(project, deviationLimit, octree1.getSpatialIndexingHelper(), 0, matInnerToData, temporarilyLoadedOctreeNodes);
    		
    		if(RvUtil.isNullOrEmpty(neighborsInData)) {
    			return;
    		}
    		
    		final RvDeviationMap deviationMap = foc.calculateDeviationMap(neighborsInData, matDataToInner, voxelDim);
    		
    		if(deviationMap == null) {
    			return;
    		}
    		
    		deviationMaps.put(foc.getFaceIndex(), deviationMap);
    		
    		final int length = deviationMap.getWidth()*deviationMap.getHeight();
    		for(int voxelIndex=0; voxelIndex<length; ++voxelIndex) {
    			final float deviation = deviationMap.getDeviation(voxelIndex);
    			
    			// Each cell is classified: infinite means nothing within the limit, below
    			// tolerance counts as conforming, anything else is deviant.
    			if(deviation == Float.POSITIVE_INFINITY) {
    				nbVoxelsOuterLimit.increment();
    			}
    			else if(deviation < deviationTolerance) {
    				nbVoxelsUnderTolerance.increment();
    			}
    			else {
    				nbVoxelsDeviants.increment();
    			}	
    		}		
	    	nbFacesProcessed.increment();	

	    	float progressRatio = ((float)nbFacesProcessed.get()) / (faceOctree.nbFaces());	
			// The task is updated only when the whole percent changes, which limits calls to about
			// one hundred.
			if( (int)(100.0F*progressRatio) != progressSoFarInt.get() ) {
				progressSoFarInt.set( (int)(100.0F * progressRatio) );
				Rvlog.logger.debug("Progress ratio : " + progressSoFarInt + "%");
				
				if(task != null) 
					task.setPercent((int)Math.min(progressAtStart+progressRatio*progressRange_step1, 100));
			}
	    });
	    	
	    // Clean temporary manually downloaded maps
	    temporarilyLoadedOctreeNodes.clear();
	    	
	    if(RvProgressBar.isActionCancelled(task!=null ? task.getProgressBar() : null)) {
			return ;
		}
	    
	    if(task != null) 
			task.setPercent((int)Math.min(progressAtStart+progressRange_step1+0.5d*progressRange_step2, 100));
	    

	    // total stats 
		addMetadata("deviation_analysis_nbVoxelsUnderTolerance", String.valueOf(nbVoxelsUnderTolerance.get()), false);	
		addMetadata("deviation_analysis_nbVoxelsOuterLimit", String.valueOf(nbVoxelsOuterLimit.get()), false);
		addMetadata("deviation_analysis_nbVoxelsDeviants", String.valueOf(nbVoxelsDeviants.get()), false);

		final Path resultDir = Paths.get(getRelatedProject().getDEDirectory(), String.valueOf(id())+"_DEVIATION_MAPS"); // deviation maps
		RvUtilFile.ensureFolderExists(resultDir);
		// The per-item result folder is created if needed and emptied before the new images are
		// saved.
		RvUtilFile.ensureEmptyDirectory(resultDir, false);
		
		final RvPrimIndexedMesh srcPrim 			= getPrimitive();
		final RvPrimIndexedMesh theDeviationAnalysisPrim	= new RvPrimIndexedMesh(null);
		// The result primitive shares the source vertex and normal arrays and puts every face in
		// one group without texture coordinates.
		theDeviationAnalysisPrim.tabVerticesLocal 	= srcPrim.tabVerticesLocal;
		theDeviationAnalysisPrim.tabNormalsLocal 	= srcPrim.tabNormalsLocal;
		theDeviationAnalysisPrim.tabTextureCoordinates 	= null;
		theDeviationAnalysisPrim.indexedGroups		= new ArrayList<>();
		final RvIndexedGroup group 					= new RvIndexedGroup("");	// one group for all faces
		theDeviationAnalysisPrim.indexedGroups.add(group);
		
		final RvMutable.Int indexF = new RvMutable.Int();						
		srcPrim.forAllFaces(face -> {
			// Maps are matched by running face index, so octree face indices are taken as
			// positions in the primitive's face order.
			final RvDeviationMap deviationMap = deviationMaps.get(indexF.get());
			final RvIndexedFace faceCopy = new RvIndexedFace(face.vertexIndices, null, face.normalIndices, null);
			group.addFace(faceCopy);
			
			if(deviationMap != null) {
				faceCopy.setUserData(deviationMap);
				
				deviationMap.saveDeviationImage(resultDir, "map_" + indexF.get(), deviationTolerance, deviationLimit);
			}
			
			indexF.increment();
		});

		// Marked as custom appearance, so the per-face deviation data is used for display instead
		// of the default material.
		theDeviationAnalysisPrim.metadataset.addMetadata("APP IS CUSTOM", "1");	
		theDeviationAnalysisPrim.compile();
					
		
		if(task != null) 
			task.setPercent((int)Math.min(progressAtStart+progressRange, 100));
	}

}
