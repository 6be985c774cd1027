package app.appstate;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.project.RvProject;
import java.awt.Color;
import object.obj3d.lines.RvLineEigenVertexManager;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.Point3d;
import tuples.Tuple3;
import org.jogamp.vecmath.Vector3d;
import rv3D.Nullable;
import tuples.Col3f;
import tuples.Matrices.Mat4f;
import ui.edition.RvEditMode;
import util.orga.RvConfigurationManager;
import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper;

/**
 * The state of the edition going on in the views: the current action (translate, rotate...),
 * the mouse state of the last event, the creation mode and its template item, the constraints
 * on the axes, and the element being modified. There is one for the application.
 */
public class RvEditContextManager
{
	/** Half-length of the lines drawn as "infinite" guides, in metres. */
	public static final double INFINITE_LINE_HALF_LENGTH = 1000;

	private static final RvEditContextManager s_current = new RvEditContextManager();

	/** Named shapes shown while editing, removed when the edition ends. */
	public static final RvConfigurationManager displayManager = new RvConfigurationManager();

	public RvEditMode.ActionType actionType = RvEditMode.ActionType.DEFAULT;
	public @Nullable RvPanelActionHelper.RvPanelMouseEvent mouseEvent;
	public boolean mouseIsPressed = false;
	public boolean mouseIsDragged = false;
	public boolean mouseIsMoved = false;
	public int mousePressedX = 0;
	public int mousePressedY = 0;
	public boolean camembertIsDragged = false;
	public boolean bMouseActionAlreadyProcessed = false;

	private boolean m_createModeIsOn = false;
	private boolean m_autodetectModeIsOn = false;
	private @Nullable RvDEItem m_templateItem;
	private boolean m_constraintModeIsOn = false;
	private boolean m_superConstraintX = false;
	private boolean m_superConstraintY = false;
	private boolean m_superConstraintZ = false;
	private boolean m_levitateMode = false;
	private boolean m_magnetismUsed = true;
	private @Nullable Object m_userData;
	private @Nullable tuples.Points.Point3d m_lastEye;
	private @Nullable RvDEElement m_concernedDENode;
	private @Nullable RvConfigurationManager m_structureModificationManager;
	private boolean m_multiproject = false;
	private @Nullable RvProject m_panelProject;
	private @Nullable RvProject m_itemProject;

	public static RvEditContextManager getCurrent() { return s_current; }

	public static RvEditMode.ActionType getCurrentActionType() { return s_current.actionType; }

	/** Back to no edition. */
	public void clear()
	{
		actionType = RvEditMode.ActionType.DEFAULT;
		mouseEvent = null;
		mouseIsPressed = mouseIsDragged = mouseIsMoved = camembertIsDragged = bMouseActionAlreadyProcessed = false;
		m_createModeIsOn = m_autodetectModeIsOn = false;
		m_templateItem = null;
		m_userData = null;
		m_concernedDENode = null;
		m_structureModificationManager = null;
		m_multiproject = false;
		displayManager.removeAllConfigurationItems();
	}

	public boolean createModeIsOn() { return m_createModeIsOn; }
	public void setCreateModeIsOn(boolean b) { m_createModeIsOn = b; }
	public boolean autodetectModeIsOn() { return m_autodetectModeIsOn; }
	public void setAutodetectModeIsOn(boolean b) { m_autodetectModeIsOn = b; }
	public @Nullable RvDEItem getTemplateItem() { return m_templateItem; }
	public void setTemplateItem(@Nullable RvDEItem item) { m_templateItem = item; }

	public boolean constraintModeIsOn() { return m_constraintModeIsOn; }
	public void setConstraintModeIsOn(boolean b) { m_constraintModeIsOn = b; }
	public boolean superConstraintOnAxisX() { return m_superConstraintX; }
	public boolean superConstraintOnAxisY() { return m_superConstraintY; }
	public boolean superConstraintOnAxisZ() { return m_superConstraintZ; }
	public void setSuperConstraintOnAxisX(boolean b) { m_superConstraintX = b; }
	public void setSuperConstraintOnAxisY(boolean b) { m_superConstraintY = b; }
	public void setSuperConstraintOnAxisZ(boolean b) { m_superConstraintZ = b; }

	public boolean isLevitateModeOn() { return m_levitateMode; }
	public void setLevitateMode(boolean b) { m_levitateMode = b; }
	public boolean isMagnetismUsed() { return m_magnetismUsed; }
	public void setMagnetismUsed(boolean b) { m_magnetismUsed = b; }

	/** A manipulator (translate or rotate) is in use. */
	public boolean isSomeManipulatorActive() { return actionType == RvEditMode.ActionType.TRANSLATE || actionType == RvEditMode.ActionType.ROTATE; }

	public @Nullable Object getUserData() { return m_userData; }
	public void setUserData(@Nullable Object data) { m_userData = data; }

	public @Nullable tuples.Points.Point3d getLastEye() { return m_lastEye; }
	public void setLastEye(@Nullable tuples.Points.Point3d eye) { m_lastEye = eye; }

	public @Nullable RvDEElement concernedDENode() { return m_concernedDENode; }
	/** The element the edition modifies: the item being created. */
	public void setConcernedDENode(@Nullable RvDEElement el) { m_concernedDENode = el; }
	public @Nullable RvConfigurationManager getStructureModificationManager() { return m_structureModificationManager; }

