package view.gen;

import app.appstate.RvAppState.FrameType;

import input.InputBinding;
import input.MouseGesture;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.RvTranslation;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.geom.Directions;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * First person camera manipulator.
 * <ul>
 * <li>Move forward / backward : Up / Down buttons.</li>
 * <li>Move left / right : Left / Right buttons.</li>
 * <li>Rotate, pan or rotate stationary : mouse.</li>
 * </ul>
 */
public abstract class ManipulatorFirstPerson extends CameraManipulator {
  
  private static final boolean SMOOTH_TRANSLATE = false;
  private static final double DEFAULT_TRANSLATE_SPEED_MOUSE = 0.01;
  public static final double DEFAULT_LINEAR_SPEED = 0.5;

  protected static final Vector3d AXIS_UP = RvUtilGeom.axisY();
  protected static final Vector3d AXIS_DOWN = RvUtilGeom.negation( AXIS_UP );
  
  @NotNull
  public static final InputBinding BIND_MOUSE_PIVOT_ROTATE_3D = new InputBinding(
      "BIND_MOUSE_PIVOT_ROTATE_3D", new RvTranslation( "panelBindings.viewRotate3D" ), new MouseGesture( 1024 ) );
  @NotNull
  public static final InputBinding BIND_MOUSE_PICK_PIVOT_ROTATE_3D = new InputBinding(
      "BIND_MOUSE_PICK_PIVOT_ROTATE_3D", new RvTranslation( "panelBindings.viewPickRotate3D" ),
      new MouseGesture( 1024 + 128 ) );
  @NotNull
  public static final InputBinding BIND_MOUSE_STATION_ROTATE_3D = new InputBinding(
      "BIND_MOUSE_STATION_ROTATE_3D", new RvTranslation( "panelBindings.viewRotateStationary" ),
      new MouseGesture( 4096 ) );
  @NotNull
  public static final InputBinding BIND_MOUSE_PAN_3D = new InputBinding(
      "BIND_MOUSE_PAN_3D", new RvTranslation( "panelBindings.viewPan3D" ), new MouseGesture( 2048 ) );


  /**
   * @return list of preferences related to this class
   */
  @NotNull
  public static List<InputBinding> getBindings() {

    return RvUtil.listOf(
         BIND_MOUSE_PIVOT_ROTATE_3D,
         BIND_MOUSE_PICK_PIVOT_ROTATE_3D,
         BIND_MOUSE_STATION_ROTATE_3D,
         BIND_MOUSE_PAN_3D );
  }

  /**
   * User friendly description of this class keys
   * @return caption
   */
  @NotNull
  public static RvTranslation getCaption() {
    return new RvTranslation( "MySurvey_Core.ttc.view3D" );
  }

  private static final Set<Integer> KEYS_FLY = createKeys();

  /**
   * Allows to create the keys.
   * 
   * @return the keys to store
   */
  static Set<Integer> createKeys() {

    // The TreeSet drops duplicate key codes and keeps them in ascending order.
    final Set<Integer> keys = new TreeSet<>( RvUtil.listOf(
        Integer.valueOf( KeyEvent.VK_DOWN ),
        Integer.valueOf( KeyEvent.VK_LEFT ),
        Integer.valueOf( KeyEvent.VK_RIGHT ),
        Integer.valueOf( KeyEvent.VK_UP ),
        Integer.valueOf( KeyEvent.VK_ADD ),
        Integer.valueOf( KeyEvent.VK_SUBTRACT ),
        Integer.valueOf( KeyEvent.VK_PAGE_DOWN ),
        Integer.valueOf( KeyEvent.VK_PAGE_UP ) ) );
    return keys;
  }

  /**
   * rotation speed 3D
   */
  static double s_speedRotation3D = 5;

  /**
   * Indique si on est en fly mode (true) ou en fast mode (false)
   * @return true if flying false otherwise
   */
  boolean isConstrained() { return m_isConstrained;  }
      
