package ui.edition;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureEvent;

import org.jogamp.java3d.BranchGroup;

import tuples.Points;
import tuples.Vectors;

import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;

/**
 * Abstract class to define manipulators able to rotate, scale and translate data elements
 */
public abstract class RvManipulator
{
	/* Line widths of the unselected and selected manipulator axes */
	static public final float lineSizeUnselected = 1;
	static public final float lineSizeSelected = 3;
	
	/* Tolerated angular deviation from an axis */
	static public final double acceptableAngularDeviation = 1.* Math.PI / 180;   // 1 degree
	/**
	 * Comparing cosines avoids an acos per test. For unit vectors, a dot product of at least
	 * cos(1°) ≈ 0.99985 means the angle between them is within 1 degree.
	 */
	static public final double cosAcceptableAngularDeviation = Math.cos(acceptableAngularDeviation);
	
	private RvCartesianSystem pivotCartesian = new RvCartesianSystem();
	private float size;  // size of the X, Y and Z Axis
	
	/* Which of the X, Y and Z axes are enabled */
	protected boolean enableAxisX=true;
	protected boolean enableAxisY=true;
	protected boolean enableAxisZ=true;
	public void enableAllAxis() { this.enableAxisX=true;	this.enableAxisY=true;	this.enableAxisZ=true;	}
	public void setEnabledAxisX(boolean val) {this.enableAxisX=val;}
	public void setEnabledAxisY(boolean val) {this.enableAxisY=val;}
	public void setEnabledAxisZ(boolean val) {this.enableAxisZ=val;}
	
	public RvCartesianSystem getPivotCartesian() { return pivotCartesian; }
	public float getSize() { return size; }
	
	public RvManipulator() {}
	
	public RvManipulator(RvCartesianSystem cartesian, float axisLength)
	{
		set(cartesian, axisLength);
	}
	
	/**
	 * The owned pivotCartesian instance is updated in place rather than replaced, so references
	 * taken from getPivotCartesian() keep seeing the latest pivot.
	 */
	public void set(RvCartesianSystem system, float axisLength)
	{
		pivotCartesian.set(system);
		size=axisLength;
	}
	
	/**
	 * Choosing the position of the pivot point precedes a manipulation
	 * Then, this pivot point is "fixed" on this place and it will stay here till the end of the manipulation.
	 */
	public RvCartesianSystem hookToItemAndCoordinateSystem(
		RvDEElement element, Points.Point3f pivotInDataSystem, RvCanvas3D canvas, RvEditMode.ActionType actionType
	)
	{
		// security
		if(element==null) return null;
		
		// if the item has no selection, no manipulator
		if(!element.isSelected()) return null;
		
		// can the item allow the current action type on the current 3D canvas
		if(!element.allowsActionType(actionType,canvas)) return null;
				
		RvManipulatorManager manipulatorManager=RvManipulatorManager.getInstance();
		if(manipulatorManager==null) { Rvlog.logger.debug(" There is no manipulator manager"); return null; }  // Eh eh, there should be one !!
		
		float manipSize=element.getManipulatorSize();
		
		RvCartesianSystem editionCartesianSystem=null;
		boolean bDoSomething=false;
		
		switch(actionType)
		{
		// DEFAULT leaves bDoSomething false, so null is returned and this manipulator's pivot and
		// size stay as they were.
		case DEFAULT: break;
		case TRANSLATE:
		{
			if(!element.restrainManipulatorToLocalItemSystem(canvas))  // the manipulator system will be the RefProject one
			{
				// Equivalent of cartesian_from_current_system_to_data
				editionCartesianSystem = RvSelectionManager.getCartesianFromCurrentSystemToData(element.getRelatedProject());
			}
			else  // It is strictly equivalent to a local cartesian_from_current_system_to_data
			{
				RvCartesianSystem currCartesian=element.getCartesianSystemForEdition();
				// The default system is the fallback when the element offers no edition system, so
				// both action types still get a manipulator.
				editionCartesianSystem = new RvCartesianSystem(currCartesian!=null?currCartesian:RvCartesianSystem.defaultCartesian);
			}
			
			// Only the origin is replaced by the pivot; the axes stay those of the chosen system.
			editionCartesianSystem.setOrigin(pivotInDataSystem);
			bDoSomething=true;
			break;
		}
		case ROTATE:
		{
			RvCartesianSystem currCartesian=element.getCartesianSystemForEdition();
			editionCartesianSystem=new RvCartesianSystem(currCartesian!=null?currCartesian:RvCartesianSystem.defaultCartesian);
			editionCartesianSystem.setOrigin(pivotInDataSystem);  // pivot is in data system.
			bDoSomething=true;
			break;
		}
		}
		
		// security
		if(!bDoSomething) return null;
		
		set(editionCartesianSystem,manipSize);
		return editionCartesianSystem;
	}
	
