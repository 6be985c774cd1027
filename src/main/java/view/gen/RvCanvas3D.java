package view.gen;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.project.RvProject;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import octree.OctreeTask;
import octree.PickPointCloudParameters;
import octree.RvOctreeContext;
import octree.RvPointCloudOctreeNode;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.J3DGraphics2D;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PointLight;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Screen3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickIntersection;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.universe.SimpleUniverse;

import pov.RvPov;

import properties.AbstractTool;

import tuples.Col3f;
import tuples.Matrices.Mat4d;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.gen.RvBoundingBox;
import util.graphics.RvNavigationHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.picking.RvPickPointInfo;

import view.threed.RvCanvas3DRenderListener;

/**
 * The Java3D canvas every panel draws in. It owns its universe, the camera (a pose in the common
 * system, i.e. the view platform transform: eye at its translation, looking along its local -Z
 * with +Y up), the projection (perspective field of view or orthographic scale, clip distances),
 * the scene graph manager that holds the displayed items, octrees and stations, and the render
 * listeners and 2D overlay drawn around each frame.
 */
public class RvCanvas3D extends Canvas3D {

	private static final long serialVersionUID = 1L;

	public enum ProjectionMode {
		PERSPECTIVE, ORTHOGRAPHIC
	}

	/** The little axes drawn in a corner to show the orientation of the view. */
	public enum OrientationHelperType {
		NONE, AXES, ESON
	}

	/** metres per pixel of a screen when the Screen3D tells nothing */
	private static final double DEFAULT_PHYSICAL_PIXEL = 0.0254 / 90.0;
	private static final double MIN_FOV = 1e-4;

	private static final Map<String, Appearance> s_appearances = new HashMap<>();

	private static int s_ids = 0;

	private final int m_id;
	private final RvPanel m_panel;
	private final RvConfigurationManager m_params;
	private final boolean m_bOffScreen;
	private SimpleUniverse m_universe;
	private Canvas3D m_offScreenCanvas;
	/** A frame asked for by getOffScreenCanvasBufferedImage, read at the end of the next render. */
	private final java.util.concurrent.atomic.AtomicReference<java.util.concurrent.CompletableFuture<BufferedImage>> m_frameRequest = new java.util.concurrent.atomic.AtomicReference<>();

	private final BranchGroup m_root = RvScenegraphHelper.createBG("CANVAS ROOT");
	private final TransformGroup m_miscGroupTG = RvScenegraphHelper.createTG("MISC TRANSFORMGROUP", true);
	private final BranchGroup m_locatorRepParent = RvScenegraphHelper.createBG("LOCATOR REPRESENTATIONS");
	private final BranchGroup m_lightsBG = RvScenegraphHelper.createBG("LIGHTS");
	private final Background m_background = new Background(0f, 0f, 0f);
	private final DirectionalLight[] m_directionalLights = {
			new DirectionalLight(new Col3f(1f, 1f, 1f), new org.jogamp.vecmath.Vector3f(-1f, -1f, -1f)),
			new DirectionalLight(new Col3f(1f, 1f, 1f), new org.jogamp.vecmath.Vector3f(1f, 1f, 1f)) };
	private final PointLight m_pointLight = new PointLight();
	private boolean m_bPointLightOn = false;
	private boolean m_bRootAdded = false;

	private final RvScenegraphManagerLight m_sceneGraphManager;
	private final RvNavigationHelper m_navigationHelper;
	private PickCanvas m_pickCanvas;

	/** camera pose in the common system (camera to common) */
	private final Mat4d m_lookAt = new Mat4d();
	private ProjectionMode m_projectionMode = ProjectionMode.PERSPECTIVE;
	private double m_fov = Math.PI / 4;
	private double m_fovMin = 0.01;
	private double m_fovMax = 2.5;
	private double m_frontClip = 0.1;
	private double m_backClip = 1000;
	/** orthographic scale: screen metres per virtual metre */
	private double m_parallelScreenScale = 0.01;
	/** sighting distance: from the eye to the point looked at */
	private float m_distVisee = 10f;
	private final Point3d m_rotationPivot = new Point3d();
	private boolean m_bLockPosition = false;
	private boolean m_bAutoAdjustLookAtWhenSingleItemDisplayed = true;
	private boolean m_bAutoManageDisplayedItems = true;
	private boolean m_bAllowPickedStructurePicking = true;
	private boolean m_bWithDisplayedItemsInfo = false;
	private boolean m_bDrawOrientationHelper = false;
	private OrientationHelperType m_orientationHelperType = OrientationHelperType.AXES;
	private boolean m_bShown = true;
	private RvPov m_pointOfView = null;

	private final List<RvCanvas3DRenderListener> m_renderListeners = new CopyOnWriteArrayList<>();
	private final List<AbstractTool> m_supportTools = new CopyOnWriteArrayList<>();
	private volatile boolean m_bOverlayValid = false;
	private BufferedImage m_overlayImage;

	private long m_frames = 0;
	private long m_fpsStart = System.currentTimeMillis();
	private double m_fps = 0;

	private OctreeTask m_octreeTask = null;
	private int m_octreeLimitDepth = -1;
	/** point budget and counts of the point clouds shown in this canvas */
	private final octree.RvPointCloudOctree.OctreePointInfo m_pointInfo = new octree.RvPointCloudOctree.OctreePointInfo(null);

	public RvCanvas3D(GraphicsConfiguration gc, boolean offScreen, RvConfigurationManager params, RvPanel panel) {
		super(gc != null ? gc : SimpleUniverse.getPreferredConfiguration(), offScreen);
		synchronized (RvCanvas3D.class) {
			m_id = ++s_ids;
		}
		m_panel = panel;
		m_params = params;
		m_bOffScreen = offScreen;
		m_navigationHelper = new RvNavigationHelper(params);
		// the point size ratio of the settings (their changes come through updatePointSize)
		m_pointInfo.setPointSizeRatio(RvAppState.getCurrent() != null ? RvAppState.getCurrent().getPointCloudPointSizeHR() : 1);
		// eye at the origin: no look-at chosen yet (see RvPanel.isLookatUserDefined)
		m_lookAt.setIdentity();

		if (!offScreen) {
			m_universe = new SimpleUniverse(this);
			View view = getView();
			view.setFrontClipDistance(m_frontClip);
			view.setBackClipDistance(m_backClip);
			view.setFieldOfView(m_fov);
			view.setScreenScale(m_parallelScreenScale);
			view.setMinimumFrameCycleTime(15);
			applyLookAtToView();
		}

		BoundingSphere everywhere = new BoundingSphere(new org.jogamp.vecmath.Point3d(), Double.MAX_VALUE);
		m_background.setApplicationBounds(everywhere);
		m_background.setCapability(Background.ALLOW_COLOR_WRITE);
		m_root.addChild(m_background);
		for (DirectionalLight l : m_directionalLights) {
			l.setInfluencingBounds(everywhere);
			l.setCapability(DirectionalLight.ALLOW_STATE_WRITE);
			l.setCapability(DirectionalLight.ALLOW_COLOR_WRITE);
			m_lightsBG.addChild(l);
		}
		m_pointLight.setInfluencingBounds(everywhere);
		m_pointLight.setCapability(PointLight.ALLOW_STATE_WRITE);
		m_pointLight.setCapability(PointLight.ALLOW_POSITION_WRITE);
		m_pointLight.setEnable(false);
		m_lightsBG.addChild(m_pointLight);
		m_root.addChild(m_lightsBG);
		m_root.addChild(m_miscGroupTG);
		m_root.addChild(m_locatorRepParent);

		m_sceneGraphManager = new RvScenegraphManagerLight(this);
		m_root.addChild(m_sceneGraphManager.rootGroup());
	}

	/* ============================================================================================
	 * identity, panel, universe
	 * ========================================================================================== */

	public int id() { return m_id; }