  private boolean m_isConstrained;


  /**
   * Constructor.
   * 
   * @param p The panel to use.
   */
  ManipulatorFirstPerson( final RvPanel p, final boolean bIsConstraianed ) {
    super( p);
    m_isConstrained = bIsConstraianed;

    // Main and keypad arrows are bound to the same moves: up and down use the forward vectors of
    // FRONT and BACK, left and right use the back vectors of LEFT and RIGHT.
    addRelativeMove( KeyEvent.VK_UP, Directions.VignetteDirections.FRONT.forward() );
    addRelativeMove( KeyEvent.VK_KP_UP, Directions.VignetteDirections.FRONT.forward() );

    addRelativeMove( KeyEvent.VK_DOWN, Directions.VignetteDirections.BACK.forward() );
    addRelativeMove( KeyEvent.VK_KP_DOWN, Directions.VignetteDirections.BACK.forward() );

    addRelativeMove( KeyEvent.VK_LEFT, Directions.VignetteDirections.LEFT.back() );
    addRelativeMove( KeyEvent.VK_KP_LEFT, Directions.VignetteDirections.LEFT.back() );

    addRelativeMove( KeyEvent.VK_RIGHT, Directions.VignetteDirections.RIGHT.back() );

    addRelativeMove( KeyEvent.VK_KP_RIGHT, Directions.VignetteDirections.RIGHT.back() );

    // Control and Shift are registered with a zero displacement, so holding them adds no movement.
    addAbsoluteMove( KeyEvent.VK_CONTROL, Vector3d.zero() );
    addAbsoluteMove( KeyEvent.VK_SHIFT, Vector3d.zero() );

  }

  /**
   * Calculates a new look at matrix from the mouse rotation and the keyboard displacement.
   * 
   * @param currentLookAt Viewpoint matrix.
   * @param secondsElapsed Time since the last graphic refresh.
   * @return New viewpoint matrix.
   */
  @Override
  protected Mat4d calculateNewLookatMatrix( final Mat4d currentLookAt, final double secondsElapsed ) {

    // Returns null, leaving the view unchanged, only when there is no mouse rotation and the
    // displacement is zero.
    Mat4d mouseMovement = getMouseRotation( secondsElapsed );

    Vector3d displacement = calcMovePerSecond( currentLookAt );

    // nothing to do without mouse rotation nor displacement
    if (mouseMovement==null) {
      if ( displacement.lengthSquared() == 0 ) {
        return null;
      } else {
        // Keyboard-only moves reuse the rotation part of the current look-at, so the orientation
        // is kept.
        mouseMovement = RvMatrixTransformation.getRotationMatrix4( m_canvas.getLookAtInCommonSystem() );
      }
    }

    double speedUnitsPerSecond = ManipulatorStatic.s_fLinearSpeed3D;
    
    // The displacement is a rate scaled by elapsed time; for example, a speed factor of 0.5 at
    // 0.02 s scales it by 0.01.
    displacement.scale( computeSpeed( speedUnitsPerSecond ) * secondsElapsed  );


    // for consistent translation we need to get the eye from the panel
     if ( RvUtil.isNullOrEmpty( RvMatrixTransformation.getTranslation( mouseMovement ) ) ) {
      // When the rotation carries no translation, the eye is added so the result is an absolute
      // position rather than an offset from the origin.
      Point3d eye = new Point3d();
      m_canvas.getLookAtParameters( null, eye, null, null );
      displacement.add( eye );
    }

    Mat4d translation = RvMatrixTransformation.createIdentityMatrix();
    RvMatrixTransformation.setTranslation( translation, displacement );

    // Translation is the left operand, so it is applied after the rotation.
    Mat4d newLookAt = RvMatrixTransformation.prod( translation, mouseMovement );
    return newLookAt;
  }

