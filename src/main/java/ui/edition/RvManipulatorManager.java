package ui.edition;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Graphics2D;

import rv3D.Nullable;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.orga.RvConfigurationManager;
import util.units.DimensionUniverse;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper;

/**
 * Shared instance holding the state of the current manipulation
 */
public class RvManipulatorManager
{
	/* Manipulators represent X, Y and Z Axis in the following colors */
	static final public Col3f colAxisX = RvDisplay3DManager.COLOR_RED;
	/**
	 * The manipulator draws Y in blue and Z in green, while the real-axis colors below use green
	 * for Y and blue for Z.
	 */
	static final public Col3f colAxisY = RvDisplay3DManager.COLOR_BLUE;
	static final public Col3f colAxisZ = RvDisplay3DManager.COLOR_GREEN;
	
	/* Real-axes colors are the one of the real 3D axes, not the 3D camera axes */
	static final public Col3f colAxisX_real = RvDisplay3DManager.COLOR_RED; //Red
	static final public Col3f colAxisY_real = RvDisplay3DManager.COLOR_GREEN;
	static final public Col3f colAxisZ_real = RvDisplay3DManager.COLOR_BLUE;
	
	/* Colors in standard Java2D (not OpenGL 3D) */
	static final public Color colAxisX_2D = RvDisplay3DManager.COLOR_RED_2D;
	static final public Color colAxisY_2D = RvDisplay3DManager.COLOR_BLUE_2D;
	static final public Color colAxisZ_2D = RvDisplay3DManager.COLOR_GREEN_2D;
	
	/* Colors for local axes of the selected item in the appropriate color of the edition manipulator axis */
	static final public Col3f colAxisU = RvDisplay3DManager.COLOR_RED;
	static final public Col3f colAxisV = RvDisplay3DManager.COLOR_GREEN;
	static final public Col3f colAxisW = RvDisplay3DManager.COLOR_BLUE;
	
	/* Colors in standard Java2D (not OpenGL 3D) */
	static final public Color colAxisU_2D = RvDisplay3DManager.COLOR_RED_2D;
	static final public Color colAxisV_2D = RvDisplay3DManager.COLOR_GREEN_2D;
	static final public Color colAxisW_2D = RvDisplay3DManager.COLOR_BLUE_2D;
	
	/* Rotation and translation manipulators */
	public static RvManipulator manipulatorTranslate = new RvManipulatorTranslate(new RvCartesianSystem(),0);
	/**
	 * Both shared manipulators start with axis length 0; hookToItemAndCoordinateSystem sets their
	 * pivot and size before use.
	 */
	public static RvManipulator manipulatorRotate = new RvManipulatorRotate(new RvCartesianSystem(),0);
	
	/* Pivot cartesian system expressed in the reference project data system */
	private RvCartesianSystem pivotCartesianInRefProjectDataSystem=null;
	public RvCartesianSystem getPivotCartesianInRefProjectDataSystem() {return pivotCartesianInRefProjectDataSystem;}
	/* Methode pour avoir une copie */
	public void setPivotCartesianInRefProjectDataSystem(RvCartesianSystem cart)  {this.pivotCartesianInRefProjectDataSystem=new RvCartesianSystem(cart);}
	
	public IRvProject refProject=null;

	/* Pivot axis length is useful for the OpenGL representation of the 3 axes */
	public float pivotAxisLength;
	
	public Object manipulatorSelectedPartKey = null;
	
	public static class RvManipulatorParams
	{
		/* Useful to share some information between producteur and consumer */
		@Deprecated protected RvConfigurationManager props;   // Si possible ne plus passer par ce canal, c'est pas sympa
		
		protected RvEditMode.ActionType actionType;
		
		protected RvPanelActionHelper.RvPanelMouseEvent me;
		
		public RvEditMode.ActionType getActionType() { return actionType; }
		public RvManipulatorParams setActionType(RvEditMode.ActionType actionType) { this.actionType=actionType; return this; }
		
		public RvPanelActionHelper.RvPanelMouseEvent getMe() { return me; }
		public RvManipulatorParams setMe(RvPanelActionHelper.RvPanelMouseEvent me) { this.me=me; return this; }
		
		/**
		 * Deprecated. Allows conviviality between producter and consumer
		 * New way : get the manipulator params and ask it what you want
		 */
		@Deprecated public RvConfigurationManager getProps() { return props; }
		@Deprecated public RvManipulatorParams setProps(RvConfigurationManager props) {  this.props=props; return this; }
		/**
		 * props must have been set through setProps, otherwise these calls throw
		 * NullPointerException.
		 */
		@Deprecated public Object getConfigurationItem(String sKey) { return props.getConfigurationItem(sKey); }
		@Deprecated public int getInt(String key, int defaultValue) { return props.getInt(key, defaultValue); }
	}
	/* Params is useful to share some information between producteur and consumer */
	@Nullable private RvManipulatorParams manipParams=null;
	private void setManipulatorParams(RvManipulatorParams manipParams) { this.manipParams=manipParams; }
	public RvManipulatorParams getManipulatorParams() { return this.manipParams; }
	
