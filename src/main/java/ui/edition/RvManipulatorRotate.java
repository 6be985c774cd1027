/*
 * Builds and drives a rotation manipulator: one flattened cylinder ring per enabled axis around a
 * pivot. getShape builds the Java3D scene, a group placed and scaled at the pivot that holds each
 * ring body and its circular contour, with the selected ring thickened and an infinite line along
 * its axis. The instance getTransformation casts the mouse ray against the three cylinders, keeps
 * the hit nearest the eye among enabled axes, and delegates to getManipulatorManager, which turns
 * the ray's hit on the rotation plane into a signed angle and a 4x4 rotation matrix; the results
 * are copied into the shared RvManipulatorManager. The part keys name the plane of each ring, so
 * "CYL_XY", "CYL_XZ" and "CYL_YZ" stand for rotation about Z, Y and X.
 */
package ui.edition;

import algo.primitives.RvAlgoCylinder;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import tuples.Col3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPickRayParam;

/**
 * the RvManipulatorRotate is a manipulator for rotations.<BR>
 * it displays, around the pivot, one cylinder per enabled rotation axis.
 * the current value is rotation around the given axis in the given direction (from -PI to PI).
 * It allows to find the concerned rotation depending on the 2d position of the mouse around the pivot element.
 * It also provides the transformation matrix of the rotation.
 */
public class RvManipulatorRotate extends RvManipulator
{
  /**
   * Scale applied along a ring's own axis: unselected rings are drawn at 0.05 of the unit height,
   * the selected one at 0.2; the selected ratio is also the pick thickness in getTransformation,
   * so picking always uses the thicker ring.
   */
  private final static double ratioThicknessUnselected = 0.05f;
  private final static double ratioThicknessSelected = 0.2f;

  public RvManipulatorRotate(RvCartesianSystem cartesian, float axisLength)
  {
    super(cartesian, axisLength);
  }

