package view.gen;

import input.InputBinding;
import input.MouseGesture;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;

import util.RvTranslation;
import util.config.RvConfiguration;
import util.config.RvConfiguration.MouseRotationType;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.pov.RvPanelPointOfView;

/**
 *  Movement on a fixed point and its near parameters.
 *  The camera does not move, it must set the eye point.
 */
public class ManipulatorStatic extends CameraManipulator {
  private static final double DEGREES_PER_SECOND_KEYBOARD = 10;
  static final double POLE_LIMIT_DEGREES = 5;
  
  // for alternative
  static final Set<Integer> KEYS_STATIC = createKeys();

  /**
   * @return the keys to store
   */
  static Set<Integer> createKeys() {
    // The TreeSet drops duplicates and keeps key codes in ascending order.
    final Set<Integer> keys = new TreeSet<>( RvUtil.listOf(
        Integer.valueOf( KeyEvent.VK_DOWN ),
        Integer.valueOf( KeyEvent.VK_LEFT ),
        Integer.valueOf( KeyEvent.VK_RIGHT ),
        Integer.valueOf( KeyEvent.VK_UP ),
        Integer.valueOf( KeyEvent.VK_SHIFT ),
        Integer.valueOf( KeyEvent.VK_CONTROL ) ) );
    return keys;
  }

  /** rotation speed 360 degré */
  static double s_speedRotationPOV = 5;

  /**
   * mode rotation du manipulateur
   */
  private static MouseRotationType s_rotationModePOVS = RvConfiguration.MouseRotationType.SMOOTH;

  /** ratio : use as "speed in m/s" */
  private static final double RATIO = 100.0D;

  /**
   * linear speed to move camera along view axis.
   */
  static double s_fLinearSpeed3D = ManipulatorFirstPerson.DEFAULT_LINEAR_SPEED;

  /************************************ Mouse buttons *********************************/
  /**
   * @return list of preferences related to this class
   */
  public static List<InputBinding> getBindings() {

    return RvUtil.listOf(
         BIND_MOUSE_ROTATE_360
         );
  }

  /**
   * User friendly description of this class keys
   * @return caption
   */
  @NotNull
  public static RvTranslation getCaption() {
    return new RvTranslation( "MySurvey_Core.ttc.view360"); 
  }

  /** binding to rotate the view around the eye */
  @NotNull
  public static final InputBinding BIND_MOUSE_ROTATE_360 = new InputBinding(
      "BIND_MOUSE_PAN_360", new RvTranslation( "panelBindings.viewRotateStationary" ), new MouseGesture( 1024 ) );

  /**
   * Constructor.
   * @param panel The panelPOV to use.
   */
  public ManipulatorStatic(final RvPanelPointOfView panel) {
	  super( panel );


    // The keys are registered with no movement vector; rotation is computed from the key state in
    // calculateNewLookatMatrix instead.
    for ( final Integer key : KEYS_STATIC ) {
      addAbsoluteMove( key, null );
    }
  }