	public RvPanel panel() { return m_panel; }

	public RvScenegraphManagerLight getSceneGraphManager() { return m_sceneGraphManager; }

	public RvNavigationHelper getNavigationHelper() { return m_navigationHelper; }

	public TransformGroup miscGroupTG() { return m_miscGroupTG; }

	/** the group the station (point of view) representations hang on */
	public BranchGroup getLocatorRepParent() { return m_locatorRepParent; }

	/** the group the nodes of this octree context are shown under */
	public octree.RvOctreeContextGroup getOctreeContextGroup(RvOctreeContext context, IRvProject project) {
		return m_sceneGraphManager.getScenegraph(project).getOctreeGroup(context);
	}

	/** Makes the scene of this canvas live. With bCompile the root is compiled first. */
	public synchronized void addRootToUniverse(boolean bCompile) {
		if (m_bRootAdded || m_universe == null)
			return;
		if (bCompile)
			m_root.compile();
		m_universe.addBranchGraph(m_root);
		m_bRootAdded = true;
	}

	/** The canvas follows the application: the opened projects are shown and kept up to date. */
	public void plugMeToApp() {
		addRootToUniverse(false);
		setPickCanvas();
		m_sceneGraphManager.plugToApplication();
	}

	public void setPickCanvas() {
		m_pickCanvas = new PickCanvas(this, m_root);
		m_pickCanvas.setMode(PickCanvas.GEOMETRY_INTERSECT_INFO);
	}

	public PickCanvas pickCanvas() {
		if (m_pickCanvas == null)
			setPickCanvas();
		return m_pickCanvas;
	}

	public Point3d getPickedIntersection(PickResult result) {
		if (result == null || result.numIntersections() == 0)
			return null;
		PickIntersection pi = result.getIntersection(0);
		return pi == null || pi.getPointCoordinatesVW() == null ? null : new Point3d(pi.getPointCoordinatesVW());
	}

	public void setOffScreenCanvas(Canvas3D offScreen) { m_offScreenCanvas = offScreen; }

	/**
	 * The image the view shows: its next frame (points at their drawn size, overlay included), read
	 * from the canvas once drawn. A canvas that draws nothing within 2 s (not shown) is rendered
	 * through the offscreen canvas attached to the same view.
	 */
	public BufferedImage getOffScreenCanvasBufferedImage() {
		java.util.concurrent.CompletableFuture<BufferedImage> frame = m_frameRequest.updateAndGet(f -> f != null ? f : new java.util.concurrent.CompletableFuture<>());
		getView().repaint();
		try {
			return frame.get(2, java.util.concurrent.TimeUnit.SECONDS);
		} catch (InterruptedException | java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
			return renderOffScreen();
		}
	}