  /**
   * selectedPartKey null or "" shows every enabled ring; a matching key shows only that ring; any
   * other key shows no ring but keeps the helper sphere.
   */
  static public BranchGroup getShape(RvCartesianSystem pivotCart, double manipSize, Col3f colAxisX, Col3f colAxisY, Col3f colAxisZ,
                                     boolean bEnableAxisX, boolean bEnableAxisY, boolean bEnableAxisZ,
                                     Object selectedPartKey, RvCanvas3D canvas)
  {
    // the returned BranchGroup contains the transformed manipulator group,
    // plus the infinite line of the selected axis, if any

    BranchGroup bg = new BranchGroup();
    bg.setPickable(true);
    bg.setCapability(BranchGroup.ALLOW_DETACH);

    RvManipulatorManager manipulatorManager = RvManipulatorManager.getInstance();

    // The center comes from the manager's pivot frame when one is set, but the three axes always
    // come from pivotCart.
    Point3f center = (manipulatorManager.getPivotCartesianInRefProjectDataSystem() != null)
      ? manipulatorManager.getPivotCartesianInRefProjectDataSystem().origin()
      : pivotCart.origin();
    Vector3f axisX = pivotCart.axisX();
    Vector3f axisY = pivotCart.axisY();
    Vector3f axisZ = pivotCart.axisZ();

    // ManipulatorPart1:the rotation pivot at the center of the element-----------------------------------------------

    Mat4f mat = RvMatrixTransformation.getTransformationMatrix(center, axisX, axisY, axisZ);
    // setScale comes after set(mat) so the uniform manipSize replaces the scale while keeping
    // mat's rotation and translation; with manipSize 2 the radius-1 contours become radius 2.
    Transform3D t = new Transform3D();
    t.set(mat);
    t.setScale(new Vector3d(manipSize, manipSize, manipSize));
    TransformGroup translationGroup = new TransformGroup(t);
    translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    translationGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
    bg.addChild(translationGroup);

    // The key must be a String or null; any other type fails the cast.
    String selectedPartKeyStr = (selectedPartKey != null) ? ((String) selectedPartKey) : null;
    boolean displayThisAxis = false;

    // Turned off as soon as any ring is selected.
    boolean displaySphereHelper = true; // sphere that prevents raypicking from reaching the hull of the element

    // One geometry instance is shared by all three rings; each shape gets its own appearance.
    Object geom = RvGeometryManager.getGeometryInstance("CYLINDER_BODY_64"); // TODO changer geom ?

    if (bEnableAxisY)
    {
      RvAppState.ElementStatus elementStatus;
      double ratioThickness;
      if ("CYL_XZ".equals(selectedPartKeyStr))
      {
        elementStatus = RvAppState.ElementStatus.SELECTED;
        ratioThickness = ratioThicknessSelected;
        // Added to bg, not translationGroup, so the axis line is not scaled by manipSize.
        RvEditContextManager.addInfiniteLine(bg, center, axisY, RvDisplay3DManager.COLOR_WHITE_2D, "AXISY", canvas, true, true, "");
        displayThisAxis = true;
        displaySphereHelper = false;
      }
      else
      {
        elementStatus = RvAppState.ElementStatus.UNSELECTED;
        ratioThickness = ratioThicknessUnselected;
        // An unselected ring is shown only when nothing is selected, so a selection hides the
        // other rings.
        displayThisAxis = (selectedPartKeyStr == null) || (selectedPartKeyStr.equals(""));
      }
      if (displayThisAxis)
      {
        Appearance ap = RvCanvas3D.getAppearanceInstance(elementStatus, "SURFACE", "", null, RvDisplay3DManager.getColor(colAxisY), canvas, true);
        Shape3D shp = RvGeometryManager.createShape(geom, ap);
        Transform3D tf = new Transform3D();
        // Scaling only the local Y axis flattens the cylinder into a ring while its radius stays
        // 1.
        tf.setScale(new Vector3d(1., ratioThickness, 1.));
        TransformGroup tg = new TransformGroup(tf);
        tg.addChild(shp);
        translationGroup.addChild(tg);

        // create the contour
        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setVerticalAxis(RvUtilGeom.axisY(), false);
        // A 64-point circle of radius 1 around Y, matching the ring's rim.
        Point3f points[] = RvUtilModel3D.getCircle(cartesian, 1., 64);
        Shape3D shpContour = RvUtilModel3D.getPolylineShape(points, true, colAxisY, 0, ap, true);
        translationGroup.addChild(shpContour);
      }
    }

    if (bEnableAxisX)
    {
      RvAppState.ElementStatus elementStatus;
      double ratioThickness;
      if ("CYL_YZ".equals(selectedPartKeyStr))
      {
        elementStatus = RvAppState.ElementStatus.SELECTED;
        ratioThickness = ratioThicknessSelected;
        RvEditContextManager.addInfiniteLine(bg, center, axisX, RvDisplay3DManager.COLOR_WHITE_2D, "AXISX", canvas, true, true, "");
        displayThisAxis = true;
        displaySphereHelper = false;
      }
      else
      {
        elementStatus = RvAppState.ElementStatus.UNSELECTED;
        ratioThickness = ratioThicknessUnselected;
        displayThisAxis = (selectedPartKeyStr == null) || (selectedPartKeyStr.equals(""));
      }
      if (displayThisAxis)
      {
        Appearance ap = RvCanvas3D.getAppearanceInstance(elementStatus, "SURFACE", "", null, RvDisplay3DManager.getColor(colAxisX), canvas, true);
        Shape3D shp = RvGeometryManager.createShape(geom, ap);
        Transform3D tf = new Transform3D();
        // rotZ turns the cylinder's local Y onto the X line; setScale must follow it, because rotZ
        // resets the scale, and the scale still acts in the local frame, so the ring is thinned
        // along X.
        tf.rotZ(90. * Math.PI / 180.);
        tf.setScale(new Vector3d(1., ratioThickness, 1.));
        TransformGroup tg = new TransformGroup(tf);
        tg.addChild(shp);
        translationGroup.addChild(tg);

        // create the contour
        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setVerticalAxis(RvUtilGeom.axisX(), false);
        Point3f points[] = RvUtilModel3D.getCircle(cartesian, 1., 64);
        Shape3D shpContour = RvUtilModel3D.getPolylineShape(points, true, colAxisX, 0, ap, true);
        translationGroup.addChild(shpContour);
      }
    }
    if (bEnableAxisZ)
    {
      RvAppState.ElementStatus elementStatus;
      double ratioThickness;
      if ("CYL_XY".equals(selectedPartKeyStr))
      {
        elementStatus = RvAppState.ElementStatus.SELECTED;
        ratioThickness = ratioThicknessSelected;
        RvEditContextManager.addInfiniteLine(bg, center, axisZ, RvDisplay3DManager.COLOR_WHITE_2D, "AXISZ", canvas, true, true, "");
        displayThisAxis = true;
        displaySphereHelper = false;
      }
      else
      {
        elementStatus = RvAppState.ElementStatus.UNSELECTED;
        ratioThickness = ratioThicknessUnselected;
        displayThisAxis = (selectedPartKeyStr == null) || (selectedPartKeyStr.equals(""));
      }
      if (displayThisAxis)
      {
        Appearance ap = RvCanvas3D.getAppearanceInstance(elementStatus, "SURFACE", "", null, RvDisplay3DManager.getColor(colAxisZ), canvas, true);
        Shape3D shp = RvGeometryManager.createShape(geom, ap);
        Transform3D tf = new Transform3D();
        // rotX by 90° turns local Y onto Z, so this ring spins about Z.
        tf.rotX(90. * Math.PI / 180.);
        tf.setScale(new Vector3d(1., ratioThickness, 1.));
        TransformGroup tg = new TransformGroup(tf);
        tg.addChild(shp);
        translationGroup.addChild(tg);

        // create the contour
        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setVerticalAxis(RvUtilGeom.axisZ(), false);
        Point3f points[] = RvUtilModel3D.getCircle(cartesian, 1., 64);
        Shape3D shpContour = RvUtilModel3D.getPolylineShape(points, true, colAxisZ, 0, ap, true);
        translationGroup.addChild(shpContour);
      }
    }

    // When no part is selected, we display a sphere just inside the cylinders, just to be pickable
    if (displaySphereHelper)
    {
      Appearance ap = RvCanvas3D.getAppearanceInstance(RvAppState.ElementStatus.SELECTED, "SURFACE_CULL_BACK", "", null, RvDisplay3DManager.COLOR_WHITE_2D, canvas, true);
      Shape3D shp = new Shape3D();
      RvGeometryManager.assignGeometryToShape(shp, (RvGeometryManager.getGeometryInstance("SPHERE_64")));
      shp.setAppearance(ap);
      Transform3D tf = new Transform3D();
      // Scaled to 0.99 so the sphere sits just inside the radius-1 rings and never hides them.
      tf.setScale(new Vector3d(.99, .99, .99));
      TransformGroup tg = new TransformGroup(tf);
      tg.addChild(shp);
      translationGroup.addChild(tg);
    }

    return bg;
  }

