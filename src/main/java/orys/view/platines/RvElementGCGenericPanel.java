/*
 * Shows one element in an orthographic 3D canvas with a support branch group drawn over it. The
 * display fields (mode, side, up axis, shown layers, as-built preference) are turned into a view
 * kind string, and RvElementGCPanelContext reads them back through the getters. updateMe first
 * passes them to the support, then refresh gives the canvas its objects and points the camera
 * through the view frame. The element changes through manual display or selection; item and
 * detection events defer their update to the Swing event thread. Actions on the element are handed
 * to the frame.
 */
package orys.view.platines;

import algo.detection.RvDetectionEvent;
import algo.detection.RvDetectionListener;

import app.appstate.RvAppState;
import app.appstate.RvSelectionEvent;
import app.appstate.RvSelectionListener;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.project.RvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.jogamp.java3d.BranchGroup;

import orys.object.RvElementGCItem;
import orys.view.RvElementGCGenericPanelSupportBranchGroup;
import orys.view.RvElementGCPanelContext;

import util.geom.RvCartesianSystem;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/**
 * The 3D panel of the element frame that shows the selected civil-works element alone, seen from
 * its face (front or back) or its edge, over its support: the bounding texture of the scan, the
 * grid, the theoretical outline and the plane offsets.
 */
public class RvElementGCGenericPanel extends RvPanel implements RvSelectionListener, RvDetectionListener
{
	private static final long serialVersionUID = 1L;

	private final RvElementGCFrame m_frame;
	/**
	 * One instance for the panel's life: update and updateForced rebuild its content, and refresh
	 * reuses it as the canvas's only user object.
	 */
	private final RvElementGCGenericPanelSupportBranchGroup m_support = new RvElementGCGenericPanelSupportBranchGroup();
	/**
	 * Null when built without toolbar; every use checks it.
	 */
	private RvElementGCGenericPanelMenuManager m_menuManager;
	/**
	 * Null while no element is shown; refresh then gives the canvas an empty list and leaves the
	 * camera where it is.
	 */
	private RvElementGCItem m_item;

	/**
	 * The defaults 1, 1, 1 give the FRONT view. The ints are decoded only by
	 * RvElementGCPanelContext.viewKind, where any displayMode other than 1 is an edge view and any
	 * displaySide other than 2 is the front.
	 */
	private int m_displayMode = 1;
	private int m_displaySide = 1;
	private int m_displayModeUp = 1;
	private boolean m_bGridShown = true;
	private boolean m_bTheoricShown = true;
	private boolean m_bImageShown = true;
	private boolean m_bEcartsZShown = false;
	private boolean m_bContrastAdjusted = false;
	/**
	 * When true, the view frame is the element's calculated one whenever it has real data.
	 */
	private boolean m_bPreferAsBuilt = true;

	public RvElementGCGenericPanel(RvElementGCFrame frame, RvAppState appState, boolean bWithToolbar)
	{
		super(appState, false, false, RvAppState.FrameType.VIEW3D);
		m_frame = frame;
		setCustomName("DAC");
		canvas().setBackgroundColor(Color.DARK_GRAY);
		canvas().setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
		setLayout(new BorderLayout());
		add(BorderLayout.CENTER, canvas());
		canvas().addRootToUniverse(false);
		canvas().setPickCanvas();
		if (bWithToolbar)
		{
			m_menuManager = new RvElementGCGenericPanelMenuManager(this);
			add(BorderLayout.NORTH, m_menuManager.getToolBar());
		}
	}

	/** @return the element shown, or null */
	public RvElementGCItem getItem() { return m_item; }

	// ---- display state

	public int displayMode() { return m_displayMode; }

	public int displaySide() { return m_displaySide; }

	public int getDisplayModeUp() { return m_displayModeUp; }

	/**
	 * @param displayMode 1 face, 2 edge
	 * @param displaySide 1 front, 2 back
	 * @param displayModeUp for an edge view, 1 with U up, 2 with V up
	 */
	public void updateDisplay(int displayMode, int displaySide, int displayModeUp)
	{
		// Values are stored unchecked; for example (3, 0, 5) becomes an edge view with U up.
		m_displayMode = displayMode;
		m_displaySide = displaySide;
		m_displayModeUp = displayModeUp;
		updateMe();
	}

	public boolean isGridShown() { return m_bGridShown; }

	/**
	 * The _DUM setters only store the flag; the support sees it on the next updateMe or
	 * updateMeForced.
	 */
	public void setIsGridShown_DUM(boolean val) { m_bGridShown = val; }

	public boolean isTheoricShown() { return m_bTheoricShown; }

	public void showTheoric(boolean val)
	{
		m_bTheoricShown = val;
		// The outline is not among the values given to the support, so the frame is told the shape
		// changed instead.
		if (m_item != null)
			m_frame.acknowledgeItemShapeModified(m_item);
		forcePanelToRedraw();
	}

	public boolean isImageShown() { return m_bImageShown; }

	public void setIsImageShown_DUM(boolean val) { m_bImageShown = val; }

	public boolean areEcartsZShown() { return m_bEcartsZShown; }