	/* Last transformation from OLD to NEW (this one) Global system is commun or data system */
	public boolean isLoaded=false;
	public RvEditMode.ActionType actionType=RvEditMode.ActionType.DEFAULT;
	public Matrices.Mat4d mtx=null; // Matrice donnee par le manipulateur dans le systeme global
	// Points in data system
	public Points.Point3d pivotVertex=null;
	public Points.Point3d currentVertex=null; //pivotVertex modified with mtx;
	
	/**
	 * drawOverlay checks rotationAxis first, so when both are set only the rotation is drawn.
	 */
	public Vectors.Vector3d translation = null;  // Either the translation or the rotation is set
	public Vectors.Vector3d rotationAxis = null;
	public double angle = 0;
	
	/*
	 * Singleton
	 */
	private static final RvManipulatorManager instance = new RvManipulatorManager();
	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	public static RvManipulatorManager getInstance() { return instance; }
	
	public void clear()
	{
		this.pivotCartesianInRefProjectDataSystem=null;
		this.refProject=null;
		this.pivotAxisLength=0;
		this.manipulatorSelectedPartKey = null;
		setManipulatorParams(null);
		this.isLoaded=false;
		this.actionType=RvEditMode.ActionType.DEFAULT;
		this.mtx=null;
		this.pivotVertex=null; this.currentVertex=null;
		this.translation=null;this.rotationAxis=null; this.angle=0;
	}
	
	public boolean loadIfNotDoneYet(
		RvEditMode.ActionType actionType,
		RvManipulator manipulator,
		RvManipulatorParams params,
		IRvProject refProject
	)
	{
		// The first caller wins. Later calls leave the pivot, params and action type untouched
		// until clear() resets isLoaded.
		if(this.isLoaded) return false;  // already loaded, you are not the first in
		
		this.actionType=actionType;
		setManipulatorParams(params);
		// The flag is raised before the null check. A null manipulator therefore still blocks
		// later loads, and the pivot stays null until clear().
		this.isLoaded=true; // No more questions I want to load now !
		
		// security
		if(manipulator==null) return false;
	
		// The pivot and axis length are taken once, at the start of the manipulation, and stay
		// fixed until clear().
		this.setPivotCartesianInRefProjectDataSystem(manipulator.getPivotCartesian());
		this.pivotAxisLength=manipulator.getSize();
		this.refProject=refProject;
		
		// Results from a previous manipulation are dropped, so drawOverlay draws nothing until a
		// new mtx is set.
		this.mtx=null;
		this.pivotVertex=null; this.currentVertex=null;
		this.translation=null;this.rotationAxis=null; this.angle=0;
		
		return true;
	}
	
