package util.cursor;

import app.appstate.RvAppState;
import app.appstate.RvAppState.OperationType;

import io.project.IRvProject;

import java.awt.Color;
import java.util.ArrayList;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Sphere;

import tuples.Col3f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.geom.RvUtilGeom;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/**
 * Cursor for 3D canvas.
 */
public class RvCursor3D {

	// Couleurs
	private Col3f m_clrCursor = new Col3f(1f, 243f / 255f, 155f / 255f);
	/**
	 * The colour defaults are replaced in Init by config.get, which is given no fallback value.
	 */
	private Col3f m_clrRay = new Col3f(0f, 1f, 0f);
	// METTRE si COULEUR
	public void setRayColor(Color clr) {
		if (clr != null)
			m_clrRay.set(clr.getRed(), clr.getGreen(), clr.getBlue());
	}

	// Aspect
	private double m_fCurShininess = 64; // 128/2. From 0 to 128
	/**
	 * Transparency runs from 0 (opaque) to 1, and shininess from 0 to 128.
	 */
	private double m_fCurTransparency = 0.6f; // From 0 to 1
	private double m_fCurRadius = 0.02f; // 0-1
	private double m_fLineSizeRay = 2.0;

	// Info regarding this cursor
	private Point3d m_distancePivot = new Point3d(0, 0, 0); // ancient distance
	private Point3d m_distancePivot2 = new Point3d(0, 0, 0); // for zooming threw distance
	/**
	 * Always held in the common referential. The object is mutated in place, so a reference from
	 * target() sees later moves.
	 */
	private Point3d m_target = new Point3d(0, 0, -1); // position of the cursor
														// in common referential

	// Application
	private RvAppState m_appState;
	// PivotPanel
	private RvPanel m_pivotPanel = null;

	// Concerned canvas
	protected ArrayList<RvCanvas3D> m_concernedCanvas = new ArrayList<RvCanvas3D>();

	public Point3d target() {
		return m_target;
	}

	public double distanceToViewer() {
		return RvUtilGeom.distance(m_target, m_pivotPanel.canvas().getCameraCoordinates(null));
	}

	public RvPanel pivotPanel() {
		return m_pivotPanel;
	}

	public void setDistancePivot(Point3d pt) {
		m_distancePivot.set(pt);
	}

	// constructeur
	public RvCursor3D(RvAppState appState) {
		this.m_appState = appState;
		Init(m_appState.configurationManager());
	}

	/**
	 * Initializes the cursor's properties by retrieving values from the provided configuration manager.
	 * 
	 * @param config the configuration manager used to fetch cursor-specific settings
	 */
	private void Init(RvConfigurationManager config) {
		m_clrCursor = config.get("CURSOR3D COLOR CURSOR", Col3f.class);
		m_clrRay = config.get("CURSOR3D COLOR RAY", Col3f.class);
		m_fCurShininess = config.getDouble("CURSOR3D SHININESS CURSOR", m_fCurShininess);
		m_fCurTransparency = config.getDouble("CURSOR3D TRANSPARENCY CURSOR", m_fCurTransparency);
		m_fCurRadius = config.getDouble("CURSOR3D RADIUS CURSOR", m_fCurRadius);
		m_fLineSizeRay = config.getDouble("CURSOR3D LINE SIZE RAY", m_fLineSizeRay);
	}

	public void setPivotPanel(RvPanel panel) {

		// Null panels and panels without a canvas are rejected, so a stored pivot panel always had
		// a canvas when it was set.
		if (m_pivotPanel == panel)
			return;
		if (panel == null)// Not allowed to put this
			return;
		if (panel.canvas() == null) // Not allowed to put this neither
			return;

		m_pivotPanel = panel;

	} // END OF METHOD setPivotPanel

	public void setTarget(Point3d pt, IRvProject ptRefProject) {
		if (pt == null)
			return;
		setTarget(pt.x, pt.y, pt.z, ptRefProject);
	}

	// setTarget LORS D'UN CLIC SUR LA VUE 3D et le calcul a deja ete fait du
	// target
	public void setTarget(double x, double y, double z, IRvProject refProject) {
		// Converts from the given project's data referential into the common one before storing.
		final Point3d target = IRvProject.data2Common(x, y, z, refProject);
		// remet a jour le target
		m_target.set(target);
		// Every change to the target is announced through PROPAGATE_CURSOR3D_CHANGE.
		m_appState.processChangeInApplication(OperationType.PROPAGATE_CURSOR3D_CHANGE, null);
	}