  /**
   * Control the movement based on time
   *
   * @param currentLookAt look at matrix we start with
   * @return the displacement to add
   */
  protected abstract Vector3d calcMovePerSecond( Mat4d currentLookAt );


  /**
   * Draws the overlay.
   * @param panel panel we are manipulating
   */
  @SuppressWarnings( "unused" )
  @Override
  public boolean drawOverlay(final Graphics2D graphics, final FrameType type, final RvPanel panel) {

    isConstrained();

    return super.drawOverlay( graphics, type, panel ) ;
  }
  
    @Override
    protected boolean handleKey( final KeyEvent e ) {
        final int keyCode = e.getKeyCode();

        // In constrained mode the static keys are consumed here first; otherwise handleKeyCode is
        // tried before handleKey.
        final boolean staticVersion =  isConstrained() &&  ManipulatorStatic.KEYS_STATIC.contains( keyCode );

        return staticVersion || super.handleKeyCode( keyCode ) || super.handleKey( e );

  }

  /**
   * Calculates the rotation from the mouse.
   *
   * @param secondsElapsed time since last update
   * @return rotation to use
   */
  @ Nullable
  final protected Mat4d getMouseRotation( final double secondsElapsed ) {
    // Constrained mode only reacts to the pivot rotation bindings, through the static
    // manipulator's mouse matrix; pan and stationary bindings are ignored.
    if ( isConstrained() ) {
      if ( !isEngagedRotation() ) { //not rotation
        return null;
      }
	  final double speedRotation = computeSpeed( speedRotation( m_panel ) );
	  return ManipulatorStatic.calcMatrixMouse( m_canvas, m_mouseState,  getRotationWhenPressed(), speedRotation );
    }

    return calcMatrixWithPoint( secondsElapsed, m_transformWhenPressed ) ;
  }

  /**
   * Calculates the new transformation Matrix with based on 3D
   *
   * @param secondsElapsed Time since the last graphic refresh.
   * @param transformationWhenPressed Matrix transformation calculated when the
   * button is pressed
   * @return the new transformation Matrix
   */
   @Nullable
   private Mat4d calcMatrixWithPoint( final double secondsElapsed, final Mat4d transformationWhenPressed ) {
    Mat4d newLookAt =null;

    final RvConfiguration.MouseRotationType rotationType = ManipulatorStatic.getModePOVS();

    final  Vector2d deltaPX = getMouseDelta( m_canvas, m_mouseState, rotationType );

    final Vector2d deltaAngle = calcDeltaAngle( m_canvas, deltaPX );

    // Without a usable angle delta the view is left unchanged.
    if ( deltaAngle == null ) { // cant find a rotation
      return null;
    }

    // Precedence is pivot rotation, then pan, then stationary rotation; with none engaged the
    // result stays null.
    if ( isEngagedRotation() ) {// rotate pivot is ok
      // The pivot is the panel center.
      newLookAt= rotateAboutPivot( secondsElapsed, transformationWhenPressed, rotationType, deltaAngle, m_panel.getCenter().toPoint3d() ) ;
    }
    else if ( isEngaged( BIND_MOUSE_PAN_3D ) ) {// strafe
      newLookAt= strafe( secondsElapsed, transformationWhenPressed, deltaPX );
    } else if ( isEngaged( BIND_MOUSE_STATION_ROTATE_3D ) ) {// rotate station
      newLookAt= rotateStationary (secondsElapsed ) ;
    }

    return newLookAt ;
  }

  /**
   * @return true if mouse press is whit a rotation
   */
  private boolean isEngagedRotation() {
    return isEngaged( BIND_MOUSE_PIVOT_ROTATE_3D ) || isEngaged( BIND_MOUSE_PICK_PIVOT_ROTATE_3D );
  }

