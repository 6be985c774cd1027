/*
 * Abstract scene item whose geometry is a measured planar polygon, normally a quad in the data
 * system. The item is compared with a theoretical rectangle described by string key/value data.
 * processTheoricData_DUM turns that data into a theoretical frame and lengths. Measured vertices
 * arrive through setCalculatedVertex and feed calculateInnerFields, which rebuilds the polygon
 * helpers used for distance, picking and the box transform. Compliance verdicts come from a
 * position-compliance manager, which calculateRectanglePositionComplianceManager fills. They can
 * be merged with a coupled element through a fixed table and are formatted as labels and
 * unit-bearing values for tables and spreadsheets. State round-trips through a text form and a
 * binary form, and each writer and its reader must keep the same field order.
 */
package orys.object;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvAlgoPolyline;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericBoxItem;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;

import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;
import orys.view.platines.RvElementGCFrame;
import orys.view.platines.RvElementGCGenericPanel;
import orys.view.platines.RvElementGCStructure;

import pov.RvLocator;

import properties.IProperty;
import properties.TypeField;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Col3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.images.ImageFileExt;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;
import util.picking.RvPickElem;
import util.picking.RvPickingManager;
import util.units.RvMeasurement;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;

/**
 * Items start unfinished: doneCreating_DUM computes the inner fields and marks them fully created,
 * while resetRealData_DUM and abortFullCreation empty the vertex list and reset the click count.
 * The methods taking iSide ignore the side in this class and forward to their one-sided forms, so
 * both sides read the same data here.
 */
public abstract class RvElementGCItem extends RvDEItem {

	/**
	 * Key in the fit-algorithm manager. Only the exact string "1" stored under it is read as a
	 * finished detection by isDetected, fitAlgoProcessed and realDataCreationMode; absence or any
	 * other value counts as not detected.
	 */
	private static final String PROCESSED="PROCESSED";

	/**
	 * Lower bound for each scale factor of m_boxLocalToGlobal, so a zero length (the normal length
	 * is always 0) still gives an invertible transform.
	 */
	public static final double epsilonLength = 0.000001;
	
	private static final int NB_LOCAL_FIELDS = 12;
	
	protected static final boolean EXPORTDATE_ISCURRENTDATE=true;
	
	/**
	 * Side codes: concernedSide gives SIDE_FRONT for every vertex index except -1, and
	 * getValueDACNoUnit maps SIDE_FRONT and SIDE_BACK to the side strings "1" and "2".
	 */
	public static final int SIDE_FRONT=1;
	public static final int SIDE_BACK=2;
	public static final int[] sides={1,2};

	public static final String STRUCTURE_LOCALIZED = "Localisé";
	public static final String STRUCTURE_NOT_LOCALIZED = "Non localisé";
	public static final String STRUCTURE_DETECTED = "Détecté";
	public static final String STRUCTURE_NOT_DETECTED = "Non détecté";

	/**
	 * Parallel arrays read together by calculateTheoricDataUpdateAction: when the workflow status
	 * matches statusTable[i] case-insensitively, statusTableUpdateVisibilityFlag[i] becomes the
	 * update flag. While statusTable is null the default flag "YES" is used; when statusTable is
	 * set, the second array must be at least as long.
	 */
	public static String[] statusTable = null;
	public static String[] statusTableUpdateVisibilityFlag = null;
	
	/**
	 * Status of a new item, and the value both description readers restore before parsing, so a
	 * description without a status line leaves this label.
	 */
	public static String STATUS_UNCHECKED = "A vérifier";

	/// Algorithm results: flags
	public static final int FLAG_ALGO_RESULT_STRUCTURE_COMPLIANT = 1;
	/**
	 * The algorithm flags reuse the numeric values of the CRITERIA_ flags (1, 0, -1), which lets
	 * fitAlgoStructureComplianceFlagStr map them straight to the CRITERIA short strings.
	 */
	public static final int FLAG_ALGO_RESULT_STRUCTURE_NOT_COMPLIANT = 0;
	public static final int FLAG_ALGO_RESULT_STRUCTURE_COMPLIANCE_UNKNOWN = -1;

	/**
	 * Index into both surfacePlaneityStatusList and surfacePlaneityConformityList: 0 is not
	 * checked (unknown), 1 compliant, 2 not compliant. It is persisted through the
	 * SURFACE_PLANEITY_STATUS_INDEX line of the text description.
	 */
	protected int m_surfacePlaneityStatusIndex = 0;

	/// Compliance results: strings
	public static final String CRITERIA_COMPLIANT_STRING="C-Conforme";
	public static final String CRITERIA_NOT_COMPLIANT_STRING="NC-Non conforme";
	public static final String CRITERIA_COMPLIANCE_UNKNOWN_STRING="?";

	public static final String CRITERIA_COMPLIANT_SHORTSTRING = "C";
	public static final String CRITERIA_NOT_COMPLIANT_SHORTSTRING="NC";
	public static final String CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING = "";

	/// Compliance results: flags
	public static final int CRITERIA_COMPLIANT = 1;
	public static final int CRITERIA_NOT_COMPLIANT = 0;
	public static final int CRITERIA_COMPLIANCE_UNKNOWN = -1;

	/// As-Built : Origin of real data
	public static final int REAL_DATA_CREATION_MODE_AUTO = 1;
	/**
	 * Values returned by realDataCreationMode: AUTO when detection finished, MANUAL when real data
	 * exists without a finished detection, NONE otherwise.
	 */
	public static final int REAL_DATA_CREATION_MODE_MANUAL = 0;
	public static final int REAL_DATA_CREATION_MODE_NONE = -1;

	public static final String DAC_UNKNOWN_VALUE_STRING = "?";
	public static final String DAC_UNKNOWN_VALUE_SHORTSTRING = "";
	
	private static final Color LIGHT_GREEN = new Color(170, 255, 170);
	private static final Color MEDIUM_RED = new Color(255, 80, 80);
	private static final Color LIGHT_RED = new Color(255, 143, 143);

	/**
	 * Labels and compliance values share indices, so a new status needs an entry at the same
	 * position in both arrays; setSurfacePlaneityStatusIndex_DUM wraps indices by this list's
	 * length.
	 */
	public static final String[] surfacePlaneityStatusList = {"Non vérifié", "Conforme", "Non conforme"};
	public static final int[] surfacePlaneityConformityList = {CRITERIA_COMPLIANCE_UNKNOWN, CRITERIA_COMPLIANT, CRITERIA_NOT_COMPLIANT};

	protected float m_manipulatorSize;
	
	/**
	 * Locator names from which the item is best seen, best first; processTheoricData_DUM turns the
	 * first into the source locator. While null, processTheoricData_DUM computes the list; an
	 * empty list counts as computed and is written as "none" in the text form.
	 */
	protected List<String> m_bestVisibleLocatorNames=null;

	/**
	 * Theoretical key/value strings such as U, V, CENTER, LENGTH U or BOUNDING RECTANGLE. Both
	 * description readers replace this object, so a reference taken before a reload no longer
	 * reflects the item afterwards.
	 */
	protected RvConfigurationManager m_theoricDataManager = new RvConfigurationManager(); // contenus dans le fichier de description
	/**
	 * Detection results as key/value strings; PROCESSED lives here. removeFitAlgoData_DUM and
	 * clearRealData empty it.
	 */
	protected RvConfigurationManager m_fitAlgoDataManager = new RvConfigurationManager(); // contenus dans le fichier de description
	protected RvConfigurationManager m_realDataManager_ = new RvConfigurationManager();

	/**
	 * True once measured data exists. realDataCreationMode reports MANUAL from it, the coupling
	 * table reads it, and clearRealData sets it back to false.
	 */
	protected boolean m_realDataAvailable = false;

	/**
	 * Theoretical frame in the data system, built by processTheoricData_DUM and left null when U,
	 * V or CENTER is absent; getTheoricAxisX, its siblings and getDetectionEntryParameters need it
	 * set.
	 */
	protected RvCartesianSystem m_theoricCartesian = null;
	
	protected double m_theoricLengthU;
	protected double m_theoricLengthV; 
	protected double m_theoricLengthVInt; 
	protected double m_theoricLengthN; 

	/**
	 * When true, calculateTheoricDataUpdateAction also requests OPTIMIZE VISIBILITY; it is saved
	 * in both the text and the binary forms.
	 */
	protected boolean m_bVisibilityOptimizationCalculated=false;
	
	protected String m_workflowStatus = STATUS_UNCHECKED;
	
	/**
	 * Box transform built by calculateInnerFields from the polygon frame, centred on the midpoint
	 * of vertices 0 and 2 and scaled by the polygon lengths. getBoxLocalToDataSystem returns it,
	 * so it is null until a valid polygon has been processed.
	 */
	protected Transform3D m_boxLocalToGlobal=null;

	protected int  nbClicksNeededForCreation = 3;

	/**
	 * Measured vertices in the data system, filled strictly in index order by setCalculatedVertex.
	 * perimeter, area, getCenter and modifyQuadVertexCoordinates expect four of them, in order
	 * around the quad.
	 */
	protected List<Point3f> m_calculatedVertices=new ArrayList<Point3f>();

	// données pour calcul et raytracing
	protected IRvPolygonCalculator m_polyParam;
	/**
	 * Helpers rebuilt by calculateInnerFields: m_polyParam on the vertices as they are,
	 * m_polyXZParam on their projection with y set to 0. When a helper is null or invalid, the
	 * distance methods return infinity and intersects_raw returns false.
	 */
	protected IRvPolygonCalculator m_polyXZParam;
	
	
	protected float m_epsilon=0.005f;

	protected int m_nbClicks = 0;

	protected boolean m_bDisplayRealVertices = false;
	
	protected boolean m_bIsTwoSided = false;

	public int surfacePlaneityStatusIndex() {
		return m_surfacePlaneityStatusIndex;
	}

	/**
	 * The order of steps matters: the vertex list is emptied and the item marked not fully created
	 * before calculateInnerFields rebuilds the helpers from the empty list, and only then is the
	 * shape recalculated. RECALCULATE_SHAPE is always sent, STRUCTURE_MODIFIED only when
	 * bFireEvent is true.
	 */
	public void clearRealData(boolean bFireEvent) {
		resetRealData_DUM();
		m_realDataAvailable = false;
		m_fitAlgoDataManager.removeAllConfigurationItems();
		calculateInnerFields();
		fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
		if (bFireEvent)
		 fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
	}

	public void setVisibilityOptimizationCalculated_DUM(boolean val) {
		m_bVisibilityOptimizationCalculated=val;
	}

	public boolean isVisibilityOptimizationCalculated() {
		return m_bVisibilityOptimizationCalculated;
	}


	/**
	 * The comparison ignores case, and a null stored status is compared as "", so only an empty
	 * argument matches it; the argument itself must not be null.
	 */
	public boolean isSameWorkflowStatus(String status) {
		boolean equalityStatus=status.equalsIgnoreCase(m_workflowStatus!=null ? m_workflowStatus : "");
		return equalityStatus;
	}

	
	public boolean isTwoSided() {
		return m_bIsTwoSided;
	}

	public RvConfigurationManager theoricDataManager() {
		return m_theoricDataManager;
	}
	
	public RvConfigurationManager fitAlgoDataManager() {
		return m_fitAlgoDataManager;
	}


	
	public RvCartesianSystem getTheoricCartesian() {
		return m_theoricCartesian; 
	}
	
	/**
	 * Returns null for both sides in this class; getActualCenter turns that null into a new
	 * (0,0,0) point.
	 */
	public RvCartesianSystem getCalculatedCartesian(int iSide) {
		return null; 
	}
	
	public Vector3d getTheoricAxisX() {
		return new Vector3d(m_theoricCartesian.axisX());
	}

	public Vector3d getTheoricAxisY() {
		return new Vector3d(m_theoricCartesian.axisY());
	}

	public Vector3d getTheoricAxisZ() {
		return new Vector3d(m_theoricCartesian.axisZ());
	}

	public Point3d getTheoricCenter() {
		return new Point3d(m_theoricCartesian.origin());
	}
	
	
	public Point3d getActualCenter() {
		RvCartesianSystem cs = getCalculatedCartesian(SIDE_FRONT);
		return (cs == null ? new Point3d() : new Point3d(cs.origin())); 
	}
	
	public boolean realDataAvailable() 
	{ 
		return m_realDataAvailable;
	}
	
	public double theoricLengthU() { 
		return m_theoricLengthU; 
	}
	
	public double theoricLengthV() { 
		return m_theoricLengthV; 
	}
	
	public double theoricLengthVInt() { 
		return m_theoricLengthVInt; 
	}
	
	public double theoricLengthN() { 
		return m_theoricLengthN; 
	}
	

	/**
	 * Methods marked Reflect can be reached by name through invoke and getAttribute; each
	 * getUniqueRef form returns the same value as its plain counterpart.
	 */
	@Reflect
	public String workflowStatus() { return m_workflowStatus; }
	@Reflect
	public String getUniqueRefWorkflowStatus() { return workflowStatus(); }
	@Reflect
	public String getUniqueRefComments() { return comments(); }
	@Reflect
	public String getUniqueRefLocalGEN() { return localGEN(); }

	/**
	 * The status is stored as given, and null is allowed (isSameWorkflowStatus then compares it as
	 * ""). The specific-data event goes out only when bFireEvent is true, whereas
	 * setWorkflowStatusAndFireEvent always sends it.
	 */
	public void setWorkflowStatus(String status, boolean bFireEvent) { 
		m_workflowStatus = status; 
		if(bFireEvent)
			fireEventSpecificDataModified(false);
	}
	
	
	public void setWorkflowStatusAndFireEvent(String status) 
	{ 
		m_workflowStatus = status; 
		fireEventSpecificDataModified(false);
	}
	
	/**
	 * The value is stored as the localGEN metadata entry, which localGEN() and the LOCAL_GEN
	 * property read back.
	 */
	public void setLocalGEN(String room, boolean bFireEvent) {
		addMetadata("localGEN", room, bFireEvent);
	}

	/**
	 * Metadata "1" gives true and any other non-empty value gives false; the project default
	 * RvDUS.isDetectionUsingImageByDefault applies only when the entry is null or empty.
	 */
	public boolean isDetectionUsingImage() {
		String res=getStringMetadata("isDetectionUsingImage");
		if (!RvUtil.isNullOrEmpty(res)){
			return "1".equals(res);
		} else {
			return RvDUS.isDetectionUsingImageByDefault;
		}
	}
	
	public void setDetectionIsUsingImage(boolean val, boolean bFireEvent) {
		addMetadata("isDetectionUsingImage", val ? "1" : "0",bFireEvent);
	}
	
	
	
	/**
	 * Returns the ref metadata when it is set and non-empty, otherwise the item name.
	 */
	public String getUniqueReference() {
		String uniqueRef = getStringMetadata("ref");
		return RvUtil.isNullOrEmpty(uniqueRef) ? m_name : uniqueRef;
	}
	
	/**
	 * Both constructors mark the geometry as constrained and the item as not drawn by default;
	 * processTheoricData_DUM and updateVisibilities switch drawing on later.
	 */
	public RvElementGCItem() {
		super();
       setGeometryConstrained(true);
       setDrawnByDefault_DUM(false);
	}
	
	public RvElementGCItem(RvAppState appState, RvProject project) {
		super(appState, project);

		setGeometryConstrained(true);
		setItemGroupId_insideCurrentProject(0L, false);
		setDrawnByDefault_DUM(false);
	}
		
	/**
	 * The inner fields are computed before the item is marked fully created, so the polygon
	 * helpers already exist when other code reacts to full creation.
	 */
	@Override
	public void doneCreating_DUM() {
		calculateInnerFields ();
		setFullyCreated(true);
	}

	public void resetRealData_DUM() {
		m_calculatedVertices.clear();
		setFullyCreated(false);
		m_nbClicks=0;
	}


	// Il s'agit du répertoire où se trouve les données "locales" relatives à la structure
	@Override
	public String attachedFileName() {
		// Returns the item id in decimal. The same id names the item's folder under the DE
		// directory, which getBoundingRectangleManager, getDetectionEntryParameters,
		// openTechnicalFolder and writeBinarySpecificData use.
		return String.valueOf(id());
	}

	// Si vertexIndex==-1 alors updateSide==SIDE_ALL
	public int concernedSide(int vertexIndex) {
		// -1 stands for every side; any other index, whether in range or not, belongs to the
		// front.
		if(vertexIndex==-1)
			return -1;
		return SIDE_FRONT;
	}
	
	/**
	 * Vertex indices are shared by both sides in this class, so this mapping and the reverse one
	 * return their input unchanged and ignore the side.
	 */
	public int globalVertexIndexToSideVertexIndex(int globalVertexIndex) {
		return globalVertexIndex;
	}
	
	public int sideVertexIndexToGlobalVertexIndex(int sideVertexIndex, int iSde) {
		return sideVertexIndex;
	}
	
	/**
	 * The index goes through the side-to-global mapping and then getCopyVertex, which hands back
	 * the element held in the vertex list.
	 */
	public Point3f vertex(int i, int iSide) {
		return getCopyVertex(sideVertexIndexToGlobalVertexIndex(i, iSide), false);
	}
	
	public int nbVertices(int iSide) {
		return nbVertices();
	}
	