	// Changement de direction
	public void changeDirection(Vector3d clickedDirection, IRvProject project) {
		if (m_pivotPanel == null) {
			return;
		}
		if (m_pivotPanel.canvas() == null) { // TEST SI LE PANEL EST DEJA
											// AFFICHE
			return;
		}
		Vector3d dir = null;
		try {
			// Works on a copy, so normalizing does not alter the caller's vector.
			dir = new Vector3d(clickedDirection);
			dir = IRvProject.data2Common(dir, project);
			dir.normalize();
			final Point3d currEye = m_pivotPanel.canvas().getCameraCoordinates(null);
			// Casts a ray from the eye along the clicked direction onto the horizontal plane at
			// the target's current height. The cursor slides at constant y. When the ray is
			// parallel to that plane, inter is null and nothing changes or fires.
			final Point3d inter = RvUtilGeom.intersectionDroitePlan(new Point3d(0, this.m_target.y, 0), new Vector3d(0, 1, 0), currEye, dir);
			if (inter != null) {
				m_target.set(inter);
				m_appState.processChangeInApplication(OperationType.PROPAGATE_CURSOR3D_CHANGE, null);
			}
		} catch (Exception e) { // POSSIBILITE D'APPELER LE CALCUL PAR
								// INTERSECTION MEME SI CELA N'A PAS
								// BESOIN ???
			Rvlog.logger.debug(Rvlog.toString(e));
			Rvlog.logger.debug("! -> Exception in RvCursor3D.Changedirection <- !");
			Rvlog.logger.debug("- Value of clickedDirection :" + clickedDirection);
			if (dir == null)
				Rvlog.logger.debug("- dir IS NULL");
			else
				Rvlog.logger.debug("- Value of dir :" + dir);
			if (m_target == null)
				Rvlog.logger.debug("- target IS NULL");
			else
				Rvlog.logger.debug("- Value of target :" + m_target);
			if (m_distancePivot == null)
				Rvlog.logger.debug("- distancePivot IS NULL");
			else
				Rvlog.logger.debug("- Value of distancePivot :" + m_distancePivot);
			if (m_distancePivot2 == null)
				Rvlog.logger.debug("- distancePivot2 IS NULL");
			else
				Rvlog.logger.debug("- Value of distancePivot2 :" + m_distancePivot2);
			if (m_pivotPanel.canvas() == null)
				Rvlog.logger.debug("- pivot panel canvas is NULL");
			else if (m_pivotPanel.canvas().getCameraCoordinates(null) == null)
				Rvlog.logger.debug("- currEye IS NULL");
			else
				Rvlog.logger.debug("- Value of currEye :" + m_pivotPanel.canvas().getCameraCoordinates(null));
			if (e.getMessage() != null)
				Rvlog.logger.error(e.getMessage());
		}
	}

	/**
	 * Moves the target along the eye-to-target line by deltaD. Example: eye (0,0,0), target
	 * (0,0,-5), deltaD 2 gives (0,0,-7). With deltaD -7 the distance becomes -2, which puts the
	 * target at (0,0,2), behind the eye.
	 */
	public void moveAlongEpipolar(double deltaD) {
		if (m_pivotPanel == null) {
			return;
		}

		// Relies on the canvas check done in setPivotPanel.
		final Point3d currEye = m_pivotPanel.canvas().getCameraCoordinates(null);
		double distance = RvUtilGeom.distance(m_target, currEye);
		distance += deltaD;

		final Vector3d dir = new Vector3d(m_target.x - currEye.x, m_target.y - currEye.y, m_target.z - currEye.z);
		dir.normalize();

		m_target.set(currEye.x + distance * dir.x, currEye.y + distance * dir.y, currEye.z + distance * dir.z);
		m_appState.processChangeInApplication(OperationType.PROPAGATE_CURSOR3D_CHANGE, null);
	}

	/**
	 * Sets an absolute distance along the same line. Example: eye (0,0,0), target (0,0,-5),
	 * distance 3 gives (0,0,-3).
	 */
	public void setDistanceToViewer(double distance) {
		if (m_pivotPanel == null) {
			return;
		}

		final Point3d currEye = m_pivotPanel.canvas().getCameraCoordinates(null);
		final Vector3d dir = new Vector3d(m_target.x - currEye.x, m_target.y - currEye.y, m_target.z - currEye.z);
		dir.normalize();

		m_target.set(currEye.x + distance * dir.x, currEye.y + distance * dir.y, currEye.z + distance * dir.z);
		m_appState.processChangeInApplication(OperationType.PROPAGATE_CURSOR3D_CHANGE, null);
	}

