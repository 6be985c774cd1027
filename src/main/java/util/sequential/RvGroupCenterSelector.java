/*
 * Runs a two-stage selection in which a group is picked first and then a point on the point cloud.
 * While the cursor hovers over the cloud, the group is moved so that its starting bounding-box
 * center sits on the hovered point. start saves the group's properties and that center as the
 * pivot, and it fires a BEGIN matrix-modified event. Each hover passes the saved properties with a
 * translation measured from the fixed pivot. compileResult closes the modification, abort puts the
 * group back through the saved properties, and selectResult selects the group.
 */
package util.sequential;

import app.appstate.ISelectable;
import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureEvent;

import io.project.IRvProject;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.swing.JToolBar;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.picking.RvPickPointInfo;

/**
 * Sélectionneur permettant de sélectionner une entité puis un point (dans le nuage de points). 
 * L'entité est déplacée pour passer par ce point. 
 * 
 * @see RvSequentialSelector
 *
 */
public class RvGroupCenterSelector extends RvSequentialSelector
{
	/** Original positions and scale for entity */
	private RvManipulatorManager.RvManipulatorParams m_originalPositions;
	/** Pivot */
	private Points.Point3f m_pivot;
	/** Entité à manipuler */
	private @Nullable RvDEItemGroup m_group;

	/**
	 * Constructor
	 */
	public RvGroupCenterSelector()
	{
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param contextualMenuItems
	 * @param iIconSize
	 */
	public RvGroupCenterSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}

	/**
	 * Constructor
	 * 
	 * @param toolbar
	 * @param iIconSize
	 */
	public RvGroupCenterSelector(JToolBar toolbar, int iIconSize)
	{
		super(toolbar, iIconSize);
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		// Stage order fixes the slots: slot 0 holds the group, which getGroupFromFirst reads, and
		// slot 1 holds the clicked point, which getPoint reads.
		return RvUtil.listOf(
			new RvSelectionStage(RvDEItemGroup.class, new RvTranslation("Sequential.ttc.selectGroup"), "cursorSelect"),
			new RvSelectionStage(RvPickPointInfo.class, new RvTranslation("Sequential.ttc.selectPoint"), "cursorSelect"));
	}

	@Override
	protected boolean listenToPicking()
	{
		// Turns on the hover and click callbacks on the point cloud; hovering drives the live
		// preview and a click fills the second stage.
		return true;
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.createLineOnePoint");
	}

	@Override
	public String getMenuIcon()
	{
		return "icons/toolbar/sequential/1point.png";
	}

	@Override
	public ISelectable getPreItem()
	{
		return null;
	}

	@Override
	protected SequenceResult selectResult(Object result)
	{
		RvSelectionManager manSel = RvSelectionManager.getCurrent();
		// The result argument is ignored, and the group that was moved becomes the current
		// selection.
		manSel.selectElement(m_group);

		return SequenceResult.SUCCESS;
	}

	/**
	 * @return Le point sélectionné
	 */
	public @Nullable Points.Point3d getPoint()
	{
		// Returns null until a click has added the point as the second item.
		if(m_vSelectedItems.size() < 2)	return null;

		ISelectable pt = m_vSelectedItems.get(1);
		return RvUtilFrom.toPoint3d(pt);
	}

	@Override
	public void start(Object itemFirst, Function<Object, SequenceResult> callback)
	{
		super.start(itemFirst, callback);

		// Runs after super.start and reads slot 0 of the selected items. It throws
		// NullPointerException if that item is not a group, so the tool cannot start without one.
		m_group = Objects.requireNonNull(getGroupFromFirst());
		// Snapshot of the group's properties taken before any move; every hover preview and abort
		// start again from it.
		m_originalPositions = new RvManipulatorManager.RvManipulatorParams().setProps(m_group.getCurrentProperties());
		// The pivot is the bounding-box center at start and does not follow the group, so each
		// translation is measured from the starting center.
		m_pivot = m_group.getCenterBB();

		m_group.appState().performAfterAction(RvAppState.OperationType.SHOW_IN_OPEN_VIEWS, m_group);

		// Opens a matrix-modified sequence at its BEGIN stage; compileResult and abort both close
		// it with finishMatrixModified.
		RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.MATRIX_MODIFIED, false).setStage(RvGroupStructureEvent.EventStage.BEGIN);
		m_group.fireEvent(e);
	}

	/**
	 * @return RvDEItemGroup
	 */
	public @NotNull RvDEItemGroup getGroup()
	{
		return m_group;
	}

	/**
	 * @return RvDEItemGroup
	 */
	private @Nullable RvDEItemGroup getGroupFromFirst()
	{
		Object selected = m_vSelectedItems.get(0);
		return selected instanceof RvDEItemGroup g ? g : null;
	}

	@Override
	protected boolean onHoveredPointCloud(RvPickPointInfo ptInfo)
	{
		Points.Point3d pt = ptInfo.getPoint();
		// A hover with no point leaves the group where it is and reports the event as not handled.
		if(pt == null)
			return false;

		// The picked point is converted into the data coordinates of the group's project before it
		// is compared with the pivot.
		Points.Point3d targetInData = IRvProject.common2Data(pt, getGroup().getRelatedProject());
		// The translation runs from pivot to target. For example, pivot (1,2,0) and target (4,2,1)
		// give (3,0,1), which goes into the translation part of an identity matrix.
		Vectors.Vector3d vDelta = RvUtilGeom.vecteur(m_pivot, targetInData);
		Matrices.Mat4d mtxDelta = RvMatrixTransformation.createIdentityMatrix();
		mtxDelta.setTranslation(vDelta);
		// Applied against the saved properties rather than the current ones, so successive hovers
		// move the group from its starting place.
		getGroup().multiplyMatrix(m_originalPositions, mtxDelta);

		return true;
	}

	@Override
	protected boolean onClickedPointCloud(RvPickPointInfo ptInfo)
	{
		// The click fills the second stage; the group stays where the last hover put it.
		addSelectedItem(ptInfo);

		return true;
	}

	@Override
	public Object compileResult()
	{
		// Closes the matrix sequence opened in start; true is returned in every case.
		getGroup().finishMatrixModified();

		return true;
	}

	@Override
	public synchronized boolean abort(boolean bVerbose)
	{
		// The base abort runs first and its result is returned unchanged.
		boolean bRes = super.abort(bVerbose);

		// Reapplying the saved properties with an identity matrix returns the group to where it
		// was at start, and then the modification sequence is closed.
		m_group.multiplyMatrix(m_originalPositions, RvMatrixTransformation.createIdentityMatrix());
		m_group.finishMatrixModified();

		return bRes;
	}
}
