package util.sequential;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;
import java.util.function.Function;

import javax.swing.JToolBar;

import app.appstate.ISelectable;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.project.RvProjectManager;
import object.obj3d.points.RvPointItem;
import tuples.Points;
import tuples.Vectors;

/**
 * A selection made of successive stages: each stage waits for one kind of object (an item, a
 * picked point...), and once every stage has its object the result is compiled and handed to the
 * callback (or selected). The selector is started by {@link RvSelectionManager#startSequence},
 * which gives it the selected objects; those that listen to picking also get the points picked in
 * the views.
 */
public abstract class RvSequentialSelector
{
	public enum SequenceResult { SUCCESS, FAILED }

	protected final List<ISelectable> m_vSelectedItems = new ArrayList<>();
	protected int m_iStage = 0;
	protected List<RvSelectionStage> m_vStages = new ArrayList<>();
	private Function<Object, SequenceResult> m_callback = null;
	private boolean m_bActive = false;
	private boolean m_bCompiling = false;
	private boolean m_bNotifyUser = true;
	private final Observer m_pickObserver = (o, arg) -> {
		if (arg instanceof RvPickPointInfo)
			onPicked((RvPickPointInfo) arg);
	};

	public RvSequentialSelector() {}

	/**
	 * Adds the menu entry that starts this selection.
	 */
	public RvSequentialSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		if (contextualMenuItems != null)
			contextualMenuItems.add(new RvPopupMenu.RvMenuItem(getMenuCaption(), false, getMenuIcon(), this::startFromSelection, iIconSize));
	}

	/**
	 * Adds the tool bar button that starts this selection.
	 */
	public RvSequentialSelector(JToolBar toolbar, int iIconSize)
	{
		if (toolbar != null)
			toolbar.add(createButtonFeatures(iIconSize).createButton());
	}

	/**
	 * Adds the features of the button that starts this selection.
	 */
	public RvSequentialSelector(int iIconSize, List<ButtonFeatures> vEntries)
	{
		if (vEntries != null)
			vEntries.add(createButtonFeatures(iIconSize));
	}

	private ButtonFeatures createButtonFeatures(int iIconSize)
	{
		return new ButtonFeatures(RvTranslation.EMPTY, getMenuCaption(), "", getMenuIcon(), iIconSize, properties.IProperty.EditableState.ENABLED, false,
			javax.swing.JButton.class, null, null, ButtonFeatures.simpleAction(this::startFromSelection));
	}

	/**
	 * Starts this selection with the selected item as first object.
	 */
	public void startFromSelection()
	{
		final RvSelectionManager man = RvSelectionManager.getCurrent();
		if (man != null)
			man.startSequence(this, getPreItem(), null);
	}

	// ------------------------------------------------------------------ what a selector defines

	public abstract List<RvSelectionStage> createStages();

	public abstract RvTranslation getMenuCaption();

	public abstract String getMenuIcon();

	/**
	 * The result of the selection, from the selected objects.
	 */
	public abstract Object compileResult();

	/**
	 * The first object when started from the menu: the selected item.
	 */
	public ISelectable getPreItem()
	{
		final Object sel = RvSelectionManager.getSelectedItem();
		return sel instanceof ISelectable ? (ISelectable) sel : null;
	}

	/**
	 * Whether the object fits the current stage.
	 */
	public boolean canAddItem(Object obj)
	{
		if (isEnd() || obj == null)
			return false;
		return m_vStages.get(m_iStage).accepts(obj);
	}

	/**
	 * The object as it is kept: a point becomes a picked point.
	 */
	public ISelectable convertItem(Object item)
	{
		if (item instanceof ISelectable)
			return (ISelectable) item;
		if (item instanceof org.jogamp.vecmath.Point3d)
			return new RvPickPointInfo(util.gen.RvUtilFrom.toPoint3d(item), RvPickPointInfo.PickTypes.MOUSE_CLICK);
		return null;
	}

	/**
	 * Whether picked points of the views are given to {@link #onClickedPointCloud} and
	 * {@link #onHoveredPointCloud}.
	 */
	protected boolean listenToPicking()
	{ return false; }

	protected boolean onClickedPointCloud(RvPickPointInfo data)
	{ return false; }

	protected boolean onHoveredPointCloud(RvPickPointInfo data)
	{ return false; }

	/**
	 * What is done with the result when no callback is given: an element is selected.
	 */
	protected SequenceResult selectResult(Object result)
	{
		if (result == null)
			return SequenceResult.FAILED;
		if (result instanceof RvDEElement)
			RvSelectionManager.getCurrent().selectElement((RvDEElement) result);
		return SequenceResult.SUCCESS;
	}

	// ------------------------------------------------------------------ running

	public void start(Object itemFirst, Function<Object, SequenceResult> callback)
	{
		m_vStages = new ArrayList<>(createStages());
		m_vSelectedItems.clear();
		m_iStage = 0;
		m_callback = callback;
		m_bActive = true;
		if (listenToPicking())
			RvSelectionManager.getCurrent().observePicking(RvPickPointInfo.PickTypes.MOUSE_ANY, m_pickObserver);
		if (itemFirst != null)
			addSelectedItem(itemFirst);
		informUser();
	}

	/**
	 * Takes the object for the current stage; the last one compiles the result.
	 * 
	 * @return whether the object was taken
	 */
	public synchronized boolean addSelectedItem(Object item)
	{
		if (!m_bActive || !canAddItem(item))
			return false;
		final ISelectable sel = convertItem(item);
		if (sel == null)
			return false;
		m_vSelectedItems.add(sel);
		m_iStage++;
		if (isEnd())
			finish();
		else
			informUser();
		return true;
	}

	private void finish()
	{
		stopListening();
		Object result = null;
		m_bCompiling = true;
		try
		{ result = compileResult(); }
		catch (RuntimeException e)
		{ Rvlog.logger.error(Rvlog.toString(e)); }
		finally
		{ m_bCompiling = false; }
		m_bActive = false;
		final SequenceResult res = m_callback != null ? m_callback.apply(result) : selectResult(result);
		Rvlog.logger.debug(getClass().getSimpleName() + " ended: " + res);
	}

	private void informUser()
	{
		if (m_bNotifyUser && !isEnd() && m_iStage < m_vStages.size() && m_vStages.get(m_iStage).getInstruction() != null)
			Rvlog.logger.info(m_vStages.get(m_iStage).getInstruction().toString());
	}

	private void onPicked(RvPickPointInfo info)
	{
		if (!m_bActive)
			return;
		if (info.type == RvPickPointInfo.PickTypes.MOUSE_CLICK)
			onClickedPointCloud(info);
		else if (info.type == RvPickPointInfo.PickTypes.MOUSE_HOVER)
			onHoveredPointCloud(info);
	}

	private void stopListening()
	{
		if (listenToPicking() && RvSelectionManager.getCurrent() != null)
			RvSelectionManager.getCurrent().stopObservingPicking(RvPickPointInfo.PickTypes.MOUSE_ANY, m_pickObserver);
	}

	/**
	 * Ends the selection without a result.
	 * 
	 * @return false while the result is being compiled
	 */
	public synchronized boolean abort(boolean bVerbose)
	{
		if (m_bCompiling)
			return false;
		stopListening();
		if (bVerbose && m_bActive)
			Rvlog.logger.info(getClass().getSimpleName() + " aborted at stage " + m_iStage);
		m_bActive = false;
		return true;
	}

	public boolean isActive() { return m_bActive; }

	public boolean isEnd() { return !m_vStages.isEmpty() && m_iStage >= m_vStages.size(); }

	public int getStage() { return m_iStage; }

	public List<ISelectable> getSelectedItems() { return Collections.unmodifiableList(m_vSelectedItems); }

	public void setNotifyUser(boolean bNotify) { m_bNotifyUser = bNotify; }

	// ------------------------------------------------------------------ geometry of the constructions

	/**
	 * A point of an item, in the data system of the destination project.
	 */
	protected static Points.Point3d pointIn(Point3f pt, RvDEItem from, RvProject projDest)
	{ return pt == null ? null : RvProjectManager.getPoint(new Points.Point3d(pt), from.getRelatedProject(), projDest); }

	/**
	 * A direction of an item, in the data system of the destination project.
	 */
	protected static Vectors.Vector3d vectorIn(Vector3d v, RvDEItem from, RvProject projDest)
	{ return v == null ? null : RvProjectManager.getVector(new Vectors.Vector3d(v), from.getRelatedProject(), projDest); }

	/**
	 * A new point item at this point of the project of the item it is built from, in the same
	 * group and site node, named after that item.
	 */
	protected static RvPointItem createPointItem(RvDEItem from, Point3d pt, String sSuffix)
	{
		if (from == null || pt == null || Double.isNaN(pt.x) || Double.isNaN(pt.y) || Double.isNaN(pt.z))
			return null;
		final RvPointItem item = new RvPointItem(RvAppState.getCurrent(), from.getRelatedProject());
		item.setCenter_raw(new Points.Point3d(pt), false);
		item.name(from.getName() + " " + sSuffix, false);
		item.doneCreating_DUM();
		item.introduceToDE(from.getGroup(), from.siteStructureNodePath());
		return item;
	}

	/**
	 * The orthogonal projection of p on the plane through p0 with normal n.
	 */
	protected static Point3d projectOnPlane(Point3d p, Point3d p0, Vector3d n)
	{
		final Vector3d nn = new Vector3d(n);
		nn.normalize();
		final Vector3d d = new Vector3d();
		d.sub(p, p0);
		final Point3d res = new Point3d(p);
		res.scaleAdd(-d.dot(nn), nn, p);
		return res;
	}

	/**
	 * The orthogonal projection of p on the line through a and b.
	 */
	protected static Point3d projectOnLine(Point3d p, Point3d a, Point3d b)
	{
		final Vector3d u = new Vector3d();
		u.sub(b, a);
		final double len2 = u.lengthSquared();
		if (len2 == 0)
			return new Point3d(a);
		final Vector3d ap = new Vector3d();
		ap.sub(p, a);
		final Point3d res = new Point3d();
		res.scaleAdd(ap.dot(u) / len2, u, a);
		return res;
	}

	/**
	 * Where the line through a and b meets the plane through p0 with normal n; null when they
	 * are parallel.
	 */
	protected static Point3d intersectLinePlane(Point3d a, Point3d b, Point3d p0, Vector3d n)
	{
		final Vector3d u = new Vector3d();
		u.sub(b, a);
		final double den = n.dot(u);
		if (Math.abs(den) < 1e-12)
			return null;
		final Vector3d w = new Vector3d();
		w.sub(p0, a);
		final Point3d res = new Point3d();
		res.scaleAdd(n.dot(w) / den, u, a);
		return res;
	}

	/**
	 * The middle of the shortest segment between the lines (a1,b1) and (a2,b2); null when they
	 * are parallel.
	 */
	protected static Point3d closestMidpoint(Point3d a1, Point3d b1, Point3d a2, Point3d b2)
	{
		final Vector3d u = new Vector3d(), v = new Vector3d(), w = new Vector3d();
		u.sub(b1, a1);
		v.sub(b2, a2);
		w.sub(a1, a2);
		final double a = u.dot(u), b = u.dot(v), c = v.dot(v), d = u.dot(w), e = v.dot(w);
		final double den = a * c - b * b;
		if (Math.abs(den) < 1e-12 * Math.max(1.0, a * c))
			return null;
		final double s = (b * e - c * d) / den, t = (a * e - b * d) / den;
		final Point3d p1 = new Point3d(), p2 = new Point3d();
		p1.scaleAdd(s, u, a1);
		p2.scaleAdd(t, v, a2);
		p1.interpolate(p2, 0.5);
		return p1;
	}

	/**
	 * The point common to three planes (point, normal); null when two of them are parallel.
	 */
	protected static Point3d intersectThreePlanes(Point3d p1, Vector3d n1, Point3d p2, Vector3d n2, Point3d p3, Vector3d n3)
	{
		final Vector3d c23 = new Vector3d(), c31 = new Vector3d(), c12 = new Vector3d();
		c23.cross(n2, n3);
		c31.cross(n3, n1);
		c12.cross(n1, n2);
		final double den = n1.dot(c23);
		if (Math.abs(den) < 1e-12)
			return null;
		final double d1 = n1.dot(new Vector3d(p1)), d2 = n2.dot(new Vector3d(p2)), d3 = n3.dot(new Vector3d(p3));
		final Point3d res = new Point3d();
		res.scaleAdd(d1, c23, res);
		res.scaleAdd(d2, c31, res);
		res.scaleAdd(d3, c12, res);
		res.scale(1.0 / den);
		return res;
	}

	/**
	 * The point of the line common to two planes that is nearest to p; null when the planes are
	 * parallel.
	 */
	protected static Point3d closestOnPlanesLine(Point3d p, Point3d p1, Vector3d n1, Point3d p2, Vector3d n2)
	{
		final Vector3d dir = new Vector3d();
		dir.cross(n1, n2);
		if (dir.lengthSquared() < 1e-24)
			return null;
		return intersectThreePlanes(p1, n1, p2, n2, p, dir);
	}

	/**
	 * The centre of the sphere through four points; null when they lie in one plane.
	 */
	protected static Point3d sphereCenter(Point3d a, Point3d b, Point3d c, Point3d d)
	{
		// The centre is equally far from a and from each other point: three bisector planes.
		final Point3d[] others = { b, c, d };
		final Point3d[] mids = new Point3d[3];
		final Vector3d[] normals = new Vector3d[3];
		for (int i = 0; i < 3; i++)
		{
			normals[i] = new Vector3d();
			normals[i].sub(others[i], a);
			mids[i] = new Point3d();
			mids[i].interpolate(a, others[i], 0.5);
		}
		return intersectThreePlanes(mids[0], normals[0], mids[1], normals[1], mids[2], normals[2]);
	}
}