  /**
   * Calculates a new look at matrix with mouse and keyboard.
   * <ul>
   * <li>Arrows Up / Down / Left / Right : Rotation.</li>
   * </ul>
   *
   * @param currentLookAt Viewpoint matrix.
   * @param secondsElapsed Time since the last graphic refresh.
   * @return New viewpoint matrix.
   */
  @Override
  protected synchronized Mat4d calculateNewLookatMatrix( final Mat4d currentLookAt, final double secondsElapsed ) {

    final RvCanvas3D canvas = m_canvas;

    // Get eye in world coordinates
    final Point3d eye = new Point3d();
    // The eye is read and re-applied after every rotation, so this manipulator never moves the
    // camera position.
    canvas.getLookAtParameters( null, eye, null, null );
    final Mat4d translate = RvMatrixTransformation.createIdentityMatrix();
    translate.setTranslation( eye.toVector3d() );

    //rotate with mouse
    final double speedRotation = computeSpeed( speedRotation( m_panel ) ) * secondsElapsed;

    // Mouse rotation takes precedence; if it yields no matrix, the keyboard is checked next.
    if ( isEngaged( BIND_MOUSE_ROTATE_360 ) ) {
      final Mat4d rotate = calcMatrixMouse(canvas,  m_mouseState, getRotationWhenPressed(),  speedRotation );
      if(rotate!=null){
        return RvMatrixTransformation.prod( translate, rotate );
      }
    }

    // Use keyboard to rotate
    final double speedDegrees = DEGREES_PER_SECOND_KEYBOARD * speedRotation( m_panel ) ;
    // For example, a rotation speed of 5 gives a base of 50 degrees per second before computeSpeed
    // and the elapsed-time scaling.
    final double speed = computeSpeed( speedDegrees )  * secondsElapsed;

    final Vector2d delta = new Vector2d( 0, 0 );
    // Opposite keys cancel out: holding up and down together leaves y at 0.
    if ( m_keyState.isAnyKeyDown( KeyEvent.VK_DOWN ) )     delta.y -= 1;
    if ( m_keyState.isAnyKeyDown( KeyEvent.VK_UP ) )       delta.y += 1;
    if ( m_keyState.isAnyKeyDown( KeyEvent.VK_LEFT ) )     delta.x += 1;
    if ( m_keyState.isAnyKeyDown( KeyEvent.VK_RIGHT ) )    delta.x -= 1;

    // The key direction is rescaled to this frame's angle in radians; a false result leaves the
    // view unchanged (null).
    if ( delta.setLength( RvUtilGeom.deg2rad( speed) )) {
      // Only the rotation of the current look-at is kept; the translation comes from the eye.
      final Mat4d lookAt = RvMatrixTransformation.copyRotation( RvMatrixTransformation.createIdentityMatrix(), canvas.getLookAtInCommonSystem() );
      final Mat4d rotate = calcRotated( lookAt, delta );
      // add look At
      return RvMatrixTransformation.prod( translate, rotate );
    }

    return null;
  }


  /**
   *
   * @param canvas canvas
   * @param mouseState mouse state
   * @param rotationWhenPressed rotation when pressed
   * @param speedRotation speed rotation
   * @return rotation
   */
  @ Nullable
  static Mat4d calcMatrixMouse(final RvCanvas3D canvas, final MouseState mouseState, final Mat4d rotationWhenPressed, final double speedRotation) {
    final MouseRotationType rotationType = s_rotationModePOVS;
    final  Vector2d deltaPX = getMouseDelta( canvas, mouseState, rotationType );
    final Vector2d deltaAngle = calcDeltaAngle( canvas, deltaPX );
    if ( deltaAngle == null ) { // cant find a rotation
      return null;
    }
    final Mat4d referenceRotation;

    // SMOOTH treats the drag as a rate from the current rotation, clamped to half the pole limit
    // each frame: 5° / 2 = 2.5°.
    if ( rotationType == RvConfiguration.MouseRotationType.SMOOTH ) { //smooth
      deltaAngle.scale( speedRotation );

      referenceRotation = RvMatrixTransformation.copyRotation( RvMatrixTransformation.createIdentityMatrix(), canvas.getLookAtInCommonSystem() );

      //limit/clamp
      final double maxDelta = RvUtilGeom.deg2rad( POLE_LIMIT_DEGREES );
      deltaAngle.clampLength(maxDelta/2.);
    } else { //manual
      // Manual mode applies the unscaled drag angle to the rotation captured at press.
      referenceRotation = rotationWhenPressed ;
    }

    return calcRotated( referenceRotation, deltaAngle );
  }