	public void drawOverlay(RvCanvas3D canvas3D, Graphics2D draw2D)
	{
		// If there was no input points, this is no sense to draw something. Just wait a little
		if(this.mtx==null) return;
		if(this.pivotCartesianInRefProjectDataSystem==null) return;

		// The part key must be a String or null; any other type throws ClassCastException.
		String selectedPartKeyStr = manipulatorSelectedPartKey!=null?((String)manipulatorSelectedPartKey):"";
		Color col=Color.WHITE;
		// Each axis key shares its color with the cylinder key whose plane name lacks that axis,
		// for example AXIS_X with CYL_YZ. Unknown keys stay white.
		switch(selectedPartKeyStr)
		{
		case "AXIS_X": case "CYL_YZ": col=colAxisX_2D; break;
		case "AXIS_Y": case "CYL_XZ": col=colAxisY_2D; break;
		case "AXIS_Z": case "CYL_XY": col=colAxisZ_2D; break;
		}
		
		Points.Point3f originInDataSys=this.pivotCartesianInRefProjectDataSystem.origin();
		
		// security
		if(pivotVertex==null) return;
		
		//Get input data in DataSystem
		Points.Point3d P0=new Points.Point3d(originInDataSys);
		// P1 is the pivot vertex and P2 is the same point moved by mtx. The arc or segment goes
		// from P1 to P2, and the arc is centred on the pivot origin P0.
		Points.Point3d P1=new Points.Point3d(pivotVertex);
		Points.Point3d P2=new Points.Point3d(P1);
		this.mtx.transform(P2);
		
		//Turn input points data system into common system for painting
		Points.Point3d P0commun=IRvProject.data2Common(P0,this.refProject);
		Points.Point3d P1commun=IRvProject.data2Common(P1,this.refProject);
		Points.Point3d P2commun=IRvProject.data2Common(P2,this.refProject);
		// The label sits at the midpoint of P1 and P2, computed in the data system and then
		// converted for painting.
		Points.Point3d center=new Points.Point3d(RvUtilGeom.centre(P1, P2));
		Points.Point3d centerCommun=IRvProject.data2Common(center,this.refProject);

		//Drawing
		if(this.rotationAxis!=null)
		{
			// The arc uses the unsigned angle; the sign only appears in the text below.
			RvUtilJava2D.drawArcCircle(P0commun, P1commun, P2commun, (float)Math.abs(angle), col, canvas3D, draw2D);
			int nbDecimals=2;
			String info = RvUtil.getStringAngle(angle,nbDecimals);
			RvUtilJava2D.drawTextInfo(
				centerCommun, info, true, true, 
				RvDisplay3DManager.COLOR_DARK_GRAY_2D, RvDisplay3DManager.COLOR_LIGHT_GRAY_2D,
				0, 0, 5, null, canvas3D, draw2D, true  // ombre avec lumineux
			);
		}
		else if(this.translation!=null)
		{
			//Transform in local data system
			double localDx = this.pivotCartesianInRefProjectDataSystem.getLocalX_Vector(translation.x, translation.y, translation.z);
			double localDy = this.pivotCartesianInRefProjectDataSystem.getLocalY_Vector(translation.x, translation.y, translation.z);
			double localDz = this.pivotCartesianInRefProjectDataSystem.getLocalZ_Vector(translation.x, translation.y, translation.z);
			
			// The deltas shown are along the pivot's local axes, as computed above, not along the
			// data-system axes.
			String info = RvUtil.getStringDeltas(localDx, localDy, localDz, "; ", DimensionUniverse.LENGTH.getGenericMeasurable());
			RvUtilJava2D.drawSegment(
				P1commun.x, P1commun.y, P1commun.z,
				P2commun.x, P2commun.y, P2commun.z,
				false, true, 0.0, true,  // pas de fleche mais du volume
				true, // paint FULL line
				RvDisplay3DManager.COLOR_WHITE_2D, RvDisplay3DManager.COLOR_WHITE_2D,  // no black, only full color
				null, null, null, null, canvas3D, draw2D
			);
			RvUtilJava2D.drawTextInfo(
				centerCommun, info, true, true,
				RvDisplay3DManager.COLOR_DARK_GRAY_2D, RvDisplay3DManager.COLOR_LIGHT_GRAY_2D,
				0, 0, 5, null, canvas3D, draw2D, true  // ombre avec lumineux
			);
		}
	}
	
	public static void drawArcCercleOverlay(
		Points.Point3d P0, Points.Point3d P1, Points.Point3d P2,  // in data system
		double size, Color col, IRvProject projet, RvCanvas3D canvas3D, Graphics2D draw2D
	)
	{
		// security
		if(P0==null || P1==null || P2==null) return;
		
		// normalized axis 1
		Vectors.Vector3d axis1Norm = RvUtilGeom.vecteurUnitaire(P0, P1);
		// If either unit vector cannot be formed, nothing is drawn.
		if(axis1Norm==null) return;
		
		// normalized axis 2
		Vectors.Vector3d axis2Norm = RvUtilGeom.vecteurUnitaire(P0, P2);
		if(axis2Norm==null) return;
		
		// rotation angle
		double rotationAngle = RvMatrixTransformation.getRotationAngle(axis1Norm, axis2Norm);
		
		// P1 and 2 with a correct size
		Points.Point3d P1corr = RvUtilGeom.additionne(P0, axis1Norm, size);
		Points.Point3d P2corr = RvUtilGeom.additionne(P0, axis2Norm, size);
		
		Points.Point3d P0commun = IRvProject.data2Common(P0.x, P0.y, P0.z, projet);
		Points.Point3d P1commun = IRvProject.data2Common(P1corr.x, P1corr.y, P1corr.z, projet);
		Points.Point3d P2commun = IRvProject.data2Common(P2corr.x, P2corr.y, P2corr.z, projet);
		// As in drawOverlay, the arc uses the absolute angle and the label keeps the sign.
		RvUtilJava2D.drawArcCircle(P0commun, P1commun, P2commun, (float)Math.abs(rotationAngle), col, canvas3D, draw2D);
		
		// String info
		int nbDecimals=2;
		String info = RvUtil.getStringAngle(rotationAngle,nbDecimals);
		
		// Info position
		Points.Point3d center=RvUtilGeom.centre(P1corr, P2corr);
		Points.Point3d centerCommun = IRvProject.data2Common(center.x, center.y, center.z, projet);
		
		// Display angle info
		RvUtilJava2D.drawTextInfo(
			centerCommun, info, true, true,		
			RvDisplay3DManager.COLOR_DARK_GRAY_2D, RvDisplay3DManager.COLOR_LIGHT_GRAY_2D,
			0, 0, 5, null, canvas3D, draw2D,
			true  // ombre avec lumineux
		);
	}
	
	/**
	 * Returns null when no params were stored, for instance after clear() or before the first
	 * load.
	 */
	@Nullable public RvConfigurationManager getProps()
	{
		// security
		if(getManipulatorParams()==null) return null;
		
		return getManipulatorParams().props;
	}
}
