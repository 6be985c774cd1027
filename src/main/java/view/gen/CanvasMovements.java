package view.gen;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.geom.Directions;
import util.geom.Directions.VignetteDirections;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.units.UnitOfAngle;

/**
 * Events for functions in canvas.
 */
public enum CanvasMovements {
  /**
   * Positioning the camera behind the target and from the front.
   */
  FRONT( Directions.VignetteDirections.FRONT ),
  /**
   * Positioning the camera behind the target and from the right.
   */
  RIGHT( VignetteDirections.RIGHT ),
  /**
   * Positioning the camera in front of the target and from the rear.
   */
  BACK( Directions.VignetteDirections.BACK ),
  /**
   * Positioning the camera behind the target and from the left.
   */
  LEFT( Directions.VignetteDirections.LEFT ),
  /**
   * Positioning the camera at the top of the target and from the right.
   */
  UP( Directions.VignetteDirections.UP ),
  /**
   * Positioning the camera at the bottom of the target and from the right.
   */
  DOWN( Directions.VignetteDirections.DOWN ),
  /**
   * Rotation relative 45 degrees left.
   */
  LEFT_45( -45. ),
  /**
   * Rotation relative 45 degrees right.
   */
  RIGHT_45( 45 );

  /**
   * To calculate the focal point, make sure the object is not too small.
   */
  private static final double MIN_DISTANCE = 2;
  /**
   * Ratio to calculate position based on bounding box.
   */
  private static final double BOUNDING_RATIO = 1.2;
  /**
   * The direction.
   */
  private final Mat4d m_direction;
  /**
   * {@code true} if is relative; {@code false} otherwise.
   */
  private final boolean isRelative;

  /**
   * Returns {@code true} if is relative; {@code false} otherwise.
   *
   * @return {@code true} if is relative; {@code false} otherwise
   */
  public boolean isRelative() {
    return this.isRelative;
  }

  /**
   * Constructor.
   *
   * @param direction Vignette direction.
   */
  CanvasMovements( final VignetteDirections direction) {

    // Absolute directions store the look-backward matrix of their vignette and are never combined
    // with the current matrix.
    this(direction.mtxLookBackward(), false );
  }

  /**
   * Constructor.
   *
   * @param direction Direction passed in parameter.
   * @param relative {@code true} if the direction is relative; {@code false}
   * otherwise.
   */
  CanvasMovements( final Mat4d direction, final boolean relative) {

    this.m_direction = direction;
    this.isRelative = relative;
  }

  /**
   * Constructor for relative rotation.
   *
   * @param rotation_Degree Rotation.
   */
  CanvasMovements( final double rotation_Degree) {
    // Relative movements store only a rotation and are flagged so that getMatrix composes it with
    // the current matrix.
    this(rotationMatrix(rotation_Degree ) , true) ;
  }

  /**
   *
   * @param rotationDegree rotation in degree
   * @return matrix
   */
  private static Mat4d rotationMatrix( final double rotationDegree) {

    VignetteDirections dir = VignetteDirections.FRONT;

    // For example, LEFT_45 passes -45 degrees, which becomes -π/4 radians.
    double rotationRadian = UnitOfAngle.DEGREE.convertTo(rotationDegree, UnitOfAngle.RADIAN);

    // The rotation axis is FRONT's up vector, with FRONT's right, up and back vectors passed as
    // the reference frame.
    return RvMatrixTransformation.rotate( dir.up().toVector3d(), rotationRadian, dir.right().toVector3d(), dir.up().toVector3d(), dir.back().toVector3d());
  }

  /**
   * Returns the transformation matrix for the LookAt.
   *
   * @param current the current Matrix in case of a relative movement
   * @return the transformation matrix
   */
  public Mat4d getMatrix( final Mat4d current ) {

    // The stored rotation is the left operand, so it is applied after the current matrix; swapping
    // the operands changes the result. Absolute movements never read current.
    if (this.isRelative)
      return RvMatrixTransformation.prod(this.m_direction, current);
    else
      return this.m_direction;
  }

  /**
   * Position of the eye looking at the target object.
   *
   * @param bbox The bounding box is the smallest rectangle containing the X,
   * Y and Z coordinates of the vertices of an object.
   * @param mtx The canvas transformation matrix.
   * @return Position of the eye, or {@code null} if the bounding box is invalid.
   */
  public Point3d getEyePosition( @NotNull final  RvBoundingBox bbox, final Mat4d mtx) {

    // the bounding box is invalid
    if (!bbox.isValid()) {
      Rvlog.logger. error("Bounding box invalid to dertermine the eye position");

      // Callers must expect null here whenever the bounding box is invalid.
      return null;
    }

    // Keeps the eye outside the object with a minimum distance: a largest side of 10 gives 12, and
    // a side of 1 gives 1.2, which is raised to 2.
    double lengthMax = Math.max(bbox.lengthMax() * BOUNDING_RATIO, MIN_DISTANCE);

    Point3d target = bbox.center().toPoint3d();

    return getEyePosition( mtx, lengthMax, target);
  }

    /**
     calculates the eye position
     */
  Point3d getEyePosition(final Mat4d mtx, final double lengthMax, final Point3d target) {

    Vector3d back = VignetteDirections.FRONT.forward().toVector3d();

    // Negating FRONT's forward vector while scaling it puts the offset behind the target, at
    // lengthMax from it.
    back.scale(-lengthMax);

    // Orients the offset by the canvas matrix so that eye = target + mtx·(-lengthMax·forward).
    mtx.transform(back);

    return RvUtilGeom.additionne(target, back);
  }

}
