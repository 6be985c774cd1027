package properties;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;

import org.jogamp.java3d.BranchGroup;

import app.appstate.RvAppState;
import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

/**
 * An interactive tool of the views: once started it is drawn over the panels (see
 * {@link RvAppState.OperationType#ADD_OVERLAY}), gets their key and mouse events and may keep 3D
 * helpers in a branch group that {@link #update()} refreshes.
 */
public abstract class AbstractTool implements IRvCanvasOverlayContributor
{
	protected boolean m_bAttached = false;
	protected BranchGroup m_bg = null;

	/**
	 * Marks the tool as working; false refuses.
	 */
	public boolean attach()
	{ m_bAttached = true; return true; }

	public boolean isAttached() { return m_bAttached; }

	/**
	 * Hands the tool to the application, which draws it over every panel.
	 */
	public boolean start()
	{
		if (!attach())
			return false;
		RvAppState.ifCurrent(as -> as.processChangeInApplication(RvAppState.OperationType.ADD_OVERLAY, this));
		return true;
	}

	/**
	 * Ends the tool and takes it off the panels.
	 */
	public void stop()
	{
		if (!m_bAttached)
			return;
		m_bAttached = false;
		clearInternalFields();
		RvAppState.ifCurrent(as -> as.processChangeInApplication(RvAppState.OperationType.REMOVE_OVERLAY, this));
	}

	/**
	 * Refreshes the 3D helpers of the tool.
	 */
	public void update()
	{
		if (m_bg != null)
			updateBG(m_bg);
	}

	protected void clearInternalFields() {}

	protected void updateBG(BranchGroup bg) {}

	protected boolean handleKey(KeyEvent e) { return false; }

	protected boolean handleMouse(RvPanelMouseEvent e) { return false; }

	protected boolean handleDoubleClick(RvPanelMouseEvent e) { return false; }

	protected boolean isButtonReactive(RvPanelMouseEvent e) { return true; }

	/**
	 * The cursor the panels show while the tool works.
	 */
	public String getCursorId() { return view.gen.RvCursorManager.defaultCursorKey; }

	@Override
	public boolean isActive(RvPanel panel) { return m_bAttached; }

	@Override
	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel) { return false; }
}
