/*
 * Models one animated item in a 4D planning scenario: it schedules the item, draws its bar,
 * computes the matrix that moves it at a playback date, and saves and loads it. Timing starts from
 * a top-chrono offset: updateScenarioElement derives start and end dates from the parent's anchor
 * or from predecessors, and getEndDate adds the kinematic duration. Playback goes through
 * updateAndRecord, which calls getMatrixToApply. That method joins the kinematic's compiled
 * rotation and translation lists with any active hook to a parent element. A recording pass stores
 * one matrix per call in a compiled list, and updateWithCompiledMatrices later replays that list
 * by index. compilekinematicSetting must have filled the cumulative lists before any matrix is
 * computed; ensureKinematicSettingsAreCompiled does this lazily and the save methods call it
 * first.
 */
package planning.my4DElement.scenario;

import algo.IRvElement4D;

import app.appstate.RvAppState;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.group.RvGroupStructureNode;
import app.site.RvTransformations;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import main.MySurveyAppState;

import planning.RvMy4D;
import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.RvMy4DynScenarioPlanningSelectionContext;
import planning.RvPanelTaskPlanning;
import planning.helper.AnimationCapacity;
import planning.helper.IRvTopChrono;
import planning.helper.KinematicHookObjectTimed;
import planning.helper.ObjectTimed;
import planning.helper.PivotObjectTimed;
import planning.helper.RvMy4DHelper;
import planning.my4DElement.kinematics.My4DynKinematic;
import planning.my4DElement.kinematics.My4DynKinematicElement;
import planning.my4DElement.kinematics.My4DynKinematicHelper;
import planning.my4DElement.moveConflict.RvMy4DMoveConflictElement;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectBrowser;

import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.gen.RvPanel;

/**
 * Orders elements by start date through compareTo, so sorted lists follow the timeline.
 */
public class My4DynScenarioElement extends My4DynElement implements Comparable<My4DynScenarioElement> {
	
	/**
	 * Becomes true only through setCompiled and false again through resetCompiledMatrices; while
	 * it is true, updateAndRecord replays the list instead of recomputing.
	 */
	private	boolean 						m_isCompiled 			= false;
	/**
	 * Holds one local-to-world matrix per recorded playback call, in call order; it stays null
	 * until the first addCompiledMatrix.
	 */
	private List<Matrices.Mat4f> 			m_compiledMatrices		= null;
	/**
	 * Sets the time between recorded samples: replay maps a date to the record at index (date
	 * minus scenario start) / 10 ms.
	 */
	public static final long 			deltaTimeMilli = 10;

	
	/**
	 * The scene item moved by this element; updateAndRecord does nothing while it is null.
	 */
	private				IRvElement4D 		m_transformableItem;
	public IRvElement4D getTransformableItem() {return m_transformableItem;}
	public void setTransformableItem(IRvElement4D transformItem) {m_transformableItem = transformItem;}
	@Reflect
	public String getTransformableItemName() {return m_transformableItem!=null ? m_transformableItem.name() : "";}
	/**
	 * Filled only by readBinary, so the item can be looked up again after loading; -1 until then.
	 */
	private			long 				m_transformableItemId = -1;
	public long getTransformableItemId() {return m_transformableItemId;}
	/**
	 * Type code read from v1.3/v1.4 files: 0 for RvDEItem, 1 for RvDEItemGroup, 2 for RvPanel, -1
	 * for anything else, matching writeBinary.
	 */
	private			long 				m_transformableItemType = -1;
	public			long 				getTransformableItemType(){return m_transformableItemType;}
	
	/**
	 * Returns the icon key for reflection-based display; it depends only on the move-conflict
	 * flag.
	 */
	@Reflect
	public String type() {
		if(m_bMoveConflictFlag) return "ICON_HAS_COACTIVITY";
		else return "ICON_HAS_NO_COACTIVITY";
	}
	
	
	/**
	 * Supplies the element list, per-element rotations and the duration. getEndDate, compilation
	 * and getChildMoveMatrix all read it, and updateScenarioElement dereferences it without a null
	 * check.
	 */
	private		 		My4DynKinematic		m_kinematic = null;
	public	 			My4DynKinematic 	getKinematic() {return m_kinematic;}
	public	 			void 				setKinematic(My4DynKinematic kinematic) {m_kinematic = kinematic;}
	protected			String 				m_kinematicName ="";
	@Reflect
	public String getKinematicName() {return m_kinematic!=null ? m_kinematic.getName() : "";}
	/**
	 * Set by readBinary from the stored kinematic id (-1 when the file had none), so the kinematic
	 * can be resolved after loading.
	 */
	private				int 				m_kinematicId = -1;
	public int getKinematicId() {return m_kinematicId;}
	
	
	// Liste Fils
	private	ArrayList<My4DynScenarioElement>		m_childrenKinematicHook				= new ArrayList<My4DynScenarioElement>();
	/**
	 * Child elements currently hooked to this one; updateKinematicHooks adds and removes entries
	 * as hooks start and end.
	 */
	public void setChildrenKinematicHook(ArrayList<My4DynScenarioElement> childrenKinematicHook){m_childrenKinematicHook = childrenKinematicHook;}
	public ArrayList<My4DynScenarioElement> getChildrenKinematicHook(){return m_childrenKinematicHook;}
	// Pere
	private	My4DynScenarioElement					m_parentKinematicHook				= null;
	/**
	 * Only detaches this element from the old parent's children list; the caller must add it to
	 * the new parent's list itself.
	 */
	public void setParentKinematicHook(My4DynScenarioElement parentKinematicHook){
		if(m_parentKinematicHook!=null && m_parentKinematicHook.getChildrenKinematicHook()!=null)
		{m_parentKinematicHook.getChildrenKinematicHook().remove(this);}
		m_parentKinematicHook = parentKinematicHook;}
	public My4DynScenarioElement getParentKinematicHook(){return m_parentKinematicHook;}
	/**
	 * Remembers the last parent taken from a hook; updateKinematicHooks sets it and nothing in
	 * this class clears it.
	 */
	private My4DynScenarioElement m_parentKinematicHooksave = null;
	
	public void setParentKinematicHookSave(My4DynScenarioElement elt){
		m_parentKinematicHooksave = elt;
	}
	public My4DynScenarioElement getParentKinematicHookSave(){
		return m_parentKinematicHooksave;
	} 
	

	
	
	// matrice du parent calculee avant l'accroche
	public Matrices.Mat4d m_saveParentMatrixBeforeHooking = null;
	
	/**
	 * Stores the parent's motion at hook time with its absolute matrix factored out;
	 * getMatrixToApply applies its inverse for hooks without a pivot.
	 */
	public void setSaveParentMatrixBeforeHooking(Matrices.Mat4d mtx){
		m_saveParentMatrixBeforeHooking = mtx;
	} 
	public Matrices.Mat4d getSaveParentMatrixBeforeHooking(){return m_saveParentMatrixBeforeHooking;} 
	
	/**
	 * Stores the child's own move matrix at the moment the hook began; a special-behaviour hook
	 * puts it in front of the elevation matrix unless the hook is reversed.
	 */
	public Matrices.Mat4d m_saveChildMatrixBeforeHooking = null;
	public void setSaveChildMatrixBeforeHooking(Matrices.Mat4d mtx){
		m_saveChildMatrixBeforeHooking = mtx;
	} 
	public Matrices.Mat4d getSaveChildMatrixBeforeHooking(){return m_saveChildMatrixBeforeHooking;} 
	/**
	 * Stores the child's move matrix when a hook ends. getMatrixToApply multiplies by its inverse
	 * so the motion continues from where the child was released instead of jumping.
	 */
	private Matrices.Mat4d m_saveChildMatrixAfterHooking = null;
	public void setSaveChildMatrixAfterHooking(Matrices.Mat4d mtx){
		m_saveChildMatrixAfterHooking = mtx;
	} 
	public Matrices.Mat4d getSaveChildMatrixAfterHooking(){return m_saveChildMatrixAfterHooking;} 
	
	
	// Accroche courante s'il y a
	private KinematicHookObjectTimed m_currentParentHook = null;
	/**
	 * The hook that is active at the current playback date, or null; most branches of
	 * getMatrixToApply test it.
	 */
	public KinematicHookObjectTimed getCurrentParentHook(){return m_currentParentHook;}
	public void setCurrentParentHook(KinematicHookObjectTimed hook){m_currentParentHook = hook;}
	
	
	/**
	 * Ordered list of time-bounded hooks; each id is the entry's position as a string once
	 * updateHookElementId has run.
	 */
	private ArrayList<KinematicHookObjectTimed>				m_hookTemporalList			= new ArrayList<KinematicHookObjectTimed>();
	public ArrayList<KinematicHookObjectTimed> getHookTemporalList(){return m_hookTemporalList;}
	/**
	 * Linear search on the string id; returns null when no hook matches.
	 */
	public KinematicHookObjectTimed 		   getHookElementById(String id){
		for(KinematicHookObjectTimed o : m_hookTemporalList){if(o.getId().equals(id)) return o;}
		return null;}
	/**
	 * Removing a hook renumbers the rest: ids "0","1","2" with "1" removed become "0","1", so
	 * stored ids shift.
	 */
	public void removeHookElement(KinematicHookObjectTimed hookObjectTimed){if(m_hookTemporalList.contains(hookObjectTimed)){
		m_hookTemporalList.remove(hookObjectTimed);
		updateHookElementId();
	}}
	/**
	 * Rewrites each hook id from its list index, starting at "0".
	 */
	private void updateHookElementId(){
		int index = 0;
		for(KinematicHookObjectTimed o : m_hookTemporalList){
			o.setId(""+index);
			index++;
		}
	}

	/**
	 * Time intervals during which the item is hidden; checkObjectVisible treats any interval that
	 * contains the date as hidden.
	 */
	private ArrayList<ObjectTimed>                          m_objectVisualizationTimeList         =   new ArrayList<ObjectTimed>();
	
	public ArrayList<ObjectTimed>  getObjectVisualizationTimeList(){return m_objectVisualizationTimeList;}
	private ArrayList<PivotObjectTimed> 			m_pivotObjectTimedList					= 	new ArrayList<PivotObjectTimed>();
	public ArrayList<PivotObjectTimed>  getPivotObjectTimedList(){return m_pivotObjectTimedList;}
	/**
	 * Last visibility pushed to the scene; displayOrNotObject compares against it so setDrawnAll
	 * runs only on a change.
	 */
	private boolean 		m_isObjectVisible		=	true;
	
	
	@Reflect
	public String getTopChronoAnchorName() {return "";}
	