	public void setAreEcartsZShown_DUM(boolean val) { m_bEcartsZShown = val; }

	public boolean isContrastAdjusted() { return m_bContrastAdjusted; }

	public void setIsContrastAdjusted_DUM(boolean val) { m_bContrastAdjusted = val; }

	public boolean preferAsBuiltWhenRelevant() { return m_bPreferAsBuilt; }

	public void setPreferAsBuiltWhenRelevant(boolean val)
	{
		m_bPreferAsBuilt = val;
		// Rebuilds at once, so that the support and camera switch between the as-built and
		// theoretical frames.
		updateMe();
	}

	// ---- content

	@Override
	public void setItemsToDisplayManual(Set<RvDEItem> items, RvProject project, boolean bAddToCurrentlyDisplayedItems)
	{
		// The base display list is set first; then the first element met in the set's iteration
		// order is kept, and a set without one clears m_item.
		super.setItemsToDisplayManual(items, project, bAddToCurrentlyDisplayedItems);
		RvElementGCItem item = null;
		if (items != null)
			for (RvDEItem i : items)
				if (i instanceof RvElementGCItem)
				{
					item = (RvElementGCItem) i;
					break;
				}
		m_item = item;
		updateMe();
	}

	/** Brings the support (image, grid, offsets) up to date, rebuilding it when the element or the view changed. */
	public void updateMySupport()
	{
		// The support compares these values with its last ones to decide whether to rebuild.
		m_support.update(m_item, viewKind(), m_bImageShown, m_bContrastAdjusted, m_bEcartsZShown, m_bPreferAsBuilt);
	}

	/** Redraws the element and its support, and turns the camera towards the face or edge shown. */
	public void updateMe()
	{
		updateMySupport();
		refresh();
	}

	/** Like {@link #updateMe()}, the support being rebuilt even when nothing seems to have changed. */
	public void updateMeForced()
	{
		m_support.updateForced(m_item, viewKind(), m_bImageShown, m_bContrastAdjusted, m_bEcartsZShown, m_bPreferAsBuilt);
		refresh();
	}

	private String viewKind()
	{
		return RvElementGCPanelContext.viewKind(m_displayMode, m_displaySide, m_displayModeUp);
	}

	private void refresh()
	{
		// A new ArrayList rather than a fixed empty list when nothing is shown.
		List<BranchGroup> objects = m_item != null ? Collections.singletonList(m_support) : new ArrayList<>();
		RvProject project = m_item != null ? m_item.getRelatedProject() : null;
		canvas().setUserDefinedObjects(objects, project != null ? project.getMatDataToCommon(false) : null);
		// The frame's inner-to-parent transform is the camera pose, its Z axis towards the eye; a
		// null frame, with no element or no cartesian system, leaves the camera unchanged.
		RvCartesianSystem view = RvElementGCPanelContext.getViewCartesianSystem(m_item, viewKind(), m_bPreferAsBuilt);
		if (view != null)
			canvas().setLookAt(view.getTransformInnerToParent(), project, false);
		if (m_menuManager != null)
			m_menuManager.updateToolbar();
		forcePanelToRedraw();
	}

	// ---- actions on the element shown

	public void performDetectionCurrentItem()
	{
		if (m_item != null)
			m_frame.processAutoDetectionForced(new ArrayList<>(Collections.singletonList(m_item)));
	}

	public void initializeRealFromTheoricCurrentItem()
	{
		m_frame.initializeRealStructureFromTheoric(m_item);
	}

	public void fitToPointCloudCurrentItem()
	{
		m_frame.fitToPointCloud(m_item);
	}

	public void clearRealDataCurrentItem()
	{
		if (m_item == null)
			return;
		m_item.clearRealData(true);
		// After real data is cleared, the frame is asked to update its views of the element.
		m_frame.updateWith(m_item);
	}

	public void openTechnicalFolderCurrentItem()
	{
		if (m_item != null)
			m_item.openTechnicalFolder();
	}

	// ---- events

	@Override
	public void onEventSelection(RvSelectionEvent event)
	{
		// Reads the global selection, not the event; a non-element selection or the element
		// already shown changes nothing.
		RvDEItem selected = RvSelectionManager.getSelectedItem();
		if (selected instanceof RvElementGCItem && selected != m_item)
		{
			m_item = (RvElementGCItem) selected;
			updateMe();
		}
	}

	@Override
	public void onEventItem(RvDEItemEvent e)
	{
		super.onEventItem(e);
		// Only SPECIFIC_DATA_MODIFIED on the element shown counts, and the rebuild runs later on
		// the Swing event thread.
		if (e != null && e.item() == m_item && m_item != null && e.type() == RvDEItemEvent.Type.SPECIFIC_DATA_MODIFIED)
			SwingUtilities.invokeLater(this::updateMe);
	}

	@Override
	public void onEventDetection(RvDetectionEvent event)
	{
		// Any detection event refreshes, whichever element it concerns, as long as one is shown.
		if (m_item != null)
			SwingUtilities.invokeLater(this::updateMe);
	}
}