	/** The frame just drawn (the back buffer, before the swap), top row first. */
	private BufferedImage readFrame() {
		int w = widthPx(), h = heightPx();
		java.nio.IntBuffer pixels = java.nio.IntBuffer.allocate(w * h);
		com.jogamp.opengl.GLContext.getCurrentGL().glReadPixels(0, 0, w, h, com.jogamp.opengl.GL.GL_BGRA, com.jogamp.opengl.GL2.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			img.setRGB(0, h - 1 - y, w, 1, pixels.array(), y * w, w);
		return img;
	}

	private BufferedImage renderOffScreen() {
		Canvas3D off = m_offScreenCanvas;
		int w = Math.max(1, getWidth());
		int h = Math.max(1, getHeight());
		if (off == null)
			return null;
		Screen3D sOn = getScreen3D();
		Screen3D sOff = off.getScreen3D();
		sOff.setSize(sOn.getSize());
		sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth());
		sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight());
		off.setSize(w, h);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		ImageComponent2D buffer = new ImageComponent2D(ImageComponent.FORMAT_RGBA, img);
		buffer.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
		off.setOffScreenBuffer(buffer);
		off.renderOffScreenBuffer();
		off.waitForOffScreenRendering();
		return off.getOffScreenBuffer().getImage();
	}

	public void setShown(boolean val) {
		m_bShown = val;
		if (val && !isRendererRunning())
			startRenderer();
		else if (!val && isRendererRunning())
			stopRenderer();
	}

	public boolean isActive() { return m_bShown && isShowing(); }

	/** Detaches the scene and stops following the application. */
	public void closeMe() {
		m_sceneGraphManager.unplugFromApplication();
		if (m_octreeTask != null) {
			m_octreeTask.updateOctreeNodesDisplayed(false);
		}
		if (m_universe != null) {
			m_universe.getViewer().getView().removeAllCanvas3Ds();
			m_universe.cleanup();
			m_universe = null;
		}
		m_renderListeners.clear();
	}

	public void applyCustomName() {
		if (m_panel != null && m_panel.name() != null)
			setName(m_panel.name());
	}

	public String getMyDescription(boolean bWithProjection, boolean bWithCamera, boolean bWithContent, boolean bWithFps) {
		StringBuilder sb = new StringBuilder("canvas ").append(m_id);
		if (bWithProjection)
			sb.append(", ").append(m_projectionMode).append(", fov ").append(String.format("%.3f", m_fov))
					.append(", clip [").append(m_frontClip).append(", ").append(m_backClip).append("]");
		if (bWithCamera)
			sb.append(", eye ").append(viewPositionInCommonSystem()).append(", towards ").append(getTowards());
		if (bWithContent)
			sb.append(", items ").append(nbItems());
		if (bWithFps)
			sb.append(", ").append(String.format("%.1f", getFPS())).append(" fps");
		return sb.toString();
	}

	/* ============================================================================================
	 * camera
	 * ========================================================================================== */

	/** copy of the camera pose in the common system */
	public synchronized Mat4d getLookAtInCommonSystem() { return new Mat4d(m_lookAt); }

	/** camera pose as a Transform3D, in the common system */
	public synchronized Transform3D getLookAt() { return new Transform3D(m_lookAt); }

	/** camera pose expressed in the data system of this project (common system for null) */
	public synchronized Mat4d getLookAt(IRvProject project) {
		if (project == null || !project.matrixDataToCommonExists())
			return new Mat4d(m_lookAt);
		Mat4d m = new Mat4d(project.getMatCommonToData(false));
		m.mul(m_lookAt);
		return m;
	}

	/** Sets the camera pose, given in the data system of the project (common system for null). */
	public void setLookAt(Mat4d pose, IRvProject project, boolean bRedraw) {
		if (pose == null)
			return;
		Mat4d m = new Mat4d(pose);
		if (project != null && project.matrixDataToCommonExists()) {
			Mat4d toCommon = new Mat4d(project.getMatDataToCommon(false));
			toCommon.mul(m);
			m = toCommon;
		}
		synchronized (this) {
			m_lookAt.set(m);
		}
		applyLookAtToView();
		if (bRedraw)
			redraw();
	}

	/** Sets the camera at the eye, looking at the target, up as near +Y as possible. */
	public void setLookAt(Point3d eye, IRvProject eyeProject, Point3d target, IRvProject targetProject,
			boolean bAdjustDistVisee, boolean bRedraw) {
		setLookAt(eye, eyeProject, target, targetProject, null, null, bAdjustDistVisee, bRedraw);
	}

	/** Sets the camera at the eye, looking at the target, with this up vector (+Y for null). */
	public void setLookAt(Point3d eye, IRvProject eyeProject, Point3d target, IRvProject targetProject, Vector3d up,
			IRvProject upProject, boolean bAdjustDistVisee, boolean bRedraw) {
		if (eye == null || target == null)
			return;
		Point3d e = IRvProject.data2Common(eye, eyeProject);
		Point3d t = IRvProject.data2Common(target, targetProject);
		Vector3d u = up == null ? new Vector3d(0, 1, 0) : IRvProject.data2Common(up, upProject);
		Mat4d pose = lookAtPose(e, t, u);
		if (pose == null)
			return;
		if (bAdjustDistVisee)
			m_distVisee = (float) Math.max(e.distance(t), 1e-3);
		setLookAt(pose, null, bRedraw);
	}

	/**
	 * Camera pose (camera to world) for an eye looking at a target: local -Z points to the target,
	 * local +Y is the up vector made orthogonal. Null when eye and target are the same point; an
	 * up vector along the sight line is replaced by the world X or Z axis.
	 */
	public static Mat4d lookAtPose(Point3d eye, Point3d target, Vector3d up) {
		Vector3d forward = new Vector3d(target.x - eye.x, target.y - eye.y, target.z - eye.z);
		if (forward.lengthSquared() < 1e-24)
			return null;
		forward.normalize();
		Vector3d u = new Vector3d(up);
		Vector3d right = new Vector3d();
		right.cross(forward, u);
		if (right.lengthSquared() < 1e-12) {
			u = Math.abs(forward.y) < 0.9 ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, -1);
			right.cross(forward, u);
		}
		right.normalize();
		Vector3d trueUp = new Vector3d();
		trueUp.cross(right, forward);
		Mat4d m = new Mat4d();
		m.setIdentity();
		m.setColumn(0, right.x, right.y, right.z, 0);
		m.setColumn(1, trueUp.x, trueUp.y, trueUp.z, 0);
		m.setColumn(2, -forward.x, -forward.y, -forward.z, 0);
		m.setColumn(3, eye.x, eye.y, eye.z, 1);
		return m;
	}

	/**
	 * Gives the sight direction (unit), the eye and the up vector, in the data system of the
	 * project (common system for null). Any output may be null.
	 */
	public synchronized void getLookAtParameters(Vector3d direction, Point3d eye, Vector3d up, IRvProject project) {
		Vector3d d = new Vector3d(-m_lookAt.m02, -m_lookAt.m12, -m_lookAt.m22);
		d.normalize();
		Vector3d u = new Vector3d(m_lookAt.m01, m_lookAt.m11, m_lookAt.m21);
		u.normalize();
		Point3d e = new Point3d(m_lookAt.m03, m_lookAt.m13, m_lookAt.m23);
		if (direction != null)
			direction.set(IRvProject.common2Data(d, project));
		if (up != null)
			up.set(IRvProject.common2Data(u, project));
		if (eye != null)
			eye.set(IRvProject.common2Data(e, project));
	}

	/** eye position in the data system of the project (common system for null) */
	public Point3d getCameraCoordinates(IRvProject project) {
		Point3d eye = new Point3d();
		getLookAtParameters(null, eye, null, project);
		return eye;
	}

	public Point3d viewPositionInCommonSystem() { return getCameraCoordinates(null); }

	/** unit sight direction in the common system */
	public Vector3d getTowards() {
		Vector3d d = new Vector3d();
		getLookAtParameters(d, null, null, null);
		return d;
	}

	/** the sight direction, in the data system of the project */
	public Vector3d referenceVector(IRvProject project) {
		Vector3d d = new Vector3d();
		getLookAtParameters(d, null, null, project);
		return d;
	}

	/**
	 * Moves the camera pose in its own image plane: the scene follows a drag of (dx, dy), so the
	 * camera goes by -dx along its right axis and +dy along its up axis. With bHorizontal the move
	 * keeps the height of the eye (the part along the world +Y is dropped).
	 */
	public static Mat4d translateLookAt(Mat4d lookAt, double dx, double dy, boolean bHorizontal) {
		if (lookAt == null)
			return null;
		Vector3d right = new Vector3d(lookAt.m00, lookAt.m10, lookAt.m20);
		Vector3d up = new Vector3d(lookAt.m01, lookAt.m11, lookAt.m21);
		Vector3d move = new Vector3d();
		move.scaleAdd(-dx, right, move);
		move.scaleAdd(dy, up, move);
		if (bHorizontal)
			move.y = 0;
		Mat4d m = new Mat4d(lookAt);
		m.m03 += move.x;
		m.m13 += move.y;
		m.m23 += move.z;
		return m;
	}

	/**
	 * Orbits the camera pose around the pivot: deltaAngle.x turns about the world vertical (+Y)
	 * and deltaAngle.y about the camera right axis, both through the pivot, so that the scene
	 * follows the drag. With a null pivot the camera turns on itself.
	 */
	public static Mat4d rotateLookatAround(Mat4d lookAt, Vector2d deltaAngle, Point3d pivot) {
		if (lookAt == null || deltaAngle == null)
			return null;
		Point3d p = pivot != null ? pivot : new Point3d(lookAt.m03, lookAt.m13, lookAt.m23);
		Vector3d right = new Vector3d(lookAt.m00, lookAt.m10, lookAt.m20);
		Mat4d rotH = rotationAbout(new Vector3d(0, 1, 0), -deltaAngle.x, p);
		Mat4d rotV = rotationAbout(right, -deltaAngle.y, p);
		Mat4d m = new Mat4d(rotH);
		m.mul(rotV);
		m.mul(lookAt);
		return m;
	}

	private static Mat4d rotationAbout(Vector3d axis, double angle, Point3d p) {
		Mat4d r = new Mat4d();
		r.setIdentity();
		r.setRotation(new org.jogamp.vecmath.AxisAngle4d(axis, angle));
		Mat4d t = new Mat4d();
		t.setIdentity();
		t.setTranslation(new Vector3d(p.x, p.y, p.z));
		Mat4d tInv = new Mat4d();
		tInv.setIdentity();
		tInv.setTranslation(new Vector3d(-p.x, -p.y, -p.z));
		t.mul(r);
		t.mul(tInv);
		return t;
	}

	/** Turns the camera on itself by (dx, dy) radians, as a drag of the panorama would. */
	public Mat4d rotateLookAt(Transform3D lookAt, double dx, double dy) {
		Mat4d m = new Mat4d();
		lookAt.get(m);
		return rotateLookatAround(m, new Vector2d(-dx, -dy), new Point3d(m.m03, m.m13, m.m23));
	}

	/** Moves the eye to the point (in the data system of the project), keeping the direction. */
	public void moveTo(Point3d point, IRvProject project, boolean bRedraw) {
		if (point == null)
			return;
		Point3d p = IRvProject.data2Common(point, project);
		Mat4d m = getLookAtInCommonSystem();
		m.setTranslation(new Vector3d(p.x, p.y, p.z));
		setLookAt(m, null, bRedraw);
	}

	public boolean lockPosition() { return m_bLockPosition; }

	public void setLockPosition(boolean val) { m_bLockPosition = val; }

	public float distVisee() { return m_distVisee; }

	public void setDistVisee(float val) { m_distVisee = Math.max(val, 1e-3f); }

	public Point3d getRotationPivot(IRvProject project) { return IRvProject.common2Data(m_rotationPivot, project); }

	public void setRotationPivot(Point3d p, IRvProject project) {
		if (p != null)
			m_rotationPivot.set(IRvProject.data2Common(p, project));
	}

	public void setRotationPivot(double x, double y, double z, IRvProject project) {
		setRotationPivot(new Point3d(x, y, z), project);
	}

	private void applyLookAtToView() {
		if (m_universe == null)
			return;
		Transform3D t;
		synchronized (this) {
			t = new Transform3D(m_lookAt);
		}
		m_universe.getViewingPlatform().getViewPlatformTransform().setTransform(t);
		if (m_bPointLightOn) {
			Point3d eye = getCameraCoordinates(null);
			m_pointLight.setPosition((float) eye.x, (float) eye.y, (float) eye.z);
		}
	}

	/* ============================================================================================
	 * projection
	 * ========================================================================================== */

	public ProjectionMode projectionMode() { return m_projectionMode; }

	public void setProjectionMode(ProjectionMode mode) {
		if (mode == null)
			return;
		m_projectionMode = mode;
		View v = getView();
		if (v != null) {
			if (mode == ProjectionMode.ORTHOGRAPHIC) {
				v.setProjectionPolicy(View.PARALLEL_PROJECTION);
				v.setScreenScalePolicy(View.SCALE_EXPLICIT);
				// the clip distances in metres of the scene, as the canvas counts them (Java3D's
				// physical ones are divided by the scale: zoomed out, the scene was clipped away)
				v.setFrontClipPolicy(View.VIRTUAL_EYE);
				v.setBackClipPolicy(View.VIRTUAL_EYE);
			} else {
				v.setProjectionPolicy(View.PERSPECTIVE_PROJECTION);
				v.setScreenScalePolicy(View.SCALE_SCREEN_SIZE);
				v.setFrontClipPolicy(View.PHYSICAL_EYE);
				v.setBackClipPolicy(View.PHYSICAL_EYE);
			}
		}
		redraw();
	}

	/** A screen that is not shown yet can't project: its size is still 0. */
	public boolean isProjectionReady() { return getWidth() > 0 && getHeight() > 0; }

	/** horizontal field of view, radians */
	public double fieldOfView() { return m_fov; }

	public void setFieldOfView(double fov) {
		m_fov = Math.max(MIN_FOV, Math.min(Math.max(fov, m_fovMin), m_fovMax));
		View v = getView();
		if (v != null)
			v.setFieldOfView(m_fov);
	}

	public void setFieldOfView(Double fov) {
		if (fov != null)
			setFieldOfView(fov.doubleValue());
	}

	public double fieldOfViewMin() { return m_fovMin; }

	public double fieldOfViewMax() { return m_fovMax; }

	public void setFieldOfViewMin(double v) { m_fovMin = v; }

	public void setFieldOfViewMax(double v) { m_fovMax = v; }

	public double frontClipDistance() { return m_frontClip; }

	public double backClipDistance() { return m_backClip; }

	public void setFrontClipDistance(double d) {
		m_frontClip = d;
		View v = getView();
		if (v != null)
			v.setFrontClipDistance(d);
	}

	public void setBackClipDistance(double d) {
		m_backClip = d;
		View v = getView();
		if (v != null)
			v.setBackClipDistance(d);
	}

	/** true when a point at this distance in front of the eye is between the clip planes */
	public boolean fallsBetweenClipPlanes(double x, double y, double z) {
		Point3d c = toCamera(x, y, z);
		double depth = -c.z;
		return depth >= m_frontClip && depth <= m_backClip;
	}

	/** orthographic scale: screen metres per virtual metre (the view's own value once it has one) */
	public double getParallelProjectionScreenScale() {
		View v = getView();
		return v != null ? v.getScreenScale() : m_parallelScreenScale;
	}

	public void setParallelProjectionScreenScale(double s) {
		if (s <= 0)
			return;
		m_parallelScreenScale = s;
		View v = getView();
		if (v != null)
			v.setScreenScale(s);
	}

	/**
	 * Sets the orthographic scale so that the point of the screen under pixelPos stays under it
	 * while the scale becomes newScale; with bRedraw the canvas is redrawn.
	 */
	public void setScreenScale(Point2i pixelPos, double newScale, boolean bRedraw) {
		if (newScale <= 0)
			return;
		Point3d before = pixelPos != null ? get2DTo3DPoint(pixelPos.x, pixelPos.y) : null;
		setParallelProjectionScreenScale(newScale);
		if (before != null) {
			Point3d after = get2DTo3DPoint(pixelPos.x, pixelPos.y);
			Mat4d m = getLookAtInCommonSystem();
			m.m03 += before.x - after.x;
			m.m13 += before.y - after.y;
			m.m23 += before.z - after.z;
			setLookAt(m, null, false);
		}
		if (bRedraw)
			redraw();
	}

	/**
	 * metres of the physical screen the canvas's width stands for: Java3D spreads the whole
	 * screen's width over the canvas (orthographic: the view is that width over the scale)
	 */
	private double physicalScreenWidth() {
		try {
			Screen3D s = getScreen3D();
			if (s != null && s.getPhysicalScreenWidth() > 0)
				return s.getPhysicalScreenWidth();
		} catch (RuntimeException e) {
			// no screen yet
		}
		return widthPx() * DEFAULT_PHYSICAL_PIXEL;
	}

	private int widthPx() { return Math.max(1, getWidth()); }

	private int heightPx() { return Math.max(1, getHeight()); }

	/** Half the width of the view, in metres, at the given depth (any depth in orthographic). */
	private double halfWidthAt(double depth) {
		if (m_projectionMode == ProjectionMode.ORTHOGRAPHIC)
			return physicalScreenWidth() / (2 * getParallelProjectionScreenScale());
		return depth * Math.tan(m_fov / 2);
	}

	/** width of the image plate in metres: the view width at one metre (orthographic: the view width) */
	public double getImagePlateWidthInMeters() { return 2 * halfWidthAt(1.0); }

	/** size of the canvas in pixels */
	public Point2d getFrameSize() { return new Point2d(widthPx(), heightPx()); }

	/** pixels per metre at the sighting distance (any distance in orthographic) */
	public double getNbPixelsPerMeter() { return widthPx() / (2 * halfWidthAt(m_distVisee)); }

	/** pixels per metre at this point of the data system of the project */
	public double getNbPixelsPerMeter(Point3d p, IRvProject project) {
		Point3d c = IRvProject.data2Common(p, project);
		double depth = Math.max(-toCamera(c.x, c.y, c.z).z, m_frontClip);
		return widthPx() / (2 * halfWidthAt(depth));
	}

	private synchronized Point3d toCamera(double x, double y, double z) {
		Mat4d inv = new Mat4d(m_lookAt);
		inv.invert();
		Point3d p = new Point3d(x, y, z);
		inv.transform(p);
		return p;
	}

	/**
	 * Pixel of the canvas where a point of the common system is seen (x to the right, y down).
	 * Null when the point is behind the eye in perspective.
	 */
	public Point2d get3DTo2DPoint(double x, double y, double z) {
		Point3d c = toCamera(x, y, z);
		double depth = -c.z;
		if (m_projectionMode == ProjectionMode.PERSPECTIVE && depth <= 1e-12)
			return null;
		double half = halfWidthAt(depth);
		double pxPerM = widthPx() / (2 * half);
		return new Point2d(widthPx() / 2.0 + c.x * pxPerM, heightPx() / 2.0 - c.y * pxPerM);
	}

	public Point2d get3DTo2DPoint(org.jogamp.vecmath.Point3d p) {
		return p == null ? null : get3DTo2DPoint(p.x, p.y, p.z);
	}

	public Point2d get3DTo2DPoint(org.jogamp.vecmath.Point3f p) {
		return p == null ? null : get3DTo2DPoint(p.x, p.y, p.z);
	}

	/** pixel where a point of the data system of the project is seen */
	public Point2d getImagePlateCoordinates(double x, double y, double z, IRvProject project) {
		Point3d c = IRvProject.data2Common(x, y, z, project);
		return get3DTo2DPoint(c.x, c.y, c.z);
	}

	/** Point of the common system seen at this pixel, at the sighting distance from the eye. */
	public Point3d get2DTo3DPoint(double px, double py) {
		double depth = m_distVisee;
		double pxPerM = widthPx() / (2 * halfWidthAt(depth));
		Point3d c = new Point3d((px - widthPx() / 2.0) / pxPerM, (heightPx() / 2.0 - py) / pxPerM, -depth);
		synchronized (this) {
			m_lookAt.transform(c);
		}
		return c;
	}

	public Point3d get2DTo3DPoint(int px, int py) { return get2DTo3DPoint((double) px, (double) py); }

	public Point3d get2DTo3DPoint(org.jogamp.vecmath.Point2d p) { return get2DTo3DPoint(p.x, p.y); }

	/**
	 * Origin of the ray through this pixel, in the data system of the project: the eye in
	 * perspective, the pixel on the eye plane in orthographic.
	 */
	public Point3d getRayOrigin(double px, double py, IRvProject project) {
		if (m_projectionMode == ProjectionMode.PERSPECTIVE)
			return getCameraCoordinates(project);
		Point3d onPlane = get2DTo3DPoint(px, py);
		Vector3d d = getTowards();
		onPlane.scaleAdd(-m_distVisee, d, onPlane);
		return IRvProject.common2Data(onPlane, project);
	}

	/**
	 * Direction from the ray origin of this pixel to the point seen there at the sighting
	 * distance, in the data system of the project: its length is the sighting distance.
	 */
	public Vector3d getClickedDirection(double px, double py, IRvProject project) {
		Point3d target = IRvProject.common2Data(get2DTo3DPoint(px, py), project);
		Point3d origin = getRayOrigin(px, py, project);
		return new Vector3d(origin, target);
	}

	public Vector3d getClickedDirection(int px, int py, IRvProject project) {
		return getClickedDirection((double) px, (double) py, project);
	}

	/** picking tolerance in pixels */
	public double pickTolerance() {
		return m_params != null ? m_params.getDouble("PICK TOLERANCE", 4.0) : 4.0;
	}

	/** picking tolerance in pixels for 2D overlay elements */
	public double pickToleranceOverlay() {
		return m_params != null ? m_params.getDouble("PICK TOLERANCE OVERLAY", 6.0) : 6.0;
	}

	/** camera data for the picking and visibility tests of the octrees, in the data system of the project */
	public RvCanvas3DSupportFields getSupportFields(IRvProject project) {
		return new RvCanvas3DSupportFields(this, project);
	}

	/* ============================================================================================
	 * suggested look-at
	 * ========================================================================================== */

	/**
	 * Looks at the box from outside: the eye steps back along the current direction until the
	 * whole box fits in the field of view.
	 */
	public void useSuggestedLookAt(RvBoundingBox boxInDataSystem, IRvProject project, boolean bRedraw) {
		if (!RvBoundingBox.isValid(boxInDataSystem))
			return;
		Point3d center = IRvProject.data2Common(new Point3d(boxInDataSystem.center()), project);
		double radius = Math.max(new Point3d(boxInDataSystem.min()).distance(new Point3d(boxInDataSystem.max())) / 2, 1e-3);
		Vector3d dir = getTowards();
		double dist;
		if (m_projectionMode == ProjectionMode.ORTHOGRAPHIC) {
			dist = Math.max(2 * radius, m_frontClip * 2);
			double widthM = 2 * radius * 1.1;
			setParallelProjectionScreenScale(physicalScreenWidth() / widthM);
		} else {
			double half = Math.min(m_fov, m_fov * heightPx() / widthPx()) / 2;
			dist = radius / Math.sin(Math.max(half, MIN_FOV));
		}
		Point3d eye = new Point3d(center);
		eye.scaleAdd(-dist, dir, eye);
		Vector3d up = new Vector3d();
		getLookAtParameters(null, null, up, null);
		setRotationPivot(center, null);
		setLookAt(eye, null, center, null, up, null, true, bRedraw);
		updateItemsAndOctreeNodesDisplayed(false); // the nodes seen from the new camera
	}

	/** Frames everything shown, unless the camera is locked. */
	public void useSuggestedLookAtIfAllowed(boolean bRedraw) {
		if (m_bLockPosition)
			return;
		RvBoundingBox bb = m_sceneGraphManager.getCurrentDisplayedItemsBB(true, null);
		if (RvBoundingBox.isValid(bb))
			useSuggestedLookAt(bb, null, bRedraw);
	}

	/** With bAdjust the content shown is framed now; without, the camera stays. */
	public void autoAdjustLookAt(boolean bAdjust) {
		if (bAdjust)
			useSuggestedLookAtIfAllowed(true);
	}

	public void setAutoAdjustLookAtWhenSingleItemDisplayed(boolean val) { m_bAutoAdjustLookAtWhenSingleItemDisplayed = val; }

	/** Frames the element when its box is not wholly seen. */
	public void tryToFitInFOV(RvDEElement element) {
		if (element == null)
			return;
		RvBoundingBox bb = element.getBoundingInfluence();
		if (!RvBoundingBox.isValid(bb))
			return;
		IRvProject project = element.getRelatedProject();
		for (Point3d corner : corners(bb)) {
			Point3d c = IRvProject.data2Common(corner, project);
			Point2d px = get3DTo2DPoint(c.x, c.y, c.z);
			if (px == null || px.x < 0 || px.y < 0 || px.x > widthPx() || px.y > heightPx()) {
				useSuggestedLookAt(bb, project, true);
				return;
			}
		}
	}

	/** the eight corners of the box */
	static List<Point3d> corners(RvBoundingBox bb) {
		Point3d min = new Point3d(bb.min());
		Point3d max = new Point3d(bb.max());
		List<Point3d> res = new ArrayList<>(8);
		for (int i = 0; i < 8; i++)
			res.add(new Point3d((i & 1) == 0 ? min.x : max.x, (i & 2) == 0 ? min.y : max.y, (i & 4) == 0 ? min.z : max.z));
		return res;
	}

	/* ============================================================================================
	 * content (delegated to the scene graph manager)
	 * ========================================================================================== */

	public void setAutoManageDisplayedItems(boolean val) { m_bAutoManageDisplayedItems = val; }

	/**
	 * Shows these items of the project: added to those shown, or in their place. A single item
	 * shown is framed unless that is switched off.
	 */
	public void setItemsToDisplayManual(Set<RvDEItem> items, RvProject project, boolean bAddToCurrentlyDisplayedItems) {
		RvScenegraphLight sg = m_sceneGraphManager.getScenegraph(project);
		if (bAddToCurrentlyDisplayedItems) {
			if (items != null)
				for (RvDEItem item : items)
					sg.addItemImmediateLight(item, 0, false);
		} else {
			sg.setItemsDisplayed(items);
		}
		if (m_bAutoAdjustLookAtWhenSingleItemDisplayed && sg.nbItems() == 1)
			useSuggestedLookAtIfAllowed(true);
		redraw();
	}

	public void undisplayAllItems() { m_sceneGraphManager.undisplayAllItems(); }

	public boolean isCurrentlyDisplayed(RvDEElement element) { return m_sceneGraphManager.isDisplayed(element); }

	public int nbItems() { return m_sceneGraphManager.nbItems(); }

	public int nbPoints3D() { return m_octreeTask == null ? 0 : (int) Math.min(Integer.MAX_VALUE, m_sceneGraphManager.nbPoints()); }

	public int nbTriangles3D() {
		int n = 0;
		for (RvScenegraphLight sg : m_sceneGraphManager.scenegraphs())
			for (RvDEItemShapeManager mgr : sg.shapeManagers())
				n += mgr.item.nbTriangles3DInShape();
		return n;
	}

	/** Rebuilds the shapes of the displayed items of these types (all for an empty list). */
	public void updateAllItemsOfType(List<Integer> types) { m_sceneGraphManager.updateAllItemsOfType(types, 1); }

	public void recalculateAllItemGeometries() { m_sceneGraphManager.updateAllItemsOfType(null, 1); }

	public void recalculateAllAppearances() { m_sceneGraphManager.updateAllItemsOfType(null, 8); }

	public void recalculatePovItemsVisibility(RvProject project) { m_sceneGraphManager.recalculatePovItemsVisibility(project); }

	public void updateManipulatorWithCurrentSelection() { m_sceneGraphManager.updateSelectionBBs(); redraw(); }

	/** Shows what the application decides this canvas shows: projects' items and point clouds. */
	public void updateAutoDisplayedContent(boolean bAdjustLookAt) {
		if (m_bAutoManageDisplayedItems)
			m_sceneGraphManager.refreshAll();
		if (bAdjustLookAt)
			useSuggestedLookAtIfAllowed(false);
		redraw();
	}

	/** The items and octree nodes seen from the camera are chosen again. */
	public boolean updateItemsAndOctreeNodesDisplayed(boolean bRedraw) {
		m_sceneGraphManager.updateDisplayedItems();
		updateOctreeNodes();
		if (bRedraw)
			redraw();
		return true;
	}

	public boolean updateOctreeItemAndPointCloudDisplayed(boolean bAdjustLookAt) {
		updateAutoDisplayedContent(bAdjustLookAt);
		updateOctreeNodes();
		return true;
	}

	public void updateStationsDisplayed() { m_sceneGraphManager.refreshStations(); redraw(); }

	public Set<object.misc.RvPovItem> getDisplayedStationsCopy(IRvProject project) { return m_sceneGraphManager.getDisplayedStations(project); }

	public void loadGroupStructure(RvProject project) { m_sceneGraphManager.getScenegraph(project).refreshItems(); }

	public void unloadGroupStructure(RvProject project) { m_sceneGraphManager.removeScenegraph(project); }

	/** Shows the stations of these types of the project (of every opened project for null). */
	public void loadStations(RvProject project, List<pov.StationType> types) {
		if (project != null)
			m_sceneGraphManager.showStations(project, types);
		else
			for (RvProject p : app.project.RvProjectManager.getCurrent().getProjects(RvProject.class))
				m_sceneGraphManager.showStations(p, types);
		redraw();
	}

	/** Takes the stations of the project (of every opened project for null) off this canvas. */
	public void unloadStations(RvProject project, List<pov.StationType> types) {
		loadStations(project, java.util.Collections.emptyList());
	}

	/** Every opened project shows its stations of these types, and only those. */
	public void updateStationDisplay(List<pov.StationType> types) {
		loadStations(null, types);
	}

	/** Rebuilds the shapes of the item in this canvas, then redraws the panel the given way. */
	public void processSingleModification(RvDEItem item, Object unused, boolean bRedraw, settings.RvGraphicalSettings.RedrawMethod method) {
		m_sceneGraphManager.rebuildItem(item);
		if (bRedraw && method != null && m_panel != null)
			method.accept(m_panel);
	}

	/** the camera pose: from the view frustum (camera) system to the common system */
	public Mat4d calculateFrustumToCommon(boolean bWithScale) {
		Mat4d m = getLookAtInCommonSystem();
		if (bWithScale && m_projectionMode == ProjectionMode.ORTHOGRAPHIC) {
			Mat4d s = new Mat4d();
			s.setIdentity();
			s.setScale(halfWidthAt(1.0));
			m.mul(s);
		}
		return m;
	}

	/** the point seen at this pixel at the sighting distance, in the data system of the project */
	public Point3d getMousePointAt(int x, int y, IRvProject project) {
		return IRvProject.common2Data(get2DTo3DPoint(x, y), project);
	}

	public boolean isItemUnderTheMouse(int x, int y, RvDEElement element) {
		if (element == null)
			return false;
		RvBoundingBox bb = element.getBoundingInfluence();
		if (!RvBoundingBox.isValid(bb))
			return false;
		// with a manipulator on, its gizmo (as long as the manipulator size around the pivot) is
		// taken by a press as the element
		tuples.Points.Point3f pivot = app.appstate.RvEditContextManager.getCurrent().isSomeManipulatorActive() ? element.getBestPickPivot(false) : null;
		if (pivot != null)
			bb.add(new RvBoundingBox(new Point3d(pivot.x, pivot.y, pivot.z), 2 * element.getManipulatorSize()));
		IRvProject project = element.getRelatedProject();
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Point3d corner : corners(bb)) {
			Point2d px = getImagePlateCoordinates(corner.x, corner.y, corner.z, project);
			if (px == null)
				return false;
			minX = Math.min(minX, px.x);
			minY = Math.min(minY, px.y);
			maxX = Math.max(maxX, px.x);
			maxY = Math.max(maxY, px.y);
		}
		double tol = pickTolerance();
		return x >= minX - tol && x <= maxX + tol && y >= minY - tol && y <= maxY + tol;
	}

	/** The displayed item whose 2D overlay lies under the pixel, or null. */
	public RvDEItem getFirstFoundOverlayPickedItem(int x, int y) { return m_sceneGraphManager.getOverlayItemAt(this, x, y); }

	public void setUserDefinedObjects(Collection<BranchGroup> objects, Mat4d matrix) {
		m_sceneGraphManager.setUserDefinedObjects(objects, matrix);
	}

	public void setWithDisplayedItemsInfo(boolean val) { m_bWithDisplayedItemsInfo = val; }

	public boolean allowPickedStructurePicking() { return m_bAllowPickedStructurePicking; }

	public void setAllowPickedStructurePicking(boolean val) { m_bAllowPickedStructurePicking = val; }

	public RvPov getPointOfView() { return m_pointOfView; }

	public void setPointOfView_DUM(RvPov pov) { m_pointOfView = pov; }

	/** The points of the clouds are drawn with this size ratio. */
	public void updatePointSize(float size) {
		m_pointInfo.setPointSizeRatio(size);
		if (m_octreeTask != null)
			m_octreeTask.updatePointSizeRatio(size);
		redraw();
	}

	/* ============================================================================================
	 * point clouds
	 * ========================================================================================== */

	/** the task that chooses the octree nodes shown in this canvas, made on first use */
	public synchronized OctreeTask octreeTask() {
		if (m_octreeTask == null) {
			m_octreeTask = new OctreeTask(null, this, m_pointInfo);
			if (m_octreeLimitDepth >= 0)
				m_octreeTask.setLimitDepth(m_octreeLimitDepth);
		}
		return m_octreeTask;
	}

	public void setOctreeLimitDepth(int limit) {
		m_octreeLimitDepth = limit;
		if (m_octreeTask != null)
			m_octreeTask.setLimitDepth(limit);
	}

	/** The point clouds of this canvas show at most this many points. */
	public void acknowledgeNbPointsMaxAllowedForOctrees(int nb) {
		if (nb > 0)
			m_pointInfo.setMaxDisplayPoints(nb);
	}

	private void updateOctreeNodes() {
		if (m_octreeTask != null)
			m_octreeTask.updateOctreeNodesDisplayed(m_bShown);
	}

	/** Shows or hides the main point cloud of the project. */
	public void doDisplayMainCampaignPointCloud(IRvProject project, boolean bDisplay) {
		RvOctreeContext context = project == null ? null : project.getMainOctreeContext();
		if (context == null)
			return;
		if (bDisplay)
			octreeTask().addOctreeContext(context, true);
		else if (m_octreeTask != null)
			m_octreeTask.removeOctreeContexts(List.of(context), true);
		m_sceneGraphManager.setMainPointCloudDisplayed(project, bDisplay);
		redraw();
	}

	public boolean isMainCampaignPointCloudDisplayedIfExists(IRvProject project) {
		return project != null && project.getMainOctreeContext() != null && m_sceneGraphManager.isMainPointCloudDisplayed(project);
	}

	public boolean isSomeMainCampaignPointCloudsDisplayed() { return m_sceneGraphManager.isSomeMainPointCloudDisplayed(); }

	public Map<RvOctreeContext, List<RvPointCloudOctreeNode>> getCurrentlyDisplayedPointCloudOctreeNodes_Immediate() {
		return m_sceneGraphManager.displayedOctreeNodes();
	}

	/**
	 * The point of the shown clouds nearest to the eye along the ray, in the common system, or
	 * null.
	 */
	public RvPickPointInfo getHoveredPointOfTheCloud(RvPickRayParam ray, int pickingShape, boolean bFilteredWithMask, int mask,
			boolean bOnlyLoadedNodes) {
		if (ray == null)
			return null;
		double tol = pickTolerance() / Math.max(1e-9, getNbPixelsPerMeter());
		// the nodes measure the distances along the ray with a unit direction (a copy: the caller's
		// ray keeps its length)
		ray = ray.commonToData(null);
		if (ray.clickedDirection != null)
			ray.clickedDirection.normalize();
		PickPointCloudParameters params = new PickPointCloudParameters(ray, 0, Double.POSITIVE_INFINITY, tol, pickingShape,
				bFilteredWithMask, mask, bOnlyLoadedNodes);
		RvPickPointInfo best = null;
		double bestD = Double.POSITIVE_INFINITY;
		for (RvOctreeContext ctx : m_sceneGraphManager.displayedOctreeContexts()) {
			if (!(ctx.getStartNode() instanceof RvPointCloudOctreeNode))
				continue;
			RvPointCloudOctreeNode root = (RvPointCloudOctreeNode) ctx.getStartNode();
			RvProject project = root.getProject();
			// a project without data-to-common matrix has its data in the common system
			Mat4d dataToCommon = project != null && project.getMatDataToCommon(false) != null ? new Mat4d(project.getMatDataToCommon(false)) : null;
			Mat4d commonToData = project != null && project.getMatCommonToData(false) != null ? new Mat4d(project.getMatCommonToData(false)) : null;
			util.indexation.IRvSpatialIndexingRecord rec = root.getHoveredPointOfTheCloud(params, dataToCommon, commonToData,
					null, null, null, null);
			if (rec == null)
				continue;
			Point3d p = new Point3d(rec.getXD(), rec.getYD(), rec.getZD());
			double d = p.distance(ray.eye);
			if (d < bestD) {
				bestD = d;
				best = new RvPickPointInfo(rec, RvPickPointInfo.PickTypes.MOUSE_HOVER);
			}
		}
		return best;
	}

	/* ============================================================================================
	 * look and lights
	 * ========================================================================================== */

	public void setBackgroundColor(Color c) {
		if (c != null)
			m_background.setColor(c.getRed() / 255f, c.getGreen() / 255f, c.getBlue() / 255f);
	}

	public void setWithDirectionalLights(boolean val) {
		for (DirectionalLight l : m_directionalLights)
			l.setEnable(val);
	}

	public void setLightIntensity(float intensity) {
		for (DirectionalLight l : m_directionalLights)
			l.setColor(new Col3f(intensity, intensity, intensity));
	}

	public void setPointLightIsOn(boolean val) {
		m_bPointLightOn = val;
		m_pointLight.setEnable(val);
		applyLookAtToView();
	}

	public void setPointLightPosition(Point3d p, IRvProject project) {
		if (p == null)
			return;
		Point3d c = IRvProject.data2Common(p, project);
		m_pointLight.setPosition((float) c.x, (float) c.y, (float) c.z);
	}

	public void setDrawOrientationHelper(boolean val) { m_bDrawOrientationHelper = val; }

	public void setOrientationHelperType(OrientationHelperType type) { m_orientationHelperType = type; }

	/** Cursor of the manager under this key (the default one when unknown). */
	public void setCursor(String rvCursorId, RvCursorManager mgr) {
		if (mgr == null)
			return;
		util.cursor.RvCursor c = mgr.getRvCursorById(rvCursorId);
		if (c != null && c.cursor() != null)
			setCursor(c.cursor());
	}

	/**
	 * Chooses the cursor for the situation under the mouse: a cross to pick a point, a hand over an
	 * item, the creation cursor in creation mode, else the default one.
	 */
	public void updateCursorWRTtheSituation(boolean bWantsPoint, boolean bCreateMode, boolean bFoundPoint, RvDEElement element,
			Object highlightedPov, Object pickedStation, RvCursorManager mgr) {
		String key;
		if (bCreateMode)
			key = bFoundPoint ? RvCursorManager.CREATE_CURSOR_KEY : RvCursorManager.defaultCursorKey;
		else if (bWantsPoint)
			key = bFoundPoint ? RvCursorManager.PICK_CURSOR_KEY : RvCursorManager.defaultCursorKey;
		else if (element != null || highlightedPov != null || pickedStation != null)
			key = RvCursorManager.HAND_CURSOR_KEY;
		else
			key = RvCursorManager.defaultCursorKey;
		setCursor(key, mgr);
	}

	/* ============================================================================================
	 * appearances
	 * ========================================================================================== */

	/** colour of an element in this status: the selection and hover colours override the basis one */
	public static Color getStatusColor(RvAppState.ElementStatus status, Color basis) {
		if (status == null)
			status = RvAppState.ElementStatus.UNSELECTED;
		switch (status) {
		case SELECTED:
			return new Color(255, 200, 0);
		case SELECTED_VERTEX:
			return Color.RED;
		case HOVERED:
			return new Color(120, 200, 255);
		default:
			return basis != null ? basis : Color.LIGHT_GRAY;
		}
	}

	public static Col3f getLineColor(RvAppState.ElementStatus status, String drawStyle, Color basis, Appearance app, RvCanvas3D canvas) {
		if (app != null && app.getColoringAttributes() != null) {
			Col3f c = new Col3f();
			app.getColoringAttributes().getColor(c);
			return c;
		}
		return new Col3f(getStatusColor(status, basis));
	}

	public static Col3f getMaterialColor(RvAppState.ElementStatus status, String drawStyle, Color basis, RvCanvas3D canvas) {
		return new Col3f(getStatusColor(status, basis));
	}

	public static Color getPointColor2D(RvAppState.ElementStatus status, String drawStyle, Color basis, Appearance app,
			RvCanvas3D canvas) {
		return getStatusColor(status, basis);
	}

	public static Appearance getAppearanceInstance(String drawStyle, boolean bSelected, boolean bHovered, float transparency,
			String behaviorType, Object unused, Color basis, RvCanvas3D canvas, boolean bAllowSemiTransparency) {
		RvAppState.ElementStatus status = bSelected ? RvAppState.ElementStatus.SELECTED
				: bHovered ? RvAppState.ElementStatus.HOVERED : RvAppState.ElementStatus.UNSELECTED;
		return appearance(status, drawStyle, behaviorType, basis, bAllowSemiTransparency ? transparency : 0f);
	}

	public static Appearance getAppearanceInstance(RvAppState.ElementStatus status, String drawStyle, String behaviorType,
			Object unused, Color basis, RvCanvas3D canvas, boolean bAllowSemiTransparency) {
		return appearance(status, drawStyle, behaviorType, basis, bAllowSemiTransparency ? 0.3f : 0f);
	}

	/**
	 * One shared appearance per status, style, colour and transparency. The style names: SURFACE
	 * (both faces lit), SURFACE_CULL_BACK, LIGHT_SURFACE (semi-transparent), THEORIC and PICKED FACE
	 * (lines); anything else draws lines in the flat colour.
	 */
	private static synchronized Appearance appearance(RvAppState.ElementStatus status, String drawStyle, String behaviorType,
			Color basis, float transparency) {
		String style = drawStyle == null ? "" : drawStyle;
		Color col = getStatusColor(status, basis);
		String key = status + "|" + style + "|" + col.getRGB() + "|" + transparency;
		Appearance app = s_appearances.get(key);
		if (app != null)
			return app;
		app = new Appearance();
		Col3f c = new Col3f(col);
		ColoringAttributes ca = new ColoringAttributes(c, ColoringAttributes.SHADE_GOURAUD);
		app.setColoringAttributes(ca);
		PolygonAttributes pa = new PolygonAttributes();
		boolean surface = style.startsWith("SURFACE") || style.equals("LIGHT_SURFACE");
		if (surface) {
			Material m = new Material();
			m.setDiffuseColor(c);
			m.setAmbientColor(new Col3f(c.x * 0.3f, c.y * 0.3f, c.z * 0.3f));
			m.setLightingEnable(true);
			app.setMaterial(m);
			pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
			pa.setCullFace(style.equals("SURFACE_CULL_BACK") ? PolygonAttributes.CULL_BACK : PolygonAttributes.CULL_NONE);
			pa.setBackFaceNormalFlip(true);
		} else {
			pa.setPolygonMode(PolygonAttributes.POLYGON_LINE);
			pa.setCullFace(PolygonAttributes.CULL_NONE);
			LineAttributes la = new LineAttributes(style.equals("THEORIC") ? 1f : 2f,
					style.equals("THEORIC") ? LineAttributes.PATTERN_DASH : LineAttributes.PATTERN_SOLID, true);
			app.setLineAttributes(la);
		}
		app.setPolygonAttributes(pa);
		float t = style.equals("LIGHT_SURFACE") ? Math.max(transparency, 0.5f) : transparency;
		if (t > 0f)
			app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, t));
		RenderingAttributes ra = new RenderingAttributes();
		ra.setDepthBufferEnable(true);
		app.setRenderingAttributes(ra);
		s_appearances.put(key, app);
		return app;
	}

	/* ============================================================================================
	 * rendering
	 * ========================================================================================== */

	public void addRenderListener(RvCanvas3DRenderListener l) {
		if (l != null && !m_renderListeners.contains(l))
			m_renderListeners.add(l);
	}

	public void removeRenderListener(RvCanvas3DRenderListener l) {
		if (m_renderListeners.remove(l))
			l.onRemoved(this);
	}

	/** A tool that is updated before each frame of this canvas (its overlay is drawn as an overlay contributor). */
	public void addSupportTool(AbstractTool tool) {
		if (tool != null && !m_supportTools.contains(tool))
			m_supportTools.add(tool);
		redraw();
	}

	public void invalidateOverlay() {
		m_bOverlayValid = false;
		redraw();
	}

	/** Asks for a new frame. */
	public void redraw() {
		View v = getView();
		if (v != null)
			v.repaint();
	}

	/** Every panel of the application is redrawn. */
	public static void invalidateAllPanels(RvAppState appState) {
		if (appState == null)
			return;
		for (RvPanel p : appState.panels()) {
			if (p.canvas() != null)
				p.canvas().invalidateOverlay();
		}
	}

	public double getFPS() { return m_fps; }

	private boolean fire(RvCanvas3DRenderListener.Phases phase) {
		boolean again = false;
		for (RvCanvas3DRenderListener l : m_renderListeners) {
			try {
				again |= l.onRenderPhase(phase);
			} catch (RuntimeException e) {
				Rvlog.logger.error("render listener failed: " + Rvlog.toString(e));
			}
		}
		return again;
	}

	@Override
	public void preRender() {
		// the point clouds' vertex shader sizes the points (gl_PointSize)
		com.jogamp.opengl.GLContext.getCurrentGL().glEnable(com.jogamp.opengl.GL2GL3.GL_VERTEX_PROGRAM_POINT_SIZE);
		for (AbstractTool t : m_supportTools)
			t.update();
		fire(RvCanvas3DRenderListener.Phases.PRE_RENDER);
	}

	/**
	 * Draws the 2D overlay of the overlay contributors over the frame. They draw into an image
	 * (the canvas' own 2D graphics can't be copied, which drawing code often does), then the
	 * image goes over the frame.
	 */
	@Override
	public void postRender() {
		boolean again = fire(RvCanvas3DRenderListener.Phases.POST_RENDER);
		if (m_panel != null && !m_bOffScreen) {
			try {
				BufferedImage overlay = overlayImage();
				java.awt.Graphics2D g = overlay.createGraphics();
				g.setComposite(java.awt.AlphaComposite.Clear);
				g.fillRect(0, 0, overlay.getWidth(), overlay.getHeight());
				g.setComposite(java.awt.AlphaComposite.SrcOver);
				g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
				RvAppState as = RvAppState.getCurrent();
				RvAppState.FrameType type = m_panel.frameType();
				try {
					if (as != null) {
						for (IRvCanvasOverlayContributor c : as.getOverlayContributors()) {
							if (c.isActive(m_panel))
								again |= c.drawOverlay(g, type, m_panel);
						}
					}
					if (m_bDrawOrientationHelper && m_orientationHelperType != OrientationHelperType.NONE)
						drawOrientationHelper(g);
				} finally {
					g.dispose();
				}
				// Java3D leaves the GLSL program of the last shaded shape (e.g. the point clouds)
				// bound, and J3DGraphics2D would draw the image through it, over the whole canvas.
				com.jogamp.opengl.GL2 gl = com.jogamp.opengl.GLContext.getCurrentGL().getGL2();
				gl.glUseProgram(0);
				// It also leaves the texture units of multi-textured shapes (the station view's
				// blocks) on, which the image would be mixed with: unit 0 alone draws it.
				int[] units = new int[1];
				gl.glGetIntegerv(com.jogamp.opengl.GL2.GL_MAX_TEXTURE_UNITS, units, 0);
				boolean[] on = new boolean[units[0]];
				for (int u = 1; u < on.length; u++) {
					gl.glActiveTexture(com.jogamp.opengl.GL.GL_TEXTURE0 + u);
					on[u] = gl.glIsEnabled(com.jogamp.opengl.GL.GL_TEXTURE_2D);
					gl.glDisable(com.jogamp.opengl.GL.GL_TEXTURE_2D);
				}
				gl.glActiveTexture(com.jogamp.opengl.GL.GL_TEXTURE0);
				getGraphics2D().drawAndFlushImage(overlay, 0, 0, this);
				for (int u = 1; u < on.length; u++) {
					gl.glActiveTexture(com.jogamp.opengl.GL.GL_TEXTURE0 + u);
					if (on[u])
						gl.glEnable(com.jogamp.opengl.GL.GL_TEXTURE_2D);
				}
				gl.glActiveTexture(com.jogamp.opengl.GL.GL_TEXTURE0);
			} catch (RuntimeException e) {
				Rvlog.logger.error("overlay failed: " + Rvlog.toString(e));
			}
		}
		m_bOverlayValid = true;
		java.util.concurrent.CompletableFuture<BufferedImage> frame = m_frameRequest.getAndSet(null);
		try {
			if (frame != null)
				frame.complete(readFrame());
		} catch (RuntimeException e) {
			frame.completeExceptionally(e);
		}
		if (again)
			redraw();
	}

	/** the image the overlay is drawn in, at the size of the canvas */
	private BufferedImage overlayImage() {
		int w = widthPx(), h = heightPx();
		if (m_overlayImage == null || m_overlayImage.getWidth() != w || m_overlayImage.getHeight() != h)
			m_overlayImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		return m_overlayImage;
	}

	@Override
	public void postSwap() {
		m_frames++;
		long now = System.currentTimeMillis();
		if (now - m_fpsStart >= 1000) {
			m_fps = m_frames * 1000.0 / (now - m_fpsStart);
			m_frames = 0;
			m_fpsStart = now;
		}
		if (fire(RvCanvas3DRenderListener.Phases.POST_SWAP))
			redraw();
	}

	/** The three axes of the common system, seen from the camera, in the lower-left corner. */
	private void drawOrientationHelper(java.awt.Graphics2D g) {
		Mat4d inv = getLookAtInCommonSystem();
		inv.invert();
		int cx = 40, cy = heightPx() - 40, len = 25;
		Vector3d[] axes = { new Vector3d(1, 0, 0), new Vector3d(0, 1, 0), new Vector3d(0, 0, 1) };
		Color[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < 3; i++) {
			Vector3d a = new Vector3d(axes[i]);
			inv.transform(a);
			g.setColor(colors[i]);
			g.drawLine(cx, cy, cx + (int) (a.x * len), cy - (int) (a.y * len));
		}
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(Math.max(1, getWidth()), Math.max(1, getHeight()));
	}
}
