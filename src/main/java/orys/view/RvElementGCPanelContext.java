package orys.view;

import orys.object.RvElementGCItem;
import orys.view.platines.RvElementGCGenericPanel;

import util.geom.RvCartesianSystem;

import view.gen.RvCanvas3D;

/**
 * How an element is being drawn in a canvas: in the element panel (with its face, side and
 * orientation) or in an ordinary view.
 */
public class RvElementGCPanelContext
{
	/** 1: the face is seen (front or back), 2: the element is seen from its edge */
	public final int displayMode;
	/** the face seen: 1 front, 2 back */
	public final int displaySide;
	/** for an edge view: 1 with U up, 2 with V up */
	public final int displayModeUp;
	private final boolean m_bElementGCPanel;
	private final boolean m_bPreferAsBuilt;

	public RvElementGCPanelContext(RvCanvas3D canvas)
	{
		RvElementGCGenericPanel panel = canvas != null && canvas.panel() instanceof RvElementGCGenericPanel
				? (RvElementGCGenericPanel) canvas.panel() : null;
		m_bElementGCPanel = panel != null;
		displayMode = panel != null ? panel.displayMode() : 1;
		displaySide = panel != null ? panel.displaySide() : 1;
		displayModeUp = panel != null ? panel.getDisplayModeUp() : 1;
		m_bPreferAsBuilt = panel != null && panel.preferAsBuiltWhenRelevant();
	}

	public boolean isElementGCPanel() { return m_bElementGCPanel; }

	/** The kind of view: FRONT, BACK, SLICEPANE_UP_IS_U or SLICEPANE_UP_IS_V. */
	public String viewKind()
	{
		return viewKind(displayMode, displaySide, displayModeUp);
	}

	public static String viewKind(int displayMode, int displaySide, int displayModeUp)
	{
		if (displayMode == 1)
			return displaySide == 2 ? "BACK" : "FRONT";
		return displayModeUp == 2 ? "SLICEPANE_UP_IS_V" : "SLICEPANE_UP_IS_U";
	}

	public RvCartesianSystem getViewCartesianSystem(RvElementGCItem item)
	{
		return getViewCartesianSystem(item, viewKind(), m_bPreferAsBuilt);
	}

	/**
	 * The frame the element is seen in: its as-built frame when preferred and measured, else its
	 * theoretical one; turned round its V axis for the back, and so that the eye looks along U (or
	 * V) for an edge view. Its Z axis points towards the eye.
	 */
	public static RvCartesianSystem getViewCartesianSystem(RvElementGCItem item, String viewKind, boolean bPreferAsBuiltWhenRelevant)
	{
		if (item == null)
			return null;
		int side = "BACK".equals(viewKind) ? 2 : 1;
		RvCartesianSystem src = bPreferAsBuiltWhenRelevant && item.realDataAvailable() ? item.getCalculatedCartesian(side) : null;
		if (src == null)
			src = item.getTheoricCartesian();
		if (src == null)
			return null;
		RvCartesianSystem view = new RvCartesianSystem(src);
		switch (viewKind == null ? "FRONT" : viewKind)
		{
			case "BACK":
				view.negateXZ();
				break;
			case "SLICEPANE_UP_IS_U":
				// U up, the eye along V: (x, y, z) = (N, U, V)
				view.setAxis(src.axisZ_double(), src.axisX_double(), false, true);
				break;
			case "SLICEPANE_UP_IS_V":
				// V up, the eye along -U: (x, y, z) = (N, V, -U)
				view.setAxis(src.axisZ_double(), src.axisY_double(), false, true);
				break;
			default:
				break;
		}
		return view;
	}
}