  /**
   * Returns info with a null mtx, leaving manipMgr untouched, when the manager is not loaded or
   * canvas is null; otherwise manipMgr.mtx and info.mtx get the rotation, or identity when no
   * enabled ring is hit.
   */
  public RvManipulatorTransformInfo getTransformation(RvManipulatorManager manipMgr,
                                                      RvCanvas3D canvas,
                                                      Point2d mousePosition,
                                                      Point2d mousePositionPivot,
                                                      boolean bEnableAxisX, boolean bEnableAxisY, boolean bEnableAxisZ)
  {
    RvManipulatorTransformInfo info = new RvManipulatorTransformInfo();
    Mat4d mtx = new Mat4d();
    mtx.setIdentity();

    if (!manipMgr.isLoaded)
    {
      return info;
    }

    if (canvas == null)
    {
      return info;
    }

    RvCartesianSystem pivotCartesianInDataSys = manipMgr.getPivotCartesianInRefProjectDataSystem();
    float pivotAxisLength = manipMgr.pivotAxisLength;

    Point3f CInDataSys = pivotCartesianInDataSys.origin();
    // The ring is picked with the ray through mousePositionPivot, while the angle is measured with
    // the ray through mousePosition.
    RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, mousePositionPivot, mousePosition, manipMgr.refProject);
    Point3d eyeInDataSys = pickRayParamInDataSys.eye;
    Vector3d clickedDirectionInDataSys = pickRayParamInDataSys.clickedDirection;
    Point3d eyePivotInDataSys = pickRayParamInDataSys.eyePivot;
    Vector3d clickedDirectionPivotInDataSys = pickRayParamInDataSys.clickedDirectionPivot;
    // A second point on the pivot ray, one direction step from its eye, so the cylinder test gets
    // a line.
    Point3d pointInSightPivotInDataSys = RvUtilGeom.additionne(eyePivotInDataSys, clickedDirectionPivotInDataSys);
    Point3d CInDataSys3d = new Point3d(CInDataSys);
    Vector3d axisX = pivotCartesianInDataSys.axisX_double();
    Vector3d axisY = pivotCartesianInDataSys.axisY_double();
    Vector3d axisZ = pivotCartesianInDataSys.axisZ_double();
    //
    // let's try to intersect the cylinders..
    double thicknesRatioWhenNoSection = 0.5;
    // Each ring is tested as a cylinder around its axis, sized by pivotAxisLength with thickness
    // 0.2 × pivotAxisLength (0.4 for a length of 2); null means no hit.
    Point3d P_XYInDataSys = RvAlgoCylinder.getIntersectionWithCylinder(CInDataSys3d, axisZ, pivotAxisLength, ratioThicknessSelected * pivotAxisLength, eyePivotInDataSys, pointInSightPivotInDataSys, false, thicknesRatioWhenNoSection);
    Point3d P_XZInDataSys = RvAlgoCylinder.getIntersectionWithCylinder(CInDataSys3d, axisY, pivotAxisLength, ratioThicknessSelected * pivotAxisLength, eyePivotInDataSys, pointInSightPivotInDataSys, false, thicknesRatioWhenNoSection);
    Point3d P_YZInDataSys = RvAlgoCylinder.getIntersectionWithCylinder(CInDataSys3d, axisX, pivotAxisLength, ratioThicknessSelected * pivotAxisLength, eyePivotInDataSys, pointInSightPivotInDataSys, false, thicknesRatioWhenNoSection);

