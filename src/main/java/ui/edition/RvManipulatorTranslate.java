/*
 * Builds the Java 3D scene graph for a translation manipulator and turns mouse drags or axis steps
 * into pure translation matrices. The shape builders put one colored segment per enabled axis,
 * with cones at its ends, inside a TransformGroup. That group is placed by the cartesian system's
 * matrix and scaled uniformly by the manipulator size. The mouse-driven getTransformation picks
 * the enabled axis nearest the pivot pick ray and projects both the pivot and current rays onto
 * it; their difference along that axis becomes the translation. Both getTransformation methods
 * write their result into the shared RvManipulatorManager fields (translation, pivotVertex,
 * currentVertex, mtx, rotationAxis, angle) and clear the rotation there.
 */
package ui.edition;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.Primitive;

import tuples.Col3f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPickRayParam;

/**
 * The part keys "AXIS_X", "AXIS_Y" and "AXIS_Z" connect the parts of this class: the shape
 * builders store them as Shape3D user data and compare them with the selected key, and
 * getTransformation writes the same strings into manipMgr.manipulatorSelectedPartKey.
 */
public class RvManipulatorTranslate extends RvManipulator {
    /**
     * Line widths passed to LineAttributes: an unselected axis is drawn 1 wide and the selected
     * one 3 wide.
     */
    private static final float lineSizeUnselected = 1.0F;
    private static final float lineSizeSelected = 3.0F;

    /**
     * One degree in radians. Its cosine is about 0.99985, so an axis whose absolute cosine with
     * the pivot ray reaches that value lies within one degree of the view direction. Such an axis
     * keeps an infinite distance in getTransformation and cannot be chosen.
     */
    private static final double acceptableAngularDeviation = Math.PI / 180.0D;
    private static final double cosAcceptableAngularDeviation = Math.cos(acceptableAngularDeviation);

    /**
     * Passes the cartesian system and axis length to RvManipulator; this subclass keeps no
     * instance state of its own.
     */
    public RvManipulatorTranslate(RvCartesianSystem cartesian, float axisLength) {
        super(cartesian, axisLength);
    }