	/** The edition concerns an item of another project than the panel's. */
	public void setMultiproject(boolean b, @Nullable RvProject panelProject, @Nullable RvProject itemProject)
	{
		m_multiproject = b;
		m_panelProject = panelProject;
		m_itemProject = itemProject;
	}

	public boolean isMultiproject() { return m_multiproject; }

	// ------------------------------------------------------------------ guide shapes

	/** A long line through the point along the axis, drawn in the colour, under the group. */
	public static Shape3D addInfiniteLine(Group bg, Tuple3 center, Tuple3 axis, Color color, String name, RvCanvas3D canvas,
			boolean bDashed, boolean bOnTop, String suffix)
	{
		Vector3d dir = new Vector3d(axis.xd(), axis.yd(), axis.zd());
		if (dir.lengthSquared() == 0) return null;
		dir.normalize();
		dir.scale(INFINITE_LINE_HALF_LENGTH);
		Point3d c = new Point3d(center.xd(), center.yd(), center.zd());
		Point3d a = new Point3d(c);
		a.sub(dir);
		Point3d b = new Point3d(c);
		b.add(dir);
		LineArray line = new LineArray(2, GeometryArray.COORDINATES);
		line.setCoordinate(0, a);
		line.setCoordinate(1, b);
		Appearance app = new Appearance();
		app.setColoringAttributes(new ColoringAttributes(new Col3f(color), ColoringAttributes.SHADE_FLAT));
		app.setLineAttributes(new LineAttributes(1f, bDashed ? LineAttributes.PATTERN_DASH : LineAttributes.PATTERN_SOLID, true));
		if (bOnTop) {
			RenderingAttributes ra = new RenderingAttributes();
			ra.setDepthBufferEnable(false);
			app.setRenderingAttributes(ra);
		}
		Shape3D shape = new Shape3D(line, app);
		shape.setName(name + suffix);
		BranchGroup holder = new BranchGroup();
		holder.setCapability(BranchGroup.ALLOW_DETACH);
		holder.addChild(shape);
		bg.addChild(holder);
		displayManager.setConfigurationItem(name + suffix, holder);
		return shape;
	}

	/** As above, for a view of the given kind. */
	public static Shape3D addInfiniteLine(Group bg, Tuple3 center, Tuple3 axis, Color color, String name, RvAppState.FrameType frameType,
			RvCanvas3D canvas, boolean bDashed, boolean bOnTop, String suffix)
	{
		return addInfiniteLine(bg, center, axis, color, name + "_" + frameType, canvas, bDashed, bOnTop, suffix);
	}

	/**
	 * The guides the magnetism snaps to while a selected item is edited with a constraint: the
	 * constrained axes of the shape, through its origin, in the item's colour.
	 */
	public static void addMagnetSupportShapes(BranchGroup bg, RvCanvas3D canvas, boolean isSelected, boolean isHovered, String behaviorType,
			Color color, Mat4f matFromDataToShape, @Nullable RvProject project)
	{
		RvEditContextManager ecm = getCurrent();
		if (!isSelected || !ecm.isMagnetismUsed() || !ecm.constraintModeIsOn() || matFromDataToShape == null) return;
		Mat4f shapeToData = new Mat4f(matFromDataToShape);
		shapeToData.invert();
		tuples.Points.Point3f origin = new tuples.Points.Point3f();
		shapeToData.transform(origin);
		float[][] axes = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
		boolean[] constrained = { ecm.superConstraintOnAxisX(), ecm.superConstraintOnAxisY(), ecm.superConstraintOnAxisZ() };
		for (int i = 0; i < 3; i++) {
			if (!constrained[i]) continue;
			tuples.Vectors.Vector3f a = new tuples.Vectors.Vector3f(axes[i][0], axes[i][1], axes[i][2]);
			shapeToData.transform(a);
			addInfiniteLine(bg, origin, a, color, "MAGNET_AXIS" + i, canvas, true, true, "");
		}
	}

	/**
	 * While a vertex of a line is moved, the guides through its two neighbours (the previous and
	 * the next vertex, the first and last ones for a closed line).
	 */
	public void addMagnetSupportShapes_RvLineEigenVertexManagerModification(RvLineEigenVertexManager vertexManagers, int selectedVertex, boolean isClosedLine,
			BranchGroup bg, Color color, RvCanvas3D canvas)
	{
		if (vertexManagers == null || selectedVertex < 0 || !isMagnetismUsed()) return;
		int n = vertexManagers.nbCalculatedVertices();
		int[] neighbours = { selectedVertex - 1, selectedVertex + 1 };
		for (int k : neighbours) {
			int j = isClosedLine ? Math.floorMod(k, n) : k;
			if (j < 0 || j >= n || j == selectedVertex) continue;
			tuples.Points.Point3f p = vertexManagers.getCopyVertex("CALCULATED VERTEX", j, null);
			if (p == null) continue;
			addInfiniteLine(bg, p, new tuples.Vectors.Vector3f(1, 0, 0), color, "MAGNET_V" + j + "X", canvas, true, true, "");
			addInfiniteLine(bg, p, new tuples.Vectors.Vector3f(0, 0, 1), color, "MAGNET_V" + j + "Z", canvas, true, true, "");
		}
	}
}
