/*
 * Lets the user edit a 3D direction vector, with buttons that either pick points or an item in the
 * scene, or flip the current vector. Picking runs as a sequence through RvSelectionManager: the
 * panel creates a sequential selector, keeps it in m_seqSel while the sequence is running, and
 * passes it a callback. Point-cloud clicks and hovers then feed that selector, and the hover step
 * previews the direction from the first clicked point. Every vector result is converted from motor
 * to real coordinates, normalized and stored as DIR3. stopPicking clears the pivot and the
 * selector, ends the manager's sequence and stops the optional ToolAxes.
 */
package util.components;

import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.site.RvTransformations;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.jogamp.vecmath.Tuple3f;

import properties.IProperty;
import properties.RvConstraints;
import properties.ToolAxes;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;
import util.sequential.RvMainAxisSelector;
import util.sequential.RvSequentialSelector;
import util.sequential.RvTwoPointSelector;

/**
* Panel used to represent editable vectors.
**/
public class RvVectorPanel extends RvPointPanel
{
	// --- attributes
	private AbstractButton m_btnPickOnePoint;
	private AbstractButton m_btnPickTwoPoints;
	private AbstractButton m_btnPickItem;
	private AbstractButton m_btnNegate;
	/**
	 * Non-null only from startPicking or startPickingItem until stopPicking clears it;
	 * isSeqSelActive and both point-cloud handlers use it to tell whether this panel is running a
	 * sequence.
	 */
	@Nullable protected RvSequentialSelector m_seqSel;
	/**
	 * Set by the one-point button to the selected item's center in common coordinates and handed
	 * to startSequence as the start point; stopPicking resets it to null.
	 */
	protected Points.Point3d m_ptPivot;
	/**
	 * Set only through setAxis; passed to the tool when the one-point button is used and when the
	 * first point is clicked.
	 */
	protected RvCartesianSystem.AxisIndex m_eAxis;
	
	
	/** Tool for this panel. */
	protected ToolAxes m_tool;
	public void setTool(ToolAxes tool) { m_tool = tool; }
	
	
	@Override
	public boolean isSeqSelActive()
	{
		if (m_seqSel != null)
			return true;
		return false;
	}

	
	public RvVectorPanel(
		@NotNull RvTranslation title,
		boolean showLabels,
		boolean displayUnits,
		TypeField typeField,
		IProperty.EditableState editable,
		JPanel panelParent)
	{
		super(title, showLabels, typeField, editable, panelParent);
	}

	@Override
	protected void createMigLayout()
	{
		// The column count follows m_iDims and each column's maximum is an integer share of the
		// width, e.g. m_iDims 3 gives 100/3 = 33, so "[40px:60px:33%, grow,fill]" is repeated
		// three times.
		String sCol = String.format("[40px:60px:%d%%, grow,fill]", 100/m_iDims);
		StringBuilder sCols = new StringBuilder();
		for (int d = 0; d < m_iDims; d++)
			sCols.append(sCol);
		m_constraints = new RvConstraints.Mig("ins 0, flowx, alignx center", sCols.toString(), "[]");
		
		setLayout(m_constraints.construct());
	}
	
	@Override
	protected void addModifiers()
	{
		super.addModifiers();
		// Passes ENABLED for all four buttons, so none is hidden; they go into m_panelParent, or
		// into this panel when that is null.
		createModifiers(m_panelParent, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED, IProperty.EditableState.ENABLED);
	}
	
	@Override
	public void refreshEditable()
	{
		super.refreshEditable();
		// Only the ENABLED state turns the buttons on; each button is null-checked because
		// createModifiers skips any button whose state is HIDDEN.
		boolean bEnabled = m_editable == IProperty.EditableState.ENABLED;
		if (m_btnPickOnePoint != null)
			m_btnPickOnePoint.setEnabled(bEnabled);
		if (m_btnPickTwoPoints != null)
			m_btnPickTwoPoints.setEnabled(bEnabled);
		if (m_btnPickItem != null)
			m_btnPickItem.setEnabled(bEnabled);
		if (m_btnNegate != null)
			m_btnNegate.setEnabled(bEnabled);
	}
	