    /**
     * Returns a new BranchGroup on each call, which the caller attaches to the scene; ALLOW_DETACH
     * lets it be removed again. Only enabled axes get geometry, so with all three flags false the
     * result holds just the empty transform group. A selectedPartKey that is non-null and not a
     * String fails the cast below with a ClassCastException. Null matches no axis, so every axis
     * is drawn unselected.
     */
    public static BranchGroup getShape(RvCartesianSystem cartesian,
                                       double manipSize, Col3f colAxisX, Col3f colAxisY, Col3f colAxisZ,
                                       boolean bEnableAxisX, boolean bEnableAxisY, boolean bEnableAxisZ,
                                       Object selectedPartKey, RvCanvas3D canvas) {
        @SuppressWarnings("UnusedAssignment") RvAppState.ElementStatus elementStatus = null;

        BranchGroup bg = new BranchGroup();
        bg.setPickable(true);
        bg.setCapability(BranchGroup.ALLOW_DETACH);

        Point3d center = cartesian.getOrigin();
        Vector3d axisX = cartesian.axisX_double();
        Vector3d axisY = cartesian.axisY_double();
        Vector3d axisZ = cartesian.axisZ_double();

        // The matrix from origin and axes places the local unit geometry in the cartesian frame.
        // setScale then sets a uniform scale, so the local range -1..1 spans manipSize on each
        // side of the origin. For example, manipSize 2 gives a segment 4 units long with cone
        // centers 1.9 from the origin.
        Mat4d mat = RvMatrixTransformation.getTransformationMatrix_4d(center, axisX, axisY, axisZ);
        Transform3D t = new Transform3D();
        t.set(mat);
        t.setScale(new Vector3d(manipSize, manipSize, manipSize));
        TransformGroup translationGroup = new TransformGroup(t);
        // These capabilities allow the transform and the children of the group to be changed after
        // it becomes live.
        translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        translationGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        bg.addChild(translationGroup);

        String selectedPartKeyStr = null;
        if (selectedPartKey != null) selectedPartKeyStr = (String) selectedPartKey;

        // Each cone has radius 0.05 and height 0.2, and Java 3D centers a Cone on its origin along
        // +Y. Placed at 1 - 0.05 = 0.95, a cone spans 0.85 to 1.05 along its axis, so its tip
        // reaches slightly past the segment end.
        float coneSize = 0.05f;
        if (bEnableAxisX) {
            LineArray la = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
            la.setCapability(LineArray.ALLOW_COLOR_READ);
            la.setCapability(LineArray.ALLOW_COLOR_WRITE);

            // The segment runs from -1 to 1 in local units, with the axis color on both vertices.
            // The color read/write capabilities allow the color to be changed while the shape is
            // live.
            la.setCoordinate(0, new Point3f(-1, 0f, 0f));
            la.setColor(0, colAxisX);
            la.setCoordinate(1, new Point3f(1f, 0f, 0f));
            la.setColor(1, colAxisX);

            float lineSize = 0.0F;
            // For the selected axis, addInfiniteLine receives bg rather than translationGroup,
            // together with the unscaled world center and axis. Whatever it adds therefore does
            // not go through the manipulator's scale and frame transform.
            if ("AXIS_X".equals(selectedPartKeyStr)) {
                lineSize = lineSizeSelected;
                elementStatus = RvAppState.ElementStatus.SELECTED;
                RvEditContextManager.addInfiniteLine(bg, center, axisX,
                                                     RvDisplay3DManager.COLOR_WHITE_2D, "AXISX",
                                                     RvAppState.FrameType.POV, canvas, true, true, "");
            } else {
                lineSize = lineSizeUnselected;
                elementStatus = RvAppState.ElementStatus.UNSELECTED;
            }
            Appearance lapp = new Appearance();
            // The third constructor argument turns on antialiasing; setLineWidth sets the same
            // width a second time.
            LineAttributes lattr = new LineAttributes(lineSize, LineAttributes.PATTERN_SOLID, true);
            lattr.setLineWidth(lineSize);
            lapp.setLineAttributes(lattr);

            Shape3D refShape = new Shape3D(la, lapp);
            // This key is the same string that the selection test above compares with, so a picked
            // shape can be traced back to its axis.
            refShape.setUserData("AXIS_X");
            translationGroup.addChild(refShape);

            Appearance ap = new Appearance();
            Material theMaterial = new Material();
            theMaterial.setAmbientColor(colAxisX);
            // With zero emission, the cones are shaded only by lighting in the axis color, and not
            // drawn flat.
            theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f);
            theMaterial.setDiffuseColor(colAxisX);
            theMaterial.setSpecularColor(colAxisX);
            ap.setMaterial(theMaterial);

            // rotZ resets the whole matrix, so it must run before setTranslation. A quarter turn
            // about Z turns the cone's +Y tip toward -X, and the translation of -0.95 puts it at
            // the negative end of the segment.
            Cone cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
            Transform3D tf = new Transform3D();
            tf.rotZ(Math.PI / 2.0D);
            tf.setTranslation(new Vector3d(-(1.0f - coneSize), 0.0D, 0.0D));
            TransformGroup tg = new TransformGroup(tf);
            tg.addChild(cone);
            translationGroup.addChild(tg);

            cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
            tf = new Transform3D();
            // A turn of -π/2 about Z maps +Y to +X, so this cone points outward from the positive
            // end.
            tf.rotZ(-Math.PI / 2.0D);
            tf.setTranslation(new Vector3d(1.0f - coneSize, 0.0D, 0.0D));
            tg = new TransformGroup(tf);
            tg.addChild(cone);
            translationGroup.addChild(tg);
        }