    // Hits on disabled axes are only logged; the selection below skips them.
    if (P_XYInDataSys != null)
    {
      if (!bEnableAxisZ)
      {
        Rvlog.logger.error("found intersection XY but bEnableAxisZ is false");
      }

    }
    if (P_XZInDataSys != null)
    {
      if (!bEnableAxisY)
      {
        Rvlog.logger.error("found intersection XZ but bEnableAxisY is false");
      }
    }

    if (P_YZInDataSys != null)
    {
      if (!bEnableAxisX)
      {
        Rvlog.logger.error("found intersection YZ but bEnableAxisX is false");
      }
    }

    Vector3f closestAxisInDataSys = null;
    Point3d pivotInDataSys = null;
    // Strict comparison keeps the earlier axis on ties, in order Z, Y, X: distances Z 5, Y 3, X 3
    // select Y.
    double closestDistanceToEye = Double.POSITIVE_INFINITY;
    String selectedPartKey = "";

    //
    // extract the closest
    if (P_XYInDataSys != null && bEnableAxisZ)
    {
      double d = RvUtilGeom.distance(eyeInDataSys, P_XYInDataSys);
      if (d < closestDistanceToEye)
      {
        closestAxisInDataSys = pivotCartesianInDataSys.axisZ();
        pivotInDataSys = P_XYInDataSys;
        closestDistanceToEye = d;
        selectedPartKey = "CYL_XY";
      }
    }
    if (P_XZInDataSys != null && bEnableAxisY)
    {
      double d = RvUtilGeom.distance(eyeInDataSys, P_XZInDataSys);
      if (d < closestDistanceToEye)
      {
        closestAxisInDataSys = pivotCartesianInDataSys.axisY();
        pivotInDataSys = P_XZInDataSys;
        closestDistanceToEye = d;
        selectedPartKey = "CYL_XZ";
      }
    }
    if (P_YZInDataSys != null && bEnableAxisX)
    {
      double d = RvUtilGeom.distance(eyeInDataSys, P_YZInDataSys);
      if (d < closestDistanceToEye)
      {
        closestAxisInDataSys = pivotCartesianInDataSys.axisX();
        pivotInDataSys = P_YZInDataSys;
        closestDistanceToEye = d;
        selectedPartKey = "CYL_YZ";
      }
    }

    // --- from here, we know which axis is closer (and its direction) --------------------------------------------------------------------
    if (closestAxisInDataSys != null && pivotInDataSys != null)
    {
      RvCartesianSystem concernedCartesianInDataSys = new RvCartesianSystem();
      concernedCartesianInDataSys.setOrigin(CInDataSys);
      // getManipulatorManager rotates about this frame's axisZ(), with the frame centered on the
      // pivot origin.
      concernedCartesianInDataSys.setVerticalAxis(closestAxisInDataSys, false);

      // An increment of 0 disables angle snapping.
      RvManipulatorManager manipMgr_tmpInDataSys = RvManipulatorRotate.getManipulatorManager(concernedCartesianInDataSys, pivotInDataSys, eyeInDataSys, clickedDirectionInDataSys, 0.);
      manipMgr.pivotVertex = manipMgr_tmpInDataSys.pivotVertex;
      manipMgr.currentVertex = manipMgr_tmpInDataSys.currentVertex;
      manipMgr.translation = manipMgr_tmpInDataSys.translation;
      manipMgr.rotationAxis = manipMgr_tmpInDataSys.rotationAxis;
      manipMgr.angle = manipMgr_tmpInDataSys.angle;
      // Overrides the "CYL_XY" key that getManipulatorManager always sets.
      manipMgr.manipulatorSelectedPartKey = selectedPartKey;
      mtx = manipMgr_tmpInDataSys.mtx;
    }