  /**
   * Rotates the view about the pivot.
   *
   * @param secondsElapsed Time since the last graphic refresh.
   * @param transformationWhenPressed Matrix transformation calculated when the button is pressed
   * @param rotationType mode PO/VS rotation
   * @param deltaAngle delta mouse x=horizontal angle, y=vertical angle
   * @param pt pivot
   * @return the new transformation Matrix
   */
  private  Mat4d rotateAboutPivot( final double secondsElapsed, final Mat4d transformationWhenPressed,
                                   final RvConfiguration.MouseRotationType rotationType, final  Vector2d deltaAngle, final  Point3d pt ) {
    Mat4d refLookAt;


    double speed;

    // MANUAL applies the total drag angle to the transform captured at press, independent of time;
    // the other modes rotate the current look-at at a rate scaled by elapsed seconds.
    if ( rotationType == RvConfiguration.MouseRotationType.MANUAL ) {
      speed = speedRotation( m_panel );
      refLookAt = transformationWhenPressed;
    } else {
      speed =  computeSpeed( speedRotation( m_panel ) );
      refLookAt = m_canvas.getLookAtInCommonSystem();
      speed *= secondsElapsed;
    }

    //rotate about pivot
    deltaAngle.scale( speed );

    return RvCanvas3D.rotateLookatAround( refLookAt, deltaAngle, pt );
  }

  /**
   * Translates the view with the mouse.
   *
   * @param secondsElapsed Time since the last graphic refresh.
   * @param transformationWhenPressed Matrix transformation calculated when the button is pressed
   * @param deltaPX delta mouse x,y in pixel dist
   * @return the new transformation Matrix
   */
  private Mat4d strafe( final double secondsElapsed, final Mat4d transformationWhenPressed, final Vector2d deltaPX ) {
    // translate
    double speed;
    final Mat4d refLookAt;

    // Pan ignores elapsed time: a 100 px drag from the press transform becomes 1.0 at this factor.
    speed = DEFAULT_TRANSLATE_SPEED_MOUSE;
    refLookAt = transformationWhenPressed;

    deltaPX.scale( speed );
    return RvCanvas3D.translateLookAt( refLookAt, deltaPX.xf(), deltaPX.yf(), false );
  }

  /**
   *
   * @param secondsElapsed  Time since the last graphic refresh.
   * @return rotation
   */
  private Mat4d rotateStationary( final double secondsElapsed ) {
    // Rotates in place: the eye translation is applied after the rotation, and when there is no
    // rotation only the eye translation is returned.
    final double speedRotation =  computeSpeed( speedRotation( m_panel ) ) * secondsElapsed ;
    final  Mat4d rotate = ManipulatorStatic.calcMatrixMouse( m_canvas, m_mouseState,  getRotationWhenPressed(), speedRotation );

    final Point3d eye = m_panel.getEyePosition();
    final Mat4d translate = RvMatrixTransformation.createIdentityMatrix();
    translate.setTranslation( eye.toVector3d() );

    if(rotate!=null){
      return RvMatrixTransformation.prod( translate, rotate );
    }
    return translate;
  }

  /**
   * @param e mouse event 
   * @return Returns true if one of the mouse bindings of this class is engaged.
   */
  @Override
  protected boolean isButtonReactive( final RvPanelMouseEvent e ) {


    // Depends only on the engaged bindings; the event itself is not read.
    return isEngaged( BIND_MOUSE_PIVOT_ROTATE_3D ) || isEngaged( BIND_MOUSE_PICK_PIVOT_ROTATE_3D ) ||
        isEngaged( BIND_MOUSE_STATION_ROTATE_3D ) || isEngaged( BIND_MOUSE_PAN_3D ) ;
  }

  /**
   * Returns the 3D rotation speed.
   * 
   * @return the 3D rotation speed
   */
  public static int getSpeed3D() {
    // The fractional part is truncated, so 5.7 is reported as 5.
    return (int) s_speedRotation3D;
  }

  /**
   * Set the 3D rotation speed.
   * 
   * @param valInt The value to set.
   */
  public static void setSpeed3D( final int valInt ) {
    s_speedRotation3D = (double) valInt;
  }
}