	public BranchGroup getManipulatorBranchGroup(
		RvDEElement element, RvCanvas3D canvas, RvEditMode.ActionType actionType, Object selectedPartKey
	)
	{
		if(element==null) return null;
		if(!element.allowsActionType(actionType,canvas)) return null;
		
		/* The pivot is in data system.*/
		Points.Point3f pivotInDataSystem=element.getBestPickPivot(false);
		if(pivotInDataSystem==null) return null;
		
		/* The manipulator will be placed in the RefProject system */
		RvCartesianSystem editionCartesianSystem = hookToItemAndCoordinateSystem(element, pivotInDataSystem, canvas, actionType);
		// Besides returning the system, hookToItemAndCoordinateSystem calls set(), so getSize()
		// below reads the element's manipulator size. Calling getSize() before this line would
		// give the previous size.
		if(editionCartesianSystem==null) return null;
		// Axis indices 0, 1 and 2 are X, Y and Z.
		boolean bAllowAxisX=element.allowsActionTypeManipulatorAxis(actionType,0);
		boolean bAllowAxisY=element.allowsActionTypeManipulatorAxis(actionType,1);
		boolean bAllowAxisZ=element.allowsActionTypeManipulatorAxis(actionType,2);
		
		BranchGroup handle=null;
		switch(actionType)
		{
		case DEFAULT: break;
		case TRANSLATE:
		{
			// cos(10°) ≈ 0.985. An axis within 10 degrees of the viewing direction is seen almost
			// end-on and spans only a few pixels, so its handle is hidden. These tests can only
			// disable axes, never re-enable one the element forbids.
			double angularThresholdCos = Math.cos(RvUtilGeom.deg2rad(10.0));
			Vectors.Vector3d towards = canvas.getTowards();
			if(RvUtilGeom.areSimilar(towards, editionCartesianSystem.axisX_double(), angularThresholdCos, true)) bAllowAxisX=false;
			if(RvUtilGeom.areSimilar(towards, editionCartesianSystem.axisY_double(), angularThresholdCos, true)) bAllowAxisY=false;
			if(RvUtilGeom.areSimilar(towards, editionCartesianSystem.axisZ_double(), angularThresholdCos, true)) bAllowAxisZ=false;
			
			// system is a reference project system
			handle = RvManipulatorTranslate.getShape(
				editionCartesianSystem, getSize(),
				RvManipulatorManager.colAxisX, RvManipulatorManager.colAxisY, RvManipulatorManager.colAxisZ,
				bAllowAxisX, bAllowAxisY, bAllowAxisZ,
				selectedPartKey, canvas
			);
			// The element is stored on the scene graph node so that holding the handle is enough
			// to get back to the element.
			handle.setUserData(element);
			break;
		}
		case ROTATE:
		{
			// System is a reference project system
			handle = RvManipulatorRotate.getShape(
				editionCartesianSystem, getSize(),
				RvManipulatorManager.colAxisX, RvManipulatorManager.colAxisY, RvManipulatorManager.colAxisZ,
				bAllowAxisX, bAllowAxisY, bAllowAxisZ,
				selectedPartKey, canvas
			);
			handle.setUserData(element);
			break;
		}
		}
		
		return handle;
	}
	
	
	/**
	 * The responsibility of this call is to collect the 3 mouse data, get the input transformation
	 * and apply it to the current item. The transformation is made in local item system.
	 * There is a default action when the item is a group
	 * @param element: the item
	 * @param stageKey: what the user does at this time
	 * @param srcCanvas: the true interaction canvas
	 * @param mousePosX: the cursor X coordinate in the true interaction canvas
	 * @param mousePosY: the cursor Y coordinate in the true interaction canvas
	 * @param mousePosPivotX : X position of the manipulator pivot in the 3D environment
	 * @param mousePosPivotY : Y position of the manipulator pivot in the 3D environment
	 */
	public static void applyManipulatorAction(
		RvDEElement element,
		String stageKey,
		RvCanvas3D srcCanvas,
		int mousePosX, int mousePosY, int mousePosPivotX, int mousePosPivotY
	)
	{
		// security
		if(element==null) return;
		
		RvAppState appState=RvAppState.getCurrent();
		if(appState==null) return;
		
		RvManipulatorManager manipulatorManager=RvManipulatorManager.getInstance();
		if(manipulatorManager==null) return;
		
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		// actionType comes from the edit context, not from stageKey; stageKey only decides whether
		// anything happens.
		RvEditMode.ActionType actionType=editContextManager.actionType;
		
		Points.Point2d mousePivot, mouse;
		mousePivot = new Points.Point2d(mousePosPivotX,mousePosPivotY);
		mouse = new Points.Point2d(mousePosX,mousePosY);
		
		boolean bAllowAxisX=element.allowsActionTypeManipulatorAxis(actionType,0);
		boolean bAllowAxisY=element.allowsActionTypeManipulatorAxis(actionType,1);
		boolean bAllowAxisZ=element.allowsActionTypeManipulatorAxis(actionType,2);
		// A switch on a String throws NullPointerException when stageKey is null. Any key other
		// than the three below does nothing.
		switch(stageKey)
		{
		case "TRANSLATE":
		case "ROTATE":
		case "SCALE":
		{
			RvManipulator manipulator = appState!=null?appState.getCurrentManipulator():null;
			if(manipulator!=null)
			{
				// Only the first call of a manipulation returns true, until the manager is
				// cleared. The params and pivot captured here are reused by every later step.
				boolean bInit = manipulatorManager.loadIfNotDoneYet(
					actionType, 
					manipulator, 
					element.getManipulatorInput(actionType,editContextManager.mouseEvent), 
					element.getRelatedProject()
				);
				if(bInit)
				{
					// Groups get a single BEGIN event per manipulation, sent on the first step
					// only.
					if(element instanceof RvDEItemGroup)
					{
						RvDEItemGroup itemGroup = (RvDEItemGroup)element;
						RvGroupStructureEvent e =
							new RvGroupStructureEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, false)
							.setStage(RvGroupStructureEvent.EventStage.BEGIN);
						itemGroup.fireEvent(e);
					}
				}
				
				// The base implementation returns null, which leaves the element unchanged;
				// subclasses provide the real transformation.
				RvManipulatorTransformInfo transformInfo = manipulator.getTransformation(
					manipulatorManager, srcCanvas, mouse, mousePivot, 
					bAllowAxisX, bAllowAxisY, bAllowAxisZ
				);
				if(transformInfo!=null && transformInfo.mtx!=null)
				{
					RvManipulatorManager.RvManipulatorParams params = manipulatorManager.getManipulatorParams();
					// These params are those stored on the first step of the manipulation, not
					// ones built from this call's mouse event.
					element.multiplyMatrix(params,transformInfo.mtx);
				}
			}
			break;
		}
		default: return;
		}
	}
	
	public RvManipulatorTransformInfo getTransformation(
		RvManipulatorManager manipMgr, RvCanvas3D canvas, 
		Points.Point2d mousePosition, Points.Point2d mousePositionPivot, 
		boolean bEnableAxisX, boolean bEnableAxisY, boolean bEnableAxisZ
	)
	{
		// Returning null makes applyManipulatorAction skip multiplyMatrix.
		return null;
	}
	
	/**
	 * Every concrete manipulator must implement this overload.
	 */
	public abstract void getTransformation(
		RvDEElement data,
		Vectors.Vector3d delta, double axis,
		RvManipulatorManager config
	);
}
