package view.gen;

import static java.lang.Math.PI;
import static util.gen.RvUtil.clamp;
import static util.geom.RvMatrixTransformation.createIdentityMatrix;
import static util.geom.RvUtilGeom.deg2rad;
import static util.geom.RvUtilGeom.epsilonEqual;

import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;

import input.IGesture;
import input.InputBinding;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.jogamp.java3d.BranchGroup;

import properties.AbstractTool;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.config.RvConfiguration.MouseRotationType;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.picking.RvPickPointInfo;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPanelEvent.EventType;
import view.pov.RvPanelPointOfView;
import view.threed.RvCanvas3DRenderListener;
import view.threed.RvPanel3D;

public abstract class CameraManipulator extends AbstractTool
		implements RvCanvas3DRenderListener, IEventConsumer, RvPanelListener {

	@Nullable
	protected final RvPanel m_panel;
	@Nullable
	protected final RvCanvas3D m_canvas;
	@NotNull
	protected final KeyStateManager m_keyState;
	@NotNull
	protected final MouseState m_mouseState;

	public static final boolean NUMPAD_NAVIGATION = false;
	/**
	 * the transform of the camera when the user starts the interraction
	 */
	protected Mat4d m_transformWhenPressed;
	private double m_time;
	/** flag set while the user is dragging */
	protected boolean m_isDragging;

	private final Map<Integer, Movement> m_moves = new HashMap<>();
	/** held while a mouse event is handled (see update) */
	private final ReentrantLock m_mouseLock = new ReentrantLock();

	/**
	 * FROZEN has no panel or canvas. Its overrides keep update and clearInternalFields, which
	 * would otherwise use the canvas, from running.
	 */
	private static final CameraManipulator FROZEN = new CameraManipulator(null) {

		@Override
		public void update() {
		}
		@Override
		public void clearInternalFields() {
		}
		@Override
		public boolean attach() {
			return false;
		}
		@Override
		protected boolean handleKey(KeyEvent e) {
		    // Do nothing for the FROZEN instance
		    return false;
		}

		@Override
		protected boolean handleMouse(RvPanelMouseEvent e) {
		    // Do nothing for the FROZEN instance
		    return false;
		}
		@Override
		protected boolean handleDoubleClick(RvPanelMouseEvent e) {
			return false;
		}
		@Override
		protected boolean isButtonReactive(RvPanelMouseEvent e) {
			return false;
		}
	};

	protected static final double MODIFIER_SLOW = 0.2;
	protected static final double MODIFIER_FAST = 5;

	private static final boolean DEBUG_SHOW_DISPLACEMENT = false;

	protected void setTransformWhenPressed(Mat4d transformWhenPressed) {
		m_transformWhenPressed = transformWhenPressed;
	}

	public Mat4d getRotationWhenPressed() {
		// m_transformWhenPressed is null after a release or click until the next reactive press.
		return RvMatrixTransformation.getRotationMatrix4(m_transformWhenPressed);
	}

	/**
	 * Creates and attaches the manipulator of the given type.
	 * 
	 * @param p :
	 *            the panel on which you want to plug the manipulator
	 * @param type :
	 *            the type of manipulator, look in CameraManipulator to list all possible values.
	 * @return the new initialized CameraManipulator
	 */
	public static CameraManipulator initialize(RvPanel p, ManipTypes type) {
		CameraManipulator manipulator;
		switch (type) {
			case STATIONNARY : {
				if (p instanceof RvPanelPointOfView) {
					manipulator = new ManipulatorStatic((RvPanelPointOfView) p);
				} else {
					throw new UnsupportedOperationException("only POVS can be made static !");
				}
				break ;
			}
			case BIRDS_EYE: {
				manipulator = new ManipulatorPlanar(p);
				break;
			}
			case WALK :
			case CONSTRAINED_WALK: {
				manipulator = new ManipulatorWalk(p, type == ManipTypes.CONSTRAINED_WALK);
				break;
			}
			case FLY :
			case CONSTRAINED_FLY: {
				manipulator = new ManipulatorFly(p, type == ManipTypes.CONSTRAINED_FLY);
				break;
			}
			case NONE : {
	            // NONE, LEGACY and any other type share the FROZEN instance, which is returned
	            // without being attached.
	            return FROZEN;
			}
			default:
				return FROZEN;
		}
        manipulator.attach();
		return manipulator;
	}

	public enum NavAction {
		ROTATE,
		TRANSLATE
	}

	public enum ManipTypes {

		@Deprecated
		LEGACY,
		STATIONNARY,
		BIRDS_EYE,
		WALK,
		CONSTRAINED_WALK,
		FLY,
		CONSTRAINED_FLY,
		NONE

	}

	public enum MoveActionType {
		MOVE_RIGHT, MOVE_LEFT, MOVE_UP, MOVE_DOWN, MOVE_FORWARD, MOVE_BACKWARD;

		public void apply(RvPanel parentPanel) {
			Matrices.Mat4d mtx = parentPanel.move(this);
			if (mtx!=null) {
				parentPanel.canvas().setLookAt(mtx, null, true);
			}
		}
	}

	private static class Movement {
		final Vector3d move;
		final boolean absolute;

		private Movement(Vector3d move, boolean absolute) {
			this.move = move;
			this.absolute = absolute;
		}

	}

	protected final void addRelativeMove(int keyCode, Vector3d vec) {
		// Registering the same key again replaces the earlier movement.
		m_moves.put(keyCode, new Movement(vec, false));
	}

	protected final void addAbsoluteMove(int keyCode, Vector3d vec) {
		m_moves.put(keyCode, new Movement(vec, true));
	}

	protected CameraManipulator(RvPanel p) {
		m_panel = p;
		m_canvas = (p == null) ? null : p.canvas();
		m_keyState = new KeyStateManager();
		m_mouseState = new MouseState();
	}

	/**
	 * Status Change, all listeners attach themselves, the object is controled by the user
	 */
	@Override
	public boolean attach() {
		// Elapsed time for the first update is measured from attach.
		m_time = System.currentTimeMillis() / 1000.0;
		if (m_canvas != null)
			m_canvas.addRenderListener(this);

		if (m_panel != null) {
			m_panel.addListener(this);
			// the panels hand their mouse and key events to the application's event consumers, and
			// draw its overlay contributors
			RvAppState.ifCurrent(as -> {
				as.pushConsumer(this);
				as.addOverlayContributor(this);
			});
		}

		return super.attach();

	}

	@Override
	public boolean drawOverlay(java.awt.Graphics2D graphics, FrameType type, RvPanel panel) {
		if (m_isDragging) {
			if (DEBUG_SHOW_DISPLACEMENT) {
				drawCurrentMouseDisplacement(graphics);
			}
			drawCurrentRotationCenter(graphics);
		}
		return false;
	}

	private void drawCurrentRotationCenter(Graphics2D graphics) {
		// Dereferences both canvas and panel. It is only reached while dragging.
		if (!m_canvas.lockPosition()) {
			Point3f center = m_panel.getCenter();
			RvUtilJava2D.drawCircleVertex(center, 10, m_canvas, graphics, Color.WHITE, Color.GREEN, true, true,
					RvDisplay3DManager.fillCompositeSelected);
		}
	}

	private void drawCurrentMouseDisplacement(Graphics2D graphics) {
		m_mouseState.mousePosWhenDown.ifPresent(posWhenDown -> {
			Point2d mousePos = m_mouseState.mousePos;
			RvUtilJava2D.drawCircleVertex(posWhenDown.x, posWhenDown.y, 10, graphics, Color.DARK_GRAY, Color.ORANGE,
					true, true, RvDisplay3DManager.fillCompositeSelected);
			if (mousePos != null) {
				RvUtilJava2D.drawCircleVertex(mousePos.x, mousePos.y, 5, graphics, Color.DARK_GRAY, Color.blue, true,
						true, RvDisplay3DManager.fillCompositeSelected);
				RvUtilJava2D.drawLine(graphics, mousePos, posWhenDown, null);
			}
		});
	}

	/**
	 * true only if the panel that is given is the same as the one of the manipulator
	 */
	@Override
	public boolean isActive(RvPanel do_panel) {
		if (do_panel == m_panel) {
			return true;
		}
		return false;
	}

	@Override
	public void panelEventHappened(RvPanelEvent e) {

		// reset keyboard states on enter/exit event
		if (e.getType() == EventType.EVT_TYPE_MOUSE_LEAVE || e.getType() == EventType.EVT_TYPE_MOUSE_ENTER) {
			// Clearing on enter and leave keeps keys released outside the panel from staying down.
			m_keyState.resetStates();
		}

		m_mouseState.handle(e);

	}

	@Override
	public void update() {

		final double now = System.currentTimeMillis() / 1000.0;
		// Caps the step at 0.05 s so a long gap between frames, such as the first update after
		// attach or a stall, can't make one big jump. A 2 s gap still moves the camera as if 0.05
		// s had passed. The time is stored before the null check so it keeps advancing either way.
		final double secondsElapsed = Math.min(now - m_time, 0.05);
		m_time = now;

		if (m_canvas == null || m_panel == null)
			return;


		// the renderer calls this holding the AWT lock (X11 locks the GL surface with it) while a
		// mouse event being handled may wait for that lock (cursor, screen bounds): this frame's
		// move is skipped rather than waited for, else each would wait for the other
		if (canCurrentlyMove(null) && m_mouseLock.tryLock()) {
			try {
				final Mat4d mtxCurrent = m_canvas.getLookAtInCommonSystem();
				Mat4d mtx = calculateNewLookatMatrix(mtxCurrent, secondsElapsed);
				// The look-at is only set when it changed by more than 1e-6. This avoids a redundant
				// setLookAt and optimizeRendering every frame.
				if (mtx != null && !mtxCurrent.epsilonEquals(mtx, 1E-6)) {
					m_canvas.setLookAt(mtx, null, true);
					m_panel.optimizeRendering();
				}
			} finally {
				m_mouseLock.unlock();
			}
		}
		super.update();
	}

	private boolean canCurrentlyMove(@Nullable RvPanelMouseEvent e) {
		// A double-click can move the camera with no key or button held. m_panel must be non-null
		// here.
		boolean bEventMayMove = (e != null && e.eventType == RvPanelMouseEvent.Type.MOUSE_DOUBLE_CLICKED);
		boolean anyMouseButtonDown = m_mouseState.anyMouseButtonDown();
		// Only keys bound in m_moves count. Other keys never start a move.
		boolean anyKeyDown = m_keyState.isAnyKeyDown(m_moves.keySet().toArray(new Integer[0]));
		if ((!anyKeyDown && !anyMouseButtonDown && !bEventMayMove)
			|| !m_panel.canCurrentlyMoveByMouse()) {
			return false;
		}
		return true;
	}

	@Nullable
	protected Mat4d calculateNewLookatMatrix(Mat4d currentLookAt, double secondsElapsed) {
		return null;
	}

	@Override
	public boolean onRenderPhase(Phases phase) {
		// The camera is updated before rendering. In other phases a redraw is requested while any
		// mouse button is down.
		if (phase == Phases.PRE_RENDER) {
			update();
			return false;
		}
		return needsRedraw();
	}

	protected boolean needsRedraw() {
		return m_mouseState.anyMouseButtonDown();
	}

	@Override
	protected void updateBG(BranchGroup bg) {
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {

		m_keyState.consumeKeyEvent(e);

		// Key state tracks every event, but bindings act only on events from this panel, once a
		// key press (its release and typed events would act again).
		if (e.getSource() == m_panel && e.getID() == KeyEvent.KEY_PRESSED) {
			if (handleKey(e)) {
				m_panel.forcePanelToRedraw();
				return true;
			}

		}

		return false;
	}

	protected boolean handleKey(KeyEvent e) {
		boolean hasEaten = false;

		switch (e.getKeyCode()) {
		case KeyEvent.VK_HOME:
		case KeyEvent.VK_DIVIDE:
                        hasEaten = true;
                        m_panel.resetCameraPosition();
                        break;
                        
                case KeyEvent.VK_EQUALS:
                case KeyEvent.VK_ADD:
                        hasEaten = true;
                        m_panel.move(MoveActionType.MOVE_FORWARD);
                        break;
                case KeyEvent.VK_6:
                case KeyEvent.VK_SUBTRACT:
                        hasEaten = true;
                        m_panel.move(MoveActionType.MOVE_BACKWARD);
                        break;
                default :
                        break;
                }
		return hasEaten;
	}

	@Override
	public synchronized String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append("panel : ");
		if (m_panel != null) {
			builder.append(m_panel.type().concat(" ").concat(m_panel.name()));
		} else {
			builder.append("null");
		}
		builder.append("\n");

		builder.append("m_mouseState : ");
		builder.append(m_mouseState.toString());
		builder.append("\n");

		return builder.toString();

	}

	@Override
	public boolean consumeMouseEvent(RvPanelMouseEvent e) {
		m_mouseLock.lock();
		try {
			boolean handleMouseResult = handleMouse(e);

			if (this.m_panel != null) {
				// handleMouse runs first, so the mouse state is already updated when canCurrentlyMove
				// reads it. Presses never take this path, so they only refresh the cursor.
				if (e.sourcePanel == this.m_panel && canCurrentlyMove(e) && handleMouseResult
						&& e.eventType != RvPanelMouseEvent.Type.MOUSE_PRESSED) {
					m_panel.setCursor("MOVING");
					m_panel.forcePanelToRedraw();
					// The event is consumed only once a drag has passed the threshold.
					return e.consumeIfTrue(m_isDragging);
				}
				if (!e.isConsumed()) {
					m_panel.updateCursor();
				}

			}

			return false;
		} finally {
			m_mouseLock.unlock();
		}
	}

	protected Vector3d getRawDisplacement(Mat4d mtxCurrent) {
		Vector3d displacement = new Vector3d(0, 0, 0);
		m_moves.forEach((key, movement) -> {
			if (!m_keyState.isKeyDown(key)) {
				return;
			}
			Vector3d vector = new Vector3d(movement.move);

			// Relative moves are transformed by the current look-at so they follow the camera.
			// Absolute moves are used as given. All held keys add up, so opposite keys cancel.
			if (!movement.absolute) {
				mtxCurrent.transform(vector);
			}

			displacement.add(vector);
		});
		return displacement;
	}

	/**
	 * Default mouse handling of the manipulator
	 */
	protected boolean handleMouse(RvPanelMouseEvent e) {

		// make sure we are the owner of the event, unless we are consuming some kind of dragging event
		if (isMyPanel(e) || m_isDragging) {

			// Mouse state is only fed by events from this panel. Events from other panels are
			// still handled while a drag is in progress.
			if (isMyPanel(e)) {
				m_mouseState.updateWith(e);
			}

			RvPanelMouseEvent.Type eventType = e.eventType;

			if (!e.isSelectedElementUnderMouse() && canCurrentlyMove(e)) {

				switch (eventType) {
				case MOUSE_PRESSED:
					if (isButtonReactive(e)) {
						// Drag computations are relative to the look-at stored here. Dragging
						// stays false until the threshold is passed.
						setTransformWhenPressed(m_canvas.getLookAtInCommonSystem());
						m_isDragging = false;
						// The press is left unconsumed while the panel is trying to edit.
						return e.consumeIfTrue(!m_panel.isTryingToEdit());
					}
					// a non reactive button ends the interaction like a release

				case MOUSE_RELEASED:
					setTransformWhenPressed(null);
					boolean wasDragging = m_isDragging;
					m_isDragging = false;
					// A release is consumed only if a drag happened, so a plain click still
					// reaches other listeners.
					return e.consumeIfTrue(wasDragging);

				case MOUSE_CLICKED:
					setTransformWhenPressed(null);
					m_isDragging = false;
					return false;
					
				case MOUSE_DRAGGED:
					if (isButtonReactive(e)) {
						m_mouseState.mousePosWhenDown.ifPresent((p) -> {
							// Uses |= so dragging stays set after the threshold is crossed, even
							// if the pointer comes back near where it went down.
							m_isDragging |= m_panel.isThresholdedForDrag(e, p.x, p.y);
						});
					}

					return e.consumeIfTrue(m_isDragging);
					
				case MOUSE_DOUBLE_CLICKED:
					return handleDoubleClick(e);

				default:
					break;
				}
			} else {
				// A release ends a drag even over a selected element or when movement is not
				// allowed.
				if (m_isDragging && eventType == RvPanelMouseEvent.Type.MOUSE_RELEASED) {
					m_isDragging = false;
				}
			}

			return false;
		} else
			return false;
	}

	private boolean isMyPanel(RvPanelMouseEvent e) {
		if (e.sourcePanel == m_panel) {
			return true;
		}
		return false;
	}

	/**
	 * De default behavior for the double click event
	 * 
	 * @param me : the event
	 * @return true if the triggered event has effectively happened
	 */
	protected boolean handleDoubleClick(RvPanelMouseEvent me) {
		// in create mode the double click ends the item (RvPanel) and nothing else
		if(me.isConsumed() || RvEditContextManager.getCurrent().createModeIsOn()) return false;
		
			RvDEElement elHovered = me.state.hoveredItem;
			RvDEElement elPreSelect = me.state.selectedItemBeforeMousePressed;
			RvDEElement elSelected = RvSelectionManager.getSelectedElement();
			RvDEElement elPreHovered = me.state.previousHoveredItem;
			
			RvPickPointInfo situation = me.state.getPickingSituationWhenMouseWasPressed();	
			RvDEElement element = RvUtil.firstNotNull(elHovered,elPreSelect, elSelected,elPreHovered);
		
			// try to get the point from the picking
			Point3d point3d = me.state.pickManager.pickedPointInCommonSystem;
			
			Point3d apointInSight;
			// The picked point is preferred. Otherwise the target is the eye plus the click
			// direction, taken from the press-time pick ray when it exists, else from the current
			// mouse coordinates.
			if(point3d != null) {
				apointInSight = point3d;
			} else {			
				
				Vector3d clickedDirection = (situation == null ||situation.getPickRay() == null)?
					m_canvas.getClickedDirection(me.mouseX, me.mouseY, null):
					situation.getPickRay().clickedDirection;
				Point3d eye = new Point3d();
				m_canvas.getLookAtParameters(null, eye, null, null);
				apointInSight = RvUtilGeom.additionne(eye, clickedDirection);
			}
			
			m_panel.rotateToLookAt(apointInSight, elHovered, me.isControlDown);
			return me.consume();
	}

	protected abstract boolean isButtonReactive(RvPanelMouseEvent e) ;

	@Override
	protected void clearInternalFields() {
		// Requires a non-null canvas.
		m_canvas.removeRenderListener(this);
		m_panel.removeListener(this);
		RvAppState.ifCurrent(as -> {
			as.removeConsumer(this);
			as.removeOverlayContributor(this);
		});

	}

	static Vector2d calcDeltaAngle(RvCanvas3D canvas, Vector2d deltaPX) {

		Vector2d deltaPercent = calcDeltaPercent(canvas, deltaPX);
		if (deltaPercent == null) {
			return null;
		}
		final int width = canvas.getWidth();
		final int height = canvas.getHeight();

		final double fovX = canvas.fieldOfView();
		// The vertical field of view follows the aspect ratio. With fovX 1.0 on an 800x600 canvas,
		// fovY is 0.75, so a drag of (80, 60) px gives angles of (0.1, 0.075).
		final double fovY = fovX * height / width;

		return new Vector2d(fovX * deltaPercent.x, fovY * deltaPercent.y);
	}

	// convertir delta pixels to percentage of the canvabs
	static Vector2d calcDeltaPercent(RvCanvas3D canvas, Vector2d deltaPX) {
		if (deltaPX == null) {
			return null;
		}
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// Converts pixels to a fraction of the canvas: 80 px on an 800 px wide canvas gives 0.1. A
		// null delta gives null.
		return new Vector2d(deltaPX.x / width, deltaPX.y / height);

	}

	/**
	 * Returns the mouse Delta according to the MouseRotationType.
	 */
	static Vector2d getMouseDelta(RvCanvas3D canvas, MouseState mouseState, MouseRotationType rotationType) {
		if (rotationType == MouseRotationType.SMOOTH) {
			return ManipulatorStatic.getMoveDeltaAuto(mouseState, canvas);
		} else {
			return mouseState.getDelta();
		}
	}

	/**
	 * calculate the new LookAt matrix when we rotate
	 * 
	 * @param referenceRotation
	 *            the reference rotation
	 * @param deltaAngle:
	 *            the relative angles
	 */
	public static Mat4d calcRotated(Mat4d referenceRotation, Vector2d deltaAngle) {
		Mat4d rotationH = createIdentityMatrix();
		Mat4d rotationV = createIdentityMatrix();
		Vector3d rollPitchYaw = RvMatrixTransformation.getRollPitchYawConstrained(referenceRotation);
		double deltaPitch = deltaAngle.x;
		double deltaRoll = deltaAngle.y;
		// limit is 90° − 5° = 85°, about 1.4835 rad. A single delta is also clamped to it.
		double limit = Math.PI / 2 - deg2rad(5);
		deltaRoll = clamp(deltaRoll, -limit, limit);			// limit the roll
		// When the z component is not within 0.1 rad of zero, x is folded into [-π/2, π/2] by
		// adding or subtracting π. For example, x = 2.0 becomes about -1.14 before the limit test.
		if (!epsilonEqual(0, rollPitchYaw.z, 0.1)) {
			if (rollPitchYaw.x > PI / 2) {
				rollPitchYaw.x -= PI;
			} else if (rollPitchYaw.x < -PI / 2) {
				rollPitchYaw.x += PI;
			}
		}

		// A vertical step that would carry x past ±limit is dropped entirely, not shortened. A
		// step back toward the horizon is still applied.
		boolean isOverUp = rollPitchYaw.x + deltaRoll > limit && deltaRoll > 0;
		boolean isUnderDown = rollPitchYaw.x + deltaRoll < -limit && deltaRoll < 0;

		rotationH.rotY(deltaPitch);
		if (!isUnderDown && !isOverUp) {
			rotationV.rotX(deltaRoll);
		}

		// Order matters: rotationH comes before the reference and rotationV after it. Swapping
		// them changes the axes the two rotations are taken about.
		return RvMatrixTransformation.prod(rotationH, referenceRotation, rotationV);
	}


	/**
	 * Any other panel type gets a rotation speed of 0.
	 */
	static double speedRotation(RvPanel panel) {
		if (panel instanceof RvPanel3D) {
			return ManipulatorFirstPerson.s_speedRotation3D;
		} else if(panel instanceof RvPanelPointOfView) {
			return ManipulatorStatic.s_speedRotationPOV;
		}
		return 0;

	}

	/**
	 * true if a move is bound to the given key code in this manipulator
	 */
	protected final boolean handleKeyCode(int keyCode) {
		return m_moves.containsKey(keyCode);
	}

	/**
	 * 
	 * @param baseSpeed the base speed for this movement
	 * @return same speed or several times speed depending on user input
	 */
	protected double computeSpeed(final double baseSpeed) {

		double speed = baseSpeed;

		// Both modifiers multiply, so Ctrl+Shift gives 0.2 × 5 = 1.0, the base speed.
		if (m_keyState.isKeyDown(KeyEvent.VK_CONTROL)) {
			speed *= MODIFIER_SLOW;
		}

		if (m_keyState.isKeyDown(KeyEvent.VK_SHIFT)) {
			speed *= MODIFIER_FAST;
		}

		return speed;
	}

	protected boolean mouseIsDown() {
		return m_mouseState.anyMouseButtonDown();
	}

	public static boolean readConfigLine(List<String> vParams) {
		ManipulatorFirstPerson.BIND_MOUSE_PAN_3D.getName();
		return false;
	}

	public boolean isEngaged(InputBinding binding) {
		for(IGesture g : binding.getGestures()){
			// A gesture counts only when both the mouse and the key states match it. One matching
			// gesture is enough.
			if(m_mouseState.isEngaged(g) && m_keyState.isEngaged(g)) return true;
		}
		return false;
	}

}