	public void updateMe(Point3d target, IRvProject targetRefProject, Vector3d clickedDirection, IRvProject clickedDirectionRefProject, boolean bFoundPoint, // flag which
																																								// says if a
																																								// Dposition
																																								// was found
			boolean bAllowStructurePicking) {
		// A picked point is used only when picking is allowed; otherwise the cursor is re-aimed by
		// direction alone.
		if (bFoundPoint && bAllowStructurePicking) {
			setTarget(target, targetRefProject);
		} else {
			changeDirection(clickedDirection, clickedDirectionRefProject);
		}
	}

	// METTRE BG
	public BranchGroup getBG(java.awt.Color colorRay, Point3d source, Point3d target) {
		return getBG(new Col3f(colorRay), source, target);
	}

	@SuppressWarnings("deprecation")
	public BranchGroup getBG(Col3f colorRay, Point3d source, Point3d target) {
		BranchGroup bg = new BranchGroup();
		// Keeps the cursor and ray out of picking, so they do not block picks on the scene behind
		// them.
		bg.setPickable(false);

		// -----------------------------
		// 1. Le point en lui meme
		// -----------------------------

		// 1-1 . Positionnement sur le point
		// ---------------------------------
		Transform3D translation = new Transform3D();
		translation.setTranslation(new Vector3d(target));

		TransformGroup translationGroup = new TransformGroup(translation);
		// Lets the translation be rewritten after the group is live.
		translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		// 1-2 . Apparence de l'objet
		// ---------------------------------
		Appearance app = new Appearance();
		// 1-2-1 . Couleur et brillance
		// ---------------------------
		Material theMaterial = new Material();

		theMaterial.setAmbientColor(m_clrCursor); // couleur ambiante
		theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f); // couleur emise
		theMaterial.setDiffuseColor(m_clrCursor); // couleur reflechie en
													// diffus
		theMaterial.setSpecularColor(m_clrCursor); // couleur reflechie en
													// "fente"
		theMaterial.setShininess((float) m_fCurShininess); // brillance de la
															// (from 0 to 128
															// toolbox
		app.setMaterial(theMaterial);
		// 1-2-2 . Transparence : activation du BlendFactor
		// ------------------------------------------------
		TransparencyAttributes transat = new TransparencyAttributes();
		// BLENDED mode is required for the transparency value to take effect.
		transat.setTransparencyMode(TransparencyAttributes.BLENDED);
		transat.setTransparency((float) m_fCurTransparency); // transparence
																// (0-1)
		app.setTransparencyAttributes(transat);
		// 1-3 . Sphere
		// --------------
		Sphere sphere = new Sphere(
				(float) m_fCurRadius, // rayon
				Sphere.GENERATE_NORMALS, // contient des normales
				20, // nb de divisions haut-bas
				app); // apparence
		// 1-4 . Attachement de l'objet sur la scene
		// -----------------------------------------
		translationGroup.addChild(sphere);
		bg.addChild(translationGroup);

		// -----------------------------
		// 2. Le rayon (du point a source)
		// -----------------------------

		// 2-1 . Vertices(sources + target)
		// ---
		ArrayList<Point3d> vertices = new ArrayList<Point3d>();
		// The ray is a single segment from the target to source.
		vertices.add(target);
		vertices.add(source);

		// Apparence
		// ---------
		Appearance lapp = new Appearance();
		final LineAttributes la = new LineAttributes((float) m_fLineSizeRay, LineAttributes.PATTERN_SOLID, true);
		lapp.setLineAttributes(la);
		// The ray shares the sphere's TransparencyAttributes object, so both render with the same
		// transparency.
		lapp.setTransparencyAttributes(transat);

		Shape3D shp = RvUtilModel3D.getPolylineShape(vertices, false, // pas de
																		// couleur
																		// dans
																		// les
																		// vertices
				colorRay, // ray color
				(float) m_fCurRadius, lapp, false); // pas de normales

		bg.addChild(shp); // rajout du shape

		return bg;

	}

}