	/**
	 * Recomputes the end in place each call as start + kinematic duration, e.g. start 1000 ms and
	 * duration 5000 ms give 6000 ms; a missing start or kinematic counts as 0.
	 */
	@Override
	public Calendar  getEndDate(){
		long kinematicDuration = m_kinematic!=null ? m_kinematic.getKinematicDuration() : 0;
		long startTimeInMillis = m_startDate!=null ? m_startDate.getTimeInMillis() : 0;
		m_endDate.setTimeInMillis(startTimeInMillis+kinematicDuration);
		return m_endDate;
	}
	
	
	
	
	// Ce qui suit comme topchrono et coordonnees positionne les objets de reference
	private	long 					m_startDeltaTime  = 0;
	/**
	 * Offset in milliseconds from the reference date (anchor start or predecessor end) to this
	 * element's start.
	 */
	public	long 					getStartDeltaTime() {
		return m_startDeltaTime;
	}
	/**
	 * Each change reschedules at once through updateScenarioElement, which also discards recorded
	 * matrices.
	 */
	public void setStartDeltaTime(long topChrono) {
		m_startDeltaTime = topChrono;
		updateScenarioElement();
	}
	/**
	 * Adds to the offset instead of replacing it, e.g. 2000 + 500 gives 2500 ms, then reschedules.
	 */
	public void addValueToStartDeltaTime(long topChrono) {
		m_startDeltaTime+= topChrono;
		updateScenarioElement();
	}
	
	public	String 				getTopChrono() {return RvMy4DHelper.getDurationSmartString(m_startDeltaTime);}
	
	
	/**
	 * Stores the position relative to the parent and rebuilds the absolute initial position at
	 * once.
	 */
	public void setInitialPositionIntrinsec(Matrices.Mat4f initialPosition) {
		m_initialPositionIntrinsec = initialPosition;
		computeInitialPosition();
	}

	/**
	 * Absolute initial position = parent initial position × intrinsic position; m_parent must
	 * already hold a parent whose initial position is set.
	 */
	public void computeInitialPosition(){
		Matrices.Mat4f initialPosition_tmp = new Matrices.Mat4f(m_parent.getInitialPosition());
		initialPosition_tmp.mul(m_initialPositionIntrinsec);
		m_initialPosition = initialPosition_tmp;
	}
	
	
	/**
	 * Builds a matrix whose rows are the pivot axes and whose translation is minus each axis
	 * dotted with the center. With orthonormal axes it maps the pivot frame to the identity: axes
	 * X, Y, Z and center (2,3,4) give translation (-2,-3,-4).
	 */
	public static Matrices.Mat4f computeMatrixAbsoluteToIntrinsec( Vectors.Vector3f objectPivotAxisU, Vectors.Vector3f objectPivotAxisV, Vectors.Vector3f objectPivotAxisW, Points.Point3f objectPivotCenter){
		
		Matrices.Mat4f matrixAbsoluteToIntrinsec = new Matrices.Mat4f();
		matrixAbsoluteToIntrinsec.setIdentity();
		
		matrixAbsoluteToIntrinsec.m00 = objectPivotAxisU.x; 	matrixAbsoluteToIntrinsec.m01 = objectPivotAxisU.y;		matrixAbsoluteToIntrinsec.m02 = objectPivotAxisU.z;
		matrixAbsoluteToIntrinsec.m10 = objectPivotAxisV.x; 	matrixAbsoluteToIntrinsec.m11 = objectPivotAxisV.y;		matrixAbsoluteToIntrinsec.m12 = objectPivotAxisV.z;
		matrixAbsoluteToIntrinsec.m20 = objectPivotAxisW.x; 	matrixAbsoluteToIntrinsec.m21 = objectPivotAxisW.y;		matrixAbsoluteToIntrinsec.m22 = objectPivotAxisW.z;
		
		// The center is turned into a vector so it can be dotted with each axis; each product
		// gives one translation term.
		Vectors.Vector3f oc = new Vectors.Vector3f(objectPivotCenter.x,objectPivotCenter.y,objectPivotCenter.z);
		matrixAbsoluteToIntrinsec.m03 = -oc.dot(objectPivotAxisU);
		matrixAbsoluteToIntrinsec.m13 = -oc.dot(objectPivotAxisV);
		matrixAbsoluteToIntrinsec.m23 = -oc.dot(objectPivotAxisW);
		
		return matrixAbsoluteToIntrinsec;
	}
	
	
	
	/**
	 * Returns null when there is no parent; scheduling, drawing and the date checks all bail out
	 * in that case.
	 */
	public	IRvTopChrono  	getParentTopChronoAnchor() {return m_parent!=null ? m_parent.getTopChronoAnchor(): null;} // Constitue une reference
	
	/**
	 * Marks a move conflict with another element; it picks the icon and the reflected type string.
	 */
	private				boolean 			m_bMoveConflictFlag = false;
	
	public void setMoveConflictFlag(boolean bMoveConflictFlag)	{	m_bMoveConflictFlag = bMoveConflictFlag;}
	public boolean 	getMoveConflictFlag()					{	return m_bMoveConflictFlag;}
	

	/**
	 * Holds either a configuration manager built by setInitialReference or the item's current
	 * properties; RvMy4DHelper.getAbsoluteMtx reads it.
	 */
	private 			Object 						m_initialReference ;
	public Object getInitialReference() {return m_initialReference;}
	public void setInitialReference(Object ref) {m_initialReference = ref;}
	/**
	 * Rebuilds the initial reference from the matrix read from file. Simple items and panels get a
	 * fresh manager with a "MATRIX" entry; group-like items get the matrix written into the first
	 * entry of their current properties.
	 */
	public void setInitialReference() {
		
		if(m_initialReferenceMtx==null){return;}
		
		RvConfigurationManager myReference;
		
		// Items and panels carry a single matrix, so a new one-entry configuration is enough.
		if( getTransformableItem() instanceof RvDEItem || getTransformableItem() instanceof RvPanel) {
			myReference = new RvConfigurationManager();
			myReference.setConfigurationItem("MATRIX", m_initialReferenceMtx);
			
		}else{
			// For other items the matrix goes into the first property entry only; extra entries
			// are reported on stderr and left as they were.
			myReference = getTransformableItem().getCurrentProperties(); 
			if(myReference!=null){
				Set<Map.Entry<Object, Object>> set = myReference.getiterableSet();
				if(set.size()>1) System.err.println("getMatrixToApply: More than 1 element in the group");
				
				Iterator<Map.Entry<Object, Object>> i = set.iterator();
				if(i.hasNext()){
					Map.Entry<Object, Object> entry = i.next();
					Object value = entry.getValue();
					RvConfigurationManager ref = (RvConfigurationManager) value;
					if(ref!=null) {
						ref.setConfigurationItem("MATRIX", m_initialReferenceMtx);
					}
					
				}
				
			}
		}
		// When the item returns null properties, the reference becomes null here.
		m_initialReference = myReference;
	}
	
	/**
	 * Filled by readBinary from the 12 stored floats, with the last row forced to (0,0,0,1).
	 */
	Matrices.Mat4f		m_initialReferenceMtx = new Matrices.Mat4f();
	
	private			Object 						m_currentReference ;
	
	public Object getCurrentReference() {return m_currentReference;}
	public void setCurrentReference(Object ref) {m_currentReference = ref;}
	
	// Utilise pour la cinematique, Pivot dans le repere de la machine / Coord intrisec du pivot
	private				Matrices.Mat4f 		m_transformableRefPivot ; 
	/**
	 * Pivot expressed in the item's frame, set by keepTransformableReferenceAndSetDefaultPivot
	 * from the relative pivot.
	 */
	public Matrices.Mat4f  getTransformableRefPivot() {return 	m_transformableRefPivot;}
	public void setTransformableRefPivot(Matrices.Mat4f mtx) {m_transformableRefPivot = mtx;}
	
	
	/**
	 * One-element array used as an output flag so the kinematic can report whether the date falls
	 * inside it.
	 */
	private				boolean[]					m_insideKineFlag = new boolean[1];
	
	/**
	 * Named pivot attached to the element; only its name is shown through reflection.
	 */
	private	RvPivot			m_rvPivot	= new RvPivot() ;
	@SuppressWarnings("javadoc")
	public void setRvPivot(RvPivot rvPivot){m_rvPivot	= rvPivot;}
	@SuppressWarnings("javadoc")
	public RvPivot getRvPivot(){return m_rvPivot;}
	@Reflect
	public String getRvPivotString() {return m_rvPivot!=null ? m_rvPivot.getName() : "";}

	
	private Points.Point3d  m_defaultRelativePivot	= new Points.Point3d();
	/**
	 * Also sets the current relative pivot to the same Point3d object, so in-place edits through
	 * either field (such as readBinary's) change both.
	 */
	public	void			setDefaultRelativePivot(Points.Point3d relativePivot){ m_defaultRelativePivot =relativePivot; setRelativePivot(m_defaultRelativePivot);}
	public	Points.Point3d		getDefaultRelativePivot(){return m_defaultRelativePivot;}
	
	/**
	 * Pivot offset in motor units; it becomes a pure translation matrix for the kinematic math.
	 */
	private Points.Point3d  m_relativePivot	= new Points.Point3d();
	public	void			setRelativePivot(Points.Point3d relativePivot){ m_relativePivot =relativePivot;}
	public	Points.Point3d		getRelativePivot(){return m_relativePivot;}
	/**
	 * Builds an identity matrix translated by the relative pivot; compilation and every child move
	 * matrix use it.
	 */
	public	Matrices.Mat4f		getRelativePivotMtx(){
		Matrices.Mat4f mtx = new Matrices.Mat4f();
		mtx.setIdentity();
		mtx.setTranslation(new Vectors.Vector3f(m_relativePivot));
		return mtx;
	}
	/**
	 * Converts the motor-unit pivot with RvTransformations.motorToReal before formatting it for
	 * display.
	 */
	@Override
	@Reflect
	public	 String		getRelativePivotString(){
		Points.Point3d relativePivotReel = RvTransformations.motorToReal(m_relativePivot.x, m_relativePivot.y, m_relativePivot.z);
		return relativePivotReel.toString();} // en mm
	
	
	
	
	// Last Animation Date Reset POUR RECALCUL possible
	private		long		m_lastAnimationDate = 0;
	/**
	 * Last playback date stored by callers; this class only stores and returns it.
	 */
	public void setLastAnimationDate(long date){m_lastAnimationDate = date;}
	public long getLastAnimationDate(){return m_lastAnimationDate;}
	
	
	// Caracteristiques de pilotage
	private	AnimationCapacity m_drivingCapaticities = new AnimationCapacity();
	/**
	 * Driving settings for this element, saved and loaded from format v1.2 onward.
	 */
	public AnimationCapacity getDrivingCapacities() {return m_drivingCapaticities;}
	
	
	/**
	 * Cumulative rotations: entry i is R_i × … × R_1, and entry 0 is the identity.
	 */
	ArrayList<Matrices.Matd>	m_rotCumulMatrixList				= new ArrayList<Matrices.Matd>();
	public 	ArrayList<Matrices.Matd>	getRotCumulMatrixList(){return m_rotCumulMatrixList;}
	/**
	 * Cumulative translations: entry i is T_i + R_i T_(i-1) + R_i R_(i-1) T_(i-2) + …, and entry 0
	 * is the origin.
	 */
	ArrayList<Points.Point3f>			m_translationCumulList				= new ArrayList<Points.Point3f>();
	public ArrayList<Points.Point3f> getTranslationCumulList(){return m_translationCumulList;}
	
	
	/**
	 * Per-element working lists built by compilekinematicSetting; index 0 holds the neutral entry,
	 * so element k sits at index k.
	 */
	ArrayList<Points.Point3f>					m_RelativeTranslationList			= new ArrayList<Points.Point3f>();
	ArrayList<Matrices.Matd>	m_RelativeRotationMatrixList		= new ArrayList<Matrices.Matd>();
	ArrayList<Points.Point3f>	   				m_TranslationElementList			= new ArrayList<Points.Point3f>();
	ArrayList<Points.Point3f>					m_RelativePivotList					= new ArrayList<Points.Point3f>();
	/**
	 * Cumulative end times of the kinematic elements, starting with 0: durations 2000 and 3000
	 * give [0, 2000, 5000].
	 */
	ArrayList<Long>								m_timeList							= new ArrayList<Long>();
	public ArrayList<Long> getTimeList() {return 	m_timeList;}


	
	