        if (bEnableAxisY) {
            LineArray la = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
            la.setCapability(LineArray.ALLOW_COLOR_READ);
            la.setCapability(LineArray.ALLOW_COLOR_WRITE);

            la.setCoordinate(0, new Point3f(0.0F, -1, 0.0F));
            la.setColor(0, colAxisY);

            la.setCoordinate(1, new Point3f(0.0F, 1, 0.0F));
            la.setColor(1, colAxisY);

            float lineSize = 0.0F;
            if ("AXIS_Y".equals(selectedPartKeyStr)) {
                lineSize = lineSizeSelected;
                elementStatus = RvAppState.ElementStatus.SELECTED;
                RvEditContextManager.addInfiniteLine(bg, center, axisY,
                                                     RvDisplay3DManager.COLOR_WHITE_2D, "AXISY",
                                                     RvAppState.FrameType.POV, canvas, true, true, "");
            } else {
                lineSize = lineSizeUnselected;
                elementStatus = RvAppState.ElementStatus.UNSELECTED;
            }
            Appearance lapp = new Appearance();
            LineAttributes lattr = new LineAttributes(lineSize, LineAttributes.PATTERN_SOLID, true);
            lattr.setLineWidth(lineSize);
            lapp.setLineAttributes(lattr);
            Shape3D refShape = new Shape3D(la, lapp);
            refShape.setUserData("AXIS_Y");
            translationGroup.addChild(refShape);

            Appearance ap = new Appearance();
            Material theMaterial = new Material();
            theMaterial.setAmbientColor(colAxisY);
            theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f);
            theMaterial.setDiffuseColor(colAxisY);
            theMaterial.setSpecularColor(colAxisY);
            ap.setMaterial(theMaterial);

            Cone cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
            Transform3D tf = new Transform3D();
            // No rotation is needed on Y, because Cone already points along +Y.
            tf.setTranslation(new Vector3d(0.0D, 1.0f - coneSize, 0.0D));
            TransformGroup tg = new TransformGroup(tf);
            tg.addChild(cone);
            translationGroup.addChild(tg);

            cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
            tf = new Transform3D();
            // A half turn about Z flips the tip to -Y for the negative end.
            tf.rotZ(Math.PI);
            tf.setTranslation(new Vector3d(0.0D, -(1.0f - coneSize), 0.0D));
            tg = new TransformGroup(tf);
            tg.addChild(cone);
            translationGroup.addChild(tg);
        }

        if (bEnableAxisZ) {
            LineArray la = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
            la.setCapability(LineArray.ALLOW_COLOR_READ);
            la.setCapability(LineArray.ALLOW_COLOR_WRITE);

            la.setCoordinate(0, new Point3f(0.0F, 0.0F, -1));
            la.setColor(0, colAxisZ);

            la.setCoordinate(1, new Point3f(0.0F, 0.0F, 1));
            la.setColor(1, colAxisZ);

            float lineSize = 0.0F;
            if ("AXIS_Z".equals(selectedPartKeyStr)) {
                lineSize = lineSizeSelected;
                elementStatus = RvAppState.ElementStatus.SELECTED;
                RvEditContextManager.addInfiniteLine(bg, center, axisZ,
                                                     RvDisplay3DManager.COLOR_WHITE_2D, "AXISZ",
                                                     RvAppState.FrameType.POV, canvas, true, true, "");
            } else {
                lineSize = lineSizeUnselected;
                elementStatus = RvAppState.ElementStatus.UNSELECTED;
            }
            Appearance lapp = new Appearance();
            LineAttributes lattr = new LineAttributes(lineSize, LineAttributes.PATTERN_SOLID, true);
            lattr.setLineWidth(lineSize);
            lapp.setLineAttributes(lattr);
            Shape3D refShape = new Shape3D(la, lapp);
            refShape.setUserData("AXIS_Z");
            translationGroup.addChild(refShape);

            Appearance ap = new Appearance();
            Material theMaterial = new Material();
            theMaterial.setAmbientColor(colAxisZ);
            theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f);
            theMaterial.setDiffuseColor(colAxisZ);
            theMaterial.setSpecularColor(colAxisZ);
            ap.setMaterial(theMaterial);

            Cone cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
            Transform3D tf = new Transform3D();
            // A quarter turn about X maps +Y to +Z; the opposite turn below maps it to -Z.
            tf.rotX(Math.PI / 2.0D);
            tf.setTranslation(new Vector3d(0.0D, 0.0D, 1.0f - coneSize));
            TransformGroup tg = new TransformGroup(tf);
            tg.addChild(cone);
            translationGroup.addChild(tg);

            cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
            tf = new Transform3D();
            tf.rotX(-Math.PI / 2.0D);
            tf.setTranslation(new Vector3d(0.0D, 0.0D, -(1.0f - coneSize)));
            tg = new TransformGroup(tf);
            tg.addChild(cone);
            translationGroup.addChild(tg);
        }
        return bg;
    }

    /**
     * Same construction as the other getShape, with one difference driven by bSignedX, bSignedY
     * and bSignedZ. A signed axis is drawn only from 0 to 1 in local units and gets only the cone
     * at its positive end. With all three flags false the result matches the other overload.
     */
    @SuppressWarnings("SameParameterValue")
    @Deprecated
    public static BranchGroup getShape(RvCartesianSystem cartesian,
                                       double manipSize, Col3f colAxisX, Col3f colAxisY, Col3f colAxisZ,
                                       boolean bEnableAxisX, boolean bEnableAxisY, boolean bEnableAxisZ,
                                       boolean bSignedX, boolean bSignedY, boolean bSignedZ,
                                       Object selectedPartKey, RvCanvas3D canvas) {
        @SuppressWarnings("UnusedAssignment") RvAppState.ElementStatus elementStatus = null;

        BranchGroup bg = new BranchGroup();
        bg.setPickable(true);
        bg.setCapability(BranchGroup.ALLOW_DETACH);

        Point3d center = cartesian.getOrigin();
        Vector3d axisX = cartesian.axisX_double();
        Vector3d axisY = cartesian.axisY_double();
        Vector3d axisZ = cartesian.axisZ_double();

        Mat4d mat = RvMatrixTransformation.getTransformationMatrix_4d(center, axisX, axisY, axisZ);
        Transform3D t = new Transform3D();
        t.set(mat);
        t.setScale(new Vector3d(manipSize, manipSize, manipSize));
        TransformGroup translationGroup = new TransformGroup(t);
        translationGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        translationGroup.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        bg.addChild(translationGroup);

        String selectedPartKeyStr = null;
        if (selectedPartKey != null) selectedPartKeyStr = (String) selectedPartKey;

        float coneSize = 0.05f;
        if (bEnableAxisX) {
            LineArray la = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
            la.setCapability(LineArray.ALLOW_COLOR_READ);
            la.setCapability(LineArray.ALLOW_COLOR_WRITE);

            // A signed axis starts at the local origin instead of at -1, so only the positive half
            // is drawn.
            la.setCoordinate(0, new Point3f(bSignedX ? 0 : -1, 0f, 0f));
            la.setColor(0, colAxisX);
            la.setCoordinate(1, new Point3f(1f, 0f, 0f));
            la.setColor(1, colAxisX);

            float lineSize = 0.0F;
            if ("AXIS_X".equals(selectedPartKeyStr)) {
                lineSize = lineSizeSelected;
                elementStatus = RvAppState.ElementStatus.SELECTED;
                RvEditContextManager.addInfiniteLine(bg, center, axisX,
                                                     RvDisplay3DManager.COLOR_WHITE_2D, "AXISX",
                                                     RvAppState.FrameType.POV, canvas, true, true, "");
            } else {
                lineSize = lineSizeUnselected;
                elementStatus = RvAppState.ElementStatus.UNSELECTED;
            }
            Appearance lapp = new Appearance();
            LineAttributes lattr = new LineAttributes(lineSize, LineAttributes.PATTERN_SOLID, true);
            lattr.setLineWidth(lineSize);
            lapp.setLineAttributes(lattr);

            Shape3D refShape = new Shape3D(la, lapp);
            refShape.setUserData("AXIS_X");
            translationGroup.addChild(refShape);

            Appearance ap = new Appearance();
            Material theMaterial = new Material();
            theMaterial.setAmbientColor(colAxisX);
            theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f);
            theMaterial.setDiffuseColor(colAxisX);
            theMaterial.setSpecularColor(colAxisX);
            ap.setMaterial(theMaterial);

            // The negative-end cone is added only for an unsigned axis; the positive-end cone
            // below is always added.
            if (!bSignedX) {
                Cone cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
                Transform3D tf = new Transform3D();
                tf.rotZ(Math.PI / 2.0D);
                tf.setTranslation(new Vector3d(-(1.0f - coneSize), 0.0D, 0.0D));
                TransformGroup tg = new TransformGroup(tf);
                tg.addChild(cone);
                translationGroup.addChild(tg);
            }

            Cone cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
            Transform3D tf = new Transform3D();
            tf.rotZ(-Math.PI / 2.0D);
            tf.setTranslation(new Vector3d(1.0f - coneSize, 0.0D, 0.0D));
            TransformGroup tg = new TransformGroup(tf);
            tg.addChild(cone);
            translationGroup.addChild(tg);
        }

        if (bEnableAxisY) {
            LineArray la = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
            la.setCapability(LineArray.ALLOW_COLOR_READ);
            la.setCapability(LineArray.ALLOW_COLOR_WRITE);

            la.setCoordinate(0, new Point3f(0.0F, bSignedY ? 0 : -1, 0.0F));
            la.setColor(0, colAxisY);

            la.setCoordinate(1, new Point3f(0.0F, 1, 0.0F));
            la.setColor(1, colAxisY);

            float lineSize = 0.0F;
            if ("AXIS_Y".equals(selectedPartKeyStr)) {
                lineSize = lineSizeSelected;
                elementStatus = RvAppState.ElementStatus.SELECTED;
                RvEditContextManager.addInfiniteLine(bg, center, axisY,
                                                     RvDisplay3DManager.COLOR_WHITE_2D, "AXISY",
                                                     RvAppState.FrameType.POV, canvas, true, true, "");
            } else {
                lineSize = lineSizeUnselected;
                elementStatus = RvAppState.ElementStatus.UNSELECTED;
            }
            Appearance lapp = new Appearance();
            LineAttributes lattr = new LineAttributes(lineSize, LineAttributes.PATTERN_SOLID, true);
            lattr.setLineWidth(lineSize);
            lapp.setLineAttributes(lattr);
            Shape3D refShape = new Shape3D(la, lapp);
            refShape.setUserData("AXIS_Y");
            translationGroup.addChild(refShape);

            Appearance ap = new Appearance();
            Material theMaterial = new Material();
            theMaterial.setAmbientColor(colAxisY);
            theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f);
            theMaterial.setDiffuseColor(colAxisY);
            theMaterial.setSpecularColor(colAxisY);
            ap.setMaterial(theMaterial);

            Cone cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
            Transform3D tf = new Transform3D();
            tf.setTranslation(new Vector3d(0.0D, 1.0f - coneSize, 0.0D));
            TransformGroup tg = new TransformGroup(tf);
            tg.addChild(cone);
            translationGroup.addChild(tg);

            // Unlike X, the Y axis adds its positive cone first and then the optional negative
            // one; the resulting geometry is the same either way.
            if (!bSignedY) {
                cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
                tf = new Transform3D();
                tf.rotZ(Math.PI);
                tf.setTranslation(new Vector3d(0.0D, -(1.0f - coneSize), 0.0D));
                tg = new TransformGroup(tf);
                tg.addChild(cone);
                translationGroup.addChild(tg);
            }
        }

        if (bEnableAxisZ) {
            LineArray la = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
            la.setCapability(LineArray.ALLOW_COLOR_READ);
            la.setCapability(LineArray.ALLOW_COLOR_WRITE);

            la.setCoordinate(0, new Point3f(0.0F, 0.0F, bSignedZ ? 0 : -1));
            la.setColor(0, colAxisZ);

            la.setCoordinate(1, new Point3f(0.0F, 0.0F, 1));
            la.setColor(1, colAxisZ);

            float lineSize = 0.0F;
            if ("AXIS_Z".equals(selectedPartKeyStr)) {
                lineSize = lineSizeSelected;
                elementStatus = RvAppState.ElementStatus.SELECTED;
                RvEditContextManager.addInfiniteLine(bg, center, axisZ,
                                                     RvDisplay3DManager.COLOR_WHITE_2D, "AXISZ",
                                                     RvAppState.FrameType.POV, canvas, true, true, "");
            } else {
                lineSize = lineSizeUnselected;
                elementStatus = RvAppState.ElementStatus.UNSELECTED;
            }
            Appearance lapp = new Appearance();
            LineAttributes lattr = new LineAttributes(lineSize, LineAttributes.PATTERN_SOLID, true);
            lattr.setLineWidth(lineSize);
            lapp.setLineAttributes(lattr);
            Shape3D refShape = new Shape3D(la, lapp);
            refShape.setUserData("AXIS_Z");
            translationGroup.addChild(refShape);

            Appearance ap = new Appearance();
            Material theMaterial = new Material();
            theMaterial.setAmbientColor(colAxisZ);
            theMaterial.setEmissiveColor(0.0f, 0.0f, 0.0f);
            theMaterial.setDiffuseColor(colAxisZ);
            theMaterial.setSpecularColor(colAxisZ);
            ap.setMaterial(theMaterial);

            Cone cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
            Transform3D tf = new Transform3D();
            tf.rotX(Math.PI / 2.0D);
            tf.setTranslation(new Vector3d(0.0D, 0.0D, 1.0f - coneSize));
            TransformGroup tg = new TransformGroup(tf);
            tg.addChild(cone);
            translationGroup.addChild(tg);

            if (!bSignedZ) {
                cone = new Cone(coneSize, 4.0f * coneSize, Primitive.GENERATE_NORMALS, ap);
                tf = new Transform3D();
                tf.rotX(-Math.PI / 2.0D);
                tf.setTranslation(new Vector3d(0.0D, 0.0D, -(1.0f - coneSize)));
                tg = new TransformGroup(tf);
                tg.addChild(cone);
                translationGroup.addChild(tg);
            }
        }
        return bg;
    }

    /**
     * If the manager is not loaded or canvas is null, it returns an identity matrix and leaves the
     * manager untouched. Otherwise it picks an axis from the pivot pick ray alone and projects
     * both rays onto that axis. The signed difference of the two projections along the axis
     * becomes the translation, stored in the manager and in the m03, m13 and m23 entries of
     * info.mtx.
     */
    @Override
    public RvManipulatorTransformInfo getTransformation(RvManipulatorManager manipMgr,
                                                        RvCanvas3D canvas, Point2d mousePosition,
                                                        Point2d mousePositionPivot,
                                                        boolean bEnableAxisX, boolean bEnableAxisY, boolean bEnableAxisZ) {
        RvManipulatorTransformInfo info = new RvManipulatorTransformInfo();
        info.mtx = new Mat4d();
        info.mtx.setIdentity();
        // On these early returns manipMgr.mtx keeps its earlier value; only the returned info is
        // reset to identity.
        if (!manipMgr.isLoaded) return info;
        if (canvas == null) return info;

        RvCartesianSystem pivotCartesianInDataSys = manipMgr.getPivotCartesianInRefProjectDataSystem();
        float pivotAxisLength = manipMgr.pivotAxisLength;

        Point3f CInDataSys = pivotCartesianInDataSys.origin();

        // The pick-ray object provides two rays: eye with clickedDirection for mousePosition, and
        // eyePivot with clickedDirectionPivot for mousePositionPivot.
        RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas,
                                                                  mousePositionPivot, mousePosition,
                                                                  manipMgr.refProject);
        // the rays reach the sighting distance; their directions are compared with the axes as cosines
        pickRayParamInDataSys.clickedDirection.normalize();
        pickRayParamInDataSys.clickedDirectionPivot.normalize();

        // Distances start at infinity, so an axis skipped by the angle test cannot win the
        // comparison below.
        double distanceX = Double.POSITIVE_INFINITY;
        double distanceY = Double.POSITIVE_INFINITY;
        double distanceZ = Double.POSITIVE_INFINITY;

        Vector3f axisX = pivotCartesianInDataSys.axisX();
        Vector3f axisY = pivotCartesianInDataSys.axisY();
        Vector3f axisZ = pivotCartesianInDataSys.axisZ();

        // The axis is chosen only from the pivot ray; the current mouse ray plays no part in
        // choosing the axis and only sets how far the move goes.
        if (Math.abs(RvUtilGeom.produitScalaire(pickRayParamInDataSys.clickedDirectionPivot, axisX)) < cosAcceptableAngularDeviation) {
            distanceX = RvUtilGeom.distanceEntreDeuxDroites(pickRayParamInDataSys.eyePivot,
                                                            pickRayParamInDataSys.clickedDirectionPivot,
                                                            CInDataSys, axisX);
        }
        if (Math.abs(RvUtilGeom.produitScalaire(pickRayParamInDataSys.clickedDirectionPivot, axisY)) < cosAcceptableAngularDeviation) {
            distanceY = RvUtilGeom.distanceEntreDeuxDroites(pickRayParamInDataSys.eyePivot,
                                                            pickRayParamInDataSys.clickedDirectionPivot,
                                                            CInDataSys, axisY);
        }

        if (Math.abs(RvUtilGeom.produitScalaire(pickRayParamInDataSys.clickedDirectionPivot, axisZ)) < cosAcceptableAngularDeviation) {
            distanceZ = RvUtilGeom.distanceEntreDeuxDroites(pickRayParamInDataSys.eyePivot,
                                                            pickRayParamInDataSys.clickedDirectionPivot,
                                                            CInDataSys, axisZ);
        }

        Vector3f closestAxisInDataSys = null;
        double closestDistance = Double.POSITIVE_INFINITY;
        String selectedPartKey = null;

        // The tests run in X, Y, Z order with a strict less-than, so on a tie the earlier axis is
        // kept: with distanceX = distanceY = 0.1, X is chosen. A disabled axis is passed over even
        // when it is the closest.
        if ((distanceX < closestDistance) && bEnableAxisX) {
            closestAxisInDataSys = pivotCartesianInDataSys.axisX();
            closestDistance = distanceX;
            selectedPartKey = "AXIS_X";
        }

        if ((distanceY < closestDistance) && bEnableAxisY) {
            closestAxisInDataSys = pivotCartesianInDataSys.axisY();
            closestDistance = distanceY;
            selectedPartKey = "AXIS_Y";
        }

        if ((distanceZ < closestDistance) && bEnableAxisZ) {
            closestAxisInDataSys = pivotCartesianInDataSys.axisZ();
            closestDistance = distanceZ;
            selectedPartKey = "AXIS_Z";
        }

        if ((RvPanel.mousedebug) && (selectedPartKey != null)) {
            Rvlog.logger.debug("selectedPartKey = " + selectedPartKey);
        }

        // The chosen axis must pass within 0.3 of pivotAxisLength of the pivot ray. For example,
        // with pivotAxisLength 10 the distance must be below 3. When no axis qualifies,
        // closestDistance is still infinite and the test fails. The result then stays identity and
        // manipulatorSelectedPartKey keeps its earlier value.
        if (closestDistance < 0.3D * pivotAxisLength) {
            manipMgr.manipulatorSelectedPartKey = selectedPartKey;

            // The signed position along the axis is measured from the origin C: the vector from C
            // to the point returned for the current ray and the axis line, combined by
            // produitScalaire with the axis.
            Point3d closestPointToAxisInDataSys = RvUtilGeom.intersectionDroiteDroite(pickRayParamInDataSys.eye,
                                                                                      pickRayParamInDataSys.clickedDirection, CInDataSys,
                                                                                      closestAxisInDataSys, false);
            Vector3d vInDataSys = RvUtilGeom.vecteur(CInDataSys, closestPointToAxisInDataSys);
            double scal = RvUtilGeom.produitScalaire(vInDataSys, closestAxisInDataSys);

            // The same measurement for the pivot ray, so that the two positions can be subtracted
            // along one shared axis.
            Point3d closestPointToAxisPivotInDataSys = RvUtilGeom.intersectionDroiteDroite(pickRayParamInDataSys.eyePivot,
                                                                                            pickRayParamInDataSys.clickedDirectionPivot, CInDataSys,
                                                                                            closestAxisInDataSys, false);
            Vector3d vPivotInDataSys = RvUtilGeom.vecteur(CInDataSys, closestPointToAxisPivotInDataSys);
            double scalPivot = RvUtilGeom.produitScalaire(vPivotInDataSys, closestAxisInDataSys);

            // The translation is the difference of the two positions times the axis vector. For
            // example, scal 5, scalPivot 2 and axis (1,0,0) give (3,0,0). Whether this is the
            // exact drag distance depends on the length of the axis vector.
            double dx = (scal - scalPivot) * closestAxisInDataSys.x;
            double dy = (scal - scalPivot) * closestAxisInDataSys.y;
            double dz = (scal - scalPivot) * closestAxisInDataSys.z;

            // Both axis points are stored with the translation, so the manager holds the pivot
            // point, the current point and the offset between them.
            manipMgr.pivotVertex = closestPointToAxisPivotInDataSys;
            manipMgr.currentVertex = closestPointToAxisInDataSys;
            manipMgr.translation = new Vector3d(dx, dy, dz);

            // Only the translation column is filled; the upper 3x3 block stays identity, so the
            // matrix never rotates or scales.
            info.mtx.m03 = manipMgr.translation.x;
            info.mtx.m13 = manipMgr.translation.y;
            info.mtx.m23 = manipMgr.translation.z;

            // Clearing rotationAxis and angle marks the manager's state as a pure translation.
            manipMgr.rotationAxis = null;
            manipMgr.angle = 0.0D;
        }

        // Reached on every path after the early returns. When no axis is close enough, this resets
        // manipMgr.mtx to identity.
        manipMgr.mtx = info.mtx;
        return info;
    }

    /**
     * Adds delta times axis to the manager's stored translation and writes the total back to the
     * manager. For example, a stored translation of (1,0,0), axis (0,1,0) and delta 2 give a new
     * translation of (1,2,0). The axis is not normalized here, so its length scales the step.
     */
    @Override
    public void getTransformation(RvDEElement item, Vector3d axis, double delta, RvManipulatorManager manipMgr) {
        // The pivot from item.getBestPickPivot(false) is used as both pivotVertex and
        // currentVertex, so the two points coincide after this call.
        Point3d pivot = new Point3d(item.getBestPickPivot(false));
        // Copying axis means the scale below does not change the caller's vector.
        Vector3d translation = new Vector3d(axis);

        Vector3d before = manipMgr.translation;
        // A manager with no earlier translation is treated as having a zero offset.
        if (before == null) before = new Vector3d();

        translation.scale(delta);

        Mat4d mtx = new Mat4d();
        mtx.setIdentity();
        mtx.m03 = before.x + translation.x;
        mtx.m13 = before.y + translation.y;
        mtx.m23 = before.z + translation.z;

        manipMgr.pivotVertex = pivot;
        manipMgr.currentVertex = pivot;
        // The manager gets a new vector built from the matrix entries, so its translation and mtx
        // always hold the same offset after this call.
        manipMgr.translation = new Vector3d(mtx.m03, mtx.m13, mtx.m23);
        manipMgr.rotationAxis = null;
        manipMgr.mtx = mtx;
        manipMgr.angle = 0.0D;
    }
}