	/**
	 * The side-taking picking helpers ignore iSide and use the parent's single-side
	 * implementations.
	 */
	public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, int iSide, RvCanvas3D canvas) {
		return super.getClosestVertexIndexOnScreen(mouseX, mouseY, canvas);
	}
	
	public int getClosestSegmentIndexOnScreen(int mouseX, int mouseY, int iSide, Transform3D localRefToVW, RvCanvas3D canvas) {
		return super.getClosestSegmentIndexOnScreen(mouseX, mouseY, localRefToVW, canvas);
	}
	
	public int getClosestNextPointIndexOnScreen(Point3d pointCoordsVW, int iSide, Transform3D localRefToVW, RvCanvas3D canvas) {
		return super.getClosestNextPointIndexOnScreen(pointCoordsVW, localRefToVW, canvas);
	}
	
	public void setSelectedVertexIndex(int s, int iSide, boolean bFireEvent) {
		setSelectedVertexIndex(sideVertexIndexToGlobalVertexIndex(s, iSide), bFireEvent);
	}
	

	/**
	 * Detection results are cleared, and then processFitAlgoData_DUM reacts to the now empty
	 * manager; afterwards isDetected and fitAlgoProcessed return false.
	 */
	public void removeFitAlgoData_DUM() {
		m_fitAlgoDataManager.removeAllConfigurationItems();
		processFitAlgoData_DUM();
	}
	
	public void processFitAlgoData_DUM() {
		// methode surchargee dans les classes derivees.
	}
	


	/**
	 * The frame is reset to null first, so a call with incomplete data leaves no frame rather than
	 * a stale one.
	 */
	public void processTheoricData_DUM(RvMessageManager messageMgr) {
		m_theoricCartesian = null;

		Vector3d uReal=null, vReal=null;
		Point3d centerReal=null;


		String configValue = (String)m_theoricDataManager.getConfigurationItem("U");
		if(configValue!=null) {
			// The value must hold three numbers separated by single spaces, for example "1 0 0".
			// Leading and trailing spaces are trimmed, but a double space yields an empty token on
			// which Double.parseDouble throws.
			String strSplit[] = configValue.trim().split(" ");
			uReal = new Vector3d(Double.parseDouble(strSplit[0]),Double.parseDouble(strSplit[1]),Double.parseDouble(strSplit[2]));	
			if(uReal.length()==0)
				Rvlog.logger.error("Theoric vector U is null and should not be for item " + (m_name!=null ? m_name : ""));
			uReal.normalize();
		}

		configValue  = (String)m_theoricDataManager.getConfigurationItem("V");
		if(configValue!=null) {
			String strSplit[] = configValue.trim().split(" ");
			vReal = new Vector3d(Double.parseDouble(strSplit[0]),Double.parseDouble(strSplit[1]),Double.parseDouble(strSplit[2]));
			if(vReal.length()==0)
				Rvlog.logger.error("Theoric vector V is null and should not be for item " + (m_name!=null ? m_name : ""));
			vReal.normalize();
		}

		configValue  = (String)m_theoricDataManager.getConfigurationItem("CENTER");
		if(configValue!=null) {
			String strSplit[] = configValue.trim().split(" ");
			centerReal = new Point3d(Double.parseDouble(strSplit[0]),Double.parseDouble(strSplit[1]),Double.parseDouble(strSplit[2]));
		}

		if(uReal!=null & vReal!=null && centerReal!=null) {
			// The configuration values are expressed in the project's native system, while the
			// frame is kept in the data system, so each value goes through getCopyNatifToData
			// before the frame is built.
			Point3d center  = getRelatedProject().getCopyNatifToData(centerReal, true);
			Vector3d u      = getRelatedProject().getCopyNatifToData(uReal, true);
			Vector3d v      = getRelatedProject().getCopyNatifToData(vReal, true);

			m_theoricCartesian = new RvCartesianSystem();
			m_theoricCartesian.setAxis(u, v, false, false);
			m_theoricCartesian.setOrigin(center);
		} else {
				Rvlog.logger.error(getName() + ": ce cas ne devrait pas se produire!");
		}

		// The lengths are optional: an absent key keeps the previous value, which is 0 on a new
		// item.
		if(m_theoricDataManager.containsConfigurationItem("LENGTH U")) {
			m_theoricLengthU = Double.parseDouble((String)m_theoricDataManager.getConfigurationItem("LENGTH U"));
		}

		if(m_theoricDataManager.containsConfigurationItem("LENGTH V")) {
			m_theoricLengthV = Double.parseDouble((String)m_theoricDataManager.getConfigurationItem("LENGTH V"));
		}
		
		if(m_theoricDataManager.containsConfigurationItem("LENGTH VINT")) {
			m_theoricLengthVInt = Double.parseDouble((String)m_theoricDataManager.getConfigurationItem("LENGTH VINT"));
		}
		
		if(m_theoricDataManager.containsConfigurationItem("LENGTH N")) {
			m_theoricLengthN = Double.parseDouble((String)m_theoricDataManager.getConfigurationItem("LENGTH N"));
		}
		

		// The visible locators are computed only while the list is null, so a list loaded from a
		// description or set by updateVisibilities is kept; calculateBestVisibleLocatorNames
		// returns null in this class.
		if(m_bestVisibleLocatorNames==null)
			m_bestVisibleLocatorNames = calculateBestVisibleLocatorNames(RvDUS.nbMaxAttachedLocatorsAllowed, messageMgr);

		setDrawnByDefault_DUM(true);
		// The first name is copied into the theoretical data as SRC LOCATOR NAME and into the
		// item's source locator; a null or empty list changes neither.
		if(!RvUtil.isNullOrEmpty(m_bestVisibleLocatorNames)) {
			m_theoricDataManager.setConfigurationItem("SRC LOCATOR NAME", m_bestVisibleLocatorNames.get(0));
			setSourceLocatorName(m_bestVisibleLocatorNames.get(0), false);
		}
	}
	
	
	/**
	 * BEST VISIBLE LOCATORS must hold an ArrayList of names, because the value is cast to that
	 * type. With a null manager or updateVisibility false, nothing changes.
	 */
	public void updateVisibilities(RvConfigurationManager visibilityManager, boolean updateVisibility) {
		if(visibilityManager==null)
			return;

		if(updateVisibility) {
			m_bestVisibleLocatorNames = (ArrayList<String>)visibilityManager.getConfigurationItem("BEST VISIBLE LOCATORS");
			setDrawnByDefault_DUM(true);
		}
	}
	
	/**
	 * Builds the set of actions a theoretical update needs, or returns null when there is nothing
	 * to do. In this class getVisibilityStations returns null and checkVisibilityChanged returns
	 * false, so the method returns null before recording any action.
	 */
	public RvConfigurationManager calculateTheoricDataUpdateAction(RvMessageManager messageMgr) {
		
		// The flag starts at "YES" and is replaced by the entry paired with the first status in
		// statusTable that matches the current workflow status.
		String updateVisibilityFlag = "YES"; // default
		if(m_workflowStatus!=null) {
			if(statusTable!=null) {
				for(int i = 0; i<statusTable.length; i++) {
					if(isSameWorkflowStatus(statusTable[i])){
						  updateVisibilityFlag = statusTableUpdateVisibilityFlag[i];
						  break;
					}
				}
			}
			
		}

		if(updateVisibilityFlag=="NO")
			return null;

		RvConfigurationManager actionsToPerform = new RvConfigurationManager();
		RvConfigurationManager visibilityResultMgr = getVisibilityStations(RvDUS.nbMaxAttachedLocatorsAllowed, updateVisibilityFlag, messageMgr);
		
		boolean bCheckVisibilityChange = checkVisibilityChanged(visibilityResultMgr);
		if(!bCheckVisibilityChange)
			return null;
		
		// The visibility result manager is stored under VISIBILITY MANAGER next to UPDATE
		// VISIBILITY, and OPTIMIZE VISIBILITY is added only once an optimization has been
		// calculated.
		actionsToPerform.setConfigurationItem("VISIBILITY MANAGER", visibilityResultMgr);
		actionsToPerform.setConfigurationItem("UPDATE VISIBILITY", true);
	
		if(m_bVisibilityOptimizationCalculated)
			actionsToPerform.setConfigurationItem("OPTIMIZE VISIBILITY", true);
		
		// Two-sided items request bounding-rectangle data per side, under keys ending in 0 and 1;
		// one-sided items use a single key. In both cases the request is recorded only when a
		// bounding rectangle can be built.
		if(isTwoSided())
		{
			boolean bAllowUpdateSide[] = new boolean[2];

			bAllowUpdateSide[0] = updateVisibilityFlag=="YES" || updateVisibilityFlag=="YES_FRONT"; 
			bAllowUpdateSide[1] = updateVisibilityFlag=="YES" || updateVisibilityFlag=="YES_BACK"; 

			for(int iSide=0; iSide<2; iSide++) {		
				RvBoundingRectangleManager BRMgr = getBoundingRectangleManager(iSide);
				if(BRMgr!=null) {
					actionsToPerform.setConfigurationItem("GENERATE BOUNDING RECTANGLE DATA " + iSide, Boolean.valueOf(true));
				}
			}

		}
		else {
			RvBoundingRectangleManager BRMgr = getBoundingRectangleManager();
			if(BRMgr!=null) 
				actionsToPerform.setConfigurationItem("GENERATE BOUNDING RECTANGLE DATA", Boolean.valueOf(true));
		}
						

		// Only PLATINE ANCRAGE items whose real data came from a finished detection get
		// AUTODETECT; detailedFamily() must not be null at this point.
		if(detailedFamily().equals("PLATINE ANCRAGE")) {
			if(realDataCreationMode()==RvElementGCItem.REAL_DATA_CREATION_MODE_AUTO)
				actionsToPerform.setConfigurationItem("AUTODETECT", Boolean.valueOf(true));
		}
		

		return actionsToPerform;
	}
	
	
	public RvConfigurationManager getVisibilityStations(int nbMaxLocatorsAllowed, String updateVisibilityFlag, RvMessageManager messageMgr) {
		return null;
	}
	
	public void addShapeManager_controlPanel(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode) {}

	@Deprecated
	public void drawOverlay_controlPanel(RvCanvas3D canvas, Graphics2D draw, int iSide, int displayMode) {}
	
	
	/**
	 * The group wraps whatever addShapeManager_controlPanel adds (nothing in this class), carries
	 * the item id and holds the item as user data. Java 3D accepts capability changes only before
	 * a node is live, so detach, child read/write/extend and bounds access are enabled before the
	 * group is attached.
	 */
	public RvDEItemShapeManager getShapeManager_controlPanel(RvCanvas3D canvas, int iSide, int displayMode) {

  	
	  	RvDEItemBranchGroup bg = new RvDEItemBranchGroup(id());
	  	bg.setCapability(BranchGroup.ALLOW_DETACH);
	  	bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
	  	bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
	  	bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
	  	bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
	  	bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
	  	bg.setUserData(this);
		addShapeManager_controlPanel(bg, canvas, iSide, displayMode);
		
  	  	RvDEItemShapeManager mgrShapeBG = new RvDEItemShapeManager();
  	  	
  	  	mgrShapeBG.item=this;
  	  	mgrShapeBG.itemBranchGroup = bg;
  	  	
  	  	return mgrShapeBG;
	}
	

	
	/**
	 * True only when a bounding rectangle can be parsed from the theoretical data;
	 * getBoundingRectangleManager returns null without one and otherwise always sets the
	 * rectangle.
	 */
	public boolean isLocalized() {
		RvBoundingRectangleManager BRMgr = getBoundingRectangleManager();
		
		if(BRMgr==null)
			return false;

		if(BRMgr.boundingRectangle==null)
			return false;
		
		return true;
	}

	public String isLocalizedString() {
		return (isLocalized() ? STRUCTURE_LOCALIZED : STRUCTURE_NOT_LOCALIZED);
	}

	/**
	 * Same test as fitAlgoProcessed: the PROCESSED entry must exist and equal the string "1".
	 */
	public boolean isDetected() 
	{
		if(m_fitAlgoDataManager.containsConfigurationItem(PROCESSED) && 
				m_fitAlgoDataManager.getConfigurationItem(PROCESSED).equals("1"))
			return true;

		return false;
	}

	public String isDetectedString() {
		return isDetected() ? STRUCTURE_DETECTED : STRUCTURE_NOT_DETECTED;
	}
		
	// pour connaître le résultat de l'algo de fit point cloud
	public int fitAlgoStructureComplianceFlag() {
		return FLAG_ALGO_RESULT_STRUCTURE_COMPLIANCE_UNKNOWN;
	}
	
	/**
	 * Flag 1 gives "C", 0 gives "NC", and -1 or any other value gives the empty short string.
	 */
	@Reflect
	public String fitAlgoStructureComplianceFlagStr() {
		
		switch(fitAlgoStructureComplianceFlag()) {
			case FLAG_ALGO_RESULT_STRUCTURE_COMPLIANT:
				return RvElementGCItem.CRITERIA_COMPLIANT_SHORTSTRING;
			case FLAG_ALGO_RESULT_STRUCTURE_NOT_COMPLIANT:
				return RvElementGCItem.CRITERIA_NOT_COMPLIANT_SHORTSTRING;
			case FLAG_ALGO_RESULT_STRUCTURE_COMPLIANCE_UNKNOWN:
			default:
				return RvElementGCItem.CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
		
		}
	}
	
	/**
	 * A finished detection takes precedence: with PROCESSED "1" the mode is AUTO even when
	 * m_realDataAvailable is also true, and MANUAL requires real data without a finished
	 * detection.
	 */
	@Reflect
	public int realDataCreationMode() {
		if(m_fitAlgoDataManager!=null && m_fitAlgoDataManager.containsConfigurationItem(PROCESSED) &&
			m_fitAlgoDataManager.getConfigurationItem(PROCESSED).equals("1"))
			return REAL_DATA_CREATION_MODE_AUTO;
		
		if(m_realDataAvailable)
			return REAL_DATA_CREATION_MODE_MANUAL;
		
		return REAL_DATA_CREATION_MODE_NONE;
	}
	
	/**
	 * The labels AUTO, MANUEL and AUCUN correspond to the modes 1, 0 and -1; unknown values also
	 * give AUCUN.
	 */
	@Reflect
	public String realDataCreationModeStr() {
		switch(realDataCreationMode()) {
			case REAL_DATA_CREATION_MODE_AUTO:
				return "AUTO";
			case REAL_DATA_CREATION_MODE_MANUAL:
				return "MANUEL";
			case REAL_DATA_CREATION_MODE_NONE:
			default:
				return "AUCUN";
		}
	}
	
	
	public boolean fitAlgoProcessed() {
		if(m_fitAlgoDataManager.containsConfigurationItem(PROCESSED) && 
				m_fitAlgoDataManager.getConfigurationItem(PROCESSED).equals("1"))
			return true;
		
		return false;
	}
	
	/**
	 * The box sits in the theoretical frame, not in the bounding-rectangle frame. Its half-sizes
	 * come from the bounding rectangle lengths, plus a fixed half-thickness of 0.2 along the
	 * normal: lengths 1.0 by 0.6 give half-sizes 0.5, 0.3 and 0.2. The result is null without a
	 * bounding rectangle.
	 */
	public RvGenericBoxItem getBoundingGeometry() {
		RvBoundingRectangleManager boundingRectangleMgr = getBoundingRectangleManager();
		if(boundingRectangleMgr==null)
			return null;
		
		RvCartesianSystem cartesian = m_theoricCartesian;
		double demiEpaisseur = 0.2;
		double halfLenghtN = demiEpaisseur; 					
		
		double halfLengthU = 0.5*boundingRectangleMgr.boundingRectangleLengthU;
		double halfLengthV = 0.5*boundingRectangleMgr.boundingRectangleLengthV;
		RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, getRelatedProject(), halfLengthU, halfLengthV, halfLenghtN, "", overridenTransparency(), false, false, false, false, false);
		return box;
	}
	
	
	/**
	 * A fresh manager is built from the theoretical data on each call; without a BOUNDING
	 * RECTANGLE or THEORIC BOUNDING RECTANGLE entry the result is null. When their keys are
	 * absent, the lengths keep the manager's defaults.
	 */
	public RvBoundingRectangleManager getBoundingRectangleManager() {
		RvConfigurationManager theoricDataMgr = theoricDataManager();
		List<Point3d> theoBoundingRectangle = theoricBoundingRectangle();

		if(theoBoundingRectangle==null)
			return null;
		
		RvBoundingRectangleManager resultMgr = new RvBoundingRectangleManager();
		
		resultMgr.boundingRectangle = theoBoundingRectangle;
		
		String boundingRectangleLengthUStr=getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH U");
		String boundingRectangleLengthVStr=getTheoricDataWithFallBack(theoricDataMgr, "BOUNDING RECTANGLE LENGTH V");

		
		if(boundingRectangleLengthUStr!=null)
			resultMgr.boundingRectangleLengthU = Double.parseDouble(boundingRectangleLengthUStr);
		
		if(boundingRectangleLengthVStr!=null)
			resultMgr.boundingRectangleLengthV = Double.parseDouble(boundingRectangleLengthVStr);
		
		
		// The texture coordinates follow the four rectangle corners in order: (0,0), (0,1), (1,1),
		// (1,0).
		ArrayList<Point2f> boundingRectTexCoord = new ArrayList<Point2f>();
		boundingRectTexCoord.add(new Point2f(0f, 0f));
		boundingRectTexCoord.add(new Point2f(0f, 1f));
		boundingRectTexCoord.add(new Point2f(1f, 1f));
		boundingRectTexCoord.add(new Point2f(1f, 0f));
		resultMgr.boundingRectangleTextureCoords = boundingRectTexCoord;
	
	
		// Attached files live in <DE directory>/<item id>, the same folder that
		// getDetectionEntryParameters uses for detection output.
		String textureDirectory=m_project.getDE().DEDirectory() + "/" + attachedFileName();
		String boundingTextureFn=null;
		
		boolean bWithBoundingTexture=false;
		// A flag counts only when it is stored exactly as "1", and a filename is read only when
		// its flag is on.
		if(theoricDataMgr.containsConfigurationItem("WITH BOUNDING TEXTURE") && theoricDataMgr.getConfigurationItem("WITH BOUNDING TEXTURE").equals("1"))
			bWithBoundingTexture=true;
		
		if(bWithBoundingTexture)
			boundingTextureFn = (String)theoricDataMgr.getConfigurationItem("BOUNDING TEXTURE FILENAME");

		String boundingPointBufferFn=null;
		
		boolean bWithBoundingPointBuffer=false;
		if(theoricDataMgr.containsConfigurationItem("WITH BOUNDING POINT BUFFER") && theoricDataMgr.getConfigurationItem("WITH BOUNDING POINT BUFFER").equals("1"))
			bWithBoundingPointBuffer=true;
		
		if(bWithBoundingPointBuffer)
			boundingPointBufferFn = (String)theoricDataMgr.getConfigurationItem("BOUNDING POINT BUFFER FILENAME");

		
		resultMgr.boundingPointBufferFilename = textureDirectory + "/" + boundingPointBufferFn;

		
		// The texture path is set only when the flag is on and a filename was found; otherwise the
		// manager keeps its default texture filename.
		if ((bWithBoundingTexture) && textureDirectory!=null && boundingTextureFn!=null) {
			resultMgr.boundingTextureFilename = textureDirectory + "/" + boundingTextureFn;
		}



		return resultMgr;
	}

	/**
	 * Exactly four corners are parsed from the first twelve numbers, separated by single spaces.
	 * Fewer tokens throw, and extra tokens are ignored. A triple (a, b, c) becomes the point (-a,
	 * c, b), so a string starting "1 2 3" gives the first corner (-1, 3, 2).
	 */
	public List<Point3d> theoricBoundingRectangle() {
		String boundingRectangleStr=getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE");
		
		if(boundingRectangleStr==null)
			return null;
			
		List<Point3d> theoBoundingRectangle = new ArrayList<Point3d>();
		
		String tmpSplit[] = boundingRectangleStr.trim().split(" ");
		int ctr=0;

		// chaque sommet est stocké sous la forme (-x, z, y)
		theoBoundingRectangle.add(new Point3d(
				-Double.parseDouble(tmpSplit[ctr].trim()),
				Double.parseDouble(tmpSplit[ctr+2].trim()),
				Double.parseDouble(tmpSplit[ctr+1].trim())
				));
		ctr+=3;

		theoBoundingRectangle.add(new Point3d(
				-Double.parseDouble(tmpSplit[ctr].trim()),
				Double.parseDouble(tmpSplit[ctr+2].trim()),
				Double.parseDouble(tmpSplit[ctr+1].trim())
				));	
		ctr+=3;

		theoBoundingRectangle.add(new Point3d(
				-Double.parseDouble(tmpSplit[ctr].trim()),
				Double.parseDouble(tmpSplit[ctr+2].trim()),
				Double.parseDouble(tmpSplit[ctr+1].trim())
				));
		ctr+=3;

		theoBoundingRectangle.add(new Point3d(
				-Double.parseDouble(tmpSplit[ctr].trim()),
				Double.parseDouble(tmpSplit[ctr+2].trim()),
				Double.parseDouble(tmpSplit[ctr+1].trim())
				));
		ctr+=3;
	
		return theoBoundingRectangle;
	}
	
	/**
	 * key is looked up first and then "THEORIC " + key, for example BOUNDING RECTANGLE and then
	 * THEORIC BOUNDING RECTANGLE. The result is null when neither exists, and a non-string value
	 * makes the cast throw.
	 */
	static public String getTheoricDataWithFallBack(RvConfigurationManager theoricDataMgr, String key) {
		String value = (String)theoricDataMgr.getConfigurationItem(key);
		if(value==null)
			value = (String)theoricDataMgr.getConfigurationItem("THEORIC " + key);
		return value;
	}
	
	/**
	 * Only the exact string "1" counts as on; a missing key gives false. withBoundingTexture below
	 * follows the same rule.
	 */
	public boolean withBoundingPointBuffer() {
		
		RvConfigurationManager mgr=theoricDataManager();
		if(!mgr.containsConfigurationItem("WITH BOUNDING POINT BUFFER"))
			return false;
			
		String flag = (String)mgr.getConfigurationItem("WITH BOUNDING POINT BUFFER");
		if(flag.equals("1"))
			return true;
		else
			return false;
	}
		
	public boolean withBoundingTexture() {
		
		RvConfigurationManager mgr=theoricDataManager();
		if(!mgr.containsConfigurationItem("WITH BOUNDING TEXTURE"))
			return false;
			
		String flag = (String)mgr.getConfigurationItem("WITH BOUNDING TEXTURE");
		if(flag.equals("1"))
			return true;
		else
			return false;
	}
	
	/**
	 * Reads the raw TEXTURE DIRECTORY entry, with no fallback key and no item-id folder, unlike
	 * the paths built in getBoundingRectangleManager.
	 */
	public String textureDirectory() {
		return (String)theoricDataManager().getConfigurationItem("TEXTURE DIRECTORY");
	}
	
	public String boundingTextureFilename() {
		return (String)theoricDataManager().getConfigurationItem("BOUNDING TEXTURE FILENAME");
	}
	
	public String boundingPointBufferFilename() {
		return (String)theoricDataManager().getConfigurationItem("BOUNDING POINT BUFFER FILENAME");
	}
	
	/**
	 * Parsed by setFromString from the text that updateTheoricDataManager stores with getAsString;
	 * the result is null when neither form of the key is present.
	 */
	public RvCartesianSystem theoricBoundingCartesian() {
		String cartesianStr=getTheoricDataWithFallBack(theoricDataManager(), "BOUNDING RECTANGLE CARTESIAN");
    			
    	if(cartesianStr==null)
    		return null;
    
    	RvCartesianSystem cartesian = new RvCartesianSystem();
    	cartesian.setFromString(cartesianStr);
    			
		return cartesian;
	}

	
	public List<String> calculateBestVisibleLocatorNames(int nbMaxLocatorsAllowed, RvMessageManager messageMgr) {
		return null;
	}
	

	/**
	 * Copies a detection helper's results into the theoretical data. Each corner is rounded to
	 * three decimals and written as (-x, z, y), the layout theoricBoundingRectangle reads back:
	 * (1.23456, 2, 3) becomes "-1.235 3.0 2.0", which reads back as (1.235, 2.0, 3.0).
	 */
	public void updateTheoricDataManager(RvAlgoDetectionHelperRectangle2D helper, boolean bFireEvent) {
		
		List<Point3d> theoricBoundingRectangle = helper.theoricBoundingRectangle;
		String rectangleStr="";
		double precision=1000;
		
		if(theoricBoundingRectangle!=null)
		{
			for(Point3d P : theoricBoundingRectangle)
			{
				double x=Math.round(P.x*precision)/precision;
				double y=Math.round(P.y*precision)/precision;
				double z=Math.round(P.z*precision)/precision;
				
				String strP=(-x) + " " + z + " " + y;
			
				if(rectangleStr.equals(""))
					rectangleStr = strP ;
				else 
					rectangleStr += (" " + strP);
				
			}
		
			// The rectangle and its lengths change only when the helper has a rectangle. The
			// texture and point-buffer entries are only ever switched on here; this method never
			// switches them back off.
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE", rectangleStr);
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH U", String.valueOf(helper.boundingRectangleWidth));
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE LENGTH V", String.valueOf(helper.boundingRectangleHeight));
		}
		
		
		Path textureDirectory			 = helper.textureDirectory;
		boolean bWithBoundingTexture 	 = helper.withBoundingTexture;
		boolean bWithBoundingPointBuffer = helper.withBoundingPointBuffer;
		String boundingTextureFn		 = helper.boundingTextureFilename;
		String boundingPointBufferFn	 = helper.boundingPointBufferFilename;
		
		if (bWithBoundingTexture && textureDirectory!=null && boundingTextureFn!=null)
		{
			m_theoricDataManager.setConfigurationItem("WITH BOUNDING TEXTURE", "1");
			m_theoricDataManager.setConfigurationItem("BOUNDING TEXTURE FILENAME", boundingTextureFn);			
		}
		
		if (bWithBoundingPointBuffer && textureDirectory!=null && boundingPointBufferFn!=null)
		{
			m_theoricDataManager.setConfigurationItem("WITH BOUNDING POINT BUFFER", "1");
			m_theoricDataManager.setConfigurationItem("BOUNDING POINT BUFFER FILENAME", boundingPointBufferFn);			
		}
		
		// Ajout des données du cartesien theorique du bounding rectangle 
		RvCartesianSystem theoBoundingCartesian   = helper.adjustedPlaneCartesian;
		if (theoBoundingCartesian!=null)
			m_theoricDataManager.setConfigurationItem("BOUNDING RECTANGLE CARTESIAN", theoBoundingCartesian.getAsString());
		
		
		// The modification date is updated in every case; bFireEvent chooses whether the
		// specific-data event is sent and is also passed to setDateModified.
		if(bFireEvent)
			fireEventSpecificDataModified(false);
		
		setDateModified(new Date(), bFireEvent);
	}
	
	
	
	/**
	 * Returns a manager whose HELPER entry is a detection helper configured from the project
	 * settings in RvDUS and from the item's theoretical frame and lengths.
	 */
	public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager) {
		
		RvConfigurationManager detectionEntryParamManager = new RvConfigurationManager();
		
		RvAlgoDetectionHelperRectangle2D helper = new RvAlgoDetectionHelperRectangle2D(getRelatedProject());
		detectionEntryParamManager.setConfigurationItem("HELPER", helper);

		
		helper.itemKey=getName();
		helper.searchAreaThickness=RvDUS.searchAreaThickness;
		helper.localNormalCalculationNbPointsMin=RvDUS.localNormalCalculationNbPointsMin;									
		helper.resolutionScan=RvDUS.resolutionScan;
		// The initial grid cell size scales with the scan resolution: a ratio of 2 and a
		// resolution of 0.005 give cells of 0.01.
		helper.gridInitialCellSize = RvDUS.gridInitialCellSizeWRTprecisionScanRatio*RvDUS.resolutionScan;						
		helper.gridDensityRatioMinAllowed = RvDUS.gridDensityRatioMinAllowed;							
		helper.gridDensityCalculationSearchRange = RvDUS.gridDensityCalculationSearchRange;					
		helper.colorDeviationNeighborhoodRangeInGrid = RvDUS.colorDeviationNeighborhoodRangeInGrid;					
		helper.colorDeltaAllowed = RvDUS.colorDeltaAllowed;						
		helper.colorDeviationAllowed = RvDUS.colorDeviationAllowed;					
		helper.intensityAdjustPercentThreshold = RvDUS.intensityAdjustPercentThreshold;					
		
		helper.saveAlgoStepResults = RvDUS.saveIntermediaryResults; 
		helper.informUserIfFailure = false;								
		
		helper.boundingRectangleMinSize = RvDUS.boundingRectangleMinSize;

		helper.addSpatialIndexingHelpers(RvProjectManager.getAllLoadedSpatialIndexingHelpers());
		
		helper.acquisitionKey=acquisitionKey;
		
		helper.createBoundingTexture=false;
		helper.textureFormat = ImageFileExt.JPG;
		helper.precisionTexture = RvDUS.precisionTextureWhenHighQuality;
    
		helper.srcLocator=null;
		// The helper receives its own copy of the theoretical frame, so m_theoricCartesian must be
		// set before this call.
		helper.theoricCartesian=new RvCartesianSystem(m_theoricCartesian);
		
		helper.pointQuality=RvDepthBuffer.DepthBufferPointQuality.STANDARD;
		
		double theoricLengthU=theoricLengthU();
		double theoricLengthV=theoricLengthV();
		double theoricLengthN=theoricLengthN();
		// Zero lengths are only logged; the helper still receives them.
		if(theoricLengthU==0 || theoricLengthV==0) 
			Rvlog.logger.error("PB => theoricLengthU = " + theoricLengthU + " and theoricLengthV = " + theoricLengthV + " for item " + getName());
		
		helper.theoricLengthU=theoricLengthU;
		helper.theoricLengthV=theoricLengthV;
		helper.theoricLengthN=theoricLengthN;
		
		// The normal radius grows with the larger theoretical side: a ratio of 0.1 with sides 0.4
		// and 0.2 gives 0.04. The same value serves as the colour range and is doubled (0.08) for
		// the grid form range.
		double localNormalCalculationRadius = RvDUS.localNormalCalculationRadiusRatio*Math.max(theoricLengthU, theoricLengthV);
		helper.localNormalCalculationRadius = localNormalCalculationRadius;
		helper.colorIdentificationNeighborhoodRange = localNormalCalculationRadius;
		
		
		helper.gridFormNeighborhoodRange = 2.0*localNormalCalculationRadius;
		
		// Il faut écrire dans le répertoire de l'item
		Path outputDir = Paths.get(m_project.getDE().DEDirectory(), Long.toString(id()));
		
		helper.algoResultPath=outputDir;

		helper.algoResultPrefix=getName();
		helper.boundingTextureFnNoExtension="BoundingTextureImage";
		helper.textureFnNoExtension="TextureImage";
		
		Point3f theoreticalC = helper.theoricCartesian.origin();
	
		helper.textureDirectory=outputDir;
		helper.computeBoundingRectangleData=true;
		helper.createBoundingTexture=true;

		// The search is centred on the theoretical origin. A search direction, the unit vector
		// from the locator's eye to that centre, is computed only when a source locator is set.
		helper.searchCenter = new Point3d(theoreticalC); // this is the theoretical center 				
		if(helper.srcLocator!=null)
		{	
			Point3d eye = helper.srcLocator.position();	
			Vector3d direction = new Vector3d(theoreticalC.x - eye.x, theoreticalC.y - eye.y, theoreticalC.z - eye.z);	
			direction.normalize();
			 				
			helper.searchDirection = direction;
		}

		helper.structureComplianceDeltaMaxAllowed = RvDUS.structureComplianceDeltaMaxAllowed;
		
		helper.bewareOfHolesWhenSmudging = false;							


		helper.isDetectionUsingImage=isDetectionUsingImage();
		
		return detectionEntryParamManager;
	}

	
	/**
	 * Opens the item's folder in the system file browser only for localized items, only when the
	 * desktop is supported and only when the folder exists; failures are logged at debug level and
	 * not rethrown.
	 */
	public void openTechnicalFolder() {
		
		if(!isLocalized())
			return;
		
		if (Desktop.isDesktopSupported()) {
			try {
				String outputDir=m_project.getDE().DEDirectory() + "/" + id();
				
				File f = new File(outputDir); 
				if(f.exists())
					Desktop.getDesktop().open(new File(outputDir));

			} catch (Exception e1) {
				Rvlog.logger.debug(Rvlog.toString(e1));
			}
		}
	}
	
	/**
	 * Writes one row in which field i goes to column startColId + i, each value fetched by name
	 * through writeCellXLS, and returns rowId + 1 as the next free row. Fields with unsupported
	 * values leave their cells empty.
	 */
	public int writeXLS(XSSFSheet sheet, String[] fieldNames, int rowId, int startColId) {
		Row row = sheet.createRow(rowId);

		int ctr=0;
		for(String fldname : fieldNames) {
			Cell cell = row.createCell(startColId + ctr);
			writeCellXLS(cell, fldname);

			ctr++;
		}

		rowId++;
		return rowId;
	}
	
	/**
	 * The field is resolved through invoke with argument parsing, so "getStringDAC#POSITION_X"
	 * calls getStringDAC("POSITION_X"). Strings, booleans, dates, integers and finite doubles or
	 * floats are written; null, infinite numbers and other types leave the cell empty and return
	 * false.
	 */
	public boolean writeCellXLS(Cell cell, String fldname) {
		if (cell==null || fldname==null)
			return false;
		
		Object res = invoke(fldname, true); 
		if (res==null)
			return false;
		
		boolean bSomethingWasDone=false;
		
		if(res instanceof String) {
			cell.setCellValue((String)res);
			bSomethingWasDone=true;
		} else if(res instanceof Boolean) {
			cell.setCellValue((Boolean)res);
			bSomethingWasDone=true;
		} else if(res instanceof Date) {
			cell.setCellValue((Date)res);
			bSomethingWasDone=true;
		} else if(res instanceof Double && ((Double)res)!= Double.POSITIVE_INFINITY && ((Double)res)!= Double.NEGATIVE_INFINITY ) {
			cell.setCellValue((Double)res);
			bSomethingWasDone=true;
		} else if(res instanceof Float && ((Float)res)!= Float.POSITIVE_INFINITY && ((Float)res)!= Float.NEGATIVE_INFINITY )  {
			cell.setCellValue((Float)res);
			bSomethingWasDone=true;
		} else if(res instanceof Integer) {
			cell.setCellValue((Integer)res);
			bSomethingWasDone=true;
		}
		
		return bSomethingWasDone;
	}
	
	public void setCalculatedData_DUM(RvCartesianSystem cartesian, double lengthU, double lengthV, RvLocator locator) {}
	
	public boolean checkVisibilityChanged(RvConfigurationManager visibilityResultMgr) {
		return false;
	}
	
	/**
	 * Defaults to the famille metadata. The family string selects the RAIL branches in drawing and
	 * compliance and the AUTODETECT action for PLATINE ANCRAGE.
	 */
	public String detailedFamily() {
		return family();
	}
	

	@Deprecated
	public String getEnhancedDetailedFamily() {
		return detailedFamily();
	}


	/**
	 * Each of these Reflect accessors returns a metadata string by its key, null when the entry is
	 * absent, and can be reached by name through invoke.
	 */
	@Reflect
	public String family() {
		return getStringMetadata("famille");
	}
	
	@Reflect
	public String typeGC() {
		return getStringMetadata("typeGC");
	}

	@Reflect
	public String localGEN() {
		return getStringMetadata("localGEN");
	}

	@Reflect
	public String voile() {
		return getStringMetadata("voile");
	}

	@Reflect
	public String position() {
		return getStringMetadata("position");
	}

	@Reflect
	public String equipment() {
		return getStringMetadata("equipment");
	}

	@Reflect
	public String cotraitant() {
		return getStringMetadata("cotraitant");
	}

	
	
	
	/**
	 * The side-taking bounding-data accessors below ignore iSide and return the one-sided values.
	 */
	public RvBoundingRectangleManager getBoundingRectangleManager(int iSide) {
		return getBoundingRectangleManager();
	}
	
	public List<Point3d> theoricBoundingRectangle(int iSide) {
		return theoricBoundingRectangle();
	}
	

	
	public boolean withBoundingPointBuffer(int iSide) {
		return withBoundingPointBuffer();
	}
	
	public boolean withBoundingTexture(int iSide) {
		return withBoundingTexture();
	}
	
	public String textureDirectory(int iSide) {
		return textureDirectory();
	}
	
	public String boundingTextureFilename(int iSide) {
		return boundingTextureFilename();
	}
	
	public String boundingPointBufferFilename(int iSide) {
		return boundingPointBufferFilename();
	}

	public RvCartesianSystem theoricBoundingCartesian(int iSide) {
		return theoricBoundingCartesian();
	}

	
	public boolean initializeRealStructureFromTheoric_DUM() {
		return false;
	}
	
	/**
	 * Empty in this class; this string is what RvDUS receives when choosing the in-plane
	 * tolerance, and getStructuralPosition plays the same role for the normal tolerance.
	 */
	public String getStructuralType() {
		return "";
	}

	public String getStructuralPosition() {
		return "";
	}
	
    
    
    /**
     * Tolerance range for the offset along a world axis named POSITION_X, POSITION_Y or
     * POSITION_Z; other ids, or a missing frame, give null.
     */
    public Point2d offsetPositionAllowed(String realAxisId) {
    	if(m_theoricCartesian==null)
    		return null;
    	
    	Vector3d realAxis = null;
    	
    	switch(realAxisId) {
			case "POSITION_X":
	    		// range user x
		    	realAxis = new Vector3d(1,0,0);
		    	break;
			case "POSITION_Y":
		    	// range user y
		    	realAxis = new Vector3d(0,1,0);
		    	break;
			case "POSITION_Z":
		    	// range user z
		    	realAxis= new Vector3d(0,0,1);
		    	break;
    	}
    	
    	if(realAxis==null)
    		return null; 
		
    	// theorical cartesian plane axis n
	    Vector3f  n = m_theoricCartesian.axisZ();
	    // The theoretical normal is taken back to the native system and compared with the axis.
	    // When the absolute dot product is under 0.001 the axis lies in the element's plane and
	    // the in-plane tolerance t gives (-t, t); otherwise the normal range applies. A wall with
	    // normal (1,0,0) therefore uses the in-plane range for Y and Z and the normal range for X.
	    Vector3d  nReal = getRelatedProject().getCopyDataToNatif(n, true);
	   	
	    double scalN=RvUtilGeom.produitScalaire(realAxis, nReal);
	    
	    // axe dans le plan
	    if(Math.abs(scalN)<0.001) {
	    	double threshold= Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
	    	
	    	return new Point2d(-threshold, threshold);   	
	    } else {	
	    	// normal
	    	return RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());	
    	}
    }
    
    public String offsetPositionAllowedStr(String realAxisId) {
    	return RvDUS.metricRangeAllowedStr(offsetPositionAllowed(realAxisId));
    }
    
    public String sourceLocatorName(int iSide) {
    	return sourceLocatorName();
    }
	 
	/**
	 * The side text must parse as an integer such as "1" or "2"; anything else throws
	 * NumberFormatException. The int form then ignores the side in this class.
	 */
	@Reflect
    public String sourceLocatorName(String side)   {
    	return sourceLocatorName(Integer.parseInt(side));
    }
    public boolean isLocalized(String side) {
    	return isLocalized();
    }
    
    public boolean isLocalized(int iSide) {
    	return isLocalized();
    } 
    
	public String isLocalizedString(String side) {
		return isLocalizedString();
	}
	
	public String isLocalizedString(int iSide) {
		return isLocalizedString();
	}
	
	
	/**
	 * The compliance label converters below share one mapping: 1 gives the compliant label (long
	 * C-Conforme or short C), 0 the not-compliant one, and -1 or any other value "?" in long form
	 * and "" in short form.
	 */
	public String isCompliantStr(String criteriaName) {
		int val = isCompliant(criteriaName);
		switch(val) {
		case RvElementGCItem.CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_STRING;
		case RvElementGCItem.CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_STRING;
		case RvElementGCItem.CRITERIA_COMPLIANCE_UNKNOWN:		
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
		}
	}
		
	public String isCompliantShortStr(String criteriaName) {
		int val = isCompliant(criteriaName);
		switch(val) {
		case RvElementGCItem.CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_SHORTSTRING;
		case RvElementGCItem.CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
		case RvElementGCItem.CRITERIA_COMPLIANCE_UNKNOWN:		
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
		}
	}

	/**
	 * With bOnlyMe true the coupled element is ignored; with false both elements are combined
	 * through the coupling table.
	 */
	public String isAllCompliantStr(boolean bOnlyMe) {
		int val = isAllCompliant(bOnlyMe);
		switch(val) {
		case RvElementGCItem.CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_STRING;
		case RvElementGCItem.CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_STRING;
		case RvElementGCItem.CRITERIA_COMPLIANCE_UNKNOWN:		
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
		}
	}
	
	public String isAllCompliantShortStr(boolean bOnlyMe) {
		int val = isAllCompliant(bOnlyMe);
		switch(val) {
		case RvElementGCItem.CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_SHORTSTRING;
		case RvElementGCItem.CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
		case RvElementGCItem.CRITERIA_COMPLIANCE_UNKNOWN:		
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
		}
	}

	
	/**
	 * The side-taking forms rest on isCompliant(criteria, side), which always gives unknown in
	 * this class, and on isAllCompliant(side), which ignores the side.
	 */
	public String isCompliantStr(String criteriaName, int iSide) {
		int val = isCompliant(criteriaName, iSide);
		switch(val) {
		case RvElementGCItem.CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_STRING;
		case RvElementGCItem.CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_STRING;
		case RvElementGCItem.CRITERIA_COMPLIANCE_UNKNOWN:		
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
		}
	}
		
	public String isCompliantShortStr(String criteriaName, int iSide) {
		int val = isCompliant(criteriaName, iSide);
		switch(val) {
		case RvElementGCItem.CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_SHORTSTRING;
		case RvElementGCItem.CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
		case RvElementGCItem.CRITERIA_COMPLIANCE_UNKNOWN:		
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
		}
	}

	public String isAllCompliantStr(int iSide) {
		int val = isAllCompliant(iSide);
		switch(val) {
		case RvElementGCItem.CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_STRING;
		case RvElementGCItem.CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_STRING;
		case RvElementGCItem.CRITERIA_COMPLIANCE_UNKNOWN:		
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_STRING;
		}
	}
	
	public String isAllCompliantShortStr(int iSide) {
		int val = isAllCompliant(iSide);
		switch(val) {
		case RvElementGCItem.CRITERIA_COMPLIANT:
			return CRITERIA_COMPLIANT_SHORTSTRING;
		case RvElementGCItem.CRITERIA_NOT_COMPLIANT:
			return CRITERIA_NOT_COMPLIANT_SHORTSTRING;
		case RvElementGCItem.CRITERIA_COMPLIANCE_UNKNOWN:		
		default:
			return CRITERIA_COMPLIANCE_UNKNOWN_SHORTSTRING;
		}
	}
	
	/**
	 * Null in this class, which makes isCompliant and getValueDACNoUnit answer unknown or null.
	 */
	public RvConfigurationManager getPositionComplianceManager() {
		return null;
	}

	/**
	 * Checks whether the workflow status is the "outside of the scanning zone"
	 * status, in any of the supported languages.
	 */
	protected boolean isStatusOutsideScanningZone() {
		boolean matchString=false;
		
		// The translated label for the current language is tested along with three fixed labels,
		// all case-insensitively, so a status saved in another language still matches.
		RvTranslation statusOutsideScanningAreaTranslated = new RvTranslation("RvElementGCFrame.ttc.statut-horsZone");
		if(isSameWorkflowStatus(statusOutsideScanningAreaTranslated.toString()))
			matchString=true;
		
		if(isSameWorkflowStatus("Outside of the scanning zone"))
			matchString=true;
		
		if(isSameWorkflowStatus("Hors zone"))
			matchString=true;
		
		if(isSameWorkflowStatus("Fuera del área"))
			matchString=true;
		
		return matchString;
	}
	
	/**
	 * An item outside the scanning zone is not required to have real data when it is judged
	 * together with its coupled element.
	 */
	protected boolean isRealDataMandatoryForCoupleAssessment() {
		return !isStatusOutsideScanningZone();
	}

	/**
	 *  - theoricLengthU, theoricLengthV : lengths of oriented box defined in theoricCartesian
	 *  - mesCartesian, theoricCartesian : both in data system
	 */
	public static  void calculateRectanglePositionComplianceManager(RvConfigurationManager mgr
			                                                      , int partIndex
			                                                      , String detailedFamily
			                                                      , RvCartesianSystem theoricCartesian
			                                                      , double theoricLengthU
			                                                      , double theoricLengthV
			                                                      , RvCartesianSystem mesCartesian
			                                                      , RvProject refProject) {
		// Every key comes from askedKey(name, -1, partIndex, flag, ...); in this method the fourth
		// argument is true for planned values and false for measured values and deviations, so
		// each name can hold both. Nothing at all is written when the theoretical frame is
		// invalid.
		RvElementGCSupportFields supportFields = new RvElementGCSupportFields(theoricCartesian,mesCartesian, theoricLengthU, refProject);
		if(!supportFields.isTheoValid) // invalid theoretical cartesian
			return;
		
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_X", -1,partIndex,true,false,false,false,false),  supportFields.theoCenterReal.x);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Y", -1,partIndex,true,false,false,false,false), supportFields.theoCenterReal.y);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Z", -1,partIndex,true,false,false,false,false), supportFields.theoCenterReal.z);
		
		// P en coin haut pour les rails, P au centre sinon
		switch(detailedFamily) {
			case "RAIL":
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_X", -1,partIndex,true,false,false,false,false),  supportFields.theoTPreal.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_Y", -1,partIndex,true,false,false,false,false), supportFields.theoTPreal.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_Z", -1,partIndex,true,false,false,false,false), supportFields.theoTPreal.z);
				
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("RP_X", -1,partIndex,true,false,false,false,false),  supportFields.theoTRPreal.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("RP_Y", -1,partIndex,true,false,false,false,false), supportFields.theoTRPreal.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("RP_Z", -1,partIndex,true,false,false,false,false), supportFields.theoTRPreal.z);
				break;
			default:
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_X", -1,partIndex,true,false,false,false,false),  supportFields.theoCenterReal.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_Y", -1,partIndex,true,false,false,false,false), supportFields.theoCenterReal.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_Z", -1,partIndex,true,false,false,false,false), supportFields.theoCenterReal.z);
				break;
		}


		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_U", -1,partIndex,true,false,false,false,false),  theoricLengthU);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_V", -1,partIndex,true,false,false,false,false), theoricLengthV);

		// Lengths are always what is specified in the theoretical configuration.
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_U", -1,partIndex,false,false,false,false,false),  theoricLengthU);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("LENGTH_V", -1,partIndex,false,false,false,false,false), theoricLengthV);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_U", -1,partIndex,false,false,false,false,false), 0.0);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_LENGTH_V", -1,partIndex,false,false,false,false,false), 0.0);

		// L_DIR / F_DIR
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("L_DIR", -1, partIndex,true,false,false,false,false), supportFields.theoLDir);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("F_DIR", -1, partIndex, true,false,false,false,false), supportFields.theoFDir);
		
	
		// The planned entries above are kept even when the measured frame is invalid; the measured
		// values, deviations and angles below need a valid measured frame.
		if(!supportFields.isMesValid) // invalid measured cartesian
			return;
		
		// ANGLE_N is the angle between the measured and planned normals, in radians, taken as the
		// acos of their dot product.
		double thetaN = Math.acos(RvUtilGeom.produitScalaire(supportFields.mesNReal, supportFields.theoNReal));
		// For ANGLE_UV the measured U is projected onto the planned plane and renormalized before
		// being compared with the planned U. acos yields 0..π, and % Math.PI only maps π to 0. A
		// NaN result, such as acos of a dot product rounded just past ±1, is replaced by 0.
		Vector3d mesURealProj=RvUtilGeom.projectionSurPlan(supportFields.mesUReal, supportFields.theoNReal,false);
		mesURealProj.normalize();
		double thetaU = Math.acos(RvUtilGeom.produitScalaire(mesURealProj, supportFields.theoUReal)) % Math.PI; 
		
		if(Double.isNaN(thetaU))
			thetaU = 0.0;
		
		// The angle turns negative when the cross product of planned U and measured U points along
		// the planned normal: a counter-clockwise turn of 0.1 rad about the normal is stored as
		// -0.1.
		Vector3d crossReal = RvUtilGeom.produitVectoriel(supportFields.theoUReal,mesURealProj);
		double sign = RvUtilGeom.produitScalaire(crossReal, supportFields.theoNReal);
		if( sign>0.0)
		{
			thetaU = -thetaU;		
		}
		
		RvCartesianSystem theoCartesianReal = supportFields.theoCartesianReal;
		
		// MISALIGNMENT is minus the local Y component, in the planned frame, of the vector between
		// the measured RP and P points.
		Vector3d RP_P = RvUtilGeom.vecteur(supportFields.mesTRPreal, supportFields.mesTPreal);
		double misalignment=-theoCartesianReal.getLocalY_Vector(RP_P.x, RP_P.y, RP_P.z);
		
		
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_X", -1,partIndex,false,false,false,false,false), supportFields.mesCenterReal.x);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Y", -1,partIndex,false,false,false,false,false), supportFields.mesCenterReal.y);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("POSITION_Z", -1,partIndex,false,false,false,false,false), supportFields.mesCenterReal.z);


		// L_DIR / F_DIR
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("L_DIR", -1, partIndex, false,false,false,false,false), supportFields.mesLDir);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("F_DIR", -1, partIndex, false,false,false,false,false), supportFields.mesFDir);

		// P en coin haut pour les rails, P au centre sinon
		switch(detailedFamily) {
			case "RAIL":
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_X", -1,partIndex,false,false,false,false,false),  supportFields.mesTPreal.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_Y", -1,partIndex,false,false,false,false,false), supportFields.mesTPreal.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_Z", -1,partIndex,false,false,false,false,false), supportFields.mesTPreal.z);
				
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("RP_X", -1,partIndex,false,false,false,false,false),  supportFields.mesTRPreal.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("RP_Y", -1,partIndex,false,false,false,false,false), supportFields.mesTRPreal.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("RP_Z", -1,partIndex,false,false,false,false,false), supportFields.mesTRPreal.z);
				break;
			default:
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_X", -1,partIndex,false,false,false,false,false),  supportFields.mesCenterReal.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_Y", -1,partIndex,false,false,false,false,false), supportFields.mesCenterReal.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("P_Z", -1,partIndex,false,false,false,false,false), supportFields.mesCenterReal.z);
				break;
		}

		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_X", -1,partIndex,false,false,false,false,false), supportFields.deltaCreal.x);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_Y", -1,partIndex,false,false,false,false,false), supportFields.deltaCreal.y);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_Z", -1,partIndex,false,false,false,false,false), supportFields.deltaCreal.z);
		
		
		// D en coin haut pour les rails, D au centre sinon
		switch(detailedFamily) {
			case "RAIL":
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_X", -1,partIndex,false,false,false,false,false),  supportFields.deltaTPreal.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_Y", -1,partIndex,false,false,false,false,false), supportFields.deltaTPreal.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_Z", -1,partIndex,false,false,false,false,false), supportFields.deltaTPreal.z);
				
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DR_X", -1,partIndex,false,false,false,false,false),  supportFields.deltaTRPreal.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DR_Y", -1,partIndex,false,false,false,false,false), supportFields.deltaTRPreal.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DR_Z", -1,partIndex,false,false,false,false,false), supportFields.deltaTRPreal.z);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_U", -1,partIndex,false,false,false,false,false), supportFields.deltaU_P);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_V", -1,partIndex,false,false,false,false,false), supportFields.deltaV_P);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_UV", -1,partIndex,false,false,false,false,false), supportFields.deltaUV_P);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_N", -1,partIndex,false,false,false,false,false), supportFields.deltaN_P);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DR_U", -1,partIndex,false,false,false,false,false), supportFields.deltaU_RP);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DR_V", -1,partIndex,false,false,false,false,false), supportFields.deltaV_RP);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DR_UV", -1,partIndex,false,false,false,false,false), supportFields.deltaUV_RP);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DR_N", -1,partIndex,false,false,false,false,false), supportFields.deltaN_RP);
				break;
			default:
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_X", -1,partIndex,false,false,false,false,false),  supportFields.deltaCreal.x);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_Y", -1,partIndex,false,false,false,false,false), supportFields.deltaCreal.y);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_Z", -1,partIndex,false,false,false,false,false), supportFields.deltaCreal.z);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_U", -1,partIndex,false,false,false,false,false), supportFields.deltaU);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_V", -1,partIndex,false,false,false,false,false), supportFields.deltaV);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_UV", -1,partIndex,false,false,false,false,false), supportFields.deltaUV);
				mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("D_N", -1,partIndex,false,false,false,false,false), supportFields.deltaN);
				break;
		}

		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_U", -1,partIndex,false,false,false,false,false), supportFields.deltaU);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_V", -1,partIndex,false,false,false,false,false), supportFields.deltaV);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_UV", -1,partIndex,false,false,false,false,false), supportFields.deltaUV);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("DELTA_N", -1,partIndex,false,false,false,false,false), supportFields.deltaN);

		// théta
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_N", -1,partIndex,false,false,false,false,false), thetaN);
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("ANGLE_UV", -1,partIndex,false,false,false,false,false), thetaU);
	
	    //pente 
	    RvBoundingBox BBinTheo=RvBoundingBox.getRectangleBoundingBox(mesCartesian, theoricCartesian, theoricLengthU, theoricLengthV);
		if(RvBoundingBox.isValid(BBinTheo)) {
			double slopeTheo=BBinTheo.lengthZ();
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("SLOPE_AS_PLANNED", -1,partIndex,false,false,false,false,false), slopeTheo);
		}

		//tolérance de pose 
		mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("MISALIGNMENT", -1,partIndex,false,false,false,false,false), misalignment);
	}

	public boolean complianceUnknownEarlyOut(String criteriaName) {
		return false;
	}
	
	/**
	 * Checks run in this order: the early-out, a missing manager and a request that asks no
	 * compliance all give unknown; a criterion that does not concern this element counts as
	 * compliant; SURFACE_PLANEITY is answered from the stored index; every other criterion is
	 * tested against the range from getComplianceKeyThreshold, and is unknown when no range
	 * exists.
	 */
	public int isCompliant(String criteriaName) {
		if (complianceUnknownEarlyOut(criteriaName)) {
			return CRITERIA_COMPLIANCE_UNKNOWN;
		}
		
		RvConfigurationManager complianceManager =getPositionComplianceManager();
		if(complianceManager==null)
			return CRITERIA_COMPLIANCE_UNKNOWN;
		
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(criteriaName);
		if(request.askCompliance==false)
			return CRITERIA_COMPLIANCE_UNKNOWN;
		
		boolean bApplyCriteria = RvDUS.criteriaConcernsElement(request.fieldKey, this);
		if(!bApplyCriteria) 
			return CRITERIA_COMPLIANT;
		
		switch(request.fieldKey) {
			case "SURFACE_PLANEITY":
				// Index 0 gives unknown, 1 compliant and 2 not compliant.
				return surfacePlaneityConformityList[m_surfacePlaneityStatusIndex];
		}
				
		Pair<String, Point2d> keyThreshold = getComplianceKeyThreshold(request);
		if(keyThreshold==null)
			return CRITERIA_COMPLIANCE_UNKNOWN;
	
			
		return RvComplianceRequestDUS.isCompliant(complianceManager, keyThreshold.getKey(), request.iSide, request.partIndex, keyThreshold.getValue());
	}
	
	public int isUniqueKeyCompliant(String criteriaName) {
		return isCompliant(criteriaName);
	}
	
	/**
	 * Maps a criterion to the result key stored in the compliance manager and to its allowed [min,
	 * max] range. Most ranges are made symmetric from an absolute setting, so a setting of -0.02
	 * gives (-0.02, 0.02). POSITION_X/Y/Z are tested on DELTA_X/Y/Z with the axis-dependent range
	 * of offsetPositionAllowed. Normal offsets and MISALIGNMENT take the range from RvDUS
	 * unchanged. Unknown criteria and null ranges give null.
	 */
	private	Pair<String, Point2d> getComplianceKeyThreshold(RvComplianceRequestDUS request)
	{
		String fieldKey=null;
		double threshold=0.0;
		
		Point2d thresholdRange=null;
		
		switch(request.fieldKey) {
			
			case "ANGLE_N" :
				fieldKey="ANGLE_N";
				threshold = Math.abs(RvDUS.offsetAngleNormalAllowed);
				thresholdRange = new Point2d(-threshold, threshold);
				break;
				
			case "OFFSET_SPACING" :
			case "OFFSET_SPACING_RP" :
			case "OFFSET_SPACING_P" :
				fieldKey=request.fieldKey;
				threshold=Math.abs(RvDUS.offsetSpacingCoupleRailAllowed);
				thresholdRange = new Point2d(-threshold,threshold);
				break;
				
			case "ANGLE_PARALLELISM" :
				fieldKey="ANGLE_PARALLELISM";
				threshold=Math.abs(RvDUS.angleParallelismCoupleRailAllowed);
				thresholdRange = new Point2d(-threshold,threshold);
				break;
				
			case "SLOPE_AS_BUILT" :
				fieldKey="SLOPE_AS_BUILT";
				threshold=Math.abs(RvDUS.offsetSlopeAsBuilt);
				thresholdRange = new Point2d(-threshold,threshold);
				break;
				
			case "SLOPE_AS_PLANNED" :
				fieldKey="SLOPE_AS_PLANNED";
				threshold=Math.abs(RvDUS.offsetSlopeAsPlanned);
				thresholdRange = new Point2d(-threshold,threshold);
				break;
				
			case "POSITION_X": 
				fieldKey="DELTA_X";
				thresholdRange = offsetPositionAllowed("POSITION_X");
				break;
				
			case "POSITION_Y":
				fieldKey="DELTA_Y";
				thresholdRange = offsetPositionAllowed("POSITION_Y");
				break;
				
			case "POSITION_Z": 
				fieldKey="DELTA_Z";
				thresholdRange = offsetPositionAllowed("POSITION_Z");
				break;
				
			case "ANGLE_UV":
				fieldKey="ANGLE_UV";
				threshold=Math.abs(RvDUS.offsetAnglePlaneAllowed);
				thresholdRange = new Point2d(-threshold,threshold);
				break;

			case "D_U":
				fieldKey="D_U";
				threshold=Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Point2d(-threshold, threshold);
				break;
			case "D_V" :
				fieldKey="D_V";
				threshold=Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Point2d(-threshold, threshold);
				break;
			case "D_UV" :
				fieldKey="D_UV";
				threshold=Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Point2d(-threshold, threshold);
				break;
		
			case "D_N" :
				fieldKey="D_N";
				thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
				break;
					
			case "DR_U":
				fieldKey="DR_U";
				threshold=Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Point2d(-threshold, threshold);
				break;
			
			case "DR_V":
				fieldKey="DR_V";
				threshold=Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Point2d(-threshold, threshold);
				break;
	
			case "DR_UV":
				fieldKey="DR_UV";
				threshold=Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Point2d(-threshold, threshold);
				break;
			
			case "DR_N":
				fieldKey="DR_N";
				thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
				break;	
					
			case "SLOPE_U_AS_PLANNED":
				fieldKey="SLOPE_U_AS_PLANNED";
				threshold=getSlopeThreshold();
				thresholdRange = new Point2d(-threshold,threshold);
				break;
				
			case "SLOPE_V_AS_PLANNED":
				fieldKey="SLOPE_V_AS_PLANNED";
				threshold=getSlopeThreshold();
				thresholdRange = new Point2d(-threshold,threshold);
				break;
				
			case "OFFSET_PLANEITY":
				fieldKey="OFFSET_PLANEITY";
				threshold=Math.abs(RvDUS.offsetPlaneityCoupleRailAllowed);
				thresholdRange = new Point2d(-threshold,threshold);
				break;
						
			case "POSITION_U":										 
				fieldKey="DELTA_U"; 
				threshold=Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Point2d(-threshold, threshold);
				break;
				
			case "POSITION_V":
				fieldKey="DELTA_V"; 
				threshold=Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Point2d(-threshold, threshold);
				break;
				
			case "POSITION_UV":
				fieldKey="DELTA_UV"; 
				threshold=Math.abs(RvDUS.getOffsetPositionPlaneAllowed(getStructuralType()));
				thresholdRange = new Point2d(-threshold, threshold);
				break;	

			case "POSITION_N":
				fieldKey="DELTA_N"; 
			    thresholdRange = RvDUS.getOffsetPositionNormalAllowed(getStructuralPosition());
				break;
						
			case "MISALIGNMENT":
				fieldKey="MISALIGNMENT";
				thresholdRange = RvDUS.getMisalignmentThresholdRange(m_theoricLengthU); 
				break;
		}
		

	
		if(thresholdRange==null || fieldKey==null)
			return null;
		
		return new Pair(fieldKey, thresholdRange);
	}
	

	public double getSlopeThreshold() {
		 return Math.abs(RvDUS.offsetSlopeAsPlanned);
	}
	
	
	// Indice de ligne/colonne : 0 = pas de données réelles alors qu'elles sont obligatoires,
	// 1 = pas de données réelles (non obligatoires), 2 = conforme, 3 = non conforme
	private static int getCoupledComplianceRowIndex(boolean isAsBuiltAvailable, boolean isAsBuiltMandatory ,int amIAllCompliant) {
		// For example, real data with one failed criterion gives 3 whatever the obligation, and no
		// real data on an item outside the scanning zone gives 1.
		return isAsBuiltAvailable ? (amIAllCompliant == CRITERIA_COMPLIANT ? 2 : 3) : (isAsBuiltMandatory ? 0 : 1); 
	}
	
	
	private static int getCoupledCompliance(boolean isAsBuiltAvailable, boolean isAsBuiltMandatory, int amIAllCompliant,
			                                boolean isAsBuiltAvailableCoupledElem, boolean isAsBuiltMandatoryCoupledElem, int isAllCompliantCoupledElem) {
		// The row comes from this item and the column from the coupled one; the table is
		// symmetric, so swapping the two elements gives the same verdict.
		int iRow = getCoupledComplianceRowIndex(isAsBuiltAvailable, isAsBuiltMandatory, amIAllCompliant);
		int iCol = getCoupledComplianceRowIndex(isAsBuiltAvailableCoupledElem, isAsBuiltMandatoryCoupledElem, isAllCompliantCoupledElem);
		
		return tabCoupledComplianceStatus[iRow][iCol];
	}
	
	// Tableau de compatibilité des statuts composites de chacune des 2 structures,
	// indexé par getCoupledComplianceRowIndex pour chacune des deux structures
	protected static final int index_nonTraite = 0, index_conforme = 1, index_nonConforme = 2, index_not_asbuilt = 0, index_asbuilt = 1, index_mandatory = 0, index_compliant = 0;;
	/**
	 * Any side at index 3 makes the pair not compliant. Two compliant sides, or one compliant side
	 * and one without optional real data, give compliant. Every other pair, including missing
	 * mandatory real data, stays unknown. Example: this item compliant (2) and its partner outside
	 * the scanning zone without data (1) gives entry [2][1], compliant.
	 */
	protected static final int tabCoupledComplianceStatus[][] = { {CRITERIA_COMPLIANCE_UNKNOWN,CRITERIA_COMPLIANCE_UNKNOWN,CRITERIA_COMPLIANCE_UNKNOWN,CRITERIA_NOT_COMPLIANT},
			                                                      {CRITERIA_COMPLIANCE_UNKNOWN,CRITERIA_COMPLIANCE_UNKNOWN,CRITERIA_COMPLIANT,CRITERIA_NOT_COMPLIANT},
			                                                      {CRITERIA_COMPLIANCE_UNKNOWN,CRITERIA_COMPLIANT,CRITERIA_COMPLIANT,CRITERIA_NOT_COMPLIANT},
			                                                      {CRITERIA_NOT_COMPLIANT,CRITERIA_NOT_COMPLIANT,CRITERIA_NOT_COMPLIANT,CRITERIA_NOT_COMPLIANT} }; 
	
	/**
	 * Without a coupled element, or with bOnlyMe true, the result is isAllCompliantOnlyMe, which
	 * is unknown in this class. Otherwise each element's real-data availability, obligation and
	 * own verdict select a cell of tabCoupledComplianceStatus.
	 */
	public int isAllCompliant(boolean bOnlyMe) {
		
		RvElementGCItem coupledElem=RvDUS.getCoupledElement(this);
		int amIAllCompliant=isAllCompliantOnlyMe(); 
		
		if(!bOnlyMe && coupledElem!=null) {
			boolean isAsBuiltAvailable = realDataAvailable();
			boolean isAsBuiltMandatory = isRealDataMandatoryForCoupleAssessment();
			int isAllCompliantMe=amIAllCompliant; 
			boolean isAsBuiltAvailableCoupledElem = coupledElem.realDataAvailable();
			boolean isAsBuiltMandatoryCoupledElem = coupledElem.isRealDataMandatoryForCoupleAssessment();
			int isAllCompliantCoupledElem=coupledElem.isAllCompliantOnlyMe();
			return getCoupledCompliance(isAsBuiltAvailable, isAsBuiltMandatory ,isAllCompliantMe,
					                    isAsBuiltAvailableCoupledElem, isAsBuiltMandatoryCoupledElem, isAllCompliantCoupledElem);
		} else {
			return amIAllCompliant;
		}
	}
	
	
	/**
	 * Returns {this item, partner} as 0 for no real data, 1 for compliant and 2 for not compliant;
	 * without a partner both entries describe this item. Unlike the coupling table, missing real
	 * data is not split by obligation here.
	 */
	public int[] getCoupledComplianceStatusIndices() {
		int amIAllCompliant = isAllCompliantOnlyMe();	
		RvElementGCItem coupledElem=RvDUS.getCoupledElement(this);
		int index1=index_nonTraite;
		if(realDataAvailable()) {
			index1 = amIAllCompliant == CRITERIA_COMPLIANT ? index_conforme : index_nonConforme;
		} 
		
		int index2 = index1;
		if(coupledElem!=null) {
			index2 = index_nonTraite;
			if(coupledElem.realDataAvailable()) {
				index2 = coupledElem.isAllCompliant(true) == CRITERIA_COMPLIANT ? index_conforme : index_nonConforme;
			}
		}
		
		return new int[] {index1, index2};
	}
	
	 

	public int isAllCompliantOnlyMe() {
		return CRITERIA_COMPLIANCE_UNKNOWN;
	}

	public int isAllCompliant() {
		return isAllCompliant(false);
	}
	
	
	public int isCompliant(String criteriaName, int iSide) {
		return CRITERIA_COMPLIANCE_UNKNOWN;
	}
	
	/**
	 * Ignores the side and gives this item's own verdict without the coupled element.
	 */
	@Deprecated
	public int isAllCompliant(int iSide) {
		return isAllCompliant(true);
	}
	
	public String getIdString() {
		return String.valueOf(id());
	}
	
	/**
	 * Appends a unit to the unitless text of a value key: " °" for angles, " mm" for millimetre
	 * keys and " m" otherwise, so 12 for a millimetre key reads "12 mm". Null, empty, localization
	 * and compliance values are returned unchanged.
	 */
	@Reflect
	public String getStringDAC(String key) {
		
		String valNoUnit = getStringDACNoUnit(key);
		if(valNoUnit==null || valNoUnit.equals(""))
			return valNoUnit;
		
		boolean isCriteriaCompliance= RvDUS.askedKeyIsCriteriaCompliance(key);
		boolean isGlobalCompliance= RvDUS.askedKeyIsGlobalCompliance(key);
		boolean isLocalization =    RvDUS.askedKeyIsLocalization(key);
		
		if(isLocalization || isCriteriaCompliance || isGlobalCompliance)
			return valNoUnit;
		
		boolean isMilli= RvDUS.askedKeyIsMilli(key);
		boolean isAngle= RvDUS.askedKeyIsAngle(key);
		
		
		if(isAngle)
			return valNoUnit + " °";
		else if(isMilli)
			return valNoUnit + " mm";
		else 
			return valNoUnit + " m";
		
	}
	
	/**
	 * A null value becomes "", so table cells never show "null".
	 */
	@Reflect
	public String getStringDACNoUnit(String key) {
		Object val = getValueDACNoUnit(key);
		if(val==null)
			return "";
		else
			return val.toString();
	}
	
	
	@Reflect
	public String getStringUniqueRefDACNoUnit(String key) {
		Object val = getUniqueRefValueDACNoUnit(key);
		if(val==null)
			return "";
		else
			return val.toString();
	}
	
	
	/**
	 * The key is decoded with RvComplianceRequestDUS and answered in this order: the planeity
	 * label, the localization label for the requested side, the full or single compliance labels,
	 * and then the stored compliance item. Without a compliance manager the result is null, even
	 * for those labels.
	 */
	@Reflect
	public Object getValueDACNoUnit(String key) {
		RvConfigurationManager complianceManager =getPositionComplianceManager();
		if(complianceManager==null)
			return null;
		
		RvComplianceRequestDUS request = new RvComplianceRequestDUS(key);
		
		if(request.fieldKey.equals("SURFACE_PLANEITY")) 
			return getSurfacePlaneityStatus();	
		// Conformité de localisation donnée par isLocalized()
		if(request.fieldKey.equals("IF_LOCALIZED")){
			// Sides 1 and 2 go through the String overloads and any other side through the plain
			// form; in this class all three give the same label.
			switch(request.iSide) {
				case SIDE_FRONT:
					return isLocalizedString("1");
				case SIDE_BACK:
					return isLocalizedString("2");
				default:
			    return isLocalizedString();
			}
		} else if (request.askFullCompliance) {
			return request.shortString ? isAllCompliantShortStr(request.iSide) : isAllCompliantStr(request.iSide);	
		} else if (request.askCompliance) {
			return request.shortString ? isCompliantShortStr(key) : isCompliantStr(key); 
		} 
		
		Object complianceItem=RvComplianceRequestDUS.getComplianceItem(complianceManager, request);
		if(complianceItem==null)
			return null;
		
		if(complianceItem instanceof String) 
			return complianceItem;
	
		
		// Non-string items must be Doubles. Angles are converted from radians to degrees and
		// rounded to three decimals, so 0.01 rad gives 0.573. Millimetre values are rounded to the
		// millimetre and returned as an Integer, so 0.0123 m gives 12. Other values are returned
		// unchanged, in metres.
		double val = (Double)complianceItem;
		double precision=1000 ;
		
		if(request.isAngle) {
			val=val*(180/Math.PI);
			return new Double(Math.round(val*precision)/precision);
		} else if(request.milli) {
			return new Integer((int)(1000*Math.round(val*precision)/precision));
		} else {
			return new Double(val);
		}
	}
	
	
	@Reflect
	public Object getUniqueRefValueDACNoUnit(String key) {
		return getValueDACNoUnit(key);
	}
	
	@Override
	public int nbVertices() {
		return m_calculatedVertices.size();
	}
	

	public int selectedCalculatedVertexIndex() {
		return selectedVertexIndex();
	}

	public int globalVertexIndexToCalculatedVertexIndex(int globalVertexInd) {
		return globalVertexInd;
	}
	
	/**
	 * Returns the list's own element, so changing the result changes the item. With an empty list
	 * the result is null for any index, otherwise an index out of range throws. bInLocalSystem is
	 * ignored.
	 */
	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		if(m_calculatedVertices.size()>0)
			return m_calculatedVertices.get(i); 	
		return null;
	}
	
	public Point3f calculatedVertex(int i) {
		return getCopyVertex(i, false);
	}

	public  List<Point3f> getCalculatedVertices() { return m_calculatedVertices; }

	
	
	/**
	 * Rebuilds the derived geometry after a vertex change. The helpers are cleared first: an
	 * invalid polygon leaves m_polyParam invalid and m_polyXZParam null, and the box transform
	 * keeps its previous value. For a valid polygon the transform is centred on the midpoint of
	 * vertices 0 and 2, oriented by the polygon frame and scaled by its two lengths, and the
	 * octree link is then refreshed.
	 */
	@Override
	public void calculateInnerFields() {
		m_polyParam=null;
		m_polyXZParam=null;
		
		if(m_calculatedVertices==null)
			return;
		
		m_polyParam = new RvAlgoPolygonParameters(m_calculatedVertices, false);
		if(!m_polyParam.isValid())
			return;
		
		List<Point3f> verticesXZ = new ArrayList<Point3f>();
		for(Point3f p : m_calculatedVertices ) {
			 verticesXZ.add(new Point3f(p.x,0F,p.z));
		}
		
		m_polyXZParam = new RvAlgoPolygonParameters(verticesXZ,false);
		
		Point3d center = new Point3d(RvUtilGeom.centre(m_calculatedVertices.get(0), m_calculatedVertices.get(2)));
		RvCartesianSystem cart = m_polyParam.getCartesian();
	
		Mat4d mat = RvMatrixTransformation.getTransformationMatrix(center, cart.axisX_double(), cart.axisY_double(), cart.axisZ_double());
		m_boxLocalToGlobal = new Transform3D(); 
		m_boxLocalToGlobal.set(mat); 
		
		double lengthU = m_polyParam.getLength(0);
		double lengthV = m_polyParam.getLength(1);
		double lengthN = 0;
		
		double epsilon = epsilonLength;
		// Each scale factor is at least epsilonLength, so a 2 by 0 polygon gets scales (2, 1e-6,
		// 1e-6).
		m_boxLocalToGlobal.setScale( new Vector3d(Math.max(lengthU,epsilon), Math.max(lengthV,epsilon), Math.max(lengthN,epsilon)));
		
		updateModelOctreeLink();
	}
	
	// Les quatres sommets sont situés dans un plan
	@Override
	public Transform3D getBoxLocalToDataSystem()  {	
		return m_boxLocalToGlobal; 
	}
	
	
	// Déplacer le point vertexIndex vers newCoords en conservant un quadrilatère orthogonal
	public static void modifyQuadVertexCoordinates(List<Point3f> quad, Point3d newCoords, int vertexIndex, boolean bStayInQuadPlane) {
		
		// Works only on exactly four points and leaves other sizes untouched. Neighbours are taken
		// cyclically: moving vertex 1 makes vertex 2 the next one, vertex 3 the pivot (the
		// opposite corner) and vertex 0 the previous one.
		if(quad==null || quad.size()!=4)
			return;
		
		int indNext     = (vertexIndex+1) % quad.size();
		int indPivot    = (vertexIndex+2) % quad.size();
		int indPrevious = (vertexIndex+3) % quad.size();
		
		Point3f PPrevious = quad.get(indPrevious);
		Point3f PNext     = quad.get(indNext);
		Point3f P         = quad.get(vertexIndex);
		Point3f Pivot     = quad.get(indPivot);

		// Normale et repère associé au quart orthogonal :
		Vector3f uPrevious = RvUtilGeom.vecteur(P, PPrevious);
		
		// Zero-length edges fall back to fixed unit axes (X for the previous edge, Y for the next,
		// Z for the normal), so the projections below always have a direction.
		if(uPrevious.lengthSquared()!=0)
			uPrevious.normalize();
		else
			uPrevious=new Vector3f(1,0,0);
		
		Vector3f uNext=RvUtilGeom.vecteur(P, PNext);
		
		if(uNext.lengthSquared()!=0)
			uNext.normalize();
		else
			uNext=new Vector3f(0,1,0);
		
		Vector3f n = RvUtilGeom.produitVectoriel(uPrevious, uNext);
		
		if(n.lengthSquared()!=0)
			n.normalize();
		else
			n=new Vector3f(0, 0, 1);
		
        
        Point3d Pproj=null;

		// With bStayInQuadPlane the target is projected onto the plane through the pivot, which
		// keeps the quad in its plane. Otherwise the target is used as given and the pivot is
		// moved onto the plane through it, so the whole quad shifts along its normal.
		if(bStayInQuadPlane)
		{	
        	// Projection sur le plan des 4 sommets
		    Pproj=RvUtilGeom.projectionSurPlan(newCoords.x, newCoords.y, newCoords.z, Pivot.x, Pivot.y, Pivot.z, n.x, n.y, n.z, false);
		}
		else
		{	
        	// On modifie le sommet d'en face suivant la projection sur le plan passant par newCoords
			Pproj=newCoords;
			
			quad.get(indPivot).set(RvUtilGeom.projectionSurPlan(Pivot.x, Pivot.y, Pivot.z, newCoords.x, newCoords.y, newCoords.z, n.x, n.y, n.z, false));	
		}
		// Points are updated in place with set, so every holder of these Point3f objects sees the
		// new coordinates.
		quad.get(vertexIndex).set(Pproj);
		
		// Each neighbour is placed from the moved vertex along its old edge direction, at the
		// projection of the diagonal onto that direction, which keeps the corner at the moved
		// vertex square when the old edges were orthogonal.
		Vector3d P_Pivot = RvUtilGeom.vecteur(Pproj, Pivot);
		
		// Les projections sur les axes respectifs sont associées au sommets voisins
		double scaluPrevious = RvUtilGeom.produitScalaire(P_Pivot, uPrevious);
		double scaluNext     = RvUtilGeom.produitScalaire(P_Pivot, uNext);
		
		Point3d newPPrevious = RvUtilGeom.additionne(Pproj, uPrevious, scaluPrevious);
	    Point3d newPNext     = RvUtilGeom.additionne(Pproj, uNext, scaluNext);
	    
	    quad.get(indPrevious).set(newPPrevious);
	    quad.get(indNext).set(newPNext);
	}
	
	protected void setCalculatedVertex(Point3d pt, int i, RvLocator locator, boolean bCalculateInnerFields, boolean bRecalculateShape) {
		// A null point is ignored here and in the Point3f overload.
		if(pt==null)
			return;
		
		setCalculatedVertex(pt.x, pt.y, pt.z, i, locator, bCalculateInnerFields, bRecalculateShape); 
	}
	
	protected void setCalculatedVertex(Point3f pt, int i, RvLocator locator, boolean bCalculateInnerFields, boolean bRecalculateShape) {
		if(pt==null)
			return;
		
		setCalculatedVertex(pt.x, pt.y, pt.z, i, locator, bCalculateInnerFields, bRecalculateShape); 
	}
	
	/**
	 * i must not exceed the current size: i equal to the size appends, a smaller i overwrites in
	 * place, and a larger i throws from List.get. Coordinates are stored as floats. The shape is
	 * always marked obsolete, while the inner-field update and the RECALCULATE_SHAPE event run
	 * only on request; both readers pass false for them.
	 */
	protected void setCalculatedVertex(double x, double y, double z, int i, RvLocator locator, boolean bCalculateInnerFields, boolean bRecalculateShape) {
		
		if(m_calculatedVertices.size()==i) {
			m_calculatedVertices.add(new Point3f((float)x,(float)y,(float)z));
		}
		else {
			m_calculatedVertices.get(i).set((float)x,(float)y,(float)z);
		}
		
		makeShapeObsolete();
		if(bCalculateInnerFields)
			calculateInnerFields();
		if(bRecalculateShape)  
			fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);	
	}

	public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG) { 
	}
	
	
	
	
	/**
	 * Highlights the picked edge or face of a selected item. Nothing is added for an unselected
	 * item, or while an edit action other than DEFAULT runs outside create mode. Only picks made
	 * in the scene tree are drawn, and only with a valid edge or face index.
	 */
	public void addPickedElementSupportShapeIfNeeded(Group bg, RvCanvas3D canvas) {
		
		boolean isSelected = isSelected();
		boolean isHovered  = isHovered();
				
		if (!isSelected)
			return;
		
		// pas de mise en évidence en mode édition
		RvEditContextManager editContextManager=RvEditContextManager.getCurrent();
		RvEditMode.ActionType      actionType=editContextManager!=null ? editContextManager.actionType : null; 
				
		if (editContextManager!=null && !editContextManager.createModeIsOn() && actionType!=RvEditMode.ActionType.DEFAULT)
			return;
		
		RvPickElem pickElem = getSelectedBestElement();      			
		boolean isPickedElemContainedInReferenceTree=(pickElem!=null && pickElem.containerType == RvPickElem.ContainerType.SCENE);
		
		if (isPickedElemContainedInReferenceTree) {      		
			switch (pickElem.type) {
     			case EDGE:
					if(getSelectedElements().getEdgeIndex()!=-1) {
						Point3f[] edge = getEdge(getSelectedElements().getEdgeIndex(), false);
						if(edge!=null) {
							RvDEItemHelper.createLineAsLineArray(bg, edge[0], edge[1], getBasisColor(), "PICKED EDGE", false, 0, true, canvas, isSelected, isHovered, getBehaviorType(canvas.panel()));
						}
					}
     				break;
     			case FACE:
     				Rvlog.EclipseLog("face index = " +getSelectedElements().getFaceIndex());
     				if(getSelectedElements().getFaceIndex()!=-1) {
     					List<Point3f> face = getFace(getSelectedElements().getFaceIndex(), false);
     					if(face!=null)
     						RvDEItemHelper.createSurface(bg, face, getBasisColor(), "PICKED FACE", false, true, canvas, isSelected, isHovered, getBehaviorType(canvas.panel()));
     				}
     				break;
     				
				default:
					break;
			}
		}
	}


	/**
	 * Draws the frame normal as a line of length sens × arrowLength from the origin, plus a cone
	 * at its end whose size follows that length: arrowLength 1 gives radius 0.05 and height 0.2. A
	 * Java 3D Cone points along its local +Y, and the transform maps local Y onto the frame's Z
	 * axis. Errors are logged with the panel name and not rethrown.
	 */
	public static void addArrowShapeBG(BranchGroup bg, RvCanvas3D canvas, RvCartesianSystem cartesian, double arrowLength, int sens, String drawingStyle,
			                           Color basisColor, boolean isSelected, boolean isHovered, String behaviorType) {
		if(cartesian==null)
			return; 
	
		try {

			Point3f C = cartesian.origin();
			Point3f pointAt  =RvUtilGeom.additionne(C, cartesian.axisZ(),sens*arrowLength);
			
			RvDEItemHelper.createLineAsLineArray(bg, C, pointAt, basisColor, drawingStyle, false, 0.0f, false, canvas, isSelected, isHovered, behaviorType);
			
			float coneSize = 0.05f* (float)arrowLength; 
			Appearance ap = new Appearance();
			Material theMaterial = new Material();
			Col3f col = RvCanvas3D.getLineColor(RvAppState.ElementStatus.UNSELECTED, drawingStyle, basisColor, null, canvas); 
			theMaterial.setDiffuseColor(col);
			ap.setMaterial(theMaterial);
			
			Cone cone = new Cone(coneSize, 4.0f*coneSize, Cone.GENERATE_NORMALS, ap);
			Transform3D tf = new Transform3D();
			
		    Mat4f M = RvMatrixTransformation.getTransformationMatrix(pointAt, cartesian.axisY(), cartesian.axisZ(), cartesian.axisX());
		    tf.set(M);

			TransformGroup tg = new TransformGroup(tf);
			
			tg.addChild(cone);
			
			bg.addChild(tg);
		} catch (Exception e) {
			String customName="";
			if(canvas.panel()!=null && canvas.panel().customName()!=null)
				customName=canvas.panel().customName();																										
			Rvlog.logger.error("Vue " + customName + " : Problème dans la création de la flèche" );				
		}
	}


	/**
	 * Adds an element's measured and theoretical rectangles to bg and reports whether anything was
	 * added; without a theoretical frame nothing is drawn. The measured shape takes the compliant
	 * or not-compliant style from isAllCompliant. It is filled when not selected and outlined when
	 * selected.
	 */
	public static boolean addRectangleShapeToBranchGroup(BranchGroup bg, RvCartesianSystem theoricCartesian, RvCartesianSystem calculatedCartesian,  
													   	  double theoricLengthU, double theoricLengthV, double theoricLengthVInt, 
					                                      double calcLengthU, double calcLengthV, double calcLengthVInt,
														  RvCanvas3D canvas, boolean bDrawTheoric, boolean bDrawArrow, boolean bDrawVertices, boolean bDrawOutlines, boolean isPickable, String behaviorType, 
														  boolean bAllowSemiTransparency, boolean isSelected, boolean isHovered, int isAllCompliant, 
														  Color basisColor, int selectedCalculatedVertexIndex, String detailedFamily, int sensN) {
		
		if(theoricCartesian==null)
			return false;
		
		boolean bSomethingWasDone=false;

		RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
		
		if (isSelected)
			status = RvAppState.ElementStatus.SELECTED;
		else if (isHovered)
			status = RvAppState.ElementStatus.HOVERED;
		
		String paramDrawStyle = "CALCULATED NOT COMPLIANT";
		if(isAllCompliant==CRITERIA_COMPLIANT)
			paramDrawStyle = "CALCULATED COMPLIANT"; 
		
		List<Point3f> theoricVertices = theoricCartesian.getRectangle(0, 0, 0, theoricLengthU, theoricLengthV);
	
		if(calculatedCartesian!=null) {   
			List<Point3f> calculatedVertices = calculatedCartesian.getRectangle(0, 0, 0, calcLengthU, calcLengthV);
			
			if (bDrawVertices) {
				RvDEItemHelper.createVerticesAsPoints(bg, calculatedVertices, basisColor, 
						                              selectedCalculatedVertexIndex, paramDrawStyle, isPickable, 
						                              true, canvas, isSelected, isHovered, behaviorType);
				bSomethingWasDone=true;
			}
			
			
			// For RAIL, a selected element shows the inner slot (calcLengthU by calcLengthVInt)
			// instead of the outline, and shows nothing in that step when the slot width is 0.
			if(isSelected) {
				switch(detailedFamily) {
					case "RAIL":
						// comparaison des fentes Theo et Actual
						if(calcLengthVInt!=0) {
			            	List<Point3f> calculatedFente = calculatedCartesian.getRectangle(0, 0, 0, calcLengthU, calcLengthVInt);
			        		Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas, false);
			        		Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app, canvas);

			        		int lineWidth = 1;
			        		int linePattern = 1;
			        		Shape3D shp = RvDEItemHelper.getShapeLinesAsLineArray(calculatedFente, true, isPickable, 0, col, lineWidth, linePattern);
			        		
			        		if(shp!=null)
			        			bg.addChild(shp);
			        		
			        		bSomethingWasDone=true;
						}
					
						break;
					
					default: 
						Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas, false);
						
						int lineWidth=1;
						int linePattern=0;
						
						Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app, canvas);
 			
						Shape3D shp =   RvDEItemHelper.getShapeLinesAsLineArray(calculatedVertices, true, isPickable, 0, col, lineWidth, linePattern);
						if(shp!=null) {
							shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
							bg.addChild(shp);
							bSomethingWasDone=true;
						}
						break;
				}
				
			} else {
				Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas, bAllowSemiTransparency);

				GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(calculatedVertices);

				Shape3D shp = new Shape3D();
				
				shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
				shp.setPickable(isPickable);
				shp.setAppearance(app);	
				shp.setGeometry(ga);
				
				bg.addChild(shp);	
				bSomethingWasDone=true;
			}
			
			if(bDrawOutlines) {
			    RvDEItemHelper.createLinesAsLineArray(bg, calculatedVertices, basisColor, paramDrawStyle, true, true, 0, false, canvas, isSelected, isHovered, behaviorType);	
			    bSomethingWasDone=true;
			}
	
		}
		
		// The theoretical part needs at least three corners. The arrow length is 0.3 times the
		// mean side, so sides 2 and 1 give 0.45. The theoretical surface is filled only when no
		// measured frame exists.
		if(bDrawTheoric && theoricVertices!=null && theoricVertices.size()>=3) {
			if(bDrawArrow){
	    		// Arrow length 
				double scal = 0.3*(theoricLengthU + theoricLengthV)/2;	
	    		addArrowShapeBG(bg, canvas, theoricCartesian, scal, sensN, "THEORIC CONTOUR", basisColor, isSelected, isHovered, behaviorType);
	    	}
			
		    if (calculatedCartesian==null) {
	    		Appearance app = RvCanvas3D.getAppearanceInstance(status, "THEORIC", behaviorType, null, basisColor, canvas, bAllowSemiTransparency);
				GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(theoricVertices);

				Shape3D shp = new Shape3D();
				shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
				shp.setPickable(isPickable);
				shp.setAppearance(app);	
				shp.setGeometry(ga);
				
				bg.addChild(shp);	
			}
		
			String drawStyle="THEORIC CONTOUR";
			boolean bOnlyIfSelectedOrHovered = false;
			
			// When the element is selected or hovered, the contour uses the SELECTED style and the
			// only-if-selected-or-hovered flag is set.
			if( isSelected || isHovered) {
				drawStyle="THEORIC CONTOUR SELECTED";
				bOnlyIfSelectedOrHovered = true;
			}
			
			RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, basisColor, drawStyle, true, true, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, behaviorType);	
			bSomethingWasDone=true;
		}
		
		return bSomethingWasDone;
	}
	
	/**
	 * Applies the same drawing rules as addRectangleShapeToBranchGroup to free vertex lists,
	 * without the RAIL slot case. The arrow always uses sens 1, and its length comes from the 2D
	 * extent of the theoretical vertices expressed in the theoretical frame.
	 */
	public static boolean addPolygonShapeToBranchGroup(BranchGroup bg, List<Point3f> calculatedVertices, List<Point3f> theoricVertices, RvCartesianSystem theoricCartesian, 
													   RvCanvas3D canvas, boolean bDrawTheoric, boolean bDrawArrow, boolean bDrawVertices, boolean bDrawOutlines, boolean isPickable, String behaviorType, 
														boolean bAllowSemiTransparency, boolean isSelected, boolean isHovered, int isAllCompliant, 
														Color basisColor, int selectedCalculatedVertexIndex) {
		if(theoricCartesian==null)
			return false;
	
		boolean bSomethingWasDone=false;
		
		RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
		
		if (isSelected)
			status = RvAppState.ElementStatus.SELECTED;
		else if (isHovered)
			status = RvAppState.ElementStatus.HOVERED;
		
		String paramDrawStyle = "CALCULATED NOT COMPLIANT";
		if(isAllCompliant==CRITERIA_COMPLIANT)
			paramDrawStyle = "CALCULATED COMPLIANT"; 
		
		if(calculatedVertices!=null) { 
			if (bDrawVertices) {
				RvDEItemHelper.createVerticesAsPoints(bg, calculatedVertices, basisColor, 
						                              selectedCalculatedVertexIndex, paramDrawStyle, isPickable, 
						                              true, canvas, isSelected, isHovered, behaviorType);
				bSomethingWasDone=true;
			}
			
			if(isSelected) {
				Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas, false);
				int lineWidth=1;
				int linePattern=0;	
						
				Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app, canvas);

				Shape3D shp =   RvDEItemHelper.getShapeLinesAsLineArray(calculatedVertices, true, isPickable, 0, col, lineWidth, linePattern);
				if(shp!=null) {
					shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
					bg.addChild(shp);
					bSomethingWasDone=true;
				}
			} else {
				Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, null, basisColor, canvas, bAllowSemiTransparency);

				GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(calculatedVertices);

				Shape3D shp = new Shape3D();
				
				shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
				shp.setPickable(isPickable);
				shp.setAppearance(app);	
				shp.setGeometry(ga);
				
				bg.addChild(shp);	
				bSomethingWasDone=true;
			}
			
			if(bDrawOutlines) {
			    RvDEItemHelper.createLinesAsLineArray(bg, calculatedVertices, basisColor, paramDrawStyle, true, isPickable, 0, false, canvas, isSelected, isHovered, behaviorType);	
			    bSomethingWasDone=true;
			}
	
		}
		
		if(bDrawTheoric && theoricVertices!=null && theoricVertices.size()>=3) {
			if(bDrawArrow){
	    		// Arrow length 
	    		RvBoundingBox2D bbInCart = new RvBoundingBox2D();
	    		for(Point3f P : theoricVertices)
	    			bbInCart.add(theoricCartesian.globalToLocal(P));	
                double scal = 0.3*(bbInCart.lengthX() + bbInCart.lengthY())/2;
	    		addArrowShapeBG(bg, canvas, theoricCartesian, scal, 1, "THEORIC CONTOUR", basisColor, isSelected, isHovered, behaviorType);
	    	}
			
		    if (calculatedVertices==null) {
	    		Appearance app = RvCanvas3D.getAppearanceInstance(status, "THEORIC", behaviorType, null, basisColor, canvas, bAllowSemiTransparency);
				GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(theoricVertices);

				Shape3D shp = new Shape3D();
				shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
				shp.setPickable(isPickable);
				shp.setAppearance(app);	
				shp.setGeometry(ga);
				
				bg.addChild(shp);	
			}
		
			String drawStyle="THEORIC CONTOUR";
			boolean bOnlyIfSelectedOrHovered = false;
			
			if( isSelected || isHovered) {
				drawStyle="THEORIC CONTOUR SELECTED";
				bOnlyIfSelectedOrHovered = true;
			}
			
			RvDEItemHelper.createLinesAsLineArray(bg, theoricVertices, basisColor, drawStyle, true, isPickable, 0.0f, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, behaviorType);	
			bSomethingWasDone=true;
		}
		
		return bSomethingWasDone;
	}
	
	
	/**
	 * These shape and appearance hooks return false in this class.
	 */
	@Override
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
		return false;
	}
	
	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
		return false;
	}
	
	@Override
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG){
		return false;
	}

	@Override
	public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
			
	  	// A manager is created for the current shape versions, and then addShapeBG, which is empty
	  	// here, fills its branch group.
	  	RvDEItemShapeManager mgrShapeBG = newShapeManager(canvas, shapeVersionId , overlayShapeVersionId, referenceElement);
	  	BranchGroup bg = mgrShapeBG.itemBranchGroup;
		addShapeBG(bg, canvas, mgrShapeBG);		
		return mgrShapeBG;
	}
	
	
	
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
		
		// Inner Overlay
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		
		Color colSelected =RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);

		// For a selected item with at least two vertices, each vertex is drawn as a circle (size
		// 12 for the selected one, 6 otherwise) with edge lengths between consecutive vertices,
		// plus the coordinates of the selected vertex. The parent overlay is drawn afterwards in
		// every case.
		if(isSelected() && nbVertices()>1) {
			
			
			List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
	
			for (int i=0;i<calculatedVerticesInCommonSys.size();i++) {
				if(i!=selectedCalculatedVertexIndex()) {
					RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), 6, canvas, draw, getBasisColor(), colSelected, true, true, RvDisplay3DManager.fillComposite);	
				} else {
					RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i), 12, canvas, draw, getBasisColor(), colSelected, true, true, RvDisplay3DManager.fillCompositeSelected);
				}

				// With three placed vertices only the edges 0-1 and 1-2 are labelled; the closing
				// edge 3-0 is labelled once the fourth vertex exists.
				if(i<calculatedVerticesInCommonSys.size()-1 || calculatedVerticesInCommonSys.size()==4) // au moins un voisin n'a pas encore de coordonnées (on ne l'a pas encore placé) il ne faut pas afficher de texte
					RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(i), calculatedVerticesInCommonSys.get((i+1)%m_calculatedVertices.size()), 0.01, Color.white, canvas, draw);
			}

		
			if (selectedVertexIndex() != -1) 
				RvUtilJava2D.drawCoordinatesInfo(getCopyVertexInCommonSystem(selectedVertexIndex()),null,selectionManager.getCopyCurrentCoordinateSystem(), paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas, draw);
		}
	
		
		super.drawOverlay(canvas, draw);
	}
	
	
	/**
	 * Draws a white segment from the theoretical point to the calculated one, labelled with its
	 * length in millimetres, and draws nothing when the two are less than 100 pixels apart on
	 * screen.
	 */
	public void drawOffsetOverlay(Point3f calculatedP, Point3f theoricP, RvCartesianSystem theoricCartesian,
			                      RvCanvas3D canvas, Graphics2D draw, Color col) {
		
		Point3d calculatedPinCommonSys=IRvProject.data2Common(calculatedP, getRelatedProject());
		Point3d theoricPinCommonSys=IRvProject.data2Common(theoricP, getRelatedProject());
		Point2d P1pix = canvas.get3DTo2DPoint(calculatedPinCommonSys.x,calculatedPinCommonSys.y,calculatedPinCommonSys.z);
		Point2d P2pix = canvas.get3DTo2DPoint(theoricPinCommonSys.x,theoricPinCommonSys.y,theoricPinCommonSys.z);
		
		float distpix=(float)RvUtilGeom.distance(P1pix, P2pix);
		if(distpix < 100)
			return;
		
		
		// trait joignant les intersections au vertices theoriques
		RvUtilJava2D.drawSegment(theoricPinCommonSys.x, theoricPinCommonSys.y, theoricPinCommonSys.z,
			     			     calculatedPinCommonSys.x, calculatedPinCommonSys.y, calculatedPinCommonSys.z, 
				 	             false, true, 0.01, true, true, Color.white, Color.white, null, null, null, null, canvas, draw); 	
			
			// The distance is rounded to the millimetre before printing, so 0.12345 m prints "123
			// mm".
			double distRound = Math.round(RvUtilGeom.distance(calculatedP, theoricP)*1000) / 1000.0f ; // arrondi au mm
			
			
			
			String info = ((int)(1000*distRound)) + " mm";
			Color colFill = Color.WHITE;
			
			RvUtilJava2D.drawTextInfo(RvUtilGeom.centre(calculatedPinCommonSys, theoricPinCommonSys), 
					                  info, true, true, colFill, col,
					                  0, 0, 5, null, canvas, draw, true);	
	}

	
	
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
    	String m_realP1LocatorName="";
    	String m_realP2LocatorName="";
    	String m_realP3LocatorName="";
    	String m_realP4LocatorName="";
    	
		// Rebuilds the item from description lines of the form TAG::data, resetting the vertices,
		// managers, visible locators and status first. A line containing more than one "::" gets
		// empty data.
		m_calculatedVertices.clear();
	
		int ctr=0;
		
		ArrayList<String[]> ptDescLst = new ArrayList<String[]>();
		String locname="";
		boolean bInProjectNativeSystem=false;
		String defaultLocatorName="";
		m_theoricDataManager = new RvConfigurationManager();
		m_fitAlgoDataManager = new RvConfigurationManager();
		m_bestVisibleLocatorNames = null;
		m_workflowStatus=RvElementGCItem.STATUS_UNCHECKED;
		int ctrReal=0;
		
		for(String line : lines) {
			String tmpSplit[] = line.split("::");
			
			String tag = tmpSplit[0];
			String dataStr="";
			
			if(tmpSplit.length==2)
				dataStr = tmpSplit[1];
				
			//key
			switch(tag) {
			    
				// A value containing "#" keeps only the text between the first and second "#", and
				// a missing value becomes "".
				case "FITALGO_MGR":   //  données résultats detection 
					String strSplit[] = dataStr.trim().split("#");
					if(m_fitAlgoDataManager==null)
						m_fitAlgoDataManager =new RvConfigurationManager();
				
				    m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(), strSplit.length>1 ? strSplit[1].trim() : "");
				    break;
	
			    // getMyInnerDescription always writes 1 here, meaning the vertices are already in
			    // the project system and need no locator.
			    case "COORD NATIVE": // 1 => nativ 
			    	bInProjectNativeSystem="1".equals(dataStr.trim());
			    	break;
			    
			    // VERTEX lines are only collected during the scan and converted after it. Empty
			    // locator names are filled from the default known at the moment each VERTEX line
			    // is reached, so a name read only after the vertices fills no other slot.
			    case "VERTEX":
			    	if(m_realP1LocatorName.equals(""))
			    		m_realP1LocatorName=defaultLocatorName;
			    	
			    	if(m_realP2LocatorName.equals(""))
			    		m_realP2LocatorName=defaultLocatorName;
			    	
			    	if(m_realP3LocatorName.equals(""))
			    		m_realP3LocatorName=defaultLocatorName;
			    	
			    	if(m_realP4LocatorName.equals(""))
			    		m_realP4LocatorName=defaultLocatorName;
			    
			    	String strSplit2[] = dataStr.trim().split(" ");
					ptDescLst.add(strSplit2);
					// setCalculatedVertex() est appelé par la suite (ordre de lecture important)
			    	
			    	ctr++;
			    	break;
			    
			    // The P* and REALP* tag forms set the same per-vertex name, and the first name
			    // read becomes the default for vertices without one.
			    case "P1 LOCATOR NAME":
                    m_realP1LocatorName=dataStr.trim();
			    	if(defaultLocatorName.equals(""))
			    		defaultLocatorName=m_realP1LocatorName;
                    break;
                    
			    case "P2 LOCATOR NAME":
                    m_realP2LocatorName=dataStr.trim();
			    	if(defaultLocatorName.equals(""))
			    		defaultLocatorName=m_realP2LocatorName;
                    break;
                    
			    case "P3 LOCATOR NAME":
                    m_realP3LocatorName=dataStr.trim();
			    	if(defaultLocatorName.equals(""))
			    		defaultLocatorName=m_realP3LocatorName;
                    break;
                    
			    case "P4 LOCATOR NAME":
                    m_realP4LocatorName=dataStr.trim();
			    	if(defaultLocatorName.equals(""))
			    		defaultLocatorName=m_realP4LocatorName;
                    break;
                    
			    case "REALP1 LOCATOR NAME":
			    	m_realP1LocatorName=dataStr.trim();
			    	if(defaultLocatorName.equals("") && m_realP1LocatorName!=null)
			    		defaultLocatorName=m_realP1LocatorName;
                    
			    	break;
			    
			    case "REALP2 LOCATOR NAME":
			    	m_realP2LocatorName=dataStr.trim();
			    	if(defaultLocatorName.equals("") && m_realP2LocatorName!=null)
			    		defaultLocatorName=m_realP2LocatorName;
                    break;
                    
			    case "REALP3 LOCATOR NAME":
			    	m_realP3LocatorName=dataStr.trim();
			    	if(defaultLocatorName.equals("") && m_realP3LocatorName!=null)
			    		defaultLocatorName=m_realP3LocatorName;
                    break;
                    
			    case "REALP4 LOCATOR NAME":
                    m_realP4LocatorName=dataStr.trim();
			    	if(defaultLocatorName.equals("") && m_realP4LocatorName!=null)
			    		defaultLocatorName=m_realP4LocatorName;
                    break;
					
				case "THEORIC":  //supervisor
					strSplit = dataStr.trim().split("#");
					if(m_theoricDataManager==null)
						m_theoricDataManager =new RvConfigurationManager();
					if(strSplit.length>1)
						m_theoricDataManager.setConfigurationItem(strSplit[0].trim(), strSplit[1].trim());
					else
						m_theoricDataManager.setConfigurationItem(strSplit[0].trim(),"");
					
					break;
	
				// Integer.parseInt throws on non-numeric data; only 1 sets the flag.
				case "VISIBILITY_OPTIM_CALCULATED" :
					if(Integer.parseInt(dataStr.trim())==1)
						m_bVisibilityOptimizationCalculated=true;
					else
						m_bVisibilityOptimizationCalculated=false;
					break;	
					
				case "WF_STATUS":
					m_workflowStatus=dataStr.trim();
					break;
				
				// Names are separated by # and the word "none" is skipped in any case, so "none"
				// alone gives an empty list rather than null and processTheoricData_DUM does not
				// compute the locators again.
				case "VISIBLE_LOCATORS" : 
							strSplit = dataStr.trim().split("#");
							m_bestVisibleLocatorNames = new ArrayList<String>();
							for(String visibleName : strSplit)
								if(!visibleName.equalsIgnoreCase("none"))
								m_bestVisibleLocatorNames.add(visibleName);
							
							break;
							
				case "SURFACE_PLANEITY_STATUS_INDEX": 
							m_surfacePlaneityStatusIndex = Integer.parseInt(dataStr.trim());
							break;	
							
				case "REAL":
					if(Integer.parseInt(dataStr.trim())==1)
						m_realDataAvailable=true;
					else
						m_realDataAvailable=false;
					break;
   
			}
		}
		
		
		ctr=0;
		
		// Only the first four vertices have locator names; later vertices, and every vertex in
		// native mode or with an empty name, are stored as read. Otherwise the point is converted
		// to absolute coordinates through the named locator when the site structure knows it, and
		// stored unchanged when it does not.
		for(String[] desc: ptDescLst) {
			Point3d pt = new Point3d();
			RvIoBinaryRV3D.readCoordinatesRealToMotor(desc, 0, null, pt);

			String realPLocatorName="";
			
			switch(ctr) {
				case 0 :
					realPLocatorName=m_realP1LocatorName; break;
				case 1 : 
					realPLocatorName=m_realP2LocatorName; break;
				case 2 :
					realPLocatorName=m_realP3LocatorName; break;
				case 3 : 
					realPLocatorName=m_realP4LocatorName; break;	
			}
			
			locname = realPLocatorName;
			
			if(bInProjectNativeSystem || locname== null || locname.equals("")) {
				setCalculatedVertex(new Point3d(pt), ctr, null, false, false);
			
			} else {
				RvLocator locator=null;
				if(siteStructure!=null)
					locator = siteStructure.getLocator(locname);
				
				Point3d ptAbs = new Point3d(pt);
				if(locator!=null)
					locator.toAbsoluteCoordinates(ptAbs);
				
				setCalculatedVertex(ptAbs, ctr, locator, false, false); 
			} 
			
			ctr++;
				
		}

		// The item is marked fully created even when the description held no vertex.
		setFullyCreated(true);

	}
	
	
	@Override
	public List<String> getMyInnerDescription() {
		
		// Writes the text form read by instantiateInnerFieldsWithThisDescription. Each tag is
		// followed by ":: " with a space that the reader trims, and vertices are written in the
		// native system with six decimals. REAL and VISIBILITY_OPTIM_CALCULATED are written only
		// when true.
		List<String> lines = new ArrayList<String>(); 
		lines.add("COORD NATIVE" + ":: " + 1); // 1 => realPt encodé dans le système nativ
		lines.add("NB VERTICES" + ":: " + m_calculatedVertices.size());

		for(int i=0; i< m_calculatedVertices.size(); i++)
		    lines.add("VERTEX" + ":: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(calculatedVertex(i),6));   

		
		// Each entry is written as key#value, with the value passed through String.valueOf.
		if(m_theoricDataManager!=null) {
			for(int i=0; i< m_theoricDataManager.nbConfigurationItems(); i++) {
	    		String key = (String)m_theoricDataManager.configurationItemKey(i);
	    		String val = String.valueOf(m_theoricDataManager.getConfigurationItem(key));
	    		lines.add("THEORIC"+ ":: " + key + "#" + val);
	    	}
		}
		
		if(m_fitAlgoDataManager!=null) {
			for(int i=0; i< m_fitAlgoDataManager.nbConfigurationItems(); i++) {
	    		String key = (String)m_fitAlgoDataManager.configurationItemKey(i);
	    		String val = String.valueOf(m_fitAlgoDataManager.getConfigurationItem(key));
	    		lines.add("FITALGO_MGR"+ ":: " + key  + "#" + val);
	    	}
		}
		if(m_bestVisibleLocatorNames!=null && m_bestVisibleLocatorNames.size()>0) {
			String s = m_bestVisibleLocatorNames.get(0);
			for(int i=1; i<m_bestVisibleLocatorNames.size(); i++)
				s += ("#" + m_bestVisibleLocatorNames.get(i));
			
			lines.add("VISIBLE_LOCATORS" + ":: " + s);
		} else {
			lines.add("VISIBLE_LOCATORS" + ":: " + "none");
		}
		
		if(m_realDataAvailable) 
				lines.add("REAL" + ":: " + 1);
		
		lines.add("WF_STATUS" + ":: " + m_workflowStatus);

		if(m_bVisibilityOptimizationCalculated)
			lines.add("VISIBILITY_OPTIM_CALCULATED" + ":: " + 1);

		lines.add("SURFACE_PLANEITY_STATUS_INDEX" + ":: " + m_surfacePlaneityStatusIndex);
		
		return lines;
	}
	
	
	
	@Override
	public void resumeGhostMode() {
		// A ghost-mode item is logged at debug level and taken out of ghost mode.
		if (ghostMode()) {
			Rvlog.logger.debug("SUSPICIEUX!!!");
			setGhostMode(false);
		}
	}
	
	
	
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		
		// No cloud point is needed while a manipulator is active; in every other state one is.
		if (editContextManager!=null && editContextManager.isSomeManipulatorActive())
			return false;
		
		return true;
	}
	
	@Override
	public void setInsertVertexMode(boolean val)
	{
	}

	/**
	 * Distance to the measured polygon, or positive infinity while no valid polygon exists.
	 */
	@Override
	public double distanceTo_raw(double x, double y, double z){
		if ((m_polyParam == null) || (!m_polyParam.isValid())) {
			return Double.POSITIVE_INFINITY;
		} else {
			return m_polyParam.distanceTo(x, y, z);
		}
	}
	
	@Override
	public double planarDistanceToItemCoord_raw (double x, double y, double z){
		// Distance in the XZ plane: the query point's y is replaced by 0 to match the flattened
		// polygon.
		if ((m_polyXZParam == null) || (!m_polyXZParam.isValid())) {
			return Double.POSITIVE_INFINITY;
		} else {
			return m_polyXZParam.distanceTo(x, 0, z);
		}
	}
	
	@Override
	public RvBoundingBox getCartesianBoundingBox(RvCartesianSystem cartesian) {
		return RvAlgoPolyline.getCartesianBoundingBox(m_calculatedVertices, cartesian);
	}
		
	/**
	 * The measured vertices converted to double precision; eye is not used.
	 */
	@Override
	public List<Point3d> getUtilSurface(Point3d eye) {
		ArrayList<Point3d> utilSurface = new ArrayList<Point3d>();
		for (Point3f P : m_calculatedVertices) {
			utilSurface.add(new Point3d(P));
		}
		 
		return utilSurface;
	}
	
	@Override
	public void write3D(RvWriterOBJ writer, Mat4d matDataToCS) {
	}
	
	
	@Override
	public boolean intersects_raw(RvBoundingBox BB) {
		if(m_polyParam==null || !m_polyParam.isValid())
			return false;
		
		return m_polyParam.intersectsBoundingBox(BB);
	}
	
	/**
	 * A point counts as contained when it lies within 0.001 of the polygon, so any point far from
	 * the polygon, or any point while no valid polygon exists, gives false.
	 */
	@Override
	public boolean contains_raw(double x, double y, double z)
	{ 
		if (distanceTo_raw(x, y, z)<0.001)
			return true;
		
		return false;
	}
	
	@Override
	public String contextDependentType() {
	    return type();
	}
	
	
	@Override
	public String type() {
		return "Element GC";
		
	}
	
	@Override
	public boolean abortFullCreation() {
		resetRealData_DUM();
		return false;
	}
	
	/**
	 * These counts are fixed for a quad drawn as two triangles, whatever the vertex list holds.
	 */
	@Override
	public int nbPoints3DHR() {
		return 4;
	}
	
	@Override
	public int nbTriangles3DHR() {
		return 2;
	}
	
	@Override
	public int nbPoints3DInShape() {
		return 4;
	}
	
	@Override
	public int nbTriangles3DInShape() {
		return 2;
	}
	
	@Override
	public int classId() {
	    return -1; 
	} 
	
	/**
	 * Sums the four edges including the closing one, so a 2 by 1 rectangle gives 6; anything other
	 * than four vertices gives 0.
	 */
	public double perimeter() {
		if(m_calculatedVertices.size()!=4)
			return 0.0d;
		
		double perimeter=0.0d;
		for(int i=0; i<4; i++) {
			Point3f P1=m_calculatedVertices.get(i);	
			Point3f P2=m_calculatedVertices.get((i+1)%4);
			
			perimeter+=RvUtilGeom.distance(P1, P2);
		}
		
		return perimeter;
	}
	
	/**
	 * Gives 0 without four vertices, whereas areaUV_raw gives -1. The area is the product of edges
	 * 0-1 and 1-2, so sides 2 and 1 give 2.
	 */
	public double area() {
		if(m_calculatedVertices.size()!=4)
			return 0.0d;
		
		return areaUV_raw();
	}
	
	@Override
	public double areaUV_raw() {
		if(m_calculatedVertices.size()!=4)
			return -1.0f;
		
		double L1 = RvUtilGeom.distance(m_calculatedVertices.get(0), m_calculatedVertices.get(1));
		double L2 = RvUtilGeom.distance(m_calculatedVertices.get(1), m_calculatedVertices.get(2));
	
		return L1*L2;
	}
	
	
	/**
	 * Resolved by reflection through RvMethodHandler, not through the switch in invoke.
	 */
	@Override
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		Object attrib = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
		return attrib;
	}
	

	@Override
	public String getAttributeString(String methodNameWithPossibleStringArgument) {
		Object attrib = getAttribute(methodNameWithPossibleStringArgument);
		if (attrib == null) {
			return "";
		}
		
		return attrib.toString();
	}

	
	/**
	 * Midpoint of the diagonal 0-2, or null with fewer than four vertices.
	 */
	@Override
	public Point3f getCenter() {
		if(m_calculatedVertices == null) {
			return null;
		}
		
		if(m_calculatedVertices.size() < 4) {
			return null;
		}
		
		return new Point3f(RvUtilGeom.centre(m_calculatedVertices.get(0), m_calculatedVertices.get(2)));
	}
	
	/**
	 * Length of edge 0-1 for X and of edge 1-2 for Y, or 0 while the vertices they need are
	 * missing.
	 */
	public double getLengthX() {
		if(m_calculatedVertices == null) {
			return 0;
		}
		
		if(m_calculatedVertices.size() < 2) {
			return 0;
		}
		
		return RvUtilGeom.distance(m_calculatedVertices.get(0), m_calculatedVertices.get(1));
	}

	public double getLengthY() {
		if(m_calculatedVertices == null) {
			return 0;
		}
		
		if(m_calculatedVertices.size() < 3) {
			return 0;
		}
		
		return RvUtilGeom.distance(m_calculatedVertices.get(1), m_calculatedVertices.get(2));
	}

	
	
	@Override
	public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr) {
			// Magnetizes the picked point onto the lines through the vertices, after converting
			// them to the common system.
			List<Point3d> calculatedVerticesInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVertices);
			return pickedPointMgr.magnetizeOnLine(calculatedVerticesInCommonSys, true);
	}
		
	@Override
	public boolean allowsVertexInsertionOrDeletion() {
		return false;
	}
	
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		
		try {
			// Field order, which readBinarySpecificData follows: four empty strings in place of
			// vertex locator names; the vertex count and the vertices; the theoretical manager
			// (presence flag, count, key#value entries); a constant false; the fit-algorithm
			// manager in the same form; the visible locator names with their count; the real-data
			// flag; the workflow status (null written as ""); the visibility flag.
			DataOutputStream dataOut = params.getDataOut();
			// champs devenus inutiles (noms des locators des sommets)
				dataOut.writeUTF(""); 
				dataOut.writeUTF("");
				dataOut.writeUTF("");
				dataOut.writeUTF("");
			
	    	dataOut.writeInt(m_calculatedVertices.size()); 
	    	for(int i=0; i<m_calculatedVertices.size(); i++) {
				Point3f p = calculatedVertex(i);
				
				RvLocator locator=null;
				
			    // Vertices are written without a locator.
			    RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(p, locator, dataOut);
	    	}
			
	    	dataOut.writeBoolean(m_theoricDataManager!=null);
	    	
			if(m_theoricDataManager!=null) {
				
				dataOut.writeInt(m_theoricDataManager.nbConfigurationItems());
				
				Set<Map.Entry<Object, Object>> set = m_theoricDataManager.getiterableSet();
				for(Map.Entry<Object, Object> entry : set) {
		    		String key = (String)entry.getKey();
		    		String val = String.valueOf(entry.getValue());
		    		dataOut.writeUTF( key + "#" + val);
		    	}
			}
			
			dataOut.writeBoolean(false); 
	    	
	    	dataOut.writeBoolean(m_fitAlgoDataManager!=null);
	    	
			if(m_fitAlgoDataManager!=null) {
				dataOut.writeInt(m_fitAlgoDataManager.nbConfigurationItems());
				
				Set<Map.Entry<Object, Object>> set = m_fitAlgoDataManager.getiterableSet();
				for(Map.Entry<Object, Object> entry : set) {
		    		String key = (String)entry.getKey();
		    		String val = String.valueOf(entry.getValue());
		    		dataOut.writeUTF( key + "#" + val);
		    	}
			}
			
			dataOut.writeInt(m_bestVisibleLocatorNames!=null ? m_bestVisibleLocatorNames.size() : 0);
			if(m_bestVisibleLocatorNames!=null && m_bestVisibleLocatorNames.size()>0) {
				
				for(String s : m_bestVisibleLocatorNames)
				   dataOut.writeUTF(s);
			}
			
			dataOut.writeBoolean(m_realDataAvailable);
			
			dataOut.writeUTF(m_workflowStatus!=null ? m_workflowStatus : "");
			
			dataOut.writeBoolean(m_bVisibilityOptimizationCalculated);
			
		} catch (Exception e) {
			// A write error is logged and does not stop the copy of attached data below.
			Rvlog.logger.error(Rvlog.toString(e));
		}
		

		// When requested, <DE directory>/<id> is copied to <output directory>/<id>; a missing
		// folder is skipped and a copy failure is only logged.
		if(params.isCopyAttachedData() && params.getOutputDirectory()!=null) {
			String DEDirectory=m_project.getDE().DEDirectory();
			String dataDirectory=DEDirectory + "/" + id();
			File srcDir = new File(dataDirectory);
			
	    	if(srcDir.exists() && srcDir.isDirectory()) {

		    	File destDir = params.getOutputDirectory().resolve(String.valueOf(id())).toFile();
		    	try {
					FileUtils.copyDirectory(srcDir, destDir);
					
				} catch (Exception e) {
					Rvlog.logger.error("Unable to copy directory " + srcDir + " to " + destDir);
				}

	    	}
    	
			
		}
		
	}

	
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		 // Reads the layout written by writeBinarySpecificData and returns true on success.
		 // Everything is reset and the vertex list replaced before reading, so a failure part-way
		 // leaves partly read data and returns false after a debug log. A null versionId is read
		 // as V1.0.
		 String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		 
		String defaultLocatorName="";
		m_theoricDataManager = new RvConfigurationManager();
		m_fitAlgoDataManager = new RvConfigurationManager();
		m_bestVisibleLocatorNames = null;
		m_workflowStatus=RvElementGCItem.STATUS_UNCHECKED;
		
		m_calculatedVertices = new ArrayList<Point3f>();
		
		RvSiteStructure siteStructure=getRelatedProject()!=null ? getRelatedProject().getRelatedSiteStructure() : null;
		
		try {
			String m_realP1LocatorName=dis.readUTF();
			if(defaultLocatorName.equals("") && m_realP1LocatorName!=null)
				defaultLocatorName=m_realP1LocatorName;
			
			String m_realP2LocatorName=dis.readUTF();
			if(defaultLocatorName.equals("") && m_realP2LocatorName!=null)
				defaultLocatorName=m_realP2LocatorName;
			
			String m_realP3LocatorName=dis.readUTF();
			if(defaultLocatorName.equals("") && m_realP3LocatorName!=null)
				defaultLocatorName=m_realP3LocatorName;
			
			String m_realP4LocatorName=dis.readUTF();
			if(defaultLocatorName.equals("") && m_realP4LocatorName!=null)
				defaultLocatorName=m_realP4LocatorName;
			
			// Empty names take the first non-empty name, as in the text reader; these names are
			// used only for the versions handled in the switch below.
			if(m_realP1LocatorName.equals(""))
				m_realP1LocatorName=defaultLocatorName;
			
			if(m_realP2LocatorName.equals(""))
				m_realP2LocatorName=defaultLocatorName;
			
			if(m_realP3LocatorName.equals(""))
				m_realP3LocatorName=defaultLocatorName;
			
			if(m_realP4LocatorName.equals(""))
				m_realP4LocatorName=defaultLocatorName;
			
	    	int nbVertices = dis.readInt();
	    	for(int i=0; i<nbVertices; i++) {
				Point3f P = new Point3f();
				
				RvLocator locator=null;
			
			// Versions v1.0 to v1.2 convert each of the first four vertices through the locator
			// named for it, looked up in the project's site structure; v1.3 and unknown versions
			// read coordinates without a locator.
			switch(formatVersion) {	
				case "v1.0" : case "v1.1": case "v1.2": 
					String realPLocatorName="";
					// ancien format => localisation sur le locator d'origine de chaque sommet
					switch(i) {
						case 0 :
							realPLocatorName=m_realP1LocatorName; break;
						case 1 : 
							realPLocatorName=m_realP2LocatorName; break;
						case 2 :
							realPLocatorName=m_realP3LocatorName; break;
						case 3 : 
							realPLocatorName=m_realP4LocatorName; break;	
					}
					
					locator = (siteStructure!=null ? siteStructure.getLocator(realPLocatorName) : null);
					break;
				case "v1.3":
				default:
					locator=null;
					break;
				}
				
				RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, locator, P);
				
				setCalculatedVertex(P,i, locator, false, false);
	    	}
	    	
			// Entries are split on #: "KEY#VALUE" stores VALUE under KEY, a line without # stores
			// "", and only the part between the first and second # is kept.
			if(dis.readBoolean()) {
				m_theoricDataManager = new RvConfigurationManager();
				int ctr=dis.readInt();
				
				for(int i=0; i< ctr; i++) {
		    		String strSplit[] = dis.readUTF().trim().split("#");
		    		
		    		if(strSplit.length>1)
		    			m_theoricDataManager.setConfigurationItem(strSplit[0].trim(), strSplit[1].trim());
		    		else
		    			m_theoricDataManager.setConfigurationItem(strSplit[0].trim(),"");
		    			
		    	}
			}
			
			// champ devenu inutile
			dis.readBoolean();
			
			if(dis.readBoolean()) {
				m_fitAlgoDataManager = new RvConfigurationManager();
				int ctr = dis.readInt();
				
				for(int i =0; i<ctr;i++) {
		    		String strSplit[] = dis.readUTF().trim().split("#");
		    		
		    		if(strSplit.length>1)
		    			m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(), strSplit[1].trim());
		    		else
		    			m_fitAlgoDataManager.setConfigurationItem(strSplit[0].trim(),"");
		    	}
			} 
			
			int ctr =dis.readInt();
			
			// With a count of 0 the list stays null, so processTheoricData_DUM computes it again.
			if(ctr>0) {
				m_bestVisibleLocatorNames = new ArrayList<String>();
				for(int i =0; i<ctr;i++) 
			    	m_bestVisibleLocatorNames.add(dis.readUTF());
			}
			
			m_realDataAvailable =  dis.readBoolean();
			
			// An empty status is kept as read, because the writer turns a null status into "".
			m_workflowStatus = dis.readUTF();
			
			m_bVisibilityOptimizationCalculated=dis.readBoolean();
			
			setFullyCreated(true);
			
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	
		return false;	
	}
	
	@Override
	public boolean checkIfShouldBeDisplayed(RvPanel panel) {
		
		// In the two GC panels, with custom keys ELEMENTS_GC_3D_VIEW and ELEMENT_GC_PANEL, only
		// the item selected in the current GC frame is shown, and RvElementGCFrame.getCurrent()
		// must not be null there. Other panels use the parent's rule.
		if(!("ELEMENTS_GC_3D_VIEW".equals(panel.customKey()) || "ELEMENT_GC_PANEL".equals(panel.customKey()))) {
			return super.checkIfShouldBeDisplayed(panel);
		}
		
		RvElementGCFrame frame = RvElementGCFrame.getCurrent();
		RvElementGCItem selectedItem = frame.getSelectedItem();

		if(selectedItem == this)
			return true;
		
		return false;
	}
	
	
	/**
	 * Returns infinity for any point and side in this class.
	 */
	public double getEcartZ (Point3d P, int iSide) {
		return Double.POSITIVE_INFINITY;
	}
	
	public String getSurfacePlaneityStatus() {
		return surfacePlaneityStatusList[m_surfacePlaneityStatusIndex];
	}
	
	/**
	 * The index wraps by the list length, so 4 becomes 1 and 3 becomes 0.
	 */
	public void setSurfacePlaneityStatusIndex_DUM(int ind) {
		m_surfacePlaneityStatusIndex = (ind % surfacePlaneityStatusList.length);
	}
	
	
	/**
	 * The value of a table field, "method" or "method#argument" (as in the browser and export
	 * tables); with bWithArgument false the whole field is the method name.
	 */
	public Object invoke(String field, boolean bWithArgument) {
		// Example: "getStringDAC#POSITION_X" calls invoke("getStringDAC", "POSITION_X"). Each
		// further # adds one more trimmed argument.
		if (!bWithArgument || !field.contains("#"))
			return invoke(field.trim(), new String[0]);
		String[] parts = field.split("#");
		String[] args = new String[parts.length - 1];
		for (int i = 1; i < parts.length; i++)
			args[i - 1] = parts[i].trim();
		return invoke(parts[0].trim(), args);
	}

	/**
	 * Dispatches the names this class answers. Unknown names go to the parent invoke, and so do
	 * getStringDAC, getStringUniqueRefDACNoUnit and getUniqueRefValueDACNoUnit when they are not
	 * given exactly one argument. Names with an optional argument use the side-taking overload
	 * when one is given.
	 */
	@Override
	public Object invoke(String name, String... params) { 
		switch(name){
			case "workflowStatus":
					return workflowStatus(); 
			case "getSourceLocatorName": case "sourceLocatorName":
				if(params.length==1)
					return sourceLocatorName(params[0]); 
				else
					return sourceLocatorName();
					
			case "fitAlgoStructureComplianceFlag":
				return fitAlgoStructureComplianceFlag();
			case "fitAlgoStructureComplianceFlagStr":
				return fitAlgoStructureComplianceFlagStr();
			case "typeGC":
				return typeGC();
			case "localGEN":
				return localGEN();
			case "voile" :
				return voile();
			case  "position": 
				return position();
			case  "equipment":
				return equipment();
			case  "cotraitant":
				return cotraitant();
				
			case  "detailedFamily":
				return detailedFamily();
			case  "getEnhancedDetailedFamily":
				return getEnhancedDetailedFamily();
			
			case  "realDataCreationMode":
				return realDataCreationMode();
			case  "realDataCreationModeStr":
				return realDataCreationModeStr();
			
			case "getUniqueReference":
				return getUniqueReference();
			case "getUniqueRefWorkflowStatus":
				return getUniqueRefWorkflowStatus();
			case "getUniqueRefUpdateDateP":
				return getUniqueRefUpdateDateP();
			case "getUniqueRefUpdateDateRP":
				return getUniqueRefUpdateDateRP();
			case "getUniqueRefComments":
	 			return getUniqueRefComments(); 
	 		case "getUniqueRefLocalGEN":
	 			return getUniqueRefLocalGEN(); 
			case "contextDependentType":
				return contextDependentType();
			case "type":
				return type();
			case "getSurfacePlaneityStatus":
				return getSurfacePlaneityStatus();
				
			case "isLocalizedString":
					if(params.length==1)
						return isLocalizedString(params[0]); 
					else 
						return isLocalizedString();
			
			case "getStringDAC":
				if(params.length==1)
					return getStringDAC(params[0]);
				break;
			case "getStringUniqueRefDACNoUnit" : 
				if(params.length==1)
					return getStringUniqueRefDACNoUnit(params[0]);
				break;
			case "getUniqueRefValueDACNoUnit" :
				if(params.length==1)
					return getUniqueRefValueDACNoUnit(params[0]);
		}
		return super.invoke(name, params);
	}
	
	
	public String getDateStringForExport(Date d) {
		return d.toString();
	}
	
	/**
	 * Returns the current time when real data exists, null otherwise; the RP form always returns
	 * null.
	 */
	public Date getUniqueRefUpdateDateP() { 
		return (realDataAvailable() ? new Date() : null); 
	}
	public Date getUniqueRefUpdateDateRP() { 
		return null; 
	}
	
	// Les manipulateurs sont restreints au système local de l'item dans les panneaux des éléments GC
	@Override
	public boolean restrainManipulatorToLocalItemSystem(RvCanvas3D canvas) {
		// Manipulators are held to the item's local system only in GC panels.
		return (canvas.panel() instanceof RvElementGCGenericPanel);
	}

	public boolean fitToPointCloud() {
		return false;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// The parent's properties come first, followed by the six GC properties.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(GCProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop) {
		// Non-GC properties go to the parent. DIMENSIONS gives the theoretical U and V lengths
		// with 0 as the third value, and PERIMETER and AREAUV wrap the measured values (0 without
		// four vertices) in pivot units.
		GCProperty propBox = prop.as(GCProperty.class);
		if (propBox == null) {
			return super.getValue(prop);
		}

		switch (propBox) {

			case CENTER:
				return getTheoricCenter();

			case CENTER_ACTUAL:
				return getActualCenter();

			case DIMENSIONS:
				return new Point3d(theoricLengthU(), theoricLengthV(), 0);

			case PERIMETER:
				return new RvMeasurement<>(UnitOfLength.PIVOT, perimeter());

			case AREAUV:
				return new RvMeasurement<>(UnitOfSurface.PIVOT, area());

			case LOCAL_GEN:
				return localGEN();

			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
		}
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		// Only LOCAL_GEN can be written, and its value must be a String; the derived properties
		// return false.
		GCProperty propBox = prop.as(GCProperty.class);
		if (propBox == null) {
			return super.setValueDirect(prop, newValue, bFireEvents);
		}

		switch (propBox) {
			case CENTER:
			case CENTER_ACTUAL:
			case DIMENSIONS:
			case PERIMETER:
			case AREAUV:
				return false;

			case LOCAL_GEN:
				setLocalGEN((String) newValue, bFireEvents);
				return true;

			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
	}

	/**
	 * Each property carries the field type that property tables use to display and edit it.
	 */
	public enum GCProperty implements IProperty {

		CENTER(TypeField.POSITION3),
		CENTER_ACTUAL(TypeField.POSITION3),
		DIMENSIONS(TypeField.DISPLACEMENT2_LITERAL),
		PERIMETER(TypeField.LENGTH),
		AREAUV(TypeField.SURFACE),
		LOCAL_GEN(TypeField.STRING),;

		private TypeField m_typeField;

		GCProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}

	}

	/**
	 * Wraps the single family name in a list for the list form below.
	 */
	public static List<RvElementGCItem> getElementsGCItems(String familyStr){
		List<String> familiesLst = new ArrayList<String>();
		familiesLst.add(familyStr);
		return getElementsGCItems(familiesLst);
	}

	public static List<RvElementGCItem> getElementsGCItems(List<String> familiesLst) {
		// Collects the items of every loaded structure whose FAMILY belongs to the requested
		// group: SLEEVE alone, PLATINE ANCRAGE together with RAIL, TREMIE together with FOURREAU.
		// Unknown names add nothing, and a name given twice adds its items twice. Every structure
		// manager must carry a FAMILY string.
		List<RvElementGCItem> filteredItems = new ArrayList<RvElementGCItem>();

		for (String familyStr : familiesLst) {
			switch (familyStr) {
				case "SLEEVE":
					for (RvConfigurationManager mgr : RvDUS.elementGCStructures) {
						String family = (String) mgr.getConfigurationItem("FAMILY");
						RvElementGCStructure struct = (RvElementGCStructure) mgr.getConfigurationItem("STRUCTURE");
						if (family.equals("SLEEVE")) {
							filteredItems.addAll(struct.getItemsFlatList());
						}
					}
					break;

				case "PLATINE ANCRAGE":
					for (RvConfigurationManager mgr : RvDUS.elementGCStructures) {
						String family = (String) mgr.getConfigurationItem("FAMILY");
						RvElementGCStructure struct = (RvElementGCStructure) mgr.getConfigurationItem("STRUCTURE");
						if (family.equals("PLATINE ANCRAGE") || family.equals("RAIL")) {
							filteredItems.addAll(struct.getItemsFlatList());
						}
					}
					break;

				case "TREMIE":
					for (RvConfigurationManager mgr : RvDUS.elementGCStructures) {
						String family = (String) mgr.getConfigurationItem("FAMILY");
						RvElementGCStructure struct = (RvElementGCStructure) mgr.getConfigurationItem("STRUCTURE");
						if (family.equals("FOURREAU") || family.equals("TREMIE")) {
							filteredItems.addAll(struct.getItemsFlatList());
						}
					}
					break;


			}
		}
		return filteredItems;
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {

		// No contextual menu is offered on a canvas inside a GC panel; everywhere else the
		// parent's items are used.
		if (fromThisComponent instanceof RvCanvas3D) {
			RvCanvas3D canvas3D = (RvCanvas3D) fromThisComponent;

			RvElementGCPanelContext displayContext = new RvElementGCPanelContext(canvas3D);
			if (displayContext.isElementGCPanel()) {
				return null;
			}

		}

		return super.getContextualMenuItems(fromThisComponent);
	}

    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures,
            double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness,
            boolean withTransparency, boolean colored) {
        // No mesh is provided, matching canProvideMesh returning false.
        return null;
    }

	@Override
	public boolean canProvideMesh() {
		return false;
	}
}