	// CONSTRUCTOR
	public My4DynScenarioElement(My4DynElement parent, RvMy4DPlanning my4DPlanning) {
		// The parent must be usable here, because setInitialPositionIntrinsec calls
		// computeInitialPosition, which reads the parent's initial position.
		super(parent,my4DPlanning);
		m_insideKineFlag[0] = false;
		Matrices.Mat4f initialPos = new Matrices.Mat4f();
		initialPos.setIdentity();
		setInitialPositionIntrinsec(initialPos); 
	}
	
	
	

	
	
	// Construction et Compilation
	
	public void updateScenarioElement() {
		// Without an anchor there is no reference date, so scheduling is skipped and the old dates
		// stay.
		if (getParentTopChronoAnchor() == null) {
			return;
		}
		// Compiles the kinematic lists if needed and drops recorded matrices, since a timing
		// change makes every stored sample stale.
		ensureKinematicSettingsAreCompiled();
		resetCompiledMatrices();

		// getStartDate's Calendar is changed in place. With no predecessors the start is anchor
		// start + offset, e.g. 08:00:00 + 3000 ms gives 08:00:03; otherwise it is the latest
		// predecessor end + offset.
		Calendar startDate = getStartDate();
		if (m_predecessor.size() == 0) {
			startDate.setTimeInMillis(getParentTopChronoAnchor().getStartDate().getTimeInMillis()+getStartDeltaTime());
		} else {
			startDate.setTimeInMillis(getAllPredecessorEndDate().getTimeInMillis()+getStartDeltaTime());
		}

		My4DynKinematic kinematic = getKinematic();
		// The end is predecessor end + offset + kinematic duration; a null kinematic throws here.
		getEndDate().setTimeInMillis(getAllPredecessorEndDate().getTimeInMillis()+getStartDeltaTime()+kinematic.getKinematicDuration());
		getDurationMillisecond();
		
		// Snapshots the computed dates and duration as the original values.
		setOriginalStartDate(getStartDate());
		setOriginalEndDate(getEndDate());
		setOriginalDuration(getDurationMillisecond());
	}

	/**
	 * Only stores the vertical row position used by the drawing methods; it reports success every
	 * time.
	 */
	@Override
	public boolean compile(int posY) {
		m_posY = posY;
		return true;
	}

	/**
	 * Clears earlier messages, then logs one for each side where the element overruns its task.
	 * The check runs only when the parent's anchor type is 0, and any message makes the result
	 * true.
	 */
	public boolean isScenarioElementOutOfTaskDate() 
	{
		boolean error = false;
		m_messageManager.clear();
		
		if( getParentTopChronoAnchor() != null && m_parent.getTopChronoAnchorType() == 0 )
		{
			boolean bElementLeftOutOfTaskDate = false;
			if( m_startDate != null && getParentTopChronoAnchor() != null )
			{
				// A start strictly earlier than the task start counts as overrun on the left; an
				// equal start passes.
				bElementLeftOutOfTaskDate = m_startDate.compareTo( getParentTopChronoAnchor().getStartDate() ) < 0;
			}
			
			boolean bElementRightOutOfTaskDate = false;
			if( getEndDate() != null && getParentTopChronoAnchor() != null )
			{
				bElementRightOutOfTaskDate = getEndDate().compareTo( getParentTopChronoAnchor().getEndDate() ) > 0;
			}
			
			if( bElementLeftOutOfTaskDate )
			{
				String msgStr = "Le scénario élément commence avant la date de début de la tâche qui lui est assignée:" + 
						" date de début du scénario Element = " + RvUtilDate.getDateTimeString( m_startDate.getTime(), "dd.MM.yyyy HH:mm:ss" ) + 
						", date de début de la tâche = " + RvUtilDate.getDateTimeString( getParentTopChronoAnchor().getStartDate().getTime(), "dd.MM.yyyy HH:mm:ss" );
				
				m_messageManager.logMessage( "SCENARIO ELEMENT LEFT OUT OF TASK DATE", msgStr );
				error = true;
			}
			
			if( bElementRightOutOfTaskDate )
			{
				String msgStr = "Le scénario élément fini après la date de fin de la tâche qui lui est assignée:" + 
						" date de fin du scénario Element = " + RvUtilDate.getDateTimeString( getEndDate().getTime(), "dd.MM.yyyy HH:mm:ss" ) + 
						", date de fin de la tâche = " + RvUtilDate.getDateTimeString( getParentTopChronoAnchor().getEndDate().getTime(), "dd.MM.yyyy HH:mm:ss" );
						
				m_messageManager.logMessage( "SCENARIO ELEMENT RIGHT OUT OF TASK DATE", msgStr );
				error = true;
			}
		}
		
		return error;
	}
	