  @Override
  protected boolean handleKey( final KeyEvent e ) {
    final boolean altDown = e.isAltDown() ;
    final boolean controlDown = e.isControlDown();

    // gestion graphique settings
    switch ( e.getKeyCode() ) {
      case KeyEvent.VK_0:
      case KeyEvent.VK_NUMPAD0:
        // Ctrl+0 resets the settings, Ctrl+6 or minus decrements them, and Ctrl+= or plus
        // increments them, passing Alt through; without Ctrl these keys fall to normal handling.
        if (controlDown) { updateGraphicalSettings( true, false, altDown); return true; }
        break;
      case KeyEvent.VK_6:
      case KeyEvent.VK_SUBTRACT:
        if ( controlDown ) {
          updateGraphicalSettings( false, false, altDown );
          return true;
        }
        break;
      case KeyEvent.VK_EQUALS:
      case KeyEvent.VK_ADD:
        if ( controlDown ) {
          updateGraphicalSettings( false, true, altDown );
          return true;
        }
        break;
    }



    // The static keys are always consumed here, even when no rotation results.
    return KEYS_STATIC.contains( e.getKeyCode() ) || super.handleKey( e );
  }

  /**
   * update graphical settings
   *
   * @param isReinit true if reinit
   * @param isPlus true to increment
   * @param isAlt is alt down
   */
  public void updateGraphicalSettings( final boolean isReinit, final boolean isPlus, final boolean isAlt ) {
    final RvGraphicalSettings.SettingsUpdate up = new RvGraphicalSettings.SettingsUpdate( isReinit, isPlus, isAlt );
    up.apply();
  }


  /**
   * Return delta based on mouse position<br>
   * distance from initial point times factor based on focal
   * @param mouseState mouse state to use
   * @param canvas canvas we are using
   * @return delta in mouse pos start
   */
  @NotNull
  static Vector2d getMoveDeltaAuto(final MouseState mouseState, final RvCanvas3D canvas) {
    final Optional<Point2d> whenDown = mouseState.mousePosWhenDown;
    final Point2d mousePos = mouseState.mousePos;

    if (whenDown.isPresent() && (mousePos!=null) ) {
      final Point2d pointWhenDown = whenDown.get();
      final int w =canvas.getWidth();
      final float fov = (float)canvas.fieldOfView();

      // scale by the field of view per pixel
      double speed = RATIO* fov / w  ;
      // Delta = (current - press) × 100 × fov / width; for example, fov 0.8 and width 800 give 0.1
      // per pixel, so a 50 px drag gives 5.
      final  Vector2d delta = RvUtilGeom.soustrait( mousePos, pointWhenDown );

      delta.scale( speed );
      return delta;
    }
    // With no press position or no current position the delta is zero.
    return new Vector2d( 0, 0 );
  }

  /**
   * Set the rotation mode.
   *
   * @param mode rotation POVS
   */
  public static void setModePOVS( final MouseRotationType mode ) {
	  // This static setting is shared by every manipulator, including the first-person one.
	  s_rotationModePOVS = mode;
  }

  /**
   * Returns the rotation mode.
   *
   * @return mode rotation POVS
   */
  public static MouseRotationType getModePOVS() {
    return s_rotationModePOVS;
  }

  /**
   * Set the rotation speed.
   *
   * @param valInt The value to set.
   */
  public static void setSpeedPOV( final int valInt ) {
    s_speedRotationPOV = (double) valInt;
  }

  /**
   * Returns the rotation speed.
   *
   * @return the rotation speed
   */
  public static double getSpeedPOV() {
    return s_speedRotationPOV;
  }

  /**
   * Set the deplacement speed.
   *
   * @param val The value to set.
   */
  public static void setLinearSpeed3D( final double val ) {
    s_fLinearSpeed3D = val;
  }

  /**
   *
   * @return Returns the deplacement speed.
   */
  public static double getLinearSpeed3D() {
    return s_fLinearSpeed3D;
  }

  /**
   * @return Returns true if the rotation binding is engaged.
   */
  @Override
  protected boolean isButtonReactive( final RvPanelMouseEvent e ) {
     // Depends only on the engaged binding; the event itself is not read.
     return isEngaged( BIND_MOUSE_ROTATE_360 ) ;
  }

}
