/*
 * Models one rectangular planar element, either an anchor plate or a rail, by keeping two
 * rectangles side by side: a theoric one built from the inherited theoric frame and lengths, and a
 * calculated one made of four vertices. The calculated vertices come from clicks, drags,
 * manipulator matrices, a detected rectangle or point-cloud refitting. Each change funnels into
 * calculateInnerFields, which rebuilds the thickness faces, the calculated frame and the
 * manipulator size. Compliance, overlays, CSV and property exports and picking then read those
 * derived fields. Loading from text or binary must run processTheoricData_DUM,
 * calculateInnerFields and processFitAlgoData_DUM in that order, because the calculated frame is
 * oriented against the theoric axes.
 */
package orys.object;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.detection.RvAlgoRectangleDetection;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvAlgoPolyline;
import algo.primitives.RvRectangleCalculator;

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
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.imageio.ImageIO;

import org.jogamp.java3d.BranchGroup;

import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.TypeField;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMethodHandler;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanelActionHelper;
import view.gen.RvPickRayParam;

/**
 * Builds on state inherited from RvElementGCItem, such as m_theoricCartesian, the theoric lengths
 * U, V, VInt and N, m_calculatedVertices, m_nbClicks and m_fitAlgoDataManager, which the methods
 * below read and rebuild.
 */
public class RvPlatineAncrageItem extends RvElementGCItem {

	/**
	 * Returned by classId() and so written as "CLASSID" when toRecord is given an instance of this
	 * class.
	 */
	public static final int classId = 3501;
	
	/**
	 * Fraction of the largest local extent of the calculated vertices used as the manipulator size
	 * in calculateInnerFields; a 0.4 m by 0.2 m rectangle gives 0.15 × 0.4 = 0.06.
	 */
	private static final float manipulatorSizeRatio = 0.15f;
	
	/**
	 * Persisted as the text tag "ALLOWS AUTODETECT" with value 1 or 0, and as a boolean in the
	 * binary stream; a text load resets it to true before reading the tags.
	 */
	private boolean m_bAllowsAutodetect=true;
	
	/**
	 * Sign multiplier for the thickness offset of the first face in calculateInnerFields. It is
	 * reset to 1 whenever the vertices are rebuilt from a rectangle, and it is persisted in both
	 * text and binary form.
	 */
	private int m_sensN=1;
	
	//champs derivés:
	private List<Point3f> m_vertices1=new ArrayList<Point3f>();
	/**
	 * Second face: copies of the calculated vertices. The list above holds the same four corners
	 * shifted by -thicknessN × m_sensN along the oriented normal. calculateInnerFields clears and
	 * refills both lists, and leaves them empty when there are fewer than four vertices.
	 */
	private List<Point3f> m_vertices2=new ArrayList<Point3f>();
	/**
	 * The four theoric corners, null until processTheoricData_DUM runs with a non-null theoric
	 * frame; several methods call size() or get() on it directly, so they need that call to have
	 * happened.
	 */
	private List<Point3f> m_theoricVertices=null;
	/**
	 * Rectangle through the first three theoric corners. While no real data is available, it
	 * answers distance and bounding-box intersection queries.
	 */
	private IRvPolygonCalculator m_polyTheoParam;
	private IRvPolygonCalculator m_polyXZTheoParam; // même type de params que m_polyTheoParam mais dans un systeme co 2D ou x=x et z=y
	
	/**
	 * Locator name read from the theoric configuration; sourceLocatorName() falls back to it when
	 * no best visible locator is known.
	 */
	private String m_theoricSourceLocatorName=null;
	
	//le repere donné par l'ensemble des vertices REELS
	private RvCartesianSystem m_cartesianCalculatedRectangle=null;

	/**
	 * Side lengths of the detected rectangle: corner 0 to 1 for U and corner 1 to 2 for V. They
	 * are zero whenever the item is not detected, and fitAlgoStructureComplianceFlag compares them
	 * with the theoric lengths.
	 */
	private double m_fitAlgo_MBR_lengthU=0;
	private double m_fitAlgo_MBR_lengthV=0;
	/**
	 * Detected rectangle corners, already converted from the stored "-x z y" order back to x y z.
	 */
	private List<Point3d> m_fitAlgo_MBR=null;
	/**
	 * Frame of the detected rectangle: X along corner 0→1, Y in the rectangle plane, origin at the
	 * center of the diagonal 0–2.
	 */
	private RvCartesianSystem m_fitAlgo_MBR_cartesian=null;
	
	/**
	 * Returns the live list rather than a copy, so a caller that modifies it alters the theoric
	 * corners every other method uses.
	 */
	public List<Point3f> getTheoricVertices() {
		return m_theoricVertices;
	}
	
	/**
	 * Ignores iSide and returns the same frame for every side; it is null until
	 * calculateInnerFields has found four vertices and two valid edge directions.
	 */
	@Override
	public RvCartesianSystem getCalculatedCartesian(int iSide) {
		return m_cartesianCalculatedRectangle;
	}
	
	public RvPlatineAncrageItem(){
		super();
	}

	public RvPlatineAncrageItem(RvAppState m_appState, RvProject m_relatedProject){
		super(m_appState, m_relatedProject);
	}

	@Override
	public void setProject(RvAppState m_appState, RvProject m_relatedProject) {
		super.setProject(m_appState, m_relatedProject);
	}
	
	/**
	 * Rebuilds the theoric corners and the theoric rectangle calculators from the theoric frame
	 * and lengths set up by the superclass call, and records the theoric source locator name.
	 */
	@Override
	public void processTheoricData_DUM(RvMessageManager messageMgr){
	
		super.processTheoricData_DUM(messageMgr);
		// Without a theoric configuration nothing below runs, and the theoric corners and
		// calculators keep their previous values.
		if (m_theoricDataManager==null) return;

		String theoricSourceLocatorName=(String)m_theoricDataManager.getConfigurationItem("SRC LOCATOR NAME");
		// Uses the overridden sourceLocatorName(), which reads the best visible locators and then
		// the previous theoric name, so a name is assigned only when neither yields text.
		if((sourceLocatorName()==null)||(sourceLocatorName().isEmpty())) this.setSourceLocatorName(theoricSourceLocatorName,false);
		m_theoricSourceLocatorName=theoricSourceLocatorName;
		
		if (m_theoricCartesian!=null){
			// The rectangle is centered on the frame origin with the theoric U and V lengths; the
			// three get() calls below need it to return at least three corners.
			m_theoricVertices=m_theoricCartesian.getRectangle(0., 0., 0., m_theoricLengthU, m_theoricLengthV);
			Point3f P1=m_theoricVertices.get(0);
			Point3f P2=m_theoricVertices.get(1);
			Point3f P3=m_theoricVertices.get(2);
			// The calculator is defined by the first three corners, in list order.
			m_polyTheoParam=new RvRectangleCalculator(P1.x,P1.y,P1.z,P2.x,P2.y,P2.z,P3.x,P3.y,P3.z);
			List<Point3f> verticesXZ=new ArrayList<Point3f>();
			for(Point3f p:m_theoricVertices){
				// Each corner keeps its x and z and gets y = 0, which is the 2D system described
				// on the field: 2D x is x and 2D y is z.
				verticesXZ.add(new Point3f(p.x,0,p.z));
			}
			m_polyXZTheoParam=new RvAlgoPolygonParameters(verticesXZ,false);
		}
	}