	// Dessin des taches
	@Override
	public boolean drawSelectNameSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, Calendar dateStart,
			RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width) {
		 
		// Draws the name column for this row and does the hit test. It returns true when the mouse
		// is over the row, and records hover and a left click in the shared selection context.
		boolean bSomethingIsHovered = false;
		Color errorColor = new Color(0,0,200);
		Paint hedgePaint = new Color(0,0,200);
		Stroke fillStroke = null;
		Stroke hedgeStroke = new BasicStroke(2.0F);
		Composite fillComposite = null;
		Composite hedgeComposite = null;
		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();
		
		RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
		int lineHeight			= settings.m_activityLineSize;
		int verticalHeader		= settings.m_verticalHeader;
		
		Paint activityFillPaint = new Color(255,255,255);
		
		Color namePaint = new Color(0,0,0);
		{
			// Name colour follows a priority: unsaved changes (orange) win over errors (red), then
			// black.
			if(m_bDirty) {namePaint = new Color(200,100,0);}
			else {
				if(hasErrors()) {namePaint = new Color(255,0,0);}
				else {namePaint = new Color(0,0,0);}
			}
		}
		// The hover rectangle starts 30 px in and reaches to the end of the header column.
		int activityDisplayOffset = 30;

		// Place holder (invisible rectangle to put contextual menu items, in addition with icon)
		if(selectionContext.m_selectedMy4DynElt == this)
		{
			activityFillPaint = m_bIsMy4Data ? new Color(200,200,200) : new Color(200,200,200);
		}

		// drawSelectRectangle is called even when bDraw is false, so the same method serves for
		// hit testing without painting.
		if( RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2D, new Points.Point2d(activityDisplayOffset, m_posY), verticalHeader - activityDisplayOffset, lineHeight, RvAppState.DrawingStyle.FILLED, activityFillPaint, 
				hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite ) )
		{
			// Event id 500 is java.awt MouseEvent.MOUSE_CLICKED and button 1 is the left button,
			// so only a left click selects this element.
			bSomethingIsHovered = true;
			selectionContext.m_hoveredScenarioElementNode = this;
			
			// Click -> select
			if( selectionContext.m_mouseActionType == 500  && selectionContext.m_mouseButton == 1 )
			{
				selectionContext.m_selectedMy4DynElt = this;
			}		
		}
		
		
		// When the parent scenario is active, icon and text move 30 px to the right.
		int scenarioDisplayOffset = 0;
		if(bDraw)
		{
			String filename = "";
			int widthIcone 	= settings.m_iconeSize;
			int heightIcone	= widthIcone;
			String key = "IMG_HAS_NO_COACTIVITY";
			int displayOffset =0;
			// Without an anchor the key is empty, so the icon lookup is expected to find nothing
			// and only the text is drawn.
			if(getParentTopChronoAnchor() == null){key = "";}
			else
			{
				if(m_bMoveConflictFlag) key="IMG_HAS_COACTIVITY";
				else key = "IMG_HAS_NO_COACTIVITY";
				
				My4DynScenario scenarioParent = (My4DynScenario)m_parent;
				if(scenarioParent.getActifStatut()) scenarioDisplayOffset = 30;	
			}
			// The text is placed after the icon and the offset, centered on the row using the
			// measured text height.
			BufferedImage bufVignette = key!=null ? RvMy4D.getBufferedImage(key) : null;
			
			if(bufVignette!=null)
			g2D.drawImage(bufVignette,scenarioDisplayOffset + displayOffset, (int)(m_posY+0.5*lineHeight-0.5*widthIcone), widthIcone, heightIcone, null);			
			
			String activityText = m_name+"";
			Font font = new Font("Arial",Font.PLAIN, 14);
			float height = RvUtilJava2D.getHeightTextLayout(g2D, activityText, font);
			RvUtilJava2D.drawTextLayout(g2D, activityText, new Points.Point2d(scenarioDisplayOffset+displayOffset+activityDisplayOffset, m_posY+0.5*lineHeight+0.5*height), font, false,namePaint,namePaint, 2.0F, 0.5F, identity);
		}
		return bSomethingIsHovered;
	}
	

	//  Dessin	
	@Override
	public boolean drawSelectGraphicSection(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D,Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, RvMy4DynScenarioPlanningSelectionContext selectionContext, int width) {
		
		// Elements without an anchor have no dates on the timeline, so nothing is drawn or
		// hit-tested.
		if(getParentTopChronoAnchor() == null){return false;}
		boolean bSomethingIsHovered = false;

		RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
		int verticalHeader		= settings.m_verticalHeader;
		
		// First draw activity
		//------------------------------------------------------------------------------------
		{
			// The drawable width excludes the header column; a hover or left click over the bar
			// updates the selection context just like the name column.
			if(drawSelectActivity(bDraw, mousePosition, g2D, selectionContext, dateStart, planningDisplayGranularity, width-verticalHeader))
			{
				bSomethingIsHovered = true;
				selectionContext.m_hoveredScenarioElementNode = this;
				
				// Click -> select
				if( selectionContext.m_mouseActionType == 500  && selectionContext.m_mouseButton == 1 )
				{
					selectionContext.m_selectedMy4DynElt = this;
				}

			}
		}
		return bSomethingIsHovered;
	}
	
	/**
	 * Draws the element's bar between the x positions of its start and end dates and hit-tests it.
	 * The bar is thicker and outlined more boldly when hovered or selected, and red when the
	 * element has errors.
	 */
	public boolean drawSelectActivity(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, RvMy4DynScenarioPlanningSelectionContext selectionContext, Calendar dateStart, RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, int width)
	{
		boolean bIsCurrentlyHovered = selectionContext.m_hoveredScenarioElementNode == this;
		boolean bIsCurrentlySelected = selectionContext.m_selectedMy4DynElt == this;
		RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
		int lineHeight			= settings.m_activityLineSize;
		int verticalHeader		= settings.m_verticalHeader;
		Paint hedgePaint = new Color(0,0,200);
		Paint errorHedgePaint = new Color(200,0,0);
		Stroke fillStroke = null;
		Stroke hedgeStroke = new BasicStroke(1.0F);
		Stroke marginHedgeStroke = new BasicStroke(1.0F);

		// Outline widths grow with state: hovered 8, selected 4, otherwise 2 for the margin
		// outline actually drawn.
		if(bIsCurrentlyHovered){
			hedgeStroke = new BasicStroke(4.0F);
			marginHedgeStroke = new BasicStroke(8.0F);
			
		} else if (bIsCurrentlySelected){
			hedgeStroke = new BasicStroke(2.0F);
			marginHedgeStroke = new BasicStroke(4.0F);
		}
		else{
			hedgeStroke 			= new BasicStroke(1.0F);
			marginHedgeStroke 	= new BasicStroke(2.0F);
			
		}
		
		// Idle bars use 50% alpha and highlighted ones 30%.
		Composite fillComposite = (!bIsCurrentlyHovered && !bIsCurrentlySelected) ? AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f) : AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
		Composite hedgeComposite = null;


		Paint activityFillPaint = new Color(0,0,255);
		Paint marginActivityFillPaint = new Color(0,0,100);
		{
			// Blue tones mark elements flagged as My4 data and grey tones the rest; an error then
			// turns the fill red.
			if(m_bIsMy4Data) 
			{
				activityFillPaint = bIsCurrentlyHovered ? new Color(0,0,255) : new Color(0,0,200); 
				marginActivityFillPaint = bIsCurrentlyHovered ? new Color(0,0,100) : new Color(0,0,100); 
			}
			else
			{
				activityFillPaint = bIsCurrentlyHovered ? new Color(120,120,120) : new Color(100,100,100);
				marginActivityFillPaint = bIsCurrentlyHovered ? new Color(60,60,60) : new Color(50,50,50);
			}
		}
		
		
		if(hasErrors())
		{
			activityFillPaint = bIsCurrentlyHovered ? new Color(255,0,0) : new Color(255,0,0); 
			hedgePaint = new Color(255,0,0);
		}
		
		int activityDisplayMarge = 10;
		
		// The bar height is the row height minus a 10 px margin on each side, scaled by 1.5 when
		// highlighted: row 40 gives 20, or 30 when highlighted, centered on the row.
		int rectangleHeight = (!bIsCurrentlyHovered && !bIsCurrentlySelected) ? (lineHeight - 2*activityDisplayMarge) : (int)(1.5*(lineHeight - 2*activityDisplayMarge));
		float centerY = m_posY + 0.5f*lineHeight;
		int anchorY = (int)(centerY - 0.5*rectangleHeight);
		
		// Ancor
		double windowStart = 0;
		// The visible window runs from 0 to the given width in timeline coordinates, before the
		// header offset is added.
		double windowEnd = width;

		// Ancor start and end
		double xStart = RvPanelTaskPlanning.getXCoordForDate(m_startDate, dateStart, planningDisplayGranularity.m_displayGranularity, width);
		double xEnd = RvPanelTaskPlanning.getXCoordForDate(getEndDate(), dateStart, planningDisplayGranularity.m_displayGranularity, width);
		
		double xTaskStart =0, xTaskEnd=0;
		if(getParentTopChronoAnchor() != null)
		{
				xTaskStart = RvPanelTaskPlanning.getXCoordForDate(getParentTopChronoAnchor().getStartDate(), dateStart, planningDisplayGranularity.m_displayGranularity, width);
				xTaskEnd = RvPanelTaskPlanning.getXCoordForDate(getParentTopChronoAnchor().getEndDate(), dateStart, planningDisplayGranularity.m_displayGranularity, width);
		}
		
		// Task is not visible -> no  display	
		double xStartCropped = Math.max(xStart, windowStart);
		// A bar that ends before the window start or starts after its end gives a negative cropped
		// span and is skipped.
		double xEndCropped = Math.min(xEnd,  windowEnd);
		
		boolean bIsHovered = false;

		
		if(xEndCropped - xStartCropped < 0){return bIsHovered;}
		
		// Convert offset in im coordinates
		double xStartPlanning = verticalHeader + xStart - windowStart;
		// Bar positions are shifted right by the header width; the width drawn comes from the
		// uncropped dates.
		double xEndPlanning = verticalHeader + xEnd - windowStart;
		
		double duree = xEndPlanning- xStartPlanning;
		double xTaskStartPlanning = verticalHeader + xTaskStart - windowStart;
		double dureeTask = xTaskEnd- xTaskStartPlanning;

		// The rectangle is drawn with the margin outline stroke and no fill stroke.
		if( RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2D, new Points.Point2d(xStartPlanning, anchorY), (int)(duree), rectangleHeight, RvAppState.DrawingStyle.FILLED_AND_HEDGE, activityFillPaint, 
				hedgePaint, fillStroke, marginHedgeStroke, fillComposite, hedgeComposite ) )
		{
			bIsHovered = true;
		}
		return bIsHovered;
	
			
	}
	

		
	
	// Dessin des trieds de conflits
	public boolean drawSelectCoActivity(boolean bDraw,  Points.Point2f mousePosition, Graphics2D g2D, RvMy4DMoveConflictElement moveConflict,RvMy4DynScenarioPlanningSelectionContext selectionContext, Calendar dateStart,RvPanelTaskPlanning.RvPlanningDisplayGranularity planningDisplayGranularity, int width, Calendar dateStartMoveConfict,  Calendar dateEndMoveConfict)
	{

		// Draws an orange bar for the time span of one move conflict on this element's row. It
		// returns true when the mouse is over it; the hover state comes from the context's set of
		// hovered conflicts.
		if( getParentTopChronoAnchor() == null ){return false;}
		
		// Test if the current task is the one we want to draw
		boolean bIsCurrentlyHovered = selectionContext.m_hoveredMoveConflict != null ? selectionContext.m_hoveredMoveConflict.contains(moveConflict) : false;
		
		// A hovered conflict gets a 3 px outline and a 1.5× taller, lighter bar.
		Paint hedgePaint = new Color(0,0,0);
		Stroke fillStroke = null;
		Stroke hedgeStroke = bIsCurrentlyHovered ? new BasicStroke(3.0F) : new BasicStroke(1.0F);
		Composite fillComposite = null;
		Composite hedgeComposite = null;
		Paint activityFillPaint = bIsCurrentlyHovered ? new Color(250,150,0) : new Color(200,100,0);
		
		int activityDisplayMarge = 10;
		RvMy4DPlanning.My4DPlanningSetting settings = getPlanningSetting();
		int lineHeight			= settings.m_activityLineSize;
		int rectangleHeight = bIsCurrentlyHovered ? (int)(1.5*(lineHeight - 2*activityDisplayMarge)) : (lineHeight - 2*activityDisplayMarge);
		float centerY = m_posY + 0.5f*lineHeight;
		int anchorY = (int)(centerY - 0.5*rectangleHeight);
		
		// Ancor
		double windowStart = 0;
		// Here the passed width still includes the header, so the header width is subtracted
		// before dates are mapped to x.
		double windowEnd = width-getPlanningSetting().m_verticalHeader;


		// Start and end of conflict
		double xStart = RvPanelTaskPlanning.getXCoordForDate(dateStartMoveConfict, dateStart, planningDisplayGranularity.m_displayGranularity, width-getPlanningSetting().m_verticalHeader);
		// Conflict dates are mapped with the same granularity as the planning, so the bar lines up
		// with the element bars.
		double xEnd = RvPanelTaskPlanning.getXCoordForDate(dateEndMoveConfict, dateStart, planningDisplayGranularity.m_displayGranularity, width-getPlanningSetting().m_verticalHeader);
		double xStartCropped = Math.max(xStart, windowStart);
		xStartCropped -= windowStart;
		double xEndCropped = Math.min(xEnd,  windowEnd);
		xEndCropped -= windowStart;		
		boolean bIsHovered = false;
		// A conflict that is entirely outside the window gives a negative span and is not drawn.
		if(xEndCropped - xStartCropped < 0){return bIsHovered;}

		// Conflict is visible partially or completely
		// Convert offset in im coordinates
		if( RvUtilJava2D.drawSelectRectangle(bDraw, mousePosition, g2D, new Points.Point2d(getPlanningSetting().m_verticalHeader + xStart - windowStart, anchorY), (int)(xEnd - xStart), rectangleHeight, RvAppState.DrawingStyle.FILLED_AND_HEDGE, activityFillPaint,
				hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite ) )
		{
			bIsHovered = true;
		}
		return bIsHovered;
	}
	
	
	// CSV	
	@Override
	public boolean csvFileWriter(DataOutputStream data_out) {

		// Returns false when there are no unsaved changes; otherwise it returns true, and a write
		// failure is only logged at debug level.
		if(!m_bDirty) {return false;}
		String data = "";
		try {
			data_out.writeBytes(data);
		} catch (Exception e) {
			Rvlog.logger.debug(e.toString());
		}
		return true;
	}
	
	
	

	
	/**
	 * For a simple item it switches between read-only and full access; for a group it locks or
	 * unlocks the group structure. Other item types are left unchanged.
	 */
	public void animableObjectCapabilityReadOnly(boolean bValue){
		if( m_transformableItem instanceof RvDEItem  ){
			RvDEItem rvDEItem = (RvDEItem) m_transformableItem;
			if(bValue)rvDEItem.setCapabilityReadOnly();
			else rvDEItem.allowsAllOperations();
		}else if(m_transformableItem instanceof RvDEItemGroup) {
			RvDEItemGroup rvDEItemGroup = (RvDEItemGroup) m_transformableItem;
			RvGroupStructureNode groupStructureNode = rvDEItemGroup.getGroupStructureNode();
			if(bValue)groupStructureNode.lock();
			else groupStructureNode.unlock();
		}
	}
	
	
	/**
	 * Compiles only when both cumulative lists are empty. A compiled list starts with the neutral
	 * entry, so a later kinematic change needs an explicit compilekinematicSetting call.
	 */
	public void ensureKinematicSettingsAreCompiled() {
		if( m_kinematic!=null && RvUtil.isNullOrEmpty( m_rotCumulMatrixList ) && RvUtil.isNullOrEmpty( m_translationCumulList ) )
		{
			compilekinematicSetting();
		}
	}
	
	
	
	// SAVE LOAD
	// ecriture lecture
	
	// Writing the scenario element in the save file
	//------------------------------------------------------------------------------------
	public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,ArrayList<IRvElement4D> animatedObjectExportVR,Path outputDirectory) {
		
		// Ensure deltatimes and matrix line are up-to-date
		//------------------------------------------------------------------------------------
		ensureKinematicSettingsAreCompiled();

		
		// Writes the element for export. The field order is: base data, item name, kinematic flag
		// with kinematic data, offset, 16 floats of the initial position, hook count with hooks,
		// driving settings, then a flag with 12 floats of the absolute matrix.
		try {
			super.writeBinaryVR(data_out,versionId,bCopyAttachedData, outputDirectory);
			// The export stores the item's name rather than its id; an empty string stands for no
			// item.
			data_out.writeUTF(m_transformableItem!=null ? m_transformableItem.name() : "");
			
			// The boolean tells a reader whether kinematic data follows.
			data_out.writeBoolean(m_kinematic!=null);
			if(m_kinematic!=null){
				m_kinematic.writeBinary(data_out,versionId,bCopyAttachedData,outputDirectory);
			}
			
			data_out.writeLong(m_startDeltaTime);
			
			// matrice complete translate+ rotation
			data_out.writeFloat(m_initialPosition.m00); data_out.writeFloat(m_initialPosition.m01); data_out.writeFloat(m_initialPosition.m02); data_out.writeFloat(m_initialPosition.m03);
			data_out.writeFloat(m_initialPosition.m10); data_out.writeFloat(m_initialPosition.m11); data_out.writeFloat(m_initialPosition.m12); data_out.writeFloat(m_initialPosition.m13);
			data_out.writeFloat(m_initialPosition.m20); data_out.writeFloat(m_initialPosition.m21); data_out.writeFloat(m_initialPosition.m22); data_out.writeFloat(m_initialPosition.m23);
			data_out.writeFloat(m_initialPosition.m30); data_out.writeFloat(m_initialPosition.m31); data_out.writeFloat(m_initialPosition.m32); data_out.writeFloat(m_initialPosition.m33);
			
			//accroches cinematiques cumulees
			data_out.writeInt(m_hookTemporalList!=null ? m_hookTemporalList.size() : 0);
			// The count is written even when it is 0, so a reader can always read an int before
			// the hooks.
			if(m_hookTemporalList!=null && m_hookTemporalList.size()>0){
				for(KinematicHookObjectTimed hook : m_hookTemporalList){
					hook.writeBinaryVR(data_out,versionId,bCopyAttachedData,outputDirectory);
				}
			}
			
			//Fraiseuse copieur etc
			m_drivingCapaticities.writeBinaryVR(data_out,versionId,bCopyAttachedData,outputDirectory);

			// Matrix Initiale stocke par scenario
			Matrices.Mat4f absoluteMtx = RvMy4DHelper.getAbsoluteMtx(getInitialReference(),m_transformableItem);
			// Only the top three rows go out; a reader must rebuild the last row as (0,0,0,1).
			data_out.writeBoolean(absoluteMtx!=null);
			if(absoluteMtx!=null){
				data_out.writeFloat(absoluteMtx.m00);data_out.writeFloat(absoluteMtx.m01);data_out.writeFloat(absoluteMtx.m02);data_out.writeFloat(absoluteMtx.m03);
				data_out.writeFloat(absoluteMtx.m10);data_out.writeFloat(absoluteMtx.m11);data_out.writeFloat(absoluteMtx.m12);data_out.writeFloat(absoluteMtx.m13);
				data_out.writeFloat(absoluteMtx.m20);data_out.writeFloat(absoluteMtx.m21);data_out.writeFloat(absoluteMtx.m22);data_out.writeFloat(absoluteMtx.m23);
			}
		} catch (Exception e) {throw new RuntimeException(e);}
	}

	/**
	 * Writes the element for the project file. Which optional parts follow depends on the version
	 * tag, and readBinary must read the same fields in the same order for the same tag.
	 */
	@Override
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData,Path outputDirectory) {
		// make sure the data is up-to-date
		//------------------------------------------------------------------------------------
		ensureKinematicSettingsAreCompiled();
		
		super.writeBinary(data_out,versionId,bCopyAttachedData, outputDirectory);
		// The version is trimmed and lower-cased for the later checks, and "V1.0" is used when
		// none is given.
		String formatVersion = (versionId!=null? versionId : "V1.0").trim().toLowerCase();
		try {
			data_out.writeInt(m_kinematic!=null ? m_kinematic.getId() : -1);
			// The type code is written only for v1.3 and v1.4, and RvDEItem is tested before the
			// group and panel types.
			if(versionId.equals("v1.3") || versionId.equals("v1.4")){
				int transformableItemType = 0;
				if( m_transformableItem instanceof RvDEItem  ){
					transformableItemType = 0;
					data_out.writeInt(transformableItemType);
				}else if(m_transformableItem instanceof RvDEItemGroup) {
					transformableItemType = 1;
					data_out.writeInt(transformableItemType);
				}else if(m_transformableItem instanceof RvPanel) {
					transformableItemType = 2;
					data_out.writeInt(transformableItemType);
				}
				else{
					transformableItemType = -1;
					data_out.writeInt(transformableItemType);
				}
				
			}
			
			// An id of 0 is written when there is no item; the kinematic id before it is -1 when
			// there is no kinematic.
			long id = m_transformableItem!=null ? m_transformableItem.id() : 0;
			data_out.writeLong(id);
			
			data_out.writeLong(m_startDeltaTime);
			
			// matrice complete translate+rotation
			data_out.writeFloat(m_initialPosition.m00); data_out.writeFloat(m_initialPosition.m01); data_out.writeFloat(m_initialPosition.m02); data_out.writeFloat(m_initialPosition.m03);
			data_out.writeFloat(m_initialPosition.m10); data_out.writeFloat(m_initialPosition.m11); data_out.writeFloat(m_initialPosition.m12); data_out.writeFloat(m_initialPosition.m13);
			data_out.writeFloat(m_initialPosition.m20); data_out.writeFloat(m_initialPosition.m21); data_out.writeFloat(m_initialPosition.m22); data_out.writeFloat(m_initialPosition.m23);
			data_out.writeFloat(m_initialPosition.m30); data_out.writeFloat(m_initialPosition.m31); data_out.writeFloat(m_initialPosition.m32); data_out.writeFloat(m_initialPosition.m33);
			
			// The relative pivot is stored as three doubles right after the 16 initial-position
			// floats.
			data_out.writeDouble(m_relativePivot.x);data_out.writeDouble(m_relativePivot.y);data_out.writeDouble(m_relativePivot.z);
			
			//accroches cinematiques cumulees
			if(formatVersion.equals("v1.1") || formatVersion.equals("v1.2") || formatVersion.equals("v1.3") || formatVersion.equals("v1.4")){
				// v1.0 files have no hook section; from v1.1 on, a count comes first, then each
				// hook.
				data_out.writeInt(m_hookTemporalList!=null ? m_hookTemporalList.size() : 0);
				if(m_hookTemporalList!=null && m_hookTemporalList.size()>0){
					for(KinematicHookObjectTimed hook : m_hookTemporalList){
						hook.writeBinary(data_out,versionId,bCopyAttachedData,outputDirectory);
					}
				}
			}
			
			//Fraiseuse copieur etc
			if(formatVersion.equals("v1.2")  || formatVersion.equals("v1.3") || formatVersion.equals("v1.4")){
				// Driving settings exist only from v1.2 on.
				m_drivingCapaticities.writeBinary(data_out,versionId,bCopyAttachedData,outputDirectory);
			}
			
			// History matrix
			if(formatVersion.equals("v1.3") || formatVersion.equals("v1.4")){
				// From v1.3 on, a presence flag and 12 floats for the absolute initial matrix
				// close the record.
				Matrices.Mat4f absoluteMtx = RvMy4DHelper.getAbsoluteMtx(getInitialReference(),m_transformableItem);
				data_out.writeBoolean(absoluteMtx!=null);
				if(absoluteMtx!=null){
					data_out.writeFloat(absoluteMtx.m00);data_out.writeFloat(absoluteMtx.m01);data_out.writeFloat(absoluteMtx.m02);data_out.writeFloat(absoluteMtx.m03);
					data_out.writeFloat(absoluteMtx.m10);data_out.writeFloat(absoluteMtx.m11);data_out.writeFloat(absoluteMtx.m12);data_out.writeFloat(absoluteMtx.m13);
					data_out.writeFloat(absoluteMtx.m20);data_out.writeFloat(absoluteMtx.m21);data_out.writeFloat(absoluteMtx.m22);data_out.writeFloat(absoluteMtx.m23);
				}
			}
		} catch (Exception e) {throw new RuntimeException(e);}
	}

	/**
	 * Reads fields in the order writeBinary writes them, with the same version tags (v1.1 to v1.4)
	 * choosing the optional sections. The version string is compared as given, without trimming or
	 * case change.
	 */
	@Override
	public void readBinary(DataInputStream dis, String versionId) {
		super.readBinary(dis,versionId);
		// The base class reads its own part first; with a null stream nothing more is read.
		if(dis==null) return;
		try {
			m_kinematicId = dis.readInt();
			// The type code is present only for v1.3 and v1.4, matching the writer.
			if(versionId.equals("v1.3") || versionId.equals("v1.4"))
			{
				m_transformableItemType = dis.readInt();
			}
			m_transformableItemId = dis.readLong();

			m_startDeltaTime = dis.readLong();

			// matrix complete translation+rotation
			m_initialPosition.m00 = dis.readFloat();m_initialPosition.m01 = dis.readFloat();m_initialPosition.m02 = dis.readFloat(); m_initialPosition.m03 = dis.readFloat();
			m_initialPosition.m10 = dis.readFloat(); m_initialPosition.m11 = dis.readFloat();m_initialPosition.m12 = dis.readFloat(); m_initialPosition.m13 = dis.readFloat();
			m_initialPosition.m20 = dis.readFloat();  m_initialPosition.m21 = dis.readFloat(); m_initialPosition.m22 = dis.readFloat(); m_initialPosition.m23 = dis.readFloat();
			m_initialPosition.m30 = dis.readFloat(); m_initialPosition.m31 = dis.readFloat();m_initialPosition.m32 = dis.readFloat(); m_initialPosition.m33 = dis.readFloat();

			// Pivot relatif
			m_relativePivot.x = dis.readDouble();m_relativePivot.y = dis.readDouble();m_relativePivot.z =  dis.readDouble();

			//accroches cinematiques cumulees
			if(versionId.equals("v1.1") || versionId.equals("v1.2") || versionId.equals("v1.3") || versionId.equals("v1.4")){
				// Hooks are appended to the existing list, so reading into an element that already
				// has hooks keeps the old ones.
				int nbHooks = dis.readInt();
				for(int i=0; i<nbHooks;i++){
					KinematicHookObjectTimed hook = new KinematicHookObjectTimed();
					hook.readBinary(dis,versionId);
					m_hookTemporalList.add(hook);
				}
			}
			//Fraiseuse copieur etc
			if(versionId.equals("v1.2")  || versionId.equals("v1.3") || versionId.equals("v1.4")){
				// Driving settings are read only for the versions that wrote them (v1.2 to v1.4).
				m_drivingCapaticities.readBinary(dis,versionId);
			}
			if(versionId.equals("v1.3") || versionId.equals("v1.4")){
				// When the flag read is true, 12 floats follow for the top three rows of the
				// initial reference matrix.
				boolean isNull = dis.readBoolean();
				if(isNull){
					// matrix initiale matrice intrinseque
					m_initialReferenceMtx.m00	= dis.readFloat();	m_initialReferenceMtx.m01 	= dis.readFloat();	m_initialReferenceMtx.m02 	= dis.readFloat();	m_initialReferenceMtx.m03 	= dis.readFloat();
					m_initialReferenceMtx.m10  = dis.readFloat();	m_initialReferenceMtx.m11 	= dis.readFloat();	m_initialReferenceMtx.m12 	= dis.readFloat();	m_initialReferenceMtx.m13 	= dis.readFloat();
					m_initialReferenceMtx.m20  = dis.readFloat();	 m_initialReferenceMtx.m21 	= dis.readFloat(); m_initialReferenceMtx.m22 	= dis.readFloat(); m_initialReferenceMtx.m23 	= dis.readFloat();
					// The file holds only three rows, so the last row is set to (0,0,0,1) to keep
					// the matrix affine.
					m_initialReferenceMtx.m30  = 0;				m_initialReferenceMtx.m31 	= 0;				m_initialReferenceMtx.m32	= 0;				m_initialReferenceMtx.m33 	= 1;
				}
			}
		} catch (Exception e) {throw new RuntimeException(e);}
	}

	/**
	 * Builds the HTML shown as a tooltip: name, date range, duration, successors, predecessors,
	 * item, kinematic, offset, pivot and any error messages. Sections with no data are left out.
	 */
	@Override
	public String getPopupDescription() {
		String str = "<H3><font color=\"black\">"+m_name+"</H3></font>";
		str+="<p>    Plage temporelle :</p>";
		if( getEndDate()!=null && m_startDate!=null) str+="<p>      - du "+RvUtilDate.getDateTimeString(m_startDate.getTime(), "dd.MM.yyyy HH:mm")+" au "+ RvUtilDate.getDateTimeString(getEndDate().getTime(), "dd.MM.yyyy HH:mm") +"</p>";
		str+="<p>- "+ getDurationSmartString()+ "</p>";
		// Successors and predecessors are listed only when their lists hold at least one entry.
		if(m_successors!=null && m_successors.size()>0){
			str+="<p>    Successeurs :</p>";
			ArrayList<My4DynElement> lst = getSucessors();
			for (My4DynElement successor : lst) {
				str+="<p>      - "+successor.m_name+"</p>";
			}
		}
		if(m_predecessor!=null && m_predecessor.size()>0){
			str+="<p>    Predecesseurs :</p>";
			ArrayList<My4DynElement> lst = getPredecessor();
			for (My4DynElement predecesseur : lst) {
				str+="<p>      - "+predecesseur.m_name+"</p>";
			}
		}
		if(m_transformableItem!=null){
			str+="<p>    Objet Animé :</p>";
			str+="<p>- "+m_transformableItem.name()+"</p>";
		}
		if(m_kinematic!=null){
			str+="<p>    Cinématique :</p>";
			str+="<p>- "+m_kinematic.getName()+"</p>";
		}
		
		str+="<p>    Top Chrono :</p>";
		str+="<p>- "+ RvMy4DHelper.getDurationSmartString(m_startDeltaTime) +"</p>";
		
		str+="<p>    Pivot Relatif :</p>";
		str+="<p>- "+ m_relativePivot.toString() +"</p>";
		
		if(hasErrors())
		{
			str+="<p>    Erreur :</p>";
			str+= getMessageManager().getAllMessagesAsString( "      - ",true);
		} 
		
		return str;
	}

	/**
	 * Builds the right-click menu. With the extended feature, a request from the remote-control
	 * browser gets its own shorter menu; otherwise the locate, view, edit, delete and hook actions
	 * come first.
	 */
	@Override
	public ArrayList<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {

		RvMy4DModule my4dModule = getAppState().getMy4DModule();
		RvMy4DPlanning my4DPlanning = my4dModule.getMy4DPlanning();
		
		if( Feature.MY4D_EXTENDED.isAvailable() && fromThisComponent instanceof RvMy4DRemoteControlObjectBrowser )
		{
			return getContextualMenuItems_remoteControl();
		}
		
		// Each action is a Runnable that runs later, when the item is chosen, so it uses the
		// module fetched here.
		ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem> ();
		String itemText = "";
		
		itemText ="Localiser dans l'onglet Scénario";
		Runnable r = () -> { my4dModule.getScenarioBrowser().locateDynEltInScenarioTab( my4dModule,this ); };
		RvPopupMenu.RvMenuItem item = RvContextualMenuManager.createPopuMenuItem(itemText, "",  true,false, r );
		contextualMenuItems.add(item);
		
		String  itemText1= "Localiser dans le planning Scénario";
		Runnable r1 = () -> {My4DynScenarioHelper.locateDynElementInPlanning( my4dModule,  this );};
		item = RvContextualMenuManager.createPopuMenuItem(itemText1, "",  true,false, r1 );
		contextualMenuItems.add(item);
		
		String  itemText2= "Localiser l'objet animé";
		Runnable r2 = () -> {My4DynScenarioHelper.locateAnimatedObject( my4dModule,  this );};
		item = RvContextualMenuManager.createPopuMenuItem(itemText2, "",  true,false, r2 );
		contextualMenuItems.add(item);
		
		String  itemText3= "Visualiser la cinématique";
		Runnable r3= () ->{My4DynKinematicHelper.kinematicVisualization( my4DPlanning, m_kinematic);};
		item = RvContextualMenuManager.createPopuMenuItem(itemText3, "",  true,false, r3 );
		contextualMenuItems.add(item);
		
		String itemText4 ="Editer";
		Runnable r4 = () -> {My4DynScenarioHelper.editScenarioElement( my4dModule, this );};
		item = RvContextualMenuManager.createPopuMenuItem(itemText4, "",  true,false, r4 );
		contextualMenuItems.add(item);   
		
		String itemText5 ="Supprimer";
		Runnable r5 = () -> {My4DynScenarioHelper.deleteScenarioElement( my4dModule, this );};
		item = RvContextualMenuManager.createPopuMenuItem(itemText5, "",  true,false, r5 );
		contextualMenuItems.add(item);  
		
		String itemText6 ="Accrocher à";
		Runnable r6= () -> {My4DynScenarioHelper.hoockTo( my4dModule, this );};
		item = RvContextualMenuManager.createPopuMenuItem(itemText6, "",  true,false, r6 );
		contextualMenuItems.add(item);  
		
		
		if( Feature.MY4D_EXTENDED.isAvailable() )
		{
			// Visibility and pivot management are offered only for item and group targets, and
			// only with the extended feature.
			if(	(m_transformableItem instanceof RvDEItem || m_transformableItem instanceof RvDEItemGroup) ){
				String itemText7 ="Gestion Visualisation de l'objet";
				Runnable r7 = () -> {My4DynScenarioHelper.visualizationObjectManagement(my4dModule, this );};
				item = RvContextualMenuManager.createPopuMenuItem(itemText7, "",  true,false, r7 );
				contextualMenuItems.add(item);
			
				String itemText8 ="Gestion Ajout de Pivot";
				Runnable r8 = () -> {My4DynScenarioHelper.pivotAddManagement(my4dModule, this );};
				item = RvContextualMenuManager.createPopuMenuItem(itemText8, "",  true,false, r8 );
				contextualMenuItems.add(item);
			}
		}

		return contextualMenuItems;
	}
	
	/**
	 * Remote-control menu: driving setup, driving, hook and delete, each acting on this element
	 * through the module.
	 */
	private ArrayList<IRvMenuItem> getContextualMenuItems_remoteControl(){
		ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem> ();
		MySurveyAppState appState = getAppState();
		RvMy4DModule my4dModule = appState.getMy4DModule();
		RvMy4DRemoteControlObjectBrowser remoteControlObjectBrowser = my4dModule.getRemoteControlObjectBrowser();
		String itemText = "";
		
		itemText ="Paramétrage Pilotage";
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("DYNELEMENT",this);
		RvPopupMenu.RvMenuItem item = RvContextualMenuManager.createPopuMenuItem(itemText, "",  true,false,  () -> remoteControlObjectBrowser.animatedObjectDrivingSetting( my4dModule,this) );
		contextualMenuItems.add(item);
		
		itemText ="Piloter";
		RvConfigurationManager params1 = new RvConfigurationManager();
		params1.setConfigurationItem("DYNELEMENT",this);
		item = RvContextualMenuManager.createPopuMenuItem(itemText, "",  true,false, () -> remoteControlObjectBrowser.animatedObjectDriving( my4dModule,this) );
		contextualMenuItems.add(item);
		
		String itemText2 ="Accrocher à";
		Runnable r = () -> {My4DynScenarioHelper.hoockTo( my4dModule, this );};
		item = RvContextualMenuManager.createPopuMenuItem(itemText2, "",  true,false, r );
		contextualMenuItems.add(item);  
		
		String itemText3 ="Supprimer";
		Runnable r1 = () -> {My4DynScenarioHelper.deleteRemoteControlElement( my4dModule, this );};
		item = RvContextualMenuManager.createPopuMenuItem(itemText3, "",  true,false, r1 );
		contextualMenuItems.add(item);  
		return contextualMenuItems;
	}

	/**
	 * Compares start dates. When either date is missing the result is 0, so such elements count as
	 * equal to anything during sorting.
	 */
	@Override
	public int compareTo(My4DynScenarioElement elt) {
		if(m_startDate!=null && elt.getStartDate()!=null){
			return m_startDate.compareTo(elt.getStartDate());
		}
		else return 0;
	}

	
	/**
	 * Takes the item's current properties as the initial reference and derives the pivot in the
	 * item's frame from the relative pivot. Both end up null when there is no item or no
	 * properties.
	 */
	public void keepTransformableReferenceAndSetDefaultPivot(){
		
		m_initialReference = m_transformableItem!=null ? m_transformableItem.getCurrentProperties() : null;
		m_transformableRefPivot = m_initialReference!=null ? m_transformableItem.getDefaultPivot(m_relativePivot) : null;
	
	}
	
	/**
	 * Tag that identifies this kind of element to code that reads the origin source type.
	 */
	@Override
	public String getOriginSourceType() {return "ScenarioElement";}
	

	/**
	 * Returns the child's own kinematic motion at a date. It has three cases: hold the last
	 * element's pose after the kinematic ends, follow an elevation motion during a special hook,
	 * or interpolate along the compiled lists.
	 */
	private Matrices.Mat4d getChildMoveMatrix(long currentgamePlayDateMilliSec,boolean[] insideKineFlag) {
		
		
		Matrices.Mat4d mtx;
		// Apres la fin de la cinematique et avant la fin du scenario : position finale
		if(currentgamePlayDateMilliSec>=m_endDate.getTimeInMillis() && currentgamePlayDateMilliSec<=m_parent.getEndDate().getTimeInMillis()){
			int nbKinematicElt = m_kinematic.getKinematicElementList().size();
			mtx = m_kinematic.getCurrentKinematicElementMatrix( nbKinematicElt-1, getRotCumulMatrixList(), getTranslationCumulList(), getRelativePivotMtx(), 1.0F);
		}
		else if(m_currentParentHook!=null && m_currentParentHook.getSpecialBehaviourStatus()){
				// The elevation path between the hook's two points is driven by the ratio reported
				// by the parent kinematic, so parent and child move together.
				Matrices.Mat4f matrix_ELEVATION_1 = RvMy4DHelper.getMatrix_ELEVATION_1(m_currentParentHook.getBehaviourPt1(), m_currentParentHook.getBehaviourPt2(), new Vectors.Vector3f(0,0,1),new Vectors.Vector3f(0,1,0), m_currentParentHook.getEvelation(),m_parentKinematicHook.getKinematic().getCurrentKinematicEltRatio(),m_currentParentHook.getReverseFlag());
				mtx = new Matrices.Mat4d(matrix_ELEVATION_1);
		}
		else{
				// The normal case finds the kinematic element from the time list and writes into
				// the flag whether the date lies inside the kinematic.
				mtx = m_kinematic.getCurrentKinematicElementMatrix(getStartDate().getTimeInMillis(),currentgamePlayDateMilliSec, getTimeList(), getRotCumulMatrixList(), getTranslationCumulList(), getRelativePivotMtx(), insideKineFlag);
		}
		return  mtx;
	}
	
	
	/**
	 * Returns the parent's full matrix at the date, or null when there is no parent. It calls the
	 * parent's getMatrixToApply, so chains of hooks recurse upward and must not form a cycle.
	 */
	private Matrices.Mat4d getParentHookMoveMatrix(long currentgamePlayDateMilliSec,boolean[] insideKineFlag ){
		
		if(m_parentKinematicHook==null) return null;
		// Matrice du Parent
		Matrices.Mat4d parentKinematicHookMatrix = new Matrices.Mat4d();
		parentKinematicHookMatrix.setIdentity();
		Matrices.Mat4d matrixToApply = m_parentKinematicHook.getMatrixToApply(currentgamePlayDateMilliSec,insideKineFlag);
		if(matrixToApply!=null)parentKinematicHookMatrix.mul(new Matrices.Mat4d(matrixToApply));
		return parentKinematicHookMatrix;
	}
	
	
	/**
	 * Builds the matrix passed to the item's applyTransform. Factors are multiplied in this order:
	 * parent motion (parent absolute matrix cancelled and then put back), then the hook pivot or
	 * the inverted pre-hook parent state, then the child's absolute matrix, then the child's
	 * motion. With no parent and nothing saved, the result is childAbsolute × childMove.
	 */
	public Matrices.Mat4d getMatrixToApply(long currentgamePlayDateMilliSec,boolean[] insideKineFlag) {
		
		Matrices.Mat4d resultMatrix = new Matrices.Mat4d();
		resultMatrix.setIdentity();
		Matrices.Mat4d childMoveMatrix = null;
		Matrices.Mat4d parentHookMoveAndAbsoluteMtx = null;
		Matrices.Mat4f parentInitialAbsoluteMtx = null;
		Matrices.Mat4f childInitialAbsoluteMtx= null;// matrice d'origine de l'element
		
		
		// The parent matrix is computed before the child's, so a special hook can use the ratio of
		// the parent kinematic.
		parentHookMoveAndAbsoluteMtx = getParentHookMoveMatrix(currentgamePlayDateMilliSec,insideKineFlag);
		
		childMoveMatrix = getChildMoveMatrix(currentgamePlayDateMilliSec, insideKineFlag);
		
		// The parent's absolute matrix comes from its initial reference, and the child's from its
		// current reference, which updateKinematicHooks refreshes when a hook ends.
		if(m_parentKinematicHook!=null){parentInitialAbsoluteMtx = RvMy4DHelper.getAbsoluteMtx(m_parentKinematicHook.getInitialReference(),m_parentKinematicHook.getTransformableItem());}
		
		childInitialAbsoluteMtx = RvMy4DHelper.getAbsoluteMtx(getCurrentReference(),m_transformableItem);
		
		Matrices.Mat4f catchyPivot = null;
		Matrices.Mat4f hookedPivot = null;
		// Pivot matrices are used only when the active hook has the pivot flag set.
		if(m_currentParentHook!=null && m_currentParentHook.getHoockedPivotStatus()){
			catchyPivot = m_currentParentHook.getCatchyPivot();
			hookedPivot = m_currentParentHook.getHookedPivot();
		}
		// The parent's motion is multiplied by the inverse of the parent's absolute matrix and
		// then by the matrix itself, so that both parts appear in the chain.
		if(parentHookMoveAndAbsoluteMtx!=null){
			Matrices.Mat4d parentHookMoveMtx = new Matrices.Mat4d(parentHookMoveAndAbsoluteMtx);
			
			Matrices.Mat4d parentInitialAbsoluteMtx_inv = null;
			if(parentInitialAbsoluteMtx!=null){
				parentInitialAbsoluteMtx_inv = new Matrices.Mat4d(parentInitialAbsoluteMtx);
				parentInitialAbsoluteMtx_inv.invert();
				if(parentInitialAbsoluteMtx_inv!=null)parentHookMoveMtx.mul(parentInitialAbsoluteMtx_inv);
			}
			if(m_currentParentHook!=null && m_currentParentHook.getSpecialBehaviourStatus()){
				Matrices.Mat4d identity = new Matrices.Mat4d();
				identity.setIdentity();
				resultMatrix.mul(new Matrices.Mat4d(parentHookMoveMtx));
			}
			else resultMatrix.mul(new Matrices.Mat4d(parentHookMoveMtx));
			if(parentInitialAbsoluteMtx!=null)resultMatrix.mul(new Matrices.Mat4d(parentInitialAbsoluteMtx));

		}
		// A pivot hook places the child relative to the parent's hook point through the catchy
		// pivot.
		if(m_currentParentHook!=null && m_currentParentHook.getHoockedPivotStatus() && catchyPivot!=null)resultMatrix.mul(new Matrices.Mat4d(catchyPivot));

		// Without a pivot, the parent's absolute matrix and its state at hook time are both
		// inverted, leaving only the motion since hooking.
		if(m_currentParentHook!=null && !m_currentParentHook.getHoockedPivotStatus() ){
			Matrices.Mat4d inv = null;
			if(parentInitialAbsoluteMtx!=null){
				inv = new Matrices.Mat4d(parentInitialAbsoluteMtx);
				inv.invert();
				resultMatrix.mul(inv);
			}
			if(m_saveParentMatrixBeforeHooking!=null){
				inv = new Matrices.Mat4d(m_saveParentMatrixBeforeHooking);
				inv.invert();
				resultMatrix.mul(inv);
			}
		}
		// The child's own absolute matrix is skipped while a pivot hook is active, because the
		// pivots position the child then.
		if((m_currentParentHook==null || !m_currentParentHook.getHoockedPivotStatus()) && childInitialAbsoluteMtx!=null)resultMatrix.mul(new Matrices.Mat4d(childInitialAbsoluteMtx ));
		if(childMoveMatrix!=null){
			Matrices.Mat4d mtx = new Matrices.Mat4d();
			mtx.setIdentity();
			// During a special hook the elevation matrix replaces the child's move, preceded by
			// the child's state at hook time unless the hook is reversed.
			if(m_currentParentHook!=null && m_currentParentHook.getSpecialBehaviourStatus()){
				Matrices.Mat4f matrix_ELEVATION_1 = RvMy4DHelper.getMatrix_ELEVATION_1(m_currentParentHook.getBehaviourPt1(), m_currentParentHook.getBehaviourPt2(), new Vectors.Vector3f(0,0,1),new Vectors.Vector3f(0,1,0), m_currentParentHook.getEvelation(),m_parentKinematicHook.getKinematic().getCurrentKinematicEltRatio(),m_currentParentHook.getReverseFlag());
				if(m_saveChildMatrixBeforeHooking!=null && !m_currentParentHook.getReverseFlag())mtx.mul(m_saveChildMatrixBeforeHooking);
				mtx.mul(new Matrices.Mat4d(matrix_ELEVATION_1));
			}else{
				mtx.mul(childMoveMatrix);
			}
			// Removes the motion already made at the last unhook so the child continues from its
			// release pose; a reversed hook skips this.
			if((m_currentParentHook==null || (m_currentParentHook!=null && !m_currentParentHook.getReverseFlag())) && m_saveChildMatrixAfterHooking!=null){
				Matrices.Mat4d inv = null;
				inv = new Matrices.Mat4d(m_saveChildMatrixAfterHooking);
				inv.invert();
				mtx.mul(inv);
			}
			
			// The hooked pivot comes last, so it is the first transform applied to the child's
			// points.
			if(m_currentParentHook!=null && m_currentParentHook.getHoockedPivotStatus() && hookedPivot!=null)mtx.mul(new Matrices.Mat4d(hookedPivot));

			resultMatrix.mul(new Matrices.Mat4d(mtx));
		}
		return resultMatrix;
	}
	
	
	
	
	// Compilation de la cine
	public void compilekinematicSetting(){
		
		// All six lists are cleared first, so compiling again never adds to stale data.
		m_rotCumulMatrixList.clear();
		m_translationCumulList.clear();
		m_RelativeRotationMatrixList.clear();
		m_RelativeTranslationList.clear();
		m_RelativePivotList.clear();
		m_timeList.clear();
		
		// Index 0 of each list holds the neutral value (identity or zero, time 0), so index i
		// matches kinematic element i.
		Matrices.Matd mtxIdentity = new Matrices.Matd();
		mtxIdentity.setIdentity();
		m_rotCumulMatrixList.add(mtxIdentity); // I
		m_translationCumulList.add(new Points.Point3f()); // 0
		m_RelativeTranslationList.add(new Points.Point3f());
		mtxIdentity = new Matrices.Matd();
		mtxIdentity.setIdentity();
		m_RelativeRotationMatrixList.add(mtxIdentity); // I
		m_RelativePivotList.add(new Points.Point3f());
		m_timeList.add(0l);

		long time =0;
		// Element i is at list position i-1; the loop fills index i of each derived list from
		// element i and index i-1.
		for(int i=1;i<=getKinematic().getKinematicElementList().size();i++)
		{	
			My4DynKinematicElement elt = getKinematic().getKinematicElementList().get(i-1);

			// Each rotation is taken at ratio 1 (complete); cumulative rotation Λ_i = R_i ×
			// Λ_(i-1).
			Matrices.Matd matrixRi = elt.getRotationMatrix(1);
			m_RelativeRotationMatrixList.add(matrixRi);
			Matrices.Matd matrixLambdai = new Matrices.Matd(matrixRi);
			Matrices.Matd matrixLambdaiMinus1 =  m_rotCumulMatrixList.get(i-1);
			matrixLambdai.mul(matrixLambdaiMinus1);
			m_rotCumulMatrixList.add(matrixLambdai);
			
			Points.Point3f pointHiMinus1 = m_translationCumulList.get(i-1);
			

			// The relative translation T_i depends on the previous cumulative rotation, the
			// previous translation, the pivot and the element, at ratio 1.
			Points.Point3d pointTi = My4DynKinematic.getT_i(matrixLambdaiMinus1, pointHiMinus1, getRelativePivotMtx(),elt, 1.0F);
			m_RelativeTranslationList.add(new Points.Point3f(pointTi));

			Points.Point3d pointHi = new Points.Point3d();
			
			// The inner loop adds T_i, then R_i T_(i-1), then R_i R_(i-1) T_(i-2) and so on down
			// to T_1. For i=2 the result is T_2 + R_2 T_1, since each term is rotated by the
			// product gathered so far.
			Matrices.Matd rotSousTotal = new Matrices.Matd();
			rotSousTotal.setIdentity();

			for(int k=0; k<i;k++){
				Points.Point3d tiMinusk = new Points.Point3d(m_RelativeTranslationList.get(i-k));
				rotSousTotal.transform(tiMinusk);
				pointHi.add(tiMinusk);
				Matrices.Matd rot = m_RelativeRotationMatrixList.get(i-k);
				rotSousTotal.mul(rot);
			}
			m_translationCumulList.add(new Points.Point3f(pointHi));

			// Durations add up, so m_timeList[i] is the end time of element i measured from the
			// kinematic start.
			time+= elt.getDuration();
			m_timeList.add(time);

		}
	}

	
	/**
	 * Replays a recorded matrix without recomputing. It returns false when nothing is compiled or
	 * the parent scenario has no start date.
	 */
	public boolean updateWithCompiledMatrices(long dateMilliSec ){
	
		if(m_compiledMatrices==null || !m_isCompiled){return false;}
		int nbRecords = m_compiledMatrices.size();
		My4DynScenario myScenario = (My4DynScenario)getParent();
		if(myScenario==null || myScenario.getStartDate()==null){return false;}
		// Index = (date − scenario start) / 10 ms, truncated: 25 ms after the start gives index 2.
		// Earlier dates clamp to the first record and later ones to the last.
		long chronoMilli = dateMilliSec - myScenario.getStartDate().getTimeInMillis();
		double  	iDbl	= (double)(chronoMilli)/(double)deltaTimeMilli;
		int	i1 		= (int)iDbl;
		double lambda	= (iDbl-i1);
		int	i2		= i1+1;
		if(i1<0)	{i1=0;i2=0;lambda=0;}
		if(i1>=nbRecords)	{i1=nbRecords-1;i2=nbRecords-1;lambda=0;}
		if(i2>=nbRecords)	i2=nbRecords-1;
		
		Matrices.Mat4f M1=m_compiledMatrices.get(i1);
		Matrices.Mat4f M2=m_compiledMatrices.get(i2);
		

		Matrices.Mat4f mtxInNormalSystem = M1;
		
		Matrices.Mat4d mtxToApply = new Matrices.Mat4d(mtxInNormalSystem);

		// Applies record i1, the sample at or just before the date, to the item against the
		// current reference.
		m_transformableItem.applyTransform(mtxToApply,m_currentReference,false,true,true,true);
		return true;
	}
	
	
	/**
	 * Runs one playback step. It replays when not compiling and a compiled list exists; otherwise
	 * it updates visibility, computes and applies the matrix, optionally writes it to the stream
	 * and, when compiling, appends it. Replay indexes by 10 ms steps, so a recording pass must
	 * call this once per 10 ms from the scenario start and then call setCompiled.
	 */
	public boolean updateAndRecord(long startgamePlayDateMilliSec,long currentgamePlayDateMilliSec, DataOutputStream data_out,boolean bCompileMatrices){
		 
		// Without a kinematic or an item there is nothing to move; the step reports false.
		if(m_kinematic == null || m_transformableItem==null ){return false;}
		
	
		if(bCompileMatrices==false && m_isCompiled)
		{
			return updateWithCompiledMatrices( currentgamePlayDateMilliSec);
		}
		
		// Display/Hide
		displayOrNotObject(currentgamePlayDateMilliSec);
		// Visibility is set before the matrix is applied, so hidden intervals take effect on the
		// same step.
		Matrices.Mat4d mtx = null;

		// MAtrice finale du scenario + du precedent  cumulees
		mtx =  getMatrixToApply(currentgamePlayDateMilliSec, m_insideKineFlag);
		Matrices.Mat4f newLocalToWorldMtx = null;
		
		if(m_currentParentHook!=null && m_currentParentHook.getHoockedPivotStatus())newLocalToWorldMtx  = m_transformableItem.applyTransform(mtx,m_currentReference,false,true,true,true);
		else newLocalToWorldMtx  = m_transformableItem.applyTransform(mtx,m_currentReference,false,true,true,true);


		// When applyTransform returns null, the item's own local-to-world matrix is recorded
		// instead.
		Matrices.Mat4f currentMtx = (newLocalToWorldMtx!=null) ? newLocalToWorldMtx : m_transformableItem.getLocalToWorldTransformationMatrix();
		
		//record
		if(data_out!=null)RvMatrixTransformation.writeBinary(currentMtx, data_out, "v1.2", "");
		
		// Each call in compile mode appends exactly one matrix, so the list index is the step
		// count.
		if(bCompileMatrices)
		{
			addCompiledMatrix(currentMtx);
		}

		return true;
	}
	
	
	/**
	 * Returns false when the date falls inside any hide interval. An empty list means the item
	 * stays visible.
	 */
	private boolean checkObjectVisible(long currentgamePlayDateMilliSec){

		boolean bInside = false;
		for(ObjectTimed timeObj : m_objectVisualizationTimeList){
			bInside = timeObj.isInside(currentgamePlayDateMilliSec);
			if(bInside)	break;
		}
		boolean bVisible = !bInside;
		return bVisible;
	}
	/**
	 * Only RvDENode items can be hidden, and setDrawnAll is called only when the visibility
	 * changes.
	 */
	private void displayOrNotObject(long currentgamePlayDateMilliSec) {
		
		if(!(m_transformableItem instanceof RvDENode)) return;
	
		boolean isVisible = checkObjectVisible(currentgamePlayDateMilliSec);
		if(m_isObjectVisible!=isVisible){
			((RvDENode) m_transformableItem).setDrawnAll(isVisible,true);
		m_isObjectVisible = isVisible;
		}
		
	}
	
	

	
	/**
	 * Finds the hook active at a date and updates the parent link. It returns true while hooked.
	 * Entering a hook saves the parent and child matrices; leaving one saves the child's move and
	 * refreshes the current reference so the next matrices continue smoothly.
	 */
	public boolean updateKinematicHooks(long startgamePlayDateMilliSec,long currentgamePlayDateMilliSec) {
		
		// Reinitialise les accroches
		if(m_hookTemporalList.size()==0){
			// With no hooks defined, any old parent link is dropped and the element moves on its
			// own.
			if(m_parentKinematicHook!=null){
				m_parentKinematicHook.getChildrenKinematicHook().remove(this);
				m_parentKinematicHook = null;
				m_currentParentHook = null;
					
			}
			return false;
		}
		
		// voir si encore dans l accroche
		if(m_currentParentHook!=null && m_currentParentHook.isInside(currentgamePlayDateMilliSec)){
			// While the date stays inside the current hook, the parent and saved matrices are kept
			// as they are.
			return true; // rien a faire garder le parent courant pendant tout le run
		}
			
		// save parentHookDesaccro
		if(m_currentParentHook!=null){
			// The current hook no longer covers the date, so the child's pose at release is saved
			// for the inverse used in getMatrixToApply.
			m_saveChildMatrixAfterHooking = getChildMoveMatrix(currentgamePlayDateMilliSec,m_insideKineFlag);
			m_currentReference = getTransformableItem().getCurrentProperties();
		}
		
		// The first hook in list order that contains the date wins; overlapping later hooks are
		// ignored.
		for(KinematicHookObjectTimed hook : m_hookTemporalList){
			boolean bInside = hook.isInside(currentgamePlayDateMilliSec);
			if(bInside){
				if(m_name.equals("Echangeur"))
				System.out.println("c");
				if(m_parentKinematicHook!=null){
					m_parentKinematicHook.getChildrenKinematicHook().remove(this);
				}
				m_currentParentHook = hook;
				m_parentKinematicHook = m_currentParentHook.parentHook;	
				m_parentKinematicHooksave = m_parentKinematicHook;	
				
				// The parent's matrix at hook time is stored with its absolute initial matrix
				// multiplied out by the inverse, leaving only its motion.
				Matrices.Mat4f absoluteMtx = RvMy4DHelper.getAbsoluteMtx(m_parentKinematicHook.getInitialReference(),m_parentKinematicHook.getTransformableItem());
				Matrices.Mat4f inv = new Matrices.Mat4f(absoluteMtx);
				inv.invert();
				// The parent's getMatrixToApply runs here, so the parent must already be set up
				// for this date.
				m_saveParentMatrixBeforeHooking = m_parentKinematicHook.getMatrixToApply(currentgamePlayDateMilliSec,m_insideKineFlag);
				m_saveParentMatrixBeforeHooking.mul(new Matrices.Mat4d(inv));
				
				// The child's own move at hook time is stored before it is added to the parent's
				// children.
				m_saveChildMatrixBeforeHooking = getChildMoveMatrix(currentgamePlayDateMilliSec, m_insideKineFlag);
				m_parentKinematicHook.getChildrenKinematicHook().add(this);
				
				return true;
			}
		}
		
		// No hook matched: the saved parent and child states are cleared and the release pose is
		// stored when a parent was attached.
		if(m_parentKinematicHook!=null){
			m_saveParentMatrixBeforeHooking = null;
			m_saveChildMatrixBeforeHooking = null;
			m_saveChildMatrixAfterHooking = getChildMoveMatrix(currentgamePlayDateMilliSec, m_insideKineFlag);
			m_currentReference = getTransformableItem().getCurrentProperties();
		}
			
		// The element is unhooked and false is returned, even if it had been hooked on the
		// previous call.
		m_parentKinematicHook =null;// plus parent
		m_currentParentHook = null;
			return false; 
	}
	
	
	
	
	
	/**
	 * Drops all recorded samples and leaves replay mode, so the next updateAndRecord recomputes
	 * matrices.
	 */
	public void resetCompiledMatrices(){
		m_compiledMatrices = null;
		m_isCompiled = false;
	}
	/**
	 * Creates the list lazily and appends one sample; the position in the list is the replay
	 * index.
	 */
	public void addCompiledMatrix(Matrices.Mat4f mtxThisChrono)
	{
		if(m_compiledMatrices==null)  m_compiledMatrices = new ArrayList<Matrices.Mat4f> ();
		m_compiledMatrices.add(mtxThisChrono);
	}
	
	/**
	 * Turns on replay mode; call it only after a full recording pass, or replay will clamp to a
	 * short list.
	 */
	public void setCompiled() 
	{
		m_isCompiled = true;
	}
}