    // With no hit the identity matrix is stored, clearing any earlier rotation.
    manipMgr.mtx = mtx;
    info.mtx = mtx;
    return info;
  }

  /**
   * Rotates by delta about axis through the element's pick pivot; manipMgr.angle is set to delta,
   * not added to it.
   */
  public void getTransformation(RvDEElement element, Vector3d axis, double delta, RvManipulatorManager manipMgr)
  {
    manipMgr.angle = delta;

    // find the pivot of the current element
    Point3d pivot = new Point3d(element.getBestPickPivot(false));
    Vector3f localAxis = new Vector3f(axis);
    manipMgr.mtx = RvMatrixTransformation.getTransformationMatrix(new Vector3d(localAxis), manipMgr.angle, pivot);

    manipMgr.pivotVertex = pivot;
    manipMgr.currentVertex = pivot;
    manipMgr.translation = null;
    manipMgr.rotationAxis = new Vector3d(localAxis);
  }

  public static RvManipulatorManager getManipulatorManager(RvCartesianSystem rotationCartesian, // axes of the rotation axis
                                                           Point3d pivot, // the rotation pivot, not necessary on the axis
                                                           Point3d eye, Vector3d clickedDirection,
                                                           double angleIncr)
  {
    // Sauvegarde le rotationAxis et le pivot, en corrigeant la position du pivot pour qui soit sur l'axe de rotation
    RvManipulatorManager manipMgr = new RvManipulatorManager();
    Point3f C = rotationCartesian.origin();
    Vector3f rotationAxis = rotationCartesian.axisZ();
    // Zeroing the local z projects the pivot onto the rotation plane through C: local (3, 4, 1)
    // becomes (3, 4, 0).
    Point3d pivotInCartesian = rotationCartesian.globalToLocal(pivot);
    Point3d pivotParfait = new Point3d(rotationCartesian.localToGlobal(pivotInCartesian.x, pivotInCartesian.y, 0.));

    // C is a point defining the rotation axis

    // 1. calcul de l'intersection de la direction du clicked, avec le plan de rotation


    // the  intersection between the eye ray and the plane of rotation
    Point3d inter = RvUtilGeom.intersectionDroitePlan(C, rotationAxis, eye, clickedDirection);
    // v points from C to where the ray meets the plane; uPivot and vPivot = axis × uPivot form an
    // in-plane basis, so scalX is the cosine of the angle and scalY carries its sign.
    Vector3d v = RvUtilGeom.vecteurUnitaire(C, inter);
    Vector3d uPivot = RvUtilGeom.vecteurUnitaire(C, pivotParfait);
    Vector3d vPivot = RvUtilGeom.produitVectoriel(rotationAxis, uPivot);
    double scalX = RvUtilGeom.produitScalaire(v, uPivot);
    double scalY = RvUtilGeom.produitScalaire(v, vPivot);

    // A point at unit distance from C in the direction of the ray hit, not the hit itself.
    Point3d QParfait = RvUtilGeom.additionne(C, v);

    // vecteurs normalisés ainsi float valant cos et sin

    // calcul de l'angle entre -PI et PI
    double thetaBetween0andPI = Math.acos(Math.max(-1., Math.min(1., scalX)));
    // scalX 0 with scalY 1 gives π/2, and scalY -1 gives -π/2; scalY exactly 0 counts as negative,
    // so scalX -1 gives -π.
    double derouleNormalise2PI = (scalY > 0) ? thetaBetween0andPI : (-thetaBetween0andPI);
    // we have an angle. What if angleIncr is different than 0 ? we want to round the resulting angle to multiples of angleIncr.

    if (angleIncr != 0.)
    {
      // Rounds to the nearest multiple: 0.3 rad with an increment of π/12 (0.2618) gives 1.146,
      // rounded to 1, so 0.2618.
      double nbIncr = Math.round(derouleNormalise2PI / angleIncr);
      derouleNormalise2PI = nbIncr * angleIncr;
    }
    // construire la matrice de derouleNormalise autour de rotationAxis, depuis C
    Mat4d mtx = RvMatrixTransformation.getTransformationMatrix_4d(rotationAxis, derouleNormalise2PI, C);

    manipMgr.pivotVertex = pivotParfait;
    manipMgr.currentVertex = QParfait;
    manipMgr.translation = null;
    manipMgr.rotationAxis = new Vector3d(rotationAxis);
    manipMgr.angle = derouleNormalise2PI;
    manipMgr.mtx = mtx;
    // Always "CYL_XY" here; the instance getTransformation replaces it with the key it actually
    // picked.
    manipMgr.manipulatorSelectedPartKey = "CYL_XY";
    manipMgr.setPivotCartesianInRefProjectDataSystem(rotationCartesian);
    return manipMgr;
  }

}