	/**
	 * Rebuilds the detected-rectangle fields from the "MBR" configuration item. All four fields
	 * are reset first, so an item that is not detected keeps no stale rectangle.
	 */
	@Override
	public void processFitAlgoData_DUM(){

		super.processFitAlgoData_DUM();
		m_fitAlgo_MBR_lengthU=0;
		m_fitAlgo_MBR_lengthV=0;
		m_fitAlgo_MBR=null;
		m_fitAlgo_MBR_cartesian=null;
		if(!isDetected()) return;
		
		//Obtention des résultats pour calculer (format stocké par point: -x z y)
		String MBRStr=(String)m_fitAlgoDataManager.getConfigurationItem("MBR");
		// The string must hold at least twelve numbers separated by single spaces, stored per
		// point as "-x z y". Each point is rebuilt as (-a, c, b): "1 2 3" gives (-1, 3, 2). Fewer
		// tokens raise an index error, and doubled spaces produce empty tokens that
		// Double.parseDouble rejects.
		m_fitAlgo_MBR =new ArrayList<Point3d>();
		String[] tmpSplit=MBRStr.trim().split(" ");
		int ctr=0;
		m_fitAlgo_MBR.add(new Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr+=3;
		m_fitAlgo_MBR.add(new Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr+=3;
		m_fitAlgo_MBR.add(new Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr+=3;
		m_fitAlgo_MBR.add(new Point3d(-Double.parseDouble(tmpSplit[ctr].trim()), Double.parseDouble(tmpSplit[ctr+2].trim()), Double.parseDouble(tmpSplit[ctr+1].trim())));
		ctr+=3;
		
		// With corners (0,0,0), (0.3,0,0) and (0.3,0,0.15), U is 0.3 and V is 0.15.
		m_fitAlgo_MBR_lengthU=RvUtilGeom.distance(m_fitAlgo_MBR.get(0), m_fitAlgo_MBR.get(1));
		m_fitAlgo_MBR_lengthV=RvUtilGeom.distance(m_fitAlgo_MBR.get(1), m_fitAlgo_MBR.get(2));
		m_fitAlgo_MBR_cartesian=new RvCartesianSystem();
		// u points from corner 0 to corner 1 and v from corner 1 to corner 2, both normalized
		// before the cross products.
		Vector3d u=new Vector3d(m_fitAlgo_MBR.get(1).x-m_fitAlgo_MBR.get(0).x,m_fitAlgo_MBR.get(1).y-m_fitAlgo_MBR.get(0).y,m_fitAlgo_MBR.get(1).z-m_fitAlgo_MBR.get(0).z);
		u.normalize();
		Vector3d v=new Vector3d(m_fitAlgo_MBR.get(2).x-m_fitAlgo_MBR.get(1).x,m_fitAlgo_MBR.get(2).y-m_fitAlgo_MBR.get(1).y,m_fitAlgo_MBR.get(2).z-m_fitAlgo_MBR.get(1).z);
		v.normalize();
		// n is u × v, and v is then replaced by n × u, so v is perpendicular to u while staying in
		// the plane of the first three corners.
		Vector3d n=RvUtilGeom.produitVectoriel(u, v);
		v=RvUtilGeom.produitVectoriel(n,u);
		m_fitAlgo_MBR_cartesian.setAxis(u, v,false,false);
		// The midpoint of the diagonal 0–2 is the rectangle center, whichever way the corners
		// wind.
		m_fitAlgo_MBR_cartesian.setOrigin(RvUtilGeom.centre(new Point3d(m_fitAlgo_MBR.get(0)), new Point3d(m_fitAlgo_MBR.get(2))));
	}
	
	/**
	 * Collects position compliance values for the calculated rectangle against the theoric one,
	 * then adds the two as-planned slopes and, for a coupled rail, the pairwise rail values.
	 */
	@Override
	public RvConfigurationManager getPositionComplianceManager(){
		
		RvConfigurationManager mgr = new RvConfigurationManager();
		String detailedFamily = detailedFamily();
		int iSide = -1;
		calculateRectanglePositionComplianceManager(mgr, iSide, detailedFamily, m_theoricCartesian, m_theoricLengthU, m_theoricLengthV, m_cartesianCalculatedRectangle, getRelatedProject());
		
		if (m_cartesianCalculatedRectangle != null) {
			m_cartesianCalculatedRectangle.axisX();
			m_cartesianCalculatedRectangle.axisY();
			// Lu and Lv are the theoric U and V lengths laid along the calculated X and Y axes, in
			// global coordinates. Their Z reading in the theoric frame is the slope stored below;
			// a 0.3 m edge tilted 1° out of the theoric plane gives about 0.3 × sin 1° ≈ 0.0052.
			Vector3d Lu = m_cartesianCalculatedRectangle.localToGlobal_Vector(m_theoricLengthU, 0, 0);
			Vector3d Lv = m_cartesianCalculatedRectangle.localToGlobal_Vector(0, m_theoricLengthV, 0);
			double slopeU = m_theoricCartesian.getLocalZ_Vector(Lu.x, Lu.y, Lu.z);
			double slopeV = m_theoricCartesian.getLocalZ_Vector(Lv.x, Lv.y, Lv.z);
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("SLOPE_U_AS_PLANNED", -1, -1, false, false, false, false, false),slopeU);
			mgr.setConfigurationItem(RvComplianceRequestDUS.askedKey("SLOPE_V_AS_PLANNED", -1, -1, false, false, false, false, false),slopeV);
		}
		
		// Pairwise rail values are added only when the coupled element is also a rail of this
		// class; the couple manager is merged into the same result.
		if("RAIL".equals(detailedFamily)){
			RvElementGCItem coupledElem=RvDUS.getCoupledElement(this);
			if(coupledElem!=null && coupledElem instanceof RvPlatineAncrageItem && "RAIL".equals(coupledElem.detailedFamily())){
				RvPlatineAncrageItem coupledRail=(RvPlatineAncrageItem)coupledElem;
				RvConfigurationManager coupleComplianceMgr=RvElementGCItemHelper.getCoupleComplianceManagerRail(
						m_theoricCartesian,coupledRail.getTheoricCartesian(),
						m_cartesianCalculatedRectangle,coupledRail.getCalculatedCartesian(1),
						m_theoricLengthU,m_theoricLengthV,
						coupledRail.theoricLengthU(),coupledRail.theoricLengthV(),
						getRelatedProject());
				if(coupleComplianceMgr!=null){
					mgr.add(coupleComplianceMgr);
				}
			}
		}
		
		return mgr;
	}
	
	/**
	 * Returns 1 when no detection was processed and the creation mode is 0, and -1 when no
	 * detection was processed in any other mode. Otherwise it returns 1 or 0, depending on whether
	 * the detected lengths lie within the allowed delta of the theoric lengths.
	 */
	@Override
	public int fitAlgoStructureComplianceFlag(){
		
		if(!fitAlgoProcessed()){
			if(realDataCreationMode()==0) return 1;
			else return -1;
		}
		
		boolean bIsCompliant=RvAlgoRectangleDetection.resultRectangleIsCompliantWithTheoricRectangle(
				m_theoricLengthU, m_theoricLengthV, 
				m_fitAlgo_MBR_lengthU,m_fitAlgo_MBR_lengthV,RvDUS.structureComplianceDeltaMaxAllowed,null);

		if(!bIsCompliant) return 0;
		return 1;
	}
	
	/**
	 * Rebuilds the four calculated vertices as a rectangle of theoric size in the given frame. The
	 * rectangle is rotated cyclically so that vertex j lands nearest theoric corner j, which keeps
	 * the numbering of calculated and theoric corners matched.
	 */
	@Override
	public void setCalculatedData_DUM(RvCartesianSystem cartesian, double lengthU, double lengthV, RvLocator locator) {
		// Needs the theoric corners built by processTheoricData_DUM, and does nothing unless there
		// are exactly four of them.
		if(m_theoricVertices.size()!=4) return;
		int bestStartIndex=0;
		double theoricLengthU=theoricLengthU();
		double theoricLengthV=theoricLengthV();
		List<Point3f> poly=cartesian.getRectangle(0., 0., 0., theoricLengthU, theoricLengthV);
		
		// For a square all four cyclic shifts are candidates. Otherwise only shifts 0 and 2 keep U
		// edges on U edges: shift s maps theoric corner j to poly corner (j+s)%4, so s = 1 would
		// lay the long side on the short one.
		if(theoricLengthU==theoricLengthV){
			double[] moindresCarres=new double[4]; //en metre
			for(int startIndex=0;startIndex<4;startIndex++){
				moindresCarres[startIndex]=0;
				for(int j=0;j<4;j++){
					Point3f Pcalc=poly.get((j+startIndex)%4);
					double d=RvUtilGeom.distance(Pcalc,m_theoricVertices.get(j));
					moindresCarres[startIndex]+=d*d;
				}
				// Dividing by 4 gives the mean squared distance in square meters; it does not
				// change which shift wins.
				moindresCarres[startIndex]/=4.0;
			}
			bestStartIndex=0;
			double leastSquareVal=moindresCarres[bestStartIndex];
			// The strict comparison keeps the lowest shift when two shifts give the same error.
			for(int startIndex=1;startIndex<4;startIndex++){
				if(moindresCarres[startIndex]<leastSquareVal){
					bestStartIndex=startIndex;
					leastSquareVal=moindresCarres[startIndex];
				}
			}
		}
		else{
			double[] moindresCarres=new double[2]; //en metre
			for(int startIndex=0;startIndex<2;startIndex++){
				moindresCarres[startIndex]=0;
				for(int j=0;j<4;j++){
					Point3f Pcalc=poly.get((j+2*startIndex)%4);
					double d=RvUtilGeom.distance(Pcalc,m_theoricVertices.get(j));
					moindresCarres[startIndex]+=d*d;
				}
				moindresCarres[startIndex]/=4.0;
			}
			bestStartIndex=0;
			// On a tie shift 0 is kept; otherwise shift 2 reorders the corners as poly 2, 3, 0, 1.
			if(moindresCarres[1]<moindresCarres[0]) bestStartIndex=2;
		}

		// With bestStartIndex 1 the new order is poly 1, 2, 3, 0, so calculated vertex i sits
		// closest to theoric corner i.
		m_calculatedVertices=new ArrayList<Point3f>();
		for(int i=0;i<4;i++){
			int idx=(i+bestStartIndex)%4;
			m_calculatedVertices.add(poly.get(idx));
		}
		// The derived fields are rebuilt with the sign reset to 1. Setting the click count to the
		// required count makes the rectangle count as fully created, matching the test in
		// updateStructure.
		m_sensN=1;
		calculateInnerFields();
		m_nbClicks=nbClicksNeededForCreation;
		m_realDataAvailable=true;
		setFullyCreated(true);
	}
	
	/**
	 * A point of the cloud is demanded only while the rectangle is still being created by clicks.
	 */
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas){
		if (isFullyCreated()) return false;
		return true;
	}
	
	/**
	 * Routes one mouse update to a stage of updateStructureAtGivenStage_custom. The returned flag
	 * is whether a cloud point was needed, computed before this update can mark the item fully
	 * created.
	 */
	@Override
	public boolean updateStructure(boolean bClicked, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, 
			int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, boolean bSetGhostMode) {
		
		// Counts clicks here, so the creation branch below can compare the count with the required
		// number on the same call.
		if(bClicked) m_nbClicks++;
		
		RvPov pov1=null;
		if(srcCanvas!=null) pov1=srcCanvas.getPointOfView();
		RvLocator locator=null;
		if(pov1!=null) locator=pov1.usedLocator();
		
		RvEditContextManager editContextManager=RvEditContextManager.getCurrent();
		boolean bUpdateRequiresARealPointOfTheCloud=currentStateRequiresAPointOfTheCloud(editContextManager, srcCanvas);
		String stageKey="";
		RvEditMode.ActionType actionType=RvEditMode.ActionType.DEFAULT;
		if(editContextManager!=null) actionType=editContextManager.actionType;
		// Manipulator actions apply only outside create mode. TRANSLATE and ROTATE are handled;
		// other action types fall through the switch and do nothing.
		if(editContextManager!=null && !editContextManager.createModeIsOn() && actionType!=RvEditMode.ActionType.DEFAULT){
			switch(actionType){
				case TRANSLATE:
					stageKey="TRANSLATE";
					updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED,true);
					break;
				case ROTATE:
					stageKey="ROTATE";
					updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
					fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED,true);
					break;
			}
		}
		else if (bIsAPointOfTheCloud || !bUpdateRequiresARealPointOfTheCloud){
			// This branch runs when the point lies on the cloud or none is needed, and stamps the
			// modification date before dispatching.
			setDateLastModified_DUM(new Date());
			// A selected vertex takes precedence over a selected edge, and an edge over a face;
			// with nothing selected the update is treated as creation.
			if(getSelectedElements().getVertexIndex()!=-1){
				stageKey="MODIFICATION VERTEX";
				updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
			}
			else if(getSelectedElements().getEdgeIndex()!=-1){
				stageKey="MODIFICATION EDGE";
				updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
			}
			else if(getSelectedElements().getFaceIndex()!=-1){
				stageKey="MODIFICATION FACE";
				updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
			}
			else{ //creation
				// Ghost mode is read before being replaced. A ghost vertex left by the previous
				// update is moved instead of adding a new vertex.
				boolean bVertexAlreadyExists=ghostMode();
				setGhostMode(bSetGhostMode);
				if (bVertexAlreadyExists){
					stageKey="CREATE_MODE_MOVE_VERTEX";
					updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
				}
				else{
					stageKey="CREATE_MODE_CREATE_VERTEX";
					updateStructureAtGivenStage_custom(stageKey, editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, locator);
				}

				// The equality test finishes creation only on the exact click that reaches the
				// required count; the derived fields are computed at that moment.
				if(m_nbClicks==nbClicksNeededForCreation) {
					calculateInnerFields();
					setFullyCreated(true);
				}
			}
			fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED,true);
		}
		return bUpdateRequiresARealPointOfTheCloud;
	}

	/**
	 * Applies one edit stage. Only "MODIFICATION VERTEX" changes vertices here; every stage that
	 * reaches the end is then passed to RvManipulator.applyManipulatorAction.
	 */
	protected void updateStructureAtGivenStage_custom(String stageKey,RvEditContextManager editContextManager,RvCanvas3D srcCanvas,RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,Point3d clickedPoint,RvLocator locator) {
		// Without a canvas neither the vertex edit nor the manipulator action runs.
		if(srcCanvas==null) return;
		
		RvElementGCPanelContext displayContext=new RvElementGCPanelContext(srcCanvas);
		int displayMode=displayContext.displayMode;

		// Offsets are measured in the panel's view frame on the element panel and in the
		// calculated rectangle frame elsewhere.
		RvCartesianSystem cartesian=displayContext.isElementGCPanel()?displayContext.getViewCartesianSystem(this):m_cartesianCalculatedRectangle;
		RvPickRayParam pickRayParam=new RvPickRayParam(srcCanvas, new Point2d(mousePosPivotX,mousePosPivotY), new Point2d(me.mouseX,me.mouseY), this.getRelatedProject());
		
		// pivot is the picked point under the mouse where the drag started, and current is the one
		// under the mouse now.
		Point3d pivot=pickRayParam.getPointAtPivot();
		Point3d current=pickRayParam.getPointAt();
		
		List<Point3f> vertices = m_calculatedVertices;
		switch (stageKey){
			
			case "MODIFICATION VERTEX":{

				boolean bSomethingWasDone=false;
				
				// Without the modification manager there is no place to keep the drag-start
				// snapshot, so the method returns before the manipulator step as well.
				RvConfigurationManager m_structureModificationManager=editContextManager!=null?editContextManager.getStructureModificationManager():null;
				if(m_structureModificationManager==null) return;
				
				//mise à jour du pivot:
				Point3d pivotInCartesian=cartesian.globalToLocal(pivot);
				Point3d currentInCartesian=cartesian.globalToLocal(current);
				
				// The offset is taken in the chosen frame with its Z dropped, so motion stays in
				// that frame's XY plane. Pivot (0.1, 0.2, 0.05) and current (0.3, 0.25, 0.4) give
				// local (0.2, 0.05, 0), which is then turned back into a global vector.
				Vector3d translation=cartesian.localToGlobal_Vector(
						currentInCartesian.x-pivotInCartesian.x,
						currentInCartesian.y-pivotInCartesian.y,
						0
				);
				
				ArrayList<Point3f> pivotCalculatedVertices=null;
				// The vertices at drag start are copied once and stored under "PIVOT CALCULATED
				// VERTICES". Later updates of the same drag reuse that snapshot, so each move is
				// applied from the start positions instead of adding up.
				pivotCalculatedVertices=(ArrayList<Point3f>)m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
				if(pivotCalculatedVertices==null){
					pivotCalculatedVertices=new ArrayList<Point3f>();
					m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES",pivotCalculatedVertices);
					for(Point3f pt:m_calculatedVertices){
						pivotCalculatedVertices.add(new Point3f(pt));
					}
				}

				switch(displayMode){
					// In display mode 2 a vertex drag always moves the whole rectangle.
					case 2:{
						vertices=RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, translation);
						if(vertices!=null){
							m_calculatedVertices=vertices;
							bSomethingWasDone=true;
						}
						break;
					}
					default:{
						//avec shift: rotation autour du sommet opposé
						if(editContextManager.mouseEvent!=null && editContextManager.mouseEvent.isShiftDown){
							int selectedInd=selectedCalculatedVertexIndex();
							if(selectedInd!=-1){
								int invariantInd=(selectedInd+2)%4;
								vertices=RvAlgoPolygon.applyRotation_Point3f(pivotCalculatedVertices, selectedInd, invariantInd, translation);
								if(vertices!=null){
									m_calculatedVertices=vertices;
									bSomethingWasDone=true;
								}
							}
						}
						else{
							vertices=RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, translation);
							if(vertices!=null){
								m_calculatedVertices=vertices;
								bSomethingWasDone=true;
							}
						}
						break;
					}
				}
				
				// Any change drops the detection results and the cached shape, then rebuilds the
				// faces, the frame and the manipulator size from the new vertices.
				if(bSomethingWasDone){
					removeFitAlgoData_DUM();
					makeShapeObsolete();
					calculateInnerFields();
				}
				break;
			}
		}
		
		//Pour des structures manipulables avec l'outil "manipulator"
		RvManipulator.applyManipulatorAction(this, stageKey, srcCanvas, me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY);
	}

	/**
	 * Clears the faces and the calculated frame before anything else, so an early return leaves
	 * them empty or null. It also needs m_theoricCartesian, whose axes fix the orientation of the
	 * normal and of U and V.
	 */
	@Override
	public void calculateInnerFields() { //appelé lorsque les vertices ont été changes 
		super.calculateInnerFields();
		m_vertices1.clear();
		m_vertices2.clear();

		m_cartesianCalculatedRectangle=null;
		
		double lenghtN=theoricLengthN();
		// With three or fewer vertices the derived data stays cleared, and the manipulator size
		// and octree link are not updated.
		if (m_calculatedVertices==null || m_calculatedVertices.size()<=3) return;
		
		// reference tri created to calculate normal and orientation
		List<Point3f> tri=new ArrayList<Point3f>();
		// The normal is taken from the triangle of the first three vertices only.
		tri.add(calculatedVertex(0));
		tri.add(calculatedVertex(1));
		tri.add(calculatedVertex(2));
		Vector3d n3d=RvAlgoPolygon.normaleAuPolygone(tri);
		Vector3f m_n=n3d!=null?new Vector3f(n3d):null;
		// On oriente la normale comme l'axe Z du plan theorique
		Vector3f theoAxisN=m_theoricCartesian.axisZ();
		// The normal is flipped when it points away from the theoric Z axis, so the thickness
		// offset falls on the same side whatever the vertex winding.
		if(RvUtilGeom.produitScalaire(m_n, theoAxisN)<0f) m_n.negate();
		Vector3f m_u=RvUtilGeom.vecteurUnitaire(calculatedVertex(0),calculatedVertex(1));
		Vector3f m_v=RvUtilGeom.vecteurUnitaire(calculatedVertex(1),calculatedVertex(2));
		
		// s is the thickness times m_sensN, and the first face is each vertex minus s·n. With
		// thickness 0.02, m_sensN = 1 and n = (0,1,0), vertex (1,2,3) gives (1,1.98,3); the second
		// face repeats the vertices unchanged.
		double s=lenghtN*m_sensN;
		// creation of two faces (with the same TRIANGLE_STRIP configuration)
		// first face:
		for(int i=0;i<4;i++) m_vertices1.add(new Point3f((float)(calculatedVertex(i).x-s*m_n.x),(float)(calculatedVertex(i).y-s*m_n.y),(float)(calculatedVertex(i).z-s*m_n.z)));

		// second face:
		for(int i=0;i<4;i++) m_vertices2.add(new Point3f(calculatedVertex(i).x,calculatedVertex(i).y,calculatedVertex(i).z));

		// our local coordinate system associated with the plate
		m_cartesianCalculatedRectangle=null;
		if (m_u!=null&&m_v!=null){
			
			Vector3f theoAxisU=m_theoricCartesian.axisX();
			Vector3f theoAxisV=m_theoricCartesian.axisY();
			// Both axes are negated together when either one opposes its theoric counterpart; (-u)
			// × (-v) equals u × v, so the frame keeps its Z direction.
			if(RvUtilGeom.produitScalaire(m_u,theoAxisU)<0f || RvUtilGeom.produitScalaire(m_v,theoAxisV)<0f){
				m_u.negate();
				m_v.negate();
			}
			
			m_cartesianCalculatedRectangle=new RvCartesianSystem();
			m_cartesianCalculatedRectangle.setAxis(m_u, m_v,false,false);
			// The origin is the midpoint of the diagonal 0–2, that is, the rectangle center.
			m_cartesianCalculatedRectangle.setOrigin(RvUtilGeom.centre(calculatedVertex(0),calculatedVertex(2)));
		}
		
		//Minimal bounding rectangle
		double m_umin=Double.POSITIVE_INFINITY;
		// Finds the extent of the vertices along each axis of the calculated frame; for coplanar
		// vertices the N extent is about zero.
		double m_vmin=Double.POSITIVE_INFINITY;
		double m_nmin=Double.POSITIVE_INFINITY;
		
		double m_umax=Double.NEGATIVE_INFINITY;
		double m_vmax=Double.NEGATIVE_INFINITY;
		double m_nmax=Double.NEGATIVE_INFINITY;
		
		for(Point3f P:m_calculatedVertices){
			Point3f Plocal=m_cartesianCalculatedRectangle.globalToLocal(P);
			if(Plocal.x<m_umin) m_umin=Plocal.x;
			if(Plocal.y<m_vmin) m_vmin=Plocal.y;
			if(Plocal.z<m_nmin) m_nmin=Plocal.z;

			if(Plocal.x>m_umax) m_umax=Plocal.x;
			if(Plocal.y>m_vmax) m_vmax=Plocal.y;
			if(Plocal.z>m_nmax) m_nmax=Plocal.z;
		}
		
		// A 0.4 by 0.2 rectangle gives 0.15 × max(0.4, 0.2, 0) = 0.06.
		m_manipulatorSize=manipulatorSizeRatio*(float)Math.max(m_umax-m_umin, Math.max(m_vmax-m_vmin, m_nmax-m_nmin));
		updateModelOctreeLink();
	}

	/**
	 * Draws both rectangles, arrow and vertices without outlines, honours the current selection
	 * and behavior, allows semi-transparency, then adds the picked-element support shape.
	 */
	@Override
	public void addShapeBG(BranchGroup bg, RvCanvas3D canvas, RvDEItemShapeManager mgrShapeBG) {
		addShapeToBranchGroup(bg, canvas, RvDUS.displayTheoric, true, true, true, false, false, true);
		addPickedElementSupportShapeIfNeeded(bg,canvas);
	}

	/**
	 * The theoric U, V and VInt lengths are passed for both the theoric and the calculated
	 * rectangle, so the calculated rectangle is drawn at theoric size in the calculated frame. The
	 * returned flag tells write3D whether anything was produced.
	 */
	private boolean addShapeToBranchGroup(BranchGroup bg, RvCanvas3D canvas, boolean bDrawTheoric, boolean bDrawArrow, boolean bDrawVertices, boolean bDrawOutlines, boolean bForceAsNotSelectedOrHovered, boolean bForceAsStandardBehavior, boolean bAllowSemiTransparency) {
		boolean isSelected=bForceAsNotSelectedOrHovered?false:isSelected();
		boolean isHovered=bForceAsNotSelectedOrHovered?false:isHovered();
		// canvas is dereferenced only when the standard behavior is not forced, which is why
		// write3D can pass null with that flag set.
		String behaviorType=bForceAsStandardBehavior?"":getBehaviorType(canvas.panel());
		
		return addRectangleShapeToBranchGroup(
				bg,m_theoricCartesian,m_cartesianCalculatedRectangle,m_theoricLengthU,m_theoricLengthV,m_theoricLengthVInt,m_theoricLengthU,m_theoricLengthV,m_theoricLengthVInt,
				canvas,bDrawTheoric,bDrawArrow,bDrawVertices,bDrawOutlines,
				isPickable(),
				behaviorType,
				bAllowSemiTransparency,
				isSelected,
				isHovered,
				isAllCompliant(true),
				getBasisColor(),
				selectedCalculatedVertexIndex(),
				detailedFamily(),
				m_sensN);
	}
	
	/**
	 * Adds the calculated outline, styled by compliance, and when theoric display is on also the
	 * theoric contour and its arrow.
	 */
	@Override
	public void addShapeManager_controlPanel(BranchGroup bg, RvCanvas3D canvas, int iSide, int displayMode) {
		super.addShapeManager_controlPanel(bg, canvas, iSide, displayMode);
		if(canvas==null) return;
		
		String paramDrawStyle="CALCULATED NOT COMPLIANT";
		// Only a compliance result of exactly 1 gets the compliant style; 0, -1 and any other
		// value draw as not compliant.
		if(isAllCompliant(true)==1) paramDrawStyle="CALCULATED COMPLIANT";
		boolean isSelected=isSelected();
		boolean isHovered=isHovered();
		String behaviorType=getBehaviorType(canvas.panel());
		
		RvDEItemHelper.createLinesAsLineArray(bg, m_calculatedVertices, getBasisColor(), paramDrawStyle, true, false, 0, false, canvas,isSelected, isHovered, behaviorType);

		if(m_theoricVertices!=null && RvDUS.displayTheoric) {
			String drawStyle="THEORIC CONTOUR";
			boolean bOnlyIfSelectedOrHovered=false;
			// When selected or hovered, the theoric contour switches to the selected style and is
			// flagged to be drawn only in that state.
			if (isSelected || isHovered) {
				drawStyle="THEORIC CONTOUR SELECTED";
				bOnlyIfSelectedOrHovered=true;
			}
			RvDEItemHelper.createLinesAsLineArray(bg, m_theoricVertices,getBasisColor(),drawStyle,true, false, 0, bOnlyIfSelectedOrHovered, canvas, isSelected,isHovered, behaviorType);
			// The arrow is scaled to 30% of the shorter theoric side: 0.4 by 0.2 gives 0.06.
			double scal=0.3*Math.min(theoricLengthU(), theoricLengthV());
			addArrowShapeBG(bg, canvas, m_theoricCartesian, scal, m_sensN,"THEORIC CONTOUR", getBasisColor(), isSelected,isHovered, getBehaviorType(canvas.panel()));
		}
		
		addPickedElementSupportShapeIfNeeded(bg,canvas);
	}
	
	/**
	 * Corners of a theoric-size rectangle centered in the calculated frame, in the order (-,-),
	 * (+,-), (+,+), (-,+), independent of the order of m_calculatedVertices. With U = 0.4 and V =
	 * 0.2, i = 2 is local (0.2, 0.1, 0). It returns null when there is no frame or i is outside
	 * 0–3.
	 */
	private Point3d calculatedVertexNoFlip(int i){
		if(m_cartesianCalculatedRectangle==null) return null;
		if(i==0) return m_cartesianCalculatedRectangle.localToGlobal(-0.5*m_theoricLengthU, -0.5*m_theoricLengthV, 0);
		else if(i==1) return m_cartesianCalculatedRectangle.localToGlobal(0.5*m_theoricLengthU, -0.5*m_theoricLengthV, 0);
		else if(i==2) return m_cartesianCalculatedRectangle.localToGlobal(0.5*m_theoricLengthU, 0.5*m_theoricLengthV, 0);
		else if(i==3) return m_cartesianCalculatedRectangle.localToGlobal(-0.5*m_theoricLengthU, 0.5*m_theoricLengthV, 0);
		else return null;
	}

	/**
	 * Draws the 2D overlay: vertex circles, edge lengths, selected-vertex coordinates and, on the
	 * element panel, the offsets between the calculated and theoric rectangles. The base overlay
	 * is drawn last in every path.
	 */
	@Override
	public void drawOverlay(RvCanvas3D canvas,Graphics2D draw){

		final RvSelectionManager selectionManager=RvSelectionManager.getCurrent();
		Color colSelected=RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX,"",getBasisColor(),null,canvas);
		
		RvEditContextManager editContextManager=RvEditContextManager.getCurrent();

		//Info vertices:
		List<Point3d> calculatedVerticesInCommonSys=getCopyVerticesInCommonSystem(m_calculatedVertices);
		// Without calculated vertices or a theoric frame only the base overlay is drawn.
		if(RvUtil.isNullOrEmpty(calculatedVerticesInCommonSys) || m_theoricCartesian==null){
			drawBaseOverlay(canvas,draw);
			return;
		}
		
		RvElementGCPanelContext displayContext=new RvElementGCPanelContext(canvas);
		int displayMode=displayContext.displayMode;
		int displayModeUp=displayContext.displayModeUp;
		int displaySide=displayContext.displaySide;
		boolean bIsPanelDAC=displayContext.isElementGCPanel();
		
		// On the element panel the vertices are always drawn, the selected one at 12 pixels
		// instead of 6 with the selected fill.
		if(bIsPanelDAC){
			for(int i=0;i<calculatedVerticesInCommonSys.size();i++){
				int size=i!=selectedCalculatedVertexIndex()?6:12;
				Composite fillComposite=i!=selectedCalculatedVertexIndex()?RvDisplay3DManager.fillComposite:RvDisplay3DManager.fillCompositeSelected;
				RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i),size,canvas,draw,getBasisColor(),colSelected, true, true, fillComposite);
			}

			switch(displayMode){
				case 1:{
					// Text and offset markers are skipped while the mouse is dragged.
					if(!editContextManager.mouseIsDragged){
						
						// For a rail only the length of the first edge, 0→1, is shown.
						if("RAIL".equals(detailedFamily())){
							RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(0), calculatedVerticesInCommonSys.get(1), 0.01,  Color.white, canvas, draw);
						}
						else{
							for(int i=0;i<calculatedVerticesInCommonSys.size();i++){
								// Edge i→i+1 is labelled for each vertex, and the closing edge
								// back to 0 only when there are exactly four vertices: three
								// vertices give edges 0–1 and 1–2 only.
								if(i<calculatedVerticesInCommonSys.size()-1 || calculatedVerticesInCommonSys.size()==4 ) RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(i), calculatedVerticesInCommonSys.get((i+1)%m_calculatedVertices.size()), 0.01, Color.white, canvas, draw);
							}
						}

						if(selectedVertexIndex()!=-1){
							RvUtilJava2D.drawCoordinatesInfo(getCopyVertexInCommonSystem(selectedVertexIndex()),null,selectionManager.getCopyCurrentCoordinateSystem(),paramDraw2D(RvAppState.ElementStatus.SELECTED),  canvas,draw);
						}
						
						if(m_theoricCartesian==null || !RvDUS.displayTheoric) break;
						for(int i=0;i<m_calculatedVertices.size();i++){
							// For a rail only corners 0 and 1 get an offset marker.
							if("RAIL".equals(detailedFamily()) && i!=0 && i!=1) continue;
							Point3d calculatedP=calculatedVertexNoFlip(i);
							if(calculatedP==null) continue;
							Point3f theoricP=m_theoricVertices.get(i);
							// The calculated corner is projected onto the theoric plane by zeroing
							// its local Z: local (0.01, -0.02, 0.005) is drawn at (0.01, -0.02,
							// 0), so the cyan marker shows only the in-plane offset to theoric
							// corner i.
							Point3d calcPinTheo=m_theoricCartesian.globalToLocal(calculatedP);
							Point3d calcPproj=m_theoricCartesian.localToGlobal(calcPinTheo.x,calcPinTheo.y,0);
							drawOffsetOverlay(new Point3f(calcPproj), theoricP, m_theoricCartesian, canvas, draw, Color.cyan);
						}
						// For non-rail families the center offset is also drawn, using the
						// midpoints of the diagonal 0–2 of both rectangles.
						if(m_theoricVertices!=null && m_realDataAvailable && m_calculatedVertices.size()>2 && !"RAIL".equals(detailedFamily())){
							Point3f calculatedP=RvUtilGeom.centre(m_calculatedVertices.get(0),m_calculatedVertices.get(2));
							Point3f theoricP=RvUtilGeom.centre(m_theoricVertices.get(0),m_theoricVertices.get(2));
							Point3d calcPinTheo=m_theoricCartesian.globalToLocal(new Point3d(calculatedP));
							Point3d calcPproj=m_theoricCartesian.localToGlobal(calcPinTheo.x,calcPinTheo.y,0);
							drawOffsetOverlay(new Point3f(calcPproj), theoricP, m_theoricCartesian, canvas, draw, Color.cyan);
						}
					}
					break;
				}
				// Mode 2 shows the out-of-plane spread. The calculated rectangle's box in the
				// theoric frame gives Z min and max, and a cyan segment from Z min to Z max is
				// drawn at the XY box corners: four corners for plates, and the two opposite
				// corners (min,min) and (max,max) for rails.
				case 2:{
					if(!editContextManager.mouseIsDragged){
						if(m_theoricCartesian==null || !RvDUS.displayTheoric) break;
						RvBoundingBox BBinTheo=RvBoundingBox.getRectangleBoundingBox(
								m_cartesianCalculatedRectangle, m_theoricCartesian,
								m_theoricLengthU,m_theoricLengthV);
						if(RvBoundingBox.isValid(BBinTheo)){
							double xminTheo=BBinTheo.min().x;
							double yminTheo=BBinTheo.min().y;
							double zminTheo=BBinTheo.min().z;
							double xmaxTheo=BBinTheo.max().x;
							double ymaxTheo=BBinTheo.max().y;
							double zmaxTheo=BBinTheo.max().z;
							
							if(!"RAIL".equals(detailedFamily())){
								Point3d P1=m_theoricCartesian.localToGlobal(xminTheo,yminTheo,zminTheo);
								Point3d P2=m_theoricCartesian.localToGlobal(xminTheo,yminTheo,zmaxTheo);
								drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.cyan);
	
								P1=m_theoricCartesian.localToGlobal(xminTheo,ymaxTheo,zminTheo);
								P2=m_theoricCartesian.localToGlobal(xminTheo,ymaxTheo,zmaxTheo);
								drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.cyan);
								
								P1=m_theoricCartesian.localToGlobal(xmaxTheo,ymaxTheo,zminTheo);
								P2=m_theoricCartesian.localToGlobal(xmaxTheo,ymaxTheo,zmaxTheo);
								drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.cyan);
								
								P1=m_theoricCartesian.localToGlobal(xmaxTheo,yminTheo,zminTheo);
								P2=m_theoricCartesian.localToGlobal(xmaxTheo,yminTheo,zmaxTheo);
								drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.cyan);
							}
							else{
								Point3d P1=m_theoricCartesian.localToGlobal(xminTheo,yminTheo,zminTheo);
								Point3d P2=m_theoricCartesian.localToGlobal(xminTheo,yminTheo,zmaxTheo);
								drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.cyan);
								
								P1=m_theoricCartesian.localToGlobal(xmaxTheo,ymaxTheo,zminTheo);
								P2=m_theoricCartesian.localToGlobal(xmaxTheo,ymaxTheo,zmaxTheo);
								drawOffsetOverlay(new Point3f(P1), new Point3f(P2), m_theoricCartesian, canvas, draw, Color.cyan);
								
							}
						}
					}
					break;
				}
				default:{
					break;
				}
			}
		}
		else if (isSelected() && nbVertices()>1){
			// On other panels vertices and edge lengths are drawn only for a selected item with
			// more than one vertex, using the same closing-edge rule as above.
			for(int i=0;i<calculatedVerticesInCommonSys.size();i++){
				int size=i!=selectedCalculatedVertexIndex()?6:12;
				Composite fillComposite=i!=selectedCalculatedVertexIndex()?RvDisplay3DManager.fillComposite:RvDisplay3DManager.fillCompositeSelected;
				RvUtilJava2D.drawCircleVertex(calculatedVerticesInCommonSys.get(i),size,canvas,draw,getBasisColor(),colSelected, true, true, fillComposite);
				if(!editContextManager.mouseIsDragged){
					if(i<calculatedVerticesInCommonSys.size()-1 || calculatedVerticesInCommonSys.size()==4 ) RvUtilJava2D.drawDistanceInfo(calculatedVerticesInCommonSys.get(i), calculatedVerticesInCommonSys.get((i+1)%m_calculatedVertices.size()), 0.01, Color.white, canvas, draw);
				}
			}
			if(!editContextManager.mouseIsDragged && selectedVertexIndex()!=-1){
				RvUtilJava2D.drawCoordinatesInfo(getCopyVertexInCommonSystem(selectedVertexIndex()),null,selectionManager.getCopyCurrentCoordinateSystem(),paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas,draw);
			}
		}
		
		drawBaseOverlay(canvas,draw);
	}
	
	@Override
	@Deprecated
	public void drawOverlay_controlPanel(RvCanvas3D canvas, Graphics2D draw, int iSide, int displayMode) {}
	
	/**
	 * Appends this class's fields as "TAG:: value" lines, the format that
	 * instantiateInnerFieldsWithThisDescription splits on "::".
	 */
	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines=super.getMyInnerDescription();
		lines.add("SENS N:: "+m_sensN);
		lines.add("ALLOWS AUTODETECT:: "+(m_bAllowsAutodetect?"1":"0"));
		return lines;
	}
	
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines,RvSiteStructure siteStructure) {
		super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
		//par defaut
		m_bAllowsAutodetect=true;
		for (String line:lines) {
			// "SENS N:: -1" splits into tag "SENS N" and data " -1", which trims to -1. A line
			// with a second "::" leaves the data empty, and tags not matched below are ignored.
			String[] tmpSplit=line.split("::");
			String tag=tmpSplit[0];
			String dataStr="";
			if(tmpSplit.length==2) dataStr=tmpSplit[1];
			switch (tag) {
			case "SENS N":{
				m_sensN=Integer.parseInt(dataStr.trim());
				break;
			}
			case "ALLOWS AUTODETECT":{
				// Any value other than "1" after trimming, including missing data, turns
				// autodetect off.
				if(dataStr.trim().equals("1")) m_bAllowsAutodetect=true;
				else m_bAllowsAutodetect=false;
				break;
			}
			}
		}
		
		// The theoric data is rebuilt first because calculateInnerFields orients its frame against
		// the theoric axes; the detection data is parsed last.
		processTheoricData_DUM(null);
		calculateInnerFields();
		processFitAlgoData_DUM();
	}
	
	@Override
	public int classId() {
		return classId;
	}
	
	/**
	 * With real data the distance comes from the superclass's unsigned distanceTo_raw. Otherwise
	 * it comes from the theoric rectangle, and is positive infinity when that rectangle is missing
	 * or invalid.
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		return m_realDataAvailable?super.distanceTo_raw(x,y,z): ((m_polyTheoParam!=null && m_polyTheoParam.isValid())?m_polyTheoParam.distanceTo(x, y, z):Double.POSITIVE_INFINITY);
	}
	
	@Override
	public double planarDistanceToItemCoord_raw(double x, double y, double z) {
		// Uses the same fallback as distanceToSigned_raw: the theoric rectangle distance without
		// real data, and infinity when it is invalid.
		return m_realDataAvailable?super.planarDistanceToItemCoord_raw(x,y,z): ((m_polyTheoParam!=null && m_polyTheoParam.isValid())?m_polyTheoParam.distanceTo(x, y, z):Double.POSITIVE_INFINITY);
	}
	
	@Override
	public RvBoundingBox getBoundingBox() {
		// The box covers the calculated vertices once real data exists and the list is non-empty,
		// and the theoric corners otherwise.
		if(m_realDataAvailable && !RvUtil.isNullOrEmpty(m_calculatedVertices)){
			return RvAlgoPolyline.getBoundingBox(m_calculatedVertices);
		}
		return RvAlgoPolyline.getBoundingBox(m_theoricVertices);
	}
	
	@Override
	public List<Point3d> getUtilSurface(Point3d eye) {
		// Without real data the surface is the four theoric corners converted to double precision;
		// eye is then unused.
		if(m_realDataAvailable) return super.getUtilSurface(eye);
		ArrayList<Point3d> utilSurface=new ArrayList<Point3d>();
		for(Point3f P:m_theoricVertices) utilSurface.add(new Point3d(P));
		return utilSurface;
	}
	
	@Override
	public boolean intersects_raw(RvBoundingBox BB) {
		// Without real data the box test uses the theoric rectangle, and gives false when that
		// rectangle is missing or invalid.
		return m_realDataAvailable?super.intersects_raw(BB): ((m_polyTheoParam!=null && m_polyTheoParam.isValid())?m_polyTheoParam.intersectsBoundingBox(BB):false);
	} 
	
	/**
	 * Ranks locators that see the theoric origin along the theoric Z axis, restricted to the
	 * "local" metadata value when one is set. It needs a theoric frame.
	 */
	@Override
	public ArrayList<String> calculateBestVisibleLocatorNames(int nbMaxLocatorsAllowed,RvMessageManager messageMgr) {
		
		RvSiteStructure structure=getRelatedSiteStructure();
		ArrayList<String> listeDesLocaux=null;
		String myLocal=(String)getMetadata("local");
		if(myLocal!=null){
			listeDesLocaux=new ArrayList<>();
			listeDesLocaux.add(myLocal);
		}
		
		ArrayList<String> bestVisibleLocatorNames=
			RvDUS.getBestVisibleLocators(
					getName(),
					m_theoricCartesian.origin(),
					m_theoricCartesian.axisZ(),
					listeDesLocaux,
					nbMaxLocatorsAllowed,
					structure,
					messageMgr
			);
		return bestVisibleLocatorNames;
	}
	
	@Override
	public boolean checkVisibilityChanged(RvConfigurationManager visibilityResultMgr) {
		// Reports a change when the sizes differ or any new name is absent from the stored list.
		// The comparison ignores order, so [A, B] against [B, A] counts as unchanged; a missing
		// manager or result counts as unchanged.
		if(visibilityResultMgr==null) return false;
		@SuppressWarnings("unchecked")
		ArrayList<String> bestVisibleLocatorNames=(ArrayList<String>)visibilityResultMgr.getConfigurationItem("BEST VISIBLE LOCATORS");
		if(bestVisibleLocatorNames==null) return false;
		if(m_bestVisibleLocatorNames==null || m_bestVisibleLocatorNames.size()!=bestVisibleLocatorNames.size()) return true;
		// les tailles de listes sont identiques : on regarde si tout est identique
		
		for(String locname:bestVisibleLocatorNames){
			if(!m_bestVisibleLocatorNames.contains(locname)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public String sourceLocatorName(String side) {
		// The side is ignored; every side shares one source locator.
		return sourceLocatorName();
	}
	
	@Override
	public String sourceLocatorName() {
		// The first best visible locator wins; after it comes the theoric name, then an empty
		// string.
		return RvUtil.isNullOrEmpty(m_bestVisibleLocatorNames)?(m_theoricSourceLocatorName!=null?m_theoricSourceLocatorName:""):m_bestVisibleLocatorNames.get(0);
	}
	
	@Override
	public RvConfigurationManager getVisibilityStations(int nbMaxLocatorsAllowed, String updateVisibilityFlag, RvMessageManager messageMgr){

		// Stores the ranking under "BEST VISIBLE LOCATORS", the key checkVisibilityChanged reads,
		// and adds "SRC LOCATOR" only when the ranking is non-empty.
		RvConfigurationManager resultMgr=new RvConfigurationManager();
		ArrayList<String> bestVisibleLocatorNames=calculateBestVisibleLocatorNames(nbMaxLocatorsAllowed,messageMgr);
		resultMgr.setConfigurationItem("BEST VISIBLE LOCATORS",bestVisibleLocatorNames);
		if(bestVisibleLocatorNames!=null && bestVisibleLocatorNames.size()>0){
			resultMgr.setConfigurationItem("SRC LOCATOR",bestVisibleLocatorNames.get(0));
		}
		return resultMgr;
	}
	
	@Override
	public boolean complianceUnknownEarlyOut(String criteriaName){
		// Compliance is unknown for every criterion until both the calculated and the theoric
		// frames exist.
		if (m_cartesianCalculatedRectangle!=null && m_theoricCartesian!=null) {
			return false;
		}
		return true;
	}
	
	@Override
	public int isAllCompliantOnlyMe() {
		String enhancedDetailedFamily=getEnhancedDetailedFamily();
		List<String> concernedCriteria=RvDUS.getConcernedCriteria(enhancedDetailedFamily);
		int val;
		if(concernedCriteria!=null){
			for(String criteria:concernedCriteria){
				val=isCompliant(RvComplianceRequestDUS.askedComplianceKey(criteria));
				if(val!=1) return val;
			}
			return 1;
		}
		val=isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_X"));
		if(val!=1) return val;
		val=isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Y"));
		if(val!=1) return val;
		val=isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Z"));
		if(val!=1) return val;
		val=isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_U"));
		if(val!=1) return val;
		val=isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_V"));
		if(val!=1) return val;
		val=isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_N"));
		if(val!=1) return val;
		val=isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_UV"));
		if(val!=1) return val;
		val=isCompliant(RvComplianceRequestDUS.askedComplianceKey("ANGLE_UV"));
		if(val!=1) return val;
		val=isCompliant(RvComplianceRequestDUS.askedComplianceKey("ANGLE_N"));
		if(val!=1) return val;
		val=isCompliant(RvComplianceRequestDUS.askedComplianceKey("SLOPE_AS_PLANNED"));
		if(val!=1) return val;
		return 1;
	}
	
	@Override
	public String isLocalizedString() {
		return super.isLocalizedString();
	}
	
	@Override
	public void write3D(RvWriterOBJ writer,Mat4d matDataToCS) {
		// Exports without a canvas: no theoric rectangle, arrow, vertices or outlines, no
		// selection, the standard behavior and no transparency. The nodes are transformed to
		// native coordinates, and write errors are logged, not thrown.
		BranchGroup bg=new BranchGroup();
		boolean bWriteSomething=addShapeToBranchGroup(bg,null,false,false,false,false,true,true,false);
		if(!bWriteSomething) return;
		Mat4d matDataToNatifReal=IRvProject.getMatDataToNatif(getRelatedProject(),true);

		try {
			writer.writeNode(bg,matDataToNatifReal);
		}
		catch(InterruptedIOException ex) {
			Rvlog.logger.error("Item " + getName() + ": 3D export failed " + Rvlog.toString(ex));
		} 
		catch(IOException ex){
			Rvlog.logger.error("Item " + getName() + ": 3D export failed " + Rvlog.toString(ex));
		}
	}

	////////////////////////
	// GET-SET METHODS
	
	@Override
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		// Resolves the value by invoking the named method on this item through RvMethodHandler.
		Object attrib = RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument,this);
		return attrib;
	}

	@Override
	public String getAttributeString(String methodNameWithPossibleStringArgument) {
		// A null attribute becomes an empty string instead of the text "null".
		Object getAttributeString = getAttribute(methodNameWithPossibleStringArgument);
		if (getAttributeString == null)
			return "";
		return getAttributeString.toString();
	}
	
	@Override
	public String detailedFamily() {
		// Read from the "famille" metadata; type(), getTranslatedName(), getExportProperties() and
		// getDetectionEntryParameters() use the value directly and expect it to be set.
		return (String)getMetadata("famille");
	}

	@Reflect
	@Override
	public String type() {
		// Families other than the two listed fall back to the superclass type.
		switch(detailedFamily()){
			case "RAIL":
				return "Rail";
			case "PLATINE ANCRAGE":
				return "Platine";
		}
		return super.type();
	}
	
	@Override
	@Reflect
	public String getTranslatedName() {
		// Families other than the two listed get the rail label.
		switch(detailedFamily()){
			case "RAIL":
				return RvTranslation.getString("ItemNames.ttc.Rail");
			case "PLATINE ANCRAGE":
				return RvTranslation.getString("ItemNames.ttc.Platine");
		}
		return RvTranslation.getString("ItemNames.ttc.Rail");
	}
	
	@Reflect
	@Override
	public String realDataCreationModeStr() {

		// "AUTO" takes precedence whenever detection is flagged as processed, even if real data
		// also exists; "MANUAL" means real data without a processed detection.
		if(m_fitAlgoDataManager!=null && m_fitAlgoDataManager.containsConfigurationItem("PROCESSED") && m_fitAlgoDataManager.getConfigurationItem("PROCESSED").equals("1")){
			return "AUTO";
		}

		if(m_realDataAvailable) return "MANUAL";
		return "AUCUN";
	}
	
	@Reflect
	@Override
	public String fitAlgoStructureComplianceFlagStr(){
		return super.fitAlgoStructureComplianceFlagStr();
	}
	
	@Override
	public RvConfigurationManager getDetectionEntryParameters(String acquisitionKey, RvConfigurationManager paramManager) {
		
		// The helper stored under "HELPER" is tuned in place, so the returned manager is the
		// superclass's one carrying the changed helper.
		RvConfigurationManager detectionEntryParamManager = super.getDetectionEntryParameters(acquisitionKey, paramManager);
		RvAlgoDetectionHelperRectangle2D helper=(RvAlgoDetectionHelperRectangle2D)detectionEntryParamManager.getConfigurationItem("HELPER");

		// Rails trust the theoric orientation, skip altimetry refinement, use histogram strategy
		// 2, and smudge only when detection uses an image.
		if(detailedFamily().equals("RAIL")){ //les rails
			helper.embeddingAreaRatioU=RvDUS.embeddingAreaRatioU_rail;
			helper.embeddingAreaRatioV=RvDUS.embeddingAreaRatioV_rail;
			helper.innerAreaRatioU=RvDUS.innerAreaRatioU_rail;
			helper.innerAreaRatioV=RvDUS.innerAreaRatioV_rail;
			
			helper.trustTheoricOrientation=true;
			helper.refineAltimetryWithPrecision=false;
			helper.planeSearchInHistogramStrategy=2;
			helper.pointQuality=RvDepthBuffer.DepthBufferPointQuality.STANDARD;
			
			helper.bewareOfHolesWhenSmudging=true;
			helper.smudge=isDetectionUsingImage()?RvDUS.smudge_rails:false;
			helper.smudgeRange=RvDUS.smudgeRange_rails;
			helper.smudgeHoleRatio=RvDUS.smudgeHoleRatio_rails;
			helper.smudgeHoleRangeInflator=RvDUS.smudgeHoleRangeInflator_rails;
		}
		else{ //les PAs
			helper.innerAreaRatioU=RvDUS.innerAreaRatioU_platine;
			helper.innerAreaRatioV=RvDUS.innerAreaRatioV_platine;
			helper.embeddingAreaRatioU=RvDUS.embeddingAreaRatioU_platine;
			helper.embeddingAreaRatioV=RvDUS.embeddingAreaRatioV_platine;
			
			//élargit la zone d'englobement aux platines liées coplanaires
			boolean bHasCorrectlyLinkedPlatines=false;
			// The search area is widened only when every element linked through metaElementId is a
			// plate whose theoric plane is almost the same as this one. The first element that
			// fails stops the loop and keeps the default ratios.
			String metaElementId=(String)getMetadata("metaElementId");
			if(metaElementId!=null){
				List<RvElementGCItem> linkedElements=RvDUS.getLinkedElements(metaElementId);
				if(linkedElements!=null){
					bHasCorrectlyLinkedPlatines=true;

					RvCartesianSystem thisCartesian=m_theoricCartesian;
					RvBoundingBox BBinCartesian=new RvBoundingBox(thisCartesian);
					for(RvElementGCItem elem:linkedElements){
						if(elem instanceof RvPlatineAncrageItem){
							// This item adds its own corners without the plane test.
							if(elem==this) BBinCartesian.add(((RvPlatineAncrageItem)elem).getTheoricVertices());
							else{
								RvCartesianSystem cart=((RvPlatineAncrageItem)elem).getTheoricCartesian();
								if(cart.isAlmostSimilarPlane(thisCartesian, RvDUS.cosAcceptableAngularDeviation, 0.05 /* distance en m */)){
									BBinCartesian.add(((RvPlatineAncrageItem)elem).getTheoricVertices());
								}
								else bHasCorrectlyLinkedPlatines=false;
							}
						}
						else bHasCorrectlyLinkedPlatines=false;
						if(!bHasCorrectlyLinkedPlatines) break;
					}

					if(bHasCorrectlyLinkedPlatines && BBinCartesian.isValid()){
						bHasCorrectlyLinkedPlatines=true;
						// The ratios are twice the span of the linked plates relative to this
						// plate's length, never below the defaults. A span of 1.2 m in X with U =
						// 0.3 gives 2 × 1.2 / 0.3 = 8.
						double envergureU=2*BBinCartesian.lengthX();
						double envergureV=2*BBinCartesian.lengthY();
						helper.embeddingAreaRatioU=Math.max(envergureU/m_theoricLengthU, RvDUS.embeddingAreaRatioU_platine);
						helper.embeddingAreaRatioV=Math.max(envergureV/m_theoricLengthV, RvDUS.embeddingAreaRatioV_platine);
					}
					else bHasCorrectlyLinkedPlatines=false;
				}
			}
			
			// Plates keep no minimum bounding size, do not trust the theoric orientation, refine
			// altimetry and use histogram strategy 3.
			helper.boundingRectangleMinSize=0;
			
			helper.trustTheoricOrientation=false;
			
			helper.refineAltimetryWithPrecision=true;
			helper.planeSearchInHistogramStrategy=3;

			helper.pointQuality=RvDepthBuffer.DepthBufferPointQuality.STANDARD;
			helper.smudge=isDetectionUsingImage()?RvDUS.smudge_platines:false;
			helper.smudgeRange=RvDUS.smudgeRange_platines;
			helper.smudgeHoleRatio=RvDUS.smudgeHoleRatio_platines;
			helper.smudgeHoleRangeInflator=RvDUS.smudgeHoleRangeInflator_platines;	

		}
		
		// Both families search beyond the source locator.
		helper.restrictedToSrcLocator=false;
		
		return detectionEntryParamManager;
	}

	/**
	 * Flattens any item into a record of named fields, with booleans as 0 or 1 and both date
	 * types. It returns null when no project is found, and needs a non-null creation date.
	 */
	public static RvConfigurationManager toRecord(RvDEItem item) {
		RvConfigurationManager infoMgr = new RvConfigurationManager();
		int val;
		// The id is narrowed to int for the record.
		infoMgr.setConfigurationItem("ID", (int) item.id());
		infoMgr.setConfigurationItem("CLASSNAME", item.getClass().getName());
		
		IRvProject project=RvProjectManager.getRelatedProject(item);
		if (project==null) {
			Rvlog.logger.error("Item "+item.getName()+": Project is null and should not be! (aborted)");
			return null;
		}
		infoMgr.setConfigurationItem("IDDE", project.getDE().id());
		infoMgr.setConfigurationItem("CONSTITUANTID", -1);
		infoMgr.setConfigurationItem("GROUPID", (int) item.getItemGroupId());
		infoMgr.setConfigurationItem("SRCLOCATORID", 0);
		
		infoMgr.setConfigurationItem("SRCLOCATORNAME", item.sourceLocatorName());
		infoMgr.setConfigurationItem("CREATORID", item.creatorId());
		infoMgr.setConfigurationItem("CREATORNAME", item.getCreatorName());
		infoMgr.setConfigurationItem("DATECREATION",new java.sql.Date(item.dateCreation().getTime()));
		// A missing last-modified date is recorded as the creation date, here and in the timestamp
		// fields below.
		if (item.dateLastModified()==null){
			infoMgr.setConfigurationItem("DATELASTMODIFIED",new java.sql.Date(item.dateCreation().getTime()));
		}
		else{
			infoMgr.setConfigurationItem("DATELASTMODIFIED",new java.sql.Date(item.dateLastModified().getTime()));
		}
		infoMgr.setConfigurationItem("NAME", item.getName());
		int disp3D=0;
		if(item.isDrawnOn3DView()) disp3D=1;
		infoMgr.setConfigurationItem("DISPLAYEDIN3D", disp3D);
		int dispTV=0;
		if(item.isDrawnOnTopView()) dispTV=1;
		infoMgr.setConfigurationItem("DISPLAYEDINTOPVIEW",dispTV);
		int dispOTV=0;
		if(item.isDrawnOnPovView()) dispOTV=1;
		infoMgr.setConfigurationItem("DISPLAYEDINPOVVIEW",dispOTV);
		int dispDef=0;
		if(item.isDrawnByDefault()) dispDef=1;
		infoMgr.setConfigurationItem("DISPLAYEDBYDEFAULT",dispDef);
		val=0;
		if(item.isPickingContributor()) val=1;
		infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR",val);
		infoMgr.setConfigurationItem("COMMENTS", item.comments());
		infoMgr.setConfigurationItem("HYPERLINK", item.hyperlink());
		val=0;
		if(item.allowsCommentsEditing()) val=1;
		infoMgr.setConfigurationItem("ALLOWCOMMENTEDITING",val);
		infoMgr.setConfigurationItem("SPECIFICDATA", item.getMyDescription());
		infoMgr.setConfigurationItem("ATTACHEDFILE", item.attachedFileName());
		infoMgr.setConfigurationItem("SITENODEPATH", item.siteStructureNodePath());

		infoMgr.setConfigurationItem("DATECREATIONTS",new Timestamp(item.dateCreation().getTime()));
		if (item.dateLastModified()==null){
			infoMgr.setConfigurationItem("DATELASTMODIFIEDTS",new Timestamp(item.dateCreation().getTime()));
		}
		else{
			infoMgr.setConfigurationItem("DATELASTMODIFIEDTS",new Timestamp(item.dateLastModified().getTime()));
		}
		
		String str=item.getMetadataSet().serialize();
		// A null serialized metadata set is stored as an empty string.
		if(str==null) str="";
		infoMgr.setConfigurationItem("METADATA", str);

		infoMgr.setConfigurationItem("CLASSID", item.classId());
		
		return infoMgr;
	}
	
	/**
	 * Places a theoric-size rectangle in the theoric bounding frame and aligns its corner order
	 * with the theoric corners, as setCalculatedData_DUM does. It returns false when there are not
	 * four theoric corners or no bounding frame, and true once the vertices are set.
	 */
	@Override
	public boolean initializeRealStructureFromTheoric_DUM(){
		if(m_theoricVertices.size()!=4) return false;
		int bestStartIndex=0;
		
		RvCartesianSystem theoCartesian=theoricBoundingCartesian();
		if(theoCartesian==null) return false;
		double theoricLengthU=theoricLengthU();
		double theoricLengthV=theoricLengthV();
		List<Point3f> poly=theoCartesian.getRectangle(0., 0., 0., theoricLengthU(), theoricLengthV());
		
		// For a square the four cyclic shifts compete; for a rectangle only shifts 0 and 2 do, so
		// U edges stay on U edges.
		if(theoricLengthU==theoricLengthV){
			double[] moindresCarres=new double[4]; //en metre
			for(int startIndex=0;startIndex<4;startIndex++){
				moindresCarres[startIndex]=0;
				for(int j=0;j<4;j++){
					Point3f Pcalc=poly.get((j+startIndex)%4);
					double d=RvUtilGeom.distance(Pcalc,m_theoricVertices.get(j));
					moindresCarres[startIndex]+=d*d;
				}
				moindresCarres[startIndex]/=4.0;
			}
			bestStartIndex=0;
			double leastSquareVal=moindresCarres[bestStartIndex];
			for(int startIndex=1;startIndex<4;startIndex++){
				if(moindresCarres[startIndex]<leastSquareVal){
					bestStartIndex=startIndex;
					leastSquareVal=moindresCarres[startIndex];
				}
			}
		}
		else{
			double[] moindresCarres=new double[2]; //en metre
			for(int startIndex=0;startIndex<2;startIndex++){
				moindresCarres[startIndex]=0;
				for(int j=0;j<4;j++){
					Point3f Pcalc=poly.get((j+2*startIndex)%4);
					double d=RvUtilGeom.distance(Pcalc,m_theoricVertices.get(j));
					moindresCarres[startIndex]+=d*d;
				}
				moindresCarres[startIndex]/=4.0;
			}
			bestStartIndex=0;
			// A tie keeps shift 0.
			if(moindresCarres[1]<moindresCarres[0]) bestStartIndex=2;
		}
		m_calculatedVertices=new ArrayList<Point3f>();
		for(int i=0;i<4;i++){
			int idx=(i+bestStartIndex)%4;
			m_calculatedVertices.add(poly.get(idx));
		}
		// Here real data is flagged before the derived fields are rebuilt.
		m_sensN=1;
		m_realDataAvailable=true;
		calculateInnerFields();
		m_nbClicks=nbClicksNeededForCreation;
		setFullyCreated(true);
		
		return true;
	}
	
	@Override
	public int getHoveredEdgeIndex(int mouseX,int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix){
		// Returns -1 when there are no vertices; the vertices are converted to the common system
		// before the screen-distance test.
		if(RvUtil.isNullOrEmpty(m_calculatedVertices)) return -1;
		List<Point3d> calculatedVerticesInCommonSys=getCopyVerticesInCommonSystem(m_calculatedVertices);
		return RvCanvas3DHelper.getHoveredEdgeIndex(mouseX, mouseY, calculatedVerticesInCommonSys,null,true, canvas,distanceThresholdPix);
	}

	@Override
	public int getHoveredVertexIndex(int mouseX,int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix){
		if(RvUtil.isNullOrEmpty(m_calculatedVertices)) return -1;
		List<Point3d> calculatedVerticesInCommonSys=getCopyVerticesInCommonSystem(m_calculatedVertices);
		int hoveredCalculatedVertexIndex=RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, calculatedVerticesInCommonSys,null, canvas,distanceThresholdPix);
		return hoveredCalculatedVertexIndex;
	}

	@Override
	public boolean allowsVertexInsertionOrDeletion(){
		// The rectangle keeps exactly four vertices.
		return false;
	}
	
	@Override
	public void acknowledgeStructureModificationDone() {
		// Clears the shared manipulator state before the superclass acknowledges the edit.
		RvManipulatorManager.getInstance().clear();
		super.acknowledgeStructureModificationDone();
	}
	
	@Override
	public RvConfigurationManager getCurrentProperties() {
		// Adds copies of the calculated vertices under "PIVOT VERTICES"; multiplyMatrix reads them
		// back as the fixed starting positions of a manipulation.
		RvConfigurationManager currProp=super.getCurrentProperties();
		if(m_calculatedVertices==null) return currProp;
		List<Point3f> PivotVertices=new ArrayList<Point3f>();
		for(int i=0;i<m_calculatedVertices.size();i++) PivotVertices.add(new Point3f(calculatedVertex(i)));
		currProp.setConfigurationItem("PIVOT VERTICES",PivotVertices);
		return currProp;
	}

	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}
	
	@Override
	public boolean allowsActionTypeManipulatorAxis(RvEditMode.ActionType actionType,int index) {
		return true;
	}

	@Override
	public Point3f[] getEdge(int index, boolean bInLocalSystem) {
		// No edge geometry is exposed.
		return null;
	}

	@Override
	public ArrayList<Point3f> getFace(int index, boolean bInLocalSystem) {
		// No face geometry is exposed.
		return null;
	}

	/**
	 * Each vertex becomes the delta matrix applied to its snapshot from "PIVOT VERTICES". Repeated
	 * calls with a growing delta therefore do not compound, and the vertex objects are updated in
	 * place. The snapshot must have at least as many points as there are vertices.
	 */
	@Override
	public void multiplyMatrix(RvManipulatorManager.RvManipulatorParams params, Mat4d mtxDelta) {
		if (mtxDelta==null) return;
		if (params==null) return;
		List<Point3f> pivotVertices=(List<Point3f>)params.getConfigurationItem("PIVOT VERTICES");
		if(pivotVertices==null) return;
		for(int i=0;i<m_calculatedVertices.size();i++){
			Point3f pivotVertexPosition=pivotVertices.get(i);
			Point3f pivotVertexPositionModified=new Point3f(pivotVertexPosition);
			mtxDelta.transform(pivotVertexPositionModified);
			m_calculatedVertices.get(i).set(pivotVertexPositionModified);
		}
		makeShapeObsolete();
		calculateInnerFields();
		removeFitAlgoData_DUM();
	}

	@Override
	public boolean hasCartesianSystemForEdition() {
		// Edition uses the theoric frame, so it is available as soon as that frame exists.
		if(m_theoricCartesian!=null) return true;
		return false;
	}
	
	@Override
	public RvCartesianSystem getCartesianSystemForEdition() {
		return m_theoricCartesian;
	}
	

	/**
	 * Writes m_sensN and then the autodetect flag after the superclass data;
	 * readBinarySpecificData reads them back in that same order.
	 */
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		super.writeBinarySpecificData(params);
		try {
			params.getDataOut().writeInt(m_sensN);
			params.getDataOut().writeBoolean(m_bAllowsAutodetect);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String extension) {
		super.readBinarySpecificData(dis, versionId, extension);
	
		String versionReal=(versionId!=null?versionId:"V1.0").trim().toLowerCase();

		try {
			// Read in write order, then the derived data is rebuilt in the same order as the text
			// load. Any exception, including one from the rebuild, is logged and returns false.
			m_sensN=dis.readInt();
			m_bAllowsAutodetect=dis.readBoolean();

			processTheoricData_DUM(null);
			calculateInnerFields();
			processFitAlgoData_DUM();
			
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
	
	@Override
	public double getEcartZ(Point3d P,int iSide) {
		// The signed offset of P from the calculated plane is its local Z in the calculated frame;
		// iSide is ignored, and the result is infinity until the frame exists.
		if(m_cartesianCalculatedRectangle==null) return Double.POSITIVE_INFINITY;
		return m_cartesianCalculatedRectangle.getLocalZ(P.x,P.y,P.z);
	}
	
	//////////////////////////
	// Surcharge methode CSV
	
	@Override
	public Map<IProperty, String> getHeadersCSV() {
		// Adds columns for the center, the three axes and the three theoric lengths, which
		// getValuesAsMapStrings fills.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		vHeaders.put(RvDEItem.ItemProperty.CENTER_X, "center.x");
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Y, "center.y");
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Z, "center.z");
		vHeaders.put(PlateProperty.DIR_X_X, "DirX.x");
		vHeaders.put(PlateProperty.DIR_X_Y, "DirX.y");
		vHeaders.put(PlateProperty.DIR_X_Z, "DirX.z");
		vHeaders.put(PlateProperty.DIR_Y_X, "DirY.x");
		vHeaders.put(PlateProperty.DIR_Y_Y, "DirY.y");
		vHeaders.put(PlateProperty.DIR_Y_Z, "DirY.z");
		vHeaders.put(PlateProperty.DIR_Z_X, "DirZ.x");
		vHeaders.put(PlateProperty.DIR_Z_Y, "DirZ.y");
		vHeaders.put(PlateProperty.DIR_Z_Z, "DirZ.z");
		vHeaders.put(PlateProperty.WIDTH, "Width");
		vHeaders.put(PlateProperty.DEPTH, "Depth");
		vHeaders.put(PlateProperty.HEIGHT, "Height");
		return vHeaders;
	}
	
	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {

		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		// Center and axes are converted to native coordinates. Width is the theoric U length,
		// height V and depth N. Without a calculated frame none of these values is added.
		RvCartesianSystem cartesian = getCalculatedCartesian(1);
		if(cartesian!=null){

			Point3f center = cartesian.origin();
			Point3d centerReal=getRelatedProject().getCopyDataToNatif(center, true);
			Vector3f dirX = cartesian.axisX();
			Vector3f dirY = cartesian.axisY();
			Vector3f dirZ = cartesian.axisZ();
			Vector3d dirRealX=getRelatedProject().getCopyDataToNatif(dirX, true);
			Vector3d dirRealY=getRelatedProject().getCopyDataToNatif(dirY, true);
			Vector3d dirRealZ=getRelatedProject().getCopyDataToNatif(dirZ, true);
			
			RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_X, centerReal.x, vValues);
			RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_Y, centerReal.y, vValues);
			RvUtilFormat.addStringMapExport(RvDEItem.ItemProperty.CENTER_Z, centerReal.z, vValues);
	
			RvUtilFormat.addStringMapExport(PlateProperty.DIR_X_X, dirRealX.x, vValues);
			RvUtilFormat.addStringMapExport(PlateProperty.DIR_X_Y, dirRealX.y, vValues);
			RvUtilFormat.addStringMapExport(PlateProperty.DIR_X_Z, dirRealX.z, vValues);
			RvUtilFormat.addStringMapExport(PlateProperty.DIR_Y_X, dirRealY.x, vValues);
			RvUtilFormat.addStringMapExport(PlateProperty.DIR_Y_Y, dirRealY.y, vValues);
			RvUtilFormat.addStringMapExport(PlateProperty.DIR_Y_Z, dirRealY.z, vValues);
			RvUtilFormat.addStringMapExport(PlateProperty.DIR_Z_X, dirRealZ.x, vValues);
			RvUtilFormat.addStringMapExport(PlateProperty.DIR_Z_Y, dirRealZ.y, vValues);
			RvUtilFormat.addStringMapExport(PlateProperty.DIR_Z_Z, dirRealZ.z, vValues);
			
			RvUtilFormat.addStringMapExport(PlateProperty.WIDTH, m_theoricLengthU, vValues);
			RvUtilFormat.addStringMapExport(PlateProperty.HEIGHT, m_theoricLengthV, vValues);
			RvUtilFormat.addStringMapExport(PlateProperty.DEPTH, m_theoricLengthN, vValues);
		}

		return vValues;
	}
	
	/**
	 * Refines the calculated rectangle against the bounding point image of side 1, updating
	 * m_cartesianCalculatedRectangle and m_calculatedVertices in place. It then, in creation mode
	 * 1, moves the stored detected rectangle onto the refined plane. It returns false without
	 * change on an unknown family, no real data, no frame, no manager or an unreadable image.
	 */
	@Override
	public boolean fitToPointCloud(){

		String detailedFamily=detailedFamily();
		if(!"PLATINE ANCRAGE".equals(detailedFamily) && !"RAIL".equals(detailedFamily)) return false;
		if(!realDataAvailable()) return false;
		if(m_cartesianCalculatedRectangle==null) return false;
		
		int iSide=1;
		RvBoundingRectangleManager mgrBR=getBoundingRectangleManager(iSide);
		if(mgrBR==null) return false;
		RvCartesianSystem theoBoundingCartesian=theoricBoundingCartesian(iSide);
		
		BufferedImage boundingPointBuffer=null;
		String str=mgrBR.boundingPointBufferFilename;
		if(str!=null) {
			try {
				boundingPointBuffer=ImageIO.read(new File(str));
			} catch (IOException e) {
				Rvlog.logger.error("setBufferedImage => failed loading image "+str);
			}
		}
		if(boundingPointBuffer==null) return false;
		
		int buffW=boundingPointBuffer.getWidth();
		// Meters per pixel: a 0.6 m bounding rectangle in a 300-pixel-wide image gives 0.002.
		double precisionBuffer=mgrBR.boundingRectangleLengthU/buffW;
		
		boolean bSomethingWasDone=fitRectangleToPointCloud(boundingPointBuffer,precisionBuffer,theoBoundingCartesian,m_cartesianCalculatedRectangle,m_calculatedVertices, m_theoricLengthU,m_theoricLengthV,detailedFamily);
		if(!bSomethingWasDone) return false;
		
		//mise à jour du MBR de l'algo de détection avec le rectangle affiné
		if(m_fitAlgo_MBR!=null && m_fitAlgoDataManager!=null && realDataCreationMode()==1){
			// The detected rectangle is re-projected using the refined center and normal, with the
			// theoric bounding normal as projection direction.
			Point3d affinedCenter=m_cartesianCalculatedRectangle.getOrigin();
			Vector3d newNormal=m_cartesianCalculatedRectangle.axisZ_double();
			Vector3d projectionNormal=theoBoundingCartesian.axisZ_double();
			List<Point3f> fitAlgo_MBR=new ArrayList<Point3f>();
			for(Point3d P:m_fitAlgo_MBR) fitAlgo_MBR.add(new Point3f(P));

			RvAlgoDetectionHelperRectangle2D.affineRectangle(newNormal, affinedCenter,projectionNormal, fitAlgo_MBR, m_fitAlgo_MBR_lengthU, m_fitAlgo_MBR_lengthV);
			m_fitAlgo_MBR.clear();
			for(Point3f P:fitAlgo_MBR) m_fitAlgo_MBR.add(new Point3d(P));

			//réécriture au format stocké: -x z y
			double precision=1000;
			String s;
			String strP;
			s="";
			for(Point3d P:m_fitAlgo_MBR){
				// Rounds to 0.001, so 1.23456 becomes 1.235. Point (1, 2, 3) is written "-1.0 3.0
				// 2.0", which processFitAlgoData_DUM parses back to (1, 2, 3).
				double x=Math.round(P.x*precision)/precision;
				double y=Math.round(P.y*precision)/precision;
				double z=Math.round(P.z*precision)/precision;
				strP=-x+" "+z+" "+y;
				// Points are joined by single spaces with no leading space, matching the split in
				// processFitAlgoData_DUM.
				if(s.equals("")) s=strP;
				else s+=" "+strP;
			}
			m_fitAlgoDataManager.setConfigurationItem("MBR", s);
			processFitAlgoData_DUM();
		}		

		// The vertices changed in place, so the cached shape and derived fields must be rebuilt.
		makeShapeObsolete();
		calculateInnerFields();
		return true;
	}
	
	/**
	 * Sets the zones the refined rectangle must fit and passes them to the detection helper, with
	 * half-ranges centered on the rectangle. Rails get an inner bound of half length plus border
	 * plus outer band, and an outer bound of half length plus border. Plates get only an inner
	 * bound of half length minus border: with lU = 0.3 and border b it is 0.15 - b.
	 */
	private static boolean fitRectangleToPointCloud(BufferedImage boundingPointBuffer,double precisionBuffer,RvCartesianSystem boundingCartesian,RvCartesianSystem rectangleCartesianToRefine,List<Point3f> rectangleVerticesToRefine, double lU, double lV,String rectangleFamily){
		if(rectangleCartesianToRefine==null) return false;
		if(boundingCartesian==null) return false;
		if(rectangleVerticesToRefine==null) return false;
		if(boundingPointBuffer==null) return false;
		
		Point2d insideThisCenteredRange=null; //le rectangle doit etre inclus dans cette zone
		Point2d outsideThisCenteredRange=null; //le rectangle ne peut pas etre au delà de cette zone

		if("RAIL".equals(rectangleFamily)){
			insideThisCenteredRange=new Point2d(0.5*lU+RvDUS.fitToPointCloudBorderSize_rail+RvDUS.fitToPointCloudBandeExterne_rail, 0.5*lV+RvDUS.fitToPointCloudBorderSize_rail+RvDUS.fitToPointCloudBandeExterne_rail);
			outsideThisCenteredRange=new Point2d(0.5*lU+RvDUS.fitToPointCloudBorderSize_rail, 0.5*lV+RvDUS.fitToPointCloudBorderSize_rail);
		}
		else {
			// A plate side shorter than twice the border would give a negative half-range, so
			// refitting is refused.
			if(lU<2*RvDUS.fitToPointCloudBorderSize_platine) return false;
			if(lV<2*RvDUS.fitToPointCloudBorderSize_platine) return false;
			insideThisCenteredRange=new Point2d(0.5*lU-RvDUS.fitToPointCloudBorderSize_platine, 0.5*lV-RvDUS.fitToPointCloudBorderSize_platine);
			outsideThisCenteredRange=null;
		}
		
		if(insideThisCenteredRange==null) return false;

		return RvAlgoDetectionHelperRectangle2D.fitRectangleToPointCloud(boundingPointBuffer,precisionBuffer,boundingCartesian,RvDUS.fitToPointCloudEcartZAccepte,rectangleCartesianToRefine,rectangleVerticesToRefine, lU, lV, insideThisCenteredRange,outsideThisCenteredRange);
	}
	
	
	////////////////////////
	// CSV Listing
	
	public enum PlateProperty implements IProperty {
		
		/**
		 * Extra CSV columns; every one, the direction components included, is typed as LENGTH.
		 */
		DIR_X_X(TypeField.LENGTH),
		DIR_X_Y(TypeField.LENGTH),
		DIR_X_Z(TypeField.LENGTH),
		DIR_Y_X(TypeField.LENGTH),
		DIR_Y_Y(TypeField.LENGTH),
		DIR_Y_Z(TypeField.LENGTH),
		DIR_Z_X(TypeField.LENGTH),
		DIR_Z_Y(TypeField.LENGTH),
		DIR_Z_Z(TypeField.LENGTH),
		WIDTH(TypeField.LENGTH),
		DEPTH(TypeField.LENGTH),
		HEIGHT(TypeField.LENGTH);
	
		/**
		 * Field type reported through getTypeField for each constant.
		 */
		private TypeField m_typeField;
		
		private PlateProperty(TypeField typeField) {
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}
	
	@Override
	public Object getValue(IProperty prop) {
		// Plate columns are filled through getValuesAsMapStrings; read through this method they
		// log an error and give null, while other properties go to the superclass.
		PlateProperty propPlate=prop.as(PlateProperty.class);
		if(propPlate==null) return super.getValue(prop);
		Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+prop+")");
		return null;
	}
	
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		// Plate columns cannot be set: an error is logged and false returned.
		PlateProperty propPlate=prop.as(PlateProperty.class);
		if(propPlate==null) return super.setValueDirect(prop, newValue, bFireEvents);
		Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+prop+")");
		return false;
	}
	
	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// The plate columns follow the superclass properties in the stream.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(PlateProperty.values()));
	}
	
	@Override
	@Deprecated
	public String getEnhancedDetailedFamily() {
		// A rail with a coupled element becomes "COUPLE RAIL", which selects other criteria in
		// isAllCompliantOnlyMe and another label in getStructuralType.
		String familyToConsiderFinally=detailedFamily();
		if("RAIL".equals(familyToConsiderFinally) && RvDUS.getCoupledElement(this)!=null) familyToConsiderFinally="COUPLE RAIL";
		return familyToConsiderFinally;
	}
	
	@Override
	public String getStructuralType() {
		String enhancedDetailedFamilyToConsider=getEnhancedDetailedFamily();
		switch(enhancedDetailedFamilyToConsider){
			case "PLATINE ANCRAGE":{
				String str="";
				// A square plate is coded "P" plus its side in millimeters; otherwise "FV" plus
				// the shorter side. 0.25 by 0.25 gives P250, 0.5 by 0.125 gives FV125, and the int
				// cast truncates, so 0.2999 gives 299.
				if(m_theoricLengthU==m_theoricLengthV) {
					int val=(int)Math.max(1000*m_theoricLengthU, 1000*m_theoricLengthV);
					str="P"+String.valueOf(val);
				}
				else{
					int val=(int)Math.min(1000*m_theoricLengthU, 1000*m_theoricLengthV);
					str="FV"+String.valueOf(val);
				}
				return str;
			}
			case "RAIL":{
				return "SINGLE CHANNEL";
			}
			case "COUPLE RAIL":{
				return "ASSOCIATED CHANNEL";
			}
		}
		return "";
	}
	
	@Override
	public String getStructuralPosition() {
		// The theoric normal's y component decides: above 0.9999, which is within about 0.8° of
		// +Y, it is a floor; below -0.9999 a ceiling; anything else a wall. A missing normal gives
		// "".
		Vector3d n = getTheoricAxisZ();
		if(n==null) return "";
		if(n.y>0.9999) return "FLOOR";
		if(n.y<-0.9999) return "CEILING";
			
		return "WALL";
	}
	
	@Override
	public List<Pair<String, String>> getExportProperties(String stype) {
		
		// Builds an ordered list of label and value pairs: reference, metadata, status, comments,
		// dimension, conformance, then family-specific deviation rows. Missing metadata becomes an
		// empty string.
		List<Pair<String, String>> properties = new ArrayList<Pair<String, String>>();		
		
		properties.add(new Pair<String, String>("ECS code", getUniqueReference()));
		
		List<String> metadataKeys=new ArrayList<String>();
		metadataKeys.add("GType");
		metadataKeys.add("Information Source");
		for(String key:metadataKeys){
			String val=getStringMetadata(key);
			properties.add(new Pair<String, String>(key, val!=null?val:""));
		}
		
		properties.add(new Pair<String, String>("Status", getUniqueRefWorkflowStatus()));
		properties.add(new Pair<String, String>("Comments", getUniqueRefComments()));
		
		
		String dimensionsAsNormalizedInfoMilli="";
		// Dimensions are truncated millimeters: a 0.25 by 0.125 plate gives "250x125", and rails
		// add the VInt length as a third field. Other families get an empty dimension and no
		// deviation rows.
		switch(detailedFamily()){
			case "PLATINE ANCRAGE":
				dimensionsAsNormalizedInfoMilli+=((int)(1000.*m_theoricLengthU))+"x"+((int)(1000.*m_theoricLengthV));
				break;
			case "RAIL":
				dimensionsAsNormalizedInfoMilli+=((int)(1000.*m_theoricLengthU))+"x"+((int)(1000.*m_theoricLengthV))+"x"+((int)(1000.*m_theoricLengthVInt));
				break;
		}

		properties.add(new Pair<String, String>("Dimension", dimensionsAsNormalizedInfoMilli));
		
		properties.add(new Pair<String, String>("Conformance", getStringUniqueRefDACNoUnit("ASK_IF_ALL_COMPLIANT_SHORTSTRING")));
		
		switch(detailedFamily()){
			case "PLATINE ANCRAGE":{
				properties.add(new Pair<String, String>("D: X (mm)", getStringUniqueRefDACNoUnit("ASK_D_X_MILLI")));
				properties.add(new Pair<String, String>("D: Y (mm)", getStringUniqueRefDACNoUnit("ASK_D_Y_MILLI")));
				properties.add(new Pair<String, String>("D: Z (mm)", getStringUniqueRefDACNoUnit("ASK_D_Z_MILLI")));
				properties.add(new Pair<String, String>("D: U (mm)", getStringUniqueRefDACNoUnit("ASK_D_U_MILLI")));
				properties.add(new Pair<String, String>("D: V (mm)", getStringUniqueRefDACNoUnit("ASK_D_V_MILLI")));
				properties.add(new Pair<String, String>("D: N (mm)", getStringUniqueRefDACNoUnit("ASK_D_N_MILLI")));
				properties.add(new Pair<String, String>("D: L DIR (deg)", getStringUniqueRefDACNoUnit("ASK_ANGLE_UV")));
				properties.add(new Pair<String, String>("Slope U (mm)", getStringUniqueRefDACNoUnit("ASK_SLOPE_U_AS_PLANNED_MILLI")));
				properties.add(new Pair<String, String>("Slope V (mm)", getStringUniqueRefDACNoUnit("ASK_SLOPE_V_AS_PLANNED_MILLI")));
				break;
			}
			case "RAIL":{
				properties.add(new Pair<String, String>("D: X (mm)", getStringUniqueRefDACNoUnit("ASK_D_X_MILLI")));
				properties.add(new Pair<String, String>("D: Y (mm)", getStringUniqueRefDACNoUnit("ASK_D_Y_MILLI")));
				properties.add(new Pair<String, String>("D: Z (mm)", getStringUniqueRefDACNoUnit("ASK_D_Z_MILLI")));
				properties.add(new Pair<String, String>("DR: X (mm)", getStringUniqueRefDACNoUnit("ASK_DR_X_MILLI")));
				properties.add(new Pair<String, String>("DR: Y (mm)", getStringUniqueRefDACNoUnit("ASK_DR_Y_MILLI")));
				properties.add(new Pair<String, String>("DR: Z (mm)", getStringUniqueRefDACNoUnit("ASK_DR_Z_MILLI")));
				properties.add(new Pair<String, String>("D: U (mm)", getStringUniqueRefDACNoUnit("ASK_D_U_MILLI")));
				properties.add(new Pair<String, String>("D: V (mm)", getStringUniqueRefDACNoUnit("ASK_D_V_MILLI")));
				properties.add(new Pair<String, String>("DR: U (mm)", getStringUniqueRefDACNoUnit("ASK_DR_U_MILLI")));
				properties.add(new Pair<String, String>("DR: V (mm)", getStringUniqueRefDACNoUnit("ASK_DR_V_MILLI")));
				properties.add(new Pair<String, String>("D: L DIR (deg)", getStringUniqueRefDACNoUnit("ASK_ANGLE_UV")));
				properties.add(new Pair<String, String>("D: Rail Rot (mm)", getStringUniqueRefDACNoUnit("ASK_MISALIGNMENT_MILLI")));
				properties.add(new Pair<String, String>("D: DbC (mm)", getStringUniqueRefDACNoUnit("ASK_OFFSET_SPACING_P_MILLI")));
				properties.add(new Pair<String, String>("DR: DbC (mm)", getStringUniqueRefDACNoUnit("ASK_OFFSET_SPACING_RP_MILLI")));
				break;
			}
			default:{
				break;
			}
		}
		
		return properties;
	}
	
}