	/**
	 * Creates one button for each state that is not HIDDEN and passes that state on to
	 * ButtonFeatures.
	 */
	private void createModifiers(JPanel parent, IProperty.EditableState pick1, IProperty.EditableState pick2, IProperty.EditableState pickItem, IProperty.EditableState pickNegate)
	{
		if (parent == null)
			parent = this;
		String iconPath = "icons/properties/";
		int iSizeIcon = 16;
		boolean bBorder = true;
		
		if (pick1 != IProperty.EditableState.HIDDEN)
		{
			List<String> iconStates1 = ButtonFeatures.createIconStates("pick.png", "pick_o.png", "pick_b.png");
			AbstractAction actPick1Cloud = new AbstractAction("")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Uses the CENTER of the currently selected item as the pivot, converts it to
					// common coordinates, aims the tool at it and then starts two-point picking
					// from it.
					RvDEItem item = RvSelectionManager.getSelectedItem();
					m_ptPivot = new Points.Point3d((Tuple3f) item.getValue(RvDEItem.ItemProperty.CENTER));
					item.getRelatedProject().dataToCommon(m_ptPivot, false);
					if (m_tool != null)
					{
						m_tool.setAxis(m_eAxis);
						m_tool.setPivot(m_ptPivot);
					}
					startPicking();
				}
			};
			ButtonFeatures ft = new ButtonFeatures(RvTranslation.EMPTY, new RvTranslation("PM_RvDEItem.ttc.pick1PointCloud"), iconStates1, iSizeIcon, pick1, bBorder, JButton.class)
				.pathIcons(iconPath)
				.action(actPick1Cloud);
			m_btnPickOnePoint = ft.createButton();
			parent.add(m_btnPickOnePoint);
		}
		if (pick2 != IProperty.EditableState.HIDDEN)
		{
			List<String> iconStates2 = ButtonFeatures.createIconStates("axisPick2.png");
			// Unlike the one-point button, this one starts picking without setting a new pivot
			// first.
			Action actPick2Cloud = ButtonFeatures.simpleAction(this::startPicking);
			ButtonFeatures ft = new ButtonFeatures(RvTranslation.EMPTY, new RvTranslation("PM_RvDEItem.ttc.pick2PointCloud"), iconStates2, iSizeIcon, pick2, bBorder, JButton.class)
				.pathIcons(iconPath)
				.action(actPick2Cloud);
			m_btnPickTwoPoints = ft.createButton();
			parent.add(m_btnPickTwoPoints);
		}
		if (pickItem != IProperty.EditableState.HIDDEN)
		{
			List<String> iconStatesItem = ButtonFeatures.createIconStates("axisPickItem.png");
			Action actPickItem = ButtonFeatures.simpleAction(this::startPickingItem);
			ButtonFeatures ft = new ButtonFeatures(RvTranslation.EMPTY, new RvTranslation("PM_RvDEItem.ttc.pickAxis"), iconStatesItem, iSizeIcon, pickItem, bBorder, JButton.class)
				.pathIcons(iconPath)
				.action(actPickItem);
			m_btnPickItem = ft.createButton();
			parent.add(m_btnPickItem);
		}
		if (pickNegate != IProperty.EditableState.HIDDEN)
		{
			List<String> iconStatesFlip = ButtonFeatures.createIconStates("axisFlip.png");
			Action actNegate = ButtonFeatures.simpleAction(this::negateVector);
			ButtonFeatures ft = new ButtonFeatures(RvTranslation.EMPTY, new RvTranslation("PM_RvDEItem.ttc.negateVector"), iconStatesFlip, iSizeIcon, pickNegate, bBorder, JButton.class)
				.pathIcons(iconPath)
				.action(actNegate);
			m_btnNegate = ft.createButton();
			parent.add(m_btnNegate);
		}
	}
	
	/**
	 * Interrupts current sequence.
	 * @param bVerbose     set true to obtain warning message
	 */
	protected void abortSequence(boolean bVerbose)
	{
		RvSelectionManager selMan = RvSelectionManager.getCurrent();
		// When this panel owns the sequence, its own picking state is aborted as well; otherwise
		// any sequence the manager is running for someone else is still cancelled, so the new one
		// can start.
		if (m_seqSel != null)
		{
			abortPicking(bVerbose);
			selMan.abortSequence(true);
		}
		else
			if (selMan.getSequentialSelector() != null)
				selMan.abortSequence(true);
	}
	
	@Override
	protected void startPicking()
	{
		// Clears any earlier sequence before a fresh RvTwoPointSelector replaces m_seqSel.
		abortSequence(false);
		
		super.startPicking();
		m_seqSel = new RvTwoPointSelector();
		 // A Vector3d result is normalized and stored; any other result, including null, is logged
		 // and reported as FAILED. Both paths call stopPicking, so the panel leaves picking mode
		 // after any result.
		 Function<Object,RvSequentialSelector.SequenceResult> callback = (Object v) ->
		{
			RvSequentialSelector.SequenceResult result;
			if (v instanceof Vectors.Vector3d)
			{
				setNormalizeValue((Vectors.Vector3d) v);
				result = RvSequentialSelector.SequenceResult.SUCCESS;
			}
			else
			{
				Rvlog.logger.error("Result of compile unhandled type: " +
					(v == null ? "null" : v.getClass().getSimpleName()));
				result = RvSequentialSelector.SequenceResult.FAILED;
			}
			stopPicking();
			return result;
		};
		RvSelectionManager selMan = RvSelectionManager.getCurrent();
		selMan.startSequence(
			m_seqSel,
			m_ptPivot,
			callback
			);
	}
	
	@Override
	protected synchronized void stopPicking(boolean bVerbose)
	{
		super.stopPicking(bVerbose);
		// Releases the pivot, ends the manager's sequence with the same verbosity, drops the
		// selector and stops the tool, so isSeqSelActive turns false.
		m_ptPivot = null;
		RvSelectionManager.getCurrent().abortSequence(bVerbose);
		m_seqSel = null;
		// the tool may be absent
		if (m_tool != null)
			m_tool.stop();
	}

	/**
	 * Called when negative should be applied to value.
	 */
	protected void negateVector()
	{
		// Works on a copy of m_internalPoint; negate flips every component, e.g. (0, 0, 1) becomes
		// (0, 0, -1), which is then stored as DIR3.
		Points.Point3d vec = new Points.Point3d(m_internalPoint);
		vec.negate();
		setValue(TupleProperty.DIR3, vec, true);
	}
	
	/**
	 * Converts the given vector to real coordinates, normalizes it and sets it as value.
	 * @param vecMotor vector in motor coordinates
	 */
	protected void setNormalizeValue(Vectors.Vector3d vecMotor)
	{
		// A zero vector leaves the current value unchanged; this happens, for example, when
		// hovering exactly over the first picked point.
		if (vecMotor.lengthSquared() == 0.0)
			return;	// to prevent from NaN in output vector
		Vectors.Vector3d vecReal = new Vectors.Vector3d(vecMotor);
		// The conversion is done on a copy, so the caller's vector stays in motor coordinates;
		// after conversion a vector such as (3, 4, 0) normalizes to (0.6, 0.8, 0).
		RvTransformations.motorToReal(vecReal);
		vecReal.normalize();
		setValue(TupleProperty.DIR3, vecReal, true);
	}

	@Override
	protected synchronized void onClickedPointCloud(Points.Point3d ptMotorCommon)
	{
		// A click that arrives with no running sequence is only logged.
		if (m_seqSel == null)
			Rvlog.logger.error("Null sequential selector.");
		else
		{
			RvPickPointInfo pt = new RvPickPointInfo(ptMotorCommon, RvPickPointInfo.PickTypes.MOUSE_CLICK);
			// Each click is added as a MOUSE_CLICK pick. Once the selector reports its end,
			// picking stops; after the first point (stage 1), the tool is set to the panel axis at
			// the clicked point.
			m_seqSel.addSelectedItem(pt);
			if (m_seqSel.isEnd())
				stopPicking();
			else
				// set tool according to sequence stage.
				if (m_seqSel.getStage() == 1 && m_tool != null)
				{
					m_tool.setAxis(m_eAxis);
					m_tool.setPivot(ptMotorCommon);
				}
		}
			
	}

	@Override
	protected void onHoverPointCloud(@Nullable IRvSpatialIndexingRecord pickMotorCommon)
	{
		// Hover only matters at stage 1, after the first point is chosen: the value then follows
		// the mouse as the normalized vector from that point to the hovered one.
		if (m_seqSel == null)
			Rvlog.logger.error("Null sequential selector.");
		else
			if (m_seqSel.getStage() == 1)
			{
				// With nothing under the cursor, both the value and the tool stay as they were.
				if (pickMotorCommon == null)
					return ;
				Points.Point3d pt1 = ((RvTwoPointSelector) m_seqSel).getPoint(0);
				Points.Point3d pt2 = pickMotorCommon.getCoordsD();
				if (m_tool != null)
					m_tool.setPoint2(pt2);
				Vectors.Vector3d vecMotor = RvUtilGeom.vecteur(pt1, pt2);
				setNormalizeValue(vecMotor);
			}
	}
	
	/** Used to pick an axis from an item. Start picking an item. */
	protected void startPickingItem()
	{
		abortSequence(false);
		
		// Item picking starts with no pivot; its callback expects a Vector3f, which is widened to
		// a Vector3d before normalizing.
		m_seqSel = new RvMainAxisSelector();
		Function<Object,RvSequentialSelector.SequenceResult> callback = (Object v) ->
		{
			RvSequentialSelector.SequenceResult result;
			if (v instanceof Vectors.Vector3f)
			{
				setNormalizeValue(new Vectors.Vector3d((Vectors.Vector3f) v));
				result = RvSequentialSelector.SequenceResult.SUCCESS;
			}
			else
			{
				Rvlog.logger.error("Result of compile unhandled type: " +
					(v == null ? "null" : v.getClass().getSimpleName()));
				result = RvSequentialSelector.SequenceResult.FAILED;
			}
			stopPicking();
			return result;
		};
		RvSelectionManager selMan = RvSelectionManager.getCurrent();
		selMan.startSequence(
			m_seqSel,
			null, 
			callback
			);
	}
	
	/**
	 * @return axis of the pivot (only in axis picking).
	 */
	public RvCartesianSystem.AxisIndex getAxis() { return m_eAxis; }
	
	/**
	 * Set axis of pivot (only in axis picking).
	 * @param eAxis axis of the pivot
	 */
	public void setAxis(RvCartesianSystem.AxisIndex eAxis) { m_eAxis = eAxis; }
}
